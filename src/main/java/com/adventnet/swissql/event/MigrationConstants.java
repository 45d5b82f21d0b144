/*
 * Defines the string values used as migration markers, entity types and statuses. The fields are
 * public static but not final, so any code can reassign one at runtime and every later reader sees
 * the new value.
 */
package com.adventnet.swissql.event;

public class MigrationConstants {

	public static String MIGRATION_STARTED = "Migration_Started";
	
	public static String START_CONVERSION = "Start conversion";
	public static String FILE_TYPE = "File";
	public static String PROJECT_TYPE = "Project";
	
	// ENTITY_TYPES
	public static String TABLE_TYPE = "TABLE";
	public static String SEQUENCE_TYPE = "SEQUENCE";
	public static String PROCEDURE_TYPE = "PROCEDURE";
	public static String FUNCTION_TYPE = "FUNCTION";
	public static String VIEW_TYPE = "VIEW";
	public static String TRIGGER_TYPE = "TRIGGER";
	public static String SCHEMA_TYPE = "SCHEMA";
	public static String STATISTICS_TYPE = "STATISTICS";
	public static String INDEX_TYPE = "INDEX";
	/**
	 * The value is "TYPE", not "DATA", so compare against the constant rather than a string built
	 * from its name.
	 */
	public static String DATA_TYPE = "TYPE";
	public static String PACKAGE_SPEC_TYPE = "PACKAGESPECIFICATION";
	public static String PACKAGE_BODY_TYPE = "PACKAGEBODY";
	public static String ANONYMOUS_TYPE = "ANONYMOUS";
	
	/**
	 * These two come after the database object kinds: one for a plain SQL statement and one for an
	 * unknown kind.
	 */
	public static String SQL_STATEMENT_TYPE = "SQL_STATEMENT";
	public static String UNKNOWN_TYPE = "UNKNOWN";
	// END ENTITY TYPES
	
	public static String END_CONVERSION = "End conversion";
	public static String END_OF_MIGRATION = "END_OF_MIGRATION";
	
	// STATUS
	public static String STARTED_STATUS = "STARTED";
	/**
	 * It sits in the status block, yet its value is "REPORT".
	 */
	public static String REPORT_TYPE = "REPORT";
	
	public static String COMPLETED_STATUS = "COMPLETED";
  public static String NOT_PARSED_STATUS = "NOT_PARSED";
  public static String ERROR_STATUS = "ERROR";
	public static String INFORMATION_STATUS = "INFORMATION";
	public static String WARNING_STATUS = "WARNING";
	
	//END STATUS
	
	
}

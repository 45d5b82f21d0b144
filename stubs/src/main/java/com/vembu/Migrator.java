package com.vembu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.swissql.event.MigrationConstants;
import com.adventnet.swissql.event.MigrationEvent;
import com.adventnet.swissql.event.MigrationEventNotifier;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.vembu.common.LineCounter;
import com.vembu.license.LicenseInfo;

/**
 * Stand-in for the migration engine. It splits each Oracle file into statements, converts each
 * to DB2 through the SQL conversion API, writes DESTDIR/NAME_DB2.sql and publishes the migration
 * events that the event part logs and reports.
 */
public class Migrator {

	/** Names conf/internalConf/NAME.conf as the metadata file; null means the default file. */
	public static String projectName = null;

	private static final Properties metadata = new Properties();
	private static final LineCounter lineCounter = new LineCounter();

	/** Comment lines and blanks before a statement's first word. */
	private static final String LEAD = "(?is)^(?:\\s+|--[^\\n]*\\n?)*";
	private static final Pattern PLSQL = Pattern.compile(LEAD
			+ "(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:PROCEDURE|FUNCTION|TRIGGER|PACKAGE|TYPE)|DECLARE|BEGIN)\\b");
	private static final Pattern CREATE = Pattern.compile(LEAD
			+ "CREATE\\s+(?:OR\\s+REPLACE\\s+)?(TABLE|VIEW|PROCEDURE|FUNCTION|TRIGGER|SEQUENCE|INDEX|PACKAGE\\s+BODY|PACKAGE|TYPE)\\s+([^\\s(;]+)");
	private static final Pattern FIRST_WORD = Pattern.compile(LEAD + "(\\w+)");

	public Migrator(int mode) {
	}

	public static LineCounter getLineCounter() {
		return lineCounter;
	}

	public static LicenseInfo getLicenseInfo() {
		return new LicenseInfo();
	}

	public static void loadMetadata() throws IOException {
		String name = projectName == null ? "DatabaseMetaDataFile" : projectName;
		InputStream in = new FileInputStream("conf" + File.separator + "internalConf"
				+ File.separator + name + ".conf");
		try {
			metadata.load(in);
		} finally {
			in.close();
		}
	}

	public void migrate(String[] files, String destDir, String options) throws IOException {
		new File(destDir).mkdirs();
		publish(MigrationConstants.MIGRATION_STARTED, MigrationConstants.PROJECT_TYPE, null, null,
				destDir, null);
		for (int i = 0; i < files.length; i++) {
			migrateFile(files[i], destDir);
		}
		publish(MigrationConstants.END_OF_MIGRATION, MigrationConstants.PROJECT_TYPE, null, null,
				null, null);
	}

	private void migrateFile(String fileName, String destDir) throws IOException {
		publish(MigrationConstants.START_CONVERSION, MigrationConstants.FILE_TYPE, fileName,
				fileName, null, null);
		StringBuffer output = new StringBuffer();
		try {
			List statements = split(read(fileName));
			for (int i = 0; i < statements.size(); i++) {
				String statement = (String) statements.get(i);
				String[] entity = entity(statement);
				Integer lines = new Integer(statement.split("\n").length);
				publish(MigrationConstants.STARTED_STATUS, entity[0], fileName, entity[1], null, null);
				String converted = statement;
				try {
					converted = new SwisSQLAPI(statement).convert(SwisSQLAPI.DB2);
					lineCounter.addConvertedLines(lines.intValue());
					publish(MigrationConstants.COMPLETED_STATUS, entity[0], fileName, entity[1], lines, null);
				} catch (Exception e) {
					publish(MigrationConstants.ERROR_STATUS, entity[0], fileName, entity[1], lines, e);
				}
				output.append(converted).append(PLSQL.matcher(statement).lookingAt() ? "\n/\n\n" : ";\n\n");
			}
		} catch (TokenMgrError e) {
			publish(MigrationConstants.NOT_PARSED_STATUS, MigrationConstants.FILE_TYPE, fileName,
					fileName, null, e);
			return;
		}
		String baseName = new File(fileName).getName().replaceFirst("\\.[^.]*$", "");
		Files.write(new File(destDir, baseName + "_DB2.sql").toPath(), output.toString().getBytes());
	}

	/**
	 * Statements end at a semicolon outside quotes, or, for a PL/SQL block, at a line holding only
	 * a slash. Pieces holding nothing but comments are dropped.
	 */
	private static List split(String text) {
		List statements = new ArrayList();
		StringBuffer current = new StringBuffer();
		char quote = 0;
		String[] lines = text.split("\r?\n", -1);
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			if (quote == 0 && line.trim().equals("/")) {
				addStatement(statements, current);
				continue;
			}
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (quote != 0) {
					quote = c == quote ? 0 : quote;
				} else if (c == '\'' || c == '"') {
					quote = c;
				} else if (line.startsWith("--", i)) {
					current.append(line.substring(i));
					break;
				} else if (c == ';' && !PLSQL.matcher(current).lookingAt()) {
					addStatement(statements, current);
					continue;
				}
				current.append(c);
			}
			current.append('\n');
		}
		addStatement(statements, current);
		return statements;
	}

	private static void addStatement(List statements, StringBuffer current) {
		String statement = current.toString().trim();
		if (statement.replaceAll("--[^\n]*", "").trim().length() > 0) {
			statements.add(statement);
		}
		current.setLength(0);
	}

	/** The entity type and name, from the statement's leading words. */
	private static String[] entity(String statement) {
		Matcher m = CREATE.matcher(statement);
		if (m.lookingAt()) {
			String kind = m.group(1).toUpperCase().replaceAll("\\s+", " ");
			String type = kind.equals("PACKAGE BODY") ? MigrationConstants.PACKAGE_BODY_TYPE
					: kind.equals("PACKAGE") ? MigrationConstants.PACKAGE_SPEC_TYPE
					: kind.equals("TYPE") ? MigrationConstants.DATA_TYPE : kind;
			return new String[] { type, m.group(2) };
		}
		m = FIRST_WORD.matcher(statement);
		String word = m.lookingAt() ? m.group(1).toUpperCase() : "-";
		boolean anonymous = word.equals("DECLARE") || word.equals("BEGIN");
		return new String[] { anonymous ? MigrationConstants.ANONYMOUS_TYPE
				: MigrationConstants.SQL_STATEMENT_TYPE, word };
	}

	private static String read(String fileName) throws IOException {
		return new String(Files.readAllBytes(Paths.get(fileName)));
	}

	private static void publish(String status, String entityType, String fileName,
			String entityName, Object data, Throwable error) {
		HashMap map = new HashMap();
		map.put("status", status);
		map.put("entitytype", entityType);
		map.put("filename", fileName);
		map.put("entityname", entityName);
		map.put("data", data);
		if (error != null) {
			map.put("message", error.getMessage());
			map.put("errortrace", error);
		}
		MigrationEventNotifier.getInstance().publish(new MigrationEvent(map));
	}
}

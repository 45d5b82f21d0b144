package com.adventnet.swissqlapi.sql.exception;

/**
 * Stand-in for the SQL conversion API: the statement cannot be converted to the target asked for.
 */
public class ConvertException extends Exception {

	public ConvertException(String message) {
		super(message);
	}
}

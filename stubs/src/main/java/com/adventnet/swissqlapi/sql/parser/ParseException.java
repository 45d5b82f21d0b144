package com.adventnet.swissqlapi.sql.parser;

/**
 * Stand-in for the SQL conversion API: the statement cannot be parsed (unbalanced parentheses or
 * an unclosed quote or comment).
 */
public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}
}

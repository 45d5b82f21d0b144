package com.adventnet.swissqlapi.sql.parser;

/**
 * Stand-in for the SQL conversion API: a character that starts no SQL token.
 */
public class TokenMgrError extends Error {

	public TokenMgrError(String message) {
		super(message);
	}
}

package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;

/**
 * Stand-in for the SQL conversion API. It rewrites a few Oracle forms for the target database,
 * as whole words in any case and never inside quoted text or comments: NVL( to COALESCE(, SYSDATE
 * to the current timestamp, VARCHAR2 to VARCHAR, NUMBER to DECIMAL (NUMERIC for PostgreSQL), and
 * FROM DUAL to DB2's one-row table, or nothing for PostgreSQL and MySQL. Converting to Oracle
 * returns the text as it is.
 */
public class SwisSQLAPI {

	public static final int ORACLE = 1;
	public static final int DB2 = 2;
	public static final int POSTGRESQL = 3;
	public static final int MYSQL = 4;

	/** Characters that start an operator or punctuation token. */
	private static final String PUNCTUATION = "()[]{},;.+-*/%=<>!|:?@&^~";

	private final String sql;

	public SwisSQLAPI(String sql) {
		this.sql = sql;
	}

	public String convert(int dialect) throws ParseException, ConvertException {
		if (dialect < ORACLE || dialect > MYSQL) {
			throw new ConvertException("Unknown target database : " + dialect);
		}
		StringBuffer out = new StringBuffer();
		int depth = 0;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			int end = i + 1;
			if (c == '\'' || c == '"') {
				end = sql.indexOf(c, i + 1) + 1;
				if (end == 0) {
					throw new ParseException("Unclosed quote at " + position(i));
				}
			} else if (sql.startsWith("--", i)) {
				end = sql.indexOf('\n', i);
				if (end < 0) {
					end = sql.length();
				}
			} else if (sql.startsWith("/*", i)) {
				end = sql.indexOf("*/", i + 2) + 2;
				if (end == 1) {
					throw new ParseException("Unclosed comment at " + position(i));
				}
			} else if (isWordPart(c) && c != '$' && c != '#') {
				i = rewrite(wordAt(i), i, dialect, out);
				continue;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth < 0) {
					throw new ParseException("Unbalanced parentheses at " + position(i));
				}
			} else if (!Character.isWhitespace(c) && PUNCTUATION.indexOf(c) < 0) {
				throw new TokenMgrError("Lexical error at " + position(i) + ". Encountered: " + c
						+ " (" + (int) c + ")");
			}
			out.append(sql, i, end);
			i = end;
		}
		if (depth != 0) {
			throw new ParseException("Unbalanced parentheses: " + depth + " not closed");
		}
		return dialect == ORACLE ? sql : out.toString();
	}

	/** Appends the word at start, rewritten for the dialect, and returns where to go on. */
	private int rewrite(String word, int start, int dialect, StringBuffer out) {
		int end = start + word.length();
		int next = end;
		while (next < sql.length() && Character.isWhitespace(sql.charAt(next))) {
			next++;
		}
		String upper = word.toUpperCase();
		if (upper.equals("NVL") && next < sql.length() && sql.charAt(next) == '(') {
			word = "COALESCE";
		} else if (upper.equals("SYSDATE")) {
			word = dialect == DB2 ? "CURRENT TIMESTAMP" : "CURRENT_TIMESTAMP";
		} else if (upper.equals("VARCHAR2")) {
			word = "VARCHAR";
		} else if (upper.equals("NUMBER")) {
			word = dialect == POSTGRESQL ? "NUMERIC" : "DECIMAL";
		} else if (upper.equals("FROM") && wordAt(next).equalsIgnoreCase("DUAL")) {
			end = next + 4;
			if (dialect == DB2) {
				word = "FROM SYSIBM.SYSDUMMY1";
			} else {
				word = "";
				while (out.length() > 0 && Character.isWhitespace(out.charAt(out.length() - 1))) {
					out.setLength(out.length() - 1);
				}
			}
		}
		out.append(word);
		return end;
	}

	private String wordAt(int start) {
		int end = start;
		while (end < sql.length() && isWordPart(sql.charAt(end))) {
			end++;
		}
		return sql.substring(start, end);
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}

	private String position(int index) {
		int line = 1;
		for (int k = 0; k < index; k++) {
			if (sql.charAt(k) == '\n') {
				line++;
			}
		}
		return "line " + line + ", column " + (index - sql.lastIndexOf('\n', index - 1));
	}
}

package com.vembu.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import com.vembu.license.LicenseInfo;

/**
 * Stand-in for the product's line counter: counts the lines of the files to migrate, gives the
 * line limit of the licence type and keeps the lines converted so far in this process.
 */
public class LineCounter {

	/** Lines an unregistered evaluation copy may migrate; other types get none. */
	public static final int EVALUATION_LINE_LIMIT = 1000;

	private String licenseType;
	private String licenseKey;
	private int convertedLineCount = 0;

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public int getLineLimit() {
		return LicenseInfo.EVALUATION_TYPE.equals(licenseType) ? EVALUATION_LINE_LIMIT : 0;
	}

	/** The flag is not used by this stand-in: every line counts. */
	public int countLines(String[] files, boolean flag) throws IOException {
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			BufferedReader reader = new BufferedReader(new FileReader(files[i]));
			try {
				while (reader.readLine() != null) {
					count++;
				}
			} finally {
				reader.close();
			}
		}
		return count;
	}

	public synchronized int getConvertedLineCount() {
		return convertedLineCount;
	}

	public synchronized void addConvertedLines(int lines) {
		convertedLineCount += lines;
	}
}

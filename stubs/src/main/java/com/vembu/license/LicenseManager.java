package com.vembu.license;

import com.vembu.Migrator;
import com.vembu.common.LineCounter;

/**
 * Stand-in for the licence manager: its details are the process's line counter, so the converted
 * line count is the one the migration engine adds to.
 */
public class LicenseManager {

	public LineCounter getLicenseDetails() {
		return Migrator.getLineCounter();
	}
}

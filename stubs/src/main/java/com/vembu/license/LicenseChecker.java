package com.vembu.license;

/**
 * Stand-in for the licence server check. It always refuses: no licence file is present, no key
 * is applied and no check passes, whatever file, key, setting or date there is.
 */
public class LicenseChecker {

	public static String expiryDate = null;

	public boolean isLicenseFilePresent() {
		return false;
	}

	public boolean isLicenseKeyApplied() {
		return false;
	}

	public boolean isVersionValid() {
		return false;
	}

	public String getExpiryStatus() {
		return "Product Expired";
	}

	public boolean hasLicenseDetails() {
		return false;
	}

	public static boolean isRegistered() {
		return false;
	}

	public static boolean isEvaluationExpired() {
		return true;
	}

	public static boolean isLicenseValid() {
		return false;
	}
}

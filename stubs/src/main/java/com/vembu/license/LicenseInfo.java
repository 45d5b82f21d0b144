package com.vembu.license;

/**
 * Stand-in for the licence details: always an unregistered evaluation copy, neither unlimited nor
 * permanent, with no key and no licensee.
 */
public class LicenseInfo {

	public static final String EVALUATION_TYPE = "Evaluation";

	public String getLicenseType() {
		return EVALUATION_TYPE;
	}

	public String getLicenseKey() {
		return null;
	}

	public boolean isUnlimited() {
		return false;
	}

	public boolean isPermanent() {
		return false;
	}

	public String getLicensee() {
		return null;
	}
}

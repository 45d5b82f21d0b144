package com.vembu.common;

/**
 * Stand-in for the product's build information: names the product, its edition and version, and
 * the source and target databases of the command-line migration.
 */
public class ProductInfo {

	public static final String PRODUCT_NAME = "SwisSQL";

	public static final String PRODUCT_EDITION = " Oracle to DB2 ";

	public static final String PRODUCT_VERSION = "1.0";

	public static final String SOURCE_DATABASE = "Oracle";

	public static final String TARGET_DATABASE = "DB2";
}

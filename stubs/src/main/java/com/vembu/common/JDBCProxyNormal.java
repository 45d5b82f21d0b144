package com.vembu.common;

/**
 * Stand-in for the product's JDBC proxy settings: names the jar under lib/ext that holds the proxy
 * class. The build writes that jar.
 */
public class JDBCProxyNormal {

	public static final String proxyFileName = "jdbcproxy.jar";
}

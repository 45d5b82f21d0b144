package com.vembu.project.gui;

/**
 * Stand-in for the product's JDBC proxy class, which is loaded beside chosen driver jars through
 * their own class loader. The build packs it alone into lib/ext/<JDBCProxyNormal.proxyFileName>;
 * it uses nothing but the JDK, so a loader over the platform classes alone can load it.
 */
public class PL2JSQLJDBCProxy {
}

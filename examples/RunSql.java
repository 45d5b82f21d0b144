import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

/**
 * Runs SQL through the converting JDBC driver and prints the rows.
 *   java -cp <jar>:<vendor driver jar> examples/RunSql.java <url> <sql>...
 * with <url> = jdbc:swissql:<oracle|db2|postgresql|mysql>:<vendor JDBC URL>. The system properties
 * debug and debugMigrationWithoutExecution (-D...) are handed to the driver.
 */
public class RunSql {
	public static void main(String[] args) throws Exception {
		Class.forName("com.adventnet.swissql.jdbc.SwisSQLDriver");
		Properties properties = new Properties();
		for (String name : new String[] { "debug", "debugMigrationWithoutExecution" }) {
			if (System.getProperty(name) != null) {
				properties.setProperty(name, System.getProperty(name));
			}
		}
		try (Connection connection = DriverManager.getConnection(args[0], properties);
				Statement statement = connection.createStatement()) {
			for (int i = 1; i < args.length; i++) {
				if (statement.execute(args[i])) {
					ResultSet rows = statement.getResultSet();
					ResultSetMetaData meta = rows.getMetaData();
					while (rows.next()) {
						StringBuilder row = new StringBuilder();
						for (int c = 1; c <= meta.getColumnCount(); c++) {
							row.append(c > 1 ? " | " : "").append(rows.getString(c));
						}
						System.out.println(row);
					}
				} else {
					System.out.println(statement.getUpdateCount() + " row(s)");
				}
			}
		}
	}
}

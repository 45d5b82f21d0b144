import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import com.adventnet.swissql.gui.ConnectionDialog;
import com.adventnet.swissql.gui.ConnectionWizard;

/**
 * Opens the driver wizard, then the login dialog, on one settings map, and prints the choices.
 *   java -cp <jar>[:<driver jar>] examples/ConnectionExample.java     (from the product home, with a display)
 */
public class ConnectionExample {
	public static void main(String[] args) throws Exception {
		HashMap settings = new HashMap();
		settings.put("classes", new ArrayList(Arrays.asList("org.h2.Driver")));
		settings.put("servers", new ArrayList(Arrays.asList("dbserver", "localhost")));
		SwingUtilities.invokeAndWait(() -> {
			ConnectionWizard wizard = new ConnectionWizard(null, settings);
			wizard.setVisible(true);
			System.out.println("Driver class: " + wizard.getDriverClassName());
			System.out.println("Custom loader used: " + wizard.getDriverPanel().isCustomLoaderUsed()
					+ ", proxy class: " + wizard.getDriverPanel().getProxyClass());
			ConnectionDialog dialog = new ConnectionDialog(null, settings);
			dialog.setVisible(true);
			System.out.println("Host: " + dialog.getServer() + ", database: " + dialog.getDatabase()
					+ ", user: " + dialog.getUser() + ", password: "
					+ dialog.getLoginPanel().getPassword().length() + " characters");
			System.out.println("Settings: " + settings);
		});
		System.exit(0);
	}
}

package fable.framework.database;

import fable.framework.database.preferences.DatabasePreferencePage;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Plug-in start: takes the "Database support" preference and, when it is on,
 * creates the database before any console asks for its connection.
 * 
 */

public class Activator implements BundleActivator {

	public void start(BundleContext context) {
		DerbyDatabase.setDatabaseSupport(Platform.getPreferencesService()
				.getBoolean("fable.framework.database",
						DatabasePreferencePage.DATABASE_SUPPORT, false, null));
		DerbyDatabase.getDatabase();
	}

	public void stop(BundleContext context) {

	}

}

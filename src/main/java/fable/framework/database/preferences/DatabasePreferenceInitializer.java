/*
 * Registers false as the default for the database-support key in the default scope of the same
 * preference node the preference page stores into.
 */
package fable.framework.database.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class DatabasePreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IEclipsePreferences
		defaults = new DefaultScope().getNode("fable.framework.database");
		defaults.putBoolean(DatabasePreferencePage.DATABASE_SUPPORT, false);
	}

}

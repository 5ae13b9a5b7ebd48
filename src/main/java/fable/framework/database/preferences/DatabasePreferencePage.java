/*
 * Shows a preference page with a single database-support checkbox, stored in the configuration
 * scope under the "fable.framework.database" node. The field editor reads and writes through the
 * ScopedPreferenceStore set in the constructor, and its default comes from the initializer's
 * default-scope entry for the same key. createFieldEditors lays out a one-column grid with a
 * titled group that holds the checkbox. performOk writes the store to disk, and performDefaults
 * restores the checkbox to its default.
 */
package fable.framework.database.preferences;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Database preferences page
 * 
 */

public class DatabasePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Shared with the initializer; both classes must use this key so the default of false applies.
	 */
	public static final String DATABASE_SUPPORT = "pref_database_support";
	private BooleanFieldEditor databaseSupport;
	private ScopedPreferenceStore  preferences;

	public DatabasePreferencePage() {
		super(GRID);
		preferences = new ScopedPreferenceStore(
				new ConfigurationScope(), "fable.framework.database");
		// Field editors added by this page load and store through the page's store, so it is set
		// here before any editor exists.
		setPreferenceStore(preferences);
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}

	public void init(IWorkbench workbench) {

	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		GridLayout innerLayout = new GridLayout();
		GridData parentGridData = new GridData(GridData.FILL_BOTH);
		parentGridData.grabExcessHorizontalSpace = true;
		innerLayout.numColumns = 1;
		parent.setLayout(innerLayout);
		parent.setLayoutData(parentGridData);

		Group grp_database = new Group(parent, SWT.SHADOW_ETCHED_IN);
		grp_database.setText("Database");
		// The group reuses the parent's one-column GridLayout object, so the checkbox stacks
		// vertically inside it.
		grp_database.setLayout(innerLayout);
		GridData gridData_dbase = new GridData(GridData.FILL_HORIZONTAL);
		gridData_dbase.horizontalAlignment = SWT.FILL;
		gridData_dbase.grabExcessHorizontalSpace = true;
		gridData_dbase.horizontalSpan = 2;
		grp_database.setLayoutData(gridData_dbase);

		// The group is the editor's parent, so the checkbox is drawn inside the "Database" frame.
		databaseSupport = new BooleanFieldEditor(DATABASE_SUPPORT,
				"Database support", grp_database);
		addField(databaseSupport);

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;

	}

	@Override
	public boolean performOk() {

		try {
			// An IOException is only printed and does not stop the base-class handling that
			// follows.
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Resets the checkbox to the store's default, which is false from the initializer unless
		// it is overridden elsewhere.
		databaseSupport.loadDefault();
		super.performDefaults();

	}

	@Override
	public boolean isValid() {
		// The base result reflects the field editors; when it is valid, any earlier error message
		// is cleared.
		boolean bIsvalid = super.isValid();
		if (!bIsvalid)
		{
			getErrorMessage();
		} else {
			setErrorMessage(null);
		}
		return bIsvalid;
	}
}

/*
 * Runs the Eclipse launcher on this thread while a daemon thread waits for the
 * fable.framework.database bundle to resolve, loads a new copy of this class under that bundle's
 * class loader and calls call() on it. call() works the workbench as a user would. It queries
 * through SQL consoles opened from the menu, turns on support on the preference page, restarts the
 * plug-in, checks the rows in a new and an earlier console, restores the default, then checks
 * DerbyDumbConsole's stream threads. Helpers do UI work through syncExec on the display thread and
 * poll with waitFor. The body thread shuts the framework down in its finally block, which lets
 * run() return so the test can rethrow any recorded failure.
 */
package fable.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fable.framework.database.preferences.DatabasePreferencePage;
import fable.framework.database.tools.DerbyDumbConsole;
import fable.framework.views.FableIOConsole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.prefs.Preferences;

/**
 * Starts the Eclipse IDE workbench on target/bundles, as run.sh does, and does
 * the plug-in's jobs in it as a user would. call() runs in a copy of this class
 * loaded through the plug-in's class loader, so that it sees the workbench's
 * classes.
 * 
 */

public class WorkbenchIT implements Callable<Void> {

	@Test
	public void jobsInTheWorkbench() throws Throwable {
		File target = new File("target").getAbsoluteFile();
		File it = new File(target, "it");
		// Builds a comma-separated list of reference:file: URLs, leaving out the framework jar
		// that EclipseStarter already runs from and launcher jars; felix.scr gets @start so it is
		// started, not just installed.
		String bundles = "";
		for (File f : new File(target, "bundles").listFiles())
			if (!f.getName().startsWith("org.eclipse.osgi-") && !f.getName().contains("launcher"))
				bundles += "reference:file:" + f + (f.getName().contains("felix.scr") ? "@start," : ",");
		// Removing the stored preference makes support start at its default of false, so the first
		// query must get the disabled message.
		new File(it, "configuration/.settings/fable.framework.database.prefs").delete();
		System.setProperty("derby.system.home", it.toString());
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.bundles", bundles);
		properties.put("osgi.configuration.area", it + "/configuration");
		properties.put("osgi.instance.area", it + "/workspace");
		properties.put("osgi.clean", "true");
		properties.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		properties.put("eclipse.consoleLog", "true");
		EclipseStarter.setInitialProperties(properties);

		// A one-element array lets the lambda hand a failure back to the test thread.
		Throwable[] failure = new Throwable[1];
		Thread body = new Thread(() -> {
			try {
				Bundle plugin = null;
				// Polls every 100 ms, about 60 s in all; before the framework is launched the
				// context is null and no bundles are searched.
				for (int wait = 0; plugin == null || plugin.getState() < Bundle.RESOLVED; wait++) {
					if (wait > 600)
						throw new AssertionError("fable.framework.database is not resolved");
					Thread.sleep(100);
					BundleContext context = EclipseStarter.getSystemBundleContext();
					for (Bundle bundle : context == null ? new Bundle[0] : context.getBundles())
						if ("fable.framework.database".equals(bundle.getSymbolicName()))
							plugin = bundle;
				}
				ClassLoader tests = getClass().getClassLoader();
				// Loading asks the plug-in's loader first, so findClass only sees names it cannot
				// give: names starting with "fable." are defined again from this test's class
				// files, so that the copy of this class links against the workbench's classes;
				// other names come from the test loader.
				ClassLoader loader = new ClassLoader(plugin.adapt(BundleWiring.class).getClassLoader()) {
					protected Class<?> findClass(String name) throws ClassNotFoundException {
						if (!name.startsWith("fable."))
							return tests.loadClass(name);
						// A missing class file gives a null stream, whose failure is rethrown as
						// ClassNotFoundException.
						try (InputStream in = tests.getResourceAsStream(name.replace('.', '/') + ".class")) {
							byte[] code = in.readAllBytes();
							return defineClass(name, code, 0, code.length);
						} catch (Exception e) {
							throw new ClassNotFoundException(name, e);
						}
					}
				};
				((Callable<?>) loader.loadClass(getClass().getName()).getConstructor().newInstance()).call();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				try {
					// Shutting down here makes EclipseStarter.run return even when call() failed.
					EclipseStarter.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		body.setDaemon(true);
		body.start();
		// Blocks this thread running the workbench until the body thread shuts it down.
		EclipseStarter.run(new String[0], null);
		// Waits at most 10 s for the body thread before the failure is checked.
		body.join(10000);
		if (failure[0] != null)
			throw failure[0];
	}

	public Void call() throws Exception {
		waitFor(() -> PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isStarting());

		FableIOConsole first = openConsole();
		String shown = query(first, "select * from test");
		assertTrue(shown, shown.endsWith("select * from test\nDatabase is disabled, please enable it in "
				+ "Edit->Preferences->Database and restart application\n"));

		Preferences stored = ConfigurationScope.INSTANCE.getNode("fable.framework.database");
		// The box starts unticked, so this gives false; OK stores true in the configuration scope.
		assertFalse(setSupportOnPreferencePage(true));
		assertTrue(stored.getBoolean(DatabasePreferencePage.DATABASE_SUPPORT, false));

		// the plug-in starts again, as at the workbench's next start
		Bundle plugin = FrameworkUtil.getBundle(DerbyDatabase.class);
		// Stop and start run Activator.start again, which reads the stored preference and now
		// creates the database.
		plugin.stop();
		plugin.start();
		shown = query(openConsole(), "select * from test");
		String rows = "Execute query select * from test\nResults of query select * from test\n"
				+ "NAME\t\tNUM\t\tADDR\t\t\n-------------------------------------------------\n"
				+ "ESRF\t\t6\t\true Jules Horowitz, Grenoble\t\t\n"
				+ "SOLEIL\t\t1\t\tOrme des Merisiers, Saint-Aubin, Gif-sur-Yvette\t\t\n"
				+ "ELETTRA\t\t14\t\tStrada Statale, Basovizza, Trieste\t\t\n"
				+ "ALBA\t\t1\t\tEdifici Ciències Nord. Mòdul C-3 central., Bellaterra, Barcelona\t\t\n"
				+ "PETRA III\t\t85\t\tNotke strasse, Altona, Hamburg\t\t\n";
		// Each row prints its columns separated by two tabs, after a header and a dashed line.
		assertTrue(shown, shown.endsWith(rows));
		// the console opened before the database existed queries it as well
		shown = query(first, "select * from test");
		assertTrue(shown, shown.endsWith(rows));

		// Restore Defaults unticks the box, which had been ticked, so this gives true, and OK
		// stores false.
		assertTrue(setSupportOnPreferencePage(null));
		assertFalse(stored.getBoolean(DatabasePreferencePage.DATABASE_SUPPORT, false));

		// The checks below need only that the reader's bytes show in the newest console and that a
		// typed line reaches the writer's stream, ended by the platform line separator.
		DerbyDumbConsole streams = new DerbyDumbConsole();
		FableIOConsole console = newestConsole();
		streams.new StreamReaderThread(new ByteArrayInputStream("copied".getBytes())).start();
		waitFor(() -> console.getDocument().get().equals("copied"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		streams.new StreamWriterThread(out).start();
		console.getInputStream().appendData("forwarded\n");
		waitFor(() -> out.toString().equals("forwarded" + System.lineSeparator()));
		return null;
	}

	/**
	 * Database > Open SQL Console, through the menu that the workbench builds.
	 */
	FableIOConsole openConsole() {
		// The count taken before the click tells when the new console has been added.
		int before = ConsolePlugin.getDefault().getConsoleManager().getConsoles().length;
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			Menu database = item(shell().getMenuBar(), "Database").getMenu();
			// Notifying Show first lets a menu that is filled on showing have its items before
			// they are searched.
			database.notifyListeners(SWT.Show, new Event());
			item(database, "Open SQL Console").notifyListeners(SWT.Selection, new Event());
		});
		waitFor(() -> ConsolePlugin.getDefault().getConsoleManager().getConsoles().length > before);
		FableIOConsole console = newestConsole();
		assertEquals("SQL Console", console.getName());
		// The "sql > " prompt shows the console is ready for input.
		waitFor(() -> console.getDocument().get().endsWith("sql > "));
		return console;
	}

	/**
	 * Types the query and gives what the console shows once it prompts again.
	 */
	String query(FableIOConsole console, String query) {
		// Requiring the document to grow keeps the prompt already at its end from ending the wait
		// at once.
		int before = console.getDocument().getLength();
		console.getInputStream().appendData(query + "\n");
		waitFor(() -> console.getDocument().getLength() > before && console.getDocument().get().endsWith("sql > "));
		// Drops the trailing prompt so callers can compare what the query printed.
		return console.getDocument().get().replaceAll("sql > $", "");
	}

	/**
	 * Window > Preferences > Database: ticks the box, or presses Restore Defaults
	 * where tick is null, and presses OK; gives whether the box was ticked.
	 */
	boolean setSupportOnPreferencePage(Boolean tick) {
		boolean[] was = new boolean[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(),
					"fable.framework.database.preferences.DatabasePreferencePage", null, null);
			// Without blocking, open() returns and the rest of this runnable can drive the dialog.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Button box = find(dialog.getShell(), "Database support");
			was[0] = box.getSelection();
			if (tick == null)
				find(dialog.getShell(), JFaceResources.getString("defaults")).notifyListeners(SWT.Selection, new Event());
			else
				box.setSelection(tick);
			// The box must be ticked after a tick and unticked after Restore Defaults, so tick
			// must be true or null.
			assertEquals(tick != null, box.getSelection());
			// The OK button is found by its dialog button id stored as widget data, not by its
			// text.
			find(dialog.getShell(), IDialogConstants.OK_ID).notifyListeners(SWT.Selection, new Event());
		});
		return was[0];
	}

	static Shell shell() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	static FableIOConsole newestConsole() {
		IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		// The console added last is taken as the newest and must be a FableIOConsole.
		return (FableIOConsole) consoles[consoles.length - 1];
	}

	static MenuItem item(Menu menu, String text) {
		for (MenuItem item : menu.getItems())
			if (item.getText().replace("&", "").equals(text))
				return item;
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * The button under parent whose text or dialog button id is key.
	 */
	static Button find(Composite parent, Object key) {
		// Depth-first search that returns the first match, or null when no button matches.
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && (key.equals(((Button) child).getText()) || key.equals(child.getData())))
				return (Button) child;
			Button found = child instanceof Composite ? find((Composite) child, key) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) {
		try {
			// Polls every 100 ms for about 30 s; any exception, the condition's own included,
			// becomes an AssertionError.
			for (int wait = 0; !condition.call(); wait++) {
				if (wait > 300)
					throw new AssertionError("timed out");
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

}

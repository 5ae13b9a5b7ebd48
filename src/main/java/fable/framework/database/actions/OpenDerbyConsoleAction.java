/*
 * Workbench window action that builds a new DerbyDumbConsole and calls its run method each time it
 * is triggered; its other callbacks are empty.
 */
package fable.framework.database.actions;

import fable.framework.database.tools.DerbyDumbConsole;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class OpenDerbyConsoleAction  implements IWorkbenchWindowActionDelegate{

	private static String ID = "fable.framework.database.actions.OpenDerbyConsoleAction"; 
	
	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void run(IAction action) {	
		// Nothing is stored in fields, so each trigger gets its own console.
		DerbyDumbConsole derbyConsole = new DerbyDumbConsole();
		derbyConsole.run();

	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

}

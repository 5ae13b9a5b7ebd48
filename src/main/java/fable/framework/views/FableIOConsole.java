package fable.framework.views;

import java.io.IOException;

import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Console whose input stream gives the lines a user types, and into which
 * displayOut prints text.
 * 
 */

public class FableIOConsole extends IOConsole {

	private IOConsoleOutputStream out = newOutputStream();

	public FableIOConsole(String name) {
		super(name, null);
	}

	public void displayOut(String text) {
		try {
			out.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

/*
 * Opens an SQL console in the Eclipse console view and runs each typed line as a query on the
 * shared Derby connection. The constructor registers a FableIOConsole with the console manager.
 * run() starts a background thread that prompts, reads console lines until end of stream, echoes
 * each line and passes it to executeQuery. executeQuery declines when DerbyDatabase.getDatabase()
 * returns null; otherwise it prints column labels, a separator line and one tab-separated line per
 * row. Two stream thread classes copy data between a given stream and the console, one in each
 * direction.
 */
package fable.framework.database.tools;

import fable.framework.database.DerbyDatabase;
import fable.framework.views.FableIOConsole;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Tool to active for advanced users who want to execute SQL query on database.
 * 
 */

public class DerbyDumbConsole {
	FableIOConsole sqlConsole;
	RunConsoleThread runConsoleThread;

	Connection conn;

	public DerbyDumbConsole() {

		runConsoleThread = new RunConsoleThread();
		conn = null;
		sqlConsole = new FableIOConsole("SQL Console");
		IConsoleManager consoleManager = ConsolePlugin.getDefault()
				.getConsoleManager();
		IConsole[] console = { sqlConsole };
		consoleManager.addConsoles(console);
	}

	/**
	 * Each call starts another thread over the same Runnable and console input.
	 */
	public void run() {
		(new Thread(runConsoleThread)).start();
	}

	class RunConsoleThread implements Runnable {

		String outputMessage;

		final Runtime runtime = Runtime.getRuntime();

		public void run() {
			// Read when the thread starts, and again by each query.
			conn = DerbyDatabase.getConnection();

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						sqlConsole.getInputStream()));
				String line = "";
				while (line != null) {
					sqlConsole.displayOut("sql > ");
					// Blocks until a line is entered; null at end of input ends the loop and the
					// thread.
					line = in.readLine();
					if (line != null) {
						sqlConsole.displayOut(line + "\n");
						executeQuery(line);
					}
				}
			} catch (IOException e) {

			}
		}
	}

	public class StreamReaderThread extends Thread {
		String outputMessage;
		InputStream inStream;

		public StreamReaderThread(InputStream in) {
			inStream = in;
		}

		public void run() {
			BufferedReader outputread = new BufferedReader(
					new InputStreamReader(inStream));
			int ch;
			try {
				// Reading one character at a time shows partial output without waiting for a
				// newline.
				while ((ch = outputread.read()) != -1)
					sqlConsole.displayOut(String.valueOf((char) (ch)));

			} catch (IOException e) {

			}
			System.out.println("exit StreamReaderThread() ...");
		}
	}

	public class StreamWriterThread extends Thread {
		byte inMessage;
		OutputStream outStream;
		String newline = System.getProperty("line.separator");

		public StreamWriterThread(OutputStream out) {
			outStream = out;
		}

		public void run() {

			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						sqlConsole.getInputStream()));
				String line = "";
				while (line != null) {
					line = in.readLine();
					if (line != null) {
						// Uses the platform default charset, followed by the platform line
						// separator.
						outStream.write(line.getBytes());
						outStream.write(newline.getBytes());
						outStream.flush();
					}
				}
			} catch (IOException e) {

			}
			System.out.println("exit StreamWriterThread() ...");
		}

	}

	void executeQuery(String query) {
		// When support is enabled, this call also builds the database on first use, so the check
		// can create it.
		if (DerbyDatabase.getDatabase() == null) {
			sqlConsole
					.displayOut("Database is disabled, please enable it in Edit->Preferences->Database and restart application\n");
			return;
		}

		sqlConsole.displayOut("Execute query " + query + "\n");
		conn = DerbyDatabase.getConnection();
		try {
			Statement stmt = conn.createStatement();

			// Statements that return no result set, such as insert, throw SQLException here, and
			// that error is printed to standard error rather than to the console.
			ResultSet rs = stmt.executeQuery(query);
			ResultSetMetaData meta = rs.getMetaData();

			int iColumnCount = meta.getColumnCount();
			sqlConsole.displayOut("Results of query " + query + "\n");

			// write header of result query
			for (int i = 1; i <= iColumnCount; i++)
				sqlConsole.displayOut(meta.getColumnLabel(i) + "\t\t");

			sqlConsole.displayOut("\n");
			sqlConsole
					.displayOut("-------------------------------------------------\n");

			// write data
			while (rs.next()) {
				// JDBC columns are numbered from 1, so "select name, num from test" prints values
				// 1 and 2 on each row.
				for (int i = 1; i <= iColumnCount; i++) {
					sqlConsole.displayOut(rs.getString(i) + "\t\t");
				}
				sqlConsole.displayOut("\n");

			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}

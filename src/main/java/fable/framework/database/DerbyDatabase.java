/*
 * Lazily builds one embedded Derby database instance, but only after a static flag enables it.
 * getDatabase creates the singleton once setDatabaseSupport(true) has been called. The private
 * constructor loads the driver, opens the shared static connection to a "derbyDB" database, and
 * seeds a sample table. getConnection returns that static connection, which is null before the
 * first instance is built. createTable and insert splice caller text into SQL and run it on the
 * instance's statement.
 */
package fable.framework.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * DB management
 * 
 */

public class DerbyDatabase {

	private String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private String protocol = "jdbc:derby:";
	/**
	 * Static so that getConnection can return it without an instance; only the constructor assigns
	 * it.
	 */
	private static Connection conn = null;
	private Statement statement = null;
	private static DerbyDatabase database = null;
	private static boolean databaseSupport = false;

	private DerbyDatabase() {
		Properties props = new Properties();
		props.put("user", "user");
		props.put("password", "");

		try {
			// Loading the class registers the embedded driver with DriverManager. If loading
			// fails, the error is only printed and the connect below then throws SQLException.
			Class.forName(driver).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// The create=true attribute creates the database when it is absent and opens it
			// otherwise.
			conn = DriverManager.getConnection(protocol + "derbyDB" + ";create=true",props);
			conn.setAutoCommit(true);
			statement = conn.createStatement();
			// All statements share one try, so the first SQLException skips the rest; for example,
			// a failed create table means no rows are inserted.
			statement.execute("create table test(name varchar(40), num int, addr varchar(80))");
			statement.execute("insert into test values ('ESRF', 6,'rue Jules Horowitz, Grenoble')");
			statement.execute("insert into test values ('SOLEIL', 1,'Orme des Merisiers, Saint-Aubin, Gif-sur-Yvette')");
			statement.execute("insert into test values ('ELETTRA', 14,'Strada Statale, Basovizza, Trieste')");
			statement.execute("insert into test values ('ALBA', 1,'Edifici Ciències Nord. Mòdul C-3 central., Bellaterra, Barcelona')");
			statement.execute("insert into test values ('PETRA III', 85,'Notke strasse, Altona, Hamburg')");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static Connection getConnection() {

		return conn;
	}

	private static void createDatabase() {
		database = new DerbyDatabase();
	}

	public void createTable(String table) {
		try {
			// The argument must carry the column list: createTable("t(a int)") runs "create table
			// t(a int)".
			statement.execute("create table " + table);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void insert(String table, String values) {
		try {
			// The values text must include its parentheses: insert("t", "(1)") runs "insert into t
			// values (1)".
			statement.execute("insert into " + table + " values " + values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void select() {

	}

	public static DerbyDatabase getDatabase() {
		// With support off this returns whatever is already stored, null before any build; once
		// built, the instance is returned even if support is later switched off.
		if (databaseSupport)
			if (database == null) {
				createDatabase();
			}
		return database;
	}
	
	public static void setDatabaseSupport(boolean _databaseSupport) {
		databaseSupport = _databaseSupport;
	}

}

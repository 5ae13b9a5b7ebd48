package fable.framework.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * The public calls that other code makes on the database, with Derby alone.
 * 
 */

public class DerbyDatabaseTest {

	@Test
	public void supportGatesTheDatabaseThatTablesAndRowsGoTo() throws Exception {
		System.setProperty("derby.system.home", "target/test");
		assertNull(DerbyDatabase.getDatabase());

		DerbyDatabase.setDatabaseSupport(true);
		DerbyDatabase database = DerbyDatabase.getDatabase();
		database.createTable("t(a int)");
		database.insert("t", "(1)");
		// what is not committed is lost, as at the next start
		DerbyDatabase.getConnection().rollback();
		ResultSet rs = DerbyDatabase.getConnection().createStatement()
				.executeQuery("select a from t");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));

		DerbyDatabase.setDatabaseSupport(false);
		assertSame(database, DerbyDatabase.getDatabase());
	}

}

/*
 * Covers log-in with valid and refused credentials, explicit commit and rollback, and the other
 * ways to open a session. Each test builds its own ProductInformer; count() reads the first column
 * of the first row of a query from that session's connection and assumes one row comes back. The
 * other tests check that Main runs without arguments and the create, read, update and delete cycle
 * of a configuration value.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

/** Log in and sessions, Main, runtime settings. */
public class SessionTest {

	private static int count(ProductInformer pi, String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void logInCommitAndRollback() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		assertEquals("root", pi.getUser().getName());
		// The server properties text is expected to include the character-set setting.
		assertTrue(pi.getDatabaseServerProperties().indexOf("NLS_CHARACTERSET") >= 0);

		// a visibility edit queues a CHANGELOG row that only the commit writes
		Product p = pi.getProducts().createProduct(new HashMap(), 0);
		int before = count(pi, "SELECT COUNT(*) FROM CHANGELOG");
		// The argument is a bit mask; this sets only the e-shop visibility bit.
		p.updateProduct(1 << ProductInformer.VISIBILITY_ESHOP);
		assertEquals(before + 1, count(pi, "SELECT COUNT(*) FROM CHANGELOG WHERE LOG_PID = " + p.getId()));

		// Changes every user row, then rolls back; the count of 0 shows the change was undone.
		pi.getConnection().createStatement().executeUpdate("UPDATE USERS SET U_FULLNAME = 'x'");
		pi.rollbackConnection();
		assertEquals(0, count(pi, "SELECT COUNT(*) FROM USERS WHERE U_FULLNAME = 'x'"));
		pi.releaseConnection();

		ProductInformer withLang = new ProductInformer("root", "root", "en");
		assertEquals("en", withLang.getDisplayLanguage().getIsoCode());
		assertEquals("test", withLang.getEnvironment());
		// This constructor takes a DataSource with a URL and no user name or password, yet the
		// session user is still root.
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl("jdbc:oraclestub:mem:pi");
		assertEquals("root", new ProductInformer(ds).getUser().getName());
		ProductInformer f = ProductInformerFactory.getInstance("root", "root");
		// The factory hands back the same instance for the same credentials.
		assertSame(f, ProductInformerFactory.getInstance("root", "root"));
	}

	@Test
	public void logInRefusals() throws Exception {
		try {
			new ProductInformer("root", "wrong");
			fail();
		} catch (AuthenticationException expected) {
		}
		ProductInformer pi = new ProductInformer("root", "root");
		Language el = pi.getLanguages().getLanguage("el");
		// The expiry date is one day in the past, so logging in must raise
		// UserNameExpirationException.
		pi.getSecurity().createUser("old", "pw", new Date(System.currentTimeMillis() - 86400000L), el, null, null, null, 10, Collections.EMPTY_LIST);
		// A null expiry date makes log-in fail with StoreException.
		pi.getSecurity().createUser("never", "pw", null, el, null, null, null, 10, Collections.EMPTY_LIST);
		try {
			new ProductInformer("old", "pw");
			fail();
		} catch (UserNameExpirationException expected) {
		}
		try {
			new ProductInformer("never", "pw");
			fail();
		} catch (StoreException expected) {
		}
	}

	@Test
	public void mainRuns() throws Exception {
		// Passes as long as Main runs with no arguments and throws nothing.
		Main.main(new String[0]);
	}

	@Test
	public void settings() throws Exception {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.createConfigurationValue("K1", "v1", "c");
		ConfigurationManager.ConfigurationValue v = cm.getConfigurationValueFor("K1");
		assertEquals("v1", v.getValue());
		cm.updateConfigurationValue(v.getId(), "v2", "c");
		assertEquals("v2", cm.getConfigurationValueFor("K1").getValue());
		// After deletion, the lookup by key returns null.
		cm.deleteConfigurationValue(v.getId());
		assertNull(cm.getConfigurationValueFor("K1"));
		assertNull(cm.getSAP_JDBC_URL());
	}
}

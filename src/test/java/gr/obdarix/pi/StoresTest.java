/*
 * Tests store creation and lookup, store log-in and the other store type's password log-in, the
 * postcode-based shop finder, printed-label tracking, and the pre-order mail. shop() builds a
 * store whose code, customer id, name, address and email all come from one code, so tests can find
 * it again by any of them. The mail test runs a GreenMail SMTP server on localhost port 25 while
 * the store sends, then reads the received message back from it.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Shops and shop login, shop finder, printed labels, pre-order mail to a shop. */
public class StoresTest {

	private static Store shop(Stores ss, String code, String zip) throws Exception {
		return ss.createStore("C", code, "CUST-" + code, "Shop " + code, "Name " + code, "Odos " + code, zip, "210", null, "V", "pw", false, false,
				code + "@shop.example", "23.7", "37.9", null);
	}

	@Test
	public void shopsAndLogin() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Stores ss = pi.getStores();
		Store a = shop(ss, "G1", "10001");
		Store b = shop(ss, "G2", "10002");
		assertEquals("Shop G1", ss.getStore("CUST-G1").getSname());
		assertEquals(b.getStoreid(), ss.getStoreByGcode("G2").getStoreid());
		// Log-in succeeds with the store's own code in lower case ("g1") and is refused with
		// another store's code ("G2").
		assertEquals(a.getStoreid(), ss.authenticateStore(a.getStoreid(), "g1").getStoreid());
		try {
			ss.authenticateStore(a.getStoreid(), "G2");
			fail();
		} catch (AuthenticationException expected) {
		}
		// Null arguments leave the stored fields as they are; only the name changes.
		assertEquals("New", ss.updateStore(a.getStoreid(), null, null, null, "New", null, null, null, null, null, null, null, true, false, null, null, null, null).getSname());
		a.update("a@shop.example", null, null);
		assertEquals("a@shop.example", ss.getStore(a.getStoreid()).getEmail());
		assertEquals("23.7", a.getLongitude());

		Store c1 = ss.createCosmoteStore("pos1", "Pos 1", "p1", "V1");
		Store c2 = ss.createCosmoteStore("pos2", "Pos 2", "p2", "V2");
		// The list requested with type 2 has the same size as the list from getCosmoteShops.
		assertEquals(ss.getCosmoteShops().size(), ss.getStores(Stores.NO_SORT, false, 2).size());
		// Every store is counted once, in either the type-1 list or the getCosmoteShops list.
		assertEquals(ss.getStores().size(), ss.getStores(Stores.SORT_NAME, true, 1).size() + ss.getCosmoteShops().size());
		c1.setPassword("new");
		// setPassword only sets the value on the object; updatePassword stores it, after which the
		// old password "p1" is refused.
		c1.updatePassword();
		assertEquals(c1.getStoreid(), ss.authenticateCosmoteStore("pos1", "new").getStoreid());
		assertEquals(c2.getStoreid(), ss.authenticateCosmoteStore("pos2", "p2").getStoreid());
		try {
			ss.authenticateCosmoteStore("pos1", "p1");
			fail();
		} catch (AuthenticationException expected) {
		}
		assertEquals("Pos 9", ss.updateCosmoteStore(c2.getStoreid(), "Pos 9", null, null).getSname());
		assertEquals("pos2", ss.getCosmoteStoreByUsername("pos2").getUsername());

		b.switchEshop();
		// Switching twice brings the e-shop flag back to false.
		b.switchEshop();
		assertFalse(ss.getStore(b.getStoreid()).isEshop());
		b.switchCentral();
		assertTrue(ss.getStore(b.getStoreid()).isCentral());
		ss.deleteStore(b.getStoreid());
		assertNull(ss.getStore(b.getStoreid()));
	}

	@Test
	public void nothingToChange() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Stores ss = pi.getStores();
		Store s = shop(ss, "G7", "10007");
		// An update with every field null must not fail.
		s.update(null, null, null);
		Store c = ss.createCosmoteStore("pos7", "Pos 7", "p7", "V7");
		// Null arguments keep the stored name "Pos 7".
		assertEquals("Pos 7", ss.updateCosmoteStore(c.getStoreid(), null, null, null).getSname());
	}

	@Test
	public void finder() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Stores ss = pi.getStores();
		// Aigio has a postcode but no shop, so the finder lists Patra as the only city in Achaia.
		pi.getConnection().createStatement().executeUpdate("INSERT INTO POSTCODES (PC_CODE, PC_CITY, PC_REGION) VALUES ('20001', 'Patra', 'Achaia'), "
				+ "('20002', 'Patra', 'Achaia'), ('20003', 'Aigio', 'Achaia'), ('30001', 'Volos', 'Magnisia')");
		shop(ss, "G4", "20002");
		shop(ss, "G3", "20001");
		shop(ss, "G5", "30001");
		assertEquals(Arrays.asList(new String[] { "Achaia", "Magnisia" }), ss.getPrefectures());
		assertEquals(Arrays.asList(new String[] { "Patra" }), ss.getCities("Achaia"));
		assertEquals(2, ss.getPostCodes("Achaia", "Patra").size());
		// Sorted by GCODE with false, G3 comes before G4 even though it was created later.
		Store first = (Store) ss.findStores("Achaia", "Patra", Stores.SORT_GCODE, false).get(0);
		assertEquals("G3", first.getGcode());
		assertEquals(2, ss.findStores("Achaia", "Patra", Stores.SORT_ADDRESS, true).size());
		// A null city matches no store.
		assertEquals(0, ss.findStores("Achaia", null, Stores.SORT_GCODE, false).size());
	}

	@Test
	public void printedLabels() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Store s = shop(pi.getStores(), "G6", "10006");
		// Records labels 11 and 12 for the store, which getPrintedLabels then returns.
		s.writeChangesToDB(Arrays.asList(new Integer[] { new Integer(11), new Integer(12) }));
		assertEquals(2, s.getPrintedLabels().size());
		assertTrue(s.getPrintedLabels().contains(new Integer(12)));
	}

	@Test
	public void preorderMail() throws Exception {
		// Port 25 on localhost receives the store's mail during the test.
		GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			ProductInformer pi = new ProductInformer("root", "root");
			Store s = shop(pi.getStores(), "G8", "10008");
			File f = new File("target/preorder.txt");
			FileOutputStream out = new FileOutputStream(f);
			out.write("order list".getBytes());
			out.close();
			// Arguments: sender, subject, HTML body, attachment path, Errors-To address and a null
			// last argument. The recipient is the store's own email.
			assertTrue(s.sendShopPreorderEmail("eshop@localhost", "Pre-orders", "<b>new</b>", f.getPath(), "errors@localhost", null));
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("G8@shop.example", got[0].getAllRecipients()[0].toString());
			assertEquals("errors@localhost", got[0].getHeader("Errors-To")[0]);
			MimeMultipart mp = (MimeMultipart) got[0].getContent();
			// Two parts: the body first, then the attached file, whose text is part 1.
			assertEquals(2, mp.getCount());
			assertEquals("order list", mp.getBodyPart(1).getContent());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			smtp.stop();
		}
	}
}

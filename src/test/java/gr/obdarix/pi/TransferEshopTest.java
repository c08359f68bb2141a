/*
 * Builds a source database from an SQL script, puts a shop photo in the images directory, runs
 * TransferEshop.main, and checks what reached the e-shop tables. The script covers shop users,
 * shops, orders, mobile users and admins, page hits, newsletters and newsletter statistics. The
 * rows that must not be carried over (user 6, shop 3 and the statistic for newsletter 41) sit next
 * to rows that must, so the checks show both what is copied and what is left out.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

/** TransferEshop.main: the old e-shop database into the e-shop tables. */
public class TransferEshopTest {

	@Test
	public void transferEshop() throws Exception {
		// TransferTest.source takes a property key and an SQL script and returns properties, from
		// which the test reads images.dir.
		Properties p = TransferTest.source("eshop.jdbc.url",
				"CREATE TABLE shopUsers (id INT, username VARCHAR(20), password VARCHAR(20), name VARCHAR(20), surname VARCHAR(20), address1 VARCHAR(20),"
				+ " area VARCHAR(20), zip VARCHAR(5), phone1 VARCHAR(20), email VARCHAR(20), sex INT, age INT, agree INT);"
				+ "INSERT INTO shopUsers VALUES (5, 'nick', 'pw', 'Nick', 'Pap', 'Odos 1', 'Athens', '10431', '210', 'n@x', 1, 30, 1),"
				+ " (6, 'nopw', NULL, 'No', 'Pw', 'Odos 2', 'Athens', '10431', '210', 'o@x', 2, 30, 0);"
				+ "CREATE TABLE shops_gr (id INT, address_gr VARCHAR(20), area_code VARCHAR(5), area_gr VARCHAR(20), region_gr VARCHAR(20),"
				+ " province_gr VARCHAR(20), country VARCHAR(20), phone VARCHAR(20), fax VARCHAR(20), email VARCHAR(20), photo VARCHAR(20));"
				+ "INSERT INTO shops_gr VALUES (1, 'Stadiou 1', '10431', 'Athens', 'Attica', 'Attiki', 'GR', '210', NULL, 's@x', 'shop.jpg'),"
				+ " (2, 'Egnatias 2', '54625', 'Thess', 'Macedonia', 'Thessaloniki', 'GR', '231', '232', 't@x', 'shop.jpg'),"
				+ " (3, 'Closed', '', '', '', '-', '', '', '', '', NULL);"
				+ "CREATE TABLE shopOrders (user_id INT, orderdate DATETIME, shop_id INT, product_id VARCHAR(7), product_desc VARCHAR(20), quantity INT, price VARCHAR(20));"
				+ "INSERT INTO shopOrders VALUES (5, '2005-03-01 10:00:00', 1, '1000001', 'Phone A', 1, '1.234,50'),"
				+ " (5, '2005-03-01 10:00:00', 1, '1000002', 'Case', 2, '10,00'), (5, '2005-03-01 10:00:00', 2, '1000003', 'Charger', 1, '20,00');"
				+ "CREATE TABLE IMODEUSERS (uid VARCHAR(20), name VARCHAR(20), surname VARCHAR(20), phone VARCHAR(20), email VARCHAR(20),"
				+ " birthyear INT, gender INT, newsActive BIT, active BIT);"
				+ "INSERT INTO IMODEUSERS VALUES ('u1', 'Ann', 'K', '69', 'a@x', NULL, 2, 1, 1);"
				+ "CREATE TABLE IMODEADMINUSERS (username VARCHAR(20), password VARCHAR(20), name VARCHAR(20), surname VARCHAR(20), email VARCHAR(20), isAdmin BIT, active BIT);"
				+ "INSERT INTO IMODEADMINUSERS VALUES ('adm', 'apw', 'Ad', 'Min', 'ad@x', 1, 1);"
				+ "CREATE TABLE IMODESTATSPAGEHITS (uid VARCHAR(20), pageURL VARCHAR(50), hitDatetime DATETIME);"
				+ "INSERT INTO IMODESTATSPAGEHITS VALUES ('u1', '/home', '2005-03-02 11:00:00');"
				+ "CREATE TABLE IMODENEWSLETTERS (idNewsletter INT, title VARCHAR(20), emailcontent VARCHAR(50), content VARCHAR(50), insertDate DATETIME, active BIT);"
				+ "INSERT INTO IMODENEWSLETTERS VALUES (40, 'News1', 'mail', 'text', '2005-03-03 09:00:00', 1);"
				+ "CREATE TABLE IMODESTATSUSERNEWS (uid VARCHAR(20), idStatsNewsletter INT, idNewsletter INT, sendDatetime DATETIME);"
				+ "INSERT INTO IMODESTATSUSERNEWS VALUES ('u1', 1, 40, '2005-03-04 09:00:00'), ('u1', 1, 41, '2005-03-04 09:00:00')");
		// Both shops 1 and 2 name shop.jpg, so this single file serves both.
		File dir = new File(p.getProperty("images.dir"));
		dir.mkdirs();
		byte[] photo = "photo bytes".getBytes();
		FileOutputStream out = new FileOutputStream(new File(dir, "shop.jpg"));
		out.write(photo);
		out.close();

		TransferEshop.main(new String[0]);

		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		EshopUser nick = e.getEshopUser(5);
		// The source has sex 1 and age 30; the test expects "M" and a birth year of 1975.
		assertEquals("M", nick.getGender());
		assertEquals(1975, nick.getYearOfBirth());
		// User 6 has a NULL password and is expected not to be transferred.
		assertNull(e.getEshopUser(6));
		// one order per shop of the day, each with its own items
		int[] items = new int[2];
		for (Iterator i = nick.getOrders().iterator(); i.hasNext();) {
			EshopOrder o = (EshopOrder) i.next();
			items[o.getShop().startsWith("Stadiou") ? 0 : 1] = o.getOrderItems().size();
			if (o.getShop().startsWith("Stadiou")) {
				// The cost is the sum of the comma-decimal price strings, ignoring quantity:
				// 1234.50 + 10.00 = 1244.50.
				assertEquals(1244.5, o.getOrderCost(), 0.001);
			}
		}
		assertEquals("[2, 1]", Arrays.toString(items));
		// both shops have the photo they share; the closed one is left out
		for (int id = 1; id <= 2; id++) {
			ByteArrayOutputStream img = new ByteArrayOutputStream();
			e.getStore(id).showMap(img);
			assertEquals("shop " + id, new String(photo), img.toString());
		}
		// Shop 1 has a NULL fax in the source, which is expected as "-".
		assertEquals("-", e.getStore(1).getFax());
		// Shop 3 has province '-' and blank fields; it is expected not to be transferred.
		assertNull(e.getStore(3));
		assertNotNull(pi.getImode().getImodeUser("u1"));
		assertNotNull(pi.getImode().getImodeAdminUser("adm", "apw"));
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM IMODEPAGESTATS WHERE IPS_PAGE = '/home'"));
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM IMODENEWSLETTERSTATS JOIN IMODENEWSLETTERS ON INLS_NEWSLETTER = INL_ID WHERE INL_TITLE = 'News1'"));
		// The statistics row that points at newsletter 41 has no newsletter to join, and the table
		// holds only one row.
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM IMODENEWSLETTERSTATS"));
	}
}

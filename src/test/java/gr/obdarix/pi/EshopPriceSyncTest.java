/*
 * Stores an ERP price for a catalogue product in the PI schema, copies the category, the product
 * and a customer who wish-lists it into the e-shop, then runs the ERP price sync under a local
 * SMTP server. The test expects the shop price to follow the ERP value and exactly one
 * price-change mail, addressed to that customer.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** SAP prices (SAP_PRODUCTS@PIDB) into the e-shop's price attribute, and the price-change mails. */
public class EshopPriceSyncTest {

	@Test
	public void pricesAndMails() throws Exception {
		ProductInformer pi = EshopSyncTest.pidb();
		Category c = pi.getCategories().createTopLevelCategory(0, EshopSyncTest.el(pi, "Phones"), false);
		// name, price and erpCode: attribute 3 is the ERP code (Products.ERP_CODE_ATTRIBUTE_ID)
		Product p = EshopSyncTest.product(pi, "Alpha", 100, EshopSyncTest.ESHOP, c);
		// EIDOGS holds the ERP code, which the product helper builds as "E-" plus the name, so
		// this row matches Alpha and moves its price from 100 to 90.
		pi.getConnection().createStatement().executeUpdate("INSERT INTO SAP_PRODUCTS (EIDOGS, TIMMGS) VALUES ('E-Alpha', 90)");
		// Committed before the sync runs and reads the table.
		pi.commitConnection();
		ProductInformer shop = new ProductInformer("root", "root");
		shop.getEshop().syncCategory(c.getId());
		shop.getEshop().syncProduct(p.getId());
		EshopUser u = shop.getEshop().registerUser("maria", "pw", "Maria", "P", null, null, null, null, "maria@customers.example", 0, null,
				false, false, false, false, false, false, false, false, false, false, null, null, false, false, null);
		u.addToWishList(p.getId());

		GreenMail smtp = new GreenMail(new ServerSetup(25, null, "smtp"));
		smtp.start();
		try {
			SyncEshopProductsWithErp.main(new String[0]);
			// A fresh ProductInformer reads the stored price instead of any state the shop
			// instance holds.
			assertEquals(90, new ProductInformer("root", "root").getProducts().getProduct(p.getId())
					.getDoubleValue(shop.getAttributes().getAttribute("price")), 0);
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("maria@customers.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).indexOf("90.0") >= 0);
		} finally {
			smtp.stop();
		}
	}
}

/*
 * Exercises the customer side of the e-shop against the shared database: registration, duplicate
 * checks, login and account edits, wish lists, placing and reading orders, paged and filtered
 * back-office lists, contact forms, and session and click tracking. Three static helpers, also
 * used by the statistics and mail tests, register a customer with fixed details derived from a
 * name, create a product flagged best seller, and place a two-line order at a new store with a
 * given code. Each test works under its own names and store codes, so the tests can share one
 * database.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Customer accounts, wish list, orders, back-office lists, contact and Magna forms, tracking. */
public class EshopTest {

	static EshopUser register(Eshop e, String name) throws Exception {
		// The e-mail is the name plus "@shop.example", the first and last names are the name with
		// F and L appended, and the birth year is 1980; customerAccounts checks duplicates against
		// exactly these values.
		return e.registerUser(name, "pw", name + "F", name + "L", "Odos", "Athina", "11111", "210", name + "@shop.example", 1980, EshopUser.GENDER_FEMALE, true,
				true, false, false, false, false, false, false, false, false, "", "5", false, true, "");
	}

	/** A product flagged best seller, with the flag attributes that click tracking reads. */
	static Product bestSeller(ProductInformer pi) throws Exception {
		HashMap values = new HashMap();
		String[] flags = { "best_seller", "coming_soon", "new", "super_offer" };
		// Only best_seller, the first flag, is set true; the others are created false.
		for (int i = 0; i < flags.length; i++) {
			values.put(pi.getAttributes().createAttribute(flags[i], Attributes.BOOLEAN_TYPE_ID, false, false, new HashMap()), Boolean.valueOf(i == 0));
		}
		return pi.getProducts().createProduct(values, 0);
	}

	static EshopOrder order(ProductInformer pi, EshopUser u, String gcode, double price1, double price2) throws Exception {
		// Each call creates a new store with the given code, and the tests give each call a code
		// of its own.
		Store s = pi.getStores().createStore("1", gcode, "c" + gcode, "shop", "shop", "Ermou 1", "10563", "210", "", "1", "pw", false, true, gcode + "@shop.example", "", "", "");
		// Two lines: E1 at price1 with quantity 2 and E2 at price2 with quantity 1, with the
		// comment "by noon".
		return u.submitOrder(s, Arrays.asList(new EshopOrderItemData[] { new EshopOrderItemData(0, 0, "E1", "phone", price1, 2, null),
				new EshopOrderItemData(0, 0, "E2", "case", price2, 1, null) }), null, "by noon");
	}

	@Test
	public void customerAccounts() throws Exception {
		Eshop e = new ProductInformer("root", "root").getEshop();
		EshopUser u = register(e, "anna");
		// The count of all users is taken here and must come back to the same value once bill is
		// added and deleted.
		int users = e.getAllEshopUsers().size();
		assertEquals(users, e.getEshopUsers().size());
		assertTrue(e.isDuplicateUsername("anna") && e.isDuplicateEmail("anna@shop.example"));
		// The arguments repeat the values register gave anna, so the names, phone and birth year
		// all match.
		assertTrue(e.isDuplicateUser("annaF", "annaL", "210", 1980, "F"));
		assertFalse(e.isDuplicateUsername("nobody"));
		try {
			e.authenticateUser("anna", "wrong");
			fail();
		} catch (AuthenticationException expected) {
		}
		// The password and e-mail change before the login, so the login below must succeed with
		// pw2 and return the new address.
		u.updatePassword("pw2");
		u.updateUserAccount("anna", "Anna", "B", "Odos", "Patra", "26221", "2610", "anna2@shop.example", new Integer(1981), "F", "7", false);
		assertEquals("anna2@shop.example", u.getEmail());
		EshopUser a = e.authenticateUser("anna", "pw2");
		assertEquals("anna2@shop.example", a.getEmail());
		assertEquals("Patra", e.getEshopUserbyEmail("anna2@shop.example").getArea());

		assertNull(a.getLastLogin());
		e.notifyEshopSessions("anna-s1", a);
		assertNotNull(a.getLastLogin());
		EshopUser b = register(e, "bill");
		assertNull(b.getLastLogin());
		// Passing a's id returns a's last login without setting b's own, which stays null.
		assertEquals(a.getLastLogin(), b.getLastLogin(a.getId()));
		assertNull(b.getLastLogin());

		e.deleteEshopUser(b.getId());
		assertNull(e.getEshopUser("bill"));
		// A fresh instance checks that the deletion reached the database and is not only held in
		// memory.
		assertNull(new ProductInformer("root", "root").getEshop().getEshopUser("bill"));
		assertEquals(users, e.getAllEshopUsers().size());
	}

	@Test
	public void wishList() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		EshopUser u = register(pi.getEshop(), "wish");
		int p1 = pi.getProducts().createProduct(new HashMap(), 0).getId();
		int p2 = pi.getProducts().createProduct(new HashMap(), 0).getId();
		u.addToWishList(p1);
		u.addToWishList(p2);
		u.addToWishList(p2);
		u.removeFromWishList(p1);
		// Compared as a set, the expected content is p2 alone after p2 was added twice and p1 was
		// removed.
		assertEquals(new HashSet(Arrays.asList(new Integer[] { new Integer(p2) })), pi.getEshop().getEshopUser(u.getId()).getWishListPids());
	}

	@Test
	public void placeAndReadOrder() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		EshopUser u = register(pi.getEshop(), "buyer");
		EshopOrder o = order(pi, u, "G100", 10, 5);
		List orders = u.getOrders();
		assertEquals(1, orders.size());
		EshopOrder r = (EshopOrder) orders.get(0);
		assertEquals(o.getId(), r.getId());
		assertEquals(2, r.getOrderItems().size());
		// The expected cost is the sum of the two prices passed to order, 10 + 5 = 15.
		assertEquals(15.0, r.getOrderCost(), 0.001);
		// Each ERP code is followed by its item name in parentheses, and the items are joined by a
		// comma and a space in item order.
		assertEquals("E1(phone), E2(case)", r.getErpcodesFromItemsAsString());
		assertEquals("G100", r.getStore().getGcode());
		assertEquals("by noon", u.getOrder(o.getId()).getComments());
	}

	@Test
	public void backOfficeLists() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		EshopUser c = register(e, "carol");
		order(pi, c, "G200", 20, 10);
		EshopOrder cheap = order(pi, c, "G201", 1, 1);
		EshopOrder old = order(pi, register(e, "carla"), "G202", 100, 100);
		// Moves carla's order into 2000, outside the date range of the first query.
		pi.getConnection().createStatement().executeUpdate("UPDATE ORDERS SET O_DATE = DATE '2000-01-05' WHERE O_ID = " + old.getId());
		pi.commitConnection();
		Date now = new Date();
		Date yesterday = new Date(now.getTime() - 86400000L);

		// the total counts and sums only the orders in the date range
		Reports.ReportResult r = e.getOrders(0, false, 1, 1, "EU_USERNAME", "car", yesterday, now);
		assertEquals(2, r.getNumberOfResults());
		// Carol's orders total 30 and 2, hence 32; carla's order is left out by its date even
		// though her name also matches "car".
		assertEquals(32.0, r.getValue(), 0.001);
		// The count reports both matching orders whatever the page, and the first returned row is
		// expected to be the cheap one.
		assertEquals(cheap.getId(), ((EshopOrder) r.getResults().get(0)).getId());
		// a user-name search sorted by each order's own price
		r = e.getOrders(3, false, 0, Eshop.ALL_RESULTS, "EU_USERNAME", "carol", null, null);
		// The cheap order, totalling 2, must come before the one totalling 30.
		assertEquals(cheap.getId(), ((EshopOrder) r.getResults().get(0)).getId());
		assertEquals(2, r.getNumberOfResults());

		r = e.getOrdersForExcel(0, false, 0, 2);
		assertEquals(2, r.getResults().size());
		assertEquals(2, ((EshopOrder) r.getResults().get(1)).getOrderItemsList().size());

		// Searching for "CAR" in capitals is expected to find both carol and carla.
		assertEquals(2, e.getCustomers(-1, false, 0, Eshop.ALL_RESULTS, "EU_USERNAME", "CAR").getNumberOfResults());
		r = e.getCustomers(1, false, 1, 1, "EU_USERNAME", "car");
		assertEquals(1, r.getResults().size());
		assertEquals("carol", ((EshopUser) r.getResults().get(0)).getUsername());
	}

	@Test
	public void contactAndMagnaForms() throws Exception {
		Eshop e = new ProductInformer("root", "root").getEshop();
		e.insertNewContact("eve", "pw", "Eve", "E", "Odos 1", "Athina", "11111", "210", "eve@shop.example", "Hello", "Call me");
		e.insertNewMagna("Fay", "F", "fay@shop.example", "M-77", true, false, false, false, false, false, false, false, false, "", true);
		Reports.ReportResult r = e.getContacts(-1, false, 0, Eshop.ALL_RESULTS, "EUC_EMAIL", "eve@");
		assertEquals(1, r.getNumberOfResults());
		assertEquals("Call me", ((EshopContact) r.getResults().get(0)).getMessage());
		r = e.getMagnaContacts(-1, false, 0, Eshop.ALL_RESULTS, "EUM_EMAIL", "fay@");
		assertEquals(1, r.getNumberOfResults());
		assertEquals("Fay", ((EshopMagnaContact) r.getResults().get(0)).getFirstName());
	}

	@Test
	public void sessionAndClickTracking() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		EshopUser u = register(e, "gina");
		EshopSession s = e.notifyEshopSessions("gina-s1", null);
		// The first notification for a new session id starts it with one hit.
		assertEquals(1, s.getHits());
		e.notifyEshopSessions("gina-s1", u);
		s = e.notifyEshopSessions("gina-s1", null);
		// After the second and third notifications the count is 2, and the user id set by the
		// second call is kept even though the third passes null.
		assertEquals(2, s.getHits());
		assertEquals(u.getId(), s.getUserId());

		Product p = bestSeller(pi);
		e.notifyStatistics(p.getId(), 0, u, "addToWishList", null);
		List stats = e.getStatisticts();
		// The newest statistic is taken as the last one in the list.
		EshopStatistic st = (EshopStatistic) stats.get(stats.size() - 1);
		assertEquals(p.getId(), st.getProductId());
		// The flags come from bestSeller: best_seller is true and new is false.
		assertTrue(st.isBestSeller() && !st.isNewProduct());
		assertEquals("addToWishList", st.getAction());
	}
}

/*
 * Exercises pre-order accounts, orders and delivery history through a new ProductInformer in each
 * test, which hands out the PreOrders service, the category tree and the JDBC connection. The
 * tests create their own users, stores and products, then check lookups by id, username and email,
 * and password checks that throw AuthenticationException. They also check that a category right
 * reaches child categories, and that pre-orders can be activated, deactivated and deleted.
 * Delivery history items are grouped by a shared delivery number.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/** Pre-order customers and admin users, pre-orders and their delivery history. */
public class PreOrdersTest {

	@Test
	public void customersAndAdmins() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		PreOrders po = pi.getPreOrder();
		PreorderUser u = po.registerPreorderUser("maria", "pw", "Maria", "K", "Odos 1", "Athina", "11111", "69", null, null, "maria@x", 0, 2, true);
		assertEquals(u.getId(), po.authenticateUser("maria", "pw").getId());
		assertEquals(u.getId(), po.getPreorderUser("maria").getId());
		assertEquals("maria", po.getPreorderUser(u.getId()).getUsername());
		assertEquals(u.getId(), po.getPreorderUser("maria", "maria@x").getId());
		assertTrue(po.checkDuplicateEmail("maria@x"));
		assertFalse(po.checkDuplicateEmail("other@x"));
		// Expects exactly one pre-order user, so the check holds only on a database that starts
		// with no pre-order users.
		assertEquals(1, po.getRegisteredUsers().size());
		try {
			po.authenticateUser("maria", "bad");
			fail();
		} catch (AuthenticationException expected) {
		}

		PreorderAdminUser a = po.authenticateAdminUser("root", "root");
		try {
			po.authenticateAdminUser("root", "bad");
			fail();
		} catch (AuthenticationException expected) {
		}
		// category rights of the other database, reached through the link PIDB
		HashMap names = new HashMap();
		names.put(pi.getDisplayLanguage(), "Phones");
		Category top = pi.getCategories().createTopLevelCategory(0, names, false);
		Category child = top.createChildCategory(0, names, false);
		PreparedStatement ps = pi.getConnection().prepareStatement("INSERT INTO CATEGORYRIGHTS@PIDB (CR_GROUP, CR_CATEGORY, CR_RIGHT) VALUES (0, ?, 'preorder')");
		ps.setInt(1, top.getId());
		ps.executeUpdate();
		pi.commitConnection();
		// The right row names only the top category, yet the child passes, so a right granted on a
		// category reaches its children; a right that was never granted, such as delete, is
		// refused.
		assertTrue(a.hasCategoryRight("preorder", pi.getCategories().getCategory(child.getId()), "PIDB"));
		assertFalse(a.hasCategoryRight("delete", pi.getCategories().getCategory(child.getId()), "PIDB"));
	}

	@Test
	public void preOrdersAndDeliveries() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		PreOrders po = pi.getPreOrder();
		EshopUser eu = pi.getEshop().registerUser("nikos", "pw", "Nikos", "P", "Odos 2", "Athina", "11111", "210", "nikos@x", 1980, "M", true,
				false, false, false, false, false, false, false, false, false, "", "5", false, false, "");
		pi.getStores().createStore("C1", "G1", "CUST1", "Shop 1", "Shop One", "Odos 3", "11111", "210", null, "V1", "spw", false, true, "s1@x", null, null, null);
		Product p = pi.getProducts().createProduct(new HashMap(), 0);
		PreOrder o1 = po.createPreOrder(eu.getId(), p.getId(), "E1", "CUST1", PreOrders.PREORDER_ACTIVE);
		PreOrder o2 = po.createPreOrder(eu, p.getId() + 1, "E2", "CUST1", PreOrders.PREORDER_ACTIVE);
		// The description read back is 'Odos 3', the sixth createStore argument, which is found
		// through the store code CUST1 given to the pre-order.
		assertEquals("Odos 3", o1.getStoreDescription());
		assertEquals("nikos", o2.getPoUser().getUsername());
		assertEquals(2, po.getPreOrders(PreOrders.PREORDER_ALL, PreOrders.PREORDER_ACTIVE).size());
		// A product id as the first argument narrows the list to that product's pre-orders, where
		// PREORDER_ALL above returned both.
		assertEquals(o1.getId(), ((PreOrder) po.getPreOrders(p.getId(), PreOrders.PREORDER_ACTIVE).get(0)).getId());
		assertTrue(po.checkPreOrderExists(eu.getId(), p.getId()));
		o1.deactivate();
		// After deactivation the existence check fails, so it only counts active pre-orders.
		assertFalse(po.checkPreOrderExists(eu.getId(), p.getId()));
		assertEquals(1, po.getPreOrders(0, PreOrders.PREORDER_INACTIVE).size());
		o2.delete();
		assertNull(po.getPreOrder(o2.getId()));

		int next = po.getLastDeliveryNumber() + 1;
		PreOrderhistoryItem h = po.createPreorderhistoryItem(next, "E1", "D1", eu.getId());
		po.createPreorderhistoryItem(next, "E2", "D1", eu.getId());
		// Both history items share one delivery number, so the last number is next,
		// getPOHistoryItems(next) finds two items, and the list of delivery numbers holds next
		// only once.
		assertEquals(next, po.getLastDeliveryNumber());
		assertEquals("nikos", po.getPOHistoryItem(h.getId()).getPoUsername());
		assertEquals(2, po.getPOHistoryItems(next).size());
		assertEquals(Collections.singletonList(new Integer(next)), po.getPOHistoryDeliveryNumbers());
		assertEquals(2, po.getAllPOHistoryItems().size());
	}
}

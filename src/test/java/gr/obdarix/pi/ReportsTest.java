/*
 * Tests the report queries behind product lists, searches, logs and shop feeds, through one
 * ProductInformer and its Reports shared by all tests. The class setup creates ten attributes by
 * name, once. Helpers look those attributes up by name, build products from name/value pairs with
 * a Greek name and a price, and turn report results and product arrays into id lists for
 * comparison. Products made by one test stay for the rest, so tests use price ranges, time bounds,
 * visibility bits or before-and-after counts to keep other products out of their checks.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Product list and search, change and sync logs, counters and lists, showcases and feeds. */
public class ReportsTest {

	private static ProductInformer pi;
	private static Reports r;

	@BeforeClass
	public static void attributes() throws Exception {
		pi = new ProductInformer("root", "root");
		r = pi.getReports();
		String[] names = {"name", "price", "erpCode", "vatCode", "best_seller", "bazaar", "image", "description", "labels", "related"};
		int[] types = {2, 3, 1, 1, 4, 4, 8, 2, 6, 7};
		for (int i = 0; i < names.length; i++) {
			pi.getAttributes().createAttribute(names[i], types[i], false, true, lit(names[i]));
		}
	}

	/**
	 * Maps only the Greek language to the text, and serves for both attribute labels and product
	 * names.
	 */
	private static Map lit(String text) throws Exception {
		Map m = new HashMap();
		m.put(pi.getLanguages().getLanguage("el"), text);
		return m;
	}

	private static Attribute att(String name) throws Exception {
		return pi.getAttributes().getAttribute(name);
	}

	/** A product with a name, a price, the given visibility bits and more attribute name / value pairs. */
	private static Product product(String name, double price, int visibility, Object[] more) throws Exception {
		Map v = new HashMap();
		v.put(att("name"), lit(name));
		v.put(att("price"), new Double(price));
		for (int i = 0; i < more.length; i += 2) {
			v.put(att((String) more[i]), more[i + 1]);
		}
		return pi.getProducts().createProduct(v, visibility);
	}

	/**
	 * Keeps the result order, so comparing with ids(Product[]) also checks the sorting.
	 */
	private static List ids(Reports.ReportResult result) {
		List l = new ArrayList();
		for (Iterator i = result.getResults().iterator(); i.hasNext();) {
			l.add(new Integer(((Reports.ProductListItem) i.next()).getId()));
		}
		return l;
	}

	private static List ids(Product[] p) {
		List l = new ArrayList();
		for (int i = 0; i < p.length; i++) {
			l.add(new Integer(p[i].getId()));
		}
		return l;
	}

	@Test
	public void productListSearch() throws Exception {
		int vis = 1 << ProductInformer.VISIBILITY_INTRANET;
		pi.getConnection().createStatement().executeUpdate("INSERT INTO VATCODES (VC_PRODVAT, VC_CUSTVAT, VC_VALUE) VALUES ('R13', '1', 13)");
		Product p710 = product("Nokia Λούμια 710", 300, vis, new Object[0]);
		Product p800 = product("Nokia Λούμια 800", 500, vis, new Object[] {"vatCode", "R13"});
		product("Samsung Γκάλαξι", 400, vis, new Object[0]);
		product("Nokia Λούμια 900", 900, vis, new Object[0]);
		// The lower-case term matches the capitalised Λούμια, and the price range 200 to 600 keeps
		// 710 at 300 and 800 at 500 but cuts 900; the Samsung fails on its name.
		List terms = Arrays.asList(new Object[] {new SearchTerm(att("name"), "λούμια"),
				new SearchTerm(att("price"), new Double(200), new Double(600))});
		List fetch = Arrays.asList(new Object[] {att("name"), att("price")});

		// by price (fetch position 1), descending, one row a page
		Reports.ReportResult page1 = r.getProductListFromSearch((Category) null, terms, ProductInformer.VISIBILITY_INTRANET, fetch, false, 1, true, 0, 1, Reports.PRODUCTS_ACTIVE);
		// The total counts both matches even though the page holds only one.
		assertEquals(2, page1.getNumberOfResults());
		assertEquals(ids(new Product[] {p800}), ids(page1));
		Reports.ProductListItem row = (Reports.ProductListItem) page1.getResults().get(0);
		assertEquals("Nokia Λούμια 800", row.getAttributeValue("name"));
		// p800 has vatCode R13, whose row gives 13%, so 500 * 1.13 = 565.
		assertEquals(565.0, row.getRetailPrice(), 0.001);
		assertEquals("565€", row.getFormattedRetailPrice());
		// Offset 1 with up to five rows per page returns only the second match, p710.
		Reports.ReportResult page2 = r.getProductListFromSearch((Category) null, terms, ProductInformer.VISIBILITY_INTRANET, fetch, false, 1, true, 1, 5, Reports.PRODUCTS_ACTIVE);
		assertEquals(ids(new Product[] {p710}), ids(page2));
	}

	@Test
	public void categorySearch() throws Exception {
		int vis = 1 << ProductInformer.VISIBILITY_INTRANET;
		Category top = pi.getCategories().createTopLevelCategory(0, lit("Κινητά"), false);
		Category child = top.createChildCategory(0, lit("Nokia"), false);
		Category other = pi.getCategories().createTopLevelCategory(1, lit("Αξεσουάρ"), false);
		Product[] p = {product("Cat top", 1, vis, new Object[0]), product("Cat child", 2, vis, new Object[0]), product("Cat other", 3, vis, new Object[0])};
		p[0].addToCategory(top);
		p[1].addToCategory(child);
		p[2].addToCategory(other);
		List fetch = Arrays.asList(new Object[] {att("name")});
		// with the children of the category, then without them
		Reports.ReportResult res = r.getProductListFromSearch(Arrays.asList(new Object[] {top}), new ArrayList(), ProductInformer.VISIBILITY_INTRANET, fetch, false, new org.apache.commons.collections.map.LinkedMap(), 0, Reports.ALL_RESULTS);
		assertEquals(new HashSet(ids(new Product[] {p[0], p[1]})), new HashSet(ids(res)));
		// The list form above included the child category's product; the single-category call with
		// false returns only the top category's product.
		res = r.getProductListFromSearch(top, new ArrayList(), ProductInformer.VISIBILITY_INTRANET, fetch, false, 0, false, 0, Reports.ALL_RESULTS, Reports.PRODUCTS_ACTIVE);
		assertEquals(ids(new Product[] {p[0]}), ids(res));
	}

	@Test
	public void searchTermForms() throws Exception {
		Product a = product("Form A", 10, 0, new Object[] {"erpCode", "F1", "labels",
				Arrays.asList(new Object[] {new AttributeSetData(att("erpCode").getId(), false, new boolean[7], false),
						new AttributeSetData(att("vatCode").getId(), false, new boolean[7], false)})});
		Product b = product("Form B", 11, 0, new Object[] {"erpCode", "F2"});
		Product c = product("Form C", 12, 0, new Object[] {"erpCode", "F3", "related", new int[] {a.getId(), b.getId()}});
		List fetch = Arrays.asList(new Object[] {att("price"), att("labels")});
		// Each row pairs a term with the products it should return: erp codes in a list, names not
		// in a list, erp codes matching F, any name, a price of exactly 11, a labels term, and the
		// products related to c.
		Object[][] cases = {
				{new SearchTerm(att("erpCode"), true, Arrays.asList(new String[] {"F1", "F3"})), new Product[] {a, c}},
				{new SearchTerm(att("name"), false, Arrays.asList(new String[] {"Form A"})), new Product[] {b, c}},
				{new SearchTerm(att("erpCode"), "F"), new Product[] {a, b, c}},
				{new SearchTerm(att("name")), new Product[] {a, b, c}},
				{new SearchTerm(att("price"), new Double(11)), new Product[] {b}},
				{new SearchTerm(att("labels"), 1), new Product[] {a}},
				{new SearchTerm(att("related"), c), new Product[] {a, b}}};
		for (int i = 0; i < cases.length; i++) {
			// The price range 10 to 12 keeps the results to a, b and c, since no other product in
			// this class is priced inside it; visibility -1 with PRODUCTS_ALL lets their zero
			// visibility through.
			List terms = Arrays.asList(new Object[] {cases[i][0], new SearchTerm(att("price"), new Double(10), new Double(12))});
			assertEquals("case " + i, ids((Product[]) cases[i][1]),
					ids(r.getProductListFromSearch((Category) null, terms, -1, fetch, true, 0, false, 0, -1, Reports.PRODUCTS_ALL)));
		}
	}

	@Test
	public void productListFilterCombinations() throws Exception {
		int vis = 1 << ProductInformer.VISIBILITY_GEASY;
		Date before = new Date(System.currentTimeMillis() - 60000);
		Product labelled = product("Combo A", 20, vis, new Object[0]);
		Product fresh = product("Combo B", 21, vis, new Object[0]);
		product("Combo C", 22, 0, new Object[0]);
		Store store = pi.getStores().createStore("c", "GC", "combo", "Combo shop", null, null, null, null, null, "1", "pw", false, false, null, null, null, "combo");
		// Writing labelled to the store excludes it, Combo C fails on its zero visibility, and
		// only fresh is left.
		store.writeChangesToDB(Arrays.asList(new Object[] {new Integer(labelled.getId())}));
		// modified since, not labelled in the store, visible, active, with attribute changes (then any changes) by root today
		int[] logTypes = {Reports.ATTRIBUTE_LOGS, Reports.SYNC_LOGS};
		for (int i = 0; i < logTypes.length; i++) {
			Reports.ReportResult result = r.getProductList((Category) null, null, null, ProductInformer.VISIBILITY_GEASY, before, store,
					before, new Date(), new String[] {"root"}, logTypes[i], Arrays.asList(new Object[] {att("name")}),
					false, false, null, Reports.NO_SORT, false, 0, -1, false, Reports.PRODUCTS_ACTIVE);
			assertEquals(ids(new Product[] {fresh}), ids(result));
		}
	}

	@Test
	public void changeAndSyncLogs() throws Exception {
		Product p = product("Logged", 30, 0, new Object[0]);
		p.updateProduct(1 << ProductInformer.VISIBILITY_EXPORT);
		// Only one visibility change is logged for p, carrying the new mask and the user root.
		Reports.ReportResult log = r.getLogDetailsList(p, null, 0, null, null, null, Reports.VISIBILITY_LOGS, 1, true, 0, -1);
		assertEquals(1, log.getNumberOfResults());
		Reports.LogListItem item = (Reports.LogListItem) log.getResults().get(0);
		assertEquals(1 << ProductInformer.VISIBILITY_EXPORT, item.getNewVis());
		assertEquals("root", item.getUser());
		// a range five days ahead holds none of the product's rows
		Date ahead = new Date(System.currentTimeMillis() + 5 * 86400000L);
		log = r.getLogDetailsList(p, null, 0, ahead, ahead, null, Reports.NO_LOGS, 1, true, 0, -1);
		assertEquals(0, log.getNumberOfResults());
		assertEquals(0, log.getResults().size());

		long run1 = 1000000000000L;
		long run2 = run1 + 60000;
		// Two sync runs a minute apart, with the third argument marking a background run and the
		// fourth being the insert count read back below.
		pi.insertSyncLogMessage(run1, 7, false, 1, 2);
		pi.insertSyncLogMessage(run2, 7, true, 3, 4);
		pi.commitConnection();
		// Groups come one per run, newest first with true; a page of one row returns run2 while
		// the total counts both, which holds only if there are no other sync log rows.
		Reports.ReportResult groups = r.getSyncLogGroups(1, true, 0, 1);
		assertEquals(2, groups.getNumberOfResults());
		assertEquals(run2, ((Reports.LogListItem) groups.getResults().get(0)).getDate().getTime());
		Reports.ReportResult details = r.getSyncLogDetails(null, run2, null, null, null, 0, 1, true, 0, -1);
		assertEquals(1, details.getNumberOfResults());
		item = (Reports.LogListItem) details.getResults().get(0);
		assertEquals(3, item.getInserts());
		assertTrue(item.isSyncBackground());
	}

	@Test
	public void countersAndLists() throws Exception {
		int flag = 1 << ProductInformer.VISIBILITY_INTRANET;
		Reports.CounterListItem before = r.getProductCounter();
		Product shown = product("Counted A", 40, flag, new Object[0]);
		product("Counted B", 41, 0, new Object[0]);
		Reports.CounterListItem after = r.getProductCounter();
		// Both new products add to the total, but only the visible one adds to the active count
		// and its visibility slot; the one with visibility 0 counts as inactive.
		assertEquals(before.getTotalCounter() + 2, after.getTotalCounter());
		assertEquals(before.getActiveCounter() + 1, after.getActiveCounter());
		assertEquals(before.getInactiveCounter() + 1, after.getInactiveCounter());
		assertEquals(before.getCounter()[ProductInformer.VISIBILITY_INTRANET] + 1, after.getCounter()[ProductInformer.VISIBILITY_INTRANET]);

		Reports.ReportResult atts = r.getAttributeList(1, false, 0, 2);
		// Ten attributes in total, of which a page of two is returned.
		assertEquals(10, atts.getNumberOfResults());
		assertEquals(2, atts.getResults().size());
		Reports.ReportResult users = r.getUserList(1, false, 0, -1);
		assertEquals("root", ((User) users.getResults().get(0)).getName());

		Integer setFlag = new Integer(ProductSet.PS_EXPORT);
		pi.getProducts().createProductSet("Set Z", true, new Date(), new Date(), new int[] {shown.getId()}, setFlag);
		pi.getProducts().createProductSet("Set Y", true, new Date(), new Date(), new int[] {shown.getId()}, setFlag);
		// false sorts by description ascending, so Set Y comes before Set Z.
		Reports.ReportResult sets = r.getProductSetList(ProductSetComparator.SORT_DESCRIPTION, false, 0, -1, setFlag);
		assertEquals(2, sets.getNumberOfResults());
		assertEquals("Set Y", ((ProductSet) sets.getResults().get(0)).getDescription());
	}

	@Test
	public void showcasesAndFeeds() throws Exception {
		int eshop = 1 << ProductInformer.VISIBILITY_ESHOP;
		int imode = 1 << ProductInformer.VISIBILITY_IMODE;
		Product cheap = product("Best cheap", 100, eshop | imode, new Object[] {"best_seller", Boolean.TRUE});
		Product dear = product("Best dear", 300, eshop | imode, new Object[] {"best_seller", Boolean.TRUE});
		Product imodeOnly = product("Best i-mode", 200, imode, new Object[] {"best_seller", Boolean.TRUE});
		Product bazaar1 = product("Bazaar 1", 50, eshop, new Object[] {"bazaar", Boolean.TRUE});
		Product bazaar2 = product("Bazaar 2", 70, eshop, new Object[] {"bazaar", Boolean.TRUE});

		// imodeOnly lacks the eshop bit and is left out, and dear at 300 comes before cheap at
		// 100.
		assertEquals(ids(new Product[] {dear, cheap}), ids(r.getBestSellers(0)));
		Reports.ReportResult bazaar = r.getBazaarProducts(0);
		assertEquals(2, bazaar.getNumberOfResults());
		// Both bazaar products are counted, but the result list holds only bazaar2.
		assertEquals(ids(new Product[] {bazaar2}), ids(bazaar));

		List fetch = Arrays.asList(new Object[] {att("name")});
		// The eshop feed returns the products with the eshop bit and the i-mode feed those with
		// the i-mode bit, regardless of their best seller or bazaar flags.
		assertEquals(new HashSet(ids(new Product[] {cheap, dear, bazaar1, bazaar2})), new HashSet(ids(pi.getEshopReports().getEshopProducts(fetch))));
		assertEquals(new HashSet(ids(new Product[] {cheap, dear, imodeOnly})), new HashSet(ids(pi.getEshopReports().getImodeProducts(fetch))));
	}
}

/*
 * Runs ERP category sync and ERP shop and VAT sync against fixture rows, once for each sync type,
 * and checks what lands in the PI tables. TABLES[t] gives the table names for loop pass t: row 0
 * for "views", where the rows sit in PI's own database, and row 1 for "jdbc", where they sit in
 * the ERP database. sap() writes fixtures to whichever connection that pass reads, and one() reads
 * results back from PI. attributes() must run first, because both syncs look products up by
 * erpCode and write price, payment and stock attributes by name. Codes carry the pass number, so
 * rows from the first pass never match those of the second.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Category sync and shops and VAT sync with SAP, in the sync types "views" and "jdbc". */
public class SapSyncTest {

	/**
	 * Indexed by the loop counter t. The column order (products, central prices, VAT codes, shops)
	 * is fixed, since the tests read tb[0] to tb[3] by position.
	 */
	private static final String[][] TABLES = {
		{"SAP_PRODUCTS", "SAP_PRODUCTS_CE", "SAP_VATCODES", "SAP_SHOPS"},
		{"SAPGMP.ZGM_10_MARA", "SAPGMP.ZGM_10_MARA_CE", "SAPGMP.ZGM_10_VAT", "SAPGMP.ZGM_10_KNA1"}};

	@BeforeClass
	public static void attributes() throws Exception {
		// JUnit runs this once before any test in the class, so both tests can fetch these
		// attributes by name.
		ProductInformer pi = new ProductInformer("root", "root");
		// erpCode gets id 3, the id Products.getProduct(String) searches
		String[] names = {"name", "erpCategory", "erpCode", "cosmoteErpCode", "price", "vatCode", "payments",
			"cost_price", "price_central", "stock", "stock_date", "new", "newUntil"};
		// types[i] is the type code for names[i]. Both arrays must keep the same length (13) and
		// order, because the loop indexes both by i.
		int[] types = {2, 1, 1, 1, 3, 1, 3, 3, 3, 1, 1, 4, 1};
		for (int i = 0; i < names.length; i++) {
			pi.getAttributes().createAttribute(names[i], types[i], false, false, new HashMap());
		}
	}

	/** Runs SQL on the side the sync type reads: the PI connection ("views") or the SAP one ("jdbc"). */
	private static void sap(ProductInformer pi, int type, String sql) throws Exception {
		// Type 0 ("views") writes to the PI connection; any other value writes to the ERP
		// connection.
		Connection c = type == 0 ? pi.getConnection() : pi.getSapConnection();
		c.createStatement().executeUpdate(sql);
	}

	private static String one(ProductInformer pi, String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		// Yields the first column of the first row, or null when there is no row, which lets
		// callers assert that something is absent.
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void syncCategories() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Attributes a = pi.getAttributes();
		Map names = new HashMap();
		names.put(pi.getLanguages().getLanguage("el"), "Phones");
		// The category is created once; its ERP category codes are set again on each pass.
		Category cat = pi.getCategories().createTopLevelCategory(0, names, false);
		for (int t = 0; t < 2; t++) {
			// The sync reads SYNC_TYPE to choose between the two table sets in TABLES.
			pi.SYNC_TYPE = t == 0 ? "views" : "jdbc";
			String[] tb = TABLES[t];
			// The ERP rows below carry 'A' and 'B'+t, or 'A', 'C'+t and 'D', in their class
			// columns; the test expects these to match the two codes set here.
			cat.setErpCategories(Arrays.asList(new String[] {"A.B" + t, "A.C" + t + ".D"}));
			Map v = new HashMap();
			v.put(a.getAttribute("erpCode"), "E1" + t);
			v.put(a.getAttribute("price"), new Double(10));
			// E1 exists with price 10 before the sync, so the sync has to update it, which the
			// later check of price 99 confirms.
			pi.getProducts().createProduct(v, 0);
			// two PI products share the code DUP: that SAP row is skipped
			v.put(a.getAttribute("erpCode"), "DUP" + t);
			pi.getProducts().createProduct(v, 0);
			pi.getProducts().createProduct(v, 0);
			// Every fixture row names the same ten columns, so this prefix is reused for each
			// insert.
			String ins = "INSERT INTO " + tb[0] + " (EIDOGS, IDNLF, STATGS, PDESGS, TIMMGS, PURPGS, VATCGS, PCLSGS, PGMJGS, PGMIGS) VALUES ";
			// Supplies the values checked later: TIMMGS 99 as price and IDNLF 'C1' as
			// cosmoteErpCode.
			sap(pi, t, ins + "('E1" + t + "', 'C1', '1', 'Old', 99, 50, 'V1', 'A', 'B" + t + "', NULL)");
			sap(pi, t, ins + "('DUP" + t + "', NULL, '1', 'Dup', 99, 50, 'V1', 'A', 'B" + t + "', NULL)");
			// E2 has no PI product, so the sync is expected to create it and put it in the
			// category.
			sap(pi, t, ins + "('E2" + t + "', NULL, '1', 'New', 150, 80, 'V2', 'A', 'C" + t + "', 'D')");
			// E3 has STATGS '2' rather than '1', and the test expects no product to be created for
			// it.
			sap(pi, t, ins + "('E3" + t + "', NULL, '2', 'Other', 70, 40, 'V2', 'A', 'C" + t + "', 'D')");
			// The central-price table gives E1 the value 95, which is expected in price_central.
			sap(pi, t, "INSERT INTO " + tb[1] + " (EIDOGS, TIMMGS) VALUES ('E1" + t + "', 95)");

			// A null result means the sync ran; when a sync is already running, the method returns
			// the running manager instead (see the end of the test).
			assertNull(pi.getCategories().syncCategoriesWithErp(new int[] {cat.getId()}, false));
			Product old = pi.getProducts().getProduct("E1" + t);
			assertEquals(new Double(99), old.getAttributeValue(a.getAttribute("price")));
			assertEquals(new Double(95), old.getAttributeValue(a.getAttribute("price_central")));
			assertEquals("C1", old.getAttributeValue(a.getAttribute("cosmoteErpCode")));
			// Expected payments: 24 for E1 at price 99 and 36 for E2 at price 150.
			assertEquals(new Double(24), old.getAttributeValue(a.getAttribute("payments")));
			Product created = pi.getProducts().getProduct("E2" + t);
			assertEquals(new Double(36), created.getAttributeValue(a.getAttribute("payments")));
			assertEquals("N", created.getAttributeValue(a.getAttribute("stock")));
			assertEquals("" + cat.getId(), one(pi, "SELECT PC_CATEGORY FROM PRODUCTCATEGORIES WHERE PC_PRODUCT = " + created.getId()));
			assertNull(pi.getProducts().getProduct("E3" + t));
			// Each pass adds one CHANGELOG row with both the insert and the update flag set, so
			// the count is 1 after pass 0 and 2 after pass 1.
			assertEquals("" + (t + 1), one(pi, "SELECT COUNT(*) FROM CHANGELOG WHERE LOG_SYNCINSERTS = 1 AND LOG_SYNCUPDATES = 1"
				+ " AND LOG_SYNCCATEGORY = " + cat.getId()));
		}
		// a second sync while one runs is refused
		assertTrue(new SyncCDSSSecurityManager(pi).start(pi.getUser(), 2));
		SyncCDSSSecurityManager running = pi.getCategories().syncCategoriesWithErp(new int[] {cat.getId()}, false);
		assertTrue(running.isSyncInProgress());
		// Finishing releases the running sync, so later syncs are not refused.
		running.finish();
	}

	@Test
	public void syncShopsAndVat() throws Exception {
		// This constructor also takes a language code.
		ProductInformer pi = new ProductInformer("root", "root", "el");
		// "jdbc" reads the SAP database named in PICONSTANTS
		ConfigurationManager cm = ConfigurationManager.getInstance();
		// Points the "jdbc" pass at an in-memory database.
		cm.updateConfigurationValue(cm.getConfigurationValueFor("SAP_JDBC_URL").getId(), "jdbc:oraclestub:mem:sap2", "c");
		// This 'OLD' row is expected to disappear: after each sync VATCODES holds only that pass's
		// two rows.
		pi.getConnection().createStatement().executeUpdate("INSERT INTO VATCODES (VC_COMPID, VC_VALUE) VALUES ('OLD', 1)");
		for (int t = 0; t < 2; t++) {
			String[] tb = TABLES[t];
			if (t == 1) {
				pi.SYNC_TYPE = "jdbc";
			}
			// U and D exist in PI before the sync: U is expected to be updated and D removed.
			pi.getConnection().createStatement().executeUpdate("INSERT INTO SHOPS (S_CUSTID, S_CUSTNAME) VALUES ('U" + t
				+ "', 'old'), ('D" + t + "', 'old')");
			// Two VAT rows for company 'C'+t, with values 24 + 13 = 37, which matches the "2 37"
			// checked below.
			sap(pi, t, "INSERT INTO " + tb[2] + " VALUES ('C" + t + "', 'P', 'K', 24), ('C" + t + "', 'P2', 'K', 13)");
			String ins = "INSERT INTO " + tb[3] + " (CMPNGS04, CUSTGS04, GCODGS04, STATGS04, NAMEGS04, TAXKGS04) VALUES ('C', ";
			// STATGS04 1 keeps U; D (status 2) and X (status 3) are expected to be absent after
			// the sync.
			sap(pi, t, ins + "'U" + t + "', 'G', 1, 'new', 'Z1')");
			sap(pi, t, ins + "'D" + t + "', 'G', 2, 'new', 'Z1')");
			// N is new to PI; GCODGS04 'G9' is expected as its S_PASSWORD and IS_ESHOP as 1.
			sap(pi, t, ins + "'N" + t + "', 'G9', 1, 'added', 'Z2')");
			sap(pi, t, ins + "'X" + t + "', 'G', 3, 'gone', 'Z1')");

			assertTrue(pi.getProducts().syncShopsAndVatWithErp());
			assertEquals("2 37", one(pi, "SELECT COUNT(*) || ' ' || SUM(VC_VALUE) FROM VATCODES WHERE VC_COMPID = 'C" + t + "'"));
			assertEquals("2", one(pi, "SELECT COUNT(*) FROM VATCODES"));
			// TAXKGS04 ends up in S_CUSTZIP.
			assertEquals("new Z1", one(pi, "SELECT S_CUSTNAME || ' ' || S_CUSTZIP FROM SHOPS WHERE S_CUSTID = 'U" + t + "'"));
			assertEquals("added G9 1", one(pi, "SELECT S_CUSTNAME || ' ' || S_PASSWORD || ' ' || IS_ESHOP FROM SHOPS WHERE S_CUSTID = 'N" + t + "'"));
			assertNull(one(pi, "SELECT S_ID FROM SHOPS WHERE S_CUSTID IN ('D" + t + "', 'X" + t + "')"));
		}
	}
}

/*
 * Builds shops and a label print, then checks the shop list ordered by GCODE and the report of
 * shops that printed no labels in a date range. One print is recorded for shop Z1 through
 * writeChangesToDB, so Z1 has a print time and Z2 has none. The date-range report must then list
 * only Z2 for both today-to-tomorrow and yesterday-to-today. Finally, the store-type filter is
 * checked against the single store made by createCosmoteStore.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

/** Shop lists and the label-print tracking report. */
public class ShopReportsTest {

	@Test
	public void shopsAndLabelPrints() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Reports r = pi.getReports();
		// The database has no stores yet; the final -1 is passed for the result limit here.
		assertEquals(0, r.getStores(Reports.ShopListItem.SORT_SNAME, Reports.STORE_TYPE_ALL, true, 0, -1).getNumberOfResults());
		Store s1 = pi.getStores().createStore("c", "Z1", "cust1", "Shop A", "Customer A", "Street 1", "11111", "2100000001", null, "1", "pw", false, true, null, null, null, "shop-a");
		pi.getStores().createStore("c", "Z2", "cust2", "Shop B", "Customer B", "Street 2", "22222", "2100000002", null, "1", "pw", false, true, null, null, null, "shop-b");
		pi.getStores().createCosmoteStore("shop-c", "Cosmote shop", "pw", "1");
		Product p = pi.getProducts().createProduct(new HashMap(), 0);
		// Records one printed label for s1, which sets its print time.
		s1.writeChangesToDB(Arrays.asList(new Object[] {new Integer(p.getId())}));

		// by GCODE descending: Z2 (never printed), then Z1 (printed now)
		Reports.ReportResult shops = r.getShopList(Reports.ShopListItem.SORT_GCODE, true, 0, -1);
		assertEquals(2, shops.getNumberOfResults());
		Reports.ShopListItem z2 = (Reports.ShopListItem) shops.getResults().get(0);
		Reports.ShopListItem z1 = (Reports.ShopListItem) shops.getResults().get(1);
		assertEquals("Z2", z2.getGcode());
		assertNull(z2.getUpdLabels());
		assertEquals("Z1", z1.getGcode());
		assertNotNull(z1.getUpdLabels());

		// shops that printed no labels from today to tomorrow, and from yesterday to today (the end day included)
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		// Runs from = 0 (today to tomorrow) and from = -1 (yesterday to today); the second range
		// catches today's print only if the end day is included.
		for (int from = 0; from >= -1; from--) {
			Reports.ReportResult noPrints = r.getStoreLabelsList(Reports.ShopListItem.SORT_GCODE, true, 0, -1,
					f.format(new Date(System.currentTimeMillis() + from * 86400000L)), f.format(new Date(System.currentTimeMillis() + (from + 1) * 86400000L)));
			// The createCosmoteStore store is not counted, and Z1 printed inside both ranges,
			// which leaves only Z2.
			assertEquals(1, noPrints.getNumberOfResults());
			assertEquals(1, noPrints.getResults().size());
			assertEquals("Z2", ((Reports.ShopListItem) noPrints.getResults().get(0)).getGcode());
		}

		// This type filter returns only the store made by createCosmoteStore.
		Reports.ReportResult stores = r.getStores(Reports.ShopListItem.SORT_SNAME, Reports.STORE_TYPE_COSMOTE, true, 0, -1);
		assertEquals(1, stores.getNumberOfResults());
		assertEquals("shop-c", ((Store) stores.getResults().get(0)).getUsername());
	}
}

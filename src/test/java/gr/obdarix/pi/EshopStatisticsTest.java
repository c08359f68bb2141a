/*
 * Builds a day of shop activity (three sessions, one order, two product clicks) and checks each
 * StatisticsManager query over a range from a day ago to now. Session lengths are set by SQL so
 * the visit averages are known in advance, and a zero-width range ten years back must find
 * nothing. The product-profit report is read twice to show that order lines with the same ERP code
 * merge into one row.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.OrderedMap;
import org.junit.Test;

/** E-shop statistics over a date range. */
public class EshopStatisticsTest {

	@Test
	public void statisticsOverDateRange() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		EshopUser u = EshopTest.register(e, "stat");
		e.notifyEshopSessions("stat-s1", u);
		e.notifyEshopSessions("stat-s2", null);
		e.notifyEshopSessions("stat-s3", null);
		// visits today of 10, 20 and 30 minutes
		pi.getConnection().createStatement().executeUpdate("UPDATE ESHOPSESSIONS SET ESS_STARTDATE = ESS_ENDDATE - CAST(SUBSTR(ESS_SESSION, 7) AS INT) * INTERVAL '10' MINUTE");
		pi.commitConnection();
		// The order holds E1 and E2 priced 10 and 5, and the totals below expect 10 + 5 = 15.
		EshopTest.order(pi, u, "G300", 10, 5);
		Product p = EshopTest.bestSeller(pi);
		e.notifyStatistics(p.getId(), 0, u, "login", null);
		e.notifyStatistics(p.getId(), 0, null, "littleSearch", null);

		StatisticsManager sm = e.getStatisticsManager();
		Date now = new Date();
		// 86400000 ms is one day, so the range runs from this time yesterday to now.
		Date from = new Date(now.getTime() - 86400000L);
		Date past = new Date(now.getTime() - 3650 * 86400000L);
		assertEquals(0, sm.getTotalOrders(past, past));
		assertEquals(1, sm.getTotalOrders(from, now));
		assertEquals(15.0, sm.getTotalOrdersItemsPrice(from, now), 0.001);
		// yesterday to today: the end day is included
		Date today = new SimpleDateFormat("yyyy-MM-dd").parse(new SimpleDateFormat("yyyy-MM-dd").format(now));
		assertEquals(15.0, sm.getAvgValuePerOrder(from, today), 0.001);
		assertEquals(3, sm.getTotalVisits(from, now));
		assertEquals(3, sm.getEsopVisits(1));
		assertEquals(1, sm.getTotalLogins(from, now));
		// Only the login action counts, and only one distinct user made it.
		assertEquals(1, sm.getTotalLoginUsers(from, now));
		assertEquals(20.0, sm.getAverageTimePerVisits(from, now), 0.1);
		assertEquals(10.0, sm.getMinTimePerVisits(from, now), 0.1);
		// Both notifyStatistics calls above hit the same product, hence 2.
		assertEquals(new Integer(2), sm.getProductHits(from, now, p.getId()).values().iterator().next());
		OrderedMap top = sm.getTopProductHits(5, from, now, "best_seller");
		assertEquals(new Integer(2), top.get(top.firstKey()));
		assertEquals(new Integer(1), sm.getStatisticsGroups(from, now, true).get(new Integer(StatisticsManager.STATS_SEARCH)));
		// a second refresh counts again, not on top of the first
		assertEquals(new Integer(1), sm.getStatisticsGroups(from, now, true).get(new Integer(StatisticsManager.STATS_SEARCH)));

		List profits = sm.getProductProfits(0, false, from, now);
		assertEquals(2, profits.size());
		StatisticsManager.ProductProfit pp = (StatisticsManager.ProductProfit) profits.get(0);
		// Row order is not fixed, so the expected quantity depends on which code comes first: 2
		// for E1, 1 for E2.
		assertEquals(pp.getErpCode().equals("E1") ? 2 : 1, pp.getQuantity());
		// E1 again on a line of another quantity: still one row for E1, with the quantities summed
		u.submitOrder(pi.getStores().getStoreByGcode("G300"), Arrays.asList(new EshopOrderItemData[] { new EshopOrderItemData(0, 0, "E1", "phone", 10, 1, null) }), null, "");
		profits = sm.getProductProfits(0, false, from, now);
		assertEquals(2, profits.size());
		pp = (StatisticsManager.ProductProfit) profits.get(0);
		assertEquals(pp.getErpCode().equals("E1") ? 3 : 1, pp.getQuantity());
	}
}

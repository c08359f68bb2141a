/*
 * Builds e-shop reporting figures by assembling SQL over the orders, orderitems, eshopsessions,
 * eshopusers and eshopstatistics tables, appending optional start and end dates as TO_DATE
 * filters, and reading counts, sums or per-day maps from the results. Many getters store their
 * first result in an instance field or map and return it on later calls without querying, so one
 * instance answers for the date range it was first asked about. Averages, minima, maxima and
 * ratios are computed in Java from those cached maps or from two other getters. The
 * statistic-group counts are filled by getStatisticsGroups with refresh set and read back through
 * getStatisticGroups.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.log4j.Logger;

public class StatisticsManager implements PIConstants {

	/**
	 * These are the keys of the statisticGroups map produced by getStatGroup. The values 6 to 9
	 * are also compared, as text, against logged action names by the is...Group helpers.
	 */
	public static final int STATS_SEARCH = 1;
	public static final int STATS_STATIC = 2;
	public static final int STATS_BASKET = 3;
	public static final int STATS_CATEGORY = 4;
	public static final int STATS_PRODUCT = 5;
	public static final int STATS_BESTSELLERS = 6;
	public static final int STATS_NEWPRODUCTS = 7;
	public static final int STATS_COMINGSOON = 8;
	public static final int STATS_BAZAAR = 9;
	
	/** standard Logger */
	private static final Logger logger = Logger.getLogger(StatisticsManager.class);
	
	/**
	 * Formats to minute precision so the text matches the 'YYYY-MM-DD HH24:MI' mask passed to
	 * TO_DATE in every query; seconds and milliseconds of a passed Date are dropped. One formatter
	 * is shared by every method of the instance.
	 */
	private SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private ProductInformer pi;

	/**
	 * Cached scalars. Each getter that owns one of these queries or computes only while the field
	 * is still 0 or 0.0, then keeps the value. A true result of zero is recomputed on every call,
	 * and a cached value is returned whatever dates are passed later.
	 */
	private int totalCustomers;
	private int totalNewCustomers;
	private int totalActiveCustomers;
	private int totalOrdersCount;
	private int totalVisits;
	private int totalLogins;
	private double averageVisitsPerDays;
	private int maxVisitsPerDays;
	private int minVisitsPerDays;
	private double orderItemsPricePerOrders;
	private double ordersPricePerActiveCustomers;
	private double ordersPerActiveCustomers;
	
	private double averageRegistrationsPerDay;
	private int maxRegistrationPerDay;
	private int minRegistrationPerDay;
	private double averageLoginsPerDay;
	private double averageLoginsPerActiveCustomer;
	private int maxLoginPerDay;
	private int minLoginPerDay;
	private double averageTimePerVisits;
	private double maxTimePerVisits;
	private double minTimePerVisits;
	private double averageDaysSinceLastLoginForActiveVustomers;
	private int totalCustomersWithOrder;
	
	/**
	 * Maps a category id (Integer) to its summed order-item price (Double). Filled once by
	 * getCategoriesProfitMap; it is null until then and after a failed query.
	 */
	private HashMap categoriesProfitMap = null;

	/**
	 * Holds per-group counts from getStatisticsGroups; cleared and refilled only when that method
	 * is called with refresh true.
	 */
	private OrderedMap statisticGroups = new LinkedMap();
	/**
	 * Filled by getVisitsPerDays while it is empty; maps a day to its session count, newest day
	 * first.
	 */
	private OrderedMap visitsPerDays = new LinkedMap();
	/**
	 * Filled by getTimePerVisits while it is empty; maps a session start timestamp to that
	 * session's duration value.
	 */
	private OrderedMap timePerVisits = new LinkedMap();

	
	/**
	 * @return number of log grouped by pi feature
	 */
	public OrderedMap getStatisticGroups() {
		return statisticGroups;
	}

	public StatisticsManager(ProductInformer pi){
		this.pi = pi;
	}

	/**
	 * Counts orders whose O_DATE lies in the range and caches the count in totalOrdersCount. The
	 * end bound is TO_DATE(end)+1, and Oracle date arithmetic adds one day, so an end date at
	 * midnight includes that whole day. Either date may be null; with both null no WHERE is added
	 * and all orders are counted.
	 */
	public int getTotalOrders(Date startDate, Date endDate) throws StoreException {
		String where = "";
		String and = "";
		String startDSum = "";
		String endDSum = "";
		if (totalOrdersCount == 0) {
			try {
				boolean andAdded = false;

				// where is set once if either bound exists, and and is inserted only when both
				// exist. This yields "WHERE start AND end", "WHERE start" or "WHERE end".
				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDSum = new StringBuffer(" O_DATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDSum = new StringBuffer(" O_DATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI') +1 ").toString();
				}

				StringBuffer sql = new StringBuffer(
						new StringBuffer("select count(*) as TOTAL_RESULT from orders ").
								  append(where).
								  append(startDSum).
								  append(and).
								  append(endDSum).
								  toString());

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
				// count(*) always returns one row. A count of 0 leaves the cache unset, so the
				// next call queries again.
				if (rs.next()) {
					totalOrdersCount = rs.getInt("TOTAL_RESULT");
					idx++;
				}
				// Closing the statement also closes its ResultSet under JDBC rules.
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return totalOrdersCount;
	}
	
	/**
	 * Counts sessions in eshopsessions, filtering the start bound on ESS_STARTDATE but the end
	 * bound on ESS_ENDDATE. A session that starts inside the range but ends after the end day is
	 * left out. getVisitsPerDays filters both bounds on the start date, so this total need not
	 * equal the sum of that map. The count is cached in totalVisits.
	 */
	public int getTotalVisits(Date startDate, Date endDate) throws StoreException {
		String where = "";
		String and = "";
		String startDVis = "";
		String endDVis = "";
		if (totalVisits == 0) {
			try {
				boolean andAdded = false;

				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDVis = new StringBuffer(" ESS_STARTDATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDVis = new StringBuffer(" ESS_ENDDATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI') +1 ").toString();
				}

				StringBuffer sql = new StringBuffer(
						new StringBuffer("select count(ESS_SESSION) as theSessionsSelected from eshopsessions ").
								  append(where).
								  append(startDVis).
								  append(and).
								  append(endDVis).
								  toString());

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
				if (rs.next()) {
					totalVisits = rs.getInt("theSessionsSelected");
					idx++;
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return totalVisits;
	}

	/**
	 * Get how many sessions were started on the eshop in the last given number of days
	 * @param days
	 * @return
	 * @throws StoreException
	 */
	public int getEsopVisits(int days) throws StoreException {
		// Not cached. The bound parameter is subtracted from CURRENT_TIMESTAMP, which in Oracle
		// subtracts that many days. For example, days 7 counts sessions started in the last seven
		// days up to now, and days 0 gives an empty window.
		int visits = 0;
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement(
						"SELECT count(ESS_SESSION) as theSessionsSelected  from ESHOPSESSIONS WHERE ESS_STARTDATE BETWEEN CURRENT_TIMESTAMP - ? AND CURRENT_TIMESTAMP"
						);

			pstmt.setInt(1, days);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				visits = rs.getInt("theSessionsSelected");
			}

			pstmt.close();
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
		return visits;

	}
	/**
	 * count(ess_user) skips rows with a null user, so only sessions tied to a user are counted. A
	 * user is counted once per session, while getTotalActiveCustomers counts distinct users. The
	 * date columns match getTotalVisits, and the count is cached in totalLogins.
	 */
	public int getTotalLogins(Date startDate, Date endDate) throws StoreException {
		String where = "";
		String and = "";
		String startDVis = "";
		String endDVis = "";
		if (totalLogins == 0) {
			try {
				boolean andAdded = false;

				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDVis = new StringBuffer(" ESS_STARTDATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDVis = new StringBuffer(" ESS_ENDDATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI')+1 ").toString();
				}

				StringBuffer sql = new StringBuffer(
						new StringBuffer("select count(ess_user) as theAccountsSelected from eshopsessions ").
								  append(where).
								  append(startDVis).
								  append(and).
								  append(endDVis).
								  toString());

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
				if (rs.next()) {
					totalLogins = rs.getInt("theAccountsSelected");
					idx++;
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return totalLogins;
	}
	/**
	 * Divides the summed order-item price by the visit count; for example, 1500.0 over 300 visits
	 * gives 5.0. Zero visits returns 0.0 instead of dividing. The visit count comes from the
	 * cached getTotalVisits, while the price sum is queried on every call.
	 */
	public double getOrdersSumPerTotalVisitorsSelected(Date startDate, Date endDate) throws StoreException {
		double totalResult = 0.0;
		double orders = 0.0;
		double sessions = 0.0;

		sessions = getTotalVisits(startDate, endDate);
		orders = getTotalOrdersItemsPrice(startDate, endDate);

		if (sessions > 0) {
			totalResult = orders / sessions;
		}
		else {
			totalResult = 0.0;
		}

		return totalResult;
	}
	/**
	 * Divides the summed order-item price by the number of distinct users with an order in the
	 * range; 900.0 over 30 users gives 30.0. Zero users gives 0.0.
	 */
	public double getOrdersPerAccountsSelected(Date startDate, Date endDate) throws StoreException {
		double totalResult = 0.0;
		double orders = 0.0;
		double accounts = 0.0;

		accounts = getTotalCustomersWithOrder(startDate, endDate);
		orders = getTotalOrdersItemsPrice(startDate, endDate);

		if (accounts > 0) {
			totalResult = orders / accounts;
		}
		else {
			totalResult = 0.0;
		}

		return totalResult;
	}


	/**
	 * Sums oi_price over order items joined to their orders and filters on O_DATE. Not cached. SUM
	 * over no rows is SQL NULL, which getDouble returns as 0.
	 */
	public double getTotalOrdersItemsPrice(Date startDate, Date endDate) throws StoreException {
		double OrdersSelected = 0;
		String where = "";
		String and = "";
		String startDSum = "";
		String endDSum = "";
		try {
			boolean andAdded = false;

			if (startDate != null || endDate != null) {
				where = " WHERE ";
			}
			if (startDate != null) {
				andAdded = true;
				startDSum = new StringBuffer(" O_DATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
			}
			if (endDate != null) {
				if (andAdded) {
					and = " AND ";
				}
				endDSum = new StringBuffer(" O_DATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI')+1 ").toString();
			}

			StringBuffer sql = new StringBuffer(
					new StringBuffer("select sum(oi_price) as theOrdersSelected from orderitems join orders on orderitems.OI_ORDER = orders.O_ID ").
							  append(where).
							  append(startDSum).
							  append(and).
							  append(endDSum).
							  toString());

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			
			int idx = 0;
			if (rs.next()) {
				OrdersSelected = rs.getDouble("theOrdersSelected");
				idx++;
			}
			pstmt.close();
			
			return OrdersSelected;	
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}
	/**
	 * Divides the amount from getTotalOrdersAmount by the cached order count. With no orders it
	 * returns 0 instead of dividing.
	 */
	public double getAvgValuePerOrder(Date startDate, Date endDate) throws StoreException {
		double totalResult = 0;
		double orders = 0;
		double amount = 0;

		amount = pi.getEshop().getTotalOrdersAmount(startDate, endDate);
		orders = getTotalOrders(startDate, endDate);

		if (orders > 0) {
			totalResult = amount / orders;
		}
		else {
			totalResult = 0;
		}

		return totalResult;
	}
	/**
	 * Orders per visit as a fraction; for example, 12 orders over 400 visits gives 0.03. Zero
	 * visits returns 0.0.
	 */
	public double getTotalOrdersPerTotalVisits(Date startDate, Date endDate) throws StoreException {
		double totalResult = 0;
		double orders = 0;
		double sessions = 0;

		sessions = getTotalVisits(startDate, endDate);
		orders = getTotalOrders(startDate, endDate);

		if (sessions > 0) {
			totalResult = orders / sessions;
		}
		else {
			totalResult = 0.0;
		}

		return totalResult;
	}

	/**
	 * Sums oi_price per category by matching each order item's ERP code to a product attribute
	 * value and then to that product's category rows. The query runs once; later calls return the
	 * same map whatever dates are passed.
	 */
	private HashMap getCategoriesProfitMap(Date startDate, Date endDate) throws StoreException {
		if (categoriesProfitMap == null) {
			String where = "";
			String and = "";
			String startDVis = "";
			String endDVis = "";
			// The map is assigned before the query runs. If the query throws, it is reset to null
			// so a later call queries again.
			categoriesProfitMap = new HashMap();
			try {
				boolean andAdded = false;

				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDVis = new StringBuffer(" O_DATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDVis = new StringBuffer(" O_DATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI')+1 ").toString();
				}

				// An item whose product sits in several categories adds its price to each of them,
				// because the join yields one row per PRODUCTCATEGORIES entry.
				String sql =
						new StringBuffer("select   distinct(pc_category),   sum(oi_price) as totalPrice from orderitems ").
						append("join ORDERS on ORDERITEMS.OI_ORDER = ORDERS.O_ID ").
						append("join ATTRIBUTEVALS on OI_ERPCODE=AV_TEXTVAL and AV_ATTRIBUTE=3 ").
						append("join PRODUCTCATEGORIES on PC_PRODUCT=AV_PRODUCT ").
						append(where).
						append(startDVis).
						append(and).
						append(endDVis).
						append("group by pc_category").
						toString();
				logger.debug(sql);

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql);

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					// Grouping by pc_category makes each key appear once, so put never replaces an
					// earlier value.
					categoriesProfitMap.put(new Integer(rs.getInt("pc_category")), new Double(rs.getDouble("totalPrice")));
				}
				pstmt.close();
			}
			catch (SQLException e) {
				categoriesProfitMap = null;
				throw new StoreException(e);
			}

		}

		return categoriesProfitMap;
	}
	/**
	 * Copies every cached category, sorts the copy with CategoryComparator using sort and
	 * descending, and keeps only categories whose getCategoryProfit is above zero. The result
	 * keeps the sorted order. A ClassCastException from the sort is wrapped in StoreException.
	 */
	public List getCategoryProfitsSortedNoZeros(int sort, boolean descending, Date startDate, Date endDate) throws StoreException {
		List results = new LinkedList();
		List categories = new LinkedList();
		// The category cache is updated before its idCache values are copied. Sorting the copy
		// leaves the values collection itself untouched.
		pi.getCategories().updateCache();
		Collection allCategories = pi.getCategories().idCache.values();
		categories.addAll(allCategories);

		try {
			Collections.sort(categories, new CategoryComparator(sort, descending));
		}
		catch (ClassCastException e) {
			throw new StoreException(e);
		}
		Iterator iter = categories.iterator();
		while (iter.hasNext()) {
			Category cat = (Category) iter.next();
			// Profit is computed twice per kept category. The second call reuses
			// categoriesProfitMap, so no further query runs, although the recursion over children
			// repeats.
			if (getCategoryProfit(cat, startDate, endDate) > 0) {
				results.add(new CategoryProfit(cat, getCategoryProfit(cat, startDate, endDate)));
			}
		}

		return results;
	}
	/**
	 * Works like the no-zeros variant but includes every category, with 0.0 for those without
	 * sales.
	 */
	public List getCategoryProfitsSortedWithZeros(int sort, boolean descending, Date startDate, Date endDate) throws StoreException {
		List results = new LinkedList();
		List categories = new LinkedList();
		pi.getCategories().updateCache();
		Collection allCategories = pi.getCategories().idCache.values();
		categories.addAll(allCategories);

		try {
			Collections.sort(categories, new CategoryComparator(sort, descending));
		}
		catch (ClassCastException e) {
			throw new StoreException(e);
		}
		Iterator iter = categories.iterator();
		while (iter.hasNext()) {
			Category cat = (Category) iter.next();

			results.add(new CategoryProfit(cat, getCategoryProfit(cat, startDate, endDate)));
		}

		return results;
	}
	/**
	 * A leaf reads its total from the cached map and defaults to 0.0 when absent. Any other
	 * category recurses over getChildCategories and adds up its children. A parent whose two
	 * leaves hold 10.0 and 5.5 gets 15.5; a non-leaf with no children gets 0.0.
	 */
	private double getCategoryProfit(Category category, Date startDate, Date endDate) throws StoreException {
		if (category.isLeaf()) {
			if (getCategoriesProfitMap(startDate, endDate).keySet().contains(new Integer(category.getId()))) {
				return ((Double) getCategoriesProfitMap(startDate, endDate).get(new Integer(category.getId()))).doubleValue();
			}
			else
				return 0.0;
		}
		else {
			double total = 0.0;
			Iterator iter = category.getChildCategories().iterator();
			while (iter.hasNext()) {
				Category child = (Category) iter.next();
				total += getCategoryProfit(child, startDate, endDate);
			}
			return total;
		}
	}
	/**
	 * Not cached. One row per erp code and description, with quantity and price summed over all
	 * lines. Each row becomes a separate ProductProfit.
	 */
	public List getProductProfits(int sort, boolean descending, Date startDate, Date endDate) throws StoreException {
		List results = new LinkedList();

		String where = "";
		String and = "";
		String startDVis = "";
		String endDVis = "";
		try {
			boolean andAdded = false;

			if (startDate != null || endDate != null) {
				where = " WHERE ";
			}
			if (startDate != null) {
				andAdded = true;
				startDVis = new StringBuffer(" O_DATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
			}
			if (endDate != null) {
				if (andAdded) {
					and = " AND ";
				}
				endDVis = new StringBuffer(" O_DATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI')+1 ").toString();
			}

			String sql =
					new StringBuffer("select  distinct(oi_erpcode), oi_descr, sum(oi_quantity) as oi_quantity, sum(oi_price) as totalProductPrice from orderitems ").
					append("join orders on orderitems.OI_ORDER = orders.O_ID ").
					append(where).
					append(startDVis).
					append(and).
					append(endDVis).
					append("group by oi_erpcode, oi_descr").
					toString();
			logger.debug(sql);

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql);

			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				logger.debug(new StringBuffer("ERPCODE ").append(rs.getString("oi_erpcode")).toString());
				logger.debug(new StringBuffer("PRICE ").append(rs.getString("totalProductPrice")).toString());
				logger.debug(new StringBuffer("Quantity ").append(rs.getInt("oi_quantity")).toString());
				// The constructor takes code, price, description and quantity in that order, which
				// differs from the column order of the select.
				results.add(new ProductProfit(
									   rs.getString("oi_erpcode"),
									   rs.getDouble("totalProductPrice"),
									   rs.getString("oi_descr"),
									   rs.getInt("oi_quantity")
									   ));

			}
			pstmt.close();

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		logger.debug(new StringBuffer("TO RESULTS ").append(results.size()).toString());
		return results;
	}

	/**
	 * A non-static inner class, so code outside needs a StatisticsManager instance to create one.
	 * It pairs a category with the figure from getCategoryProfit.
	 */
	public class CategoryProfit {
		Category category;
		double profit;

		public CategoryProfit(Category category, double profit) {
			this.category = category;
			this.profit = profit;
		}
		public Category getCategory() {
			return category;
		}
		public void setCategory(Category category) {
			this.category = category;
		}
		public double getProfit() {
			return profit;
		}

		public void setProfit(double profit) {
			this.profit = profit;
		}
	}

	/**
	 * Holds either a double or an int value; each constructor sets only one of them and leaves the
	 * other at 0. The constructors differ by argument order: (name, double, description) versus
	 * (name, description, int).
	 */
	public class GeneralValue {
		String name;
		int intValue;
		double doubleValue;
		String description;

		public GeneralValue(String name, double doubleValue, String descritpion) {
			this.name = name;
			this.doubleValue = doubleValue;
			description = descritpion;
		}

		public GeneralValue(String name, String descritpion, int intValue) {
			this.name = name;
			this.intValue = intValue;
			description = descritpion;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public double getDoubleValue() {
			return doubleValue;
		}

		public void setDoubleValue(double doubleValue) {
			this.doubleValue = doubleValue;
		}

		public int getIntValue() {
			return intValue;
		}

		public void setIntValue(int intValue) {
			this.intValue = intValue;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * Holds one row of getProductProfits: the ERP code, the summed price as profit, the
	 * description as product name, and the summed quantity.
	 */
	public class ProductProfit {
		String erpCode;
		String productName;
		int quantity;
		double profit;

		public ProductProfit(String product, double profit, String productName, int quantity) {
			this.erpCode = product;
			this.profit = profit;
			this.productName = productName;
			this.quantity = quantity;
		}

		public String getErpCode() {
			return erpCode;
		}

		public void setErpCode(String product) {
			this.erpCode = product;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}


		public double getProfit() {
			return profit;
		}

		public void setProfit(double profit) {
			this.profit = profit;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

	}

	/**
	 * Holds one row of getStaticPages. The two-argument constructor used there leaves the
	 * description null and both percentages at 0 until getStaticPages sets them. The percentages
	 * are fractions between 0 and 1, not multiplied by 100.
	 */
	public class StaticPages {
		String pageName;
		String pageDescr;
		double hits;
		double percentOfStatic;
		double percentOfAll;

		public StaticPages(String pageName, String pageDescr, double hits, double percentOfStatic, double percentOfAll) {
			this.pageName = pageName;
			this.pageDescr = pageDescr;
			this.hits = hits;
			this.percentOfAll = percentOfAll;
			this.percentOfStatic = percentOfStatic;
		}

		public double getHits() {
			return hits;
		}
		/**
		 * Takes an int although hits is stored as a double.
		 */
		public void setHits(int hits) {
			this.hits = hits;
		}
		public String getPageDescr() {
			return pageDescr;
		}
		public void setPageDescr(String pageDescr) {
			this.pageDescr = pageDescr;
		}
		public String getPageName() {
			return pageName;
		}
		public void setPageName(String pageName) {
			this.pageName = pageName;
		}
		public double getPercentOfAll() {
			return percentOfAll;
		}
		public void setPercentOfAll(double percentOfAll) {
			this.percentOfAll = percentOfAll;
		}
		public double getPercentOfStatic() {
			return percentOfStatic;
		}
		public void setPercentOfStatic(double percentOfStatic) {
			this.percentOfStatic = percentOfStatic;
		}
		public StaticPages(String pageName, double hits) {
			this.pageName = pageName;
			this.hits = hits;
		}

	}
	
	
	/**
	 * Get top catetgories (level 3 only) by hits
	 * @param number
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws StoreException
	 */
	public OrderedMap getTopCategories(int number, Date startDate, Date endDate) throws StoreException {

		// Counts statistic rows per category, most hits first, and returns up to number categories
		// at level 3 mapped to their hit counts, in that order.
		OrderedMap results = new LinkedMap();
		try {
			StringBuffer sql = new StringBuffer("SELECT DISTINCT st_category, COUNT(st_category) as hits");
			sql.append(" FROM eshopstatistics ");
			sql.append(" JOIN CATEGORIES ON C_ID = ST_CATEGORY ");

			boolean andAdded= false;

			// WHERE is opened here only when there is a start date. Without one, the end-date
			// clause or the not-null clause below opens it through andAdded.
			if (startDate != null) {
				sql.append(" WHERE ");
			}

			if (startDate != null) {
				sql.append(new StringBuffer("ST_DATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("ST_DATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI') +1")
						.toString());
				andAdded = true;
			}
			// ST_CATEGORY IS NOT NULL is always appended. It is joined with AND after a date
			// clause and otherwise starts the WHERE.
			sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
					.append("ST_CATEGORY IS NOT NULL ")
					.toString());

			sql.append(" GROUP BY ST_category ORDER BY HITS DESC");

			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			// Only level-3 categories count toward number; ids with no category and other levels
			// are skipped. With number 5, the loop reads until five level-3 categories are
			// collected or the rows run out.
			while (rs.next() && idx < number) {
				Category c = pi.getCategories().getCategory(rs.getInt(1));
				if (c == null) {
					logger.debug(new StringBuffer("Category <").append(rs.getInt(1)).append("> is null!!!!!").toString());
					continue;
				}
				logger.debug(new StringBuffer("CATEGORY <").append(c.getFullName()).append("> LEVEL CHECK=").append(c.getLevel()).toString());
				if (c.getLevel() == 3) {
					results.put(c, new Integer(rs.getInt("HITS")));
					idx++;
				}
			}
				pstmt.close();
			

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		return results;
	}

	/**
	 * Sums ESS_HITS over all sessions started in the range into one total; both bounds filter on
	 * the start date. An empty range sums to SQL NULL, which is read as 0.0.
	 */
	public double getTotalHitsPerDays(Date startDate, Date endDate) throws StoreException{
		try{
			double result = 0;
			StringBuffer sql = new StringBuffer("SELECT sum(ESS_HITS) as hits");
			sql.append(" FROM eshopsessions ess ");

			boolean andAdded = false;

			if (startDate != null) {
				sql.append(new StringBuffer(" WHERE ess_startDATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("ess_startDATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1").toString());
			}

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				result = rs.getDouble("HITS");
			idx++;
				}
				pstmt.close();

			return result;
		} catch (SQLException e){
			throw new StoreException(e);
		}
	}


	/**
	 * Counts 'static' action rows per page name, most hits first. It then sets each page's share
	 * of all static hits and of the total session hits.
	 */
	public List getStaticPages(int number, Date startDate, Date endDate) throws StoreException {

		 List results = new LinkedList();
		try {
			StringBuffer sql = new StringBuffer("SELECT DISTINCT st_static as PAGE, COUNT(st_static) as HITS");
			sql.append(" FROM eshopstatistics ");

			boolean andAdded= false;

			if (startDate != null) {
				sql.append(" WHERE ");
			}

			if (startDate != null) {
				sql.append(new StringBuffer("ST_DATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("ST_DATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI') +1")
						.toString());
				andAdded = true;
			}
			sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
					.append("ST_STATIC IS NOT NULL AND ST_ACTION = 'static' ")
					.toString());

			sql.append(" GROUP BY ST_STATIC ORDER BY HITS DESC");

			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;

				double totalStaticHits = 0.0;
				String pageName = new String();
				double hits =0.0;

				while (rs.next()) {
					 pageName = rs.getString("PAGE");
					 hits = rs.getDouble("HITS");
					results.add(new StaticPages(pageName, hits));
					// Running total of static hits across all pages; it is the divisor for
					// percentOfStatic.
					totalStaticHits+=hits;
					idx++;
				}
				// Queried after the loop, so the percentages use the session-hit total for the
				// same date range.
				double thetotalhits = getTotalHitsPerDays(startDate, endDate);
				Iterator i = results.iterator();
				while(i.hasNext()){
					StaticPages sp = (StaticPages) i.next();
					double thehits = sp.getHits();
					// A page with 30 hits, out of 120 static hits and 600 session hits, gets
					// percentOfStatic 0.25 and percentOfAll 0.05.
					double percentOfStatic = thehits/totalStaticHits;
					double percentOfAll = thehits/thetotalhits;
					sp.setPercentOfStatic(percentOfStatic);
					sp.setPercentOfAll(percentOfAll);
				}
				pstmt.close();
			

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		return results;
	}
/**
 * Groups sessions by trunc(ess_startdate), the start day without its time, and counts rows per
 * day, newest day first. Both bounds filter on the start date. The map is filled only while empty,
 * so later calls return it unchanged whatever dates are passed, and an empty result queries again
 * next time.
 */
public OrderedMap getVisitsPerDays(Date startDate, Date endDate) throws StoreException {
	if(visitsPerDays.isEmpty()){
		try {
			StringBuffer sql = new StringBuffer("SELECT DISTINCT trunc(ess_startdate) as SESSIONSDATE, COUNT(ess_id) as hits");
			sql.append(" FROM eshopsessions ess ");

			boolean andAdded = false;

			if (startDate != null) {
				sql.append(new StringBuffer(" WHERE ess_startDATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("ess_startDATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1").toString());
			}
			sql.append(" GROUP BY trunc(ess_startdate) ORDER BY trunc(ess_startdate) DESC");

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next() ) {
				// LinkedMap keeps insertion order, so the DESC order from SQL survives. The keys
				// are java.sql.Date values.
				visitsPerDays.put(rs.getDate("SESSIONSDATE"), new Integer(rs.getInt("HITS")));
				idx++;
			}
			pstmt.close();
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

	}
	return visitsPerDays;
}

	/**
	 * Averages the daily counts from the cached visitsPerDays map; days with 10, 20 and 30 visits
	 * give 20.0. The average is stored only when some visits exist, so an empty map yields 0 and
	 * is recomputed on the next call.
	 */
	public double getAverageVisitsPerDays(Date startDate, Date endDate) throws StoreException{
		if(averageVisitsPerDays == 0.0){

			OrderedMap vpd = getVisitsPerDays(startDate, endDate);
			double daysCount = 0.0;
			double visitsCount = 0.0;

			for(MapIterator mi = vpd.mapIterator(); mi.hasNext();){
				mi.next();
				daysCount++;
				visitsCount+=((Integer) (mi.getValue())).intValue();
			}

			if (visitsCount!=0){
			averageVisitsPerDays = visitsCount/daysCount;
			}
			else {averageVisitsPerDays=0;}
		}
		return averageVisitsPerDays;
	}

	/**
	 * Takes the largest daily count, starting from 0; an empty map returns 0.
	 */
	public int getMaxVisitsPerDays(Date startDate, Date endDate) throws StoreException{
		if(maxVisitsPerDays == 0){
			OrderedMap vpd = getVisitsPerDays(startDate, endDate);
			for(MapIterator mi = vpd.mapIterator(); mi.hasNext();){
				mi.next();
				int visits = ((Integer) (mi.getValue())).intValue();
				if(visits > maxVisitsPerDays){
					maxVisitsPerDays = visits;
				}
			}
		}
		return maxVisitsPerDays;
	}

	/**
	 * 0 marks "not set", so the first count read seeds the minimum and each smaller count replaces
	 * it. Days with 10, 4 and 7 visits give 4.
	 */
	public int getMinVisitsPerDays(Date startDate, Date endDate) throws StoreException{
		if(minVisitsPerDays == 0){
					OrderedMap vpd = getVisitsPerDays(startDate, endDate);
					for(MapIterator mi = vpd.mapIterator(); mi.hasNext();){
						mi.next();
						int visits = ((Integer) (mi.getValue())).intValue();
						if (minVisitsPerDays==0){
							minVisitsPerDays=visits;	
						}
						else if(visits < minVisitsPerDays){
						minVisitsPerDays = visits;
						}
					}
				}
		return minVisitsPerDays;
	}


	/**
	 * Returns per-day hit counts for one product id, newest day first. The id is bound as the only
	 * parameter, and each date is appended with AND because the WHERE already exists. The inner
	 * join to PRODUCTS drops rows whose product is not in that table.
	 */
	public OrderedMap getProductHits(Date startDate, Date endDate, int pid) throws StoreException {
		OrderedMap results = new LinkedMap();
			try {
				StringBuffer sql = new StringBuffer("SELECT DISTINCT TRUNC(ST_DATE) as dateP, COUNT(ST_PRODUCT) as hitsP ");
				sql.append("FROM eshopstatistics es JOIN PRODUCTS P ON P.P_ID = ES.ST_PRODUCT ");
				sql.append("WHERE ST_PRODUCT = ? ");

				if(startDate != null){
					logger.debug(" + ADDING PARAM <startDate>");				
					sql.append(new StringBuffer("AND ST_DATE >= TO_DATE('")
							.append(sdfSql.format(startDate))
							.append("','YYYY-MM-DD HH24:MI') ")
						.toString());
				}

				if(endDate != null){
					logger.debug(" + ADDING PARAM <endDate>");				
					sql.append(new StringBuffer("AND ST_DATE < TO_DATE('")
							.append(sdfSql.format(endDate))
							.append("','YYYY-MM-DD HH24:MI')+1 ")
							.toString());
			}
				sql.append(" GROUP BY TRUNC(ST_DATE) ORDER BY TRUNC(ST_DATE) DESC");
				

			logger.debug(sql.toString());
			
				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());
				pstmt.setInt(1,pid);
			
				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			while (rs.next()) {
					results.put(rs.getDate("dateP"), new Integer(rs.getInt("hitsP")));
					idx++;
				}

				pstmt.close();

			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
			
		
		return results;
	}
	/**
	 * Built like getProductHits, but on ST_CATEGORY joined to CATEGORIES, giving per-day hits for
	 * one category id.
	 */
	public OrderedMap getCategoryHits(Date startDate, Date endDate, int cid) throws StoreException {

		OrderedMap results = new LinkedMap();
		
			try {
				StringBuffer sql = new StringBuffer("SELECT DISTINCT TRUNC(ST_DATE) as dateC, COUNT(ST_CATEGORY) as hitsC ");
				sql.append("FROM eshopstatistics es JOIN CATEGORIES C ON C.C_ID = ES.ST_CATEGORY ");
				sql.append("WHERE ST_CATEGORY = ? ");

				if(startDate != null){
					logger.debug(" + ADDING PARAM <startDate>");				
					sql.append(new StringBuffer("AND ST_DATE >= TO_DATE('")
							.append(sdfSql.format(startDate))
							.append("','YYYY-MM-DD HH24:MI') ")
						.toString());
				}

				if(endDate != null){
					logger.debug(" + ADDING PARAM <endDate>");				
					sql.append(new StringBuffer("AND ST_DATE < TO_DATE('")
							.append(sdfSql.format(endDate))
							.append("','YYYY-MM-DD HH24:MI')+1 ")
							.toString());
			}
				sql.append(" GROUP BY TRUNC(ST_DATE) ORDER BY TRUNC(ST_DATE) DESC");
				

			logger.debug(sql.toString());
			
				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());
			pstmt.setInt(1,cid);
			
				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			while (rs.next()) {
					results.put(rs.getDate("dateC"), new Integer(rs.getInt("hitsC")));
					idx++;
				}

				pstmt.close();

			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
			
		return results;
	}

	
	/**
	 * Get the sum of session hits on the shop per day
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws StoreException
	 */
	
	public OrderedMap getHitsPerDays(Date startDate, Date endDate) throws StoreException {
		// Sums ESS_HITS per start day, whereas getVisitsPerDays counts sessions. Not cached; each
		// call builds a new map.
		OrderedMap results = new LinkedMap();
			try {
				StringBuffer sql = new StringBuffer("SELECT DISTINCT trunc(ess_startdate) as SESSIONSDATE, sum(ESS_HITS) as hits");
			sql.append(" FROM eshopsessions ess ");

			boolean andAdded= false;

			if (startDate != null) {
				sql.append(new StringBuffer(" WHERE ess_startDATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("ess_startDATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1").toString());
			}
				sql.append(" GROUP BY trunc(ess_startdate) ORDER BY trunc(ess_startdate) DESC");

			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			while (rs.next()) {
					results.put(rs.getDate("SESSIONSDATE"), new Integer(rs.getInt("HITS")));
				idx++;
			}
				pstmt.close();

		}
			catch (SQLException e) {
				throw new StoreException(e);
			}

		return results;
	}

	/**
	 * Get the most viewed products, optionally filtered by product type
	 * @param number
	 * @param startDate
	 * @param endDate
	 * @param productType "-1" for all, "best_seller" or "new"
	 * @return
	 * @throws StoreException
	 */
	
	public OrderedMap getTopProductHits(int number, Date startDate, Date endDate, String productType) throws StoreException {

		OrderedMap results = new LinkedMap();
		try {
			StringBuffer sql = new StringBuffer("SELECT DISTINCT st_product, COUNT(st_product) as hits");
			sql.append(" FROM eshopstatistics es JOIN PRODUCTS P ON P.P_ID = ES.ST_PRODUCT ");

			// isFirst records whether WHERE has been written, so the first condition opens it and
			// each later one is joined with AND.
			boolean isFirst = true;
			if (startDate != null) {
				logger.debug(" + ADDING PARAM <startDate>");				
				if (isFirst) {
					sql.append(" WHERE ");
					isFirst = false;
				}
				sql.append(new StringBuffer("ST_DATE >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());

			}

			if (endDate != null) {
				logger.debug(" + ADDING PARAM <endDate>");				
				if (isFirst) {
					sql.append(" WHERE ");
					isFirst = false;
				}
				else {
					sql.append(" AND ");
				}
				sql.append(new StringBuffer("ST_DATE < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}

			// A null productType throws NullPointerException here, because equals is called on it.
			if (!productType.equals("-1")) {
				logger.debug(new StringBuffer(" + ADDING PARAM <productType> = ").append(productType).toString());				
				if (isFirst) {
					sql.append(" WHERE ");
					isFirst = false;
				}
				else {
					// This branch is reached only after a date clause was written, so AND always
					// joins here.
					if (startDate != null || endDate != null ) {
						sql.append(" AND ");
					}
				}

				if (productType.equals("best_seller")) {
					sql.append("ST_BESTSELLER = 1");
				}
				else if (productType.equals("new")) {
					sql.append("ST_NEW = 1");
				}

			}
			sql.append(" GROUP BY ST_PRODUCT ORDER BY HITS DESC");

			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();

				int idx = 0;
			// Each row read is kept until number entries have been put. Every product is looked up
			// by the id in the first column.
			while (rs.next() && idx < number) {
					Product p = pi.getProducts().getProduct(rs.getInt(1));
				results.put(p, new Integer(rs.getInt("HITS")));
				idx++;
			}
				pstmt.close();

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
		return results;
	}

	/**
	 * Counts users per registration day, newest first. The fixed WHERE excludes users without
	 * EU_REGDATE, so each date bound is joined with AND. Not cached.
	 */
	public OrderedMap getRegistrationsPerDays(Date startDate, Date endDate) throws StoreException {
		OrderedMap results = new LinkedMap();
			try {
				StringBuffer sql = new StringBuffer("select count(eu_id) as idcount, trunc(eu_regdate) as regdate");
			sql.append(" FROM ESHOPUSERS ");
			sql.append(" WHERE eu_regdate IS NOT NULL ");

			if (startDate != null) {
				sql.append(new StringBuffer(" AND eu_regdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
			}

			if (endDate != null) {
				sql.append(new StringBuffer(" AND eu_regdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}
				sql.append(" GROUP BY trunc(eu_regdate) ORDER BY trunc(eu_regdate) DESC");

			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			while (rs.next()) {
					results.put(rs.getDate("regdate"), new Integer(rs.getInt("idcount")));
				idx++;
			}
				pstmt.close();

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		return results;
	}
	/**
	 * count(ess_user) counts each session that has a user, so one user with two sessions on a day
	 * adds 2 to that day. Days are start days, newest first.
	 */
	public OrderedMap getLoginsPerDays(Date startDate, Date endDate) throws StoreException {
		OrderedMap results = new LinkedMap();
			try {
				StringBuffer sql = new StringBuffer("select count(ess_user) as uniqueusercount, trunc(ess_startdate) as logindate");
			sql.append(" from eshopsessions ");
			sql.append(" where ess_user is not null ");

			if (startDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
			}

			if (endDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}
			sql.append(" group by  trunc(ess_startdate) order by trunc(ess_startdate) DESC");
			logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
			while (rs.next()) {
					results.put(rs.getDate("logindate"), new Integer(rs.getInt("uniqueusercount")));
				idx++;
			}
				pstmt.close();

		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		return results;
	}

	/**
	 * Number of distinct users that ever logged in; the dates are not used
	 */
	public int getTotalLoginUsers(Date startDate, Date endDate) throws StoreException {
		// UNIQUE is Oracle's synonym for DISTINCT, and COUNT skips nulls, so this counts distinct
		// non-null ess_user values across all sessions.
		int results = 0;
		try {
			StringBuffer sql = new StringBuffer("select count(unique(ess_user)) as totalloginusers from eshopsessions");

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				results = rs.getInt("totalloginusers");
				idx++;
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * The inner query finds each user's earliest order date, and the date bounds then filter that
	 * earliest date. The result counts users whose first order falls in the range; a user who
	 * ordered before the start and again inside it is not counted.
	 */
	public int getFirstOrderUsers(Date startDate, Date endDate) throws StoreException {
		int results = 0;
		try {
			StringBuffer sql = new StringBuffer("select count(*) as firstorderusers from ( select eu.EU_ID, min(o.O_DATE) as firstorderdate from eshopusers eu join orders o on o.O_USER = eu.EU_ID group by eu.EU_ID)");

			boolean andAdded = false;

			if (startDate != null) {
				logger.debug("STARTDATE!!!!!!!!!");
				sql.append(new StringBuffer(" WHERE firstorderdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				logger.debug("ENDDATE!!!!!!!!!");
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("firstorderdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				results = rs.getInt("firstorderusers");
				idx++;
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Has the same shape as getFirstOrderUsers but over sessions. It counts users whose earliest
	 * session start falls in the range.
	 */
	public int getFirstLoginUsers(Date startDate, Date endDate) throws StoreException {
		int results = 0;
		try {
			StringBuffer sql = new StringBuffer("select count(*)as firstloginusers from (select eu.EU_ID, min(ess.ESS_STARTDATE) as firstlogindate from eshopusers eu join eshopsessions ess on ess.ESS_USER = eu.EU_ID group by eu.EU_ID)");

			boolean andAdded = false;

			if (startDate != null) {
				logger.debug("STARTDATE!!!!!!!!!");
				sql.append(new StringBuffer(" WHERE firstlogindate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
				andAdded = true;
			}

			if (endDate != null) {
				logger.debug("ENDDATE!!!!!!!!!");
				sql.append(new StringBuffer(andAdded?" AND ":" WHERE ")
						.append("firstlogindate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}

			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				results = rs.getInt("firstloginusers");
				idx++;
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Maps each user id, read as a string, to the number of sessions that user started in the
	 * range. Users with no session in the range are absent.
	 */
	public OrderedMap getLoginsPerActiveCustomer(Date startDate, Date endDate) throws StoreException {
		OrderedMap results = new LinkedMap();
		try {
			StringBuffer sql = new StringBuffer("select count(ess_user) as uniqueusercount, ess_user as active_user ");
			sql.append(" from eshopsessions ");
			sql.append(" where ess_user is not null ");

			if (startDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
			}

			if (endDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}
			sql.append(" group by ess_user ");
			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				results.put(rs.getString("active_user"), new Integer(rs.getInt("uniqueusercount")));
				idx++;
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Counts the statistic log entries per pi feature group; only queries when refresh is set
	 */
	public OrderedMap getStatisticsGroups(Date startDate, Date endDate, boolean refresh) throws StoreException {
		// statisticGroups is rebuilt only here. Every ESHOPSTATISTICS row in the range is read and
		// classified in Java rather than grouped in SQL.
		if (refresh) {
			try {
				StringBuffer sql = new StringBuffer("select * ");
				sql.append(" FROM ESHOPSTATISTICS ");

				boolean whereAdded = false;

				if (startDate != null) {
					sql.append(whereAdded ? " AND " : " WHERE ");
					sql.append(new StringBuffer(" ST_DATE >= TO_DATE('")
							.append(sdfSql.format(startDate))
							.append("','YYYY-MM-DD HH24:MI')")
							.toString());
					whereAdded = true;
				}

				if (endDate != null) {
					sql.append(whereAdded ? " AND " : " WHERE ");
					sql.append(new StringBuffer(" ST_DATE < TO_DATE('")
							.append(sdfSql.format(endDate))
							.append("','YYYY-MM-DD HH24:MI')+1")
							.toString());
					whereAdded = true;
				}

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				// The statisticGroups field is cleared and counted again on each refresh. A call
				// with refresh false returns whatever was counted before, even if that is empty.
				statisticGroups.clear();
				// Each row is mapped to a group; rows with no group are skipped, and the others
				// add one to their group's count. Three static rows and one search row give {2=3,
				// 1=1}, with keys in first-seen order.
				while (rs.next()) {
					Integer statGroup = getStatGroup(rs);
					if (statGroup != null) {
						if (statisticGroups.keySet().contains(statGroup)) {
							int count = ((Integer) statisticGroups.get(statGroup)).intValue();
							count++;
							statisticGroups.put(statGroup, new Integer(count));
						}
						else {
							statisticGroups.put(statGroup, new Integer(1));
						}
					}
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}
		return statisticGroups;
	}

	/**
	 * Builds an EshopStatistic from the current row, tests its action against the named groups in
	 * a fixed order, and returns the first match. The id-based category and product tests run
	 * last, so a row whose action matches a named group counts there even if it also carries ids.
	 * Returns null when nothing matches.
	 */
	private Integer getStatGroup(ResultSet rs) throws SQLException {
		EshopStatistic es = new EshopStatistic(rs);
		if (isStaticPageGroup(es.getAction())) {
			return new Integer(STATS_STATIC);
		}
		// Login, wish-list, basket, order, password and registration actions all count under
		// STATS_BASKET.
		if (isLoginGroup(es.getAction())) {
			return new Integer(STATS_BASKET);
		}
		if (isSearchGroup(es.getAction())) {
			return new Integer(STATS_SEARCH);
		}
		if (isBestSellersGroup(es.getAction())) {
			return new Integer(STATS_BESTSELLERS);
		}
		if (isComingSoonGroup(es.getAction())) {
			return new Integer(STATS_COMINGSOON);
		}
		if (isBazaarGroup(es.getAction())) {
			return new Integer(STATS_BAZAAR);
		}
		if (isNewProductGroup(es.getAction())) {
			return new Integer(STATS_NEWPRODUCTS);
		}
		if (isCategoryGroup(es)) {
			return new Integer(STATS_CATEGORY);
		}
		if (isProductGroup(es)) {
			return new Integer(STATS_PRODUCT);
		}
		return null;
	}

	private boolean isStaticPageGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals("static");
	}

	/**
	 * A null action returns false in each action helper, so getStatGroup moves on to the id-based
	 * tests.
	 */
	private boolean isSearchGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals("littleSearch")
				|| action.equals("submitQuickSearch")
				|| action.equals("prepareBigSearch")
				|| action.equals("offersSearch")
				|| action.equals("submitBigSearch");
	}

	private boolean isLoginGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals("login")
				|| action.equals("addToWishList")
				|| action.equals("removeFromWishList")
				|| action.equals("showWishList")
				|| action.equals("addToBasket")
				|| action.equals("updateBasket")
				|| action.equals("showBasket")
				|| action.equals("prepareOrder")
				|| action.equals("submitOrder")
				|| action.equals("sendMyWishList")
				|| action.equals("changePassword")
				|| action.equals("doRegister");
	}

	private boolean isBestSellersGroup(String action) {
		if (action == null) {
			return false;
		}
		// Matches the action text "6", the decimal form of STATS_BESTSELLERS; the next three
		// helpers do the same for 9, 8 and 7.
		return action.equals(String.valueOf(STATS_BESTSELLERS));
	}

	private boolean isBazaarGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals(String.valueOf(STATS_BAZAAR));
	}

	private boolean isComingSoonGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals(String.valueOf(STATS_COMINGSOON));
	}

	private boolean isNewProductGroup(String action) {
		if (action == null) {
			return false;
		}
		return action.equals(String.valueOf(STATS_NEWPRODUCTS));
	}

	private boolean isProductGroup(EshopStatistic es) {
		// A row with both a positive category id and a positive product id counts as a product
		// view.
		return es.getCategoryId() > 0 && es.getProductId() > 0;
	}

	private boolean isCategoryGroup(EshopStatistic es) {
		// A positive category id with a product id of exactly 0 counts as a category view; a
		// negative product id matches neither test.
		return es.getCategoryId() > 0 && es.getProductId() == 0;
	}

	/**
	 * Average session duration in minutes per day
	 */
	public OrderedMap getAverageTimePerDays(Date startDate, Date endDate) throws StoreException {
		// For each start day, averages TIME_DIFF(start, end) over that day's sessions, divides by
		// 60 and rounds to two decimals. Sessions with a null ess_session are excluded. Keys are
		// days, newest first, and values are Doubles.
		OrderedMap results = new LinkedMap();
		try {
			StringBuffer sql = new StringBuffer("select TRUNC(ESS_STARTDATE) AS S1, ROUND((SUM(TIME_DIFF(ESS_STARTDATE, ESS_ENDDATE)) / COUNT(*))/60  ,2) AS REG_COUNT  ");
			sql.append(" from eshopsessions ");
			sql.append(" where ess_session is not null ");

			if (startDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
			}

			if (endDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI')+1")
						.toString());
			}
			sql.append(" group by trunc(ess_startdate) order by trunc(ess_startdate) DESC");
			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			while (rs.next()) {
				results.put(rs.getDate("s1"), new Double(rs.getDouble("reg_count")));
				idx++;
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Counts ESHOPUSERS rows, optionally filtering EU_REGDATE by the bounds and, when newCustomers
	 * is set, requiring a registration date. whereNeeded makes the first condition open the WHERE
	 * and later ones join with AND. With both dates null and newCustomers false, every user is
	 * counted.
	 */
	private int getTotalUsers(Date startDate, Date endDate, boolean newCustomers) throws StoreException {
		int result = 0;
		boolean whereNeeded = true;
		try {
			String sql = "SELECT COUNT(*) AS TOTAL_RESULT FROM ESHOPUSERS ";

			if (startDate != null) {
				if (whereNeeded) {
					sql += " WHERE ";
					whereNeeded = false;
				}
				else {
					sql += " AND ";
				}
				sql += " EU_REGDATE >= TO_DATE('" + sdfSql.format(startDate) + "','YYYY-MM-DD HH24:MI')  ";
			}

			if (endDate != null) {
				if (whereNeeded) {
					sql += " WHERE ";
					whereNeeded = false;
				}
				else {
					sql += " AND ";
				}
				sql += " EU_REGDATE < TO_DATE('" + sdfSql.format(endDate) + "','YYYY-MM-DD HH24:MI') + 1 ";
			}

			if (newCustomers) {
				if (whereNeeded) {
					sql += " WHERE ";
					whereNeeded = false;
				}
				else {
					sql += " AND ";
				}
				sql += " EU_REGDATE IS NOT NULL ";
			}

			logger.debug(sql);

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql);

			ResultSet rs = pstmt.executeQuery();
			int idx = 0;
			if (rs.next()) {
				result = rs.getInt("TOTAL_RESULT");
				idx++;
			}
			pstmt.close();
			return result;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Passes no dates, so the total covers all users. It is cached after the first nonzero count.
	 */
	public int getTotalCustomers() throws StoreException {
		if (totalCustomers == 0) {
			totalCustomers = getTotalUsers(null, null, false);
		}
		return totalCustomers;
	}

	/**
	 * Cached after the first nonzero result; later calls ignore their dates.
	 */
	public int getTotalNewCustomers(Date startDate, Date endDate) throws StoreException {
		if (totalNewCustomers == 0) {
			totalNewCustomers = getTotalUsers(startDate, endDate, true);
		}
		return totalNewCustomers;
	}

	/**
	 * Divides the order-item price sum by the order count; 2000.0 over 40 orders gives 50.0. With
	 * no orders the field stays 0.0 and is retried on the next call.
	 */
	public double getOrderItemsPricePerOrders(Date startDate, Date endDate) throws StoreException {
		if (orderItemsPricePerOrders == 0.0) {
			int ordersCount = getTotalOrders(startDate, endDate);
			double orderItemsPrice = getTotalOrdersItemsPrice(startDate, endDate);
			if (ordersCount > 0) {
				orderItemsPricePerOrders = orderItemsPrice / ordersCount;
			}
		}
		return orderItemsPricePerOrders;
	}

	/**
	 * Divides the order-item price sum by the number of distinct users with a session in the
	 * range.
	 */
	public double getOrdersPricePerActiveCustomers(Date startDate, Date endDate) throws StoreException {
		if (ordersPricePerActiveCustomers == 0.0) {
			double ordersPrice = getTotalOrdersItemsPrice(startDate, endDate);
			int activeCustomers = getTotalActiveCustomers(startDate, endDate);
			if (activeCustomers > 0) {
				ordersPricePerActiveCustomers = ordersPrice / activeCustomers;
			}
		}
		return ordersPricePerActiveCustomers;
	}

	/**
	 * Divides the order count by the distinct session users as doubles; 30 orders and 20 users
	 * give 1.5.
	 */
	public double getOrdersPerActiveCustomers(Date startDate, Date endDate) throws StoreException {
		if (ordersPerActiveCustomers == 0.0) {
			double ordersPrice = getTotalOrders(startDate, endDate);
			double activeCustomers = getTotalActiveCustomers(startDate, endDate);
			if (activeCustomers > 0) {
				ordersPerActiveCustomers = ordersPrice / activeCustomers;
			}
		}
		return ordersPerActiveCustomers;
	}

	/**
	 * Counts distinct non-null ess_user values among sessions that start on or after the start and
	 * end before the end day plus one; cached in totalActiveCustomers.
	 */
	public int getTotalActiveCustomers(Date startDate, Date endDate) throws StoreException {
		String where = "";
		String and = "";
		String startDVis = "";
		String endDVis = "";
		if (totalActiveCustomers == 0) {
			try {
				boolean andAdded = false;

				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDVis = new StringBuffer(" ESS_STARTDATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDVis = new StringBuffer(" ESS_ENDDATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI') + 1 ").toString();
				}

				StringBuffer sql = new StringBuffer(
						new StringBuffer("select count(distinct ess_user) as theAccountsSelected from eshopsessions ").
								  append(where).
								  append(startDVis).
								  append(and).
								  append(endDVis).
								  toString());

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
				if (rs.next()) {
					totalActiveCustomers = rs.getInt("theAccountsSelected");
					idx++;
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return totalActiveCustomers;
	}

	/**
	 * Counts distinct users with at least one order dated in the range, via the join from orders
	 * to eshopusers. Orders whose O_USER matches no user are excluded by the inner join.
	 */
	public int getTotalCustomersWithOrder(Date startDate, Date endDate) throws StoreException {
		String where = "";
		String and = "";
		String startDVis = "";
		String endDVis = "";
		if (totalCustomersWithOrder == 0) {
			try {
				boolean andAdded = false;

				if (startDate != null || endDate != null) {
					where = " WHERE ";
				}
				if (startDate != null) {
					andAdded = true;
					startDVis = new StringBuffer(" O_DATE >= TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI') ").toString();
				}
				if (endDate != null) {
					if (andAdded) {
						and = " AND ";
					}
					endDVis = new StringBuffer(" O_DATE < TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI') + 1 ").toString();
				}

				StringBuffer sql = new StringBuffer(
						new StringBuffer("select count(distinct eu.EU_ID) as count from orders o join eshopusers eu on eu.EU_ID = o.O_USER ").
								  append(where).
								  append(startDVis).
								  append(and).
								  append(endDVis).
								  toString());

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				int idx = 0;
				if (rs.next()) {
					totalCustomersWithOrder = rs.getInt("count");
					idx++;
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		logger.debug(new StringBuffer("-------------------->totalCustomersWithOrder:").append(totalCustomersWithOrder).toString());
		return totalCustomersWithOrder;
	}

	/**
	 * Averages over days that had at least one registration. Days with none are absent from the
	 * map and do not lower the average, so days with 5 and 1 registrations give 3.0.
	 */
	public double getAverageRegistrationsPerDay(Date startDate, Date endDate) throws StoreException {
		if (averageRegistrationsPerDay == 0.0) {
			OrderedMap rpd = getRegistrationsPerDays(startDate, endDate);
			double registrationsCount = 0.0;
			double daysCount = 0.0;

			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				daysCount++;
				registrationsCount += ((Integer) (mi.getValue())).intValue();
			}

			if (daysCount > 0) {
				averageRegistrationsPerDay = registrationsCount / daysCount;
			}
		}
		return averageRegistrationsPerDay;
	}

	/**
	 * Takes the largest daily registration count, starting from 0.
	 */
	public int getMaxRegistrationPerDay(Date startDate, Date endDate) throws StoreException {
		if (maxRegistrationPerDay == 0) {
			OrderedMap rpd = getRegistrationsPerDays(startDate, endDate);
			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				int registrationsCount = ((Integer) (mi.getValue())).intValue();
				if (registrationsCount > maxRegistrationPerDay) {
					maxRegistrationPerDay = registrationsCount;
				}
			}
		}
		return maxRegistrationPerDay;
	}

	/**
	 * 0 marks "not set", so the first day read seeds the minimum and each smaller count replaces
	 * it.
	 */
	public int getMinRegistrationPerDay(Date startDate, Date endDate) throws StoreException {
		if (minRegistrationPerDay == 0) {
			OrderedMap rpd = getRegistrationsPerDays(startDate, endDate);
			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				int registrationsCount = ((Integer) (mi.getValue())).intValue();
				if (minRegistrationPerDay == 0) {
					minRegistrationPerDay = registrationsCount;
				}
				else if (registrationsCount < minRegistrationPerDay) {
					minRegistrationPerDay = registrationsCount;
				}
			}
		}
		return minRegistrationPerDay;
	}

	/**
	 * Averages over days with at least one user session, built the same way as
	 * getAverageRegistrationsPerDay.
	 */
	public double getAverageLoginsPerDay(Date startDate, Date endDate) throws StoreException {
		if (averageLoginsPerDay == 0.0) {
			OrderedMap rpd = getLoginsPerDays(startDate, endDate);
			double LoginsCount = 0.0;
			double daysCount = 0.0;

			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				daysCount++;
				LoginsCount += ((Integer) (mi.getValue())).intValue();
			}

			if (daysCount > 0) {
				averageLoginsPerDay = LoginsCount / daysCount;
			}
		}
		return averageLoginsPerDay;
	}

	/**
	 * Averages sessions per user; users with 4 and 2 sessions give 3.0. With no users the field
	 * stays 0.0.
	 */
	public double getAverageLoginsPerActiveCustomer(Date startDate, Date endDate) throws StoreException {
		if (averageLoginsPerActiveCustomer == 0.0) {
			OrderedMap rpd = getLoginsPerActiveCustomer(startDate, endDate);
			double LoginsCount = 0.0;
			double usersCount = 0.0;

			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				usersCount++;
				LoginsCount += ((Integer) (mi.getValue())).intValue();
			}

			if (usersCount > 0) {
				averageLoginsPerActiveCustomer = LoginsCount / usersCount;
			}
		}
		return averageLoginsPerActiveCustomer;
	}

	/**
	 * Takes the largest daily login count, starting from 0.
	 */
	public int getMaxLoginPerDay(Date startDate, Date endDate) throws StoreException {
		if (maxLoginPerDay == 0) {
			OrderedMap rpd = getLoginsPerDays(startDate, endDate);
			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				int LoginsCount = ((Integer) (mi.getValue())).intValue();
				if (LoginsCount > maxLoginPerDay) {
					maxLoginPerDay = LoginsCount;
				}
			}
		}
		return maxLoginPerDay;
	}

	/**
	 * Uses 0 as "not set" in the same way as the other minimum getters.
	 */
	public int getMinLoginPerDay(Date startDate, Date endDate) throws StoreException {
		if (minLoginPerDay == 0) {
			OrderedMap rpd = getLoginsPerDays(startDate, endDate);
			for (MapIterator mi = rpd.mapIterator(); mi.hasNext();) {
				mi.next();
				int LoginsCount = ((Integer) (mi.getValue())).intValue();
				if (minLoginPerDay == 0) {
					minLoginPerDay = LoginsCount;
				}
				else if (LoginsCount < minLoginPerDay) {
					minLoginPerDay = LoginsCount;
				}
			}
		}
		return minLoginPerDay;
	}

	/**
	 * Session durations in minutes keyed by session start time
	 */
	public OrderedMap getTimePerVisits(Date startDate, Date endDate) throws StoreException {
		// Adds one entry per session started in the range, mapping the start timestamp to
		// TIME_DIFF(start, end)/60. The map is filled only while empty. Sessions with the same
		// start timestamp share one key and keep the last value read, so averages count them once.
		boolean whereNeeded = true;
		if (timePerVisits.isEmpty()) {
			try {
				StringBuffer sql = new StringBuffer("select ESS_STARTDATE, (TIME_DIFF(ESS_STARTDATE, ESS_ENDDATE)/60 ) as diff ");
				sql.append(" from eshopsessions ");

				if (startDate != null) {
					if (whereNeeded) {
						sql.append(" WHERE ");
						whereNeeded = false;
					}
					else {
						sql.append(" AND ");
					}
					sql.append(new StringBuffer(" ess_startdate >= TO_DATE('")
							.append(sdfSql.format(startDate))
							.append("','YYYY-MM-DD HH24:MI')")
							.toString());
				}

				if (endDate != null) {
					if (whereNeeded) {
						sql.append(" WHERE ");
						whereNeeded = false;
					}
					else {
						sql.append(" AND ");
					}
					sql.append(new StringBuffer(" ess_startdate < TO_DATE('")
							.append(sdfSql.format(endDate))
							.append("','YYYY-MM-DD HH24:MI') + 1")
							.toString());
				}

				logger.debug(sql.toString());

				PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					timePerVisits.put(rs.getTimestamp("ESS_STARTDATE"), new Double(rs.getDouble("diff")));
				}
				pstmt.close();
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}
		return timePerVisits;
	}

	/**
	 * Averages the durations in the cached map; 3.0, 5.0 and 10.0 give 6.0.
	 */
	public double getAverageTimePerVisits(Date startDate, Date endDate) throws StoreException {
		if (averageTimePerVisits == 0.0) {
			OrderedMap tpv = getTimePerVisits(startDate, endDate);
			double visits = 0.0;
			double time = 0.0;

			for (MapIterator mi = tpv.mapIterator(); mi.hasNext();) {
				mi.next();
				time += ((Double) (mi.getValue())).doubleValue();
				visits++;
			}

			if (visits > 0) {
				averageTimePerVisits = time / visits;
			}
		}
		return averageTimePerVisits;
	}

	/**
	 * Starts from 0.0 and keeps the largest duration; a map holding only non-positive durations
	 * leaves 0.0.
	 */
	public double getMaxTimePerVisits(Date startDate, Date endDate) throws StoreException {
		if (maxTimePerVisits == 0.0) {
			OrderedMap tpv = getTimePerVisits(startDate, endDate);
			for (MapIterator mi = tpv.mapIterator(); mi.hasNext();) {
				mi.next();
				double time = ((Double) (mi.getValue())).doubleValue();
				if (maxTimePerVisits < time) {
					maxTimePerVisits = time;
				}
			}
		}
		return maxTimePerVisits;
	}

	/**
	 * Smallest positive session duration
	 */
	public double getMinTimePerVisits(Date startDate, Date endDate) throws StoreException {
		if (minTimePerVisits == 0.0) {
			OrderedMap tpv = getTimePerVisits(startDate, endDate);
			for (MapIterator mi = tpv.mapIterator(); mi.hasNext();) {
				mi.next();
				double time = ((Double) (mi.getValue())).doubleValue();
				// Non-positive durations are skipped, and 0.0 also means "not set". Durations 0.0,
				// 4.5 and 2.0 give 2.0.
				if (time > 0 && (minTimePerVisits == 0.0 || minTimePerVisits > time)) {
					minTimePerVisits = time;
				}
			}
		}
		return minTimePerVisits;
	}

	/**
	 * Averages the whole days since each user's last login; 2, 5 and 8 days give 5.0. The long sum
	 * divided by the double count gives a double result.
	 */
	public double getAverageDaysSinceLastLoginForActiveVustomers(Date startDate, Date endDate) throws StoreException {
		if (averageDaysSinceLastLoginForActiveVustomers == 0.0) {
			Map daysMap = getEshopUserDaysSinceLastLogin(startDate, endDate);
			long daysCount = 0;
			double loginsCount = 0.0;

			Iterator i = daysMap.keySet().iterator();
			while (i.hasNext()) {
				Integer userId = (Integer) i.next();
				long days = ((Long) daysMap.get(userId)).longValue();
				daysCount += days;
				loginsCount++;
			}

			if (loginsCount != 0) {
				averageDaysSinceLastLoginForActiveVustomers = daysCount / loginsCount;
			}
		}
		return averageDaysSinceLastLoginForActiveVustomers;
	}

	/**
	 * Days between each user's last login and the end date (or now, if earlier or missing)
	 */
	private Map getEshopUserDaysSinceLastLogin(Date startDate, Date endDate) throws StoreException {
		Map results = new HashMap();
		LinkedList logins = getEshopUserLogins(startDate, endDate);
		Date loginDate = null;
		Date currDate = new Date();
		// The end date is replaced by now when it is missing or in the future. Only the local
		// parameter is reassigned, so the caller's Date object is not changed.
		if (endDate == null || currDate.before(endDate)) {
			endDate = currDate;
		}

		Iterator mi = logins.iterator();
		while (mi.hasNext()) {
			UserLogin ul = (UserLogin) mi.next();
			loginDate = ul.getLoginDate();
			int userId = ul.getUserId();
			// Divides the millisecond gap by 86,400,000 and truncates. LOGINDATE has no time part,
			// so an end at noon three days after the login day gives 3.
			long days = (endDate.getTime() - loginDate.getTime()) / (24L * 60 * 60 * 1000);
			// Adds one entry per user; the query groups by ess_user, so ids do not repeat.
			results.put(new Integer(userId), new Long(days));
		}
		return results;
	}

	private LinkedList getEshopUserLogins(Date startDate, Date endDate) throws StoreException {
		// For each user with a session in the range, collects the latest session day (time
		// removed) paired with the user id, ordered by id.
		LinkedList results = new LinkedList();
		try {
			StringBuffer sql = new StringBuffer("SELECT max(trunc(ess_startdate)) AS LOGINDATE, ess_user ");
			sql.append(" from eshopsessions WHERE ESS_USER IS NOT NULL ");

			if (startDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate >= TO_DATE('")
						.append(sdfSql.format(startDate))
						.append("','YYYY-MM-DD HH24:MI')")
						.toString());
			}

			if (endDate != null) {
				sql.append(new StringBuffer(" AND ess_startdate < TO_DATE('")
						.append(sdfSql.format(endDate))
						.append("','YYYY-MM-DD HH24:MI') + 1")
						.toString());
			}
			sql.append(" group by ess_user order by ess_user");
			logger.debug(sql.toString());

			PreparedStatement pstmt = pi.getConnection().prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				results.add(new UserLogin(rs.getDate("LOGINDATE"), rs.getInt("ess_user")));
			}
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Pairs a user id with that user's last login day for getEshopUserDaysSinceLastLogin.
	 */
	class UserLogin {
		private Date loginDate;
		private int userId;

		public UserLogin(Date loginDate, int userId) {
			this.loginDate = loginDate;
			this.userId = userId;
		}

		public Date getLoginDate() {
			return loginDate;
		}

		public void setLoginDate(Date loginDate) {
			this.loginDate = loginDate;
		}

		public int getUserId() {
			return userId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}
	}

}

/*
 * Builds paged report lists from SQL over the PRODUCTS, ATTRIBUTEVALS, PRODUCTCATEGORIES,
 * CHANGELOG, STORELABELS and SHOPS tables, and from in-memory caches, all reached through the
 * ProductInformer given to the constructor. Most product queries funnel through the getProductList
 * overload that takes a category list and an OrderedMap of sort keys. It writes the SELECT list,
 * joins, WHERE clause and ORDER BY into one buffer, binds parameters in the order their
 * placeholders appear, and reads each row into a ProductListItem. The JDBC methods page the same
 * way: they position a scrollable result set at startIndex + 1, read up to numberOfResults rows
 * (all rows for -1), and take the total from the last row number or from a parallel count query.
 * In-memory lists are sorted with a comparator, reversed for descending order and cut with
 * subList, and every method returns a ReportResult whose count is the full total rather than the
 * page size.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.log4j.Logger;

/**
 * This class contains methods for reporting functions of ProductInformer
 * 
 */
public class Reports implements PIConstants {

    private static final Logger logger = Logger.getLogger(Reports.class);

    /**
     * Source of the connection and of the attribute, category, product and security lookups. Every
     * query and every inner-class helper reaches them through this reference, including the
     * ProductListItem price methods, which call back into pi for VAT and loans.
     */
    ProductInformer pi;

    /**
     * Passed as numberOfResults to read every row from startIndex on. The read loops compare
     * against -1 directly, and getProductList requires this value whenever a category sort is
     * requested.
     */
    public static final int ALL_RESULTS = -1;
    // Indicates that all levels should be search
    public static final int ALL_LEVELS = -1;

    // Product Active Flags
    public static final int PRODUCTS_ALL = -1;
    /**
     * Bound unchanged to the "P_ACTIVE = ?" placeholder by setWhereParameters, so 1 and 0 must
     * match the stored column values. PRODUCTS_ALL (-1) leaves the condition out.
     */
    public static final int PRODUCTS_ACTIVE = 1;
    public static final int PRODUCTS_INACTIVE = 0;

    // Store filters
    public static final int STORE_TYPE_ALL = -1;
    /**
     * Chooses the S_GCODE filter in getStores. Value 1 excludes rows carrying the one fixed
     * S_GCODE literal, value 2 keeps only those rows, and any other value, STORE_TYPE_ALL
     * included, adds no WHERE clause.
     */
    public static final int STORE_TYPE_GERMANOS = 1;
    public static final int STORE_TYPE_COSMOTE = 2;

    /**
     * The special sort keys are negative so that they cannot clash with sortAttributes keys that
     * are positions (0 and up) in the fetchAttributes list. STATUS_SORT orders by P_ACTIVE in SQL.
     * FULL_CATEGORY_SORT and CATEGORY_SORT are applied in memory after the fetch. VISIBILITY_SORT
     * also doubles as a visibility filter value in appendWhere, where it means P_VISIBILITY > 0.
     */
    public static final int STATUS_SORT = -5;
    public static final int FULL_CATEGORY_SORT = -4;

    // Indicates that result should be sorted by category
    // (this will invoke special processing)
    public static final int CATEGORY_SORT = -3;

    // Indicates that result should return only active products
    public static final int VISIBILITY_SORT = -2;

    // Indicates that no sorting should be applied
    public static final int NO_SORT = -1;

    // Indicates no logs
    public static final int NO_LOGS = -1;

    // Indicates attribute logs
    public static final int ATTRIBUTE_LOGS = 1;

    // Indicates visibility logs
    public static final int VISIBILITY_LOGS = 2;

    // Indicates sync log
    public static final int SYNC_LOGS = 3;

    // Indicates shop log
    public static final int SHOP_LOGS = 4;

    // Attributes to be included in the product labels
    private static final String[] LABEL_ATTRIBUTES = {
            "erpCode", "name", "paper_label", "price",
            "price_central", "myview", "iotg"
    };

    /**
     * Constructor for Reports
     * 
     * @param pi
     */
    public Reports(ProductInformer pi) {
        this.pi = pi;
    }

    /**
     * Glue class to keep Report Results. Currently implement as a Simple POJO
     */
    public class ReportResult {
        /**
         * Total number of matches before paging, not the size of results. For getProductList it is
         * the row count of the full query, so duplicate rows from category joins are included.
         */
        int numberOfResults;
        /**
         * Only the requested page, in query order or in the order of the in-memory sort.
         */
        List results;
        /**
         * Only the three-argument constructor sets this. Nothing in this class calls that
         * constructor, so every ReportResult built here holds 0.0.
         */
        double value;

        /**
         * ReportResult conctructor
         * 
         * @param numberOfResults
         * @param results
         */
        public ReportResult(int numberOfResults, List results) {
            this.numberOfResults = numberOfResults;
            this.results = results;
        }

        /**
         * ReportResult conctructor
         * 
         * @param numberOfResults
         * @param value
         * @param results
         */
        public ReportResult(int numberOfResults, double value, List results) {
            this.numberOfResults = numberOfResults;
            this.results = results;
            this.value = value;
        }

        public void setNumberOfResults(int numberOfResults) {
            this.numberOfResults = numberOfResults;
        }

        public void setResults(List results) {
            this.results = results;
        }

        /**
         * @return
         */
        public double getValue() {
            return value;
        }

        public int getNumberOfResults() {
            return numberOfResults;
        }

        public List getResults() {
            return results;
        }
    }

    /**
     * Glue class to keep Categories Counters. Currently implement as a Simple
     * POJO
     */
    public class CounterListItem {
        /**
         * Sum of the product-to-category links for a category, or the row count of PRODUCTS for
         * getProductCounter.
         */
        int totalCounter;
        /**
         * Counts products whose P_VISIBILITY is non-zero, not the P_ACTIVE column. The inactive
         * counter holds rows with P_VISIBILITY = 0 in getProductCounter, and total minus active in
         * getCounter.
         */
        int activeCounter;
        int inactiveCounter;
        /**
         * Memo map from Category to its CounterListItem, shared by reference with getCounter and
         * getCategoryListWithCounts. getProductCounter passes null.
         */
        HashMap categories;
        /**
         * Position i holds the count of products with bit VISIBILITY_FLAGS[i] set in P_VISIBILITY.
         * This initial array is replaced by the one handed to the constructor.
         */
        int[] counter = new int[ProductInformer.VISIBILITY_FLAGS.length];

        CounterListItem(int totalCounter, int activeCounter,
                int inactiveCounter, int[] counter, HashMap categories) {
            this.totalCounter = totalCounter;
            this.activeCounter = activeCounter;
            this.inactiveCounter = inactiveCounter;
            this.counter = counter;
            this.categories = categories;
        }

        public int getActiveCounter() {
            return activeCounter;
        }

        public int[] getCounter() {
            return counter;
        }

        public int getInactiveCounter() {
            return inactiveCounter;
        }

        public int getTotalCounter() {
            return totalCounter;
        }

        public HashMap getCategories() {
            return categories;
        }
    }

    /**
     * 
     * Glue class to keep Product attributes.
     */
    public class ProductListItem implements Serializable {
        private int id;
        /**
         * Raw P_VISIBILITY bitmask as read from the row. isVisible and getVisibilityFlags both
         * derive from it.
         */
        private int visibility;
        /**
         * Maps attribute name to value as read by getProductList: String for text, literal and
         * binary types, Double for numbers, Boolean for booleans, and Integer for attribute sets.
         * The map is null when fetchAttributes was null, so the attribute and price getters need
         * fetched attributes.
         */
        private Map attributes;
        /**
         * PC_CATEGORY of the row, or 0 when categories were not fetched or the product has no
         * category link.
         */
        private int categoryId;
        /**
         * SL_DATE when store labels were fetched. Otherwise it is the moment the row was read.
         */
        private Date date;
        private Loan loan;
        private boolean active;

        public ProductListItem(int id, int visibility, Map attributes,
                int categoryId, Date date, boolean active) {
            this.id = id;
            this.visibility = visibility;
            this.attributes = attributes;
            this.categoryId = categoryId;
            this.date = date;
            this.active = active;
        }

        public int getId() {
            return id;
        }

        /**
         * Treats a value as defined by its type. Null is false; a String counts only when it is
         * not blank after trim; a Boolean gives its own value; an Integer or Double counts only
         * when it is above zero; any other type is false. Because getProductList stores NULL
         * numbers as 0.0, a missing price reads as undefined, and so does a price of 0.
         */
        public boolean isAttributeDefined(String attributeName)
                throws StoreException {
            Object value = attributes.get(attributeName);
            if (value == null) {
                return (false);
            }
            if (value instanceof String) {
                if (!((String) value).trim().equals("")) {
                    return (true);
                } else {
                    return (false);
                }
            } else if (value instanceof Boolean) {
                return (((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                if (((Integer) value).intValue() > 0) {
                    return (true);
                } else {
                    return (false);
                }
            } else if (value instanceof Double) {
                if (((Double) value).doubleValue() > 0) {
                    return (true);
                } else {
                    return (false);
                }
            }
            return false;
        }

        /**
         * Returns null for names that were not in fetchAttributes. Numeric attributes that were
         * fetched but are NULL come back as 0.0 instead.
         */
        public Object getAttributeValue(String attributeName) {
            return (attributes.get(attributeName));
        }

        public int getCategoryId() {
            return categoryId;
        }

        public Category getCategory() throws StoreException {
            return (pi.getCategories().getCategory(getCategoryId()));
        }

        public String getCategoryFullName() throws StoreException {
            return (pi.getCategories().getCategory(getCategoryId())
                    .getFullName());
        }

        public Map getAttributeMap() {
            return (attributes);
        }

        public boolean isVisible(int visibilityClass) {
            return (Tools.isBitSet(visibility, visibilityClass));
        }

        public boolean[] getVisibilityFlags() {
            return (Tools.getTruthTable(visibility,
                    ProductInformer.VISIBILITY_FLAGS.length));
        }

        public int getVisibility() {
            return visibility;
        }

        /**
         * Builds a loan from the net price, the number of interest-free payments and the total
         * number of payments, using the VAT factor pi computes for this product. The loan field is
         * only read here, so when it is null every call asks pi for a fresh loan.
         */
        public Loan getLoan() throws StoreException {
            if (loan == null) {
                double price;
                // A missing price attribute makes the Double cast yield null and doubleValue throw
                // NullPointerException. That exception is turned into a StoreException so callers
                // get a store error instead.
                try {
                    price = ((Double) getAttributeValue("price"))
                            .doubleValue();
                } catch (NullPointerException e) {
                    throw new StoreException("Price is null!");
                }
                int nonInterestPayments;
                try {
                    // The payment counts default to 0 only when the attribute was not fetched. A
                    // fetched but NULL number arrives as 0.0 and truncates to 0 through intValue,
                    // with the same effect.
                    nonInterestPayments = ((Double) getAttributeValue("non_interest_payments"))
                            .intValue();
                } catch (NullPointerException e) {
                    nonInterestPayments = 0;
                }
                int payments;
                try {
                    payments = ((Double) getAttributeValue("payments"))
                            .intValue();
                } catch (NullPointerException e) {
                    payments = 0;
                }
                // calcVat is called with this product id and the same "1" argument as getMagna, so
                // both methods derive prices from the same VAT factor.
                return (pi
                        .getProducts()
                        .getLoan(
                                price,
                                nonInterestPayments,
                                payments,
                                pi.getProducts().calcVat(id, "1")));
            } else {
                return (loan);
            }
        }

        public Date getDate() {
            return date;
        }

        /**
         * Gross price is the price attribute times calcVat2 for the product's VAT code, formatted
         * by Product.formatPrice with every ",00" removed and a euro sign appended without a
         * space. For example, if formatPrice returns "199,00" the result is "199€", while "12,50"
         * becomes "12,50€".
         */
        public String getFormattedRetailPrice() throws StoreException {
            Number price = (Number) getAttributeValue("price");
            // The product lookup for the VAT code runs before the null check, so it happens even
            // when the method then throws for a missing price.
            String vatCode = pi.getProducts().getProduct(id)
                    .getVatCode();
            if (price != null) {
                double priceWithVat = price.doubleValue()
                        * pi.getProducts().calcVat2(id, "1", vatCode);
                return (Product.formatPrice(priceWithVat).replaceAll(",00", "") + "\u20AC");
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        /**
         * Returns an empty string when there is no loan or its payment amount is not positive.
         * Otherwise the amount is formatted like the retail price, so an amount formatted as
         * "25,00" over 12 payments gives "25€ x 12".
         */
        public String getFormattedPayments() throws StoreException {
            Loan loan = getLoan();
            double paymentAmount = (loan != null ? loan.getPaymentAmount() : 0d);
            int payments = (loan != null ? loan.getPayments() : 0);
            if (paymentAmount > 0d) {
                return (Product.formatPrice(paymentAmount).replaceAll(",00", "")
                        + "\u20AC x " + payments);
            } else {
                return ("");
            }
        }

        /**
         * Strips the euro sign that getFormattedRetailPrice adds with no space, turning "199€"
         * into "199".
         */
        public String getFormattedRetailPriceValue() throws StoreException {
            return (getFormattedRetailPrice().replaceAll("\u20AC", ""));
        }

        /**
         * Rounds the VAT-inclusive price divided by DEFAULT_MAGNA_RATE to the nearest int. If that
         * quotient is 12.5, Math.round gives 13.
         */
        public int getMagna() throws StoreException {
            Number price = (Number) getAttributeValue("price");
            if (price != null) {
                return ((int) Math.round((price.doubleValue() * pi
                        .getProducts().calcVat(id, "1")) / DEFAULT_MAGNA_RATE));
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        /**
         * Unformatted counterpart of getFormattedRetailPrice. It uses the same per-product
         * calcVat2 factor and throws the same StoreException when the price is missing.
         */
        public double getRetailPrice() throws StoreException {
            Number price = (Number) getAttributeValue("price");
            String vatCode = pi.getProducts().getProduct(id)
                    .getVatCode();
            if (price != null) {
                return (price.doubleValue() * pi.getProducts().calcVat2(id,
                        "1", vatCode));
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        /**
         * Same steps as getLoan, but it reads price_central and uses the fixed DEFAULT_VAT_RATE
         * instead of the per-product VAT. It never consults the loan field.
         */
        public Loan getLoanCentral() throws StoreException {
            double price;
            try {
                price = ((Double) getAttributeValue("price_central"))
                        .doubleValue();
            } catch (NullPointerException e) {
                throw new StoreException("Price_Central is null!");
            }
            int nonInterestPayments;
            try {
                nonInterestPayments = ((Double) getAttributeValue("non_interest_payments"))
                        .intValue();
            } catch (NullPointerException e) {
                nonInterestPayments = 0;
            }
            int payments;
            try {
                payments = ((Double) getAttributeValue("payments")).intValue();
            } catch (NullPointerException e) {
                payments = 0;
            }
            return (pi.getProducts().getLoan(price, nonInterestPayments,
                    payments, DEFAULT_VAT_RATE));
        }

        /**
         * Unlike getFormattedRetailPrice, this variant puts a space before the euro sign.
         * getFormattedRetailPriceCentralValue strips exactly " €", so the two methods must change
         * together.
         */
        public String getFormattedRetailPriceCentral() throws StoreException {
            Number price = (Number) getAttributeValue("price_central");
            if (price != null) {
                double priceWithVat = price.doubleValue()
                        * DEFAULT_VAT_RATE;
                return (Product.formatPrice(priceWithVat).replaceAll(",00", "") + " \u20AC");
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        public String getFormattedRetailPriceCentralValue()
                throws StoreException {
            return (getFormattedRetailPriceCentral().replaceAll(" \u20AC", ""));
        }

        /**
         * Same rounding as getMagna, applied to price_central with the fixed DEFAULT_VAT_RATE.
         */
        public int getMagnaCentral() throws StoreException {
            Number price = (Number) getAttributeValue("price_central");
            if (price != null) {
                return ((int) Math.round((price.doubleValue() * DEFAULT_VAT_RATE) / DEFAULT_MAGNA_RATE));
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        /**
         * The central gross price uses the fixed DEFAULT_VAT_RATE, whatever the product's VAT code
         * is.
         */
        public double getRetailPriceCentral() throws StoreException {
            Number price = (Number) getAttributeValue("price_central");
            if (price != null) {
                return (price.doubleValue() * DEFAULT_VAT_RATE);
            } else {
                throw new StoreException("Don't know price!");
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes only the owning Reports instance and the product id, the same fields equals
            // compares, so the equals/hashCode contract holds.
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + id;
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The exact-class check keeps subclasses from comparing equal to a plain
            // ProductListItem.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ProductListItem other = (ProductListItem) obj;
            // Items built by different Reports instances never match, even for the same product.
            // Visibility, attributes and category are not compared, so the one-row-per-category
            // duplicates that getProductList can return compare equal and collapse if put into a
            // Set.
            if (!getOuterType().equals(other.getOuterType())) {
                return false;
            }
            if (id != other.id) {
                return false;
            }
            return true;
        }

        private Reports getOuterType() {
            return Reports.this;
        }

        /**
         * Taken from P_ACTIVE through ResultSet.getBoolean, so a NULL column reads as false.
         */
        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * Glue class to keep Category attributes.
     */
    public class CategoryListItem implements Serializable {
        private Category cat;
        /**
         * Null when getCategoryListWithCounts runs without counts, in which case the four counter
         * getters below throw NullPointerException. Call them only on items built with getCounts
         * set to true.
         */
        private CounterListItem counter;

        /**
         * @param cat
         * @param counter
         */
        CategoryListItem(Category cat, CounterListItem counter) {
            this.cat = cat;
            this.counter = counter;
        }

        public int getId() {
            return (cat.getId());
        }

        public Category getCategory() {
            return (cat);
        }

        public String getName() throws StoreException {
            return (cat.getName());
        }

        public String getFullName() throws StoreException {
            return (cat.getFullName());
        }

        public int getLevel() {
            return (cat.getLevel());
        }

        /**
         * Exposes the category's getOrder value, the same field CategoryComparator.SORT_DISPORDER
         * sorts on elsewhere in this class.
         */
        public int getDispOrder() {
            return (cat.getOrder());
        }

        public int getActiveCounter() {
            return counter.getActiveCounter();
        }

        public int[] getCounter() {
            return counter.getCounter();
        }

        public int getInactiveCounter() {
            return counter.getInactiveCounter();
        }

        public int getTotalCounter() {
            return counter.getTotalCounter();
        }
    }

    /**
     * 
     * Glue class to keep log attributes.
     */
    public class LogListItem {
        // Log sorting values
        public static final int SORT_DATE = 1;
        /**
         * The sort codes are mapped to CHANGELOG columns by appendLogOrderBy. A code outside 1 to
         * 11 sorts by LOG_TIME.
         */
        public static final int SORT_USER = 2;
        public static final int SORT_ANAME = 3;
        public static final int SORT_PVIS_OLD = 4;
        public static final int SORT_PVIS_NEW = 5;
        public static final int SORT_ATT_OLD = 6;
        public static final int SORT_ATT_NEW = 7;
        public static final int SORT_SYNCCAT = 8;
        public static final int SORT_SYNCINS = 9;
        public static final int SORT_SYNCUPD = 10;
        public static final int SORT_SYNCTYPE = 11;

        private Date date;
        private int pid;
        /**
         * Read from LOG_SYNCCATEGORY with getInt, which returns 0 for NULL, so rows that are not
         * sync rows carry 0 here.
         */
        private int catid;
        /**
         * Sync insert and update counts, read from LOG_SYNCINSERTS and LOG_SYNCUPDATES. A NULL
         * column reads as 0.
         */
        private int inserts;
        private int updates;
        /**
         * Old and new P_VISIBILITY masks from LOG_PVIS_OLD and LOG_PVIS_NEW. A NULL column reads
         * as 0, so every flag comes out false.
         */
        private int oldVis;
        private int newVis;
        private String user;
        private String aname;
        private String oldValue;
        private String newValue;
        /**
         * LOG_SYNCTYPE read with getBoolean, so a row without a sync type reads as false.
         */
        private boolean syncBackground;

        /**
         * The parameter order puts aname before user, unlike the field declarations. The call in
         * getLogDetailsList passes LOG_ANAME and then LOG_USER to match.
         */
        LogListItem(Date date, int pid, int catid, int inserts, int updates,
                int oldVis, int newVis, String aname, String user,
                String oldValue, String newValue, boolean syncBackground) {
            this.date = date;
            this.pid = pid;
            this.catid = catid;
            this.inserts = inserts;
            this.updates = updates;
            this.oldVis = oldVis;
            this.newVis = newVis;
            this.user = user;
            this.aname = aname;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.syncBackground = syncBackground;
        }

        public int getPid() {
            return pid;
        }

        public int getCatid() {
            return catid;
        }

        public Date getDate() {
            return date;
        }

        /**
         * Expands the mask into one boolean per VISIBILITY_FLAGS entry, the same width as
         * getVisibilityFlags on ProductListItem.
         */
        public boolean[] getOldVisibilityFlags() {
            return (Tools.getTruthTable(oldVis,
                    ProductInformer.VISIBILITY_FLAGS.length));
        }

        public boolean[] getNewVisibilityFlags() {
            return (Tools.getTruthTable(newVis,
                    ProductInformer.VISIBILITY_FLAGS.length));
        }

        public int getNewVis() {
            return newVis;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }

        /**
         * Returns a fixed placeholder text when the logged attribute name no longer resolves.
         * Otherwise it returns the attribute's literal name in pi's current display language, so
         * the text depends on the language at call time.
         */
        public String getAttributeNameLiteral() throws StoreException {
            if (pi.getAttributes().getAttribute(aname) == null)
                return ("- NULL ATTRIBUTE -");
            else
                return (pi.getAttributes().getAttribute(aname).getNameLiteral()
                        .getValue(pi.getDisplayLanguage()));
        }

        /**
         * Category ids of 0 or less return the text "0" without a lookup. Because NULL
         * LOG_SYNCCATEGORY is read as 0, this covers every log row that is not a sync row.
         */
        public String getFullCategoryName() throws StoreException {
            if (catid > 0)
                return (pi.getCategories().getCategory(catid).getFullName());
            else
                return ("0");
        }

        public String getAname() {
            return aname;
        }

        public String getUser() {
            return user;
        }

        public int getInserts() {
            return inserts;
        }

        public int getUpdates() {
            return updates;
        }

        public boolean isSyncBackground() {
            return syncBackground;
        }
    }

    /**
     * Get the sync log details for the givens parameters
     * 
     * @param cat
     * @param longDate
     * @param logStartDate
     * @param logEndDate
     * @param users
     * @param logType
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getSyncLogDetails(Category cat, long longDate,
            Date logStartDate, Date logEndDate,
            String[] users, int logType, int sort, boolean descending,
            int startIndex, int numberOfResults) throws StoreException {
        // Logs the sync timestamp. The delegated call filters LOG_TIME by exact equality with it,
        // or applies no time filter when it is 0.
        logger.debug(new StringBuffer("LON_TIME=").append(longDate).toString());
        // The log type passed on is always SYNC_LOGS and the product filter is always null,
        // whatever logType the caller gave.
        return (getLogDetailsList(null, cat, longDate, logStartDate,
                logEndDate, users, SYNC_LOGS, sort, descending, startIndex,
                numberOfResults));
    }

    /**
     * 
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getSyncLogGroups(int sort, boolean descending,
            int startIndex, int numberOfResults)
            throws StoreException {
        // Lists each distinct LOG_TIME among rows that have a LOG_SYNCTYPE, newest first. Each
        // time becomes a LogListItem with only the date filled in and zeros or nulls elsewhere.
        // The ordering is fixed in the SQL, so the sort and descending arguments do not change it.
        // The times returned here are the values getSyncLogDetails can match exactly.
        try {
            LinkedList results = new LinkedList();

            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer();
            query.append("SELECT DISTINCT(LOG_TIME) FROM CHANGELOG WHERE LOG_SYNCTYPE IS NOT NULL ORDER BY LOG_TIME DESC");

            logger.debug(new StringBuffer("query is ").append(
                    query.toString()).toString());
            // A scroll-insensitive cursor is required because the code jumps with absolute() to
            // the page start and then with last() to count rows.
            PreparedStatement ps = conn.prepareStatement(query
                    .toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            try {
            ResultSet rs = ps.executeQuery();
            // absolute() is 1-based. With startIndex 20 and numberOfResults 10, reading starts at
            // row 21 and the pre-decrement stops after row 30, giving 10 items. With -1 the loop
            // runs until rs.next() fails. If the start lies past the end, absolute() returns false
            // and the page is empty.
            if (rs.absolute(startIndex + 1)) {
                do {
                    // Create new list item
                    LogListItem plli = new LogListItem(rs
                            .getTimestamp("LOG_TIME"), 0, 0, 0, 0, 0, 0, null,
                            null, null, null, false);
                    results.add(plli);
                } while (((numberOfResults == -1) || (--numberOfResults > 0))
                        && rs.next());
            }
            // last() followed by getRow() gives the number of the final row, which is the total
            // count. On an empty result there is no current row and getRow() returns 0.
            rs.last();
            int totalResults = rs.getRow();
            return (new ReportResult(totalResults, results));
            } finally {
                // The statement is closed in finally, so it is released even when reading throws.
                ps.close();
            }
        } catch (SQLException e) {
            throw (new StoreException(e));
        }
    }

    /**
     * Gets a list of categories containing a particular manufacturer filtered
     * by a given top level category
     * 
     * @param topLevelCategory
     * @param level
     * @param manufacturerLiteralId
     * @return
     * @throws StoreException
     */
    public List getCategoriesByManufacturer(Category topLevelCategory,
            int level,
            int manufacturerLiteralId)
            throws StoreException {
        // Finds the categories linked to products whose manufacturer literal is
        // manufacturerLiteralId. It keeps those at or below the requested level that pass the
        // isAncestorOf test against topLevelCategory (every category passes when topLevelCategory
        // is null). It lifts each kept category to the requested level and returns the distinct
        // results in display order.
        try {
            PreparedStatement psSelect = pi
                    .getConnection()
                    .prepareStatement(
                            "SELECT DISTINCT PC_CATEGORY FROM PRODUCTCATEGORIES WHERE PC_PRODUCT IN (SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_LITERALVAL_LIT = ?)");
            // The first placeholder is the id of the "manufacturer" attribute, and the second is
            // the literal compared with AV_LITERALVAL_LIT.
            psSelect.setInt(1, pi.getAttributes().getAttribute("manufacturer")
                    .getId());
            psSelect.setInt(2, manufacturerLiteralId);

            // A HashSet collapses categories reached more than once, for example two level-3
            // categories with the same level-2 parent when level is 2.
            HashSet resultSet = new HashSet();

            ResultSet rs = psSelect.executeQuery();
            while (rs.next()) {
                Category cat = pi.getCategories().getCategory(rs.getInt(1));
                // Filter as required
                if ((cat.getLevel() >= level)
                        && ((topLevelCategory == null) || cat
                                .isAncestorOf(topLevelCategory))) {
                    // Adjust to selected Level
                    while (cat.getLevel() > level) {
                        // Climbs one parent per pass. A level-3 category requested at level 1
                        // moves up twice.
                        cat = cat.getParentCategory();
                    }
                    resultSet.add(cat);
                }
            }
            psSelect.close();
            // Sort results
            List sortedResults = new LinkedList(resultSet);
            // SORT_DISPORDER with descending false gives ascending display order.
            Collections.sort(sortedResults, new CategoryComparator(CategoryComparator.SORT_DISPORDER, false));
            return (sortedResults);
        } catch (Exception e) {
            // Any failure, including a missing attribute or category lookup, is rethrown as a
            // StoreException.
            throw (new StoreException(e));
        }
    }

    /**
     * Get the log details for the given parameters
     * 
     * @param p
     * @param cat
     * @param syncDate
     * @param logStartDate
     * @param logEndDate
     * @param users
     * @param logType
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getLogDetailsList(Product p, Category cat, long syncDate,
            Date logStartDate, Date logEndDate,
            String[] users, int logType, int sort, boolean descending,
            int startIndex, int numberOfResults) throws StoreException {
        // Builds a CHANGELOG page and a separate count query from the same condition builder, so
        // the total matches the filters of the page. The page is ordered by appendLogOrderBy, and
        // the count query has no ORDER BY.
        try {
            LinkedList results = new LinkedList();

            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer();
            query.append("SELECT * FROM CHANGELOG ");

            // appendLogConditions must run before appendLogOrderBy, because the ORDER BY has to
            // follow the WHERE text.
            appendLogConditions(p, cat, logType, syncDate, logStartDate, logEndDate, users, query);
            appendLogOrderBy(sort, descending, query);

            logger.debug(new StringBuffer("query is ").append(
                    query.toString()).toString());
            // A scrollable cursor is needed for absolute(). Unlike the product lists, the total
            // here comes from a count query rather than from last().
            PreparedStatement ps = conn.prepareStatement(query
                    .toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            try {
            // Parameters are bound after prepare and before execute. setLogConditions skips the
            // same null and zero arguments that appendLogConditions skipped, which keeps the
            // placeholder positions aligned.
            setLogConditions(p, cat, syncDate, logStartDate, logEndDate, users, logType, ps);
            ResultSet rs = ps.executeQuery();
            // Paging works as in getSyncLogGroups: startIndex 0 with numberOfResults 25 reads rows
            // 1 to 25, and -1 reads everything from the start row on.
            if (rs.absolute(startIndex + 1)) {
                do {
                    // Create new list item
                    LogListItem plli = new LogListItem(rs
                            .getTimestamp("LOG_TIME"), rs.getInt("LOG_PID"),
                            rs.getInt("LOG_SYNCCATEGORY"), rs
                                    .getInt("LOG_SYNCINSERTS"), rs
                                    .getInt("LOG_SYNCUPDATES"), rs
                                    .getInt("LOG_PVIS_OLD"), rs
                                    .getInt("LOG_PVIS_NEW"), rs
                                    .getString("LOG_ANAME"), rs
                                    .getString("LOG_USER"), rs
                                    .getString("LOG_ATT_OLD"), rs
                                    .getString("LOG_ATT_NEW"), rs
                                    .getBoolean("LOG_SYNCTYPE"));
                    results.add(plli);
                } while (((numberOfResults == -1) || (--numberOfResults > 0))
                        && rs.next());
            }
            } finally {
                ps.close();
            }

            // The count is taken from a second statement because the page statement is already
            // closed by this point.
            int totalResults = 0;
            StringBuffer sqlCountResults = new StringBuffer();
            sqlCountResults.append("SELECT count(*) FROM CHANGELOG ");
            // The count query reuses the conditions without any ORDER BY, so it binds exactly the
            // same parameters.
            appendLogConditions(p, cat, logType, syncDate, logStartDate, logEndDate, users,
                    sqlCountResults);

            logger.debug(new StringBuffer("SQL TOTALS ==> ")
                    .append(sqlCountResults).toString());
            PreparedStatement psCount = conn.prepareStatement(sqlCountResults
                    .toString());
            try {
            setLogConditions(p, cat, syncDate, logStartDate, logEndDate, users, logType, psCount);
            ResultSet rsCount = psCount.executeQuery();
            // count(*) always returns exactly one row, so next() needs no check.
            rsCount.next();
            totalResults = rsCount.getInt(1);
            } finally {
                psCount.close();
            }
            return (new ReportResult(totalResults, results));
        } catch (SQLException e) {
            throw (new StoreException(e));
        }
    }

    /**
     * Binds in the order appendLogConditions writes placeholders: product, category, each user,
     * sync time, then log start and end dates. logType adds no placeholder. The page query and the
     * count query both use this binder, so they see the same filter.
     */
    private void setLogConditions(Product p, Category cat, long syncDate,
            Date logStartDate, Date logEndDate, String[] users, int logType, PreparedStatement ps)
            throws SQLException
    {
        int posIndex = 1;
        if (p != null) {
            ps.setInt(posIndex++, p.getId());
        }

        if (cat != null)
            ps.setInt(posIndex++, cat.getId());

        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                logger.debug(new StringBuffer("users is not null...setting user[")
                        .append(i).append("] = ").append(users[i]).toString());
                ps.setString(posIndex++, users[i]);
            }
        }
        // 0 means no sync filter. Otherwise the millisecond value becomes a Timestamp compared for
        // exact equality, which fits times taken from getSyncLogGroups.
        if (syncDate != 0) {
            ps.setTimestamp(posIndex++, new Timestamp(syncDate));
        }
        if (logStartDate != null) {
            // The range bounds are bound as java.sql.Date values that match the "LOG_TIME > ?" and
            // "(?+1)" placeholders.
            ps.setDate(posIndex++, new java.sql.Date(logStartDate.getTime()));
        }
        if (logEndDate != null) {
            ps.setDate(posIndex++, new java.sql.Date(logEndDate.getTime()));
        }
    }

    /**
     * Starts the clause with WHERE at the first condition present and joins the rest with AND.
     * firstCondition carries that state from one optional filter to the next. Each fragment ends
     * in a space so the next one can be appended directly.
     */
    private void appendLogConditions(Product p, Category cat, int logType,
            long syncDate, Date logStartDate, Date logEndDate,
            String[] users, StringBuffer query) {
        boolean firstCondition = true;
        if (p != null) {
            // The product filter comes first, so when present it always opens with WHERE.
            if (firstCondition) {
                query.append("WHERE ");
            }
            query.append("LOG_PID = ? ");
            firstCondition = false;
        }
        if (cat != null) {
            if (firstCondition) {
                query.append("WHERE ");
            } else {
                query.append("AND ");
            }
            query.append("LOG_SYNCCATEGORY = ? ");
            firstCondition = false;
        }

        // One placeholder per user. Three users give "LOG_USER IN (?,?,?) ", and setLogConditions
        // binds them in array order.
        if (users != null) {
            logger.debug(new StringBuffer(
                    "users is not null...length=").append(users.length)
                    .toString());
            if (firstCondition) {
                query.append("WHERE ");
            } else {
                query.append("AND ");
            }
            query.append("LOG_USER IN (");
            for (int i = 0; i < users.length; i++) {
                if (i != 0) {
                    query.append(",");
                }
                query.append("?");
            }
            query.append(") ");
            firstCondition = false;
        }

        // Append date
        if (syncDate != 0) {
            logger.debug(new StringBuffer(
                    "Date is not null ==> ").append(syncDate)
                    .toString());
            if (firstCondition) {
                query.append("WHERE ");
            } else {
                query.append("AND ");
            }
            // Sync rows are matched by their exact LOG_TIME, not by a range.
            query.append("LOG_TIME = ? ");
            firstCondition = false;
        }
        if (logStartDate != null) {
            query.append(firstCondition ? "WHERE " : "AND ");
            query.append("LOG_TIME > ? ");
            firstCondition = false;
        }
        // As in getProductList, the end bound is the start of the day after logEndDate.
        if (logEndDate != null) {
            query.append(firstCondition ? "WHERE " : "AND ");
            query.append("LOG_TIME < (?+1) ");
            firstCondition = false;
        }

        String where = "";
        // The log-type filter is written last and has no placeholder, so it never shifts the
        // binding positions. Values 0 and NO_LOGS add nothing, and so do SHOP_LOGS and any
        // unlisted value.
        switch (logType) {
            case 0:
            case NO_LOGS:
                break;
            case ATTRIBUTE_LOGS:
                where = (firstCondition ? "WHERE " : "AND ");
                where += "(LOG_ATT_OLD IS NOT NULL OR LOG_ATT_NEW IS NOT NULL) ";
                break;
            case VISIBILITY_LOGS:
                where = (firstCondition ? "WHERE " : "AND ");
                where += "(LOG_PVIS_OLD IS NOT NULL OR LOG_PVIS_NEW IS NOT NULL) ";
                break;
            case SYNC_LOGS:
                where = (firstCondition ? "WHERE " : "AND ");
                where += "LOG_SYNCCATEGORY IS NOT NULL ";
                break;
        }
        query.append(where);
    }

    /**
     * With NO_SORT no ORDER BY is written and rows come back in whatever order the database
     * returns them. Otherwise the code picks one column, LOG_TIME for unknown codes, followed by
     * ASC or DESC.
     */
    private void appendLogOrderBy(int sort, boolean descending, StringBuffer query) {
        if (sort != NO_SORT) {
            query.append("ORDER BY ");
            switch (sort) {
                case LogListItem.SORT_DATE:
                    query.append("LOG_TIME");
                    break;
                case LogListItem.SORT_USER:
                    query.append("LOG_USER");
                    break;
                case LogListItem.SORT_ANAME:
                    query.append("LOG_ANAME");
                    break;
                case LogListItem.SORT_PVIS_OLD:
                    query.append("LOG_PVIS_OLD");
                    break;
                case LogListItem.SORT_PVIS_NEW:
                    query.append("LOG_PVIS_NEW");
                    break;
                case LogListItem.SORT_ATT_OLD:
                    query.append("LOG_ATT_OLD");
                    break;
                case LogListItem.SORT_ATT_NEW:
                    query.append("LOG_ATT_NEW");
                    break;
                case LogListItem.SORT_SYNCCAT:
                    query.append("LOG_SYNCCATEGORY");
                    break;
                case LogListItem.SORT_SYNCINS:
                    query.append("LOG_SYNCINSERTS");
                    break;
                case LogListItem.SORT_SYNCUPD:
                    query.append("LOG_SYNCUPDATES");
                    break;
                case LogListItem.SORT_SYNCTYPE:
                    query.append("LOG_SYNCTYPE");
                    break;
                default:
                    query.append("LOG_TIME");
            }
            if (descending) {
                query.append(" DESC");
            } else {
                query.append(" ASC");
            }
        }
    }

    /**
     * Runs three whole-table counts (all rows, P_VISIBILITY non-zero, P_VISIBILITY zero) and one
     * count per visibility flag, each through its own statement. It returns them in a
     * CounterListItem with no category map.
     */
    public CounterListItem getProductCounter() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            int[] visibilityCounters = new int[ProductInformer.VISIBILITY_FLAGS.length];
            int totalCounter = 0;
            int activeCounter = 0;
            int inactiveCounter = 0;
            // Get a count of all Products
            String query = "SELECT COUNT(P_ID) FROM PRODUCTS";
            String sqlTotal = query;
            PreparedStatement psTotal = conn.prepareStatement(sqlTotal);
            ResultSet rsTotal = psTotal.executeQuery();
            if (rsTotal.next()) {
                totalCounter = rsTotal.getInt(1);
            }
            psTotal.close();
            // Get a count of Active Products
            String sqlActive = "SELECT COUNT(P_ID) FROM PRODUCTS WHERE P_VISIBILITY <> 0";
            PreparedStatement psActive = conn.prepareStatement(sqlActive);
            ResultSet rsActive = psActive.executeQuery();
            if (rsActive.next()) {
                activeCounter = rsActive.getInt(1);
            }
            psActive.close();

            // Get a count of Inactive Products
            String sqlInActive = "SELECT COUNT(P_ID) FROM PRODUCTS WHERE P_VISIBILITY = 0";
            PreparedStatement psInActive = conn.prepareStatement(sqlInActive);
            ResultSet rsInActive = psInActive.executeQuery();
            if (rsInActive.next()) {
                inactiveCounter = rsInActive.getInt(1);
            }
            psInActive.close();
            // Get a count of Products per Visibility Class
            for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
                StringBuffer sql = new StringBuffer();
                sql.append("SELECT COUNT(P_ID) FROM PRODUCTS");
                // Turns the flag's bit position into its mask value. A VISIBILITY_FLAGS entry of 3
                // gives 8 and the condition "bitand(P_VISIBILITY,8)=8". The number is computed
                // here and written into the SQL text, so no parameter is bound.
                int flag = new Double(Math
                        .pow(
                                2.0,
                                new Double(ProductInformer.VISIBILITY_FLAGS[i])
                                        .doubleValue())).intValue();
                sql
                        .append(new StringBuffer(" WHERE bitand(P_VISIBILITY,")
                                .append(flag).append(")=").append(flag)
                                .toString());
                PreparedStatement ps = conn.prepareStatement(sql.toString());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    visibilityCounters[i] = rs.getInt(1);
                }
                ps.close();
            }
            // Passes null for the category map because these counts cover all products, not a
            // category tree.
            CounterListItem cli = new CounterListItem(totalCounter,
                    activeCounter, inactiveCounter, visibilityCounters, null);
            return (cli);
        } catch (Exception e) {
            throw (new StoreException(e));
        }
    }

    /**
     * Active products only, with no category or search filter, category rows fetched and a single
     * optional sort attribute. The cat argument of the delegated call is null.
     */
    public ReportResult getProductListForPreorder(List fetchAttributes,
            int visibility, int sort, boolean descending, int startIndex,
            int numberOfResults) throws StoreException {
        return (getProductList(null, null, null, visibility, null, null, null,
                null, null, NO_LOGS, fetchAttributes, true, false, null, sort,
                descending, startIndex, numberOfResults, false, PRODUCTS_ACTIVE));
    }

    /**
     * Category search restricted to PRODUCTS_ACTIVE. searchChildren decides whether the whole
     * subtree of cat is searched.
     */
    public ReportResult getProductListForPreorder(Category cat,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            int sortAttribute, boolean descending, int startIndex,
            int numberOfResults, boolean searchChildren) throws StoreException {
        return (getProductList(cat, null, searchTerms, visibility,
                null, null, null, null, null, NO_LOGS, fetchAttributes,
                fetchCategories, false, null, sortAttribute,
                descending, startIndex, numberOfResults, searchChildren,
                PRODUCTS_ACTIVE));
    }

    /**
     * Label listing across several categories with no visibility filter and all rows returned. The
     * sort value is a position in LABEL_ATTRIBUTES, so 3 sorts by "price" and 1 by "name". NO_SORT
     * leaves the sort map empty.
     */
    public ReportResult getProductListForLabels3(List categories, List terms,
            int sort, boolean descending) throws StoreException {
        OrderedMap sortAttributeIds = new LinkedMap();
        if (sort != Reports.NO_SORT) {
            sortAttributeIds.put(new Integer(sort), new Boolean(descending));
        }
        return (getProductList(categories, null, terms, -1,
                null, null, null, null, null, Reports.NO_LOGS,
                getLabelFetchAttributes(), true, false, null,
                sortAttributeIds, 0, Reports.ALL_RESULTS, false,
                Reports.PRODUCTS_ACTIVE));
    }

    /**
     * Same label columns and rules as the category variant, but filtered only by the search terms.
     */
    public ReportResult getProductListForLabels3(List searchTerms, int sort,
            boolean descending) throws StoreException {
        return (getProductList(null, null, searchTerms, -1,
                null, null, null, null, null, Reports.NO_LOGS,
                getLabelFetchAttributes(), true, false, null, sort, descending, 0,
                Reports.ALL_RESULTS, false, Reports.PRODUCTS_ACTIVE));
    }

    /**
     * A single search term on the erpCode attribute carries the whole collection of codes. Rows
     * keep database order because NO_SORT is passed.
     */
    public ReportResult getProductListByErpCodes(Collection erpCodes)
            throws StoreException {
        LinkedList searchTerms = new LinkedList();
        searchTerms.add(new SearchTerm(pi.getAttributes().getAttribute(
                "erpCode"), true, erpCodes));
        return (getProductList(null, null, searchTerms, -1,
                null, null, null, null, null, Reports.NO_LOGS,
                getLabelFetchAttributes(), true, false, null, Reports.NO_SORT,
                true, 0, Reports.ALL_RESULTS, false, Reports.PRODUCTS_ACTIVE));
    }

    /**
     * Return the list of attributes included in the product labels
     * 
     * @return
     * @throws StoreException
     */
    private List getLabelFetchAttributes() throws StoreException {
        // The order of LABEL_ATTRIBUTES fixes both the ATT_ column order and the positions used as
        // sort keys by the label methods.
        LinkedList fetchAttributes = new LinkedList();
        for (int i = 0; i < LABEL_ATTRIBUTES.length; i++)
            fetchAttributes.add(pi.getAttributes().getAttribute(
                    LABEL_ATTRIBUTES[i]));
        return (fetchAttributes);
    }

    /**
     * Single-category listing with no subtree search. The caller chooses the active filter.
     */
    public ReportResult getProductListForCategory(Category cat, int visibility,
            List fetchAttributes, int sortAttribute, boolean descending,
            int startIndex, int numberOfResults, int active)
            throws StoreException {
        return (getProductList(cat, null, null, visibility,
                null, null, null, null, null, NO_LOGS, fetchAttributes, true,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, false, active));
    }

    /**
     * Searches the subtrees of all given categories (searchChildren is true) and keeps only active
     * products. A single sort attribute is converted into the ordered sort map.
     */
    public ReportResult getProductListForCategories(List categories,
            int visibility,
            List fetchAttributes, int sortAttribute, boolean descending,
            int startIndex, int numberOfResults) throws StoreException {
        OrderedMap sortAttributeIds = new LinkedMap();
        if (sortAttribute != NO_SORT) {
            sortAttributeIds.put(new Integer(sortAttribute), new Boolean(
                    descending));
        }
        return (getProductList(categories, null, null, visibility, null, null, null, null, null,
                Reports.NO_LOGS, fetchAttributes, true,
                false, null, sortAttributeIds, startIndex, numberOfResults, true,
                Reports.PRODUCTS_ACTIVE));
    }

    /**
     * Listing by product ids with no visibility filter. The ids must be Integer objects because
     * setWhereParameters casts them.
     */
    public ReportResult getProductListByIds(Collection productIds,
            List fetchAttributes,
            int sortAttribute, boolean descending, int startIndex,
            int numberOfResults,
            int active) throws StoreException {
        return (getProductList(null, productIds, null, -1, null, null,
                null, null, null, NO_LOGS, fetchAttributes, true,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, false, active));
    }

    /**
     * Same as the previous overload, except that withCategories is passed as searchChildren. It
     * only matters when a category filter is present, and here the category filter is always null.
     */
    public ReportResult getProductListByIds(Collection productIds,
            List fetchAttributes,
            int sortAttribute, boolean descending, int startIndex,
            int numberOfResults,
            boolean withCategories, int active) throws StoreException {
        return (getProductList(null, productIds, null, -1,
                null, null, null, null, null, NO_LOGS, fetchAttributes, true,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, withCategories, active));
    }

    /**
     * Combines the id list with a category filter. visibilityFlag is a bit position (bound as 2 to
     * that power), -1 means any visibility, and VISIBILITY_SORT means any non-zero mask.
     */
    public ReportResult getProductListByIdsForCategory(Category cat,
            Collection productIds,
            List fetchAttributes, int sortAttribute, boolean descending,
            int startIndex, int numberOfResults, boolean searchChildren,
            int visibilityFlag, int active) throws StoreException {
        return (getProductList(cat, productIds, null, visibilityFlag, null, null,
                null, null, null, NO_LOGS, fetchAttributes, true,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, searchChildren, active));
    }

    /**
     * Wraps cat in a one-element list so the multi-category engine can be used with a caller-built
     * sort map.
     */
    public ReportResult getProductListByIdsForCategory(Category cat,
            Collection productIds,
            List fetchAttributes, OrderedMap sortAttributes, int startIndex,
            int numberOfResults,
            boolean searchChildren, int visibilityFlag, int active) throws StoreException {

        List categories = null;
        if (cat != null) {
            categories = new LinkedList();
            categories.add(cat);
        }

        return (getProductList(categories, productIds, null, visibilityFlag, null, null, null,
                null, null, NO_LOGS, fetchAttributes, true, false, null,
                sortAttributes,
                startIndex, numberOfResults, searchChildren, active));
    }

    /**
     * fetchStoreLabels and store are passed together. That adds the STORELABELS inner join and its
     * bound store id, so only products with a label row for this store are returned, once per
     * label row, each dated with SL_DATE.
     */
    public ReportResult getStoreLabelsProductList(Store store,
            List fetchAttributes,
            OrderedMap sortAttributes, int startIndex, int numberOfResults) throws StoreException {
        return (getProductList(null, null, null, -1, null, null, null, null,
                null, NO_LOGS, fetchAttributes, true, true, store, sortAttributes,
                startIndex, numberOfResults, false, PRODUCTS_ALL));
    }

    /**
     * Same store-label join as above, with a single sort attribute and a caller-chosen active
     * filter.
     */
    public ReportResult getStoreLabelsProductList(Store store,
            List fetchAttributes, int sortAttribute, boolean descending,
            int startIndex,
            int numberOfResults, int active) throws StoreException {
        return (getProductList(null, null, null, -1, null, null, null, null,
                null, NO_LOGS, fetchAttributes, true, true, store, sortAttribute,
                descending, startIndex, numberOfResults, false, active));
    }

    /**
     * Search within one category only, without its children. fetchCategories may be false only
     * when no category sort is requested.
     */
    public ReportResult getProductListFromSearch(Category cat,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            int sortAttribute,
            boolean descending, int startIndex, int numberOfResults, int active) throws StoreException {
        return (getProductList(cat, null, searchTerms, visibility, null, null,
                null, null,
                null, Reports.NO_LOGS, fetchAttributes, fetchCategories,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, false, active));
    }

    /**
     * Wraps cat into a list and restricts the search to active products, searching cat itself but
     * not its children.
     */
    public ReportResult getProductListFromSearch(Category cat,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            OrderedMap sortAttributes, int startIndex, int numberOfResults) throws StoreException {

        List categories = null;
        if (cat != null) {
            categories = new LinkedList();
            categories.add(cat);
        }

        return (getProductList(categories, null, searchTerms, visibility, null, null, null,
                null, null, Reports.NO_LOGS, fetchAttributes, fetchCategories, false,
                null, sortAttributes, startIndex,
                numberOfResults, false, PRODUCTS_ACTIVE));
    }

    /**
     * Searches the subtrees of all given categories, restricted to active products.
     */
    public ReportResult getProductListFromSearch(List categories,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            OrderedMap sortAttributes, int startIndex, int numberOfResults) throws StoreException {
        return (getProductList(categories, null, searchTerms, visibility, null, null, null, null,
                null, Reports.NO_LOGS, fetchAttributes, fetchCategories,
                false, null, sortAttributes, startIndex, numberOfResults, true,
                PRODUCTS_ACTIVE));
    }

    /**
     * Same search as getProductListFromSearch, but the caller decides whether cat's subtree is
     * included.
     */
    public ReportResult getProductListFromCategorySearch(Category cat,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            int sortAttribute,
            boolean descending, int startIndex, int numberOfResults,
            boolean searchChildren, int active) throws StoreException {
        return (getProductList(cat, null, searchTerms, visibility, null, null,
                null, null,
                null, Reports.NO_LOGS, fetchAttributes, fetchCategories,
                false, null, sortAttribute, descending, startIndex,
                numberOfResults, searchChildren, active));
    }

    /**
     * List-based form of the category search with a caller-built sort map. Results are restricted
     * to active products.
     */
    public ReportResult getProductListFromCategorySearch(Category cat,
            List searchTerms,
            int visibility, List fetchAttributes, boolean fetchCategories,
            OrderedMap sortAttributes, int startIndex, int numberOfResults,
            boolean searchChildren) throws StoreException {

        List categories = null;
        if (cat != null) {
            categories = new LinkedList();
            categories.add(cat);
        }

        return (getProductList(categories, null, searchTerms, visibility, null, null, null,
                null, null, Reports.NO_LOGS, fetchAttributes, fetchCategories, false,
                null, sortAttributes, startIndex,
                numberOfResults, searchChildren, PRODUCTS_ACTIVE));
    }

    /**
     * Adapter from the single-sort signature to the engine. A sort attribute other than NO_SORT
     * becomes a one-entry map of key to descending flag, and a non-null cat becomes a one-element
     * list. With NO_SORT the map stays empty and no ORDER BY is written.
     */
    public ReportResult getProductList(Category cat, Collection productIds,
            List searchTerms, int visibility,
            Date modifiedDate, Store labelStore, Date logStartDate,
            Date logEndDate, String[] users, int logType, List fetchAttributes,
            boolean fetchCategories, boolean fetchStoreLabels, Store store,
            int sortAttribute, boolean descending, int startIndex,
            int numberOfResults, boolean searchChildren, int active)
            throws StoreException {
        OrderedMap sortAttributeIds = new LinkedMap();
        if (sortAttribute != Reports.NO_SORT) {
            sortAttributeIds.put(new Integer(sortAttribute), new Boolean(
                    descending));
        }

        List categories = null;
        if (cat != null) {
            categories = new LinkedList();
            categories.add(cat);
        }
        return (getProductList(categories, productIds, searchTerms, visibility, modifiedDate, labelStore,
                logStartDate, logEndDate, users, logType, fetchAttributes, fetchCategories, fetchStoreLabels,
                store, sortAttributeIds, startIndex,
                numberOfResults, searchChildren, active));
    }

    /**
     * Return a product list based on the given conditions.
     * 
     * @param categories
     * @param productIds
     * @param searchTerms
     * @param visibility
     * @param modifiedDate
     * @param labelStore
     * @param logStartDate
     * @param logEndDate
     * @param users
     * @param logType
     * @param fetchAttributes
     * @param fetchCategories
     * @param fetchStoreLabels
     * @param store
     * @param sortAttributes
     * @param startIndex
     * @param numberOfResults
     * @param searchChildren
     * @param active
     * @return
     * @throws StoreException
     */
    public ReportResult getProductList(List categories, Collection productIds,
            List searchTerms, int visibility,
            Date modifiedDate, Store labelStore, Date logStartDate,
            Date logEndDate, String[] users, int logType, List fetchAttributes,
            boolean fetchCategories, boolean fetchStoreLabels, Store store,
            OrderedMap sortAttributes, int startIndex, int numberOfResults,
            boolean searchChildren, int active) throws StoreException {

        // The category sort keys are not columns of the SQL. They are applied to the fetched list
        // afterwards and are checked here.
        boolean usesSpecialSort = sortAttributes
                .containsKey(new Integer(Reports.FULL_CATEGORY_SORT))
                || sortAttributes.containsKey(new Integer(
                        Reports.CATEGORY_SORT));

        // An in-memory sort of a single page would only order that page, so category sorts require
        // numberOfResults to be ALL_RESULTS.
        if (usesSpecialSort && (numberOfResults != ALL_RESULTS)) {
            throw (new StoreException(
                    "Can't return partial results AND sort by category!"));
        }
        // The in-memory comparator works on categoryId, which is filled only when PC_CATEGORY is
        // selected.
        if (usesSpecialSort && !fetchCategories) {
            throw (new StoreException(
                    "Must fetch categories to sort by category!"));
        }

        PreparedStatement ps = null;
        try {
            LinkedList results = new LinkedList();

            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer();
            query.append("SELECT ");

            // Appends one aliased column per attribute, then PC_CATEGORY and SL_DATE. Each
            // fragment ends in ", ", which the P_ID column appended next closes off.
            appendAttributeSelectors(fetchAttributes, fetchCategories,
                    fetchStoreLabels, query);

            query
                    .append(" P_ID, P_VISIBILITY, P_ACTIVE  FROM  PRODUCTS P ");

            // Adds one join per attribute, plus the category and store-label joins. These joins
            // carry the placeholders bound by setJoinParameters.
            appendAttributeJoins(fetchAttributes, fetchCategories,
                    fetchStoreLabels, query);

            // Writes the WHERE clause whose placeholders setWhereParameters binds, in the same
            // sequence.
            appendWhere(categories, productIds, searchTerms, visibility,
                    modifiedDate, labelStore, logStartDate, logEndDate, users, logType, query, searchChildren,
                    active);

            if (!usesSpecialSort) {
                // Category sorts are applied in memory after fetching
                appendOrderBy(sortAttributes, fetchAttributes, query);
            }

            logger.debug(new StringBuffer("query is ").append(
                    query.toString()).toString());
            // A scroll-insensitive cursor is required for absolute() and for the last() call that
            // yields the total.
            ps = conn.prepareStatement(query.toString(),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // Parameters are bound in the order their placeholders
            // appear in the query
            int posIndex = 1;
            // Attribute-set subqueries sit in the SELECT list ahead of FROM, so they are bound
            // first. For fetchAttributes [literal 5, number 7, attribute set 9], position 1 gets
            // 9; the joins then take 5, the language id, 7 and 9 at positions 2 to 5; and the
            // WHERE parameters start at 6.
            posIndex = setSubSelectParameters(fetchAttributes, ps,
                    posIndex);

            posIndex = setJoinParameters(fetchAttributes, store, ps,
                    posIndex);

            posIndex = setWhereParameters(categories, productIds, searchTerms,
                    visibility,
                    modifiedDate, labelStore, logStartDate, logEndDate, users,
                    active, ps, posIndex);

            ResultSet rs = ps.executeQuery();
            // absolute() is 1-based, so startIndex 0 reads from the first row. Reading stops when
            // the counter runs out or next() fails; with ALL_RESULTS only next() ends the loop.
            if (rs.absolute(startIndex + 1)) {
                do {
                    HashMap attVals = null;
                    int categoryId = 0;
                    // Rows without store labels keep the time the row was read as their date.
                    Date storeLabelDate = new Date();
                    if (fetchAttributes != null) {
                        attVals = new HashMap();
                        Iterator i = fetchAttributes.iterator();
                        while (i.hasNext()) {
                            Attribute a = (Attribute) i.next();
                            String attName = a.getAttributeName();
                            // The column label follows the alias written by
                            // appendAttributeSelectors, "ATT_" plus the attribute id, so attribute
                            // 12 is read from ATT_12.
                            String colName = new StringBuffer("ATT_").append(
                                    String.valueOf(a.getId()))
                                    .toString();
                            switch (a.getType().getId()) {
                                case Attributes.TEXT_TYPE_ID:
                                case Attributes.LITERAL_TYPE_ID:
                                case Attributes.BINARY_TYPE_ID:
                                    attVals.put(attName, rs
                                            .getString(colName));
                                    logger.debug(new StringBuffer(
                                            "Read string ").append(
                                            rs.getString(colName)).toString());
                                    break;
                                case Attributes.NUMBER_TYPE_ID:
                                    // getDouble returns 0 for NULL, so a missing number is stored
                                    // as 0.0 rather than null. isAttributeDefined then reports it
                                    // as undefined.
                                    attVals.put(attName, new Double(rs
                                            .getDouble(colName)));
                                    break;
                                case Attributes.BOOLEAN_TYPE_ID:
                                    logger.debug(new StringBuffer(
                                            "BOOLEAN==>").append(
                                            rs.getBoolean(colName)).toString());
                                    // Booleans are selected from AV_NUMVAL and read with
                                    // getBoolean: 0 or NULL gives false, 1 gives true.
                                    attVals.put(attName, new Boolean(rs
                                            .getBoolean(colName)));
                                    break;
                                case Attributes.ATTRIBUTESET_TYPE_ID:
                                    int attSetId = rs.getInt(colName);
                                    // wasNull keeps a missing attribute set out of the map instead
                                    // of storing it as 0.
                                    if (!rs.wasNull()) {
                                        attVals
                                                .put(attName,
                                                        new Integer(attSetId));
                                    }
                                    break;
                                default:
                                    // Unknown types are logged and left out of the map, so their
                                    // values read as null later.
                                    logger.error(new StringBuffer(
                                            "Unsupported attribute type ")
                                            .append(
                                                    a.getType().getName())
                                            .toString());
                            }
                        }
                    }
                    if (fetchCategories) {
                        categoryId = rs.getInt("PC_CATEGORY");
                    }
                    if (fetchStoreLabels) {
                        storeLabelDate = rs.getTimestamp("SL_DATE");
                    }
                    // Create new list item
                    ProductListItem pli = new ProductListItem(rs
                            .getInt("P_ID"), rs.getInt("P_VISIBILITY"), attVals,
                            categoryId, storeLabelDate, rs.getBoolean("P_ACTIVE"));
                    // The LEFT JOIN on PRODUCTCATEGORIES produces one row per category link, so a
                    // product in two categories yields two items. The items compare equal, but
                    // both are kept in the list.
                    results.add(pli);
                } while (((numberOfResults == ALL_RESULTS) || (--numberOfResults > 0))
                        && rs.next());
            }
            // Get totals
            // Optimized using Scrollable sets
            rs.last();
            // The total counts every row of the query, including the per-category duplicates, not
            // just the page.
            int totalResults = rs.getRow();

            // When both category keys are present, CATEGORY_SORT wins and FULL_CATEGORY_SORT is
            // ignored. The stored Boolean is passed as the comparator's direction flag.
            if (sortAttributes.containsKey(new Integer(Reports.CATEGORY_SORT))) {
                Collections.sort(results,
                        new ProductListItemCategoryComparator(
                                4,
                                ((Boolean) sortAttributes.get(new Integer(
                                        Reports.CATEGORY_SORT)))
                                        .booleanValue()));
            } else if (sortAttributes
                    .containsKey(new Integer(Reports.FULL_CATEGORY_SORT))) {
                Collections.sort(results,
                        new ProductListItemCategoryComparator(
                                2,
                                ((Boolean) sortAttributes.get(new Integer(
                                        Reports.FULL_CATEGORY_SORT)))
                                        .booleanValue()));
            }

            logger.debug(new StringBuffer("Total Results = ")
                    .append(totalResults).toString());
            return (new ReportResult(totalResults, results));
        } catch (SQLException e) {
            throw (new StoreException(e));
        } finally {
            // The statement is closed on every path. A failure while closing is logged rather than
            // rethrown, so it cannot hide the result or an earlier exception.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e1) {
                    logger.error("Cannot catch everything!", e1);
                }
            }
        }
    }

    /**
     * Writes one aliased column per fetched attribute, e.g. "AV_7.AV_NUMVAL AS ATT_7, " for number
     * attribute 7. Literal values come from the LV_ join, binaries from the B_ join's B_TYPE, and
     * attribute sets from a correlated subquery on P_ID with one placeholder. Booleans share
     * AV_NUMVAL with numbers.
     */
    private void appendAttributeSelectors(List attributes, boolean fetchCategory,
            boolean fetchStoreLabels,
            StringBuffer query) {
        if (attributes != null) {
            Iterator i = attributes.iterator();
            while (i.hasNext()) {
                Attribute a = (Attribute) i.next();
                switch (a.getType().getId()) {
                    case Attributes.TEXT_TYPE_ID:
                        query.append("AV_");
                        query.append(a.getId());
                        query.append(".AV_TEXTVAL AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                    case Attributes.LITERAL_TYPE_ID:
                        query.append("LV_");
                        query.append(a.getId());
                        query.append(".LV_VALUE AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                    case Attributes.NUMBER_TYPE_ID:
                        query.append("AV_");
                        query.append(a.getId());
                        query.append(".AV_NUMVAL AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                    case Attributes.BOOLEAN_TYPE_ID:
                        query.append("AV_");
                        query.append(a.getId());
                        query.append(".AV_NUMVAL AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                    case Attributes.BINARY_TYPE_ID:
                        query.append("B_");
                        query.append(a.getId());
                        query.append(".B_TYPE AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                    case Attributes.ATTRIBUTESET_TYPE_ID:
                        query
                                .append("(SELECT AS_ID FROM ATTRIBUTESETS WHERE AS_PRODUCT = P_ID AND AS_ATTRIBUTE = ?) AS ATT_");
                        query.append(a.getId());
                        query.append(", ");
                        break;
                }
            }
        }
        // The category and label columns are added last, so their order relative to the attribute
        // columns does not matter. They are read by name.
        if (fetchCategory) {
            query.append("PC_CATEGORY, ");
        }
        if (fetchStoreLabels) {
            query.append("SL_DATE, ");
        }
    }

    /**
     * Binds the attribute id for each attribute-set subquery in list order, which is the order
     * appendAttributeSelectors wrote them. That method matches by type id while this one uses type
     * equality, so both tests must select the same attributes.
     */
    private int setSubSelectParameters(List attributes, PreparedStatement ps,
            int posIndex)
            throws SQLException {
        if (attributes != null) {
            Iterator i = attributes.iterator();
            while (i.hasNext()) {
                Attribute a = (Attribute) i.next();
                if (a.getType().equals(Attributes.ATTRIBUTESET_TYPE)) {
                    logger.debug(new StringBuffer("Binding variable ").append(
                            posIndex).append(" to attribute ").append(a.getId())
                            .toString());
                    ps.setInt(posIndex++, a.getId());
                }
            }
            return (posIndex);
        } else {
            return (posIndex);
        }
    }

    /**
     * Every fetched attribute, attribute sets included, gets a LEFT JOIN on ATTRIBUTEVALS aliased
     * AV_<id> with one placeholder for the attribute id. The join is LEFT so that products without
     * a value still appear. Literal attributes add a LITERALVALS join filtered by language, and
     * binary attributes add a BINARIES join, each with more placeholders.
     */
    private void appendAttributeJoins(List attributes, boolean fetchCategories,
            boolean fetchStoreLabels,
            StringBuffer query) {
        if (attributes != null) {
            Iterator i = attributes.iterator();
            while (i.hasNext()) {
                Attribute a = (Attribute) i.next();
                query
                        .append(" LEFT JOIN ATTRIBUTEVALS AV_");
                query.append(a.getId());
                query.append(" ON AV_");
                query.append(a.getId());
                query.append(".AV_PRODUCT = P_ID AND AV_");
                query.append(a.getId());
                query.append(".AV_ATTRIBUTE = ? ");
                switch (a.getType().getId()) {
                    case Attributes.LITERAL_TYPE_ID:
                        query
                                .append(" LEFT JOIN LITERALVALS LV_");
                        query.append(a.getId());
                        query.append(" ON LV_");
                        query.append(a.getId());
                        query.append(".LV_LITERAL = AV_");
                        query.append(a.getId());
                        query.append(".AV_LITERALVAL_LIT AND LV_");
                        query.append(a.getId());
                        query.append(".LV_LANG = ? ");
                        break;
                    case Attributes.BINARY_TYPE_ID:
                        query
                                .append(" LEFT JOIN BINARIES B_");
                        query.append(a.getId());
                        query
                                .append(" ON B_ATTRIBUTE = ? AND B_PRODUCT = P_ID ");
                        break;
                }
            }
        }
        // The join is LEFT, so products without a category link still appear, with PC_CATEGORY
        // NULL read as categoryId 0.
        if (fetchCategories) {
            query
                    .append(" LEFT JOIN PRODUCTCATEGORIES ON PC_PRODUCT = P_ID ");
        }
        if (fetchStoreLabels) {
            // This is an inner join with a placeholder that setJoinParameters fills from store, so
            // when fetchStoreLabels is true a non-null store must be passed too.
            query
                    .append(" JOIN STORELABELS ON SL_PRODUCT = P_ID AND SL_STORE = ?");
        }
    }

    /**
     * Mirrors appendAttributeJoins attribute by attribute: the AV_ join id first, then the
     * language id for literals or the attribute id again for binaries. The store id for the label
     * join comes last.
     */
    private int setJoinParameters(List attributes, Store store,
            PreparedStatement ps,
            int posIndex) throws SQLException {
        if (attributes != null) {
            Iterator i = attributes.iterator();
            while (i.hasNext()) {
                Attribute a = (Attribute) i.next();
                logger.debug(new StringBuffer(
                        "Binding variable ").append(posIndex)
                        .append(" to attribute ").append(a.getId())
                        .toString());
                ps.setInt(posIndex++, a.getId());
                switch (a.getType().getId()) {
                    case Attributes.LITERAL_TYPE_ID:
                        logger.debug(new StringBuffer(
                                "Binding variable ").append(posIndex)
                                .append(" to language ").append(
                                        pi.getDisplayLanguage().getId())
                                .toString());
                        // Literal values are joined in pi's current display language, so the same
                        // query can return different text after the language changes.
                        ps.setInt(posIndex++, pi.getDisplayLanguage()
                                .getId());
                        break;
                    case Attributes.BINARY_TYPE_ID:
                        logger.debug(new StringBuffer(
                                "Binding variable ").append(posIndex)
                                .append(" to binary attribute ").append(a.getId())
                                .toString());
                        ps.setInt(posIndex++, a.getId());
                        break;
                }
            }
        }
        if (store != null) {
            // Binds the store only when one is given, matching the label join that is written only
            // when fetchStoreLabels is set.
            ps.setInt(posIndex++, store.getStoreid());
        }
        return (posIndex);
    }

    /**
     * Appends the filters in a fixed order: ids, modified date, unlabelled-for-store, categories,
     * visibility, active flag, search terms, change log. firstCondition decides whether the next
     * fragment starts with WHERE or AND. setWhereParameters binds the placeholders in the same
     * order, so the two methods must change together.
     */
    private void appendWhere(List categories, Collection productIds,
            List searchTerms,
            int visibility, Date modifiedDate, Store labelStore,
            Date logStartDate, Date logEndDate, String[] users, int logType,
            StringBuffer query, boolean searchChildren, int active) {

        boolean firstCondition = true;
        // One placeholder per id. Three ids give "P_ID IN (?,?,?) ".
        if (productIds != null) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query.append("P_ID IN (");
            for (int i = 0; i < productIds.size(); i++) {
                if (i != 0) {
                    query.append(",");
                }
                query.append("?");
            }
            query.append(") ");
        }
        if (modifiedDate != null) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query.append("P_MODIFIED > ? ");
        }

        // Keeps products never labelled for the store, or modified after that store's latest label
        // date for the product. The store id appears twice, and setWhereParameters binds it twice.
        if (labelStore != null) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query
                    .append("(P_ID NOT IN (SELECT SL_PRODUCT FROM STORELABELS WHERE SL_STORE = ?) OR P_MODIFIED > (SELECT MAX(SL_DATE) FROM STORELABELS WHERE SL_STORE = ? AND SL_PRODUCT = P_ID)) ");
        }

        if ((categories != null) && !categories.isEmpty()) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            // A CONNECT BY query walks down from every given category through C_PARENT, so
            // products in any descendant match too. Without searchChildren only direct PC_CATEGORY
            // links match.
            if (searchChildren) {
                query
                        .append("P_ID IN (SELECT PC_PRODUCT FROM PRODUCTCATEGORIES WHERE PC_CATEGORY IN (SELECT C.C_ID FROM CATEGORIES C CONNECT BY PRIOR C.C_ID=C.C_PARENT START WITH ");

                int counter = 0;
                Iterator i = categories.iterator();
                while (i.hasNext()) {
                    Category cat = (Category) i.next();
                    if (cat != null) {
                        if (counter > 0) {
                            query.append(" OR ");
                        }
                        query.append("C.C_ID=?");
                    }
                    counter++;
                }
                query.append(")) ");
            } else {
                query.append("P_ID IN (SELECT PC_PRODUCT FROM PRODUCTCATEGORIES WHERE ");

                int counter = 0;
                Iterator i = categories.iterator();
                while (i.hasNext()) {
                    Category cat = (Category) i.next();
                    if (cat != null) {
                        if (counter > 0) {
                            query.append(" OR ");
                        }
                        query.append("PC_CATEGORY = ?");
                    }
                    counter++;
                }
                query.append(") ");
            }
        }
        // VISIBILITY_SORT (-2) means any non-zero mask and binds nothing. -1 means no filter. Any
        // other value is a bit position bound as a mask.
        if (visibility == VISIBILITY_SORT) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query.append("P_VISIBILITY > 0 ");
        } else if (visibility != -1) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query.append("BITAND(P_VISIBILITY, ?) <> 0 ");
        }
        // Filters on the P_ACTIVE column unless PRODUCTS_ALL is given.
        if (active != PRODUCTS_ALL) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query.append("P_ACTIVE = ? ");
        }

        // All terms go inside one pair of parentheses so that their own connectors cannot mix with
        // the AND chain outside. Each term gets a flag telling it whether it is the first term.
        if ((searchTerms != null) && !searchTerms.isEmpty()) {
            query.append(firstCondition ? "WHERE (" : "AND (");
            firstCondition = false;
            int searchIndex = 0;
            for (Iterator i = searchTerms.iterator(); i.hasNext();) {
                SearchTerm term = (SearchTerm) i.next();
                term.appendWhereClause(query, searchIndex == 0);
                searchIndex++;
            }
            query.append(") ");
        }
        // Keeps products that have matching CHANGELOG rows. Attribute and visibility logs filter
        // by their old and new columns, and any other type only requires LOG_PID to be set. Dates
        // and users narrow the subquery in that order.
        if (logType != Reports.NO_LOGS) {
            query.append(firstCondition ? "WHERE " : "AND ");
            firstCondition = false;
            query
                    .append("P_ID IN (SELECT LOG_PID FROM CHANGELOG ");

            // Append log type condition(s)
            switch (logType) {
                case Reports.ATTRIBUTE_LOGS:
                    query
                            .append("WHERE (LOG_ATT_OLD IS NOT NULL OR LOG_ATT_NEW IS NOT NULL) ");
                    break;
                case Reports.VISIBILITY_LOGS:
                    query
                            .append("WHERE (LOG_PVIS_OLD IS NOT NULL OR LOG_PVIS_NEW IS NOT NULL) ");
                    break;
                default:
                    query.append("WHERE LOG_PID IS NOT NULL ");
            }

            // Append date(s)
            if (logStartDate != null) {
                query.append("AND LOG_TIME > ? ");
            }
            if (logEndDate != null) {
                query
                        .append("AND LOG_TIME < (?+1) ");
            }
            if (users != null) {
                logger.debug(new StringBuffer(
                        "users is not null...length=").append(
                        users.length).toString());
                query.append("AND LOG_USER IN (");
                for (int i = 0; i < users.length; i++) {
                    if (i != 0) {
                        query.append(",");
                    }
                    query.append("?");
                }
                query.append(") ");
            }
            query.append(")");
        }
    }

    /**
     * Binds in the exact order appendWhere wrote its placeholders, starting at the position left
     * after the select and join parameters. It returns the next free position.
     */
    private int setWhereParameters(List categories, Collection productIds,
            List searchTerms,
            int visibility, Date modifiedDate, Store labelStore,
            Date logStartDate, Date logEndDate, String[] users, int active, PreparedStatement ps, int posIndex)
            throws SQLException {
        if (productIds != null) {
            for (Iterator i = productIds.iterator(); i.hasNext();) {
                // Product ids must be Integer objects. Any other element type fails the cast with
                // ClassCastException.
                int productId = ((Integer) i.next()).intValue();
                logger.debug(new StringBuffer("Binding parameter ")
                        .append(posIndex).append(" to product ").append(
                                productId).toString());
                ps.setInt(posIndex++, productId);
            }
        }
        if (modifiedDate != null) {
            logger.debug(new StringBuffer("Binding parameter ")
                    .append(posIndex).append(" to date ").append(modifiedDate).toString());
            ps.setTimestamp(posIndex++, new Timestamp(modifiedDate.getTime()));
        }
        if (labelStore != null) {
            logger.debug(new StringBuffer("Binding parameter ")
                    .append(posIndex).append(" to store ").append(labelStore.getStoreid()).toString());
            ps.setInt(posIndex++, labelStore.getStoreid());
            logger.debug(new StringBuffer("Binding parameter ")
                    .append(posIndex).append(" to store ").append(labelStore.getStoreid()).toString());
            // The store id is bound twice, once for the NOT IN subquery and once for the
            // MAX(SL_DATE) subquery.
            ps.setInt(posIndex++, labelStore.getStoreid());
        }

        if ((categories != null) && !categories.isEmpty()) {
            for (Iterator c = categories.iterator(); c.hasNext();) {
                Category cat = (Category) c.next();
                // Null entries are skipped here, just as appendWhere writes no placeholder for
                // them.
                if (cat != null) {
                    logger.debug(new StringBuffer("Binding parameter ")
                            .append(posIndex).append(" to category ").append(
                                    cat.getId()).toString());
                    ps.setInt(posIndex++, cat.getId());
                }
            }
        }

        if ((visibility != -1) && (visibility != VISIBILITY_SORT)) {
            logger.debug(new StringBuffer("Binding parameter ")
                    .append(posIndex).append(" to visibility ").append(
                            visibility).toString());
            // The visibility argument is a bit position. A visibility of 3 binds 2^3 = 8, so the
            // condition becomes BITAND(P_VISIBILITY, 8) <> 0.
            ps.setInt(posIndex++, (int) Math.pow(2d, visibility));
        }
        if (active != PRODUCTS_ALL) {
            logger.debug(new StringBuffer("Binding parameter ")
                    .append(posIndex).append(" to active ").append(active).toString());
            ps.setInt(posIndex++, active);
        }
        if (searchTerms != null) {
            for (Iterator i = searchTerms.iterator(); i.hasNext();) {
                SearchTerm term = (SearchTerm) i.next();
                // Each search term binds its own placeholders and returns the next free position,
                // so terms can take any number of parameters.
                posIndex = term.setWhereParameter(pi, ps, posIndex);
            }
        }
        if (logStartDate != null) {
            // The log dates and users are bound last because appendWhere writes them inside the
            // trailing CHANGELOG subquery.
            ps.setDate(posIndex++, new java.sql.Date(logStartDate.getTime()));
        }
        if (logEndDate != null) {
            ps.setDate(posIndex++, new java.sql.Date(logEndDate.getTime()));
        }
        if (users != null) {
            for (int i = 0; i < users.length; i++) {
                ps.setString(posIndex++, users[i]);
            }
        }
        return (posIndex);
    }

    /**
     * Walks the LinkedMap in insertion order, so the first key is the primary sort. Other keys are
     * positions in the fetched attribute list, not attribute ids: with fetchAttributes [price,
     * name], key 1 gives "ATT_<name id> ASC nulls first". Nulls sort lowest in both directions:
     * first when ascending, last when descending.
     */
    private void appendOrderBy(OrderedMap sortAttributes, List attributes,
            StringBuffer query) {
        boolean isFirst = true;
        for (MapIterator iter = sortAttributes.mapIterator(); iter.hasNext();) {
            iter.next();
            int attributeIndex = ((Integer) iter.getKey()).intValue();
            boolean sortType = ((Boolean) iter.getValue()).booleanValue();

            if (isFirst) {
                query.append(" ORDER BY ");
                isFirst = false;
            } else {
                query.append(" , ");
            }
            if (attributeIndex == Reports.VISIBILITY_SORT) {
                query.append(" P_VISIBILITY");
                query.append((sortType ? " DESC" : " ASC"));
            } else if (attributeIndex == Reports.STATUS_SORT) {
                query.append(" P_ACTIVE");
                query.append((sortType ? " DESC" : " ASC"));
            } else if ((attributeIndex != Reports.NO_SORT)
                    && (attributeIndex != Reports.CATEGORY_SORT)
                    && (attributeIndex != Reports.FULL_CATEGORY_SORT)) {
                query.append(" ATT_");
                query.append(((Attribute) attributes.get(attributeIndex))
                        .getId());
                query
                        .append(sortType ? " DESC nulls last"
                                : " ASC nulls first");
            }
        }
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getAttributeList(int sort, boolean descending,
            int startIndex,
            int numberOfResults) throws StoreException {
        // Sorts the list returned by the attribute registry with AttributeComparator for the given
        // code.
        List attributes = pi.getAttributes().getAttributes();
        int totalResults = attributes.size();

        Collections.sort(attributes, new AttributeComparator(sort));

        // Descending order is produced by reversing the ascending sort, so ties come back in
        // reversed order too.
        if (descending) {
            Collections.reverse(attributes);
        }

        if (numberOfResults != ALL_RESULTS) {
            try {
                // When the page runs past the end, subList throws and the page is cut at the list
                // size. With 25 attributes, startIndex 20 and numberOfResults 10, items 20 to 24
                // are returned.
                attributes = attributes.subList(
                        startIndex, startIndex + numberOfResults);
            } catch (IndexOutOfBoundsException e) {
                attributes = attributes.subList(startIndex, attributes
                        .size());
            }
        }
        return (new ReportResult(totalResults, attributes));
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @param resultLevel
     * @return
     * @throws StoreException
     */
    public ReportResult getCategoryList(int sort, boolean descending, int startIndex, int numberOfResults, int resultLevel)
            throws StoreException {
        // Plain category listing. Counts are skipped, so the counter getters of the returned items
        // must not be called.
        return (getCategoryListWithCounts(sort, descending, startIndex, numberOfResults, false, resultLevel));
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @param getCounts
     * @param level
     * @return
     * @throws StoreException
     */
    public ReportResult getCategoryListWithCounts(int sort, boolean descending, int startIndex, int numberOfResults,
            boolean getCounts, int level)
            throws StoreException {
        // The cache is refreshed before idCache is read directly, so the listing reflects the
        // current categories.
        pi.getCategories().updateCache();
        List categories = new LinkedList();

        Collection allCategories = pi.getCategories().idCache.values();

        // Append categories only of a given level
        if (level != ALL_LEVELS) {
            // Only categories exactly at the requested level are kept. ALL_LEVELS keeps all of
            // them.
            for (Iterator i = allCategories.iterator(); i.hasNext();) {
                Category cat = (Category) i.next();
                if (cat.getLevel() == level) categories.add(cat);
            }
        } else { // Append all Categories
            categories.addAll(allCategories);
        }

        // The total is taken before paging, so it covers all categories at the level.
        int totalResults = categories.size();

        try {
            // A comparator that cannot handle the sort code surfaces as a StoreException.
            Collections.sort(categories, new CategoryComparator(sort, descending));
        } catch (ClassCastException e) {
            throw (new StoreException(e));
        }

        if (numberOfResults != ALL_RESULTS) {
            try {
                // With 25 categories, startIndex 20 and numberOfResults 10, subList(20, 30) throws
                // and the page becomes items 20 to 24.
                categories = categories.subList(startIndex,
                        startIndex + numberOfResults);

            } catch (IndexOutOfBoundsException e) {
                if (!categories.isEmpty()) {
                    categories = categories.subList(startIndex, categories
                            .size());
                }
            }
        }
        // If needed add counters
        List results = new LinkedList();
        if (getCounts) {
            try {
                Connection conn = pi.getConnection();
                PreparedStatement psCountTotal = null;
                PreparedStatement psCountActive = null;
                PreparedStatement psCountVisible = null;
                try {
                // The three statements are prepared once and reused for every category in
                // getCounter, with new parameters set on each use.
                psCountTotal = conn
                        .prepareStatement("SELECT COUNT(PC_PRODUCT) FROM PRODUCTCATEGORIES WHERE PC_CATEGORY = ?");
                psCountActive = conn
                        .prepareStatement("SELECT COUNT(PC_PRODUCT) FROM PRODUCTCATEGORIES JOIN PRODUCTS ON PC_PRODUCT = P_ID WHERE PC_CATEGORY = ? AND P_VISIBILITY <> 0");
                psCountVisible = conn
                        .prepareStatement("SELECT COUNT(PC_PRODUCT) FROM PRODUCTCATEGORIES JOIN PRODUCTS ON PC_PRODUCT = P_ID WHERE PC_CATEGORY = ? AND BITAND(P_VISIBILITY,?) <> 0");

                // Memo shared with getCounter. Counting a parent also stores counts for all of its
                // descendants, so later categories on the page are looked up instead of queried
                // again.
                HashMap categoryCounts = new HashMap();

                Iterator i = categories.iterator();
                while (i.hasNext()) {
                    Category c = (Category) i.next();
                    if (categoryCounts.containsKey(c)) {
                        results.add(new CategoryListItem(c,
                                (CounterListItem) categoryCounts.get(c)));
                    } else {
                        // getCounter fills categoryCounts as it recurses. The putAll afterwards
                        // receives the same map, because the counter holds a reference to it.
                        CounterListItem counter = getCounter(c,
                                psCountTotal, psCountActive, psCountVisible,
                                categoryCounts);
                        categoryCounts.putAll(counter.getCategories());
                        results.add(new CategoryListItem(c, counter));
                    }
                }
                } finally {
                    // Each statement is closed only if it was prepared, so a failure part-way
                    // through preparing still releases the ones already open.
                    if (psCountTotal != null) {
                        psCountTotal.close();
                    }
                    if (psCountActive != null) {
                        psCountActive.close();
                    }
                    if (psCountVisible != null) {
                        psCountVisible.close();
                    }
                }
            } catch (Exception e) {
                throw (new StoreException(e));
            }
        } else {
            for (Iterator i = categories.iterator(); i.hasNext();) {
                Category c = (Category) i.next();
                // Without counts every item gets a null counter.
                results.add(new CategoryListItem(c, null));
            }
        }
        return (new ReportResult(totalResults, results));
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getUserList(int sort, boolean descending, int startIndex, int numberOfResults)
            throws StoreException {

        // Copies the users into an ArrayList so that sorting and reversing do not touch the
        // collection held by the security layer.
        List users = new ArrayList(pi.getSecurity().getUsers());
        int totalResults = users.size();

        Collections.sort(users, new UserComparator(sort));

        if (descending) {
            Collections.reverse(users);
        }

        if (numberOfResults != ALL_RESULTS) {
            // With 12 users, startIndex 10 and numberOfResults 5, 15 is not below 12, so the page
            // is users 10 and 11.
            if (startIndex + numberOfResults < users.size()) {
                users = users.subList(startIndex, startIndex
                        + numberOfResults);
            } else {
                users = users.subList(startIndex, users.size());
            }
        }
        return (new ReportResult(totalResults, users));
    }

    /**
     * Returns counts for a category, taking them from the memo map when it has them. A leaf
     * category is counted by query. A non-leaf category sums its children's counts recursively, so
     * a product linked under two children adds to both.
     */
    private CounterListItem getCounter(Category cat,
            PreparedStatement psCountTotal,
            PreparedStatement psCountActive,
            PreparedStatement psCountVisible,
            HashMap categories)
            throws StoreException {
        try {
            logger.debug(new StringBuffer(
                    "Getting count for category ").append(
                    cat.getFullName()).toString());
            // The memo lookup is keyed by the Category object. A hit skips every query for that
            // subtree.
            if ((categories != null) && categories.containsKey(cat)) {
                return ((CounterListItem) categories.get(cat));
            }
            // Leaf counts come from the shared statements. Only parameter 1 (and parameter 2 for
            // visibility) is reset before each execution.
            if (cat.isLeaf()) {
                int total;
                int active;
                int inactive;
                int[] visible = new int[ProductInformer.VISIBILITY_FLAGS.length];

                // Count Total Products
                psCountTotal.setInt(1, cat.getId());

                ResultSet rs = psCountTotal.executeQuery();
                rs.next();
                total = rs.getInt(1);
                rs.close();

                // Count Active Products
                psCountActive.setInt(1, cat.getId());

                rs = psCountActive.executeQuery();
                rs.next();
                active = rs.getInt(1);
                rs.close();
                // Inactive is derived rather than queried: 10 links with 7 visible products give
                // 3.
                inactive = total - active;
                // Count Products of each Visibility Class
                for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
                    psCountVisible.setInt(1, cat.getId());
                    // Parameter 2 is the mask of the flag's bit position. A flag of 3 binds 8.
                    psCountVisible.setInt(2, (int) Math.pow(2,
                            ProductInformer.VISIBILITY_FLAGS[i]));

                    rs = psCountVisible.executeQuery();
                    rs.next();
                    visible[i] = rs.getInt(1);
                    rs.close();
                }
                CounterListItem result = new CounterListItem(total, active,
                        inactive, visible, categories);
                if (categories != null) {
                    categories.putAll(result.getCategories());
                    // The result is stored under its category so that later lookups for the same
                    // category are served from the map.
                    categories.put(cat, result);
                }
                return (result);
            }
            // Non-leaf Category
            else {
                int total = 0;
                int active = 0;
                int inactive = 0;
                int[] visible = new int[ProductInformer.VISIBILITY_FLAGS.length];
                // Explicitly zeroed, although new int arrays already start at 0.
                for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
                    visible[i] = 0;
                }
                // Count Products for all Child Categories
                Iterator iter = cat.getChildCategories().iterator();
                while (iter.hasNext()) {
                    Category child = (Category) iter.next();
                    // Recursion goes depth-first through getChildCategories and reuses the memo,
                    // so a subtree that was already counted is not queried again.
                    CounterListItem childCounter = getCounter(child,
                            psCountTotal, psCountActive, psCountVisible,
                            categories);
                    if (categories != null) {
                        categories.putAll(childCounter.getCategories());
                        categories.put(child, childCounter);
                    }
                    // The parent's totals are sums of its children's link counts.
                    total += childCounter.getTotalCounter();
                    active += childCounter.getActiveCounter();
                    inactive += childCounter.getInactiveCounter();
                    for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
                        visible[i] += childCounter.getCounter()[i];
                    }
                }
                CounterListItem result = new CounterListItem(total, active,
                        inactive, visible, categories);
                if (categories != null) {
                    categories.putAll(result.getCategories());
                    categories.put(cat, result);
                }
                return (result);
            }
        } catch (Exception e) {
            throw (new StoreException(e));
        }
    }

    public ReportResult getStaticCategoryList(int sort, boolean descending)
            throws StoreException {
        try {
            // Sorts the static category list in place with CategoryComparator. There is no paging,
            // so the total equals the list size.
            List staticCats = pi.getCategories().getStaticCategories();

            Collections.sort(staticCats, new CategoryComparator(sort,
                    descending));

            return (new ReportResult(staticCats.size(), staticCats));
        } catch (Exception e) {
            logger.error(e);
            throw (new StoreException(e));
        }
    }

    public ReportResult getProductSetList(int sort, boolean descending,
            int startIndex,
            int numberOfResults, Integer flagSet) throws StoreException {
        // Named product sets for the given flag set, sorted with ProductSetComparator, reversed
        // for descending order and then paged.
        List productSets = pi.getProducts().getNamedProductSets(false, flagSet);
        int totalResults = productSets.size();

        Collections.sort(productSets, new ProductSetComparator(sort));

        if (descending) {
            Collections.reverse(productSets);
        }

        if (numberOfResults != ALL_RESULTS) {
            // As in getUserList, a page that runs past the end is cut at the list size.
            if (startIndex + numberOfResults < productSets.size()) {
                productSets = productSets.subList(startIndex,
                        startIndex + numberOfResults);
            } else {
                productSets = productSets.subList(startIndex, productSets
                        .size());
            }
        }
        return (new ReportResult(totalResults, productSets));
    }

    /**
     * @param cat
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @param visibility
     * @return
     * @throws StoreException
     */
    public ReportResult getAttributeGroupsList(Category cat, int sort, boolean descending, int startIndex,
            int numberOfResults,
            int visibility) throws StoreException {
        // Attribute groups of cat for the given visibility, sorted with AttributeSetComparator,
        // reversed for descending order and paged the same way as product sets. The total is taken
        // before paging.
        List attributeSets = cat.getAttributeGroups(visibility);
        int totalResults = attributeSets.size();
        Collections.sort(attributeSets, new AttributeSetComparator(sort));

        if (descending) {
            Collections.reverse(attributeSets);
        }
        if (numberOfResults != ALL_RESULTS) {
            if (startIndex + numberOfResults < attributeSets.size()) {
                attributeSets = attributeSets.subList(startIndex,
                        startIndex + numberOfResults);
            } else {
                attributeSets = attributeSets.subList(startIndex,
                        attributeSets.size());
            }
        }
        return (new ReportResult(totalResults, attributeSets));
    }

    /**
     * Glue class to keep shop attributes.
     */
    public class ShopListItem {
        // Shop sorting values
        public static final int SORT_GCODE = 1;
        /**
         * Codes used by appendShopsOrderBy and getStores, which each map a different subset to
         * columns. A code without a mapping falls back to S_GCODE in both.
         */
        public static final int SORT_SNAME = 2;
        public static final int SORT_ADDR = 3;
        public static final int SORT_ZIP = 4;
        public static final int SORT_UPD_KIOSK = 5;
        public static final int SORT_CUSTID = 6;
        public static final int SORT_PHONE = 7;
        public static final int SORT_CENTRAL = 8;
        public static final int SORT_ESHOP = 9;
        public static final int SORT_EMAIL = 10;
        public static final int SORT_LASTLABELS = 11;
        public static final int SORT_USERNAME = 12;
        public static final int SORT_ID = 13;

        private int sid;
        private String compid;
        private String custid;
        private String gcode;
        private String sname;
        private String cname;
        private String addr;
        private String zip;
        private String tel;
        private Date updKiosk;
        private Date updLabels;

        ShopListItem(int sid, String compid, String custid, String gcode,
                String sName, String cName, String addr, String zip,
                String tel, Date updKiosk, Date updLabels) {
            this.sid = sid;
            this.compid = compid;
            this.custid = custid;
            this.gcode = gcode;
            sname = sName;
            cname = cName;
            this.addr = addr;
            this.zip = zip;
            this.tel = tel;
            this.updKiosk = updKiosk;
            this.updLabels = updLabels;
        }

        /**
         * Reads the shop columns by name, so the query must select all of them, S_UPDLABELS
         * included. The shop list queries alias MAX(SL_DATE) under that name.
         */
        ShopListItem(ResultSet rs) throws SQLException {
            this.sid = rs.getInt("S_ID");
            this.compid = rs.getString("S_COMPID");
            this.custid = rs.getString("S_CUSTID");
            this.gcode = rs.getString("S_GCODE");
            this.sname = rs.getString("S_SEARCHNAME");
            this.cname = rs.getString("S_CUSTNAME");
            this.addr = rs.getString("S_CUSTADDR");
            this.zip = rs.getString("S_CUSTZIP");
            this.tel = rs.getString("S_CUSTTEL");
            this.updKiosk = rs.getTimestamp("S_UPDKIOSK");
            this.updLabels = rs.getTimestamp("S_UPDLABELS");
        }

        public int getSid() {
            return sid;
        }

        public String getAddr() {
            return addr;
        }

        public String getCname() {
            return cname;
        }

        public String getCompid() {
            return compid;
        }

        public String getCustid() {
            return custid;
        }

        public String getGcode() {
            return gcode;
        }

        public String getSname() {
            return sname;
        }

        public String getTel() {
            return tel;
        }

        public Date getUpdLabels() {
            return updLabels;
        }

        public String getZip() {
            return zip;
        }

        public Date getUpdKiosk() {
            return updKiosk;
        }
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getShopList(int sort, boolean descending, int startIndex, int numberOfResults)
            throws StoreException {
        // Lists shops except those with the fixed excluded S_GCODE, each with the date of its most
        // recent store label. The page comes from a grouped query and the total from a separate
        // count over SHOPS with the same exclusion.
        try {
            LinkedList results = new LinkedList();
            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer();
            // The LEFT JOIN keeps shops without labels, giving them a NULL S_UPDLABELS. S_USERNAME
            // is in the GROUP BY, although not selected, so that SORT_USERNAME can order by it.
            query.append("SELECT S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME, S_CUSTNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_UPDKIOSK, MAX(SL_DATE) AS S_UPDLABELS FROM SHOPS LEFT JOIN STORELABELS SL ON S_ID = SL_STORE WHERE S_GCODE <> 'COSMOTE' GROUP BY S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME,S_CUSTNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_UPDKIOSK, S_USERNAME");

            appendShopsOrderBy(sort, descending, query);

            logger.debug(new StringBuffer("query is ").append(
                    query.toString()).toString());
            PreparedStatement ps = conn.prepareStatement(query
                    .toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            ResultSet rs = ps.executeQuery();
            // Paging works as in the log lists: start at row startIndex + 1 and read
            // numberOfResults rows, or all rows for -1.
            if (rs.absolute(startIndex + 1)) {
                do {
                    // Create new list item
                    ShopListItem sli = new ShopListItem(rs);
                    results.add(sli);
                } while (((numberOfResults == -1) || (--numberOfResults > 0))
                        && rs.next());
            }
            ps.close();

            int totalResults = 0;
            StringBuffer sqlCountResults = new StringBuffer();
            // Grouping by S_ID yields one row per shop, so a plain count of SHOPS with the same
            // exclusion matches the number of grouped rows.
            sqlCountResults.append("SELECT count(*) FROM SHOPS WHERE S_GCODE <> 'COSMOTE'");

            logger.debug(new StringBuffer("SQL TOTALS ==> ")
                    .append(sqlCountResults).toString());
            PreparedStatement psCount = conn.prepareStatement(sqlCountResults
                    .toString());
            ResultSet rsCount = psCount.executeQuery();
            rsCount.next();
            totalResults = rsCount.getInt(1);
            psCount.close();
            return (new ReportResult(totalResults, results));
        } catch (SQLException e) {
            throw (new StoreException(e));
        }
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @param fromDate
     * @param endDate
     * @return
     * @throws StoreException
     */
    public ReportResult getStoreLabelsList(int sort, boolean descending, int startIndex, int numberOfResults,
            String fromDate, String endDate)
            throws StoreException {
        // Lists shops whose S_GCODE does not appear among the shops that have labels dated inside
        // the optional range. Such shops therefore have no labels in the range. Each row still
        // carries the shop's latest label date overall.
        try {
            LinkedList results = new LinkedList();
            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer();
            query.append("SELECT S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME, S_CUSTNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_UPDKIOSK, MAX(SL_DATE) AS S_UPDLABELS FROM SHOPS LEFT JOIN STORELABELS SL ON S_ID = SL_STORE ");
            query.append("WHERE S_GCODE NOT IN (SELECT DISTINCT(S.S_GCODE) FROM SHOPS S JOIN STORELABELS SL ON S.S_ID = SL.SL_STORE ");
            boolean isFirst = true;
            if (fromDate != null && !fromDate.equals("")) {
                // Dates are strings in DD/MM/YYYY form. An empty or null string drops that bound.
                query.append("WHERE SL_DATE >= TO_DATE(?,'DD/MM/YYYY') ");
                isFirst = false;
            }
            if (endDate != null && !endDate.equals("")) {
                if (isFirst) {
                    query.append("WHERE");
                } else {
                    query.append("AND");
                }
                // Adding 1 to the parsed end date makes the end day inclusive: labels up to the
                // end of that day match.
                query.append(" SL_DATE < TO_DATE(?,'DD/MM/YYYY') + 1");
            }
            query.append(")");
            query.append(" AND S_GCODE <> 'COSMOTE'");
            query.append(" GROUP BY S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME,S_CUSTNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_UPDKIOSK, S_USERNAME");
            appendShopsOrderBy(sort, descending, query);

            logger.debug(new StringBuffer("query is ").append(
                    query.toString()).toString());
            PreparedStatement ps = conn.prepareStatement(query
                    .toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            int posIndex = 1;
            // Both bounds are bound only when present, matching the conditional placeholders
            // above.
            if (fromDate != null && !fromDate.equals("")) {
                ps.setString(posIndex++, fromDate);
            }
            if (endDate != null && !endDate.equals("")) {
                ps.setString(posIndex++, endDate);
            }

            ResultSet rs = ps.executeQuery();
            if (rs.absolute(startIndex + 1)) {
                do {
                    // Create new list item
                    ShopListItem sli = new ShopListItem(rs);
                    results.add(sli);
                } while (((numberOfResults == -1) || (--numberOfResults > 0))
                        && rs.next());
            }
            ps.close();

            int totalResults = 0;
            StringBuffer sqlCountResults = new StringBuffer();
            // The count repeats the same NOT IN subquery and the same optional bounds, so it must
            // be changed together with the page query.
            sqlCountResults.append("SELECT count(S_ID) FROM SHOPS ");
            sqlCountResults.append("WHERE S_GCODE NOT IN (SELECT DISTINCT(S.S_GCODE) FROM SHOPS S JOIN STORELABELS SL ON S.S_ID = SL.SL_STORE ");
            isFirst = true;
            if (fromDate != null && !fromDate.equals("")) {
                sqlCountResults.append("WHERE SL_DATE >= TO_DATE(?,'DD/MM/YYYY')");
                isFirst = false;
            }
            if (endDate != null && !endDate.equals("")) {
                if (isFirst) {
                    sqlCountResults.append(" WHERE");
                } else {
                    sqlCountResults.append(" AND");
                }
                sqlCountResults.append(" SL_DATE < TO_DATE(?,'DD/MM/YYYY') + 1");
            }
            sqlCountResults.append(")");
            sqlCountResults.append(" AND S_GCODE <> 'COSMOTE'");

            logger.debug(new StringBuffer("SQL TOTALS ==> ").append(sqlCountResults).toString());
            PreparedStatement psCount = conn.prepareStatement(sqlCountResults.toString());
            posIndex = 1;
            if (fromDate != null && !fromDate.equals("")) {
                psCount.setString(posIndex++, fromDate);
            }
            if (endDate != null && !endDate.equals("")) {
                psCount.setString(posIndex++, endDate);
            }
            ResultSet rsCount = psCount.executeQuery();
            rsCount.next();
            totalResults = rsCount.getInt(1);
            psCount.close();
            return (new ReportResult(totalResults, results));
        } catch (SQLException e) {
            throw (new StoreException(e));
        }
    }

    /**
     * Maps shop sort codes to columns. Unmapped codes such as SORT_CUSTID sort by S_GCODE. NULLS
     * LAST applies in both directions, so shops never labelled stay at the bottom when sorting by
     * S_UPDLABELS.
     */
    private void appendShopsOrderBy(int sort, boolean descending, StringBuffer query) {
        if (sort != NO_SORT) {
            query.append(" ORDER BY ");
            switch (sort) {
                case Reports.ShopListItem.SORT_GCODE:
                    query.append("S_GCODE");
                    break;
                case Reports.ShopListItem.SORT_SNAME:
                    query.append("S_SEARCHNAME");
                    break;
                case Reports.ShopListItem.SORT_ADDR:
                    query.append("S_CUSTADDR");
                    break;
                case Reports.ShopListItem.SORT_ZIP:
                    query.append("S_CUSTZIP");
                    break;
                case Reports.ShopListItem.SORT_UPD_KIOSK:
                    query.append("S_UPDKIOSK");
                    break;
                case Reports.ShopListItem.SORT_LASTLABELS:
                    query.append("S_UPDLABELS");
                    break;
                case Reports.ShopListItem.SORT_USERNAME:
                    query.append("S_USERNAME");
                    break;
                case Reports.ShopListItem.SORT_ID:
                    query.append("S_ID");
                    break;
                default:
                    query.append("S_GCODE");
            }
            if (descending) {
                query.append(" DESC NULLS LAST");
            } else {
                query.append(" ASC NULLS LAST");
            }
        }
    }

    /**
     * @param category
     * @param manufacturers
     * @return
     * @throws StoreException
     */
    public ProductWithRelated[] getProductListWithRelated(Category category, int[] manufacturers)
            throws StoreException {
        // Builds one ProductWithRelated per product and related-product pair, for visible products
        // in one category whose manufacturer literal is among the given ids. Rows are ordered by
        // manufacturer name, then product name.
        ArrayList results = new ArrayList();
        String manufacturerIds = "";
        boolean isFirst = true;
        // The ids come from an int array, so only numbers are concatenated into the SQL text. Two
        // ids give "3, 8".
        for (int i = 0; i < manufacturers.length; i++) {
            if (isFirst)
                isFirst = false;
            else
                manufacturerIds += ", ";

            manufacturerIds += manufacturers[i];
        }

        try {
            Connection conn = pi.getConnection();
            // The left joins to PRODUCTSETS and PSPRODUCTS on the "related" attribute yield one
            // row per related product. A product without related products still appears once, with
            // a NULL pp_product.
            PreparedStatement ps = conn.prepareStatement(
                    "select " +
                            "  (select lv.lv_value from literalvals lv where lv.lv_literal = av.av_literalval_lit and lv_lang = ?) as man, "
                            +
                            "  (select lv.lv_value from literalvals lv where lv.lv_literal = av1.av_literalval_lit and lv_lang = ?) as name, "
                            +
                            "  p.*, " +
                            "  pp.pp_product," +
                            "  av.av_literalval_lit as manId from products p join attributevals av on av.av_product = p.p_id and av.av_attribute = ? " +
                            " and av.av_literalval_lit in (" + manufacturerIds + ") " +
                            "join attributevals av1 on av1.av_product = p.p_id and av1.av_attribute = ? "
                            +
                            "left join productsets ps on ps.ps_product = p.p_id and ps.ps_attribute = ? " +
                            "left join psproducts pp on pp.pp_productset = ps.ps_id " +
                            "where " +
                            "  P_ID IN ( SELECT PC_PRODUCT  FROM PRODUCTCATEGORIES  WHERE PC_CATEGORY = ? ) "
                            +
                            "  and not p.p_visibility = 0 " +
                            "order by man,name");
            // Positions 1 and 2 are the display language for the manufacturer and name lookups.
            // Positions 3 to 5 are the manufacturer, name and related attribute ids, and 6 is the
            // category.
            ps.setInt(1, pi.getDisplayLanguage().getId());
            ps.setInt(2, pi.getDisplayLanguage().getId());
            ps.setInt(3, pi.getAttributes().getAttribute("manufacturer")
                    .getId());
            ps.setInt(4, pi.getAttributes().getAttribute("name").getId());
            ps.setInt(5, pi.getAttributes().getAttribute("related").getId());
            ps.setInt(6, category.getId());
            ResultSet rs = ps.executeQuery();
            // pp_product is read as a string, so a missing related product is passed on as null.
            while (rs.next()) {
                results.add(new ProductWithRelated(pi, rs.getString("man"), rs
                        .getString("name"),
                        rs.getInt("p_id"), rs.getString("pp_product"), rs
                                .getInt("manId")));
            }
            ps.close();
        } catch (SQLException e) {
            throw (new StoreException(e));
        }

        return ((ProductWithRelated[]) results.toArray(new ProductWithRelated[0]));
    }

    /**
     * Returns the first 5 active products flagged by the best_seller search term, taken from the
     * category's subtree or from all categories when categoryId is 0 or less. Sort key 0 is the
     * first fetched attribute, price, in descending order. Visibility 1 binds the mask 2.
     */
    public ReportResult getBestSellers(int categoryId) throws StoreException {
        LinkedList attributeList = new LinkedList();
        Attribute aName = pi.getAttributes().getAttribute("name");
        Attribute aPrice = pi.getAttributes().getAttribute("price");
        Attribute aBSeller = pi.getAttributes().getAttribute("best_seller");
        Attribute aImage = pi.getAttributes().getAttribute("image");
        Attribute aDescription = pi.getAttributes().getAttribute("description");
        Category cat = categoryId > 0 ? pi.getCategories().getCategory(categoryId) : null;
        attributeList.add(aPrice);
        attributeList.add(aName);
        attributeList.add(aBSeller);
        attributeList.add(aImage);
        attributeList.add(aDescription);
        SearchTerm st1 = new SearchTerm(aBSeller, true);
        LinkedList sTerms = new LinkedList();
        sTerms.add(st1);
        // The call goes through pi.getReports() rather than this instance, so the list is built by
        // whichever Reports pi holds. Because categories are fetched, a product linked to several
        // categories can take more than one of the 5 places.
        ReportResult result =
                pi.getReports().getProductListFromCategorySearch(cat,
                        sTerms,
                        1,
                        attributeList, true,
                        0, true, 0, 5, true, PRODUCTS_ACTIVE);
        return (result);
    }

    /**
     * Same shape as getBestSellers, using the coming_soon attribute. Visibility 6 binds the mask
     * 64.
     */
    public ReportResult getComingSoonProducts(int categoryId) throws StoreException {
        LinkedList attributeList = new LinkedList();
        Attribute aName = pi.getAttributes().getAttribute("name");
        Attribute aPrice = pi.getAttributes().getAttribute("price");
        Attribute aCSoon = pi.getAttributes().getAttribute("coming_soon");
        Attribute aImage = pi.getAttributes().getAttribute("image");
        Attribute aDescription = pi.getAttributes().getAttribute("description");
        Category cat = categoryId > 0 ? pi.getCategories().getCategory(categoryId) : null;
        attributeList.add(aPrice);
        attributeList.add(aName);
        attributeList.add(aCSoon);
        attributeList.add(aImage);
        attributeList.add(aDescription);
        SearchTerm st = new SearchTerm(aCSoon, true);
        LinkedList sTerms = new LinkedList();
        sTerms.add(st);
        ReportResult result =
                pi.getReports().getProductListFromCategorySearch(cat,
                        sTerms,
                        6,
                        attributeList, true,
                        0, true, 0, 5, true, PRODUCTS_ACTIVE);
        return (result);
    }

    /**
     * Same shape as getBestSellers, using the "new" attribute, visibility 1 and up to 5 products.
     */
    public ReportResult getNewProducts(int categoryId) throws StoreException {
        LinkedList attributeList = new LinkedList();
        Attribute aName = pi.getAttributes().getAttribute("name");
        Attribute aPrice = pi.getAttributes().getAttribute("price");
        Attribute aCSoon = pi.getAttributes().getAttribute("new");
        Attribute aImage = pi.getAttributes().getAttribute("image");
        Attribute aDescription = pi.getAttributes().getAttribute("description");
        Category cat = categoryId > 0 ? pi.getCategories().getCategory(categoryId) : null;
        attributeList.add(aPrice);
        attributeList.add(aName);
        attributeList.add(aCSoon);
        attributeList.add(aImage);
        attributeList.add(aDescription);
        SearchTerm st = new SearchTerm(aCSoon, true);
        LinkedList sTerms = new LinkedList();
        sTerms.add(st);
        ReportResult result =
                pi.getReports().getProductListFromCategorySearch(cat,
                        sTerms,
                        1,
                        attributeList, true,
                        0, true, 0, 5, true, PRODUCTS_ACTIVE);
        return (result);
    }

    /**
     * Same shape as getBestSellers, using the bazaar attribute, but numberOfResults 1 returns at
     * most one product.
     */
    public ReportResult getBazaarProducts(int categoryId) throws StoreException {
        LinkedList attributeList = new LinkedList();
        Attribute aName = pi.getAttributes().getAttribute("name");
        Attribute aPrice = pi.getAttributes().getAttribute("price");
        Attribute aBazaar = pi.getAttributes().getAttribute("bazaar");
        Attribute aImage = pi.getAttributes().getAttribute("image");
        Attribute aDescription = pi.getAttributes().getAttribute("description");
        Category cat = categoryId > 0 ? pi.getCategories().getCategory(categoryId) : null;
        attributeList.add(aPrice);
        attributeList.add(aName);
        attributeList.add(aBazaar);
        attributeList.add(aImage);
        attributeList.add(aDescription);
        SearchTerm st = new SearchTerm(aBazaar, true);
        LinkedList sTerms = new LinkedList();
        sTerms.add(st);
        ReportResult result =
                pi.getReports().getProductListFromCategorySearch(cat,
                        sTerms,
                        1,
                        attributeList, true,
                        0, true, 0, 1, true, PRODUCTS_ACTIVE);
        return (result);
    }

    /**
     * @param sort
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getStores(int sort, boolean descending, int startIndex, int numberOfResults)
            throws StoreException {
        // The short form always passes STORE_TYPE_GERMANOS as the store type.
        return (getStores(sort, STORE_TYPE_GERMANOS, descending, startIndex, numberOfResults));
    }

    /**
     * @param sort
     * @param type
     * @param descending
     * @param startIndex
     * @param numberOfResults
     * @return
     * @throws StoreException
     */
    public ReportResult getStores(int sort, int type, boolean descending, int startIndex, int numberOfResults)
            throws StoreException {

        try {
            Connection conn = pi.getConnection();

            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM SHOPS");
            // The type picks the S_GCODE filter. STORE_TYPE_ALL and unknown types add none.
            switch (type) {
                case STORE_TYPE_GERMANOS:
                    sql.append(" WHERE S_GCODE <> 'COSMOTE'");
                    break;
                case STORE_TYPE_COSMOTE:
                    sql.append(" WHERE S_GCODE = 'COSMOTE'");
                    break;
            }

            StringBuffer orderBy = new StringBuffer();
            // This mapping differs from appendShopsOrderBy: it covers the customer id, phone,
            // central, e-shop and e-mail codes but not SORT_UPD_KIOSK or SORT_LASTLABELS, and it
            // has no NULLS clause.
            if (sort != NO_SORT) {
                orderBy.append(" ORDER BY");
                switch (sort) {
                    case Reports.ShopListItem.SORT_SNAME:
                        orderBy.append(" S_SEARCHNAME");
                        break;
                    case Reports.ShopListItem.SORT_ADDR:
                        orderBy.append(" S_CUSTADDR");
                        break;
                    case Reports.ShopListItem.SORT_ZIP:
                        orderBy.append(" S_CUSTZIP");
                        break;
                    case Reports.ShopListItem.SORT_CUSTID:
                        orderBy.append(" S_CUSTID");
                        break;
                    case Reports.ShopListItem.SORT_PHONE:
                        orderBy.append(" S_CUSTTEL");
                        break;
                    case Reports.ShopListItem.SORT_CENTRAL:
                        orderBy.append(" IS_CENTRAL");
                        break;
                    case Reports.ShopListItem.SORT_ESHOP:
                        orderBy.append(" IS_ESHOP");
                        break;
                    case Reports.ShopListItem.SORT_EMAIL:
                        orderBy.append(" S_EMAIL");
                        break;
                    case Reports.ShopListItem.SORT_USERNAME:
                        orderBy.append(" S_USERNAME");
                        break;
                    case Reports.ShopListItem.SORT_ID:
                        orderBy.append(" S_ID");
                        break;
                    default:
                        orderBy.append(" S_GCODE");
                }
                if (descending) {
                    orderBy.append(" DESC");
                } else {
                    orderBy.append(" ASC");
                }
                sql.append(orderBy.toString());
            }

            PreparedStatement ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            if (rs.absolute(startIndex + 1)) {
                do {
                    // Rows become Store objects built from the whole SELECT * row, not
                    // ShopListItem.
                    results.add(new Store(pi, rs));
                } while (((numberOfResults == -1) || (--numberOfResults > 0))
                        && rs.next());
            }
            ps.close();

            int totalResults = 0;
            StringBuffer sqlCountResults = new StringBuffer();
            // The count repeats the same type filter, so the total matches the filtered list.
            sqlCountResults.append("SELECT count(*) FROM SHOPS");
            switch (type) {
                case STORE_TYPE_GERMANOS:
                    sqlCountResults.append(" WHERE S_GCODE <> 'COSMOTE'");
                    break;
                case STORE_TYPE_COSMOTE:
                    sqlCountResults.append(" WHERE S_GCODE = 'COSMOTE'");
                    break;
            }
            PreparedStatement psCount = conn.prepareStatement(sqlCountResults
                    .toString());
            ResultSet rsCount = psCount.executeQuery();
            rsCount.next();
            totalResults = rsCount.getInt(1);
            psCount.close();

            return (new ReportResult(totalResults, results));
        } catch (Exception e) {
            throw (new StoreException(e));
        }
    }

}

/*
 * Reads, creates, updates, deletes and reorders rows of FILTERVALUES, the selectable entries of a
 * product filter, over the connection that ProductInformer holds. Every lookup turns rows into
 * FilterValue objects through getByResultSet, and every insert goes through one private
 * insertFilterValue that writes the row, reads it back by the sequence's current value and
 * commits. populateFilterValues fills an empty filter from attribute values already stored on
 * active products in the filter's category. It uses distinct literal texts, distinct free texts or
 * a numeric range cut into equal steps. Deleting values of a literal filter also deletes the
 * Literal objects those rows point to.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.Entity;
import gr.obdarix.pi.Literal;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;
import gr.obdarix.pi.filters.Filter;
import gr.obdarix.pi.filters.FilterValue;
import gr.obdarix.pi.filters.FilterWithChoices;
import gr.obdarix.pi.filters.LiteralFilter;
import gr.obdarix.pi.filters.NumberValues;
import gr.obdarix.pi.filters.NumericFilter;
import gr.obdarix.pi.filters.TextFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Table-specific manager: the column-name getters give the inherited AbstractManager logic its
 * table, id, parent and sort columns, while the methods below run their own SQL against
 * FILTERVALUES.
 */
public class FilterValueManager extends AbstractManager {

    private static final Logger logger = Logger.getLogger(FilterValueManager.class);

    private static final String TABLE_NAME = "FILTERVALUES";
    private static final String COLUMN_ID = "FV_ID";
    private static final String COLUMN_FILTER = "FV_FILTER";
    private static final String COLUMN_MIN = "FV_MIN";
    private static final String COLUMN_MAX = "FV_MAX";
    private static final String COLUMN_TEXT = "FV_TEXT";
    private static final String COLUMN_LITERAL = "FV_LITERAL";
    private static final String COLUMN_ALLSELECTIONS = "FV_ALLSELECTIONS";
    private static final String COLUMN_ALLSELECTIONSALTLITERAL = "FV_ALLSELECTIONSALTLITERAL";
    private static final String COLUMN_NONESELECTION = "FV_NONESELECTION";
    private static final String COLUMN_NONESELECTIONLITERAL = "FV_NONESELECTIONLITERAL";
    private static final String COLUMN_SORT = "FV_SORT";

    /**
     * Source of the shared JDBC connection, the literal store, the display language and the
     * FilterManager; every statement in this class runs on this object's connection.
     */
    private ProductInformer productInformer;

    /**
     * The informer must be set before any other call, since every method reaches the database
     * through it.
     */
    public FilterValueManager(ProductInformer productInformer) {
        super();
        this.productInformer = productInformer;
    }

    /**
     * Delegates to ProductInformer, so it acts on the same connection every statement here uses.
     */
    public void commit() throws StoreException {
        getProductInformer().commitConnection();
    }

    /**
     * Maps the current row of rs to a FilterValue, resolving the three literal ids through the
     * literal store and the parent filter through FilterManager, which costs one more lookup per
     * row.
     */
    public Entity getByResultSet(ResultSet rs) throws SQLException {
        FilterValue filterValue = new FilterValue(getProductInformer());
        try {
            filterValue.setId(rs.getInt(COLUMN_ID));
            filterValue.setAllSelections(rs.getBoolean(COLUMN_ALLSELECTIONS));
            // The all-selections and none-selection columns hold literal ids; rs.getInt returns 0
            // for an SQL NULL, so 0 is what reaches getLiteral for rows without them.
            filterValue.setAlternativeLiteralForAllSelections(getProductInformer().getLiterals().getLiteral(rs.getInt(COLUMN_ALLSELECTIONSALTLITERAL)));
            filterValue.setAlternativeLiteralForNoneSelection(getProductInformer().getLiterals().getLiteral(rs.getInt(COLUMN_NONESELECTIONLITERAL)));
            filterValue.setFilterId(rs.getInt(COLUMN_FILTER));
            filterValue.setLiteral(getProductInformer().getLiterals().getLiteral(rs.getInt(COLUMN_LITERAL)));
            // rs.getDouble returns 0 for NULL, so max is kept only when positive while min is kept
            // from 0 upward; a row with both columns NULL ends up with min 0.0 and no max.
            if (rs.getDouble(COLUMN_MAX) > 0) {
                filterValue.setMax(new Double(rs.getDouble(COLUMN_MAX)));
            }
            if (rs.getDouble(COLUMN_MIN) >= 0) {
                filterValue.setMin(new Double(rs.getDouble(COLUMN_MIN)));
            }
            filterValue.setNoneSelection(rs.getBoolean(COLUMN_NONESELECTION));
            filterValue.setSort(rs.getInt(COLUMN_SORT));
            filterValue.setText(rs.getString(COLUMN_TEXT));

            filterValue.setFilter(getProductInformer().getFilterManager().getFilterById(rs.getInt(COLUMN_FILTER)));
        } catch (StoreException e) {
            logger.error(e.getMessage(), e);
            throw (SQLException) new SQLException(e.getMessage()).initCause(e);
        }
        return filterValue;
    }

    /**
     * Lists the columns in the same order as the constants above; returns a fresh list on each
     * call.
     */
    public List getColumnNames() {
        List results = new LinkedList();
        results.add(COLUMN_ID);
        results.add(COLUMN_FILTER);
        results.add(COLUMN_MIN);
        results.add(COLUMN_MAX);
        results.add(COLUMN_TEXT);
        results.add(COLUMN_LITERAL);
        results.add(COLUMN_ALLSELECTIONS);
        results.add(COLUMN_ALLSELECTIONSALTLITERAL);
        results.add(COLUMN_NONESELECTION);
        results.add(COLUMN_NONESELECTIONLITERAL);
        results.add(COLUMN_SORT);
        return results;
    }

    public Connection getConnection() {
        return getProductInformer().getConnection();
    }

    /**
     * The id column doubles as the description column, so a value's description is its numeric id.
     */
    public String getDescriptionColumnName() {
        return COLUMN_ID;
    }

    public String getIdColumnName() {
        return COLUMN_ID;
    }

    /**
     * FV_FILTER links each value to its owning filter, making the filter the parent for
     * sibling-scoped work such as sort order.
     */
    public String getParentColumnName() {
        return COLUMN_FILTER;
    }

    public String getSortColumnName() {
        return COLUMN_SORT;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns true for any id, with no database check; the same holds for isEditable.
     */
    public boolean isDeletable(int id) {
        return true;
    }

    public boolean isEditable(int id) {
        return true;
    }

    public void rollback() throws StoreException {
        getProductInformer().rollbackConnection();
    }

    public ProductInformer getProductInformer() {
        return productInformer;
    }

    public void setProductInformer(ProductInformer productInformer) {
        this.productInformer = productInformer;
    }

    /**
     * Returns null when no row has the id; the ORDER BY has no effect on a single-row match.
     */
    public FilterValue getFilterValueById(int filterValueId) throws StoreException {
        PreparedStatement pstmt = null;
        try {
            // Only the statement is closed; by JDBC rules closing a statement also closes its
            // ResultSet.
            pstmt = getProductInformer().getConnection().prepareStatement("SELECT * FROM FILTERVALUES FV WHERE FV_ID = ? ORDER BY FV_SORT ASC");
            pstmt.setInt(1, filterValueId);
			
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next()) {
				return null;
			}
            return (FilterValue)getByResultSet(rs);
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Returns every value of the given filter as a new list ordered by FV_SORT ascending; the list
     * is empty when the filter has none.
     */
    public List getFilterValues(FilterWithChoices filterWithChoices) throws StoreException {
        List results = new LinkedList();
        PreparedStatement pstmt = null;
        try {
            pstmt = getProductInformer().getConnection().prepareStatement("SELECT * FROM FILTERVALUES FV WHERE FV_FILTER = ? ORDER BY FV_SORT ASC");
            pstmt.setInt(1, filterWithChoices.getId());
			
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                results.add((FilterValue)getByResultSet(rs));
            }
            return results;
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Same lookup as getFilterValueById without the ordering; used by insertFilterValue to re-read
     * a row it has just written.
     */
    public FilterValue getFilterValuesById(int filterValueId) throws StoreException {
        FilterValue result = null;
        PreparedStatement pstmt = null;
        try {
            pstmt = getProductInformer().getConnection().prepareStatement("SELECT * FROM FILTERVALUES FV WHERE FV_ID = ?");
            pstmt.setInt(1, filterValueId);
			
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                result = (FilterValue)getByResultSet(rs);
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
        return result;
    }

    /**
     * Creates one new Literal per string, stores the string under the display language, and
     * inserts a value pointing at it with sort numbers from 1: for {"Red", "Green"} Red gets sort
     * 1 and Green sort 2.
     */
    public void populateFilterValues(LiteralFilter filter, String[] literalValues) throws StoreException {
        try {
            Literal literal;
            for(int ind = 0; ind < literalValues.length; ind++) {
                String literalString = literalValues[ind];
                literal = getProductInformer().getLiterals().createLiteral();
                literal.insertValue(getProductInformer().getDisplayLanguage(), literalString);

                // insertFilterValue commits after each row, so the final commit below closes out
                // what the loop left pending.
                insertFilterValue(filter, literal, ind+1);
            }
            getProductInformer().commitConnection();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            getProductInformer().rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Seeds a filter only when hasNoValues() is true, so calling it again on a filter that already
     * has values does nothing; the branch follows the id of the attribute's type.
     */
    public void populateFilterValues(Filter filter) throws StoreException {
        logger.debug(new StringBuffer(" => Populating values for attribute <").append(filter.getAttribute().getAttributeName()).append(">").toString());

        int attributeTypeId = filter.getAttribute().getType().getId();
        switch (attributeTypeId) {
            // literal attribute
            case 2: {
                if (filter.hasNoValues()) {
                    // Values come back distinct and alphabetically ordered, so sort numbers follow
                    // alphabetical order starting at 1.
                    List literals = getInitLiteralListFromExistingLookups(filter);
                    int idx = 0;

                    try {
                        Literal literal;
                        for (Iterator i = literals.iterator(); i.hasNext();) {
                            String literalString = (String)i.next();

                            literal = getProductInformer().getLiterals().createLiteral();
                            literal.insertValue(getProductInformer().getDisplayLanguage(), literalString);

                            // Each literal-backed row is inserted with the position of its text in
                            // the sorted list.
                            insertFilterValue((LiteralFilter)filter, literal, idx + 1);

                            idx++;
                        }
                        getProductInformer().commitConnection();
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        getProductInformer().rollbackConnection();
                        throw new StoreException(e);
                    }
                }
                break;
            }
            // numeric attribute: the range is split into six equal steps
            case 3: {
                if (filter.hasNoValues()) {
                    // The aggregate query always yields one row; with no matching products MIN and
                    // MAX read as 0.0, both are non-null and equal, and the range check below
                    // skips insertion.
                    NumberValues nv = getInitNumberListFromExistingLookups(filter);
                    // Needs a strictly positive range; a single distinct number (min equals max)
                    // produces no values.
                    if ((nv.getMinimumValue() != null) && (nv.getMaximumValue() != null) && (nv.getMaximumValue().doubleValue() > nv.getMinimumValue().doubleValue())) {
                        logger.debug(new StringBuffer(" => MinValue <").append(nv.getMinimumValue()).append(">, MaxValue <").append(nv.getMaximumValue()).append(">").toString());

                        // Step width: with six selections and a range from 10 to 70, amount is 10.
                        double amount = (nv.getMaximumValue().doubleValue() - nv.getMinimumValue().doubleValue()) / NumericFilter.NUMBER_OF_SELECTIONS;
                        logger.debug(new StringBuffer(" => Step Amount <").append(amount).append(">").toString());

                        double fromValue, toValue;
                        // Continuing the example, the rows are 10-20, 20-30 and so on up to 60-70
                        // with sorts 1 to 6; each upper bound is the next row's lower bound.
                        for(int i = 0; i < NumericFilter.NUMBER_OF_SELECTIONS; i++) {
                            fromValue = nv.getMinimumValue().doubleValue() + amount*i;
                            toValue = fromValue + amount;
                            try {
                                // Each range row is committed by insertFilterValue as it is
                                // written; there is no commit after the loop.
                                insertFilterValue((NumericFilter)filter, new Double(fromValue), new Double(toValue), i+1);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                getProductInformer().rollbackConnection();
                                throw new StoreException(e);
                            }
                        }
                    }
                }
                break;
            }
            // text attribute
            case 1: {
                if (filter.hasNoValues()) {
                    // Distinct non-null text values in alphabetical order; each becomes one text
                    // row.
                    List textValues = getInitTextListFromExistingLookups(filter);
                    int idx = 0;
                    for (Iterator i = textValues.iterator(); i.hasNext();) {
                        String text = (String)i.next();
                        try {
                            // Sort numbers here start at 0, unlike the literal and numeric
                            // branches, which start at 1.
                            insertFilterValue((TextFilter)filter, text, idx);
                            idx++;
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            getProductInformer().rollbackConnection();
                            throw new StoreException(e);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Common insert behind every public insert method; -1 for any literal id and null for min or
     * max are written as SQL NULL, and the type argument is not written to the table.
     */
    private FilterValue insertFilterValue(int filterId, int type, Number min, Number max, String text, int literalId,
                                          boolean selectAll, int altSelectAllLiteralId, boolean selectNone, int altSelectNoneLiteralId,
                                          int sort)
            throws StoreException {
        FilterValue result = null;
        PreparedStatement pstmt = null;
        // FV_ID is left out of the column list, so the id comes from the database rather than from
        // this code.
        String sql = "INSERT INTO FILTERVALUES ( " +
                " FV_FILTER, " +
                " FV_MIN, " +
                " FV_MAX, " +
                " FV_TEXT, " +
                " FV_LITERAL, " +
                " FV_ALLSELECTIONS, " +
                " FV_ALLSELECTIONSALTLITERAL, " +
                " FV_NONESELECTION, " +
                " FV_NONESELECTIONLITERAL, " +
                " FV_SORT) " +
                "VALUES ( " +
                " ?,?,?,?,?,?,?,?,?,? )";
        logger.debug(sql);
        try {
            pstmt = getProductInformer().getConnection().prepareStatement(sql);
            pstmt.setInt(1, filterId);				
            logger.debug(new StringBuffer("setting in 1 value ").append(filterId).toString());
            if (min == null) {
                pstmt.setNull(2, Types.DOUBLE);
               logger.debug("setting in 2 value null");
            } else {
                pstmt.setDouble(2, min.doubleValue());
               logger.debug(new StringBuffer("setting in 2 value ").append(min.doubleValue()).toString());
            }
	        if (max == null) {
                pstmt.setNull(3, Types.DOUBLE);
               logger.debug("setting in 3 value null");
            } else {
                pstmt.setDouble(3, max.doubleValue());
               logger.debug(new StringBuffer("setting in 3 value ").append(max.doubleValue()).toString());
            }
            // text is passed straight to setString, so callers pass null for non-text rows.
            pstmt.setString(4, text);
           logger.debug(new StringBuffer("setting in 4 value ").append(text).toString());
            if (literalId == -1) {
                pstmt.setNull(5, Types.INTEGER);
               logger.debug("setting in 5 value null");
            } else {
                pstmt.setInt(5, literalId);
               logger.debug(new StringBuffer("setting in 5 value ").append(literalId).toString());
            }
            pstmt.setBoolean(6, selectAll);
           logger.debug(new StringBuffer("setting in 6 value ").append(selectAll).toString());
            if (altSelectAllLiteralId == -1) {
                pstmt.setNull(7, Types.INTEGER);
               logger.debug("setting in 7 value null");
            } else {
                pstmt.setInt(7, altSelectAllLiteralId);
               logger.debug(new StringBuffer("setting in 7 value ").append(altSelectAllLiteralId).toString());
            }
            pstmt.setBoolean(8, selectNone);
           logger.debug(new StringBuffer("setting in 8 value ").append(selectNone).toString());
            if (altSelectNoneLiteralId == -1) {
                pstmt.setNull(9, Types.INTEGER);
               logger.debug("setting in 9 value null");
            } else {
                pstmt.setInt(9, altSelectNoneLiteralId);
               logger.debug(new StringBuffer("setting in 9 value ").append(altSelectNoneLiteralId).toString());
            }
            pstmt.setInt(10, sort);
           logger.debug(new StringBuffer("setting in 10 value ").append(sort).toString());

            pstmt.executeUpdate();
            // The new row is read back by the sequence's current value before the commit, on the
            // same connection that ran the insert; the public wrappers discard the returned
            // object.
            result = getFilterValuesById(getFilterValuesMaxId());
            getProductInformer().commitConnection();
        } catch (StoreException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw e;
        } catch (SQLException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
        return result;
    }

    /**
     * Range row of a numeric filter: min and max set, no text, no literal, neither flag.
     */
    public void insertFilterValue(NumericFilter numericfilter, Number min, Number max, int sort) throws StoreException {
        insertFilterValue(numericfilter.getId(), numericfilter.getType(), min, max, null, -1, false, -1, false, -1, sort);
    }

    /**
     * Marker row for selecting everything; only the alternative literal id and sort are stored,
     * min and max stay NULL.
     */
    public void insertFilterValueSellectAll(NumericFilter numericfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(numericfilter.getId(), numericfilter.getType(), null, null, null, -1, true, alternativeLiteralId, false, -1, sort);
    }

    /**
     * Marker row for the none choice, mirroring the select-all variant with the other flag and
     * literal column set.
     */
    public void insertFilterValueSellectNone(NumericFilter numericfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(numericfilter.getId(), numericfilter.getType(), null, null, null, -1, false, -1, true, alternativeLiteralId, sort);
    }

    /**
     * Plain text row; text goes to FV_TEXT and every literal column is NULL.
     */
    public void insertFilterValue(TextFilter textfilter, String text, int sort) throws StoreException {
        insertFilterValue(textfilter.getId(), textfilter.getType(), null, null, text, -1, false, -1, false, -1, sort);
    }

    public void insertFilterValueSellectAll(TextFilter textfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(textfilter.getId(), textfilter.getType(), null, null, null, -1, true, alternativeLiteralId, false, -1, sort);
    }

    public void insertFilterValueSellectNone(TextFilter textfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(textfilter.getId(), textfilter.getType(), null, null, null, -1, false, -1, true, alternativeLiteralId, sort);
    }

    /**
     * Links the row to an existing Literal by its id, so the Literal must already have an id.
     */
    public void insertFilterValue(LiteralFilter literalfilter, Literal literal, int sort) throws StoreException {
        insertFilterValue(literalfilter.getId(), literalfilter.getType(), null, null, null, literal.getId(), false, -1, false, -1, sort);
    }

    public void insertFilterValueSelectAll(LiteralFilter literalfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(literalfilter.getId(), literalfilter.getType(), null, null, null, -1, true, alternativeLiteralId, false, -1, sort);
    }

    public void insertFilterValueSelectNone(LiteralFilter literalfilter, int alternativeLiteralId, int sort)
            throws StoreException {
        insertFilterValue(literalfilter.getId(), literalfilter.getType(), null, null, null, -1, false, -1, true, alternativeLiteralId, sort);
    }

    /**
     * Package-private helper: distinct literal texts in the display language for the filter's
     * attribute on active products in the filter's category, ordered by text.
     */
    List getInitLiteralListFromExistingLookups(Filter filter) throws StoreException {
        List literals = new LinkedList();

        // Only attribute sets with AS_LITERAL, AS_ATTRIBUTE and AS_PRODUCT all null count, and the
        // product and attribute-set visibility masks must share a bit while the attribute-set mask
        // also has the bit with value 2.
        String sql = "SELECT DISTINCT LV_VALUE " +
                "	FROM ATTRIBUTEVALS AV " +
                "	JOIN ATTRIBUTES A ON AV_ATTRIBUTE = A_ID " +
                "	JOIN PRODUCTS P ON P_ID = AV_PRODUCT " +
                "	JOIN PRODUCTCATEGORIES ON PC_PRODUCT = P_ID " +
                "	JOIN CATEGORIES C ON C_ID = PC_CATEGORY " +
                "	JOIN ATTRIBUTESETS ASET ON ASET.AS_CATEGORY = C_ID " +
                "	JOIN ASATTRIBUTES ASA ON ASA.AA_ATTRIBUTESET = ASET.AS_ID AND ASA.AA_ATTRIBUTE = AV_ATTRIBUTE " +
                "	JOIN LITERALVALS LV ON LV.LV_LITERAL = AV.AV_LITERALVAL_LIT AND LV.LV_LANG = ? " +
                "	WHERE AV_ATTRIBUTE = ? " +
                "	AND AS_LITERAL IS NULL " +
                "	AND AS_ATTRIBUTE IS NULL " +
                "	AND AS_PRODUCT IS NULL " +
                "	AND BITAND(P_VISIBILITY, AA_VISIBILITY) <> 0 " +
                "	AND BITAND(AA_VISIBILITY, 2) <> 0  " +
                "  AND P_ACTIVE = 1 " +
                "	AND C_ID = ? " +
                "	ORDER BY LV_VALUE";

        PreparedStatement ps = null;
        try {
            ps = getProductInformer().getConnection().prepareStatement(sql);
            // Placeholder order is language, attribute, category, matching the order of the ?
            // marks in the query.
            ps.setInt(1, getProductInformer().getDisplayLanguage().getId());
            ps.setInt(2, filter.getAttribute().getId());
            ps.setInt(3, filter.getCategory().getId());

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                literals.add(new String(rs.getString("LV_VALUE")));
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error("Cannot close prepared statement");
                }
            }
        }
        return literals;
    }

    /**
     * Like the literal query but reads AV_TEXTVAL directly, drops nulls, and checks only the
     * product mask for the bit with value 2, not the attribute-set mask.
     */
    List getInitTextListFromExistingLookups(Filter filter) throws StoreException {
        List textValues = new LinkedList();

        String sql = "SELECT DISTINCT AV_TEXTVAL " +
                "	FROM ATTRIBUTEVALS AV " +
                "	JOIN PRODUCTS P ON P_ID = AV_PRODUCT " +
                "	JOIN PRODUCTCATEGORIES ON PC_PRODUCT = P_ID " +
                "	JOIN CATEGORIES C ON C_ID = PC_CATEGORY " +
                "	JOIN ATTRIBUTESETS ASET ON ASET.AS_CATEGORY = C_ID " +
                "	JOIN ASATTRIBUTES ASA ON ASA.AA_ATTRIBUTESET = ASET.AS_ID AND ASA.AA_ATTRIBUTE = AV_ATTRIBUTE " +
                "	WHERE AV_ATTRIBUTE = ? " +
                "	AND AS_LITERAL IS NULL " +
                "	AND AS_ATTRIBUTE IS NULL " +
                "	AND AS_PRODUCT IS NULL " +
                "	AND BITAND(P_VISIBILITY, 2) <> 0  " +
                "  AND P_ACTIVE = 1 " +
                "	AND AV_TEXTVAL IS NOT NULL " +
                "	AND C_ID = ? " +
                "	ORDER BY AV_TEXTVAL";

        PreparedStatement ps = null;
        try {
            ps = getProductInformer().getConnection().prepareStatement(sql);

            // Placeholders are attribute then category.
            ps.setInt(1, filter.getAttribute().getId());
            ps.setInt(2, filter.getCategory().getId());

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                textValues.add(new String(rs.getString("AV_TEXTVAL")));
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error("Cannot close prepared statement");
                }
            }
        }
        return textValues;
    }

    /**
     * Returns a NumberValues whose min and max stay unset only if the query returns no row;
     * otherwise both are set, with NULL aggregates read as 0.0.
     */
    NumberValues getInitNumberListFromExistingLookups(Filter filter) throws StoreException {
        NumberValues numValues = new NumberValues();

        String sql = "SELECT DISTINCT MIN(AV_NUMVAL) AS MINIMUM_NUMBER, MAX(AV_NUMVAL) AS MAXIMUM_NUMBER" +
                "	FROM ATTRIBUTEVALS AV " +
                "	JOIN PRODUCTS P ON P_ID = AV_PRODUCT " +
                "	JOIN PRODUCTCATEGORIES ON PC_PRODUCT = P_ID " +
                "	JOIN CATEGORIES C ON C_ID = PC_CATEGORY " +
                "	JOIN ATTRIBUTESETS ASET ON ASET.AS_CATEGORY = C_ID " +
                "	JOIN ASATTRIBUTES ASA ON ASA.AA_ATTRIBUTESET = ASET.AS_ID AND ASA.AA_ATTRIBUTE = AV_ATTRIBUTE " +
                "	WHERE AV_ATTRIBUTE = ? " +
                "	AND AS_LITERAL IS NULL " +
                "	AND AS_ATTRIBUTE IS NULL " +
                "	AND AS_PRODUCT IS NULL " +
                "	AND BITAND(P_VISIBILITY, 2) <> 0  " +
                "  AND P_ACTIVE = 1 " +
                "	AND AV_NUMVAL IS NOT NULL " +
                "	AND C_ID = ?";

        PreparedStatement ps = null;
        try {
            ps = getProductInformer().getConnection().prepareStatement(sql);
            ps.setInt(1, filter.getAttribute().getId());
            ps.setInt(2, filter.getCategory().getId());

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                numValues.setMinimumValue(new Double(rs.getDouble("MINIMUM_NUMBER")));
                numValues.setMaximumValue(new Double(rs.getDouble("MAXIMUM_NUMBER")));
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error("Cannot close prepared statement");
                }
            }
        }
        return numValues;
    }

    // Id of the row just inserted in this session, taken from the sequence
    private int getFilterValuesMaxId() throws StoreException {
        PreparedStatement pstmt = null;
        try {
            pstmt = getProductInformer().getConnection().prepareStatement("SELECT SEQ_FV_ID.CURRVAL FROM DUAL");
            ResultSet rs = pstmt.executeQuery();

            // The result of next() is not checked; with no row the following getInt throws
            // SQLException, reported as StoreException.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Deletes all values of a filter in one statement and, for literal filters, also the literals
     * they reference, committing once at the end.
     */
    public void deleteFilterValues(Filter filter) throws StoreException {
        PreparedStatement pstmt = null;

        String sql = "DELETE FROM FILTERVALUES WHERE FV_FILTER = ?";
        logger.debug(sql);

        // For deleting the corresponding literals.
        List fValues = null;
        // Values are loaded before the delete because their literal references cannot be read once
        // the rows are gone; this call runs outside the try, so a failure here is thrown before
        // anything is deleted.
        if (filter.getType() == Filter.FILTER_TYPE_LITERAL)
            fValues = getFilterValues((FilterWithChoices)filter);

        try {
            pstmt = getProductInformer().getConnection().prepareStatement(sql);
            pstmt.setInt(1, filter.getId());
            logger.debug(new StringBuffer("delete filter <").append(filter.getId()).append(">").toString());

            pstmt.executeUpdate();

            // Deleting all related literals.
            if (filter.getType() == Filter.FILTER_TYPE_LITERAL) {
                FilterValue fv;
                for (Iterator i = fValues.iterator(); i.hasNext();) {
                    fv = (FilterValue)i.next();

                    deleteFilterValueLiteral(fv);
                }
            }
            // Row delete and literal deletes share this single commit; a StoreException from any
            // literal delete rolls back the connection instead.
            getProductInformer().commitConnection();
        } catch (StoreException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw e;
        } catch (SQLException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Calls delete on each element, which must be a Literal or a ClassCastException is thrown;
     * this method neither commits nor rolls back.
     */
    public void deleteFilterValueLiterals(List literals) throws StoreException {
        Literal literal;
        for (Iterator i = literals.iterator(); i.hasNext();) {
            literal = (Literal)i.next();
            literal.delete();
        }
    }

    /**
     * Deletes one value by its id; the filter argument is used only to decide whether the value's
     * literals go too.
     */
    public void deleteFilterValue(Filter filter, FilterValue filterValue) throws StoreException {
        PreparedStatement pstmt = null;

        String sql = "DELETE FROM FILTERVALUES WHERE FV_ID = ?";
        logger.debug(sql);
        try {
            pstmt = getProductInformer().getConnection().prepareStatement(sql);
            pstmt.setInt(1, filterValue.getId());
            logger.debug(new StringBuffer("setting filterValueId <").append(filterValue.getId()).append(">").toString());

            pstmt.executeUpdate();

            // The row is deleted first, then its literals, and both are committed together below.
            if (filter.getType() == Filter.FILTER_TYPE_LITERAL)
                deleteFilterValueLiteral(filterValue);

            getProductInformer().commitConnection();
        } catch (StoreException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw e;
        } catch (SQLException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Delete all the literals of a filtervalue
     *
     * @param fv The FilterValue object
     * @throws StoreException if anything goes wrong
     */
    private void deleteFilterValueLiteral(FilterValue fv) throws StoreException {
        // The null checks let rows that reference fewer than three literals pass, such as a
        // select-all marker that has only an alternative literal.
        Literal literal;
        literal = fv.getAlternativeLiteralForAllSelections();
        if (literal != null)
            literal.delete();
        literal = fv.getAlternativeLiteralForNoneSelection();
        if (literal != null)
            literal.delete();
        literal = fv.getLiteral();
        if (literal != null)
            literal.delete();
    }

    /**
     * Overwrites min, max and text of one row and, when literalId is positive, updates that
     * literal's values; FV_LITERAL itself is not changed.
     */
    public void updateFilterValue(int filterValueId, Number min, Number max, String text, int literalId, Map newLiteralValues)
            throws StoreException {
        PreparedStatement pstmt = null;
        String sql = "UPDATE FILTERVALUES SET" +
                "   FV_MIN = ?," +
                "   FV_MAX = ?," +
                "   FV_TEXT = ? " +
                " WHERE FV_ID = ?";
        logger.debug(sql);
        try {
            pstmt = getProductInformer().getConnection().prepareStatement(sql);

			if (min == null) {
				pstmt.setNull(1, Types.DOUBLE);
                logger.debug("setting in 1 value null");
			} else {
				pstmt.setDouble(1, min.doubleValue());
                logger.debug(new StringBuffer("setting in 1 value ").append(min.doubleValue()).toString());
			}
			if (max == null) {
				pstmt.setNull(2, Types.DOUBLE);
                logger.debug("setting in 2 value null");
			} else {
				pstmt.setDouble(2, max.doubleValue());
                logger.debug(new StringBuffer("setting in 2 value ").append(max.doubleValue()).toString());
			}
			// An empty string is stored as NULL, the same as a missing text.
			if ((text == null) || text.equals("")) {
                logger.debug("setting in 3 value null");
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, text);
                logger.debug(new StringBuffer("setting in 3 value ").append(text).toString());
			}
            pstmt.setInt(4, filterValueId);
            logger.debug(new StringBuffer("setting in 4 value ").append(filterValueId).toString());

            pstmt.executeUpdate();

            // The literal is rewritten only when it exists and its stored values differ from
            // newLiteralValues, so an unchanged map leads to no literal write.
            if (literalId > 0) {
                Literal literal = getProductInformer().getLiterals().getLiteral(literalId);
                if ((literal != null) && !literal.valuesEqual(newLiteralValues))
                    literal.updateValues(newLiteralValues);
            }

            // Row update and literal update are committed together; a failure in either rolls back
            // the connection.
            getProductInformer().commitConnection();
        } catch (StoreException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw e;
        } catch (SQLException e) {
            getProductInformer().rollbackConnection();
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
    }

    /**
     * Narrows the inherited move to FilterValue arguments; the reordering itself is done by
     * AbstractManager.
     */
    public void moveDown(FilterValue fv) throws StoreException {
        super.moveDown(fv);
    }

    /**
     * Counterpart of moveDown, likewise handled entirely by AbstractManager.
     */
    public void moveUp(FilterValue fv) throws StoreException {
        super.moveUp(fv);
    }
}

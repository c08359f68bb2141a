/*
 * Stores and reads the FILTERS rows that attach an attribute to a category, and turns each row
 * into a typed Filter object. All SQL runs on the connection held by the ProductInformer, and
 * writes end with a commit or a rollback on it. The public createFilter picks a filter type from
 * the attribute's type, and the private one inserts the row and reads it back through getMaxId and
 * getById before committing. Every read maps rows through getByResultSet, which chooses the Filter
 * subclass from F_TYPE. The table and column name getters describe FILTERS to the AbstractManager
 * base, whose getById, moveUp, moveDown, isFirst and isLast this class calls.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.Category;
import gr.obdarix.pi.Entity;
import gr.obdarix.pi.PIConstants;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;
import gr.obdarix.pi.filters.BooleanFilter;
import gr.obdarix.pi.filters.Filter;
import gr.obdarix.pi.filters.FilterValue;
import gr.obdarix.pi.filters.FilterWithChoices;
import gr.obdarix.pi.filters.LiteralFilter;
import gr.obdarix.pi.filters.NumericFilter;
import gr.obdarix.pi.filters.TextFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps no state beyond the ProductInformer, which supplies the connection, commit and rollback,
 * and the attribute and category lookups used while building filters.
 */
public class FilterManager extends AbstractManager implements PIConstants {

    private static final String TABLE_NAME = "FILTERS";

    private static final String COLUMN_ID = "F_ID";

    private static final String COLUMN_CATEGORY = "F_CATEGORY";

    private static final String COLUMN_ATTRIBUTE = "F_ATTRIBUTE";

    private static final String COLUMN_TYPE = "F_TYPE";

    private static final String COLUMN_NUMBEROFSELECTIONS = "F_NUMBEROFSELECTIONS";

    private static final String COLUMN_SORT = "F_SORT";

    private static final String COLUMN_SELECTIONTYPE = "F_SELECTIONTYPE";

    public static final int NO_ID = -1;

    public static int NO_SORT = -1;

    private static final Logger logger = Logger.getLogger(FilterManager.class);

    private ProductInformer pi;

    public FilterManager(ProductInformer pi) {
        this.pi = pi;
    }

    public ProductInformer getPi() {
        return pi;
    }

    public void setPi(ProductInformer pi) {
        this.pi = pi;
    }

    /**
     * Returns null without touching the database when category or attribute is null, or when the
     * attribute type id is anything other than 1 to 4. Type 1 maps to a text filter, 2 to literal,
     * 3 to numeric and 4 to boolean. For example, an attribute of type 3 gives a row whose F_TYPE
     * is FILTER_TYPE_NUMERIC and whose F_NUMBEROFSELECTIONS is NumericFilter.NUMBER_OF_SELECTIONS.
     * Type 4 logs an error but still creates the filter.
     */
    public Filter createFilter(Category category, Attribute attribute, int selectionType, int sort) throws StoreException {
        if ((category != null) && (attribute != null)) {
            // filter types: 1 boolean, 2 numeric, 3 literal, 4 text
            switch (attribute.getType().getId()) {
                case 1:
                    return createFilter(category.getId(), attribute.getId(), Filter.FILTER_TYPE_TEXT, Filter.NO_NUMBER_OF_SELECTIONS, selectionType, sort);
                case 2:
                    return createFilter(category.getId(), attribute.getId(), Filter.FILTER_TYPE_LITERAL, Filter.NO_NUMBER_OF_SELECTIONS, selectionType, sort);
                case 3:
                    return createFilter(category.getId(), attribute.getId(), Filter.FILTER_TYPE_NUMERIC, NumericFilter.NUMBER_OF_SELECTIONS, selectionType, sort);
                case 4:
                    logger.error("Trying to create Boolean Filter. Attribute type is:" + attribute.getName());
                    return createFilter(category.getId(), attribute.getId(), Filter.FILTER_TYPE_BOOLEAN, Filter.NO_NUMBER_OF_SELECTIONS, selectionType, sort);
                case 6: 
                	logger.error("Cannot create Filter. Attribute type is:" + attribute.getType().getId());
                    return null;
                case 7: 
                	logger.error("Cannot create Filter. Attribute type is:" + attribute.getType().getId());
                    return null;
                case 8: 
                	logger.error("Cannot create Filter. Attribute type is:" + attribute.getType().getId());
                    return null;
                default:
                    return null;
            }
        } else {
            logger.error("Cannot create Filter. Category:" + category + ", attribute:" + attribute);
        }
        return null;
    }

    /**
     * Inserts one row with the six given values, then loads it back as a Filter and commits. An
     * SQLException rolls back the insert and is rethrown wrapped in StoreException.
     */
    private Filter createFilter(int categoryId, int attributeId, int filterType, int numberOfSelections, int selectionType, int sort)
            throws StoreException {
        Filter result = null;

        PreparedStatement pstmt = null;
        try {

            pstmt = pi.getConnection().prepareStatement(
                    "INSERT INTO FILTERS (F_CATEGORY, F_ATTRIBUTE, F_TYPE, F_NUMBEROFSELECTIONS, F_SELECTIONTYPE, F_SORT) VALUES (?, ?, ?, ?, ?, ?)");
            pstmt.setInt(1, categoryId);
            pstmt.setInt(2, attributeId);
            pstmt.setInt(3, filterType);
            pstmt.setInt(4, numberOfSelections);
            pstmt.setInt(5, selectionType);
            pstmt.setInt(6, sort);
            pstmt.executeUpdate();
            // Runs on the same connection as the insert and before the commit. CURRVAL of SEQ_F_ID
            // belongs to the session, so it yields the id this connection last drew from the
            // sequence, and the code takes that as the new row's F_ID.
            result = (Filter) getById(getMaxId());
            pi.commitConnection();

        } catch (SQLException e) {
            pi.rollbackConnection();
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
     * The result of rs.next() is not checked; the single value of the DUAL query is read directly.
     * Oracle raises an error if this session has not drawn from the sequence yet, and that reaches
     * the caller as a StoreException.
     */
    public int getMaxId() throws StoreException {
        PreparedStatement pstmt = null;
        try {
            pstmt = pi.getConnection().prepareStatement("SELECT SEQ_F_ID.CURRVAL FROM DUAL");
            ResultSet rs = pstmt.executeQuery();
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
     * Does nothing when no filter has this id. The row delete and the removal of its values share
     * one transaction that is committed at the end, and a failure in either step rolls both back.
     */
    public void deleteFilter(int filterId) throws StoreException {

        // Loaded before the delete so that its type is still known afterwards.
        Filter filter = getFilterById(filterId);
        if (filter != null) {
            PreparedStatement pstmt = null;
            final String sql = "DELETE FROM FILTERS WHERE F_ID = ?";
            logger.debug(sql);
            try {
                pstmt = getPi().getConnection().prepareStatement(sql);
                pstmt.setInt(1, filterId);
                logger.debug("setting filterId <" + filterId + ">");
                int result = pstmt.executeUpdate();
                // Filter values are removed only when exactly one row was deleted and the filter
                // is literal (type 3). The filter was loaded before the delete because its type
                // can no longer be looked up once the row is gone.
                if ((result == 1) && (filter.getType() == Filter.FILTER_TYPE_LITERAL)) {
                    // Delete all filter values
                    getPi().getFilterValueManager().deleteFilterValues(filter);
                }
                getPi().commitConnection();
            } catch (StoreException e) {
                getPi().rollbackConnection();
                logger.error(e.getMessage(), e);
                throw e;
            } catch (SQLException e) {
                getPi().rollbackConnection();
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
    }

    /**
     * Passes the list straight to the filter value manager, which does all the work.
     */
    public void deleteFilterValueLiterals(List literals) throws StoreException {
        getPi().getFilterValueManager().deleteFilterValueLiterals(literals);
    }

    /**
     * Returns the category's filters in ascending F_SORT order, or an empty list when it has none.
     * An entry is null wherever getByResultSet could not build a filter from its row.
     */
    public List getFiltersByCategory(int categoryId) throws StoreException {
        List results = new LinkedList();
        PreparedStatement pstmt = null;
        try {
            pstmt = getPi().getConnection().prepareStatement("SELECT * FROM FILTERS F WHERE F.F_CATEGORY = ? ORDER BY F_SORT ASC");
            pstmt.setInt(1, categoryId);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                Filter filter = (Filter) getByResultSet(rs);
                results.add(filter);
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if (pstmt != null) {
                try {
                    // Closing the statement also closes the ResultSet it produced, so rs needs no
                    // separate close.
                    pstmt.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");

                }
            }
        }
        return results;
    }

    /**
     * Returns null when no row matches. When several rows match, only the one with the lowest
     * F_SORT is returned.
     */
    public Filter getFilterByCategoryAndAttribute(int categoryId, int attributeId) throws StoreException {
        Filter result = null;
        PreparedStatement pstmt = null;
        try {
            pstmt = getPi().getConnection().prepareStatement(
                    "SELECT * FROM FILTERS F " + " WHERE F.F_CATEGORY = ? " + " AND F.F_ATTRIBUTE = ? " + " ORDER BY F_SORT ASC");

            pstmt.setInt(1, categoryId);
            pstmt.setInt(2, attributeId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                result = (Filter) getByResultSet(rs);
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
     * Returns null when no row has this id.
     */
    public Filter getFilterById(int filterId) throws StoreException {
        Filter result = null;
        PreparedStatement pstmt = null;
        try {
            pstmt = getPi().getConnection().prepareStatement("SELECT * FROM FILTERS F WHERE F.F_ID = ?");
            pstmt.setInt(1, filterId);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                result = (Filter) getByResultSet(rs);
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
     * Returns the attribute ids as Integer objects, in the same F_SORT order that
     * getFiltersByCategory uses for the same category.
     */
    public List getFiltersAttributeIdByCategory(int categoryId) throws StoreException {
        List results = new LinkedList();
        PreparedStatement pstmt = null;
        try {
            pstmt = getPi().getConnection().prepareStatement("SELECT F_ATTRIBUTE FROM FILTERS F WHERE F.F_CATEGORY = ? ORDER BY F_SORT ASC");
            pstmt.setInt(1, categoryId);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(new Integer(rs.getInt(COLUMN_ATTRIBUTE)));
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
        return results;
    }

    /**
     * Reads every row of FILTER_VALUES_SEARCH in FVS_SORT order, with no category condition. Each
     * row becomes a FilterValue holding a min/max range.
     */
    public List getPriceFilterValuesForSearch() throws StoreException {
        List results = new LinkedList();
        PreparedStatement pstmt = null;
        try {
            pstmt = getPi().getConnection().prepareStatement("SELECT   * FROM FILTER_VALUES_SEARCH FVS ORDER BY FVS_SORT ASC");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                results.add(getFilterValueForSearchFromResultSet(rs));
            }
        } catch (StoreException e) {
            throw e;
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
        return results;
    }

    /**
     * getDouble returns 0 for an SQL NULL, so a missing bound becomes 0.0 rather than null.
     */
    private Object getFilterValueForSearchFromResultSet(ResultSet rs) throws SQLException, StoreException {
        FilterValue filterValue = new FilterValue(pi);
        filterValue.setId(rs.getInt("FVS_ID"));
        filterValue.setMax(new Double(rs.getDouble("FVS_MAX")));
        filterValue.setMin(new Double(rs.getDouble("FVS_MIN")));
        filterValue.setSort(rs.getInt("FVS_SORT"));
        return filterValue;
    }

    /**
     * Commits whatever is pending on the shared connection, including work done by other managers
     * that use it.
     */
    public void commit() throws StoreException {
        pi.commitConnection();
    }

    /**
     * A StoreException is only logged, so the caller cannot tell whether the filter moved.
     */
    public void moveFilterUp(Filter filter) {
        try {
            moveUp(filter);
        } catch (StoreException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Same as moveFilterUp: a failure is logged and the filter stays where it was.
     */
    public void moveFilterDown(Filter filter) {
        try {
            moveDown(filter);
        } catch (StoreException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Chooses the subclass from F_TYPE and resolves the attribute and category ids through the
     * ProductInformer's lookups. F_NUMBEROFSELECTIONS is never read, and the boolean case skips
     * F_SELECTIONTYPE. An unknown type returns null. Because result is set only after every setter
     * in a case succeeds, any exception while building is logged and null is returned, never a
     * half-built filter.
     */
    public Entity getByResultSet(ResultSet rs) throws SQLException {
        Filter result = null;
        try {
            // An SQLException from reading F_TYPE is caught below as well, so this method does not
            // throw it in practice.
            switch (rs.getInt(COLUMN_TYPE)) {
                case Filter.FILTER_TYPE_BOOLEAN:
                    BooleanFilter booleanFilter = new BooleanFilter();
                    booleanFilter.setPi(getPi());
                    booleanFilter.setId(rs.getInt(COLUMN_ID));
                    booleanFilter.setAttribute(getPi().getAttributes().getAttribute(rs.getInt(COLUMN_ATTRIBUTE)));
                    booleanFilter.setCategory(getPi().getCategories().getCategory(rs.getInt(COLUMN_CATEGORY)));
                    booleanFilter.setSort(rs.getInt(COLUMN_SORT));
                    result = booleanFilter;
                    break;
                case Filter.FILTER_TYPE_LITERAL:
                    LiteralFilter literalFilter = new LiteralFilter();
                    literalFilter.setPi(getPi());
                    literalFilter.setAttribute(getPi().getAttributes().getAttribute(rs.getInt(COLUMN_ATTRIBUTE)));
                    literalFilter.setCategory(getPi().getCategories().getCategory(rs.getInt(COLUMN_CATEGORY)));
                    literalFilter.setId(rs.getInt(COLUMN_ID));
                    literalFilter.setSelectionType(rs.getInt(COLUMN_SELECTIONTYPE));
                    literalFilter.setSort(rs.getInt(COLUMN_SORT));
                    result = literalFilter;
                    break;
                case Filter.FILTER_TYPE_NUMERIC:
                    NumericFilter numericFilter = new NumericFilter();
                    numericFilter.setPi(getPi());
                    numericFilter.setAttribute(getPi().getAttributes().getAttribute(rs.getInt(COLUMN_ATTRIBUTE)));
                    numericFilter.setCategory(getPi().getCategories().getCategory(rs.getInt(COLUMN_CATEGORY)));
                    numericFilter.setId(rs.getInt(COLUMN_ID));
                    numericFilter.setSelectionType(rs.getInt(COLUMN_SELECTIONTYPE));
                    numericFilter.setSort(rs.getInt(COLUMN_SORT));
                    result = numericFilter;
                    break;
                case Filter.FILTER_TYPE_TEXT:
                    TextFilter textFilter = new TextFilter();
                    textFilter.setPi(getPi());
                    textFilter.setAttribute(getPi().getAttributes().getAttribute(rs.getInt(COLUMN_ATTRIBUTE)));
                    textFilter.setCategory(getPi().getCategories().getCategory(rs.getInt(COLUMN_CATEGORY)));
                    textFilter.setId(rs.getInt(COLUMN_ID));
                    textFilter.setSelectionType(rs.getInt(COLUMN_SELECTIONTYPE));
                    textFilter.setSort(rs.getInt(COLUMN_SORT));
                    result = textFilter;
                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Builds a new list on each call, in the order the column constants are declared.
     */
    public List getColumnNames() {
        List results = new LinkedList();
        results.add(COLUMN_ID);
        results.add(COLUMN_CATEGORY);
        results.add(COLUMN_ATTRIBUTE);
        results.add(COLUMN_TYPE);
        results.add(COLUMN_NUMBEROFSELECTIONS);
        results.add(COLUMN_SORT);
        results.add(COLUMN_SELECTIONTYPE);
        return results;
    }

    public Connection getConnection() {
        return pi.getConnection();
    }

    /**
     * FILTERS has no text column, so the id column also serves as the description.
     */
    public String getDescriptionColumnName() {
        return COLUMN_ID;
    }

    public String getIdColumnName() {
        return COLUMN_ID;
    }

    public String getParentColumnName() {
        return COLUMN_CATEGORY;
    }

    public String getSortColumnName() {
        return COLUMN_SORT;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Every id is reported deletable; any check happens in deleteFilter, which skips ids it cannot
     * find.
     */
    public boolean isDeletable(int id) {
        return true;
    }

    /**
     * Every id is reported editable.
     */
    public boolean isEditable(int id) {
        return true;
    }

    /**
     * Rolls back everything pending on the shared connection, not only filter changes.
     */
    public void rollback() throws StoreException {
        pi.rollbackConnection();
    }

    /**
     * Needs a filter whose category is set, since its id selects the group of sort positions
     * compared. A StoreException gives false, so an error looks the same as "not first".
     */
    public boolean isFirst(Filter filter) {
        try {
            return isFirst(filter.getSort(), filter.getCategory().getId());
        } catch (StoreException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Works like isFirst: on a StoreException the filter is reported as not last.
     */
    public boolean isLast(Filter filter) {
        try {
            return isLast(filter.getSort(), filter.getCategory().getId());
        } catch (StoreException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

}

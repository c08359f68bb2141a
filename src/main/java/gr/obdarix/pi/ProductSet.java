package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class <code>ProductSet</code> represents a Product-Set entry of the DB
 * <p/>
 * THis defines a data set of products
 * {@link gr.obdarix.pi.ProductSet}.
 */
public class ProductSet {
    private static final Logger logger =
            Logger.getLogger(ProductSet.class);

    /**
     * initializes a ProductSet with the labels mode
     */
    public static final int PS_LABELS = 1;
    /**
     * initializes a ProductSet with the export mode
     */
    public static final int PS_EXPORT = 2;

    /**
     * Provides access to the product informer
     */
    private ProductInformer pi;

    /**
     * the product set id
     */
    private int id;

    /**
     * A set that contains all the <code>Product</code> objects
     */
    private Set products;

    /**
     * the prodduct set description
     */
    private String description;

    /**
     * the prodduct set active status
     */
    private boolean active;

    /**
     * the starting date of this product set
     */
    private Date startDate;

    /**
     * the ending date of this product set
     */
    private Date endDate;

    /**
     * this object product
     */
    private int productId;
    /**
     * this object attritue
     */
    private int attributeId;

    /**
     * Constructs a new <code>ProductSet</code>, creating it from a <code>ResultSet</code>
     *
     * @param mi the control <code>ProductInformer</code>
     * @param rs a <br><code>ResultSet</code> that holds the product set data.
     * @throws SQLException if a data access error occurs.
     */
    ProductSet(ProductInformer mi, ResultSet rs) throws SQLException {
        // The ResultSet must already be positioned on a PRODUCTSETS row. A zero PS_PRODUCT and
        // PS_ATTRIBUTE marks a set that may be edited and deleted.
        pi = mi;
        id = rs.getInt("PS_ID");
        description = rs.getString("PS_DESCRIPTION");
        active = rs.getBoolean("PS_ACTIVE");
        startDate = rs.getDate("PS_STARTDATE");
        endDate = rs.getDate("PS_ENDDATE");
        productId = rs.getInt("PS_PRODUCT");
        attributeId = rs.getInt("PS_ATTRIBUTE");
    }

    /**
     * updates the product set
     *
     * @param description product set description
     * @param active      active status
     * @param startDate   start date
     * @param endDate     end date
     * @throws StoreException if some error occured
     */
    public void updateProductSet(String description, boolean active, Date startDate, Date endDate) throws StoreException {
        // Only sets with a description and with no product or attribute link may change; the
        // others are attribute-value sets and are refused.
        if (getDescription() == null || attributeId != 0 || productId != 0) {
            throw new StoreException("Can not update attribute value product set!");
        }
        try {
            // Nothing is written unless the guard passed.
            doUpdateDetails(description, active, startDate, endDate);
            // Commits on the informer's connection, so any uncommitted work pending there is
            // committed too.
            pi.commitConnection();
            applyDetails(description, active, startDate, endDate);
        } catch (Exception e) {
            // Any failure, including a null date, is rolled back and rethrown wrapped in a
            // StoreException.
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * updates the product set
     *
     * @param description product set description
     * @param active      active status
     * @param startDate   start date
     * @param endDate     end date
     * @param products    a collection of the product set products
     * @throws StoreException if some error occured
     */
    public void updateProductSet(String description, boolean active, Date startDate, Date endDate, Collection products) throws StoreException {
        if (getDescription() == null || attributeId != 0 || productId != 0) {
            throw new StoreException("Can not update attribute value product set!");
        }
        try {
            // Details and items share one commit, so a failure in either undoes both.
            doUpdateDetails(description, active, startDate, endDate);
            doUpdateItems(products);
            pi.commitConnection();
            applyDetails(description, active, startDate, endDate);
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * updates the product set
     *
     * @param description product set description
     * @param active      active status
     * @param startDate   start date
     * @param endDate     end date
     * @param ids         product set <code>Product</code> ids
     * @throws StoreException if some error occured
     */
    public void updateProductSet(String description, boolean active, Date startDate, Date endDate, int[] ids) throws StoreException {
        if (getDescription() == null || attributeId != 0 || productId != 0) {
            throw new StoreException("Can not update attribute value product set!");
        }
        try {
            doUpdateDetails(description, active, startDate, endDate);
            doUpdateItems(ids);
            pi.commitConnection();
            applyDetails(description, active, startDate, endDate);
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * updates the product set details
     *
     * @param description product set description
     * @param active      active status
     * @param startDate   start date
     * @param endDate     end date
     * @throws SQLException if some  sql errior occures
     */
    private void doUpdateDetails(String description, boolean active, Date startDate, Date endDate) throws SQLException {
        Connection conn = pi.getConnection();

        // Does not commit; the caller owns the transaction.
        PreparedStatement psUpdate = conn.prepareStatement(
                "UPDATE PRODUCTSETS " +
                        "SET PS_DESCRIPTION = ?, " +
                        "PS_ACTIVE = ?, " +
                        "PS_STARTDATE = ?, " +
                        "PS_ENDDATE = ? " +
                        "WHERE PS_ID = ?");
        try {
            psUpdate.setString(1, description);
            psUpdate.setBoolean(2, active);
            // startDate and endDate must not be null; getTime() on null throws before the update runs.
            psUpdate.setDate(3, new java.sql.Date(startDate.getTime()));
            psUpdate.setDate(4, new java.sql.Date(endDate.getTime()));
            psUpdate.setInt(5, getId());
            psUpdate.executeUpdate();
        } finally {
            psUpdate.close();
        }

        // In-memory fields are set by the callers only after the commit.
    }

    private void applyDetails(String description, boolean active, Date startDate, Date endDate) {
        this.description = description;
        this.active = active;
        this.startDate = startDate;
        this.endDate = endDate;
    }


    /**
     * updates the dataset products keeping the details constant
     *
     * @param products a collection of products
     * @throws StoreException if some database error occurs
     */
    public void updateProductSet(Collection products) throws StoreException {

        // Same guard as the other updates; the message says delete, but this path replaces the
        // items.
        if (getDescription() == null || attributeId != 0 || productId != 0) {
            throw new StoreException("Can not delete attribute value product set!");
        }
        try {
            doUpdateItems(products);
            pi.commitConnection();
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * deletes the product set
     */
    public void delete() throws StoreException {
        // Same guard as the updates: sets linked to a product or attribute cannot be deleted here.
        if (getDescription() == null || attributeId != 0 || productId != 0) {
            throw new StoreException("Can not delete attribute value product set!");
        }
        Connection conn = pi.getConnection();
        try {
            PreparedStatement psDelete = conn.prepareStatement(
                    "DELETE FROM PRODUCTSETS " +
                            "WHERE PS_ID = ?");
            try {
                psDelete.setInt(1, getId());
                psDelete.executeUpdate();
            } finally {
                psDelete.close();
            }

            pi.commitConnection();
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * returns the prodduct set description
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * Checks if the Product Set is active.
     *
     * @return boolean
     */
    public boolean isActive() {
        return active;
    }

    /**
     * returns the start date of the Product set
     *
     * @return Date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * returns the end date of the Product set
     *
     * @return Date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * returns a collection with the products of the Product Set
     *
     * @return Set
     * @throws StoreException if some error occured during the retrieval of the database data.
     */
    public Set getProducts() throws StoreException {
        // Items are loaded once and cached until doUpdateItems clears the cache.
        if (products == null) {
            try {
                Connection conn = pi.getConnection();
                PreparedStatement psSelect = conn.prepareStatement(
                        "SELECT * FROM PSPRODUCTS JOIN PRODUCTS ON PP_PRODUCT = P_ID " +
                                "WHERE PP_PRODUCTSET = ?");
                try {
                    psSelect.setInt(1, getId());
                    ResultSet rs = psSelect.executeQuery();
                    // Any SQLException leaves the cache unset, so the next call queries again.
                    Set loaded = new HashSet();
                    while (rs.next()) {
                        Product item = new Product(pi, rs);
                        loaded.add(item);
                    }
                    rs.close();
                    products = loaded;
                } finally {
                    psSelect.close();
                }
            } catch (SQLException e) {
                throw new StoreException(e);
            }
        }
        // Callers get a copy, so changing the returned set never alters the cache.
        return new HashSet(products);
    }

    /**
     * returns the prudct set id
     *
     * @return int
     */
    public int getId() {
        return id;
    }

    /**
     * returns the ids of the product set products
     *
     * @return int[]
     * @throws StoreException if some error occured during the retrieval of the database data.
     */
    public int[] getProductsIds() throws StoreException {
        // The order of the ids follows HashSet iteration, not any database order.
        Set pSet = getProducts();
        int[] ids = new int[pSet.size()];
        int index = 0;
        Product p;
        for (Iterator i = pSet.iterator(); i.hasNext();) {
            p = (Product) i.next();
            logger.debug(new StringBuffer("ProductSet <").append(id).append("> ==> Product <").append(p.getId()).append(">").toString());
            ids[index] = p.getId();
            index++;
        }
        return ids;
    }

    /**
     * returns a collection of id that represent the prodcuts handle by the product set
     *
     * @return Collection
     * @throws StoreException if some database access error occurs
     */
    public Collection getProductIdsCollection() throws StoreException {
        // Ids are boxed as Integer so containsProduct can look them up.
        Set pSet = getProducts();
        Set idSet = new HashSet();
        Product p;
        Iterator i=pSet.iterator();
        while(i.hasNext()){
            p = (Product) i.next();
            logger.debug(new StringBuffer("ProductSet <").append(id).append("> ==> Product <").append(p.getId()).append(">").toString());
            idSet.add(new Integer(p.getId()));
        }
        return idSet;
    }

    /**
     * first deletes the the old items of the product set and then inserts the new items
     *
     * @param products a collection of the PRoduct set producte given to update the product set items
     * @throws SQLException if a databa access erroe occures
     */
    private void doUpdateItems(Collection products) throws SQLException {
        // Every element must be a Product; any other type throws ClassCastException. The array
        // keeps the collection's iteration order.
        int[] ids = new int[products.size()];
        int index = 0;
        for (Iterator iProduct = products.iterator(); iProduct.hasNext()
                ; index++) {
            ids[index] = ((Product) iProduct.next()).getId();
        }
        doUpdateItems(ids);
    }

    /**
     * first deletes the old items of the product set and then inserts the new items
     *
     * @param ids an <br>array of integers</br> that will hold the new Product set items
     * @throws SQLException if a database access error occures
     */
    void doUpdateItems(int[] ids) throws SQLException {
        // Replaces all items: every existing row for this set is deleted before the new rows go
        // in. No commit happens here, so callers must commit or roll back.
        Connection conn = pi.getConnection();

        PreparedStatement psDelete = conn.prepareStatement(
                "DELETE FROM PSPRODUCTS WHERE PP_PRODUCTSET = ?");
        try {
            psDelete.setInt(1, getId());
            psDelete.executeUpdate();
        } finally {
            psDelete.close();
        }

        PreparedStatement psInsert = conn.prepareStatement(
                "INSERT INTO PSPRODUCTS (PP_PRODUCTSET, PP_PRODUCT) VALUES (?,?)");
        try {
            // The set id is bound once and stays in place for every batched row.
            psInsert.setInt(1, getId());
            // An empty array leaves the set with no items. A repeated id is inserted once per
            // occurrence.
            for (int i = 0; i < ids.length; i++) {
                psInsert.setInt(2, ids[i]);
                psInsert.addBatch();
            }
            psInsert.executeBatch();
        } finally {
            psInsert.close();
        }

        // Clears the cache, so the next getProducts reloads from the database.
        products = null; /* force refresh */
    }

    /**
     * checks if this product belongs to the product set
     *
     * @param productId th eproduct id
     * @return <code>true</code> if the product belongs to the product set,
     *         otherwise <code>false</code>
     * @throws StoreException if database accsess error occurs
     */
    public boolean containsProduct(int productId) throws StoreException {
        // Loads the whole product set on first use; later calls use the cache.
        if (getProductIdsCollection().contains(new Integer(productId))) {
            return true;
        }
        return false;
    }
}

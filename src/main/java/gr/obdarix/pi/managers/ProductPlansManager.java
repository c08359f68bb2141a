/*
 * Reads, replaces and queries the prices a product has under each mobile plan, held in
 * PRODUCTPLANS rows keyed by an import log id (PPL_XLS), and copies one import's rows into the
 * GPHONE.G_PHONE_TARIFS table. Every method takes its connection from the shared ProductInformer,
 * prepares one statement and closes only that statement in its finally block, leaving the
 * connection itself to the informer. Writes either commit or roll back through the informer, or,
 * in the usedInTrans variants, leave that to the caller so a delete and an insert for the same
 * import can share one transaction. Special-plan lookups go through
 * getPlanBySpecialPlanAndLineType, which turns the plan list into quoted SQL literals and picks
 * the exact or the cheapest query by line type.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.EshopPreviewMobilePlanPrice;
import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.Product;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.ProductPlan;
import gr.obdarix.pi.SpecialPlan;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ProductPlansManager {

    /**
     * Supplies the price label and euro symbol that insertIntoGphoneTable writes into SQL string
     * literals; it is loaded once at class initialization, so a missing bundle makes loading the
     * class fail.
     */
    public final static ResourceBundle MESSAGES = ResourceBundle.getBundle("gr.obdarix.piadmin.Messages");

    private static final Logger logger = Logger.getLogger(ProductPlansManager.class);

    /**
     * Source of the shared connection and of commit and rollback; every query method dereferences
     * it, so it must be set before any call.
     */
    private ProductInformer productInformer;

    public ProductInformer getProductInformer() {
        return productInformer;
    }

    public void setProductInformer(ProductInformer productInformer) {
        this.productInformer = productInformer;
    }

    public ProductPlansManager(ProductInformer productInformer) {
        this.productInformer = productInformer;
    }

    /**
     * Returns one ProductPlan per PRODUCTPLANS row of the given import, in the order the database
     * yields them, or an empty list if none match; nothing is committed since it only reads.
     */
    public List getAll(int xlsId) throws StoreException {
        List results = new ArrayList();
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = "SELECT * FROM PRODUCTPLANS WHERE PPL_XLS = ?";

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            stm.setInt(1, xlsId);
            ResultSet rs = stm.executeQuery();
            while (rs.next()) {
                results.add(getByResultSet(rs));
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            // Closing the statement also closes the ResultSet it produced, as JDBC requires, so rs
            // needs no close of its own. An exception thrown from this finally block replaces any
            // exception already leaving the try block.
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return results;
    }

    /**
     * When usedInTrans is true neither commit nor rollback happens, so the caller must end the
     * transaction; otherwise the delete is committed at once, or rolled back before the
     * StoreException is thrown. Returns the driver's count of deleted rows.
     */
    private int deleteAll(int xlsId, boolean usedInTrans) throws StoreException {
        int result = -1;
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = "DELETE FROM PRODUCTPLANS WHERE PPL_XLS = ?";

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            stm.setInt(1, xlsId);
            result = stm.executeUpdate();

            if (!usedInTrans) {
                getProductInformer().commitConnection();
            }

        } catch (SQLException e) {
            if (!usedInTrans) {
                getProductInformer().rollbackConnection();
            }

            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Leaves commit or rollback to the caller, so it can be combined with other usedInTrans writes
     * on the same informer connection.
     */
    public int deleteAllForTrans(int xlsId) throws StoreException {
        return deleteAll(xlsId, true);
    }

    /**
     * Standalone variant that commits on success and rolls back on failure.
     */
    public int deleteAll(int xlsId) throws StoreException {
        return deleteAll(xlsId, false);
    }

    /**
     * Reads by column name, so any query feeding it must return PPL_ERPCODE, PPL_PLAN,
     * PPL_PRODUCT, PPL_PRICE and PPL_XLS under those names, which is why getMinimumForGLabels
     * aliases its MIN as PPL_PRICE; other columns such as PL_PRICE are ignored.
     */
    private ProductPlan getByResultSet(ResultSet rs) throws SQLException {
        ProductPlan result = new ProductPlan();
        result.setErpcode(rs.getString("PPL_ERPCODE"));
        result.setMobilePlanId(rs.getInt("PPL_PLAN"));
        result.setProductId(rs.getInt("PPL_PRODUCT"));
        result.setProductPrice(rs.getDouble("PPL_PRICE"));
        result.setImportExcelLogId(rs.getInt("PPL_XLS"));
        return result;
    }

    /**
     * Returns the cheapest price for a product in an import among plans with PL_GLABELS = 1,
     * optionally limited to the short descriptions in plansValue, which must already be a
     * comma-separated list of quoted literals; null drops that filter. Because PPL_PRICE is in the
     * GROUP BY, MIN works per distinct row, so the ordering does the choosing: lowest product
     * price first, ties broken by the lower plan PL_PRICE. Example: rows (price 0, plan price 25)
     * and (0, 15) yield the second. Returns null when no row matches.
     */
    public ProductPlan getMinimumForGLabels(int productId, int xlsId, String plansValue) throws StoreException {
        ProductPlan result = null;
        PreparedStatement stm = null;

        String sql = new StringBuffer("SELECT MIN(PPL.PPL_PRICE) AS PPL_PRICE, PPL_PRODUCT, PPL_ERPCODE,")
                .append("PPL_PLAN, PL_PRICE, PPL_XLS ")
                .append(" FROM PRODUCTPLANS PPL ")
                .append(" JOIN PLANS PL ON PL.PL_ID = PPL.PPL_PLAN ")
                .append(" WHERE PL.PL_GLABELS = 1 ")
                .append("AND PPL_PRODUCT = ? ")
                .append("AND PPL_XLS = ? ")
                .append(plansValue == null ? "" : new StringBuffer(" AND PL.PL_SHORTDESCRIPTION IN (").append(plansValue).append(")").toString())
                .append(" GROUP By PPL.PPL_PRICE, PPL_PRODUCT, PPL_ERPCODE, PPL_PLAN,")
                .append("PL_PRICE, PPL_XLS ")
                .append(" ORDER BY MIN(PPL.PPL_PRICE) ASC, PL_PRICE ASC").toString();

        logger.debug(sql);

        try {
            Connection conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            stm.setInt(1, productId);
            logger.debug(new StringBuffer(" => productId: ").append(productId).toString());
            stm.setInt(2, xlsId);
            logger.debug(new StringBuffer(" => xlsId: ").append(xlsId).toString());
            ResultSet rs = stm.executeQuery();
            // Only the first row of the ordered result is kept.
            if (rs.next()) {
                result = getByResultSet(rs);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Builds the plan filter from sp and dispatches on lineType. With sp.getPlan() of A,B and the
     * minimum line type, plansValue becomes 'A','B'; with the typical or either C-labels type only
     * the first entry is used, giving 'A'. When sp.getPlan() is null, or lineType matches no case,
     * plansValue stays null, and an unknown lineType returns null without querying. sp itself must
     * not be null.
     */
    public ProductPlan getPlanBySpecialPlanAndLineType(int productId, int xlsId, SpecialPlan sp, int lineType) throws StoreException {
        String plansValue = null;
        if (sp.getPlan() != null) {
            String[] plans = preparePlans(sp, lineType);
            boolean isFirst = true;
            // The plans != null check covers the default case of preparePlans, and isFirst keeps a
            // comma from preceding the first literal.
            for (int i = 0; plans != null && i < plans.length; i++) {
                if (isFirst) {
                    plansValue = "";
                    isFirst = false;
                } else {
                    plansValue += ",";
                }
                // quoted SQL literal, embedded quotes doubled
                plansValue += "'" + plans[i].replace("'", "''") + "'";
            }
        }

        // The two C-labels cases have empty bodies with no break, so they fall through to the
        // typical case and use the exact-match query.
        switch (lineType) {
            case SpecialPlansManager.LINE_TYPE_C_LABELS_1: {
            }
            case SpecialPlansManager.LINE_TYPE_C_LABELS_2: {
            }
            case SpecialPlansManager.LINE_TYPE_G_LABELS_TYPICAL: {
                return getDefaultProductPlan(productId, xlsId, sp, plansValue);
            }
            case SpecialPlansManager.LINE_TYPE_G_LABELS_MINIMUM: {
                return getMinimumForGLabels(productId, xlsId, plansValue);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Finds the row of the product and import whose plan short description equals plan; plan is
     * written into the SQL text as given, so it must be a single quoted literal as built by
     * getPlanBySpecialPlanAndLineType. Returns the first matching row, or null.
     */
    private ProductPlan getDefaultProductPlan(int productId, int xlsId, SpecialPlan sp, String plan) throws StoreException {
        ProductPlan result = null;
        PreparedStatement stm = null;

        String sql = new StringBuffer("SELECT PPL.* ")
                .append("  FROM PRODUCTPLANS PPL ")
                .append("  JOIN PLANS PL ON PL.PL_ID = PPL.PPL_PLAN ")
                .append(" WHERE PL.PL_SHORTDESCRIPTION = ").append(plan).append(" ")
                .append(" AND PPL_PRODUCT = ?  ")
                .append(" AND PPL_XLS = ?").toString();

        logger.debug(sql);

        try {
            Connection conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            stm.setInt(1, productId);
            logger.debug(new StringBuffer("productId:").append(productId).toString());
            stm.setInt(2, xlsId);
            logger.debug(new StringBuffer("xlsId:").append(xlsId).toString());
            ResultSet rs = stm.executeQuery();
            if (rs.next()) {
                result = getByResultSet(rs);
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Splits the comma-separated plan list without trimming, so a space after a comma stays part
     * of the next name. Typical and C-labels types take only the first entry, the minimum type
     * takes all, other types get null. sp.getPlan() must be non-null, which the caller checks
     * first.
     */
    private String[] preparePlans(SpecialPlan sp, int lineType) {
        switch (lineType) {
            case SpecialPlansManager.LINE_TYPE_C_LABELS_1: {
            }
            case SpecialPlansManager.LINE_TYPE_C_LABELS_2: {
            }
            case SpecialPlansManager.LINE_TYPE_G_LABELS_TYPICAL: {
                return new String[]{sp.getPlan().split(",")[0]};
            }
            case SpecialPlansManager.LINE_TYPE_G_LABELS_MINIMUM: {
                return sp.getPlan().split(",");
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Batch-inserts prices from a two-level map: each MobilePlan key maps to a Map from Product to
     * Double price, and each pair becomes one row carrying the product's ERP code; PPL_XLS is not
     * set by this statement. The batch is committed or rolled back through the informer. Returns
     * the driver's per-row update counts.
     */
    public int[] insertProductPlans(Map productPrices) throws StoreException {
        int[] result = null;
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = "INSERT INTO PRODUCTPLANS (PPL_PLAN, PPL_PRODUCT, PPL_PRICE, PPL_ERPCODE) VALUES (?, ?, ?, ?)";

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            for (Iterator planKeys = productPrices.keySet().iterator(); planKeys.hasNext();) {
                MobilePlan mobilePlan = (MobilePlan) planKeys.next();
                Map erpcodePrices = (Map) productPrices.get(mobilePlan);
                for (Iterator productKeys = erpcodePrices.keySet().iterator(); productKeys.hasNext();) {
                    Product product = (Product) productKeys.next();
                    Double price = (Double) erpcodePrices.get(product);

                    stm.setInt(1, mobilePlan.getId());
                    stm.setInt(2, product.getId());
                    stm.setDouble(3, price.doubleValue());
                    stm.setString(4, product.getErpCode());
                    stm.addBatch();
                }
            }

            result = stm.executeBatch();

            getProductInformer().commitConnection();

        } catch (SQLException e) {
            getProductInformer().rollbackConnection();

            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Takes the same two-level map as the overload above, but each row also records xlsId, and
     * commit or rollback are skipped when usedInTrans is true so the caller can combine this with
     * deleteAllForTrans.
     */
    public int[] insertProductPlans(Map productPrices, int xlsId, boolean usedInTrans) throws StoreException {
        int[] result = null;
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = "INSERT INTO PRODUCTPLANS (PPL_PLAN, PPL_PRODUCT, PPL_PRICE, PPL_ERPCODE, PPL_XLS) VALUES (?, ?, ?, ?, ?)";

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            for (Iterator planKeys = productPrices.keySet().iterator(); planKeys.hasNext();) {
                MobilePlan mobilePlan = (MobilePlan) planKeys.next();
                Map erpcodePrices = (Map) productPrices.get(mobilePlan);
                for (Iterator productKeys = erpcodePrices.keySet().iterator(); productKeys.hasNext();) {
                    Product product = (Product) productKeys.next();
                    Double price = (Double) erpcodePrices.get(product);

                    // Prices of -1 or below are left out of the batch: -1.0 is skipped while 0.0
                    // and -0.5 are inserted.
                    if (price > -1) {
                        stm.setInt(1, mobilePlan.getId());
                        stm.setInt(2, product.getId());
                        stm.setDouble(3, price.doubleValue());
                        stm.setString(4, product.getErpCode());
                        stm.setInt(5, xlsId);
                        stm.addBatch();
                    }
                }
            }

            // The returned array has one entry per batched row, so it can be shorter than the
            // number of map entries when prices were skipped.
            result = stm.executeBatch();

            if (!usedInTrans) {
                getProductInformer().commitConnection();
            }

        } catch (SQLException e) {
            if (!usedInTrans) {
                getProductInformer().rollbackConnection();
            }

            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Empties the tariffs table for all imports, not just one; no commit or rollback is issued
     * here.
     */
    private int deleteFromGphoneTable() throws StoreException {
        int result = -1;
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = "DELETE FROM GPHONE.G_PHONE_TARIFS";

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            result = stm.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Copies the import's rows for plans with PL_GPHONE = 1 and PL_MARK_FOR_DELETE other than 1
     * into the tariffs table, one row per product plan, with a fixed provider literal. PAGIO is
     * assembled in SQL with ||: the bundle's price label, a space, PL_PRICE and the euro symbol,
     * so a label Price and a plan price of 20 give Price 20 followed by the symbol. The two bundle
     * strings sit inside single-quoted literals, so they must not contain a quote. TP_VISIBLE is
     * always 1 because the filter requires PL_GPHONE = 1.
     */
    private int insertIntoGphoneTable(int xlsId) throws StoreException {
        int result = -1;
        PreparedStatement stm = null;
        Connection conn = null;
        String sql = new StringBuffer("INSERT INTO GPHONE.G_PHONE_TARIFS (PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE, TP_ORDER, TP_VISIBLE) ")
                .append(" SELECT ")
                .append("    (\'cosmote\')                      AS PROVIDER, ")
                .append("    PPL.PPL_ERPCODE                  AS PHONE_ID, ")
                .append("    PL.PL_DESCRIPTION                AS TARIF, ")
                .append("    (\'").append(MESSAGES.getString("common.plans.price")).append(" \' || PL.PL_PRICE || \'").append(MESSAGES.getString("common.plans.euroSymbol")).append("\') AS PAGIO, ")
                .append("    PPL.PPL_PRICE                    AS PRICE, ")
                .append("    PL.PL_SORT                       AS TP_ORDER, ")
                .append("    PL.PL_GPHONE                     AS TP_VISIBLE ")
                .append("FROM")
                .append("    PRODUCTPLANS PPL ")
                .append("JOIN")
                .append("    PLANS PL")
                .append("    ON")
                .append("    PL.PL_ID = PPL.PPL_PLAN ")
                .append("WHERE PL.PL_GPHONE = 1 AND PPL_XLS = ?")
                .append("AND PL.PL_MARK_FOR_DELETE <> 1").toString();

        logger.debug(sql);

        try {
            conn = getProductInformer().getConnection();
            stm = conn.prepareStatement(sql);
            stm.setInt(1, xlsId);
            result = stm.executeUpdate();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                throw new StoreException(e);
            }
        }

        return result;
    }

    /**
     * Rebuilds the tariffs table from one import: the delete runs first so only that import's rows
     * remain, then the insert. This method does not end the transaction, so both steps stand or
     * fall with however the informer's connection is committed.
     */
    public void syncGphoneTable(int xlsId) throws StoreException {
        deleteFromGphoneTable();
        insertIntoGphoneTable(xlsId);
    }

    /**
     * Returns the tariffs rows for one ERP code, which insertIntoGphoneTable stores as PHONE_ID,
     * ordered by TP_ORDER, which holds the plan's PL_SORT; each row becomes an
     * EshopPreviewMobilePlanPrice through its ResultSet constructor. An unknown code yields an
     * empty list.
     */
    public List getEshopPreviewMobilePlanPricesByErpCode(String erpCode) throws StoreException {
        String sql = "SELECT * " + "FROM GPHONE.G_PHONE_TARIFS WHERE PHONE_ID = ? ORDER BY TP_ORDER";
        List results = new LinkedList();
        PreparedStatement ps = null;
        try {
            Connection conn = getProductInformer().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, erpCode);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                EshopPreviewMobilePlanPrice epmpp = new EshopPreviewMobilePlanPrice(rs);
                if (epmpp != null) {
                    results.add(epmpp);
                }

            }

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e1) {
                logger.error(e1.getMessage(), e1);
                throw new StoreException(e1);
            }
        }

        return results;
    }
}

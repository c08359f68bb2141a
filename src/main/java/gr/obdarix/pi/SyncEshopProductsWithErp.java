/*
 * Copies SAP prices into product price attribute values. syncPrices first loads SAP codes and
 * prices over a database link, limited to codes stored as text values of attribute 3. It then
 * fetches the eshop and imode product reports with name, erpCode and price. updateProducts batches
 * a price update for each report product whose erpCode has a SAP price and returns the products
 * whose price changed. Only the eshop changes are passed to the price-change email.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

/** 
 * Synchronizes eshop product prices with the SAP products.
 */
public class SyncEshopProductsWithErp implements PIConstants {
    private final static Logger logger = Logger
            .getLogger(SyncEshopProductsWithErp.class);
    /**
     * Both fields are static and are set by main. syncPrices and updateProducts read pi, so main
     * must assign it before calling them.
     */
    private static ProductInformer pi;
    private static String PATH_TO_IMAGES;

    public static void main(String[] args) throws Exception {
        Properties transferProps = new Properties();
        // The resource is resolved relative to this class's package. If it is missing, the stream
        // is null and Properties.load throws NullPointerException.
        transferProps.load(SyncEshopProductsWithErp.class
                .getResourceAsStream("pi.properties"));
        PATH_TO_IMAGES = transferProps.getProperty("images.dir");
        pi = new ProductInformer();

        syncPrices();


        // This line is reached only when syncPrices returns normally.
        pi.releaseConnection();
        logger.info("Done");
    }

    /**
     * Updates eshop and imode product prices from the SAP prices.
     *
     * @throws Exception
     */
    static void syncPrices() throws Exception {
        logger.info("Synchronizing Prices : start");

        // Maps the EIDOGS string to the TIMMGS price as a Double. If a code appears twice, the
        // later row's price overwrites the earlier one.
        HashMap sapProducts = new HashMap();
        try {
            PreparedStatement ps = pi
                    .getConnection()
                    .prepareStatement(
                            "SELECT EIDOGS, TIMMGS FROM SAP_PRODUCTS@PIDB "
                                    + "WHERE EIDOGS IN ( SELECT AV_TEXTVAL FROM ATTRIBUTEVALS "
                                    + "WHERE AV_ATTRIBUTE=3 )");
            try {
            ResultSet rs = ps.executeQuery();
            // The counter starts at 1, so the debug line is written after rows 500, 1000, and so
            // on.
            int index = 1;
            while (rs.next()) {
                if (index % 500 == 0) {
                    logger.debug(index + " products added to map until now");
                }
                sapProducts.put(rs.getString("EIDOGS"), new Double(rs
                        .getDouble("TIMMGS")));
                index++;

            }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new StoreException(e);
        }
        String[] attributeNames = new String[]{"name", "erpCode", "price"};
        LinkedList fetchAttributes = new LinkedList();
        for (int i = 0; i < attributeNames.length; i++) {
            Attribute attribute = pi.getAttributes().getAttribute(
                    attributeNames[i]);
            fetchAttributes.add(attribute);
        }
        Reports.ReportResult eshopResults = pi.getEshopReports().getEshopProducts(
                fetchAttributes);

        Reports.ReportResult imodeResults = pi.getEshopReports().getImodeProducts(
                fetchAttributes);

        // The eshop update is committed before the email is sent and before the imode update. The
        // change map from the imode update is discarded.
        HashMap productPrices = updateProducts(sapProducts, eshopResults);
        //Sending mail if Product Price changed from e-shop
        Tools.informPriceChangesWithEmail(pi, productPrices, PATH_TO_IMAGES);        
        updateProducts(sapProducts, imodeResults);
    }

    /**
     * @param sapProducts
     * @param eshopResults
     * @return the changed prices by product id
     * @throws StoreException
     */
    private static HashMap updateProducts(HashMap sapProducts,
            Reports.ReportResult eshopResults) throws StoreException {
        Attribute attPrice = pi.getAttributes().getAttribute("price");
        HashMap products = new HashMap();
        try {
            PreparedStatement psUpdate = pi
                    .getConnection()
                    .prepareStatement(
                            "UPDATE ATTRIBUTEVALS SET AV_NUMVAL = ? WHERE AV_PRODUCT = ? AND AV_ATTRIBUTE = ?");
            try {
            for (Iterator iterator = eshopResults.getResults().iterator(); iterator
                    .hasNext(); ) {
                Reports.ProductListItem pli = (Reports.ProductListItem) iterator.next();
                String erpCode = (String) pli.getAttributeValue("erpCode");
                if (sapProducts.containsKey(erpCode)) {
                    double sapPrice = ((Number) sapProducts.get(erpCode))
                            .doubleValue();
                    double curPrice = ((Number) pli
                            .getAttributeValue("price")).doubleValue();
                    // Every product with a SAP price gets an update, even when the prices are
                    // equal. Only differing prices are recorded, keyed by product id with the old
                    // and new value. For example, eshop 19.5 and SAP 21.0 records Prices(19.5,
                    // 21.0).
                    if (curPrice != sapPrice) {
                        logger.debug("  ==> product <" + erpCode + "> SAP PRICE=<" + sapPrice + "> != ESHOP PRICE=<" + curPrice + ">");
                    	Tools.Prices prices = new Tools.Prices(new Double(curPrice), new Double(sapPrice));
                    	products.put(new Integer(pli.getId()), prices);
                    }
                    
                    logger.debug("Updating product <" + erpCode
                            + "> " + "new Price <" + sapPrice + ">");

                    psUpdate.setDouble(1, sapPrice);
                    psUpdate.setInt(2, pli.getId());
                    psUpdate.setInt(3, attPrice.getId());
                    // Each product adds one statement to the batch. The price attribute id is
                    // looked up once before the loop.
                    psUpdate.addBatch();
                }
            }
            // All updates go in one batch and one commit. On SQLException the batch is rolled back
            // and only logged, and an empty change map is returned.
            psUpdate.executeBatch();
            } finally {
                psUpdate.close();
            }
            // The connection is committed only after the batch has run and the statement is
            // closed.
            pi.commitConnection();
        } catch (SQLException e) {
            pi.rollbackConnection();
            products.clear();
            logger.error(Tools.getStackTraceAsString(e));
        }
        return products;
    }

}

/*
 * Command-line job that adds missing reverse links between products under the "related" attribute.
 * main builds a ProductInformer, caches that attribute in a static field, runs fixRelatedProducts
 * and then releases the connection; the other methods read these static fields, so main must set
 * them first. fixRelatedProducts picks products from TMP_RELATED whose pairing has no reverse row,
 * loads each one's related product ids, and performBidirectionalUpdate adds the product to every
 * related product's set that lacks it.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class FixRelations implements PIConstants{

    private static final Logger logger = Logger.getLogger(FixRelations.class);
    private static ProductInformer pi;
    private static Attribute attRelated;


    public static void main(String[] args) throws Exception{
        pi = new ProductInformer();
        attRelated = pi.getAttributes().getAttribute("related");
        fixRelatedProducts();
        pi.releaseConnection();
        logger.info("Done");
    }

    public static void fixRelatedProducts()
        throws Exception{
        logger.info("Fixxing Related Products");
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DISTINCT PROD1, AV.av_textval FROM TMP_RELATED T1 ");
        sql.append("JOIN ATTRIBUTEVALS AV ON AV.av_product = T1.PROD1 ");
        // The subquery counts reverse rows; with only (5,7) in TMP_RELATED product 5 is selected,
        // but once (7,5) also exists neither pair yields a row.
        sql.append("WHERE ( SELECT COUNT (*) FROM TMP_RELATED T2 ");
        sql.append("WHERE T2.PROD1 = T1.PROD2 AND T2.PROD2 = T1.PROD1 ) = 0 ");
        // The value of attribute 3 joined here is read as AV_TEXTVAL and used only in the log
        // line.
        sql.append("AND AV.av_attribute = 3");

        PreparedStatement ps =
        pi.getConnection().prepareStatement(sql.toString());
        ResultSet rs = ps.executeQuery();
        int counter = 0;
        while(rs.next()){
            int pId = rs.getInt("PROD1");
            String erpCode = rs.getString("AV_TEXTVAL");
            counter++;
            logger.debug("# "+counter+"+ ProductId :<"+ pId +"> ProductErp : <"+erpCode+">");
            Product product = pi.getProducts().getProduct(pId);
            Collection relatedPids;
            // All related ids of the product come from its stored set, not from TMP_RELATED, so
            // every related product gets checked.
            relatedPids = product.getProductSet(pi.getAttributes().getAttribute("related")).getProductIdsCollection();
            performBidirectionalUpdate(product, relatedPids);
        }
        logger.debug("Found "+ counter + " products with no bidirectional relation.");
        ps.close();
    }

    private static void performBidirectionalUpdate(Product product, Collection relatedPids) throws StoreException{
        logger.debug("Within performBidirectionalUpdate("+ product +","+ relatedPids +")");
        // singleIdMap is built once and reused for each related product that has no set yet,
        // mapping the attribute to an array holding only this product's id.
        int[] pId = {product.getId()};

        HashMap singleIdMap = new HashMap();
        singleIdMap.put(attRelated, pId);

        int relatedPid = 0;
        if(relatedPids != null && !relatedPids.isEmpty()){
            Iterator relatedIter = relatedPids.iterator();
            while(relatedIter.hasNext()){
                 relatedPid = ((Integer)relatedIter.next()).intValue();
                 Product relProduct =  pi.getProducts().getProduct(relatedPid);
                 if(relProduct.getAttributeValue(attRelated)!= null){
                     ProductSet pSet = (ProductSet)relProduct.getAttributeValue(attRelated);
                     // Products already in the set are skipped, so running the job again adds no
                     // duplicates.
                     if(!pSet.containsProduct(product.getId())){
                         logger.debug("Adding product <"+product.getId()+"> to product <"+relProduct.getId()+">");
                         HashMap map = new HashMap();
                         Collection idsColl = pSet.getProductIdsCollection();
                         // The array is one slot larger than the existing set; with set {4,9} and
                         // product 5 it ends as [4,9,5].
                         int[] totalIds = new int[idsColl.size() + 1];
                         int index = 0;
                         Iterator i = idsColl.iterator();
                         while(i.hasNext()){
                             totalIds[index] = ((Integer)i.next()).intValue();
                             index++;
                         }
                         totalIds[index] = product.getId();
                         map.put(attRelated, totalIds);
                         relProduct.updateProduct(map);
                     }
                 }
                 else{
                     logger.debug(
                         "Creating new ProductSet : adding product <"+product.getId()+
                         "> to product <"+relProduct.getId()+">");
                     // With no value stored, the related product's set is created holding just
                     // this product.
                     relProduct.updateProduct(singleIdMap);
                 }
            }
        }
    }

}

/*
 * Represents one PREORDERS row, read by the package-private constructor from a result set, with
 * the related product, store and user looked up once through the shared ProductInformer. delete
 * and deactivate change the row through pi's connection and then commit; on any failure they roll
 * back and wrap the error in StoreException. getProductName, getProductPrice and
 * getStoreDescription fall back to an empty string when those lookups left nothing.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A bean that represents a preorder.
 * 
 */
public class PreOrder {
  /**
   * kk counts hours from 1 to 24, so a time just after midnight prints as 24:15:00 rather than
   * 00:15:00.
   */
  SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
  ProductInformer pi;
  private int id,user,product;
  private String erpCode,store;
  private Date date;
  private int active;
  private Product poProduct;
  private Store poStore;
  private EshopUser poUser;

  public Store getPoStore() {
		return poStore;
	}

  /**
   * get active
   */
  public int getActive() {
    return active;
  }

  /**
   * set active
   */
  public void setActive(int active) {
    this.active = active;
  }

  /**
   * get date
   */
  public Date getDate() {
    return date;
  }

  /**
   * get formatted date
   */
  public String getFormattedDate() {
    return sdf.format(getDate());
  }
  
  public void setDate(Date date) {
    this.date = date;
  }

  public String getErpCode() {
    return erpCode;
  }

  public void setErpCode(String erpCode) {
    this.erpCode = erpCode;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getProduct() {
    return product;
  }

  public void setProduct(int product) {
    this.product = product;
  }

  public String getStore() {
    return store;
  }

  public void setStore(String store) {
    this.store = store;
  }

  public int getUser() {
    return user;
  }

  public void setUser(int user) {
    this.user = user;
  }
  
  /**
   * get POStore
   */
  public Store getPOStore() throws StoreException{
    return pi.getStores().getStore(this.store);
  }

  public EshopUser getPoUser() throws StoreException{
    return poUser;
  }
  
  /**
   * Delete database row.
   */
  public void delete()
      throws
        java.sql.SQLException,
        StoreException {
    // Any failure, including one in the commit, is rolled back through pi and rethrown wrapped in
    // StoreException; the statement is closed before the commit.
    try {
      Connection conn = pi.getConnection();
      PreparedStatement psDelete = conn.prepareStatement("DELETE FROM PREORDERS WHERE PO_ID = ?");
      try {
        psDelete.setInt(1,id);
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
   * Update database row in order to deactivate it.
   */
  public void deactivate()
      throws
        java.sql.SQLException,
        StoreException {
    // Keeps the row and only sets PO_ACTIVE to PreOrders.PREORDER_INACTIVE, with the same commit
    // and rollback handling as delete.
    try {
      Connection conn = pi.getConnection();
      PreparedStatement ps = conn.prepareStatement("UPDATE PREORDERS SET PO_ACTIVE= ? WHERE PO_ID = ?");
      try {
        ps.setInt(1,PreOrders.PREORDER_INACTIVE);
        ps.setInt(2,id);
        ps.executeUpdate();
      } finally {
        ps.close();
      }
      pi.commitConnection();
    } catch (Exception e) {
      pi.rollbackConnection();
      throw new StoreException(e);
    }
  }
  
  /**
	 * get name of product
	 */
  public String getProductName() throws StoreException{
  	String pName = "";
  	// Empty string rather than null when the constructor's lookups failed; getProductPrice and
  	// getStoreDescription do the same.
  	if(poProduct != null)
  		pName = poProduct.getName();
  	
  	return pName;
  }
  
  /**
	 * get price of product
	 */
  public String getProductPrice() throws StoreException{
  	String pPrice = "";
  	if(poProduct != null)
  		pPrice = poProduct.getFormattedRetailPrice();
  	
  	return pPrice;
  }
  
  public String getStoreDescription(){
  	String sDesc = "";
  	if(poStore != null)
  		sDesc = poStore.getAddress();
  	
  	return sDesc;
  }
  
  /**
   * Read the values from the database.
   */
  PreOrder(ProductInformer pi, ResultSet rs)
      throws
        java.sql.SQLException {
    // Reads the row that rs currently points at, so the caller has to have moved rs onto a row
    // first.
    this.pi = pi;
    id = rs.getInt("PO_ID");
    user = rs.getInt("PO_USER");
    product = rs.getInt("PO_PRODUCT");
    erpCode = rs.getString("PO_ERPCODE");
    store  = rs.getString("PO_STORE");
    // Read as a timestamp so the time of day is kept for the formatted date.
    date = rs.getTimestamp("PO_DATE");
    active = rs.getInt("PO_ACTIVE");
    
    // If any lookup throws, all three fields end up null: the catch clears product and store, and
    // the user field is only assigned when its own lookup succeeds.
    try{
    	poProduct = pi.getProducts().getProduct(erpCode);
    	poStore = pi.getStores().getStore(store);
    	poUser = pi.getEshop().getEshopUser(user);
    } catch (Exception e) {
    	poProduct = null;
    	poStore = null;
    }
  }
}

/*
 * Represents one preorder-history delivery line, filled either from a result set row of POH_
 * columns or from a delivery id and erp code, with the product looked up by that code. The
 * customer getters load lazily: while their field is null they fetch the eshop user by
 * customerUserId through pi and cache the answer, so a value preset through a setter avoids the
 * query. The erp-code constructor leaves customerUserId at 0, so setCustomerUserId has to be
 * called before any lazy customer getter for the lookup to reach the intended user.
 */
package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A bean that represents a preorderhistory item.
 * 
 */
public class PreOrderhistoryItem {
	private static final Logger logger = Logger.getLogger(PreOrderhistoryItem.class);
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
	ProductInformer pi;
	private int id;
	private int deliveryNumber;
	private String organization; 
	private String channel; 
	private String division; 
	private String plant; 
	private String location; 
	private String type; 
	private Date creationDate; 
	private Date deliveryDate; 
	private String customerNumber; 
	private String erpCode;
	private int quantity; 
	private String measureUnit; 
	private String dealerCode;
	private String poUsername;
	/**
	 * Set only by the erp-code constructor or the setters; the result-set constructor leaves
	 * product and productName null.
	 */
	private Product product;
	private String productName;
	private String customerName;
	/**
	 * Key for the lazy customer lookups: POH_USER when read from a result set, otherwise 0 until
	 * set.
	 */
	private int customerUserId;
	private String customerTelephone;
	private String customerEmail;
	private String customerRealName;
	
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public Product getProduct() {
		return product;
	}
	public void setProduct(Product product) {
		this.product = product;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}
	public String getDealerCode() {
		return dealerCode;
	}
	public void setDealerCode(String dealerCode) {
		this.dealerCode = dealerCode;
	}
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public int getDeliveryNumber() {
		return deliveryNumber;
	}
	public void setDeliveryNumber(int deliveryNumber) {
		this.deliveryNumber = deliveryNumber;
	}
	public String getDivision() {
		return division;
	}
	public void setDivision(String division) {
		this.division = division;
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
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getMeasureUnit() {
		return measureUnit;
	}
	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getPlant() {
		return plant;
	}
	public void setPlant(String plant) {
		this.plant = plant;
	}
	public String getPoUsername() {
		return poUsername;
	}
	public void setPoUsername(String poUsername) {
		this.poUsername = poUsername;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	
	public String getCustomerName() throws StoreException{
		// The username is cached once found; if the user's username is itself null, the field
		// stays null and every call queries again.
		if (customerName == null){
			EshopUser eu = pi.getEshop().getEshopUser(customerUserId);
			logger.debug(new StringBuffer(" Getting CustomerName from ESHOPUSERS table = ").append(eu.getUsername()).toString());
			customerName = eu.getUsername();
		}
		return customerName;
	}
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	public String getCustomerRealName() throws StoreException {
		// Joins first and last name with a space. A missing part shows as "null", so a user with
		// neither name yields "null null", which is cached like any other value.
		if (customerRealName == null){
			EshopUser eu = pi.getEshop().getEshopUser(customerUserId);
			logger.debug(new StringBuffer(" Getting CustomerName from ESHOPUSERS table = ").append(eu.getFirstName()).append(" ").append(eu.getLastName()).toString());
			customerRealName = new StringBuffer(String.valueOf(eu.getFirstName())).append(" ").append(eu.getLastName()).toString();
		}
		return customerRealName;
	}
	public void setCustomerRealName(String customerRealName) {
		this.customerRealName = customerRealName;
	}
	public String getCustomerTelephone() throws StoreException {
		// Each customer getter fetches the user on its own, so the first call to each of the four
		// costs a separate lookup.
		if (customerTelephone == null){
			EshopUser eu = pi.getEshop().getEshopUser(customerUserId);
			logger.debug(new StringBuffer(" Getting CustomerName from ESHOPUSERS table = ").append(eu.getPhone()).toString());
			customerTelephone = eu.getPhone();
		}
		return customerTelephone;
	}
	public void setCustomerTelephone(String customerTelephone) {
		this.customerTelephone = customerTelephone;
	}
	public String getCustomerEmail() throws StoreException {
		if (customerEmail == null){
			EshopUser eu = pi.getEshop().getEshopUser(customerUserId);
			logger.debug(new StringBuffer(" Getting CustomerName from ESHOPUSERS table = ").append(eu.getEmail()).toString());
			customerEmail = eu.getEmail();
		}
		return customerEmail;
	}
	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}
	public int getCustomerUserId() {
		return customerUserId;
	}
	public void setCustomerUserId(int customerUserId) {
		this.customerUserId = customerUserId;
	}
	/**
	 * Read the values from the database.
	 */
	PreOrderhistoryItem(ProductInformer pi, ResultSet rs) throws SQLException{
		// Reads the row that rs currently points at and, unlike PreOrder, does no lookups; product
		// and productName stay null, and the customer details wait for their getters.
		this.pi = pi;
		this.id = rs.getInt("POH_ID"); 
		this.deliveryNumber = rs.getInt("POH_DELIVERY_NUM");
		this.organization = rs.getString("POH_ORG"); 
		this.channel = rs.getString("POH_CHANNEL"); 
		this.division = rs.getString("POH_DIVISION"); 
		this.plant = rs.getString("POH_PLANT"); 
		this.location = rs.getString("POH_LOCATION"); 
		this.type = rs.getString("POH_TYPE"); 
		// Read with getDate, so only the calendar date is kept, unlike the timestamp that PreOrder
		// reads.
		this.creationDate = rs.getDate("POH_CREATION_DATE");
		this.deliveryDate = rs.getDate("POH_DELIVERY_DATE");
		this.customerNumber = rs.getString("POH_CUST_NUM"); 
		this.erpCode = rs.getString("POH_ERPCODE");
		this.quantity = rs.getInt("POH_QUANTITY"); 
		this.measureUnit = rs.getString("POH_MEASURE_UNIT"); 
		this.dealerCode = rs.getString("POH_DEALER_CODE");
		// The client column fills poUsername, while the numeric POH_USER is the id that the
		// customer getters look up.
		this.poUsername = rs.getString("POH_CLIENT");
		this.customerUserId = rs.getInt("POH_USER");
	}

	/**
	 * Create an item for a delivery id and erp code, looking up the product
	 * and its name ("N/A" when no product is found).
	 */
	PreOrderhistoryItem(ProductInformer pi, int deliveryId, String erpCode) throws SQLException{

		this.pi = pi;
		// The delivery id goes into id; deliveryNumber and the other row fields stay at 0 or null.
		this.id = deliveryId;
		this.erpCode = erpCode;
		try{
			this.product = pi.getProducts().getProduct(erpCode);
			this.productName = (product != null)?product.getName():"N/A";
		} catch (StoreException se) {
			this.product = null;
			this.productName = null;
		}
	}
}

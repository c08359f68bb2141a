package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

public class PreOrders {
    private static final org.apache.log4j.Logger logger;
    
    public static final int PREORDER_INACTIVE = 0;
    public static final int PREORDER_ACTIVE = 1;
    public static final int PREORDER_ALL = -1;
    
    ProductInformer pi;

    

    PreOrders(ProductInformer pi) {
        this.pi = pi;
    }
    
    /**
     * Authenticates user against the supplied credentials (usernams,pass).
     *
     * @param username The username to authenticate.
     * @param password The password to authenticate.
     * @return A PreorderUser.
     * @throws AuthenticationException if the user cannot be authenticated.
     */
    public PreorderUser authenticateUser(String username, String password) throws StoreException, AuthenticationException {
        try {
            PreparedStatement psSelectUser = pi.getConnection().prepareStatement (
                    "SELECT * FROM POUSERS WHERE POU_USERNAME = ? AND POU_PASSWORD = ?");
            psSelectUser.setString(1, username);
            psSelectUser.setString(2, password);
            ResultSet rs = psSelectUser.executeQuery();
            PreorderUser result = null;
            if (rs.next()) {
                result = new PreorderUser(pi,rs);
            }
            psSelectUser.close();
            if (result == null) throw new AuthenticationException();
            return result;
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
    
    /**
     * Authenticates Admin user against the supplied credentials (usernams,pass).
     *
     * @param username The username to authenticate.
     * @param password The password to authenticate.
     * @return A PreorderAdminUser.
     * @throws AuthenticationException if the user cannot be authenticated.
     */
    public PreorderAdminUser authenticateAdminUser(String username, String password) throws StoreException, AuthenticationException {
        try {
            PreparedStatement psSelectUser = pi.getConnection().prepareStatement (
                    "SELECT * FROM USERS WHERE U_NAME = ? AND U_PASSWORD = ?");
            psSelectUser.setString(1, username);
            psSelectUser.setString(2, password);
            ResultSet rs = psSelectUser.executeQuery();
            PreorderAdminUser u = null;
            if (rs.next()) {
                u = new PreorderAdminUser (pi,rs);
            }
            psSelectUser.close();
            if (u == null) throw new AuthenticationException("invalid credentials!");
            return u;
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
    
    /**
     * Fetches the preOrder object with the supplied id.
     *
     * @param id The preOrder's id to fetch.
     * @return The pre-order with the supplied id or null.
     * @throws StoreException On failure to fetch the pre-order.
     */
    public PreOrder getPreOrder(int id) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM PREORDERS WHERE PO_ID = ?");
            ps.setInt(1,id);
            PreOrder result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new PreOrder(pi,rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Fetches the preorderUser object with the supplied id.
     *
     * @param id The preorderUser's id to fetch.
     * @return The pre-order user with the supplied id or null.
     * @throws StoreException On failure to fetch the pre-order user.
     */
    public PreorderUser getPreorderUser(int id) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM POUSERS WHERE POU_ID = ?");
            ps.setInt(1,id);
            PreorderUser result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new PreorderUser(pi,rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Fetches the preorderUser object with the supplied username.
     *
     * @param username The preorderUser's username to fetch.
     * @return The pre-order user with the supplied username or null.
     * @throws StoreException On failure to fetch the pre-order user.
     */
    public PreorderUser getPreorderUser(String username) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM POUSERS WHERE POU_USERNAME = ?");
            ps.setString(1,username);
            PreorderUser result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new PreorderUser(pi,rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Fetches the preorderUser object with the supplied username and email.
     *
     * @param username The preorderUser's username to fetch.
     * @param email The preorderUser's email.
     * @return The pre-order user with the supplied username and email or null.
     * @throws StoreException On failure to fetch the pre-order user.
     */
    public PreorderUser getPreorderUser(String username,String email) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM POUSERS WHERE POU_USERNAME = ? AND POU_EMAIL=?");
            ps.setString(1,username);
            ps.setString(2,email);
            PreorderUser result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new PreorderUser(pi,rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Returns the  list of the registered users.
     *@return The  list of the registered users.
     **/
    public List  getRegisteredUsers() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM POUSERS");
                    
            PreorderUser result = null;
            List users = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = new PreorderUser(pi,rs);
                users.add(result);
            }
            ps.close();
            return users;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Gets the list of pre-orders satisfying given criteria. Specifically:
     * @param product If > 0, then the results will be limited to the specific product. Otherwise,
     * all pre-orders, for all products, are returned
     * @param active Only the pre-orders whose active flag equals this value are returned. 
     * 
     * @return  the list of pre-orders satisfying given criteria
     * @throws StoreException On failure of the operation.
     */
    public List getPreOrders(int  product,int active) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            String sql = "SELECT * FROM PREORDERS WHERE PO_ACTIVE=? ORDER BY PO_DATE ASC";
            if (product >0) sql = new StringBuffer("SELECT * FROM PREORDERS WHERE PO_PRODUCT=")
                .append(product)
                .append(" AND PO_ACTIVE=? ORDER BY PO_DATE ASC").toString();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1,active);
            List orders = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {                
                PreOrder result = new PreOrder(pi,rs); 
                orders.add(result);
            }
            ps.close();            
            return orders;
        } catch (Exception e) {
            throw new StoreException(e);
        }
        
    }
    
    /**
     * Returns the list of products available to be preordered. This list contains Product obhects with name and erpcode attributes
     *@return the list of products available to be preordered. 
     *@throws StoreException on error
     */
     public List getProducts () throws StoreException {
        try {
            String attributeNames[] = new String[]{"name","erpCode"};
            LinkedList fetchAttributes = new LinkedList();		
            for (int i=0; i< attributeNames.length;i++) {
                Attribute attribute = pi.getAttributes().getAttribute(attributeNames[i]);
                fetchAttributes.add(attribute);
            }
            Reports.ReportResult result = pi.getReports().getProductListForPreorder( fetchAttributes,6,1,true,0,Reports.ALL_RESULTS);
           // obtain results
           List products = result.getResults();            
           logger.debug(new StringBuffer("found products:").append(products.size()).toString());
           return products;
        } catch (Exception e) {
            throw new StoreException(e);
        }
     }
    
    /**
     * Creates a new preOrder with information provided by the arguments.
     * The new pre-order object is then returned containing the newly-assigned id. 
     * @param userId The id of the user placing the preOrder.
     * @param productId The product to be preordered.
     * @param erpCode The ERP code of the product.
     * @param store The store 
     * @param active The active (0 or 1)
     * @return The newly created preorder. 
     */
    public PreOrder createPreOrder(int userId,int productId,String erpCode,String store,int active)  throws StoreException {
        try {
            Connection conn = pi.getConnection();
            // insert the new preORDER
            PreparedStatement psInsert = conn.prepareStatement ("INSERT INTO PREORDERS "
                    + "(PO_USER, PO_PRODUCT, PO_ERPCODE, PO_STORE, PO_DATE, PO_ACTIVE) VALUES "
                    + "(?,?,?,?,SYSTIMESTAMP,?)");
            psInsert.setInt(1,userId);        
            psInsert.setInt(2,productId);        
            psInsert.setString(3,erpCode);        
            psInsert.setString(4,store);        
            psInsert.setInt(5,active);        
            
            psInsert.executeUpdate();
            psInsert.close();
            // get the new ID
            PreparedStatement psSelectId = conn.prepareStatement ("SELECT SEQ_PO_ID.CURRVAL FROM DUAL");
            ResultSet rs = psSelectId.executeQuery();
            rs.next();
            int newId = rs.getInt(1);
            rs.close();
            psSelectId.close();
            PreOrder newOrder = getPreOrder(newId);
            if (newOrder == null) throw new StoreException("New pre-order is null!");  
            pi.commitConnection();
            return newOrder;
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } 
    }
    
    /**
     * Creates a new preOrder with information provided by the arguments.
     * The new pre-order object is then returned containing the newly-assigned id. 
     * @param user The user placing the preOrder.
     * @param productId The product to be preordered.
     * @param erpCode The ERP code of the product.
     * @param store The store 
     * @param active The active (0 or 1)
     * @return The newly created preorder. 
     */
    public PreOrder createPreOrder(EshopUser user,int productId,String erpCode,String store,int active)  throws StoreException {
        try {
            Connection conn = pi.getConnection();
            // insert the new preORDER
            PreparedStatement psInsert = conn.prepareStatement ("INSERT INTO PREORDERS "
                    + "(PO_USER, PO_PRODUCT, PO_ERPCODE, PO_STORE, PO_DATE, PO_ACTIVE) VALUES "
                    + "(?,?,?,?,SYSTIMESTAMP,?)");
            psInsert.setInt(1,user.getId());        
            psInsert.setInt(2,productId);        
            psInsert.setString(3,erpCode);        
            psInsert.setString(4,store);        
            psInsert.setInt(5,active);        
            
            psInsert.executeUpdate();
            psInsert.close();
            // get the new ID
            PreparedStatement psSelectId = conn.prepareStatement ("SELECT SEQ_PO_ID.CURRVAL FROM DUAL");
            ResultSet rs = psSelectId.executeQuery();
            rs.next();
            int newId = rs.getInt(1);
            rs.close();
            psSelectId.close();
            PreOrder newOrder = getPreOrder(newId);
            if (newOrder == null) throw new StoreException("New pre-order is null!");  
            pi.commitConnection();
            return newOrder;
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } 
    }
    
     /**
     * Returns the last delivery number (max) in POHISTORY.
     * 
     * @return  int the last delivery number (max) in Pohistory
     * @throws StoreException On failure of the operation.
     */
    public int getLastDeliveryNumber() throws StoreException {
        try {
            int result = 0;
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT MAX(POH_DELIVERY_NUM) FROM POHISTORY");        
            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                logger.debug(new StringBuffer("rs.getInt(1)=").append(rs.getInt(1)).toString());
                result = rs.getInt(1);
                logger.debug(new StringBuffer("result=").append(result).toString());
            }        
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
     /**
     * Fetches the PreOrderhistoryItem object with the supplied id.
     *
     * @param id The PreOrderhistoryItem's id to fetch.
     * @return The PreOrderhistoryItem with the supplied id or null.
     * @throws StoreException On failure to fetch the PreOrderhistoryItem.
     */
    public PreOrderhistoryItem getPOHistoryItem(int id) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT EU_FIRSTNAME, EU_LASTNAME,ph.* FROM POHISTORY ph" +
                    " LEFT JOIN ESHOPUSERS eu ON eu_id=ph.poh_user WHERE POH_ID = ?");
            ps.setInt(1,id);
            PreOrderhistoryItem result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new PreOrderhistoryItem(pi,rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
     /**
     * Returns a  List containing all POHItems with a specific delivery number
     *
     * @param deliveryNum The delivery number to fetch.
     * @return  List a List containing all POHItems with that delivery number
     * @throws StoreException On failure to fetch the pohistoryItems.
     */
    public List getPOHistoryItems(int deliveryNum) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            String sql = "SELECT EU_FIRSTNAME, EU_LASTNAME, ph.* FROM POHISTORY ph" +
                    " LEFT JOIN ESHOPUSERS eu ON eu_id=ph.poh_user WHERE POH_DELIVERY_NUM = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
                    
            ps.setInt(1,deliveryNum);
            List pohItems = new LinkedList();
            PreOrderhistoryItem result = null;
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                 result = new PreOrderhistoryItem(pi,rs);
                 pohItems.add(result);
             }
            ps.close();
            return pohItems;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Gets a List of unique delivery numbers from POHISTORY
     *
     * @return  List containing unique delivery numbers in POHISTORY
     * @throws StoreException On failure to fetch the pohistoryItems.
     */
    public List getPOHistoryDeliveryNumbers() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT DISTINCT(POH_DELIVERY_NUM) FROM POHISTORY");
            
            List pohItems = new LinkedList();
            
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                 Integer result = new Integer(rs.getString(1));
                 pohItems.add(result);
             }
            ps.close();
            return pohItems;
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Fetches all POHItem objects from table records
     * @return The lis of all POHItems with delivery number 
     * 
     * */
    public List getAllPOHistoryItems() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
            "SELECT DISTINCT(POH_DELIVERY_NUM) as id,POH_ERPCODE FROM POHISTORY order by id");
            List result = new LinkedList();
            ResultSet rs = ps.executeQuery();
            PreOrderhistoryItem item = null;
            while (rs.next()) {
                Integer deliveryId =new Integer(rs.getString(1));
                String erpCode = rs.getString(2);
                item = new PreOrderhistoryItem(pi,deliveryId.intValue(),erpCode);
                result.add(item);
            }
            ps.close();
            return result;   
        }catch (Exception e) {
            throw new StoreException(e);
        } 
    }
    
      /**
     * Creates a new PreorderhistoryItem with information provided by the arguments and some fixed
     * default values for the remaining columns.
     * The new PreorderhistoryItem object is then returned containing the newly-assigned id. 
     * @param deliveryNumber The delivery number.
     * @param erpCode The ERP code of the product.
     * @param dealerCode The dealer code.
     * @param clientUserId The id of the client user.
     * @return The newly created preorderhistoryItem. 
     */
    public PreOrderhistoryItem createPreorderhistoryItem(int deliveryNumber,
            String erpCode,
            String dealerCode,
            int clientUserId)  throws StoreException {
        try {
            logger.debug(new StringBuffer("adding new preorderHistoryItem ").append(deliveryNumber).append("#").append(erpCode)
            .append("#")
            .append(dealerCode).append("#").append(clientUserId).toString());
            Connection conn = pi.getConnection();
            // insert the new pohItem           
            String sql = "INSERT INTO POHISTORY" +
                    " (POH_DELIVERY_NUM, POH_ORG, POH_CHANNEL, POH_DIVISION, POH_PLANT, POH_LOCATION, " +
                    "POH_TYPE, POH_CREATION_DATE, POH_DELIVERY_DATE, POH_ERPCODE, " +
                    "POH_QUANTITY, POH_DEALER_CODE, POH_CLIENT, POH_USER)" +
                    " VALUES" +
                    " (?,?,?,?,?,?,?,SYSDATE,SYSDATE,?," +
                    "?,?,?,?)";
            
            PreparedStatement psInsert = conn.prepareStatement(sql);
            
            psInsert.setInt(1, deliveryNumber);
            psInsert.setString(2,"0010");
            psInsert.setString(3,"10");
            psInsert.setString(4,"11");
            psInsert.setString(5,"1001");
            psInsert.setString(6,"9210");
            psInsert.setString(7,"YPRE");
            psInsert.setString(8,erpCode);
            psInsert.setInt(9,1);//quantity
            psInsert.setString(10,dealerCode);
            
            EshopUser eUser = pi.getEshop().getEshopUser(clientUserId);
            if (eUser!=null) psInsert.setString(11,eUser.getUsername());
            else psInsert.setNull(11,Types.VARCHAR);
            psInsert.setInt(12,clientUserId);
            psInsert.executeUpdate();
            psInsert.close();
            
            // get the new POHItem id
            PreparedStatement psSelectId = conn.prepareStatement ("SELECT SEQ_POH_ID.CURRVAL FROM DUAL");
            ResultSet rs = psSelectId.executeQuery();
            rs.next();
            int newId = rs.getInt(1);
            rs.close();
            psSelectId.close();
            PreOrderhistoryItem newOrderHistoryItem = getPOHistoryItem(newId);
            if (newOrderHistoryItem == null) throw new StoreException("New pre-orderHistory is null!");  
            pi.commitConnection();
            return newOrderHistoryItem;
        } catch (Exception e) {
            logger.debug(e.toString());
            pi.rollbackConnection();
            throw new StoreException(e);
        } 
    }
    
     /**
     * Checks if a  PreOrder exists for a given user-product  (PO_ACTIVE is 1).
     *
     * @param userId The PreorderUser which has sent the request (see more at the PREORGERS table).
     * @param productId The Product id of the item we are searching for .
     * @return the PreOrder object existance(true/false).
     * @throws StoreException if there is something wrong.
     */
    public boolean checkPreOrderExists(int userId,int productId)
    throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT count(*) FROM PREORDERS WHERE PO_USER = ? AND PO_PRODUCT=? AND PO_ACTIVE=1");
            ps.setInt(1,userId);
            ps.setInt(2,productId);
            int result = 0;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               result = rs.getInt(1);
            }
            ps.close();
            if (result>0) return true;
            else return false;
            
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    /**
     * Registers a new pre-order user with the provided data. The data nis saved in the backend (mind the DB!).
     *
     * @param username The unique username of the user.
     * @param password The password of the user.
     * @param firstName The first name of the user.
     * @param lastName The last name of the user.
     * @param address The address of the user.
     * @param area The area of the user.
     * @param areaCode The areaCode of the user.
     * @param mobilePhone The mobile phone of the user.
     * @param workPhone The work phone of the user (may be empty,null).
     * @param homePhone The home phone of the user(may be empty,null).
     * @param email The email of the user.
     * @param yearOfBirth The year of birth of the user (0 stores null).
     * @param gender The gender of the user.
     * @param contact The contact of the user.
     * @return A PreorderUser reference to the newly-register user.
     * @throws StoreException if something goes wrong.
     */
    public PreorderUser registerPreorderUser(
            String username, String password,
            String firstName, String lastName, String address, String area,
            String areaCode, String mobilePhone,String workPhone,String homePhone,
            String email, int yearOfBirth, int gender, boolean contact) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psInsert = conn.prepareStatement (
                    "INSERT INTO POUSERS (POU_USERNAME, POU_PASSWORD, POU_FIRSTNAME, POU_LASTNAME, " +
                    "POU_ADDRESS, POU_AREA, POU_AREACODE, POU_MOBILE, POU_BUSINESSPHONE, " +
                    "POU_HOMEPHONE, POU_EMAIL, POU_YOB, POU_GENDER, POU_CONTACT)" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    
            psInsert.setString(1,username);
            psInsert.setString(2,password);
            psInsert.setString(3,firstName);
            psInsert.setString(4,lastName);
            psInsert.setString(5,address);
            psInsert.setString(6,area);
            psInsert.setString(7,areaCode);
            psInsert.setString(8,mobilePhone);
            psInsert.setString(9,workPhone);
            psInsert.setString(10,homePhone);
            psInsert.setString(11,email);
            if (yearOfBirth == 0 ) psInsert.setNull(12,Types.NUMERIC);
            else psInsert.setInt(12,yearOfBirth);
            psInsert.setInt(13,gender);
            psInsert.setBoolean(14,contact);
            psInsert.executeUpdate();
            psInsert.close();
            
            // get the new ID
            PreparedStatement  psSelectId = conn.prepareStatement ("SELECT SEQ_POU_ID.CURRVAL FROM DUAL");
            ResultSet rs = psSelectId.executeQuery();
            rs.next();
            int id = rs.getInt(1);
            psSelectId.close();
            PreorderUser poUser = getPreorderUser(id);
            pi.commitConnection();
            return poUser;
            
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
    
    /* Checks if an email does exist in the POUSERS table
     * @param email the email addres to be checked
     * @return true if the address already exists, else false
     */
     public boolean checkDuplicateEmail(String email)
    throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT count(*) FROM POUSERS WHERE POU_EMAIL = ?");
            ps.setString(1,email);
            int result = 0;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               result = rs.getInt(1);
            }
            ps.close();
            if (result!=0) return true;
            else return false;
            
        } catch (Exception e) {
            throw new StoreException(e);
        }        
    }
    
    static Class preOrdersClass;
    static {
        Class clz = preOrdersClass;
        if (clz==null) {
            try {
                clz = Class.forName("gr.obdarix.pi.PreOrders");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
            preOrdersClass = clz;
        }
        logger = org.apache.log4j.Logger.getLogger(clz);
    }
}

/*
 * Represents one registered shop customer loaded from an ESHOPUSERS row, and runs that customer's
 * database and mail work through the owning ProductInformer. The constructor copies the row's
 * columns into fields and the getters return them, while the update methods write to the database,
 * commit, and only then change the fields. Orders, preorders, login history and wishlists are
 * queried on demand with prepared statements bound to this user's id. The wishlist product ids are
 * cached in wishListPids after the first load and kept in step by the add and remove methods.
 */
package gr.obdarix.pi;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 *
 * A product informer eshop client user
 *
 */
public class EshopUser {
    private static final Logger logger = Logger.getLogger(EshopUser.class);

    /** ProductInformer to which this user belongs **/
    ProductInformer pi;
    /**
     * Primary key of the user row; every query and update below binds it so that it reads or
     * changes only this user's records.
     */
    int id;
    String username;
    String password;
    String firstName;
    String lastName;
    String address;
    String area;
    String areaCode;
    String phone;
    String email;
    int yearOfBirth;
    String gender;
    /**
     * Filled from EU_REGDATE via getTimestamp, so it keeps the time of day; setRegDate changes
     * only this field, not the database.
     */
    Date regDate;
    boolean regAcceptNews;
    boolean regInterestsMusic;
    boolean regInterestsCinema;
    boolean regInterestsPhotography;
    boolean regInterestsTravel;
    boolean regInterestsSports;
    boolean regInterestsBooks;
    boolean regInterestsComputers;
    boolean regInterestsInternet;
    boolean regInterestsGames;
    boolean regInterestsMobile;
    String regInterestsMore;

    /**
     * Read from EU_STREETNUM and appended by getFullAddress only when it is not null.
     */
    String streetNum;

    /**
     * Cached by getLastLogin(); null until that method finds at least one session, and it keeps an
     * earlier value when a later call finds none.
     */
    Date lastLogin;
    /**
     * Written only by setDaysSinceLastLogin; getDaysSinceLastLogin computes its int from the
     * database and does not read this field.
     */
    Date DaysSinceLastLogin;
    /**
     * Overwritten with the session count each time getNumberofLogins runs; the setter can change
     * it between calls.
     */
    int NumberofLogins;

    boolean magnaHolder;

    List orders;

    /**
     * Product ids of the wishlist as Integer objects; null until getWishListPids first loads them,
     * then changed in memory right after each insert or delete executes.
     */
    Collection wishListPids;


    /**
     * Gender codes; the constructor stores EU_GENDER as read, so gender holds whatever string the
     * column has and is not checked against these.
     */
    public static final String GENDER_MALE = "M";
    public static final String GENDER_FEMALE = "F";

    /**
     * Reads the row that rs is currently positioned on, so the caller must have called rs.next()
     * first; a missing column raises SQLException. Per JDBC, a SQL NULL in EU_YOB becomes 0 and in
     * a flag column becomes false, while lastLogin and wishListPids stay null here.
     */
    EshopUser(ProductInformer pi, ResultSet rs) throws SQLException, StoreException {
        this.pi = pi;
        id            = rs.getInt("EU_ID");
        username      = rs.getString("EU_USERNAME");
        password      = rs.getString("EU_PASSWORD");
        firstName     = rs.getString("EU_FIRSTNAME");
        lastName      = rs.getString("EU_LASTNAME");
        address       = rs.getString("EU_ADDRESS");
        area          = rs.getString("EU_AREA");
        areaCode      = rs.getString("EU_AREACODE");
        phone         = rs.getString("EU_PHONE");
        email         = rs.getString("EU_EMAIL");
        yearOfBirth   = rs.getInt("EU_YOB");
        gender        = rs.getString("EU_GENDER");
        regDate       = rs.getTimestamp("EU_REGDATE");
        regInterestsBooks       = rs.getBoolean("EU_BOOKS");
        regInterestsCinema      = rs.getBoolean("EU_CINEMA");
        regInterestsComputers   = rs.getBoolean("EU_COMPUTERS");
        regInterestsGames       = rs.getBoolean("EU_GAMES");
        regInterestsInternet    = rs.getBoolean("EU_INTERNET");
        regInterestsMusic       = rs.getBoolean("EU_MUSIC");
        regInterestsPhotography = rs.getBoolean("EU_PHOTOGRAPHY");
        regInterestsSports      = rs.getBoolean("EU_SPORTS");
        regInterestsTravel      = rs.getBoolean("EU_TRAVEL");
        regInterestsMore        = rs.getString("EU_MORE");

        streetNum               = rs.getString("EU_STREETNUM");

        regAcceptNews           = rs.getBoolean("EU_CONTACT");

        regInterestsMobile      = rs.getBoolean("EU_MOBILE");
        magnaHolder             = rs.getBoolean("EU_MAGNA");
    }

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getArea() {
        return area;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getUsername() {
        return username;
    }

    public int getYearOfBirth() {
        return yearOfBirth;
    }

    /**
     * Hands the text to Tools.sendEmail with emailFrom followed by this user's address; path and a
     * null last argument are passed through unchanged.
     */
    public void sendPasswordEmail(String subject, String mailText, String path, String emailFrom) throws Exception {
        Tools.sendEmail(pi, path, subject, mailText, emailFrom, getEmail(), null);
    }

    /**
     * Same call as sendPasswordEmail, except that this user's address fills the slot that
     * emailFrom takes there and emailToFriend fills the slot of the user's own address.
     */
    public void sendWishList(String subject, String mailText, String path, String emailToFriend) throws Exception {
        Tools.sendEmail(pi, path, subject, mailText, getEmail(), emailToFriend, null);
    }

    /**
     * Passes exactly the same arguments as sendPasswordEmail; only the method name differs.
     */
    public void sendUserOrderEmail(String subject, String mailText, String path, String emailFrom) throws Exception {
        Tools.sendEmail(pi, path, subject, mailText, emailFrom, getEmail(), null);
    }

    /**
	 * Method: sendPreorderEmail
	 * Sends an html message by email to this user.
	 * @param emailFrom    - The message sender address
	 * @param subject      - The message subject
	 * @param mailText     - The message body
	 * @param image        - The image attachment path
	 * @param errorsEmail  - Errors to this email
	 * @return 		   boolean    - Returns true on success or false on error.
	 */
    public boolean sendPreorderEmail(String emailFrom, String subject, String mailText, String image, String errorsEmail){
	// Any failure, from a malformed address to an unreachable server or an unreadable image file,
	// is caught below, logged at debug level and turned into a false result instead of an
	// exception.
	try{
		// Show parameters
		logger.debug("    # emailFrom = " +emailFrom);
		logger.debug("    # subject=" +subject);
		logger.debug("    # mailText=" +mailText);
		logger.debug("    # image=" +image);
		logger.debug("    # errorsEmail=" +errorsEmail);

		Properties props = new Properties();
		props.put("mail.smtp.host", pi.SMTP_SERVER);
		// Session.getDefaultInstance returns the JVM-wide default session, so the SMTP host in
		// effect is the one given when that session was first created; later values of
		// pi.SMTP_SERVER do not change it.
		Session s = Session.getDefaultInstance(props, null);
		MimeMessage msg = new MimeMessage(s);
		InternetAddress addressFrom = new InternetAddress(emailFrom);
		msg.setFrom(addressFrom);
		InternetAddress addressTo = new InternetAddress(getEmail());
		msg.addRecipient(Message.RecipientType.TO, addressTo);
		// The Errors-To header is added only for a non-empty errorsEmail; null and an empty string
		// both skip it.
		if(errorsEmail != null && !errorsEmail.equals("")) {
		    msg.addHeader("Errors-To", errorsEmail);
		}
		msg.setSubject(subject);

		// Create the message body part
		// Message bodies are where the actual content of the message is stored
		// You can think of them like attachments: you can have any number of attachments to a message.
		// All attachments must be Parts
		BodyPart messageBodyPart = new MimeBodyPart();
		// The body is labelled as HTML in the iso8859-7 charset, so mailText must be markup that
		// charset can represent.
		messageBodyPart.setContent(mailText,"text/html; charset=iso8859-7");
		// Create a multi-part to combine the parts, with the body part as the text of the email
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);
		// Add the image attachment
		if (image!=null && !image.equals("")){
			messageBodyPart = new MimeBodyPart();
			// FileDataSource reads the file only when the message is written out, so a missing
			// image path makes Transport.send throw and the method return false.
			FileDataSource fds = new FileDataSource(new File(image));
			messageBodyPart.setDataHandler(new DataHandler(fds));
			multipart.addBodyPart(messageBodyPart);
		}
		msg.setContent(multipart);
		// Transport.send saves the message changes and delivers it to every recipient, which here
		// is only this user's address.
		Transport.send(msg);
            }catch(Exception e){
                logger.debug("Exception : ", e);
		return false;
            }
            return true;
        }

    /**
     * Builds a fresh list of EshopOrder objects, one per ORDERS row of this user, each built from
     * the current row; the list is empty when the user has none, and its order is whatever the
     * database returns, as the query has no ORDER BY.
     */
    public List getOrders() throws StoreException {
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ORDERS WHERE O_USER = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            EshopOrder result;
            LinkedList uOrders = new LinkedList();

            while (rs.next()) {
                result = null;
                result = new EshopOrder(pi, rs);
                uOrders.add(result);
            }

            ps.close();
            return uOrders;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } 
    }

    /**
     * Filters by both user and order id, so an order id that exists but belongs to another user
     * yields null, just as an unknown id does.
     */
    public EshopOrder getOrder(int order) throws StoreException {
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ORDERS WHERE O_USER = ? AND O_ID = ?");
            ps.setInt(1, id);
            ps.setInt(2, order);
            ResultSet rs = ps.executeQuery();
            EshopOrder result = null;

            if (rs.next()) {
                result = new EshopOrder(pi, rs);
            }

            ps.close();
            return result;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } 
    }

    /**
     * Inserts the order header, reads its generated id, loads it back through getOrder, inserts
     * one ORDERITEMS row per entry of orderItems and commits once at the end. Any exception along
     * the way rolls everything back and is rethrown as StoreException; orderItems must hold
     * EshopOrderItemData objects, otherwise the cast throws and nothing is committed.
     */
    public EshopOrder submitOrder(Store eShop, List orderItems, EshopSession ess, String comments) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psInsert = conn.prepareStatement("INSERT INTO ORDERS (O_USER, O_SHOP, " +
                                                                                   "O_SHOPGCODE, O_DATE, O_SESSION, " +
                                                                                   "O_COMMENTS)" +
                                                               "VALUES (?, ?, ?, SYSTIMESTAMP, ?, ?)");

            // The shop is recorded as its address and area code joined by one space, e.g. "Main 5"
            // and "10431" give "Main 5 10431".
            String shopDescr = eShop.getAddress()+" "+eShop.getAreaCode();
            logger.debug("shopDescr:"+shopDescr);
            
            psInsert.setInt(1, id);
            psInsert.setString(2, shopDescr);
            psInsert.setString(3, eShop.getGcode());
            // Without an EshopSession, O_SESSION is set to SQL NULL instead of a session id.
            if(ess!=null)
                psInsert.setInt(4, ess.getId());
            else
                psInsert.setNull(4, Types.NUMERIC);
            psInsert.setString(5, comments);
            psInsert.executeUpdate();
            psInsert.close();


            // CURRVAL gives the value SEQ_O_ID last produced in this database session, so this
            // query must run after the insert on the same connection; its result is taken as the
            // new order's id.
            PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_O_ID.CURRVAL FROM DUAL");
            ResultSet rs = psSelectId.executeQuery();
            rs.next();
            int orderId = rs.getInt(1);
            psSelectId.close();

            // The order is loaded before its items are inserted, so the returned object is built
            // from the header row alone.
            EshopOrder newEshopOrder = getOrder(orderId);
            logger.debug("---> the new order has id "+newEshopOrder.getId());
            
            PreparedStatement psInsOrdItem;

            psInsOrdItem = conn.prepareStatement("INSERT INTO ORDERITEMS (OI_ORDER, OI_ERPCODE, OI_DESCR, OI_PRICE, OI_QUANTITY) " +
                                                                 "VALUES (?, ?, ?, ?, ?)");
            

            Iterator i = orderItems.iterator();
            // The inner finally closes the item statement even when an insert fails; the outer
            // catch then performs the rollback.
            try {
            while (i.hasNext()) {
                EshopOrderItemData oiData = (EshopOrderItemData)i.next();
                psInsOrdItem.setInt(1, orderId);
                psInsOrdItem.setString(2, oiData.getErpCode());
                psInsOrdItem.setString(3, oiData.getPrDescr());
                psInsOrdItem.setDouble(4, oiData.getPrPrice());
                psInsOrdItem.setInt(5, oiData.getQuantity());                
                psInsOrdItem.executeUpdate();
            }
            } finally {
                psInsOrdItem.close();
            }

            // One commit covers the header and all items, so a failure before it leaves none of
            // them stored after rollbackConnection.
            pi.commitConnection();

            return newEshopOrder;

        } catch (Exception ex) {

            pi.rollbackConnection();
            throw new StoreException(ex);
            
        } 
    }

    /**
     * Reads every WISHLISTS row of this user into a HashSet, so a product listed twice appears
     * once, and stores the set in wishListPids as the cache. When the user has no rows an empty
     * set, not null, is cached, so later calls do not query again.
     */
    private Collection getWishList() throws StoreException {
        Set idSet = new HashSet();
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM WISHLISTS WHERE WL_USER = ?");            
            logger.debug("Getting "+username+"'s wishList :SELECT * FROM WISHLISTS WHERE WL_USER = "+id);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            
            int pid;
            while(rs.next()) {
                pid = rs.getInt("WL_PRODUCT");
                idSet.add( new Integer(pid) );
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new StoreException(ex);
        } 

        wishListPids = idSet;
        return idSet;
    }

    /**
     * Calls getWishListPids first so that the cache is loaded and non-null before the add below; a
     * pid already present is ignored without touching the database. Only SQLException triggers a
     * rollback here; a StoreException from loading the cache passes straight through.
     */
    public void addToWishList(int pid) throws StoreException {
        logger.debug("Adding product <"+pid+"> to "+username+"'s wishList");
        
        if(getWishListPids().contains(new Integer(pid))) {
            // this product is already in the wishlist
        } else {
            try {
                PreparedStatement ps = pi.getConnection().prepareStatement("INSERT INTO WISHLISTS (WL_USER, WL_PRODUCT) VALUES (?,?)");
                logger.debug("INSERT INTO WISHLISTS (WL_USER, WL_PRODUCT) VALUES ("+id+","+pid+")");
                ps.setInt(1, id);
                ps.setInt(2, pid);
                ps.executeUpdate();
                ps.close();
                // Keeps the cache in step with the inserted row, so a second add of the same pid
                // is skipped.
                wishListPids.add(new Integer(pid));
                pi.commitConnection();
            } catch (SQLException ex) {
                pi.rollbackConnection();
                throw new StoreException(ex);
            } 
        }
    }

    /**
     * Deletes only when the cached set contains pid; a pid absent from the cache is ignored
     * without any database call.
     */
    public void removeFromWishList(int pid) throws StoreException {
        if(getWishListPids().contains(new Integer(pid))) {
            try {
                PreparedStatement ps = pi.getConnection().prepareStatement("DELETE FROM WISHLISTS WHERE WL_USER =? AND WL_PRODUCT = ?");
                ps.setInt(1, id);
                ps.setInt(2, pid);
                ps.executeUpdate();
                ps.close();
                wishListPids.remove(new Integer(pid));
                pi.commitConnection();
            } catch (SQLException ex) {
                pi.rollbackConnection();
                throw new StoreException(ex);
            } 
        } else {
            // this product is not in the wishlist, can't remove it
        }
    }

    /**
     * Lazy access to the wishlist ids: the first call queries WISHLISTS through getWishList, later
     * calls return the cached collection, which is the same mutable set that the add and remove
     * methods change.
     */
    public Collection getWishListPids() throws StoreException {
        if(wishListPids==null) {
            return getWishList();
        } else {
            return wishListPids;
        }
    }

    /**
     * The field is replaced only after the update commits, so a failed update leaves the object
     * with its old password.
     */
    public void updatePassword(String password) throws StoreException {
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("UPDATE ESHOPUSERS SET EU_PASSWORD = ? WHERE EU_ID = ?");
            ps.setString(1, password);
            ps.setInt(2, id);
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();

            this.password = password;

        } catch (SQLException ex) {
            pi.rollbackConnection();
            throw new StoreException(ex);
        } 
    }

    /**
     * ***** Edit user given data
     */

    public void updateUserAccount(String username,
                                   String  firstname,
                                   String  lastname,
                                   String address,
                                   String Area,
                                   String ZipCode,
                                   String Phone,
                                   String Email,
                                   Integer BirthYear,
                                   String Gender,
                                   String StreetNum,
                                   boolean contact) throws StoreException {
        // Writes all editable columns in one UPDATE, including EU_CONTACT from contact and
        // EU_AREACODE from ZipCode, commits, and then copies each argument into its field. On
        // SQLException the transaction is rolled back and the fields keep their old values; a null
        // BirthYear throws NullPointerException at intValue before the update runs, and this
        // handler does not catch it.
        try {
            logger.debug("UPDATE ESHOPUSERS SET EU_USERNAME = "+username+", SET EU_FIRSTNAME = "+firstname+", SET EU_LASTNAME = "+lastname+", SET EU_ADDRESS = "+address+", SET EU_AREA = "+Area+", SET EU_AREACODE = "+areaCode+", SET EU_PHONE = "+phone+", SET EU_EMAIL = "+email+", SET EU_YOB = "+BirthYear+", SET EU_GENDER = "+gender+", SET EU_STREETNUM = "+streetNum+" WHERE EU_ID = "+id);
            PreparedStatement ps = pi.getConnection().prepareStatement("UPDATE ESHOPUSERS SET EU_USERNAME = ?, EU_FIRSTNAME = ?, EU_LASTNAME = ?, EU_ADDRESS = ?, EU_AREA = ?, EU_AREACODE = ?, EU_PHONE = ?, EU_EMAIL = ?, EU_YOB = ?, EU_GENDER = ?, EU_STREETNUM = ?, EU_CONTACT=? WHERE EU_ID = ?");
            ps.setString(1, username);
            ps.setString(2, firstname);
            ps.setString(3, lastname);
            ps.setString(4, address);
            ps.setString(5, Area);
            ps.setString(6, ZipCode);
            ps.setString(7, Phone);
            ps.setString(8, Email);
            ps.setInt(9, BirthYear.intValue());
            ps.setString(10, Gender);
            ps.setString(11, StreetNum);
            ps.setBoolean(12, contact);
            ps.setInt(13, id);
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();

            this.username = username;
            this.firstName = firstname;
            this.lastName = lastname;
            this.address = address;
            this.area = Area;
            this.areaCode = ZipCode;
            this.phone = Phone;
            this.email = Email;
            this.yearOfBirth = BirthYear.intValue();
            this.gender = Gender;
            this.streetNum = StreetNum;
            this.regAcceptNews = contact;
        } catch (SQLException ex) {
            pi.rollbackConnection();
            throw new StoreException(ex);
        } 
    }

    /**
     * **** Last login date
     */
    public Date getLastLogin() throws StoreException {
        // The inner query orders this user's sessions newest first and ROWNUM = 1 keeps the first
        // of them, giving the latest ESS_STARTDATE. The result is stored in lastLogin; with no
        // sessions the field is left as it was, so the method returns null or whatever an earlier
        // call found.
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("select * FROM ("+
                                                                       "  select "+
                                                                       "     ESS_USER, "+
                                                                       "     ESS_STARTDATE as LASTLOGINDATE "+
                                                                       "  from ESHOPSESSIONS "+
                                                                       "  where ESS_USER = ? "+
                                                                       "  order by ESS_STARTDATE DESC) where ROWNUM = 1");

            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                lastLogin = rs.getDate("LASTLOGINDATE");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
        return lastLogin;
    }

    /**
     * Runs the same query for any user id and returns the value directly, without touching this
     * object's lastLogin; returns null when that user has no sessions.
     */
    public Date getLastLogin(int idUser) throws StoreException {
        Date result = null;
        try {
            PreparedStatement ps = pi.getConnection().prepareStatement("select * FROM ("+
                                                                       "  select "+
                                                                       "     ESS_USER, "+
                                                                       "     ESS_STARTDATE as LASTLOGINDATE "+
                                                                       "  from ESHOPSESSIONS "+
                                                                       "  where ESS_USER = ? "+
                                                                       "  order by ESS_STARTDATE DESC) where ROWNUM = 1");

            ps.setInt(1, idUser);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = rs.getDate("LASTLOGINDATE");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
        return result;
    }
    /***
     * **** Registration date
     */
    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }
            
    public boolean isRegInterestsBooks() {
        return regInterestsBooks;
    }

    public boolean isRegInterestsCinema() {
        return regInterestsCinema;
    }

    public boolean isRegInterestsComputers() {
        return regInterestsComputers;
    }

    public boolean isRegInterestsGames() {
        return regInterestsGames;
    }

    public boolean isRegInterestsInternet() {
        return regInterestsInternet;
    }

    public String getRegInterestsMore() {
        return regInterestsMore;
    }

    public boolean isRegInterestsMusic() {
        return regInterestsMusic;
    }

    public boolean isRegInterestsPhotography() {
        return regInterestsPhotography;
    }

    public boolean isRegInterestsSports() {
        return regInterestsSports;
    }

    public boolean isRegInterestsTravel() {
        return regInterestsTravel;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getFullAddress(){
        // Appends the street number after a space only when it is set, e.g. "Main St" and "12"
        // give "Main St 12", and a null number gives "Main St".
        return getAddress()+(getStreetNum()!=null?" "+getStreetNum():"");
    }
    
    /*
     * Days since last Login
     */
    public int getDaysSinceLastLogin() throws StoreException {
        // Stays -1 when the user has no sessions, since the loop body then never runs.
        int daysSinceLastLogin = -1;
        
        try {
            // trunc drops the time of day from both dates, so the result counts calendar days: a
            // last session at 23:50 yesterday gives 1 at 00:10 today, and any session today gives
            // 0.
            String query = "select (trunc(sysdate) -  trunc(LASTLOGINDATE)) as days "+
                           "FROM "+
                                  "(select "+
                                     "ESS_USER, "+
                                     "ESS_STARTDATE as LASTLOGINDATE "+
                                  "from ESHOPSESSIONS "+
                                  "where ESS_USER = ? "+
                                  "order by ESS_STARTDATE DESC) "+
                           "where ROWNUM = 1";

            PreparedStatement ps = pi.getConnection().prepareStatement(query);
            ps.setInt(1, id);
            logger.debug("Getting "+id+"'s last LOGIN :"+query);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                daysSinceLastLogin = rs.getInt("DAYS");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new StoreException(ex);
        } 

        return daysSinceLastLogin;
    }

    public void setDaysSinceLastLogin(Date daysSinceLastLogin) {
        DaysSinceLastLogin = daysSinceLastLogin;
    }

    public int getNumberofLogins() throws StoreException {
        try {
            // count(*) returns exactly one row even for a user without sessions, giving 0, and the
            // value is also stored in NumberofLogins.
            PreparedStatement ps = pi.getConnection().prepareStatement("select count (*) as count from eshopsessions where ess_user = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                NumberofLogins = rs.getInt("count");
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
        return NumberofLogins;
    }

    public void setNumberofLogins(int numberofLogins) {
        NumberofLogins = numberofLogins;
    }

    public boolean isRegAcceptNews() {
        return regAcceptNews;
    }

    /**
     * Changes only the in-memory flag; updateUserAccount is the method that writes EU_CONTACT.
     */
    public void setRegAcceptNews(boolean regAcceptNews) {
        this.regAcceptNews = regAcceptNews;
    }

    public List getPreOrders(int active) throws StoreException {
        try {

            String sql = "SELECT * FROM PREORDERS WHERE PO_USER = ?";
            
            // An active of 0 or 1 adds a PO_ACTIVE filter with that value; any other number, e.g.
            // 2 or -1, leaves the filter off and returns all of the user's preorders. Only fixed
            // strings are appended, so the single bind parameter remains the user id.
            switch(active){
                case 0:
                    sql += " AND PO_ACTIVE = 0"; 
                    break;
                case 1:
                    sql += " AND PO_ACTIVE = 1"; 
                    break;                
                default:
                    break;
            }
            
            PreparedStatement ps = pi.getConnection().prepareStatement(sql);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            PreOrder result;
            LinkedList preOrders = new LinkedList();

            while (rs.next()) {
                result = null;
                result = new PreOrder(pi, rs);
                preOrders.add(result);
            }

            ps.close();
            return preOrders;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } 
    }

    public boolean isRegInterestsMobile() {
        return regInterestsMobile;
    }

    public void setRegInterestsMobile(boolean regInterestsMobile) {
        this.regInterestsMobile = regInterestsMobile;
    }

    public boolean isMagnaHolder() {
        return magnaHolder;
    }

    /**
     * Changes only the field; no method of this class writes EU_MAGNA back.
     */
    public void setMagnaHolder(boolean magnaHolder){
        this.magnaHolder = magnaHolder;
    }
}

/*
 * Copies data from a SQL Server e-shop database into an Oracle database and writes shop photos
 * from disk into Oracle BLOBs. The source is reached through the lazily opened, shared connection
 * from getEshopConnection. The target is the connection held by the ProductInformer in pi. main
 * loads migration.properties to set the source URL and image folder, then runs each transfer in a
 * fixed order. Each transfer reads a source table, writes rows through prepared statements and
 * ends with pi.commitConnection(). Every transfer except users and orders first deletes its target
 * table, so those can be rerun.
 */
package gr.obdarix.pi;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;

public class TransferEshop {
	private static final Logger logger        = Logger.getLogger(TransferEshop.class);
	
	/**
	 * Driver class registered by getEshopConnection through Class.forName before DriverManager
	 * opens ESHOP_JDBC_URL.
	 */
	private static final String JDBC_DRIVER   = "com.microsoft.jdbc.sqlserver.SQLServerDriver"; 
	/**
	 * Set by main from migration.properties; getEshopConnection must not run before main has set
	 * it.
	 */
	private static String ESHOP_JDBC_URL;
	/**
	 * Folder that transferStores resolves each shop's photo file name against; set by main.
	 */
	private static String IMAGES_DIR;
	/**
	 * Supplies the target connection that every transfer writes to and commits through.
	 */
	private static ProductInformer pi;
	
	/**
	 * Cached source connection shared by all transfers; it stays null if opening fails, and the
	 * next call to getEshopConnection tries again.
	 */
	static Connection connection = null;
	
	
	public static void main(String[] args) throws Exception {
		Properties transferProps = new Properties();
		// The resource name is relative, so it is looked up in this class's package folder on the
		// classpath.
		transferProps.load(TransferEshop.class.getResourceAsStream("migration.properties"));
		ESHOP_JDBC_URL = transferProps.getProperty("eshop.jdbc.url");
		IMAGES_DIR = transferProps.getProperty("images.dir");
		
		pi = new ProductInformer();
		
		// Transfers run one after another, each committing its own work; a failure part way stops
		// main and leaves the earlier transfers committed.
		transferUsers();
		transferOrders();
		transferStores();
		transferImodeUsers();
		transferImodeAdminusers();
		transferImodePageStats();
		transferImodeNewsletters();
		logger.info("Done");
	}
	
	/**
	 * Copies every shop user into ESHOPUSERS with one batch and one commit. A row is left out when
	 * its username or address is null or empty, or when its password, name or surname is SQL NULL.
	 */
	private static void transferUsers() throws Exception{
		logger.info("Transferring users");
		PreparedStatement psSelectUsers = getEshopConnection().prepareStatement("SELECT * FROM shopUsers");
		PreparedStatement psInsertUser = pi.getConnection().prepareStatement(
			"INSERT INTO ESHOPUSERS " +
			"(EU_ID, EU_USERNAME, EU_PASSWORD, EU_FIRSTNAME, EU_LASTNAME, EU_ADDRESS, " + 
				"EU_AREA, EU_AREACODE, EU_PHONE, EU_EMAIL, EU_GENDER, EU_YOB, EU_CONTACT)" +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
		);

		ResultSet rs = psSelectUsers.executeQuery();
		
		while(rs.next()){
			boolean cancel = false;
			logger.debug(
				new StringBuffer("Transferring user ").
					append(rs.getInt("id")).
					append(" username ").
					append(rs.getString("username")).toString()
			);
			
			psInsertUser.setInt(1, rs.getInt("id"));
			String username = rs.getString("username");
			psInsertUser.setString(2, username);
			if(username == null || username.length() == 0){
				cancel = true;
			}
			psInsertUser.setString(3, rs.getString("password"));
			// wasNull refers to the column read last, here password, so an empty password is still
			// accepted while a NULL one cancels the row.
			if(rs.wasNull()){
				cancel = true;
			}
			psInsertUser.setString(4, rs.getString("name"));
			if(rs.wasNull()){
				cancel = true;
			}
			psInsertUser.setString(5, rs.getString("surname"));
			if(rs.wasNull()){
				cancel = true;
			}
			String address = rs.getString("address1");
			// The column is read a second time for the parameter; the null/empty check below uses
			// the first read held in address.
			psInsertUser.setString(6, rs.getString("address1"));
			if(address == null || address.length() == 0){
				cancel = true;
			}
			psInsertUser.setString(7, rs.getString("area"));
			psInsertUser.setString(8, rs.getString("zip"));
			psInsertUser.setString(9, rs.getString("phone1"));
			psInsertUser.setString(10, rs.getString("email"));
			// Only a sex value of 1 maps to "M"; any other value, including NULL (which getInt
			// returns as 0), becomes "F".
			psInsertUser.setString(11, rs.getInt("sex") == 1 ? "M" : "F");
			// Age is turned into a birth year relative to 2005: age 30 gives 1975, and a NULL age
			// (read as 0) gives 2005.
			psInsertUser.setInt(12, 2005 - rs.getInt("age"));
			// agree equal to 1 gives true; everything else, NULL included, gives false.
			psInsertUser.setBoolean(13, rs.getInt("agree") == 1);
			
			// Parameters of a cancelled row are left set but are overwritten by the next row
			// before any addBatch, so they never reach the database.
			if(!cancel){
				psInsertUser.addBatch();
			}
		}
		psSelectUsers.close();
		// The batch runs only after the whole result set has been read, so nothing is inserted
		// until every row has been checked.
		psInsertUser.executeBatch();
		psInsertUser.close();
		pi.commitConnection();
	}
	
	/**
	 * One order is created per distinct (user, order date, shop) group. The items are the
	 * shopOrders rows with the same user, date and shop.
	 */
	private static void transferOrders() throws Exception{
		logger.info("Transferring orders");
		// LEFT JOIN keeps orders whose shop_id has no shops_gr row; their address and area columns
		// then come back NULL.
		PreparedStatement psSelectOrders = getEshopConnection().prepareStatement(
			"SELECT DISTINCT user_id, orderdate, shop_id, address_gr, area_code, area_gr " +
			"FROM shopOrders LEFT JOIN shops_gr ON shoporders.shop_id = shops_gr.id"
		);
		
		PreparedStatement psSelectItems = getEshopConnection().prepareStatement("SELECT * FROM shopOrders WHERE user_id = ? AND orderdate = ? AND shop_id = ?");
		PreparedStatement psInsertOrder = pi.getConnection().prepareStatement("INSERT INTO ORDERS (O_USER, O_SHOP, O_DATE) VALUES (?,?,?)");
		// CURRVAL gives the value this session last drew from SEQ_O_ID, so it is queried right
		// after each order insert and taken as that order's id.
		PreparedStatement psSelectOrderId = pi.getConnection().prepareStatement("SELECT SEQ_O_ID.CURRVAL FROM DUAL");
		PreparedStatement psInsertItem = pi.getConnection().prepareStatement(
			"INSERT INTO ORDERITEMS " +
			"(OI_ORDER, OI_ERPCODE, OI_DESCR, OI_PRICE, OI_QUANTITY) " +
			"VALUES (?,?,?,?,?)"
		);
		
		ResultSet rsOrders = psSelectOrders.executeQuery();
		// Prices are parsed as Greek-formatted numbers, with a comma for decimals and a period for
		// grouping: "1.234,50" parses to 1234.5.
		NumberFormat nf    = NumberFormat.getNumberInstance(new Locale("el"));
		
		while(rsOrders.next()){
			int userId = rsOrders.getInt("user_id");
			Timestamp ts = rsOrders.getTimestamp("orderdate");
			logger.debug(
				new StringBuffer("=== importing order for userid ").append(userId).append(" date ").append(ts).toString()
			);
			// NULL parts are appended as the text "null", so a shop missing from shops_gr is
			// stored as "null null null".
			String shop = new StringBuffer(String.valueOf(rsOrders.getString("address_gr"))).
											append(" ").
											append(rsOrders.getString("area_code")).
											append(" ").
											append(rsOrders.getString("area_gr")).toString();
			psInsertOrder.setInt(1, userId);
			psInsertOrder.setString(2, shop);
			psInsertOrder.setTimestamp(3, ts);
			// Each order is inserted at once, not batched, so that the sequence value can be read
			// for its items.
			psInsertOrder.executeUpdate();
			ResultSet rsId = psSelectOrderId.executeQuery();
			rsId.next();
			// The order id is bound once per order; every item added to the batch below keeps it,
			// because addBatch records the current parameters.
			psInsertItem.setInt(1, rsId.getInt(1));
			rsId.close();
			
			psSelectItems.setInt(1, userId);
			psSelectItems.setTimestamp(2, ts);
			// Items are matched on user, timestamp and shop id, the same three keys that made this
			// distinct order row.
			psSelectItems.setInt(3, rsOrders.getInt("shop_id"));
			ResultSet rsItems = psSelectItems.executeQuery();
			
			while(rsItems.next()){
				String erpCode = rsItems.getString("product_id");
				String description = rsItems.getString("product_desc");
				int quantity = rsItems.getInt("quantity");
				// parse reads as far as it can and throws ParseException only when the text does
				// not start with a number; a NULL price fails at this point.
				double price = nf.parse(rsItems.getString("price")).doubleValue();
				psInsertItem.setString(2, erpCode);
				psInsertItem.setString(3, description);
				psInsertItem.setDouble(4, price);
				psInsertItem.setInt(5, quantity);
				psInsertItem.addBatch();
			}
			rsItems.close();
			
		}
		// All items of all orders go out in one batch after the last order has been inserted, each
		// bound to the order id recorded when it was added.
		psInsertItem.executeBatch();
		
		psSelectOrders.close();
		psSelectItems.close();
		psInsertOrder.close();
		psSelectOrderId.close();
		psInsertItem.close();
		pi.commitConnection();
		
	}
	
	/**
	 * Replaces ESHOPSTORES with the shops whose PROVINCE_GR is not '-'. Text columns that are NULL
	 * become "", except fax, which becomes "-". Each row is inserted with an EMPTY_BLOB. When the
	 * named photo file exists, the row's BLOB locator is read back and the file is streamed into
	 * it.
	 */
	private static void transferStores() throws Exception{
		File imageDir = new File(IMAGES_DIR);
		String insStore = "INSERT INTO " +
						  "ESHOPSTORES (ES_ID, ES_ADDRESS, ES_AREA_CODE, ES_AREA, ES_REGION, ES_PROVINCE, ES_COUNTRY, ES_PHONE, ES_FAX, ES_EMAIL, ES_IMAGE, ES_IMAGENAME) " +
						  "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?)";
		
		PreparedStatement psSelStores = getEshopConnection().prepareStatement(
			"SELECT * FROM SHOPS_GR WHERE PROVINCE_GR <> '-'"
		);
		PreparedStatement psDelStores = pi.getConnection().prepareStatement("DELETE FROM ESHOPSTORES");
		
		PreparedStatement psSelStore = pi.getConnection().prepareStatement(
			"SELECT ES_IMAGE FROM ESHOPSTORES WHERE ES_ID = ?"
		);
		
		PreparedStatement psInsStore = pi.getConnection().prepareStatement(insStore);
		// The delete runs inside the same uncommitted transaction as the inserts, so the old rows
		// are dropped only when the final commit succeeds.
		psDelStores.executeUpdate();
		ResultSet rs = psSelStores.executeQuery();
		while(rs.next()){
			int id               = rs.getInt("id");
			String address       = rs.getString("address_gr") != null  ? rs.getString("address_gr")  : "";
			String area_code     = rs.getString("area_code") != null   ? rs.getString("area_code")   : "";
			String area          = rs.getString("area_gr") != null     ? rs.getString("area_gr")      : "";
			String region        = rs.getString("region_gr") != null   ? rs.getString("region_gr")    : ""; 
			String province      = rs.getString("province_gr") != null ? rs.getString("province_gr")  : "";
			String country       = rs.getString("country") != null     ? rs.getString("country")       : "";
			String phone         = rs.getString("phone") != null       ? rs.getString("phone")         : "";
			String fax           = rs.getString("fax") != null         ? rs.getString("fax")           : "-";
			String email         = rs.getString("email") != null       ? rs.getString("email")         : "";
			String photo         = rs.getString("photo") != null       ? rs.getString("photo")         : "";
			
			logger.debug( new StringBuffer("param 1 : ").append(id).toString());
			logger.debug( new StringBuffer("param 2 : ").append(address).toString());
			logger.debug( new StringBuffer("param 3 : ").append(area_code).toString());
			logger.debug( new StringBuffer("param 4 : ").append(area).toString());
			logger.debug( new StringBuffer("param 5 : ").append(region).toString());
			logger.debug( new StringBuffer("param 6 : ").append(province).toString());
			logger.debug( new StringBuffer("param 7 : ").append(country).toString());
			logger.debug( new StringBuffer("param 8 : ").append(phone).toString());
			logger.debug( new StringBuffer("param 9 : ").append(fax).toString());
			logger.debug( new StringBuffer("param 10 : ").append(email).toString());
			logger.debug( new StringBuffer("param 11 : ").append(photo).toString());
			
			psInsStore.setInt(1, id);
			psInsStore.setString(2, address);
			psInsStore.setString(3, area_code);
			psInsStore.setString(4, area);
			psInsStore.setString(5, region);
			psInsStore.setString(6, province);
			psInsStore.setString(7, country);
			psInsStore.setString(8, phone);
			psInsStore.setString(9, fax);
			psInsStore.setString(10, email);
			psInsStore.setString(11, photo);
			// Executed per row, not batched, because the empty BLOB must exist before psSelStore
			// can fetch its locator.
			psInsStore.executeUpdate();
			
			// write the image file into the empty blob created by the insert
			if(photo != null && !photo.equals("")){
				logger.debug("Updating Blob...");
				File f = new File(imageDir, photo);
				// When the file is missing, the store keeps its image name and an empty BLOB.
				if(f.exists()){
					FileInputStream fis = new FileInputStream(f);

					psSelStore.setInt(1, id);
					// The cast to OracleResultSet, needed for getBLOB, holds only because
					// psSelStore was prepared on the Oracle connection.
					OracleResultSet rsBlob = (OracleResultSet)psSelStore.executeQuery();
	
					BLOB b = null;
					if(rsBlob.next()){
						b = rsBlob.getBLOB(1);
					}
					if(b == null){
						psSelStore.close();
						// Throwing here leaves the method before pi.commitConnection(), so none of
						// the store rows are committed.
						throw new StoreException("Could not find blob!");
					}else{
						OutputStream out = b.getBinaryOutputStream();
						// The chunk size comes from the BLOB's own suggested buffer size, and the
						// file is copied in chunks of that size until read returns -1.
						byte[] buf = new byte[b.getBufferSize()];
						int bytesRead = 0;
						while ((bytesRead = fis.read(buf)) != -1) {
						    out.write(buf, 0, bytesRead);
						}
						// Closing the BLOB output stream finishes the write into the BLOB.
						out.close();
						fis.close();
						rsBlob.close();
					}
				}
			}
		}
		psSelStore.close();
		rs.close();
		psSelStores.close();
		psDelStores.close();
		psInsStore.close();
		pi.commitConnection();
	}
	
	/**
	 * Replaces IMODEUSERS with the source i-mode users, inserting and logging one row at a time,
	 * then commits.
	 */
	private static void transferImodeUsers() throws Exception{
		PreparedStatement psUsers = getEshopConnection().prepareStatement(
			"SELECT * FROM IMODEUSERS"
		);
		PreparedStatement psInsert = pi.getConnection().prepareStatement(
			"INSERT INTO IMODEUSERS " +
			"(IU_UID, IU_FIRSTNAME, IU_LASTNAME, IU_PHONE, IU_EMAIL, IU_YOB, IU_GENDER, IU_CONTACT, IU_ISACTIVE)" +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
		);
		
		PreparedStatement psDelUsers = pi.getConnection().prepareStatement("DELETE FROM IMODEUSERS");
		psDelUsers.executeUpdate();
		
		ResultSet rs = psUsers.executeQuery();
		while(rs.next()){
			String uid = rs.getString("uid");
			String firstName = rs.getString("name");
			String lastName = rs.getString("surname");
			String phone = rs.getString("phone");
			String email = rs.getString("email");
			// getInt returns 0 for a NULL birth year, and that 0 is stored below as SQL NULL
			// rather than as year 0.
			int yearOfBirth = rs.getInt("birthyear");
			int gender = rs.getInt("gender");
			boolean contact = rs.getBoolean("newsActive");
			boolean active = rs.getBoolean("active");
			
			logger.debug(new StringBuffer("uid : ").append(uid).toString());
			logger.debug(new StringBuffer("firstName : ").append(firstName).toString());
			logger.debug(new StringBuffer("lastName : ").append(lastName).toString());
			logger.debug(new StringBuffer("phone : ").append(phone).toString());
			logger.debug(new StringBuffer("email : ").append(email).toString());
			logger.debug(new StringBuffer("yearOfBirth : ").append(yearOfBirth).toString());
			logger.debug(new StringBuffer("gender : ").append(gender).toString());
			logger.debug(new StringBuffer("contact : ").append(contact).toString());
			logger.debug(new StringBuffer("active : ").append(active).toString());
			
			psInsert.setString(1, uid);
			psInsert.setString(2, firstName);
			psInsert.setString(3, lastName);
			psInsert.setString(4, phone);
			psInsert.setString(5, email);
			// Types.NUMERIC is given so the driver knows the SQL type of the NULL bound to
			// parameter 6.
			if(yearOfBirth == 0)
				psInsert.setNull(6, Types.NUMERIC);
			else
				psInsert.setInt(6, yearOfBirth);
			psInsert.setInt(7, gender);
			psInsert.setBoolean(8, contact);
			psInsert.setBoolean(9, active);
			
			psInsert.executeUpdate();
		}
		rs.close();
		psUsers.close();
		psInsert.close();
		psDelUsers.close();
		pi.commitConnection();
	}
	
	/**
	 * Replaces IMODEADMINUSERS with the source admin users, inserting and logging each row and
	 * masking the password in the log, then commits.
	 */
	private static void transferImodeAdminusers() throws Exception{
		PreparedStatement psAdminUsers = getEshopConnection().prepareStatement(
			"SELECT * FROM IMODEADMINUSERS"
		);
		PreparedStatement psInsert = pi.getConnection().prepareStatement(
			"INSERT INTO IMODEADMINUSERS " +
			"(IAU_USERNAME, IAU_PASSWORD, IAU_FIRSTNAME, IAU_LASTNAME, IAU_EMAIL, IAU_ISADMIN, IAU_ISACTIVE) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?)"
		);
		
		PreparedStatement psDelUsers = pi.getConnection().prepareStatement("DELETE FROM IMODEADMINUSERS");
		psDelUsers.executeUpdate();
		ResultSet rs = psAdminUsers.executeQuery();
		
		while(rs.next()){
			String username = rs.getString("username");
			String password = rs.getString("password");
			String firstName = rs.getString("name");
			String lastName = rs.getString("surname");
			String email = rs.getString("email");
			boolean admin = rs.getBoolean("isAdmin");
			boolean active = rs.getBoolean("active");
			logger.debug(new StringBuffer("username : ").append(username).toString());
			logger.debug("password : ****");
			logger.debug(new StringBuffer("firstName : ").append(firstName).toString());
			logger.debug(new StringBuffer("lastName : ").append(lastName).toString());
			logger.debug(new StringBuffer("email : ").append(email).toString());
			logger.debug(new StringBuffer("admin : ").append(admin).toString());
			logger.debug(new StringBuffer("active : ").append(active).toString());
			
			psInsert.setString(1, username);
			psInsert.setString(2, password);
			psInsert.setString(3, firstName);
			psInsert.setString(4, lastName);
			psInsert.setString(5, email);
			psInsert.setBoolean(6, admin);
			psInsert.setBoolean(7, active);
			
			psInsert.executeUpdate();
		}
		
		rs.close();
		psAdminUsers.close();
		pi.commitConnection();
	}
	
	/**
	 * Replaces IMODEPAGESTATS with every source page hit, copying uid, page URL and hit time
	 * unchanged, then commits.
	 */
	private static void transferImodePageStats() throws Exception{
		PreparedStatement psPageStats = getEshopConnection().prepareStatement(
			"SELECT * FROM IMODESTATSPAGEHITS"
		);
		PreparedStatement psInsert = pi.getConnection().prepareStatement(
			"INSERT INTO IMODEPAGESTATS " +
			"(IPS_UID, IPS_PAGE, IPS_DATETIME) " +
			"VALUES (?, ?, ?)"
		);
		PreparedStatement psDel = pi.getConnection().prepareStatement("DELETE FROM IMODEPAGESTATS");
		psDel.executeUpdate();
		ResultSet rs = psPageStats.executeQuery();
		while(rs.next()){
			String uid = rs.getString("uid");
			String page = rs.getString("pageURL");
			Timestamp date = rs.getTimestamp("hitDatetime");
			
			logger.debug(new StringBuffer("UID = ").append(uid).toString());
			logger.debug(new StringBuffer("page = ").append(page).toString());
			logger.debug(new StringBuffer("date = ").append(date.toString()).toString());
			
			psInsert.setString(1, uid);
			psInsert.setString(2, page);
			psInsert.setTimestamp(3, date);
			psInsert.executeUpdate();
		}
		rs.close();
		psPageStats.close();
		pi.commitConnection();
	}
	
	/**
	 * Runs in two phases. First it replaces IMODENEWSLETTERS and records, for each source
	 * newsletter, the new id that SEQ_INL_ID produced. Then it replaces IMODENEWSLETTERSTATS,
	 * rewriting each stat's newsletter id through that map. Everything is committed together at
	 * the end.
	 */
	private static void transferImodeNewsletters() throws Exception{
		PreparedStatement ps = getEshopConnection().prepareStatement(
			"SELECT * FROM IMODENEWSLETTERS"
		);
		PreparedStatement psIns = pi.getConnection().prepareStatement(
			"INSERT INTO IMODENEWSLETTERS " +
			"(INL_TITLE, INL_EMAILCONTENT, INL_CONTENT, INL_INSERTDATE, INL_ISACTIVE) " +
			"VALUES (?, ?, ?, ?, ?)"
		);
		PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_INL_ID.CURRVAL FROM DUAL");
		PreparedStatement psDelNews = pi.getConnection().prepareStatement("DELETE FROM IMODENEWSLETTERS");
		psDelNews.executeUpdate();
		ResultSet rs = ps.executeQuery();
		// Maps the source idNewsletter to the new id as Integer keys and values; for example,
		// source id 7 inserted when CURRVAL is 42 is stored as 7 -> 42.
		HashMap ids = new HashMap();
		while(rs.next()){
			String title = rs.getString("title");
			String emailContent = rs.getString("emailcontent");
			String content = rs.getString("content");
			Timestamp dateInsert = rs.getTimestamp("insertDate");
			boolean isActive = rs.getBoolean("active");
			
			logger.debug(new StringBuffer("title : ").append(title).toString());
			logger.debug(new StringBuffer("emailContent : ").append(emailContent).toString());
			logger.debug(new StringBuffer("content : ").append(content).toString());
			logger.debug(new StringBuffer("dateInsert : ").append(dateInsert).toString());
			logger.debug(new StringBuffer("isActive : ").append(isActive).toString());
			
			psIns.setString(1, title);
			psIns.setString(2, emailContent);
			psIns.setString(3, content);
			psIns.setTimestamp(4, dateInsert);
			psIns.setBoolean(5, isActive);
			psIns.executeUpdate();
			
			// Queried right after each insert, so CURRVAL is the sequence value this session last
			// drew, which is taken as that newsletter's new id.
			ResultSet rsId = psSelectId.executeQuery();
			rsId.next();
			int newId = rsId.getInt(1);

			int oldId = rs.getInt("idNewsletter");
			
			ids.put(new Integer(oldId), new Integer(newId));
		}
		
		psSelectId.close();
		psIns.close();
		psDelNews.close();
		rs.close();
		ps.close();
		
		// Stats are cleared only after the newsletters have been reloaded, so the new rows refer
		// to the new ids in the map.
		PreparedStatement psNewsStatsDel = pi.getConnection().prepareStatement("DELETE FROM IMODENEWSLETTERSTATS");
		psNewsStatsDel.executeUpdate();
		
		PreparedStatement psNewsStats = getEshopConnection().prepareStatement(
			"SELECT * FROM IMODESTATSUSERNEWS"
		);
		PreparedStatement psNewsStatsIns = pi.getConnection().prepareStatement(
			"INSERT INTO IMODENEWSLETTERSTATS " +
			"(INLS_NEWSLETTER, INLS_UID, INLS_NUM, INLS_DATETIME) " +
			"VALUES (?, ?, ?, ?)"
		);
		ResultSet rsStats = psNewsStats.executeQuery();
		while(rsStats.next()){
			String uid = rsStats.getString("uid");
			// The source stat row's own id is stored as INLS_NUM.
			int sendNum = rsStats.getInt("idStatsNewsletter");
			int oldId = rsStats.getInt("idNewsletter");
			// Integer keys compare by value, so a freshly boxed oldId finds the entry: source id 7
			// yields 42 and the stat is written with INLS_NEWSLETTER 42.
			Integer val = (Integer)ids.get(new Integer(oldId));
			if(val == null) // stats of newsletters that were not transferred are skipped
				continue;
			int newId = ((Integer)ids.get(new Integer(oldId))).intValue();
			Timestamp date = rsStats.getTimestamp("sendDatetime");
			
			logger.debug(new StringBuffer("uid : ").append(uid).toString());
			logger.debug(new StringBuffer("oldId = ").append(oldId).append(" ==> newId = ").append(newId).toString());
			logger.debug(new StringBuffer("num : ").append(sendNum).toString());
			logger.debug(new StringBuffer("date : ").append(date.toString()).toString());
			
			psNewsStatsIns.setInt(1, newId);
			psNewsStatsIns.setString(2, uid);
			psNewsStatsIns.setInt(3, sendNum);
			psNewsStatsIns.setTimestamp(4, date);
			psNewsStatsIns.executeUpdate();
		}
		
		rsStats.close();
		psNewsStats.close();
		psNewsStatsDel.close();
		psNewsStatsIns.close();
		pi.commitConnection();
		
	}
	
	/**
	 * Opens the source connection on first use and returns the same one afterwards. A missing
	 * driver class is only logged, and DriverManager is still tried. An SQLException is logged and
	 * null is returned, so the caller's next prepareStatement fails.
	 */
	public static Connection getEshopConnection(){
        if(connection == null) {
            try{
                logger.debug(new StringBuffer("JDBC_URL : ").append(ESHOP_JDBC_URL).toString());
                logger.debug(new StringBuffer("JDBC_DRIVER : ").append(JDBC_DRIVER).toString());
                try {
					Class.forName(JDBC_DRIVER);
				} catch (ClassNotFoundException e) {
					logger.error(e);
				}
                connection = DriverManager.getConnection(ESHOP_JDBC_URL);
            }catch(SQLException E) {logger.error(E);}
        }
		return connection;
	}
	
}

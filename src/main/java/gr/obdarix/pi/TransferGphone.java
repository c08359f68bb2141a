/*
 * Copies data from an old G-phone Oracle database into a new one, using a CDSS SQL Server database
 * to map old attribute and product ids onto the ids the ProductInformer knows. main reads three
 * JDBC URLs from a properties resource into static fields, creates the shared ProductInformer,
 * then runs four copy steps in a fixed order. Each of the three connections is opened lazily on
 * first request and reused for the rest of the run through static fields. Only the
 * attribute-comment step deletes target rows first; the user, manual and tariff steps insert on
 * top of whatever the new tables already hold.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TransferGphone {

	private static final Logger logger = Logger.getLogger(Transfer.class);

	private static final String JDBC_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	private static final String ORACLE_JDBC_DRIVER = "oracle.jdbc.OracleDriver";
	/**
	 * These URLs stay null until main loads them, so the connection getters must not be called
	 * before main has read the properties.
	 */
	private static String CDSS_JDBC_URL;
	private static String OLD_GPHONE_JDBC_URL;
	private static String NEW_GPHONE_JDBC_URL;
	/**
	 * Source of the new attribute and product ids; main creates it before any transfer step runs.
	 */
	private static ProductInformer pi;
	/**
	 * Cached connections, each set by its getter on first successful call and reused for the rest
	 * of the run.
	 */
	static Connection cdssConnection;
	static Connection oldGphoneConnection;
	static Connection newGphoneConnection;

	public static void main(String[] args) throws Exception {
		Properties transferProps = new Properties();
		// The resource is resolved relative to Transfer's package; if it is missing,
		// getResourceAsStream returns null and load throws.
		transferProps.load(Transfer.class.getResourceAsStream("migration.properties"));
		CDSS_JDBC_URL = transferProps.getProperty("cdss.jdbc.url");
		OLD_GPHONE_JDBC_URL = transferProps.getProperty("old_gphone.jdbc.url");
		NEW_GPHONE_JDBC_URL = transferProps.getProperty("new_gphone.jdbc.url");
		logger.debug("OLD_GPHONE_JDBC_URL="+OLD_GPHONE_JDBC_URL);
		pi = new ProductInformer();
		transferGphone();
		logger.info("Done");
	}

	/**
	 * Opens the CDSS connection once and returns the cached one afterward. A driver that cannot be
	 * loaded and a failed connect are both only logged, leaving the field null; the method then
	 * returns null and the next call tries again.
	 */
	public static Connection getCDSSConnection() {
		if(cdssConnection == null) {
			try {
				logger.debug("CDSS_JDBC_URL : " + CDSS_JDBC_URL);
				logger.debug("JDBC_DRIVER : " + JDBC_DRIVER);
				try {
					Class.forName(JDBC_DRIVER);
				} catch (ClassNotFoundException E) {
					logger.error(E);
				}
				cdssConnection = DriverManager.getConnection(CDSS_JDBC_URL);
			} catch(SQLException E) {
				logger.error(E);
			}
		}
		return cdssConnection;
	}

	/**
	 * Same lazy pattern as getCDSSConnection, for the old database with the Oracle driver.
	 */
	public static Connection getOldGphoneConnection() {
		if(oldGphoneConnection == null) {
			try {
				logger.debug("OLD_GPHONE_JDBC_URL : " + OLD_GPHONE_JDBC_URL);
				logger.debug("ORACLE_JDBC_DRIVER : " + ORACLE_JDBC_DRIVER);
				try {
					Class.forName(ORACLE_JDBC_DRIVER);
				} catch (ClassNotFoundException E) {
					logger.error(E);
				}
				oldGphoneConnection = DriverManager.getConnection(OLD_GPHONE_JDBC_URL);
			} catch(SQLException E) {
				logger.error(E);
			}
		}
		return oldGphoneConnection;
	}

	/**
	 * Same lazy pattern for the new database; every delete and insert of the transfer goes through
	 * this one cached connection.
	 */
	public static Connection getNewGphoneConnection() {
		if(newGphoneConnection == null) {
			try {
				logger.debug("NEW_GPHONE_JDBC_URL : " + NEW_GPHONE_JDBC_URL);
				logger.debug("ORACLE_JDBC_DRIVER : " + ORACLE_JDBC_DRIVER);
				try {
					Class.forName(ORACLE_JDBC_DRIVER);
				} catch (ClassNotFoundException E) {
					logger.error(E);
				}
				newGphoneConnection = DriverManager.getConnection(NEW_GPHONE_JDBC_URL);
			} catch(SQLException E) {
				logger.error(E);
			}
		}
		return newGphoneConnection;
	}

	/**
	 * The steps run in this order and an exception in any of them stops the rest. No commit or
	 * rollback is issued here, so with JDBC's default auto-commit each row written by earlier
	 * steps stays written.
	 */
	public static void transferGphone() throws Exception {
		transferGphoneAttributeComments();
		transferGphoneUsers();
		transferGphoneServicesManuals();
		transferGphoneTarifs();
	}

	public static void transferGphoneAttributeComments() throws Exception {
		logger.info("Transferring gphone attribute comments...");
		// First step is to offload the comments to memory, translate them, delete them, and re-insert them
		// <ATTRIBUTE,ATTCOMMENT> pairs
		// Look up the attribute names for the old attribute ids in CDSS
		String cdssOldAtt ="SELECT an.AttributeName FROM AttributeNames an WHERE an.idAttribute = ?";
		// Prepared once and rebound for every old row in the loop below.
		PreparedStatement psOldAtt = getCDSSConnection().prepareStatement(cdssOldAtt);
		Statement st = getOldGphoneConnection().createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM G_PHONE_ATTRIBUTES");
		logger.info("SELECT * FROM G_PHONE_ATTRIBUTES");
		// Keys are Attribute objects, so comments of old ids that resolve to an equal Attribute
		// overwrite each other and the later row wins.
		HashMap attComments = new HashMap();
		while(rs.next()) {
			int aId = rs.getInt("IDATTRIBUTE");
			String aComment = rs.getString("DESCRIPTION");
			logger.debug("got attributeid <" + aId + "> and comment <" + aComment +"> from Gphone DB");
			psOldAtt.setInt(1, aId);
			ResultSet rsOldAtt = psOldAtt.executeQuery();
			// An old id with no name in CDSS is skipped, so its comment is not re-inserted after
			// the delete below.
			if(rsOldAtt.next()) {
				// The CDSS name passes through Transfer.getAttributeName before it is looked up
				// among the new attributes.
				String aName = Transfer.getAttributeName(rsOldAtt.getString("AttributeName"));
				Attribute at = pi.getAttributes().getAttribute(aName);
				attComments.put(at, aComment);
				logger.debug("old attributeid was <" + aId + "> ,new attribute is <" + at.getId() +">");
			}
			rsOldAtt.close();
		}
		psOldAtt.close();
		rs.close();
		st.close();
		// Delete the existing attribute comments in the new Gphone DB
		String sqlDelComments = "DELETE FROM G_PHONE_ATTRIBUTES";
		Statement stDelComments = getNewGphoneConnection().createStatement();
		stDelComments.executeUpdate(sqlDelComments);
		stDelComments.close();
		logger.debug("ALL ATTRIBUTE COMMENTS DELETED FROM GPHONE DB...");
		// Re-insert the comments with the new attribute ids
		String sqlInsComment = "INSERT INTO G_PHONE_ATTRIBUTES (DESCRIPTION, IDATTRIBUTE) VALUES (?, ?)";
		PreparedStatement psInsComment = getNewGphoneConnection().prepareStatement(sqlInsComment);
		Iterator i = attComments.keySet().iterator();
		while(i.hasNext()) {
			Attribute a = (Attribute)i.next();
			String comment = (String)attComments.get(a);
			psInsComment.setString(1, comment);
			// The new attribute id is bound as a string rather than an int.
			psInsComment.setString(2, String.valueOf(a.getId()));
			psInsComment.executeUpdate();
			logger.debug("INSERT INTO G_PHONE_ATTRIBUTES (DESCRIPTION, IDATTRIBUTE) VALUES ('" + comment +"', '" + String.valueOf(a.getId()) + "')");
		}
		psInsComment.close();
		logger.info("ok");
	}

	/**
	 * Copies every USERS row field by field; nothing is deleted first, so running this step again
	 * inserts each user again.
	 */
	public static void transferGphoneUsers() throws Exception {
		logger.info("Transferring gphone users");
		PreparedStatement psInsert = getNewGphoneConnection().prepareStatement("INSERT INTO USERS (USERNAME, PASSWORD, FULL_NAME, IS_ADMIN, UPDATED, ACTIVE) VALUES(?, ?, ?, ?, ?, ?)");
		PreparedStatement psUsers = getOldGphoneConnection().prepareStatement("SELECT * FROM USERS");
		ResultSet rsUsers = psUsers.executeQuery();
		while(rsUsers.next()) {
			psInsert.setString(1, rsUsers.getString("USERNAME"));
			psInsert.setString(2, rsUsers.getString("PASSWORD"));
			psInsert.setString(3, rsUsers.getString("FULL_NAME"));
			// getInt turns SQL NULL into 0, so a null flag arrives in the new table as 0.
			psInsert.setInt(4, rsUsers.getInt("IS_ADMIN"));
			psInsert.setDate(5, rsUsers.getDate("UPDATED"));
			psInsert.setInt(6, rsUsers.getInt("ACTIVE"));
			psInsert.executeUpdate();
		}
		psInsert.close();
		psUsers.close();
		logger.info("ok");
	}

	/**
	 * Translates each old product id into a new one through the AS400 value CDSS stores for it,
	 * then the ProductInformer product with that code. Rows whose old product has no CDSS row or
	 * no matching new product are dropped without a log line.
	 */
	public static void transferGphoneServicesManuals() throws Exception {
		logger.info("Transferring gphone service manuals");
		PreparedStatement psInsert = getNewGphoneConnection().prepareStatement("INSERT INTO G_PHONE_SERVICES_MANUALS (SERVICE_ID, PRODUCT_ID, MANUAL) VALUES(?, ?, ?)");
		PreparedStatement psErpCode = getCDSSConnection().prepareStatement("SELECT AS400 FROM PRODUCTSCATEGORIES WHERE IDPRODUCT = ?");
		PreparedStatement psManuals = getOldGphoneConnection().prepareStatement("SELECT * FROM G_PHONE_SERVICES_MANUALS");
		ResultSet rsManuals = psManuals.executeQuery();
		while(rsManuals.next()) {
			int serviceId = rsManuals.getInt("SERVICE_ID");
			int oldProductId = rsManuals.getInt("PRODUCT_ID");
			String manual = rsManuals.getString("MANUAL");
			Product newP = null;
			psErpCode.setInt(1, oldProductId);
			ResultSet rsErpCode = psErpCode.executeQuery();
			if(rsErpCode.next()) {
				// If several category rows exist for the product, only the first returned row's
				// value is used.
				String erpCode = rsErpCode.getString(1);
				newP = pi.getProducts().getProduct(erpCode);
			}
			rsErpCode.close();
			if(newP != null) {
				psInsert.setInt(1, serviceId);
				psInsert.setString(2, String.valueOf(newP.getId()));
				psInsert.setString(3, manual);
				psInsert.executeUpdate();
			}
		}
		psInsert.close();
		psManuals.close();
		psErpCode.close();
		logger.info("ok");
	}

	/**
	 * Straight copy of tariffs; unlike the manual step, PHONE_ID is carried over unchanged and not
	 * remapped to a new product id.
	 */
	private static void transferGphoneTarifs() throws Exception {
		logger.info("transferring gphone tarifs....");
		PreparedStatement psInsert = getNewGphoneConnection().prepareStatement("INSERT INTO G_PHONE_TARIFS (PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE) VALUES(?, ?, ?, ?, ?)");
		PreparedStatement ps = getOldGphoneConnection().prepareStatement("SELECT * FROM G_PHONE_TARIFS");
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			psInsert.setString(1, rs.getString("PROVIDER"));
			psInsert.setString(2, rs.getString("PHONE_ID"));
			psInsert.setString(3, rs.getString("TARIF"));
			psInsert.setString(4, rs.getString("PAGIO"));
			// getDouble turns a NULL PRICE into 0.0.
			psInsert.setDouble(5, rs.getDouble("PRICE"));
			psInsert.executeUpdate();
		}
		psInsert.close();
		ps.close();
		logger.info("ok");
	}
}

/*
 * Holds one database session for the product-information store. Each constructor reads
 * pi.properties, opens a main connection with auto-commit off and authenticates a user; the object
 * then hands itself to lazily created managers that do the table work. Each manager getter builds
 * its object once per instance, passing this, so they all work through the same session. Changes
 * become durable only through commitConnection, which first writes the CHANGELOG entries queued by
 * the insert*LogMessage methods into the same transaction; rollbackConnection discards both. A
 * second connection, to the SAP database, is opened on demand, cached, and closed by
 * releaseConnection together with the main one.
 */
package gr.obdarix.pi;

import gr.obdarix.pi.importers.MobilePlansImporter;
import gr.obdarix.pi.managers.FilterManager;
import gr.obdarix.pi.managers.FilterValueManager;
import gr.obdarix.pi.managers.ImportExcelLogManager;
import gr.obdarix.pi.managers.MobilePlansManager;
import gr.obdarix.pi.managers.PlansTempManager;
import gr.obdarix.pi.managers.ProductPlansManager;
import gr.obdarix.pi.managers.SpecialPlansManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * The ProductInformer is the main class of the project.
 * It handles the connection to the DB and creates the required Managers.
 * The Managers perform DB actions with the tables.
 */

public class ProductInformer implements Serializable {

	private Class DB_JDBC_DRIVER = oracle.jdbc.OracleDriver.class;
	private static final String STORE_PROPERTIES_RESOURCE = "pi.properties";

	/**
	 * Settings read from pi.properties by each constructor; a missing key leaves the field null.
	 */
	private String DB_DATASOURCE;
	private String DB_JDBC_URL;
	/**
	 * Starts as sap.jdbc.url from pi.properties; openSapConnection replaces it with the
	 * ConfigurationManager value when that value is non-blank.
	 */
	private String SAP_JDBC_URL;
	private String ENVIRONMENT;
	public  String SMTP_SERVER;
	public  String IMODE_REG_MAIL;
	public  String SYNC_TYPE;
	public  String QUARTZ_URL;

	Context context;

	/**
	 * Set by the pooled constructor or by the first successful JNDI lookup in openConnection; once
	 * it is non-null, later opens skip JNDI.
	 */
	DataSource dataSource;

	/**
	 * Main connection, switched to manual commit after each open; getConnection reopens it when it
	 * is closed.
	 */
	Connection connection;
	/**
	 * Opened by the first getSapConnection call and reset to null by releaseConnection.
	 */
	Connection sapConnection;
    PreparedStatement psInsertLogMessage;
    /**
     * Pending CHANGELOG entries of type InsertLogData, written as one batch at commit; null counts
     * as empty and is recreated by getInsertLogData.
     */
    List insertLogData;

	User user;
	/**
	 * Set only by the constructor that takes an ISO code; getDisplayLanguage falls back to the
	 * user's own language when it is null.
	 */
	Language userLang;
	Security security;
	Literals literals;
	Languages languages;
	Products products;
	Categories categories;
	Attributes attributes;
	Reports reports;
	EshopReports eshopReports;
	Labels labels;
	CosmoteLabels cosmoteLabels;
	Eshop eshop;
	PreOrders preorders;
	Imode imode;
	Stores stores;
	
	
	MobilePlansManager mobilePlansManager;
	SpecialPlansManager specialPlansManager;
	PlansTempManager plansTempManager;
	ProductPlansManager productPlansManager;
	ImportExcelLogManager importExcelLogManager;
	MobilePlansImporter mobilePlansImporter;
	FilterManager filterManager;
	FilterValueManager filterValueManager;
	
	

	/**
	 * Uses the given pool instead of a JNDI lookup, and a null argument leaves openConnection to
	 * look one up. Unlike the other constructors, it neither logs its settings nor sets a display
	 * language.
	 */
	public ProductInformer(BasicDataSource dataSource)
	throws StoreException, AuthenticationException, UserNameExpirationException {
		this.security = null;
		Properties products = new Properties();
		try {

			loadProperties(products);
			DB_DATASOURCE = products.getProperty("store.jdbc.datasource");
			DB_JDBC_URL = products.getProperty("store.jdbc.url");
			ENVIRONMENT = products.getProperty("store.environment");
			SMTP_SERVER = products.getProperty("smtp.server");
			IMODE_REG_MAIL = products.getProperty("mail.imode.germanos");
			SAP_JDBC_URL = products.getProperty("sap.jdbc.url");
			SYNC_TYPE = products.getProperty("sap.sync.type");
			QUARTZ_URL = products.getProperty("quartz.url");
		} catch (IOException ioe) {
			throw new StoreException(ioe);
		}

		try {
			this.dataSource = dataSource;
			connection = openConnection();
			connection.setAutoCommit(false);
		} catch (Exception ex) {
			logger.error(ex);
			throw new StoreException(ex);
		}

		try {
			// Authenticates with the built-in account of pi.properties rather than caller credentials.
			user = getSecurity().authenticate(products.getProperty("system.user"), products.getProperty("system.password"));
		} catch (AuthenticationException ae) {
			// The connection opened above is closed before rethrowing, so a rejected login does
			// not keep it open.
			releaseConnection();
			throw ae;
		} catch (UserNameExpirationException une) {
			releaseConnection();
			throw une;
		}
	}

	/**
	 * Tries sources in this order: the preset dataSource, then the JNDI name from
	 * store.jdbc.datasource, and only if the lookup throws NamingException a plain DriverManager
	 * connection to store.jdbc.url. Callers set auto-commit themselves.
	 */
	private Connection openConnection() throws SQLException,
	ClassNotFoundException {

		if (dataSource == null) {
			try {
				InitialContext ctx = new InitialContext();
				// Keeping the looked-up DataSource in the field makes later calls, such as
				// getConnection after a close, take the pooled branch directly.
				dataSource = (DataSource) ctx.lookup(DB_DATASOURCE);
				logger.debug(" => Getting PI connection from jndi <"+DB_DATASOURCE+">");
				Connection conn = dataSource.getConnection();
				logger.debug("openConnection() - Using pooled connection");
				return conn;
			} catch (NamingException nex) {

				logger
				.warn("No Data Source, falling back to non-pooled JDBC connection");
				Connection conn = DriverManager.getConnection(DB_JDBC_URL);
				return conn;
			}
		}

		Connection conn = dataSource.getConnection();

		return conn;

	}

	/**
	 * Open connection to SAP database
	 */
	private Connection openSapConnection() throws StoreException,
	SQLException, ClassNotFoundException {
		
		// A non-blank URL from ConfigurationManager wins over pi.properties and overwrites the
		// field, so the log lines below show the URL actually used.
		ConfigurationManager configurationManager = 
			ConfigurationManager.getInstance();
		String SAP_JDBC_URL_FROM_PICONSTANTS = configurationManager.getSAP_JDBC_URL(); 
		
		if (SAP_JDBC_URL_FROM_PICONSTANTS != null && !SAP_JDBC_URL_FROM_PICONSTANTS.trim().equals("")){
			this.SAP_JDBC_URL = SAP_JDBC_URL_FROM_PICONSTANTS;
			logger.debug(" ==> got SAP_JDBC_URL from ConfigurationManager <"+SAP_JDBC_URL+">");

		}else{
			logger.debug(" ==> got SAP_JDBC_URL from pi.properties <"+SAP_JDBC_URL+">");
		}

		// Loads the Oracle driver class so DriverManager can resolve the URL.
		Class.forName("oracle.jdbc.OracleDriver");
		// Not pooled: this instance holds the connection until releaseConnection closes it.
		return DriverManager.getConnection(SAP_JDBC_URL);

	}

	/**
	 * Behaves like the two-argument constructor and also resolves isoCode to the language that
	 * getDisplayLanguage returns.
	 */
	public ProductInformer(String userName, String password, String isoCode)
	throws StoreException, AuthenticationException,
	UserNameExpirationException {
		this.security = null; // Will be instantiated by getSecurity()
		Properties products = new Properties();
		try {
			loadProperties(products);
			DB_DATASOURCE = products.getProperty("store.jdbc.datasource");
			DB_JDBC_URL = products.getProperty("store.jdbc.url");
			ENVIRONMENT = products.getProperty("store.environment");
			SMTP_SERVER = products.getProperty("smtp.server");
			IMODE_REG_MAIL = products.getProperty("mail.imode.germanos");
			SAP_JDBC_URL = products.getProperty("sap.jdbc.url");
			SYNC_TYPE = products.getProperty("sap.sync.type");
			QUARTZ_URL = products.getProperty("quartz.url");

			logger.debug("DB_DATASOURCE: " + DB_DATASOURCE);
			logger.debug("DB_JDBC_URL: " + DB_JDBC_URL);
			logger.debug("SMTP_SERVER: " + SMTP_SERVER);
			logger.debug("IMODE_REG_MAIL: " + IMODE_REG_MAIL);
			logger.debug("QUARTZ_URL:" + QUARTZ_URL);

		} catch (IOException ioe) {
			logger.error(ioe);
			throw new StoreException(ioe);
		}

		try {
			connection = openConnection();
			connection.setAutoCommit(false);
		} catch (Exception ex) {
			logger.error(ex);
			throw new StoreException(ex);
		}

		try {
			user = getSecurity().authenticate(userName, password);
			userLang = getLanguages().getLanguage(isoCode);
		} catch (AuthenticationException ae) {
			releaseConnection();
			throw ae;
		} catch (UserNameExpirationException une) {
			releaseConnection();
			throw une;
		}
	}

	/**
	 * Logs in with the built-in account of pi.properties (system.user, system.password), as the
	 * command-line programs and the scheduled jobs do.
	 */
	public ProductInformer()
	throws StoreException, AuthenticationException,
	UserNameExpirationException {
		// Reads pi.properties once for each credential and again in the delegated constructor.
		this(getSystemProperty("system.user"), getSystemProperty("system.password"));
	}

	/**
	 * Returns null when the key is absent, and that null is passed on to authenticate unchanged.
	 */
	private static String getSystemProperty(String name) throws StoreException {
		Properties products = new Properties();
		try {
			loadProperties(products);
		} catch (IOException ioe) {
			throw new StoreException(ioe);
		}
		return products.getProperty(name);
	}

	/**
	 * The name has no leading slash, so it resolves next to this class in gr/obdarix/pi. A
	 * missing resource yields a null stream, which load rejects with NullPointerException rather
	 * than an IOException, so it escapes the StoreException wrapping.
	 */
	private static void loadProperties(Properties products) throws IOException {
		InputStream in = ProductInformer.class.getResourceAsStream(STORE_PROPERTIES_RESOURCE);
		try {
			products.load(in);
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Used by the no-argument constructor and by ProductInformerFactory. It loads the settings,
	 * opens the main connection with auto-commit off, then authenticates; a failed login closes
	 * the connection before the exception propagates.
	 */
	public ProductInformer(String userName, String password)
	throws StoreException, AuthenticationException,
	UserNameExpirationException {
		this.security = null; // Will be instantiated by getSecurity()
		Properties products = new Properties();
		try {

			loadProperties(products);
			DB_DATASOURCE = products.getProperty("store.jdbc.datasource");
			DB_JDBC_URL = products.getProperty("store.jdbc.url");
			ENVIRONMENT = products.getProperty("store.environment");
			SMTP_SERVER = products.getProperty("smtp.server");
			IMODE_REG_MAIL = products.getProperty("mail.imode.germanos");
			SAP_JDBC_URL = products.getProperty("sap.jdbc.url");
			SYNC_TYPE = products.getProperty("sap.sync.type");
			QUARTZ_URL = products.getProperty("quartz.url");
			
			
			logger.debug("DB_DATASOURCE: " + DB_DATASOURCE);
			logger.debug("DB_JDBC_URL: " + DB_JDBC_URL);
			logger.debug("SAP_JDBC_URL FROM Properties file: " + SAP_JDBC_URL);
			logger.debug("SMTP_SERVER: " + SMTP_SERVER);
			logger.debug("DB_JDBC_DRIVER:" + DB_JDBC_DRIVER);
			logger.debug("IMODE_REG_MAIL: " + IMODE_REG_MAIL);

		} catch (IOException ioe) {
			throw new StoreException(ioe);
		}

		try {
			connection = openConnection();
			connection.setAutoCommit(false);
		} catch (Exception ex) {
			logger.error(ex);
			throw new StoreException(ex);
		}

		try {
			user = getSecurity().authenticate(userName, password);
		} catch (AuthenticationException ae) {
			releaseConnection();
			throw ae;
		} catch (UserNameExpirationException une) {
			releaseConnection();
			throw une;
		}
	}

	/**
	 * Built on first use with this instance; the constructors set the field to null and rely on
	 * this getter to create it for the login.
	 */
	public Security getSecurity() {

		if (security == null)
			security = new Security(this);

		return security;
	}

	/**
	 * Reopens when the held connection is null or closed, for example after releaseConnection, and
	 * turns auto-commit off again. An opening failure is only logged, so the caller gets the
	 * previous value, which may be null or closed.
	 */
	public Connection getConnection() {
		try {

			if (connection == null || connection.isClosed()) {
				connection = openConnection();
				connection.setAutoCommit(false);
			}
		} catch (Exception ex) {
			logger.error(ex);
		}

		return connection;
	}

	/**
	 * Cached after the first open. Unlike getConnection, it does not test isClosed, so a
	 * connection closed elsewhere is returned as it is. Opening failures are wrapped in
	 * StoreException.
	 */
	public Connection getSapConnection() throws StoreException {

		if (sapConnection == null) {
			try {
				this.sapConnection = openSapConnection();
				sapConnection.setAutoCommit(false);
			} catch (Exception ex) {
				logger.error(ex);
				throw new StoreException(ex);
			}
		}
		return sapConnection;

	}

	public String getSyncType() {
		return this.SYNC_TYPE;
	}

	/**
	 * Builds a text report: the database and driver versions, the Java version and classpath, then
	 * one line for each NLS row of Oracle's V$NLS_PARAMETERS view.
	 */
	public String getDatabaseServerProperties() throws Exception {

		StringBuffer sb = new StringBuffer();

		Connection conn = this.getConnection();

		DatabaseMetaData meta = conn.getMetaData();
		sb.append("\nDatabase Product Version is "
				+ meta.getDatabaseProductVersion());
		sb.append("\nJDBC Driver Version is ..... " + meta.getDriverVersion());
		sb.append("\nJava/JDK Runtime Version is "
				+ System.getProperty("java.version"));
		sb.append("\nJava System CLASSPATH "
				+ System.getProperty("java.class.path"));
		sb.append("\n");

		// GET VALUE OF NLS Parametres
		Statement st = conn.createStatement();
		try {
		st
		.executeQuery("SELECT * FROM V$NLS_PARAMETERS WHERE PARAMETER LIKE '%NLS%'");
		ResultSet rs = st.getResultSet();
		int len = rs.getMetaData().getColumnCount();

		while (rs.next()) {
			for (int i = 1; i <= len; i++) {
				// Each column is followed by " - ", so a row with values A and B yields "A - B -
				// ".
				sb.append(rs.getString(i) + " - ");
			}
			sb.append("\n");
		}
		} finally {
			// Closing the statement also closes its result set, as JDBC requires.
			st.close();
		}

		return sb.toString();
	}

	/**
	 * Writes the queued CHANGELOG rows on the same connection first, so they commit atomically
	 * with the data changes they describe. The queue is cleared only after a successful commit; if
	 * the batch or the commit fails, the entries stay queued.
	 */
	public void commitConnection() throws StoreException {
		try {
			executeInsertLogBatch();
			connection.commit();
			insertLogData=null;
		} catch (SQLException se) {
			throw new StoreException(se);
		}
	}

	/**
	 * Does nothing when the queue is empty. Otherwise it prepares one INSERT whose LOG_TIME the
	 * database fills with SYSTIMESTAMP, adds one batch row per entry and runs them together.
	 */
	private void executeInsertLogBatch() throws SQLException {
		if (!getInsertLogData().isEmpty()) {
			psInsertLogMessage = connection.prepareStatement(
					"INSERT INTO CHANGELOG (LOG_TIME, LOG_USER, LOG_SYNCCATEGORY, " +
					"LOG_SYNCTYPE, LOG_SYNCINSERTS, LOG_SYNCUPDATES, LOG_PID, LOG_PVIS_OLD, LOG_PVIS_NEW, " +
					"LOG_ANAME, LOG_ATT_OLD, LOG_ATT_NEW) VALUES (SYSTIMESTAMP, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			Iterator iter = getInsertLogData().iterator();
			while (iter.hasNext()) {
				InsertLogData data = (InsertLogData) iter.next();
				// Parameter 1 is the authenticated user's name for every row.
				psInsertLogMessage.setString(1, getUser().getName());
				// Category id 0 is what the visibility and attribute loggers pass, so their rows
				// get NULL sync columns.
				if (data.getSyncCategoryId()!=0){  // the update is a sync update
					psInsertLogMessage.setInt(2, data.getSyncCategoryId());
					psInsertLogMessage.setBoolean(3, data .isSyncBackground());
					psInsertLogMessage.setInt(4, data.getSyncInserts());
					psInsertLogMessage.setInt(5, data.getSyncUpdates());
				}else{
					psInsertLogMessage.setNull(2, Types.NUMERIC);
					psInsertLogMessage.setNull(3, Types.NUMERIC);
					psInsertLogMessage.setNull(4, Types.NUMERIC);
					psInsertLogMessage.setNull(5, Types.NUMERIC);	
				}				
				// Example: insertVisibilityLogMessage(42, 0, 1) queues product 42 with no
				// attribute name, so parameters 6 to 8 get 42, 0 and 1, and the next block sets 9
				// to 11 to NULL.
				if (data.getProductId()!=0 && data.getAttributeName()==null){ // the update is a visibility update
					logger.debug("pid="+data.getProductId()+"  old visibility="+data.getProductVisibilityOld()+"  new visibility="+data .getProductVisibilityNew());
					psInsertLogMessage.setInt(6, data.getProductId());
					psInsertLogMessage.setInt(7, data.getProductVisibilityOld());
					psInsertLogMessage.setInt(8, data.getProductVisibilityNew());					
				}else{
					psInsertLogMessage.setNull(6, Types.NUMERIC);
					psInsertLogMessage.setNull(7, Types.NUMERIC);
					psInsertLogMessage.setNull(8, Types.NUMERIC);
				}				
				if (data.getProductId()!=0 && data.getAttributeName()!=null){ // the update is an attibute value update
					logger.debug("aName="+data.getAttributeName()+"  old value="+data.getAttributeValueOld()+"  new value="+data .getAttributeValueNew());
					// This block must stay after the visibility block: for an attribute entry the
					// else branch above sets parameter 6 to NULL, and this line sets it back to
					// the product id while 7 and 8 stay NULL.
					psInsertLogMessage.setInt(6, data.getProductId());
					psInsertLogMessage.setString(9, data.getAttributeName());
					psInsertLogMessage.setString(10, data.getAttributeValueOld());
					psInsertLogMessage.setString(11, data.getAttributeValueNew());
				}else{
					psInsertLogMessage.setNull(9, Types.VARCHAR);
					psInsertLogMessage.setNull(10, Types.VARCHAR);
					psInsertLogMessage.setNull(11, Types.VARCHAR);
				}				
				psInsertLogMessage.addBatch();
			}
			try {
				// The rows join the connection's open transaction; nothing is committed here.
				psInsertLogMessage.executeBatch();
			} finally {
				psInsertLogMessage.close();
			}
		}

	}

	/**
	 * Drops the queued CHANGELOG entries along with the database changes, so no log rows outlive a
	 * rollback.
	 */
	public void rollbackConnection() throws StoreException {
		try {
			connection.rollback();
			insertLogData=null;
		} catch (SQLException se) {
			throw new StoreException(se);
		}
	}

	/**
	 * Closes the SAP connection if one is open and resets it so getSapConnection reopens it later.
	 * The main connection is closed but kept in the field, where getConnection's isClosed check
	 * reopens it. Queued log entries are not written.
	 */
	public void releaseConnection() throws StoreException {
		try {
			if (sapConnection != null) {
				sapConnection.close();
				sapConnection = null;
			}
			logger.debug("Closing pi connection...");
			connection.close();
		} catch (SQLException se) {
			throw new StoreException(se);
		}
	}

    public User getUser() {
        return user;
    }

    /**
     * Prefers the language resolved from isoCode in the three-argument constructor; otherwise it
     * returns the authenticated user's language.
     */
    public Language getDisplayLanguage() {
        if (userLang != null)
            return userLang;

        return getUser().getLanguage();
    }

    /**
     * Like every getter of this shape below, builds its object once per instance with this and
     * returns the same object afterwards.
     */
    public Literals getLiterals() {
        if (literals == null)
            literals = new Literals(this);

        return literals;
    }

    public Languages getLanguages() {
        if (languages == null)
            languages = new Languages(this);

        return languages;
    }

    public Products getProducts() {
        if (products == null)
            products = new Products(this);

        return products;
    }

    public Categories getCategories() {
        if (categories == null)
            categories = new Categories(this);

        return categories;
    }

    public Attributes getAttributes() {
        if (attributes == null)
            attributes = new Attributes(this);

        return attributes;
    }

    public Reports getReports() {
        if (reports == null)
            reports = new Reports(this);

        return reports;
    }

    public EshopReports getEshopReports() {
        if (eshopReports == null)
            eshopReports = new EshopReports(this);

        return eshopReports;
    }

    public Labels getLabels() throws StoreException {
        if (labels == null)
            labels = new Labels(this);

        return labels;
    }

	public CosmoteLabels getCosmoteLabels() throws StoreException {
		if (cosmoteLabels == null)
			cosmoteLabels = new CosmoteLabels(this);

		return cosmoteLabels;
	}

    public Stores getStores() throws StoreException {
        if (stores == null)
            stores = new Stores(this);

        return stores;
    }

    public Eshop getEshop() throws StoreException {
        if (eshop == null)
            eshop = new Eshop(this);

        return eshop;
    }

    public PreOrders getPreOrder() throws StoreException {
        if (preorders == null)
        	preorders = new PreOrders(this);

        return preorders;
    }

    public Imode getImode() throws StoreException {
        if (imode == null)
            imode = new Imode(this);

        return imode;
    }

	/**
	 * Writes a sync entry at once with its own statement instead of queuing it. It stamps the
	 * entry with the caller's start time, in milliseconds since the epoch, rather than
	 * SYSTIMESTAMP. The row still becomes durable only when the connection commits.
	 */
	void insertSyncLogMessage(long startedTime, int syncCategoryId, boolean syncBackground, int syncInserts, int syncUpdates) 
	throws SQLException {
		PreparedStatement psInsertSyncLogMessage = connection.prepareStatement(
		"INSERT INTO CHANGELOG (LOG_TIME, LOG_USER, LOG_SYNCCATEGORY, " +
		"LOG_SYNCTYPE, LOG_SYNCINSERTS, LOG_SYNCUPDATES) " +
		"VALUES (?, ?,  ?, ?, ?, ?)");
		psInsertSyncLogMessage.setTimestamp(1, new Timestamp(startedTime));
		psInsertSyncLogMessage.setString(2, getUser().getName());
		psInsertSyncLogMessage.setInt(3, syncCategoryId);
		psInsertSyncLogMessage.setBoolean(4, syncBackground);
		psInsertSyncLogMessage.setInt(5, syncInserts);
		psInsertSyncLogMessage.setInt(6, syncUpdates);
		try {
			psInsertSyncLogMessage.executeUpdate();
		} finally {
			psInsertSyncLogMessage.close();
		}
	}
	
	/**
	 * Queued, not written: the row reaches CHANGELOG at the next commitConnection. Zero sync
	 * fields and a null attribute name make the batch treat it as a visibility entry.
	 */
	void insertVisibilityLogMessage(int productId, int visibilityOld, int visibilityNew) 
	throws SQLException {
		insertLogMessage(0, false, 0, 0, productId, visibilityOld, visibilityNew, null, null, null);
	}
	
	/**
	 * Values longer than 80 characters keep only their first 80, so a 100-character value loses
	 * its last 20. Null values pass through and are stored as NULL.
	 */
	void insertAttributeValueLogMessage(int productId, String attributeName, String attributeValueOld, String attributeValueNew) 
	throws SQLException {
		// Truncate long attribute values
		if (attributeValueOld!=null && attributeValueOld.length() > 80){
			attributeValueOld = attributeValueOld.substring(0,80);
		}
		if (attributeValueNew!=null && attributeValueNew.length() > 80){
			attributeValueNew = attributeValueNew.substring(0,80);
		}
		insertLogMessage(0, false, 0, 0, productId, 0,0, attributeName, attributeValueOld, attributeValueNew);
	}

	/**
	 * Appends one InsertLogData to the pending queue, creating the queue if needed.
	 */
	private void insertLogMessage(int syncCategoryId, boolean syncBackground, int syncInserts, int syncUpdates, 
			int productId, int visibilityOld, int visibilityNew, String aName, String attributeValueOld, String attributeValueNew) throws SQLException{
		getInsertLogData().add(new InsertLogData(syncCategoryId, syncBackground, syncInserts, syncUpdates, productId, visibilityOld, visibilityNew, aName, attributeValueOld, attributeValueNew));
	}

	public String getEnvironment() {
		return ENVIRONMENT;
	}

	/**
	 * VISIBILITY_INACTIVE and VISIBILITY_INFOKIOSK share the value 0.
	 */
	public final static int VISIBILITY_INACTIVE = 0;
	public final static int FLAG_INDEPENDENT = -1;

	public final static int VISIBILITY_ACTIVE = -2;
	public final static int VISIBILITY_INFOKIOSK = 0;
	public final static int VISIBILITY_ESHOP = 1;
	public final static int VISIBILITY_INTRANET = 2;
	public final static int VISIBILITY_IMODE = 3;
	public final static int VISIBILITY_GEASY = 4;
	public final static int VISIBILITY_EXPORT = 5;
	public final static int VISIBILITY_PREORDER = 6;

	/**
	 * Holds the values of VISIBILITY_INFOKIOSK through VISIBILITY_PREORDER in order; it leaves out
	 * VISIBILITY_ACTIVE (-2) and FLAG_INDEPENDENT (-1).
	 */
	public final static int[] VISIBILITY_FLAGS = { 0, 1, 2, 3, 4, 5, 6 };

	private static final Logger logger=Logger.getLogger(ProductInformer.class);

	/**
	 * commitConnection and rollbackConnection reset the field to null, so the first call after
	 * either starts a new empty list.
	 */
	public List getInsertLogData() {
		if (insertLogData==null) insertLogData = new LinkedList();
		return insertLogData;
	}

	/**
	 * Replaces the pending queue. Its entries must be InsertLogData, because executeInsertLogBatch
	 * casts each one; null is treated as empty on the next read.
	 */
	public void setInsertLogData(List insertLogData) {
		this.insertLogData = insertLogData;
	}
	
	
	public MobilePlansManager getMobilePlansManager(){
		if(mobilePlansManager==null){
			mobilePlansManager = new MobilePlansManager(this);
		}
		return mobilePlansManager;
	}
	
	public SpecialPlansManager getSpecialPlansManager(){
		if(specialPlansManager==null){
			specialPlansManager = new SpecialPlansManager(this);
		}
		return specialPlansManager;
	}
	
	public PlansTempManager getPlansTempManager(){
		
		if(plansTempManager==null){
			plansTempManager = new PlansTempManager(this);
		}
		return plansTempManager;
	}
	
	public ProductPlansManager getProductPlansManager(){
		
		if(productPlansManager==null){
			productPlansManager = new ProductPlansManager(this);
		}
		return productPlansManager;
	}
	
	
	public ImportExcelLogManager getImportExcelLogManager(){
		
		if(importExcelLogManager==null){
			importExcelLogManager = new ImportExcelLogManager(this);
		}
		return importExcelLogManager;
	}
	
	public MobilePlansImporter getMobilePlansImporter(){
		
		if(mobilePlansImporter==null){
			mobilePlansImporter = new MobilePlansImporter(this);
		}
		return mobilePlansImporter;
	}

	public FilterManager getFilterManager() {
		if (filterManager == null){
			filterManager = new FilterManager(this);
		}
		return filterManager;
	}

	/**
	 * Lets a caller supply its own FilterManager; getFilterManager builds one only while the field
	 * is null.
	 */
	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public FilterValueManager getFilterValueManager() {
		if (filterValueManager==null) filterValueManager=new FilterValueManager(this);
		return filterValueManager;
	}

	public void setFilterValueManager(FilterValueManager filterValueManager) {
		this.filterValueManager = filterValueManager;
	}

}

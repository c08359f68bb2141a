/*
 * Gives the e-shop its database operations: customer registration, login and lookup, paged report
 * queries, news and advertisement articles, contact forms, visit statistics and web sessions, and
 * a set of sync methods that copy catalogue, filter, shop, plan and user data from tables reached
 * through the PIDB database link into local tables. Every method gets its connection from
 * pi.getConnection(). Public methods that write commit through pi.commitConnection(), and most of
 * them call pi.rollbackConnection() on failure before wrapping the error in StoreException.
 * syncEshop is the full sync: it checks the reference products first, then runs the private steps
 * in a fixed order, with later steps reading tables that earlier ones refilled. Read methods build
 * EshopUser, EshopOrder, EshopStore and similar objects straight from the current ResultSet row.
 * The four manager objects and the random source are created on first use and then kept.
 */
package gr.obdarix.pi;

import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Implements PIConstants, so that interface's constants can be used here unqualified. Besides the
 * lazily built managers and the random source, the class keeps no data of its own; every query
 * runs on pi.getConnection().
 */
public class Eshop implements PIConstants {
	private static final Logger logger = Logger.getLogger(Eshop.class);
	/**
	 * Stays null until getRandomPassword first needs it, then holds a SecureRandom that is reused
	 * for every later password.
	 */
	private Random random;
	/**
	 * Sentinel for numberOfResults and numberOfMonths. The report loops test for it before
	 * decrementing, so -1 means no limit and is never counted down. Any other negative value is
	 * treated as a count, not as unlimited.
	 */
	public static final int ALL_RESULTS = -1;
	private ProductInformer pi;
	/* use this with care... */
	private SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * The four manager fields start null. On its first call, each matching getter builds its
	 * object from pi and then returns that same object on every later call.
	 */
	private StatisticsManager sm;
	private EshopArticleCategoryManager acm;
	private EshopBannerManager bm;
	private EshopExtArticleManager EAManager;

	/**
	 * Package-private, so only code in gr.obdarix.pi can create an Eshop. It stores pi and nothing
	 * else; the managers and the random source are created on demand.
	 */
	Eshop(ProductInformer pi) {
		this.pi = pi;
	}
	
	/**
	 * Lazy getter: the first call constructs the StatisticsManager from pi, and later calls return
	 * the cached instance.
	 */
	public StatisticsManager getStatisticsManager() {
		if (this.sm == null) {
			this.sm = new StatisticsManager(this.pi);
		}
		return this.sm;
	}
	
	/**
	 * Lazy getter following the same pattern, for the article category manager.
	 */
	public EshopArticleCategoryManager getEshopArticleCategoryManager() {
		if (this.acm == null) {
			this.acm = new EshopArticleCategoryManager(this.pi);
		}
		return this.acm;
	}
	/**
	 * Unlike the other three getters, this one declares StoreException, so callers must handle it
	 * even after the manager is cached.
	 */
	public EshopExtArticleManager getEshopExtArticleManager() throws StoreException {
		if (this.EAManager == null) {
			this.EAManager = new EshopExtArticleManager(this.pi);
		}
		return this.EAManager;
	}
	
	/**
	 * Lazy getter following the same pattern, for the banner manager.
	 */
	public EshopBannerManager getBannerManager() {
		if (this.bm == null) {
			this.bm = new EshopBannerManager(this.pi);
		}
		return this.bm;
	}

	/**
	 * Inserts one ESHOPUSERS row from the form values and learns its new EU_ID from
	 * SEQ_EU_ID.CURRVAL. It then reloads the full row through getEshopUser(int) and only after
	 * that commits, so the returned object carries the SYSTIMESTAMP registration date and any
	 * column defaults. Any failure, including a constraint violation raised by the database, rolls
	 * back and is rethrown as StoreException.
	 */
	public EshopUser registerUser(String username, String password, String firstName, String lastName, String address, String area, String areaCode, String phone, String email, int yearOfBirth, String gender, boolean contact, boolean regInterestsMusic, boolean regInterestsCinema, boolean regInterestsPhotography, boolean regInterestsTravel, boolean regInterestsSports, boolean regInterestsBooks, boolean regInterestsComputers, boolean regInterestsInternet, boolean regInterestsGames, String regInterestsMore, String regStreetNum, boolean regMagnaHolder, boolean regInterestsMobile, String regMagnaNumber) throws StoreException {
		try {
			logger.debug(new StringBuffer("contact:").append(contact).toString());
			Connection conn = this.pi.getConnection();
			// EU_ID is not in the column list, so the database supplies it. EU_REGDATE takes
			// SYSTIMESTAMP between the twelfth and thirteenth placeholders. That is why EU_MUSIC,
			// the fourteenth column, binds at index 13, and every later column binds one index
			// below its column position; there are 26 placeholders in all.
			PreparedStatement psInsert = conn.prepareStatement("INSERT INTO ESHOPUSERS " + "(EU_USERNAME, EU_PASSWORD, " + "EU_FIRSTNAME, EU_LASTNAME, EU_ADDRESS, EU_AREA," + " EU_AREACODE, EU_PHONE, EU_EMAIL, EU_YOB, EU_GENDER, EU_CONTACT, EU_REGDATE, EU_MUSIC, EU_CINEMA, EU_PHOTOGRAPHY, EU_TRAVEL, EU_SPORTS, EU_BOOKS, EU_COMPUTERS, EU_INTERNET, EU_GAMES, EU_MORE, EU_STREETNUM, EU_MAGNA, EU_MOBILE, EU_MAGNANUMBER)" + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, SYSTIMESTAMP,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			psInsert.setString(1, username);
			psInsert.setString(2, password);
			psInsert.setString(3, firstName);
			psInsert.setString(4, lastName);
			psInsert.setString(5, address);
			psInsert.setString(6, area);
			psInsert.setString(7, areaCode);
			psInsert.setString(8, phone);
			psInsert.setString(9, email);
			// A year of 0 means none was given and is stored as SQL NULL, not 0; any other value,
			// negative ones included, is stored as given. isDuplicateUser compares EU_YOB with =,
			// so a user saved here with NULL never matches there.
			if (yearOfBirth == 0) {
				psInsert.setNull(10, Types.NUMERIC);
			} else {
				psInsert.setInt(10, yearOfBirth);
			}
			psInsert.setString(11, gender);
			psInsert.setBoolean(12, contact);
			psInsert.setBoolean(13, regInterestsMusic);
			psInsert.setBoolean(14, regInterestsCinema);
			psInsert.setBoolean(15, regInterestsPhotography);
			psInsert.setBoolean(16, regInterestsTravel);
			psInsert.setBoolean(17, regInterestsSports);
			psInsert.setBoolean(18, regInterestsBooks);
			psInsert.setBoolean(19, regInterestsComputers);
			psInsert.setBoolean(20, regInterestsInternet);
			psInsert.setBoolean(21, regInterestsGames);
			psInsert.setString(22, regInterestsMore);
			psInsert.setString(23, regStreetNum);
			psInsert.setBoolean(24, regMagnaHolder);
			psInsert.setBoolean(25, regInterestsMobile);
			psInsert.setString(26, regMagnaNumber);
			psInsert.executeUpdate();
			psInsert.close();
			// CURRVAL returns the value this session last took from SEQ_EU_ID. This works only if
			// the insert above drew EU_ID from that sequence on the same connection; if the
			// session never called NEXTVAL, Oracle raises an error and the whole registration is
			// rolled back.
			PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_EU_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();
			// The result of rs.next() is not checked, because a SELECT from DUAL yields exactly
			// one row whenever CURRVAL is defined.
			rs.next();
			int id = rs.getInt(1);
			psSelectId.close();
			// The lookup runs before the commit. It finds the new row only if pi.getConnection()
			// returns the connection that made the still-uncommitted insert.
			EshopUser newUser = getEshopUser(id);
			this.pi.commitConnection();
			return newUser;
		}
		catch (Exception e) {
			// Catching Exception means that runtime errors also roll back the insert before being
			// wrapped.
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Builds an 8-character password from printable ASCII. Each character comes from 33 +
	 * nextInt(90), so codes 33 to 122, and is redrawn while it lands on an excluded punctuation
	 * character. What remains is ! # $ % & * + - . the digits, @, A-Z and a-z. For example, a draw
	 * of 6 gives code 39, an apostrophe, which is rejected; a following draw of 32 gives 65, 'A',
	 * which is kept.
	 */
	private String getRandomPassword() {
		if (this.random == null) {
			this.random = new SecureRandom();
		}
		// The length is fixed at 8; the bound of the loop below must change together with the
		// array size.
		char[] passChars = new char[8];
		for (int i = 0; i < 8; i++) {
			// codePos starts at 0 in the loop below, and 0 is one of the rejected values, so the
			// empty-bodied for draws at least once per character.
			int codePos;
			// draw until the character is not one of the excluded punctuation characters
			for (codePos = 0; (codePos == 0) || (codePos == '"') || ((codePos >= '\'') && (codePos <= ')')) || (codePos == ',') || (codePos == '/') || ((codePos >= ':') && (codePos <= '?')) || ((codePos >= '[') && (codePos <= '`')); codePos = 33 + this.random.nextInt(90)) {

			}
			// An accepted code is at most 122, so the cast to char always yields a plain ASCII
			// character.
			passChars[i] = (char) codePos;
		}
		String result = new String(passChars);
		// Only the fact that a password was generated is logged; the password itself never reaches
		// the log.
		logger.debug("Generated password");
		return result;
	}

	/**
	 * Matches username and password together and skips rows with EU_DEPRECATED set, so a
	 * deprecated account fails exactly like a wrong password. Returns the first matching row as an
	 * EshopUser; if no row matches, it throws AuthenticationException.
	 */
	public EshopUser authenticateUser(String username, String password) throws StoreException, AuthenticationException {
		try {
			String sql = "SELECT * FROM ESHOPUSERS WHERE EU_USERNAME = ? AND EU_PASSWORD = ? " + "AND EU_DEPRECATED IS NULL";
			PreparedStatement psSelectUser = this.pi.getConnection().prepareStatement(sql);
			logger.debug(sql);
			psSelectUser.setString(1, username);
			psSelectUser.setString(2, password);
			ResultSet rs = psSelectUser.executeQuery();
			EshopUser result = null;
			if (rs.next()) {
				result = new EshopUser(this.pi, rs);
			}
			psSelectUser.close();
			// The null check runs after the statement is closed, so the failed-login path does not
			// leave the statement open.
			if (result == null) {
				throw new AuthenticationException();
			}
			return result;
		}
		catch (AuthenticationException e) {
			throw e;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Looks up one user by EU_ID with no EU_DEPRECATED filter, so deprecated accounts are returned
	 * too. An unknown id gives null, not an exception. registerUser relies on this method to
	 * return the freshly inserted row.
	 */
	public EshopUser getEshopUser(int id) throws StoreException {
		try {
			PreparedStatement psSelectUser = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_ID = ?");
			psSelectUser.setInt(1, id);
			ResultSet rs = psSelectUser.executeQuery();
			EshopUser result = null;
			if (rs.next()) {
				result = new EshopUser(this.pi, rs);
			}
			psSelectUser.close();
			return result;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Loads every ESHOPUSERS row, deprecated ones included, into a Vector in the order the
	 * database returns them; getEshopUsers is the variant that leaves deprecated rows out. The
	 * whole table is held in memory at once.
	 */
	public Vector getAllEshopUsers() throws StoreException {
		Vector users = new Vector();
		try {
			PreparedStatement psSelectAllUsers = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPUSERS");
			ResultSet rs = psSelectAllUsers.executeQuery();
			while (rs.next()) {
				EshopUser result = new EshopUser(this.pi, rs);
				users.add(result);
			}
			psSelectAllUsers.close();
			return users;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Exact match on EU_USERNAME with no deprecation filter; returns the first row found, or null.
	 */
	public EshopUser getEshopUser(String username) throws StoreException {
		try {
			PreparedStatement psSelectUser = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_USERNAME = ?");
			psSelectUser.setString(1, username);
			ResultSet rs = psSelectUser.executeQuery();
			EshopUser result = null;
			if (rs.next()) {
				result = new EshopUser(this.pi, rs);
			}
			psSelectUser.close();
			return result;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Same as the username lookup but on EU_EMAIL. If several accounts share an address, whichever
	 * row the database returns first is used.
	 */
	public EshopUser getEshopUserbyEmail(String email) throws StoreException {
		try {
			PreparedStatement psSelectUser = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_EMAIL = ?");
			psSelectUser.setString(1, email);
			ResultSet rs = psSelectUser.executeQuery();
			EshopUser result = null;
			if (rs.next()) {
				result = new EshopUser(this.pi, rs);
			}
			psSelectUser.close();
			return result;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Full sync run. The reference-product check comes first, so a hidden reference product stops
	 * the run before any table is emptied. The step order matters: updateCategoryVisibility reads
	 * the PRODUCTCATEGORIES and PRODUCTS rows that syncProducts has just refilled.
	 * syncUsersAndGroups copies CATEGORYRIGHTS only for categories already present locally, so it
	 * must come after syncCategories.
	 */
	public void syncEshop(Properties properties) throws StoreException, ReferenceProductNotVisibleException {
		try {
			logger.info("STARTING WITH ESHOP SYNC... ");
			// Wall-clock start time, used only for the duration logged after the commit.
			long startTime = new Date().getTime();

			checkDtlreferenceProduct(properties);

			// Orphan literals are cleared before any step inserts literals; syncFilters runs the
			// same cleanup again once FILTERVALUES has been emptied.
			deleteOrphanLiterals();
			syncAttributes();
			syncCategories();
			syncProducts();
			// Runs after syncProducts because each category's C_VISIBILITY is computed from the
			// products linked to it.
			updateCategoryVisibility();
			doSyncGphoneTable();
			doSyncMobilePlans();
			syncFilters();
			doSyncEshopStores();
			// syncUsersAndGroups commits on its own, so when it returns, the work of all earlier
			// steps is already committed and the commitConnection call that follows has nothing of
			// its own left to commit. If it fails, it rolls back and throws StoreException, which
			// the first catch below handles.
			syncUsersAndGroups();

			logger.info(" => Before commit...");
			this.pi.commitConnection();
			logger.info(" => After commit");

			long endTime = new Date().getTime();
			logger.info(new StringBuffer("DONE WITH ESHOP SYNC... NEEDED ").append(endTime - startTime).append(" MILISECONDS").toString());
		}
		catch (StoreException e) {
			// A StoreException is handed to a new StoreException rather than rethrown as is;
			// SQLExceptions are wrapped once; ReferenceProductNotVisibleException reaches the
			// caller unchanged. Each of the three paths logs and rolls back first.
			logger.error(e.getMessage(), e);

			this.pi.rollbackConnection();
			throw new StoreException(e);
			}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
		catch(ReferenceProductNotVisibleException e){
			logger.error(e.getMessage(), e);
			this.pi.rollbackConnection();
			throw e;
		}
	}

	/**
	 * Reads the list stored under the REFERENCE_PRODUCT key of the sync properties and requires
	 * each Product in it to have the eshop visibility bit set in PRODUCTS@PIDB. A missing key, a
	 * value that is not a List, and an empty list all end in the same StoreException about the
	 * missing key. The empty-list exception is thrown inside the try, and its catch replaces it.
	 */
	private void checkDtlreferenceProduct(Properties properties)
			throws SQLException, StoreException, ReferenceProductNotVisibleException {
		List referenceProducts = new LinkedList();

		try {
			referenceProducts = (List) properties.get("REFERENCE_PRODUCT");
			if (referenceProducts.size() == 0) {
				throw new StoreException("Could not find any reference product in ESHOP DATABASE!");
			}
		} catch (Exception e) {
			throw new StoreException("Could not find the reference product key in the eshop sync properties!");
		}

		Connection conn = pi.getConnection();
		// The mask bound below is 2 to the power of VISIBILITY_ESHOP. If that constant were 1, the
		// mask would be 2: a P_VISIBILITY of 3 gives BITAND 2, which is visible, and a
		// P_VISIBILITY of 4 gives 0, which is hidden.
		String sql = "SELECT BITAND(P_VISIBILITY," + "?" + ") FROM PRODUCTS@PIDB WHERE P_ID = " + "?";

		Iterator i = referenceProducts.iterator();
		Product rp;
		boolean productVisible;
		
		// Stops at the first hidden product and throws with its ERP code, so products later in the
		// list are not checked. A product id absent from PRODUCTS@PIDB returns no row and counts
		// as hidden.
		while (i.hasNext()) {
			rp = (Product) i.next();
			logger.debug(new StringBuffer(" ==> Checking REFERENCE PRODUCT:").append(rp.getErpCode()).toString());
			// A statement is prepared and closed on every pass. The close happens before the
			// throw, so a hidden product does not leave the statement open.
			PreparedStatement ps0 = conn.prepareStatement(sql);
			ps0.setInt(1, ((int) (Math.pow(2, ProductInformer.VISIBILITY_ESHOP))));
			ps0.setInt(2, rp.getId());
			ResultSet rs = ps0.executeQuery();
			productVisible = false;

			if (rs.next())
				productVisible = rs.getInt(1) != 0;

			ps0.close();

			if (productVisible)
				continue;
			
			throw new ReferenceProductNotVisibleException(rp.getErpCode());
		}
	}

	/**
	 * Rebuilds the filter tables from PIDB for categories in ESHOPCATEGORIES@PIDB. FILTERVALUES is
	 * emptied before FILTERS and refilled after it. The filter literals and their LITERALVALS rows
	 * are inserted before the filter values that point to them. Filter values are copied by
	 * joining the local FILTERS just filled, so that insert has to stay last.
	 */
	private void syncFilters() throws SQLException {
		logger.debug("STARTING FILTER SYNC PROCCESS...");

		logger.info("DELETING FILTERS VALUES...");
		// A full wipe with no WHERE: every filter value is removed, not only those of synced
		// categories.
		PreparedStatement psDeleteFilterValuesInEshop = this.pi.getConnection().prepareStatement("DELETE FROM FILTERVALUES ");
		int resultsOfPsDeleteFilterValuesInEshop = psDeleteFilterValuesInEshop.executeUpdate();
		psDeleteFilterValuesInEshop.close();
		logger.info(new StringBuffer("DELETING FILTERS VALUES... DONE, ROWS AFFECTED:").append(resultsOfPsDeleteFilterValuesInEshop).toString());
		
		logger.info("DELETING LITERALS AND LITERAL VALUES...");
		// Runs the ORPHANLITERALVALS cleanup again, now that FILTERVALUES is empty; whatever
		// ORPHANLITERALVALS lists at this point is deleted from LITERALS.
		deleteOrphanLiterals();
		

		logger.info("DELETING FILTERS...");
		PreparedStatement psDeleteFiltersInEshop = this.pi.getConnection().prepareStatement("DELETE FROM FILTERS");
		int resultsOfPsDeleteFiltersInEshop = psDeleteFiltersInEshop.executeUpdate();
		psDeleteFiltersInEshop.close();
		logger.info(new StringBuffer("DELETING FILTERS... DONE, ROWS AFFECTED:").append(resultsOfPsDeleteFiltersInEshop).toString());

		logger.info("INSERTING FILTERS...");
		// Copies only filters whose F_CATEGORY appears in ESHOPCATEGORIES@PIDB, keeping the PIDB
		// F_ID so the filter values copied later still point at them.
		PreparedStatement psInsertFiltersInEshop = this.pi.getConnection().prepareStatement("INSERT INTO FILTERS (F_ID, F_CATEGORY, F_ATTRIBUTE, F_TYPE, F_NUMBEROFSELECTIONS, F_SELECTIONTYPE, F_SORT)" + "    SELECT F_ID, F_CATEGORY, F_ATTRIBUTE, F_TYPE, F_NUMBEROFSELECTIONS, F_SELECTIONTYPE, F_SORT FROM FILTERS@PIDB" + "    WHERE      "
				+ " F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)");
		int resultsOfPsInsertFiltersInEshop = psInsertFiltersInEshop.executeUpdate();
		psInsertFiltersInEshop.close();
		logger.info(new StringBuffer("INSERTING FILTERS... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFiltersInEshop).toString());
		
		logger.info("CLEANING UP LITERALS...");
		// Removes LITERALS rows that are FV_LITERAL values of filters in CATEGORIES@PIDB and that
		// have a LITERALVALS row in the display language, clearing the way for the FV_LITERAL
		// insert below. The category set here is CATEGORIES@PIDB, which is wider than the
		// ESHOPCATEGORIES@PIDB used by the inserts. Literals with no value in the display language
		// are not removed.
		PreparedStatement psCleaningUpLitertals = this.pi.getConnection().prepareStatement("delete from Literals where L_ID in( SELECT L.L_ID FROM LITERALS L JOIN LITERALVALS LV ON LV_LITERAL = L_ID WHERE L_ID IN" +
				"(SELECT DISTINCT FV_LITERAL FROM FILTERVALUES@PIDB JOIN FILTERS@PIDB ON F_ID = FV_FILTER WHERE " +
				"  F_CATEGORY IN (SELECT DISTINCT C_ID FROM CATEGORIES@PIDB)" +
				"  AND FV_LITERAL IS NOT NULL)" +
				" AND LV_LANG = ? )");
		// Binds the display language id, the only placeholder in this cleanup.
		psCleaningUpLitertals.setInt(1, pi.getDisplayLanguage().getId());
		int resultsOfCleaningUpLitertals = psCleaningUpLitertals.executeUpdate();
		psCleaningUpLitertals.close();
		logger.info(new StringBuffer("CLEANING UP LITERALS... DONE, ROWS AFFECTED:").append(resultsOfCleaningUpLitertals).toString());
		
		
		logger.info("INSERTING LITERALS FOR FV_LITERAL...");
		// DISTINCT removes repeats within FV_LITERAL only. The two inserts that follow do the same
		// for FV_ALLSELECTIONSALTLITERAL and FV_NONESELECTIONLITERAL, each skipping null values
		// with its own IS NOT NULL test.
		PreparedStatement psInsertFilterLiteralsInEshop1 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALS (L_ID) " +
				"    SELECT DISTINCT FV_LITERAL FROM FILTERVALUES@PIDB " +
				"    JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"    WHERE      " +
				"	 F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"	 AND FV_LITERAL IS NOT NULL");
		int resultsOfPsInsertFilterLiteralsInEshop1 = psInsertFilterLiteralsInEshop1.executeUpdate();
		psInsertFilterLiteralsInEshop1.close();
		logger.info(new StringBuffer("INSERTING LITERALS FOR FV_LITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralsInEshop1).toString());
		
		
		logger.info("INSERTING LITERALS FOR FV_ALLSELECTIONSALTLITERAL...");
		PreparedStatement psInsertFilterLiteralsInEshop2 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALS (L_ID) " +
				"    SELECT DISTINCT FV_ALLSELECTIONSALTLITERAL FROM FILTERVALUES@PIDB " +
				"    JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"    WHERE " +
				"	 F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"	 AND FV_ALLSELECTIONSALTLITERAL IS NOT NULL");
		int resultsOfPsInsertFilterLiteralsInEshop2 = psInsertFilterLiteralsInEshop2.executeUpdate();
		psInsertFilterLiteralsInEshop2.close();
		logger.info(new StringBuffer("INSERTING LITERALS FOR FV_ALLSELECTIONSALTLITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralsInEshop2).toString());
		
		
		logger.info("INSERTING LITERALS FOR FV_NONESELECTIONLITERAL...");
		PreparedStatement psInsertFilterLiteralsInEshop3 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALS (L_ID) " +
				"    SELECT DISTINCT FV_NONESELECTIONLITERAL FROM FILTERVALUES@PIDB " +
				"    JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"    WHERE    " +
				"	 F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"	 AND FV_NONESELECTIONLITERAL IS NOT NULL");
		int resultsOfPsInsertFilterLiteralsInEshop3 = psInsertFilterLiteralsInEshop3.executeUpdate();
		psInsertFilterLiteralsInEshop3.close();
		logger.info(new StringBuffer("INSERTING LITERALS FOR FV_NONESELECTIONLITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralsInEshop3).toString());
		
		
		
		logger.info("INSERTING LITERALS VALUES FOR FV_LITERAL...");
		// Copies the value in every language for each FV_LITERAL id, not only the display
		// language; the two following inserts do the same for the other two literal columns.
		PreparedStatement psInsertFilterLiteralValuesInEshop1 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" + 
				"    SELECT LV_LITERAL, LV_LANG, LV_VALUE FROM LITERALVALS@PIDB WHERE " +
				"    LV_LITERAL IN (" +
				"     SELECT DISTINCT FV_LITERAL FROM FILTERVALUES@PIDB " +
				"      JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"      WHERE   " +
				"        F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"        AND FV_LITERAL IS NOT NULL" +
				"    )");
		int resultsOfPsInsertFilterLiteralValuesInEshop1 = psInsertFilterLiteralValuesInEshop1.executeUpdate();
		psInsertFilterLiteralValuesInEshop1.close();
		logger.info(new StringBuffer("INSERTING LITERALS VALUES FOR FV_LITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralValuesInEshop1).toString());
		
		
		logger.info("INSERTING LITERALS VALUES FOR FV_ALLSELECTIONSALTLITERAL...");
		PreparedStatement psInsertFilterLiteralValuesInEshop2 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" + 
				"    SELECT LV_LITERAL, LV_LANG, LV_VALUE FROM LITERALVALS@PIDB WHERE " +
				"    LV_LITERAL IN (" +
				"     SELECT DISTINCT FV_ALLSELECTIONSALTLITERAL FROM FILTERVALUES@PIDB " +
				"      JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"      WHERE   " +
				"        F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"        AND FV_ALLSELECTIONSALTLITERAL IS NOT NULL" +
				"   )");
		int resultsOfPsInsertFilterLiteralValuesInEshop2 = psInsertFilterLiteralValuesInEshop2.executeUpdate();
		psInsertFilterLiteralValuesInEshop2.close();
		logger.info(new StringBuffer("INSERTING LITERALS VALUES FOR FV_ALLSELECTIONSALTLITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralValuesInEshop2).toString());
		
		
		logger.info("INSERTING LITERALS VALUES FOR FV_NONESELECTIONLITERAL...");
		PreparedStatement psInsertFilterLiteralValuesInEshop3 = this.pi.getConnection().prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" + 
				"    SELECT LV_LITERAL, LV_LANG, LV_VALUE FROM LITERALVALS@PIDB WHERE " +
				"    LV_LITERAL IN (" +
				"     SELECT DISTINCT FV_NONESELECTIONLITERAL FROM FILTERVALUES@PIDB " +
				"      JOIN FILTERS@PIDB ON F_ID = FV_FILTER" +
				"      WHERE   " +
				"        F_CATEGORY IN (SELECT DISTINCT C_ID FROM ESHOPCATEGORIES@PIDB)" +
				"        AND FV_NONESELECTIONLITERAL IS NOT NULL" +
				"   )");
		int resultsOfPsInsertFilterLiteralValuesInEshop3 = psInsertFilterLiteralValuesInEshop3.executeUpdate();
		psInsertFilterLiteralValuesInEshop3.close();
		logger.info(new StringBuffer("INSERTING LITERALS VALUES FOR FV_NONESELECTIONLITERAL... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterLiteralValuesInEshop3).toString());

		logger.info("INSERTING FILTER VALUES...");
		// Reads from FILTERVALUES@PIDB but joins the local FILTERS, so only values whose filter
		// was copied above are inserted. FV_ID and all literal references are kept exactly as in
		// PIDB.
		PreparedStatement psInsertFilterValuesInEshop3 = this.pi.getConnection().prepareStatement("INSERT INTO FILTERVALUES " + 
				"(FV_ID, FV_FILTER, FV_MIN, FV_MAX, FV_TEXT, FV_LITERAL," + 
				" FV_ALLSELECTIONS, FV_ALLSELECTIONSALTLITERAL, FV_NONESELECTION," + 
				" FV_NONESELECTIONLITERAL, FV_SORT) " + 
				"    SELECT FV_ID, FV_FILTER, FV_MIN, FV_MAX, FV_TEXT, FV_LITERAL, " + 
				"    FV_ALLSELECTIONS, FV_ALLSELECTIONSALTLITERAL, FV_NONESELECTION, " + 
				"    FV_NONESELECTIONLITERAL, FV_SORT" + 
				"      FROM FILTERVALUES@PIDB FV JOIN FILTERS ON F_ID = FV.FV_FILTER");
		int resultsOfPsInsertFilterValuesInEshop3 = psInsertFilterValuesInEshop3.executeUpdate();
		psInsertFilterValuesInEshop3.close();
		logger.info(new StringBuffer("INSERTING FILTER VALUES... DONE, ROWS AFFECTED:").append(resultsOfPsInsertFilterValuesInEshop3).toString());

		logger.debug("FILTER SYNC PROCCESS DONE");
	}

	/* Gathers optimizer statistics for the schema of the current database user */
	private void analyzeSchema() throws SQLException {
		// USER_USERS holds a single row for the logged-in schema, so its first row gives the
		// schema name that DBMS_STATS is told to analyse.
		Statement sSelectUser = this.pi.getConnection().createStatement();
		ResultSet rs = sSelectUser.executeQuery("SELECT USERNAME FROM USER_USERS");
		rs.next();
		
		String userName = rs.getString(1); 	
		sSelectUser.close();
		logger.debug(new StringBuffer("Analyzing schema ").append(userName).toString());
		// An anonymous PL/SQL block with one bind variable, for OWNNAME; CASCADE=>TRUE makes
		// DBMS_STATS gather index statistics along with the table statistics.
		CallableStatement csAnalyze = this.pi.getConnection().prepareCall("BEGIN DBMS_STATS.GATHER_SCHEMA_STATS(OWNNAME=>?,CASCADE=>TRUE);END;");
		csAnalyze.setString(1, userName);
		csAnalyze.execute();
		logger.debug("Analyzing finished!");
	}

	/**
	 * Refreshes the category tree and everything attached to categories. The ESHOPCATEGORIES link
	 * table is reloaded from PIDB and then drives the rest: categories not in it are deleted,
	 * existing ones updated and new ones inserted. After that, category name literals, the
	 * literals of named attribute sets, category-level attribute sets with their items, and
	 * category binaries are replaced.
	 */
	private void syncCategories() throws SQLException {
		Connection conn = this.pi.getConnection();
		PreparedStatement psInsertEshopCategories;
		Statement sAnalyzeIndices;
		int rowsChanged;
		
		logger.debug("Clearing link table...");
		// After this reload, the later statements read the local ESHOPCATEGORIES copy instead of
		// ESHOPCATEGORIES@PIDB in their IN and NOT IN subqueries.
		PreparedStatement psDeleteEshopCategories = conn.prepareStatement("DELETE FROM ESHOPCATEGORIES");
		rowsChanged = psDeleteEshopCategories.executeUpdate();
		psDeleteEshopCategories.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
		logger.debug("Filling link table...");
		psInsertEshopCategories = conn.prepareStatement("INSERT INTO ESHOPCATEGORIES (C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL)" +
				"SELECT C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL FROM ESHOPCATEGORIES@PIDB");
		rowsChanged = psInsertEshopCategories.executeUpdate();
		psInsertEshopCategories.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
		logger.debug("Indexing link table...");
		// ANALYZE is a DDL statement in Oracle and commits implicitly. Everything done on this
		// connection up to here, including the emptied and refilled link table, is therefore
		// committed before the rest of the sync and cannot be undone by the rollback in syncEshop.
		sAnalyzeIndices = conn.createStatement();
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX IDX_EC_ID COMPUTE STATISTICS");
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX IDX_EC_NAME_LIT COMPUTE STATISTICS");
		sAnalyzeIndices.close();
		
		logger.debug("...done");
		
		logger.debug("Deleting categories...");
		// Deletes local categories that are no longer in the eshop list. After this, every
		// remaining CATEGORIES row has a match in ESHOPCATEGORIES, which the WHERE-less update
		// below depends on.
		PreparedStatement psDeleteCategories = conn.prepareStatement("DELETE FROM CATEGORIES WHERE C_ID NOT IN (" + 
				"    SELECT DISTINCT C_ID FROM ESHOPCATEGORIES)");
		rowsChanged = psDeleteCategories.executeUpdate();
		psDeleteCategories.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting literals...");
		// Adds name literals for the categories of CATEGORIES@PIDB, a wider set than the eshop
		// link table, skipping ids that LITERALS already has.
		PreparedStatement psInsertLiterals = conn.prepareStatement("INSERT INTO LITERALS (L_ID)" +
				"    SELECT C_NAME_LIT" +
				"    FROM CATEGORIES@PIDB CR" +
				"    WHERE CR.C_NAME_LIT NOT IN (SELECT L_ID FROM LITERALS)");
		rowsChanged = psInsertLiterals.executeUpdate();
		psInsertLiterals.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Updating categories...");
		// No WHERE clause, so every CATEGORIES row is updated from ESHOPCATEGORIES, and the delete
		// above guarantees each row a match. DISTINCT collapses identical link rows; two different
		// link rows for one C_ID would make the subquery return several rows, and the statement
		// would fail. C_VISIBILITY is not in the list; updateCategoryVisibility sets it later in
		// syncEshop.
		PreparedStatement psUpdateCategories = conn.prepareStatement("" +
				"UPDATE CATEGORIES C SET (C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_DEFAULT_LABEL) = (" +
				"    SELECT DISTINCT C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_DEFAULT_LABEL" +
				"    FROM ESHOPCATEGORIES CR" +
				"    WHERE CR.C_ID = C.C_ID)");
		rowsChanged = psUpdateCategories.executeUpdate();
		psUpdateCategories.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting categories...");
		// New categories are inserted with the C_VISIBILITY from the link table, which stands
		// until updateCategoryVisibility recomputes it.
		PreparedStatement psInsertCategories = conn.prepareStatement("INSERT INTO CATEGORIES (C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL)" +
				"    SELECT DISTINCT C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL" +
				"    FROM ESHOPCATEGORIES CR" +
				"    WHERE CR.C_ID NOT IN (SELECT C_ID FROM CATEGORIES)");
		rowsChanged = psInsertCategories.executeUpdate();
		psInsertCategories.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
		logger.debug("Updating literal values...");
		// Row-by-row upsert of category name literal values from LITERALVALS_C_NAME_LIT@PIDB. Each
		// source row first tries an UPDATE keyed on literal and language; when that changes 0
		// rows, the same values are queued for a batch INSERT. For example, a source row for
		// literal 10 in language 2 with no local counterpart updates nothing and is queued; one
		// that exists locally is updated and counted in rowsChanged.
		PreparedStatement psSelectLiteralValues = conn.prepareStatement("SELECT LV_LITERAL, LV_LANG, LV_VALUE FROM LITERALVALS_C_NAME_LIT@PIDB RLV");
		PreparedStatement psUpdateLiteralValue = conn.prepareStatement("UPDATE LITERALVALS LV SET LV_VALUE = ? WHERE LV_LITERAL = ? AND LV_LANG = ?");
		PreparedStatement psInsertLiteralValue = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE) VALUES (?,?,?)");
		int updated;
		int[] inserted;
		ResultSet rsLiteralValues = psSelectLiteralValues.executeQuery();
		rowsChanged = 0;
		int rowsInserted = 0;
		while (rsLiteralValues.next()) {
			psUpdateLiteralValue.setString(1, rsLiteralValues.getString(3));
			psUpdateLiteralValue.setInt(2, rsLiteralValues.getInt(1));
			psUpdateLiteralValue.setInt(3, rsLiteralValues.getInt(2));
			updated = psUpdateLiteralValue.executeUpdate();
			rowsChanged += updated;
			/* literal values that do not exist yet cannot be updated, so they are inserted */
			if (updated == 0) {
				psInsertLiteralValue.setInt(1, rsLiteralValues.getInt(1));
				psInsertLiteralValue.setInt(2, rsLiteralValues.getInt(2));
				psInsertLiteralValue.setString(3, rsLiteralValues.getString(3));
				psInsertLiteralValue.addBatch();
			}
		}
		// The queued inserts run only after the whole result set has been read, so every UPDATE
		// above ran against the table as it was before any insert. A literal/language pair that
		// appears twice in the source is queued twice.
		inserted = psInsertLiteralValue.executeBatch();
		rsLiteralValues.close();
		psSelectLiteralValues.close();
		psUpdateLiteralValue.close();
		psInsertLiteralValue.close();
		// Per-row counts are summed only when debug logging is on. JDBC allows executeBatch to
		// report Statement.SUCCESS_NO_INFO (-2) instead of a count; in that case the logged total
		// is not a row count.
		if (logger.isDebugEnabled()) {
			for (int i = 0; i < inserted.length; i++) {
				rowsInserted += inserted[i];
			}
			logger.debug(new StringBuffer("...inserted ").append(rowsInserted).append(" rows").toString());
		}
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
		logger.debug("Selecting literals of named attribute sets sets...");
		// Collects the literal ids of all attribute sets that have a name literal, across every
		// category and product, before the category sets are deleted; the list drives the literal
		// delete below.
		PreparedStatement psAsetLiterals = conn.prepareStatement("SELECT L_ID FROM LITERALS " +
				"    WHERE L_ID IN (SELECT AS_LITERAL FROM ATTRIBUTESETS)");
		ResultSet rs = psAsetLiterals.executeQuery();
		List attributeSetLiterals = new LinkedList();
		while (rs.next()) {
			attributeSetLiterals.add(new Integer(rs.getInt("L_ID")));
			logger.debug(new StringBuffer(" => Got Literal Id <").append(rs.getInt("L_ID")).append(">").toString());
		}
		psAsetLiterals.close();
		logger.debug(new StringBuffer("Got <").append(attributeSetLiterals.size()).append("> literals of named attribute sets sets...").toString());
		
		logger.debug("Deleting category attribute sets...");
		// Removes only the category-level sets (AS_PRODUCT IS NULL) of eshop categories;
		// product-level sets are handled by syncProductAttributeSets during syncProducts.
		PreparedStatement psDeleteAttributeSets = conn.prepareStatement("DELETE FROM ATTRIBUTESETS " +
				"    WHERE AS_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)" +
				"    AND AS_PRODUCT IS NULL");
		rowsChanged = psDeleteAttributeSets.executeUpdate();
		psDeleteAttributeSets.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
		// The IN list is built only when there are ids, since 'IN ()' is not valid SQL. The ids
		// are Integers, so the text contains only digits, minus signs and commas; ids 5 and 9 give
		// DELETE FROM LITERALS WHERE L_ID IN (5,9).
		if (attributeSetLiterals.size()>0) {
			logger.debug("Deleting Literals of named attribute sets...");
			String sql="DELETE FROM LITERALS WHERE L_ID IN (";
			{
				boolean isFirst=true;
				Iterator i=attributeSetLiterals.iterator(); 
				while(i.hasNext()) {
					Integer l=(Integer)i.next();
					if (!isFirst) sql+=",";
					sql+=l;
					isFirst=false;
				}
			}
			sql+=")";
			PreparedStatement psDeleteAttributeSetsLiterals=conn.prepareStatement(sql);
			rowsChanged = psDeleteAttributeSetsLiterals.executeUpdate();
			psDeleteAttributeSetsLiterals.close();
			logger.debug(new StringBuffer("...deleted ").append(rowsChanged).append(" rows").toString());
		}
		logger.debug("Inserting Literals of named attribute sets...");
		// Takes the DISTINCT LV_LITERAL ids from LITERALVALS_AS_LITERALVAL_LIT@PIDB; the values
		// for every language follow in the next insert.
		PreparedStatement psInsertAsetLiterals = conn.prepareStatement("INSERT INTO LITERALS (L_ID) " +
				"  SELECT DISTINCT LV_LITERAL " +
				"  FROM LITERALVALS_AS_LITERALVAL_LIT@PIDB ");
		rowsChanged = psInsertAsetLiterals.executeUpdate();
		psInsertAsetLiterals.close();
		logger.debug(new StringBuffer("...inserted ").append(rowsChanged).append(" Literals of named attribute sets").toString());
		logger.debug("Inserting Literalvals of named attribute sets...");
		PreparedStatement psInsertAsetLiteralVals = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE) " +
		"SELECT LV_LITERAL, LV_LANG, LV_VALUE FROM LITERALVALS_AS_LITERALVAL_LIT@PIDB");
		rowsChanged = psInsertAsetLiteralVals.executeUpdate();
		psInsertAsetLiteralVals.close();
		logger.debug(new StringBuffer("...inserted ").append(rowsChanged).append(" Literalvals of named attribute sets").toString());

		logger.debug("Inserting attribute sets...");
		// Inserts the category-level sets of eshop categories whose AS_ID is not yet local, along
		// with their name literal, order and visibility. The NOT IN leaves untouched any set id
		// that survived the delete, such as a product-level set.
		PreparedStatement psInsertAttributeSets = conn.prepareStatement("INSERT INTO ATTRIBUTESETS " +
				"(AS_ID, AS_CATEGORY, AS_ATTRIBUTE, AS_MODIFIED, AS_LITERAL, AS_ORDER, AS_VISIBILITY)" + 
				"    SELECT DISTINCT AS_ID, AS_CATEGORY, AS_ATTRIBUTE, AS_MODIFIED, AS_LITERAL, AS_ORDER, AS_VISIBILITY" + 
				"    FROM ATTRIBUTESETS@PIDB ASR " +
				"    WHERE   ASR.AS_ID NOT IN (SELECT AS_ID FROM ATTRIBUTESETS)" +
				"    AND   ASR.AS_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)" +
				"    AND ASR.AS_PRODUCT IS NULL");
		rowsChanged = psInsertAttributeSets.executeUpdate();
		psInsertAttributeSets.close();
		logger.debug(new StringBuffer("...inserted ").append(rowsChanged).append(" attribute sets").toString());
		
		logger.debug("Deleting attribute set items...");
		// Clears the items of every remaining category-level set of eshop categories, including
		// the sets just inserted, then reloads them from ASATTRIBUTES@PIDB for exactly that list
		// of sets.
		PreparedStatement psDeleteAttributeSetItems = conn.prepareStatement("DELETE FROM ASATTRIBUTES " +
				"WHERE AA_ATTRIBUTESET IN (" +
				"    SELECT AS_ID FROM ATTRIBUTESETS" +
				"     WHERE AS_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)" +
				"         AND AS_PRODUCT IS NULL)");
		rowsChanged = psDeleteAttributeSetItems.executeUpdate();
		psDeleteAttributeSetItems.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting attribute set items...");
		PreparedStatement psInsertAttributeSetItems = conn.prepareStatement("INSERT INTO ASATTRIBUTES (AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE)" +
				"    SELECT DISTINCT AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE" +
				"    FROM ASATTRIBUTES@PIDB AAR" +
				"    WHERE AAR.AA_ATTRIBUTESET IN (" +
				"        SELECT AS_ID FROM ATTRIBUTESETS " + 
				"        WHERE AS_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)" +
				"              AND AS_PRODUCT IS NULL)");
		rowsChanged = psInsertAttributeSetItems.executeUpdate();
		psInsertAttributeSetItems.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Deleting binaries...");
		// Category binaries of eshop categories are replaced wholesale: all are deleted, then
		// CB_ID, name, type and content are copied from PIDB.
		PreparedStatement psDeleteBinaries = conn.prepareStatement("DELETE FROM CATEGORYBINARIES WHERE CB_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)");
		rowsChanged = psDeleteBinaries.executeUpdate();
		psDeleteBinaries.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting binaries...");
		PreparedStatement psInsertBinaries = conn.prepareStatement("INSERT INTO CATEGORYBINARIES (CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, CB_CONTENT)" +
				"    SELECT CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, CB_CONTENT FROM CATEGORYBINARIES@PIDB" +
				"    WHERE CB_CATEGORY IN (SELECT C_ID FROM ESHOPCATEGORIES)");
		rowsChanged = psInsertBinaries.executeUpdate();
		psInsertBinaries.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
	}

	/* Copies the product-level attribute sets (no category, no literal) of the changed products */
	private void syncProductAttributeSets() throws SQLException {
		// Called only at the end of syncProducts, when ESHOPPRODUCTS has been cut down to new or
		// changed products. Only those products' unnamed product-level sets, with AS_LITERAL and
		// AS_CATEGORY both NULL, are replaced.
		Connection conn = pi.getConnection();
		PreparedStatement psInsertAttributeSets;
		int rowsChanged;
		logger.debug("Deleting product attribute sets...");
		PreparedStatement psDeleteAttributeSets = conn.prepareStatement("DELETE FROM ATTRIBUTESETS " +
 				"    WHERE AS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS) " +
 		       "	 AND AS_LITERAL IS NULL" +
 		       "    AND AS_CATEGORY IS NULL");
		rowsChanged = psDeleteAttributeSets.executeUpdate();
		psDeleteAttributeSets.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting attribute sets...");
		// AS_LITERAL and AS_CATEGORY are left out of the insert, so the new rows get NULL there
		// and match the filter that the delete and item steps use.
		psInsertAttributeSets = conn.prepareStatement("INSERT INTO ATTRIBUTESETS " +
				"(AS_ID, AS_PRODUCT, AS_ATTRIBUTE, AS_MODIFIED)" + 
				"    SELECT DISTINCT AS_ID, AS_PRODUCT, AS_ATTRIBUTE, AS_MODIFIED" + 
				"    FROM ATTRIBUTESETS@PIDB ASR " +
				"    WHERE ASR.AS_ID NOT IN (SELECT AS_ID FROM ATTRIBUTESETS)" +
				"        AND ASR.AS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)" +
				"        AND ASR.AS_LITERAL IS NULL" +
				"        AND ASR.AS_CATEGORY IS NULL");
		rowsChanged = psInsertAttributeSets.executeUpdate();
		psInsertAttributeSets.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Deleting attribute set items...");
		// Items of those sets are deleted and reloaded from ASATTRIBUTES@PIDB under the same three
		// conditions, so both statements act on the same sets.
		PreparedStatement psDeleteAttributeSetItems = conn.prepareStatement("DELETE FROM ASATTRIBUTES " +
				"WHERE AA_ATTRIBUTESET IN (" +
				"    SELECT AS_ID FROM ATTRIBUTESETS" +
				"     WHERE AS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)" +
				"         AND AS_LITERAL IS NULL" +
				"        AND AS_CATEGORY IS NULL)");
		rowsChanged = psDeleteAttributeSetItems.executeUpdate();
		psDeleteAttributeSetItems.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting attribute set items...");
		PreparedStatement psInsertAttributeSetItems = conn.prepareStatement("INSERT INTO ASATTRIBUTES (AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE)" +
				"    SELECT DISTINCT AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE" +
				"    FROM ASATTRIBUTES@PIDB AAR" +
				"    WHERE AAR.AA_ATTRIBUTESET IN (" +
				"        SELECT AS_ID FROM ATTRIBUTESETS " +
				"         WHERE AS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)" +
				       "         AND AS_LITERAL IS NULL " +
				"         AND AS_CATEGORY IS NULL)");
		rowsChanged = psInsertAttributeSetItems.executeUpdate();
		psInsertAttributeSetItems.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
	}
	
	
	/**
	 * Recomputes C_VISIBILITY for every category as the sum of one DECODE term per entry of
	 * VISIBILITY_FLAGS. Each term probes for one product linked to the category with that bit set:
	 * ROWNUM < 2 stops at the first hit, and DECODE turns no hit (NULL) into 0 and a hit into the
	 * flag value. If the flags were 1 and 3, a category whose only product has P_VISIBILITY 2 gets
	 * 2 + 0 = 2, and a category with no products gets 0. Only direct PRODUCTCATEGORIES links
	 * count, not the products of subcategories.
	 */
	private void updateCategoryVisibility() throws SQLException {
		Connection conn = this.pi.getConnection();
		StringBuffer sql = new StringBuffer("UPDATE CATEGORIES SET C_VISIBILITY = ");
		for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
			// For flags 0 to 30, 1 << flag equals the Math.pow(2, flag) masks used elsewhere in
			// this class.
			int flag = (1 << ProductInformer.VISIBILITY_FLAGS[i]);
			sql.append("DECODE((SELECT P_ID FROM PRODUCTCATEGORIES JOIN PRODUCTS ON PC_PRODUCT = P_ID WHERE PC_CATEGORY = C_ID AND ");
			sql.append(new StringBuffer("BITAND(P_VISIBILITY,").append(flag).append(") <> 0 AND ROWNUM < 2), null, 0, ").append(flag).append(") ").toString());
			// A '+' goes between terms but not after the last one. VISIBILITY_FLAGS needs at least
			// one entry, or the SET clause has no expression.
			if (i < ProductInformer.VISIBILITY_FLAGS.length - 1) {
				sql.append("+ ");
			}
		}
		logger.debug(sql.toString());
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Incremental product sync. The link table is refilled from ESHOPPRODUCTS@PIDB and products
	 * missing from it are deleted. Link rows whose P_MODIFIED is not newer than the local value
	 * are then removed, leaving only new and changed products. Those products are updated or
	 * inserted, and their attribute values, literals, categories, binaries, product sets and
	 * product attribute sets are replaced.
	 */
	private void syncProducts() throws SQLException {
		Connection conn = this.pi.getConnection();
		PreparedStatement psDeleteEshopProducts;
		PreparedStatement psInsertEshopProducts;
		PreparedStatement psUpdateProducts;
		PreparedStatement psInsertProducts;
		PreparedStatement psDeleteLinkedProducts;
		PreparedStatement psDeleteProducts;
		Statement sAnalyzeIndices;
		int rowsChanged;
		int deletedProducts;
		int updatedProducts;
		int insertedProducts;
		logger.debug("Clearing link table...");
		psDeleteEshopProducts = conn.prepareStatement("DELETE FROM ESHOPPRODUCTS");
		rowsChanged = psDeleteEshopProducts.executeUpdate();
		psDeleteEshopProducts.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Filling link table...");
		psInsertEshopProducts = conn.prepareStatement("INSERT INTO ESHOPPRODUCTS (P_ID, P_VISIBILITY, P_MODIFIED)" +
				"SELECT P_ID, P_VISIBILITY, P_MODIFIED FROM ESHOPPRODUCTS@PIDB");
		rowsChanged = psInsertEshopProducts.executeUpdate();
		psInsertEshopProducts.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Indexing link table...");
		// This Statement stays open and is reused for the second ANALYZE after the link table has
		// been thinned out; it is closed only then. Like the ANALYZE in syncCategories, these
		// statements commit implicitly.
		sAnalyzeIndices = conn.createStatement();
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX IDX_EP_ID COMPUTE STATISTICS");
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX IDX_EP_MODIFIED COMPUTE STATISTICS");
		logger.debug("...done");
		logger.debug("Deleting products...");
		// Runs while the link table still holds every eshop product, so only products that have
		// left the eshop list are deleted.
		psDeleteProducts = conn.prepareStatement("DELETE FROM PRODUCTS WHERE P_ID NOT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
		rowsChanged = psDeleteProducts.executeUpdate();
		psDeleteProducts.close();
		deletedProducts = rowsChanged;
		logger.debug(new StringBuffer("...changed ").append(deletedProducts).append(" rows").toString());
		logger.debug("Skipping non-modified products");
		// For a product already present, the link row is dropped when its P_MODIFIED is earlier
		// than or equal to the local value. For a new product the subquery returns no row, so the
		// comparison with NULL is not true and the row stays; new products survive this step just
		// as changed ones do.
		psDeleteLinkedProducts = conn.prepareStatement("DELETE FROM ESHOPPRODUCTS EP " +
				"WHERE EP.P_MODIFIED <= " +
				"   (SELECT P_MODIFIED FROM PRODUCTS P WHERE P.P_ID = EP.P_ID)");
		rowsChanged = psDeleteLinkedProducts.executeUpdate();
		psDeleteLinkedProducts.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Indexing link table...");
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX IDX_EP_ID COMPUTE STATISTICS");
		sAnalyzeIndices.close();
		logger.debug("...done");
		logger.debug("Updating products...");
		// Touches only the rows still in the link table, so the correlated subquery always finds
		// its row. P_VISIBILITY and P_MODIFIED take the PIDB values, so the next run skips these
		// products unless PIDB changes them again.
		psUpdateProducts = conn.prepareStatement("UPDATE PRODUCTS P" +
				" SET (P_VISIBILITY, P_MODIFIED) =" +
				" (SELECT P_VISIBILITY, P_MODIFIED FROM ESHOPPRODUCTS EP WHERE EP.P_ID = P.P_ID)" +
				" WHERE P_ID IN (SELECT P_ID FROM ESHOPPRODUCTS)");
		rowsChanged = psUpdateProducts.executeUpdate();
		psUpdateProducts.close();
		updatedProducts = rowsChanged;
		logger.debug(new StringBuffer("...changed ").append(updatedProducts).append(" rows").toString());
		logger.debug("Inserting product...");
		// Inserts link rows that have no local product yet; together with the update, this forms
		// an upsert over the narrowed link table.
		psInsertProducts = conn.prepareStatement("INSERT INTO PRODUCTS (P_ID, P_VISIBILITY, P_MODIFIED)" +
				"  SELECT P_ID, P_VISIBILITY, P_MODIFIED FROM ESHOPPRODUCTS WHERE P_ID NOT IN" + 
				"            (SELECT P_ID FROM PRODUCTS)");
		rowsChanged = psInsertProducts.executeUpdate();
		psInsertProducts.close();
		insertedProducts = rowsChanged;
		logger.debug(new StringBuffer("...changed ").append(insertedProducts).append(" rows").toString());
		// Dependent data is rebuilt only when at least one product was updated or inserted; a run
		// that only deletes products skips all of it.
		if ((updatedProducts != 0) || (insertedProducts != 0)) {
			logger.debug("Deleting attribute values...");
			// Attribute values of the changed products are deleted and reinserted from
			// ESHOPATTRIBUTEVALS@PIDB, with the literals they reference added first.
			PreparedStatement psDeleteAttributeValues = conn.prepareStatement("DELETE FROM ATTRIBUTEVALS " +
					"WHERE AV_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psDeleteAttributeValues.executeUpdate();
			psDeleteAttributeValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting literals...");
			// Adds the DISTINCT literal ids that LITERALS lacks, taken from all of
			// ESHOPATTRIBUTEVALS@PIDB, not only from the changed products.
			PreparedStatement psInsertLiterals = conn.prepareStatement("INSERT INTO LITERALS (L_ID)" +
					"    SELECT DISTINCT AV_LITERALVAL_LIT" +
					"    FROM ESHOPATTRIBUTEVALS@PIDB AVR" +
					"    WHERE AVR.AV_LITERALVAL_LIT NOT IN (SELECT L_ID FROM LITERALS)");
			rowsChanged = psInsertLiterals.executeUpdate();
			psInsertLiterals.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting attribute values...");
			PreparedStatement psInsertAttributeValues = conn.prepareStatement("INSERT INTO ATTRIBUTEVALS (AV_ATTRIBUTE, AV_PRODUCT, AV_NUMVAL, AV_LITERALVAL_LIT, AV_TEXTVAL)" +
					"    SELECT AV_ATTRIBUTE, AV_PRODUCT, AV_NUMVAL, AV_LITERALVAL_LIT, AV_TEXTVAL " +
					"    FROM ESHOPATTRIBUTEVALS@PIDB WHERE AV_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertAttributeValues.executeUpdate();
			psInsertAttributeValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Deleting NULL literal values...");
			// Deletes the values of the changed products' attribute literals whose PIDB
			// counterpart for the same language is NULL or missing; a missing row also makes the
			// scalar subquery NULL. Running this before the update keeps the update from writing
			// NULL into those rows.
			PreparedStatement psDeleteLiteralValues = conn.prepareStatement("DELETE FROM LITERALVALS LV" +
					"			 WHERE LV_LITERAL IN" +
					"			    (SELECT AV_LITERALVAL_LIT FROM ATTRIBUTEVALS JOIN ESHOPPRODUCTS ON AV_PRODUCT = P_ID )" +
					"			 AND (SELECT LV_VALUE FROM LITERALVALS@PIDB LVR WHERE LVR.LV_LITERAL = LV.LV_LITERAL AND LVR.LV_LANG = LV.LV_LANG) IS NULL");
			rowsChanged = psDeleteLiteralValues.executeUpdate();
			psDeleteLiteralValues.close();
			logger.debug(new StringBuffer("...deleted ").append(rowsChanged).append(" rows").toString());
			logger.debug("Updating literal values...");
			// Refreshes the remaining values in place; after the delete, each of them has a
			// non-null PIDB value.
			PreparedStatement psUpdateLiteralValues = conn.prepareStatement("UPDATE LITERALVALS LV SET " +
					"   LV_VALUE = (SELECT LV_VALUE FROM LITERALVALS@PIDB LVR WHERE LVR.LV_LITERAL = LV.LV_LITERAL AND LVR.LV_LANG = LV.LV_LANG)" +
					"   WHERE LV_LITERAL IN (SELECT AV_LITERALVAL_LIT FROM ATTRIBUTEVALS JOIN ESHOPPRODUCTS ON AV_PRODUCT = P_ID)");
			rowsChanged = psUpdateLiteralValues.executeUpdate();
			psUpdateLiteralValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting literal values...");
			// Adds the languages that a literal lacks locally, for every literal in
			// ESHOPLITERALVALS@PIDB rather than only those of changed products. The NOT IN against
			// the local languages of the same literal keeps existing pairs out.
			PreparedStatement psInsertLiteralValues = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" +
					"    SELECT DISTINCT LV_LITERAL, LV_LANG, LV_VALUE" +
					"    FROM ESHOPLITERALVALS@PIDB RLV" +
					"    WHERE RLV.LV_LANG NOT IN (SELECT LV_LANG FROM LITERALVALS LV WHERE LV.LV_LITERAL = RLV.LV_LITERAL)");
			rowsChanged = psInsertLiteralValues.executeUpdate();
			psInsertLiteralValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Deleting product categories...");
			PreparedStatement psDeleteProductCategories = conn.prepareStatement("DELETE FROM PRODUCTCATEGORIES WHERE PC_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psDeleteProductCategories.executeUpdate();
			psDeleteProductCategories.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting product categories...");
			PreparedStatement psInsertProductCategories = conn.prepareStatement("INSERT INTO PRODUCTCATEGORIES (PC_PRODUCT, PC_CATEGORY)" +
					"    SELECT PC_PRODUCT, PC_CATEGORY FROM ESHOPPRODUCTCATEGORIES@PIDB  WHERE PC_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertProductCategories.executeUpdate();
			psInsertProductCategories.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Deleting binary values...");
			// Values go out before binaries and come back after them, the same order used for
			// filters and filter values.
			PreparedStatement psDeleteBinaryValues = conn.prepareStatement("DELETE FROM BINARYVALUES WHERE BV_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psDeleteBinaryValues.executeUpdate();
			psDeleteBinaryValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Deleting binaries...");
			PreparedStatement psDeleteBinaries = conn.prepareStatement("DELETE FROM BINARIES WHERE B_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psDeleteBinaries.executeUpdate();
			psDeleteBinaries.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting binaries...");
			PreparedStatement psInsertBinaries = conn.prepareStatement("INSERT INTO BINARIES (B_PRODUCT, B_ATTRIBUTE, B_TYPE)" +
					"    SELECT B_PRODUCT, B_ATTRIBUTE, B_TYPE FROM ESHOPBINARIES@PIDB  WHERE B_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertBinaries.executeUpdate();
			psInsertBinaries.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting binary values...");
			PreparedStatement psInsertBinaryValues = conn.prepareStatement("INSERT INTO BINARYVALUES (BV_PRODUCT, BV_ATTRIBUTE, BV_VARIANT, BV_CONTENT)" +
					"    SELECT BV_PRODUCT, BV_ATTRIBUTE, BV_VARIANT, BV_CONTENT FROM ESHOPBINARYVALUES@PIDB WHERE BV_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertBinaryValues.executeUpdate();
			psInsertBinaryValues.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			// Product sets owned by changed products are replaced. Both the set copy and the
			// member copy read PRODUCTS@PIDB with the fixed BITAND mask 66, the same mask used in
			// syncRelatedProducts and syncProduct.
			PreparedStatement psDeleteProductSets = conn.prepareStatement("DELETE FROM PRODUCTSETS WHERE PS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psDeleteProductSets.executeUpdate();
			psDeleteProductSets.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting productsets values...");
			PreparedStatement psInsertProductSets = conn.prepareStatement("INSERT INTO PRODUCTSETS " +
					" (PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY)" +
				"	SELECT PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY FROM PRODUCTSETS@PIDB PS " +
				"  JOIN PRODUCTS@PIDB P ON P.P_ID=PS.PS_PRODUCT  " +
				"  WHERE BITAND(P_VISIBILITY, 66) <>0 " +
				" AND PS.PS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertProductSets.executeUpdate();
			psInsertProductSets.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			logger.debug("Inserting psproducts values...");
			// Copies members of the sets whose owner PS_PRODUCT is a changed product. The
			// visibility mask is tested on the member product PP_PRODUCT, not on the owner.
			PreparedStatement psInsertPSProducts = conn.prepareStatement("INSERT INTO PSPRODUCTS (PP_PRODUCT, PP_PRODUCTSET) " +
				"	SELECT PP_PRODUCT ,PP_PRODUCTSET FROM psproducts@PIDB " +
				" JOIN PRODUCTS@PIDB P ON P.P_ID = PP_PRODUCT " +
				" JOIN PRODUCTSETS@PIDB ON PP_PRODUCTSET=PS_ID " +
				" WHERE BITAND (P_VISIBILITY, 66) <>0 " +
				" AND PS_PRODUCT IN (SELECT P_ID FROM ESHOPPRODUCTS)");
			rowsChanged = psInsertPSProducts.executeUpdate();
			psInsertPSProducts.close();
			logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());

			// Runs last, while ESHOPPRODUCTS still holds only the changed products.
			syncProductAttributeSets();
		}
	}
	/**
	 * Replaces all product sets and their members. Sets come from PRODUCTSETS@PIDB for owners with
	 * a bit of mask 66 set in PRODUCTS@PIDB. Members are joined against the local PRODUCTS and the
	 * local PRODUCTSETS just filled, so only members that exist locally, belong to a copied set,
	 * and whose local P_VISIBILITY matches the mask are inserted.
	 */
	private void syncRelatedProducts() throws SQLException{
		Connection conn = this.pi.getConnection();
		PreparedStatement psDeleteProductSets = conn.prepareStatement("DELETE FROM PRODUCTSETS");
		int rowsChanged;
		rowsChanged = psDeleteProductSets.executeUpdate();
		psDeleteProductSets.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting productsets values...");
		PreparedStatement psInsertProductSets = conn.prepareStatement("INSERT INTO PRODUCTSETS " +
				" ( PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY)" +
			"	SELECT PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY FROM PRODUCTSETS@PIDB PS " +
			"  JOIN PRODUCTS@PIDB P ON P.P_ID=PS.PS_PRODUCT  " +
			"  WHERE BITAND(P_VISIBILITY, 66) <>0");
		rowsChanged = psInsertProductSets.executeUpdate();
		psInsertProductSets.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());			 
		logger.debug("Inserting psproducts values...");
		PreparedStatement psInsertPSProducts = conn.prepareStatement("INSERT INTO PSPRODUCTS (PP_PRODUCT, PP_PRODUCTSET) " +
			"	SELECT PP_PRODUCT ,PP_PRODUCTSET FROM psproducts@pidb " +
			" JOIN PRODUCTS P ON P.P_ID = PP_PRODUCT " +
			" JOIN PRODUCTSETS ON PP_PRODUCTSET=PS_ID " +
			" WHERE BITAND (P_VISIBILITY, 66) <>0");
		rowsChanged = psInsertPSProducts.executeUpdate();
		psInsertPSProducts.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		
	}
	/**
	 * Syncs a single product immediately and commits. The product counts as visible when any of
	 * the ESHOP, IMODE or PREORDER bits is set in PRODUCTS@PIDB; a product missing there counts as
	 * hidden. A visible product is updated or inserted, and its attribute values, literals,
	 * categories, binaries and sets are replaced from PRODUCTS@PIDB, ATTRIBUTEVALS@PIDB and the
	 * other PIDB tables rather than the ESHOP-prefixed ones the bulk sync reads. A hidden product
	 * has its PRODUCTS row deleted.
	 */
	public Product syncProduct(int id) throws StoreException {
		try {
			boolean productVisible;
			int rowsChanged;
			Connection conn = this.pi.getConnection();
			logger.debug("Checking product visibility...");
			PreparedStatement ps0 = conn.prepareStatement("SELECT BITAND(P_VISIBILITY,?),BITAND(P_VISIBILITY,?),BITAND(P_VISIBILITY,?) FROM PRODUCTS@PIDB WHERE P_ID = ?");
			// Three masks, each 2 to the power of its constant. BITAND returns only the masked
			// bits, so any non-zero column means that flag is set.
			ps0.setInt(1, ((int) (Math.pow(2, ProductInformer.VISIBILITY_ESHOP))));
			ps0.setInt(2, ((int) (Math.pow(2, ProductInformer.VISIBILITY_IMODE))));
			ps0.setInt(3, ((int) (Math.pow(2, ProductInformer.VISIBILITY_PREORDER))));
			ps0.setInt(4, id);
			ResultSet rs = ps0.executeQuery();
			productVisible = false;
			if (rs.next()) {
				productVisible = (rs.getInt(1) != 0) || (rs.getInt(2) != 0) || (rs.getInt(3) != 0);
			}
			ps0.close();
			if (productVisible) {
				logger.debug("Product visible.");
				logger.debug("Updating product...");
				// For an existing product, only P_VISIBILITY is refreshed and P_MODIFIED keeps its
				// local value. The insert that follows handles a new product, so between the two
				// statements the product ends up present either way.
				PreparedStatement ps1 = conn.prepareStatement("UPDATE PRODUCTS P" + " SET P_VISIBILITY = (SELECT P_VISIBILITY FROM PRODUCTS@PIDB WHERE P_ID = P.P_ID)" + " WHERE P_ID = ?");
				ps1.setInt(1, id);
				rowsChanged = ps1.executeUpdate();
				ps1.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting product...");
				PreparedStatement ps2 = conn.prepareStatement("INSERT INTO PRODUCTS (P_ID, P_VISIBILITY, P_MODIFIED)" + "	SELECT P_ID, P_VISIBILITY, P_MODIFIED FROM PRODUCTS@PIDB" + " WHERE P_ID = ?" + " AND P_ID NOT IN " + "           (SELECT P_ID FROM PRODUCTS)");
				ps2.setInt(1, id);
				rowsChanged = ps2.executeUpdate();
				ps2.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Deleting attribute values...");
				PreparedStatement ps3 = conn.prepareStatement("DELETE FROM ATTRIBUTEVALS WHERE " + "AV_PRODUCT = ?");
				ps3.setInt(1, id);
				rowsChanged = ps3.executeUpdate();
				ps3.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting literals...");
				// Adds the missing literal ids referenced by this product's attribute values in
				// ATTRIBUTEVALS@PIDB, before those values are copied.
				PreparedStatement ps4 = conn.prepareStatement("INSERT INTO LITERALS (L_ID)" + "    SELECT AV_LITERALVAL_LIT" + "    FROM ATTRIBUTEVALS@PIDB AVR" + "    WHERE AVR.AV_LITERALVAL_LIT NOT IN (SELECT L_ID FROM LITERALS)" + "    AND AV_PRODUCT = ?");
				ps4.setInt(1, id);
				rowsChanged = ps4.executeUpdate();
				ps4.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting attribute values...");
				PreparedStatement ps5 = conn.prepareStatement("INSERT INTO ATTRIBUTEVALS (AV_ATTRIBUTE, AV_PRODUCT, AV_NUMVAL, AV_LITERALVAL_LIT, AV_TEXTVAL)" + "    SELECT AV_ATTRIBUTE, AV_PRODUCT, AV_NUMVAL, AV_LITERALVAL_LIT, AV_TEXTVAL " + "    FROM ATTRIBUTEVALS@PIDB" + "    WHERE AV_PRODUCT = ?");
				ps5.setInt(1, id);
				rowsChanged = ps5.executeUpdate();
				ps5.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Updating literals...");
				PreparedStatement ps6 = conn.prepareStatement("UPDATE LITERALVALS LV SET " + "   LV_VALUE = (SELECT LV_VALUE FROM LITERALVALS@PIDB LVR WHERE LVR.LV_LITERAL = LV.LV_LITERAL AND LVR.LV_LANG = LV.LV_LANG)" + "   WHERE LV_LITERAL IN (SELECT AV_LITERALVAL_LIT FROM ATTRIBUTEVALS WHERE AV_PRODUCT = ?)");
				ps6.setInt(1, id);
				rowsChanged = ps6.executeUpdate();
				ps6.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting literals...");
				// Adds the languages missing locally, from LITERALVALS_AV_LITERALVAL_LIT@PIDB,
				// which carries AV_PRODUCT so the rows can be limited to this product.
				PreparedStatement ps7 = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" + "    SELECT LV_LITERAL, LV_LANG, LV_VALUE" + "    FROM LITERALVALS_AV_LITERALVAL_LIT@PIDB RLV" + "    WHERE " + "	RLV.AV_PRODUCT = ?" + "    AND RLV.LV_LANG NOT IN (SELECT LV_LANG FROM LITERALVALS LV WHERE LV.LV_LITERAL = RLV.LV_LITERAL)");
				ps7.setInt(1, id);
				rowsChanged = ps7.executeUpdate();
				ps7.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Deleting product categories...");
				PreparedStatement ps8 = conn.prepareStatement("DELETE FROM PRODUCTCATEGORIES WHERE PC_PRODUCT = ?");
				ps8.setInt(1, id);
				rowsChanged = ps8.executeUpdate();
				ps8.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting product categories...");
				// Category links are copied only for categories already present locally, so a link
				// to a category outside the local tree is not copied.
				PreparedStatement ps9 = conn.prepareStatement("INSERT INTO PRODUCTCATEGORIES (PC_PRODUCT, PC_CATEGORY)" + "    SELECT PC_PRODUCT, PC_CATEGORY FROM PRODUCTCATEGORIES@PIDB PCR" + "    WHERE PCR.PC_PRODUCT = ?" + "        AND PCR.PC_CATEGORY IN (SELECT C_ID FROM CATEGORIES)");
				ps9.setInt(1, id);
				rowsChanged = ps9.executeUpdate();
				ps9.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Deleting binary values...");
				PreparedStatement ps10 = conn.prepareStatement("DELETE FROM BINARYVALUES WHERE BV_PRODUCT = ?");
				ps10.setInt(1, id);
				rowsChanged = ps10.executeUpdate();
				ps10.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Deleting binaries...");
				PreparedStatement ps11 = conn.prepareStatement("DELETE FROM BINARIES WHERE B_PRODUCT = ?");
				ps11.setInt(1, id);
				rowsChanged = ps11.executeUpdate();
				ps11.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting binaries...");
				PreparedStatement ps12 = conn.prepareStatement("INSERT INTO BINARIES (B_PRODUCT, B_ATTRIBUTE, B_TYPE)" + "    SELECT B_PRODUCT, B_ATTRIBUTE, B_TYPE FROM BINARIES@PIDB WHERE B_PRODUCT = ?");
				ps12.setInt(1, id);
				rowsChanged = ps12.executeUpdate();
				ps12.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting binary values...");
				PreparedStatement ps13 = conn.prepareStatement("INSERT INTO BINARYVALUES (BV_PRODUCT, BV_ATTRIBUTE, BV_VARIANT, BV_CONTENT)" + "    SELECT BV_PRODUCT, BV_ATTRIBUTE, BV_VARIANT, BV_CONTENT FROM BINARYVALUES@PIDB WHERE BV_PRODUCT = ?");
				ps13.setInt(1, id);
				rowsChanged = ps13.executeUpdate();
				ps13.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				PreparedStatement psDeleteProductSets = conn.prepareStatement("DELETE FROM PRODUCTSETS WHERE PS_PRODUCT = ?");
				psDeleteProductSets.setInt(1, id);
				rowsChanged = psDeleteProductSets.executeUpdate();
				psDeleteProductSets.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting productsets values...");
				// Sets owned by this product are copied without the owner visibility mask that the
				// bulk path applies; the mask is applied only to member products in the next
				// insert.
				PreparedStatement psInsertProductSets = conn.prepareStatement("INSERT INTO PRODUCTSETS " +
						" ( PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY)" +
					"	SELECT PS_ID, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_ATTRIBUTE, PS_PRODUCT, PS_VISIBILITY FROM PRODUCTSETS@PIDB PS " +
					"	WHERE PS.PS_PRODUCT = ?");
				psInsertProductSets.setInt(1, id);
				rowsChanged = psInsertProductSets.executeUpdate();
				psInsertProductSets.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
				logger.debug("Inserting psproducts values...");
				// Joins the local PRODUCTS and the local PRODUCTSETS rows just inserted, so
				// members must already exist locally and pass mask 66 on their local P_VISIBILITY.
				PreparedStatement psInsertPSProducts = conn.prepareStatement("INSERT INTO PSPRODUCTS (PP_PRODUCT, PP_PRODUCTSET) " +
					"	SELECT PP_PRODUCT ,PP_PRODUCTSET FROM psproducts@pidb " +
					" JOIN PRODUCTS P ON P.P_ID = PP_PRODUCT " +
					" JOIN PRODUCTSETS ON PP_PRODUCTSET=PS_ID " +
					" 	WHERE PS_PRODUCT = ? AND BITAND (P_VISIBILITY, 66) <>0");
				psInsertPSProducts.setInt(1, id);
				rowsChanged = psInsertPSProducts.executeUpdate();
				psInsertPSProducts.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			} else {
				logger.debug("Product not visible.");
				logger.debug("Deleting product...");
				PreparedStatement ps1 = conn.prepareStatement("DELETE FROM PRODUCTS WHERE P_ID = ?");
				ps1.setInt(1, id);
				rowsChanged = ps1.executeUpdate();
				ps1.close();
				logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
			}
			logger.debug("Finished, committing...");
			this.pi.commitConnection();
			logger.debug("Done!");
			// The product is read back after the commit. A failure while reading it is still
			// reported as StoreException, but the sync stays committed and the rollback in the
			// catch has nothing left to undo.
			return this.pi.getProducts().getProduct(id);
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Syncs one category and its ancestors, then commits. It first runs the full syncAttributes,
	 * then uses Oracle's START WITH C_ID = ? CONNECT BY C_ID = PRIOR C_PARENT to walk from the
	 * category up to the root. For category 12 whose parent is 4, a root, the walk yields 12 and
	 * 4. Names, literals and missing categories are handled for that whole chain; attribute sets,
	 * their items and binaries only for the category itself.
	 */
	public Category syncCategory(int id) throws StoreException {
		try {
			// syncAttributes runs ANALYZE INDEX, which Oracle treats as DDL and commits
			// implicitly, so the attribute sync is already committed before the category work
			// starts.
			syncAttributes();
			Connection conn = this.pi.getConnection();
			// In a hierarchical query Oracle applies WHERE after CONNECT BY, so the walk still
			// passes through ancestors whose literal already exists, and only the missing literals
			// are inserted.
			PreparedStatement psInsertLiterals = conn.prepareStatement("INSERT INTO LITERALS (L_ID)" + "    SELECT C_NAME_LIT" + "    FROM CATEGORIES@PIDB CR" + "    WHERE CR.C_NAME_LIT NOT IN (SELECT L_ID FROM LITERALS)" + "    START WITH C_ID = ?" + "    CONNECT BY C_ID = PRIOR C_PARENT");
			psInsertLiterals.setInt(1, id);
			psInsertLiterals.executeUpdate();
			psInsertLiterals.close();
			// Walks the local CATEGORIES tree, so it reaches only ancestors already present
			// locally; unlike syncCategories, it also copies C_VISIBILITY from PIDB. Missing
			// ancestors are added by the next insert, which walks the PIDB tree instead.
			PreparedStatement psUpdateCategories = conn.prepareStatement("UPDATE CATEGORIES C SET (C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL) = (" + "    SELECT C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL" + "    FROM CATEGORIES@PIDB CR" + "    WHERE CR.C_ID = C.C_ID)" + "    WHERE C_ID IN (SELECT C_ID FROM CATEGORIES START WITH C_ID = ? " + "    CONNECT BY C_ID = PRIOR C_PARENT)");
			psUpdateCategories.setInt(1, id);
			psUpdateCategories.executeUpdate();
			psUpdateCategories.close();
			// Here too WHERE is applied after the walk, so an ancestor that exists locally does
			// not stop the climb to ancestors that do not.
			PreparedStatement psInsertCategories = conn.prepareStatement("INSERT INTO CATEGORIES (C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL)" + "    SELECT C_ID, C_PARENT, C_NAME_LIT, C_STATIC, C_ORDER, C_VISIBILITY, C_DEFAULT_LABEL " + "    FROM CATEGORIES@PIDB CR" + "    WHERE CR.C_ID NOT IN (SELECT C_ID FROM CATEGORIES)" + "    START WITH C_ID = ?" + "    CONNECT BY C_ID = PRIOR C_PARENT");
			psInsertCategories.setInt(1, id);
			psInsertCategories.executeUpdate();
			psInsertCategories.close();
			// Runs after the insert above, so the local walk now includes newly added categories
			// and their names get values.
			PreparedStatement psUpdateLiteralValues = conn.prepareStatement("UPDATE LITERALVALS LV SET " + "   LV_VALUE = (SELECT LV_VALUE FROM LITERALVALS@PIDB LVR WHERE LVR.LV_LITERAL = LV.LV_LITERAL AND LVR.LV_LANG = LV.LV_LANG)" + "    WHERE LV_LITERAL IN (SELECT C_NAME_LIT FROM CATEGORIES START WITH C_ID = ? CONNECT BY C_ID = PRIOR C_PARENT)");
			psUpdateLiteralValues.setInt(1, id);
			psUpdateLiteralValues.executeUpdate();
			psUpdateLiteralValues.close();
			PreparedStatement psInsertLiteralValues = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE)" + "    SELECT LV_LITERAL, LV_LANG, LV_VALUE" + "    FROM LITERALVALS@PIDB RLV" + "    WHERE " + "	RLV.LV_LITERAL IN (SELECT C_NAME_LIT FROM CATEGORIES START WITH C_ID = ? CONNECT BY C_ID = PRIOR C_PARENT)" + "        AND RLV.LV_LANG NOT IN (SELECT LV_LANG FROM LITERALVALS LV WHERE LV.LV_LITERAL = RLV.LV_LITERAL)");
			psInsertLiteralValues.setInt(1, id);
			psInsertLiteralValues.executeUpdate();
			psInsertLiteralValues.close();
			// Adds only unnamed category sets (AS_LITERAL NULL), and only for the category itself.
			// Existing set ids are skipped by NOT IN rather than deleted first.
			PreparedStatement psInsertAttributeSets = conn.prepareStatement("INSERT INTO ATTRIBUTESETS " + "(AS_ID, AS_CATEGORY, AS_ATTRIBUTE, AS_MODIFIED)" + "    SELECT AS_ID, AS_CATEGORY, AS_ATTRIBUTE, AS_MODIFIED" + "    FROM ATTRIBUTESETS@PIDB ASR " + "    WHERE ASR.AS_ID NOT IN (SELECT AS_ID FROM ATTRIBUTESETS)" + "        AND ASR.AS_CATEGORY = ?" + "        AND ASR.AS_PRODUCT IS NULL" + "        AND ASR.AS_LITERAL IS NULL");
			psInsertAttributeSets.setInt(1, id);
			psInsertAttributeSets.executeUpdate();
			psInsertAttributeSets.close();
			// Clears the items of every category-level set of this category, named sets included,
			// then reloads them from ASATTRIBUTES@PIDB.
			PreparedStatement psDeleteAttributeSetItems = conn.prepareStatement("DELETE FROM ASATTRIBUTES " + "WHERE AA_ATTRIBUTESET IN " + "   (SELECT AS_ID FROM ATTRIBUTESETS WHERE AS_CATEGORY = ? AND AS_PRODUCT IS NULL)");
			psDeleteAttributeSetItems.setInt(1, id);
			psDeleteAttributeSetItems.executeUpdate();
			psDeleteAttributeSetItems.close();
			PreparedStatement psInsertAttributeSetItems = conn.prepareStatement("INSERT INTO ASATTRIBUTES (AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE)" + "    SELECT AA_ATTRIBUTESET, AA_ORDER, AA_ATTRIBUTE, AA_VISIBILITY, AA_REQUIRED, AA_QUICKSEARCHABLE" + "    FROM ASATTRIBUTES@PIDB AAR" + "    WHERE AAR.AA_ATTRIBUTESET IN " + "         (SELECT AS_ID FROM ATTRIBUTESETS WHERE AS_CATEGORY = ? AND AS_PRODUCT IS NULL)");
			psInsertAttributeSetItems.setInt(1, id);
			psInsertAttributeSetItems.executeUpdate();
			psInsertAttributeSetItems.close();
			PreparedStatement psDeleteBinaries = conn.prepareStatement("DELETE FROM CATEGORYBINARIES WHERE CB_CATEGORY = ?");
			psDeleteBinaries.setInt(1, id);
			psDeleteBinaries.executeUpdate();
			psDeleteBinaries.close();
			PreparedStatement psInsertBinaries = conn.prepareStatement("INSERT INTO CATEGORYBINARIES (CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, CB_CONTENT)" + "    SELECT CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, CB_CONTENT FROM CATEGORYBINARIES@PIDB" + "    WHERE CB_CATEGORY = ?");
			psInsertBinaries.setInt(1, id);
			psInsertBinaries.executeUpdate();
			psInsertBinaries.close();
			this.pi.commitConnection();
			// The category cache is cleared after the commit and before the lookup that builds the
			// return value.
			this.pi.getCategories().clearCache();
			return this.pi.getCategories().getCategory(id);
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Package-private; used by syncEshop and syncCategory. It follows the same pattern as
	 * syncCategories: the ESHOPATTRIBUTES link table is reloaded from ATTRIBUTES@PIDB, attributes
	 * not in it are deleted, the rest are updated, new ones are inserted, and name literal values
	 * are upserted row by row. It ends by clearing the cache of pi.getAttributes(), which happens
	 * before the caller commits.
	 */
	void syncAttributes() throws SQLException {
		logger.debug("Syncing attributes...");
		Connection conn = this.pi.getConnection();
		Statement sAnalyzeIndices;
		logger.debug("Clearing link table...");
		PreparedStatement psDeleteEshopAttributes = conn.prepareStatement("DELETE FROM ESHOPATTRIBUTES");
		int rowsChanged = psDeleteEshopAttributes.executeUpdate();
		psDeleteEshopAttributes.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Filling link table...");
		PreparedStatement psInsertEshopAttributes = conn.prepareStatement("INSERT INTO ESHOPATTRIBUTES (A_ID, A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT)" +
				"SELECT A_ID, A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT FROM ATTRIBUTES@PIDB");
		rowsChanged = psInsertEshopAttributes.executeUpdate();
		psInsertEshopAttributes.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Indexing link table...");
		sAnalyzeIndices = conn.createStatement();
		sAnalyzeIndices.executeUpdate("ANALYZE INDEX PK_ESHOPATTRIBUTES COMPUTE STATISTICS");
		sAnalyzeIndices.close();
		logger.debug("...done");
		logger.debug("Deleting attributes...");
		// Runs before the WHERE-less update below, so every attribute that update touches has a
		// matching link row and is not set to NULL by an empty subquery.
		PreparedStatement psDeleteOldAttributes = conn.prepareStatement("DELETE FROM ATTRIBUTES WHERE A_ID NOT IN (SELECT A_ID FROM ESHOPATTRIBUTES)");
		rowsChanged = psDeleteOldAttributes.executeUpdate();
		psDeleteOldAttributes.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting literals...");
		// Reads the local link table, so name literals are added for exactly the attributes being
		// synced.
		PreparedStatement psInsertLiterals = conn.prepareStatement("INSERT INTO LITERALS (L_ID)" +
				"    SELECT A_NAME_LIT" +
				"    FROM ESHOPATTRIBUTES AR" +
				"    WHERE AR.A_NAME_LIT NOT IN (SELECT L_ID FROM LITERALS)");
		rowsChanged = psInsertLiterals.executeUpdate();
		psInsertLiterals.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Updating attributes...");
		PreparedStatement psUpdateAttributes = conn.prepareStatement("UPDATE ATTRIBUTES A" + " SET " + "    (A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT) = " + "        (SELECT A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT " + "        FROM ESHOPATTRIBUTES AR WHERE AR.A_ID = A.A_ID)");
		rowsChanged = psUpdateAttributes.executeUpdate();
		psUpdateAttributes.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Inserting attributes...");
		PreparedStatement psInsertAttributes = conn.prepareStatement("INSERT INTO ATTRIBUTES (A_ID, A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT)" + "	SELECT A_ID, A_NAME, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE, A_TYPE, A_NAME_LIT" + "	FROM ESHOPATTRIBUTES AR" + "	WHERE AR.A_ID NOT IN (SELECT A_ID FROM ATTRIBUTES)");
		rowsChanged = psInsertAttributes.executeUpdate();
		psInsertAttributes.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		logger.debug("Updating literal values...");
		// Same update-then-batch-insert scheme as in syncCategories, here for
		// LITERALVALS_A_NAME_LIT@PIDB: an update that changes 0 rows queues an insert, and the
		// queue is executed once after the loop.
		PreparedStatement psSelectLiteralValues = conn.prepareStatement("    SELECT LV_LITERAL, LV_LANG, LV_VALUE" + "    FROM LITERALVALS_A_NAME_LIT@PIDB RLV");
		PreparedStatement psUpdateLiteralValue = conn.prepareStatement("UPDATE LITERALVALS LV SET LV_VALUE = ? WHERE LV_LITERAL = ? AND LV_LANG = ?");
		PreparedStatement psInsertLiteralValue = conn.prepareStatement("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE) VALUES (?,?,?)");
		ResultSet rsLiteralValues = psSelectLiteralValues.executeQuery();
		rowsChanged = 0;
		int rowsInserted = 0;
		while (rsLiteralValues.next()) {
			psUpdateLiteralValue.setString(1, rsLiteralValues.getString(3));
			psUpdateLiteralValue.setInt(2, rsLiteralValues.getInt(1));
			psUpdateLiteralValue.setInt(3, rsLiteralValues.getInt(2));
			int updated = psUpdateLiteralValue.executeUpdate();
			rowsChanged += updated;
			if (updated == 0) {
				logger.debug(new StringBuffer("Inserting attribute:").append(rsLiteralValues.getString(3)).append(" ").append(rsLiteralValues.getInt(1)).toString());
				psInsertLiteralValue.setInt(1, rsLiteralValues.getInt(1));
				psInsertLiteralValue.setInt(2, rsLiteralValues.getInt(2));
				psInsertLiteralValue.setString(3, rsLiteralValues.getString(3));
				psInsertLiteralValue.addBatch();
			}
		}
		int[] inserted = psInsertLiteralValue.executeBatch();
		rsLiteralValues.close();
		psSelectLiteralValues.close();
		psUpdateLiteralValue.close();
		psInsertLiteralValue.close();
		if (logger.isDebugEnabled()) {
			for (int i = 0; i < inserted.length; i++) {
				rowsInserted += inserted[i];
			}
			logger.debug(new StringBuffer("...inserted ").append(rowsInserted).append(" rows").toString());
		}
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		this.pi.getAttributes().clearCache();
	}

	/**
	 * Public wrapper that runs doSyncEshopStores on its own and commits; any failure rolls back
	 * and is wrapped. syncEshop calls the private method directly and commits at its own end.
	 */
	public void syncEshopStores() throws StoreException {
		logger.debug("Syncing eshop stores...");
		try {
			doSyncEshopStores();
			this.pi.commitConnection();
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Fully replaces three tables from PIDB: POSTCODES and VATCODES are copied whole, SHOPS only
	 * for rows with IS_ESHOP = 1. Each table is emptied first, so rows from a previous run cannot
	 * remain. getShop later reads the SHOPS copy by S_GCODE.
	 */
	private void doSyncEshopStores() throws SQLException {
		Connection conn = this.pi.getConnection();
		
 		PreparedStatement psDelPostCodes = conn.prepareStatement("DELETE FROM POSTCODES");
   		psDelPostCodes.executeUpdate();
		psDelPostCodes.close();
		String sqlPostCodes = "INSERT INTO POSTCODES (PC_CODE, PC_CITY, PC_REGION) SELECT PC_CODE, PC_CITY, PC_REGION FROM POSTCODES@PIDB";
		PreparedStatement psInsertPostCodes = conn.prepareStatement(sqlPostCodes);	
		
		psInsertPostCodes.executeUpdate();
		psInsertPostCodes.close();
		PreparedStatement psDelVatTable = conn.prepareStatement("DELETE FROM VATCODES");
		psDelVatTable.executeUpdate();
		psDelVatTable.close();
		// Insert VatCodes
		String sqlVatCodes = "INSERT INTO VATCODES (VC_ID, VC_COMPID, VC_PRODVAT, VC_CUSTVAT, VC_VALUE) SELECT VC_ID, VC_COMPID, VC_PRODVAT, VC_CUSTVAT, VC_VALUE FROM VATCODES@PIDB";		
		PreparedStatement psInsertVatCodes = conn.prepareStatement(sqlVatCodes);
		psInsertVatCodes.executeUpdate();
		psInsertVatCodes.close();
	    // Table Shops is filled with all eshop shops 
		PreparedStatement psDeleteStores = conn.prepareStatement("DELETE FROM SHOPS");
		int rowsChanged = psDeleteStores.executeUpdate();
		psDeleteStores.close();
		logger.debug(new StringBuffer("...deleted ").append(rowsChanged).append(" shops").toString());
		String  sql=" INSERT INTO SHOPS "    
                +"   ( S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_EMAIL, S_CUSTFAX, S_CUSTVAT, S_PASSWORD, IS_CENTRAL, IS_ESHOP, S_LATITUDE, S_LONGITUDE)"
				+"	SELECT S_ID, S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_EMAIL, S_CUSTFAX, S_CUSTVAT, S_PASSWORD, IS_CENTRAL, IS_ESHOP, S_LATITUDE, S_LONGITUDE "
				+"	FROM SHOPS@PIDB "
				+"	WHERE IS_ESHOP = 1 "; 

		PreparedStatement psInsertStores = conn.prepareStatement(sql);
		rowsChanged = psInsertStores.executeUpdate();
		psInsertStores.close();
		logger.debug(new StringBuffer("...inserted ").append(rowsChanged).append(" shops").toString());
	}
	
	/**
	 * Public wrapper around doSyncCDSSUsers that commits. syncEshop calls this wrapper rather than
	 * the private method, so this commit happens in the middle of the full sync.
	 */
	public void syncUsersAndGroups() throws StoreException {
		
		try {
			doSyncCDSSUsers();
			this.pi.commitConnection();
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
		
	}

	/**
	 * Replaces users, groups, memberships, rights and category rights from PIDB. Rows with id 0 in
	 * USERS and GROUPS, and memberships of user 0, are neither deleted nor copied, so the local
	 * id-0 entries stay as they are. RIGHTS is replaced in full. CATEGORYRIGHTS is copied only for
	 * categories present in the local CATEGORIES, so syncCategories must have run first.
	 */
	private void doSyncCDSSUsers() throws SQLException {
		Connection conn = this.pi.getConnection();
		PreparedStatement psDeleteUsers=conn.prepareStatement("DELETE FROM USERS WHERE U_ID <> 0");
		psDeleteUsers.executeUpdate();
		psDeleteUsers.close();
		String sql="INSERT INTO USERS (U_ID, U_NAME, U_PASSWORD, U_EXPIRATION, U_LANGUAGE, U_FULLNAME, U_EMAIL, U_PHONE, U_RESULTSPERPAGE) " +
				"SELECT U_ID, U_NAME, U_PASSWORD, U_EXPIRATION, U_LANGUAGE, U_FULLNAME, U_EMAIL, U_PHONE, U_RESULTSPERPAGE FROM users@pidb WHERE U_ID <> 0";
		PreparedStatement psInsertUsers= conn.prepareStatement(sql);
		int rowsChanged;
		rowsChanged=psInsertUsers.executeUpdate();
		psInsertUsers.close();
		logger.debug(new StringBuffer("...USERS: changed ").append(rowsChanged).append(" rows").toString());
		PreparedStatement psDeleteGroups=conn.prepareStatement("DELETE FROM GROUPS WHERE G_ID <> 0");
		psDeleteGroups.executeUpdate();
		psDeleteGroups.close();
		sql="INSERT INTO GROUPS (G_ID, G_NAME, G_DESCRIPTION) " +
			"SELECT G_ID, G_NAME, G_DESCRIPTION FROM GROUPS@pidb WHERE G_ID <> 0";
		PreparedStatement psInsertGroups= conn.prepareStatement(sql);
		rowsChanged=psInsertGroups.executeUpdate();
		psInsertGroups.close();
		logger.debug(new StringBuffer("...GROUPS: changed ").append(rowsChanged).append(" rows").toString());
		// Only UG_USER is tested, so memberships of other users in group 0 are deleted and
		// reloaded like any other.
		PreparedStatement psDeleteUGroups=conn.prepareStatement("DELETE FROM USERGROUPS WHERE UG_USER <> 0");
		psDeleteUGroups.executeUpdate();
		psDeleteUGroups.close();
		sql="INSERT INTO USERGROUPS (UG_USER, UG_GROUP) "+
			"SELECT UG_USER, UG_GROUP FROM USERGROUPS@pidb WHERE UG_USER <> 0";
		PreparedStatement psInsertUGroups= conn.prepareStatement(sql);
		rowsChanged=psInsertUGroups.executeUpdate();
		psInsertUGroups.close();

		logger.debug(new StringBuffer("...USERGROUPS: changed ").append(rowsChanged).append(" rows").toString());
		PreparedStatement psDeleteRights=conn.prepareStatement("DELETE FROM RIGHTS");
		psDeleteRights.executeUpdate();
		psDeleteRights.close();
		sql="INSERT INTO RIGHTS (RT_GROUP, RT_RIGHT) "+
			"SELECT RT_GROUP, RT_RIGHT FROM RIGHTS@pidb";
		PreparedStatement psInsertRights= conn.prepareStatement(sql);
		rowsChanged=psInsertRights.executeUpdate();
		psInsertRights.close();
		
		logger.debug(new StringBuffer("...RIGHTS: changed ").append(rowsChanged).append(" rows").toString());
		PreparedStatement psDeleteCategoryRights=conn.prepareStatement("DELETE FROM CATEGORYRIGHTS");
		psDeleteCategoryRights.executeUpdate();
		psDeleteCategoryRights.close();
		sql="INSERT INTO CATEGORYRIGHTS (CR_GROUP, CR_CATEGORY, CR_RIGHT) "+
			"SELECT CR_GROUP, CR_CATEGORY, CR_RIGHT FROM CATEGORYRIGHTS@PIDB WHERE CR_CATEGORY IN (SELECT DISTINCT C_ID FROM CATEGORIES)";
		PreparedStatement psInsertCategoryRights= conn.prepareStatement(sql);
		rowsChanged=psInsertCategoryRights.executeUpdate();
		psInsertCategoryRights.close();
		logger.debug(new StringBuffer("...CATEGORYRIGHTS: changed ").append(rowsChanged).append(" rows").toString());
		
	}

	/**
	 * Public wrapper that syncs only the tariff table and commits.
	 */
	public void syncGphoneTariffs() throws StoreException {
		try {
		
		doSyncGphoneTable();
		this.pi.commitConnection();
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Empties G_PHONE_TARIFS and copies every row and column, unchanged, from the GPHONE schema's
	 * table over PIDB.
	 */
	private void doSyncGphoneTable() throws SQLException {
		logger.debug("Syncing G-Phone-TARIFFS...");
		Connection conn = this.pi.getConnection();
			int rowsChanged; 
			PreparedStatement psDeleteGphone = conn.prepareStatement("DELETE FROM G_PHONE_TARIFS");
			psDeleteGphone.executeUpdate();
			psDeleteGphone.close();

			String sql = "INSERT INTO G_PHONE_TARIFS " + 
			
					" ( TARIF_ID, PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE, TP_ORDER, TP_VISIBLE) " +
			        " SELECT TARIF_ID, PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE, TP_ORDER, TP_VISIBLE  " + 
			" FROM GPHONE.G_PHONE_TARIFS@PIDB ";

		PreparedStatement psInsertGphone = conn.prepareStatement(sql);
			
		rowsChanged = psInsertGphone.executeUpdate();
		psInsertGphone.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());		
	}

	/**
	 * Public wrapper that syncs only the plans and their images, then commits.
	 */
	public void syncMobilePlans() throws StoreException { 
		logger.debug("Syncing Mobile Plans...");
		try {
		
		doSyncMobilePlans();
		this.pi.commitConnection();
		}
		catch (Exception e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	/**
	 * Deletes from LITERALS every id that ORPHANLITERALVALS lists in LV_LITERAL. It is called at
	 * the start of syncEshop and again inside syncFilters.
	 */
	private void deleteOrphanLiterals() throws SQLException {
		pi.getConnection();
		PreparedStatement ps=pi.getConnection().prepareStatement("DELETE FROM LITERALS WHERE L_ID IN (SELECT DISTINCT LV_LITERAL FROM ORPHANLITERALVALS)");
		logger.debug("Deleting orphan literals...");
		int rowsChanged=ps.executeUpdate();
		ps.close();
		logger.debug(new StringBuffer("...deleted ").append(rowsChanged).append(" rows").toString());	
	}

	/**
	 * Empties PLANS and the plan images, meaning the ATTRIBUTEIMAGES rows with AI_MOBILE_PLAN set;
	 * other images stay. It then copies the plans, and finally the images of the plans just
	 * copied. Images must come after plans because their filter reads the local PLANS.
	 */
	private void doSyncMobilePlans() throws SQLException {
		Connection conn = this.pi.getConnection();
		int rowsChanged; 
		PreparedStatement psDeletePlans = conn.prepareStatement("DELETE FROM PLANS");
		logger.debug("Deleting from PLANS table...");
		psDeletePlans.executeUpdate();
		psDeletePlans.close();
		PreparedStatement psDeletePlanImages = conn.prepareStatement("DELETE FROM ATTRIBUTEIMAGES WHERE AI_MOBILE_PLAN IS NOT NULL");
		psDeletePlanImages.executeUpdate();
		psDeletePlanImages.close();
		String sql = " INSERT INTO PLANS" +  	
		" (PL_ID,PL_DESCRIPTION,PL_SHORTDESCRIPTION,PL_PRICE,PL_GLABELS,PL_GLABELS_TYPICAL, PL_GPHONE, PL_SORT, PL_MARK_FOR_DELETE) " + 
		" SELECT PL_ID,PL_DESCRIPTION,PL_SHORTDESCRIPTION,PL_PRICE,PL_GLABELS,PL_GLABELS_TYPICAL,PL_GPHONE,PL_SORT,PL_MARK_FOR_DELETE FROM PLANS@PIDB";
		PreparedStatement psInsertPlans = conn.prepareStatement(sql);
		logger.debug("Inserting INTO PLANS table...");
		rowsChanged=psInsertPlans.executeUpdate();
		psInsertPlans.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
		String sqlImages = "INSERT INTO ATTRIBUTEIMAGES (AI_ID, AI_ATTRIBUTE, AI_CONTENT, AI_CTYPE, AI_MOBILE_PLAN, AI_VIEW_SCOPE)" +
		" SELECT AI_ID, AI_ATTRIBUTE, AI_CONTENT, AI_CTYPE, AI_MOBILE_PLAN, AI_VIEW_SCOPE FROM ATTRIBUTEIMAGES@PIDB" + 
		" WHERE AI_MOBILE_PLAN IN (SELECT DISTINCT PL_ID FROM PLANS)";
		PreparedStatement psInsertPlanImages = conn.prepareStatement(sqlImages);
		logger.debug("Inserting PLAN images...");
		rowsChanged=psInsertPlanImages.executeUpdate();
		psInsertPlanImages.close();
		logger.debug(new StringBuffer("...changed ").append(rowsChanged).append(" rows").toString());
	}

	/**
	 * Distinct provinces from ESHOPSTORES, sorted; this reads ESHOPSTORES, not the SHOPS table
	 * that the sync refills.
	 */
	public List getShopProvinces() throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT DISTINCT ES_PROVINCE FROM ESHOPSTORES ORDER BY ES_PROVINCE");
			LinkedList results = new LinkedList();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(rs.getString("ES_PROVINCE"));
			}
			ps.close();
			return results;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Regions of one province, distinct and sorted. An unknown or null province gives an empty
	 * list, since = never matches NULL.
	 */
	public List getShopRegions(String province) throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT DISTINCT ES_REGION FROM ESHOPSTORES WHERE ES_PROVINCE = ? ORDER BY ES_REGION");
			ps.setString(1, province);
			LinkedList results = new LinkedList();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(rs.getString("ES_REGION"));
			}
			ps.close();
			return results;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * All stores of one province and region, each row built into an EshopStore, in the order the
	 * database returns them.
	 */
	public List getShops(String province, String region) throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPSTORES WHERE ES_PROVINCE = ? AND ES_REGION = ?");
			ps.setString(1, province);
			ps.setString(2, region);
			LinkedList results = new LinkedList();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(new EshopStore(this.pi, rs));
			}
			ps.close();
			return results;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * One store by ES_ID, or null when no row matches.
	 */
	public EshopStore getStore(int id) throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPSTORES WHERE ES_ID = ?");
			ps.setInt(1, id);
			EshopStore result = null;
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new EshopStore(this.pi, rs);
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Finds a shop in the synced SHOPS table by S_GCODE and returns it as a Store, or null.
	 */
	public Store getShop(String gcode) throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM SHOPS WHERE S_GCODE = ?");
			ps.setString(1, gcode);
			Store result = null;
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = new Store(this.pi, rs);
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Export query with one row per order item, sorted by order id and regrouped here into orders.
	 * Consecutive rows with the same o_id feed one EshopOrder held in tempOrders. When the id
	 * changes, the previous order is complete and moves to the result list, and only then is
	 * numberOfResults counted down.
	 */
	public Reports.ReportResult getOrdersForExcel(int sort, boolean descending, int startIndex, int numberOfResults) throws StoreException {
		logger.debug(new StringBuffer("numberOfResults:").append(numberOfResults).toString());
		try {
			// count is the number of distinct orders and price the sum of all item prices in the
			// whole table; both are the same on every row. orderPrice and orderItems are per
			// order. The inner joins drop orders that have no items or no matching user.
			String sql = "SELECT " +
					"  (select count (distinct o_id) from orders) as count, " + 
					"  (select sum (oi2.OI_PRICE) from orders o2 join orderitems oi2 on oi2.OI_ORDER = o2.o_id) as price, " +
					"  (select sum ( oi2.OI_PRICE) from orderitems oi2 where oi2.oi_order = o.o_id)  as orderPrice, " +
					"  (SELECT COUNT(OI3.OI_ID) FROM ORDERITEMS OI3  WHERE OI3.OI_ORDER = O.O_ID ) as orderItems, " +
					"  o.*, " + 
					"  eu.*, " +
					"  oi.* " +
					"FROM ORDERS o " +
					"join eshopusers eu on eu.EU_ID = o.o_user " + 
					"join orderitems oi on oi.OI_ORDER = o.o_id " +
				    "order by o_id";
			
			logger.debug(sql);
			
			LinkedList eshopOrders = new LinkedList();
			// Scroll-insensitive, so that absolute() and last() can be used.
			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			int totalResults = 0;
			double totalCost = 0;
			int newOrderId=0;
			int oldOrderId=0;
			HashMap tempOrders= new HashMap();
			ResultSet rs = ps.executeQuery();

			// startIndex is zero-based and counts rows, that is order items rather than orders, so
			// a page can start partway through an order. A startIndex past the end makes
			// absolute() return false, leaving the result empty with zero totals.
			if (rs.absolute(startIndex + 1)) {
				do {
					totalResults = rs.getInt("count");
					totalCost = rs.getDouble("price");
					newOrderId= rs.getInt("o_id");
					
					EshopOrder order=null;

					// Reuses the order object started on an earlier row with the same o_id;
					// otherwise a new EshopOrder is built from this row.
					if(tempOrders.keySet().contains(new Integer(newOrderId)))
						order=(EshopOrder)tempOrders.get(new Integer(newOrderId));
					else
						order=new EshopOrder(this.pi, rs);
					// A new EshopUser is built on every row and replaces the previous one; all
					// rows of one order carry the same user.
					EshopUser user = new EshopUser(this.pi, rs);
					EshopOrderItemData orderItem= new EshopOrderItemData(rs, order.getOrderDate());
					order.setUser(user);
					List oItems=order.getOrderItemsList();
					
					if(oItems==null)
						oItems=new LinkedList();
					
					oItems.add(orderItem);
					
					order.setOrderItems(oItems);
					
					// orderItems comes from the subquery over all items of the order, so it is the
					// full count even when the page holds only part of them.
					order.setOrderItemsCount(rs.getInt("orderItems"));					
					
					tempOrders.put(new Integer(order.getId()), order);
					
					// once the order id changes, the previous order has all its items
					if(oldOrderId!=newOrderId && oldOrderId!=0){
						
						// Removes the finished order from the map. An order already in the result
						// is moved to the end without using up numberOfResults; a new one uses one
						// unit of it, unless the limit is ALL_RESULTS.
						EshopOrder completeOrder=(EshopOrder)tempOrders.get(new Integer(oldOrderId));
						tempOrders.remove(new Integer(completeOrder.getId()));
						if(eshopOrders.contains(completeOrder))
							eshopOrders.remove(completeOrder);
						else{
							if (numberOfResults != ALL_RESULTS) {
								numberOfResults--;
								}

						}
						eshopOrders.add(completeOrder);
						
					}
					// Worked case: rows for orders 7, 7, 8 with numberOfResults 1. The first two
					// rows build order 7. The third row starts order 8, flushes order 7 and brings
					// numberOfResults to 0, which ends the loop. Order 8 stays behind in
					// tempOrders and is not added, because the page is full. With ALL_RESULTS the
					// loop runs to the end and order 8 is added after it.
					oldOrderId=newOrderId;
				}	
				
				
					
			while ((numberOfResults == ALL_RESULTS || numberOfResults > 0) && rs.next());
				
			}

			// the last order read is whole unless the page filled up before it ended
			if (numberOfResults != 0)
				eshopOrders.addAll(tempOrders.values());

			/*Move the cursor to the last row*/
			rs.last();
			ps.close();
			// ReportResult is an inner class of Reports, so it is created with a qualified new on
			// the Reports object returned by pi.getReports().
			return this.pi.getReports().new ReportResult(totalResults, totalCost, eshopOrders);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}
	
	/**
	 * Paged order report with an optional search and date range. searchField is checked by
	 * checkColumnName and then concatenated into the SQL. O_ID and OI_ERPCODE are matched with =,
	 * any other column with LIKE on the value wrapped in %. The same search condition is repeated
	 * in the count, total-price and order-price subselects, so the totals describe the filtered
	 * set. A non-null searchString with a null searchField fails at the first equals call and
	 * comes back as StoreException.
	 */
	public Reports.ReportResult getOrders(int sort, boolean descending, int startIndex, int numberOfResults, String searchField, String searchString, Date start, Date end) throws StoreException {

		if (searchString != null) {
			// Trimmed, so leading or trailing blanks do not become part of the LIKE pattern or the
			// exact match.
			searchString = searchString.trim();
		}

		try {
			StringBuffer sql = new StringBuffer();
			String where =null;
			String whereForSubSelectForCount =null;
			String whereForSubSelectForPrice =null;
			String whereForSubSelectForOrderPrice =null;
			
			boolean whereNeeded = true;
			where = "";
			whereForSubSelectForCount ="";
			whereForSubSelectForPrice ="";
			// The order-price subselect is always correlated to the outer order; any search
			// condition is appended to it with AND.
			whereForSubSelectForOrderPrice ="where oi2.OI_ORDER = o.o_id";
			
			if (searchString != null) {
				
				searchField = checkColumnName(searchField);
				if(!searchField.equals("OI_ERPCODE")){
					if(searchField.equals("O_ID"))
						where = new StringBuffer("WHERE ").append(searchField).append(" = ? ").toString();
					else
						where = new StringBuffer("WHERE ").append(searchField).append(" LIKE ? ").toString();

					if(searchField.equals("EU_USERNAME"))
						whereForSubSelectForOrderPrice += new StringBuffer(" AND ").append(searchField).append(" LIKE ? ").toString();						
					
					else if(searchField.equals("O_ID"))
						whereForSubSelectForOrderPrice += new StringBuffer(" AND ").append(searchField).append(" = ? ").toString();						
					
					else 
						whereForSubSelectForOrderPrice += new StringBuffer(" AND ").append(searchField).append(" LIKE ? ").toString();					
					
					// For column searches, the count and price subselects join eshopusers so that
					// a user column such as EU_USERNAME can be tested inside them.
					whereForSubSelectForCount = new StringBuffer("join eshopusers on EU_ID = o2.o_user ").append(where).toString();
					whereForSubSelectForPrice =whereForSubSelectForCount;
					whereNeeded = false;
				}
				else{
					// For an ERP code search, the subselects and the main query all join
					// orderitems and test OI_ERPCODE with =.
					whereForSubSelectForCount += " join orderitems oi2 on oi2.oi_order = o2.o_id where oi2.OI_ERPCODE = ? ";
					whereForSubSelectForPrice += " where oi2.OI_ERPCODE = ? ";
					whereForSubSelectForOrderPrice += " and oi2.OI_ERPCODE = ? ";
					
					where = "join orderitems oi on oi.oi_order = o.o_id WHERE " + searchField +" = ? ";  
					whereNeeded = false;
				}
			}
			// searchEnd marks where the date conditions will begin, so the date part alone can be
			// copied into the count and price subselects below.
			int searchEnd = where.length();
			// Dates are written into the SQL as TO_DATE literals through sdfSql, whose yyyy-MM-dd
			// HH:mm pattern matches the 'YYYY-MM-DD HH24:MI' mask. whereNeeded chooses between
			// WHERE and AND: with no search and only a start date, the clause begins with WHERE.
			if (start != null) {
				where = new StringBuffer(where).append(whereNeeded ? " WHERE " : " AND ").
						append(" O_DATE >= TO_DATE('").append(sdfSql.format(start)).append("','YYYY-MM-DD HH24:MI') ").toString();
				whereNeeded = false;
			}

			// TO_DATE(...) + 1 adds one day, so an end date at midnight includes orders placed at
			// any time on that day.
			if (end != null) {
				where = new StringBuffer(where).append(whereNeeded ? " WHERE " : " AND ").
						append(" O_DATE < TO_DATE('").append(sdfSql.format(end)).append("','YYYY-MM-DD HH24:MI') + 1 ").toString();
				whereNeeded = false;
			}
			// the count and the total take the same date range
			whereForSubSelectForCount += where.substring(searchEnd);
			whereForSubSelectForPrice += where.substring(searchEnd);

			// The SQL ends with 'order by ' so that the sort column and direction can be appended
			// once the switch below has chosen them.
			sql.append(new StringBuffer()
						.append("SELECT ").append("  (select count (distinct o_id) from orders o2 ")
						.append(whereForSubSelectForCount)
						.append(") as count, ")
						.append("  (select sum (oi2.OI_PRICE) from orders o2 join orderitems oi2 on oi2.OI_ORDER = o2.o_id ")
						.append(whereForSubSelectForPrice)
						.append(") as price, ")
						.append("  (select sum ( oi2.OI_PRICE) from orderitems oi2  ")
						.append(whereForSubSelectForOrderPrice)
						.append(") as orderPrice, ")
						.append("  (SELECT COUNT(OI3.OI_ID) FROM ORDERITEMS OI3  WHERE OI3.OI_ORDER = O.O_ID ) as orderItems, ")
						.append("  o.*, ")
						.append("  s.*, ").append("  eu.* ")
						.append("FROM ORDERS o ")
						.append("join eshopusers eu on eu.EU_ID = o.o_user ")
						.append("left join shops s on s.s_gcode = o.O_SHOPGCODE ")
						.append(" ")
						.append(where).append(" ")
						.append("order by ").toString());

			String sortField = "o_id";
			String sortDir = (descending == true ? " DESC" : " ASC");

			// Sort codes are 0 for order id, 1 for username, 2 for o_shop and 3 for the computed
			// orderPrice alias; -1 and any other code keep o_id. The direction is always written,
			// ASC when descending is false.
			if (sort != -1) {
				switch (sort) {
					case 0:
						sortField = "o_id";
						break;
					case 1:
						sortField = "EU_USERNAME";
						break;
					case 2:
						sortField = "o_shop";
						break;
					case 3:
						sortField = "orderPrice";
						break;
					default:
						break;
				}
			}

			sql.append(sortField);
			sql.append(sortDir);
			logger.debug(sql);
			
			LinkedList eshopOrders = new LinkedList();
			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if (searchString != null) {
				// the search value is bound in the count, price, order price and main where clauses
				String searchValue = (searchField.equals("O_ID") || searchField.equals("OI_ERPCODE")) ? searchString : "%" + searchString + "%";
				// When searching there are exactly four placeholders, in text order count, price,
				// order price and main WHERE, all bound to the same value. LIKE columns get
				// %value%, so 'ab' becomes '%ab%'; O_ID and OI_ERPCODE take the value as typed.
				for (int idx = 1; idx <= 4; idx++) {
					ps.setString(idx, searchValue);
				}
			}

			int totalResults = 0;
			double totalCost = 0;
			ResultSet rs = ps.executeQuery();

			// The do-while adds the current row before testing the limit. With numberOfResults 10,
			// the counter reaches 0 after the tenth row and the loop stops at exactly 10. A limit
			// of 0 still yields one row, since the first row is added before any test.
			if (rs.absolute(startIndex + 1)) {
				do {
					totalResults = rs.getInt("count");
					totalCost = rs.getDouble("price");
					EshopOrder order = new EshopOrder(this.pi, rs);
					order.setOrderItemsCount(rs.getInt("orderItems"));
					EshopUser user = new EshopUser(this.pi, rs);
					// getInt returns 0 for SQL NULL, so 0 means the left join found no shop, and
					// no Store is attached.
					if(rs.getInt("s_id")!=0)
						order.setStore(new Store(this.pi,rs));
					order.setUser(user);
					eshopOrders.add(order);
				}
				while ((numberOfResults == ALL_RESULTS || --numberOfResults > 0) && rs.next());
			}

			/*Move the cursor to the last row*/
			rs.last();
			ps.close();
			return this.pi.getReports().new ReportResult(totalResults, totalCost, eshopOrders);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Paged customer list. The search ignores case: the column is lowered in SQL and the value is
	 * lowered in Java and wrapped in %. The same WHERE is used in the count subselect and the main
	 * query, so count is the number of matching customers.
	 */
	public Reports.ReportResult getCustomers(int sort, boolean descending, int startIndex, int numberOfResults, String searchField, String searchString) throws StoreException {


		try {
			StringBuffer sql = new StringBuffer();
			String where = "";

			if (searchString != null) {
				where = new StringBuffer("WHERE LOWER(").append(checkColumnName(searchField)).append(") LIKE ? ").toString();
			}

			sql.append(new StringBuffer().append("SELECT ").append("  (select count (*) ").append("    from eshopusers ").append(where).append(") as count, ").append("  eu.* ").append("FROM ESHOPUSERS EU ").append(where).toString());

			String sortField = "";
			// Without a sort code, no ORDER BY is written and sortField and sortDir stay empty, so
			// appending them changes nothing; an unknown code falls back to EU_ID.
			String sortDir = (sort == -1 ? "" : descending == true ? " DESC" : " ASC");

			if (sort != -1) {
				sql.append(" ORDER BY ");

				switch (sort) {
					case 0:
						sortField = "EU_ID";
						break;

					case 1:
						sortField = "EU_USERNAME";
						break;

					case 2:
						sortField = "EU_PASSWORD";
						break;

					case 3:
						sortField = "EU_FIRSTNAME";
						break;

					case 4:
						sortField = "EU_LASTNAME";
						break;

					case 5:
						sortField = "EU_ADDRESS";
						break;

					case 6:
						sortField = "EU_AREA";
						break;

					case 7:
						sortField = "EU_AREACODE";
						break;

					case 8:
						sortField = "EU_PHONE";
						break;

					case 9:
						sortField = "EU_EMAIL";
						break;

					case 10:
						sortField = "EU_YOB";
						break;

					case 11:
						sortField = "EU_GENDER";
						break;

					default:
						sortField = "EU_ID";
						break;
				}
			}

			sql.append(sortField);
			sql.append(sortDir);
			logger.debug(sql);

			LinkedList eshopUsers = new LinkedList();

			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if (searchString != null) {
				// the search value is bound in the count and in the main where clause
				String searchValue = "%" + searchString.toLowerCase() + "%";
				// Index 1 is the count subselect, index 2 the main WHERE.
				ps.setString(1, searchValue);
				ps.setString(2, searchValue);
			}

			int totalResults = 0;

			ResultSet rs = ps.executeQuery();

			if (rs.absolute(startIndex + 1)) {
				do {
					// count is the same on every row, so the value from the last row read is the
					// total.
					totalResults = rs.getInt("count");
					EshopUser result = new EshopUser(this.pi, rs);
					eshopUsers.add(result);
				}
				while ((numberOfResults == ALL_RESULTS || --numberOfResults > 0) && rs.next());
			}

			/*Move the cursor to the last row*/
			rs.last();
			ps.close();
			return this.pi.getReports().new ReportResult(totalResults, eshopUsers);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Paged list of contact-form entries from eucontacts, built like getCustomers but without the
	 * lowering of column and value. The column check runs before the try, so an invalid column
	 * name reaches the caller directly as StoreException, before any query runs.
	 */
	public Reports.ReportResult getContacts(int sort, boolean descending, int startIndex, int numberOfResults, String searchField, String searchString) throws StoreException {
		if (searchString != null) {
			checkColumnName(searchField);
		}

		try {
			StringBuffer sql = new StringBuffer();
			String joinWithContacts = "";
			String where = "";

			if (searchString != null) {
				where = new StringBuffer("WHERE ").append(searchField).append(" LIKE ? ").toString();
			}

			sql.append(new StringBuffer().append("SELECT ").append("  (select count (*) ").append("    from eucontacts ").append(joinWithContacts).append(where).append(") as count, ").append("  euc.* ").append("FROM eucontacts EUC ").append(joinWithContacts).append(" ").append(where).toString());

			String sortField = "";
			String sortDir = (sort == -1 ? "" : descending == true ? " DESC" : " ASC");

			if (sort != -1) {
				sql.append(" ORDER BY ");

				// Sort codes name the EUC_ columns in the same order as the customer sort codes,
				// followed by 13 for subject, 14 for message and 15 for date-time.
				switch (sort) {
					case 0:
						sortField = "EUC_ID";
						break;

					case 1:
						sortField = "EUC_USERNAME";
						break;

					case 2:
						sortField = "EUC_PASSWORD";
						break;

					case 3:
						sortField = "EUC_FIRSTNAME";
						break;

					case 4:
						sortField = "EUC_LASTNAME";
						break;

					case 5:
						sortField = "EUC_ADDRESS";
						break;

					case 6:
						sortField = "EUC_AREA";
						break;

					case 7:
						sortField = "EUC_AREACODE";
						break;

					case 8:
						sortField = "EUC_PHONE";
						break;

					case 9:
						sortField = "EUC_EMAIL";
						break;

					case 10:
						sortField = "EUC_YOB";
						break;

					case 11:
						sortField = "EUC_GENDER";
						break;

					case 12:
						sortField = "EUC_YOB";
						break;

					case 13:
						sortField = "EUC_SUBJECT";
						break;

					case 14:
						sortField = "EUC_MESSAGE";
						break;

					case 15:
						sortField = "EUC_DATETIME";
						break;

					default:
						sortField = "EUC_ID";
						break;
				}
			}

			sql.append(sortField);
			sql.append(sortDir);
			logger.debug(sql);

			LinkedList eucontacts = new LinkedList();

			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if (searchString != null) {
				// the search value is bound in the count and in the main where clause
				String searchValue = "%" + searchString + "%";
				ps.setString(1, searchValue);
				ps.setString(2, searchValue);
			}

			int totalResults = 0;

			ResultSet rs = ps.executeQuery();

			if (rs.absolute(startIndex + 1)) {
				do {
					totalResults = rs.getInt("count");
					EshopContact result = new EshopContact(this.pi, rs);
					eucontacts.add(result);
				}
				while ((numberOfResults == ALL_RESULTS || --numberOfResults > 0) && rs.next());
			}

			/*Move the cursor to the last row*/
			rs.last();
			ps.close();
			return this.pi.getReports().new ReportResult(totalResults, eucontacts);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}
	
	
	/**
	 * Same paging and search scheme as getContacts, over eumagna. Sort codes are 0 for id, 1 for
	 * first name, 2 for last name and 3 for email; anything else sorts by EUM_ID.
	 */
	public Reports.ReportResult getMagnaContacts(int sort, boolean descending, int startIndex, int numberOfResults, String searchField, String searchString) throws StoreException {
		if (searchString != null) {
			checkColumnName(searchField);
		}

		try {
			StringBuffer sql = new StringBuffer();
			String joinWithContacts = "";
			String where = "";

			if (searchString != null) {
				where = new StringBuffer("WHERE ").append(searchField).append(" LIKE ? ").toString();
			}

			sql.append(new StringBuffer().append("SELECT ").append("  (select count (*) ").append("    from eumagna ").append(joinWithContacts).append(where).append(") as count, ").append("  eum.* ").append("FROM eumagna EUM ").append(joinWithContacts).append(" ").append(where).toString());

			String sortField = "";
			String sortDir = (sort == -1 ? "" : descending == true ? " DESC" : " ASC");

			if (sort != -1) {
				sql.append(" ORDER BY ");

				switch (sort) {
					case 0:
						sortField = "EUM_ID";
						break;

					case 1:
						sortField = "EUM_FIRSTNAME";
						break;

					case 2:
						sortField = "EUM_LASTNAME";
						break;

					case 3:
						sortField = "EUM_EMAIL";
						break;
			
					default:
						sortField = "EUM_ID";
						break;
				}
			}

			sql.append(sortField);
			sql.append(sortDir);
			logger.debug(sql);

			LinkedList eumagnacontacts = new LinkedList();

			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if (searchString != null) {
				// the search value is bound in the count and in the main where clause
				String searchValue = "%" + searchString + "%";
				ps.setString(1, searchValue);
				ps.setString(2, searchValue);
			}

			int totalResults = 0;

			ResultSet rs = ps.executeQuery();

			if (rs.absolute(startIndex + 1)) {
				do {
					totalResults = rs.getInt("count");
					EshopMagnaContact result = new EshopMagnaContact(this.pi, rs);
					eumagnacontacts.add(result);
				}
				while ((numberOfResults == ALL_RESULTS || --numberOfResults > 0) && rs.next());
			}

			/*Move the cursor to the last row*/
			rs.last();
			ps.close();
			return this.pi.getReports().new ReportResult(totalResults, eumagnacontacts);
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Accepts null, and otherwise only a plain identifier: a letter followed by letters, digits,
	 * _, $ or #, with at most one dot-separated qualifier. 'EU_USERNAME' and 'o.o_id' pass, while
	 * 'EU_ID DESC', 'LOWER(x)' and '1A' throw. Column names cannot be bind variables, so the
	 * callers that concatenate searchField into SQL depend on this check.
	 */
	private static String checkColumnName(String name) throws StoreException {
		if (name != null && !name.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?")) {
			throw new StoreException("Invalid column name: " + name);
		}
		return name;
	}

	/**
	 * Lists NEW-type articles that have a title, newest first. Any category, month or year filter
	 * above 0 switches numberOfResults to ALL_RESULTS, so the count limit applies only to the
	 * unfiltered list. active adds the condition AR_ACTIVE = 1.
	 */
	public List getEshopNews(int category, int month, int year, int numberOfResults, boolean active) throws StoreException {
		List results = new LinkedList();
		try {
			String sql = "SELECT * FROM ARTICLES WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL";
			if (category > 0) {
				sql += " AND AR_CATEGORY = ? ";
				numberOfResults = ALL_RESULTS;
			}

			if (month > 0) {
				sql += " AND EXTRACT(MONTH FROM AR_DATETIME) = ? ";
				numberOfResults = ALL_RESULTS;
			}

			if (year > 0) {
				sql += " AND EXTRACT(YEAR FROM AR_DATETIME) = ? ";
				numberOfResults = ALL_RESULTS;
			}

			if (active) {
				sql += " AND AR_ACTIVE = ? ";
			}

			sql += " ORDER BY AR_DATETIME DESC";

			logger.debug(sql);

			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql);
			// Placeholders are bound in the same order the clauses were appended, with idx moving
			// past each one used. With only a month of 5, the SQL has two placeholders: the type
			// at 1 and the month 5 at 2.
			ps.setInt(1, EshopArticle.NEW);
			int idx = 2;

			if (category > 0) {
				ps.setInt(idx++, category);
			}

			if (month > 0) {
				ps.setInt(idx++, month);
			}

			if (year > 0) {
				ps.setInt(idx++, year);
			}

			if (active) {
				ps.setInt(idx++, 1);
			}

			ResultSet rs = ps.executeQuery();

			int counter = 0;

			// rs.next() is tested before the limit, so reaching the limit fetches one extra row
			// that is then unused. A limit of 0, or any negative value other than ALL_RESULTS,
			// returns an empty list.
			while (rs.next() && ((numberOfResults > 0 && counter < numberOfResults) || numberOfResults == ALL_RESULTS)) {
				results.add(new EshopNew(this.pi, rs));
				counter++;
			}

			ps.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Distinct month and year pairs of active NEW articles, newest first, up to numberOfMonths, or
	 * all of them with ALL_RESULTS. Each Option gets the month and year as Integers, plus a label
	 * made of the month passed through Tools.zeroPad with width 2, a slash, and the year.
	 */
	public List getLatestMonths(int numberOfMonths) throws StoreException {
		List results = new LinkedList();
		try {
			String sql = "SELECT DISTINCT EXTRACT(MONTH FROM AR_DATETIME) AS MON ,EXTRACT(YEAR FROM AR_DATETIME) AS YR FROM ARTICLES WHERE AR_ACTIVE = 1 AND AR_TYPE = ? ORDER BY YR DESC, MON DESC";
			logger.debug(sql);

			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql);
			ps.setInt(1, EshopArticle.NEW);

			ResultSet rs = ps.executeQuery();

			int counter = 0;

			while (rs.next() && ((numberOfMonths > 0 && counter < numberOfMonths) || numberOfMonths == ALL_RESULTS)) {
				String name = new StringBuffer(String.valueOf(Tools.zeroPad(rs.getString(1), 2))).append("/").append(rs.getString(2)).toString();
				Option o = new Option(new Integer(rs.getInt(1)), new Integer(rs.getInt(2)), name);
				results.add(o);
				counter++;
			}

			ps.close();
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}

		logger.debug(new StringBuffer("MONTHS SIZE = ").append(results.size()).toString());

		return results;
	}

	public List getEshopArticleCategories() throws StoreException {
		List results = new LinkedList();
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLECATEGORIES");
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				results.add(new EshopArticleCategory(this.pi, rs));
			}

			ps.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Every NEW-type article that has a title, active or not, in the order the database returns
	 * them.
	 */
	public List getEshopNews() throws StoreException {
		List results = new LinkedList();
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLES WHERE AR_TYPE = ? and AR_TITLE is not null");
			ps.setInt(1, EshopArticle.NEW);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				results.add(new EshopNew(this.pi, rs));
			}

			ps.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Fetches by id only within type NEW, so the id of an advertisement returns null.
	 */
	public EshopNew getEshopNew(int id) throws StoreException {
		EshopNew enew = null;
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLES WHERE AR_TYPE = ? and AR_ID=?");
			ps.setInt(1, EshopArticle.NEW);
			ps.setInt(2, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				enew = new EshopNew(this.pi, rs);
			}

			ps.close();
			return enew;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * One EshopBinary by EB_ID, or null.
	 */
	public EshopBinary getEshopBinary(int id) throws StoreException {
		EshopBinary binary = null;
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ESHOPBINARIES WHERE EB_ID = ? ");
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				binary = new EshopBinary(this.pi, rs);
			}
			ps.close();
			return binary;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Chooses the class from AR_TYPE: NEW becomes EshopNew, and any other type, static pages
	 * included, becomes EshopAdvertisement.
	 */
	public EshopArticle getEshopArticle(int id) throws StoreException {
		EshopArticle article = null;
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLES WHERE AR_ID=? ");
			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {

				if (rs.getInt("AR_TYPE") == EshopArticle.NEW) {
					article = new EshopNew(this.pi, rs);
				}
				else {
					article = new EshopAdvertisement(this.pi, rs);
				}
			}

			ps.close();
			return article;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	public List getEshopAdvertisements() throws StoreException {
		List results = new LinkedList();
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLES WHERE AR_TYPE = ? and AR_TITLE is not null");
			ps.setInt(1, EshopArticle.ADVERTISMENT);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				results.add(new EshopAdvertisement(this.pi, rs));
			}

			ps.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	public EshopAdvertisement getEshopAdvertisement(int id) throws StoreException {
		EshopAdvertisement advertisement = null;
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT * FROM ARTICLES WHERE AR_TYPE = ? and AR_ID=?");
			ps.setInt(1, EshopArticle.ADVERTISMENT);
			ps.setInt(2, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				advertisement = new EshopAdvertisement(this.pi, rs);
			}

			ps.close();
			return advertisement;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Inserts an article with AR_CTEXT set to EMPTY_CLOB(), an empty but writable LOB, and
	 * AR_DATETIME set to SYSDATE. The new AR_ID is read from SEQ_AR_ID.CURRVAL before committing;
	 * as in registerUser, this requires that the insert drew from that sequence in this session.
	 */
	private int createArticle(String title, String shortDescription, String description, boolean active, List binaries,
			int category, int position, int articleType)
					throws StoreException {
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement(
					"insert into articles (AR_TITLE, AR_SUBJECT, AR_CTEXT, AR_POSITION, AR_ACTIVE, AR_CATEGORY, AR_DATETIME, AR_TYPE) values (?,?,EMPTY_CLOB(),?,?,?,SYSDATE,?)");
			ps.setString(1, title);
			ps.setString(2, shortDescription);
			ps.setInt(3, position);
			ps.setBoolean(4, active);
			ps.setInt(5, category);
			ps.setInt(6, articleType);
			ps.executeUpdate();
			ps.close();

			// Get the Id of the article we just inserted
			PreparedStatement psSelectId = this.pi.getConnection().prepareStatement("SELECT SEQ_AR_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();

			rs.next();

			int id = rs.getInt(1);

			psSelectId.close();

			this.pi.commitConnection();
			return id;
		}
		catch (SQLException e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Deletes one article by id and commits; an unknown id deletes nothing and is not reported.
	 */
	public void deleteArticle(int id) throws StoreException {
		logger.debug(new StringBuffer("deleting article with id:").append(id).toString());

		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("delete from articles where AR_ID = ?");

			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();

			this.pi.commitConnection();
		}
		catch (SQLException e) {

			this.pi.rollbackConnection();
			throw new StoreException(e);
		}

	}

	/** Deletes the articles that have no title, subject and text */

	public void deleteEmptyArticles() throws StoreException {
		// createEmptyArticle inserts rows with a null title and subject; such rows are removed
		// here once AR_TEXT is NULL as well.
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("DELETE FROM ARTICLES WHERE AR_TITLE IS NULL AND AR_SUBJECT IS NULL AND AR_TEXT IS NULL");
			ps.executeUpdate();
			ps.close();
			this.pi.commitConnection();
		}
		catch (SQLException e) {

			this.pi.rollbackConnection();
			throw new StoreException(e);
		}

	}

	/**
	 * Stores a contact message. The id comes from SEQ_EUC_ID.NEXTVAL inside the statement and the
	 * time from systimestamp, leaving 13 placeholders. city goes to EUC_AREA and postal to
	 * EUC_AREACODE; gender and year of birth are always stored as NULL.
	 */
	public void insertNewContact(String username, String password, String firstname, String lastname, String address, String city, String postal, String phone, String email, String subject, String message) throws StoreException {
		try {
			String query = "insert into eucontacts (EUC_ID, EUC_USERNAME, EUC_PASSWORD, EUC_FIRSTNAME, EUC_LASTNAME, EUC_ADDRESS, EUC_AREA, EUC_AREACODE, EUC_PHONE, EUC_EMAIL, EUC_GENDER, EUC_YOB, EUC_SUBJECT, EUC_MESSAGE, EUC_DATETIME) values " +
					"(SEQ_EUC_ID.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, systimestamp)";
			PreparedStatement ps = this.pi.getConnection().prepareStatement(query);

			ps.setString(1, username);
			ps.setString(2, password);
			ps.setString(3, firstname);
			ps.setString(4, lastname);
			ps.setString(5, address);
			ps.setString(6, city);
			ps.setString(7, postal);
			ps.setString(8, phone);
			ps.setString(9, email);
			ps.setNull(10, Types.CHAR);
			ps.setNull(11, Types.INTEGER);
			// A null subject is bound as an explicit VARCHAR NULL; the message is bound as given.
			if (subject == null) {
				ps.setNull(12, Types.VARCHAR);
			}
			else {
				ps.setString(12, subject);
			}

			ps.setString(13, message);

			ps.executeUpdate();
			ps.close();
			this.pi.commitConnection();
		}
		catch (SQLException e) {

			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Stores one eumagna row with 15 placeholders. The id is drawn from SEQ_EUC_ID, the sequence
	 * insertNewContact also uses, so eucontacts and eumagna ids never repeat each other.
	 */
	public void insertNewMagna(String firstname, String lastname, String email, String regMagnaNumber, boolean regInterestsMusic, boolean regInterestsCinema, boolean regInterestsPhotography, boolean regInterestsTravel, boolean regInterestsSports, boolean regInterestsBooks, boolean regInterestsComputers, boolean regInterestsInternet, boolean regInterestsGames, String regInterestsMore, boolean regInterestsMobile) throws StoreException {
		try {
			String query = "insert into eumagna (eum_id, eum_firstname, eum_lastname, eum_email, eum_magnanumber, eum_music, eum_cinema, eum_photography, eum_travel, eum_sports, eum_books, eum_computers, eum_internet, eum_games, eum_more, eum_mobile)" +
					"values (SEQ_EUC_ID.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			logger.debug(query);
			PreparedStatement ps = this.pi.getConnection().prepareStatement(query);

			ps.setString(1, firstname);
			ps.setString(2, lastname);
			ps.setString(3, email);
			ps.setString(4, regMagnaNumber);

			ps.setBoolean(5, regInterestsMusic);
			ps.setBoolean(6, regInterestsCinema);
			ps.setBoolean(7, regInterestsPhotography);
			ps.setBoolean(8,regInterestsTravel );
			ps.setBoolean(9, regInterestsSports);
			ps.setBoolean(10, regInterestsBooks);
			ps.setBoolean(11, regInterestsComputers);
			ps.setBoolean(12, regInterestsInternet);
			ps.setBoolean(13, regInterestsGames);
			ps.setString(14, regInterestsMore);
			ps.setBoolean(15, regInterestsMobile);

			ps.executeUpdate();
			ps.close();

			this.pi.commitConnection();

		}
		catch (SQLException e) {

			this.pi.rollbackConnection();
			throw new StoreException(e);

		}

	}

	/**
	 * An inactive placeholder article of the given type, with null texts, category 1 and position
	 * 0; returns its id.
	 */
	public int createEmptyArticle(int type) throws StoreException {
		return createArticle(null, null, null, false, null, 1, 0, type);
	}

	/**
	 * Creates a NEW article at position 0 in the given category.
	 */
	public int createNew(String title, String shortDescription, String description, boolean active, List binaries, int category) throws StoreException {
		return createArticle(title, shortDescription, description, active, binaries, category, 0, EshopArticle.NEW);
	}

	/**
	 * Stores the article with category 1 and type EshopArticle.ADVERTISMENT, keeping the given
	 * position.
	 */
	public int createAdvertisment(String title, String shortDescription, String description, boolean active,
			List binaries, int category, int position, int articleType) throws StoreException {

		return createArticle(title, shortDescription, description, active, binaries,
				1, position, EshopArticle.ADVERTISMENT);
	}

	/**
	 * Stores the article with category 1 and type EshopArticle.STATIC_PAGE, keeping the given
	 * position.
	 */
	public int createStaticPage(String title, String shortDescription, String description, boolean active, List binaries,
			int category, int position, int articleType) throws StoreException {
		return createArticle(title, shortDescription, description, active, binaries,
				1, position, EshopArticle.STATIC_PAGE);
	}

	/**
	 * Users who have the product on their wishlist, one entry per wishlist row; users with
	 * EU_DEPRECATED set are included.
	 */
	public List getUsersToInformPriceChanges(int productId) throws StoreException {
		List results = new ArrayList();
		PreparedStatement pstmt;
		try {
			pstmt = pi.getConnection().prepareStatement("select " +
					"  eu.* " +
					"from wishlists wl join eshopusers eu " +
					"on eu.eu_id = wl.wl_user " +
					"where wl.wl_product = ?");
			pstmt.setInt(1, productId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				results.add(new EshopUser(pi, rs));
			}
			pstmt.close();
		}
		catch (SQLException e) {

			throw new StoreException(e);
		}
		return results;
	}

	/**
	 * Records one statistics event and commits. Ids of 0 or below mean none and become NULL
	 * columns. The product and category are loaded before the try, so only the insert is covered
	 * by the rollback.
	 */
	public void notifyStatistics(int productId, int categoryId, EshopUser user, String action, String staticAction) throws StoreException {
		
		Product p = productId > 0 ? pi.getProducts().getProduct(productId) : null;
		Category c = categoryId > 0 ? pi.getCategories().getCategory(categoryId) : null;

		try {
			insertProductStatistics(p, c, user, action, staticAction);
			this.pi.commitConnection();
		}
		catch (SQLException e) {
			this.pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Without a product, the product id and the four flag columns are all NULL rather than false.
	 * With a product, the flags come from its isBestSeller, isComingSoon, isNew and isSuperOffer.
	 */
	private void insertProductStatistics(Product product, Category category, EshopUser user, String action, String staticAction) throws SQLException, StoreException {
		String query = "INSERT INTO ESHOPSTATISTICS ST " +
				"(ST_PRODUCT, ST_CATEGORY, ST_USER, ST_DATE, ST_BESTSELLER, ST_COMINGSOON, ST_NEW, ST_SUPEROFFER, ST_ACTION, ST_STATIC) VALUES " +
				"(?, ?, ?, SYSTIMESTAMP, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = this.pi.getConnection().prepareStatement(query);

		if (product == null) {
			ps.setNull(1, Types.INTEGER);
			ps.setNull(4, Types.INTEGER);
			ps.setNull(5, Types.INTEGER);
			ps.setNull(6, Types.INTEGER);
			ps.setNull(7, Types.INTEGER);
		}
		else {
			ps.setInt(1, product.getId());
			ps.setBoolean(4, product.isBestSeller());
			ps.setBoolean(5, product.isComingSoon());
			ps.setBoolean(6, product.isNew());
			ps.setBoolean(7, product.isSuperOffer());
		}

		if (category == null) {
			ps.setNull(2, Types.INTEGER);
		}
		else {
			ps.setInt(2, category.getId());
		}

		if (user == null) {
			ps.setNull(3, Types.INTEGER);
		}
		else {
			ps.setInt(3, user.getId());
		}

		ps.setString(8, action);
		ps.setString(9, staticAction);

		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Reads the whole ESHOPSTATISTICS table into memory, one EshopStatistic per row.
	 */
	public List getStatisticts() throws StoreException {
		List results = new ArrayList();
		PreparedStatement pstmt;
		try {
			pstmt = this.pi.getConnection().prepareStatement("SELECT ST.* " +
					"FROM ESHOPSTATISTICS ST ");
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				results.add(new EshopStatistic(rs));
			}
			pstmt.close();
		}
		catch (SQLException e) {

			throw new StoreException(e);
		}
		return results;
	}

	/**
	 * Sums OI_PRICE over order items, optionally bounded by order date: the start is inclusive,
	 * and the end bound is TO_DATE + 1, one day later, exclusive. With neither date there is no
	 * WHERE and every item counts. SUM over no rows is NULL, which getDouble returns as 0.
	 */
	public double getTotalOrdersAmount(Date startDate, Date endDate) throws StoreException {
		double totalAmount = 0;
		try {
			StringBuffer sql = new StringBuffer("SELECT SUM(OI_PRICE) AS TOTAL_AMOUNT " +
					"FROM ORDERITEMS " +
					"JOIN ORDERS " +
					"ON O_ID = OI_ORDER");
			boolean andAdded = false;
			if (startDate != null || endDate != null) {
				sql.append(" WHERE ");
			}
			if (startDate != null) {
				sql.append(new StringBuffer("O_DATE >= ").
						append("TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI')").toString());
				andAdded = true;
			}
			if (endDate != null) {
				if (andAdded) {
					sql.append(" AND ");
				}
				sql.append(new StringBuffer("O_DATE < ").
						append("TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI') + 1").toString());
			}
			logger.debug(sql.toString());
			PreparedStatement pstmt = this.pi.getConnection().prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();

			int idx = 0;
			if (rs.next()) {
				totalAmount = rs.getDouble("TOTAL_AMOUNT");
				idx++;
			}

			pstmt.close();
		}
		catch (SQLException e) {

			throw new StoreException(e);
		}
		return totalAmount;
	}

	/**
	 * Sessions that started strictly after startDate and ended strictly before endDate. Unlike the
	 * order queries, the end bound has no added day, so a midnight end date excludes that day's
	 * sessions.
	 */
	public List getEshopSessions(Date startDate, Date endDate) throws StoreException {
		List sessions = new LinkedList();
		EshopSession ess = null;
		try {
			StringBuffer sql = new StringBuffer("SELECT * FROM ESHOPSESSIONS");
			boolean andAdded = false;

			if (startDate != null || endDate != null) {
				sql.append(" WHERE ");
			}
			if (startDate != null) {
				sql.append(new StringBuffer("ESS_STARTDATE > ").
						append("TO_DATE('").append(sdfSql.format(startDate)).append("','YYYY-MM-DD HH24:MI')").toString());
				andAdded = true;
			}

			if (endDate != null) {
				if (andAdded) {
					sql.append(" AND ");
				}
				sql.append(new StringBuffer("ESS_ENDDATE < ").
						append("TO_DATE('").append(sdfSql.format(endDate)).append("','YYYY-MM-DD HH24:MI')").toString());
			}

			logger.debug(sql.toString());
			PreparedStatement ps = this.pi.getConnection().prepareStatement(sql.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ess = new EshopSession(this.pi, rs);
				sessions.add(ess);
			}
			rs.close();
			ps.close();
		}
		catch (SQLException e) {

			throw new StoreException(e);
		}
		return sessions;

	}

	/**
	 * Six counts over ESHOPSTATISTICS, one for each flag column set to 1. The scalar subqueries
	 * give the same values on every row of the outer FROM, and DISTINCT collapses them to one row.
	 * An empty table yields no row and an empty map.
	 */
	public HashMap getProductTypes() throws StoreException {
		HashMap results = new HashMap();
		PreparedStatement pstmt;
		try {
			pstmt = pi.getConnection().prepareStatement("select distinct " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_BESTSELLER = 1) as bestSellers, " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_COMINGSOON = 1) as comingSoon, " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_NEW = 1) as newProducts, " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_OFFER = 1) as offers, " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_SUPEROFFER = 1) as superOffers, " +
					"(select count(*) from ESHOPSTATISTICS where ESHOPSTATISTICS.ST_CENTRALPAGE = 1) as centralPage from ESHOPSTATISTICS");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				results.put("bestSellers", new Integer(rs.getInt("bestSellers")));
				results.put("comingSoon", new Integer(rs.getInt("comingSoon")));
				results.put("newProducts", new Integer(rs.getInt("newProducts")));
				results.put("offers", new Integer(rs.getInt("offers")));
				results.put("superOffers", new Integer(rs.getInt("superOffers")));
				results.put("centralPage", new Integer(rs.getInt("centralPage")));
			}
			pstmt.close();
		}
		catch (SQLException e) {

			throw new StoreException(e);
		}
		return results;

	}

	/**
	 * Creates a session row with one hit and with start and end both set to now, reads
	 * SEQ_ESS_ID.currval (throwing if no row comes back), commits, and returns the row as re-read
	 * by getEshopSession.
	 */
	private EshopSession insertEshopSession(String sessionId, EshopUser user) throws StoreException {
		EshopSession ess = null;
		try {
			String query = "INSERT INTO ESHOPSESSIONS (ESS_SESSION, ESS_STARTDATE, ESS_ENDDATE, ESS_HITS, ESS_USER) VALUES (?, SYSTIMESTAMP, SYSTIMESTAMP, 1, ?)";
			PreparedStatement ps = this.pi.getConnection().prepareStatement(query);

			ps.setString(1, sessionId);

			if (user != null) {
				ps.setInt(2, user.getId());
			}
			else {
				ps.setNull(2, Types.INTEGER);
			}

			ps.executeUpdate();
			ps.close();

			PreparedStatement sGetId = this.pi.getConnection().prepareStatement("SELECT SEQ_ESS_ID.currval FROM dual");
			ResultSet rs = sGetId.executeQuery();

			if (rs.next()) {
				String essId = rs.getString(1);
				sGetId.close();
				this.pi.commitConnection();
				ess = getEshopSession(sessionId);
			}
			else {
				sGetId.close();
				throw new StoreException("Could not get Id!");
			}
		}
		catch (SQLException e) {

			this.pi.rollbackConnection();
			throw new StoreException(e);

		}
		return ess;

	}

	/**
	 * Returns the session for this id that was active within the last half hour, creating a new
	 * row when there is none; an existing session is passed the user through ess.update.
	 */
	public EshopSession notifyEshopSessions(String sessionId, EshopUser user) throws StoreException {
		EshopSession ess = getEshopSession(sessionId);

		if (ess == null) {
			logger.debug("Inserting new EshopSession Record into DB");
			ess = insertEshopSession(sessionId, user);
		}
		else {
			logger.debug(new StringBuffer("Updating EshopSession <").append(ess.getId()).append(">").toString());
			ess.update(user);
		}

		return ess;
	}

	/**
	 * SYSDATE - 1/48 is thirty minutes ago in Oracle date arithmetic, one day divided by 48. A
	 * session whose end date is older is treated as absent, and notifyEshopSessions starts a new
	 * row for the same session id.
	 */
	private EshopSession getEshopSession(String sessionId) throws StoreException {
		EshopSession ess = null;
		try {
			PreparedStatement ps = this.pi.getConnection().prepareStatement("SELECT " +
					" * FROM ESHOPSESSIONS WHERE " +
					" ESS_SESSION = ? " +
					" AND ESS_ENDDATE >= SYSDATE - 1/48");
			ps.setString(1, sessionId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ess = new EshopSession(this.pi, rs);
			}
			ps.close();
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
		return ess;
	}

	/**
	 * True when any account, deprecated or not, has exactly this email.
	 */
	public boolean isDuplicateEmail(String email) throws StoreException {
		boolean result = false;

		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_EMAIL = ?");
			ps.setString(1, email);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = true;
			}

			ps.close();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}

		return result;
	}

	/**
	 * True when any account, deprecated or not, has exactly this username.
	 */
	public boolean isDuplicateUsername(String username) throws StoreException {
		boolean result = false;

		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_USERNAME = ?");
			ps.setString(1, username);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = true;
			}

			ps.close();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}

		return result;
	}

	/**
	 * True when a row matches all five values. NULL never equals anything, so a user stored with
	 * any of these columns NULL never matches. registerUser saves year 0 as NULL, while a search
	 * with yearOfBirth 0 compares against 0.
	 */
	public boolean isDuplicateUser(String firstname, String lastname, String phone, int yearOfBirth, String gender) throws StoreException {
		boolean result = false;

		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM ESHOPUSERS WHERE EU_FIRSTNAME = ? AND EU_LASTNAME = ? AND EU_PHONE = ? AND EU_YOB = ? AND EU_GENDER = ?");
			ps.setString(1, firstname);
			ps.setString(2, lastname);
			ps.setString(3, phone);
			ps.setInt(4, yearOfBirth);
			ps.setString(5, gender);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				result = true;
			}

			ps.close();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}

		return result;
	}

	/**
	 * Deletes the user row and commits; an unknown id deletes nothing.
	 */
	public void deleteEshopUser(int id) throws StoreException {
		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("DELETE FROM ESHOPUSERS WHERE EU_ID = ?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			this.pi.commitConnection();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Active users only, meaning rows with EU_DEPRECATED NULL, returned in an ArrayList.
	 */
	public List getEshopUsers() throws StoreException {
		ArrayList results = new ArrayList();

		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM ESHOPUSERS WHERE " +
					" EU_DEPRECATED is null");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(new EshopUser(this.pi, rs));
			}
			ps.close();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
		return results;
	}
	/**
	 * Full-text search of article text with Oracle Text CONTAINS, limited to AR_TYPE -1. Label 1
	 * ties the SCORE(1) column and the ordering to this CONTAINS, so the best match comes first.
	 * The search string is passed as a text query, so Oracle Text operators in it take effect.
	 * Each row becomes an EshopHtmlDocument built from the score, title and id.
	 */
	public List getEshopSearchResults(String searchString) throws StoreException{
		List results = new LinkedList();
		try {
			Connection conn = this.pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT SCORE(1),AR_TITLE,AR_ID FROM articles WHERE AR_TYPE=-1 AND CONTAINS (AR_CTEXT,?,1)>0 ORDER BY SCORE(1) DESC");
            ps.setString(1,searchString);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                results.add(new EshopHtmlDocument(pi,rs));
            }
            ps.close();    
		}
		catch(Exception e) {
			throw new StoreException(e);
		}
		return results;
	}
}

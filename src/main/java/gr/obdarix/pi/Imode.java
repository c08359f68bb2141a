/*
 * Provides the database access for iMode users, admin users, newsletters, the special offer,
 * page-visit statistics and newsletter send statistics, with each method preparing its SQL on a
 * connection from pi.getConnection() and mapping rows into small value objects. The three insert
 * methods follow one sequence: insert, read the new id from a sequence's CURRVAL, re-read the row
 * by that id, then call commitConnection, with rollbackConnection on any exception. Paged listings
 * repeat one loop that jumps to a zero-based start row on a scrollable result set and takes rows
 * up to a limit or ALL_RESULTS. Each then pairs that page with a separate COUNT query in an
 * ImodeResult. Many lookups and writes wrap failures in StoreException, the statistics queries let
 * SQLException through, and the two static checks throw RuntimeException.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Imode {
	private static final Logger logger = Logger.getLogger(Imode.class);

	private ProductInformer pi;

	/**
	 * Passed as numberOfResults to the paging methods to take every row from startIndex onward;
	 * the paging loops test for this value before decrementing, so with it the counter is never
	 * touched.
	 */
	public static final int ALL_RESULTS = -1;

	/**
	 * userType codes for getImodeUsers: 1 reads IMODEUSERS and builds ImodeUser rows, 2 reads
	 * IMODEADMINUSERS and builds ImodeAdminUser rows.
	 */
	public static final int IMODEUSER = 1;
	public static final int IMODEADMINUSER = 2;

	/**
	 * Package-private, so instances can only be created from inside gr.obdarix.pi.
	 */
	Imode(ProductInformer pi) {
		this.pi = pi;
	}

	// Imode users registration --
	public ImodeUser getImodeUser(int id) throws StoreException {
		// Looks up by the numeric key IU_ID and returns null when no row matches, otherwise an
		// ImodeUser built from the positioned row. Any exception, including one thrown while
		// building the ImodeUser, is wrapped in StoreException. registerUser relies on this lookup
		// to return the row it just inserted.
		try {
			PreparedStatement psSelectUser = pi.getConnection().prepareStatement("SELECT * FROM IMODEUSERS WHERE IU_ID = ?");
			psSelectUser.setInt(1, id);
			ResultSet rs = psSelectUser.executeQuery();

			ImodeUser result = null;
			if (rs.next()) {
				result = new ImodeUser(pi, rs);
			}
			psSelectUser.close();

			return result;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Same as the id lookup but keyed on the string IU_UID; null when no row has that UID, and the
	 * active flag is not checked.
	 */
	public ImodeUser getImodeUser(String uid) throws StoreException {
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODEUSERS WHERE IU_UID = ?");
			logger.debug ("SELECT * FROM IMODEUSERS WHERE IU_UID = '"+uid+"'");
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();

			ImodeUser result = null;
			if (rs.next()) {
				result = new ImodeUser(pi, rs);
			}
			ps.close();

			return result;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Returns true if the user with UID <code>uid</code> is registered to
	 * proudct informer as iMode user.
	 * 
	 * @param pi
	 *            productInformer instance.
	 * @param uid
	 *            The UID of the user about to be checked
	 * 
	 * @return true if the user with UID=uid is registered to product informer
	 *         false otherwise
	 */
	public static boolean isRegistered(ProductInformer pi, String uid) {
		// Only rows with IU_ISACTIVE=1 count, so an inactive user yields false here while
		// imodeUserExists returns true for the same UID. SQLException is rethrown unchecked, so
		// callers handle no checked exception.
		boolean isRegistered = false;
		try {

			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT IU_ID FROM IMODEUSERS WHERE IU_UID = ? AND IU_ISACTIVE=1");
			logger.debug ("SELECT IU_ID FROM IMODEUSERS WHERE IU_UID = '"+uid+"' AND IU_ISACTIVE=1");
			ps.setString(1, uid);
			
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				isRegistered = true;
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return isRegistered;
	}

	/**
	 * Returns true if a user with UID <code>uid</code> exists as iMode user,
	 * whether active or not.
	 * 
	 * @param pi
	 *            productInformer instance.
	 * @param uid
	 *            The UID of the user about to be checked.
	 * 
	 * @return true if a user with UID=uid exists, false otherwise.
	 */
	public static boolean imodeUserExists(ProductInformer pi, String uid) {
		// Ignores IU_ISACTIVE, so pairing this with isRegistered tells an inactive registration
		// apart from no registration at all.
		boolean exists = false;
		try {

			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT IU_ID FROM IMODEUSERS WHERE IU_UID = ?");
			logger.debug ("SELECT IU_ID FROM IMODEUSERS WHERE IU_UID = '"+uid+"'");
			ps.setString(1, uid);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				exists = true;
			}

			rs.close();
			ps.close();

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return exists;
	}

	/**
	 * Inserts one IMODEUSERS row and returns it as read back by getImodeUser, committing only
	 * after that read-back; an exception at any step calls rollbackConnection and is rethrown
	 * wrapped in StoreException.
	 */
	public ImodeUser registerUser(String uid, String firstName, String lastName, String phone, String email, int yearOfBirth, int gender, boolean contact,
			boolean active) throws StoreException {

		try {
			Connection conn = pi.getConnection();

			PreparedStatement psInsert = conn.prepareStatement("INSERT INTO IMODEUSERS (IU_UID, IU_FIRSTNAME, IU_LASTNAME, IU_PHONE, "
					+ "IU_EMAIL, IU_YOB, IU_GENDER, IU_CONTACT, IU_ISACTIVE)VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?)");

			logger.debug("uid : " + uid);
			logger.debug("firstName : " + firstName);
			logger.debug("lastName : " + lastName);
			logger.debug("phone : " + phone);
			logger.debug("email : " + email);
			logger.debug("yearOfBirth : " + yearOfBirth);
			logger.debug("gender : " + gender);
			logger.debug("contact : " + contact);
			logger.debug("active : " + active);

			psInsert.setString(1, uid);
			psInsert.setString(2, firstName);
			psInsert.setString(3, lastName);
			psInsert.setString(4, phone);
			psInsert.setString(5, email);
			// A yearOfBirth of 0 is stored as SQL NULL rather than 0; for example 0 leaves IU_YOB
			// empty while 1980 is stored as 1980.
			if (yearOfBirth == 0) {
				psInsert.setNull(6, Types.NUMERIC);
			} else {
				psInsert.setInt(6, yearOfBirth);
			}
			psInsert.setInt(7, gender);
			// The flags are bound with setBoolean; other queries in this class compare IU_CONTACT
			// and IU_ISACTIVE to 1, so true has to be stored as 1 for those filters to match.
			psInsert.setBoolean(8, contact);
			psInsert.setBoolean(9, active);

			psInsert.executeUpdate();

			// The current value of SEQ_IU_ID is taken as the new row's id, so this query has to
			// follow executeUpdate on the same conn.
			PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_IU_ID.CURRVAL FROM DUAL");

			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int id = rs.getInt(1);

			psSelectId.close();

			// The read-back runs before commitConnection, so if it throws, the catch below rolls
			// the insert back.
			ImodeUser newUser = getImodeUser(id);

			pi.commitConnection();

			return newUser;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Returns list of imode users that have been activated and accept newsletter.
	 * 
	 */
	public List getImodeUsersForNewsletter() throws StoreException {
		// Returns every user with both IU_ISACTIVE and IU_CONTACT equal to 1, in whatever order
		// the database yields since there is no ORDER BY; an empty list when none match.
		List imodeUsers = new LinkedList();
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODEUSERS WHERE IU_ISACTIVE = 1 AND IU_CONTACT = 1");
			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				imodeUsers.add(new ImodeUser(pi, rs));
			}
			rs.close();
			ps.close();

		} catch (SQLException e) {
			throw new StoreException(e);
		}
		return imodeUsers;
	}

	// Admin users --
	public ImodeAdminUser getImodeAdminUser(int id) throws StoreException {
		// Admin lookup by IAU_ID; null when no row matches, any exception wrapped in
		// StoreException.
		try {
			PreparedStatement psSelectUser = pi.getConnection().prepareStatement("SELECT * FROM IMODEADMINUSERS WHERE IAU_ID = ?");
			psSelectUser.setInt(1, id);
			ResultSet rs = psSelectUser.executeQuery();

			ImodeAdminUser result = null;
			if (rs.next()) {
				result = new ImodeAdminUser(pi, rs);
			}
			psSelectUser.close();

			return result;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	public ImodeAdminUser getImodeAdminUser(String username, String password) throws StoreException {
		try {
			// Both username and password must match one row; null is returned for any mismatch, so
			// a caller cannot tell an unknown username from a wrong password.
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODEADMINUSERS WHERE IAU_USERNAME = ? AND IAU_PASSWORD = ?");
			ps.setString(1, username);
			ps.setString(2, password);
			ResultSet rs = ps.executeQuery();

			ImodeAdminUser result = null;
			if (rs.next()) {
				result = new ImodeAdminUser(pi, rs);
			}
			rs.close();
			ps.close();
			return result;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Follows the same insert, CURRVAL, read-back and commit sequence as registerUser, taking the
	 * id from SEQ_IAU_ID and reading the row back with getImodeAdminUser.
	 */
	public ImodeAdminUser insertAdminUser(String username, String password, String firstName, String lastName, String email, boolean admin, boolean active)
			throws StoreException {
		try {
			Connection conn = pi.getConnection();

			PreparedStatement psInsert = conn.prepareStatement("INSERT INTO IMODEADMINUSERS (IAU_USERNAME, IAU_PASSWORD, IAU_FIRSTNAME, IAU_LASTNAME, "
					+ "IAU_EMAIL, IAU_ISADMIN, IAU_ISACTIVE) VALUES (?, ?, ?, ?, ?, ?, ?)");

			logger.debug("username : " + username);
			logger.debug("firstName : " + firstName);
			logger.debug("lastName : " + lastName);
			logger.debug("email : " + email);
			logger.debug("admin : " + admin);
			logger.debug("active : " + active);

			psInsert.setString(1, username);
			psInsert.setString(2, password);
			psInsert.setString(3, firstName);
			psInsert.setString(4, lastName);
			psInsert.setString(5, email);
			psInsert.setBoolean(6, admin);
			psInsert.setBoolean(7, active);

			psInsert.executeUpdate();

			PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_IAU_ID.CURRVAL FROM DUAL");

			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int id = rs.getInt(1);

			psSelectId.close();

			ImodeAdminUser newUser = getImodeAdminUser(id);

			pi.commitConnection();

			return newUser;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	// Newsletter --
	public ImodeNewsletter getImodeNewsletter(int id) throws StoreException {
		try {
			// Newsletter lookup by INL_ID; null when absent.
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODENEWSLETTERS WHERE INL_ID = ?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();

			ImodeNewsletter result = null;
			if (rs.next()) {
				result = new ImodeNewsletter(pi, rs);
			}
			ps.close();

			return result;
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * INL_INSERTDATE is filled by the database's SYSTIMESTAMP, not by the caller; the new id comes
	 * from SEQ_INL_ID.CURRVAL and the row is read back before the commit, as in registerUser.
	 */
	public ImodeNewsletter insertNewsLetter(String title, String emailContent, String content, boolean active) throws StoreException {
		try {
			Connection conn = pi.getConnection();

			PreparedStatement psInsert = conn
					.prepareStatement("INSERT INTO IMODENEWSLETTERS (INL_TITLE, INL_EMAILCONTENT, INL_CONTENT, INL_INSERTDATE, INL_ISACTIVE) VALUES (?, ?, ?, SYSTIMESTAMP, ?)");

			logger.debug("title : " + title);
			logger.debug("emailContent : " + emailContent);
			logger.debug("content : " + content);
			logger.debug("active : " + active);

			psInsert.setString(1, title);
			psInsert.setString(2, emailContent);
			psInsert.setString(3, content);
			psInsert.setBoolean(4, active);

			psInsert.executeUpdate();

			PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_INL_ID.CURRVAL FROM DUAL");

			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int id = rs.getInt(1);

			psSelectId.close();

			ImodeNewsletter newsletter = getImodeNewsletter(id);

			pi.commitConnection();

			return newsletter;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Returns one page of newsletters in the requested order, together with the table-wide count,
	 * as an ImodeResult.
	 */
	public ImodeResult getImodeNewsletters(int sort, boolean descending, int startIndex, int numberOfResults) throws StoreException {
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM IMODENEWSLETTERS");
			appendOrderByNewsletters(sort, descending, sql);

			// TYPE_SCROLL_INSENSITIVE is needed because the loop below calls rs.absolute, which a
			// forward-only result set does not support.
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			List results = new LinkedList();

			ResultSet rs = ps.executeQuery();

			// startIndex is zero-based while JDBC rows start at 1, hence the +1; when startIndex
			// is at or past the row count absolute returns false and the list stays empty.
			if (rs.absolute(startIndex + 1)) {
				// Loop condition: with ALL_RESULTS the && short-circuits and only rs.next() ends
				// the loop; otherwise numberOfResults is decremented after each added row and the
				// loop stops when it reaches 0. Example: startIndex 10 with numberOfResults 3
				// reads rows 11, 12 and 13, fewer if the set ends first. A limit of 0 still adds
				// the first row, because the test runs after it.
				do {
					results.add(new ImodeNewsletter(pi, rs));
				} while (!(numberOfResults != Imode.ALL_RESULTS && --numberOfResults <= 0) && rs.next());
			}

			// The count covers the whole table regardless of startIndex and numberOfResults,
			// giving the total the page is drawn from.
			int totalResults = 0;
			StringBuffer sqlCountResults = new StringBuffer();
			sqlCountResults.append("SELECT COUNT(*) FROM IMODENEWSLETTERS");

			PreparedStatement psCount = pi.getConnection().prepareStatement(sqlCountResults.toString());
			ResultSet rsCount = psCount.executeQuery();
			rsCount.next();
			totalResults = rsCount.getInt(1);

			psCount.close();

			ps.close();

			return new ImodeResult(totalResults, results);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Sort codes map 1 to title, 2 to email content, 3 to insert date and 4 to the active flag;
	 * for example sort 3 with descending true appends " ORDER BY INL_INSERTDATE DESC". The leading
	 * spaces keep each fragment apart from the text before it.
	 */
	private void appendOrderByNewsletters(int sort, boolean descending, StringBuffer sql) {
		sql.append(" ORDER BY");
		switch (sort) {
		case 1:
			sql.append(" INL_TITLE");
			break;
		case 2:
			sql.append(" INL_EMAILCONTENT");
			break;
		case 3:
			sql.append(" INL_INSERTDATE");
			break;
		case 4:
			sql.append(" INL_ISACTIVE");
			break;
		}

		if (descending) {
			sql.append(" DESC");
		} else {
			sql.append(" ASC");
		}
	}

	/**
	 * Returns the <code>Product</code> that is currently on special offer.
	 * 
	 */
	public Product getImodeSpecialOffer() throws SQLException {
		// Only the first row with IO_SPECIALOFFER=1 is used. Returns null when there is no such
		// row or when the product lookup throws StoreException, which is printed rather than
		// rethrown, while an SQLException from the query itself propagates.
		PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODEOFFERS " + "WHERE IO_SPECIALOFFER=1");
		Product p = null;
		logger.debug("SELECT * FROM IMODEOFFERS " + "WHERE IO_SPECIALOFFER=1");
		ResultSet rs = ps.executeQuery();

		if (rs.next()) {
			// IO_PRODUCT holds the id handed to getProducts().getProduct.
			int pid = rs.getInt("IO_PRODUCT");
			logger.debug("got special offer product <" + pid + ">");
			try {
				p = pi.getProducts().getProduct(pid);
			} catch (StoreException se) {
				se.printStackTrace();
			}
		}
		rs.close();
		ps.close();
		return p;
	}

	/**
	 * Sets the iMode special offer.
	 * 
	 * @param p
	 *            The product to be set as special offer.
	 */
	public String setImodeSpecialOffer(Product p) throws StoreException {
		// Exceptions are caught, the connection is rolled back and the exception's toString is
		// returned, so success shows as an empty string and callers must check for a non-empty
		// result.
		try {

			PreparedStatement psDel = pi.getConnection().prepareStatement("DELETE FROM IMODEOFFERS");
			PreparedStatement psUpd = pi.getConnection().prepareStatement("UPDATE IMODEOFFERS SET IO_PRODUCT=?, IO_SPECIALOFFER=1");

			PreparedStatement psIns = pi.getConnection().prepareStatement("INSERT INTO IMODEOFFERS " + "(IO_PRODUCT, IO_SPECIALOFFER) VALUES " + "(?, 1)");

			// First every existing row is overwritten with the new product; for example a table
			// holding one offer row gives updatedRows 1, and no insert follows.
			psUpd.setInt(1, p.getId());
			int updatedRows = psUpd.executeUpdate();
			psUpd.close();
			// No row was updated, meaning the table held none: the delete has nothing to remove
			// and a single offer row is inserted. On the other branch the unused statements are
			// only closed.
			if (updatedRows == 0) {
				psDel.executeUpdate();
				psDel.close();
				psIns.setInt(1, p.getId());
				psIns.executeUpdate();
				psIns.close();
			} else {
				psDel.close();
				psIns.close();
			}

			// One commit covers whichever branch ran.
			pi.commitConnection();
			return "";
		} catch (Exception e) {
			pi.rollbackConnection();
			return e.toString();
		}
	}

	/**
	 * Records one visit row per call, stamped with the database's SYSTIMESTAMP, and commits it at
	 * once; on failure it rolls back and returns normally, so a failed insert is not reported to
	 * the caller.
	 */
	public void insertIntoPageStats(String uid, String pageUrl) throws StoreException {
		try {
			PreparedStatement psIns = pi.getConnection().prepareStatement("INSERT INTO IMODEPAGESTATS " + "(IPS_UID, IPS_PAGE, IPS_DATETIME) VALUES "
					+ "(?, ?, SYSTIMESTAMP)");

			logger.debug("INSERT INTO IMODEPAGESTATS " + "(IPS_UID, IPS_PAGE, IPS_DATETIME) VALUES " + "('" + uid + "', '" + pageUrl + "', SYSTIMESTAMP)");

			psIns.setString(1, uid);
			psIns.setString(2, pageUrl);
			psIns.executeUpdate();
			psIns.close();

			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
		}
	}

	/**
	 * Pairs one page of results with the total from the separate COUNT query; numberOfResults
	 * holds that total, not the size of results. The constructor is private, so only Imode's own
	 * methods create instances, and as an inner class each instance is bound to an Imode.
	 */
	public class ImodeResult {
		int numberOfResults;
		List results;

		private ImodeResult(int numberOfResults, List results) {
			this.numberOfResults = numberOfResults;
			this.results = results;
		}

		public int getNumberOfResults() {
			return numberOfResults;
		}

		public List getResults() {
			return results;
		}
	}

	/**
	 * userType picks both the table and the row type. Only IMODEUSER listings get an ORDER BY, so
	 * admin users come back in database order. Paging and the total count work as in
	 * getImodeNewsletters.
	 */
	public ImodeResult getImodeUsers(int userType, int sort, boolean descending, int startIndex, int numberOfResults) throws StoreException {
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ");
			switch (userType) {
			case IMODEUSER:
				sql.append("IMODEUSERS ");
				break;
			case IMODEADMINUSER:
				sql.append("IMODEADMINUSERS ");
				break;
			}

			// appendImodeUsersOrderBy emits IU_ column names, which belong to IMODEUSERS, hence
			// this guard.
			if (userType == IMODEUSER) {
				appendImodeUsersOrderBy(sort, descending, sql);
			}

			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			List results = new LinkedList();

			ResultSet rs = ps.executeQuery();

			if (rs.absolute(startIndex + 1)) {
				do {
					// The row type follows userType, matching the table chosen for the query.
					switch (userType) {
					case IMODEUSER:
						results.add(new ImodeUser(pi, rs));
						break;
					case IMODEADMINUSER:
						results.add(new ImodeAdminUser(pi, rs));
						break;
					}
				} while (!(numberOfResults != Imode.ALL_RESULTS && --numberOfResults <= 0) && rs.next());
			}

			int totalResults = 0;
			StringBuffer sqlCountResults = new StringBuffer();
			sqlCountResults.append("SELECT COUNT(*) FROM ");
			// The count table mirrors the one chosen for the main query, so the total matches the
			// listing.
			switch (userType) {
			case IMODEUSER:
				sqlCountResults.append("IMODEUSERS");
				break;
			case IMODEADMINUSER:
				sqlCountResults.append("IMODEADMINUSERS");
				break;
			}

			PreparedStatement psCount = pi.getConnection().prepareStatement(sqlCountResults.toString());
			ResultSet rsCount = psCount.executeQuery();
			rsCount.next();
			totalResults = rsCount.getInt(1);

			psCount.close();

			ps.close();

			return new ImodeResult(totalResults, results);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * A sort of -1 leaves the query unordered, and codes 1 to 6 map to UID, first name, last name,
	 * year of birth, contact flag and active flag. The caller's "IMODEUSERS " already ends with a
	 * space, so sort 2 ascending yields "SELECT * FROM IMODEUSERS ORDER BY IU_FIRSTNAME ASC".
	 */
	private void appendImodeUsersOrderBy(int sort, boolean descending, StringBuffer query) {
		if (sort != -1) {
			query.append("ORDER BY ");
			switch (sort) {
			case 1:
				query.append("IU_UID");
				break;
			case 2:
				query.append("IU_FIRSTNAME");
				break;
			case 3:
				query.append("IU_LASTNAME");
				break;
			case 4:
				query.append("IU_YOB");
				break;
			case 5:
				query.append("IU_CONTACT");
				break;
			case 6:
				query.append("IU_ISACTIVE");
				break;
			}

			if (descending)
				query.append(" DESC");
			else
				query.append(" ASC");
		}
	}

	/* STATS~ */
	
	public class MonthlyVisitsItem {
		/**
		 * month and year are the calendar values extracted in getMonthlyVisits, and visits is the
		 * number of page-stat rows in that month.
		 */
		private int month;
		private int year;
		private int visits;

		public MonthlyVisitsItem(int month, int year, int visits) {
			this.month = month;
			this.year = year;
			this.visits = visits;
		}

		public int getMonth() {
			return month;
		}

		public void setMonth(int month) {
			this.month = month;
		}

		public int getVisits() {
			return visits;
		}

		public void setVisits(int visits) {
			this.visits = visits;
		}

		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}
	}

	/**
	 * One row of getMonthlyPages: a page URL and how many stat rows it had in the chosen month.
	 */
	public class MonthlyPageItem {
		int visits;
		String page;

		MonthlyPageItem(String page, int visits) {
			this.page = page;
			this.visits = visits;
		}

		public String getPage() {
			return page;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public int getVisits() {
			return visits;
		}

		public void setVisits(int visits) {
			this.visits = visits;
		}
	}

	/**
	 * One row of getDailyPages: a day of the month from EXTRACT(DAY) and the number of stat rows
	 * on that day.
	 */
	public class DailyPageItem {
		int visits;
		int day;

		DailyPageItem(int day, int visits) {
			this.day = day;
			this.visits = visits;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public int getVisits() {
			return visits;
		}

		public void setVisits(int visits) {
			this.visits = visits;
		}
	}

	/**
	 * Counts IMODEPAGESTATS rows per calendar month over the last 365 days, since SYSTIMESTAMP-365
	 * subtracts days, newest month first. For example 40 rows in March and 25 in April of one year
	 * give two items, April first. Each row is one recorded page visit, so visits counts page
	 * views, not distinct users.
	 */
	public List getMonthlyVisits() throws StoreException, SQLException {
		String sql = "SELECT DISTINCT(EXTRACT(MONTH FROM IPS_DATETIME)) AS MONTH, COUNT(*) AS VISITS, EXTRACT(YEAR FROM IPS_DATETIME) AS YEAR "
				+ "FROM IMODEPAGESTATS WHERE IPS_DATETIME > SYSTIMESTAMP-365 GROUP BY EXTRACT(YEAR FROM IPS_DATETIME),EXTRACT(MONTH FROM IPS_DATETIME) "
				+ "ORDER BY EXTRACT(YEAR FROM IPS_DATETIME) DESC, EXTRACT(MONTH FROM IPS_DATETIME) DESC";

		PreparedStatement ps = pi.getConnection().prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		List results = new LinkedList();
		while (rs.next()) {
			MonthlyVisitsItem mvi = new MonthlyVisitsItem(rs.getInt("MONTH"), rs.getInt("YEAR"), rs.getInt("VISITS"));
			results.add(mvi);
		}
		ps.close();
		return results;
	}

	/**
	 * Counts distinct IPS_UID values within one calendar month. The SQL has the month placeholder
	 * first and year second, so the binds below follow that order rather than the parameter order.
	 * Returns 0 if no row comes back.
	 */
	public int getMonthlyUniqueVisitors(int year, int month) throws SQLException {
		String sql = "SELECT COUNT(DISTINCT(IPS_UID)) AS UNIQUEVISITORS FROM IMODEPAGESTATS WHERE EXTRACT(MONTH FROM IPS_DATETIME)=? AND EXTRACT(YEAR FROM IPS_DATETIME)=?";
		PreparedStatement ps = pi.getConnection().prepareStatement(sql);
		ps.setInt(1, month);
		ps.setInt(2, year);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			return rs.getInt("UNIQUEVISITORS");
		}
		return 0;
	}

	/**
	 * One item per distinct page in the month, busiest first; for example pages with 12 and 30
	 * visits come back as 30 then 12.
	 */
	public List getMonthlyPages(int year, int month) throws SQLException {
		String sql = "SELECT DISTINCT(IPS_PAGE), COUNT(*) AS VISITS FROM IMODEPAGESTATS WHERE EXTRACT(MONTH FROM IPS_DATETIME)=? AND EXTRACT(YEAR FROM IPS_DATETIME)=? GROUP BY IPS_PAGE ORDER BY VISITS DESC";

		PreparedStatement ps = pi.getConnection().prepareStatement(sql);
		ps.setInt(1, month);
		ps.setInt(2, year);
		ResultSet rs = ps.executeQuery();
		List resutls = new LinkedList();
		while (rs.next()) {
			MonthlyPageItem mpi = new MonthlyPageItem(rs.getString("IPS_PAGE"), rs.getInt("VISITS"));
			resutls.add(mpi);
		}
		ps.close();
		return resutls;
	}

	/**
	 * One item per day of the month that has at least one visit, so days without visits are
	 * absent; with no ORDER BY the order of days is whatever the database returns.
	 */
	public List getDailyPages(int year, int month) throws SQLException {
		String sql = "SELECT DISTINCT(EXTRACT(DAY FROM IPS_DATETIME)) AS DAYNUM, COUNT(EXTRACT(DAY FROM IPS_DATETIME)) AS VISITS FROM IMODEPAGESTATS WHERE EXTRACT(MONTH FROM IPS_DATETIME)=? AND EXTRACT(YEAR FROM IPS_DATETIME)=? GROUP BY EXTRACT(DAY FROM IPS_DATETIME)";

		PreparedStatement ps = pi.getConnection().prepareStatement(sql);
		ps.setInt(1, month);
		ps.setInt(2, year);
		ResultSet rs = ps.executeQuery();
		List resutls = new LinkedList();
		while (rs.next()) {
			DailyPageItem dpi = new DailyPageItem(rs.getInt("DAYNUM"), rs.getInt("VISITS"));
			resutls.add(dpi);
		}
		ps.close();
		return resutls;
	}

	/** NEWSLETTER STATISTICS ** */

	/**
	 * Checks if a given newsletter is really in the database.
	 * 
	 * @param idNewsLetter
	 *            The identity of the newsletter about to be checked.
	 * @return True if a newsletter with the specific identity exists in the
	 *         database, otherwise false.
	 */
	public boolean newsLetterExists(int idNewsLetter) throws StoreException {
		// True when a row with this INL_ID exists; SQLException is wrapped in StoreException.
		boolean exists = false;

		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM IMODENEWSLETTERS WHERE INL_ID = ?");
			ps.setInt(1, idNewsLetter);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				exists = true;
			}
			ps.close();
			return exists;
		} catch (SQLException e) {
			throw new StoreException(e);
		}

	}

	/**
	 * Returns total statistics for all newsletters sent.
	 * 
	 * @param sort
	 *            The sort type for the result set (by newsletter, title or
	 *            user count)
	 * @param descending
	 *            The sort order (ascending or descending)
	 * @param startIndex
	 *            The index of the first result to be returned.
	 * @param numberOfResults
	 *            The number of results to be displayed.
	 * @return An ImodeResult whose results are Strings of the form
	 *         newsletter:sendNumber:userCount.
	 */
	public ImodeResult getTotalImodeNewsLetterStats(int sort, boolean descending, int startIndex, int numberOfResults) throws StoreException {
		// Groups IMODENEWSLETTERSTATS by newsletter and send number and counts the recipient UIDs
		// in each group. The LEFT JOIN keeps groups whose newsletter row is missing, giving them a
		// null title.
		List totalStats = new LinkedList();
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT DISTINCT(INLS_NUM) AS SENDNUMBER, COUNT(INLS_UID) AS USER_COUNTER, INLS_NEWSLETTER , ");
			sql.append("INL_TITLE FROM IMODENEWSLETTERSTATS LEFT JOIN ");
			sql.append("IMODENEWSLETTERS ON INL_ID = INLS_NEWSLETTER GROUP BY ");
			sql.append("INLS_NUM, INLS_NEWSLETTER, INL_TITLE ");

			// A sort of -1 skips ordering; 1 orders by newsletter id, 2 by title and 3 by
			// recipient count.
			if (sort != -1) {
				sql.append("ORDER BY ");

				switch (sort) {
				case 1:
					sql.append("INLS_NEWSLETTER");
					break;
				case 2:
					sql.append("INL_TITLE");
					break;
				case 3:
					sql.append("USER_COUNTER");
					break;
				}

				if (descending) {
					sql.append(" DESC");
				} else {
					sql.append(" ASC");
				}
			}

			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			ResultSet rs = ps.executeQuery();

			if (rs.absolute(startIndex + 1)) {
				do {
					// Each item has the form newsletter:sendNumber:userCount; for example
					// newsletter 7 sent for the second time to 150 users gives "7:2:150".
					String ts = rs.getString("INLS_NEWSLETTER") + ":" + rs.getString("SENDNUMBER") + ":" + rs.getString("USER_COUNTER");
					totalStats.add(ts);

				} while (!(numberOfResults != Imode.ALL_RESULTS && --numberOfResults <= 0) && rs.next());
			}
			ps.close();

			int totalResults = 0;
			StringBuffer sqlCountResults = new StringBuffer();
			// Counts the distinct (send number, newsletter) pairs, which are the grouping keys of
			// the main query apart from the joined title.
			sqlCountResults.append("SELECT COUNT(*) AS TOTAL_COUNTER FROM (SELECT DISTINCT INLS_NUM, INLS_NEWSLETTER FROM IMODENEWSLETTERSTATS)");

			PreparedStatement psCount = pi.getConnection().prepareStatement(sqlCountResults.toString());
			ResultSet rsCount = psCount.executeQuery();
			rsCount.next();
			totalResults = rsCount.getInt(1);

			psCount.close();

			return new ImodeResult(totalResults, totalStats);
		} catch (SQLException e) {
			throw new StoreException(e);
		}

	}

	/**
	 * One recipient record of a newsletter send: the newsletter id, which send it belongs to, the
	 * stat row's timestamp, and the recipient UID.
	 */
	public class NewsLetterStatItem {
		private int idNewsLetter;
		private int sendNumber;
		private Date date;
		private String uid;

		public NewsLetterStatItem(int idNewsLetter, int sendNumber, Date date, String uid) {
			this.idNewsLetter = idNewsLetter;
			this.sendNumber = sendNumber;
			this.date = date;
			this.uid = uid;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public int getIdNewsLetter() {
			return idNewsLetter;
		}

		public void setIdNewsLetter(int idNewsLetter) {
			this.idNewsLetter = idNewsLetter;
		}

		public int getSendNumber() {
			return sendNumber;
		}

		public void setSendNumber(int sendNumber) {
			this.sendNumber = sendNumber;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}
	}

	/**
	 * Export newsletter statistics from the database. A list is exported whose
	 * items hold the newsletter id, the send number, the date and the user uid.
	 * 
	 * @param idNewsLetter
	 *            The id of the newsletter to get statistics for.
	 * @param sendNumber
	 *            Whether the newsletter was sent for the 1st,2nd,...,nth time.
	 * @param sort
	 *            The sort type (by newsletter, title, last name, date).
	 * @param descending
	 *            True if result set should be ordered in a descending order,
	 *            otherwise false.
	 * @param startIndex
	 *            The index of the first result to be exported.
	 * @param numberOfResults
	 *            The number of results to be exported.
	 * 
	 * @return An ImodeResult that contains the newsletter statistics data.
	 */
	public ImodeResult getImodeNewsLetterStats(int idNewsLetter, int sendNumber, int sort, boolean descending, int startIndex, int numberOfResults)
			throws StoreException {
		// Lists the stat rows for one newsletter and one send number. IMODEUSERS is joined so that
		// sort 3 can order by the recipient's last name, and the LEFT JOIN keeps rows whose UID
		// has no matching user.
		List totalStats = new LinkedList();
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("SELECT IMODENEWSLETTERSTATS.*,IMODENEWSLETTERS.INL_TITLE FROM IMODENEWSLETTERSTATS LEFT JOIN IMODENEWSLETTERS ");
			sql.append("ON INL_ID = INLS_NEWSLETTER LEFT JOIN IMODEUSERS ON INLS_UID = IU_UID ");
			sql.append("WHERE INLS_NEWSLETTER = ? AND INLS_NUM = ? ");

			if (sort != -1) {
				sql.append("ORDER BY ");

				switch (sort) {
				case 1:
					sql.append("INLS_NEWSLETTER");
					break;
				case 2:
					sql.append("INL_TITLE");
					break;
				case 3:
					sql.append("IU_LASTNAME");
					break;
				case 4:
					sql.append("INLS_DATETIME");
					break;
				}

				if (descending) {
					sql.append(" DESC");
				} else {
					sql.append(" ASC");
				}
			}

			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Bind order follows the placeholders: INLS_NEWSLETTER first, then INLS_NUM.
			ps.setInt(1, idNewsLetter);
			ps.setInt(2, sendNumber);

			ResultSet rs = ps.executeQuery();
			
			if (rs.absolute(startIndex + 1)) {
				do {
					// getTimestamp keeps the time of day, and a java.sql.Timestamp is a
					// java.util.Date, so it fits the item's Date field.
					totalStats.add(new NewsLetterStatItem(rs.getInt("INLS_NEWSLETTER"), rs.getInt("INLS_NUM"), rs.getTimestamp("INLS_DATETIME"), rs
							.getString("INLS_UID")));
				} while (!(numberOfResults != Imode.ALL_RESULTS && --numberOfResults <= 0) && rs.next());
			}
			ps.close();

			int totalResults = 0;
			StringBuffer sqlCountResults = new StringBuffer();
			// The count applies the same newsletter and send-number filters as the page query but
			// without the joins.
			sqlCountResults.append("SELECT COUNT(*) FROM IMODENEWSLETTERSTATS WHERE INLS_NEWSLETTER = ? AND INLS_NUM = ?");

			PreparedStatement psCount = pi.getConnection().prepareStatement(sqlCountResults.toString());
			psCount.setInt(1, idNewsLetter);
			psCount.setInt(2, sendNumber);
			
			ResultSet rsCount = psCount.executeQuery();
			rsCount.next();
			totalResults = rsCount.getInt(1);

			psCount.close();

			return new ImodeResult(totalResults, totalStats);
		} catch (SQLException e) {
			throw new StoreException(e);
		}
	}

}

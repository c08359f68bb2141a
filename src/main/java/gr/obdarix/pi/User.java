/*
 * Represents one USERS row and answers permission questions from the user's group memberships.
 * Every query appends "@" plus dblink to table names when dblink is non-null, so the same code
 * reads local tables or ones reached over a database link. Groups, plain rights and per-category
 * rights are each loaded lazily into cache fields on first use, and updateUser clears all three
 * after a committed change so later calls reload them. Writes use the ProductInformer's shared
 * connection; updateUser and delete commit it or roll it back themselves.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class User {
	private static final Logger logger = Logger.getLogger(User.class);
	/**
	 * Supplies the connection, language and category lookups, and the logged-in user that right
	 * checks are made against.
	 */
	private ProductInformer pi;
	private int id;
	private String userName;
	private String password;
	private Date expiration;
	private Language language;
	private String fullName;
	private String email;
	private String phone;
	private int resultsPerPage;
	/**
	 * Null until first needed; then the RT_RIGHT strings granted to any of the user's groups.
	 */
	private Set rightsCache;
	/**
	 * Maps each Category to the set of CR_RIGHT strings granted directly on it; null means not yet
	 * loaded.
	 */
	private Map categoryRightsCache;
	private Collection groupsCache;
	private Date lastLogin;
	/**
	 * Database link name appended after '@' to every table name; null targets the local tables.
	 */
	private String dblink;

	/**
	 * Reads the row rs is already positioned on without advancing it, so the caller must have
	 * called next() first.
	 */
	User(ProductInformer pi, ResultSet rs, String dblink) throws SQLException, StoreException {
		this.pi = pi;
		this.id = rs.getInt("U_ID");
		this.userName = rs.getString("U_NAME");
		this.password = rs.getString("U_PASSWORD");
		this.expiration = rs.getDate("U_EXPIRATION");
		this.language = pi.getLanguages().getLanguage(rs.getInt("U_LANGUAGE"));
		this.fullName = rs.getString("U_FULLNAME");
		this.email = rs.getString("U_EMAIL");
		this.phone = rs.getString("U_PHONE");
		this.resultsPerPage = rs.getInt("U_RESULTSPERPAGE");
		// getTimestamp keeps the time of day, whereas expiration is read with getDate.
		this.lastLogin = rs.getTimestamp("U_LASTLOGIN");
		this.dblink = dblink;
	}

	/**
	 * Sets the timestamp with the database's SYSTIMESTAMP and reads it back, so lastLogin holds
	 * the server's time, not the JVM clock. No commit is issued here, so whether the update
	 * persists depends on the connection's commit mode or a later commit.
	 */
	public void updateLastLogin() throws StoreException {
		try {
			PreparedStatement psUpdateLastLogin = pi.getConnection().prepareStatement(
						"UPDATE USERS" + (dblink == null ? "" : "@" + dblink) + " SET U_LASTLOGIN = SYSTIMESTAMP WHERE U_ID = ?");
			psUpdateLastLogin.setInt(1, getId());
			psUpdateLastLogin.executeUpdate();
			psUpdateLastLogin.close();
			PreparedStatement psSelectLastLogin = pi.getConnection().prepareStatement(
					"SELECT U_LASTLOGIN FROM USERS" + (dblink == null ? "" : "@" + dblink) + " WHERE U_ID = ?");
			psSelectLastLogin.setInt(1, getId());
			ResultSet rs = psSelectLastLogin.executeQuery();
			// If the user row no longer exists, next() returns false and the following read
			// throws, which surfaces as a StoreException.
			rs.next();
			lastLogin = rs.getTimestamp(1);
			psSelectLastLogin.close();
		}
		catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/* INITIALIZATION */

	private void updateGroupsCache() throws SQLException, StoreException {
		// Loaded once; updateUser resets it after the groups change.
		if (groupsCache == null) {
		         Connection conn = pi.getConnection();

			// The subquery limits GROUPS to the ids USERGROUPS lists for this user.
			PreparedStatement psSelect = conn.prepareStatement(
						"SELECT * FROM GROUPS" + (dblink == null ? "" : "@" + dblink) + " WHERE G_ID IN (SELECT UG_GROUP FROM USERGROUPS" + (dblink == null ? "" : "@" + dblink) + " WHERE UG_USER = ?)");
			psSelect.setInt(1, getId());
			ResultSet rs = psSelect.executeQuery();
			Collection groups = new LinkedList();
			while (rs.next()) {
				groups.add(new Group(pi, rs));
			}
			groupsCache = groups;
			psSelect.close();
		  }
    }

	/* USERS */

	public List getGroups() throws StoreException {
		try {
			updateGroupsCache();
			// A copy is returned so callers can change the list without altering the cache.
			return new ArrayList(groupsCache);
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Replaces all memberships: delete every row for the user, then batch-insert one row per
	 * group. It does not commit; updateUser commits or rolls back this and updateDetails together.
	 * An empty list leaves the user in no group, and a group listed twice is inserted twice.
	 */
	void updateGroups(List groups) throws SQLException {
		Connection conn = pi.getConnection();
		PreparedStatement psDelete = conn.prepareStatement("DELETE FROM USERGROUPS" + (dblink == null ? "" : "@" + dblink) + " WHERE UG_USER = ?");
		psDelete.setInt(1, getId());
		psDelete.executeUpdate();
		psDelete.close();

		PreparedStatement psInsert = conn.prepareStatement("INSERT INTO USERGROUPS" + (dblink == null ? "" : "@" + dblink) + " (UG_USER, UG_GROUP) VALUES (?, ?)");
		// The user id is bound once before the loop; bound parameters carry over between addBatch
		// calls, so only the group id changes per row.
		psInsert.setInt(1, getId());
		Group g;
		for (Iterator i=groups.iterator(); i.hasNext(); ) {
			g = (Group)i.next();
			psInsert.setInt(2, g.getId());
			psInsert.addBatch();
		}
		psInsert.executeBatch();
		psInsert.close();
	}

	/**
	 * Writes to the row with userId, which need not be this object's id. expiration and language
	 * must be non-null, since getTime and getId are called on them.
	 */
	void updateDetails(String name, String password, Date expiration, Language language,
		String fullName, String email, String phone, int resultsPerPage, int userId) throws SQLException {
            Connection conn = pi.getConnection();
            PreparedStatement psUpdate = conn.prepareStatement(
				"UPDATE USERS"+ (dblink == null ? "" : "@" + dblink) + " SET " +
				"U_NAME=?, U_PASSWORD=?, U_EXPIRATION=?, U_LANGUAGE=?, U_FULLNAME=?, U_EMAIL=?, U_PHONE=?, U_RESULTSPERPAGE=? WHERE U_ID= ?");
			psUpdate.setString(1, name);
			psUpdate.setString(2, password);
			psUpdate.setDate(3, new java.sql.Date(expiration.getTime()));
			psUpdate.setInt(4, language.getId());
			psUpdate.setString(5, fullName);
			psUpdate.setString(6, email);
			psUpdate.setString(7, phone);
			psUpdate.setInt(8, resultsPerPage);
			psUpdate.setInt(9, userId);
			psUpdate.executeUpdate();
			psUpdate.close();
    }

	/**
	 * Both writes run before the single commit, and the fields and caches change only after it
	 * succeeds; on any failure the connection is rolled back and this object keeps its old values.
	 */
	public void updateUser(String name, String password, Date expiration, Language language,
			String fullName, String email, String phone, int resultsPerPage, List groups, int userId) throws StoreException {
		try {
			updateDetails(name, password, expiration, language, fullName, email, phone, resultsPerPage, userId);
			updateGroups(groups);
			pi.commitConnection();
			this.userName = name;
			this.password = password;
			this.expiration = expiration;
			this.language = language;
			this.fullName = fullName;
			this.email = email;
			this.phone = phone;
			this.resultsPerPage = resultsPerPage;
			groupsCache = null;
			rightsCache = null;
			categoryRightsCache = null;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	public void delete() throws InsufficientRightsException, StoreException {
		// The right is checked on the logged-in user from pi, not on the user being deleted.
		pi.getUser().checkRight("editUsers");
	        Connection conn = pi.getConnection();

		try {
			PreparedStatement psDelete = conn.prepareStatement("DELETE FROM USERS" + (dblink == null ? "" : "@" + dblink) + " WHERE U_ID = ?");
			psDelete.setInt(1, getId());
			psDelete.executeUpdate();
			psDelete.close();
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/* ATTRIBUTES */

	public String getEmail() {
		return email;
	}

	public Date getExpiration() {
		return expiration;
	}

	public String getFullName() {
		return fullName;
	}

	public int getId() {
		return id;
	}

	public Language getLanguage() {
		return language;
    }

	public String getPassword() {
		return password;
	}

	public String getPhone() {
		return phone;
	}

	public int getResultsPerPage() {
		return resultsPerPage;
	}

	public String getName() {
		return userName;
	}

    public Date getLastLogin() {
        return lastLogin;
    }

	/* RIGHTS */

	public boolean hasRight(String right) throws StoreException {
		updateRightsCache();
		if (rightsCache.contains("everything")) {
			return true;
		}
		return rightsCache.contains(right);
	}

	/**
	 * Tests pi.getUser() rather than this object, so calling it on any User checks the logged-in
	 * user.
	 */
	public void checkRight(String right) throws InsufficientRightsException, StoreException {
		if (!pi.getUser().hasRight(right)) {
			throw new InsufficientRightsException(right);
		}
	}

	/**
	 * Passes when the right is held on at least one category or one of its ancestors; an empty
	 * collection passes without any lookup. The loop keeps going after a match, so every category
	 * is logged.
	 */
	public void checkCategoryRight(String right, Collection categories) throws InsufficientRightsException, StoreException {
			Iterator iCats = categories.iterator();
		if(categories.size()==0) return;
			boolean foundRight = false;
			while(iCats.hasNext()) {
				Category cat = (Category) iCats.next();
				logger.debug("Checking category " + cat.getName());
				if(hasCategoryRight(right,cat)) {
					logger.debug(" Found ");
					foundRight = true;
				}
			}
		if (!foundRight)  {
		throw new InsufficientRightsException(right, categories);
		}
	}

	/**
	 * Walks from cat up through its parents until one grants the right or the chain ends. Example:
	 * the right is granted on P, parent of C; C has no entry, cat becomes P, P's set contains it,
	 * so the result is true.
	 */
	public boolean hasCategoryRight(String right, Category cat) throws StoreException {
		updateRightsCache();
		if (rightsCache.contains("everything")) {
			logger.debug("hasCategoryRight() => got everything");
			return true;
		}
		updateCategoryRightsCache();
		boolean result = false;
		do {
			result =
			categoryRightsCache.containsKey(cat) &&
				((Collection)categoryRightsCache.get(cat)).contains(right);
		cat = cat.getParentCategory();
		} while(cat != null && !result);
		return result;
	}

	private void updateRightsCache() throws StoreException {
		if (rightsCache == null) {
			rightsCache = new HashSet();
			try {
				PreparedStatement psSelectRights = pi.getConnection().prepareStatement(
							"SELECT RT_RIGHT FROM RIGHTS" + (dblink == null ? "" : "@" + dblink) + " WHERE RT_GROUP IN (SELECT UG_GROUP FROM USERGROUPS" + (dblink == null ? "" : "@" + dblink) + " WHERE UG_USER = ?)");
				psSelectRights.setInt(1, getId());
				ResultSet rs = psSelectRights.executeQuery();
				while (rs.next()) {
					rightsCache.add(rs.getString("RT_RIGHT"));
				}
				psSelectRights.close();
			} catch (Exception e) {
				// The cache is reset to null so the next call reloads rather than trusting a
				// partial set.
				rightsCache = null;
				throw new StoreException(e);
			}
		}
	}

	/**
	 * Rows come sorted by CR_CATEGORY so each category's rights arrive together; the set is stored
	 * whenever the id changes and once more after the loop. Example: rows (3,a), (3,b), (7,c) give
	 * 3 → {a,b} and 7 → {c}.
	 */
	private void updateCategoryRightsCache() throws StoreException {
		if (categoryRightsCache == null) {
			categoryRightsCache = new HashMap();
			try {
				PreparedStatement psSelectRights = pi.getConnection().prepareStatement(
							"SELECT * FROM CATEGORYRIGHTS" + (dblink == null ? "" : "@" + dblink) + " WHERE CR_GROUP IN (SELECT UG_GROUP FROM USERGROUPS" + (dblink == null ? "" : "@" + dblink) + " WHERE UG_USER = ?) ORDER BY CR_CATEGORY");
				psSelectRights.setInt(1, getId());
				ResultSet rs = psSelectRights.executeQuery();
				Set rights = new HashSet();
				int catId;
				int lastCategory = 0;
				while (rs.next()) {
					catId = rs.getInt("CR_CATEGORY");
					if (lastCategory != 0) {
						if (lastCategory != catId) {
							categoryRightsCache.put(pi.getCategories().getCategory(lastCategory), rights);
							rights = new HashSet();
						}
					}
					lastCategory = catId;
					rights.add(rs.getString("CR_RIGHT"));
				}
				psSelectRights.close();
				if (lastCategory != 0) {
					categoryRightsCache.put(pi.getCategories().getCategory(lastCategory), rights);
				}
			} catch (Exception e) {
				categoryRightsCache = null;
				throw new StoreException(e);
			}
		}
	}

	/**
	 * Two Users are equal when their ids match; any other object falls back to identity, which is
	 * false for it.
	 */
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof User) {
			if(((User)obj).getId() == getId()) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Hash derived from the id alone, consistent with equals.
	 */
	public int hashCode() {
		return new Integer(getId()).hashCode();
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Changes only the in-memory name; nothing is written to the database.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

}

package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Control variables for a group.
 *
 */
public class Group {
	private ProductInformer pi;
	private int id;
	private String name;
	private String description;
	private List categoryRights;
	
	Group(ProductInformer pi, ResultSet rs) throws SQLException, StoreException {
		this.pi = pi;
		id = rs.getInt("G_ID");
		name = rs.getString("G_NAME");
		description = rs.getString("G_DESCRIPTION");
	}
	
	/**
	 * Replaces this group's category rights without committing, so the caller's commit or rollback
	 * covers the delete and the inserts together. With a null category every category right of the
	 * group is removed first; otherwise only that category's rows are. A null map leaves the
	 * removed rows gone and inserts nothing.
	 */
	void updateCategoryRights(Map categoryRights, Category category) throws SQLException {
		Connection conn = pi.getConnection();
				
		String sql = "DELETE FROM CATEGORYRIGHTS WHERE CR_GROUP = ?";
		// The second placeholder exists only when a category is given, so parameter 2 below is
		// bound under the same test.
		if (category != null) {
			sql += " AND CR_CATEGORY = ?";
		}
		
		PreparedStatement psDelete = conn.prepareStatement(sql);
		psDelete.setInt(1, getId());
		if (category != null) {
			psDelete.setInt(2, category.getId());
		}
		psDelete.executeUpdate();
		psDelete.close();

		if (categoryRights != null) {
			PreparedStatement psInsert = conn.prepareStatement("INSERT INTO CATEGORYRIGHTS (CR_GROUP, CR_CATEGORY, CR_RIGHT) VALUES (?, ?, ?)");
			// The group id is bound once; bound values stay in place across addBatch, so each
			// batched row only changes the category and the right.
			psInsert.setInt(1, getId());
			Iterator iCategories = categoryRights.keySet().iterator();
			while (iCategories.hasNext()) {
				Category cat = (Category) iCategories.next();
				psInsert.setInt(2, cat.getId());					
				// Each map value must be a Collection of String rights. An empty collection adds
				// no rows, which leaves that category with no rights for the group.
				Collection collection = (Collection) categoryRights.get(cat); 
				Iterator iRights = collection.iterator();
				while (iRights.hasNext()) {
					String right = (String) iRights.next();
					psInsert.setString(3, right);
					psInsert.addBatch();
				}				
			}
			psInsert.executeBatch();			
			psInsert.close();
		}

		// Drops the cached list so the next getCategoryRights() reloads it from the rows just
		// written.
		this.categoryRights = null;		
	}
	
	/**
	 * Replaces the group-wide rights without committing. The collection must not be null; an empty
	 * one leaves the group with no rights.
	 */
	void updateRights(Collection rights) throws SQLException {
		Connection conn = pi.getConnection();

		PreparedStatement psDelete = conn.prepareStatement("DELETE FROM RIGHTS WHERE RT_GROUP = ?");
		psDelete.setInt(1, getId());
		psDelete.executeUpdate();
		psDelete.close();

		PreparedStatement psInsert = conn.prepareStatement("INSERT INTO RIGHTS (RT_GROUP, RT_RIGHT) VALUES (?, ?)");
		psInsert.setInt(1, getId());
		Iterator iRights = rights.iterator();
		while (iRights.hasNext()) {
			String right = (String) iRights.next();
			psInsert.setString(2, right);
			psInsert.addBatch();
		}
		psInsert.executeBatch();			
		psInsert.close();
	}
		
	/**
	 * Retrieves a collection of all of this groups rights.
	 * @return collection of rights
	 * @throws StoreException
	 */
	public Collection getRights() throws StoreException {
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psSelect = conn.prepareStatement("SELECT * FROM RIGHTS WHERE RT_GROUP = ?");
			psSelect.setInt(1, getId());
			ResultSet rs = psSelect.executeQuery();
			// A set, so a right stored twice is returned once.
			Set results = new HashSet();
			while (rs.next()) {
				results.add(rs.getString("RT_RIGHT"));
			}
			psSelect.close();					
			return results;
		} catch (Exception e) {
			throw new StoreException(e);			
		}		
	}	

	/**
	 * Retrieves a collection of all of this groups rights for a specific category.
	 * @param category category id
	 * @return collection of rights
	 * @throws StoreException
	 */
	public Collection getRightsForCategory(int category) throws StoreException {
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psSelect = conn.prepareStatement("SELECT * FROM CATEGORYRIGHTS WHERE CR_GROUP = ? AND CR_CATEGORY = ?");
			psSelect.setInt(1, getId());
			psSelect.setInt(2, category);
			ResultSet rs = psSelect.executeQuery();
			Set results = new HashSet();
			while (rs.next()) {
				results.add(rs.getString("CR_RIGHT"));
			}
			psSelect.close();					
			return results;
		} catch (Exception e) {
			throw new StoreException(e);			
		}		
	}
	
	/**
	 * Returns a <code>List</code> with all users that belong to this group.
	 * @return list of <code>User</code> objects.
	 * @throws StoreException if there was a problem reading from the data store.
	 */
	public List getUsers() throws StoreException {
		List results = new ArrayList();
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psSelect = conn.prepareStatement("SELECT U.* FROM USERGROUPS UG JOIN USERS U ON U_ID = UG.UG_USER WHERE UG_GROUP = ?");
			psSelect.setInt(1, getId());
			ResultSet rs = psSelect.executeQuery();
			while (rs.next()) {
				results.add(new User(pi, rs, null));
			}			
			psSelect.close();					
			return results;
		} catch (Exception e) {
			throw new StoreException(e);			
		}		
	}
	
	/**
	 * Gets all categories in which this group has any rights and for each category a list with the rights. 
	 * @return list of <code>CategoryRight</code>.
	 * @throws StoreException
	 */
	public List getCategoryRights() throws StoreException {
		// The list is cached after the first load and is reset only by the package-level
		// updateCategoryRights(Map, Category).
		if (categoryRights == null) {
			Map results = new HashMap();
			try {
				Connection conn = pi.getConnection();
				PreparedStatement psSelect = conn.prepareStatement("SELECT * FROM CATEGORYRIGHTS CR WHERE CR_GROUP = ?");
				psSelect.setInt(1, getId());
				ResultSet rs = psSelect.executeQuery();
				while (rs.next()) {
					Category category = pi.getCategories().getCategory(rs.getInt("CR_CATEGORY"));
					// One CategoryRight per category. The first row for a category builds it from
					// the current row, and later rows only add their right to it.
					if (results.keySet().contains(category)) {
						CategoryRight cr = (CategoryRight) results.get(category);
						cr.getRights().add(rs.getString("CR_RIGHT"));
						results.put(category, cr);
					} else {
						results.put(category, new CategoryRight(pi, rs));
					}

				}			
				psSelect.close();
				// Order follows HashMap iteration, so it is unspecified.
				categoryRights = new ArrayList(results.values());
			} catch (Exception e) {
				throw new StoreException(e);			
			}
		}
		return categoryRights;
	}
	

	/**
	 * Gets the category rights for given category.
	 * @param categoryId category identifier
	 * @return list of <code>CategoryRight</code> objects.
	 * @throws StoreException 
	 */
	public List getCategoryRights(int categoryId) throws StoreException {
		// Filters the cached list and returns a new list, empty when the group has no rights in
		// that category.
		ArrayList results = new ArrayList();
		List crs = getCategoryRights();
		Iterator iCrs = crs.iterator();
		while (iCrs.hasNext()) {
			CategoryRight cr = (CategoryRight) iCrs.next();		
			if (cr.getCategory().getId() == categoryId) {
				results.add(cr);
			}
		}		
		return results;
	}
	
	
	/**
	 * Deletes the rights for the given category.
	 * @param categoryId category identifier
	 * @throws InsufficientRightsException if the current user does not have the editGroups right
	 * @throws StoreException
	 */
	public void deleteCategoryRight(int categoryId) throws InsufficientRightsException, StoreException {
		// The rights check runs before any database work; the delete is committed at once.
		pi.getUser().checkRight("editGroups");

		Connection conn = pi.getConnection();
		try {
			PreparedStatement psDelete = conn.prepareStatement("DELETE FROM CATEGORYRIGHTS CR WHERE CR.CR_CATEGORY = ? AND CR.CR_GROUP = ?");
			psDelete.setInt(1, categoryId);
			psDelete.setInt(2, getId());
			psDelete.executeUpdate();			
			psDelete.close();
			pi.commitConnection();
			this.categoryRights = null;
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}			
	}
		
	/**
	 * Gets a List of all categories in which this group has any rights.
	 * @return <code>List</code> of <code>Category</code> objects
	 * @throws StoreException
	 */
	public List getCategories() throws StoreException {
		List results = new ArrayList();
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psSelect = conn.prepareStatement("SELECT C.* FROM CATEGORYRIGHTS CR JOIN CATEGORIES C ON C.C_ID = CR.CR_CATEGORY WHERE CR_GROUP = ?");
			psSelect.setInt(1, getId());
			ResultSet rs = psSelect.executeQuery();
			while (rs.next()) {
				results.add(pi.getCategories().getCategory(rs.getInt("C_ID")));
			}			
			psSelect.close();					
			return results;
		} catch (Exception e) {
			throw new StoreException(e);			
		}		
	}
	
	/**
	 * Deletes this group. Use this method with extreme care!! 
	 * @throws StoreException
	 */
	public void delete() throws InsufficientRightsException, StoreException {
		pi.getUser().checkRight("editGroups");
		Connection conn = pi.getConnection();
		try {
			PreparedStatement psDelete = conn.prepareStatement("DELETE FROM GROUPS WHERE G_ID = ?");
			psDelete.setInt(1, getId());
			psDelete.executeUpdate();			
			psDelete.close();
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);			
		}	
	}
	
	/**
	 * Returns the groups identifier.
	 * @return identifier
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Returns the groups description.
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the groups name.
	 * @return name
	 */
	public String getName() {
		return name;
	}
	/** 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Groups are equal when their ids match. Any other object falls back to identity, which is
		// false for anything but this instance.
		if (obj != null && obj instanceof Group) {
			if (((Group)obj).getId() == getId()) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(obj);
		}
	}
    /** 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hashes the id alone, matching equals.
		return new Integer(getId()).hashCode();
	}	
	
	/**
	 * Updates a group's information and rights. Any parameter value can be null to declare that it should not be updated.
	 * @param name the new name
	 * @param description the new description
	 * @param rights a collection of rights ids
	 * @param categoryRights a map of categories and their rights
	 * @throws InsufficientRightsException if current user does not have the editGroups right
	 * @throws StoreException
	 */
	public void updateGroup(String name, String description, Collection rights, Map categoryRights) throws StoreException {
		// The name, description, rights and category rights are committed together, and any
		// failure rolls all of them back. A null name or description keeps the stored value, and
		// rights and categoryRights are skipped when null.
		pi.getUser().checkRight("editGroups");
		Connection conn = pi.getConnection();
		
		try {	
			if (name != null || description != null) {
				PreparedStatement psUpdate = conn.prepareStatement("UPDATE GROUPS G SET "
						+ (name != null ? "G.G_NAME = ?" : "") + (name != null && description != null ? ", " : "")
						+ (description != null ? "G.G_DESCRIPTION = ?" : "") + " WHERE G_ID = ?");
				int index = 1;
				if (name != null) {
					psUpdate.setString(index++, name);
				}
				if (description != null) {
					psUpdate.setString(index++, description);
				}
				psUpdate.setInt(index, getId());
				psUpdate.executeUpdate();
				psUpdate.close();
			}

			if (rights != null) {
				updateRights(rights);
			}
			
			if (categoryRights != null) {
				// A null category makes the helper replace every category right of the group.
				updateCategoryRights(categoryRights, null);
			}
						
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}		
	}

	
	/**
	 * Updates the information of group rights in a category.
	 * @param categoryRights new values for the category
	 * @throws InsufficientRightsException if current user does not have the editGroups right
	 * @throws StoreException
	 */
	public void updateCategoryRights(Category category, Map categoryRights) throws StoreException {
		// Only rows for this category are replaced; a null category replaces all of the group's
		// category rights.
		pi.getUser().checkRight("editGroups");
		try {	
			updateCategoryRights(categoryRights, category);			
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}		
	}
	
	
	/**
	 * Returns a <code>List</code> with rights that belong to this group and concern categories.
	 * @return <code>List</code> of <code>String</code> objects.
	 * @throws StoreException if there was a problem reading from the data store.
	 */
	public List getRightsForCategories() throws StoreException {
		// Keeps the group rights that also appear in the security's category-related list. Order
		// follows the HashSet from getRights().
		ArrayList results = new ArrayList();
		Collection rights = getRights();
		List categoryRights = pi.getSecurity().getGroupCategoryRights();
		
		Iterator iRights = rights.iterator();
		while (iRights.hasNext()) {
			String right = (String) iRights.next();
			if (categoryRights.contains(right)) {
                results.add(right);
			}
		}
		return results;
	}	
	
}

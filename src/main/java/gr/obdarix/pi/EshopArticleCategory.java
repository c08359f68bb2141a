/*
 * Represents one node of the article category tree, filled from an ARTICLECATEGORIES row and
 * linked to its parent and children by EshopArticleCategoryManager while that class rebuilds its
 * cache. Parent links are resolved lazily through the manager's id lookup, and child lists are
 * read only after the manager refreshes its cache. Edits, deletion and child creation clear the
 * manager cache, write through the ProductInformer connection and commit, rolling back and
 * rethrowing as StoreException on failure.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EshopArticleCategory implements PIConstants{

	private static final Logger logger = Logger.getLogger(EshopArticleCategory.class);
	private ProductInformer pi;
	private int id;
	/**
	 * Parent id; 0 marks a top-level category, which is what getInt returns for a NULL AC_PARENT.
	 */
	private int parent;
	private String name;
	/**
	 * Position among siblings counted from 0, or POSITION_ALWAYSLAST when AC_ORDER is NULL.
	 */
	private int order;
	private int level;
	
	private List childCategories;
	private EshopArticleCategory parentCategory;

	
	EshopArticleCategory(ProductInformer pi, ResultSet rs) throws SQLException,StoreException {
	    this.pi = pi;
		id = rs.getInt("AC_ID");
		initializeFieldsFromResultSet(rs);
	}

	/**
	 * Refreshes everything but the id, so the manager can reuse an instance with the same id on a
	 * cache rebuild; the child list becomes a new empty one that the rebuild fills again. wasNull
	 * must follow the AC_ORDER read directly, since it reports on the last column read.
	 */
	void initializeFieldsFromResultSet(ResultSet rs) throws SQLException {
		parent = rs.getInt("AC_PARENT");
		order = rs.getInt("AC_ORDER");
		if (rs.wasNull()) {
			// a NULL order means "always last"
			order = EshopArticleCategoryManager.POSITION_ALWAYSLAST;
		}
		name = rs.getString("AC_NAME");
		childCategories = new LinkedList();
	}
	
	public int getId() {
		return id;
	}

	public int getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Builds the path from the root, e.g. C under B under A gives "A / B / C"; each parent lookup
	 * may reload the manager cache.
	 */
	public String getFullName() throws StoreException {
		StringBuffer fullName = new StringBuffer(getName());
		EshopArticleCategory currentCategory = this;
		logger.debug(new StringBuffer("0:fullName: ").append(fullName).toString());
		while (currentCategory.getParentCategory() != null) {
			currentCategory = currentCategory.getParentCategory();
			fullName.insert(0, " / ");
			fullName.insert(0, currentCategory.getName());
			logger.debug(
					new StringBuffer("x:id:").append(currentCategory.getId())
							.append("fullName: ").append(fullName).toString());
		}
		return fullName.toString();
	}
	
	
	/**
	 * Stops before the top-level ancestor: for C under B under A, B is prepended, then A is
	 * top-level so "B / C" is returned; a top-level category or a direct child of one yields only
	 * its own name.
	 */
	public String getTwoLastLevelsName() throws StoreException {
		StringBuffer fullName = new StringBuffer(getName());
		EshopArticleCategory currentCategory = this;
		logger.debug(new StringBuffer("0:fullName: ").append(fullName).toString());
		while (currentCategory.getParentCategory() != null) {
			currentCategory = currentCategory.getParentCategory();
			
			if (currentCategory.isTopLevel())
				return (fullName.toString());
			fullName.insert(0, " / ");
			fullName.insert(0, currentCategory.getName());
			logger.debug(
					new StringBuffer("x:id:").append(currentCategory.getId())
							.append("fullName: ").append(fullName).toString());
		}
		return fullName.toString();
	}


	public int getOrder() {
		return order;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLeaf() throws StoreException {
		return childCategories.isEmpty();
	}

	public boolean isTopLevel() {
		if (parent == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resolves the parent id through the manager cache once and keeps the result, unless the
	 * manager already set it while building its cache.
	 */
	public EshopArticleCategory getParentCategory() throws StoreException {
		if (parent == 0) {
			return null;
		}
		if (parentCategory == null) {
			parentCategory = pi.getEshop().getEshopArticleCategoryManager().getCategory(parent);
		}
		return parentCategory;
	}

	/**
	 * Refreshing first rebuilds the child lists after any clearCache; the copy may be changed
	 * freely, as reorderSiblings does.
	 */
	public List getChildCategories() throws StoreException {
		pi.getEshop().getEshopArticleCategoryManager().updateCache();
		return new LinkedList(childCategories);
	}

	/**
	 * The returned list includes this category itself.
	 */
	public List getSiblings() throws StoreException {
		if (parent == 0) {
			return pi.getEshop().getEshopArticleCategoryManager().getCategories();
		} else {
			return getParentCategory().getChildCategories();
		}
	}

	public List getArticles() throws StoreException {
		try {
			Connection conn = pi.getConnection();
			PreparedStatement ps = conn.prepareStatement ("SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_CATEGORY=?");
			try {
			ps.setInt(1, getId());
			ResultSet rs = ps.executeQuery();
			LinkedList results = new LinkedList();
			while (rs.next()) {
				results.add(new EshopExtArticle(pi, rs));
			}
			return results;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			logger.debug(Tools.getStackTraceAsString(e));
			throw new StoreException(e);
		}
	}
	
	/**
	 * Joins the values with commas and no spaces, e.g. {3, 5, 8} gives "3,5,8".
	 */
	public static String getSQLStringOfIntArray (int[] array)
	{
		String result = "";
		boolean first = true;
		
		for (int i=0; i < array.length; i++)
		{
			if (!first)
				result += "," ;
			result += array[i];
			first = false;
		}
		
		return result;
	}
	
	public void deleteArticlesWrapper() throws StoreException, SQLException
	{
		try {
			deleteArticles();
			pi.commitConnection();
		} catch (Exception e) {			
			pi.rollbackConnection();
			throw new StoreException(e);
		}
		
	}
	
	public void deleteArticles() throws StoreException, SQLException
	{

	}	
	
	/**
	 * A parent of 0 makes the category top-level. The cache is cleared before writing so the next
	 * read rebuilds the tree from the table, and this instance's fields change only after the
	 * update succeeded.
	 */
	public void updateCategory (String name, int newOrder, int parent)
		throws StoreException
	{
		logger.debug("old order " + getOrder() + " new order " + newOrder );
		try
		{
			pi.getEshop().getEshopArticleCategoryManager().clearCache();
			PreparedStatement ps = pi.getConnection().prepareStatement ("update ARTICLECATEGORIES set AC_NAME=?, AC_ORDER=?, AC_PARENT=? where AC_ID = ?");
			try {
			ps.setString (1, name);
			ps.setInt (2, newOrder);
			// 0 stands for a top-level category, stored as a NULL AC_PARENT as createCategory does
			if (parent == 0)
				ps.setNull(3, Types.NUMERIC);
			else
				ps.setInt(3, parent);
			ps.setInt(4, id);
			
			ps.executeUpdate();
			} finally {
				ps.close();
			}
			
			String sql = "SELECT AR_CTEXT FROM ARTICLES WHERE AR_ID=? FOR UPDATE";
			PreparedStatement psSelect = pi.getConnection().prepareStatement (sql);
			psSelect.setInt(1, id);
			psSelect.close();
			
			
			this.name = name;
			this.parent = parent;
			this.order = newOrder;
			
			pi.commitConnection();
		}
		catch (Exception e)
		{
			logger.debug (Tools.getStackTraceAsString (e));
			pi.rollbackConnection();
			throw new StoreException (e);
		}
	}
	
	public void delete ()
		throws StoreException
	{
		pi.getEshop().getEshopArticleCategoryManager().clearCache();
		Connection conn = pi.getConnection();
		try
		{				
			PreparedStatement ps = conn.prepareStatement ("DELETE FROM ARTICLECATEGORIES WHERE AC_ID = ?");
			try {
			ps.setInt(1, getId());
			ps.executeUpdate();
			} finally {
				ps.close();
			}
			pi.commitConnection();
		}
		catch (Exception e)
		{
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Reordering is on, so siblings at position and beyond shift one place up before the insert.
	 */
	public EshopArticleCategory createChildCategory (int position, String name) 
		throws StoreException
	{	
		pi.getEshop().getEshopArticleCategoryManager().clearCache();
		return pi.getEshop().getEshopArticleCategoryManager().createCategory(this, position, name, true);
	}	
	
	// NO VALIDATION
	void setParentCategory(EshopArticleCategory c) {
		parentCategory = c;
	}

	// NO VALIDATION
	void addChildCategory(EshopArticleCategory c) throws StoreException {
		if (childCategories == null) {
			childCategories = new LinkedList();
		}
		childCategories.add(c);
	}
	
	// NO VALIDATION
	void setOrder(int newOrder)
	{
		order = newOrder;
	}

	/**
	 * Returns true when the argument appears in this category's parent chain: for C under B under
	 * A, C.isAncestorOf(A) is true. An argument equal to this gives false.
	 */
	public boolean isAncestorOf(EshopArticleCategory category) throws StoreException {
		if (equals(category)) {
			return false;
		}
		EshopArticleCategory cat = this;
		while (!cat.isTopLevel()) {
			if (cat.getParentCategory().equals(category)) {
				return true;
			}
			cat = cat.getParentCategory();
		}
		return false;
	}


	/**
	 * Equality goes by id alone, whichever cache build the instance came from; hashCode uses the
	 * same id.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof EshopArticleCategory) {
			if (((EshopArticleCategory) obj).getId() == getId()) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(obj);
		}
	}
	
	public int hashCode() {
		return (new Integer(getId())).hashCode();
	}
}

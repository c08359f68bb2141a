package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 The Categories class is a collection of Category objects.
 Note that the latter may also be retrieved directly through Category.getChildCategories().

**/

public class Categories implements PIConstants, Serializable {
	
	/**
	 * Debug output from reorderSiblings goes through this logger, so it only appears when debug
	 * logging is enabled for this class.
	 */
	private static final Logger logger = Logger.getLogger(Categories.class);
	
	//------------
	// Constants
	//------------

	/**
	This constant may be passed as the 'position' parameter to the
	createCategory() and createTopLevelCategory() methods. The effect
	is to create an 'always last' category - one that always remains
	at the very last position regardless of other categories that
	are added later at the same level of the hierarchy.
	**/
	public final static int POSITION_ALWAYSLAST = -1;
	
	/**
	Position value marking a deletion.
	<p>It's not of use when creating a new category.
	**/
	public final static int POSITION_DELETE = -3;
	
	//------
	// data
	//------
	
	private ProductInformer pi;
	/**
	 * Maps Integer id to Category for every loaded category. A null value means the caches must be
	 * rebuilt on next access.
	 */
	Map idCache;
	/**
	 * Holds the previous idCache so that updateCache can reuse Category objects that callers may
	 * still hold.
	 */
	Map oldIdCache;
	/**
	 * Root categories in display order, with always-last (NULL C_ORDER) entries at the end.
	 */
	List topLevelCache;
	List staticCache;
	
	//--------------
	// constructors
	//--------------	

	Categories(ProductInformer pi) {
		this.pi = pi;
	}
	
	//------------------
	// package methods
	//------------------	

	void clearCache() {
		// Keeps the old map so the next rebuild refreshes existing Category objects instead of
		// replacing them; a cache already cleared keeps the previous map.
		if (idCache != null) oldIdCache = idCache;
		idCache = null;
		topLevelCache = null;
		staticCache = null;
	}

	//------------------
	// public methods
	//------------------
	
	/**
	Create a new top-level category.
	<p>Requires the 'editCategories' right
	@param position the position in, or relative to the category hierarchy
	<p>Special cases: <ul>
		<li>Use 0 to explicitly add at first position
		<li>Use POSITION_ALWAYSLAST to always remain last
		</ul>
	@param names The translated names
	@param isStatic Whether this category is static or not
	@return The newly created category
	@throws StoreException various
	@see Category
	@see ProductInformer#getUser
	**/

	public Category createTopLevelCategory(int position, Map names, boolean isStatic) throws StoreException {
		return createCategory(null, position, names, isStatic);
	}
	
	/**
	 * Logging only. Lists each sibling with its current order.
	 */
	private void dumpTL(List tlc) throws StoreException {
		Iterator i = tlc.iterator();
		while (i.hasNext()) {
			Category c = (Category)i.next();
			logger.debug("Category "+c.getId()+" "+c.getName()+" position "+c.getOrder());
		}
	}

	/**	
	Reorder positions of siblings
	<p>If position and hierarchy level is unchanged, the caller should
	avoid calling this method - simply resetting the name is sufficient.
	@param oldCategory The category being re-ordered, <code>null</code> to open space for a new one
	@param parent The new parent, <code>null</code> for top-level category
	@param newOrder The new order (may be POSITION_ALWAYSLAST)
	@throws SQLException if anything SQL fails
	@throws StoreException for anything else
	*/
	void reorderSiblings(Category parent, Category oldCategory, int newOrder) throws SQLException, StoreException {
		if (oldCategory != null)
			logger.debug("********* reorderSiblings(): Moving "+oldCategory.getId()+" to "+newOrder);
		else
			logger.debug("********* reorderSiblings(): Opening space at "+newOrder);
		// Statements run on the shared connection without committing. The caller commits or rolls
		// back the whole move.
		Connection conn = pi.getConnection();
                List siblings = null;
                if (parent == null) siblings = getCategories();
                else siblings = parent.getChildCategories();
                dumpTL(siblings);
                // Removing the moved category first makes list indices match the final slots of
                // the remaining siblings.
                if (oldCategory != null) siblings.remove(oldCategory);
		// validate
		if (newOrder != POSITION_ALWAYSLAST && newOrder > siblings.size()) throw new StoreException("Invalid position");
		
		// With no siblings left there is nothing to shift, and oldCategory (if any) is updated on
		// its own.
		if (!siblings.isEmpty()) {

			Category lastSibling = (Category)siblings.get(siblings.size()-1);
			List reorderList = new LinkedList();
			// park oldCategory (if any) at a temporary position
			if (oldCategory != null) {
                                logger.debug("(new order begins)will move "+oldCategory.getId()+" to -2 ");
				// Parks the category at -2 so that no shifted sibling lands on its current C_ORDER
				// while the batch runs.
				reorderList.add(new int[] {oldCategory.getId(), -2});
			}
			// now determine shift direction
			List shiftList = null;		
                        int shift;

			// first figure out under which case we fall
			if (oldCategory == null) {
				// Opening a slot at n pushes siblings n..end up by one. For example, orders 0,1,2
				// with n=1 become 0,2,3.
				shift = 1;
				if (newOrder != POSITION_ALWAYSLAST) {
					if (newOrder < siblings.size())
						shiftList = siblings.subList(newOrder, siblings.size());
				}
				// else, no need to shift anything if new category
				// to end
			}
			else {
				if (newOrder == POSITION_ALWAYSLAST) {
						shift = -1;
						// Closes the gap left at the old order. Later siblings drop by one.
						shiftList = siblings.subList(oldCategory.getOrder(), siblings.size());
				}
				else if (oldCategory.getOrder() == POSITION_ALWAYSLAST) {
						shift = 1;
						shiftList = siblings.subList(newOrder, siblings.size());
				}
				else {
					// For example, with orders 0..4, moving 1 to 3: after removal the list is
					// [0,2,3,4]. subList(1,3) is [2,3], which become 1 and 2, and the moved one
					// takes 3.
					if (oldCategory.getOrder() < newOrder) { // moving up
						shift = -1;
						shiftList = siblings.subList(oldCategory.getOrder(), newOrder);
					}
					else { // moving down
						// For example, moving 3 to 1: after removal the list is [0,1,2,4].
						// subList(1,3) is [1,2], which become 2 and 3.
						shift = 1;
						shiftList = siblings.subList(newOrder, oldCategory.getOrder());
					}
				}
			}
                        logger.debug("shift is "+shift);

			if (shiftList != null) {
			  Iterator shiftIter = shiftList.iterator();
                          while (shiftIter.hasNext()) {
                              Category cat = (Category)shiftIter.next();
    			      logger.debug(" shift list: "+cat.getId());
                          }
			  // Shifting up runs from the highest order down so each target slot is already
			  // vacated, e.g. 2→3 before 1→2.
			  if (shift == 1) {
                            logger.debug("reversing");
			    Collections.reverse(shiftList);
			  }
			
			  // fill reorderList with shifted categories only (oldCategory was already added)
			  Iterator i = shiftList.iterator();
			  while (i.hasNext()) {
				  Category sibling = (Category)i.next();
				  // Always-last siblings keep their NULL order and are never shifted.
				  if (sibling.getOrder() == POSITION_ALWAYSLAST) continue;
				  else {
					logger.debug("will shift "+sibling.getId()+" to "+(sibling.getOrder()+shift));
					reorderList.add(new int[] {sibling.getId(), sibling.getOrder()+shift});
				  }
			  }
			}
			// if moving last to POSITION_ALWAYSLAST, we need to move the former 'always last'
			// to its previous position (or to end of list if new)
			if (newOrder == POSITION_ALWAYSLAST && lastSibling.getOrder() == POSITION_ALWAYSLAST) {
				int oldAlwaysLastPos = oldCategory == null ? siblings.size()-1 : siblings.size()-1;
				reorderList.add(new int[] {lastSibling.getId(), oldAlwaysLastPos});
			}
			// now move oldCategory (if any)
			if (oldCategory != null) {
			  reorderList.add(new int[] {oldCategory.getId(), newOrder});
			}
			// Each entry is {category id, new order}. Entries run in insertion order: park,
			// shifts, demotion, final placement.
			if (!reorderList.isEmpty()) {
			  PreparedStatement psUpdateOrders = conn.prepareStatement("UPDATE CATEGORIES SET C_ORDER = ? WHERE C_ID = ?");
			  Iterator i = reorderList.iterator();
			  int numberOfUpdates = 0;
			  while (i.hasNext()) {
			    int[] params = (int[])i.next();
                            logger.debug("Moving id "+params[0]+" to "+params[1]);
			    // Always-last is stored as SQL NULL, which the cache query sorts last.
			    if (params[1] == POSITION_ALWAYSLAST) {
					psUpdateOrders.setNull(1, Types.NUMERIC);
			    }
			    else {
				psUpdateOrders.setInt(1, params[1]);
			    }
			    psUpdateOrders.setInt(2, params[0]);
			    psUpdateOrders.addBatch();
			    // Keeps cached objects in step with the rows being written, including the
			    // temporary -2.
			    Category cat = getCategory(params[0]);
				if (cat != null) cat.setOrder(params[1]);
				++numberOfUpdates;
			        }
                                logger.debug("number of updates: "+numberOfUpdates);
                                        if (numberOfUpdates > 0) psUpdateOrders.executeBatch();
				psUpdateOrders.close();
			}
		}
		else if (oldCategory != null) {
			PreparedStatement psUpdateOrder = conn.prepareStatement("UPDATE CATEGORIES SET C_ORDER = ? WHERE C_ID = ?");
			if (newOrder == POSITION_ALWAYSLAST) psUpdateOrder.setNull(1, Types.NUMERIC);
			else psUpdateOrder.setInt(1, newOrder);
			psUpdateOrder.setInt(2, oldCategory.getId());
			psUpdateOrder.executeUpdate();
			psUpdateOrder.close();
			oldCategory.setOrder(newOrder);
		}
                // Reloaded only so the debug log shows the result.
                if (parent == null) siblings = getCategories();
                else siblings = parent.getChildCategories();
                dumpTL(siblings);
	}

	/**	
	Internal - creates a category under the given parent (<code>null</code> for top level)
	**/
	Category createCategory(Category parent, int position, Map names, boolean isStatic) throws StoreException {
		pi.getUser().checkRight("editCategories");
		Connection conn = pi.getConnection();
		try {
			// Makes room before the insert so the new row can take position directly.
			reorderSiblings(parent, null, position);
			// insert name literal
			Literal lit = pi.getLiterals().createLiteral();
			// insert category
			PreparedStatement psInsert = conn.prepareStatement("INSERT INTO CATEGORIES (C_PARENT, C_ORDER, C_NAME_LIT, C_STATIC) VALUES (?, ?, ?, ?)");
			if (parent == null) {
				psInsert.setNull(1, Types.NUMERIC);
			}
			else {
				psInsert.setInt(1, parent.getId());
			}
			if (position == POSITION_ALWAYSLAST) {
				psInsert.setNull(2, Types.NUMERIC);
			}
			else {
				psInsert.setInt(2, position);
			}
			psInsert.setInt(3, lit.getId());
			psInsert.setBoolean(4, isStatic);
			logger.debug("Inserting, order "+position);
			psInsert.executeUpdate();
			psInsert.close();

			// get inserted id

			PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_C_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int newId = rs.getInt(1);
			rs.close();
			psSelectId.close();
			// Forces a reload so the new row is found. Existing objects are reused through
			// oldIdCache.
			clearCache();
			Category newCat = getCategory(newId);
			if (newCat == null) throw new StoreException("New category is null!");
			newCat.getNameLiteral().updateValues(names);
			// A single commit covers the reorder, the literal, the insert and the names. Any
			// failure rolls all of them back.
			pi.commitConnection();			
			return newCat;
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	Returns the category with the given id
	@param id The category id
	@return The category or null if it doesn't exist
	@throws StoreException When anything fails
	**/
	public Category getCategory(int id) throws StoreException {
		// Loads the caches on first use or after clearCache.
		updateCache();
		return (Category)idCache.get(new Integer(id));
	}

	/**
	 * Sync the categories passed as parameter , with ERP
         * @param categories The ids of the categories to sync
         * @param syncBackground Passed on to each category's sync
         * @return null when the sync ran, otherwise the manager that refused to start it
	 * @throws StoreException
	 */
	public SyncCDSSSecurityManager syncCategoriesWithErp(int[] categories, boolean syncBackground) throws StoreException
	{
	  // Throws before the sync manager is started when the user lacks the right.
	  pi.getUser().checkRight("syncWithErp");
	  SyncCDSSSecurityManager syncMgr = new SyncCDSSSecurityManager(pi);
	  if (syncMgr.start(pi.getUser(), CDSS_SYNC_SAP_PRODUCTS))
	  {
		Connection conn = pi.getConnection();
		try
		{
	          // get systimestamp
	          PreparedStatement psTime = conn.prepareStatement("SELECT SYSDATE FROM DUAL");
                  logger.debug("BEFORE GET SYSTIMESTAMP...");
	          ResultSet rsTime = psTime.executeQuery();
	          long time = 0;
	          if (rsTime.next()) time = rsTime.getTimestamp(1).getTime();
	          psTime.close();
		  
	          // Each category is committed on its own. A failure at index i rolls back only that
	          // category and stops the loop, leaving earlier ones committed.
	          for (int i = 0; i < categories.length; ++i)
		  {
		    try
		    {
		      // get category object
		      Category cat = pi.getCategories().getCategory(categories[i]);
                      // An unknown id gives a null category, and the resulting exception is
                      // wrapped as StoreException.
                      logger.debug("  ==> Syncing category <"+cat.getFullName()+">, categories.length="+categories.length+", i="+i);
		      // sync it
		      cat.syncWithErp(time, syncBackground);
		      // For 4 categories this reports 0.25, 0.5, 0.75 and 1.0. An empty array never
		      // divides and just returns null.
		      syncMgr.updatePercent((i+1.0)/categories.length);  // i+1 so that % is nonzero
		      // commit
		      pi.commitConnection();
		    }
		    catch(Exception e)
		    {
		      pi.rollbackConnection();
		      throw new StoreException(e);
		    }
		  }
                  logger.debug("SYSTIMESTAMP = "+time);
		  pi.commitConnection();
	          return null;
	  	}
	  	catch(Exception e)
	  	{
	    	  pi.rollbackConnection();
	    	  throw new StoreException(e);
	  	}
		finally 
		{
	  	  // Runs on success and failure alike, but only when start() accepted the run.
	  	  syncMgr.finish();
		}
	  }
	  else
	  {
            // Refused runs are logged, and the manager is returned so the caller can inspect why.
            logger.error(syncMgr.getInformation());
	    return syncMgr;
	  }
	}
	
	/**
	Returns a list of static Category objects.
	The returned list is a copy.
	@return A list of static Category objects
	@throws StoreException
	**/
	
	public List getStaticCategories() throws StoreException {
		updateCache();
		return new LinkedList(staticCache);
	}

	/**
	Returns a list of all root-level Category objects.
	The returned list is a copy.
	@return A list of Category objects
	@throws StoreException
	**/
	
	public List getCategories() throws StoreException {
		updateCache();
		return new LinkedList(topLevelCache);
	}
	
	/**
	Returns a list of Category objects.
	@param visibilityClass One of PIConstants.VISIBILITYCLASS_xxx
	@return A list of Category objects visible to the specified class
	@throws StoreException
	**/
	
	public List getCategories(int visibilityClass) throws StoreException {
		// Works on a copy, so removing entries leaves topLevelCache intact.
		List results = getCategories();
		logger.debug("initially got "+results.size()+" categories");
		Iterator i = results.iterator();
		while (i.hasNext()) {
			Category c = (Category)i.next();
			logger.debug("Got category "+c.getId());
			// A root is kept when it or any of its children is visible to the class.
			if (!c.isThisOrChildVisible(visibilityClass)) {
				logger.debug("...but it's not visible!");
				i.remove();
			}	
		}
		return results;
	}

	/**
	@return A list of erp categories
	@throws StoreException
	**/

	public List getErpCategories() throws StoreException {
		List results = new LinkedList();
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement("SELECT EC_ERPCAT FROM ERPCATEGORIES");
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				results.add(rs.getString("EC_ERPCAT"));
			}	
			pstmt.close();
			return results;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	Looks up the corresponding Category by the given ERP category.
	@param erpCategory the ERP string for category
	@return The OpenPI category
	@throws StoreException
	**/

	public Category getCategoryForErpCategory(String erpCategory) throws StoreException {
		Category cat = null;
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement("SELECT EC_CATEGORY FROM ERPCATEGORIES WHERE EC_ERPCAT = ?");
			pstmt.setString(1, erpCategory);
			ResultSet rs = pstmt.executeQuery();
			// Only the first matching row is used. The result is null when no mapping exists.
			if (rs.next()) {
				cat = pi.getCategories().getCategory(rs.getInt("EC_CATEGORY"));
			}
			pstmt.close();
			return cat;
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
	}

	/**
	@param id the id of the binary to be returned
	@return the binary with that id, or null if doesn't exist
	**/
	
	public CategoryBinary getBinary(int id) throws StoreException {
		try {
			Connection conn = pi.getConnection();
			// LENGTH gives CB_SIZE without reading the blob content itself.
			PreparedStatement ps = conn.prepareStatement("SELECT CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, LENGTH(CB_CONTENT) AS CB_SIZE FROM CATEGORYBINARIES WHERE CB_ID = ?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			CategoryBinary result = null;
			if (rs.next()) result = new CategoryBinary(pi, rs);
			ps.close();
			return result;
		}
		catch(Exception e) {
			throw new StoreException(e);
		}
	}

	//------------------
	// cache
	//------------------
	
	/**
	Loads the category hierarchy into the caches, reusing objects of the previous cache.
	**/
	void updateCache() throws StoreException {
		if (idCache == null) {
			try {
				idCache = new HashMap();
				topLevelCache = new LinkedList();
				staticCache = new LinkedList();
				Connection conn = pi.getConnection();
				// The hierarchical query returns rows depth-first, with children right after their
				// parent and LEVEL 1 for roots. NULLS LAST puts always-last siblings at the end.
				// The LEFT JOIN keeps categories that have no name in the display language.
				PreparedStatement ps = conn.prepareStatement("SELECT CATEGORIES.*, LITERALVALS.*, LEVEL FROM CATEGORIES LEFT JOIN LITERALVALS ON C_NAME_LIT = LV_LITERAL AND LV_LANG = ? START WITH C_ID IN (SELECT C_ID FROM CATEGORIES WHERE C_PARENT IS NULL) CONNECT BY PRIOR C_ID = C_PARENT ORDER SIBLINGS BY C_ORDER NULLS LAST");
				ps.setInt(1, pi.getDisplayLanguage().getId());
				ResultSet rs = ps.executeQuery();
				Category currentParent = null;
				Category lastResult = null;
				int lastLevel = 1;
				while (rs.next()) {	
					int level = rs.getInt("LEVEL");	  		
					Integer idKey = new Integer(rs.getInt("C_ID"));
					Category cat;
					if (oldIdCache != null && oldIdCache.containsKey(idKey)) {
						cat = (Category)oldIdCache.get(idKey);
						cat.initializeFieldsFromResultSet(rs);
					}
					else cat = new Category(pi, rs);
					idCache.put(idKey, cat);
					// A deeper row is a child of the row just before it.
					if (level > lastLevel) {
						currentParent = lastResult;
					}
					if (level < lastLevel) {
						// A shallower row climbs one parent per level. For example, rows A(1),
						// B(2), C(3), D(2) climb from B to A, so D becomes A's child.
						for (int i = 0; i< (lastLevel-level); ++i) {
							currentParent = currentParent.getParentCategory();
						}
					}
					// A null parent means a root.
					if (currentParent == null) {
						if (!topLevelCache.contains(cat)) topLevelCache.add(cat);
					}
					else {
						currentParent.addChildCategory(cat);
						cat.setParentCategory(currentParent);
					}
					if (cat.isStatic()) {
						if (!staticCache.contains(cat)) {
							staticCache.add(cat);
					}
					}
					lastResult = cat;
					lastLevel = level;
				}		
				ps.close();
			}
			catch (Exception e) {
                // Drops the partly built maps so the next call rebuilds from scratch.
                idCache = null;
                topLevelCache = null;
                staticCache = null;
                logger.error(e);
				throw new StoreException(e);
			}
		}
	}
	
	/**
		Deletes all products of the target category and transfers
		the selected categories of the source category into it.
		@param catTarget The category where operation will take place into
		@param catSource The category where products will be tranfered, in any depth in hierarchy
		@param selectedCategories An LinkedList containing all of catSource's selected products
		@throws InsufficientRightsException When user has no 'transferProducts' right
		@throws StoreException
	**/
	
	public void deleteAndTransfer(Category catTarget, Category catSource, LinkedList selectedCategories) throws InsufficientRightsException, SQLException, AttributeSetMissingStaticAttributesException, StoreException {
		try {
			// Products are deleted and transferred under one commit. Any failure rolls back both.
			pi.getUser().checkRight("transferProducts");
			catTarget.deleteProducts();
			catSource.transferToCategory(catTarget, selectedCategories);
			pi.commitConnection();
		}
		catch (AttributeSetMissingStaticAttributesException ae) {
			pi.rollbackConnection();
			throw ae;
		}
		catch(InsufficientRightsException ire){
			logger.error(ire.toString());
			pi.rollbackConnection();
			throw ire;
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
		Merges the attribute set of the source category into that of the target category.
		@param catTarget The category where operation will take place into, in <code>Category</code> format
		@param catSource The category from where operation will take product attributes into, in <code>Category</code> format
		@param pi The customer's ProductInformer instance
		@throws InsufficientRightsException When user has no 'editCategoryAttributeSet' right
		@throws StoreException
	**/
	
	public static void mergeAttributeSet(Category catTarget, Category catSource, ProductInformer pi) throws StoreException {
		try {
			pi.getUser().checkRight("editCategoryAttributeSet");
			// Requires both the global right and the category right on the target. No right is
			// checked on the source.
			pi.getUser().checkCategoryRight("editCategoryAttributeSet",Arrays.asList(new Category[] {catTarget}));
			AttributeSet asS = catSource.getAttributeSet();
			AttributeSet asT = catTarget.getAttributeSet();
			asT.merge(asS);
			pi.commitConnection();
		}
		catch (AttributeSetMissingStaticAttributesException ae) {
			pi.rollbackConnection();
			throw ae;
		}
		catch(InsufficientRightsException ire){
			logger.error(ire.toString());
			pi.rollbackConnection();
			throw ire;
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
		
}

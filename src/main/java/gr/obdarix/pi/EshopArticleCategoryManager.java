/*
 * Builds and holds the in-memory category tree read from ARTICLECATEGORIES and performs the
 * inserts, reorders and deletes on that table. updateCache loads the whole tree with one
 * hierarchical query whenever the id map is null, linking each category to its parent and
 * children; clearCache sets that map to null and keeps the old one so the next rebuild reuses the
 * same instances. Mutators clear the cache, write through the ProductInformer connection and
 * commit, rolling back on failure. createCategory can first call reorderSiblings, which shifts
 * sibling orders to free the requested position in both the table and the cached objects.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EshopArticleCategoryManager {
	
	private static final Logger logger = Logger.getLogger(EshopArticleCategoryManager.class);
	/**
	 * Stored as a NULL AC_ORDER, which the cache query sorts after all numbered siblings.
	 */
	public static final int POSITION_ALWAYSLAST = -1;
	/**
	 * Handled by reorderSiblings as a removal: siblings after the old position move one place
	 * down.
	 */
	public static final int POSITION_DELETE = -3;
	private ProductInformer pi;
	/**
	 * Category by Integer id; null means the cache must be rebuilt before use.
	 */
	Map idCache;
	/**
	 * Map from the previous build, kept so updateCache can reuse its instances.
	 */
	Map oldIdCache;
	List topLevelCache;	
	/**
	 * All categories in query order, each parent followed by its whole subtree.
	 */
	List allLevelCache; //Easier walk through list of all categories
	
	EshopArticleCategoryManager(ProductInformer pi) {
		this.pi = pi;
	}

	/**
	 * allLevelCache is left as is but is rebuilt with the others, since updateCache checks only
	 * idCache.
	 */
	void clearCache() {
		oldIdCache = idCache;
		idCache = null;
		topLevelCache = null;
	}


	public EshopArticleCategory createTopLevelCategory(int position, String name) throws StoreException {
		return createCategory(null, position, name, true);
	}

	public EshopArticleCategory createEmptyCategory() throws StoreException {
		// Inserts a top-level row with no name at order 1 without shifting siblings;
		// deleteEmptyCategories removes such rows.
		return createCategory(null, 1, null, false);
	}
	
	private void dumpTL (List tlc)
		throws StoreException
	{
		Iterator i = tlc.iterator();
    	while (i.hasNext())
    	{
    		EshopArticleCategory c = (EshopArticleCategory)i.next();
    		logger.debug ("Category " + c.getId() + " " + c.getName() + " position " + c.getOrder());
    	}
	}


    /**
     * Orders are used as subList indices, so they are taken to be 0-based positions in the sibling
     * list. For a move, oldCategory is removed from the list and its row parked at order -2 before
     * the others shift; each reorderList entry is an id and new order, written in one batch.
     * Example: siblings a,b,c,d at 0..3, move c to 0: the list becomes a,b,d, shift is +1 over
     * subList(0,2) = a,b, reversed to b,a, giving c->-2, b->2, a->1, c->0.
     */
    void reorderSiblings (EshopArticleCategory parent, EshopArticleCategory oldCategory, int newOrder)
    	throws SQLException, StoreException
    {
    	if (oldCategory != null)
    		logger.debug ("********* reorderSiblings(): Moving " + oldCategory.getId() + " to " + newOrder);
    	else
    		logger.debug ("********* reorderSiblings(): Opening space at " + newOrder);
    	
    	Connection conn = pi.getConnection();
    	    	
	    // get all siblings BUT the old category
    	List /* EshopArticleCategory */ siblings = null;
    	if (parent == null) // creating top-level category
    	{
    		siblings = getCategories();
    	}
    	else
    	{
    		siblings = parent.getChildCategories();
    	}
    	    	
    	logger.debug (" ==> siblings.size() = " + siblings.size());
    	
    	dumpTL (siblings);
    	
    	if (oldCategory != null)
    		siblings.remove(oldCategory);	        	
    	
    	// A position equal to the sibling count appends; anything larger is rejected.
    	if (newOrder != POSITION_ALWAYSLAST && newOrder > siblings.size())
    		throw new StoreException ("Invalid position"); 
    	
    	if (!siblings.isEmpty())
    	{
	    	EshopArticleCategory lastSibling = (EshopArticleCategory)siblings.get(siblings.size() - 1);
	    				    	
	    	List /* int[] */ reorderList = new LinkedList();
	    	
	    	// if moving a category in the list of siblings, get it out of there first
	    	if (oldCategory != null)
	    	{
	    		logger.debug ("(new order begins)will move " + oldCategory.getId() + " to -2 ");
	    		reorderList.add(new int[] {oldCategory.getId(), -2});
	    	}
	    	
	    	// elements in sublist are backed by list so changes in the sublist modify siblings as well
	    	
	    	List shiftList = null;
	    	int shift;
	    	
	    	if (oldCategory == null) 
	    	{
	    		// creating
	    		
	    		shift = 1;
	    	
	    		// Inserting at 1 among orders 0..2 shifts the siblings at 1 and 2 up by one;
	    		// appending or always-last needs no shift.
	    		if ((newOrder != POSITION_ALWAYSLAST) && (newOrder < siblings.size()))
	    		{
		    		shiftList = siblings.subList(newOrder, siblings.size());
	    		}
	    	}
	    	else
	    	if (newOrder == POSITION_DELETE)
	    	{
	    		// deleting
	    		
	    		shift = -1;
	    	
	    		if (oldCategory.getOrder() != POSITION_ALWAYSLAST)
	    		{
		    		shiftList = siblings.subList(oldCategory.getOrder(), siblings.size());
	    		}
	    	}
	    	else 
	    	if (newOrder == POSITION_ALWAYSLAST)
	    	{
	    		// moving to end
	    		
	    		shift = -1;
	    	
	    		// With the moved category removed, its old order is the index of its next sibling,
	    		// so the range starts there.
	    		shiftList = siblings.subList(oldCategory.getOrder(), lastSibling.getOrder() == POSITION_ALWAYSLAST ? siblings.size() - 1 : siblings.size()); // exclude the old (destination) always-last category, if any
	    	}
	    	else 
	    	if (oldCategory.getOrder() == POSITION_ALWAYSLAST)
	    	{
	    		// moving from end
	    		
	    		shift = 1;
	    	
    			shiftList = siblings.subList(newOrder, siblings.size()); // the moved category was the only always-last one
	    	}
	    	else if (oldCategory.getOrder() < newOrder)
	    	{
	    		// moving to a larger position
	    		
	    		shift = -1;
	    		
	    		// Moving b from 1 to 3 among a,b,c,d: after removal the list is a,c,d and
	    		// subList(1,3) = c,d move down, c->1, d->2, then b->3.
	    		shiftList = siblings.subList(oldCategory.getOrder(), newOrder);
	    	}
	    	else
	    	{
	    		// moving to a smaller position	   

	    		shift = 1;
	    		
	    		shiftList = siblings.subList(newOrder, oldCategory.getOrder());
	    	}
	    	
	    	logger.debug ("shift is " + shift);
	    	
	    	// update and move them
	    	if (shiftList != null)
	    	{
		    	Iterator shiftIter = shiftList.iterator();
		    	while (shiftIter.hasNext())
		    	{
		    		EshopArticleCategory cat = (EshopArticleCategory)shiftIter.next();
		    		logger.debug (" shift list: " + cat.getId());
		    	}
	    	    		    	
		    	if (shift == 1)
		    	{
		    		// reverse if we're shifting right to avoid duplicate order
		    		logger.debug ("reversing");
		    		Collections.reverse(shiftList);
		    	}
		    	
		    	Iterator i = shiftList.iterator();
		    	while (i.hasNext())
		    	{
		    		EshopArticleCategory sibling = (EshopArticleCategory)i.next();	    	
		    		
		    		// Always-last siblings keep their NULL order and are not renumbered.
		    		if (sibling.getOrder() != POSITION_ALWAYSLAST && sibling.getOrder() != POSITION_DELETE)
		    		{
		    			logger.debug("will shift " + sibling.getId() + " to " + (sibling.getOrder() + shift));
		    			reorderList.add(new int[] {sibling.getId(), sibling.getOrder() + shift});
		    		}
		    	}
	    	}
	    	
	    	// when moving to the end, give the previous always-last sibling a real position
	    	if (newOrder == POSITION_ALWAYSLAST && lastSibling.getOrder() == POSITION_ALWAYSLAST)
	    	{
	    		int oldAlwaysLastPos = 
	    				(oldCategory == null) ?
	    					(siblings.size() - 1) :
	    					(siblings.size() - 1);
	    		reorderList.add(new int[] {lastSibling.getId(), oldAlwaysLastPos});
	    	}
        	
	    	if (oldCategory != null)
	    	{
	    		// finally, place the moved category on its new position (if not just deleting)
	    		reorderList.add(new int[] {oldCategory.getId(), newOrder});
	    	}
	    	
	    	if (!reorderList.isEmpty())
	    	{
		    	// update the category order for all of them
		    	PreparedStatement psUpdateOrders = conn.prepareStatement 
		    		("UPDATE ARTICLECATEGORIES SET AC_ORDER = ? WHERE AC_ID = ?");
		    	try {
		    	
		    	int numberOfUpdates = 0;
		    	
		    	for (Iterator i = reorderList.iterator(); i.hasNext();)
		    	{
		    		int[] params = (int[])i.next();
		    		
		    		logger.debug ("Moving id " + params[0] + " to " + params[1]);
		    		if (params[1] == POSITION_ALWAYSLAST)
		    		{
		    			psUpdateOrders.setNull (1, Types.NUMERIC);
		    		}
		    		else
		    		{
		    			psUpdateOrders.setInt (1, params[1]);
		    		}
		    		
		    		psUpdateOrders.setInt (2, params[0]);
		    		psUpdateOrders.addBatch();
		    		
		    		// Keeps the cached object in step with the batched row, whose order reaches
		    		// the table only when executeBatch runs.
		    		getCategory(params[0]).setOrder(params[1]);		    		
		    		
	    			numberOfUpdates++;		    		
		    	}
		    	
		    	logger.debug ("number of updates: " + numberOfUpdates);
		    	
		    	if (numberOfUpdates > 0)
		    		psUpdateOrders.executeBatch();
		    	
		    	} finally {
		    	psUpdateOrders.close();
		    	}
	    	}
    	}
    	// The siblings are read again only to log the resulting orders.
    	if (parent == null) // creating top-level category
    	{
    		siblings = getCategories();
    	}
    	else
    	{
    		siblings = parent.getChildCategories();
    	}
    	
    	dumpTL (siblings);
    }
    
	/**
	 * Requires the editCategories right. With reorder true, siblings are shifted before the insert
	 * so the new row takes a free position; nothing is committed until the new category can be
	 * read back from the rebuilt cache.
	 */
	EshopArticleCategory createCategory(EshopArticleCategory parent, int position, String name, boolean reorder) throws StoreException 
	{
		pi.getUser().checkRight ("editCategories");
		
		Connection conn = pi.getConnection();
		PreparedStatement psInsert = null;
		PreparedStatement psSelectId = null;
		try
		{
			if (reorder)
				reorderSiblings(parent, null, position);
			
			psInsert = conn.prepareStatement ("INSERT INTO ARTICLECATEGORIES (AC_PARENT, AC_ORDER, AC_NAME) VALUES (?, ?, ?)");
			
			if (parent == null)
				psInsert.setNull (1, Types.NUMERIC);
			else
				psInsert.setInt (1, parent.getId());
			
			// indicate we'd like this category to be the last one
			if (position == POSITION_ALWAYSLAST)
				psInsert.setNull (2, Types.NUMERIC);
			else				
				psInsert.setInt (2, position);
			
    		psInsert.setString (3, name);
    		logger.debug ("Inserting, order " + position);
    		psInsert.executeUpdate();
    		psInsert.close();
    		
			// Reads this session's current SEQ_AC_ID value as the new row's id.
			psSelectId = conn.prepareStatement ("SELECT SEQ_AC_ID.CURRVAL FROM DUAL");
    		ResultSet rs = psSelectId.executeQuery();
    		rs.next();
			int newId = rs.getInt (1);
    		rs.close();
    		psSelectId.close();
    		
    		// Clearing makes getCategory rebuild from the table so the new row is included.
    		clearCache();
    		
    		EshopArticleCategory newCat = getCategory(newId);
    		if (newCat == null)
    			throw new StoreException("New category is null!");
    		
			pi.commitConnection();
			
			return newCat;
			
		}
		catch (Exception e)
		{
			logger.debug (Tools.getStackTraceAsString (e));
			Tools.closeQuietly(psSelectId);
			Tools.closeQuietly(psInsert);
			pi.rollbackConnection();
			// reorderSiblings already set the cached orders; the rollback undid them in the table
			clearCache();
			throw new StoreException(e);
		}
	}

	public EshopArticleCategory getCategory(int id) throws StoreException {
		updateCache();
		return (EshopArticleCategory)idCache.get(new Integer(id));
	}

	public List /*EshopArticleCategory*/ getCategories() throws StoreException {
		updateCache();
		return new LinkedList(topLevelCache);
	}
	
	public List getAllCategories() throws StoreException {
		updateCache();
		return new LinkedList(allLevelCache);
	}
	
	/**
	 * Returns every category except the given one, compared by id; its descendants stay in the
	 * list.
	 */
	public List getAllCategories(EshopArticleCategory category) throws StoreException
	{
		updateCache();
		
		List categories = new LinkedList(allLevelCache);
		
		if (categories.contains(category))
		{
			categories.remove(category);
		}
		
		return categories;
	}

	void updateCache()
		throws StoreException
	{
		if (idCache == null)
		{
			PreparedStatement ps = null;
			try
			{
				idCache = new HashMap();
				topLevelCache = new LinkedList();
				allLevelCache = new LinkedList();
				logger.debug("Connect for updating the cache");
				Connection conn = pi.getConnection();
				
				// Starts at rows with a NULL parent, visits each subtree depth-first and orders
				// each set of siblings by AC_ORDER with NULL orders last; LEVEL is 1 for roots.
				String sql = "SELECT AC.*, LEVEL FROM ARTICLECATEGORIES AC " 
					+ "START WITH AC_ID IN (SELECT AC_ID FROM ARTICLECATEGORIES WHERE AC_PARENT IS NULL) "
					+ "CONNECT BY PRIOR AC_ID = AC_PARENT "
					+ "ORDER SIBLINGS BY AC_ORDER NULLS LAST";
				
				ps = conn.prepareStatement (sql);
				
				ResultSet rs = ps.executeQuery();
				
				EshopArticleCategory currentParent = null;
				EshopArticleCategory lastResult = null;
				
				int lastLevel = 1; // root elements first
				
				while (rs.next()) {
					int level = rs.getInt("LEVEL");
					Integer idKey = new Integer (rs.getInt("AC_ID"));
					logger.debug ("Category Id : " + idKey );
					EshopArticleCategory cat;
					// reuse the instances of the previous cache where possible
					if (oldIdCache != null && oldIdCache.containsKey(idKey)) {

						cat = (EshopArticleCategory) oldIdCache.get(idKey);
						cat.initializeFieldsFromResultSet(rs);
					} else {
						cat = new EshopArticleCategory(pi, rs);
					}
					cat.setLevel(level);
					idCache.put(idKey, cat);
					
					allLevelCache.add(cat);

					// The parent follows level changes: rows A(1), B(2), C(3), D(2) make A the
					// parent of B, then B of C; at D the level drops by one, so one step up from B
					// gives A. This relies on the depth-first row order.
					if (level > lastLevel) {
						currentParent = lastResult;
					}
					if (level < lastLevel) {
						for (int i=0; i<(lastLevel-level); i++) {
							currentParent = currentParent.getParentCategory();
						}
					}

					// The current parent is null only at level 1, where climbing from a root
					// returns null, so the category is a root.
					if (currentParent == null) {
						topLevelCache.add(cat);
					} else {
						currentParent.addChildCategory(cat);
						cat.setParentCategory(currentParent);
					}					
					lastResult = cat;
					lastLevel = level;
					
				}
				ps.close();
			}
			catch (Exception e)
			{
				// Resetting the cache makes the next call retry the query instead of using a
				// partial tree.
				clearCache();	
				Tools.closeQuietly(ps);
				logger.error(e);
				
				throw new StoreException (e);
			}
		}
	}
	
	/**
	 * Removes every row with a NULL name, such as those from createEmptyCategory, and commits.
	 */
	public void deleteEmptyCategories ()
		throws StoreException
	{
		try
		{
			clearCache();
			PreparedStatement ps = pi.getConnection().prepareStatement ("DELETE FROM ARTICLECATEGORIES WHERE AC_NAME IS NULL");
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		}
		catch (SQLException e)
		{
			pi.rollbackConnection();
			throw new StoreException (e);
		}
	}
	
	/**
	 * Deletes the row by id and commits without shifting the remaining siblings' orders.
	 */
	public void deleteCategory(int catId)
	throws StoreException
	{
		try
		{
			logger.debug ("EshopArtCatManag : Delete category : " + catId);
			clearCache();
			PreparedStatement ps = pi.getConnection().prepareStatement ("DELETE FROM ARTICLECATEGORIES WHERE AC_ID=?");
			ps.setInt(1, catId);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		}
		catch (SQLException e)
		{
			pi.rollbackConnection();
			throw new StoreException (e);
		}
	}
	
	
}

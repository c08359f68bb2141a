/*
 * Creates, reads, deletes and repositions ESHOPBANNERS rows through the ProductInformer's
 * connection, and reads and writes the on/off flag in BANNER_CONTROL. getBanners(refresh, isAdmin)
 * loads every row, ordered by place and then position, into the shared banners list. The category,
 * static-page and central-page filters and both getActiveBanners methods all build their results
 * from that list, so they keep that order. Writes here never touch the list, so a created or
 * deleted row shows up there only after getBanners is called with refresh true.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Loads banners from ESHOPBANNERS and filters them by page type and place. The full list is cached
 * in banners after the first successful load and is only reread when getBanners is called with
 * refresh set to true.
 */
public class EshopBannerManager {

	private static final Logger logger = Logger.getLogger(EshopBannerManager.class);
	
	public final static int PLACE_1 = 1; 
	public final static int PLACE_2 = 2; 
	public final static int PLACE_3 = 3; 
	public final static int PLACE_4 = 4; 
	public final static int PLACE_5 = 5; 
	public final static int PLACE_6 = 6;  
	public final static int PLACE_7 = 7; 
	public final static int PLACE_8 = 8; 
	public final static int PLACE_9 = 9; 
	public final static int PLACE_10 = 10; 
	public final static int PLACE_11 = 11;
	public final static int PLACE_12 = 12; 
	public final static int PLACE_13 = 13;
	
	public ProductInformer pi;
	
	/**
	 * Null until the first successful load, and set back to null when a load fails. getBanners and
	 * the admin branch of getBannersForStaticPage hand out this list itself rather than a copy, so
	 * a caller who changes it changes the cache.
	 */
	public LinkedList banners;
	
	public EshopBannerManager(ProductInformer pi) {
		super();
		this.pi = pi;
	}
	
	/**
	 * Uses the pi argument rather than the field for every call. A null date is bound as SQL NULL,
	 * and the insert and the id lookup run in one transaction that is committed only after the id
	 * is read, so any SQLException rolls back the insert.
	 */
	public int createBanner(ProductInformer pi, String name, int place, int position,
							String link, Date activationDate, Date deactivationDate,
							int width, int height, int binaryId) throws StoreException {
		
		PreparedStatement ps = null;
		PreparedStatement psSelectId = null;
		try {
			ps = pi.getConnection().prepareStatement
				("insert into ESHOPBANNERS (EBN_NAME, EBN_PLACE, EBN_POSITION," +
				" EBN_LINK, EBN_ACTIVATION_DATE, EBN_DEACTIVATION_DATE," +
				" EBN_WIDTH, EBN_HEIGHT, EBN_BINARY_ID) " +
					"values (?,?,?,?,?,?,?,?,?)");
			ps.setString(1, name);
			ps.setInt(2, place);
			ps.setInt(3, position);
			ps.setString(4, link);
			if (activationDate != null)
				ps.setDate(5, new java.sql.Date(activationDate.getTime()));
			else 
				ps.setNull(5, Types.DATE);
			if (deactivationDate != null)
				ps.setDate(6, new java.sql.Date(deactivationDate.getTime()));
			else 
				ps.setNull(6, Types.DATE);
			ps.setInt(7, width);
			ps.setInt(8, height);
			ps.setInt(9, binaryId);
			ps.executeUpdate();
			ps.close();
			
			// CURRVAL gives the value this session last drew from SEQ_EBN_ID, so the lookup has to
			// run on the same connection right after the insert.
			psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_EBN_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int id = rs.getInt(1);
			psSelectId.close();
			
			pi.commitConnection();
			rs.close();
			return id;
		} catch (SQLException e) {
			Tools.closeQuietly(ps);
			Tools.closeQuietly(psSelectId);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * The null name and binary id 0 are exactly what deleteEmptyBanners matches, so a banner
	 * created here and never filled in can be removed later.
	 */
	public int createEmptyBanner() throws StoreException {
		return createBanner(pi, null, 0, 0, null, null, null,
				151, 100, 0);
	}
	
	public void deleteBanner(int id) throws StoreException {
		PreparedStatement ps = null;
		try {
			ps = pi.getConnection().prepareStatement("DELETE FROM ESHOPBANNERS WHERE EBN_ID = ?");
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (SQLException e) {
			Tools.closeQuietly(ps);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Queries the table directly, bypassing the cache, and returns null when no row has that id.
	 */
	public EshopBanner getBanner(int id) throws StoreException {
		EshopBanner result = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = pi.getConnection().prepareStatement("SELECT * FROM ESHOPBANNERS WHERE EBN_ID = ?");
			pstmt.setInt(1, id);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				result = new EshopBanner(pi, rs);
			}
			pstmt.close();
		} catch (SQLException e) {
			Tools.closeQuietly(pstmt);
			throw new StoreException(e);
		}				
		return result;
	}
	
	public LinkedList getBanners() throws StoreException {
		return getBanners(false, false);
	}
	
	/**
	 * Works on a copy so removals do not touch the cache. Admins keep every banner. Other callers
	 * keep a banner only if its categories contain the category and its excluded categories do
	 * not.
	 */
	public LinkedList getBannersForCategory(Category category, boolean isAdmin) throws StoreException {
		LinkedList results = new LinkedList();
		LinkedList banners = getBanners(false, isAdmin);
		results.addAll(banners);

		// Loops over the cached list but removes from the copy, so the loop never changes the list
		// it is walking. For an admin every element is skipped and the full copy comes back.
		Iterator i = banners.iterator();
		while (i.hasNext()) {
			EshopBanner eb = (EshopBanner)i.next();
			if (isAdmin)
				continue;
			else if (!eb.getCategories().contains(category) ||
					eb.getNotInCategories().contains(category))
				results.remove(eb);
		}
		
		return results;
	}
	
	public LinkedList getBannersForStaticPage(boolean isAdmin) throws StoreException {
		LinkedList results = new LinkedList();
		LinkedList banners = getBanners(false, isAdmin);

		// Admins get the cached list itself; everyone else gets a new list holding only the
		// banners that show in static pages.
		if (isAdmin) {
			return banners;
		}
		
		Iterator i = banners.iterator();
		while (i.hasNext()) {
			EshopBanner eb = (EshopBanner)i.next();
			if (eb.isShowInStaticPages())
				results.add(eb);
		}
		
		return results;
	}
	
	public LinkedList getBannersForCentralPage(boolean isAdmin) throws StoreException {
		LinkedList results = new LinkedList();
		LinkedList banners = getBanners(false, isAdmin);
		
		// Admins get a new list with every banner; everyone else gets only the banners that show
		// in the central page.
		Iterator i = banners.iterator();
		while (i.hasNext()) {
			EshopBanner eb = (EshopBanner)i.next();
			if (isAdmin)
				results.add(eb);
			else if (eb.isShowInCentralPage())
				results.add(eb);
		}
		
		return results;
	}
	
	public LinkedList getBanners(boolean refresh, boolean isAdmin) throws StoreException {
		 
		logger.debug("---------------------------------inside get banners");
		
		if ((banners == null) || refresh) {
			banners = new LinkedList();
			PreparedStatement pstmt = null;
			try {
				// search the Eshop Banners table
				pstmt = pi.getConnection().prepareStatement("SELECT * FROM ESHOPBANNERS " +
						"ORDER BY EBN_PLACE ASC, EBN_POSITION ASC");
				
				ResultSet rs = pstmt.executeQuery();
								
				while (rs.next()) {
					logger.debug("---------------------------------in while");
					banners.add(new EshopBanner(pi, rs));
				}
				pstmt.close();
			} 
			catch (SQLException e) {
				Tools.closeQuietly(pstmt);
				banners = null;
				throw new StoreException(e);
			}
			
		}

		return banners;
	}
	
	/**
	 * Filters the cached list by isActive only, with no place or page check.
	 */
	public LinkedList getActiveBanners() throws StoreException {
		LinkedList results = new LinkedList();
		LinkedList banners = getBanners();
		
		logger.debug("%%%% in active");
		
		Iterator iter = banners.iterator();
		while (iter.hasNext()) {
				EshopBanner b = (EshopBanner)iter.next();
				logger.debug("^^^^^^ THE SCRIPT IN ACTIVE BANNER" + b.getBannerJS());
				logger.debug("^^^^^^ THE BANNER ACTIVATINO IN ACTIVE BANNER" + b.isActive());
				if (b.isActive()) {
					results.add(b);
			}
		}
		return results;
	}


	public LinkedList getActiveBanners(int place, Category category, Product product, String staticPage, boolean isAdmin) throws StoreException {
		LinkedList results = new LinkedList();
		List banners = new LinkedList();
		
		logger.debug("----- static check " + staticPage);
		
		// A non-null staticPage wins over category and product. With neither category nor product,
		// the central-page list is used, and a category ignores any product. With only a product,
		// banners stays empty and the result is empty: for example, place 3 with a product, no
		// category and no staticPage returns no banners.
		if (staticPage != null) {
			banners = getBannersForStaticPage(isAdmin);
			logger.debug("----- not null static check " + staticPage);
		} else if ((category == null) && (product == null)) {
			banners = getBannersForCentralPage(isAdmin);
			logger.debug("----- not null central check " + staticPage);
		} else if (category != null) {
			banners = getBannersForCategory(category, isAdmin);
			logger.debug("----- not null category check " + staticPage);
		}
		
		Iterator iter = banners.iterator();
		while (iter.hasNext()) {
			EshopBanner b = (EshopBanner)iter.next();
			
			logger.debug("=========== banner script: " + b.getBannerJS()); 
			
			// Admins get every banner in the requested place whether it is active or not. Others
			// get only active ones in that place.
			if (isAdmin) {
				if (b.getPlace() == place)
					results.add(b);
			}
			else if (b.isActive() && (b.getPlace() == place)) {
				results.add(b);
				logger.debug("&&&&&&&&&&&&& script: " + b.getBannerJS());
				logger.debug("====> adding " + b.getName() + " for place " + place + " and for category " +
						((category != null) ? category.getFullName() : "null"));
			}
		}
		
		logger.debug("------> banners for place " + place + ": " + results.size());
		
		return results;
	}
	
	public void deleteEmptyBanners() throws StoreException {
		PreparedStatement ps = null;
		try {
			// Matches the defaults that createEmptyBanner writes, so only banners that never got a
			// name or a binary are deleted.
			ps = pi.getConnection().prepareStatement("DELETE FROM ESHOPBANNERS WHERE EBN_NAME IS NULL AND EBN_BINARY_ID = 0");
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (SQLException e) {
			Tools.closeQuietly(ps);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	public Vector getBannersOnSamePlace(int place) throws StoreException
		{
			Vector banners = new Vector();
			
			PreparedStatement ps = null;
			
			try
			 {
				// Reads straight from the table rather than the cache, so rows added since the
				// last refresh are included. Results are ordered by position.
				ps = pi.getConnection().prepareStatement ("SELECT * FROM ESHOPBANNERS WHERE EBN_PLACE=? ORDER BY EBN_POSITION ASC");
				ps.setInt(1,place);
				
				ResultSet rs = ps.executeQuery();
				
				while (rs.next())
				 {
					EshopBanner eBanner = new EshopBanner(pi, rs);
						
					// Sets the position again from EBN_POSITION after construction.
					eBanner.setPosition(rs.getInt("EBN_POSITION"));	
						
					banners.add(eBanner);
				 }
				return banners;
			 }
			
			catch(SQLException e)
			 {
				throw new StoreException(e);
			 }
			finally
			 {
				if (ps != null)
				 {
					try
					 {
						ps.close();
					 }
					catch (SQLException e) {
						throw new StoreException(e);
					}
				 }
			 }
		}		
	
	public void updatePosition(String newPosition, String place, int oldPosition, int id) throws StoreException
	 {
		PreparedStatement ps = null;
		
		try 
		 {
			System.out.println("-------------- new position, place old" + newPosition + " " + place + " "+ oldPosition );
			// Both place and id must match, so a banner that is not in the given place is left
			// unchanged. Position and place are bound as strings, and oldPosition is only printed.
			ps = pi.getConnection().prepareStatement("UPDATE ESHOPBANNERS SET EBN_POSITION=? WHERE EBN_PLACE=? AND EBN_ID=?");
			ps.setString(1, newPosition);
			ps.setString(2, place);
			ps.setInt(3, id);
			ps.executeUpdate();
			// Commits on the connection directly rather than through pi.commitConnection.
			pi.getConnection().commit();
		 }
		catch (SQLException e) {
				throw new StoreException(e);
			}
		finally
			{
				if (ps != null)
					{
						try
							{
								ps.close();
							}
						catch (SQLException e) {
							throw new StoreException(e);
						}
					}
			}
	 }
	

	
	/**
	 * Check the manager's power state 
	 * @return state
	 */
	public boolean getBannerManagerPower ()
	 {
		boolean state = false;
		
		PreparedStatement stmt = null;
		
		try
		 {			
			// Only the first row's CON_STATE is read. The result stays false when the table is
			// empty or the query fails, because SQL errors are logged here and never thrown.
			stmt = pi.getConnection().prepareStatement("SELECT * FROM BANNER_CONTROL");
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next())
				state = rs.getBoolean("CON_STATE");
		 }
		catch(SQLException e)
		 {
			logger.debug("-> connot get banner manager state: " + e.toString());
			e.printStackTrace();
		 }
		finally
		 {
			try
			 {
				if (stmt != null)
					stmt.close();
			 }
			catch (SQLException e)
			 {
				logger.debug("-> connot close statement! " + e.toString());
				e.printStackTrace();
			 }
		 }
		return state;
	 }
	
	/**
	 * Set the manager's power (on or off)
	 * @param power
	 */
	public void setBannerManagerPower (boolean power)
	 {
		PreparedStatement stmt = null;
		try
		 {
			// With no WHERE clause this sets CON_STATE on every row of BANNER_CONTROL. SQL and
			// commit failures are logged and swallowed, so the caller gets no signal that the
			// update failed.
			stmt = pi.getConnection().prepareStatement("UPDATE BANNER_CONTROL SET CON_STATE = ?");
			stmt.setBoolean(1, power);
			stmt.executeUpdate();
			
			pi.commitConnection();
		 }
		catch(SQLException e)
		 {
			logger.debug("-> connot turn on or off the banner manager: " + e.toString());
			e.printStackTrace();
		 }
		catch(StoreException e)
		 {
			logger.debug("-> connot commit! " + e.toString());
			e.printStackTrace();
		 }
		finally
		 {
			try
			 {
				if (stmt != null)
					stmt.close();
			 }
			catch (SQLException e)
			 {
				logger.debug("-> connot close statement! " + e.toString());
				e.printStackTrace();
			 }
		 }
	 }
}

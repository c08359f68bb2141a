package gr.obdarix.pi;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Banner row of ESHOPBANNERS with its category links and binary. The binary and both category
 * lists load lazily through the ProductInformer connection and are cached on the instance.
 */
public class EshopBanner {

    private static final Logger logger = Logger.getLogger(EshopBanner.class);
    
    public boolean isScriptBanner(){
        
        // Any non-empty string counts as a script, including one made only of spaces.
        if ((bannerJS!=null) && (!bannerJS.equals(""))){
            return true;
        }
        
        return false;
        
        
    }
	
    public EshopBanner () {
        
    }
    
    /**
     * Builds a banner from the current row. SQL NULL in the int columns arrives as 0 and in the
     * boolean columns as false, so a banner without a binary has binaryId 0.
     */
    public EshopBanner(ProductInformer pi, ResultSet rs) throws SQLException {
        this(	pi, 
                rs.getInt("EBN_ID"), 
                rs.getString("EBN_NAME"), 
                rs.getInt("EBN_PLACE"), 
                rs.getInt("EBN_POSITION"), 
                rs.getString("EBN_LINK"), 
                rs.getTimestamp("EBN_ACTIVATION_DATE"), 
                rs.getTimestamp("EBN_DEACTIVATION_DATE"), 
                rs.getInt("EBN_WIDTH"), 
                rs.getInt("EBN_HEIGHT"), 
                rs.getInt("EBN_BINARY_ID"), 
                rs.getBoolean("EBN_CENTRAL_PAGE"),
                rs.getBoolean("EBN_STATIC_PAGES"),
                rs.getString("EBN_NOT_IN_STATIC_PAGES"),
                rs.getString("EBN_SCRIPT")
                );
        logger.debug("-------------> THE BANNER SCRIPT: "+rs.getString("EBN_SCRIPT"));

        
    }
    
    public boolean isShowInStaticPages() {
        return showInStaticPages;
    }

    public void setShowInStaticPages(boolean showInStaticPages) {
        this.showInStaticPages = showInStaticPages;
    }

    public String getShowNotInStaticPages() {
        return showNotInStaticPages;
    }

    public void setShowNotInStaticPages(String showNotInStaticPages) {
        this.showNotInStaticPages = showNotInStaticPages;
    }
    
    public EshopBanner(ProductInformer pi, int id, String name, int place, int position, String link, Date activationDate, Date deactivationDate, int width, int height, int binaryId, boolean showInCentralPage, boolean showInStaticPages, String showNotInStaticPages, String bannerJS) {
        super();
        this.pi = pi;
        this.id = id;
        this.name = name;
        this.place = place;
        this.position = position;
        this.link = link;
        this.activationDate = activationDate;
        this.deactivationDate = deactivationDate;
        this.width = width;
        this.height = height;
        this.binaryId = binaryId;
        this.showInCentralPage = showInCentralPage;
        this.showInStaticPages = showInStaticPages;
        this.showNotInStaticPages = showNotInStaticPages;
        this.bannerJS = bannerJS;
        logger.debug("-------------> THE BANNER SCRIPT ++++: "+bannerJS);
    }

	/**
	 * @return Returns the activation date.
	 */
	public Date getActivationDate() {
		return activationDate;
	}
	/**
	 * @param activationDate The activation date to set.
	 */
	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}
	//binaries for banners using 3 as type
	public EshopBinary getBinary () throws StoreException {
		// A missing row leaves binary null, so every later call queries again. With several rows,
		// the last one read is kept.
		if (binary == null) {
	    		try {
	    			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ESHOPBINARIES WHERE EB_ID = ? AND EB_TYPE = ?");
	    			ps.setInt(1, getBinaryId());
	    			// Only rows of type 3 match, so a binary of another type with this id is not
	    			// returned.
	    			ps.setInt(2, EshopBinary.BANNER_TYPE);
	    			
	            	ResultSet rs = ps.executeQuery();
	            	while (rs.next()) {
	                	binary = new EshopBinary(pi, rs);
	            	}
	            	
	            	ps.close();
	            	
	        	} catch (SQLException e) {
	            	throw new StoreException(e);
	        	}

		}
		return binary;
	}
	/**
	 * @param binary The binary to set.
	 */
	public void setBinary(EshopBinary binary) {
		this.binary = binary;
	}
	/**
	 * @return Returns the categories for which the banner will be shown.
	 */
	public List getCategories() throws StoreException {
		return getCategories(false);
	}
	/**
	 * @return Returns the categories for which the banner will be shown.
	 */
	public List getCategories(boolean refresh) throws StoreException {
    	// The list stays cached until refresh is true or update clears it. setCategories replaces
    	// the cache without touching the database.
    	if (categories == null || refresh) {
	    	categories = new ArrayList();
	    	
    		try {
    			// EBC_INCLUDE 1 marks a category where the banner is shown. getNotInCategories
    			// reads the rows marked -1 from the same table.
    			PreparedStatement pstmt = pi.getConnection().prepareStatement("SELECT   * FROM ESHOPBANNERSCATEGORIES EBC WHERE EBC.EBC_EBN_ID = ? AND EBC.EBC_INCLUDE = 1");
    			pstmt.setInt(1, this.getId());
    			
            	ResultSet rs = pstmt.executeQuery();
            
            
            	while (rs.next()) {
                	// Ids are resolved through the in-memory category tree, not joined in SQL.
                	Category cat = pi.getCategories().getCategory((rs.getInt("EBC_C_ID")));
                
                	categories.add(cat);
            	}
            	pstmt.close();
        	} catch (SQLException e) {
            	categories = null;
            	throw new StoreException(e);
        	}
    	}
        
    	return categories;

	}
	/**
	 * @return Returns the categories for which the banner won't be shown.
	 */
	public List getNotInCategories(boolean refresh) throws StoreException {
    	if (notInCategories == null || refresh) {
	    	notInCategories = new ArrayList();
	    	
    		try {
    			PreparedStatement pstmt = pi.getConnection().prepareStatement("SELECT   * FROM ESHOPBANNERSCATEGORIES EBC WHERE EBC.EBC_EBN_ID = ? AND EBC.EBC_INCLUDE = -1");
    			pstmt.setInt(1, this.getId());
    			
            	ResultSet rs = pstmt.executeQuery();
            
            
            	while (rs.next()) {
                	Category cat = pi.getCategories().getCategory((rs.getInt("EBC_C_ID")));
                
                	notInCategories.add(cat);
            	}
            	pstmt.close();
        	} catch (SQLException e) {
            	notInCategories = null;
            	throw new StoreException(e);
        	}
    	}
        
    	return notInCategories;

	}
	/**
	 * @param categories The list of Categories for which this banner is shown.
	 */
	public void setCategories(List categories) {
		this.categories = categories;
	}
	/**
	 * @return Returns the deactivation date.
	 */
	public Date getDeactivationDate() {
		return deactivationDate;
	}
	/**
	 * @param deactivationDate The deactivation date to set.
	 */
	public void setDeactivationDate(Date deactivationDate) {
		this.deactivationDate = deactivationDate;
	}
	/**
	 * @return Returns the height of the banner.
	 */
	public int getHeight() {
		return height;
	}
	/**
	 * @param height The height to set.
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * @return Returns the id of the banner.
	 */
	public int getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * @return Returns the link of the banner.
	 */
	public String getLink() {
		return link;
	}
	/**
	 * @param link The link to set.
	 */
	public void setLink(String link) {
		this.link = link;
	}
	/**
	 * @return Returns the name of this banner.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the categories for which the banner won't be shown.
	 */
	public List getNotInCategories() throws StoreException {
		return getNotInCategories(false);
	}
	/**
	 * @param notInCategories The list of Categories for which this banner isn't shown.
	 */
	public void setNotInCategories(List notInCategories) {
		this.notInCategories = notInCategories;
	}
	/**
	 * @return Returns the place of the banner.
	 */
	public int getPlace() {
		return place;
	}
	/**
	 * @param place The place to set.
	 */
	public void setPlace(int place) {
		this.place = place;
	}
	/**
	 * @return Returns the position of the banner.
	 */
	public int getPosition() {
		return position;
	}
	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * @return Returns the width of the banner.
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @param width The width to set.
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
   	 * Updates the place of a Banner.
	 * @throws StoreException
	 */
	public void updatePlace(int place) throws StoreException {
    	// Both dates must be non-null, since sdf.format is called on them. The included categories
    	// are loaded if not cached and written back unchanged.
    	this.update(this.getName(), sdf.format(this.getActivationDate()), sdf.format(this.getDeactivationDate()), place, this.getPosition(),
	    	this.getWidth(), this.getHeight(), this.getLink(), getIntArrayWithCategoryIds(this.getCategories()), this.isShowInCentralPage(),this.isShowInStaticPages(),
	    	this.getBannerJS());
	}
	
	private int[] getIntArrayWithCategoryIds(List cats) throws StoreException {
	
		int[] result;
		
		// Keeps the list order. An empty list gives an empty array.
		result = new int[cats.size()];
		int counter = 0;
		Iterator iter = cats.iterator();
		while (iter.hasNext()) {
			Category tempCat = (Category) iter.next();
			result[counter] = tempCat.getId();
			counter ++;
		}
		
		return result;
	}
	
	/**
	 * Updates a Banner.
	 * @throws StoreException
	 */
	public void update(String name, String activationDate, String deactivationDate, int place, int position, int width, int height, String link, int[] categoryIds
	                   , boolean showInCentralPage
	                   , boolean showInStaticPages
	                   , String bannJS
	                   ) throws StoreException {
    	
    	try {                        
    		// Both date strings must use two-digit day and month, a four-digit year and 24-hour
    		// time, matching both the TO_DATE mask here and the pattern of sdf.
    		PreparedStatement ps = pi.getConnection().prepareStatement("update ESHOPBANNERS set "+ 
																	  "  EBN_NAME=?,"+
																	  "  EBN_ACTIVATION_DATE=TO_DATE(?,'DD/MM/YYYY HH24:MI'),"+ //note no quotes. Set ? = 'dd/MM/yyyy HH:mm' 
    																  "  EBN_DEACTIVATION_DATE=TO_DATE(?,'DD/MM/YYYY HH24:MI'),"+
    																  "  EBN_PLACE=?,"+
    																  "  EBN_POSITION=?,"+
    																  "  EBN_LINK=?,"+
    																  "  EBN_WIDTH=?,"+
    																  "  EBN_HEIGHT=?,"+
    																  "  EBN_CENTRAL_PAGE = ?,"+
    																  "  EBN_STATIC_PAGES = ?,"+
    																  "  EBN_NOT_IN_STATIC_PAGES = ?,"+ 
    																  "   EBN_SCRIPT = ? "+
    																  "where EBN_ID=?");
			ps.setString(1, name);
			ps.setString(2, activationDate);
			ps.setString(3, deactivationDate);
			ps.setInt(4, place);
			ps.setInt(5, position);
			ps.setString(6, link);
			ps.setInt(7, width);
			ps.setInt(8, height);
			ps.setBoolean(9, showInCentralPage);
			ps.setBoolean(10, showInStaticPages);
			// This value is not a parameter and comes from the field, so call
			// setShowNotInStaticPages first to change it.
			ps.setString(11, this.showNotInStaticPages);
			ps.setString(12, bannJS);
			ps.setInt(13, id);

			ps.executeUpdate();
    		ps.close();

    		// Categories
            PreparedStatement pDeleteCategories = pi.getConnection().prepareStatement("DELETE FROM ESHOPBANNERSCATEGORIES WHERE EBC_EBN_ID = ? AND EBC_INCLUDE = 1");
            pDeleteCategories.setInt(1, this.getId());
            pDeleteCategories.executeUpdate();
            pDeleteCategories.close();
            if ((categoryIds != null)) {
            	PreparedStatement pInsertCategories = pi.getConnection().prepareStatement("INSERT INTO ESHOPBANNERSCATEGORIES (EBC_EBN_ID, EBC_C_ID, EBC_INCLUDE) VALUES (?, ?, 1)");
            	
            	for (int i = 0; i < categoryIds.length; i++) {
	            	pInsertCategories.setInt(1, this.getId());
	            	pInsertCategories.setInt(2, categoryIds[i]);
            	
            	    pInsertCategories.addBatch();
            	}
            	pInsertCategories.executeBatch();
            	pInsertCategories.close();
        	}

    		// The banner update and the category rewrite commit together. Any SQLException before
    		// this point rolls both back.
    		pi.commitConnection();

    		// The written values are copied into the object, so a later updatePlace writes them back.
    		this.name = name;
    		this.place = place;
    		this.position = position;
    		this.width = width;
    		this.height = height;
    		this.link = link;
    		this.showInCentralPage = showInCentralPage;
    		this.showInStaticPages = showInStaticPages;
    		this.bannerJS = bannJS;
    		
    		try {
	    		// Parsing runs after the commit, so a string the database accepted but sdf rejects
	    		// leaves the row changed while this method throws.
	    		this.activationDate = sdf.parse(activationDate);
	    		this.deactivationDate = sdf.parse(deactivationDate);
    		} catch (ParseException e) {
    			throw new StoreException(e);
    		}
    		
    		// Both lists reload on next access, since the include rows were rewritten.
    		categories = null; // Force reload...
    		notInCategories = null; // Force reload...
    		
        } catch (SQLException e) {
        	pi.rollbackConnection();
            throw new StoreException(e);
        }
	}
	/**
	 * @return Returns the prodcut informer.
	 */
	public ProductInformer getPi() {
		return pi;
	}
	/**
	 * @param pi The product informer to set.
	 */
	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}
	
	
	
	/**
	 * @return true if this banner is active (its between activation and deactivation date.
	 */
	public boolean isActive() {
	    // Both bounds are exclusive: at exactly the activation or deactivation instant the banner
	    // is inactive, and so is a banner without both dates (the placeholder of createEmptyBanner).
	    Date today = new Date();
	    
	    if (getActivationDate() != null && getDeactivationDate() != null && getActivationDate().before(today) && getDeactivationDate().after(today)) {
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Inserts a binary for this banner into the DB and links it to the banner. 
	 * 
	 * @return the inserted binary.
	 * @throws StoreException
	 */
	public EshopBinary insertBinary (String filename, int type, String contentType, InputStream is) throws StoreException {

    	logger.debug("  ---> insertBinary for article with id:" + this.getId());

    	try {
    		PreparedStatement psIns = 
            	pi.getConnection().prepareStatement("INSERT INTO ESHOPBINARIES (EB_NAME, EB_TYPE, EB_CTYPE, EB_CONTENT) VALUES (?, ?, ?, EMPTY_BLOB())");

	        		psIns.setString(1, filename);
	        		// The row is always stored with type 3. The type argument only sets
	        		// articleImage, and only when it equals 1.
	        		psIns.setInt(2, EshopBinary.BANNER_TYPE);
            		psIns.setString(3, contentType);
	        
            		psIns.executeUpdate();
            		psIns.close();
            		// CURRVAL gives the value this session last drew from SEQ_EB_ID, so it
            		// identifies the new row only if the insert drew from that sequence in this
            		// session.
            		PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_EB_ID.CURRVAL FROM DUAL");
            		ResultSet rs = psSelectId.executeQuery();
            		rs.next();

				int binId = rs.getInt(1);
		        psSelectId.close();
		        logger.debug("binId = " + binId);
		
		        EshopBinary eBinary = new EshopBinary(binId);
		        
		        eBinary.setArticleId(this.id);
		        eBinary.setArticleImage(type == EshopBinary.ARTICLE_TYPE);
		        eBinary.setContentType(contentType);
		        eBinary.setName(filename);
		        eBinary.setPi(pi);
		        
		        // The blob is written before the commit, so the row, its content and the banner
		        // link commit together, and any failure rolls all three back.
		        eBinary.updateBlob(is);
		        
				PreparedStatement psUpd = pi.getConnection().prepareStatement("UPDATE ESHOPBANNERS EBN SET EBN_BINARY_ID = ? WHERE EBN_ID = ? ");
			
				psUpd.setInt(1, eBinary.getId());
				psUpd.setInt(2, this.id);
				psUpd.executeUpdate();
				psUpd.close();
				
				pi.commitConnection();
			
		        // The cached binary is not replaced, so getBinary keeps returning one loaded
		        // earlier.
		        binaryId = eBinary.getId();
		        return eBinary;
    	} catch (Exception e) {
    		pi.rollbackConnection();
        	throw new StoreException(e);
    	}
	}

	/**
	 * @return Returns the binaryId.
	 */
	public int getBinaryId() {
		return binaryId;
	}
	/**
	 * @param binaryId The binaryId to set.
	 */
	public void setBinaryId(int binaryId) {
		this.binaryId = binaryId;
	}
	/**
	 * @throws StoreException
	 */
	public void deleteBinary(int binaryId) throws StoreException {
    	try {
    		// Deletes the given binary, but the link cleared below is always this banner's,
    		// whatever id is passed. binaryId and the cached binary are not reset here.
    		PreparedStatement ps = pi.getConnection().prepareStatement("delete from ESHOPBINARIES where EB_ID = ? ");
    		ps.setInt(1, binaryId);
    		ps.executeUpdate();
    		ps.close();
    		
    		PreparedStatement psUpd = pi.getConnection().prepareStatement("UPDATE ESHOPBANNERS SET EBN_BINARY_ID = null WHERE EBN_ID = ?");
    		psUpd.setInt(1, id);
    		psUpd.executeUpdate();
    		psUpd.close();
    		
    		pi.commitConnection();
    		
    	} catch (SQLException e) {
    		pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
	/**
	 * @return Returns the showInCentralPage.
	 */
	public boolean isShowInCentralPage() {
		return showInCentralPage;
	}
	/**
	 * @param showInCentralPage The showInCentralPage to set.
	 */
	public void setShowInCentralPage(boolean showInCentralPage) {
		this.showInCentralPage = showInCentralPage;
	}
	
	/**
	 * @return Returns the bannerMode.
	 */
	public int getBannerMode() {
		return bannerMode;
	}
	/**
	 * @param bannerMode The bannerMode to set.
	 */
	public void setBannerMode(int bannerMode) {
		this.bannerMode = bannerMode;
	}
	
	/**
	 * @return Returns the bannerJS.
	 */
	public String getBannerJS() {
		return bannerJS;
	}
	/**
	 * @param bannerJS The bannerJS to set.
	 */
	public void setBannerJS(String bannerJS) {
		this.bannerJS = bannerJS;
	}
    /**
     * The product informer. 
     */
	private ProductInformer pi;
    /**
     * The Id of this banner.
     */
    private int id;
	/**
	 * The name of this banner.
	 */
	private String name;
	/**
	 * Binary to display.
	 */
	private EshopBinary binary;
	/**
	 * the binaryId
	 */
	private int binaryId;
	/**
     * The Id of the place this banner will appear.
     */
    private int place;
    /**
     * The position in the place established at place.
     */
    private int position;
	/**
	 * The link for this banner.
	 */
	private String link;
	/**
	 * Defines the activation date of this banner. The banner is shown after this date.
	 */
	private Date activationDate;
	/**
	 * The date after which this banner is not active.
	 */
	private Date deactivationDate;
	/**
	 * The width of the banner.
	 */
	private int width;
	/**
	 * The heigth of the banner.
	 */
	private int height;
	/**
	 * Whether the banner should appear on central page.
	 */
	private boolean showInCentralPage;

	/**
	 * Whether the banner should appear on static pages.
	 */
	private boolean showInStaticPages;

	/**
	 * Which static pages shouldn't appear on.
	 */
	private String showNotInStaticPages;

	/**
	 * The banner js code.
	 */
	private String bannerJS;

	/**
	 * The banner mode.
	 */
	private int bannerMode;

	private List bannerArtCategories;
	
	
	/**
	 * The list of Categories for which this banner is shown.
	 */ 
	private List categories;
	/**
	 * The list of Categories for which this banner isn't shown.
	 */ 
	private List notInCategories;
	
	// The date format to be used when handling activation and deactivation dates.
	SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm");

}

/*
 * Models one node of a product category tree that lives in database tables reached through the
 * shared connection of a ProductInformer. A category is built from a result-set row, and its
 * parent and child links are cached and filled in from the Categories registry. Attribute sets,
 * per-attribute sets and ERP category codes are loaded lazily and then cached. Public editing
 * methods check the user's rights, run their SQL on the shared connection, and then commit or roll
 * back. Package-level helpers such as updateStaticInfo, transferToCategory and updateVisibility
 * write without committing, so callers can group them into one transaction. Visibility is an
 * integer bit mask that can be combined with the masks of all descendants.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Logger;

public class Category implements PIConstants, Serializable
{
    private static final Logger logger = Logger.getLogger(Category.class);
    /**
     * Source of the connection, the current user's rights, the display language and the other
     * registries; every database method goes through it, so it must be set (by the ResultSet
     * constructor or setPi) before any of them is called.
     */
    private ProductInformer pi;
    private Vector smartLabelVector;
    /**
     * Identity of the category; equals and hashCode compare and hash only this value.
     */
    private int id;
    /**
     * Id of the parent category, where 0 marks a top-level category with no parent.
     */
    private int parent;
    private String name;
    /**
     * Position among siblings; a NULL C_ORDER column is stored as Categories.POSITION_ALWAYSLAST,
     * which the reordering, deletion and next-sibling logic treat specially.
     */
    private int order;
    private int level; 
    private Literal nameLiteral;
    private boolean isStatic;
    /**
     * The category's main attribute set, which is the ATTRIBUTESETS row with neither an attribute
     * nor a literal; it is null until getAttributeSet loads or creates it.
     */
    private AttributeSet attributeSet;
    /**
     * Maps each attribute-set-type Attribute to the AttributeSet stored for it in this category;
     * it stays null until updateAttributeSetCache first runs.
     */
    private Map attributeSetCache;
    /**
     * ERP category codes mapped to this category through ERPCATEGORIES; it is reset to null after
     * any write to that table so the next read reloads it.
     */
    private Set erpCategoriesCache;
    /**
     * Bit mask of visibility classes; getAttributeGroups and updateVisibility turn class n into
     * the bit value 1 << n (for example class 3 gives 8).
     */
    private int visibility;
    private int defLabel;
    /**
     * Number of days a product counts as new; 0, which is also what a NULL column reads as, is
     * replaced by the default in getDaysDurationNew.
     */
    private int daysDurationNew;

    public int getParent()
    {
	return parent;
    }

    public void setParent(int parent)
    {
	this.parent = parent;
    }
    public int getDefLabel()
    {
        return defLabel;
    }

    public void setDefLabel(int defLabel)
    {
        this.defLabel = defLabel;
    }
    /**
     * The id drives equals and hashCode, so changing it while the object sits in a HashSet or is
     * used as a HashMap key makes it unfindable there.
     */
    public void setId(int id)
    {
	this.id = id;
    }

    public void setName(String name)
    {
	this.name = name;
    }

    public void setNameLiteral(Literal nameLiteral)
    {
	this.nameLiteral = nameLiteral;
    }

    public void setStatic(boolean isStatic)
    {
	this.isStatic = isStatic;
    }

    public void setAttributeSet(AttributeSet attributeSet)
    {
	this.attributeSet = attributeSet;
    }

    public void setVisibility(int visibility)
    {
	this.visibility = visibility;
    }
    
    /**
     * Uses the name field directly rather than getName, so it never touches the database and
     * prints null when the name has not been resolved yet.
     */
    public String toString()
    {
        return new StringBuffer("Category [id:").append(id).append(", ")
             .append("name:").append(name).append(" ").append("]").toString();
    }

    /**
     * Leaves pi and childCategories null; setPi must be called before database access, and the
     * child list only appears once addChildCategory or initializeFieldsFromResultSet runs.
     */
    public Category()
    {
    }

    public Category(ProductInformer pi, ResultSet rs) throws SQLException, StoreException
    {
	// pi is assigned before the fields are read because initializeFieldsFromResultSet builds the
	// name Literal with it.
	this.pi = pi;
	id = rs.getInt("C_ID");
	initializeFieldsFromResultSet(rs);
    }

    // Update fields.
    public void initializeFieldsFromResultSet(ResultSet rs) throws SQLException 
    {
	parent = rs.getInt("C_PARENT");
	order = rs.getInt("C_ORDER");
	// wasNull reports on the most recently read column, so this check must stay directly after
	// reading C_ORDER; a NULL order becomes POSITION_ALWAYSLAST instead of 0.
	if (rs.wasNull())
	    order = Categories.POSITION_ALWAYSLAST;
	nameLiteral = new Literal(pi, rs.getInt("C_NAME_LIT"));
	// The name comes from the joined literal value column; if it is NULL, getName resolves it
	// later from nameLiteral in the display language.
	name = rs.getString("LV_VALUE");
	isStatic = rs.getBoolean("C_STATIC");
	level = rs.getInt("LEVEL");
	visibility = rs.getInt("C_VISIBILITY");
	defLabel = rs.getInt("C_DEFAULT_LABEL");
    daysDurationNew = rs.getInt("C_DAYS_NEW_PRODUCTS");
    // Reloading the row discards the known children; they are added back one by one through
    // addChildCategory.
    childCategories = new LinkedList();
    }
    
    public int getdefLabel(){
    	return defLabel;
    }

    public int getId()
    {
	return id;
    }

    public boolean isStatic()
    {
	return isStatic;
    }

    public Literal getNameLiteral()
    {
	return nameLiteral;
    }

    /**
     * Resolves the name lazily in the display language current at the first call and caches it, so
     * a later language change does not alter the cached name.
     */
    public String getName() throws StoreException
    {
	if (name == null) {
	    name = getNameLiteral().getValue(pi.getDisplayLanguage());
	}
	return name;
    }
    
    // return the full category path 
    public String getFullName() throws StoreException
    {
        // Walks up through getParentCategory and prepends each ancestor's name with " / ". For
        // example, Phones under Mobile under Electronics yields "Electronics / Mobile / Phones",
        // and a top-level category yields just its own name.
        StringBuffer fullName = new StringBuffer(getName());
        Category currentCategory = this;
        logger.debug(new StringBuffer("0:fullName: ")
                  .append(fullName).toString());
        while((currentCategory.getParentCategory() != null)) {
                currentCategory = currentCategory.getParentCategory();
                fullName.insert(0, " / ");
                fullName.insert(0, currentCategory.getName());
                logger.debug(new StringBuffer("x:id:")
                   .append(currentCategory.getId())
                   .append("fullName: ").append(fullName).toString());
        }
        return fullName.toString();
    }
    
    //returns full category path except from top level category
    public String getTwoLastLevelsName() throws StoreException
    {
        // Same walk as getFullName, but it returns as soon as the next ancestor is top-level, so
        // only the top level's name is left out. Electronics / Mobile / Phones gives "Mobile /
        // Phones", and A / B / C / D gives "B / C / D". A category directly under a top level, or
        // a top level itself, gives its own name only.
        StringBuffer fullName = new StringBuffer(getName());
        Category currentCategory = this;
        logger.debug(new StringBuffer("0:fullName: ")
                  .append(fullName).toString());
        while((currentCategory.getParentCategory() != null)) {
                currentCategory = currentCategory.getParentCategory();
                if (currentCategory.isTopLevel()) {
                   return fullName.toString();
                }
                fullName.insert(0, " / ");
                fullName.insert(0, currentCategory.getName());
                logger.debug(new StringBuffer("x:id:")
                   .append(currentCategory.getId())
                   .append("fullName: ").append(fullName).toString());
        }
        return fullName.toString();
    }

    public int getOrder()
    {
	return order;
    }

    public int getLevel()
    {
	return level;
    }
    public void setLevel(int level) {
    	this.level = level;
    }
    
    /**
     * Reads the cached child list without the cache refresh that getChildCategories performs
     * first.
     */
    public boolean isLeaf() throws StoreException
    {
	return childCategories.isEmpty();    
    }
    
    public boolean isTopLevel()
    {
        if (parent == 0)
            return true;
        return false;
    }
    
    /**
     * Returns null for a top-level category; otherwise the parent is looked up once in the
     * Categories registry and memoised, unless setParentCategory has already filled it.
     */
    public Category getParentCategory() throws StoreException
    {
	if (parent == 0) 
	    return null;
	if (parentCategory == null) {
	    parentCategory = pi.getCategories().getCategory(parent);
	}
	return parentCategory;
    }

    public List getChildCategories() throws StoreException
    {
        // Asks the registry to refresh its cache before reading the children, then returns a copy
        // so that callers such as getChildCategoriesWithVisibility can remove entries without
        // changing the cached list.
        pi.getCategories().updateCache();
        return new LinkedList(childCategories);
    }
    
    public List getChildEshopCategories() throws StoreException
    {
        return getChildCategoriesWithVisibility(ProductInformer.VISIBILITY_ESHOP);
    }


    /**
    * Returns a collection of all child categories whose visibility is true in the specified visibility class 
    */
    public List getChildCategoriesWithVisibility(int visibilityClass) throws StoreException
    {
    	// Filters by aggregate visibility, so a child that is hidden itself but has a descendant
    	// visible in the class is kept.
    	List results = getChildCategories();
    	Iterator i = results.iterator();
    	while (i.hasNext())
    	{
    		Category c = (Category)i.next();
    		if (!c.isThisOrChildVisible(visibilityClass))
    			i.remove();
    	}
    	return results;
    }
    
    public List getSiblings() throws StoreException
    {
	// Top-level categories take the registry's category list as their siblings; others use the
	// parent's freshly refreshed child list.
	if (parent == 0) {
	    return pi.getCategories().getCategories();
	}
	else {
	    return getParentCategory().getChildCategories();
	}
    }
    
    /**
    * Returns a collection of all siblings that are true in the specified visibility class 
    */
    public List getSiblings(int visibilityClass) throws StoreException
    {
        // Removes from the list returned by getSiblings the categories for which neither they nor
        // any descendant is visible in the class.
        List results = getSiblings();
        Iterator i = results.iterator();
        while (i.hasNext()) {
        	Category c = (Category)i.next();
        	if (!c.isThisOrChildVisible(visibilityClass)) {
        		i.remove();
        	}
        }
        return results;
    }
    
    public AttributeSet getAttributeSet() throws StoreException
    {
	// Loads the category's main set, which is the row bound to the category with no attribute and
	// no literal (groups have a literal, and per-attribute sets have an attribute). When no row
	// exists, a set is created and filled with the static attributes but not committed here. The
	// result is cached, and any failure is wrapped in StoreException.
	if (attributeSet == null) {
	    try {
		Connection conn = pi.getConnection();
		PreparedStatement ps = conn.prepareStatement("SELECT * FROM ATTRIBUTESETS WHERE AS_CATEGORY = ? AND AS_ATTRIBUTE IS NULL AND AS_LITERAL IS NULL");
		ps.setInt(1, getId());
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
		    attributeSet = new AttributeSet(pi, rs);
		}	
		else {
		    attributeSet = pi.getAttributes().createAttributeSet(this, null, null, null, null);
		    attributeSet.fillWithStaticAttributes();
		}
		ps.close();
	    }
	    catch (Exception e) {
		throw new StoreException(e);
	    }
	}
	return attributeSet;
    }
        
    public void updateAttributeSet(List data) throws Exception
    {
	// Both the general right and the category-specific right are checked before any data is
	// touched; a failed check throws before the try block, so no rollback is needed.
	pi.getUser().checkRight("editCategoryAttributeSet");
        pi.getUser().checkCategoryRight("editCategoryAttributeSet", Arrays.asList(new Category[] {this}));
	try {
	    AttributeSet attSet = getAttributeSet();
	    if (attSet == null) {
		attSet = pi.getAttributes().createAttributeSet(this, null, null, null, null);
	    }
	    // Items are written with a null visibility, while the attribute-group variant passes its
	    // own visibility.
	    attSet.doUpdateItems(data, null);
	    pi.commitConnection();
	}
	catch (Exception e) {
	    pi.rollbackConnection();
	    // Dropping the cached set after a rollback forces the next getAttributeSet to reload from
	    // the database instead of keeping in-memory state that was never committed.
	    attributeSet = null;
	    throw new StoreException(e);
	}
    }
    
    /**
     * Gets the attribute set that describes attribute values for a specific attribute
     * in this category. 
     * @param att the category attribute whose attribute set is be retrieved
     * @throws StoreException problem in the database
     */
    public AttributeSet getAttributeSet(Attribute att) throws StoreException
    {
        return getAttributeSet(att, false);
    }
    
    /**
     * Gets the attribute set that describes attribute values for a specific attribute
     * in this category. 
     * @param att the category attribute  whose attribute set is to be retrieved
     * @param refresh if set to true, the cached attribute sets are reloaded from the database.
     * If set to false, the cached copy is used when available.
     * @throws StoreException problem in the database
     */
    public AttributeSet getAttributeSet(Attribute att, boolean refresh) throws StoreException
    {
        // Only attributes of the attribute-set type have per-category sets, so any other type is
        // rejected before touching the cache.
        if (!att.getType().equals(Attributes.ATTRIBUTESET_TYPE)) {
            throw new StoreException(new StringBuffer(String.valueOf(att.getAttributeName()))
                     .append(" is not an attribute set attribute!").toString());        
        }
        try {
            // The cache is rebuilt from the database only when it has never been loaded or when
            // refresh is true.
            updateAttributeSetCache(refresh);
        }
        catch (Exception e) {
            throw new StoreException(e);
        }
        // Returns null when this category has no stored set for the attribute.
        return (AttributeSet)attributeSetCache.get(att);
    }
    
    
    public void updateAttributeSet(Attribute att, List data) throws Exception
    {
        try {
            // Looks the set up through the cache without a forced refresh and creates one bound to
            // att when none exists.
            AttributeSet attSet = getAttributeSet(att);
            if (attSet == null) {
                attSet = pi.getAttributes().createAttributeSet(this, null, att, null, null);
            }
            attSet.doUpdateItems(data, null);
            pi.commitConnection();
            // The cache is updated only after the commit, so a newly created set is found by later
            // lookups without a refresh, and a failed update leaves the cache as it was.
            attributeSetCache.put(att, attSet);
        }
        catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
    /**
     * Creates or edits a named attribute group. When attSet is null, a new literal for its name
     * and a set carrying the given visibility are created first. The names, order and items are
     * then written and committed together, so a failure in any step rolls back all of them,
     * including the creation.
     */
    public void updateAttributeSet(AttributeSet attSet, List data, Integer visibility, Map names, int order) throws Exception
    {
        pi.getUser().checkRight("editCategoryAttributeSet");
        pi.getUser().checkCategoryRight("editCategoryAttributeSet", Arrays.asList(new Category[] {this}));
        try {
            if (attSet == null) {
                Literal literal = pi.getLiterals().createLiteral();
                attSet = pi.getAttributes().createAttributeSet(this, null, null, visibility, literal);
            }
            attSet.getNameLiteral().updateValues(names);
            attSet.doUpdateOrder(order);
            attSet.doUpdateItems(data, visibility);
            pi.commitConnection();
        }
        catch(Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
        
    /**
     * Deletes the set's row and then its name literal, if it has one, in a single transaction, so
     * the literal is never removed without the row or kept after a failed delete.
     */
    public void deleteAttributeSet(AttributeSet attSet) throws Exception       
    {
        pi.getUser().checkRight("editCategoryAttributeSet");
        pi.getUser().checkCategoryRight("editCategoryAttributeSet", Arrays.asList(new Category[] {this}));
    	try {
            String sql = "DELETE FROM ATTRIBUTESETS WHERE AS_ID = ?";
            PreparedStatement ps = pi.getConnection().prepareStatement(sql);
            ps.setInt(1, attSet.getId());
            ps.executeUpdate();
            Literal literal = attSet.getNameLiteral();
            if (literal != null) {
                literal.delete();
            }
            pi.commitConnection();
    	}
    	catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
    	}     
    }
    
    /**
     * Builds a Product from each row of every product linked to this category through
     * PRODUCTCATEGORIES; the query has no ORDER BY, so the order of the result is not defined.
     */
    public Collection getProducts() throws StoreException
    {
	try {
	    Connection conn = pi.getConnection();
	    PreparedStatement ps = conn.prepareStatement("SELECT * FROM PRODUCTS WHERE P_ID IN (SELECT PC_PRODUCT FROM PRODUCTCATEGORIES WHERE PC_CATEGORY = ?)");
	    ps.setInt(1, getId());
	    ResultSet rs = ps.executeQuery();
	    LinkedList results = new LinkedList();
	    while (rs.next()) {
		results.add(new Product(pi, rs));
		logger.debug(new StringBuffer("Got product <").append(rs.getInt("P_ID")).append("> visibility : ").append(rs.getInt("P_VISIBILITY")).toString());
	    }
	    ps.close();

	    return results;
	}
	catch (Exception e) {
	    throw new StoreException(e);
	}         
    }
    
    /**
    * Returns all binaries for this category as a collection
    * of CategoryBinary instances (meta-data only, not content).
    */
    public Collection getBinaries() throws StoreException       
    {
        try {
        	Connection conn = pi.getConnection();
        	// LENGTH(CB_CONTENT) reports each blob's size without fetching its content, and the
        	// rows are ordered by id.
        	PreparedStatement ps = conn.prepareStatement("SELECT CB_ID, CB_CATEGORY, CB_NAME, CB_TYPE, LENGTH(CB_CONTENT) AS CB_SIZE FROM CATEGORYBINARIES WHERE CB_CATEGORY = ? ORDER BY CB_ID");
            ps.setInt(1, getId());
            ResultSet rs = ps.executeQuery();
            LinkedList results = new LinkedList();
            while (rs.next()) {
        		results.add(new CategoryBinary(pi, rs));
            }
            ps.close();
            return results;
        }
        catch (Exception e) {
            throw new StoreException(e);
        }         
    }
    
    /**
     * Joins the values with commas and no spaces, for inlining into an SQL IN list; for example
     * {3, 7, 9} gives "3,7,9".
     */
    public static String getSQLStringOfIntArray(int[] array) {
    	String result = "";
    	boolean first = true;
    	for (int i = 0; i < array.length; i++) {
    		if (!first){
    			result += ",";
    		}
    		result += array[i];
    		first = false;
    	}
    	return result;
    }

    /**
     * Finds products in this category whose "manufacturer" attribute literal is one of the given
     * ids, follows their product sets for the "related" attribute to the member products, and
     * returns the distinct categories of those products. Bind 1 is the "related" attribute id,
     * bind 2 this category's id and bind 3 the "manufacturer" attribute id; the manufacturer ids
     * are written into the SQL text itself.
     */
    public List getRelatedCategories(int[] manufacturers) throws StoreException
    {
    	LinkedList results = new LinkedList();
    	try {
    		String sql = new StringBuffer("select distinct  pc2.pc_category ")
    			.append("FROM  ")
    			.append("productcategories pc  ")
    			.append("join attributevals av on av.av_product = pc.pc_product  ")
    			.append("join productsets ps on ps.ps_product = pc.pc_product and ps.ps_attribute = ?  ")
    			.append("join psproducts pp ON ps.ps_id = pp.pp_productset  ")
    			.append("JOIN productcategories pc2 ON pp.pp_product = pc2.pc_product ")
    			.append("where  ")
    			.append("pc.pc_category = ?  ")
    			.append("and av.av_attribute = ?  ")
    			.append("and av.av_literalval_lit in (")
    			.append(getSQLStringOfIntArray(manufacturers))
    			.append(")")
    			.toString();

    		logger.debug(sql);

    		Connection conn = pi.getConnection();
    		PreparedStatement ps = conn.prepareStatement(sql);
    		ps.setInt(1, pi.getAttributes().getAttribute("related").getId());
    		logger.debug(new StringBuffer("related:").append(pi.getAttributes().getAttribute("related").getId()).toString());
    		ps.setInt(2, getId());
    		logger.debug(new StringBuffer("category:").append(getId()).toString());
    		ps.setInt(3, pi.getAttributes().getAttribute("manufacturer").getId());
    		logger.debug(new StringBuffer("manufacturer:").append(pi.getAttributes().getAttribute("manufacturer").getId()).toString());
    		ResultSet rs = ps.executeQuery();
    		while (rs.next()) {
    			results.add(pi.getCategories().getCategory(rs.getInt("pc_category")));
    		}
    		ps.close();
    	}
    	catch (Exception e) {
    		logger.error(e);
    		throw new StoreException(e);
    	}         
    	return results;
    }

    
    /**
     * Reads the distinct "erpCategory" text values from the products currently in this category on
     * every call, unlike getErpCategories, which reads the cached ERPCATEGORIES mapping.
     */
    public List getProductErpCategories() throws StoreException
    {
    	try {
            String sql = "SELECT DISTINCT(AV.AV_TEXTVAL) FROM CATEGORIES C JOIN PRODUCTCATEGORIES PC ON PC.PC_CATEGORY=C.C_ID LEFT JOIN ATTRIBUTEVALS AV ON AV.AV_PRODUCT=PC.PC_PRODUCT LEFT JOIN ATTRIBUTES A ON A.A_ID = AV.AV_ATTRIBUTE WHERE C.C_ID = ? AND A.A_NAME = ?";
            
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setString(2, "erpCategory");
            ResultSet rs = ps.executeQuery();
            LinkedList results = new LinkedList();
            while (rs.next()) {
            	results.add(rs.getString("AV_TEXTVAL"));
            }
            ps.close();
            return results;
    	}
    	catch (Exception e) {
    		logger.error(e);
    		throw new StoreException(e);
    	}         
    }
    
    public Collection getErpCategories() throws StoreException
    {
        // Loaded once into a HashSet, so duplicate codes collapse; setErpCategories and
        // transferErpCategories clear it after writing.
        if (erpCategoriesCache == null) {
            try {
                Connection conn = pi.getConnection();
        	    PreparedStatement ps = conn.prepareStatement("SELECT EC_ERPCAT FROM ERPCATEGORIES WHERE EC_CATEGORY = ?");
        	    ps.setInt(1, getId());
        	    ResultSet rs = ps.executeQuery();
        	    erpCategoriesCache = new HashSet();
        	    while (rs.next()) {
        	    	erpCategoriesCache.add(rs.getString("EC_ERPCAT"));
        	    }
        	    ps.close();
            }
            catch (Exception e) {
        	    throw new StoreException(e);
            }
        }
        return erpCategoriesCache;
    }
    
    /**
     * Attribute groups are the sets that have a name literal but no attribute, returned in
     * AS_ORDER order. A visibility of -1 disables filtering; otherwise the class is turned into a
     * bit, so class 3 binds 8, and a group is kept when BITAND with its visibility is non-zero.
     * Bind 2 exists only in the filtered case, so the two visibility checks must stay in step.
     */
    public List getAttributeGroups(int visibility) throws StoreException
    {
	try {
	    Connection conn = pi.getConnection();
	    StringBuffer sql = new StringBuffer();
		
	    sql.append("SELECT * FROM ATTRIBUTESETS WHERE AS_CATEGORY = ? ");
	    sql.append(" AND AS_ATTRIBUTE IS NULL AND AS_LITERAL IS NOT NULL");
	    if (visibility != -1) 
                sql.append(" AND BITAND(AS_VISIBILITY, ?) <> 0");
	    sql.append(" ORDER BY AS_ORDER");       
	    
	    PreparedStatement ps = conn.prepareStatement(sql.toString());
	    logger.debug(new StringBuffer("Binding parameter 1 to category=").append(getId()).toString());
	    ps.setInt(1, getId());
	    if (visibility != -1) {
	        logger.debug(new StringBuffer("Binding parameter 2 to visibility=").append(visibility).toString());
	        ps.setInt(2, (int)Math.pow(2,visibility));
	    }
	    ResultSet rs = ps.executeQuery();
	    List attributeGroups = new LinkedList();
	    while (rs.next()) {
	        attributeGroups.add(new AttributeSet(pi, rs));
	    }
	    ps.close();
	    return attributeGroups;
	}
	catch (Exception e) {
            logger.error(Tools.getStackTraceAsString(e), e);
	    throw new StoreException(e);
	}    
    }
    
    /**
     * Keeps the attributes of the main set that are visible in the class and, when searchableOnly
     * is true, also searchable; with searchableOnly false only visibility counts.
     */
    public List getAttributes(int visibility, boolean searchableOnly) throws StoreException
    {
        List attributelist = new LinkedList();
        List attributes = getAttributeSet().getAttributes();
        Iterator iAttributes = attributes.iterator();
        while (iAttributes.hasNext()) {
        	AttributeSet.AttributeSetItem asi = (AttributeSet.AttributeSetItem)iAttributes.next();
    		logger.debug(new StringBuffer("Got attribute ").append(asi.getAttribute().getAttributeName()).toString());
    		logger.debug(new StringBuffer(" isvisible? ").append(asi.isVisible(visibility)).toString());
    		logger.debug(new StringBuffer(" isSearchable? ").append(asi.getAttribute().isSearchable()).toString());
        	if (asi.isVisible(visibility) && (asi.getAttribute().isSearchable() || !searchableOnly)) {
            	attributelist.add(asi.getAttribute());
        	}
        }
        return attributelist;
    }
    
    public List getSearchableAttributes(int visibility) throws StoreException
    {
    	return getAttributes(visibility, true);
    }
    
    /**
     * Unlike getAttributes, a visibility of -1 skips the visibility test entirely, so every
     * quick-search item of the main set is returned.
     */
    public List getQuickSearchableAttributes(int visibility) throws StoreException
    {
        List attributelist = new LinkedList();
        List attributes = getAttributeSet().getAttributes();
        Iterator iAttributes = attributes.iterator();
        while (iAttributes.hasNext()) {
        	AttributeSet.AttributeSetItem asi = (AttributeSet.AttributeSetItem)iAttributes.next();
    		logger.debug(new StringBuffer("Got attribute ").append(asi.getAttribute().getAttributeName()).toString());
    		logger.debug(new StringBuffer(" isvisible? ").append(asi.isVisible(visibility)).toString());
        	if ((asi.isVisible(visibility) || visibility == -1) && asi.isQuicksearch()) {
            	attributelist.add(asi.getAttribute());
        	}
        }
        return attributelist;
    }    
    
    public void updateCategory(Map names, int newOrder, boolean isStatic) throws StoreException
    {
	pi.getUser().checkRight("editCategories");
	logger.debug(new StringBuffer("old order ").append(getOrder()).append(" new order ").append(newOrder).toString());
	try {
	    // The names, static flag and order are all written on the shared connection and committed
	    // once at the end, so a failure in any step rolls back all of them.
	    getNameLiteral().updateValues(names);
	    updateStaticInfo(isStatic);
	    if (newOrder != getOrder()) {
		// reorderSiblings runs before the field is assigned, so during that call this object still
		// reports its old order.
		pi.getCategories().reorderSiblings(getParentCategory(), this, newOrder);
	    }
	    this.order = newOrder;		
	    // Clears the registry cache so that sibling orders and names are reloaded on the next
	    // access.
	    pi.getCategories().clearCache();
	    pi.commitConnection();
	}
	catch (Exception e) {
	    pi.rollbackConnection();
	    throw new StoreException(e);
	}              
    }
    
    /**
     * Same reorder step as in updateCategory, but with no rights check and no commit; moveToTail
     * calls it inside delete's transaction.
     */
    private void updateOrder(int newOrder) throws StoreException, SQLException {
	if (newOrder != getOrder()) {
		pi.getCategories().reorderSiblings(getParentCategory(), this, newOrder);
	}
        this.order = newOrder;    	
    	pi.getCategories().clearCache();
    }
    
    /**
     * Extended variant that also writes the default label and the new-product day count, all
     * within the one committed transaction.
     */
    public void updateCategory(Map names, int newOrder, boolean isStatic, int defaultLabel, int days) throws StoreException
    {
	pi.getUser().checkRight("editCategories");
	logger.debug(new StringBuffer("old order ").append(getOrder()).append(" new order ").append(newOrder).toString());
	try {
	    getNameLiteral().updateValues(names);
	    updateStaticInfo(isStatic);
	    updateDefaultInfo(defaultLabel);
	    updateDaysDuration(days);
	    if (newOrder != getOrder()) {
		pi.getCategories().reorderSiblings(getParentCategory(), this, newOrder);
	    }
	    this.order = newOrder;		
	    pi.getCategories().clearCache();
	    pi.commitConnection();
	}
	catch (Exception e) {
	    pi.rollbackConnection();
	    throw new StoreException(e);
	}              
    }
 
    /**
     * Writes one column without committing; updateCategory commits or rolls back around it.
     */
    void updateStaticInfo(boolean isStatic) throws SQLException
    {
	PreparedStatement ps = pi.getConnection().prepareStatement("UPDATE CATEGORIES SET C_STATIC = ? WHERE C_ID = ?");
  	    ps.setBoolean(1, isStatic);
  	    ps.setInt(2, getId());
  	    ps.executeUpdate();
  	    ps.close();
    }
    
    /**
     * Same uncommitted single-column pattern as updateStaticInfo, for C_DEFAULT_LABEL.
     */
    void updateDefaultInfo(int defaultLabel) throws SQLException
    {
	PreparedStatement ps = pi.getConnection().prepareStatement("UPDATE CATEGORIES SET C_DEFAULT_LABEL = ? WHERE C_ID = ?");
  	    ps.setInt(1, defaultLabel);
  	    ps.setInt(2, getId());
  	    ps.executeUpdate();
  	    ps.close();
    }
    
    /**
     * Same uncommitted single-column pattern, for C_DAYS_NEW_PRODUCTS.
     */
    void updateDaysDuration(int days) throws SQLException
    {
	PreparedStatement ps = pi.getConnection().prepareStatement("UPDATE CATEGORIES SET C_DAYS_NEW_PRODUCTS = ? WHERE C_ID = ?");
  	    ps.setInt(1, days);
  	    ps.setInt(2, getId());
  	    ps.executeUpdate();
  	    ps.close();
    }
 
    
    /**
     * Moves this category to the last ordinary position among its siblings, treating the final
     * element of the sibling list as the current last one. With 4 siblings and a last one of
     * ordinary order, the target is 3; if the last one is POSITION_ALWAYSLAST, the target is 2.
     * When this category is its only sibling, nothing is moved.
     */
    private void moveToTail() throws StoreException, SQLException
    {
        List siblings = getSiblings();
        logger.debug(new StringBuffer(" => Siblings.size() = ").append(siblings.size()).toString());
        if (siblings.size() > 1) {
        	Category lastCategory = (Category)siblings.get((siblings.size()-1));
        	logger.debug(new StringBuffer(" => lastCategory.order = ").append(lastCategory.getOrder()).toString());
        	int lastIndex = ((lastCategory.getOrder() != Categories.POSITION_ALWAYSLAST) ?
                         siblings.size()-1 : siblings.size()-2);
        	logger.debug(new StringBuffer(" => lastIndex = ").append(lastIndex).toString()); 
        	updateOrder(lastIndex);
        }
    }
 
    public void delete() throws StoreException
    {
	pi.getUser().checkRight("editCategories");
	Connection conn = pi.getConnection();
	try {
            // A category already at POSITION_ALWAYSLAST skips the move; every other category is
            // shifted to the tail through reorderSiblings before its row is deleted, all in the
            // same transaction.
            if (getOrder() != Categories.POSITION_ALWAYSLAST) {
		moveToTail();
            }
            PreparedStatement ps = conn.prepareStatement("DELETE FROM CATEGORIES WHERE C_ID = ?");
            ps.setInt(1, getId());
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();		
            // The cache is cleared after the commit so that the registry drops the deleted
            // category.
            pi.getCategories().clearCache();
	}
	catch (Exception e) {
	    pi.rollbackConnection();
	    throw new StoreException(e);
	}      
    }
    
    public Category createChildCategory(int position, Map names, boolean isStatic) throws StoreException
    {
	// Clears the cache first so that the registry works from fresh data when it inserts the child
	// at the requested position.
	pi.getCategories().clearCache();
	return pi.getCategories().createCategory(this, position, names, isStatic);
    }

    /**
    * Checks the transfer right, transfers the products and commits;
    * rolls back on any failure.
    */
    public void transferToCategoryWrapper(Category toCat, Collection erpCategories) throws InsufficientRightsException, StoreException, AttributeSetMissingStaticAttributesException, SQLException
    {
    	// The right check sits inside the try block, so a refusal also triggers a rollback before
    	// it is rethrown unchanged.
    	try {
    		pi.getUser().checkRight("transferProducts");
    		transferToCategory(toCat, erpCategories);
    		pi.commitConnection();
    	}
    	catch (AttributeSetMissingStaticAttributesException e) {
    		pi.rollbackConnection();
    		throw e;
    	}
    	catch (InsufficientRightsException ire) {
    		logger.error(ire.toString());
    		pi.rollbackConnection();
    		throw ire;
    	}
    	catch (Exception e) {
    		logger.error(e.toString());
    		pi.rollbackConnection();
    		throw new StoreException(e);
    	}         
    }
    
    /**
     * Moves the products of this category that match the given ERP codes to toCat, without
     * committing. It first merges this category's main attribute set into the target's, then finds
     * the matching products with a search on the "erpCategory" attribute. Their category links are
     * moved and their modification times touched in batches, the ERP code mappings are moved, and
     * finally the stored visibility of both categories is recomputed from their new product sets.
     */
    public void transferToCategory(Category toCat, Collection erpCategories) throws StoreException, AttributeSetMissingStaticAttributesException, SQLException
    {
    	Connection conn = pi.getConnection();
    	
    	logger.debug(new StringBuffer("From category ").append(getId()).append(" to category ").append(toCat.getId()).toString());
    	AttributeSet asCatTarget = toCat.getAttributeSet();
    	AttributeSet asCatSource = getAttributeSet();
    	asCatTarget.merge(asCatSource);
    	
    	// Collect all products that match search criteria to be transfered in result tabel.
    	LinkedList terms = new LinkedList();
    	terms.add(new SearchTerm(pi.getAttributes().getAttribute("erpCategory"), true, erpCategories));
    	Reports.ReportResult res = pi.getReports().getProductListFromSearch(this, terms, -1, null, false, Reports.NO_SORT, false, 0, Reports.ALL_RESULTS, Reports.PRODUCTS_ALL);
    	 
    	PreparedStatement psProductUpdate = conn.prepareStatement("UPDATE PRODUCTS SET P_MODIFIED = SYSTIMESTAMP WHERE P_ID = ?");
    	PreparedStatement psUpdate = null;
    	try {
    	psUpdate = conn.prepareStatement("UPDATE PRODUCTCATEGORIES SET PC_CATEGORY = ? WHERE PC_PRODUCT = ? AND PC_CATEGORY = ?");
    	
    	// Binds 1 and 3 are fixed for the whole loop and only bind 2 changes per product; JDBC
    	// keeps set parameters across addBatch calls.
    	psUpdate.setInt(1, toCat.getId());
    	psUpdate.setInt(3, getId());
    	Iterator i = res.getResults().iterator();
    	while (i.hasNext()) {
    	    Reports.ProductListItem pli = (Reports.ProductListItem)i.next();
    	    logger.debug(new StringBuffer("UPDATE PRODUCTCATEGORIES SET PC_CATEGORY = ").append(toCat.getId()).append(" WHERE PC_PRODUCT = ").append(pli.getId()).append(" AND PC_CATEGORY = ").append(getId()).toString());
    	    psUpdate.setInt(2, pli.getId());
    	    psUpdate.addBatch();
    	    
    	    logger.debug(new StringBuffer("UPDATE PRODUCTS SET P_MODIFIED = SYSTIMESTAMP WHERE P_ID = ").append(pli.getId()).toString());
    	    psProductUpdate.setInt(1, pli.getId());
    	    psProductUpdate.addBatch();
    	}
    	// The category links are moved before the timestamps are touched; both batches run on the
    	// same uncommitted connection.
    	psUpdate.executeBatch();
    	psProductUpdate.executeBatch();
    	} finally {
    	if (psUpdate != null) psUpdate.close();
    	psProductUpdate.close();
    	}
    	transferErpCategories(toCat, erpCategories);
    	
    	// update visibility
    	updateVisibility();
    	// Both categories are recomputed, because the source may lose a visibility class and the
    	// target may gain one.
    	toCat.updateVisibility();
    }
    
    /**
     * For each code, the existing mapping row, matched on the code alone whatever category it
     * belongs to, is pointed at toCat; when no row was changed, a new row is inserted. The caches
     * of both categories are cleared afterwards, and nothing is committed here.
     */
    void transferErpCategories(Category toCat, Collection erpCategories) throws SQLException, StoreException
    {
    	Connection conn = pi.getConnection();

    	PreparedStatement psUpdate = conn.prepareStatement("UPDATE ERPCATEGORIES SET EC_CATEGORY = ? WHERE EC_ERPCAT = ?");
    	PreparedStatement psInsert = null;
    	try {
    	psInsert = conn.prepareStatement("INSERT INTO ERPCATEGORIES (EC_CATEGORY, EC_ERPCAT) VALUES (?, ?)");
    	Iterator i = erpCategories.iterator();
    	while (i.hasNext()) {
    	    String erpCat = (String)i.next();
    	    psUpdate.setInt(1, toCat.getId());
    	    psUpdate.setString(2, erpCat);
    	    int changed = psUpdate.executeUpdate();
    	    // If the erp category wasn't in the source category => add it
    	    if (changed == 0) {
        		psInsert.setInt(1, toCat.getId());
        		psInsert.setString(2, erpCat);
        		psInsert.executeUpdate();    	    
    	    }    	    
    	}    	    	
    	} finally {
    	if (psInsert != null) psInsert.close();
    	psUpdate.close();
    	}
    	erpCategoriesCache = null;
    	toCat.erpCategoriesCache = null;
    }
    
    public void setErpCategories(Collection newCats) throws StoreException
    {
	// Replaces the whole mapping: all rows for this category are deleted and the new set is
	// batch-inserted in one transaction. The cache is cleared only after the commit, so after a
	// rollback the cached set still matches the database.
	pi.getUser().checkRight("editErpCategories");
	try {
	    deleteFromErpCategories();
	    insertIntoErpCategories(newCats);
	    pi.commitConnection();
	    erpCategoriesCache = null;
	}
	catch (Exception e) {
	    pi.rollbackConnection();
	    throw new StoreException(e);
	} 
    }
    
    /**
     * Pulls product data for each ERP code of this category from ERP tables. The "jdbc" sync type
     * reads from a separate connection, and "views" reads from views on the main connection.
     * Existing active products get their price and code values updated, existing inactive products
     * are skipped, and missing products with status "1" are created and added to this category.
     * Insert and update counts are logged once at the end.
     */
    void syncWithErp(long time, boolean syncBackground) throws StoreException, Exception
    {
        pi.getUser().checkRight("syncWithErp");
        Connection conn     = null;
        if (pi.getSyncType().equals("jdbc")) {
            conn = pi.getSapConnection();
        } else if (pi.getSyncType().equals("views")) {
            conn = pi.getConnection();
        }
        int insertCounter   = 0;
        int updateCounter   = 0;
        
        Attribute attName               = pi.getAttributes().getAttribute("name");
        Attribute attErpCode            = pi.getAttributes().getAttribute("erpCode");
        Attribute attCosmoteErpCode     = pi.getAttributes().getAttribute("cosmoteErpCode");
        Attribute attErpCategory        = pi.getAttributes().getAttribute("erpCategory");
        Attribute attPrice              = pi.getAttributes().getAttribute("price");
        Attribute attVatCode            = pi.getAttributes().getAttribute("vatCode");
        Attribute attPayments           = pi.getAttributes().getAttribute("payments");
        Attribute attCostPrice          = pi.getAttributes().getAttribute("cost_price");
        Attribute attPriceCentral       = pi.getAttributes().getAttribute("price_central");
        Attribute attAvailability       = pi.getAttributes().getAttribute("stock");
        Attribute attAvailabilityDate   = pi.getAttributes().getAttribute("stock_date");
        Attribute attNew                = pi.getAttributes().getAttribute("new");
        Attribute attNewUntil           = pi.getAttributes().getAttribute("newUntil");
        
        PreparedStatement psSelectTwoLevels     = null;
        PreparedStatement psSelectThreeLevels   = null;
        try {
        
        // The outer joins marked (+) keep products without a matching central-price row; their
        // PRICE_CE reads as NULL, which getDouble returns as 0. The Oracle-specific
        // defineParameterType calls that follow declare every bind as a VARCHAR of up to 36
        // characters.
        if (pi.getSyncType().equals("views")) {
            psSelectTwoLevels       = conn.prepareStatement("SELECT sp.EIDOGS, sp.IDNLF, sp.STATGS, sp.PDESGS, sp.TIMMGS, sp.PURPGS, sp.VATCGS, spce.TIMMGS as PRICE_CE FROM SAP_PRODUCTS sp, SAP_PRODUCTS_CE spce WHERE sp.EIDOGS = spce.EIDOGS (+) AND sp.PCLSGS = ? AND sp.PGMJGS = ?");
            psSelectThreeLevels     = conn.prepareStatement("SELECT sp.EIDOGS, sp.IDNLF, sp.STATGS, sp.PDESGS, sp.TIMMGS, sp.PURPGS, sp.VATCGS, spce.TIMMGS as PRICE_CE FROM SAP_PRODUCTS sp, SAP_PRODUCTS_CE spce WHERE sp.EIDOGS = spce.EIDOGS (+) AND sp.PCLSGS = ? AND sp.PGMJGS = ? AND sp.PGMIGS = ?");
        } else if (pi.getSyncType().equals("jdbc")) {
            psSelectTwoLevels       = conn.prepareStatement("SELECT sp.EIDOGS, sp.IDNLF, sp.STATGS, sp.PDESGS, sp.TIMMGS, sp.PURPGS, sp.VATCGS, spce.TIMMGS as PRICE_CE FROM SAPGMP.ZGM_10_MARA sp, SAPGMP.ZGM_10_MARA_CE spce WHERE sp.EIDOGS = spce.EIDOGS (+) AND sp.PCLSGS = ? AND sp.PGMJGS = ?");
            psSelectThreeLevels     = conn.prepareStatement("SELECT sp.EIDOGS, sp.IDNLF, sp.STATGS, sp.PDESGS, sp.TIMMGS, sp.PURPGS, sp.VATCGS, spce.TIMMGS as PRICE_CE FROM SAPGMP.ZGM_10_MARA sp, SAPGMP.ZGM_10_MARA_CE spce WHERE sp.EIDOGS = spce.EIDOGS (+) AND sp.PCLSGS = ? AND sp.PGMJGS = ? AND sp.PGMIGS = ?");
        }
        ((OraclePreparedStatement)psSelectTwoLevels).defineParameterType(1, Types.VARCHAR,36);
        ((OraclePreparedStatement)psSelectTwoLevels).defineParameterType(2, Types.VARCHAR,36);
        ((OraclePreparedStatement)psSelectThreeLevels).defineParameterType(1, Types.VARCHAR,36);
        ((OraclePreparedStatement)psSelectThreeLevels).defineParameterType(2, Types.VARCHAR,36);
        ((OraclePreparedStatement)psSelectThreeLevels).defineParameterType(3, Types.VARCHAR,36);

        Iterator i          = getErpCategories().iterator();
        while (i.hasNext()) {
            String erpCategory  = (String)i.next();
            logger.debug(new StringBuffer("Syncing with category ").append(erpCategory).toString());
            // Codes are split on dots, so "A.B" runs the two-level query with PCLSGS=A and
            // PGMJGS=B, and "A.B.C" adds PGMIGS=C; codes with any other number of parts are
            // skipped.
            String[] erpCatLevels       = erpCategory.split("\\.");
            ResultSet rs;
            if (erpCatLevels.length == 3 || erpCatLevels.length == 2)
            {
                if (erpCatLevels.length == 2) {
                    psSelectTwoLevels.setString(1, erpCatLevels[0]);
                    psSelectTwoLevels.setString(2, erpCatLevels[1]);
                    rs = psSelectTwoLevels.executeQuery();
                }
                else {
                    psSelectThreeLevels.setString(1, erpCatLevels[0]);
                    psSelectThreeLevels.setString(2, erpCatLevels[1]);
                    psSelectThreeLevels.setString(3, erpCatLevels[2]);
                    rs = psSelectThreeLevels.executeQuery();
                }
                while (rs.next()) {
                    String erpCode              = rs.getString("EIDOGS");
                    String cosmoteErpCode       = rs.getString("IDNLF");
                    String status               = rs.getString("STATGS");
                    String name                 = rs.getString("PDESGS");
                    double price                = rs.getDouble("TIMMGS");
                    double costPrice            = rs.getDouble("PURPGS");
                    double priceCentral         = rs.getDouble("PRICE_CE");
                    String vatCode              = rs.getString("VATCGS");
                    try {
                        Product p   = pi.getProducts().getProduct(erpCode);
                        if (p != null) {
                            if(p.isActive()) {
                                logger.debug(new StringBuffer(" => syncing product erpCode:[")
                                    .append(p.getErpCode()).append("], id:[")
                                    .append(p.getId()).append("]").toString());
                                // Collects attribute-to-value pairs for a single
                                // updateAttributeValues call; the modification time is touched
                                // only when that call reports a change.
                                Map newValues = new HashMap();
                                newValues.put(attErpCategory, erpCategory);
                                newValues.put(attPrice, new Double(price));
                                newValues.put(attVatCode, vatCode);
                                newValues.put(attCostPrice, new Double(costPrice));
                                newValues.put(attPriceCentral, new Double(priceCentral));
                                // The IDNLF value is stored only when it is non-blank, so an
                                // existing stored value is not overwritten with blanks.
                                if (cosmoteErpCode != null && !cosmoteErpCode.trim().equals("")) 
                                    newValues.put(attCosmoteErpCode	, cosmoteErpCode);
                                
                                logger.debug(new StringBuffer("   # new product [").append(p.isNew()).append("]").toString());
                                // Expires the new flag: newUntil is parsed with sdf, and if the
                                // current time is after it, "new" is set to false. A newUntil in
                                // the past therefore clears the flag on the next sync, while a
                                // missing newUntil leaves it alone.
                                if (p.isNew()) {
                                    Date dateNow = new Date();
                                    String newUntilDateAsString = (String) p.getAttributeValue(attNewUntil);
                                    if (newUntilDateAsString != null) {
                                        Date newUntilDate = sdf.parse(newUntilDateAsString);
                                        logger.debug(new StringBuffer("   # until [").append(newUntilDateAsString).append("], dateNow [").append(sdf.format(dateNow)).append("]").toString());
                                        if (dateNow.after(newUntilDate)) {
                                            logger.debug("   # new product expired...");
                                            newValues.put(attNew, new Boolean(false));
                                        }
                                    }
                                }
                                // A payment count is filled in only when the product has none.
                                // Prices above 120 get 36 and prices above 60 get 24, so 150 gives
                                // 36, 90 gives 24 and exactly 60 gives none because the
                                // comparisons are strict.
                                if (p.getAttributeValue(attPayments) == null) {
                                    if (price > 60) {
                                        int numberOfPayments = 0;
                                        if (price > 120) 
                                            numberOfPayments = 36; 
                                        else if (price > 60)
                                            numberOfPayments = 24;
                                        
                                        if (numberOfPayments > 0)
                                            newValues.put(attPayments, new Double(numberOfPayments));
                                    }
                                }
                                if (p.updateAttributeValues(newValues)) {
                                    p.updateModified();
                                }
                                updateCounter++;
                            }
                            // Any existing product, active or not, ends here, so only codes with
                            // no product at all reach the creation branch.
                            continue;
                        }

                        if (status.equals("1")) {
                            Map newValues = new HashMap();
                            Map namesMap = new HashMap();
                            // New products get only a Greek name, keyed by the "el" language, with
                            // availability "N" and a single-space availability date as initial
                            // values.
                            namesMap.put(pi.getLanguages().getLanguage("el"), name);
                            newValues.put(attName, namesMap);
                            newValues.put(attErpCode, erpCode);
                            newValues.put(attErpCategory, erpCategory);
                            newValues.put(attPrice, new Double(price));                         
                            newValues.put(attVatCode, vatCode);
                            newValues.put(attCostPrice, new Double(costPrice));
                            newValues.put(attPriceCentral, new Double(priceCentral));
                            newValues.put(attAvailability, "N");
                            newValues.put(attAvailabilityDate, " ");
                            if (cosmoteErpCode != null && !cosmoteErpCode.trim().equals("")) 
                                newValues.put(attCosmoteErpCode	, cosmoteErpCode);
                            if (price > 60) {
                                int numberOfPayments = 0;
                                if (price > 120) 
                                    numberOfPayments = 36; 
                                else if (price > 60)
                                    numberOfPayments = 24;

                                if (numberOfPayments > 0)
                                    newValues.put(attPayments, new Double(numberOfPayments));
                            }
                            // The product is created with the collected values and then linked to
                            // this category, which counts as one insert.
                            p = pi.getProducts().doCreateProduct(newValues, 0);
                            p.doAddToCategory(this);
                            insertCounter++;
                        }
                    } catch (DuplicateErpCodeException e) {
                        logger.error(e);
                    }
                }
                rs.close();
            }
        }
        // Logged once after all codes are processed and still inside the try block, so the
        // statements are closed afterwards even if logging fails.
        pi.insertSyncLogMessage(time, getId(), syncBackground, insertCounter, updateCounter);
        
        } finally {
        if (psSelectTwoLevels != null) psSelectTwoLevels.close();
        if (psSelectThreeLevels != null) psSelectThreeLevels.close();
        }
    }

    private void deleteFromErpCategories() throws SQLException
    {
	Connection conn = pi.getConnection();
	// Uncommitted helper; setErpCategories pairs it with insertIntoErpCategories in one
	// transaction.
	PreparedStatement ps = conn.prepareStatement("DELETE FROM ERPCATEGORIES WHERE EC_CATEGORY = ?");
	ps.setInt(1, getId());
	ps.executeUpdate();
	ps.close();
    }

    private void insertIntoErpCategories(Collection newCategs) throws SQLException
    {
	Connection conn = pi.getConnection();
	PreparedStatement ps = conn.prepareStatement("INSERT INTO ERPCATEGORIES (EC_CATEGORY, EC_ERPCAT) VALUES (?,?)");
	// The category id is bound once and kept for every batched row; only the code changes per row.
	ps.setInt(1, getId());
	Iterator i = newCategs.iterator();
	while (i.hasNext()) {
	    String newCateg = (String)i.next();
	    ps.setString(2, newCateg);
	    ps.addBatch();
	}
	ps.executeBatch();
	ps.close();
    }
        
    /**
     * Inserts the row with an empty blob, then reads SEQ_CB_ID.CURRVAL on the same connection to
     * learn the new id, relying on the insert having drawn from that sequence in this session. The
     * binary is then loaded through the registry, its content written and everything committed
     * together.
     */
    public CategoryBinary createBinary(String name, BinaryData data) throws StoreException
    {
    	try {
    	    Connection conn = pi.getConnection();
    	    PreparedStatement psInsertBinary = conn.prepareStatement(
    	    "INSERT INTO CATEGORYBINARIES (CB_CATEGORY, CB_NAME, CB_TYPE, CB_CONTENT) VALUES (?,?,?,EMPTY_BLOB())");
    	    psInsertBinary.setInt(1, getId());
    	    psInsertBinary.setString(2, name);
    	    psInsertBinary.setString(3, data.getType());
    	    psInsertBinary.executeUpdate();
    	    psInsertBinary.close();
    	    PreparedStatement psGetId = conn.prepareStatement("SELECT SEQ_CB_ID.CURRVAL FROM DUAL");
    	    ResultSet rs = psGetId.executeQuery();
    	    rs.next();
    	    int newId = rs.getInt(1);
    	    psGetId.close();
    	    CategoryBinary b = pi.getCategories().getBinary(newId);
    	    b.updateContent(data.getContent());
    	    pi.commitConnection();
    	    return b;
    	}
    	catch (Exception e) {
    	    pi.rollbackConnection();
    	    throw new StoreException(e);    	    
    	}
    }

    //////////////////////////////////////////
    //
    // Code for improving performance; package protected only
    // to be accessed in Categories class
    //
    //////////////////////////////////////////
    private Category parentCategory;
    private List childCategories;    
    /**
     * Lets the registry supply the parent directly so that getParentCategory needs no lookup.
     */
    void setParentCategory(Category c)
    {
	parentCategory = c;	
    }
    
    /**
     * Creates the list on first use and ignores a child already present; membership uses equals,
     * so it is by id.
     */
    void addChildCategory(Category c) throws StoreException
    {
	if (childCategories == null) {
	    childCategories = new LinkedList();
	}
	if (!childCategories.contains(c)) {
	    childCategories.add(c);
	}
    }

    /**
     * Changes only the in-memory order; nothing is written to the database.
     */
    public void setOrder(int newOrder)
    {
	order = newOrder;
    }
    
    private void updateAttributeSetCache() throws SQLException, StoreException
    {
        updateAttributeSetCache(false);
    }
    /**
     * Rebuilds the map from every row bound to this category that has an attribute, resolving both
     * the attribute and the set through the Attributes registry. A refresh replaces the map
     * entirely, so entries added with put since the last load are replaced by database state.
     */
    private void updateAttributeSetCache(boolean refresh) throws SQLException, StoreException
    {    
        if (attributeSetCache == null || refresh) {
            attributeSetCache = new HashMap();
            PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ATTRIBUTESETS WHERE AS_CATEGORY = ? AND AS_ATTRIBUTE IS NOT NULL");
            ps.setInt(1, getId());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Attribute att = pi.getAttributes().getAttribute(rs.getInt("AS_ATTRIBUTE")); 
                AttributeSet attSet = pi.getAttributes().getAttributeSet(rs.getInt("AS_ID"));
                attributeSetCache.put(att, attSet);
            }
            ps.close();
        }
    
    }
    
    /**
     * @return true if the specified category is an ancestor of this category.
     */
    public boolean isAncestorOf(Category category) throws StoreException
    {
        if (this.equals(category))
        	return false;
        Category cat = this;
    	while (!cat.isTopLevel()) {
    		if (cat.getParentCategory().equals(category))
    			return true;
    		cat = cat.getParentCategory();
    	}
        return false;
    }
    
    /**
     * Comparison operator.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && (obj instanceof Category)) {
            if (((Category)obj).getId() == this.getId())
                return true;
            return false;
        }
        else return super.equals(obj);
    }

    /**
     * Hashes the id alone, consistent with equals.
     */
    public int hashCode()
    {
        return (new Integer(this.getId())).hashCode();
    }

    /**
    * Checks whether this category's own visibility has the bit of the specified
    * visibility class set.
    * @param visibilityClass
    */
    public boolean isVisible(int visibilityClass)
    {
        logger.debug(new StringBuffer("Id: ").append(getId()).append(" Visibility: ").append(visibility).append(" Class: ").append(visibilityClass).toString());
        return Tools.isBitSet(visibility, visibilityClass);
    }
    
    /**
     * A static category additionally gets bit value 2; for example, visibility 1 on a static
     * category returns 3.
     */
    public int getVisibility() 
    {
       if (this.isStatic()) 
            return visibility | 2;
        return visibility;
    }
    
    /**
     * Gets the aggregate visibility, that is all visibility classes that are valid for this
     category or one of its child categories.
     * @throws StoreException
     */
    public int getAggregateVisibility() throws StoreException
    {
        int result = getVisibility();
        logger.debug(new StringBuffer("Category ").append(getId()).append(" initial visibility ").append(result).toString());
        Iterator iChildren = getChildCategories().iterator();
        while (iChildren.hasNext()) {
            Category child = (Category)iChildren.next();
            int childVis = child.getAggregateVisibility();
            result |= childVis;
            logger.debug(new StringBuffer(" Category ").append(getId()).append(" child ").append(child.getId()).append(" adding visibility ").append(childVis).append(" total ").append(result).toString());
        }
        return result;
    }
    
    /**
     * True when this category or any descendant has the class's bit set.
     */
    public boolean isThisOrChildVisible(int visibilityClass) throws StoreException
    {
        return Tools.isBitSet(getAggregateVisibility(), visibilityClass);  
    }
    
    /**
     * Returns the attribute stored for this category and attribute set, or null when no
     * TOPATTRIBUTES row exists.
     */
    public Attribute getTopAttribute(Attribute attributeSet) throws StoreException
    {
    	try {
	    	PreparedStatement psSelect = pi.getConnection().prepareStatement("SELECT TA_ATTRIBUTE FROM TOPATTRIBUTES WHERE TA_CATEGORY = ? AND TA_ATTRIBUTESET = ?");
			psSelect.setInt(1, getId());
			psSelect.setInt(2, attributeSet.getId());
			ResultSet rs = psSelect.executeQuery();
			Attribute result = null;
			if (rs.next()) {
				result = pi.getAttributes().getAttribute(rs.getInt("TA_ATTRIBUTE"));
			}
			psSelect.close();
			return result;
    	}
	    catch (Exception e) {
	    	throw new StoreException(e);
    	}
	}
	    
	/**
	 * A null attribute deletes the stored choice; otherwise an update is tried first and a row is
	 * inserted only when the update changed nothing. The result is committed.
	 */
	public void updateTopAttribute(Attribute attributeSet, Attribute attribute) throws StoreException
	{
		try {
		    PreparedStatement psUpdate = pi.getConnection().prepareStatement("UPDATE TOPATTRIBUTES SET TA_ATTRIBUTE = ? WHERE TA_CATEGORY = ? AND TA_ATTRIBUTESET = ?");
		    PreparedStatement psInsert = pi.getConnection().prepareStatement("INSERT INTO TOPATTRIBUTES (TA_CATEGORY, TA_ATTRIBUTESET, TA_ATTRIBUTE) VALUES (?,?,?)");
		    PreparedStatement psDelete = pi.getConnection().prepareStatement("DELETE FROM TOPATTRIBUTES WHERE TA_CATEGORY = ? AND TA_ATTRIBUTESET = ?");
		    if (attribute == null) {
				psDelete.setInt(1, getId());
				psDelete.setInt(2, attributeSet.getId());
				psDelete.executeUpdate();
			}
		    else {
				psUpdate.setInt(1, attribute.getId());
				psUpdate.setInt(2, getId());
				psUpdate.setInt(3, attributeSet.getId());
				int updates = psUpdate.executeUpdate();
				if (updates == 0) {
				    psInsert.setInt(1, getId());
				    psInsert.setInt(2, attributeSet.getId());
				    psInsert.setInt(3, attribute.getId());
				    psInsert.executeUpdate();
				}
			}
		    psDelete.close();
		    psUpdate.close();
		    psInsert.close();
		    pi.commitConnection();
		}
		catch (Exception e) {
		    pi.rollbackConnection();
		    throw new StoreException(e);
		}
	}
	
    /**
     * Commits deleteProducts as one unit and rolls back on any failure.
     */
    public void deleteProductsWrapper() throws StoreException, SQLException
    {
    	try {
        	deleteProducts();
        	pi.commitConnection();
    	}
    	catch (Exception e) {
    	    pi.rollbackConnection();
    	    throw new StoreException(e);
    	}         
    }
    
    /**
     * Deletes every product linked to this category in one statement. The ids are joined into an
     * IN list, so products 4 and 8 give "DELETE FROM PRODUCTS WHERE P_ID IN (4,8)". Nothing is
     * committed here.
     */
    public void deleteProducts() throws StoreException, SQLException
    {
    	pi.getUser().checkRight("deleteProduct");
    	Connection conn = pi.getConnection();
    	logger.debug("Removing category Products");
    	Collection products = getProducts();
    	// An empty IN () list is invalid SQL; nothing to delete
    	if (products.isEmpty())
    		return;
    	StringBuffer sqlDeleteFromProducts = new StringBuffer();
    	sqlDeleteFromProducts.append("DELETE FROM PRODUCTS WHERE P_ID IN (");
    		
    	int idx = 0;
		Iterator i = products.iterator();
		while (i.hasNext()) {
		    Product p = (Product)i.next();
		    sqlDeleteFromProducts.append(p.getId());
		    // The comma is added after every id except the last, which is detected by comparing
		    // the running index with the collection size.
		    if (idx < products.size()-1) 
		    	sqlDeleteFromProducts.append(",");
		    idx++;
		}
    	sqlDeleteFromProducts.append(")");
		logger.debug(sqlDeleteFromProducts.toString());
		PreparedStatement psDel = conn.prepareStatement(sqlDeleteFromProducts.toString());
    	psDel.executeUpdate();
    	psDel.close();
    }
    
    void updateVisibility() throws SQLException
    {
        // Update category's visibility this way:
        // for each visibility flag if at least one product in this category 
        // has the flag set, update category's visibility with the flag set 
        Connection conn = pi.getConnection();
    
        StringBuffer sql = new StringBuffer("update categories set c_visibility = ");
        // Each listed flag becomes a bit (flag 2 gives 4) and contributes a decode term: the
        // subquery finds at most one product of this category with that bit set, so its result is
        // a single value, and decode turns no row into 0 and a found product into the bit. With
        // flags {0, 2} and one product whose visibility is 5, the sum is 1 + 4 = 5; when the flags
        // are distinct bits, the sum equals their OR.
        for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
            int flag =  (1 << ProductInformer.VISIBILITY_FLAGS[i]);
            sql.append(new StringBuffer("decode((select p_id from productcategories join products on pc_product = p_id where pc_category = c_id and bitand(p_visibility,").append(flag).append(") <> 0 and rownum < 2), null, 0, ").append(flag).append(") ").toString());
            if (i < ProductInformer.VISIBILITY_FLAGS.length-1)
                sql.append("+ ");
        }
        sql.append("where c_id = ?");
        logger.debug(sql.toString());
    
        PreparedStatement psUpdateCategoryVisibility = conn.prepareStatement(sql.toString());
        psUpdateCategoryVisibility.setInt(1, getId());
        psUpdateCategoryVisibility.executeUpdate();
        
        psUpdateCategoryVisibility.close();
    }
    /**
     * Public, committed form of updateVisibility, with a rollback on failure.
     */
    public void syncCategoryVisibility() throws StoreException
    {
        try {
            updateVisibility();
            pi.commitConnection();
        }
        catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
    
    /**
     * Runs a product search limited to this category and the given ERP code, fetching only the
     * "name" attribute, and reports whether at least one product matched.
     */
    public boolean isErpCategoryWithProducts(String erpCategory) throws StoreException
    {
        List fetchattributes = new LinkedList();
        fetchattributes.add(pi.getAttributes().getAttribute("name"));
        Attribute erpCatAttr = pi.getAttributes().getAttribute("erpCategory");
        SearchTerm st = new SearchTerm(erpCatAttr, erpCategory);
        List sTerms = new LinkedList();
        sTerms.add(st);
        Reports.ReportResult result = pi.getReports().getProductListFromSearch(this, sTerms, -1, fetchattributes, false, 0, false, 0, Reports.ALL_RESULTS, Reports.PRODUCTS_ALL);
    
        if (result.getNumberOfResults() > 0)
            return true;
    
        return false;
    }
    /**
     * Looks among the siblings for the one whose order is exactly one higher, so order 2 finds the
     * sibling with order 3; a category at POSITION_ALWAYSLAST, or one with no such sibling, gets
     * null.
     */
    public Category getNextSiblingIfAvailable() throws StoreException
    {
        Category nextCategory = null;
        
        if (this.order == Categories.POSITION_ALWAYSLAST) {
            return nextCategory;
        }
        
        for (Iterator i = getSiblings().iterator(); i.hasNext();) {
            Category tmpCat = (Category) i.next();
            if (tmpCat.order == this.order + 1) {
                return tmpCat;
            }
        }
        
        return nextCategory;
    }

    /**
     * Applies the same filter as getAttributes with searchableOnly false, without its debug
     * logging.
     */
    public List getCategoryAttributes(int visibilityClass) throws StoreException {
        List attributes = new LinkedList();
        for (Iterator i = getAttributeSet().getAttributes().iterator(); i.hasNext();) {
            AttributeSet.AttributeSetItem asi = (AttributeSet.AttributeSetItem) i.next();
            if (asi.isVisible(visibilityClass)) {
    		    attributes.add(asi.getAttribute());
            }
        }
        return attributes;
    }

    public ProductInformer getPi()
    {
        return pi; 
    }

    /**
     * Required after the no-argument constructor, because every database method reaches the
     * connection through pi.
     */
    public void setPi(ProductInformer pi)
    {
            this.pi = pi;    
    }

    /**
     * A stored 0 falls back to DEFAULT_DAYS_FOR_NEW_PRODUCT, inherited through PIConstants, so
     * callers never receive 0.
     */
    public int getDaysDurationNew() {
        if(daysDurationNew == 0)
            return DEFAULT_DAYS_FOR_NEW_PRODUCT;
        return daysDurationNew;
    }

    public void setDaysDurationNew(int daysDurationNew) {
        this.daysDurationNew = daysDurationNew;
    }
}

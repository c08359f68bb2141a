/*
 * Wraps one USERS row as an admin user and answers whether that user holds a named right on a
 * category or on any of its ancestors. Rights are loaded once per object, on the first
 * hasCategoryRight call, into a map from category to a set of right strings. Later calls reuse
 * that map whatever link name they pass. The setters change only the in-memory fields.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class reflects the admin user
 */

public class PreorderAdminUser{
    private static final org.apache.log4j.Logger logger;
    ProductInformer pi;
    private int id;
    private String username;
    private String password;
    private String fullname;
    private String email;
    /**
     * Null until first loaded, and reset to null if loading fails. Keys are the Category objects
     * returned by pi.getCategories().getCategory, so lookups rely on how Category compares for
     * equality.
     */
    private Map categoryRightsCache;
    
    /**
     * Constructs a new PreorderAdminUser object from the supplied ResultSet.
     * @param pi
     * @param rs
     * @throws SQLException
     */
    PreorderAdminUser(ProductInformer pi, ResultSet rs) throws SQLException {
        logger.debug("...within");
        this.pi = pi;
        this.id = rs.getInt("U_ID");
        this.username = rs.getString("U_NAME");
        this.password = rs.getString("U_PASSWORD");
        this.fullname = rs.getString("U_FULLNAME");
        this.email = rs.getString("U_EMAIL");
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getPassword() {
        return password;
    }
    
    /**
     * Sets a new password on this object.
     * @param password The new password.
     */
    public void setPassword (String password) {
        this.password = password;
    }
    
    public String getUsername() {
        return username;
    }
    
    /**
     * Sets a new user name on this object.
     * @param username
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getFullname() {
        return fullname;
    }
    
    /**
     * Sets a new full name on this object.
     * @param fullname The new full name.
     */
    public void setFullname(String fullname) {
        this.fullname = fullname;
    }
    
    /**
     * Walks from cat up through getParentCategory and stops at the first category whose set holds
     * the right, or when the parent is null. A right granted on a parent therefore makes its
     * children return true. cat must not be null, because the loop calls getParentCategory on it
     * at least once.
     */
    public boolean hasCategoryRight(String right, Category cat,String dblink)
    throws StoreException {
        updateCategoryRightsCache(dblink);
        boolean result = false;
        do {
            result = categoryRightsCache.containsKey(cat) && ((Collection)categoryRightsCache.get(cat)).contains(right);
            cat = cat.getParentCategory();
        } while (cat != null && !result);
        
        return result;
    }
    
    private void updateCategoryRightsCache(String dblink)
    throws StoreException {
        if (categoryRightsCache == null) {
            categoryRightsCache = new HashMap();
            PreparedStatement psSelectRights = null;
            try {
                // The link name is spliced into both table names as table@link, so the rights and
                // group tables are read through the same link.
                psSelectRights = pi.getConnection().prepareStatement(
                         new StringBuffer("SELECT * FROM CATEGORYRIGHTS@")
                        .append(dblink)
                        .append(" WHERE CR_GROUP IN (SELECT UG_GROUP FROM USERGROUPS@")
                        .append(dblink)
                        .append(" WHERE UG_USER = ?) ORDER BY CR_CATEGORY").toString());
                psSelectRights.setInt(1, this.getId());
                ResultSet rs = psSelectRights.executeQuery();
                Set rights = new HashSet();
                // Rows are ordered by CR_CATEGORY, so each category's rights arrive together, and
                // the set is stored whenever the id changes; 0 means no row has been read yet. For
                // example, rows (5,A),(5,B),(7,C) give 5 mapped to {A,B} and 7 mapped to {C}.
                int lastCategory = 0;
                while (rs.next())
                {
                    int catId = rs.getInt("CR_CATEGORY");
                    if (lastCategory != 0 && lastCategory != catId)
                    {
                        categoryRightsCache.put(pi.getCategories().getCategory(lastCategory), rights);
                        rights = new HashSet();
                    }
                    lastCategory = catId;
                    rights.add(rs.getString("CR_RIGHT"));
                }
                // Stores the last group. With no rows the map stays empty but not null, so it is
                // not queried again.
                if (lastCategory != 0)
                {
                    categoryRightsCache.put(pi.getCategories().getCategory(lastCategory), rights);
                }
            } catch (Exception e) {
                // Dropping the partly filled map makes the next call retry the whole load.
                categoryRightsCache = null;
                throw new StoreException(e);
            } finally {
                Tools.closeQuietly(psSelectRights);
            }
        }
    }
    
    
    static Class preorderAdminUserClass;
    static {
        // Resolves the class by name to create this class's log4j logger; a failed lookup surfaces
        // as NoClassDefFoundError.
        Class clz = preorderAdminUserClass;
        if (clz==null) {
            try {
                clz = Class.forName("gr.obdarix.pi.PreorderAdminUser");
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
            preorderAdminUserClass=clz;
        }
        logger = org.apache.log4j.Logger.getLogger(clz);
    }
}

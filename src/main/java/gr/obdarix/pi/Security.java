package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility for security checking
 */
public class Security {

    /**
     * Administrator privilege string, allows everything
     */
    public static final String PRIVILEGE_EVERYTHING = "everything";
    /**
     * Administrator privilege string, allows access to administration pages
     */
    public static final String PRIVILEGE_ADMIN_ACCESS = "adminAccess";
    /**
     * Administrator privilege string, allows editing products
     */
    public static final String PRIVILEGE_EDIT_PRODUCTS = "editProduct";
    /**
     * Administrator privilege string, allows deleting products
     */
    public static final String PRIVILEGE_DELETE_PRODUCT = "deleteProduct";
    /**
     * Administrator privilege string, allows relating products
     */
    public static final String PRIVILEGE_RELATE_PRODUCTS = "relateProducts";
    /**
     * Administrator privilege string, allows modifiying categories
     */
    public static final String PRIVILEGE_EDIT_CATEGORIES = "editCategories";
    /**
     * Administrator privilege string, allows changing a category's attribute set
     */
    public static final String PRIVILEGE_EDIT_CATEGORY_ATTRIBUTESET = "editCategoryAttributeSet";
    /**
     * Administrator privilege string, allows using the erp category editor
     */
    public static final String PRIVILEGE_EDIT_ERP_CATEGORIES = "editErpCategories";
    /**
     * Administrator privilege string, allows using the static category editor
     */
    public static final String PRIVILEGE_EDIT_STATIC_CATEGORIES = "editStaticCategories";
    /**
     * Administrator privilege string, allows transfer of products by in the administration interface
     */
    public static final String PRIVILEGE_TRANSFER_PRODUCTS = "transferProducts";
    /**
     * Administrator privilege string, allows synchronization of products with the ERP
     */
    public static final String PRIVILEGE_SYNC_WITH_ERP = "syncWithErp";
    /**
     * Administrator privilege string, allows editing the Attribute definitions
     */
    public static final String PRIVILEGE_EDIT_ATTRIBUTES = "editAttributes";
    /**
     * Administrator privilege string, allows editing the ProductSet definitions
     */
    public static final String PRIVILEGE_EDIT_PRODUCTSETS = "editProductSets";
    /**
     * Administrator privilege string, allows access to the attribute value logs from the ProductStatusEditor
     */
    public static final String PRIVILEGE_ATTRIBUTE_LOG = "attributeLog";
    /**
     * Administrator privilege string, allows viewing the Infokiosk-style product XML
     */
    public static final String PRIVILEGE_INFOKIOSK_XML = "infokioskXML";
    /**
     * Administrator privilege string, allows users to change their password
     */
    public static final String PRIVILEGE_CHANGE_PASSWORD = "changePassword";
    /**
     * Administrator privilege string, allows editing the other users
     */
    public static final String PRIVILEGE_EDIT_USERS = "editUsers";
    /**
     * Administrator privilege string, allows editing the user groups
     */
    public static final String PRIVILEGE_EDIT_GROUPS = "editGroups";
    /**
     * Administrator privilege string, allows e-shoping (for the visual editor)
     */
    public static final String PRIVILEGE_ESHOP_ADMIN = "eshopAdmin";
    /**
     * Administrator privilege string, allows e-shoping (for the visual editor)
     */
    public static final String PRIVILEGE_ESHOP_ADMIN_PLUS = "eshopAdminPlus";
    /**
     * Administrator privilege string, allows e-shoping (for the visual editor)
     */
    public static final String PRIVILEGE_ESHOP_DTL = "eshopDTL";
    /**
     * Administrator privilege string, allows e-shoping (for the visual editor)
     */
    public static final String PRIVILEGE_ESHOP_PREORDER = "eshopPREORDER";

    private ProductInformer pi;

    Security(ProductInformer store) {
        this.pi = store;
    }

    /**
     * Returns the security rights checked by administratros for the user groups
     *
     * @return a List of Strings representing the rights
     */
    public List getGroupCategoryRights() {
        ArrayList results = new ArrayList();
        results.add( PRIVILEGE_EDIT_PRODUCTS );
        results.add( PRIVILEGE_DELETE_PRODUCT );
        results.add( PRIVILEGE_RELATE_PRODUCTS );
        results.add( PRIVILEGE_EDIT_CATEGORIES );
        results.add( PRIVILEGE_EDIT_CATEGORY_ATTRIBUTESET );
        results.add( PRIVILEGE_EDIT_ERP_CATEGORIES );
        results.add( PRIVILEGE_EDIT_STATIC_CATEGORIES );
        results.add( PRIVILEGE_TRANSFER_PRODUCTS );
        results.add( PRIVILEGE_SYNC_WITH_ERP );
        return results;
    }

    User authenticate(String userName, String password) throws StoreException, AuthenticationException, UserNameExpirationException {
        User result = null;
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement( "SELECT * FROM USERS WHERE U_NAME = ? AND U_PASSWORD = ?" );
            ps.setString( 1, userName );
            ps.setString( 2, password );
            ResultSet rs = ps.executeQuery();
            if ( rs.next() ) {
                result = new User( pi, rs, null );
            }
            ps.close();
        } catch ( Exception e ) {
            throw new StoreException( e );
        }
        if ( result==null ) {
            throw new AuthenticationException();
        }
        if (result.getExpiration()==null && !result.getName().equals("root"))
            throw new StoreException("user has no expiration date!");
        if (result.getExpiration()!=null && result.getExpiration().before(new Date()))
            throw new UserNameExpirationException();
        return result;
    }

    /**
     * Creates a new user
     *
     * @param name User name
     * @param password the clear text password
     * @param expiration expiration date, can be null
     * @param language preferable language
     * @param fullName full name of the user or null
     * @param email e-mail, or null
     * @param phone string phone, or null
     * @param groups the user's groups
     * @param resultsPerPage preferable results per page
     * @return the new User
     * @throws StoreException on error, or if the current user decks the rights to edit users
     * @see Security#PRIVILEGE_EDIT_USERS
     */
    public User createUser( String name, String password, Date expiration, Language language, String fullName, String email, String phone, int resultsPerPage, List groups ) throws StoreException {
		pi.getUser().checkRight(Security.PRIVILEGE_EDIT_USERS);
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psInsert = conn.prepareStatement( "INSERT INTO USERS (U_NAME, U_PASSWORD, U_EXPIRATION, U_LANGUAGE, U_FULLNAME, U_EMAIL, U_PHONE, U_RESULTSPERPAGE) VALUES (?,?,?,?,?,?,?,?)" );
            try {
                psInsert.setString( 1, name );
                psInsert.setString( 2, password );
                if (expiration!=null)
                    psInsert.setDate( 3, new java.sql.Date( expiration.getTime() ) );
                else
                    psInsert.setNull(3, Types.DATE);
                psInsert.setInt( 4, language.getId() );
                psInsert.setString( 5, fullName );
                psInsert.setString( 6, email );
                psInsert.setString( 7, phone );
                psInsert.setInt( 8, resultsPerPage );
                psInsert.executeUpdate();
            } finally {
                psInsert.close();
            }
            PreparedStatement psSelectNewId = conn.prepareStatement( "SELECT SEQ_U_ID.CURRVAL FROM DUAL" );
            int newId;
            try {
                ResultSet rs = psSelectNewId.executeQuery();
                rs.next();
                newId = rs.getInt( 1 );
            } finally {
                psSelectNewId.close();
            }

            User result = getUser( newId );

            result.updateGroups(groups);

            pi.commitConnection();

            return result;

        } catch ( Exception e ) {
            pi.rollbackConnection();
            throw new StoreException( e );
        }
    }

    /**
     * Creates a new group for the user administration
     *
     * @param name the group's name
     * @param description a description
     * @param rights a collection ofStrings with Security.rights, or null
     * @param categoryRights category rights of the group, or null
     * @return the new Group
     * @throws StoreException on error, or if the current user decks group editing privileges
     */
    public Group createGroup( String name, String description, Collection rights, Map categoryRights ) throws StoreException {
		pi.getUser().checkRight(Security.PRIVILEGE_EDIT_GROUPS);
        Connection conn = pi.getConnection();
        try {
            PreparedStatement psInsert = conn.prepareStatement( "INSERT INTO GROUPS (G_NAME, G_DESCRIPTION) VALUES (?,?)" );
            try {
                psInsert.setString( 1, name );
                psInsert.setString( 2, description );
                psInsert.executeUpdate();
            } finally {
                psInsert.close();
            }
            PreparedStatement psSelectNewId = conn.prepareStatement( "SELECT SEQ_G_ID.CURRVAL FROM DUAL" );
            int newId;
            try {
                ResultSet rs = psSelectNewId.executeQuery();
                rs.next();
                newId = rs.getInt( 1 );
            } finally {
                psSelectNewId.close();
            }
            Group result = getGroup( newId );
            if(rights!=null)
                result.updateRights( rights );
            if ( categoryRights!=null )
                result.updateCategoryRights( categoryRights, null );
            pi.commitConnection();
            return result;
        } catch ( Exception e ) {
            pi.rollbackConnection();
            throw new StoreException( e );
        }
    }

    /**
     * Returns a user
     *
     * @param id user's id
     * @return a User, or null if there is none with this id
     * @throws StoreException on error
     */
    public User getUser( int id ) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psSelect = conn.prepareStatement( "SELECT * FROM USERS WHERE U_ID = ?" );
            psSelect.setInt( 1, id );
            ResultSet rs = psSelect.executeQuery();
            User result = null;
            while ( rs.next() ) {
                result = new User( pi, rs, null );
            }
            psSelect.close();
            return result;
        } catch ( Exception e ) {
            throw new StoreException( e );
        }

    }

    /**
     * Returns the collection of all defined users
     *
     * @return a Collection of User objects
     * @throws StoreException on error
     * @see User
     */
    public Collection getUsers() throws StoreException {

        try {
            Connection conn = pi.getConnection();

            StringBuffer query = new StringBuffer("SELECT * FROM USERS");
            PreparedStatement ps = conn.prepareStatement(query.toString());
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                User u = new User(pi, rs, null);
                results.add(u);
            }
            ps.close();
            return results;
        } catch ( Exception e ) {
            throw new StoreException( e );
        }
    }

    /**
     * Returns the collection of all defined user groups
     *
     * @return a Collection of Group objects
     * @throws StoreException on error
     * @see Group
     */
    public Collection getGroups() throws StoreException {

        try {
            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer("SELECT * FROM GROUPS");
            PreparedStatement ps = conn.prepareStatement(query.toString());
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Group g = new Group(pi, rs);
                results.add(g);
            }
            ps.close();
            return results;
        } catch ( Exception e ) {
            throw new StoreException( e );
        }
    }

    /**
     * Returns a group for the id
     *
     * @param id group's id
     * @return a Group, or null if there is none with this id
     * @throws StoreException on error
     */
    public Group getGroup( int id ) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psSelect = conn.prepareStatement( "SELECT * FROM GROUPS WHERE G_ID = ?" );
            psSelect.setInt( 1, id );
            ResultSet rs = psSelect.executeQuery();
            Group result = null;
            while ( rs.next() ) {
                result = new Group( pi, rs );
            }
            psSelect.close();
            return result;
        } catch ( Exception e ) {
            throw new StoreException( e );
        }
    }

    /**
     * Returns a list of all available (text) rights (privileges) for user groups
     *
     * @return a List of String, as defined by the PRIVILEGE_ static defintions
     * @throws StoreException on error
     */
    public List getAllRights() throws StoreException {
        return Arrays.asList(new String[]{PRIVILEGE_EVERYTHING,PRIVILEGE_ADMIN_ACCESS,PRIVILEGE_EDIT_PRODUCTS,
          PRIVILEGE_RELATE_PRODUCTS,PRIVILEGE_DELETE_PRODUCT,PRIVILEGE_EDIT_CATEGORIES,PRIVILEGE_EDIT_CATEGORY_ATTRIBUTESET,
          PRIVILEGE_EDIT_ERP_CATEGORIES,PRIVILEGE_EDIT_STATIC_CATEGORIES,PRIVILEGE_TRANSFER_PRODUCTS,PRIVILEGE_SYNC_WITH_ERP,
          PRIVILEGE_EDIT_ATTRIBUTES,PRIVILEGE_EDIT_PRODUCTSETS,PRIVILEGE_ATTRIBUTE_LOG,PRIVILEGE_INFOKIOSK_XML,PRIVILEGE_CHANGE_PASSWORD,
          PRIVILEGE_EDIT_USERS,PRIVILEGE_EDIT_GROUPS,PRIVILEGE_ESHOP_ADMIN, PRIVILEGE_ESHOP_ADMIN_PLUS, PRIVILEGE_ESHOP_DTL, PRIVILEGE_ESHOP_PREORDER});
    }

}

/*
 * Migrates data from a CDSS SQL database into the ProductInformer model. It moves attributes, the
 * category tree with each leaf category's attribute sets, labels, products and ERP categories,
 * then related-product links, product images from an upload folder, user groups and users, label
 * groups as product sets, post codes and the gphone export column list. main reads the JDBC URLs
 * and upload folder from a migration.properties resource, opens the ProductInformer, prepares a
 * shared category lookup and runs the transfers in a fixed order, since later steps find
 * attributes, categories and products created by earlier ones. All shared state sits in static
 * fields that main sets up, so the transfer methods need main to have run first. CDSS reads go
 * through one lazily opened connection, while writes go through the ProductInformer and its
 * connection, which three of the steps commit.
 */
package gr.obdarix.pi;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class Transfer {
    private static final Logger logger = Logger.getLogger(Transfer.class);

    // The JDBC driver class name
    private static final String JDBC_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

    // cdss JDBC connect String
    private static String CDSS_JDBC_URL = null;

    // eshop JDBC connect String
    private static String ESHOP_JDBC_URL = null;

    // The path of the images folder
    private static String UPLOAD_DIR;

    /**
     * CDSS attribute type ids as read from AttributeNames.idType; transferAttributes switches on
     * these to choose the type number passed to createAttribute for each new attribute.
     */
    private static final int CDSS_TEXT_TYPE_ID = 41;

    private static final int CDSS_BOOLEAN_TYPE_ID = 37;

    private static final int CDSS_NUMERIC_TYPE_ID = 40;

    private static final int CDSS_MULTIVALUE_TYPE_ID = 43;

    private static final int CDSS_LOOKUP_TYPE_ID = 45;

    private static final int CDSS_BIGTEXT_TYPE_ID = 44;

    private static final int CDSS_IMAGE_TYPE_ID = 38;

    private static final int CDSS_BINARY_TYPE_ID = 39;

    /**
     * Created in main; every transfer reads and writes the new model through this instance, so
     * none of the transfer methods can run before main has set it.
     */
    private static ProductInformer pi;

    /**
     * Greek language taken from the ProductInformer; every migrated category name, attribute name
     * and literal product value is stored under this one language key.
     */
    private static Language greek;

    /**
     * Maps a CDSS idUserCategory, boxed as Integer, to the new Group. transferGroups fills it and
     * transferUsers reads it, so groups must be built before any user is created.
     */
    private static HashMap groupsCache = new HashMap();

    /**
     * Finds the new category id (C_ID) for a CDSS category key held in C_CDSS_CATEGORY. It is
     * prepared once in main and reused by getCatId, so lookups only succeed for keys that
     * transferCategories has already written.
     */
    private static PreparedStatement psSelectCatId;

    /**
     * Opened on first use by getCDSSConnection and then reused by every read from the CDSS
     * database.
     */
    static Connection cdssConnection = null;

    /**
     * Opened on first use by getEshopConnection, following the same pattern as the CDSS
     * connection.
     */
    static Connection eshopConnection = null;

    static Connection oldGphoneConnection = null;

    static Connection newGphoneConnection = null;

    /**
     * Runs the whole migration. Any exception thrown by a step ends the run at once, so no later
     * step runs; work that earlier steps committed stays in place.
     */
    public static void main(String[] args) throws Exception {
        Properties transferProps = new Properties();
        // The properties file is looked up next to this class in its package; when it is missing
        // getResourceAsStream returns null and load throws before anything else happens.
        transferProps.load(Transfer.class
                .getResourceAsStream("migration.properties"));
        // Keys absent from the file leave these fields null; a null CDSS URL makes the connect in
        // getCDSSConnection fail, which is only logged there.
        CDSS_JDBC_URL = transferProps.getProperty("cdss.jdbc.url");
        ESHOP_JDBC_URL = transferProps.getProperty("eshop.jdbc.url");
        UPLOAD_DIR = transferProps.getProperty("upload.dir");

        pi = new ProductInformer();
        greek = pi.getLanguages().getLanguage("el");

        // Prepared on the ProductInformer connection rather than the CDSS one, because
        // C_CDSS_CATEGORY lives in the new CATEGORIES table.
        psSelectCatId = pi
                .getConnection()
                .prepareStatement(
                        "SELECT C_ID FROM CATEGORIES WHERE C_CDSS_CATEGORY = ?");

        // Attributes come first, because every later step resolves attributes by their new names.
        transferAttributes();
        // Categories also carry their products, so this must precede the steps that find products
        // by ERP code: related links, images and label groups.
        transferCategories();
        transferRelated();
        transferImages();
        // Users come after categories, because group rights for category pages are resolved to new
        // categories through C_CDSS_CATEGORY.
        transferUsers();
        transferLabelGroups();
        transferPostCodes();
        transferGphoneExportAttributes();
        pi.releaseConnection();
        logger.info("Done");
    }

    /**
     * Returns the shared CDSS connection, opening it on the first call. A missing driver class or
     * a failed connect is only logged, so the result can be null; the field then stays null and
     * the next call tries to connect again.
     */
    public static Connection getCDSSConnection() {
        if (cdssConnection == null) {
            try {
                // connect to the database
                logger.debug("Connecting to CDSS database");
                logger.debug("JDBC_DRIVER : " + JDBC_DRIVER);

                try {
                    // Loading the driver class lets it register with DriverManager; if the class
                    // is not found the connect below is still attempted and may fail with its own
                    // SQLException.
                    Class.forName(JDBC_DRIVER);
                } catch (ClassNotFoundException e) {
                    logger.error(e);
                }
                cdssConnection = DriverManager.getConnection(CDSS_JDBC_URL);
            } catch (SQLException E) {
                logger.error(E);
            }
        }
        return cdssConnection;
    }

    /**
     * Same lazy pattern as getCDSSConnection, using the eshop URL and the same driver class; a
     * failure is logged and null is returned.
     */
    public static Connection getEshopConnection() {
        if (eshopConnection == null) {
            try {
                // connect to the database
                logger.debug("Connecting to eshop database");
                logger.debug("JDBC_DRIVER : " + JDBC_DRIVER);

                try {
                    Class.forName(JDBC_DRIVER);
                } catch (ClassNotFoundException e) {
                    logger.error(e);
                }
                eshopConnection = DriverManager.getConnection(ESHOP_JDBC_URL);
            } catch (SQLException E) {
                logger.error(E);
            }
        }
        return eshopConnection;
    }

    /**
     * Turns each CDSS label group into a product set and fills it with the products whose ERP
     * codes belong to that group. Products are found through getProducts().getProduct(String) by
     * the idERP value, so this must run after products exist; codes with no matching product are
     * dropped without a log entry.
     */
    public static void transferLabelGroups() throws Exception {
        logger.info("Transferring label groups");
        PreparedStatement psSelect = Transfer
                .getCDSSConnection()
                .prepareStatement("select * from labelgroups");
        PreparedStatement psSelectErps = Transfer
                .getCDSSConnection()
                .prepareStatement(
                        "select idERP "
                                + "from labelgroupproducts "
                                + "where idlabelgroup = ?");

        ResultSet rs = psSelect.executeQuery();
        while (rs.next()) {
            // status 1 gives true for the boolean argument and any other value false; the kagem
            // start and end dates are passed on as the set's dates, followed by null and a fixed
            // 1. The set exists before its members are known.
            ProductSet p = pi.getProducts().createProductSet(
                    rs.getString("Literal"), rs.getInt("status") == 1,
                    rs.getDate("kagemStartDate"), rs.getDate("kagemEndDate"),
                    null, new Integer(1));
            // The member query is re-run for each group on one prepared statement, and its result
            // set is closed before the next group is read.
            psSelectErps.setInt(1, rs.getInt("idlabelgroup"));
            ResultSet rsErp = psSelectErps.executeQuery();
            LinkedList products = new LinkedList();
            while (rsErp.next()) {
                Product pr = pi.getProducts().getProduct(
                        rsErp.getString("idErp"));
                if (pr != null) {
                    products.add(pr);
                }
            }
            rsErp.close();
            // updateProductSet is called only when at least one code matched, so a group whose
            // codes all miss stays as created.
            if (!products.isEmpty()) {
                p.updateProductSet(products);
            }
        }
        psSelect.close();
        psSelectErps.close();
    }

    /**
     * Builds the groups, then creates one user per CDSS user row, with exactly one group taken
     * from groupsCache by idUserCategory. The four usernames in the NOT IN list are not migrated.
     * Each user gets Greek as its language and "name surname" as its full name; Java string
     * concatenation turns a null name or surname into the text null.
     */
    public static void transferUsers() throws Exception {
        logger.info("Transferring users");
        transferGroups();
        PreparedStatement psSelectUsers = getCDSSConnection()
                .prepareStatement(
                        "SELECT * FROM USERS WHERE USERNAME NOT IN ('root','jdoe','demo','msmith')");
        ResultSet rs = psSelectUsers.executeQuery();
        while (rs.next()) {
            ArrayList groups = new ArrayList(1);
            // A category that transferGroups did not cache, such as the admin category left out by
            // its query unless its id is 1, has no group here; the user is logged and skipped.
            Group group = (Group) groupsCache.get(new Integer(rs
                    .getInt("idUserCategory")));
            if (group == null) {
                logger.error("No group " + rs.getInt("idUserCategory")
                        + " in cache!");
                continue;
            }
            groups.add(group);
            // The password is passed exactly as read from CDSS, and recordshown is read with
            // getInt, which gives 0 for SQL NULL.
            pi.getSecurity().createUser(
                    rs.getString("username"),
                    rs.getString("password"),
                    rs.getDate("expireDate"),
                    greek,
                    rs.getString("name") + " " + rs.getString("surname"),
                    rs.getString("email"),
                    rs.getString("phone"),
                    rs.getInt("recordshown"),
                    groups);
        }
    }

    /**
     * Rebuilds CDSS user categories as groups with named rights. Each page a CDSS category could
     * see becomes either a global right through the rights table, or, for category-specific
     * product and attribute-set pages, a right attached to the matching new category. Each created
     * group is cached under its CDSS id; afterwards id 1 is mapped to the security model's group
     * at index 0, replacing any entry the loop made for 1.
     */
    private static void transferGroups() throws Exception {

        // Maps a CDSS page file name to the right that replaces it; several pages collapse into
        // one right, and because a group's rights are a Set each right is kept once however many
        // of its pages were granted.
        HashMap rights = new HashMap();
        rights.put("changePassword.jsp", "changePassword");
        rights.put("do_changePassword.jsp", "changePassword");

        rights.put("detail_logs.jsp", "attributeLog");
        rights.put("filter_logs.jsp", "attributeLog");

        rights.put("addProduct.jsp", "editProduct");
        rights.put("do_deleteBinaryFile.jsp", "editProduct");
        rights.put("do_deleteProductValue.jsp", "editProduct");
        rights.put("doInsBinary.jsp", "editProduct");
        rights.put("ins_upProduct.jsp", "editProduct");
        rights.put("ins_upProductValues.jsp", "editProduct");
        rights.put("ins_upRelated.jsp", "editProduct");
        rights.put("insBinary.jsp", "editProduct");
        rights.put("insertPrVals.jsp", "editProduct");
        rights.put("setInactive.jsp", "editProduct");

        rights.put("do_deleteProduct.jsp", "deleteProduct");
        rights.put("do_deleteCatAttribute.jsp", "editCategoryAttributeSet");
        rights.put("ins_upCatAttribute.jsp", "editCategoryAttributeSet");
        rights.put("do_deleteAttribute.jsp", "editAttributes");
        rights.put("ins_upAttributes.jsp", "editAttributes");
        rights.put("do_deleteCategory.jsp", "editCategories");
        rights.put("doDeleteStatic.jsp", "editStaticCategories");
        rights.put("doInsertNewStatic.jsp", "editStaticCategories");
        rights.put("ins_up400Categ.jsp", "editErpCategories");
        rights.put("doChangeCategory.jsp", "transferProducts");
        rights.put("do_deleteUser.jsp", "editUsers");
        rights.put("ins_upUsers.jsp", "editUsers");
        rights.put("do_deleteGroup.jsp", "editGroups");
        rights.put("do_deletePage.jsp", "editGroups");
        rights.put("do_deleteRight.jsp", "editGroups");
        rights.put("ins_upGroups.jsp", "editGroups");
        rights.put("ins_upPageRights.jsp", "editGroups");
        rights.put("ins_upPages.jsp", "editGroups");
        rights.put("ins_upRights.jsp", "editGroups");
        rights.put("do_deleteLabelGroup.jsp", "editProductSets");
        rights.put("do_deleteProductFromLabelGroup.jsp", "editProductSets");
        rights.put("ins_upLabelGroups.jsp", "editProductSets");
        rights.put("setProductInGroup.jsp", "editProductSets");
        rights.put("index.jsp", "adminAccess");
        rights.put("intro.jsp", "adminAccess");
        rights.put("login.jsp", "adminAccess");
        rights.put("syncProducts.jsp", "syncWithErp");
        rights.put("selCateg4xml.jsp", "infokioskXML");
        rights.put("selShop.jsp", "infokioskXML");
        rights.put("xml2file.jsp", "infokioskXML");

        // The admin category is left out here; id 1 is given the existing group 0 after the loop
        // instead.
        PreparedStatement psGroups = getCDSSConnection()
                .prepareStatement(
                        "select idUserCategory, categoryName from usercategories where categoryname <> 'admin'");

        PreparedStatement psGroup = getCDSSConnection()
                .prepareStatement(
                        "select pageview from grouprights "
                                + "join pages on grouprights.idpages = pages.idpages "
                                + "where grouprights.idusercategory = ?");

        ResultSet rsGroups = psGroups.executeQuery();
        while (rsGroups.next()) {
            Set grouprights = new HashSet();
            Map categoryrights = new HashMap();
            psGroup.setInt(1, rsGroups.getInt("idUserCategory"));
            ResultSet rsGroup = psGroup.executeQuery();
            while (rsGroup.next()) {

                String pageview = rsGroup.getString("pageview");
                // Only exact page names are found in the table; a page with query parameters falls
                // through to the prefix checks below.
                String newRight = (String) rights.get(pageview);
                if (newRight != null) {
                    grouprights.add(newRight);
                    continue;
                }
                String sortKey = null;
                String right = null;
                // The category key is whatever follows the prefix: "showProducts.jsp?idCategory="
                // is 28 characters long, so "showProducts.jsp?idCategory=012.034.056" yields the
                // key "012.034.056". The attribute prefix below is 33 characters. Pages matching
                // neither table nor prefix give no right.
                if (pageview.startsWith("showProducts.jsp?idCategory=")) {
                    right = "editProduct";
                    sortKey = pageview.substring(28, pageview.length());
                } else if (pageview
                        .startsWith("showCatAttributes.jsp?idCategory=")) {
                    right = "editCategoryAttributeSet";
                    sortKey = pageview.substring(33, pageview.length());
                }
                if (sortKey != null) {
                    // Short keys are padded to the full three-part form: a 3-character key "012"
                    // becomes "012.000.000" and a 7-character key "012.034" becomes "012.034.000",
                    // so top and second level pages resolve to those categories. Keys of other
                    // lengths are used as they are.
                    if (sortKey.length() == 3) {
                        sortKey += ".000.000";
                    } else if (sortKey.length() == 7) {
                        sortKey += ".000";
                    }
                    Category cat = pi.getCategories().getCategory(
                            getCatId(sortKey));
                    // When no new category comes back the page adds no right at all, neither per
                    // category nor group-wide; getCatId has already logged the missing key.
                    if (cat != null) {
                        // Rights for one category gather in a set, so a group that saw both the
                        // product and the attribute page of a category gets both rights for it,
                        // each once.
                        if (categoryrights.containsKey(cat)) {
                            HashSet crights = (HashSet) categoryrights.get(cat);
                            crights.add(right);
                        } else {
                            HashSet crights = new HashSet();
                            crights.add(right);
                            categoryrights.put(cat, crights);
                        }
                        // Each category right is also added to the group's own rights, so the
                        // group-level right is present whenever some category grants it.
                        grouprights.add(right);
                    }

                }
            }
            // The CDSS category name is passed for both of the first two arguments.
            Group newGroup = pi.getSecurity().createGroup(
                    rsGroups.getString("categoryName"),
                    rsGroups.getString("categoryName"), grouprights,
                    categoryrights);
            // The page result set is closed only after the group is created, and the group row is
            // still read below for logging and caching.
            rsGroup.close();
            logger.debug("Adding group "
                    + rsGroups.getInt("idUserCategory") + " ("
                    + newGroup.getName() + ")");
            groupsCache.put(new Integer(rsGroups.getInt("idUserCategory")),
                    newGroup);
        }
        logger.debug("Adding group 1 ("
                + pi.getSecurity().getGroup(0).getName() + ")");
        groupsCache.put(new Integer(1), pi.getSecurity().getGroup(0));
        psGroups.close();
    }

    /**
     * Recreates the three-level category tree from CDSS keys of the form AAA.BBB.CCC and writes
     * each new category's CDSS key into C_CDSS_CATEGORY. Rows come sorted by key, e.g.
     * "012.000.000" before "012.034.000" before "012.034.056", so every parent is created and its
     * key written before its children look it up through getCatId. Keys not ending in .000 are
     * leaf categories and also get their attribute set, labels, products and ERP categories
     * migrated right after creation. All of this is committed once at the end.
     */
    public static void transferCategories() throws Exception {
        logger.info("Transferring categories");
        PreparedStatement psTop = Transfer
                .getCDSSConnection()
                .prepareStatement(
                        "select distinct cn.idCategory, cn.litString, cs.idCategory as static "
                                + "from categorynames cn "
                                + "left join categorieswithstaticcontent cs "
                                + "on cn.idcategory = cs.idcategory "
                                + "order by cn.idCategory");

        PreparedStatement psUpdateCdssCategory = pi.getConnection()
                .prepareStatement(
                        "UPDATE CATEGORIES "
                                + "SET C_CDSS_CATEGORY = ? WHERE C_ID = ?");

        ResultSet rs = psTop.executeQuery();
        while (rs.next()) {
            String idCategory = rs.getString("idCategory");
            Map names = new HashMap();
            names.put(greek, rs.getString("litString"));
            boolean isStatic = rs.getString("static") != null;

            logger.info("Category " + idCategory + " static: " + isStatic);
            Category newCat;
            // Top-level categories are appended, using the current count of categories as the
            // position.
            if (idCategory.endsWith(".000.000")) {
                newCat = pi.getCategories().createTopLevelCategory(
                        pi.getCategories().getCategories().size(), names,
                        isStatic);
            } else {
                Category parent;
                int position;
                // Second level: the parent key is the first 4 characters plus "000.000", so
                // "012.034.000" gives "012.000.000"; the new child goes after the parent's current
                // children.
                if (idCategory.endsWith(".000")) {
                    parent = getCategory(idCategory.substring(0, 4) + "000.000");
                    position = parent.getChildCategories().size();
                } else {
                    // Third level: "012.034.056" gives the parent "012.034.000". A key whose last
                    // part is 999 is given position -1; any other key goes after the parent's
                    // current children.
                    parent = getCategory(idCategory.substring(0, 8) + "000");
                    if (idCategory.endsWith("999")) {
                        position = -1;
                    } else {
                        position = parent.getChildCategories().size();
                    }
                }
                newCat = parent.createChildCategory(position, names, isStatic);
                // For each leaf, these four steps run in this order and finish before the next
                // category row is read.
                if (!idCategory.endsWith(".000")) {
                    logger.info("Transferring category " + idCategory);
                    transferCategoryAttributes(newCat, idCategory);
                    transferCategoryLabels(newCat, idCategory);
                    transferProducts(newCat, idCategory);
                    transferErpCategories(newCat, idCategory);
                }
            }
            // getCatId depends on this row for every later parent lookup and for the category
            // rights built in transferGroups.
            psUpdateCdssCategory.setString(1, idCategory);
            psUpdateCdssCategory.setInt(2, newCat.getId());
            psUpdateCdssCategory.executeUpdate();
        }
        psUpdateCdssCategory.close();
        psTop.close();
        // Commits the category rows and their C_CDSS_CATEGORY keys on the ProductInformer
        // connection.
        pi.commitConnection();
    }

    /**
     * Creates a new attribute for each CDSS attribute that is not already present under its mapped
     * name, choosing the type number from the CDSS idType. Names in the NOT IN list are skipped by
     * the query, and a row whose name already has an attribute, for instance a repeat from the
     * join, creates nothing. A type id matching none of the cases creates no attribute.
     */
    public static void transferAttributes() throws Exception {
        logger.info("Transferring attributes");
        String name = new String();
        String aName = new String();
        Statement st = getCDSSConnection().createStatement();
        ResultSet rs = st
                .executeQuery("SELECT an.AttributeName,an.litString,an.idType,a.attributeFlags "
                        + "FROM AttributeNames an "
                        + "JOIN attributes a ON an.idattribute = a.idattribute "
                        + "WHERE an.AttributeName NOT IN "
                        + "('name','price','related','as400code','AS400Category',"
                        + "'productVatCode','manufacturer','tambelaki1',"
                        + "'tambelaki2','tambelaki3','image','payments','non_interest_payments','paper_label')");

        int i = 0;

        while (rs.next()) {
            name = getAttributeName(rs.getString("AttributeName"));
            aName = rs.getString("litString");
            HashMap namesMap = new HashMap();
            namesMap.put(greek, aName);
            Attribute at = pi.getAttributes().getAttribute(name);
            // Bit value 4 of attributeFlags sets searchable: flags 6 (binary 110) gives true,
            // flags 3 (binary 011) gives false.
            boolean searchable = (rs.getInt("attributeFlags") & 4) != 0;
            if (at == null) {

                // screen_type is matched on its CDSS name and always becomes type 2 without the
                // third-argument flag, whatever its CDSS type.
                if (rs.getString("attributeName").equals("screen_type"))
                    at = pi.getAttributes()
                            .createAttribute(
                                    name,
                                    2,
                                    false, searchable, namesMap);
                else {

                    switch (rs.getInt("idType")) {

                    // Big text, multi-value and text all become type 2 with the third argument
                    // false; transferProducts stores type 2 values as a map keyed by language.
                    case CDSS_BIGTEXT_TYPE_ID:
                    case CDSS_MULTIVALUE_TYPE_ID:
                    case CDSS_TEXT_TYPE_ID:
                        at = pi.getAttributes()
                                .createAttribute(
                                        name,
                                        2,
                                        false, searchable, namesMap);
                        break;

                    // Lookup attributes are also type 2, but the third argument is true.
                    case CDSS_LOOKUP_TYPE_ID:
                        at = pi.getAttributes()
                                .createAttribute(
                                        name,
                                        2,
                                        true, searchable, namesMap);
                        break;

                    // Binary and image attributes become type 8; transferProducts has no case for
                    // type 8, so their CDSS values are not copied there.
                    case CDSS_BINARY_TYPE_ID:
                    case CDSS_IMAGE_TYPE_ID:
                        at = pi.getAttributes()
                                .createAttribute(
                                        name,
                                        8,
                                        false, searchable, namesMap);
                        break;

                    // Numeric attributes become type 3, whose values transferProducts parses with
                    // a Greek number format.
                    case CDSS_NUMERIC_TYPE_ID:
                        at = pi.getAttributes()
                                .createAttribute(
                                        name,
                                        3,
                                        false, searchable, namesMap);
                        break;

                    // Boolean attributes become type 4, which transferProducts reads as true only
                    // for the value "1".
                    case CDSS_BOOLEAN_TYPE_ID:
                        at = pi.getAttributes()
                                .createAttribute(
                                        name,
                                        4,
                                        false, searchable, namesMap);
                        break;
                    }
                }

            }
            i++;
        }
        rs.close();
        st.close();
    }

    /**
     * Builds a leaf category's attribute set: first the category's CDSS attributes in display
     * order, each with its required flag and a visibility array decoded from where2show, then each
     * remaining static attribute, not required and with visibility from a mask of 0. Static
     * attributes that the category lists are removed from the static list first, so none is added
     * twice. A CDSS attribute without a new counterpart throws a NullPointerException naming it,
     * which ends the migration.
     */
    public static void transferCategoryAttributes(Category category,
            String idCategory) throws Exception {
        PreparedStatement psSelectAttributes = getCDSSConnection()
                .prepareStatement(
                        "SELECT an.attributeName, where2show, required "
                                + "FROM categoryattributes ca "
                                + " join attributenames an on ca.idattribute = an.idattribute "
                                + "WHERE idcategory = ? ORDER BY dispOrder",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);

        psSelectAttributes.setString(1, idCategory);
        ResultSet rs = psSelectAttributes.executeQuery();
        // Moving to the last row and back leaves the cursor before the first row, so the loop
        // below still reads every row; this is why the statement is created scrollable.
        rs.last();
        rs.beforeFirst();

        List staticAttributes = pi.getAttributes()
                .getStaticAttributes();

        List toInsert = new LinkedList();
        while (rs.next()) {
            String origAttName = rs.getString("attributeName");
            String newAttName = getAttributeName(origAttName);
            Attribute att = pi.getAttributes().getAttribute(newAttName);
            if (att == null) {
                throw new NullPointerException(
                        "Null attribute for attributename: " + newAttName + "!");
            }

            // Removing the attribute here keeps it out of the static defaults appended after the
            // loop.
            staticAttributes.remove(att);

            AttributeSetData params = new AttributeSetData(att.getId(), rs
                    .getBoolean("required"), Tools.getTruthTable(rs
                    .getInt("where2show"), ProductInformer.VISIBILITY_FLAGS.length), false);
            toInsert.add(params);
        }

        psSelectAttributes.close();

        Iterator i = staticAttributes.iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            AttributeSetData params = new AttributeSetData(att.getId(), false,
                    Tools.getTruthTable(0, ProductInformer.VISIBILITY_FLAGS.length), false);
            toInsert.add(params);
        }

        // All entries go to updateAttributeSet in one call, in the order they were added.
        category.updateAttributeSet(toInsert);
    }

    /**
     * For each label on the category, resolves its comma-separated list of CDSS attribute ids to
     * new attributes and passes them to updateAttributeSet together with the label's own
     * attribute. For example "12,15,x" queries ids 12 and 15, while "x" fails to parse, has its
     * stack trace printed and is skipped. Ids whose mapped name has no new attribute are skipped,
     * and a label with no resolved items makes no update.
     */
    public static void transferCategoryLabels(Category category,
            String idCategory) throws Exception {

        PreparedStatement psSelectLabels = getCDSSConnection()
                .prepareStatement(
                        "SELECT attributeName, idLabel, attributes FROM categorylabels cl JOIN attributenames an on cl.idlabel = an.idattribute WHERE idCategory = ?");

        PreparedStatement ps = getCDSSConnection().prepareStatement(
                "select attributeName from attributeNames where idAttribute = ?");

        psSelectLabels.setString(1, idCategory);

        ResultSet rs = psSelectLabels.executeQuery();
        while (rs.next()) {
            String origAttName = rs.getString("attributeName");
            String newAttName = getAttributeName(origAttName);
            Attribute att = pi.getAttributes().getAttribute(newAttName);
            String val = rs.getString("attributes");
            logger.debug("Attribute " + att.getAttributeName() + " value "
                    + val);

            String[] sids = val.split("\\,");
            LinkedList dataList = new LinkedList();

            for (int j = 0; j < sids.length; j++) {
                try {
                    ps.setInt(1, Integer.parseInt(sids[j]));
                    ResultSet rs2 = ps.executeQuery();
                    // The id must have a row in attributeNames; otherwise getString on the empty
                    // result throws an SQLException, which is not caught here and stops the
                    // migration.
                    rs2.next();
                    String attributeName = getAttributeName(rs2.getString(1));
                    Attribute itemAttribute = pi.getAttributes().getAttribute(
                            attributeName);

                    if (itemAttribute != null) {
                        logger.debug("Adding attribute"
                                + itemAttribute.getAttributeName());
                        dataList.add(new AttributeSetData(itemAttribute.getId(), false,
                                null, false));
                    }
                    rs2.close();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (!dataList.isEmpty()) {
                category.updateAttributeSet(att, dataList);
            }

        }
        psSelectLabels.close();
        ps.close();
    }

    /**
     * Copies the ERP category codes linked to the CDSS category, in query order, onto the new
     * category; a category with none still gets an empty list.
     */
    public static void transferErpCategories(Category category,
            String idCategory) throws Exception {
        PreparedStatement psSelectCategs = getCDSSConnection()
                .prepareStatement(
                        "SELECT as400categ FROM as400categs WHERE idCategory = ?");

        psSelectCategs.setString(1, idCategory);
        ResultSet rs = psSelectCategs.executeQuery();
        List toInsert = new LinkedList();
        while (rs.next()) {
            toInsert.add(rs.getString("as400categ"));
        }
        psSelectCategs.close();
        category.setErpCategories(toInsert);
    }

    /**
     * Creates every product of one CDSS category. The query returns one row per non-empty value
     * sorted by product, so rows are grouped by watching idProduct change: on each change the
     * values gathered for the previous product go to addProduct and fresh maps start. Values are
     * converted by the new attribute's type id: 1 kept as text, 2 wrapped in a Greek-keyed map, 4
     * true only for "1", 3 parsed as a Greek number, and 6 kept as a raw id list for addProduct to
     * resolve; values of other types are dropped.
     */
    public static void transferProducts(Category category, String idCategory)
            throws Exception {

        PreparedStatement psTop = getCDSSConnection()
                .prepareStatement(
                        "select " + " p.idproduct, "
                                + " p.idcategory, "
                                + " p.whereused, "
                                + " a.attributeName, "
                                + " pv.val "
                                + "from productvalues pv "
                                + "join products p on pv.idproduct = p.idproduct "
                                + "join attributes a on pv.idattribute = a.idattribute "
                                + "where p.idcategory = ? and val <> '' "
                                + "order by p.idcategory, p.idproduct, pv.idattribute ");

        psTop.setString(1, idCategory);
        ResultSet rs = psTop.executeQuery();
        HashMap productValues = new HashMap();
        HashMap attributeSetValues = new HashMap();
        // 0 means no product has been seen yet, so a product whose CDSS id is 0 is never written.
        int idProduct = 0;
        int visibility = 0;
        // The Greek format uses a comma for decimals and a dot for grouping, so "1.234,5" parses
        // to 1234.5 and "12" to a Long; parsing stops at the first character it cannot use, so "12
        // cm" gives 12.
        NumberFormat nfGreek = NumberFormat.getNumberInstance(new Locale("el"));
        while (rs.next()) {
            int newIdProduct = rs.getInt("idProduct");
            // Visibility comes from the first row of each product; whereused is a product column,
            // so it repeats on every row of that product.
            int newVisibility = rs.getInt("whereused");
            if (newIdProduct != idProduct) {
                logger.debug("Transferring product " + newIdProduct);
                if (idProduct != 0) {
                    addProduct(category, productValues, attributeSetValues,
                            visibility);
                }
                idProduct = newIdProduct;
                visibility = newVisibility;
                idCategory = rs.getString("idCategory");
                productValues = new HashMap();
                attributeSetValues = new HashMap();
            }

            String attName = getAttributeName(rs.getString("attributeName"));
            Attribute att = pi.getAttributes().getAttribute(attName);
            // Trimming also drops values made only of spaces, which the query's val <> '' test
            // lets through.
            String val = rs.getString("val").trim();
            if (!val.equals("")) {
                switch (att.getType().getId()) {

                case 1:
                    productValues.put(att, val);
                    break;

                case 2:
                    HashMap lit = new HashMap();
                    lit.put(greek, val);
                    productValues.put(att, lit);
                    break;

                case 6:
                    attributeSetValues.put(att, val);
                    break;

                case 4:
                    productValues.put(att, new Boolean(val.equals("1")));
                    break;

                case 3:
                    if (val.equals("")) {
                        productValues.put(att, new Double(0.0));
                        break;
                    }
                    try {
                        productValues.put(att, nfGreek.parse(val));
                    } catch (ParseException e) {
                        logger.error("Error parsing value <" + val
                                + "> for attribute <" + att.getAttributeName()
                                + ">");
                    }
                }
            }
        }
        // only add the last product if the category had any rows
        if (idProduct != 0) {
            addProduct(category, productValues, attributeSetValues, visibility);
        }
        rs.close();
        psTop.close();
    }

    /**
     * Finishes one product. For each id-list value, every CDSS attribute id is resolved to the new
     * attribute and the AttributeSetData list replaces the raw string in attributeValues under the
     * same attribute. The CDSS visibility mask is then converted and the product is created and
     * added to the category. The map passed in as attributeValues is changed in place.
     */
    private static void addProduct(Category category, Map attributeValues,
            Map attributeSetValues, int visibility) throws Exception {
        PreparedStatement psSelectAttribute = getCDSSConnection()
                .prepareStatement(
                        "select attributeName from attributeNames where idAttribute = ?");
        Iterator i = attributeSetValues.keySet().iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            String val = (String) attributeSetValues.get(att);

            logger.debug("Attribute " + att.getAttributeName() + " value "
                    + val);

            // "5,9" gives two entries; a part that is not a number is logged together with the
            // whole value and skipped.
            String[] sids = val.split("\\,");
            LinkedList dataList = new LinkedList();

            for (int j = 0; j < sids.length; j++) {
                try {
                    psSelectAttribute.setInt(1, Integer.parseInt(sids[j]));
                    ResultSet rs = psSelectAttribute.executeQuery();
                    // As in transferCategoryLabels, the id must exist in attributeNames, and the
                    // mapped name must exist as a new attribute, or the exception escapes the
                    // catch below and stops the migration.
                    rs.next();
                    String attributeName = getAttributeName(rs.getString(1));
                    logger.debug(" " + j + ": attribute " + sids[j] + " name "
                            + attributeName);
                    dataList.add(new AttributeSetData(pi.getAttributes()
                            .getAttribute(attributeName).getId(),
                            false, null, false));
                    rs.close();
                } catch (NumberFormatException e) {
                    logger.error("Attribute " + att.getAttributeName()
                            + " value " + val, e);
                }
            }
            attributeValues.put(att, dataList);
        }
        psSelectAttribute.close();

        // Decodes the CDSS mask into one flag per visibility flag, turns on flag 5 whenever flag 1
        // is set, and packs the flags back into a mask for createProduct.
        boolean[] flags = Tools.getTruthTable(visibility, ProductInformer.VISIBILITY_FLAGS.length);

        if (flags[1]) {
            flags[5] = true;
        }
        int newVisibility = Tools.getBitMask(flags);

        Product p = pi.getProducts().createProduct(attributeValues,
                newVisibility);

        p.addToCategory(category);
    }

    /**
     * Rebuilds related-product links by ERP code. The query yields pairs (erp1, erp2): erp1 is a
     * value of one fixed CDSS attribute on a product, and erp2 the same attribute on the product
     * whose id appears in that product's related value. Pairs are sorted by erp1, so each
     * product's pairs arrive together and are gathered into one list. Each product is then found
     * by an ERP-code search, its related products by one search over the whole list, and the ids
     * found are written to the related attribute.
     */
    private static void transferRelated() throws Exception {
        logger.info("Transferring related");
        HashMap related = new HashMap();
        PreparedStatement psrelated = getCDSSConnection().prepareStatement(
                "select distinct "
                        + "pv1.val as erp1, "
                        + "pv2.val as erp2 "
                        + "from productvalues pvRelated "
                        + " join productvalues pv2 on pv2.idproduct = pvRelated.val "
                        + " join productvalues pv1 on pv1.idproduct = pvRelated.idproduct "
                        + " where  pv1.idattribute = 5 "
                        + " and pv2.idattribute = 5 "
                        + " and pvrelated.idattribute = 2 "
                        + "order by erp1");

        ResultSet rs = psrelated.executeQuery();
        // olderp1 holds the code of the running group; a new code stores the finished list and
        // starts another. After the loop the last group is stored, and with no rows at all this
        // stores an empty list under a null key.
        String olderp1 = null;
        LinkedList mapping = new LinkedList();
        while (rs.next()) {
            String erp1 = rs.getString("erp1");
            if (olderp1 != null && !erp1.equals(olderp1)) {
                logger.debug(" erp1 =" + olderp1);
                related.put(olderp1, mapping);
                mapping = new LinkedList();
            }
            logger.debug("erp2 =" + rs.getString("erp2"));
            mapping.add(rs.getString("erp2"));
            olderp1 = erp1;
        }
        related.put(olderp1, mapping);

        Attribute erpCode = pi.getAttributes().getAttribute(
                "erpCode");

        Attribute relatt = pi.getAttributes().getAttribute(
                "related");

        Iterator i = related.keySet().iterator();
        while (i.hasNext()) {
            String erp1 = (String) i.next();
            logger.debug("erp1 =" + erp1);
            LinkedList erps2 = (LinkedList) related.get(erp1);
            logger.debug(" sv.size() =" + erps2.size());
            LinkedList searchTerms1 = new LinkedList();
            searchTerms1.add(new SearchTerm(erpCode, erp1));
            Reports.ReportResult result1 = pi.getReports().getProductListFromSearch(
                    null, searchTerms1, -1, null, false, -1, false, 0, -1, -1);
            // Several matches are logged but the first result is still used; no match skips this
            // code.
            if (result1.getNumberOfResults() > 1) {
                logger.error("More than 1 result for erpCode " + erp1
                        + "?!?!?");
            }
            if (result1.getNumberOfResults() == 0) {
                logger.error("Couldn't locate erpCode " + erp1 + "?!?!?");
                continue;
            }

            Product p1 = pi.getProducts().getProduct(
                    ((Reports.ProductListItem) result1.getResults().get(0)).getId());

            LinkedList searchTerms2 = new LinkedList();
            // One search term covers the whole list of related codes, so a single search returns
            // every related product found.
            searchTerms2.add(new SearchTerm(erpCode, true, erps2));
            Reports.ReportResult result2 = pi.getReports().getProductListFromSearch(
                    null, searchTerms2, -1, null, false, -1, false, 0, -1, -1);
            if (result2.getNumberOfResults() == 0) {
                logger.error("Got no results for erp " + erp1);
                continue;
            }
            logger.debug("Got " + result2.getNumberOfResults()
                    + " results for " + erp1);
            // The array is sized from getNumberOfResults, and the loop below fills one slot per
            // item in getResults.
            int[] ids = new int[result2.getNumberOfResults()];
            int index = 0;
            Iterator j = result2.getResults().iterator();
            while (j.hasNext()) {
                Reports.ProductListItem pli = (Reports.ProductListItem) j.next();
                logger.debug("Found product " + pli.getId());
                ids[index] = pli.getId();
                index++;
            }
            HashMap attValues = new HashMap();
            // The related attribute is written with an int[] of new product ids through
            // updateProduct.
            attValues.put(relatt, ids);
            p1.updateProduct(attValues);
        }
    }

    /**
     * Attaches product images from the upload folder. Only names 11 characters long ending in .jpg
     * are used, the first 7 characters being the ERP code, so "1234567.jpg" gives "1234567"; other
     * files are ignored. The product is found by ERP-code search: no match is logged and skipped,
     * several matches are logged and the first is used.
     */
    private static void transferImages() throws Exception {
        logger.info("Transferring images");
        File imageDir = new File(UPLOAD_DIR);
        File[] images = imageDir.listFiles();
        Attribute erpAtt = pi.getAttributes().getAttribute("erpCode");
        Attribute imageAtt = pi.getAttributes().getAttribute("image");
        String erpCode;
        for (int i = 0; i < images.length; i++) {
            if (images[i].getName().endsWith(".jpg")
                    && images[i].getName().length() == 11) {
                erpCode = images[i].getName().substring(0, 7);
                logger.debug("Got erp code " + erpCode);
                LinkedList searchTerms = new LinkedList();
                searchTerms.add(new SearchTerm(erpAtt, erpCode));

                Reports.ReportResult result = pi.getReports()
                        .getProductListFromSearch(null, searchTerms, -1, null,
                                false, -1, false, 0, -1, -1);
                if (result.getNumberOfResults() > 1) {
                    logger.error("More than 1 result for erpCode " + erpCode
                            + "?!?!?");
                }
                if (result.getNumberOfResults() == 0) {
                    logger.error("Couldn't locate erpCode " + erpCode
                            + "?!?!?");
                } else {
                    Product p = pi.getProducts().getProduct(
                            ((Reports.ProductListItem) result.getResults().get(0))
                                    .getId());
                    // The stream is opened only once a product is found, and closed after the
                    // update whether or not the update succeeded; a failing update is logged and
                    // the loop moves to the next file.
                    FileInputStream in = new FileInputStream(images[i]);
                    HashMap attValues = new HashMap();
                    attValues.put(imageAtt, new BinaryData("image/jpeg", in));
                    try {
                        p.updateProduct(attValues);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    in.close();
                }
            }
        }
    }

    /**
     * Maps a CDSS attribute name to its new name: seven old names are renamed and any other name,
     * including the new names themselves, comes back unchanged. Matching is case-sensitive, so
     * "as400code" maps to "erpCode" but "AS400code" does not; a null name throws
     * NullPointerException.
     */
    static String getAttributeName(String oldName) {
        if (oldName.equals("as400code")) {
            return "erpCode";
        }

        if (oldName.equals("AS400Category")) {
            return "erpCategory";
        }

        if (oldName.equals("productVatCode")) {
            return "vatCode";
        }

        if (oldName.equals("Description_1")) {
            return "description";
        }

        if (oldName.equals("tambelaki1")) {
            return "label1";
        }

        if (oldName.equals("tambelaki2")) {
            return "label2";
        }

        if (oldName.equals("tambelaki3")) {
            return "label3";
        }

        return oldName;
    }

    /**
     * Copies the gphone export column list. For each GPHONE row, in column-number order, the CDSS
     * attribute id is turned into its old name, mapped to the new name, and stored with the column
     * name in GPHONEATTRIBUTES. Rows whose id has no name in AttributeNames are skipped; the
     * mapped name must exist as a new attribute. All inserts are committed once at the end.
     */
    private static void transferGphoneExportAttributes() throws Exception {
        logger.info("Transferring gphone export attributes");

        String cdssOldAtt = "SELECT an.AttributeName FROM AttributeNames an WHERE an.idAttribute = ?";
        PreparedStatement psOldAtt = getCDSSConnection().prepareStatement(
                cdssOldAtt);

        PreparedStatement ps = getCDSSConnection().prepareStatement(
                "SELECT * FROM GPHONE ORDER BY COLNUM ASC");
        PreparedStatement psIns = pi
                .getConnection()
                .prepareStatement(
                        "INSERT INTO GPHONEATTRIBUTES (GPA_ATTRIBUTE, GPA_COLNAME) VALUES (?, ?)");
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int idAttribute = rs.getInt("idAttribute");
            String colName = rs.getString("colName");
            psOldAtt.setInt(1, idAttribute);
            ResultSet rsOldAtt = psOldAtt.executeQuery();
            // Only the first matching name row is used.
            if (rsOldAtt.next()) {
                String aName = getAttributeName(rsOldAtt
                        .getString("AttributeName"));
                Attribute at = pi.getAttributes().getAttribute(
                        aName);
                psIns.setInt(1, at.getId());
                psIns.setString(2, colName);
                psIns.executeUpdate();
                logger.debug("old attributeid was <" + idAttribute
                        + "> ,new attribute is <" + at.getId() + ">");
            }
            rsOldAtt.close();
        }

        rs.close();
        psIns.close();
        ps.close();
        pi.commitConnection();
        logger.info("ok");
    }

    /**
     * Copies every citytk row into POSTCODES, taking tk, city and nomos into PC_CODE, PC_CITY and
     * PC_REGION. All inserts are queued and sent in one batch after the read has finished, then
     * committed once.
     */
    private static void transferPostCodes() throws Exception {
        logger.info("Transferring post codes");
        PreparedStatement psSelect = getCDSSConnection().prepareStatement(
                "select * from citytk");
        PreparedStatement psInsert = pi
                .getConnection()
                .prepareStatement(
                        "INSERT INTO POSTCODES (PC_CODE, PC_CITY, PC_REGION) VALUES (?,?,?)");
        ResultSet rs = psSelect.executeQuery();
        while (rs.next()) {
            psInsert.setString(1, rs.getString("tk"));
            psInsert.setString(2, rs.getString("city"));
            psInsert.setString(3, rs.getString("nomos"));
            psInsert.addBatch();
        }
        psSelect.close();
        psInsert.executeBatch();
        psInsert.close();
        pi.commitConnection();
    }

    /**
     * Resolves a CDSS key to the new category through C_CDSS_CATEGORY; a key not yet written gives
     * id 0, so the result is whatever getCategory returns for 0.
     */
    private static Category getCategory(String idCategory) throws Exception {
        return pi.getCategories().getCategory(getCatId(idCategory));
    }

    /**
     * Returns the C_ID stored for the CDSS key, taking the first row if several share it, or 0
     * after logging when none does. It uses the shared psSelectCatId that main prepares, so it
     * must not run before main and calls must not overlap.
     */
    private static int getCatId(String idCategory) throws Exception {
        int result = 0;
        psSelectCatId.setString(1, idCategory);
        ResultSet rs = psSelectCatId.executeQuery();
        if (rs.next()) {
            result = rs.getInt(1);
        } else {
            logger.error("Could not find category " + idCategory);
        }
        rs.close();
        return result;
    }

}

/*
 * Builds and removes a fixed set of test data through a ProductInformer: attributes, a two-level
 * category tree, permission groups, users and nine products, plus the links between them. Several
 * create methods first call the create methods they depend on when a field is still null, so users
 * pull in groups, groups pull in categories, and the assign methods pull in categories, products
 * or attributes. cleanUp deletes each kind in a set order and releases the connection even when a
 * deletion throws. getAttributeSetData derives attribute-set flags from each attribute's position
 * in the list.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TestUtils {

    /** The pi */
    ProductInformer pi;

    // the groups
    Group group1;

    Group group2;

    Group group3;

    Group group4;

    // the users
    User user1;

    User user2;

    User user3;

    User user4;

    /** The lang. */
    Language lang;

    /** The cat1. */
    Category cat1, cat2, cat3, cat4, cat11, cat12, cat13, cat21, cat211,
            cat212;

    /** The at1. */
    Attribute at1, at2, at3, at4, at5, at6, at7, at8, at9;

    /** The p1. */
    Product p1, p2, p3, p4, p5, p6, p7, p8, p9;

    /**
     * Caches the display language once, because every name map built in this class is keyed by it
     * alone, so each name is stored only in that language.
     */
    TestUtils() throws Exception {
        pi = new ProductInformer();
        lang = pi.getDisplayLanguage();
    }

    /**
     * The first deletion that throws stops the rest, leaving the later kinds of data in place, but
     * the finally block still releases the connection.
     */
    void cleanUp() throws Exception {
        try {
            deleteSomeCategories();
            deleteSomeAttributes();
            deleteSomeProducts();
            deleteSomeUsers();
            deleteSomeGroups();
            // Empties the whole CHANGELOG table, including rows the fixture did not create.
            deleteAllLogs();
        } finally {
            if (pi != null) {
                pi.releaseConnection();
            }
        }
    }

    void createSomeAttributes() throws Exception {
        // One map is reused for all nine attributes; clearing it before each put leaves exactly
        // one entry, the display-language name.
        HashMap names = new HashMap();
        names.put(lang, "Att 1");
        at1 = pi.getAttributes().createAttribute("att1", 4, false, false, names);
        names.clear();
        names.put(lang, "Att 2");
        at2 = pi.getAttributes().createAttribute("att2", 2, false, false, names);
        names.clear();
        names.put(lang, "Att 3");
        at3 = pi.getAttributes().createAttribute("att3", 1, false, false, names);
        names.clear();
        names.put(lang, "Att 4");
        at4 = pi.getAttributes().createAttribute("att4", 3, false, false, names);
        names.clear();
        names.put(lang, "Att 5");
        // at5 is the only attribute created with the first boolean argument true.
        at5 = pi.getAttributes().createAttribute("att5", 2, true, false, names);
        names.clear();
        names.put(lang, "Att 6");
        at6 = pi.getAttributes().createAttribute("att6", 6, false, false, names);
        names.clear();
        names.put(lang, "Att 7");
        at7 = pi.getAttributes().createAttribute("att7", 7, false, false, names);
        names.clear();
        names.put(lang, "Att 8");
        at8 = pi.getAttributes().createAttribute("att8", 8, false, false, names);
        names.clear();
        names.put(lang, "Att 9");
        at9 = pi.getAttributes().createAttribute("att9", 6, false, false, names);
    }

    /**
     * Each null check lets this run after a partial setup; the fields keep their references after
     * delete, so a second call would delete the same objects again.
     */
    void deleteSomeAttributes() throws StoreException {
        if (at1 != null) {
            at1.delete();
        }
        if (at2 != null) {
            at2.delete();
        }
        if (at3 != null) {
            at3.delete();
        }
        if (at4 != null) {
            at4.delete();
        }
        if (at5 != null) {
            at5.delete();
        }
        if (at6 != null) {
            at6.delete();
        }
        if (at7 != null) {
            at7.delete();
        }
        if (at8 != null) {
            at8.delete();
        }
        if (at9 != null) {
            at9.delete();
        }
    }

    void createSomeCategories() throws Exception {
        // Builds cat1 with children cat11, cat12 and cat13, and cat2 with child cat21, which has
        // children cat211 and cat212; the leading int counts 0, 1, 2 among siblings of the same
        // parent.
        cat1 = pi.getCategories().createTopLevelCategory(0, getNameMap("Cat 1"),
                false);
        cat11 = cat1.createChildCategory(0, getNameMap("Cat 11"), false);
        cat12 = cat1.createChildCategory(1, getNameMap("Cat 12"), false);
        // cat13 is the only category created with the trailing flag true.
        cat13 = cat1.createChildCategory(2, getNameMap("Cat 13"), true);
        cat2 = pi.getCategories().createTopLevelCategory(1, getNameMap("Cat 2"),
                false);
        cat21 = cat2.createChildCategory(0, getNameMap("Cat 21"), false);
        cat211 = cat21.createChildCategory(0, getNameMap("Cat 211"), false);
        cat212 = cat21.createChildCategory(1, getNameMap("Cat 212"), false);
    }

    /**
     * Creates the groups 
     *    * Group 1: (everything)<br>
     *    * Group 2: (editCategoryAttributeSet, editAttributes, deleteProduct, editCategories, editErpCategories)
     * on category cat1, cat2; <br>
     *    * Group 3: (editProduct) on category cat11, cat13; <br>
     *    * Group 4: (editProduct) on category cat2;<br>
     * @throws Exception the exception
     */
    void createSomeGroups() throws Exception {
        // Groups 2 to 4 attach permissions to categories, so the categories must exist before the
        // groups are created.
        if (null == cat1)
            createSomeCategories();
        
        HashMap categoryMap;
        
        // Group 1 gets the single permission "everything" and a null category map.
        group1 = pi.getSecurity().createGroup("gr1", "Group 1", Arrays.asList(new String[] { "everything" }), null);

        categoryMap = new HashMap();
        // Group 2 lists five permissions, but its category map ties only editCategoryAttributeSet
        // to cat1 and cat2.
        categoryMap.put(cat1, Arrays.asList(new String[] { "editCategoryAttributeSet" }));
        categoryMap.put(cat2, Arrays.asList(new String[] { "editCategoryAttributeSet" }));
        group2 = pi.getSecurity().createGroup("gr2", "Group 2", Arrays.asList(new String[] { "editCategoryAttributeSet",
                "editAttributes", "deleteProduct", "editCategories", "editErpCategories" }), categoryMap);
        
        categoryMap = new HashMap();
        categoryMap.put(cat11, Arrays.asList(new String[] { "editProduct" }));
        categoryMap.put(cat13, Arrays.asList(new String[] { "editProduct" }));
        group3 = pi.getSecurity().createGroup("gr3", "Group 3", Arrays.asList(new String[] { "editProduct" }), categoryMap);

        categoryMap = new HashMap();
        categoryMap.put(cat2, Arrays.asList(new String[] { "editProduct" }));
        group4 = pi.getSecurity().createGroup("gr4", "Group 4", Arrays.asList(new String[] { "editProduct" }), categoryMap);

    }

    /**
     * Creates 4 default users: <p>
     * user1, pass1, Group 1, does not expire<br>
     * user2, pass2, Group 2, Group 3, Group 4, expires at 1 month<br>
     * user3, pass3, Group 3, expires at 1 year<br>
     * user4, pass4, Group 4, expired 1 week ago
     * 
     * @throws Exception 
     */
    void createSomeUsers() throws Exception {
       // Users are placed in groups, so this creates the groups, and through them the categories,
       // when group1 is null.
       if ( null == group1)
           createSomeGroups(); 
       
       Calendar cal;
       
       // A null expiry date is passed for user1, unlike the other three users.
       user1 = pi.getSecurity().createUser("user1", "pass1", null, lang, "User One", "user1@users.example", null, 20, Arrays.asList(group1));
       
       //expires in 1 month
       cal = Calendar.getInstance();
       // Each expiry is computed from the current time, so the dates shift with each run; user2
       // expires one month after the run.
       cal.add(Calendar.MONTH, 1);
       user2 = pi.getSecurity().createUser("user2", "pass2", cal.getTime(), lang, "User Two", "user2@users.example", null, 10, Arrays.asList(group2, group3, group4));
       
       //expires in 1 year
       cal = Calendar.getInstance();
       cal.add(Calendar.YEAR, 1);
       user3 = pi.getSecurity().createUser("user3", "pass3", cal.getTime(), lang, "User Three", "user3@users.example", null, 30, Arrays.asList(group3));
       
       //expired 1 week ago
       cal = Calendar.getInstance();
       // Subtracting one week puts user4's expiry date before the moment of creation.
       cal.add(Calendar.WEEK_OF_YEAR, -1);
       user4 = pi.getSecurity().createUser("user4", "pass4", cal.getTime(), lang, "User Four", "user4@users.example", null, 50, Arrays.asList(group4));
    }

    /**
     * Delete some users.
     * 
     * @throws Exception the exception
     */
    void deleteSomeUsers() throws Exception {
        // The same null-check pattern as deleteSomeAttributes; only the four user fields are
        // touched.
        if (user1 != null)
            user1.delete();
        if (user2 != null)
            user2.delete();
        if (user3 != null)
            user3.delete();
        if (user4 != null)
            user4.delete();
    }

    /**
     * Delete some groups.
     * 
     * @throws Exception the exception
     */
    void deleteSomeGroups() throws Exception {
        // Called by cleanUp after deleteSomeUsers, so the users in these groups are deleted first.
        if (group1 != null)
            group1.delete();
        if (group2 != null)
            group2.delete();
        if (group3 != null)
            group3.delete();
        if (group4 != null)
            group4.delete();
    }

    /**
     * Gets the name map.
     * 
     * @param name the name
     * @return the name map
     */
    HashMap getNameMap(String name) {
        // A fresh map is built on each call, so each product and category receives its own map,
        // not a shared, reused one.
        HashMap names = new HashMap();
        names.put(lang, name);
        return names;
    }

    /**
     * Delete some categories.
     * 
     * @throws StoreException the store exception
     */
    void deleteSomeCategories() throws StoreException {
        // Only the top-level fields are deleted here; child categories such as cat11 or cat211 are
        // not deleted one by one, and cat3 and cat4 are deleted only if they were set outside this
        // class's create methods.
        if (cat1 != null)
            cat1.delete();
        if (cat2 != null)
            cat2.delete();
        if (cat3 != null)
            cat3.delete();
        if (cat4 != null)
            cat4.delete();
    }

    /**
     * Creates the first 9 products.
     * 
     * @throws Exception the exception
     */
    void createSomeProducts() throws Exception {
        // Product values use only the four attributes looked up below, yet at1 being null still
        // triggers creation of the custom attributes.
        if (at1 == null)
            createSomeAttributes();
        // These attributes are fetched by code and never created here; this class assumes they
        // already exist in the store.
        Attribute aName = pi.getAttributes().getAttribute("name");
        Attribute aErpCode = pi.getAttributes().getAttribute("erpCode");
        Attribute aErpCategory = pi.getAttributes().getAttribute("erpCategory");
        Attribute aManufacturer = pi.getAttributes().getAttribute("manufacturer");

        // The manufacturer maps are shared: man1 is used by products 1, 4, 5 and 6, and man3 by
        // products 3, 7, 8 and 9.
        HashMap man1 = new HashMap();
        man1.put(lang, "Man 1");
        HashMap man2 = new HashMap();
        man2.put(lang, "Man 2");
        HashMap man3 = new HashMap();
        man3.put(lang, "Man 3");

        // create product 1
        HashMap attValues = new HashMap();
        // attValues is one map reused for all nine products; clear() before each product removes
        // the previous product's four entries.
        attValues.clear();
        attValues.put(aName, getNameMap("Product 1"));
        attValues.put(aErpCode, "001");
        attValues.put(aErpCategory, "0.001");
        attValues.put(aManufacturer, man1);
        // The five booleans pass through Tools.getBitMask to form the product's flag value; each
        // product gets its own pattern.
        p1 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, true, true, false, true }));

        // create product 2
        attValues.clear();
        attValues.put(aName, getNameMap("Product 2"));
        attValues.put(aErpCode, "002");
        attValues.put(aErpCategory, "0.002");
        attValues.put(aManufacturer, man2);
        p2 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, true, false, false, true }));

        // create product 3
        attValues.clear();
        attValues.put(aName, getNameMap("Product 3"));
        attValues.put(aErpCode, "003");
        attValues.put(aErpCategory, "0.003");
        attValues.put(aManufacturer, man3);
        p3 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, true, true, false, false }));

        // create product 4
        attValues.clear();
        attValues.put(aName, getNameMap("Product 4"));
        attValues.put(aErpCode, "004");
        attValues.put(aErpCategory, "0.004");
        attValues.put(aManufacturer, man1);
        p4 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, false, true, false, true }));

        // create product 5
        attValues.clear();
        attValues.put(aName, getNameMap("Product 5"));
        attValues.put(aErpCode, "005");
        attValues.put(aErpCategory, "0.005");
        attValues.put(aManufacturer, man1);
        p5 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, false, true, true, true }));

        // create product 6
        attValues.clear();
        attValues.put(aName, getNameMap("Product 6"));
        attValues.put(aErpCode, "006");
        attValues.put(aErpCategory, "0.006");
        attValues.put(aManufacturer, man1);
        p6 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, true, false, false, true }));

        // create product 7
        attValues.clear();
        attValues.put(aName, getNameMap("Product 7"));
        attValues.put(aErpCode, "007");
        attValues.put(aErpCategory, "0.007");
        attValues.put(aManufacturer, man3);
        p7 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, false, true, true, true }));

        // create product 8
        attValues.clear();
        attValues.put(aName, getNameMap("Product 8"));
        attValues.put(aErpCode, "008");
        attValues.put(aErpCategory, "0.008");
        attValues.put(aManufacturer, man3);
        // Product 8 is the only one whose first flag is true.
        p8 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                true, true, false, false, true }));

        // create product 9
        attValues.clear();
        attValues.put(aName, getNameMap("Product 9"));
        attValues.put(aErpCode, "009");
        attValues.put(aErpCategory, "0.009");
        attValues.put(aManufacturer, man3);
        p9 = pi.getProducts().createProduct(attValues, Tools.getBitMask(new boolean[] {
                false, false, true, false, true }));

    }

    /**
     * Delete some products from product table.
     * 
     * @throws Exception the exception
     */
    void deleteSomeProducts() throws Exception {
        if (p1 != null)
            p1.delete();
        if (p2 != null)
            p2.delete();
        if (p3 != null)
            p3.delete();
        if (p4 != null)
            p4.delete();
        if (p5 != null)
            p5.delete();
        if (p6 != null)
            p6.delete();
        if (p7 != null)
            p7.delete();
        if (p8 != null)
            p8.delete();
        if (p9 != null)
            p9.delete();
    }

    /**
     * Deletes every changelog row and commits; any failure rolls the connection back and is
     * rethrown wrapped in a new StoreException.
     */
    void deleteAllLogs() throws StoreException {
        try {
            String sql = "DELETE FROM CHANGELOG";
            Connection conn = pi.getConnection();
            // The statement is closed before the commit.
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();
        } catch (StoreException e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Assign some products to some categories.
     * 
     * @throws Exception the exception
     */
    void assignSomeProductsToSomeCategories() throws Exception {
        // Needs both categories and products; each is created only when its first field is still
        // null.
        if (cat1 == null)
            createSomeCategories();
        if (p1 == null)
            createSomeProducts();

        // p1 is placed in all three children of cat1; the cat2 subtree gets only products 5 to 9,
        // split between its leaves cat211 and cat212.
        p1.addToCategory(cat11);
        p1.addToCategory(cat12);
        p1.addToCategory(cat13);

        p2.addToCategory(cat11);
        p3.addToCategory(cat11);
        p4.addToCategory(cat12);
        p5.addToCategory(cat211);
        p6.addToCategory(cat211);
        p7.addToCategory(cat211);
        p8.addToCategory(cat212);
        p9.addToCategory(cat212);
    }

    /**
     * Gives cat212 an attribute set made of the static attributes followed by at1 to at4.
     */
    void assignSomeAttributesToSomeCaategories() throws Exception {
        if (at1 == null)
            createSomeAttributes();
        if (cat1 == null)
            createSomeCategories();

        List attributes = pi.getAttributes().getStaticAttributes();
        // The custom attributes come after the static ones, so their list positions, and therefore
        // their derived flags, depend on how many static attributes there are.
        attributes.addAll(Arrays.asList(new Attribute[] { at1, at2, at3, at4 }));
        cat212.updateAttributeSet(getAttributeSetData(attributes));
    }

    /**
     * Returns one AttributeSetData per attribute in list order; an empty list gives an empty
     * result.
     */
    List getAttributeSetData(List attributes) throws Exception {

        LinkedList results = new LinkedList();
        Iterator i = attributes.iterator();
        int index = 0;

        while (i.hasNext()) {
            // Every visibility flag of an entry gets the same value, true only when index % 3
            // equals 1, that is at indices 1, 4, 7 and so on.
            boolean[] visibility = new boolean[ProductInformer.VISIBILITY_FLAGS.length];
            for (int j = 0; j < visibility.length; j++)
                visibility[j] = (index % 3) % 2 == 1;
            // The second argument is true when index % 5 is 1 or 3, that is at indices 1, 3, 6 and
            // 8; at index 4 the visibility flags are true and this argument is false; the last
            // argument is false for every entry.
            results.add(new AttributeSetData(((Attribute) i.next()).getId(),
                    index % 5 % 2 == 1, visibility, false));
            index++;
        }
        return results;
    }

    /**
     * Assign attributes to catgory.
     * 
     * @param cat the cat
     * @param attrs the attrs
     * 
     * @return the attribute set for category
     * 
     * @throws Exception the exception
     */
    AttributeSet assignAttributesToCatgory(Category cat, Collection attrs)
            throws Exception {
        // Works like assignSomeAttributesToSomeCaategories for any category: the static attributes
        // come first, then attrs in their iteration order.
        List attributes = pi.getAttributes().getStaticAttributes();
        attributes.addAll(attrs);
        List data = getAttributeSetData(attributes);
        cat.updateAttributeSet(data);

        // Reads the attribute set back from the category after the update.
        return cat.getAttributeSet();
    }

}

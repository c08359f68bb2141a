/*
 * Loads one product row and works on its typed attribute values, related-product sets, category
 * links and visibility, all over the JDBC connection that the ProductInformer supplies. Attribute
 * values are read lazily into an in-memory map from four tables on first access, and clearCache
 * drops the main map after attribute writes, so later reads go back to the database. The public
 * mutators check the user's rights and then call private or package-level helpers that only run
 * statements. They then stamp the modification time and commit, or roll the shared connection back
 * on failure. The price, loan, plan and label helpers near the end derive their display values
 * from fixed attribute names through the same cached map.
 */
package gr.obdarix.pi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Product identity is its database id alone, through equals and hashCode. PIConstants gives
 * unqualified access to DEFAULT_VAT_RATE and the category label constants used below.
 */
public class Product
        implements PIConstants, Serializable {

    /**
     * Shared by every price formatter. The Greek locale uses a comma as the decimal separator and
     * a point for grouping, so 1234.5 prints as 1.234,50. The ",00" stripping done by the
     * formatted-price getters depends on that comma.
     */
    private static NumberFormat nf = DecimalFormat.getInstance(new Locale("el"));
    
    static {
        // Setting both limits to 2 forces exactly two decimals, so a whole amount always ends in
        // ",00" before callers strip it; for example 199.0 becomes 199,00 and then 199.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
    }

    /** The shared formatter is not thread-safe, so every price is formatted through here. */
    static String formatPrice(double value) {
        synchronized (nf) {
            return nf.format(value);
        }
    }

    private static final Logger logger = Logger.getLogger(Product.class);

    /**
     * Source of the connection, the user, the attribute and product managers and the display
     * language for every method here. setPi can swap it for another informer.
     */
    ProductInformer pi;
    /**
     * The P_ID key used in every WHERE clause here and the only input to equals and hashCode.
     */
    int id;
    /**
     * Lazy cache keyed by Attribute, holding String, Literal, Double, Boolean, Binary, ProductSet
     * or AttributeSet values. A null here means not loaded: readAttributeValues fills it on first
     * use, and clearCache or a failed load resets it.
     */
    Map attributeValues;
    /**
     * Companion to attributeValues, keyed by attribute name, rebuilt whenever attributeValues is
     * rebuilt. It holds scalar values and, for binaries, the attribute id as a string. Product
     * sets and attribute sets never appear in it.
     */
    Map attributeValuesForDisplay;
    /**
     * These four strings are filled on first read from the attribute map. clearCache never resets
     * them, so they keep their first non-null value for the object's life. A null result is looked
     * up again on each call.
     */
    String name;
    String erpCode;
    String erpCategory;
    String vatCode;
    /**
     * Bit mask of visibility classes as stored in P_VISIBILITY. updateVisibility writes it to the
     * database first and then copies it here.
     */
    int visibility;
    Date modified;
    /**
     * Lazily computed answers for the two plan checks; null means not computed yet. Like the
     * string caches above, they are never reset.
     */
    Boolean minimumAndTypicalPlans;
    Boolean cosmotePlans;

    /**
     * Mirrors P_ACTIVE. doSwitchActive writes the inverse to the database and then flips this
     * field.
     */
    boolean active;

    /**
     * Reads only the four scalar columns from the row. Attribute values are left null and are
     * fetched later on demand, so building many products from a result set costs one row each.
     */
    public Product(ProductInformer pi, ResultSet rs)
            throws SQLException {
        this.pi = pi;
        this.id = rs.getInt("P_ID");
        this.visibility = rs.getInt("P_VISIBILITY");
        this.modified = rs.getTimestamp("P_MODIFIED");
        this.active = rs.getBoolean("P_ACTIVE");
    }

    /**
     * Reads the "erpCode" attribute through the attribute cache. getTarifsbyPhoneId passes the
     * result as the phone id in its query.
     */
    public String getErpCode()
            throws StoreException {
        if (this.erpCode == null) {
            Attribute attErpCode = this.pi.getAttributes().getAttribute("erpCode");
            this.erpCode = ((String) getAttributeValue(attErpCode));
        }
        return this.erpCode;
    }

    /**
     * Same lazy pattern as getErpCode. calcVat passes the result as VC_PRODVAT when looking up the
     * VAT factor.
     */
    public String getVatCode()
            throws StoreException {
        if (this.vatCode == null) {
            Attribute attVatCode = this.pi.getAttributes().getAttribute("vatCode");
            this.vatCode = ((String) getAttributeValue(attVatCode));
        }
        return this.vatCode;
    }

    /**
     * Same lazy pattern as getErpCode, for the "erpCategory" attribute.
     */
    public String getErpCategory()
            throws StoreException {
        if (this.erpCategory == null) {
            Attribute attErpCat = this.pi.getAttributes().getAttribute("erpCategory");
            this.erpCategory = ((String) getAttributeValue(attErpCat));
        }
        return this.erpCategory;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Tests one visibility class against the stored mask through Tools.isBitSet. No database
     * access is needed, because the mask is loaded in the constructor.
     */
    public boolean isVisible(int visibilityClass) {
        return Tools.isBitSet(this.visibility, visibilityClass);
    }

    public int getVisibility() {
        return this.visibility;
    }

    /**
     * Expands the mask into a boolean table, passing the number of visibility flags as the table
     * size. getAttributeValueForCopy builds the same kind of table for attribute set items.
     */
    public boolean[] getVisibilityTable() {
        return Tools.getTruthTable(this.visibility, ProductInformer.VISIBILITY_FLAGS.length);
    }

    public Date getModified() {
        return this.modified;
    }

    /**
     * The name literal is resolved once in the informer's display language and then cached. A
     * later change of display language does not affect an already cached name.
     */
    public String getName()
            throws StoreException {
        if (this.name == null) {
            Attribute attName = this.pi.getAttributes().getAttribute("name");
            this.name = ((Literal) getAttributeValue(attName)).getValue(
                    this.pi.getDisplayLanguage());
        }
        return this.name;
    }

    /**
     * Like the three flag getters below, this reads a named boolean attribute through
     * getBooleanValue. An unset value gives false, and an attribute whose type is not boolean
     * raises a StoreException.
     */
    public boolean isSuperOffer()
            throws StoreException {
        return getBooleanValue(this.pi.getAttributes().getAttribute("super_offer"));
    }

    public boolean isBestSeller()
            throws StoreException {
        return getBooleanValue(this.pi.getAttributes().getAttribute("best_seller"));
    }

    public boolean isComingSoon()
            throws StoreException {
        return getBooleanValue(this.pi.getAttributes().getAttribute(
                "coming_soon"));
    }

    public boolean isNew()
            throws StoreException {
        return getBooleanValue(this.pi.getAttributes().getAttribute("new"));
    }

    /**
     * Each typed getter first checks the attribute's declared type and refuses a mismatch. The
     * casts that follow can then rely on readAttributeValues having stored the matching Java type
     * for that type id.
     */
    public String getTextValue(Attribute att)
            throws StoreException {
        if (!att.getType().equals(Attributes.TEXT_TYPE)) {
            throw new StoreException("Attribute type mismatch");
        }
        Object o = getAttributeValue(att);
        return (String) o;
    }

    public Literal getLiteralValue(Attribute att)
            throws StoreException {
        if (!att.getType().equals(Attributes.LITERAL_TYPE)) {
            throw new StoreException("Attribute type mismatch");
        }
        Object o = getAttributeValue(att);
        return (Literal) o;
    }

    /**
     * Numbers are cached as Double, so intValue truncates toward zero: a stored 3.7 returns 3. An
     * unset value returns 0, which callers cannot tell apart from a stored zero.
     */
    public int getIntValue(Attribute att)
            throws StoreException {
        if (!att.getType().equals(Attributes.NUMBER_TYPE)) {
            throw new StoreException("Attribute type mismatch");
        }
        Object o = getAttributeValue(att);
        if (o == null) {
            return 0;
        }
        return ((Number) o).intValue();
    }

    /**
     * An unset number returns 0.0, so price helpers that use this getter treat a missing price as
     * zero rather than failing.
     */
    public double getDoubleValue(Attribute att)
            throws StoreException {
        if (!att.getType().equals(Attributes.NUMBER_TYPE)) {
            throw new StoreException("Attribute type mismatch");
        }
        Object o = getAttributeValue(att);
        if (o == null) {
            return 0.0D;
        }
        return ((Number) o).doubleValue();
    }

    /**
     * Booleans come from the numeric AV_NUMVAL column through readAttributeValues. An unset value
     * reads as false.
     */
    public boolean getBooleanValue(Attribute att)
            throws StoreException {
        if (!att.getType().equals(Attributes.BOOLEAN_TYPE)) {
            throw new StoreException("Attribute type mismatch");
        }
        Object o = getAttributeValue(att);
        if (o == null) {
            return false;
        }
        return ((Boolean) o).booleanValue();
    }

    /**
     * Returns only product-level sets. The load query excludes rows tied to a category or literal,
     * so category label sets never show up here.
     */
    public AttributeSet getAttributeSet(Attribute att)
            throws StoreException {
        readAttributeValues();
        return (AttributeSet) this.attributeValues.get(att);
    }

    /**
     * Finds the sets that list this product as a member through PSPRODUCTS, limited to sets with a
     * description. This differs from getProductSet, which returns the set owned by this product
     * under one attribute.
     */
    public List getProductSets()
            throws StoreException {
        try {
            PreparedStatement psSelect = this.pi.getConnection().prepareStatement("SELECT * FROM PRODUCTSETS WHERE PS_ID IN (SELECT PP_PRODUCTSET FROM PSPRODUCTS WHERE PP_PRODUCT = ?) AND PS_DESCRIPTION IS NOT NULL");
            psSelect.setInt(1, getId());
            ResultSet rs = psSelect.executeQuery();
            LinkedList results = new LinkedList();
            while (rs.next()) {
                results.add(new ProductSet(this.pi, rs));
            }
            psSelect.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Creates the BINARIES row with a generic content type, then reloads the cache so the new row
     * comes back as a Binary object. It then adds the first variant. The caller fills in the real
     * content and type afterwards through Binary.update.
     */
    private Binary insertBinary(Attribute att, boolean isImage)
            throws StoreException, SQLException {
        Connection conn = this.pi.getConnection();
        PreparedStatement psInsertBinary = conn.prepareStatement("INSERT INTO BINARIES (B_PRODUCT, B_ATTRIBUTE, B_TYPE) VALUES (?,?,?)");
        psInsertBinary.setInt(1, getId());
        psInsertBinary.setInt(2, att.getId());
        psInsertBinary.setString(3, "application/octet-stream");
        psInsertBinary.executeUpdate();
        psInsertBinary.close();
        // The cache must be dropped here: otherwise getBinary would return the stale map, which
        // lacks the row just inserted, and the insertVariant call below would run on null.
        clearCache();
        Binary b = getBinary(att);
        // Images get the original variant and other files the plain binary variant.
        // getAttributeValueForCopy later reads back the same variant kind when it copies content.
        b.insertVariant(isImage ? Binary.VARIANT_ORIGINAL : Binary.VARIANT_BINARY);
        return b;
    }

    /**
     * Returns null when the attribute has no BINARIES row for this product.
     */
    public Binary getBinary(Attribute att)
            throws StoreException {
        readAttributeValues();
        Binary binary = (Binary) this.attributeValues.get(att);
        return binary;
    }

    public ProductSet getProductSet(Attribute att)
            throws StoreException {
        readAttributeValues();
        return (ProductSet) this.attributeValues.get(att);
    }

    /**
     * Called only when no set exists yet for the attribute; an existing one raises a
     * StoreException. The new set is created empty through the products manager and then filled
     * with ids when any are given. A null or empty ids array leaves it empty.
     */
    ProductSet createProductSet(Attribute att, int[] ids)
            throws StoreException, SQLException {
        if (getProductSet(att) != null) {
            throw new StoreException("Already have product set!");
        }
        ProductSet result =
                this.pi.getProducts().createProductSet(this, att, null, false,
                        null, null, null);
        if ((ids != null) && (ids.length > 0)) {
            result.doUpdateItems(ids);
        }
        // The set is added to the cache only if the cache is loaded. Otherwise the next
        // readAttributeValues finds it in PRODUCTSETS anyway.
        if (this.attributeValues != null) {
            this.attributeValues.put(att, result);
        }
        return result;
    }

    /**
     * Removes the owned set row for this product and attribute and keeps a loaded cache in step,
     * so isAttributeDefined turns false straight away within the same update loop.
     */
    private void deleteProductSet(Attribute att)
            throws StoreException, SQLException {
        Connection conn = this.pi.getConnection();
        PreparedStatement psDelete = conn.prepareStatement("DELETE FROM PRODUCTSETS WHERE PS_PRODUCT = ? AND PS_ATTRIBUTE = ?");
        psDelete.setInt(1, getId());
        psDelete.setInt(2, att.getId());
        psDelete.executeUpdate();
        psDelete.close();
        if (this.attributeValues != null) {
            this.attributeValues.remove(att);
        }
    }

    /**
     * Same as deleteProductSet but for ATTRIBUTESETS. The in-memory entry is removed so later
     * checks in the same call see the attribute as undefined.
     */
    private void deleteAttributeSet(Attribute att)
            throws StoreException, SQLException {
        Connection conn = this.pi.getConnection();
        PreparedStatement psDelete = conn.prepareStatement("DELETE FROM ATTRIBUTESETS WHERE AS_PRODUCT = ? AND AS_ATTRIBUTE = ?");
        psDelete.setInt(1, getId());
        psDelete.setInt(2, att.getId());
        psDelete.executeUpdate();
        psDelete.close();
        if (this.attributeValues != null) {
            this.attributeValues.remove(att);
        }
    }

    /**
     * True when the attribute has any stored value of any kind, including binaries, product sets
     * and attribute sets, since all four load queries feed the same map.
     */
    public boolean isAttributeDefined(Attribute att)
            throws StoreException {
        readAttributeValues();
        return this.attributeValues.containsKey(att);
    }

    /**
     * For boolean attributes a stored false counts as undefined, so only an explicit true passes.
     * For every other type this is the same as isAttributeDefined.
     */
    public boolean isAttributeDefinedWithBooleanTrue(Attribute att)
            throws StoreException {
        readAttributeValues();
        if (att.getType().getId() == Attributes.BOOLEAN_TYPE_ID) {
            if ((this.attributeValues.containsKey(att)) &&
                    (getBooleanValue(att))) {
                return true;
            }
            return false;
        }
        return this.attributeValues.containsKey(att);
    }

    public Object getAttributeValue(Attribute att)
            throws StoreException {
        readAttributeValues();
        return this.attributeValues.get(att);
    }

    /**
     * Exposes the name-keyed map. Unlike the Attribute-keyed lookups, it omits product sets and
     * attribute sets and shows binaries as their attribute id.
     */
    public Map getAttributeMap()
            throws StoreException {
        readAttributeValues();
        return this.attributeValuesForDisplay;
    }

    /**
     * Fills both caches with four queries in turn: scalar values, binaries, owned product sets,
     * and product-level attribute sets. A later query overwrites an earlier entry for the same
     * attribute. Nothing happens when the cache is already loaded.
     */
    private void readAttributeValues()
            throws StoreException {
        if (this.attributeValues != null) {
            return;
        }
        PreparedStatement open = null;
        try {
            Connection conn = this.pi.getConnection();

            PreparedStatement psSelectFromAttributevals = conn.prepareStatement("SELECT * FROM ATTRIBUTEVALS WHERE AV_PRODUCT = ?");
            // open always points at the statement most recently prepared, so the failure path can
            // close whichever one was in use when an exception struck.
            open = psSelectFromAttributevals;

            psSelectFromAttributevals.setInt(1, getId());
            ResultSet rs = psSelectFromAttributevals.executeQuery();
            // The maps are created only after the first query has run. A failure before this
            // leaves attributeValues null, and the catch block resets it to null anyway.
            this.attributeValues = new HashMap();
            this.attributeValuesForDisplay = new HashMap();
            while (rs.next()) {
                int attId = rs.getInt("AV_ATTRIBUTE");
                logger.debug("Attribute id:" + attId);
                Attribute attKey = this.pi.getAttributes().getAttribute(attId);
                logger.debug("Attribute key:" + attKey);
                // Rows whose attribute type matches none of the four scalar ids are skipped
                // silently and stay out of both maps.
                switch (attKey.getType().getId()) {
                    case Attributes.TEXT_TYPE_ID:
                        String textValue = rs.getString("AV_TEXTVAL");

                        this.attributeValues.put(attKey, textValue);
                        this.attributeValuesForDisplay.put(attKey.attributeName,
                                textValue);
                        break;
                    case Attributes.LITERAL_TYPE_ID:
                        Literal litValue = new Literal(this.pi,
                                rs.getInt("AV_LITERALVAL_LIT"));
                        this.attributeValues.put(attKey, litValue);
                        this.attributeValuesForDisplay.put(attKey.attributeName,
                                litValue);
                        break;
                    case Attributes.NUMBER_TYPE_ID:
                        // Every number is held as Double whatever its column precision.
                        // getIntValue and getDoubleValue both rely on this through Number.
                        Number numValue = new Double(rs.getDouble("AV_NUMVAL"));
                        this.attributeValues.put(attKey, numValue);
                        this.attributeValuesForDisplay.put(
                                attKey.attributeName,
                                new Double(rs.getDouble("AV_NUMVAL")));
                        break;
                    case Attributes.BOOLEAN_TYPE_ID:
                        // Booleans share the numeric column with numbers. updateAttributeValues
                        // writes them back with setBoolean into the same AV_NUMVAL position.
                        Boolean boolValue = new Boolean(rs.getBoolean(
                                "AV_NUMVAL"));
                        this.attributeValues.put(attKey, boolValue);
                        this.attributeValuesForDisplay.put(attKey.attributeName,
                                boolValue);
                }
            }
            psSelectFromAttributevals.close();

            PreparedStatement psSelectFromBinaryvalues = conn.prepareStatement("SELECT B_PRODUCT, B_ATTRIBUTE, B_TYPE FROM BINARIES WHERE B_PRODUCT = ?");
            open = psSelectFromBinaryvalues;

            psSelectFromBinaryvalues.setInt(1, getId());
            rs = psSelectFromBinaryvalues.executeQuery();
            while (rs.next()) {
                int attId = rs.getInt("B_ATTRIBUTE");
                Attribute attKey = this.pi.getAttributes().getAttribute(attId);
                Binary result = new Binary(this.pi, rs);
                this.attributeValues.put(attKey, result);
                // The display map gets the attribute id as text, not the Binary, so display code
                // can build a reference from it without loading any content.
                this.attributeValuesForDisplay.put(attKey.attributeName,
                        String.valueOf(attId));
            }
            psSelectFromBinaryvalues.close();

            PreparedStatement psSelectFromProductsets = conn.prepareStatement("SELECT * FROM PRODUCTSETS WHERE PS_PRODUCT = ?");
            open = psSelectFromProductsets;

            psSelectFromProductsets.setInt(1, getId());
            rs = psSelectFromProductsets.executeQuery();
            while (rs.next()) {
                int attId = rs.getInt("PS_ATTRIBUTE");
                Attribute attKey = this.pi.getAttributes().getAttribute(attId);
                // Owned product sets go into attributeValues only, keyed by PS_ATTRIBUTE.
                // getProductSet and isAttributeDefined find them there.
                ProductSet result = new ProductSet(this.pi, rs);
                this.attributeValues.put(attKey, result);
            }
            psSelectFromProductsets.close();

            // Rows with a category or literal set belong to categories or literals, not to the
            // product, so they are filtered out.
            PreparedStatement psSelectFromAttributesets = conn.prepareStatement("SELECT * FROM ATTRIBUTESETS WHERE AS_PRODUCT = ? AND AS_CATEGORY IS NULL AND AS_LITERAL IS NULL");
            open = psSelectFromAttributesets;

            psSelectFromAttributesets.setInt(1, getId());
            rs = psSelectFromAttributesets.executeQuery();
            while (rs.next()) {
                int attId = rs.getInt("AS_ATTRIBUTE");
                Attribute attKey = this.pi.getAttributes().getAttribute(attId);
                AttributeSet result = new AttributeSet(this.pi, rs);
                this.attributeValues.put(attKey, result);
            }
            psSelectFromAttributesets.close();
        } catch (Exception e) {
            // Resetting the cache makes the next call retry the whole load instead of trusting a
            // half-filled map. attributeValuesForDisplay is not reset and may stay partial until
            // the next successful load.
            this.attributeValues = null;
            Tools.closeQuietly(open);

            logger.error(e.getMessage(), e);
            throw new StoreException(e);
        }
    }

    /**
     * Resets only attributeValues. That is enough for readAttributeValues to rebuild both maps on
     * next access, but the lazily cached name, codes and plan flags are left untouched.
     */
    void clearCache() {
        this.attributeValues = null;
    }

    /**
     * Applies attribute changes and the visibility mask in one transaction. The rights check runs
     * first so nothing is written for a user without the editProduct right on every category of
     * the product.
     */
    public void updateProduct(Map values, int visibility)
            throws InsufficientRightsException, StoreException {
        try {
            checkUpdateProductRights();
            updateAttributeValues(values);
            // Visibility comes after the attribute update so that required attributes supplied in
            // this same call already count. updateVisibility reads them back from the freshly
            // reloaded cache.
            updateVisibility(visibility);
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            logger.debug("Exception caught");
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Same as the two-argument form, plus replacing membership in described product sets.
     * productSetIds must not be null, since doSetProductSets reads its length.
     */
    public void updateProduct(Map values, int visibility, int[] productSetIds)
            throws InsufficientRightsException, StoreException {
        try {
            checkUpdateProductRights();
            updateAttributeValues(values);
            updateVisibility(visibility);
            doSetProductSets(productSetIds);
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            logger.debug("Exception caught");
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Replaces this product's membership in every product set that has a description, and leaves
     * membership in description-less sets alone. An empty ids array only deletes. Each id becomes
     * one batched insert.
     */
    private void doSetProductSets(int[] ids)
            throws SQLException {
        // The subquery limits the delete to described sets, the same group getProductSets lists,
        // so the delete and the inserts below work on the same kind of set.
        PreparedStatement psDelete = this.pi.getConnection().prepareStatement("DELETE FROM PSPRODUCTS WHERE PP_PRODUCT = ? AND PP_PRODUCTSET IN (SELECT PS_ID FROM PRODUCTSETS WHERE PS_DESCRIPTION IS NOT NULL)");

        psDelete.setInt(1, getId());
        psDelete.executeUpdate();
        psDelete.close();
        PreparedStatement psInsert = this.pi.getConnection().prepareStatement("INSERT INTO PSPRODUCTS (PP_PRODUCT, PP_PRODUCTSET) VALUES (?,?)");

        // The product id is bound once and kept for all batch entries; only the set id changes per
        // entry.
        psInsert.setInt(1, getId());
        for (int i = 0; i < ids.length; i++) {
            logger.debug("********** adding product " + getId() +
                    " to productSet " +
                    ids[i]);
            psInsert.setInt(2, ids[i]);
            psInsert.addBatch();
        }
        psInsert.executeBatch();
        psInsert.close();
    }

    /**
     * Needs the global editProduct right and the same right on every category returned by
     * getCategories. This check runs a category query each time it is called.
     */
    void checkUpdateProductRights()
            throws InsufficientRightsException, StoreException {
        this.pi.getUser().checkRight("editProduct");
        this.pi.getUser().checkCategoryRight("editProduct", getCategories());
    }

    /**
     * Same shape as checkUpdateProductRights but with relateProducts. Copying and removing related
     * products on other products goes through this check instead.
     */
    void checkRelateProductRights()
            throws InsufficientRightsException, StoreException {
        this.pi.getUser().checkRight("relateProducts");
        this.pi.getUser().checkCategoryRight("relateProducts", getCategories());
    }

    /**
     * Writes attribute values under the relateProducts right instead of editProduct. Visibility
     * and required attributes are not checked.
     */
    public void updateRelatedProducts(Map values)
            throws InsufficientRightsException, StoreException {
        try {
            checkRelateProductRights();
            updateAttributeValues(values);
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Attribute-only update: visibility is neither changed nor validated, so required-attribute
     * rules are not enforced on this path.
     */
    public void updateProduct(Map values)
            throws InsufficientRightsException, StoreException {
        try {
            checkUpdateProductRights();
            updateAttributeValues(values);
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
    
    /**
     * Flips the active flag under the editProduct rights and stamps the modification time in the
     * same transaction.
     */
    public void switchActive() throws StoreException {
        try {
            checkUpdateProductRights();
            doSwitchActive();
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }        
    }

    /**
     * Changes only the visibility mask. It still fails when the new mask is non-zero and some
     * category's required attributes are unset.
     */
    public void updateProduct(int visibility)
            throws StoreException {
        try {
            checkUpdateProductRights();
            updateVisibility(visibility);
            updateModified();
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Copies this product's copyable values onto every target inside one transaction. Any failure,
     * including a missing right on one target, rolls back the writes already made to earlier
     * targets.
     */
    public void copyProductTo(List productsTo, boolean includeReadOnly)
            throws StoreException {
        Map productValues = new HashMap();

        productValues = getAttributeValuesForCopy(includeReadOnly);

        // Name and image are product-specific and are always kept from being copied, even when
        // includeReadOnly asks for read-only values.
        productValues.remove(this.pi.getAttributes().getAttribute("name"));
        productValues.remove(this.pi.getAttributes().getAttribute("image"));
        try {
            Iterator i = productsTo.iterator();
            while (i.hasNext()) {
                Product p = (Product) i.next();
                // Each target is checked for its own editProduct rights, because the source's
                // rights do not cover the target's categories.
                p.checkUpdateProductRights();
                p.updateAttributeValues(productValues);
            }
            this.pi.commitConnection();
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Builds a map in the same value shapes that updateAttributeValues accepts. Attributes marked
     * read-only are left out unless includeReadOnly is set, and binary attributes are always left
     * out.
     */
    Map getAttributeValuesForCopy(boolean includeReadOnly)
            throws StoreException {
        readAttributeValues();
        Map productValues = new HashMap();

        Iterator i = this.attributeValues.keySet().iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            if (((att.isReadOnly()) && (!includeReadOnly)) || (att.isBinary())) {
                continue;
            }
            productValues.put(att, getAttributeValueForCopy(att));
        }
        return productValues;
    }

    /**
     * Converts a cached value into the input form of updateAttributeValues. A Literal becomes its
     * language map, a set becomes its ids or item data, and numbers and booleans are re-boxed.
     */
    Object getAttributeValueForCopy(Attribute att)
            throws StoreException {
        Object value = null;
        switch (att.getType().getId()) {
            case Attributes.TEXT_TYPE_ID:
                value = getTextValue(att);
                logger.debug("==>TEXTVAL : " + getTextValue(att));
                break;
            case Attributes.LITERAL_TYPE_ID:
                logger.debug("==>LITERAL : ...");
                // The language map, not the Literal itself, is passed on. updateAttributeValues
                // then compares or creates literals for the target rather than sharing this
                // product's literal row.
                value = getLiteralValue(att).getValues();
                break;
            case Attributes.NUMBER_TYPE_ID:
                value = new Double(getDoubleValue(att));
                logger.debug("==>NUMBER : " + getDoubleValue(att));
                break;
            case Attributes.BOOLEAN_TYPE_ID:
                value = new Boolean(getBooleanValue(att));
                logger.debug("==>BOOLEAN : " + getBooleanValue(att));
                break;
            case Attributes.ATTRIBUTESET_TYPE_ID:
                logger.debug("==>ATTRIBUTE_SET : ... attribute_ID = " +
                        att.getId());
                // Each set item is turned into AttributeSetData with its required flag, visibility
                // table and quicksearch flag. That is the form AttributeSet.doUpdateItems receives
                // in updateAttributeValues.
                List asData = new LinkedList();
                AttributeSet as = getAttributeSet(att);
                Iterator i = as.getAttributes().iterator();
                while (i.hasNext()) {
                    AttributeSet.AttributeSetItem item =
                            (AttributeSet.AttributeSetItem) i.next();
                    boolean[] visibility =
                            new boolean[ProductInformer.VISIBILITY_FLAGS.length];
                    visibility =
                            Tools.getTruthTable(item.getVisibility(), visibility.length);
                    asData.add(new AttributeSetData(item.getAttribute().getId(),
                            item.isRequired(), visibility,
                            item.isQuicksearch()));
                }
                value = new LinkedList(asData);
                break;
            case Attributes.PRODUCTSET_TYPE_ID:
                logger.debug("==>PRODUCT_SET : ... attribute_ID = " +
                        att.getId());
                ProductSet ps = getProductSet(att);
                // The member ids are what updateAttributeValues casts to int[] for product set
                // attributes.
                value = ps.getProductsIds();
                break;
            case Attributes.BINARY_TYPE_ID:
                logger.debug("==>BINARY : ...");
                Binary bin = getBinary(att);
                // The chosen variant is read fully into memory and wrapped as a stream, so the
                // copy does not depend on the source binary staying open.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bin.write(bin.isImage() ? Binary.VARIANT_ORIGINAL : Binary.VARIANT_BINARY, baos);
                byte[] content = baos.toByteArray();
                ByteArrayInputStream bais = new ByteArrayInputStream(content);
                value = new BinaryData(bin.getContentType(), bais);
            case 5:
        }
        return value;
    }

    /**
     * Applies a map of Attribute to new value, where null means delete. It compares each entry
     * with the cached old value, writes a change log line for each real change, and skips
     * unchanged values. Scalar types are queued into three batches, while sets, literals and
     * binaries are written at once through their own objects. No commit happens here.
     */
    public boolean updateAttributeValues(Map values)
            throws SQLException, StoreException, IOException {
        // This local formatter shadows the static one and is used only to render numbers in log
        // messages, with the default locale and one or two decimals. For example 7 logs as 7.0 and
        // 2.5 as 2.5 under a point-decimal locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(2);

        readAttributeValues();
        Connection conn = this.pi.getConnection();
        PreparedStatement psInsert = conn.prepareStatement("INSERT INTO ATTRIBUTEVALS (AV_ATTRIBUTE, AV_PRODUCT, AV_NUMVAL, AV_LITERALVAL_LIT, AV_TEXTVAL) VALUES (?,?,?,?,?)");

        // The product id is bound once per statement. Only the attribute id and value parameters
        // change per entry, so one prepared statement serves every queued row.
        psInsert.setInt(2, getId());
        PreparedStatement psUpdate = conn.prepareStatement("UPDATE ATTRIBUTEVALS SET AV_NUMVAL = ?, AV_TEXTVAL = ?, AV_LITERALVAL_LIT = ? WHERE AV_PRODUCT = ? AND AV_ATTRIBUTE = ?");

        psUpdate.setInt(4, getId());
        PreparedStatement psDelete = conn.prepareStatement("DELETE FROM ATTRIBUTEVALS WHERE AV_PRODUCT = ? AND AV_ATTRIBUTE = ?");

        psDelete.setInt(1, getId());
        // The finally block closes all three statements whether the loop succeeds or throws part
        // way through.
        try {
        Iterator i = values.keySet().iterator();
        while (i.hasNext()) {
            Attribute attribute = (Attribute) i.next();
            // Every value parameter is reset to SQL NULL for each attribute, so a batch row
            // carries only its own type's column. Without this, a number from an earlier entry
            // would leak into a later text row.
            psInsert.setInt(1, attribute.getId());
            psInsert.setNull(3, Types.NUMERIC);
            psInsert.setNull(4, Types.NUMERIC);
            psInsert.setNull(5, Types.VARCHAR);
            psUpdate.setInt(5, attribute.getId());
            psUpdate.setNull(1, Types.NUMERIC);
            psUpdate.setNull(2, Types.VARCHAR);
            psUpdate.setNull(3, Types.NUMERIC);
            psDelete.setInt(2, attribute.getId());

            Object value = values.get(attribute);
            Literal lit;
            List otherProductValues;
            switch (attribute.getType().getId()) {
                // Text follows the pattern the other scalar types repeat: a null value deletes an
                // existing row, a value with no old row inserts, and a differing value updates. A
                // null value with no old row does nothing.
                case Attributes.TEXT_TYPE_ID:
                    if (value == null) {
                        if (getTextValue(attribute) != null) {
                            String logOldVal = getTextValue(attribute);
                            String logNewVal = null;
                            this.pi.insertAttributeValueLogMessage(
                                    getId(), attribute.getAttributeName(),
                                    logOldVal, logNewVal);
                            psDelete.addBatch();
                        }
                    } else if (getTextValue(attribute) == null) {
                        String logOldVal = null;
                        String logNewVal = (String) value;
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), logOldVal,
                                logNewVal);
                        psInsert.setString(5, (String) value);
                        psInsert.addBatch();
                    } else {
                        String oldVal = getTextValue(attribute);
                        String newVal = (String) value;
                        // Equal text is skipped, with no log line and no batch entry, so
                        // resubmitting an unchanged form adds nothing to the returned counts.
                        if (!oldVal.equals(newVal)) {
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,
                                    newVal);
                            psUpdate.setString(2,
                                    (String) value);
                            psUpdate.addBatch();
                        }
                    }
                    break;
                // The value is a map of Language to String. Literals live in their own rows and
                // the attribute row only points to one, so a change may mean relinking to another
                // literal, creating one, or editing the linked literal in place.
                case Attributes.LITERAL_TYPE_ID:
                    logger.debug("Got literal value");
                    if (value == null) {
                        logger.debug(" => value is null");
                        if (getLiteralValue(attribute) != null) {
                            logger.debug(" => deleting");
                            String oldVal =
                                    getLogLiteralValue(getLiteralValue(
                                            attribute).getValues());
                            String newVal = null;
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,
                                    newVal);
                            psDelete.addBatch();
                        }
                    } else {
                        // Every language entry must carry a value; one null entry aborts the whole
                        // call before anything for this attribute is written.
                        if (existNulls((Map) value)) {
                            throw new LiteralWithNullValuesException(attribute);
                        }
                        logger.debug(" => value is not null");
                        Literal existingLiteral = null;
                        Iterator prevIter;
                        Literal prevLit;
                        // For lookup attributes the submitted text is matched against the
                        // attribute's known lookup literals. The loop does not stop at a hit, so
                        // when several match, the last one found is used.
                        if (attribute.isLookup()) {
                            logger.debug(" => att is lookup");
                            Map newValues = (Map) value;
                            List previousLits = attribute.getLookupValues();
                            prevIter = previousLits.iterator();
                            while (prevIter.hasNext()) {
                                logger.debug(" => checking existing lookup value");
                                prevLit = (Literal) prevIter.next();
                                if (prevLit.valuesEqual(newValues)) {
                                    logger.debug(" => found it");
                                    existingLiteral = prevLit;
                                }
                            }
                        }
                        // No old value: link to the matched lookup literal if there is one,
                        // otherwise create a literal and link that. Both paths queue an insert
                        // that stores the literal id in AV_LITERALVAL_LIT.
                        if (getLiteralValue(attribute) == null) {
                            logger.debug(" => previous value is null");
                            if (existingLiteral == null) {
                                logger.debug(" => inserting new value");
                                lit =
                                        this.pi.getLiterals().createLiteral();
                                lit.updateValues((Map) value);
                                String oldVal = null;
                                String newVal =
                                        getLogLiteralValue(lit.getValues());
                                this.pi.insertAttributeValueLogMessage(getId(),
                                        attribute.getAttributeName(), oldVal,
                                        newVal);
                                psInsert.setInt(4, lit.getId());
                                psInsert.addBatch();
                                // A new literal was added to the attribute's value pool, so its
                                // lookup cache is dropped and the next search sees it.
                                attribute.clearLookupCache();
                            } else {
                                logger.debug(" => inserting new value");
                                String oldVal = null;
                                String newVal =
                                        getLogLiteralValue(existingLiteral.getValues());
                                this.pi.insertAttributeValueLogMessage(getId(),
                                        attribute.getAttributeName(), oldVal,
                                        newVal);
                                psInsert.setInt(4, existingLiteral.getId());
                                psInsert.addBatch();
                            }
                        } else {
                            logger.debug(" => previous value existis, updating");
                            Literal oldLit = getLiteralValue(attribute);
                            Map newValues = (Map) value;
                            // Same texts as the linked literal, so nothing changes and no log line
                            // is written.
                            if (oldLit.valuesEqual(newValues)) {
                                logger.debug(" => previous value is identical, doing nothing");
                            } else {
                                // The new texts equal another lookup literal, so the row is
                                // pointed at that one instead of editing the old literal, which
                                // other rows may share.
                                if (existingLiteral != null) {
                                    logger.debug(" => updating to existing lookup value");
                                    String oldVal =
                                            getLogLiteralValue(oldLit.getValues());
                                    String newVal =
                                            getLogLiteralValue(existingLiteral.getValues());
                                    this.pi.insertAttributeValueLogMessage(getId(),
                                            attribute.getAttributeName(),
                                            oldVal, newVal);
                                    psUpdate.setInt(3, existingLiteral.getId());
                                    psUpdate.addBatch();
                                } else {
                                    // The old literal is edited in place only if no other product
                                    // uses it. When it is shared, editing it would rename the
                                    // value for those products too, so a fresh literal is created
                                    // and this row alone is repointed.
                                    otherProductValues =
                                            attribute.getLookupValuesExceptProduct(this);
                                    if (otherProductValues.contains(oldLit)) {
                                        logger.debug(" => other products contain old value, inserting new");
                                        lit =
                                                this.pi.getLiterals().createLiteral();
                                        lit.updateValues((Map) value);
                                        String oldVal =
                                                getLogLiteralValue(
                                                        oldLit.getValues());
                                        String newVal =
                                                getLogLiteralValue(
                                                        lit.getValues());
                                        this.pi.insertAttributeValueLogMessage(
                                                getId(),
                                                attribute.getAttributeName(),
                                                oldVal, newVal);
                                        psUpdate.setInt(3,
                                                lit.getId());
                                        psUpdate.addBatch();
                                        attribute.clearLookupCache();
                                    } else {
                                        // This path changes the literal's own rows and queues
                                        // nothing, so it adds to neither the batches nor the
                                        // returned flag.
                                        logger.debug(" => updating existing lookup value");
                                        String oldVal =
                                                getLogLiteralValue(
                                                        oldLit.getValues());
                                        String newVal =
                                                getLogLiteralValue((Map) value);
                                        // The log compares truncated log strings, so two values
                                        // that differ only after the truncation point, or only in
                                        // blank languages, produce no log line even though the
                                        // literal is still updated.
                                        if (!oldVal.equals(newVal)) {
                                            this.pi.insertAttributeValueLogMessage(
                                                    getId(),
                                                    attribute.getAttributeName(),
                                                    oldVal, newVal);
                                        }
                                        oldLit.updateValues(newValues);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Numbers follow the text pattern. getAttributeValue is used for the null checks,
                // because getDoubleValue returns 0.0 for unset and would hide a missing row.
                case Attributes.NUMBER_TYPE_ID:
                    if (value == null) {
                        if (getAttributeValue(attribute) != null) {
                            String logOldVal =
                                    nf.format(getDoubleValue(attribute));
                            String logNewVal = null;
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), logOldVal,
                                    logNewVal);
                            psDelete.addBatch();
                        }
                    } else if (getAttributeValue(attribute) == null) {
                        double newVal = ((Number) value).doubleValue();
                        String logOldVal = null;
                        String logNewVal = nf.format(newVal);
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), logOldVal,
                                logNewVal);
                        psInsert.setDouble(3, newVal);
                        psInsert.addBatch();
                    } else {
                        double newVal = ((Number) value).doubleValue();
                        // The comparison is exact double equality: 2.0 against a stored 2.0 is
                        // skipped, while any difference, however small, is written and logged.
                        if (getDoubleValue(attribute) != newVal) {
                            String logOldVal =
                                    nf.format(getDoubleValue(attribute));
                            String logNewVal = nf.format(newVal);
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), logOldVal,
                                    logNewVal);
                            psUpdate.setDouble(1, newVal);
                            psUpdate.addBatch();
                        }
                    }
                    break;
                // Booleans log as the __TRUE__ and __FALSE__ markers and are written through
                // setBoolean into the numeric column that readAttributeValues reads them from.
                case Attributes.BOOLEAN_TYPE_ID:
                    if (value == null) {
                        if (getAttributeValue(attribute) != null) {
                            String logOldVal =
                                    getBooleanValue(attribute) ? "__TRUE__"
                                            : "__FALSE__";
                            String logNewVal = null;
                            this.pi.insertAttributeValueLogMessage(
                                    getId(), attribute.getAttributeName(),
                                    logOldVal, logNewVal);
                            psDelete.addBatch();
                        }
                    } else if (getAttributeValue(attribute) == null) {
                        boolean newVal = ((Boolean) value).booleanValue();
                        String logOldVal = null;
                        String logNewVal = newVal ? "__TRUE__" : "__FALSE__";

                        this.pi.insertAttributeValueLogMessage(
                                getId(), attribute.getAttributeName(),
                                logOldVal, logNewVal);
                        psInsert.setBoolean(3, newVal);
                        psInsert.addBatch();
                    } else {
                        boolean newVal = ((Boolean) value).booleanValue();
                        if (getBooleanValue(attribute) != newVal) {
                            String logOldVal =
                                    getBooleanValue(attribute) ? "__TRUE__"
                                            : "__FALSE__";
                            String logNewVal = newVal ? "__TRUE__"
                                    : "__FALSE__";
                            this.pi.insertAttributeValueLogMessage(
                                    getId(), attribute.getAttributeName(),
                                    logOldVal, logNewVal);
                            psUpdate.setBoolean(1, newVal);
                            psUpdate.addBatch();
                        }
                    }
                    break;
                case 5:
                    break;
                // Attribute sets are written immediately rather than batched. A null value deletes
                // the set only if one exists; otherwise the existing set is reused or a
                // product-level one is created, and then its items are replaced from the list of
                // AttributeSetData.
                case Attributes.ATTRIBUTESET_TYPE_ID:
                    if ((value == null) && (isAttributeDefined(attribute))) {
                        String oldVal =
                                getOldLogAttributeSetValue(getAttributeSet(
                                        attribute).getAttributes());
                        String newVal = null;
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), oldVal, newVal);
                        // This removes the set from the cache as well, so later checks in this
                        // loop see the attribute as undefined.
                        deleteAttributeSet(attribute);
                    } else if (value != null) {
                        AttributeSet attSet;
                        if (isAttributeDefined(attribute)) {
                            String oldVal =
                                    getOldLogAttributeSetValue(getAttributeSet(attribute).getAttributes());
                            String newVal =
                                    getNewLogAttributeSetValue((List) value);
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,newVal);
                            attSet = getAttributeSet(attribute);
                        } else {
                            String oldVal = null;
                            String newVal =
                                    getNewLogAttributeSetValue((List) value);
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,
                                    newVal);
                            attSet =
                                    this.pi.getAttributes().createAttributeSet(null, this,
                                            attribute, null, null);
                        }
                        // The existing or new set is filled from the submitted item list in one
                        // call, whether it was just created or reused.
                        attSet.doUpdateItems((List) value, null);
                    }
                    break;
                // Same flow as attribute sets, but with an int array of member ids. The log
                // strings load every member product to print its name.
                case Attributes.PRODUCTSET_TYPE_ID:
                    if ((value == null) && (isAttributeDefined(attribute))) {
                        String oldVal =
                                getLogProductSetValue(getProductSet(
                                        attribute).getProductsIds());
                        String newVal = null;
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), oldVal, newVal);
                        deleteProductSet(attribute);
                    } else if (value != null) {
                        ProductSet attSet;
                        if (isAttributeDefined(attribute)) {
                            String oldVal =
                                    getLogProductSetValue(getProductSet(attribute).getProductsIds());
                            String newVal =
                                    getLogProductSetValue((int[]) value);
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,
                                    newVal);
                            attSet = getProductSet(attribute);
                        } else {
                            String oldVal = null;
                            String newVal =
                                    getLogProductSetValue((int[]) value);
                            this.pi.insertAttributeValueLogMessage(getId(),
                                    attribute.getAttributeName(), oldVal,
                                    newVal);
                            attSet =
                                    this.pi.getProducts().createProductSet(this, attribute,
                                            null, false, null, null,
                                            null);
                        }
                        attSet.doUpdateItems((int[]) value);
                    }
                    break;
                // Binaries are written at once. A null value deletes existing content, and a new
                // value updates the existing Binary or creates one first through insertBinary.
                case Attributes.BINARY_TYPE_ID:
                    logger.debug(" => updating binary file");
                    if ((value == null) && (isAttributeDefined(attribute))) {
                        String logOldVal = getBinary(attribute).getContentType();
                        String logNewVal = null;
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), logOldVal,
                                logNewVal);
                        getBinary(attribute).delete();
                    } else if (value != null) {
                        String logOldVal = null;
                        String logNewVal = null;
                        Binary bin;
                        if (isAttributeDefined(attribute)) {
                            logOldVal = getBinary(attribute).getContentType();
                            logNewVal = ((BinaryData) value).getType();
                            logger.debug("   - Binary logNewVal : " +
                                    logNewVal + " logOldVal : " + logOldVal);
                            bin = getBinary(attribute);
                        } else {
                            logOldVal = null;
                            logNewVal = ((BinaryData) value).getType();
                            logger.debug("   - Binary logNewVal : " +
                                    logNewVal);
                            // insertBinary clears and reloads the cache while the loop is still
                            // running. Queued batch rows are not yet in the database, so the
                            // reload does not see them, but each attribute is visited only once.
                            bin = insertBinary(attribute,
                                    ((BinaryData) value).isImage());
                        }
                        this.pi.insertAttributeValueLogMessage(getId(),
                                attribute.getAttributeName(), logOldVal,
                                logNewVal);
                        logger.debug(
                                "   - Before Binary update");
                        bin.update((BinaryData) value);
                    }
            }
        }
        // Deletes run before updates and inserts, so any queued deletion is applied before rows
        // are written.
        int[] deletes = psDelete.executeBatch();
        int[] updates = psUpdate.executeBatch();

        int[] inserts = psInsert.executeBatch();
        logger.debug(" ==> DELETES=" + deletes.length + ", UPDATES=" +
                updates.length +
                ", INSERTS=" + inserts.length);

        // The cache is dropped so the next read reflects the rows just written, including literal
        // ids and newly created sets.
        clearCache();
        // Only the three batches count toward the result. A call that changed only literals in
        // place, sets or binaries returns false even though rows changed.
        if ((deletes.length > 0) || (updates.length > 0) ||
                (inserts.length > 0)) {
            return true;
        }
        return false;
        } finally {
            psInsert.close();
            psUpdate.close();
            psDelete.close();
        }
    }

    /**
     * Returns true on the first key mapped to null. An empty map has no entries and returns false.
     */
    private boolean existNulls(Map newValues) {
        boolean result = false;
        Set keys = newValues.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
            Object key = iter.next();
            if (newValues.get(key) == null) {
                result = true;
                return result;
            }
        }
        return result;
    }

    /**
     * Joins the non-blank language texts with "/" for the change log. Each text is cut to at most
     * 78 divided by the number of languages; for example three languages allow 26 characters each.
     * Null and blank texts are skipped, along with their separators.
     */
    private String getLogLiteralValue(Map literalValues)
            throws StoreException {
        String value = "";
        int index = 0;
        for (Iterator i = literalValues.keySet().iterator(); i.hasNext(); ) {
            logger.debug("index=" + index + " size=" + literalValues.size());
            Language l = (Language) i.next();
            if (literalValues.get(l) != null) {
                // The limit uses the untrimmed length, so leading spaces count toward the cut. A
                // map of two languages allows 39 characters per text.
                int litLen = Math.min(((String) literalValues.get(l)).length(),
                        78 / literalValues.size());
                String nameValue = (String) literalValues.get(l);
                if ((nameValue != null) && (nameValue.trim().length() > 0)) {
                    if (value.length() > 0) {
                        value = value + "/";
                    }
                    value = value + nameValue.substring(0, litLen);
                }
            }
            index++;
        }
        return value;
    }

    /**
     * Joins the attribute names of existing set items with "/", each cut to 78 divided by the item
     * count. An empty list returns an empty string without reaching the division.
     */
    private String getOldLogAttributeSetValue(List attributes)
            throws StoreException {
        String result = "";
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            AttributeSet.AttributeSetItem asi =
                    (AttributeSet.AttributeSetItem) i.next();
            String attName = asi.getAttribute().getAttributeName();
            int len = Math.min(attName.length(), 78 / attributes.size());
            result = result + attName.substring(0, len);
            if (i.hasNext()) {
                result = result + "/";
            }
        }
        return result;
    }

    /**
     * Same format as getOldLogAttributeSetValue, but it resolves names from the submitted
     * AttributeSetData ids, so old and new log strings can be compared line for line.
     */
    private String getNewLogAttributeSetValue(List attributes)
            throws StoreException {
        String result = "";
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            AttributeSetData asd = (AttributeSetData) i.next();
            String attName =
                    this.pi.getAttributes().getAttribute(asd.getId()).getAttributeName();
            int len = Math.min(attName.length(), 78 / attributes.size());
            result = result + attName.substring(0, len);
            if (i.hasNext()) {
                result = result + "/";
            }
        }
        return result;
    }

    /**
     * Loads every member product to print its name, cut to 78 divided by the number of ids. For
     * example four ids allow 19 characters per name. An empty array returns an empty string.
     */
    private String getLogProductSetValue(int[] productIds)
            throws StoreException {
        String result = "";
        for (int i = 0; i < productIds.length; i++) {
            Product p = this.pi.getProducts().getProduct(productIds[i]);
            int len = Math.min(p.getName().length(), 78 / productIds.length);
            result = result + p.getName().substring(0, len);
            if (i < productIds.length - 1) {
                result = result + "/";
            }
        }
        return result;
    }

    /**
     * Public entry for adding related products in one transaction. When bidirectional is set, the
     * reverse links on the other products are committed or rolled back together with this
     * product's change.
     */
    public void doAddRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException {
        try {
            addRelatedProducts(attribute, pids, bidirectional);
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Guards with editProduct rights on this product. Reverse links on the other products go
     * through copyRelatedProducts instead, under relateProducts.
     */
    private void addRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException, SQLException, IOException {
        checkUpdateProductRights();

        addRelatedProductsWithoutPermissionsCheck(attribute, pids, bidirectional);
    }

    /**
     * Used for the reverse side and for bulk copying. It needs relateProducts on the product being
     * changed rather than editProduct.
     */
    private void copyRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException, SQLException, IOException {
        checkRelateProductRights();

        addRelatedProductsWithoutPermissionsCheck(attribute, pids, bidirectional);
    }

    /**
     * The new ids are merged into the product's set (an empty one when it has none yet), skipping
     * this product's own id and ids already present.
     */
    private void addRelatedProductsWithoutPermissionsCheck(
            Attribute attribute, int[] pids, boolean bidirectional)
            throws StoreException, SQLException, IOException, InsufficientRightsException {
        // Get the initial related products
        ProductSet pSet = getProductSet(attribute);
        Collection initialSetIds = null;
        HashMap values = new HashMap();
        // When no set exists yet, a fresh HashSet starts the merge, and updateAttributeValues then
        // creates the owned product set from the resulting ids.
        initialSetIds = (pSet != null) ? pSet.getProductIdsCollection() : new HashSet();
        for (int i = 0; i < pids.length; i++) {
            if (pids[i] != getId()) // Product cannot be related with itself!
            {
                Integer newRelated = new Integer(pids[i]);
                if (!initialSetIds.contains(newRelated)) { // skip adding the same product
                    initialSetIds.add(newRelated);
                }
            }
        }

        // The merged ids are turned into the int array that the product set case of
        // updateAttributeValues casts its value to. The iteration order of the collection decides
        // the array order.
        int[] newRelatedIds = new int[initialSetIds.size()];
        int idx = 0;
        for (Iterator i = initialSetIds.iterator(); i.hasNext(); ) {
            newRelatedIds[idx] = ((Integer) i.next()).intValue();
            idx++;
        }
        values.put(attribute, newRelatedIds);
        updateAttributeValues(values);
        updateModified();

        // Each listed product gets this product's id added with bidirectional false, so the
        // mirroring stops after one level and does not bounce back here.
        if (bidirectional) {
            int[] pId = {getId()};
            for (int i = 0; i < pids.length; i++) {
                Product pRel = this.pi.getProducts().getProduct(pids[i]);
                pRel.copyRelatedProducts(attribute, pId, false);
            }
        }
    }

    /**
     * Public entry for removing related products in one transaction, mirroring
     * doAddRelatedProducts, including the rollback and cache drop on failure.
     */
    public void doRemoveRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException {
        try {
            removeRelatedProducts(attribute, pids, bidirectional);
            this.pi.commitConnection();
        } catch (StoreException e) {
            this.pi.rollbackConnection();
            clearCache();
            throw e;
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Guards with editProduct rights on this product before the removal runs.
     */
    private void removeRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException, SQLException, IOException {
        checkUpdateProductRights();

        removeRelatedProductsWithoutPermissionsCheck(attribute, pids, bidirectional);
    }

    /**
     * Reverse-side removal under the relateProducts right. It is called on other products with
     * bidirectional false, or by the bulk copy with the caller's flag.
     */
    private void deleteRelatedProducts(Attribute attribute, int[] pids,
            boolean bidirectional)
            throws InsufficientRightsException, StoreException, SQLException, IOException {
        checkRelateProductRights();

        removeRelatedProductsWithoutPermissionsCheck(attribute, pids, bidirectional);
    }

    /**
     * Removes the given ids from this product's owned set. This product's own id and ids not in
     * the set are ignored. The set stays in place even when it ends up empty.
     */
    private void removeRelatedProductsWithoutPermissionsCheck(
            Attribute attribute, int[] pids, boolean bidirectional)
            throws StoreException, SQLException, IOException, InsufficientRightsException {
        // Get the initial related products
        ProductSet pSet = getProductSet(attribute);
        Collection initialSetIds = null;
        HashMap values = new HashMap();
        // Without an existing set nothing changes on this side, and the modification time is not
        // touched, but the bidirectional pass below still runs.
        if (pSet != null) {
            initialSetIds = pSet.getProductIdsCollection();
            logger.debug("Inital ProductSet size = " + initialSetIds.size());
            for (int i = 0; i < pids.length; i++) {
                logger.debug("pid[" + i + "]=" + pids[i]);
                if (pids[i] != getId()) {
                    Integer relatedToRemove = new Integer(pids[i]);
                    if (initialSetIds.contains(relatedToRemove)) // remove existing product
                    {
                        initialSetIds.remove(relatedToRemove);
                    }
                }
            }
            logger.debug("New ProductSet size = " + initialSetIds.size());

            int[] newRelatedIds = new int[initialSetIds.size()];
            int idx = 0;
            int tmpId;
            for (Iterator i = initialSetIds.iterator(); i.hasNext(); ) {
                tmpId = ((Integer) i.next()).intValue();
                logger.debug("newRelatedIds[" + idx + "]=" + tmpId);
                newRelatedIds[idx] = tmpId;
                idx++;
            }
            values.put(attribute, newRelatedIds);

            updateAttributeValues(values);

            updateModified();
        }

        // Each listed product drops this product's id from its own set under its own
        // relateProducts rights. A failure there aborts the whole operation.
        if (bidirectional) {
            int[] pId = {getId()};
            for (int i = 0; i < pids.length; i++) {
                Product pRel = this.pi.getProducts().getProduct(pids[i]);
                logger.debug("==>Bidirectional: pid[" + i + "]=" + pids[i]);
                logger.debug("product <" + pids[i] + ">, attribute <" +
                        attribute + ">");
                pRel.deleteRelatedProducts(attribute, pId, false);
            }
        }
    }

    /**
     * Needs the global deleteProduct right on top of the editProduct category rights. These checks
     * run before the try, so their exceptions pass through without a rollback. Only the PRODUCTS
     * row is deleted here.
     */
    public void delete()
            throws InsufficientRightsException, StoreException {
        this.pi.getUser().checkRight("deleteProduct");
        checkUpdateProductRights();
        Connection conn = this.pi.getConnection();
        try {
            PreparedStatement psDelete = conn.prepareStatement(
                    "DELETE FROM PRODUCTS WHERE P_ID = ?");

            psDelete.setInt(1, getId());
            psDelete.executeUpdate();
            psDelete.close();
            this.pi.commitConnection();
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * A non-zero mask is refused while any required attribute of the product's categories is
     * unset; a zero mask is always accepted. When the mask really changes, the change is logged,
     * the row updated, category masks recomputed, and then the field updated.
     */
    private void updateVisibility(int visibility)
            throws SQLException, StoreException {
        List atrs = getRequiredAttributesNotSet();
        if ((visibility != 0) &&
                (atrs.size() != 0)) {
            logger.debug(
                    "Not all required attributes are set. Visibility:"+ visibility);
            throw new RequiredAttributesNotSetException(atrs);
        }
        // An unchanged mask skips the log line, the write and the category recomputation.
        if (getVisibility() != visibility) {
            Connection conn = this.pi.getConnection();
            logger.debug("UPDATING VISIBILITY TO <" + visibility + ">");
            this.pi.insertVisibilityLogMessage(getId(), getVisibility(),
                    visibility);
            PreparedStatement psUpdate = conn.prepareStatement(
                    "UPDATE PRODUCTS SET P_VISIBILITY = ? WHERE P_ID = ?");

            psUpdate.setInt(1, visibility);
            psUpdate.setInt(2, getId());
            psUpdate.executeUpdate();
            psUpdate.close();
            // This must run after the product row update, because the category query reads
            // P_VISIBILITY from the database, not the in-memory field.
            updateCategoryVisibility();
            this.visibility = visibility;
        }
    }
    
    /**
     * Writes 0 when currently active and 1 otherwise, then flips the field to match. The field
     * therefore stays in step only if the update succeeds.
     */
    private void doSwitchActive() throws SQLException, StoreException {
        Connection conn = this.pi.getConnection();
        String sql = "UPDATE PRODUCTS SET P_ACTIVE = ? WHERE P_ID = ?";
        PreparedStatement psUpdate = conn.prepareStatement(sql);
        logger.debug(sql);
        logger.debug(" => Setting active parameter: "+ (isActive() ? 0 : 1));
        psUpdate.setInt(1, isActive() ? 0 : 1);
        psUpdate.setInt(2, getId());
        psUpdate.executeUpdate();
        psUpdate.close();
        
        active = !isActive();
    }

    /**
     * Recomputes the mask of every category this product belongs to from all of that category's
     * products. Clearing a bit here clears it on a category only when no other product there still
     * has it.
     */
    private void updateCategoryVisibility()
            throws SQLException {
        Connection conn = this.pi.getConnection();
        // a category gets a visibility flag when at least one of its products has it
        StringBuffer sql = new StringBuffer(
                "update categories set c_visibility = ");
        for (int i = 0; i < ProductInformer.VISIBILITY_FLAGS.length; i++) {
            // Each term adds its flag once when at least one matching product exists. With flags
            // at bits 0 and 2, a category whose products have only bit 2 gets 0 + 4 = 4. When the
            // flags are distinct bit positions, the sum equals their OR.
            int flag = 1 << ProductInformer.VISIBILITY_FLAGS[i];
            sql.append("decode((select p_id from productcategories join products on pc_product = p_id where pc_category = c_id and bitand(p_visibility,").append(
                    flag).append(
                    ") <> 0 and rownum < 2), null, 0, ").append(flag).append(
                    ") ");
            if (i < ProductInformer.VISIBILITY_FLAGS.length - 1) { // Not the last one
                sql.append("+ ");
            }
        }
        sql.append(
                "where c_id in (select pc_category from productcategories where pc_product = ?)");
        logger.debug(sql.toString());
        PreparedStatement psUpdateCategoryVisibility = conn.prepareStatement(
                sql.toString());

        psUpdateCategoryVisibility.setInt(1, getId());
        psUpdateCategoryVisibility.executeUpdate();
        psUpdateCategoryVisibility.close();
    }

    /**
     * Products with the same id are equal even when they are separate objects. Anything that is
     * not a Product falls back to Object.equals.
     */
    public boolean equals(Object obj) {
        if ((obj != null) && ((obj instanceof Product))) {
            if (((Product) obj).getId() == getId()) {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }

    /**
     * Hashes the id only, matching equals, so two Product objects for one row land in the same
     * HashSet or HashMap slot.
     */
    public int hashCode() {
        return new Integer(getId()).hashCode();
    }

    /**
     * Adds a category link in one transaction. Every exception, including a rights failure, is
     * rolled back and rethrown wrapped in a StoreException.
     */
    public void addToCategory(Category cat)
            throws InsufficientRightsException, StoreException {
        try {
            checkUpdateProductRights();
            doAddToCategory(cat);
            updateModified();
            this.pi.commitConnection();
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * The category recomputes its own visibility right after the link is inserted, so the new
     * product's mask counts toward it at once.
     */
    void doAddToCategory(Category cat)
            throws SQLException {
        Connection conn = this.pi.getConnection();
        PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO PRODUCTCATEGORIES (PC_PRODUCT, PC_CATEGORY) VALUES (?,?)");

        ps.setInt(1, getId());
        ps.setInt(2, cat.getId());
        ps.executeUpdate();
        ps.close();
        cat.updateVisibility();
    }

    /**
     * Returns the categories in the order PRODUCTCATEGORIES yields them. getLabelAttributes treats
     * the first one as the product's main category.
     */
    public List getCategories()
            throws StoreException {
        try {
            ArrayList results = new ArrayList();
            Connection conn = this.pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM PRODUCTCATEGORIES WHERE PC_PRODUCT = ?");
            ps.setInt(1, getId());
            ResultSet rs = ps.executeQuery();
            ArrayList list = new ArrayList();
            while (rs.next()) {
                list.add(new Integer(rs.getInt("PC_CATEGORY")));
            }
            ps.close();
            // All ids are read and the statement closed before any category is resolved, so
            // getCategory runs with no open result set on the shared connection.
            for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                int catId = ((Integer) iter.next()).intValue();
                Category cat = this.pi.getCategories().getCategory(catId);
                results.add(cat);
            }
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Lists the distinct categories of the products in the set this product owns under the given
     * attribute, optionally keeping only products with one visibility bit set and only children of
     * a given parent.
     */
    public List getCategoriesOfProductSetProducts(Attribute productSetAttribute, Category parentCategory,
                                                  int visibility) throws StoreException {
        if (!productSetAttribute.getType().equals(Attributes.PRODUCTSET_TYPE)) {
            throw new StoreException(
                    "Can only call getCategoriesOfProductSetProducts() with a productSet attribute");
        }
        try {
            StringBuffer query =
                    new StringBuffer("SELECT DISTINCT PC_CATEGORY FROM PRODUCTCATEGORIES JOIN PRODUCTS ON PC_PRODUCT = P_ID WHERE PC_PRODUCT IN " +
                            "(SELECT PP_PRODUCT FROM PSPRODUCTS WHERE PP_PRODUCTSET IN (SELECT PS_ID FROM PRODUCTSETS "
                            +
                            "WHERE PS_ATTRIBUTE = ? AND PS_PRODUCT = ?))");
            if (visibility != 0) {
                query.append(" AND BITAND(P_VISIBILITY,?) <> 0");
            }
            PreparedStatement ps = this.pi.getConnection().prepareStatement(query.toString());
            ps.setInt(1, productSetAttribute.getId());
            ps.setInt(2, getId());
            if (visibility != 0) {
                // visibility here is a bit position, not a mask: 3 becomes 2^3 = 8 for the BITAND
                // test. A zero argument means no visibility filter at all.
                ps.setInt(3, (int) Math.pow(2.0D, visibility));
            }
            ResultSet rs = ps.executeQuery();
            LinkedList results = new LinkedList();
            while (rs.next()) {
                Category c = this.pi.getCategories().getCategory(rs.getInt(
                        "PC_CATEGORY"));
                // The parent filter runs in Java after each category is loaded. A null
                // parentCategory keeps every category.
                if ((parentCategory != null) &&
                    (!parentCategory.equals(c.getParentCategory()))) {
                    continue;
                }
                results.add(c);
            }
            ps.close();

            // Results are sorted by display order, not by the order the query returned them.
            Collections.sort(results, new CategoryComparator(CategoryComparator.SORT_DISPORDER, false));
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Walks every category's attribute set and collects required attributes with no stored value.
     * An attribute required in two categories appears twice, and an empty result is what lets
     * updateVisibility accept a non-zero mask.
     */
    public List getRequiredAttributesNotSet()
            throws StoreException {
        ArrayList results = new ArrayList();
        Iterator catIter = getCategories().iterator();
        while (catIter.hasNext()) {
            Category category = (Category) catIter.next();
            AttributeSet aSet = category.getAttributeSet();
            Iterator setItemsIter = aSet.getAttributes().iterator();
            while (setItemsIter.hasNext()) {
                AttributeSet.AttributeSetItem setItem =
                        (AttributeSet.AttributeSetItem) setItemsIter.next();
                logger.debug("------>Attribute " +
                        setItem.getAttribute().getAttributeName() +
                        " is required:" + setItem.isRequired());
                if ((setItem.isRequired()) &&
                        (!isAttributeDefined(setItem.getAttribute()))) {
                    logger.debug("------>Attribute " +
                            setItem.getAttribute().getAttributeName() +
                            " is not defined!");
                    results.add(setItem.getAttribute());
                }
            }
        }
        return results;
    }

    /**
     * Same walk as getRequiredAttributesNotSet without the defined check, so duplicates across
     * categories are kept here as well.
     */
    public List getRequiredAttributes()
            throws StoreException {
        ArrayList results = new ArrayList();
        Iterator catIter = getCategories().iterator();
        while (catIter.hasNext()) {
            Category category = (Category) catIter.next();
            AttributeSet aSet = category.getAttributeSet();
            Iterator setItemsIter = aSet.getAttributes().iterator();
            while (setItemsIter.hasNext()) {
                AttributeSet.AttributeSetItem setItem =
                        (AttributeSet.AttributeSetItem) setItemsIter.next();
                logger.debug("------>Attribute " +
                        setItem.getAttribute().getAttributeName() +
                        " is required:" + setItem.isRequired());
                if (setItem.isRequired()) {
                    results.add(setItem.getAttribute());
                }
            }
        }
        return results;
    }

    /**
     * A NullPointerException while reading the price becomes "Price is null!", while the payment
     * counts fall back to 0. An unset price value does not throw, because getDoubleValue returns
     * 0.0 for it.
     */
    public Loan getLoanWithDefaultVat()
            throws StoreException {
        Attribute pmt = this.pi.getAttributes().getAttribute("payments");
        Attribute nip =
                this.pi.getAttributes().getAttribute("non_interest_payments");
        Attribute prc =
                this.pi.getAttributes().getAttribute("price");
        double price;
        try {
            price = getDoubleValue(prc);
        } catch (NullPointerException e) {
            throw new StoreException("Price is null!");
        }
        int nonInterestPayments;
        try {
            nonInterestPayments = getIntValue(nip);
        } catch (NullPointerException e) {
            nonInterestPayments = 0;
        }
        int payments;
        try {
            payments = getIntValue(pmt);
        } catch (NullPointerException e) {
            payments = 0;
        }
        return this.pi.getProducts().getLoan(price, nonInterestPayments,
                payments, DEFAULT_VAT_RATE);
    }

    /**
     * Reads price and payment counts from the same fixed attribute names, with no null guards, and
     * passes the caller's VAT factor.
     */
    public Loan getLoan(double vat)
            throws StoreException {
        Attribute pmt = this.pi.getAttributes().getAttribute("payments");
        Attribute nip =
                this.pi.getAttributes().getAttribute("non_interest_payments");
        Attribute prc =
                this.pi.getAttributes().getAttribute("price");
        return this.pi.getProducts().getLoan(getDoubleValue(prc),
                getIntValue(nip), getIntValue(pmt), vat);
    }

    /**
     * Takes the same inputs as getLoan but calls a separate loan method on the products manager,
     * with a trailing -1 argument.
     */
    public Loan getCosmoteLoan(double vat)
            throws StoreException {
        Attribute pmt = this.pi.getAttributes().getAttribute("payments");
        Attribute nip =
                this.pi.getAttributes().getAttribute("non_interest_payments");
        Attribute prc =
                this.pi.getAttributes().getAttribute("price");
        return this.pi.getProducts().getCosmoteLoan(getDoubleValue(prc),
                getIntValue(nip), getIntValue(pmt), vat, -1);
    }

    /**
     * Same as getLoan but priced from the "price_central" attribute.
     */
    public Loan getLoanCentral(double vat)
            throws StoreException {
        Attribute pmt = this.pi.getAttributes().getAttribute("payments");
        Attribute nip =
                this.pi.getAttributes().getAttribute("non_interest_payments");
        Attribute prc =
                this.pi.getAttributes().getAttribute("price_central");
        return this.pi.getProducts().getLoan(getDoubleValue(prc),
                getIntValue(nip), getIntValue(pmt), vat);
    }

    /**
     * The list comes from the products manager and does not depend on this product's values.
     */
    public List getLoans()
            throws StoreException {
        return this.pi.getProducts().getLoans();
    }

    /**
     * Sets P_MODIFIED to the database clock, not the JVM's. The cached modified field is not
     * updated and keeps the value read at construction.
     */
    public void updateModified()
            throws SQLException {
        PreparedStatement psUpdate = this.pi.getConnection().prepareStatement(
                "UPDATE PRODUCTS SET P_MODIFIED = SYSTIMESTAMP WHERE P_ID = ?");

        psUpdate.setInt(1, getId());
        psUpdate.executeUpdate();
        psUpdate.close();
    }

    /**
     * True only when more than three attributes of the given set have a value on this product.
     * Counting stops at four: five defined gives true, three gives false.
     */
    public boolean isValidLabel(AttributeSet las) throws StoreException {

        int counter = 0;
        for (Iterator i = las.getAttributes().iterator(); i.hasNext(); ) {
            AttributeSet.AttributeSetItem asi =
                (AttributeSet.AttributeSetItem) i.next();
            if (getAttributeValue(asi.getAttribute()) != null) {
                counter++;
            }
            if (counter > 3) {
                break;
            }
        }
        if (counter > 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns a multiplier, not a percentage. Without a store code or a matching VATCODES row it
     * falls back to DEFAULT_VAT_RATE.
     */
    public double calcVat(String storeVat)
            throws StoreException {
        double vat = DEFAULT_VAT_RATE;
        if (storeVat != null) {
            try {
                Connection conn = this.pi.getConnection();
                PreparedStatement ps =
                        conn.prepareStatement("SELECT VC_VALUE FROM VATCODES WHERE VC_PRODVAT=? AND VC_CUSTVAT=?");
                String productVat = getVatCode();
                ps.setString(1, productVat);
                ps.setString(2, storeVat);
                logger.debug("SELECT VC_VALUE FROM VATCODES WHERE VC_PRODVAT='" +
                        productVat +
                        "' AND VC_CUSTVAT='" + storeVat + "'");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // Turns a percentage into a factor: a VC_VALUE of 23 gives (100 + 23) / 100.0
                    // = 1.23.
                    vat = (100 + rs.getInt("VC_VALUE")) / 100.0D;
                }
                ps.close();
            } catch (Exception e) {
                throw new StoreException(e);
            }
        }
        return vat;
    }

    /**
     * An unset price is not free; only a stored 0.0 counts.
     */
    public boolean isFreePlan(Attribute attribute) throws StoreException {
        if ((getPlanPrice(attribute) != null) &&
                (getPlanPrice(attribute).doubleValue() == 0.0D)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the price is unset; only a price of 0.0 counts as free in isFreePlan.
     */
    public Double getPlanPrice(Attribute planPriceAttribute)
            throws StoreException {
        if (getAttributeValue(planPriceAttribute) == null) {
            return null;
        }
        return new Double(getDoubleValue(planPriceAttribute));
    }

    /**
     * Formats with the shared Greek formatter and drops ",00", so 15.0 gives "15" and 15.5 gives
     * "15,50". An unset price gives null.
     */
    public String getFormattedPlanPrice(Attribute planPriceAttribute)
            throws StoreException {
        if (getPlanPrice(planPriceAttribute) != null) {
            return formatPrice(getPlanPrice(planPriceAttribute).doubleValue()).replaceAll(",00",
                    "");
        }
        return null;
    }

    /**
     * The attribute holds a plan's short description as text. A null or empty text gives null
     * without asking the plans manager.
     */
    public MobilePlan getMobilePlanByAttribute(Attribute mobilePlanAttribute)
            throws StoreException {
        String shortDescription =
                ((String) getAttributeValue(mobilePlanAttribute));
        if ((shortDescription != null) && (!shortDescription.equals(""))) {
            return this.pi.getMobilePlansManager().getMobilePlanByShortDescription(
                    shortDescription);
        }
        return null;
    }

    /**
     * Computed once and cached. It is true only when both plan attributes resolve to a known plan
     * and both price attributes hold a value; a price of 0.0 still counts as present.
     */
    public boolean hasCosmotePlans()
            throws StoreException {
        if (this.cosmotePlans == null) {
            Attribute cosmotePlan1Attribute, cosmotePlan1PriceAttribute;
            Attribute cosmotePlan2Attribute, cosmotePlan2PriceAttribute;
            cosmotePlan1Attribute =
                    this.pi.getAttributes().getAttribute("cosmotePlan1");
            cosmotePlan1PriceAttribute =
                    this.pi.getAttributes().getAttribute("cosmotePlanPrice1");
            cosmotePlan2Attribute =
                    this.pi.getAttributes().getAttribute("cosmotePlan2");
            cosmotePlan2PriceAttribute =
                    this.pi.getAttributes().getAttribute("cosmotePlanPrice2");
            if ((getMobilePlanByAttribute(cosmotePlan1Attribute) != null) &&
                    (getMobilePlanByAttribute(cosmotePlan2Attribute) != null) &&
                    (getPlanPrice(cosmotePlan1PriceAttribute) != null) &&
                    (getPlanPrice(cosmotePlan2PriceAttribute) != null)) {
                this.cosmotePlans = new Boolean(true);
            } else {
                this.cosmotePlans = new Boolean(false);
            }
        }
        return this.cosmotePlans.booleanValue();
    }

    /**
     * Bean-style alias so property-based callers reach the same cached answer.
     */
    public boolean isCosmotePlans()
            throws StoreException {
        return hasCosmotePlans();
    }

    /**
     * Same cached four-part check as hasCosmotePlans, applied to the typical and minimum plan and
     * price attributes.
     */
    public boolean hasMinimumAndTypicalPlans()
            throws StoreException {
        if (this.minimumAndTypicalPlans == null) {
            Attribute typicalPlanAttribute, typicalPlanPriceAttribute;
            Attribute minimumPlanAttribute, minimumPlanPriceAttribute;
            typicalPlanAttribute =
                    this.pi.getAttributes().getAttribute("typicalPlan");
            typicalPlanPriceAttribute =
                    this.pi.getAttributes().getAttribute("typicalPrice");
            minimumPlanAttribute =
                    this.pi.getAttributes().getAttribute("minimumPlan");
            minimumPlanPriceAttribute =
                    this.pi.getAttributes().getAttribute("minimumPrice");
            if ((getMobilePlanByAttribute(typicalPlanAttribute) != null) &&
                    (getMobilePlanByAttribute(minimumPlanAttribute) != null) &&
                    (getPlanPrice(typicalPlanPriceAttribute) != null) &&
                    (getPlanPrice(minimumPlanPriceAttribute) != null)) {
                this.minimumAndTypicalPlans = new Boolean(true);
            } else {
                this.minimumAndTypicalPlans = new Boolean(false);
            }
        }
        return this.minimumAndTypicalPlans.booleanValue();
    }

    public boolean isMinimumAndTypicalPlans()
            throws StoreException {
        return hasMinimumAndTypicalPlans();
    }

    /**
     * Multiplies the net price by the VAT factor from calcVat. An unset price yields 0.0 rather
     * than null.
     */
    public Double getRetailPrice(String storeVat)
            throws StoreException {
        Attribute attPrice =
                this.pi.getAttributes().getAttribute("price");
        return new Double(getDoubleValue(attPrice) * calcVat(storeVat));
    }

    /**
     * Same as getRetailPrice using "price_central".
     */
    public Double getRetailPriceCentral(String storeVat)
            throws StoreException {
        Attribute attPrice =
                this.pi.getAttributes().getAttribute("price_central");
        return new Double(getDoubleValue(attPrice) * calcVat(storeVat));
    }

    /**
     * Keeps the category's attribute order and returns only attributes visible for the given class
     * that also have a value on this product.
     */
    public List getDefinedAttributesForCategory(Category category,
                                                int visibility)
            throws StoreException {
        List attributelist = new LinkedList();
        List attributes = category.getAttributeSet().getAttributes();
        for (Iterator it_attributes = attributes.iterator();
             it_attributes.hasNext(); ) {
            AttributeSet.AttributeSetItem asi =
                    (AttributeSet.AttributeSetItem) it_attributes.next();
            if ((asi.isVisible(visibility)) &&
                    (isAttributeDefined(asi.getAttribute()))) {
                attributelist.add(asi.getAttribute());
            }
        }
        return attributelist;
    }

    /**
     * Always applies DEFAULT_VAT_RATE, not a store code. For example a net price of 100 with a
     * factor of 1.23 gives "123" plus a space and the euro sign.
     */
    public String getFormattedRetailPrice()
            throws StoreException {
        return formatPrice(getDoubleValue(this.pi.getAttributes().getAttribute(
                "price")) * DEFAULT_VAT_RATE).replaceAll(",00", "") + " \u20AC";
    }

    /**
     * The same text with the space and euro sign stripped off.
     */
    public String getFormattedRetailPriceValue()
            throws StoreException {
        return getFormattedRetailPrice().replaceAll(" \u20AC", "");
    }

    /**
     * Uses the store's VAT code through calcVat and adds no currency suffix.
     */
    public String getFormattedRetailVatInclPrice(String storeVat)
            throws StoreException {
        return formatPrice(getDoubleValue(this.pi.getAttributes().getAttribute(
                "price")) * calcVat(storeVat)).replaceAll(",00", "");
    }

    /**
     * Returns "free" when the lookup for "iotg_price" gives null or the value is 0.0; an unset
     * value counts as 0.0.
     */
    public String getFormattedCosmoteIotgPrice()
            throws StoreException {
        if ((this.pi.getAttributes().getAttribute("iotg_price") != null) &&
                (getDoubleValue(this.pi.getAttributes().getAttribute(
                        "iotg_price")) != 0.0D)) {
            return formatPrice(getDoubleValue(this.pi.getAttributes().getAttribute(
                    "iotg_price"))).replaceAll(",00", "");
        }
        return "free";
    }

    /**
     * Same format as getFormattedRetailPrice, based on "price_central".
     */
    public String getFormattedRetailPriceCentral()
            throws StoreException {
        return formatPrice(getDoubleValue(
                this.pi.getAttributes().getAttribute("price_central")) *
                DEFAULT_VAT_RATE).replaceAll(",00", "") + " \u20AC";
    }

    /**
     * The central retail text with the space and euro sign stripped off.
     */
    public String getFormattedRetailPriceCentralValue()
            throws StoreException {
        return getFormattedRetailPriceCentral().replaceAll(" \u20AC", "");
    }

    /**
     * Same as getFormattedRetailVatInclPrice but for "price_central".
     */
    public String getFormattedRetailVatInclPriceCentral(String storeVat)
            throws StoreException {
        return formatPrice(getDoubleValue(this.pi.getAttributes().getAttribute(
                "price_central")) * calcVat(storeVat)).replaceAll(",00", "");
    }

    /**
     * Returns an empty string, not null, when the "cost_price" attribute lookup gives null or the
     * value is zero or negative. No VAT is applied.
     */
    public String getFormattedKgmCostPriceValue()
            throws StoreException {
        Attribute att = this.pi.getAttributes().getAttribute("cost_price");
        if (att != null) {
            double costPrice =
                    getDoubleValue(this.pi.getAttributes().getAttribute("cost_price"));
            if (costPrice > 0.0D) {
                return formatPrice(costPrice).replaceAll(",00", "");
            }
        }
        return "";
    }

    /**
     * Returns text for display. Numbers print through String.valueOf, so 12 becomes "12.0". A true
     * boolean shows the attribute's own name literal, while false and other types give null.
     */
    public String getTopAttributeValue(Attribute topAtt)
            throws StoreException {
        String result = null;
        if (getAttributeValue(topAtt) != null) {
            switch (topAtt.getType().getId()) {
                case Attributes.TEXT_TYPE_ID:
                    result = getTextValue(topAtt);
                    break;
                case Attributes.LITERAL_TYPE_ID:
                    result =
                            getLiteralValue(topAtt).getValue(
                                    this.pi.getDisplayLanguage());
                    break;
                case Attributes.NUMBER_TYPE_ID:
                    result = String.valueOf(getDoubleValue(topAtt));
                    break;
                case Attributes.BOOLEAN_TYPE_ID:
                    if (getBooleanValue(topAtt)) {
                        result =
                                topAtt.getNameLiteral().getValue(
                                        this.pi.getDisplayLanguage());
                    }
                    break;
            }
        }
        return result;
    }

    // Links phones with tarifs
    public HashMap getTarifsbyPhoneId() {
        // Takes the single row priced lowest above zero for this product's erp code and stores it
        // under the same provider key the query filters on. Any error is printed and leaves the
        // map empty or partly filled.
        HashMap hm = new HashMap();
        try {
            Connection conn = this.pi.getConnection();
            String query1 =
                    "select tarif_id from g_phone_tarifs where provider='cosmote' and phone_id=?" +
                            " and price=(select  min(price) from g_phone_tarifs where provider='cosmote' and phone_id=?" +
                            " and price>0)";
            PreparedStatement ps1 = conn.prepareStatement(query1);
            ps1.setString(1, getErpCode());
            ps1.setString(2, getErpCode());
            ResultSet rs1 = ps1.executeQuery();
            if (rs1.next()) {
                PhoneTarif pt = new PhoneTarif(rs1.getInt("tarif_id"), pi);
                hm.put("cosmote", pt);
            }
            ps1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hm;
    }

    /**
     * Replaces the informer behind every later call. The cached values and the loaded attribute
     * map are kept as they are.
     */
    void setPi(ProductInformer pi) {
        this.pi = pi;
    }

    /**
     * Copies this product's "related" set onto each target in one transaction, skipping this
     * product itself. With the flag set, each target's current related products are removed first
     * and both the removal and the copy are mirrored on the related products. A single failure
     * rolls back every target.
     */
    public void copyProductSetFromOneProductToOthers(
            int[] targetProductIds, boolean deleteExistingRelatedProducts)
            throws InsufficientRightsException, IOException, StoreException {
        checkRelateProductRights();
        try {
            Attribute attRelated =
                    this.pi.getAttributes().getAttribute("related");
            int copies = 0;
            ProductSet srcProductSet = getProductSet(attRelated);
            // The source must already own a "related" set; otherwise getProductsIds is called on
            // null and the resulting exception is rethrown as a StoreException after rollback.
            int[] relateProducts = srcProductSet.getProductsIds();
            for (int i = 0; i < targetProductIds.length; i++) {
                Product p =
                        this.pi.getProducts().getProduct(targetProductIds[i]);
                if (p.getId() != getId()) {
                    logger.debug("  #Copying Related Products[" +
                            relateProducts +
                            "] To <" + p.getErpCode() + ">");
                    // Existing links are cleared only when the target has a non-empty set. Because
                    // the flag also goes in as bidirectional, the target is removed from each
                    // former partner's set as well.
                    if ((deleteExistingRelatedProducts) &&
                            (p.getProductSet(attRelated) != null) &&
                            (p.getProductSet(attRelated).getProductsIds().length >
                                    0)) {
                        logger.debug("  #Removing already existing related products[" +
                                relateProducts +
                                "] from <" + p.getErpCode() + ">");
                        p.deleteRelatedProducts(attRelated,
                                                p.getProductSet(attRelated).getProductsIds(),
                                                deleteExistingRelatedProducts);
                    }
                    // The copy skips ids already present and the target's own id, so a target
                    // listed in the source's set does not relate to itself.
                    p.copyRelatedProducts(attRelated,
                                          relateProducts,
                                          deleteExistingRelatedProducts);
                    copies++;
                } else {
                    logger.debug(
                            "  CANNOT COPY PRODUCT'S PRODUCTSET TO ITSELF!!!");
                }
            }
            logger.debug("  TOTAL COPIES = " + copies);
            // One commit covers every target, including the mirrored changes on related products.
            this.pi.commitConnection();
        } catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Chooses which label attribute set to use: the product's own set, the category's label set,
     * or in smart-label mode the category's main set. It then returns up to a limit of the set's
     * attributes that have values, skipping the excluded names.
     */
    public List getLabelAttributes(Attribute labelAttribute, int maxAttributes)
            throws StoreException {
        // get first category of product
        List productCategories = getCategories();
        // Only the first linked category is considered. A product with no category uses its own
        // label set or fails.
        Category category = productCategories.isEmpty() ? null : (Category) productCategories.get(0);

        AttributeSet productLabelAttributeSet =
                getAttributeSet(labelAttribute);

        AttributeSet categoryLabelAttributeSet =
                category != null ? category.getAttributeSet(labelAttribute) :
                null;
        
        AttributeSet attributeSet = null;
        
        //SmartLabel variables block
        AttributeSet smartLabelSet = null;
        int printSize = 0; 
        SmartLabel smartLabel = new SmartLabel();
        SmartLabel sl = null;
        // smart label is used only when the category's default label is 1
        int deflabel = DEFAULT_CATEGORY_LABEL_CAT;
        if (category != null) {
            deflabel = category.getdefLabel();
        }
        // Smart mode: when SmartLabel lists an entry for this attribute name and category and that
        // entry's size is positive, the category's main attribute set becomes the candidate and
        // its size caps the count. A size of zero drops the candidate.
        if (deflabel==DEFAULT_CATEGORY_LABEL_SMART) {
            Vector tmp = smartLabel.getIDsperAtt(pi, labelAttribute
                                    .getAttributeName(), category.getId());
            if (tmp.size()>0) {
                smartLabelSet = category.getAttributeSet();
                sl = new SmartLabel(Integer.parseInt(tmp.get(0).toString()), pi);
                printSize = sl.getSize();
                if (printSize>0) {
                    attributeSet=smartLabelSet; 
                    logger.debug("AttributeSet from SmartLabel"); 
                } else {
                    smartLabelSet = null;
                }
            } 

            // The product's set wins when there is no smart candidate, when it was modified at or
            // after the smart label, or when the candidate is empty. sl is set whenever
            // smartLabelSet is, so the short-circuit guards the compare. Winning resets printSize
            // to 0 so maxAttributes applies.
            if ((productLabelAttributeSet != null) && 
                (smartLabelSet == null || 
                 ((productLabelAttributeSet.getModified().compareTo(sl.getModified()) >= 0) ||
                  smartLabelSet.getAttributes().size() <= 0))) { 
                attributeSet = productLabelAttributeSet;
                printSize = 0;
                logger.debug("AttributeSet from Product");
            } else {
                attributeSet = smartLabelSet;
                logger.debug("AttributeSet from smartLabelSet"); 
            }      
            
        } else { 

        // Category mode: same rule against the category's label set. A product set modified at or
        // after the category set wins; otherwise a non-empty category set wins.
        if (productLabelAttributeSet == null) {
            logger.debug("ProductLabel is null!");
        }
        if (categoryLabelAttributeSet == null) { 
            logger.debug("CategoryLabel is null!");
        }
        // take the product's label attribute set unless the category's one
        // is newer and not empty
        if (productLabelAttributeSet != null &&
            (categoryLabelAttributeSet == null ||
             productLabelAttributeSet.getModified().compareTo(categoryLabelAttributeSet.getModified()) >= 0 ||
             categoryLabelAttributeSet.getAttributes().size() <= 0)) {
            attributeSet = productLabelAttributeSet;
            logger.debug("AttributeSet from Product");
        } else {
            attributeSet = categoryLabelAttributeSet;
            logger.debug("AttributeSet from Category");
        }
        }

        // Raised when neither source gave a set, for example a product with no label set whose
        // only category has none either.
        if (attributeSet == null) {
            throw new AttributeSetNotFoundException(
                    new StringBuffer(labelAttribute.getAttributeName()).append(
                            " not found in product or category").toString());
        }
        // These names never appear on a label, even when defined and listed first in the set.
        List excludedAttributes =
                Arrays.asList(new String[] { "name", "description", "Exclusive",
                              "new", "price" });

        List labelAttributes = new LinkedList();
        logger.debug(new StringBuffer("as.getAttributes().size() = ").append(
                attributeSet.getAttributes().size()).toString());
        int idx = 0;
        int counter = 0;
        for (ListIterator iItems = attributeSet.getAttributes().listIterator();
             iItems.hasNext(); ) {
            AttributeSet.AttributeSetItem asi =
                    (AttributeSet.AttributeSetItem) iItems.next();
                logger.debug(new StringBuffer(" idx = ").append(idx + " <").append(
                        asi.getAttribute().getAttributeName()).append(
                        ">").toString());
                if (excludedAttributes.contains(asi.getAttribute().getAttributeName())) {
                    // excluded attributes are skipped
                } else if (!isAttributeDefined(asi.getAttribute())) {
                    logger.debug(new StringBuffer("Attribute <").append(
                                 asi.getAttribute().getAttributeName()).append(
                                 "> is not defined").toString());
                } else {
                    // printSize is non-zero only when the smart set was chosen, and then it
                    // replaces maxAttributes as the limit. For example, with a limit of 2 and
                    // items color, weight (unset) and size, the result is color and size.
                    if (printSize == 0) { 
                        if (counter < maxAttributes) {
                            logger.debug(new StringBuffer(" ==> idx.labelAttributes.add(").append(
                                        asi.getAttribute().getAttributeName()).append(
                                ">").toString());
                            labelAttributes.add(asi.getAttribute());
                            counter++;
                        }
                    } else { 
                        if (counter < printSize) {
                            logger.debug(new StringBuffer(" ==> counter.labelAttributes.add(").append(
                                        asi.getAttribute().getAttributeName()).append(
                                ">").toString());
                            labelAttributes.add(asi.getAttribute());
                            counter++;
                        }
                    }    
                }   
                idx++;
        }

        return labelAttributes;
    }
    
    /**
     * Returns the cached flag read at construction or flipped by doSwitchActive, without querying
     * the database.
     */
    public boolean isActive() {
        return this.active;
    }
    
    /**
     * Changes only the in-memory flag; switchActive is the path that writes P_ACTIVE.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

}

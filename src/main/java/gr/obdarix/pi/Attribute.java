package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class defines a product attribute or property. Attributes are either
 * static, that is they hold some builtin product property, or dynamic, that is
 * user defined. Attributes exist outside of the context of a product.
 */
public class Attribute
    implements Serializable
{
    /**
     * Lists id, the cached translated name and the raw type id, so a name not yet loaded shows as
     * null.
     */
    public String toString()
    {
        return "Attribute [id:" + id + ", name:" + name + ", type:" + type +
            "]";
    }

    private static final Logger logger = Logger.getLogger(Attribute.class);
    ProductInformer pi;
    int id;
    String attributeName;
    int type;
    Literal nameLit;
    String name;
    String fullName;
    boolean isStatic;
    boolean readOnly;
    boolean lookup;
    boolean searchable;
    List lookupValues;
    ExtraBinary image;

    /** Max characters for this attribute */
    int maxLength;

    /**
     * Create a new instance of Attribute holding only an id and a name.
     *
     * @param id The attribute's id.
     * @param attributeName The attribute's name, also used as its full name.
     */
    public Attribute(int id, String attributeName)
    {
        // Leaves pi null, so getType, getName, the lookup queries and any other call that goes
        // through pi need an instance built from the other constructors.
        this.id = id;
        this.attributeName = attributeName;
        // Fixed to the bare name here, so getFullName never adds a translated suffix for these
        // instances.
        this.fullName = attributeName;
    }

    private Attribute(ProductInformer pi, int id, String attributeName,
        int type, int nameLit, String name, boolean isStatic,
        boolean readonly, boolean lookup, boolean searchable, int maxLength)
    {
        this.pi = pi;
        this.id = id;
        this.attributeName = attributeName;
        this.type = type;
        // The name literal is kept as a Literal wrapping its id, so translations are read or
        // written through it on demand.
        this.nameLit = new Literal(pi, nameLit);
        this.name = name;
        this.isStatic = isStatic;
        this.readOnly = readonly;
        this.lookup = lookup;
        this.searchable = searchable;
        this.maxLength = maxLength;
    }

    Attribute(ProductInformer pi, ResultSet rs)
        throws SQLException
    {
        // Reads one row of an attributes query that must also supply LV_VALUE. A non-null LV_VALUE
        // becomes the cached translated name, and getName then skips the literal lookup.
        this(pi, rs.getInt("A_ID"), rs.getString("A_NAME"),
            rs.getInt("A_TYPE"), rs.getInt("A_NAME_LIT"),
            rs.getString("LV_VALUE"), rs.getBoolean("A_STATIC"),
            rs.getBoolean("A_READONLY"), rs.getBoolean("A_LOOKUP"),
            rs.getBoolean("A_SEARCHABLE"), rs.getInt("MAX_LENGTH"));
    }


    /**
     * Get the attribute's id.
     *
     * @return Attribute id.
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the attribute's name (the A_NAME column).
     *
     * @return Attribute name.
     */
    public String getAttributeName()
    {
        return attributeName;
    }

    /**
     * Get the attribute type. The type is looked up in the {@see Attributes}
     * object, this function is provided here as a convenience.
     *
     * @return Attributes type.
     */
    public Attributes.AttributeType getType()
    {
        // Resolved through pi on every call rather than stored, so the returned AttributeType
        // follows the current Attributes data.
        return pi.getAttributes().getAttributeType(type);
    }

    /**
     * Get the attributes {@see Literal} name. The literal can be used do get/set the
     * attribute name in various languages.
     *
     * @return Attribute literal name.
     */
    public Literal getNameLiteral()
    {
        return nameLit;
    }

    /**
     * Get the translated attribute's name. The attribute name is translated in
     * the display language.
     *
     * @return Attribute name.
     * @throws StoreException If the name literal can not be read.
     */
    public String getName()
        throws StoreException
    {
        // Lazy: a name already supplied by the row constructor is returned as is. Otherwise it is
        // read once in the display language and kept, even if the display language changes later.
        if (name == null)
        {
            name = getNameLiteral().getValue(pi.getDisplayLanguage());
        }

        return name;
    }

    /**
     * Is the attribute static? Static attributes reflect products builtin values,
     * and dynamic attributes are external, user defined attributes.
     *
     * @return True if the attribute is static and built into the product.
     */
    public boolean isStatic()
    {
        return isStatic;
    }

    /**
     * Is the attribute read only?
     *
     * @return True if the attribute is READONLY
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Is this a Lookup attribute?
     *
     * @return True if the attribute is a lookup.
     */
    public boolean isLookup()
    {
        return lookup;
    }

    /**
     * Is this attribute searchable?
     *
     * @return True if the attribute should be searchable.
     */
    public boolean isSearchable()
    {
        return searchable;
    }

    /**
     * Is this attribute a binary attribute, that is a file mapped to the
     * product, such as an image.
     *
     * @return True if the attribute is a binary.
     */
    public boolean isBinary()
    {
        if (getType().getId() == Attributes.BINARY_TYPE_ID)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Is this attribute boolean?
     *
     * @return True if the attribute is a boolean.
     */
    public boolean isBoolean()
    {
        if (getType().getId() == Attributes.BOOLEAN_TYPE_ID)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get lookup values for the attribute. This should only be called on a
     * lookup attribute (verified by {@see #isLookup()}, otherwise a {@see
     * StoreException} is thrown. The result is cached.
     *
     * @return A List of appropriate objects, Strings, {@see Literal}s or Doubles depending
     *         on attribute type. The list is actual products attributevals that
     *         match the attribute.
     * @throws StoreException If attribute is not lookup type or other error.
     */
    public List getLookupValues()
        throws StoreException
    {
        // Checked before the cache, so a non-lookup attribute throws even when lookupValues holds
        // an old list.
        if (!isLookup()) // not a lookup attribute
        {
            throw new StoreException("Attribute is not of type lookup");
        }

        // lookupValues caches the list of this overload only; clearCache and clearLookupCache
        // clear it.
        if (lookupValues == null)
        {
            PreparedStatement ps = null;
            try
            {
                Connection conn = pi.getConnection();
                // The LEFT JOIN keeps values that have no translation in the display language
                // (LV_VALUE is then null). DISTINCT covers all four columns, so one value can
                // appear twice when another column differs.
                ps = conn.prepareStatement(
                        "SELECT DISTINCT AV_NUMVAL, AV_TEXTVAL, "
                        + "AV_LITERALVAL_LIT, LV_VALUE " +
                        "FROM ATTRIBUTEVALS LEFT JOIN LITERALVALS ON " +
                        "AV_LITERALVAL_LIT = LV_LITERAL AND LV_LANG = ?  " + 
                        "JOIN PRODUCTS ON P_ID = AV_PRODUCT " 
                        + "WHERE AV_ATTRIBUTE = ? " +
                        "AND P_ACTIVE = 1  " +
                        "ORDER BY AV_NUMVAL, AV_TEXTVAL, LV_VALUE");
                ps.setInt(1, pi.getDisplayLanguage().getId());
                ps.setInt(2, getId());

                ResultSet rs = ps.executeQuery();
                // Assigned before the rows are read; the catch below resets it so a partly filled
                // list is not kept as the cache.
                lookupValues = new LinkedList();

                while (rs.next())
                {
                    // Type ids 1, 2 and 3 take text, a literal id and a number. Rows of any other
                    // type add nothing, so the list can be empty even when rows match.
                    switch (getType().getId())
                    {
                    case Attributes.TEXT_TYPE_ID:
                        lookupValues.add(rs.getString("AV_TEXTVAL"));

                        break;

                    case Attributes.LITERAL_TYPE_ID:
                        lookupValues.add(new Literal(pi,
                                rs.getInt("AV_LITERALVAL_LIT")));

                        break;

                    case Attributes.NUMBER_TYPE_ID:
                        lookupValues.add(new Double(rs.getDouble("AV_NUMVAL")));

                        break;
                    }
                }

                ps.close();
            }
            catch (Exception e)
            {
                lookupValues = null;
                throw new StoreException(e);
            }
            finally
            {
                Tools.closeQuietly(ps);
            }
        }

        return lookupValues;
    }
    
	 /**
     * Get lookup values for the attribute. This should only be called on a
     * lookup attribute (verified by {@see #isLookup()}, otherwise a {@see
     * StoreException} is thrown.
     * Returns only those values that are associated with active products of the
     * specified category or its subcategories.
     *
     * @return A List of appropriate objects, Strings, {@see Literal}s or Doubles depending
     *         on attribute type. The list is actual products attributevals that
     *         match the attribute.
     * @throws StoreException If attribute is not lookup type or other error.
     */
	 public List getLookupValues(Category category)
        throws StoreException
    {
		 if (!isLookup()) // not a lookup attribute
        {
            throw new StoreException("Attribute is not of type lookup");
        }

        // A local list, queried on every call: the cache of getLookupValues() holds all values.
        List lookupValues = null;
        if (lookupValues == null)
        {
            PreparedStatement ps = null;
            try
            {
                Connection conn = pi.getConnection();
				final String query = "SELECT DISTINCT " +
						"  AV_NUMVAL," +
						"\t  AV_TEXTVAL," +
						"   AV_LITERALVAL_LIT," +
						"   LV_VALUE " +
						"FROM ATTRIBUTEVALS av " +
						"LEFT JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL AND LV_LANG = ? " +
						"JOIN PRODUCTCATEGORIES PC ON PC_PRODUCT = AV_PRODUCT " +
						"JOIN PRODUCTS ON P_ID = AV_PRODUCT " +
						"WHERE " +
						"  av.AV_ATTRIBUTE = ? "+
						"  AND P_ACTIVE = 1 "+
						"  AND PC_CATEGORY IN (SELECT C_ID FROM CATEGORIES START WITH C_ID = ? CONNECT BY PRIOR C_ID = C_PARENT) "+
						"ORDER BY AV_NUMVAL, AV_TEXTVAL, LV_VALUE";
				logger.debug(query);
				
                ps = conn.prepareStatement(query);
                ps.setInt(1, pi.getDisplayLanguage().getId());
                ps.setInt(2, getId());
				// Matches the category itself and every descendant reached through C_PARENT.
				ps.setInt(3, category.getId());

                ResultSet rs = ps.executeQuery();
                lookupValues = new LinkedList();

                while (rs.next())
                {
                    switch (getType().getId())
                    {
                    case Attributes.TEXT_TYPE_ID:
                        lookupValues.add(rs.getString("AV_TEXTVAL"));

                        break;

                    case Attributes.LITERAL_TYPE_ID:
                        lookupValues.add(new Literal(pi,
                                rs.getInt("AV_LITERALVAL_LIT")));

                        break;

                    case Attributes.NUMBER_TYPE_ID:
                        lookupValues.add(new Double(rs.getDouble("AV_NUMVAL")));

                        break;
                    }
                }

                ps.close();
            }
            catch (Exception e)
            {
                throw new StoreException(e);
            }
            finally
            {
                Tools.closeQuietly(ps);
            }
        }

        return lookupValues;
    }

    /**
     * Get lookup values for the attribute. This should only be called on a
     * lookup attribute (verified by {@see #isLookup()}, otherwise a {@see
     * StoreException} is thrown.
     * Returns only those values that are associated with active products of the
     * specified categories or their subcategories.
     *
     * @return A List of appropriate objects, Strings, {@see Literal}s or Doubles depending
     *         on attribute type. The list is actual products attributevals that
     *         match the attribute.
     * @throws StoreException If attribute is not lookup type, the list is null or empty, or other error.
     */
	 public List getLookupValues(List categories)
		throws StoreException
	{
			 if (!isLookup()) // not a lookup attribute
			{
				throw new StoreException("Attribute is not of type lookup");
			}
			// Checked up front so no query is built for a missing or empty list.
			if (categories == null || categories.isEmpty())
			{
				throw new StoreException("Category list is NULL or empty!");
			}
			// This overload queries on every call into a local list, leaving the cache alone.
			List lookupValues;
			PreparedStatement ps = null;
			try{
				Connection conn = pi.getConnection();
				String query = "SELECT DISTINCT " +
						"  AV_NUMVAL," +
						"\t  AV_TEXTVAL," +
						"   AV_LITERALVAL_LIT," +
						"   LV_VALUE " +
						"FROM ATTRIBUTEVALS av " +
						"LEFT JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL AND LV_LANG = ? "+
						"join productcategories pc on pc.pc_product = av.av_product "+
						"JOIN PRODUCTS ON P_ID = AV_PRODUCT " +
						"WHERE " +
						"  av.AV_ATTRIBUTE = ? "+
						"  AND P_ACTIVE = 1 "+
						"  and pc.pc_category IN (SELECT C_ID FROM CATEGORIES START WITH " ;
				int counter = 0;
				Iterator i = categories.iterator();
				// Each non-null category adds one "C_ID=?" joined by OR; for two categories this
				// gives "START WITH C_ID=? OR C_ID=?". Null entries are skipped.
				while (i.hasNext()){
					Category cat = (Category)i.next();
					if (cat != null){
						if(counter>0) query +=" OR ";
						query += "C_ID=?";
						counter++; 
					}
				}
				query += " CONNECT BY PRIOR C_ID = C_PARENT) ORDER BY AV_NUMVAL, AV_TEXTVAL, LV_VALUE";
				
				logger.debug(query);				
                ps = conn.prepareStatement(query);
				// Placeholders 1 and 2 are the language and the attribute. The categories follow
				// from 3 in list order.
				int idx = 1;
                ps.setInt(idx++, pi.getDisplayLanguage().getId());
                ps.setInt(idx++, getId());
				i = categories.iterator();
				// Must skip exactly the nulls the building loop skipped, so the number and order
				// of bound values match the "?" marks in the query.
				while (i.hasNext()){
					Category cat = (Category)i.next();
					if (cat != null){
						ps.setInt(idx++, cat.getId());
					}
				}

                ResultSet rs = ps.executeQuery();
				logger.debug("rs:" + rs.getFetchSize());
                lookupValues = new LinkedList();

                while (rs.next())
                {
                    switch (getType().getId())
                    {
						case Attributes.TEXT_TYPE_ID:
							lookupValues.add(rs.getString("AV_TEXTVAL"));

							break;

						case Attributes.LITERAL_TYPE_ID:
							lookupValues.add(new Literal(pi,
									rs.getInt("AV_LITERALVAL_LIT")));

							break;

						case Attributes.NUMBER_TYPE_ID:
							lookupValues.add(new Double(rs.getDouble("AV_NUMVAL")));

							break;
                    }
                }

                ps.close();
            }
            catch (Exception e)
            {
                throw new StoreException(e);
            }
            finally
            {
                Tools.closeQuietly(ps);
            }

        return lookupValues;
    }
	 
	
	 /**
     * Get lookup values for the attribute. This should only be called on a
     * lookup attribute (verified by {@see #isLookup()}, otherwise a {@see
     * StoreException} is thrown.
     * Returns only those values that are associated with active products,
     * optionally restricted to a visibility bit, to products having the given
     * value for another attribute, and to the specified category.
     *
     * @return A List of appropriate objects, Strings, {@see Literal}s or Doubles depending
     *         on attribute type. The list is actual products attributevals that
     *         match the attribute.
     * @throws StoreException If attribute is not lookup type or other error.
     */
	 public List getLookupValues(Category category, int visibility, Attribute att, Object value)
        throws StoreException
    {
		 if (!isLookup()) // not a lookup attribute
        {
            throw new StoreException("Attribute is not of type lookup");
        }
            // Like the List overload, this queries on every call into a local list.
            List lookupValues;
            PreparedStatement ps = null;
            try
            {
                Connection conn = pi.getConnection();
				String query = "SELECT DISTINCT " +
						"atrv.av_numval," +
						" AV_TEXTVAL," +
						" AV_LITERALVAL_LIT," +
						" LV_VALUE " +
						"FROM ATTRIBUTEVALS atrv " +
						"join products p on p.p_id = atrv.av_product "+
						"LEFT JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL AND LV_LANG = ? " +
						"WHERE " +
						"  AV_ATTRIBUTE = ? "+
						"AND P_ACTIVE = 1 ";
				// -1 turns the visibility filter off. Otherwise visibility is a bit position: 3
				// gives flag 1 << 3 = 8, and a product is kept when bit 3 of P_VISIBILITY is set.
				if(visibility != -1){
					int flag = 1 << visibility;
					query += "  and bitand(p.p_visibility, "+flag+") <> 0 ";
				}
				
				if (att != null || category!= null){
					// The attribute and category conditions go into a separate product-id subquery
					// with its own aliases, so they do not restrict which rows of this attribute
					// are read.
					query += "  and p.p_id in ( "+
							"\tselect distinct p.p_id "+
							"\tfrom products p ";
							if(att != null)
								query +="\tjoin attributevals atrv on atrv.av_product = p.p_id ";
							if(category != null)
								query +="\tjoin productCategories pc on pc.pc_product = p.p_id ";
						query += "   WHERE ";
							if (att != null){
								// Only boolean attributes (type id 4) add a value test. For them
								// value must be a Boolean, stored as 1 for true and 0 for false;
								// any other object fails the cast and surfaces as a
								// StoreException.
								switch(att.getType().getId())
					            {
								case Attributes.BOOLEAN_TYPE_ID:
									query += " \tatrv.av_numval = "+ (((Boolean)value).booleanValue()?1:0) + " and";
									break;
					            }
								query += "\tatrv.av_attribute = "+att.getId()+" ";
							}
							if(category != null){
								if (att != null) query += " AND ";
								// The category id is written into the SQL text rather than bound.
								// Only placeholders 1 and 2 are bound below.
								query += "\tpc.pc_category IN (SELECT C_ID FROM CATEGORIES START WITH C_ID = "+category.getId()+" CONNECT BY PRIOR C_ID = C_PARENT) ";
							}
					// close the product id subquery
					query += "  ) ";
				}
				query += "ORDER BY AV_NUMVAL, AV_TEXTVAL, LV_VALUE";
				
				logger.debug(query);
                ps = conn.prepareStatement(query);
                ps.setInt(1, pi.getDisplayLanguage().getId());
                ps.setInt(2, getId());

                ResultSet rs = ps.executeQuery();
				logger.debug("rs:" + rs.getFetchSize());
                lookupValues = new LinkedList();

                while (rs.next())
                {
                    switch (getType().getId())
                    {	case Attributes.TEXT_TYPE_ID:
                            lookupValues.add(rs.getString("AV_TEXTVAL"));
                            break;

                        case Attributes.LITERAL_TYPE_ID:
                            lookupValues.add(new Literal(pi,rs.getInt("AV_LITERALVAL_LIT")));
                            break;

                        case Attributes.NUMBER_TYPE_ID:
                            lookupValues.add(new Double(rs.getDouble("AV_NUMVAL")));
                            break;
                    }
                }

                ps.close();
            }
            catch (Exception e)
            {
                throw new StoreException(e);
            }
            finally
            {
                Tools.closeQuietly(ps);
            }


        return lookupValues;
    }

    /**
     * Not cached and not wrapped: SQL errors reach the caller as SQLException. Values held only by
     * product p are left out, while values p shares with another active product remain.
     */
    List getLookupValuesExceptProduct(Product p)
        throws SQLException
    {
        Connection conn = pi.getConnection();
        PreparedStatement ps =
            conn.prepareStatement("SELECT DISTINCT AV_NUMVAL, AV_TEXTVAL, " +
                "AV_LITERALVAL_LIT, LV_VALUE " +
                "FROM ATTRIBUTEVALS LEFT JOIN LITERALVALS ON " +
                "AV_LITERALVAL_LIT = LV_LITERAL AND LV_LANG = ? " +
                "JOIN PRODUCTS ON P_ID = AV_PRODUCT " +
                "WHERE AV_ATTRIBUTE = ? " +
                "AND P_ACTIVE = 1 AND NOT AV_PRODUCT = ? " +
                "ORDER BY AV_NUMVAL, AV_TEXTVAL, LV_VALUE");
        try
        {
        ps.setInt(1, pi.getDisplayLanguage().getId());
        ps.setInt(2, getId());
        ps.setInt(3, p.getId());

        ResultSet rs = ps.executeQuery();

        List results = new LinkedList();

        while (rs.next())
        {
            switch (getType().getId())
            {
            case Attributes.TEXT_TYPE_ID:
                results.add(rs.getString("AV_TEXTVAL"));

                break;

            case Attributes.LITERAL_TYPE_ID:
                results.add(new Literal(pi, rs.getInt("AV_LITERALVAL_LIT")));

                break;

            case Attributes.NUMBER_TYPE_ID:
                results.add(new Double(rs.getDouble("AV_NUMVAL")));

                break;
            }
        }

        ps.close();

        return results;
        }
        finally
        {
            Tools.closeQuietly(ps);
        }
    }

    /**
     * Modify attribute data (along with it's literal names). The user needs
     * the right to edit attributes.
     *
     * @param name
     * @param type
     * @param lookup
     * @param searchable
     * @param max_length
     * @param names
     * @throws StoreException If the update fails.
     */
    public void updateAttribute(String name, int type, boolean lookup,
        boolean searchable, int max_length, Map names)
        throws StoreException
    {
        // The right is checked before the connection is touched.
        pi.getUser().checkRight("editAttributes");

        Connection conn = pi.getConnection();
        PreparedStatement psInsert = null;

        try
        {
            logger.debug("name:" + name + " type:" + type + " lookup:" +
                lookup + " search:" + searchable);

            // The attributes row and the literal translations are written in one transaction: a
            // failure in either rolls both back.
            psInsert =
                conn.prepareStatement("UPDATE ATTRIBUTES " +
                    "SET A_NAME = ?, A_TYPE = ?, " +
                    "A_LOOKUP = ?, A_SEARCHABLE = ?, MAX_LENGTH = ? WHERE A_ID = ?");
            psInsert.setString(1, name);
            psInsert.setInt(2, type);
            psInsert.setBoolean(3, lookup);
            psInsert.setBoolean(4, searchable);
            psInsert.setInt(5, max_length);
            psInsert.setInt(6, getId());
            psInsert.executeUpdate();
            psInsert.close();
            getNameLiteral().updateValues(names);
            pi.commitConnection();
            // Run after the commit, so a reload of the attribute data reads the committed row. On
            // failure the caches are left as they were.
            pi.getAttributes().clearCache();
        }
        catch (Exception e)
        {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
        finally
        {
            Tools.closeQuietly(psInsert);
        }
    }

    /**
     * Delete attribute from the application. Note that only userdefined (ie non
     * static) attributes can be deleted.
     *
     * @throws StoreException If the attribute is static or there is an unrelated error.
     */
    public void delete()
        throws StoreException
    {
        pi.getUser().checkRight("editAttributes");

        // Refused before any statement runs, so nothing needs rolling back.
        if (isStatic())
        {
            throw new StoreException("Can not delete static attribute");
        }

        Connection conn = pi.getConnection();
        PreparedStatement psInsert = null;

        try
        {
            psInsert =
                conn.prepareStatement("DELETE FROM ATTRIBUTES " +
                    "WHERE A_ID = ?");
            psInsert.setInt(1, getId());
            psInsert.executeUpdate();
            psInsert.close();
            pi.commitConnection();
            pi.getAttributes().clearCache();
        }
        catch (Exception e)
        {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
        finally
        {
            Tools.closeQuietly(psInsert);
        }
    }

    /**
     * If this is an image attribute, this function returns the associated image. 
     * The image is cached internally.
     *
     * @return The ExtraBinary reference linked to the attribute.
     * @throws StoreException If the binary can not be read.
     */
    public ExtraBinary getImage()
        throws StoreException
    {
        // Only a non-null result is cached, so an attribute without a binary is queried again on
        // every call.
        if (image == null)
        {
            ExtraBinaryManager ebm = new ExtraBinaryManager(pi);
            image = ebm.getAttributeBinary(id);
        }

        return image;
    }

    void clearLookupCache()
    {
        lookupValues = null;
    }

    /**
     * Attributes with the same id are equal.
     */
    public boolean equals(Object obj)
    {
        // Equality is by id alone, to match hashCode. Anything that is not an Attribute falls back
        // to Object identity and so compares unequal.
        if (obj != null)
        {
            if (obj instanceof Attribute)
            {
                if (((Attribute) obj).getId() == this.getId())
                {
                    return true;
                }
                else
                    return false;
            }
        }

        return super.equals(obj);
    }

    public int hashCode()
    {
        // The hash of the boxed id is the id itself, so equal attributes hash alike.
        return new Integer(this.getId()).hashCode();
    }

    /**
     * Clear cached data (typ. Lookups) for this attribute
     */
    public void clearCache()
    {
        lookupValues = null;
    }

    /**
     * Maximum number of characters for this Attribute
     * or some value for some attribute types
     * @return The maximum length.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Maximum number of characters for this Attribute
     * @param maxLength 
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
    
    /**
     * Returns Attribute name + it's local name concatenated
     * for simple usage
     * @return The full name.
     */
    public String getFullName() {
        
        // Built once as attributeName plus the translated name in brackets, e.g. "COLOR" and
        // "Colour" give "COLOR[Colour]". If the name cannot be read, null is returned and the
        // build is tried again on the next call.
        if(fullName == null) {
            try {
                fullName = getAttributeName() + "[" + getName() + "]";
            } catch (StoreException ex) {
                logger.error(ex.toString(), ex);
            }
        }
        
        return fullName;
        
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}

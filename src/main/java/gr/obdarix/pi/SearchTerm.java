package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Search condition for listing a collection of products
 */
public class SearchTerm implements Serializable {
    private static final Logger logger = Logger.getLogger( SearchTerm.class );
    private Attribute attribute;
    private String textValue;
    private int[] literalIdValues;
    private Collection multipleTextValues;
    private Product productSetProduct;
    private Number exactNumberValue;
    private Number lowNumberValue;
    private Number highNumberValue;
    private boolean booleanValue;
    private boolean isIn;
    private boolean notEmpty;
    private int minimumDefined;

    /**
     * Constructs a text or literal search condition against a single text attribute value
     *
     * @param literalOrTextAttribute attribute value to search, it must be of type text or literal
     * @param textValue the search string to search, wildcards are allowed
     */
    public SearchTerm(Attribute literalOrTextAttribute, String textValue) throws StoreException {
        if ( !literalOrTextAttribute.getType().equals( Attributes.LITERAL_TYPE ) &&
                !literalOrTextAttribute.getType().equals( Attributes.TEXT_TYPE ) )
            throw new StoreException( "Attribute must be literal or text" );
        attribute = literalOrTextAttribute;
        this.textValue = textValue;
    }

    /**
     * Constructs a literal search condition against a literal attribute, matching any of the given literal ids
     *
     * @param literalAttribute attribute to search, it must be of type literal
     * @param literalIdValues ids of the literal values to match
     */
    public SearchTerm(Attribute literalAttribute, int[] literalIdValues) throws StoreException {
        if ( !literalAttribute.getType().equals( Attributes.LITERAL_TYPE ) )
            throw new StoreException( "Attribute must be literal" );
        attribute = literalAttribute;
        this.literalIdValues = literalIdValues;
    }

    /**
     * Constructs a text or literal search condition, searching for multiple values
     *
     * @param literalOrTextAttribute attribute to search, it must be of type text or literal
     * @param isIn specifies if the condition is for IN (match an attribute of one of the values) or NOT IN (does not match any of the values)
     * @param multipleTextValues collection of string values to search
     */
    public SearchTerm(Attribute literalOrTextAttribute, boolean isIn, Collection multipleTextValues) throws StoreException {
        if ( !literalOrTextAttribute.getType().equals( Attributes.LITERAL_TYPE ) &&
                !literalOrTextAttribute.getType().equals( Attributes.TEXT_TYPE ) )
            throw new StoreException( "Attribute must be literal or text" );
        attribute = literalOrTextAttribute;
        this.multipleTextValues = multipleTextValues;
        this.isIn = isIn;
    }

    /**
     * Constructs a literal search condition, searching for any value (not blank)
     *
     * @param literalAttribute attribute to search for any value
     */
    public SearchTerm(Attribute literalAttribute) throws StoreException {
        if ( !literalAttribute.getType().equals( Attributes.LITERAL_TYPE ) )
            throw new StoreException( "Attribute must be literal" );
        attribute = literalAttribute;
        notEmpty = true;
    }

    /**
     * Constructs a number search condition against a single number attribute's exact value
     *
     * @param numberAttribute attribute value to search, it must be of type number
     * @param exactNumberValue the exact value that the attribute must match
     */
    public SearchTerm(Attribute numberAttribute, Number exactNumberValue) throws StoreException {
        if ( !numberAttribute.getType().equals( Attributes.NUMBER_TYPE ) )
            throw new StoreException( "Attribute must be number" );
        attribute = numberAttribute;
        this.exactNumberValue = exactNumberValue;
    }

    /**
     * Constructs a number search condition against a single number attribute's value range
     *
     * @param numberAttribute attribute value to search, it must be of type number
     * @param lowNumberValue the low range that the attribute must match, or null if this restriction does not apply
     * @param highNumberValue the high range that the attribute must match, or null if this restriction does not apply
     */
    public SearchTerm(Attribute numberAttribute, Number lowNumberValue, Number highNumberValue) throws StoreException {
        if ( !numberAttribute.getType().equals( Attributes.NUMBER_TYPE ) )
            throw new StoreException( "Attribute must be number" );
        attribute = numberAttribute;
        this.lowNumberValue = lowNumberValue;
        this.highNumberValue = highNumberValue;
    }

    /**
     * Constructs a boolean search condition
     *
     * @param booleanAttribute boolean attribute
     * @param booleanValue true or false
     */
    public SearchTerm(Attribute booleanAttribute, boolean booleanValue) throws StoreException {
        if ( !booleanAttribute.getType().equals( Attributes.BOOLEAN_TYPE ) )
            throw new StoreException( "Attribute must be boolean" );
        attribute = booleanAttribute;
        this.booleanValue = booleanValue;
    }

    /**
     * Constructs an attribute set value search condition, which will select all products that have at least
     * <code>minimumNumberOfDefinedAttributes</code> of the given attribute set defined
     *
     * @param attributeSetAttribute attribute representing the preferred attribute set
     * @param minimumNumberOfDefinedAttributes the threashold number of defined attributes in the asset
     */
    public SearchTerm(Attribute attributeSetAttribute, int minimumNumberOfDefinedAttributes) throws StoreException {
        this.attribute = attributeSetAttribute;
        if ( !this.attribute.getType().equals( Attributes.ATTRIBUTESET_TYPE ) )
            throw new StoreException( "Attribute must be attribute set" );
        minimumDefined = minimumNumberOfDefinedAttributes;
    }

    /**
     * Constructs a product set value search condition, which will select all products that are
     * present into the given products set
     *
     * @param productSetAttribute attribute representing the preferred product set
     * @param parentProduct productSet's parent product
     */
    public SearchTerm(Attribute productSetAttribute, Product parentProduct) throws StoreException {
        this.attribute = productSetAttribute;
        if ( !this.attribute.getType().equals( Attributes.PRODUCTSET_TYPE ) )
            throw new StoreException( "Attribute must be product set" );
        productSetProduct = parentProduct;
    }

    /**
     * Retuns the condition's attribute
     *
     * @return attribute condition's attribute
     */
    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * Returns the condition's boolean value
     *
     * @return true or false
     */
    public boolean isBooleanValue() {
        return booleanValue;
    }

    /**
     * Returns the exact condition's exact number value
     *
     * @return an exact number value
     */
    public Number getExactNumberValue() {
        return exactNumberValue;
    }

    /**
     * Returns the condition's high number value for number collation
     *
     * @return a high number value
     */
    public Number getHighNumberValue() {
        return highNumberValue;
    }

    /**
     * Returns the condition's low number value for number collation
     *
     * @return a low number value
     */
    public Number getLowNumberValue() {
        return lowNumberValue;
    }

    /**
     * Returns a collection of strings that are used for a multiple value search
     *
     * @return a collection of strings
     */
    public Collection getMultipleTextValues() {
        return multipleTextValues;
    }

    /**
     * Specifies if the condition means ATTRIBUTE IN values
     *
     * @return true for IN (values)
     */
    public boolean isIn() {
        return isIn;
    }

    /**
     * Specifies if the condition means ATTRIBUTE IS NOT NULL (or non empty)
     *
     * @return true if value is not empty (text and literals)
     */
    public boolean norEmpty() {
        return notEmpty;
    }

    /**
     * Returns a searched text value
     *
     * @return a searched text value
     */
    public String getTextValue() {
        return textValue;
    }

    /**
     * Reaturns the miniumum number of defined attributes of the searched attribute set.
     *
     * @return the minimum matching number of defined attributes
     */
    public int getMinimumDefined() {
        return minimumDefined;
    }

    void appendWhereClause( StringBuffer query, boolean isFirst ) {
        if ( !isFirst )
            query.append( "AND " );
        switch ( attribute.getType().getId() ) {
            case Attributes.PRODUCTSET_TYPE_ID: // product set
                query.append( "(P_ID IN ( SELECT PP_PRODUCT FROM PSPRODUCTS JOIN PRODUCTSETS ON PP_PRODUCTSET = PS_ID WHERE PS_ATTRIBUTE = ? AND PS_PRODUCT = ?)" );
                break;
            case Attributes.TEXT_TYPE_ID: // text
                query.append( "(P_ID IN " );
                logger.debug( new StringBuffer( "attribute is " ).append( attribute.getAttributeName() ).append( " searchvalue is a " ).append( ( textValue==null )?"collection":"string" ).toString() );
                if ( textValue!=null )
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_TEXTVAL LIKE ?)" );
                else if ( multipleTextValues!=null ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_TEXTVAL " );
                    query.append( isIn?"IN (":"NOT IN (" );
                    for ( int j = 0; j<multipleTextValues.size(); j++ ) {
                        if ( j!=0 )
                            query.append( "," );
                        query.append( "?" );
                    }
                    query.append( "))" );
                }

                break;
            case Attributes.LITERAL_TYPE_ID: // literal
                query.append( "(P_ID IN " );
                if ( textValue==null && notEmpty ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL WHERE AV_ATTRIBUTE = ? AND LV_LANG = ? AND (LV_VALUE IS NOT NULL OR LV_VALUE <> ''))" );
                }
                else if ( textValue!=null ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL WHERE AV_ATTRIBUTE = ? AND LV_LANG = ? AND (CONTAINS(LV_VALUE, ?)>0))" );
                } else if ( multipleTextValues!=null ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS JOIN LITERALVALS ON AV_LITERALVAL_LIT = LV_LITERAL WHERE AV_ATTRIBUTE = ? AND LV_LANG = ? AND LV_VALUE " );
                    query.append( isIn?"IN (":"NOT IN (" );
                    for ( int j = 0; j<multipleTextValues.size(); j++ ) {
                        if ( j!=0 )
                            query.append( "," );
                        query.append( "?" );
                    }
                    query.append( "))" );
                } else if ( literalIdValues!=null ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_LITERALVAL_LIT IN (" );
                    for ( int j = 0; j<literalIdValues.length; j++ ) {
                        if ( j!=0 )
                            query.append( "," );
                        query.append( "?" );
                    }
                    query.append( "))" );
                }
                break;
            case Attributes.NUMBER_TYPE_ID: // number
                query.append( "(P_ID IN " );
                if ( exactNumberValue!=null ) {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_NUMVAL = ?)" );
                } else {
                    query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ?" );
                    if ( lowNumberValue!=null )
                        query.append( " AND AV_NUMVAL >= ?" );
                    if ( highNumberValue!=null )
                        query.append( " AND AV_NUMVAL <= ?" );
                    query.append( ")" );
                }
                break;
            case Attributes.BOOLEAN_TYPE_ID: // boolean
                query.append( "(P_ID IN " );
                query.append( "(SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? " );
                if ( booleanValue )
                    query.append( "AND AV_NUMVAL = 1)" );
                else
                    query.append( "AND (AV_NUMVAL = 0 OR AV_NUMVAL IS NULL))" );
                break;
            case Attributes.ATTRIBUTESET_TYPE_ID: // attribute set
                // counts the product's defined attributes of the latest attribute set assigned to the product or its category
                query.append( "((SELECT COUNT(AV_ATTRIBUTE) FROM ATTRIBUTEVALS WHERE AV_PRODUCT = P_ID AND AV_ATTRIBUTE IN "+ 
                                    "    (SELECT AA_ATTRIBUTE FROM ASATTRIBUTES WHERE AA_ATTRIBUTESET IN "+
                                        "        (SELECT AS_ID FROM ATTRIBUTESETS "+
                                         "         WHERE AS_ATTRIBUTE = ? AND (AS_PRODUCT = P_ID OR AS_CATEGORY = PC_CATEGORY) "+
                                        "        AND AS_MODIFIED = (SELECT MAX(AS_MODIFIED) FROM ATTRIBUTESETS "+
                                        "        WHERE AS_ATTRIBUTE = ? AND (AS_PRODUCT = P_ID OR AS_CATEGORY = PC_CATEGORY)" );
                query.append( ")"+
                                    ")"+
                                "    )" +
                            ") >= ?" );
                break;
            default:
                break;
        }
        query.append( ") " );
    }

    int setWhereParameter( ProductInformer pi, PreparedStatement ps, int posIndex ) throws SQLException {

        logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to attribute " ).append( attribute.getId() ).toString() );
        ps.setInt( posIndex++, attribute.getId() );
        switch ( attribute.getType().getId() ) {
            case Attributes.PRODUCTSET_TYPE_ID: // product set
                logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to product " ).append( productSetProduct.getId() ).toString() );
                ps.setInt( posIndex++, productSetProduct.getId() );
                break;
            case Attributes.TEXT_TYPE_ID: // text

                if ( textValue!=null ) {
                    logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to string %" ).append( textValue ).append( "%" ).toString() );
                    ps.setString( posIndex++, new StringBuffer( "%" ).append( textValue ).append( "%" ).toString() );
                } else if ( multipleTextValues!=null ) {
                    for ( Iterator j = multipleTextValues.iterator(); j.hasNext(); ) {
                        String textValue = (String) j.next();
                        logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to string " ).append( textValue ).toString() );
                        ps.setString( posIndex++, textValue );
                    }
                }
                break;
            case Attributes.LITERAL_TYPE_ID: // literal
                if ( textValue==null && notEmpty ) {
                    logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to literal language " ).append( pi.getDisplayLanguage().getId() ).toString() );
                    ps.setInt( posIndex++, pi.getDisplayLanguage().getId() );
                } else if ( textValue!=null ) {
                    logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to literal language " ).append( pi.getDisplayLanguage().getId() ).toString() );
                    ps.setInt( posIndex++, pi.getDisplayLanguage().getId() );
                    logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to string %" ).append( textValue ).append( "%" ).toString() );
                    ps.setString( posIndex++, new StringBuffer( "%" ).append( textValue ).append( "%" ).toString() );
                } else if ( multipleTextValues!=null ) {
                    logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to literal language " ).append( pi.getDisplayLanguage().getId() ).toString() );
                    ps.setInt( posIndex++, pi.getDisplayLanguage().getId() );
                    for ( Iterator j = multipleTextValues.iterator(); j.hasNext(); ) {
                        String textValue = (String) j.next();
                        logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to string " ).append( textValue ).toString() );
                        ps.setString( posIndex++, textValue );
                    }
                } else if ( literalIdValues!=null ) {
                    for ( int k = 0; k<literalIdValues.length; k++ ) {
                        logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to int " ).append( literalIdValues[k] ).toString() );
                        ps.setInt( posIndex++, literalIdValues[k] );
                    }
                }
                break;
            case Attributes.NUMBER_TYPE_ID: // number

                if ( exactNumberValue!=null ) {
                    ps.setDouble( posIndex++, exactNumberValue.doubleValue() );
                } else {
                    if ( lowNumberValue!=null )
                        ps.setDouble( posIndex++, lowNumberValue.doubleValue() );
                    if ( highNumberValue!=null )
                        ps.setDouble( posIndex++, highNumberValue.doubleValue() );
                }
                break;
            case Attributes.ATTRIBUTESET_TYPE_ID: // attribute set
                logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to attribute " ).append( attribute.getId() ).toString() );
                ps.setInt( posIndex++, attribute.getId() );
                logger.debug( new StringBuffer( "Binding variable " ).append( posIndex ).append( " to int " ).append( minimumDefined ).toString() );
                ps.setInt( posIndex++, minimumDefined );
                break;

        }
        return posIndex;
    }

}

package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** Manager class for attributes. Objects and array of this type should not
 * be instantiated directly. Instead, ProductInformer.getAttributes() should be
 * called from the appropriate ProductInformer instance.
 */
public class Attributes implements Serializable{
  private static final Logger logger;
  public static final int SORT_NAME = 1;
  public static final int SORT_ID = 2;
  public static final int SORT_LITERAL = 3;
  public static final int SORT_TYPE = 4;
  public static final int SORT_LOOKUP = 5;
  public static final int SORT_SEARCHABLE = 6;

  public static final int TEXT_TYPE_ID = 1;
  public static final int LITERAL_TYPE_ID = 2;
  public static final int NUMBER_TYPE_ID = 3;
  public static final int BOOLEAN_TYPE_ID = 4;
  public static final int ATTRIBUTESET_TYPE_ID = 6;
  public static final int PRODUCTSET_TYPE_ID = 7;
  public static final int BINARY_TYPE_ID = 8;
  
  public static final AttributeType TEXT_TYPE = new AttributeType( TEXT_TYPE_ID, "text");
  public static final AttributeType LITERAL_TYPE = new AttributeType( LITERAL_TYPE_ID, "literal");
  public static final AttributeType NUMBER_TYPE = new AttributeType( NUMBER_TYPE_ID, "number"); 
  public static final AttributeType BOOLEAN_TYPE = new AttributeType( BOOLEAN_TYPE_ID, "boolean");
  public static final AttributeType ATTRIBUTESET_TYPE = new AttributeType( ATTRIBUTESET_TYPE_ID, "attributeSet"); 
  public static final AttributeType PRODUCTSET_TYPE = new AttributeType( PRODUCTSET_TYPE_ID, "productSet"); 
  public static final AttributeType BINARY_TYPE = new AttributeType( BINARY_TYPE_ID, "binary"); 
  private static List attributeTypes = null;

  private ProductInformer pi;
  
  private Map namesCache; // of Attribute objects with attribute names as keys
  private Map idCache; // of Attribute objects with attribute IDs (Integer objects) as keys
  private List allAttributes;
  private List staticAttributes;
  
  static {
    logger = Logger.getLogger( gr.obdarix.pi.Attributes.class );
  }
  
  /**
   * The constructor is package-private, so instances are obtained through ProductInformer.
   */
  Attributes( ProductInformer pi) {
    this.pi = pi;
  }
  
  /** Clears the attributes cache. */
  void clearCache() {
    namesCache = null;
    idCache = null;
    allAttributes = null;
    staticAttributes = null;
  }
  
  /** Loads the attributes cache. */
  void loadCache() throws StoreException {
    // namesCache is the marker for a loaded cache. All four collections are filled together from
    // one query and cleared together.
    if( this.namesCache == null) {
      try {
        namesCache = new HashMap();
        idCache = new HashMap();
        allAttributes = new LinkedList();
        staticAttributes = new LinkedList();
        
        Connection conn = pi.getConnection();
        // The LEFT JOIN keeps attributes that have no name in the display language. Their LV_
        // columns are then null.
        PreparedStatement ps = conn.prepareStatement( "SELECT * FROM ATTRIBUTES LEFT JOIN LITERALVALS ON A_NAME_LIT = LV_LITERAL AND LV_LANG = ?");
        try {
        ps.setInt( 1, pi.getDisplayLanguage().getId());
        ResultSet rs = ps.executeQuery();
        while( rs.next()) {
          Attribute attribute = new Attribute( pi, rs);
          // If two rows share a name, the later one replaces the earlier here. Both still appear
          // in allAttributes and idCache.
          this.namesCache.put( attribute.getAttributeName(), attribute);
          this.idCache.put( new Integer( attribute.getId()), attribute);
          this.allAttributes.add( attribute);
          if( attribute.isStatic()) {
            this.staticAttributes.add( attribute);
          }
        }
        } finally {
          ps.close();
        }
      } catch( Exception e) {
        logger.error( e);
        // Resetting all four caches makes the next call reload from scratch. Without it, the
        // non-null namesCache would make loadCache skip reloading and serve a partial cache.
        clearCache();
        throw new StoreException( e);
      }
    }
  }

  /** A list of all the available attribute types.
    * Each OBJECT in the List is of type Attributes.AttributeType. */
  public List getAttributeTypes() {
    // The list is built once and shared by all instances. Callers receive the shared list itself,
    // not a copy.
    if( attributeTypes == null) {
      attributeTypes = new LinkedList();
      attributeTypes.add( TEXT_TYPE);
      attributeTypes.add( LITERAL_TYPE);
      attributeTypes.add( NUMBER_TYPE);
      attributeTypes.add( BOOLEAN_TYPE);
      attributeTypes.add( ATTRIBUTESET_TYPE);
      attributeTypes.add( PRODUCTSET_TYPE);
      attributeTypes.add( BINARY_TYPE);
    }
    return attributeTypes;
  }
  
  // attempts to get an attribute type by id
  public AttributeType getAttributeType( int type) {
    // An unknown id gives null. Note that 5 is not a type id.
    switch( type) {
      case TEXT_TYPE_ID: return TEXT_TYPE;
      case LITERAL_TYPE_ID: return LITERAL_TYPE;
      case NUMBER_TYPE_ID: return NUMBER_TYPE;
      case BOOLEAN_TYPE_ID: return BOOLEAN_TYPE;
      case ATTRIBUTESET_TYPE_ID: return ATTRIBUTESET_TYPE;
      case PRODUCTSET_TYPE_ID: return PRODUCTSET_TYPE;
      case BINARY_TYPE_ID: return BINARY_TYPE;
    }
    return null;
  }
  
  
  /** Creates a new global attribute.
   *  @param name The attribute's unique name
   *  @param type The attribute's type. For a list of the available constants
   *              see getAttributeTypes().
   *  @param lookup Whether the attribute will have values from
   *                a closed list or not. Only text, number or 
   *                literal attributes can be of lookup type.
   *  @param searchable Whether the attribute will be searchable or not. 
   *  @param names Names of the attribute in each language. A Map with 
   *               Language objects as keys and the names of the attributes
   *               as values. 
   *  @return The newly created attribute
   */
  public Attribute createAttribute( String name, int type, 
                                    boolean lookup, boolean searchable,
                                    Map names) throws StoreException {
    // The right is checked before any validation or database work.
    pi.getUser().checkRight( "editAttributes");
    // The lookup flag is only accepted for text, literal and number types.
    if( lookup && (type!=NUMBER_TYPE_ID) && 
                  (type!=LITERAL_TYPE_ID) &&
                  (type!=TEXT_TYPE_ID) ) {
      throw new StoreException( "Only text, literal and number can be lookup");
    }
    Connection conn = pi.getConnection();
    try {
      // The cache is cleared before the insert so that getAttribute(newId) below reloads through
      // the same connection and finds the new, still uncommitted row.
      this.clearCache();
      Literal lit = pi.getLiterals().createLiteral();
      PreparedStatement psInsert = conn.prepareStatement( "INSERT INTO ATTRIBUTES (A_NAME, A_TYPE, A_NAME_LIT, A_STATIC, A_READONLY, A_LOOKUP, A_SEARCHABLE) VALUES (?, ?, ?, ?, ?, ?, ?)");
      PreparedStatement psSelectId = null;
      int newId;
      try {
      psInsert.setString( 1, name);
      psInsert.setInt( 2, type);
      psInsert.setInt( 3, lit.getId());
      // New attributes are always created as neither static nor read-only.
      psInsert.setBoolean( 4, false);
      psInsert.setBoolean( 5, false);
      psInsert.setBoolean( 6, lookup);
      psInsert.setBoolean( 7, searchable);
      psInsert.executeUpdate();

      // CURRVAL returns the value last drawn from SEQ_A_ID by this
      // session. It must run on the same connection after the insert, and it is not affected by
      // ids drawn by other sessions.
      psSelectId = conn.prepareStatement( "SELECT SEQ_A_ID.CURRVAL FROM DUAL");
      ResultSet rs = psSelectId.executeQuery();
      rs.next();
      newId = rs.getInt(1);
      } finally {
        psInsert.close();
        if( psSelectId != null) psSelectId.close();
      }

      logger.debug( new StringBuffer("newId =").append( newId).toString());
      
      Attribute newAtt = getAttribute( newId);
      if( newAtt==null) {
        throw new StoreException( "New attribute is null!");
      }
      newAtt.getNameLiteral().updateValues( names);

      // Commit comes only after the literal, the row and the names are all written. A failure at
      // any step rolls all of them back together.
      pi.commitConnection();
      return newAtt;
    } catch( Exception e) {
      pi.rollbackConnection();
      this.clearCache();
      throw new StoreException( e);
    } 
  }
  
  /** Gets an attribute from it's ID */
  public Attribute getAttribute( int id) throws StoreException {
        loadCache();
        return (Attribute)idCache.get( new Integer( id));
  }

  /** Gets an attribute by it's name */
  public Attribute getAttribute( String name) throws StoreException {
        loadCache();
        return (Attribute)namesCache.get( name);
  }
  
  /** Gets a list with all attributes */
  public List getAttributes() throws StoreException {
    loadCache();
    // A copy is returned so that callers cannot change the cached list.
    return new LinkedList( allAttributes);
  }
  
  /** Gets a list with all the static attributes */
  public List getStaticAttributes() throws StoreException {
    loadCache();
    // A copy is returned so that callers cannot change the cached list.
    return new LinkedList( staticAttributes);
  }
  
  /** Gets all the attributes that belong to an attribute set
    * i.e. - those whose type is attributeSet.
    */
  public List getAttributeSetAttributes() throws StoreException {
    List allAtts = getAttributes();
    List results = new LinkedList();
    for (Iterator iterator = allAtts.iterator(); iterator.hasNext();) {
        Attribute attribute = (Attribute) iterator.next();
        // This matches by type id through AttributeType.equals.
        if( attribute.getType().equals(ATTRIBUTESET_TYPE)) {
            results.add( attribute);
        }
    }
    return results;
  }
  
  /** Gets a list of all attributes, sorted with a sort type.
   *  @param sort The sort type.
   *  @param descending Whether to sort in descending order (true)
   *                    or ascending (false) 
   */
  
  public Collection getAttributeList( int sort, boolean descending) throws StoreException {
    try {
    	Connection conn = pi.getConnection();
      StringBuffer sql = new StringBuffer();
	    sql.append( "SELECT * FROM ATTRIBUTES LEFT JOIN LITERALVALS ON A_NAME_LIT = LV_LITERAL AND LV_LANG = ?");
      boolean ordered = true;
      // Any other sort value adds no ORDER BY, so the row order is whatever the database returns.
      switch( sort) {
        case SORT_NAME: sql.append( " ORDER BY A_NAME"); break;
        case SORT_TYPE: sql.append( " ORDER BY A_TYPE"); break;
        case SORT_LOOKUP: sql.append( " ORDER BY A_LOOKUP"); break;
        case SORT_SEARCHABLE: sql.append( " ORDER BY A_SEARCHABLE"); break;
        case SORT_ID: sql.append( " ORDER BY A_ID"); break;
        case SORT_LITERAL: sql.append( " ORDER BY LV_VALUE"); break;
        default: ordered = false;
      }
      // the direction is only valid after an ORDER BY clause
      if( ordered) {
        if( descending) sql.append( " DESC"); else sql.append( " ASC");
      }

      logger.debug( sql.toString());
      PreparedStatement ps = conn.prepareStatement( sql.toString());
      ps.setInt( 1, pi.getDisplayLanguage().getId());
      ResultSet rs = ps.executeQuery();
      LinkedList results = new LinkedList();
      while( rs.next()) {
        // These are new Attribute objects, separate from the cached instances returned by
        // getAttribute.
        Attribute newAtt = new Attribute( pi, rs);
        results.add( newAtt);
      }
      ps.close();
      return results;
    } catch( Exception e) {
      logger.error( e);
      throw new StoreException( e);
    }
  }
  
  /** Used to create an AttributeSet object. You shouldn't use this method
    * directly. Instead use the Item.createAttributeSet() method, which will
    * eventually call this method. */
  AttributeSet createAttributeSet( Category category, Product product, 
                                   Attribute attribute, Integer visibility,
                                   Literal lit)
                                   throws SQLException, StoreException {
    // create entry in ATTRIBUTESETS
      Connection conn = pi.getConnection();
      // No commit is done here, so the caller owns the transaction. AS_MODIFIED takes the database
      // clock, not the JVM's.
      PreparedStatement psInsert = conn.prepareStatement( "INSERT INTO ATTRIBUTESETS (AS_CATEGORY, AS_PRODUCT, AS_ATTRIBUTE, AS_MODIFIED, AS_VISIBILITY, AS_LITERAL) VALUES (?,?,?,SYSTIMESTAMP,?,?)");
      PreparedStatement psSelectId = null;
      int newId;
      try {
      // Each null argument is stored as SQL NULL rather than rejected.
      if( category != null) {
        psInsert.setInt( 1, category.getId());
      } else { 
        psInsert.setNull( 1, java.sql.Types.NUMERIC);
      }
      if( product != null) {
        psInsert.setInt( 2, product.getId());
      } else {
        psInsert.setNull( 2, java.sql.Types.NUMERIC);
      }
      if( attribute != null) {
        psInsert.setInt( 3, attribute.getId());
      } else {
        psInsert.setNull( 3, java.sql.Types.NUMERIC);
      }
      if( visibility != null) {
        psInsert.setInt( 4, visibility.intValue());
      } else {
        psInsert.setNull( 4, java.sql.Types.NUMERIC);
      }
      if( lit != null) {
        psInsert.setInt( 5, lit.getId());
      } else {
        psInsert.setNull( 5, java.sql.Types.NUMERIC);
      }
      psInsert.executeUpdate();

      // This reads the id drawn from SEQ_AS_ID by this session's insert, so it must use the same
      // connection.
      psSelectId = conn.prepareStatement( "SELECT SEQ_AS_ID.CURRVAL FROM DUAL");
      ResultSet rs = psSelectId.executeQuery();
      rs.next();
      newId = rs.getInt(1);
      } finally {
        psInsert.close();
        if( psSelectId != null) psSelectId.close();
      }
      
      AttributeSet newAtt = getAttributeSet( newId);
      if( newAtt == null) {
        throw new StoreException( "New attribute set is null!");
      }
      return newAtt;
  }
  
  
  /** Gets an attribute set from it's id */
  public AttributeSet getAttributeSet( int id) throws StoreException {
    try {
      Connection conn = pi.getConnection();
      PreparedStatement ps = conn.prepareStatement( "SELECT * FROM ATTRIBUTESETS WHERE AS_ID = ?");
      ps.setInt( 1, id);
      ResultSet rs = ps.executeQuery();
      AttributeSet result = null;
      // The result is null when no row has this id.
      if( rs.next()) {
        result = new AttributeSet( pi, rs);
      }
      ps.close();
      return result;
    } catch( Exception e) {
      throw new StoreException( e);
    }
  }
  
  /** Returns a Map containing <Attribute>,<AttributeSet> mappings for the
   *  AttributeSet objects corresponding to the passed productId.
   *  This map only contains values for the attributes that are not
   *  related to a category. Entries whose values are not set are not included
   *  in the Map
   */
  public Map getAttributeSetsForProduct( int productId) throws StoreException {
    Map attributeValues = new HashMap();
    try { 			         
      Connection conn = pi.getConnection();
      // Only product-level rows are returned: those with no category and no literal.
      PreparedStatement psSelectFromAttributesets  = conn.prepareStatement( "SELECT * FROM ATTRIBUTESETS WHERE AS_PRODUCT = ? AND AS_CATEGORY IS NULL AND AS_LITERAL IS NULL");
      psSelectFromAttributesets.setInt( 1, productId);
      ResultSet rs = psSelectFromAttributesets.executeQuery();
      while( rs.next()) {
        int attId = rs.getInt( "AS_ATTRIBUTE");
        // An AS_ATTRIBUTE with no matching attribute gives a null key. If several rows share an
        // attribute, the last one read wins.
        Attribute attKey = pi.getAttributes().getAttribute( attId);
        AttributeSet result = new AttributeSet( pi, rs);
        attributeValues.put( attKey, result);
      }	
      psSelectFromAttributesets.close();
    } catch( Exception e) {
      logger.error( e);
      throw new StoreException( e);
    }
    return attributeValues;
  }
  
  /** Returns a map containing the GPhone export attributes.
   *  The returned map is of the form (Integer, String) with the
   *  keys corresponding to the order of the attribute in the 
   *  particular schemata and the values consisting of the corresponding
   *  attribute name and the column name in the schema, separated by a ":" */
  public HashMap getGphoneExportattributes() throws StoreException {
    try {
      Connection conn = pi.getConnection();
    	PreparedStatement ps = conn.prepareStatement( "SELECT * FROM GPHONEATTRIBUTES ORDER BY GPA_ID");
      ResultSet rs = ps.executeQuery();
      HashMap gpAttributes = new HashMap();
      // Keys are 0-based positions in GPA_ID order, not the GPA_ID values. For example, GPA_IDs 3,
      // 7 and 9 become keys 0, 1 and 2.
      int index = 0;
      while( rs.next()) {
        // A null GPA_ATTRIBUTE or GPA_COLNAME is written as the text "null". For example, a name
        // "brand" and a column "COL_A" give "brand:COL_A".
        String attributeData = new StringBuffer( String.valueOf( rs.getString( "GPA_ATTRIBUTE"))).
                               append( ":").
                               append( rs.getString( "GPA_COLNAME")).
                               toString();
       logger.debug( new StringBuffer("got attribute <").append(attributeData).append(">").toString());
       gpAttributes.put( new Integer( index), attributeData);
       index ++;
      }
      ps.close();
      return gpAttributes;
  	} catch( Exception e) {
  	  throw new StoreException( e);
  	}
  }
  
  /** gets the ExtraBinary object that has the specified id */
  public ExtraBinary getBinary( int imageId) throws StoreException {
     try {
     	Connection conn = pi.getConnection();
     	PreparedStatement ps = conn.prepareStatement( "SELECT AI_ID, AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE, AI_VIEW_SCOPE FROM ATTRIBUTEIMAGES WHERE AI_ID = ?");
     	ps.setInt( 1, imageId);
     	ResultSet rs = ps.executeQuery();
     	ExtraBinary result = null;
     	// The result is null when no image has this id.
     	if( rs.next()) {
     	  result = new ExtraBinary( pi, rs);
     	} 
     	ps.close();
     	return result;
     } catch( Exception e) {
       throw new StoreException( e);
     }
  }

  
    /** Class storing the various attribute types.
    */
  public static class AttributeType implements Serializable {
    int id;
    String name;
    
    AttributeType( int id, String name) {
      this.id = id;
      this.name = name;
    }
    
    public int getId() { return id; }
    public String getName() { return name; }
    
    /**
     * Two AttributeTypes are equal when their ids match, whatever their names. Any other object
     * falls back to identity comparison.
     */
    public boolean equals( Object obj) {
      if( obj instanceof AttributeType) {
        if( ((AttributeType)obj).getId() == getId()) {
          return true;
        } 
        return false;
      }
      return super.equals( obj);
    }
    
    /**
     * This hash is based on the id only, which keeps it consistent with equals.
     */
    public int hashCode() { return new Integer( getId()).hashCode(); }
  }
}

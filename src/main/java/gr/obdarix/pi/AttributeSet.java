package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class describes an attribute set.
 * <p>
 * Attribute set items are cached in a list, which is read from the database
 * on first access or when {@link #getAttributes(boolean)} is called with
 * refresh set to true. Callers always receive a copy of the cached list.
 */
public class AttributeSet implements PIConstants, Serializable {
	private static final Logger logger = Logger.getLogger(AttributeSet.class);
	/**
	 * Supplies the connection, the attribute registry and the display language used by this set.
	 */
	ProductInformer pi;

	/**
	 * Item of an attribute set.
	 * <p>
	 * This is basically an attribute plus additional flags; e.g. if attribute
	 * is required, if it's visible, etc.
	 * <p>
	 * Attributes in an attribute set are ordered.
	 */
	public class AttributeSetItem implements Serializable {
		private int order;
		private boolean required;
		private int visibility;
		private Attribute attribute;
		private boolean quicksearch;

		AttributeSetItem(int order, boolean required, int visiblity,
				Attribute attribute, boolean quicksearch) {
			this.order = order;
			this.required = required;
			visibility = visiblity;
			this.attribute = attribute;
			this.quicksearch = quicksearch;
		}

		/**
		 * @return the attribute this item corresponds to.
		 */
		public Attribute getAttribute() {
			return attribute;
		}

		/**
		 * @return the order of that item in the attribute set.
		 */
		public int getOrder() {
			return order;
		}

		/**
		 * @return true if it's required to fill that attribute for all
		 *         products, using this attribute set.
		 */
		public boolean isRequired() {
			return required;
		}

		/**
		 * Checks the visibility bits of the attribute against the given
		 * visibility class.
		 * 
		 * @return true if the attribute is visible for the given class.
		 */
		public boolean isVisible(int visibilityClass) {
			return Tools.isBitSet(visibility, visibilityClass);
		}

		/**
		 * @return the visibility flags related to the attribute, one per
		 *         visibility class.
		 */
		public boolean[] getVisibilityFlags() {
			return Tools.getTruthTable(visibility,
					ProductInformer.VISIBILITY_FLAGS.length);
		}

		/**
		 * @return the visibility int used to store the visibility flags as bits
		 *         of this int.
		 */
		public int getVisibility() {
			return visibility;
		}

		/**
		 * @return the attribute set this attribute belongs to.
		 */
		public AttributeSet getAttributeSet() {
			return AttributeSet.this;
		}

		/**
		 * @return true if that item is to be used in quicksearch items.
		 */
		public boolean isQuicksearch() {
			return quicksearch;
		}

		/**
		 * Checks this item's attribute to the one of the object to be compared
		 * to.
		 * 
		 * @return true if the two attribute items are equal; uses
		 *         {@link Attribute#equals(Object)} on attributes.
		 */
		public boolean equals(Object obj) {
			// Two items are equal when their attributes are equal, whatever their order, flags or
			// owning set. merge() depends on this when removeAll drops items already in this set.
			if (obj instanceof AttributeSetItem) {
				AttributeSetItem asi = (AttributeSetItem) obj;
				return this.getAttribute().equals(asi.getAttribute());
			} else {
				// Any other type falls back to identity.
				return super.equals(obj);
			}
		}
	}

	/* data members */
	private int id;
	/**
	 * Cached items. This is null until the first load and is set back to null by doUpdateItems.
	 */
	private List attributes;
	private int categoryId;
	private int productId;
	private int attributeId;
	private int visibility;
	private String name;
	private Literal nameLiteral;
	private Date modified;
	private int order;

	// ****** CONSTRUCTORS *********** //

	/**
	 * Construct an Attribute Set.
	 * 
	 * @param pi
	 *            the ProductInformer of this attribute set.
	 * @param rs
	 *            the resultSet of the table containing Attribute Sets.
	 * @throws SQLException
	 *             if there's a problem while querying the db
	 */
	AttributeSet(ProductInformer pi, ResultSet rs) throws SQLException { // !! Non-public; no existence check applied in this constructor
		this.pi = pi;
		id = rs.getInt("AS_ID");
		categoryId = rs.getInt("AS_CATEGORY");
		productId = rs.getInt("AS_PRODUCT");
		attributeId = rs.getInt("AS_ATTRIBUTE");
		// An AS_LITERAL of 0 means the set has no customized name, so getName() returns null.
		if (rs.getInt("AS_LITERAL") != 0) {
			nameLiteral = new Literal(pi, rs.getInt("AS_LITERAL"));
		} else {
			nameLiteral = null;
		}
		visibility = rs.getInt("AS_VISIBILITY");
		modified = rs.getTimestamp("AS_MODIFIED");
		order = rs.getInt("AS_ORDER");
	}

	// ****** MAIN METHODS *********** //

	/**
	 * Returns a copy of the attribute set's items, read from the cache if
	 * already loaded.
	 * 
	 * @return a List of the Attribute Set's items (List<AttributeSetItem>).
	 * @throws StoreException
	 */
	public List getAttributes() throws StoreException {
		return getAttributes(false);
	}
	
	/**
	 * Returns a copy of the attribute set's items.
	 * <p>
	 * Changes to the returned list are not reflected to the cached items.
	 * <p>
	 * Refresh mode requests a fresh read of the list from the database.
	 * Usual behavior should be to read the list from memory.
	 * 
	 * @return a List of the Attribute Set's items (List<AttributeSetItem>).
	 * @param refresh
	 *            force read of the items from the database.
	 * @throws StoreException
	 */
	public List getAttributes(boolean refresh) throws StoreException {
		// Loads on the first call, on refresh, and after doUpdateItems has cleared the cache.
		if (attributes == null || refresh) {
			try {
				Connection conn = pi.getConnection();

				PreparedStatement psSelect = conn
						.prepareStatement("SELECT * FROM ASATTRIBUTES AA WHERE AA_ATTRIBUTESET = ? ORDER BY AA_ORDER");
				try {
				psSelect.setInt(1, getId());
				ResultSet rs = psSelect.executeQuery();
				attributes = new LinkedList();
				// Rows arrive sorted by AA_ORDER, so the cached list keeps the stored item order.
				while (rs.next()) {
					logger.debug(new StringBuffer("getAttributes(").append(
							getId()).append("): ").append(
							rs.getInt("AA_ATTRIBUTE")).append(" is ").append(
							rs.getBoolean("AA_REQUIRED")).toString());
					AttributeSetItem item = new AttributeSetItem(rs
							.getInt("AA_ORDER"),
					rs.getBoolean("AA_REQUIRED"),
					rs.getInt("AA_VISIBILITY"),
					pi.getAttributes().getAttribute(
							rs.getInt("AA_ATTRIBUTE")),
					rs.getBoolean("AA_QUICKSEARCHABLE"));
					attributes.add(item);
				}
				} finally {
					psSelect.close();
				}
			} catch (SQLException e) {
				throw new StoreException(e);
			}
		}
		logger.debug(new StringBuffer("getAttributes(").append(getId()).append(
				") Done").toString());
		// Callers get a copy, so merge() can add to and remove from it without touching the cache.
		return new LinkedList(attributes);
	}

	/**
	 * 
	 * @return the id of this attribute set.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the order of the attribute set; used for displaying attribute
	 *         sets in specific order.
	 */
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return true if this attribute set has a visibility condition.
	 */
	public boolean hasVisibility() {
		if (visibility != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true when this attribute set must contain attributes, that are
	 *         flagged static.
	 */
	public boolean mustContainStaticAttributes() {
		// Only a set bound to a category, with no attribute and no literal name, must hold every
		// static attribute. doUpdateItems enforces this.
		if (hasCategory() && !hasAttribute() && !hasLiteral()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the category field of this attribute set is not empty.
	 */
	public boolean hasCategory() {
		if (categoryId != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the attribute field of this attribute set is not empty.
	 */
	public boolean hasAttribute() {
		if (attributeId != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the product field of this attribute set is not empty.
	 */
	public boolean hasProduct() {
		if (productId != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if this attribute set has a customizable literal name, false
	 *         otherwise.
	 */
	public boolean hasLiteral() {
		if (nameLiteral != null) {
			try {
				// Logs for debugging only. A StoreException here is printed and does not change
				// the result.
				logger.debug(new StringBuffer(" AttributeSet nameLiteral <")
						.append(nameLiteral.getDisplayValue()).append(">").toString());
			} catch (StoreException e) {
				e.printStackTrace();
			}
		}
		if (nameLiteral != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return last update for this attribute set
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * Do the visibility bits of the attribute set match the given visibility
	 * requirements passed as parameter?
	 * 
	 * @param visibilityClass
	 *            visibility class to check for.
	 * @return true if this attribute set is visible by the visibility criteria
	 *         in visibilityClass
	 */
	public boolean isVisible(int visibilityClass) {
		return Tools.isBitSet(visibility, visibilityClass);
	}

	/**
	 * @return an array of booleans regarding the attributeset's visibility
	 */
	public boolean[] getVisibilityTable() {
		return Tools.getTruthTable(visibility,
				ProductInformer.VISIBILITY_FLAGS.length);
	}

	/** 
	 * @return the visibility int used to store the visibility flags as bits
	 * of this int.
	 */
	public int getVisibility() {
		return visibility;
	}

	/**
	 * @return the literal holding the customized name of this attribute set,
	 *         or null if there is none.
	 */
	public Literal getNameLiteral() {
		return nameLiteral;
	}

	/**
	 * 
	 * @return the name corresponding to this attribute set and the current
	 *         display language.
	 * 
	 * @throws StoreException
	 */
	public String getName() throws StoreException {
		// The name is cached after the first lookup, so later changes to pi's display language are
		// not picked up.
		if (name == null && nameLiteral != null) {
			// set cache
			name = getNameLiteral().getValue(pi.getDisplayLanguage());
		}
		return name;
	}

	/**
	 * Checks the given attribute if it's contained in this attribute set.
	 * 
	 * @param attribute
	 *            attribute to check for
	 * @return true if attribute is contained in this attribute set.
	 * @throws StoreException
	 *             if there's a problem while querying the database.
	 */
	public boolean containsAttribute(Attribute attribute) throws StoreException {
		// This may read from the database if the items are not loaded yet.
		Iterator i = getAttributes().iterator();
		while (i.hasNext()) {
			AttributeSetItem asi = (AttributeSetItem) i.next();
			if (asi.getAttribute().equals(attribute)) {
				return true;
			}
		}
		// this is also the result if getAttributes() returns an empty list
		return false;
	}

	/**
	 * Merges this attribute set with the given one; elements in this attribute
	 * set will have precedence if conflicts occur. Resulting attribute set will
	 * be stored into the database.
	 * 
	 * @param asToMerge
	 *            attribute set to merge into this.
	 * @throws StoreException
	 *             if there's a problem with the database.
	 * @throws AttributeSetMissingStaticAttributesException
	 * @throws SQLException
	 */
	void merge(AttributeSet asToMerge) throws StoreException, SQLException,
			AttributeSetMissingStaticAttributesException {

		logger.debug(new StringBuffer("asToMerge.size()=").append(
				asToMerge.getAttributes().size()).toString());

		// Both lists are copies, so changing them leaves both sets' caches unchanged.
		List newAttributes = getAttributes();
		List mergeAttributes = asToMerge.getAttributes();

		// remove the attributes that have already been specified in this
		// attribute set
		// thus to have precedence over merge attributes
		mergeAttributes.removeAll(newAttributes);

		// Items from asToMerge follow this set's own items, in asToMerge's order.
		newAttributes.addAll(mergeAttributes);

		List newData = new LinkedList();

		Iterator i = newAttributes.iterator();
		while (i.hasNext()) {
			AttributeSetItem asi = (AttributeSetItem) i.next();
			logger.debug(new StringBuffer("Adding item ").append(
					asi.getAttribute().getAttributeName()).toString());
			// The bit int is turned back into flags because doUpdateItems packs flags into a
			// bitmask again.
			AttributeSetData item = new AttributeSetData(asi.getAttribute()
					.getId(), asi.isRequired(), Tools.getTruthTable(asi
					.getVisibility(),
					ProductInformer.VISIBILITY_FLAGS.length), asi.isQuicksearch());
			newData.add(item);
		}
		// A null visibility keeps the set's own AS_VISIBILITY. Item order is renumbered from 0.
		doUpdateItems(newData, null);

	}

	/**
	 * Replaces the items of the Attribute Set in the database and clears the
	 * cached items.
	 * 
	 * @param data
	 *            a List of AttributeSetData objects
	 * @param visibility
	 *            the attribute set's visibility, or null to leave it unchanged
	 * @throws SQLException
	 * @throws StoreException
	 * @throws AttributeSetMissingStaticAttributesException
	 *             when an attribute set is missing static attributes, although
	 *             flagged so.
	 */
	public void doUpdateItems(List data, Integer visibility)
			throws SQLException, StoreException,
			AttributeSetMissingStaticAttributesException {
		logger.debug(new StringBuffer("ATTRIBUTESET ID = ").append(getId())
				.toString());
		// This check runs before any database write, so a missing static attribute leaves the
		// stored items untouched.
		if (mustContainStaticAttributes()) {
			List staticAttributes = pi.getAttributes().getStaticAttributes();
			// now remove items from the list that are found within the
			// data
			Iterator i = staticAttributes.iterator();
			while (i.hasNext()) {
				Attribute a = (Attribute) i.next();
				Iterator j = data.iterator();
				while (j.hasNext()) {
					AttributeSetData item = (AttributeSetData) j.next();
					// Static attributes are matched by id. The break stops at the first matching
					// item.
					if (item.getId() == a.getId()) {
						i.remove();
						break;
					}
				}
			}
			// Every static attribute left here is absent from data. All of them are logged before
			// the throw.
			if (!staticAttributes.isEmpty()) {
				i = staticAttributes.iterator();
				while (i.hasNext()) {
					Attribute a = (Attribute) i.next();
					logger.error(new StringBuffer(" ### Missing static attribute <")
							.append(a.getAttributeName()).append("> id=")
							.append(a.getId()).toString());
				}
				throw new AttributeSetMissingStaticAttributesException(
						"Attribute set must contain all static attributes");
			}
		}

		Connection conn = pi.getConnection();

		// DELETE all attribute set's assignments
		PreparedStatement psDelete = conn
				.prepareStatement("DELETE FROM ASATTRIBUTES WHERE AA_ATTRIBUTESET = ?");
		try {
		psDelete.setInt(1, getId());
		psDelete.executeUpdate();
		} finally {
			psDelete.close();
		}

		// Positions start at 0, so three items are stored with AA_ORDER 0, 1 and 2.
		int order = 0;
		// INSERT back the new attributes into the db
		PreparedStatement psInsert = conn
				.prepareStatement("INSERT INTO ASATTRIBUTES "
						+ "(AA_ATTRIBUTESET, AA_ATTRIBUTE, AA_ORDER, AA_REQUIRED, AA_VISIBILITY, AA_QUICKSEARCHABLE) "
						+ "VALUES " + "(?,?,?,?,?,?)");
		try {
		// The set id is the same for every row, so it is set once and reused by each batched row.
		psInsert.setInt(1, getId());
		Iterator i = data.iterator();
		while (i.hasNext()) {
			AttributeSetData item = (AttributeSetData) i.next();
			psInsert.setInt(2, item.getId());
			psInsert.setInt(3, order++);
			logger.debug(new StringBuffer("doUpdateItems(").append(getId()).append("): ").append(item.getId()).toString());
			psInsert.setBoolean(4, item.isRequired());
			// A null flag array is stored as a NULL visibility.
			if (item.getVisibility() == null) {
				psInsert.setNull(5, java.sql.Types.NUMERIC);
			} else {
				psInsert.setInt(5, Tools.getBitMask(item.getVisibility()));
			}
			psInsert.setBoolean(6, item.isQuicksearch());
			psInsert.addBatch();
		}
		// With empty data no rows are inserted, so the set ends up with no items.
		psInsert.executeBatch();
		} finally {
			psInsert.close();
		}
		// AS_VISIBILITY is written only when visibility is given. The id is then parameter 2
		// instead of 1.
		String sqlUpdate = new StringBuffer("UPDATE ATTRIBUTESETS SET ")
				.append("AS_MODIFIED = SYSTIMESTAMP ").append(
						visibility != null ? ", AS_VISIBILITY = ? " : " ")
				.append("WHERE AS_ID = ?").toString();
		PreparedStatement psUpdateModified = conn.prepareStatement(sqlUpdate);
		try {
		int idx = 1;
		if (visibility != null) {
			psUpdateModified.setInt(idx++, visibility.intValue());
		}
		psUpdateModified.setInt(idx, id);

		logger.debug(sqlUpdate);
		psUpdateModified.executeUpdate();
		} finally {
			psUpdateModified.close();
		}
		if (visibility != null) {
			this.visibility = visibility.intValue();
		}

		logger.debug(new StringBuffer("doUpdateItems(").append(getId()).append(
				") Done").toString());
		// Clearing the cache makes the next getAttributes() reload the rewritten items and their
		// new order.
		attributes = null;
	}

	/**
	 * When an attribute set must contain static attributes this method fills it.
	 * 
	 * @throws StoreException
	 * @throws SQLException
	 */
	void fillWithStaticAttributes() throws StoreException, SQLException {
		// Builds one item per static attribute. None of them is required or quicksearchable.
		List staticAttributes = pi.getAttributes().getStaticAttributes();
		// create the new list using static attributes.

		List newData = new LinkedList();
		Iterator i = staticAttributes.iterator();

		while (i.hasNext()) {
			Attribute a = (Attribute) i.next();
			// set visibility: only the listed attributes are visible

			boolean[] visibility = new boolean[ProductInformer.VISIBILITY_FLAGS.length];
			for (int j = 0; j < ProductInformer.VISIBILITY_FLAGS.length; j++) {
				// The listed attributes are visible in every visibility class; all others are
				// visible in none.
				if (a.getAttributeName().equals("name")
						|| a.getAttributeName().equals("price")
						|| a.getAttributeName().equals("erpCode")
						|| a.getAttributeName().equals("erpCategory")
						|| a.getAttributeName().equals("manufacturer")) {
					visibility[j] = true;
				} else {
					visibility[j] = false;
				}
			}
			newData.add(new AttributeSetData(a.getId(), false,
					visibility, false));
		}
		// re-update the list through the database
		doUpdateItems(newData, null);
	}

	/**
	 * Updates the order of this attribute set and sets this order to this
	 * attribute set object instance.
	 * <p>
	 * A position that is not positive is stored as NULL.
	 * 
	 * @param position
	 *            the integer representing the order of this attribute set.
	 * @throws StoreException
	 *             when there are relative problems regarding the database.
	 * @throws SQLException
	 */
	public void doUpdateOrder(int position) throws StoreException, SQLException {
		Connection conn = pi.getConnection();
		PreparedStatement ps = conn
				.prepareStatement("UPDATE ATTRIBUTESETS SET AS_ORDER = ? WHERE AS_ID = ?");
		// A position of 0 or less is stored as NULL, but the instance still keeps the given value.
		if (position > 0) {
			ps.setInt(1, position);
		} else {
			ps.setNull(1, java.sql.Types.INTEGER);
		}
		ps.setInt(2, getId());
		ps.executeUpdate();
		ps.close();

		// updates the instance
		order = position;
	}
}

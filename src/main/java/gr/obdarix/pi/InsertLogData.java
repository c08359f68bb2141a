/*
 * Holds one set of values about a sync run and a product change: a category id, a background flag,
 * insert and update counts, a product id, the product's old and new visibility, and an attribute
 * name with its old and new values. The constructor takes all ten values in the same order as the
 * fields. Each getter or setter reads or writes one field with no checks. The fields are
 * package-private, so code in the same package can also read and change them directly.
 */
package gr.obdarix.pi;

public class InsertLogData{
	int syncCategoryId;
	boolean syncBackground;
	int syncInserts;
	int syncUpdates;
	int productId;
	int productVisibilityOld;
	int productVisibilityNew;
	String attributeName;
	String attributeValueOld;
	String attributeValueNew;


	/**
	 * Arguments map one-to-one onto the fields in declaration order; the old/new pairs for
	 * visibility and attribute value come old first, so swapping two adjacent arguments of the
	 * same type compiles but stores them reversed.
	 */
	public InsertLogData(int syncCategoryId, boolean syncBackground,
			int syncInserts, int syncUpdates, int productId,
			int productVisibilityOld, int productVisibilityNew,
			String attributeName, String attributeValueOld,
			String attributeValueNew) {
		super();
		this.syncCategoryId = syncCategoryId;
		this.syncBackground = syncBackground;
		this.syncInserts = syncInserts;
		this.syncUpdates = syncUpdates;
		this.productId = productId;
		this.productVisibilityOld = productVisibilityOld;
		this.productVisibilityNew = productVisibilityNew;
		this.attributeName = attributeName;
		this.attributeValueOld = attributeValueOld;
		this.attributeValueNew = attributeValueNew;
	}


	public int getSyncCategoryId() {
		return syncCategoryId;
	}


	public void setSyncCategoryId(int syncCategoryId) {
		this.syncCategoryId = syncCategoryId;
	}


	public boolean isSyncBackground() {
		return syncBackground;
	}


	public void setSyncBackground(boolean syncBackground) {
		this.syncBackground = syncBackground;
	}


	public int getSyncInserts() {
		return syncInserts;
	}


	public void setSyncInserts(int syncInserts) {
		this.syncInserts = syncInserts;
	}


	public int getSyncUpdates() {
		return syncUpdates;
	}


	public void setSyncUpdates(int syncUpdates) {
		this.syncUpdates = syncUpdates;
	}


	public int getProductId() {
		return productId;
	}


	public void setProductId(int productId) {
		this.productId = productId;
	}


	public int getProductVisibilityOld() {
		return productVisibilityOld;
	}


	public void setProductVisibilityOld(int productVisibilityOld) {
		this.productVisibilityOld = productVisibilityOld;
	}


	public int getProductVisibilityNew() {
		return productVisibilityNew;
	}


	public void setProductVisibilityNew(int productVisibilityNew) {
		this.productVisibilityNew = productVisibilityNew;
	}


	public String getAttributeName() {
		return attributeName;
	}


	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}


	/**
	 * Nothing links the old and new attribute values; a setter changes one side only.
	 */
	public String getAttributeValueNew() {
		return attributeValueNew;
	}


	public void setAttributeValueNew(String attributeValueNew) {
		this.attributeValueNew = attributeValueNew;
	}


	public String getAttributeValueOld() {
		return attributeValueOld;
	}


	public void setAttributeValueOld(String attributeValueOld) {
		this.attributeValueOld = attributeValueOld;
	}
}

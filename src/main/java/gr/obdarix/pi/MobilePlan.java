/*
 * Mobile plan entity extending Plan. It carries a price, a short description, three feature flags,
 * a typical flag and a delete mark. Equality and hashing use the id alone, while ordering uses the
 * sort value. Position checks and the list of other plans go through the MobilePlansManager
 * reached via the held ProductInformer. The two images are loaded on first access through
 * ExtraBinaryManager and then cached in fields, so pi must be set before any of these calls.
 */
package gr.obdarix.pi;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains information for a mobile plan.
 *
*/
@SuppressWarnings("unchecked") 
public class MobilePlan extends Plan implements Comparable{
	private static final Logger logger = Logger.getLogger(MobilePlan.class);
	
	private boolean glabelsEnabled;
	private boolean gphoneEnabled;
	private boolean clabelsEnabled;
	private ProductInformer pi;
	private double price;
	private String shortDescription;
	private boolean typical;
	private ExtraBinary image;
	private ExtraBinary eshopImage;
	
	private boolean markedForDelete;
	
	/**
	 * Plans are equal when their ids match.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof MobilePlan)) {
			return false;
		}
		// Only ids are compared, so two separately loaded instances of the same plan are equal.
		if( ((MobilePlan)obj).getId() == this.getId()) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		// Equal ids give equal hash codes, which matches equals and keeps plans usable as hash
		// keys.
		return getId();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MobilePlan: [id:").
		   append(getId()).append(", ").
		   append("description:").append(getDescription()).append(", ").
		   append("shortDescription:").append(getShortDescription()).append(", ").
		   append("price:").append(getPrice()).append(", ").
		   append("glabels:").append(isGlabelsEnabled()).append(", ").
		   append("gphone:").append(isGphoneEnabled()).append(", ").
		   append("clabels:").append(isClabelsEnabled()).append(", ").
		   append("typical:").append(isTypical()).append(", ").
		   append("markedForDelete:").append(isMarkedForDelete()).append(", ").
		   append("sort:").append(getSort()).append(", ").
		   append("]");
		return sb.toString();
	}
	
	public MobilePlan(ProductInformer pi) {
		this.pi = pi;
	}

	/** Returns 0 */
	public int getParentId() {
		return 0;
	}

	public ProductInformer getPi() {
		return pi;
	}

	public double getPrice() {
		return price;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public boolean isDeledeable() {
		// A plan already marked for delete is reported as not deletable, and vice versa.
		return !isMarkedForDelete();
	}

	public boolean isMarkedForDelete() {
		return markedForDelete;
	}
	
	public boolean isFirst() throws StoreException {
		// The manager decides the position from this plan's sort value; this object keeps no
		// position of its own.
		return getPi().getMobilePlansManager().isFirst(getSort(), -1);
	}

	public boolean isGlabelsEnabled() {
		return glabelsEnabled;
	}
	
	public boolean isGphoneEnabled() {
		return gphoneEnabled;
	}

	public boolean isLast() throws StoreException {
		return getPi().getMobilePlansManager().isLast(getSort(), -1);
	}

	public boolean isTypical() {
		return typical;
	}
	
	public void setGlabelsEnabled(boolean labelsEnabled) {
		this.glabelsEnabled = labelsEnabled;
	}
	
	public void setGphoneEnabled(boolean phoneEnabled) {
		this.gphoneEnabled = phoneEnabled;
	}
	
	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	public void setTypical(boolean typical) {
		this.typical = typical;
	}
	
	public void setMarkedForDelete(boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}
	
	/** 
	 * If not yet initialized contacts the database and retrieves the binary data.
	 * */
	public ExtraBinary getImage() throws StoreException {
		// A null result from the manager is not cached, so the lookup is repeated on every call
		// until an image is found. A found image is kept and never refreshed.
		if(image==null) {
			logger.debug(" ==> this.image == null...Trying to init from DATABASE via ExtraBinaryManager...");
			ExtraBinaryManager ebm = new ExtraBinaryManager(pi);
			image = ebm.getMobilePlanBinary(getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
		}
		return image;
	}

	/** 
	 * If not yet initialized contacts the database and retrieves the binary data.
	 * */
	public ExtraBinary getEshopImage() throws StoreException {
		if(eshopImage==null) {
			logger.debug(" ==> this.eshopImage == null...Trying to init from DATABASE via ExtraBinaryManager...");
			ExtraBinaryManager ebm = new ExtraBinaryManager(pi);
			// The eshop image uses a different view scope from getImage, so the two images are
			// fetched and cached separately for the same plan id.
			eshopImage = ebm.getMobilePlanBinary(getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_ESHOP);
		}
		return eshopImage;
	}
	

	
	/** Returns a all the other plans excluding the current one. */
	public List getOtherPlans() throws StoreException {
		// A new list is built on each call, in the manager's order, so changing it leaves the
		// manager's list untouched.
		List plans = getPi().getMobilePlansManager().getPlans();
		List results = new LinkedList();
		Iterator i = plans.iterator();
		while(i.hasNext()) {
			Plan plan = (Plan)i.next();
			// The test uses equals, so any plan with this plan's id is excluded, even a different
			// instance.
			if(!plan.equals(this)) {
				results.add(plan);
			}
		}
		return results;
	}
	
	
	/**
	 * Plans are ordered by ascending sort value, for example sort 2 before sort 5. A null argument
	 * returns -1, and a non-MobilePlan argument fails the cast with ClassCastException. Plans with
	 * equal sort values compare as 0 even when equals is false for them.
	 */
	public int compareTo(Object o2) {
		if(o2==null) {
			return -1;
		}
		MobilePlan m2 = (MobilePlan)o2;
		if(this.getSort() < m2.getSort()) {
			return -1;
		}
		if(this.getSort() > m2.getSort()) {
			return 1;
		}
		return 0;
	}

	public boolean isClabelsEnabled() {
		return clabelsEnabled;
	}

	public void setClabelsEnabled(boolean clabelsEnabled) {
		this.clabelsEnabled = clabelsEnabled;
	}
	
	
	
}

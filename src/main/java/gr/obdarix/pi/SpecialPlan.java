package gr.obdarix.pi;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A plan ordered by its sort index. Its description is derived from the application and the
 * program number.
 */
public class SpecialPlan implements Serializable, Entity {

	/** Unique identifier. */
	private int id;
	/** Plan description. */
	private String plan;
	/** Attribute id. */
	private int attributeId;
	/** The text value. */
	private String textValue;
	/** The min value. */
	private Number minValue;
	/** The max value. */
	private Number maxValue;
	/** Application description. */
	private String application;
	/** The program number. */
	private int programNumber;
	/** The sort index. */
	private int sort;
	/** The product informer. */
	private ProductInformer pi;
	
	/**
	 * The informer is needed by isFirst, isLast and getOtherPlans, and those calls fail if it is
	 * null.
	 */
	public SpecialPlan(ProductInformer pi) {
		super();
		this.pi = pi;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(int attributeId) {
		this.attributeId = attributeId;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public int getProgramNumber() {
		return programNumber;
	}

	public void setProgramNumber(int programNumber) {
		this.programNumber = programNumber;
	}

	/**
	 * Method toString.
	 * 
	 * @return String
	 */
	public String toString() {
		return "SpecialPlan [id=" + id + ", plan=" + plan + ", attributeId="
				+ attributeId + ", textValue=" + textValue + ", minValue="
				+ minValue + ", maxValue=" + maxValue + ", application="
				+ application + ", programNumber=" + programNumber + ", sort="
				+ sort + "]";
	}
	
	/**
	 * Method equals.
	 * @param obj 
	 * @return boolean
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SpecialPlan)) {
			return false;
		} else {
			// Two plans are equal when their IDs match. All other fields are ignored.
			if (((SpecialPlan) obj).getId() == getId()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Method hashCode.
	 * @return int
	 */
	public int hashCode() {
		return getId();
	}

	/**
	 * @return Returns the pi.
	 */
	public ProductInformer getPi() {
		return pi;
	}

	/**
	 * @param pi The pi to set.
	 */
	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}

	/**
	 * @see gr.obdarix.pi.Entity#getDescription()
	 */
	public String getDescription() {
		// For example, application "Cotton" with program 3 gives "Cotton - P3".
		return getApplication() + " - P" + getProgramNumber();
	}

	/**
	 * @see gr.obdarix.pi.Entity#getParentId()
	 */
	public int getParentId() {
		return 0;
	}

	/**
	 * @see gr.obdarix.pi.Entity#getSort()
	 */
	public int getSort() {
		return sort;
	}

	/**
	 * @see gr.obdarix.pi.Entity#isFirst()
	 */
	public boolean isFirst() throws StoreException {
		// Position is judged from the sort index alone.
		return getPi().getSpecialPlansManager().isFirst(getSort(), -1);
	}

	/**
	 * @see gr.obdarix.pi.Entity#isLast()
	 */
	public boolean isLast() throws StoreException {
		return getPi().getSpecialPlansManager().isLast(getSort(), -1);
	}

	/**
	 * Returns all the special plans except this one.
	 */
	public List getOtherPlans() throws StoreException {
		// This method returns all plans EXCEPT the current one

		// Get all the plans
		List plans = getPi().getSpecialPlansManager().getSpecialPlans();
		// And return the ones that are not the current
		List results = new LinkedList();
		// Exclusion uses ID equality, so any plan sharing this ID is left out. The manager's order
		// is kept.
		Iterator i = plans.iterator();
		while (i.hasNext()) {
			SpecialPlan plan = (SpecialPlan) i.next();
			if (!plan.equals(this)) {
				results.add(plan);
			}
		}
		return results;
	}

	/**
	 * @see gr.obdarix.pi.Entity#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		throw new IllegalStateException("Alex didn't do his job!");
	}

	/**
	 * @see gr.obdarix.pi.Entity#setSort(int)
	 */
	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Method isApplicationEditable.
	 * @return boolean
	 */
	public boolean isApplicationEditable() {
		// Returns true only for a positive attribute ID. An ID of 0 or below means the application
		// is not editable.
		if (getAttributeId() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o2) {
		// This plan sorts before a null argument. Plans with equal sort values compare as 0 even
		// when their IDs differ, so this ordering does not agree with equals.
		if (o2 == null) {
			return -1;
		} else {
			SpecialPlan m2 = (SpecialPlan) o2;
			if (getSort() < m2.getSort()) {
				return -1;
			} else if (getSort() > m2.getSort()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Method getTextValue.
	 * @return String
	 */
	public String getTextValue() {
		return textValue;
	}

	/**
	 * Method setTextValue.
	 * @param textValue String
	 */
	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	/**
	 * Method getMinValue.
	 * @return Number
	 */
	public Number getMinValue() {
		return minValue;
	}

	/**
	 * Method setMinValue.
	 * @param minValue Number
	 */
	public void setMinValue(Number minValue) {
		this.minValue = minValue;
	}

	/**
	 * Method getMaxValue.
	 * @return Number
	 */
	public Number getMaxValue() {
		return maxValue;
	}

	/**
	 * Method setMaxValue.
	 * @param maxValue Number
	 */
	public void setMaxValue(Number maxValue) {
		this.maxValue = maxValue;
	}
}

/*
 * Abstract base for product filters, each tied to one category and one attribute, with every
 * subclass fixing its kind through getType. Identity is the numeric id alone, which both equals
 * and hashCode use. The owning ProductInformer must be set before calling isFirst or isLast, and
 * before hasNoValues on filters with choices, because these delegate to its managers.
 */
package gr.obdarix.pi.filters;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.Category;
import gr.obdarix.pi.Entity;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;

import java.io.Serializable;

public abstract class Filter implements Serializable, Entity {
    public static final int NO_NUMBER_OF_SELECTIONS = -1;
    public static final int FILTER_TYPE_BOOLEAN = 1;
    public static final int FILTER_TYPE_NUMERIC = 2;
    public static final int FILTER_TYPE_LITERAL = 3;
    public static final int FILTER_TYPE_TEXT = 4;
    private ProductInformer pi;
    private int id;
    private Attribute attribute;
    private Category category;
    private int sort;
    private String description;
    public abstract int getType();

    public String getDescription() {
        return description;
    }

    /**
     * Throws NullPointerException if no category has been set.
     */
    public int getParentId() {
        return category.getId();
    }

    // Ignores the argument; the description is built from id, attribute and category.
    public void setDescription(String dummy) {
        // Attribute and category must be set first; id 5 gives "5" followed directly by both
        // toString results, with no separator.
        description = new StringBuffer(String.valueOf(id))
                .append(this.attribute.toString())
                .append(category.toString()).toString();
    }

    public boolean isFilterForPrice() {
        if (this.attribute == null) {
            return false;
        } else {
            // Matches only the exact, case-sensitive attribute name "price".
            return (this.getAttribute().getAttributeName().equals("price"));
        }
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public void setAttribute(Attribute attribute) {
        this.attribute = attribute;
    }

    public boolean isBooleanFilter() {
        if (this.getType() == FILTER_TYPE_BOOLEAN) {
            return true;
        } else {
            return false;
        }
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Boolean filters count as having no values; any other kind is treated as a FilterWithChoices,
     * and its value list is fetched through the manager to check for emptiness.
     */
    public boolean hasNoValues() throws StoreException {
        if (isBooleanFilter()) {
            return true;
        } else {
            if (((FilterWithChoices) this).getFilterValues().size() == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public ProductInformer getPi() {
        return pi;
    }

    public void setPi(ProductInformer pi) {
        this.pi = pi;
    }

    public String toString() {
        return new StringBuffer("Filter [id:")
                .append(this.id)
                .append(", category:")
                .append(this.category)
                .append(", attribute:")
                .append(this.attribute)
                .append("]").toString();
    }
    
    /**
     * Compares this Filter with another Object.
     * @param obj Object to be compared with.
     * @return true on equality, otherwise return false.
     */
    public boolean equals(Object obj) {
    	if (!(obj instanceof Filter)) {
    		return false;	
    	}
    	Filter f = (Filter)obj;
    	// Two filters with the same id are equal even if their category or attribute differ, which
    	// keeps equals consistent with hashCode.
    	if (f.getId() == getId()) {
    		return true;
    	} else {
    		return false;
    	}
	}
	
	/**
	 * Implements hashcode() for the current object
	 */
	public int hashCode() {
		return new Integer(this.getId()).hashCode();
	}
    
    /**
     * The filter manager decides the position, so pi must be set before this call.
     */
    public boolean isFirst(){
        return getPi().getFilterManager().isFirst(this);
    }
    
    public boolean isLast(){
        return getPi().getFilterManager().isLast(this);
    }

}

/*
 * Holds one selectable value of a filter: a numeric range, a free text or a literal, plus flags
 * that mark an "all" or "none" option, each with an optional alternative literal. Numeric bounds
 * are shown to users through a Greek-locale format that each instance builds lazily and caches.
 * Order within the parent filter comes from the sort field, and isFirst and isLast pass that sort
 * and the filter id to the ProductInformer's filter value manager. Equality and hash code rest on
 * id alone.
 */
package gr.obdarix.pi.filters;

import gr.obdarix.pi.Entity;
import gr.obdarix.pi.Literal;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FilterValue implements Serializable, Entity {
	private static final Logger logger = Logger.getLogger(FilterValue.class);
    private ProductInformer pi;
    private int id;
    private int filterId;
    private Number min;
    private Number max;
    private String text;
    private Literal literal;
    private boolean allSelections;
    private Literal alternativeLiteralForAllSelections;
    private boolean noneSelection;
    private Literal alternativeLiteralForNoneSelection;
    private int sort;
    /**
     * Stays null until the first display call, then getNumberFormat reuses it.
     */
    private NumberFormat nf;
    private String description;
    /**
     * Set separately from filterId, so this object and the id are not kept in agreement here.
     */
    private Filter filter;     
    
    /**
     * The ProductInformer given here is what isFirst and isLast use.
     */
    public FilterValue(ProductInformer pi) {
        super();
        this.pi = pi;
    }

    public String toString() {
        return new StringBuffer("FilterValue [id:")
                .append(id)
                .append(",min:")
                .append(min)
                .append(",max:")
                .append(max)
                .append(",text:")
                .append(text)
                .append(",literal:")
                .append(literal)
                .append(",allSelections:")
                .append(allSelections)
                .append(",alternativeLiteralForAllSelections:")
                .append(alternativeLiteralForAllSelections)
                .append(",noneSelection:")
                .append(noneSelection)
                .append(",alternativeLiteralForNoneSelection:")
                .append(alternativeLiteralForNoneSelection)
                .append(",sort:")
                .append(sort)
                .append("]").toString();
    }

    // Lazily creates a Greek-locale format with up to two fraction digits.
    private NumberFormat getNumberFormat() {
    	if (this.nf == null) {
    		Locale loc = new Locale("el");
    		NumberFormat nf = NumberFormat.getInstance(loc);
    		// With zero minimum fraction digits, trailing decimals are dropped: 12.0 shows as "12"
    		// and 3.14159 as "3,14", because the Greek locale uses a comma as its decimal
    		// separator.
    		nf.setMinimumFractionDigits(0);
    		nf.setMaximumFractionDigits(2);
    		this.nf = nf;
    	}
    	return this.nf;
    }

    public Number getMin() {
        return min;
    }


    public String getMinToDisplay() {
        // Throws NullPointerException if min is unset; the value goes through doubleValue first,
        // so a very large long can lose precision.
        String minToDisplay = getNumberFormat().format(this.getMin().doubleValue());
        logger.debug(new StringBuffer(" ==> FilterValue minToDisplay <")
        	      .append(minToDisplay)
        	      .append(">").toString());
        return minToDisplay;
    }

    public void setMin(Number min) {
        this.min = min;
    }

    public String getMaxToDisplay() {
        // Uses the same cached format as the minimum; max must be set.
        String strFormat = getNumberFormat().format(this.getMax().doubleValue());
        logger.debug(new StringBuffer(" ==> FilterValue maxToDisplay <")
  	      .append(strFormat)
  	      .append(">").toString());
        return strFormat;
    }

    public Number getMax() {
        return max;
    }

    public void setMax(Number max) {
        this.max = max;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Literal getLiteral() {
        return literal;
    }

    public void setLiteral(Literal literal) {
        this.literal = literal;
    }

    public boolean isAllSelections() {
        return allSelections;
    }

    public void setAllSelections(boolean allSelections) {
        this.allSelections = allSelections;
    }

    public boolean isNoneSelection() {
        return noneSelection;
    }

    public void setNoneSelection(boolean noneSelection) {
        this.noneSelection = noneSelection;
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public Literal getAlternativeLiteralForAllSelections() {
        return alternativeLiteralForAllSelections;
    }

    public void setAlternativeLiteralForAllSelections(Literal alternativeLiteralForAllSelections) {
        this.alternativeLiteralForAllSelections = alternativeLiteralForAllSelections;
    }

    public Literal getAlternativeLiteralForNoneSelection() {
        return alternativeLiteralForNoneSelection;
    }

    public void setAlternativeLiteralForNoneSelection(Literal alternativeLiteralForNoneSelection) {
        this.alternativeLiteralForNoneSelection = alternativeLiteralForNoneSelection;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The parent in the Entity sense is the owning filter, identified by filterId and not by the
     * filter field.
     */
    public int getParentId() {
        return this.filterId;
    }

    // Ignores the argument; the description is built from id and filter id.
    public void setDescription(String dummy) {
        // For id 7 in filter 3 this gives "[7, 3]", so id and filterId should be set before
        // calling it.
        this.description = new StringBuffer("[")
                .append(this.getId())
                .append(", ")
                .append(this.getFilterId())
                .append("]").toString();
    }
    public boolean isFirst() throws StoreException {
        // Looks up position by sort value within the filter named by filterId, not by this value's
        // own id.
        return pi.getFilterValueManager().isFirst(this.getSort(), this.filterId);
    }
    
    public boolean isLast() throws StoreException{
        return pi.getFilterValueManager().isLast(this.getSort(), this.filterId);
    }

	public Filter getFilter() {
		return this.filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;		
	}
	
    /**
     * Compares this FilterValue with another Object.
     * @param obj Object to be compared with.
     * @return true on equality, otherwise return false.
     */
    public boolean equals(Object obj) {
    	if (!(obj instanceof FilterValue)) {
    		return false;	
    	}
    	FilterValue fv = (FilterValue) obj;
    	// Id alone decides equality, matching hashCode.
    	if (fv.getId() == getId()) {
    		return true;
    	} else {
    		return false;
    	}
	}
	
	/**
	 * Implements hashcode() for the current object
	 */
	public int hashCode() {
		return new Integer(getId()).hashCode();
	}
}

/*
 * Orders categories so that a parent comes before its descendants and categories under different
 * parents follow their ancestors' order, with siblings ranked by id, name, static flag or display
 * order. docompare raises the deeper category to the other's level, then climbs both until they
 * share a parent, and only then applies the chosen key. The reverse flag flips only that key, not
 * the parent-before-child rule.
 */
package gr.obdarix.pi;

import java.util.Comparator;

import org.apache.log4j.Logger;

	/**
	* Implement a comparator to sort categories
	*/

public class CategoryComparator implements Comparator {

  private static final Logger logger = Logger.getLogger(CategoryComparator.class);

  /**
   * One of the SORT_ constants; any other value, SORT_DISPORDER included, falls to display order.
   */
  private int sort;
  private boolean reverse;

  public static final int SORT_ID = 1;
  public static final int SORT_NAME = 2;
  public static final int SORT_DISPORDER = 4;
  public static final int SORT_STATIC = 5;

  public CategoryComparator(int sort, boolean reverse) {
    this.sort = sort;
    this.reverse = reverse;
  }

  /**
   * Any failure while comparing, a failed lookup included, is logged and rethrown as a
   * ClassCastException.
   */
  public int compare(Object o1, Object o2) {
        try {
		return docompare(o1, o2);
        } catch (Exception e) {
		logger.error("An error occured :" + e.getMessage());
		throw new ClassCastException(e.getMessage());
	}	    
  }

  public int docompare(Object o1, Object o2) throws ClassCastException{

    Category c1 = (Category)o1;
    Category c2 = (Category)o2;
    try {
	if (c1.getLevel() == c2.getLevel()) {
		// at the same level; different parents are compared instead
		if (((c1.getParentCategory() != null || c2.getParentCategory() != null) &&
			(c1.getParentCategory() == null || !c1.getParentCategory().equals(c2.getParentCategory())))) {
			// Categories under different parents take their parents' order, recursing upward until
			// a common parent is reached.
			return docompare(c1.getParentCategory(), c2.getParentCategory());
		}
		switch (sort) {
		    case SORT_ID:		// sort by ID
			{
			    return (reverse ? -1:1) * (c1.getId() - c2.getId());
			}
		    case SORT_NAME:		// sort by name
			{
			    return (reverse ? -1:1) * (c1.getName().compareTo(c2.getName()));
			}
		    case SORT_STATIC:		// sort by static
			{
			    // Non-static sorts first: a static c1 against a non-static c2 gives 1 - 0 = 1
			    // unless reversed.
			    return (reverse ? -1:1) * ((c1.isStatic() ? 1:0) - (c2.isStatic() ? 1:0));
			}
		    default:			// sort by display order
			{
                            if (c1.getOrder() ==  c2.getOrder()) return 0;
			    // An always-last category (order -1) goes after every numbered one, or before it
			    // when reversed.
			    if (c1.getOrder() == Categories.POSITION_ALWAYSLAST) {
					return reverse ? -1:1;
				}
				else if (c2.getOrder() == Categories.POSITION_ALWAYSLAST) {
					return reverse ? 1:-1;
				}
				return (reverse ? -1:1) * (c1.getOrder() - c2.getOrder());
                      }
		}
	}
	else {
		// A parent precedes its child, whatever reverse is set to.
		if (c1.getParentCategory() != null && c1.getParentCategory().equals(c2)) // its parent
			return 1;
		else if (c2.getParentCategory() != null && c2.getParentCategory().equals(c1)) // its parent
			return -1;
		else if (c1.getLevel() > c2.getLevel()) // c1 is deeper
			return docompare(c1.getParentCategory(), c2);
		else {
			return docompare(c1, c2.getParentCategory());
        }	 
    }
    } catch (StoreException e) {
	throw new ClassCastException("Exception while comparing objects: " + e.getMessage());
    }
  }
}

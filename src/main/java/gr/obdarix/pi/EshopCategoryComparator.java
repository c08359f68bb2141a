/*
 * Orders EshopArticleCategory objects so that each category sorts right after its parent and
 * siblings sort by id, name or display order. compare delegates to docompare, logs the outcome,
 * and turns any exception into a ClassCastException. docompare compares two categories at the same
 * level under the same parent by the chosen field. When the levels differ, it walks the deeper
 * category up one parent and recurses. When the levels match but the parents differ, it recurses
 * on the two parents.
 */
package gr.obdarix.pi;

import java.util.Comparator;

import org.apache.log4j.Logger;

public class EshopCategoryComparator implements Comparator {

	private static final Logger logger = Logger.getLogger(EshopCategoryComparator.class);

	private int sort;
	private boolean reverse;
	public static final int SORT_ID = 1;
	public static final int SORT_NAME = 2;
	public static final int SORT_DISPORDER = 4;

	public EshopCategoryComparator(int sort, boolean reverse) {
		super();
		this.sort = sort;
		this.reverse = reverse;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		EshopArticleCategory c1 = (EshopArticleCategory)o1;
		EshopArticleCategory c2 = (EshopArticleCategory)o2;
		
		try {
			int result = docompare(o1, o2);
			logger.debug("Comparing category " + c1.getName() + " to " + c2.getName() + " = " + result);
			return result;
		} catch (Exception e) {
			logger.debug(Tools.getStackTraceAsString(e));
			throw new ClassCastException(e.getMessage());
		}
	}
	
	public int docompare(Object o1, Object o2) throws ClassCastException {
		// Reached when climbing runs past a root; null sorts before any category.
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		
		EshopArticleCategory c1 = (EshopArticleCategory)o1;
		EshopArticleCategory c2 = (EshopArticleCategory)o2;
		
		try {
		
			if (c1.getLevel() == c2.getLevel()) {
				if ((c1.getParentCategory() == null && c2.getParentCategory() == null) ||
					(	(c1.getParentCategory() != null) && 
						c1.getParentCategory().equals(c2.getParentCategory()))
					) {
					switch (sort) {
						case SORT_ID :
							// With ids 5 and 9 the result is -4, or 4 when reverse is set.
							return (reverse ? -1 : 1) * (c1.getId() - c2.getId());
						case SORT_NAME :
							return (reverse ? -1 : 1) * c1.getName().compareTo(c2.getName());
						default :
							// Every sort value other than SORT_ID and SORT_NAME lands here. An
							// order of POSITION_ALWAYSLAST sorts after any other order, or before
							// it when reverse is set. Orders 2 and 7 give -5.
							if (c1.getOrder() == c2.getOrder())
								return 0;
							else if (c1.getOrder() == EshopArticleCategoryManager.POSITION_ALWAYSLAST)
								return reverse ? -1 : 1;
							else if (c2.getOrder() == EshopArticleCategoryManager.POSITION_ALWAYSLAST)
								return reverse ? 1 : -1;
							else
								return (reverse ? -1 : 1) * (c1.getOrder() - c2.getOrder());
					}
				} else {
					return docompare(c1.getParentCategory(), c2.getParentCategory());
				}
			} else {
				// A direct parent sorts first: if c1 is at level 2 and its parent is c2, the
				// result is 1.
				if ((c1.getParentCategory() != null) && c1.getParentCategory().equals(c2))
					return 1;
				else if ((c2.getParentCategory() != null) && c2.getParentCategory().equals(c1))
					return -1;
				
				// Lifts the deeper category one level and compares again until the two reach the
				// same level.
				if (c1.getLevel() > c2.getLevel())
					return docompare(c1.getParentCategory(), c2);
				else
					return docompare(c1, c2.getParentCategory());
			}
		} catch (StoreException e) {
			logger.debug(Tools.getStackTraceAsString(e));
			throw new ClassCastException(
					"Exception while comparing objects: " +
					e.getMessage());
		}
	}
	
}

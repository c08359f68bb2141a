package gr.obdarix.pi;

import java.util.Comparator;

/**
 * Class used for comparing two AttributeSets
 *
 */
public class AttributeSetComparator implements Comparator {
	public static final int SORT_NAME = 1;
	public static final int SORT_ID = 2;
	public static final int SORT_ORDER = 3;
	
	private int sort;
	
	/**
	 * Creates a Comparator for AttributeSet objects.
	 * 
	 * @param sort the sort mode, defining the criteria of comparison
	 */
	public AttributeSetComparator(int sort) {
		this.sort = sort;
	}
	
	/**
	 * Compares two AttributeSets as Objects. Attribute Sets' name is taken from
	 * the current display language.
	 */
	public int compare(Object o1, Object o2) {
		AttributeSet as1 = (AttributeSet) o1;
		AttributeSet as2 = (AttributeSet) o2;
		
		try {
			switch (sort) {
			case SORT_NAME: 
				// Names come from the current display language. A StoreException makes the pair
				// compare as equal.
				return as1.getName().compareTo(as2.getName());
			case SORT_ID:
				return as1.getId() - as2.getId();
			case SORT_ORDER:
				return as1.getOrder() - as2.getOrder();
			// Unknown sort modes treat every pair as equal, so a stable sort keeps the input
			// order.
			default: return 0;
			}
		} catch (StoreException e) {
			return 0;
		}		
	}
}

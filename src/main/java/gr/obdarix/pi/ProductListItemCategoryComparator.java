/*
 * Orders Reports.ProductListItem objects by their categories through a CategoryComparator built
 * from sort and reverse. A StoreException from that comparison is rethrown as ClassCastException
 * carrying its message, because compare cannot throw checked exceptions.
 */
package gr.obdarix.pi;

import java.util.Comparator;

public class ProductListItemCategoryComparator
implements Comparator {
	CategoryComparator cc;
	
	public ProductListItemCategoryComparator(int sort, boolean reverse) {
		cc=new CategoryComparator(sort, reverse);
	}
	
    public int compare(Object o1, Object o2) {
        Reports.ProductListItem i1 = (Reports.ProductListItem)o1;
        Reports.ProductListItem i2 = (Reports.ProductListItem)o2;

        try {
            return cc.compare(i1.getCategory(), i2.getCategory());
        } catch (StoreException se) {
            throw new ClassCastException(se.getMessage());
        }
    }
}

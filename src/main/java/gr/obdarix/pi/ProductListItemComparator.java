/*
 * Orders Reports.ProductListItem objects by one attribute chosen at construction: codes 1 to 4
 * select erpCode, name, price or erpCategory, each read through getAttributeValue and compared as
 * a String or a Double.
 */
package gr.obdarix.pi;

import java.util.Comparator;

public class ProductListItemComparator  implements Comparator {
    private int sortfield;
    private static final int SORT_ERPCODE = 1;
    private static final int SORT_NAME = 2;
    private static final int SORT_PRICE = 3;
    private static final int SORT_ERPCATEGORY = 4;

    public ProductListItemComparator( int sortField) {
        sortfield = sortField;
    }

    public int compare(Object o1, Object o2) {
        Reports.ProductListItem p1 = (Reports.ProductListItem)o1;
        Reports.ProductListItem p2 = (Reports.ProductListItem)o2;
        // A sort code outside 1 to 4 matches no case, so -1 is returned for every pair.
        int res=-1;
        try {
            switch (sortfield) {
                case SORT_ERPCODE :
                    res =    ( (String) p1.getAttributeValue("erpCode")).compareTo( (String) p2.getAttributeValue("erpCode"));
                    break;
                case SORT_NAME    :
                    res = ( (String) p1.getAttributeValue("name")).compareTo( (String) p2.getAttributeValue("name"));
                    break;
                case SORT_PRICE   :
                    // Double.compareTo gives numeric order, so 9.5 sorts before 10.0.
                    res = ( (Double) p1.getAttributeValue("price")).compareTo( (Double) p2.getAttributeValue("price"));
                    break;
                case SORT_ERPCATEGORY   :
                    res = ( (String) p1.getAttributeValue("erpCategory")).compareTo( (String) p2.getAttributeValue("erpCategory"));
                    break;
            }
        }
        catch(Exception e) {
            // Any failure is rethrown as ClassCastException carrying the original message, such as
            // a null attribute value or a value of another type.
            throw new ClassCastException(e.getMessage());
        }
        return res;
    }
}

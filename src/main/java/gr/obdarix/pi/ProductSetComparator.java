package gr.obdarix.pi;

import java.util.Comparator;

/**
 * Class <code>ProductSetComparator</code> is a comparator-like class
 * for sorting <code>ProductSet</code>s based on assorted properties
 *
 * @see java.util.Comparator
 */
public class ProductSetComparator implements Comparator {

    /**
     * an int to hold the sort property enums
     */
    private int sort;
    /**
     * sorting property description
     */
    public static final int SORT_DESCRIPTION = 2;
    /**
     * sorting property active
     */
    public static final int SORT_ACTIVE = 3;
    /**
     * sorting property start date
     */
    public static final int SORT_STARTDATE = 4;
    /**
     * sorting property end date
     */
    public static final int SORT_ENDDATE = 5;

    /**
     * creates an <code>ProductSetComparator</code>
     *
     * @param sort the sort property
     */
    public ProductSetComparator(int sort) {
        this.sort = sort;
    }

    /**
     * this method Compares the <code>ProductSet</code>s in sort propertied
     *
     * @param o1 first <br><code>Object</code></br> to be compared
     * @param o2 second <br><code>Object</code></br> to be compared
     * @return <code>Integer</code>
     *         <li>a positive value: if o1>o2</li>
     *         <li>0: if equal or the sort property is unknown</li>
     *         <li>a negative value: if o1&lt;o2</li>
     */
    public int compare(Object o1, Object o2) {
        // Both arguments must be ProductSet instances, or the casts throw ClassCastException.
        ProductSet ps1 = (ProductSet) o1;
        ProductSet ps2 = (ProductSet) o2;
        // Null descriptions or dates throw NullPointerException. An unknown sort code returns 0,
        // so every pair compares equal and the input order is kept.
        switch (sort) {
            case SORT_DESCRIPTION:
                return ps1.getDescription().compareTo(ps2.getDescription());
            case SORT_ACTIVE:
                // Inactive sets sort before active ones.
                if (ps1.isActive() == ps2.isActive()) {
                    return 0;
                } else if (ps1.isActive()) {
                    return 1;
                }
                return -1;
            case SORT_STARTDATE:
                return ps1.getStartDate().compareTo(ps2.getStartDate());
            case SORT_ENDDATE:
                return ps1.getEndDate().compareTo(ps2.getEndDate());
            default:
                return 0;
        }
    }
}

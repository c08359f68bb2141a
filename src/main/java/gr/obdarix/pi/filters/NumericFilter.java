/*
 * Numeric filter with choices; every instance reports a fixed selection count of six.
 */
package gr.obdarix.pi.filters;

public class NumericFilter extends FilterWithChoices {
    public static final int NUMBER_OF_SELECTIONS = 6;

    public int getType() {
        return Filter.FILTER_TYPE_NUMERIC;
    }

    public int getNumberOfSelections() {
        return NUMBER_OF_SELECTIONS;
    }

}

/*
 * Boolean filter type; Filter.hasNoValues always reports it as having no values.
 */
package gr.obdarix.pi.filters;

public class BooleanFilter extends Filter {
    public int getType() {
        return Filter.FILTER_TYPE_BOOLEAN;
    }
}

/*
 * Filter whose choices are literal values, reported as FILTER_TYPE_LITERAL.
 */
package gr.obdarix.pi.filters;

public class LiteralFilter extends FilterWithChoices {

    public int getType() {
        return Filter.FILTER_TYPE_LITERAL;
    }

}

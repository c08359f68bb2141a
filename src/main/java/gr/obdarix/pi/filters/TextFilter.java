/*
 * Filter with text choices, reported as FILTER_TYPE_TEXT.
 */
package gr.obdarix.pi.filters;

public class TextFilter extends FilterWithChoices {

    public int getType() {
        return Filter.FILTER_TYPE_TEXT;        
    }

}

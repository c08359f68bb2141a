/*
 * Base for filters whose values form a list of choices, and it records how the user picks them:
 * checkboxes, radio buttons or a dropdown.
 */
package gr.obdarix.pi.filters;

import gr.obdarix.pi.StoreException;

import java.util.List;

public abstract class FilterWithChoices extends Filter {
    public static final int SELECTION_WITH_CHECKBOXES = 1;
    public static final int SELECTION_WITH_RADIOBUTTONS = 2;
    public static final int SELECTION_WITH_DROPDOWN = 3;
    private int selectionType;

    /**
     * Fetched anew through the manager on each call; pi must be set.
     */
    public List getFilterValues() throws StoreException {
        return getPi().getFilterValueManager().getFilterValues(this);
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

}

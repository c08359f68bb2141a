package gr.obdarix.pi;

/**
 * Data of a single attribute set item, used by {@link AttributeSet}
 * when storing its items.
 */
public class AttributeSetData {
	/**
	 * This is the attribute's id, stored as AA_ATTRIBUTE, not the attribute set's id.
	 */
	private int id;
	private boolean required;
	/**
	 * Holds one flag per visibility class. A null array is stored as a NULL visibility.
	 */
	private boolean[] visibility;
	private boolean quicksearch;
	
	public AttributeSetData(int id, boolean required, boolean[] visibility, boolean quicksearch) {
		this.id = id;
		this.required = required;
		this.visibility = visibility;
		this.quicksearch = quicksearch;
	}

	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return Returns the required.
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @return Returns the visibility.
	 */
	public boolean[] getVisibility() {
		return visibility;
	}

	/**
	 * @return Returns the quicksearch.
	 */
	public boolean isQuicksearch() {
		return quicksearch;
	}
	
	
}

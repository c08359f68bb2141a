/*
 * Signals that a required right is missing and keeps the right's name and, optionally, the
 * categories it was required for; the message is built from the right name.
 */
package gr.obdarix.pi;

import java.util.Collection;

public class InsufficientRightsException extends StoreException{
	private static final long serialVersionUID = 1L;
	private String right;
	private Collection categories;
	
	InsufficientRightsException(String right){
		super("Must have right " + right);
		this.right = right;
	}
	
	InsufficientRightsException(String right,Collection categories){
		// The message ends with the words "for categories" but does not list them; the collection
		// is available only through getCategory.
		super("Must have right "+ right + " for categories ");
		this.right = right;
		this.categories = categories;
	}

	public String getRight(){
		return right;
	}

	/**
	 * Returns null when the single-argument constructor was used.
	 */
	public Collection getCategory() {
		return categories;
	}
}

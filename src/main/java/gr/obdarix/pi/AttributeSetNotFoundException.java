package gr.obdarix.pi;

/**
 * Thrown to indicate that an attribute set could not be found.
 */
public class AttributeSetNotFoundException extends StoreException {
	/**
	 * Being a StoreException, it is caught by any handler for StoreException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an Attribute Set specific exception with the specified detail message.
	 * 
	 * @param message the detail message 
	 */
	public AttributeSetNotFoundException(String message) {
		super(message);
	}

	/**
	 * Constructs an Attribute Set specific exception with the specified cause.
	 * 
	 * @param t the cause
	 */
	public AttributeSetNotFoundException(Throwable t) {
		super(t);
	}

}

package gr.obdarix.pi;

/**
 * Thrown to indicate that an AttributeSet hasn't got
 * assigned all static Attributes in case it was forced
 * to do so. 
 */
public class AttributeSetMissingStaticAttributesException extends StoreException {
	/**
	 * Thrown by AttributeSet.doUpdateItems before any row changes, after each missing static
	 * attribute is logged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs an Attribute Set specific exception with the specified detail message.
	 * 
	 * @param message the detail message 
	 */
	public AttributeSetMissingStaticAttributesException(String message) {
		super(message);
	}

	/**
	 * Constructs an Attribute Set specific exception with the specified cause.
	 * 
	 * @param t the cause
	 */
	public AttributeSetMissingStaticAttributesException(Throwable t) {
		super(t);
	}
}

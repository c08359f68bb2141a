/*
 * A StoreException subtype, built from a message or a root cause, that callers can catch
 * separately.
 */
package gr.obdarix.pi;

public class DuplicateErpCodeException extends StoreException {

	private static final long serialVersionUID = 1L;

	public DuplicateErpCodeException(String aMessage) {
		super(aMessage);
	}
	
	public DuplicateErpCodeException(Throwable rootCause) {
		super(rootCause);
	}
}

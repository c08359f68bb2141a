package gr.obdarix.pi;

/**
 * Used for when the user name has passed its expiration date.
 *
 */
public class UserNameExpirationException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances readable while the class shape stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor.
	 */
	public UserNameExpirationException(){
        super();
    }

	/**
	 * Class constructor.
	 * @param errMsg the error message
	 */
	public UserNameExpirationException(String errMsg){
        super(errMsg);
    }

	/**
	 * Class constructor.
	 * @param err the error
	 */
    public UserNameExpirationException(Throwable err){
        super(err);
    }

}

package gr.obdarix.pi;

/**
 * Used for when a user name and password do not match.
 *
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor.
	 */
	public AuthenticationException(){
        super();
    }

	/**
	 * Class constructor.
	 * @param errMsg the error message
	 */
	public AuthenticationException(String errMsg){
        super(errMsg);
    }

}

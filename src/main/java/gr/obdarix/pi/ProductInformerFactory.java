/*
 * Keeps one shared ProductInformer in a static field. The synchronized getInstance builds a new
 * one when none exists, when the username is null, or when it differs from the current user;
 * otherwise it re-authenticates that user against the existing instance.
 */
package gr.obdarix.pi;

public class ProductInformerFactory {
	
	private static ProductInformer INSTANCE = null;
	
	private ProductInformerFactory(){
	}
	
	private static void createInstance(String username,String password) throws StoreException, AuthenticationException, UserNameExpirationException{
		INSTANCE = new ProductInformer(username, password);
	}
	
	public static synchronized ProductInformer getInstance(String username, String password) throws StoreException, AuthenticationException, UserNameExpirationException{
		if (INSTANCE==null || username==null || INSTANCE.getUser()==null
				|| !username.equals(INSTANCE.getUser().getName())) {
			createInstance(username, password);
		} else {
			INSTANCE.getSecurity().authenticate(username, password);
		}
		return INSTANCE;
	}

}

/*
 * Checked exception for store operations; the constructor taking a cause also logs that cause at
 * debug level.
 */
package gr.obdarix.pi;

import org.apache.log4j.Logger;

public class StoreException extends Exception {

	private static final long	serialVersionUID	= 1L;
	
	private final static Logger logger=Logger.getLogger(StoreException.class);
	
	public StoreException(String message) {
		super(message);
	}
	public StoreException(Throwable t) {
		super(t);
		logger.debug(t);
	}
}

/*
 * Runs one eshop synchronization synchronously inside the constructor. It builds a ProductInformer
 * and a SyncEshopManager that shares its connection, then doProcess dispatches on syncType to one
 * eshop sync call. On success the open ESHOP_SYNC_LOG rows are marked finished. On StoreException
 * or ReferenceProductNotVisibleException they are marked failed with the stack trace, and the
 * error is rethrown. The connection is released in every case.
 */
package gr.obdarix.pi;

import java.util.Properties;

import org.apache.log4j.Logger;

public class SyncEshopProcess {
	private final static Logger logger = Logger.getLogger(SyncEshopProcess.class);
	ProductInformer pi;
	SyncEshopManager sem;
	int syncType;
	
	public SyncEshopProcess(int syncType, Properties properties) throws StoreException, ReferenceProductNotVisibleException {
		try {
			pi = new ProductInformer();
			sem = new SyncEshopManager(pi);
			this.syncType = syncType;
		} catch (AuthenticationException e) {
			logger.error("AuthenticationException, could not initialize SyncThread...: "+Tools.getStackTraceAsString(e));
			throw new StoreException(e);
		} catch (UserNameExpirationException e) {
			logger.error("UserNameExpirationException, could not initialize SyncThread...:"+Tools.getStackTraceAsString(e));
			throw new StoreException(e);
		}
		
		if(pi!=null)
			doProcess(properties);
		else
			logger.error(" ==> ProductInformer is null!");
			
	}

	private void doProcess(Properties properties) throws StoreException, ReferenceProductNotVisibleException {
		try {
			logger.debug(" ==> SyncThread start running...");
			switch (syncType) {
				case PIConstants.SYNC_ESHOP_PRODUCTS: // total sync
					pi.getEshop().syncEshop(properties);
					break;
				case PIConstants.SYNC_ESHOP_USERS: // users
					pi.getEshop().syncUsersAndGroups();
					break;
				case PIConstants.SYNC_ESHOP_SHOPS: // stores
					pi.getEshop().syncEshopStores();
					break;
				case PIConstants.SYNC_ESHOP_GPHONE: // gphone tariffs
					pi.getEshop().syncGphoneTariffs();
					break;

				// Types with no case run nothing but still reach sem.finish, so any open log rows
				// are marked as successful.
				default:
					break;
			}
			sem.finish();
			logger.debug(" ==> SyncThread ended");
		} catch (StoreException e) {
			logger.error(e.getMessage(),e);
			try {
				logger.error(" ==> UPDATE FAIL ESHOP_SYNC_LOG...");
				
				String errorMessageStore = Tools.getStackTraceAsString(e);
				// The trace is kept to at most 4000 characters. A 5000-character trace becomes its
				// first 4000, and one of exactly 4000 is left as is.
				if(errorMessageStore.length()>3999) {
					errorMessageStore = errorMessageStore.substring(0,4000);
				}				
				
				// A failure inside fail is only logged, so the exception from the sync itself is
				// what propagates. This branch wraps it in a new StoreException, while the branch
				// below rethrows it unchanged.
				sem.fail(errorMessageStore);
			} catch (StoreException e1) {
				logger.error(e1.getMessage());
			}
			throw new StoreException(e);
		} catch (ReferenceProductNotVisibleException e) {
			logger.error(e.getMessage(),e);
			try {
				logger.error(" ==> UPDATE FAIL ESHOP_SYNC_LOG...");

				String errorMessageStore = Tools.getStackTraceAsString(e);
				if(errorMessageStore.length()>3999) {
					errorMessageStore = errorMessageStore.substring(0,4000);
				}

				sem.fail(errorMessageStore);
			} catch (StoreException e1) {
				logger.error(e1.getMessage());
			}
			throw e;
		} finally {
			// This runs after finish or fail have committed, and a failed release is only logged.
			try {
				logger.error(" ==> Finally release connection");
				pi.releaseConnection();
			} catch (StoreException e) {
				logger.error(e.getMessage());
			}
		}
	}
  

}

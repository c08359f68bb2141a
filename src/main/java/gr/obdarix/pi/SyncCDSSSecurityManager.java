package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Tracks one sync through the CDSS_SYNC_LOCK table. A row there means a sync is running, and the
 * row is deleted when the sync finishes or is found older than MAX_MINUTES_RUNNING.
 */
public class SyncCDSSSecurityManager implements PIConstants {
    private final static Logger logger = Logger.getLogger(SyncCDSSSecurityManager.class);
    /**
     * 2*60 + 30 = 150 minutes.
     */
    private final static int MAX_MINUTES_RUNNING = 2*60 + 30; // hours*(60minutes)+minutes
    private ProductInformer pi;
    private boolean syncInProgress;
    private User user;
    private Date startDate, currDate;
    private double percent;
    private int syncType = CDSS_SYNC_SAP_NONE;


	

	public SyncCDSSSecurityManager(ProductInformer pi) throws StoreException {
		this.pi = pi;
		// CHECK status of current sync
		populateSyncSatus();
	}



	public SyncCDSSSecurityManager() throws StoreException {
		if (pi == null) {
			try {
				this.pi = new ProductInformer();
			} catch (AuthenticationException e) {
				logger.error("AuthenticationException, could not initialize SyncCDSSSecurityManager...: "+ Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			} catch (UserNameExpirationException e) {
				logger.error("UserNameExpirationException, could not initialize SyncCDSSSecurityManager...:"+ Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			}
		}
		// CHECK status of current sync
		populateSyncSatus();
	}
    
    /**
     * Reads only the first lock row. SYSDATE comes from the database, so the elapsed time is
     * measured against the database clock and not the JVM's.
     */
    private void populateSyncSatus() throws StoreException {
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement(
				  "SELECT SYSDATE,CSL.* FROM CDSS_SYNC_LOCK CSL");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				// A record exists so it means the there is a sync in process
				currDate = rs.getTimestamp(1);
				startDate = rs.getTimestamp("CSL_SYNC_TIME");
				syncType = rs.getInt("CSL_SYNC_TYPE");
				percent = rs.getDouble("CSL_SYNC_PERCENT");
				user = pi.getSecurity().getUser(rs.getInt("CSL_USER"));
				syncInProgress = true;
				// Check if record is older and then delete it to avoid error
				// of more than one sync processes in db
				if (getMinutesRunning().doubleValue() >= MAX_MINUTES_RUNNING)
					finish();
			} else
				syncInProgress = false;
			pstmt.close();
		} catch (SQLException e) {
			logger.error("SQLException in populating sync status from DB.");
			throw new StoreException(e);
		}
	}
    
    /**
     * The flag is not re-read here. It reflects the lock row as it was read at construction, and a
     * successful insert does not update this instance's fields.
     */
    public boolean start(User user, int syncType) throws StoreException {
		if (syncInProgress) return false;
		try {
			String sql = "INSERT INTO CDSS_SYNC_LOCK (CSL_SYNC_TIME, CSL_SYNC_TYPE, CSL_USER) VALUES (SYSTIMESTAMP, ?, ?)";
			PreparedStatement psIns = pi.getConnection().prepareStatement(sql);
			psIns.setInt(1, syncType);
			psIns.setInt(2, user.getId());
			psIns.executeUpdate();
			psIns.close();
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
		return true;
	}
	
	
	/**
	 * @return Returns the user.
	 */
	public User getUser() {
		return user;
	}
	/**
	 * @return Returns the startDate.
	 */
	public Date getStartDate() {
		return startDate;
	}
	/**
	 * @return Returns the syncInProgress.
	 */
	public boolean isSyncInProgress() {
		return syncInProgress;
	}
	/**
	 * @return Returns the minutesRunning.
	 */
	public Double getMinutesRunning() {
		return new Double(
				// Milliseconds elapsed per 1000 (seconds) then per 60 (minutes)
				(currDate.getTime() - startDate.getTime()) / 1000 / 60
						);
	}
	/**
	 * @return Returns the percent.
	 */
	public double getPercent() {
		return percent;
	}
	/**
	 * @param percent The percent to set.
	 */
	public void setPercent(double percent) {
		this.percent = percent;
	}
	
	/**
	 * Deletes every row in the lock table, not just one sync's row. percent keeps its last value.
	 */
	public void finish() throws StoreException {
		try {
			startDate = null;
			syncInProgress = false;
			syncType = CDSS_SYNC_SAP_NONE;
			user = null;
			String sql = "DELETE FROM CDSS_SYNC_LOCK";
			PreparedStatement ps = pi.getConnection().prepareStatement(sql);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Memory and the database both get the value times 100, e.g. 0.42 -> 42. No
	 * commit is made here, so the row changes only with a later commit on this connection.
	 */
	public void updatePercent(double percent) throws StoreException {
		try {
			this.percent = percent*100;
			
			String sql = "UPDATE CDSS_SYNC_LOCK SET CSL_SYNC_PERCENT = ?";
			PreparedStatement ps = pi.getConnection().prepareStatement(sql);
			logger.debug("UPDATE CDSS_SYNC_LOCK SET CSL_SYNC_PERCENT = "+percent*100);
			ps.setDouble(1, percent*100);
			int updateCount = ps.executeUpdate();
			logger.debug(" Number of updates <"+updateCount+">");
			ps.close();
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}
	public String getInformation() {
		if (syncInProgress) {
			String information = "Sync ";
			// sync type 2: products
			if (syncType == CDSS_SYNC_SAP_PRODUCTS)
				information += "PRODUCTS ";
			else 
				information += "SHOPS & VAT ";
			information += " has been started at " + startDate + " from user " + user.getUserName()
				+ " and is in " + percent + "%";
			return information;
		} else return "No synchronization is in progress!";
	}
}

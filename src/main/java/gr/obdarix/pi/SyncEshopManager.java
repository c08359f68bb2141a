/*
 * Tracks eshop synchronization runs as rows of ESHOP_SYNC_LOG. A row whose end timestamp is null
 * counts as a run in progress. On construction, the newest open row is loaded into the fields, and
 * an open row that has run for MAX_MINUTES_RUNNING or more by database time is closed as failed.
 * start inserts a new row only if no open row was seen. finish and fail stamp an end time and
 * result on every open row, commit, and clear the in-memory run fields. populateLastSync reloads
 * the fields from the row ordered first by end time, for reporting.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class SyncEshopManager implements PIConstants {
    private final static Logger logger = Logger.getLogger(SyncEshopManager.class);
    /**
     * 3*60 gives 180 minutes. When an open row has run this long or longer, populateSyncSatus
     * closes it through fail with AUTO_CLOSE_MESSAGE.
     */
    private final static int MAX_MINUTES_RUNNING = 3*60; // hours*(60minutes)+minutes
    private final static String AUTO_CLOSE_MESSAGE = "Error in sync.Auto terminating process.";
    /**
     * finish writes SYNC_SUCCESS and fail writes SYNC_FAILURE into ESL_SYNC_RESULT.
     * populateLastSync reads the stored value back into syncResult.
     */
    public final static int SYNC_FAILURE = 0;
    public final static int SYNC_SUCCESS = 1;
    private ProductInformer pi;
    private boolean syncInProgress;
    private int id;
    private String user, errorMessage;
    private Date startDate, endDate,currDate;
    /**
     * -1 means no known type. getInformation's switch adds no label for it.
     */
    private int syncType = -1;
    private int syncResult = SYNC_FAILURE;


	

	public SyncEshopManager(ProductInformer pi) throws StoreException {
		this.pi = pi;
		// CHECK status of current sync
		populateSyncSatus();
	}



	/**
	 * pi has not been assigned when this runs, so a new ProductInformer is always created here.
	 * Its authentication failures are logged and wrapped in StoreException.
	 */
	public SyncEshopManager() throws StoreException {
		if (pi == null) {
			try {
				this.pi = new ProductInformer();
			} catch (AuthenticationException e) {
				logger.error("AuthenticationException, could not initialize SyncEshopManager...: "+ Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			} catch (UserNameExpirationException e) {
				logger.error("UserNameExpirationException, could not initialize SyncEshopManager...:"+ Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			}
		}
		// CHECK status of current sync
		populateSyncSatus();
	}
    
    private void populateSyncSatus() throws StoreException {
		try {
			// Only rows with a null end count as running. Ordering by ESL_ID DESC means the newest
			// open row is read if there are several. SYSDATE sets currDate from the database
			// clock, so elapsed minutes are measured against the same clock as the SYSTIMESTAMP
			// start.
			PreparedStatement pstmt = pi.getConnection().prepareStatement(
				  "SELECT SYSDATE,ESL.* FROM ESHOP_SYNC_LOG ESL WHERE ESL.ESL_SYNC_END IS NULL ORDER BY ESL_ID DESC");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				// A record exists so it means the there is a sync in process
				currDate = rs.getTimestamp(1);
				id = rs.getInt("ESL_ID");
				startDate = rs.getTimestamp("ESL_SYNC_START");
				syncType = rs.getInt("ESL_SYNC_TYPE");
				user = rs.getString("ESL_USER");
				// If the run is too old, fail ends every open row and resets syncInProgress to
				// false. A manager built over a stale run therefore reports no run and allows
				// start.
				syncInProgress = true;
				// Check if record is older and then mark it as failed to avoid error
				// of more than one sync processes in db
				if (getMinutesRunning().doubleValue() >= MAX_MINUTES_RUNNING)
					fail(AUTO_CLOSE_MESSAGE);
			} else
				syncInProgress = false;
			pstmt.close();
		} catch (SQLException e) {
			logger.error("SQLException in populating sync status from DB.");
			throw new StoreException(e);
		}
	}
    
    /**
     * Oracle sorts nulls first in a DESC order, so an open run is read before any finished one. If
     * the table is empty, the fields keep their earlier values. id and currDate are not set here.
     */
    public void populateLastSync() throws StoreException {
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement(
				  "SELECT SYSDATE,ESL.* FROM ESHOP_SYNC_LOG ESL ORDER BY ESL.ESL_SYNC_END DESC");

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				startDate = rs.getTimestamp("ESL_SYNC_START");
				endDate = rs.getTimestamp("ESL_SYNC_END");
				syncType = rs.getInt("ESL_SYNC_TYPE");
				syncResult = rs.getInt("ESL_SYNC_RESULT");
				user = rs.getString("ESL_USER");
				errorMessage = rs.getString("ESL_MESSAGE");
				// Still running only if neither ended nor failed
				if (endDate != null  || errorMessage != null) {
					syncInProgress = false;
				}else{
					syncInProgress = true;
                }
			}
			pstmt.close();
		} catch (SQLException e) {
			logger.error("SQLException in populating sync status from DB: "+e);
			throw new StoreException(e);
		}
	}
    
    
    /**
	 * @return Returns the syncResult.
	 */
	public int getSyncResult() {
		return syncResult;
	}    
    
    
    /**
     * Returns false and writes nothing when syncInProgress is set. Otherwise it inserts a row
     * stamped with the database time, commits, and returns true. The fields are not updated by
     * this method.
     */
    public boolean start(String username, int syncType) throws StoreException {
		if (syncInProgress) return false;
		try {
			String sql = "INSERT INTO ESHOP_SYNC_LOG (ESL_SYNC_START, ESL_SYNC_TYPE, ESL_USER) VALUES (SYSTIMESTAMP, ?, ?)";
			PreparedStatement psIns = pi.getConnection().prepareStatement(sql);
			psIns.setInt(1, syncType);
			psIns.setString(2, username);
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
	public String getUser() {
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
		// Long division truncates the result. For example, 125000 ms becomes 125 seconds and then
		// 2 minutes. currDate and startDate must both be set, which populateSyncSatus does only
		// when it finds an open row.
		return new Double(
				// Milliseconds elapsed per 1000 (seconds) then per 60 (minutes)
				(currDate.getTime() - startDate.getTime()) / 1000 / 60
						);
	}
	
	/**
	 * The fields are cleared before the database work, so they stay cleared even if the update
	 * fails and is rolled back. The UPDATE ends every open row, not only the one held in id.
	 */
	public void finish() throws StoreException {
		try {
			startDate = null;
			syncInProgress = false;
			syncType = -1;
			user = null;
			String sql = "UPDATE ESHOP_SYNC_LOG SET ESL_SYNC_END = SYSTIMESTAMP, ESL_SYNC_RESULT = ? WHERE ESL_SYNC_END IS NULL";
			logger.debug(sql);
			PreparedStatement ps = pi.getConnection().prepareStatement(sql);
			ps.setInt(1, SYNC_SUCCESS);
			ps.executeUpdate();
			ps.close();
			logger.debug("=>Before commit");
			pi.commitConnection();
			logger.debug("=>After commit");
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
		
	}
	
	/**
	 * Works the same way as finish, but stores SYNC_FAILURE and the given message. The error is
	 * logged before the rollback, and the StoreException is thrown.
	 */
	public void fail(String e) throws StoreException {
		try {
			logger.info("INSERTING ERROR IN SYNC LOG");
			startDate = null;
			syncInProgress = false;
			syncType = -1;
			user = null;
			String sql = "UPDATE ESHOP_SYNC_LOG SET ESL_SYNC_END = SYSTIMESTAMP, ESL_SYNC_RESULT = ?, ESL_MESSAGE = ? WHERE ESL_SYNC_END IS NULL"; 
			PreparedStatement ps = pi.getConnection().prepareStatement(sql);
			ps.setInt(1,SYNC_FAILURE);
			ps.setString(2,e);
			logger.debug(" ==> UPDATE ESHOP_SYNC_LOG SET ESL_SYNC_END = SYSTIMESTAMP, ESL_SYNC_RESULT = 0, ESL_MESSAGE = '"+e+"' WHERE ESL_SYNC_END IS NULL");
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (Exception ex) {
		    logger.error(ex.getMessage(),ex);
			pi.rollbackConnection();
			throw new StoreException(ex);
		}
		logger.info("INSERTING ERROR IN SYNC LOG...DONE!");
	}
	public String getInformation() {
		if (syncInProgress) {
			String information = "Sync ";
			// Types without a case here, including -1, add no label. The text then reads "Sync
			// has been started ...".
			switch (syncType) {
				case SYNC_ESHOP_PRODUCTS : information +=" \"TOTAL SYNC\" "; break;
				case SYNC_ESHOP_PRODUCT : information +=" \"PRODUCT\" "; break;
				case SYNC_ESHOP_CATEGORY : information +=" \"CATEGORY\" "; break;
				case SYNC_ESHOP_USERS : information +=" \"USERS\" "; break;
				case SYNC_ESHOP_SHOPS : information +=" \"SHOPS\" "; break;
			}
			information += " has been started at " + startDate + " from user " + getUser();
			return information;
		} else return "No synchronization is in progress!";
	}
	
	
	/**
	 * @return Returns the endDate.
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param date The endDate to set.
	 */
	public void setEndDate(Date date) {
		endDate = date;
	}

	/**
	 * @return Returns the errorMessage.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
    
    public int getId() {
        return id;
    }

}

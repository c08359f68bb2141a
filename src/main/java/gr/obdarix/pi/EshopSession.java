/*
 * Wraps one ESHOPSESSIONS row: id, user, session key, start and end times, and hit count. update
 * records activity by raising the hit count and end time in the database, optionally attaching a
 * user, then commits on the shared ProductInformer connection.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class EshopSession 
{
	private ProductInformer pi;
	private int id;
	private int userId;
	private int hits;
	private String sessionId;
	private Date startDate;
	private Date endDate;

	/**
	 * @return userId
	 */
	public int getUserId() 
	{
		return userId;
	}

	/**
	 * @param userId userId to set
	 */
	public void setUserId(int userId) 
	{
		this.userId = userId;
	}

	/**
	 * @return endDate
	 */
	public Date getEndDate() 
	{
		return endDate;
	}

	/**
	 * @param endDate endDate to set
	 */
	public void setEndDate(Date endDate) 
	{
		this.endDate = endDate;
	}

	/**
	 * @return sessionId
	 */
	public String getSessionId() 
	{
		return sessionId;
	}

	/**
	 * @param sessionId sessionId to set
	 */
	public void setSessionId(String sessionId) 
	{
		this.sessionId = sessionId;
	}

	public EshopSession(ProductInformer pi, ResultSet rs) throws SQLException
	{
		this.pi = pi;
		setId(rs.getInt("ESS_ID"));
		setUserId(rs.getInt("ESS_USER"));
		setSessionId(rs.getString("ESS_SESSION"));
		// Timestamps keep the time of day, which getDate would drop.
		setStartDate(rs.getTimestamp("ESS_STARTDATE"));
		setEndDate(rs.getTimestamp("ESS_ENDDATE"));
		setHits(rs.getInt("ESS_HITS"));
	}

	/**
	 * @return id
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @return startDate
	 */
	public Date getStartDate()
	{
		return startDate;
	}

	/**
	 * @param date startDate to set
	 */
	public void setStartDate(Date date) 
	{
		this.startDate = date;
	}
	/**
	 * @param id id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return hits
	 */
	public int getHits()
	{
		return hits;
	}

	/**
	 * @param hits hits to set
	 */
	public void setHits(int hits)
	{
		this.hits = hits;
	}
	
	public void update(EshopUser eUser) throws StoreException
	{
		try
		{
		    // The database computes both the increment and the end time, so the hits and endDate
		    // fields of this object are not refreshed.
		    String sql = "UPDATE ESHOPSESSIONS SET ESS_HITS = ESS_HITS + 1, "
                + "ESS_ENDDATE = SYSTIMESTAMP";
            // The user column is set only when a user is given. Otherwise the stored ESS_USER
            // stays as it is.
            if (eUser != null)
            {
                sql += ", ESS_USER = ?";
            }
            sql += " WHERE ESS_ID = ?";
		    
			PreparedStatement ps =
				pi.getConnection().prepareStatement(sql);
			try
			{

			// Parameter positions follow the SQL built above. With a user, position 1 is the user
			// id and 2 is the session id; without one, the session id is at 1.
			int idx = 1;
			if (eUser != null)
			{
			    ps.setInt(idx, eUser.getId());
			    idx++;
			}
			ps.setInt(idx, id);
			ps.executeUpdate();
			}
			finally
			{
				ps.close();
			}

			// The commit comes after the statement is closed. Any SQLException triggers a rollback
			// and is rethrown as StoreException.
			pi.commitConnection();
		} 
		catch (SQLException e)
		{
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
}

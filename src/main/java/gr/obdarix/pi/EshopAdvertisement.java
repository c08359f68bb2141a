/*
 * An article row that also carries a display position, stored in AR_POSITION beside the base
 * article columns.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class EshopAdvertisement extends EshopArticle {


	 
	 
	 int position;

	 /**
	  * Maps AR_SUBJECT to the short description and AR_CTEXT to the description. Binaries are not
	  * loaded here but on first request.
	  */
	 public EshopAdvertisement(ProductInformer pi, ResultSet rs) throws SQLException	{ 
			setPi(pi);
			setId(rs.getInt("AR_ID"));
			setActive(rs.getBoolean("AR_ACTIVE"));
			setShortDescription(rs.getString("AR_SUBJECT"));
			setTitle(rs.getString("AR_TITLE"));
			setDescription(rs.getString("AR_CTEXT"));
			setDate(rs.getDate("AR_DATETIME"));
			setPosition(rs.getInt("AR_POSITION"));
		}





	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}
	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}


	/**
	 * Writes the position first, then lets super.update write the other columns and commit or roll
	 * back on its own. A StoreException from super.update passes through this catch and leaves the
	 * position field unchanged.
	 */
	public void update(String title, String shortDescription, String description, boolean active, List binaries, int position) throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("update articles set AR_POSITION = ? where AR_ID = ?");
			try {
				ps.setInt(1, position);
				ps.setInt(2, getId());
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			super.update(title, shortDescription, description, active, binaries);
			this.position = position;
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}







}

package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents a Smart Label Record.
 */
public class SmartLabel {
	/**
	 * Used only by getIDsperAtt, to log its query text.
	 */
	private static final Logger logger = Logger.getLogger(SmartLabel.class);

	/** The smart label's ID. */
	private int id;

	/** The category's ID. */
	private int cat_id;

	/** The attribute's name. */
	private String att_name;

	/** The smart label's size. */
	private int size;

	/** The date modified. */
	private Date modified;

	/**
	 * Getter for the smart label's ID.
	 * 
	 * @return the smart label's ID
	 */
	public int getID() {
		return id;
	}

	/**
	 * Getter for the category's ID.
	 * 
	 * @return the category's ID
	 */
	public int getCategory() {
		return cat_id;
	}

	/**
	 * Getter for the attribute's name.
	 * 
	 * @return the attribute's name
	 */
	public String getAttName() {
		return att_name;
	}

	/**
	 * Getter for the smart label's size.
	 * 
	 * @return the smart labels's size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Getter for the smart labels's date modified.
	 * 
	 * @return the smart labels's date modified
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * Setter for the smart labels's ID.
	 * 
	 * @param id
	 *            the smart labels's ID
	 */
	public void setID(final int id) {
		this.id = id;
	}

	/**
	 * Setter for the smart labels's category's ID.
	 * 
	 * @param cat
	 *            the smart labels's category's ID
	 */
	public void setCategory(final int cat) {
		this.cat_id = cat;
	}

	/**
	 * Setter for the smart labels's name.
	 * 
	 * @param name
	 *            the smart labels's name
	 */
	public void setAttName(final String name) {
		this.att_name = name;
	}

	/**
	 * Setter for the smart labels's size.
	 * 
	 * @param s
	 *            the smart labels's size
	 */
	public void setSize(final int s) {
		this.size = s;
	}

	/**
	 * Constructor for the SmartLabel class.
	 */
	public SmartLabel() {

	}

	/**
	 * Constructor for the SmartLabel class with parameters.
	 * 
	 * @param smlid
	 *            the smart label's ID to load
	 * @param informer
	 *            the ProductInformer Object
	 */
	public SmartLabel(final int smlid, final ProductInformer informer) {

		// Loads one row by SML_ID. If no row matches or the query fails, the object keeps its
		// defaults: ID, category and size 0, name and modified date null. Failures are printed,
		// not thrown.
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			final String sql = new StringBuffer(
					"SELECT * FROM SMARTLABELS where SML_ID='").append(smlid)
					.append("'").toString();
			pstmt = conn.prepareStatement(sql);
			rst = pstmt.executeQuery();
			if (rst.next()) {
				this.setID(rst.getInt("SML_ID"));
				this.setCategory(rst.getInt("SML_CATEGORY"));
				this.setAttName(rst.getString("SML_\u0391TTRIBUTE"));
				this.setSize(rst.getInt("SML_SIZE"));
				// Assigned directly, since there is no setter for the modified date.
				this.modified = rst.getTimestamp("SML_MODIFIED");
			}
			pstmt.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Getter for the all the Smart labels' record objects.
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 * 
	 * @return the all the Smart labels' record objects
	 */
	public Vector getSLabels(final ProductInformer informer) {
		// Returns an empty Vector when the table is empty or the query fails. A failure partway
		// through returns the labels read so far.
		final Vector group = new Vector();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			final String sql = "SELECT * FROM SMARTLABELS";
			pstmt = conn.prepareStatement(sql);
			rst = pstmt.executeQuery();
			while (rst.next()) {

				// Each row is reloaded through the ID constructor, which costs one extra query per
				// label.
				SmartLabel sl = new SmartLabel(rst.getInt("SML_ID"), informer);
				group.add(sl);

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Getter for the all the Smart labels' record objects, for a distinct
	 * category.
	 * 
	 * @param catid
	 *            the category id
	 * @param informer
	 *            the ProductInformer Object
	 * 
	 * @return the all the Smart labels' record objects, for a distinct category
	 */
	public Vector getSLabelsperCategory(final int catid,
			final ProductInformer informer) {
		final Vector group = new Vector();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			final String sql = new StringBuffer(
					"SELECT * FROM SMARTLABELS where SML_CATEGORY='").append(
					catid).append("'").toString();
			pstmt = conn.prepareStatement(sql);
			rst = pstmt.executeQuery();
			while (rst.next()) {

				SmartLabel sl = new SmartLabel(rst.getInt("SML_ID"), informer);
				group.add(sl);

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Getter for the all the Smart labels' record objects, for a distinct
	 * attributeName.
	 * 
	 * @param label
	 *            attribute name
	 * @param informer
	 *            the ProductInformer Object
	 * 
	 * @return the all the Smart labels' record objects, for a distinct attribute
	 */
	public Vector getSLabelsperLabel(final String label,
			final ProductInformer informer) {
		final Vector group = new Vector();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			// The attribute name is bound as a parameter, so quotes and other characters in it are
			// matched as literal text.
			final String sql = "SELECT * FROM SMARTLABELS where SML_\u0391TTRIBUTE=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, label);
			rst = pstmt.executeQuery();
			while (rst.next()) {

				SmartLabel sl = new SmartLabel(rst.getInt("SML_ID"), informer);
				group.add(sl);

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Returns size for an attribute whose name is labelx, for a category cat,
	 * using the ProductInformer getConnection().
	 * 
	 * @param cat
	 *            the category id
	 * @param informer
	 *            the ProductInformer Object
	 * @param lid
	 *            the label number
	 * 
	 * @return the String with the size of the label
	 */
	public String getSizelabel(final int cat, final ProductInformer informer,
			final int lid) {
		// Stays empty when no row matches the category and label name, or when the query fails.
		// Only the first matching row is read.
		String s = new String();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			// The attribute name is built as "label" followed by lid. For example, cat 5 and lid 3
			// select the row with SML_CATEGORY 5 and attribute label3.
			final String sql = new StringBuffer(
					"SELECT SML_SIZE FROM SMARTLABELS where SML_CATEGORY='")
					.append(cat).append("' and SML_\u0391TTRIBUTE='label").append(
							lid).append("'").toString();
			pstmt = conn.prepareStatement(sql);

			rst = pstmt.executeQuery();
			if (rst.next()) {
				s = rst.getString("SML_SIZE");

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;

	}

	/**
	 * Insert a new smart Label, using the ProductInformer getConnection().
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 */

	public void addSmartLabel(final ProductInformer informer, final int cat,
			final String at, final int atsize) {

		// Stays 0 if the sequence query returns no row.
		int idindex = 0;
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt;
			ResultSet rst = null;
			// The new ID is taken from SEQ_SML_ID before the insert. dual is the one-row table
			// used to read the next value.
			String sql = "select SEQ_SML_ID.nextval from dual";

			pstmt = conn.prepareStatement(sql);
			rst = pstmt.executeQuery();

			if (rst.next()) {

				idindex = rst.getInt(1);

			}
			pstmt.close();

			// SML_MODIFIED takes the database clock, not this machine's.
			sql = "INSERT INTO SMARTLABELS(SML_ID,SML_CATEGORY,SML_\u0391TTRIBUTE,SML_SIZE,SML_MODIFIED) VALUES(?,?,?,?,SYSTIMESTAMP)";

			final PreparedStatement ps2 = conn.prepareStatement(sql);
			try {
				ps2.setInt(1, idindex);
				ps2.setInt(2, cat);
				ps2.setString(3, at);
				ps2.setInt(4, atsize);
				ps2.executeUpdate();
			} finally {
				ps2.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Update the size of a smart Label, using the ProductInformer
	 * getConnection().
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 */
	public void updateSmartLabel(final ProductInformer informer, final int cat,
			final String lid, final int atsize) {

		PreparedStatement pstmt;
		int idindex = 0;

		try {
			final Connection conn = informer.getConnection();

			// Matches on category and attribute name, so every row with that pair gets the new
			// size and timestamp.
			final String sql = "update SMARTLABELS set SML_SIZE = ? , SML_MODIFIED= SYSTIMESTAMP where SML_CATEGORY= ? AND SML_\u0391TTRIBUTE= ?";
			pstmt = conn.prepareStatement(sql);
			try {
				pstmt.setInt(1, atsize);
				final Calendar cal = Calendar.getInstance();
				cal.setTime(new java.util.Date());
				pstmt.setInt(2, cat);
				pstmt.setString(3, lid);

				if (pstmt.executeUpdate() > 0) {
					idindex = 1;
				}
			} finally {
				pstmt.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns all the attributes for the smart labels.
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 * 
	 * @return Vector of attributes
	 */
	public Vector getAttributes(final ProductInformer informer) {
		final Vector atts = new Vector();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			// Returns distinct names sorted alphabetically, so a name used in several categories
			// appears once.
			final String sql = "SELECT distinct SML_\u0391TTRIBUTE\t FROM SMARTLABELS ORDER by SML_\u0391TTRIBUTE";
			pstmt = conn.prepareStatement(sql);
			rst = pstmt.executeQuery();
			while (rst.next()) {

				atts.add(rst.getString("SML_\u0391TTRIBUTE"));

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return atts;
	}

	/**
	 * Gets all the smart labID's for an attribute name and a certain category
	 * id
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 * @param label
	 *            the Attribute name
	 * 
	 * @param category
	 *            the Category id
	 * 
	 * @return Vector of smart lab IDs
	 */
	public Vector getIDsperAtt(final ProductInformer informer,
			final String label, final int category) {
		final Vector atts = new Vector();
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			// The attribute name is bound, while the category is appended as text. The logged SQL
			// therefore shows the placeholder, not the label value.
			final String sql = new StringBuffer(
					"SELECT SML_ID FROM SMARTLABELS WHERE SML_\u0391TTRIBUTE =? AND SML_CATEGORY=")
					.append(category).toString();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, label);
			logger.debug(sql);

			rst = pstmt.executeQuery();
			while (rst.next()) {

				// IDs are collected as Strings, not Integers.
				atts.add(rst.getString("SML_ID"));

			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return atts;
	}

	/**
	 * Delete the smart labels' record object, specified by the smart labels'
	 * id.
	 * 
	 * @param informer
	 *            the ProductInformer Object
	 * @param smlid
	 *            the smart labels' id
	 * @return boolean (true if sml record is deleted)
	 */
	public boolean deleteSmartLabel(final ProductInformer informer,
			final int smlid) {

		boolean result = false;
		try {
			final Connection conn = informer.getConnection();
			PreparedStatement pstmt = null;
			ResultSet rst = null;
			final String sql = new StringBuffer(
					"Delete FROM SMARTLABELS where SML_ID='").append(smlid)
					.append("'").toString();
			pstmt = conn.prepareStatement(sql);
			if (pstmt.executeUpdate() > 0) {
				result = true;
			}
			pstmt.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}

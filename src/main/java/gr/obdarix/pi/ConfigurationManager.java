/*
 * Keeps a process-wide cache of the PICONSTANTS table as a map from PIC_KEY to ConfigurationValue,
 * read over a ProductInformer connection that is opened when the single instance is built.
 * getInstance returns that instance, building it on first use, or rebuilding it when refresh is
 * set. Create, update and delete each run one statement, commit, and then reload the whole map, so
 * readers see the table's committed state. On an SQLException they roll back and throw
 * StoreException.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class ConfigurationManager {

	private static final Logger logger =Logger.getLogger(ConfigurationManager.class);
	/**
	 * The shared instance stays null if building it fails, so getInstance can return null.
	 */
	private static ConfigurationManager myConfigurationManager;
	private ProductInformer pi;
	private HashMap configurations;
	

	public static ConfigurationManager getInstance() {
		if (myConfigurationManager == null) {
			try {
				myConfigurationManager = new ConfigurationManager();
			} catch (StoreException se) {
				logger.error("Some kind of error occured:" + Tools.getStackTraceAsString(se));
			}
		}
		return myConfigurationManager;
	}
	
	/**
	 * With refresh true, a new instance replaces the old one, opening a new ProductInformer and
	 * reloading the map. If that fails, the error is only logged and the previous instance is
	 * returned.
	 */
	public static ConfigurationManager getInstance(boolean refresh) {
		if (myConfigurationManager == null || refresh) {
			try {
				myConfigurationManager = new ConfigurationManager();
			} catch (StoreException se) {
				logger.error("Some kind of error occured:" + Tools.getStackTraceAsString(se));
			}
		}
		return myConfigurationManager;
	}

	/**
	 * Authentication and expiry failures from ProductInformer are logged and rethrown as
	 * StoreException, which getInstance then catches.
	 */
	private ConfigurationManager() throws StoreException {
		try {
			pi = new ProductInformer();
		} catch (AuthenticationException ae) {
			logger.error("AuthenticationException, could not initialize ConfigurationManager...: " + Tools.getStackTraceAsString(ae));
			throw new StoreException(ae);
		} catch(UserNameExpirationException une) {
			logger.error("UserNameExpirationException, could not initialize ConfigurationManager...:" + Tools.getStackTraceAsString(une));
			throw new StoreException(une);
		}		
		populateConfigurations(true);
	}
	

	/**
	 * @return Returns the configurations.
	 * @throws gr.obdarix.pi.StoreException 
	 */
	public HashMap getConfigurations() throws StoreException {
		if (configurations == null) {
			populateConfigurations(true);
		}
		return configurations;
	}

	/**
	 * @param configurations The configurations to set.
	 */
	public void setConfigurations(HashMap configurations) {
		this.configurations = configurations;
	}

	/**
	 * Returns null for a key that has no row. The configurations map must already be loaded, which
	 * the constructor does.
	 */
	public ConfigurationValue getConfigurationValueFor(String key) {
		if (configurations.get(key) != null) {
			return (ConfigurationValue) configurations.get(key);
		} else {
			return null;
		}
	}
	
	
	
	
	/**
	 * Without refresh, the table is read only when the map is missing or empty. The new map is
	 * assigned before the query runs, so after an SQLException it holds only the rows read so far.
	 * Rows that share a PIC_KEY overwrite each other, and the last one read wins.
	 */
	public void populateConfigurations(boolean refresh) throws StoreException {
		if (configurations == null || configurations.keySet().isEmpty() || refresh) {
			configurations = new HashMap();
			try {
				PreparedStatement pstmt = pi.getConnection().prepareStatement("SELECT * FROM PICONSTANTS");
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					configurations.put(rs.getString("PIC_KEY"), new ConfigurationValue(rs));
				}
				pstmt.close();
			} catch(SQLException e) {
				logger.error("SQLException in populating the configuration manager from the DB.");
				throw new StoreException(e);
			}
			logger.debug("Configuration manager populated.");	
		} else {
			logger.debug("configurations didn't need to be populated.");
		}
	}

	public void populateConfigurations() throws StoreException	{
		populateConfigurations(false);
	}
	
	/**
	 * A plain holder for one PICONSTANTS row. Its setters change only this object, not the table;
	 * the table is written through updateConfigurationValue.
	 */
	public class ConfigurationValue {
		private int id;
		private String key;
		private String value;
		private String comment;
		
		public ConfigurationValue(ResultSet rs) throws SQLException	{
			id = rs.getInt("PIC_ID");
			key = rs.getString("PIC_KEY");
			value = rs.getString("PIC_VALUE");
			comment = rs.getString("PIC_COMMENT");
		}
		
		/**
		 * @return Returns the comment.
		 */
		public String getComment() {
			return comment;
		}
		/**
		 * @param comment The comment to set.
		 */
		public void setComment(String comment) {
			this.comment = comment;
		}
		/**
		 * @return Returns the id.
		 */
		public int getId() {
			return id;
		}
		/**
		 * @param id The id to set.
		 */
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * @return Returns the value.
		 */
		public String getValue() {
			return value;
		}
		/**
		 * @param value The value to set.
		 */
		public void setValue(String value) {
			this.value = value;
		}
		/**
		 * @return Returns the key.
		 */
		public String getKey() {
			return key;
		}
		/**
		 * @param key The key to set.
		 */
		public void setKey(String key) {
			this.key = key;
		}
	}
	
	
	public void updateConfigurationValue(int id, String value, String comment) throws StoreException {
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement("UPDATE PICONSTANTS SET PIC_VALUE = ?, PIC_COMMENT = ? WHERE PIC_ID = ?");
			pstmt.setString(1, value);
			pstmt.setString(2, comment);
			pstmt.setInt(3, id);
			pstmt.executeUpdate();
			pstmt.close();
			pi.commitConnection();
			// Reloaded from the table only after a successful commit. On failure the cache stays
			// as it was.
			populateConfigurations(true);
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Deleting an id that has no row still commits and reloads.
	 */
	public void deleteConfigurationValue(int id) throws StoreException {
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement("DELETE FROM PICONSTANTS WHERE PIC_ID = ?");
			pstmt.setInt(1, id);
			pstmt.executeUpdate();
			pstmt.close();
			pi.commitConnection();
			populateConfigurations(true);
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}	
	
	/**
	 * The insert sets no PIC_ID, so the new value's id is known only after the reload, from the
	 * ConfigurationValue read back.
	 */
	public void createConfigurationValue(String key, String value, String comment) throws StoreException {
		try {
			PreparedStatement pstmt = pi.getConnection().prepareStatement("INSERT INTO PICONSTANTS (PIC_KEY, PIC_VALUE, PIC_COMMENT) VALUES (?,?,?)");
			pstmt.setString(1, key);
			pstmt.setString(2, value);
			pstmt.setString(3, comment);
			pstmt.executeUpdate();
			pstmt.close();
			pi.commitConnection();
			populateConfigurations(true);
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Requires a SAP_JDBC_URL row, since the lookup result is used directly.
	 */
	public String getSAP_JDBC_URL() {
		return getConfigurationValueFor("SAP_JDBC_URL").getValue();
	}
	
	/**
	 * Copies the cached values into a new list in the HashMap's iteration order, which has no set
	 * order. getConfigurations loads the map first if it is null.
	 */
	public Collection getConstants() throws StoreException {
		LinkedList results = new LinkedList();
		for(Iterator i = getConfigurations().keySet().iterator(); i.hasNext(); ) {
			String key = (String)i.next();
			ConfigurationValue cValue = (ConfigurationValue)getConfigurations().get(key);
			results.add(cValue);
		}
		return results;
	}
	
	
}

/*
 * Maps rows of the PLANS table to MobilePlan objects and writes plan changes back over the
 * connection held by the ProductInformer. Generic reads, ordering moves, flag toggles and deletes
 * are handed to inherited methods, and the overrides here name the table, its columns and the row
 * mapping. The hand-written SQL covers lookups by short description, inserts, full updates and
 * copying prices from PLANS_TMP. Those hand-written writes commit or roll back themselves, except
 * updateMobilePlanPricesFromTempDataForTrans, which leaves the transaction to the caller.
 * insertPlan and updatePlan clear the typical column on other plans before saving a typical one,
 * so it ends up as the only one.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.Entity;
import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MobilePlansManager extends AbstractManager {

	private static final Logger logger = Logger.getLogger(MobilePlansManager.class);

	/**
	 * Supplies the shared connection and its commit and rollback, and is passed into every
	 * MobilePlan built by getByResultSet.
	 */
	private ProductInformer productInformer;
	
	private static final String TABLE_NAME = "PLANS";

	/**
	 * Column names shared by getByResultSet, getColumnNames and the SQL built below. Some queries
	 * spell PL_SHORTDESCRIPTION, PL_MARK_FOR_DELETE and PL_PRICE as literals, so renaming a
	 * constant alone does not change them.
	 */
	private static final String COLUMN_ID                = "PL_ID";	
	private static final String COLUMN_DESCRIPTION       = "PL_DESCRIPTION";	
	private static final String COLUMN_SHORT_DESCRIPTION = "PL_SHORTDESCRIPTION";	
	private static final String COLUMN_PRICE             = "PL_PRICE";
	private static final String COLUMN_GLABLES           = "PL_GLABELS";
	private static final String COLUMN_GPHONE            = "PL_GPHONE";
	private static final String COLUMN_CLABELS           = "PL_CLABELS";	
	private static final String COLUMN_MARK_FOR_DELETE   = "PL_MARK_FOR_DELETE";	
	private static final String COLUMN_SORT              = "PL_SORT";	
	private static final String COLUMN_TYPICAL           = "PL_GLABELS_TYPICAL";	

	public MobilePlansManager(ProductInformer productInformer) {
		this.productInformer = productInformer;
	}
	
	@Override
	public Entity getByResultSet(ResultSet resultSet) throws SQLException {
	
		// Each row becomes a new MobilePlan bound to this manager's ProductInformer.
		MobilePlan mobilePlan = new MobilePlan(getProductInformer());
		mobilePlan.setId(resultSet.getInt(COLUMN_ID));
		mobilePlan.setDescription(resultSet.getString(COLUMN_DESCRIPTION));
		mobilePlan.setShortDescription(resultSet.getString(COLUMN_SHORT_DESCRIPTION));
		mobilePlan.setPrice(resultSet.getDouble(COLUMN_PRICE));
		mobilePlan.setGlabelsEnabled(resultSet.getBoolean(COLUMN_GLABLES));
		mobilePlan.setGphoneEnabled(resultSet.getBoolean(COLUMN_GPHONE));
		mobilePlan.setClabelsEnabled(resultSet.getBoolean(COLUMN_CLABELS));
		// The typical column can hold SQL NULL after insertPlan clears it. getBoolean returns
		// false for NULL, so those rows read as not typical.
		mobilePlan.setTypical(resultSet.getBoolean(COLUMN_TYPICAL));
		mobilePlan.setMarkedForDelete(resultSet.getBoolean(COLUMN_MARK_FOR_DELETE));
		mobilePlan.setSort(resultSet.getInt(COLUMN_SORT));		
		
		return mobilePlan;
	}

	@Override
	public List getColumnNames() {
		List results = new LinkedList();
		results.add(COLUMN_ID);
		results.add(COLUMN_DESCRIPTION);
		results.add(COLUMN_SHORT_DESCRIPTION);
		results.add(COLUMN_PRICE);
		results.add(COLUMN_GLABLES);
		results.add(COLUMN_TYPICAL);
		results.add(COLUMN_GPHONE);
		results.add(COLUMN_CLABELS);
		results.add(COLUMN_MARK_FOR_DELETE);		
		results.add(COLUMN_SORT);		
		return results;
	}

	@Override
	public String getDescriptionColumnName() {
		return COLUMN_DESCRIPTION;
	}

	@Override
	public String getIdColumnName() {
		return COLUMN_ID;
	}

	@Override
	public String getParentColumnName() {
		// Plans have no parent column, so null is returned instead of a name.
		return null;
	}

	public ProductInformer getProductInformer() {
		return this.productInformer;
	}

	@Override
	public String getSortColumnName() {
		return COLUMN_SORT;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	/**
	 * Both overloads go through the inherited getAll. The second passes the refresh flag on.
	 */
	public List getPlans() throws StoreException {
		return getAll();
	}	

	public List getPlans(boolean refresh) throws StoreException {
		return getAll(refresh);
	}
	
	public MobilePlan getPlanById(int id) throws StoreException {
		return (MobilePlan) getById(id);
	}

	/**
	 * A null flag adds no filter. TRUE returns only plans marked for deletion and FALSE only
	 * unmarked ones, so the flag is an exact match rather than a permission. A null
	 * shortDescription returns null without touching the database.
	 */
	public MobilePlan getPlanByShortDescription(String shortDescription, Boolean allowMarkedForDeletion) throws StoreException {
		if (shortDescription == null) {
			return null;
		}
		MobilePlan result = null;
		PreparedStatement stm = null;
		Connection conn = null;
		String sql = "SELECT * FROM PLANS WHERE PL_SHORTDESCRIPTION = ?"; 
		if (allowMarkedForDeletion != null) {
			// Only the fixed literals 1 or 0 are appended, and the description stays a bound
			// parameter.
			sql = sql + " AND PL_MARK_FOR_DELETE = " + (allowMarkedForDeletion.booleanValue()?"1":"0") + " ";
		}
		logger.debug(sql + " -- shortDescription:" + shortDescription);
		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			// The value is trimmed, so " Plan A " finds a row stored as "Plan A".
			stm.setString(1, shortDescription.trim());
			ResultSet rs = stm.executeQuery();
			// If several rows share the description, only the first one returned is used.
			if (rs.next()) {
				result = (MobilePlan) this.getByResultSet(rs);
				logger.debug("Got mobile plan " + result);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			try {
				// Closing the statement also closes the ResultSet opened from it.
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}
		return result;
	}
	
	public MobilePlan getPlanByShortDescription(String shortDescription) throws StoreException {
		return getPlanByShortDescription(shortDescription, null);
	}
	
	/**
	 * description and shortDescription must be non-null, because both are trimmed before binding.
	 */
	public MobilePlan insertPlan(String description, String shortDescription, double price, boolean gLabesEnabled, boolean gPhoneEnabled, boolean cLabelsEnabled, boolean typical, int sort) throws StoreException {
		MobilePlan result = null;
		PreparedStatement deactivateTypical = null;
		PreparedStatement pstmt = null;		

		try {
			Connection conn = getProductInformer().getConnection();

			// ensure only one typical per table
			if (typical) {
				// Every row's typical value is set to NULL on the same connection and before the
				// commit below. A failed insert therefore rolls this back as well.
				String deactivateTypicalSql = "UPDATE PLANS SET " + COLUMN_TYPICAL + " = null";
				deactivateTypical = conn.prepareStatement(deactivateTypicalSql);
				deactivateTypical.executeUpdate();
			}

			// Placeholder order is description, short description, price, G labels, typical, G
			// phone, C labels, sort. The setters below must follow it. PL_MARK_FOR_DELETE is left
			// out, so it takes the table's default.
			String insertSql = "INSERT INTO " + TABLE_NAME + " (" + COLUMN_DESCRIPTION + ", " + COLUMN_SHORT_DESCRIPTION + ", " + COLUMN_PRICE + ", " + COLUMN_GLABLES + ", " + COLUMN_TYPICAL + ", " + COLUMN_GPHONE + ", " + COLUMN_CLABELS + ", " + COLUMN_SORT + ") " + 
							   "VALUES (?,?,?,?,?,?,?,?)";
			pstmt = conn.prepareStatement(insertSql);
			pstmt.setString(1, description.trim());
			pstmt.setString(2, shortDescription.trim());
			pstmt.setDouble(3, price);
			pstmt.setBoolean(4, gLabesEnabled);
			pstmt.setBoolean(5, typical);
			pstmt.setBoolean(6, gPhoneEnabled);
			pstmt.setBoolean(7, cLabelsEnabled);
			pstmt.setInt(8, sort);
			pstmt.executeUpdate();

			// The new row is read back before commit on the same connection, which can see its own
			// uncommitted insert.
			result = (MobilePlan) getById(getMaxId());
			logger.debug("result:" + result);

			this.commit();
		} catch (SQLException e) {
			this.rollback();
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
				if (deactivateTypical != null) {
					deactivateTypical.close();
				}
			} catch (SQLException e) {
				throw new StoreException(e);
			}
		}
		return result;
	}

	/**
	 * Reads SEQ_PL_ID.CURRVAL, the value this session last drew from that sequence, and insertPlan
	 * takes it as the new plan's id. Oracle raises an error if the session has not drawn from the
	 * sequence yet, and that error surfaces here as a StoreException.
	 */
	private int getMaxId() throws StoreException {
		// Stays -1 only if the query returns no row.
		int result = -1;
		Statement stmt = null;
		try {
			Connection conn = getProductInformer().getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT SEQ_PL_ID.CURRVAL FROM DUAL");
			if (rs.next()) {
				result = rs.getInt(1);
				logger.debug("max id:" + result);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new StoreException(e);
				}
			}
		}
		return result;
	}


	/**
	 * Unlike getPlanByShortDescription, the value is not trimmed and there is no deletion filter.
	 * A null value binds SQL NULL, which matches no row, so the result is null.
	 */
	public MobilePlan getMobilePlanByShortDescription(String shortDescription) throws StoreException {
		MobilePlan result = null;
		PreparedStatement pstmt = null;
		try {
			Connection conn = getProductInformer().getConnection();
			String sql = "SELECT * FROM PLANS WHERE PL_SHORTDESCRIPTION = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, shortDescription);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				result = (MobilePlan) this.getByResultSet(rs);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new StoreException(e);
				}
			}
		}
		return result;
	}

	/**
	 * Queries PLANS directly rather than going through the inherited getById that getPlanById
	 * uses. Returns null when no row has that id.
	 */
	public MobilePlan getMobilePlanById(int id) throws StoreException {
		MobilePlan result = null;
		PreparedStatement pstmt = null;
		try {
			Connection conn = getProductInformer().getConnection();
			String sql = "SELECT * FROM PLANS WHERE PL_ID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, id);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				result = (MobilePlan) this.getByResultSet(rs);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new StoreException(e);
				}
			}
		}
		return result;
	}
	
	public boolean isDeletable(int id) {
		return true;
	}

	public void setProductInformer(ProductInformer productInformer) {
		this.productInformer = productInformer;
	}

	public void switchGLabels(int id) throws StoreException {
		this.switchFlag(id, COLUMN_GLABLES);
	}		

	public void switchGPhone(int id) throws StoreException {
		this.switchFlag(id, COLUMN_GPHONE);
	}		

	public void switchCLabels(int id) throws StoreException {
		this.switchFlag(id, COLUMN_CLABELS);
	}		

	/**
	 * Uses the same switchFlag path as the label toggles, on the mark-for-delete column.
	 * deleteMobilePlansMarkedForDeletion later picks up plans whose flag reads true.
	 */
	public void markForDelete(int id) throws StoreException {
		this.switchFlag(id, COLUMN_MARK_FOR_DELETE);
	}

	/**
	 * Rewrites every column from the object and replaces only the price. A typical plan therefore
	 * still triggers the typical-clearing step in updatePlan.
	 */
	public void updatePlanByPrice(MobilePlan mobilePlan, double price) throws StoreException {
		this.updatePlan(mobilePlan.getId(), mobilePlan.getDescription(), mobilePlan.getShortDescription(), price, mobilePlan.isGlabelsEnabled(), mobilePlan.isGphoneEnabled(), mobilePlan.isClabelsEnabled(), mobilePlan.isTypical(), mobilePlan.getSort());
	}

	/**
	 * Unlike insertPlan, the strings are bound without trimming.
	 */
	public void updatePlan(int id, String description, String shortDescription, double price, boolean gLabesEnabled, boolean gPhoneEnabled, boolean cLabelsEnabled, boolean typical, int sort) throws StoreException {
		PreparedStatement pstmt = null;
		try {
			Connection conn = getProductInformer().getConnection();
			// ensure only one typical per table
			if (typical) {
				// This runs before the UPDATE so that clearing the column cannot overwrite the
				// value this row is about to receive.
				this.cleanUniversalFlag(COLUMN_TYPICAL, true);
			}
			String updateSql = "UPDATE " + TABLE_NAME + " SET " +
							   "  " + COLUMN_DESCRIPTION + " = ?, " +
							   "  " + COLUMN_SHORT_DESCRIPTION + " = ?, " +
							   "  " + COLUMN_PRICE + " = ?, " +
							   "  " + COLUMN_GLABLES + " = ?, " +
							   "  " + COLUMN_TYPICAL + " = ?, " +
							   "  " + COLUMN_GPHONE + " = ?, " +
							   "  " + COLUMN_CLABELS + " = ?, " +
							   "  " + COLUMN_SORT  + " = ? " +
							   "WHERE " +
							   "  " + COLUMN_ID + " = ?"; 							   
			pstmt = conn.prepareStatement(updateSql);
			pstmt.setString(1, description);
			pstmt.setString(2, shortDescription);
			pstmt.setDouble(3, price);
			pstmt.setBoolean(4, gLabesEnabled);
			pstmt.setBoolean(5, typical);
			pstmt.setBoolean(6, gPhoneEnabled);
			pstmt.setBoolean(7, cLabelsEnabled);
			pstmt.setInt(8, sort);
			pstmt.setInt(9, id);
			pstmt.executeUpdate();
			// The typical clearing and the update are committed together. A failure rolls back
			// both.
			this.commit();
		} catch (SQLException e) {
			this.rollback();
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new StoreException(e);
				}
			}
		}
	}

	public void enableTypicall(int id) throws StoreException {
		this.enableUniversalFlag(id, COLUMN_TYPICAL);		
	}

	@Override
	public boolean isEditable(int id) {
		return true;
	}
	
	@Override
	public Connection getConnection() {
		return getProductInformer().getConnection();
	}
	
	public void delete(int id) throws StoreException {
		this.delete(id, -1);
	}

	/**
	 * The marked plans are collected first and then deleted one at a time through deleteForTrans,
	 * so the caller commits or rolls back.
	 */
	public void deleteMobilePlansMarkedForDeletion() throws StoreException {
		// The full list is built before any delete starts, so deleting does not disturb the
		// iteration.
		List mobilePlansMarkedForDeletion = this.getMobilePlansMarkedForDeletion();
		Iterator i = mobilePlansMarkedForDeletion.iterator();
		while (i.hasNext()) {
			MobilePlan mobilePlan = (MobilePlan) i.next();
			this.deleteForTrans(mobilePlan.getId(), -1);
		}
	}

	/**
	 * Filters the result of the inherited getAll in memory instead of querying the flag column.
	 */
	private List getMobilePlansMarkedForDeletion() throws StoreException {
		List results = new ArrayList();
		Iterator i = this.getAll().iterator();
		while (i.hasNext()) {
			MobilePlan mobilePlan = (MobilePlan) i.next();
			if (mobilePlan.isMarkedForDelete()) {
				results.add(mobilePlan);
			}
		}
		return results;
	}

	/**
	 * Keeps plans whose C labels flag is enabled.
	 */
	public List getCosmoteMobilePlans() throws StoreException {
		List results = new ArrayList();
		Iterator i = this.getAll().iterator();
		while (i.hasNext()) {
			MobilePlan mobilePlan = (MobilePlan) i.next();
			if (mobilePlan.isClabelsEnabled()) {
				results.add(mobilePlan);
			}
		}
		return results;	
	}

	/**
	 * Keeps plans whose G labels flag is enabled.
	 */
	public List getGLabelsMobilePlans() throws StoreException {
		List results = new ArrayList();
		Iterator i = this.getAll().iterator();
		while (i.hasNext()) {
			MobilePlan mobilePlan = (MobilePlan) i.next();
			if (mobilePlan.isGlabelsEnabled()) {
				results.add(mobilePlan);
			}
		}
		return results;	
	}
	
	public int updateMobilePlanPricesFromTempData() throws StoreException {
		int result = -1;
		PreparedStatement stm = null;
		Connection conn = null;
		// The statement has no WHERE clause, so every PLANS row is updated and the returned count
		// is the number of plans. A plan with no PLANS_TMP row gets NULL as its price from the
		// subquery.
		String sql = "UPDATE PLANS SET PL_PRICE = (SELECT PLT_PRICE FROM PLANS_TMP WHERE PLT_ID = PLANS.PL_ID)";
		try {
			conn = getProductInformer().getConnection();
			stm = conn.prepareStatement(sql);
			result = stm.executeUpdate();
			this.commit();
		} catch (SQLException e) {
			this.rollback();
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}
		return result;
	}
	
	public int updateMobilePlanPricesFromTempDataForTrans(int xlsId) throws StoreException {
		int result = -1;
		PreparedStatement stm = null;
		Connection conn = null;
		// Only staged rows of the given import are read, but every PLANS row is still updated. No
		// commit happens here, so the caller must commit or roll back.
		String sql = "UPDATE PLANS SET PL_PRICE = (SELECT PLT_PRICE FROM PLANS_TMP WHERE PLT_ID = PLANS.PL_ID AND PLT_XLS = ?)";
		try {
			conn = getProductInformer().getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, xlsId);
			result = stm.executeUpdate();
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		} finally {
			try {
				if (stm != null) {
					stm.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}
		return result;		
	}
	
	public void moveUp(MobilePlan mobilePlan) throws StoreException {
		super.moveUp(mobilePlan);
	}

	public void moveDown(MobilePlan mobilePlan) throws StoreException {
		super.moveDown(mobilePlan);
	}

	public void moveTo(MobilePlan mobilePlan, int targetPosition) throws StoreException {
		super.moveTo(mobilePlan, targetPosition);
	}

	/**
	 * The sort value comes from the inherited getNextOrderForNewEntity.
	 */
	public int getNextSortValue() throws StoreException {
		return super.getNextOrderForNewEntity(-1);
	}
	
	public void commit() throws StoreException {
		getProductInformer().commitConnection();
	}
	
	public void rollback() throws StoreException {
		getProductInformer().rollbackConnection();
	}

}

/*
 * Stages plan prices for one import in the PLANS_TMP table, keyed by the import id in PLT_XLS.
 * insertPlansTemp writes one row per plan and price, getAll reads them back as MobilePlanTemp
 * objects, and deleteAll removes them. Each write has two public forms that differ only in
 * transaction handling: the plain form commits or rolls back on the ProductInformer connection,
 * and the ForTrans form leaves that to the caller.
 * MobilePlansManager.updateMobilePlanPricesFromTempDataForTrans copies these staged prices into
 * PLANS.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.MobilePlanTemp;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PlansTempManager {

	private static final Logger logger = Logger.getLogger(PlansTempManager.class);

	private ProductInformer productInformer;
	
	public ProductInformer getProductInformer() {
		return productInformer;
	}
	public void setProductInformer(ProductInformer productInformer) {
		this.productInformer = productInformer;
	}

	public PlansTempManager(ProductInformer productInformer) {
		this.productInformer = productInformer;
	}

	/**
	 * Returns an empty list when the import has no staged rows.
	 */
	public List getAll(int xlsId) throws StoreException {
		List results = new ArrayList();
		PreparedStatement stm = null;
		Connection conn = null;
		String sql = "SELECT * FROM PLANS_TMP WHERE PLT_XLS = ?";
		try {
			conn = getProductInformer().getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, xlsId);
			ResultSet rs = stm.executeQuery();
			while (rs.next()) {
				results.add(getByResultSet(rs));
			}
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
		return results;
	}

	/**
	 * Returns the number of deleted rows. When usedInTrans is true, the delete joins the caller's
	 * open transaction.
	 */
	private int deleteAll(int xlsId, boolean usedInTrans) throws StoreException {
		int result = -1;
		PreparedStatement stm = null;
		Connection conn = null;
		String sql = "DELETE FROM PLANS_TMP WHERE PLT_XLS = ?";
		try {
			conn = getProductInformer().getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, xlsId);
			result = stm.executeUpdate();
			if (!usedInTrans) {
				getProductInformer().commitConnection();
			}
		} catch (SQLException e) {
			// Rolls back only when this call owns the transaction, so a caller's earlier work in
			// the same transaction is not discarded here.
			if (!usedInTrans) {
				getProductInformer().rollbackConnection();
			}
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
	
	public int deleteAllForTrans(int xlsId) throws StoreException {
		return deleteAll(xlsId, true);
	}
	
	public int deleteAll(int xlsId) throws StoreException {
		return deleteAll(xlsId, false);
	}

	private MobilePlanTemp getByResultSet(ResultSet resultSet) throws SQLException {
		MobilePlanTemp result = new MobilePlanTemp();
		// PLT_ID holds the PLANS id of the plan the staged price belongs to.
		result.setMobilePlanId(resultSet.getInt("PLT_ID"));
		result.setPrice(resultSet.getDouble("PLT_PRICE"));
		result.setImportExcelLodId(resultSet.getInt("PLT_XLS"));
		return result;
	}	
	
	/**
	 * Keys must be MobilePlan objects and values Double. A null price throws NullPointerException
	 * when unboxed for setDouble, before anything is sent.
	 */
	private int[] insertPlansTemp(Map planPrices, int xlsId, boolean usedInTrans) throws StoreException {
		int[] result = (int[]) null;
		PreparedStatement stm = null;
		Connection conn = null;
		String sql = "INSERT INTO PLANS_TMP (PLT_ID, PLT_PRICE, PLT_XLS) VALUES (?, ?, ?)";
		try {
			conn = getProductInformer().getConnection();
			stm = conn.prepareStatement(sql);
			Iterator i = planPrices.keySet().iterator();
			while (i.hasNext()) {
				MobilePlan mobilePlan = (MobilePlan) i.next();
				Double price = (Double) planPrices.get(mobilePlan);
				stm.setInt(1, mobilePlan.getId());
				stm.setDouble(2, price);
				stm.setInt(3, xlsId);
				stm.addBatch();
			}
			// All rows go out in one batch. The array holds one update count per map entry, in the
			// map's key iteration order.
			result = stm.executeBatch();
			if (!usedInTrans) {
				getProductInformer().commitConnection();
			}
		} catch (SQLException e) {
			if (!usedInTrans) {
				getProductInformer().rollbackConnection();
			}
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

	public int[] insertPlansTempForTrans(Map planPrices, int xlsId) throws StoreException {
		return insertPlansTemp(planPrices, xlsId, true);
	}

	public int[] insertPlansTemp(Map planPrices, int xlsId) throws StoreException {
		return insertPlansTemp(planPrices, xlsId, false);
	}
	
}

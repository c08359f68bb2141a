/*
 * Base class for table-backed managers that keep rows in an ordered list per parent, with a sort
 * column holding each row's position. Subclasses supply the table and column names, the row
 * mapping, the connection, and commit/rollback. The query methods build SQL from those names, run
 * it on the connection from getConnection, and log and wrap any SQLException in StoreException.
 * Most writing methods commit after their statement and roll back on failure. The ForTrans
 * variants, and cleanUniversalFlag when told it runs in a transaction, leave both to the caller.
 * Reordering reads neighbours with getBySort or getEntitiesAfterOrder and shifts each one step
 * with incrementSort or decreaseSort.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.Entity;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no state except the cached list in entities; all row data lives in the table named by
 * getTableName.
 */
public abstract class AbstractManager {

	/**
	 * Passed as usedInTrans to cleanUniversalFlag: true leaves commit and rollback to the caller.
	 */
	public static final boolean USED_IN_TRANS = true;

	/**
	 * Passed as usedInTrans so that cleanUniversalFlag commits its own update and rolls back on
	 * failure.
	 */
	public static final boolean NOT_USED_IN_TRANS = false;

	/**
	 * Sentinel for moveTo's targetPosition; negative, so it lies outside the positions fixSortIds
	 * assigns, which start at 1.
	 */
	public static final int MOVETO_FIRST = -1;

	/**
	 * Sentinel for moveTo that resolves to the current highest sort value among top-level rows.
	 */
	public static final int MOVETO_LAST = -2;

	private static final Logger logger =
		Logger.getLogger(AbstractManager.class);

	/**
	 * Maps the current row of rs to an Entity; the read methods advance the cursor themselves and
	 * call this once per row.
	 */
	public abstract Entity getByResultSet(ResultSet rs) throws SQLException;

	public abstract String getSortColumnName();

	/**
	 * Second ordering key after the sort column, and the column that copies get the 'Copy from '
	 * prefix on.
	 */
	public abstract String getDescriptionColumnName();

	public abstract String getIdColumnName();

	public abstract String getTableName();

	/**
	 * Column names as Strings, including the id column, which getInsertColumnNames and
	 * getSelectColumnNames skip.
	 */
	public abstract List getColumnNames();

	/**
	 * A null value turns off the parent filter in getBySort, isFirst, isLast,
	 * getNextOrderForNewEntity and the before/after queries, so they act on the whole table;
	 * getChildEntities and getTopLevelEntities append this name without that check.
	 */
	public abstract String getParentColumnName();

	public abstract boolean isDeletable(int id);

	public abstract boolean isEditable(int id);

	/**
	 * Called once per operation; no method here closes the returned connection, only the
	 * statements made from it.
	 */
	public abstract Connection getConnection();

	/**
	 * Called by the self-committing writers right after their statement succeeds; the ForTrans
	 * methods never call it.
	 */
	public abstract void commit() throws StoreException;

	public abstract void rollback() throws StoreException;

	/**
	 * Parent id meaning the top level: filters turn it into 'parent IS NULL OR parent = 0' instead
	 * of an equality test.
	 */
	public final static int NO_ID = -1;

	/**
	 * Cache filled by getAll and reused while non-null unless getAll(true) is called; fixSortIds
	 * reorders and renumbers it in place on every getAll.
	 */
	public List entities = null;

	/**
	 * Sets columnName to 0 in every row of the table and returns the updated row count. With
	 * usedInTrans true the change is neither committed nor rolled back here, so
	 * enableUniversalFlag can commit it together with its own update.
	 */
	protected int cleanUniversalFlag(String columnName,
		boolean usedInTrans) throws StoreException {

		int result = -1;
		PreparedStatement pstmt = null;

		try {
			Connection conn = getConnection();

			pstmt = conn.prepareStatement(
				new StringBuffer("UPDATE ").append(getTableName())
					.append(" SET ").append(columnName)
					.append(" = 0").toString());

			result = pstmt.executeUpdate();

			if (!usedInTrans)
				commit();

		} catch (SQLException e) {

			// Only a self-committing call rolls back; inside a transaction the caller decides.
			if (!usedInTrans)
				rollback();

			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {

				if (pstmt != null)
					pstmt.close();

			} catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return result;
	}

	/**
	 * Clears the flag column on all rows and then sets it to 1 on the row with the given id, so at
	 * most that row holds 1. Both updates go out in one commit. Returns -1 in every case.
	 */
	protected int enableUniversalFlag(
		int id, String columnName) throws StoreException {

		PreparedStatement pstmt = null;

		try {
			Connection conn = getConnection();
			// Must run before the update below; run after it, it would clear the flag just set.
			cleanUniversalFlag(columnName, true);

			pstmt = conn.prepareStatement(
				new StringBuffer("UPDATE ").append(getTableName())
					.append(" SET ").append(columnName)
					.append(" = 1 WHERE ").append(getIdColumnName())
					.append(" = ?").toString());
			pstmt.setInt(1, id);

			pstmt.executeUpdate();
			commit();

		} catch (SQLException e) {
			rollback();

			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {

				if (pstmt != null)
					pstmt.close();
			} catch (SQLException e) {
				throw new StoreException(e);
			}
		}

		return -1;
	}

	/**
	 * Toggles a 0/1 column on one row: DECODE maps the row's current 0 to 1 and 1 to 0, and with
	 * no default given any other value becomes NULL. The same id is bound twice, once for the
	 * subquery and once for the outer WHERE. Returns -1 in every case.
	 */
	protected int switchFlag(int id, String columnName) throws StoreException {
		PreparedStatement pstmt = null;

		try {
			Connection conn = getConnection();

			String sql = new StringBuffer("UPDATE ").append(getTableName())
				.append(" SET ").append(columnName)
				.append(" = DECODE((SELECT ").append(columnName)
				.append(" FROM ").append(getTableName())
				.append(" WHERE ").append(getIdColumnName())
				.append(" = ?),0,1,1,0) WHERE ")
				.append(getIdColumnName()).append(" = ?")
				.toString();
			logger.debug(sql);

			pstmt = conn.prepareStatement(sql);

			pstmt.setInt(1, id);
			pstmt.setInt(2, id);

			pstmt.executeUpdate();
			commit();

		} catch (SQLException e) {
			rollback();

			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new StoreException(e);
				}
		}

		return -1;
	}

	/**
	 * Returns the first row whose sort equals sort within the parent scope, or null when none
	 * matches. With parentId NO_ID the scope is rows with a null or 0 parent; otherwise parentId
	 * is written into the SQL as a number.
	 */
	protected Entity getBySort(int sort, int parentId) throws StoreException {
		Entity result = null;

		PreparedStatement pstm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" WHERE ").append(getSortColumnName())
			.append(" = ?").toString();

		if (getParentColumnName() != null) {
			if (parentId == NO_ID) {
				sql = new StringBuffer(sql).append(" AND (")
					.append(getParentColumnName())
					.append(" IS NULL OR ").append(getParentColumnName())
					.append(" = 0)").toString();

			} else {
				sql = new StringBuffer(sql).append(" AND ")
					.append(getParentColumnName())
					.append(" = ").append(parentId).toString();
			}
		}

		try {

			conn = getConnection();
			pstm = conn.prepareStatement(sql);
			pstm.setInt(1, sort);

			ResultSet rs = pstm.executeQuery();

			// Only the first match is mapped; duplicate sort values within a scope go unnoticed.
			if (rs.next())
				result = getByResultSet(rs);

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (pstm != null)
					pstm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return result;
	}

	/**
	 * Returns the rows whose parent equals parentId, ordered by sort then description, or an empty
	 * list when there are none.
	 */
	protected List getChildEntities(
			int parentId) throws StoreException {

		// the order is not guaranteed for equal elements.
		List results = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = getConnection();

			String quiry = new StringBuffer("SELECT * FROM ")
						.append(getTableName())
						.append(" WHERE ").append(getParentColumnName())
						.append(" = ? ").append("ORDER BY ")
						.append(getSortColumnName())
						.append(" ASC, ").append(getDescriptionColumnName())
						.append(" ASC ").toString();

			stmt = con.prepareStatement(quiry);
			stmt.setInt(1, parentId);

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				results.add(getByResultSet(rs));
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stmt != null)
					stmt.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return results;
	}

	/**
	 * Returns rows whose parent is 0 or null, ordered by sort and then description.
	 */
	protected List getTopLevelEntities() throws StoreException {

		// order is not guaranteed for equal elements.

		List parents = new ArrayList();

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = getConnection();

			String quiry = new StringBuffer("SELECT * FROM ")
						.append(getTableName())
						.append(" WHERE ").append(getParentColumnName())
						.append(" = 0 OR ").append(getParentColumnName())
						.append(" IS NULL ").append("ORDER BY ")
						.append(getSortColumnName())
						.append(" ASC, ").append(getDescriptionColumnName())
						.append(" ASC ").toString();

			stmt = con.prepareStatement(quiry);

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				parents.add(getByResultSet(rs));
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return parents;
	}

	/**
	 * Returns the row with the given id, or null when no row has it.
	 */
	protected Entity getById(int id) throws StoreException {

		Entity result = null;
		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" WHERE ").append(getIdColumnName())
			.append(" = ?").toString();

		try {

			conn = getConnection();

			stm = conn.prepareStatement(sql);
			stm.setInt(1, id);
			ResultSet rs = stm.executeQuery();

			if (rs.next()) {

				result = getByResultSet(rs);
				logger.debug(new StringBuffer("returning (for id ")
					.append(id).append("): ").append(result).toString());
			}

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stm != null)
					stm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return result;
	}

	/**
	 * Deletes one row, commits, then closes the gap it leaves: each row in the parentId scope with
	 * a larger sort moves down by one, each with its own commit. Deleting sort 2 among 1..4 turns
	 * 3 and 4 into 2 and 3. Returns the delete's row count.
	 */
	protected int delete(int id, int parentId) throws StoreException {
		logger.debug(new StringBuffer("Deleting entity ").append(id).toString());
		// Read before the delete, because its sort is needed after the row is gone.
		Entity entity = getById(id);

		int result = -1;

		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("DELETE FROM ").append(getTableName())
			.append(" WHERE ").append(getIdColumnName())
			.append(" = ?").toString();

		try {

			conn = getConnection();

			stm = conn.prepareStatement(sql);
			stm.setInt(1, id);
			result = stm.executeUpdate();
			commit();

		} catch (SQLException e) {
			rollback();

			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stm != null)
					stm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		// The scope comes from the parentId argument, not from the deleted row, so the caller must
		// pass the row's own parent.
		List entitiesAfter =
			getEntitiesAfterOrder(entity.getSort(), parentId);
		Iterator i = entitiesAfter.iterator();

		while (i.hasNext()) {
			Entity entityAfter = (Entity)i.next();
			decreaseSort(entityAfter);
		}

		return result;
	}

	/**
	 * Neither commits nor rolls back the delete itself. The sort shifts afterwards go through
	 * updateSortForTrans, which does not commit or roll back either.
	 */
	protected int deleteForTrans(int id, int parentId) throws StoreException {

		logger.debug(new StringBuffer("Deleting entity ").append(id).toString());
		// Read before the delete, as in delete, because its sort picks which later rows to shift.
		Entity entity = getById(id);

		int result = -1;

		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("DELETE FROM ").append(getTableName())
			.append(" WHERE ").append(getIdColumnName())
			.append(" = ?").toString();

		try {
			conn = getConnection();

			stm = conn.prepareStatement(sql);
			stm.setInt(1, id);
			result = stm.executeUpdate();

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stm != null)
					stm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		List entitiesAfter =
			getEntitiesAfterOrder(entity.getSort(), parentId);

		Iterator i = entitiesAfter.iterator();

		while (i.hasNext()) {
			Entity entityAfter = (Entity)i.next();
			decreaseSortForTrans(entityAfter);
		}

		return result;
	}

	/**
	 * Same statement as updateSort, without the debug log, commit or rollback.
	 */
	protected int updateSortForTrans(int id,
			int order) throws StoreException {

		int result = -1;

		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("UPDATE ").append(getTableName())
			.append(" ").append("SET ").append(getSortColumnName())
			.append(" = ? ").append("WHERE ").append(getIdColumnName())
			.append(" = ?").toString();

		try {
			conn = getConnection();

			stm = conn.prepareStatement(sql);

			stm.setInt(1, order);
			stm.setInt(2, id);

			// Returns the number of rows updated: 0 when no row has this id.
			result = stm.executeUpdate();

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {

			try {
				if (stm != null)
					stm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return result;
	}

	/**
	 * Writes order into the sort column of the row with this id and commits at once. Every
	 * non-ForTrans shift goes through here, so each single-step move is its own transaction.
	 * Returns the updated row count, 0 for an unknown id.
	 */
	protected int updateSort(int id, int order) throws StoreException {
		logger.debug(new StringBuffer("Updating order from entity with id ")
				.append(id).append(" to order ").append(order).toString());

		int result = -1;

		PreparedStatement stm = null;
		Connection conn = null;
		String sql = new StringBuffer("UPDATE ").append(getTableName())
			.append(" ").append("SET ").append(getSortColumnName())
			.append(" = ? ").append("WHERE ")
			.append(getIdColumnName()).append(" = ?").toString();

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, order);
			stm.setInt(2, id);
			result = stm.executeUpdate();
			commit();

		} catch (SQLException e) {
			rollback();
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

	/**
	 * Returns all rows of the table, ordered by sort then description. Uses the entities cache
	 * unless refresh is true or nothing is cached yet.
	 */
	protected List getAll(boolean refresh) throws StoreException {

		if (!refresh && entities != null) {
			logger.debug(new StringBuffer("Returning all without query... ")
					.append(entities.size()).append(" entities...").toString());

		} else {

			logger.debug("Getting all from the DB...");
			// sort is not guaranteed for equal elements..
			entities = new LinkedList();

			PreparedStatement stm = null;
			Connection conn = null;
			String sql = new StringBuffer("SELECT * FROM ")
				.append(getTableName()).append(" ORDER BY ")
				.append(getSortColumnName()).append(" ASC, ")
				.append(getDescriptionColumnName()).append(" ASC").toString();

			try {
				conn = getConnection();
				stm = conn.prepareStatement(sql);

				ResultSet rs = stm.executeQuery();

				while (rs.next()) {
					entities.add(getByResultSet(rs));
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);

			} finally {
				try {
					if (stm != null)
						stm.close();

				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
					throw new StoreException(e);
				}
			}
		}

		// Runs on cached and fresh lists alike, so any call may rewrite sort values in the table
		// and reorder the returned list by parent id.
		fixSortIds(entities);
		return entities;
	}


	/**
	 * Uses the cache when one exists.
	 */
	protected List getAll() throws StoreException {
		return getAll(false);
	}

	/**
	 * True when no row in the parent scope has a sort below sort, which includes an empty scope.
	 */
	public boolean isFirst(
			int sort, int parentId) throws StoreException {

		boolean result = true;
		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" ").append("WHERE ").append(getSortColumnName())
			.append(" < ? ").toString();

		if (getParentColumnName() != null) {
			if (parentId == NO_ID) {
				sql = new StringBuffer(sql).append(" AND (")
					.append(getParentColumnName())
					.append(" IS NULL OR ").append(getParentColumnName())
					.append(" = 0)").toString();
			} else {
				sql = new StringBuffer(sql).append(" AND ")
					.append(getParentColumnName())
					.append(" = ").append(parentId).toString();
			}
		}

		logger.debug(sql);

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, sort);

			ResultSet rs = stm.executeQuery();

			// One row is enough to decide, so only the first is fetched.
			if (rs.next())
				result = false;

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);

		} finally {
			try {
				if (stm != null)
					stm.close();

			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}

		return result;
	}

	/**
	 * True when no row in the parent scope has a sort above order.
	 */
	public boolean isLast(int order, int parentId) throws StoreException {

		boolean result = true;
		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" WHERE ").append(getSortColumnName())
			.append(" > ?").toString();

		if (getParentColumnName() != null) {

			if (parentId == NO_ID) {
				sql = new StringBuffer(sql).append(" AND (")
					.append(getParentColumnName()).append(" IS NULL OR ")
					.append(getParentColumnName())
					.append(" = 0)").toString();

			} else {
				sql = new StringBuffer(sql).append(" AND ")
					.append(getParentColumnName()).append(" = ")
					.append(parentId).toString();
			}
		}

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, order);

			ResultSet rs = stm.executeQuery();

			if (rs.next()) {
				result = false;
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
		return result;
	}

	/**
	 * Returns the largest sort in the parent scope plus one: 6 when the maximum is 5. In an empty
	 * scope MAX yields SQL NULL, which getInt reads as 0, so the result is 1.
	 */
	public int getNextOrderForNewEntity(
			int parentId) throws StoreException {

		int result = -1;
		PreparedStatement stm = null;
		Connection conn = null;
		String sql = new StringBuffer("SELECT max(").append(getSortColumnName())
			.append(") FROM ").append(getTableName())
			.append(" ").toString();

		if (getParentColumnName() != null) {
			if (parentId == NO_ID) {
				// The base query has no WHERE yet, so the parent filter opens one instead of
				// appending AND.
				sql = new StringBuffer(sql).append(" WHERE (")
					.append(getParentColumnName())
					.append(" IS NULL OR ").append(getParentColumnName())
					.append(" = 0)").toString();

			} else {
				sql = new StringBuffer(sql).append(" WHERE ")
					.append(getParentColumnName())
					.append(" = ").append(parentId).toString();
			}
		}

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			ResultSet rs = stm.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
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

		return result + 1;
	}

	/**
	 * Returns the rows in the parent scope with a sort strictly above sort, in no set order
	 * because the query has no ORDER BY. Delete, copyFrom and moveTo shift each of them one step.
	 */
	protected List getEntitiesAfterOrder(int sort,
			int parentId) throws StoreException {

		List results = new LinkedList();
		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" WHERE ").append(getSortColumnName())
			.append(" > ?").toString();

		if (getParentColumnName() != null) {
			if (parentId == NO_ID) {
				sql = new StringBuffer(sql).append(" AND (")
					.append(getParentColumnName())
					.append(" IS NULL OR ").append(getParentColumnName())
					.append(" = 0)").toString();
			} else {
				sql = new StringBuffer(sql).append(" AND ")
					.append(getParentColumnName())
					.append(" = ").append(parentId).toString();
			}
		}

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, sort);

			ResultSet rs = stm.executeQuery();

			while (rs.next()) {
				Entity entity = getByResultSet(rs);
				logger.debug(new StringBuffer("  adding entity ")
					.append(entity).toString());
				results.add(entity);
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
	 * Mirror of getEntitiesAfterOrder for sort values strictly below sort, also unordered.
	 */
	protected List getEntitiesBeforeOrder(
			int sort, int parentId) throws StoreException {

		List results = new LinkedList();
		PreparedStatement stm = null;
		Connection conn = null;

		String sql = new StringBuffer("SELECT * FROM ").append(getTableName())
			.append(" WHERE ").append(getSortColumnName())
			.append(" < ?").toString();

		if (getParentColumnName() != null) {
			if (parentId == NO_ID) {
				sql = new StringBuffer(sql).append(" AND (")
					.append(getParentColumnName()).append(" IS NULL OR ")
					.append(getParentColumnName())
					.append(" = 0)").toString();

			} else {
				sql = new StringBuffer(sql).append(" AND ")
					.append(getParentColumnName())
					.append(" = ").append(parentId).toString();
			}
		}

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, sort);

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
	 * Swaps an entity with the row just above it in its parent scope: at sort 3, the row at 2
	 * becomes 3 and this one becomes 2. The two updates commit separately. Expects a row at sort -
	 * 1, which isFirst can confirm.
	 */
	protected void moveUp(Entity toGoUp) throws StoreException {

		Entity toGoDown =
			getBySort(toGoUp.getSort() - 1, toGoUp.getParentId());

		logger.debug(new StringBuffer("Moving up ")
			.append(toGoUp.getId()).toString());
		logger.debug(new StringBuffer("Moving down ")
			.append(toGoDown.getId()).toString());

		incrementSort(toGoDown);
		decreaseSort(toGoUp);
	}

	/**
	 * Swaps an entity with the row just below it: at sort 3, this row becomes 4 and the row at 4
	 * becomes 3. Expects a row at sort + 1, which isLast can confirm.
	 */
	protected void moveDown(Entity toGoDown) throws StoreException {

		Entity toGoUp = getBySort(toGoDown.getSort() + 1,
			toGoDown.getParentId());

		logger.debug(new StringBuffer("Moving up ")
			.append(toGoUp.getId()).toString());
		logger.debug(new StringBuffer("Moving down ")
			.append(toGoDown.getId()).toString());

		incrementSort(toGoDown);
		decreaseSort(toGoUp);
	}

	/**
	 * Writes source's in-memory sort plus one and commits. Source itself is not updated, so a
	 * second call without re-reading writes the same value.
	 */
	protected void incrementSort(Entity source) throws StoreException {

		logger.debug(new StringBuffer("Moving ").append(source).append(" to ")
			.append(source.getSort() + 1).toString());

		updateSort(source.getId(), source.getSort() + 1);
	}

	/**
	 * Writes source's in-memory sort minus one and commits, leaving source unchanged.
	 */
	protected void decreaseSort(Entity source) throws StoreException {

		logger.debug(new StringBuffer("Moving ").append(source).append(" to ")
			.append(source.getSort() - 1).toString());

		updateSort(source.getId(), source.getSort() - 1);
	}

	/**
	 * As incrementSort, but through updateSortForTrans, so nothing is committed here.
	 */
	protected void incrementSortForTrans(
			Entity source) throws StoreException {

		logger.debug(new StringBuffer("Moving ").append(source).append(" to ")
			.append(source.getSort() + 1).toString());

		updateSortForTrans(source.getId(), source.getSort() + 1);
	}

	/**
	 * As decreaseSort, but through updateSortForTrans, so nothing is committed here.
	 */
	protected void decreaseSortForTrans(Entity source) throws StoreException {

		logger.debug(new StringBuffer("Moving ").append(source).append(" to ")
			.append(source.getSort() - 1).toString());

		updateSortForTrans(source.getId(), source.getSort() - 1);
	}

	/**
	 * Duplicates an entity directly after itself. Each later row in its parent scope moves down
	 * one slot, each committed. A copy of the stored row is then inserted with sort + 1 and the
	 * description prefixed by 'Copy from '. Copying sort 2 among 1..4 moves 3 and 4 to 4 and 5 and
	 * inserts the copy at 3.
	 */
	protected void copyFrom(Entity entity) throws StoreException {

		List entitiesAfter = getEntitiesAfterOrder(entity.getSort(),
			entity.getParentId());

		Iterator i = entitiesAfter.iterator();

		while (i.hasNext()) {
			Entity entityAfter = (Entity)i.next();
			incrementSort(entityAfter);
		}

		// Changes the caller's object to match the values the insert writes for the copy; the
		// insert reads the original row from the table, not these fields.
		int oldSort = entity.getSort();
		entity.setSort(oldSort + 1);

		String oldSecription = entity.getDescription();
		entity.setDescription(
			new StringBuffer("Copy from ").append(oldSecription).toString());

		insertCopyEntity(entity);
	}

	/**
	 * Inserts a copy of the stored row with entity's id through INSERT ... SELECT, then commits.
	 * getSelectColumnNames raises the sort by one and prefixes the description, and the id column
	 * is left out of both column lists.
	 */
	protected void insertCopyEntity(Entity entity) throws StoreException {

		PreparedStatement stm = null;
		Connection conn = null;
		String sql = new StringBuffer("INSERT INTO ").append(getTableName())
			.append(" (").append(getInsertColumnNames()).append(") (select ")
			.append(getSelectColumnNames()).append(" from ")
			.append(getTableName()).append(" where ")
			.append(getIdColumnName()).append(" = ?)").toString();

		logger.debug(new StringBuffer(sql).append(" --id:")
			.append(entity.getId()).toString());

		try {
			conn = getConnection();
			stm = conn.prepareStatement(sql);
			stm.setInt(1, entity.getId());

			stm.executeUpdate();
			commit();

		} catch (SQLException e) {
			rollback();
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

	}

	/**
	 * Builds a comma-separated list of every column except the id column, padded with a space on
	 * each side. With columns ID, SORT and NAME and id column ID it returns ' SORT, NAME '. Must
	 * list columns in the same order as getSelectColumnNames so the values line up.
	 */
	protected String getInsertColumnNames() {

		String columnNames = " ";
		boolean isFirst = true;
		Iterator i = getColumnNames().iterator();

		while (i.hasNext()) {

			String columnName = (String)i.next();

			if (!columnName.equals(getIdColumnName())) {

				if (isFirst) {
					isFirst = false;
				} else {
					columnNames = new StringBuffer(columnNames)
						.append(", ").toString();
				}
				columnNames = new StringBuffer(columnNames)
					.append(columnName).toString();
			}
		}

		columnNames = new StringBuffer(columnNames).append(" ").toString();
		return columnNames;
	}

	/**
	 * Builds the SELECT list matching getInsertColumnNames. The sort column becomes 'column + 1',
	 * and the description column gets the 'Copy from ' prefix through SQL || concatenation. With
	 * ID, SORT and DESCR, where ID is the id column, SORT the sort column and DESCR the
	 * description column, it returns ' SORT + 1, 'Copy from ' || DESCR '.
	 */
	protected String getSelectColumnNames() {

		String columnNames = " ";
		boolean isFirst = true;
		Iterator i = getColumnNames().iterator();

		while (i.hasNext()) {

			String columnName = (String)i.next();

			if (!columnName.equals(getIdColumnName())) {

				if (isFirst) {
					isFirst = false;

				} else {
					columnNames = new StringBuffer(columnNames)
						.append(", ").toString();
				}

				if (columnName.equals(getSortColumnName())) {
					columnNames = new StringBuffer(columnNames)
						.append(columnName).append(" + 1").toString();

				} else if (columnName.equals(getDescriptionColumnName())) {
					columnNames = new StringBuffer(columnNames)
						.append("'Copy from '").append(" || ")
						.append(columnName).toString();

				} else {

					columnNames = new StringBuffer(columnNames)
						.append(columnName).toString();
				}
			}
		}

		columnNames = new StringBuffer(columnNames).append(" ").toString();
		return columnNames;
	}

	/**
	 * Returns one ' ? ' placeholder for each column but one, joined by ' , '; with four columns
	 * the result has three placeholders.
	 */
	protected String getSetterPositions() {

		String result = "";
		boolean isFirst = true;

		for (int i = 0; i < getColumnNames().size() - 1; i++) {

			if (isFirst) {
				isFirst = false;

			} else {
				result = new StringBuffer(result).append(" , ").toString();
			}
			result = new StringBuffer(result).append(" ? ").toString();
		}

		return result;
	}

	// moves to position and shifts the others
	protected void moveTo(
		Entity mobilePlan, int targetPosition) throws StoreException {

		Entity entityAfter;
		Iterator i;

		// Every query and shift here uses the NO_ID scope, so only rows with a null or 0 parent
		// take part, whatever parent mobilePlan has. Each branch first closes the gap at the old
		// slot, then opens one at the target, and the final updateSort writes the plan there.
		if (targetPosition == MOVETO_FIRST) {
			logger.debug(
				new StringBuffer("Moving ").append(mobilePlan)
				.append(" to first position...").toString());

			targetPosition = 1;

			List entitiesAfterSort = getEntitiesAfterOrder(
				mobilePlan.getSort(), NO_ID);
			i = entitiesAfterSort.iterator();

			while (i.hasNext()) {
				entityAfter = (Entity)i.next();
				decreaseSort(entityAfter);
			}

			// Shifts every top-level row up by one, the plan's stored row among them; the plan's
			// value is overwritten below. Moving 3 to first among 1..5: 4 and 5 have already
			// become 3 and 4, the other rows now become 2 to 5, and the plan is written at 1.
			List entitiesAfterTarget = getEntitiesAfterOrder(0, NO_ID);
			Iterator secondIterator = entitiesAfterTarget.iterator();

			while (secondIterator.hasNext()) {
				entityAfter = (Entity)secondIterator.next();
				incrementSort(entityAfter);
			}

		} else if (targetPosition == MOVETO_LAST) {
			logger.debug(
				new StringBuffer("Moving ").append(mobilePlan)
				.append(" to last position...").toString());

			// Taken before the gap closes, so it is the current maximum. Moving 2 to last among
			// 1..5 gives 5, rows 3, 4 and 5 drop to 2, 3 and 4, and the plan is written at 5.
			targetPosition = getNextOrderForNewEntity(NO_ID) - 1;

			List entitiesAfterSort = getEntitiesAfterOrder(
				mobilePlan.getSort(), NO_ID);
			i = entitiesAfterSort.iterator();

			while (i.hasNext()) {
				entityAfter = (Entity)i.next();
				decreaseSort(entityAfter);
			}

		} else {
			logger.debug(
				new StringBuffer("Moving ").append(mobilePlan).append(" to position ")
				.append(targetPosition).append("...").toString());

			List entitiesAfterSort = getEntitiesAfterOrder(
				mobilePlan.getSort(), NO_ID);
			i = entitiesAfterSort.iterator();

			while (i.hasNext()) {
				entityAfter = (Entity)i.next();
				decreaseSort(entityAfter);
			}

			int newTarget = 0;

			// When moving forward, every row past the old slot has already dropped by one, so the
			// cut point moves back by one. Moving 2 to 4 among 1..5: rows 3, 4, 5 become 2, 3, 4
			// and newTarget is 3. The row now at 4 goes to 5, and the plan is written at 4.
			// When moving back, the row at the target must move too: moving 4 to 2 among 1..5,
			// newTarget is 1, every row from 2 up moves up one, and the plan is written at 2.
			if (targetPosition < mobilePlan.getSort()) {
				newTarget = targetPosition - 1;

			} else {
				newTarget = targetPosition - 1;
			}

			List entitiesAfterTarget = getEntitiesAfterOrder(newTarget, NO_ID);
			Iterator secondIterator = entitiesAfterTarget.iterator();

			while (secondIterator.hasNext()) {
				entityAfter = (Entity)secondIterator.next();
				incrementSort(entityAfter);
			}
		}

		// Written last and with its own commit, so the plan's slot is set after all shifts.
		updateSort(mobilePlan.getId(), targetPosition);
	}

	/**
	 * Sorts the list in place by parent id compared as text, so '10' precedes '2'. The sort is
	 * stable, so rows keep their query order within a parent. It then numbers the whole list from
	 * 1 in that order, with one counter across all parents, and writes each differing value
	 * through updateSort and into the entity.
	 */
	public void fixSortIds(List entities) throws StoreException {

		int counter = 1;
		boolean problemFound = false;

		Collections.sort(entities, new Comparator() {
			public int compare(Object first, Object second) {
				String parentKey1 = new StringBuffer(String.valueOf(((Entity)first).getParentId())).toString();
				String parentKey2 = new StringBuffer(String.valueOf(((Entity)second).getParentId())).toString();
				return parentKey1.compareTo(parentKey2);
			}
		});

		Iterator i = entities.iterator();

		while (i.hasNext()) {
			Entity entity = (Entity)i.next();

			// Only rows whose value differs are written, so an already consecutive list causes no
			// updates.
			if (entity.getSort() != counter) {
				problemFound = true;

				logger.debug(new StringBuffer("fixing sort id (from ")
					.append(entity.getSort()).append(" to ")
					.append(counter).append(") for entity ")
					.append(entity).toString());

				this.updateSort(entity.getId(), counter);
				entity.setSort(counter);
			}

			counter++;
		}

		if (problemFound) {
			logger.debug("At least one problem found with fixing sort ids.");

		} else {
			logger.debug("No problem found with fixing sort ids.");
		}

		return;
	}
}

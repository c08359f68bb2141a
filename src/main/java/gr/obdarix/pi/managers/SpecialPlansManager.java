/*
 * Stores and reads special plans in the SPECIALPLANS table through JDBC, using the connection,
 * commit and rollback that the ProductInformer supplies. Every row is turned into a SpecialPlan by
 * getByResultSet, which all the query methods here share. The generic listing, lookup, delete and
 * reordering come from AbstractManager, configured by the table, id, sort and column names given
 * below. Writes commit on success and roll back on SQLException. Inserts then read the new id from
 * the SEQ_SP_ID sequence in the same session.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.Entity;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.SpecialPlan;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class SpecialPlansManager extends 
		AbstractManager
{
	private static final Logger logger = Logger.getLogger(SpecialPlansManager.class);

	private static final String TABLE_NAME = "SPECIALPLANS";
	private static final String COLUMN_ID = "SP_ID";
	private static final String COLUMN_PROGRAMNUMBER = "SP_PROGRAMNUMBER";

	private static final String COLUMN_PLAN = "SP_PLAN";
	private static final String COLUMN_APP = "SP_APP";

	private static final String COLUMN_ATTRIBUTE = "SP_ATTRIBUTE";
	private static final String COLUMN_TEXT_VALUE = "SP_TEXT_VALUE";
	private static final String COLUMN_MIN_VALUE = "SP_NUMBER_MIN_VALUE";
	private static final String COLUMN_MAX_VALUE = "SP_NUMBER_MAX_VALUE";

	private static final String COLUMN_SORT = "SP_SORT";
	
	
	public static final String APPLICATION_G_LABELS = "G-Labels";
	
	public static final String APPLICATION_C_LABELS = "C-Labels";

	
	public static final int LINE_TYPE_C_LABELS_1 = 1;
	
	public static final int LINE_TYPE_C_LABELS_2 = 2;
	
	public static final int LINE_TYPE_G_LABELS_MINIMUM = 3;
	
	public static final int LINE_TYPE_G_LABELS_TYPICAL = 4;
	

	
	/**
	 * Source of the connection and of commit and rollback for every method here, so they all work
	 * inside that shared connection's transaction.
	 */
	private ProductInformer productInformer;

	
	public SpecialPlansManager(ProductInformer productInformer)
	{
		this.productInformer = productInformer;
	}
	
	
	/**
	 * Builds a SpecialPlan from the current row without moving the cursor. getDouble gives 0 for
	 * SQL NULL. So a NULL or 0 minimum becomes 0.0, and a negative minimum is left unset. A NULL,
	 * 0 or negative maximum is left unset. For example, min NULL and max 5.5 give min 0.0 and max
	 * 5.5.
	 */
	public Entity getByResultSet(
			ResultSet rs) throws SQLException
	{
		SpecialPlan specialPlan = new SpecialPlan(getProductInformer());
		
		specialPlan.setId(rs.getInt(COLUMN_ID));
		specialPlan.setApplication(rs.getString(COLUMN_APP));
		specialPlan.setPlan(rs.getString(COLUMN_PLAN));
		specialPlan.setAttributeId(rs.getInt(COLUMN_ATTRIBUTE));
		specialPlan.setTextValue(rs.getString(COLUMN_TEXT_VALUE));
		
		if(rs.getDouble(COLUMN_MIN_VALUE) >= 0)
		{
			specialPlan.setMinValue(new Double(rs.getDouble(COLUMN_MIN_VALUE)));
		}
		
		if(rs.getDouble(COLUMN_MAX_VALUE) > 0)
		{
			specialPlan.setMaxValue(new Double(rs.getDouble(COLUMN_MAX_VALUE)));			
		}
		
		specialPlan.setProgramNumber(rs.getInt(COLUMN_PROGRAMNUMBER));
		specialPlan.setSort(rs.getInt(COLUMN_SORT));
		
		return specialPlan;		
	}
	
	/**
	 * Returns all nine column names, including the id, in one fixed order.
	 */
	public List getColumnNames()
	{
		List results = new LinkedList();

		results.add(COLUMN_ID);
		results.add(COLUMN_PROGRAMNUMBER);
		results.add(COLUMN_PLAN);
		results.add(COLUMN_APP);
		results.add(COLUMN_ATTRIBUTE);
		results.add(COLUMN_TEXT_VALUE);
		results.add(COLUMN_MIN_VALUE);
		results.add(COLUMN_MAX_VALUE);
		results.add(COLUMN_SORT);

		return results;
	}

	
	/**
	 * Reads the current value of the id sequence, i.e. the id of the row
	 * inserted last in this session.
	 */
	private int getMaxId() throws StoreException
	{
		int result = -1;

		String sql = 
			"SELECT SEQ_SP_ID.CURRVAL FROM DUAL";

		Connection conn = null;
		Statement stmt = null;

		try
		{
			conn = getProductInformer().getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next())
			{
				result = rs.getInt(1);
				logger.debug("max id:" +
						result);
			}
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					throw new StoreException(e);
				}
			}
		}

		return result;
	}

	/**
	 * Overwrites every column of the row whose SP_ID equals id and returns the JDBC update count,
	 * so 0 means no such row. Parameters 1 to 8 follow the SET clause in order, and 9 is the WHERE
	 * id.
	 */
	public int updateSpecialPlan(int id, int programNumber, String application, int attributeId, String textValue, Number minValue, Number maxValue, String plan, int sort) throws StoreException
	{
		int result = -1;

		String sql = "UPDATE " + 
			TABLE_NAME + 
			" SET " + 
			COLUMN_PROGRAMNUMBER + " = ?" +
			", " +
			COLUMN_APP + " = ?" + 
			", " + 
			COLUMN_PLAN + " = ?" + 
			", " +
			COLUMN_ATTRIBUTE + " = ?" +
			", " +
			COLUMN_TEXT_VALUE + " = ?" +
			", " +
			COLUMN_MIN_VALUE + " = ?" +
			", " +
			COLUMN_MAX_VALUE + " = ?" +
			", " +
			COLUMN_SORT + " = ? " +
			" WHERE " + 
			COLUMN_ID + " = ?";

		PreparedStatement ps = null;

		try
		{
			Connection conn = getProductInformer().getConnection();
			ps = conn.prepareStatement(sql);
			
			ps.setInt(1, programNumber);
			ps.setString(2, application);
			ps.setString(3, plan);
			
			// attributeId 0 means the plan has no attribute. The attribute, text, min and max
			// columns are then all stored as NULL, whatever values were passed.
			// getDefaultSpecialPlanByLineAndApplciation finds such a row by SP_ATTRIBUTE IS NULL.
			if( attributeId == 0 )
			{
				ps.setNull(4, Types.INTEGER);
				ps.setNull(5, Types.VARCHAR);
				ps.setNull(6, Types.NUMERIC);
				ps.setNull(7, Types.NUMERIC);
			}else
			{
				ps.setInt(4, attributeId);
				
				// Blank or whitespace-only text is stored as NULL rather than as an empty string.
				if( textValue == null || textValue.trim().equals("") )
				{
					ps.setNull(5, Types.VARCHAR);
				}else
				{
					ps.setString(5, textValue);
				}
				if( minValue == null )
				{
					ps.setNull(6, Types.NUMERIC);
				}else
				{
					ps.setDouble(6, minValue.doubleValue());
				}
				if( maxValue == null )
				{
					ps.setNull(7, Types.NUMERIC);
				}else
				{
					ps.setDouble(7, maxValue.doubleValue());
				}
			}
			ps.setInt(8, sort);
			ps.setInt(9, id);	
			
			result = ps.executeUpdate();

			logger.debug("result:" + 
				result);
			
			// Commits only after the update has run. On an SQLException the shared connection is
			// rolled back instead and the error is rethrown as a StoreException.
			commit();
		}catch (SQLException e)
		{
			rollback();
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (SQLException e)
			{
				throw new StoreException(e);
			}
		}

		return result;
	}

	
	/**
	 * Inserts a row and returns it re-read from the table. The column list puts the plan before
	 * the application, unlike updateSpecialPlan, so the placeholder numbers differ between the two
	 * methods. No id is supplied here.
	 */
	public SpecialPlan insertSpecialPlan(int programNumber, String plan, int attributeId, String textValue, Number minValue, Number maxValue, String application, int sort) throws StoreException
	{
		SpecialPlan result = null;

		String sql = "INSERT INTO " + 
			TABLE_NAME + 
			" ( " + 
			COLUMN_PROGRAMNUMBER + 
			",  " + 
			COLUMN_PLAN + 
			",  " + 
			COLUMN_ATTRIBUTE +
			",  " +
			COLUMN_TEXT_VALUE +
			",  " +
			COLUMN_MIN_VALUE +
			",  " +
			COLUMN_MAX_VALUE +
			",  " +
			COLUMN_APP + 
			",  " + 
			COLUMN_SORT
			+ ") " + 
			"VALUES (?,?,?,?,?,?,?,?)";

		PreparedStatement ps = null;

		try
		{
			Connection conn = getProductInformer().getConnection();
			ps = conn.prepareStatement(sql);
			
			ps.setInt(1, programNumber);
			ps.setString(2, plan);
			// Same attribute rule as in updateSpecialPlan: 0 turns the attribute, text, min and
			// max columns into NULL.
			if( attributeId == 0 )
			{
				ps.setNull(3, Types.INTEGER);
				ps.setNull(4, Types.VARCHAR);
				ps.setNull(5, Types.NUMERIC);
				ps.setNull(6, Types.NUMERIC);
			}else
			{
				ps.setInt(3, attributeId);
				
				if( textValue == null || textValue.trim().equals("") )
				{
					ps.setNull(4, Types.VARCHAR);
				}else
				{
					ps.setString(4, textValue);
				}
				if( minValue == null )
				{
					ps.setNull(5, Types.NUMERIC);
				}else
				{
					ps.setDouble(5, minValue.doubleValue());
				}
				if( maxValue == null )
				{
					ps.setNull(6, Types.NUMERIC);
				}else
				{
					ps.setDouble(6, maxValue.doubleValue());
				}
			}
			ps.setString(7, application);
			ps.setInt(8, sort);
			
			ps.executeUpdate();
			
			// The new row is located through SEQ_SP_ID.CURRVAL, which only holds a value once the
			// sequence has been advanced in this session. The lookup also runs before the commit,
			// so it relies on reading through the same connection that made the insert.
			result = (SpecialPlan) getById(getMaxId());
			
			logger.debug("result:" + 
				result);
			
			// If the insert or the re-read throws an SQLException, nothing is committed and the
			// rollback below undoes the insert.
			commit();
		}catch (SQLException e)
		{
			rollback();
			logger.error(e.getMessage(), e);
			
			throw new StoreException(e);
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (SQLException e)
			{
				throw new StoreException(e);
			}
		}

		return result;
	}

	public List getSpecialPlans() throws StoreException
	{
		return getAll();
	}


	public List getSpecialPlans(boolean refresh) throws StoreException
	{
		return getAll(refresh);
	}
	
	public SpecialPlan getSpecialPlanById(int id) throws StoreException
	{
		return (SpecialPlan) getById(id);
	}
	
	
	/**
	 * Returns every plan for the given program number and application, including the one with no
	 * attribute. The query has no ORDER BY, so the order is whatever the database returns. The
	 * method only reads, so it neither commits nor rolls back.
	 */
	public List getSpecialPlansByLineAndApplciation(int line, String application) throws StoreException
	{
		List results = new LinkedList();
		
		PreparedStatement ps = null;
		
		Connection conn = null;

		String sql = 
			"SELECT * FROM " + 
			TABLE_NAME +  
			" WHERE " +
			COLUMN_PROGRAMNUMBER +
			" = ?" +
			" AND " + 
			COLUMN_APP + 
			" = ?";
		
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			
			ps.setInt(1, line);
			ps.setString(2, application);
			
			ResultSet rs = ps.executeQuery();
			
			while( rs.next() )
			{
				results.add(getByResultSet(rs));
			}			
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
			
			throw new StoreException(e);
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (SQLException e)
			{
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}
		
		return results;
	}
	
	
	/**
	 * @param line
	 * @param application
	 * @return the plan of the line and application that has no attribute, or null
	 * @throws StoreException
	 */
	public SpecialPlan getDefaultSpecialPlanByLineAndApplciation(int line, String application) throws StoreException
	{
		SpecialPlan result = null;
		
		PreparedStatement ps = null;
		
		Connection conn = null;

		String sql = 
			"SELECT * FROM " + 
			TABLE_NAME +  
			" WHERE " +
			COLUMN_PROGRAMNUMBER +
			" = ?" +
			" AND " + 
			COLUMN_APP + 
			" = ?" +
			" AND " + 
			COLUMN_ATTRIBUTE + 
			" IS NULL";
		
		try
		{
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			
			ps.setInt(1, line);
			ps.setString(2, application);
			
			ResultSet rs = ps.executeQuery();
			
			// If more than one attribute-less row matches, only the first one returned is used. If
			// none matches, the result stays null.
			if( rs.next() )
			{
				result = (SpecialPlan) getByResultSet(rs);
			}			
		}
		catch(SQLException e)
		{
			logger.error(e.getMessage(), e);
			
			throw new StoreException(e);
		}
		finally
		{
			try
			{
				if (ps != null)
				{
					ps.close();
				}
			}
			catch (SQLException e)
			{
				logger.error(e.getMessage(), e);
				throw new StoreException(e);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Hands out the ProductInformer's connection itself. The methods here close only their
	 * statements and never this connection.
	 */
	public Connection getConnection()
	{
		return getProductInformer().getConnection();
	}
	
	
	
	/**
	 * The program number stands in as the description column for the shared AbstractManager logic.
	 */
	public String getDescriptionColumnName()
	{
		return COLUMN_PROGRAMNUMBER;
	}

	public String getIdColumnName()
	{
		return COLUMN_ID;
	}

	/**
	 * Returns null, so the rows are not grouped under any parent column.
	 */
	public String getParentColumnName()
	{
		return null;
	}

	/**
	 * SP_SORT is the column that the inherited moveUp, moveDown and moveTo reorder.
	 */
	public String getSortColumnName()
	{
		return COLUMN_SORT;
	}

	public String getTableName()
	{
		return TABLE_NAME;
	}

	public boolean isDeletable(int id)
	{
		throw new IllegalStateException("Pat didn't do his job!");
	}

	/**
	 * Returns true for every id, so any plan may be edited.
	 */
	public boolean isEditable(int id)
	{
		return true;
	}

	
	/**
	 * Passes -1 to delete, as getNextSortValue does for getNextOrderForNewEntity.
	 */
	public void delete(int id) throws StoreException
	{		
		delete(id, -1);
	}

	
	/**
	 * Narrows the inherited move to SpecialPlan arguments. It moves the plan one place up in
	 * SP_SORT order.
	 */
	public void moveUp(SpecialPlan mobilePlan) throws StoreException
	{
		super.moveUp(mobilePlan);
	}

	
	
	public void moveDown(SpecialPlan mobilePlan) throws StoreException
	{
		super.moveDown(mobilePlan);
	}

	
	
	/**
	 * targetPosition is passed to AbstractManager.moveTo unchanged.
	 */
	public void moveTo(SpecialPlan mobilePlan, int targetPosition) throws StoreException
	{
		super.moveTo(mobilePlan, targetPosition);
	}

	
	
	/**
	 * The sort value for a new plan, for use as the sort argument of insertSpecialPlan. The -1
	 * argument matches the one delete passes.
	 */
	public int getNextSortValue() throws StoreException
	{
		return super.getNextOrderForNewEntity(-1);
	}
	
	
	/** 
	 * Commit wrapper 
	 * @throws StoreException
	 */
	public void commit() throws StoreException
	{
		// Commits the shared connection, so work done there by other callers is committed along
		// with this manager's.
		getProductInformer().commitConnection();
	}
	/** 
	 * Rollback wrapper
	 * @throws StoreException
	 */
	public void rollback() throws StoreException
	{
		getProductInformer().rollbackConnection();
	}


	public ProductInformer getProductInformer()
	{
		return productInformer;
	}

	
	public void setProductInformer(ProductInformer productInformer)
	{
		this.productInformer = productInformer;
	}

	/**
	 * Like getSpecialPlansByLineAndApplciation, but leaves out the attribute-less default row and
	 * orders the rest by SP_SORT, so the list follows the order set through moveUp, moveDown and
	 * moveTo.
	 */
	public List getOtherSpecialPlansByLineAndAttribute(int line, String application) throws StoreException
	{List otherSpecialPlans = new LinkedList();
	
	PreparedStatement ps = null;
	
	Connection conn = null;

	String sql = 
		"SELECT * FROM " + 
		TABLE_NAME +  
		" WHERE " +
		COLUMN_PROGRAMNUMBER +
		" = ? AND " + 
		COLUMN_APP + 
		" = ? AND " +
		COLUMN_ATTRIBUTE + 
		" IS NOT NULL ORDER BY " +
		COLUMN_SORT;
	
	try
	{
		conn = getConnection();
		ps = conn.prepareStatement(sql);
		
		ps.setInt(1, line);
		ps.setString(2, application);
		
		// The ResultSet is not closed on its own and is read only while ps is still open.
		ResultSet rs = ps.executeQuery();
		
		while( rs.next() )
		{
			otherSpecialPlans.add((SpecialPlan)getByResultSet(rs));
		}			
	}
	catch(SQLException e)
	{
		logger.error(e.getMessage(), e);
		
		throw new StoreException(e);
	}
	finally
	{
		try
		{
			if (ps != null)
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		}
	}
	
	return otherSpecialPlans;
	}

}

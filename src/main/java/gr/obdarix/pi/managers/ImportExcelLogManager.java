/*
 * Reads and writes rows of the IMPORT_XLS_LOG table, where each row records one spreadsheet
 * import: a filename, import and update timestamps, a status code and a username. Every method
 * gets its connection from the ProductInformer passed to the constructor or setter, and
 * getByResultSet turns the current row of any query into an ImportExcelLog. The read methods never
 * commit. create, delete and the plain update methods commit on success and roll back on failure,
 * while the ForTrans variants leave both to the caller. Only statements are closed here; the
 * connection itself is left to the ProductInformer.
 */
package gr.obdarix.pi.managers;

import gr.obdarix.pi.ImportExcelLog;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * @see gr.obdarix.pi.ImportExcelLog
 */
public class ImportExcelLogManager
{
   /**
    * The logger for this class
    */
   private static final Logger logger = Logger.getLogger(ImportExcelLogManager.class);

   /**
    * The STATUS of importation process
    */
   public final static int STATUS_IMPORT_RUNNING = 1; 
   public final static int STATUS_IMPORT_ERROR = 2; 
   /**
    * STATUS_IMPORT_SUCCESS is the only code the queries below filter on; getLastPending and
    * getPendingImportExceptThis treat rows holding it as pending imports.
    */
   public final static int STATUS_IMPORT_SUCCESS = 3; 
   public final static int STATUS_RUNNING = 4; 
   public final static int STATUS_COMPLETE_SUCCESS = 5; 
   public final static int STATUS_COMPLETE_ERROR = 6; 

   /**
    * May be null after construction or setProductInformer(null); every method reaches it through
    * getProductInformer, which then throws StoreException instead of failing later.
    */
   private ProductInformer pi;
   public ImportExcelLogManager (ProductInformer pi)
   {
      this.pi = pi;
   }

   /**
    * Maps the row the cursor currently points at, so the caller must already have called
    * rs.next(). Never returns null, and getInt turns a SQL NULL in IXL_ID or IXL_STATUS into 0.
    */
   public ImportExcelLog getByResultSet(ResultSet rs)
         throws SQLException
   {
      ImportExcelLog importExcelLog = new ImportExcelLog();
      importExcelLog.setId( rs.getInt("IXL_ID"));
      importExcelLog.setFilename( rs.getString("IXL_FILENAME"));
      importExcelLog.setImportDate( rs.getTimestamp("IXL_IMPORTDATE"));
      importExcelLog.setUpdateDate( rs.getTimestamp("IXL_UPDATEDATE"));
      importExcelLog.setStatus( rs.getInt("IXL_STATUS"));
      importExcelLog.setUsername( rs.getString("IXL_USERNAME"));
      return importExcelLog;
   }

   /**
    * Deletes the log entry of a pending import
    */
   public int cancelPendingImport(int xlsId) throws StoreException
   {
      // executeUpdate either returns or throws, so the -1 is never returned. The result is the
      // number of deleted rows: 0 for an unknown id, otherwise the matched count. The delete is
      // not committed here, unlike delete(int).
      int result = -1;
      PreparedStatement stm = null;
      Connection conn = null;
      String sql = 
           "DELETE FROM IMPORT_XLS_LOG "+
           "WHERE IXL_ID = ?";
      try
      {
         conn = getProductInformer().getConnection(); 
         stm = conn.prepareStatement( sql );
         stm.setInt(1, xlsId ); 
         result = stm.executeUpdate();  
      }
      catch (SQLException e)
      {
         // The finally block still closes the statement; if that close also fails, its
         // StoreException replaces this one.
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try 
         {
            if (stm != null)
               stm.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }
    
   public List getAll()
      throws StoreException
   {
      // Rows come back in whatever order the database returns them, since there is no ORDER BY. An
      // empty table gives an empty list, not null. Closing the statement in finally also closes
      // its result set.
      List results = new ArrayList();
      PreparedStatement stm = null;
      Connection conn = null;
      String sql = "SELECT * FROM IMPORT_XLS_LOG";
      try
      {
         conn = getProductInformer().getConnection(); 
         stm = conn.prepareStatement( sql );
         ResultSet rs = stm.executeQuery(); 
         while( rs.next() )
            results.add( getByResultSet(rs) );
      }
      catch (SQLException e)
      {
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try 
         {
            if (stm != null)
               stm.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return results;
   }

   public ImportExcelLog getById( int id)
      throws StoreException 
   {
      // Stays null when no row has this id; only the first matching row is read.
      ImportExcelLog result = null;
      PreparedStatement ps = null;
      Connection conn = null;
      String sql =  
         "SELECT * FROM IMPORT_XLS_LOG "+ 
         "WHERE IXL_ID = ?"; 
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ps.setInt(1, id ); 
         ResultSet rs = ps.executeQuery(); 
         if( rs.next() )
            result = getByResultSet(rs);
      }
      catch (SQLException e)
      {
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }

   /**
    * Get the last successful import pending as status
    * @return the latest import data that returned with SUCCESS file parsing
    * @throws StoreException
    */
   public ImportExcelLog getLastPending()
      throws StoreException 
   {
      ImportExcelLog result = null;
      PreparedStatement ps = null;
      Connection conn = null;
      // The subquery finds the latest import date among status-3 rows, and the outer query picks
      // the status-3 rows with that date. Example: A (status 3, 10:00), B (status 3, 11:00), C
      // (status 1, 12:00) gives MAX = 11:00, so B is returned. With no status-3 rows, MAX is NULL,
      // nothing matches, and the method returns null. If several rows share the latest date, the
      // first one returned is used.
      String sql =  
         "SELECT * FROM IMPORT_XLS_LOG "+ 
         " WHERE IXL_IMPORTDATE = "+ 
         "   ( "+
         "  SELECT "+
         "     MAX(IXL_IMPORTDATE) "+  
         "   FROM IMPORT_XLS_LOG "+
         "   WHERE "+
         "   IXL_STATUS = "+ ImportExcelLogManager.STATUS_IMPORT_SUCCESS +
         "   ) "+
         " AND IXL_STATUS = "+ ImportExcelLogManager.STATUS_IMPORT_SUCCESS; 
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ResultSet rs = ps.executeQuery(); 
         if( rs.next() )
            result = getByResultSet(rs);
      }
      catch (SQLException e)
      {
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }

   public List getPendingImportExceptThis(ImportExcelLog importExcelLog)
      throws StoreException 
   {
      List result = new LinkedList();
      PreparedStatement ps = null;
      Connection conn = null;
      // Lists every status-3 row except the one whose id matches the argument, which must not be
      // null because getId is called on it.
      String sql =  
         "SELECT * FROM IMPORT_XLS_LOG "+ 
         " WHERE  IXL_STATUS = "+ ImportExcelLogManager.STATUS_IMPORT_SUCCESS +" AND "+  
         "  IXL_ID != ? ";
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ps.setInt(1, importExcelLog.getId()); 
         ResultSet rs = ps.executeQuery(); 
         while( rs.next() )
         {
            ImportExcelLog iel = getByResultSet(rs);
            if (iel != null)
               result.add(iel);
         }
      }
      catch (SQLException e)
      {
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try 
         {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      return result;
   }

   /**
    * Fetches the current value of the ID sequence
    * @return the current sequence value, or -1 if none was returned
    * @throws StoreException
    */
   private int getMaxId()
      throws StoreException 
   {
      // Oracle defines CURRVAL per session, and only after NEXTVAL has run in that session. The
      // query therefore yields a value only on the same connection after the sequence was advanced
      // there. create calls it right after its insert.
      int result = -1;
      PreparedStatement ps = null;
      Connection conn = null;
      String sql =  
         "SELECT SEQ_IXL_ID.CURRVAL FROM DUAL"; 
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ResultSet rs = ps.executeQuery(); 
         if( rs.next() )
            result = rs.getInt(1);
      }
      catch (SQLException e)
      {
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }

   public ImportExcelLog create(String filename, int status, Date updateDate)
      throws StoreException 
   {
      ImportExcelLog result = null;
      PreparedStatement ps = null;
      Connection conn = null;
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // IXL_IMPORTDATE is filled by the database clock (localtimestamp), not from Java. IXL_ID is
      // not in the column list, so its value comes from the database side.
      String sql =  
         "INSERT INTO IMPORT_XLS_LOG "+
         "( IXL_IMPORTDATE, "+ 
         " IXL_FILENAME, "+
         " IXL_STATUS, "+
         " IXL_UPDATEDATE, "+
         " IXL_USERNAME)   VALUES (localtimestamp, ?, ?, ?, ?)"; 
      logger.debug(sql +" update: "+ updateDate);
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ps.setString(1, filename ); 
         ps.setInt(2, status ); 
         // updateDate must not be null.
         ps.setTimestamp(3, new Timestamp(updateDate.getTime())); 
         // The username is taken from the ProductInformer's current user at insert time; update
         // never changes it afterwards.
         ps.setString(4, pi.getUser().getUserName()); 
         ps.executeUpdate(); 

         // The new row is read back by the sequence's current value before committing, because the
         // same connection sees its own uncommitted insert. If getMaxId finds nothing, getById(-1)
         // matches no row and result stays null.
         result = getById(getMaxId());
         getProductInformer().commitConnection();
      }
      catch (StoreException e)
      {
         getProductInformer().rollbackConnection();
         throw e;
      }
      catch (SQLException e)
      {
         getProductInformer().rollbackConnection();
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }

   /**
    * Same as update, but it neither commits nor rolls back. The caller must end the transaction on
    * the shared connection.
    */
   public int updateForTrans( int id, 
      Date importDate, 
      String filename, 
      int status, 
      Date updateDate)
   throws StoreException 
   {
      return update( id, 
         importDate, 
         filename, 
         status, 
         updateDate,
         true);
   }

   /**
    * Commits on its own as soon as the row is changed.
    */
   public int update( int id, 
      Date importDate, 
      String filename, 
      int status, 
      Date updateDate)
   throws StoreException 
   {
      return update( id, 
         importDate, 
         filename, 
         status, 
         updateDate,
         false);
   }

   /**
    * All four columns are overwritten, so callers must pass the current values of the fields they
    * keep, as updateStatus does. importDate and updateDate must not be null. Returns the number of
    * changed rows, which is 0 for an unknown id.
    */
   public int update( int id, 
      Date importDate, 
      String filename, 
      int status, 
      Date updateDate,
      boolean usedInTrans)
   throws StoreException 
   {
      int result = -1;
      PreparedStatement ps = null;
      Connection conn = null;
      String sql =  
         "UPDATE IMPORT_XLS_LOG SET "+ 
         "  IXL_IMPORTDATE = ?, "+ 
         "  IXL_FILENAME = ?, "+ 
         "  IXL_STATUS = ?, "+ 
         "  IXL_UPDATEDATE = ? "+ 
         "WHERE "+ 
         "  IXL_ID = ?"; 
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ps.setTimestamp(1, new Timestamp(importDate.getTime()) ); 
         ps.setString(2, filename ); 
         ps.setInt(3, status ); 
         ps.setTimestamp(4, new Timestamp(updateDate.getTime()) ); 
         ps.setInt(5, id ); 
         result = ps.executeUpdate();  
         // When usedInTrans is true, the commit, and on failure the rollback, are left to the
         // caller so this change can join a larger transaction.
         if (!usedInTrans)
            getProductInformer().commitConnection();
      }
      catch (SQLException e)
      {
         if (!usedInTrans)
            getProductInformer().rollbackConnection();
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try { 
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }

   /**
    * Rewrites the status and also writes back the object's import date, filename and update date.
    * An outdated object therefore overwrites newer values in those columns.
    */
   public int updateStatus(ImportExcelLog importExcelLog, int status)
      throws StoreException
   {
      return update( importExcelLog.getId(), 
            importExcelLog.getImportDate(), 
            importExcelLog.getFilename(), 
            status, 
            importExcelLog.getUpdateDate());
   }

   public int updateStatusForTrans(ImportExcelLog importExcelLog, int status)
      throws StoreException
   {
      return updateForTrans( importExcelLog.getId(), 
            importExcelLog.getImportDate(), 
            importExcelLog.getFilename(), 
            status, 
            importExcelLog.getUpdateDate());
   }

   /**
    * Commits at once and rolls back on a SQL failure. Returns the deleted row count, 0 for an
    * unknown id.
    */
   public int delete( int id)
      throws StoreException 
   {
      int result = -1;
      PreparedStatement ps = null;
      Connection conn = null;
      String sql =  
         "DELETE FROM IMPORT_XLS_LOG WHERE IXL_ID = ?"; 
      try
      {
         conn = getProductInformer().getConnection(); 
         ps = conn.prepareStatement( sql );
         ps.setInt(1, id ); 
         result = ps.executeUpdate();  
         getProductInformer().commitConnection();
      }
      catch (SQLException e)
      {
         getProductInformer().rollbackConnection();
         logger.error(e.getMessage(), e);
         throw new StoreException( e );
      }
      finally
      {
         try 
         {
            if (ps != null)
               ps.close();
         }
         catch (SQLException e)
         {
            logger.error(e.getMessage(), e);
            throw new StoreException( e );
         }
      }
      
      return result;
   }
    
   public void setProductInformer( ProductInformer pi) 
   {
      this.pi = pi;
   }
   
   /**
    * The single null guard every method goes through before touching the database.
    */
   private ProductInformer getProductInformer() throws StoreException 
   {
      if (this.pi == null)
         throw new StoreException("ProductInformer object is null");
      return this.pi;
   }
   
   /**
    * Hands out the ProductInformer's connection, the same one every method here uses, so work done
    * on it shares their transaction.
    */
   public Connection getConnection()
      throws StoreException 
   {
      return getProductInformer().getConnection();
   }

}

/*
 * Wraps one row of the articles table joined with its category as an article object, and loads the
 * article's attached binaries on demand. The constructor copies columns from a result set
 * positioned by the caller, including the CLOB body and a category object built from the same row.
 * update writes the category and an optional thumbnail id, passes the remaining fields to the
 * parent's updateExt, then commits the shared connection. getBinaries and getImages split the
 * article's ESHOPBINARIES rows by whether their content type is image/jpeg, and each caches its
 * list after its first successful load.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

public class EshopExtArticle extends EshopArticle {
	private static final Logger logger = Logger.getLogger(EshopExtArticle.class);
	/**
	 * Category id of the article, set from AR_CATEGORY and changed again only after a successful
	 * update.
	 */
	int category;
	/**
	 * Id of the ESHOPBINARIES row used as thumbnail; getThumbBinary looks the row up by this
	 * value.
	 */
	int thumb;
	/**
	 * Non-JPEG binaries, null until getBinaries loads them; nothing in this class clears the list
	 * afterwards.
	 */
	private List binaries;
	/**
	 * JPEG binaries, null until getImages loads them, cached in the same way as binaries.
	 */
	private List images;
	EshopArticleCategory articleCategory;

	 public EshopArticleCategory getArticleCategory() {
			return articleCategory;
		}
		public void setArticleCategory(EshopArticleCategory articleCategory) {
			this.articleCategory = articleCategory;
		}
	 
	/**
	 * The row must come from a query that joins ARTICLECATEGORIES, because the category object is
	 * built from the same row, and rs must be an Oracle result set because of the cast to
	 * OracleResultSet below.
	 */
	public EshopExtArticle(ProductInformer pi, ResultSet rs) throws SQLException, StoreException{
		setPi(pi);
		setId(rs.getInt("AR_ID"));
		setActive(rs.getBoolean("AR_ACTIVE"));
		setShortDescription(rs.getString("AR_SUBJECT"));
		setTitle(rs.getString("AR_TITLE"));
		setThumb(rs.getInt("AR_THUMB"));
		EshopArticleCategory ac = new EshopArticleCategory(pi,rs);
		setArticleCategory(ac);
		// A null CLOB leaves the description unset; otherwise the whole text is read, starting at
		// position 1 because CLOB offsets are one-based.
		CLOB clob = ((OracleResultSet) rs).getCLOB("AR_CTEXT");
		if (clob !=null)
			setDescription(clob.getSubString(1,(int)clob.length()));
		setDate(rs.getDate("AR_DATETIME"));
		setCategory(rs.getInt("AR_CATEGORY"));
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int categoryId) {
		this.category=categoryId;
	}



	public void update(String title,String shortDescription,String description,boolean active, List binaries, int category, int thumbBinary) throws StoreException {
		try {
			StringBuffer sql=new StringBuffer(" update articles set AR_CATEGORY = ?");
			// A thumbBinary of 0 leaves AR_THUMB as stored; any other value is written into the
			// statement text.
			if (thumbBinary!=0) 
				sql.append(new StringBuffer(",AR_THUMB=").append(thumbBinary).toString());
			sql.append(" where AR_ID = ?");
			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());

			try {
				ps.setInt(1,category);
				ps.setInt(2,getId());
				ps.executeUpdate();
			} finally {
				ps.close();
			}

			// The category field is changed only after these calls and the commit is the last
			// step, so a SQLException anywhere in this block rolls the transaction back and leaves
			// the field unchanged.
			super.updateExt(title,shortDescription, description, active, binaries, category);
			
			this.category=category;
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);		
		}
	}

	
	public List getBinaries() throws StoreException {
		
		// The list is kept only after a successful load, so a failed load is retried on the next call.
		if (binaries==null) {
			List loaded = new LinkedList();
			try {
				String sql ="SELECT * FROM ESHOPBINARIES WHERE EB_ARTICLE = ? AND EB_CTYPE!=? ";
				PreparedStatement ps = pi.getConnection().prepareStatement(sql);
				
				try {
					ps.setInt(1,getId());
					ps.setString(2,"image/jpeg");
					ResultSet rs=ps.executeQuery();
					while (rs.next()) {
						EshopBinary eb = new EshopBinary(pi,rs);
						loaded.add(eb);
					}
					binaries = loaded;
				} finally {
					ps.close();
				}
			} catch(SQLException e) {
				logger.debug(Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			}
		}

		return binaries;		
	}

	/**
	 * Queries on every call and never throws: a missing row and a SQLException, which is logged at
	 * debug level, both give null.
	 */
	public EshopBinary getThumbBinary() {
		EshopBinary eb=null;		
			try {
					PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ESHOPBINARIES WHERE EB_ID = ?");
					try {
						ps.setInt(1,getThumb());
						ResultSet rs=ps.executeQuery();
						if (rs.next())
							eb= new EshopBinary(pi,rs);
					} finally {
						ps.close();
					}
			} catch(SQLException e) {
				logger.debug(Tools.getStackTraceAsString(e));
			}

		return eb;
	}
	
	/**
	 * Caches in the same way as getBinaries, but keeps only rows whose content type is exactly
	 * image/jpeg.
	 */
	public List getImages() throws StoreException {
		if (images==null) {
			List loaded = new LinkedList();
			try {
				String sql ="SELECT * FROM ESHOPBINARIES WHERE EB_ARTICLE = ? AND EB_CTYPE=?";
				logger.debug("SELECT * FROM ESHOPBINARIES WHERE EB_ARTICLE = ? AND EB_CTYPE=?");
				PreparedStatement ps = pi.getConnection().prepareStatement(sql);
				try {
					ps.setInt(1,getId());
					ps.setString(2,"image/jpeg");
					ResultSet rs=ps.executeQuery();
					while (rs.next()) {
						EshopBinary eb = new EshopBinary(pi,rs);
						loaded.add(eb);
					}
					images = loaded;
				} finally {
					ps.close();
				}
			} catch(SQLException e) {
				logger.debug(Tools.getStackTraceAsString(e));
				throw new StoreException(e);
			}
		}

		return images;		
	}


	public int getThumb() {
		return thumb;
	}

	public void setThumb(int thumb) {
		this.thumb = thumb;
	}

}

/*
 * Base for article rows in ARTICLES, with lazily loaded attachments kept in ESHOPBINARIES. Each
 * writing method runs its statements on the ProductInformer's connection and commits; on failure
 * it rolls back and throws StoreException. Text bodies go into an Oracle CLOB and attachment
 * content into a BLOB: the row is first written with an empty locator, then that locator is
 * fetched and written into. The attachment list and the image are cached on first read, and none
 * of the insert or delete methods update those caches.
 */
package gr.obdarix.pi;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

import org.apache.log4j.Logger;

public abstract class EshopArticle {
	
	private static final Logger logger = Logger.getLogger(EshopArticle.class);
	public static final int NEW	= 1;
	public static final int ADVERTISMENT = 2;
	public static final int EXT_ARTICLE = 3; 
	public static final int STATIC_PAGE = -1;
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a lock on
	 * itself, as in getFormatedDate.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); 
	
	ProductInformer pi;

	private int id;
	private String title;
	private String shortDescription;
	private String description;
	private boolean active;
	private List binaries;
	private EshopBinary imageBinary;
	private Date date;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The list is cached on the first call whatever withImage is, so the flag matters only then.
	 * For example, calling getBinariesWithoutImage first and then getBinaries returns the list
	 * without the EB_TYPE 1 rows both times. After an SQLException, the cache keeps the empty or
	 * partial list.
	 */
	private List getBinaries(boolean withImage) throws StoreException	{
		if (binaries == null) {
			binaries = new LinkedList();
			try	{
				String sql = "SELECT * FROM ESHOPBINARIES WHERE EB_ARTICLE = ? ";
				if(!withImage)	{
					sql += " AND EB_TYPE <> 1"; 
				}
				PreparedStatement ps = pi.getConnection().prepareStatement(sql);
				try {
					ps.setInt(1, id);
					ResultSet rs = ps.executeQuery();
					while(rs.next()) {
						EshopBinary eb = new EshopBinary(pi, rs);
						binaries.add(eb);
					}
				} finally {
					ps.close();
				}
			} catch(SQLException e) {
				throw new StoreException(e);
			}
		}
		return binaries;
		
	}
	
	public List getBinaries() throws StoreException	{
		return getBinaries(true);
	}
	
	
	public List getBinariesWithoutImage() throws StoreException	{
		return getBinaries(false);
	}
	
	
	
	/**
	 * When several rows match, the last one read is kept. When none match, the result is null and
	 * is not cached, so each call queries again.
	 */
	public EshopBinary getImageBinary() throws StoreException {
		if(imageBinary == null) {
			try	{
				PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ESHOPBINARIES WHERE EB_ARTICLE = ? AND EB_TYPE = ?");
				try {
					ps.setInt(1, id);
					ps.setInt(2, EshopBinary.ARTICLE_TYPE);
					ResultSet rs = ps.executeQuery();
					while(rs.next()) {
						imageBinary = new EshopBinary(pi, rs);
					}
				} finally {
					ps.close();
				}
			} catch(SQLException e) {
				throw new StoreException(e);
			}
		}	
		return imageBinary;
	}

	
	/**
	 * Reads SEQ_EB_ID.CURRVAL to learn the new row's id, which requires the insert to have drawn
	 * from that sequence in this session. The content is then streamed in through updateBlob, and
	 * only after that is the connection committed. Any exception along the way rolls the
	 * connection back and is wrapped in StoreException.
	 */
	public EshopBinary insertBinary(String filename, int type, String contentType, InputStream is) throws StoreException {
		try	{
			PreparedStatement psIns = pi.getConnection().prepareStatement("INSERT INTO ESHOPBINARIES (EB_ARTICLE, EB_NAME, EB_TYPE, EB_CTYPE, EB_CONTENT) VALUES (?, ?, ?, ?, EMPTY_BLOB())");
			psIns.setInt(1, id);
			psIns.setString(2, filename);
			psIns.setInt(3, type);
			psIns.setString(4, contentType);
			psIns.executeUpdate();
			psIns.close();

			PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_EB_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();
			rs.next();		
			int binId  = rs.getInt(1);
			psSelectId.close();
			logger.debug("binId = " + binId);
			EshopBinary eBinary = new EshopBinary(binId);
			eBinary.setArticleId(id);
			eBinary.setArticleImage(type == EshopBinary.ARTICLE_TYPE);
			eBinary.setContentType(contentType);
			eBinary.setName(filename);
			eBinary.setPi(pi);
			eBinary.updateBlob(is);
			pi.commitConnection();
			return eBinary;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Stores the file with the article image type. An earlier image is not removed, and
	 * getImageBinary keeps the last matching row it reads.
	 */
	public EshopBinary insertImage(String filename, String contentType, InputStream is) throws StoreException {
			return insertBinary(filename, EshopBinary.ARTICLE_TYPE, contentType, is);
	}

	public void setBinaries(List binaries) {
		this.binaries = binaries;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ProductInformer getPi() {
		return pi;
	}

	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}

	public Date getDate() {
		return date;
	}
	
	public String getFormatedDate() {
		synchronized (sdf) {
			return sdf.format(date);
		}
	}

	public void setDate(Date date) {
		this.date = date;
	}


     /**
      * Matches on both the binary id and this article, so an id that belongs to another article
      * deletes nothing.
      */
     public void deleteBinaryFromArticle(int binaryId) throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("delete from ESHOPBINARIES where EB_ID = ? and EB_ARTICLE = ?");
			ps.setInt(1, binaryId);
			ps.setInt(2, this.id);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
     }


     /**
      * Removes the rows with EB_TYPE 1, the type that getBinariesWithoutImage excludes.
      * imageBinary still holds any cached image.
      */
     public void deleteImageFromArticle() throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("delete from ESHOPBINARIES where  EB_ARTICLE = ? and EB_TYPE=1");
			ps.setInt(1, this.id);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
     }



     /**
      * Deletes every attachment of this article, the image included, and leaves the cached
      * binaries and imageBinary unchanged.
      */
     public void deleteBinariesFromArticle() throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("delete from ESHOPBINARIES where EB_ARTICLE = ?");
			ps.setInt(1, this.id);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
     }


	/**
	 * AR_CTEXT is reset to EMPTY_CLOB first so the row has a locator to write into. The row is
	 * then selected FOR UPDATE to lock it and obtain that locator before the description is
	 * streamed into it. This article's row must exist, since the locator from the select is
	 * written to directly. The fields are changed only after the writes succeed.
	 */
	public void update(String title, String shortDescription, String description, boolean active, List binaries) throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("update articles set AR_TITLE=?, AR_SUBJECT=?, AR_CTEXT=EMPTY_CLOB(), AR_ACTIVE=? where AR_ID = ?");
			ps.setString(1, title);
			ps.setString(2, shortDescription);
			ps.setBoolean(3, active);
			ps.setInt(4, this.id);
			ps.executeUpdate();
			ps.close();
			
			String sql = "SELECT AR_CTEXT FROM ARTICLES WHERE AR_ID=? FOR UPDATE";
			PreparedStatement psSelect = pi.getConnection().prepareStatement(sql);
			try {
				psSelect.setInt(1, this.id);

				ResultSet rs = psSelect.executeQuery();
				CLOB b = null;
				Writer os = null;
				while (rs.next()) {
					b = ((OracleResultSet) rs).getCLOB(1);
				}
				os = b.getCharacterOutputStream();
				try {
					os.write(description);
				} finally {
					os.close();
				}
			} finally {
				psSelect.close();
			}

			
			
			
			this.title = title;
			this.shortDescription = shortDescription;
			this.description = description;
			this.active = active;
			pi.commitConnection();
		} catch(SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		} catch (IOException ex) {
			pi.rollbackConnection();
			throw new StoreException(ex);
		}
	}
	
	/**
	 * Follows the same steps as update and also sets AR_CATEGORY. The category is written only to
	 * the table and is not kept in this object.
	 */
	void updateExt(String title, String shortDescription, String description, boolean active, List binaries, int category) throws StoreException {
		try	{
			PreparedStatement ps = pi.getConnection().prepareStatement("update articles set AR_TITLE=?, AR_SUBJECT=?, AR_CTEXT=EMPTY_CLOB(), AR_ACTIVE=?, AR_CATEGORY=? where AR_ID = ?");
			ps.setString(1, title);
			ps.setString(2, shortDescription);
			ps.setBoolean(3, active);
			ps.setInt(4, category);
			ps.setInt(5, this.id);
			ps.executeUpdate();
			ps.close();
			
			String sql = "SELECT AR_CTEXT FROM ARTICLES WHERE AR_ID=? FOR UPDATE";
			PreparedStatement psSelect = pi.getConnection().prepareStatement(sql);
			try {
				psSelect.setInt(1, this.id);

				ResultSet rs = psSelect.executeQuery();
				CLOB b = null;
				Writer os = null;
				while (rs.next()) {
					b = ((OracleResultSet) rs).getCLOB(1);
				}
				os = b.getCharacterOutputStream();
				try {
					os.write(description);
				} finally {
					os.close();
				}
			} finally {
				psSelect.close();
			}
			
			this.title = title;
			this.shortDescription = shortDescription;
			this.description = description;
			this.active = active;
			pi.commitConnection();
		} catch(SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		} catch (IOException ex) {
			pi.rollbackConnection();
			throw new StoreException(ex);
		}
	}
}

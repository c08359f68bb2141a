package gr.obdarix.pi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * One row of ESHOPBINARIES, with its content read and written as an Oracle BLOB through pi's
 * connection.
 */
public class EshopBinary {
	
	public static final int ARTICLE_TYPE = 1;
	public static final int BANNER_TYPE = 3;

	private static final Logger logger = Logger.getLogger(EshopBinary.class);

	private ProductInformer pi;
	private int id;
	private String contentType;
	private boolean isArticleImage;
	private int articleId;
	private String name;
	
	private String bannerJS;
	

	/**
	 * Leaves pi unset, so setPi must be called before any method that queries.
	 */
	public EshopBinary(int id) {
		super();
		setId(id);
	}
	
	public EshopBinary(ProductInformer pi, ResultSet rs) throws SQLException {
		setPi(pi);
		setId(rs.getInt("EB_ID"));
		setContentType(rs.getString("EB_CTYPE"));
		setArticleImage(rs.getInt("EB_TYPE") == ARTICLE_TYPE);
		setArticleId(rs.getInt("EB_ARTICLE"));
		setName(rs.getString("EB_NAME"));
	}

	/**
	 * Utility method for all binary object (mostly pictures and banners)
	 * @return The binary's id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Utility method for all binary object (mostly pictures and banners)
	 * @return The binary's name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Utility method for all binary object (mostly pictures and banners)
	 * @param name The binary's name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param id The id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the pi
	 */
	public ProductInformer getPi() {
		return pi;
	}

	/**
	 * @param pi the pi to set
	 */
	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}

	/**
	 * @return the articleId
	 */
	public int getArticleId() {
		return articleId;
	}

	/**
	 * @param articleId the articleId to set
	 */
	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() throws StoreException {
		// Loaded lazily. If no row matches, it stays null and the query repeats on every call.
		if (contentType == null) {
			try {
				PreparedStatement ps = pi.getConnection().prepareStatement(
						"select * from ESHOPBINARIES where EB_ID = ?");
				try {
					ps.setInt(1, id);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						contentType = rs.getString("EB_CTYPE");
					}
				} finally {
					ps.close();
				}
			} catch (SQLException e) {
				throw new StoreException(e);
			}
		}
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the isArticleImage
	 */
	public boolean isArticleImage() {
		return isArticleImage;
	}

	/**
	 * @param isArticleImage the isArticleImage to set
	 */
	public void setArticleImage(boolean isArticleImage) {
		this.isArticleImage = isArticleImage;
	}
	
	public void write(OutputStream out) throws StoreException {
		
		try {
	
			// get the actual blob data of the slide and generate a stream from it
			BLOB b = getBlob();
			// If no row exists, getBlob returns null and the resulting exception reaches the
			// caller as a StoreException through the general catch.
			byte[] buf = new byte[b.getBufferSize()];
			logger.debug("Buffer size: " + buf.length);
			
			int bytesRead = 0;
			InputStream is = b.binaryStreamValue();
			try {
				while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
					logger.debug("read " + bytesRead + " bytes");
					out.write(buf,0,bytesRead);
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}
	
	private BLOB getBlob() throws SQLException {
		
		// prepare select SQL to get the actual file image data from the database
		Connection conn = pi.getConnection();
		PreparedStatement ps = conn.prepareStatement("SELECT EB_CONTENT from ESHOPBINARIES where EB_ID = ?");
		BLOB b = null;
		try {
			ps.setInt(1, id);
			
			// get the blob from the first row of the result set, if any
			OracleResultSet rs = (OracleResultSet)ps.executeQuery();
			if (rs.next()) {
				b = rs.getBLOB(1);
			}
		} finally {
			ps.close();
		}
		return b;
	}
	
	public void updateBlob(InputStream stream) throws SQLException, IOException, StoreException {
		
		Connection conn = pi.getConnection();
		// FOR UPDATE locks the row, which Oracle requires before writing through the BLOB locator.
		// Nothing is committed here, so the caller must commit.
		PreparedStatement ps = conn.prepareStatement("SELECT EB_CONTENT FROM ESHOPBINARIES WHERE EB_ID = ? FOR UPDATE");
		ps.setInt(1, id);
		OracleResultSet rs = (OracleResultSet)ps.executeQuery();
		BLOB b = null;
		if (rs.next()) {
			b = rs.getBLOB(1);
		}
		// Throws only after closing the statement, so no statement is left open.
		if (b == null) {
			ps.close();
			throw new StoreException("Could not find blob!");
		}
		
		try {
			OutputStream out = b.getBinaryOutputStream();
			try {
				byte[] buf = new byte[b.getBufferSize()];
				int bytesRead = 0;
				while ((bytesRead = stream.read(buf)) != -1) {
					out.write(buf, 0, bytesRead);
				}
			} finally {
				out.close();
			}
		} finally {
			ps.close();
		}
		
	}
	

	public String getBannerJS() {
		return bannerJS;
	}

	public void setBannerJS(String bannerJS) {
		this.bannerJS = bannerJS;
	}
	
	
}

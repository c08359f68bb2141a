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
 *
 *  A CategoryBinary is a piece of binary data
 *  (such as pictures) related to a category
**/

public class CategoryBinary {
	
	private static final Logger logger = Logger.getLogger(CategoryBinary.class);
	
	ProductInformer pi;
	int id, category;
	String name;
	String contentType;
	int size;
	
	/**
	 * Expects a CB_SIZE column, which the query in Categories.getBinary supplies as an alias.
	 */
	CategoryBinary(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		this.id = rs.getInt("CB_ID");
		this.category = rs.getInt("CB_CATEGORY");
		this.name = rs.getString("CB_NAME");
		this.contentType = rs.getString("CB_TYPE");
		this.size = rs.getInt("CB_SIZE");
	}
	
	//---------------------
	// accessors & mutator
	//---------------------
	
	/**
	@return The MIME type of binary
	**/
	public String getContentType() { return contentType; }
	
	/**
	@return The size of binary (in bytes)
	**/
	public int getSize() { return size; }
	
	/**
	@return The internal id
	**/
	public int getId() { return id; }
	
	/**
	@return The category this binary belongs to
	@throws StoreException
	**/
	public Category getCategory() throws StoreException { return pi.getCategories().getCategory(category); }
	
	/**
	@return The user-defined filename
	**/
	public String getName() { return name; }

	/**
	Retrieves and writes out the binary data
	@param out The stream to write the data to
	@throws StoreException various
	**/
	public void write(OutputStream out) throws StoreException {
		// No matching row writes nothing. The output stream is left open for the caller.
		try {
			Connection conn = pi.getConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT CB_CONTENT FROM CATEGORYBINARIES WHERE CB_ID = ?");
			try {
			ps.setInt(1, getId());
			OracleResultSet rs = (OracleResultSet)ps.executeQuery();
			BLOB b = null;
			if (rs.next()) {
				b = rs.getBLOB(1);
				// Reads in chunks of the blob's own buffer size.
				byte[] buf = new byte[b.getBufferSize()];
                logger.debug("Buffer size: "+buf.length);
				int bytesRead = 0;
				InputStream is = b.binaryStreamValue();
				try {
				while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
                    logger.debug("read "+bytesRead+" bytes");
					out.write(buf, 0, bytesRead);
				}
				} finally {
					is.close();
				}
			}
			} finally {
				ps.close();
			}
		}
		catch (Exception e) {
				throw new StoreException(e);
			}
	}		
	
	/**
	Updates the filename of this binary
	@param name the new filename
	@throws StoreException various
	**/
	public void update(String name) throws StoreException {
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psUpdate = conn.prepareStatement("UPDATE CATEGORYBINARIES SET CB_NAME = ? WHERE CB_ID = ?");
			psUpdate.setString(1, name);
			psUpdate.setInt(2, getId());
			psUpdate.executeUpdate();
			psUpdate.close();
			this.name = name;
			pi.commitConnection();
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}		

	/**
	Updates the filename and content of this binary
	@param name the new filename
	@param data the new binary data
	@throws StoreException various
	**/
	public void update(String name, BinaryData data) throws StoreException {
		try {
			Connection conn = pi.getConnection();
			// The name and type are written before the content, and all three are committed
			// together.
			PreparedStatement psUpdate = conn.prepareStatement("UPDATE CATEGORYBINARIES SET CB_NAME = ?, CB_TYPE = ?, CB_CONTENT = EMPTY_BLOB() WHERE CB_ID = ?");
			psUpdate.setString(1, name);
			psUpdate.setString(2, data.getType());
			psUpdate.setInt(3, getId());
			psUpdate.executeUpdate();
			psUpdate.close();
			updateContent(data.getContent());	
			// Fields change only after both the row update and the content write succeed.
			contentType = data.getType();
			this.name = name;
			pi.commitConnection();
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}		

	/**
	Writes the given stream into the locked content blob of this binary
	**/
	void updateContent(InputStream stream) throws SQLException, StoreException, IOException {
		Connection conn = pi.getConnection();
		// FOR UPDATE locks the row so its blob can be written in place. The caller commits, and
		// the input stream is not closed here.
		PreparedStatement ps = conn.prepareStatement("SELECT CB_CONTENT FROM CATEGORYBINARIES WHERE CB_ID = ? FOR UPDATE");
		try {
		ps.setInt(1, getId());
		OracleResultSet rs = (OracleResultSet)ps.executeQuery();
		BLOB b = null;
		if (rs.next()) {
			b = rs.getBLOB(1);
		}
		if (b == null) {
			ps.close();
			throw new StoreException("Could not find blob!");
		}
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
		  
	/**
	Deletes this binary from database
	@throws StoreException various
	**/
	public void delete() throws StoreException {
		try {
			Connection conn = pi.getConnection();
			PreparedStatement psDelete = conn.prepareStatement("DELETE FROM CATEGORYBINARIES WHERE CB_ID = ?");
			psDelete.setInt(1, getId());
			psDelete.executeUpdate();
			psDelete.close();
			// This object keeps its fields after the row is gone.
			pi.commitConnection();
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}		
}

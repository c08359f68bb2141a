package gr.obdarix.pi;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 * Represents a newsletter to be sent to users through the iMode proxy. 
 *
 */
public class ImodeNewsletter {
	
	/**
	 * Holds the update values and errors, logged at debug level only.
	 */
	private static final Logger logger = Logger.getLogger(ImodeNewsletter.class);

	/**
	 * Value that identifies the large thumbnail variation style.
	 */
	public static final int VARIANT_THUMBNAIL_LARGE = 1;
	
	/**
	 * Value that identifies the small thumbnail variation style.
	 */
	public static final int VARIANT_THUMBNAIL_SMALL = 2;

	/**
	 * Depicts the small thumbnail bounds.
	 */
	public static final int THUMBNAIL_SIZE_SMALL = 128;

	/**
	 * Depicts the large thumbnail bounds.
	 */
	public static final int THUMBNAIL_SIZE_LARGE = 160;
		
	/**
	 * Depicts the quality to be used for small thumbnails.
	 */
	public static final float QUALITY_SMALL = 0.85F;

	/**
	 * Depicts the quality to be used for large thumbnails.
	 */	
	public static final float QUALITY_LARGE = 0.85F;

	
	/**
	 * Returned when the sort field is the title field.
	 */		
	public static final int SORT_TITLE = 1;
	
	/**
	 * Returned when the sort field is the emailContent field.
	 */			
	public static final int SORT_EMAILCONTENT = 2;	

	/**
	 * Returned when the sort field is the insertDate field.
	 */			
	public static final int SORT_INSERTDATE = 3;	
	
	
	/**
	 * Returned when the sort field is the isActive field.
	 */			
	public static final int SORT_ISACTIVE = 4;	
	
	
	ProductInformer pi;
	private int id;
	private String title;
	private String emailContent;
	private String content;
	private Date dateInsert;
	private Date dateUpdate;		
	private boolean active;
		
	/**
	 * Creates an instance of this class. Remember to set all fields.
	 * @param pi product informer
	 */
	public ImodeNewsletter(ProductInformer pi) {
		this.pi = pi;		
	}
	
	/**
	 * Creates an instance of this class using field values from <code>rs</code>.
	 * @param pi product informer
	 * @param rs result set
	 * @throws SQLException
	 * @throws StoreException
	 */
	public ImodeNewsletter(ProductInformer pi, ResultSet rs) throws SQLException, StoreException {
		this.pi = pi;		
		id = rs.getInt("INL_ID");
		title = rs.getString("INL_TITLE");
		emailContent = rs.getString("INL_EMAILCONTENT");		
		content = rs.getString("INL_CONTENT");
		dateInsert = rs.getTimestamp("INL_INSERTDATE");
		dateUpdate = rs.getTimestamp("INL_UPDATEDATE");
		active = rs.getBoolean("INL_ISACTIVE");
	}

	/**
	 * Gets a list of the image ids included in the newsletter.
	 * @return a <code>java.util.List</code> of <code>java.lang.Integers</code>
	 * @throws StoreException
	 */
	public List getImages() throws StoreException {
		List imageIds = new LinkedList();
		try {
			// Returns only image ids; the bytes are read through showImage.
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT INLI_ID FROM IMODENLIMAGES WHERE INLI_NEWSLETTER = ?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				imageIds.add(new Integer(rs.getInt("INLI_ID")));
			}
		} catch (Exception e) {
			throw new StoreException(e);
		}
		return imageIds;		
	}
	
	/**
	 * Gets the flag that declares the newsletter to be active. Inactive newsletters are not shown to the user.
	 * @return the activity flag
	 */	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Sets the activity flag for the newsletter. 
	 * @param active flag
	 */

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Returns the newsletter's content.
	 * @return content
	 */
	public String getContent() {
		return content;
	}
	
	/**
	 * Sets the newsletter's content.
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}	
	


	/**
	 * Returns the newsletter's insert date.
	 * @return insert date
	 */
	public Date getDateInsert() {
		return dateInsert;
	}
	
	/**
	 * Sets the newsletter's insertDate.
	 * @param dateInsert
	 */
	public void setDateInsert(Date dateInsert) {
		this.dateInsert = dateInsert;
	}	
	

	/**
	 * Returns the newsletter's update date.
	 * @return update date
	 */
	public Date getDateUpdate() {
		return dateUpdate;
	}
	
	/**
	 * Sets the newsletter's updateDate.
	 * @param dateUpdate
	 */
	public void setDateUpdate(Date dateUpdate) {
		this.dateUpdate = dateUpdate;
	}	

	/**
	 * @return the emailContent
	 */
	public String getEmailContent() {
		return emailContent;
	}

	/**
	 * @param emailContent the emailContent to set
	 */
	public void setEmailContent(String emailContent) {
		this.emailContent = emailContent;
	}

	/**
	 * Returns this <code>ImodeNewsletter</code>'s identifier.
	 * @return identifier
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets this <code>ImodeNewsletter</code>'s identifier.
	 * @param id identifier
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns this <code>ImodeNewsletter</code>'s title.
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets this <code>ImodeNewsletter</code>'s title.
	 * @param title identifier
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Updates this <code>ImodeNewsletter</code>. 
	 * @return <code>true</code> if the newsletter was updated, <code>false</code> otherwise
	 */
	public boolean update(){
		// The outer catch receives a StoreException thrown by rollbackConnection in the inner
		// catch. No failure leaves this method; callers see only false.
		try {
			try {
				// The database clock sets the update date; the insert date is left as stored.
				String sql = new StringBuffer().append("UPDATE IMODENEWSLETTERS SET INL_TITLE = ?, ").
						append("INL_EMAILCONTENT = ?, ").
						append("INL_CONTENT = ?, ").
						append("INL_ISACTIVE = ?, ").
						append("INL_UPDATEDATE = SYSTIMESTAMP ").
						append("WHERE INL_ID = ?").toString();
				
				PreparedStatement ps = pi.getConnection().prepareStatement(sql);
				
				logger.debug(new StringBuffer().append("title : ").append(title).toString());
				logger.debug(new StringBuffer().append("emailContent : ").append(emailContent).toString());
				logger.debug(new StringBuffer().append("content : ").append(content).toString());
				logger.debug(new StringBuffer().append("active : ").append(active).toString());
				logger.debug(new StringBuffer().append("UPDATE IMODENEWSLETTERS SET INL_TITLE = '").append(title).append("', ").
						append("INL_EMAILCONTENT = '").append(emailContent).append("', ").
						append("INL_CONTENT = '").append(content).append("', ").
						append("INL_ISACTIVE = 1, ").
						append("INL_UPDATEDATE = SYSTIMESTAMP ").
						append("WHERE INL_ID = ").append(id).toString());
				
				ps.setString(1, title);
				ps.setString(2, emailContent);
				ps.setString(3, content);
				ps.setBoolean(4, active);				
				ps.setInt(5, id);
				ps.executeUpdate();
				
				pi.commitConnection();
				return true;
				
			} catch (Exception e) { 
				logger.debug(e.toString());
				pi.rollbackConnection();
				return false;
			}
		} catch (StoreException e) {
			logger.debug(e.toString());
			return false;
		}
	}
	
	/**
	 * Deletes this <code>ImodeNewsletter</code>. 
	 * @throws StoreException if there was a problem writing to the data store
	 */
	public void delete() throws StoreException {		
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("DELETE FROM IMODENEWSLETTERS WHERE INL_ID = ?");			
			PreparedStatement psImages = pi.getConnection().prepareStatement("DELETE FROM IMODENLIMAGES WHERE INLI_ID = ?");
			ps.setInt(1, id);
			ps.executeUpdate();			
			
			Iterator iImages = getImages().iterator();			
			while (iImages.hasNext()) {
				Integer imageId = (Integer) iImages.next();
				psImages.setInt(1, imageId);				
				psImages.executeUpdate();
			}
			
			pi.commitConnection();			
		} catch (Exception e) {		
			pi.rollbackConnection();
			throw new StoreException(e);
		}				
	}
	
	/**
	 * Writes bytes that depict the given image to <code>out</code>.
	 * @param out the output stream to write to
	 * @throws StoreException if there was an error writing to <code>out</code>
	 */
	public void showImage(OutputStream out, int imageId) throws StoreException {
		write(out, imageId);
	}	

	
	/**
	 * Writes data to be displayed in the output <code>out</code>.
	 * @param out output stream
	 * @throws StoreException if there was an error writing to <code>out</code>
	 */
	private void write(OutputStream out, int imageId) throws StoreException {
		try {
		   BLOB b = getBlob(imageId);
		   if (b != null) {
			   // The buffer uses the BLOB's own buffer size, and the loop copies until end of
			   // stream. An unknown image id writes nothing and raises no error.
			   byte[] buf = new byte[b.getBufferSize()];
			   int bytesRead = 0;
			   InputStream is = b.binaryStreamValue();
			   while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {					
				  out.write(buf, 0, bytesRead);
			   }
			   is.close();							
		   }
		} catch (Exception e) {
			throw new StoreException(e);
		}
	}
	
	/**
	 * Gets the BLOB associated with the given image.
	 * @return a BLOB value.
	 * @throws SQLException
	 */
	private BLOB getBlob(int imageId) throws SQLException {
		Connection conn = pi.getConnection();
		PreparedStatement ps = conn.prepareStatement("SELECT INLI_IMAGE FROM IMODENLIMAGES WHERE INLI_ID = ?");
		ps.setInt(1, imageId);
		OracleResultSet rs = (OracleResultSet) ps.executeQuery();
		BLOB b = null;
		// Returns null when no row matches the id.
		if (rs.next()) {
			b = rs.getBLOB(1);					
		}
		ps.close();
		return b;
	}

	/**
	 * Inserts a new image for this <code>ImodeNewsletter</code>.
	 * @param is stream to set image from
	 * @throws StoreException if there is a problem writing to the data store
	 */
	public void insertImage(InputStream is) throws StoreException {
		try {
			// EMPTY_BLOB() stores an empty locator that the image bytes are written through
			// afterwards.
			PreparedStatement psIns = pi.getConnection().
					prepareStatement("INSERT INTO IMODENLIMAGES (INLI_NEWSLETTER, INLI_IMAGE) VALUES (?, EMPTY_BLOB())");
			
			psIns.setInt(1, id);						
			psIns.executeUpdate();
			
			// CURRVAL is the value this session last took from the sequence. It is the new row's
			// id only as long as the insert above took that value within the same session.
			PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_INLI_ID.CURRVAL FROM DUAL");
			ResultSet rs = psSelectId.executeQuery();
			rs.next();
			int imageId = rs.getInt(1);
			psSelectId.close();
			logger.debug(new StringBuffer().append("imageId = ").append(imageId).toString());			
			// Only the small variant is stored. The commit comes after the image is written, so
			// the row and its bytes are committed together.
			createVariant(is, ImodeNewsletter.THUMBNAIL_SIZE_SMALL, imageId);
			
			pi.commitConnection();			
		} catch (Exception e) {		
			pi.rollbackConnection();
			throw new StoreException(e);
		}	
	}	

	/**
	 * Creates a picture variant of the newsletter image and stores it in the data store.
	 * @param is input stream to read from
	 * @param variant the variant style to create
	 * @throws SQLException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws StoreException
	 */
	private void createVariant(InputStream is, int variant, int imageId) throws SQLException, IOException, InterruptedException, StoreException {		
		BLOB b = getBlob(imageId);
		// The stream must hold a JPEG; any other format fails decoding, and insertImage then rolls
		// back.
		is = new BufferedInputStream(is);
		is.mark(Integer.MAX_VALUE);
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(is);
		BufferedImage image = decoder.decodeAsBufferedImage();
		MediaTracker tracker = new MediaTracker(new Container());
		tracker.addImage(image, 0);
		tracker.waitForID(0);
		
		// The bound and quality are always the small values, whatever variant is passed.
		int sizeBound = ImodeNewsletter.THUMBNAIL_SIZE_SMALL;
		float quality = ImodeNewsletter.QUALITY_SMALL;		

		logger.debug(new StringBuffer().append("Width ").append(image.getWidth()).append(" Height ").append(image.getHeight()).toString());

		int maxDimension = Math.max(image.getWidth(), image.getHeight());
		// An image whose longer side equals the bound is still scaled, with ratio 1.0, and
		// re-encoded.
		if (maxDimension < sizeBound) {
			// Nothing to do, store image as it was
			is.reset();
			updateBlob(is, imageId);
		} else {
			// For example, 640x480 gives 128/640 = 0.2 and a 128x96 result; 480x640 gives 96x128.
			double ratio = ((double)sizeBound / (double)maxDimension);

			logger.debug(new StringBuffer().append("Ratio is ").append(ratio).toString());			
			
			// Recalculate sizes
			int newWidth, newHeight;
			if (image.getWidth() > image.getHeight()) {
				// Width is larger
				newWidth = sizeBound;
				// The cast truncates, e.g. 500x333 gives 333 * 0.256 = 85.2, so 85. A very thin
				// image such as 2000x10 gives 0.64, kept at 1 pixel.
				newHeight = Math.max(1, (int)(image.getHeight() * ratio));					
			} else {
				// Height is larger / equal
				newWidth = Math.max(1, (int) (image.getWidth() * ratio));
				newHeight = sizeBound;
			}			
			logger.debug(new StringBuffer().append("New width ").append(newWidth).append(" New height ").append(newHeight).toString());							
			// Draw new image
			BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);	
			Graphics2D graphics2D = newImage.createGraphics();
			graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);																											
			graphics2D.drawImage(image, 0, 0, newWidth, newHeight, null);					

			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
			JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(newImage);
			// Quality 0.85 on a 0 to 1 scale; false leaves the baseline tables unforced.
			param.setQuality(quality, false);
			encoder.setJPEGEncodeParam(param);
			encoder.encode(newImage);
			byte[] newImageBytes = baos.toByteArray();
			baos.close();

			updateBlob(new ByteArrayInputStream(newImageBytes), imageId);
		}
	}
	
	/**
	 * Updates a <code>BLOB</code> value in the data store with the given input stream.
	 * @param stream stream to read from
	 * @throws SQLException
	 * @throws IOException
	 * @throws StoreException
	 */
	private void updateBlob(InputStream stream, int imageId) throws SQLException, IOException, StoreException {
		Connection conn = pi.getConnection();
		// FOR UPDATE locks the row so its BLOB can be written through the locator. The lock lasts
		// until the caller commits or rolls back.
		PreparedStatement ps = conn.prepareStatement("SELECT INLI_IMAGE FROM IMODENLIMAGES WHERE INLI_ID = ? FOR UPDATE");
		ps.setInt(1, imageId);
		OracleResultSet rs = (OracleResultSet) ps.executeQuery();
		BLOB b = null;
		if (rs.next()) {
			b = rs.getBLOB(1);					
		}		

		if (b == null) {
			ps.close();
			throw new StoreException("Could not find blob!");
		}
		
		// Writes from the start of the BLOB with chunks sized by the BLOB's buffer size.
		OutputStream out = b.getBinaryOutputStream();
		byte[] buf = new byte[b.getBufferSize()];
		int bytesRead = 0;		
		while ((bytesRead = stream.read(buf)) != -1) {					
			out.write(buf, 0, bytesRead);
		}

		// Closing the stream flushes the remaining bytes into the BLOB before the caller commits.
		out.close();				
		ps.close();		
	}



	/**
	 * Deletes an image from the newsletter
	 * @param image newsletter image id
	 * @throws StoreException
	 */
	public void deleteImage(int image) throws StoreException {
		try {
			PreparedStatement psDel = pi.getConnection().prepareStatement("DELETE FROM IMODENLIMAGES WHERE INLI_ID = ?");
			psDel.setInt(1, image);
			psDel.executeUpdate();						
			psDel.close();
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}	
		
	}

	
	/**
	 * Retrieves the maximum send number of the newsletter sent.
     * @return the maximum send number 
     * @throws Exception
	 */
	public int getMaxSendNumber() throws Exception {
		int sendNumber = 0;
		// The maximum is taken over every newsletter's log rows, not only this one. An empty table
		// yields SQL NULL, which getInt reads as 0.
		PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT MAX(INLS_NUM) FROM IMODENEWSLETTERSTATS");
		ResultSet rs = psSelectId.executeQuery();
		if (rs.next()) {
			sendNumber = rs.getInt(1);
		}
		psSelectId.close();
		// Commits so that this read ends its transaction.
		pi.commitConnection();		
		return sendNumber;
	}
	
	/**
	 * Inserts a record to the newsletter log
	 * @param uid identifier of user sent to
	 * @param sendNumber the number of send this newsletter 
	 * @throws StoreException
	 */
	public void insertNewsLetterLog(String uid, int sendNumber) throws StoreException {
		// The send time comes from the database clock. Each call commits its own row, so one
		// failed row does not undo earlier ones.
		try {
			PreparedStatement ps = pi.getConnection().
					prepareStatement("INSERT INTO IMODENEWSLETTERSTATS (INLS_NEWSLETTER, INLS_UID, INLS_NUM, INLS_DATETIME) VALUES (?, ?, ?, SYSTIMESTAMP)");						
			ps.setInt(1, id);
			ps.setString(2, uid);
			ps.setInt(3, sendNumber);
			ps.executeUpdate(); 			
			ps.close();
			pi.commitConnection();
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}		
	}


}

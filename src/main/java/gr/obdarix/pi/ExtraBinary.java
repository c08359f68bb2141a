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
 * This class provides access to additional binary information for a product information model.
 */
public class ExtraBinary {

    private static final Logger logger = Logger.getLogger(ExtraBinary.class);

    /**
     * pi supplies the connection for every query here; writes commit or roll back through it.
     */
    ProductInformer pi;
    int id;
    int attribute;
    int mobilePlan;
    String contentType;
    int viewScope;

    /**
     * Reads the current row of rs, which must carry AI_ID, AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE
     * and AI_VIEW_SCOPE. SQL NULL in the integer columns reads as 0, not as -1.
     */
    ExtraBinary(ProductInformer pi, ResultSet rs)
        throws SQLException {

        this.pi = pi;
        this.id = rs.getInt("AI_ID");
        this.attribute = rs.getInt("AI_ATTRIBUTE");
        this.mobilePlan = rs.getInt("AI_MOBILE_PLAN");
        this.contentType = rs.getString("AI_CTYPE");
        this.viewScope = rs.getInt("AI_VIEW_SCOPE");
    }

    /**
     * Returns the unique id number of this ExtraBinary instance.
     */
    public int getId() {
        return this.id;
    }

    /**
     * Returns the attribute associated with this ExtraBinary instance.
     */
    public Attribute getAttribute()
        throws StoreException {

        return this.pi.getAttributes().getAttribute(this.attribute);
    }


    /**
     * Returns the mobil plan associated with this ExtraBinary instance.
     */
    public int getMobilePlan() {
        return this.mobilePlan;
    }

    /**
     * Returns the content type of this ExtraBinary.
     */
    public String getContentType() {
        return this.contentType;
    }

    /** Return ViewScope of the Image
     * Can only be one of given constants from ExtraBinaryManager
     */
    public int getViewScope(){
        return this.viewScope;
    }


    /**
     * Write the contents of this ExtraBinary to an OutputStream.
     */
    public void write(OutputStream out)
        throws StoreException {

        try {

            // Streams the stored content into out without closing out. If no row has this id,
            // nothing is written and no error is raised.
            Connection conn = this.pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                "SELECT AI_CONTENT FROM ATTRIBUTEIMAGES WHERE AI_ID = ?");
            try {

            ps.setInt(1, this.getId());
            OracleResultSet rs = (OracleResultSet) ps.executeQuery();

            BLOB b = null;

            if (rs.next()){
                b = rs.getBLOB(1);

                // Chunk size comes from the BLOB's own buffer size, not from a fixed constant.
                byte[] buf = new byte[b.getBufferSize()];
                logger.debug("Buffer size: " + buf.length);
                int bytesRead = 0;
                InputStream is = b.binaryStreamValue();
                try {
                while ( (bytesRead = is.read(buf, 0, buf.length)) != -1) {
                    logger.debug("read " + bytesRead + " bytes");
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
     * Updates this ExtraBinary in the underlying data store.
     * @param attribute the new attribute for this ExtraBinary.
     * @param data the binary data whose content is used to update this image.
     */
    public void update(int attribute, int mobilePlan, int scope, BinaryData data)
        throws StoreException {

        try {
            Connection conn = this.pi.getConnection();
            // Only one link column is written. A real attribute wins, and mobilePlan is written
            // only when attribute is IMAGE_NOT_ATTRIBUTE. In both cases the parameter indexes stay
            // 1, 2 and 3.
            String sql = "UPDATE ATTRIBUTEIMAGES SET AI_CONTENT = EMPTY_BLOB(), AI_VIEW_SCOPE = ?, ";
            if(attribute != ExtraBinaryManager.IMAGE_NOT_ATTRIBUTE){
                sql += "AI_ATTRIBUTE = ? ";
            }else{
                sql += "AI_MOBILE_PLAN = ? ";
            }
            sql += "WHERE AI_ID = ?";
            PreparedStatement psUpdate = conn.prepareStatement(sql);
            try {
            psUpdate.setInt(1, scope);
            if(attribute != ExtraBinaryManager.IMAGE_NOT_ATTRIBUTE){
                psUpdate.setInt(2, attribute);
            }else{
                psUpdate.setInt(2, mobilePlan);
            }
            psUpdate.setInt(3, this.getId());
            psUpdate.executeUpdate();
            } finally {
                psUpdate.close();
            }
            // Content is rewritten before the commit, so a failure in either step rolls back both.
            this.updateContent(data.getContent());
            // In-memory fields change only after both database steps have succeeded.
            this.attribute = attribute;
            this.mobilePlan = mobilePlan;
            this.viewScope = scope;
            this.pi.commitConnection();
        }
        catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Writes stream into this row's BLOB but never commits; the caller commits or rolls back. FOR
     * UPDATE locks the row and returns a writable locator. The stream is read to its end and is
     * not closed here.
     */
    void updateContent(InputStream stream)
        throws SQLException, StoreException, IOException {

        Connection conn = this.pi.getConnection();
        PreparedStatement ps = conn.prepareStatement(
            "SELECT AI_CONTENT FROM ATTRIBUTEIMAGES WHERE AI_ID = ? FOR UPDATE");

        ps.setInt(1, this.getId());
        OracleResultSet rs = (OracleResultSet) ps.executeQuery();

        BLOB b = null;

        if (rs.next()){
            b = rs.getBLOB(1);
        }

        // A missing row or a NULL locator raises StoreException instead of doing nothing.
        if (b == null) {
            ps.close();
            throw new StoreException("Could not find blob!");
        }

        OutputStream out = b.getBinaryOutputStream();
        try {
            byte[] buf = new byte[b.getBufferSize()];
            int bytesRead = 0;

            while( (bytesRead = stream.read(buf)) != -1){
                out.write(buf, 0, bytesRead);
            }
        } finally {
            try {
                out.close();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * Deletes this ExtraBinary from the underlying data store.
     * After calling this method, this ExtraBinary will no longer be
     * valid and cannot be used again.
     */
    public void delete()
        throws StoreException {

        try {
            Connection conn = this.pi.getConnection();

            PreparedStatement psDelete = conn.prepareStatement(
                "DELETE FROM ATTRIBUTEIMAGES WHERE AI_ID = ?");
            psDelete.setInt(1, this.getId());

            psDelete.executeUpdate();
            psDelete.close();

            this.pi.commitConnection();
        }
        catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
}

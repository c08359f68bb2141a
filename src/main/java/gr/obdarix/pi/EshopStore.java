/*
 * Holds the address and contact fields of one ESHOPSTORES row, read once in the constructor, and
 * streams that row's ES_IMAGE BLOB on request. showMap goes through write, which asks getBlob for
 * a fresh BLOB by id and copies its bytes to the caller's stream. The image itself is never kept
 * in the object.
 */
package gr.obdarix.pi;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

public class EshopStore {
    ProductInformer pi;
    int id;
    String address;
    String areaCode;
    String area;
    String region;
    String province;
    String country;
    String phone;
    String fax;
    String email;
    String photoName;

    /**
     *@param rs Ενα opened resultset, από την (select) εκτέλεση
     * της δήλωσης SQL που επιστρέφει τα πεδία του καταστήματος
     */
    EshopStore(ProductInformer pi, ResultSet rs) throws SQLException {
        this.pi = pi;
        // Read as a short and widened to int, so the value is bounded by the short range.
        id = rs.getShort("ES_ID");
        address = rs.getString("ES_ADDRESS");
        areaCode = rs.getString("ES_AREA_CODE");
        area = rs.getString("ES_AREA");
        region = rs.getString("ES_REGION");
        province = rs.getString("ES_PROVINCE");
        country = rs.getString("ES_COUNTRY");
        phone = rs.getString("ES_PHONE");
        fax = rs.getString("ES_FAX");
        email = rs.getString("ES_EMAIL");
        photoName = rs.getString("ES_IMAGENAME");
    }

    public String getAddress() {
        return address;
    }

    public String getArea() {
        return area;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public int getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getRegion() {
        return region;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void showMap(OutputStream out)
        throws StoreException
    {
        // The caller owns out: it is written to here but neither flushed nor closed.
        write(out);
    }

    private void write(OutputStream out) throws StoreException
    {
        try
        {
            BLOB b = getBlob();
            // If no row matches or the image is null, nothing is written and the method returns
            // normally.
            if (b == null)
                return;

            // The buffer matches the BLOB's buffer size. Each write copies only bytesRead bytes,
            // since the last read can return fewer than buf.length.
            byte[] buf = new byte[b.getBufferSize()];
            int bytesRead = 0;
            InputStream is = b.binaryStreamValue();
            try
            {
                while ((bytesRead = is.read(buf, 0, buf.length)) != -1)
                {
                    out.write(buf, 0, bytesRead);
                }
            } finally
            {
                is.close();
            }
        } catch (Exception e)
        {
            // Any failure, SQL or I/O, is wrapped in StoreException.
            throw new StoreException(e);
        }

    }

    private BLOB getBlob() throws SQLException
    {
        Connection conn = pi.getConnection();
        PreparedStatement ps = conn.prepareStatement("SELECT ES_IMAGE "
                + "FROM ESHOPSTORES WHERE ES_ID = ?");
        BLOB b = null;
        try
        {
            ps.setInt(1, id);
            // The cast requires the Oracle driver so that getBLOB can return an oracle.sql.BLOB.
            // When no row has this id, b stays null.
            OracleResultSet rs = (OracleResultSet) ps.executeQuery();
            if (rs.next())
                b = rs.getBLOB(1);
        } finally
        {
            ps.close();
        }
        return b;
    }

}

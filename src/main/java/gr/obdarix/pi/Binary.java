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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import org.apache.log4j.Logger;

/**
 *
 * Binary attribute values support.
 *
 */
public class Binary implements Serializable {
    private static final Logger logger =
        Logger.getLogger(Binary.class);

    /**
     * The original version
     */
    public static final int VARIANT_ORIGINAL = 0;
    /**
     * Large thumbnail ?
     */
    public static final int VARIANT_THUMBNAIL_LARGE = 1;
    /**
     * Small thumbnail ?
     */
    public static final int VARIANT_THUMBNAIL_SMALL = 2;
    /**
     * Large thumbnail for GEasy ?
     */
    public static final int VARIANT_THUMBNAIL_GEASY_LARGE = 3;
    /**
     * Small thumbnail for GEasy ?
     */
    public static final int VARIANT_THUMBNAIL_GEASY_SMALL = 4;
    /**
     * Generic binary file variant
     */
    public static final int VARIANT_BINARY = 5;
    /**
     * Specific variant for use with eshop2
     */
    public static final int VARIANT_THUMBNAIL_ESHOP2_PRODUCT_PAGES = 6;
    /**
     * Specific variant for use with eshop2
     */
    public static final int VARIANT_THUMBNAIL_ESHOP2_PRODUCT_CLOSEUP = 7;
    /**
     * Specific variant for use with eshop2
     */
    public static final int VARIANT_THUMBNAIL_ESHOP2_PRODUCT_MINI = 8;

    /**
     * The default maximum width/heght of the image
     */
    public static final int DEFAULT_SIZE_BOUND = 100;

    /**
     * The maximum width/height of the small thumbnail image
     */
    public static final int THUMBNAIL_SIZE_SMALL = 90;

    /**
     * The aximum width/heght of the large thumbnail image
     */
    public static final int THUMBNAIL_SIZE_LARGE = 400;

    /**
     * The maximum width/heght of the small thumbnail image for GEasy
     */
    public static final int THUMBNAIL_SIZE_GEASY_SMALL = 80;

    /**
     * The maximum width/heght of the large thumbnail image for GEasy
     */
    public static final int THUMBNAIL_SIZE_GEASY_LARGE = 180;

    /**
     * The maximum width/heght of the images for Products page in eshop2
     */
    public static final int THUMBNAIL_SIZE_ESHOP2_PRODUCT_PAGES = 108;

    /**
     * The maximum width/heght of the images for Product closeup in eshop2
     */
    public static final int THUMBNAIL_SIZE_ESHOP2_PRODUCT_CLOSEUP = 198;

    /**
     * The  width/heght of the "mini" images for eshop2
     */
    public static final int THUMBNAIL_SIZE_ESHOP2_PRODUCT_MINI = 90;

    /**
     * The default quality of small JPEG images
     */
    public static final float QUALITY_SMALL = 1.0f;

    /**
     * The default quality of large JPEG images
     */
    public static final float QUALITY_LARGE = 1.0f;

    /**
     * The default quality of JPEG images
     */
    public static final float DEFAULT_QUALITY = 1.0f;

    /**
     * Of these MIME types, only the two JPEG ones are treated as images by isImage().
     */
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PJPEG = "image/pjpeg";
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_XPNG = "image/x-png";

    public static final String DOC_MSWORD = "application/msword";
    public static final String DOC_PDF = "application/pdf";
    /*
     * For some reason we use both!
     */
    public static final String DOC_EXCEL = "application/excel";
    public static final String DOC_EXCEL_VND = "application/vnd.ms-excel";
    

    public static final String FILE_ZIP = "application/zip";
    public static final String FILE_X_ZIP = "application/x-zip-compressed";

    public static final String FLASH = "application/x-shockwave-flash";

    /**
     * pi supplies the connection, the commit and rollback calls, and the user whose rights are
     * checked.
     */
    ProductInformer pi;
    int product;
    int attribute;
    String contentType;


    /**
     * Construct a new Binary value holder.
     *
     * @param pi a product informer object
     * @param product the product's id
     * @param attribute the attribute's id
     * @param contentType the content type
     */
    public Binary(ProductInformer pi, int product, int attribute, String contentType) {
        this.pi = pi;
        this.product = product;
        this.attribute = attribute;
        this.contentType = contentType;
    }
    /**
     * Reads the B_ columns of the result set's current row; rs must already be positioned.
     */
    Binary(ProductInformer pi, ResultSet rs) throws SQLException {
        this.pi = pi;
        product = rs.getInt("B_PRODUCT");
        attribute = rs.getInt("B_ATTRIBUTE");
        contentType = rs.getString("B_TYPE");
    }

    public int getAttribute() {
        return attribute;
    }

    int getProduct() {
        return product;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Streams the stored variant to out. A missing variant is generated from the original and then
     * read again by the recursive call; a missing VARIANT_BINARY cannot be generated and fails. Any
     * failure, including one during generation, is wrapped in StoreException.
     */
    public void write(int variant, OutputStream out) throws StoreException {
        try {
            BLOB b = getBlob(variant);
            if (b != null) {
                // The chunk size comes from the BLOB itself, so reads match its preferred transfer
                // size.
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
            } else {
                if (variant == VARIANT_BINARY) throw new StoreException("Could not find blob!");
                createVariant(variant);
                this.write(variant, out);
            }
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Returns null when no row exists for this product, attribute and variant.
     */
    private BLOB getBlob(int variant) throws SQLException {
        Connection conn = pi.getConnection();
        PreparedStatement ps =
            conn.prepareStatement("SELECT BV_CONTENT FROM BINARYVALUES WHERE BV_PRODUCT = ? AND BV_ATTRIBUTE = ? AND BV_VARIANT = ?");
        ps.setInt(1, product);
        ps.setInt(2, attribute);
        ps.setInt(3, variant);
        OracleResultSet rs =
            (OracleResultSet) ps.executeQuery();
        BLOB b = null;
        if (rs.next()) {
            b = rs.getBLOB(1);
        }
        ps.close();
        return b;
    }

    void insertVariant(int variant) throws SQLException {
        // EMPTY_BLOB() creates a writable locator. updateBlob later selects it FOR UPDATE and
        // streams the content into it.
        PreparedStatement psInsert = pi.getConnection().prepareStatement("INSERT INTO BINARYVALUES (BV_PRODUCT, BV_ATTRIBUTE, BV_VARIANT, BV_CONTENT) VALUES (?,?,?,EMPTY_BLOB())");
        psInsert.setInt(1,product);
        psInsert.setInt(2,attribute);
        psInsert.setInt(3,variant);
        psInsert.executeUpdate();
        psInsert.close();
    }


    /**
     * Decodes the original JPEG, scales it to the variant's size bound, re-encodes it and stores
     * it as a new row. Commits on success and rolls back on any failure. Only JPEG and progressive
     * JPEG content types are accepted.
     */
    private void createVariant(int variant) throws StoreException {
        // Can only handle images
        if (!isImage()) throw new StoreException("Can only create variants for JPEG images!");

        try {
            BLOB b = getBlob(VARIANT_ORIGINAL);

            JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(b.binaryStreamValue());
            BufferedImage image = decoder.decodeAsBufferedImage();

            MediaTracker tracker = new MediaTracker(new Container());
            tracker.addImage(image, 0);
            tracker.waitForID(0);

            int sizeBound;
            float quality;

            // Unlisted variants, including VARIANT_ORIGINAL and VARIANT_BINARY, fall back to
            // DEFAULT_SIZE_BOUND (100) and DEFAULT_QUALITY.
            switch (variant) {
                case VARIANT_THUMBNAIL_LARGE:  sizeBound = THUMBNAIL_SIZE_LARGE; quality = QUALITY_LARGE; break;
                case VARIANT_THUMBNAIL_SMALL:  sizeBound = THUMBNAIL_SIZE_SMALL; quality = QUALITY_SMALL; break;
                case VARIANT_THUMBNAIL_GEASY_LARGE:  sizeBound = THUMBNAIL_SIZE_GEASY_LARGE; quality = QUALITY_LARGE; break;
                case VARIANT_THUMBNAIL_GEASY_SMALL:  sizeBound = THUMBNAIL_SIZE_GEASY_SMALL; quality = QUALITY_SMALL; break;
                case VARIANT_THUMBNAIL_ESHOP2_PRODUCT_PAGES:  sizeBound = THUMBNAIL_SIZE_ESHOP2_PRODUCT_PAGES; quality = QUALITY_LARGE; break;
                case VARIANT_THUMBNAIL_ESHOP2_PRODUCT_CLOSEUP:  sizeBound = THUMBNAIL_SIZE_ESHOP2_PRODUCT_CLOSEUP; quality = QUALITY_LARGE; break;
                case VARIANT_THUMBNAIL_ESHOP2_PRODUCT_MINI:  sizeBound = THUMBNAIL_SIZE_ESHOP2_PRODUCT_MINI; quality = QUALITY_SMALL; break;
                default: sizeBound = DEFAULT_SIZE_BOUND; quality = DEFAULT_QUALITY; break;
            }

            logger.debug("Width "+image.getWidth()+" Height "+image.getHeight());

            // Can only create smaller images
            int maxDimension = Math.max(image.getWidth(), image.getHeight());

            // An image already smaller than the bound is copied byte for byte; updateBlob inserts
            // the missing row. An image exactly at the bound is still re-encoded, with ratio 1.0.
            if (maxDimension < sizeBound) {
                updateBlob(b.binaryStreamValue(), variant);
                pi.commitConnection();
                return;
            }

            // For example, an 800x600 image with bound 400 gives ratio 0.5.
            double ratio = (double) sizeBound/(double) maxDimension;

            logger.debug("Ratio is "+ratio);

            int newWidth, newHeight;

            // The GEasy variants pin one side regardless of orientation, so the other side may
            // exceed the bound. For 800x600 with large bound 180 the result is 180x135; for
            // 600x800 it is 180x240. For 800x600 with small bound 80 the result is 106x80.
            switch (variant) {
                case VARIANT_THUMBNAIL_GEASY_LARGE:
                    ratio = (double) image.getWidth()/(double) image.getHeight();
                    newWidth = sizeBound; newHeight = Math.max(1, (int) (sizeBound/ratio));
                    break;
                case VARIANT_THUMBNAIL_GEASY_SMALL:
                    ratio = (double) image.getWidth()/(double) image.getHeight();
                    newWidth = Math.max(1, (int) (sizeBound*ratio)); newHeight = sizeBound;
                    break;
                default:
                    // The longer side becomes the bound; 800x600 with ratio 0.5 gives 400x300. The
                    // int cast truncates. A square image takes the else branch.
                    if (image.getWidth()>image.getHeight()) {
                        newWidth = sizeBound; newHeight = Math.max(1, (int) (image.getHeight()*ratio));
                    } else {
                        newWidth = Math.max(1, (int) (image.getWidth()*ratio)); newHeight= sizeBound;
                    }
            }

            logger.debug("New width "+newWidth+" New height "+newHeight);

            // TYPE_INT_RGB carries no alpha channel, matching the JPEG output.
            BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics2D = newImage.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.drawImage(image, 0,0,newWidth,newHeight,null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);

            JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(newImage);
            // All QUALITY_* constants are 1.0, the encoder's highest setting. false leaves
            // baseline tables unforced.
            param.setQuality(quality, false);
            encoder.setJPEGEncodeParam(param);
            encoder.encode(newImage);

            byte[] newImageBytes = baos.toByteArray();
            baos.close();

            // Create a variant in database
            insertVariant(variant);

            updateBlob(new ByteArrayInputStream(newImageBytes),variant);

            // Each variant commits separately, so earlier variants stay stored if a later one
            // fails.
            pi.commitConnection();
        } catch (Exception e) {
            // The rollback also discards any uncommitted work made on this connection before the
            // call.
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Removes every row except the one holding the content: the original for images,
     * VARIANT_BINARY otherwise. isImage() reads contentType as it stands at call time. In update()
     * that is already the new type.
     */
    void deleteVariants() throws SQLException {
        Connection conn = pi.getConnection();
        PreparedStatement psDelete =
            conn.prepareStatement("DELETE FROM BINARYVALUES WHERE BV_PRODUCT = ? AND BV_ATTRIBUTE = ? AND BV_VARIANT <> ?");
        psDelete.setInt(1, product);
        psDelete.setInt(2, attribute);
        psDelete.setInt(3, isImage()?VARIANT_ORIGINAL:VARIANT_BINARY);
        psDelete.executeUpdate();
        psDelete.close();
    }

    /**
     * Order matters. The type row is changed, variants are removed, the kept row is emptied, and
     * the new content is stored.
     * contentType must be assigned before deleteVariants and the createVariant calls, because both
     * check isImage() on this object. The first createVariant commits all preceding changes. For
     * non-image data nothing in this method commits.
     */
    void update(BinaryData data) throws StoreException, SQLException, IOException {
        Connection conn = pi.getConnection();
        PreparedStatement psUpdate =
            conn.prepareStatement("UPDATE BINARIES SET B_TYPE = ? WHERE B_PRODUCT = ? AND B_ATTRIBUTE =?");
        psUpdate.setString(1,data.getType());
        psUpdate.setInt(2, product);
        psUpdate.setInt(3, attribute);
        psUpdate.executeUpdate();
        psUpdate.close();

        contentType = data.getType();

        deleteVariants();

        // The kept content row is emptied first, as the BLOB stream writes over the old bytes
        // from the start and would leave the tail of longer old content.
        PreparedStatement psEmpty =
            conn.prepareStatement("UPDATE BINARYVALUES SET BV_CONTENT = EMPTY_BLOB() WHERE BV_PRODUCT = ? AND BV_ATTRIBUTE = ? AND BV_VARIANT = ?");
        psEmpty.setInt(1, product);
        psEmpty.setInt(2, attribute);
        psEmpty.setInt(3, data.isImage()?VARIANT_ORIGINAL:VARIANT_BINARY);
        psEmpty.executeUpdate();
        psEmpty.close();

        updateBlob(data.getContent(), data.isImage()?VARIANT_ORIGINAL:VARIANT_BINARY);

        /*
         * Create all variant for uploaded images.
         */
        if (data.isImage()) {
            createVariant(VARIANT_THUMBNAIL_SMALL);
            createVariant(VARIANT_THUMBNAIL_LARGE);
            createVariant(VARIANT_THUMBNAIL_GEASY_SMALL);
            createVariant(VARIANT_THUMBNAIL_GEASY_LARGE);
            createVariant(VARIANT_THUMBNAIL_ESHOP2_PRODUCT_PAGES);
            createVariant(VARIANT_THUMBNAIL_ESHOP2_PRODUCT_CLOSEUP);
            createVariant(VARIANT_THUMBNAIL_ESHOP2_PRODUCT_MINI);
        }
    }

    /**
     * Locks the variant row with FOR UPDATE and inserts an empty one when it is absent. The stream
     * is read to its end but not closed here.
     */
    private void updateBlob(InputStream stream, int variant) throws SQLException, IOException, StoreException {
        Connection conn = pi.getConnection();

        PreparedStatement ps = conn.prepareStatement("SELECT BV_CONTENT FROM BINARYVALUES WHERE BV_PRODUCT = ? AND BV_ATTRIBUTE = ? AND BV_VARIANT = ? FOR UPDATE");
        ps.setInt(1, product);
        ps.setInt(2, attribute);
        ps.setInt(3, variant);
        OracleResultSet rs = (OracleResultSet) ps.executeQuery();
        BLOB b = null;
        if (rs.next()) {
            b = rs.getBLOB(1);
        } else {
                /**
                 * Someone must have communicated with the variant extension that
                 * the variant is of smaller size than the default one for the image
                 * and has therefore decided to just reuse the original image for the
                 * specific variant.
                 */
                insertVariant(variant);

                // Re-running the same statement returns the locator of the row just inserted.
                rs = (OracleResultSet) ps.executeQuery();
                rs.next();
                b = rs.getBLOB(1);
                if (b == null) {
                    ps.close();
                    throw new StoreException("Could not find blob!");
                }
        }

        OutputStream out = null;
        try {
            out = b.getBinaryOutputStream();
            byte[] buf = new byte[b.getBufferSize()];
            int bytesRead = 0;
            while ((bytesRead = stream.read(buf)) != -1) {
                out.write(buf,0,bytesRead);
            }
        } finally {
            try {
                if (out != null) out.close();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * Removes only the BINARIES row; BINARYVALUES rows are not touched here.
     */
    void delete() throws StoreException, SQLException {
        Connection conn = pi.getConnection();
        PreparedStatement psDelete =
            conn.prepareStatement("DELETE FROM BINARIES WHERE B_PRODUCT = ? AND B_ATTRIBUTE =?");
        psDelete.setInt(1, product);
        psDelete.setInt(2, attribute);
        psDelete.executeUpdate();
        psDelete.close();
    }


    /**
     * Deletes this binary.
     * pi.getUser() must be able to edit the products.
     *
     * @throws InsufficientRightsException
     * @throws StoreException
     */
    public void deleteBinary() throws InsufficientRightsException, StoreException {
        try {
            // The right is checked before anything is deleted. Only SQLException triggers the
            // rollback.
            pi.getUser().checkRight("editProduct");
            delete();
            pi.commitConnection();
        } catch (SQLException e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Returns the binary content of the requested variant
     * as an array of bytes.
     *
     * @param variant one of VARIANT_* constants of this class
     * @return the variant of this binary
     * @throws SQLException
     * @throws IOException
     * @throws StoreException
     */
    public byte[] getBytes(int variant) throws SQLException, IOException, StoreException {
        // Returns null only when the variant is still absent after generation. For non-image
        // content, generation throws StoreException instead.
        byte[] buf = null;
        BLOB b = getBlob(variant);
        // The variant does not exist yet, so create it on demand
        if (b == null) {
            createVariant(variant);
            b = getBlob(variant);
        }

        if (b != null) {
            buf = new byte[b.getBufferSize()];
            logger.debug("Buffer size: "+buf.length);
            
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            InputStream is = b.binaryStreamValue();
            int bytesRead;
            while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
                content.write(buf, 0, bytesRead);
            }
            is.close();
            // buf is replaced by the full content; up to here it was only the read chunk.
            buf = content.toByteArray();
        }
        return buf;
    }


    /**
     * @return true if the contained value is an image.
     */
    public boolean isImage() {
        // contentType must not be null. PNG types do not count as images, so they are kept under
        // VARIANT_BINARY and get no thumbnails.
        if (contentType.equals(IMAGE_JPEG)||contentType.equals(IMAGE_PJPEG)) {
            return true;
        }
        return false;
    }

}

/*
 * Stores and looks up rows of the ATTRIBUTEIMAGES table through the ProductInformer's connection,
 * wrapping each found row in an ExtraBinary. createBinary inserts a row with an empty BLOB, reads
 * the new id back from the sequence, reloads the row through getBinary and then streams the
 * content into it with ExtraBinary.updateContent before committing; any failure rolls the
 * connection back and is rethrown as StoreException. The lookup methods return null when no row
 * matches and otherwise wrap only the first row the query returns.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * The <tt>ExtraBinaryManager</tt> class provides methods to manipulate
 * extra product information.
 */
public class ExtraBinaryManager {

    private static final Logger logger = Logger.getLogger(ExtraBinaryManager.class);

    //ViewScopes

    public static final int IMAGE_NOT_ATTRIBUTE = -1;
    public static final int IMAGE_NOT_MOBILEPLAN = -1;

    /**
     * The mobile plan and attribute scopes share the value 0, so a query filtering on scope 0
     * matches rows saved under either name; only the eshop scope, 1, is distinct.
     */
    public static final int IMAGE_VIEW_SCOPE_MOBILEPLAN = 0;
    public static final int IMAGE_VIEW_SCOPE_ATTRIBUTE = 0;
    public static final int IMAGE_VIEW_SCOPE_ESHOP = 1;


    private ProductInformer pi;

    /**
     * Constructs a new <tt>ExtraBinaryManager</tt> associated
     * with the given <tt>ProductInformer</tt> object.
     * @param productInformer the <tt>ProductInformer</tt> object
     * this <tt>ExtraBinaryManager</tt> belongs to.
     */
    public ExtraBinaryManager(ProductInformer productInformer) {
        this.pi = productInformer;
    }

    /**
     * Returns the <tt>ProductInformer</tt> object associated with this
     * <tt>ExtraBinaryManager</tt> object.
     * @return the associated <tt>ProductInformer</tt> object
     */
    public ProductInformer getProductInformer() {
        return this.pi;
    }

    /**
     * Sets the <tt>ProductInformer</tt> object associated with this
     * <tt>ExtraBinaryManager</tt> object.
     * @param productInformer the new <tt>ProductInformer</tt> object
     */
    public void setProductInformer(ProductInformer productInformer) {
        this.pi = productInformer;
    }

    /**
     * Stores an image into the underlying datastore.
     * Returns an ExtraBinary instance with the given attributes.
     */
    public ExtraBinary createBinary(BinaryData data, int attribute, int mobilePlan, int viewScope)
        throws StoreException {

        try {
            Connection conn = this.pi.getConnection();
            // First insert an empty BLOB
            PreparedStatement psInsertBinary = conn.prepareStatement(
                "INSERT INTO ATTRIBUTEIMAGES (AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE, AI_CONTENT, AI_VIEW_SCOPE) " +
                "VALUES (?, ?, ?, EMPTY_BLOB(), ?)");
            try {

            // The -1 marker becomes NULL here, so a row never holds -1 as an attribute or mobile
            // plan id through this method.
            if(attribute == IMAGE_NOT_ATTRIBUTE){
                psInsertBinary.setNull(1, Types.INTEGER);
            } else {
                psInsertBinary.setInt(1, attribute);
            }

            if(mobilePlan == IMAGE_NOT_MOBILEPLAN){
                psInsertBinary.setNull(2, Types.INTEGER);
            } else {
                psInsertBinary.setInt(2, mobilePlan);
            }
            
            // The content type comes from the BinaryData, while the content itself is written
            // later, after the row exists.
            psInsertBinary.setString(3, data.getType());
            psInsertBinary.setInt(4, viewScope);
            psInsertBinary.executeUpdate();
            } finally {
                psInsertBinary.close();
            }
            
            // CURRVAL gives the value last drawn from SEQ_AI_ID on this session, so it yields the
            // new row's id only if the insert above drew from that sequence on this same
            // connection.
            PreparedStatement psGetId = conn.prepareStatement(
                "SELECT SEQ_AI_ID.CURRVAL FROM DUAL");
            ResultSet rs = psGetId.executeQuery();
            rs.next();
            int newId = rs.getInt(1);
            psGetId.close();
            // The row is reloaded so the ExtraBinary holds the stored columns; if no row is found,
            // getBinary returns null and the next call fails, which the catch below turns into a
            // rollback.
            ExtraBinary b = this.getBinary(newId);
            b.updateContent(data.getContent());
            // One commit covers both the insert and the BLOB write, so the rollback in the catch
            // undoes the row if writing the content fails.
            this.pi.commitConnection();
            return b;
        }
        catch (Exception e) {
            this.pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

   /**
     * Returns the ExtraBinary associated to the given attributeID
     */
    public ExtraBinary getAttributeBinary(int attribute)
        throws StoreException {
        try {

            Connection conn = this.pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                "SELECT AI_ID, AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE, AI_VIEW_SCOPE FROM ATTRIBUTEIMAGES " +
                "WHERE AI_ATTRIBUTE = ? AND AI_VIEW_SCOPE = ?");
            ps.setInt(1, attribute);
            // The scope filter is 0, the same value as IMAGE_VIEW_SCOPE_ATTRIBUTE, so rows stored
            // with the eshop scope 1 are never returned here.
            ps.setInt(2, ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
            ResultSet rs = ps.executeQuery();

            ExtraBinary result = null;
            // Without ORDER BY, when several rows match, which one is wrapped depends on the
            // database.
            if (rs.next()) {
                result = new ExtraBinary(this.pi, rs);
            }

            ps.close();
            return result;

        }
        catch (Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Returns the ExtraBinary associated to the given mobilePlanID and scope
     */
    public ExtraBinary getMobilePlanBinary(int mobilePlan, int scope)
        throws StoreException {
        try {

            Connection conn = this.pi.getConnection();
            ExtraBinary result = null;
            PreparedStatement ps = conn.prepareStatement(
                "SELECT AI_ID, AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE, AI_VIEW_SCOPE FROM ATTRIBUTEIMAGES " +
                "WHERE AI_MOBILE_PLAN = ? AND AI_VIEW_SCOPE = ?");
            try {
            ps.setInt(1, mobilePlan);
            ps.setInt(2, scope);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                logger.debug(" ==> Got image for plan <"+mobilePlan+"> and scope <"+scope+">");
                result = new ExtraBinary(this.pi, rs);
            }

            } finally {
                ps.close();
            }
            // Logs true when neither plan nor scope matched any row.
            logger.debug(" => Image from ExtraBinaryManager is null <"+(result==null)+">");

            return result;
        }
        catch (Exception e) {
            logger.error(e.getMessage());
            throw new StoreException(e);
        }
    }


    /**
     * Returns the Image with the given id.
     */
    public ExtraBinary getBinary(int id)
        throws StoreException {
        try {

            Connection conn = this.pi.getConnection();
            PreparedStatement ps = conn.prepareStatement(
                "SELECT AI_ID, AI_ATTRIBUTE, AI_MOBILE_PLAN, AI_CTYPE, AI_VIEW_SCOPE FROM ATTRIBUTEIMAGES " +
                "WHERE AI_ID = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            ExtraBinary result = null;
            if (rs.next()) {
                result = new ExtraBinary(this.pi, rs);
            }

            ps.close();
            return result;

        }
        catch (Exception e) {
            throw new StoreException(e);
        }
    }
}

package gr.obdarix.pi;

import org.apache.log4j.Logger;

/**
 * Class <code>ReferenceProductNotVisibleException</code> represents an exception, thrown when a product EXISTS
 * in the database, but is NOT VISIBLE
 */
public class ReferenceProductNotVisibleException extends Exception {

    private static final Logger logger =
            Logger.getLogger(ReferenceProductNotVisibleException.class);

    /**
     * the not visible Product's erp code
     */
    private String erpCode;

    /**
     * creates an exception, that represents the fact that a product EXISTS in the
     * database, but is NOT VISIBLE
     *
     * @param erpCode <code>Product</code>'s erp code
     */
    public ReferenceProductNotVisibleException(String erpCode) {
        // A null erpCode appears as "null" in the message.
        super(new StringBuffer("Product with ERP CODE ").append(erpCode).append(" is not visible in ESHOP!").toString());
        this.erpCode = erpCode;
    }

    /**
     * Constructs a new ReferenceProductNotVisibleException with the specified cause
     *
     * @param t the cause
     */
    public ReferenceProductNotVisibleException(Throwable t) {
        // erpCode stays null on this path unless setErpCode is called later. The cause is logged
        // at debug level.
        super(t);
        logger.debug(t);
    }

    /**
     * gets the erp code of the product which is not visible
     *
     * @return <code>String</code>
     */
    public String getErpCode() {
        return erpCode;
    }

    /**
     * sets the erp code of the product which is not visible
     *
     * @param erpCode a <code>String</code> that represents the not visible product's erpcode
     */
    public void setErpCode(String erpCode) {
        this.erpCode = erpCode;
    }
}

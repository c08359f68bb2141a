package gr.obdarix.pi;

import java.util.List;

/**
 * Class <code>RequiredAttributesNotSetException</code> represents an exception, thrown
 * in case of required attributes are not set
 *
 * @see gr.obdarix.pi.StoreException
 */
public class RequiredAttributesNotSetException extends StoreException {

    /**
     * the serial versionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the product's not set Attributes
     */
    List attributes;

    /**
     * creates a default <code>RequiredAttributesNotSetException</code>
     * with the specifies messgae
     *
     * @param message String <br>an <code>String</code> containing the message of the exception
     */
    public RequiredAttributesNotSetException(String message) {
        // attributes stays null with this constructor and with the Throwable one.
        super(message);
    }

    /**
     * creates a default <code>RequiredAttributesNotSetException</code>
     *
     * @param t the <br>cause for the exception</br>
     */
    public RequiredAttributesNotSetException(Throwable t) {
        super(t);
    }

    /**
     * creates a <code>RequiredAttributesNotSetException</code> with the property of holding
     * the product's not set Attributes
     *
     * @param attributes a <br>list</br> holding the not set required attributes
     */
    public RequiredAttributesNotSetException(List attributes) {
        // The message is empty here; the details are in the attribute list.
        super("");
        // The caller's list is kept as given, so later changes to it show through getAttributes.
        this.attributes = attributes;
    }

    /**
     * returns the not set required attributes
     *
     * @return List
     */
    public List getAttributes() {
        return attributes;
    }
}

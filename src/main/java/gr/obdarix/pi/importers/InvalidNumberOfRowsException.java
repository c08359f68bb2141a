/*
 * Checked exception for a bad row count; its text is kept in piMessage, not in the standard
 * exception message.
 */
package gr.obdarix.pi.importers;

/**
 *  Thrown when the number of rows is invalid.
 */
public class InvalidNumberOfRowsException extends Exception {
    private String piMessage;

    public String getPiMessage() {
        return piMessage;
    }

    public void setPiMessage(String piMessage) {
        this.piMessage = piMessage;
    }

    /**
     * Because super() is called with no argument, getMessage returns null.
     */
    public InvalidNumberOfRowsException(String piMessage) {
        super();
        this.piMessage = piMessage;
    }

}

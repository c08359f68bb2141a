/*
 * A StoreException that can carry the Attribute it concerns, set only by the attribute
 * constructor.
 */
package gr.obdarix.pi;

public class LiteralWithNullValuesException extends StoreException{
	private static final long serialVersionUID = 1L;
	Attribute attribute;

    public LiteralWithNullValuesException(String message){
        super(message);
    }

    public LiteralWithNullValuesException(Throwable t){
        super(t);
    }

    /**
     * Uses an empty message and keeps the attribute; the other two constructors leave the
     * attribute null.
     */
    public LiteralWithNullValuesException( Attribute attribute){
    	super("");
    	this.attribute = attribute;
    }
    
    public Attribute getAttribute() {
		return attribute;
	}
}

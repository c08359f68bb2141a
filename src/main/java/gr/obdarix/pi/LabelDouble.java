/*
 * A Label that reads the "label4" attribute, takes its layout limits from shared constants, and
 * chooses a stylesheet per display language.
 */
package gr.obdarix.pi;

public class LabelDouble extends Label{
	private int paperLabel;

	public LabelDouble(ProductInformer pi, String fopPath, int paperLabel) throws StoreException {
		super(pi, fopPath);
		this.paperLabel = paperLabel;
	}

	public Attribute getLabelAttribute() throws StoreException {
		return getPi().getAttributes().getAttribute("label4");
	}

	/**
	 * Every branch returns 45, so the result does not currently depend on paperLabel.
	 */
	public int getMaxNameSize() {
		switch(paperLabel){
		case PAPER_GREEN_MY_VIEW:
		case PAPER_GREEN_MOBILE_CATEGORY:
			return 45;
		case PAPER_ORANGE_OTHER_PRODUCTS:
			return 45;
		default:
			return 45;
		}
	}

	public int getProductsPerRow() {
		return LABEL_DOUBLE_PRODUCTS_PER_ROW;
	}

	public int getMaxAttributes() {
		return MAX_ATTRIBUTES_LABEL_DOUBLE;
	}

	public int getMinAttributes() {
		return MIN_ATTRIBUTES_LABEL_DOUBLE;
	}

	public int getDescriptionSize() {
		return DESCRIPTION_SIZE;
	}

	/**
	 * With a display language whose ISO code is "en", this yields "labels/en_label4.xsl", so a
	 * stylesheet must exist for each display language in use.
	 */
	public String getXslFile() {
		return "labels/" + getPi().getDisplayLanguage().getIsoCode() + "_" + "label4" + ".xsl"; 
	}

	public int getPaperLabel() {
		return paperLabel;
	}
}

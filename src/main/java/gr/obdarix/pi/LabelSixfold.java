/*
 * A Label that reads the "label5" attribute and takes most of its limits from shared constants.
 * The paper code chooses both the attribute maximum and the stylesheet, which is prefixed with the
 * display language's ISO code.
 */
package gr.obdarix.pi;

public class LabelSixfold extends Label{
	private int paper;

	public LabelSixfold(ProductInformer pi, String fopPath, int paper) throws StoreException {
		super(pi, fopPath);
		this.paper = paper;
	}

	public Attribute getLabelAttribute() throws StoreException {
		return getPi().getAttributes().getAttribute("label5");
	}

	public int getMaxNameSize() {
		return LABEL_SIXFOLD_NAME_SIZE;
	}

	public int getProductsPerRow() {
		return LABEL_SIXFOLD_PRODUCTS_PER_ROW;
	}

	/**
	 * Only PAPER_OTHER_PRODUCTS uses the separate maximum; every other paper code gets the sixfold
	 * default.
	 */
	public int getMaxAttributes() {
		switch(getPaper()){
		case PAPER_OTHER_PRODUCTS:
			return MAX_ATTRIBUTES_LABEL_SIXFOLD_OTHER;
		default: 
			return MAX_ATTRIBUTES_LABEL_SIXFOLD;
		}
	}

	public int getMinAttributes() {
		return MIN_ATTRIBUTES_LABEL_SIXFOLD;
	}

	public int getDescriptionSize() {
		return DESCRIPTION_SIZE;
	}




	/**
	 * For ISO code "el", PAPER_MOBILES gives "labels/el_paper_mobiles.xsl", and an unmatched paper
	 * code gives "labels/el_label5.xsl".
	 */
	public String getXslFile() {
		switch(getPaper()){
			case PAPER_MOBILES : 
				return "labels/" + getPi().getDisplayLanguage().getIsoCode() + "_" +"paper_mobiles.xsl";
			case PAPER_IOTG :
				return "labels/" + getPi().getDisplayLanguage().getIsoCode() + "_" +"paper_iotg.xsl"; 
			case PAPER_OTHER_PRODUCTS :
				return "labels/" + getPi().getDisplayLanguage().getIsoCode() + "_" +"paper_default.xsl";
			default :
				return "labels/" + getPi().getDisplayLanguage().getIsoCode() + "_" + "label5" + ".xsl";
		}
	}

	public int getPaperLabel() {
		return getPaper();
	}

	public int getPaper() {
		return paper;
	}

	public void setPaper(int paper) {
		this.paper = paper;
	}

}

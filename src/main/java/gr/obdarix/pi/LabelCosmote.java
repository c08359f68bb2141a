/*
 * A Label with fixed layout limits: names up to 45 characters, three products per row, two to five
 * attributes and an 80-character description. It reads the "label5" attribute and chooses its
 * stylesheet from the paper code given at construction.
 */
package gr.obdarix.pi;

public class LabelCosmote extends Label{
	private int paper;

	public LabelCosmote(ProductInformer pi, String fopPath, int paper) throws StoreException {
		super(pi, fopPath);
		this.paper = paper;
	}

	public Attribute getLabelAttribute() throws StoreException {
		return getPi().getAttributes().getAttribute("label5");
	}

	public int getMaxNameSize() {
		return 45;
	}

	public int getProductsPerRow() {
		return 3;
	}

	public int getMaxAttributes() {
		return 5;
	}

	public int getMinAttributes() {
		return 2;
	}

	public int getDescriptionSize() {
		return 80;
	}

	/**
	 * Several paper codes share one stylesheet; for example, any of the three prepaid codes yields
	 * "labels/paper_prepaid.xsl", and a code matching no case falls through to the final return.
	 */
	public String getXslFile() {
		switch(getPaper()){
			case PAPER_COSMOTE_FROG :
			case PAPER_COSMOTE_WHATSUP :
			case PAPER_COSMOTE_COSMOKARTA :
				return "labels/paper_prepaid.xsl";
			case PAPER_COSMOTE_IOTG :
				return "labels/paper_iotg.xsl";
			case PAPER_COSMOTE_COSMOTE :
			case PAPER_COSMOTE_MYVIEW : 
				return "labels/paper_default.xsl";
			case PAPER_COSMOTE_COSMOTE_PAYMENTS :
			case PAPER_COSMOTE_MYVIEW_PAYMENTS : 
				return "labels/paper_default_payments.xsl";
		}
		return "paper_default.xsl";
	}

	/**
	 * The paper code also serves as the label code.
	 */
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

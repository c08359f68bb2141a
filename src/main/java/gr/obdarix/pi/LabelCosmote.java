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
	 * Papers 10 to 17 pick a file under labels/ with no language prefix. Any other value falls
	 * through to the name after the switch, which has no labels/ prefix.
	 */
	public String getXslFile() {
		switch(getPaper()){
			case 10 :
			case 11 :
			case 13 :
				return "labels/paper_prepaid.xsl";
			case 12 :
				return "labels/paper_iotg.xsl";
			case 14 :
			case 16 : 
				return "labels/paper_default.xsl";
			case 15 :
			case 17 : 
				return "labels/paper_default_payments.xsl";
		}
		return "paper_default.xsl";
	}

	/**
	 * The paper number is also the paper label.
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

/*
 * Plain mutable holder that pairs a mobile plan id with a price and an import id. It has no
 * behaviour beyond its getters and setters.
 */
package gr.obdarix.pi;

/** Temporary plan for import excel processing. */
public class MobilePlanTemp {
	private int mobilePlanId;
	private double price; 
	private int importExcelLodId;
	
	
	public int getImportExcelLodId() {
		return importExcelLodId;
	}
	
	public void setImportExcelLodId(int importExcelLodId) {
		this.importExcelLodId = importExcelLodId;
	}
	
	public int getMobilePlanId() {
		return mobilePlanId;
	}

	public double getPrice() {
		return price;
	}

	public void setMobilePlanId(int mobilePlanId) {
		this.mobilePlanId = mobilePlanId;
	}

	public void setPrice(double price) {
		this.price = price;
	}
	
	
}

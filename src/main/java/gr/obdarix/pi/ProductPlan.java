/*
 * Carries a product id, a mobile plan id, an ERP code, a price and an import log id as a mutable
 * bean, with a plain getter and setter for each field and no checks.
 */
package gr.obdarix.pi;

public class ProductPlan {
    private  String erpcode;
    /**
     * The int ids default to 0 until their setters are called.
     */
    private int mobilePlanId;
    private int productId;
    /**
     * Held as a double, so amounts are binary floating point values.
     */
    private double productPrice;
    private int importExcelLogId;

    public int getImportExcelLogId() {
        return importExcelLogId;
    }

    public void setImportExcelLogId(int importExcelLogId) {
        this.importExcelLogId = importExcelLogId;
    }

    public String getErpcode() {
        return erpcode;
    }

    public int getMobilePlanId() {
        return mobilePlanId;
    }

    public int getProductId() {
        return productId;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setErpcode(String erpcode) {
        this.erpcode = erpcode;
    }

    public void setMobilePlanId(int mobilePlanId) {
        this.mobilePlanId = mobilePlanId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }
}

/*
 * Bundles a product's id and name, its manufacturer's name and id, and an optional related product
 * id, all fixed once the constructor has run.
 */
package gr.obdarix.pi;

public class ProductWithRelated {
    private int productId;
    private int relatedId;
    private String manufacturerName;
    private String productName;

    private int manufacturerId;

    ProductInformer pi;

    public ProductWithRelated(ProductInformer pi, String mn, String pn, int product, String related, int manufacturerId){
        this.pi = pi;
        this.manufacturerName = mn;
        this.productName = pn;
        this.productId = product;
        this.manufacturerId = manufacturerId;
        // related arrives as a String: null is stored as -1, "42" becomes 42, and a non-numeric
        // string makes new Integer throw NumberFormatException.
        if(related!=null)
            this.relatedId = new Integer(related).intValue();
        else
            this.relatedId = -1;

    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getRelatedId() {
        return relatedId;
    }

    public String getManufacturerName(){
        return manufacturerName;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }
}

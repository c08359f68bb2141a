package gr.obdarix.pi;

import java.util.List;

public class EshopReports extends Reports 
{
    public EshopReports(ProductInformer pi)
    {
        super(pi);
    }

    /**
     * Επιστρέφει όλα τα προϊόντα που επιθυμεί το e-shop.
     * @throws StoreException
     */
    public ReportResult getEshopProducts(List fetchAttributes) throws StoreException
    {
        // Differs from getImodeProducts only in the fourth argument: 1 here, 3 there. All other
        // arguments must stay identical for the two lists to match.
        ReportResult result = getProductList(null, null, null, 
                1, 
                null, null, null, 
                null, null, -1, fetchAttributes, false, 
                false, null, -1, false, 
                0, -1, false, 1);
        return result;
    }

    
    /**
     * Same as getEshopProducts, except that 3 is passed as the fourth argument.
     */
    public ReportResult getImodeProducts (List fetchAttributes) throws StoreException
    {
        ReportResult result = getProductList(null, null, null, 
                3, 
                null, null, null, 
                null, null, -1, fetchAttributes, false, 
                false, null, -1, false, 
                0, -1, false, 1);
        return result;
    }
}

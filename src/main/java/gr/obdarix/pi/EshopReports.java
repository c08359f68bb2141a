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
        // Differs from getImodeProducts only in the fourth argument: VISIBILITY_ESHOP here,
        // VISIBILITY_IMODE there. All other arguments must stay identical for the two lists to
        // match.
        return getProductList(null, null, null, 
                ProductInformer.VISIBILITY_ESHOP, 
                null, null, null, 
                null, null, NO_LOGS, fetchAttributes, false, 
                false, null, NO_SORT, false, 
                0, ALL_RESULTS, false, PRODUCTS_ACTIVE);
    }

    
    /**
     * Same as getEshopProducts, except that VISIBILITY_IMODE is passed as the fourth argument.
     */
    public ReportResult getImodeProducts (List fetchAttributes) throws StoreException
    {
        return getProductList(null, null, null, 
                ProductInformer.VISIBILITY_IMODE, 
                null, null, null, 
                null, null, NO_LOGS, fetchAttributes, false, 
                false, null, NO_SORT, false, 
                0, ALL_RESULTS, false, PRODUCTS_ACTIVE);
    }
}

/*
 * Manager bound to a ProductInformer that queries the PRODUCTPLANS table over the informer's
 * connection and returns a freshly created list. SQL failures are logged and rethrown as
 * StoreException.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/** A manager for the mobile plan products. */
@SuppressWarnings("unchecked")
public class MobilePlanProductsManager {
	
	private static final Logger logger = Logger.getLogger(MobilePlanProductsManager.class);
	
	private ProductInformer pi;

	public ProductInformer getProductInformer() {
		return this.pi;
	}
	
	public void setProductInformer(ProductInformer pi) {
		this.pi = pi;
	}
	
	public MobilePlanProductsManager(ProductInformer pi) {
		super();
		this.pi = pi;
	}
	
	public List getAll() throws StoreException {
		List results = new LinkedList();
		PreparedStatement pstmt = null ;
		try {
			// The connection belongs to the informer and is not closed here; only the statement
			// is.
			Connection conn = getProductInformer().getConnection();
			pstmt  = conn.prepareStatement("SELECT * FROM PRODUCTPLANS");
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {
				
			}
		}
		catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw new StoreException(e);
		}
		finally {
			// The statement is closed whether or not the query failed. A close failure is wrapped
			// in StoreException, and if it happens while an earlier exception is unwinding, it
			// replaces that exception.
			if(pstmt!=null) {
				try {
					pstmt.close();
				}
				catch (SQLException e) {
					throw new StoreException(e);
				}
			}
		}
		return results;
	}
	
	
}

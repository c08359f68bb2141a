/*
 * Wraps one administrator row. The constructor copies its id and user name from a JDBC result set
 * once, and the owning ProductInformer is kept beside them.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An i-mode administrator: one row of IMODEADMINUSERS.
 *
 */
public class ImodeAdminUser implements Serializable {

	ProductInformer pi;

	int id;
	String username;

	/**
	 * Reads the cursor's current row, so the caller must already have moved it onto a row.
	 */
	ImodeAdminUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id = rs.getInt("IAU_ID");
		username = rs.getString("IAU_USERNAME");
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}

/*
 * Wraps one pre-order customer row. The constructor copies its id and user name from a JDBC result
 * set once, and the owning ProductInformer is kept alongside them.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A pre-order customer: one row of POUSERS.
 *
 */
public class PreorderUser implements Serializable {

	ProductInformer pi;

	int id;
	String username;

	/**
	 * Reads the cursor's current row, so the caller must have advanced it onto a row before
	 * constructing.
	 */
	PreorderUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id = rs.getInt("POU_ID");
		username = rs.getString("POU_USERNAME");
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}

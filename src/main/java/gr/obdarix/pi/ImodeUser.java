/*
 * Wraps one i-mode user row. The constructor copies its id and uid from a JDBC result set once,
 * and the owning ProductInformer is kept with them.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An i-mode user: one row of IMODEUSERS.
 *
 */
public class ImodeUser implements Serializable {

	ProductInformer pi;

	int id;
	String uid;

	/**
	 * Reads the cursor's current row, so the caller must have positioned it first.
	 */
	ImodeUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id = rs.getInt("IU_ID");
		uid = rs.getString("IU_UID");
	}

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}
}

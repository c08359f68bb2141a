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
	String password;
	String firstName;
	String lastName;
	String email;
	boolean admin;
	boolean active;

	ImodeAdminUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id        = rs.getInt("IAU_ID");
		username  = rs.getString("IAU_USERNAME");
		password  = rs.getString("IAU_PASSWORD");
		firstName = rs.getString("IAU_FIRSTNAME");
		lastName  = rs.getString("IAU_LASTNAME");
		email     = rs.getString("IAU_EMAIL");
		admin     = rs.getBoolean("IAU_ISADMIN");
		active    = rs.getBoolean("IAU_ISACTIVE");
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}

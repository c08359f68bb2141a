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
	String firstName;
	String lastName;
	String phone;
	String email;
	int yearOfBirth;
	int gender;
	boolean contact;
	boolean active;

	ImodeUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id          = rs.getInt("IU_ID");
		uid         = rs.getString("IU_UID");
		firstName   = rs.getString("IU_FIRSTNAME");
		lastName    = rs.getString("IU_LASTNAME");
		phone       = rs.getString("IU_PHONE");
		email       = rs.getString("IU_EMAIL");
		yearOfBirth = rs.getInt("IU_YOB");
		gender      = rs.getInt("IU_GENDER");
		contact     = rs.getBoolean("IU_CONTACT");
		active      = rs.getBoolean("IU_ISACTIVE");
	}

	public int getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}
}

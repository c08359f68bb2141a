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
	String password;
	String firstName;
	String lastName;
	String address;
	String area;
	String areaCode;
	String mobilePhone;
	String workPhone;
	String homePhone;
	String email;
	int yearOfBirth;
	int gender;
	boolean contact;

	PreorderUser(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		id          = rs.getInt("POU_ID");
		username    = rs.getString("POU_USERNAME");
		password    = rs.getString("POU_PASSWORD");
		firstName   = rs.getString("POU_FIRSTNAME");
		lastName    = rs.getString("POU_LASTNAME");
		address     = rs.getString("POU_ADDRESS");
		area        = rs.getString("POU_AREA");
		areaCode    = rs.getString("POU_AREACODE");
		mobilePhone = rs.getString("POU_MOBILE");
		workPhone   = rs.getString("POU_BUSINESSPHONE");
		homePhone   = rs.getString("POU_HOMEPHONE");
		email       = rs.getString("POU_EMAIL");
		yearOfBirth = rs.getInt("POU_YOB");
		gender      = rs.getInt("POU_GENDER");
		contact     = rs.getBoolean("POU_CONTACT");
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}

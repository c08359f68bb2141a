package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * A contact record filled once from an EUC_ row. No setters are shown, so the fields change only
 * through package code.
 */
public class EshopContact {

	ProductInformer pi;
	int id;
	String username;
	String password;
	String firstName;
	String lastName;
	String address;
	String area;
	String areaCode;
	String phone;
	String email;
	int yearOfBirth;
	String gender;
	String subject;
	String message;
	Date dtime;
	List orders;
	
	public static final String GENDER_MALE = "M";
	public static final String GENDER_FEMALE = "F";

	/**
	 * Returns the id.
	 * @return int
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the address.
	 * @return String
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the area.
	 * @return String
	 */
	public String getArea() {
		return area;
	}

	/**
	 * Returns the areaCode.
	 * @return String
	 */
	public String getAreaCode() {
		return areaCode;
	}

	/**
	 * Returns the email.
	 * @return String
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the firstName.
	 * @return String
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Returns the gender.
	 * @return String
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * Returns the lastName.
	 * @return String
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Returns the password.
	 * @return String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the phone.
	 * @return String
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Returns the username.
	 * @return String
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the yearOfBirth.
	 * @return int
	 */
	public int getYearOfBirth() {
		return yearOfBirth;
	}
	
	/**
	 * Returns the subject.
	 * @return String
	 */
	public String getSubject ()
	 {
		return subject;
	 }
	
	/**
	 * Returns the message.
	 * @return String
	 */
	public String getMessage ()
	 {
		return message;
	 }
	
	/**
	 * Returns the dtime.
	 * @return Date
	 */
	public Date getDTime ()
	 {
		return dtime;
	 }
	
	/**
	 * Reads the current row, so the caller must already have advanced rs. A NULL EUC_YOB gives 0,
	 * as JDBC getInt does for SQL NULL. EUC_DATETIME keeps its time of day because it is read as a
	 * Timestamp.
	 */
	EshopContact(ProductInformer pi, ResultSet rs) throws SQLException
		{
			this.pi= pi;
			id = rs.getInt("EUC_ID");
			username = rs.getString("EUC_USERNAME");
			password = rs.getString ("EUC_PASSWORD");
			firstName = rs.getString("EUC_FIRSTNAME");
			lastName = rs.getString("EUC_LASTNAME");
			address = rs.getString("EUC_ADDRESS");
			area = rs.getString("EUC_AREA");
			areaCode = rs.getString("EUC_AREACODE");
			phone = rs.getString("EUC_PHONE");
			email = rs.getString("EUC_EMAIL");
			yearOfBirth = rs.getInt("EUC_YOB");
			gender = rs.getString("EUC_GENDER");
			subject = rs.getString("EUC_SUBJECT");
			message = rs.getString("EUC_MESSAGE");
			dtime = rs.getTimestamp("EUC_DATETIME");
		}
}

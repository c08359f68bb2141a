/*
 * Holds one row of the SHOPS table in memory and writes selected changes back through the
 * connection that the ProductInformer supplies. Each constructor copies columns from a ResultSet
 * row the caller has already positioned. Plain setters change memory only, while updatePassword,
 * updateEmail, update and switchFlag run SQL, commit through pi, and on failure roll back and
 * throw StoreException. writeChangesToDB and getPrintedLabels write and read the STORELABELS rows
 * for this store. sendShopPreorderEmail builds an HTML mail with an optional file attachment,
 * sends it over SMTP and reports success as a boolean instead of throwing.
 */
package gr.obdarix.pi;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class Store {

	private static final Logger			logger					= Logger.getLogger(Store.class);

	/**
	 * Supplies the connection plus commit and rollback, so every database method here acts on the
	 * connection pi holds and finishes its transaction through pi.
	 */
	ProductInformer									pi;
	private int												storeid;
	private String										compid;
	private String										gcode;
	private String										custid;
	private String										sname;
	private String										cname;
	private String										address;
	private String										areaCode;
	private String										phone;
	private String										email;
	private String										fax;
	private String										vat;
	private Date											updLabels;
	private Date											updKiosk;
	private String										password;
	/**
	 * Mirror the IS_CENTRAL and IS_ESHOP columns; switchFlag writes the negation of the cached
	 * value, so these must match the database before a switch.
	 */
	private boolean										isCentral;
	private boolean										isEshop;
	private String										longitude;
	private String										latitude;
	private String										username;

	/**
	 * The caller passes the store id, and every other column, including S_CUSTID, is read from the
	 * current row of rs.
	 */
	protected Store(ProductInformer pi, int id, ResultSet rs) throws SQLException {
		this.pi = pi;
		this.storeid = id;
		this.compid = rs.getString("S_COMPID");
		this.gcode = rs.getString("S_GCODE");
		this.custid = rs.getString("S_CUSTID");
		this.sname = rs.getString("S_SEARCHNAME");
		this.cname = rs.getString("S_CUSTNAME");
		this.address = rs.getString("S_CUSTADDR");
		this.areaCode = rs.getString("S_CUSTZIP");
		this.phone = rs.getString("S_CUSTTEL");
		this.fax = rs.getString("S_CUSTFAX");
		this.email = rs.getString("S_EMAIL");
		this.vat = rs.getString("S_CUSTVAT");
		this.updLabels = rs.getTimestamp("S_UPDLABELS");
		this.updKiosk = rs.getTimestamp("S_UPDKIOSK");
		this.password = rs.getString("S_PASSWORD");
		// Only a column value of 1 counts as true; 0, any other number or SQL NULL (which getInt
		// reads as 0) gives false.
		this.isCentral = rs.getInt("IS_CENTRAL") == 1;
		this.isEshop = rs.getInt("IS_ESHOP") == 1;
		this.latitude = rs.getString("S_LATITUDE");
		this.longitude = rs.getString("S_LONGITUDE");
		this.username = rs.getString("S_USERNAME");
	}
	/**
	 * Here the customer id comes from the caller instead of the row, and S_ID is read from rs.
	 */
	protected Store(ProductInformer pi, String custid, ResultSet rs) throws SQLException {
		this.pi = pi;
		this.custid = custid;
		this.storeid = rs.getInt("S_ID");
		this.compid = rs.getString("S_COMPID");
		this.gcode = rs.getString("S_GCODE");
		this.sname = rs.getString("S_SEARCHNAME");
		this.cname = rs.getString("S_CUSTNAME");
		this.address = rs.getString("S_CUSTADDR");
		this.areaCode = rs.getString("S_CUSTZIP");
		this.phone = rs.getString("S_CUSTTEL");
		this.fax = rs.getString("S_CUSTFAX");
		this.email = rs.getString("S_EMAIL");
		this.vat = rs.getString("S_CUSTVAT");
		this.updLabels = rs.getTimestamp("S_UPDLABELS");
		this.updKiosk = rs.getTimestamp("S_UPDKIOSK");
		this.password = rs.getString("S_PASSWORD");
		this.isCentral = rs.getInt("IS_CENTRAL") == 1;
		this.isEshop = rs.getInt("IS_ESHOP") == 1;
		this.latitude = rs.getString("S_LATITUDE");
		this.longitude = rs.getString("S_LONGITUDE");
		this.username = rs.getString("S_USERNAME");
	}
	/**
	 * Both the id and the customer id are read from the row.
	 */
	protected Store(ProductInformer pi, ResultSet rs) throws SQLException {
		this.pi = pi;
		this.storeid = rs.getInt("S_ID");
		this.compid = rs.getString("S_COMPID");
		this.gcode = rs.getString("S_GCODE");
		this.custid = rs.getString("S_CUSTID");
		this.sname = rs.getString("S_SEARCHNAME");
		this.cname = rs.getString("S_CUSTNAME");
		this.address = rs.getString("S_CUSTADDR");
		this.areaCode = rs.getString("S_CUSTZIP");
		this.phone = rs.getString("S_CUSTTEL");
		this.fax = rs.getString("S_CUSTFAX");
		this.email = rs.getString("S_EMAIL");
		this.vat = rs.getString("S_CUSTVAT");
		this.updLabels = rs.getTimestamp("S_UPDLABELS");
		this.updKiosk = rs.getTimestamp("S_UPDKIOSK");
		this.password = rs.getString("S_PASSWORD");
		this.isCentral = rs.getInt("IS_CENTRAL") == 1;
		this.isEshop = rs.getInt("IS_ESHOP") == 1;
		this.latitude = rs.getString("S_LATITUDE");
		this.longitude = rs.getString("S_LONGITUDE");
		this.username = rs.getString("S_USERNAME");
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getCname() {
		return cname;
	}
	public void setCname(String name) {
		this.cname = name;
	}
	public String getCompid() {
		return compid;
	}
	public void setCompid(String compid) {
		this.compid = compid;
	}
	public String getCustid() {
		return custid;
	}
	public void setCustid(String custid) {
		this.custid = custid;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getGcode() {
		return gcode;
	}
	public void setGcode(String gcode) {
		this.gcode = gcode;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getSname() {
		return sname;
	}
	public void setSname(String name) {
		this.sname = name;
	}
	public int getStoreid() {
		return storeid;
	}
	public void setStoreid(int storeid) {
		this.storeid = storeid;
	}
	public Date getUpdKiosk() {
		return updKiosk;
	}
	public void setUpdKiosk(Date updKiosk) {
		this.updKiosk = updKiosk;
	}
	public Date getUpdLabels() {
		return updLabels;
	}
	public void setUpdLabels(Date updLabels) {
		this.updLabels = updLabels;
	}
	public String getVat() {
		return vat;
	}
	public void setVat(String vat) {
		this.vat = vat;
	}

	/** Mark products as printed in the DB
	 * 
	 * @throws StoreException 
	 */
	public void writeChangesToDB(List productIds) throws StoreException {
		PreparedStatement ps = null;
		try {
			Connection conn = pi.getConnection();

			// The label date comes from the database clock through SYSTIMESTAMP, not from this
			// JVM.
			ps = conn.prepareStatement("INSERT INTO STORELABELS (SL_STORE, SL_PRODUCT, SL_DATE) VALUES(?,?,SYSTIMESTAMP)");
			Iterator i = productIds.iterator();
			while (i.hasNext()) {
				// Each element must be an Integer; any other type throws ClassCastException, which
				// the catch below wraps after rolling back.
				int pid = ((Integer) i.next()).intValue();
				ps.setInt(1, this.storeid);
				ps.setInt(2, pid);
				ps.executeUpdate();
			}

			ps.close();
			// One commit covers all inserts, so a failure on any id rolls back the whole batch; an
			// empty list commits nothing.
			pi.commitConnection();
		}
		catch (Exception e) {
			Tools.closeQuietly(ps);
			// A null list also ends up here, because the iterator call throws inside the try.
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}

	/**
	 * Returns the product ids recorded for this store in result order, an empty list when none
	 * exist, and repeated ids when a product was inserted more than once.
	 */
	public List getPrintedLabels() throws StoreException {
		List productIds = new LinkedList();
		PreparedStatement ps = null;
		try {
			ps = pi.getConnection().prepareStatement("SELECT SL_PRODUCT FROM STORELABELS WHERE SL_STORE = ?");
			ps.setInt(1, this.storeid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				productIds.add(new Integer(rs.getInt("SL_PRODUCT")));
			}
			ps.close();
		}
		catch (Exception e) {
			Tools.closeQuietly(ps);
			throw new StoreException(e);
		}
		return productIds;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Writes the value currently held in password, so setPassword must be called first for a new
	 * password to reach SHOPS.
	 */
	public void updatePassword() throws StoreException {
		PreparedStatement ps = null;
		try {
			Connection conn = pi.getConnection();
			ps = conn.prepareStatement("UPDATE SHOPS SET S_PASSWORD=? WHERE S_ID=?");
			ps.setString(1, password);
			ps.setInt(2, storeid);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
		} catch (Exception e) {
			Tools.closeQuietly(ps);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	public void switchCentral() throws StoreException {
		this.switchFlag("CENTRAL");
	}
	public void switchEshop() throws StoreException {
		this.switchFlag("ESHOP");
	}

	/**
	 * The flag text becomes the column suffix, for example "ESHOP" gives IS_ESHOP; any value other
	 * than "ESHOP" negates isCentral.
	 */
	void switchFlag(String flag) throws StoreException {
		// Rows are matched by group code and customer id rather than S_ID, so every SHOPS row
		// sharing both values is switched.
		String sql="UPDATE SHOPS SET IS_"+flag+"= ? WHERE S_GCODE = ? AND S_CUSTID = ?";
		logger.debug(sql);
		PreparedStatement ps = null;
		try {
			Connection conn = pi.getConnection();
			ps = conn.prepareStatement(sql);
			if (flag.equals("ESHOP")) {
				ps.setBoolean(1, !this.isEshop);
			} else {
				ps.setBoolean(1, !this.isCentral);
			}
			ps.setString(2, gcode);
			ps.setString(3, custid);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
			// The cached flag flips only after a successful commit, so a failed update leaves
			// memory as it was.
			if (flag.equals("ESHOP")) this.isEshop = !this.isEshop; else this.isCentral = !this.isCentral;
		}
		catch (Exception e) {
			Tools.closeQuietly(ps);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	public void updateEmail(String email) throws StoreException {
		String sql="UPDATE SHOPS SET S_EMAIL= ? WHERE S_ID=?";
		try {
			Connection conn = pi.getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			logger.debug(sql);
			logger.debug("param 1 = "+email);
			logger.debug("param 2 = "+storeid);
			ps.setString(1, email);
			ps.setInt(2, storeid);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
			// The field changes only after the commit succeeds.
			this.email = email;
		} catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	
	/**
	 * Builds the SET list from the non-null arguments only; with email null, longitude "23.7" and
	 * latitude "37.9", the SQL is UPDATE SHOPS SET S_LONGITUDE = ? ,S_LATITUDE = ?  WHERE S_ID=?
	 * and storeid binds to parameter 3.
	 */
	public void update(String email,String longitude,String latitude) throws StoreException {
		String sql="UPDATE SHOPS SET ";
		int idx=0;
		
		if ( email!=null ) {
			sql+="S_EMAIL = ? ";
			idx++;
		}
		if ( longitude!=null ) {
			if ( idx>0 ) sql+=",";
			sql+="S_LONGITUDE = ? ";
			idx++;
		}
		if ( latitude!=null ) {
			if ( idx>0 ) sql+=",";
			sql+="S_LATITUDE = ? ";
		}
		// idx counts only email and longitude, so the latitude test is needed to detect that all
		// three arguments are null.
		if ( idx==0 && latitude==null ) return; // nothing to change
		sql+=" WHERE S_ID=?";
		PreparedStatement ps = null;
		try {
			Connection conn = pi.getConnection();
			ps = conn.prepareStatement(sql);
			logger.debug(sql);
			logger.debug("param <email> = "+email);
			logger.debug("param <longitude> = "+longitude);
			logger.debug("param <latitude> = "+latitude);
			logger.debug("param <S_ID> = "+storeid);
			
			// Parameters are bound in the same order the SET clauses were appended, so storeid
			// always takes the last position.
			idx=1;
			if ( email!=null ) {
				ps.setString(idx, email);
				idx++;
			}
			if ( longitude!=null ) {
				ps.setString(idx, longitude);
				idx++;
			}
			if ( latitude!=null ) {
				ps.setString(idx, latitude);
				idx++;
			}
			
			ps.setInt(idx, storeid);
			ps.executeUpdate();
			ps.close();
			pi.commitConnection();
			// Only the arguments that were written change the cached fields, and only after the
			// commit.
			if ( email!=null ) this.email = email;
			if ( longitude!=null ) this.longitude=longitude;
			if ( latitude!=null ) this.latitude=latitude;
		} catch (Exception e) {
			Tools.closeQuietly(ps);
			pi.rollbackConnection();
			throw new StoreException(e);
		}
	}
	public boolean isCentral() {
		return isCentral;
	}
	public void setCentral(boolean isCentral) {
		this.isCentral = isCentral;
	}

	public boolean isEshop() {
		return isEshop;
	}

	public void setEshop(boolean isEshop) {
		this.isEshop = isEshop;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	/**
	 * Returns true once Transport.send completes and false on any exception, which is logged only
	 * at debug level.
	 */
	public boolean sendShopPreorderEmail(String emailFrom,String subject,String mailText,String image,String errorsEmail,String defaultMail) {
		try {
			logger.debug("    # emailFrom = "+emailFrom);
			logger.debug("    # subject="+subject);
			logger.debug("    # mailText="+mailText);
			logger.debug("    # image="+image);
			logger.debug("    # errorsEmail="+errorsEmail);

			Properties props = new Properties();
			props.put("mail.smtp.host", pi.SMTP_SERVER);
			// getDefaultInstance returns one JVM-wide session, so the SMTP host given on the first
			// call stays in force for later calls.
			Session s = Session.getDefaultInstance(props,null);

			MimeMessage msg = new MimeMessage(s);
			InternetAddress addressFrom = new InternetAddress(emailFrom);
			msg.setFrom(addressFrom);

			InternetAddress addressTo = null;

			/* if a default mail has been passed, send all the mails there */
			if(defaultMail!=null){
				addressTo = new InternetAddress(defaultMail);
				msg.addRecipient(Message.RecipientType.TO, addressTo);
			} else {
				// Without defaultMail the mail goes to the store's own email field.
				addressTo = new InternetAddress(this.getEmail());
				msg.addRecipient(Message.RecipientType.TO, addressTo);
			}

			if (errorsEmail != null && !errorsEmail.equals("")) {
				msg.addHeader("Errors-To", errorsEmail);
			}			
			
			msg.setSubject(subject);

			BodyPart messageBodyPart = new MimeBodyPart();

			// The HTML body is labelled with the Greek iso8859-7 charset.
			messageBodyPart.setContent(mailText, "text/html; charset=iso8859-7");
			MimeMultipart multipart = new MimeMultipart();

			multipart.addBodyPart(messageBodyPart);

			if ((image != null) && (!image.equals(""))) {
				// Part two is attachment
				messageBodyPart = new MimeBodyPart();
				// The image argument is a file path, attached as a second body part with content
				// type taken from the file.
				FileDataSource fds = new FileDataSource(new File(image));
				messageBodyPart.setDataHandler(new DataHandler(fds));

				multipart.addBodyPart(messageBodyPart);
			}

			// Put parts in message
			msg.setContent(multipart);

			Transport.send(msg);
		}
		catch (Exception e) {
			logger.debug("Exception : ",e);
			return (false);
		}
		return (true);
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}

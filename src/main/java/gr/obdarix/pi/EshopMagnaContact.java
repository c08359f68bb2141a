package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A contact read from one EUM_ row: name, email, a set of interest flags, a free-text interest
 * field and a number. Id, names and email have no setters. The other setters change only this
 * object and write nothing to the database.
 */
public class EshopMagnaContact {
	ProductInformer pi;
	int id;
	String firstName;
	String lastName;
	String email;
	boolean magnaInterestsMusic;
	boolean magnaInterestsCinema;
	boolean magnaInterestsPhotography;
	boolean magnaInterestsTravel;
	boolean magnaInterestsSports;
	boolean magnaInterestsBooks;
	boolean magnaInterestsComputers;
	boolean magnaInterestsInternet;
	boolean magnaInterestsGames;
	boolean magnaInterestsMobile;
	String magnaInterestsMore;
	String magnaMagnaNumber;

	/**
	 * @return int
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return String
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return String
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @return String
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsBooks() {
		return magnaInterestsBooks;
	}

	/**
	 * Sets the magnaInterestsBooks.
	 * @param magnaInterestsBooks The magnaInterestsBooks to set
	 */
	public void setMagnaInterestsBooks(boolean magnaInterestsBooks) {
		this.magnaInterestsBooks = magnaInterestsBooks;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsCinema() {
		return magnaInterestsCinema;
	}

	/**
	 * Sets the magnaInterestsCinema.
	 * @param magnaInterestsCinema The magnaInterestsCinema to set
	 */
	public void setMagnaInterestsCinema(boolean magnaInterestsCinema) {
		this.magnaInterestsCinema = magnaInterestsCinema;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsComputers() {
		return magnaInterestsComputers;
	}

	/**
	 * Sets the magnaInterestsComputers.
	 * @param magnaInterestsComputers The magnaInterestsComputers to set
	 */
	public void setMagnaInterestsComputers(boolean magnaInterestsComputers) {
		this.magnaInterestsComputers = magnaInterestsComputers;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsGames() {
		return magnaInterestsGames;
	}

	/**
	 * Sets the magnaInterestsGames.
	 * @param magnaInterestsGames The magnaInterestsGames to set
	 */
	public void setMagnaInterestsGames(boolean magnaInterestsGames) {
		this.magnaInterestsGames = magnaInterestsGames;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsInternet() {
		return magnaInterestsInternet;
	}

	/**
	 * Sets the magnaInterestsInternet.
	 * @param magnaInterestsInternet The magnaInterestsInternet to set
	 */
	public void setMagnaInterestsInternet(boolean magnaInterestsInternet) {
		this.magnaInterestsInternet = magnaInterestsInternet;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsMobile() {
		return magnaInterestsMobile;
	}

	/**
	 * Sets the magnaInterestsMobile.
	 * @param magnaInterestsMobile The magnaInterestsMobile to set
	 */
	public void setMagnaInterestsMobile(boolean magnaInterestsMobile) {
		this.magnaInterestsMobile = magnaInterestsMobile;
	}

	/**
	 * @return String
	 */
	public String getMagnaInterestsMore() {
		return magnaInterestsMore;
	}

	/**
	 * Sets the magnaInterestsMore.
	 * @param magnaInterestsMore The magnaInterestsMore to set
	 */
	public void setMagnaInterestsMore(String magnaInterestsMore) {
		this.magnaInterestsMore = magnaInterestsMore;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsMusic() {
		return magnaInterestsMusic;
	}

	/**
	 * Sets the magnaInterestsMusic.
	 * @param magnaInterestsMusic The magnaInterestsMusic to set
	 */
	public void setMagnaInterestsMusic(boolean magnaInterestsMusic) {
		this.magnaInterestsMusic = magnaInterestsMusic;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsPhotography() {
		return magnaInterestsPhotography;
	}

	/**
	 * Sets the magnaInterestsPhotography.
	 * @param magnaInterestsPhotography The magnaInterestsPhotography to set
	 */
	public void setMagnaInterestsPhotography(boolean magnaInterestsPhotography) {
		this.magnaInterestsPhotography = magnaInterestsPhotography;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsSports() {
		return magnaInterestsSports;
	}

	/**
	 * Sets the magnaInterestsSports.
	 * @param magnaInterestsSports The magnaInterestsSports to set
	 */
	public void setMagnaInterestsSports(boolean magnaInterestsSports) {
		this.magnaInterestsSports = magnaInterestsSports;
	}

	/**
	 * @return boolean
	 */
	public boolean isMagnaInterestsTravel() {
		return magnaInterestsTravel;
	}

	/**
	 * Sets the magnaInterestsTravel.
	 * @param magnaInterestsTravel The magnaInterestsTravel to set
	 */
	public void setMagnaInterestsTravel(boolean magnaInterestsTravel) {
		this.magnaInterestsTravel = magnaInterestsTravel;
	}

	/**
	 * @return String
	 */
	public String getMagnaMagnaNumber() {
		return magnaMagnaNumber;
	}

	/**
	 * Sets the magnaMagnaNumber.
	 * @param magnaMagnaNumber The magnaMagnaNumber to set
	 */
	public void setMagnaMagnaNumber(String magnaMagnaNumber) {
		this.magnaMagnaNumber = magnaMagnaNumber;
	}

	/**
	 * Package-private, so contacts are built only from result sets inside this package. Every
	 * listed column must be present in the row, or the lookup by name throws SQLException.
	 */
	EshopMagnaContact(ProductInformer pi, ResultSet rs) throws SQLException{
		this.pi=pi;
		id = rs.getInt("EUM_ID");
		firstName = rs.getString("EUM_FIRSTNAME");
		lastName = rs.getString("EUM_LASTNAME");
		email = rs.getString("EUM_EMAIL");
		// Each interest is an independent flag. JDBC getBoolean returns false for SQL NULL, so an
		// unset column reads as no interest.
		magnaInterestsBooks = rs.getBoolean("EUM_BOOKS");
		magnaInterestsCinema = rs.getBoolean("EUM_CINEMA");
		magnaInterestsComputers = rs.getBoolean("EUM_COMPUTERS");
		magnaInterestsGames = rs.getBoolean("EUM_GAMES");
		magnaInterestsInternet = rs.getBoolean("EUM_INTERNET");
		magnaInterestsMusic = rs.getBoolean("EUM_MUSIC");
		magnaInterestsPhotography=rs.getBoolean("EUM_PHOTOGRAPHY");
		magnaInterestsSports = rs.getBoolean("EUM_SPORTS");
		magnaInterestsTravel = rs.getBoolean("EUM_TRAVEL");
		// getString returns null for SQL NULL, so the free-text interests and the number may be
		// null.
		magnaInterestsMore = rs.getString("EUM_MORE");
		magnaInterestsMobile = rs.getBoolean("EUM_MOBILE");
		magnaMagnaNumber = rs.getString("EUM_MAGNANUMBER");
	}
}

/*
 * Static helpers for migration work. One copies literal values missing in one language from
 * another language in a single transaction. Another checks whether free text holds exactly one
 * number, written either plainly or with dot thousands separators and comma decimals. Two more
 * write styled UTF-16 string cells into POI HSSF rows. They share only the logger.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;

/** Contains static utility methods used for migration porpuses. */
public class MigrationUtils implements PIConstants {
	
	private static final Logger logger = Logger.getLogger(MigrationUtils.class);

	/** Copies all literals from a language to another one where missing*/
	public static void copyLiterals(Language greek, Language english, ProductInformer pi) throws StoreException {
		logger.debug("Copying Greek Literals to English");
		// The query picks the source-language rows whose literal id has no row yet in the target
		// language. Literal ids that already exist in English are therefore never touched.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM LITERALVALS ").
		append("WHERE LV_LANG=").append(greek.getId()).
		append(" AND LV_LITERAL NOT IN ").
		append("(SELECT LV_LITERAL FROM LITERALVALS ").
		append("WHERE LV_LANG=").append(english.getId()).
		append(") ");
		logger.info(sql);
		
		String sqlInsert = "INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE) VALUES (?,?,?)";
		
		PreparedStatement ps = null;
		PreparedStatement psInsert = null;
		try {
			ps = pi.getConnection().prepareStatement(sql.toString());
			// Both statements come from the same connection, so the inserts share the transaction
			// that is committed or rolled back below.
			psInsert = pi.getConnection().prepareStatement(sqlInsert);
			ResultSet rs = ps.executeQuery();
			int counter = 0;
			while (rs.next()) {
				int id = rs.getInt("LV_LITERAL");
				String literal = rs.getString("LV_VALUE");
				counter ++;
				// The INSERT text is only logged; the real insert binds the same values through
				// psInsert.
				logger.info(new StringBuffer("  #").append(counter).append(" : ").
				    		append("INSERT INTO LITERALVALS (LV_LITERAL, LV_LANG, LV_VALUE) VALUES (").
				        	append(id).append(",").append(english.getId()).append(",'").append(literal).append("')").toString());
				psInsert.setInt(1, id);
				psInsert.setInt(2, english.getId());
				psInsert.setString(3, literal);
				psInsert.executeUpdate();
				
			}
			logger.info(new StringBuffer("Found ").append(counter).append(" literals with no english literal.").toString());
			psInsert.close();
			ps.close();
			// The commit comes only after all missing literals are inserted, and any exception
			// rolls back every insert made so far.
			pi.commitConnection();
		}
		catch (Exception e) {
			pi.rollbackConnection();
			throw new StoreException(e);
		}
		finally {
			// These closes cover the path where an exception skipped the explicit close calls
			// above.
			Tools.closeQuietly(psInsert);
			Tools.closeQuietly(ps);
		}
	}
	
	
	/** 
	 * Checks whether the string contains exactly one number.
	 * @param string the string to check
	 * */
	public static boolean isNumber(String string) {
		// The argument must not be null, because trim is called on it first.
		string = string.trim();
		logger.debug(new StringBuffer("isOnlyNumbers(").append(string).append(")").toString());
		// Every character other than a digit, comma or dot becomes a space, so "Price: 12,50 EUR"
		// leaves the single token "12,50".
		string = string.replaceAll("[^0-9\\,\\.]", " ");
		// Only commas at the very end are dropped, for example "1.000," becomes "1.000".
		while(string.endsWith(",")) {
			string = string.substring(0,string.lastIndexOf(','));
		}
		logger.debug(new StringBuffer("String first replacements <").append(string).append(">").toString());
		StringTokenizer tokens = new StringTokenizer(string);
		boolean foundNumber = false;
		String finalString = "";
		while(tokens.hasMoreTokens()) {
			String st = tokens.nextToken();
			logger.debug(new StringBuffer("Token = ").append(st).toString());
			// Each token is normalised to plain notation by the first pattern it matches.
			// "4534,500" matches pattern2 and becomes "4534500". "6.434,00" matches pattern3 and
			// becomes "6434.00". "1.250.000" matches pattern4 and becomes "1250000". "12,5"
			// matches none and becomes "12.5".
			Pattern pattern2 = Pattern.compile("^([1-9]\\d*)?\\d([\\.\\,]\\d{3})?$"); //Check 4534,500
			Pattern pattern3 = Pattern.compile("^(\\d{1,3}\\.)?(\\d{3}\\.)*(\\d{3}\\,)\\d+$"); // Check 6.434,00
			Pattern pattern4 = Pattern.compile("^(\\d{1,3}\\.)?(\\d{3}\\.)*(\\d{3})$"); // Check 1.250.000
			Matcher match2 = pattern2.matcher(st);
			Matcher match3 = pattern3.matcher(st);
			Matcher match4 = pattern4.matcher(st);
			if(match2.matches()) {
				st = st.replaceAll("[\\.\\,]","");
			}
			else if(match3.matches()) {
				st = st.replaceAll("\\.","");
				st = st.replaceAll(",",".");
			}
			else if(match4.matches()) {
				st = st.replaceAll("\\.","");
			}
			else {
				st = st.replaceAll(",",".");
			}
			
			// pattern1 accepts an integer with no leading zero, plus an optional dot fraction:
			// "0.5" and "12.5" pass, but "012" fails.
			Pattern pattern1 = Pattern.compile("^([1-9]\\d*)?\\d(\\.\\d+)?$");
			Matcher m = pattern1.matcher(st);
			// The first valid token is kept and a second valid token returns false at once, so "12
			// and 15" is false. Tokens that are not numbers are skipped, so "abc 12 xyz" is true.
			if(m.matches() && !foundNumber) {
				logger.debug("  found first number");
				foundNumber = true;
				finalString = st;
			}
			else if(m.matches() && foundNumber) {
				logger.debug("  found second number");
				logger.debug("NO NUMBER FOUND");
				return false;
			}
			else {
				logger.debug("  Not valid token");
			}
		}
		// Empty input, or input with no valid number token, ends here as false.
		if(!foundNumber) {
			logger.debug("NO NUMBER FOUND");
			return false;
		}
		logger.debug(new StringBuffer("NUMBER <").append(finalString).append(">").toString());
		return true;
	}
	
	public static void writeCellValue(String value, HSSFCellStyle dataCellStyle,  HSSFRow row, short column) {
		// The encoding is set before the value, so the string is stored as UTF-16 and characters
		// beyond Latin-1 are kept.
		HSSFCell cell = row.createCell(column); 
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue(value);
		cell.setCellStyle(dataCellStyle);
	}
	
	/** Writes the messsage in a cell at the given row and column. */
	public static void writeHeaderCell(String message,  HSSFCellStyle headerCellStyle, HSSFRow row, short column) {
		HSSFCell cell = row.createCell(column); 
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue(message);
		cell.setCellStyle(headerCellStyle);
	}
}

/*
 * Static helpers for the product informer: bit masks and truth tables, random picks from lists,
 * zero padding, quiet closing of statements and streams, Greek-locale number, currency and date
 * formatting, reading typed values from spreadsheet cells, and debug logging of collections and
 * arrays. The e-mail path loads message texts from a properties file beside this class and builds
 * one text per changed product. It sends that text to every user the e-shop returns for that
 * product, through an HTML message with two inline images. Shared static state is limited to the
 * date format, the lazily built currency format and the cached Class lookups.
 */
package gr.obdarix.pi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;

public class Tools implements PIConstants
{
	private static final Logger logger	=	Logger.getLogger(Tools .class);
	
	/**
	 * Shared by getDateFromString, which is synchronized because a SimpleDateFormat keeps parse
	 * state between calls.
	 */
	static SimpleDateFormat sdf	=	new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Built on first use by getCurrencyFormat and then reused; only formatCurrency reaches it, and
	 * that method holds the class lock.
	 */
	static DecimalFormat nf			=	null;
	/*	Cached instances of Class for faster performance (we don't need to call Class.forName every time)	*/
	static Class toolsClassCache;
	static Class dateClassCache;
	static Class doubleClassCache;
	static Class stringClassCache;
	static Class booleanClassCache;
	
	
	public static boolean isEmpty ( String testString )
	{
		// Whitespace counts as content, so " " is not empty.
		if ( testString == null  ||  testString.length() == 0 )
			return true;
		else
			return false;
	}
	public static boolean isBitSet ( int bitMask, int bitIndex )
	{
		// An int shift uses only the low five bits of its distance, so bitIndex is meaningful from
		// 0 to 31. For example, mask 5 (binary 101) gives true for index 0 and 2 and false for
		// index 1.
		if ( (( 1 << bitIndex ) & bitMask) != 0 )
			return true;
		else
			return false;
	}
	public static int getBitMask ( final boolean[] truthTable )
	{
		int result = 0;
	
		// Element i sets bit i, so {true, false, true} gives 1 | 4 = 5; an empty array gives 0.
		for ( int i = 0; i<truthTable.length; i++ ) {
			if ( truthTable[i] )
				result = result | (1 << i);
		}
		
		return result;
	}
	public static boolean[] getTruthTable ( final int bitMask, final int numberOfBits )
	{
		boolean result[] = new boolean[numberOfBits];
		
		// Reverses getBitMask for the first numberOfBits bits: mask 5 with 3 bits gives {true,
		// false, true}, and higher bits of the mask are ignored.
		for ( int i = 0; i<numberOfBits; i++ ) {
			result[i] = Tools.isBitSet( bitMask, i );
		}
		
		return result;
	}
	/**
	 * Gets the stack trace from an Exception as a String 
	 * @param e - Exception
	 * @return The stack trace as a String
	 */
	public static String getStackTraceAsString( final Exception e )
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is printed into the in-memory writer rather than to standard error, so the
		// caller receives it as text.
		e.printStackTrace(pw);
		return sw.toString();
	}
	/*	Closes the statement (and so its result set), or the stream, when it is there; a failure to close is only logged	*/
	public static void closeQuietly ( final Statement statement )
	{
		if ( statement == null )
			return;
		try {
			statement.close();
		}
		catch ( SQLException e ) {
			logger.warn( e.getMessage(), e );
		}
	}
	public static void closeQuietly ( final InputStream stream )
	{
		if ( stream == null )
			return;
		try {
			stream.close();
		}
		catch ( IOException e ) {
			logger.warn( e.getMessage(), e );
		}
	}
	
	public static Object getRandomElementFromList ( final List list )
	{
		if ( list == null  ||  list.size() == 0 )
			return null;
		else {
			// A new Random is made on each call; a null or empty list gives null instead of an
			// element.
			Random random = new Random();
			int index = random.nextInt( list.size() );
			return list.get( index );
		}
	}
	public static List getRandomElementsFromList ( final List list, final int quantity )
	{
		List results = new LinkedList();
		Object o;
		
		// When the list holds no more elements than requested, the same list object is returned,
		// not a copy, and a null list comes back as null.
		if ( list == null  ||  list.size() == 0  ||  list.size() <= quantity )
			return list;
		else {
			// Each pick is removed from the given list so it cannot be drawn twice; the caller's
			// list therefore shrinks by quantity and must support removal.
			for ( int i=0; i<quantity; i++ ) {
				o = getRandomElementFromList( list );
				results.add( o );
				list.remove( o );
			}
			return results;
		}
	}
	public static String zeroPad ( final String number, final int width )
	{
		StringBuffer result = new StringBuffer("");
		
		// Pads only up to width: "7" with width 3 gives "007", and a number already as long as
		// width or longer is returned unchanged.
		for ( int i=0; i<width-number.length(); i++ ) {
			result.append("0");
		}
		result.append( number );
		
		return result.toString();
	}
	
	/**
	 * Sends an HTML e-mail with the top and line images embedded inline
	 * @throws Exception 
	 */
	public static void sendEmail (	final ProductInformer				pi,
																final String					pathToImages,
	                              final String             subject, 
	                              final String             mailText,
																final String             emailFrom,
																final String             emailTo, 
																final String             emailBcc )
			throws Exception
	{
		Properties props = new Properties();
		// Only the SMTP host is configured here. The default session is shared across the JVM, so
		// the properties of the call that first created it are the ones it keeps.
		props.put("mail.smtp.host",pi.SMTP_SERVER);
		Session s = Session.getDefaultInstance(props, null);
		MimeMessage msg	=	new MimeMessage(s);
		
		InternetAddress addressFrom = new InternetAddress(emailFrom);
		msg.setFrom(addressFrom);
	 
		InternetAddress addressTo = new InternetAddress(emailTo);
		msg.addRecipient(Message.RecipientType.TO, addressTo);
		
		// A null BCC adds no blind copies; otherwise the string is parsed as a comma-separated
		// address list.
		if ( emailBcc != null )	{
			InternetAddress[] addressBcc	=	InternetAddress.parse( emailBcc );
			msg.addRecipients( Message.RecipientType.BCC, addressBcc);
		}
	
		msg.setSubject( subject );

	String top =	"<html>" +
							"<head>" +
							"<meta http-equiv='Content-Type' content='text/html; charset=iso-8859-7'>" +
							"<title>EXAMPLIA</title>" +
							"</head>" +
							"" +
							"<body text='#003D68' link='#003D68' vlink='#003D68' alink='#F2291F'>" +
							"<table width='550' border='0' cellspacing='0' cellpadding='0'>" +
							"<tr>" +
							"<td><img SRC='cid:23abc@pc27' width='550' height='95'></td>" +
							"</tr>" +
							"<tr>" +
							"<td align='center'>" +
							"<table width='540' border='0' cellspacing='1' cellpadding='1'>" +
							"<tr>" +
							"<td><font face='Verdana, Arial, Helvetica, sans-serif' size='2' color='#003D68'>";
	String bottom =	"</font></td>" +
							"</tr>" +
							"</table>" +
							"</td>" +
							"</tr>" +
							"<tr>" +
							"<td><img SRC='cid:23abc@pc28' width='550' height='7'></td>" +
							"</tr>" +
							"</table>" +
							"</body>" +
							"</html>";

		MimeMultipart mp = new MimeMultipart();
		// The "related" subtype lets the HTML part refer to the image parts by Content-ID instead
		// of as separate attachments.
		mp.setSubType("related");

		MimeBodyPart mbptext = new MimeBodyPart();
		// The caller's text is placed between the fixed header table and footer table, so it may
		// contain HTML such as the br tags added by informPriceChangesWithEmail.
		mbptext.setContent( top + mailText + bottom, "text/html; charset=iso8859-7");

		// create the image part  
		MimeBodyPart mbptop = new MimeBodyPart();
		FileDataSource fdsTop = new FileDataSource( new File ( pathToImages + "/top.gif" ) );
		mbptop.setText("This is Examplia logo !");
		// The data handler set after setText replaces the text as this part's content, so the part
		// carries the image file.
		mbptop.setDataHandler(new DataHandler(fdsTop));
		mbptop.setHeader("Content-ID","<23abc@pc27>");
		
		MimeBodyPart mbpLine = new MimeBodyPart();
		FileDataSource fdsLine = new FileDataSource( new File ( pathToImages + "/line.gif" ) );
		mbpLine.setText("This is a line !");
		mbpLine.setDataHandler(new DataHandler(fdsLine));
		// Must equal the cid in the bottom image src of the footer markup.
		mbpLine.setHeader("Content-ID","<23abc@pc28>");
		
		// add parts to multipart
		mp.addBodyPart( mbptext );
		mp.addBodyPart( mbptop );
		mp.addBodyPart( mbpLine );
		
		// add multipart to message
		msg.setContent( mp );
	
		Transport.send( msg );

	}
	public static void informPriceChangesWithEmail (	final ProductInformer	pi,
																										final Map							prices,
																										final String					pathToImages )
	throws Exception
	{
		logger.debug( "--> informPriceChangesWithEmail" );
		// The message texts are loaded again on every call and are not kept between calls.
		Properties MESSAGES	=	new Properties();

		// Fills the shared Class cache on first use; if two threads race, both store the same
		// Class, so the outcome does not change.
		Class toolsClass = toolsClassCache;
		if (toolsClass == null) {
			try { toolsClass = Class.forName("gr.obdarix.pi.Tools"); }
			catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			toolsClassCache = toolsClass;
		}
		// The properties file is resolved next to this class, in the gr/obdarix/pi package.
		InputStream messagesStream = toolsClass.getResourceAsStream ( "Messages.properties" );
		try {
			// Properties.load reads the stream as ISO-8859-1, which decides how characters in the
			// file are decoded.
			MESSAGES.load( messagesStream );
		}
		finally {
			if ( messagesStream != null )
				messagesStream.close();
		}

		
		int productId;
		List users;
		Iterator iUsers;
		Prices productPrices;
		Product product;
		EshopUser user;

		// The map is keyed by Integer product id with a Prices value, so the key is unboxed here
		// and boxed again for the lookup.
		for ( Iterator i=prices.keySet().iterator(); i.hasNext(); ) {
			productId			=	(Integer) i.next();
			productPrices	= (Prices) prices.get( new Integer(productId) );
				
			users				=	pi.getEshop().getUsersToInformPriceChanges( productId );
			product			=	pi.getProducts().getProduct( productId );
			logger.debug( "  --> product id:" + product.getId() + " product:" + product.getName() );
	
			//	Build email
			String subject				=	MESSAGES.getProperty( "whishListPriceChanges.subject" );
			String mailText				=	MESSAGES.getProperty( "whishListPriceChanges.text" );
			// Each line of the body is the message text followed by the value, joined by br tags;
			// prices are appended with Double.toString, for example 12.5, not in the Greek format.
			mailText							+=	"<br/>" + MESSAGES.getProperty( "whishListPriceChanges.product" ) + product.getName();
			mailText							+=	"<br/>" + MESSAGES.getProperty( "whishListPriceChanges.oldPrice" ) + productPrices.getOldPrice();
			mailText							+=	"<br/>" + MESSAGES.getProperty( "whishListPriceChanges.newPrice" ) + productPrices.getNewPrice();
			
			String emailFrom			=	MESSAGES.getProperty( "whishListPriceChanges.emailFrom" );
			String emailTo				=	null;
		
			for ( iUsers=users.iterator(); iUsers.hasNext(); ) {
				user	=	(EshopUser) iUsers.next();
				emailTo	 =	user.getEmail();
				logger.debug( "    --> user:" + user.getUsername() + " email:" + emailTo );
	
				// Each user gets a separate message with no BCC, so recipients do not see each
				// other's addresses.
				sendEmail(	pi,
										pathToImages,
										subject, 
										mailText,
										emailFrom,
										emailTo, 
										null );
			}
		}
	}

	/**
	 * Holds a product's price before and after a change; informPriceChangesWithEmail reads both
	 * values into the mail body.
	 */
	public static class Prices
	{
		Double	oldPrice;
		Double	newPrice;
		
		public Prices ( final Double oldPrice, final Double newPrice )
		{
			this.oldPrice	=	oldPrice;
			this.newPrice	=	newPrice;
		}
		public Double getNewPrice()
		{
			return newPrice;
		}
		public void setNewPrice( final Double newPrice )
		{
			this.newPrice = newPrice;
		}
		public Double getOldPrice()
		{
			return oldPrice;
		}
		public void setOldPrice( final Double oldPrice )
		{
			this.oldPrice = oldPrice;
		}
	}
	public static Date getToday()
	{
		// Clears the time fields in the default time zone, giving midnight at the start of the
		// current day.
		Calendar today = Calendar.getInstance();
		today.set( Calendar.HOUR_OF_DAY, 0 );
		today.set( Calendar.MINUTE, 0 );
		today.set( Calendar.SECOND, 0 );
		today.set( Calendar.MILLISECOND, 0 );
		
		return today.getTime();
	}

	public static boolean isOnlyNumbers ( String string )
	{
		// The string must not be null, since it is trimmed first; " 42 " passes, while "", "4.2"
		// and "-1" fail because the pattern requires one or more digits and nothing else.
		string = string.trim();
		logger.debug( "isOnlyNumbers(" + string +")" );
		Pattern pattern	=	Pattern.compile( "[0-9]+" );
		Matcher match		=	pattern.matcher( string );
		if ( match.matches() ) {
			logger.debug("OK");
			return true;
		}
		
		logger.debug("Not OK");
		return false;
	}

	public static void debugCollection ( final Collection c )
	{
		debugCollection ( c, "" );
	}
	public static void debugCollection ( final Collection c, final String description )
	{
		// The whole walk runs only when debug logging is on, so toString is never called on
		// elements otherwise.
		if ( logger.isDebugEnabled() ) {
			if ( c == null )
				logger.debug( " The collection " + description + " is null" );
			else {
				if ( !c.isEmpty() ) {
					logger.debug( " Start of collection " + description );
					int count = 0;
					for ( Iterator i=c.iterator(); i.hasNext(); ) {
						// Elements are logged with a zero-based position, for example " -->[0]-"
						// followed by the first element.
						logger.debug( " -->[" + count + "]-" + i.next().toString() );
						count++;
					}
					logger.debug( " End of collection " + description );
				}
				else {
					logger.debug( " The collection " + description + " is empty" );
				}
			}
		}
	}
	/**
	 * 
	 * @param array		the array to be logged
	 * @param description		the name of the array, used as a comment on logging
	 */
	public static void debugArray ( final Object[] array, final String description )
	{
		if ( logger.isDebugEnabled() ) {
			if ( array == null )
				logger.debug( " The array " + description + " is null" );
			else {
				if ( array.length != 0 ) {
					logger.debug( " Start of array " + description );
					for ( int i=0; i<array.length; i++ ) {
						// Each element is logged through toString, so the array must not contain
						// null entries when debug logging is on.
						logger.debug( " -->[" + i + "]-" + array[i].toString() );
					}
					logger.debug( " End of array " + description );
				}
				else {
					logger.debug( " The array " + description + " is empty" );
				}
			}
		}
	}
	public static void debugArray ( final Object [] array )
	{
		debugArray ( array, "" );
	}
	public static NumberFormat getNumberFormatForNumericAttributeValues()
	{
	//	set a limit of 2 decimal places
		NumberFormat nf = NumberFormat.getInstance( new Locale( "el", "GR" ) );
		nf.setMinimumFractionDigits( 0 );
		nf.setMaximumFractionDigits( 2 );
			
		return nf;
	}
	public static synchronized String formatCurrency ( final double v )
	{
		// Synchronized because the DecimalFormat from getCurrencyFormat is shared and formatting
		// is not safe across threads.
		return getCurrencyFormat().format( v );
	}
	private static DecimalFormat getCurrencyFormat()
	{
		if ( nf == null ) {
			// The cast relies on the currency instance for this locale being a DecimalFormat; the
			// result always shows exactly two decimals.
			nf = (DecimalFormat) NumberFormat.getCurrencyInstance( new Locale( "el", "GR" ) );
			nf.setMinimumFractionDigits(2);
	    nf.setMaximumFractionDigits(2);
		}
		
		return nf;
	}
	public static NumberFormat getNumberFormatForPrices ( final String isoCode )
	{
		//	isoCode is not used; the Greek locale is always applied
		Locale locale;
		locale = new Locale( "el", "GR" );
	
		NumberFormat nf = NumberFormat.getInstance( locale );
	
		// Exactly two decimals: 12 gives "12,00" and 1234.5 gives "1.234,50", with the dot as the
		// Greek grouping separator.
		nf.setMinimumFractionDigits( 2 );
		nf.setMaximumFractionDigits( 2 );
	
		return nf;
	}
	public static String formatEshopPrice ( final String isoCode, final double priceToFormat )
	{
		// Drops every ",00", so 12 becomes "12" while 12.5 stays "12,50".
		return getNumberFormatForPrices( isoCode ).format( priceToFormat ).replaceAll(",00","");
	}
	/**
	 * Convert a String in dd/MM/yyyy HH:mm:ss format to a Date
	 * @param sDate
	 * @return the parsed Date, or null if the String cannot be parsed
	 */
	public static synchronized Date getDateFromString ( final String sDate )
	{
		Date date = null;
		try {
			// A text that does not match dd/MM/yyyy HH:mm:ss leaves date as null, so callers must
			// check for null rather than catch an exception.
			date	=	sdf.parse( sDate );
		}
		catch ( ParseException e ) {}
		return date;
	}
/**
 * Utility function to get the value of a HSSFCell, no matter what it is
 * 
 * @param cell				The cell we are interested in
 * @param resultClass	The Class to which the returning value should belong to
 * @param	sdf					An object belonging to SimpleDateFormat, we use it for its desired format (date encoding)
 * @param	dfInteger		An object belonging to DecimalFormat, used if the cell contains a number
 * @param	throwExceptions	Whether a NumberFormatException is rethrown instead of falling back
 * 
 * @return the cell value as an instance of resultClass, or null
 * @throws ParseException 
 * @throws NumberFormatException 
 */
	public static Object getObjectFromCell (	final HSSFCell	cell,
																						final Class			resultClass,
																						SimpleDateFormat 	sdf,
																						DecimalFormat dfInteger,
																						final boolean			throwExceptions
																						)
	throws NumberFormatException, ParseException
	{
		Object result = null;
		
		if ( cell == null )
			return null;
		
		Class dateClass = dateClassCache;
		if (dateClass == null) {
			try { dateClass = Class.forName("java.util.Date"); }
			catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
			dateClassCache = dateClass;
		}
		
		// The target class decides how the cell is read, tested in the order Date, Double, String,
		// Boolean; any other class gives null.
		if ( resultClass.equals(dateClass) ) {
			try {
					result = cell.getDateCellValue();
			}
			catch ( NumberFormatException e ) {
				if ( throwExceptions )
					throw( e );
				else {
					// The fallback reads the cell text as dd/MM/yyyy when no format is given, and
					// text that does not parse returns null.
					if ( sdf == null )
						sdf = new SimpleDateFormat( "dd/MM/yyyy" );
					try {
						result	=	sdf.parse( cell.getStringCellValue() );
					}
					catch ( ParseException pe ) {
						return null;
					}
				}
			}
		}
		else {
			Class doubleClass = doubleClassCache;
			if (doubleClass == null) {
				try { doubleClass = Class.forName("java.lang.Double"); }
				catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
				doubleClassCache = doubleClass;
			}
			if ( resultClass.equals(doubleClass) ) {
				try {
					result = new Double( cell.getNumericCellValue() );
				}
				catch ( NumberFormatException e ) {
					if ( throwExceptions )
						throw e;
					else {
						logger.debug( "!!!!!!!!!!!!!!NumberFormatExceptional for the cell:" +cell.getStringCellValue() );
						// When exceptions are not rethrown, a cell that cannot be read as a number
						// becomes 0.0.
						result	=	new Double(0);
					}
				}
			}
			else {
				Class stringClass = stringClassCache;
				if (stringClass == null) {
					try { stringClass = Class.forName("java.lang.String"); }
					catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
					stringClassCache = stringClass;
				}
				if ( resultClass.equals( stringClass	) ) {
					// Numeric cells are rounded to whole numbers by the "0" pattern, so 12.0 gives
					// "12" and 3.7 gives "4". String cells are returned as they are, and other
					// cell types leave the result null.
					if ( cell.getCellType() == cell.CELL_TYPE_NUMERIC ) {
						if ( dfInteger == null )
							dfInteger = new DecimalFormat( "0" );
						result	=	dfInteger.format( cell.getNumericCellValue() );
					}
					else if ( cell.getCellType() == cell.CELL_TYPE_STRING )
						result	=	cell.getStringCellValue();
				}
				else {
					Class booleanClass = booleanClassCache;
					if (booleanClass == null) {
						try { booleanClass = Class.forName("java.lang.Boolean"); }
						catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
						booleanClassCache = booleanClass;
					}					
					if ( resultClass.equals( booleanClass ) ) {
						result	=	new Boolean( cell.getBooleanCellValue() );
					}
				}
			}																					
		}
		return result;
	}
	public static String getRequestURLWithRemoteAddress ( final int serverPort, final String requestURI )
	{
		try {
			return	"http://" + InetAddress.getLocalHost().getHostName() + ":" + serverPort + requestURI;
		}
		catch (UnknownHostException e) {
			logger.error( e.getMessage(), e );
			return	null;
		}
	}
}

/*
 * Builds DOM documents that describe printable product labels, one `<product>` element per
 * requested product id, grouped into `<row>` elements under a `<labels>` root. For each product it
 * chooses the attribute set to print from the product, its category or a smart-label setup, and
 * keeps the defined, non-excluded attributes up to a limit. It then appends text elements for
 * name, description, price, loan terms, mobile-plan icons and prices, and either attribute bullets
 * or an error marker. Subclasses fix the layout through the abstract hooks: sizes, limits, paper
 * code, products per row and the label attribute. There are two builders, keyed by Integer ids and
 * by String ids, which differ in price, loan, plan and exclusion details.
 */
package gr.obdarix.pi;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Label implements PIConstants {
	private static final Logger logger = Logger.getLogger(Label.class);
	/**
	 * Codes written into `<paymentsType>`: no loan, a loan with interest, or an interest-free
	 * loan.
	 */
	private static final String PAYTYPE_INTEREST_PAYMENTS = "1";
	private static final String PAYTYPE_NO_PAYMENTS = "0";
	private static final String PAYTYPE_NON_INTEREST_PAYMENTS = "2";
	/**
	 * Paper codes that subclasses return from getPaperLabel; the code here only compares against
	 * PAPER_IOTG and PAPER_MOBILES, when deciding whether to emit the plan icon and plan price
	 * elements.
	 */
	public static final int PAPER_DEFAULT = 0;
	public static final int PAPER_GREEN_MY_VIEW = 1;
	public static final int PAPER_GREEN_MOBILE_CATEGORY = 2;
	public static final int PAPER_ORANGE_OTHER_PRODUCTS = 3;
	public static final int PAPER_BLUE_ALL_PRODUCTS = 4;
	public static final int PAPER_MOBILES = 5;
	public static final int PAPER_IOTG = 6;
	public static final int PAPER_OTHER_PRODUCTS = 7;
	public static final int PAPER_ALL_PRODUCTS = 8;
	
	//Constants for Cosmote
	public static final int PAPER_COSMOTE_FROG = 10;
    public static final int PAPER_COSMOTE_WHATSUP = 11;
	public static final int PAPER_COSMOTE_IOTG = 12;
	public static final int PAPER_COSMOTE_COSMOKARTA = 13;
	public static final int PAPER_COSMOTE_COSMOTE = 14;
	public static final int PAPER_COSMOTE_COSMOTE_PAYMENTS = 15;
	public static final int PAPER_COSMOTE_MYVIEW = 16;
	public static final int PAPER_COSMOTE_MYVIEW_PAYMENTS = 17;
	
	/**
	 * Built once in the constructor and reused, so every call to a builder creates its documents
	 * from the same DocumentBuilder.
	 */
	private DocumentBuilder documentBuilder;
	private String fopImagesPath;
	private String fopPath;
	/**
	 * Created lazily by getEbm and kept afterwards, so a later setPi does not replace it.
	 */
	private ExtraBinaryManager ebm;
	/**
	 * Money format with exactly two decimals in German style, e.g. 1234.5 becomes "1.234,50"; used
	 * for the per-payment amount and the total under the loan.
	 */
	private NumberFormat nf = NumberFormat.getInstance(Locale.GERMANY);
	/**
	 * Attribute number format with zero to two decimals, e.g. 12.0 becomes "12" and 1.5 becomes
	 * "1,5"; used only for numeric bullets.
	 */
	private NumberFormat nfAtt = NumberFormat.getInstance(Locale.GERMANY);
	private ProductInformer pi;

	/**
	 * Sets up both number formats and the FOP paths, and creates the XML builder; a parser
	 * configuration failure comes back as a StoreException.
	 */
	public Label(ProductInformer pi, String fopPath)
			throws StoreException {
		this.pi = pi;
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		nfAtt.setMinimumFractionDigits(0);
		nfAtt.setMaximumFractionDigits(2);
		this.fopPath = fopPath;
		// The images folder is always the FOP path plus a backslash and "images"; String.valueOf
		// turns a null fopPath into "null\images" rather than failing.
		this.fopImagesPath = new StringBuffer(String.valueOf(fopPath))
				.append("\\images").toString();
		try {
			documentBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			throw new StoreException(pce);
		}
	}

	/**
	 * Walks the whole category list and keeps the last entry, so a product listed under several
	 * categories is treated as belonging to its final one; an empty list gives null, which the
	 * builders handle as "no category".
	 */
	private Category getCategoryOfProduct(Product p)
			throws StoreException {
		List categories = p.getCategories();
		Category cat = null;
		Iterator categoryIterator = categories.iterator();
		while (categoryIterator.hasNext())
			cat = (Category) categoryIterator.next();
		return cat;
	}

	/**
	 * Creates the binary manager the first time a plan icon needs one, bound to the pi at that
	 * moment, and returns the same instance on later calls.
	 */
	private ExtraBinaryManager getEbm() {
		if (ebm == null) {
			ebm = new ExtraBinaryManager(pi);
		}
		return ebm;
	}

	/**
	 * Wraps the description text, already truncated by getProductDescription, in a `<description>`
	 * element.
	 */
	private Element getDescriptionElement(Document document, Product product)
			throws StoreException {
		Element descriptionElement = document.createElement("description");
		descriptionElement.appendChild(document
				.createTextNode(getProductDescription(product)));
		return descriptionElement;
	}

	/**
	 * Maximum number of description characters; longer descriptions are cut to this length.
	 */
	public abstract int getDescriptionSize();

	/**
	 * Writes the loan's EPE rate string as-is, or "0%" when there is no loan.
	 */
	private Element getEpeRateElement(Document document, Loan loan) {
		String epeRate = "0%";
		if (loan == null)
			epeRate = "0%";
		else
			epeRate = loan.getEpeRate();
		Element epeRateElement = document.createElement("epeRate");
		epeRateElement.appendChild(document.createTextNode(epeRate));
		return epeRateElement;
	}

	private Element getErpcodeElement(Document document, Product product)
			throws StoreException {
		Element erpcodeElement = document.createElement("erp_Code");
		erpcodeElement
				.appendChild(document.createTextNode(product.getErpCode()));
		return erpcodeElement;
	}

	/**
	 * Picks the formatted VAT-inclusive retail price: the central variant when the store exists
	 * and is central, otherwise the regular one. A null store takes the regular branch with the
	 * default VAT code.
	 */
	private String getFinalPrice(Product product, Store store)
			throws StoreException {
		String finalPrice = null;
		if (store != null && store.isCentral()) {
			finalPrice = product
					.getFormattedRetailVatInclPriceCentral(getStoreVatCode(store));
			logger
					.debug(new StringBuffer("Calculating central store price -- finalPrice:")
							.append(finalPrice).toString());
		} else {
			finalPrice = product
					.getFormattedRetailVatInclPrice(getStoreVatCode(store));
			logger
					.debug(new StringBuffer("Calculating non-central store price -- finalPrice:")
							.append(finalPrice).toString());
		}
		return finalPrice;
	}

	public String getFopImagesPath() {
		return fopImagesPath;
	}

	public String getFopPath() {
		return fopPath;
	}

	/**
	 * Carries the images path into the document so the stylesheet can find image files.
	 */
	private Element getFopPathElement(Document document) {
		Element fopPath = document.createElement("fopPath");
		fopPath.appendChild(document.createTextNode(getFopImagesPath()));
		return fopPath;
	}

	/**
	 * Same pattern as the EPE rate: the loan's interest rate string, or "0%" without a loan.
	 */
	private Element getInterestRateElement(Document document, Loan loan) {
		String interestRate = "0%";
		if (loan == null)
			interestRate = "0%";
		else
			interestRate = loan.getInterestRate();
		Element interestRateElement = document.createElement("interestRate");
		interestRateElement
				.appendChild(document.createTextNode(interestRate));
		return interestRateElement;
	}

	/**
	 * The attribute whose attribute set, on the product, category or smart label, lists what to
	 * print; it is also used as the name in the not-found error.
	 */
	public abstract Attribute getLabelAttribute() throws StoreException;

	//Cosmote label
	public Document getCosmoteLabelDocument(List products, Store store, String serverUrl)
    throws StoreException
{
	// The `<fopPath>` element is always the first child of `<labels>`, ahead of every row.
	Document document = documentBuilder.newDocument();
	Element label = document.createElement("labels");
	document.appendChild(label);
	label.appendChild(getFopPathElement(document));
	
	Element row = document.createElement("row");
	// This builder's exclusion list also drops "con_pack", on top of the basic names and the
	// store-dependent price attribute.
	List basicAttributes = prepareBasicAttributes();
	List excludedAttributes = prepareCosmoteExcludedAttributes(store, basicAttributes);
	int productsInCurrentRow = 0;
	Iterator productIterator = products.iterator();
	while (productIterator.hasNext()) {
		// This builder expects Integer ids in the list; any other element type fails the cast.
		Integer productId = (Integer)productIterator.next();		
		Product product = pi.getProducts().getProduct(productId.intValue());
		
		// The category set is looked up only when a category exists; both sets may be null here.
		Category category = getCategoryOfProduct(product);
		AttributeSet productLabelAttributeSet = product.getAttributeSet(getLabelAttribute());
		AttributeSet categoryLabelAttributeSet = category != null?category.getAttributeSet(getLabelAttribute()):null;
		AttributeSet attributeSet = null;
		AttributeSet smartLabelSet = null;
		int printSize = 0;
		SmartLabel smartLabel = new SmartLabel();
		SmartLabel sl=null;
		// With no category this keeps the default value, so the category's own label setting is
		// read only when one exists.
		int deflabel=DEFAULT_CATEGORY_LABEL_CAT;
		
		if (category != null) {
			deflabel=category.getdefLabel();
		}
		
		// Smart-label mode: when the smart label found for this attribute and category has a
		// positive size, the category's set is used and that size becomes the bullet limit.
		// Otherwise the candidate is dropped.
		if (deflabel==DEFAULT_CATEGORY_LABEL_SMART){
			Vector tmp=smartLabel.getIDsperAtt(pi,getLabelAttribute().getAttributeName(), category.getId());
			if (tmp.size()>0){
				smartLabelSet= category.getAttributeSet();
				// Only the first id returned is used, even when several smart labels match.
				sl= new SmartLabel(Integer.parseInt(tmp.get(0).toString()),pi);
				printSize=sl.getSize();
				if (printSize>0){
					attributeSet=smartLabelSet;
					logger.debug("AttributeSet from SmartLabel");
				}
				else{
					smartLabelSet= null;
				}
			}
			// The product's own set wins when it exists and there is no smart candidate, or it was
			// modified at the same time or later, or the candidate has no items. Taking it resets
			// printSize to 0, so the subclass maximum applies instead. `sl.getModified` is reached
			// only when `smartLabelSet` is non-null, which means `sl` was built. If both sets are
			// null the result is null.
			if (productLabelAttributeSet!=null && (smartLabelSet==null ||
				productLabelAttributeSet.getModified().compareTo(sl.getModified())>=0 ||
				smartLabelSet.getAttributes().size()<=0)){
					attributeSet=productLabelAttributeSet;
					printSize=0;
					logger.debug("AttributeSet from Product");
					}
				else{ 
					attributeSet=smartLabelSet;
					logger.debug("AttributeSet from smartLabelSet");
				}
			
		}else{
			if (productLabelAttributeSet == null) {
				logger.debug("ProductLabel is null!");
			}
			if (categoryLabelAttributeSet == null) {
				logger.debug("CategoryLabel is null!");
			}
		
			// Category mode: the product set is used when it exists and either there is no
			// category set, it is at least as recent (equal timestamps favour the product), or the
			// category set is empty. Otherwise the category set is used, which may itself be null.
			// Example: product modified later than category gives product; product null gives
			// category.
			if (productLabelAttributeSet != null && (categoryLabelAttributeSet == null ||
				productLabelAttributeSet.getModified().compareTo(categoryLabelAttributeSet.getModified()) >= 0 ||
				categoryLabelAttributeSet.getAttributes().size()<=0)) {
					attributeSet = productLabelAttributeSet; 
					logger.debug("AttributeSet from Product");
				}else {
					attributeSet = categoryLabelAttributeSet;
					logger.debug("AttributeSet from Category");
				}
		}
		// Neither source yielded a set, so the whole document build aborts with an exception
		// instead of skipping this product.
		if (attributeSet == null) {
			throw new AttributeSetNotFoundException(new StringBuffer(String.valueOf(getLabelAttribute().getAttributeName()))
					.append(" not found in product or category").toString());
		}
		List labelAttributes = new LinkedList();
		logger.debug(new StringBuffer("as.getAttributes().size() = ")
				.append(attributeSet.getAttributes().size()).toString());
		// `idx` only numbers items in the debug log; `counter` counts the attributes accepted and
		// is what the limits compare against.
		int idx = 0; int counter = 0;
		ListIterator iItems = attributeSet.getAttributes().listIterator();
		while (iItems.hasNext()) {
			AttributeSet.AttributeSetItem asi = (AttributeSet.AttributeSetItem) iItems.next();
			logger.debug(new StringBuffer(" idx = ").append(idx).append(" <")
					.append(asi.getAttribute().getAttributeName()).append(">")
					.toString());
			// Attributes are kept in set order. A name in the exclusion list is skipped silently,
			// an attribute the product does not define is skipped with a log line, and the rest
			// are added until the limit is reached.
			if (!excludedAttributes.contains(asi.getAttribute().getAttributeName())) {
				if (product.isAttributeDefined(asi.getAttribute()) == false) {
					logger.debug(new StringBuffer("Attribute <").append(
							asi.getAttribute().getAttributeName()).append(
							"> is not defined").toString());
				} else
					if (printSize == 0) {
						// Without a smart-label size, the subclass maximum caps the bullets. For
						// example, a maximum of 5 with 8 eligible attributes keeps the first 5.
						if (counter < getMaxAttributes()) {
							logger.debug(new StringBuffer(
									" ==> idx.labelAttributes.add(").append(
									asi.getAttribute().getAttributeName())
									.append(">").toString());
							labelAttributes.add(asi.getAttribute());
							counter++;
						}
					} else {
						// With a smart-label size, that size is the cap instead; the subclass
						// maximum is then ignored.
						if (counter < printSize) {
							logger.debug(new StringBuffer(
									" ==> counter.labelAttributes.add(").
									append(asi.getAttribute().getAttributeName())
									.append(">").toString());
							labelAttributes.add(asi.getAttribute());
							counter++;
						}
					}
			}
			idx++;
		}
		// The product element is attached to the row before it is filled. DOM nodes are live, so
		// the children appended below still end up in the output.
		Element productElement =document.createElement("product");
		row.appendChild(productElement);
		productsInCurrentRow++;
		// Full rows are moved to `<labels>` as soon as they reach the per-row count. For example,
		// 3 per row and 7 products give rows of 3, 3 and 1, and the last row is appended after the
		// loop. A count of 0 is never reached, so then every product lands in one row.
		if (productsInCurrentRow == getProductsPerRow()) {
			label.appendChild(row);
			row = document.createElement("row");
			productsInCurrentRow = 0;
		}
		
		//Get Elements
		Loan loan = getCosmoteLoan(product, store);
		Element nameElement = getNameElement(document, product);
		// The price may be the IOTG price instead of the store retail price; see
		// getCosmotePriceElement.
		Element priceElement = getCosmotePriceElement(document, product,category,pi,store);
		Element monthsElement = getMonthsElement(document, loan);
		Element paymentsTypeElement = getPaymentsTypeElement(document, loan);
		Element priceDoseisElement = getPriceDoseisElement(document, loan);
		Element paymentElement = getPaymentElement(document, loan);
		Element interestRateElement = getInterestRateElement(document, loan);
		Element epeRateElement = getEpeRateElement(document, loan);
		Element descriptionElement = getDescriptionElement(document, product);
		Element erpcodeElement = getErpcodeElement(document, product);
		
		
		//COSMOTE HOOKS
		Element cosmotePlan1Element = getCosmotePlan1Element(document, product, serverUrl);
		Element cosmotePlan1PriceElement = getCosmotePlan1PriceElement(document, product);
		Element cosmotePlan2Element = getCosmotePlan2Element(document, product, serverUrl);
		Element cosmotePlan2PriceElement = getCosmotePlan2PriceElement(document, product);
		Element cosmoteIotgDisclaimerElement = getCosmoteIotgDisclaimerElement(document,product, category,pi);
		
		//Append Elements
		productElement.appendChild(erpcodeElement);
		productElement.appendChild(nameElement);
		productElement.appendChild(descriptionElement);
		productElement.appendChild(priceElement);
		productElement.appendChild(monthsElement);
		productElement.appendChild(paymentsTypeElement);
		productElement.appendChild(priceDoseisElement);
		productElement.appendChild(paymentElement);
		productElement.appendChild(interestRateElement);
		productElement.appendChild(epeRateElement);
		
		productElement.appendChild(cosmotePlan1Element);
		productElement.appendChild(cosmotePlan1PriceElement);
		productElement.appendChild(cosmotePlan2Element);
		productElement.appendChild(cosmotePlan2PriceElement);
		
		// The disclaimer is appended only for products in the IOTG netbook category. The element
		// is still built for others, but then it is dropped.
		if (category != null && category.getId()==CATEGORY_NETBOOKS_IOTG){
			productElement.appendChild(cosmoteIotgDisclaimerElement);
		}
		
		logger.debug(new StringBuffer("labelAttribute.size() = ")
				.append(labelAttributes.size()).append(" AND MIN_LABELS = ")
				.append(getMinAttributes()).toString());
		// Too few usable attributes replaces all bullets with a single `<errorMessage>`. The
		// price, loan and plan elements above are still present, so the label still renders with a
		// marker.
		if (labelAttributes.size() < getMinAttributes()) {
			Element error = document.createElement("errorMessage");
			error.appendChild(document
					.createTextNode("invalid-number-of-fullfilled-attributes"));
			productElement.appendChild(error);
		} else {
		
		insertCosmoteBulletElements(document,product,labelAttributes, productElement,serverUrl);
		}
	}
	// Flushes a partly filled last row; when the product count is an exact multiple of the row
	// size this is skipped, so no empty row is written.
	if (productsInCurrentRow > 0) {
		label.appendChild(row);
	}
	logger.debug("end");
	return document;
}
	
	
	/**
	 * Same structure as the Integer-id builder, with these differences: ids arrive as Strings, the
	 * exclusion list lacks "con_pack", the loan depends on whether the store is central, plan
	 * elements are gated by paper code, and the disclaimer element is always appended.
	 */
	public Document getLabelDocument(List products, Store store, String serverUrl)
			throws StoreException {
		Document document = documentBuilder.newDocument();
		Element label = document.createElement("labels");
		document.appendChild(label);
		label.appendChild(getFopPathElement(document));
		
		Element row = document.createElement("row");
		List basicAttributes = prepareBasicAttributes();
		// Excludes the basic names plus "price_central" for a central store or "price" otherwise.
		List excludedAttributes = prepareExcludedAttributes(store, basicAttributes);
		int productsInCurrentRow = 0;
		Iterator productIterator = products.iterator();
		while (productIterator.hasNext()) {
			String productString = (String) productIterator.next();
			// Each entry must be a decimal string; a non-numeric one throws NumberFormatException
			// and aborts the whole document.
			int pid = Integer.parseInt(productString);
			Product product = pi.getProducts().getProduct(pid);
			
			
			Category category = getCategoryOfProduct(product);
			AttributeSet productLabelAttributeSet = product.getAttributeSet(getLabelAttribute());
			AttributeSet categoryLabelAttributeSet = category != null?category.getAttributeSet(getLabelAttribute()):null;
			AttributeSet attributeSet = null;
			AttributeSet smartLabelSet = null;
			int printSize = 0;
			SmartLabel smartLabel = new SmartLabel();
			SmartLabel sl=null;
			int deflabel=DEFAULT_CATEGORY_LABEL_CAT;
			
			if (category != null) {
				deflabel=category.getdefLabel();
			}
			
			// Smart-label and category selection follow exactly the rules of the Integer-id
			// builder; a change to one should be mirrored in the other.
			if (deflabel==DEFAULT_CATEGORY_LABEL_SMART){
				Vector tmp=smartLabel.getIDsperAtt(pi,getLabelAttribute().getAttributeName(), category.getId());
				if (tmp.size()>0){
					smartLabelSet= category.getAttributeSet();
					sl= new SmartLabel(Integer.parseInt(tmp.get(0).toString()),pi);
					printSize=sl.getSize();
					if (printSize>0){
						attributeSet=smartLabelSet;
						logger.debug("AttributeSet from SmartLabel");
					}
					else{
						smartLabelSet= null;
					}
				}
				if (productLabelAttributeSet!=null && (smartLabelSet==null ||
					productLabelAttributeSet.getModified().compareTo(sl.getModified())>=0 ||
					smartLabelSet.getAttributes().size()<=0)){
						attributeSet=productLabelAttributeSet;
						printSize=0;
						logger.debug("AttributeSet from Product");
						}
					else{ 
						attributeSet=smartLabelSet;
						logger.debug("AttributeSet from smartLabelSet");
					}
				
			}else{
			if (productLabelAttributeSet == null) {
				logger.debug("ProductLabel is null!");
			}
			if (categoryLabelAttributeSet == null) {
				logger.debug("CategoryLabel is null!");
			}
		
			if (productLabelAttributeSet != null && (categoryLabelAttributeSet == null ||
				productLabelAttributeSet.getModified().compareTo(categoryLabelAttributeSet.getModified()) >= 0 ||
				categoryLabelAttributeSet.getAttributes().size()<=0)) {
					attributeSet = productLabelAttributeSet; 
					logger.debug("AttributeSet from Product");
				}else {
					attributeSet = categoryLabelAttributeSet;
					logger.debug("AttributeSet from Category");
				}
			}

			if (attributeSet == null) {
				throw new AttributeSetNotFoundException(new StringBuffer(String.valueOf(getLabelAttribute().getAttributeName()))
						.append(" not found in product or category").toString());
			}
			List labelAttributes = new LinkedList();
			logger.debug(new StringBuffer("as.getAttributes().size() = ")
					.append(attributeSet.getAttributes().size()).toString());
			// Same limit logic as the other builder: `printSize` 0 means use getMaxAttributes,
			// otherwise the smart-label size.
			int idx = 0; int counter = 0;
			ListIterator iItems = attributeSet.getAttributes().listIterator();
			while (iItems.hasNext()) {
				AttributeSet.AttributeSetItem asi = (AttributeSet.AttributeSetItem) iItems.next();
				logger.debug(new StringBuffer(" idx = ").append(idx).append(" <")
						.append(asi.getAttribute().getAttributeName()).append(">")
						.toString());
				if (!excludedAttributes.contains(asi.getAttribute().getAttributeName())) {
					if (product.isAttributeDefined(asi.getAttribute()) == false) {
						logger.debug(new StringBuffer("Attribute <").append(
								asi.getAttribute().getAttributeName()).append(
								"> is not defined").toString());
					} else
						if (printSize == 0) {
							if (counter < getMaxAttributes()) {
								logger.debug(new StringBuffer(
										" ==> idx.labelAttributes.add(").append(
										asi.getAttribute().getAttributeName())
										.append(">").toString());
								labelAttributes.add(asi.getAttribute());
								counter++;
							}
						} else {
							if (counter < printSize) {
								logger.debug(new StringBuffer(
										" ==> counter.labelAttributes.add(").
										append(asi.getAttribute().getAttributeName())
										.append(">").toString());
								labelAttributes.add(asi.getAttribute());
								counter++;
							}
						}
				}
				idx++;
			}
			Element productElement =document.createElement("product");
			row.appendChild(productElement);
			productsInCurrentRow++;
			// Row flushing works as in the other builder: full rows go out immediately and a
			// partial last row is appended after the loop.
			if (productsInCurrentRow == getProductsPerRow()) {
				label.appendChild(row);
				row = document.createElement("row");
				productsInCurrentRow = 0;
			}
			
			//Get Elements
			Loan loan = getLoan(product, store);
			Element nameElement = getNameElement(document, product);
			Element priceElement = getPriceElement(document, product, store);
			Element monthsElement = getMonthsElement(document, loan);
			Element paymentsTypeElement = getPaymentsTypeElement(document, loan);
			Element priceDoseisElement = getPriceDoseisElement(document, loan);
			Element paymentElement = getPaymentElement(document, loan);
			Element interestRateElement = getInterestRateElement(document, loan);
			Element epeRateElement = getEpeRateElement(document, loan);
			Element descriptionElement = getDescriptionElement(document, product);
			Element erpcodeElement = getErpcodeElement(document, product);
			
			
			//Plan and IOTG elements
			Element minimumPlanIconElement = getMinimumPlanIconElement(document, product, serverUrl);
			Element minimumPlanPriceElement = getMinimumPlanPriceElement(document, product);
			Element typicalPlanIconElement = getTypicalPlanIcon(document, product, serverUrl);
			Element typicalPlanPriceElement = getTypicalPlanPriceElement(document, product);
			Element iotgDisclaimerElement = getIotgDisclaimerElement(document,product, category,pi);
			
			//Append Elements
			productElement.appendChild(erpcodeElement);
			productElement.appendChild(nameElement);
			productElement.appendChild(descriptionElement);
			productElement.appendChild(priceElement);
			productElement.appendChild(monthsElement);
			productElement.appendChild(paymentsTypeElement);
			productElement.appendChild(priceDoseisElement);
			productElement.appendChild(paymentElement);
			productElement.appendChild(interestRateElement);
			productElement.appendChild(epeRateElement);
			
			productElement.appendChild(minimumPlanIconElement);
			productElement.appendChild(minimumPlanPriceElement);
			productElement.appendChild(typicalPlanIconElement);
			productElement.appendChild(typicalPlanPriceElement);
			
			// Appended for every product; it stays empty unless the product is flagged IOTG and
			// has a disclaimer.
			productElement.appendChild(iotgDisclaimerElement);
			logger.debug(new StringBuffer("labelAttribute.size() = ")
					.append(labelAttributes.size()).append(" AND MIN_LABELS = ")
					.append(getMinAttributes()).toString());
			// Same threshold as the other builder: below getMinAttributes the product gets an
			// error marker instead of bullets.
			if (labelAttributes.size() < getMinAttributes()) {
				Element error = document.createElement("errorMessage");
				error.appendChild(document
						.createTextNode("invalid-number-of-fullfilled-attributes"));
				productElement.appendChild(error);
			} else {
			insertBulletElements(document,product,labelAttributes, productElement,serverUrl);
			}
		}
		if (productsInCurrentRow > 0) {
			label.appendChild(row);
		}
		logger.debug("end");
		return document;
	}

	/**
	 * Typical plan price text: "no-value" when the paper or product does not qualify, or when no
	 * formatted price exists. "free" when the product marks that plan as free, otherwise the
	 * formatted price.
	 */
	private Element getTypicalPlanPriceElement(Document document, Product product) throws StoreException {
		Element typicalPlanPriceElement = document.createElement("typicalPlanPrice");
		if (product.hasMinimumAndTypicalPlans()&&(getPaperLabel()==PAPER_IOTG || getPaperLabel()==PAPER_MOBILES)){
			Attribute attribute = pi.getAttributes().getAttribute("typicalPrice");
			String typicalPlanPrice = product.getFormattedPlanPrice(attribute);
			logger.debug(new StringBuffer(" typicalPlanPrice <").append(typicalPlanPrice).append(">").toString());
			if (typicalPlanPrice == null) {
				typicalPlanPrice = "no-value";
			} else {
				if (product.isFreePlan(attribute)) {
					typicalPlanPrice = "free";
				}
			}
			typicalPlanPriceElement.appendChild(document.createTextNode(typicalPlanPrice));
		} else {
			typicalPlanPriceElement.appendChild(document.createTextNode("no-value"));
		}
		return typicalPlanPriceElement;
	}

	/**
	 * Produces a URL for the typical plan's image. The element is left empty, rather than
	 * "no-image", when the plan, its stored image or serverUrl is missing; "no-image" appears only
	 * when the paper or product does not qualify.
	 */
	private Element getTypicalPlanIcon(Document document, Product product, String serverUrl) throws StoreException {
		Element typicalPlanIcon = document.createElement("typicalPlanIcon");
		if (product.hasMinimumAndTypicalPlans()&&(getPaperLabel()==PAPER_IOTG || getPaperLabel()==PAPER_MOBILES)){
			Attribute attribute = pi.getAttributes().getAttribute("typicalPlan");
			MobilePlan mp = product.getMobilePlanByAttribute(attribute);
			if (mp != null) {
				ExtraBinary ab = getEbm().getMobilePlanBinary(mp.getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
				if (ab != null) {
					if (serverUrl != null) {
						// Derives the image URL from the request URL, e.g. ".../printLabel"
						// becomes ".../getExtraBinary?mobilePlan=42&scope=...&nocache=<millis>".
						// The timestamp makes each URL distinct so a cached image is not reused.
						String picUrl = serverUrl.replaceAll("printLabel", "getExtraBinary");
						picUrl += "?mobilePlan=" + mp.getId();
						picUrl += "&scope=" + ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN;
						picUrl += "&nocache=" + new Date().getTime();
						typicalPlanIcon.appendChild(document.createTextNode(picUrl));
					}
				}
			}
		} else {
			typicalPlanIcon.appendChild(document.createTextNode("no-image"));
		}
		return typicalPlanIcon;
	}

	/**
	 * Same rules as the typical plan price, reading the "minimumPrice" attribute.
	 */
	private Element getMinimumPlanPriceElement(Document document, Product product) throws StoreException {
		Element minimumPlanPriceElement = document.createElement("minimumPlanPrice");
		if (product.hasMinimumAndTypicalPlans()&&(getPaperLabel()==PAPER_IOTG || getPaperLabel()==PAPER_MOBILES)){
			Attribute attribute = pi.getAttributes().getAttribute("minimumPrice");
			String minimumPlanPrice = product.getFormattedPlanPrice(attribute);
			logger.debug(new StringBuffer(" minimumPlanPrice <").append(minimumPlanPrice).append(">").toString());
			if (minimumPlanPrice == null) {
				minimumPlanPrice = "no-value";
			} else {
				if (product.isFreePlan(attribute)) {
					minimumPlanPrice = "free";
				}
			}
			minimumPlanPriceElement.appendChild(document.createTextNode(minimumPlanPrice));
		} else {
			minimumPlanPriceElement.appendChild(document.createTextNode("no-value"));
		}
		return minimumPlanPriceElement;
	}

	/**
	 * Same URL rules and empty-element cases as the typical plan icon, for the plan in the
	 * "minimumPlan" attribute.
	 */
	private Element getMinimumPlanIconElement(Document document, Product product, String serverUrl) throws StoreException {
		Element minimumPlanIcon = document.createElement("minimumPlanIcon");
		if (product.hasMinimumAndTypicalPlans()&&(getPaperLabel()==PAPER_IOTG || getPaperLabel()==PAPER_MOBILES)){
			Attribute attribute = pi.getAttributes().getAttribute("minimumPlan");
			MobilePlan mp = product.getMobilePlanByAttribute(attribute);
			if (mp != null) {
				ExtraBinary ab = getEbm().getMobilePlanBinary(mp.getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
				if (ab != null) {
					if (serverUrl != null) {
						String picUrl = serverUrl.replaceAll("printLabel", "getExtraBinary");
						picUrl += "?mobilePlan=" + mp.getId();
						picUrl += "&scope=" + ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN;
						picUrl += "&nocache=" + new Date().getTime();
						minimumPlanIcon.appendChild(document.createTextNode(picUrl));
					}
				}
			}
		} else {
			minimumPlanIcon.appendChild(document.createTextNode("no-image"));
		}
		return minimumPlanIcon;
	}
	
	
	/**
	 * First plan price for the Integer-id builder. It depends only on whether the product has
	 * these plans, not on the paper code; missing gives "no-value", free gives "free".
	 */
	private Element getCosmotePlan1PriceElement(Document document, Product product) throws StoreException {
		Element planPriceElement = document.createElement("cosmotePlan1Price");
		if (product.hasCosmotePlans()){
			Attribute attribute = pi.getAttributes().getAttribute("cosmotePlanPrice1");
			String planPrice = product.getFormattedPlanPrice(attribute);
			logger.debug(new StringBuffer(" cosmotePlan1Price <").append(planPrice).append(">").toString());
			if (planPrice == null) {
				planPrice = "no-value";
			} else {
				if (product.isFreePlan(attribute)) {
					planPrice = "free";
				}
			}
			planPriceElement.appendChild(document.createTextNode(planPrice));
		} else {
			planPriceElement.appendChild(document.createTextNode("no-value"));
		}
		return planPriceElement;
	}
	
	/**
	 * Second plan price, with the same rules as the first, read from "cosmotePlanPrice2".
	 */
	private Element getCosmotePlan2PriceElement(Document document, Product product) throws StoreException {
		Element planPriceElement = document.createElement("cosmotePlan2Price");
		if (product.hasCosmotePlans()){
			Attribute attribute = pi.getAttributes().getAttribute("cosmotePlanPrice2");
			String planPrice = product.getFormattedPlanPrice(attribute);
			logger.debug(new StringBuffer(" cosmotePlan2Price <").append(planPrice).append(">").toString());
			if (planPrice == null) {
				planPrice = "no-value";
			} else {
				if (product.isFreePlan(attribute)) {
					planPrice = "free";
				}
			}
			planPriceElement.appendChild(document.createTextNode(planPrice));
		} else {
			planPriceElement.appendChild(document.createTextNode("no-value"));
		}
		return planPriceElement;
	}
	
	/**
	 * First plan image URL, gated only by the product having these plans. It is empty when the
	 * plan, image or serverUrl is missing.
	 */
	private Element getCosmotePlan1Element(Document document, Product product, String serverUrl) throws StoreException {
		Element cosmotePlan1Photo = document.createElement("cosmotePlan1");
		if (product.hasCosmotePlans()){
			Attribute attribute = pi.getAttributes().getAttribute("cosmotePlan1");
			MobilePlan mp = product.getMobilePlanByAttribute(attribute);
			if (mp != null) {
				ExtraBinary ab = getEbm().getMobilePlanBinary(mp.getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
				if (ab != null) {
					if (serverUrl != null) {
						// Here every occurrence of "print" in the request URL is replaced, not
						// "printLabel", before the query string is added.
						String picUrl = serverUrl.replaceAll("print", "getExtraBinary");
						picUrl += "?mobilePlan=" + mp.getId();
						picUrl += "&scope=" + ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN;
						picUrl += "&nocache=" + new Date().getTime();
						cosmotePlan1Photo.appendChild(document.createTextNode(picUrl));
					}
				}
			}
		} else {
			cosmotePlan1Photo.appendChild(document.createTextNode("no-image"));
		}
		return cosmotePlan1Photo;
	}
	
	/**
	 * Second plan image URL, built like the first from the "cosmotePlan2" attribute.
	 */
	private Element getCosmotePlan2Element(Document document, Product product, String serverUrl) throws StoreException {
		Element cosmotePlan2Photo = document.createElement("cosmotePlan2");
		if (product.hasCosmotePlans()){
			Attribute attribute = pi.getAttributes().getAttribute("cosmotePlan2");
			MobilePlan mp = product.getMobilePlanByAttribute(attribute);
			if (mp != null) {
				ExtraBinary ab = getEbm().getMobilePlanBinary(mp.getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN);
				if (ab != null) {
					if (serverUrl != null) {
						String picUrl = serverUrl.replaceAll("print", "getExtraBinary");
						picUrl += "?mobilePlan=" + mp.getId();
						picUrl += "&scope=" + ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN;
						picUrl += "&nocache=" + new Date().getTime();
						cosmotePlan2Photo.appendChild(document.createTextNode(picUrl));
					}
				}
			}
		} else {
			cosmotePlan2Photo.appendChild(document.createTextNode("no-image"));
		}
		return cosmotePlan2Photo;
	}

	/**
	 * VAT is computed the same way on both paths; only the loan lookup differs, with a central
	 * loan for a central store. The loan may be null, and the element builders then fall back to
	 * zeros.
	 */
	private Loan getLoan(Product product, Store store)
			throws StoreException {
		Loan loan = null;
		if (store != null && store.isCentral()) {
			double productVat = product.calcVat(getStoreVatCode(store));
			loan = product.getLoanCentral(productVat);
		}
		else {
			double productVat = product.calcVat(getStoreVatCode(store));
			loan = product.getLoan(productVat);
		}
		return loan;
	}
	
	//COSMOTE LOAN 
	private Loan getCosmoteLoan(Product product, Store store)
	throws StoreException {
		// Store type is ignored except for the VAT code; a null store uses the default code.
		Loan loan = null;
		double productVat = product.calcVat(getStoreVatCode(store));
		loan = product.getCosmoteLoan(productVat);
		return loan;
}	

	/**
	 * Bullet cap used when no smart-label size applies.
	 */
	public abstract int getMaxAttributes();

	/**
	 * Fewest accepted attributes a product needs to get bullets instead of an error marker.
	 */
	public abstract int getMinAttributes();
	
	/**
	 * Paper code compared with the PAPER_ constants above.
	 */
	public abstract int getPaperLabel();

	/**
	 * Number of loan payments, or 0 without a loan.
	 */
	private Element getMonthsElement(Document document, Loan loan) {
		int months;
		if (loan == null)
			months = 0;
		else
			months = loan.getPayments();
		Element monthsElement = document.createElement("months");
		monthsElement.appendChild(document.createTextNode(String.valueOf(months)));
		return monthsElement;
	}

	/**
	 * Product name cut to getMaxNameSize characters, e.g. a 45-character name with a maximum of 30
	 * keeps its first 30.
	 */
	private Element getNameElement(Document document, Product product)
			throws StoreException {
		logger.debug(new StringBuffer(" ==> name length = ")
				.append(product.getName().length()).append(" MAX_SIZE = ")
				.append(getMaxNameSize()).toString());
		Element name = document.createElement("name");
		name.appendChild(document
				.createTextNode(product.getName().length() > getMaxNameSize() ?
								product.getName().substring(0, getMaxNameSize()) :
							    product.getName()));
		return name;
	}

	public abstract int getMaxNameSize();

	/**
	 * Per-payment amount formatted with two decimals; "0,00" without a loan.
	 */
	private Element getPaymentElement(Document document, Loan loan) {
		double pricePerPayment;
		if (loan == null)
			pricePerPayment = 0.0;
		else
			pricePerPayment = loan.getPaymentAmount();
		Element paymentElement = document.createElement("payment");
		paymentElement.appendChild(document.createTextNode(nf.format(pricePerPayment)));
		return paymentElement;
	}
	
	/**
	 * "0" without a loan, otherwise "2" for interest-free and "1" for interest-bearing.
	 */
	private Element getPaymentsTypeElement(Document document, Loan loan) {
		String paymentsType = PAYTYPE_NO_PAYMENTS;
		if (loan != null) {
			paymentsType = loan.isNonInterest()?PAYTYPE_NON_INTEREST_PAYMENTS:PAYTYPE_INTEREST_PAYMENTS;
		}
		Element paymentsTypeElement = document.createElement("paymentsType");
		paymentsTypeElement.appendChild(document.createTextNode(paymentsType));
		return paymentsTypeElement;
	}

	public ProductInformer getPi() {
		return pi;
	}

	/**
	 * The loan's final total price with two decimals, or "0,00" without a loan.
	 */
	private Element getPriceDoseisElement(Document document, Loan loan) {
		double paymentsPrice;
		if (loan == null)
			paymentsPrice = 0.0;
		else
			paymentsPrice = loan.getFinalPrice();
		Element priceDoseisElement = document.createElement("priceDoseis");
		priceDoseisElement.appendChild(document.createTextNode(nf.format(paymentsPrice)));
		return priceDoseisElement;
	}

	/**
	 * Regular store price, central or not, as chosen by getFinalPrice.
	 */
	private Element getPriceElement(Document document, Product product,
			Store store) throws StoreException {
		String finalPrice = getFinalPrice(product, store);
		logger.debug(new StringBuffer("Product Price = ")
				.append(finalPrice).toString());
		Element priceElement = document.createElement("price");
		priceElement.appendChild(document.createTextNode(finalPrice));
		return priceElement;
	}
	//PRICE for Cosmote
	private Element getCosmotePriceElement(Document document, Product product,Category category,ProductInformer pi,
			Store store) throws StoreException {
		
		// The IOTG price is used only in the IOTG netbook category, when both attributes exist,
		// the product's IOTG flag is true and a disclaimer is defined. Every other case falls back
		// to the store retail price.
		Attribute iotgAtt = pi.getAttributes().getAttribute("iotg");
		Attribute iotgDisclAtt = pi.getAttributes().getAttribute("iotg_disclaimer");
		
		String finalPrice="";
		
		if (category != null && category.getId()==CATEGORY_NETBOOKS_IOTG && iotgAtt!=null && iotgDisclAtt!=null)
		{
//			iotg and iotg disclaimer are defined
			if (product.isAttributeDefinedWithBooleanTrue(iotgAtt) && product.isAttributeDefined(iotgDisclAtt)){
				finalPrice = product.getFormattedCosmoteIotgPrice();
			}
			else finalPrice = getFinalPrice(product, store);
			
		} else {
			finalPrice = getFinalPrice(product, store);
		}
		
		logger.debug(new StringBuffer("Product Price = ")
				.append(finalPrice).toString());
		Element priceElement = document.createElement("price");
		priceElement.appendChild(document.createTextNode(finalPrice));
		return priceElement;
	}
	
	/**
	 * Fills the disclaimer under the same four conditions that select the IOTG price, so price and
	 * disclaimer appear together. The text is in the display language. Otherwise the element is
	 * empty.
	 */
	private Element getCosmoteIotgDisclaimerElement(Document document, Product product, Category category, ProductInformer pi)
	throws StoreException {
		Element iotgDisclaimerElement = document.createElement("iotg_disclaimer");
		
		Attribute iotgAtt = pi.getAttributes().getAttribute("iotg");
		Attribute iotgDisclAtt = pi.getAttributes().getAttribute("iotg_disclaimer");
		
		if (category != null && category.getId()==CATEGORY_NETBOOKS_IOTG && iotgAtt!=null && iotgDisclAtt!=null){
			if (product.isAttributeDefinedWithBooleanTrue(iotgAtt) && product.isAttributeDefined(iotgDisclAtt)){
				iotgDisclaimerElement.appendChild(document.createTextNode((product.getLiteralValue(iotgDisclAtt)).getValue(pi.getDisplayLanguage())));
			}
		}
		return iotgDisclaimerElement;
	}

	/**
	 * Like the other disclaimer builder but without the category check, so any product flagged
	 * IOTG with a disclaimer gets the text.
	 */
	private Element getIotgDisclaimerElement(Document document, Product product, Category category, ProductInformer pi)
			throws StoreException {
		Element iotgDisclaimerElement = document.createElement("iotg_disclaimer");
		
		Attribute iotgAtt = pi.getAttributes().getAttribute("iotg");
		Attribute iotgDisclAtt = pi.getAttributes().getAttribute("iotg_disclaimer");
		
		if (iotgAtt!=null && iotgDisclAtt!=null){
			if (product.isAttributeDefinedWithBooleanTrue(iotgAtt) && product.isAttributeDefined(iotgDisclAtt)){
				iotgDisclaimerElement.appendChild(document.createTextNode(product.getLiteralValue(iotgDisclAtt).getValue(pi.getDisplayLanguage())));
			}
		}
		return iotgDisclaimerElement;
	}

	/**
	 * Returns "" when the product has no description or none in the display language; otherwise
	 * the text cut to getDescriptionSize characters.
	 */
	private String getProductDescription(Product product)
			throws StoreException {
		String description = "";
		if(product.getAttributeValue(pi.getAttributes().getAttribute("description"))!=null){
			String descValue = product.getLiteralValue(pi.getAttributes().getAttribute("description")).getValue(pi.getDisplayLanguage());
			if (descValue != null) {
				if (descValue.length() > getDescriptionSize()) {
					description = descValue.substring(0, getDescriptionSize());
				}
				else {
					description = descValue;
				}
			}
		}
				
		return description;
	}

	/**
	 * Products per `<row>`; it must be positive for rows to be split.
	 */
	public abstract int getProductsPerRow();

	/**
	 * A null store falls back to the fixed code "1".
	 */
	private String getStoreVatCode(Store store) {
		return store != null?store.getVat():"1";
	}

	/**
	 * Stylesheet paired with this label's document layout; supplied by the subclass.
	 */
	public abstract String getXslFile();

	/**
	 * Turns each accepted attribute into a `<bullet><attr>text</attr></bullet>`, keeping the
	 * selection order. An attribute whose value is empty, zero, false or of an unhandled type adds
	 * no bullet, so fewer bullets than attributes can appear even after the minimum check.
	 */
	private void insertCosmoteBulletElements(Document document, Product product, List labelAttributes, Element productElement, String serverUrl)
    throws StoreException {
	Iterator iterator = labelAttributes.iterator();
	while (iterator.hasNext()) {
		Attribute latt = (Attribute) iterator.next();
		String value = "";
		String literaltext;
		// Text: "Name : value" when set. Literal in the display language: the bare text for
		// attribute keys starting with "description", otherwise "Name : value". Number: only
		// values above zero, e.g. "Weight : 1,5". Boolean: just the name when true.
		switch (latt.getType().getId()) {
		case Attributes.TEXT_TYPE_ID:
			if (product.getTextValue(latt) != null) {
				value = new StringBuffer(String.valueOf(latt.getName()))
						.append(" : ").append(product.getTextValue(latt))
						.toString();
			}
			break;
		case Attributes.LITERAL_TYPE_ID:
			literaltext = product.getLiteralValue(latt).getValue(pi.getDisplayLanguage());
			if (literaltext != null){
				if (latt.getAttributeName().startsWith("description")){
					value = literaltext;
				}
				else{
					value = new StringBuffer(String.valueOf(latt.getName()))
							.append(" : ").append(literaltext)
							.toString();
				}
			}
			break;
		case Attributes.NUMBER_TYPE_ID:
			if (product.getDoubleValue(latt) > 0.0D) {
				value = new StringBuffer(String.valueOf(latt.getName()))
						.append(" : ")
						.append(nfAtt
								.format(product.getDoubleValue(latt)))
						.toString();
			}
			break;
		case Attributes.BOOLEAN_TYPE_ID:
			if (product.getBooleanValue(latt)) {
				value = latt.getName();
			}
			break;
		}
		// Only non-empty strings become bullets; types not handled in the switch keep the initial
		// "".
		if (value != null && value.length() > 0) {
			Element bullet = document.createElement("bullet");
			Element attr = document.createElement("attr");
			attr.appendChild(document.createTextNode(value));
			bullet.appendChild(attr);
			productElement.appendChild(bullet);
		}
	}
}
	
	/**
	 * Same bullet rules as the variant above, for the String-id builder.
	 */
	private void insertBulletElements(Document document, Product product, List labelAttributes, Element productElement, String serverUrl)
			throws StoreException {
		Iterator iterator = labelAttributes.iterator();
		while (iterator.hasNext()) {
			Attribute latt = (Attribute) iterator.next();
			String value = "";
			String literaltext;
			switch (latt.getType().getId()) {
			case Attributes.TEXT_TYPE_ID:
				if (product.getTextValue(latt) != null) {
					value = new StringBuffer(String.valueOf(latt.getName()))
							.append(" : ").append(product.getTextValue(latt))
							.toString();
				}
				break;
			case Attributes.LITERAL_TYPE_ID:
				literaltext = product.getLiteralValue(latt).getValue(pi.getDisplayLanguage());
				if (literaltext != null){
					if (latt.getAttributeName().startsWith("description")){
						value = literaltext;
					}
					else{
						value = new StringBuffer(String.valueOf(latt.getName()))
								.append(" : ").append(literaltext)
								.toString();
					}
				}
				break;
			case Attributes.NUMBER_TYPE_ID:
				if (product.getDoubleValue(latt) > 0.0D) {
					value = new StringBuffer(String.valueOf(latt.getName()))
							.append(" : ")
							.append(nfAtt
									.format(product.getDoubleValue(latt)))
							.toString();
				}
				break;
			case Attributes.BOOLEAN_TYPE_ID:
				if (product.getBooleanValue(latt)) {
					value = latt.getName();
				}
				break;
			}
			if (value != null && value.length() > 0) {
				Element bullet = document.createElement("bullet");
				Element attr = document.createElement("attr");
				attr.appendChild(document.createTextNode(value));
				bullet.appendChild(attr);
				productElement.appendChild(bullet);
			}
		}
	}

	/**
	 * Names never printed as bullets, because the label already shows them through dedicated
	 * elements or does not use them.
	 */
	private List prepareBasicAttributes() {
		List basicAttributes = Arrays.asList(new String[] {
				"name", "description", "Exclusive", "new"
		});
		return basicAttributes;
	}

	private List prepareExcludedAttributes(Store store, List basicAttributes) {
		// Copied into a LinkedList because Arrays.asList gives a fixed-size list, and addAll on it
		// would throw.
		List excludedAttributes = new LinkedList();
		excludedAttributes.addAll(basicAttributes);
		// The price attribute matching the store type is excluded, since the price element already
		// shows it.
		if (store != null && store.isCentral()) {
			excludedAttributes.addAll(Arrays.asList(new String[] {
				"price_central"
			}));
		} else {
			excludedAttributes.addAll(Arrays.asList(new String[] {
				"price"
			}));
		}
		return excludedAttributes;
	}
	
	/**
	 * Builds the same list as prepareExcludedAttributes and adds "con_pack" in both branches.
	 */
	private List prepareCosmoteExcludedAttributes(Store store, List basicAttributes) {
		List excludedAttributes = new LinkedList();
		excludedAttributes.addAll(basicAttributes);
		if (store != null && store.isCentral()) {
			excludedAttributes.addAll(Arrays.asList(new String[] {
				"price_central", "con_pack"
			}));
		} else {
			excludedAttributes.addAll(Arrays.asList(new String[] {
				"price", "con_pack"
			}));
		}
		return excludedAttributes;
	}

	/**
	 * Replaces the images path written into `<fopPath>`; changing fopPath later does not update
	 * it.
	 */
	public void setFopImagesPath(String fopImagesPath) {
		this.fopImagesPath = fopImagesPath;
	}

	public void setFopPath(String fopPath) {
		this.fopPath = fopPath;
	}

	/**
	 * Changes the catalogue used for later lookups, but an already created binary manager keeps
	 * the old one.
	 */
	public void setPi(ProductInformer pi) {
		this.pi = pi;
	}
}

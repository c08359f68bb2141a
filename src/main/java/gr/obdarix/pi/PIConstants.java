/*
 * Gathers the constants shared across the package: attribute key strings, numeric category and
 * static-page ids, sync and copy mode codes, label layout limits, content types and a few
 * formatter instances. As interface fields, all of them are implicitly public, static and final,
 * so classes can implement the interface to use the names unqualified. The formatters are single
 * instances, created once when the interface is initialised and then shared by every user.
 */
package gr.obdarix.pi;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public interface PIConstants {
	
	/**
	 * Returns the default number format of the German locale, which groups thousands with a dot
	 * and separates decimals with a comma, so 1234.5 is formatted as "1.234,5".
	 */
	static NumberFormat createNumberFormat() {
		// a Greek locale is created but the German number format is the one returned
		Locale l = new Locale("el", "GR");
		return NumberFormat.getInstance(Locale.GERMANY);
	}

	String DEFAULT_SHOP_VAT_CODE = "1";
	/**
	 * Rates are held as factors around one rather than as percentages: VAT is 1.23, not 23.
	 */
	double DEFAULT_VAT_RATE = 1.23;
	double DEFAULT_MAGNA_RATE = 1.00;
	int DEFAULT_DAYS_FOR_NEW_PRODUCT = 60;
	
	/**
	 * Each string is the stored key itself, and several differ from the constant name:
	 * ATTR_EXPECTED is "tba", ATTR_AVAILABILITY is "stock" and ATTR_LABEL_DOUBLE is "label4".
	 * Renaming a constant keeps the key, while editing a string changes it.
	 */
	String ATTR_ERP_CATEGORY = "erpCategory";
	String ATTR_IMAGE = "image";
	String ATTR_FLASH_IMAGE = "flash_image";
	String ATTR_DTL_IMAGE = "dtl_image";
	String ATTR_RELATED = "related";
	String ATTR_PRICE = "price";
	String ATTR_PRICE_CENTRAL = "price_central";
	String ATTR_NAME = "name";
	String ATTR_ERP_CODE = "erpCode";
	String ATTR_MANUFACTURER = "manufacturer";
	String ATTR_VATCODE = "vatCode";
	String ATTR_PAYMENTS = "payments";
	String ATTR_NON_INTEREST_PAYMENTS = "non_interest_payments";
	String ATTR_DESCRIPTION = "description";
	String ATTR_DESCRIPTION_2 = "description2";
	String ATTR_DESCRIPTION_3 = "description3";
	String ATTR_DESCRIPTION_4 = "description4";
	String ATTR_DESCRIPTION_5 = "description5";
	String ATTR_DESCRIPTION_6 = "description6";
	String ATTR_DESCRIPTION_7 = "description7";
	String ATTR_OFFER_TEXT = "offer_text";
	String ATTR_COST_PRICE = "cost_price";
	String ATTR_MANUFACTURER_LINK = "manufacturer_link";
	String ATTR_INDICATIVE_PRICE = "indicative_price";
	String ATTR_EXPECTED = "tba";
	String ATTR_PAPER_LABEL = "paper_label";
	String ATTR_PRICE_BEFORE = "price_before";
	String ATTR_BEST_SELLER = "best_seller";
	String ATTR_COMING_SOON = "coming_soon";
	String ATTR_NEW = "new";
	String ATTR_SUPER_OFFER = "super_offer";
	String ATTR_DTL_TEST = "DTL_Test";
	String ATTR_BAZAAR = "bazaar";
	String ATTR_EXCLUSIVE = "Exclusive";
	String ATTR_AVAILABILITY = "stock";
	String ATTR_AVAILABILITY_DATE = "stock_date";
	String ATTR_MY_VIEW = "myview";
	String ATTR_TYPICAL_PLAN = "typicalPlan";
	String ATTR_TYPICAL_PRICE = "typicalPrice";
	String ATTR_MINIMUM_PLAN = "minimumPlan";
	String ATTR_MINIMUM_PRICE = "minimumPrice";
	String ATTR_COSMOTE_ERP_CODE = "cosmoteErpCode";
	String ATTR_CONNECTION_PACK = "con_pack";
	String ATTR_NEW_SINCE = "newSince";
	String ATTR_NEW_UNTIL = "newUntil";
	String ATTR_FROG = "frog";
	String ATTR_IOTG = "iotg";
	String ATTR_WHATSUP = "whatsup";
	String ATTR_COSMOKARTA = "cosmokarta";
	String ATTR_CLABELS_PLAN_1 = "cosmotePlan1";
	String ATTR_CLABELS_PLAN_PRICE_1 = "cosmotePlanPrice1";
	String ATTR_CLABELS_PLAN_2 = "cosmotePlan2";
	String ATTR_CLABELS_PLAN_PRICE_2 = "cosmotePlanPrice2";
	String ATTR_IOTG_PRICE = "iotg_price";
	String ATTR_IOTG_DISCLAIMER = "iotg_disclaimer"; 
	String ATTR_GALLERY_IMAGE_1 = "galleryImage1";
	String ATTR_GALLERY_IMAGE_2 = "galleryImage2";
	String ATTR_INCLUDES = "package_includes";
	String ATTR_LABEL_DOUBLE = "label4";
	String ATTR_LABEL_SIXFOLD = "label5";
	
	int CATEGORY_ELECTRONICS_LEVEL_1 = 1;
	int[] CATEGORY_PRINTERS = { 502, 13, 14, 742 };
	/**
	 * Both toner ids are named after printer ids in CATEGORY_PRINTERS, 502 and 13, and both hold
	 * 961.
	 */
	int CATEGORY_TONERS_502 = 961;
	int CATEGORY_TONERS_13 = 961;
	int CATEGORY_MOBILE_LEVEL_1 = 91;
	int CATEGORY_MOBILE_PHONES_LEVEL_3 = 93;
	int CATEGORY_MOBILE_PACKS_COSMOTE = 108;
	int CATEGORY_MOBILE_BLUETOOTH = 485;
	int CATEGORY_GAMES_LEVEL_1 = 156;
	/**
	 * Same id, 485, as CATEGORY_MOBILE_BLUETOOTH.
	 */
	int CATEGORY_MOBILE_ACCESSOIRES_BLUETOOTH = 485;
	int CATEGORY_MOBILE_ACCESSOIRES_LEVEL_2 = 461;
	int CATEGORY_NOTEBOOKSINTERNET_LEVEL_1 = 495;
	int CATEGORY_NOTEBOOKS_LEVEL_2 = 496;
	int CATEGORY_NETBOOKS_IOTG = 1161;
	int CATEGORY_DIGITALPHOTOGRAPHY_LEVEL_3 = 13;
	int CATEGORY_DIGITALPHOTOGRAPHY_LEVEL_2 = 11;
  int CATEGORY_LAND_BASED_TELEPHONY_LEVEL_1 = 127;
  
  int CATEGORY_MEMORY_STICK_LEVEL_3 = 682;

	int STATIC_ADSL = 26;
	int STATIC_ADSL_XPLAY = 28;
	int STATIC_ADSL_BROADBAND = 27;
	int STATIC_ADSL_GETDSL = 47;
	int STATIC_ADSL_FAQ = 29;
	int STATIC_ADSL_LINKS = 49;
	int STATIC_ADSL_CONTACT = 48;
	int ATTR_RELATED_ID = 7;
	
	int OTHER_BANNERS1 = 144;
	int OTHER_BANNERS2 = 641;
	
	int COPY_TYPE_DELETE_EXISTING_PRODUCTS = 1;
	int COPY_TYPE_ADD_TO_CURRENT = 2;
	
	String SYNC_TYPE = "jdbc";
    
  /**
   * -1 marks no SAP sync and stays apart from the positive mode codes 1 and 2.
   */
  int CDSS_SYNC_SAP_NONE = -1;
  int CDSS_SYNC_SAP_SHOPS_VAT = 1;
  int CDSS_SYNC_SAP_PRODUCTS = 2;

  int SYNC_ESHOP_PRODUCTS = 1;
  int SYNC_ESHOP_PRODUCT = 2;
  int SYNC_ESHOP_CATEGORY = 3;
  int SYNC_ESHOP_USERS = 4;
  int SYNC_ESHOP_SHOPS = 5;
  int SYNC_ESHOP_GPHONE = 6;

  int DEFAULT_CATEGORY_LABEL_SMART = 1;
  int DEFAULT_CATEGORY_LABEL_CAT = 2;
  // Labels Double Size Per Product
	int MIN_ATTRIBUTES_LABEL_DOUBLE = 3;
  /**
   * Attribute counts per label run from MIN to MAX: 3 to 5 for double labels, 2 to 5 for sixfold
   * ones, and up to 6 for the other sixfold case.
   */
  int MIN_ATTRIBUTES_LABEL_SIXFOLD = 2;
  int MAX_ATTRIBUTES_LABEL_DOUBLE = 5;
	int MAX_ATTRIBUTES_LABEL_SIXFOLD = 5;
  int MAX_ATTRIBUTES_LABEL_SIXFOLD_OTHER = 6;
	
  // Sizes used to create labels string width
  int LABEL_DOUBLE_MOBILES_NAME_SIZE = 45;
  int LABEL_DOUBLE_OTHERS_NAME_SIZE = 45;
	int LABEL_SIXFOLD_NAME_SIZE = 45;
  int DESCRIPTION_SIZE = 80;
  
  int LABEL_DOUBLE_PRODUCTS_PER_ROW = 2;
  int LABEL_SIXFOLD_PRODUCTS_PER_ROW = 3;
  
  
  /**
   * Fields are joined by hyphens and the hour is on a 24-hour clock (HH), so the result has no
   * spaces or colons.
   */
  SimpleDateFormat quartzNewJobDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
  SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
  
  /**
   * Built once by createNumberFormat when the interface is initialised; every user shares this one
   * German-locale instance.
   */
  NumberFormat nf = createNumberFormat();
  
  String CONTENT_TYPE_PDF = "application/pdf";
  String CONTENT_TYPE_EXCEL = "application/msexcel";
  
  int TAG_DEFAULT = 0;
  int TAG_SAME_PRODUCT = 1;
  
  String PROPERTY_REFERENCE_PRODUCTS = "REFERENCE_PRODUCT";
}

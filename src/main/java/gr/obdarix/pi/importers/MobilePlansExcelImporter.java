package gr.obdarix.pi.importers;

import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.PIConstants;
import gr.obdarix.pi.Product;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.StoreException;
import gr.obdarix.pi.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads the first sheet of an XLS workbook laid out as a price grid. Row 0 holds plan short
 * descriptions and row 1 holds plan prices. Column 0 holds erpcodes from row 2 down. Each cell
 * where an erpcode row meets a plan column is that product's price in that plan. Problems are
 * collected in errors rather than thrown.
 */
public class MobilePlansExcelImporter implements PIConstants {

	public static final ResourceBundle MESSAGES = ResourceBundle
			.getBundle("gr.obdarix.piadmin.Messages");

	private static final Logger logger = Logger
			.getLogger(MobilePlansExcelImporter.class);

	public static final int ROW_SHORT_DESCRIPTION = 0;

	public static final int ROW_PLAN_PRICE = 1;

	public static final int COLUMN_ERPCODE = 0;

	public static final int FIRST_PLAN_COLUMN = 1;

	public static final int FIRST_ERPCODE_ROW = 2;

	public static final int MIN_ACCEPTABLE_ROW_NUMBER = 3;

	public static final int MIN_ACCEPTABLE_COLUMN_NUMBER = 2;

	public static final Class CELL_CLASS_SHORT_DESCRIPTION = String.class;

	public static final Class CELL_CLASS_PLAN_PRICE = Double.class;

	public static final Class CELL_CLASS_ERPCODE = String.class;

	public static final Class CELL_CLASS_ERPCODE_PRICE = Double.class;

	public static final String ERROR_MESSAGE_IMPORTING_PLAN_PRICES = MESSAGES
			.getString("excel.import.planPrice");

	public static final String ERROR_MESSAGE_IMPORTING_ERPCODE_PRICES = MESSAGES
			.getString("excel.import.erpcodePrice");

	private Date importDate;

	// PLAN PRICES
	// Save the plans and their prices imported from the first two rows of
	// excel view
	private TreeMap planPrices = new TreeMap();

	// PLANS
	// Save all the imported plans (column, plan)
	private TreeMap importedPlans = new TreeMap();

	// PRODUCT PRICES
	// Map (plan, productPrices)
	// All mobile plans including their product prices for the specified
	// shortDescription plan
	private TreeMap productPrices = new TreeMap();

	// MINIMUM VALUES FOR ALL PRODUCT-PLAN PAIRS

	// Map(product, plan)
	// The plan with the minimum price for each product
	private Map minimumValues = new HashMap();

	//
	// Statistics
	//
	// Imported plans size
	private int plansSize;

	// Imported products size
	private int productsSize;

	private HSSFWorkbook workbook;

	private List errors = new ArrayList();

	private ProductInformer productInformer;

	/**
	 * Reads the whole workbook from the stream and fills planPrices, importedPlans, productPrices
	 * and minimumValues. Fields from any earlier call are not cleared first, so each call should
	 * use a new instance.
	 */
	public void importExcel(InputStream inputStream) throws IOException,
			InvalidNumberOfRowsException, InvalidNumberOfCoumnsException,
			StoreException {

		workbook = new HSSFWorkbook(new POIFSFileSystem(inputStream));
		// Set when the import starts, before any row is read.
		this.importDate = new Date();

		HSSFSheet sheet = workbook.getSheetAt(0);

		// rows
		int totalNumberOfRows = sheet.getPhysicalNumberOfRows();
		// This only records an error; the import still continues with whatever rows exist,
		// unless the description or plan price row is missing.
		if (totalNumberOfRows < MIN_ACCEPTABLE_ROW_NUMBER) {
			logger.error("Excel rows " + totalNumberOfRows
					+ ", min acceptable rows:" + MIN_ACCEPTABLE_ROW_NUMBER);
			addError(-1, -1, "Excel rows " + totalNumberOfRows
					+ ", min acceptable rows:" + MIN_ACCEPTABLE_ROW_NUMBER, "");
		}

		// columns
		HSSFRow sheetRowForShortDescription = sheet.getRow(ROW_SHORT_DESCRIPTION);
		if (sheetRowForShortDescription == null) {
			addError(ROW_SHORT_DESCRIPTION, -1, "Excel row "
					+ (ROW_SHORT_DESCRIPTION + 1) + " is missing", "");
			return;
		}
		int totalNumberOfColumns = sheetRowForShortDescription.getLastCellNum();
		// This only records an error; the import still continues with whatever columns exist.
		if (totalNumberOfColumns < MIN_ACCEPTABLE_COLUMN_NUMBER) {
			logger.error("Excel columns " + totalNumberOfColumns
					+ ", min acceptable columns:"
					+ MIN_ACCEPTABLE_COLUMN_NUMBER);
			addError(-1, -1, "Excel columns " + totalNumberOfColumns
					+ ", min acceptable columns:"
					+ MIN_ACCEPTABLE_COLUMN_NUMBER, "");
		}

		HSSFRow sheetRowForPlanPrice = sheet.getRow(ROW_PLAN_PRICE);
		if (sheetRowForPlanPrice == null) {
			addError(ROW_PLAN_PRICE, -1, "Excel row " + (ROW_PLAN_PRICE + 1)
					+ " is missing", "");
			return;
		}

		logger.debug("Got excel with rows:" + totalNumberOfRows + " column:"
				+ totalNumberOfColumns);

		// plan
		logger.debug("=====> IMPORTING PLAN PRICES");
		// Plans must be imported before erpcode prices, because importErpcodePrices finds each
		// column's plan through importedPlans. Minimum values come last, since they read both
		// maps.
		importPlanPrices(sheetRowForShortDescription, sheetRowForPlanPrice,
				totalNumberOfColumns);

		// material
		logger.debug("=====> IMPORTING ERPCODE PRICES");
		// bounded by the last row's index, not by the count of rows present, so rows after a gap are read
		importErpcodePrices(sheet, sheet.getLastRowNum() + 1, totalNumberOfColumns);

		// productPrices map is now ready
		// calculate and store in minimumValues map the min prices for each
		// product
		logger.debug("=====> CALCULATING MINIMUM PRICES");
		calculateMinimumValues(productPrices);
	}

	/**
	 * Calculate and store in minimumValues map the min prices for each product
	 * among the various plans
	 * 
	 * @param mobileProductPrices
	 * @throws StoreException
	 */
	private void calculateMinimumValues(Map mobileProductPrices)
			throws StoreException {

		// Get the next plan
		Iterator planIterator = mobileProductPrices.keySet().iterator();
		while (planIterator.hasNext()) {
			MobilePlan mobilePlan = (MobilePlan) planIterator.next();
			// Never null for a plan found here, because a plan enters productPrices only through
			// importedPlans, and importPlanPrices fills importedPlans and planPrices together.
			Double mobilePlanPrice = (Double) planPrices.get(mobilePlan);

			// Get all the products and their prices for the current plan
			Map productPrices = (Map) mobileProductPrices.get(mobilePlan);
			Iterator productIterator = productPrices.keySet().iterator();

			// Get the next product with its price for the current plan
			while (productIterator.hasNext()) {
				Product product = (Product) productIterator.next();
				Double productPrice = (Double) productPrices.get(product);

				// -1 marks a product disabled for this plan
				if (productPrice > -1.0) {
					// The first plan seen for a product becomes its minimum. Later plans replace
					// it on a strictly lower product price, or on an equal product price with a
					// strictly lower plan price. On a full tie, the plan that comes first in the
					// TreeMap order keeps the slot.
					if (minimumValues.keySet().contains(product)) {

						// There is already minimum value for this product
						MobilePlan minimunPlan = (MobilePlan) minimumValues
								.get(product);

						// we retrieve the product prices of the current
						// minimum plan
						Map minimumPlanPrices = (Map) mobileProductPrices
								.get(minimunPlan);
						Double currentMinimumPrice = (Double) minimumPlanPrices
								.get(product);

						Double currentMinimummobilePlanPrice = (Double) planPrices
								.get(minimunPlan);

						// get the plan : it is either a new minimun or is the
						// cheapest of the already set of plans
						if (productPrice.doubleValue() == currentMinimumPrice
								.doubleValue()) {
							if (mobilePlanPrice < currentMinimummobilePlanPrice) {
								logger.debug("Putting minimum value in map: ("
										+ product.getErpCode() + ", "
										+ mobilePlan.getShortDescription()
										+ ")");
								minimumValues.put(product, mobilePlan);
							}

						} else if (productPrice < currentMinimumPrice) {
							logger.debug("Putting minimum value in map: ("
									+ product.getErpCode() + ", "
									+ mobilePlan.getShortDescription() + ")");

							minimumValues.put(product, mobilePlan);
						}
					} else {
						logger.debug("Putting minimum value in map: ("
								+ product.getErpCode() + ", "
								+ mobilePlan.getShortDescription() + ")");
						minimumValues.put(product, mobilePlan);
					}
				}
			}
		}
	}

	/**
	 * Imports the prices of every erpcode for each imported plan, for the
	 * erpcodes that also exist in products table
	 * 
	 * @param sheet
	 * @param totalNumberOfRows
	 * @param totalNumberOfColumns
	 */
	private void importErpcodePrices(HSSFSheet sheet, int totalNumberOfRows,
			int totalNumberOfColumns) {

		logger.debug("importErpcodePrices for totalNumberOfRows:"
				+ totalNumberOfRows + " and totalNumberOfColumns:"
				+ totalNumberOfColumns);
		for (int row = FIRST_ERPCODE_ROW; row < totalNumberOfRows; row++) {

			HSSFRow erpcodesRow = sheet.getRow(row);
			if (erpcodesRow == null)
				continue;

			// Material erpCode
			logger.debug("Getting cell for row:" + row + " and column:"
					+ COLUMN_ERPCODE);
			HSSFCell erpcodeCell = erpcodesRow.getCell((short) COLUMN_ERPCODE);
			String erpcode = null;
			try {
				erpcode = (String) Tools.getObjectFromCell(erpcodeCell,
						CELL_CLASS_ERPCODE, null, null, true);
				erpcode = erpcode.trim();
				logger.debug("Got " + erpcode + " for row:" + row
						+ " and column:" + COLUMN_ERPCODE);
			} catch (NumberFormatException e) {
				addError(row, COLUMN_ERPCODE,
						ERROR_MESSAGE_IMPORTING_ERPCODE_PRICES, e.getMessage());
			} catch (ParseException e) {
				addError(row, COLUMN_ERPCODE,
						ERROR_MESSAGE_IMPORTING_ERPCODE_PRICES, e.getMessage());
			}

			Product product = null;
			try {
				product = this.getProductInformer().getProducts().getProduct(
						erpcode);
				if (product != null) {
					String productErpcode = product.getErpCode();
					logger.debug("Got product with erpcode:" + productErpcode);
				}
			} catch (StoreException e) {
				addError(row, COLUMN_ERPCODE, "There exists no product with erpcode:"+erpcode, e.getMessage());
			}

			for (int column = FIRST_PLAN_COLUMN; column < totalNumberOfColumns; column++) {

				// Cell with erpcode price
				HSSFCell erpcodePriceCell = erpcodesRow.getCell((short) column);
				// Plan for current column
				MobilePlan mobilePlan = (MobilePlan) importedPlans
						.get(new Integer(column));
				logger.debug("Searching erpcodePrice... Got mobilePlan:"
						+ mobilePlan);
				// A column whose plan was not found, is marked for deletion, or has none of the
				// three flags enabled has no entry in importedPlans, so its cells are skipped
				// without an error.
				if (mobilePlan != null) {

					// The erpcode price
					Double erpcodePrice = null;
					try {
						erpcodePrice = (Double) Tools.getObjectFromCell(
								erpcodePriceCell, CELL_CLASS_ERPCODE_PRICE,
								null, null, true);
						logger.debug("Got " + erpcodePrice + " for row:" + row
								+ " and column:" + column);
					} catch (NumberFormatException e) {

						// The cell is not a number, so it is read again as text to check for the
						// delta or disable marker from the message bundle.
						String deltaValue = null;
						try {
							deltaValue = (String) Tools.getObjectFromCell(
									erpcodePriceCell, String.class, null, null,
									false);
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}

						if (deltaValue != null
								&& deltaValue
										.equals(MESSAGES
												.getString("excel.import.deltaValue"))) {
							// Delta value
							erpcodePrice = new Double(0.0);
						} else if (deltaValue != null
								&& deltaValue
										.equals(MESSAGES
												.getString("excel.import.xValue"))) {
							// Disable value
							erpcodePrice = new Double(-1.0);
						} else {
							logger.error(e.getMessage(), e);
							addError(row, column,
									ERROR_MESSAGE_IMPORTING_ERPCODE_PRICES, e
											.getMessage());
						}
					} catch (ParseException e) {
						addError(row, column,
								ERROR_MESSAGE_IMPORTING_ERPCODE_PRICES, e
										.getMessage());
					}

					// erpcode is null when its cell failed to parse. In that case every plan
					// column of the row adds its own error here.
					if (erpcode != null && mobilePlan != null && erpcodePrice != null) {

						// An erpcode with no matching product is skipped without an error. An
						// error is only added when the lookup throws a StoreException.
						if (product != null) {

							// if plan was previously inserted
							if (productPrices.keySet().contains(mobilePlan)) {

								Map erpcodePricesMap = (Map) productPrices
										.get(mobilePlan);

								// if erpcode was previously inserted
								if (erpcodePricesMap.keySet().contains(product)) {
									// Reached when a second row for the same product has a price
									// in this plan's column. The first price stays and this one is
									// reported.
									addError(
											row,
											column,
											"The erpcode:"
													+ erpcode
													+ " has prices in at least two plans ("
													+ mobilePlan
													+ ") (this value is ignored)",
											null);
								} else {
									logger.debug("(" + row + "," + column
											+ ")ADDING FOR " + mobilePlan
											+ " ERPCODE PRICE: [" + erpcode
											+ ", " + erpcodePrice + "]");
									erpcodePricesMap.put(product, erpcodePrice);
									// Holds the product count of the plan map written last, not a
									// total across all plans.
									productsSize = erpcodePricesMap.keySet()
											.size();
								}
							} else {

								Map newErpcodePricesMap = new HashMap();
								logger.debug("(" + row + "," + column
										+ ")ADDING FOR " + mobilePlan
										+ " ERPCODE PRICE: [" + erpcode + ", "
										+ erpcodePrice + "]");
								newErpcodePricesMap.put(product, erpcodePrice);
								productsSize = newErpcodePricesMap.keySet()
										.size();
								productPrices.put(mobilePlan,
										newErpcodePricesMap);
							}
						}
					} else {
						addError(
								row,
								column,
								"Something went wrong with the current cell... erpcode:"
										+ erpcode + ", shortDescription:"
										+ mobilePlan + ", erpcodePrice:"
										+ erpcodePrice, null);
					}
				}
			}
		}
	}

	/**
	 * imports the plan prices from the first two rows of the excel
	 * 
	 * @param sheetRowForShortDescription
	 * @param sheetRowForPlanPrices
	 * @param totalNumberOfColumns
	 */
	private void importPlanPrices(HSSFRow sheetRowForShortDescription,
			HSSFRow sheetRowForPlanPrices, int totalNumberOfColumns) {

		logger.debug("importing plan prices for totalNumberOfColumns:"
				+ totalNumberOfColumns);
		// For each column
		for (int planColumn = FIRST_PLAN_COLUMN; planColumn < totalNumberOfColumns; planColumn++) {

			// Plan shortDescription, getting all from row = 0
			HSSFCell shortDescriptionCell = sheetRowForShortDescription
					.getCell((short) planColumn);

			// Plan Price, getting from row = 1 (always)
			HSSFCell planPriceCell = sheetRowForPlanPrices.getCell((short) planColumn);

			// Parsed plan shortDescription and planPrice of cell
			String shortDescription = null;
			Double planPrice = null;
			try {
				logger.debug("Getting shortDescription for row  "
						+ ROW_SHORT_DESCRIPTION + " and clomun " + planColumn);
				shortDescription = (String) Tools.getObjectFromCell(
						shortDescriptionCell, CELL_CLASS_SHORT_DESCRIPTION,
						null, null, true);
				logger.debug("Got " + shortDescription);

			} catch (NumberFormatException e) {
				logger.error(e.getMessage(), e);
				addError(ROW_SHORT_DESCRIPTION, planColumn,
						ERROR_MESSAGE_IMPORTING_PLAN_PRICES, e.getMessage());
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
				addError(ROW_SHORT_DESCRIPTION, planColumn,
						ERROR_MESSAGE_IMPORTING_PLAN_PRICES, e.getMessage());
			}
			// The price is parsed even when the description failed, so both cells of a bad column
			// report their own errors.
			try {
				logger.debug("Getting planPrice for row  " + ROW_PLAN_PRICE
						+ " and clomun " + planColumn);
				planPrice = (Double) Tools.getObjectFromCell(planPriceCell,
						CELL_CLASS_PLAN_PRICE, null, null, true);
				logger.debug("Got " + planPrice);
			} catch (NumberFormatException e) {
				logger.error(e.getMessage(), e);
				addError(ROW_PLAN_PRICE, planColumn,
						ERROR_MESSAGE_IMPORTING_PLAN_PRICES, e.getMessage());
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
				addError(ROW_PLAN_PRICE, planColumn,
						ERROR_MESSAGE_IMPORTING_PLAN_PRICES, e.getMessage());
			}

			if (shortDescription != null && planPrice != null) {

				// Try to get MobilePlan, if exists, from db
				MobilePlan mobilePlan = null;
				try {
					mobilePlan = this.getProductInformer()
							.getMobilePlansManager()
							.getPlanByShortDescription(shortDescription,
									new Boolean(false));
					// A plan marked for deletion is turned into a StoreException so it is reported
					// the same way as a plan that is not found.
					if (mobilePlan != null && mobilePlan.isMarkedForDelete()) {
						throw new StoreException("mobilePlan " + mobilePlan
								+ " is marked for deletion...");
					}
				} catch (StoreException e) {
					mobilePlan = null;
					addError(
							-1,
							planColumn,
							"No mobile plan found in the database with short description:"
									+ shortDescription, null);
				}
				// If everything is ok, put the plan and the price in the map
				// only if the plan is enabled for glabels, gphone or clabels.
				if (mobilePlan != null
						&& (mobilePlan.isGlabelsEnabled() || mobilePlan
								.isGphoneEnabled() || mobilePlan.isClabelsEnabled())) {
					plansSize++;
					logger.debug("ADDING PLAN PRICE: [" + shortDescription
							+ ", " + planPrice + "]");
					planPrices.put(mobilePlan, planPrice);
					importedPlans.put(new Integer(planColumn), mobilePlan);
				} else {

					logger.debug("Cell not imported: mobile plan:" + mobilePlan);
					if (mobilePlan != null) {
						logger.debug("glabels flag:"
								+ mobilePlan.isGlabelsEnabled()
								+ ", gphone flag:"
								+ mobilePlan.isGphoneEnabled());
					}
				}

			} else {
				addError(-1, planColumn,
						"Something went wrong with the current cell... planPrice:"
								+ planPrice + ", shortDescription:"
								+ shortDescription, null);
			}
		}
	}

	/**
	 * Appends one entry to the error list. Nothing here stops the import.
	 */
	private void addError(int row, int column, String description,
			String exceptionMessage) {
		importErrorVO error = new importErrorVO();
		// Row and column are stored 1-based for display. Passing -1, as the sheet-wide checks do,
		// gives 0, meaning no specific row or column.
		error.setRow(row + 1);
		error.setColumn(column + 1);
		error.setExceptionMessage(exceptionMessage);
		error.setDescription(description);
		getErrors().add(error);
	}

	public List getErrors() {
		return errors;
	}

	public void setErrors(List errors) {
		this.errors = errors;
	}

	public Date getImportDate() {
		return importDate;
	}

	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	/**
	 * @return Returns the planPrices.
	 */
	public TreeMap getPlanPrices() {
		return planPrices;
	}

	/**
	 * @param programPrices
	 *            The planPrices to set.
	 */
	public void setPlanPrices(TreeMap programPrices) {
		this.planPrices = programPrices;
	}

	/**
	 * @return Returns the productPrices.
	 */
	public TreeMap getProductPrices() {
		return productPrices;
	}

	/**
	 * @param productPrices
	 *            The productPrices to set.
	 */
	public void setProductPrices(TreeMap productPrices) {
		this.productPrices = productPrices;
	}

	/**
	 * @return Returns the workbook.
	 */
	public HSSFWorkbook getWorkbook() {
		return workbook;
	}

	/**
	 * @param workbook
	 *            The workbook to set.
	 */
	public void setWorkbook(HSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * @return Returns the productInformer.
	 */
	public ProductInformer getProductInformer() {
		return productInformer;
	}

	/**
	 * @param productInformer
	 *            The productInformer to set.
	 */
	public void setProductInformer(ProductInformer productInformer) {
		this.productInformer = productInformer;
	}

	public MobilePlansExcelImporter(ProductInformer productInformer) {
		this.productInformer = productInformer;

	}

	/**
	 * @return Returns the importedPlans.
	 */
	public TreeMap getImportedPlans() {
		return importedPlans;
	}

	/**
	 * @param importedPlans
	 *            The importedPlans to set.
	 */
	public void setImportedPlans(TreeMap importedPlans) {
		this.importedPlans = importedPlans;
	}

	/**
	 * @return Returns the plansSize.
	 */
	public int getPlansSize() {
		return plansSize;
	}

	/**
	 * @param plansSize
	 *            The plansSize to set.
	 */
	public void setPlansSize(int plansSize) {
		this.plansSize = plansSize;
	}

	/**
	 * @return Returns the productsSize.
	 */
	public int getProductsSize() {
		return productsSize;
	}

	/**
	 * @param productsSize
	 *            The productsSize to set.
	 */
	public void setProductsSize(int productsSize) {
		this.productsSize = productsSize;
	}

	/**
	 * @return Returns the minimumValues.
	 */
	public Map getMinimumValues() {
		logger.debug("minimumValues has "+minimumValues.keySet().size()+" elements");
		return minimumValues;
	}

	/**
	 * @param minimumValues
	 *            The minimumValues to set.
	 */
	public void setMinimumValues(Map minimumValues) {
		this.minimumValues = minimumValues;
	}
}

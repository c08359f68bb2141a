/*
 * Tests the product catalogue through one ProductInformer shared by all tests, which is set up
 * once with thirteen attributes that the helpers and tests use as map keys. product() always sets
 * a two-language name and an erp code, then adds any extra attribute/value pairs. Products are
 * often read back with Products.getProduct, so the checks see what was stored. Plain SQL through
 * count() and sql() seeds tables and checks rows the API does not return, such as change log
 * entries and binary variants. Rows written by one test stay in the database for the tests that
 * follow.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Products, binaries, related products and sets, prices, bulk updates, FixRelations. */
public class ProductsTest {

	/**
	 * Shared by every test and set once in setUp, so all tests work on one ProductInformer and can
	 * see each other's rows.
	 */
	static ProductInformer pi;
	static Products ps;
	// erpCode must be the third attribute: Products and FixRelations find it by id 3
	static Attribute name, rel, erp, price, vat, image, manual, stock, stockDate, plan1, plan2, planPrice1, planPrice2;

	/**
	 * Creates the attributes in a fixed order; the types are bare numbers, and price, planPrice1
	 * and planPrice2 share the type whose values the tests pass as Double.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		pi = new ProductInformer("root", "root");
		ps = pi.getProducts();
		name = att("name", 2);
		rel = att("related", 7);
		erp = att("erpCode", 1);
		price = att("price", 3);
		vat = att("vatCode", 1);
		image = att("image", 8);
		manual = att("manual", 8);
		stock = att("stock", 1);
		stockDate = att("stock_date", 1);
		plan1 = att("cosmotePlan1", 1);
		plan2 = att("cosmotePlan2", 1);
		planPrice1 = att("cosmotePlanPrice1", 3);
		planPrice2 = att("cosmotePlanPrice2", 3);
	}

	/**
	 * Maps the Greek and English languages to the given texts; a null text is kept as a value,
	 * which editRefusals uses to build a literal with a missing translation.
	 */
	static Map names(String el, String en) throws Exception {
		Map m = new HashMap();
		m.put(pi.getLanguages().getLanguage("el"), el);
		m.put(pi.getLanguages().getLanguage("en"), en);
		return m;
	}

	/**
	 * Creates an attribute named n with both flags false and n as its label in both languages.
	 */
	static Attribute att(String n, int type) throws Exception {
		return pi.getAttributes().createAttribute(n, type, false, false, names(n, n));
	}

	/**
	 * more holds attributes at even positions and their values at odd ones, so an odd length
	 * throws ArrayIndexOutOfBoundsException. The product gets visibility 0 and the names 'n-' plus
	 * the code in Greek and 'e-' plus the code in English, so L1 gives 'n-L1' and 'e-L1'.
	 */
	static Product product(String erpCode, Object[] more) throws Exception {
		Map v = new HashMap();
		v.put(name, names("n-" + erpCode, "e-" + erpCode));
		v.put(erp, erpCode);
		for (int i = 0; i < more.length; i += 2) {
			v.put(more[i], more[i + 1]);
		}
		return ps.createProduct(v, 0);
	}

	static Product product(String erpCode) throws Exception {
		return product(erpCode, new Object[0]);
	}

	/**
	 * Returns the first column of the first row; every query passed here is a COUNT, which always
	 * yields one row.
	 */
	static int count(String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	static void sql(String sql) throws Exception {
		pi.getConnection().createStatement().executeUpdate(sql);
		pi.commitConnection();
	}

	/**
	 * Reloads p and returns its related ids sorted ascending, or an empty array when it has no
	 * related set, so expected arrays must also list ids in ascending order.
	 */
	static int[] related(Product p) throws Exception {
		ProductSet set = ps.getProduct(p.getId()).getProductSet(rel);
		int[] ids = set == null ? new int[0] : set.getProductsIds();
		Arrays.sort(ids);
		return ids;
	}

	static int[] ids(Product a, Product b) {
		return new int[] { a.getId(), b.getId() };
	}

	@Test
	public void lookUp() throws Exception {
		Product a = product("L1"), b = product("L2");
		assertEquals("n-L1", ps.getProduct(a.getId()).getName());
		assertEquals(b, ps.getProduct("L2"));
		assertNull(ps.getProduct("L9"));
		// The unknown id 9999 is left out rather than failing the call, which gives two products.
		assertEquals(2, ps.getProducts(new int[] { a.getId(), b.getId(), 9999 }).size());
		sql("INSERT INTO PRODUCTPLANS (PPL_PLAN, PPL_PRODUCT, PPL_PRICE) VALUES (1, " + b.getId() + ", 5)");
		sql("INSERT INTO PRODUCTPLANS (PPL_PLAN, PPL_PRODUCT, PPL_PRICE) VALUES (2, " + b.getId() + ", 6)");
		// b has two plan rows but is listed only once.
		assertEquals(Collections.singletonList(b), ps.getProductsWithPlans());
	}

	@Test
	public void createEditCopyAndDelete() throws Exception {
		int logs = count("SELECT COUNT(*) FROM CHANGELOG");
		Product p = product("C1", new Object[] { price, new Double(100) });
		// Creating the product logs one row per attribute given, so name, erp code and price make
		// three.
		assertEquals(logs + 3, count("SELECT COUNT(*) FROM CHANGELOG"));
		assertEquals("e-C1", p.getLiteralValue(name).getValue(pi.getLanguages().getLanguage("en")));

		Map v = new HashMap();
		v.put(name, names("n-C1", "new name"));
		v.put(price, new Double(90));
		p.updateProduct(v, 1 << ProductInformer.VISIBILITY_ESHOP);
		// Old and new values are logged as the text of the doubles, so 100 and 90 appear as
		// '100.0' and '90.0'; the visibility row records 2, the mask passed as 1 <<
		// VISIBILITY_ESHOP.
		assertEquals(1, count("SELECT COUNT(*) FROM CHANGELOG WHERE LOG_PID = " + p.getId() + " AND LOG_ATT_OLD = '100.0' AND LOG_ATT_NEW = '90.0'"));
		assertEquals(1, count("SELECT COUNT(*) FROM CHANGELOG WHERE LOG_PID = " + p.getId() + " AND LOG_PVIS_NEW = 2"));
		p = ps.getProduct(p.getId());
		assertTrue(p.isVisible(ProductInformer.VISIBILITY_ESHOP));
		assertEquals("new name", p.getLiteralValue(name).getValue(pi.getLanguages().getLanguage("en")));

		ProductSet labels = ps.createProductSet("C-labels", true, new Date(), new Date(), null, new Integer(ProductSet.PS_LABELS));
		// The int array holds the ids of product sets the product is added to; here the labels set
		// then holds only p.
		p.updateProduct(new HashMap(), 0, new int[] { labels.getId() });
		assertEquals(Collections.singletonList(p), Arrays.asList(ps.getProductSet(labels.getId()).getProducts().toArray()));

		p.switchActive();
		assertFalse(ps.getProduct(p.getId()).isActive());

		Product q = product("C2");
		// With false, q takes p's price and erp code but keeps its own name, as the checks below
		// show.
		p.copyProductTo(Collections.singletonList(q), false);
		q = ps.getProduct(q.getId());
		assertEquals(90, q.getDoubleValue(price), 0);
		assertEquals("C1", q.getErpCode());
		assertEquals("n-C2", q.getName());

		q.delete();
		assertNull(ps.getProduct(q.getId()));
	}

	@Test
	public void editRefusals() throws Exception {
		Product p = product("R1");
		product("R2");
		// A LinkedHashMap keeps price ahead of name, so the price change is made before the null
		// English name makes the update fail.
		Map v = new LinkedHashMap();
		v.put(price, new Double(77));
		Map n = names("x", null);
		v.put(name, n);
		try {
			p.updateProduct(v);
			fail();
		} catch (LiteralWithNullValuesException expected) {
		}
		v.clear();
		v.put(erp, "R2");
		// Giving p an erp code that another product already has is accepted; the clash only shows
		// when products are looked up by that code.
		p.updateProduct(v);
		// the refused edit's change log went with its rollback
		assertEquals(0, count("SELECT COUNT(*) FROM CHANGELOG WHERE LOG_PID = " + p.getId() + " AND LOG_ATT_NEW = '77.0'"));
		try {
			ps.getProduct("R2");
			fail();
		} catch (DuplicateErpCodeException expected) {
		}
	}

	@Test
	public void productInCategory() throws Exception {
		Category c = pi.getCategories().createTopLevelCategory(0, names("k", "k"), false);
		boolean[] all = { true, true, true, true, true, true, true };
		// The attribute set gives price with every flag true; the refusal below shows that price
		// is then required for eshop visibility of products in this category.
		c.updateAttributeSet(Arrays.asList(new AttributeSetData[] { new AttributeSetData(price.getId(), true, all, false) }));
		Product p = product("K1");
		p.addToCategory(c);
		try {
			// Only the visibility changes here, and with no price set the update throws, listing
			// the missing attributes.
			p.updateProduct(1 << ProductInformer.VISIBILITY_ESHOP);
			fail();
		} catch (RequiredAttributesNotSetException expected) {
			assertEquals(Collections.singletonList(price), expected.getAttributes());
		}
		Map v = new HashMap();
		v.put(price, new Double(10));
		p.updateProduct(v, 1 << ProductInformer.VISIBILITY_ESHOP);
		// The category's C_VISIBILITY becomes 2, the eshop mask of the product that now belongs to
		// it.
		assertEquals(2, count("SELECT C_VISIBILITY FROM CATEGORIES WHERE C_ID = " + c.getId()));
	}

	@Test
	public void jpegUploadMakesVariants() throws Exception {
		Product p = product("B1");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		Map v = new HashMap();
		v.put(image, new BinaryData(Binary.IMAGE_JPEG, new ByteArrayInputStream(jpeg.toByteArray())));
		v.put(manual, new BinaryData(Binary.DOC_PDF, new ByteArrayInputStream("%PDF-1.4".getBytes())));
		p.updateProduct(v);
		// One stored image becomes eight rows, one for each variant listed below.
		assertEquals(8, count("SELECT COUNT(*) FROM BINARYVALUES WHERE BV_PRODUCT = " + p.getId() + " AND BV_ATTRIBUTE = " + image.getId()));

		Binary b = ps.getProduct(p.getId()).getBinary(image);
		// variant -> width x height of the 800x600 original
		int[][] sizes = { { 0, 800, 600 }, { 1, 400, 300 }, { 2, 90, 67 }, { 3, 180, 135 }, { 4, 106, 80 }, { 6, 108, 81 },
				{ 7, 198, 148 }, { 8, 90, 67 } };
		// The expected sizes keep the 4:3 ratio and drop fractions: width 90 gives 600 * 90 / 800
		// = 67.5, so 67, and height 80 gives 800 * 80 / 600 = 106.7, so 106.
		for (int i = 0; i < sizes.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			b.write(sizes[i][0], out);
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(sizes[i][1] + "x" + sizes[i][2], img.getWidth() + "x" + img.getHeight());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ps.getProduct(p.getId()).getBinary(manual).write(Binary.VARIANT_BINARY, out);
		assertEquals("%PDF-1.4", out.toString());
		try {
			// An image has no VARIANT_BINARY row, so asking for that variant throws
			// StoreException.
			b.write(Binary.VARIANT_BINARY, out);
			fail();
		} catch (StoreException expected) {
		}

		// a wide banner scales to a thumbnail at least one pixel high
		jpeg.reset();
		ImageIO.write(new BufferedImage(1000, 4, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
		v.clear();
		v.put(image, new BinaryData(Binary.IMAGE_JPEG, new ByteArrayInputStream(jpeg.toByteArray())));
		p.updateProduct(v);
		out.reset();
		ps.getProduct(p.getId()).getBinary(image).write(Binary.VARIANT_THUMBNAIL_SMALL, out);
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		// 4 * 90 / 1000 = 0.36 would truncate to 0 pixels, so the expected height is 1.
		assertEquals("90x1", thumb.getWidth() + "x" + thumb.getHeight());

		// a PDF in place of the image keeps only its own row
		v.put(image, new BinaryData(Binary.DOC_PDF, new ByteArrayInputStream("%PDF-1.4".getBytes())));
		p.updateProduct(v);
		// Replacing the image with a PDF removes the eight variant rows and leaves one.
		assertEquals(1, count("SELECT COUNT(*) FROM BINARYVALUES WHERE BV_PRODUCT = " + p.getId() + " AND BV_ATTRIBUTE = " + image.getId()));

		// an empty file field for a binary the product does not have changes nothing
		Product other = product("B2");
		v.clear();
		v.put(manual, null);
		v.put(rel, null);
		other.updateProduct(v);
		// Null values for a binary and for a related attribute that the product never had create
		// nothing.
		assertNull(ps.getProduct(other.getId()).getBinary(manual));
	}

	@Test
	public void extraImages() throws Exception {
		sql("INSERT INTO PLANS (PL_ID, PL_DESCRIPTION, PL_SHORTDESCRIPTION, PL_PRICE) VALUES (70, 'Plan X', 'PX', 10)");
		ExtraBinaryManager ebm = new ExtraBinaryManager(pi);
		// Extra images are keyed by an attribute id or a plan id, with the IMAGE_NOT_ constants
		// filling the unused key, and by a view scope.
		ebm.createBinary(new BinaryData("image/gif", new ByteArrayInputStream("attr".getBytes())), price.getId(),
				ExtraBinaryManager.IMAGE_NOT_MOBILEPLAN, ExtraBinaryManager.IMAGE_VIEW_SCOPE_ATTRIBUTE);
		ExtraBinary forPlan = ebm.createBinary(new BinaryData("image/gif", new ByteArrayInputStream("plan".getBytes())),
				ExtraBinaryManager.IMAGE_NOT_ATTRIBUTE, 70, ExtraBinaryManager.IMAGE_VIEW_SCOPE_ESHOP);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		price.getImage().write(out);
		assertEquals("attr", out.toString());
		// Plan 70, seeded above, is the plan found by its short description PX.
		MobilePlan plan = pi.getMobilePlansManager().getMobilePlanByShortDescription("PX");
		assertEquals(forPlan.getId(), plan.getEshopImage().getId());
		// The plan image was stored with eshop scope, so a lookup in mobile-plan scope finds
		// nothing.
		assertNull(ebm.getMobilePlanBinary(70, ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN));

		// update moves the image to mobile-plan scope and replaces its data, after which that
		// lookup finds it.
		forPlan.update(ExtraBinaryManager.IMAGE_NOT_ATTRIBUTE, 70, ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN,
				new BinaryData("image/gif", new ByteArrayInputStream("plan2".getBytes())));
		out.reset();
		ebm.getMobilePlanBinary(70, ExtraBinaryManager.IMAGE_VIEW_SCOPE_MOBILEPLAN).write(out);
		assertEquals("plan2", out.toString());
		forPlan.delete();
		assertNull(ebm.getBinary(forPlan.getId()));
	}

	@Test
	public void relatedBothWays() throws Exception {
		Product a = product("P1"), b = product("P2"), c = product("P3"), d = product("P4");
		// With true the link is written both ways, so b and c each list a.
		a.doAddRelatedProducts(rel, ids(b, c), true);
		assertArrayEquals(ids(b, c), related(a));
		assertArrayEquals(new int[] { a.getId() }, related(b));
		assertArrayEquals(new int[] { a.getId() }, related(c));
		a = ps.getProduct(a.getId());
		// Removing with true also drops a from c's set, which leaves c empty.
		a.doRemoveRelatedProducts(rel, new int[] { c.getId() }, true);
		assertArrayEquals(new int[] { b.getId() }, related(a));
		assertArrayEquals(new int[0], related(c));

		// d has no related set: it gets a's list {b} and a, never itself
		a = ps.getProduct(a.getId());
		// With false only a gains d; d's own set is filled by the copy below.
		a.doAddRelatedProducts(rel, new int[] { d.getId() }, false);
		a.copyProductSetFromOneProductToOthers(new int[] { d.getId() }, false);
		assertArrayEquals(new int[] { b.getId() }, related(d));

		// insertRelatedProducts adds c to a and skips b, which a has already
		HashMap m = new HashMap();
		m.put(ps.getProduct(a.getId()), new HashSet(Arrays.asList(new Integer[] { new Integer(b.getId()), new Integer(c.getId()) })));
		assertTrue(ps.insertRelatedProducts(m).isEmpty());
		// a now has three rows: b, d and the newly added c.
		assertEquals(3, count("SELECT COUNT(*) FROM TMP_RELATED WHERE PROD1 = " + a.getId()));
	}

	@Test
	public void namedProductSets() throws Exception {
		Product a = product("S1"), b = product("S2");
		Date d = new Date();
		ProductSet set = ps.createProductSet("Export list", true, d, d, new int[] { a.getId() }, new Integer(ProductSet.PS_EXPORT));
		assertEquals(1, ps.getNamedProductSets(true, new Integer(ProductSet.PS_EXPORT)).size());
		// The third argument is a set id to ignore, so the name counts as taken for 0 but not when
		// the set itself is excluded.
		assertEquals(Boolean.TRUE, ps.checkProductSetExists("Export list", ProductSet.PS_EXPORT, 0));
		assertEquals(Boolean.FALSE, ps.checkProductSetExists("Export list", ProductSet.PS_EXPORT, set.getId()));
		ps.updateProductSetItems(set.getId(), ids(a, b));
		set = ps.getProductSet(set.getId());
		assertTrue(set.containsProduct(b.getId()));
		set.updateProductSet("Old list", false, d, d);
		// Marking the set inactive drops it from the list of active export sets.
		assertEquals(0, ps.getNamedProductSets(true, new Integer(ProductSet.PS_EXPORT)).size());
		// a product deleted meanwhile fails the items; the rolled-back details stay as stored
		Product gone = product("S3");
		gone.delete();
		try {
			set.updateProductSet("New list", true, d, d, ids(a, gone));
			fail();
		} catch (StoreException e) {
		}
		assertEquals("Old list", set.getDescription());
		assertFalse(set.isActive());
		set.delete();
		assertNull(ps.getProductSet(set.getId()));
	}

	@Test
	public void sharedLookupLiteral() throws Exception {
		Attribute colour = pi.getAttributes().createAttribute("colour", 2, true, false, names("colour", "colour"));
		Product a = product("K1", new Object[] { colour, names("Black", "Black") });
		product("K2", new Object[] { colour, names("Black", "Black") });
		Map red = new HashMap();
		red.put(colour, names("Red", "Red"));
		a.updateProduct(red);
		product("K3").updateProduct(red);
		// Black stays for K2 and Red is stored once although two products use it, so the shared
		// lookup holds two values.
		assertEquals(2, colour.getLookupValues().size());
	}

	@Test
	public void pricesVatAndLoans() throws Exception {
		sql("INSERT INTO VATCODES (VC_COMPID, VC_PRODVAT, VC_CUSTVAT, VC_VALUE) VALUES ('G', 'V13', 'S1', 13)");
		sql("INSERT INTO LOANS VALUES (36, 'bank', 1.2, '5%', '6%')");
		sql("INSERT INTO COSMOTE_LOANS VALUES (12, 1, 1.0, '1%', '2%')");
		sql("INSERT INTO COSMOTE_LOANS VALUES (6, 1, 1.0, '1%', '2%')");
		Product p = product("V1", new Object[] { price, new Double(1000), vat, "V13" });
		// The VATCODES row gives 13% to customer code S1; S9 has no row and gets the factor 1.23.
		assertEquals(1.13, p.calcVat("S1"), 1e-9);
		assertEquals(1.23, p.calcVat("S9"), 1e-9);
		assertEquals(1.13, ps.calcVat(p.getId(), "S1"), 1e-9);
		assertEquals(1.13, ps.calcVat2(p.getId(), "S1", "V13"), 1e-9);
		// The retail price is the price times the factor: 1000 * 1.13 = 1130 and 1000 * 1.23 =
		// 1230.
		assertEquals(1130, p.getRetailPrice("S1").doubleValue(), 1e-9);
		assertEquals(1230, p.getRetailPrice("S9").doubleValue(), 1e-9);
		// only the vatCode attribute's value counts, not another text that matches a VAT code
		sql("INSERT INTO VATCODES (VC_COMPID, VC_PRODVAT, VC_CUSTVAT, VC_VALUE) VALUES ('G', 'V24', 'S2', 24)");
		Map s = new HashMap();
		s.put(stock, "V24");
		p.updateProduct(s);
		assertEquals(1.23, ps.calcVat(p.getId(), "S2"), 1e-9);
		// With no customer code the factor 1.23 applies, and 1230 is formatted with a dot for
		// thousands and a euro sign.
		assertEquals("1.230 \u20AC", p.getFormattedRetailPrice());
		assertEquals("1.130", p.getFormattedRetailVatInclPrice("S1"));

		// 1000 * 1.23 = 1230 > 120: 36 payments of 1.2 * 1230 / 36
		Loan l = p.getLoanWithDefaultVat();
		assertEquals(36, l.getPayments());
		assertEquals(41.0, l.getPaymentAmount(), 1e-9);
		assertEquals(41.0, ps.getLoan(100, 3, 0, 1.23).getPaymentAmount(), 1e-9);
		assertNull(ps.getLoan(40, 0, 0, 1.23));
		// 50 * 1.24 = 62: 12 months give 5.17, months without a row keep it, 6 months give 10.33
		l = ps.getCosmoteLoan(50, 0, 0, 1.24, -1);
		assertEquals(6, l.getPayments());
		assertEquals(10.33, l.getPaymentAmount(), 1e-9);

		// plans: an unset plan price is no price, not a free plan
		sql("INSERT INTO PLANS (PL_ID, PL_DESCRIPTION, PL_SHORTDESCRIPTION, PL_PRICE) VALUES (71, 'Plan Y', 'PY', 10)");
		Map v = new HashMap();
		v.put(plan1, "PY");
		v.put(plan2, "PY");
		v.put(planPrice1, new Double(0));
		p.updateProduct(v);
		p = ps.getProduct(p.getId());
		// With only one plan price set, the product is not treated as having plans, and the unset
		// price is neither free nor formatted.
		assertFalse(p.hasCosmotePlans());
		assertFalse(p.isFreePlan(planPrice2));
		assertNull(p.getFormattedPlanPrice(planPrice2));
		v.put(planPrice2, new Double(5));
		p.updateProduct(v);
		p = ps.getProduct(p.getId());
		assertTrue(p.hasCosmotePlans());
		// Once both prices are set, a price of 0 counts as a free plan and 5 is formatted with no
		// decimals.
		assertTrue(p.isFreePlan(planPrice1));
		assertEquals("5", p.getFormattedPlanPrice(planPrice2));

		sql("INSERT INTO G_PHONE_TARIFS (PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE) VALUES ('cosmote', 'V1', 'T20', '9', 20)");
		sql("INSERT INTO G_PHONE_TARIFS (PROVIDER, PHONE_ID, TARIF, PAGIO, PRICE) VALUES ('cosmote', 'V1', 'T15', '9', 15)");
		// Both tariffs belong to phone V1, the product's erp code, and the cheaper one, T15 at 15,
		// is the one returned for cosmote.
		assertEquals("T15", ((PhoneTarif) p.getTarifsbyPhoneId().get("cosmote")).getTarif());
	}

	@Test
	public void bulkUpdates() throws Exception {
		Product n = product("U1", new Object[] { stock, "N", stockDate, "2020-01-01" });
		Product y = product("U2", new Object[] { stock, "Y", stockDate, "2020-01-02" });
		// Only the product with stock N loses its availability date, which becomes a single space;
		// the Y product keeps its date.
		ps.resetAvailabilityDate();
		assertEquals(" ", ps.getProduct(n.getId()).getTextValue(stockDate));
		assertEquals("2020-01-02", ps.getProduct(y.getId()).getTextValue(stockDate));
		// Every stock value Y becomes F.
		ps.updateAvailabilityAttributeValuesForAllProducts("F", "Y");
		assertEquals("F", ps.getProduct(y.getId()).getTextValue(stock));
		ps.deleteAvailabilityAttributeValues(Arrays.asList(new String[] { "N" }));
		// The product with stock N loses the value entirely, so it reads null.
		assertNull(ps.getProduct(n.getId()).getTextValue(stock));
		ps.deleteAttributeValuesForAllProducts(stockDate);
		assertEquals(0, count("SELECT COUNT(*) FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = " + stockDate.getId()));

		List both = Arrays.asList(new Integer[] { new Integer(n.getId()), new Integer(y.getId()) });
		// Both calls return the number of products changed, which is two each time.
		assertEquals(2, ps.deactivateProducts(both));
		assertFalse(ps.getProduct(y.getId()).isActive());
		assertEquals(2, ps.activateProducts(both));
		assertTrue(ps.getProduct(y.getId()).isActive());
	}

	@Test
	public void fixRelationsMakesLinksTwoWay() throws Exception {
		Product a = product("F1"), b = product("F2");
		a.doAddRelatedProducts(rel, new int[] { b.getId() }, false);
		// a deleted product's links (f to g, e to f) go with it and stop no run
		Product e = product("F3"), f = product("F4"), g = product("F5");
		f.doAddRelatedProducts(rel, new int[] { g.getId() }, false);
		e.doAddRelatedProducts(rel, new int[] { f.getId() }, false);
		f.delete();
		// a was linked to b one way only, so b has no related products yet.
		assertArrayEquals(new int[0], related(b));
		FixRelations.main(new String[0]);
		// FixRelations adds the missing reverse link from b to a.
		assertArrayEquals(new int[] { a.getId() }, related(b));
		assertArrayEquals(new int[0], related(e));
	}
}

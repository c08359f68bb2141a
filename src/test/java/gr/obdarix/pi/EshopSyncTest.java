/*
 * Copies a catalogue built in the PI schema into the e-shop schema and checks what arrives.
 * Helpers open the PI side through a data source that opens a new driver connection on every call,
 * create attributes on demand, create products with a name, a price and an ERP code, and run a
 * full sync with a reference product. The full-sync test checks products, categories, images,
 * plans, stores and users after a first run, then checks that edits travel on a second run without
 * duplicating images or attribute-set names, and that a hidden reference product is refused and
 * logged. The partial test syncs one category and one product directly.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Test;

/** The catalogue copied from the PI database (schema PIDB, reached as @PIDB) into the e-shop's. */
public class EshopSyncTest {

	/**
	 * A bit mask with only the e-shop visibility bit set, passed wherever products take their
	 * visibility flags.
	 */
	static final int ESHOP = 1 << ProductInformer.VISIBILITY_ESHOP;

	/** The PI side: the same stand-in database, schema PIDB; unpooled, as the BLOB writes cast to the driver's types. */
	static ProductInformer pidb() throws Exception {
		// Overriding getConnection bypasses the pool, so every call opens its own connection to
		// the PIDB schema.
		return new ProductInformer(new BasicDataSource() {
			public Connection getConnection() throws SQLException {
				return DriverManager.getConnection("jdbc:oraclestub:mem:pi;SCHEMA=PIDB");
			}
		});
	}

	static Map el(ProductInformer pi, String s) throws Exception {
		// A single-entry map from the Greek language to the text, the form the catalogue calls
		// take for localized names.
		return Collections.singletonMap(pi.getLanguages().getLanguage("el"), s);
	}

	static Attribute att(ProductInformer pi, String name, int type) throws Exception {
		// Looks the attribute up first, so calls across products and tests reuse one attribute per
		// name instead of creating another.
		Attribute a = pi.getAttributes().getAttribute(name);
		return a != null ? a : pi.getAttributes().createAttribute(name, type, false, false, el(pi, name));
	}

	static Product product(ProductInformer pi, String name, double price, int visibility, Category c) throws Exception {
		Map v = new HashMap();
		v.put(att(pi, "name", Attributes.LITERAL_TYPE_ID), el(pi, name));
		v.put(att(pi, "price", Attributes.NUMBER_TYPE_ID), new Double(price));
		// The ERP code is "E-" plus the name, for example "E-Alpha" for Alpha.
		v.put(att(pi, "erpCode", Attributes.TEXT_TYPE_ID), "E-" + name);
		Product p = pi.getProducts().createProduct(v, visibility);
		p.addToCategory(c);
		return p;
	}

	/**
	 * Reads the first column of the first row, so the query must return a row, as a plain COUNT(*)
	 * does.
	 */
	static int count(ProductInformer pi, String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	static void sync(Product reference) throws Exception {
		Properties props = new Properties();
		// The reference product goes in as a one-element list under REFERENCE_PRODUCT.
		props.put("REFERENCE_PRODUCT", Collections.singletonList(reference));
		ProductInformer shop = new ProductInformer("root", "root");
		// The manager is started and its connection released before the process is built, and the
		// assertions after each sync rely on the copy having finished when the constructor
		// returns.
		new SyncEshopManager(shop).start("root", 1);
		shop.releaseConnection();
		new SyncEshopProcess(1, props);
	}

	@Test
	public void fullSync() throws Exception {
		ProductInformer pi = pidb();
		Category phones = pi.getCategories().createTopLevelCategory(0, el(pi, "Phones"), false);
		Category smart = phones.createChildCategory(0, el(pi, "Smart"), false);
		Product a = product(pi, "Alpha", 100, ESHOP, smart);
		Product b = product(pi, "Beta", 200, ESHOP, phones);
		// Gives Phones an attribute set titled Group that holds price; after the second sync
		// exactly one Group literal must exist.
		phones.updateAttributeSet(null, Collections.singletonList(new AttributeSetData(att(pi, "price", Attributes.NUMBER_TYPE_ID).getId(), false, null, false)), null, el(pi, "Group"), 1);
		// Only the intranet bit is set, so the sync must not copy Gamma.
		Product hidden = product(pi, "Gamma", 300, 1 << ProductInformer.VISIBILITY_INTRANET, smart);
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", jpeg);
		a.updateProduct(Collections.singletonMap(att(pi, "image", Attributes.BINARY_TYPE_ID),
				new BinaryData(Binary.IMAGE_JPEG, new ByteArrayInputStream(jpeg.toByteArray()))));
		MobilePlan plan = pi.getMobilePlansManager().insertPlan("Plan 1", "P1", 10, true, true, true, false, 1);
		new ExtraBinaryManager(pi).createBinary(new BinaryData(Binary.IMAGE_JPEG, new ByteArrayInputStream(jpeg.toByteArray())), -1, plan.getId(), 0);
		pi.getStores().createStore("C1", "G1", "K1", "Shop 1", null, "Street 1", "10431", null, null, null, "pw", false, true, "s1@shops.example", null, null, null);
		User clerk = pi.getSecurity().createUser("clerk", "pw", null, pi.getLanguages().getLanguage("el"), null, null, null, 10, Collections.EMPTY_LIST);

		sync(a);
		ProductInformer shop = new ProductInformer("root", "root");
		// One log row with result 1 marks the successful run.
		assertEquals(1, count(shop, "SELECT COUNT(*) FROM ESHOP_SYNC_LOG WHERE ESL_SYNC_RESULT = 1"));
		assertEquals("Alpha", shop.getProducts().getProduct(a.getId()).getName());
		assertEquals(200, shop.getProducts().getProduct(b.getId()).getDoubleValue(shop.getAttributes().getAttribute("price")), 0);
		assertNull(shop.getProducts().getProduct(hidden.getId()));
		assertNotNull(shop.getProducts().getProduct(a.getId()).getBinary(shop.getAttributes().getAttribute("image")));
		assertEquals("Smart", shop.getCategories().getCategory(smart.getId()).getName());
		assertEquals("P1", shop.getMobilePlansManager().getPlanById(plan.getId()).getShortDescription());
		// One row in ATTRIBUTEIMAGES; the same count after the second sync shows a re-sync adds
		// none.
		assertEquals(1, count(shop, "SELECT COUNT(*) FROM ATTRIBUTEIMAGES"));
		assertEquals("Street 1", shop.getEshop().getShop("G1").getAddress());
		assertEquals("clerk", shop.getSecurity().getUser(clerk.getId()).getName());
		shop.releaseConnection();

		// an edit on the PI side is carried by the next sync
		Map v = new HashMap();
		v.put(pi.getAttributes().getAttribute("price"), new Double(150));
		pi.getProducts().getProduct(a.getId()).updateProduct(v);
		// Renames the category and sets its default label to 3, both of which the second sync must
		// carry over.
		smart.updateCategory(el(pi, "Smartphones"), smart.getOrder(), false, 3, 0);
		sync(a);
		shop = new ProductInformer("root", "root");
		assertEquals(150, shop.getProducts().getProduct(a.getId()).getDoubleValue(shop.getAttributes().getAttribute("price")), 0);
		assertEquals("Smartphones", shop.getCategories().getCategory(smart.getId()).getName());
		assertEquals(3, shop.getCategories().getCategory(smart.getId()).getDefLabel());
		assertEquals(1, count(shop, "SELECT COUNT(*) FROM ATTRIBUTEIMAGES"));
		assertEquals(1, count(shop, "SELECT COUNT(*) FROM LITERALVALS WHERE LV_VALUE = 'Group'"));
		shop.releaseConnection();

		// a reference product not visible in the e-shop: refused, logged as failed
		pi.getProducts().getProduct(b.getId()).updateProduct(0);
		try {
			sync(b);
			fail();
		} catch (ReferenceProductNotVisibleException expected) {
		}
		shop = new ProductInformer("root", "root");
		assertEquals(1, count(shop, "SELECT COUNT(*) FROM ESHOP_SYNC_LOG WHERE ESL_SYNC_RESULT = 0 AND ESL_MESSAGE IS NOT NULL"));
		// The refused sync leaves in place the copy of b made by the first run.
		assertNotNull(shop.getProducts().getProduct(b.getId()));
	}

	@Test
	public void partialSyncs() throws Exception {
		ProductInformer pi = pidb();
		Category c = pi.getCategories().createTopLevelCategory(0, el(pi, "Tablets"), false);
		Product t = product(pi, "Tab", 50, ESHOP, c);
		Eshop shop = new ProductInformer("root", "root").getEshop();
		assertEquals("Tablets", shop.syncCategory(c.getId()).getName());
		assertEquals("Tab", shop.syncProduct(t.getId()).getName());
		pi.getProducts().getProduct(t.getId()).updateProduct(0);
		// Once its visibility is cleared, the product syncs to null instead of a copy.
		assertNull(shop.syncProduct(t.getId()));
	}
}

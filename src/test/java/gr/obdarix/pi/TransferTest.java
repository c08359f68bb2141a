/*
 * Checks the CDSS-to-PI migration end to end. The test creates and commits the PI attributes
 * Transfer needs, then fills a CDSS database with categories, attributes, products, users, page
 * rights, label groups, post codes and GPHONE columns. It drops a product image into the upload
 * folder and runs Transfer.main. A fresh ProductInformer then reads the result back. The helpers
 * source and count are also used by TransferGphoneTest.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Transfer.main: the old catalogue database (CDSS) into PI. */
public class TransferTest {

	/** Runs the statements (separated by ';') in the old database named by the key of the test migration.properties. */
	static Properties source(String key, String sql) throws Exception {
		// Each call reloads migration.properties from the test classpath and returns it, so
		// callers can read other keys such as upload.dir. The SQL is split on every ';', so no
		// statement may hold a semicolon inside a string literal. JDBC connections start in
		// auto-commit mode, so each statement is committed as it runs, before the migration
		// starts.
		Properties p = new Properties();
		p.load(TransferTest.class.getResourceAsStream("migration.properties"));
		Connection c = DriverManager.getConnection(p.getProperty(key));
		Statement st = c.createStatement();
		String[] s = sql.split(";");
		for (int i = 0; i < s.length; i++) {
			st.execute(s[i]);
		}
		return p;
	}

	/**
	 * Returns the first column of the first row, which suits COUNT(*) queries because they always
	 * give exactly one row. It reads through pi's own connection, so it also sees that
	 * connection's uncommitted changes.
	 */
	static int count(ProductInformer pi, String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void transfer() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Map n = new HashMap();
		n.put(pi.getLanguages().getLanguage("el"), "x");
		// the attributes Transfer expects in PI; erpCode third, as Products finds it by id 3
		String[] atts = {"name", "related", "erpCode", "image"};
		int[] types = {2, 7, 1, 8};
		for (int i = 0; i < atts.length; i++) {
			pi.getAttributes().createAttribute(atts[i], types[i], false, false, n);
		}
		// Committed so the attributes exist outside this connection before Transfer runs.
		pi.commitConnection();
		// Category ids are dotted codes: 001.000.000 is a top category, 001.001.000 its child and
		// 001.001.001 a grandchild, the tree the asserts walk as Phones / Mobile / Smart.
		// 002.000.000 is listed in categorieswithstaticcontent, so News is expected to be static.
		// Old attribute 6, color, has no PI attribute yet, and the test later expects to find one
		// named color.
		Properties p = source("cdss.jdbc.url",
				"CREATE TABLE AttributeNames (idAttribute INT, AttributeName VARCHAR(50), litString VARCHAR(50), idType INT);"
				+ "CREATE TABLE attributes (idattribute INT, attributeName VARCHAR(50), attributeFlags INT);"
				+ "INSERT INTO AttributeNames VALUES (1, 'name', 'Name', 41), (2, 'related', 'Rel', 43), (5, 'as400code', 'Code', 41), (6, 'color', 'Colour', 41);"
				+ "INSERT INTO attributes VALUES (1, 'name', 4), (2, 'related', 0), (5, 'as400code', 4), (6, 'color', 4);"
				+ "CREATE TABLE categorynames (idCategory VARCHAR(11), litString VARCHAR(50));"
				+ "CREATE TABLE categorieswithstaticcontent (idCategory VARCHAR(11));"
				+ "INSERT INTO categorynames VALUES ('001.000.000', 'Phones'), ('001.001.000', 'Mobile'), ('001.001.001', 'Smart'), ('002.000.000', 'News');"
				+ "INSERT INTO categorieswithstaticcontent VALUES ('002.000.000');"
				+ "CREATE TABLE categoryattributes (idcategory VARCHAR(11), idattribute INT, where2show INT, required INT, dispOrder INT);"
				+ "INSERT INTO categoryattributes VALUES ('001.001.001', 1, 1, 1, 1), ('001.001.001', 5, 1, 1, 2), ('001.001.001', 6, 3, 0, 3);"
				+ "CREATE TABLE categorylabels (idCategory VARCHAR(11), idLabel INT, attributes VARCHAR(50));"
				+ "CREATE TABLE as400categs (idCategory VARCHAR(11), as400categ VARCHAR(20));"
				+ "INSERT INTO as400categs VALUES ('001.001.001', 'ERP1');"
				+ "CREATE TABLE products (idproduct INT, idcategory VARCHAR(11), whereused INT);"
				+ "CREATE TABLE productvalues (idproduct INT, idattribute INT, val VARCHAR(50));"
				+ "INSERT INTO products VALUES (10, '001.001.001', 1), (11, '001.001.001', 0);"
				+ "INSERT INTO productvalues VALUES (10, 1, 'Phone A'), (10, 5, '1000001'), (10, 6, 'black'), (10, 2, '11'), (11, 1, 'Phone B'), (11, 5, '1000002');"
				+ "CREATE TABLE usercategories (idUserCategory INT, categoryName VARCHAR(20));"
				+ "CREATE TABLE pages (idpages INT, pageview VARCHAR(80));"
				+ "CREATE TABLE grouprights (idusercategory INT, idpages INT);"
				+ "INSERT INTO usercategories VALUES (1, 'admin'), (2, 'sales');"
				+ "INSERT INTO pages VALUES (1, 'index.jsp'), (2, 'showProducts.jsp?idCategory=001.001.001');"
				+ "INSERT INTO grouprights VALUES (2, 1), (2, 2);"
				+ "CREATE TABLE USERS (username VARCHAR(20), password VARCHAR(20), expireDate DATE, name VARCHAR(20), surname VARCHAR(20),"
				+ " email VARCHAR(20), phone VARCHAR(20), recordshown INT, idUserCategory INT);"
				+ "INSERT INTO USERS VALUES ('jane', 'pw', DATEADD(DAY, 30, CURRENT_DATE), 'Jane', 'Doe', 'j@x', '1', 10, 2), ('demo', 'd', NULL, 'D', 'D', '', '', 10, 2);"
				+ "CREATE TABLE labelgroups (idlabelgroup INT, Literal VARCHAR(20), status INT, kagemStartDate DATE, kagemEndDate DATE);"
				+ "CREATE TABLE labelgroupproducts (idlabelgroup INT, idERP VARCHAR(20));"
				+ "INSERT INTO labelgroups VALUES (7, 'Offers', 1, CURRENT_DATE, CURRENT_DATE);"
				+ "INSERT INTO labelgroupproducts VALUES (7, '1000002'), (7, '9999999');"
				+ "CREATE TABLE citytk (tk VARCHAR(5), city VARCHAR(20), nomos VARCHAR(20));"
				+ "INSERT INTO citytk VALUES ('10431', 'Athens', 'Attica');"
				+ "CREATE TABLE GPHONE (idAttribute INT, colName VARCHAR(20), COLNUM INT);"
				+ "INSERT INTO GPHONE VALUES (6, 'COLOR', 1), (5, 'CODE', 2)");
		// The jpg is named after ERP code 1000001, the code of old product 10, and getBinary later
		// expects that product to carry it as its image.
		File up = new File(p.getProperty("upload.dir"));
		up.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(up, "1000001.jpg"));

		Transfer.main(new String[0]);

		// A new informer, so the asserts read what Transfer stored rather than anything held by
		// the instance used before the run.
		pi = new ProductInformer("root", "root");
		Categories cs = pi.getCategories();
		Category phones = (Category) cs.getCategories().get(0);
		Category news = (Category) cs.getCategories().get(1);
		assertEquals("Phones", phones.getName());
		assertFalse(phones.isStatic());
		assertTrue(news.isStatic());
		Category smart = (Category) ((Category) phones.getChildCategories().get(0)).getChildCategories().get(0);
		assertEquals("Phones / Mobile / Smart", smart.getFullName());
		// Old products 10 and 11 both belong to 001.001.001.
		assertEquals(2, smart.getProducts().size());
		assertEquals("[ERP1]", smart.getErpCategories().toString());
		// Three attributes, one for each categoryattributes row of 001.001.001: name, as400code
		// and color.
		assertEquals(3, smart.getAttributeSet().getAttributes().size());
		Product a = pi.getProducts().getProduct("1000001");
		Attribute color = pi.getAttributes().getAttribute("color");
		assertEquals("black", a.getLiteralValue(color).getValue(pi.getLanguages().getLanguage("el")));
		assertNotNull(a.getBinary(pi.getAttributes().getAttribute("image")));
		// Product 10 has related value '11', which points at product 11 and gives one row.
		assertEquals(1, count(pi, "SELECT COUNT(*) FROM TMP_RELATED"));
		assertEquals(1, count(pi, "SELECT COUNT(*) FROM POSTCODES WHERE PC_CITY = 'Athens'"));
		// One row for each of the two GPHONE source rows.
		assertEquals(2, count(pi, "SELECT COUNT(*) FROM GPHONEATTRIBUTES"));
		// Of the label group's two ERP codes only 1000002 belongs to a product, so one product
		// joins the Offers set.
		assertEquals(1, count(pi, "SELECT COUNT(*) FROM PSPRODUCTS JOIN PRODUCTSETS ON PP_PRODUCTSET = PS_ID WHERE PS_DESCRIPTION = 'Offers'"));
		// the old user logs in, in the group of its old user category, with its page rights
		User jane = new ProductInformer("jane", "pw").getUser();
		assertEquals("sales", ((Group) jane.getGroups().get(0)).getName());
		assertTrue(jane.hasRight("adminAccess"));
		// User category 2 has rights to pages 1 and 2, and page 2's URL names category
		// 001.001.001, the category this right is checked on.
		assertTrue(jane.hasCategoryRight("editProduct", smart));
	}
}

/*
 * Checks that the GPHONE migration copies the old phone data into the GPHONE schema and maps old
 * attribute and product ids to the new ones. The test first builds the target side: the
 * attributes, and one product with ERP code 1000001. It commits them so that the rows are visible
 * outside this connection. It then fills the CDSS and old GPHONE source databases, runs the
 * migration and counts the rows that land in the GPHONE schema.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** TransferGphone.main: the old GPHONE database into the new one (the GPHONE schema). */
public class TransferGphoneTest {

	@Test
	public void transferGphone() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Map n = new HashMap();
		n.put(pi.getLanguages().getLanguage("el"), "x");
		Attributes as = pi.getAttributes();
		as.createAttribute("name", 2, false, false, n);
		as.createAttribute("related", 7, false, false, n);
		Attribute erp = as.createAttribute("erpCode", 1, false, false, n);
		Attribute descr = as.createAttribute("description", 2, false, false, n);
		Map v = new HashMap();
		v.put(erp, "1000001");
		int phone = pi.getProducts().createProduct(v, 0).getId();
		pi.commitConnection();
		// CDSS links the old ids to the new side. Old attribute 5 is named as400code and 9 is
		// named Description_1, which the asserts expect to become erpCode and description. Old
		// product 10 carries AS400 code 1000001, the ERP code of the product created above.
		TransferTest.source("cdss.jdbc.url", "CREATE TABLE AttributeNames (idAttribute INT, AttributeName VARCHAR(50));"
				+ "INSERT INTO AttributeNames VALUES (5, 'as400code'), (9, 'Description_1');"
				+ "CREATE TABLE PRODUCTSCATEGORIES (IDPRODUCT INT, AS400 VARCHAR(7));"
				+ "INSERT INTO PRODUCTSCATEGORIES VALUES (10, '1000001')");
		TransferTest.source("old_gphone.jdbc.url", "CREATE TABLE G_PHONE_ATTRIBUTES (IDATTRIBUTE NUMBER, DESCRIPTION VARCHAR2(50));"
				+ "INSERT INTO G_PHONE_ATTRIBUTES VALUES (5, 'code'), (9, 'text');"
				+ "CREATE TABLE USERS (USERNAME VARCHAR2(20), PASSWORD VARCHAR2(20), FULL_NAME VARCHAR2(20), IS_ADMIN NUMBER, UPDATED DATE, ACTIVE NUMBER);"
				+ "INSERT INTO USERS VALUES ('gp', 'pw', 'G P', 1, SYSDATE, 1);"
				+ "CREATE TABLE G_PHONE_SERVICES_MANUALS (SERVICE_ID NUMBER, PRODUCT_ID NUMBER, MANUAL VARCHAR2(50));"
				+ "INSERT INTO G_PHONE_SERVICES_MANUALS VALUES (3, 10, 'manual.pdf'), (4, 99, 'lost.pdf');"
				+ "CREATE TABLE G_PHONE_TARIFS (PROVIDER VARCHAR2(20), PHONE_ID VARCHAR2(7), TARIF VARCHAR2(20), PAGIO VARCHAR2(20), PRICE NUMBER);"
				+ "INSERT INTO G_PHONE_TARIFS VALUES ('cosmote', '1000001', 'Plan 1', '20', 99), ('cosmote', '1000001', 'Plan 2', '30', 49)");

		TransferGphone.main(new String[0]);

		// Both tariff rows share the same provider and phone, and both are expected to arrive.
		assertEquals(2, TransferTest.count(pi, "SELECT COUNT(*) FROM GPHONE.G_PHONE_TARIFS WHERE PHONE_ID = '1000001' AND PROVIDER = 'cosmote'"));
		// attribute comments under the new ids of the renamed attributes, manuals under the new product id
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM GPHONE.G_PHONE_ATTRIBUTES WHERE IDATTRIBUTE = " + descr.getId() + " AND DESCRIPTION = 'text'"));
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM GPHONE.G_PHONE_ATTRIBUTES WHERE IDATTRIBUTE = " + erp.getId()));
		// One manual, not two: old product 99 has no PRODUCTSCATEGORIES row, so its manual has no
		// new product id to go under.
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM GPHONE.G_PHONE_SERVICES_MANUALS WHERE PRODUCT_ID = " + phone));
		assertEquals(1, TransferTest.count(pi, "SELECT COUNT(*) FROM GPHONE.USERS WHERE USERNAME = 'gp'"));
	}
}

/*
 * Takes a mobile price grid from an Excel sheet into the database. The sheet is built in memory
 * with POI and parsed by MobilePlansExcelImporter. Its result is staged with prepareTempTables for
 * a time three seconds ahead, and a Quartz job applies it; the test waits for that job by polling
 * the import log status. The expected outcome is new plan prices, one tariff row per phone and
 * plan, and the minimum plan and price attributes of each product.
 */
package gr.obdarix.pi.plans;

import static org.junit.Assert.*;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.Attributes;
import gr.obdarix.pi.ImportExcelLog;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.importers.MobilePlansExcelImporter;
import gr.obdarix.pi.importers.importErrorVO;
import gr.obdarix.pi.managers.MobilePlansManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/** The price-grid import: parse, stage, the Quartz job, the import log. */
public class PriceImportTest {

	/**
	 * Writes one sheet row: String cells as text and Double cells as numbers, while null leaves
	 * the cell out so it stays blank.
	 */
	private static void row(HSSFSheet s, int r, Object[] cells) {
		HSSFRow row = s.createRow(r);
		for (short c = 0; c < cells.length; c++) {
			if (cells[c] instanceof String)
				row.createCell(c).setCellValue((String) cells[c]);
			else if (cells[c] != null)
				row.createCell(c).setCellValue(((Double) cells[c]).doubleValue());
		}
	}

	/**
	 * Flattens a result set: columns are joined by a space and each row ends with ';', so one row
	 * with status 5 gives "5;". SQL NULL comes out as "null".
	 */
	private static String rows(ProductInformer pi, String sql) throws Exception {
		ResultSet rs = pi.getConnection().createStatement().executeQuery(sql);
		StringBuffer sb = new StringBuffer();
		while (rs.next())
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				sb.append(rs.getString(i)).append(i == rs.getMetaData().getColumnCount() ? ";" : " ");
		return sb.toString();
	}

	@Test
	public void gridImportedAndAppliedByTheQuartzJob() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Attributes at = pi.getAttributes();
		// Products look ERP codes up by attribute id 3: erpCode is made third
		at.createAttribute("a1", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		at.createAttribute("a2", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		Attribute erp = at.createAttribute("erpCode", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		at.createAttribute("minimumPlan", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		at.createAttribute("minimumPrice", Attributes.NUMBER_TYPE_ID, false, false, new HashMap());
		Map v = new HashMap();
		v.put(erp, "X1");
		pi.getProducts().createProduct(v, 0);
		v.put(erp, "Y1");
		pi.getProducts().createProduct(v, 0);
		MobilePlansManager mpm = pi.getMobilePlansManager();
		mpm.insertPlan("Plan 1", "P1", 0, true, true, false, false, 1);
		mpm.insertPlan("Plan 2", "P2", 0, true, true, false, false, 2);
		pi.getSpecialPlansManager().insertSpecialPlan(1, "P1,P2", 0, null, null, null, "G-Labels", 1);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet();
		// Excel stores a row's last column + 1, POI 3.0.2 the last column: a trailing cell evens that
		row(s, 0, new Object[] { null, "P1", "P2", "" });
		row(s, 1, new Object[] { null, new Double(21), new Double(31) });
		row(s, 2, new Object[] { "X1", new Double(100), new Double(80) });
		// Writing at index 4 leaves row 3 empty. The text "bad" sits where a number is expected,
		// and that is the error asserted below, shown 1-based as row 5, column 2.
		row(s, 4, new Object[] { "Y1", "bad", new Double(60) });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		MobilePlansExcelImporter im = new MobilePlansExcelImporter(pi);
		im.importExcel(new ByteArrayInputStream(out.toByteArray()));
		// the bad cell (row 5, column 2 as shown) is reported: its read error, then the skipped cell
		assertEquals(2, im.getErrors().size());
		for (int i = 0; i < 2; i++) {
			importErrorVO e = (importErrorVO) im.getErrors().get(i);
			// Row and column are packed as row*10+column, so 52 means row 5, column 2.
			assertEquals(5 * 10 + 2, e.getRow() * 10 + e.getColumn());
		}

		// a pending import is replaced by the next one
		ImportExcelLog old = pi.getMobilePlansImporter().prepareTempTables(new Date(System.currentTimeMillis() + 3600000L), "old.xls", im.getPlanPrices(), im.getProductPrices());
		Date when = new Date(System.currentTimeMillis() + 3000);
		// Due three seconds from now, so the Quartz job runs while the test polls below.
		ImportExcelLog log = pi.getMobilePlansImporter().prepareTempTables(when, "grid.xls", im.getPlanPrices(), im.getProductPrices());
		assertNull(pi.getImportExcelLogManager().getById(old.getId()));
		// Polls up to 100 times at 200 ms, about 20 seconds in all, for as long as the status
		// still reads 3.
		for (int i = 0; i < 100 && rows(pi, "SELECT IXL_STATUS FROM IMPORT_XLS_LOG").equals("3;"); i++)
			Thread.sleep(200);
		assertEquals("5;", rows(pi, "SELECT IXL_STATUS FROM IMPORT_XLS_LOG"));
		assertEquals(1, pi.getImportExcelLogManager().getAll().size());
		// The run's trigger is expected to be gone from Group_1 afterwards.
		assertEquals(0, new StdSchedulerFactory().getScheduler().getTriggerNames("Group_1").length);
		// Compared in whole seconds; the update date is expected to equal the scheduled time.
		assertEquals(when.getTime() / 1000, pi.getImportExcelLogManager().getById(log.getId()).getUpdateDate().getTime() / 1000);

		assertEquals("P1 21;P2 31;", rows(pi, "SELECT PL_SHORTDESCRIPTION, PL_PRICE FROM PLANS ORDER BY PL_SORT"));
		// Y1 has no Plan 1 tariff because its cell was bad. The tariff and monthly text are
		// expected to be built from the plan description and the plan price from row 1.
		assertEquals("X1 Plan 1 Monthly 21\u20ac 100;X1 Plan 2 Monthly 31\u20ac 80;Y1 Plan 2 Monthly 31\u20ac 60;",
				rows(pi, "SELECT PHONE_ID, TARIF, PAGIO, CAST(PRICE AS INT) FROM GPHONE.G_PHONE_TARIFS ORDER BY PHONE_ID, TP_ORDER"));
		// Attributes 4 and 5 are minimumPlan and minimumPrice, the fourth and fifth created. X1's
		// cheapest price is P2 at 80, and Y1's only price is P2 at 60.
		assertEquals("P2 80;P2 60;", rows(pi, "SELECT MAX(AV_TEXTVAL), CAST(MAX(AV_NUMVAL) AS INT) FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE IN (4, 5) GROUP BY AV_PRODUCT ORDER BY AV_PRODUCT"));
	}
}

package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/** J26 label PDFs, J27 smart-label settings. */
public class LabelsTest {

	private ProductInformer pi;

	/** The attribute of that name, made (named as itself) when missing. */
	private Attribute att(String name, int type) throws Exception {
		Attribute a = pi.getAttributes().getAttribute(name);
		return a != null ? a : pi.getAttributes().createAttribute(name, type, false, false, literal(name));
	}

	private Map literal(String text) throws Exception {
		Map m = new HashMap();
		m.put(pi.getDisplayLanguage(), text);
		return m;
	}

	/** Values of a product: name, price, bullet values, and the set of label4 and label5 (none if null). */
	private Map values(String name, double price, String[] set) throws Exception {
		Map v = new HashMap();
		v.put(att("name", 2), literal(name));
		v.put(att("erpCode", 1), "E-" + name);
		v.put(att("price", 3), new Double(price));
		v.put(att("color", 1), "Black");
		v.put(att("weight", 3), new Double(150.5));
		v.put(att("camera", 4), Boolean.TRUE);
		v.put(att("Exclusive", 4), Boolean.TRUE);
		att("payments", 3);
		att("non_interest_payments", 3);
		Attribute label4 = att("label4", 6), label5 = att("label5", 6);
		if (set != null) {
			List items = new ArrayList();
			for (int i = 0; i < set.length; i++)
				items.add(new AttributeSetData(att(set[i], 0).getId(), false, null, false));
			v.put(label4, items);
			v.put(label5, items);
		}
		return v;
	}

	private List ids(Product[] p, boolean cosmote) {
		List l = new ArrayList();
		for (int i = 0; i < p.length; i++)
			l.add(cosmote ? (Object) new Integer(p[i].getId()) : "" + p[i].getId());
		return l;
	}

	/** The text of the PDF; plan icons point at a server that is not there. */
	private String pdf(boolean cosmote, Product[] p, String label, int paper) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cosmote)
			pi.getCosmoteLabels().writePDF(ids(p, true), att(label, 6), out, null, null, "http://localhost:1/print", paper);
		else
			pi.getLabels().writePDF(ids(p, false), att(label, 6), out, null, null, "http://localhost:1/printLabel", paper);
		PDDocument d = PDDocument.load(out.toByteArray());
		String s = new PDFTextStripper().getText(d);
		d.close();
		return s;
	}

	private void plan(String name, Map v, String planAtt, String priceAtt, double price) throws Exception {
		MobilePlan mp = pi.getMobilePlansManager().getMobilePlanByShortDescription(name);
		if (mp == null) {
			mp = pi.getMobilePlansManager().insertPlan("Plan " + name, name, 10, true, true, true, false, 1);
			new ExtraBinaryManager(pi).createBinary(new BinaryData("image/gif", new ByteArrayInputStream(new byte[] { 71, 73, 70 })), -1, mp.getId(), 0);
		}
		v.put(att(planAtt, 1), name);
		v.put(att(priceAtt, 3), new Double(price));
	}

	@Test
	public void labelPdfs() throws Exception {
		pi = new ProductInformer("root", "root");
		String[] set = { "color", "weight", "camera", "Exclusive" };
		Map va = values("Alpha One", 100, set);
		va.put(att("non_interest_payments", 3), new Integer(3));
		Map vb = values("Beta Two", 200, set);
		plan("S", vb, "minimumPlan", "minimumPrice", 0);
		plan("M", vb, "typicalPlan", "typicalPrice", 15);
		plan("S", vb, "cosmotePlan1", "cosmotePlanPrice1", 5);
		plan("M", vb, "cosmotePlan2", "cosmotePlanPrice2", 25);
		Product[] p = { pi.getProducts().createProduct(va, 0), pi.getProducts().createProduct(vb, 0) };
		String[] texts = { pdf(false, p, "label4", 0), pdf(false, p, "label5", Label.PAPER_MOBILES),
				pdf(true, p, "label5", Label.PAPER_COSMOTE_COSMOTE) };
		for (int i = 0; i < texts.length; i++) {
			String s = texts[i];
			assertTrue(s, s.indexOf("Alpha One") >= 0 && s.indexOf("123 €") >= 0 && s.indexOf("Beta Two") >= 0 && s.indexOf("246 €") >= 0);
			assertTrue(s, s.indexOf("color : Black") >= 0 && s.indexOf("weight : 150,5") >= 0 && s.indexOf("camera") >= 0);
			assertTrue(s, s.indexOf("Exclusive") < 0);
		}
		assertTrue(texts[0].indexOf("3 x 41,00 €") >= 0);
		assertTrue(texts[1].indexOf("free") >= 0 && texts[1].indexOf("15 €") >= 0);
		assertTrue(texts[2].indexOf("5 €") >= 0 && texts[2].indexOf("25 €") >= 0);
	}

	@Test
	public void labelRefusals() throws Exception {
		pi = new ProductInformer("root", "root");
		Product[] p = { pi.getProducts().createProduct(values("Gamma", 10, null), 0) };
		try {
			pdf(false, p, "color", 0);
			fail();
		} catch (StoreException e) {
			assertTrue(e.getMessage().indexOf("CANNOT BE USED AS A PRODUCT LABEL") >= 0);
		}
		try {
			pdf(true, p, "label4", Label.PAPER_COSMOTE_COSMOTE);
			fail();
		} catch (StoreException e) {
			assertTrue(e.getMessage().indexOf("CANNOT BE USED AS A PRODUCT LABEL") >= 0);
		}
		try {
			pdf(false, p, "label5", 0);
			fail();
		} catch (AttributeSetNotFoundException expected) {
		}
		// Exclusive is no bullet, so one attribute is left: fewer than label5's two
		p[0] = pi.getProducts().createProduct(values("Delta", 10, new String[] { "Exclusive", "color" }), 0);
		String s = pdf(false, p, "label5", 0);
		assertTrue(s, s.indexOf("invalid-number-of-fullfilled-attributes") >= 0 && s.indexOf("Exclusive") < 0);
	}

	@Test
	public void smartLabels() throws Exception {
		pi = new ProductInformer("root", "root");
		SmartLabel sl = new SmartLabel();
		sl.addSmartLabel(pi, 7, "label5", 3);
		sl.updateSmartLabel(pi, 7, "label5", 4);
		Vector ids = sl.getIDsperAtt(pi, "label5", 7);
		assertEquals(1, ids.size());
		SmartLabel read = new SmartLabel(Integer.parseInt((String) ids.get(0)), pi);
		assertEquals(7, read.getCategory());
		assertEquals("label5", read.getAttName());
		assertEquals(4, read.getSize());
		assertEquals("4", sl.getSizelabel(7, pi, 5));
		assertEquals(1, sl.getSLabelsperCategory(7, pi).size());
		assertEquals(1, sl.getSLabelsperLabel("label5", pi).size());
		assertEquals(Arrays.asList(new String[] { "label5" }), sl.getAttributes(pi));
		assertTrue(sl.deleteSmartLabel(pi, read.getID()));
		assertEquals(0, sl.getSLabels(pi).size());
	}
}

/*
 * Renders product labels to PDF through two label writers and reads the text back to check names,
 * prices, bullet attributes and plan prices. It also checks refused label requests and the
 * smart-label size settings. The PDF text is recovered by matching each glyph's outline against
 * outlines read once from the shipped fonts into two static maps. Products are built with a fixed
 * set of attributes that the helper creates on first use, and a label's attribute set is filled
 * from a list of attribute names.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.junit.Test;

/** Label PDFs, smart-label settings. */
public class LabelsTest {

	/**
	 * Set at the start of each test and read by the helpers that create attributes and render
	 * PDFs.
	 */
	private ProductInformer pi;

	/**
	 * FOP embeds a subset of DejaVu Sans without cmap or ToUnicode, so a glyph is read by its shape:
	 * SHAPES maps the shapes of the shipped fonts to the first character drawn so, ASCII and Greek
	 * first; ALIKE each character to that one (Greek Α to Latin A).
	 */
	private static final Map SHAPES = new HashMap(), ALIKE = new HashMap();

	/**
	 * The key is the advance width followed by each outline segment's type and six coordinates, so
	 * two glyphs share a key only when they are drawn the same; a glyph without outline data is
	 * keyed by its width alone.
	 */
	private static String shape(TrueTypeFont f, int gid) throws Exception {
		StringBuffer b = new StringBuffer("" + f.getAdvanceWidth(gid));
		GlyphData g = f.getGlyph().getGlyph(gid);
		for (PathIterator i = g == null ? null : g.getPath().getPathIterator(null); i != null && !i.isDone(); i.next()) {
			float[] c = new float[6];
			b.append(i.currentSegment(c)).append(Arrays.toString(c));
		}
		return b.toString();
	}

	private static void readShapes() throws Exception {
		// The maps are static, so the fonts are parsed only on the first call.
		if (!SHAPES.isEmpty())
			return;
		String[] fonts = { "DejaVuSans.ttf", "DejaVuSans-Bold.ttf" };
		for (int k = 0; k < fonts.length; k++) {
			TrueTypeFont f = new TTFParser().parse(LabelsTest.class.getResourceAsStream("fonts/" + fonts[k]));
			CmapLookup cmap = f.getUnicodeCmapLookup();
			// ASCII first, then Greek, then the rest
			for (int n = 0; n < 0x10090; n++) {
				// n runs from 0 to 0x1008F. Below 0x80, c equals n. Values 0x80 to 0x10F become
				// 0x370 to 0x3FF. From 0x110 on, c is n - 0x90, so 0x110 gives 0x80 and the last n
				// gives 0xFFFF.
				int c = n < 0x80 ? n : n < 0x110 ? n + 0x2F0 : n - 0x90;
				String s = cmap.getGlyphId(c) == 0 ? null : shape(f, cmap.getGlyphId(c));
				// The first character met with a given shape keeps it, so a later character of the
				// same shape does not replace it.
				if (s != null && !SHAPES.containsKey(s))
					SHAPES.put(s, "" + (char) c);
				// ALIKE is filled only from the first, regular font, mapping each character to the
				// representative of its shape.
				if (s != null && k == 0)
					ALIKE.put(new Character((char) c), SHAPES.get(s));
			}
			f.close();
		}
	}

	/** The text with look-alike characters as the PDF's text reads them. */
	private static String alike(String text) {
		StringBuffer b = new StringBuffer();
		// Characters not in ALIKE pass through unchanged.
		for (int i = 0; i < text.length(); i++)
			b.append(ALIKE.containsKey(new Character(text.charAt(i))) ? ALIKE.get(new Character(text.charAt(i))) : "" + text.charAt(i));
		return b.toString();
	}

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
		// Created without a value here; labelPdfs sets non_interest_payments to 3 on one product.
		att("payments", 3);
		att("non_interest_payments", 3);
		Attribute label4 = att("label4", 6), label5 = att("label5", 6);
		// The same items list becomes the attribute set of both label4 and label5; with a null set
		// neither gets one, which labelRefusals uses to make label5 fail.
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
		// One writer is given Integer ids and the other decimal strings.
		for (int i = 0; i < p.length; i++)
			l.add(cosmote ? (Object) new Integer(p[i].getId()) : "" + p[i].getId());
		return l;
	}

	/** The text the PDF shows, read from its glyphs; plan icons point at a server that is not there. */
	private String pdf(boolean cosmote, Product[] p, String label, int paper) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (cosmote)
			pi.getCosmoteLabels().writePDF(ids(p, true), att(label, 6), out, null, null, "http://localhost:1/print", paper);
		else
			pi.getLabels().writePDF(ids(p, false), att(label, 6), out, null, null, "http://localhost:1/printLabel", paper);
		readShapes();
		final StringBuffer text = new StringBuffer();
		PDDocument d = PDDocument.load(out.toByteArray());
		new PDFTextStripper() {
			float x, y;

			/** A new line where the baseline moves, a space where the pen skips more than a tenth of the size. */
			protected void showGlyph(Matrix m, PDFont f, int code, String u, org.apache.pdfbox.util.Vector v) throws java.io.IOException {
				float size = m.getScalingFactorX();
				// The comparison uses the baseline y and end x of the previous glyph, kept in the
				// two fields.
				text.append(m.getTranslateY() != y ? "\n" : m.getTranslateX() > x + size / 10 ? " " : "");
				// The end of this glyph is its origin plus its advance, scaled by the font size.
				x = m.getTranslateX() + v.getX() * size;
				y = m.getTranslateY();
				try {
					// Each glyph is expected to come from a Type 0 font with a TrueType
					// descendant; a shape that is not in SHAPES appends the text null.
					PDCIDFontType2 cid = (PDCIDFontType2) ((PDType0Font) f).getDescendantFont();
					text.append(SHAPES.get(shape(cid.getTrueTypeFont(), cid.codeToGID(code))));
				} catch (Exception e) {
					// showGlyph may only throw IOException, so other failures are wrapped in one.
					throw new java.io.IOException(e);
				}
			}
		}.getText(d);
		d.close();
		return text.toString();
	}

	private void plan(String name, Map v, String planAtt, String priceAtt, double price) throws Exception {
		// Reuses a plan with this short description, so S and M are each created once even though
		// each is used twice.
		MobilePlan mp = pi.getMobilePlansManager().getMobilePlanByShortDescription(name);
		if (mp == null) {
			mp = pi.getMobilePlansManager().insertPlan("Plan " + name, name, 10, true, true, true, false, 1);
			// A newly made plan gets a small image binary to serve as its icon.
			new ExtraBinaryManager(pi).createBinary(new BinaryData("image/gif", new ByteArrayInputStream(new byte[] { 71, 73, 70 })), -1, mp.getId(), 0);
		}
		v.put(att(planAtt, 1), name);
		v.put(att(priceAtt, 3), new Double(price));
	}

	@Test
	public void labelPdfs() throws Exception {
		pi = new ProductInformer("root", "root");
		String[] set = { "color", "weight", "camera", "Exclusive" };
		// The first product also gets 3 interest-free payments, which label4 shows as 3 x 41,00 €,
		// a third of 123.
		Map va = values("Νόκια Λούμια 710", 100, set);
		va.put(att("non_interest_payments", 3), new Integer(3));
		Map vb = values("Σάμσουνγκ Γκάλαξι", 200, set);
		plan("S", vb, "minimumPlan", "minimumPrice", 0);
		plan("M", vb, "typicalPlan", "typicalPrice", 15);
		plan("S", vb, "cosmotePlan1", "cosmotePlanPrice1", 5);
		plan("M", vb, "cosmotePlan2", "cosmotePlanPrice2", 25);
		Product[] p = { pi.getProducts().createProduct(va, 0), pi.getProducts().createProduct(vb, 0) };
		String[] texts = { pdf(false, p, "label4", 0), pdf(false, p, "label5", Label.PAPER_MOBILES),
				pdf(true, p, "label5", Label.PAPER_COSMOTE_COSMOTE) };
		for (int i = 0; i < texts.length; i++) {
			String s = texts[i];
			// The labels show 123 € for the price 100 and 246 € for 200, each 1.23 times the
			// stored price; names are matched through alike because the text is read back by
			// shape.
			assertTrue(s, s.indexOf(alike("Νόκια Λούμια 710\n123 €")) >= 0 && s.indexOf(alike("Σάμσουνγκ Γκάλαξι\n246 €")) >= 0);
			// Numbers use a decimal comma, so 150.5 prints as 150,5; Exclusive is in the set but
			// must not print as a bullet.
			assertTrue(s, s.indexOf("color : Black") >= 0 && s.indexOf("weight : 150,5") >= 0 && s.indexOf("camera") >= 0);
			assertTrue(s, s.indexOf("Exclusive") < 0);
		}
		assertTrue(texts[0].indexOf("3 x 41,00 €") >= 0);
		// The minimum plan priced 0 prints as free and the typical plan as 15 €.
		assertTrue(texts[1].indexOf("free") >= 0 && texts[1].indexOf("15 €") >= 0);
		assertTrue(texts[2].indexOf("5 €") >= 0 && texts[2].indexOf("25 €") >= 0);
	}

	@Test
	public void labelRefusals() throws Exception {
		pi = new ProductInformer("root", "root");
		Product[] p = { pi.getProducts().createProduct(values("Gamma", 10, null), 0) };
		try {
			// color is not a label attribute, so writing with it is refused.
			pdf(false, p, "color", 0);
			fail();
		} catch (StoreException e) {
			assertTrue(e.getMessage().indexOf("CANNOT BE USED AS A PRODUCT LABEL") >= 0);
		}
		try {
			// label4 on this paper is refused by the other writer with the same message.
			pdf(true, p, "label4", Label.PAPER_COSMOTE_COSMOTE);
			fail();
		} catch (StoreException e) {
			assertTrue(e.getMessage().indexOf("CANNOT BE USED AS A PRODUCT LABEL") >= 0);
		}
		try {
			// Gamma has no attribute set on label5, which raises AttributeSetNotFoundException.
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
		// Adds size 3 for category 7 and label5, then updates it to 4, so a single record is
		// expected.
		sl.addSmartLabel(pi, 7, "label5", 3);
		sl.updateSmartLabel(pi, 7, "label5", 4);
		Vector ids = sl.getIDsperAtt(pi, "label5", 7);
		assertEquals(1, ids.size());
		SmartLabel read = new SmartLabel(Integer.parseInt((String) ids.get(0)), pi);
		assertEquals(7, read.getCategory());
		assertEquals("label5", read.getAttName());
		assertEquals(4, read.getSize());
		// The stored size 4 comes back as a string for category 7.
		assertEquals("4", sl.getSizelabel(7, pi, 5));
		assertEquals(1, sl.getSLabelsperCategory(7, pi).size());
		assertEquals(1, sl.getSLabelsperLabel("label5", pi).size());
		assertEquals(Arrays.asList(new String[] { "label5" }), sl.getAttributes(pi));
		// Deleting the only smart label leaves none.
		assertTrue(sl.deleteSmartLabel(pi, read.getID()));
		assertEquals(0, sl.getSLabels(pi).size());
	}
}

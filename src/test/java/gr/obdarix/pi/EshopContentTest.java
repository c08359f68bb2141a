/*
 * Tests the article category tree, banners with their files, the store locator and plan price
 * previews, as root. Tree assertions go through a names helper that pairs each name with its
 * level. The store and tariff tests insert rows with direct SQL and commit before reading them
 * back through Eshop and the plans manager.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Article category tree, banners (and their files), store locator, plan price preview. */
public class EshopContentTest {

	/**
	 * Pairs each name with its level and joins them with spaces, so a top category Α reads "Α1".
	 */
	private static String names(List cats) {
		StringBuffer b = new StringBuffer();
		for (Iterator i = cats.iterator(); i.hasNext();) {
			EshopArticleCategory c = (EshopArticleCategory) i.next();
			b.append(c.getName()).append(c.getLevel()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void articleCategoryTree() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		EshopArticleCategoryManager m = pi.getEshop().getEshopArticleCategoryManager();
		// Two top categories at 0 and 1, then three children of Α at 0, 1 and 2. getCategories
		// lists only the top level, while getAllCategories puts each parent's children right after
		// it.
		EshopArticleCategory a = m.createTopLevelCategory(0, "Α");
		EshopArticleCategory b = m.createTopLevelCategory(1, "Β");
		EshopArticleCategory a0 = a.createChildCategory(0, "Α0");
		EshopArticleCategory a1 = a.createChildCategory(1, "Α1");
		EshopArticleCategory a2 = a.createChildCategory(2, "Α2");
		assertEquals("Α1 Β1", names(m.getCategories()));
		assertEquals("Α1 Α02 Α12 Α22 Β1", names(m.getAllCategories()));
		assertEquals("Α / Α1", m.getCategory(a1.getId()).getFullName());

		// Α0 moved last, Α2 renamed
		m.getCategory(a0.getId()).updateCategory("Α0", 3, a.getId());
		m.getCategory(a2.getId()).updateCategory("Α2β", 2, a.getId());
		assertEquals("Α12 Α2β2 Α02", names(m.getCategory(a.getId()).getChildCategories()));
		m.deleteCategory(b.getId());
		assertEquals("Α1", names(m.getCategories()));
		m.getCategory(a1.getId()).delete();
		assertEquals("Α2β2 Α02", names(m.getCategory(a.getId()).getChildCategories()));
		// The rename keeps its current parent by passing the parent read back from the store.
		m.getCategory(a.getId()).updateCategory("Αα", 0, m.getCategory(a.getId()).getParent());
		assertEquals("Αα1", names(m.getCategories()));
		// The empty category is created and cleaned away. That leaves three categories: Αα and its
		// two remaining children.
		m.createEmptyCategory();
		m.deleteEmptyCategories();
		assertEquals(3, m.getAllCategories().size());
		// a new category at a used position moves that sibling down
		m.createTopLevelCategory(0, "Ζ");
		assertEquals("Ζ1 Αα1", names(m.getCategories()));
		// The new category at position 0 pushes Αα's order from 0 to 1.
		assertEquals(1, m.getCategory(a.getId()).getOrder());
	}

	@Test
	public void banners() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		EshopBannerManager m = pi.getEshop().getBannerManager();
		Map names = new HashMap();
		names.put(pi.getDisplayLanguage(), "Κινητά");
		Category phones = pi.getCategories().createTopLevelCategory(0, names, false);
		names.put(pi.getDisplayLanguage(), "Αξεσουάρ");
		Category other = pi.getCategories().createTopLevelCategory(1, names, false);
		// One day in milliseconds. The first banner runs from two days ago to two days ahead, and
		// the second starts two days ahead, so only the first is active now.
		long day = 86400000L, now = System.currentTimeMillis();
		int on = m.createBanner(pi, "Τώρα", 1, 0, "/now", new Date(now - 2 * day), new Date(now + 2 * day), 100, 50, 0);
		int later = m.createBanner(pi, "Αργότερα", 1, 1, "/later", new Date(now + 2 * day), new Date(now + 5 * day), 100, 50, 0);
		int empty = m.createEmptyBanner();
		List active = m.getActiveBanners();
		assertEquals(1, active.size());
		assertEquals(on, ((EshopBanner) active.get(0)).getId());

		// dated from yesterday, shown in the phones category at place 2
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		EshopBanner b = m.getBanner(later);
		// The dates are passed as text in the dd/MM/yyyy HH:mm pattern, from yesterday to
		// tomorrow, with the banner tied to the phones category.
		b.update("Αργότερα", f.format(new Date(now - day)), f.format(new Date(now + day)), 1, 1, 100, 50, "/soon",
				new int[] {phones.getId()}, false, false, null);
		b.updatePlace(2);
		// the moved banner keeps the link just written
		assertEquals("/soon", m.getBanner(later).getLink());
		m.getBanners(true, false);
		// In place 2 the banner shows for phones only. The admin flag shows it in other categories
		// too, and place 1 no longer holds it.
		assertEquals(later, ((EshopBanner) m.getActiveBanners(2, phones, null, null, false).get(0)).getId());
		assertTrue(m.getActiveBanners(2, other, null, null, false).isEmpty());
		// an admin sees every banner of the place, in any category
		assertEquals(1, m.getActiveBanners(2, other, null, null, true).size());
		assertTrue(m.getActiveBanners(1, phones, null, null, false).isEmpty());
		// The stored position is expected to become 4.
		m.updatePosition("4", "2", 1, later);
		assertEquals(4, m.getBanner(later).getPosition());

		// its file streamed back
		byte[] gif = "GIF89a Κείμενο".getBytes("UTF-8");
		b.insertBinary("b.gif", EshopBinary.BANNER_TYPE, "image/gif", new ByteArrayInputStream(gif));
		EshopBinary bin = m.getBanner(later).getBinary();
		assertFalse(bin.isArticleImage());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bin.write(out);
		assertArrayEquals(gif, out.toByteArray());
		b.deleteBinary(bin.getId());
		assertNull(m.getBanner(later).getBinary());

		// Deletes the active banner directly, and the empty one through the cleanup.
		m.deleteBanner(on);
		m.deleteEmptyBanners();
		assertNull(m.getBanner(on));
		assertNull(m.getBanner(empty));
		// The power flag reads back as it was set.
		m.setBannerManagerPower(true);
		assertTrue(m.getBannerManagerPower());
	}

	@Test
	public void storeLocator() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		// A 50000-byte patterned map is stored only for the first store, and the others get a null
		// image. Showing the second store's map therefore writes nothing.
		byte[] map = new byte[50000];
		for (int i = 0; i < map.length; i++) map[i] = (byte) (i * 31);
		PreparedStatement ps = pi.getConnection().prepareStatement(
				"INSERT INTO ESHOPSTORES (ES_ID, ES_ADDRESS, ES_REGION, ES_PROVINCE, ES_IMAGENAME, ES_IMAGE) VALUES (?, ?, ?, ?, ?, ?)");
		String[][] rows = {{"Ερμού 1", "Σύνταγμα", "Αττική"}, {"Τσιμισκή 2", "Κέντρο", "Θεσσαλονίκη"}, {"Πατησίων 3", "Κυψέλη", "Αττική"}};
		for (int i = 0; i < rows.length; i++) {
			ps.setInt(1, i + 1);
			ps.setString(2, rows[i][0]);
			ps.setString(3, rows[i][1]);
			ps.setString(4, rows[i][2]);
			ps.setString(5, "map" + i + ".gif");
			ps.setBytes(6, i == 0 ? map : null);
			ps.executeUpdate();
		}
		pi.commitConnection();
		Eshop e = pi.getEshop();
		// Αττική has two stores but is listed once, and both lists come out sorted.
		assertEquals("[Αττική, Θεσσαλονίκη]", e.getShopProvinces().toString());
		assertEquals("[Κυψέλη, Σύνταγμα]", e.getShopRegions("Αττική").toString());
		EshopStore s = (EshopStore) e.getShops("Αττική", "Σύνταγμα").get(0);
		assertEquals("Ερμού 1", s.getAddress());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.getStore(s.getId()).showMap(out);
		assertArrayEquals(map, out.toByteArray());
		out.reset();
		e.getStore(2).showMap(out);
		assertEquals(0, out.size());
	}

	@Test
	public void planPricePreview() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		// Two tariffs for phone 100200 and one for another phone, all visible.
		PreparedStatement ps = pi.getConnection().prepareStatement(
				"INSERT INTO GPHONE.G_PHONE_TARIFS (PHONE_ID, TARIF, PAGIO, PRICE, TP_ORDER, TP_VISIBLE) VALUES (?, ?, ?, ?, ?, 1)");
		Object[][] rows = {{"100200", "Συμβόλαιο 30", "30,00", new Double(49), new Integer(2)},
				{"100200", "Συμβόλαιο 15", "15,00", new Double(1199.5), new Integer(1)}, {"999", "Άλλο", "0", new Double(1), new Integer(1)}};
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 5; j++) ps.setObject(j + 1, rows[i][j]);
			ps.executeUpdate();
		}
		pi.commitConnection();
		// Only the two rows of 100200 come back, ordered by TP_ORDER. The sort-1 row comes first
		// although it was inserted second.
		List l = pi.getProductPlansManager().getEshopPreviewMobilePlanPricesByErpCode("100200");
		assertEquals(2, l.size());
		EshopPreviewMobilePlanPrice p = (EshopPreviewMobilePlanPrice) l.get(0);
		assertEquals("Συμβόλαιο 15", p.getPlanDescription());
		// The fixed rate is stored as text and given back unchanged, comma included.
		assertEquals("15,00", p.getFixedRateAsString());
		assertEquals(1, p.getSortId());
		assertEquals(2, ((EshopPreviewMobilePlanPrice) l.get(1)).getSortId());
		assertTrue(p.isVisible());
		// The expected price is built with Tools.formatEshopPrice itself, so the test checks that
		// this formatter is used rather than a fixed string.
		assertEquals(Tools.formatEshopPrice(null, 1199.5), p.getFormattedPrice());
	}
}

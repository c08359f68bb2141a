/*
 * Tests news, adverts, external articles, attachments and text search through a ProductInformer
 * logged in as root. Each test creates its own articles through Eshop or its managers. Some tests
 * then patch a column with direct SQL and commit. Each then reads the data back with fresh getter
 * calls and asserts counts, order, category and content.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/** Articles and their text search, article attachments. */
public class ArticlesTest {

	/**
	 * Appends the same Greek sentence until the buffer holds at least n characters, so the result
	 * is n characters or slightly more. This gives long Unicode text that the store must hand back
	 * unchanged.
	 */
	private static String greek(int n) {
		StringBuffer b = new StringBuffer();
		while (b.length() < n) b.append("Καινούργιο κινητό με οθόνη αφής και κάμερα. ");
		return b.toString();
	}

	@Test
	public void newsAndAdverts() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		String text = greek(9000);
		int id = e.createNew("Νέα", "Περίληψη", null, true, null, 5);
		// The update replaces the title, sets the long text and moves the article from category 5
		// to 6. The test then checks both values on a fresh read.
		e.getEshopNew(id).update("Νέα 1", "Περίληψη", text, true, null, 6);
		EshopNew n = e.getEshopNew(id);
		assertEquals(text, n.getDescription());
		assertEquals(6, n.getCategoryId());
		int old = e.createNew("Παλιά", "x", null, true, null, 5);
		e.createNew("Τρίτη", "x", null, true, null, 5);
		int off = e.createNew("Ανενεργή", "x", null, false, null, 5);
		// Backdates one article to March 2005 with direct SQL and commits, so month filters and
		// the month list have two distinct months to work with.
		pi.getConnection().createStatement().executeUpdate("UPDATE ARTICLES SET AR_DATETIME = DATE '2005-03-10' WHERE AR_ID = " + old);
		pi.commitConnection();

		// n news asked, n given; inactive ones left out; by month and year
		assertEquals(2, e.getEshopNews(0, 0, 0, 2, true).size());
		// Four news were created and one is inactive. Asking for all active ones therefore expects
		// 3, while the no-argument getEshopNews further down expects all 4.
		assertEquals(3, e.getEshopNews(0, 0, 0, Eshop.ALL_RESULTS, true).size());
		assertEquals(4, e.getEshopNews().size());
		// Month 3 and year 2005 match only the backdated article.
		List march = e.getEshopNews(0, 3, 2005, 0, true);
		assertEquals(old, ((EshopNew) march.get(0)).getId());
		assertEquals(1, march.size());
		// Limiting the month list to 1 yields one entry. Unlimited, it yields two, and the March
		// 2005 month comes second, after the current one.
		List months = e.getLatestMonths(1);
		assertEquals(1, months.size());
		assertEquals(2, e.getLatestMonths(Eshop.ALL_RESULTS).size());
		assertEquals("03/2005", ((Option) e.getLatestMonths(Eshop.ALL_RESULTS).get(1)).getName());
		// Deleting the inactive article must leave nothing for its id.
		e.deleteArticle(off);
		assertNull(e.getEshopNew(off));

		// an advert keeps the text and position it is given
		int ad = e.createAdvertisment("Προσφορά", "x", null, true, null, 1, 1, 2);
		// The update text and position must override the values the advert was created with.
		e.getEshopAdvertisement(ad).update("Προσφορά", "y", "Κείμενο", true, null, 4);
		EshopAdvertisement a = (EshopAdvertisement) e.getEshopArticle(ad);
		assertEquals("Κείμενο", a.getDescription());
		assertEquals(4, a.getPosition());
		assertEquals(1, e.getEshopAdvertisements().size());

		// an empty article is cleared away
		int empty = e.createEmptyArticle(EshopArticle.NEW);
		e.deleteEmptyArticles();
		assertNull(e.getEshopArticle(empty));
		assertNotNull(e.getEshopArticle(ad));
	}

	@Test
	public void extArticles() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		// new articles go to article category 1: this test's first category
		EshopArticleCategory top = e.getEshopArticleCategoryManager().createTopLevelCategory(0, "Τεχνολογία");
		EshopArticleCategory sub = top.createChildCategory(0, "Κινητά");
		EshopExtArticleManager m = e.getEshopExtArticleManager();
		int[] ids = new int[3];
		// Three external articles are filled into the child category, each with about 5000
		// characters of Greek text.
		for (int i = 0; i < ids.length; i++) {
			ids[i] = e.createEmptyArticle(EshopArticle.EXT_ARTICLE);
			m.getEshopExtArticle(ids[i]).update("Άρθρο " + i, "x", greek(5000), true, null, sub.getId(), 0);
		}
		EshopExtArticle x = m.getEshopExtArticle(ids[0]);
		assertEquals(greek(5000), x.getDescription());
		assertEquals("Κινητά", x.getArticleCategory().getName());
		assertEquals(3, m.getEshopExtArticles().size());
		// Both paged calls ask for a slice of the three articles and expect two back.
		assertEquals(2, m.getEshopExtArticles(sub.getId(), 2, 1).size());
		assertEquals(2, m.getEshopExtArticles(sub.getId(), 1, 3, 1).size());
		assertEquals(3, m.getNumberOfEshopExtArticles(sub.getId()));
		// Counting from the parent category expects all three, so articles in its child are
		// included.
		assertEquals(3, m.getNumberOfEshopExtArticlesListAll(top.getId()));
		assertEquals(1, m.getCategoryArticles(top.getId()).size());
		assertEquals(3, m.getLatestCategoryArticles(sub.getId(), 0, 10).size());
		assertEquals(3, sub.getArticles().size());
		m.deleteExtArticle(ids[2]);
		assertNull(m.getEshopExtArticle(ids[2]));
	}

	@Test
	public void attachments() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Eshop e = pi.getEshop();
		EshopArticle a = e.getEshopArticle(e.createStaticPage("Με συνημμένα", "x", null, true, null, 1, 0, -1));
		// A 100000-byte patterned array makes a large attachment. It is compared byte for byte
		// after streaming it back through write.
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
		EshopBinary pdf = a.insertBinary("a.pdf", 2, "application/pdf", new ByteArrayInputStream(data));
		a.insertImage("a.jpg", "image/jpeg", new ByteArrayInputStream(new byte[] {1, 2, 3}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EshopBinary b = e.getEshopBinary(pdf.getId());
		b.write(out);
		assertArrayEquals(data, out.toByteArray());
		// The PDF is not the article image, but the JPEG inserted through insertImage is. So the
		// list without the image holds only the PDF.
		assertFalse(b.isArticleImage());
		assertTrue(a.getImageBinary().isArticleImage());
		assertEquals(1, e.getEshopArticle(a.getId()).getBinariesWithoutImage().size());
		a.deleteImageFromArticle();
		a.deleteBinaryFromArticle(pdf.getId());
		// After both deletions a fresh read of the article finds no binaries at all.
		assertTrue(e.getEshopArticle(a.getId()).getBinaries().isEmpty());
	}

	@Test
	public void textSearch() throws Exception {
		Eshop e = new ProductInformer("root", "root").getEshop();
		int page = e.createStaticPage("Εγγύηση", "x", null, true, null, 1, 0, -1);
		// The keyword sits in HTML before about 6000 characters of padding, so the search has to
		// look into long article bodies.
		e.getEshopArticle(page).update("Εγγύηση", "x", "<p>Η εγγύηση του κινητού " + greek(6000) + " διαρκεί δύο χρόνια.</p>", true, null);
		int other = e.createStaticPage("Παράδοση", "x", null, true, null, 1, 0, -1);
		e.getEshopArticle(other).update("Παράδοση", "x", "<p>Παράδοση σε δύο ημέρες.</p>", true, null);
		// Only the first page contains this word, so one hit is expected, with its id, title and a
		// positive score.
		List found = e.getEshopSearchResults("εγγύηση");
		assertEquals(1, found.size());
		assertEquals(page, ((EshopHtmlDocument) found.get(0)).getId());
		assertEquals("Εγγύηση", ((EshopHtmlDocument) found.get(0)).getTitle());
		assertTrue(((EshopHtmlDocument) found.get(0)).getScore() > 0);
		// Both pages contain this word, and neither contains the word in the last query.
		assertEquals(2, e.getEshopSearchResults("δύο").size());
		assertTrue(e.getEshopSearchResults("τιμολόγιο").isEmpty());
	}
}

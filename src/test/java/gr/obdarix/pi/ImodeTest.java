/*
 * Tests the i-mode module: users and admin users, newsletters with their images and send logs, the
 * special offer, and page-hit reports. Two helpers make a blank JPEG of a given size and decode
 * what a newsletter serves for an image id, so scaling is checked through the returned dimensions.
 * Each test opens a fresh ProductInformer and reads results back through a second lookup or
 * instance.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** I-mode users, newsletters, special offer and page hits. */
public class ImodeTest {

	/**
	 * An all-black RGB image of w by h pixels, encoded as JPEG bytes.
	 */
	private static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static BufferedImage shown(ImodeNewsletter nl, int imageId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nl.showImage(out, imageId);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void users() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Imode im = pi.getImode();
		ImodeUser u = im.registerUser("uid-a", "Ann", "Zeta", "69", "a@x", 1980, 1, true, true);
		im.registerUser("uid-b", "Bob", "Alpha", "69", "b@x", 0, 2, false, false);
		assertEquals(u.getId(), im.getImodeUser("uid-a").getId());
		assertEquals("uid-a", im.getImodeUser(u.getId()).getUid());
		assertTrue(Imode.isRegistered(pi, "uid-a"));
		// uid-a was registered with true flags and uid-b with false ones; uid-b is expected to
		// exist but not to count as registered.
		assertFalse(Imode.isRegistered(pi, "uid-b"));
		assertTrue(Imode.imodeUserExists(pi, "uid-b"));
		// Only one of the two users is expected on the newsletter list.
		assertEquals(1, im.getImodeUsersForNewsletter().size());
		Imode.ImodeResult r = im.getImodeUsers(Imode.IMODEUSER, 3, false, 0, 1);
		// The count covers both users even though the page holds one, and uid-b is expected first
		// under sort column 3.
		assertEquals(2, r.getNumberOfResults());
		assertEquals("uid-b", ((ImodeUser) r.getResults().get(0)).getUid());

		ImodeAdminUser a = im.insertAdminUser("adm", "pw", "A", "B", "a@x", true, true);
		assertEquals("adm", im.getImodeAdminUser(a.getId()).getUsername());
		assertEquals(a.getId(), im.getImodeAdminUser("adm", "pw").getId());
		// A wrong password yields null rather than an exception.
		assertNull(im.getImodeAdminUser("adm", "bad"));
		assertEquals(1, im.getImodeUsers(Imode.IMODEADMINUSER, -1, false, 0, Imode.ALL_RESULTS).getResults().size());
	}

	@Test
	public void newsletters() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Imode im = pi.getImode();
		ImodeNewsletter nl = im.insertNewsLetter("T1", "mail", "body", true);
		nl.setTitle("T2");
		assertTrue(nl.update());
		assertEquals("T2", im.getImodeNewsletter(nl.getId()).getTitle());
		assertEquals(1, im.getImodeNewsletters(1, true, 0, 10).getResults().size());

		nl.insertImage(new ByteArrayInputStream(jpeg(400, 300)));
		byte[] small = jpeg(60, 40);
		nl.insertImage(new ByteArrayInputStream(small));
		List ids = nl.getImages();
		BufferedImage big = shown(nl, ((Integer) ids.get(0)).intValue());
		// The 400 by 300 image is served at 128 by 96, keeping its 4:3 ratio, while the
		// 60-pixel-wide one is served at its own width.
		assertEquals(128, big.getWidth());
		assertEquals(96, big.getHeight());
		assertEquals(60, shown(nl, ((Integer) ids.get(1)).intValue()).getWidth());
		nl.deleteImage(((Integer) ids.get(1)).intValue());
		assertEquals(1, new ProductInformer("root", "root").getImode().getImodeNewsletter(nl.getId()).getImages().size());

		// One past the current maximum gives a send number not yet logged for this newsletter.
		int send = nl.getMaxSendNumber() + 1;
		nl.insertNewsLetterLog("uid-a", send);
		nl.insertNewsLetterLog("uid-b", send);
		assertEquals(send, nl.getMaxSendNumber());
		// The first total row joins newsletter id, send number and recipient count with colons,
		// for example 5:1:2 for the first send of newsletter 5 to two users.
		assertEquals(nl.getId() + ":" + send + ":2", im.getTotalImodeNewsLetterStats(3, true, 0, 10).getResults().get(0));
		assertEquals(2, im.getImodeNewsLetterStats(nl.getId(), send, 4, false, 0, 10).getNumberOfResults());

		nl.delete();
		assertNull(im.getImodeNewsletter(nl.getId()));
		// After delete, the deleted newsletter lists no images.
		assertEquals(0, nl.getImages().size());
	}

	@Test
	public void offerAndPageHits() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Imode im = pi.getImode();
		Product p = pi.getProducts().createProduct(new HashMap(), 0);
		// An empty string is the result expected when the offer is set.
		assertEquals("", im.setImodeSpecialOffer(p));
		assertEquals(p.getId(), im.getImodeSpecialOffer().getId());

		im.insertIntoPageStats("u1", "/home");
		im.insertIntoPageStats("u2", "/home");
		im.insertIntoPageStats("u1", "/news");
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1 to match the month the report returns.
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1;
		Imode.MonthlyVisitsItem v = (Imode.MonthlyVisitsItem) im.getMonthlyVisits().get(0);
		assertEquals(3, v.getVisits());
		assertEquals(m, v.getMonth());
		// u1 visited twice and u2 once, so the three visits come from two unique visitors.
		assertEquals(2, im.getMonthlyUniqueVisitors(y, m));
		Imode.MonthlyPageItem top = (Imode.MonthlyPageItem) im.getMonthlyPages(y, m).get(0);
		assertEquals("/home", top.getPage());
		// /home, with two hits, ranks above /news with one.
		assertEquals(2, top.getVisits());
		Imode.DailyPageItem d = (Imode.DailyPageItem) im.getDailyPages(y, m).get(0);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), d.getDay());
		assertEquals(3, d.getVisits());
	}
}

/*
 * Starts an in-memory SMTP server on localhost port 25, drives each of the shop's mail-sending
 * methods against it, and checks what arrived. A price drop for a product in one customer's wish
 * list must reach only that customer, as a related multipart with a text part and two inline
 * parts; the later sends are only counted. The server is stopped in a finally block so the port is
 * free for the next test that binds it.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** E-mails, received by the GreenMail SMTP server on port 25 (the port the code sends to). */
public class EshopMailTest {

	@Test
	public void mails() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			ProductInformer pi = new ProductInformer("root", "root");
			Properties settings = new Properties();
			settings.load(ProductInformer.class.getResourceAsStream("pi.properties"));
			String images = settings.getProperty("images.dir");
			// Two customers are registered but only hana gets the product in her wish list, so the
			// single expected mail shows ioanna is skipped.
			EshopUser u = EshopTest.register(pi.getEshop(), "hana");
			EshopTest.register(pi.getEshop(), "ioanna");
			Attribute name = pi.getAttributes().createAttribute("name", Attributes.LITERAL_TYPE_ID, false, false, new HashMap());
			Product p = pi.getProducts().createProduct(Collections.singletonMap(name, Collections.singletonMap(pi.getDisplayLanguage(), "Phone X")), 0);
			u.addToWishList(p.getId());

			// The map is keyed by product id and holds old price 100 and new price 80, which the
			// body assertion below expects printed as 100.0 and 80.0.
			Tools.informPriceChangesWithEmail(pi, Collections.singletonMap(new Integer(p.getId()), new Tools.Prices(new Double(100), new Double(80))), images);
			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("hana@shop.example", got[0].getAllRecipients()[0].toString());
			assertEquals("A product in your wish list has a new price", got[0].getSubject());
			MimeMultipart mp = (MimeMultipart) got[0].getContent();
			// Three parts are expected: the text first, then two parts carrying Content-ID
			// headers, the last of them an image/gif.
			assertEquals(3, mp.getCount());
			assertTrue(mp.getContentType().startsWith("multipart/related"));
			assertTrue(((String) mp.getBodyPart(0).getContent()).indexOf("Phone X<br/>Old price: 100.0<br/>New price: 80.0") > 0);
			assertEquals("<23abc@pc27>", mp.getBodyPart(1).getHeader("Content-ID")[0]);
			assertEquals("<23abc@pc28>", mp.getBodyPart(2).getHeader("Content-ID")[0]);
			assertTrue(mp.getBodyPart(2).getContentType().startsWith("image/gif"));

			u.sendPasswordEmail("Password", "pw", images, "eshop@localhost");
			u.sendWishList("Wish list", "list", images, "friend@shop.example");
			u.sendUserOrderEmail("Order", "order", images, "eshop@localhost");
			EshopTest.order(pi, u, "G400", 10, 5).sendOrderMail("eshop@localhost", "shop@shop.example", "office@shop.example", "New order", "order", images);
			// The pre-order mail is given the path of a single image file under the images
			// directory rather than the directory itself, and it reports success as a boolean.
			assertTrue(u.sendPreorderEmail("eshop@localhost", "Pre-order", "pre-order", images + "/top.gif", "errors@shop.example"));
			// The total counts every message received since the server started, the price mail
			// included.
			assertEquals(7, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}
}

/*
 * Tests attribute definitions, attribute sets and groups, and lookup values through a
 * ProductInformer logged in as root. Small helpers build display-name maps, attributes, categories
 * and set items, and all of them share the pi field. Tests replace pi with a new ProductInformer
 * after direct SQL or deletes, so later reads come from the committed store.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Attribute definitions, attribute sets and groups, lookup values. */
public class AttributesTest {

	/**
	 * Used by every helper below. Reassigning it switches all later helper calls to the new
	 * session.
	 */
	private ProductInformer pi;

	/**
	 * Keys the single name by the session's display language, the form the create and update calls
	 * take for localised names.
	 */
	private Map names(String name) throws Exception {
		Map names = new HashMap();
		names.put(pi.getDisplayLanguage(), name);
		return names;
	}

	/**
	 * The stored name is the given one and the display name adds -el. The assertions compare
	 * against both.
	 */
	private Attribute attribute(String name, int type, boolean lookup) throws Exception {
		return pi.getAttributes().createAttribute(name, type, lookup, true, names(name + "-el"));
	}

	private Category category(Category parent, String name) throws Exception {
		return parent == null ? pi.getCategories().createTopLevelCategory(0, names(name), false) : parent.createChildCategory(0, names(name), false);
	}

	/**
	 * Builds one set item per attribute, in array order. Only the first item gets the true flag.
	 * The set tests expect that first item to come back required, visible in the e-shop and hidden
	 * in i-mode.
	 */
	private static List items(Attribute[] atts) {
		List data = new LinkedList();
		for (int i = 0; i < atts.length; i++) data.add(new AttributeSetData(atts[i].getId(), i == 0, new boolean[] {true, true, false, false, false, false, false}, false));
		return data;
	}

	@Test
	public void attributeDefinitions() throws Exception {
		pi = new ProductInformer("root", "root");
		Attributes as = pi.getAttributes();
		Attribute size = attribute("size", Attributes.NUMBER_TYPE_ID, true);
		assertEquals(size, as.getAttribute("size"));
		assertEquals("size-el", as.getAttribute(size.getId()).getName());
		assertTrue(as.getAttribute(size.getId()).isLookup());
		assertTrue(as.getAttributes().contains(size));
		// A boolean attribute flagged as lookup is refused, and no attribute of that name is left
		// behind.
		try {
			attribute("flag", Attributes.BOOLEAN_TYPE_ID, true);
			fail();
		} catch (StoreException expected) {
		}
		assertNull(as.getAttribute("flag"));

		// One update changes the name, type, lookup flag and maximum length, so the old name no
		// longer finds it.
		size.updateAttribute("width", Attributes.TEXT_TYPE_ID, false, false, 12, names("width-el"));
		Attribute width = as.getAttribute("width");
		assertEquals(Attributes.TEXT_TYPE, width.getType());
		assertEquals(12, width.getMaxLength());
		assertEquals("width-el", width.getName());
		width.delete();
		assertNull(as.getAttribute(size.getId()));

		Attribute fixed = attribute("fixed", Attributes.TEXT_TYPE_ID, false);
		// Marks the attribute static in the table directly and commits. A new ProductInformer then
		// picks it up among the static attributes.
		pi.getConnection().createStatement().executeUpdate("UPDATE ATTRIBUTES SET A_STATIC = 1 WHERE A_ID = " + fixed.getId());
		pi.commitConnection();
		pi = new ProductInformer("root", "root");
		assertTrue(pi.getAttributes().getStaticAttributes().contains(fixed));
		// Deleting a static attribute is refused, and the attribute is still there afterwards.
		try {
			pi.getAttributes().getAttribute(fixed.getId()).delete();
			fail();
		} catch (StoreException expected) {
		}
		assertNotNull(pi.getAttributes().getAttribute("fixed"));

		// the image of an attribute
		ExtraBinary img = new ExtraBinaryManager(pi).createBinary(new BinaryData("image/gif", new ByteArrayInputStream(new byte[] {1, 2})), fixed.getId(), ExtraBinaryManager.IMAGE_NOT_MOBILEPLAN, ExtraBinaryManager.IMAGE_VIEW_SCOPE_ATTRIBUTE);
		assertEquals(fixed, pi.getAttributes().getBinary(img.getId()).getAttribute());
		img.update(fixed.getId(), ExtraBinaryManager.IMAGE_NOT_MOBILEPLAN, ExtraBinaryManager.IMAGE_VIEW_SCOPE_ESHOP, new BinaryData("image/gif", new ByteArrayInputStream(new byte[] {3})));
		assertEquals(ExtraBinaryManager.IMAGE_VIEW_SCOPE_ESHOP, img.getViewScope());
	}

	@Test
	public void attributeSetsAndGroups() throws Exception {
		pi = new ProductInformer("root", "root");
		Attribute code = attribute("code", Attributes.TEXT_TYPE_ID, false);
		Attribute colour = attribute("colour", Attributes.TEXT_TYPE_ID, false);
		pi.getConnection().createStatement().executeUpdate("UPDATE ATTRIBUTES SET A_STATIC = 1 WHERE A_ID = " + code.getId());
		pi.commitConnection();
		// Reloads so the new category sees the attribute just flagged static.
		pi = new ProductInformer("root", "root");
		Category c = category(null, "Sets");
		assertTrue(c.getAttributeSet().containsAttribute(code)); // a new main set holds the static attributes
		// A set that lacks the static attribute is refused. The cause of the StoreException names
		// that rule.
		try {
			c.updateAttributeSet(items(new Attribute[] {colour}));
			fail();
		} catch (StoreException e) {
			assertTrue(e.getCause() instanceof AttributeSetMissingStaticAttributesException);
		}
		// Putting colour in front of the static attributes gives a complete set whose first item
		// is colour.
		List statics = pi.getAttributes().getStaticAttributes();
		statics.add(0, colour);
		c.updateAttributeSet(items((Attribute[]) statics.toArray(new Attribute[0])));
		AttributeSet.AttributeSetItem first = (AttributeSet.AttributeSetItem) c.getAttributeSet().getAttributes().get(0);
		assertEquals(colour, first.getAttribute());
		assertTrue(first.isRequired() && first.isVisible(ProductInformer.VISIBILITY_ESHOP) && !first.isVisible(ProductInformer.VISIBILITY_IMODE));
		// the corrected set is kept after the refused edit rolled back the new set
		assertTrue(new ProductInformer("root", "root").getCategories().getCategory(c.getId()).getAttributeSet().containsAttribute(colour));

		// a named attribute group, visible in the e-shop only
		c.updateAttributeSet(null, items(new Attribute[] {colour}), new Integer(1 << ProductInformer.VISIBILITY_ESHOP), names("Group"), 1);
		// The group's visibility mask has only the e-shop bit, so it is listed for the e-shop and
		// not for i-mode.
		List groups = c.getAttributeGroups(ProductInformer.VISIBILITY_ESHOP);
		assertEquals("Group", ((AttributeSet) groups.get(0)).getName());
		assertTrue(((AttributeSet) groups.get(0)).containsAttribute(colour));
		assertTrue(c.getAttributeGroups(ProductInformer.VISIBILITY_IMODE).isEmpty());
		// the group edited to i-mode only reports its new visibility
		AttributeSet group = (AttributeSet) groups.get(0);
		// Editing the group object the test already holds is enough: isVisible on that object
		// reports the new mask.
		c.updateAttributeSet(group, items(new Attribute[] {colour}), new Integer(1 << ProductInformer.VISIBILITY_IMODE), names("Group"), 1);
		assertTrue(group.isVisible(ProductInformer.VISIBILITY_IMODE) && !group.isVisible(ProductInformer.VISIBILITY_ESHOP));

		// the set of an attributeSet-typed attribute, and its top attribute
		Attribute specs = attribute("specs", Attributes.ATTRIBUTESET_TYPE_ID, false);
		// An attribute of the attribute-set type carries a set of its own, with a chosen top
		// attribute.
		c.updateAttributeSet(specs, items(new Attribute[] {colour}));
		assertTrue(c.getAttributeSet(specs, true).containsAttribute(colour));
		c.updateTopAttribute(specs, colour);
		assertEquals(colour, c.getTopAttribute(specs));
		// A plain text attribute has no set of its own, so asking for one is refused.
		try {
			c.getAttributeSet(colour);
			fail();
		} catch (StoreException expected) {
		}

		// an attribute deleted while in a category's set leaves the set
		Attribute extra = attribute("extra", Attributes.TEXT_TYPE_ID, false);
		Category d = category(null, "D");
		d.updateAttributeSet(items(new Attribute[] {code, extra}));
		// After the deleted attribute is gone, a fresh session reads the category's attributes as
		// only the remaining static one.
		extra.delete();
		pi = new ProductInformer("root", "root");
		assertEquals(Arrays.asList(new Attribute[] {code}), pi.getCategories().getCategory(d.getId()).getAttributes(ProductInformer.VISIBILITY_ESHOP, false));
	}

	/**
	 * Creates a product with one text value and one boolean value under the given visibility mask,
	 * then places it in c.
	 */
	private void product(Category c, Attribute a, String value, Attribute b, boolean flag, int visibility) throws Exception {
		Map v = new HashMap();
		v.put(a, value);
		v.put(b, Boolean.valueOf(flag));
		pi.getProducts().createProduct(v, visibility).addToCategory(c);
	}

	@Test
	public void lookupValues() throws Exception {
		// Three products spread over T, its child T1, and U. The expected value lists are sorted
		// alphabetically.
		pi = new ProductInformer("root", "root");
		Attribute shade = attribute("shade", Attributes.TEXT_TYPE_ID, true);
		Attribute sale = attribute("sale", Attributes.BOOLEAN_TYPE_ID, false);
		Category t = category(null, "T");
		Category t1 = category(t, "T1");
		Category u = category(null, "U");
		product(t, shade, "red", sale, true, 0);
		product(t1, shade, "blue", sale, false, 0);
		product(u, shade, "green", sale, true, 1 << ProductInformer.VISIBILITY_IMODE);
		List all = Arrays.asList(new String[] {"blue", "green", "red"});
		assertEquals(all, shade.getLookupValues());
		// Asking for T also takes in T1's product, giving blue and red.
		assertEquals(Arrays.asList(new String[] {"blue", "red"}), shade.getLookupValues(t));
		assertEquals(Arrays.asList(new String[] {"blue", "green"}), shade.getLookupValues(Arrays.asList(new Category[] {t1, u})));
		// Requiring sale to be true drops blue, whose product has sale false.
		assertEquals(Arrays.asList(new String[] {"red"}), shade.getLookupValues(t, -1, sale, Boolean.TRUE));
		// Filtering on shade itself with a null value does not narrow the result.
		assertEquals(Arrays.asList(new String[] {"blue", "red"}), shade.getLookupValues(t, -1, shade, null));
		// With no category, only the product whose mask has the i-mode bit is counted.
		assertEquals(Arrays.asList(new String[] {"green"}), shade.getLookupValues(null, ProductInformer.VISIBILITY_IMODE, null, null));
		// The unfiltered list is the same after the filtered calls.
		assertEquals(all, shade.getLookupValues());
		// An attribute that is not a lookup attribute has no lookup values to give.
		try {
			sale.getLookupValues();
			fail();
		} catch (StoreException expected) {
		}
	}
}

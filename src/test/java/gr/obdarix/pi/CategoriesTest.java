/*
 * Tests the category tree, visibility derived from products, ERP code mapping with product
 * transfer, and category files, all as root. A create helper inserts a top-level or child category
 * at a given position. The names helper flattens a category list into a short string, so one
 * assertion checks order, names and depth together.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Category tree, visibility, ERP codes and products, category files. */
public class CategoriesTest {

	private ProductInformer pi;

	private Category create(Category parent, int pos, String name) throws Exception {
		Map names = new HashMap();
		names.put(pi.getDisplayLanguage(), name);
		return parent == null ? pi.getCategories().createTopLevelCategory(pos, names, false) : parent.createChildCategory(pos, names, false);
	}

	/**
	 * Joins each name with its level and a space, then trims. A top category R with child B at
	 * level 2 gives "B2".
	 */
	private static String names(List cats) throws Exception {
		StringBuffer b = new StringBuffer();
		for (Iterator i = cats.iterator(); i.hasNext();) {
			Category c = (Category) i.next();
			b.append(c.getName()).append(c.getLevel()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void categoryTree() throws Exception {
		pi = new ProductInformer("root", "root");
		Categories cs = pi.getCategories();
		// Trace of the positions: A goes in at 0, Z always last, then B at 0, which puts B before
		// A. Under A, A1 at 0, A2 at 1 and A0 at 0 give A0 A1 A2.
		Category r = create(null, Categories.POSITION_ALWAYSLAST, "R");
		Category a = create(r, 0, "A");
		Category z = create(r, Categories.POSITION_ALWAYSLAST, "Z");
		Category b = create(r, 0, "B");
		Category a1 = create(a, 0, "A1");
		Category a2 = create(a, 1, "A2");
		Category a0 = create(a, 0, "A0");
		Category x = create(a1, 0, "X");
		assertTrue(cs.getCategories().contains(r));
		assertEquals("B2 A2 Z2", names(cs.getCategory(r.getId()).getChildCategories()));
		assertEquals("A03 A13 A23", names(cs.getCategory(a.getId()).getChildCategories()));
		assertEquals("R / A / A1 / X", cs.getCategory(x.getId()).getFullName());
		// Levels count from 1 at the top, so the path R, A, A1, X gives 4.
		assertEquals(4, cs.getCategory(x.getId()).getLevel());

		// rename and reorder: A2 first and static; then the always-last Z to the front
		Map names = new HashMap();
		names.put(pi.getDisplayLanguage(), "A2b");
		// The renamed category moves to position 0 and is flagged static, making it the only
		// static category.
		cs.getCategory(a2.getId()).updateCategory(names, 0, true);
		assertEquals("A2b3 A03 A13", names(cs.getCategory(a.getId()).getChildCategories()));
		assertEquals(Arrays.asList(new Category[] {a2}), cs.getStaticCategories());
		names.put(pi.getDisplayLanguage(), "Z");
		// Position 0 takes Z out of always-last and puts it first.
		cs.getCategory(z.getId()).updateCategory(names, 0, false);
		assertEquals("Z2 B2 A2", names(cs.getCategory(r.getId()).getChildCategories()));

		cs.getCategory(a0.getId()).delete();
		assertNull(cs.getCategory(a0.getId()));
		assertEquals("A2b3 A13", names(cs.getCategory(a.getId()).getChildCategories()));
		// an only child moved to always-last keeps that order
		names.put(pi.getDisplayLanguage(), "X");
		// The order is read through a new ProductInformer, so the stored value is checked rather
		// than the cached object.
		cs.getCategory(x.getId()).updateCategory(names, Categories.POSITION_ALWAYSLAST, false);
		assertEquals(Categories.POSITION_ALWAYSLAST, new ProductInformer("root", "root").getCategories().getCategory(x.getId()).getOrder());
		cs.getCategory(x.getId()).delete(); // an only child
		assertNull(cs.getCategory(x.getId()));
		assertTrue(cs.getCategory(a1.getId()).isLeaf());
		// children added through a held category after a delete make room for each other
		create(a1, 0, "P");
		create(a1, 0, "Q");
		assertEquals("Q4 P4", names(cs.getCategory(a1.getId()).getChildCategories()));

		// a user without the right editCategories is refused
		pi.getSecurity().createUser("clerk", "pw", new Date(System.currentTimeMillis() + 86400000L), pi.getDisplayLanguage(), null, null, null, 10, Collections.EMPTY_LIST);
		pi = new ProductInformer("clerk", "pw");
		try {
			create(null, 0, "no");
			fail();
		} catch (InsufficientRightsException expected) {
		}
	}

	@Test
	public void visibilityFromProducts() throws Exception {
		pi = new ProductInformer("root", "root");
		Category v = create(null, 0, "V");
		Category v1 = create(v, 0, "V1");
		Product p = pi.getProducts().createProduct(new HashMap(), 1 << ProductInformer.VISIBILITY_ESHOP);
		p.addToCategory(v1);
		// The product ends up visible in both the e-shop and i-mode.
		p.updateProduct(1 << ProductInformer.VISIBILITY_ESHOP | 1 << ProductInformer.VISIBILITY_IMODE);
		Categories cs = new ProductInformer("root", "root").getCategories();
		// Only the child holding the product carries its mask, 10. The parent's own visibility is
		// 0, but its aggregate picks up the child's 10, and it is listed for i-mode.
		assertEquals(10, cs.getCategory(v1.getId()).getVisibility());
		assertEquals(0, cs.getCategory(v.getId()).getVisibility());
		assertEquals(10, cs.getCategory(v.getId()).getAggregateVisibility());
		assertEquals(Arrays.asList(new Category[] {v}), cs.getCategories(ProductInformer.VISIBILITY_IMODE));
	}

	@Test
	public void erpCodesAndProducts() throws Exception {
		pi = new ProductInformer("root", "root");
		Attribute erp = pi.getAttributes().createAttribute("erpCategory", Attributes.TEXT_TYPE_ID, false, true, new HashMap());
		Category from = create(null, 0, "From");
		Category to = create(null, 0, "To");
		// From owns two ERP codes, and one product is created for each code through the
		// erpCategory attribute.
		from.setErpCategories(Arrays.asList(new String[] {"10.20", "10.30"}));
		Map v = new HashMap();
		v.put(erp, "10.20");
		Product p = pi.getProducts().createProduct(v, 0);
		p.addToCategory(from);
		v.put(erp, "10.30");
		Product q = pi.getProducts().createProduct(v, 0);
		q.addToCategory(from);
		assertTrue(to.getErpCategories().isEmpty());
		assertEquals(2, from.getErpCategories().size());
		// Transferring one code moves the product with that code and the code itself, leaving the
		// other behind.
		from.transferToCategoryWrapper(to, Arrays.asList(new String[] {"10.20"}));
		assertEquals(Arrays.asList(new Product[] {p}), to.getProducts());
		assertEquals(Arrays.asList(new Product[] {q}), from.getProducts());
		assertEquals(Collections.singleton("10.20"), to.getErpCategories());
		assertEquals(Collections.singleton("10.30"), from.getErpCategories());
		// Deleting the target's products removes them from the store too, not only from the
		// category.
		to.deleteProductsWrapper();
		assertTrue(to.getProducts().isEmpty());
		assertTrue(to.getProductErpCategories().isEmpty());
		assertNull(pi.getProducts().getProduct(p.getId()));
	}

	@Test
	public void categoryFiles() throws Exception {
		pi = new ProductInformer("root", "root");
		Category f = create(null, 0, "Files");
		// 70000 seeded random bytes make the content repeatable. It must come back with the same
		// size and bytes after a re-read by id.
		byte[] data = new byte[70000];
		new java.util.Random(1).nextBytes(data);
		CategoryBinary cb = f.createBinary("a.pdf", new BinaryData("application/pdf", new ByteArrayInputStream(data)));
		cb = pi.getCategories().getBinary(cb.getId());
		assertEquals(data.length, cb.getSize());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cb.write(out);
		assertArrayEquals(data, out.toByteArray());

		// One update replaces the name, content type and content, as the next read of the
		// category's files shows.
		cb.update("b.txt", new BinaryData("text/plain", new ByteArrayInputStream("short".getBytes())));
		cb = (CategoryBinary) f.getBinaries().iterator().next();
		assertEquals("b.txt", cb.getName());
		assertEquals("text/plain", cb.getContentType());
		out.reset();
		cb.write(out);
		assertEquals("short", out.toString());
		// Deleting the only file leaves the category with none.
		cb.delete();
		assertTrue(f.getBinaries().isEmpty());
	}
}

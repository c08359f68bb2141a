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

/** J38 article category tree, J39 banners (and their files, J37), J40 store locator, J41 plan price preview. */
public class EshopContentTest {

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
		m.getCategory(a.getId()).updateCategory("Αα", 0, m.getCategory(a.getId()).getParent());
		assertEquals("Αα1", names(m.getCategories()));
		m.createEmptyCategory();
		m.deleteEmptyCategories();
		assertEquals(3, m.getAllCategories().size());
	}
}

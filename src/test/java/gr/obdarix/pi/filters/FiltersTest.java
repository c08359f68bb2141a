/*
 * Exercises the filter manager on one category. The test creates numeric, literal and text
 * filters, fills in their values, reorders and deletes filters, and reads the search price ranges.
 * It first creates three attributes and puts three products into a new top category, because the
 * numeric and text filter values are expected to come from those products.
 */
package gr.obdarix.pi.filters;

import static org.junit.Assert.*;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.AttributeSetData;
import gr.obdarix.pi.Attributes;
import gr.obdarix.pi.Category;
import gr.obdarix.pi.Product;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.managers.FilterManager;

import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Category search filters and their values. */
public class FiltersTest {

	/**
	 * Renders each value as min-max followed by a space, so values 0–100 and 100–200 give "0-100
	 * 100-200 ", with the trailing space the asserts include.
	 */
	private static String ranges(List values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.size(); i++) {
			FilterValue fv = (FilterValue) values.get(i);
			sb.append(fv.getMinToDisplay()).append('-').append(fv.getMaxToDisplay()).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void filtersOfACategory() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Attributes at = pi.getAttributes();
		Attribute memory = at.createAttribute("memory", Attributes.NUMBER_TYPE_ID, false, false, new HashMap());
		Attribute color = at.createAttribute("color", Attributes.LITERAL_TYPE_ID, false, false, new HashMap());
		Attribute brand = at.createAttribute("brand", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		Category c = pi.getCategories().createTopLevelCategory(0, new HashMap(), false);
		// memory is shown in the e-shop (visibility bit 2) in this category
		c.updateAttributeSet(Arrays.asList(new Object[] { new AttributeSetData(memory.getId(), false, new boolean[] { false, true }, false),
				new AttributeSetData(brand.getId(), false, new boolean[] { false, true }, false) }));
		// Memory values 10, 70 and 40 span 10 to 70, and the assert below expects that span cut
		// into six steps of 10.
		double[] mem = { 10, 70, 40 };
		// the second product's brand is left empty
		String[] brands = { "Acme", "", "Acme" };
		for (int i = 0; i < mem.length; i++) {
			Map v = new HashMap();
			v.put(memory, new Double(mem[i]));
			v.put(brand, brands[i]);
			Product p = pi.getProducts().createProduct(v, 2);
			p.addToCategory(c);
		}

		FilterManager fm = pi.getFilterManager();
		NumericFilter num = (NumericFilter) fm.createFilter(c, memory, FilterWithChoices.SELECTION_WITH_CHECKBOXES, 1);
		LiteralFilter lit = (LiteralFilter) fm.createFilter(c, color, FilterWithChoices.SELECTION_WITH_DROPDOWN, 2);
		pi.getFilterValueManager().populateFilterValues(num);
		// Populated twice, yet the same six ranges are expected, so a second run must not add to
		// the first one's values.
		pi.getFilterValueManager().populateFilterValues(num);
		assertEquals("10-20 20-30 30-40 40-50 50-60 60-70 ", ranges(num.getFilterValues()));
		// The literal values are given explicitly and are expected to keep this order, so index 1
		// is blue.
		pi.getFilterValueManager().populateFilterValues(lit, new String[] { "red", "blue" });
		List values = lit.getFilterValues();
		assertEquals("blue", ((FilterValue) values.get(1)).getLiteral().getValue(pi.getDisplayLanguage()));

		// lit was created at position 2, after num, so one move up puts it first.
		fm.moveFilterUp(fm.getFilterById(lit.getId()));
		List filters = fm.getFiltersByCategory(c.getId());
		assertEquals(Arrays.asList(new Object[] { lit, num }), filters);
		assertTrue(((Filter) filters.get(0)).isFirst() && ((Filter) filters.get(1)).isLast());
		assertEquals(Arrays.asList(new Object[] { new Integer(color.getId()), new Integer(memory.getId()) }), fm.getFiltersAttributeIdByCategory(c.getId()));
		assertEquals(num, fm.getFilterByCategoryAndAttribute(c.getId(), memory.getId()));

		fm.deleteFilter(lit.getId());
		pi.rollbackConnection();
		assertNull(fm.getFilterById(lit.getId()));
		assertEquals(0, lit.getFilterValues().size());
		Statement st = pi.getConnection().createStatement();
		assertFalse(st.executeQuery("SELECT * FROM LITERALS WHERE L_ID = " + ((FilterValue) values.get(1)).getLiteral().getId()).next());
		// The rows go in with id 1 as 100–200 and id 2 as 0–100, yet 0–100 is expected first, so
		// the result does not follow id order.
		st.executeUpdate("INSERT INTO FILTER_VALUES_SEARCH VALUES (1, 100, 200, 2)");
		st.executeUpdate("INSERT INTO FILTER_VALUES_SEARCH VALUES (2, 0, 100, 1)");
		assertEquals("0-100 100-200 ", ranges(fm.getPriceFilterValuesForSearch()));
		TextFilter text = (TextFilter) fm.createFilter(c, brand, FilterWithChoices.SELECTION_WITH_DROPDOWN, 2);
		// The brands are Acme, empty and Acme, and one value is expected: the duplicate collapses
		// and the empty brand gives no value.
		pi.getFilterValueManager().populateFilterValues(text);
		values = text.getFilterValues();
		assertEquals(1, values.size());
		assertEquals("Acme", ((FilterValue) values.get(0)).getText());
	}
}

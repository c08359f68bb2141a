/*
 * Checks how special plan rules fill a product's label lines, where each LINES pair is a plan
 * attribute and its price attribute. The test creates products X1 (memory 200) and Y1 (memory 50)
 * and two plans. It adds four rules, then edits, reorders and deletes some of them. It stages
 * prices dated a year ahead and calls updateProductPlans directly instead of waiting for the
 * scheduled job, then reads back the eight values with label.
 */
package gr.obdarix.pi.plans;

import static org.junit.Assert.*;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.Attributes;
import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.Product;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.SpecialPlan;
import gr.obdarix.pi.managers.MobilePlansManager;
import gr.obdarix.pi.managers.SpecialPlansManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Special plans: the rules that pick the plan each label line shows. */
public class SpecialPlansTest {

	static final String[] LINES = { "minimumPlan", "minimumPrice", "typicalPlan", "typicalPrice",
			"cosmotePlan1", "cosmotePlanPrice1", "cosmotePlan2", "cosmotePlanPrice2" };

	private static String label(ProductInformer pi, Product p) throws Exception {
		// Reloads the product so that the values written by updateProductPlans are seen rather
		// than those of the passed object.
		p = pi.getProducts().getProduct(p.getId());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < LINES.length; i++)
			sb.append(p.getAttributeValue(pi.getAttributes().getAttribute(LINES[i]))).append(i % 2 == 0 ? " " : ",");
		return sb.toString();
	}

	@Test
	public void rulesPickThePlanOfEachLine() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Attributes at = pi.getAttributes();
		// Products look ERP codes up by attribute id 3: erpCode is made third
		Attribute memory = at.createAttribute("memory", Attributes.NUMBER_TYPE_ID, false, false, new HashMap());
		at.createAttribute("brand", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		Attribute erp = at.createAttribute("erpCode", Attributes.TEXT_TYPE_ID, false, false, new HashMap());
		assertEquals(3, erp.getId());
		for (int i = 0; i < LINES.length; i++)
			at.createAttribute(LINES[i], i % 2 == 0 ? Attributes.TEXT_TYPE_ID : Attributes.NUMBER_TYPE_ID, false, false, new HashMap());
		Map v = new HashMap();
		v.put(erp, "X1");
		v.put(memory, new Double(200));
		Product x = pi.getProducts().createProduct(v, 0);
		v.put(erp, "Y1");
		v.put(memory, new Double(50));
		Product y = pi.getProducts().createProduct(v, 0);

		MobilePlansManager mpm = pi.getMobilePlansManager();
		MobilePlan p1 = mpm.insertPlan("Plan 1", "P1", 20, true, true, true, false, 1);
		MobilePlan p2 = mpm.insertPlan("Plan 2", "P2", 30, true, false, true, false, 2);

		SpecialPlansManager spm = pi.getSpecialPlansManager();
		spm.insertSpecialPlan(1, "P1,P2", 0, null, null, null, SpecialPlansManager.APPLICATION_G_LABELS, 1);
		SpecialPlan typical = spm.insertSpecialPlan(2, "P2", 0, null, null, null, SpecialPlansManager.APPLICATION_G_LABELS, 2);
		// memory from 100 up, no upper bound
		SpecialPlan big = spm.insertSpecialPlan(2, "P1", memory.getId(), "", new Double(100), null, SpecialPlansManager.APPLICATION_C_LABELS, 3);
		SpecialPlan cosmote = spm.insertSpecialPlan(9, "P1", 0, null, null, null, SpecialPlansManager.APPLICATION_C_LABELS, 4);
		spm.updateSpecialPlan(typical.getId(), 2, SpecialPlansManager.APPLICATION_G_LABELS, 0, null, null, null, "P1", 2);
		spm.updateSpecialPlan(big.getId(), 2, SpecialPlansManager.APPLICATION_G_LABELS, memory.getId(), null, new Double(100), null, "P2", 3);
		spm.updateSpecialPlan(cosmote.getId(), 1, SpecialPlansManager.APPLICATION_C_LABELS, 0, null, null, null, "P2", 4);
		// That rule sits at sort 4, after big; moving it up swaps the two, giving 3.
		spm.moveUp(spm.getSpecialPlanById(cosmote.getId()));
		assertEquals(3, spm.getSpecialPlanById(cosmote.getId()).getSort());
		// Inserted and deleted at once, so this rule must leave no trace on the labels.
		SpecialPlan gone = spm.insertSpecialPlan(1, "P1", 0, null, null, null, SpecialPlansManager.APPLICATION_C_LABELS, 5);
		spm.delete(gone.getId());

		// MobilePlan keys are used with no comparator, so TreeMap needs MobilePlan to be
		// Comparable, or a put throws ClassCastException.
		TreeMap plans = new TreeMap();
		plans.put(p1, new Double(21));
		plans.put(p2, new Double(31));
		TreeMap prices = new TreeMap();
		// Phone prices per plan: X1 has 100 under P1 and 80 under P2, Y1 has 50 under P1 and 60
		// under P2. So X1's cheapest is P2 at 80 and Y1's is P1 at 50.
		Map m1 = new HashMap();
		m1.put(x, new Double(100));
		m1.put(y, new Double(50));
		prices.put(p1, m1);
		Map m2 = new HashMap();
		m2.put(x, new Double(80));
		m2.put(y, new Double(60));
		prices.put(p2, m2);
		// staged for next year; the job's step is run here at once
		pi.getMobilePlansImporter().prepareTempTables(new Date(System.currentTimeMillis() + 365L * 86400000L), "grid.xls", plans, prices);
		pi.getMobilePlansImporter().updateProductPlans();

		// minimum: cheapest of P1,P2; typical: P2 from 100 memory up, else P1; cosmote line 1: P2; line 2: none
		assertEquals("P2 80.0,P2 80.0,P2 80.0,null null,", label(pi, x));
		assertEquals("P1 50.0,P1 50.0,P2 60.0,null null,", label(pi, y));
	}
}

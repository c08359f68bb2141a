/*
 * Takes mobile plans through the plans manager: insert, reorder, flag switches, a price update, an
 * e-shop image, delete, and the deferred delete of marked plans. Sort values come from
 * getNextSortValue, so the three plans get 1, 2 and 3 in insert order. The last part runs the
 * deferred delete through a second ProductInformer, so that its own rollback and commit decide
 * what survives.
 */
package gr.obdarix.pi.plans;

import static org.junit.Assert.*;

import gr.obdarix.pi.BinaryData;
import gr.obdarix.pi.ExtraBinaryManager;
import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.managers.MobilePlansManager;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/** Mobile plans. */
public class MobilePlansTest {

	/**
	 * Joins short descriptions, so plans in order C, A, B give "CAB".
	 */
	private static String shorts(List plans) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < plans.size(); i++)
			sb.append(((MobilePlan) plans.get(i)).getShortDescription());
		return sb.toString();
	}

	@Test
	public void createReorderFlagAndDelete() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		MobilePlansManager m = pi.getMobilePlansManager();
		// The spaces around " Plan A " are expected to be trimmed away.
		MobilePlan a = m.insertPlan(" Plan A ", "A", 10, true, false, false, true, m.getNextSortValue());
		MobilePlan b = m.insertPlan("Plan B", "B", 20, false, true, false, true, m.getNextSortValue());
		MobilePlan c = m.insertPlan("Plan C", "C", 30, false, false, true, false, m.getNextSortValue());
		assertEquals("Plan A", a.getDescription());
		assertEquals(3, c.getSort());
		assertFalse(m.getPlanById(a.getId()).isTypical());
		assertTrue(m.getPlanById(b.getId()).isTypical());

		// Order starts as ABC; moving c up gives ACB, then moving a down gives CAB.
		m.moveUp(c);
		m.moveDown(a);
		assertEquals("CAB", shorts(m.getPlans(true)));
		assertTrue(m.getPlanById(c.getId()).isFirst());
		assertTrue(m.getPlanById(b.getId()).isLast());
		// back to the first place and forward to the last again
		m.moveTo(m.getPlanById(b.getId()), 1);
		assertEquals(1, m.getPlanById(b.getId()).getSort());
		assertEquals(2, m.getPlanById(c.getId()).getSort());
		assertEquals(3, m.getPlanById(a.getId()).getSort());
		// From BCA, moving b to 3 shifts c and a up one place, giving CAB again.
		m.moveTo(m.getPlanById(b.getId()), 3);
		assertEquals("CAB", shorts(m.getPlans(true)));

		m.switchGLabels(a.getId());
		m.switchGPhone(a.getId());
		m.switchCLabels(a.getId());
		// b was typical until now and is expected to lose the flag.
		m.enableTypicall(a.getId());
		a = m.getPlanById(a.getId());
		assertFalse(a.isGlabelsEnabled());
		assertTrue(a.isGphoneEnabled() && a.isClabelsEnabled() && a.isTypical());
		assertFalse(m.getPlanById(b.getId()).isTypical());
		m.updatePlanByPrice(a, 12.5);
		assertEquals(12.5, m.getPlanByShortDescription("A").getPrice(), 0);
		assertEquals("CB", shorts(a.getOtherPlans()));

		new ExtraBinaryManager(pi).createBinary(new BinaryData("image/png", new ByteArrayInputStream(new byte[] {1, 2})),
				ExtraBinaryManager.IMAGE_NOT_ATTRIBUTE, a.getId(), ExtraBinaryManager.IMAGE_VIEW_SCOPE_ESHOP);
		// The image was stored with the e-shop scope, so the plain image stays null.
		assertNull(a.getImage());
		assertEquals("image/png", a.getEshopImage().getContentType());

		m.delete(a.getId());
		m.markForDelete(c.getId());
		assertNull(m.getPlanByShortDescription("C", Boolean.FALSE));
		// as the import job does, with an informer of its own: a failed run rolls back, a good one commits
		ProductInformer job = new ProductInformer("root", "root");
		job.getMobilePlansManager().deleteMobilePlansMarkedForDeletion();
		job.rollbackConnection();
		assertEquals("CB", shorts(m.getPlans(true)));
		job.getMobilePlansManager().deleteMobilePlansMarkedForDeletion();
		job.commitConnection();
		pi.rollbackConnection();
		List left = m.getPlans(true);
		assertEquals("B", shorts(left));
		// With A deleted and C removed, B's sort is expected to drop from 3 to 1.
		assertEquals(1, ((MobilePlan) left.get(0)).getSort());
	}
}

/*
 * Creates groups with general rights and category rights, logs in as a member, and checks which
 * actions that user is allowed or refused. The root session does the set-up, and a second session
 * logged in as "maria" runs the checks. The same test covers the user report sorted by group and
 * the update and delete paths for users and groups. A second test covers languages and literals: a
 * new language's name in several languages, literal values per language, copying values between
 * languages, and deleting a language.
 */
package gr.obdarix.pi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Users, groups and rights; languages and literals. */
public class SecurityLanguageTest {

	/**
	 * Expiry date one year ahead. The long literal is needed: 365 * 86400000 = 31,536,000,000 ms,
	 * which overflows an int.
	 */
	private static final Date NEXT_YEAR = new Date(System.currentTimeMillis() + 365L * 86400000L);

	@Test
	public void usersGroupsAndRights() throws Exception {
		ProductInformer root = new ProductInformer("root", "root");
		Language el = root.getLanguages().getLanguage("el");
		Map names = new HashMap();
		names.put(el, "Κινητά");
		Category top = root.getCategories().createTopLevelCategory(0, names, false);
		// child sits under top, while other is a separate tree; this is what the category-right
		// checks below rely on.
		Category child = top.createChildCategory(0, names, false);
		Category other = root.getCategories().createTopLevelCategory(1, names, false);

		Map catRights = new HashMap();
		catRights.put(top, Arrays.asList(new String[] { Security.PRIVILEGE_EDIT_CATEGORIES }));
		// sales gets the edit-users right, plus edit-categories on top only.
		Group sales = root.getSecurity().createGroup("sales", "d", Arrays.asList(new String[] { Security.PRIVILEGE_EDIT_USERS }), catRights);
		Group buyers = root.getSecurity().createGroup("buyers", "d", Collections.EMPTY_LIST, null);
		User u = root.getSecurity().createUser("maria", "pw", NEXT_YEAR, el, "Maria", "m@x", "1", 10, Arrays.asList(new Group[] { sales }));
		assertEquals(1, sales.getUsers().size());
		assertEquals(1, sales.getCategoryRights().size());
		assertEquals(Arrays.asList(new Category[] { top }), sales.getCategories());
		assertTrue(root.getSecurity().getAllRights().contains(Security.PRIVILEGE_EDIT_GROUPS));

		// A new session logged in as maria, so the checks below use the rights from her groups.
		ProductInformer pi = new ProductInformer("maria", "pw");
		User maria = pi.getUser();
		assertTrue(maria.hasRight(Security.PRIVILEGE_EDIT_USERS));
		assertFalse(maria.hasRight(Security.PRIVILEGE_EDIT_GROUPS));
		// inherited from the parent category, refused on another tree
		maria.checkCategoryRight(Security.PRIVILEGE_EDIT_CATEGORIES, Collections.singletonList(child));
		assertFalse(maria.hasCategoryRight(Security.PRIVILEGE_EDIT_CATEGORIES, other));
		try {
			maria.checkCategoryRight(Security.PRIVILEGE_EDIT_CATEGORIES, Collections.singletonList(other));
			fail();
		} catch (InsufficientRightsException expected) {
		}
		try {
			// maria lacks the edit-groups right, so creating a group is refused.
			pi.getSecurity().createGroup("x", "x", null, null);
			fail();
		} catch (InsufficientRightsException expected) {
		}
		// Allowed, because the sales group gives maria the edit-users right.
		pi.getSecurity().createUser("nikos", "pw", NEXT_YEAR, el, "Nikos", "n@x", "2", 10, Collections.EMPTY_LIST);

		// a user with no groups sorts by group without failing
		assertEquals(3, root.getReports().getUserList(UserComparator.SORT_GROUP, false, 0, Reports.ALL_RESULTS).getNumberOfResults());
		// by first group, the user with no groups first, whatever the ids
		root.getSecurity().createUser("eleni", "pw", NEXT_YEAR, el, "Eleni", "e@x", "3", 10, Arrays.asList(new Group[] { buyers }));
		List byGroup = root.getReports().getUserList(UserComparator.SORT_GROUP, false, 0, Reports.ALL_RESULTS).getResults();
		// eleni, created last, comes before maria because her group is buyers, while maria's is
		// sales.
		String[] order = { "nikos", "root", "eleni", "maria" };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], ((User) byGroup.get(i)).getName());
		}

		assertEquals("sales", ((Group) u.getGroups().get(0)).getName());
		// The group list passed in replaces the stored one, so her first group becomes buyers.
		u.updateUser("maria", "pw2", NEXT_YEAR, el, "Maria", "m@x", "1", 10, Arrays.asList(new Group[] { buyers }), u.getId());
		assertEquals("buyers", ((Group) u.getGroups().get(0)).getName());
		// null name and description keep the stored ones
		sales.updateGroup(null, null, Arrays.asList(new String[] { Security.PRIVILEGE_EDIT_USERS }), null);
		assertEquals("sales", root.getSecurity().getGroup(sales.getId()).getName());
		assertEquals("d", root.getSecurity().getGroup(sales.getId()).getDescription());
		// Removing the only category right leaves the list empty.
		sales.deleteCategoryRight(top.getId());
		assertTrue(sales.getCategoryRights().isEmpty());
		sales.delete();
		assertNull(root.getSecurity().getGroup(sales.getId()));
		u.delete();
		assertNull(root.getSecurity().getUser(u.getId()));
	}

	@Test
	public void languagesAndLiterals() throws Exception {
		ProductInformer pi = new ProductInformer("root", "root");
		Language el = pi.getLanguages().getLanguage("el");
		Map names = new HashMap();
		names.put(el, "Γαλλικά");
		// The name map holds translations into other languages; the second argument is stored as
		// the name in the new language itself.
		Language fr = pi.getLanguages().createLanguage("fr", "Français", names);
		assertEquals("Français", fr.getNameLiteral().getValue(fr));
		assertEquals("Γαλλικά", fr.getNameLiteral().getValue(el));

		Literal lit = pi.getLiterals().createLiteral();
		Map values = new HashMap();
		values.put(el, "Μαύρο");
		lit.updateValues(values);
		// Commits so that the lookup by id below reads the stored values.
		pi.commitConnection();
		assertEquals("Μαύρο", pi.getLiterals().getLiteral(lit.getId()).getValue(el));
		// No value has been set for fr yet.
		assertNull(pi.getLiterals().getLiteral(lit.getId()).getValue(fr));

		// Fills fr with the values stored for el.
		MigrationUtils.copyLiterals(el, fr, pi);
		assertEquals("Μαύρο", pi.getLiterals().getLiteral(lit.getId()).getValue(fr));

		fr.delete();
		assertNull(pi.getLanguages().getLanguage("fr"));
		// the deleted language's values go with it, so the literal can still be read
		assertEquals("Μαύρο", new ProductInformer("root", "root").getLiterals().getLiteral(lit.getId()).getValue(el));
	}
}

/*
 * Holds one group's right on a category, built from a row with CR_GROUP, CR_RIGHT and CR_CATEGORY
 * columns, with the category looked up through the ProductInformer's category list. Equality uses
 * the group id and the category id, while the hash uses only the group id, which equal objects
 * share.
 */
package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoryRight {

	int groupId;
	Category category;
	List rights;

	public CategoryRight(ProductInformer pi, ResultSet rs) throws SQLException, StoreException {
		this.groupId = rs.getInt("CR_GROUP");

		// In a new object rights is still null, so the list starts here and holds only this row's
		// right.
		if (rights == null) {
			rights = new ArrayList();
		}

		if (!rights.contains(rs.getString("CR_RIGHT"))) {
			rights.add(rs.getString("CR_RIGHT"));
		}
		this.category = pi.getCategories().getCategory(rs.getInt("CR_CATEGORY"));
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public List getRights() {
		return rights;
	}

	public void setRights(List rights) {
		this.rights = rights;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CategoryRight))
			return false;
		if ((((CategoryRight) (obj)).getCategory().getId() == getCategory().getId()) && (((CategoryRight) (obj)).getGroupId() == getGroupId()))
			return true;
		else
			return false;
	}

	public int hashCode() {
		return getGroupId();
	}
}

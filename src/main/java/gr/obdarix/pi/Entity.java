/*
 * Contract for objects with an id, an editable description and sort value, and a parent id.
 */
package gr.obdarix.pi;

public interface Entity {

	int getId();
	
	String getDescription();
	
	void setDescription(String description);
	
	int getSort();
	
	void setSort(int sort);
	
	int getParentId();
}

package gr.obdarix.pi;

import java.io.Serializable;

/**
 * A plan with its id, description and sort order.
 *
 */
public abstract class Plan implements Serializable, Entity {

	/** Unique identifier. */
	private int id;
	/** Plan description. */
	private String description;
	/** The sort index. */
	private int sort;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}

package gr.obdarix.pi;

import java.io.Serializable;

/**
 * A month of a list of choices: its month, its year and the name shown for it.
 *
 */
public class Option implements Serializable {

	private Integer month;
	private Integer year;
	private String name;

	public Option(Integer month, Integer year, String name) {
		this.month = month;
		this.year = year;
		this.name = name;
	}

	public Integer getMonth() {
		return month;
	}

	public Integer getYear() {
		return year;
	}

	public String getName() {
		return name;
	}
}

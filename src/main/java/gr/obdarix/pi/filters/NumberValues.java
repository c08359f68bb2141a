package gr.obdarix.pi.filters;

/**
 * The smallest and largest number found for a filter's attribute.
 *
 */
public class NumberValues {

	private Double minimumValue;
	private Double maximumValue;

	public Double getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(Double minimumValue) {
		this.minimumValue = minimumValue;
	}

	public Double getMaximumValue() {
		return maximumValue;
	}

	public void setMaximumValue(Double maximumValue) {
		this.maximumValue = maximumValue;
	}
}

/*
 * Holds one installment offer: an amount per payment, a number of payments and two rate strings,
 * and derives the total as amount times count, with formatted variants that run through
 * Product.formatPrice.
 */
package gr.obdarix.pi;

/**
 * Helper class that contains interest payments related information.
 */
public class Loan {
	double paymentAmount;
	int payments;
	boolean isNonInterest;
	String interestRate;
	String epeRate;
	

	/** Returns epe interest rate. */
	public String getEpeRate() {
		// A null epe rate is returned as an empty string, so callers can print it without a null
		// check.
		if(epeRate==null) {
			return "";
		}
		return epeRate;
	}
	
	/** Sets epe interest rate. */
	public void setEpeRate(String epeRate) {
		this.epeRate = epeRate;
	}
	
	Loan(double paymentAmount, int payments, boolean isNonInterest, String interestRate, String epeRate) {
		this.paymentAmount = paymentAmount;
		this.payments = payments;
		this.isNonInterest = isNonInterest;
		this.interestRate = interestRate;
		this.epeRate = epeRate;
	}
	
	public double getFinalPrice() {
		// For example, 12 payments of 50.0 give a final price of 600.0.
		return this.paymentAmount * this.payments;
	}
	
	public String getInterestRate() {
		return interestRate;
	}
	
	/** Returns true if no interest will be charged */
	public boolean isNonInterest() {
		return isNonInterest;
	}

	public double getPaymentAmount() {
		return paymentAmount;
	}

	public int getPayments() {
		return payments;
	}

	public String getFormattedPaymentAmount() {
		// Every ",00" in the formatted text is removed, so a result such as "600,00" becomes
		// "600".
		return Product.formatPrice(getPaymentAmount()).replaceAll(",00", "");
	}
	
	public String getFormattedFinalPrice() {
		return Product.formatPrice(getFinalPrice()).replaceAll(",00", "");
	}
}

package gr.obdarix.pi;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper class that contains interest payments related information.
 */
public class Loan {
	/**
	 * Shared formatter for the Greek locale, so amounts use "." for grouping and "," for decimals,
	 * always with exactly two fraction digits.
	 */
	private static NumberFormat nf = DecimalFormat.getInstance(new Locale("el"));
	double paymentAmount;
	int payments;
	boolean isNonInterest;
	String interestRate;
	String epeRate;
	static {
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
	}
	

	/** Returns epe interest rate. */
	public String getEpeRate() {
		// A missing rate reads as an empty string rather than null.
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
	
	/**
	 * Total of all installments, e.g. 12 payments of 50.5 give 606.0.
	 */
	public double getFinalPrice() {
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
		// Whole amounts drop their decimals, e.g. 1234.0 formats as "1.234,00" and is shown as
		// "1.234", while 1234.5 stays "1.234,50".
		synchronized (nf) {
			return nf.format(getPaymentAmount()).replaceAll(",00", "");
		}
	}
	
	public String getFormattedFinalPrice() {
		synchronized (nf) {
			return nf.format(getFinalPrice()).replaceAll(",00", "");
		}
	}
}

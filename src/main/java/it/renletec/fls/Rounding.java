/*
 * Static helpers that round a double to a grid step or to a count of significant digits, and build
 * matching decimal format patterns.
 */
package it.renletec.fls;

public class Rounding {
	public static double round(double v,double prec) {
		return Math.round(v / prec) * prec;
	}
	
	public static double digitsToPrecision(double v,int digits) {
		// For example, v=123.4 with digits=5 has 3 integer digits, which leaves 2 fractional
		// digits and a precision of 0.01.
		int intDigits = getIntDigits(v);
		int fracDigits = digits - intDigits;
		return 1.0/Math.pow(10, fracDigits);
	}
	
	public static String digitsToFormat(double v,int digits) {
		int intDigits = getIntDigits(v);
		return getFixedFormat(digits - intDigits);
	}
	
	/**
	 * Values below 1 in magnitude count as one integer digit, so 0.5 gives 1 and 123.4 gives 3.
	 */
	public static int getIntDigits(double v) {
		double iv = Math.abs(v);
		int intDigits = 0;
		while ((int)iv > 0) {
			iv /= 10;
			intDigits++;
		}
		if (intDigits == 0)
			intDigits = 1;
		return intDigits;
	}
	
	public static double roundDigits(double v,int digits) {
		return round(v,digitsToPrecision(v, digits));
	}
	
	public static int compare(double v1, double v2, double prec) {
		// Both values are snapped to the prec grid first, so 1.004 and 0.996 with prec 0.01 both
		// become 100 and compare equal.
		long a1 = Math.round(v1 / prec);
		long a2 = Math.round(v2 / prec);
		if (a1 == a2)
			return 0;
		else if (a1 > a2)
			return 1;
		else
			return -1;				
	}
	
	/**
	 * Returns "0" when fracDigits is zero or negative, otherwise "0." followed by that many zeros,
	 * so 2 gives "0.00".
	 */
	public static String getFixedFormat(int fracDigits) {
		String format = "0";
		if (fracDigits > 0) {
			format += ".";
			while (fracDigits-- > 0) {
				format += "0";
			}
		}
		return format;
	}
	
}

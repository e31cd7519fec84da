package in2test.util;

import java.util.List;

/**
 * String utilities
 */
public class Str {

	/**
	 * Is the string in the list (case sensitive)
	 */
	public static boolean isIn(String s, List<String> list) {
		// Uses equals, so a null string matches a null entry of the list.
		return list.contains(s);
	}

	/**
	 * Returns numerator/denominator ratio multiplied by precision and rounded to 1/scale.
	 * Returns errorValue for zero denominator or numeric parsing exceptions.
	 * @param numeratorString string numerator value
	 * @param  denominatorString string denominator
	 * @param precision factor by which multiply the numerator before ratio
	 * @param scale rounding factor of the result
	 * @param inverted used to get ratio of (denominator-numerator)
	 * @param errorValue returned string on error
	 * @return numerator/denominator ratio expressed in decimal format with text representation
	 */
	public static String ratio(String numeratorString, String denominatorString, int precision, int scale, String errorValue, boolean inverted){
		try {
			// A null or non-numeric string makes parseDouble throw a RuntimeException, which the
			// catch below turns into errorValue.
			double denominatorDouble=Double.parseDouble(denominatorString);
			// The denominator is checked before the numerator is parsed, so a zero count returns
			// errorValue without reading the numerator.
			if (denominatorDouble == 0.0 ) return errorValue;
			double numeratorDouble=Double.parseDouble(numeratorString); 
			// Inverted gives the complement. For example, 30 of 120 becomes 90 of 120.
			if (inverted ) { numeratorDouble= denominatorDouble - numeratorDouble; }
			// Example: 30 of 120 with precision 100 and scale 10 gives 30*100/120 = 25.0, so
			// "25.0".
			numeratorDouble=numeratorDouble*precision;
			// Rounds to 1/scale steps; for example 1/3 × 100 gives 33.333..., and with scale 100
			// that becomes 33.33.
			double division= ((double) Math.round((numeratorDouble/denominatorDouble)*scale )) / scale  ; // Round result using configuration digits
			String r = String.valueOf(division);
			r= r.replace(",", "."); // Remove possible local decimal separator
			// The ".0" is added only when String.valueOf has no decimal point.
			if (!r.contains("."))  r = r+".0"; // Place point decimal separator if not exists
			return r;
			}
		catch (RuntimeException e)  { return errorValue; }
	}
}

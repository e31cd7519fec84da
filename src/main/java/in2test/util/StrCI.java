package in2test.util;

import java.util.List;

/**
 * String utilities that ignore the case
 */
public class StrCI {
	/**
	 * Is the string in the list, ignoring the case
	 */
	public static boolean isIn(String s, List<String> list) {
		// A null s never matches, but a null item in the list throws NullPointerException.
		for (String item : list)
			if (item.equalsIgnoreCase(s))
				return true;
		return false;
	}
}

// Stand-in for the maker's identifier utilities (giis.tdrules.store.ids): splitting text outside quotes.
package giis.tdrules.store.ids;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for quoted identifiers.
 */
public class Quotation {
	private Quotation() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * Splits the text at each separator that is not between an opening and a closing quote;
	 * the items are not trimmed and keep their quotes.
	 */
	public static String[] splitQuoted(String text, char quoteStart, char quoteEnd, char separator) {
		List<String> items = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == quoteEnd)
					quoted = false;
			} else if (c == quoteStart) {
				quoted = true;
			} else if (c == separator) {
				items.add(current.toString());
				current.setLength(0);
				continue;
			}
			current.append(c);
		}
		items.add(current.toString());
		return items.toArray(new String[0]);
	}
}

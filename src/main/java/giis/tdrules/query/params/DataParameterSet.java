package giis.tdrules.query.params;

import java.util.SortedMap;
import java.util.TreeMap;

import giis.portable.xml.tiny.XNode;

/**
 * One set of named parameter values, read from XML such as
 * {@code <parameters><parameter name=":dept" value="'Sales'"/></parameters>}.
 */
public class DataParameterSet {
	/**
	 * The keys include their prefix, such as ":dept", and are kept sorted by name.
	 */
	private final SortedMap<String, String> params = new TreeMap<>();

	/** Empty set */
	public DataParameterSet() {
		// no parameters
	}

	/** Set read from the parameters XML (empty text: empty set) */
	public DataParameterSet(String xml) {
		if (xml == null || xml.trim().equals("")) {
			return;
		}
		// Only parameter children are read; on a repeated name the last one wins.
		for (XNode param : new XNode(xml.trim()).getChildren("parameter")) {
			add(param.getAttribute("name"), param.getAttribute("value"));
		}
	}

	/** Adds (or replaces) a parameter */
	public void add(String name, String value) {
		params.put(name, value);
	}

	/** Deep copy */
	public DataParameterSet cloneParameterSet() {
		DataParameterSet copy = new DataParameterSet();
		copy.params.putAll(params);
		return copy;
	}

	/** Parameters, name to value, sorted by name */
	public SortedMap<String, String> getMap() {
		// This is the live map, so changes made through it change this set.
		return params;
	}

	/**
	 * Replaces each whole parameter token (outside string literals) by its value text,
	 * e.g. ":dept" in "dept = :dept" but not in ":department"
	 */
	public String apply(String sql) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int end = sql.indexOf('\'', i + 1);
				// An unclosed literal is copied unchanged up to the end.
				end = end < 0 ? sql.length() : end + 1;
				sb.append(sql, i, end);
				i = end;
			} else if (c == ':' || c == '?' || c == '@') {
				int end = i + 1;
				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				String value = params.get(sql.substring(i, end));
				// An unknown token is left as written.
				sb.append(value == null ? sql.substring(i, end) : value);
				i = end;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}

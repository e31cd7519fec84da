// Stand-in for the maker's XML library (giis.portable.xml.tiny): base of XNode with the static text helpers.
package giis.portable.xml.tiny;

/**
 * Base class of {@link XNode}: static helpers that do not need a node.
 */
public abstract class XNodeAbstract {

	/**
	 * Escapes the XML special characters of a text (&amp;, &lt;, &gt;, quotes) so that it can be
	 * placed in element content or an attribute value.
	 */
	public static String encodeText(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Like encodeText, but also keeps line breaks and tabs of attribute values through a parse */
	protected static String encodeAttribute(String text) {
		return encodeText(text).replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}

}

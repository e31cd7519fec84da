package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.QueryWriter;

/**
 * A field of a clause or a node of an expression: its SQL, its alias, and whether it is a column reference.
 */
public class QueryField {
	private final XNode node;

	private QueryField(XNode node) {
		this.node = node;
	}

	/** Wraps a node */
	public static QueryField field(XNode node) {
		return new QueryField(node);
	}

	/** Alias of the field, "" if none */
	public String getAlias() {
		return QueryAlias.getAlias(node);
	}

	/** True if the field has an alias */
	public boolean hasAlias() {
		return !getAlias().equals("");
	}

	/**
	 * True if the node is a column reference: a composite (t.c) or a name that is not a literal,
	 * parameter, function name, alias or data type
	 */
	public boolean isFieldName() {
		if (node.isElement()) {
			// Among elements, only a composite counts as a column.
			return node.name().equals("composite");
		}
		XNode parent = node.parent();
		// Text inside a composite, alias or datatype is not a column, and neither is a function's
		// name (its first child). Operator precedence limits the sibling check to functions.
		if (parent != null && (parent.name().equals("composite") || parent.name().equals("alias")
				|| parent.name().equals("datatype") || parent.name().equals("function") && node.previousSibling() == null)) {
			return false;
		}
		String text = node.value();
		// The text is expected to be non-empty; an empty text node would throw here.
		char first = text.charAt(0);
		// Numbers, 'strings' and :, @ or ? parameters do not start with these characters, e.g.
		// "e.id" or "name" count but "10" and "?" do not.
		return (Character.isLetter(first) || first == '"' || first == '[' || first == '`' || first == '_')
				&& !text.equalsIgnoreCase("null") && !text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false");
	}

	/** SQL text of the field */
	@Override
	public String toString() {
		return new QueryWriter().getSql(node);
	}
}

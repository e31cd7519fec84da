package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;

/**
 * Reads and sets the alias of a select field, table or derived table: an alias element right
 * after the node in the parse tree.
 */
public class QueryAlias {
	private QueryAlias() {
		throw new IllegalStateException("Utility class");
	}

	/** Alias of the node, "" if none */
	public static String getAlias(XNode node) {
		XNode next = node.nextSibling();
		// Only the node right after is checked; an alias further on is not found.
		return next != null && next.name().equals("alias") ? next.innerText() : "";
	}

	/** Gives an alias to the node; an existing alias is changed only if replace is true */
	public static void setAlias(XNode node, boolean replace, String alias) {
		XNode next = node.nextSibling();
		if (next != null && next.name().equals("alias")) {
			if (replace) {
				next.setInnerText(alias);
			}
			// An existing alias is kept when replace is false.
			return;
		}
		XNode aliasNode = node.createElement("alias");
		aliasNode.appendChild(node.createText(alias));
		// Placing the alias right after the node is what getAlias reads.
		node.insertAfter(aliasNode);
	}
}

package giis.tdrules.query.xml;

import giis.portable.xml.tiny.XNode;

/**
 * Helpers on nodes.
 */
public class XUtil {
	private XUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Appends a child element to a parent, replacing an existing child element of the same name;
	 * returns the child as placed in the tree.
	 */
	public static XNode appendOrReplaceChild(XNode parent, XNode child) {
		XNode old = parent.getChild(child.name());
		if (old == null) {
			return parent.appendChild(child);
		}
		// The new child goes in the place of the old one, so its position among the siblings is
		// kept. The old child is removed afterwards because it is the anchor of the insertion.
		XNode placed = old.insertBefore(child);
		parent.removeChild(old);
		return placed;
	}

	/** First sibling element (in document order, the node itself excluded) whose name is one of the given ones, or null */
	public static XNode getFirstSiblingElement(XNode node, String[] names) {
		XNode found = null;
		// Each match overwrites found, so the one kept is the earliest previous sibling, which is
		// the first in document order.
		for (XNode n = node.previousSibling(); n != null; n = n.previousSibling()) {
			if (matches(n, names)) {
				found = n;
			}
		}
		if (found != null) {
			return found;
		}
		for (XNode n = node.nextSibling(); n != null; n = n.nextSibling()) {
			if (matches(n, names)) {
				return n;
			}
		}
		return null;
	}

	private static boolean matches(XNode n, String[] names) {
		if (!n.isElement()) {
			return false;
		}
		for (String name : names) {
			// Names match ignoring case.
			if (n.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}

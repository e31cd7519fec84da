package giis.tdrules.query.xml;

import giis.portable.xml.tiny.XNode;

/**
 * Goes through all descendants of a node (not the node itself), depth first in document order.
 * hasNext() moves to the next node, getNode() gives the current one, and skipChildren() makes the
 * next move skip the descendants of the current node.
 */
public class XHIterator {
	private final XNode root;
	private XNode current = null;
	private int depth = 0; // depth of current below root
	private boolean started = false;
	private boolean skip = false;

	/** Iterator over the descendants of a node */
	public XHIterator(XNode root) {
		this.root = root;
	}

	/** Moves to the next descendant; false when there are no more */
	public boolean hasNext() {
		if (!started) {
			started = true;
			// A null root gives an empty walk: the first hasNext() returns false and later ones
			// keep returning false.
			current = root == null ? null : root.firstChild();
			depth = 1;
			return current != null;
		}
		if (current == null) {
			return false;
		}
		// A skipped node is treated as a leaf. The flag is cleared here, so it affects only this
		// one move.
		XNode child = skip ? null : current.firstChild();
		skip = false;
		if (child != null) {
			current = child;
			depth++;
			return true;
		}
		XNode n = current;
		// Climbs up until an ancestor has a next sibling. When depth reaches 0 the climb is back
		// at root, and the siblings of root are never visited.
		while (depth > 0) {
			XNode next = n.nextSibling();
			if (next != null) {
				current = next;
				return true;
			}
			n = n.parent();
			depth--;
		}
		current = null;
		return false;
	}

	/** The current node */
	public XNode getNode() {
		return current;
	}

	/** The next hasNext() will not go into the descendants of the current node */
	public void skipChildren() {
		skip = true;
	}
}

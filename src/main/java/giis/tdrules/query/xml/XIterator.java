package giis.tdrules.query.xml;

import giis.portable.xml.tiny.XNode;

/**
 * Goes through the direct children (elements and text) of a node:
 * hasNext() moves to the next child and says if there is one, getNode() gives the current child.
 */
public class XIterator {
	private final XNode parent;
	private XNode current = null;
	private XNode afterRemoved = null;
	private boolean started = false;
	private boolean removed = false;

	/** Iterator over the children of a node (none if the node is null) */
	public XIterator(XNode parent) {
		this.parent = parent;
	}

	/** Moves to the next child; false when there are no more */
	public boolean hasNext() {
		if (!started) {
			started = true;
			current = parent == null ? null : parent.firstChild();
		} else if (removed) {
			removed = false;
			current = afterRemoved;
		} else if (current != null) {
			current = current.nextSibling();
		}
		return current != null;
	}

	/** The current child */
	public XNode getNode() {
		return current;
	}

	/** Removes the current child; the next hasNext() goes on with the child after it */
	public void removeNode() {
		// Requires a current child, so call it only after hasNext() returned true. The next
		// sibling is read before the removal so the walk does not rely on the removed node's
		// links.
		afterRemoved = current.nextSibling();
		current.parent().removeChild(current);
		removed = true;
	}
}

package giis.tdrules.query.xml;

import java.util.ArrayList;
import java.util.List;

import giis.portable.xml.tiny.XNode;

/**
 * An ordered list of nodes (null entries allowed).
 */
public class XNodeList {
	private final List<XNode> nodes = new ArrayList<>();

	/** Appends a node (may be null) */
	public void add(XNode node) {
		nodes.add(node);
	}

	/** Appends all nodes of another list */
	public void add(XNodeList other) {
		// Copies the references held by other, so adding to other later does not change this list.
		nodes.addAll(other.nodes);
	}

	/** Node at a 0-based position */
	public XNode get(int i) {
		// Throws IndexOutOfBoundsException outside 0 to size()-1.
		return nodes.get(i);
	}

	/** Replaces the node at an existing position */
	public void set(int i, XNode node) {
		nodes.set(i, node);
	}

	/** Number of nodes */
	public int size() {
		return nodes.size();
	}
}

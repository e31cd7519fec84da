package giis.tdrules.query;

import giis.portable.xml.tiny.XNode;

/**
 * A composite column reference (table.column or schema.table.column) of a query.
 */
public class CompositeColumn {
	private final XNode node;

	/** Column from a "composite" node */
	public CompositeColumn(XNode node) {
		this.node = node;
	}

	/** The reference as written, e.g. "e.dept_id" */
	@Override
	public String toString() {
		// The parser keeps a dotted name in a single text node, so this is the whole reference.
		return node.innerText();
	}
}

package in2test.util.ui;

import giis.portable.xml.tiny.XNode;

import java.awt.Container;

import javax.swing.JTextArea;

/**
 * UI input box with label for XML content, label above the text
 */
public class UIXmlInput extends UIInput {
	private static final long serialVersionUID = -3325021914402733385L;

	/**
	 * Creates the label and a text area in a vertical box
	 * @param label for the text area
	 * @param rows rows of the text area
	 * @param columns columns of the text area
	 * @param lineWrap true to wrap the lines of the text
	 * @param container if not null, add the box in this container
	 */
	public UIXmlInput(String label, int rows, int columns, boolean lineWrap, Container container) {
		super(label, new JTextArea(rows, columns), -1, "", 0, container);
		setLineWrap(lineWrap);
	}

	/**
	 * @return the content parsed as XML, null if it is empty or is not well formed XML
	 */
	public XNode getXNode() {
		// Empty content gives null without parsing.
		if (isEmpty())
			return null;
		try {
			return new XNode(getText());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Shows the XML of the node, or clears the content if null
	 */
	public void setXNode(XNode node) {
		// A null node writes an empty text.
		setText(node==null ? "" : node.outerXml());
	}
}

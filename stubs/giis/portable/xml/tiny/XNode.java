// Stand-in for the maker's XML library (giis.portable.xml.tiny): a node over the JDK's org.w3c.dom.
package giis.portable.xml.tiny;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An element or text node of an XML document, a thin wrapper over org.w3c.dom.
 * Absent attributes and element texts give "", absent children and siblings give null.
 * Navigation uses only first child / next sibling / parent links (no cached node lists),
 * so that several threads can work on distinct elements of the same document.
 */
public class XNode extends XNodeAbstract {
	private final Node node;

	/** Parses an XML string and returns its root element */
	public XNode(String xml) {
		this(parse(xml).getDocumentElement());
	}

	private XNode(Node node) {
		this.node = node;
	}

	private static Document parse(String xml) {
		try {
			DocumentBuilder builder = newFactory().newDocumentBuilder();
			builder.setErrorHandler(null);
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) { // NOSONAR any parse problem is reported as unchecked
			throw new IllegalArgumentException("Can not parse XML: " + e.getMessage(), e);
		}
	}

	private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		factory.setExpandEntityReferences(true);
		// Deferred node expansion builds nodes lazily on first access, which is not thread safe
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory;
	}

	private static Document newDocument() {
		try {
			return newFactory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static XNode wrap(Node n) {
		return n == null ? null : new XNode(n);
	}

	private Document doc() {
		return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
	}

	/** True if this is an element */
	public boolean isElement() {
		return node.getNodeType() == Node.ELEMENT_NODE;
	}

	/** True if this is a text node */
	public boolean isText() {
		return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
	}

	/** Element name, "#text" for a text node */
	public String name() {
		return isText() ? "#text" : node.getNodeName();
	}

	/** The text of a text node ("" for an element) */
	public String value() {
		return isText() ? node.getNodeValue() : "";
	}

	/** The text content of this node and its descendants */
	public String innerText() {
		String text = node.getTextContent();
		return text == null ? "" : text;
	}

	/** Replaces the content of an element by a text (no text if empty), or the text of a text node */
	public void setInnerText(String text) {
		if (isText()) {
			node.setNodeValue(text);
			return;
		}
		removeAllChildren();
		if (text != null && !text.equals("")) {
			node.appendChild(doc().createTextNode(text));
		}
	}

	/** Replaces the content of this element by the nodes of an XML fragment */
	public void setInnerXml(String xml) {
		removeAllChildren();
		if (xml == null || xml.equals("")) {
			return;
		}
		Node wrapper = parse("<xnodewrapper>" + xml + "</xnodewrapper>").getDocumentElement();
		for (Node n = wrapper.getFirstChild(); n != null; n = n.getNextSibling()) {
			node.appendChild(doc().importNode(n, true));
		}
	}

	private void removeAllChildren() {
		Node n = node.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			node.removeChild(n);
			n = next;
		}
	}

	/** Value of an attribute, "" if absent */
	public String getAttribute(String name) {
		if (!isElement()) {
			return "";
		}
		return ((Element) node).getAttribute(name);
	}

	/** Sets (or adds) an attribute */
	public void setAttribute(String name, String value) {
		((Element) node).setAttribute(name, value == null ? "" : value);
	}

	/** Names of the attributes of this element */
	public List<String> getAttributeNames() {
		List<String> names = new ArrayList<>();
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				names.add(attrs.item(i).getNodeName());
			}
		}
		return names;
	}

	/** Text of the first child element with this name, "" if none */
	public String getElementAtribute(String name) {
		XNode child = getChild(name);
		return child == null ? "" : child.innerText();
	}

	/** First child element with this name, or null */
	public XNode getChild(String name) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return new XNode(n);
			}
		}
		return null;
	}

	/** Child elements (text nodes are left out) */
	public List<XNode> getChildren() {
		return getChildren(null);
	}

	/** Child elements with this name */
	public List<XNode> getChildren(String name) {
		List<XNode> children = new ArrayList<>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || n.getNodeName().equals(name))) {
				children.add(new XNode(n));
			}
		}
		return children;
	}

	/** Number of child nodes, text nodes included */
	public int childCount() {
		int count = 0;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			count++;
		}
		return count;
	}

	/** First child node (element or text), or null */
	public XNode firstChild() {
		return wrap(node.getFirstChild());
	}

	/** Next sibling node, or null */
	public XNode nextSibling() {
		return wrap(node.getNextSibling());
	}

	/** Previous sibling node, or null */
	public XNode previousSibling() {
		return wrap(node.getPreviousSibling());
	}

	/** Parent element, or null for a root or a detached node */
	public XNode parent() {
		Node p = node.getParentNode();
		return p == null || p.getNodeType() != Node.ELEMENT_NODE ? null : new XNode(p);
	}

	/** Creates a detached element in the document of this node */
	public XNode createElement(String name) {
		return new XNode(doc().createElement(name));
	}

	/** Creates a detached text node in the document of this node */
	public XNode createText(String text) {
		return new XNode(doc().createTextNode(text));
	}

	/** Copy of a node of another document, owned by the document of this node (not yet placed) */
	public XNode importNode(XNode other) {
		return new XNode(doc().importNode(other.node, true));
	}

	private Node own(XNode other) {
		return other.node.getOwnerDocument() == doc() ? other.node : doc().importNode(other.node, true);
	}

	/** Creates an element with this name as the last child and returns it */
	public XNode appendChild(String name) {
		return new XNode(node.appendChild(doc().createElement(name)));
	}

	/** Appends a node as the last child and returns it */
	public XNode appendChild(XNode child) {
		return new XNode(node.appendChild(own(child)));
	}

	/** Inserts a node as the first child and returns it */
	public XNode prependChild(XNode child) {
		return new XNode(node.insertBefore(own(child), node.getFirstChild()));
	}

	/** Creates an element with this name as the previous sibling and returns it */
	public XNode insertBefore(String name) {
		return new XNode(node.getParentNode().insertBefore(doc().createElement(name), node));
	}

	/** Inserts a node as the previous sibling and returns it */
	public XNode insertBefore(XNode sibling) {
		return new XNode(node.getParentNode().insertBefore(own(sibling), node));
	}

	/** Inserts a node as the next sibling and returns it */
	public XNode insertAfter(XNode sibling) {
		return new XNode(node.getParentNode().insertBefore(own(sibling), node.getNextSibling()));
	}

	/** Removes a child node */
	public void removeChild(XNode child) {
		node.removeChild(child.node);
	}

	/** Deep copy in a new document, sharing nothing with this one */
	public XNode cloneNode() {
		Document newDoc = newDocument();
		Node copy = newDoc.importNode(node, true);
		if (copy.getNodeType() == Node.ELEMENT_NODE) {
			newDoc.appendChild(copy);
		}
		return new XNode(copy);
	}

	/** This node as XML text, without XML declaration */
	public String outerXml() {
		StringBuilder sb = new StringBuilder();
		write(node, sb);
		return sb.toString();
	}

	/** The whole document of this node as XML text, with an XML declaration */
	public String toXmlDocument() {
		Node root = doc().getDocumentElement();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + new XNode(root == null ? node : root).outerXml();
	}

	private static void write(Node n, StringBuilder sb) {
		short type = n.getNodeType();
		if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
			sb.append(n.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		} else if (type == Node.ELEMENT_NODE) {
			sb.append('<').append(n.getNodeName());
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				sb.append(' ').append(a.getNodeName()).append("=\"").append(encodeAttribute(a.getNodeValue())).append('"');
			}
			if (n.getFirstChild() == null) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				write(c, sb);
			}
			sb.append("</").append(n.getNodeName()).append('>');
		}
	}
}

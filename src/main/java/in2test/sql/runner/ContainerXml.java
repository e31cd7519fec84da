package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;
import giis.portable.xml.tiny.XNodeAbstract;
import giis.tdrules.query.xml.XIterator;

import java.util.List;

/**
 * 
 * Manages XML with a format similar to summary/results from IVC and GiGAN, using components: a mandatory "version" element and options
 * "development" attribute in the "version" element, optional "error" element followed by free content elements. Keeps data in XNode 
 * form, with corresponding accessor operations.
 * Instances are not thread-safe.
 * 
 */
public class ContainerXml {
	/**
	 * Name of attribute to indicate state.development in version section.
	 */
	private static final String DEVELOPMENT_TAG = "development";

	/**
	 * Name of error section.
	 */
	private static final String ERROR_TAG = "error";
	
	/**
	 * Name of version section.
	 */
	private static final String VERSION_TAG = "version";
	
	/**
	 * Main node that hosts sections
	 */
	protected XNode mainRoot=null;
	
	/**
	 * Initializes XNode version of this object: adds a version section box if doesn't exist in mainRoot, setting version and appending
	 * development section.
	 * @param version	Version to set
	 * @param development	Set to definitive version flag appending development attribute.
	 */
	private void initialize(String version,  boolean development) {
		// Looks only among the root's children, so an existing version section is kept untouched
		// and the given version and development flag are ignored.
		XNode xVersion = getXVersion() ;
		// Initialize new version element
		if (xVersion == null ) {
			// The version section must exist before setCurrentVersion runs, because that method
			// does nothing when it cannot find one.
			xVersion=mainRoot.prependChild(mainRoot.createElement(VERSION_TAG)); // Set as first element
			setCurrentVersion(version, development);
			// The line feeds go around the version element only when it is created here, so
			// documents that already have one keep their layout.
			xVersion.insertBefore(xVersion.createText("\n")); // Better format
			xVersion.insertAfter(xVersion.createText("\n")) ;
			}
	}

	/**
	 * Returns version XNode or null if not exists.
	 * @return version XNode.
	 */
	private XNode getXVersion() {
		// The first child named "version" wins; any later duplicates are ignored by every version
		// accessor.
		XIterator xi=new XIterator(mainRoot);
		while (xi.hasNext() ) {
			String section=xi.getNode().name();
			if (section.equals(VERSION_TAG))
				return xi.getNode();
		}
		return null;
	}
	
	/**
	 * Sets given version with development flag in the existing version section; does nothing if version section is absent.
	 * @param version	Version to set
	 * @param development Set to mark version as development.
	 */
	public void setCurrentVersion(String version, boolean development) {
		XNode xVersion=getXVersion() ;
		if (xVersion==null) return;
		xVersion.setInnerText(version);
		// The development marker is added as a child element after the text, which is the layout
		// getVersion reads back: a text first child, then a sibling named "development".
		if (development) xVersion.appendChild(DEVELOPMENT_TAG);
	}
	
	/**
	 * Creates empty ContainerXML using given root name with empty content at the given version.
	 * @param rootName	Name of XML root element 
	 * @param version	Initial version specification. No version value if empty string.
	 * @param development	Mark version made from development environment.
	 */
	public static ContainerXml getNew(String rootName, String version, boolean development) {
		// The root name is encoded and lowercased, so "Results" and "results" give the same root
		// element.
		XNode doc=new XNode("<"+ XNodeAbstract.encodeText(rootName).toLowerCase() + "/>");
		return new ContainerXml(doc, version, development);
	}
	
	/**
	 * Wraps an existing node without calling initialize, so a clone keeps exactly the sections of
	 * its source, version included.
	 */
	private ContainerXml(XNode xn) {
		this.mainRoot=xn;
	}
	
	/**
	 * Receives an XNode with summary/results XML format and initial version. Adds version section if necessary. It uses XNode as is,
	 * making no copies. XNode is not closed.
	 * @param xn	XNode with XML format.
	 * @param version	Initial version specification. No version if empty string.
	 * @param development	Mark version as development.
	 */
	public ContainerXml(XNode xn, String version, boolean development ) {
		this.mainRoot=xn;
		initialize(version, development);
	}

	/**
	 * Creates a new instance with the given XML and adds version section at first position if doesn't exist.
	 * @param xmlText XML format in text.
	 * @param version	Initial version specification. No version if empty string.
	 * @param development	Mark version as development.
	 */
	public ContainerXml(String xmlText, String version, boolean development) {
		mainRoot= new XNode(xmlText);
		initialize(version, development);
	}
	
	/**
	 * Creates another container with the clone of this node. It is intended to be used for 
	 * robustness / multithread concurrence in XNode operations.
	 */
	public ContainerXml cloneContainer() {
		// The clone shares no nodes with this container, so each thread can edit its own copy
		// without touching the others.
		XNode clonNode=mainRoot.cloneNode();
		return new ContainerXml(clonNode);
	}

	private XNode appendLineFeed(XNode xn) {
		return xn.appendChild(xn.createText("\n"));
	}
	
	/**
	 * Adds a new section with the given name and text content.
	 * @param sectionName	Name of new section
	 * @param sectionValue	Text value to insert in the new section
	 * @return	New sectionName section with text value.
	 */
	public XNode addSection(String sectionName, String sectionValue) {
		XNode section=mainRoot.appendChild(sectionName);
		// An empty value leaves the new section with no text child.
		if (!sectionValue.equals("")) section.setInnerText(sectionValue);
		
		// Each added section is followed by a line feed, so sections print one per line.
		appendLineFeed(mainRoot); // Format result
		return section;
	}


	/**
	 * Adds section with the given name and text value replacing other value if previously exists.
	 * @param sectionName	Name of section
	 * @param sectionValue	Text value to insert in section
	 * @return	sectionName section with text value.
	 */
	public XNode addSectionUnique(String sectionName, String sectionValue) {
		XNode section=getSection(sectionName);
		if (section==null) return addSection(sectionName, sectionValue);
		// Only the first matching section is rewritten; any other sections with the same name are
		// left as they were.
		section.setInnerText(sectionValue);
		return section;
	}
	
	/**
	 * Adds the node content for the given sectionName, replacing contents if previously exists. Imports the given node
	 * and appends it to the section.
	 * @param sectionName Name of section
	 * @param sectionNode	Content to place in section element box
	 * @return	Resulting section.
	 */	
	public XNode addSectionUnique(String sectionName, XNode sectionNode) {
		XNode section=getSection(sectionName);
		if (section==null ) { 
			section=addSection(sectionName, "");
		}
		else section.setInnerText("");

		if (sectionNode != null  ) {
			// The node must be imported into this document before it can be appended; a null node
			// leaves the section empty.
			sectionNode=section.importNode(sectionNode);
			section.appendChild(sectionNode);
		}
		return section;
	}

	/**
	 * Returns direct children elements with the given name: e.g. can be used to iterate mutant elements in "mutant" or fpc rules in 
	 * "fpcrule" sections.
	 * @param sectionName Name of elements collection
	 * @return	List of children elements or empty list.
	 */
	public List<XNode> getSectionElements(String sectionName) {
		return mainRoot.getChildren(sectionName);
	}
	
	/**
	 * Returns the section XNode with the given section name. null if not exists.
	 * @param sectionName	Name of section
	 * @return	XNode section.
	 */
	public XNode getSection(String sectionName) {
		return mainRoot.getChild(sectionName);
	}

	/**
	 * Returns text value for the given section Name. Returns empty string if section not found.
	 * @param sectionName	Name of section
	 * @return	Text of the section or empty string
	 */
	public String getSectionText(String sectionName) {
		XNode section=getSection(sectionName);
		if (section==null) return "";
		return section.innerText();
	}
	
	/**
	 * Returns "error" section as a node box.
	 * @return "error" section node.
	 */
	public XNode getErrorSection() {
		return getSection(ERROR_TAG);
	}
	
	/**
	 * Returns error section text
	 * @return error section text
	 */
	public String getErrorSectionText() {
		return getSectionText(ERROR_TAG);
	}
	
	/**
	 * Returns version string specification or "" if not exists.
	 * @param showIfDevelopment Display development details in results
	 * @return String version specification as given on creation or "" if version not exists.
	 */
	public String getVersion(boolean showIfDevelopment) {
		boolean development=false;
		XNode section=getSection(VERSION_TAG);
		if (section==null) return "";
		// This expects a text first child; a version section with no children at all (an empty
		// version) has no version.
		XNode version=section.firstChild();
		if (version!=null && version.isText()) {
			XNode environment=version.nextSibling();
			// The development marker only counts when it directly follows the version text.
			if (environment != null && environment.name().equalsIgnoreCase(DEVELOPMENT_TAG)) development=true;
			return version.innerText()+ ((showIfDevelopment && development) ? " (Dev)" : "" );
		}
		// A version section that starts with an element instead of text counts as having no
		// version.
		return "";
	}

	/**
	 * Returns version string specification adding development label if exists in version section.
	 * @return String version specification as given on creation or "" if version not exists.
	 */
	public String getVersion() {
		return getVersion(true);
	}

	/**
	 * Returns the Node instance of this object.
	 * @return	Instance as xnode
	 */
	public XNode toXNode() {
		// This returns the live node, so changes made to it show up in this container.
		return mainRoot;
	}
	
	/**
	 * Returns the String representation as xml Document.
	 * @return	A new String instance with the document XML format
	 */
	public String toXmlDocument() {
		return mainRoot.toXmlDocument();
	}
	
	/**
	 * Returns the String representation as outerXml.
	 * @return	A new String instance with the document XML format
	 */
	public String toXml() {
		return mainRoot.outerXml();
	}
	
	/**
	 * Returns the String representation as toXmlDocument().
	 * @return	A new String instance with the document XML format
	 */
	@Override
	public String toString() { return toXmlDocument(); }

	/**
	 * Finalizes internal nodes for garbage collection
	 */
	public void close() { 
		// XNode is not closed to avoid error in other references to those elements.
		mainRoot=null; 
		}


}

// Stand-in for the maker's schema model (giis.tdrules.openapi.model): a table and its columns.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table (or view) with its columns.
 */
public class TdEntity {
	private String name = "";
	private String entitytype = "";
	private List<TdAttribute> attributes = new ArrayList<>();

	/** Creates a table with no columns */
	public TdEntity(String name, String entitytype) {
		this.name = name;
		this.entitytype = entitytype;
	}

	/** Table name */
	public String getName() {
		return name;
	}

	/** "table" or "view" */
	public String getEntitytype() {
		return entitytype;
	}

	/** The columns, in table order */
	public List<TdAttribute> getAttributes() {
		return attributes;
	}

	/** Appends a column */
	public void addAttributesItem(TdAttribute attribute) {
		attributes.add(attribute);
	}
}

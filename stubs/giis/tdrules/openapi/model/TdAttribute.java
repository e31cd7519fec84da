// Stand-in for the maker's schema model (giis.tdrules.openapi.model): a column of a table.
package giis.tdrules.openapi.model;

/**
 * A column: name, data type and size, whether it is (part of) the primary key, whether it is
 * not null, and the column it references ("table.column", "" when none).
 */
public class TdAttribute {
	private String name = "";
	private String datatype = "";
	private String size = "";
	private boolean key;
	private boolean notnull;
	private String rid = "";

	/** Creates a column with all its fields */
	public TdAttribute(String name, String datatype, String size, boolean key, boolean notnull, String rid) {
		this.name = name;
		this.datatype = datatype;
		this.size = size;
		this.key = key;
		this.notnull = notnull;
		this.rid = rid;
	}

	/** Column name */
	public String getName() {
		return name;
	}

	/** Data type name */
	public String getDatatype() {
		return datatype;
	}

	/** Size (and scale, as "p,s"), "" when none */
	public String getSize() {
		return size;
	}

	/** Whether it is part of the primary key */
	public boolean isKey() {
		return key;
	}

	/** Whether it does not admit nulls */
	public boolean isNotnull() {
		return notnull;
	}

	/** Referenced column as "table.column", "" when none */
	public String getRid() {
		return rid;
	}
}

// Stand-in for the maker's data type catalog (giis.tdrules.store.dtypes): the SQL data type names.
package giis.tdrules.store.dtypes;

/**
 * Data type names of a DBMS; the generic one (any name) gives the usual SQL type names.
 */
public class DataTypes {
	private static final String[] ALL = { "char", "character", "varchar", "nchar", "nvarchar", "varchar2",
			"nvarchar2", "clob", "nclob", "text", "blob", "binary", "varbinary", "boolean", "bit", "tinyint",
			"smallint", "int", "integer", "bigint", "decimal", "numeric", "number", "real", "float", "double",
			"date", "time", "timestamp", "datetime", "interval" };

	private DataTypes() {
	}

	/** Returns the data types of the given DBMS (all share the generic list) */
	public static DataTypes get(String dbms) {
		return new DataTypes();
	}

	/** Returns all data type names, lower case */
	public String[] getAll() {
		return ALL.clone();
	}
}

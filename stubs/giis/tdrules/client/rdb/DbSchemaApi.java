// Stand-in for the maker's schema reader (giis.tdrules.client.rdb): table schemas from JDBC metadata.
package giis.tdrules.client.rdb;

import giis.tdrules.openapi.model.TdAttribute;
import giis.tdrules.openapi.model.TdEntity;
import giis.tdrules.openapi.model.TdSchema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the schema of tables (columns, types, sizes, primary keys, not null, foreign keys)
 * through the JDBC metadata of an open connection, which is not closed here.
 */
public class DbSchemaApi {
	private final Connection conn;
	private String catalog = null;
	private String schema = null;

	/** Reader over an open connection */
	public DbSchemaApi(Connection conn) {
		this.conn = conn;
	}

	/** Limits the search to a catalog and schema; null or "" means any */
	public DbSchemaApi setCatalogAndSchema(String catalog, String schema) {
		this.catalog = catalog == null || "".equals(catalog.trim()) ? null : catalog.trim();
		this.schema = schema == null || "".equals(schema.trim()) ? null : schema.trim();
		return this;
	}

	/**
	 * Returns the schema of the given tables, in that order. A name may be qualified with its
	 * schema and quoted; unquoted names are matched in the case the database stores them.
	 * A table that is not found is an error.
	 */
	public TdSchema getSchema(List<String> tables) {
		try {
			DatabaseMetaData meta = conn.getMetaData();
			TdSchema model = new TdSchema();
			model.setStoretype(meta.getDatabaseProductName());
			model.setCatalog(catalog == null ? "" : catalog);
			model.setSchema(schema == null ? "" : schema);
			for (String table : tables)
				model.addEntitiesItem(getTable(meta, table));
			return model;
		} catch (SQLException e) {
			throw new RuntimeException("DbSchemaApi.getSchema: " + e.getMessage(), e);
		}
	}

	private TdEntity getTable(DatabaseMetaData meta, String fullName) throws SQLException {
		String tableSchema = schema;
		String name = fullName.trim();
		int dot = name.lastIndexOf('.');
		if (dot > 0 && !name.endsWith("\"")) {
			tableSchema = storedCase(meta, name.substring(0, dot));
			name = name.substring(dot + 1);
		}
		name = storedCase(meta, name);
		String type = null;
		String esc = meta.getSearchStringEscape();
		String pattern = name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
		try (ResultSet rs = meta.getTables(catalog, tableSchema, pattern, null)) {
			if (rs.next()) {
				type = rs.getString("TABLE_TYPE");
				tableSchema = rs.getString("TABLE_SCHEM");
			}
		}
		if (type == null)
			throw new RuntimeException("DbSchemaApi.getSchema: table not found: " + fullName);
		TdEntity entity = new TdEntity(name, type.toUpperCase(Locale.ROOT).contains("VIEW") ? "view" : "table");
		Set<String> keys = new HashSet<>();
		try (ResultSet rs = meta.getPrimaryKeys(catalog, tableSchema, name)) {
			while (rs.next())
				keys.add(rs.getString("COLUMN_NAME"));
		}
		Map<String, String> fks = new HashMap<>();
		try (ResultSet rs = meta.getImportedKeys(catalog, tableSchema, name)) {
			while (rs.next())
				fks.put(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME"));
		}
		try (ResultSet rs = meta.getColumns(catalog, tableSchema, pattern, null)) {
			while (rs.next()) {
				String col = rs.getString("COLUMN_NAME");
				String dataType = rs.getString("TYPE_NAME");
				entity.addAttributesItem(new TdAttribute(col, dataType, size(dataType, rs), keys.contains(col),
						rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, fks.getOrDefault(col, "")));
			}
		}
		return entity;
	}

	private String size(String dataType, ResultSet rs) throws SQLException {
		String t = dataType.toUpperCase(Locale.ROOT);
		int digits = rs.getInt("DECIMAL_DIGITS");
		if (t.contains("DECIMAL") || t.contains("NUMERIC") || t.contains("NUMBER"))
			return rs.getInt("COLUMN_SIZE") + (digits > 0 ? "," + digits : "");
		if (t.contains("CHAR") || t.contains("BINARY"))
			return String.valueOf(rs.getInt("COLUMN_SIZE"));
		return "";
	}

	private String storedCase(DatabaseMetaData meta, String name) throws SQLException {
		if (name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("[") && name.endsWith("]")))
			return name.substring(1, name.length() - 1);
		if (meta.storesUpperCaseIdentifiers())
			return name.toUpperCase(Locale.ROOT);
		if (meta.storesLowerCaseIdentifiers())
			return name.toLowerCase(Locale.ROOT);
		return name;
	}
}

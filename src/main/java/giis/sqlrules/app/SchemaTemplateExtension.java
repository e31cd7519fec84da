package giis.sqlrules.app;

import giis.tdrules.client.rdb.DbSchemaApi;
import giis.tdrules.model.io.TdSchemaXmlSerializer;
import giis.tdrules.openapi.model.TdSchema;

import in2test.util.In2testException;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIWindow;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Table list and XML schema of the database given by the connection panel of a window.
 * The catalog and schema are those of the panel or, when empty, those of the connection.
 */
public class SchemaTemplateExtension {
	/**
	 * Type names vary between drivers, so both spellings of a plain table are requested along with
	 * views; a type a driver does not report matches nothing.
	 */
	private static final String[] TABLE_TYPES=new String[] {"TABLE","BASE TABLE","VIEW"};
	private UIWindow window;
	private SQLToolsTemplate.ConnectionPanel cp;

	/**
	 * @param window window that shows the progress in its status bar
	 * @param cp connection panel of the window
	 */
	public SchemaTemplateExtension(UIWindow window, SQLToolsTemplate.ConnectionPanel cp) {
		this.window=window;
		this.cp=cp;
	}

	/**
	 * @return names of the tables and views of the catalog and schema, one per line
	 */
	public String generateTableList() {
		window.setStatus("Reading the tables of the database...");
		StringBuilder sb=new StringBuilder();
		// Opens a connection from the panel for this call only; it is closed on return, and the
		// catalog and schema are read from it.
		try (Connection conn=cp.getConnection()) {
			DatabaseMetaData meta=conn.getMetaData();
			// "%" matches every table name. A null catalog or schema from the connection means
			// JDBC does not narrow the search by it.
			try (ResultSet rs=meta.getTables(getCatalog(conn), getSchema(conn), "%", TABLE_TYPES)) {
				while (rs.next())
					sb.append(rs.getString("TABLE_NAME")).append("\n");
			}
		} catch (SQLException e) {
			// The SQLException is wrapped unchecked, and a partly built list is discarded.
			throw new In2testException("SchemaTemplateExtension.generateTableList", "Can't read the tables: "+e.getMessage(), e);
		}
		return sb.toString();
	}

	/**
	 * @param tables names of tables, one per line (blank lines are skipped)
	 * @param formatted true to write one table or column per line, false for the XML in a single line
	 * @return the XML schema of the tables
	 */
	public String generateSchema(String tables, boolean formatted) {
		window.setStatus("Reading the schema of the tables...");
		List<String> tableList=new ArrayList<>();
		// trim also drops the "\r" of CRLF text, so Windows line ends give the same names.
		for (String table : tables.split("\n"))
			if (!table.trim().equals(""))
				tableList.add(table.trim());
		TdSchema schema;
		try (Connection conn=cp.getConnection()) {
			schema=new DbSchemaApi(conn).setCatalogAndSchema(getCatalog(conn), getSchema(conn)).getSchema(tableList);
		} catch (SQLException e) {
			throw new In2testException("SchemaTemplateExtension.generateSchema", "Can't read the schema: "+e.getMessage(), e);
		}
		String xml=new TdSchemaXmlSerializer().serialize(schema);
		// Only whitespace between tags is removed, e.g. "<a>\n  <b/>" becomes "<a><b/>";
		// whitespace inside text is kept.
		return formatted ? xml : xml.replaceAll(">\\s+<", "><");
	}

	private String getCatalog(Connection conn) throws SQLException {
		// A blank panel field falls back to the connection's own value, which may be null.
		return cp.inCatalog.isEmpty() ? conn.getCatalog() : cp.inCatalog.getText();
	}
	private String getSchema(Connection conn) throws SQLException {
		return cp.inSchema.isEmpty() ? conn.getSchema() : cp.inSchema.getText();
	}
}

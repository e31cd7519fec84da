// Stand-in for the maker's model serializers (giis.tdrules.model.io): database schema to and from XML.
package giis.tdrules.model.io;

import giis.portable.xml.tiny.XNode;
import giis.portable.xml.tiny.XNodeAbstract;
import giis.tdrules.openapi.model.TdAttribute;
import giis.tdrules.openapi.model.TdEntity;
import giis.tdrules.openapi.model.TdSchema;

/**
 * Schema XML: {@code <schema dbms=".." catalog=".." schema=".."><table name=".." type="table">
 * <column name=".." type=".." size=".." key="true" notnull="true" fk="table.column"/></table></schema>},
 * each attribute written only when it holds a value.
 */
public class TdSchemaXmlSerializer {

	/** Returns the XML of the schema, one table or column per line */
	public String serialize(TdSchema schema) {
		StringBuilder sb = new StringBuilder();
		sb.append("<schema");
		attribute(sb, "dbms", schema.getStoretype());
		attribute(sb, "catalog", schema.getCatalog());
		attribute(sb, "schema", schema.getSchema());
		sb.append(">\n");
		for (TdEntity table : schema.getEntities()) {
			sb.append("<table");
			attribute(sb, "name", table.getName());
			attribute(sb, "type", table.getEntitytype());
			sb.append(">\n");
			for (TdAttribute col : table.getAttributes()) {
				sb.append("  <column");
				attribute(sb, "name", col.getName());
				attribute(sb, "type", col.getDatatype());
				attribute(sb, "size", col.getSize());
				attribute(sb, "key", col.isKey() ? "true" : "");
				attribute(sb, "notnull", col.isNotnull() ? "true" : "");
				attribute(sb, "fk", col.getRid());
				sb.append(" />\n");
			}
			sb.append("</table>\n");
		}
		sb.append("</schema>");
		return sb.toString();
	}

	/** Reads a schema from its XML; a blank text gives an empty schema */
	public TdSchema deserialize(String xml) {
		TdSchema schema = new TdSchema();
		if (xml == null || "".equals(xml.trim()))
			return schema;
		XNode root = new XNode(xml);
		schema.setStoretype(root.getAttribute("dbms"));
		schema.setCatalog(root.getAttribute("catalog"));
		schema.setSchema(root.getAttribute("schema"));
		for (XNode xTable : root.getChildren("table")) {
			TdEntity table = new TdEntity(xTable.getAttribute("name"), xTable.getAttribute("type"));
			for (XNode xCol : xTable.getChildren("column"))
				table.addAttributesItem(new TdAttribute(xCol.getAttribute("name"), xCol.getAttribute("type"),
						xCol.getAttribute("size"), "true".equals(xCol.getAttribute("key")),
						"true".equals(xCol.getAttribute("notnull")), xCol.getAttribute("fk")));
			schema.addEntitiesItem(table);
		}
		return schema;
	}

	private void attribute(StringBuilder sb, String name, String value) {
		if (value != null && !"".equals(value))
			sb.append(" ").append(name).append("=\"").append(XNodeAbstract.encodeText(value)).append("\"");
	}
}

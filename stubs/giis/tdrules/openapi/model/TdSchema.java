// Stand-in for the maker's schema model (giis.tdrules.openapi.model): the tables of a database schema.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A database schema: the DBMS, catalog and schema it was read from and its tables.
 */
public class TdSchema {
	private String storetype = "";
	private String catalog = "";
	private String schema = "";
	private List<TdEntity> entities = new ArrayList<>();

	/** DBMS product name */
	public String getStoretype() {
		return storetype;
	}

	/** Sets the DBMS product name */
	public void setStoretype(String storetype) {
		this.storetype = storetype;
	}

	/** Catalog, may be "" */
	public String getCatalog() {
		return catalog;
	}

	/** Sets the catalog */
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/** Schema, may be "" */
	public String getSchema() {
		return schema;
	}

	/** Sets the schema */
	public void setSchema(String schema) {
		this.schema = schema;
	}

	/** The tables */
	public List<TdEntity> getEntities() {
		return entities;
	}

	/** Appends a table */
	public void addEntitiesItem(TdEntity entity) {
		entities.add(entity);
	}
}

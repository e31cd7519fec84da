// Stand-in for the maker's rules model (giis.tdrules.openapi.model): the tables used by a query.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables (entities) used by a query, or the error that prevented finding them.
 */
public class QueryEntitiesBody {
	private List<String> entities = new ArrayList<>();
	private String error = "";

	/** Table names, each once */
	public List<String> getEntities() {
		return entities;
	}

	/** Sets the table names */
	public void setEntities(List<String> entities) {
		this.entities = entities;
	}

	/** Error text, "" when there is none */
	public String getError() {
		return error;
	}

	/** Sets the error text */
	public void setError(String error) {
		this.error = error;
	}
}

package giis.tdrules.query.io;

import giis.tdrules.query.params.DataParameterSet;

/**
 * Options of {@link QueryParser}: the parameters whose tokens are replaced by their values while parsing.
 */
public class QueryParserConfig {
	/**
	 * Null means no parameter token is replaced while parsing.
	 */
	private DataParameterSet paramsToReplace = null;

	/** Parameters to replace by their value text (null: none) */
	public QueryParserConfig setParamsToReplace(DataParameterSet params) {
		// The set is stored as given, not copied; returns this so calls can be chained.
		this.paramsToReplace = params;
		return this;
	}

	/** Parameters to replace, null if none */
	public DataParameterSet getParamsToReplace() {
		return paramsToReplace;
	}
}

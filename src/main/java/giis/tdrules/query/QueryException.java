package giis.tdrules.query;

/**
 * Error in parsing or handling a query (unchecked).
 */
public class QueryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** Exception with a message */
	public QueryException(String message) {
		// Unchecked, so syntax errors pass through callers without throws clauses.
		super(message);
	}
}

// Stand-in for the maker's rules model (giis.tdrules.openapi.model): the rules or mutants generated for a query.
package giis.tdrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Coverage rules (rulesClass "fpc") or mutants (rulesClass "mutation") of a query, with the
 * query as given, as parsed, and the error of the generation ("" when none).
 */
public class TdRules {
	private String rulesClass = "";
	private String query = "";
	private String parsedQuery = "";
	private String error = "";
	private List<TdRule> rules = new ArrayList<>();

	/** Creates an empty set of rules of the given class ("fpc" or "mutation") */
	public TdRules(String rulesClass) {
		this.rulesClass = rulesClass;
	}

	/** "fpc" for coverage rules, "mutation" for mutants */
	public String getRulesClass() {
		return rulesClass;
	}

	/** The query as given */
	public String getQuery() {
		return query;
	}

	/** Sets the query as given */
	public void setQuery(String query) {
		this.query = query;
	}

	/** The query as written by the parser */
	public String getParsedQuery() {
		return parsedQuery;
	}

	/** Sets the query as written by the parser */
	public void setParsedQuery(String parsedQuery) {
		this.parsedQuery = parsedQuery;
	}

	/** The generation error, "" when none */
	public String getError() {
		return error;
	}

	/** Sets the generation error */
	public void setError(String error) {
		this.error = error;
	}

	/** The rules, in generation order */
	public List<TdRule> getRules() {
		return rules;
	}

	/** Appends a rule */
	public void addRulesItem(TdRule rule) {
		rules.add(rule);
	}
}

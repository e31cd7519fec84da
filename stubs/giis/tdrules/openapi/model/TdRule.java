// Stand-in for the maker's rules model (giis.tdrules.openapi.model): one coverage rule or mutant.
package giis.tdrules.openapi.model;

/**
 * A coverage rule or mutant: its identification, classification and SQL.
 */
public class TdRule {
	private String id = "";
	private String category = "";
	private String maintype = "";
	private String subtype = "";
	private String location = "";
	private String query = "";
	private String description = "";

	/** Creates a rule with all its fields */
	public TdRule(String id, String category, String maintype, String subtype, String location,
			String query, String description) {
		this.id = id;
		this.category = category;
		this.maintype = maintype;
		this.subtype = subtype;
		this.location = location;
		this.query = query;
		this.description = description;
	}

	/** Rule number, starting at 1 */
	public String getId() {
		return id;
	}

	/** Category (e.g. S) */
	public String getCategory() {
		return category;
	}

	/** Type (T, F, N for rules, ROR for mutants) */
	public String getMaintype() {
		return maintype;
	}

	/** Subtype, may be "" */
	public String getSubtype() {
		return subtype;
	}

	/** Clause where the rule or mutant applies (e.g. WHERE) */
	public String getLocation() {
		return location;
	}

	/** SQL of the rule */
	public String getQuery() {
		return query;
	}

	/** Short description */
	public String getDescription() {
		return description;
	}
}

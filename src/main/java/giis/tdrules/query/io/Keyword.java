package giis.tdrules.query.io;

import giis.portable.xml.tiny.XNode;

/**
 * Classifies a node of the parse tree (see {@link QueryParser}) by its keyword, the element name
 * ("#text" for text nodes). The KW_ constants are groups of element names.
 */
public class Keyword {
	/** Aggregate functions (count(*) is the separate element "countx") */
	public static final String[] KW_AGGREGATE = { "count", "sum", "avg", "min", "max",
			"countdistinct", "sumdistinct", "avgdistinct", "mindistinct", "maxdistinct" };
	/** Arithmetic operators */
	public static final String[] KW_ARITHMETIC_OP = { "plus", "minus", "mult", "div", "mod", "concat" };
	/** Exists subqueries */
	public static final String[] KW_EXISTS = { "exists", "notexists" };
	/** Joins with an on condition */
	public static final String[] KW_JOIN = { "join", "innerjoin", "leftjoin", "leftouterjoin", "rightjoin",
			"rightouterjoin", "fulljoin", "fullouterjoin" };
	/** The join condition inside a join */
	public static final String KW_JOINON = "on";
	/** Logical operators */
	public static final String[] KW_LOGICAL_OP = { "and", "or", "not" };
	/** Relational (comparison) operators */
	public static final String[] KW_RELATIONAL_OP = { "eq", "ne", "lt", "le", "gt", "ge" };
	/** The select clause */
	public static final String[] KW_SELECT = { "select" };
	/** Elements that may hold a subquery (or a value list, when their first child is text) */
	public static final String[] KW_SUBQUERY = { "par", "in", "notin", "exists", "notexists" };
	/** Elements that start a new query level */
	public static final String[] KW_TOPLEVEL = { "select" };
	/** Cross joins */
	public static final String[] KW_XJOIN = { "crossjoin" };

	// Nodes whose content is never looked into for columns
	private static final String[] TERMINALS = { "par", "datatype" };

	private final XNode node;
	private final String name;

	private Keyword(XNode node) {
		this.node = node;
		// Text nodes take the name "#text", so they match no keyword.
		this.name = node.name();
	}

	/** The keyword of a node (element or text) */
	public static Keyword key(XNode node) {
		return new Keyword(node);
	}

	/** True if the node has this keyword (element name, case insensitive) */
	public boolean is(String keyword) {
		// Case insensitive, so "AND" and "and" match.
		return name.equalsIgnoreCase(keyword);
	}

	/** True if the node has any of these keywords */
	public boolean is(String[] keywords) {
		for (String keyword : keywords) {
			if (is(keyword)) {
				return true;
			}
		}
		return false;
	}

	/** Aggregate function, count(*) and distinct aggregates included */
	public boolean isAggregateFunction() {
		// count(*) is parsed as "countx", outside KW_AGGREGATE.
		return is(KW_AGGREGATE) || is("countx");
	}

	/** Aggregate function with DISTINCT in its argument */
	public boolean isAggregateDistinctFunction() {
		// Relies on the distinct variants being named with the suffix, e.g. "sumdistinct".
		return is(KW_AGGREGATE) && name.endsWith("distinct");
	}

	/** Alias of a field, table or derived table */
	public boolean isAlias() {
		return is("alias");
	}

	/** Derived table in from */
	public boolean isDerivedTable() {
		return is("derivedtable");
	}

	/** Element node */
	public boolean isElement() {
		return node.isElement();
	}

	/** Text node */
	public boolean isText() {
		return node.isText();
	}

	/** The select clause */
	public boolean isSelect() {
		return is(KW_SELECT);
	}

	/** A subquery element holding a query (not a value list) */
	public boolean isSubquery() {
		if (!is(KW_SUBQUERY)) {
			return false;
		}
		XNode first = node.firstChild();
		// The parser puts a query's first element (select or par) first; a value list starts with
		// text, e.g. in(1,2).
		return first != null && first.isElement();
	}

	/** Node whose content is not looked into: scalar subquery, data type, or any of the additional keywords */
	public boolean isTerminal(String[] additionalTerminals) {
		// additionalTerminals may be null. Text nodes are never terminal.
		return node.isElement() && (is(TERMINALS) || additionalTerminals != null && is(additionalTerminals));
	}

	@Override
	public String toString() {
		return name;
	}
}

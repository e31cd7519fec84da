package giis.tdrules.query.io;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import giis.portable.xml.tiny.XNode;

/**
 * Writes a parse tree made by {@link QueryParser} back to SQL: keywords in upper case, single
 * spaces, and optionally each clause on its own line, indented by query level.
 * Parsing what it writes gives the same tree.
 */
public class QueryWriter {
	private static final Map<String, String> WORDS = new HashMap<>();
	static {
		// Pairs of node name then SQL text, so the array must have an even length. Clause and join
		// words end in a space because their children follow directly; par and derivedtable map to
		// empty text so only the parentheses are written.
		String[] pairs = { "eq", "=", "ne", "<>", "lt", "<", "le", "<=", "gt", ">", "ge", ">=", "plus", "+", "minus", "-",
				"mult", "*", "div", "/", "mod", "%", "concat", "||", "and", "AND", "or", "OR", "not", "NOT", "like", "LIKE",
				"notlike", "NOT LIKE", "between", "BETWEEN", "notbetween", "NOT BETWEEN", "betweenand", "AND", "isnull",
				"IS NULL", "isnotnull", "IS NOT NULL", "as", "AS", "union", "UNION", "unionall", "UNION ALL", "countx",
				"COUNT(*)", "in", "IN ", "notin", "NOT IN ", "exists", "EXISTS ", "notexists", "NOT EXISTS ", "par", "",
				"derivedtable", "", "join", "JOIN ", "innerjoin", "INNER JOIN ", "leftjoin", "LEFT JOIN ", "leftouterjoin",
				"LEFT OUTER JOIN ", "rightjoin", "RIGHT JOIN ", "rightouterjoin", "RIGHT OUTER JOIN ", "fulljoin",
				"FULL JOIN ", "fullouterjoin", "FULL OUTER JOIN ", "crossjoin", "CROSS JOIN ", "on", "ON ", "when",
				"WHEN ", "then", "THEN ", "else", "ELSE ", "from", "FROM ", "where", "WHERE ",
				"groupby", "GROUP BY ", "having", "HAVING ", "orderby", "ORDER BY ", "limit", "LIMIT ", "offset", "OFFSET " };
		for (int i = 0; i < pairs.length; i += 2) {
			WORDS.put(pairs[i], pairs[i + 1]);
		}
	}

	private final boolean indent;
	private final boolean clauseLines;
	private final boolean joinLines;
	private final boolean conditionLines;
	/**
	 * Empty until the first write.
	 */
	private String sql = "";

	/** Writer of the SQL in one line */
	public QueryWriter() {
		this(false, false, false, false);
	}

	/** Writer of the SQL in one line, or formatted (each clause on its own line, indented) */
	public QueryWriter(boolean formatted) {
		// Formatting turns on only indentation and clause lines; joins and conditions stay on the
		// clause line.
		this(formatted, formatted, false, false);
	}

	/**
	 * Writer with format options: indentation of subqueries, each clause on its own line, each
	 * join on its own line, each AND/OR on its own line
	 */
	public QueryWriter(boolean indent, boolean clauseLines, boolean joinLines, boolean conditionLines) {
		this.indent = indent;
		this.clauseLines = clauseLines;
		this.joinLines = joinLines;
		this.conditionLines = conditionLines;
	}

	/** Writes the SQL of a tree, read afterwards with toString() */
	public void write(XNode node) {
		sql = getSql(node);
	}

	/** The SQL of the last write */
	@Override
	public String toString() {
		return sql;
	}

	/** SQL of a tree: a whole statement, a query, a clause or any node of an expression */
	public String getSql(XNode node) {
		// Only sql and unionblock go through query, so that their children are written as separate
		// clauses.
		if (node.isElement() && (node.name().equals("sql") || node.name().equals("unionblock"))) {
			return query(node, 0);
		}
		return node(node, 0);
	}

	/** SQL of the query held by a node, without its wrapper (parentheses, IN, EXISTS) */
	public String getInnerSql(XNode node) {
		// The children are always written as clauses at level 0, whatever the node holds.
		return query(node, 0);
	}

	private String newLine(int level) {
		StringBuilder sb = new StringBuilder("\n");
		// Without indentation a break is a bare newline; with it, level 2 gives four spaces.
		for (int i = 0; indent && i < level; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/** A query: its clauses, union blocks and operators, a view header */
	private String query(XNode q, int level) {
		StringBuilder sb = new StringBuilder();
		for (XNode n = q.firstChild(); n != null; n = n.nextSibling()) {
			// Separators go only between children, never before the first.
			if (sb.length() > 0) {
				sb.append(clauseLines ? newLine(level) : " ");
			}
			String name = n.name();
			if (name.equals("createview")) {
				// The first child is the view name and the optional second child the column list;
				// the next clause follows the AS.
				sb.append("CREATE VIEW ").append(n.firstChild().innerText());
				XNode columns = n.firstChild().nextSibling();
				if (columns != null) {
					sb.append(" (").append(sequence(columns, level, false)).append(')');
				}
				sb.append(" AS");
			} else if (name.equals("unionblock")) {
				sb.append(query(n, level));
			} else {
				sb.append(node(n, level));
			}
		}
		return sb.toString();
	}

	/** Children of a node, space separated, with commas and aliases */
	private String sequence(XNode parent, int level, boolean aliasAs) {
		StringBuilder sb = new StringBuilder();
		for (XNode n = parent.firstChild(); n != null; n = n.nextSibling()) {
			String name = n.name();
			// The comma sticks to the previous item and the next item adds the space, giving "a,
			// b".
			if (name.equals("coma")) {
				sb.append(',');
				continue;
			}
			if (name.equals("alias")) {
				// Only the select list writes AS; elsewhere an alias is just separated by a space,
				// as in "t1 x".
				sb.append(aliasAs ? " AS " : " ").append(n.innerText());
				continue;
			}
			if (sb.length() > 0) {
				// The first item never breaks. Joins and AND/OR break one level deeper than the
				// clause.
				boolean lineBreak = joinLines && Keyword.key(n).is(Keyword.KW_JOIN) || joinLines && name.equals("crossjoin")
						|| conditionLines && (name.equals("and") || name.equals("or"));
				sb.append(lineBreak ? newLine(level + 1) : " ");
			}
			sb.append(node(n, level));
		}
		return sb.toString();
	}

	/**
	 * A node holds a query when its first child is one of these elements; otherwise it holds a
	 * list, as in IN (1, 2).
	 */
	private boolean holdsQuery(XNode n) {
		XNode first = n.firstChild();
		return first != null && first.isElement() && (first.name().equals("select") || first.name().equals("unionblock")
				|| first.name().equals("par") || first.name().equals("createview"));
	}

	/** Any node */
	private String node(XNode n, int level) {
		if (n.isText()) {
			return n.value();
		}
		String name = n.name();
		switch (name) {
		case "composite":
		case "datatype":
			return n.innerText();
		case "paren":
			return "(" + sequence(n, level, false) + ")";
		case "par":
		case "in":
		case "notin":
		case "exists":
		case "notexists":
		case "derivedtable":
			// Subqueries are written one level deeper so formatted output indents them.
			String content = holdsQuery(n) ? query(n, level + 1) : sequence(n, level, false);
			return WORDS.get(name) + "(" + content + ")";
		case "function":
			// The first child is the function name text, and the second holds the arguments.
			return n.firstChild().value() + "(" + sequence(n.firstChild().nextSibling(), level, false) + ")";
		case "case":
			return "CASE " + sequence(n, level, false) + " END";
		case "select":
			return "SELECT " + (n.getAttribute("distinct").equals("true") ? "DISTINCT " : "")
					+ (n.getAttribute("top").equals("") ? "" : "TOP(" + n.getAttribute("top") + ") ") + sequence(n, level, true);
		case "asc":
		case "desc":
			return sequence(n, level, false) + " " + name.toUpperCase(Locale.ROOT);
		case "sql":
		case "unionblock":
			return query(n, level);
		default:
			break;
		}
		// For example, countdistinct is written as COUNT(DISTINCT x).
		if (Keyword.key(n).is(Keyword.KW_AGGREGATE)) {
			String function = name.replace("distinct", "").toUpperCase(Locale.ROOT);
			return function + "(" + (name.endsWith("distinct") ? "DISTINCT " : "") + sequence(n, level, false) + ")";
		}
		String word = WORDS.get(name);
		// A name missing from WORDS is a container that writes only its children.
		if (word == null) { // cond, expr, args, viewcolumns, ...
			return sequence(n, level, false);
		}
		// A keyword node without children is an operator; trimming drops the trailing space clause
		// words carry.
		if (n.firstChild() == null) { // operator
			return word.trim();
		}
		// clauses and join parts
		return word + sequence(n, level, false);
	}
}

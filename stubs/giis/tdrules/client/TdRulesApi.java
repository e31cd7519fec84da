// Stand-in for the maker's rules service client (giis.tdrules.client): computes tables, coverage rules and mutants locally.
package giis.tdrules.client;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.openapi.model.QueryEntitiesBody;
import giis.tdrules.openapi.model.TdAttribute;
import giis.tdrules.openapi.model.TdEntity;
import giis.tdrules.openapi.model.TdRule;
import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.dtypes.DataTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Client of the rules service. The service cannot be reached here, so this stand-in computes
 * the answers locally from its input with the project's parser and writer, and ignores the
 * address. Any failure is returned in the error field of the answer, never thrown.
 */
public class TdRulesApi {
	private static final String[] OPERATORS = { "=", "<>", "<", "<=", ">", ">=" };
	private String notName = null;

	/** Client of the service at the given address (not used by the stand-in) */
	public TdRulesApi(String url) {
		// The local computation needs no address
	}

	/** Tables used by the query (and its subqueries), each once; or the parse error */
	public QueryEntitiesBody getEntities(String sql) {
		QueryEntitiesBody body = new QueryEntitiesBody();
		try {
			body.setEntities(newQuery(new QueryParser(sql).getXML()).getAllTableNames());
		} catch (RuntimeException e) {
			body.setError(message(e));
		}
		return body;
	}

	/**
	 * Coverage rules: for each atomic condition c of the WHERE (outside subqueries, in the
	 * order written), with P the whole WHERE, a rule T with WHERE
	 * (P[c:=1=1]) AND NOT (P[c:=1=0]) AND (c) (the two placeholders swapped for a c under an odd
	 * number of NOTs), a rule F with NOT (c) at the end, and a rule N
	 * with (x IS NULL) at the end for each column x of c that the schema says may be null.
	 * A query without WHERE gets one rule: itself. Option formatquery formats the rules' SQL.
	 */
	public TdRules getRules(TdSchema schema, String sql, String options) {
		TdRules rules = new TdRules("fpc");
		rules.setQuery(sql);
		try {
			// This stub reads only the formatquery option and ignores any other option, unlike the
			// service.
			boolean formatted = options != null && options.toLowerCase(Locale.ROOT).contains("formatquery");
			XNode root = new QueryParser(sql).getXML();
			rules.setParsedQuery(new QueryWriter().getSql(root));
			XNode where = newQuery(root).getWhere();
			if (where == null) {
				rules.addRulesItem(rule(rules, "T", "", "WHERE", write(root, formatted),
						"The query has no WHERE: it returns some row"));
				return rules;
			}
			List<NodeRange> conditions = new ArrayList<>();
			collectConditions(where, false, conditions);
			for (NodeRange c : conditions) {
				String cText = sqlOf(c.nodes());
				String p1 = sqlOf(replaced(root, c, c.negated ? "1 = 0" : "1 = 1", where));
				String p0 = sqlOf(replaced(root, c, c.negated ? "1 = 1" : "1 = 0", where));
				String base = "(" + p1 + ") AND NOT (" + p0 + ") AND ";
				rules.addRulesItem(rule(rules, "T", "", "WHERE", withWhere(root, where, base + "(" + cText + ")", formatted),
						"Condition " + cText + " is TRUE"));
				rules.addRulesItem(rule(rules, "F", "", "WHERE", withWhere(root, where, base + "NOT (" + cText + ")", formatted),
						"Condition " + cText + " is FALSE"));
				for (String column : nullableColumns(root, c, schema))
					rules.addRulesItem(rule(rules, "N", "", "WHERE",
							withWhere(root, where, base + "(" + column + " IS NULL)", formatted),
							"Column " + column + " of condition " + cText + " is NULL"));
			}
		} catch (RuntimeException e) {
			rules.setError(message(e));
		}
		return rules;
	}

	/**
	 * Mutants: for each relational operator (=, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=) in WHERE, ON
	 * and HAVING, one mutant (type ROR) for each other operator.
	 */
	public TdRules getMutants(TdSchema schema, String sql, String options) {
		TdRules rules = new TdRules("mutation");
		rules.setQuery(sql);
		try {
			boolean formatted = options != null && options.toLowerCase(Locale.ROOT).contains("formatquery");
			XNode root = new QueryParser(sql).getXML();
			rules.setParsedQuery(new QueryWriter().getSql(root));
			Map<String, String> opNames = operatorNames();
			List<XNode> all = descendants(root);
			// This stub makes only ROR mutants from relational operators, while the service also
			// makes other kinds of mutants.
			for (int i = 0; i < all.size(); i++) {
				XNode op = all.get(i);
				String location = clauseOf(op);
				if (!op.isElement() || !opNames.containsKey(op.name()) || "".equals(location))
					continue;
				for (Map.Entry<String, String> other : opNames.entrySet()) {
					if (other.getKey().equals(op.name()))
						continue;
					XNode mutant = root.cloneNode();
					XNode target = descendants(mutant).get(i);
					target.insertBefore(target.createElement(other.getKey()));
					target.parent().removeChild(target);
					rules.addRulesItem(rule(rules, "ROR", "", location, write(mutant, formatted),
							"Operator " + opNames.get(op.name()) + " replaced by " + other.getValue() + " in " + location));
				}
			}
		} catch (RuntimeException e) {
			rules.setError(message(e));
		}
		return rules;
	}

	// A run of consecutive sibling nodes: the children [start, start+count) of parent
	private static class NodeRange {
		final XNode parent;
		final int start;
		final int count;
		final boolean negated; // under an odd number of NOTs

		NodeRange(XNode parent, int start, int count, boolean negated) {
			this.parent = parent;
			this.start = start;
			this.count = count;
			this.negated = negated;
		}

		List<XNode> nodes() {
			List<XNode> nodes = new ArrayList<>();
			XNode n = child(parent, start);
			for (int i = 0; i < count && n != null; i++, n = n.nextSibling())
				nodes.add(n);
			return nodes;
		}
	}

	/**
	 * Adds the atomic conditions of the condition held by the container: the operands between
	 * AND/OR, after any leading NOT; grouped conditions are searched inside. Negated tells
	 * whether the container is under an odd number of NOTs.
	 */
	private void collectConditions(XNode container, boolean negated, List<NodeRange> out) {
		List<XNode> children = children(container);
		int segStart = 0;
		for (int i = 0; i <= children.size(); i++) {
			if (i < children.size() && !isAndOr(children.get(i)))
				continue;
			int s = segStart;
			while (s < i && isNot(children.get(s)))
				s++;
			boolean segNegated = negated ^ (s - segStart) % 2 == 1;
			if (i - s == 1 && isGroup(children.get(s)))
				collectConditions(children.get(s), segNegated, out);
			else if (s < i)
				out.add(new NodeRange(container, s, i - s, segNegated));
			segStart = i + 1;
		}
	}

	// An element outside subqueries that holds a condition with logical operators
	private boolean isGroup(XNode x) {
		if (!x.isElement() || Keyword.key(x).is(Keyword.KW_SUBQUERY))
			return false;
		for (XNode child : children(x))
			if (child.isElement() && Keyword.key(child).is(Keyword.KW_LOGICAL_OP))
				return true;
		return x.childCount() == 1 && isGroup(x.firstChild());
	}

	private boolean isAndOr(XNode x) {
		return x.isElement() && Keyword.key(x).is(Keyword.KW_LOGICAL_OP) && !isNot(x);
	}

	private boolean isNot(XNode x) {
		if (notName == null)
			notName = findNotName();
		return x.isElement() && Keyword.key(x).is(Keyword.KW_LOGICAL_OP) && x.name().equalsIgnoreCase(notName);
	}

	// Name of the NOT element, found by parsing a NOT condition
	private String findNotName() {
		XNode where = newQuery(new QueryParser("SELECT a FROM t WHERE NOT a = 1").getXML()).getWhere();
		for (XNode x : descendants(where))
			if (x.isElement() && Keyword.key(x).is(Keyword.KW_LOGICAL_OP))
				return x.name();
		return "not";
	}

	// Element name of each relational operator, with its symbol, found by parsing a comparison
	private Map<String, String> operatorNames() {
		Map<String, String> names = new LinkedHashMap<>();
		for (String op : OPERATORS) {
			XNode where = newQuery(new QueryParser("SELECT a FROM t WHERE a " + op + " 1").getXML()).getWhere();
			for (XNode x : descendants(where))
				if (x.isElement() && Keyword.key(x).is(Keyword.KW_RELATIONAL_OP))
					names.put(x.name(), op);
		}
		return names;
	}

	// Name (upper case) of the nearest WHERE, HAVING or ON clause holding the node, "" if none or
	// another clause is nearer
	private String clauseOf(XNode x) {
		for (XNode p = x.parent(); p != null; p = p.parent()) {
			Keyword key = Keyword.key(p);
			if (key.is("where") || key.is("having") || key.is(Keyword.KW_JOINON))
				return p.name().toUpperCase(Locale.ROOT);
			if (key.isSelect() || key.is("from") || key.is("groupby") || key.is("orderby"))
				return "";
		}
		return "";
	}

	/**
	 * The children of the WHERE of a copy of the query where the condition is replaced by the
	 * given text.
	 */
	private List<XNode> replaced(XNode root, NodeRange c, String text, XNode where) {
		XNode copy = root.cloneNode();
		XNode parent = locate(copy, path(c.parent));
		List<XNode> nodes = new NodeRange(parent, c.start, c.count, c.negated).nodes();
		nodes.get(0).insertBefore(parent.createText(text));
		for (XNode n : nodes)
			parent.removeChild(n);
		return children(locate(copy, path(where)));
	}

	/** SQL of the query with the condition text as the body of its WHERE */
	private String withWhere(XNode root, XNode where, String condition, boolean formatted) {
		XNode copy = root.cloneNode();
		XNode copyWhere = locate(copy, path(where));
		copyWhere.setInnerText("");
		copyWhere.appendChild(copyWhere.createText(condition));
		return write(copy, formatted);
	}

	// Writes the query, normalized by parsing what was written
	private String write(XNode root, boolean formatted) {
		String sql = new QueryWriter().getSql(root);
		return new QueryWriter(formatted).getSql(new QueryParser(sql).getXML());
	}

	// SQL text of a run of nodes
	private String sqlOf(List<XNode> nodes) {
		XNode holder = new XNode("<sqlpart/>");
		for (XNode n : nodes)
			holder.appendChild(holder.importNode(n));
		return new QueryWriter().getSql(holder).trim();
	}

	// Columns of the condition that the schema says may be null, each once
	private List<String> nullableColumns(XNode root, NodeRange c, TdSchema schema) {
		List<String> columns = new ArrayList<>();
		Query query = newQuery(root);
		for (XNode n : c.nodes()) {
			XNodeList refs = query.getClauseColumns(n);
			for (int i = 0; i < refs.size(); i++) {
				String column = sqlOf(List.of(refs.get(i)));
				if (!columns.contains(column) && isNullable(column, schema))
					columns.add(column);
			}
		}
		return columns;
	}

	/**
	 * Whether the column (name or qualifier.name) may be null: some table of the schema that
	 * has it (the one named as qualifier, if any) does not declare it not null or key.
	 */
	private boolean isNullable(String column, TdSchema schema) {
		if (schema == null)
			return false;
		String name = unquote(column.substring(column.lastIndexOf('.') + 1));
		String qualifier = column.contains(".") ? unquote(column.substring(0, column.lastIndexOf('.'))) : "";
		boolean qualifierIsTable = false;
		for (TdEntity table : schema.getEntities())
			qualifierIsTable = qualifierIsTable || table.getName().equalsIgnoreCase(qualifier);
		for (TdEntity table : schema.getEntities()) {
			if (qualifierIsTable && !table.getName().equalsIgnoreCase(qualifier))
				continue;
			for (TdAttribute col : table.getAttributes())
				if (col.getName().equalsIgnoreCase(name) && !col.isNotnull() && !col.isKey())
					return true;
		}
		return false;
	}

	private String unquote(String name) {
		String n = name.trim();
		if (n.length() > 1 && (n.startsWith("\"") || n.startsWith("[")))
			return n.substring(1, n.length() - 1);
		return n;
	}

	private TdRule rule(TdRules rules, String type, String subtype, String location, String sql, String description) {
		return new TdRule(String.valueOf(rules.getRules().size() + 1), "S", type, subtype, location, sql, description);
	}

	private Query newQuery(XNode root) {
		return new Query(root, DataTypes.get("").getAll());
	}

	private String message(RuntimeException e) {
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	// ---- tree navigation by child positions, to find in a copy the node of the original ----

	private static List<XNode> children(XNode x) {
		List<XNode> list = new ArrayList<>();
		for (XNode n = x.firstChild(); n != null; n = n.nextSibling())
			list.add(n);
		return list;
	}

	private static XNode child(XNode x, int index) {
		XNode n = x.firstChild();
		for (int i = 0; i < index && n != null; i++)
			n = n.nextSibling();
		return n;
	}

	private static int indexOf(XNode x) {
		int i = 0;
		for (XNode n = x.previousSibling(); n != null; n = n.previousSibling())
			i++;
		return i;
	}

	// Child positions from the root element of the document down to the node
	private static List<Integer> path(XNode x) {
		List<Integer> path = new ArrayList<>();
		for (XNode n = x; n.parent() != null; n = n.parent())
			path.add(0, indexOf(n));
		return path;
	}

	private static XNode locate(XNode root, List<Integer> path) {
		XNode n = root;
		for (int i : path)
			n = child(n, i);
		return n;
	}

	// All descendants in document order
	private static List<XNode> descendants(XNode x) {
		List<XNode> list = new ArrayList<>();
		for (XNode n = x.firstChild(); n != null; n = n.nextSibling()) {
			list.add(n);
			list.addAll(descendants(n));
		}
		return list;
	}
}

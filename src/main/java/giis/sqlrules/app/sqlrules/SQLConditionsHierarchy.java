package giis.sqlrules.app.sqlrules;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.store.dtypes.DataTypes;

import in2test.util.In2testException;
import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Truth table of the conditions of a query: the atomic conditions of its WHERE (found by walking
 * its AND/OR/NOT tree) and the truth values (T, F, or N for unknown) that they and the whole WHERE
 * take on the rows of its FROM, with the number of rows of each combination.
 */
public class SQLConditionsHierarchy {
	private static final String WHERE_COLUMN="where";
	private static final String COUNT_COLUMN="count";
	private final Data db;
	private final List<String> conditions=new ArrayList<>();
	private final String whereSql;
	private final String fromSql;

	/**
	 * Finds the atomic conditions of the query
	 * @param sql the query
	 * @param db database where the truth table is computed
	 */
	public SQLConditionsHierarchy(String sql, Data db) {
		this.db=db;
		Query query=new Query(new QueryParser(sql).getXML(), DataTypes.get("").getAll());
		// Both clauses are needed: the truth table evaluates the WHERE over the rows of the FROM.
		if (query.getWhere()==null || query.getFrom()==null)
			throw new In2testException("SQLConditionsHierarchy","The query has no WHERE clause to analyze: "+sql);
		// The children of the where element are its flat sequence of operands and and/or/not
		// elements.
		List<XNode> whereBody=children(query.getWhere());
		whereSql=sqlOf(whereBody);
		// The from element is written with its FROM keyword, so it can follow a select list
		// directly in the query below.
		fromSql=sqlOf(List.of(query.getFrom()));
		List<List<XNode>> atoms=new ArrayList<>();
		collectConditions(whereBody, atoms);
		for (List<XNode> atom : atoms)
			conditions.add(sqlOf(atom));
	}

	/**
	 * Runs the query of the truth table
	 * @return a table with a child element per row, and a child per column (c1..cn, where, count);
	 * the first row gives the SQL of each condition, the rest a combination of truth values each
	 */
	public XNode getConditionTruthTable() {
		List<String> columns=new ArrayList<>();
		for (int i=0; i<conditions.size(); i++)
			columns.add("c"+(i+1));
		columns.add(WHERE_COLUMN);
		// The whole WHERE goes last, so values line up with the columns c1..cn, where.
		List<String> expressions=new ArrayList<>(conditions);
		expressions.add(whereSql);

		XNode table=new XNode("<truthtable/>");
		// The header row holds the SQL of each expression and an empty count.
		List<String> first=new ArrayList<>(expressions);
		first.add("");
		addRow(table, columns, first);

		// the columns of the query are named v1..vn+1 (where is a reserved word)
		StringBuilder inner=new StringBuilder();
		List<String> aliases=new ArrayList<>();
		for (int i=0; i<expressions.size(); i++) {
			aliases.add("v"+(i+1));
			// Each expression becomes a three-valued CASE.
			inner.append(i==0 ? "" : ", ").append(truthValue(expressions.get(i))).append(" AS ").append(aliases.get(i));
		}
		String list=String.join(", ", aliases);
		// Example with one condition: SELECT v1, v2, COUNT(*) AS nrows FROM (SELECT CASE.. AS v1,
		// CASE.. AS v2 FROM t) truthtable GROUP BY v1, v2 ORDER BY v1, v2. Combinations that no
		// row takes do not appear.
		String sql="SELECT "+list+", COUNT(*) AS nrows FROM (SELECT "+inner+" "+fromSql+") truthtable"
				+" GROUP BY "+list+" ORDER BY "+list;
		ResultSet rs=db.query(sql, null, 0, 0, 0);
		try {
			while (rs.next()) {
				List<String> values=new ArrayList<>();
				// JDBC columns are 1-based, and the extra last column is nrows.
				for (int i=1; i<=columns.size()+1; i++)
					values.add(rs.getString(i));
				addRow(table, columns, values);
			}
		} catch (SQLException e) {
			throw new In2testException("SQLConditionsHierarchy.getConditionTruthTable","Can't read the truth table: "+sql,e);
		} finally {
			// Closed even when reading fails.
			Data.closeResultSet(rs);
		}
		return table;
	}

	private static String truthValue(String condition) {
		// A condition that is neither true nor false, e.g. a=1 when a is NULL, gives 'N'. The
		// condition text appears twice.
		return "CASE WHEN ("+condition+") THEN 'T' WHEN NOT ("+condition+") THEN 'F' ELSE 'N' END";
	}

	private static void addRow(XNode table, List<String> columns, List<String> values) {
		XNode row=table.appendChild("row");
		for (int i=0; i<columns.size(); i++)
			row.appendChild(columns.get(i)).setInnerText(values.get(i));
		// values has one more element than columns: the row count.
		row.appendChild(COUNT_COLUMN).setInnerText(values.get(columns.size()));
	}

	/**
	 * Adds the atomic conditions of a condition given as a sequence of sibling nodes: the operands
	 * between AND/OR after any leading NOT; an operand that is a grouped condition is searched inside.
	 */
	private static void collectConditions(List<XNode> condition, List<List<XNode>> atoms) {
		// Example: "NOT a=1 AND (b=2 OR c=3)" gives the atoms a=1, b=2 and c=3.
		List<XNode> operand=new ArrayList<>();
		for (XNode node : condition) {
			if (isAndOr(node)) {
				addOperand(operand, atoms);
				operand=new ArrayList<>();
			} else if (!(operand.isEmpty() && isNot(node))) {
				operand.add(node);
			}
		}
		addOperand(operand, atoms);
	}

	private static void addOperand(List<XNode> operand, List<List<XNode>> atoms) {
		if (operand.isEmpty())
			return;
		// Descending into a lone group splits "(a OR b)" into a and b instead of keeping one atom.
		if (operand.size()==1 && isGroup(operand.get(0)))
			collectConditions(children(operand.get(0)), atoms);
		else
			atoms.add(operand);
	}

	/** An element (not a subquery) that holds a compound condition or a single element */
	private static boolean isGroup(XNode node) {
		// Subquery elements (EXISTS, IN, scalar par) stay whole atoms.
		if (!node.isElement() || Keyword.key(node).is(Keyword.KW_SUBQUERY))
			return false;
		List<XNode> children=children(node);
		// An element wrapping a single element is unwrapped, e.g. a paren holding one cond.
		if (children.size()==1 && children.get(0).isElement())
			return true;
		for (XNode child : children)
			if (child.isElement() && Keyword.key(child).is(Keyword.KW_LOGICAL_OP))
				return true;
		return false;
	}

	private static boolean isAndOr(XNode node) {
		return node.isElement() && (Keyword.key(node).is("and") || Keyword.key(node).is("or"));
	}

	private static boolean isNot(XNode node) {
		return node.isElement() && Keyword.key(node).is("not");
	}

	private static List<XNode> children(XNode node) {
		List<XNode> list=new ArrayList<>();
		// Text nodes are included, so operands keep their literal parts.
		for (XNode child=node.firstChild(); child!=null; child=child.nextSibling())
			list.add(child);
		return list;
	}

	/** SQL text of a sequence of sibling nodes */
	private static String sqlOf(List<XNode> nodes) {
		XNode holder=new XNode("<sqlpart/>");
		for (XNode node : nodes)
			holder.appendChild(holder.importNode(node));
		// The written SQL is trimmed so it can be embedded in the CASE text.
		return new QueryWriter().getSql(holder).trim();
	}
}

/*
 * Tests the accessors of Query on trees built by QueryParser: table name collection, turning a
 * view with a column list into a plain select, union blocks, select fields and aliases, grouping
 * detection, subquery references, and the comparisons and columns of a clause. The query helper
 * wraps a parse tree with the TYPES array, and sql writes each node of a list back to SQL, so
 * results compare as text.
 */
package giis.tdrules.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import giis.tdrules.query.io.Keyword;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;

/**
 * Query.java's own methods answer right on the trees made by the parser.
 */
class QueryTest {
	/**
	 * Passed as the second Query constructor argument in every test of this class.
	 */
	private static final String[] TYPES = { "int", "varchar" };

	private static Query query(String sql) {
		return new Query(new QueryParser(sql).getXML(), TYPES);
	}

	private static List<String> sql(XNodeList nodes) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < nodes.size(); i++) {
			list.add(new QueryWriter().getSql(nodes.get(i)));
		}
		return list;
	}

	@Test
	void testAllTableNamesOnceEach() {
		Query q = query("select e.name, (select max(id) from Dept) from emp e inner join dept d on d.id = e.dept_id "
				+ "left join s.loc l on l.id = d.id, emp e2 cross join bonus where e.id in (select emp_id from award) "
				+ "and exists (select 1 from (select * from project p where p.id in (select 1 from task)) x)");
		// The tables of the main FROM come first, then those of the subqueries. A name that
		// differs only in case (Dept) or a repeated table under another alias is not added again.
		// The schema-qualified s.loc keeps its qualifier.
		assertEquals("[emp, dept, s.loc, bonus, award, project, task]", q.getAllTableNames().toString());
		// In a union the blocks add names in order, so Dept keeps its capital letter here and the
		// second emp is skipped.
		assertEquals("[emp, Dept, bonus]", query("select a from emp union all select b from Dept "
				+ "union select c from bonus b, emp e order by 1").getAllTableNames().toString());
	}

	@Test
	void testTransformViewToEquivalentSelect() {
		// column list on a union: each block gets the view column names as aliases
		QueryParser parser = new QueryParser("create view v (c1, c2) as select a x, b from t union select c, d + 1 from u");
		Query q = new Query(parser.getXML(), TYPES);
		// The first child of the view node holds the view name.
		assertEquals("v", q.getView().firstChild().innerText());
		// The tree is rewritten in place, so the parser's own text of statement 0 shows the view
		// column names as aliases, replacing x in the first block.
		q.transformToEquivalentSelect();
		assertEquals("SELECT a AS c1, b AS c2 FROM t UNION SELECT c AS c1, d + 1 AS c2 FROM u", parser.getParsedSQL(0));
		// After the rewrite, the root element keeps the view name as its name attribute.
		assertEquals("v", q.getXML().getAttribute("name"));
		// no column list: the query stays as it is
		parser = new QueryParser("CREATE VIEW w AS SELECT a x, b FROM t WHERE a > 0");
		new Query(parser.getXML(), TYPES).transformToEquivalentSelect();
		assertEquals("SELECT a AS x, b FROM t WHERE a > 0", parser.getParsedSQL(0));
		// The column list names one column for a two-column select, so the rewrite must throw.
		Query wrong = query("create view v (c1) as select a, b from t");
		assertThrows(QueryException.class, wrong::transformToEquivalentSelect);
	}

	@Test
	void testUnionBlocks() {
		// The ORDER BY applies to the whole union, so getOrderByFields on the union returns [2].
		Query q = query("(select a, b from t where a = 1) union all select c, d from u order by 2");
		assertTrue(q.isUnion());
		assertEquals(2, q.getUnionQueries().size());
		assertEquals("[2]", sql(q.getOrderByFields()).toString());
		// Each union block is wrapped in a Query of its own to read its select list, WHERE and
		// tables.
		Query first = new Query(q.getUnionQueries().get(0), TYPES);
		assertEquals("[a, b]", sql(first.getSelectFields()).toString());
		assertEquals("[a = 1]", sql(first.getClauseRelationalExpressions(first.getWhere(), Keyword.KW_RELATIONAL_OP)).toString());
		assertEquals("[u]", new Query(q.getUnionQueries().get(1), TYPES).getTableNames().toString());
		// A union has no single select list, so asking for one throws.
		assertThrows(QueryException.class, q::getSelectFields);
	}

	@Test
	void testSelectFieldsAndAliases() {
		Query q = query("select distinct a, t.b as x, sum(c * 2) total, count(*), upper(d) from t group by a, t.b, d");
		// Fields are written without their aliases; SUM and COUNT come out in upper case, while
		// upper(d) keeps its case.
		assertEquals("[a, t.b, SUM(c * 2), COUNT(*), upper(d)]", sql(q.getSelectFields()).toString());
		assertEquals("[, x, total, , ]", aliases(q.getSelectFields()));
		assertEquals("[a, t.b, d]", sql(q.getGroupByFields()).toString());
		// The map is keyed by the alias where there is one, otherwise by the lower-case
		// expression. The TreeSet sorts the keys, so the map's own order does not matter.
		assertEquals("[a, count(*), total, upper(d), x]", new java.util.TreeSet<>(q.getSelectListAsMap().keySet()).toString());
		// Each field without an alias gets the prefix plus its zero-based position: positions 0, 3
		// and 4 give c0, c3 and c4, and x and total stay.
		q.ensureSelectFieldsAlias("c");
		assertEquals("[c0, x, total, c3, c4]", aliases(q.getSelectFields()));
		assertEquals("SELECT DISTINCT a AS c0, t.b AS x, SUM(c * 2) AS total, COUNT(*) AS c3, upper(d) AS c4 FROM t "
				+ "GROUP BY a, t.b, d", q.getSQL());
		// hasGroups is true with a GROUP BY or when every field is an aggregate; a plain column
		// next to MAX without GROUP BY gives false.
		assertTrue(q.hasGroups());
		assertTrue(query("select count(*), max(a) from t").hasGroups());
		assertFalse(query("select a, max(a) from t").hasGroups());
		XNodeList aggregates = query("select max(a), count(distinct b) from t").getSelectFields();
		// Only an aggregate with DISTINCT inside it counts; MAX(a) does not.
		assertFalse(Query.hasAggregateDistinctFunctions(aggregates.get(0)));
		assertTrue(Query.hasAggregateDistinctFunctions(aggregates.get(1)));
	}

	/**
	 * QueryAlias.getAlias gives "" for a field with no alias, shown as an empty entry between
	 * commas.
	 */
	private static String aliases(XNodeList fields) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			list.add(QueryAlias.getAlias(fields.get(i)));
		}
		return list.toString();
	}

	@Test
	void testSubqueryReferences() {
		Query q = query("select a, (select max(b) from u) from t where a in (select c from v where c not in "
				+ "(select d from w)) and b in (1, 2) and not exists (select 1 from x) "
				+ "group by a having count(*) > (select count(*) from y)");
		// With all three flags, the four outer subqueries come in text order. The IN and NOT
		// EXISTS ones are written with their operator, and the NOT IN nested inside the IN
		// subquery is not listed.
		assertEquals("[(SELECT MAX(b) FROM u), IN (SELECT c FROM v WHERE c NOT IN (SELECT d FROM w)), "
				+ "NOT EXISTS (SELECT 1 FROM x), (SELECT COUNT(*) FROM y)]",
				sql(q.getSubqueryReferences(true, true, true)).toString());
		// With only the second flag set, just the two WHERE subqueries, IN and NOT EXISTS, are
		// returned.
		assertEquals(2, q.getSubqueryReferences(false, true, false).size());
		// getAllSubqueryReferences also counts the nested NOT IN subquery: 4 + 1 = 5.
		assertEquals(5, q.getAllSubqueryReferences().size());
		Query sub = new Query(q.getSubqueryReferences(false, true, false).get(1), TYPES);
		// Entry 1 of the WHERE subqueries is NOT EXISTS (select 1 from x): an EXISTS, negated,
		// with table x.
		assertTrue(sub.isSubquery() && sub.isExistsSubquery() && sub.isNegatedSubquery());
		assertEquals("[x]", sub.getTableNames().toString());
		assertTrue(new Query(q.getSubqueryReferences(true, false, false).get(0), TYPES).isScalarSubquery());
	}

	@Test
	void testClauseRelationalExpressions() {
		Query q = query("select a from t inner join u on u.id = t.id and u.k >= 2 where a = 1 and (b <> 2 or not c < 3) "
				+ "and d in (select e from v where e > 4) and f between 1 and 2 and g is null");
		// Comparisons under AND, OR and NOT are collected, NOT c < 3 as plain c < 3. Neither e > 4
		// inside the subquery, BETWEEN nor IS NULL is listed.
		assertEquals("[a = 1, b <> 2, c < 3]",
				sql(q.getClauseRelationalExpressions(q.getWhere(), Keyword.KW_RELATIONAL_OP)).toString());
		assertEquals("[u.id = t.id, u.k >= 2]",
				sql(q.getClauseRelationalExpressions(q.getOnList().get(0), Keyword.KW_RELATIONAL_OP)).toString());
		// Each column is listed once in order of appearance; e, which appears only inside the
		// subquery, is left out.
		assertEquals("[a, b, c, d, f, g]", sql(q.getClauseColumns(q.getWhere())).toString());
		assertEquals(1, q.getJoinsAll().size());
	}
}

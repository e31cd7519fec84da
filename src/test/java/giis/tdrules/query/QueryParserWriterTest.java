/*
 * Checks that QueryParser turns SQL into an XML tree and that each writer turns that tree back
 * into SQL that parses to the same tree and returns the same rows on an in-memory H2 database. One
 * connection is opened before all tests, loaded with two small tables, and closed after them. The
 * rows helper runs a query on that connection and returns its rows as sorted strings, so row order
 * does not affect comparisons. Further tests check keyword and spacing normalization, replacement
 * of listed parameters, splitting a text into statements with their parameter blocks, and syntax
 * error messages with their position.
 */
package giis.tdrules.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryParserConfig;
import giis.tdrules.query.io.QueryWriter;
import in2test.sql.runner.DataParameters;

/**
 * Parsing SQL into trees and writing them back: round trip over the SQL subset on H2, parameters,
 * several statements, syntax errors.
 */
class QueryParserWriterTest {
	private static Connection conn;

	@BeforeAll
	static void setUp() throws SQLException {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database and its tables alive until the JVM
		// ends, even between connections.
		conn = DriverManager.getConnection("jdbc:h2:mem:queryparserwriter;DB_CLOSE_DELAY=-1", "sa", "");
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30))");
			st.execute("CREATE TABLE emp(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, salary DECIMAL(10,2), "
					+ "dept_id INT REFERENCES dept(id))");
			// The data has a null city, a null salary, a null dept_id and a quoted apostrophe, so
			// outer joins, IS NULL, coalesce and quote escaping give rows that a wrong rewrite
			// would change.
			st.execute("INSERT INTO dept VALUES (1,'Sales','Oviedo'), (2,'IT',NULL), (3,'HR','Gijon')");
			st.execute("INSERT INTO emp VALUES (1,'Ann',1500,1), (2,'Bob',900,1), (3,'Carl',NULL,2), "
					+ "(4,'Dora',3000,NULL), (5,'Al''s',700,3)");
		}
	}

	@AfterAll
	static void tearDown() throws SQLException {
		conn.close();
	}

	/**
	 * Each row becomes its column values, each followed by '|'; a null column appends "null".
	 * Sorting makes queries without ORDER BY comparable.
	 */
	private static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(rs.getString(i)).append('|');
				}
				rows.add(row.toString());
			}
		}
		Collections.sort(rows);
		return rows;
	}

	/**
	 * Two SQL texts count as the same query when their parse trees serialize to identical XML.
	 */
	private static String tree(String sql) {
		return new QueryParser(sql).getXML().outerXml();
	}

	/**
	 * The statements cover select list expressions, CASE, every join kind, GROUP BY with HAVING,
	 * IN, EXISTS, scalar and FROM subqueries, unions with LIMIT, parenthesized union blocks,
	 * comments and doubled quotes.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
			"select distinct e.name as n, salary * 2 + 1 total, case when salary > 1000 then 'high' "
					+ "when salary is null then 'none' else 'low' end lvl, upper(e.name), coalesce(city, 'x''y') "
					+ "from emp e left join dept d on e.dept_id = d.id order by 1",
			"SELECT d.name, COUNT(*), sum(DISTINCT salary), Avg(salary) FROM dept d INNER JOIN emp e ON e.dept_id=d.id "
					+ "GROUP BY d.name HAVING count(*) >= 1 AND min(salary) < 5000 ORDER BY d.name DESC, 2 ASC",
			"select * from emp, dept where emp.dept_id = dept.id and not (salary between 100 and 2000 or emp.name "
					+ "like 'A%') and city is not null",
			"select e.id, d3.name from emp e right outer join dept d on d.id = e.dept_id left outer join dept d2 "
					+ "on (d2.id = d.id or d2.id <> 1) cross join dept d3 where d3.id = 1",
			"select name from emp where dept_id in (select id from dept where city = 'Oviedo') and id not in (1, 2) "
					+ "and exists (select 1 from dept d where d.id = emp.dept_id) and not exists (select 1 from dept where id = -1)",
			"select name, (select max(salary) from emp e2 where e2.dept_id = e.dept_id) m from emp e where "
					+ "salary >= (select avg(salary) from emp) and name not like '%z%' and salary not between 1 and 2",
			"select x.n, cast(x.dept_id as varchar(10)) from (select name n, dept_id from emp where dept_id is null) x",
			"select id from emp union select id from dept union all select dept_id from emp order by 1 limit 4",
			"(select id from dept) union (select 5 from dept)",
			"/* c */ select name || '-' || city, -id, 'it''s', (id + 1) * 2, -(id) from dept where (id + 1) > 2 "
					+ "or ((id = 1)) -- end" })
	void testRoundTripSameTreeAndRows(String sql) throws SQLException {
		// The tree is written three ways: plain by getSql, formatted by getFormattedSQL with no
		// types, and by a QueryWriter built with its second flag set.
		XNode parsed = new QueryParser(sql).getXML();
		String plain = new QueryWriter().getSql(parsed);
		String formatted = new Query(parsed, null).getFormattedSQL();
		QueryWriter lines = new QueryWriter(false, true, false, false);
		lines.write(parsed);
		// Each written form must parse back to exactly the parsed tree; the written SQL is the
		// failure message, so it shows which writing broke.
		assertEquals(parsed.outerXml(), tree(plain), plain);
		assertEquals(parsed.outerXml(), tree(formatted), formatted);
		assertEquals(parsed.outerXml(), tree(lines.toString()), lines.toString());
		// (?s) lets .* span newlines. The formatted SQL may indent the line that starts with FROM,
		// but the line writer must put FROM at column zero.
		assertTrue(formatted.matches("(?s).*\n\\s*FROM .*") && lines.toString().matches("(?s).*\nFROM .*"), formatted);
		// Running both texts on H2 shows that the written SQL is still accepted by the database
		// and selects the same rows.
		assertEquals(rows(sql), rows(plain));
		assertEquals(rows(sql), rows(formatted));
	}

	@Test
	void testWriterKeywordsAndSpacing() {
		// The input lacks spaces in several places, as in "a>=1and", ")from" and "in(1,2)group".
		// The parsed SQL has upper-case keywords, single spaces, an added AS before the alias and
		// COUNT(*) without inner spaces.
		assertEquals("SELECT a, b AS x, COUNT(*) FROM t WHERE a >= 1 AND b NOT IN (1, 2) GROUP BY a, b ORDER BY a DESC",
				new QueryParser("select a,b x,count( * )from t where a>=1and b not  in(1,2)group by a,b order by a desc")
						.getParsedSQL());
	}

	@Test
	void testParametersReplacedInParsedSql() throws SQLException {
		// as SQLRunnerBase.runnerOpenQuery does with the parameters of a query
		DataParameters params = new DataParameters("<parameters><parameter name=\":city\" value=\"'Oviedo'\"/>"
				+ "<parameter name=\":min\" value=\"-1\"/></parameters>");
		// Only names in the parameter list are replaced: :city and :min take their values, while
		// the ':city' literal and the unlisted :cityname stay as written.
		String sql = "select e.name from emp e join dept d on d.id = e.dept_id and d.city = :city "
				+ "where e.salary > :min and ':city' <> :cityname";
		String parsed = new QueryParser(sql, new QueryParserConfig().setParamsToReplace(params.get())).getParsedSQL();
		assertEquals("SELECT e.name FROM emp e JOIN dept d ON d.id = e.dept_id AND d.city = 'Oviedo' "
				+ "WHERE e.salary > -1 AND ':city' <> :cityname", parsed);
		// :cityname is replaced by hand so H2 can run the query; Oviedo is dept 1, whose employees
		// Ann (1500) and Bob (900) both earn more than -1.
		assertEquals("[Ann|, Bob|]", rows(parsed.replace(":cityname", "'x'")).toString());
	}

	@Test
	void testSeveralStatementsWithParameterBlock() {
		// There are three statements: one ends at ';', one at its parameter block, and one at the
		// next ';'. The ';(' inside quotes does not split, and the lone ';' with a trailing
		// comment adds none.
		String text = "-- first query\nselect a from t;\n"
				+ "select b from u where c = ';(' and d = :p\n<parameters><parameter name=\":p\" value=\"1\"/></parameters>\n"
				+ "/* third */ select count(*) from (select 1 from v) x;\n;  -- nothing more\n";
		QueryParser parser = new QueryParser(text);
		assertEquals(3, parser.getCount());
		assertEquals("SELECT a FROM t", parser.getParsedSQL(0));
		assertEquals("SELECT b FROM u WHERE c = ';(' AND d = :p", parser.getParsedSQL(1));
		assertEquals("SELECT COUNT(*) FROM (SELECT 1 FROM v) x", parser.getParsedSQL(2));
		// A statement without a parameter block gives "" rather than null.
		assertEquals("", parser.getDataParameters(0));
		assertEquals("<parameters><parameter name=\":p\" value=\"1\"/></parameters>", parser.getDataParameters(1));
		assertEquals("", parser.getDataParameters(2));
		// Leading blanks, line comments and multi-line block comments are all skipped up to the
		// first SQL word.
		assertEquals("select 1", QueryParser.removeLeadingChars("  -- x\n /* y\n */ select 1"));
	}

	@Test
	void testSyntaxErrorSaysWhere() {
		// Lines count from the start of the whole text, not of the failing second statement.
		// Column 29 is the ')' of "from u where (b = 1 and c = )", counted from 1.
		QueryException e = assertThrows(QueryException.class,
				() -> new QueryParser("select a from t;\nselect b\nfrom u where (b = 1 and c = )"));
		assertEquals("SQL syntax error at line 3, column 29 near ')': expected an expression", e.getMessage());
		e = assertThrows(QueryException.class, () -> new QueryParser("select a from t where a = 'x"));
		// Column 27 is the opening quote of 'x, the place where the unclosed literal starts.
		assertEquals("SQL syntax error at line 1, column 27: quote not closed", e.getMessage());
		e = assertThrows(QueryException.class, () -> new QueryParser("select a from"));
		// When the input ends too early, the message names the end of the SQL instead of a line
		// and column.
		assertEquals("SQL syntax error at the end of the SQL: expected a table name", e.getMessage());
	}
}

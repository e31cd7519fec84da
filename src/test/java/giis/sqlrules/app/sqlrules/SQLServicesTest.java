/*
 * Calls SQLServices directly on an in-memory H2 database that is created once for the class: table
 * extraction, the schema model, FPC rules, mutants and error reporting. run() serializes the
 * generated rules to XML, has the service run them on the data, and condenses each rule into
 * type:dead. Each assertion therefore records which rules the three employees cover: Ann (2000)
 * and Bob (500) in Sales, which has a null city, and Eve (null salary) in Dev.
 */
package giis.sqlrules.app.sqlrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.model.io.TdRulesXmlSerializer;
import giis.tdrules.model.io.TdSchemaXmlSerializer;
import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;

import in2test.sql.runner.DataParameters;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Schema, rules and mutants of SQLServices (through the stand-ins of the rules service and
 * schema reader), run on a private H2 database.
 */
public class SQLServicesTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive, so the rows from setUp are still there
	 * when the service connects later.
	 */
	private static final String URL = "jdbc:h2:mem:sqlservicestest;DB_CLOSE_DELAY=-1";
	private final SQLServices svc = new SQLServices("org.h2.Driver", URL, "sa", "");

	@BeforeAll
	public static void setUp() throws SQLException {
		try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30))");
			st.execute("CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, salary DECIMAL(10,2),"
					+ " dept_id INT REFERENCES dept(id))");
			st.execute("INSERT INTO dept VALUES (1, 'Sales', NULL), (2, 'Dev', 'Oviedo')");
			st.execute("INSERT INTO emp VALUES (1, 'Ann', 2000, 1), (2, 'Bob', 500, 1), (3, 'Eve', NULL, 2)");
		}
	}

	@Test
	public void testTablesOfJoinWithSubqueryEachOnce() {
		// emp appears in both the main query and the subquery but is listed once, in order of
		// first appearance.
		List<String> tables = svc.getTables("SELECT e.name FROM emp e JOIN dept d ON e.dept_id = d.id"
				+ " WHERE e.salary > (SELECT AVG(salary) FROM emp WHERE dept_id = d.id)").getEntities();
		assertEquals(List.of("emp", "dept"), tables);
	}

	@Test
	public void testSchemaModelColumnsKeysNullability() {
		// H2 stores unquoted identifiers in upper case, which is why the table and column names in
		// the XML are upper-case.
		TdSchema schema = svc.getSchemaModel("", "", "SELECT * FROM emp JOIN dept ON emp.dept_id = dept.id");
		String xml = new TdSchemaXmlSerializer().serialize(schema);
		assertTrue(xml.contains("<schema dbms=\"H2\">"), xml);
		assertTrue(xml.contains("<table name=\"EMP\" type=\"table\">"), xml);
		assertTrue(xml.contains("<column name=\"ID\" type=\"INTEGER\" key=\"true\" notnull=\"true\" />"), xml);
		assertTrue(xml.contains("<column name=\"NAME\" type=\"CHARACTER VARYING\" size=\"30\" notnull=\"true\" />"), xml);
		assertTrue(xml.contains("<column name=\"SALARY\" type=\"DECIMAL\" size=\"10,2\" />"), xml);
		assertTrue(xml.contains("<column name=\"DEPT_ID\" type=\"INTEGER\" fk=\"DEPT.ID\" />"), xml);
		assertTrue(xml.contains("<table name=\"DEPT\" type=\"table\">"), xml);
	}

	// Runs the rules on the database and returns type:dead of each one
	private String run(TdRules rules) {
		SQLRunner runner = svc.runRules(new XNode(new TdRulesXmlSerializer().serialize(rules)), new DataParameters(""), null, 0);
		StringBuilder sb = new StringBuilder();
		// A dead value of 1 means the rule's query returned rows on the data, which counts as
		// covered.
		for (XNode rule : runner.getRulesRoot().getChildren())
			sb.append(rule.getElementAtribute("type")).append(":").append(rule.getAttribute("dead")).append(" ");
		return sb.toString().trim();
	}

	@Test
	public void testFpcRulesOfGroupedConditionsAndOfQueryWithoutWhere() {
		// The subquery is one condition: its own WHERE gives no rules
		String sql = "SELECT id FROM emp WHERE (salary < 1000 OR dept_id IN (SELECT id FROM dept WHERE city IS NOT NULL))";
		TdRules rules = svc.getRules(sql, svc.getSchemaModel("", "", sql), "");
		// Index 3 is the first rule of the second condition's T, F, N triple.
		assertTrue(rules.getRules().get(3).getDescription().contains("dept_id IN (SELECT id FROM dept"));
		// salary<1000 with dept_id not in Dev: T (Bob), F (Ann); dept_id IN with salary>=1000: F (Ann)
		assertEquals("T:1 F:1 N:0 T:0 F:1 N:0", run(rules));
		// A query without a WHERE gets a single rule, and any row in dept covers it.
		assertEquals("T:1", run(svc.getRules("SELECT name FROM dept", null, "")));
		// Under two NOTs salary > 1000 decides as written: T (Ann), F (Bob); under one NOT
		// dept_id = 2 decides when salary > 1000: F (Ann)
		sql = "SELECT id FROM emp WHERE NOT (NOT salary > 1000 OR dept_id = 2)";
		assertEquals("T:1 F:1 N:0 T:0 F:1 N:0", run(svc.getRules(sql, svc.getSchemaModel("", "", sql), "")));
	}

	@Test
	public void testMutantsInOnAndHaving() {
		// Sales has Ann and Bob (count 2) and Dev has Eve (count 1), so the HAVING keeps only
		// Sales.
		String sql = "SELECT d.name, COUNT(*) FROM dept d JOIN emp e ON e.dept_id = d.id GROUP BY d.name HAVING COUNT(*) > 1";
		TdRules mutants = svc.getMutants(sql, null, "");
		StringBuilder locations = new StringBuilder();
		for (int i = 0; i < mutants.getRules().size(); i++)
			locations.append(mutants.getRules().get(i).getLocation()).append(" ");
		// Five relational-operator mutants are made for the = in the ON clause, then five for the
		// > in the HAVING.
		assertEquals("ON ON ON ON ON HAVING HAVING HAVING HAVING HAVING", locations.toString().trim());
		// Only HAVING COUNT(*) <> 1 keeps the output (Sales 2)
		assertEquals("ROR:1 ROR:1 ROR:1 ROR:1 ROR:1 ROR:1 ROR:0 ROR:1 ROR:1 ROR:1", run(mutants));
	}

	@Test
	public void testInvalidSqlGivesRulesWithError() {
		// Invalid SQL yields a rules object that carries an error section, instead of an
		// exception.
		TdRules rules = svc.getRules("SELECT FROM emp WHERE", new TdSchema(), "");
		SQLRuleXml xml = new SQLRuleXml(new TdRulesXmlSerializer().serialize(rules));
		assertTrue(xml.getErrorSection() != null && xml.getErrorSectionText().contains("line 1"),
				xml.getErrorSectionText());
		// getTables also reports the failure in its result rather than throwing.
		assertFalse(svc.getTables("SELECT FROM emp").getError().isEmpty());
	}
}

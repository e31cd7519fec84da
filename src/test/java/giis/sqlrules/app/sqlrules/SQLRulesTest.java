/*
 * Drives the SQLRules window end to end on an in-memory H2 database. Each test resets the tables
 * and the workload settings file, builds the window on the Swing event thread and fills in the
 * connection and a three-query workload. It then pushes buttons and reads the summary and rules
 * tables back as pipe-joined strings. Since an analysis ends with its button enabled again, push
 * polls for that before any table is read. Message dialogs are read from the open windows and
 * disposed, and tearDown disposes every window so each test starts with a fresh frame. Other tests
 * cover the parallel processor's monitor window, the HTML diff and the truth table.
 */
package giis.sqlrules.app.sqlrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2test.sql.runner.ParalellProcessor;
import in2test.util.ui.UIButton;
import in2test.util.ui.XJTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the SQLRules window (built as its main does) and of the truth table, on a private H2
 * database. Needs a display (xvfb-run); the settings go to user.home (target/ under surefire).
 */
class SQLRulesTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the rows
	 * written by sql() are the ones the window's own connection sees.
	 */
	private static final String URL="jdbc:h2:mem:sqlrulestest;DB_CLOSE_DELAY=-1";
	// three queries: the second with its parameter block, the third on a table that does not exist
	private static final String WORKLOAD="SELECT id FROM emp WHERE salary > 1000;\n"
			+"SELECT name FROM dept WHERE city = :city\n"
			+"<parameters><parameter name=\":city\" value=\"'Oviedo'\"/></parameters>\n"
			+"SELECT id FROM nosuchtable WHERE id = 1;";
	/**
	 * Rebuilt in every setUp on the event thread; tests read its public fields directly.
	 */
	private SQLRules w;

	@BeforeEach
	void setUp() throws Exception {
		// Removing the saved workload settings keeps values left by an earlier window from
		// reaching the new one.
		new File(System.getProperty("user.home"), "sqlrules-workload.settings.xml").delete();
		// DROP ALL OBJECTS makes setUp repeatable because the database outlives each test. Ann
		// (1500) meets salary > 1000 and Bob (800) does not, and Sales has a city while IT has a
		// null one; the coverage figures asserted below come from these rows.
		sql("DROP ALL OBJECTS",
			"CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30))",
			"CREATE TABLE emp(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, salary DECIMAL(10,2), dept_id INT REFERENCES dept(id))",
			"INSERT INTO dept VALUES (1,'Sales','Oviedo'), (2,'IT',NULL)",
			"INSERT INTO emp VALUES (1,'Ann',1500,1), (2,'Bob',800,2)");
		// configure with no arguments must succeed before the window is built, as in the
		// application's start.
		assertTrue(SQLRules.configure(new String[0]));
		// invokeAndWait returns only after the lambda has run, so w is assigned and its fields are
		// filled before any test starts.
		edt(() -> {
			w=new SQLRules(true);
			w.cp.inDriver.setText("org.h2.Driver");
			w.cp.inUrl.setText(URL);
			w.cp.inUser.setText("sa");
			w.inSql.setText(WORKLOAD);
			w.inThreads.setText("2");
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		// This also disposes message dialogs a test left open, so they cannot be found by
		// message() in the next test.
		edt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	@Test
	void testWorkloadSummaryWithCoverageErrorAndTotal() throws Exception {
		// Query 1 has 3 rules and 2 of them are covered by the data, giving 2/3 = 66.67. The TOTAL
		// row adds only the two valid queries, 3+3 = 6 rules with 2+2 = 4 covered, so it is also
		// 4/6 = 66.67.
		push(w.btnGenerateAndRunRules);
		List<String> rows=summary();
		assertEquals(4, rows.size());
		assertEquals("1|SELECT id FROM emp WHERE salary > 1000||3|2|0|66.67", rows.get(0));
		assertEquals("2|SELECT name FROM dept WHERE city = :city||3|2|0|66.67", rows.get(1));
		// The failing query still gets its own row. Only its id, its sql and part of the error
		// text are checked.
		assertTrue(rows.get(2).startsWith("3|SELECT id FROM nosuchtable WHERE id = 1|"), rows.get(2));
		assertTrue(rows.get(2).contains("table not found"), rows.get(2));
		assertEquals("TOTAL|||6|4|0|66.67", rows.get(3));
	}

	@Test
	void testRunRulesAfterAddingRowsRaisesCoverage() throws Exception {
		// Generating alone fills the rule count but leaves dead, errors and %cov blank until the
		// rules are run.
		push(w.btnGenerateRules);
		assertEquals("1|SELECT id FROM emp WHERE salary > 1000||3|||", summary().get(0));
		push(w.btnRunRules);
		assertEquals("TOTAL|||6|4|0|66.67", summary().get(3));
		// a null salary covers the N rule of query 1, a third city the F rule of query 2
		sql("INSERT INTO emp VALUES (3,'Cid',NULL,1)", "INSERT INTO dept VALUES (3,'HR','Gijon')");
		// Running again evaluates the same rules on the new rows: each query now has 3 of 3
		// covered, so the total is 6/6 = 100.0.
		push(w.btnRunRules);
		List<String> rows=summary();
		assertEquals("1|SELECT id FROM emp WHERE salary > 1000||3|3|0|100.0", rows.get(0));
		assertEquals("2|SELECT name FROM dept WHERE city = :city||3|3|0|100.0", rows.get(1));
		assertEquals("TOTAL|||6|6|0|100.0", rows.get(3));
	}

	@Test
	void testSelectedQueryShowsItsRules() throws Exception {
		push(w.btnGenerateAndRunRules);
		// Selecting a summary row fills the rules table with the rules of that query.
		edt(() -> w.inQuerySummaryTable.selectRow(0));
		List<String> rules=new ArrayList<>();
		edt(() -> {
			XJTable t=w.inRulesForQueryTable;
			for (int i=0; i<t.getRowCount(); i++)
				rules.add(t.getStringAt(i, "type")+"|"+t.getStringAt(i, "dead")+"|"+t.getStringAt(i, "sql"));
		});
		// T and F are covered by Ann and Bob. N has dead 0 because no salary is null in the setUp
		// data.
		assertEquals(3, rules.size());
		assertTrue(rules.get(0).startsWith("T|1|SELECT id"), rules.get(0));
		assertTrue(rules.get(0).contains("(salary > 1000)"), rules.get(0));
		assertTrue(rules.get(1).startsWith("F|1|"), rules.get(1));
		assertTrue(rules.get(2).startsWith("N|0|"), rules.get(2));
		// the TOTAL row has no rules
		edt(() -> w.inQuerySummaryTable.selectRow(3));
		// Read on the event thread so the change caused by the selection has been applied.
		edt(() -> assertEquals(0, w.inRulesForQueryTable.getRowCount()));
	}

	@Test
	void testMonitorShowsStateOfEachThreadHighlightingActive() throws Exception {
		SQLRulesMonitorWindow monitor=new SQLRulesMonitorWindow();
		ParalellProcessor.startMonitor(monitor, true);
		// The message comes from a thread named "other", so the monitor shows a second row, keyed
		// by that thread's name.
		Thread other=new Thread(() -> ParalellProcessor.monitorMessage("runner", "wait task result", false), "other");
		other.start();
		other.join();
		// Both messages come from the test thread. The expected rows show that the later message
		// replaces the earlier one in that thread's row.
		ParalellProcessor.monitorMessage("Query 1", "submit task 1", false);
		ParalellProcessor.monitorMessage("Query 1", "running task 1", true);
		List<String> rows=new ArrayList<>();
		edt(() -> {
			// The monitor's table is the view of the scroll pane that is the first component of
			// its content pane.
			JTable t=(JTable)((JScrollPane)monitor.getContentPane().getComponent(0)).getViewport().getView();
			for (int i=0; i<t.getRowCount(); i++)
				rows.add(t.getValueAt(i, 0)+"|"+t.getValueAt(i, 1)+"|"+t.getValueAt(i, 2)+"|"
						+t.prepareRenderer(t.getCellRenderer(i, 2), i, 2).getBackground().equals(t.getBackground()));
		});
		assertTrue(monitor.isVisible());
		// Each row is thread|source|message|same background. The row whose last message was sent
		// with true is the only one painted with a different background.
		assertEquals(List.of("other|runner|wait task result|true", Thread.currentThread().getName()+"|Query 1|running task 1|false"), rows);
		ParalellProcessor.stopMonitor();
		// This is checked on the event thread, so the disposal done by stopMonitor has been
		// processed first.
		edt(() -> assertFalse(monitor.isDisplayable()));
	}

	@Test
	void testHtmlDiffsMarkDeletedAndInsertedParts() {
		// Lines are paired side by side. Equal lines appear plain, changed tokens are wrapped in
		// deleted or inserted spans with < escaped as &lt;, and a line only on the right leaves
		// the left cell empty.
		String html=SQLRules.getHtmlDiffs("SELECT a\nFROM t\nWHERE a < 1", "SELECT a\nFROM t\nWHERE a >= 1\nORDER BY a");
		assertTrue(html.startsWith("<html>"));
		assertTrue(html.contains("<tr><td>FROM t</td><td>FROM t</td></tr>"), html);
		assertTrue(html.contains("<tr><td>WHERE a <span class=\"deleted\">&lt;</span> 1</td>"
				+"<td>WHERE a <span class=\"inserted\">&gt;=</span> 1</td></tr>"), html);
		assertTrue(html.contains("<tr><td></td><td><span class=\"inserted\">ORDER BY a</span></td></tr>"), html);
	}

	@Test
	void testTruthTableOfTheConditions() throws Exception {
		// Cid has a null salary and Dan has no department, so the left join gives Dan a null city.
		sql("INSERT INTO emp VALUES (3,'Cid',NULL,1), (4,'Dan',900,NULL)");
		List<String> rows=new ArrayList<>();
		edt(() -> {
			// The WHERE is split into three atomic conditions, c1 to c3, with the whole expression
			// in the where column. Row 0 is a header row with an empty count.
			SQLRulesTruthTable tt=new SQLRulesTruthTable("SELECT e.name FROM emp e LEFT JOIN dept d ON d.id = e.dept_id"
					+" WHERE e.salary > 1000 OR NOT (d.city IS NULL AND EXISTS (SELECT id FROM emp WHERE id = 1))", w.cp);
			XJTable t=tt.inRulesTable;
			for (int i=0; i<t.getRowCount(); i++) {
				StringBuilder row=new StringBuilder();
				for (int j=0; j<t.getColumnCount(); j++)
					row.append(j==0 ? "" : "|").append(t.getColumnName(j)).append("=").append(t.getValueAt(i, j));
				rows.add(row.toString());
			}
		});
		assertEquals("c1=e.salary > 1000|c2=d.city IS NULL|c3=EXISTS (SELECT id FROM emp WHERE id = 1)"
				+"|where=e.salary > 1000 OR NOT (d.city IS NULL AND EXISTS (SELECT id FROM emp WHERE id = 1))|count=", rows.get(0));
		// Dan has no dept (city unknown by the join), Bob is in IT (city null), Cid has no salary
		assertEquals("c1=F|c2=T|c3=T|where=F|count=2", rows.get(1));
		// Cid: the salary is unknown (N), but NOT (F AND T) is T, so the OR is true.
		assertEquals("c1=N|c2=F|c3=T|where=T|count=1", rows.get(2));
		// Ann: 1500 > 1000 and Sales has a city.
		assertEquals("c1=T|c2=F|c3=T|where=T|count=1", rows.get(3));
		// A header row and three distinct combinations: the four employees fold into three rows
		// because Bob and Dan share one.
		assertEquals(4, rows.size());
	}

	@Test
	void testInvalidSqlInWorkloadShowsWhereAndKeepsSummary() throws Exception {
		// Rules are generated first so that a summary exists before the invalid workload is tried.
		push(w.btnGenerateRules);
		edt(() -> w.inSql.setText("SELECT id FROM emp WHERE salary > 1000;\nSELECT FROM WHERE id = 1;"));
		push(w.btnGenerateAndRunRules);
		String message=message();
		assertTrue(message.contains("line 2"), message);
		// The summary from the earlier generation is still shown: 3 queries plus TOTAL.
		assertEquals(4, summary().size());
	}

	@Test
	void testRunRulesBeforeGenerationShowsMessage() throws Exception {
		// No rules have been generated yet, so running shows a message and the summary stays
		// empty.
		push(w.btnRunRules);
		assertTrue(message().contains("Generate Rules before running them"));
		assertEquals(0, summary().size());
	}

	/**
	 * Each call opens its own connection; the shared URL points it at the same database the window
	 * uses.
	 */
	private static void sql(String... statements) throws SQLException {
		try (Connection conn=DriverManager.getConnection(URL, "sa", ""); Statement st=conn.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Pushes the button and waits until the analysis ends (buttons enabled again) and the tables are shown */
	private void push(UIButton button) throws Exception {
		button.push(w);
		// The wait is bounded at 60 seconds so that a hung analysis fails the test instead of
		// blocking it.
		long end=System.currentTimeMillis()+60000;
		while (!button.isEnabled() && System.currentTimeMillis()<end)
			Thread.sleep(50);
		assertTrue(button.isEnabled(), "the analysis did not end");
		// The empty invokeAndWait runs after every event queued before it, so the table updates
		// posted when the analysis ends are applied before the tables are read.
		edt(() -> { });
	}

	/** Rows of the summary as id|sql|error|count|dead|errors|%cov */
	private List<String> summary() throws Exception {
		List<String> rows=new ArrayList<>();
		edt(() -> {
			XJTable t=w.inQuerySummaryTable;
			for (int i=0; i<t.getRowCount(); i++) {
				StringBuilder row=new StringBuilder();
				for (String col : new String[] {"id", "sql", "error", "count", "dead", "errors", "%cov"})
					row.append(col.equals("id") ? "" : "|").append(t.getValueAt(i, col));
				rows.add(row.toString());
			}
		});
		return rows;
	}

	/** Text of the message window shown, that is closed */
	private static String message() throws Exception {
		List<String> texts=new ArrayList<>();
		edt(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isVisible()) {
					// The text is taken from the JOptionPane inside the dialog, and the dialog is
					// then disposed so it does not affect later checks.
					texts.add(String.valueOf(optionPane(window).getMessage()));
					window.dispose();
				}
		});
		// Exactly one visible dialog is expected; none, or more than one, fails the test.
		assertEquals(1, texts.size());
		return texts.get(0);
	}

	/**
	 * Depth-first search of the container tree. It returns the first JOptionPane found, or null if
	 * there is none.
	 */
	private static JOptionPane optionPane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane)
				return (JOptionPane)child;
			if (child instanceof Container && optionPane((Container)child)!=null)
				return optionPane((Container)child);
		}
		return null;
	}
}

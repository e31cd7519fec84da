/*
 * Runs rule sets and mutants generated for small queries on an in-memory H2 database through
 * SQLServices and the runners, and checks the counts, coverage, errors, timeouts and comparisons
 * they report. Before each test, table t is rebuilt with three rows and table big is dropped, so
 * rows or tables a test adds do not reach the next one. The rules helper builds a schema model and
 * rules or mutants for a query and serializes them to XML, and run executes that XML with a
 * parameter block. Other tests check that the threaded runner matches the single one and that
 * ParalellProcessor reports a failed task and lets its result thread end.
 */
package in2test.sql.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import giis.portable.xml.tiny.XNode;
import giis.sqlrules.app.sqlrules.SQLServices;
import giis.tdrules.model.io.TdRulesXmlSerializer;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.query.params.DataParameterSet;

import in2test.util.sql.Data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs generated rules and mutants on H2 through SQLServices and the runners, as the windows do.
 */
public class SQLRunnerTest {
	/**
	 * The same named database is used by svc and by conn; DB_CLOSE_DELAY=-1 keeps it between
	 * connections, which is why setUp drops tables before creating them.
	 */
	private static final String URL = "jdbc:h2:mem:runnertest;DB_CLOSE_DELAY=-1";
	/**
	 * With rows (1,2,'x'), (2,0,'x') and (3,5,'y'), only id 1 meets both conditions; ids 2 and 3
	 * each fail one.
	 */
	private static final String SQL = "SELECT id FROM t WHERE a > 1 AND b = 'x'";
	private SQLServices svc = new SQLServices("org.h2.Driver", URL, "sa", "");
	private Connection conn;

	@BeforeEach
	public void setUp() throws SQLException {
		conn = DriverManager.getConnection(URL, "sa", "");
		// big is dropped here because two tests create it with different row counts.
		execute("DROP TABLE IF EXISTS t", "DROP TABLE IF EXISTS big", "CREATE TABLE t (id INT PRIMARY KEY, a INT, b VARCHAR(10))",
				"INSERT INTO t VALUES (1, 2, 'x'), (2, 0, 'x'), (3, 5, 'y')");
	}
	@AfterEach
	public void tearDown() throws SQLException {
		conn.close();
	}
	private void execute(String... sqls) throws SQLException {
		try (Statement stmt = conn.createStatement()) {
			for (String sql : sqls)
				stmt.execute(sql);
		}
	}

	/**
	 * Returns rules or mutants as XML text, so tests can edit it or run it more than once.
	 */
	private String rules(String sql, boolean mutants) {
		TdSchema schema = svc.getSchemaModel("", "", sql);
		return new TdRulesXmlSerializer().serialize(mutants ? svc.getMutants(sql, schema, "") : svc.getRules(sql, schema, ""));
	}
	/**
	 * The last argument is 0 here; testQueryTimeoutEndsLongRule passes 1 to make a slow rule fail
	 * with a timeout.
	 */
	private SQLRunner run(String rulesXml, String params) {
		return svc.runRules(new XNode(rulesXml), new DataParameters(params), null, 0);
	}

	@Test
	public void testFpcRulesAndMutantsGiveDeadCountAndCoverage() {
		// T and F of both conditions are covered, the N rules (a, b null) are not
		SQLRunner runner = run(rules(SQL, false), "");
		// 4 of the 6 rules are dead, so coverage is 4 / 6 = 66.67.
		assertEquals(6, runner.getCount());
		assertEquals(4, runner.getDead());
		assertEquals("66.67", runner.getPercentCoverage());
		// only a>=1 and b<='x' give the same output as the query
		runner = run(rules(SQL, true), "");
		// 8 of the 10 mutants are dead, so coverage is 8 / 10 = 80.0.
		assertEquals(10, runner.getCount());
		assertEquals(8, runner.getDead());
		assertEquals("80.0", runner.getPercentCoverage());
	}

	@Test
	public void testThreadedRunOnDataPoolGivesSameCounts() {
		for (boolean mutants : new boolean[] { false, true }) {
			String xml = rules(SQL, mutants);
			// Two threads take connections from a DataPool that opens them through the recovery
			// lambda. The pool is closed in finally, so its connections are released even if the
			// run throws.
			SQLRunnerThreaded threaded = new SQLRunnerThreaded(new XNode(xml));
			SQLRunnerRecoveryInterface recovery = () -> svc.getData();
			DataPool pool = new DataPool(recovery);
			try {
				threaded.run(pool, 2, true, new DataParameters(""), recovery);
			} finally {
				pool.close();
			}
			SQLRunner single = run(xml, "");
			assertEquals(single.getCount(), threaded.getCount());
			assertEquals(single.getDead(), threaded.getDead());
		}
	}

	@Test
	public void testRuleWithFailingSqlIsCountedWithItsError() {
		XNode xml = new XNode(rules(SQL, false));
		// The first rule now selects a column that t lacks, so it fails on H2.
		xml.getChild("fpcrules").getChild("fpcrule").getChild("sql").setInnerText("SELECT nocolumn FROM t");
		SQLRunner runner = svc.runRules(xml, new DataParameters(""), null, 0);
		assertEquals(6, runner.getCount());
		assertEquals(1, runner.getErrorCount());
		// the failing rule counts as dead, the other rules run as before
		assertEquals(4, runner.getDead());
		// H2 upper-cases the unquoted identifier in its message, hence NOCOLUMN.
		assertTrue(runner.getAllErrorsToString().contains("NOCOLUMN"), runner.getAllErrorsToString());
	}

	@Test
	public void testProcessorReportsAbortedTaskAndEndsOnShutdown() throws InterruptedException {
		// the second task fails and calls abortTasks, as the processor asks, before the first one ends
		ParalellProcessor pp = new ParalellProcessor("aborted", 2, 2);
		// The latches set the order: the second task aborts, then the first submits its result,
		// and only after that does the second throw.
		CountDownLatch aborted = new CountDownLatch(1);
		CountDownLatch submitted = new CountDownLatch(1);
		pp.mainSubmitTask(new ProcessorTask() {
			@Override
			public void run() {
				await(aborted);
				submitResult();
				submitted.countDown();
			}
		});
		pp.mainSubmitTask(new ProcessorTask() {
			@Override
			public void run() {
				processor.abortTasks();
				aborted.countDown();
				await(submitted);
				throwException(new RuntimeException("task failed"));
			}
		});
		// The exception thrown by a task must come out of mainGetFinalResult.
		assertThrows(RuntimeException.class, pp::mainGetFinalResult);
		pp.shutdown();
		// a processor shut down on an error before its final result lets its result thread end
		Set<Thread> before = resultThreads();
		ParalellProcessor idle = new ParalellProcessor("idle", 1, 1);
		Set<Thread> started = resultThreads();
		started.removeAll(before);
		assertEquals(1, started.size());
		idle.shutdown();
		for (Thread thread : started) {
			// Each new result thread gets up to 10 seconds to end after shutdown and must then be
			// dead.
			thread.join(10000);
			assertFalse(thread.isAlive());
		}
	}
	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await clears, so the task's thread can still see
			// it.
			Thread.currentThread().interrupt();
		}
	}
	private static Set<Thread> resultThreads() {
		Set<Thread> threads = new HashSet<>();
		// ResultProcessor is a Thread subclass, so the result threads are found among all live
		// threads.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof ParalellProcessor.ResultProcessor)
				threads.add(thread);
		return threads;
	}

	@Test
	public void testParametersAreSubstituted() {
		String sql = "SELECT id FROM t WHERE a > :mina";
		String xml = rules(sql, false);
		// T and F are covered with 1, only F with 10; no row has a null a
		assertEquals(2, run(xml, "<parameters><parameter name=\":mina\" value=\"1\"/></parameters>").getDead());
		SQLRunner runner = run(xml, "<parameters><parameter name=\":mina\" value=\"10\"/></parameters>");
		assertEquals(3, runner.getCount());
		assertEquals(1, runner.getDead());
	}

	@Test
	public void testQueryTimeoutEndsLongRule() throws SQLException {
		// Three copies of 3000 rows give 3000^3 = 27,000,000,000 combinations, and the condition
		// is never true, so the query cannot end within a 1-second limit.
		execute("CREATE TABLE big AS SELECT x FROM SYSTEM_RANGE(1, 3000)");
		XNode xml = new XNode(rules(SQL, false));
		xml.getChild("fpcrules").getChild("fpcrule").getChild("sql")
				.setInnerText("SELECT b1.x FROM big b1, big b2, big b3 WHERE b1.x + b2.x + b3.x < 0");
		// If the timeout does not stop the query, the test fails after 30 seconds instead of
		// hanging.
		SQLRunner runner = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> svc.runRules(xml, new DataParameters(""), null, 1));
		assertEquals(1, runner.getErrorCount());
		assertTrue(runner.getAllErrorsToString().contains("timeout"), runner.getAllErrorsToString());
	}

	@Test
	public void testQueryTimeOfParameterRowsIsNotCumulative() throws SQLException {
		// Two copies of 1500 rows give 2,250,000 pairs per run, with no pair matching :mina = 0.
		execute("CREATE TABLE big AS SELECT x FROM SYSTEM_RANGE(1, 1500)");
		XNode xml = new XNode(rules("SELECT id FROM t WHERE a > :mina", false));
		xml.getChild("fpcrules").getChild("fpcrule").getChild("sql")
				.setInnerText("SELECT b1.x FROM big b1, big b2 WHERE b1.x + b2.x < :mina");
		DataParameterSet row = new DataParameterSet("<parameters><parameter name=\":mina\" value=\"0\"/></parameters>");
		// Three parameter rows with the same value, each a separate clone, so the rule is run
		// three times.
		SQLRunner runner = svc.runRules(xml, new DataParameters(new ArrayList<>(List.of(row, row.cloneParameterSet(),
				row.cloneParameterSet()))), null, 0);
		// the query time of the rows fits in the time of the whole run, give or take a millisecond a row
		XNode summary = runner.getSummarySection();
		assertTrue(Long.parseLong(summary.getAttribute("qtime")) <= Long.parseLong(summary.getAttribute("gtime"))
				+ runner.getCountTry() + 1, summary.outerXml());
	}

	@Test
	public void testCompareRunsGivesGainAndLoss() throws SQLException {
		String xml = rules(SQL, false);
		// the text between indented rules is no rule
		assertEquals(6, new SQLRunner(new XNode(xml.replace("<fpcrule>", "\n  <fpcrule>"))).getRuleCount());
		SQLRunner before = run(xml, "");
		// The new rows have a null a and a null b, so the two rules not covered before are now
		// dead as well.
		execute("INSERT INTO t VALUES (4, NULL, 'x'), (5, 3, NULL)");
		SQLRunner after = run(xml, "");
		assertEquals(6, after.getDead());
		// Compared with before, after gains 2 rules and loses none.
		after.compareTo(before);
		assertEquals(2, after.getGain());
		assertEquals(0, after.getLoss());
		// The other way round, before loses rules 3 and 6, the ones that only the new rows cover.
		assertEquals("L: 3 6 ", before.compareTo(after));
		assertEquals(2, before.getLoss());
	}

	@Test
	public void testCsvResultsGiveARowPerRule() {
		SQLRunner runner = run(rules(SQL, false), "");
		List<String> csv = runner.getCsvResults();
		assertEquals(6, csv.size());
		// Each CSV line starts with its rule number.
		assertTrue(csv.get(0).startsWith("1,'S','T','"), csv.get(0));
		// The first of these three numbers is 1 for rule 1, which is covered, and 0 for rule 3,
		// one of the two rules listed as "L: 3 6" in testCompareRunsGivesGainAndLoss.
		assertTrue(csv.get(0).contains(",1,0,1,"), csv.get(0));
		assertTrue(csv.get(2).contains(",0,0,1,"), csv.get(2));
	}

	@Test
	public void testOutputRowLimitGivesSameResult() {
		for (boolean mutants : new boolean[] { false, true }) {
			String xml = rules(SQL, mutants);
			// A runner built directly with the row limit option is run on a connection from svc,
			// which is closed in finally.
			SQLRunner limited = new SQLRunner(new XNode(xml));
			limited.setOptimizeOutputRowLimit(true);
			Data db = svc.getData();
			try {
				limited.run(db);
			} finally {
				db.close();
			}
			// Limiting the output rows must not change which rules are dead, and must not cause
			// errors.
			assertEquals(run(xml, "").getDead(), limited.getDead());
			assertEquals(0, limited.getErrorCount());
		}
	}
}

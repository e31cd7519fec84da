/*
 * Exercises the SQLRulesV1 window as a user would. It opens the window through configure and the
 * constructor, fills the connection, query and parameter fields, then pushes buttons and clicks
 * menu items. It checks fields, tables, message dialogs, extra frames and written files, all right
 * after each push. Each test first deletes the two settings files in user.home, and afterwards
 * disposes every window and removes the two files written by the editor and comparison views. Menu
 * items that open a file chooser are clicked with invokeLater, and the test polls for the showing
 * chooser and approves a file.
 */
package giis.sqlrules.app.sqlrulesv1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in2test.application.common.SQLToolsConfig;
import in2test.util.Fil;
import in2test.util.ui.UIButton;
import in2test.util.ui.XJTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of the SQLRulesV1 window, built as its main does, on a private H2 database.
 * Needs a display (xvfb-run); the settings files go to user.home (target/ under surefire).
 */
class SQLRulesV1Test {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database between connections, so every window in the
	 * class sees the rows from createDatabase.
	 */
	private static final String URL="jdbc:h2:mem:sqlrulesv1test;DB_CLOSE_DELAY=-1";
	/**
	 * The named parameter :sal gets its value from the XML in inParam.
	 */
	private static final String SQL="SELECT name FROM emp WHERE salary > :sal";
	/**
	 * Written on exit; testStartAndSettingsAfterRestart reads it back through a new window.
	 */
	private static final File SETTINGS=new File(System.getProperty("user.home"), "sqlrules-client.settings.xml");
	/**
	 * Written when an action fails. The error test reads its properties, and the last test checks
	 * that it is absent.
	 */
	private static final File ERROR_SETTINGS=new File(System.getProperty("user.home"), "sqlrules-client.error-settings.xml");
	private SQLRulesV1 w;

	@BeforeAll
	static void createDatabase() throws SQLException {
		try (Connection conn=DriverManager.getConnection(URL, "sa", ""); Statement st=conn.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			st.execute("CREATE TABLE dept(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30))");
			st.execute("CREATE TABLE emp(id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, salary DECIMAL(10,2), dept_id INT REFERENCES dept(id))");
			// Ann (1000) is in Sales, which has a city, and Bob (2000) is in IT, which has a null
			// one. Cid has neither a salary nor a department.
			st.execute("INSERT INTO dept VALUES (1,'Sales','Madrid'), (2,'IT',NULL)");
			st.execute("INSERT INTO emp VALUES (1,'Ann',1000,1), (2,'Bob',2000,2), (3,'Cid',NULL,NULL)");
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		SETTINGS.delete();
		ERROR_SETTINGS.delete();
		// The development environment makes the truth table button visible; open() with no
		// arguments builds a production window without it.
		w=open("-env", "development");
		edt(() -> {
			w.cp.inDriver.setText("org.h2.Driver");
			w.cp.inUrl.setText(URL);
			w.cp.inUser.setText("sa");
			w.inSql.setText(SQL);
			w.inParam.setText("<parameters><parameter name=\":sal\" value=\"1500\"/></parameters>");
		});
	}

	@AfterEach
	void tearDown() throws Exception {
		edt(() -> {
			for (Window win : Window.getWindows())
				win.dispose();
		});
		new File("visual.editor.txt").delete();
		new File("visual.compare.html").delete();
	}

	private static SQLRulesV1 open(String... args) throws Exception {
		assertTrue(SQLRulesV1.configure(args));
		// A one-element array carries the window out of the lambda, which cannot assign a local
		// variable.
		SQLRulesV1[] win=new SQLRulesV1[1];
		edt(() -> win[0]=new SQLRulesV1(SQLToolsConfig.isProductionEnvironment()));
		return win[0];
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private void push(UIButton button) {
		button.push(w);
	}

	private JMenuItem menuItem(String label) {
		// Items are matched by their text across all menus. getItem returns null for entries such
		// as separators, hence the null check.
		JMenuBar bar=((JFrame) SwingUtilities.getWindowAncestor(w)).getJMenuBar();
		for (int i=0; i<bar.getMenuCount(); i++) {
			JMenu menu=bar.getMenu(i);
			for (int j=0; j<menu.getItemCount(); j++)
				if (menu.getItem(j)!=null && menu.getItem(j).getText().equals(label))
					return menu.getItem(j);
		}
		throw new AssertionError("No menu item "+label);
	}

	private void menu(String label) throws Exception {
		JMenuItem item=menuItem(label);
		edt(item::doClick);
	}

	/** Runs a load/save menu item, choosing the file in its file dialog */
	private void menu(String label, File file) throws Exception {
		JMenuItem item=menuItem(label);
		// invokeLater is used because the chooser is a modal dialog: invokeAndWait would not
		// return until it closed.
		SwingUtilities.invokeLater(item::doClick);
		JFileChooser[] chooser=new JFileChooser[1];
		// Polls up to 100 times, 100 ms apart (about 10 seconds), for a showing chooser.
		for (int i=0; i<100 && chooser[0]==null; i++) {
			Thread.sleep(100);
			edt(() -> chooser[0]=(JFileChooser) find(JFileChooser.class, Window.getWindows()));
		}
		assertNotNull(chooser[0], "No file dialog for "+label);
		edt(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
		// Flushes the event queue so the load or save triggered by the approval has finished
		// before the test continues.
		edt(() -> { });
	}

	private static Component find(Class<?> type, Container... parents) {
		for (Container parent : parents) {
			// Containers that are not showing are skipped, so disposed or hidden windows are never
			// matched.
			if (!parent.isShowing())
				continue;
			if (type.isInstance(parent))
				return parent;
			for (Component child : parent.getComponents()) {
				Component found=child instanceof Container ? find(type, (Container) child) : null;
				if (found!=null)
					return found;
			}
		}
		return null;
	}

	/** Text of the message dialog shown (closed afterwards), null if none */
	private static String message() throws Exception {
		String[] text=new String[1];
		edt(() -> {
			for (Window win : Window.getWindows())
				if (win instanceof JDialog && win.isShowing() && find(JOptionPane.class, win)!=null) {
					text[0]=((JOptionPane) find(JOptionPane.class, win)).getMessage().toString();
					win.dispose();
				}
		});
		return text[0];
	}

	private static JFrame frame(String title) {
		for (Window win : Window.getWindows())
			if (win instanceof JFrame && win.isShowing() && title.equals(((JFrame) win).getTitle()))
				return (JFrame) win;
		return null;
	}

	private String rulesLabel() {
		// The inRules label is the first component of its first Box; after a run, a coverage
		// summary is added to its text.
		return ((JLabel) ((Box) w.inRules.getComponents()[0]).getComponent(0)).getText();
	}

	private String column(XJTable table, String name) {
		StringBuilder sb=new StringBuilder();
		for (int row=0; row<table.getRowCount(); row++)
			sb.append(table.getValueAt(row, name)).append(" ");
		// Each value is followed by a space, and trim removes the final one; an empty table gives
		// "".
		return sb.toString().trim();
	}

	private void generateRules(String option) throws Exception {
		edt(() -> w.optRules.setSelected(option));
		// The schema is generated from the SQL before the rules are, as a user would do.
		push(w.btnGenerateSchemaSql);
		push(w.btnGenerateRules);
	}

	private void runRules(String timeout) throws Exception {
		// An empty string is also passed here, as in the second run of the parameter test.
		edt(() -> w.inQueryTimeout.setText(timeout));
		push(w.btnRunRules);
	}

	private void select(int row) throws Exception {
		// Selecting the sql cell of a row selects that row for the magnify, comparison and truth
		// table buttons.
		edt(() -> w.inRulesTable.selectCell(row, w.inRulesTable.getColumnIndex("sql")));
	}

	@Test
	void testStartAndSettingsAfterRestart() throws Exception {
		// An unknown option is rejected, and no arguments selects the production environment.
		assertFalse(SQLRulesV1.configure(new String[] {"-bad"}));
		assertTrue(SQLRulesV1.configure(new String[0]));
		assertTrue(SQLToolsConfig.isProductionEnvironment());
		edt(() -> w.inQueryTimeout.setText("20"));
		// Exit saves the settings and disposes the frame. The window reopened below must restore
		// the connection, timeout, SQL and parameters from that file.
		menu("Exit");
		assertFalse(SwingUtilities.getWindowAncestor(w).isDisplayable());
		assertTrue(SETTINGS.exists());

		SQLRulesV1 w2=open("-env", "development");
		assertFalse(SQLToolsConfig.isProductionEnvironment());
		assertTrue(SwingUtilities.getWindowAncestor(w2).isShowing());
		assertEquals("org.h2.Driver", w2.cp.inDriver.getText());
		assertEquals(URL, w2.cp.inUrl.getText());
		assertEquals("sa", w2.cp.inUser.getText());
		assertEquals("20", w2.inQueryTimeout.getText());
		assertEquals(SQL, w2.inSql.getText());
		assertEquals(w.inParam.getText(), w2.inParam.getText());
	}

	@Test
	void testGenerateTableList() throws Exception {
		push(w.btnGenerateTableList);
		// Table names come back in upper case, as H2 stores them.
		assertEquals("DEPT\nEMP", w.inSource.getText());
	}

	@Test
	void testGenerateXmlSchema() throws Exception {
		edt(() -> w.inSource.setText("EMP"));
		push(w.btnGenerateSchema);
		String xml=w.inXmlSchema.getText();
		assertTrue(xml.contains("<table name=\"EMP\" type=\"table\">"), xml);
		assertTrue(xml.contains("<column name=\"DEPT_ID\" type=\"INTEGER\" fk=\"DEPT.ID\" />"), xml);
		// Only the listed table is described: DEPT appears only inside EMP's fk value, never as a
		// quoted table name.
		assertFalse(xml.contains("\"DEPT\""), xml);
	}

	@Test
	void testGenerateSchemaFromSql() throws Exception {
		edt(() -> w.inSql.setText("SELECT e.name FROM emp e JOIN dept d ON e.dept_id=d.id"));
		push(w.btnGenerateSchemaSql);
		// Tables are listed in the order of the FROM clause. The comparison is in lower case, so
		// the case the names come back in does not matter.
		assertEquals("emp\ndept", w.inSource.getText().toLowerCase());
		String xml=w.inXmlSchema.getText();
		assertTrue(xml.contains("<table name=\"EMP\"") && xml.contains("<table name=\"DEPT\""), xml);
	}

	@Test
	void testGenerateFpcRules() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		// The name of the root element tells FPC rules from mutants.
		assertEquals("sqlfpc", w.inRules.getXNode().name());
		assertEquals("T F N", column(w.inRulesTable, "type"));
	}

	@Test
	void testGenerateMutants() throws Exception {
		generateRules(SQLRulesV1.OPT_MUTANTS);
		assertEquals("sqlmutation", w.inRules.getXNode().name());
		// Five relational-operator mutants of the > in the WHERE; one of them turns it into >=.
		assertEquals("ROR ROR ROR ROR ROR", column(w.inRulesTable, "type"));
		assertTrue(column(w.inRulesTable, "sql").contains("salary >= :sal"));
	}

	@Test
	void testRunRulesWithParametersAndTimeout() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		edt(() -> w.inParam.setText("<parameters><parameter name=\":sal\" value=\"5000\"/></parameters>"));
		runRules("10");
		assertNull(message());
		// With :sal = 5000 no row passes, so T is not covered. F is covered by Ann and Bob, and N
		// by Cid, giving 2/3 = 66.67%.
		assertEquals("0 1 1", column(w.inRulesTable, "dead"));
		assertTrue(w.inRulesTable.getColumnIndex("error")>=0);
		assertEquals("Rules/Mutants  -  Summary: 66.67% ", rulesLabel());

		//a rule that gets covered stays covered
		edt(() -> w.inParam.setText("<parameters><parameter name=\":sal\" value=\"1500\"/></parameters>"));
		runRules("");
		// With 1500, Bob covers T, and F and N keep their earlier coverage, giving 3/3 = 100.0%.
		assertEquals("1 1 1", column(w.inRulesTable, "dead"));
		assertEquals("Rules/Mutants  -  Summary: 100.0% ", rulesLabel());
	}

	@Test
	void testResetCoverage() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		runRules("10");
		// Reset keeps the three rules but blanks their dead flags, the summary and the coverage
		// text of the label.
		push(w.btnReset);
		assertEquals(3, w.inRulesTable.getRowCount());
		assertEquals("", column(w.inRulesTable, "dead")); // blank when not run
		assertEquals("", w.inRules.getXNode().getChild("summary").getAttribute("dead"));
		assertEquals("Rules/Mutants", rulesLabel());
	}

	@Test
	void testEditCell() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		push(w.btnMagnifyCell);
		// No cell is selected yet, so the editor refuses to open.
		assertEquals("Can't open dialog, please check whether there is any selected cell in the Rules/Mutants table", message());

		select(1);
		push(w.btnMagnifyCell);
		JFrame editor=frame("Content of selected cell");
		assertNotNull(editor);
		String sql=(String) w.inRulesTable.getValueAt(1, "sql");
		assertEquals(sql, ((JTextArea) find(JTextArea.class, editor)).getText());
		// The editor also writes the cell to visual.editor.txt in the working directory, which
		// tearDown deletes.
		assertEquals(sql, Fil.read("visual.editor.txt"));
	}

	@Test
	void testVisualComparison() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		select(1);
		push(w.btnVisualComparison);
		assertNotNull(frame("Visual comparison of selected row"));
		// The comparison is written as HTML to visual.compare.html, which tearDown deletes.
		assertTrue(Fil.read("visual.compare.html").contains("salary"));
	}

	@Test
	void testTruthTableInDevelopmentOnly() throws Exception {
		edt(() -> w.inSql.setText("SELECT name FROM emp WHERE salary > 1500 AND dept_id = 1"));
		generateRules(SQLRulesV1.OPT_FPC);
		assertTrue(w.btnTruthTable.isVisible());
		select(0);
		push(w.btnTruthTable);
		assertNull(message());
		JFrame truth=frame("Truth Table for query conditions");
		assertNotNull(truth);
		// More than one row: the header row plus at least one combination of the conditions.
		assertTrue(((XJTable) find(XJTable.class, truth)).getRowCount()>1);

		// open() with no arguments builds a production window, in which the button is hidden.
		assertFalse(open().btnTruthTable.isVisible());
	}

	@Test
	void testFileMenuLoadAndSave(@TempDir Path dir) throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		String sql=w.inSql.getText();
		String params=w.inParam.getText();
		String rules=w.inRules.getXNode().outerXml();
		menu("Save SQL to File", dir.resolve("q.sql").toFile());
		menu("Save Parameters to File", dir.resolve("p.xml").toFile());
		menu("Save Rules to File", dir.resolve("r.xml").toFile());
		// trim is applied because the saved SQL file may differ from the field by surrounding
		// whitespace.
		assertEquals(sql, Fil.read(dir.resolve("q.sql").toString()).trim());

		edt(() -> {
			w.inSql.setText("");
			w.inParam.setText("");
			w.inRules.setText("");
			// Every field and the table are cleared, so the values checked below can only come
			// from the loaded files.
			w.inRulesTable.clearResultSet();
		});
		menu("Load SQL from File", dir.resolve("q.sql").toFile());
		menu("Load Parameters from File", dir.resolve("p.xml").toFile());
		menu("Load Rules from File", dir.resolve("r.xml").toFile());
		assertEquals(sql, w.inSql.getText());
		assertEquals(params, w.inParam.getText());
		assertEquals(rules, w.inRules.getXNode().outerXml());
		// Loading the rules file also refills the table with its three rules.
		assertEquals(3, w.inRulesTable.getRowCount());
	}

	@Test
	void testErrorMessageSavesErrorSettingsAndAbout() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		edt(() -> w.inSql.setText("SELECT FROM WHERE"));
		push(w.btnGenerateSchemaSql);
		String msg=message();
		assertTrue(msg.contains("Generated rules have errors"), msg);
		// The error message points to the saved error settings file and adds the help text.
		assertTrue(msg.contains(ERROR_SETTINGS.getAbsolutePath()) && msg.contains("service.desk@mail.example"), msg);
		Properties saved=new Properties();
		// The error settings are an XML properties file holding the SQL, the connection URL and
		// the rules.
		try (InputStream in=new FileInputStream(ERROR_SETTINGS)) {
			saved.loadFromXML(in);
		}
		assertEquals("SELECT FROM WHERE", saved.getProperty("sql"));
		assertEquals(URL, saved.getProperty("url"));
		assertTrue(saved.getProperty("rules").startsWith("<sqlfpc>"));

		menu("About");
		msg=message();
		assertTrue(msg.contains("SQLRulesV1") && msg.contains("Alex Sample") && msg.contains("Sample Institute"), msg);
	}

	@Test
	void testErrorsInvalidSqlAndEmptyRules() throws Exception {
		edt(() -> w.inSql.setText("SELECT name FROM emp WHERE"));
		push(w.btnGenerateRules);
		assertTrue(message().contains("Generated rules have errors"));
		assertEquals(0, w.inRulesTable.getRowCount());

		// Empty text and malformed XML are both rejected, by Run and by Reset alike.
		for (String rules : new String[] {"", "<sqlfpc><fpcrules>"}) {
			edt(() -> w.inRules.setText(rules));
			for (UIButton button : new UIButton[] {w.btnRunRules, w.btnReset}) {
				push(button);
				assertTrue(message().contains("Rules are empty or have invalid xml format"));
			}
		}
	}

	@Test
	void testErrorBadTimeout() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		// Out-of-range and non-integer timeouts are each rejected with a field message.
		for (String timeout : new String[] {"0", "3601", "1.5", "x"}) {
			runRules(timeout);
			String msg=message();
			assertTrue(msg.startsWith("SQLRules: ' Query Timeout: ': Field value must be"), msg);
			// The run stops before adding any summary to the rules.
			assertNull(w.inRules.getXNode().getChild("summary"));
		}
	}

	@Test
	void testErrorNoSelectedRow() throws Exception {
		generateRules(SQLRulesV1.OPT_FPC);
		for (UIButton button : new UIButton[] {w.btnVisualComparison, w.btnTruthTable}) {
			push(button);
			assertEquals("Can't open dialog, please check whether there is any selected row in the Rules/Mutants table", message());
		}
		// These are user messages rather than failures, so unlike in the error test no error
		// settings file is written.
		assertFalse(ERROR_SETTINGS.exists());
	}
}

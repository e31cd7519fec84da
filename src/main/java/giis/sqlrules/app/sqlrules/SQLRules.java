package giis.sqlrules.app.sqlrules;

import giis.sqlrules.app.SchemaTemplateExtension;
import giis.tdrules.query.io.QueryParser;

import in2test.application.common.SQLToolsConfig;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIGroup;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.UIInputInteger;
import in2test.util.ui.UISelectButtons;
import in2test.util.ui.UIWindowErrorMessage;
import in2test.util.ui.XJTable;

import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;

/**
 * Main window to evaluate the coverage of a workload of SQL queries: the rules of every query
 * are generated and run in parallel (SQLRulesAnalysisProcess) and summarized in a table.
 */
public class SQLRules extends SQLToolsTemplate implements ActionListener {
	private static final long serialVersionUID = 4930468035153766409L;
	private static final Logger log=LoggerFactory.getLogger(SQLRules.class);

	//Rule selector
	public static final String OPT_FPC="SQLFpc Rules";
	public static final String OPT_MUTANTS="SQL Mutants";

	/**
	 * Visible components
	 */
	public UISelectButtons optRules=new UISelectButtons(new String[]{OPT_FPC,OPT_MUTANTS},this);
	public UIInputInteger inQueryTimeout=new UIInputInteger(" Query Timeout: ",new JTextField(2),0,"",false,1L,3600L,this);
	public UIInputInteger inThreads=new UIInputInteger(" Threads: ",new JTextField(2),0,"",false,1L,256L,this);
	public UIButton btnGenerateAndRunRules=new UIButton("Generate and Run Rules",this,this);
	public UIButton btnGenerateRules=new UIButton("Generate Rules",this,this);
	public UIButton btnRunRules=new UIButton("Run Rules",this,this);
	public UIGroup btnRulesGroup=new UIGroup("",
			new Container[]{optRules,inQueryTimeout,inThreads,btnGenerateAndRunRules,btnGenerateRules,btnRunRules},
			true,null);
	//SQL queries (each one optionally followed by its parameters)
	public UIInput inSql=new UIInput("SQL queries",new JTextArea(8,50),-1,"",0,null);
	//summary of each query and rules of the selected one
	public XJTable inQuerySummaryTable=new XJTable(600,120);
	public XJTable inRulesForQueryTable=new XJTable();
	public UIGroupSplit tablesSplit=new UIGroupSplit("",inQuerySummaryTable.panel,inRulesForQueryTable.panel,false,this);
	public UIGroupSplit sqlSplit=new UIGroupSplit("",inSql,tablesSplit,false,this);
	public UIGroup rulesAll=new UIGroup("Coverage of a workload of SQL queries",new Container[]{sqlSplit,btnRulesGroup},false,this);
	public UIGroupSplit all=new UIGroupSplit("",schSchemaAll,rulesAll,false,this);

	/**
	 * Rules and summary of the workload, kept for the life of the window so that Run Rules
	 * runs the rules generated before
	 */
	private final transient SQLRulesStatusDisplay display=new SQLRulesStatusDisplay(this);

	/**
	 * Creates the connections to the database for the analysis (one per thread and for recovery)
	 */
	public static class DataFactory implements SQLRunnerRecoveryInterface {
		private final String driver;
		private final String url;
		private final String user;
		private final String password;

		public DataFactory(String driver, String url, String user, String password) {
			this.driver=driver;
			this.url=url;
			this.user=user;
			this.password=password;
		}
		/**
		 * A new Data with a new connection
		 */
		@Override
		public Data getNewData() {
			return new Data("", new DataConnection(driver,url,user,password));
		}
		/**
		 * A new pool of connections created with this factory
		 */
		public DataPool getNewDataPool() {
			return new DataPool(this);
		}
	}

	/**
	 * Parameters of the analysis given by the user
	 */
	public static class UserParameters {
		/** timeout of each query in seconds, 0 for none */
		public int queryTimeout=0;
		/** number of threads to run the queries and their rules */
		public int numThreads=1;
		/** options given to the rules/mutants generation */
		public String options="";
	}

	/**
	 * Default constructor
	 */
	protected SQLRules() {
		btnGenerateJson.setVisible(false);
		display.setAsynchronous(true);
		inQuerySummaryTable.addSelectionListener(this);
	}

	/**
	 * Main constructor: builds and shows the window
	 * @param production true to turn off extra options for debugging and others
	 */
	public SQLRules(boolean production) {
		this();
		SQLToolsConfig.configureCredits("Sample Institute","2008","Alex Sample",
				"Partially supported by the Department of Science and Education (Spain) and ERDF Funds; contract: TIN2007-67843-C06-01, project Test4SOA");
		initialize(null);
	}

	/**
	 * Configuration dialog with data from this application
	 */
	public static boolean configure(String[] args) {
		return configureMain("SQLRules","Coverage evaluation for a workload of SQL Database Queries","giis","sqlrules-workload","service.desk@mail.example",args);
	}

	/**
	 * Program starting point
	 * @param args arguments passed in command line. Used only for setting environment, see configure()
	 */
	public static void main(String[] args) {
		boolean doRun=configure(args);
		//Execute only after successful configuration
		if (doRun) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					new SQLRules(SQLToolsConfig.isProductionEnvironment());
				}
			});
		}
	}

	/**
	 * Loads also the query timeout, number of threads and SQL queries
	 */
	@Override
	protected void loadSettings() {
		super.loadSettings();
		inQueryTimeout.setText(settings.getString("timeout"));
		inThreads.setText(settings.getString("threads"));
		inSql.setText(settings.getString("sql"));
	}

	/**
	 * Saves also the query timeout, number of threads and SQL queries
	 */
	@Override
	protected void saveSettings() {
		super.saveSettings();
		settings.set("timeout",inQueryTimeout.getText());
		settings.set("threads",inThreads.getText());
		settings.set("sql",inSql.getText());
	}

	/**
	 * Main actions from the user interface: generate and/or run the rules of all queries
	 */
	@Override
	public void executeActions(String action) {
		if (btnGenerateAndRunRules.action().equals(action)) analyze(true,true);
		else if (btnGenerateRules.action().equals(action)) analyze(true,false);
		else if (btnRunRules.action().equals(action)) analyze(false,true);
		else super.executeActions(action);	//action not processed by us: delegate
	}

	/**
	 * Shows the rules of the query selected in the summary table
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting())
			display.showRulesDetailTable();
	}

	/**
	 * Generates and/or runs the rules of every query in a background thread; the buttons are
	 * disabled until it ends
	 */
	private void analyze(boolean doGenerate, boolean doRun) {
		for (UIInputInteger input : new UIInputInteger[] {inQueryTimeout, inThreads}) {
			String valMsg=input.getValidationMessage();
			if (!valMsg.equals("")) throw new In2testException("SQLRules",valMsg);
		}
		UserParameters param=new UserParameters();
		param.queryTimeout=inQueryTimeout.isEmpty() ? 0 : inQueryTimeout.getInt();
		param.numThreads=inThreads.isEmpty() ? 1 : inThreads.getInt();
		boolean mut=optRules.isSelected(OPT_MUTANTS);
		param.options=mut ? "" : "formatquery";
		QueryParser parser=new QueryParser(inSql.getText());
		if (!doGenerate && display.rulesSummaryList.size()!=parser.getCount())
			throw new UIWindowErrorMessage("There are no rules generated for these SQL queries, please Generate Rules before running them");
		DataFactory dataFactory=new DataFactory(cp.inDriver.getText(),cp.inUrl.getText(),cp.inUser.getText(),cp.inPassword.getText());
		final SQLRulesAnalysisProcess process=new SQLRulesAnalysisProcess(dataFactory, display, parser, cp, param, doGenerate, doRun, !mut, mut);
		setButtonsEnabled(false);
		setStatus(doGenerate ? "Generating rules..." : "Running rules...");
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				String error="";
				try {
					process.run();
				} catch (RuntimeException e) {
					log.error("SQLRules.analyze: Exception",e);
					error=e.toString();
				}
				final String message=error;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setButtonsEnabled(true);
						if (message.equals(""))
							setStatus("Done");
						else
							errorMessage(message);
					}
				});
			}
		}, "sqlrules-analysis");
		thread.start();
	}

	private void setButtonsEnabled(boolean enabled) {
		btnGenerateAndRunRules.setEnabled(enabled);
		btnGenerateRules.setEnabled(enabled);
		btnRunRules.setEnabled(enabled);
	}

	/**
	 * Shows an error of the analysis in the status bar and in a message window
	 */
	public void errorMessage(String e) {
		setStatus("Error: "+e);
		messageWindow("Error",e);
	}

	/**
	 * Generates the schema in strict xml format using the internal method
	 */
	@Override
	protected void generateSchema(boolean isFormated) {
		SchemaTemplateExtension dbSchema=new SchemaTemplateExtension(this,cp);
		inXmlSchema.setText(dbSchema.generateSchema(inSource.getText(),isFormated));
	}

	/**
	 * Generates the list of tables using the schema template extension
	 */
	@Override
	protected void generateTableList() {
		SchemaTemplateExtension dbSchema=new SchemaTemplateExtension(this,cp);
		inSource.setText(dbSchema.generateTableList());
	}

	/**
	 * Compares two SQL texts line by line
	 * @return an HTML page with both texts side by side, with the deleted parts of sql1 and the
	 * inserted parts of sql2 marked
	 */
	public static String getHtmlDiffs(String sql1, String sql2) {
		// marks are put as control chars and turned into html once the text has been escaped
		DiffRowGenerator generator=DiffRowGenerator.create()
				.showInlineDiffs(true)
				.inlineDiffByWord(true)
				.lineNormalizer(line -> line)
				.oldTag(start -> start ? "\u0001" : "\u0002")
				.newTag(start -> start ? "\u0003" : "\u0002")
				.build();
		List<DiffRow> rows=generator.generateDiffRows(lines(sql1), lines(sql2));
		StringBuilder html=new StringBuilder();
		html.append("<html><head><style type=\"text/css\">\n")
			.append("td {font-family: monospace; vertical-align: top}\n")
			.append(".deleted {background-color: #ffc0c0; text-decoration: line-through}\n")
			.append(".inserted {background-color: #c0ffc0}\n")
			.append("</style></head><body>\n<table>\n<tr><th>Query</th><th>Selected</th></tr>\n");
		for (DiffRow row : rows)
			html.append("<tr><td>").append(toHtml(row.getOldLine())).append("</td><td>")
				.append(toHtml(row.getNewLine())).append("</td></tr>\n");
		html.append("</table>\n</body></html>\n");
		return html.toString();
	}
	private static List<String> lines(String text) {
		return Arrays.asList(text.replace("\r", "").split("\n"));
	}
	/** escapes a line with marks of the diff, keeping its indentation */
	private static String toHtml(String line) {
		int indent=0;
		while (indent<line.length() && line.charAt(indent)==' ')
			indent++;
		return "&nbsp;".repeat(indent)+line.substring(indent).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\u0001", "<span class=\"deleted\">").replace("\u0003", "<span class=\"inserted\">")
				.replace("\u0002", "</span>");
	}
}

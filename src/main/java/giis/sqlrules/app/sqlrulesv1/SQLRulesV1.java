package giis.sqlrules.app.sqlrulesv1;

import giis.portable.xml.tiny.XNode;
import giis.sqlrules.app.SchemaTemplateExtension;
import giis.sqlrules.app.sqlrules.SQLRules;
import giis.sqlrules.app.sqlrules.SQLRulesTruthTable;
import giis.sqlrules.app.sqlrules.SQLServices;
import giis.tdrules.model.io.TdRulesXmlSerializer;
import giis.tdrules.model.io.TdSchemaXmlSerializer;
import giis.tdrules.model.shared.ModelUtil;
import giis.tdrules.openapi.model.QueryEntitiesBody;
import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;

import in2test.application.common.SQLToolsConfig;
import in2test.sql.runner.DataParameters;
import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.ui.SQLToolsTemplate;
import in2test.util.ui.UIButton;
import in2test.util.ui.UIEditWindow;
import in2test.util.ui.UIEditWindowHtml;
import in2test.util.ui.UIFil;
import in2test.util.ui.UIGroup;
import in2test.util.ui.UIGroupSplit;
import in2test.util.ui.UIInput;
import in2test.util.ui.UIInputInteger;
import in2test.util.ui.UISelectButtons;
import in2test.util.ui.UIWindow;
import in2test.util.ui.UIWindowErrorMessage;
import in2test.util.ui.UIXmlInput;
import in2test.util.ui.XJTable;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window, contains all the user interface components and direct calls to SQL-FPC
 */
public class SQLRulesV1 extends SQLToolsTemplate implements ActionListener {
	private static final long serialVersionUID = -1380852836770030519L;

	//Rule selector
	public static final String OPT_FPC="SQLFpc Rules";
	public static final String OPT_MUTANTS="SQL Mutants";

	/**
	 * Visible components
	 */
	//Execution info
	public static final String DEFAULT_LBL_INRULES="Rules/Mutants";
	public UIButton btnGenerateSchemaSql=new UIButton("Generate Schema",this,this);
	public UIButton btnGenerateRules=new UIButton("Generate Rules/Mutants",this,this);
	/**
	 * Accepts integers from 1 to 3600; the field may be left empty.
	 */
	public UIInputInteger inQueryTimeout=new UIInputInteger(" Query Timeout: ",new JTextField(2),0,"",false,1L,3600L,this);
	public UIButton btnRunRules=new UIButton("Run Rules",this,this);
	public UIButton btnReset=new UIButton("Reset Coverage",this,this);
	public UIButton btnMagnifyCell=new UIButton("Edit Cell",this,this);
	public UIButton btnVisualComparison=new UIButton("Visual Comparison",this,this);
	public UIButton btnTruthTable=new UIButton("Truth Table",this,this);
	public UISelectButtons optRules=new UISelectButtons(new String[]{OPT_FPC,OPT_MUTANTS},this);
	public UIGroup btnRulesGroup=new UIGroup("",
			new Container[]{btnGenerateSchemaSql,optRules,btnGenerateRules,inQueryTimeout,btnRunRules,btnReset,btnMagnifyCell,btnVisualComparison,btnTruthTable},
			true,null);
	//SQL query and parameters
	public UIInput inSql=new UIInput("SQL of the query",new JTextArea(4,50),-1,"",0,null);
	public UIInput inParam=new UIInput("Parameters",new JTextArea(4,10),-1,"",0,null);
	public UIGroupSplit inSqlSplit=new UIGroupSplit("",inSql,inParam,true,this);
	//RULES
	public UIXmlInput inRules=new UIXmlInput(DEFAULT_LBL_INRULES,8,60,false,null);
	public XJTable inRulesTable=new XJTable();
	public UIGroupSplit rulesSplit=new UIGroupSplit("",inRules,inRulesTable.panel,false,this);
	//all: sql and rules
	public UIGroupSplit rulesSqlSplit=new UIGroupSplit("",inSqlSplit,rulesSplit,false,this);
	public UIGroup rulesAll=new UIGroup("Generation of FPC coverage Rules/Mutants",new Container[]{rulesSqlSplit,btnRulesGroup},false,this); 
	public UIGroupSplit all=new UIGroupSplit("",schSchemaAll,rulesAll,false,this);

	/**
	 * Not visible components, only menu items
	 */
	protected static final String BTN_LOAD_SQL="Load SQL from File";
	protected static final String BTN_SAVE_SQL="Save SQL to File";
	protected static final String BTN_LOAD_PARAMS="Load Parameters from File";
	protected static final String BTN_SAVE_PARAMS="Save Parameters to File";
	protected static final String BTN_LOAD_RULES="Load Rules from File";
	protected static final String BTN_SAVE_RULES="Save Rules to File";

	/**
	 * Shows the progress of the rule execution in the status bar of a window
	 */
	public class RunStatusDisplay implements SQLRunnerStatusInterface {
		private UIWindow w=null;
		public RunStatusDisplay(UIWindow w){
			this.w=w;
		}
		@Override
		public void showStatus(String status){
			w.setStatus(status);
		}
		@Override
		public void showRuleStatus(String ruleType, int ruleId){
			// Status text such as "SQLRunner.run: <ruleType> <ruleId>".
			w.setStatus("SQLRunner.run: "+ruleType+" "+ruleId);
		}
	}

	/**
	 * Default constructor
	 */
	protected SQLRulesV1(){
		btnGenerateJson.setVisible(false);
	}

	/**
	 * Main constructor. Fills the common gui components (inputs, tabs, etc) with their default
	 *  and sets all the actions
	 * @param production true to turn off extra options for debugging and others
	 */
	public SQLRulesV1(boolean production)
	{
		// Runs the default constructor, which hides the JSON generation button.
		this();
		//Application specifics: authors and programmers, see method for additional details
		SQLToolsConfig.configureCredits("Sample Institute","2008","Alex Sample",
		"Partially supported by the Department of Science and Education (Spain) and ERDF Funds; contract: TIN2007-67843-C06-01, project Test4SOA");
		// Called after the credits are configured.
		initialize(null);

		// The truth table button is hidden whenever the configured environment is production.
		if (SQLToolsConfig.isProductionEnvironment()){
			btnTruthTable.setVisible(false);
		}
	}

	/**
	 * Configuration dialog with data from this application
	 */
	public static boolean configure(String[] args){
		return configureMain("SQLRulesV1","Coverage evaluation for SQL Database Queries","giis","sqlrules-client","service.desk@mail.example",args);
	}

	/**
	 * Program starting point
	 * @param args arguments passed in command line. Used only for setting environment, see configure()
	 */
	public static void main(String[] args){
		// The window is created only when configuration succeeds, and on the Swing event thread.
		boolean doRun= configure(args);
		//Execute only after successful configuration
		if (doRun){
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					new SQLRulesV1(SQLToolsConfig.isProductionEnvironment());
				}
			});
		}
	}

	/**
	 * Builds the menu for the main window, populates it and sets actions
	 * @return menu already populated
	 */
	@Override
	protected JMenuBar getMenuBar() {
		JMenuBar menuBar = super.getMenuBar();
		// The menu labels are also the action strings compared in executeActions.
		appendToMenu("File",
				new String[]{BTN_LOAD_SQL,BTN_SAVE_SQL,BTN_LOAD_PARAMS,BTN_SAVE_PARAMS,BTN_LOAD_RULES,BTN_SAVE_RULES},
				menuBar,this);
		return menuBar;
	}

	/**
	 * Loads configuration also for query timeout SQL and parameters, see Xnodes from this.settings
	 */
	@Override
	protected void loadSettings(){
		super.loadSettings();
		// Keys must match those written in saveSettings.
		inQueryTimeout.setText(settings.getString("timeout"));
		inSql.setText(settings.getString("sql"));
		inParam.setText(settings.getString("params"));
	}

	/**
	 * Saves configuration also for query timeout SQL and parameters, see Xnodes from this.settings
	 */
	@Override
	protected void saveSettings(){
		super.saveSettings();
		settings.set("timeout",inQueryTimeout.getText());
		settings.set("sql",inSql.getText());
		settings.set("params",inParam.getText());
	}

	/**
	 * Saves additional configuration when an error/exception is thrown
	 */
	@Override
	protected void saveErrorSettings(){
		// Rules are added to the error settings only when the pane holds parseable XML.
		XNode rules=inRules.getXNode();
		if (rules!=null)
			settings.setForErrorSettings("rules", rules.outerXml());
		super.saveErrorSettings();
	}

	/**
	 * Main actions from the user interface. These include generate, run, etc, for geenrating the FPC rules, running them, etc.
	 * @param action actions from the user interface
	 */
	@Override
	public void executeActions(String action)
	{
		////ACTIONS: Load/Save SQL
		//intercept save/load from file for SQL, parameters and rules
		if (action.equals(BTN_SAVE_SQL)) UIFil.write(inSql.getText(),this);
		else if (action.equals(BTN_LOAD_SQL)){
			String txt;
			if ((txt=UIFil.read(this))!=null)
				inSql.setText(txt);
		}
		else if (action.equals(BTN_SAVE_PARAMS)) UIFil.write(inParam.getText(),this);
		else if (action.equals(BTN_LOAD_PARAMS)){
			String txt;
			if ((txt=UIFil.read(this))!=null)
				inParam.setText(txt);
		}
		else if (action.equals(BTN_SAVE_RULES)) UIFil.write(inRules.getXNode(),this);
		else if (action.equals(BTN_LOAD_RULES)){
			XNode ntxt;
			if ((ntxt=UIFil.readXNode(this))!=null){
				inRules.setXNode(ntxt);
				// Loaded rules are shown without the error column, as with freshly generated ones.
				rulesToTable(new SQLRuleXml(ntxt),false);
			}
		////ACTIONS: execute case study
		}else{
			// Every action other than file load/save first resets the label to plain
			// "Rules/Mutants"; only runRules sets the summary again afterwards.
			setCoverageSummary(null);
			if (btnGenerateRules.action().equals(action)) generateRules();
			else if (btnMagnifyCell.action().equals(action)) launchEditorWithDetails();
			else if (btnVisualComparison.action().equals(action)) launchEditorWithComparison();
			else if (btnRunRules.action().equals(action)) runRules();
			else if (btnReset.action().equals(action)) resetCoverage();
			else if (btnGenerateSchemaSql.action().equals(action)) generateSchemaSql();
			else if (btnTruthTable.action().equals(action)) {
				String sql=getSelectedSql();
				// Builds the truth table from the SQL of the selected row.
				new SQLRulesTruthTable(sql,cp);
			}
			else super.executeActions(action);	//action not processed by us: delegate

		}
	}

	/**
	 * Shows a dialog with the cell selected in the rules
	 */
	private void launchEditorWithDetails(){
		try{
			// Fails when no cell is selected, which is reported by the message in the catch.
			String tableText = (String)inRulesTable.getValueAt(inRulesTable.getSelectedRow(), inRulesTable.getSelectedColumn());
			//outside production store to file for debugging purposes
			if(!SQLToolsConfig.isProductionEnvironment())
				Fil.write("visual.editor.txt",tableText);
			new UIEditWindow(30, 80, "Content of selected cell", tableText);
		}
		catch(Exception e){
			messageWindow("Error","Can't open dialog, please check whether there is any selected cell in the "+DEFAULT_LBL_INRULES+" table");
		}
	}

	/**
	 * Launches the visual comparison between the input query and the selected one in the table
	 */
	private void launchEditorWithComparison(){
		String sqlText = getSelectedSql();
		//prepare preview for inSqlQuerySelected
		QueryWriter writer1=new QueryWriter(false,true,false,false);
		writer1.write(new QueryParser(inSql.getText()).getXML());
		String sql1= writer1.toString();
		//prepare preview for sqlText
		QueryWriter writer2=new QueryWriter(false,true,false,false);
		writer2.write(new QueryParser(sqlText).getXML());
		String sql2= writer2.toString();
		//compare sql selected with input one
		String html = SQLRules.getHtmlDiffs(sql1, sql2);
		//in any case store to file for debugging purposes
		Fil.write("visual.compare.html",html);
		new UIEditWindowHtml(30, 80, "Visual comparison of selected row","file:visual.compare.html");
	}

	/**
	 * Gets the SQL of the selected row in the Rules/Mutants table (from the column named sql)
	 */
	private String getSelectedSql() {
		String sql = "";
		try{
			// With no selection this is -1, which also ends in the catch below.
			int row = inRulesTable.getSelectedRow();
			int col = -1;
			//search for column sql
			for(int i=0;i<inRulesTable.getColumnCount();i++)
				if(inRulesTable.getColumnName(i).equalsIgnoreCase("sql"))
						col=i;
			sql = (String) inRulesTable.getValueAt(row, col);
		}
		catch(Exception e){
			// Thrown rather than returned, so the comparison and truth table actions stop when no
			// row is selected.
			throw new UIWindowErrorMessage("Can't open dialog, please check whether there is any selected row in the "+DEFAULT_LBL_INRULES+" table");
		}
		return sql;
	}

	/**
	 * Generates Schema SQL from input SQL
	 */
	private void generateSchemaSql()
	{
		//clear the current table list and schema before generating them again
		inSource.setText("");
		inXmlSchema.setText("");
		//Prepare string with a distinct table name per line and show it
		setStatus("Generating Table List...");
		SQLServices svc=new SQLServices("","","","");	//no connection needed
		QueryEntitiesBody tables=svc.getTables(inSql.getText());
		// Any non-empty error text aborts before the table list or schema is rebuilt; both were
		// already cleared above.
		if (!"".equals(tables.getError())) throw new In2testException("SQLRules.generateSchemaSql","Generated rules have errors:\n"+tables.getError());
		StringBuilder sw=new StringBuilder();
		// One table name per line, the format later read from inSource by generateSchema.
		for (String table: ModelUtil.safe(tables.getEntities())) sw.append(table+"\n");
		inSource.setText(sw.toString());
		//Generate schema
		generateSchema(true);
	}

	/**
	 * Generates the schema in strict xml format using the internal method
	 * @param isFormated formatting option passed to the schema generator
	 */
	@Override
	protected void generateSchema(boolean isFormated)
	{
		SchemaTemplateExtension dbSchema=new SchemaTemplateExtension(this,cp);
		inXmlSchema.setText(dbSchema.generateSchema(inSource.getText(),isFormated));
	}

	/**
	 * Generates the list of tables using the schema template extension
	 */
	@Override
	protected void generateTableList(){
		SchemaTemplateExtension dbSchema=new SchemaTemplateExtension(this,cp);
		inSource.setText(dbSchema.generateTableList());
	}
	
	/**
	 * Generates rules and puts them in xml form, using the selected strategy
	 */
	private void generateRules()
	{
		//Extract from sql query and schema to build rules and store it in user interface
		inRules.setXNode(null);
		String sql= inSql.getText();
		TdRules rulesModel = null;
		TdSchema schemaModel=new TdSchemaXmlSerializer().deserialize(inXmlSchema.getText());
		// Generation works from the SQL text and the XML schema only, so empty connection data is
		// passed, as in generateSchemaSql.
		SQLServices svc=new SQLServices("","","","");
		
		if(optRules.isSelected(OPT_FPC)){
			setStatus("Generating FPC Rules...");
			// FPC rules are requested with the "formatquery" option; mutants below get an empty
			// option string.
			rulesModel = svc.getRules(sql, schemaModel, "formatquery");
		
		}else if (optRules.isSelected(OPT_MUTANTS)){
			setStatus("Generating Mutants...");
			rulesModel = svc.getMutants(sql, schemaModel,"");
		}
		
		// The model is serialized to XML and wrapped so the pane and the table both work from the
		// same SQLRuleXml.
		SQLRuleXml xRule = new SQLRuleXml(new TdRulesXmlSerializer().serialize(rulesModel));
		inRules.setXNode(xRule.toXNode());
		rulesToTable(xRule,false);
	}

	/**
	 * Executes rules and prints the new results in the GUI
	 */
	private void runRules(){
		setStatus("Running rules...");
		// Unlike generation, running rules uses the connection data entered in the connection
		// panel.
		SQLServices svc=new SQLServices(cp.inDriver.getText(),cp.inUrl.getText(),cp.inUser.getText(),cp.inPassword.getText());
		// Validate before reading the number, so out-of-range or non-numeric text stops the run
		// with the validation message instead of reaching getInt.
		String valMsg=inQueryTimeout.getValidationMessage();
		if (!valMsg.equals("")) throw new In2testException("SQLRules",valMsg);
		// An empty timeout field is passed as 0; any other value has already passed the 1 to 3600
		// range check above.
		int timeout=inQueryTimeout.isEmpty() ? 0: inQueryTimeout.getInt();
		// Progress is reported through RunStatusDisplay into this window's status bar.
		SQLRunner runner=svc.runRules(inRules.getXNode(),new DataParameters(inParam.getText()),new RunStatusDisplay(this),timeout);
		//Store to GUI
		inRules.setXNode(runner.toXNode());
		rulesToTable(runner,true);
		setCoverageSummary(runner);
	}

	/**
	 * Resets the rules in the GUI
	 */
	private void resetCoverage(){
		setStatus("Reset coverage...");
		// A null node means the pane is empty or its XML could not be parsed, so there is nothing
		// to reset.
		if (inRules.getXNode()==null) throw new In2testException("SQLRules.runRules","Rules are empty or have invalid xml format");
		SQLRunner runner=new SQLRunner(inRules.getXNode());
		// Reset works on a runner built from the current XML, and the reset XML then replaces the
		// pane content.
		runner.reset();
		inRules.setXNode(runner.toXNode());
		rulesToTable(runner,true);
	}

	/**
	 * Updates percent coverage
	 */
	private void setCoverageSummary(SQLRunner runner){
		// Null restores the plain label; otherwise "Rules/Mutants  -  Summary: 75% " for a
		// coverage of 75.
		if (runner==null) inRules.setLabel(DEFAULT_LBL_INRULES);
		else inRules.setLabel(DEFAULT_LBL_INRULES+"  -  Summary: "+ runner.getPercentCoverage()+"% ");
	}
	
	/**
	 * Prints rules into a table; if the rules have an error section, throws an exception with those errors
	 */
	private void rulesToTable(SQLRuleXml xRule,boolean showErrorColumn){
		inRulesTable.clearResultSet();
		// The error column is made visible only for results of a run or reset, not for generated
		// or loaded rules.
		if (showErrorColumn) inRulesTable.noignoreColumn("error");
		//Hide the count and dead columns
		inRulesTable.ignoreColumn("countt");
		inRulesTable.ignoreColumn("deadt");
		//Revise for errors
		XNode xErrors=xRule.getErrorSection();
		// The table is cleared before this check, so when the rules carry an error section the
		// table stays empty and the exception reports the errors.
		if (xErrors==null) inRulesTable.loadResultSet(xRule.getRulesRoot());
		else throw new In2testException("SQLRules.rulesToTable","Generated rules have errors:\n"+xErrors.innerText());
	}
}

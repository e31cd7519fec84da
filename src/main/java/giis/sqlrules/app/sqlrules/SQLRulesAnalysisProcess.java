/*
 * Generates test rules for every query held by the parser and optionally runs them against the
 * database in parallel. For each query it builds the SQL (rewriting a view as its equivalent
 * select), reads a schema model and asks the rules service for coverage rules or mutants. The
 * serialized rules and a summary entry are stored in the shared SQLRulesStatusDisplay, indexed by
 * query id minus one. When running is requested and no error was recorded, a RunnerProcessor task
 * is submitted to a ParalellProcessor. Each task executes the rules and, under the processor lock,
 * writes counts back into the summary. run then fetches the processor's final result, and the
 * finally block stops the monitor and releases the pools.
 */
package giis.sqlrules.app.sqlrules;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.model.io.TdRulesXmlSerializer;
import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryWriter;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.query.xml.XUtil;
import giis.tdrules.store.dtypes.DataTypes;

import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.ParalellProcessor;
import in2test.sql.runner.ProcessorTask;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerThreaded;
import in2test.util.In2testException;
import in2test.util.ui.SQLToolsTemplate;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Genera y ejecuta reglas para todas las consultas SQL de la pestaña query.
 *
 */
public class SQLRulesAnalysisProcess  {
	protected static final Logger log=LoggerFactory.getLogger(SQLRulesAnalysisProcess.class);
	/**
	 * Factory of the connection pool; it is also passed to each task as the object used to recover
	 * connections.
	 */
	SQLRules.DataFactory dataFactory;
	SQLRulesStatusDisplay display;
	QueryParser parser;
	SQLToolsTemplate.ConnectionPanel cp;
	SQLRules.UserParameters param;
	/**
	 * doGenerate and doRun select the phases of run; mut makes the rule type "m" (mutants) instead
	 * of "f" (coverage rules).
	 */
	boolean doGenerate,doRun,fpc,mut;

	public SQLRulesAnalysisProcess(SQLRules.DataFactory dataFactory, SQLRulesStatusDisplay display, QueryParser parser, SQLToolsTemplate.ConnectionPanel cp, SQLRules.UserParameters param, boolean doGenerate, boolean doRun, boolean fpc, boolean mut) {
		this.dataFactory=dataFactory;
		this.display=display;
		this.parser=parser;
		this.cp=cp;
		this.param=param;
		this.doGenerate=doGenerate;
		this.doRun=doRun;
		this.fpc=fpc;
		this.mut=mut;
	}

	public void run() {
		int queryTimeout=param.queryTimeout;
		int numRuleThreads=param.numThreads;
		// Values below one are raised to one, so a zero or negative thread count still gives one
		// worker.
		if(numRuleThreads<1)
			numRuleThreads=1;
		// The runner processor and the rule task pool use the same thread count.
		int numRunnerThreads=numRuleThreads;
		ParalellProcessor processor=null;
		ThreadPoolExecutor taskPool=null;
		DataPool dbPool=null;
		try {
			ParalellProcessor.startMonitor(ParalellProcessor.getMonitoring() ? new SQLRulesMonitorWindow() : null,true);
			ThreadPoolExecutor runnerPool=ParalellProcessor.getTaskPool(numRunnerThreads);
			processor=new ParalellProcessor("runner",numRunnerThreads,numRunnerThreads,runnerPool);//el numthreads de los runner es para part.y el poolSize tiene el numtareas maximo del pool
			taskPool=ParalellProcessor.getTaskPool(numRuleThreads);
			dbPool = dataFactory.getNewDataPool();
			int queryCount = parser.getCount();

			if (doGenerate) {
				// The display is reset and one summary entry is created per query before the loop,
				// so entries for ids 1..queryCount and the null slots in allRules exist when the
				// loop indexes them.
				display.reset();
				for (int i = 0; i < queryCount; i++) {
					display.createRuleSummary();
				}
				display.showStatus();
			}
			for (int i = 0; i < queryCount; i++) {
				int queryId=i+1;
				String type="";
				if(mut) type="m";else type="f";
				// A new SQLServices is built for every query from the current text of the
				// connection panel.
				SQLServices svc = new SQLServices(cp.inDriver.getText(), cp.inUrl.getText(), cp.inUser.getText(),cp.inPassword.getText());
				String sql="";
				TdSchema schemaModel=null;
				String error = "";
				if (doGenerate) { // genera reglas
					try {
						String viewName="";
						// The query is parsed from the parser's XML for index i and transformed in
						// place before its SQL is taken.
						Query sQuery=new Query(parser.getXML(i), DataTypes.get("").getAll());
						sQuery.transformToEquivalentSelect();
						sql=parser.getParsedSQL(i);
						// For a view the SQL becomes a comment with the view name plus the SQL
						// written back from the transformed XML, e.g. view V gives "--V\nSELECT
						// ..."; otherwise the parsed SQL is used unchanged.
						if(sQuery.getView()!=null) {
							viewName=sQuery.getView().firstChild().innerText();
							sql="--"+viewName+"\n"+ new QueryWriter().getSql(sQuery.getXML());
						}
						schemaModel=svc.getSchemaModel(cp.inCatalog.getText(),cp.inSchema.getText(),sql);
					} catch (RuntimeException e) {
						log.error("SQLRulesAnalysisProcess.RuntimeException",e);
						error = e.toString();
					}
					// The sql field is recorded even when it is empty because the failure came
					// before it was set.
					display.setRuleSummary(queryId, "sql", sql);
					if (!error.equals(""))
						display.setRuleSummary(queryId, "error", error);
					// Rules are requested only when reading the schema succeeded.
					if (error.equals("")) {
						try {
							display.showStatus("Generating rules for query " + queryId);
							TdRules rules;
							if (type.equals("f"))
								rules=svc.getRules(sql, schemaModel, param.options);
							else if(type.equals("m"))
								rules=svc.getMutants(sql, schemaModel, param.options);
							else
								throw new In2testException("QAShrink.doCoverageAnalysis","Illegal rule type "+type);
							// The rules are serialized to XML and loaded into an SQLRunner to
							// count them; the XML fills the slot for this query in allRules and
							// the count goes to the summary.
							String rulesXml=new TdRulesXmlSerializer().serialize(rules);
							SQLRunner xRule = new SQLRunner(rulesXml);
							xRule.initializeRuleCount();
							display.allRules.set(i, xRule.toXNode());
							display.rulesSummaryList.get(queryId-1).setAttribute("count", String.valueOf(xRule.getCount()));
						} catch (RuntimeException e) {
							log.error("SQLRulesAnalysisProcess.RuntimeException",e);
							error = e.toString();
						}
						if (!error.equals(""))
							display.setRuleSummary(queryId, "error", error);
					}
					display.showStatus();
				}
				// The error is read back from the summary rather than from the local variable, so
				// a run without generation also skips queries whose earlier generation failed;
				// that case needs the summary entries from a previous generation.
				error = display.getRuleSummary(queryId, "error");
				if (doRun && error.equals("")) {
					display.showStatus("Executing rules for query " + queryId);
					DataParameters queryParam=new DataParameters(parser.getDataParameters(i));
					// Only submits the task; the rules execute later on the processor's threads.
					doCoverageAnalysis(queryId, processor, dbPool,taskPool, numRuleThreads ,queryTimeout, queryParam.cloneParameters(), dataFactory, display, display.rulesSummaryList.get(i),display.allRules,type,doRun);
					System.gc();
				}
			}
			display.showStatus();
			// Called once all queries have been submitted, before the last status refresh.
			processor.mainGetFinalResult();
			display.showStatus();
		} finally {
			// Each resource is released only if it was created, because a failure can occur before
			// any of them is assigned.
			ParalellProcessor.startMonitor(null,false);
			if(processor!=null)
				processor.shutdown();
			if(taskPool!=null)
				taskPool.shutdownNow();
			if(dbPool!=null)
				dbPool.close();
		}
	}

	/**
	 * Submits the execution of the rules of a query to the parallel processor
	 *
	 */
	private void doCoverageAnalysis(int queryId, ParalellProcessor processor, DataPool dbPool, ThreadPoolExecutor taskPool, int numThreads, int queryTimeout, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject,
			SQLRulesStatusDisplay display, XNode ruleSummary, XNodeList allRules,String type,boolean doRun) {
		// The runner is built from the rules XML stored for this query, at index queryId-1.
		SQLRunnerThreaded runner=new SQLRunnerThreaded(allRules.get(queryId-1));
		runner.setStatusDisplay(display);
		runner.setStatusPrefix("Query " + queryId + " ");
		runner.setTimeout(queryTimeout);
		RunnerProcessor runnerProcessor=new RunnerProcessor(runner, queryId, dbPool, taskPool, numThreads, param, dataFactory,
				display, ruleSummary, allRules,type, doRun);
		processor.mainSubmitTask(runnerProcessor);
	}

	/**
	 * SQLRunner tasks invoked by processor main loop
	 *
	 */
	private class RunnerProcessor extends ProcessorTask {
		/**
		 * Holds everything one task needs to run the rules of one query and update the shared
		 * summary.
		 */
		SQLRunnerThreaded runner;
		int queryId;
		DataPool dbPool;
		ThreadPoolExecutor taskPool;
		int numThreads;
		DataParameters param;
		SQLRunnerRecoveryInterface connectionRecoveryObject;
		SQLRulesStatusDisplay display;
		XNode ruleSummary;
		XNodeList allRules;
		String type;
		boolean doRun;

		public RunnerProcessor(SQLRunnerThreaded runner, int queryId, DataPool dbPool, ThreadPoolExecutor taskPool, int numThreads, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject,
				SQLRulesStatusDisplay display, XNode ruleSummary, XNodeList allRules,String type, boolean doRun) {
			super();
			this.runner = runner;
			this.queryId = queryId;
			this.dbPool = dbPool;
			this.taskPool = taskPool;
			this.numThreads = numThreads;
			this.param = param;
			this.connectionRecoveryObject = connectionRecoveryObject;
			this.display = display;
			this.ruleSummary = ruleSummary;
			this.allRules = allRules;
			this.type=type;
			this.doRun = doRun;
		}

		/**
		 * Runs the rules only when doRun is set, then updates the shared summary under the
		 * processor lock, closes the runner and submits the result. On a RuntimeException the
		 * runner is closed and the exception is handed to the processor through throwException.
		 */
		public void run() {
			// run rules for a single query in a thread
			try {
				begin();
				if (doRun) {
					//ejecuta las reglas en paralelo
					runner.run(dbPool, taskPool, numThreads, true, param, connectionRecoveryObject);
				}
				// Several tasks can run at once and all write to the same display fields and XML,
				// so these updates are serialized by the processor lock.
				processor.lock();
				try {
					// Stores the runner version in the field that matches the rule type.
					if (type.equals("f"))
						display.fpcVersion = runner.getVersion(true);
					else if (type.equals("m"))
						display.mutVersion = runner.getVersion(true);
					// These attributes match the columns of the summary table: count, countt,
					// dead, deadt and errors.
					ruleSummary.setAttribute("count", String.valueOf(runner.getCount()));
					ruleSummary.setAttribute("countt", String.valueOf(runner.getCountTry()));
					ruleSummary.setAttribute("dead", String.valueOf(runner.getDead()));
					ruleSummary.setAttribute("deadt", String.valueOf(runner.getDeadTry()));
					ruleSummary.setAttribute("errors", String.valueOf(runner.getErrorCount()));
					if (runner.getErrorCount() > 0) {
						XNode newChild = ruleSummary.createElement("errlist");
						// The errlist element is appended or replaced, so repeated runs keep a
						// single error list per query.
						newChild = XUtil.appendOrReplaceChild(ruleSummary, newChild);
						String allErrors = runner.getAllErrorsToString();
						newChild.setInnerText(allErrors);
					}
					display.showStatus();
					// Replaces the stored rules with the runner's XML, so the detail table can
					// show execution results.
					allRules.set(queryId-1, runner.toXNode());
				} finally {
					processor.unlock();
				}
				// The runner is closed before the result is submitted, and also on the exception
				// path.
				runner.close();
				submitResult();
			} catch (RuntimeException t) {
				runner.close();
				throwException(t);
			}
		}
	}
}

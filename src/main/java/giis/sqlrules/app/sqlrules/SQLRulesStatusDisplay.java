/*
 * Holds the shared state of an analysis: one summary element per query under a rulessummary root,
 * plus that query's rules XML in allRules at the same index. Queries are addressed by 1-based id,
 * stored at index id-1, and both lists gain one entry per createRuleSummary. Status text reaches
 * the window either directly or through SwingUtilities.invokeLater. The no-argument showStatus
 * always posts a full rebuild of the summary table to the event dispatch thread. The detail table
 * is loaded on request from the rules stored for the selected query.
 */
package giis.sqlrules.app.sqlrules;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;

import in2test.sql.runner.SQLRuleXml;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.util.TimeCounter;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLRulesStatusDisplay implements SQLRunnerStatusInterface {
	private static final Logger log=LoggerFactory.getLogger(SQLRulesStatusDisplay.class);
	/**
	 * The window being updated; the no-argument constructor leaves it null, so methods that draw
	 * need the SQLRules constructor.
	 */
	private SQLRules w=null;
	private boolean asynchronous=false;
	private TimeCounter timer=null;
	public String fpcVersion="";
	public String mutVersion="";
	/**
	 * allRules and rulesSummaryList are kept the same length, so index i in both refers to the
	 * same query.
	 */
	public XNodeList allRules=new XNodeList();
	public XNode rulesSummaryXml=new XNode("<rulessummary/>");
	public XNodeList rulesSummaryList=new XNodeList();

	public SQLRulesStatusDisplay() {}

	public synchronized void showRuleStatus(String ruleType, int ruleId) {
		showStatus("Processing "+ruleType+" "+ruleId);
	}

	/**
	 * Synchronized, so concurrent runner threads post their status updates one at a time.
	 */
	public synchronized void showStatus(final String status) {
		if (asynchronous) {
			Runnable doWorkRunnable = new Runnable() {
				public void run() {
					w.setStatus(status);
				}
			};
			SwingUtilities.invokeLater(doWorkRunnable);
		} else {
			w.setStatus(status);
		}
	}

	/**
	 * Indicates if calls to showStatus are performed synchronously or asynchronously via {@link SwingUtilities#invokeLater(Runnable)}
	 */
	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}

	public SQLRulesStatusDisplay(SQLRules w) {
		this.w=w;
	}

	/**
	 * Replaces the lists with new objects rather than clearing them, and empties the summary
	 * table.
	 */
	public void reset() {
		w.inQuerySummaryTable.clearResultSet();
		allRules=new XNodeList();
		rulesSummaryXml=new XNode("<rulessummary/>");
		rulesSummaryList=new XNodeList();
	}

	public void errorMessage(String e) {
		w.errorMessage(e);
	}

	/** starts a new simple timer */
	public void resetTimer() {
		timer=new TimeCounter();
	}

	/** pauses timer, if any */
	public void stopTimer() {
		if (timer!=null)
			timer.pause();
	}



	/**
	 * Creates an entry for a query summary
	 *
	 */
	public void createRuleSummary() {
		XNode ruleSummary=rulesSummaryXml.createElement("summary");
		// The id is the list size plus one, so the nth call since reset gets id n, matching
		// queryId in the analysis process.
		ruleSummary.setAttribute("id", String.valueOf(rulesSummaryList.size()+1));
		rulesSummaryList.add(ruleSummary);
		rulesSummaryXml.appendChild(ruleSummary);
		// The null slot keeps allRules aligned with the summary list until the rules are set.
		allRules.add((XNode)null);
	}

	/**
	 * Sets status for a query in the summary display table
	 *
	 */
	public void setRuleSummary(int queryId, String fieldName, String value) {
		// Each call appends a new child element, so setting the same field twice leaves two
		// children.
		XNode xText=rulesSummaryList.get(queryId-1).appendChild(fieldName);
		xText.setInnerText(value);
	}

	/**
	 * Gets status for a query in the summary display table
	 *
	 */
	public String getRuleSummary(int queryId, String fieldName) {
		XNode ruleSummary=rulesSummaryList.get(queryId-1);
		XIterator xi=new XIterator(ruleSummary);
		// Field names are matched ignoring case and the first match wins; the result is "" when
		// the field is absent, which callers read as "no error".
		while(xi.hasNext())
			if(xi.getNode().name().equalsIgnoreCase(fieldName))
				return xi.getNode().innerText();
		return "";
	}

	private void showStatus(final XNode tablesSummary, final XNode rulesSummary, final long time) {
		Runnable doWorkRunnable = new Runnable() {
			public void run() {
				showRulesTable(rulesSummary);
				showTimerValue(time);
			}
		};
		SwingUtilities.invokeLater(doWorkRunnable);
	}

	/** shows current data asynchronously in the event dispatch thread */
	public void showStatus() {
		// The time is -1 when no timer has been started.
		showStatus(null, this.rulesSummaryXml, timer==null ? -1 : timer.getMilliSeconds());
	}

	private void showRulesTable(XNode rulesSummary) {
		if (rulesSummary!=null) {
			// Columns are declared again on every refresh before the summary XML is loaded; %cov
			// is declared as a percent over the dead and count columns.
			w.inQuerySummaryTable.clearResultSet();
			// columns
			w.inQuerySummaryTable.getModel().addColumn("id", 0,"TOTAL");
			w.inQuerySummaryTable.getModel().addColumn("sql", null, null);
			w.inQuerySummaryTable.getModel().addColumn("error", null, null);
			w.inQuerySummaryTable.getModel().addColumn("count", 0,"int");
			w.inQuerySummaryTable.getModel().addColumn("countt", 0, "int");
			w.inQuerySummaryTable.getModel().addColumn("dead", 0, "int");
			w.inQuerySummaryTable.getModel().addColumn("deadt", 0, "int");
			w.inQuerySummaryTable.getModel().addColumn("errors", 0, "int");
			w.inQuerySummaryTable.getModel().addColumn("%cov", 0, "percent","dead","count");
			w.inQuerySummaryTable.getModel().addColumn("errlist", null, null);
			w.inQuerySummaryTable.setAutoFitColumns(false);
			w.inQuerySummaryTable.loadResultSet(rulesSummary);
			w.inQuerySummaryTable.selectLastPosition(false,true);
			w.inQuerySummaryTable.selfAdjustColumns();
		}
	}

	/**
	 * Static, so it is shared by all instances; it remembers the last query shown so a row
	 * selection is kept only when the same query is shown again.
	 */
	private static int lastQuerySelected=-1;
	/** shows rules detail for selected query */
	public void showRulesDetailTable() {
		if (w.inQuerySummaryTable.getSelectedRow()<0) return;	// no query selected
		try {
			// The TOTAL row has no rules of its own, so the detail table is just cleared.
			if ("TOTAL".equals(w.inQuerySummaryTable.getStringAt(w.inQuerySummaryTable.getSelectedRow(),"id"))) {
				w.inRulesForQueryTable.clearResultSet();
			} else {
				int queryId=w.inQuerySummaryTable.getIntAt(w.inQuerySummaryTable.getSelectedRow(),"id");
				SQLRuleXml ruleXml=new SQLRuleXml(allRules.get(queryId-1));
				int selectedRow=w.inRulesForQueryTable.getSelectedRow();
				w.inRulesForQueryTable.clearResultSet();
				w.inRulesForQueryTable.noignoreColumn("error");	// make errors column not ignorable
				w.inRulesForQueryTable.loadResultSet(ruleXml.getRulesRoot());
				// The previous row is reselected only if it is still in range and the query did
				// not change.
				if (selectedRow>=0 && selectedRow<w.inRulesForQueryTable.getRowCount() && lastQuerySelected==queryId)
					w.inRulesForQueryTable.selectRow(selectedRow);
				lastQuerySelected=queryId;
			}
		} catch (RuntimeException e) {
			// A failure while loading details is logged and leaves an empty detail table.
			log.error("SQLRulesStatusDisplay.showRulesDetailTable: Exception",e);
			w.inRulesForQueryTable.clearResultSet();
		}
	}

	public void showTimerValue(long time) {
	}

	/**
	 * Removes all xml data from rule execution for the given query id
	 *
	 */
	public void resetRulesExecution(int queryId) {
		// Clears the execution results but keeps count and sql; the errlist element is emptied,
		// not removed.
		XNode ruleSummary=rulesSummaryList.get(queryId-1);
		ruleSummary.setAttribute("dead","");
		ruleSummary.setAttribute("deadt","");
		ruleSummary.setAttribute("countt","");
		ruleSummary.setAttribute("errors","");
		XNode xErr=ruleSummary.getChild("errlist");
		if (xErr!=null){
			xErr.setInnerText("");
		}
	}
}

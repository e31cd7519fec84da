/*
 * Runs one SQL query and a set of XML-described rules (mutants or predicates) against a database,
 * and records per-rule and summary counters as attributes of the XML nodes. Construction parses
 * the rule document through the superclass, then makes sure a summary node exists and invalidates
 * it when the query, rule type or SQL is missing. run() calls the subclass hooks in a fixed order:
 * runBegin once, runBody for each rule (once, or once per parameter row), and runEnd always last.
 * Each rule's RuleResult is added into the summary, and a failing connection can be swapped
 * through a DataWrapper. Query methods then read errors, totals and CSV lines back from the same
 * nodes.
 */
package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.query.io.QueryParserConfig;
import giis.tdrules.query.xml.XIterator;
import giis.tdrules.query.xml.XNodeList;
import giis.tdrules.store.stypes.StoreType;

import in2test.util.sql.Data;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the three run hooks; the rule nodes, summary node, main SQL and rule type are
 * inherited state that this class reads and updates in place.
 */
public abstract class SQLRunnerBase extends SQLRuleXml
	{
  public static final Logger log = LoggerFactory.getLogger (SQLRunnerBase.class);
  /**
   * Global switches shared by every runner; when true they add trace logging of summary sums and
   * per-rule counters.
   */
  public static boolean LOG_QUERY = false;
  public static boolean LOG_RULE  = false;
	protected static final boolean LOG_MUTANT = false;
	protected static final boolean LOG_RESOURCES = false;
  
  /**
   * When false, qtime, dtime and gtime are neither written to the nodes nor to the global time
   * attribute; counters are still written.
   */
  protected boolean recordTimes = true;
  /**
   * Replaces exception text with a fixed message in the stored error of a RuntimeException, while
   * the log still gets the full exception.
   */
  protected boolean hideIn2testMessages = false;
  /**
   * Summary result bound to the summary node; every rule's result is added into it.
   */
  protected RuleResult rResult = null;
  protected SQLRunnerStatusInterface statusDisplay = null;
  protected String statusPrefix = "";
  /**
   * 1-based position of the rule being run, set in run() before runARule.
   */
  protected int ruleId = 0;
  protected int queryTimeout = 0;
  protected int fetchSize = 0;
  /**
   * 1-based rule position to run alone; 0 runs all rules.
   */
  protected int doSingleRule = 0;
  /**
   * Milliseconds to sleep after each rule; 0 or less means no pause.
   */
  protected long debugDelay = 0;
  
  protected String recoveryQuery = "";
  protected DataParameters recoveryParameters = null;
  
  // ----------------- Constructors -----------------
  protected SQLRunnerBase (XNode xn)
		{
		super (xn);
		// Must follow super() because it reads the summary node, the parse error, the rule type
		// and the SQL that the superclass set up.
		initializeRunner ();
		}

  protected SQLRunnerBase(String text) {
    super(text);
    initializeRunner();
  }

  // --------------------- Results ---------------------
  public RuleResult getRuleResult()
    {
    return rResult;
    }


  // --------------------- Setters ---------------------
  public void setStatusPrefix (String prefix)
    {
    statusPrefix = prefix;
    }

  public void setTimeout (int timeout)
    {
    queryTimeout = timeout;
    }

  public void setFetchSize (int size)
    {
    fetchSize = size;
    }

  public void setDoSingleRule (int rule)
    {
    // Zero or negative values are ignored, so a selected single rule cannot be cleared through
    // this setter.
    if (rule > 0)
      doSingleRule = rule;
    }
  
  public void setDebugDelay(long time) {
    debugDelay = time;
  }
  
  protected void waitDebugDelay() {
    if (debugDelay > 0) Timer.sleep(debugDelay);
  }
  
  protected void setRecoveryQuery(String sql, DataParameters params) {
    recoveryQuery = sql;
    recoveryParameters = params;
  }
  
  // --------------------- Información que obtiene el test de INVIVO ---------------------
  public int getDead()
    {
    // These getters read the summary, so they reflect totals over all rules after run().
    return rResult.dead;
    }

  public int getDeadTry()
    {
    return rResult.deadt;
    }

  public int getCount()
    {
    return rResult.count;
    }

  public int getCountTry()
    {
    return rResult.countt;
    }

  public int getErrorCount()
    {
    return rResult.errorCount;
    }

  // --------------------- Información que establece el test de INVIVO ---------------------
  public void setDatabaseTime(long time) {
    // Adds to the summary's dtime and rewrites its attributes at once.
    rResult.updateDatabaseTime(time);
  }
  
  public void setRecordTime(boolean recordTime) {
    recordTimes = recordTime;
  }

  public void setHideIn2testMessages(boolean hide)
    {
    hideIn2testMessages = hide;
    }

  // --------------------- Puerto a los metodos de tratamientos de resultadso y los querys ---------------------
  public ResultSet runnerOpenQuery (Data db, String sql, DataParameters param, int maxRows, int timeout, int fetchsize)
    {
    ResultSet rs;
    // Without parameters the SQL runs as given; otherwise the parser substitutes the parameter
    // values into the text and the substituted SQL is executed.
    if (DataParameters.isEmpty (param))
      {
      rs = db.query (sql, null, maxRows, timeout, fetchsize);
      }
    else
      {
      // Reemplaza los parametros en el sql antes de ejecutarlo
      QueryParser parser = new QueryParser (sql, new QueryParserConfig ().setParamsToReplace (param.get ()));
      String sqlTarget = parser.getParsedSQL ();
      rs = db.query (sqlTarget, null, maxRows, timeout, fetchsize);
      }
    // The caller owns the returned result set and should release it with runnerCloseQuery.
    return rs;
    }

  public void runnerCloseQuery (Data db, ResultSet rs)
    {
    Data.closeResultSet (rs);
    }

  // ---------------------------- Datastructures ----------------------------
  // Atributos de una regla que se usan en localizar en BBDD
  public class RuleAttributes
    {
    public String category = "";
    public String type = "";
    public String subtype = "";
    public String location = "";

    /**
     * Copies the text of the category, type, subtype and location child elements; an absent
     * element leaves the field as empty string and a repeated one keeps the last value.
     */
    public void fillFromRuleNode (XNode ruleNode)
      {
      XIterator attrIt = new XIterator (ruleNode);
      while (attrIt.hasNext ())
        {
        XNode xn = attrIt.getNode ();

        if (xn.isElement ())
          {
          if (xn.name ().equals ("category"))
            category = xn.innerText ();
          if (xn.name ().equals ("type"))
            type = xn.innerText ();
          if (xn.name ().equals ("subtype"))
            subtype = xn.innerText ();
          if (xn.name ().equals ("location"))
            location = xn.innerText ();
          }
        }
      }
    }
  
  // Resultados de una regla (o del resumen), guardados como atributos de su nodo
  public class RuleResult
    {
    /**
     * Attribute names under which each counter is persisted on the rule or summary node.
     */
    protected String gtimeAttributeName = "gtime";
    protected String qtimeAttributeName = "qtime";
    protected String dtimeAttributeName = "dtime";
    protected String invalidAttributeName = "invalid";
    protected String errorcountAttributeName = "errorcount";
    protected String countAttributeName = "count";
    protected String countTryAttributeName = "countt";
    protected String deadAttributeName = "dead";
    protected String deadTryAttributeName = "deadt";
    
    /**
     * Node whose attributes hold these counters; read() loads from it and update() writes back to
     * it.
     */
    public XNode root;
    public int dead;
    public int deadt;
    public int count;
    public int countt;
    public int errorCount;
    public int invalid;
    public long qtime;
    public long dtime;

    // Creo una regla sin raiz, para que desde fuera nadie pueda crear un RuleResult sin root
    protected RuleResult()
      {
      }

    /**
     * Loading persisted attributes on construction is what lets a rule already marked dead be
     * skipped on a later run.
     */
    public RuleResult(XNode root_)
      {
      root = root_;
      read();
      }
    
    /**
     * Zeroes every counter and removes all error child elements, but writes nothing to attributes
     * until update() is called.
     */
    public void reset()
      {
      dead = 0;
      deadt = 0;
      count = 0;
      countt = 0;
      errorCount = 0;
      invalid = 0;
      qtime = 0;
      dtime = 0;
      removeChildByName ("error");
      }
    
    /**
     * Removes every element child of root with the given name, not only the first.
     */
    public void removeChildByName(String name)
      {
      XIterator nodeIt = new XIterator(root);
      while (nodeIt.hasNext())
        {
        if (nodeIt.getNode().isElement() && nodeIt.getNode().name().equals(name))
          nodeIt.removeNode();
        }
      }
    
    /**
     * Attributes that are missing or empty leave the field at its current value, so a fresh object
     * keeps 0 for them.
     */
    public void read()
      {
      String s = root.getAttribute (deadAttributeName);
      if (!"".equals (s))
        dead = Integer.parseInt (s);
      
      s = root.getAttribute (deadTryAttributeName);
      if (!"".equals (s))
        deadt = Integer.parseInt (s);    

      s = root.getAttribute (countAttributeName);
      if (!"".equals (s))
        count = Integer.parseInt (s);

      s = root.getAttribute (countTryAttributeName);
      if (!"".equals (s))
        countt = Integer.parseInt (s);

      s = root.getAttribute (errorcountAttributeName);
      if (!"".equals (s))
        errorCount = Integer.parseInt (s);
      
      s = root.getAttribute (invalidAttributeName);
      if (!"".equals (s))
        invalid = Integer.parseInt (s);
      
      s = root.getAttribute (qtimeAttributeName);
      if (!"".equals (s))
        qtime = Integer.parseInt (s);

      s = root.getAttribute (dtimeAttributeName);
      if (!"".equals (s))
        dtime = Integer.parseInt (s);
      }
    
    /**
     * All public update overloads end in the private one, which writes the in-memory counters to a
     * node.
     */
    public void update ()
      {
    	update (root, recordTimes);
      }

    public void update (boolean recordTimes)
      {
      update (root, recordTimes);
      } 

    public void update (XNode thisNode)
      {
      update (thisNode, recordTimes);
      }

    private void update (XNode thisNode, boolean recordTimes)
      {
      // When count is 0 every zero counter is cleared instead of written, so an unrun rule carries
      // no counter attributes; once count is 1 a zero dead is written as "0".
      boolean zeroToNull = count == 0;
      setAttribute (thisNode, countAttributeName, count, zeroToNull);
      setAttribute (thisNode, countTryAttributeName, countt, zeroToNull);
			setAttribute (thisNode, deadAttributeName, dead, zeroToNull);
			setAttribute (thisNode, deadTryAttributeName, deadt, zeroToNull);
      setAttribute (thisNode, errorcountAttributeName, errorCount, zeroToNull);
      // invalid is always cleared when 0, so the attribute appears only on invalidated results.
      setAttribute (thisNode, invalidAttributeName, invalid, true);
      if (recordTimes)
        {
        setAttribute (thisNode, qtimeAttributeName, qtime, zeroToNull);
        setAttribute (thisNode, dtimeAttributeName, dtime, zeroToNull);
        }
      if (LOG_RULE)
        log.trace("--dead=" + dead + " count=" + count + " errorcount=" + errorCount + " qtime=" + qtime);
      }
    
    /**
     * With zeroToNull an empty or "0" value clears the attribute; any other value is written as
     * text.
     */
    private void setAttribute(XNode thisNode, String name, String value, boolean zeroToNull) {
			if ((value.equals("") || value.equals("0")) && zeroToNull) {
				// Skips nodes where the attribute is already empty, so clearing never adds an
				// empty attribute.
				if (!thisNode.getAttribute(name).equals("")) {
					// fuerza el atributo a vacio
					thisNode.setAttribute(name, "");
				}
			} else
				thisNode.setAttribute(name, value);
		}
    
    private void setAttribute(XNode thisNode, String name, int value, boolean zeroToNull) {
    	setAttribute(thisNode, name, String.valueOf(value), zeroToNull);
    }
    
    private void setAttribute(XNode thisNode, String name, long value, boolean zeroToNull) {
    	setAttribute(thisNode, name, String.valueOf(value), zeroToNull);
    }
    
    /**
     * Records a single execution: count and countt each grow by one.
     */
    public void update (boolean dead, long queryTime, String msgErr)
      {
      update (1, 1, dead, queryTime, msgErr);
      }
    
    /**
     * Counts are added, and a dead outcome adds the accumulated countt rather than the argument:
     * starting from zero, calls (1,1,false) then (0,1,true) give count=1, countt=2, dead=1,
     * deadt=2.
     */
    public void update (int count, int countt, boolean dead, long queryTime, String msgErr)
      {
      this.count += count;
      this.countt += countt;
      if (dead)
        {
        this.dead++;
        // Uses the running total countt, so deadt records how many tries had been made when the
        // rule died.
        deadt += this.countt;
        }
      qtime += queryTime;
      if (!msgErr.equals (""))
        {
        errorCount++;
        updateErrorElement (msgErr);
        }
      update();
      }
    
    /**
     * Increments errorCount only for a non-empty message, but always rewrites the attributes.
     */
    public void updateError (String msgErr)
      {
      if (!msgErr.equals (""))
        {
        errorCount++;
        updateErrorElement (msgErr);
        }
      update();
      }
    
    /**
     * Keeps a single error child; a later message overwrites the text of an earlier one.
     */
    private void updateErrorElement (String msgErr)
      {
      XNode xErr = root.getChild ("error");
      if (xErr == null)
        xErr = root.appendChild ("error");
      xErr.setInnerText (msgErr);
      }
    
    public void updateRuleTime (long ruleTime)
      {
      qtime += ruleTime;
      update();
      }
    
    public void updateDatabaseTime (long databaseTime)
      {
      dtime += databaseTime;
      update();
      }
    
    /**
     * Marks invalid and writes with recordTimes=false, so time attributes are not written for an
     * invalidated result.
     */
    public void invalidate (String msgErr)
      {
      updateErrorElement (msgErr);
      invalid = 1;
      errorCount++;
      update (false);
      }
    
    /**
     * Written directly, not through the zero-clearing path, so a global time of 0 is still stored.
     */
    public void setGlobalTime(long globalTime)
      {
      if (recordTimes)
        root.setAttribute (gtimeAttributeName, String.valueOf(globalTime));
      }
    
    public boolean isValid()
      {
      return invalid == 0;
      }
    
    public boolean isDead()
      {
      return dead > 0;
      }
    
    public boolean isError()
      {
      return errorCount > 0;
      }
    
    // Summary
    public synchronized void add (RuleResult toAdd)
      {
      // invalid is not summed; the summary's validity is set only by invalidating it directly.
      dead += toAdd.dead;
      deadt += toAdd.deadt;
      count += toAdd.count;
      countt += toAdd.countt;
      errorCount += toAdd.errorCount;
      qtime += toAdd.qtime;
      dtime += toAdd.dtime;
      if (LOG_QUERY)
        log.trace("--Summary dead=" + dead + " count=" + count + " errorcount=" + errorCount + " qtime=" + qtime);
      }
    
    /**
     * Same fields as the trace logs: dead, count, errorcount and qtime.
     */
    public String toString()
      {
      return "dead=" + dead + " count=" + count + " errorcount=" + errorCount + " qtime=" + qtime;
      }
    }
  
  /**
   * Factory used when building the summary, the per-rule results and getAllRuleResults, so a
   * subclass can return its own RuleResult type.
   */
  protected RuleResult newRuleResult (XNode node)
    {
    return new RuleResult (node);
    }
  
  /**
   * Wraps every child returned by the iterator of the rules root, without filtering by element
   * name; returns an empty list when there is no rules root.
   */
  public List<RuleResult> getAllRuleResults()
    {
    List<RuleResult> all = new ArrayList<RuleResult>();
    XNode xall = getRulesRoot();
    if (xall == null) return all;
    XIterator nodeIt = new XIterator(xall);
    while (nodeIt.hasNext())
      all.add(newRuleResult(nodeIt.getNode()));
    return all;
    }
  
  private void initializeRunner ()
    {
    // Inserts a summary element before the first child of the main root when the document has
    // none.
    if (sRoot == null)
      sRoot = mainRoot.firstChild ().insertBefore ("summary");
    
    rResult = newRuleResult (sRoot);
    // Checks run in order and only the first failing one sets the message: parse error, then
    // unknown rule type, then empty SQL.
    if (!error.equals (""))
      rResult.invalidate (error);
    else if (rType == RuleType.UNKNOWN)
      rResult.invalidate ("SQLRunner.new: can't find any rule");
    else if (sql.equals(""))
      rResult.invalidate ("SQLRunner.new: can't find the SQL");
    }

  /**
   * Adds one to the summary count and countt per child of the rules root, without running
   * anything; with 5 rule nodes the summary shows count=5, countt=5.
   */
  public void initializeRuleCount()
    {
    if (rRoot == null)
      return;
    XIterator nodeIt = new XIterator (rRoot);
    while (nodeIt.hasNext())
      rResult.update (false, 0, "");
    }
  
  // Provayectar en el display de la aplicación
  public void setStatusDisplay (SQLRunnerStatusInterface display)
    {
    statusDisplay = display;
    }

  // ----------------------------Running basis ----------------------------
  // Meto la referencia al Data en un wrapper para poder cambiarla en caso de que de error y conseguir
  // que apunte a un nuevo data.
  protected abstract void runBegin (Data db, String sql, DataParameters param) throws SQLException;
  /**
   * Runs one rule against the main SQL and returns true when the rule is dead; parameters are
   * positioned on the current row when rows exist.
   */
  protected abstract boolean runBody (Data db, String sql, String sqlRule, DataParameters param, RuleAttributes attrs, String parsedsql, XNode xNode, RuleResult thisResult, int timeout) throws SQLException;
  /**
   * Called at the end of every run(), even when the rules were invalidated.
   */
  protected abstract void runEnd ();
  
  /**
   * Known vendor errors are only logged and keep the current connection; any other error replaces
   * the connection inside the wrapper when a recovery object is given. Synchronized so two rules
   * cannot swap the connection at once.
   */
  protected synchronized void recoveryFromError (DataWrapper dbw, String errorMessage, SQLRunnerRecoveryInterface connectionRecoveryObject, int ruleCount)
    {
    StoreType dbType = StoreType.get (dbw.getData ().getDbmsVendor ());
    String dbError = dbType.getKnownError(errorMessage); 
    if (!dbError.equals("unknown")) {
      log.debug("Rule " + ruleCount + "-SQLRunner.recoveryFromError: Managed error: " + dbError);
    }  
    else {
      try
        {
        if (connectionRecoveryObject != null)
          {
          log.warn ("Rule " + ruleCount + "-SQLRunner.recoveryFromError: Try to recover from error: " + errorMessage);
        
          // The new connection is obtained before the old one is closed, so if getNewData throws
          // the wrapper still holds the old Data and the error is only logged.
          Data db = connectionRecoveryObject.getNewData ();
    
          // Establezco el nuevo Data en el wrapper para que la referencia apunte al nuevo Data y el valor de la referencia pase a los procedimientos de ejecución
          // 1) Cierro el anterior
          dbw.close ();
    
          // 2) Recupero el nuevo, y lo grabo en al variable de input DataWrapper.
          dbw.setData (db);
          log.warn ("Rule " + ruleCount + "-SQLRunner.recoveryFromError: recovered, connection has been recreated");
          }
        else
          {
          log.warn ("***************************************************************");
          log.warn ("SQLRunner.recoveryFromError: A recovery object is not defined.");
          log.warn ("In order to recover from connections that have been closed");
          log.warn ("you should invoque the SQLRunner.run method with an instance of SQLRunnerRecoveryInterface");
          log.warn ("which implements a methods to obtain a new Data object with a new connection");
          log.warn ("***************************************************************");
          }
        }
      catch (RuntimeException e)
        {
        log.error ("Rule " + ruleCount + "-SQLRunner.recoveryFromError: can't recover, connection has not been recreated", e);
        }
    	}
    }

  /**
   * Returns the vendor's known-error text when recognised, otherwise the full message.
   */
  protected String getShortMessage (Data db, String errorMessage)
  	{
    String dbError = StoreType.get(db.getDbmsVendor()).getKnownError(errorMessage);
  	if (!dbError.equals ("unknown"))
  		return dbError;
  	return errorMessage;
  	}

  /**
   * Mutable holder passed to runARule so that recovery can replace the connection and the caller
   * can read the replacement back.
   */
  public class DataWrapper
  	{
    private Data db = null;

    public DataWrapper(Data db_)
			{
    	db = db_;
			}
    
    public Data getData()
			{
    	return db;
			}

    public void setData (Data db_)
			{
    	db = db_;
			}
    
    /**
     * A RuntimeException on close is logged and swallowed, so recovery continues with the new
     * connection.
     */
    public void close ()
      {
      try
        {
        db.close ();
        }
      catch (RuntimeException e)
        {
        log.error ("DataWrapper.close: can't close connection", e);
        }
      }
  	}

  /**
   * Per-rule exceptions are logged and the loop moves on to the next rule; an exception from
   * runBegin invalidates the summary and no rule runs.
   */
  public void run (Data db, boolean useParams, DataParameters param,
      SQLRunnerRecoveryInterface connectionRecoveryObject)
    {
    log.trace ("SQLRunnerBase.run: Starting SQLRunner for " + statusPrefix + " " + elementName);

    Timer globalTimer = new Timer ();

    // Si hay error no haces nada
    if (rResult.isValid())
      {
      // runBegin gets the main SQL once before any rule is run.
      try
        {
        runBegin (db, sql, param);
        }
      catch (RuntimeException e)
        {
        log.error ("SQLRunner.run: Error executing query. Rules have been invalidated", e, false);
        String msgErr = e.toString();
        if (hideIn2testMessages)
        	msgErr = "In2TestException. (hidden message)";
        rResult.invalidate("SQLRunner.run: Exception running the SQL query\n" + msgErr);
        }
      catch (Throwable e)
        {
        log.error ("SQLRunner.run: Error executing query. Rules have been invalidated", e, false);
        rResult.invalidate("SQLRunner.run: Exception running the SQL query\n" + e.toString());
        }
      }

    // Checked again because runBegin may have invalidated the summary.
    if (rResult.isValid ())
      {
      // Clears the summary, which is then rebuilt from each rule's result through runARule.
      rResult.reset ();
      int ruleCount = 0;
      XIterator nodeIt = new XIterator (rRoot);
      while (nodeIt.hasNext ())
        {
        XNode ruleNode = nodeIt.getNode ();
        // Only children with the runner's element name count as rules and advance ruleCount.
        if (nodeIt.getNode().name().equals(elementName))
          {
          try
            {
            // Read rules
            ruleCount++;
            ruleId = ruleCount;
            String sql = "";
            // In single-rule mode every other rule node is removed from the document, so later
            // queries see only the chosen rule.
            if (doSingleRule > 0 && ruleCount != doSingleRule)
            	{
            	// Single rule mode, remove all rules except de desired one
              nodeIt.removeNode();
              continue;
            	}
            // Builds the same attributes as RuleAttributes.fillFromRuleNode, and also picks up the
            // rule's own SQL from the sql child.
            RuleAttributes attrs = new RuleAttributes();
            XIterator attrIt = new XIterator (ruleNode);
            while (attrIt.hasNext ())
              {
              XNode xn = attrIt.getNode ();
              if (xn.isElement ())
                {
                if (xn.name ().equals ("sql"))
                  sql = xn.innerText ();
                if (xn.name ().equals ("category"))
                  attrs.category = xn.innerText ();
                if (xn.name ().equals ("type"))
                  attrs.type = xn.innerText ();
                if (xn.name ().equals ("subtype"))
                  attrs.subtype = xn.innerText ();
                if (xn.name ().equals ("location"))
                  attrs.location = xn.innerText ();
                }
              }
            
            // Run rule in this database
            DataWrapper dbw = new DataWrapper(db);
            runARule (dbw, sql, param, attrs, connectionRecoveryObject, ruleNode, ruleCount);
            // Takes back the possibly recovered connection so the following rules use it.
            db = dbw.getData();
            
            // Allow other threads to run while sleeping (bugfixing mode)
            waitDebugDelay();
            }
          catch (RuntimeException e)
            {
            // A RuntimeException here skips this rule's summary contribution and continues with
            // the next rule.
            log.error ("SQLRunnerBase.run", e);
            }
          }
        }
      }
    else
    	log.trace ("SQLRunner.run: Rules have been invalidated");

    // Global time and the final write of the summary happen whether or not rules were run.
    rResult.setGlobalTime (globalTimer.getMilliSeconds ());
    rResult.update ();

    runEnd ();
    }
  
  
  /**
   * Runs one rule node and adds its result to the summary even when the rule was skipped as
   * already dead, so dead outcomes from earlier runs stay in the totals.
   */
  protected void runARule (DataWrapper dbw, String sqlRule, DataParameters param, RuleAttributes attrs,
      SQLRunnerRecoveryInterface connectionRecoveryObject, XNode xNode, int ruleCount)
    {
    log.trace ("SQLRunnerBase.run: " + statusPrefix + elementName + " (" + ruleCount + ")");
    // Status label is "Mutant" or "Rule" by rule type, and empty for other types.
    if (statusDisplay != null)
      {
      String type = "";
      if (rType == RuleType.MUTATION) type = "Mutant";
      else if (rType == RuleType.FULLPREDICATE) type = "Rule";
      statusDisplay.showRuleStatus (statusPrefix + type, ruleCount);
      }

    // Query timing
    Timer queryTimer = new Timer ();

    // Run el mutante o regla
    RuleResult thisResult = newRuleResult (xNode);

    // Run solo las mutantes vivas
    if (!thisResult.isDead())
      {
      // Reached only for live rules; previous counters and error children of this node are cleared
      // before running.
      thisResult.reset();
      if (!sqlRule.equals(""))
        {
        boolean ruleDead = false;
        // countRule starts at 1 and drops to 0 after the first row, so count grows once per rule
        // while countt grows once per row.
        int countRule = 1;
        int countTry = 1;
        try
          {
				  // Ejecuta el query una sola vez
				  if (DataParameters.isEmpty (param))
					  {
					  // With no parameters the body runs once and its elapsed time is recorded.
					  ruleDead = runBody (dbw.getData(), sql, sqlRule, param, attrs, parsedsql, xNode, thisResult, queryTimeout);
        	  thisResult.update (countRule, countTry, ruleDead, queryTimer.getMilliSeconds (), "");
					  }
				  else
					  {
					  // Ejecuta el query N veces en el bloque de parametros que se le informo
					  param.moveFirst();
					  // Stops at the first row that kills the rule: with 3 rows and death on row
					  // 2, count=1, countt=2, deadt=2, and row 3 is not run.
					  while (param.hasNext() && !ruleDead)
					    {
         		  ruleDead = runBody (dbw.getData(), sql, sqlRule, param, attrs, parsedsql, xNode, thisResult, queryTimeout);
         		  thisResult.update (countRule, countTry, ruleDead, queryTimer.getMilliSeconds (), "");
         		  // Each row adds its own time, not the time since the first row
         		  queryTimer.reset ();
         		  // Later rows add to countt only.
         		  countRule = 0;
         		  param.moveNext();
					    }
					  }
          }
        catch (RuntimeException e)
          {
          log.error ("SQLRunnerBase.runARule: Exception running rule " + ruleCount, e);
          String msgErr = e.toString();
          if (hideIn2testMessages)
        	  msgErr = "In2TestException. (hidden message)";
          // A failing rule is recorded as dead, with the short vendor message as its error.
          thisResult.update (countRule, countTry, true, queryTimer.getMilliSeconds (), getShortMessage (dbw.getData(), msgErr));
          // Recovery may replace the Data inside dbw; run() reads it back so later rules use the
          // new connection. It gets the real message, so that a known error is recognised.
          recoveryFromError (dbw, e.toString(), connectionRecoveryObject, ruleCount);
          }
        catch (Throwable e)
          {
          log.error ("SQLRunnerBase.runARule: Exception running rule " + ruleCount, e);
          String msgErr = e.toString();
          // Same handling for non-runtime throwables, except that the message is never hidden.
          thisResult.update (countRule, countTry, true, queryTimer.getMilliSeconds (), getShortMessage (dbw.getData(), msgErr));
          recoveryFromError (dbw, msgErr, connectionRecoveryObject, ruleCount);
          }
        }
      else
        thisResult.update (false, queryTimer.getMilliSeconds (), "Can't find any sql for this rule");
      }
    
    // Summary
    rResult.add (thisResult);
    }
  
  // Invoque the run method without useParams or parameters
  public void run (Data db)
    {
    // Runs with no parameters and no recovery object, so unknown errors do not recreate the
    // connection.
    run (db, false, null, null);
    }

  // Invoque the run method with parameters and without auto recovery
  public void run (Data db, DataParameters param)
    {
    // A null parameter set falls back to the parameterless run.
    if (param == null)
    	run (db);
    else
    	run (db, true, param, null);
    }
  
  // Invoque the run method with more than one parameters collection and without auto recovery
  @Deprecated
  public void run (Data db, List<DataParameters> paramSet)
    {
		// Null or empty list runs once without parameters.
		if (paramSet == null || paramSet.isEmpty())
		  {
			run(db);
			return;
		  }
    // Each set is a full run; the summary is rebuilt every time, and rules already dead are
    // skipped but still counted from their stored attributes.
    for (int i = 0; i < paramSet.size (); i++)
      {
      DataParameters param = paramSet.get (i);
      run (db, param);
      }
    }
  
  public void reset()
    {
    // Clears counters and error children on every rule node and on the summary, then writes the
    // cleared state back so no counter attributes remain.
    List<XNode> nodeList = rRoot.getChildren (elementName);
    for (XNode xin : nodeList)
      {
      RuleResult thisResult = new RuleResult (xin);
      thisResult.reset();
      thisResult.update();
      }
    rResult.reset();
    rResult.update();
    }

  // ---------------------------- Querys info ----------------------------
  public XNodeList getRulesWithError()
  	{
    // Returns rules of the runner's element name whose error value is non-empty; empty list when
    // there is no rules root.
    XNodeList xn = new XNodeList();
    
    if (rRoot == null)
      return xn;

    List <XNode> nodeList = rRoot.getChildren (elementName);
  	for (XNode xin: nodeList)
  	  {
  		if (!xin.getElementAtribute ("error").equals(""))
  			xn.add (xin);
  	  }

  	return xn;
  	}

  public String getErrorSectionText()
    {
    // En la seccion de error del mutante pueden haber errores, en el summary tamb, chekeo ambas.
    String msg1 = getSectionText ("error").trim();
    // Stays empty when there is no summary section.
    String msg2 = "";
    XNode sumSection = getSummarySection();
    if (sumSection != null)
      msg2 = sumSection.getElementAtribute ("error").trim();

    // Joins the two messages with a newline only when both are present.
    if (!msg1.equals("") && !msg2.equals(""))
      return msg1 + "\n" + msg2;
    else
      return msg1 + msg2;
    }
  
  /**
   * Builds a readable error report: the summary's inner text when it has any, otherwise the error
   * section plus one line per rule with an error.
   */
  public String getAllErrorsToString()
  	{
  	StringBuilder err = new StringBuilder();

  	// Summary section
    if (sRoot != null && !sRoot.innerText().equals(""))
      err.append(sRoot.innerText());

    // Per-rule errors are listed only when the summary text is empty.
    if (err.length() == 0)
    {
	  	// Summary global section
	  	if (!getErrorSectionText().equals(""))
        err.append("ERROR: " + getErrorSectionText() + "\n");

	  	// Rules with error
	  	XNodeList errList = getRulesWithError();
	  	for (int i = 0; i < errList.size(); i++)
	  		{
        String erruleId = errList.get(i).getElementAtribute ("id");
	  		String errorText = errList.get(i).getElementAtribute("error");
	  		err.append("Error in rule " + erruleId + ": " + errorText + "\n");
	  		}
    }

  	return err.toString();
  	}
  
  /**
   * Sums an integer attribute over rules whose category value matches ignoring case; blank
   * attributes are skipped. Asking for dead where category is "x" over rules with dead=1, blank, 2
   * gives 3.
   */
  public int getTotalAttributeForCategory(String attrName, String categoryName, String categoryValue)
    {
    int total = 0;
    
    if (rRoot == null)
      return total;
    
    List <XNode> nodeList = rRoot.getChildren (elementName);
    for (XNode thisNode: nodeList)
      {
      String currentValue = thisNode.getElementAtribute(categoryName);
      if (currentValue.equalsIgnoreCase (categoryValue))
        {
        String counter = thisNode.getAttribute(attrName);
        if (!counter.trim().equals(""))
          total += Integer.parseInt(counter);
        }
      }  
    return total;
    }

  public List<String> getCsvResults()
    {
    List<String> lst = new ArrayList<String>();

    if (rRoot == null)
      return lst;
    
    int selfGeneratedId = 0;
    List <XNode> nodeList = rRoot.getChildren (elementName);
    for (XNode thisNode: nodeList)
      {
      selfGeneratedId++;
      String currentId = thisNode.getElementAtribute ("id");
      // A rule without id gets its 1-based position among the rules, e.g. "3".
      currentId = currentId.equals ("")? String.valueOf(selfGeneratedId): currentId;
      String line = "";
      // Category, type and subtype are quoted in single quotes, e.g. 3,'a','b','c',1,0,1,0,25 for
      // dead=1, errorcount=0, count=1, invalid=0, qtime=25.
      line += currentId + ",'" +
        thisNode.getElementAtribute ("category") + "','" +
        thisNode.getElementAtribute ("type") + "','" +
        thisNode.getElementAtribute ("subtype") + "'";
      RuleResult thisResult = new RuleResult (thisNode);
      line += "," + thisResult.dead + "," +
        thisResult.errorCount + "," +
        thisResult.count + "," +
        thisResult.invalid + "," +
        thisResult.qtime;
      lst.add(line);
      }
    return lst;
    }

  public String getCsvResultsHeader()
    {
  	// Column order matches getCsvResults; error is the errorCount column.
  	return "[id],category,type,subtype,dead,error,[count],invalid,qtime";
    }
  
  // -------- Destructor -----------
  public void close()
    {
    // Releases the superclass state, then drops the display, recovery data and summary result so
    // the runner is no longer usable.
    super.close();
    
    statusDisplay = null;
    statusPrefix = null;
    recoveryQuery = null;
    recoveryParameters = null;
    
    // The summary's node reference is cleared as well before the result is dropped.
    if (rResult != null)
      {
      rResult.root = null;
      rResult = null;
      }
    }
	}

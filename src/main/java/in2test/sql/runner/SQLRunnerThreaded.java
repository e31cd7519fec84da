package in2test.sql.runner;

import giis.portable.xml.tiny.XNode;

import in2test.util.sql.Data;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each rule as a task on a ParalellProcessor, with connections from a DataPool; only the
 * run(DataPool, ...) entry points are accepted.
 */
public class SQLRunnerThreaded extends SQLRunner {

	private static final Logger log=LoggerFactory.getLogger(SQLRunnerThreaded.class);
	//activa las trazas de SQLRunnerThreaded
	public static final boolean LOG_THREADED=false;

	private ParalellProcessor processor;
	private DataPool dataPool;

	public SQLRunnerThreaded(XNode xn) {
		super(xn);
	}

	public SQLRunnerThreaded(String s) {
		super(s);
	}

	@Override
	public void run(Data db) {
		// Single-connection entry points are rejected because every connection here comes from the
		// pool.
		throw new RuntimeException("SQLRunnerThreaded.run: Invalid call with parameters db");
	}

	@Override
	public void run(Data db, DataParameters param) {
		throw new RuntimeException("SQLRunnerThreaded.run: Invalid call with parameters db,param");
	}


	@Override
	public void run(Data db, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject) {
		throw new RuntimeException("SQLRunnerThreaded.run: Invalid call with parameters db,useParams,param,connectionRecoveryObjectc");
	}

	/* traces only when LOG_THREADED is set */

	private void logWrite(String s) {
		if (LOG_THREADED) log.trace(s);
	}

	/*
	 * Main entry point to the threaded version
	 */
	public void run(DataPool dataPool,  ThreadPoolExecutor taskPool, int numThreads, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject)  {
		// numThreads is passed as both of the first two thread counts.
		this.processor = new ParalellProcessor(statusPrefix,numThreads,numThreads,taskPool);
		this.dataPool = dataPool;
		// A null Data is passed because runBegin and the rule tasks take their connections from
		// the pool.
		super.run(null,useParams,param,connectionRecoveryObject);
		// Must come before super.runEnd; the empty runEnd override relies on ending being done
		// here.
		processor.mainGetFinalResult();
		super.runEnd();
		rResult.update();
	}

	public void run(DataPool dataPool, int numThreads, boolean useParams, DataParameters param, SQLRunnerRecoveryInterface connectionRecoveryObject)  {
		logWrite("SQLRunnerTreaded.run: Starting");
		this.run(dataPool, ParalellProcessor.getTaskPool(numThreads), numThreads, useParams, param, connectionRecoveryObject);
		logWrite("SQLRunnerTreaded.run: Done Starting");
	}

	/*
	 * Runs the begin step using a connection taken from the pool,
	 * that is returned to the pool afterwards
	 *
	 * @param db
	 * 			Ignored, replaced by a connection from the pool
	 * @param sql
	 * 			The query string
	 * @param param
	 * 			Possible list of arguments
	 */
	@Override
	protected void runBegin(Data db, String sql, DataParameters param) throws SQLException {
		logWrite("SQLRunnerTreaded.runBegin: Starting");
		// The db argument is replaced; the finally block returns the connection to the pool even
		// when runBegin throws.
		db=dataPool.get();
		try {
			super.runBegin(db, sql, param);
		} finally {
			dataPool.add(db);
		}
		logWrite("SQLRunnerTreaded.runBegin: Done Starting");
	}
	@Override
	public void runEnd() {
		logWrite("SQLRunnerTreaded.runEnd: Starting super.runEnd");
		// no call super here, it is called by run once all tasks have finished
		logWrite("SQLRunnerTreaded.runEnd: Done Starting super.runEnd");
	}

	/*
	 * Submits the run of this particular rule as a task to the parallel processor
	 */
	@Override
	protected void runARule(DataWrapper dbw, String sql, DataParameters param, RuleAttributes ra, SQLRunnerRecoveryInterface connectionRecoveryObject, XNode xnRule, int ruleCount) {
		// dbw is not used; each task takes its own connection from the pool when it runs.
		processor.mainSubmitTask(new RuleTaskProcessor(dataPool, sql, param, ra, connectionRecoveryObject, xnRule, ruleCount));
	}

	/**
	 * Lets a task run the superclass rule logic, bypassing the override that only submits tasks.
	 */
	protected void runARuleFromTask(DataWrapper dbw, String sql, DataParameters param, RuleAttributes ra, SQLRunnerRecoveryInterface connectionRecoveryObject, XNode xnRule, int ruleCount) {
		super.runARule(dbw, sql, param, ra, connectionRecoveryObject, xnRule, ruleCount);
	}


	/*
	 *  Proceso concurrente que obtiene la información de reglas
	 */
	class RuleTaskProcessor extends ProcessorTask {
		private String sql;
		private DataParameters param;
		private RuleAttributes ra;
		private SQLRunnerRecoveryInterface connectionRecoveryObject;
		private XNode xnRule;
		private int ruleCount;
		private DataPool dataPool;

		public RuleTaskProcessor(DataPool dataPool, String sql, DataParameters param, RuleAttributes ra, SQLRunnerRecoveryInterface connectionRecoveryObject, XNode xnRule, int ruleCount) {
			this.sql = sql;
			this.dataPool=dataPool;
			this.param = param;
			this.ra = ra;
			this.connectionRecoveryObject = connectionRecoveryObject;
			this.xnRule = xnRule;
			this.ruleCount = ruleCount;
		}

		@Override
		public void run() {
			//como las tareas se ejecutan en hilos paralelos, cada una trabaja con su propia copia de los parametros
			if (param!=null) param=param.cloneParameters();
			begin();
			try {
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Getting connection from pool");
				Data db = dataPool.get();
				DataWrapper dbw = new DataWrapper(db);
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Getting connection from pool");
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: calling runARuleFromTask");
				try {
					runARuleFromTask(dbw, sql, param, ra, connectionRecoveryObject, xnRule, ruleCount);
					logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done calling runARuleFromTask");
				} finally {
					logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Returning connection to the pool");
					// The wrapper's current Data is what goes back to the pool, so a replacement set
					// during the rule is returned instead of the one taken; also when the rule throws.
					db = dbw.getData();
					dataPool.add(db);
					logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Returning connection to the pool");
				}
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Submitting Result");
				submitResult();
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Done Submitting Result");
			} catch (RuntimeException e) {
				logWrite("SQLRunnerTreaded.RuleTaskProcessor.run: Throw exception " + e.toString());
				// The exception is handed to the processor rather than propagated from run.
				throwException(e);
			}
		}
	}


	@Override
	public void close() {
		super.close();
		// Cleared after super.close so the processor and pool can be garbage collected.
		processor=null; //ayudo al liberador de memoria si no se me ha liberado x otro motivo anteriormente
		dataPool=null;
	}


}//class

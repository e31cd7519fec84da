/*
 * Bundles the JDBC settings of one database with calls to the rules service. getSchemaModel parses
 * a query, collects the names of its tables and reads their schema over a new connection.
 * getRules, getMutants and getTables call the service at the URL given by SQLToolsTemplate.
 * runRules executes rules XML either on one connection or through a connection pool. Each method
 * opens its own Data or DataPool and closes it in a finally block.
 */
package giis.sqlrules.app.sqlrules;

import giis.portable.xml.tiny.XNode;
import giis.tdrules.client.TdRulesApi;
import giis.tdrules.client.rdb.DbSchemaApi;
import giis.tdrules.openapi.model.QueryEntitiesBody;
import giis.tdrules.openapi.model.TdRules;
import giis.tdrules.openapi.model.TdSchema;
import giis.tdrules.query.Query;
import giis.tdrules.query.io.QueryParser;
import giis.tdrules.store.dtypes.DataTypes;

import in2test.sql.runner.DataParameters;
import in2test.sql.runner.DataPool;
import in2test.sql.runner.SQLRunner;
import in2test.sql.runner.SQLRunnerRecoveryInterface;
import in2test.sql.runner.SQLRunnerStatusInterface;
import in2test.sql.runner.SQLRunnerThreaded;
import in2test.util.In2testException;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.ui.SQLToolsTemplate;

import java.util.List;

public class SQLServices {
	private String driver;
	private String url;
	private String user;
	private String password;
	/** setting to true optimizes unicity of mutant executions */
	public static final boolean OPTIMIZE_MUTANT_EXECUTION=false;

	public SQLServices(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public TdSchema getSchemaModel(String catalog, String schema, String sql) {
		// The query is parsed before the connection is opened, so a parse failure leaves no
		// connection open.
		QueryParser parser = new QueryParser(sql);
		Query query = new Query(parser.getXML(), DataTypes.get("").getAll());
		List<String> tables = query.getAllTableNames();
		Data db = this.getData();
		try {
			DbSchemaApi api = new DbSchemaApi(db.getJdbcConnection());
			// The API object returned with catalog and schema set is the one used to read the
			// schema.
			api = api.setCatalogAndSchema(catalog, schema);
			return api.getSchema(tables);
		} finally {
			db.close();
		}
	}

	private TdRulesApi getApi() {
		// A new client is created on every call.
		return new TdRulesApi(SQLToolsTemplate.getSqlRulesUrl());
	}
	
	public TdRules getRules(String sql, TdSchema schema,String options) {
		return getApi().getRules(schema, sql, options);
	}
	public TdRules getMutants(String sql, TdSchema schema,String options) {
		return getApi().getMutants(schema, sql, options);
	}
	
	public QueryEntitiesBody getTables(String sql) {
		return getApi().getEntities(sql);
	}
	/**
	 * Interface used to reconnect to the database
	 *
	 */
	private class ConnectionRecoveryObject implements SQLRunnerRecoveryInterface {
		private SQLServices queryFacade;

		public ConnectionRecoveryObject(SQLServices queryFacade) {
			super();
			this.queryFacade = queryFacade;
		}

		/**
		 * Synchronized, so runner threads asking to reconnect get new connections one at a time;
		 * each call opens a fresh Data.
		 */
		public synchronized Data getNewData() {
			return queryFacade.getData();
		}
	}

	/**
	 * Creates a new data connection (non password encrypted) to the database to be used by reading executors
	 *
	 */
	public Data getData() {
		return new Data("dbschema", new DataConnection(driver,url,user,password));
	}

	/**
	 * Runs the rules given as xml against the database
	 *
	 */
	public SQLRunner runRules(XNode xmlWithRules, DataParameters dataParameters, SQLRunnerStatusInterface display, int timeout) {
		if (xmlWithRules==null) throw new In2testException("SQLRules.runRules", "Rules are empty or have invalid xml format");
		// numThreads is fixed at zero, so runRules always runs sequentially through a single
		// connection.
		int numThreads=0;

		return runRunner(xmlWithRules,numThreads,dataParameters,display,timeout);

	}

	/** runs rules sequentially or with a pool of connections, depending on the number of threads */
	private SQLRunner runRunner(XNode xmlWithRules, int numThreads, DataParameters dataParameters, SQLRunnerStatusInterface display, int timeout) {
		SQLRunnerRecoveryInterface recoveryObj=new ConnectionRecoveryObject(this);
		SQLRunner runner;
		// A zero or negative count selects a plain SQLRunner, any positive count an
		// SQLRunnerThreaded.
		if (numThreads<=0)
			runner=new SQLRunner(xmlWithRules);
		else
			runner=new SQLRunnerThreaded(xmlWithRules);
		runner.setTimeout(timeout);
		// The mutant comparison optimization follows the constant OPTIMIZE_MUTANT_EXECUTION,
		// currently false.
		runner.setOptimizeUnionMutantComparison(OPTIMIZE_MUTANT_EXECUTION);
		if (display!=null)
			runner.setStatusDisplay(display);
		// The same condition that chose the runner type picks the execution path, so the cast
		// below matches the object created.
		if (numThreads<=0) {
			Data db=getData();
			try {
				runner.run(db, true, dataParameters,recoveryObj);	// run queries without pool of connections
			} finally {
				db.close();
			}
		} else {
			// The pool is built with the recovery object and closed even if running the rules
			// fails.
			DataPool dp=new DataPool(recoveryObj);
			try {
				((SQLRunnerThreaded)runner).run(dp,numThreads, true, dataParameters,recoveryObj);	// run queries with pool of connections
			} finally {
				dp.close();
			}
		}
		return runner;
	}


}

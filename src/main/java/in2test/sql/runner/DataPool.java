package in2test.sql.runner;

import giis.tdrules.store.stypes.StoreType;

import in2test.util.sql.Data;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Creates a thread safe data pool for the given dbms data type. It is implemented
 * using ConcurrentLinkedQueue<Data>.
 * </p> When an object is needed, it must be get() and then returned with add() when no longer needed. 
 * If the queue has no objects to allocate, a new one is created using the dataFactory call back.
 * </p> DataPool instance must be closed using close() to dispose connections to the server.
 * Public methods are thread safe.
 */
public class DataPool {
	private static final Logger log = LoggerFactory.getLogger(DataPool.class);
	private static final boolean LOG = false; //Compile time logging
	
	/**
	 * The lock covers only connection creation; reuse through poll is already safe because the
	 * queue is concurrent.
	 */
	private final ReentrantLock sharedDataLock= new ReentrantLock ();	// Used to control connection allocation

	private ConcurrentLinkedQueue<Data> pool;
	private SQLRunnerRecoveryInterface dataFactory;
	private int connectionCount=0;	// Count how many connections were created for this pool (for debug).
	
	private void logWrite(String s) {
		if (LOG) log.info(s);
		}
	
	/**
	 * The data pool is loaded on demand. The "dataFactory" is the creator used to create new connections
	 * when pending connections are out of items.
	 * @param dataFactory Callback to create new connections as Data objects when none available.
	 */
	public DataPool(SQLRunnerRecoveryInterface dataFactory) {
		this.pool = new ConcurrentLinkedQueue<Data>();
		this.dataFactory=dataFactory;
		logWrite("DataPool.new: Created data pool");
	}
	
	/**
	 * Returns the next available pending database object instance. New connections may be created during this operation,
	 * under mutex control to avoid multiple unnecesary connections at the same time.
	 * @return next database connection object instance.
	 */
	public synchronized Data get() {
		//Easy way, try concurrent queue pool
		Data db=pool.poll();
		if (db != null) {
			logWrite("DataPool.get: Get connection from the pool");
			return db;
		}

		//Non existing, create new connection, with lock
		logWrite("DataPool.get: Getting sharedDataLock");
		// get is already synchronized, so this lock adds exclusion only against other code that
		// might use the same lock.
		sharedDataLock.lock();
		logWrite("DataPool.get: Done Getting sharedDataLock");
		try {
			// The counter is incremented in both log messages, so one creation advances it by two;
			// with LOG false neither expression runs.
			logWrite("DataPool.get: Creating new connection "+ connectionCount++ );
			db=dataFactory.getNewData();
			// The vendor lookup runs for every new connection even when logging is off, so an
			// unknown vendor fails inside get.
			String dbType = StoreType.get(db.getDbmsVendor()).toString();
			logWrite("DataPool.get: Creating new connection " + connectionCount++ + ", DBMS: " + dbType );
		} 
		finally {
			logWrite("DataPool.get: Releasing sharedDataLock");
			sharedDataLock.unlock();
			logWrite("DataPool.get: Done Releasing sharedDataLock");
		}
		return db;
	}
	
	/**
	 * Returns the given database object to the pending pool.
	 * @param db Disconnected database object instance.
	 */
	public synchronized void add(Data db) {
		logWrite("DataPool.add: Returning connection to the pool");
		pool.add(db);
		logWrite("DataPool.add: Done Returning connection to the pool");
	}
	
	/**
	 * Reduce the pool to empty values removing connections to the database. 
	 */
	public synchronized void close() {
		Data db;
		int i=0;
		// Only connections waiting in the queue are closed; any that are still checked out are
		// left alone.
		while( (db=pool.poll()) != null) {
			logWrite("DataPool.close: closing connection " + i++);
			db.close();
			logWrite("DataPool.Close: Done closing connection");
			}
		}

}

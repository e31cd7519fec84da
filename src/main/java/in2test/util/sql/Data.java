package in2test.util.sql;

import in2test.util.In2testException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database access object that wraps a JDBC connection: runs queries and gives the
 * database vendor. SQL errors are thrown as unchecked In2testException.
 */
public class Data {
	private static final Logger log=LoggerFactory.getLogger(Data.class);
	private String name;
	private Connection conn;

	/**
	 * Opens the connection given by the settings, or wraps the already open connection
	 * @param name name of this object, only used in messages
	 */
	public Data(String name, DataConnection dc) {
		this.name=name;
		// An open connection given in the settings is used as is, and driver, url, user and
		// password are ignored.
		if (dc.connection!=null) {
			conn=dc.connection;
			return;
		}
		try {
			// An empty driver skips Class.forName, so DriverManager must find a driver for the url
			// by itself.
			if (dc.driver!=null && !"".equals(dc.driver.trim()))
				Class.forName(dc.driver.trim());
			conn=DriverManager.getConnection(dc.url, dc.user, dc.password);
		} catch (ClassNotFoundException e) {
			throw new In2testException("Data.new", "Can't load the JDBC driver " + dc.driver, e);
		} catch (SQLException e) {
			throw new In2testException("Data.new", "Can't connect to " + dc.url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a query and returns its open result set (to be closed with closeResultSet)
	 * @param params null, or the values bound to the ? of the sql (an Object[])
	 * @param maxRows maximum number of rows, no limit if <= 0
	 * @param timeout query timeout in seconds, none if <= 0
	 * @param fetchSize fetch size, driver default if <= 0
	 */
	public ResultSet query(String sql, Object params, int maxRows, int timeout, int fetchSize) {
		Statement stmt=null;
		try {
			if (params==null) {
				// Without params the sql is passed to executeQuery unprepared.
				stmt=conn.createStatement();
			} else {
				PreparedStatement pstmt=conn.prepareStatement(sql);
				// params must be an Object[]; any other type throws ClassCastException, which the
				// catch does not handle.
				Object[] values=(Object[])params;
				// JDBC parameters are 1-based, so values[0] binds to the first ?.
				for (int i=0; i<values.length; i++)
					pstmt.setObject(i+1, values[i]);
				stmt=pstmt;
			}
			if (maxRows>0) stmt.setMaxRows(maxRows);
			if (timeout>0) stmt.setQueryTimeout(timeout);
			if (fetchSize>0) stmt.setFetchSize(fetchSize);
			ResultSet rs=params==null ? stmt.executeQuery(sql) : ((PreparedStatement)stmt).executeQuery();
			// The statement closes itself once its result set is closed, as well as being closed
			// explicitly by closeResultSet.
			stmt.closeOnCompletion();
			return rs;
		} catch (SQLException e) {
			// No result set reaches the caller on failure, so the statement is closed here. It is
			// still null if creating it failed.
			closeStatement(stmt);
			throw new In2testException("Data.query", e.getMessage() + " (" + name + ")", e);
		}
	}

	/**
	 * Closes a result set and the statement that produced it, null is ignored
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs==null)
			return;
		try {
			// The statement is read before rs.close(), because getStatement throws on a closed
			// result set.
			Statement stmt=rs.getStatement();
			rs.close();
			closeStatement(stmt);
		} catch (SQLException e) {
			// Close failures are only logged, so releasing resources never throws to the caller.
			log.warn("Data.closeResultSet: " + e.getMessage());
		}
	}
	private static void closeStatement(Statement stmt) {
		try {
			if (stmt!=null) stmt.close();
		} catch (SQLException e) {
			log.warn("Data.closeStatement: " + e.getMessage());
		}
	}

	public int getColumnCount(ResultSet rs) throws SQLException {
		return rs.getMetaData().getColumnCount();
	}

	/**
	 * Database product name, as given by the connection metadata
	 */
	public String getDbmsVendor() {
		try {
			return conn.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw new In2testException("Data.getDbmsVendor", e);
		}
	}

	public Connection getJdbcConnection() {
		return conn;
	}

	/**
	 * Closes the connection
	 */
	public void close() {
		try {
			conn.close();
		} catch (SQLException e) {
			throw new In2testException("Data.close", e);
		}
	}
}

package in2test.util.sql;

import java.sql.Connection;

/**
 * Connection settings of a Data object: either an already open JDBC connection,
 * or the driver, url, user and password to open a new one.
 */
public class DataConnection {
	/**
	 * When connection is not null, Data uses it and the driver, url, user and password fields are
	 * not read.
	 */
	protected Connection connection=null;
	protected String driver="";
	protected String url="";
	protected String user="";
	protected String password="";

	/**
	 * Uses an already open connection
	 */
	public DataConnection(Connection connection) {
		this.connection=connection;
	}
	/**
	 * Settings to open a new connection (the password is not encrypted)
	 */
	public DataConnection(String driver, String url, String user, String password) {
		// The driver may be empty, in which case Data does not load a driver class.
		this.driver=driver;
		this.url=url;
		this.user=user;
		this.password=password;
	}
}

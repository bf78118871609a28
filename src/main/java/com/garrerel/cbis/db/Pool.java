package com.garrerel.cbis.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that handles the pooled connections of one profile.
 * 
 */
class Pool {

	/**
	 * Class logger used to log messages.
	 */
	private static final Logger logger = LogManager.getLogger(Pool.class);

	private final Profile profile;
	/**
	 * Holds idle connections only. A connection that has been handed out is no longer referenced
	 * here.
	 */
	private final List<Connection> listConnection = new LinkedList<Connection>();

	/**
	 * Create one pool for the given profile and load its driver class.
	 */
	Pool(Profile profil) {
		profile = profil;
		initDriverClass();
	}

	/**
	 * Method allowing picking a connection in the pool, creating a new one if
	 * no valid pooled connection is available.
	 * 
	 * @return a database connection using the pool's profile.
	 */
	public synchronized Connection getConnection() {
		try {
			// Only the head of the list is tried. If it is invalid it is removed, closed and a new
			// connection is created, and the remaining idle entries wait for later calls.
			if (listConnection.size() > 0) {
				Connection connection = listConnection.get(0);
				listConnection.remove(connection);
				if (DBUtils.isConnectionValid(connection)) {
					return connection;
				}
				connection.close();
			}
		} catch (Exception e) {
			logger.error("", e);
		}

		// May return null when every creation attempt fails.
		return createConnection();
	}

	/**
	 * This method must be used by {@link ConnectionPool} to recycle a
	 * connection to the manager pool
	 * 
	 * @param conn
	 *            Shall not be <pre>null<pre/>
	 */
	synchronized void addConnection(Connection conn) {
		// contains uses equals, so the same connection is never queued twice.
		if (listConnection.contains(conn)) {
			return;
		}
		listConnection.add(conn);
	}

	/**
	 * Empties the idle list. Later calls to getConnection create fresh connections.
	 */
	synchronized void closeAllConnection() {
		int nbClosed = closeConnectionList(listConnection);
		logger.trace("Closed " + nbClosed + " connections for profile "
				+ profile.getName());
	}

	/**
	 * Closes a list of connections and removes them from the given list.
	 * 
	 * @param list
	 *            a list of connection to close
	 * @return the number of connections closed
	 */
	private int closeConnectionList(List<Connection> list) {
		int size = list.size();
		// The finally block always removes the head, so the loop ends even when close throws.
		while (list.size() > 0) {
			Connection conn = list.get(0);
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("Error when closing connection", e);
			} finally {
				list.remove(conn);
			}
		}
		// The count is taken before the loop and includes null entries.
		return size;
	}

	/**
	 * Method allowing to obtain a valid Db connection.
	 * 
	 * @return a valid Db connection, or null after 3 failed attempts
	 */
	private synchronized Connection createConnection() {
		return createConnection(0);
	}

	/**
	 * Method allowing to obtain a valid Db connection, retrying after one
	 * second on failure.
	 * 
	 * @return a valid connection, or null after 3 failed attempts
	 */
	private synchronized Connection createConnection(int attempt) {

		// Debug Pool
		logger.trace("Created new connection for profile " + profile.getName());

		// Attempts 0, 1 and 2 are made. With a 5000 ms connect timeout and 1 s pauses, the worst
		// case is roughly 3 × 5 + 2 × 1 = 17 s, plus the validity checks.
		if (attempt == 3) {
			logger.error("Connection problem detected after 3 attempts "
					+ profile.getName());
			return null;
		}

		if (attempt > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		Connection conn = null;
		Properties prop = new Properties();

		prop.put("user", profile.getUser());
		prop.put("password", profile.getPassword());
		// Property values are strings, passed as-is to whichever driver the profile's URL selects.
		prop.put("connectTimeout", "5000");
		prop.put("autoReconnect", "true");

		try {
			conn = DriverManager.getConnection(profile.getURL(), prop);
		} catch (Exception e) {
			logger.warn("Error getting connection to " + profile.getName()
					+ ", number of attempts : " + attempt, e);
			destroyConnection(conn);
			attempt++;
			return createConnection(attempt);
		}
		if (!DBUtils.isConnectionValid(conn)) {
			destroyConnection(conn);
			logger.warn("Error getting connection to " + profile.getName()
					+ ", number of attempts : " + attempt);
			attempt++;
			return createConnection(attempt);
		}

		return conn;
	}

	/**
	 * Methods allowing closing the connection, logging an error if closing
	 * fails.
	 * 
	 * @param conn
	 *            The database connection on which disconnection must be done.
	 */
	private void destroyConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			logger.error("Error when destroying connection to " + profile.getName(), e);
		}
	}

	/**
	 * Method allowing initializing the driver class.
	 */
	private void initDriverClass() {
		try {
			// Loading and instantiating the class lets the driver register with DriverManager.
			// Failure exits the JVM.
			Class.forName(profile.getDriverClass()).newInstance();
		} catch (Exception e) {
			logger.error("", e);
			System.exit(0);
		}
	}
}

package com.garrerel.cbis.db;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database helpers.
 * 
 */
public final class DBUtils {

	/**
	 * Class logger used to log messages.
	 */
	private static final Logger logger = LogManager.getLogger(DBUtils.class);

	private DBUtils() {
	}

	/**
	 * Check a connection.
	 * 
	 * @param conn
	 *            the connection to check
	 * @return false for a null, closed or invalid connection
	 */
	public static boolean isConnectionValid(Connection conn) {
		try {
			return conn != null && !conn.isClosed() && conn.isValid(5);
		} catch (Exception e) {
			logger.error("Error when checking connection", e);
			return false;
		}
	}

	/**
	 * Execute one statement on a pooled connection of the given database.
	 * 
	 * @param location
	 *            Either {@link IProfile.DB_TYPE#ENGINE} or
	 *            {@link IProfile.DB_TYPE#REPORT}
	 * @param db
	 *            Either {@link IProfile.DB_NAME#CENTREON} or
	 *            {@link IProfile.DB_NAME#CENTSTORAGE}
	 * @param query
	 *            the statement
	 */
	public static void executeQuery(IProfile.DB_TYPE location,
			IProfile.DB_NAME db, String query) {
		Connection conn = ConnectionPool.INSTANCE.getConnection(location, db);
		try (Statement st = conn.createStatement()) {
			st.execute(query);
		} catch (Exception e) {
			logger.error("Error when executing " + query, e);
		} finally {
			ConnectionPool.INSTANCE.recycleConnection(conn, location, db);
		}
	}
}

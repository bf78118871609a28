package com.garrerel.cbis.db;

import com.garrerel.cbis.config.LoggingConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for providing database connections, pooled per
 * profile. There are 4 types of connections : the Centreon and Centstorage
 * databases of the reporting profile (reporting-db-server) and the Centreon
 * and Centstorage databases of the engine profile (centreon-db-server).
 */
public enum ConnectionPool {

	/**
	 * The instance Connection Pool.
	 */
	INSTANCE;

	/**
	 * Class logger used to log messages.
	 */
	private static final Logger logger = LogManager
			.getLogger(ConnectionPool.class);

	/**
	 * Built once, when INSTANCE is created. It is used to resolve profile ids into profiles.
	 */
	private ProfileManager profileManager;

	/**
	 * Contains the pool per profile id.
	 */
	private final Map<String, Pool> profilePool = new HashMap<String, Pool>();

	/**
	 * Constructor of <code>ConnectionPool</code>.
	 */
	private ConnectionPool() {
		// Building INSTANCE reads both profile files. ProfileManager exits the JVM if either file
		// fails, so the first use of INSTANCE can end the process.
		profileManager = new ProfileManager();
	}

	/**
	 * Method allowing ending the system and all the different pools.
	 */
	public synchronized void closeAllConnection() {
		// Only idle pooled connections are closed. Connections handed out and never recycled are
		// not tracked here.
		for (Pool pool : profilePool.values()) {
			pool.closeAllConnection();
		}
	}

	/**
	 * Methods allowing closing the connection, logging an error if closing
	 * fails.
	 * 
	 * @param conn
	 *            The database connection on which disconnection must be done.
	 *            Ignored if <pre>null</pre>.
	 */
	public synchronized void destroyConnection(Connection conn) {
		try {
			// Closes the connection outright and does not return it to any pool.
			if (conn != null) {
				// We actually close the connection
				conn.close();
			}
		} catch (Exception e) {
			logger.error("Error when closing connection", e);
		}
	}

	/**
	 * Method allowing to execute a prepared statement, logging it first when
	 * SQL request display is enabled.
	 * 
	 * @param ps
	 *            the statement to execute
	 * @throws SQLException
	 *             Let DB exception spread.
	 */
	public void executePreparedStatement(PreparedStatement ps)
			throws SQLException {
		// What ps.toString() shows depends on the JDBC driver.
		if (LoggingConfiguration.display_sql_request) {
			logger.debug("[SQL] " + ps.toString());
		}
		ps.execute();
	}

	/**
	 * Method allowing picking a connection in the pool of Centreon connections.
	 * 
	 * @return a database connection from profile reporting-db-server.
	 */
	public synchronized Connection getCentreonConnection() {
		// The no-argument variant always uses the reporting profile.
		return getCentreonConnection(IProfile.PROFILE_REPORTING);
	}

	/**
	 * Method allowing picking a connection in the pool of Centreon connections.
	 * 
	 * @param profileId
	 *            the profile name, reporting-db-server or centreon-db-server
	 * @return a database connection from profile reporting-db-server or
	 *         centreon-db-server
	 */
	public synchronized Connection getCentreonConnection(String profileId) {
		// The pool is created on first use. The result can be null when Pool gives up after three
		// failed attempts.
		return getPool(getProfileCentreon(profileId)).getConnection();
	}

	/**
	 * Method allowing picking a connection in the pool of Centstorage
	 * connections.
	 * 
	 * @return a database connection of type Centstorage on profile
	 *         reporting-db-server.
	 */
	public synchronized Connection getCentstorageConnection() {
		return getCentstorageConnection(IProfile.PROFILE_REPORTING);
	}

	/**
	 * Method allowing picking a connection in the pool of Centstorage
	 * connections.
	 * 
	 * @param profileId
	 *            the profile name, reporting-db-server or centreon-db-server
	 * @return a database connection of type Centstorage on a profile
	 *         reporting-db-server or centreon-db-server
	 */
	public synchronized Connection getCentstorageConnection(String profileId) {
		return getPool(getProfileCentStorage(profileId)).getConnection();
	}

	/**
	 * Method allowing to pick up a database connection which could be either
	 * report (i.e. reporting DB) or engine type (i.e. reporting-api DB)
	 * 
	 * @param location
	 *            Either {@link com.garrerel.cbis.db.IProfile.DB_TYPE#ENGINE}
	 *            or {@link com.garrerel.cbis.db.IProfile.DB_TYPE#REPORT}
	 * @param db
	 *            Either {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTREON}
	 *            or
	 *            {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTSTORAGE}
	 * @return a database connection which could either be report or engine type
	 *         and of the requested type
	 */
	public synchronized Connection getConnection(IProfile.DB_TYPE location,
			IProfile.DB_NAME db) {
		// Any location other than ENGINE, including null, is treated as REPORT.
		if (location == IProfile.DB_TYPE.ENGINE) {
			if (db == IProfile.DB_NAME.CENTREON) {
				// db engine centreon
				return getCentreonConnection(IProfile.PROFILE_ENGINE);
			} else if (db == IProfile.DB_NAME.CENTSTORAGE) {
				// db engine centstorage
				return getCentstorageConnection(IProfile.PROFILE_ENGINE);
			}
		} else {
			if (db == IProfile.DB_NAME.CENTREON) {
				// db report centreon
				return getCentreonConnection(IProfile.PROFILE_REPORTING);
			} else if (db == IProfile.DB_NAME.CENTSTORAGE) {
				// db report centstorage
				return getCentstorageConnection(IProfile.PROFILE_REPORTING);
			}

		}
		// Reached only when db is neither enum value, that is, when db is null.
		return null;
	}

	public ProfileManager getProfileManager() {
		return this.profileManager;
	}

	/**
	 * Method allowing recycling the pool of connections. This allows better
	 * performances, reusing the connections instead of creating a new each
	 * time.
	 * 
	 * @param centreon_db_connection
	 *            the database connection to recycle. Ignored if
	 *            <pre>null</pre>.
	 */
	public synchronized void recycleCentreonConnection(
			Connection centreon_db_connection) {
		recycleCentreonConnection(centreon_db_connection,
				IProfile.PROFILE_REPORTING);
	}

	/**
	 * Method allowing recycling the pool of connections. This allows better
	 * performances, reusing the connections instead of creating a new each
	 * time.
	 * 
	 * @param centreon_db_connection
	 *            the database connection to recycle. Ignored if
	 *            <pre>null</pre>.
	 * @param profileId
	 *            the profile name, reporting-db-server or centreon-db-server
	 */
	public synchronized void recycleCentreonConnection(
			Connection centreon_db_connection, String profileId) {
		// Nothing to return to the pool.
		if (centreon_db_connection == null) {
			return;
		}

		// The connection must come back under the same profile it was taken from, or it joins
		// another profile's pool. Pool ignores a connection it already holds, so recycling twice
		// is harmless.
		Pool pool = getPool(getProfileCentreon(profileId));
		pool.addConnection(centreon_db_connection);
	}

	/**
	 * Method allowing recycling the pool of connections. This allows better
	 * performances, reusing the connections instead of creating a new each
	 * time.
	 * 
	 * @param centstorage_db_connection
	 *            the database connection to recycle. Ignored if
	 *            <pre>null</pre>.
	 */
	public synchronized void recycleCentstorageConnection(
			Connection centstorage_db_connection) {
		recycleCentstorageConnection(centstorage_db_connection,
				IProfile.PROFILE_REPORTING);
	}

	/**
	 * Method allowing recycling the pool of connections. This allows better
	 * performances, reusing the connections instead of creating a new each
	 * time.
	 * 
	 * @param centstorage_db_connection
	 *            the database connection to recycle. Ignored if
	 *            <pre>null</pre>.
	 * @param profileId
	 *            the profile name, reporting-db-server or centreon-db-server
	 */
	public synchronized void recycleCentstorageConnection(
			Connection centstorage_db_connection, String profileId) {
		if (centstorage_db_connection == null) {
			return;
		}

		Pool pool = getPool(getProfileCentStorage(profileId));
		pool.addConnection(centstorage_db_connection);
	}

	/**
	 * Method allowing recycling a database connection, which could be : either
	 * {@link com.garrerel.cbis.db.IProfile.DB_TYPE#ENGINE} or
	 * {@link com.garrerel.cbis.db.IProfile.DB_TYPE#REPORT} and for db :
	 * either {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTREON} or
	 * {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTSTORAGE}
	 * 
	 * @param conn
	 *            the database connection to recycle
	 * @param location
	 *            Either {@link com.garrerel.cbis.db.IProfile.DB_TYPE#ENGINE}
	 *            or {@link com.garrerel.cbis.db.IProfile.DB_TYPE#REPORT}
	 * @param db
	 *            Either {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTREON}
	 *            or {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTSTORAGE}
	 */
	public synchronized void recycleConnection(Connection conn, IProfile.DB_TYPE location,
			IProfile.DB_NAME db) {
		// Same routing as getConnection: anything other than ENGINE goes to the reporting profile.
		if (location == IProfile.DB_TYPE.ENGINE) {
			if (db == IProfile.DB_NAME.CENTREON) {
				// db engine centreon
				recycleCentreonConnection(conn, IProfile.PROFILE_ENGINE);
			} else if (db == IProfile.DB_NAME.CENTSTORAGE) {
				// db engine centstorage
				recycleCentstorageConnection(conn, IProfile.PROFILE_ENGINE);
			}
		} else {
			if (db == IProfile.DB_NAME.CENTREON) {
				// db report centreon
				recycleCentreonConnection(conn, IProfile.PROFILE_REPORTING);
			} else if (db == IProfile.DB_NAME.CENTSTORAGE) {
				// db report centstorage
				recycleCentstorageConnection(conn, IProfile.PROFILE_REPORTING);
			}

		}
	}

	/**
	 * Method allowing to perform connection tests on the profiles and
	 * shutting the application down if a connection error to a database was
	 * detected.
	 */
	public synchronized void testProfiles() {
		// test profile centreon-db-server
		try {
			testProfile(IProfile.PROFILE_ENGINE, IProfile.DB_TYPE.ENGINE,
					IProfile.DB_NAME.CENTREON);
		} catch (Exception e) {
			logger.error("Configuration errors were detected for profile "
					+ IProfile.PROFILE_ENGINE + ". Shutting down", e);
			// Exits with status 0, and the reporting profile is then never tested.
			System.exit(0);
		}

		// Try to get a connection for reporting-db-server
		try {
			testProfile(IProfile.PROFILE_REPORTING, IProfile.DB_TYPE.REPORT,
					IProfile.DB_NAME.CENTREON);
			testProfile(IProfile.PROFILE_REPORTING, IProfile.DB_TYPE.REPORT,
					IProfile.DB_NAME.CENTSTORAGE);

		} catch (Exception e) {
			logger.error("Configuration errors were detected for profile "
					+ IProfile.PROFILE_REPORTING + ". Shutting down", e);
			System.exit(0);
		}
	}

	/**
	 * Method which performs the actual profile test using the profile
	 * descriptor, profile type and a database name.
	 * 
	 * @param profileDescr
	 *            The profile name (i.e. descriptor), used in log messages.
	 *            Shall be
	 *            {@link com.garrerel.cbis.db.IProfile#PROFILE_ENGINE} or
	 *            {@link com.garrerel.cbis.db.IProfile#PROFILE_REPORTING}
	 * @param location
	 *            The type of the profile. Shall be
	 *            {@link com.garrerel.cbis.db.IProfile.DB_TYPE#ENGINE} or
	 *            {@link com.garrerel.cbis.db.IProfile.DB_TYPE#REPORT}
	 * @param db
	 *            The name of the database. Shall either be
	 *            {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTREON} or 
	 *            {@link com.garrerel.cbis.db.IProfile.DB_NAME#CENTSTORAGE}
	 */
	private void testProfile(String profileDescr, IProfile.DB_TYPE location,
			IProfile.DB_NAME db) {
		Connection conn = getConnection(location, db);
		if (!DBUtils.isConnectionValid(conn)) {
			logger.error("Connection test with profile " + profileDescr + "-"
					+ db.toString().toLowerCase() + " failed. Shutting down.");
			System.exit(0);
		}
		// The test connection goes back to its pool, so the first real request can reuse it.
		recycleConnection(conn, location, db);
		logger.info("Connection test with profile " + profileDescr + "-"
				+ db.toString().toLowerCase() + " succeeds");
	}

	/**
	 * Not synchronized itself. Every caller holds the enum lock, which the plain HashMap relies
	 * on. Pools are keyed by profile id, one per id. A null profile (id absent from the files)
	 * throws NullPointerException.
	 */
	private Pool getPool(Profile p) {
		Pool pool = profilePool.get(p.getId());
		if (pool == null) {
			pool = new Pool(p);
			profilePool.put(p.getId(), pool);
		}
		return pool;
	}

	private Profile getProfileCentreon(String profileDescr) {
		// Compared case-insensitively. Any other value selects the engine profile, and null throws
		// NullPointerException.
		if (profileDescr.equalsIgnoreCase(IProfile.PROFILE_REPORTING)) {
			return profileManager
					.getProfile(IProfile.dbReportCentreon);
		}
		return profileManager.getProfile(IProfile.dbEngineCentreon);
	}

	private Profile getProfileCentStorage(String profileDescr) {
		if (profileDescr.equalsIgnoreCase(IProfile.PROFILE_REPORTING)) {
			return profileManager
					.getProfile(IProfile.dbReportCentStorage);
		}

		return profileManager.getProfile(IProfile.dbEngineCentStorage);
	}
}

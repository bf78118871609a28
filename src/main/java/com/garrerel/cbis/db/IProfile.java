package com.garrerel.cbis.db;

/**
 * Interface used by classes working on the Profile import and all the classes
 * where they are used.
 * 
 */
public interface IProfile {

	/**
	 * DB type
	 * 
	 */
	public enum DB_TYPE {
		/**
		 * Report DB : shall specify the occurrence of a reporting DB profile
		 */
		REPORT,

		/**
		 * Engine DB : shall specify the occurrence of a reporting-api DB
		 * profile
		 */
		ENGINE
	}

	/**
	 * DB name
	 * 
	 */
	public enum DB_NAME {
		/**
		 * Centreon DB
		 */
		CENTREON,

		/**
		 * Centstorage DB
		 */
		CENTSTORAGE
	}

	// Different profiles IDs.
	String dbReportCentreon = "1f9b6ad0-5ffc-11de-9883-ba3216db2cbc";
	/**
	 * Each id must equal the id attribute of a profile element in the profile files.
	 * ProfileManager looks profiles up by this exact string.
	 */
	String dbReportCentStorage = "1f9b6ad0-5ffc-11de-9883-ba3216db2cbd";
	String dbEngineCentreon = "1f9b6ad0-5ffc-11de-9883-ba3216db2cbf";
	String dbEngineCentStorage = "1f9b6ad0-5ffc-11de-9883-ba3216db2cbg";

	// BaseProperty Name
	String ODA_DRIVER_CLASS = "odaDriverClass";
	/**
	 * Property names read from each profile's baseproperties block by the Profile getters.
	 */
	String ODA_URL = "odaURL";
	String ODA_USER = "odaUser";
	String ODA_PASSWORD = "odaPassword";

	// Different DB name
	String DB_CENTREON = "centreonDB";
	String DB_CENTSTORAGE = "centstorageDB";
	String DB_NDO = "ndoDB";

	// XML Properties
	String SERVER_PROPERTIES = "serverproperties";
	String VALUE = "value";

	// Profiles name
	String PROFILE_REPORTING = "reporting-db-server";
	/**
	 * Only PROFILE_REPORTING is matched by name. Every other value leads ConnectionPool to the
	 * engine profiles.
	 */
	String PROFILE_ENGINE = "centreon-db-server";
}

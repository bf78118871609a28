package com.garrerel.cbis.db;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DB profile class.
 * 
 */
public class Profile {
	private final static Logger logger = LogManager.getLogger(Profile.class);
	private final String id;
	private final String name;
	private final String desc;
	private final String providerID;
	private final boolean autoconnect;
	private final Properties properties;

	/**
	 * Constructor of the profile based on its values.
	 */
	Profile(String id, String name, String desc, String providerID,
			boolean autoconnect, Properties properties) {
		super();

		this.id = id;
		this.name = name;
		this.desc = desc;
		this.providerID = providerID;
		this.autoconnect = autoconnect;
		// Stored by reference, so later changes to the given Properties show through the getters.
		this.properties = properties;
	}

	/**
	 * Return the desc.
	 * 
	 * @return the desc
	 */
	public final String getDesc() {
		return desc;
	}

	/**
	 * Extract the Driver class name from the properties.
	 * 
	 * @return the Driver classe name.
	 */
	public final String getDriverClass() {
		// Returns null when the profile has no such property.
		return properties.getProperty(IProfile.ODA_DRIVER_CLASS);
	}

	/**
	 * Return the id.
	 * 
	 * @return the id
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Return the name.
	 * 
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Return the password extracted from the properties.
	 * 
	 * @return the password
	 */
	public final String getPassword() {
		return properties.getProperty(IProfile.ODA_PASSWORD);
	}

	/**
	 * Return the properties.
	 * 
	 * @return the properties
	 */
	public final Properties getProperties() {
		return properties;
	}

	/**
	 * Return the providerID.
	 * 
	 * @return the providerID
	 */
	public final String getProviderID() {
		return providerID;
	}

	/**
	 * Extract the url from the properties.
	 * 
	 * @return the url.
	 */
	public final String getURL() {
		return properties.getProperty(IProfile.ODA_URL);
	}

	/**
	 * Extract the db name from the url.
	 * 
	 * @return the db name.
	 */
	public final String getDbName() {
		String url = getURL();
		String[] spl = url.split("[/?]");
		if (spl.length < 4) {
			logger.error("Unable to retreive database name from the configuration file. Setting empty database name instead");
			return "";
		} else {
			return spl[3];
		}
	}

	/**
	 * Extract the user from the properties.
	 * 
	 * @return the user.
	 */
	public final String getUser() {
		return properties.getProperty(IProfile.ODA_USER);
	}

	/**
	 * Return the autoconnect.
	 * 
	 * @return the autoconnect
	 */
	public final boolean isAutoconnect() {
		return autoconnect;
	}

	public final String getDialect() {
		// The key is not one of the IProfile constants. Returns null when absent.
		return properties.getProperty("odaDialect");
	}
}

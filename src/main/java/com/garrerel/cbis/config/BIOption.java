package com.garrerel.cbis.config;

import java.util.Properties;

/**
 * This Enum contains the options of mod_bi_options, reloaded by the scheduler.
 * This enumeration implements singleton : BIOption.INSTANCE
 *
 */
public enum BIOption {

	/**
	 * Singleton of the options.
	 */
	INSTANCE;

	/**
	 * The last options loaded.
	 */
	private volatile Properties properties = new Properties();

	/**
	 * Replace the options.
	 * @param properties the options loaded from the database.
	 */
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}

	/**
	 * Get option.
	 * @param key Key of option.
	 * @return the option, null when absent.
	 */
	public String getProperty(final String key) {
		return properties.getProperty(key);
	}

	/**
	 * Get option.
	 * @param key Key of option.
	 * @param defaultValue value returned when the option is absent.
	 * @return the option.
	 */
	public String getProperty(final String key, final String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}

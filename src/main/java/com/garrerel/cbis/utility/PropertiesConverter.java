package com.garrerel.cbis.utility;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to read properties from Properties object and
 * convert them to the correct type, falling back to a default value.
 *
 */
public final class PropertiesConverter {
	/** The specfied logger. **/
	private static Logger logger = LogManager.getLogger(PropertiesConverter.class);
	
	/**
	 * Read from property multiple keys in boolean format.
	 * 
	 * @param properties properties object
	 * @param defaultValue default value
	 * @param keys multiple key entries
	 * @return boolean value defined in property
	 */
	public static boolean getMultiplePropertyBoolean(Properties properties, boolean defaultValue, String ... keys) {
		// The first key present wins even if its value does not parse; later keys are not tried
		// and the default is returned.
		for (String key : keys) {
			if (properties.containsKey(key)) {
				return getPropertyBoolean(properties, key, defaultValue);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Read from property multiple keys in int format.
	 * 
	 * @param properties properties object
	 * @param defaultValue default value
	 * @param keys multiple key entries
	 * @return int value defined in property
	 */
	public static int getMultiplePropertyInt(Properties properties, int defaultValue, String ... keys) {
		for (String key : keys) {
			if (properties.containsKey(key)) {
				return getPropertyInt(properties, key, defaultValue);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Read from property multiple keys in long format.
	 * 
	 * @param properties properties object
	 * @param defaultValue default value
	 * @param keys multiple key entries
	 * @return long value defined in property
	 */
	public static long getMultiplePropertyLong(Properties properties, long defaultValue, String ... keys) {
		for (String key : keys) {
			if (properties.containsKey(key)) {
				return getPropertyLong(properties, key, defaultValue);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Read from property multiple keys in string format.
	 * 
	 * @param properties properties object
	 * @param defaultValue default value
	 * @param keys multiple key entries
	 * @return string value defined in property
	 */
	public static String getMultiplePropertyString(Properties properties, String defaultValue, String ... keys) {
		for (String key : keys) {
			if (properties.containsKey(key)) {
				return getPropertyString(properties, key, defaultValue);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Read from property key in long format.
	 * 
	 * @param properties properties object
	 * @param key property key
	 * @param defaultValue default value
	 * @return long value defined in property
	 */
	public static long getPropertyLong(Properties properties, String key, long defaultValue) {
		try {
			// Properties.get ignores the defaults table, and a non-String value fails the cast;
			// both give the default.
			String property = (String) properties.get(key);
			if (property == null) {
				throw new Exception("Empty property");
			}
			// No trimming: " 5", empty text or a value beyond the long range gives the default.
			return Long.parseLong(property);
		} catch (Exception e) {
			// Logged as not found even when the value is present but does not parse.
			logger.error("[Utility] Property " + key + " not found, use defaut value : " + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Read from property key in string format.
	 * 
	 * @param properties properties object
	 * @param key property key
	 * @param defaultValue default value
	 * @return string value defined in property
	 */
	public static String getPropertyString(Properties properties, String key, String defaultValue) {
		try {
			String property = (String) properties.get(key);
			// Unlike the other readers, an empty string also counts as missing.
			if (property == null || property.isEmpty()) {
				throw new Exception("Empty property");
			}
			return property;
		} catch (Exception e) {
			logger.error("[Utility] Property " + key + " not found, use defaut value : " + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Read from property key in boolean format.
	 * 
	 * @param properties properties object
	 * @param key property key
	 * @param defaultValue default value
	 * @return boolean value defined in property
	 */
	private static boolean getPropertyBoolean(Properties properties, String key, boolean defaultValue) {
		try {
			String property = (String) properties.get(key);
			if (property == null) {
				throw new Exception("Empty property");
			}
			// "0" and "1" are accepted too; any other text, even empty, parses as false rather
			// than the default.
			if (property.equalsIgnoreCase("0")) {
				return false;
			} else if (property.equalsIgnoreCase("1")) {
				return true;
			}
			return Boolean.parseBoolean(property);
		} catch (Exception e) {
			logger.error("[Utility] Property " + key + " not found, use defaut value : " + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Read from property key in int format.
	 * 
	 * @param properties properties object
	 * @param key property key
	 * @param defaultValue default value
	 * @return int value defined in property
	 */
	private static int getPropertyInt(Properties properties, String key, int defaultValue) {
		try {
			String property = (String) properties.get(key);
			if (property == null) {
				throw new Exception("Empty property");
			}
			// Same rules as the long reader, within the int range.
			return Integer.parseInt(property);
		} catch (Exception e) {
			logger.error("[Utility] Property " + key + " not found, use defaut value : " + defaultValue);
			return defaultValue;
		}
	}
	
	/**
	 * Private for static class.
	 */
	private PropertiesConverter() {
		
	}
}

package com.garrerel.cbis.utility;

/**
 * Tool class for string conversion.
 *
 */
public class StringConverter {
	
	/**
	 * Convert string value to boolean.
	 * 
	 * @param str
	 * @return
	 */
	public static boolean convertStringToBoolean(String str) {
		// parseBoolean does not throw; null or anything but "true" in any case gives false.
		try {
			return Boolean.parseBoolean(str);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Private for utility class.
	 */
	private StringConverter() {
		
	}

}

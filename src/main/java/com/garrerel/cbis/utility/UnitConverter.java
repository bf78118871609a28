package com.garrerel.cbis.utility;

/**
 * Utility class to convert size unit.
 *
 */
public class UnitConverter {
	/** Size unit. **/
	private final static int UNIT = 1024;
	

	/**
	 * Get size converted with unit format.
	 * 
	 * @param size size
	 * @return with the appropriate unit.
	 */
	public static synchronized String getSizeWithUnit(long size) {
		// Integer division truncates, e.g. 1536 gives "1 KiB"; negative sizes stay in bytes.
		if (size < UNIT) {
			return size + " B";
		} else if ((size / (UNIT)) < UNIT) {
			return (size / UNIT) + " KiB";
		} else if ((size / (UNIT * UNIT)) < UNIT) {
			return (size / (UNIT * UNIT)) + " MiB";
		} else if ((size / (UNIT * UNIT * UNIT)) < UNIT) {
			return (size / (UNIT * UNIT * UNIT)) + " GiB";
		} 
		// Cast to long because 1024^4 overflows int; the smaller products fit.
		return (size / ((long) UNIT * UNIT * UNIT * UNIT)) + " TiB";
	}
}

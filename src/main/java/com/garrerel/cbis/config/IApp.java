package com.garrerel.cbis.config;

/**
 * This is a compile-time constant, so callers inline it and must be recompiled after a change.
 */
public interface IApp {
	
	/**
	 * Activate or disable HTML mail.
	 */
	public static final boolean USE_HTML_MAIL = true;
}

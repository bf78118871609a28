/*
 * Gathers the string keys for options about the cyclic report generation schedule, mail sending,
 * the default report color theme and two other flags, so callers share one spelling per key. None
 * of these keys is a field of PropertiesList, so Configuration's startup check does not require
 * them in the file.
 */
package com.garrerel.cbis;

public interface BiOptionConst {

	// Global generation options :
	public static final String globalGenerationDayOfMonth = "cyclic.report.generation.dayOfMonth";
	public static final String globalGenerationDayOfWeek = "cyclic.report.generation.dayOfWeek";
	public static final String globalGenerationHour = "cyclic.report.generation.hour";
	public static final String globalGenerationMinute = "cyclic.report.generation.minute";

	// Mail options :
	public static final String mailCredentialUse = "mail.credential.use";
	public static final String mailDefaultBody = "mail.default.body";
	public static final String mailDefaultFooter = "mail.default.footer";
	public static final String mailDefaultTitle = "mail.default.title";
	public static final String mailTo = "mail.to";
	public static final String mailFrom = "mail.from";
	public static final String mailHost = "mail.host";
	public static final String mailLogin = "mail.login";
	public static final String mailPassword = "mail.password";
	public static final String mailPort = "mail.port";
	public static final String mailSslUse = "mail.ssl.use";
	public static final String mailUrlCentreon = "mail.url.centreon";
	public static final String mailUrlHost = "mail.url.host";
	public static final String mailUrlProtocol = "mail.url.protocol";
	
	// Report options :
	public static final String reportDefaultColorTheme = "report.default.color.theme";

	//Other informations :
	public static final String mailEnable = "mail.enable";
	/**
	 * If such a key is read through Configuration.getProperty and is missing from the file,
	 * Properties returns null rather than failing.
	 */
	public static final String etlHostDedicated = "etl.host.dedicated";
}

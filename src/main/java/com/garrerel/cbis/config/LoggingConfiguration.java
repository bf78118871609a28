/*
 * Copies the SQL display flag from Configuration into a static field and checks that log4j.xml
 * exists under the configured etc path. If the file is missing or the check throws, it prints a
 * timestamped fatal message and exits with status 0.
 */
package com.garrerel.cbis.config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingConfiguration {

	public static boolean			display_sql_request	= false;
	public final static SimpleDateFormat	format				= new SimpleDateFormat( "dd/MM/yyyy HH:mm z" );

	public static void checkLoggingFile() {
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other value
		// gives false.
		LoggingConfiguration.display_sql_request = Boolean.parseBoolean( Configuration.INSTANCE.getProperty( "display_sql_requests" ) );
		try {
			File file = new File( Configuration.INSTANCE.getProperty( "cbis_etc_path" ) + "/log4j.xml" );
			if ( file.exists() == false ) {
				System.out.println( LoggingConfiguration.format.format( new Date() ) + " [FATAL] "+Configuration.INSTANCE.getProperty( "cbis_etc_path" ) + "/log4j.xml doesnt exist. Engine stopped");
				System.exit( 0 );
			}
		} catch ( Exception e ) {
			System.out.println( LoggingConfiguration.format.format( new Date() ) + " [FATAL] Error during initialisation. Shutting down" );
			e.printStackTrace();
			System.exit( 0 );
		}
	}

}

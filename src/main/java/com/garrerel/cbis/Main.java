/*
 * Starts the server process: prepares the logging file, logs the version and, unless a version
 * flag is given, runs init. init tests the database profiles held by ConnectionPool and builds the
 * Spring bean factory from two of those profiles. It then starts TaskCleanupPreStartRunnable on a
 * background thread, starts the system scheduler and the communicator daemon, and registers
 * ShutdownHook to close database connections when the JVM exits.
 */
package com.garrerel.cbis;

import com.garrerel.bi.cbis.spring.SpringContext;
import com.garrerel.cbis.communicator.CommunicatorDaemon;
import com.garrerel.cbis.config.LoggingConfiguration;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.db.IProfile;
import com.garrerel.cbis.db.Profile;
import com.garrerel.cbis.db.ProfileManager;
import com.garrerel.cbis.scheduler.SystemScheduler;
import com.garrerel.cbis.scheduler.runnable.system.TaskCleanupPreStartRunnable;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main CBIS class. This class initialize logger and start CBIS server. This
 * method load and start any runnable task and start listener for task
 * related action.
 *
 */
public class Main {

    /**
     * Main logger.
     */
    private static final Logger logger = LogManager.getLogger(Main.class);

    /**
     * Main method.
     *
     * @param args command line argument.
     */
    public static void main(final String[] args) {
        // Config logging file
        LoggingConfiguration.checkLoggingFile();

        // The version is logged before the arguments are checked, so a -version or --version run
        // still records it before exiting.
        logger.info("CBIS version " + Version.INSTANCE.getVersion());

        for (final String arg : args) {
            if (arg.equalsIgnoreCase("-version")
                    || arg.equalsIgnoreCase("--version")) {
                // Exit status 0 ends the process at once, so init never runs and no daemon or
                // shutdown hook is set up.
                System.exit(0);
            }
        }

        init();
    }

    /**
     * Init and start default daemon.
     */
    private static void init() {
        logger.info("Starting engine ...");
        // Test database profiles.
        ConnectionPool.INSTANCE.testProfiles();

        // Initialize Spring context.
        logger.info("Building the ETL context ...");
        // Built after the profile test and before the communicator daemon starts, because request
        // parsers such as ParserUpdateResourceAcl fetch beans from this context.
        loadSpringContext(ConnectionPool.INSTANCE.getProfileManager());

        // Start cleanup internal task on eventual restart of CBIS.
        logger.info("Failing the tasks left running ...");
        // The runnable gets its own thread, so init goes on to start the scheduler without waiting
        // for it to finish.
        new Thread(new TaskCleanupPreStartRunnable()).start();

        // Start scheduler
        logger.info("Starting the system scheduler ...");
        // The communicator daemon is started through Thread.start, so its accept loop runs on its
        // own thread and init goes on to register the shutdown hook.
        SystemScheduler.getInstance().start();

        // Start Communicator daemon.
        new CommunicatorDaemon().start();

        // Register shutdown hook.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    /**
     * Load Spring context.
     *
     * @param profileManager Supplies the instance of profile manager.
     */
    private static void loadSpringContext(final ProfileManager profileManager) {
        // Each profile fills one block of keys under its own prefix, and both blocks get identical
        // Hibernate and C3P0 settings.
        final Profile centreon = profileManager
                .getProfile(IProfile.dbEngineCentreon);
        final Profile centreonStorage = profileManager
                .getProfile(IProfile.dbEngineCentStorage);
        final Properties properties = new Properties();

        // Put centreon database information.
        properties.put("centreon.connection.driver_class", centreon
                .getDriverClass());
        // Properties is a Hashtable, so a null from any profile getter would make put throw
        // NullPointerException and stop startup.
        properties.put("centreon.connection.url", centreon.getURL());
        properties.put("centreon.connection.username", centreon.getUser());
        properties.put("centreon.connection.password", centreon.getPassword());
        properties.put("centreon.default_schema", centreon.getDbName());
        properties.put("centreon.dialect", centreon.getDialect());

        // Hibernate configuration
        properties.put("centreon.show_sql", "false");
        properties.put("centreon.format_sql", "false");
        properties.put("centreon.use_sql_comments", "false");
        properties.put("centreon.auto_close_session", "true");

        // C3P0 configuration
        properties.put("centreon.c3p0.maxStatements", "500");
        // The pool values in this group are repeated for the storage block below, so a change
        // meant for both pools must be made in both places.
        properties.put("centreon.c3p0.maxIdleTime", "1800");
        properties.put("centreon.c3p0.maxPoolSize", "20");
        properties.put("centreon.c3p0.minPoolSize", "5");
        properties.put("centreon.c3p0.initialPoolSize", "3");
        properties.put("centreon.c3p0.acquireIncrement", "2");
        properties.put("centreon.c3p0.idleConnectionTestPeriod", "300");

        // Put centreon_storage database information
        properties.put("centreon_storage.connection.driver_class",
                centreonStorage.getDriverClass());
        properties.put("centreon_storage.connection.url", centreonStorage
                .getURL());
        properties.put("centreon_storage.connection.username", centreonStorage
                .getUser());
        properties.put("centreon_storage.connection.password",
                centreonStorage.getPassword());
        properties.put("centreon_storage.default_schema", centreonStorage
                .getDbName());
        properties.put("centreon_storage.dialect", centreonStorage
                .getDialect());

        // Hibernate configuration
        properties.put("centreon_storage.show_sql", "false");
        properties.put("centreon_storage.format_sql", "false");
        properties.put("centreon_storage.use_sql_comments", "false");
        properties.put("centreon_storage.auto_close_session", "true");

        // C3P0 configuration
        properties.put("centreon_storage.c3p0.maxStatements", "500");
        properties.put("centreon_storage.c3p0.maxIdleTime", "1800");
        properties.put("centreon_storage.c3p0.maxPoolSize", "20");
        properties.put("centreon_storage.c3p0.minPoolSize", "5");
        properties.put("centreon_storage.c3p0.initialPoolSize", "3");
        properties.put("centreon_storage.c3p0.acquireIncrement", "2");
        properties.put("centreon_storage.c3p0.idleConnectionTestPeriod", "300");

        // This is the only input to the bean factory, and every value above is a string, including
        // numbers like "20" and flags like "false".
        SpringContext.initialiseBeanFactory(properties);
    }
}

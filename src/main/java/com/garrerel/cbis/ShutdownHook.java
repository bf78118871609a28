package com.garrerel.cbis;

import com.garrerel.cbis.db.ConnectionPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hook on engine shutdown.
 *
 */
class ShutdownHook extends Thread {

    /**
     * Main logger.
     */
    private static final Logger logger = LogManager.getLogger(ShutdownHook.class);

    /**
     * On shutdown hook. Close all existing database connection.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        try {
            ConnectionPool.INSTANCE.closeAllConnection();
            logger.info("Engine stopped");
        } catch (final Exception e) {
            logger.error("Engine stopped with few errors", e);
        }
    }
}

/*
 * Runs the TCP listener that receives client requests. run reads the listening port from the
 * database, falling back to 1234, and then start accepts connections forever, handing each
 * accepted socket to a NetworkRunnable on a pool of ten worker threads.
 */
package com.garrerel.cbis.communicator;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.db.ConnectionPool;

import java.net.BindException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Communicator daemon. This daemon start listener for any incoming connection
 * and treat it.
 *
 */
public class CommunicatorDaemon extends Thread {

    /**
     * Main logger.
     */
    private static final Logger logger = LogManager.getLogger(CommunicatorDaemon.class);

    /**
     * Thread pooling executor.
     */
    private ThreadPoolExecutor executor = null;

    /**
     * Listener port. Default port is 1234.
     */
    private int port = 1234;

    /**
     * CBIS daemon.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Initialize port.
        Connection connection = null;
        // If any step of the port lookup throws, the error is logged and port keeps 1234, and the
        // connection is handed back in finally either way.
        try {
            // Get connection.
            connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");

            final Statement st = connection.createStatement();
            final ResultSet res = st.executeQuery(IQuery.QUERY_OPTION_COMMUNICATOR_PORT);
            // Every returned row overwrites port, so with several rows the last one wins, and with
            // none the default stays.
            while (res.next()) {
                port = res.getInt("opt_value");
            }
            res.close();
            st.close();
        } catch (final Exception e) {
            logger.error("Error when updating task list", e);
        } finally {
            ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
        }

        start(port);
    }

    /**
     * Start daemon and listener.
     *
     * @param listenPort port of listener.
     */
    private void start(final int listenPort) {
        ServerSocket listener;

        try {
            listener = new ServerSocket(listenPort);
            // Ten core and ten maximum threads with an unbounded queue, so at most ten requests
            // are handled at once and further accepted sockets wait in the queue.
            executor = new ThreadPoolExecutor(10, 10, 0L,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            logger.info("Listening on port " + listenPort);
            // accept blocks until a client connects, and the loop has no exit, so this method only
            // leaves through a catch block, which ends the process.
            while (true) {
                // Start network listener.
                executor.execute(new NetworkRunnable(listener.accept()));
            }
        } catch (final BindException e) {
            logger.error("Cannot bind port : " + this.port, e);
            System.exit(0);
        } catch (final Exception e) {
            logger.error("Unhandled daemon error", e);
            System.exit(0);
        }
    }
}

/*
 * Marks as FAILED every task row within its activity window that is still in RUNNING, NOTIFYING,
 * PRERUN, PUBLISHING, RENDER or CANCELING. The UPDATE is built from the TaskState ids and run
 * once. executeQuery reports a failure by returning false, which is then logged.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.TaskState;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an internal task used to update "failed" task to failed state in database
 */
public class TaskCleanupPreStartRunnable implements Runnable {

    private static final Logger logger = LogManager.getLogger(TaskCleanupPreStartRunnable.class);

    @Override
    public void run() {
        // Only rows whose activity window covers the database's current time are touched, the same
        // filter that AbstractTask.setTaskStateInDb uses.
        String query =
                "UPDATE `mod_bi_generation` SET `scheduling`= " + TaskState.FAILED.id
                        + " WHERE (now() between `activity_start` and `activity_end`) and (";
        // The OR list is closed by the parenthesis appended after CANCELING, so a new state needs
        // its own line with a trailing OR before that one.
        query += "`scheduling`= " + TaskState.RUNNING.id + " OR ";
        query += "`scheduling`= " + TaskState.NOTIFYING.id + " OR ";
        query += "`scheduling`= " + TaskState.PRERUN.id + " OR ";
        query += "`scheduling`= " + TaskState.PUBLISHING.id + " OR ";
        query += "`scheduling`= " + TaskState.RENDER.id + " OR ";
        query += "`scheduling`= " + TaskState.CANCELING.id;
        query += ")";
        
        if (!executeQuery(query)) {
            logger.error("Cannot change generating task to failed task");
        }
    }

    private boolean executeQuery(String query) {
        Connection conn = null;
        try {
            // Any exception, including a failure to obtain the connection, is logged and becomes
            // false. The finally block returns the connection to the pool either way, even when it
            // is still null.
            conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
            Statement st = conn.createStatement();
            st.execute(query);
            st.close();
        } catch (Exception e) {
            logger.error("", e);
            return false;
        } finally {
            ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
        }
        return true;
    }

}

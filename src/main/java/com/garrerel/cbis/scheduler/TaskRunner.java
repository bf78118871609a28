package com.garrerel.cbis.scheduler;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.TaskState;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The singleton class which is responsible of running task.
 * It is used to control the load of the server and it contains a task queue which
 * is protected against concurrent access.
 * 
 */
public enum TaskRunner {

    /** The instance of the TaskRunner (it is a singleton) */
    INSTANCE;

    /** The Centreon Connector System logger. Not static, so the constructor can already log. */
    private final Logger logger = LogManager.getLogger(TaskRunner.class);

    /**
     * The Class JobRefresher.
     */
    private class JobRefresher extends Thread {

        /** The task runner. */
        private TaskRunner taskRunner = null;

        /**
         * Instantiates a new job refresher.
         * 
         * @param taskRunner the task runner
         */
        private JobRefresher(final TaskRunner taskRunner) {
            this.taskRunner = taskRunner;
        }

        /**
         * Run.
         */
        @Override
        public void run() {
            // Polls the job queue every 500 ms and never stops. An exception is printed and the
            // loop goes on. The thread is not a daemon.
            while (true) {
                try {
                    Thread.sleep(500);
                    taskRunner.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /** The executor used to run job on the server. */
    private volatile ThreadPoolExecutor executor = null;

    /** The pool size of the ThreadPoolExecutor. (That is the number of concurrent jobs) */
    private final int poolSize = 20;

    /** The maximum pool size. */
    private final int maxPoolSize = 100;

    /** The time a thread may spend even when idle. */
    private final long keepAliveTime = 10;

    /** The maximum weight a server can take into account before blocking. */
    private volatile float serverMaxLoad = 100;

    /** The server actual load. */
    private volatile float serverCurrentLoad = 0;

    /** A synchronized list which is used to store jobs which are waiting to be executed. */
    private final List<JobReport> jobQueue = Collections.synchronizedList(new LinkedList<JobReport>());

    /** Contains jobs which are currently executing. */
    private final List<JobReport> jobUnderExecution =
            Collections.synchronizedList(new LinkedList<JobReport>());

    /** The Job refresher. */
    private JobRefresher jobRefresher = null;

    /**
     * Instantiates a new task runner.
     */
    private TaskRunner() {
        // Runs only here, when the enum constant is initialized, so later database changes to the
        // max load are not picked up.
        loadMaxLoadProperties();
        // Initialize the thread pool executor
        executor = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {

            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                super.afterExecute(r, t);
                if (r instanceof JobReport) {
                    JobReport job = (JobReport) r;
                    jobUnderExecution.remove(job);
                    // afterExecute runs even when the job threw, so its weight is always released.
                    // The lock is refresh's, which adds the weights.
                    synchronized (TaskRunner.this) {
                        serverCurrentLoad = serverCurrentLoad - job.getWeight();
                    }

                    // Unschedule the job
                    TaskScheduler.INSTANCE.notifyJobDone(job.getJobId());

                    logger.info("Finished Task [name=" + job.getJobName() + ", weight=" + job.getWeight()
                            + "]. Server load " + serverCurrentLoad + "/" + serverMaxLoad);
                    logger.trace("Scheduled Tasks : " + TaskScheduler.INSTANCE.getFuturesAsString());
                }
            }

            @Override
            protected void beforeExecute(final Thread t, final Runnable r) {
                super.beforeExecute(t, r);
            }

            @Override
            public void execute(final Runnable command) {
                if (command instanceof JobReport) {
                    JobReport job = (JobReport) command;
                    jobUnderExecution.add(job);
                    // Weight is added on submission, before the job starts, so the next load check
                    // already counts it.
                    serverCurrentLoad = serverCurrentLoad + job.getWeight();
                    logger.info("Started Task [name=" + job.getJobName() + ", weight=" + job.getWeight()
                            + "]. Server load : " + serverCurrentLoad + "/" + serverMaxLoad);
                }
                super.execute(command);
            }

        };
        jobRefresher = new JobRefresher(this);
        jobRefresher.start();
    }

    /**
     * Cancels a task.
     * 
     * @param id the ID of the task
     * @return true if the task has been cancel, false if it was not possible
     */
    public boolean cancelTask(final long id) {
        // A queued job leaves the queue; a running one has its report run cancelled.
        synchronized (this) {
            for (final JobReport job : jobQueue) {
                if (job.getJobId() == id) {
                    jobQueue.remove(job);
                    job.notifyState(TaskState.CANCELED);
                    return true;
                }
            }
        }
        for (final JobReport job : new LinkedList<JobReport>(jobUnderExecution)) {
            if (job.getJobId() == id) {
                return job.cancelJob();
            }
        }
        return false;
    }

    /**
     * Adds a job to the queue. The job is run by the refresher once the server load permits it.
     * 
     * @param job The job to queue.
     * @return true if the job is sumbitted properly
     */
    public synchronized boolean executeJob(final JobReport job) {
        // Synchronized with refresh, so no job is added while refresh iterates the queue. That
        // iteration needs this shared lock even though the list is synchronized.
        return jobQueue.add(job);
    }

    /**
     * Gets the max capacity of the server from the database.
     * (It is not cached)
     * 
     * @param connectionPool the connection pool (_main database)
     * @return the max load from database
     */
    private long getMaxLoadFromDb(final ConnectionPool connectionPool) {
        Properties properties = new Properties();
        Connection conn = null;
        try {
            conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
            Statement st = conn.createStatement();
            ResultSet res = st.executeQuery(IQuery.QUERY_OPTION_CBIS_PARAMETERS);
            while (res.next()) {
                // Reads every option whose key starts with cbis; only cbis.totalWeight is used
                // below.
                properties.put(res.getString("opt_key"), res.getString("opt_value"));
            }
            res.close();
            st.close();
            connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
        } catch (Exception e) {
            logger.error("Error during update of the server capacity");
            connectionPool.destroyConnection(conn);
        }
        long maxLoad = 0;
        try {
            // A missing or non-numeric value, or a failed query, gives 1000. For example,
            // cbis.totalWeight=50 gives a max load of 50.
            maxLoad = Long.parseLong(properties.getProperty("cbis.totalWeight"));
        } catch (Exception e) {
            maxLoad = 1000;
        }

        return maxLoad;
    }

    /**
     * Load max load properties from database.
     */
    private void loadMaxLoadProperties() {
        long maxLoad = getMaxLoadFromDb(ConnectionPool.INSTANCE);
        if (maxLoad != serverMaxLoad) {
            serverMaxLoad = maxLoad;
        }
    }

    /**
     * Refreshes the job scheduler and runs newly added jobs (if permits the server load).
     */
    private synchronized void refresh() {
        // Walks the whole queue, so a lighter job can overtake a heavier one. With max 100 and
        // load 80, queue [30, 10] starts the 10 and leaves the 30 waiting.
        Iterator<JobReport> iterator = jobQueue.iterator();
        while (iterator.hasNext()) {
            JobReport job = iterator.next();
            if (serverHasLoadToExecute(job)) {
                iterator.remove();
                executor.execute(job);
            }
        }
    }

    /**
     * Server has load to execute.
     * 
     * @param job the job to execute
     * @return true, if successful
     */
    private boolean serverHasLoadToExecute(final JobReport job) {
        // A job fits if current load plus its weight stays within max. A job at or above max runs
        // only when the load is exactly 0. With max 100, a job of weight 150 waits for an idle
        // server.
        return (serverCurrentLoad + job.getWeight() <= serverMaxLoad
                || (serverCurrentLoad == 0 && job.getWeight() >= serverMaxLoad));
    }

}

package com.garrerel.cbis.scheduler;

import com.garrerel.bi.cbis.spring.SpringContext;
import com.garrerel.cbis.etl.UpdateResourcesAclRunnable;
import com.garrerel.cbis.scheduler.runnable.system.CentreonBiOptionsRunnable;
import com.garrerel.cbis.scheduler.runnable.system.TaskUpdaterRunnable;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Class SystemScheduler.<br />
 * This class is used to schedule tasks that are independent from
 * report tasks, that are linked to CBIS maintenance.
 * 
 *
 */
public final class SystemScheduler extends Thread {

    /** Unique instance of this class. */
    private static volatile SystemScheduler instance = null;

    /**
     * Unique way to get instance of this class.
     * 
     * @return The single instance.
     */
    public static synchronized SystemScheduler getInstance() {
	// Synchronized so concurrent first calls create only one instance. Creating it does not start
	// the thread; nothing below is scheduled until run executes.
	if (instance == null) {
	    instance = new SystemScheduler();
	}
	return (instance);
    }

    /** The executor. */
    private ScheduledThreadPoolExecutor executor = null;

    /**
     * Instantiates a new system scheduler runnable.
     */
    private SystemScheduler() {
	// Four core threads are shared by the three schedules set up in run.
	executor = new ScheduledThreadPoolExecutor(4);
    }

    /**
     * Run.
     */
    @Override
    public void run() {
	// Execute once at startup
	new CentreonBiOptionsRunnable().run();
	// The options are loaded synchronously above, so they are in place before any of these
	// schedules fires. The task updater first runs 5 s after start, then every 10 s.
	executor.scheduleAtFixedRate(TaskUpdaterRunnable.getInstance(), 5, 10, TimeUnit.SECONDS);
	executor.scheduleAtFixedRate(new CentreonBiOptionsRunnable(), 0, 10, TimeUnit.SECONDS);
	// Runs only once, 5 s after start; unlike the two tasks above, it is not repeated.
	executor.schedule(SpringContext.getBeanFactory().getBean(UpdateResourcesAclRunnable.class), 5,
		TimeUnit.SECONDS);
    }
}

/*
 * Callback through which a job reports each state change.
 */
package com.garrerel.cbis.job;

public interface JobStateListener {
    public void notifyState(TaskState state);
}

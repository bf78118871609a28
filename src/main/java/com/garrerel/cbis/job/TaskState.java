/*
 * Job lifecycle states, each with a numeric id and a lowercase name. getStateFromId turns a stored
 * id back into its state.
 */
package com.garrerel.cbis.job;

import java.util.HashMap;
import java.util.Map;

public enum TaskState {
    UNDEFINED(-1, "undefined"), STOPPED(0, "stopped"), SCHEDULED(1, "scheduled"), FINISHED(2, "finished"), RUNNING(3, "running"), FAILED(4, "failed"), RENDER(5, "render"), PUBLISHING(6, "publishing"), NOTIFYING(7, "notifying"), PRERUN(8, "prerun"), CANCELING(9, "canceling"), CANCELED(10, "canceled");

    /**
     * Filled once by the static block, after all the constants exist.
     */
    private static Map<Integer, TaskState> idToTaskState = new HashMap<Integer, TaskState>();

    static {
        for (TaskState state : TaskState.values()) {
            idToTaskState.put(state.id, state);
        }
    }

    /**
     * Unknown ids fall back to UNDEFINED instead of null. For example, 4 gives FAILED and 42 gives
     * UNDEFINED.
     */
    public static TaskState getStateFromId(int id) {
        TaskState state = idToTaskState.get(id);
        if (state == null) {
            return (UNDEFINED);
        }
        return (state);
    }

    public int id;
    public String name;

    TaskState(int id, String name) {
        this.id = id;
        this.name = name;
    }
}

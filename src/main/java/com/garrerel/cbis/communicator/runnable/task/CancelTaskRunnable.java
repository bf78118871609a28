/*
 * Cancels the task with the given id: a task held by TaskList is cancelled through
 * cancelReportTask, and otherwise TaskRunner is asked to cancel by id. An exception sets the state
 * "Task not found", and a false result sets "Task cannot be canceled".
 */
package com.garrerel.cbis.communicator.runnable.task;

import com.garrerel.cbis.communicator.runnable.OperationState;
import com.garrerel.cbis.communicator.runnable.StatefulRunnable;
import com.garrerel.cbis.scheduler.TaskList;
import com.garrerel.cbis.scheduler.TaskRunner;
import com.garrerel.cbis.scheduler.runnable.system.ITaskReportRunnable;

public class CancelTaskRunnable extends StatefulRunnable {


	public CancelTaskRunnable(long id) {
		this.id = id;
	}

	/**
	 * The initializer runs before the constructor body, so the value passed to the constructor is
	 * the one kept.
	 */
	private long id = -1;
	@Override
	public void run() {
		boolean taskCanceled = false;
		ITaskReportRunnable task = TaskList.INSTANCE.getTask(id);
		try {
			taskCanceled = (task != null ? task.cancelReportTask() : TaskRunner.INSTANCE.cancelTask(id));
		} catch (Exception e) {
			state = new OperationState(false, "Task not found");
			e.printStackTrace();
			return;
		}
		
		if (taskCanceled) {
			state = new OperationState(true, "Task canceled");
		} else {
			state = new OperationState(false, "Task cannot be canceled");
		}
	}

}

/*
 * Resynchronizes one task by id through the TaskUpdaterRunnable instance and records success once
 * that call returns; an exception from it propagates out of run and leaves state unchanged.
 */
package com.garrerel.cbis.communicator.runnable.task;

import com.garrerel.cbis.communicator.runnable.OperationState;
import com.garrerel.cbis.communicator.runnable.StatefulRunnable;
import com.garrerel.cbis.scheduler.runnable.system.TaskUpdaterRunnable;

public class UpdateTaskRunnable extends StatefulRunnable {

	public UpdateTaskRunnable(long id) {
		this.id = id;
	}


	private long id = -1;
	
	@Override
	public void run() {
		TaskUpdaterRunnable.getInstance().synchroSingleTask(id);
		state = new OperationState(true, "success");
	}

}

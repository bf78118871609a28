/*
 * Runs the shared task updater on the calling thread, then sets a success state once that call
 * returns.
 */
package com.garrerel.cbis.communicator.runnable;

import com.garrerel.cbis.scheduler.runnable.system.TaskUpdaterRunnable;

public class RescheduleAllTaskRunnable extends StatefulRunnable {

  @Override
  public void run() {
    TaskUpdaterRunnable.getInstance().run();
    this.state = new OperationState(true, "success");
  }
}

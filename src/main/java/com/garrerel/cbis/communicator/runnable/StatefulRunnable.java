package com.garrerel.cbis.communicator.runnable;

/**
 * Simple runnable which set an operation state after an execution
 */
public abstract class StatefulRunnable implements Runnable {

  /**
   * Operation state
   */
  protected OperationState state = null;

  /**
   * @return the state
   */
  public OperationState getState() {
    // Null until run() has assigned a state.
    return this.state;
  }

}

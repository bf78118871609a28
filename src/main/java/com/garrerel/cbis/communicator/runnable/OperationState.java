package com.garrerel.cbis.communicator.runnable;

/**
 * Result of a runnable operation : success flag and message.
 */
public class OperationState {

  /**
   * Success of the operation
   */
  private final boolean success;

  /**
   * Message of the operation
   */
  private final String message;

  /**
   * @param success success of the operation
   * @param message message of the operation
   */
  public OperationState(final boolean success, final String message) {
    this.success = success;
    this.message = message;
  }

  public boolean isSuccess() {
    return this.success;
  }

  public String getMessage() {
    return this.message;
  }
}

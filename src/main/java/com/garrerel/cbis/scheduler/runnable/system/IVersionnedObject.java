/*
 * Getters and setters for the activity start and end, held as longs.
 */
package com.garrerel.cbis.scheduler.runnable.system;

public interface IVersionnedObject {
  public long getActivityEnd();

  public long getActivityStart();

  public void setActivityEnd(long activityEnd);

  public void setActivityStart(long activityStart);
}

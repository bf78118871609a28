/*
 * Enumerates report periodicities, each with a numeric id and a name, and resolves an id back to
 * its constant through a map filled once when the enum class initializes; an id with no constant
 * yields PERIOD_UNKNOWN.
 */
package com.garrerel.cbis.job.run;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum TaskPeriodicity defines period in which reports are sent on the CBIS server side
 * 
 * 
 */
public enum TaskPeriodicity {

  PERIOD_DAILY(1, "daily"), PERIOD_WEEKLY(2, "weekly"), PERIOD_MONTHLY(3, "montly"), PERIOD_YEARLY(
      4, "yearly"), PERIOD_CUSTOM(5, "custom"), PERIOD_UNKNOWN(999, "unknown");

  private static Map<Integer, TaskPeriodicity> idToPeriod = new HashMap<Integer, TaskPeriodicity>();

  static {
    for (TaskPeriodicity period : TaskPeriodicity.values()) {
      idToPeriod.put(period.getId(), period);
    }
  }

  /**
   * For example id 3 gives PERIOD_MONTHLY, while 0 or 6 gives PERIOD_UNKNOWN.
   */
  public static TaskPeriodicity getPeriodFromId(int id) {
    TaskPeriodicity period = idToPeriod.get(id);
    if (period == null) {
      return PERIOD_UNKNOWN;
    }
    return period;
  }

  private final int    id;

  private final String name;

  TaskPeriodicity(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}

package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.TaskState;
import com.garrerel.cbis.scheduler.TaskList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskUpdaterRunnable implements Runnable {
	/**
	 * Singleton instance of this class
	 */
	private static volatile TaskUpdaterRunnable instance;

	/**
	 * Logger facility.
	 */
	private static final Logger logger = LogManager.getLogger(TaskUpdaterRunnable.class);

	/**
	 * @return the {@link TaskUpdaterRunnable} instance
	 */
	public static synchronized TaskUpdaterRunnable getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (TaskUpdaterRunnable.instance == null) {
			TaskUpdaterRunnable.instance = new TaskUpdaterRunnable();
		}
		return TaskUpdaterRunnable.instance;
	}

	/**
	 * Execute single task in list, or remove it from the list if it is not found
	 * 
	 * @param taskId
	 * @return false if the task could not be read
	 */
	public boolean executeSingleTask(long taskId) {
		List<ITaskReportRunnable> list = loadTask(IQuery.QUERY_SINGLE_TASK + taskId);

		// An empty result means the row is missing, trashed or outside its activity window. The
		// scheduling flag is not checked here, unlike in run(). A failed read changes nothing.
		if (list == null) {
			return false;
		}
		if (list.isEmpty()) {
			TaskList.INSTANCE.removeTask(taskId);
		}
		else {
			// Trigger task
			TaskList.INSTANCE.executeTask(list.get(0));
		}
		return true;
	}

	/**
	 * Only rows with scheduling = 1 take part, so the full synchronisation replaces the task list
	 * with that set.
	 */
	@Override
	public void run() {
		// List of tasks
		List<ITaskReportRunnable> scheduledTasks = loadTask(IQuery.QUERY_ACTIVE_TASK);

		// Proper synchronisation, unless the tasks could not be read
		if (scheduledTasks != null) {
			TaskList.INSTANCE.performFullSynchronize(scheduledTasks);
		}

	}

	/**
	 * Same lookup as executeSingleTask, but it only adds, updates or removes the entry in the task
	 * list without triggering it.
	 */
	public boolean synchroSingleTask(long taskId) {

		List<ITaskReportRunnable> list = loadTask(IQuery.QUERY_SINGLE_TASK + taskId);
		if (list == null) {
			return false;
		}
		if (list.size() == 0) {
			TaskList.INSTANCE.removeTask(taskId);
		}
		else {
			TaskList.INSTANCE.addOrUpdateTask(list.get(0));
		}
		return true;
	}

	/**
	 * loadTask from sql query
	 * 
	 * @param query
	 *            : select sql query
	 * @return list of loaded tasks, or null if the query or a row failed
	 */
	private List<ITaskReportRunnable> loadTask(String query) {
		List<ITaskReportRunnable> list = new LinkedList<ITaskReportRunnable>();
		Connection connection = null;
		try {
			// The connection is handed back to the pool in the finally block on every path,
			// including when the query or row reading throws.
			connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
			Statement st = connection.createStatement();

			// The result(s)
			ResultSet res = st.executeQuery(query);
			// While there is an entry we collect it and create the associate
			// task
			while (res.next()) {
				// Task id in database
				Long idTask = res.getLong("id");
				// Task name
				String name = res.getString("name");
				// Id of the report for this task
				Integer idReport = res.getInt("id_report");
				// Hour when to execute the task (For cyclic)
				Integer taskHour = res.getInt("task_hour");
				// Day of the week when to execute the task (For cyclic)
				Integer taskDayOfWeek = res.getInt("task_day_of_week");
				// Day of the month when to execute the task (For cyclic)
				Integer taskDay = res.getInt("task_day");
				// Month when to execute the task (For cyclic)
				Integer taskMonth = res.getInt("task_month");
				// Scheduling state
				Integer scheduling = res.getInt("scheduling");
				// Trash flag
				Boolean trash = res.getBoolean("trash");
				// Task start period (For punctual)
				Long periodStart = 1000 * res.getLong("report_period_start");
				// Task end period (For punctual)
				Long periodEnd = 1000 * res.getLong("report_period_end");
				// Is a cyclic task ?
				Boolean isCyclic = res.getBoolean("is_cyclic");
				// Task execution date (For punctual)
				Long generationDate = 1000 * res.getLong("generation_date");
				// Activity start
				Long activityStart = res.getDate("activity_start").getTime();
				// Activity end
				Long activityEnd = res.getDate("activity_end").getTime();
				// Coefficient
				Float coefficient = res.getFloat("coefficient");

				// Seconds from the database become milliseconds, e.g. 1500000000 becomes
				// 1500000000000. The long operand keeps the product from overflowing. JDBC reads
				// NULL numeric columns as 0 and a NULL is_cyclic as false, which builds a punctual
				// task. A NULL activity date makes getTime() throw, failing the whole load.
				AbstractTask task = null;
				// Cyclic task
				if (isCyclic) {
					task = new TaskCyclic(	idTask, idReport, name, taskHour, taskDay, taskDayOfWeek, taskMonth,
											activityStart, activityEnd);
				}
				// Punctual task
				else {
					task = new TaskPunctual(idTask, idReport, name, generationDate, periodStart, periodEnd,
											activityStart, activityEnd);
					task.setActivityEnd(activityEnd);
					task.setActivityStart(activityStart);
				}

				// Set the trash status
				task.setTrash(trash);

				// Set the coefficient
				task.setCoefficient(coefficient);

				// Sets the state of the task
				TaskState state = TaskState.getStateFromId(scheduling);
				task.setScheduling(state);

				// Add this task to the list
				list.add(task);
			}

			res.close();
			st.close();
		}
		catch (Exception e) {
			logger.error("[Scheduler] Error when updating task list", e);
			return null;
		}
		finally {
			ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
		}
		return list;
	}
}

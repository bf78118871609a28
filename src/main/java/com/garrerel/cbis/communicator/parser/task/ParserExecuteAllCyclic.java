package com.garrerel.cbis.communicator.parser.task;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.communicator.parser.AbstractParser;
import com.garrerel.cbis.communicator.runnable.OperationState;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.scheduler.runnable.system.TaskUpdaterRunnable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Handles an "action" order by running every active cyclic task at once, then the cyclic tasks
 * held in the failed state.
 */
public class ParserExecuteAllCyclic extends AbstractParser {

  /**
   * Class logger
   */
  private static final Logger logger = LogManager.getLogger(ParserExecuteAllCyclic.class);

  /**
   * Constructor
   * 
   * @param racine
   */
  public ParserExecuteAllCyclic(final Element racine) {
    super(racine);
  }

  private Element executeAll() {
    final Element taskElem = new Element("task");
    // First get ids of active cyclic tasks
    // Rows must be cyclic, not trashed ('0'), and have the database's now() inside the activity
    // window. Only the id column of each row is read.
    final List<Long> tasksIds = this.getCyclicJobId(IQuery.QUERY_CYCLIC_TASK);
    for (final Long id : tasksIds) {
      logger.debug("Executing cyclic task of id {}", id);
      // Each id is passed in turn to the shared updater instance.
      TaskUpdaterRunnable.getInstance().executeSingleTask(id);
    }
    
    // Do the same with cyclic tasks which failed
    // The second query differs from the first only by scheduling = 4.
    final List<Long> tasksIdsFailed = this.getCyclicJobId(IQuery.QUERY_FAILED_CYCLIC_TASK);
    for (final Long id : tasksIdsFailed) {
      logger.debug("Executing failed cyclic task of id {}", id);
      TaskUpdaterRunnable.getInstance().executeSingleTask(id);
    }
    
    // The reply state is always success. The outcomes of the individual tasks are not reported.
    this.setStateAttribute(taskElem, new OperationState(true, "Executing jobs"));
    return taskElem;
  }

  /**
   * Returns an empty list on any query error, so that pass runs no tasks.
   */
  private List<Long> getCyclicJobId(final String query) {
    logger.trace("Executing query {}", query);
    final List<Long> ids = new LinkedList<Long>();
    Connection connection = null;
    ResultSet res = null;
    Statement st = null;
    try {
      connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
      st = connection.createStatement();
      res = st.executeQuery(query);
      while (res.next()) {
        ids.add(res.getLong("id"));
      }
      st.close();
      res.close();
    } catch (final Exception e) {
      logger.error("Error occurred retreiving cyclic tasks" + e);
    } finally {
      // Runs on every path. connection may still be null here if the pool call threw.
      ConnectionPool.INSTANCE.recycleCentreonConnection(connection);
    }
    return ids;
  }

  @Override
  public Element parse(final Element element) throws Exception {
    // The name check ignores case. Any other element is returned unchanged.
    if ("action".equalsIgnoreCase(element.getName())) {
      return this.executeAll();
    }
    return element;
  }
}

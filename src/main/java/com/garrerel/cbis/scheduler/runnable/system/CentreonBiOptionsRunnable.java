/*
 * Reloads every option key and value from the options query into a fresh Properties object, then
 * hands the whole set to BIOption.setProperties. Any failure before that call is logged and leaves
 * the previous options in place.
 */
package com.garrerel.cbis.scheduler.runnable.system;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.db.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Runnable that loads options from the centreon_bi DB
 *
 */
public class CentreonBiOptionsRunnable implements Runnable {
  private static final Logger logger = LogManager.getLogger(CentreonBiOptionsRunnable.class);

  /**
   * Constructor
   */
  public CentreonBiOptionsRunnable() {
  }

  @Override
  public synchronized void run() {

    Connection connection = null;

    try {
      connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
      Statement st = connection.createStatement();
      ResultSet res = st.executeQuery(IQuery.QUERY_OPTION_ALL);
      Properties prop = new Properties();
      while (res.next()) {
        String key = res.getString("opt_key");
        String value = res.getString("opt_value");
        // A duplicate key keeps the value from the last row. A null key or value makes Properties
        // throw, which aborts the reload before setProperties; the catch below logs it.
        prop.put(key, value);
      }
      BIOption.INSTANCE.setProperties(prop);
      res.close();
      st.close();
    } catch (Exception e) {
      logger.error("[Scheduler] Error when updating smtp config ", e);
    } finally {
      ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
    }
  }
}

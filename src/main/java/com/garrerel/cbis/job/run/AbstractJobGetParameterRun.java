package com.garrerel.cbis.job.run;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.Report;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Abstract class that build a job response with a list of context parameters
 * 
 * 
 */
public abstract class AbstractJobGetParameterRun implements Runnable {

  protected static final Logger logger = LogManager.getLogger(AbstractJobGetParameterRun.class);

  /** Loaded Report object */
  protected Report report   = null;

  protected int    reportId = -1;

  /**
   * The Constructor AbstractJobGetParameterRun
   * 
   * @param reportId
   */
  public AbstractJobGetParameterRun(int reportId) {
    this.reportId = reportId;
    if (!this.loadReport()) {
      logger.error("The report with the id " + reportId + " does not exist");
    }
  }

  /**
   * Load the report matching reportId
   * 
   * @return true if the report has been loaded else false.
   */
  private boolean loadReport() {
    Connection conn = null;
    try {
      conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
      String query =
          "SELECT id,name ,description,source,xml_file,trash, weight"
              + " FROM `mod_bi_report_v01` WHERE `id` = " + this.reportId + ";";
      Statement st = conn.createStatement();

      ResultSet res = st.executeQuery(query);
      res.next();
      this.report =
          new Report(res.getLong("id"), res.getString("name"), res.getString("description"),
              res.getString("source"), res.getString("xml_file"), res.getBoolean("trash"),
              res.getLong("weight"));
      res.close();
      st.close();
    } catch (Exception e) {
      logger.error("", e);
    } finally {
      ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
    }
    return this.report != null;
  }

  /**
   * Create the job's response
   * 
   * @param paramList
   */
  public Element createXMLResponse(Vector<Element> paramList) {
    Element el = new Element("ReportParam");
    for (Element element : paramList) {
      el.addContent(element);
    }

    return el;
  }
}

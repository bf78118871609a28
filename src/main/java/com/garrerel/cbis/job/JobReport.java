/*
 * Runs one scheduled report job on a worker thread and reports its progress to registered
 * JobStateListener objects. run() reports RUNNING and then hands the final state of execute() to
 * the listeners. execute() runs the steps in a fixed order: create the workspace, load from the
 * database, generate, archive, publish, notify, and remove the workspace. A failure at any step
 * ends the job early with FAILED. The load step fills the parameter, logo, locale and output
 * fields, which the run, publish and notify objects read back through getters, since each is given
 * this job. cancelJob may be called from another thread while the report run is in progress.
 */
package com.garrerel.cbis.job;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.notify.IJobReportNotify;
import com.garrerel.cbis.job.notify.impl.JobReportNotify;
import com.garrerel.cbis.job.publish.IJobReportPublish;
import com.garrerel.cbis.job.publish.impl.JobReportPublish;
import com.garrerel.cbis.job.publish.impl.PublisherFactory;
import com.garrerel.cbis.job.run.IJobRun;
import com.garrerel.cbis.job.run.impl.open.BirtEngineFactory;
import com.garrerel.cbis.job.run.impl.open.JobReportRun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.eclipse.birt.report.engine.api.IReportEngine;

/**
 * report job setting.
 *
 */
public class JobReport implements Runnable {

    private static final Logger logger = LogManager
							       .getLogger(JobReport.class);
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so every use of this shared
     * instance goes through a method synchronized on JobReport.class or an explicit lock on it.
     * The stamp is year, month, day, hour and minute digits, then an underscore and the seconds.
     */
    private static final SimpleDateFormat format = new java.text.SimpleDateFormat(
										  "yyyyMMddHHmm_ss");
    
    /**
     * Builds an output file name, for example ("sales", d, "pdf", "pdf") gives
     * "sales_<stamp>_pdf.pdf", where the stamp is d in the shared pattern.
     */
    public static synchronized String getFileFormat(String file_name, java.util.Date date, String output, String ext) {
	return (file_name + "_" + format.format(date) + "_" + output + "." + ext);

    }

    
    /**
     * Same as the output file name without the extension, for example "sales_<stamp>_html".
     */
    public static synchronized String getFolderFormat(String file_name, java.util.Date date, String output) {
	return (file_name + "_" + format.format(date) + "_" + output);

    }
    
    /**
     * Variant without an output part, used for the job's log file, for example
     * "sales_<stamp>.log".
     */
    private static synchronized String getFileFormat(String file_name, java.util.Date date, String ext) {
	return (file_name + "_" + format.format(date) + "." + ext);

    }

    // job id
    long jobId;
    // Report id
    long reportId;
    // job name
    String jobName = null;

    // taskPeriod
    String taskPeriod = null;
    // reporting period
    Date dateStart, dateEnd;
    // weight coefficient
    float coefficient;

    /**
     * Created fresh by the run, publish and notify steps. cancelJob reads jobReportRun, so the run
     * step assigns it before the run starts.
     */
    private IJobRun jobReportRun = null;
    private IJobReportPublish jobReportPublish = null;
    private IJobReportNotify jobReportNotify = null;

    // Report information
    private Report report = null;

    /**
     * Stays -1 until the archive step reads the generated key, and stays -1 if the driver returns
     * none.
     */
    private long archiveId = -1;
    private List<String> locale = null;
    /**
     * Lower-cased format names read by loadOutput and passed to the report run together with
     * locale.
     */
    private List<String> outputFormat = null;

    /**
     * Holds dateStart and dateEnd as epoch seconds, the task parameters, the object relations and
     * the theme. When a name repeats, the values are joined with commas.
     */
    private Map<String, String> reportParameters = null; // <paramName,paramValue>
    /**
     * Maps param_obj_id to the absolute path of the logo PNG written into the workspace.
     */
    private Map<String, String> reportLogos = null;
    private Map<?, ?> filteredReportParameters = null; // <paramName,paramValue>

    // Report engine
    private IReportEngine engine = null;

    // temporary path used for the script
    private String workPath = null;
    // Render job output
    private String renderPath = null;
    // temporary path used for the script
    private File workspaceDir = null;

    /**
     * The output folder inside the workspace. Its top-level entries are renamed before
     * publication, and the log file is written here.
     */
    private File renderDir = null;

    private File logFile = null;

    /**
     * The scheduling date stamps the file names. The rename step replaces that stamp with the one
     * for datePublicationStart.
     */
    private java.util.Date dateScheduling = null;
    private java.util.Date dateGenerationStart = null;
    private java.util.Date datePublicationStart = null;

    /**
     * An unsynchronized list, so listeners should be registered before run() starts. Each listener
     * is called on the job's own thread.
     */
    List<JobStateListener> jobStateListeners = new LinkedList<JobStateListener>();

    /**
     * Set to true only after publication succeeds and just before the final notification. During a
     * notification that follows a failure, it is still false.
     */
    private Boolean isJobFinished = false;

    // Set by cancelJob, from another thread than the one running the job.
    private volatile boolean isJobCanceled = false;

    /**
     * Only stores the scheduling data. Nothing is read from the database until run() or
     * getWeight().
     */
    public JobReport(long jobId, long reportId, String jobName,
		     java.util.Date dateScheduling, String taskPeriod,
		     Date dateStart, Date dateEnd, float coefficient) {
	super();
	this.jobId = jobId;
	this.reportId = reportId;
	this.jobName = jobName;
	this.dateScheduling = dateScheduling;
	this.taskPeriod = taskPeriod;
	this.dateStart = dateStart;
	this.dateEnd = dateEnd;
	this.coefficient = coefficient;
    }

    public boolean cancelJob() {
	// Only a job whose report run has started can be cancelled. The flag is set first, so that a
	// run task created meanwhile is cancelled too.
	IJobRun run = jobReportRun;
	isJobCanceled = run != null;
	// Returns false without cancelling anything when the run step has not created its run object
	// yet. Otherwise it returns whatever the run object's cancel reports.
	return isJobCanceled && run.cancel();
    }
    
    /**
     * @return the archiveId
     */
    public long getArchiveId() {
        return archiveId;
    }

    /**
     * @return the dateGenerationStart
     */
    public java.util.Date getDateGenerationStart() {
        return dateGenerationStart;
    }

    /**
     * @return the datePublicationStart
     */
    public java.util.Date getDatePublicationStart() {
        return datePublicationStart;
    }

    /**
     * @return the dateScheduling
     */
    public java.util.Date getDateScheduling() {
        return dateScheduling;
    }

    public Map<?, ?> getFilteredReportParameters() {
	return filteredReportParameters;
    }

    public long getJobId() {
	return (this.jobId);
    }

    public String getJobName() {
	return (jobName);
    }

    public File getLogFile() {
	return logFile;
    }

    public Map<String, String> getLogos() {
	return reportLogos;
    }

    public File getRenderDir() {
	return this.renderDir;
    }

    public String getRenderPath() {
	return this.renderPath;
    }

    public Report getReport() {
	return (this.report);
    }

    public IReportEngine getReportEngine() {
	return engine;
    }

    public Map<String, String> getReportParameters() {
	return reportParameters;
    }

    public String getTaskPeriod() {
	return taskPeriod;
    }

    /**
     * Loads the report row on first use. For example, a coefficient of 0.5 and a report weight of
     * 4 give 2.0.
     */
    public float getWeight() {
	if (report == null) {
	    loadReport();
	}
	return this.coefficient * report.getWeight();
    }

    public String getWorkPath() {
	return this.workPath;
    }

    public Boolean isJobFinished() {
	return isJobFinished;
    }

    public boolean isJobCanceled() {
	return isJobCanceled;
    }

    /**
     * Listeners are called in the order they were registered, on the calling thread.
     */
    public void notifyState(TaskState state) {
	for (JobStateListener listener : jobStateListeners) {
	    listener.notifyState(state);
	}
    }
    
    public void registerStateListener(JobStateListener jobStateListener) {
	jobStateListeners.add(jobStateListener);
    }

    @Override
    public void run() {
	// execute() reports RUNNING again, so listeners see RUNNING twice before the terminal state.
	notifyState(TaskState.RUNNING);
	notifyState(execute());
	// The job's own log lines stop going to its log file.
	ThreadContext.remove("jobLogFile");
    }

    public void setFilteredReportParameters(Map<?, ?> filteredReportParameters) {
	this.filteredReportParameters = filteredReportParameters;
    }

    /**
     * A list set before the load step is replaced, because loadOutput builds a new list.
     */
    public void setOutputs(List<String> newOutputs) {
	outputFormat = newOutputs;
    }


    /**
     * Each failure path logs the step, notifies and removes the workspace. Cancellation skips the
     * notification. A cleanup failure reports FAILED even though publication and notification have
     * already happened.
     */
    private TaskState execute() {
	dateGenerationStart = new java.util.Date();

	// CREATE THE RUN ENVIRONMENT
	notifyState(TaskState.RUNNING);
        if (subTaskCreateWorkspace() == false) {
            logger.error("Failed during PREPARE step for job {}", jobName);
            notifyUser();
            return TaskState.FAILED;
        }
	logger.info("Success of the PREPARE step for job {}", jobName);

	// RECOVERY OF FORMS DATA
        if (subTaskLoadDataBase() == false) {
            logger.error("Failed during LOAD step for job {}", jobName);
            notifyUser();
            subTaskDestroyWorkspace();
            return TaskState.FAILED;
        }
	logger.info("Success of the LOAD step for job {}", jobName);

	// GENERATE REPORTS
        boolean runDone = subTaskRun();
        // A job cancelled during its report run stops there, with nothing archived or notified.
        if (isJobCanceled) {
            logger.info("Canceled during RUN step for job {}", jobName);
            subTaskDestroyWorkspace();
            return TaskState.CANCELED;
        }
        if (runDone == false) {
            logger.error("Failed during RUN step for job {}", jobName);
            notifyUser();
            subTaskDestroyWorkspace();
            return TaskState.FAILED;
        }
	logger.info("Success of the RUN step for job {}", jobName);

        // The archive step must come before publication, because it sets datePublicationStart,
        // which the rename step in subTaskPublish uses.
        if (subTaskArchive() == false) {
            logger.error("Failed during ARCHIVE step for job {}", jobName);
            notifyUser();
            subTaskDestroyWorkspace();
            return TaskState.FAILED;
        }
	logger.info("Success of the ARCHIVE step of job {}", jobName);

	// PUBLICATION
	notifyState(TaskState.PUBLISHING);
        if (subTaskPublish() == false) {
            logger.error("Failed during PUBLISH step for job {}", jobName);
            notifyUser();
            subTaskDestroyWorkspace();
            return TaskState.FAILED;
        }
	logger.info("Success of the PUBLISH step for job\u00a0{}", jobName);

	// Marked finished before notifying, so the success notification can be told apart from failure
	// notifications through isJobFinished.
	isJobFinished = true;
	notifyUser();

	// DISPOSAL OF RUN ENVIRONMENT
        if (subTaskDestroyWorkspace() == false) {
            logger.error("Failed during CLEANUP step for job {}", jobName);
            return TaskState.FAILED;
        }
	logger.info("Success of the CLEANUP step for job {}", jobName);
	return TaskState.FINISHED;
    }

    /**
     * Returns NOTIFYING on success or FAILED after removing the workspace. execute() does not use
     * the returned state.
     */
    private TaskState notifyUser() {
	notifyState(TaskState.NOTIFYING);
	if (subTaskNotify() == false) {
	    logger.error("Failed during NOTIFY step {}", jobName);
	    subTaskDestroyWorkspace();
	    return TaskState.FAILED;
	}
	logger.info("Success of the NOTIFY step for job {}", jobName);
	return TaskState.NOTIFYING;
    }

    /**
     * Load list of locale.
     */
    private void loadLocale() {
	// A fresh list is built on each call. On a database error the list keeps only the rows read so
	// far.
	locale = new LinkedList<String>();
	Connection connection = ConnectionPool.INSTANCE
					      .getCentreonConnection("centreon-db-server");
	try {
	    String request = IQuery.QUERY_LOCALE_TASK + getJobId();
	    try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(request)) {
		while (res.next()) {
		    locale.add(res.getString("locale"));
		}
		st.close();
	    }
	} catch (SQLException e) {
	    logger.error("", e);
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection,
							      "centreon-db-server");
	}

    }

    /**
     * Load logo and desired properties.
     */
    private void loadLogos() {
	// Writes into workPath, so it must run after subTaskCreateWorkspace. Each row's image is saved
	// as <workPath>/<name>.png.
	reportLogos = new HashMap<String, String>();
	Connection connection = ConnectionPool.INSTANCE
					      .getCentreonConnection("centreon-db-server");
	String query = IQuery.QUERY_TASK_LOGOS + getJobId() + ";";
	try {
	    try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(query)) {
		while (res.next()) {
		    String name = res.getString("name");
		    res.getString("logo_type");
		    String paramObjId = res.getString("param_obj_id");
		    File image = new File(this.workPath + "/" + name + ".png");
		    try (FileOutputStream fos = new FileOutputStream(image)) {

			// A one-byte buffer means read returns 1 per byte or -1 at the end, so the loop copies
			// the image one byte at a time until the stream ends.
			byte[] buffer = new byte[1];

			try (InputStream is = res.getBinaryStream("image")) {
			    while (is.read(buffer) > 0) {
				fos.write(buffer);
			    }
			}

			// The map entry is added only after the whole image has been written.
			reportLogos.put(paramObjId, "" + image.getAbsolutePath());
		    }
		}
	    }
	} catch (SQLException e) {
	    logger.error("", e);
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection,
							      "centreon-db-server");
	}

    }

    /**
     * Load all relation for services and hosts.
     */
    private void loadObjectRelation() {
	// Writes into reportParameters, so loadReportParameters must run first. Each row takes the
	// first non-null id, checked in the order host, hg, sg, sc, ba_group, ba. Rows that share a
	// param_obj_id are joined, for example host 12 and then hg 3 under the same key give "12,3".
	// valueParam stays null when every id column is null.
	Connection connection = ConnectionPool.INSTANCE
				   .getCentreonConnection("centreon-db-server");
	try {
	    String request = IQuery.QUERY_SELECT_TASK_NAGIOS_OBJECTS_RELATIONS + getJobId();
	    try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(request)) {
		while (res.next()) {
		    String keyParam = res.getString("param_obj_id");
		    String valueParam = null;
		    String tmp = null;
		    if ((tmp = res.getString("host_id")) != null) {
			valueParam = tmp;
		    } else if ((tmp = res.getString("hg_id")) != null) {
			valueParam = tmp;
		    } else if ((tmp = res.getString("sg_id")) != null) {
			valueParam = tmp;
		    } else if ((tmp = res.getString("sc_id")) != null) {
			valueParam = tmp;
		    } else if ((tmp = res.getString("ba_group_id")) != null) {
			valueParam = tmp;
		    } else if ((tmp = res.getString("ba_id")) != null) {
			valueParam = tmp;
		    }

		    if (this.reportParameters.containsKey(keyParam)) {
			String oldValue = this.reportParameters.get(keyParam);
			oldValue += "," + valueParam;
			this.reportParameters.put(keyParam, oldValue);
		    } else {
			this.reportParameters.put(keyParam, valueParam);
		    }
		}
	    }
	} catch (SQLException e) {
	    logger.error("", e);
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection,
							      "centreon-db-server");
	}
    }

    /**
     * Load report output.
     */
    private void loadOutput() {
	// Formats are lower-cased, so "PDF" is stored as "pdf".
	outputFormat = new LinkedList<String>();
	Connection connection = ConnectionPool.INSTANCE
					      .getCentreonConnection("centreon-db-server");
	try {
	    String request = IQuery.QUERY_OUTPUT_TASK + getJobId();
	    try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(request)) {
		while (res.next()) {
		    outputFormat.add(res.getString("output").toLowerCase());
		}
	    }
	} catch (SQLException e) {
	    logger.error("", e);
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection,
							      "centreon-db-server");
	}
    }

    /**
     * Load report Object
     */
    private void loadReport() {
	// Only the first row is read. If the query returns no row, reading a column throws, the error
	// is logged and report keeps its earlier value (null on first load).
	Connection conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
	try {
	    String request = IQuery.QUERY_REPORT + reportId + ";";

	    try (Statement st = conn.createStatement(); ResultSet res = st.executeQuery(request)) {
		res.next();
		Long id = res.getLong("id");
		String name = res.getString("name");
		String description = res.getString("description");
		String source = res.getString("source");
		String xmlFile = res.getString("xml_file");
		Boolean trash = res.getBoolean("trash");
		Long weight = res.getLong("weight");
		report = new Report(id, name, description, source, xmlFile, trash, weight);
	    }
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
	}
    }

    /**
     * Recover the body of the save studies. If this data is already in
     * parameters_list, then concatenates the new value. Note: in the
     * reportParameters value field include other value for dateStart and
     * dateEnd, they are specific values of the log publication period.
     */
    private void loadReportParameters() {
	// These lines run before the try block, so a null dateStart or dateEnd throws out of this
	// method to subTaskLoadDataBase.
	reportParameters = new HashMap<String, String>();
	// Milliseconds are divided down to whole seconds, for example 1500000 ms becomes "1500".
	reportParameters.put("dateStart", "" + (dateStart.getTime() / 1000));
	reportParameters.put("dateEnd", "" + (dateEnd.getTime() / 1000));
	Connection connection = ConnectionPool.INSTANCE
					      .getCentreonConnection("centreon-db-server");
	try {
	    String request = IQuery.QUERY_SELECT_TASK_PARAMETERS + getJobId() + ";";
	    try (Statement st = connection.createStatement(); ResultSet res = st.executeQuery(request)) {
		while (res.next()) {
		    String name = res.getString("name");
		    String value = res.getString("value");

		    // A task parameter named like an existing key is appended. For example, a "dateStart"
		    // row with value 50 turns "1500" into "1500,50", and two "hosts" rows 1 and 2 give
		    // "1,2".
		    if (this.reportParameters.containsKey(name)) {
			String oldValue = this.reportParameters.get(name);
			oldValue += "," + value;
			this.reportParameters.put(name, oldValue);
		    } else {
			this.reportParameters.put(name, value);
		    }
		}
	    }
	} catch (SQLException e) {
	    logger.error("", e);
	} catch (Exception e) {
	    logger.error("", e);
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection,
							      "centreon-db-server");
	}

    }

    /**
     * Deletes depth-first, because a directory can only be deleted once it is empty. Failures to
     * delete are ignored.
     */
    private void removeFile(File file) {
	if (file.isDirectory()) {
	    for (File child : file.listFiles()) {
		removeFile(child);
	    }
	}
	file.delete();
    }

    /**
     * Set the color theme
     */
    private void setReportColorTheme() {
	// An absent theme, or "default" in any letter case, is replaced by the configured default
	// theme. Any other value is kept as given.
	if (this.reportParameters.containsKey("theme")) {
	    String value = this.reportParameters.get("theme");
	    if (value.equalsIgnoreCase("default")) {
		this.reportParameters.put("theme", BIOption.INSTANCE
						       .getProperty("report.default.color.theme"));
	    }
	} else {
	    this.reportParameters.put("theme", BIOption.INSTANCE
						   .getProperty("report.default.color.theme"));
	}
    }

    /**
     * sub job archive
     */
    private boolean subTaskArchive() {
	// Sets the publication date that is stored in the archive row and used later to restamp the
	// output file names.
	datePublicationStart = new java.util.Date();
	Connection connection = ConnectionPool.INSTANCE
					      .getCentreonConnection("centreon-db-server");
	try {
	    try (PreparedStatement ps = connection.prepareStatement(IQuery.QUERY_ARCHIVE_TASK, Statement.RETURN_GENERATED_KEYS)) {
		ps.setLong(1, getJobId());
		// The placeholders are filled in query order: job id, publication time in epoch seconds,
		// period start, period end.
		ps.setInt(2, (int) (getDatePublicationStart().getTime() / 1000));
		ps.setDate(3, dateStart);
		ps.setDate(4, dateEnd);
		ps.execute();
		try (ResultSet rs = ps.getGeneratedKeys()) {
		    if (rs != null && rs.next()) {
			archiveId = rs.getLong(1);
		    }
		}
	    }
	} catch (Exception e) {
	    logger.error("", e);
	    return false;
	} finally {
	    ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
	}
	return true;
    }

    /**
     * sub job prepare
     */
    private boolean subTaskCreateWorkspace() {
	// TEMPORARY FOLDER PREPARATION :
	try {
	    // The folder is <cbis_tmp_path>/<jobId>_<millis>/, so two runs of the same job get
	    // separate workspaces unless they start in the same millisecond.
	    workspaceDir = new File(
				    Configuration.INSTANCE.getProperty("cbis_tmp_path")
				    + "/" + getJobId() + "_" + new java.util.Date().getTime() + "/");
	    workspaceDir.mkdirs();
	    workPath = workspaceDir.getAbsolutePath() + "/";
	    renderPath = this.workPath + "output/";
	    renderDir = new File(renderPath);
	    renderDir.mkdirs();
	    // The output folder lies inside the workspace, so this one check covers both mkdirs calls.
	    if (!renderDir.isDirectory()) {
		throw new IOException("Cannot create " + renderPath);
	    }
	} catch (Exception e) {
	    logger.error("", e);
	    return false;
	}
	// Each job gets its own engine, which subTaskDestroyWorkspace destroys.
	engine = BirtEngineFactory.getInstance().getNewEngine();
	String logFileName = getFileFormat(getJobName(), getDateScheduling(),
					   "log");
	// The log file is named with the scheduling stamp and placed in the output folder, so the
	// rename step restamps it together with the report outputs.
	logFile = new File(renderPath + "/" + logFileName);
	// The job log appender writes this thread's log lines to that file.
	ThreadContext.put("jobLogFile", logFile.getAbsolutePath());
	return (true);
    }

    /**
     * sub job destroy
     */
    private boolean subTaskDestroyWorkspace() {
	// Deletes the whole workspace tree, including rendered outputs and logos, and destroys the
	// engine. It always reports success.
	removeFile(workspaceDir);
	engine.destroy();
	return (true);
    }

    /**
     * sub job load
     */
    private boolean subTaskLoadDataBase() {
	boolean rc = true;

	// The order matters: parameters must be loaded before the theme and the object relations,
	// which write into the same map. Logos need the workspace path. Each loader catches and logs
	// its own errors, so this step fails only on an exception that escapes them, such as one
	// thrown before a loader's try block or by setReportColorTheme.
	try {
	    // Load the report data
	    loadReport();
	    // Load the report parameters
	    loadReportParameters();
	    setReportColorTheme();
	    // Associated hosts and services
	    loadObjectRelation();
	    // Load the logos
	    loadLogos();
	    // Load the languages
	    loadLocale();
	    // Load the output formats of generation
	    loadOutput();
	} catch (Exception e) {
	    logger.error("", e);
	    rc = false;
	}
	return (rc);
    }

    /**
     * sub job notify
     */
    private boolean subTaskNotify() {
	boolean rc = true;
	try {
	    // A new notifier is created on each call, and it reads the job's state through this.
	    jobReportNotify = new JobReportNotify(this);
	    rc = jobReportNotify.execute();
	} catch (Exception e) {
	    logger.error("", e);
	    rc = false;
	}
	return (rc);
    }

    /**
     * sub job publish
     */
    private boolean subTaskPublish() {
	// Files are renamed first, so the publishers see names stamped with the publication date.
	subTaskRenameFileTimestamp();
	jobReportPublish = new JobReportPublish(this, PublisherFactory.getInstance());
	int rc = jobReportPublish.execute();
	// Only FAILED fails this step. Any other value counts as success.
	if (rc == JobReportPublish.FAILED) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * rename timestamp for files
     */
    private boolean subTaskRenameFileTimestamp() {
	// Only the top-level entries are renamed. A folder gets its name changed, but its contents
	// keep theirs. The stamp is used as a regex, and it holds only digits and an underscore. For
	// example, "sales_<scheduled>_pdf.pdf" becomes "sales_<published>_pdf.pdf". A failed rename is
	// not detected, and the method always returns true.
	for (File file : renderDir.listFiles()) {
	    String oldFileName = null;
	    String newFileName = null;
	    try {
		oldFileName = file.getCanonicalPath();
		// The shared formatter is used under the lock of the synchronized helpers.
		synchronized (JobReport.class) {
		    newFileName = oldFileName.replaceFirst(format.format(getDateScheduling()),
							   format.format(getDatePublicationStart()));
		}
		File newFile = new File(newFileName);
		file.renameTo(newFile);
	    } catch (IOException e) {
		logger.error("Can't rename file from " + oldFileName + " to "
			     + newFileName + " for job " + jobName, e);
	    }
	}
	return true;
    }

    /**
     * sub job run
     */
    private boolean subTaskRun() {
	boolean rc = true;
	try {
	    // Assigned before execute() starts, so cancelJob on another thread can reach the run while
	    // it is working.
	    jobReportRun = new JobReportRun(this);
	    rc = jobReportRun.execute(locale, outputFormat);
	} catch (Exception e) {
	    logger.error("Failed during PREPARE step for job " + jobName, e);
	    rc = false;
	}
	return (rc);
    }
}

/*
 * Publishes one job report's rendered folder to each destination configured for the job. The
 * constructor derives date and job placeholders from the publication start date. execute calls
 * loadPublish, which reads publication rows from the database, expands placeholders in each
 * subdirectory and asks the factory for one publisher per row. Each publisher is then connected,
 * given the render folder's contents and disconnected in turn. A failure raises the overall status
 * to WARNING, or to FAILED for a default-rule publisher.
 */
package com.garrerel.cbis.job.publish.impl;

import com.ibm.icu.util.Calendar;
import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.publish.IJobReportPublish;
import com.garrerel.cbis.job.publish.IPublisher;
import com.garrerel.cbis.job.publish.IPublisherFactory;
import com.garrerel.cbis.job.publish.PublisherType;
import com.garrerel.cbis.job.run.impl.open.JobReportRun;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobReportPublish implements IJobReportPublish {

	private final static Logger logger = LogManager.getLogger(JobReportRun.class);

	/**
	 * Binds the job id as the single query parameter; the caller's try-with-resources closes the
	 * statement.
	 */
	private static PreparedStatement createPreparedStatement(Connection conn, Long generationId) throws SQLException {
		final PreparedStatement ps = conn.prepareStatement(IQuery.QUERY_PUBLICATION_TASK);

		ps.setLong(1, generationId);

		return ps;
	}

	/**
	 * Status codes returned by execute, in rising severity.
	 */
	private final static int OK = 0;
	private final static int WARNING = 1;
	public final static int FAILED = 2;

	private JobReport jobReport = null;

	private List<IPublisher> publishers = null;

	private String constDATE = null;
	private String constDATETIME = null;
	private String constDAY = null;
	private String constMONTH = null;
	private String constYEAR = null;
	private String constJOBNAME = null;
	private String constPERIODICITY = null;
	String constPUBLISHERNAME = null;
	private String constREPORTMODELNAME = null;

	/**
	 * Empty, so files land directly in each publisher's complete root path.
	 */
	private final String copyPath = "";
	private final IPublisherFactory publisherFactory;

	public JobReportPublish(JobReport jobReport, IPublisherFactory publisherFactory) {
		this.publisherFactory = publisherFactory;
		this.jobReport = jobReport;

		final Date date = jobReport.getDatePublicationStart();
		final Calendar cal = Calendar.getInstance();

		// Calendar.MONTH is zero-based, hence the +1; each part is zero-padded, so month index 2
		// becomes "03" and day 5 becomes "05". DATE reads yyyyMMdd and DATETIME appends HHmm.
		cal.setTime(date);
		final int year = cal.get(Calendar.YEAR);
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DATE);
		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		final int minute = cal.get(Calendar.MINUTE);

		constDATE = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);
		constDATETIME = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day) + String.format("%02d", hour) + String.format("%02d", minute);
		constDAY = String.format("%02d", day);
		constMONTH = String.format("%02d", month);
		constYEAR = String.format("%04d", year);
		constJOBNAME = this.jobReport.getJobName();
		constPERIODICITY = this.jobReport.getTaskPeriod();
		constREPORTMODELNAME = this.jobReport.getReport().getName();
	}

	@Override
	public int execute() {
		// Once FAILED is reached, the remaining publishers are skipped. A WARNING is never reset
		// to OK. With no publications to apply, the result is OK; if they cannot be loaded, FAILED.
		int returnState = OK;

		if (!loadPublish()) {
			return FAILED;
		}

		// The FAILED check sits at the top of the loop, so the failing publisher is still
		// disconnected before the remaining ones are skipped.
		for (final IPublisher publisher : publishers) {
			if (returnState == FAILED) {
				return FAILED;
			}

			try {
				if (publisher.connect()) {
					if (!publisher.copyContentsTo(jobReport.getRenderDir(), copyPath)) {
						returnState = publisher.isDefaultRule() ? FAILED : WARNING;
					}
				} else {
					returnState = publisher.isDefaultRule() ? FAILED : WARNING;
				}
			} catch (final Exception e) {
				returnState = publisher.isDefaultRule() ? FAILED : WARNING;
				logger.error("", e);
			} finally {
				// Runs after success, failure and exceptions alike; its result is ignored.
				publisher.disconnect();
			}
		}

		// Reached only on normal completion; loadPublish builds a new list on the next call in any
		// case.
		publishers.clear();

		return returnState;
	}

	private String convertSubDirectory(String subDirectory) {
		return subDirectory.replace("@PUBLICATIONDATE@", constDATE)
							.replace("@PUBLICATIONDATETIME@", constDATETIME)
							.replace("@DAY@", constDAY)
							.replace("@MONTH@", constMONTH)
							.replace("@YEAR@", constYEAR)
							.replace("@JOBNAME@", constJOBNAME)
							.replace("@PERIODICITY@", constPERIODICITY)
							.replace("@REPORTMODELNAME@", constREPORTMODELNAME);
	}

	private boolean loadPublish() {
		publishers = new LinkedList<IPublisher>();
		// The borrowed connection goes back to the pool in the finally block, whether the query
		// succeeds or not.
		final Connection connection = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");

		try (PreparedStatement ps = createPreparedStatement(connection, jobReport.getJobId());
				ResultSet res = ps.executeQuery();) {
			while (res.next()) {
				final Properties conf = new Properties();

				// Properties rejects null values, so a null text column throws and makes the whole
				// load return false.
				final long publicationId = res.getLong("publication_id");
				final int publicationType = res.getInt("publication_type");
				final String publicationName = res.getString("publication_name");
				final String publicationDescription = res.getString("publication_description");
				final String rootDirectory = res.getString("root_directory");
				String subDirectory = res.getString("sub_directory");
				final boolean isDefaultRule = res.getBoolean("is_default");
				final boolean isPublishLog = res.getBoolean("publish_job_log");

				subDirectory = convertSubDirectory(subDirectory);

				conf.setProperty(IPublisher.PUBLICATION_ID, String.valueOf(publicationId));
				conf.setProperty(IPublisher.PUBLICATION_NAME, publicationName);
				conf.setProperty(IPublisher.PUBLICATION_TYPE, String.valueOf(publicationType));
				conf.setProperty(IPublisher.PUBLICATION_DESCRIPTION, publicationDescription);
				conf.setProperty(IPublisher.ROOT_DIRECTORY, rootDirectory);
				conf.setProperty(IPublisher.SUB_DIRECTORY, subDirectory);
				conf.setProperty(IPublisher.IS_DEFAULT_RULE, String.valueOf(isDefaultRule));
				conf.setProperty(IPublisher.PUBLISH_LOG, String.valueOf(isPublishLog));
				conf.setProperty(IPublisher.JOB_NAME, jobReport.getJobName());
				conf.setProperty(IPublisher.JOB_ID, String.valueOf(jobReport.getJobId()));
				conf.setProperty(IPublisher.ARCHIVE_ID, String.valueOf(jobReport.getArchiveId()));
				// Example: root "share" and expanded subdirectory "reports" give "share/reports".
				conf.setProperty(IPublisher.COMPLETE_ROOT_PATH, rootDirectory + "/" + subDirectory);
				conf.setProperty(IPublisher.TASK_ID, String.valueOf(jobReport.getJobId()));
				conf.setProperty(IPublisher.REPORT_NAME, jobReport.getReport().getName());

				// Type ids with no matching constant become UNKNOWN before reaching the factory.
				final PublisherType publisherType = PublisherType.fromId(publicationType);


				this.publishers.add(publisherFactory.createPublisher(publisherType, conf));
			}
			ps.close();
		} catch (final SQLException e) {
			logger.error("", e);
			return false;
		} catch (final Exception e) {
			logger.error("", e);
			return false;
		} finally {
			ConnectionPool.INSTANCE.recycleCentreonConnection(connection, "centreon-db-server");
		}
		return true;
	}
}

package com.garrerel.cbis.job.notify.impl;

import com.garrerel.cbis.IQuery;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.ACLMailDB;
import com.garrerel.cbis.job.ACLMailDBRequest;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.mail.FileUrlUtils;
import com.garrerel.cbis.job.mail.IMail;
import com.garrerel.cbis.job.mail.IMailFactory;
import com.garrerel.cbis.job.mail.MailContact;
import com.garrerel.cbis.job.mail.MailFactory;
import com.garrerel.cbis.job.notify.IJobReportNotify;
import com.garrerel.cbis.utility.PropertiesConverter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class use to notify users by mail.
 * If a user is administrator, the notification will be with links,
 * otherwise (s)he will receive only attached logs.
 * 
 * Properties use for the notification are loaded from Centreon (mod_bi_options):
 *   - mail.contactgroup: the contact group to notify
 *   - mail.enable: is notifications are enabled?
 */
public class JobReportNotify implements IJobReportNotify {
	/**
	 * Class logger
	 */
	private static final Logger logger = LogManager.getLogger(JobReportNotify.class);
	
	/**
	 * Enable the notification or not.
	 * 0: Disable
	 * 1: Enable for the job
	 * 2: Use the general configuration (mail.enable)
	 */
	private int enableNotification = 1;
	
	/**
	 * Job report containing information on the job.
	 */
	private JobReport jobReport = null;
	
	/**
	 * Factory for mail.
	 */
	protected IMailFactory factory = null;
	
	/**
	 * Mail sender
	 */
	private String from = null;
	
	/**
	 * Mail title, used when we use the default mail.
	 */
	private String mailTitle = null;
	
	/**
	 * Mail body, used when we use the default mail.
	 */
	private String mailBody = null;
	
	/**
	 * Mail footer, used when we use the default mail.
	 */
	private String mailFooter = null;
	
	/**
	 * Properties of the mail contact from Centreon.
	 */
	protected Properties mailProperties = null;
	
	/**
	 * List of contacts to notify.
	 */
	private Collection<MailContact> contacts;
	
	public JobReportNotify(JobReport jobReport) throws Exception {
		this.jobReport = jobReport;
	}
	
	/**
	 * Method use to add the logs attached to the mail.
	 * 
	 * @param mail	Mail use for attach files.
	 * @param jobReport	JobReport which contains information for attach logs.
	 * @throws IOException 
	 * @throws MessagingException 
	 */
	protected void addAttachementToMail(IMail mail, JobReport jobReport) throws IOException, MessagingException {
		for (File file : jobReport.getRenderDir().listFiles()) {
			if (file.getName().endsWith(".log")) {
				mail.addAttachement(file);
			}
		}
	}

	/**
	 * Use to create the links in the body mail for the attached files.
	 * 
	 * @param jobReport	JobReport use for information to download rendered files.
	 * @param contact	MailContact use to redirect on the good Centreon account.
	 * @param body	Body send by mail.
	 * @return Body with url in body.
	 */
	protected String addFilesLinksToBody(JobReport jobReport, MailContact contact, String body) {
		final String serverProtocol		= mailProperties.getProperty("mail.url.protocol", "http");
		final String serverHost			= mailProperties.getProperty("mail.url.host", "localhost");
		final String centreonPath		= mailProperties.getProperty("mail.url.centreon", "/centreon/");
		
    	for (File file : jobReport.getRenderDir().listFiles()) {
    		body += FileUrlUtils.createUrl(	contact, file, file.length(), 
											jobReport.getArchiveId(),
											serverProtocol, serverHost, centreonPath, this.jobReport.getJobName());
    	}			

    	return body;
	}
	
	@Override
	public boolean execute() throws Exception {
		// Load mail properties
		loadMailProperties(ConnectionPool.INSTANCE);
		
		// If mails are disabled, stop process
		if (enableNotification == 0) {
			logger.info("Notifications are disabled for job {}", this.jobReport.getJobName());
			return true;
		}
		else if (enableNotification == 1) {// Mail enabled for the job.
			logger.info("Notifications are enabled for job {}", this.jobReport.getJobName());
		}
		else if (enableNotification == 2) {
			// Check is mail enabled, if enabled, process.
			if (this.mailProperties.getProperty("mail.enable", "true").equalsIgnoreCase("false")) {
				logger.info("Notifications are disabled in general configuration for job {}", this.jobReport.getJobName());
				return true;
			}
			logger.info("Notifications are enabled in general configuration for job {}", this.jobReport.getJobName());
		}
		
		// Load mail contacts
		loadNotificationContact();
		
		// If no users to notify, stop
		if (contacts.size() == 0) {
			return true;
		}
		
		this.factory = loadFactory();
		
		try {
			List<MailContact> listUser		= new ArrayList<MailContact>();
			List<MailContact> listAdmin		= new ArrayList<MailContact>();

			// For each user in mail list, we will check its rights. If it's an admin
			// we send with link else we send without link.
			for (MailContact contact : this.contacts) {
				if (contact.isAdmin()) {
					listAdmin.add(contact);
				}
				else {
					listUser.add(contact);
				}
			}
			
			// If there is admins
			if (listAdmin.size() > 0) {
				mailWithLink(listAdmin);
			}
			// If there is users
			if (listUser.size() > 0) {
				mailWithoutLink(listUser);
			}
			return true;
		} catch (Exception e) {
			logger.error("Error during notification for job " + jobReport.getJobName(), e);
			return false;
		}
	}
	
	/**
	 * Load the properties for the mail from the database.
	 * 
	 * @param connectionPool	Connection pool use to get the database connection.
	 * @return Properties from the database.
	 */
	protected Properties getPropertiesFromDb(ConnectionPool connectionPool) {
		Properties prop = new Properties();
		Connection conn = null;
		
		try {
			 conn = connectionPool.getCentreonConnection("centreon-db-server");
			
			Statement st = conn.createStatement();
			//We take all the options for mail
			ResultSet res = st.executeQuery(IQuery.QUERY_OPTION_MAIL_NOTIFICATION);
			while (res.next()) {
				prop.put(res.getString("opt_key"), res.getString("opt_value"));
			}
			res = st.executeQuery(IQuery.QUERY_MAIL_ENABLE + this.jobReport.getJobId());
			while (res.next()) {
				prop.put("enable_notification", res.getString("enable_notification"));
			}
			st.close();
			connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
		} catch (Exception e) {
			logger.error("Could not load mail properties for job " + this.jobReport.getJobName(), e);
			connectionPool.destroyConnection(conn);
		}
		
		return prop;
	}
	
	/**
	 * Create the factory for mail like Centreon.
	 * If a parameter is missing, we take the default
	 * value in parameter.
	 * 
	 * @return The default factory
	 * @throws Exception
	 */
	protected IMailFactory loadFactory() throws Exception {
		this.factory = new MailFactory(mailProperties);
		
		this.from			= PropertiesConverter.getPropertyString(mailProperties, "mail.from", "server@server");
		this.mailTitle		= PropertiesConverter.getPropertyString(mailProperties, "mail.default.title", "Notification Centreon-BI");
		this.mailBody		= PropertiesConverter.getPropertyString(mailProperties, "mail.default.body", "This a notification for completed report. Log attached");
		this.mailFooter		= PropertiesConverter.getPropertyString(mailProperties, "mail.default.footer", "");
		
		return factory;
	}
	
	/**
	 * Load properties from database.
	 * @param connectionPool	Connection pool use to get a connection to the database.
	 */
	protected void loadMailProperties(ConnectionPool connectionPool) {
		// Load mail properties
		this.mailProperties = getPropertiesFromDb(connectionPool);
		this.enableNotification = Integer.parseInt(this.mailProperties.getProperty("enable_notification", "0"));
	}
	
	/**
	 * Load the contacts to notify in the database.
	 */
	private void loadNotificationContact() {
		// We take the contact group from the parameters, and query the database
		String contactGroup				= PropertiesConverter.getPropertyString(mailProperties, "mail.contactgroup", "");
		String[] contactGroupTab		= contactGroup.split(",");
		
		if (contactGroupTab.length == 0) {
			logger.debug("No user to notify for job {}", this.jobReport.getJobName());
			return ;
		}
		ACLMailDBRequest dbRequest		= new ACLMailDBRequest(ConnectionPool.INSTANCE);
		ACLMailDB acl					= new ACLMailDB(this.jobReport.getJobId(), contactGroupTab, dbRequest);
		this.contacts					= acl.load().values();
	}

	/**
	 * Send a set in parameters with links, so the admin.
	 * @param list
	 * @throws MessagingException 
	 */
	protected void mailWithLink(List<MailContact> list) throws MessagingException {
		for (MailContact contact : list) {
			IMail mail = this.factory.getMail();
			mail.setSentFrom(from);
			
			String body = mailBody + "\n\n";
			body = addFilesLinksToBody(this.jobReport, contact, body);
			
			if (jobReport.isJobFinished()) {
				mail.setMailTitle("[Job Finished] "+mailTitle);
			} else {
				mail.setMailTitle("[Job Failed] "+mailTitle);
			}
			mail.setMailBody(body);
			mail.setMailFooter("\n\n"+mailFooter);
			mail.setSentTo(contact.getEmail());
			mail.run();
		}
	}

	/**
	 * Mail with no links in the body of the mail, so by attached log.
	 * @throws IOException 
	 * @throws MessagingException 
	 */
	protected void mailWithoutLink(List<MailContact> list) throws IOException, MessagingException {
		IMail mail = this.factory.getMail();
		// We add log attached
		addAttachementToMail(mail, jobReport);
		
		List<String> mails = new LinkedList<String>();
		for (MailContact contact : list) {
			mails.add(contact.getEmail());
		}
		
		mail.setSentFrom(from);
		mail.setSentBcc(mails);
		if (jobReport.isJobFinished()) {
			mail.setMailTitle("[Job Finished] "+mailTitle);
		} else {
			mail.setMailTitle("[Job Failed] "+mailTitle);
		}
		mail.setMailBody(mailBody);
		mail.setMailFooter(mailFooter);
		mail.run();		
	}

}

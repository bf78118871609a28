/*
 * Sends a test e-mail built from the supplied properties to check notification settings. run first
 * calls loadFactory, which creates the MailFactory and derives the title, body and footer with
 * defaults. It then sets the recipient and sender on one mail, writes a small text attachment to
 * the temporary path, sends the mail, deletes the file and records the outcome. Invalid addresses
 * and rejected credentials set failed states with fixed messages, and any other exception sets a
 * failed state with its own message.
 */
package com.garrerel.cbis.communicator.runnable.task;

import com.garrerel.cbis.communicator.runnable.OperationState;
import com.garrerel.cbis.communicator.runnable.StatefulRunnable;
import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.job.mail.IMail;
import com.garrerel.cbis.job.mail.MailFactory;
import com.garrerel.cbis.utility.PropertiesConverter;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestNotificationRunnable extends StatefulRunnable {

	private final static Logger logger = LogManager.getLogger(TestNotificationRunnable.class);
	
	Properties properties = null;
	MailFactory factory = null;
	
	private String mailTitle = null;
	private String mailBody = null;
	private String mailFooter = null;
	private String serverProtocol = null;
	private String serverHost = null;
	private String centreonPath = null;
	
	public TestNotificationRunnable(Properties properties) {
		this.properties = properties;
	}
	
	public void loadFactory() throws Exception {
		factory = new MailFactory(properties);
		serverProtocol = PropertiesConverter.getPropertyString(properties, "mail.url.protocol", "http");
		// Only "1", in any case, selects https; any other value, including the default "http",
		// gives http.
		if (serverProtocol.equalsIgnoreCase("1")) {
			serverProtocol = "https";
		} else {
			serverProtocol = "http";
		}
		serverHost = PropertiesConverter.getPropertyString(properties, "mail.url.host", "default");
		centreonPath = PropertiesConverter.getPropertyString(properties, "mail.url.centreon", "/centreon/");
		
		String defaultMailBody = "This is a test of Centreon-BI notification";
		defaultMailBody += "\n\n";
		// Protocol, "://", host and path are joined directly, so the configured path needs its
		// leading slash.
		defaultMailBody += serverProtocol+"://"+serverHost+centreonPath;
		mailTitle = PropertiesConverter.getPropertyString(properties, "mail.default.title", "Centreon-BI notification test");
		mailBody = PropertiesConverter.getPropertyString(properties, "mail.default.body", defaultMailBody);
		mailFooter = PropertiesConverter.getPropertyString(properties, "mail.default.footer", "This is the footer of Centreon-BI notification test");
	}
	@Override
	public void run() {
		
		try {
			loadFactory();
			IMail mail = factory.getMail();
			mail.setMailTitle(mailTitle);
			mail.setMailBody(mailBody);
			mail.setMailFooter(mailFooter);
			try {
				// Only the single mail.to value is used; a bad address ends run early with a
				// failed state.
				mail.setSentTo(new String[] {properties.getProperty("mail.to")});
			} catch (AddressException e) {
				logger.error("Mail to : Invalid mail address", e);
				state = new OperationState(false, "Mail to : Invalid mail address");
				return;
			}
			try {
				mail.setSentFrom(properties.getProperty("mail.from"));
			} catch (AddressException e) {
				logger.error("Mail from : Invalid mail address", e);
				state = new OperationState(false, "Mail from : Invalid mail address");
				return;
			}
			
			File testFile = new File(Configuration.INSTANCE.getProperty("cbis_tmp_path") + "/attachment-test.txt");

			// Create the test file
			try {
				// A failure to write the file is only logged; the attachment is still added and
				// the mail is still sent.
				FileWriter fw = new FileWriter(testFile);

				fw.write("This is a test file for Centreon BI e-mail notification option");

				fw.flush();
				fw.close();
			} catch (Exception e) {
				logger.warn("[Publication] Cannot create test file", e);
			}
			
			mail.addAttachement(testFile);
			// An AuthenticationFailedException raised inside this try block is reported as
			// "Invalid credential" rather than with its own message.
			mail.run();
			// The file is deleted only after the send returns normally.
			testFile.delete();

			state = new OperationState(true, "Test OK");
		} catch (AuthenticationFailedException e) {
			logger.error("Invalid credential", e);
			state = new OperationState(false, "Invalid credential");
		} catch (Exception e) {
			state = new OperationState(false, e.getMessage());
			logger.error("", e);
		}
	}

}

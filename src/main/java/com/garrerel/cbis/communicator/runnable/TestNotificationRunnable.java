/*
 * Sends one test e-mail built from a Properties set and records the outcome as an OperationState,
 * which the caller reads through getState. run first calls loadFactory, which builds the mail
 * factory and resolves the title, body, footer and link parts from the properties, with defaults.
 * run then fills the mail, sets the recipient and sender, attaches a freshly written temporary
 * text file, sends the mail and deletes the file. An invalid address ends the run early with a
 * failure state, and credential and other errors are also caught and turned into failure states.
 */
package com.garrerel.cbis.communicator.runnable;

import com.garrerel.cbis.Main;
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

/**
 * Class for manual test of notification
 */
public class TestNotificationRunnable extends StatefulRunnable{
  
  /**
   * Class logger
   */
  private final static Logger logger 	= LogManager.getLogger(Main.class);
  
  /**
   * Properties jobs
   */
  Properties properties = null;
  
  /**
   * Mail factory
   */
  MailFactory factory = null;
  
  /**
   * Email subject
   */
  private String mailTitle = null;

  /**
   * Email body
   */
  private String mailBody = null;

  /**
   * Email footer
   */
  private String mailFooter = null;

  /**
   * Protocol to access web
   */
  private String serverProtocol = null;
  
  /**
   * Host to access web
   */
  private String serverHost	= null;

  /**
   * Path to access web
   */
  private String centreonPath	= null;
  
  /**
   * ClassTest
   * @param properties
   */
  public TestNotificationRunnable(Properties properties){
  	this.properties = properties;
  }
  
  /**
   * load the factory
   * @throws Exception 
   */
	public void loadFactory() throws Exception{
		
		factory = new MailFactory(this.properties);
    
    // Only the value "1" selects https; any other value, including the "http" default, becomes
    // http.
    serverProtocol = PropertiesConverter.getPropertyString(this.properties, "mail.url.protocol", "http");
    if(serverProtocol.equalsIgnoreCase("1")) {
      serverProtocol = "https";
    } else {
      serverProtocol = "http";
    }
    serverHost = PropertiesConverter.getPropertyString(this.properties, "mail.url.host", "default");
    centreonPath = PropertiesConverter.getPropertyString(this.properties, "mail.url.centreon", "/centreon/");
    
    String defaultMailBody = "This is a test of Centreon-BI notification";
    defaultMailBody += "\n\n";
    defaultMailBody += serverProtocol+"://"+serverHost+centreonPath;

    mailTitle = PropertiesConverter.getPropertyString(this.properties, "mail.default.title", "Centreon-BI notification test");
    mailBody = PropertiesConverter.getPropertyString(this.properties, "mail.default.body", defaultMailBody);
    mailFooter = PropertiesConverter.getPropertyString(this.properties, "mail.default.footer", "This is the footer of Centreon-BI notification test");

  }

  @Override
  public void run(){
  	
  	try {
  		
  		//Load the factory
  		this.loadFactory();
    
    	//create the mail
  		IMail mail = factory.getMail();
			
			//Set the mail information
			mail.setMailTitle(this.mailTitle);
			mail.setMailBody(this.mailBody);
			mail.setMailFooter(this.mailFooter);
			
			// Each address is set in its own try so that the failure state names which of the two
			// addresses was rejected.
			try {
				mail.setSentTo(new String[]{properties.getProperty("mail.to")});
			} catch (AddressException e) {
				logger.error("Mail to : Invalid mail address",e);
				state = new OperationState(false, "Mail to : Invalid mail address");
				return;
			}
			
			try {
				mail.setSentFrom(properties.getProperty("mail.from"));
			} catch (AddressException e) {
				logger.error("Mail from : Invalid mail address",e);
				state = new OperationState(false, "Mail from : Invalid mail address");
				return;
			}		
			
			//Add an attachment		
			File testFile	= new File(Configuration.INSTANCE.getProperty("cbis_tmp_path")+"/attachment-test.txt");
			// A write failure here is only logged as a warning; the file is still attached and the
			// send is still attempted.
			try {
				FileWriter fw = new FileWriter(testFile);
				fw.write("This is a test file for Centreon BI e-mail notification option");
				fw.flush(); 
				fw.close();
			} catch (Exception e) {
				logger.warn("[Publication] Cannot create test file",e);
			}
			mail.addAttachement(testFile);
			
			//Run the mail
			mail.run();
			// The temporary file is removed only after a send that returns normally; if sending
			// throws, the catch blocks below leave it in place.
			testFile.delete();
			state = new OperationState(true, "Test OK");

  		} 
  		catch (AuthenticationFailedException e) {
			// Authentication failures get their own message. This catch must stay ahead of the
			// generic Exception catch, or it would be unreachable and compilation would fail.
			logger.error("Invalid credential",e);
			state = new OperationState(false, "Invalid credential");
		}
		catch (Exception e) {
			// Any other failure, including one thrown from loadFactory, puts the exception's own
			// message into the state.
			state = new OperationState(false, e.getMessage());
			logger.error("",e);
		}
  }
}

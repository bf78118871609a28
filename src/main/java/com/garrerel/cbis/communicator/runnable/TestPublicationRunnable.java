/*
 * Checks a publication target end to end by publishing a small temporary file and reporting the
 * result through the inherited state. The constructor expands placeholders in the sub directory
 * with test values. run writes a test file into a temporary origin folder, adds test settings to
 * the given Properties and creates a publisher through the factory. It then connects, copies the
 * folder, deletes the copied file remotely and disconnects. Any error message the publisher
 * reports after that sequence makes the state a failure, and the local file and folder are removed
 * at the end.
 */
package com.garrerel.cbis.communicator.runnable;

import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.job.publish.IPublisher;
import com.garrerel.cbis.job.publish.PublisherType;
import com.garrerel.cbis.job.publish.impl.PublisherFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for manual test of publication
 */
public class TestPublicationRunnable extends StatefulRunnable{
  
  /**
   * Class logger
   */
  private final static Logger logger 		= LogManager.getLogger(TestPublicationRunnable.class);

  /**
   * Publication type
   */
  private PublisherType type	= PublisherType.UNKNOWN;
  
  /**
   * Publication Id
   */
  private int publicationId	= -1;
  
  /**
   * Publication root directory
   */
  String rootPath = null;
  
  /**
   * Publication sub directory
   */
  String subPath = null;
  
  /**
   * Publications properties
   */
  Properties params = null;
  
  /**
   * Publication type and properties
   * @param type
   * @param rootPath
   * @param subPath
   * @param params
   * @param publicationId
   */
  public TestPublicationRunnable(PublisherType type, String rootPath, String subPath, Properties params, int publicationId){
  	this.type 		= type;
  	this.rootPath = rootPath;
  	// Placeholders are expanded once, at construction, so the date and time values reflect when
  	// the runnable was created rather than when it runs.
  	this.subPath	= this.convertSubDirectory(subPath);
  	this.params		= params;
  	this.publicationId = publicationId;
  }
  
  @Override
  public void run(){
  	
  	IPublisher publisher = null;
  	
  	//Create test origin Folder
  	File testOriginFolder	= new File(Configuration.INSTANCE.getProperty("cbis_tmp_path")+"/CBIStestOriginFolder");
  	// The result of mkdirs is not checked; if the folder cannot be created, the write below fails
  	// and the run ends with a failure state.
  	testOriginFolder.mkdirs();
  	
  	//Create test file
		File testFile	= new File(Configuration.INSTANCE.getProperty("cbis_tmp_path")+"/CBIStestOriginFolder//attachment-test.txt");
		try {
			FileWriter fw = new FileWriter(testFile);
			fw.write("This is a test file for Centreon BI publication option");
			fw.flush(); 
			fw.close();
		}
		catch (Exception e) {
			logger.warn("[Publication] Cannot create test file",e);
			state = new OperationState(false, "Cannot create test file");
			return;
		}
		try {
			// The write above has already created the file, so this call only affects the outcome
			// if it throws an IOException, which ends the run with a failure state.
			testFile.createNewFile();
		} catch (IOException e) {
			logger.error("Cannot create test file",e);
			state = new OperationState(false, "Cannot create test file");
			return;
		}
  	
  	//Add some parameters
  	params.setProperty("publication_name", "PublicationTest");
		// These settings are written into the Properties object passed to the constructor, so the
		// caller's object keeps them after the run. For example, root "/data" and sub directory
		// "out" give complete_root_path "/data/out".
		params.setProperty("report_name", "ReportTest");
		params.setProperty("root_directory", rootPath);
		params.setProperty("complete_root_path", rootPath+"/"+subPath);
		params.setProperty("sub_directory", subPath);
		params.setProperty("is_default_rule", "true");
		params.setProperty("publish_log", "false");
  	// Mail publishers also get an attachment limit, an empty task name, and task and archive ids
  	// of -1; Dropbox publishers instead get the publication id.
  	if (type == PublisherType.MAIL){
  		params.setProperty("publish.smtp.attachement.max", "2048");
  		params.setProperty("task_name", "");
			params.setProperty("archive_id", "-1");
			params.setProperty("task_id", "-1");
  	}
  	if (type == PublisherType.DROPBOX){
  		params.setProperty("publication_id", String.valueOf(publicationId));
  	}
  	  	
  	//create the publisher
  	publisher = PublisherFactory.getInstance().createPublisher(type, params);
  	// The remote copy of the test file is deleted only when the copy succeeds. The error message
  	// is read after disconnect, and any non-empty message marks the test as failed even when the
  	// copy returned true.
  	if(publisher.connect()){
  		if(publisher.copyContentsTo(testOriginFolder,"")){
  			publisher.deleteFile(testFile, "");
    	}
  		publisher.disconnect();
  		String error = publisher.getErrorMessage();
  		if (error != null && error.length() > 0) {
  			state = new OperationState(false, error);
  		}
  		else {
  			state = new OperationState(true, "Test OK");
  		}
    }
  	else{
  		// When connect fails, the publisher's error message becomes the state text directly, and
  		// nothing is copied or disconnected.
  		state = new OperationState(false, publisher.getErrorMessage());
  	}
  	
  	//Delete the test file and folder
  	testFile.delete();
  	// File.delete removes a directory only when it is empty, so the test file is deleted first; if
  	// the folder still holds other entries, it stays.
  	testOriginFolder.delete();
  }
    
  /**
   * Replace the date and name placeholders of the sub directory with test values
   * @param subDirectory the sub directory pattern
   * @return the converted sub directory
   */
  private String convertSubDirectory(String subDirectory){
  	
  	//Initialize time
  	LocalDateTime now = LocalDateTime.now();
  	// Date fields are zero-padded: month 3 and day 7 give "03" and "07" for @MONTH@ and @DAY@.
  	// @PUBLICATIONDATE@ becomes the year, month and day joined with no separators, and
  	// @PUBLICATIONDATETIME@ appends the hour and minute the same way.
  	int year = now.getYear();
  	int month = now.getMonthValue();
  	int day = now.getDayOfMonth();
  	int hour = now.getHour();
  	int minute = now.getMinute();
  	
  	//Convert sub directory
  	return subDirectory
  			.replace("@PUBLICATIONDATE@", String.format("%04d%02d%02d", year, month, day))
  			.replace("@PUBLICATIONDATETIME@", String.format("%04d%02d%02d%02d%02d", year, month, day, hour, minute))
  			.replace("@DAY@", String.format("%02d", day))
  			.replace("@MONTH@", String.format("%02d", month))
  			.replace("@YEAR@", String.format("%04d", year))
  			.replace("@JOBNAME@","JobTest")
  			.replace("@PERIODICITY@","PeriodicityTest")
  			.replace("@REPORTMODELNAME@","ReportModelNameTest")
   			;
  }
}

/*
 * Starts the BIRT platform once and hands out new report engines that all share one EngineConfig.
 * The constructor reads the BIRT home and resource paths from Configuration, sends BIRT's
 * java.util.logging output to log4j through LoggingHandler, and then calls Platform.startup.
 * Because getInstance builds the instance before returning it, the platform is started before any
 * getNewEngine call made through it. Each returned engine belongs to the caller, who destroys it
 * when done, as JobGetParameterRun does.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.garrerel.cbis.config.Configuration;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

public final class BirtEngineFactory {

	private static volatile BirtEngineFactory instance = null;
	private static final Logger logger = LogManager.getLogger(BirtEngineFactory.class);

	/**
	 * The method is synchronized, so the null check and the creation happen as one step.
	 * Concurrent first callers therefore get the same instance, and startup runs once on this
	 * path.
	 */
	public static synchronized BirtEngineFactory getInstance() {
		if (instance == null)
			instance = new BirtEngineFactory();
		return instance;
	}

	private EngineConfig	config = null;

	public BirtEngineFactory() {

		this.config = new EngineConfig();

		this.config
				.setBIRTHome(Configuration.INSTANCE.getProperty("cbis_home_path"));
		this.config.setResourcePath(Configuration.INSTANCE.getProperty("cbis_resource_path"));
		
		// BIRT logs through java.util.logging; forward its records to log4j
		final java.util.logging.Logger birtEngineLogger = java.util.logging.Logger.getAnonymousLogger();
		// When the logger is set up, records below WARNING fail this logger's level check and are
		// dropped.
		birtEngineLogger.setLevel(Level.WARNING);
		// Stops records from also going to the root logger's handlers, so nothing is printed a
		// second time outside log4j.
		birtEngineLogger.setUseParentHandlers(false);
		birtEngineLogger.addHandler(new LoggingHandler());
		this.config.setLogger(birtEngineLogger);
		
		try {
			// A failed startup is only logged. The constructor still completes, so the only sign
			// of the failure is the error entry in the log.
			Platform.startup(this.config);
		} catch (final BirtException e) {
			logger.error("Error : Could not initialize platform", e);
		}
	}

	/**
	 * Serializes the factory lookup and engine creation across threads. Each call builds a
	 * separate engine from the same shared config.
	 */
	public synchronized IReportEngine getNewEngine() {
		final IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
		final IReportEngine engine = factory.createReportEngine(this.config);
		engine.changeLogLevel(Level.ALL);

		return engine;
	}

	/**
	 * Maps java.util.logging levels onto log4j levels. ALL and FINEST go to trace. FINER, FINE,
	 * CONFIG and OFF go to debug. INFO, WARNING and SEVERE go to info, warn and error. The match
	 * uses equals against these constants, so a record at any other level is silently dropped.
	 */
	private class LoggingHandler extends Handler  {

		/* (non-Javadoc)
		 * @see java.util.logging.Handler#close()
		 */
		@Override
		public void close() throws SecurityException {
		}

		/* (non-Javadoc)
		 * @see java.util.logging.Handler#flush()
		 */
		@Override
		public void flush() {
		}

		/* (non-Javadoc)
		 * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
		 */
		@Override
		public void publish(LogRecord record) {
			if (record.getLevel().equals(Level.ALL)) {
				logger.trace(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.FINEST)) {
				logger.trace(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.FINER)) {
				logger.debug(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.FINE)) {
				logger.debug(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.CONFIG)) {
				logger.debug(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.INFO)) {
				logger.info(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.WARNING)) {
				logger.warn(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.SEVERE)) {
				logger.error(record.getMessage(), record.getThrown());
			} else if (record.getLevel().equals(Level.OFF)) {
				logger.debug(record.getMessage(), record.getThrown());
			}
		}
		
	}
}

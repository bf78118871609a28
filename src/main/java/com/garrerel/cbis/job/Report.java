/*
 * Holds one report's database row without change after construction. JobReport builds it in
 * loadReport and multiplies its weight by the job coefficient. getReportParameterList opens the
 * report design with a fresh report engine and logs each parameter definition at debug level. It
 * returns nothing and does not change the report.
 */
package com.garrerel.cbis.job;

import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.job.run.impl.open.BirtEngineFactory;

import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

/**
 * Report properties.
 *
 */
public class Report {

    private static final Logger logger = LogManager
							       .getLogger(Report.class);
    // report identifier
    private final long id;
    // Report name
    private final String name;
    // Report description
    private final String description;
    // Report source File
    private final String source;
    // Report xml file
    private final String xmlFile;
    // is this report in trash
    private final boolean trash;
    // Report weight
    private final long weight;

    public Report(long id, String name, String description, String source, String xmlFile,
		  boolean trash, long weight) {
	super();
	this.id = id;
	this.name = name;
	this.description = description;
	this.source = source;
	this.xmlFile = xmlFile;
	this.trash = trash;
	this.weight = weight;
    }

    public final String getDescription() {
	return description;
    }

    public final long getId() {
	return id;
    }

    public final String getName() {
	return name;
    }

    /**
     * The path is the cbis_report_path property followed directly by source, with no separator
     * added, so one of them must supply the slash. The task and engine are closed only when the
     * loop completes without an exception.
     */
    public void getReportParameterList() throws EngineException {
	// Report path
	String reportPath = Configuration.INSTANCE.getProperty("cbis_report_path") + getSource();

	IReportEngine engine = BirtEngineFactory.getInstance().getNewEngine();

	IReportRunnable report = engine.openReportDesign(reportPath);
	IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(report);

	// Passing false asks for the definitions without grouping, which the cast below depends on.
	@SuppressWarnings("rawtypes")
	Collection params = task.getParameterDefns(false);

	@SuppressWarnings("rawtypes")
	Iterator iter = params.iterator();
	while (iter.hasNext()) {
	    IParameterDefnBase pBase = (IParameterDefnBase) iter.next();

	    // Groups are not requested, their parameters come one by one, so every definition is
	    // cast to IScalarParameterDefn.
	    IScalarParameterDefn paramDefn = (IScalarParameterDefn) pBase;
	    logger.debug("Parameter Name: " + paramDefn.getName());
	    logger.debug("Parameter Value: " + paramDefn.getScalarParameterType());
	    logger.debug("Parameter Type: " + paramDefn.getDataType());
	    logger.debug("-------------------------------");

	}
	task.close();
	engine.destroy();
    }

    public final String getSource() {
	return (source);
    }

    /**
     * An integer weight that JobReport.getWeight multiplies by the job's coefficient.
     */
    public long getWeight() {
	return (weight);
    }

    public final String getXmlFile() {
	return (xmlFile);
    }

    public boolean isTrash() {
	return (trash);
    }
}

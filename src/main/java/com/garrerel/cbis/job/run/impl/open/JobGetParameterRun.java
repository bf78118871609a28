/*
 * Lists the parameters declared by this run's report design as JDOM elements. getParameters joins
 * the configured report directory with the report's source, opens the design on a new engine from
 * BirtEngineFactory, and reads its parameter definitions. Each definition becomes an element named
 * after the parameter, with its scalar parameter type and data type as attributes. run calls
 * getParameters, discards the list, and prints any EngineException.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.job.run.AbstractJobGetParameterRun;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.jdom2.Element;

public final class JobGetParameterRun extends AbstractJobGetParameterRun {

	/**
	 * @param reportId
	 *            initialize the run
	 */
	public JobGetParameterRun(final int reportId) {
		super(reportId);
	}

	public Vector<Element> getParameters() throws EngineException {
		// list of parameters
		final Vector<Element> paramList = new Vector<Element>();

		// string path
		final String reportPath = Configuration.INSTANCE
				.getProperty("cbis_report_path") + this.report.getSource();

		// initialize new engine to open report
		final IReportEngine engine = BirtEngineFactory.getInstance()
				.getNewEngine();

		final IReportRunnable report = engine.openReportDesign(reportPath);
		final IGetParameterDefinitionTask task = engine
				.createGetParameterDefinitionTask(report);

		@SuppressWarnings("unchecked")
		final Collection<IParameterDefnBase> params = task
				.getParameterDefns(false);

		// list parameters
		final Iterator<IParameterDefnBase> itParam = params.iterator();

		// parameter : element scalaire de birt (groups are not requested, only their parameters)
		while (itParam.hasNext()) {
			final IParameterDefnBase pBase = itParam.next();

			// The cast assumes every returned definition is scalar. Any other kind of definition
			// throws ClassCastException here.
			final IScalarParameterDefn param = (IScalarParameterDefn) pBase;

			// The parameter name becomes the XML element name, so JDOM rejects a name that is not
			// a legal XML name.
			final Element paramItem = new Element(param.getName());

			// The "value" attribute holds the string from getScalarParameterType, not a value
			// entered for the parameter.
			paramItem.setAttribute("value",
					param.getScalarParameterType());
			// getDataType returns an int code, stored here as decimal text.
			paramItem.setAttribute("type",
					String.valueOf(param.getDataType()));

			paramList.add(paramItem);

			logger.debug("Parameter Name: " + param.getName());
			logger.debug("Parameter Value: "
					+ param.getScalarParameterType());
			logger.debug("Parameter Type: " + param.getDataType());
			logger.debug("-------------------------------");
		}
		// The task is closed before the engine it came from is destroyed, because this engine
		// exists only for this call.
		task.close();
		engine.destroy();

		return paramList;
	}

	/**
	 * Run the report to bring out all the parameters
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// get parameters
		try {
			getParameters();
		} catch (final EngineException e) {
			e.printStackTrace();
		}
	}
}

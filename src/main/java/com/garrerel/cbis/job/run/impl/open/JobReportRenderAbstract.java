/*
 * Base class for formats that render a report document to a file through a BIRT render task.
 * execute creates the task, has the subclass fill a new RenderOption through renderMode, applies
 * the job's filtered parameters, renders, and always closes the task. The task is kept in a field
 * so that cancel can reach a render in progress.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.RenderOption;

public abstract class JobReportRenderAbstract {

	JobReport jobReport = null;

	private IRenderTask task = null;

	JobReportRenderAbstract(final JobReport jobReport) {
		this.jobReport = jobReport;
	}

	public boolean cancel() {
		if (this.task != null) {
			this.task.cancel();
		}
		// Returns true whether or not a task existed to cancel.
		return true;
	}

	public void execute(final IReportDocument document, final ULocale locale,
			final IReportEngine engine) throws EngineException {
		this.task = engine.createRenderTask(document);
		this.task.setLocale(locale);
		// renderMode must return a usable option set, and it runs before parameter values are
		// applied.
		this.task.setRenderOption(renderMode(this.task, new RenderOption(),
				locale));
		this.task.setParameterValues(this.jobReport
				.getFilteredReportParameters());
		try {
			this.task.render();
		} finally {
			this.task.close();
		}
	}

	protected abstract IRenderOption renderMode(IRenderTask task,
			IRenderOption options, final ULocale locale)
			throws EngineException;
}

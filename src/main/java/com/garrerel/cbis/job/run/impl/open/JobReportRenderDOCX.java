/*
 * Renders the report as a DOCX file in the job's render directory. renderMode builds the file name
 * with JobReport.getFileFormat from the job name, the scheduling date, the locale and the docx
 * extension. It sets that name and the format on the options passed in by the base class and
 * returns the same object.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class JobReportRenderDOCX extends JobReportRenderAbstract {

	public JobReportRenderDOCX(final JobReport jobReport) {
		super(jobReport);
	}

	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#renderMode(org.eclipse.birt.report.engine.api.IRenderTask, org.eclipse.birt.report.engine.api.IRenderOption, com.ibm.icu.util.ULocale)
	 */
	@Override
	protected IRenderOption renderMode(final IRenderTask task, 
			final IRenderOption options,
			final ULocale locale) throws EngineException {
		final String fileName = JobReport
				.getFileFormat(this.jobReport.getJobName(),
							this.jobReport.getDateScheduling(),
							locale.toString(),
							"docx");
		// The render path is joined to the name by plain concatenation, so it needs a trailing
		// separator for the file to land inside that directory.
		options.setOutputFileName(this.jobReport.getRenderPath() + fileName);
		options.setOutputFormat("docx");
		return options;
	}
}

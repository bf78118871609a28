/*
 * Renders the report as a PPTX presentation. renderMode names the output file from the job name,
 * the scheduling date, the locale and the pptx extension, under the job's render path. It sets the
 * pptx format on the options the base class passed in and returns that same object.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

/**
 * 
 * Produce a pptx file using Open Source render engine
 *
 */
public class JobReportRenderPPTX extends JobReportRenderAbstract {

	public JobReportRenderPPTX(final JobReport jobReport) {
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
						"pptx");
		
		// The path and the name are joined directly, with no separator added between them.
		options.setOutputFileName(this.jobReport.getRenderPath() + fileName);
		options.setOutputFormat("pptx");
		
		return options;

	}
}

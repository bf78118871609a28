/*
 * Renders the report as an ODS spreadsheet file. renderMode builds the name from the job name, the
 * scheduling date, the locale and the ods extension. It places the name under the job's render
 * path, sets the format, and returns the options object it received.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class JobReportRenderODS extends JobReportRenderAbstract {

	public JobReportRenderODS(final JobReport jobReport) {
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
						"ods");
		
		// The path and the name are joined directly, with no separator added between them.
		options.setOutputFileName(this.jobReport.getRenderPath() + fileName);
		options.setOutputFormat("ods");
		
		return options;
	}
	
	
}

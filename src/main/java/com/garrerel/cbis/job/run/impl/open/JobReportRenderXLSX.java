/*
 * Renders the report as an XLSX workbook. renderMode names the file from the job name, the
 * scheduling date, the locale and the xlsx extension, under the job's render path. It sets the
 * xlsx format on the options it received and returns them.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class JobReportRenderXLSX extends JobReportRenderAbstract {

	public JobReportRenderXLSX(final JobReport jobReport) {
		super(jobReport);
	}

	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#renderMode(org.eclipse.birt.report.engine.api.IRenderTask, org.eclipse.birt.report.engine.api.IRenderOption, com.ibm.icu.util.ULocale)
	 */
	@Override
	protected IRenderOption renderMode(final IRenderTask task, 
			final IRenderOption options, 
			final ULocale locale) {
		
		final String fileName = JobReport
				.getFileFormat(this.jobReport.getJobName(), 
						this.jobReport.getDateScheduling(),
						locale.toString(),
						"xlsx");

		// The path and the name are joined directly, with no separator added between them.
		options.setOutputFileName(this.jobReport.getRenderPath() + fileName);
		options.setOutputFormat("xlsx");

		return options;
	}
}

/*
 * Renders the report as unpaginated HTML. The output goes into a per-job folder named by
 * JobReport.getFolderFormat from the job name, the scheduling date and the locale, rather than
 * into a single named file. The page is written as index.html inside that folder.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;

public class JobReportRenderHTML extends JobReportRenderAbstract {

	public JobReportRenderHTML(final JobReport jobReport) {
		super(jobReport);
	}
	
	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#renderMode(org.eclipse.birt.report.engine.api.IRenderTask, org.eclipse.birt.report.engine.api.IRenderOption, com.ibm.icu.util.ULocale)
	 */
	@Override
	protected IRenderOption renderMode(final IRenderTask task, 
			final IRenderOption options, 
			final ULocale locale) {

		final String fileName = JobReport.getFolderFormat(this.jobReport.getJobName(), 
				this.jobReport.getDateScheduling(), 
				locale.toString());
		
		// For example, render path "out/" and folder "F" give "out/F/index.html". The folder name
		// carries no extension.
		options.setOutputFileName(this.jobReport.getRenderPath() + 
				fileName + 
				"/index.html");
		
		options.setOutputFormat("html");

		// The image directory, pagination, right-to-left and embeddable settings are made on this
		// wrapper, while the method returns the original options object.
		final HTMLRenderOption htmlOptions = new HTMLRenderOption(options);
		htmlOptions.setImageDirectory("image");
		htmlOptions.setHtmlPagination(false);
		htmlOptions.setHtmlRtLFlag(false);
		htmlOptions.setEmbeddable(false);

		return options;
	}
}

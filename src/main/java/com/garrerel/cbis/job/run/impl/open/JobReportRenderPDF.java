/*
 * Renders the report as a PDF file in the job's render directory. The file is named from the job
 * name, the scheduling date, the locale and the pdf extension. renderMode wraps the options in a
 * PDFRenderOption to set fit-to-page and to paginate only at page breaks.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;

public class JobReportRenderPDF extends JobReportRenderAbstract {

	public JobReportRenderPDF(final JobReport jobReport) {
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
						"pdf");
		
		options.setOutputFileName(this.jobReport.getRenderPath() + fileName);
		options.setOutputFormat("pdf");

		final PDFRenderOption pdfOptions = new PDFRenderOption(options);

		// Both PDF settings are passed as raw option keys with a boxed true, set on the wrapper
		// rather than on the returned options object.
		pdfOptions.setOption("pdfRenderOption.fitToPage", new Boolean(true));

		pdfOptions.setOption("pdfRenderOption.pagebreakPaginationOnly",
				new Boolean(true));

		return options;
	}
}

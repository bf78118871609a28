/*
 * Writes the first result set extracted from a report document to a semicolon-separated text file,
 * instead of rendering it. execute replaces the base render path. It builds the file name the same
 * way the other formats do, with extension csv. It then extracts data in the given locale and
 * writes a header of column labels followed by one line per row. renderMode returns null because
 * this path never calls it. cancel defers to the base class, whose render task is never created
 * here, so it just returns true.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.job.JobReport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Objects;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IResultMetaData;

public class JobReportExtractCSV extends JobReportRenderAbstract {

	public JobReportExtractCSV(final JobReport jobReport) {
		super(jobReport);
	}
	
	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#cancel()
	 */
	@Override
	public boolean cancel() {
		return super.cancel();
	}
	
	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#execute(org.eclipse.birt.report.engine.api.IReportDocument, com.ibm.icu.util.ULocale, org.eclipse.birt.report.engine.api.IReportEngine)
	 */
	@Override
	public void execute(final IReportDocument document, final ULocale locale, final IReportEngine engine) throws EngineException {
		
		final String fileName = JobReport.getFileFormat(this.jobReport.getJobName(), 
				this.jobReport.getDateScheduling(), 
				locale.toString(), 
                "csv");

		final IDataExtractionTask task = engine.createDataExtractionTask(document);
		task.setLocale(locale);
		// Extraction runs before the try block, so an EngineException from extract reaches the
		// caller unwrapped.
		final IExtractionResults extractionResults = task.extract();
		IDataIterator dataIterator = null;
		
		try {

			final File newFile = new File(this.jobReport.getRenderPath() + fileName);
			// Opens the file in append mode. If the file name repeats, a second header and more
			// rows are added after the existing content.
			final FileWriter writer = new FileWriter(newFile, true);
			final BufferedWriter bwrite = new BufferedWriter(writer);
			
			// If extraction returns null, the file is created if absent and nothing is written to
			// it.
			if (extractionResults != null) {
				// Only the first result iterator is read; any further result sets are ignored.
				dataIterator = extractionResults.nextResultIterator();
				final IResultMetaData metaData = dataIterator.getResultMetaData();

				// With 3 columns, labels 0 and 1 are each followed by ";", then label 2 and a line
				// break, giving "A;B;C".
				final int colCount = metaData.getColumnCount();
				
				// header line: column labels separated by ';'
				for (int j = 0; j < colCount - 1; j++) {
					bwrite.write(metaData.getColumnLabel(j));
					bwrite.write(";");
				}
				bwrite.write(metaData.getColumnLabel(colCount - 1));
				bwrite.newLine();
				
				while (dataIterator.next()) {
					for (int i = 0; i < colCount - 1; i++) {
						
						// A null value is written as an empty string, so a row of x, null, z
						// becomes "x;;z". Values are written as they are, with no quoting.
						bwrite.write(Objects.toString(dataIterator.getValue(i), ""));
						bwrite.write(";");
					}
					bwrite.write(Objects.toString(dataIterator.getValue(colCount - 1), ""));
					bwrite.newLine();
				}
				dataIterator.close();
			}

			bwrite.flush();
			bwrite.close();
			writer.close();
		} catch (Exception e) {
			// The caller fails the render, as for the other formats.
			throw new EngineException("CSV extraction failed for " + fileName, e);
		} finally {
			// Closes the extraction task whether the write succeeded or was wrapped into an
			// EngineException.
			task.close();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.garrerel.cbis.job.run.impl.open.JobReportRenderAbstract#renderMode(org.eclipse.birt.report.engine.api.IRenderTask, org.eclipse.birt.report.engine.api.IRenderOption, com.ibm.icu.util.ULocale)
	 */
	@Override
	protected IRenderOption renderMode(final IRenderTask task, 
			final IRenderOption options, 
			final ULocale locale) throws EngineException {
		
		return null;
	}
}

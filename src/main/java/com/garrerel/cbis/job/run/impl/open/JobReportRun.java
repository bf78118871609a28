/*
 * Runs one BIRT report job in two phases. First, for each requested locale, it opens the
 * configured design, swaps in logo images, converts the job's string parameters to the types the
 * design declares, runs the design into a .rptdocument file in the job's work path and reopens
 * that file. Then it renders every opened document once per requested format, using a renderer
 * picked by format name. The current run task is kept in a field so cancel() can reach it, and
 * every document opened is closed in a finally block, whatever the outcome.
 */
package com.garrerel.cbis.job.run.impl.open;

import com.ibm.icu.util.ULocale;
import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.job.JobReport;
import com.garrerel.cbis.job.run.IJobRun;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IEngineTask;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;
import org.eclipse.birt.report.model.api.ImageHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;

/**
 * Implementation run job
 *
 */
public class JobReportRun implements IJobRun {
	/** Logger. **/
	private static final Logger logger = LogManager.getLogger(JobReportRun.class);

	/**
	 * Convert string parameter to Object.
	 */
	private static Object stringToObject(int type, String source) throws BirtException {
		// Chooses a BIRT conversion from the declared scalar type. Conversion errors propagate to
		// the caller, except for the three date and time types, which retry as below.
		switch (type) {
		case IScalarParameterDefn.TYPE_ANY:
			return source;

		case IScalarParameterDefn.TYPE_BOOLEAN:
			return DataTypeUtil.convert(source, DataType.BOOLEAN_TYPE);

		case IScalarParameterDefn.TYPE_STRING:
			return DataTypeUtil.convert(source, DataType.STRING_TYPE);

		case IScalarParameterDefn.TYPE_FLOAT:
			return DataTypeUtil.convert(source, DataType.DOUBLE_TYPE);

		case IScalarParameterDefn.TYPE_DATE_TIME:
			// If the string does not parse as a date, it is read as whole seconds since the epoch,
			// so "60" becomes 60000 ms. A string that is not numeric either throws
			// NumberFormatException from Long.parseLong.
			try {
				return DataTypeUtil.convert(source, DataType.DATE_TYPE);
			} catch (Exception e) {
				// Fall back to a timestamp in seconds
				Date dtOracle = new Date(Long.parseLong(source) * 1000);
				return DataTypeUtil.convert(dtOracle, DataType.DATE_TYPE);
			}

		case IScalarParameterDefn.TYPE_DECIMAL:
			return DataTypeUtil.convert(source, DataType.DECIMAL_TYPE);

		case IScalarParameterDefn.TYPE_INTEGER:
			return DataTypeUtil.convert(source, DataType.INTEGER_TYPE);

		// Uses the same seconds fallback as the date-time case, converted to an SQL date.
		case IScalarParameterDefn.TYPE_DATE:
			try {
				return DataTypeUtil.convert(source, DataType.SQL_DATE_TYPE);
			} catch (Exception e) {
				Date dtOracle = new Date(Long.parseLong(source) * 1000);
				return DataTypeUtil.convert(dtOracle, DataType.SQL_DATE_TYPE);
			}

		// Uses the same seconds fallback, converted to an SQL time.
		case IScalarParameterDefn.TYPE_TIME:
			try {
				return DataTypeUtil.convert(source, DataType.SQL_TIME_TYPE);
			} catch (Exception e) {
				Date dtOracle = new Date(Long.parseLong(source) * 1000);
				return DataTypeUtil.convert(dtOracle, DataType.SQL_TIME_TYPE);
			}

		// The caller catches this and logs it, and the parameter then passes through as its raw
		// string.
		default:
			throw new BirtException("Unknown parameter type : " + type);
		}
	}

	/**
	 * Convert string array parameter to object array.
	 */
	private static Object[] stringToObjectArray(int paramClassType, String paramRawValue) throws BirtException {
		List<Object> result = new LinkedList<Object>();

		// Splits on every comma with no escaping or trimming, so "1, 2" yields "1" and " 2", and
		// each piece is converted on its own.
		for (String value : paramRawValue.split(",")) {
			result.add(stringToObject(paramClassType, value));
		}

		return result.toArray();
	}

	/** Job report. **/
	private JobReport jobReport = null;

	/** Run task. **/
	private IRunTask task = null;

	/**
	 * Constructor.
	 * 
	 * @param jobReport job report
	 */
	public JobReportRun(JobReport jobReport) {
		this.jobReport = jobReport;
	}

	@Override
	public boolean cancel() {
		// Before any run task exists this does nothing here; generateReportDocument checks
		// jobReport.isJobCanceled() to cover that case. The method returns true either way.
		if (task != null) {
			task.cancel();
		}

		return true;
	}

	@Override
	public boolean execute(List<String> locales, List<String> formats) {
		IReportEngine engine = jobReport.getReportEngine();

		// Report run
		List<ULocale> ulocales = new LinkedList<ULocale>();
		for (String locale : locales) {
			ulocales.add(new ULocale(locale));
		}

		// A HashMap holds one document per locale, so rendering visits the locales in no specified
		// order.
		Map<ULocale, IReportDocument> documents = new HashMap<ULocale, IReportDocument>();
		// Every opened document is closed, whatever the outcome.
		try {
			// Every locale is generated before any format is rendered, and the first failure ends
			// the job with false.
			for (ULocale locale : ulocales) {
				try {
					documents.put(locale, generateReportDocument(engine, locale));
					// A cancelled run stops the job before the next locale.
					if (task.getStatus() == IEngineTask.STATUS_CANCELLED) {
						// Returning here still runs the finally block, so the documents generated
						// so far are closed.
						return false;
					}
				} catch (EngineException e) {
					logger.error("Failed to run report for job " + jobReport.getJobName(), e);
					return false;
				}
			}

			// Rendering
			for (String format : formats) {
				try {
					renderReportDocument(engine, documents, format);
				} catch (EngineException e) {
					logger.error("Failed to render report for job " + jobReport.getJobName(), e);
					return false;
				}
			}

			return true;
		} finally {
			for (IReportDocument document : documents.values()) {
				document.close();
			}
		}
	}

	/**
	 * Evaluate parameter types and values.
	 * 
	 * @param engine
	 * @param design
	 * @param reportParameters
	 * @return
	 */
	@SuppressWarnings({
			"rawtypes", "unchecked" })
	private Map evaluateParameterValues(IReportEngine engine, IReportRunnable design, Map<String, String> reportParameters) {
		// Keys are parameter names; values are converted objects, or raw strings added by the last
		// loop.
		Map<Object, Object> inputValues = new HashMap<Object, Object>();

		IGetParameterDefinitionTask task = engine.createGetParameterDefinitionTask(design);

		for (Object raw : task.getParameterDefns(false)) {
			IParameterDefnBase pBase = (IParameterDefnBase) raw;

			// Definitions that are not scalar are logged and skipped, so the last loop passes them
			// through as raw strings.
			if (pBase instanceof IScalarParameterDefn) {
				IScalarParameterDefn paramDefn = (IScalarParameterDefn) pBase;
				String paramName = paramDefn.getName();
				String paramScalarType = paramDefn.getScalarParameterType();
				int paramClassType = paramDefn.getDataType();

				// Retrieve raw type
				String paramRawValue = reportParameters.get(paramName);
				// A declared parameter that the job does not supply is left out of the map.
				if (paramRawValue == null) {
					continue;
				}
				try {
					Object paramCastedValue = null;
					// A "multi-value" parameter becomes an Object array with one element per
					// comma-separated piece.
					if ("multi-value".equals(paramScalarType)) {
						paramCastedValue = stringToObjectArray(paramClassType, paramRawValue);
					} else {
						paramCastedValue = stringToObject(paramClassType, paramRawValue);
					}

					if (paramCastedValue != null) {
						inputValues.put(paramName, paramCastedValue);
					}
				} catch (Exception e) {
					logger.error("Parameter parsing error", e);
				}
			} else {
				logger.error("Unknown parameter : " + pBase.getClass().getCanonicalName());
			}
		}
		task.close();

		// Every supplied key not already converted is added as its raw string, including names the
		// design does not declare.
		for (Map.Entry<String, String> entry : reportParameters.entrySet()) {
			if (!inputValues.containsKey(entry.getKey())) {
				inputValues.put(entry.getKey(), entry.getValue());
			}
		}

		return inputValues;
	}

	/**
	 * Generate report document.
	 * 
	 * @param engine
	 * @param locale
	 * @return
	 * @throws EngineException
	 */
	private IReportDocument generateReportDocument(IReportEngine engine, ULocale locale) throws EngineException {
		// The configured path and the source are joined directly, with no separator added. The
		// document path is built the same way, so work path "/tmp/", job "daily" and locale fr_FR
		// give "/tmp/daily_fr_FR.rptdocument".
		String reportPath = Configuration.INSTANCE.getProperty("cbis_report_path") + jobReport.getReport().getSource();
		String documentPath = jobReport.getWorkPath() + jobReport.getJobName() + "_" + locale + ".rptdocument";

		IReportRunnable design = engine.openReportDesign(reportPath);
		overloadImages(design);
		// The field is overwritten for each locale, so cancel() always targets the most recent run
		// task.
		task = engine.createRunTask(design);
		// A cancel that came before this run task existed.
		if (jobReport.isJobCanceled()) {
			task.cancel();
		}
		// The converted parameters are stored on the job and replaced on each locale's run.
		jobReport.setFilteredReportParameters(evaluateParameterValues(engine, design, jobReport.getReportParameters()));
		task.setParameterValues(jobReport.getFilteredReportParameters());
		task.setLocale(locale);
		task.run(documentPath);
		// The reopened document belongs to execute, which closes it.
		return engine.openReportDocument(documentPath);
	}

	/**
	 * Allocate JobReportRender object dynamically.
	 * 
	 * @param output
	 * @return
	 */
	private JobReportRenderAbstract getJobReportRender(String output) {
		// Matching ignores case. "csv" goes to an extractor rather than a renderer, and any
		// unrecognised format falls back to PDF.
		if ("pdf".equalsIgnoreCase(output)) {
			return new JobReportRenderPDF(jobReport);
		} else if ("html".equalsIgnoreCase(output)) {
			return new JobReportRenderHTML(jobReport);
		} else if ("xlsx".equalsIgnoreCase(output)) {
			return new JobReportRenderXLSX(jobReport);
		} else if ("docx".equalsIgnoreCase(output)) {
			return new JobReportRenderDOCX(jobReport);
		} else if ("pptx".equalsIgnoreCase(output)) {
			return new JobReportRenderPPTX(jobReport);
		} else if ("csv".equalsIgnoreCase(output)) {
			return new JobReportExtractCSV(jobReport);
		} else if ("odt".equalsIgnoreCase(output)) {
			return new JobReportRenderODT(jobReport);
		} else if ("odp".equalsIgnoreCase(output)) {
			return new JobReportRenderODP(jobReport);
		} else if ("ods".equalsIgnoreCase(output)) {
			return new JobReportRenderODS(jobReport);
		}

		// Use PDF output by default
		return new JobReportRenderPDF(jobReport);
	}

	/**
	 * Overload image with CBIS resources.
	 * 
	 * @param design
	 */
	private void overloadImages(IReportRunnable design) {
		Map<String, String> logos = jobReport.getLogos();
		ReportDesignHandle report = (ReportDesignHandle) design.getDesignHandle();

		// Each key names a design element and each value is a file path. A missing element is
		// skipped, and an element that is not an image fails the cast, which is caught and logged.
		for (Map.Entry<String, String> entry : logos.entrySet()) {
			try {
				ImageHandle image = (ImageHandle) report.findElement(entry.getKey());
				String url = "\"file://" + entry.getValue() + "\"";
				if (image != null) {
					image.setURL(url);
				}
			} catch (Exception e) {
				logger.error("Failed to overload image " + jobReport.getJobName(), e);
			}
		}
	}

	/**
	 * Render report document in output.
	 * 
	 * @param engine
	 * @param documents
	 * @param format
	 * @return
	 * @throws EngineException
	 */
	private boolean renderReportDocument(IReportEngine engine, Map<ULocale, IReportDocument> documents, String format) throws EngineException {
		// One renderer per format is reused for every locale's document.
		JobReportRenderAbstract jobReportRender = getJobReportRender(format);

		for (Map.Entry<ULocale, IReportDocument> entry : documents.entrySet()) {
			jobReportRender.execute(entry.getValue(), entry.getKey(), engine);
		}

		// This always returns true; failures surface as EngineException instead.
		return true;
	}
}

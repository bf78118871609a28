/*
 * Returns the XML parameter response of JobGetParameterRun for the action's id attribute.
 */
package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.job.run.impl.open.JobGetParameterRun;

import org.jdom2.Element;

public class ParserGetReportParameter extends AbstractParser {
    public ParserGetReportParameter(final Element racine) {
        super(racine);
    }

    /**
     * A missing or non-numeric id makes Integer.parseInt throw, which propagates up to
     * NetworkRunnable and ends the connection without an answer.
     */
    @Override
    public Element parse(final Element element) throws Exception {
        // Get parameters.
        final int reportId = Integer.parseInt(element.getAttributeValue("id"));

        // Execute job for getting new parameters.
        final JobGetParameterRun job = new JobGetParameterRun(reportId);
        return job.createXMLResponse(job.getParameters());
    }
}

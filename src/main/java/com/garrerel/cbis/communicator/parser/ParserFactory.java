/*
 * Chooses the parser for one action element from its type attribute, compared without regard to
 * case. ParserGeneric calls it for each action node and turns a null result into an unknown-node
 * error answer.
 */
package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.communicator.parser.task.ParserExecuteAllCyclic;
import com.garrerel.cbis.communicator.parser.task.ParserReschedule;
import com.garrerel.cbis.communicator.parser.task.ParserTaskCancel;
import com.garrerel.cbis.communicator.parser.task.ParserTaskUpdate;

import org.jdom2.Element;

/**
 * Factory implementation for GenericParser.
 *
 */
public class ParserFactory implements IParserFactory {

    /**
     * Get parser corresponding at header xml.
     *
     * @param element Header xml.
     * @return Parser corresponding at root header, null otherwise.
     */
    @Override
    public IParser getParser(final Element element) {
        IParser parser = null;
        final String type = XmlUtilities.getAttribString(element, "type");

        // A missing type yields null straight away, giving the same error answer as an
        // unrecognised type.
        if (type == null) {
            return parser;
        }

        // The chain stops at the first matching test, so each type maps to exactly one parser, and
        // each parser gets the action element itself as its root.
        if (type.equalsIgnoreCase("updatetask")) {
            parser = new ParserTaskUpdate(element);
        } else if (type.equalsIgnoreCase("canceltask")) {
            parser = new ParserTaskCancel(element);
        } else if (type.equalsIgnoreCase("reschedule")) {
            parser = new ParserReschedule(element);
        } else if (type.equalsIgnoreCase("executeAll")) {
            parser = new ParserExecuteAllCyclic(element);
        } else if (type.equalsIgnoreCase("testpublication")) {
            parser = new ParserTestPublication(element);
        } else if (type.equalsIgnoreCase("testnotification")) {
            parser = new ParserTestNotification(element);
        } else if (type.equalsIgnoreCase("updatelocales")) {
            parser = new ParserUpdateLocales(element);
        } else if (type.equalsIgnoreCase("updateResourceAcl")) {
            parser = new ParserUpdateResourceAcl(element);
        } else if (type.equalsIgnoreCase("updateReportTemplate")
                || type.equalsIgnoreCase("addReportTemplate")
                || type.equalsIgnoreCase("removeReportTemplate")
                || type.equalsIgnoreCase("updateAllReportTemplate")
                || type.equalsIgnoreCase("updateAllAcl")
                || type.equalsIgnoreCase("updateResourceAcl")) {
            // Every type in this group gets the same fixed answer, which reports failure without
            // doing any work.
            parser = new ParserIServerNotConnected(element);
        } else if (type.equalsIgnoreCase("getReportParameter")) {
            // Any type not listed here leaves parser null.
            parser = new ParserGetReportParameter(element);
        }
        return parser;
    }
}

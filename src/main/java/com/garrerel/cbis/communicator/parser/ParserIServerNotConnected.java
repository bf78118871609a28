package com.garrerel.cbis.communicator.parser;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Treat any request for IServer when it is stopped.
 *
 */
public class ParserIServerNotConnected extends AbstractParser {

    /**
     * Constructor.
     *
     * @param racine xml header.
     */
    public ParserIServerNotConnected(final Element racine) {
        super(racine);
    }

    /**
     * Parse xml input node.
     *
     * @param element Node.
     * @return Answer xml of request.
     */
    @Override
    public Element parse(final Element element) throws Exception {
        final Element action = new Element("action");
        for (final Attribute attrib : element.getAttributes()) {
            action.setAttribute(attrib.getName(), attrib.getValue());
        }
        final Element taskElem = new Element("task");
        taskElem.setAttribute("success", "false");
        taskElem.setAttribute("message",
                "IServer is disabled. You can change"
                + " it in the configuration file");
        action.addContent(taskElem);

        return action;
    }
}

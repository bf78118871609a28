package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.communicator.runnable.UpdateLocaleRunnable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Parser to update locales.
 *
 */
class ParserUpdateLocales extends AbstractParser {

    /**
     * Constructor.
     *
     * @param racine xml header.
     */
    ParserUpdateLocales(final Element racine) {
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
        if (element.getName().equalsIgnoreCase("action")) {
            final Element action = new Element(element.getName());
            for (final Attribute attrib : element.getAttributes()) {
                action.setAttribute(attrib.getName(), attrib.getValue());
            }
            action.addContent(updateLocales());
            return action;
        } else {
            return element;
        }
    }

    /**
     * Update locales.
     *
     * @return xml answer node.
     */
    private Element updateLocales() {
        final Element taskElem = new Element("task");
        final UpdateLocaleRunnable runnable = new UpdateLocaleRunnable();
        runnable.run();
        setStateAttribute(taskElem, runnable.getState());
        return taskElem;
    }
}

/*
 * Starts a resource ACL update for an action element and answers at once. The runnable is taken
 * from the Spring bean factory, so Main must have built the context first, and it runs on a new
 * thread.
 */
package com.garrerel.cbis.communicator.parser;

import com.garrerel.bi.cbis.spring.SpringContext;
import com.garrerel.cbis.communicator.runnable.OperationState;
import com.garrerel.cbis.etl.UpdateResourcesAclRunnable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Parser to update resource acl.
 *
 */
class ParserUpdateResourceAcl extends AbstractParser {

    /**
     * Constructor.
     *
     * @param racine xml header.
     */
    ParserUpdateResourceAcl(final Element racine) {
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
            // Child nodes are ignored, and only the attributes are copied to the answer.
            action.addContent(updateResourceAcl());
            return action;
        } else {
            return element;
        }
    }

    /**
     * Update resource acl
     *
     * @return xml answer node.
     */
    private Element updateResourceAcl() {
        final Element taskElem = new Element("task");
        final UpdateResourcesAclRunnable runnable =
            SpringContext.getBeanFactory().getBean(UpdateResourcesAclRunnable.class);
        // The update runs detached, so the answer reports success with a fixed message whatever
        // the outcome, and failures on that thread do not reach the client.
        new Thread(runnable).start();
        final OperationState state = new OperationState(true, "Synchronizing resources ACL."
                + " It may take few minutes.");
        setStateAttribute(taskElem, state);
        return taskElem;
    }
}

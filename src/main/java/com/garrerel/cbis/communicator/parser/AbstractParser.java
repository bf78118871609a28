package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.communicator.runnable.OperationState;

import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

/**
 * Abstract xml parser.
 *
 */
public abstract class AbstractParser implements IParser {

    /**
     * Header xml.
     */
    private Element racine = null;

    /**
     * Constructor.
     *
     * @param racine header xml.
     */
    public AbstractParser(final Element racine) {
        this.racine = racine;
    }

    /**
     * Execute xml parsing.
     *
     * @return Resulting xml element.
     * @exception Exception Throws exception.
     */
    @Override
    public Element execute() throws Exception {
        return parse(racine);
    }

    /**
     * Handle unknown node.
     *
     * @param element Node unknown.
     * @return Answer xml of unknown node request.
     */
    Element handleUnknownNode(final Element element) {
        final Element error = new Element("Error");

        error.setAttribute("value", "unknown node : " + element.getName());
        return error;
    }

    /**
     * Parse xml input node.
     *
     * @param element Node.
     * @return Answer xml of request.
     */
    public abstract Element parse(final Element element) throws Exception;

    /**
     * Parse child node.
     *
     * @param element Parent node.
     * @return Answer xml of child node.
     * @exception Exception Throws exception.
     */
    public List<Element> parseChild(final Element element) throws Exception {
        final List<Element> children = new LinkedList<Element>();

        for (final Element child : element.getChildren()) {
            children.add(parse(child));
        }
        return children;
    }

    /**
     * Set state attribute (success ?, error message) for answer xml.
     *
     * @param taskElem current answer element for xml writing.
     * @param state ongoing operation state. Setup success & error message
     * xml answer.
     */
    public void setStateAttribute(final Element taskElem,
            final OperationState state) {
        if (state != null) {
            taskElem.setAttribute("success", "" + state.isSuccess());
            // A state may carry no message (a publisher that failed without one).
            taskElem.setAttribute("message", state.getMessage() == null ? "" : state.getMessage());
        } else {
            taskElem.setAttribute("success", "false");
            taskElem.setAttribute("message", "unknown error");
        }
    }
}

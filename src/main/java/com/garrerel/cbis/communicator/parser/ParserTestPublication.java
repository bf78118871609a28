/*
 * Runs a publication test for one action element. parse walks the action's children to fill the
 * fields: a task child sets the publisher type and publication id, a path child the root and sub
 * paths, and a params child the Properties. handlePublication then runs TestPublicationRunnable
 * synchronously with those fields and adds a task node with its success and message to a copy of
 * the action.
 */
package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.communicator.runnable.TestPublicationRunnable;
import com.garrerel.cbis.job.publish.PublisherType;

import java.util.Properties;

import org.jdom2.Attribute;
import org.jdom2.Element;

 /**
  * Parser for publication test.
  *
  */
class ParserTestPublication extends AbstractParser {

    /**
     * publication type.
     */
    private PublisherType type = PublisherType.UNKNOWN;

    /**
     * Publication id.
     */
    private int publicationId = -1;

    /**
     * Publication root path.
     */
    private String rootPath = null;

    /**
     * Publication sub path.
     */
    private String subPath = null;

    /**
     * Publication parameters.
     */
    private Properties params = null;

    /**
     * Constructor.
     *
     * @param racine xml header.
     */
    ParserTestPublication(final Element racine) {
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
        if ("action".equalsIgnoreCase(element.getName())) {
            final Element action = new Element(element.getName());
            for (final Attribute attrib : element.getAttributes()) {
                action.setAttribute(attrib.getName(), attrib.getValue());
            }
            // Children are parsed before handlePublication so the fields are set; their order does
            // not matter, a repeated child overwrites the earlier value, and a missing child
            // leaves its default, such as UNKNOWN type and id -1.
            parseChild(element);
            action.addContent(handlePublication());
            return action;
        } else if ("task".equalsIgnoreCase(element.getName())) {
            final int integerType =
                XmlUtilities.getAttribInt(element, "value");
            type = PublisherType.fromId(integerType);
            publicationId = XmlUtilities.getAttribInt(element, "id");
        } else if ("path".equalsIgnoreCase(element.getName())) {
            rootPath = XmlUtilities.getAttribString(element, "rootpath");
            subPath = XmlUtilities.getAttribString(element, "subpath");

            // A path child with a missing attribute gets an empty string, but with no path child
            // at all both paths stay null.
            if (rootPath == null) {
                rootPath = "";
            }
            if (subPath == null) {
                subPath = "";
            }
        } else if ("params".equalsIgnoreCase(element.getName())) {
            params = new Properties();
            for (final Element child : element.getChildren()) {
                if ("param".equalsIgnoreCase(child.getName())) {
                    final String key =
                        XmlUtilities.getAttribString(child, "key");
                    String value =
                        XmlUtilities.getAttribString(child, "value");
                     // Unlike the notification parser, a param without a key is skipped rather
                     // than stored under an empty key, while a missing value is stored as "".
                     if (value == null) {
                         value = "";
                     }
                     if (key != null) {
                         params.put(key, value);
                     }
                } else {
                    handleUnknownNode(child);
                }
            }
        }
        // The action branch ignores this return value and needs only the field updates made above.
        return element;
    }

    /**
     * Handle publication.
     *
     * @return xml answer node.
     */
    private Element handlePublication() {
        final Element task = new Element("task");
        final TestPublicationRunnable runnable =
            new TestPublicationRunnable(
                    type, rootPath, subPath, params, publicationId);
        runnable.run();
        setStateAttribute(task, runnable.getState());
        return task;
    }
 }

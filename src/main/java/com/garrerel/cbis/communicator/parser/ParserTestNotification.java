/*
 * Runs a notification test for one action element. parse copies the action's attributes into a new
 * answer node and parses the children to collect a params block into a Properties object. It then
 * runs TestNotificationRunnable synchronously and adds a task node carrying its success and
 * message.
 */
package com.garrerel.cbis.communicator.parser;

import com.garrerel.cbis.communicator.runnable.task.TestNotificationRunnable;

import java.util.Objects;
import java.util.Properties;

import org.jdom2.Attribute;
import org.jdom2.Element;

 /**
  * Parser for notification test.
  *
  */
class ParserTestNotification extends AbstractParser {

    /**
     * Properties input.
     */
    private Properties params = null;

    /**
     * Constructor.
     *
     * @param racine xml header.
     */
    ParserTestNotification(final Element racine) {
        super(racine);
    }

    /**
     * Handle notification test.
     *
     * @return xml answer node.
     */
    private Element handleNotification() {
        final Element task = new Element("task");
        final TestNotificationRunnable runnable =
            new TestNotificationRunnable(params);
        runnable.run();
        setStateAttribute(task, runnable.getState());
        return task;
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
            // Children must be parsed before handleNotification, because that is where params is
            // filled, and without a params child the runnable receives null.
            parseChild(element);
            action.addContent(handleNotification());
            return action;
        } else if ("params".equalsIgnoreCase(element.getName())) {
            params = new Properties();
            for (final Element child : element.getChildren()) {
                if ("param".equalsIgnoreCase(child.getName())) {
                    // A missing key or value becomes an empty string, a repeated key keeps the
                    // last value, and non-param children add nothing to the answer.
                    final String key = Objects.toString(XmlUtilities.getAttribString(child,
                            "key"), "");
                    final String value =
                        Objects.toString(XmlUtilities.getAttribString(child, "value"), "");
                    params.put(key, value);
                } else {
                    handleUnknownNode(child);
                }
            }
        }
        // For non-action nodes the return value is not used, since the action branch discards the
        // list from parseChild.
        return element;
    }
 }

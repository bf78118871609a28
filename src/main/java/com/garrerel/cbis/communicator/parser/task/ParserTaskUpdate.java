package com.garrerel.cbis.communicator.parser.task;

import com.garrerel.cbis.communicator.parser.AbstractParser;
import com.garrerel.cbis.communicator.parser.XmlUtilities;
import com.garrerel.cbis.communicator.runnable.task.UpdateTaskRunnable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Analyze user order to update tasks Typical "order up" format :" <action id="158167958"><task id="543456"/></action>"
 * 
 * Typical "order down" format :"
 * <action id="158167958"><task id="543456" state="success|fail"></task></action>"
 */
public class ParserTaskUpdate extends AbstractParser {

  /**
   * Constructor for tasks executing users order
   * 
   * @param racine Root XML node
   */
  public ParserTaskUpdate(final Element racine) {
    super(racine);
  }

  private Element handleTask(final Element element) {
    final Element taskElem = new Element(element.getName());
    // The id is echoed as raw text, while the update below uses the parsed long.
    taskElem.setAttribute("id", element.getAttributeValue("id"));
    // Update the task
    final UpdateTaskRunnable runnable = new UpdateTaskRunnable(XmlUtilities.getAttribLong(element, "id"));
    // run() is called directly, so the update completes before the state is read.
    runnable.run();
    this.setStateAttribute(taskElem, runnable.getState());
    return taskElem;
  }

  @Override
  public Element parse(final Element element) throws Exception {

    if (element.getName().equalsIgnoreCase("action")) {
      // The reply keeps the action name and every attribute of the order.
      final Element action = new Element(element.getName());
      for (final Attribute attrib : element.getAttributes()) {
        action.setAttribute(attrib.getName(), attrib.getValue());
      }
      action.addContent(this.parseChild(element));
      return action;
    }
    // The check ignores case, so both "task" and "TASK" are handled here.
    if (element.getName().equalsIgnoreCase("task")) {
      return this.handleTask(element);
    }
    return element;
  }
}

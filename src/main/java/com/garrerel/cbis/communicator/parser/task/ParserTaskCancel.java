package com.garrerel.cbis.communicator.parser.task;

import com.garrerel.cbis.communicator.parser.AbstractParser;
import com.garrerel.cbis.communicator.parser.XmlUtilities;
import com.garrerel.cbis.communicator.runnable.task.CancelTaskRunnable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Analyze user order to cancel a given task Typical "order up" format :" <action id="158167958"><task id="543456"/></action>"
 * 
 * Typical "order down" format :"
 * <action id="158167958"><task id="543456" state="success|fail"></task></action>"
 */
public class ParserTaskCancel extends AbstractParser {

  /**
   * Constructor for tasks executing users order
   * 
   * @param racine Root XML node
   */
  public ParserTaskCancel(final Element racine) {
    super(racine);
  }

  private Element handleTask(final Element element) {
    final Element taskElem = new Element(element.getName());
    // The id is echoed as raw text, while the cancel below uses the parsed long.
    taskElem.setAttribute("id", element.getAttributeValue("id"));
    // Cancel the task
    final CancelTaskRunnable runnable = new CancelTaskRunnable(XmlUtilities.getAttribLong(element, "id"));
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
      // The request's children are replaced in the reply by whatever parseChild returns.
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

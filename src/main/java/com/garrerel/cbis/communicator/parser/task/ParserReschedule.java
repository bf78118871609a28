package com.garrerel.cbis.communicator.parser.task;

import com.garrerel.cbis.communicator.parser.AbstractParser;
import com.garrerel.cbis.communicator.runnable.RescheduleAllTaskRunnable;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Analyze user order to reschedule all tasks
 * 
 * Typical "order up" format :" <action id="158167958"><task/></action>"
 * 
 * Typical "order down" format :"
 * <action id="158167958"><task state="success|fail"></task></action>"
 */
public class ParserReschedule extends AbstractParser {

  /**
   * Constructor for tasks executing users order
   * 
   * @param racine Root XML node
   */
  public ParserReschedule(final Element racine) {
    super(racine);
  }

  @Override
  public Element parse(final Element element) throws Exception {

    if (element.getName().equalsIgnoreCase("action")) {
      // The reply copies the action name and every attribute, e.g. id="158167958", so it carries
      // the same id as the order.
      final Element action = new Element(element.getName());
      for (final Attribute attrib : element.getAttributes()) {
        action.setAttribute(attrib.getName(), attrib.getValue());
      }
      // Children of the request are ignored. Exactly one task element holding the result is added.
      action.addContent(this.reschedule());
      return action;
    }
    return element;
  }

  private Element reschedule() {
    final Element taskElem = new Element("task");
    // Reschedule all tasks
    final RescheduleAllTaskRunnable runnable = new RescheduleAllTaskRunnable();
    // run() is called directly, so parse returns only after the whole reschedule has finished.
    runnable.run();
    this.setStateAttribute(taskElem, runnable.getState());
    return taskElem;
  }
}

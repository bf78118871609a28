/*
 * Reads typed values from attributes of a JDOM element, turning a missing attribute, an empty
 * value or a conversion failure into a fixed default instead of an exception. The numeric getters
 * return -1, the boolean getter false and the string getter null, so a caller cannot tell a stored
 * -1 or false from an absent attribute. Every getter is static and synchronized, so all calls
 * share one lock on the class.
 */
package com.garrerel.cbis.communicator.parser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

public final class XmlUtilities {

  /**
   * Class logger
   */
  private final static Logger logger = LogManager.getLogger(XmlUtilities.class);

  /**
   * Get attribute
   * 
   * @param element
   * @param attrib
   * @return Obtained attribute
   */
  public synchronized static boolean getAttribBoolean(final Element element, final String attrib) {
    boolean val = false;
    try {
      final Attribute attribute = element.getAttribute(attrib);
      if (attribute == null) {
        return false;
      }

      // An empty value returns the default here without a conversion attempt, so nothing is logged
      // for it.
      if (attribute.getValue().length() == 0) {
        return false;
      }

      val = attribute.getBooleanValue();

    } catch (final Exception e) {
      val = false;
      logger.error("Invalid boolean value", e);
    }
    return val;
  }

  /**
   * Get attribute
   * 
   * @param element
   * @param attrib
   * @return Obtained attribute
   */
  public synchronized static double getAttribDouble(final Element element, final String attrib) {
    double val = -1;
    try {
      final Attribute attribute = element.getAttribute(attrib);
      if (attribute == null) {
        return -1;
      }

      if (attribute.getValue().length() == 0) {
        return -1;
      }

      val = attribute.getDoubleValue();

    } catch (final Exception e) {
      val = -1;
      logger.error("Invalid double value", e);
    }
    return val;
  }

  /**
   * @param element
   * @param attrib
   * @return attrib value
   */
  public synchronized static int getAttribInt(final Element element, final String attrib) {
    int val = -1;
    try {
      final Attribute attribute = element.getAttribute(attrib);
      if (attribute == null) {
        return -1;
      }

      if (attribute.getValue().length() == 0) {
        return -1;
      }

      // Only the integer getter treats the exact, case-sensitive text "NULL" as absent:
      // value="NULL" gives -1 with nothing logged, whereas getAttribLong would log a conversion
      // error before returning -1.
      if (attribute.getValue().equals("NULL")) {
        return -1;
      }

      val = attribute.getIntValue();

    } catch (final Exception e) {
      val = -1;
      logger.error("Invalid int value", e);
    }
    return val;
  }

  /**
   * Get attribute
   * 
   * @param element
   * @param attrib
   * @return Obtained attribute
   */
  public synchronized static long getAttribLong(final Element element, final String attrib) {
    long val = -1;
    try {
      final Attribute attribute = element.getAttribute(attrib);
      if (attribute == null) {
        return -1;
      }

      if (attribute.getValue().length() == 0) {
        return -1;
      }

      val = attribute.getLongValue();

    } catch (final Exception e) {
      val = -1;
      logger.error("Invalid Long value", e);
    }
    return val;
  }
  
  /**
   * Get attribute
   * 
   * @param element
   * @param attrib
   * @return Obtained attribute
   */
  public synchronized static String getAttribString(final Element element, final String attrib) {
    String val = null;
    try {
      final Attribute attribute = element.getAttribute(attrib);
      if (attribute == null) {
        return null;
      }

      // The raw text is returned unconverted; only an empty value maps to null, so a value made of
      // spaces comes back unchanged.
      val = attribute.getValue();
      
      if (val.length() == 0) {
        return null;
      }

    } catch (final Exception e) {
      val = null;
      logger.error("Invalid String value", e);
    }
    return val;
  }
  
  /**
   * Constructor
   */
  private XmlUtilities() {
    // Do nothing
  }
  
}

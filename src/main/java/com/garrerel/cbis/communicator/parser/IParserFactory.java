package com.garrerel.cbis.communicator.parser;

import org.jdom2.Element;

/**
 * Interface implemented by any Parser factory.
 *
 */
public interface IParserFactory {

    /**
     * Get parser corresponding at header xml.
     *
     * @param racine Header xml.
     * @return Parser corresponding at root header, null otherwise.
     */
    IParser getParser(final Element racine);
}

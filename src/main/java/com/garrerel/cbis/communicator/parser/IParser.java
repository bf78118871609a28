package com.garrerel.cbis.communicator.parser;

import org.jdom2.Element;

/**
 * Xml parser interface.
 *
 */
interface IParser {

        /**
         * Execute xml parsing.
         *
         * @return Resulting xml element.
         * @exception Exception Throw exception.
         */
        Element execute() throws Exception;
}

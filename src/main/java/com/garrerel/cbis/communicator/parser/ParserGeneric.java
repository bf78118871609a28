package com.garrerel.cbis.communicator.parser;

import org.jdom2.Element;

/**
 * Generic xml parser implementation.
 *
 */
public class ParserGeneric extends AbstractParser {

    /**
     * Internal xml generic parser factory.
     */
    IParserFactory parserFactory = null;

    /**
     * Default constructor.
     *
     * @param racine Header element.
     * @param pf Internal Parser factory.
     */
    public ParserGeneric(final Element racine, final IParserFactory pf) {
        super(racine);
        parserFactory = pf;
    }

    /**
     * Execute xml parser.
     *
     * @return Resulting answer xml element.
     * @exception Exception Throws exception.
     */
    @Override
    public Element execute() throws Exception {
        return (super.execute());
    }

    /**
     * Parse xml input node.
     *
     * @param element Node.
     * @return Answer xml of request.
     */
    @Override
    public Element parse(final Element element) throws Exception {
        if (element.getName().equalsIgnoreCase("data")) {
            final Element rElement = new Element(element.getName());
            rElement.addContent(parseChild(element));
            return rElement;
        } else if (element.getName().equalsIgnoreCase("action")) {
            final IParser parser = parserFactory.getParser(element);

            if (parser == null) {
                return (handleUnknownNode(element));
            }
            return parser.execute();
        }
        return handleUnknownNode(element);
    }
}

/*
 * Serves one client connection. It reads UTF-8 text until a blank line, end of stream or a SUB
 * character and parses it as an XML document. It passes the root element to ParserGeneric with a
 * ParserFactory and writes the answer element back as pretty-printed XML before closing the
 * socket. Exactly one request is handled per connection, and any failure is logged and the socket
 * closed in finally without an answer.
 */
package com.garrerel.cbis.communicator;

import com.garrerel.cbis.communicator.parser.ParserFactory;
import com.garrerel.cbis.communicator.parser.ParserGeneric;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Thread to handle network communication.
 *
 */
class NetworkRunnable implements Runnable {

    /**
     * Main logger.
     */
    private static final Logger logger = LogManager.getLogger(NetworkRunnable.class);

    /**
     * Socket client.
     */
    private final Socket client;

    /**
     * Constructor.
     *
     * @param socket socket
     */
    NetworkRunnable(final Socket socket) {
        this.client = socket;
    }

    /**
     * Run.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        try {
            final InputStreamReader in = new InputStreamReader(client
                    .getInputStream(), "UTF-8");
            final OutputStreamWriter out = new OutputStreamWriter(client
                    .getOutputStream(), "UTF-8");
            final BufferedReader buff = new BufferedReader(in);
            final StringBuffer buffer = new StringBuffer();
            final XMLOutputter outputter = new XMLOutputter(Format
                    .getPrettyFormat());

            // Setup sax builder.
            final SAXBuilder sxb = new SAXBuilder();
            // Entity expansion, external general and parameter entities and loading of external
            // DTDs are all turned off, so the builder does not fetch or inline content named by
            // the request.
            sxb.setExpandEntities(false);
            sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            while (true) {
                int ch;
                // Read until a blank line, end of stream or SUB character.
                if ((ch = buff.read()) > -1 && ch != 26) {
                    buffer.append((char) ch);
                    // The request ends only when a '\n' directly follows another '\n'. For
                    // example, after reading "<data/>" plus two newlines the last two characters
                    // are both '\n', so control falls through to parsing, while a single newline
                    // keeps reading.
                    if (ch != '\n' || buffer.length() < 2
                            || buffer.charAt(buffer.length() - 2) != '\n') {
                        continue;
                    }
                }

                // Get request.
                final InputStream is = new ByteArrayInputStream(buffer
                        .toString().getBytes("UTF-8"));
                // When the stream ends or a SUB (26) arrives, whatever was buffered is parsed as
                // is, and an empty or partial document makes build throw into the catch below.
                final Document request = sxb.build(is);

                // Logging.
                logger.debug("Input :\n" + outputter.outputString(request));

                // Parse request and get answer.
                final ParserGeneric parser = new ParserGeneric(request
                        .getRootElement(),
                        new ParserFactory());
                final Element e = parser.execute();

                // Logging.
                final Document answer = new Document(e);
                logger.debug("Output :\n" + outputter.outputString(answer));

                // Write answer.
                outputter.output(answer, out);
                // The flush is needed because OutputStreamWriter buffers its output, and closing
                // the socket next does not flush the writer.
                out.flush();

                // Close connection.
                client.close();
                return;
            }
        } catch (final Exception e) {
           logger.error("Network error for treatment of request " + client, e);
        } finally {
            try {
                // The success path has already closed the client, so this check avoids a second
                // close.
                if (!client.isClosed()) {
                    client.close();
                }
            } catch (final Exception e1) {
                logger.error("Network error closing connexion of " + client, e1);
            }
        }
    }
}

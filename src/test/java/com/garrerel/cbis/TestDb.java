/*
 * Test helper for the local MariaDB databases and the engine. Both sql and query open a fresh
 * connection on each call. query flattens a result into text: columns are joined by commas and
 * each row ends with a semicolon, so rows (1, a) and (2, b) read "1,a;2,b;". await polls that
 * text, action runs an XML request in this process, and send posts one to a running daemon over
 * TCP.
 */
package com.garrerel.cbis;

import com.garrerel.cbis.communicator.parser.ParserFactory;
import com.garrerel.cbis.communicator.parser.ParserGeneric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Test helper: SQL on the local databases of the shipped profiles, and one XML action sent to the
 * engine's port.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void sql(final String db, final String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "cbis", "cbis");
                Statement st = c.createStatement()) {
            for (final String s : statements) {
                st.execute(s);
            }
        }
    }

    public static String query(final String db, final String select) throws Exception {
        final StringBuilder out = new StringBuilder();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + db, "cbis", "cbis");
                Statement st = c.createStatement(); ResultSet rs = st.executeQuery(select)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getString returns null for a SQL NULL, and StringBuilder appends that as the
                    // word null, as in "1,null,1;".
                    out.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                out.append(';');
            }
        }
        return out.toString();
    }

    /** Runs an XML request through the program's own parser, as NetworkRunnable does. */
    public static String action(final String xml) throws Exception {
        return new XMLOutputter().outputString(new ParserGeneric(
                new SAXBuilder().build(new StringReader(xml)).getRootElement(), new ParserFactory()).execute());
    }

    /** Waits up to 60 s for a query to give the expected rows. */
    public static String await(final String db, final String select, final String expected) throws Exception {
        String rows = null;
        // Polls every 100 ms, at most 600 times. rows keeps the last result, so a call that times
        // out returns what was actually read and the caller's assertEquals shows it.
        for (int i = 0; i < 600 && !expected.equals(rows = query(db, select)); i++) {
            Thread.sleep(100);
        }
        return rows;
    }

    public static String send(final int port, final String xml) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            final OutputStreamWriter out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(xml + "\n\n");
            out.flush();
            // lines() reads until the engine closes the stream, so this call blocks until the
            // whole answer is written and the connection ends.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).lines()
                    .collect(Collectors.joining("\n"));
        }
    }
}

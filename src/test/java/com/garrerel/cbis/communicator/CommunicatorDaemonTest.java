/*
 * Starts the daemon on a port set in mod_bi_options, sends it an unknown action over TCP and
 * expects an error node back. The port option is removed before the assertion.
 */
package com.garrerel.cbis.communicator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrerel.cbis.TestDb;

import org.junit.jupiter.api.Test;

class CommunicatorDaemonTest {

    @Test
    void answersAnActionSentToItsPort() throws Exception {
        TestDb.sql("monitoring", "REPLACE INTO mod_bi_options VALUES ('cbis.port', '12340')");
        new CommunicatorDaemon().start();
        String answer = null;
        // Retries up to 50 times, 100 ms apart, while the connection is refused because the
        // listener is not bound yet.
        for (int i = 0; i < 50 && answer == null; i++) {
            try {
                answer = TestDb.send(12340, "<data><action type=\"nosuchaction\" id=\"1\"/></data>");
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        TestDb.sql("monitoring", "DELETE FROM mod_bi_options WHERE opt_key = 'cbis.port'");
        assertTrue(answer.contains("<Error value=\"unknown node : action\" />"), answer);
    }
}

/*
 * Checks that startup with a locked database account opens no agent listener, and that the service
 * start and stop calls work in a child JVM that reports on its output. The locking test changes
 * accounts on the shared MySQL server through the mysql client.
 */
package com.beldelia.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Start without a database, and the service calls in a JVM of their own, since stop() ends it.
 */
class ServiceTest {

    /**
     * Runs the mysql client as root with no password and fails the test on a nonzero exit code.
     */
    static void mysqlRoot(String sql) throws Exception {
        assertEquals(0, new ProcessBuilder("mysql", "-uroot", "-e", sql).inheritIO().start().waitFor());
    }

    @Test
    void startsNothingWithoutTheDatabase() throws Exception {
        String users = "'beldelia'@'localhost', 'beldelia'@'127.0.0.1'";
        mysqlRoot("ALTER USER " + users.replace(", ", " ACCOUNT LOCK; ALTER USER ") + " ACCOUNT LOCK");
        try {
            Remote remote = new Remote(new String[0]);
            remote.init();
            // With the account locked, init returns without creating the agent listener.
            assertNull(remote.agentListener);
        } finally {
            // Unlocking in finally lets later tests log in even when an assertion above fails.
            mysqlRoot("ALTER USER " + users.replace(", ", " ACCOUNT UNLOCK; ALTER USER ") + " ACCOUNT UNLOCK");
        }
    }

    @Test
    void serviceStartsAndServiceStopEndsTheProcess() throws Exception {
        // The child JVM reuses this class path and runs this class's main, with the keystore paths
        // given as properties.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dremote.agentKeystore=keys/remote.keystore", "-Dremote.httpsKeystore=keys/https.keystore",
                ServiceTest.class.getName()).redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 and the printed start, database, website check and stop lines show the whole
        // service cycle ran.
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Start Service:[svc]"), output);
        assertTrue(output.contains("Connected Database:beldelia"), output);
        assertTrue(output.contains("WebsiteChecker.run"), output);
        assertTrue(output.contains("Stop Service:[svc]"), output);
    }

    /**
     * What a service host does: start in a thread of its own, later stop.
     */
    public static void main(String[] args) {
        // serviceStart runs on a daemon thread so this thread can call serviceStop after 5
        // seconds.
        Thread service = new Thread(() -> Remote.serviceStart(new String[] {"svc"}));
        service.setDaemon(true);
        service.start();
        Utils.sleep(5000);
        Remote.serviceStop(new String[] {"svc"});
    }
}

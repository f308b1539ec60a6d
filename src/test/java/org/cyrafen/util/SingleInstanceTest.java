package org.cyrafen.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The second-launch probe against the first instance's activation port. */
class SingleInstanceTest {

    @Test
    void secondLaunchIsAnsweredByTheFirstInstance() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The first instance claims the port at start-up; a later launch's probe gets its ACK.
        assertTrue(SingleInstance.claimPort(port));
        assertTrue(SingleInstance.probeExistingInstance(port));
        // A second claim of the same port fails: the listener keeps it.
        assertFalse(SingleInstance.claimPort(port));
    }

    @Test
    void aPortHeldByAnotherProgramIsNoInstance() throws Exception {
        try (ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Accepts and closes without the activation reply.
            Thread t = Thread.ofPlatform().daemon(true).start(() -> {
                while (!other.isClosed()) {
                    try (Socket s = other.accept()) {
                        s.getOutputStream().write("HTTP/1.0 400\n".getBytes());
                    } catch (Exception ignored) {
                    }
                }
            });
            assertFalse(SingleInstance.probeExistingInstance(other.getLocalPort()));
            t.interrupt();
        }
    }
}

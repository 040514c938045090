/*
 * Tests how HSMServerGroup.response picks servers: it moves past a server it cannot reach to the
 * next one, it takes servers in turn, and a down HSMServer becomes usable again after the restart
 * timeout. Requests are raw bytes of HEADER, command 1E and a body, and replies are read after
 * their header. The servers used are the shared STUB, fresh HSMStub instances, and ports where
 * nothing answers.
 */
package cn.lanriza.hsm.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class HSMServerGroupTest extends HSMTestBase {

    /**
     * The group's reply starts with the same header, which is cut off so the assertions compare
     * only the reply code and its fields.
     */
    private static byte[] query(HSMServerGroup group, String body) throws IOException {
        byte[] reply = group.response((HEADER + "1E" + body).getBytes());
        return new String(reply).substring(HEADER.length()).getBytes();
    }

    /**
     * Binds a free port and closes it at once, so connections to that port are expected to be
     * refused.
     */
    private static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void failsOverFromADeadServer() throws IOException {
        HSMServerGroup group = new HSMServerGroup()
                .addServer(new HSMServer("127.0.0.1", deadPort(), 1000))
                .addServer(new HSMServer("127.0.0.1", STUB.getPort(), 1000));
        // Four rounds cover both starting positions of the rotation, so whenever the dead server
        // is picked the request must fall over to STUB.
        for (int i = 0; i < 4; i++) {
            assertEquals("1F000", new String(query(group, "2A0")));
        }
        HSMServerGroup dead = new HSMServerGroup().addServer(new HSMServer("127.0.0.1", deadPort(), 1000));
        // With no other server to try, the connection failure reaches the caller as an
        // IOException.
        assertThrows(IOException.class, () -> dead.response(HEADER.getBytes()));
    }

    @Test
    void goesRoundRobin() throws IOException {
        HSMServerGroup group = new HSMServerGroup()
                .addServer(new HSMServer("127.0.0.1", start().getPort(), 1000))
                .addServer(new HSMServer("127.0.0.1", start().getPort(), 1000));
        query(group, "1A0"); // authorized on one of the two stand-ins only
        // The next query goes to the other server, which answers 1F000; the one after returns to
        // the authorized server, which answers 1F001.
        assertEquals("1F000", new String(query(group, "2A0")));
        assertEquals("1F001", new String(query(group, "2A0")));
    }

    @Test
    void failsOverWhileAnotherRequestTakesTheNextServer() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The silent socket accepts connections but never replies.
        try (ServerSocket silent = new ServerSocket(0)) {
            HSMServerGroup group = new HSMServerGroup()
                    .addServer(new HSMServer("127.0.0.1", silent.getLocalPort(), 1000))
                    .addServer(new HSMServer("127.0.0.1", STUB.getPort(), 1000));
            Future<byte[]> first = pool.submit(() -> query(group, "2A0"));
            // Which server the first request draws depends on where the shared rotation stands
            // after earlier calls, so the accept waits only 200 ms to find out.
            silent.setSoTimeout(200);
            Socket held;
            try {
                held = silent.accept();
            } catch (SocketTimeoutException e) { // the first request drew the stand-in; the next draws the silent server
                first.get();
                first = pool.submit(() -> query(group, "2A0"));
                held = silent.accept();
            }
            // first.get() runs while the silent connection is still held open, so the first
            // request can answer only after it gives up on the silent server and moves on to STUB.
            try (Socket ignored = held) {
                // While the first request waits on the silent server, a second takes the stand-in.
                assertEquals("1F000", new String(query(group, "2A0")));
                assertEquals("1F000", new String(first.get()));
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void skipsADownServerUntilTheRestartTimeoutPasses() throws InterruptedException {
        // Port 1 is never contacted; updateState(false) marks the server down and returns it.
        HSMServer down = new HSMServer("127.0.0.1", 1, 1000).updateState(false);
        assertFalse(down.isUsable());
        // RESTART_TIMEOUT is 300, set through Loader in HSMTestBase, so sleeping 350 ms passes it.
        Thread.sleep(RESTART_TIMEOUT + 50);
        assertTrue(down.isUsable());
        assertTrue(down.updateState(true).isUsable());
    }
}

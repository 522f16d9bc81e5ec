/*
 * Starts an HTTPServer on a fixed loopback port and records each handler callback as a string, so
 * each test compares the ordered list of events. BLEJobsTest.run drives the main looper until a
 * condition on that list holds or its time limit passes. The first test sends raw requests over
 * sockets and checks that only the exact path, sent with CRLF line ends and headers, is answered
 * and completes the wait. The second test holds a connection open without sending anything and
 * expects the wait to end with a timeout error. Each test uses its own port.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {

    /**
     * request() always connects to PORT, so it only reaches the first test's server; the second
     * test opens its own socket on PORT + 1.
     */
    private static final int PORT = 50081;

    /** Only a request for the exact path, with CRLF line ends and headers, is answered and completes the wait. */
    @Test
    public void answersExactPathWithCrlfAndHeaders() throws Exception {
        // A thread-safe list, so the condition polled by BLEJobsTest.run can read it while the
        // callbacks add to it.
        List<String> events = new CopyOnWriteArrayList<>();
        new HTTPServer(false, "/cb", PORT, 3000, recorder(events)).run();
        // No request is sent until the created event is recorded, which also shows the path and
        // port the server reports.
        BLEJobsTest.run(2000, () -> !events.isEmpty());
        assertEquals(List.of("created /cb " + PORT), events);

        // A longer path, a prefix of the path and LF-only line ends each get the connection closed
        // with no status line, so request() returns null.
        assertNull(request("GET /cb/x HTTP/1.1\r\nHost: phone\r\n\r\n"));
        assertNull(request("GET /c HTTP/1.1\r\nHost: phone\r\n\r\n"));
        assertNull(request("GET /cb HTTP/1.1\nHost: phone\n\n"));
        assertEquals("HTTP/1.1 200 OK", request("GET /cb HTTP/1.1\r\nHost: phone\r\nAccept: */*\r\n\r\n"));
        // The 200 reply is followed by a complete event carrying the client's address, here the
        // loopback address.
        BLEJobsTest.run(2000, () -> events.size() == 2);
        assertEquals(List.of("created /cb " + PORT, "complete 127.0.0.1"), events);
    }

    /** A client that connects and sends nothing does not hold the wait: it ends, with a timeout. */
    @Test
    public void silentClientDoesNotHoldTheWait() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // A timeout of 500, well below the 3000 the test then waits, so the TIME_OUT error must
        // come from the server's own timer.
        new HTTPServer(false, "/cb", PORT + 1, 500, recorder(events)).run();
        BLEJobsTest.run(2000, () -> !events.isEmpty());
        // The socket is closed only after the wait ends, so the error must arrive while the silent
        // client is still connected.
        try (Socket silent = new Socket("127.0.0.1", PORT + 1)) {
            BLEJobsTest.run(3000, () -> events.size() == 2);
        }
        assertEquals(List.of("created /cb " + (PORT + 1), "error TIME_OUT"), events);
    }

    /**
     * Only the path, port, host address or error reason go into each event string; the P2P flag
     * and the ports of complete and error are dropped.
     */
    private static HTTPServer.HTTPServerResponseHandler recorder(List<String> events) {
        return new HTTPServer.HTTPServerResponseHandler() {
            public void created(String path, int port, boolean isP2PNetwork) {
                events.add("created " + path + " " + port);
            }

            public void complete(String hostAddress, int port, boolean isP2PNetwork) {
                events.add("complete " + hostAddress);
            }

            public void error(HTTPServer.ErrorReason errorReason, int port, boolean isP2PNetwork) {
                events.add("error " + errorReason);
            }
        };
    }

    /** Sends a request and ends the output; returns the first line of the reply, null if closed unanswered. */
    private static String request(String text) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            // Ending the output tells the server that no more request bytes will come, so it can
            // judge the request as it stands.
            socket.shutdownOutput();
            // readLine returns null when the server closes the connection without sending a line.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }
}

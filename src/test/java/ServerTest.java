/*
 * Tests a server whose main takes a port argument. Each test starts it on a daemon thread at a
 * free port, connects with retries, and checks what arrives on the socket and what the server
 * prints. Setup sends System.out and System.err into one shared buffer, and teardown interrupts
 * the server thread and restores both streams.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerTest {
    /**
     * A record is digits, '>', an arithmetic expression ending in '=', '<' and digits; for example
     * "12>3+4=<5" matches.
     */
    private static final String RECORD = "\\d+>((\\d+[-+*/])+\\d+=|(\\d+[-+*/]{2})+\\d+=[-+*/]\\d)<\\d+";
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Thread server;
    private int port;

    @Before
    public void captureOutput() {
        System.setOut(new PrintStream(output, true));
        System.setErr(new PrintStream(output, true));
    }

    @After
    public void stopServer() {
        // The server ends at its next pause
        if (server != null)
            server.interrupt();
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private Socket start() throws Exception {
        // Binding port 0 makes the OS pick a free port, which is released here so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new Thread(() -> {
            try {
                // Catching the checked InterruptedException lets the interrupt from teardown end
                // the thread quietly.
                Server.main(new String[] {"" + port});
            } catch (InterruptedException e) {
            }
        });
        // As a daemon, this thread cannot keep the JVM alive once the tests finish.
        server.setDaemon(true);
        server.start();
        return connect();
    }

    private Socket connect() throws Exception {
        // Retries every 50 ms until the server accepts, and relies on the test timeout to stop.
        while (true) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                Thread.sleep(50);
            }
        }
    }

    @Test(timeout = 90000)
    public void streamsRecordsInPieces() throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(start().getInputStream()));
        String text = reader.readLine();
        int lines = 1;
        // Read until the next record has begun after the first one's '<'
        for (; !text.matches(".*<.*>.*"); lines++)
            text += reader.readLine();

        assertTrue(text, text.matches(RECORD + "\\d+>.*"));
        // lines counts readLine calls, so more than two means the first record arrived over
        // several lines.
        assertTrue("whole records on one line", lines > 2);
        assertTrue(output.toString().startsWith("Server is listening on port " + port + System.lineSeparator()
                + "New client connected. Data transmission begins."));
    }

    @Test(timeout = 30000)
    public void servesNextClientAfterLeave() throws Exception {
        Socket first = start();
        // Reading one byte waits until transmission has begun before leaving.
        first.getInputStream().read();
        first.close();

        // A byte on a new connection shows the server accepted another client after the first
        // left.
        assertTrue(connect().getInputStream().read() >= 0);
        assertTrue(output.toString().contains("Disconnected. Data transmission stops."));
    }

    @Test(timeout = 10000)
    public void endsWithoutPortOrWhenPortIsTaken() throws Exception {
        // With no port argument, main returns without printing anything.
        Server.main(new String[0]);
        assertEquals("", output.toString());

        // Holding the port open makes the server's bind fail, so it prints an exception message.
        try (ServerSocket taken = new ServerSocket(0)) {
            Server.main(new String[] {"" + taken.getLocalPort()});
        }
        assertTrue(output.toString().startsWith("Server exception: "));
    }
}

/*
 * Launches tunnel programs for the tests and talks to them over loopback. Before each test a
 * temporary folder is made. config writes a program's properties into it, and start runs the
 * launcher in a new JVM, passing the folder and file name as system properties and sending its
 * output to the config name plus ".out". stopAll kills those JVMs, closes what closeAfter
 * registered and deletes the folder. The tunnel client can also run in this JVM, so the Swing
 * helpers can answer its windows. The GIOP helpers and GiopPeer play both ends of an IIOP
 * exchange.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import com.lanvebex.proxycommunications.pycssltunnel.tunneling.util.CATProxyLauncher;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the programs through the launcher, each as its own JVM in a temporary folder holding its
 * config, and stops them after each test. Holds the loopback peers the tests talk to.
 */
public abstract class TunnelTestSupport {
    /**
     * Main class of every launched JVM; SERVER or CLIENT is passed to it as the program argument.
     */
    static final String LAUNCHER = "com.lanvebex.proxycommunications.pycssltunnel.tunneling.util.CATProxyLauncher";
    static final String SERVER = "com.lanvebex.proxycommunications.pycssltunnel.tunneling.http.CATHttpTunnelServer";
    static final String CLIENT = "com.lanvebex.proxycommunications.pycssltunnel.tunneling.http.CATHttpTunnelClient";

    /**
     * Per-test folder: the working directory and config location of launched programs, and where
     * their .out files land.
     */
    protected File _dir;
    private final List<Process> _processes = new ArrayList<>();
    /**
     * Sockets, peers and servers registered through closeAfter; stopAll closes them only after the
     * processes are gone.
     */
    private final List<Closeable> _closeables = new ArrayList<>();

    @Before
    public void createFolder() throws IOException {
        _dir = Files.createTempDirectory("tunnel").toFile();
    }

    @After
    public void stopAll() throws Exception {
        // waitFor after destroyForcibly makes sure each JVM has exited before its folder is
        // deleted below.
        for (Process p : _processes)
            p.destroyForcibly().waitFor();
        for (Closeable c : _closeables)
            c.close();
        try (Stream<Path> files = Files.walk(_dir.toPath())) {
            // Files.walk lists a folder before its contents and a child path sorts after its
            // parent, so reverse order deletes files before the folders holding them; a non-empty
            // folder would not be deleted.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    protected <T extends Closeable> T closeAfter(T c) {
        _closeables.add(c);
        return c;
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed on return so a program
     * can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected File file(String name) {
        return new File(_dir, name);
    }

    protected String path(String name) {
        return file(name).getAbsolutePath();
    }

    protected File config(String name, String... lines) throws IOException {
        // Each argument becomes one line of the file, e.g. config("a", "x=1", "y=2") writes two
        // lines.
        Files.write(file(name).toPath(), Arrays.asList(lines));
        return file(name);
    }

    /** Starts the launcher with the given program and config; its output goes to name + ".out". */
    protected Process start(String program, String config, String... jvmOptions) throws IOException {
        List<String> cmd = new ArrayList<>();
        // Uses the java of the running JVM and its class path, so the child sees the same classes.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // jvmOptions go before -cp so they reach the JVM rather than the launcher.
        cmd.addAll(Arrays.asList(jvmOptions));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "-DCATProxyPropertiesFilePath=" + _dir.getAbsolutePath(),
                "-DCATProxyPropertiesFileName=" + config, LAUNCHER));
        if (program != null)
            cmd.add(program);
        // stderr is merged into stdout and both go to config + ".out", which output and outputHas
        // read.
        Process p = new ProcessBuilder(cmd).directory(_dir).redirectErrorStream(true)
                .redirectOutput(file(config + ".out")).start();
        _processes.add(p);
        return p;
    }

    /** Starts the tunnel server and waits until it listens. */
    protected Process startServer(String config, int port) throws Exception {
        Process p = start(SERVER, config);
        // connect retries until the server accepts; the probe socket is then closed at once.
        connect("127.0.0.1", port).close();
        return p;
    }

    /** Starts the tunnel client in this JVM, as the launcher does, so that its windows can be answered. */
    protected void startClientHere(String config) {
        // The same two properties that start passes with -D; they stay set in this JVM after the
        // call.
        System.setProperty("CATProxyPropertiesFilePath", _dir.getAbsolutePath());
        System.setProperty("CATProxyPropertiesFileName", config);
        CATProxyLauncher.main(new String[] { CLIENT });
    }

    /** Waits for a showing window of this JVM that the filter accepts. */
    static Window window(Predicate<Window> filter) throws InterruptedException {
        // One-element array because the lambda cannot assign a local; when several windows match,
        // the last one listed wins.
        Window[] found = new Window[1];
        waitFor("a window", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && filter.test(w))
                    found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first list of every descendant, each parent before its children; c itself is not
     * included.
     */
    static List<Component> components(Container c) {
        List<Component> all = new ArrayList<>();
        for (Component child : c.getComponents()) {
            all.add(child);
            if (child instanceof Container)
                all.addAll(components((Container) child));
        }
        return all;
    }

    static void click(Window w, String button) throws Exception {
        // Runs on the event dispatch thread and waits; every button with exactly that text is
        // clicked, and no match is not an error.
        SwingUtilities.invokeAndWait(() -> components(w).stream()
                .filter(c -> c instanceof JButton && button.equals(((JButton) c).getText()))
                .forEach(c -> ((JButton) c).doClick()));
    }

    /** Types the credentials in the "Enter Network Password" window and presses OK. */
    static void typeCredentials(String user, String password) throws Exception {
        Window w = window(f -> f instanceof JFrame && "Enter Network Password".equals(((JFrame) f).getTitle()));
        SwingUtilities.invokeAndWait(() -> {
            // JPasswordField extends JTextField, so its check must come first or the password
            // field would get the user name.
            for (Component c : components(w))
                if (c instanceof JPasswordField)
                    ((JPasswordField) c).setText(password);
                else if (c instanceof JTextField)
                    ((JTextField) c).setText(user);
        });
        click(w, "OK");
    }

    /** Answers the next confirmation window with Yes or No and returns its question. */
    static String answer(boolean yes) throws Exception {
        Window w = window(d -> d instanceof JDialog && components(d).stream().anyMatch(c -> c instanceof JOptionPane));
        JOptionPane pane = (JOptionPane) components(w).stream().filter(c -> c instanceof JOptionPane).findFirst().get();
        // The message is read as an array whose first element is the question; any other message
        // type throws ClassCastException.
        String question = String.valueOf(((Object[]) pane.getMessage())[0]);
        // a modal dialog hidden before the thread that shows it starts waiting keeps that thread waiting
        Thread.sleep(500);
        click(w, yes ? "Yes" : "No");
        return question;
    }

    static boolean credentialsWindowShowing() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JFrame && "Enter Network Password".equals(((JFrame) w).getTitle()))
                return true;
        return false;
    }

    /**
     * A web server answering with the request's method, URI, body and Content-Length count, and
     * two Set-Cookie headers.
     */
    protected int webServer() throws IOException {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        web.createContext("/", exchange -> {
            // For GET /x with no body and no Content-Length header the body is "GET /x [] 0"; the
            // last number counts Content-Length header values, not bytes.
            String body = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ["
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) + "] "
                    + exchange.getRequestHeaders().getOrDefault("Content-Length", List.of()).size();
            // ISO-8859-1 maps each byte to one char and back, so request bytes come out unchanged.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Set-Cookie", "a=1");
            exchange.getResponseHeaders().add("Set-Cookie", "b=2");
            // a path holding "chunked" is answered with a chunked body
            exchange.sendResponseHeaders(200, body.contains("chunked") ? 0 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        web.start();
        // Registered as a Closeable lambda so stopAll stops the server with no delay.
        closeAfter(() -> web.stop(0));
        return web.getAddress().getPort();
    }

    protected String output(String name) throws IOException {
        File f = file(name);
        // A file not yet written reads as empty, so polling callers see no match instead of an
        // exception.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    protected boolean outputHas(String name, String text) {
        try {
            return output(name).contains(text);
        } catch (IOException e) {
            // A read error counts as not found, so waitFor keeps polling.
            return false;
        }
    }

    protected static int exitCode(Process p) throws InterruptedException {
        // exitValue throws while the process still runs, hence the wait first.
        waitFor("process exit", () -> !p.isAlive());
        return p.exitValue();
    }

    /** Makes a PKCS12 key store holding one self-signed key pair, with password "changeit". */
    protected String keyStore(String name) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        // keytool of the running JDK; -validity is given in days.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", path(name),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // Arguments are evaluated left to right, so readAll drains keytool's output before waitFor
        // and a full pipe cannot block it; that output becomes the failure message.
        assertEquals(readAll(p.getInputStream()), 0, p.waitFor());
        return path(name);
    }

    /** Starts a tunnel server over HTTPS with the key pair of a new "server.p12" and returns its port. */
    protected int startSecuredServer(GiopPeer peer) throws Exception {
        String store = keyStore("server.p12");
        int serverPort = freePort();
        // forwardPorts names only the peer's port, and the key store is the one just made.
        config("server.properties", "listenPort=" + serverPort, "forwardPorts=" + peer.port(), "debugLevel=1",
                "secured=true", "keyStore=" + store, "keyStorePassword=changeit", "keyStoreType=PKCS12");
        startServer("server.properties", serverPort);
        return serverPort;
    }

    /** Client settings for the custom SSL socket factory with an empty trust store. */
    protected String customFactorySettings() {
        // Newline-separated lines for a config; empty.p12 is only named here, in the test folder,
        // and this method does not create it.
        return "secured=true\nretry=1\ndebugLevel=3\nsecurityProvider=sun.security.ssl.SunJSSE"
                + "\ncustomSSLSocketFactory=com.lanvebex.proxycommunications.pycssltunnel.tunneling.ssl.SSLSocketFactory"
                + "\ntrustStore=" + path("empty.p12") + "\ntrustStorePassword=changeit\ntrustStoreType=PKCS12";
    }

    /** Connects to a program's port, waiting for it to listen. */
    protected Socket connect(String host, int port) throws Exception {
        // Retries every 100 ms for up to 20 s while the port refuses, then rethrows the
        // ConnectException.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                // Registered for stopAll as soon as it opens; the 20 s read timeout makes a silent
                // peer fail a test instead of hanging it.
                Socket s = closeAfter(new Socket(host, port));
                s.setSoTimeout(20000);
                return s;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Connects an IIOP client to the tunnel client and sends the preamble. */
    protected Socket preamble(int clientPort, String host, int connectPort, int finalPort) throws Exception {
        Socket s = connect("127.0.0.1", clientPort);
        // Preamble: one byte of host length, the host in ASCII, then connectPort and finalPort as
        // little-endian ints, 1 + n + 8 bytes; for "localhost" that is 18. The length must fit in
        // one byte.
        ByteBuffer b = ByteBuffer.allocate(9 + host.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) host.length()).put(host.getBytes(StandardCharsets.US_ASCII)).putInt(connectPort).putInt(finalPort);
        s.getOutputStream().write(b.array());
        s.getOutputStream().flush();
        return s;
    }

    /** Sends an HTTP GET after the preamble, as a client of the relays does, and returns the response. */
    protected String relay(int clientPort, int connectPort, int finalPort, String path) throws Exception {
        Socket s = preamble(clientPort, "localhost", connectPort, finalPort);
        OutputStream out = s.getOutputStream();
        // The Host header names finalPort; readAll returns once the tunnel closes the stream.
        out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost:" + finalPort + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return readAll(s.getInputStream());
    }

    static void sendGiop(Socket s, int requestId, boolean twoWay, String payload) throws IOException {
        byte[] p = payload.getBytes(StandardCharsets.US_ASCII);
        // A 12-byte header plus 9 body bytes before the payload; "hello" gives 26 bytes with a
        // size field of 14.
        ByteBuffer b = ByteBuffer.allocate(21 + p.length);
        // Magic, version 1.0, flags 0 (big-endian, as ByteBuffer writes by default), message type
        // 0 for Request.
        b.put("GIOP".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0);
        // Body: an int 0, the request id and a response-expected byte, then the payload; GiopPeer
        // reads them at the same offsets.
        b.putInt(9 + p.length).putInt(0).putInt(requestId).put((byte) (twoWay ? 1 : 0)).put(p);
        s.getOutputStream().write(b.array());
        s.getOutputStream().flush();
    }

    /** Reads one GIOP Reply and returns its payload. */
    static String readGiop(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[12];
        in.readFully(header);
        // The size is read big-endian from bytes 8 to 11 without checking the flags, which fits
        // GiopPeer's big-endian replies.
        byte[] body = new byte[ByteBuffer.wrap(header, 8, 4).getInt()];
        in.readFully(body);
        // The reply body opens with three ints, so the payload starts at offset 12.
        return new String(body, 12, body.length - 12, StandardCharsets.US_ASCII);
    }

    /** Two two-way requests and a oneway one on one connection, as an IIOP client sends them. */
    static void exchange(Socket iiop, GiopPeer peer) throws Exception {
        sendGiop(iiop, 1, true, "hello");
        assertEquals("REPLY:HELLO", readGiop(iiop));
        sendGiop(iiop, 2, false, "oneway");
        sendGiop(iiop, 3, true, "world");
        assertEquals("REPLY:WORLD", readGiop(iiop));
        List<String> received = peer.received();
        // The peer keeps payloads from every connection, so only the last three are compared;
        // fewer than three makes subList throw.
        assertEquals(Arrays.asList("hello", "oneway", "world"), received.subList(received.size() - 3, received.size()));
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until end of stream, so the other side must close or the socket timeout fires.
        in.transferTo(out);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /** Sends a raw HTTP request and returns the whole response. */
    protected String http(int port, String request) throws Exception {
        Socket s = connect("127.0.0.1", port);
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return readAll(s.getInputStream());
    }

    /**
     * A GIOP server on loopback: answers each request that expects a reply with a Reply carrying
     * "REPLY:" and the request's payload in capitals, and keeps the payloads it got.
     */
    static class GiopPeer implements Closeable {
        /**
         * Loopback listener on a system-chosen port; closing it makes accept throw, which ends the
         * accept thread.
         */
        private final ServerSocket _server;
        /**
         * Synchronized because connection threads add to it while the test reads; received returns
         * a copy.
         */
        private final List<String> _received = Collections.synchronizedList(new ArrayList<>());

        GiopPeer() throws IOException {
            _server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // One daemon thread accepts and each connection gets its own daemon thread, so none of
            // them keeps the JVM alive.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = _server.accept();
                        Thread h = new Thread(() -> serve(s));
                        h.setDaemon(true);
                        h.start();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return _server.getLocalPort();
        }

        List<String> received() {
            return new ArrayList<>(_received);
        }

        private void serve(Socket s) {
            try (Socket c = s) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                // Ends when the other side closes the connection and readFully throws.
                while (true) {
                    byte[] header = new byte[12];
                    in.readFully(header);
                    ByteBuffer size = ByteBuffer.wrap(header, 8, 4);
                    // Bit 0 of the flags byte set means the sender wrote little-endian, so the
                    // size is read in that order.
                    if ((header[6] & 1) == 1)
                        size.order(ByteOrder.LITTLE_ENDIAN);
                    byte[] body = new byte[size.getInt()];
                    in.readFully(body);
                    // The payload follows the two ints and the response byte, as sendGiop writes
                    // them.
                    String payload = new String(body, 9, body.length - 9, StandardCharsets.US_ASCII);
                    _received.add(payload);
                    // A nonzero response byte asks for a Reply; oneway requests get none.
                    if (body[8] != 0) {
                        byte[] p = ("REPLY:" + payload.toUpperCase()).getBytes(StandardCharsets.US_ASCII);
                        // 24 is the 12-byte header plus three ints; for "hello" the payload
                        // REPLY:HELLO makes 35 bytes and a size field of 23.
                        ByteBuffer r = ByteBuffer.allocate(24 + p.length);
                        r.put("GIOP".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 1);
                        // The request id bytes are copied as they came, followed by a status int
                        // of 0; readGiop skips these three ints.
                        r.putInt(12 + p.length).putInt(0).put(body, 4, 4).putInt(0).put(p);
                        c.getOutputStream().write(r.array());
                        c.getOutputStream().flush();
                    }
                }
            } catch (IOException e) {
                // peer closed
            }
        }

        public void close() throws IOException {
            // Stops new connections only; connections already open run until their other side
            // closes.
            _server.close();
        }
    }
}

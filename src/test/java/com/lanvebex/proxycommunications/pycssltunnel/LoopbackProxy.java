/*
 * One daemon thread accepts loopback connections, and each connection is served on its own daemon
 * thread. serve reads the requests on a connection one after another and records each head. After
 * checking credentials it either answers locally, tunnels a CONNECT both ways, or opens one
 * upstream socket and forwards heads and bodies while another thread copies the replies back.
 * Tests read the recorded heads through heads(), and close() stops the accept loop.
 */
package com.lanvebex.proxycommunications.pycssltunnel;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP proxy on loopback for the tests: CONNECT, the OPTIONS probe and absolute-URL requests,
 * optionally asking Basic proxy credentials (407) or refusing CONNECT (403); or, given a target
 * port, a reverse proxy in front of it asking Basic credentials (401). It keeps the head of every
 * request it reads.
 */
class LoopbackProxy implements Closeable {
    private final ServerSocket _server;
    /**
     * Base64 of the configured user:password, or null to let any request through; keeping it
     * encoded lets authorized compare header text without decoding.
     */
    private final String _credentials;
    private final boolean _denyConnect;
    /**
     * -1 selects forward mode; any other value is the local port a reverse proxy sends every
     * request to.
     */
    private final int _target;
    /**
     * Synchronized, since the thread serving each connection appends to it concurrently.
     */
    private final List<String> _heads = Collections.synchronizedList(new ArrayList<>());

    /** A forward proxy; credentials "user:password" or null. */
    static LoopbackProxy forward(String credentials, boolean denyConnect) throws IOException {
        return new LoopbackProxy(credentials, denyConnect, -1);
    }

    /** A reverse proxy in front of 127.0.0.1:target asking these credentials. */
    static LoopbackProxy reverse(int target, String credentials) throws IOException {
        return new LoopbackProxy(credentials, false, target);
    }

    private LoopbackProxy(String credentials, boolean denyConnect, int target) throws IOException {
        _credentials = credentials == null ? null
                : Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1));
        _denyConnect = denyConnect;
        _target = target;
        // Port 0 takes a free ephemeral port, and the 50 is the accept backlog.
        _server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                // Loops until close() makes accept throw, which ends this thread.
                while (true) {
                    Socket s = _server.accept();
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    int port() {
        return _server.getLocalPort();
    }

    /** The request lines and headers read so far. */
    List<String> heads() {
        // Returns a copy, so the caller's list does not change as later requests arrive.
        return new ArrayList<>(_heads);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads let the test JVM exit while connections are still blocked in reads.
        t.setDaemon(true);
        t.start();
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            // After end of stream it half-closes the destination, so that side's reader sees the
            // end while the other direction keeps running.
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private boolean authorized(String head) {
        String name = _target == -1 ? "Proxy-Authorization" : "Authorization";
        // Forward mode checks Proxy-Authorization and reverse mode checks Authorization; the
        // header must appear in exactly this case, with CRLF before and after it.
        return _credentials == null || head.contains("\r\n" + name + ": Basic " + _credentials + "\r\n");
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            StringBuffer buffer = new StringBuffer();
            // One client connection can carry several requests, for example an OPTIONS probe
            // followed by POSTs.
            while (true) {
                TunnelHttpHeaders.readHeaders(buffer, in);
                String head = buffer.toString();
                _heads.add(head);
                String[] line = head.split(" ", 3);
                Matcher length = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)").matcher(head);
                // The body is read even for a request that will be refused, so the next head
                // starts at the right byte; without Content-Length no body is read.
                byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                if (!authorized(head)) {
                    if (_target == -1) {
                        out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n".getBytes());
                        // A 407 closes the connection, so the client must reconnect with
                        // credentials.
                        return;
                    }
                    // The 22-byte body is <h1>Unauthorized</h1> plus a newline (4+12+5+1); the
                    // connection stays open for a retry.
                    out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"tunnel\"\r\nContent-Length: 22\r\n\r\n<h1>Unauthorized</h1>\n".getBytes());
                    continue;
                }
                if (line[0].equals("CONNECT")) {
                    if (_denyConnect) {
                        out.write("HTTP/1.0 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes());
                        return;
                    }
                    String[] hostPort = line[1].split(":");
                    // The CONNECT target is taken as host:port from the request line.
                    upstream = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                    out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
                    InputStream fromUpstream = upstream.getInputStream();
                    daemon(() -> pipe(fromUpstream, c));
                    // This thread copies client to upstream while a daemon copies back; returning
                    // closes the client, and the finally block closes the upstream.
                    pipe(in, upstream);
                    return;
                }
                if (line[0].equals("OPTIONS")) {
                    // The probe is answered here and never forwarded.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    continue;
                }
                if (upstream == null) {
                    Matcher url = Pattern.compile("http://([^:/]+):(\\d+)/").matcher(line[1]);
                    // Only the first forwarded request opens the upstream; later requests on this
                    // connection reuse it whatever URL they name.
                    upstream = _target != -1 ? new Socket("127.0.0.1", _target)
                            : url.lookingAt() ? new Socket(url.group(1), Integer.parseInt(url.group(2))) : null;
                    if (upstream == null) {
                        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes());
                        return;
                    }
                    InputStream fromUpstream = upstream.getInputStream();
                    daemon(() -> pipe(fromUpstream, c));
                }
                // Head and body go upstream unchanged, absolute URL and credentials included;
                // ISO-8859-1 turns each char back into a single byte.
                upstream.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
                upstream.getOutputStream().write(body);
            }
        } catch (EOFException e) {
            // the client closed
        } catch (IOException e) {
            // either side closed
        } finally {
            // Closes the upstream on every exit, while the try-with-resources closes the client
            // socket.
            try {
                if (upstream != null)
                    upstream.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    public void close() throws IOException {
        // Stops new connections only; those already being served run until one side closes.
        _server.close();
    }
}

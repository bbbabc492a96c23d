// Stand-in for the network between the app and its servers: an HTTP proxy on 127.0.0.1 that the
// JVM's http(s).proxyHost/proxyPort point at. "CONNECT host:443" for a known host is answered 200
// and piped to the local HttpsServer; plain proxy requests (absolute URIs) are piped to the local
// HttpServer, which dispatches on the URI host. Nothing is forwarded off this machine.
package com.seldarex.venus.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

final class ProxyFront {

    private final ServerSocket server;
    private final int httpPort;
    private final int httpsPort;
    private final Set<String> tlsHosts;
    private final ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    ProxyFront(int httpPort, int httpsPort, Set<String> tlsHosts, ExecutorService pool) throws IOException {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.tlsHosts = tlsHosts;
        this.pool = pool;
        this.server = new ServerSocket(0, 100, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                return;
            }
            String text = new String(head, StandardCharsets.ISO_8859_1);
            String first = text.substring(0, Math.max(0, text.indexOf("\r\n")));
            String[] parts = first.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length >= 2 && parts[0].equalsIgnoreCase("CONNECT")) {
                String target = parts[1];
                // The port after the colon is dropped and never checked, so a CONNECT to any port
                // of a listed host reaches the local HttpsServer, where a forwarding proxy would
                // open that port on that host.
                int colon = target.lastIndexOf(':');
                String host = (colon > 0 ? target.substring(0, colon) : target).toLowerCase(Locale.ROOT);
                if (!tlsHosts.contains(host)) {
                    out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    return;
                }
                upstream = connect(httpsPort);
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } else {
                upstream = connect(httpPort);
                upstream.getOutputStream().write(head);
                upstream.getOutputStream().flush();
            }
            final Socket up = upstream;
            pool.execute(() -> pipe(up, client));
            pipe(client, up);
        } catch (IOException ignored) {
            // a client or upstream went away
        } finally {
            closeQuietly(client);
            if (upstream != null) {
                closeQuietly(upstream);
            }
        }
    }

    private Socket connect(int port) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        open.add(s);
        return s;
    }

    /** Copies from one socket to the other until either side ends, then closes both. */
    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // closed
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    /** Reads the request head byte by byte up to the blank line, so nothing after it is consumed. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (head.size() < 65536) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            if ((state == 0 || state == 2) && b == '\r') {
                state++;
            } else if ((state == 1 || state == 3) && b == '\n') {
                state++;
                if (state == 4) {
                    return head.toByteArray();
                }
            } else {
                state = b == '\r' ? 1 : 0;
            }
        }
        return null;
    }

    private void closeQuietly(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}

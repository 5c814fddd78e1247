/*
 * Runs an accept loop on a daemon thread that hands each connection to a daemon thread of its own,
 * so leftover threads never keep the JVM alive. serve reads the request line and headers, holds
 * back Proxy-Authorization and the connection headers, and answers 407 unless the credentials
 * match. After that it counts the request and either tunnels bytes both ways or relays a single
 * request upstream in origin form. close() stops the accept loop.
 */
package com.elrazo.ep.products.fsclient;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A minimal HTTP proxy on loopback for the tests: it tunnels CONNECT requests and forwards plain
 * HTTP requests, refuses requests without the right Basic credentials, and counts what it carried.
 */
class TestProxy implements Closeable {
    /**
     * Backlog of 50, a free port and the loopback address only, so nothing outside this machine
     * can use the proxy.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final String credentials;
    private final AtomicInteger carried = new AtomicInteger();

    TestProxy(String user, String password) throws IOException {
        // The header value a client must send is built once and compared as a whole string.
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    start(() -> serve(socket));
                } catch (IOException e) {
                    // close() makes accept throw, which ends this loop.
                    return;
                }
            }
        });
    }

    int getPort() {
        return server.getLocalPort();
    }

    /**
     * How many tunnels and requests went through.
     */
    int carried() {
        return carried.get();
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Split on spaces into method, target and version; a CONNECT target is host:port,
            // while other targets are absolute URIs.
            String[] request = readLine(in).split(" ");
            StringBuffer headers = new StringBuffer();
            boolean authorized = false;
            int length = 0;
            // readLine trims the CR, so the blank line that ends the headers reads as empty.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                String name = line.substring(0, line.indexOf(':')).trim();
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Proxy-Authorization")) {
                    // If the header appears more than once, the last one decides.
                    authorized = value.equals(credentials);
                } else if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")) {
                    headers.append(line).append("\r\n");
                    // Remembers the body length, for example "Content-Length: 12" makes the relay
                    // read 12 bytes; without the header no body is read.
                    length = name.equalsIgnoreCase("Content-Length") ? Integer.parseInt(value) : length;
                }
            }
            if (!authorized) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            // Only authorized requests are counted, so a refused attempt leaves carried()
            // unchanged.
            carried.incrementAndGet();
            if (request[0].equals("CONNECT")) {
                // The "//" prefix makes URI read host:port as the authority, for example
                // "localhost:2121" gives host localhost and port 2121.
                URI target = URI.create("//" + request[1]);
                try (Socket upstream = new Socket(target.getHost(), target.getPort())) {
                    // 200 is sent only after the upstream socket has opened; if that fails, the
                    // IOException ends the connection without a reply.
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    out.flush();
                    // Replies flow back on a second thread while this one copies the client's
                    // bytes upstream. join keeps the try block from closing upstream before the
                    // replies have passed.
                    Thread back = start(() -> {
                        copy(upstream, socket);
                    });
                    copy(socket, upstream);
                    back.join();
                }
            } else {
                URI target = URI.create(request[1]);
                try (Socket upstream = new Socket(target.getHost(), target.getPort())) {
                    OutputStream up = upstream.getOutputStream();
                    up.write((request[0] + " " + target.getRawPath() + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery())
                            + " " + request[2] + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    up.write(in.readNBytes(length));
                    up.flush();
                    // Ends when upstream closes, which the forwarded "Connection: close" asks it
                    // to do.
                    upstream.getInputStream().transferTo(out);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the connection ends
        }
    }

    /**
     * Copies what one socket reads to the other until the end, then ends the other's output.
     */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Ends only this direction, so the other side sees end of stream while replies can
            // still flow the opposite way.
            to.shutdownOutput();
        } catch (IOException e) {
            // the tunnel closes
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time up to LF, so no bytes after the headers are consumed, since the
        // body is read later from the same stream.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("end of stream");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}

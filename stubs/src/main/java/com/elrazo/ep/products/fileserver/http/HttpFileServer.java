package com.elrazo.ep.products.fileserver.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Stand-in for the maker's HTTP file server, which can't be had: a small working server that
 * answers POST /HttpFileServer/HttpFileServerServlet as HttpFileServerClient speaks to it. It
 * serves one user, whose name every request must carry and whose password CONNECT_USER checks,
 * and takes every filePath under the root folder.
 * <p/>
 * Replies are HTTP 200 with an XML document whose root holds Code (SUCCESS, or FAILURE) and
 * Message (the reason of a failure, or the File_List of LIST and LIST_FILES). GET of a file
 * answers with a SUCCESS header and the file's bytes.
 * <p/>
 * Usage: HttpFileServer &lt;port&gt; &lt;root folder&gt; &lt;user&gt; &lt;password&gt;
 */
public class HttpFileServer implements HttpHandler {
    private File root;
    private String user;
    private String password;
    private HttpServer server;

    /**
     * Starts serving root on the loopback address; port 0 takes a free port.
     */
    public HttpFileServer(int port, File root, String user, String password) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/HttpFileServer/HttpFileServerServlet", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.out.println("Usage: HttpFileServer <port> <root folder> <user> <password>");
            System.exit(1);
        }
        HttpFileServer fileServer = new HttpFileServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("HttpFileServer on port " + fileServer.getPort() + " serves " + fileServer.root.getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            // PUT carries its parameters in the query and the file as the body, the others a form
            Map params = parse(exchange.getRequestURI().getRawQuery());
            if (params.isEmpty()) {
                params = parse(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            }
            String action = (String) params.get("action");
            File file = new File(root, String.valueOf(params.get("filePath")));

            if (!user.equals(params.get("username"))) {
                fail(exchange, "Unknown user [" + params.get("username") + "].");
            } else if ("CONNECT_USER".equals(action)) {
                if (password.equals(params.get("password"))) {
                    reply(exchange, "SUCCESS", "");
                } else {
                    fail(exchange, "Wrong password.");
                }
            } else if ("LIST".equals(action) || "LIST_FILES".equals(action)) {
                File[] files = file.listFiles();
                if (files == null) {
                    fail(exchange, "Directory [" + params.get("filePath") + "] not found.");
                    return;
                }
                StringBuffer list = new StringBuffer("<File_List>");
                for (int i = 0; i < files.length; i++) {
                    list.append("<File name=\"").append(escape(files[i].getName())).append("\">")
                        .append("<Attr name=\"length\" value=\"").append(files[i].length()).append("\"/>")
                        .append("<Attr name=\"isFile\" value=\"").append(files[i].isFile()).append("\"/>")
                        .append("</File>");
                }
                reply(exchange, "SUCCESS", list.append("</File_List>").toString());
            } else if ("MK_DIR".equals(action)) {
                if (file.mkdirs() || file.isDirectory()) {
                    reply(exchange, "SUCCESS", "");
                } else {
                    fail(exchange, "Unable to make directory [" + params.get("filePath") + "].");
                }
            } else if ("EXISTS".equals(action)) {
                if (file.exists()) {
                    reply(exchange, "SUCCESS", "");
                } else {
                    fail(exchange, "[" + params.get("filePath") + "] does not exist.");
                }
            } else if ("GET".equals(action)) {
                if (!file.isFile()) {
                    fail(exchange, "File [" + params.get("filePath") + "] not found.");
                    return;
                }
                exchange.getResponseHeaders().set("SUCCESS", "true");
                exchange.sendResponseHeaders(200, file.length());
                copy(new FileInputStream(file), exchange.getResponseBody());
            } else if ("PUT".equals(action)) {
                copy(exchange.getRequestBody(), new FileOutputStream(file));
                reply(exchange, "SUCCESS", "");
            } else if ("DELETE_DIR".equals(action)) {
                // a missing directory is no error
                delete(file);
                reply(exchange, "SUCCESS", "");
            } else if ("DISCONNECT_USER".equals(action)) {
                reply(exchange, "SUCCESS", "");
            } else {
                fail(exchange, "Unknown action [" + action + "].");
            }
        } catch (IOException e) {
            fail(exchange, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void fail(HttpExchange exchange, String reason) throws IOException {
        reply(exchange, "FAILURE", escape(reason));
    }

    /**
     * Sends the XML reply; message is XML already.
     */
    private void reply(HttpExchange exchange, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Code>" + code + "</Code><Message>"
                + message + "</Message></Response>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, xml.length);
        exchange.getResponseBody().write(xml);
    }

    private static Map parse(String form) throws IOException {
        Map params = new HashMap();
        if (form != null) {
            StringTokenizer pairs = new StringTokenizer(form, "&");
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            in.close();
            out.close();
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

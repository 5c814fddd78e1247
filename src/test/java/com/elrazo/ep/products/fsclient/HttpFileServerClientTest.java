package com.elrazo.ep.products.fsclient;

import com.elrazo.ep.products.fileserver.http.HttpFileServer;

import java.io.File;
import java.util.Properties;

/**
 * HTTP against the stand-in of the file server servlet, on loopback.
 */
class HttpFileServerClientTest extends AbstractFileServerClientTest {
    private HttpFileServer server;

    Properties startServer(File root, File work) throws Exception {
        server = new HttpFileServer(0, root, USER, PASSWORD);
        return serverConfig("HTTP", server.getPort());
    }

    void stopServer() {
        server.stop();
    }

    boolean goesThroughProxy() {
        return true;
    }
}

package com.elrazo.ep.products.fsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrazo.ep.products.fileserver.http.HttpFileServer;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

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

    /**
     * disconnect() is a request of its own: the proxy carries it to the server.
     */
    @Test
    void disconnectReachesTheServer() throws Exception {
        try (TestProxy proxy = new TestProxy("puser", "ppass")) {
            FileServerClient proxied = connect(throughProxy(proxy));
            int carried = proxy.carried();
            proxied.disconnect();
            assertEquals(carried + 1, proxy.carried());
        }
    }
}

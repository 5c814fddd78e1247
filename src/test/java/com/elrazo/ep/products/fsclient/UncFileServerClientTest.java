/*
 * UNC needs no server: Host is the root folder itself. spoilLogin points Host at a folder that
 * does not exist, so connect must fail.
 */
package com.elrazo.ep.products.fsclient;

import java.io.File;
import java.util.Properties;

/**
 * UNC on a temporary repository folder.
 */
class UncFileServerClientTest extends AbstractFileServerClientTest {

    Properties startServer(File root, File work) {
        Properties config = new Properties();
        config.setProperty("Protocol", "UNC");
        config.setProperty("Host", root.getPath());
        return config;
    }

    void stopServer() {
    }

    void spoilLogin(Properties config) {
        config.setProperty("Host", new File(root, "missing").getPath());
    }
}

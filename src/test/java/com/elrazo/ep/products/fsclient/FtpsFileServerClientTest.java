/*
 * Reuses the FTP server setup with protocol FTPS. secure adds explicit TLS from a PKCS12 keystore
 * that keytool writes into work for this run. The proxy test is turned off.
 */
package com.elrazo.ep.products.fsclient;

import java.io.File;

import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;

/**
 * FTPS against Apache FtpServer with explicit TLS, on a key pair made for the run.
 */
class FtpsFileServerClientTest extends FtpFileServerClientTest {

    String protocol() {
        return "FTPS";
    }

    void secure(ListenerFactory listener, File work) throws Exception {
        File keystore = new File(work, "ftps.p12");
        // Runs the JDK's own keytool. waitFor makes sure the keystore exists before
        // SslConfigurationFactory reads it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-alias", "ftps",
                "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        keytool.waitFor();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword("changeit");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        // Explicit TLS: the client connects in plain text and then asks to upgrade.
        listener.setImplicitSsl(false);
    }

    /**
     * Overrides the FTP parent's true, so the proxy test is skipped for FTPS.
     */
    boolean goesThroughProxy() {
        return false;
    }
}

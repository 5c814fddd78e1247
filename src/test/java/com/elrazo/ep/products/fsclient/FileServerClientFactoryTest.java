/*
 * Tests FileServerClientFactory.initialize and the FSClientConfiguration it fills by writing a
 * properties file line by line and reading the result back. All tests share the factory's state,
 * so each initialize replaces whatever an earlier test loaded. With OrderAnnotation, the @Order(1)
 * test runs ahead of the unannotated ones, which is the only time the factory is still
 * uninitialized.
 */
package com.elrazo.ep.products.fsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrazo.ep.products.fsclient.exception.ConfigurationException;
import com.elrazo.ep.products.fsclient.exception.ProtocolNotSupportedException;
import com.elrazo.ep.products.fsclient.ftp.FtpFileServerClient;
import com.elrazo.ep.products.fsclient.ftps.FtpsFileServerClient;
import com.elrazo.ep.products.fsclient.http.HttpFileServerClient;
import com.elrazo.ep.products.fsclient.sftp.SftpFileServerClient;
import com.elrazo.ep.products.fsclient.unc.UncFileServerClient;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The factory and the configuration are singletons; this class runs in a JVM of its own, and the
 * uninitialized factory is checked first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileServerClientFactoryTest {

    /**
     * A fresh folder for each test, since the class uses the default per-method lifecycle.
     */
    @TempDir
    Path dir;

    private FileServerClientFactory factory = FileServerClientFactory.getInstance();

    @Test
    @Order(1)
    void refusesClientBeforeInitialize() {
        // Nothing has called initialize yet in this JVM, so asking for a client must fail.
        assertThrows(ConfigurationException.class, () -> factory.getFileServerClient());
    }

    @Test
    void decryptsPasswordsUnlessToldNotTo() throws Exception {
        // a protocol in lower case is checked and read as well
        initialize("Protocol=ftp", "Host=h", "User=u", "Password=" + FileServerClientUtil.encode("s3cret"), "Port=2121",
                "ProxyHost=p", "ProxyPort=3128", "ProxyUser=pu", "ProxyPassword=" + FileServerClientUtil.encode("pp"));
        FSClientConfiguration config = FSClientConfiguration.getInstance();
        assertEquals("s3cret", config.getPassword());
        assertEquals("pp", config.getProxyPassword());
        // Port values arrive as strings and must come back parsed to int.
        assertEquals(3128, config.getProxyPort());
        assertEquals(2121, config.getPort());

        // This test reads through the config reference taken before this call, so it expects
        // initialize to refill that same object. IsPwdEncrypted=false makes the password read as
        // written.
        initialize("Protocol=SFTP", "Host=h", "User=u", "Password=plain", "IsPwdEncrypted=false");
        assertEquals("plain", config.getPassword());
    }

    @Test
    void refusesBadlyEncryptedPassword() {
        // There is no IsPwdEncrypted line, so the password is treated as encrypted, and a value
        // outside the base64 alphabet must be refused with this exact message.
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> initialize("Protocol=HTTP", "Host=h", "User=u", "Password=not base64!"));
        assertEquals("Unable to decrypt [Password]. It is not properly encrypted.", e.getMessage());
    }

    @Test
    void givesClientOfProtocolInAnyCase() throws Exception {
        // Each protocol at index i must give the client class at the same index, whatever the
        // letter case, for example "sFtp" gives SftpFileServerClient.
        String[] protocols = {"http", "Ftp", "FTPS", "sFtp", "unc"};
        Class[] clients = {HttpFileServerClient.class, FtpFileServerClient.class, FtpsFileServerClient.class,
                SftpFileServerClient.class, UncFileServerClient.class};
        for (int i = 0; i < protocols.length; i++) {
            initialize("Protocol=" + protocols[i], "Host=h", "User=u", "Password=p", "IsPwdEncrypted=false");
            assertEquals(clients[i], factory.getFileServerClient().getClass());
        }
    }

    @Test
    void refusesIncompleteConfiguration() {
        // A Host of only a blank counts as not defined.
        assertError("[Host] is not defined in the configuration file.", "Protocol=FTP", "Host= ", "User=u", "Password=p");
        assertError("Port[21x] is not valid.", "Protocol=SFTP", "Host=h", "User=u", "Password=p", "Port=21x",
                "IsPwdEncrypted=false");
        // A ProxyHost without a ProxyUser is refused.
        assertError("[ProxyUser] is not defined in the configuration file.", "Protocol=HTTP", "Host=h", "User=u",
                "Password=p", "ProxyHost=proxy", "IsPwdEncrypted=false");
        // Host is the only key given, so Protocol is the one reported missing, even though User
        // and Password are missing too.
        assertError("[Protocol] is not defined in the configuration file.", "Host=h");
    }

    @Test
    void refusesUnknownProtocol() throws Exception {
        // initialize accepts an unknown protocol, even without User or Password, and the refusal
        // comes only when a client is requested.
        initialize("Protocol=SMB", "Host=h");
        ProtocolNotSupportedException e = assertThrows(ProtocolNotSupportedException.class,
                () -> factory.getFileServerClient());
        assertEquals("Protocol SMB is not supported by FileServer Client.", e.getMessage());
    }

    private void assertError(String message, String... lines) {
        assertEquals(message, assertThrows(ConfigurationException.class, () -> initialize(lines)).getMessage());
    }

    private void initialize(String... lines) throws Exception {
        // Files.write writes each string as its own line and overwrites the file from the previous
        // call.
        File file = dir.resolve("fsclient.properties").toFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        factory.initialize(file.getPath());
    }
}

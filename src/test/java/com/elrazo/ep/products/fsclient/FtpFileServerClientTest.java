/*
 * Runs the shared tests over FTP against Apache FtpServer on localhost. startServer sets up a
 * listener on a free port and a single user with write permission whose home is root. It returns
 * the properties for the port the listener actually bound. protocol() and secure() are the points
 * the FTPS subclass overrides, so both protocols share this setup.
 */
package com.elrazo.ep.products.fsclient;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTP against Apache FtpServer on loopback.
 */
class FtpFileServerClientTest extends AbstractFileServerClientTest {
    private FtpServer server;

    Properties startServer(File root, File work) throws Exception {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        // Port 0 takes a free port; the bound port is read back from the factory's listener in the
        // return statement.
        listener.setPort(0);
        // Runs before createListener, so any TLS settings are part of the listener that gets
        // built.
        secure(listener, work);
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getPath());
        // Without WritePermission, the server would refuse uploads, mkDir and deletions.
        user.setAuthorities(List.of(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();

        return serverConfig(protocol(), factory.getListener("default").getPort());
    }

    String protocol() {
        return "FTP";
    }

    /**
     * Adds TLS to the listener; plain FTP has none.
     */
    void secure(ListenerFactory listener, File work) throws Exception {
    }

    void stopServer() {
        server.stop();
    }

    /**
     * FTP ASCII transfers convert line ends, so switchesTransferMode expects
     * System.lineSeparator().
     */
    boolean translatesLineEnds() {
        return true;
    }

    boolean goesThroughProxy() {
        return true;
    }
}

/*
 * Runs the shared tests over SFTP against a default Apache MINA SSHD server on a free localhost
 * port. The server accepts only USER with PASSWORD, offers the SFTP subsystem, and roots every
 * session at root, so a remote path such as "in" lands under root.
 */
package com.elrazo.ep.products.fsclient;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SFTP against Apache MINA SSHD on loopback, with a host key made for the run.
 */
class SftpFileServerClientTest extends AbstractFileServerClientTest {
    private SshServer server;

    Properties startServer(File root, File work) throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(0);
        // The host key is generated into work/hostkey and kept there for the run.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "hostkey").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();

        // Read after start, so this is the port actually bound rather than 0.
        return serverConfig("SFTP", server.getPort());
    }

    void stopServer() throws Exception {
        server.stop();
    }
}

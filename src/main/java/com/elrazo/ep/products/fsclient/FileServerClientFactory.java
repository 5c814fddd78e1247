package com.elrazo.ep.products.fsclient;

import com.elrazo.ep.products.fsclient.exception.ConfigurationException;
import com.elrazo.ep.products.fsclient.exception.ProtocolNotSupportedException;
import com.elrazo.ep.products.fsclient.ftp.FtpFileServerClient;
import com.elrazo.ep.products.fsclient.ftps.FtpsFileServerClient;
import com.elrazo.ep.products.fsclient.http.HttpFileServerClient;
import com.elrazo.ep.products.fsclient.sftp.SftpFileServerClient;
import com.elrazo.ep.products.fsclient.unc.UncFileServerClient;

/**
 * FileServerClientFactory is responsible for creating instance 
 * of specific FileServerClient implementation based on configuration properties.
 */
public class FileServerClientFactory {
    private static FileServerClientFactory instance;
    private FSClientConfiguration configuration;

    /**
     * Set only after load returns normally. A later failed initialize does not reset it, so the
     * shared configuration may be partly overwritten while the flag is still true.
     */
    private boolean isConfigInitialized = false;

    // the constructor is private to prevent instantiation
    private FileServerClientFactory() {
    }

    /**
     * Returns static instance of FileServerClientFactory class.
     *
     * @return FileServerClientFactory instance.
     */
    public static synchronized FileServerClientFactory getInstance() {
        // if not created, create the instance
        if (instance == null) {
            instance = new FileServerClientFactory();
        }

        return instance;
    }

    /**
     * Initializes the configuration properties based on 
     * configuration file specified by input parameter. 
     *
     * @param configFile configuration file name.
     * @throws ConfigurationException if unable to load configuration properties.
     */
    public void initialize(String configFile) throws ConfigurationException {
        // Uses the FSClientConfiguration singleton, so any other holder of that instance sees the
        // reloaded values.
        configuration = FSClientConfiguration.getInstance();
        configuration.load(configFile);

        isConfigInitialized = true;
    }

    /**
     * Returns FileServerClient instance for the specified protocol.
     * FTP is used when no other protocol matches.
     *
     * @param protocol file server protocol.
     *
     * @return FileServerClient instance.
     */
    private FileServerClient getFileServerClient(FileServerProtocol protocol) {
        // FTP is the fallback. Because the public method maps all five protocols first, this
        // fallback is reached only for FTP.
        FileServerClient fileServerClient = new FtpFileServerClient();

        if (protocol.equals(FileServerProtocol.HTTP)) {
            fileServerClient = new HttpFileServerClient();
        } else if (protocol.equals(FileServerProtocol.SFTP)) {
            fileServerClient = new SftpFileServerClient();
        }else if (protocol.equals(FileServerProtocol.FTPS)) {
            fileServerClient = new FtpsFileServerClient();
        }else if (protocol.equals(FileServerProtocol.UNC)) {
            fileServerClient = new UncFileServerClient();
        }

        return fileServerClient;
    }

    /**
     * Returns protocol specific FileServerClient based on configuration information.
     * <p/>
     * This method requires configuration to be initialized using 
     * FileServerClientFactory.initialize(String configFile) method. 
     *
     * @return FileServerClient implementation for the specified protocol in configuration.
     *
     * @throws ProtocolNotSupportedException if the specified protocol is not supported.
     * @throws ConfigurationException if configuration properties are inconsistent or insufficient
     *         to create FileServerClient.
     */
    public FileServerClient getFileServerClient() throws ProtocolNotSupportedException, 
                                                         ConfigurationException {
        if (!isConfigInitialized) {
            throw new ConfigurationException("FileServerClientFactory is not configured.");
        }

        String protocol = configuration.getProtocol();

        // Matching ignores case, as in FSClientConfiguration.load.
        FileServerProtocol fsProtocol;
        if (protocol.equalsIgnoreCase(FileServerProtocol.HTTP_PROTOCOL)) {
            fsProtocol = FileServerProtocol.HTTP;
        } else if (protocol.equalsIgnoreCase(FileServerProtocol.FTP_PROTOCOL)) {
            fsProtocol = FileServerProtocol.FTP;
        } else if (protocol.equalsIgnoreCase(FileServerProtocol.SFTP_PROTOCOL)) {
            fsProtocol = FileServerProtocol.SFTP;
        } else if (protocol.equalsIgnoreCase(FileServerProtocol.FTPS_PROTOCOL)) {
            fsProtocol = FileServerProtocol.FTPS;
        } else if (protocol.equalsIgnoreCase(FileServerProtocol.UNC_PROTOCOL)) {
            fsProtocol = FileServerProtocol.UNC;
        } else {
            // protocol is not supported, throw exception
            throw new ProtocolNotSupportedException(protocol);
        }

        // A new client is built on every call; instances are not shared.
        return getFileServerClient(fsProtocol);
    }
}

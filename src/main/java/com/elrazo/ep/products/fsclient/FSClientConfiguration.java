package com.elrazo.ep.products.fsclient;

import com.elrazo.ep.products.fsclient.exception.ConfigurationException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads configuration information from properties file.
 */
public class FSClientConfiguration implements ConfigKeys {
    /**
     * Single shared instance. Each load overwrites every field from the new file, including fields
     * set by a previous load.
     */
    private static FSClientConfiguration instance = null;

    private String protocol;
    private String host;
    private String user;
    private String password;
    /**
     * -1111 means "no port given". parsePort returns it for a missing or empty value, and
     * isPortSpecified compares against it.
     */
    private int port = -1111;
    private String proxyHost;
    private String proxyUser;
    private String proxyPassword;
    private int proxyPort = -1111;

    private String portStr;
    private String proxyPortStr;
    private String isPwdEncryptedStr;

    /**
     * Constructor.
     */
    private FSClientConfiguration() {
    }
    
    /**
     * Returns instance of FSClientConfiguration.
     *
     * @return FSClientConfiguration.
     */
    public static synchronized FSClientConfiguration getInstance() {
        if (instance == null) {
            instance = new FSClientConfiguration();
        }
        return instance;
    }

    /**
     * Loads file server configuration from configuration file. File is 
     * java properties file.
     *
     * @param filename properties file name.
     *
     * @throws ConfigurationException if any of the configuration property is not properly defined.
     */
     public void load(String filename) throws ConfigurationException {
        try {
            // open file
            File file = new File(filename);
            // Create the Properties object
            Properties p = new Properties();
            // Load the configuration properties file
            try (FileInputStream fis = new FileInputStream(file)) {
                p.load(fis);
            }

            // retrieve all configuration information
            protocol = p.getProperty(PROTOCOL_KEY);
            portStr = p.getProperty(PORT_KEY);
            host = p.getProperty(HOST_KEY);
            user = p.getProperty(USER_KEY);
            password = p.getProperty(PASSWORD_KEY);

            isPwdEncryptedStr = p.getProperty(IS_PWD_ENCRYPTED);
            
            proxyHost = p.getProperty(PROXY_HOST_KEY);
            proxyPortStr = p.getProperty(PROXY_PORT_KEY);
            proxyUser = p.getProperty(PROXY_USER_KEY);
            proxyPassword = p.getProperty(PROXY_PASSWORD_KEY);
            // ports that this file does not set stay unspecified
            port = -1111;
            proxyPort = -1111;

            // check that protocol is defined in configuration
            validateProperty(PROTOCOL_KEY, protocol);

            // check if supported protocol and validate required parameter(s)
            if (protocol.equalsIgnoreCase(FileServerProtocol.HTTP_PROTOCOL)) {
                validateHttpSpecificProperties();
            } else if (protocol.equalsIgnoreCase(FileServerProtocol.FTP_PROTOCOL)) {
                validateFtpSpecificProperties();
            } else if (protocol.equalsIgnoreCase(FileServerProtocol.FTPS_PROTOCOL)) {
                validateFtpsSpecificProperties();
            } else if (protocol.equalsIgnoreCase(FileServerProtocol.SFTP_PROTOCOL)) {
                validateSftpSpecificProperties();
            }else if (protocol.equalsIgnoreCase(FileServerProtocol.UNC_PROTOCOL)) {
                validateUncSpecificProperties();
            }
        } catch (IOException e) {
            // wrap any IO Exception in configuration exception
            throw new ConfigurationException(e);
        }
    }

    private void validateHttpSpecificProperties() throws ConfigurationException {
        // check that host parameter is defined
        validateProperty(HOST_KEY, host);

        // check that user parameter is defined
        validateProperty(USER_KEY, user);

        // check that password parameter is defined
        validateProperty(PASSWORD_KEY, password);

        // check if password is encrypted and decrypt if it is.
        boolean isPwdEncrypted = getBooleanValue(isPwdEncryptedStr);
        // When IsPwdEncrypted is absent or empty, the flag defaults to true. A plain-text password
        // therefore needs IsPwdEncrypted=false.
        if (isPwdEncrypted) {
            password = parsePassword(PASSWORD_KEY, password);
        }

        // parse port parameter
        port = parsePort(PORT_KEY, portStr); // user defined port or default port (-1111)

        // validate proxy configuration information
        validateProxyProperties(isPwdEncrypted);
    }

    private void validateFtpSpecificProperties() throws ConfigurationException {
        // check that host parameter is defined
        validateProperty(HOST_KEY, host);

        // check that user parameter is defined
        validateProperty(USER_KEY, user);

        // check that password parameter is defined
        validateProperty(PASSWORD_KEY, password);

        // check if password is encrypted and decrypt if it is.
        boolean isPwdEncrypted = getBooleanValue(isPwdEncryptedStr);
        if (isPwdEncrypted) {
            password = parsePassword(PASSWORD_KEY, password);
        }

        // parse port parameter
        port = parsePort(PORT_KEY, portStr); // user defined port or default port (-1111)

        // validate proxy configuration information
        validateProxyProperties(isPwdEncrypted);
    }
    
    /**
     * Unlike HTTP and FTP, this never checks the proxy settings.
     */
    private void validateFtpsSpecificProperties() throws ConfigurationException {
        // check that host parameter is defined
        validateProperty(HOST_KEY, host);

        // check that user parameter is defined
        validateProperty(USER_KEY, user);

        // check that password parameter is defined
        validateProperty(PASSWORD_KEY, password);

        // check if password is encrypted and decrypt if it is.
        boolean isPwdEncrypted = getBooleanValue(isPwdEncryptedStr);
        if (isPwdEncrypted) {
            password = parsePassword(PASSWORD_KEY, password);
        }

        // parse port parameter
        port = parsePort(PORT_KEY, portStr); // user defined port or default port (-1111)
    }
    
    private void validateSftpSpecificProperties() throws ConfigurationException {
        // check that host parameter is defined
        validateProperty(HOST_KEY, host);

        // check that user parameter is defined
        validateProperty(USER_KEY, user);

        // check that password parameter is defined
        validateProperty(PASSWORD_KEY, password);

        // check if password is encrypted and decrypt if it is.
        boolean isPwdEncrypted = getBooleanValue(isPwdEncryptedStr);
        if (isPwdEncrypted) {
            password = parsePassword(PASSWORD_KEY, password);
        }

        // parse port parameter
        port = parsePort(PORT_KEY, portStr); // user defined port or default port (-1111)
    }

    /**
     * UNC needs only a host. User, password, port and the encryption flag are left unchecked.
     */
    private void validateUncSpecificProperties() throws ConfigurationException {
        // check that host parameter is defined
        validateProperty(HOST_KEY, host);
    }


    /**
     * Proxy settings are checked only when ProxyHost is non-empty. Then user, password and port
     * all become required. The proxy password shares the main password's encryption flag.
     */
    private void validateProxyProperties(boolean isPwdEncrypted) throws ConfigurationException {
        // if proxy host is defined then proxy configuration will be validated
        if (proxyHost != null && proxyHost.length() > 0) {
            // check that proxy user is defined
            validateProperty(PROXY_USER_KEY, proxyUser);

            // check that proxy password is defined
            validateProperty(PROXY_PASSWORD_KEY, proxyPassword);

            // check that proxy port is defined
            validateProperty(PROXY_PORT_KEY, proxyPortStr);

            // decode the proxy password if already encrypted.
            if (isPwdEncrypted) {
                proxyPassword = parsePassword(PROXY_PASSWORD_KEY, proxyPassword);
            }
            // parse proxy port
            proxyPort = parsePort(PROXY_PORT_KEY, proxyPortStr);
        }
    }

    /**
     * Returns -1111 for a null or empty value. Other text must parse as an int; surrounding
     * spaces, for example, make parseInt fail. There is no range check, so 0 or a negative port is
     * accepted.
     */
    private int parsePort(String key, String portStr) throws ConfigurationException {
        int port = -1111;
        if (portStr != null && portStr.length() > 0) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
                throw new ConfigurationException(key + "[" + portStr + "] is not valid.");
            }
        }
        return port;
    }

    /**
     * Only a NegativeArraySizeException from decode becomes a ConfigurationException. Any other
     * exception passes through unchanged.
     */
    private String parsePassword(String key, String encodedPwd) throws ConfigurationException {
         try {
             return FileServerClientUtil.decode(encodedPwd);
         } catch (NegativeArraySizeException e) {
             throw new ConfigurationException("Unable to decrypt [" + key + "]. It is not properly encrypted.");
         }

    }

    private boolean getBooleanValue(String booleanStr) {
        boolean boolValue = true; // encrypted by default
        if (booleanStr != null && booleanStr.length() > 0) {
            // parseBoolean is true only for "true" in any case. Every other non-empty text, such as
            // "yes", gives false.
            boolValue = Boolean.parseBoolean(booleanStr);
        }
        return boolValue;
    }

    /**
     * Checks that a value of a property is defined.
     *
     * @param key property key.
     * @param value property value.
     *
     * @throws ConfigurationException if property is not defined.
     */
    public void validateProperty(String key, String value) throws ConfigurationException {
        // Whitespace-only counts as undefined, but the stored value itself is never trimmed.
        if (value == null || value.trim().length() == 0) {
            throw new ConfigurationException("["+key+"] is not defined in the configuration file.");
        }
    }

    /**
     * Checks if a port is specified.
     *
     * @return <code>true</code>, if port is specified. <code>false</code> otherwise.
     */
    public boolean isPortSpecified() {
        // A port configured as -1111 is indistinguishable from no port.
        return port != -1111;
    }

    private String getPropertyValue(Properties p, String key, boolean required) throws ConfigurationException {
        String propertyValue = p.getProperty(key);
        if (required) {
            if (propertyValue == null || propertyValue.trim().length() < 1) {
                throw new ConfigurationException("["+key+"] is not defined in the configuration file.");
            }
        }
        return propertyValue;
    }

    public String getPassword() {
        return password;
    }

    /**
     * -1111 when no port was configured.
     */
    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Stays -1111 unless a proxy host was configured and validated.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    public String getHost() {
        return host;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getUser() {
        return user;
    }
}

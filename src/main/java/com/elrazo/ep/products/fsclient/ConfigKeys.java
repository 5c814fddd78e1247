package com.elrazo.ep.products.fsclient;

/**
 * Property names looked up by FSClientConfiguration.load. java.util.Properties matches keys
 * case-sensitively, so the file must spell them exactly as written here.
 */
public interface ConfigKeys {
    /**
     * Key for defining protocol.
     */
    public String PROTOCOL_KEY = "Protocol";

    /**
     * Key for defining host.
     */
    public String HOST_KEY = "Host";

    /**
     * Key for defining user.
     */
    public String USER_KEY = "User";
    
    /**
     * Key for defining password.
     */
    public String PASSWORD_KEY = "Password";
    
    /**
     * Key for defining port.
     */
    public String PORT_KEY = "Port";
    
    /**
     * Key for defining proxy host.
     */
    public String PROXY_HOST_KEY = "ProxyHost";
    
    /**
     * Key for defining proxy user.
     */
    public String PROXY_USER_KEY = "ProxyUser";

    /**
     * Key for defining proxy password.
     */
    public String PROXY_PASSWORD_KEY = "ProxyPassword";
    
    /**
     * Key for defining proxy port.
     */
    public String PROXY_PORT_KEY = "ProxyPort";

    /**
     * Key for defining whether the passwords are encrypted or not.
     */
    public String IS_PWD_ENCRYPTED = "IsPwdEncrypted";
    
}

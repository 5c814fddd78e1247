package com.elrazo.ep.products.fsclient;

/**
 * Defines what kind of file server can be created.
 */
class FileServerProtocol {
    public static final String HTTP_PROTOCOL = "HTTP";
    public static final String FTP_PROTOCOL = "FTP";
    public static final String SFTP_PROTOCOL = "SFTP";
    public static final String FTPS_PROTOCOL = "FTPS";
    public static final String UNC_PROTOCOL = "UNC";

    /**
     * These codes double as indexes into protocolNames, so the two must keep the same order.
     */
    private static final int HTTP_PROTOCOL_INT = 0;
    private static final int FTP_PROTOCOL_INT = 1;
    private static final int SFTP_PROTOCOL_INT = 2;
    private static final int FTPS_PROTOCOL_INT = 3;
    private static final int UNC_PROTOCOL_INT = 4;

    /**
     * HTTP protocol constant.
     */
    public static final FileServerProtocol HTTP = new FileServerProtocol(HTTP_PROTOCOL_INT);
    
    /**
     * FTP protocol constant.
     */
    public static final FileServerProtocol FTP = new FileServerProtocol(FTP_PROTOCOL_INT);
    
     /**
     * SFTP protocol constant.
     */
    public static final FileServerProtocol SFTP = new FileServerProtocol(SFTP_PROTOCOL_INT);
    /**
     * FTPS protocol constant.
     */
    public static final FileServerProtocol FTPS = new FileServerProtocol(FTPS_PROTOCOL_INT);

    /**
     * UNC protocol constant.
     */
    public static final FileServerProtocol UNC = new FileServerProtocol(UNC_PROTOCOL_INT);
    private int protocolInt;
    
    /**
     * Indexed by protocolInt in toString. Its order must match the *_INT constants.
     */
    private static String[] protocolNames = { HTTP_PROTOCOL,
                                              FTP_PROTOCOL,
                                              SFTP_PROTOCOL,
                                              FTPS_PROTOCOL, UNC_PROTOCOL
    };

    /**
     * Creates a protocol instance.
     *
     * @param fsProtocol protocol constant.
     */
    FileServerProtocol(int fsProtocol) {
        // Any int is accepted. A value outside 0 to 4 makes toString throw
        // ArrayIndexOutOfBoundsException.
        protocolInt = fsProtocol;
    }

    /**
     * Returns <code>true</code> if an object represents the same protocol as this object.
     *
     * @param o object to be compared with this object.
     *
     * @return <code>true</code> if protocols are same, <code>false</code> otherwise.
     */
    public boolean equals (Object o) {
        boolean equals = false;
        if (o instanceof FileServerProtocol) {
            // Equality depends only on the code, so separately built instances with the same code
            // are equal.
            equals = ((FileServerProtocol)o).protocolInt == this.protocolInt;
        }

        return equals;
    }

    /**
     * Returns string representation of protocol.
     *
     * @return string representation of protocol.
     */
    public String toString () {
        return protocolNames[protocolInt];
    }
}

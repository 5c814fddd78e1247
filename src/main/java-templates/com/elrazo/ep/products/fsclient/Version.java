package com.elrazo.ep.products.fsclient;

/**
 * Used to display version of the FileServerClient. This version number 
 * is hardcoded. This class is only used to print the version of the
 * FileServerClient.
 */
public class Version {
    private static final String VERSION  = "1.1.0";
    private static final String BUILD_DATE = "@BUILD_DATE@";
    
    /**
     * Prints version information.
     * @param args commandline arguments (unused).
     */
    public static void main(String[] args) {
        // Both lines go to standard output, and the arguments are ignored.
        System.out.println("FileServer Client Version: " + VERSION);        
        System.out.println("FileServer Client Build Date: " + BUILD_DATE);
    }
}

/*
 * Static helpers shared by the file-server clients: argument checks that throw
 * FileTransferException with a readable message, a stream-based file copy, and string
 * encode/decode wrappers. Checks that resolve a path return the resulting File, so callers go on
 * working with the object that was checked. Every helper is stateless and can be called in any
 * order.
 */
package com.elrazo.ep.products.fsclient.util;

import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.torretix.products.gateway.util.crypto.DCodec;
import com.torretix.products.gateway.util.crypto.ECodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * FileServerClientUtil.
 */
public class FileServerClientUtil {

    /**
     * Creates a new codec on each call, so nothing is shared between calls.
     */
    public static String encode(String s) {
        ECodec encoder = new ECodec();
        return encoder.encode(s);
    }

    public static String decode(String s) {
        DCodec decoder = new DCodec();
        return decoder.decode(s);
    }
    
    /**
     * Only null is rejected; an empty list passes and leads to no transfers.
     */
    public static void validateFileList(List fileNames) throws FileTransferException {
        if (fileNames == null) {
            throw new FileTransferException("File list can not be null.");
        }
    }

    /**
     * Blank means empty after trimming, so "  " is rejected just like null.
     */
    public static void validateRemoteDir(String remoteDir) throws FileTransferException {
        // validate remote dir
        if (remoteDir == null || remoteDir.trim().equals("")) {
            throw new FileTransferException("Remote directory path can not be null or blank.");
        }
    }

    /**
     * The path must exist and be a directory; a path naming a regular file is rejected.
     */
    public static File validateLocalDir(String localDir) throws FileTransferException {
        // validate local dir
        if (localDir == null || localDir.trim().equals("")) {
            throw new FileTransferException("Local directory path can not be null or blank.");
        }

        // validate local dir existance
        File localDirFile = new File(localDir);
        if (!localDirFile.exists() || !localDirFile.isDirectory()) {
            throw new FileTransferException("Dir [" + localDir + "] not found on local machine.");
        }
        
        return localDirFile;
    }

    /**
     * Only null or blank is rejected; the wildcard handling itself is done by the callers.
     */
    public static void validateFilenameFilter(String filter) throws FileTransferException {
        // validate filter
        if (filter == null || filter.trim().equals("")) {
            throw new FileTransferException("Filename filter can not be null or blank.");
        }
    }

    public static void validateRemoteFile(String remoteFile) throws FileTransferException {
        // validate remote file
        if (remoteFile == null || remoteFile.trim().equals("")) {
            throw new FileTransferException("Remote filepath path can not be null or blank.");
        }
    }

    /**
     * With checkForExistance false the File is returned without touching the disk, which is how
     * download targets that do not exist yet pass.
     */
    public static File validateLocalFile(String localFile, boolean checkForExistance) throws FileTransferException {
        // validate local file
        if (localFile == null || localFile.trim().equals("")) {
            throw new FileTransferException("Local filepath path can not be null or blank.");
        }

        File localFileFile = new File(localFile);
        if (checkForExistance) {
            if (!localFileFile.exists() || !localFileFile.isFile()) {
                throw new FileTransferException("File [" + localFile + "] " +
                        "not found on local machine.");
            }
        }
        
        return localFileFile;
    }

    /**
     * Rejects missing paths and directories, so only non-directory entries pass.
     */
    public static File validateRemoteFileExistance(String file) throws FileTransferException {
        File f = new File(file);
        if (!f.exists() || f.isDirectory()) {
            throw new FileTransferException("Remote file " +
                    "[" + f.getAbsolutePath() + "] does not exists.");
        }
        
        return f;
    }
    
    /**
     * isDirectory() is false for a missing path, so this single check covers both nonexistence and
     * a path naming a file.
     */
    public static File validateRemoteDirExistance(String dir) throws FileTransferException {
        File f = new File(dir);
        if (!f.isDirectory()) {
            throw new FileTransferException("Invalid remote directory [" + f.getAbsolutePath() + "]");
        }
        
        return f;
    }


    /**
     * Paths are compared in absolute form because opening a FileOutputStream on the source would
     * truncate it before it is read.
     */
    public static void copyFile(File source, File target) throws IOException {
        // copying a file onto itself is skipped
        if (source.getAbsolutePath().equals(target.getAbsolutePath())) {
            return;
        }

        // try-with-resources closes both streams even when reading or writing fails; the target is
        // created, or truncated if it exists.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; e.g. a 2500-byte file is written in chunks of
            // 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
}

/*
 * Maps the file-server client operations onto a directory tree reached through the local file
 * system, so every transfer is a plain file copy. connect reads the configured host, checks that
 * it exists and stores its absolute form ending in the separator. Every other operation builds its
 * remote paths by prefixing that value, so connect must run before any of them. Transfers validate
 * their arguments with FileServerClientUtil, resolve source and target Files, copy with copyFile
 * and rethrow IOException as FileTransferException.
 */
package com.elrazo.ep.products.fsclient.unc;

import com.elrazo.ep.products.fsclient.FSClientConfiguration;
import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.RemoteFile;
import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * UNC.
 */
public class UncFileServerClient implements FileServerClient {
    
    /**
     * Absolute repository root ending in the separator, set by connect; remote paths are appended
     * to it by plain string concatenation.
     */
    private String repositoryPath;

    private static final String FS = File.separator;

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#connect()
     */
    public void connect() throws FileServerConnectionException {
        // The configured host is used directly as a file-system path, such as a UNC share or a
        // mounted directory.
        repositoryPath = FSClientConfiguration.getInstance().getHost();

        File repositoryDir = new File(repositoryPath);
        // Only existence is checked here; whether the path is a directory is checked later, on
        // each operation, by validateRemoteDirExistance.
        if (!repositoryDir.exists()) {
            throw new FileServerConnectionException("Repository path [" + repositoryPath + "] is not accesible.");
        }
        
        // The trailing separator lets callers pass relative paths without a leading one, e.g. root
        // "/srv/repo" plus "in/a.txt" gives "/srv/repo/in/a.txt".
        repositoryPath = repositoryDir.getAbsolutePath() + FS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#disconnect()
     */
    public void disconnect() throws FileServerConnectionException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#get(java.lang.String,
     *      java.lang.String, java.util.List)
     */
    public void get(String localDir, String remoteDir, List fileNames) throws FileTransferException {
        try {
            // All argument checks run before any copy, so bad arguments fail without touching
            // files; a missing file in the middle of the list still leaves the earlier files
            // copied.
            File localDirFile = FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFileList(fileNames);

            File remoteDirFile = FileServerClientUtil.validateRemoteDirExistance(repositoryPath + remoteDir);

            String fileName = null;
            for (int i = 0; i < fileNames.size(); i++) {
                // The list is raw, so each element's toString() is taken as a bare file name
                // inside remoteDir.
                fileName = fileNames.get(i).toString();

                // Each source must exist and must not be a directory, otherwise the loop stops
                // with FileTransferException.
                File source = FileServerClientUtil.validateRemoteFileExistance(
                        remoteDirFile.getAbsolutePath()+ FS + fileName);

                // An existing local file of the same name is overwritten, because copyFile opens
                // the target with FileOutputStream.
                File target = new File(localDirFile.getAbsolutePath() +  FS + fileName);

                FileServerClientUtil.copyFile(source, target);
            }
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#get(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void get(String localDir, String remoteDir, String filter) throws FileTransferException {
        try {
            File localDirFile = FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFilenameFilter(filter);

            File remoteDirFile = FileServerClientUtil.validateRemoteDirExistance(repositoryPath + remoteDir);

            File[] rFiles = remoteDirFile.listFiles();
            File rFile = null;
            String fileName = null;
            boolean matchFound = false;
            boolean all = false;

            // "*" and "*.*" select every file; any other filter has all its asterisks removed and
            // is then matched case-insensitively as a substring.
            if (filter.equals("*") || filter.equals("*.*")) {
                all = true;
            }
            else {
                // For example "*.TXT" becomes ".TXT", which matches "report.txt" and also
                // "a.txt.bak"; "**" reduces to "", which every name contains.
                filter = filter.replace("*", "").trim();
            }

            for (int i = 0; i < rFiles.length; i++) {
                rFile = rFiles[i];

                // Only regular files are copied; subdirectories are skipped, not descended into.
                if (rFile.isFile()) {
                    fileName = rFile.getName();
                    matchFound = fileName.toLowerCase().indexOf(filter.toLowerCase()) >= 0;

                    if (all || matchFound) {
                        FileServerClientUtil.copyFile(rFile, new File(localDirFile.getAbsolutePath()  + FS + fileName));
                    }
                }
            }
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#get(java.lang.String,
     *      java.lang.String)
     */
    public void get(String localPath, String remotePath) throws FileTransferException {
        try {
            // The local target need not exist yet (false), but its parent directory must already
            // exist; remotePath is resolved under the repository root.
            File local = FileServerClientUtil.validateLocalFile(localPath, false);
            FileServerClientUtil.validateLocalDir(local.getParentFile().getAbsolutePath());
            FileServerClientUtil.validateRemoteFile(remotePath);

            // The remote source must exist as a file; a directory path is rejected.
            File source = FileServerClientUtil.validateRemoteFileExistance(repositoryPath + remotePath);
            FileServerClientUtil.copyFile(source, local);
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#put(java.lang.String,
     *      java.lang.String, java.util.List)
     */
    public void put(String localDir, String remoteDir, List fileNames) throws FileTransferException {
        try {
            File localDirFile = FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFileList(fileNames);

            File remoteDirFile = FileServerClientUtil.validateRemoteDirExistance(repositoryPath + remoteDir);

            File source, target;
            String fileName = null;

            for (int i = 0; i < fileNames.size(); i++) {
                fileName = fileNames.get(i).toString();
                // Directory names are reported on standard output and skipped rather than failing
                // the whole batch.
                source = new File(localDirFile, fileName);
                if (source.isDirectory()) {
                    System.out.println(" Can not upload [" + source.getAbsolutePath() + "]. It is a directory.");
                    continue;
                }

                // Any other name must exist as a regular local file, or the batch stops here with
                // earlier uploads already done.
                source = FileServerClientUtil.validateLocalFile(
                        localDirFile.getAbsolutePath() + FS + fileName, true);
                
                // The file keeps its name inside remoteDir and replaces any existing remote file.
                target = new File(remoteDirFile.getAbsolutePath() + FS + fileName);

                FileServerClientUtil.copyFile(source, target);
            }
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#put(java.lang.String,
     *      java.lang.String, java.lang.String)
     */
    public void put(String localDir, String remoteDir, String filter) throws FileTransferException {
        try {
            File localDirFile = FileServerClientUtil.validateLocalDir(localDir);
            FileServerClientUtil.validateRemoteDir(remoteDir);
            FileServerClientUtil.validateFilenameFilter(filter);

            File remoteDirFile = FileServerClientUtil.validateRemoteDirExistance(repositoryPath + remoteDir);

            File[] lFiles = localDirFile.listFiles();
            File lFile = null;
            String fileName = null;
            boolean matchFound = false;
            boolean all = false;

            // The same filter rules as the filtered get apply, here to the local directory's
            // regular files.
            if (filter.equals("*") || filter.equals("*.*")) {
                all = true;
            }
            else {
                filter = filter.replace("*", "").trim();
            }

            for (int i = 0; i < lFiles.length; i++) {
                lFile = lFiles[i];

                if (lFile.isFile()) {
                    fileName = lFile.getName();
                    matchFound = fileName.toLowerCase().indexOf(filter.toLowerCase()) >= 0;

                    if (all || matchFound) {
                        FileServerClientUtil.copyFile(lFile, new File(remoteDirFile.getAbsolutePath()  + FS + fileName));
                    }
                }
            }
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#put(java.lang.String,
     *      java.lang.String)
     */
    public void put(String localPath, String remotePath) throws FileTransferException {
        try {
            // The local source must exist as a regular file (true).
            File local = FileServerClientUtil.validateLocalFile(localPath, true);
            FileServerClientUtil.validateRemoteFile(remotePath);

            File remote = new File(repositoryPath + remotePath);
            // Only the remote parent directory is checked; it is never created, so uploads into a
            // missing directory fail here.
            FileServerClientUtil.validateRemoteDirExistance(remote.getParentFile().getAbsolutePath());
            
            FileServerClientUtil.copyFile(local, remote);
        }
        catch (IOException ioe) {
            throw new FileTransferException(ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#mkDir(java.lang.String)
     */
    public void mkDir(String dirPath) throws FileTransferException {
        // The path is resolved under the repository root, and mkdirs also creates any missing
        // intermediate directories; an existing directory is left as it is.
        FileServerClientUtil.validateRemoteDir(dirPath);
        File remoteDir = new File(repositoryPath + dirPath);
        if (!remoteDir.exists()) {
            remoteDir.mkdirs();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#list(java.lang.String)
     */
    public String[] list(String dirPath) throws FileTransferException {
        FileServerClientUtil.validateRemoteDir(dirPath);

        File remoteDir = new File(repositoryPath + dirPath);
        FileServerClientUtil.validateRemoteDirExistance(remoteDir.getAbsolutePath());
        // Returns bare entry names, files and subdirectories alike, not full paths.
        return remoteDir.list();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#listFiles(java.lang.String)
     */
    public RemoteFile[] listFiles(String dirPath) throws FileTransferException {
        // Collects one RemoteFile for each directory entry, files and subdirectories alike, in the
        // order listFiles returns them.
        List result = new ArrayList();

        FileServerClientUtil.validateRemoteDir(dirPath);

        File remoteDir = new File(repositoryPath + dirPath);
        FileServerClientUtil.validateRemoteDirExistance(remoteDir.getAbsolutePath());
        File[] files = remoteDir.listFiles();

        File file = null;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            result.add(new RemoteFile(file));
        }

        return (RemoteFile[]) result.toArray(new RemoteFile[result.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#exists(java.lang.String)
     */
    public boolean exists(String remotePath) throws FileTransferException {
        FileServerClientUtil.validateRemoteFile(remotePath);

        // True for both files and directories under the repository root.
        return new File(repositoryPath + remotePath).exists();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrazo.ep.products.fsclient.FileServerClient#setFileTransferMode(int)
     */
    public void setFileTransferMode(int mode) throws FileTransferException {
        // intentionally blank
    }

    /**
     * Deletes the given directory of the repository.
     */
    public void deleteDir(String dirPath) throws FileTransferException {
        // dirPath is not validated, so an empty string resolves to the repository root itself.
        deleteDirectory(new File(repositoryPath + dirPath));
    }

    /**
     * Deletes a directory recursively.
     *
     * @param directory  directory to delete
     * @return <code>true</code> if the directory was successfully deleted,
     *  otherwise <code>false</code>
     */
    public boolean deleteDirectory(File directory) {
        // does the directory exist?
        if (directory.exists()) {

            // list all the directory contents
            File[] files = directory.listFiles();

            // iterate over all of the files and sub-dirs
            for (int i = 0; files != null && i < files.length; i++) {
                // Results of child deletes are ignored; the method's result comes only from the
                // final delete, which fails if anything remains or if the path did not exist. A
                // plain file passed in is simply deleted.
                if (files[i].isDirectory()) {
                    // directory, recursive delete
                    deleteDirectory(files[i]);
                }
                else {
                    // file, delete it
                    files[i].delete();
                }
            }
        }
        // delete the directory
        return (directory.delete());
    }
}

import com.elrazo.ep.products.fsclient.FileServerClient;
import com.elrazo.ep.products.fsclient.FileServerClientFactory;
import com.elrazo.ep.products.fsclient.RemoteFile;

/**
 * Uploads the files of a local folder to a remote folder and lists what arrived.
 * <p/>
 * Usage: FileServerClientExample &lt;properties file&gt; &lt;local folder&gt; &lt;remote folder&gt;
 */
public class FileServerClientExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.out.println("Usage: FileServerClientExample <properties file> <local folder> <remote folder>");
            System.exit(1);
        }
        FileServerClientFactory factory = FileServerClientFactory.getInstance();
        factory.initialize(args[0]);

        FileServerClient client = factory.getFileServerClient();
        client.connect();
        try {
            client.mkDir(args[2]);
            client.put(args[1], args[2], "*");

            RemoteFile[] files = client.listFiles(args[2]);
            for (int i = 0; i < files.length; i++) {
                System.out.println(files[i]);
            }
        } finally {
            client.disconnect();
        }
    }
}

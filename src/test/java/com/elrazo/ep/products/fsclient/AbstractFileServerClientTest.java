/*
 * Runs one JUnit 5 suite against each protocol, with the subclass starting a server on root in
 * startServer and handing back plain properties. The per-class lifecycle lets the non-static
 * @BeforeAll method keep root, config and work for every test. Before each test, root is emptied
 * and a new client is connected; after each test, that client is disconnected. connect turns the
 * plain properties into a properties file with encoded passwords and builds the client through the
 * factory, so each test drives the real configuration path. Tests check results on disk under
 * root, and the hooks spoilLogin, translatesLineEnds and goesThroughProxy let a subclass shape
 * what is expected.
 */
package com.elrazo.ep.products.fsclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.elrazo.ep.products.fsclient.exception.FileServerConnectionException;
import com.elrazo.ep.products.fsclient.exception.FileTransferException;
import com.elrazo.ep.products.fsclient.util.FileServerClientUtil;
import com.jscape.inet.ftp.Ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, run by each protocol's class against its own server. Every client is made as a
 * user makes it: a properties file with encrypted passwords, FileServerClientFactory, connect.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class AbstractFileServerClientTest {
    /**
     * The one login every password-based server subclass accepts; serverConfig writes these into
     * the properties.
     */
    static final String USER = "fsuser";
    static final String PASSWORD = "fs-pass";
    /**
     * Holds every byte value from 0 to 255 once, so a binary transfer that alters any value, such
     * as CR or LF, fails assertArrayEquals.
     */
    static final byte[] BYTES = new byte[256];

    static {
        for (int i = 0; i < BYTES.length; i++) {
            BYTES[i] = (byte) i;
        }
    }

    /**
     * The folder the server serves: the remote paths lie under it.
     */
    File root;
    /**
     * Replaced before each test by connect() and disconnected after it.
     */
    FileServerClient client;
    /**
     * Plain-password properties from startServer; tests clone them before changing anything, so
     * later tests still get a working login.
     */
    private Properties config;
    /**
     * The class-wide temporary folder that holds root and the properties file that connect
     * rewrites.
     */
    private File work;

    /**
     * Starts the server on root and returns the properties that reach it, with plain passwords.
     */
    abstract Properties startServer(File root, File work) throws Exception;

    /**
     * Called once, after every test of the class.
     */
    abstract void stopServer() throws Exception;

    /**
     * Changes the properties so that connect must fail.
     */
    void spoilLogin(Properties config) {
        // Fits servers that check a password; the UNC subclass overrides this because it has no
        // login.
        config.setProperty("Password", "wrong");
    }

    /**
     * Whether ASCII transfers turn CRLF into the local line end.
     */
    boolean translatesLineEnds() {
        // With false, an ASCII download must be byte-identical to the remote file; the FTP
        // subclass returns true.
        return false;
    }

    /**
     * With false, goesThroughAuthenticatedProxy is skipped through assumeTrue instead of failing.
     */
    boolean goesThroughProxy() {
        return false;
    }

    @BeforeAll
    void start(@TempDir File work) throws Exception {
        this.work = work;
        root = new File(work, "root");
        // The folder must exist before startServer hands it to a server as its home.
        root.mkdir();
        config = startServer(root, work);
    }

    @AfterAll
    void stop() throws Exception {
        stopServer();
    }

    @BeforeEach
    void connect() throws Exception {
        // Paths are deleted in reverse sorted order so children go before their parents, for
        // example root/in/single.txt before root/in, because File.delete does not remove a
        // non-empty folder. root itself is kept because the server serves it.
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
        }
        client = connect(config);
    }

    @AfterEach
    void disconnect() throws Exception {
        client.disconnect();
    }

    @Test
    void refusesWrongLogin() {
        // The change goes to a clone so the shared config keeps the right password for later
        // tests.
        Properties spoiled = (Properties) config.clone();
        spoilLogin(spoiled);
        // The spoiled properties are still complete, so the test expects a connection failure here
        // rather than a ConfigurationException.
        assertThrows(FileServerConnectionException.class, () -> connect(spoiled));
    }

    @Test
    void putsOneFileAListAndAFilter(@TempDir File local) throws Exception {
        write(new File(local, "one.txt"), "first".getBytes());
        write(new File(local, "two.TXT"), "second".getBytes());
        write(new File(local, "three.dat"), BYTES);
        // A folder whose name matches *.txt: the filtered put must pass it over and take only
        // regular files.
        new File(local, "sub.txt").mkdir();
        client.mkDir("in");
        client.mkDir("filtered");
        client.mkDir("starred");

        client.put(new File(local, "one.txt").getPath(), "in/single.txt");
        // The list names a folder, sub.txt. The later check that in holds only single.txt and
        // three.dat shows the folder is skipped without an error.
        client.put(local.getPath(), "in", Arrays.asList("three.dat", "sub.txt"));
        // The expected names one.txt and two.TXT show that the pattern matches without regard to
        // case and leaves out the folder sub.txt.
        client.put(local.getPath(), "filtered", "*.txt");
        client.put(local.getPath(), "starred", "one*.txt");

        assertEquals("first", read(new File(root, "in/single.txt")));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(root, "in/three.dat").toPath()));
        assertEquals(List.of("single.txt", "three.dat"), names(new File(root, "in")));
        assertEquals(List.of("one.txt", "two.TXT"), names(new File(root, "filtered")));
        assertEquals(List.of("one.txt"), names(new File(root, "starred")));
        // A listed file that does not exist locally must fail the whole call.
        assertThrows(FileTransferException.class, () -> client.put(local.getPath(), "in", List.of("missing.txt")));
        assertThrows(FileTransferException.class, () -> client.put(local.getPath(), " ", "*"));
    }

    @Test
    void getsOneFileAListAndAFilter(@TempDir File local) throws Exception {
        // The remote side mirrors the put test: sub.txt is a folder matching *.txt, and README has
        // no dot.
        new File(root, "out/sub.txt").mkdirs();
        write(new File(root, "out/a.txt"), "alpha".getBytes());
        write(new File(root, "out/b.TXT"), "bravo".getBytes());
        write(new File(root, "out/c.bin"), BYTES);
        write(new File(root, "out/README"), "readme".getBytes());
        File listed = new File(local, "listed");
        File filtered = new File(local, "filtered");
        File all = new File(local, "all");
        File starred = new File(local, "starred");
        listed.mkdir();
        filtered.mkdir();
        all.mkdir();
        starred.mkdir();

        client.get(new File(local, "single.txt").getPath(), "out/a.txt");
        client.get(listed.getPath(), "out", List.of("c.bin"));
        client.get(filtered.getPath(), "out", "*.txt");
        // The expected list includes README, so "*.*" here takes every regular file, even one
        // without a dot, but not the folder.
        client.get(all.getPath(), "out", "*.*");
        client.get(starred.getPath(), "out", "a*.txt");

        assertEquals("alpha", read(new File(local, "single.txt")));
        assertArrayEquals(BYTES, Files.readAllBytes(new File(listed, "c.bin").toPath()));
        assertEquals(List.of("a.txt", "b.TXT"), names(filtered));
        assertEquals(List.of("README", "a.txt", "b.TXT", "c.bin"), names(all));
        assertEquals(List.of("a.txt"), names(starred));
    }

    @Test
    void makesEveryLevelOfANestedPath() throws Exception {
        new File(root, "a").mkdir();
        // Only a exists beforehand, so mkDir must create both b and c.
        client.mkDir("a/b/c");
        assertTrue(new File(root, "a/b/c").isDirectory());
    }

    @Test
    void listsNamesAndFiles() throws Exception {
        new File(root, "d/y").mkdirs();
        write(new File(root, "d/x.txt"), "xyz".getBytes());

        // list returns bare names in no promised order, hence the sort.
        String[] names = client.list("d");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"x.txt", "y"}, names);

        RemoteFile[] files = client.listFiles("d");
        Arrays.sort(files, Comparator.comparing(RemoteFile::getName));
        assertEquals("x.txt", files[0].getName());
        // 3 is the length of "xyz" in bytes.
        assertEquals(3, files[0].getSize());
        assertTrue(files[0].isFile());
        assertEquals("y", files[1].getName());
        assertTrue(files[1].isDirectory());
    }

    @Test
    void tellsWhatExists() throws Exception {
        write(new File(root, "e/f.txt"), "f".getBytes());
        assertTrue(client.exists("e/f.txt"));
        assertTrue(client.exists("e"));
        // A missing path gives false rather than an exception.
        assertFalse(client.exists("e/none"));
    }

    @Test
    void deletesDirectoryWithAllItHolds() throws Exception {
        write(new File(root, "g/h.txt"), "h".getBytes());
        write(new File(root, "g/i/j.txt"), "j".getBytes());
        client.deleteDir("g");
        assertFalse(new File(root, "g").exists());
        // Deleting a folder that does not exist must not throw.
        client.deleteDir("nothing");
    }

    @Test
    void switchesTransferMode(@TempDir File local) throws Exception {
        write(new File(root, "lines.txt"), "a\r\nb\r\n".getBytes());
        // The mode stays set on the client until the next call changes it, so each get uses the
        // mode set just before it.
        client.setFileTransferMode(FileServerClient.ASCII);
        client.get(new File(local, "ascii.txt").getPath(), "lines.txt");
        client.setFileTransferMode(FileServerClient.BINARY);
        client.get(new File(local, "binary.txt").getPath(), "lines.txt");

        // Where the line separator is "\n", ascii.txt must read "a\nb\n". Where it is "\r\n", both
        // expectations coincide.
        String nl = translatesLineEnds() ? System.lineSeparator() : "\r\n";
        assertEquals("a" + nl + "b" + nl, read(new File(local, "ascii.txt")));
        assertEquals("a\r\nb\r\n", read(new File(local, "binary.txt")));
    }

    @Test
    void goesThroughAuthenticatedProxy(@TempDir File local) throws Exception {
        assumeTrue(goesThroughProxy());
        write(new File(local, "p.txt"), "proxied".getBytes());
        try (TestProxy proxy = new TestProxy("puser", "ppass")) {
            Properties proxied = throughProxy(proxy);
            FileServerClient proxiedClient = connect(proxied);
            proxiedClient.put(new File(local, "p.txt").getPath(), "p.txt");
            proxiedClient.disconnect();
            assertEquals("proxied", read(new File(root, "p.txt")));
            // carried counts tunnels and forwarded requests, so a value above 0 shows the traffic
            // went through the proxy rather than straight to the server.
            assertTrue(proxy.carried() > 0);

            // proxied is a clone, so changing it is harmless; the proxy now answers 407, which
            // connect must report as a connection failure.
            proxied.setProperty("ProxyPassword", "wrong");
            assertThrows(FileServerConnectionException.class, () -> connect(proxied));
        } finally {
            // the proxy of the FTP stand-in is set for the whole JVM
            Ftp.setProxyHost(null, 0);
        }
    }

    /**
     * The properties of the test server, reached through the proxy as user puser, password ppass.
     */
    Properties throughProxy(TestProxy proxy) {
        Properties proxied = (Properties) config.clone();
        proxied.setProperty("ProxyHost", "localhost");
        proxied.setProperty("ProxyPort", String.valueOf(proxy.getPort()));
        // These match the credentials the proxy tests give TestProxy.
        proxied.setProperty("ProxyUser", "puser");
        proxied.setProperty("ProxyPassword", "ppass");
        return proxied;
    }

    /**
     * The properties of a server on localhost that the test user logs in to.
     */
    static Properties serverConfig(String protocol, int port) {
        // There are no proxy keys here, so clients built from these properties reach the server
        // directly.
        Properties config = new Properties();
        config.setProperty("Protocol", protocol);
        config.setProperty("Host", "localhost");
        config.setProperty("Port", String.valueOf(port));
        config.setProperty("User", USER);
        config.setProperty("Password", PASSWORD);
        return config;
    }

    /**
     * Writes the properties as a user does, passwords encrypted, and connects the factory's client.
     */
    FileServerClient connect(Properties plain) throws Exception {
        Properties encrypted = (Properties) plain.clone();
        // A missing Password is encoded from an empty default, so the key is always written,
        // including for UNC properties, which have none.
        encrypted.setProperty("Password", FileServerClientUtil.encode(plain.getProperty("Password", "")));
        // ProxyPassword is written only when the properties use a proxy.
        if (plain.getProperty("ProxyPassword") != null) {
            encrypted.setProperty("ProxyPassword", FileServerClientUtil.encode(plain.getProperty("ProxyPassword")));
        }
        // The same file is overwritten on every call, so the factory always reads the latest
        // properties.
        File file = new File(work, "fsclient.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            encrypted.store(out, null);
        }
        FileServerClientFactory factory = FileServerClientFactory.getInstance();
        // Re-initializing on each call makes the client built below follow the properties just
        // written.
        factory.initialize(file.getPath());
        FileServerClient connected = factory.getFileServerClient();
        connected.connect();
        return connected;
    }

    static void write(File file, byte[] content) throws IOException {
        // Creates missing parents, so tests can write nested paths such as g/i/j.txt in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static List<String> names(File dir) {
        String[] names = dir.list();
        // File.list has no fixed order. Natural String order puts upper case first, so README
        // sorts before a.txt.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}

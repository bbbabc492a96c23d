// Stand-in for every server the app talks to, started in-process: the API server
// (https://service.example, http://dev.service.example), Qiniu's upload host (http://up.qiniu.com,
// http://upload.qiniu.com), the image host (http://img.service.example) and the push websocket,
// reached through a proxy front on 127.0.0.1 so the app keeps its own URLs.
package com.seldarex.venus.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final String API_HOST = "service.example";
    public static final String DEV_HOST = "dev.service.example";
    public static final String IMAGE_HOST = ImageHost.HOST;
    public static final List<String> UPLOAD_HOSTS = Collections.unmodifiableList(Arrays.asList("up.qiniu.com", "upload.qiniu.com"));
    public static final String STORE_PASSWORD = "changeit";

    /** A report stored by POST /helps/abuses. */
    public static final class Report {
        public final String userUid;
        public final int resType;
        public final String resUid;
        public final int atype;
        public final long createdAt;

        Report(String userUid, int resType, String resUid, int atype, long createdAt) {
            this.userUid = userUid;
            this.resType = resType;
            this.resUid = resUid;
            this.atype = atype;
            this.createdAt = createdAt;
        }
    }

    /** A feedback stored by POST /helps/feedbacks. */
    public static final class Feedback {
        public final String userUid;
        public final String content;
        public final long createdAt;

        Feedback(String userUid, String content, long createdAt) {
            this.userUid = userUid;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    /** A share record stored by POST /stats/shares. */
    public static final class ShareStat {
        public final String userUid;
        public final int platform;
        public final int resType;
        public final int resData;
        public final String url;
        public final long createdAt;

        ShareStat(String userUid, int platform, int resType, int resData, String url, long createdAt) {
            this.userUid = userUid;
            this.platform = platform;
            this.resType = resType;
            this.resData = resData;
            this.url = url;
            this.createdAt = createdAt;
        }
    }

    private final ExecutorService pool;
    private final ImageHost images;
    private final ApiServer api;
    private final PushServer push;
    private final HttpServer http;
    private final HttpsServer https;
    private final ProxyFront front;
    private final Path trustStore;

    private StubServer() throws Exception {
        Path[] keys = keyFiles();
        trustStore = keys[1];
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "venus-stub");
            t.setDaemon(true);
            return t;
        });
        images = new ImageHost();
        api = new ApiServer(images);
        push = new PushServer(api::userOfPushToken);
        push.startAndWait();
        api.setPush(push);

        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(any, 100);
        http.createContext("/", this::dispatch);
        http.setExecutor(pool);
        http.start();

        https = HttpsServer.create(any, 100);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keys[0])));
        https.createContext("/", this::dispatch);
        https.setExecutor(pool);
        https.start();

        // The upload hosts are left out of this set, so a CONNECT to them gets 502 from ProxyFront
        // and only plain-HTTP uploads reach images.handleUpload, although the public upload hosts
        // also serve HTTPS.
        Set<String> tlsHosts = new LinkedHashSet<>(Arrays.asList(API_HOST, DEV_HOST, IMAGE_HOST));
        front = new ProxyFront(http.getAddress().getPort(), https.getAddress().getPort(), tlsHosts, pool);
    }

    /** Starts everything on free loopback ports. */
    public static StubServer start() {
        try {
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /**
     * Points this JVM's HttpURLConnection/OkHttp at the proxy front and makes it trust the stand-in
     * certificate. Call it before the first HTTPS connection of the JVM (the default SSL context is
     * built once); the certificate is kept across starts, so later starts in the same JVM match it.
     */
    public void useFromClient() {
        String port = String.valueOf(proxyPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Clients whose User-Agent ("venus/Android <ver>:") names an older version get meta.code 1002; null = off. */
    public void setMinVersion(String version) {
        api.setMinVersion(version, false);
    }

    /** Same, with force=1 in data.version.android. */
    public void setMinVersion(String version, boolean force) {
        api.setMinVersion(version, force);
    }

    public void stop() {
        front.stop();
        http.stop(0);
        https.stop(0);
        try {
            push.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    public int proxyPort() {
        return front.port();
    }

    public Path trustStorePath() {
        return trustStore;
    }

    // ---- seeding and inspection (same code as the HTTP handlers) ---------------------------

    /** Logs in by phone (a new phone makes a user) and returns the token. */
    public String login(String phone) {
        return ((ApiServer.User) api.loginPhone(phone, "0000")[0]).token;
    }

    public String userUid(String token) {
        return api.auth(token).uid;
    }

    /** Creates a feed as the token's user: cls 3 with options, 2 with photos, else 1. Returns its uid. */
    public String createFeed(String token, String content, List<String> photos, List<String> options) {
        return api.createFeed(api.auth(token), content,
                photos == null ? Collections.emptyList() : photos,
                options == null ? Collections.emptyList() : options).uid;
    }

    /** Comments on a feed (parentUid null for a top-level comment). Returns the comment uid. */
    public String comment(String token, String feedUid, String parentUid, String content) {
        return api.addComment(api.auth(token), api.feed(feedUid), parentUid, content).uid;
    }

    /** Likes (true) or un-likes a feed as the token's user. */
    public void likeFeed(String token, String feedUid, boolean like) {
        api.likeFeed(api.auth(token), api.feed(feedUid), like);
    }

    /** Stores bytes on the image host and returns their url (as an upload would). */
    public String putImage(String name, byte[] data) {
        return images.put(images.newKey("seed", name), data);
    }

    /** Bytes behind an image url handed out by this server ("!style" ignored), or null. */
    public byte[] image(String url) {
        return images.get(url);
    }

    /** A feed as JSON (as nobody in particular sees it), or null once deleted. */
    public String feedJson(String feedUid) {
        return api.feedAsJson(feedUid);
    }

    /** The notices a user got (newest first), as the JSON array GET /messages returns. */
    public String messagesJson(String token) {
        return api.messagesAsJson(api.auth(token));
    }

    public List<Report> reports() {
        return api.reports();
    }

    public List<Feedback> feedbacks() {
        return api.feedbacks();
    }

    public List<ShareStat> shareStats() {
        return api.shares();
    }

    /** Uids of the users that posted POST /pns/subscription. */
    public List<String> pushSubscribers() {
        return api.subscribedUsers();
    }

    /** How many push websockets the token's user has open. */
    public int pushConnections(String token) {
        return push.openSockets(api.auth(token).uid);
    }

    // ---- dispatch --------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            }
            host = host.toLowerCase(Locale.ROOT);
            if (host.equals(API_HOST) || host.equals(DEV_HOST)) {
                api.handle(ex);
            } else if (UPLOAD_HOSTS.contains(host)) {
                images.handleUpload(ex);
            } else if (host.equals(IMAGE_HOST)) {
                images.handleImage(ex);
            } else {
                byte[] msg = ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(502, msg.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(msg);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    // ---- certificate -----------------------------------------------------------------------

    private static SSLContext serverContext(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * The server key store and the client trust store, made once with keytool (self-signed, SANs
     * for the API, dev and image hosts) in target/stub-server (or the temp dir) and reused after.
     */
    private static synchronized Path[] keyFiles() throws Exception {
        Path dir = System.getProperty("venus.stub.dir") != null ? Paths.get(System.getProperty("venus.stub.dir"))
                : Files.isDirectory(Paths.get("target")) ? Paths.get("target", "stub-server")
                : Paths.get(System.getProperty("java.io.tmpdir"), "venus-stub-server");
        dir = dir.toAbsolutePath();
        Path server = dir.resolve("stub-v1-server.p12");
        Path trust = dir.resolve("stub-v1-trust.p12");
        if (Files.isRegularFile(server) && Files.isRegularFile(trust)) {
            return new Path[] {server, trust};
        }
        Files.createDirectories(dir);
        Path work = Files.createTempDirectory(dir, "gen");
        Path ws = work.resolve("server.p12");
        Path wc = work.resolve("stub.crt");
        Path wt = work.resolve("trust.p12");
        String san = "SAN=dns:" + API_HOST + ",dns:" + DEV_HOST + ",dns:" + IMAGE_HOST;
        keytool("-genkeypair", "-alias", "venus-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + API_HOST + ", O=venus stub", "-ext", san,
                "-keystore", ws.toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "venus-stub", "-file", wc.toString(),
                "-keystore", ws.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "venus-stub", "-file", wc.toString(),
                "-keystore", wt.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        // trust first: a reader that finds the server store also finds the trust store
        Files.move(wt, trust, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(ws, server, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.deleteIfExists(wc);
        Files.deleteIfExists(work);
        return new Path[] {server, trust};
    }

    private static void keytool(String... args) throws Exception {
        File bin = new File(System.getProperty("java.home"), "bin" + File.separator + "keytool");
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.isFile() ? bin.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
        }
    }

    // ---- command line ----------------------------------------------------------------------

    /** Runs the stand-in until killed. Optional argument: a minimum client version. */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        if (args.length > 0 && !args[0].isEmpty()) {
            s.setMinVersion(args[0]);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        int port = s.proxyPort();
        System.out.println("venus stub server running");
        System.out.println("  proxy port:  " + port + " (127.0.0.1)");
        System.out.println("  trust store: " + s.trustStorePath() + " (PKCS12, password " + STORE_PASSWORD + ")");
        System.out.println("  hosts:       https://" + API_HOST + ", http://" + DEV_HOST + ", http://" + IMAGE_HOST
                + ", http://" + String.join(", http://", UPLOAD_HOSTS));
        System.out.println("  push:        " + s.push.urlFor("<push_token>"));
        if (args.length > 0 && !args[0].isEmpty()) {
            System.out.println("  min version: " + args[0]);
        }
        System.out.println("client JVM settings:");
        System.out.println("  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
                + " -Djavax.net.ssl.trustStore=" + s.trustStorePath()
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.flush();
        Thread.currentThread().join();
    }
}

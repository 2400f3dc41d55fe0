// Stand-in for the app's content server, which can't be had here (see README). It serves the
// files of stubs/server/data by URL path over HTTPS on loopback port 443, answers and deletes
// special codes (migration2/), and registers users (register.php). The code's host names reach
// it through the hosts file beside it, its certificate through the trust-store setting (pom.xml).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Codes and users live only in this process's memory, so deletions and registrations are lost when
 * it exits; handlers reach them through concurrent maps.
 */
public class ContentServer {
    static final int PORT = 443;
    private final Path data;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();

    /**
     * Each line of codes.csv is "code,answer"; a line splitting into other than two fields, such
     * as an answer holding a comma, is skipped, and a repeated code keeps its last answer; a
     * missing file stops startup with IOException.
     */
    ContentServer(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        for (String line : Files.readAllLines(this.data.resolve("migration2/codes.csv"))) {
            String[] f = line.split(",");
            if (f.length == 2) codes.put(f[0], f[1]);
        }
    }

    /** Runs the server in its own JVM (the TLS code can't run beside Robolectric's Conscrypt) unless one answers already; it stops with this JVM. */
    public static synchronized void startProcess() throws Exception {
        if (listening()) return;
        // The child uses this JVM's java binary and class path so it can load this class and its
        // JSON library.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Paths are relative to the working directory, and target/ must exist for the log file.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ContentServer.class.getName(),
                "stubs/server/data", "target/stub-server.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Waits at most 200 x 100 ms = 20 seconds and returns without error even if the port never
        // opens.
        for (int i = 0; i < 200 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        // A plain TCP connect, without TLS, so any process on the port counts as the server.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; no client certificate is
        // requested.
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ContentServer content = new ContentServer(Paths.get(args[0]));
        // One context at "/" receives every path; any exception becomes a 500 reply.
        server.createContext("/", ex -> {
            try {
                content.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                content.reply(ex, 500, "Server error");
            }
        });
        server.start();
        System.out.println("Content server stand-in on port " + PORT);
        // Stops when the JVM that started it goes away and closes its input
        while (System.in.read() != -1) { }
        server.stop(0);
        System.exit(0);
    }

    void handle(HttpExchange ex) throws Exception {
        // Runs of slashes collapse, then everything up to the first "prod/" is dropped:
        // "/api//prod/migration2/X" gives "migration2/X", "/img/a.png" gives "img/a.png", and
        // "/preprod/a" gives "a" because "prod/" is matched inside "preprod/".
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        int at = path.indexOf("prod/");
        String rest = at < 0 ? path.substring(1) : path.substring(at + 5);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (rest.equals("register.php")) {
            // A body that is not a JSON object throws and ends as 500; a repeated uuid overwrites
            // the stored user.
            JSONObject user = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String uuid = user.optString("uuid", "");
            if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
            users.put(uuid, user.toString());
            reply(ex, 200, new JSONArray().put(new JSONObject().put("uuid", uuid)).toString());
        } else if (rest.equals("migration2/ptddelete.php")) {
            String query = ex.getRequestURI().getQuery();
            // Only a query starting with "name=" names a code; the code is removed on the first
            // delete, so a second delete of it gets 404.
            String code = query != null && query.startsWith("name=") ? query.substring(5) : "";
            reply(ex, codes.remove(code) != null ? 200 : 404, code);
        } else if (rest.startsWith("migration2/")) {
            // Strips the 11 characters of "migration2/" and looks the code up without removing it.
            String answer = codes.get(rest.substring(11));
            reply(ex, answer != null ? 200 : 404, answer != null ? answer : "Not found");
        } else {
            Path file = data.resolve(rest).normalize();
            // Normalizing then checking the prefix turns paths that climb out with ".." into 404,
            // as are directories.
            if (file.startsWith(data) && Files.isRegularFile(file)) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, 404, "Not found");
            }
        }
    }

    void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // HttpExchange treats a length of 0 as "unknown", so an empty body is sent chunked.
        ex.sendResponseHeaders(code, body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

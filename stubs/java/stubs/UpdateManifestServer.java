// Stands in for the update server behind app.update.watch.manifestUrls: serves version.json with
// a windows/macos/linux block each holding app {id, sha256} and runtime {sha256}, the SHA-256
// computed from the files given (the application jar and the runtime), read afresh on every request.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import javax.net.ssl.SSLContext;

public final class UpdateManifestServer implements AutoCloseable {

    private final HttpsServer server;

    /** Serves https://127.0.0.1:port/version.json (port 0 = any free port). */
    public UpdateManifestServer(int port, SSLContext tls, String id, Path app, Path runtime) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/version.json", ex -> {
            String blok = "{\"app\":{\"id\":\"" + id + "\",\"sha256\":\"" + sha256(app) + "\"},"
                    + "\"runtime\":{\"sha256\":\"" + sha256(runtime) + "\"}}";
            byte[] b = ("{\"windows\":" + blok + ",\"macos\":" + blok + ",\"linux\":" + blok + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    public static String sha256(Path f) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/version.json";
    }

    /** Args: test PKI folder (as for stubs.TestPki; the program trusts its truststore.p12), version id, app file, runtime file. */
    public static void main(String[] args) throws Exception {
        UpdateManifestServer s = new UpdateManifestServer(0,
                SgkMedulaStub.tls(TestPki.ac(Path.of(args[0])).sunucu("localhost", "127.0.0.1")),
                args[1], Path.of(args[2]), Path.of(args[3]));
        System.out.println("Update manifest stand-in: " + s.url());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

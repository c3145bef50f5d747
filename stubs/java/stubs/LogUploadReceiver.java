// Stands in for the support server behind app.support.logUploadUrl ("Log Gönder" in the window):
// an https endpoint that takes the JSON {email,subject,body,attachmentBase64} and stores the
// attachment (the log ZIP) it gets as a file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;

public final class LogUploadReceiver implements AutoCloseable {

    private final HttpsServer server;
    private final AtomicInteger sayac = new AtomicInteger();

    /** Listens on 127.0.0.1:port (0 = any free port) and writes each attachment into dir. */
    public LogUploadReceiver(int port, SSLContext tls, Path dir) throws IOException {
        Files.createDirectories(dir);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            int kod;
            String yanit;
            try {
                JsonNode govde = "POST".equals(ex.getRequestMethod())
                        ? new ObjectMapper().readTree(ex.getRequestBody()) : null;
                if (govde == null || !govde.hasNonNull("attachmentBase64")) {
                    kod = 400;
                    yanit = "attachmentBase64 bekleniyor";
                } else {
                    byte[] ek = Base64.getDecoder().decode(govde.get("attachmentBase64").asText());
                    Path dosya = dir.resolve("log-" + sayac.incrementAndGet() + ".zip");
                    Files.write(dosya, ek);
                    System.out.println("log-upload: " + govde.path("subject").asText() + " <"
                            + govde.path("email").asText() + "> -> " + dosya + " (" + ek.length + " bytes)");
                    kod = 201;
                    yanit = dosya.getFileName().toString();
                }
            } catch (IOException | IllegalArgumentException e) {
                kod = 400;
                yanit = e.toString();
            }
            byte[] b = yanit.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(kod, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/log";
    }

    /** Args: test PKI folder (as for stubs.TestPki; the program trusts its truststore.p12), folder for the attachments. */
    public static void main(String[] args) throws Exception {
        LogUploadReceiver r = new LogUploadReceiver(0,
                SgkMedulaStub.tls(TestPki.ac(Path.of(args[0])).sunucu("localhost", "127.0.0.1")), Path.of(args[1]));
        System.out.println("Log upload stand-in: " + r.url());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

// Stand-in for the licence portal (Jalvator İBYS token server, "<portal>/token") that
// license.IbysAuthClient asks for an OAuth 2.0 password-grant token. It ALWAYS refuses: every
// request gets 400 invalid_grant (the answer that maps to BAD_CREDENTIALS); it never issues a token.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicensePortalStub {

    /** Starts on 127.0.0.1 at {@code port} (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path and method gets this same 400 without the credentials being read, whereas an
        // OAuth 2.0 token endpoint takes only POST at its own path.
        server.createContext("/", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = "{\"error\":\"invalid_grant\",\"error_description\":\"Kullanıcı adı veya şifre hatalı.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence portal stand-in (always refuses): http://127.0.0.1:" + server.getAddress().getPort());
    }
}

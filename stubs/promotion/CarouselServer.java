// Stand-in for the maker's promotion service (not the real server): on this machine, it answers
// any request with a small carousel, {"carousel": {"data": <Base64 of a page>}}, whose page links
// the store page of the package that the request names last. The app's own fetch reaches it as
// the JVM's HTTP proxy, so the address in the app is used as it is.
package promotion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CarouselServer {
    private final HttpServer server;

    /**
     * Starts the server on a free port and makes it this JVM's HTTP proxy.
     */
    public CarouselServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                String app = query.substring(query.lastIndexOf('=') + 1);
                String page = "<html><body><a href=\"market://details?id=" + app + "\">" + app + "</a></body></html>";
                byte[] body = ("{\"carousel\": {\"data\": \"" + Base64.getEncoder().encodeToString(page.getBytes(StandardCharsets.UTF_8)) + "\"}}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}

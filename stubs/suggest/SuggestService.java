/*
 * Stand-in for the suggestion service, which no machine here reaches. It listens on 127.0.0.1 on
 * the given port, takes the request that SearchPane.fetch sends (...?client=firefox&ds=yt&q=...)
 * and answers ["<query>", [suggestions]]: the phrases of words.txt beside it that start with the
 * query, ignoring case. Start it from the project root:
 *     java stubs/suggest/SuggestService.java 8765
 * and point the app at it with -Dlumen.suggest=http://127.0.0.1:8765/complete/search?client=firefox&ds=yt&q=
 */
package suggest;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

public final class SuggestService {
    private SuggestService() {}

    /** Starts the service on the port (0 for a free one); its address tells the port taken. */
    public static HttpServer start(int port) throws Exception {
        List<String> phrases = Files.readAllLines(Paths.get("stubs/suggest/words.txt"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/complete/search", ex -> {
            String q = "";
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
            String prefix = q.toLowerCase(Locale.ROOT);
            StringBuilder json = new StringBuilder("[").append(quote(q)).append(",[");
            int n = 0;
            for (String phrase : phrases) {
                if (prefix.isEmpty() || !phrase.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
                if (n++ > 0) json.append(',');
                json.append(quote(phrase));
            }
            byte[] body = json.append("]]").toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("suggestions on http://127.0.0.1:" + server.getAddress().getPort() + "/complete/search");
    }
}

/*
 * Stand-in for the project's upload server, which is not available here. A small working HTTP
 * server on localhost (JDK com.sun.net.httpserver), run with the JDK's single-file launcher:
 *
 *   java stubs/server/CamaliotServer.java <port> <mail:password>...
 *
 * It speaks the plain protocol of com.jalvazo.httpclient:
 *   PUT  /upload?device=<id>&name=<file>   body: the zipped log; stored as <folder>/<file>   -> 200
 *   POST /token  form mail, password, women  -> 200 with a token for a known account, else 401
 *   POST /post   form token, count, lat, lon, women -> 200 and recorded in <folder>/posts.txt,
 *                                                        401 for an unknown token
 * The folder is a new temporary one, printed at start. One line is printed per request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CamaliotServer {
    private static final Map<String, String> accounts = new HashMap<>();      // mail -> password
    private static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> mail
    private static Path folder;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/CamaliotServer.java <port> <mail:password>...");
            System.exit(2);
        }
        for (int i = 1; i < args.length; ++i) {
            int c = args[i].indexOf(':');
            accounts.put(args[i].substring(0, c), args[i].substring(c + 1));
        }
        folder = Files.createTempDirectory("camaliot-server");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/upload", CamaliotServer::upload);
        server.createContext("/token", CamaliotServer::token);
        server.createContext("/post", CamaliotServer::post);
        server.start();
        System.out.println("CamaliotServer on http://localhost:" + args[0] + " accounts " + accounts.keySet()
                + ", storing in " + folder);
    }

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String name = q.get("name");
        String device = q.get("device");
        if (!"PUT".equals(ex.getRequestMethod()) || device == null || name == null || name.contains("/")) {
            answer(ex, 400, "bad request", "");
            return;
        }
        Path file = folder.resolve(name);
        long size;
        try (InputStream in = ex.getRequestBody()) {
            size = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        answer(ex, 200, "ok", "device " + device + ", stored " + file + " (" + size + " bytes)");
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> f = parse(readBody(ex));
        String mail = f.get("mail");
        String password = accounts.get(mail);
        if (password == null || !password.equals(f.get("password"))) {
            answer(ex, 401, "unknown account", "refused " + mail);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, mail);
        answer(ex, 200, token, "token for " + mail);
    }

    private static void post(HttpExchange ex) throws IOException {
        Map<String, String> f = parse(readBody(ex));
        String mail = tokens.get(String.valueOf(f.get("token")));
        if (mail == null) {
            answer(ex, 401, "unknown token", "refused token " + f.get("token"));
            return;
        }
        String line = mail + " count=" + f.get("count") + " lat=" + f.get("lat") + " lon=" + f.get("lon")
                + " women=" + f.get("women");
        Files.write(folder.resolve("posts.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(ex, 200, "ok", "post " + line);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty())
            return m;
        for (String pair : s.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0)
                m.put(URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // sends the answer and prints the request's line
    private static void answer(HttpExchange ex, int status, String body, String note) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status
                + (note.isEmpty() ? "" : " " + note));
    }
}

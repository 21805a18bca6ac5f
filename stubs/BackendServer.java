// A stand-in for the document backend, which can't be had here: JDK only, run as
//   java stubs/BackendServer.java <port> <data dir>
// POST /auth gives a random token for any non-empty username and token (a plain sign-in stand-in);
// the document calls want "Authorization: Token <it>", else 401. POST /documents makes a uuid,
// /documents/{uuid}/pages/{n} stores the body as <data dir>/<uuid>/<n>.jpg, and
// /documents/{uuid}/finalize, with {"page_count": n}, answers 409 unless exactly n pages are stored.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
  private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
  private static final Pattern PAGE = Pattern.compile("/documents/([\\w-]+)/pages/(\\d+)");
  private static final Pattern FINALIZE = Pattern.compile("/documents/([\\w-]+)/finalize");
  private static Path data;

  public static void main(String[] args) throws IOException {
    data = Paths.get(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
      } catch (Exception e) {
        answer(exchange, 500, "{\"error\": \"" + e + "\"}");
      }
    });
    server.start();
    System.out.println("Backend stand-in on port " + args[0] + ", data in " + data.toAbsolutePath());
  }

  private static void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
    String text = new String(body, StandardCharsets.UTF_8);
    if (path.equals("/auth")) {
      if (field(text, "\"username\"\\s*:\\s*\"([^\"]+)\"") == null || field(text, "\"token\"\\s*:\\s*\"([^\"]+)\"") == null) {
        answer(exchange, 401, "{\"error\": \"username and token wanted\"}");
        return;
      }
      String token = UUID.randomUUID().toString();
      TOKENS.add(token);
      answer(exchange, 200, "{\"token\": \"" + token + "\"}");
      return;
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Token ") || !TOKENS.contains(auth.substring(6))) {
      answer(exchange, 401, "{\"error\": \"unknown token\"}");
      return;
    }
    if (path.equals("/documents")) {
      String uuid = UUID.randomUUID().toString();
      Files.createDirectories(data.resolve(uuid));
      answer(exchange, 200, "{\"uuid\": \"" + uuid + "\"}");
      return;
    }
    Matcher page = PAGE.matcher(path);
    Matcher finalize = FINALIZE.matcher(path);
    Path document = page.matches() ? data.resolve(page.group(1)) : finalize.matches() ? data.resolve(finalize.group(1)) : null;
    if (document == null || !Files.isDirectory(document)) {
      answer(exchange, 404, "{\"error\": \"no such document\"}");
    } else if (page.matches()) {
      Files.write(document.resolve(page.group(2) + ".jpg"), body);
      answer(exchange, 200, "{\"uuid\": \"" + page.group(1) + "\", \"page\": " + page.group(2) + "}");
    } else {
      String count = field(text, "\"page_count\"\\s*:\\s*(\\d+)");
      long stored;
      try (java.util.stream.Stream<Path> files = Files.list(document)) {
        stored = files.filter(file -> file.toString().endsWith(".jpg")).count();
      }
      if (count == null || Long.parseLong(count) != stored) {
        answer(exchange, 409, "{\"error\": \"" + stored + " pages stored\"}");
        return;
      }
      Files.write(document.resolve("finalized"), new byte[0]);
      answer(exchange, 200, "{\"uuid\": \"" + finalize.group(1) + "\", \"page_count\": " + count + "}");
    }
  }

  private static String field(String json, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(json);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}

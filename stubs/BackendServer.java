// A stand-in for the document backend, which can't be had here. JDK only; run it as
//   java stubs/BackendServer.java <port> <data dir>
// POST /auth issues a token for any non-empty username and token; the other calls want
// "Authorization: Token <it>" (else 401). /documents makes a uuid, /documents/{uuid}/pages/{n} stores
// the body as <data dir>/<uuid>/<n>.jpg, /documents/{uuid}/finalize with {"page_count": n} answers
// 409 unless exactly n pages are stored, else marks the document finalized. Unknown uuids are 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class BackendServer {
  private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
  private static final Pattern DOCUMENT = Pattern.compile("/documents/([\\w-]+)/(pages/(\\d+)|finalize)");
  private static Path data;

  public static void main(String[] args) throws IOException {
    data = Paths.get(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
      } catch (Exception e) {
        answer(exchange, 500, "\"error\": \"" + e.getClass().getName() + "\"");
      }
    });
    server.start();
  }

  private static void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
    String text = new String(body, "UTF-8");
    if (path.equals("/auth")) {
      if (field(text, "username\":\\s*\"([^\"]+)") == null || field(text, "token\":\\s*\"([^\"]+)") == null) {
        answer(exchange, 401, "\"error\": \"username and token wanted\"");
      } else {
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        answer(exchange, 200, "\"token\": \"" + token + "\"");
      }
      return;
    }
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    Matcher call = DOCUMENT.matcher(path);
    if (auth == null || !TOKENS.contains(auth.replaceFirst("^Token ", ""))) {
      answer(exchange, 401, "\"error\": \"unknown token\"");
    } else if (path.equals("/documents")) {
      String uuid = UUID.randomUUID().toString();
      Files.createDirectories(data.resolve(uuid));
      answer(exchange, 200, "\"uuid\": \"" + uuid + "\"");
    } else if (!call.matches() || !Files.isDirectory(data.resolve(call.group(1)))) {
      answer(exchange, 404, "\"error\": \"no such document\"");
    } else if (call.group(3) != null) {
      Files.write(data.resolve(call.group(1)).resolve(call.group(3) + ".jpg"), body);
      answer(exchange, 200, "\"uuid\": \"" + call.group(1) + "\", \"page\": " + call.group(3));
    } else {
      long stored;
      try (Stream<Path> files = Files.list(data.resolve(call.group(1)))) {
        stored = files.filter(file -> file.toString().endsWith(".jpg")).count();
      }
      if (!String.valueOf(stored).equals(field(text, "page_count\":\\s*(\\d+)"))) {
        answer(exchange, 409, "\"error\": \"" + stored + " pages stored\"");
        return;
      }
      Files.write(data.resolve(call.group(1)).resolve("finalized"), body);
      answer(exchange, 200, "\"uuid\": \"" + call.group(1) + "\", \"page_count\": " + stored);
    }
  }

  private static String field(String json, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(json);
    return matcher.find() ? matcher.group(1) : null;
  }

  /** Answers with a JSON object holding the given members. */
  private static void answer(HttpExchange exchange, int status, String members) throws IOException {
    byte[] bytes = ("{" + members + "}").getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}

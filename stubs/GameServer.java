// Stand-in for the game's server, which is not part of this project: the web app at
// capacitor.config.json's server.url and its notice feed. GET /api/notifications answers
// {"items":[...]} with the JSON array of {"id","title","body"} read anew on each request from the
// file named on the command line (404 while that file is missing); any other path gets a plain page.
// Start: java stubs/GameServer.java items.json [port, 8744 by default]
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GameServer {
  public static void main(String[] args) throws Exception {
    Path items = Path.of(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8744;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      int status = 200;
      String body = "<!DOCTYPE html><meta charset=\"utf-8\"><title>Bravío</title><p>Servidor de prueba de Bravío</p>";
      String type = "text/html; charset=utf-8";
      if (exchange.getRequestURI().getPath().equals("/api/notifications")) {
        type = "application/json; charset=utf-8";
        if (Files.exists(items)) {
          body = "{\"items\":" + Files.readString(items) + "}";
        } else {
          status = 404;
          body = "{}";
        }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.out.println("Game server stand-in on http://localhost:" + port + ", items from " + items);
  }
}

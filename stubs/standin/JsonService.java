package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in: the base of the small in-memory services in this folder, which stand in for the REST
 * and SCIM services that no registry serves. A JSON service on the JDK's HTTP server, on loopback.
 */
public abstract class JsonService
{
  protected static final ObjectMapper mapper = new ObjectMapper();

  private final HttpServer server;

  protected JsonService(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
  }

  /**
   * Every handler answers 500 with the message when it throws, and closes the exchange.
   */
  protected void handle(String path, HttpHandler handler) {
    server.createContext(path, exchange -> {
      try {
        handler.handle(exchange);
      }
      catch (Exception e) {
        send(exchange, 500, Map.of("detail", String.valueOf(e.getMessage())));
      }
      finally {
        exchange.close();
      }
    });
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  protected static String basicAuthorization(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Answers 401 and returns false when an authorization is demanded and the request lacks it.
   */
  protected static boolean authorized(HttpExchange exchange, String authorization) throws IOException {
    if (authorization == null || authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      return true;
    }
    send(exchange, 401, null);
    return false;
  }

  protected static void send(HttpExchange exchange, int code, Object body) throws IOException {
    if (body == null) {
      exchange.sendResponseHeaders(code, -1);
      return;
    }
    byte[] bytes = mapper.writeValueAsBytes(body);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /**
   * Answers PUT: replaces the object under id with the request's body, or answers 404 when the
   * store has none.
   */
  protected static void replace(HttpExchange exchange, Map<String, Map<String, Object>> store, String id)
      throws IOException {
    if (id == null || !store.containsKey(id)) {
      send(exchange, 404, null);
      return;
    }
    Map<String, Object> replaced = read(exchange);
    store.put(id, replaced);
    send(exchange, 200, replaced);
  }

  @SuppressWarnings("unchecked")
  protected static Map<String, Object> read(HttpExchange exchange) throws IOException {
    return mapper.readValue(exchange.getRequestBody(), Map.class);
  }

  protected static Map<String, String> query(String rawQuery) {
    Map<String, String> parameters = new HashMap<String, String>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] keyValue = pair.split("=", 2);
        parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
            keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return parameters;
  }

}

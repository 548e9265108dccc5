package standin;

import be.personify.util.AuthenticationType;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the REST service that RestConnector talks to, which can not be had here. It keeps
 * its objects in memory, by the last segment of the path: POST, PUT, GET and DELETE
 * &lt;base&gt;/&lt;id&gt;, GET &lt;base&gt;/search?k=v and OPTIONS &lt;base&gt;/ipingyou. With
 * BASIC it demands that user and password; with OAUTH it serves /oauth/token for the
 * client-credentials grant of that client id and secret, and demands the token it hands out.
 */
public class RestService extends JsonService
{
  private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<String, Map<String, Object>>();
  private final String authorization;
  private String tokenAuthorization = null;

  public RestService(int port, AuthenticationType type, String user, String password) throws IOException {
    super(port);
    if (type == AuthenticationType.OAUTH) {
      tokenAuthorization = basicAuthorization(user, password);
      authorization = "Bearer " + UUID.randomUUID();
      handle("/oauth/token", this::token);
    }
    else {
      authorization = type == AuthenticationType.BASIC ? basicAuthorization(user, password) : null;
    }
    handle("/", this::object);
  }

  public Map<String, Map<String, Object>> getObjects() {
    return objects;
  }

  private void token(HttpExchange exchange) throws IOException {
    String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (authorized(exchange, tokenAuthorization)) {
      if (!"client_credentials".equals(query(form).get("grant_type"))) {
        send(exchange, 400, Map.of("error", "unsupported_grant_type"));
        return;
      }
      send(exchange, 200, Map.of("access_token", authorization.substring("Bearer ".length()), "token_type", "Bearer",
          "expires_in", 3600));
    }
  }

  private void object(HttpExchange exchange) throws IOException {
    if (!authorized(exchange, authorization)) {
      return;
    }
    String path = exchange.getRequestURI().getPath();
    String id = path.substring(path.lastIndexOf('/') + 1);
    switch (exchange.getRequestMethod()) {
      case "OPTIONS":
        exchange.getResponseHeaders().set("Allow", "GET,POST,PUT,DELETE,OPTIONS");
        send(exchange, 200, null);
        break;
      case "GET":
        if (id.equals("search")) {
          Map<String, String> criteria = query(exchange.getRequestURI().getRawQuery());
          List<Map<String, Object>> found = objects.values().stream()
              .filter(o -> criteria.entrySet().stream().allMatch(c -> c.getValue().equals(String.valueOf(o.get(c.getKey())))))
              .collect(Collectors.toList());
          send(exchange, 200, found);
        }
        else {
          send(exchange, objects.containsKey(id) ? 200 : 404, objects.get(id));
        }
        break;
      case "POST":
        Map<String, Object> created = read(exchange);
        objects.put(id, created);
        send(exchange, 200, created);
        break;
      case "PUT":
        replace(exchange, objects, id);
        break;
      case "DELETE":
        send(exchange, objects.remove(id) != null ? 204 : 404, null);
        break;
      default:
        send(exchange, 405, null);
    }
  }

  /**
   * Starts the service: RestService &lt;port&gt; [BASIC &lt;user&gt; &lt;password&gt; | OAUTH
   * &lt;client id&gt; &lt;secret&gt;]
   */
  public static void main(String[] args) throws IOException {
    AuthenticationType type = args.length > 1 ? AuthenticationType.valueOf(args[1]) : AuthenticationType.NONE;
    RestService service = new RestService(Integer.parseInt(args[0]), type, args.length > 2 ? args[2] : null,
        args.length > 3 ? args[3] : null);
    service.start();
    System.out.println("REST service listening on port " + service.getPort());
  }

}

package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SCIM service that ScimConnector talks to, which can not be had here. It keeps
 * its resources in memory, per resource type, under &lt;suffix&gt;/&lt;Resource&gt;: POST, GET,
 * PUT and DELETE of one resource, GET ?startIndex=&amp;count= of a page as a JSON array, and GET
 * &lt;suffix&gt;/ServiceProviderConfig. Given a user, it demands Basic authentication.
 */
public class ScimService extends JsonService
{
  private final Map<String, Map<String, Map<String, Object>>> resources =
      new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
  private final String suffix;
  private final String authorization;

  public ScimService(int port, String suffix, String user, String password) throws IOException {
    super(port);
    this.suffix = suffix;
    this.authorization = user == null ? null : basicAuthorization(user, password);
    handle(suffix, this::resource);
  }

  /**
   * The resources of one type, such as Users, by id.
   */
  public Map<String, Map<String, Object>> getResources(String type) {
    return resources.computeIfAbsent(type, t -> Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>()));
  }

  private void resource(HttpExchange exchange) throws IOException {
    if (!authorized(exchange, authorization)) {
      return;
    }
    String[] path = exchange.getRequestURI().getPath().substring(suffix.length()).replaceFirst("^/", "").split("/");
    if (path[0].equals("ServiceProviderConfig")) {
      send(exchange, 200, Map.of("schemas", List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig")));
      return;
    }
    Map<String, Map<String, Object>> store = getResources(path[0]);
    String id = path.length > 1 ? path[1] : null;
    switch (exchange.getRequestMethod()) {
      case "GET":
        if (id == null) {
          Map<String, String> parameters = query(exchange.getRequestURI().getRawQuery());
          List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(store.values());
          int from = Math.min(all.size(), Math.max(0, Integer.parseInt(parameters.getOrDefault("startIndex", "1")) - 1));
          int count = Integer.parseInt(parameters.getOrDefault("count", "" + all.size()));
          send(exchange, 200, all.subList(from, Math.min(all.size(), from + Math.max(0, count))));
        }
        else {
          send(exchange, store.containsKey(id) ? 200 : 404, store.get(id));
        }
        break;
      case "POST":
        Map<String, Object> created = read(exchange);
        created.putIfAbsent("id", UUID.randomUUID().toString());
        store.put(created.get("id").toString(), created);
        send(exchange, 201, created);
        break;
      case "PUT":
        replace(exchange, store, id);
        break;
      case "DELETE":
        send(exchange, id != null && store.remove(id) != null ? 204 : 404, null);
        break;
      default:
        send(exchange, 405, null);
    }
  }

  /**
   * Starts the service: ScimService &lt;port&gt; [&lt;suffix&gt; [&lt;user&gt; &lt;password&gt;]]
   */
  public static void main(String[] args) throws IOException {
    ScimService service = new ScimService(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/scim/v2",
        args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
    service.start();
    System.out.println("SCIM service listening on port " + service.getPort());
  }

}

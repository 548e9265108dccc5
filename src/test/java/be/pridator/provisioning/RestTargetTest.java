/*
 * Exercises the REST target against a RestService started in each test and stopped after it.
 * target starts the service and builds a TargetSystem with the service's people URL, the
 * authentication type and any extra settings, with id as the key and name and city as strings.
 * provision sends one record through ProvisionTask. The tests cover the create, update and delete
 * cycle, search with paging and special characters, a 404 on update, and BASIC and OAUTH
 * authentication, a wrong password included.
 */
package be.pridator.provisioning;

import static be.pridator.provisioning.Targets.attribute;
import static be.pridator.provisioning.Targets.identity;
import static be.pridator.provisioning.Targets.targetSystem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.pridator.provisioning.connectors.RestConnector;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.util.Action;
import be.personify.util.AttributeType;
import be.personify.util.AuthenticationType;
import be.personify.util.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

import standin.RestService;

class RestTargetTest
{
  private final ProvisionTask task = new ProvisionTask();
  private RestService service;

  private TargetSystem target(AuthenticationType type, String user, String password, Map<String, String> config)
      throws Exception {
    // The field keeps only the latest service, so stop ends just that one; a test that starts
    // another must stop the earlier one itself.
    service = new RestService(0, type, user, password);
    service.start();
    // Copied into a HashMap because callers pass immutable Map.of maps and two keys are added
    // here.
    Map<String, String> all = new HashMap<String, String>(config);
    all.put(RestConnector.CONFIG_KEY_URL, "http://localhost:" + service.getPort() + "/people");
    all.put(RestConnector.CONFIG_KEY_AUTHENTICATION_TYPE, type.name());
    return targetSystem(RestConnector.class, 1, all, attribute("id", true, AttributeType.STRING),
        attribute("name", false, AttributeType.STRING), attribute("city", false, AttributeType.STRING));
  }

  private ProvisionResult provision(TargetSystem ts, State state, String id, String name, String city) throws Exception {
    return task.provision(state, Map.of("id", id, "name", name, "city", city), identity(ts), ts);
  }

  @AfterEach
  void stop() {
    service.stop();
  }

  @Test
  void createsUpdatesAndDeletesAnObject() throws Exception {
    TargetSystem ts = target(AuthenticationType.NONE, null, null, Map.of());
    // Provisioning the same id twice gives CREATE and then UPDATE, and ABSENT then DELETE, with
    // the service's stored object checked after each step.
    assertEquals(Action.CREATE, provision(ts, State.PRESENT, "1", "Ann", "Gent").getAction());
    assertEquals(Map.of("id", "1", "name", "Ann", "city", "Gent"), service.getObjects().get("1"));
    assertEquals(Action.UPDATE, provision(ts, State.PRESENT, "1", "Bob", "Gent").getAction());
    assertEquals("Bob", service.getObjects().get("1").get("name"));
    assertEquals(Action.DELETE, provision(ts, State.ABSENT, "1", "Bob", "Gent").getAction());
    assertTrue(service.getObjects().isEmpty());
  }

  @Test
  void findsByCriteriaAndPings() throws Exception {
    TargetSystem ts = target(AuthenticationType.NONE, null, null, Map.of());
    assertEquals(ProvisionStatus.SUCCESS, task.ping(ts).getStatus());
    provision(ts, State.PRESENT, "1", "Ann", "Gent");
    provision(ts, State.PRESENT, "2", "Ann", "Brugge");
    provision(ts, State.PRESENT, "3", "Bob", "Gent");
    // This name holds &, =, # and braces, which would break a query string or URI template if sent
    // unencoded; the search for it must still find only id 4.
    provision(ts, State.PRESENT, "4", "A&B=C#{x}", "Gent");
    Connector connector = ConnectorPool.getInstance().getConnectorForTargetSystem(ts).getConnector();
    SearchCriteria criteria = new SearchCriteria();
    criteria.getCriteria().add(new SearchCriterium("name", "Ann", SearchOperation.EQUALS));
    criteria.getCriteria().add(new SearchCriterium("city", "Gent", SearchOperation.EQUALS));
    // Both criteria must hold: of ids 1 to 4, only id 1 has that name in that city.
    assertEquals(List.of(Map.of("id", "1", "name", "Ann", "city", "Gent")), connector.find(criteria, 0, 10, null));
    assertEquals(List.of("1"), connector.findIds(criteria, 0, 10, null));

    // With only the city criterion left, ids 1, 3 and 4 match, and offset 1 with size 1 must give
    // the second of them.
    criteria.getCriteria().remove(0);
    assertEquals(connector.find(criteria, 0, 10, null).subList(1, 2), connector.find(criteria, 1, 1, null));
    criteria.getCriteria().set(0, new SearchCriterium("name", "A&B=C#{x}", SearchOperation.EQUALS));
    assertEquals(List.of("4"), connector.findIds(criteria, 0, 10, null));
    // Updating an id the service does not hold throws Spring's HttpClientErrorException.NotFound
    // from the connector instead of returning a result.
    assertThrows(HttpClientErrorException.NotFound.class, () -> connector.update("9", Map.of("id", "9")));
  }

  @Test
  void authenticatesWithBasicAndOauth() throws Exception {
    TargetSystem basic = target(AuthenticationType.BASIC, "admin", "secret",
        Map.of(RestConnector.CONFIG_KEY_USERNAME, "admin", RestConnector.CONFIG_KEY_PASSWORD, "secret"));
    provision(basic, State.PRESENT, "1", "Ann", "Gent");
    assertEquals(1, service.getObjects().size());
    // Each call to target starts a new service, so the previous one is stopped first.
    service.stop();

    TargetSystem wrong = target(AuthenticationType.BASIC, "admin", "secret",
        Map.of(RestConnector.CONFIG_KEY_USERNAME, "admin", RestConnector.CONFIG_KEY_PASSWORD, "wrong"));
    // A wrong password must fail the provision and store nothing.
    assertEquals(ProvisionStatus.FAIL, provision(wrong, State.PRESENT, "1", "Ann", "Gent").getStatus());
    assertTrue(service.getObjects().isEmpty());
    service.stop();

    TargetSystem oauth = target(AuthenticationType.OAUTH, "client", "secret", Map.of());
    // The token settings come after target because the token URL needs the port of the service
    // target starts; the client id and secret go to it as basic credentials.
    oauth.getConnectorConfiguration().getConfiguration().putAll(Map.of(RestConnector.CONFIG_KEY_CLIENTID, "client",
        RestConnector.CONFIG_KEY_SECRET, "secret",
        RestConnector.CONFIG_KEY_OAUTH_TOKENURL, "http://localhost:" + service.getPort() + "/oauth/token"));
    provision(oauth, State.PRESENT, "1", "Ann", "Gent");
    assertEquals(1, service.getObjects().size());
  }

}

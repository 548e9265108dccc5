/*
 * Runs the SCIM connector end to end against an in-memory ScimService on a loopback port. The
 * service is started fresh for each test and stopped after it. Each test calls target(), which
 * starts the service and builds a target system aimed at it, then drives ProvisionTask and checks
 * both the returned action or status and what the service stored. target() must run before
 * provision() or stop(), since it is the only place that assigns the service.
 */
package be.pridator.provisioning;

import static be.pridator.provisioning.Targets.attribute;
import static be.pridator.provisioning.Targets.identity;
import static be.pridator.provisioning.Targets.targetSystem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.pridator.provisioning.connectors.ScimConnector;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.util.Action;
import be.personify.util.AttributeType;
import be.personify.util.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ScimService;

class ScimTargetTest
{
  /**
   * The SCIM core Group schema URN; configuring it is expected to send resources to the service's
   * Groups store instead of Users.
   */
  private static final String GROUP = "urn:ietf:params:scim:schemas:core:2.0:Group";

  /**
   * JUnit makes a new instance per test by default, so each test gets its own task.
   */
  private final ProvisionTask task = new ProvisionTask();
  private ScimService service;

  private TargetSystem target(String user, String password, Map<String, String> config) throws Exception {
    // Port 0 lets the JDK server pick a free port, read back below. The service always demands
    // admin/secret, while user and password only set what the connector sends, so a wrong password
    // is refused with 401.
    service = new ScimService(0, "/scim/v2", "admin", "secret");
    service.start();
    // Copied because callers pass immutable Map.of maps; the four puts below override any same
    // keys in config.
    Map<String, String> all = new HashMap<String, String>(config);
    all.put(ScimConnector.CONFIG_ENDPOINT, "localhost:" + service.getPort());
    all.put(ScimConnector.CONFIG_AUTHENTICATION_TYPE, "BASIC");
    all.put(ScimConnector.CONFIG_BASIC_AUTH_USER, user);
    all.put(ScimConnector.CONFIG_BASIC_AUTH_PASSWORD, password);
    // Pool size 1, with id as the only primary key.
    return targetSystem(ScimConnector.class, 1, all, attribute("id", true, AttributeType.STRING),
        attribute("displayName", false, AttributeType.STRING));
  }

  private ProvisionResult provision(TargetSystem ts, State state, String id, String displayName) throws Exception {
    // The identity mapping makes the map keys id and displayName reach the target under the same
    // names.
    return task.provision(state, Map.of("id", id, "displayName", displayName), identity(ts), ts);
  }

  @AfterEach
  void stop() {
    service.stop();
  }

  @Test
  void createsUpdatesAndDeletesAUser() throws Exception {
    TargetSystem ts = target("admin", "secret", Map.of());
    // The service's live map, so later assertions see each change without fetching it again.
    Map<String, Map<String, Object>> users = service.getResources("Users");
    assertEquals(Action.CREATE, provision(ts, State.PRESENT, "u1", "Ann").getAction());
    assertEquals(Map.of("id", "u1", "displayName", "Ann"), users.get("u1"));
    assertEquals(Action.UPDATE, provision(ts, State.PRESENT, "u1", "Bob").getAction());
    assertEquals("Bob", users.get("u1").get("displayName"));
    ProvisionResult deleted = provision(ts, State.ABSENT, "u1", "Bob");
    assertEquals(ProvisionStatus.SUCCESS, deleted.getStatus());
    assertEquals(Action.DELETE, deleted.getAction());
    assertTrue(users.isEmpty());
  }

  @Test
  void createsAndUpdatesAGroupWithItsSchema() throws Exception {
    TargetSystem ts = target("admin", "secret", Map.of(ScimConnector.CONFIG_SCIM_SCHEMA, GROUP));
    assertEquals(ProvisionStatus.SUCCESS, provision(ts, State.PRESENT, "g1", "Staff").getStatus());
    assertEquals(List.of(GROUP), service.getResources("Groups").get("g1").get("schemas"));
    assertEquals(ProvisionStatus.SUCCESS, provision(ts, State.PRESENT, "g1", "Board").getStatus());
    assertEquals(List.of(GROUP), service.getResources("Groups").get("g1").get("schemas"));
  }

  @Test
  void findsPagesAndPings() throws Exception {
    TargetSystem ts = target("admin", "secret", Map.of());
    assertEquals(ProvisionStatus.SUCCESS, task.ping(ts).getStatus());
    for (String id : List.of("u1", "u2", "u3")) {
      provision(ts, State.PRESENT, id, "User " + id);
    }
    Connector connector = ConnectorPool.getInstance().getConnectorForTargetSystem(ts).getConnector();
    // Expected lists follow the service slicing its insertion order by a 1-based startIndex and a
    // count. For example, startIndex 2 and count 2 give positions 1..2, that is u2 and u3, and 1,
    // 2 give u1 and u2.
    assertEquals(List.of(Map.of("id", "u2", "displayName", "User u2"), Map.of("id", "u3", "displayName", "User u3")),
        connector.find(null, 2, 2, null));
    assertEquals(List.of("u1", "u2"), connector.findIds(null, 1, 2, null));
  }

  @Test
  void refusesAWrongPassword() throws Exception {
    // The service answers 401, which the task must turn into FAIL without storing anything.
    TargetSystem ts = target("admin", "wrong", Map.of());
    assertEquals(ProvisionStatus.FAIL, provision(ts, State.PRESENT, "u1", "Ann").getStatus());
    assertTrue(service.getResources("Users").isEmpty());
  }

}

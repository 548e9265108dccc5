/*
 * Exercises the LDAP target against an in-memory directory server that starts on a free loopback
 * port before each test and shuts down after it. The target's base DN is an ou=people entry that
 * does not exist yet, and the dn attribute is the primary key. provision builds a person entry
 * under that base with four object classes and passes it through ProvisionTask. The tests cover
 * create, update and delete, the base being added along the way, a search value that holds filter
 * special characters, and ping.
 */
package be.pridator.provisioning;

import static be.pridator.provisioning.Targets.attribute;
import static be.pridator.provisioning.Targets.identity;
import static be.pridator.provisioning.Targets.targetSystem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.pridator.provisioning.connectors.LdapConnector;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.util.Action;
import be.personify.util.AttributeType;
import be.personify.util.State;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LdapTargetTest
{
  private static final String PEOPLE = "ou=people,dc=example,dc=com";

  private final ProvisionTask task = new ProvisionTask();
  private InMemoryDirectoryServer directory;
  private TargetSystem ts;

  @BeforeEach
  void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
    // Port 0 lets the system pick a free port, read back with getListenPort for the connector
    // configuration.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    // Only the root suffix is added; the ou=people base has to be created by provisioning, as the
    // first test checks.
    directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    directory.startListening();
    ts = targetSystem(LdapConnector.class, 1,
        Map.of(LdapConnector.CONFIG_KEY_HOST, "localhost", LdapConnector.CONFIG_KEY_PORT, "" + directory.getListenPort(),
            LdapConnector.CONFIG_KEY_USERNAME, "cn=admin,dc=example,dc=com", LdapConnector.CONFIG_KEY_PASSWORD, "secret",
            LdapConnector.CONFIG_KEY_BASEDN, PEOPLE),
        attribute("dn", true, AttributeType.STRING), attribute("objectClass", false, AttributeType.STRING),
        attribute("uid", false, AttributeType.STRING), attribute("cn", false, AttributeType.STRING),
        attribute("sn", false, AttributeType.STRING));
  }

  @AfterEach
  void stopDirectory() {
    // Passing true also closes open client connections, so the connector's connection does not
    // outlive the server.
    directory.shutDown(true);
  }

  private ProvisionResult provision(State state, String uid, String sn) throws Exception {
    // cn reuses the uid, and objectClass is a list, so one attribute carries several values.
    Map<String, Object> person = Map.of("dn", "uid=" + uid + "," + PEOPLE, "uid", uid, "cn", uid, "sn", sn,
        "objectClass", List.of("top", "person", "organizationalPerson", "inetOrgPerson"));
    return task.provision(state, person, identity(ts), ts);
  }

  private static void assertResult(Action action, ProvisionResult result) {
    assertEquals(ProvisionStatus.SUCCESS, result.getStatus(), result.getErrorDetail());
    assertEquals(action, result.getAction());
  }

  @Test
  void addsTheBaseAndCreatesUpdatesAndDeletesAnEntry() throws Exception {
    assertResult(Action.CREATE, provision(State.PRESENT, "jdoe", "Doe"));
    // The base entry exists now, so the first create also added it.
    assertNotNull(directory.getEntry(PEOPLE));
    assertEquals("Doe", directory.getEntry("uid=jdoe," + PEOPLE).getAttributeValue("sn"));
    assertResult(Action.UPDATE, provision(State.PRESENT, "jdoe", "Dough"));
    assertEquals("Dough", directory.getEntry("uid=jdoe," + PEOPLE).getAttributeValue("sn"));
    assertResult(Action.DELETE, provision(State.ABSENT, "jdoe", "Dough"));
    assertNull(directory.getEntry("uid=jdoe," + PEOPLE));
  }

  @Test
  void findsByCriteriaWithEscapedValues() throws Exception {
    // This surname holds *, ( and ), which an LDAP filter must escape; unescaped, * would act as a
    // wildcard and also match the second entry, whose surname starts the same way.
    provision(State.PRESENT, "a", "Smith*(1)");
    provision(State.PRESENT, "b", "Smithers");
    Connector connector = ConnectorPool.getInstance().getConnectorForTargetSystem(ts).getConnector();
    SearchCriteria criteria = new SearchCriteria();
    criteria.getCriteria().add(new SearchCriterium("sn", "Smith*(1)", SearchOperation.EQUALS));
    List<Map<String, Object>> found = connector.find(criteria, 0, 10, null);
    // Exactly one hit shows the value was compared literally.
    assertEquals(1, found.size());
    assertEquals("a", found.get(0).get("uid"));
    // findIds returns full DNs, since dn is this target's primary key.
    assertEquals(List.of("uid=a," + PEOPLE), connector.findIds(criteria, 0, 10, null));
  }

  @Test
  void pingsTheDirectory() throws Exception {
    assertEquals(ProvisionStatus.SUCCESS, task.ping(ts).getStatus());
  }

}

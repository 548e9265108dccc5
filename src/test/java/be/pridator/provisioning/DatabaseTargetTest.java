/*
 * Exercises a database target against a fresh in-memory H2 table in each test: provisioning
 * through ProvisionTask, direct searches through a connector leased from ConnectorPool, and a
 * ping. createTable builds the people table and a TargetSystem whose three attributes match its
 * columns, with id an INTEGER primary key. row reads a record back over the test's own JDBC
 * connection to check what the connector wrote.
 */
package be.pridator.provisioning;

import static be.pridator.provisioning.Targets.attribute;
import static be.pridator.provisioning.Targets.identity;
import static be.pridator.provisioning.Targets.targetSystem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.pridator.provisioning.connectors.DatabaseConnector;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.util.Action;
import be.personify.util.AttributeType;
import be.personify.util.State;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseTargetTest
{
  private final ProvisionTask task = new ProvisionTask();
  private Connection db;
  private TargetSystem ts;

  @BeforeEach
  void createTable() throws Exception {
    // A random database name gives each test its own table, and DB_CLOSE_DELAY=-1 keeps the
    // in-memory database alive after connections close, so other connections to the same URL see
    // the same data.
    String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    db = DriverManager.getConnection(url, "sa", "secret");
    db.createStatement().execute("create table people (id int primary key, name varchar(50), city varchar(50))");
    ts = targetSystem(DatabaseConnector.class, 1,
        Map.of(DatabaseConnector.CONFIG_KEY_JDBC_URL, url, DatabaseConnector.CONFIG_KEY_USERNAME, "sa",
            DatabaseConnector.CONFIG_KEY_PASSWORD, "secret", DatabaseConnector.CONFIG_KEY_DRIVER, "org.h2.Driver",
            DatabaseConnector.CONFIG_KEY_TABLE_NAME, "people"),
        attribute("id", true, AttributeType.INTEGER), attribute("name", false, AttributeType.STRING),
        attribute("city", false, AttributeType.STRING));
  }

  private String row(int id) throws Exception {
    ResultSet rs = db.createStatement().executeQuery("select name, city from people where id = " + id);
    // Returns name and city joined by a slash, so a row (1, x, y) gives x/y, or null when no row
    // has that id.
    return rs.next() ? rs.getString(1) + "/" + rs.getString(2) : null;
  }

  private void provision(State state, String id, String name, String city, Action expected) throws Exception {
    // The id is passed as a string even though its column and attribute are INTEGER.
    ProvisionResult result = task.provision(state, Map.of("id", id, "name", name, "city", city), identity(ts), ts);
    // The error detail is the assertion message, so a failure shows why.
    assertEquals(ProvisionStatus.SUCCESS, result.getStatus(), result.getErrorDetail());
    assertEquals(expected, result.getAction());
  }

  @Test
  void createsUpdatesAndDeletesARow() throws Exception {
    // The same id provisioned PRESENT twice must give CREATE and then UPDATE, and ABSENT must then
    // DELETE the row.
    provision(State.PRESENT, "1", "Ann", "Gent", Action.CREATE);
    assertEquals("Ann/Gent", row(1));
    provision(State.PRESENT, "1", "Bob", "Brugge", Action.UPDATE);
    assertEquals("Bob/Brugge", row(1));
    provision(State.ABSENT, "1", "Bob", "Brugge", Action.DELETE);
    assertEquals(null, row(1));
  }

  @Test
  void findsByCriteriaAndRefusesWhatItCanNotRender() throws Exception {
    db.createStatement().execute("insert into people values (1, 'Ann', 'Gent'), (2, 'Bob', 'Gent'), (3, 'Ann', 'Brugge')");
    Connector connector = ConnectorPool.getInstance().getConnectorForTargetSystem(ts).getConnector();
    SearchCriteria criteria = new SearchCriteria();
    criteria.getCriteria().add(new SearchCriterium("name", "Ann", SearchOperation.EQUALS));
    criteria.getCriteria().add(new SearchCriterium("city", "Gent", SearchOperation.EQUALS));

    // Both criteria must hold, so of the three rows only id 1 matches; find returns the id as the
    // Integer 1 while findIds returns the string "1".
    assertEquals(List.of(Map.of("id", 1, "name", "Ann", "city", "Gent")), connector.find(criteria, 0, 10, null));
    assertEquals(List.of("1"), connector.findIds(criteria, 0, 10, null));
    // With only the name criterion left, ids 1 and 3 match, and offset 1 with size 1 must give the
    // second of them.
    criteria.getCriteria().remove(1);
    assertEquals(connector.find(criteria, 0, 10, null).subList(1, 2), connector.find(criteria, 1, 1, null));

    SearchCriteria notEquals = new SearchCriteria();
    notEquals.getCriteria().add(new SearchCriterium("name", "Ann", SearchOperation.NOT_EQUALS));
    // NOT_EQUALS is refused, not ignored, and a key that is no target attribute is rejected.
    assertThrows(UnsupportedOperationException.class, () -> connector.find(notEquals, 0, 10, null));
    SearchCriteria unknown = new SearchCriteria();
    unknown.getCriteria().add(new SearchCriterium("street", "x", SearchOperation.EQUALS));
    assertThrows(IllegalArgumentException.class, () -> connector.find(unknown, 0, 10, null));
  }

  @Test
  void pingsTheDatabase() throws Exception {
    assertEquals(ProvisionStatus.SUCCESS, task.ping(ts).getStatus());
  }

}

/*
 * Exercises the file target end to end: each test builds a TargetSystem over a fresh
 * semicolon-separated file in a JUnit temporary directory, provisions through ProvisionTask or
 * drives a pooled connector directly, and compares the file's lines. The cases cover the create,
 * update and delete cycle, a configured ProvisionDecision replacing the default action, and
 * failure when no connection is free or the file name is missing. They also cover one lease among
 * concurrent callers, exact matching of ids and values, a file on another file system, and ping.
 */
package be.pridator.provisioning;

import static be.pridator.provisioning.Targets.attribute;
import static be.pridator.provisioning.Targets.identity;
import static be.pridator.provisioning.Targets.targetSystem;
import static org.junit.jupiter.api.Assertions.assertEquals;

import be.pridator.provisioning.connectors.Connector;
import be.pridator.provisioning.connectors.ConnectorConnection;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.pridator.provisioning.connectors.FileConnector;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.personify.iam.model.provisioning.ProvisionDecision;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.util.Action;
import be.personify.util.AttributeType;
import be.personify.util.State;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTargetTest
{
  @TempDir
  Path dir;

  private final ProvisionTask task = new ProvisionTask();

  /**
   * Resets the file to its header alone, so its two columns line up with the two STRING
   * attributes, id being the key.
   */
  private TargetSystem fileTarget(Path file, int poolSize) throws Exception {
    Files.writeString(file, "id;name\n");
    return targetSystem(FileConnector.class, poolSize,
        Map.of(FileConnector.CONFIG_KEY_FILENAME, file.toString(), FileConnector.CONFIG_KEY_RECORD_SEPARATOR, ";"),
        attribute("id", true, AttributeType.STRING), attribute("name", false, AttributeType.STRING));
  }

  private static void assertResult(ProvisionStatus status, Action action, ProvisionResult result) {
    // Null expected values are allowed: the last step of the first test expects both status and
    // action to be null.
    assertEquals(status, result.getStatus(), result.getErrorDetail());
    assertEquals(action, result.getAction());
  }

  @Test
  void createsUpdatesAndDeletesARecord() throws Exception {
    Path file = dir.resolve("people.csv");
    TargetSystem ts = fileTarget(file, 1);
    Map<String, String> mapping = identity(ts);

    assertResult(ProvisionStatus.SUCCESS, Action.CREATE,
        task.provision(State.PRESENT, Map.of("id", "1", "name", "Ann"), mapping, ts));
    assertEquals(List.of("id;name", "1;Ann"), Files.readAllLines(file));
    assertResult(ProvisionStatus.SUCCESS, Action.UPDATE,
        task.provision(State.PRESENT, Map.of("id", "1", "name", "Bob"), mapping, ts));
    assertEquals(List.of("id;name", "1;Bob"), Files.readAllLines(file));
    assertResult(ProvisionStatus.SUCCESS, Action.DELETE,
        task.provision(State.ABSENT, Map.of("id", "1", "name", "Bob"), mapping, ts));
    assertEquals(List.of("id;name"), Files.readAllLines(file));
    // Removing an id that is already gone gives a result with neither status nor action.
    assertResult(null, null, task.provision(State.ABSENT, Map.of("id", "1", "name", "Bob"), mapping, ts));
  }

  @Test
  void aConfiguredDecisionOverridesTheDefaultAction() throws Exception {
    Path file = dir.resolve("people.csv");
    TargetSystem ts = fileTarget(file, 1);
    // For local PRESENT and remote PRESENT, this decision replaces the update that pair otherwise
    // gets, so the second provision deletes the record the first one created.
    ProvisionDecision decision = new ProvisionDecision();
    decision.setLocalState(State.PRESENT);
    decision.setRemoteState(State.PRESENT);
    decision.setAction(Action.DELETE);
    ts.setProvisionDecisions(List.of(decision));

    task.provision(State.PRESENT, Map.of("id", "1", "name", "Ann"), identity(ts), ts);
    assertResult(ProvisionStatus.SUCCESS, Action.DELETE,
        task.provision(State.PRESENT, Map.of("id", "1", "name", "Ann"), identity(ts), ts));
    assertEquals(List.of("id;name"), Files.readAllLines(file));

    // The target's list holds this same object, so changing it here changes the target: local
    // ABSENT with remote PRESENT now asks for ARCHIVE, which must fail while still being reported
    // as the action.
    decision.setLocalState(State.ABSENT);
    decision.setAction(Action.ARCHIVE);
    task.provision(State.PRESENT, Map.of("id", "1", "name", "Ann"), identity(ts), ts);
    assertResult(ProvisionStatus.FAIL, Action.ARCHIVE,
        task.provision(State.ABSENT, Map.of("id", "1", "name", "Ann"), identity(ts), ts));
  }

  @Test
  void failsWhenNoConnectionCanBeHad() throws Exception {
    TargetSystem ts = fileTarget(dir.resolve("people.csv"), 1);
    // With a pool size of 1, holding this lease leaves none for ProvisionTask, which must fail
    // without an action; closing it frees the connection, so the next call creates.
    ConnectorConnection leased = ConnectorPool.getInstance().getConnectorForTargetSystem(ts);
    assertResult(ProvisionStatus.FAIL, null, task.provision(State.PRESENT, Map.of("id", "1"), identity(ts), ts));
    leased.close();
    assertResult(ProvisionStatus.SUCCESS, Action.CREATE,
        task.provision(State.PRESENT, Map.of("id", "1"), identity(ts), ts));

    // Without a file name key, provisioning must report FAIL with no action.
    TargetSystem broken = targetSystem(FileConnector.class, 1, Map.of(FileConnector.CONFIG_KEY_RECORD_SEPARATOR, ";"),
        attribute("id", true, AttributeType.STRING));
    assertResult(ProvisionStatus.FAIL, null, task.provision(State.PRESENT, Map.of("id", "1"), identity(broken), broken));
  }

  @Test
  void leasesAConnectionOnceToConcurrentRequests() throws Exception {
    TargetSystem ts = fileTarget(dir.resolve("people.csv"), 1);
    // The barrier releases all 16 tasks at once so their lease calls race; with a pool size of 1,
    // exactly one may get a connection and every other one null.
    CyclicBarrier barrier = new CyclicBarrier(16);
    ExecutorService threads = Executors.newFixedThreadPool(16);
    List<Future<ConnectorConnection>> leases = threads.invokeAll(Collections.nCopies(16, () -> {
      barrier.await();
      return ConnectorPool.getInstance().getConnectorForTargetSystem(ts);
    }));
    threads.shutdown();
    long leased = 0;
    for (Future<ConnectorConnection> lease : leases) {
      // get rethrows any exception a task threw, wrapped in ExecutionException, which fails the
      // test.
      leased += lease.get() == null ? 0 : 1;
    }
    assertEquals(1, leased);
  }

  @Test
  void matchesWholeIdsEveryCriteriumAndTrailingEmptyValues() throws Exception {
    Path file = dir.resolve("people.csv");
    TargetSystem ts = fileTarget(file, 1);
    // Three records: ids 1 and 12 share a prefix, and id 3 has an empty name after its separator.
    Files.writeString(file, "id;name\n1;Ann\n12;Bob\n3;\n");
    Connector connector = ConnectorPool.getInstance().getConnectorForTargetSystem(ts).getConnector();

    // Only the record whose whole id is 1 may change or go; a prefix match would also touch 12.
    connector.update("1", Map.of("id", "1", "name", "Anna"));
    assertEquals(List.of("id;name", "1;Anna", "12;Bob", "3;"), Files.readAllLines(file));
    connector.delete("1");
    assertEquals(List.of("id;name", "12;Bob", "3;"), Files.readAllLines(file));

    SearchCriteria criteria = new SearchCriteria();
    criteria.getCriteria().add(new SearchCriterium("id", "12", SearchOperation.EQUALS));
    criteria.getCriteria().add(new SearchCriterium("name", "Bob", SearchOperation.EQUALS));
    assertEquals(List.of(Map.of("id", "12", "name", "Bob")), connector.find(criteria, 0, 10, null));
    // Record 3 exists, but its name is empty, not the searched value, so nothing matches; find by
    // id still gives the empty name as an empty string.
    criteria.getCriteria().set(0, new SearchCriterium("id", "3", SearchOperation.EQUALS));
    assertEquals(List.of(), connector.find(criteria, 0, 10, null));
    assertEquals(Map.of("id", "3", "name", ""), connector.find("3"));
  }

  @Test
  void updatesAndDeletesAFileOnAnotherFileSystem() throws Exception {
    // The file sits under /dev/shm, a memory file system on Linux, apart from the JUnit temporary
    // directory; deleteOnExit works in reverse order of registration, so the file goes before its
    // directory, which must be empty to be deleted.
    Path shm = Files.createTempDirectory(Path.of("/dev/shm"), "file-target");
    shm.toFile().deleteOnExit();
    Path file = shm.resolve("people.csv");
    file.toFile().deleteOnExit();
    TargetSystem ts = fileTarget(file, 1);

    task.provision(State.PRESENT, Map.of("id", "1", "name", "Ann"), identity(ts), ts);
    task.provision(State.PRESENT, Map.of("id", "1", "name", "Bob"), identity(ts), ts);
    assertEquals(List.of("id;name", "1;Bob"), Files.readAllLines(file));
    task.provision(State.ABSENT, Map.of("id", "1"), identity(ts), ts);
    assertEquals(List.of("id;name"), Files.readAllLines(file));
  }

  @Test
  void pingsAnExistingFile() throws Exception {
    TargetSystem ts = fileTarget(dir.resolve("people.csv"), 1);
    assertEquals(ProvisionStatus.SUCCESS, task.ping(ts).getStatus());
  }

}

/*
 * Runs one person through a file target three times, create, update and delete, and prints the
 * outcome and the file after each step. main builds a TargetSystem whose connector configuration
 * names FileConnector by class name and points it at a fresh temporary file, and attribute makes
 * string attributes with id as the primary key. The mapping pairs each target attribute with a key
 * of the person map. The same ProvisionTask is called with PRESENT, again with PRESENT after a
 * name change, then with ABSENT, and print shows status, action and file content.
 */
import be.pridator.provisioning.ProvisionResult;
import be.pridator.provisioning.ProvisionTask;
import be.pridator.provisioning.connectors.FileConnector;
import be.personify.iam.model.provisioning.ConnectorConfiguration;
import be.personify.iam.model.provisioning.ConnectorImplementation;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AttributeType;
import be.personify.util.State;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provisions one person to a delimited file: create, update, delete.
 */
public class ProvisionExample
{

  public static void main(String[] args) throws Exception {
    Path file = Files.createTempFile("people", ".csv");
    // The header names the columns in the order of the target attributes, split by the configured
    // separator ';'.
    Files.writeString(file, "id;name\n");

    ConnectorImplementation implementation = new ConnectorImplementation();
    implementation.setClassName(FileConnector.class.getName());
    ConnectorConfiguration configuration = new ConnectorConfiguration();
    // A pool of one connection is enough, since the three calls run one after another.
    configuration.setPoolSize(1);
    configuration.setConnectorImplementation(implementation);
    configuration.setConfiguration(Map.of(FileConnector.CONFIG_KEY_FILENAME, file.toString(),
        FileConnector.CONFIG_KEY_RECORD_SEPARATOR, ";"));
    TargetSystem targetSystem = new TargetSystem();
    targetSystem.setName("people-file");
    targetSystem.setTargetSystemAttributes(List.of(attribute("id", true), attribute("name", false)));
    targetSystem.setConnectorConfiguration(configuration);

    Map<String, String> mapping = Map.of("id", "personId", "name", "fullName");
    // A mutable HashMap copy is needed because the name changes before the second call; put on a
    // Map.of map throws UnsupportedOperationException.
    Map<String, Object> person = new HashMap<String, Object>(Map.of("personId", "42", "fullName", "Ann Smith"));
    ProvisionTask task = new ProvisionTask();

    print(task.provision(State.PRESENT, person, mapping, targetSystem), file);
    person.put("fullName", "Ann Jones");
    print(task.provision(State.PRESENT, person, mapping, targetSystem), file);
    print(task.provision(State.ABSENT, person, mapping, targetSystem), file);
  }

  private static TargetSystemAttribute attribute(String name, boolean primaryKey) {
    TargetSystemAttribute attribute = new TargetSystemAttribute();
    attribute.setName(name);
    attribute.setPrimaryKey(primaryKey);
    attribute.setAttributeType(AttributeType.STRING);
    return attribute;
  }

  private static void print(ProvisionResult result, Path file) throws Exception {
    System.out.println(result.getStatus() + " " + result.getAction());
    System.out.print(Files.readString(file));
    // The empty line keeps the three dumps apart.
    System.out.println();
  }

}

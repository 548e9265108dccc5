/*
 * Builds in-memory TargetSystem beans for tests. A target system holds its attributes and a
 * ConnectorConfiguration, which names the connector class through a ConnectorImplementation and
 * carries the pool size and settings map. identity() derives the attribute mapping from whatever
 * attributes a built system holds.
 */
package be.pridator.provisioning;

import be.personify.iam.model.provisioning.ConnectorConfiguration;
import be.personify.iam.model.provisioning.ConnectorImplementation;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AttributeType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds target systems for the tests, each under a new name so that each gets its own pool.
 */
public class Targets
{

  public static TargetSystem targetSystem(Class<?> connector, int poolSize, Map<String, String> config,
                                          TargetSystemAttribute... attributes) {
    ConnectorImplementation implementation = new ConnectorImplementation();
    // The fully qualified class name, for example
    // be.pridator.provisioning.connectors.ScimConnector.
    implementation.setClassName(connector.getName());
    ConnectorConfiguration configuration = new ConnectorConfiguration();
    configuration.setPoolSize(poolSize);
    configuration.setConnectorImplementation(implementation);
    configuration.setConfiguration(config);
    TargetSystem targetSystem = new TargetSystem();
    // For example ScimConnector-<random UUID>, so two calls with the same class never share a
    // name.
    targetSystem.setName(connector.getSimpleName() + "-" + UUID.randomUUID());
    // List.of makes the attribute list immutable and throws NullPointerException on a null
    // attribute.
    targetSystem.setTargetSystemAttributes(List.of(attributes));
    targetSystem.setConnectorConfiguration(configuration);
    return targetSystem;
  }

  public static TargetSystemAttribute attribute(String name, boolean primaryKey, AttributeType type) {
    TargetSystemAttribute attribute = new TargetSystemAttribute();
    attribute.setName(name);
    attribute.setPrimaryKey(primaryKey);
    attribute.setAttributeType(type);
    return attribute;
  }

  /**
   * Maps every target attribute to the local key of the same name.
   */
  public static Map<String, String> identity(TargetSystem targetSystem) {
    // Collectors.toMap throws IllegalStateException if two attributes share a name, so names must
    // be unique.
    return targetSystem.getTargetSystemAttributes().stream()
        .collect(java.util.stream.Collectors.toMap(TargetSystemAttribute::getName, TargetSystemAttribute::getName));
  }

}

package be.personify.iam.model.provisioning;

import java.util.List;

/**
 * Stand-in for the maker's library, which may not be taken from a registry: a plain bean.
 */
public class TargetSystem
{

  private String name;
  private List<TargetSystemAttribute> targetSystemAttributes;
  private List<ProvisionDecision> provisionDecisions;
  private boolean updateIfIdentical;
  private ConnectorConfiguration connectorConfiguration;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<TargetSystemAttribute> getTargetSystemAttributes() {
    return targetSystemAttributes;
  }

  public void setTargetSystemAttributes(List<TargetSystemAttribute> targetSystemAttributes) {
    this.targetSystemAttributes = targetSystemAttributes;
  }

  public List<ProvisionDecision> getProvisionDecisions() {
    return provisionDecisions;
  }

  public void setProvisionDecisions(List<ProvisionDecision> provisionDecisions) {
    this.provisionDecisions = provisionDecisions;
  }

  public boolean isUpdateIfIdentical() {
    return updateIfIdentical;
  }

  public void setUpdateIfIdentical(boolean updateIfIdentical) {
    this.updateIfIdentical = updateIfIdentical;
  }

  public ConnectorConfiguration getConnectorConfiguration() {
    return connectorConfiguration;
  }

  public void setConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
    this.connectorConfiguration = connectorConfiguration;
  }

}

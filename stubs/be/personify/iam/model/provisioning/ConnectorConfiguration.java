package be.personify.iam.model.provisioning;

import java.util.Map;

/**
 * Stand-in for the maker's library, which may not be taken from a registry: a plain bean.
 */
public class ConnectorConfiguration
{

  private int poolSize;
  private ConnectorImplementation connectorImplementation;
  private Map<String, String> configuration;

  public int getPoolSize() {
    return poolSize;
  }

  public void setPoolSize(int poolSize) {
    this.poolSize = poolSize;
  }

  public ConnectorImplementation getConnectorImplementation() {
    return connectorImplementation;
  }

  public void setConnectorImplementation(ConnectorImplementation connectorImplementation) {
    this.connectorImplementation = connectorImplementation;
  }

  public Map<String, String> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Map<String, String> configuration) {
    this.configuration = configuration;
  }

}

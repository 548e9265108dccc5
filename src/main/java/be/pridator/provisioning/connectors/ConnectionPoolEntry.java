/*
 * Wraps one ConnectorConnection so ConnectorPool can keep it in a target system's list; the
 * connection is set only at construction.
 */
package be.pridator.provisioning.connectors;

public class ConnectionPoolEntry
{

  private ConnectorConnection connectorConnection = null;

  public ConnectionPoolEntry(ConnectorConnection connectorConnection) {
    this.connectorConnection = connectorConnection;
  }

  public ConnectorConnection getConnectorConnection() {
    return connectorConnection;
  }
}

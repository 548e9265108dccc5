/*
 * Wraps one Connector with lease bookkeeping for ConnectorPool. open marks it leased and stamps
 * the lease time and count, while close clears the flag and stamps the free time. The pool only
 * hands out connections whose isLeased is false, so a caller must call close when done or the
 * connection stays unavailable.
 */
package be.pridator.provisioning.connectors;

/**
 * a pooled connection 
 */
public class ConnectorConnection
{

  private Connector connector = null;
  private boolean leased = false;
  private long timeLeased;
  private long timeFreed;
  /**
   * Counts every open over the connection's life; close does not reset it.
   */
  private int timesLeased = 0;

  public ConnectorConnection(Connector connector) {
    this.connector = connector;
  }

  public synchronized void open() {
    this.leased = true;
    this.timeLeased = System.currentTimeMillis();
    timesLeased++;
  }

  public synchronized void close() {
    this.leased = false;
    this.timeFreed = System.currentTimeMillis();

  }

  public Connector getConnector() {
    return connector;
  }

  public void setConnector(Connector connector) {
    this.connector = connector;
  }

  public boolean isLeased() {
    return leased;
  }

  public void setLeased(boolean leased) {
    this.leased = leased;
  }

  public long getTimeLeased() {
    return timeLeased;
  }

  public void setTimeLeased(long timeLeased) {
    this.timeLeased = timeLeased;
  }

  public long getTimeFreed() {
    return timeFreed;
  }

  public void setTimeFreed(long timeFreed) {
    this.timeFreed = timeFreed;
  }

  public int getTimesLeased() {
    return timesLeased;
  }

  public void setTimesLeased(int timesLeased) {
    this.timesLeased = timesLeased;
  }

}

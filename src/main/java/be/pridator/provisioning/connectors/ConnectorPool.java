/*
 * Keeps one list of leasable connectors per target system name. The list is built by reflection
 * from the target system's connector configuration the first time that name is requested.
 * getInstance returns a shared instance, and getConnectorForTargetSystem hands out the first
 * connection not yet leased, or null when all are. Callers give a connection back with close.
 */
package be.pridator.provisioning.connectors;

import be.personify.iam.model.provisioning.TargetSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide pool of connectors per target system. A pool is built on the first request for a
 * target system. Requests are served one at a time, so each connection is leased once.
 */
public class ConnectorPool
{
  private static final Logger logger = LogManager.getLogger(ConnectorPool.class);

  /**
   * Guards only the creation of the shared instance; pool access is synchronized on the instance
   * itself.
   */
  private static Object lock = new Object();
  private static ConnectorPool _instance = null;

  private Map<String, List<ConnectionPoolEntry>> pool = new HashMap<String, List<ConnectionPoolEntry>>();

  public static ConnectorPool getInstance() {
    synchronized (lock) {
      if (_instance == null)
        _instance = new ConnectorPool();
    }
    return _instance;
  }

  public void destroy() {
    // Only drops the shared reference: the next getInstance builds a fresh, empty pool, while
    // callers still holding the old instance keep using it.
    _instance = null;
  }

  public synchronized ConnectorConnection getConnectorForTargetSystem(TargetSystem targetSystem) throws Exception {
    // Keyed by name only, so the configuration is read once; later changes to pool size or
    // connector settings for the same name are not picked up by this instance.
    if (!pool.containsKey(targetSystem.getName())) {
      newPoolForTargetSystem(targetSystem);
    }
    return getFreeConnection(targetSystem.getName());
  }

  private ConnectorConnection getFreeConnection(String targetSystemName) {
    List<ConnectionPoolEntry> entries = pool.get(targetSystemName);
    logger.debug("getting free connection found entries {}", entries.size());
    ConnectorConnection connection = null;
    for (ConnectionPoolEntry entry : entries) {
      connection = entry.getConnectorConnection();
      if (!connection.isLeased()) {
        logger.debug("found a non leased connection {}", connection);
        connection.open();
        return connection;
      }
    }
    // null when every connection is leased or the pool size was zero.
    return null;
  }

  private void newPoolForTargetSystem(TargetSystem targetSystem) throws Exception {
    logger.debug("creating new connectionpool for {}", targetSystem.getName());
    int poolSize = targetSystem.getConnectorConfiguration().getPoolSize();
    logger.debug("poolsize {} for {}", poolSize, targetSystem.getName());
    String className = targetSystem.getConnectorConfiguration().getConnectorImplementation().getClassName();
    Map<String, String> config = targetSystem.getConnectorConfiguration().getConfiguration();
    logger.debug("fetched configuration {}", config);

    try {
      Class<?> clazz = Class.forName(className);
      logger.debug("class succesfully found for name {}", clazz);
      // The connector class needs a public constructor taking a Map and a List, matching the
      // Connector base constructor.
      Constructor<?> constructor = clazz.getConstructor(new Class[] { Map.class, List.class });
      List<ConnectionPoolEntry> entries = new ArrayList<ConnectionPoolEntry>();
      for (int i = 0; i < poolSize; i++) {
        Connector connector = (Connector) constructor
            .newInstance(config, targetSystem.getTargetSystemAttributes());
        logger.debug("connector created {}", connector.toString());
        logger.info("adding {} nr[{}] to the connectionpool ", connector.getClass().getSimpleName(), i + 1);
        entries.add(new ConnectionPoolEntry(new ConnectorConnection(connector)));
      }
      // The list is stored only after every connector is built, so a failure leaves no entry and
      // the next request tries again.
      pool.put(targetSystem.getName(), entries);

    }
    catch (InvocationTargetException e) {
      // Wraps exceptions thrown by the connector constructor, such as a missing primary key; other
      // reflection failures propagate without this log line.
      logger.error("exception initializing connector");
      throw e;

    }

  }

}

/*
 * Base for connectors that read and write objects on one target system, each built from a
 * configuration map and the target system's attribute list. The constructor indexes the attributes
 * by name, finds the primary-key attribute and then calls the subclass's checkConfiguration. A
 * connector without a primary key or with invalid configuration therefore fails at construction.
 * Subclasses implement the create, update, find, delete, archive and ping operations. They can use
 * primaryKeys and page to turn a full find result into ids or into a requested slice.
 */
package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * basic connector class
 */
public abstract class Connector
{
  private static final Logger logger = LogManager.getLogger(Connector.class);

  /**
   * Converts a result object specific to the target system into an attribute map; each subclass
   * decides what input type it accepts.
   */
  public abstract Map<String, Object> resultToMap(Object result);

  /**
   * Set once by the constructor and public, so callers can read which attribute holds the id.
   */
  public TargetSystemAttribute primaryKeyAttribute = null;
  protected Map<String, String> config;
  /**
   * Keyed by attribute name; when two attributes share a name, the later one in the list wins.
   */
  protected Map<String, TargetSystemAttribute> targetSystemAttributesMap;
  protected boolean debug = false;
  protected int connectTimeout = 10000;
  protected int requestTimeout = 30000;

  public Connector(Map<String, String> config,
                   List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
    super();
    this.config = config;
    this.targetSystemAttributesMap = new HashMap<String, TargetSystemAttribute>();
    for (TargetSystemAttribute attribute : targetSystemAttributes) {
      this.targetSystemAttributesMap.put(attribute.getName(), attribute);
    }
    this.primaryKeyAttribute = findPrimaryKey(targetSystemAttributes);
    // Runs inside the base constructor, so the subclass's field initializers have not run yet when
    // it is called. An implementation can rely only on the config argument and the fields set
    // above.
    checkConfiguration(config);
  }

  /**
   * Returns the first attribute flagged as primary key and throws when none is, which aborts
   * connector construction.
   */
  private TargetSystemAttribute findPrimaryKey(List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
    long start = System.currentTimeMillis();
    for (TargetSystemAttribute targetSystemAttribute : targetSystemAttributes) {
      if (targetSystemAttribute.isPrimaryKey()) {
        logger.debug("primary key found [{}] in {} ms", targetSystemAttribute
            .getName(), System.currentTimeMillis() - start);
        return targetSystemAttribute;
      }
    }
    throw new Exception("no primary key found for targetsystem");
  }

  /**
   * Throws when StringUtils.isEmpty reports the value empty; the key is used only in the message.
   */
  protected void checkConfigPresent(String key,
                                    String s) throws InvalidConfigurationException {
    if (StringUtils.isEmpty(s)) {
      throw new InvalidConfigurationException("The configuration entry \"" + key + "\" should be present"

      );
    }
  }

  public abstract Map<String, Object> create(String id,
                                             Map<String, Object> attributes) throws Exception;

  public abstract Map<String, Object> update(String id,
                                             Map<String, Object> attributes) throws Exception;

  public abstract boolean delete(String id) throws Exception;

  public abstract Map<String, Object> disable(String id) throws Exception;

  public abstract Map<String, Object> find(String id) throws Exception;

  public abstract List<Map<String, Object>> find(SearchCriteria searchCriteria,
                                                 int offset,
                                                 int limit,
                                                 SortCriteria sorting) throws Exception;

  public abstract List<String> findIds(SearchCriteria searchCriteria,
                                       int offset,
                                       int limit,
                                       SortCriteria sorting) throws Exception;

  /**
   * The primary-key values, as strings, of the objects that a find returned; null where it gave
   * null.
   */
  protected List<String> primaryKeys(List<Map<String, Object>> found) {
    if (found == null) {
      return null;
    }
    List<String> ids = new ArrayList<String>();
    for (Map<String, Object> map : found) {
      // An object without the primary key yields the string "null" through String.valueOf.
      ids.add(String.valueOf(map.get(primaryKeyAttribute.getName())));
    }
    return ids;
  }

  /**
   * The part of a found list that offset and limit ask for: at most limit entries, from the
   * 0-based offset on.
   */
  protected <T> List<T> page(List<T> found, int offset, int limit) {
    // offset and limit must not be negative. Example: 10 entries, offset 8 and limit 5 give from 8
    // and end 8 + min(5, 2) = 10; offset 12 clamps to 10 and gives an empty list. The result is a
    // subList view backed by found.
    int from = Math.min(offset, found.size());
    return found.subList(from, from + Math.min(limit, found.size() - from));
  }

  public abstract Map<String, Object> archive(String id) throws Exception;

  public abstract Map<String, Object> unarchive(String id) throws Exception;

  public abstract boolean ping() throws Exception;

  public abstract void checkConfiguration(Map<String, String> config) throws Exception;

}

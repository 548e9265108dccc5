package be.personify.util;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the maker's library, which may not be taken from a registry.
 */
public class MapUtils
{
  private static final Logger logger = LogManager.getLogger(MapUtils.class);

  public static void dump(Map<String, String> map) {
    map.forEach((key, value) -> logger.debug("{} : {}", key, value));
  }

  public static void dumpObjectMap(Map<String, Object> map) {
    map.forEach((key, value) -> logger.debug("{} : {}", key, value));
  }

}

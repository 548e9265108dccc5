package be.personify.util;

/**
 * Stand-in for the maker's library, which may not be taken from a registry.
 */
public class StringUtils
{

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

}

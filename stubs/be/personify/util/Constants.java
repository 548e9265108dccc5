package be.personify.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's library, which may not be taken from a registry.
 */
public class Constants
{

  public static final ObjectMapper objectMapper = new ObjectMapper();

}

package be.personify.util.http;

/**
 * Stand-in for the maker's library, which may not be taken from a registry.
 */
public enum HttpMethod
{
  GET, POST, PUT, DELETE
}

package be.personify.util;

/**
 * Stand-in for the maker's library, which may not be taken from a registry.
 */
public enum State
{
  ABSENT, PRESENT
}

package be.pridator.provisioning.connectors.util;

/**
 * Sorting of a search; no connector sorts yet.
 */
public class SortCriteria {

}

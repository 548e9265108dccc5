package be.pridator.provisioning.connectors.util;

/**
 * The connectors render EQUALS only, and refuse NOT_EQUALS.
 */
public enum SearchOperation {
	EQUALS, NOT_EQUALS
}

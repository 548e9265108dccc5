/*
 * The two outcomes a ProvisionResult records: succeeded or failed.
 */
package be.pridator.provisioning;

public enum ProvisionStatus
{
  SUCCESS, FAIL
}

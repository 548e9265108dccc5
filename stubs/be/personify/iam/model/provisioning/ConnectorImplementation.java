package be.personify.iam.model.provisioning;

/**
 * Stand-in for the maker's library, which may not be taken from a registry: a plain bean.
 */
public class ConnectorImplementation
{

  private String className;

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

}

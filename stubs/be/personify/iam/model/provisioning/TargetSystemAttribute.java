package be.personify.iam.model.provisioning;

import be.personify.util.AttributeType;

/**
 * Stand-in for the maker's library, which may not be taken from a registry: a plain bean.
 */
public class TargetSystemAttribute
{

  private String name;
  private boolean primaryKey;
  private AttributeType attributeType;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(boolean primaryKey) {
    this.primaryKey = primaryKey;
  }

  public AttributeType getAttributeType() {
    return attributeType;
  }

  public void setAttributeType(AttributeType attributeType) {
    this.attributeType = attributeType;
  }

}

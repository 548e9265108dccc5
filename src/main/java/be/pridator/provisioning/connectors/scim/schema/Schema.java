package be.pridator.provisioning.connectors.scim.schema;

/**
 * A SCIM schema, known by its id and its name.
 */
public class Schema {

    private final String id;
    private final String name;

    public Schema(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

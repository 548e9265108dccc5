/*
 * Loads schema definitions from a JSON array on the classpath once and keeps them in a shared
 * instance, from which callers look up a schema by id. getInstance builds that instance on its
 * first call through read, which gets the resource bytes from readFileAsBytes, parses them with
 * Jackson and creates one Schema per array element from its id and name. Each element's attributes
 * are walked for name, type, required and uniqueness.
 */
package be.pridator.provisioning.connectors.scim.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SchemaReader {

    private static final Logger logger = Logger.getLogger(SchemaReader.class.getName());

    private static final String SCHEMAS_RESOURCE = "scim/schemas.json";

    /**
     * Assigned only after read returns, so if reading throws it stays null and the next
     * getInstance call tries again.
     */
    private static SchemaReader instance = null;

    /**
     * Set by getInstance before the instance is shared; getSchema iterates it and so needs it
     * non-null.
     */
    private List<Schema> schemas = null;

    /**
     * The bundled schemas are read once, by the first call.
     */
    public static synchronized SchemaReader getInstance() throws Exception {
        if (instance == null) {
            SchemaReader reader = new SchemaReader();
            reader.schemas = reader.read(SCHEMAS_RESOURCE);
            instance = reader;
        }
        return instance;
    }

    /**
     * Returns the schema with this id, or null when none has it.
     */
    public Schema getSchema(String id) {
        for (Schema schema : schemas) {
            // The first match in resource order wins, so when two schemas share an id the later
            // one is never returned.
            if (schema.getId().equals(id)) {
                return schema;
            }
        }
        return null;
    }

    public List<Schema> read(String resource) throws Exception {
        logger.info("reading schema [" + resource + "]");
        byte[] fileArray = readFileAsBytes(SchemaReader.class, resource);
        ObjectMapper mapper = new ObjectMapper();
        // The bytes are decoded with the platform default charset.
        JsonNode content = mapper.readTree(new String(fileArray));
        List<Schema> schemaList = new ArrayList<>();
        // A top-level value that is not an array gives an empty list instead of an error.
        if (content.isArray()) {
            for (final JsonNode objNode : content) {
                System.out.println(objNode);
                // id and name must be present, since a missing field makes get return null and
                // asText then throws.
                final Schema schema = new Schema(objNode.get("id").asText(), objNode.get("name").asText());
                final JsonNode attributesNode = objNode.get("attributes");
                if (attributesNode != null && attributesNode.isArray()) {
                    for (final JsonNode attributeNode : attributesNode) {
                        String name = attributeNode.get("name").asText();
                        final String type = attributeNode.get("type").asText();
                        final boolean required = attributeNode.get("required").asBoolean();
                        logger.info("name : " + name + " type : "+ type + " required : " + required);

                        // "server" is matched ignoring case, while the name must be exactly
                        // externalId.
                        final JsonNode uniquenessNode = attributeNode.get("uniqueness");
                        // a server-unique externalId maps to the UID attribute
                        if (uniquenessNode != null && uniquenessNode.asText().equalsIgnoreCase("server") && name.equals("externalId")) {
                            name = "__UID__";
                        }

                        if (!type.equals("string") && type.equals("complex")) {
                        }
                    }
                }
                schemaList.add(schema);
            }
        }
        return schemaList;
    }


    private static byte[] readFileAsBytes(Class clazz, String fileName)
            throws IOException {
        // The path is resolved from the class loader root, so it carries no leading slash.
        InputStream inStream = new BufferedInputStream(clazz.getClassLoader().getResourceAsStream(fileName));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nbytes = 0;
        byte[] buffer = new byte[100000];
        try {
            // Copies chunk by chunk until end of stream, so resources larger than the buffer are
            // still read whole.
            while ((nbytes = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, nbytes);
            }
            return out.toByteArray();
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}

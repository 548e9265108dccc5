/*
 * Provisions objects to a SCIM service through HttpClient. create POSTs and update PUTs JSON to
 * one resource path, find and delete address path/id, and searches page with startIndex and count
 * parameters. The constructor builds that path once as urlSuffix plus a plural resource name,
 * '/scim/v2/Users' by default, and every request shares it and the single HttpClient. Outgoing
 * bodies keep only mapped attributes plus the configured schema list, and responses are parsed as
 * JSON by resultToMap. Success is judged by status code: 201 for create, 200 for update and 204
 * for delete.
 */
package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.scim.schema.Schema;
import be.pridator.provisioning.connectors.scim.schema.SchemaReader;
import be.pridator.provisioning.connectors.util.HttpClient;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.Constants;
import be.personify.util.StringUtils;
import be.personify.util.http.HttpAuthenticationType;
import be.personify.util.http.HttpMethod;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScimConnector extends Connector{

	

	public static final String CONFIG_ENDPOINT = "endpoint";
	
	public static final String CONFIG_SSL = "ssl";
	public static final String CONFIG_AUTHENTICATION_TYPE = "authentication-type";
	public static final String CONFIG_BASIC_AUTH_USER = "basic-authentication-user";
	public static final String CONFIG_BASIC_AUTH_PASSWORD = "basic-authentication-password";
	public static final String CONFIG_SCIM_SCHEMA = "scim-schema";
	public static final String CONFIG_URL_SUFFIX = "url-suffix";
	
	private static final String KEY_SCHEMAS = "schemas";
	/**
	 * startIndex opens the query with '?' and count follows with '&', so they must be appended in
	 * that order.
	 */
	private static final String PARAMETER_COUNT = "&count=";
	private static final String PARAMETER_START_INDEX = "?startIndex=";

	private HttpClient httpClient = null;
	
	private String urlSuffix = "/scim/v2";

	private String scimSchemaName = "/Users";
	
	private String uri = null;
	private int connectTimeout = 5000;
	private int readTimeout = 5000;
	
	/**
	 * The anonymous subclasses capture the generic types, so Jackson builds typed maps and lists
	 * of maps.
	 */
	private static TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>(){};
	private static TypeReference<List<Map<String, Object>>> listTypeRef = new TypeReference<List<Map<String, Object>>>(){};
	
	private static final Logger logger = LogManager.getLogger(ScimConnector.class);
	/**
	 * Stays null unless scim-schema is configured; then it holds just that one value.
	 */
	private List<String> schemas = null;

	public ScimConnector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		String configValue = config.get(CONFIG_URL_SUFFIX);
		if (!StringUtils.isEmpty( configValue)){
			this.urlSuffix  = configValue;
		}
		configValue = config.get(CONFIG_SCIM_SCHEMA);
		if (!StringUtils.isEmpty( configValue)){
			Schema schema = SchemaReader.getInstance().getSchema(configValue);
			// The path is '/' plus the schema's name plus 's', so a schema named User gives
			// '/Users'.
			this.scimSchemaName  = "/"+schema.getName()+"s";
			schemas = new ArrayList<String>();
			schemas.add(configValue);
		}
		
		this.uri = this.urlSuffix+this.scimSchemaName;
		// HttpAuthenticationType.valueOf throws if authentication-type is absent or not an exact
		// constant name, which aborts construction. ssl is true only for the text "true" in any
		// letter case.
		this.httpClient = new HttpClient(config.get(CONFIG_ENDPOINT), Boolean.valueOf(config.get(CONFIG_SSL)), HttpAuthenticationType.valueOf( config.get(CONFIG_AUTHENTICATION_TYPE)
				), config.get(CONFIG_BASIC_AUTH_USER),  config.get(CONFIG_BASIC_AUTH_PASSWORD));
	}
	
	
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) throws Exception {
		// Only non-null values whose key matches a mapped attribute name are copied; create never
		// uses the id argument.
		Map<String, Object> targetMap = new HashMap<String, Object>();
		Object value = null;
		for (TargetSystemAttribute attr : this.targetSystemAttributesMap.values()){
			if ( (value =objectRepresentation.get(attr.getName()))!= null){
				targetMap.put(attr.getName(), value);
			}
		}
		addSchemas(targetMap);
		HttpClient.Response response = this.httpClient.request(this.uri, HttpMethod.POST, Constants.objectMapper.writeValueAsString(targetMap), this.connectTimeout, this.readTimeout); 
		// Any status other than 201 throws with the response body as the message; a 201 body is
		// parsed back into a map.
		if (response.getCode()!=201){
			throw new Exception(response.getBody());
		} 
		return resultToMap(response.getBody());
	}

	@Override
	public Map<String, Object> find(String id) {
		// This request form passes no timeouts, unlike create, update and delete.
		HttpClient.Response response = this.httpClient.request(this.uri+"/"+id, HttpMethod.GET); 
		if (response!= null && response.isSucces()){
			return resultToMap(response.getBody());
		}
		return null;
		
	}

	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		// searchCriteria and sortCriteria are ignored; start 1 and number 10 request
		// '/scim/v2/Users?startIndex=1&count=10'.
		String fullUri = this.uri+PARAMETER_START_INDEX+start+PARAMETER_COUNT+number; 
		HttpClient.Response response = this.httpClient.request(fullUri, HttpMethod.GET);
		if (response!= null && response.isSucces()){
			// The body must be a top-level JSON array of objects.
			return Constants.objectMapper.readValue(response.getBody(), listTypeRef);
		}
		return null;
	}

	@Override
	public List<String> findIds(SearchCriteria searcCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		String fullUri = this.uri+PARAMETER_START_INDEX+start+PARAMETER_COUNT+number; 
		HttpClient.Response response = this.httpClient.request(fullUri, HttpMethod.GET);
		if (response!= null && response.isSucces()){
			List<Map<String, Object>> l = Constants.objectMapper.readValue(response.getBody(), listTypeRef);
			List<String> ids = new ArrayList<String>();
			for (Map<String, Object> map : l){
				// Each element's id must be a String or absent, or the cast throws
				// ClassCastException.
				ids.add((String) map.get("id"));
			}
			return ids;
		}
		return null;
	}

	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		Map<String, Object> targetMap = new HashMap<String, Object>();
		Object value = null;
		for (TargetSystemAttribute attr : this.targetSystemAttributesMap.values()){
			if ( (value =objectRepresentation.get(attr.getName()))!= null){
				targetMap.put(attr.getName(), value);
			}
		}
		//add the id
		targetMap.put("id", id);
		addSchemas(targetMap);
		// The id is sent both in the path and in the body, and only status 200 counts as success.
		HttpClient.Response response = this.httpClient.request(this.uri+"/"+id, HttpMethod.PUT, Constants.objectMapper.writeValueAsString(targetMap), this.connectTimeout, this.readTimeout); 
		if (response.getCode()!=200){
			throw new Exception(response.getBody());
		} 
		return resultToMap(response.getBody());
		
	}

	@Override
	public boolean delete(String id) {
		HttpClient.Response response = this.httpClient.request(this.uri+"/"+id, HttpMethod.DELETE, this.connectTimeout, this.readTimeout); 
		// Only 204 counts as deleted; any other code, 200 included, gives false.
		if (response.getCode()==204 ){
			return true;
		} 
		return false;
	}

	@Override
	public boolean ping() throws Exception {
		// Probes urlSuffix/ServiceProviderConfig, for example '/scim/v2/ServiceProviderConfig',
		// whatever schema is configured.
		String fullUri =  new StringBuilder().append(this.urlSuffix).append("/").append("ServiceProviderConfig").toString(); 
		HttpClient.Response response = this.httpClient.request(fullUri, HttpMethod.GET);
		if (response.isSucces()){
			return true;
		}
		// On failure the body is logged and false is returned instead of throwing.
		logger.info(response.getBody());
		return false;
	}

	/**
	 * archive, unarchive and disable send no request and return null.
	 */
	@Override
	public Map<String, Object> archive(String id) {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) {
		return null;
	}

	@Override
	public Map<String, Object> disable(String id) {
		return null;
	}

	/**
	 * Only the endpoint is required here; authentication-type is logged when present but not
	 * validated.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		if (StringUtils.isEmpty(config.get(CONFIG_ENDPOINT))){
			logger.error("can not find key {} in config", CONFIG_ENDPOINT);
			throw new InvalidConfigurationException("value "+config.get(CONFIG_ENDPOINT)+" is empty");
		}
		
		if (!StringUtils.isEmpty(config.get(CONFIG_AUTHENTICATION_TYPE))){
			logger.info("key {} in config", CONFIG_AUTHENTICATION_TYPE);
		}

	}

	

	/**
	 * Expects a JSON string. A non-String argument or JSON that fails to parse is logged and gives
	 * null.
	 */
	@Override
	public Map<String, Object> resultToMap(Object o) {
		try{
			return Constants.objectMapper.readValue((String)o, typeRef);
		}catch (Exception e) {
			logger.error("can not read result {}", o, e);
		}
		return null;
	}
	
	/**
	 * The 'schemas' key is added only when a scim-schema was configured.
	 */
	private void addSchemas(Map<String, Object> targetMap) {
		if (this.schemas != null){
			targetMap.put(KEY_SCHEMAS, this.schemas);	
		}
	}

}

/*
 * Maps provisioning calls onto plain HTTP requests against one configured base URL, through a
 * Spring RestTemplate. create POSTs, update PUTs, delete DELETEs and find GETs baseURL/id, while a
 * criteria search GETs baseURL/search and pages the returned list locally. The constructor reads
 * the url, version and timeouts and builds the template once, so every operation depends on it
 * having finished. create and update log and rethrow failures, whereas delete and both finds log
 * them and answer false or null. resultToMap turns LDAP entries into maps keyed by the mapped
 * target system attribute names.
 */
package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.rest.RestConnectorBase;
import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AttributeType;
import be.personify.util.AuthenticationType;
import be.personify.util.StringUtils;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * config, targetSystemAttributesMap, restTemplate(...), page, primaryKeys and checkConfigPresent
 * are inherited; the superclass constructor sees the same config and attribute list first.
 */
public class RestConnector extends RestConnectorBase{
	
	private final static Logger logger = LogManager.getLogger(RestConnector.class);
	
	/**
	 * The constructor reads url, version and both timeouts, and checkConfiguration validates url
	 * and authenticationType.
	 */
	public static final String CONFIG_KEY_URL = "url";
	public static final String CONFIG_KEY_VERSION = "version";
	/**
	 * The config map must use this exact key spelling for the request timeout to be picked up.
	 */
	public static final String CONFIG_KEY_REQUEST_TIMEOUT = "requestTimout";
	public static final String CONFIG_KEY_CONNECT_TIMEOUT = "connectTimeout";
	
	public static final String CONFIG_KEY_CLIENTID = "clientId";
	public static final String CONFIG_KEY_SECRET = "secret";
	public static final String CONFIG_KEY_OAUTH_TOKENURL = "tokenUrl";
	
	public static final String CONFIG_KEY_USERNAME = "username";
	public static final String CONFIG_KEY_PASSWORD = "password";
	
	public static final String CONFIG_KEY_AUTHENTICATION_TYPE = "authenticationType";
	
	private RestTemplate restTemplate = null;
	
	private String baseURL = null;
	/**
	 * These defaults survive only when the config entry is null or empty; a non-numeric timeout
	 * makes Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	private String version = "1.0";
	private int connectTimeout = 5000;
	private int requestTimeout = 60000;
	

	public RestConnector(Map<String, String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		long start = System.currentTimeMillis();
		logger.info("constructing a new {}", RestConnector.class);
		// baseURL is used as given, so a value ending in '/' puts '//' before the id in every
		// request URL.
		baseURL = config.get(CONFIG_KEY_URL);
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_VERSION))){
			this.version = config.get(CONFIG_KEY_VERSION);
		}
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_CONNECT_TIMEOUT))){
			this.connectTimeout = Integer.parseInt(config.get(CONFIG_KEY_CONNECT_TIMEOUT));
		}
		if (!StringUtils.isEmpty(config.get(CONFIG_KEY_REQUEST_TIMEOUT))){
			this.requestTimeout = Integer.parseInt(config.get(CONFIG_KEY_REQUEST_TIMEOUT));
		}
		// The template is built only after all overrides are applied, so it gets the configured
		// version and timeouts.
		this.restTemplate = restTemplate(false, version,connectTimeout, requestTimeout);
		logger.info("constructing a new {} done in {} ms", RestConnector.class, System.currentTimeMillis() - start);
	}

	
	
	
	/**
	 * POSTs the map to baseURL/id. Any exception is logged and rethrown.
	 */
	@Override
	public Map<String, Object> create(String id, Map<String, Object> objectRepresentation) {
		long start = System.currentTimeMillis();
		logger.debug("create {} objectRepresentation {}",  id, objectRepresentation);
		try{
			// The id is concatenated without encoding, so it must already be a valid path segment.
			String url = baseURL+"/"+id;
			logger.debug("posting {} to url {}",objectRepresentation, url);
			ResponseEntity<Map> response = restTemplate.exchange(
					url,
			        HttpMethod.POST,
			        new HttpEntity<Object>(objectRepresentation),
			        Map.class
					);
			logger.info("posting to url {} done in {}ms", url, System.currentTimeMillis() - start);
			// The raw Map body is returned as is; an empty response body gives null.
			return response.getBody();
		}catch (Exception e) {
			logger.error("can not create object with id {} {}",id, objectRepresentation, e);
			// Rethrowing needs no throws clause: the try body throws only unchecked exceptions,
			// and Java's precise rethrow keeps e unchecked.
			throw e;
		}
	}
	
	/**
	 * PUTs the map to baseURL/id. Any exception is logged and rethrown.
	 */
	@Override
	public Map<String, Object> update(String id, Map<String, Object> objectRepresentation) {
		long start = System.currentTimeMillis();
		logger.debug("update {} objectRepresentation {}",  id, objectRepresentation);
		try{
			String url = baseURL+"/"+id;
			logger.debug("putting {} to url {}",objectRepresentation, url);
			ResponseEntity<Map> response = restTemplate.exchange(
					url,
			        HttpMethod.PUT,
			        new HttpEntity<Object>(objectRepresentation),
			        Map.class
					);
			logger.info("putting to url {} done in {}ms", url, System.currentTimeMillis() - start);
			return response.getBody();
		}catch (Exception e) {
			logger.error("can not update object with id {} {}",id, objectRepresentation, e);
			throw e;
		}
	}
	

	@Override
	public boolean delete(String id) {
		long start = System.currentTimeMillis();
		logger.debug("delete {}",  id);
		try{
			String url = baseURL+"/"+id;
			logger.debug("deleting url {}", url);
			restTemplate.delete(url);
			logger.info("delete {} done in {}ms", url, System.currentTimeMillis() - start);
			// True means only that RestTemplate.delete returned without throwing; any exception
			// ends in false.
			return true;
		}catch (Exception e) {
			logger.error("can not delete object with id {} {}",id,  e);
		}
		
		return false;
	}

	@Override
	public Map<String, Object> find(String id) {
		long start = System.currentTimeMillis();
		logger.debug("find entry {}",  id);
		try{
			String url = baseURL+"/"+id;
			logger.debug("finding url {}", url);
			ResponseEntity<Map> response =restTemplate.getForEntity(
					url, 
					Map.class);
			logger.info("finding {} done in {}ms", url, System.currentTimeMillis() - start);
			return response.getBody();
			
		}catch (Exception e) {
			logger.error("can not find object with id {} {}",id,  e);
		}
		
		// Null covers both a failed call and an empty body, so callers cannot tell them apart.
		return null;
	}

	/**
	 * Builds baseURL/search with one key=value pair per criterium, each URL-encoded, joined by '&'.
	 * Two EQUALS criteria name=a and city=b give ".../search?name=a&city=b". The page that start
	 * and number ask for is taken from the answer.
	 */
	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		
		try{
			// sortCriteria is only logged; the order is whatever the server returns.
			long startTime = System.currentTimeMillis();
			logger.debug("find entries {} {} {} {}",searchCriteria, start, number, sortCriteria);
			StringBuffer url = new StringBuffer(this.config.get(CONFIG_KEY_URL)+"/search");
			// Without criteria the URL is just baseURL/search, with no query string.
			if (searchCriteria != null && searchCriteria.size()>0){
				url.append("?");
				SearchCriterium criterium = null;
				for(int i = 0;i<searchCriteria.size(); i++){
					criterium = searchCriteria.getCriteria().get(i);
					// Key and value are URL-encoded separately but the operator is not, so '='
					// stays a separator; a value 'a b' is sent as 'a+b'.
					url.append(URLEncoder.encode(criterium.getKey(), StandardCharsets.UTF_8)); 
					// Any operation but EQUALS throws UnsupportedOperationException, which the
					// catch turns into a null result.
					url.append(searchOperationToString(criterium.getSearchOperation()));
					// String.valueOf turns a null value into the text "null".
					url.append(URLEncoder.encode(String.valueOf(criterium.getValue()), StandardCharsets.UTF_8));
					if(i<searchCriteria.size()-1){
						url.append("&");
					}
					
				}
				
			}
			@SuppressWarnings({"unchecked", "rawtypes"})
			ResponseEntity<List> result = restTemplate.getForEntity(new URI(url.toString()), List.class);
			// An empty body leaves list null, so list.size() throws and the method ends in the
			// catch with null.
			List<Map<String, Object>> list = result.getBody();
			logger.info("find {} entries performed in {}", list.size(), System.currentTimeMillis() - startTime);
			return page(list, start, number);
		}catch (Exception e) {
			logger.error("find entries {} {} {} {}",searchCriteria, start, number, sortCriteria,e);
			
		}
		
		return null;
	}
	
	@Override
	public List<String> findIds(SearchCriteria searcCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		// find gives null on every failure, and so does findIds.
		return primaryKeys(find(searcCriteria, start, number, sortCriteria));
	}

	@Override
	public boolean ping() throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("start ping");
		// Sends an OPTIONS request to baseURL/ipingyou; failures propagate as exceptions rather
		// than false, so true only means the request completed.
		restTemplate.optionsForAllow(new URI(baseURL+"/ipingyou"));
		logger.info("ping performed in {}ms", System.currentTimeMillis() - start);
		return true;
	}

	private Object searchOperationToString(SearchOperation searchOperation) {
		if (searchOperation.equals(SearchOperation.EQUALS)){
			return "=";
		}
		throw new UnsupportedOperationException("searchoperation"+searchOperation+" has not yet been implemnented");
	}

	/**
	 * disable, archive and unarchive send no request and always return null.
	 */
	@Override
	public Map<String, Object> disable(String id) {
		return null;
	}
	@Override
	public Map<String, Object> archive(String id) {
		return null;
	}
	@Override
	public Map<String, Object> unarchive(String id) {
		return null;
	}
	

	
	
	/**
	 * Only an LDAP Entry is mapped; any other object gives null. Attributes whose id is a key of
	 * targetSystemAttributesMap are copied under the target name, and unmapped ones are logged and
	 * skipped. An exception stops the loop, but the partly filled map is still returned.
	 */
	@Override
	public Map<String, Object> resultToMap(Object o) {
		if (o instanceof Entry){
			Entry entry = (Entry)o;
			Map<String, Object> map = new HashMap<String, Object>();
			try{
				TargetSystemAttribute targetSystemAttribute = null;
				for (Attribute attr: entry.getAttributes()){
					logger.debug("attribute {}", attr.getId());
					if (this.targetSystemAttributesMap.containsKey(attr.getId())){
						targetSystemAttribute = targetSystemAttributesMap.get(attr.getId());
						putAttributeInMap(map, targetSystemAttribute, attr);	
					}else{
						logger.error("not mapped {}", attr.getId());
					}
					
				}
				
			}catch (Exception e) {
				logger.error("can not map result {}",o, e);
			}
			
			return map;
		}
		return null;
	}



	/**
	 * STRING attributes store the attribute's first value as text, PASSWORD ones are left out, and
	 * any other type is dropped without a log line.
	 */
	private void putAttributeInMap(Map<String, Object> map,TargetSystemAttribute targetSystemAttribute, Attribute attr) throws LdapInvalidAttributeValueException, NoSuchAlgorithmException {
			if (targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)){
				logger.debug("attribute {} is of type STRING", targetSystemAttribute.getName());
				map.put(targetSystemAttribute.getName(), attr.getString());
			}else if (targetSystemAttribute.getAttributeType().equals(AttributeType.PASSWORD)){
				//passwords are not put in the map
				logger.info("attribute {} is of type PASSWORD", targetSystemAttribute.getName());
			}
	}
	
	
		
	/**
	 * Validates the passed map, not this.config. The url must be present and parse as
	 * java.net.URL. authenticationType must match an AuthenticationType constant exactly, since
	 * Enum.valueOf is case-sensitive. On a bad type the message lists every constant between bars,
	 * for example '|A|B|' for constants A and B.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws InvalidConfigurationException {
		checkConfigPresent(CONFIG_KEY_URL, config.get(CONFIG_KEY_URL));
		try{
			new URL(config.get(CONFIG_KEY_URL));
		}catch(Exception e){
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_URL) + " is not a valid url", e);
		}
		
		checkConfigPresent(CONFIG_KEY_AUTHENTICATION_TYPE, config.get(CONFIG_KEY_AUTHENTICATION_TYPE));
		
		try{
			AuthenticationType.valueOf(config.get(CONFIG_KEY_AUTHENTICATION_TYPE));
		}catch (Exception e) {
			StringBuffer b = new StringBuffer("|");
			for (AuthenticationType type : AuthenticationType.values()){
				b.append(type.name()).append("|");
			}
			throw new InvalidConfigurationException("value "+config.get(CONFIG_KEY_AUTHENTICATION_TYPE) + " is not a valid authenticationtype, one of "+b.toString(), e);
		}
		
		
	}
}

package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AttributeType;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.DefaultAttribute;
import org.apache.directory.api.ldap.model.entry.DefaultEntry;
import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Modification;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ldap connector used to connect to an ldap using a simple bind.
 *
 * @see LdapConnector#initializeConnection
 */
public class LdapConnector extends Connector {
	private static final String FILTER_EQUALS = "=";
	private static final String ROUND_BRACKET_CLOSE = ")";
	private static final String ROUND_BRACKET_OPEN = "(";
	private static final String FILTER_OBJECTCLASS = "(&(objectclass=*)";
	/**
	 * Logger
	 */
	private static final Logger logger = LogManager.getLogger(LdapConnector.class);
	/**
	 * configuration keys
	 */
	public static final String CONFIG_KEY_TIMEOUT = "timeout";
	public static final String CONFIG_KEY_HOST = "host";
	public static final String CONFIG_KEY_PORT = "port";
	public static final String CONFIG_KEY_USERNAME = "username";
	public static final String CONFIG_KEY_PASSWORD = "password";
	public static final String CONFIG_KEY_BASEDN = "baseDn";
	public static final String CONFIG_KEY_SSL = "ssl";
	
	
	private LdapConnection connection = null;
	private String baseDn = null;
	
	
	
	/**
	 * @throws Exception 
	 * 
	 */
	public LdapConnector(Map<String,String> config,List<TargetSystemAttribute> attributes) throws Exception {
		super(config,attributes);
		long start = System.currentTimeMillis();
		logger.debug("constructing a new {}",LdapConnector.class);
		// The connection must exist before checkBasedn, which searches and may add the base
		// through it. baseDn is set in between for the same reason.
		initializeConnection(config);
		this.baseDn = config.get(CONFIG_KEY_BASEDN);
		checkBasedn();
		logger.debug("constructing a new {} done in {} ms",LdapConnector.class,System.currentTimeMillis()-start);
	}

	

	/**
	 * initialize the connection with the ldap server.
	 * 
	 * @param config
	 * @throws Exception
	 */
	private void initializeConnection(Map<String,String> config) throws Exception {
		LdapConnectionConfig ldapConfig = new LdapConnectionConfig();
		ldapConfig.setLdapHost(config.get(CONFIG_KEY_HOST));
		ldapConfig.setLdapPort(Integer.parseInt(config.get(CONFIG_KEY_PORT)));
		// Timeout defaults to 1000 when the key is absent. Port has no default, and parseInt fails
		// on a missing or non-numeric value.
		int timeout=1000;
		if(config.get(CONFIG_KEY_TIMEOUT)!=null) {
			timeout = Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
		}
		ldapConfig.setTimeout(timeout);
		
		// Only "true", in any case, enables SSL. A missing or other value connects without it, and
		// SSL is limited to TLSv1.2.
		boolean useSsl=Boolean.valueOf(config.get(CONFIG_KEY_SSL));
		if (useSsl) {
            ldapConfig.setUseSsl( true );
            ldapConfig.setEnabledProtocols( new String[] {"TLSv1.2"} );
            ldapConfig.setSslProtocol( "TLSv1.2" );
        }
		try {
			this.connection = new LdapNetworkConnection(ldapConfig);
			connection.setTimeOut(timeout);
			connection.bind(config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
		} catch (Exception e) {
			// The password is left out of the log. The connection is closed and the exception is
			// rethrown so the constructor fails.
			logger.error("can not connect to the ldap to host {} port {} ssl {} username {} ",
					config.get(CONFIG_KEY_HOST),config.get(CONFIG_KEY_PORT),config.get(CONFIG_KEY_SSL),config.get(CONFIG_KEY_USERNAME));
			if(connection!=null) {
				connection.close();
			}
			throw e;
		}

	}
	
	/**
	 * Splits baseDn at its first comma. The leading RDN becomes the filter and the rest becomes
	 * the search base, so "ou=people,dc=example,dc=com" is checked as "(ou=people)" under
	 * "dc=example,dc=com". Any match anywhere in that subtree counts as the base existing.
	 */
	private void checkBasedn() throws Exception {
		boolean found=false;
		try {
				
			int first = baseDn.indexOf(",");
			String filter = baseDn.substring(0,first);
			String newbaseDn = baseDn.substring(first+1, baseDn.length());
			Dn systemDn = new Dn(newbaseDn);
			
	        long start = System.currentTimeMillis();
	        // Only the dn attribute is requested, since existence is all that matters.
	        EntryCursor cursor = connection.search( systemDn, ROUND_BRACKET_OPEN+filter+ROUND_BRACKET_CLOSE, SearchScope.SUBTREE, "dn" );
	        logger.debug("search for {} {} performed in {} ms",systemDn,filter,System.currentTimeMillis()-start);

	        //only the first entry is needed to know the basedn exists
	        for ( Entry entry : cursor ) {
	        	found=true;
	        	break;
	        }

	        cursor.close();
		} catch (Exception e) {
			throw e;
		}
	    // When nothing matched, the base itself is added as an organizationalUnit. A failed add
	    // propagates and aborts construction.
	    if(!found){
	    	logger.error("the basedn ["+baseDn+"] is not existing, trying to create....");
	    	Entry entry = new DefaultEntry( baseDn );
	    	entry.add( "objectClass", "top", "organizationalUnit" );
	    	connection.add(entry);
	    	logger.info("the basedn ["+baseDn+"] created ");
	    }
	}
	
	/**
	 * create an entry in the ldap from the objectRepresentation
	 * 
	 * @param id the DN to create, its syntax depending on the ldap
	 * @param objectRepresentation
	 * @throws Exception
	 *             when something can not be created
	 */
	@Override
	public Map<String,Object> create(String id, Map<String, Object> objectRepresentation)
			throws Exception {
		logger.debug("create {} objectRepesentation {}",id,objectRepresentation);
		try {
			 Entry entry = new DefaultEntry( id );
			 TargetSystemAttribute tsa = null;
			for (String key : objectRepresentation.keySet()) {
				logger.debug("create key {}",key);
				Object value=objectRepresentation.get(key);
				// Like update, skips null values and any value whose text equals the entry's DN.
				if(value==null || value.toString().equals(id))
					continue;
				if(value instanceof List) {
					List<String> list = (List<String>)value;
					String[] arr = list.toArray(new String[list.size()]);
					entry.add(key,arr);
					continue;
				} 
				logger.debug("not a list key {} value {}",key,value);
				tsa = targetSystemAttributesMap.get(key);
				logger.debug("got the attribute {}",tsa);
				// Non-list values are written only for mapped keys, while list values above go in
				// unchecked under their raw key.
				if(tsa==null || objectRepresentation.get(key)==null){
    				logger.error("found unmapped attribute {}",key);
    				continue;
    			}
				
				if(tsa.getAttributeType().equals(AttributeType.STRING)){
                	 	entry.add( key, new String[]{objectRepresentation.get(key).toString()} );
                	 	continue;
                } if(tsa.getAttributeType().equals(AttributeType.PASSWORD)){
             	 	entry.add( key, new String[]{(String)objectRepresentation.get(key)} );
                }
			
			}
			// The entry is sent in a single add. The input map is returned as given, including any
			// skipped keys.
			connection.add(entry);
			return objectRepresentation;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Update an ldap entry.
	 * 
	 * @param id the DN of the entry
	 * @param objectRepresentation
	 * @throws Exception
	 */
	@Override
	public Map<String,Object> update(String id, Map<String, Object> objectRepresentation) throws Exception {
		logger.info("update {}",id); 
		List<Modification> lst = new ArrayList<Modification>();
		
		try {
			Object value=null;
			for (String key : objectRepresentation.keySet()) {
				logger.debug("update key {}",key);
				value=objectRepresentation.get(key);
				if(value instanceof List) {
					List<String> items = (List<String>)value;
					String[] arr = items.toArray(new String[items.size()]);
					// A list replaces every value of the attribute under its raw key. An empty
					// list sends a replace without values, which LDAP treats as removing the
					// attribute.
					lst.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key,arr)));
					continue;
				} 
				logger.debug("not a list key {}",key);			
				// Null values are skipped, and so is any value whose text equals the entry's own
				// DN.
				if(value==null || (value.toString().equals(id)))
					continue;
				lst.add(new DefaultModification(ModificationOperation.REPLACE_ATTRIBUTE, new DefaultAttribute(key,value.toString())));
			}
			connection.modify(id, lst.toArray(new Modification[lst.size()]));
			return objectRepresentation;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Delete an ldap entry.
	 * 
	 * @param id the DN of the entry
	 * @throws Exception
	 */
	@Override
	public boolean delete(String id) throws Exception {
		logger.debug("delete {}",id);
		try {
			// Returns true only when the delete succeeds. Server errors propagate as
			// LdapException.
			connection.delete(id);
			return true;
		} catch (LdapException e) {
			throw e;
		}

	}

	/* (non-Javadoc)
	 * @see be.pridator.provisioning.connectors.Connector#disable(java.lang.String)
	 */
	@Override
	public Map<String,Object> disable(String id) throws Exception {
		return null;
	}
	
	/**
	 * Search using a DN
	 * @param id the DN of the entry
	 * @return
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find entry {}",id);
		try {
			 Dn systemDn = new Dn(id);
		      long start = System.currentTimeMillis();
		      // OBJECT scope reads only this DN, so there is at most one entry. An empty attribute
		      // list asks for all user attributes.
		      EntryCursor cursor = connection.search( systemDn, "(objectclass=*)", SearchScope.OBJECT, new String[0] );
		      logger.debug("search for {} performed in [{}ms]",id,System.currentTimeMillis()-start);
		      //ONLY THE FIRST ONE!!!
		      for ( Entry entry : cursor ) {
		    	 Map<String, Object> result = resultToMap(entry);
		    	 // The cursor is closed on both the found and not-found paths. A null return means
		    	 // no entry.
		    	 cursor.close();
		    	 return result;
		    	  
		      }
		      logger.debug("no results found");
		      cursor.close();
		      return null;
		} catch (Exception e) {
			throw e;
		}
	}

	
	private String getFilterStringFromCriteria(SearchCriteria criteria) {
		
		//find the attributes in the target model, those are the example mapped ones
		//we will then translate this to the server side 
		
		StringBuffer sb = new StringBuffer(FILTER_OBJECTCLASS);
		for(SearchCriterium criterium : criteria.getCriteria()){
			TargetSystemAttribute tsa = targetSystemAttributesMap.get(criterium.getKey());
			if(tsa==null)
				continue;
			// The criterion key selects the mapped attribute, but that attribute's name goes into
			// the filter, and unmapped keys are dropped. A criterion mapped to mail with value a*b
			// gives "(&(objectclass=*)(mail=a\2ab))", and no criteria give "(&(objectclass=*))".
			// String.valueOf turns a null value into the text "null".
			sb.append(ROUND_BRACKET_OPEN).append(tsa.getName()).append(FILTER_EQUALS).append(encodeFilterValue(String.valueOf(criterium.getValue()))).append(ROUND_BRACKET_CLOSE);
		}
		sb.append(ROUND_BRACKET_CLOSE);
		logger.info("the filter to be used is {}",sb.toString());
		return sb.toString();
	}

	/**
	 * escapes the special characters of an assertion value (RFC 4515)
	 */
	private static String encodeFilterValue(String value) {
		// Only backslash, asterisk, both parentheses and NUL are escaped, each as a backslash and
		// two hex digits. Everything else passes through unchanged, so "(a)" becomes "\28a\29".
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * searches objectclass=* depending on the criteria
	 * 
	 * @param criteria
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String,Object>> find(SearchCriteria criteria,int start,int number,SortCriteria sorCriteria) throws Exception {
		logger.debug("find entries by criteria {}",criteria);
		EntryCursor cursor = null;
		try {
			//we just do something like (&(objectclass=*)(key1=value1)(key2=value2))
			//we do not do something like AND pr OR ... for that we should facilitate an expression... hmmmnnnee
		
			long startTime = System.currentTimeMillis();
			String filter = getFilterStringFromCriteria(criteria);
			
			// Searches the whole subtree under baseDn and reads every match into memory; the page
			// that start and number ask for is returned.
			cursor = connection.search( baseDn, filter, SearchScope.SUBTREE,new String[0]);
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			
			int i=0;
			for(Entry entry : cursor) {
				list.add(resultToMap(entry));
				i++;
			}
			logger.info("{} results found in {} ms",i,System.currentTimeMillis()-startTime);
			return page(list, start, number);
		} catch (Exception e) {
			logger.error("can not search on criteria {} ", criteria,e);
			throw e;
		} finally {
			if(cursor!=null) {
				cursor.close();
			}
		}
		
	}

	

	
	/**
	 * converts the result of the search to a map. Watch out : only attributes
	 * mapped in the target system attributes are put in the map.
	 * 
	 * @param object
	 * @return
	 */
	@Override
	public Map<String,Object> resultToMap(Object object ){
		if(object instanceof Entry){
			Entry entry = (Entry)object;
			Map<String, Object> map = new HashMap<String, Object>();

			try {
				for(Attribute attr : entry.getAttributes()) {
					logger.debug("attribute {}",attr.getUpId());
				
					// The lookup uses the attribute name spelled as the server returned it, so the
					// mapping keys must match that spelling.
					if(targetSystemAttributesMap.containsKey(attr.getUpId())) {	
						putAttributeInMap(map,targetSystemAttributesMap.get(attr.getUpId()),attr);
					} else {
						logger.error("not mapped {}",attr.getUpId());
						continue;
					}
								
				}
			} catch (Exception e) {
				// A mapping failure is logged and the attributes gathered so far are still
				// returned.
				logger.error("can not map result {}", object, e);
			}
			return map;
		}
		return null;
	}

	private void putAttributeInMap(Map<String, Object> map, TargetSystemAttribute tsa, Attribute attr) throws LdapInvalidAttributeValueException, NoSuchAlgorithmException {
		if(tsa.getAttributeType().equals(AttributeType.STRING)) {
			logger.debug("attribute {} is of type STRING values are of size {}",tsa.getName(),attr.size());
			// One value gives a plain String and several give a List<String>, so callers must
			// accept both shapes for the same attribute. An attribute with no values yields an
			// empty list.
			if(attr.size()==1) {
				map.put(tsa.getName(), attr.getString());
			} else {
				List<String> lst = new ArrayList<String>();
				Iterator<Value<?>> it = attr.iterator();
				while(it.hasNext()){
					lst.add(it.next().getString());
				}
				map.put(tsa.getName(), lst);
			}
		} else if(tsa.getAttributeType().equals(AttributeType.PASSWORD)){
			// Only the first value's bytes are read, decoded with the platform default charset.
			map.put(tsa.getName(), new String(attr.getBytes()));
			logger.debug("attribute {} is of type PASSWORD",tsa.getName());
		}
	}

	/**
	 * ping the ldap to determine connection state
	 * 
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean ping() throws Exception{
		boolean connected = connection.isConnected();
		if(!connected){
			logger.info("suffered from connection loss, trying to recover");
			// Closes the lost connection, then rebuilds and rebinds it from the stored config. The
			// base DN is not rechecked, and bind failures propagate instead of returning false.
			connection.close();
			initializeConnection(config);
			connected=connection.isConnected();
			logger.info("dammit recovered from connection loss {}",connected);
		}
		return connected;
	}
	
	/**
	 * check the dedicated config of the ldap connector
	 * @param config
	 * @throws Exception
	 */
	@Override
	public void checkConfiguration(Map<String,String> config) throws Exception {
		List<String> emptyFields = new ArrayList<String>();
		
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_HOST))) {
			logger.error("can not find key {} in config",CONFIG_KEY_HOST);
			emptyFields.add(CONFIG_KEY_HOST);
		} else if(StringUtils.isEmpty(config.get(CONFIG_KEY_PORT))) {
			// The else-if chain reports only the first missing key, checked in the order host,
			// port, username, password, baseDn.
			logger.error("can not find key {} in config",CONFIG_KEY_PORT);
			emptyFields.add(CONFIG_KEY_PORT);
		} else if(StringUtils.isEmpty(config.get(CONFIG_KEY_USERNAME))) {
			logger.error("can not find key {} in config",CONFIG_KEY_USERNAME);
			emptyFields.add(CONFIG_KEY_USERNAME);
		} else if(StringUtils.isEmpty(config.get(CONFIG_KEY_PASSWORD))) {
			logger.error("can not find key {} in config",CONFIG_KEY_PASSWORD);
			emptyFields.add(CONFIG_KEY_PASSWORD);
		} else if(StringUtils.isEmpty(config.get(CONFIG_KEY_BASEDN))) {
			logger.error("can not find key {} in config",CONFIG_KEY_BASEDN);
			emptyFields.add(CONFIG_KEY_BASEDN);
		} 
		
		if(!emptyFields.isEmpty()) {
			throw new InvalidConfigurationException("invalid configuration -> empty fields "+emptyFields.toString());
		}
		// Timeout is optional, but when present it must parse, matching the parse in
		// initializeConnection.
		if(config.get(CONFIG_KEY_TIMEOUT)!=null) {
			try {
				Integer.parseInt(config.get(CONFIG_KEY_TIMEOUT));
			} catch (Exception e) {
				throw new InvalidConfigurationException("the value for the timeout ["+config.get(CONFIG_KEY_TIMEOUT)+"] is not a valid integer ");
			}
		}
	}



	@Override
	public Map<String,Object> archive(String id) throws Exception {
		return null;
	}



	@Override
	public Map<String,Object> unarchive(String id) throws Exception {
		return null;
	}



	@Override
	public List<String> findIds(SearchCriteria searcCriteria, int start,int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("find ids by criteria {}",searcCriteria);
		// The id of an entry is its DN, so the search of find asks only for "dn", as checkBasedn does.
		EntryCursor cursor = connection.search( baseDn, getFilterStringFromCriteria(searcCriteria), SearchScope.SUBTREE, "dn" );
		List<String> ids = new ArrayList<String>();
		try {
			for(Entry entry : cursor) {
				ids.add(entry.getDn().getName());
			}
		} finally {
			cursor.close();
		}
		return page(ids, start, number);
	}



	
}

/*
 * Keeps one table of a relational database in step with provisioning calls, using a single JDBC
 * connection held by the instance. The constructor loads the driver and opens the connection. It
 * then has prepareQueries build fixed delete, find, insert and update statements from the table
 * name and the attributes, in targetSystemAttributesMap order. Later loops over that same map bind
 * parameters and read columns, so column lists and placeholders line up. Single-record calls bind
 * the id by the primary key attribute's type, the criteria search builds its where clause on each
 * call and pages in memory, and ping checks the shared connection and replaces it once if the
 * check fails.
 */
package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SearchOperation;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.InvalidConfigurationException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.AttributeType;
import be.personify.util.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * personify connector connecting on a RDBMS table.
 *
 *
 */
public class DatabaseConnector extends Connector{

	/**
	 * Padded with spaces on both sides so it can be joined between a table name and a column name
	 * with no further spacing.
	 */
	private final static String WHERE = " where ";
	
	private final static Logger logger = LogManager.getLogger(DatabaseConnector.class);

	/**
	 * Keys read from the config map; checkConfiguration requires every one of them except the test
	 * query to be non-empty.
	 */
	public final static String CONFIG_KEY_JDBC_URL = "jdbcUrl";
	public final static String CONFIG_KEY_USERNAME = "username";
	public final static String CONFIG_KEY_PASSWORD = "password";
	public final static String CONFIG_KEY_DRIVER = "driver";
	public final static String CONFIG_KEY_TABLE_NAME = "table";
	/**
	 * Optional; when present it replaces QUERY_TEST, which is only run when the driver reports
	 * Connection.isValid as unsupported.
	 */
	public final static String CONFIG_KEY_TEST_QUERY = "test-query";
	

	/**
	 * Shared by every operation and swapped by resetConnection, so each method reads the field at
	 * call time.
	 */
	private Connection connection = null;
	private String tableName = null;
	
	/**
	 * Built once by prepareQueries; all but QUERY_CREATE end with a placeholder for the primary
	 * key.
	 */
	private String QUERY_DELETE = null;
	private String QUERY_CREATE = null;
	private String QUERY_UPDATE = null;
	private String QUERY_FIND = null;
	
	/**
	 * Comma-separated column names in map order, reused by the criteria search so every select
	 * reads the same columns as QUERY_FIND.
	 */
	private String selectList = null;
	
	/**
	 * Each connector keeps its own test query, so one configured on one instance does not reach
	 * the others.
	 */
	private String QUERY_TEST = "select 1";
	
	
	public DatabaseConnector(Map<String,String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		// The driver class is loaded before DriverManager.getConnection; loading a classic JDBC
		// driver class runs its static initializer, which is where such drivers register
		// themselves.
		registerDriver(config.get(CONFIG_KEY_DRIVER));
		logger.debug("constructing a new {}", DatabaseConnector.class);
		long start = System.currentTimeMillis();
		// Opened here, so a wrong URL, user or password makes the constructor throw rather than a
		// later call.
		this.connection = DriverManager.getConnection(config.get(CONFIG_KEY_JDBC_URL), config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
		logger.debug("created connection in {} ms",(System.currentTimeMillis()-start));
		tableName = config.get(CONFIG_KEY_TABLE_NAME);
		// Without the key, QUERY_TEST keeps its default.
		if(config.get(CONFIG_KEY_TEST_QUERY)!=null) {
			QUERY_TEST = config.get(CONFIG_KEY_TEST_QUERY);
		}
		logger.info("using table {} for syncing",tableName);
		// Must come after tableName is set, as every query string embeds it.
		prepareQueries();
	}

	/**
	 * An unknown class name makes Class.forName throw ClassNotFoundException out of the
	 * constructor.
	 */
	private void registerDriver(String driverClassName) throws Exception{
		logger.info("registering driver {}",driverClassName);
		Class.forName(driverClassName);
		logger.info("registering driver {} done",driverClassName);
	}
	
	private void prepareQueries() {
		QUERY_DELETE = "delete from " + tableName + WHERE + primaryKeyAttribute.getName() + " = ?";
		logger.info("deletequery composed {}",QUERY_DELETE);
		
		StringBuilder selectListStringBuilder = new StringBuilder("");
		StringBuilder insertListStringBuilder = new StringBuilder("");
		StringBuilder updateListStringBuilder = new StringBuilder("");
		// first keeps the leading comma off, so the three lists stay in step: attributes id and
		// name give 'id,name', '?,?' and 'id = ?,name = ?'.
		boolean first = true;
		String separator = ",";
		TargetSystemAttribute attr = null;
		for(Iterator<TargetSystemAttribute> iter =targetSystemAttributesMap.values().iterator();iter.hasNext();) {
			attr = iter.next();
			if(!first) {
				selectListStringBuilder.append(separator+attr.getName());
				insertListStringBuilder.append(separator + "?");	
				updateListStringBuilder.append(separator + attr.getName() + " = ?");
			}else {
				first = false;
				selectListStringBuilder.append(attr.getName());
				insertListStringBuilder.append("?");
				updateListStringBuilder.append(attr.getName() + " = ?");
			}
		}
		selectList = selectListStringBuilder.toString();
		
		// With table users, primary key id and attributes id, name this gives 'select id,name from
		// users where id = ?', the insert 'insert into users (id,name ) VALUES ( ?,? )' and the
		// update 'update users set id = ?,name = ? where id = ?'.
		QUERY_FIND = "select " +selectListStringBuilder.toString() + " from " + tableName + WHERE + primaryKeyAttribute.getName() + " = ?";
		logger.info("findquery composed {}",QUERY_FIND);
		QUERY_CREATE = "insert into " + tableName + " (" + selectListStringBuilder.toString() + " ) VALUES ( " +  insertListStringBuilder.toString() + " )";
		logger.info("createquery composed {}",QUERY_CREATE);
		// The set list also covers the primary key column, so update writes the key value taken
		// from the map and matches the row by the id argument in the last placeholder.
		QUERY_UPDATE = "update " + tableName + " set " + updateListStringBuilder.toString() + WHERE + primaryKeyAttribute.getName() + " = ?";
		logger.info("updatequery composed {}",QUERY_UPDATE);
	}
	
	@Override
	public Map<String, Object> resultToMap(Object o) {
		// The caller must already have moved the result set onto a row. Columns are read by
		// attribute name, and any failure is logged and rethrown.
		ResultSet resultSet = (ResultSet)o;
		try {
			Map<String,Object> map = new HashMap<String,Object>();
			for(TargetSystemAttribute targetSystemAttribute: targetSystemAttributesMap.values()) {
				logger.debug("outer:loop targetSystemAttribute {} ", targetSystemAttribute.getName());
				map.put(targetSystemAttribute.getName(), resultSet.getObject(targetSystemAttribute.getName()));
			}
			return map;
		}catch(Exception e) {
			logger.error("can not map result {}",e);
			throw new IllegalStateException("can not map result", e);
		}
	}

	@Override
	public Map<String, Object> create(String id, Map<String,Object> objectRepresentation) throws Exception {
		PreparedStatement ps = null;
		try {
			long start = System.currentTimeMillis();
			// Prepared on each call and closed in finally, so no statement stays open on the
			// connection between calls.
			ps = connection.prepareStatement(QUERY_CREATE);
			// The id argument is not bound; the key column is filled from objectRepresentation
			// like any other attribute, and id is only logged.
			setAttributes(ps, objectRepresentation);
			int result = ps.executeUpdate();
			logger.info("record with id {} created with result {} in {} ms",id,result,(System.currentTimeMillis()-start));
		}catch(SQLException e) {
			throw e;
		}finally {
			if(ps!=null) {
				try {
					ps.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			
		}
		// Returns null rather than the stored record.
		return null;
	}

	/**
	 * Binds every attribute in map order, as QUERY_CREATE and QUERY_UPDATE list the columns, and
	 * returns the next parameter index.
	 */
	private int setAttributes(PreparedStatement ps, Map<String,Object> objectRepresentation) throws SQLException {
		int count = 1;
		TargetSystemAttribute attr = null;
		// count is the 1-based parameter index. It advances for every attribute, matching one
		// placeholder per column in QUERY_CREATE and QUERY_UPDATE.
		for(Iterator<TargetSystemAttribute> iter = targetSystemAttributesMap.values().iterator();iter.hasNext();) {
			attr = iter.next();
			// An absent or null value gets a default by type: -1 for INTEGER, SQL NULL for STRING.
			if(objectRepresentation.get(attr.getName())!=null) {
				if(attr.getAttributeType().equals(AttributeType.INTEGER)) {
					logger.info("attr {}",attr);
					logger.info("objectRepresentation {}",objectRepresentation);
					logger.info("attr name {}",attr.getName());
					// The value's toString must parse as an int or NumberFormatException escapes;
					// the String "42" and the Integer 42 both bind 42.
					ps.setInt(count, Integer.parseInt(objectRepresentation.get(attr.getName()).toString()));
				}else if(attr.getAttributeType().equals(AttributeType.STRING)) {
					ps.setString(count, objectRepresentation.get(attr.getName()).toString());
				}		
			}else {
				logger.debug("attr {} not found, setting default value",attr);
				if(attr.getAttributeType().equals(AttributeType.INTEGER)) {
					ps.setInt(count, -1);
				}else if(attr.getAttributeType().equals(AttributeType.STRING)) {
					ps.setString(count, null);
				}	
			}
			
			count++;
		}
		return count;
	}

	@Override
	public Map<String, Object> update(String id, Map<String,Object>  objectRepresentation) throws Exception {
		PreparedStatement ps = null;
		try {
			long start = System.currentTimeMillis();
			ps = connection.prepareStatement(QUERY_UPDATE);
			// setAttributes returns the index after the last column, so with two attributes it
			// binds 1 and 2 and returns 3, where the id is bound for the where clause.
			addTargetSystemToPreparedStatement(primaryKeyAttribute, ps, setAttributes(ps, objectRepresentation), id);
			int result = ps.executeUpdate();
			logger.info("record with id {} updated with result {} in {} ms",id,result,(System.currentTimeMillis()-start));
		}finally {
			// A null result set means only the statement is closed.
			closeResources(ps, null);
		}
		return null;
	}

	@Override
	public boolean delete(String id) throws Exception {
		PreparedStatement ps= null;
		try {
			long start = System.currentTimeMillis();
			ps = connection.prepareStatement(QUERY_DELETE);
			// An INTEGER key needs an id that parses as an int, or NumberFormatException escapes
			// before the statement runs.
			if(primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER)) {
				ps.setInt(1, Integer.parseInt(id));
			}else if(primaryKeyAttribute.getAttributeType().equals(AttributeType.STRING)) {
				ps.setString(1, id);
			}
			ps.executeUpdate();
			logger.info("record with id {} deleted in {} ms",id,(System.currentTimeMillis()-start));
			// true follows any executeUpdate that does not throw, including one that matched no
			// row.
			return true;
		}catch(SQLException e) {
			throw e;
		}finally {
			if(ps!=null) {
				try {
					ps.close();
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	@Override
	public Map<String, Object> disable(String id) throws Exception {
		// Returns null and leaves the table unchanged.
		return null;
	}

	@Override
	public Map<String, Object> find(String id) throws Exception {
		logger.debug("find by id {}",id);
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try {
			long start = System.currentTimeMillis();
			ps = connection.prepareStatement(QUERY_FIND);
			if(primaryKeyAttribute.getAttributeType().equals(AttributeType.INTEGER)) {
				ps.setInt(1, Integer.parseInt(id));
			}else if(primaryKeyAttribute.getAttributeType().equals(AttributeType.STRING)) {
				ps.setString(1, id);
			}
			resultSet = ps.executeQuery();
			logger.info("find for id {} found in {} ms",id, (System.currentTimeMillis()-start));
			// No row gives null; if several rows share the key, only the first is mapped.
			if(!resultSet.next()) {
				return null;
			}else {
				return resultToMap(resultSet);
			}
		}catch(SQLException e) {
			throw e;
		}finally {
			closeResources(ps, resultSet);
		}	
	}


	/**
	 * Each close failure is printed and swallowed, so the second resource is still closed and an
	 * exception already in flight is not replaced.
	 */
	private void closeResources(PreparedStatement ps, ResultSet resultSet) {
		if(ps!=null) {
			try {
				ps.close();
			}catch(SQLException e) {
				e.printStackTrace();
			}
		}
		
		if(resultSet!=null) {
			try {
				resultSet.close();
			}catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		logger.debug("find by searchcriteria [{}] start [{}] number [{}] sortcriteria [{}]",searchCriteria,start,number,sortCriteria);
		PreparedStatement ps = null;
		ResultSet resultSet = null;
		try {
			long startTime = System.currentTimeMillis();
			
			// Without criteria no where clause is added and the whole table is read.
			StringBuilder sb = new StringBuilder("select "+selectList + " from " + tableName);
			
			if(searchCriteria!=null && searchCriteria.size()>0) {
				sb.append(WHERE);
				SearchCriterium criterium = null;
				TargetSystemAttribute targetSystemAttribute = null;
				for(int i = 0; i < searchCriteria.size();i++) {
					criterium = searchCriteria.getCriteria().get(i);
					// Keys are looked up in lower case, so a criterium key only matches an
					// attribute held in the map under its lower-case form; an unknown key throws
					// before any statement is prepared.
					targetSystemAttribute = targetSystemAttributesMap.get(criterium.getKey().toLowerCase());
					if(targetSystemAttribute==null) {
						throw new IllegalArgumentException("searchcriterium " +criterium.getKey() + " is not a valid search criterium");
					}
					sb.append(targetSystemAttribute.getName());
					// Only EQUALS is accepted; any other operation throws
					// UnsupportedOperationException.
					sb.append(searchOperationToString(criterium.getSearchOperation()));
					sb.append(" ? ");
					// AND goes only between criteria, so name and id give ' where name =  ?  AND
					// id =  ? '.
					if(i<(searchCriteria.size()-1)) {
						sb.append(" AND ");
					}
				}
			}
			String query = sb.toString();
			logger.info("find query constructed {} ",query);
			ps = connection.prepareStatement(query);
			
			// A second pass over the criteria in the same order binds each value at i+1, the
			// position its placeholder got in the first pass.
			if(searchCriteria!=null && searchCriteria.size()>0) {
				SearchCriterium criterium = null;
				TargetSystemAttribute targetSystemAttribute = null;
				for(int i = 0; i < searchCriteria.size();i++) {
					criterium = searchCriteria.getCriteria().get(i);
					targetSystemAttribute = targetSystemAttributesMap.get(criterium.getKey().toLowerCase());
					if(targetSystemAttribute==null) {
						throw new IllegalArgumentException("searchcriterium " +criterium.getKey() + " is not a valid search criterium");
					}
					addTargetSystemToPreparedStatement(targetSystemAttribute,ps,i+1,criterium.getValue());
				}
			}	
			
			// sortCriteria is only logged: the query has no order by, and start and number are
			// applied after every matching row has been read.
			resultSet = ps.executeQuery();
			
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
			while(resultSet.next()) {
				resultList.add(resultToMap(resultSet));
			}
			logger.info("find for searchCriteria {} found in {} ms",searchCriteria, (System.currentTimeMillis()-startTime));
			// The page that start and number ask for.
			return page(resultList, start, number);
		}catch(SQLException e) {
			throw e;
		}finally {
			closeResources(ps, resultSet);
		}	
	}

	/**
	 * Binds one value by the attribute's type; the value is cast to String and parsed for INTEGER,
	 * so a non-String value throws ClassCastException.
	 */
	private void addTargetSystemToPreparedStatement(TargetSystemAttribute targetSystemAttribute, PreparedStatement ps, int position,Object value) throws SQLException {
		if(targetSystemAttribute.getAttributeType().equals(AttributeType.INTEGER)) {
			ps.setInt(position, Integer.parseInt((String)value));
		}else if(targetSystemAttribute.getAttributeType().equals(AttributeType.STRING)) {
			ps.setString(position, (String)value);
		}
		
	}

	/**
	 * Maps a search operation to SQL operator text, padded with spaces for direct concatenation.
	 */
	private Object searchOperationToString(SearchOperation searchOperation) {
		if(searchOperation.equals(SearchOperation.EQUALS) ) {
			return " = ";
		}else {
			throw new UnsupportedOperationException("searchoperation" + searchOperation + " has not yet been implemnented");
		}
	}

	/**
	 * Like disable, returns null and leaves the table unchanged.
	 */
	@Override
	public Map<String, Object> archive(String id) throws Exception {
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception {
		return null;
	}

	/**
	 * try to ping the database, and if it fails, re-initialize the connection and ping again
	 */
	@Override
	public boolean ping() throws Exception {
		// Only one reset is tried per call; the second check decides the result, and if the reset
		// failed it checks the old connection again.
		boolean valid = isConnectionValid();
		if(!valid) {
			resetConnection();
		}
		return isConnectionValid();
	}

	/**
	 * If getConnection fails, the error is only logged and the previous connection object stays in
	 * place. Otherwise the previous connection is closed.
	 */
	private void resetConnection() {
		try {
			Connection previous = connection;
			connection = DriverManager.getConnection(config.get(CONFIG_KEY_JDBC_URL), config.get(CONFIG_KEY_USERNAME), config.get(CONFIG_KEY_PASSWORD));
			previous.close();
			logger.info("successfully recovered from connection loss, wheeeeeeeuw");
		}catch(Exception e) {
			logger.error("can not reset connection", e);
		}
		
	}
	
	/**
	 * try connection.isValid(), falling back to the test query if it is not supported
	 */
	private boolean isConnectionValid() {
		try {
			return connection.isValid(5); //5 is a timeout in seconds
		}catch(SQLFeatureNotSupportedException s) {
			logger.debug("connection isValid() not implemented, trying something else");
			PreparedStatement ps = null;
			//FIXME this is not perfect since there is no standard test query for all RDBMs.
			try {	
				ps = connection.prepareStatement(QUERY_TEST);
				ps.executeQuery();
				// The query running without an SQLException counts as valid; its result set is
				// never read.
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
			}finally {
				if(ps!=null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Exception s) {
			logger.debug("connection isValid() not implemented, trying something else");
		} 
		return false;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first empty value, so one call reports at most
	 * one problem; the test query is not checked.
	 */
	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		//test if provided values are Ok
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_JDBC_URL))) {
			logger.error("can not find key {} in config", CONFIG_KEY_JDBC_URL);
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_JDBC_URL) + " is empty");
		}
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_USERNAME))) {
			logger.error("can not find key {} in config", CONFIG_KEY_USERNAME);
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_USERNAME) + " is empty");
		}
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_PASSWORD))) {
			logger.error("can not find key {} in config", CONFIG_KEY_PASSWORD);
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_PASSWORD) + " is empty");
		}	
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_DRIVER))) {
			logger.error("can not find key {} in config", CONFIG_KEY_DRIVER);
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_DRIVER) + " is empty");
		}
		if(StringUtils.isEmpty(config.get(CONFIG_KEY_TABLE_NAME))) {
			logger.error("can not find key {} in config", CONFIG_KEY_TABLE_NAME);
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_TABLE_NAME) + " is empty");
		}
		try {
			// Loading the driver class here reports a wrong class name as an
			// InvalidConfigurationException, where the constructor would fail with
			// ClassNotFoundException.
			Class.forName(config.get(CONFIG_KEY_DRIVER));
		}catch(ClassNotFoundException e) {
			logger.error("can not find  driverclass [{}] specified in config",config.get(CONFIG_KEY_DRIVER));
			throw new InvalidConfigurationException("value " + config.get(CONFIG_KEY_DRIVER) + " is not found on the classpath, put it in the extensions directory, or specify the correct name");
		}
	
		
	}

	/**
	 * Runs the full criteria search with the same paging and passes the resulting page to
	 * primaryKeys.
	 */
	@Override
	public List<String> findIds(SearchCriteria searcCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		return primaryKeys(find(searcCriteria, start, number, sortCriteria));
	}

}

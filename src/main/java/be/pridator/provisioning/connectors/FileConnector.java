package be.pridator.provisioning.connectors;

import be.pridator.provisioning.connectors.util.SearchCriteria;
import be.pridator.provisioning.connectors.util.SearchCriterium;
import be.pridator.provisioning.connectors.util.SortCriteria;
import be.pridator.provisioning.connectors.util.exceptions.AlreadyExistsException;
import be.pridator.provisioning.connectors.util.exceptions.NotFoundException;
import be.personify.iam.model.provisioning.TargetSystemAttribute;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * personify connector connecting on a  delimited file.
 * Delete and update compose a new file and replace the original file,
 * once this is done, the new instance of the file will be re-read.
 *
 */
public class FileConnector extends Connector{

	private final static Logger logger = LogManager.getLogger(FileConnector.class);

	public final static String CONFIG_KEY_FILENAME = "fileName";
	public final static String CONFIG_KEY_RECORD_SEPARATOR = "separator";
	
	/**
	 * Maps the first field of each data line to its line number in the file. The header is line 0,
	 * so with header "id;name" and line "42;Ann" as the next line, 42 maps to 1. If an id repeats,
	 * the later line wins.
	 */
	private Map<String,Integer> index =new HashMap<String,Integer>();

	private String[] headers = null;
	private File file = null;
	
	
	public FileConnector(Map<String,String> config, List<TargetSystemAttribute> targetSystemAttributes) throws Exception {
		super(config, targetSystemAttributes);
		readFile();
	}

	private void readFile() throws Exception {
		file = new File(config.get(CONFIG_KEY_FILENAME));
		// The index is rebuilt from scratch on every read, so it only reflects the file as it was
		// at the last create, update or delete.
		index.clear();
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			int count = 0;
			// String.split treats the separator as a regular expression, so characters such as "|"
			// or "." must be escaped in the configuration.
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			String[] fields = null;
			
			while ((line = br.readLine()) != null) {
				if(count==0) {
					headers = line.split(separator);
					count++;
					continue;
				}else {
					fields = line.split(separator);
					index.put(fields[0], count);
				}
				count++;
			}
		}catch(Exception e) {
			throw e;
		}finally {
			closeResource(br);	
		}
	}

	@Override
	public Map<String, Object> resultToMap(Object o) {
		Map<String,Object> map = new HashMap<String,Object>();
		// Each line must have at least as many fields as there are headers. The limit -1 keeps
		// trailing empty fields, so a line ending in an empty value still has all its fields.
		String[] fields = ((String)o).split(config.get(CONFIG_KEY_RECORD_SEPARATOR), -1);
		int count = 0;
		for(String header: headers) {
			map.put(header, fields[count]);
			count++;
		}
		return map;
	}

	/**
	 * appends a new line to the file, and re-reads it
	 */
	@Override
	public Map<String, Object> create(String id, Map<String,Object>  objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("creating {} ",id);
		if(index.containsKey(id)) {
			throw new AlreadyExistsException("entry with id ["+id+"] already exists");
		}
		BufferedWriter output = null;
		
		try {
		   // Opened in append mode, so the new record goes after the last existing line.
		   output = new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)); 
		   StringBuffer buffer = new StringBuffer("");
		   int count = 0;
		   String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
		   for(String header: headers) {
			   // Fields are written in header order. A header missing from the map is written as
			   // an empty field.
			   buffer.append(Objects.toString(objectRepresentation.get(header), ""));
			   if(count<headers.length-1) {
				   buffer.append(separator);
			   }
			   count++;
		   }
		   output.append(buffer.toString());
		   output.newLine();
		   output.flush();
		}catch(Exception e) {
			throw e;
		}finally {
			closeResource(output);
		}

		logger.info("creating {} done in {}ms",id,(System.currentTimeMillis()-start));
		
		// Re-reading is what puts the new id into the index. Without it, an immediate find or
		// update of that id would fail.
		readFile();
		logger.info("total create and re-read done in {}ms",(System.currentTimeMillis()-start));
		return objectRepresentation;
	}

	@Override
	public Map<String, Object> update(String id, Map<String,Object>  objectRepresentation) throws Exception {
		long start = System.currentTimeMillis();
		logger.debug("update {} ",id);
		if(!index.containsKey(id)) {
			throw new NotFoundException("entry with id ["+id+"] does not exist");
		}
		
		// A new temp file beside the original, so the rename stays on one file system.
		File f = File.createTempFile(".personify_update", ".tmp", file.getAbsoluteFile().getParentFile());

		BufferedWriter bw = null;
		BufferedReader br = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			while(line!=null) {
				// The line whose first field is the id is replaced, as readFile indexes it.
				if(line.split(separator)[0].equals(id)) {
					StringBuffer buffer = new StringBuffer("");
					int count = 0;
				    for(String header: this.headers) {
					   buffer.append(Objects.toString(objectRepresentation.get(header), ""));
					   if(count<headers.length-1) {
						   buffer.append(separator);
					   }
					   count++;
				   }	
					logger.info("update {} line {} ",id,buffer.toString());
					bw.write(buffer.toString());
				}else {
					bw.write(line);
				}
				bw.newLine();
				line = br.readLine();
			}
			
			logger.info("total update and re-read done in {}ms",(System.currentTimeMillis()-start));
		}catch(Exception e) {
			throw e;
		}finally {
			closeResource(br);
			closeResource(bw);
		}
		// The new file replaces the original only after both streams are closed, so the written
		// content is complete.
		Files.move(f.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		logger.info("updating {} done in {}ms",id,(System.currentTimeMillis()-start));
		readFile();
		logger.info("wrote file in {}ms",(System.currentTimeMillis()-start));
		return objectRepresentation;
	}

	@Override
	public boolean delete(String id) throws Exception{
		logger.debug("deleting {} ",id);
		if(index.containsKey(id)) {
			long start = System.currentTimeMillis();
			//write to a new file
			File temp = File.createTempFile("_temp_", null, file.getAbsoluteFile().getParentFile());
			PrintWriter out = new PrintWriter( new FileWriter(temp));
			// Drops the line whose first field is the id, as update matches it.
			String separator = config.get(CONFIG_KEY_RECORD_SEPARATOR);
			try (Stream<String> lines = Files.lines( file.toPath())) {
				lines.filter( line -> !line.split(separator)[0].equals(id)).forEach(out::println);
			} finally {
				out.flush();
				out.close();
			}
			
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			logger.info("deleting {} done in {}ms",id,(System.currentTimeMillis()-start));
			readFile();
			logger.debug("total delete and re-read done in {}ms",(System.currentTimeMillis()-start));
			return true;
		}else {
			throw new NotFoundException("entry with id ["+id+"] does not exist");
		}
	}

	@Override
	public Map<String, Object> disable(String id) throws Exception{
		//disabling is not supported in this connector
		return null;
	}

	@Override
	public Map<String, Object> find(String id) throws Exception{
		logger.debug("find {} ",id);
		long start = System.currentTimeMillis();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			int count = 0;
			if(index.containsKey(id)) {
				int position = index.get(id);
				// A position of 0 would be the header line, so it is never returned as a record.
				if(position>0) {
					line = br.readLine();
					while (line != null) {
						if(count==position) {
							logger.info("found at position {} in {}ms",position,(System.currentTimeMillis()-start));
							return resultToMap(line);
						}
						line = br.readLine();
						count++;
					}
				}
			}else {
				logger.info("find {} index does not contain the entry",id);
			}
			return null;	
		}catch(Exception e) {
			throw e;
		}finally {
			closeResource(br);	
		}
			
	}

	/**
	 * sorting is not implemented in this connector
	 */
	@Override
	public List<Map<String, Object>> find(SearchCriteria searchCriteria, int start, int number, SortCriteria sortCriteria) throws Exception{
		long startTime = System.currentTimeMillis();
		BufferedReader br = null;
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		try {
			br = new BufferedReader(new FileReader(file));
			String line = null;
			int count = 0;
			int foundCount =0;
			line = br.readLine();
			Map<String,Object> map = null;
			while (line != null) {
				if(count!=0) {
					map = resultToMap(line);
					// A row is added once, when every criterium matches it.
					if(searchCriteria!=null && searchCriteria.getCriteria().size()>0) {
						boolean matches = true;
						for(SearchCriterium criterium : searchCriteria.getCriteria()) {
							// A key that is not a header gives null here, which only a null value
							// matches. Values are Strings, so the criterium value must be a String
							// to compare equal.
							Object o = map.get(criterium.getKey());
							if(!Objects.equals(o, criterium.getValue())) {
								matches = false;
								break;
							}
						}
						if(matches) {
							result.add(map);
							foundCount++;
						}
					}else {
						result.add(map);
						foundCount++;
					}
				}
				count++;
				line = br.readLine();
			}
			logger.info("found {} records in {}ms",foundCount,(System.currentTimeMillis()-startTime));
		}catch(Exception e) {
			throw e;
		}finally {
			closeResource(br);	
		}
		return page(result, start, number);
	}

	@Override
	public Map<String, Object> archive(String id) throws Exception{
		//archiving is not supported in this connector
		return null;
	}

	@Override
	public Map<String, Object> unarchive(String id) throws Exception{
		//unarchiving is not supported in this connector
		return null;
	}

	@Override
	public boolean ping() throws Exception{
		// Only checks that the file exists, not that it can be read or parsed.
		return file.exists();
	}

	@Override
	public List<String> findIds(SearchCriteria searcCriteria, int start, int number, SortCriteria sortCriteria) throws Exception {
		// The ids of the records that find returns, in file order.
		return primaryKeys(find(searcCriteria, start, number, sortCriteria));
	}

	@Override
	public void checkConfiguration(Map<String, String> config) throws Exception {
		checkConfigPresent(CONFIG_KEY_FILENAME, config.get(CONFIG_KEY_FILENAME));
		checkConfigPresent(CONFIG_KEY_RECORD_SEPARATOR, config.get(CONFIG_KEY_RECORD_SEPARATOR));
		try {
			File f = new File(config.get(CONFIG_KEY_FILENAME));
			if(!f.exists()) {
				throw new FileNotFoundException("file " +config.get(CONFIG_KEY_FILENAME) + " does not exist");
			}
		}catch(Exception e) {
			throw e;
		}
	}
	
	private void closeResource(BufferedWriter bw) {
		if(bw!=null) {
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeResource(BufferedReader br) {
		if(br!=null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
}

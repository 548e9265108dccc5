package be.pridator.provisioning.connectors.util;

/**
 * One condition of a search: the attribute key, the operation and the value to compare with.
 */
public class SearchCriterium {

	private String key;
	private Object value;
	private SearchOperation searchOperation;

	public SearchCriterium(String key, Object value, SearchOperation searchOperation) {
		this.key = key;
		this.value = value;
		this.searchOperation = searchOperation;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public SearchOperation getSearchOperation() {
		return searchOperation;
	}

}

/*
 * Holds an ordered, mutable list of search criteria that callers fill through getCriteria; size
 * counts them.
 */
package be.pridator.provisioning.connectors.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The criteria of a search.
 */
public class SearchCriteria {

	private List<SearchCriterium> criteria = new ArrayList<SearchCriterium>();

	public List<SearchCriterium> getCriteria() {
		return criteria;
	}

	public int size() {
		return criteria.size();
	}

}

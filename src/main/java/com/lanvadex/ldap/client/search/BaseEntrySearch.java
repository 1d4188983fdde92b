/*
 * Abstract base for searches rooted at a base DN, carrying a filter, an entry config, a recursion
 * flag, a result size limit and a connection timeout; subclasses supply listEntries and
 * createCopy. The copy constructor duplicates the filter but shares the entry config. narrow folds
 * a new filter into the current one with AND, changing this object in place and returning it.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.Operator;

import org.apache.log4j.Logger;

public abstract class BaseEntrySearch extends BaseSearch {

    private static final Logger logger = Logger.getLogger(BaseEntrySearch.class);

	protected Filter filter = null;
	protected String baseDN = "";
	protected LDAPEntryConfig entryConfig = null;
	protected boolean isSearchRecursive = true; 
	protected long resultSizeLimit = NO_LIMIT;
	protected long ldapConnectionTimeout = NO_LIMIT;
	/**
	 * Default for both resultSizeLimit and ldapConnectionTimeout.
	 */
	public static final long NO_LIMIT = 0;
	
	/**
	 * Copies only the settings BaseSearch keeps; the filter and entry config stay null, the base
	 * DN empty, recursion on and both limits zero.
	 */
	public BaseEntrySearch(BaseSearch search){
        super(search);
    }
	
	public BaseEntrySearch(BaseEntrySearch search) {
		super(search);
		// The filter is copied through createCopy, so the two objects don't hold the same Filter
		// instance; the entry config is shared by reference.
		this.filter = search.filter == null ? null : (Filter)search.filter.createCopy();
		this.baseDN = search.baseDN;
		this.entryConfig = search.entryConfig;
		this.isSearchRecursive = search.isSearchRecursive; 
		this.resultSizeLimit = search.resultSizeLimit;
		this.ldapConnectionTimeout = search.ldapConnectionTimeout;
	}
	
	public void setResultSizeLimit(long resultSizeLimit) {
		this.resultSizeLimit = resultSizeLimit;
	}
	
	public void setLdapConnectionTimeout(long ldapConnectionTimeout) {
		this.ldapConnectionTimeout = ldapConnectionTimeout;
	}
	
	public void setFilter(Filter filter){
		this.filter = filter;
	}
	
	public void setBaseDN(String baseDN) {
		this.baseDN = baseDN;
	}
	
    public String getBaseDN(){
        return baseDN;
    }
	
	public void setEntryConfig(LDAPEntryConfig entryConfig){
		this.entryConfig = entryConfig;
	}
	
	public void setSearchRecursive(boolean isSearchRecursive) {
		this.isSearchRecursive = isSearchRecursive;
	}
		
	public Search narrow(Filter filter) throws SearchException {
		Filter newFilter = new Filter();
		// A null or empty filter yields a new EmptySearch, so narrowing by nothing matches nothing
		// rather than everything, and this search is left unchanged.
		if (filter == null || filter.isEmpty()) {
			return new EmptySearch();
		}

		// With no filter yet, the argument itself is stored, not a copy, so the caller's Filter
		// becomes this search's filter.
		if (this.filter == null) {
			newFilter = filter;
		}
		else {
			newFilter = this.filter.appendFilter(filter, Operator.AND);
		}
		
		// This object is changed and returned, not a copy; a caller that needs the original
		// intact, as DNSearch does, calls createCopy first.
		this.filter = newFilter;
		return this;
	}
		
	public abstract LDAPEntryIterator listEntries() throws SearchException;
	public abstract Search createCopy() throws SearchException;
	
	public String toString() {
		return "DN:" + baseDN + "\n" + 
				"config:" +  entryConfig + "\n" + 
				"is recursive:" + isSearchRecursive + "\n" + 
				filter + "\n";
	}
		

}

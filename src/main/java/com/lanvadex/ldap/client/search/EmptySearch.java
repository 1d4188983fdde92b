/*
 * A search that matches nothing: listEntries returns an iterator with no entries whose next always
 * throws. narrow and createCopy return this same instance, so any narrowing or copying stays
 * empty. BaseEntrySearch returns a new one when asked to narrow by a null or empty filter.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

import org.apache.log4j.Logger;

public class EmptySearch implements Search {

    private static final Logger logger = Logger.getLogger(EmptySearch.class);

    protected int pageSize = 0;
	private boolean searchDone = false; 


	public EmptySearch() {
		super();
	}

	public LDAPEntryIterator listEntries() throws SearchException {
		return new LDAPEntryIterator() {
			public boolean hasNext() throws SearchException {return false;}
			public LDAPEntry next() throws SearchException {throw new SearchException("No more entries exist in this result set");}
			public boolean isNewPage() {return false;}
			public  void setNewPage(boolean setting) {}
			
		};
	}
		
	/**
	 * No filter can shrink an empty result, so the same instance serves.
	 */
	public Search narrow(Filter filter) throws SearchException {
		return this;
	}

	
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
	/**
	 * No connection is ever opened, so there is nothing to close.
	 */
	public void closeSearchConnections() throws SearchException {}
    
    public void searchDone(boolean done) {
    	this.searchDone = done;
    }
    
    public boolean isSearchDone() {
    	return searchDone;
    }
    
    /**
     * A copy is the same object, so searchDone or pageSize set on the copy also show on the
     * original.
     */
    public Search createCopy() throws SearchException {
		return this;
	}
}

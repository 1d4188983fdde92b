/*
 * Shared connection settings and state for searches: LDAP URL, bind DN, password, authentication
 * type, an open connection, page size and a done flag. A subclass stores its open connection in
 * conn, and closeSearchConnections closes and clears it. Subclasses supply narrow, listEntries and
 * createCopy.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

import org.apache.log4j.Logger;

public abstract class BaseSearch implements Search {

    private static final Logger logger = Logger.getLogger(BaseSearch.class);

	protected String ldapURL = "";
	protected String userDN = "";
	protected String password = "";
	protected AuthType authType = AuthType.AUTH_SIMPLE;
	protected LDAPConnection conn = null;
	protected int pageSize = 0;
	private boolean searchDone = false;
	
	public BaseSearch(){
		
	}
	
	/**
	 * Copies only the URL, credentials and authentication type; the connection is left null so the
	 * copy never shares an open connection, and pageSize and searchDone start at zero and false.
	 */
	public BaseSearch(BaseSearch search){
		this.ldapURL = search.ldapURL;
		this.userDN = search.userDN;
		this.password = search.password;
		this.authType = search.authType;
		this.conn = null;
	}
	
	public void setLdapURL(String ldapURL){
		this.ldapURL = ldapURL;
	}
	
	public void setUserDN(String userDN){
		this.userDN = userDN;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public void setAuthType(AuthType authType){
		this.authType = authType;
	}
	
    public void closeSearchConnections()
    		throws SearchException {
    	
		// The null check plus clearing conn means a second call does nothing instead of closing
		// the same connection again.
		if (conn != null) {
			conn.close();
			conn = null;
		}
    }
    
    public void searchDone(boolean done) {
    	searchDone = done;
    }
    
    public boolean isSearchDone() {
    	return searchDone;
    }
    
    public void setPageSize(int pageSize) {
    	this.pageSize = pageSize;
    }
		
	public abstract Search narrow(Filter filter) throws SearchException;
	public abstract LDAPEntryIterator listEntries() throws SearchException;
	public abstract Search createCopy() throws SearchException;
		
}

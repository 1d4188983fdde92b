/*
 * Turns a list of entry DNs into a search for the matching users and groups. listEntries binds
 * with the stored connection settings and reads each DN's username attribute. For each entry
 * config it builds an OR filter with one clause per username found, and ANDs the optional extra
 * filter onto both. It then closes the connection, narrows copies of the all-user and all-group
 * searches with those filters, and lists both through a CompositeSearch. The DN list, both configs
 * and both all-searches are dereferenced without null checks, so they must be set before
 * listEntries.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.breeze.sync.SyncServiceSupport;
import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.Operator;
import com.lanvadex.ldap.client.search.filter.SingleClause;

import java.net.SocketException;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

public class DNSearch extends BaseSearch {

    private static final Logger logger = Logger.getLogger(DNSearch.class);

	protected Collection dnList = null;
	protected LDAPEntryConfig userConfig = null;
	protected LDAPEntryConfig groupConfig = null;
	protected Search allUserSearch = null;
	protected Search allGroupSearch = null;
	/**
	 * Extra condition joined with AND onto both built filters; narrow sets it on the new search it
	 * returns.
	 */
	protected Filter filter = null;

	public DNSearch(BaseSearch baseSearch){
		super(baseSearch);
	}
	
	public void setDNList(Collection dnList){
		this.dnList = dnList;
	}
	
	public void setUserConfig(LDAPEntryConfig userConfig){
		this.userConfig = userConfig;
	}
	
	public void setGroupConfig(LDAPEntryConfig groupConfig){
		this.groupConfig = groupConfig;
	}
	
	public void setAllUserSearch(Search allUserSearch){
		this.allUserSearch = allUserSearch;
	}
	
	public void setAllGroupSearch(Search allGroupSearch){
		this.allGroupSearch = allGroupSearch;
	}
	
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public LDAPEntryIterator listEntries()
			throws SearchException {
		
		try {
            closeSearchConnections();
            

			Filter userFilter = new Filter();
			Filter groupFilter = new Filter();
			// Each username found goes into both filters under the attribute name of each config;
			// e.g. with names uid and cn and a DN whose username is u1, the user filter gets
			// uid=u1 and the group filter cn=u1.
			String userUsernameAttr 	= userConfig.getValue(LDAPUser.USERNAME_KEY);
			String groupUsernameAttr 	= groupConfig.getValue(LDAPGroup.USERNAME_KEY);
			
			userFilter.setOperator(Operator.OR);
			groupFilter.setOperator(Operator.OR);
			
			conn  =  new LDAPConnection(	ldapURL,
											userDN,
											password,
											authType);
			conn.bind();
								
			String username = null;
			Iterator<String> it = dnList.iterator();
			while (it.hasNext()) {
				try {
					// A DN whose lookup fails or has no username is printed and skipped, so the
					// rest of the list still adds clauses.
					username = getUsernameFromDN(conn, it.next());
					if (username != null) {
						userFilter.addClause(new SingleClause(userUsernameAttr + "=" + username));
						groupFilter.addClause(new SingleClause(groupUsernameAttr + "=" + username));
					}
				}
				catch (SearchException sx){
					sx.printStackTrace();
				}
			}
			
			if (filter != null) {
				userFilter = userFilter.appendFilter(filter, Operator.AND);
				groupFilter = groupFilter.appendFilter(filter, Operator.AND);
			}
			
			// The connection is needed only to read usernames, so it is closed before the
			// sub-searches are built and listed.
			conn.close();
			
			// Copies are narrowed so the stored all-user and all-group searches keep their
			// filters, since BaseEntrySearch.narrow changes the object it is called on.
			Search newUserSearch  = allUserSearch.createCopy().narrow(userFilter);
			Search newGroupSearch = allGroupSearch.createCopy().narrow(groupFilter);
			
			CompositeSearch res = new CompositeSearch();
			res.addSubsearch(newGroupSearch);
			res.addSubsearch(newUserSearch);
			// No comparator is set, so the composite drains the last added child first and user
			// entries come before group entries.
			return res.listEntries();
		}
		catch (LDAPConnectionException lcex) {
		    // A connection failure stops the sync service before the error is rethrown with the
		    // connection attached.
		    SyncServiceSupport.stopSync(lcex);
            throw new SearchException("Error connecting to LDAP server", lcex, conn);
        }	
	}
		
	public Search narrow(Filter f) throws SearchException {
        // Builds a new DNSearch with the same inputs through the factory and sets the given filter
        // on it, so this search is unchanged and any earlier filter is replaced, not combined.
        DNSearch s = (DNSearch)SearchFactory.createDNSearch(this, dnList, userConfig, groupConfig, allUserSearch, allGroupSearch);
        s.setFilter(f);
        return s;
    }
	
	private String getUsernameFromDN(LDAPConnection conn, String dn) throws SearchException {
		
		try {
			DirContext ctx = conn.getContext();

			Attributes attrs = ctx.getAttributes(dn);
			
			// The user attribute is checked before the group attribute, so a DN with both yields
			// the user value; a DN with neither throws a SearchException.
			Attribute userUsernameAttr =  attrs.get(userConfig.getValue(LDAPUser.USERNAME_KEY));
			Attribute groupUsernameAttr =  attrs.get(groupConfig.getValue(LDAPGroup.USERNAME_KEY));
			if ( userUsernameAttr  != null ) {
				return (String)userUsernameAttr.get();
			} 
			if ( groupUsernameAttr != null ) {
				return (String)groupUsernameAttr.get();
			}
			else {
				throw new SearchException("Username has not defined for DN:" + dn);
			}
		}
		catch (NamingException nex) {
			// Only communication or socket failures stop the sync; other naming errors just become
			// a SearchException.
			if (nex instanceof CommunicationException || nex.getRootCause() instanceof SocketException) {
		    	SyncServiceSupport.stopSync(nex);
		    }
			throw new SearchException( "Error retrieving entry username for DN:" + dn, nex, null);
		}
	}
	
	public Search createCopy() throws SearchException {
		// Shallow copy: the DN list, configs, all-searches and filter are shared, not copied, and
		// pageSize and searchDone start at their defaults.
		DNSearch s = new DNSearch(this);
		s.setDNList(dnList);
		s.setUserConfig(userConfig);
		s.setGroupConfig(groupConfig);
		s.setAllUserSearch(allUserSearch);
		s.setAllGroupSearch(allGroupSearch);
		s.setFilter(filter);
		return s;
	}
}

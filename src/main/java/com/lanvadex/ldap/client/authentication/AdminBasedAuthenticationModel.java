/*
 * Authenticates an LDAP user in two steps: a configured search, narrowed by an escaped username
 * filter, finds candidate entries, and the password is then tried as a bind of the configured auth
 * type against each entry's DN in turn. The first entry that binds is the answer, and its DN is
 * returned. The setters must supply the search, entry config, auth type and URL before
 * authenticate is called, since authenticate dereferences the search and config directly. The conn
 * field is shared state holding the last connection tried.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchException;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.lanvadex.ldap.client.search.filter.SingleClause;

class AdminBasedAuthenticationModel implements AuthenticationModel {

    protected Search allUserSearch = null;
    protected LDAPEntryConfig entryConfig = null;
    protected AuthType authType = AuthType.AUTH_SIMPLE;
    protected String ldapURL = "";

    //connection used for the most recent user bind attempt
    protected LDAPConnection conn = null;

    public void setSearch(Search search){
        allUserSearch = search;
    }

    public void setEntryConfig(LDAPEntryConfig entryConfig){
        this.entryConfig = entryConfig;
    }

    public void setAuthType(AuthType authType){
        this.authType = authType;
    }

    public void setLdapURL(String ldapURL){
           this.ldapURL = ldapURL;
    }

    public String authenticate(String username, String password) throws AuthenticationException{
        try{
            //construct a new filter
            Filter usernameFilter = new Filter();

            // The attribute name comes from the entry config's username key; e.g. if it maps to
            // uid, username jo*e gives the clause uid=jo\2ae, which matches only that literal
            // name.
            usernameFilter.addClause(new SingleClause(entryConfig.getValue(LDAPUser.USERNAME_KEY) + "=" + escapeFilterValue(username)));

            //now get all users that matches the usernameFilter
            Search s = allUserSearch.createCopy().narrow(usernameFilter);
            boolean flag = false;
            String res = "";
            LDAPEntryIterator itr = s.listEntries();
            // Stops at the first successful bind; a failed bind moves on to the next matching
            // entry, so when several entries match, the earliest one that accepts the password
            // wins.
            while(itr.hasNext() && (!flag)){
                LDAPUser user = (LDAPUser) itr.next();
                try{
                    //try to create a connection using the user's dn
                    conn = new LDAPConnection(ldapURL, user.getDn(), password, authType);
                    conn.bind();
                    //if we made it this far, we are good!
                    res = user.getDn();
                    flag = true;
                }catch (LDAPConnectionException lcex){
                    lcex.printStackTrace();
                    flag = false;
                }finally{
                    // Each connection is closed right after its bind attempt, whether it succeeded
                    // or not, so only the DN is kept.
                    conn.close();
                }
            }
            // Both no matching entry and a rejected password on every match end up here, with the
            // same not-found message.
            if(!flag){
                //we could not find any user to bind to
                throw new AuthenticationException("User " + username + " not found");
            }

            return res;
        }catch(SearchException se){
            //the search for the given username failed
            if (conn != null) {
                // A search failure closes any connection left from an earlier attempt before
                // reporting a generic failure.
                conn.close();
            }
            throw new AuthenticationException("Unable to authenticate user " + username);
        }
    }

    //escape characters that have special meaning in an LDAP filter value
    private static String escapeFilterValue(String value){
        // Null passes through unchanged; otherwise backslash, asterisk, parentheses and NUL each
        // become a backslash and their two hex digits, so they lose their filter meaning.
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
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

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("Admin Based Authentication:\n");
        sb.append("\tLDAPEntry config:" + entryConfig + "\n");
        sb.append("\tUser search: " + allUserSearch + "\n");
        sb.append("\tAuth Type: " + authType + "\n");
        sb.append("\tLDAP URL" + ldapURL + "\n");
        return sb.toString();
    }

}

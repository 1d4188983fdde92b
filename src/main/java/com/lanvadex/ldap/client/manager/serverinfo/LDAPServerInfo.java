/*
 * Holds three values read from a directory server's root attributes: the default naming context,
 * the naming context list and the supported control IDs. A caller passes an Attributes set to
 * retrieveData. It clears earlier results through reset and then fills each field from the
 * matching attribute. The getters and toString read whatever the last call left, and a missing
 * attribute keeps the reset default of an empty string or an empty list.
 */
package com.lanvadex.ldap.client.manager.serverinfo;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.log4j.Logger;

public class LDAPServerInfo {

    private static final Logger logger = Logger.getLogger(LDAPServerInfo.class);

	/**
	 * Replaced by a new ArrayList on every reset, so a list a caller got from a getter earlier is
	 * not changed by a later retrieveData.
	 */
	protected Collection namingContextList;
    protected String defaultNamingContext = "";
	protected Collection supportedControlsIDList;
	
	public static final  String DEFAULT_NAMING_CONTEXT = "defaultNamingContext";
	public static final  String NAMING_CONTEXTS = "namingContexts";
	public static final  String SUPPORTED_CONTROL_ID = "supportedControl";
	
	public LDAPServerInfo() {
		super();
		reset();
	}

	public String getDefaultNamingContext() {
		return defaultNamingContext;
	}

	public Collection getNamingContextList() {
		return namingContextList;
	}

	public Collection getSupportedControlsIDList() {
		return supportedControlsIDList;
	}

	public void retrieveData(Attributes attrs) 
		throws LDAPServerInfoException {
		
		try {
			// Clearing first keeps values from an earlier call out of this one; if an exception is
			// thrown partway, the fields keep only what was filled before the failure.
			reset();
			
	     	Attribute defaultNamingContextAttr = attrs.get(DEFAULT_NAMING_CONTEXT);
	 		if (defaultNamingContextAttr != null) {
				defaultNamingContext = (String)defaultNamingContextAttr.get();
			}
	 
	 		Attribute namingContextListAttr = attrs.get(NAMING_CONTEXTS);
	 		if (namingContextListAttr != null) {
	 			// A failure while reading the naming contexts is printed and swallowed, so the
	 			// method goes on to read the controls and the list keeps the entries read so far.
	 			try {
	 				NamingEnumeration ne = namingContextListAttr.getAll();
	 				while (ne.hasMore()) {
	 					Object val = ne.next();
	 					// Null values are skipped here, while the control loop below turns every
	 					// value into a string by concatenation, so a null control value would
	 					// become "null".
	 					if (val != null) {
	 						namingContextList.add("" + val);
	 					}
	 				}
	 			}
	 			catch (NamingException nex) {
					nex.printStackTrace();
				}
	 		}
	 		
			Attribute controlList = attrs.get(SUPPORTED_CONTROL_ID);
			if (controlList != null) {
				NamingEnumeration ne = controlList.getAll();
				while (ne.hasMore()) {
					supportedControlsIDList.add("" + ne.next());
				}
			}
		}
		catch (NamingException nex) {
			// Only naming failures outside the inner try reach here, that is, from reading the
			// default context or the control list.
			throw new LDAPServerInfoException("Unable to retrieve LDAP server info", nex);
		}
	
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("Server Info:\n");
		str.append("	Default naming context:" + defaultNamingContext + "\n");
		str.append("	Naming Contexts:" + namingContextList + "\n"); 
		str.append("	Supported Controls:" + supportedControlsIDList + "\n");
		return str.toString();
	}
	
	private void reset(){
        defaultNamingContext = "";
		namingContextList = new ArrayList();
		supportedControlsIDList = new ArrayList();
	}
}

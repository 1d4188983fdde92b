/*
 * Holds one user's identity, a map of named fields from which the first and last names are read,
 * and an optional password to assign. getPrincipalID wraps the inherited ID in a UserID, and
 * toString prints the inherited text followed by each field and the two names.
 */
package com.lanvadex.breeze.sync.model;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TargetUser extends TargetPrincipal {
    private static final Logger logger = LogManager.getLogger(TargetUser.class);

	private static final String FIELD_FIRSTNAME = "first-name";
	private static final String FIELD_LASTNAME = "last-name";

	/**
	 * The name getters read the keys "first-name" and "last-name"; any other key is only printed
	 * by toString.
	 */
	private Map<String, String> allFields;
	/** if this is non-null, the user account with this PrincipalID should get this password */
	private String newPassword = null;
	
	public TargetUser(String id, boolean isExternal, Map<String, String> fields) {
		super(id, isExternal);
		this.allFields = fields;
	}

	public String getFirstname() {
		if (getAllFields()==null) return null;
		return getAllFields().get(FIELD_FIRSTNAME);
	}
	public String getLastname() {
		if (getAllFields()==null) return null;
		return getAllFields().get(FIELD_LASTNAME);
	}

	public Map<String, String> getAllFields() { return emptyIfNull(allFields); }

	/**
	 * Builds a new UserID from the inherited ID on every call.
	 */
	@Override
	public PrincipalID getPrincipalID() { return new UserID(getID()); }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(super.toString());
		b.append("\n AllFields:");
		Map<String, String> m = getAllFields();
		if (m == null) b.append(" null");
		else {
			// Each entry is printed on its own line, in the map's own iteration order.
			for (Iterator<String> iter = m.keySet().iterator(); iter.hasNext(); ) {
				String k = iter.next();
				b.append("\n    " + k + ": " + m.get(k));
			}
		}					
		b.append("\n Firstname: "+getFirstname());					
		b.append("\n Lastname: "+getLastname());					
		return b.toString();
	}
	
	public String getNewPassword() { return newPassword; }
	public void setNewPassword(String password) {
		this.newPassword = password;
	}
}

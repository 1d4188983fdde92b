package com.adobe.connect.idp;

/** The user's details read from an identity provider's profile response. */
public class IDPUserProfile {
    private String firstName, lastName, email, groupType, idpSource;
    private int expiresIn;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getGroupType() { return groupType; }
    public void setGroupType(String groupType) { this.groupType = groupType; }
    /** The provider behind a federating one, e.g. the social sign-in used. */
    public String getIDPSource() { return idpSource; }
    public void setIDPSource(String idpSource) { this.idpSource = idpSource; }
    /** Lifetime of the access token in seconds, 0 when not given. */
    public int getExpiresIn() { return expiresIn; }
    public void setExpiresIn(int expiresIn) { this.expiresIn = expiresIn; }
}

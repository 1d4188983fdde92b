/*
 * Mutable holder for one participant's details. Apart from the part type, each value is kept as a
 * String, including flag-like values such as Hold, Mute, Connected and ListenOnly and the
 * numeric-sounding ListenLevel and VoiceLevel, so callers parse them themselves. Each field has a
 * getter and a setter with no validation, so any value, null included, is stored as given.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public class PiaPartInfo{

    /**
     * The only field typed as an enum rather than a String; its setter is the setANI overload
     * below.
     */
    private PiaOptions.PiaPartType PartType;
    private String ANI;
    private String CallerPIN;
	private String Company;
    private String Connected;
    private String Email;
	private String FirstName;
	private String Hold;
	private String LastName;
    private String ListenLevel;
    private String ListenOnly;
    private String LineID;
    private String Mute;
    private String PartID;
    private String Phone;
    private String SubConfID;
    private String VoiceLevel
    ;
	public PiaOptions.PiaPartType getPartType() {
		return PartType;
	}
	/**
	 * This overload is chosen by the argument type: passing a PiaPartType stores it in PartType,
	 * which getPartType returns, and leaves ANI unchanged.
	 */
	public void setANI(PiaOptions.PiaPartType partInfo) {
		this.PartType = partInfo;
	}
	public String getANI() {
		return ANI;
	}
	/**
	 * The String overload is the one that sets ANI.
	 */
	public void setANI(String aNI) {
		ANI = aNI;
	}
	public String getCallerPIN() {
		return CallerPIN;
	}
	public void setCallerPIN(String callerPIN) {
		CallerPIN = callerPIN;
	}
	public String getLineID() {
		return LineID;
	}
	public void setLineID(String lineID) {
		LineID = lineID;
	}
	public String getCompany() {
		return Company;
	}
	public void setCompany(String company) {
		Company = company;
	}
	public String getConnected() {
		return Connected;
	}
	public void setConnected(String connected) {
		Connected = connected;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getFirstName() {
		return FirstName;
	}
	public void setFirstName(String firstName) {
		FirstName = firstName;
	}
	public String getHold() {
		return Hold;
	}
	public void setHold(String hold) {
		Hold = hold;
	}
	public String getLastName() {
		return LastName;
	}
	public void setLastName(String lastName) {
		LastName = lastName;
	}
	public String getListenLevel() {
		return ListenLevel;
	}
	public void setListenLevel(String listenLevel) {
		ListenLevel = listenLevel;
	}
	public String getListenOnly() {
		return ListenOnly;
	}
	public void setListenOnly(String listenOnly) {
		ListenOnly = listenOnly;
	}
	public String getMute() {
		return Mute;
	}
	public void setMute(String mute) {
		Mute = mute;
	}
	public String getPartID() {
		return PartID;
	}
	public void setPartID(String partID) {
		PartID = partID;
	}
	public String getPhone() {
		return Phone;
	}
	public void setPhone(String phone) {
		Phone = phone;
	}
	public String getSubConfID() {
		return SubConfID;
	}
	public void setSubConfID(String subConfID) {
		SubConfID = subConfID;
	}
	public String getVoiceLevel() {
		return VoiceLevel;
	}
	public void setVoiceLevel(String voiceLevel) {
		VoiceLevel = voiceLevel;
	}

	
}

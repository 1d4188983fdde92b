/*
 * Models one telephony participant as the conference bridge reports it: a local id, the
 * bridge-side bambooId, call-state flags and subconference placement. It can also convert itself
 * into a TelephonyUserInfo for a given conference. Equality and hashing rest on bambooId when both
 * sides have one, and fall back to object identity otherwise.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class ArkadinParticipant {

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
	 * synchronized on itself.
	 */
	private static final DateFormat timeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private String id;
	private String bambooId;
	private String confRef;
	private String name;
	private String phoneNumber;
	private Date connectionDate;
	private boolean muted;
	private boolean held;
	private boolean inSubConference;
	private TelephonyUserInfo.UserType type = TelephonyUserInfo.UserType.PARTICIPANT;
	private String subconferenceId;

	private boolean speaking;

	private String MFDigits;

	private String token;
	private boolean hidden;

	public ArkadinParticipant() {
		this(null);
	}

	public ArkadinParticipant(String bambooId) {
		this.bambooId = bambooId;
		// The local id is a fresh random UUID; the no-argument constructor reaches here with a
		// null bambooId.
		id = UUID.randomUUID().toString();
	}

	public ArkadinParticipant(String confRef, String id, String bambooId, String name, String phoneNumber, boolean muted, boolean held,
			String connectionDate, String subconferenceId) {
		super();
		this.confRef = confRef;
		this.id = id;
		// A null or empty id is replaced by a random UUID, so id is never null or empty after this
		// constructor.
		if (id == null || id.isEmpty())
			this.id = UUID.randomUUID().toString();
		this.bambooId = bambooId;
		this.name = name;
		this.phoneNumber = phoneNumber;
		this.muted = muted;
		this.held = held;
		try {
			synchronized (timeFormatter) {
				// Expects the dd/MM/yyyy HH:mm:ss pattern; on a ParseException the error is
				// dropped and connectionDate stays null.
				this.connectionDate = timeFormatter.parse(connectionDate);
			}
		} catch (ParseException e) {
		}
		// Assigned directly, not through setSubconferenceId, so a null id is accepted here;
		// "0" means the main conference.
		this.subconferenceId = subconferenceId;
		// With "3" inSubConference is true; with "0" or null it is false.
		this.inSubConference = subconferenceId != null && !subconferenceId.equals("0");
	}

	public String getConfRef() {
		return confRef;
	}

	public String getBambooId() {
		return bambooId;
	}

	public void setBambooId(String bambooId) {
		this.bambooId = bambooId;
	}

	public Date getConnectionDate() {
		return connectionDate;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean isHeld() {
		return held;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setHeld(boolean held) {
		this.held = held;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isInSubConference() {
		return inSubConference;
	}

	public String getSubconferenceId() {
		return subconferenceId;
	}

	public void setSubconferenceId(String subconferenceId) {
		// subconferenceId must not be null, because equals is called on it before the field is
		// assigned.
		inSubConference = !subconferenceId.equals("0");
		this.subconferenceId = subconferenceId;
	}

	public TelephonyUserInfo.UserType getType() {
		return type;
	}

	public void setType(TelephonyUserInfo.UserType type) {
		this.type = type;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public void setSpeaking(boolean speaking) {
		this.speaking = speaking;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMFDigits() {
		return MFDigits;
	}

	public void setMFDigits(String mFDigits) {
		MFDigits = mFDigits;
	}

	public TelephonyUserInfo getTelephonyUserInfo(String adobeConferenceId) {
		// Keeps the text after the first underscore, so "abc_42" gives "42". With no underscore
		// indexOf returns -1, so the whole id is kept.
		String profileId = adobeConferenceId.substring(adobeConferenceId.indexOf("_") + 1);
		// The user id joins this participant's local id and the profile part, giving "<id>_42" for
		// the example above.
		TelephonyUserInfo telephonyUserInfo = new TelephonyUserInfo(getId() + "_" + profileId, getName(), null, null, type, false, false);
		telephonyUserInfo.setUserType(getType());
		// Mute and hold are passed as the strings "true" or "false".
		telephonyUserInfo.setOption(UserOption.MUTE, Boolean.toString(isMuted()));
		telephonyUserInfo.setOption(UserOption.HOLD, Boolean.toString(isHeld()));
		// subconferenceId must be set before this call, since equals is called on it just below.
		String subConfId = getSubconferenceId();
		// "0" stands for the main conference
		if (subConfId.equals("0"))
			subConfId = adobeConferenceId;
		telephonyUserInfo.setSubconferenceId(subConfId);
		telephonyUserInfo.setSpeaking(isSpeaking());
		telephonyUserInfo.setTelephonyToken(getToken());
		return telephonyUserInfo;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public String toString() {
		return name + "<" + bambooId + ">";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj instanceof ArkadinParticipant) {
			ArkadinParticipant arkadinParticipant = (ArkadinParticipant) obj;
			// Two participants with the same non-null bambooId are equal even when their local ids
			// differ. If either bambooId is null, only the same instance is equal.
			if (getBambooId() != null && arkadinParticipant.getBambooId() != null && getBambooId().equals(arkadinParticipant.getBambooId())) {
				isEquals = true;
			} else {
				isEquals = super.equals(obj);
			}
		}
		return isEquals;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal bambooIds give equal hashes, and without a bambooId the identity
		// hash is used. Calling setBambooId while the object sits in a hash-based collection
		// changes its hash.
		return bambooId != null ? bambooId.hashCode() : super.hashCode();
	}
}

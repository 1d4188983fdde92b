/*
 * Holds the in-memory state of one conference: identifiers, status flags, recording and conference
 * state, and two participant lists, one for visible and one for hidden participants. The
 * two-argument constructor sets only reference and PIN, so id, registered and both state fields
 * stay null. The long constructor fills everything except maxSubConferences and conferenceState.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinParticipantList;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceRecordingState;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceState;

public final class ArkadinConference {

	private String id;

	/**
	 * Both lists are created eagerly, so getParticipants and getHiddenParticipants do not return
	 * null unless setHiddenParticipants is given null. The getters return the held list itself, so
	 * callers change this conference's list in place.
	 */
	private ArkadinParticipantList participants = new ArkadinParticipantList();
	private ArkadinParticipantList hiddenParticipants = new ArkadinParticipantList();

	private String pinCode;

	private String reference;

	/**
	 * Boxed, so it stays null after the two-argument constructor until setRegistered is called.
	 * Because setRegistered takes a primitive, it is never null again after that call.
	 */
	private Boolean registered;

	private boolean dialOutAllowed;
	private boolean alive;
	/**
	 * Neither constructor sets this, so it stays 0 until setMaxSubConferences is called.
	 */
	private int maxSubConferences;

	private boolean locked;
	private boolean QAndA;

	private boolean talkIndicator;

	private ConferenceState conferenceState;

	private ConferenceRecordingState conferenceRecordingState;

	public ArkadinConference(String reference, String pinCode) {
		super();
		this.reference = reference;
		this.pinCode = pinCode;
		talkIndicator = false;
	}

	public ArkadinConference(String id, String reference, String pinCode, Boolean registered, ConferenceRecordingState conferenceRecordingState,
			boolean locked, boolean QAndA, boolean dialOutAllowed, boolean alive) {
		super();
		this.id = id;
		this.reference = reference;
		this.pinCode = pinCode;
		this.registered = registered;
		this.conferenceRecordingState = conferenceRecordingState;
		this.locked = locked;
		this.QAndA = QAndA;
		this.dialOutAllowed = dialOutAllowed;
		this.alive = alive;
		talkIndicator = false;
	}

	public String getId() {
		return id;
	}

	public ArkadinParticipantList getParticipants() {
		return participants;
	}

	public String getPINCode() {
		return pinCode;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * Can return null while registered is still unset, and a caller that unboxes it then gets a
	 * NullPointerException.
	 */
	public Boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean value) {
		registered = value;
	}

	public int getMaxSubConferences() {
		return maxSubConferences;
	}

	public void setMaxSubConferences(int maxSubConferences) {
		this.maxSubConferences = maxSubConferences;
	}

	public boolean isDialOutAllowed() {
		return dialOutAllowed;
	}

	public void setDialOutAllowed(boolean dialOutAllowed) {
		this.dialOutAllowed = dialOutAllowed;
	}

	public ConferenceState getConferenceState() {
		return conferenceState;
	}

	public void setConferenceState(ConferenceState conferenceState) {
		this.conferenceState = conferenceState;
	}

	public ConferenceRecordingState getConferenceRecordingState() {
		return conferenceRecordingState;
	}

	public void setConferenceRecordingState(ConferenceRecordingState conferenceRecordingState) {
		this.conferenceRecordingState = conferenceRecordingState;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isQAndA() {
		return QAndA;
	}

	public void setQAndA(boolean qAndA) {
		QAndA = qAndA;
	}

	public boolean getTalkIndicator() {
		return talkIndicator;
	}

	public void setTalkIndicator(boolean value) {
		talkIndicator = value;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public ArkadinParticipantList getHiddenParticipants() {
		return hiddenParticipants;
	}

	/**
	 * Stores the given list reference rather than copying its entries, so later changes made
	 * through the caller's list show up here.
	 */
	public void setHiddenParticipants(ArkadinParticipantList hiddenParticipants) {
		this.hiddenParticipants = hiddenParticipants;
	}

	@Override
	public String toString() {
		// Prints the reference followed by the id in angle brackets; a reference "R1" with no id
		// yet gives "R1<null>".
		return reference + "<" + id + ">";
	}
}

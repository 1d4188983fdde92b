/*
 * Tracks a conference together with a participant count and the time this holder was created. The
 * conference and time are fixed; the count can be updated through setNbParticipants.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo.bean;

import java.util.Date;

public class ConferenceAndTimeAndParticipantCount {

	private ArkadinConference conference;
	private Date date = new Date();
	private int nbParticipants;

	public ArkadinConference getConference() {
		return conference;
	}

	public Date getDate() {
		return date;
	}

	public int getNbParticipants() {
		return nbParticipants;
	}

	public void setNbParticipants(int nbParticipants) {
		this.nbParticipants = nbParticipants;
	}

	public ConferenceAndTimeAndParticipantCount(ArkadinConference conference, int nbParticipants) {
		super();
		this.conference = conference;
		this.nbParticipants = nbParticipants;
	}
}

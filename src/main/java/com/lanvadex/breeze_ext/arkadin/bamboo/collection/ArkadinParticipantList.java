package com.lanvadex.breeze_ext.arkadin.bamboo.collection;

import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The participants of a conference. Thread safe; iteration runs over a snapshot.
 */
public class ArkadinParticipantList implements Iterable<ArkadinParticipant> {
	private final List<ArkadinParticipant> participants = new ArrayList<ArkadinParticipant>();

	/** Finds a participant by its local id (the one given to the telephony host). */
	public synchronized ArkadinParticipant get(String id) {
		for (ArkadinParticipant participant : participants) {
			if (participant.getId().equals(id)) {
				return participant;
			}
		}
		return null;
	}

	/** Finds the stored entry equal to the participant (same Bamboo id). */
	public synchronized ArkadinParticipant get(ArkadinParticipant participant) {
		int i = participants.indexOf(participant);
		return i < 0 ? null : participants.get(i);
	}

	public synchronized ArkadinParticipant getByBambooId(String bambooId) {
		for (ArkadinParticipant participant : participants) {
			if (bambooId != null && bambooId.equals(participant.getBambooId())) {
				return participant;
			}
		}
		return null;
	}

	/** Adds the participant, replacing the entry with the same Bamboo id. */
	public synchronized void addOrUpdate(ArkadinParticipant participant) {
		participants.remove(participant);
		participants.add(participant);
	}

	public synchronized void remove(ArkadinParticipant participant) {
		participants.remove(participant);
	}

	public synchronized int size() {
		return participants.size();
	}

	/** The participants as seen by the given telephony host conference id. */
	public synchronized List<TelephonyUserInfo> toTelephonyUserInfos(String conferenceId) {
		List<TelephonyUserInfo> infos = new ArrayList<TelephonyUserInfo>();
		for (ArkadinParticipant participant : participants) {
			infos.add(participant.getTelephonyUserInfo(conferenceId));
		}
		return infos;
	}

	@Override
	public synchronized Iterator<ArkadinParticipant> iterator() {
		return new ArrayList<ArkadinParticipant>(participants).iterator();
	}
}

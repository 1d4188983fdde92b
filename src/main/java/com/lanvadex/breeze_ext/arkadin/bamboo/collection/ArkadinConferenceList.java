package com.lanvadex.breeze_ext.arkadin.bamboo.collection;

import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The subscribed conferences. Thread safe with one lock, the list itself, for all actions; iteration
 * runs over a snapshot, so entries may be removed while iterating.
 */
public class ArkadinConferenceList implements Iterable<ArkadinConference> {
	private final List<ArkadinConference> conferences = new ArrayList<ArkadinConference>();

	/** Finds a conference by its Arkadin reference. */
	public synchronized ArkadinConference get(String reference) {
		for (ArkadinConference conference : conferences) {
			if (conference.getReference().equals(reference)) {
				return conference;
			}
		}
		return null;
	}

	/** Finds a conference by the id Bamboo gave it. */
	public synchronized ArkadinConference getById(String id) {
		for (ArkadinConference conference : conferences) {
			if (id != null && id.equals(conference.getId())) {
				return conference;
			}
		}
		return null;
	}

	/** Adds the conference, replacing one with the same reference. */
	public synchronized void addOrUpdate(ArkadinConference conference) {
		remove(conference);
		conferences.add(conference);
	}

	/** Removes the conference with the same reference. */
	public synchronized void remove(ArkadinConference conference) {
		conferences.remove(get(conference.getReference()));
	}

	public synchronized int size() {
		return conferences.size();
	}

	public synchronized void clear() {
		conferences.clear();
	}

	@Override
	public synchronized Iterator<ArkadinConference> iterator() {
		return new ArrayList<ArkadinConference>(conferences).iterator();
	}
}

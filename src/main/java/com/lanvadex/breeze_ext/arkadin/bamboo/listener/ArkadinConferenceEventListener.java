package com.lanvadex.breeze_ext.arkadin.bamboo.listener;

import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;

/**
 * Listener for events raised by ArkadinBridge-class.
 * 
 * 
 */
public interface ArkadinConferenceEventListener {
	/**
	 * Defines the method to handle events.
	 * 
	 * @param conference Affected conference.
	 */
	public abstract void handleEvent(ArkadinConference conference);
}

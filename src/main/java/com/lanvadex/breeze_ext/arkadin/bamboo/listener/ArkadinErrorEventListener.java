package com.lanvadex.breeze_ext.arkadin.bamboo.listener;

import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;

/**
 * Listener for events raised by ArkadinBridge-class.
 * 
 * 
 */
public interface ArkadinErrorEventListener {
	/**
	 * Defines the method to handle events.
	 * 
	 * @param conference Owner of the participant.
	 * @param participant Affected participant.
	 * @param argument Argument as optional parameter.
	 * @param message Error Message.
	 */
	public abstract void handleEvent(ArkadinConference conference, ArkadinParticipant participant, Object argument, String message);
}

package com.lanvadex.breeze_ext.arkadin.bamboo.listener;

/**
 * Listener for events raised by ArkadinBridge-class.
 * 
 * 
 */
public interface ArkadinBridgeEventListener {
	/**
	 * Defines the method to handle events.
	 * 
	 * 
	 */
	public abstract void handleEvent();
}

/*
 * Callback through which PiaEvents hands each event message string to a listener.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public interface PiaEventsListenerInterface {
	public void onPiaEvent(String msg);
}

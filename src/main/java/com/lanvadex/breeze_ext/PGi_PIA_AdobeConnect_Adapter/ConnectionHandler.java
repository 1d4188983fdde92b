package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;

import java.io.IOException;
import java.util.Map;

class ConnectionHandler {
	protected Connector connector = null;
	protected PGiLogger logger;
	public PGi_PIA_Adapter adapter;
	/** Unique identifier used to identify this handler instance */
	public String id;

	protected boolean isUtility = false;

	/**
	 * Instantiate a new connection handler
	 * 
	 * @param moId     id for this MO
	 * @param cb       callback object for sending notifications
	 * @param myExtint reference to the parent adaptor
	 */
	ConnectionHandler(String moId, TelephonyCallback cb, PGi_PIA_Adapter myExtint) {
		adapter = myExtint;
		// Uses the adapter's static logger, not one from myExtint.
		logger = PGi_PIA_Adapter.logger;
		id = moId;

		try {
			// On failure connector stays null; cleanup checks for that before closing.
			connector = new Connector(adapter);
		} catch (Exception e) {
			// if we can't instantiate connector, we can't do anything useful
			logger.error("ConnectionHandler instantiation error.", e);
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Come here during adaptor shutdown and close the socket
	 * 
	 * @throws IOException
	 */
	public void cleanup() throws IOException {
		// close the connecting socket
		if (connector != null && connector.sock != null) {
			logger.debug("ConnectionHandler cleanup.");          
			// Closes only the socket; the connector and this handler remain.
			connector.sock.closeSocket();
		}
	}

	public String toString() {
		return "Connection_" + id;
	}

	/**
	 * Method to notify connection of a new conference callback
	 * 
	 * @param moid
	 * @param confContext
	 * @param accessCode
	 * @param teleProfile
	 * @throws Exception
	 */
	protected void addConference(String moid, String confContext, String accessCode, Map<String, String> teleProfile) throws Exception {
		PGi_PIA_Adapter.logger.debug("Adding a conference session:" + moid + ":" + teleProfile);
		// Registers a fresh ConferenceInfo keyed by moid; teleProfile appears only in the log.
		adapter.piaClient._telephonyConferences.put(moid, new ConferenceInfo(moid));
	}
}

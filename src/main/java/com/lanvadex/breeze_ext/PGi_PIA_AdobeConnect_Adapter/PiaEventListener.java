/*
 * Logs the construction of the listener and each event message it receives at debug level; apart
 * from logging, onPiaEvent does nothing with the message.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import org.apache.logging.log4j.LogManager;

public class PiaEventListener implements PiaEventsListenerInterface {


	  private PGiLogger logger;

	  public PiaEventListener(PiaEvents events,HttpClient httpClient ){
	    // The logger is named after PiaClientClass, so its output shares that class's log
	    // category.
	    logger = new PGiLogger(LogManager.getLogger(PiaClientClass.class.getName()),"PGi PIA v1.0.0.0",httpClient);
	    logger.debug("PiaEventListener initialized: " + events.toString());
	  }

	  @Override
	  public void onPiaEvent(String msg) {
	    logger.debug("PiaEventListener onPiaEvent called: " + msg);
	  }
	}

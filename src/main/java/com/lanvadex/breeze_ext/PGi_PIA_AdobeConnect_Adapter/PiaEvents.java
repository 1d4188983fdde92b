/*
 * Holds a single event listener and forwards each event message string to it, logging the call at
 * debug level. addPiaListener must run before piaEvent, because the listener field starts out
 * null. Of the constructor's arguments, only the HTTP client is used, to build the logger.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;

public class PiaEvents {

	  private PiaEventsListenerInterface piaListener;
	  private final PGiLogger logger;

	  public PiaEvents(ConcurrentHashMap<String, JsonObject> events,HttpClient httpClient, String PiaPassCode, String LoginPassCode, String subId,
  	        String FirstName, String LastName, String Company, String Email, String OrderID, PiaClientClass pia)
	  {
		  logger = new PGiLogger(
			        LogManager.getLogger(PiaClientClass.class.getName()),
			        "PGi PIA v1.0.0.0",httpClient);
		  logger.debug("PiaEvents initialized.");  
	  }

	 
	  /**
	   * A second call replaces the earlier listener, since only one reference is kept; passing
	   * null throws a NullPointerException from toString.
	   */
	  public void addPiaListener(PiaEventsListenerInterface listener){
	    this.piaListener = listener;
	    logger.debug("PiaEvents listener added: " + listener.toString());
	  }

	  
	  public PiaEventsListenerInterface getPiaListener(){
	    return piaListener;
	  }

	  
	  /**
	   * If no listener was added, the call on the null field throws a NullPointerException, which
	   * the catch logs instead of passing it to the caller.
	   */
	  public void piaEvent(String msg){
	    try {
	    	logger.debug("PiaEvents piaEvent called: " + msg);
	        this.piaListener.onPiaEvent(msg);
	    } catch (Exception e) {
	        logger.error(e.getMessage());
	    }
	  }
	 
	}

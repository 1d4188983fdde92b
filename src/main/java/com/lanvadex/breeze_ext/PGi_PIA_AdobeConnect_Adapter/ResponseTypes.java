/*
 * Holds three enums that map PIA poll message types, result codes and dial-out answer errors to
 * fixed codes.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public class ResponseTypes {	

    
    /**
     * Lowercase constants map to mixed-case strings; for example, confunlinked.getResponseCode()
     * returns "ConfUnLinked".
     */
    public static enum PiaPollMsgType {
    	talker("Talker"),
    	watchlost("WatchLost"),   	
    	partinfo("PartInfo"),
    	confinfo("ConfInfo"),
    	confstate("ConfState"),    	
    	conflinked("ConfLinked"),
    	confunlinked("ConfUnLinked"),
    	conflink("ConfLink"),
    	confunlink("ConfUnLink");
    	    
    	    private final String responseCode;

    	    private PiaPollMsgType (String responseCode) { this.responseCode = responseCode; }

    	    public String getResponseCode() { return responseCode; }
    	  }
    /**
     * Null is -1, Success is 0 and the remaining codes run from 1 to 18; this enum has no
     * getResponseCode accessor.
     */
    public static enum PiaResultCodeType {
      Null(-1),
      Success(0),
      PollAgain(1),
      Timeout(2),
      BackOfficeTimeoutError(3),
      InvalidSID(4),
      InvlaidCredentials(5),
      InvalidConfID(6),
      InvalidPartID(7),
      ConfDoesNotExist(8),
      PartOptionAlreadySet(9),
      DialoutFailBlocked(10),
      DialoutFailError(11),
      DialoutFailHangup(12),
      DialoutFailNoDigits(13),
      DialoutFailIntlNotAllowed(14),
      SubscribeFailMaxSessions(15),
      WatchFailMaxWatches(16),
      UnsupportedRequest(17),
      ErrorPGIBackOffice(18),
      ;

    private final Integer responseCode;

    private PiaResultCodeType (Integer responseCode) { this.responseCode = responseCode; }
  }
    /**
     * NoError is 0 and each answer error has its own code, from 1 to 3.
     */
    public static enum PiaDialoutAnswerError {
        NoError(0),
        Unknown(1),
        Hangup(2),
        NoDigits(3),
        ;

      private final Integer responseCode;

      private PiaDialoutAnswerError (Integer responseCode) { this.responseCode = responseCode; }

      public Integer getResponseCode() { return responseCode; }
    }
   
	
}

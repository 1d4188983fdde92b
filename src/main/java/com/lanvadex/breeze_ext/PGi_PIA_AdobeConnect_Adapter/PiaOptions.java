/*
 * Groups four enums that each map a named option to a fixed boxed Integer code, read through
 * getResponseCode.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

public class PiaOptions{
	
	/**
	 * For example, Moderator.getResponseCode() returns 1.
	 */
	public static enum PiaPartType {
    	Normal(0),
        Moderator(1),
        ListenOnly(2);
    	
    	
    	    private final Integer responseCode;

    	    private PiaPartType (Integer responseCode) { this.responseCode = responseCode; }

    	    public Integer getResponseCode() { return responseCode; }
    	    	  	
    }
	
	/**
	 * Null maps to -1, so a real participant option always has a code from 0 to 10.
	 */
	public static enum PiaPartOption {
	      Null(-1),
	      Hold(0),
	      UnHold(1),
	      ListenTickDown(2),
	      ListenTickUp(3),
	      ListenOnlyOff(4),	      
	      ListenOnlyOn(5),
	      Mute(6),
	      UnMute(7),	      
	      VoiceTickDown(8),
	      VoiceTickUp(9),
	      HoldWithMusic(10);	      
	      
	    private final Integer responseCode;

	    private PiaPartOption (Integer responseCode) { this.responseCode = responseCode; }

	    public Integer getResponseCode() { return responseCode; }
	  }
	
	/**
	 * Two invite types, with codes 0 and 1.
	 */
	public static enum PiaDialOutInviteType {
	      Normal(0),
	      InvitePart(1),
	      ;

	    private final Integer responseCode;

	    private PiaDialOutInviteType (Integer responseCode) { this.responseCode = responseCode; }

	    public Integer getResponseCode() { return responseCode; }
	  }
	
	/**
	 * Null is -1; the conference options run from Lock at 0 to TalkerNotifyOff at 7.
	 */
	public static enum PiaConfOption {
	      Null(-1),
	      Lock(0),
	      UnLock(1),
	      MusicOn(2),
	      MusicOff(3),
	      Mute(4),	      
	      UnMute(5),
	      TalkerNotifyOn(6),
	      TalkerNotifyOff(7),	      
	      ;

	    private final Integer responseCode;

	    private PiaConfOption (Integer responseCode) { this.responseCode = responseCode; }

	    public Integer getResponseCode() { return responseCode; }
	  }

}

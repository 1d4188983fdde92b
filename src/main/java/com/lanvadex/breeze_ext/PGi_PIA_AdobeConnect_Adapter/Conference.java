package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Conferences represent a scheduled meeting of participants
 */
public class Conference {

	String confId;
	private Date startTime;
	ConferenceInfo confInfo;
	/**
	 * Starts empty; setUserList replaces the reference rather than copying.
	 */
	List<TelephonyUserInfo> users = new ArrayList<>();
	Map<String, String> telephonyProf;

	private final PGiLogger logger;
	/**
	 * Maps phone number to ring start time in UTC. A concurrent map allows updates from several
	 * threads, but setRingingUsers can swap in any map.
	 */
	private Map<String, Long> currentlyRinging = new ConcurrentHashMap<String, Long>();
	private String recordingFileName;

	
	/**
	 * Atomic so the active state is visible across threads; the other flags are plain fields.
	 */
	private AtomicBoolean isActive = new AtomicBoolean(false);

	private boolean isMature = false;
	private boolean isTalkerPending;
	private boolean recordingStarted = false;
	/**
	 * Stays 0 until setLastSentTalkerMsgTime is called.
	 */
	private long lastTalkerTime;

	/**
	 * confId and the ConferenceInfo id both come from moid. The start time is taken at
	 * construction and the logger comes from h.
	 */
	protected Conference(ConnectionHandler h, String moid, String confContext,
			String accessCode, ConnectionHandler parent,
			Map<String, String> teleProfile) throws AdaptorException {
		this.confId = moid;
		startTime = new Date();
		confInfo = new ConferenceInfo(moid);
		confInfo.setConferenceId(moid);
		telephonyProf = teleProfile;
		logger = h.logger;
	}
	
	public String getRecordingFileName() {
		return recordingFileName;
	}

	public void setRecordingFileName(String recordingFileName) {
		this.recordingFileName = recordingFileName;
	}

	public boolean isMature() {
		return isMature;
	}

	public void setMature(boolean mature) {
		isMature = mature;
	}

	public Map<String, String> getTeleProfile() {
		return telephonyProf;
	}

	public boolean isActive() {
		return isActive.get();
	}

	public void setActive(boolean active) {
		this.isActive.set(active);
	}

	public void setTeleProfile(Map<String, String> teleProfile) {
		this.telephonyProf = teleProfile;
	}

	/**
	 * Retrieves whether there's a pending talker message to be sent
	 */
	protected boolean isTalkerMessagePending() {
		return isTalkerPending;
	}

	/**
	 * Retrieves UTC timestamp of last talker message sent
	 */
	protected long getLastSentTalkerMsgTime() {
		return lastTalkerTime;
	}

	// Returns the start time of the conference
	/**
	 * Returns the start time of the conference
	 */
	protected Date getStartTime() {
		return startTime;
	}

	/**
	 * Returns whether the conference is currently being recorded
	 */
	protected boolean isRecording() {
		return recordingStarted;
	}

	/**
	 * Marks every user in the conference as not speaking
	 * 
	 * @throws Exception
	 */
	void resetSpeakers() throws Exception {
		// Only clears the speaking flag; users remain in the list.
		for (TelephonyUserInfo telephonyUserInfo : users) {
			telephonyUserInfo.setSpeaking(false);
		}
		logger.debug(" resetSpeakers(): updated speakers (empty list) for conference " + confId);
	}

	/**
	 * Toggles whether conference has a pending talker message
	 * 
	 * @param state
	 */
	protected void setTalkerMessagePending(boolean state) {
		isTalkerPending = state;
	}

	/**
	 * Sets UTC time of last talker message sent
	 * 
	 * @param sentTime
	 */
	protected void setLastSentTalkerMsgTime(long sentTime) {
		lastTalkerTime = sentTime;
	}

	/**
	 * Updates the current recording state of conference
	 */
	protected void startRecording() {
		logger.debug("Conference: " + confId + " is now recording.");
		this.recordingStarted = true;
	}

	/**
	 * Updates the current recording state of conference
	 */
	protected void stopRecording() {
		logger.debug("Conference: " + confId + " has stopped recording.");
		this.recordingStarted = false;
	}

	/**
	 * Returns the current conference information
	 */
	public ConferenceInfo getConfInfo() {
		return confInfo;
	}

	/**
	 * Updates the conference information the adaptor is aware of
	 * 
	 * @param conInfo Updated conference information
	 */
	public void setConfInfo(ConferenceInfo conInfo) {
		this.confInfo = conInfo;
	}

	/**
	 * Returns the current list of telephony users in the conference
	 */
	public List<TelephonyUserInfo> getUserList() {
		// Returns the live list, so changes made by callers affect this conference.
		return users;
	}

	/**
	 * Updates the current list of telephony users in the conference
	 * 
	 * @param userList Updated list of telephony users
	 */
	public void setUserList(List<TelephonyUserInfo> userList) {
		users = userList;
	}

	/**
	 * Returns the mapping between user phone numbers and their ringstart time (UTC)
	 * 
	 * @return Phone number to ring start time map
	 */
	public Map<String, Long> getRingingUsers() {
		// Returns the live map, not a copy.
		return this.currentlyRinging;
	}

	/**
	 * Updates the mapping between user phone numbers and their ring start time
	 * (UTC)
	 * 
	 * @param ringingInfo
	 */
	public void setRingingUsers(Map<String, Long> ringingInfo) {
		this.currentlyRinging = ringingInfo;
	}
}

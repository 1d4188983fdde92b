package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AdaptorField;
import com.adobe.connectpro.telephony.adaptor.AdaptorField.InMeetingDisplayLevel;
import com.adobe.connectpro.telephony.adaptor.AdaptorField.UIType;
import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.DialInStep;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.NumberType;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo.UserType;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter.PiaOptions.PiaConfOption;
import com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter.PiaOptions.PiaPartOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Adobe Adapter for PGi Premiere Global Services conferencing.
 */
public class PGi_PIA_Adapter implements TelephonyAdaptor {
	public Constants constantsClass;
	protected static PGiLogger logger;
	protected ConnectionHandler _connectionHandler = null;
	protected PiaClientClass piaClient;
	private Globals globalsClass;
	/**
	 * The number initAdaptor takes from the settings' more-info URL. initConferenceSession and
	 * validateTelephonyProfile start each call from it and keep that call's number and codes in
	 * their own variables.
	 */
	private String phone = "";
	private TelephonyCallback telephonyCallback;
	String xtelpremiereconfnum = "";
	String xtelpremiereuvconfnum = "";
	
	private AtomicLong downloadId = new AtomicLong(0);
	
	public PGi_PIA_Adapter() throws ClassNotFoundException {
		this.constantsClass = new Constants();
		this.globalsClass = new Globals(false);
	}
	
	
	/**
	 * Called by ACS when the adapter starts up. Initializes the adapter by setting ACS <br>
	 * parameters for the adapter and instantiating the Client and HttpClient.
	 * 
	 *  @param tcallback     Telephony Callback from ACS. 
	 *  @param params        Connection properties from ACS.
	 *  @param adapterId     TelephonyAdaptorRegistration module id. Used primarily for logging.
	 *  
	 *  @throws AdaptorException
	 */
	@Override
	public void initAdaptor(TelephonyCallback tcallback,
			Map<String, String> params, String adapterId) throws AdaptorException {
			
		try {
		
			globalsClass.propertiesMap = params;
			
			// Every setting is looked up under the whichClass prefix. A missing key keeps the
			// default already held in Globals.
			globalsClass.host = params.containsKey(globalsClass.whichClass + "PREMIERE_HOST") ? params.get(globalsClass.whichClass + "PREMIERE_HOST") : globalsClass.host;
			globalsClass.port = params.containsKey(globalsClass.whichClass + "PREMIERE_PORT") ? Integer.parseInt(params.get(globalsClass.whichClass + "PREMIERE_PORT")) : globalsClass.port;
			globalsClass.webId = params.containsKey(globalsClass.whichClass + "PREMIERE_WEB_ID") ? params.get(globalsClass.whichClass + "PREMIERE_WEB_ID") : globalsClass.webId;
			globalsClass.moreInfoURL = params.containsKey(globalsClass.whichClass + "PREMIERE_MORE_INFO_URL") ? (params.get(globalsClass.whichClass + "PREMIERE_MORE_INFO_URL") == null ? "" : params.get(globalsClass.whichClass + "PREMIERE_MORE_INFO_URL")).trim() : globalsClass.moreInfoURL;
			globalsClass.webPassword = params.containsKey(globalsClass.whichClass + "PREMIERE_PASSWORD") ? params.get(globalsClass.whichClass + "PREMIERE_PASSWORD") : globalsClass.webPassword;
	
			globalsClass.adaptorInstanceId = adapterId;
			// The prefix is appended to, not replaced, so each further init call adds another
			// "[adapterId]".
			globalsClass.DEBUG_PREFIX = globalsClass.DEBUG_PREFIX +"[" + adapterId + "]";
			
			globalsClass.subId = params.containsKey(globalsClass.whichClass + "PREMIERE_SUBID") ? params.get(globalsClass.whichClass + "PREMIERE_SUBID").toString() : globalsClass.subId;
			globalsClass.subPW = params.containsKey(globalsClass.whichClass + "PREMIERE_SUBPW") ? params.get(globalsClass.whichClass + "PREMIERE_SUBPW").toString() : globalsClass.subPW;
			
			globalsClass.allowUnresolvedIPofPGiEndPoint = params.containsKey(globalsClass.whichClass + "ALLOW_UNRESOLVED_PGI_ENDPOINT_IP") ? Boolean.parseBoolean(params.get(globalsClass.whichClass + "ALLOW_UNRESOLVED_PGI_ENDPOINT_IP")) : globalsClass.allowUnresolvedIPofPGiEndPoint;
			globalsClass.isProxyEnabled = params.containsKey(globalsClass.whichClass + "ENABLE_PROXY") ? Boolean.parseBoolean(params.get(globalsClass.whichClass + "ENABLE_PROXY")) : globalsClass.isProxyEnabled;
		
			if (globalsClass.isProxyEnabled && params.containsKey(globalsClass.whichClass + "PROXY_HOST")) {
				globalsClass.proxyHost = params.get(globalsClass.whichClass + "PROXY_HOST");
				// PROXY_PORT is read only when PROXY_HOST is present, and then it must be a
				// decimal integer. Otherwise parseInt throws and initAdaptor fails with that error.
				globalsClass.proxyPort = Integer.parseInt(params.get(globalsClass.whichClass + "PROXY_PORT"));
			}

			globalsClass.downloadURL = params.containsKey(globalsClass.whichClass + "PREMIERE_DOWNLOAD_URL") ? params.get(globalsClass.whichClass + "PREMIERE_DOWNLOAD_URL") : globalsClass.downloadURL;
			globalsClass.downloadLogin = params.containsKey(globalsClass.whichClass + "PREMIERE_DOWNLOAD_LOGIN") ? params.get(globalsClass.whichClass + "PREMIERE_DOWNLOAD_LOGIN") : globalsClass.downloadLogin;
			globalsClass.downloadPassword = params.containsKey(globalsClass.whichClass + "PREMIERE_DOWNLOAD_PASSWORD") ? params.get(globalsClass.whichClass + "PREMIERE_DOWNLOAD_PASSWORD") : globalsClass.downloadPassword;
			globalsClass.webSocket = params.containsKey(globalsClass.whichClass + "PREMIERE_WEBSOCKET") ? params.get(globalsClass.whichClass + "PREMIERE_WEBSOCKET") : globalsClass.webSocket;
			
			globalsClass.uvNumberCountryCode = params.containsKey(globalsClass.whichClass + "PREMIERE_UV_COUNTRY_CODE") ? params.get(globalsClass.whichClass + "PREMIERE_UV_COUNTRY_CODE") : globalsClass.uvNumberCountryCode;
			globalsClass.uvNumberType = params.containsKey(globalsClass.whichClass + "PREMIERE_UV_NUMBER_TYPE") ? params.get(globalsClass.whichClass + "PREMIERE_UV_NUMBER_TYPE") : globalsClass.uvNumberType;	
			globalsClass.countryCodes = params.containsKey(globalsClass.whichClass + "PREMIERE_DISPLAY_COUNTRY_CODES") ? params.get(globalsClass.whichClass + "PREMIERE_DISPLAY_COUNTRY_CODES").split(",") : globalsClass.countryCodes;
			globalsClass.numberTypes = params.containsKey(globalsClass.whichClass + "PREMIERE_DISPLAY_NUMBER_TYPES") ? params.get(globalsClass.whichClass + "PREMIERE_DISPLAY_NUMBER_TYPES").split(",") : globalsClass.numberTypes;
			globalsClass.dialoutType = params.containsKey(globalsClass.whichClass + "PREMIERE_DIALOUTTYPE") ? params.get(globalsClass.whichClass + "PREMIERE_DIALOUTTYPE") : globalsClass.dialoutType;
			
			// Everything after the first "num=" is kept, so "a=1&num=123&b=2" gives "123&b=2". A
			// missing key or a value without "num=" leaves phone empty.
			final String phoneNumber = params.get(globalsClass.whichClass + "PREMIERE_MORE_INFO_URL") != null ? params.get(globalsClass.whichClass + "PREMIERE_MORE_INFO_URL") : "";
			phone = phoneNumber.contains("num=") ? phoneNumber.substring(phoneNumber.indexOf("num=")).replace("num=", "") : "";
			
			telephonyCallback = tcallback;
			piaClient = new PiaClientClass(ClientCredentialType.Client, null, tcallback, globalsClass);
		
			// logger is static, so every adapter instance logs through the logger created by the
			// most recent init.
			PGi_PIA_Adapter.logger = new PGiLogger(LogManager.getLogger(PiaClientClass.class.getName()), "PGi PIA v1.0.7.9 ", piaClient.httpClient);

			logger.log(Level.INFO, PiaClientClass.class.getName());
			
			logger.info("PIA Adobe Adapter v1.0.7.9 ");
		}
		catch (Exception ex) {
			
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR, "Init Adapter error.", ex);
		}
	}
	
	/**
	 * Called when adapter receives uncommon types of input. Only logs the parameters.
	 * 
	 * @param params 		HTTP request parameters from ACS.
	 *  
	 *  @return {@link String}
	 */
	@Override
	public String adaptorCallback(Map<String, String[]> params) {
		params.forEach((k,v) -> logger.info("adaptor Callback: " + k + " : " + v)); 
		return null;
	}
	
	/**
	 * Called by ACS to start the download of a specified recording to App server.
	 * 
	 * @param   downloadURLs  Array of download URLs to process.
	 * @param   headers       Array of headers
	 * @param   downloadPath 
	 * 
	 * @return  Stringified long {@link String}
	 */
	@Override
	public String addPendingAudioDownload(String[] downloadURLs, String[] headers, String downloadPath) {
		// Ids wrap at one billion, so they stay in 0..999999999. The 1,000,000,000th call returns
		// 0 again.
		final long dlID = downloadId.addAndGet(1) % 1000000000L;
		logger.info("Beginning addPendingAudioDownload.");
		
		 // The download runs on its own thread, so the id is returned before any transfer starts.
		 // A failure to start is only logged and never reaches ACS.
		 new Thread() {
	            @Override
	            public void run() {
	            	try {
	            		Download download = new Download(dlID, downloadPath, headers, downloadURLs);
	    				new DownloadRetrieve(download, globalsClass, piaClient);
	            	}
	            	catch(Exception ex) {
	            		logger.error("Error starting DownloadRetrieve.", ex);
	            	}
	            }
	        }.start();

		
		return String.valueOf(dlID);
	}
	
	/**
	 * Called by ACS.
	 * @param    sc
	 */
	public void connect(ConnectionHandler sc) {
		this._connectionHandler = sc;
	}
	
	/**
	 * Removes the entries for the given confId from the collections.
	 * 
	 * @param    confId  The ID of the conference that needs to be destroyed.
	 */
	@Override
	public void destroyConferenceSession(String confId) {
		try {
			logger.info("destroy conference session called: " + confId);
			// Both collections are keyed by confId, so one remove call per map clears the
			// conference.
			piaClient._telephonyConferences.remove(confId);
			piaClient._telephonyUsers.remove(confId);
		}
		catch (Exception ex) {
			
			logger.error("destroyConferenceSession error.", ex);
		}
	}
	
	/**
	 * Called by ACS to dial out to a specified phone number.
	 * 
	 * @param    confId  	           Unique Id for conference
	 * @param 	 phoneNumber       phone number to dial
	 * @param    userType          Participant or moderator
	 * @param 	 participantCode   Telephony user id of participant
	 * @param    applyConfOptions  whether to apply the conference settings to the dialout
	 * 
	 * @return  {@link String}
	 * @throws AdaptorException
	 */
	@Override
	public String dialOut(String confId, String phoneNumber, TelephonyUserInfo.UserType userType, String participantCode, boolean applyConfOptions) throws AdaptorException {
		String participantId = dialOut(confId, phoneNumber, userType, participantCode);
		return participantId;
	}
	
	/**
	 * Dials out to a specified phone number.
	 * 
	 * @param    confId  	           Unique Id for conference
	 * @param 	 phoneNumber       phone number to dial
	 * @param    userType          Participant or moderator
	 * @param 	 participantCode   Telephony user id of participant
	 * 
	 * @return  {@link String}
	 * @throws AdaptorException when PGi answers the dial-out with an error code
	 */
	public String dialOut(String confId, String phoneNumber, UserType userType, String participantCode) throws AdaptorException {
		
		Integer callDirection;
		Integer role;
		JsonObject result = new JsonObject();
		
		// dialoutType must hold a decimal integer. This parse sits outside the try, so a
		// NumberFormatException reaches the caller.
		callDirection = Integer.valueOf(globalsClass.dialoutType);
		
		// Only MODERATOR maps to role 1. Every other user type is sent as role 0.
		switch(userType) {
			case MODERATOR:
				role = 1;
				break;
			case PARTICIPANT:
				role = 0;
				break;
			default:
				role = 0;
				break;
		}
		
		String userId = null;
		
		try
		{	
			result = piaClient.dialOutAsync(confId, phoneNumber, callDirection, role, 120, phoneNumber, globalsClass.dialoutLanguage, "", participantCode, "", "", null, false).get();

			// ResultCode "0" is success. Only "4" leads to a second dial-out attempt; any other
			// code throws at once.
			if(!"0".equals(result.get("ResultCode").toString())) {
				logger.error("Error dialing out, result code: " + result.toJson());
				if(!"4".equals(result.get("ResultCode").toString()))
				{
					throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
				}
				result = piaClient.dialOutAsync(confId, phoneNumber, callDirection, role, 120, phoneNumber, globalsClass.dialoutLanguage, "", participantCode, "", "", null, false).get();
			}
			
			logger.info("dialout jSONObject: " +  result.toString() );
			// Without a ParticipantId in the response nothing is recorded, and null is returned.
			if (result.containsKey("ParticipantId")) {
				userId = result.get("ParticipantId").toString();
				TelephonyUserInfo tui = new TelephonyUserInfo(confId);
				tui.setPhoneNumber(phoneNumber);
				tui.setTelephonyUserId(userId);
				
				// The per-conference list is the same object held in the map. Adding to it updates
				// the collection, and the put only stores it again.
				if (piaClient._telephonyUsers.containsKey(confId)) {
					Boolean userAdded = false;
					ArrayList<TelephonyUserInfo> users = piaClient._telephonyUsers.get(confId);
					users.add(tui);
					
					for (TelephonyUserInfo u : users)
						if (u.getTelephonyUserId().equals(tui.getTelephonyUserId()))
							userAdded = true;
					if (userAdded) {
						logger.info("Dialout telephony users existing list.");
						piaClient._telephonyUsers.put(confId, users);
					}
					// When a list already exists, the method returns from here. The new-list
					// branch falls through to the return at the end.
					return userId;
				} else {
					ArrayList<TelephonyUserInfo> users = new ArrayList<>();
					users.add(tui);
					piaClient._telephonyUsers.put(confId, users);
					logger.info("Dialout telephony users new list.");
				}
			}
		} catch(AdaptorException e) {
			throw e;
		} catch(Exception e) {
			logger.error("DialOut error.", e);
		}
		return userId;	
	}
	
	/**
	 * Ends a conference and removes it from the collections.
	 * 
	 * @param confId  ID of the conference ending
	 * @throws AdaptorException
	 */
	@Override
	public void endConference(String confId) throws AdaptorException {
	
		try { 
			logger.info("endConference: " +  confId);
			// The end request is not awaited, so the local collections are cleared whether or not
			// PGi ends the conference.
			piaClient.endConferenceAsync(confId);
			piaClient._telephonyConferences.remove(confId);
			piaClient._telephonyUsers.remove(confId);
		}
		catch (Exception ex) {
			logger.error("endConference error in cleaning up collections.", ex);
		}
	}
	
	/**
	 * Called by ACS, gets ConferenceInfo object from collection.
	 * @param    confId  	           Conference Id                  
	 * @return   {@link ConferenceInfo}
	 * @throws AdaptorException
	 */
	@Override
	public ConferenceInfo getConferenceInfo(String confId)
			throws AdaptorException {
		try {
			
			int iterations = 0;
			ConferenceInfo conf = piaClient._telephonyConferences.get(confId);
			
			// This waits at most 5 rounds of 1 second for another thread to register the
			// conference.
			while(!piaClient._telephonyConferences.containsKey(confId) && iterations < 5 ){
				logger.info("Sleeping while waiting for conference info.");
				Thread.sleep(1000);
				conf = piaClient._telephonyConferences.get(confId);
				iterations++;
			}
			// After the wait, an empty ConferenceInfo is created and stored so callers never get
			// null for an unknown id. Null is returned only when an exception is thrown.
			if (!piaClient._telephonyConferences.containsKey(confId)) {
				conf = new ConferenceInfo(confId);
				piaClient._telephonyConferences.putIfAbsent(confId, conf);
			}
	
			return conf;
		} 
		catch (Exception ex) {
			logger.error("GetConferenceInfo error.", ex);
			return null;
		}
	}
	
	/**
	 * Returns the sub-conference IDs as letters starting with "A".
	 * 
	 * @param  confId
	 * @param  maxId
	 * 
	 * @return List<String>
	 * @throws AdaptorException
	 */
	@Override
	public List<String> getSubConferenceIds(String confId, int maxId) throws AdaptorException {
		ArrayList<String> a = new ArrayList<String>();
		
		// This produces one capital letter per id, starting at 'A' (65). maxId 3 gives A, B, C,
		// and maxId 0 or less gives an empty list.
		for(byte i=0;i<maxId;i++) {
			char letter = (char)(65+i);
			a.add(Character.toString(letter));
		}
		return a;
	}
	
	
	
	/**
	 * Called by ACS to get the telephony fields needed by user to join the conference.
	 * 
	 * @return    List<AdaptorField> a list of adapter fields needed for ACS
	 * @throws AdaptorException
	 */
	@Override
	public List<AdaptorField> getTelephonyFieldInfo() throws AdaptorException {
		// The order of fields here is the order handed to ACS. The company URL field is added only
		// when moreInfoURLEnabled is set.
		ArrayList<AdaptorField> adaptorFields = new ArrayList<AdaptorField>();
		
		adaptorFields.add(createPremiereField("{x-tel-premiere-conference-id}", "x-tel-premiere-conference-id", false, UIType.HIDDEN, false, InMeetingDisplayLevel.NONE));
		adaptorFields.add(createPremiereField("{x-premiere-direct-phone}", "x-premiere-direct-phone", true, UIType.HIDDEN, false, InMeetingDisplayLevel.NONE));
		adaptorFields.add(createPremiereField("{x-premiere-direct-phone-key}", "x-premiere-direct-phone-key", false, UIType.HIDDEN, false, InMeetingDisplayLevel.NONE));
		adaptorFields.add(createPremiereField("{x-tel-premiere-conference-number}", "x-tel-premiere-conference-number", false, globalsClass.isEMEA ? UIType.TEXTAREA : UIType.TEXT, false, InMeetingDisplayLevel.PARTICIPANTS));
		adaptorFields.add(createPremiereField("{x-tel-premiere-uv-conference-number}", "x-tel-premiere-uv-conference-number", false, UIType.HIDDEN, false, InMeetingDisplayLevel.NONE ));
		adaptorFields.add(createPremiereField("{x-tel-premiere-participant-code}", "x-tel-premiere-participant-code", false, UIType.TEXT, false, InMeetingDisplayLevel.PARTICIPANTS));
		adaptorFields.add(createPremiereField("{x-tel-premiere-user-id}", "x-tel-premiere-user-id", true, UIType.TEXT, true,  InMeetingDisplayLevel.NONE));
		adaptorFields.add(createPremiereField("{x-tel-premiere-password}", "x-tel-premiere-password", true, UIType.PASSWORD, true,  InMeetingDisplayLevel.NONE));
		adaptorFields.add(createPremiereField("{x-tel-premiere-moderator-code}", "x-tel-premiere-moderator-code", true, UIType.TEXT, true, InMeetingDisplayLevel.HOSTS));
		adaptorFields.add(createPremiereField("{x-tel-premiere-sign-up-text-value}", "x-tel-premiere-sign-up-text", false, UIType.TEXT, false, InMeetingDisplayLevel.NONE));
		if (globalsClass.moreInfoURLEnabled) {
			adaptorFields.add(createPremiereField("{x-tel-premiere-company-url}", "x-tel-premiere-company-url", false, UIType.URL, false, InMeetingDisplayLevel.PARTICIPANTS));
		}
		return adaptorFields;
	}
	
	/**
	 * This returns the live per-conference list, or null when the conference is unknown.
	 */
	@Override
	public List<TelephonyUserInfo> getUserList(String confId)
			throws AdaptorException {
		return piaClient._telephonyUsers.get(confId);
	}
	
	/**
	 * Called by ACS to remove a user from the conference
	 * @param    confId  	   Conference Id              
	 * @param 	 partId        Participant Id
	 * @throws AdaptorException
	 */
	
	@Override
	public void hangUp(String confId, String partId) throws AdaptorException {
		
		logger.info("hangUp: " + confId + ":" + partId );
		// Adobe marks the user offline before the PGi hang-up request is sent.
		piaClient.userOfflineAdobe(confId, partId, telephonyCallback);
		piaClient.hangUpAsync(confId, partId);
	}
	
	/**
	 * Called by ACS to join  
	 * @param    params  	   Telephony profile parameters
	 * @return   {@link String} the conference id
	 * @throws AdaptorException
	 */
	@Override
	public String initConferenceSession(Map<String, String> params)
			throws AdaptorException {	
		// x-tel-premiere-company-url is offered only when moreInfoURLEnabled is set, so it may be
		// missing; then no number is taken from it.
		final String phoneNumber = params.get("x-tel-premiere-company-url") != null ? params.get("x-tel-premiere-company-url") : "";
		String phone = this.phone;
		
		// A value that still contains its own key name, such as
		// "{x-tel-premiere-conference-number}", is an unfilled placeholder and is treated as
		// unset.
		if (params.containsKey("x-tel-premiere-conference-number") && !"".equals(params.get("x-tel-premiere-conference-number").toString()) && !params.get("x-tel-premiere-conference-number").toString().contains("x-tel-premiere-conference-number")) {
			phone = params.get("x-tel-premiere-conference-number").toString();
			globalsClass.xtelpremiereconfnum = params.get("x-tel-premiere-conference-number").toString();
		}
		else if (params.containsKey("x-tel-premiere-uv-conference-number") && !"".equals(params.get("x-tel-premiere-uv-conference-number").toString()) && !params.get("x-tel-premiere-uv-conference-number").toString().contains("x-tel-premiere-uv-conference-number")) {
			phone = params.get("x-tel-premiere-uv-conference-number").toString();
			globalsClass.xtelpremiereconfnum = params.get("x-tel-premiere-uv-conference-number").toString();
		} else if ("".equals(phone) && phoneNumber.contains("num=") && (!params.containsKey("x-tel-premiere-conference-number") || "".equals(params.get("x-tel-premiere-conference-number").toString()) || !params.get("x-tel-premiere-conference-number").toString().contains("x-tel-premiere-conference-number"))) {
			phone =phoneNumber.substring(phoneNumber.indexOf("num=")).replace("num=", "");
			globalsClass.xtelpremiereconfnum = phoneNumber.substring(phoneNumber.indexOf("num=")).replace("num=", "");
		}
		
		if (params.containsKey("x-tel-premiere-uv-conference-number") && !"".equals(params.get("x-tel-premiere-uv-conference-number").toString()) && !params.get("x-tel-premiere-uv-conference-number").toString().contains("x-tel-premiere-uv-conference-number")) { 
			globalsClass.xtelpremiereuvconfnum = params.get("x-tel-premiere-uv-conference-number").toString();
		}
		
		String passCode = params.get("x-tel-premiere-moderator-code").toString();
		
		String conferenceId = null;
		try {
			
			// The websocket is opened before the lookup if an earlier session closed it.
			if (!piaClient._cws.isOpen()) {
				logger.info("initConference opening websocket.");
				piaClient._cws.connect();
			}
			
			JsonObject jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
			logger.info("findConferenceAsync response: " + jSONObject.toJson());
			
			if(!"0".equals(jSONObject.get("ResultCode").toString())) {

				logger.error("FindConference returned response code 4, invalid SID.");
				// Any code other than "4" throws, and the catch below turns that into a null
				// return. Code "4" gets a new session and one retry.
				if(!"4".equals(jSONObject.get("ResultCode").toString()))
					throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
				invalidSID();
				jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
				logger.info("findConferenceAsync response: " + jSONObject.toJson());
			}
			
			// Numbers returned by PGi replace those taken from params.
			if (jSONObject.containsKey("TollfreePhoneNumber")) {
				globalsClass.xtelpremiereconfnum= jSONObject.get("TollfreePhoneNumber").toString();
			}
			
			if (jSONObject.containsKey("TollPhoneNumber")) {
				globalsClass.xtelpremiereuvconfnum= jSONObject.get("TollPhoneNumber").toString();
			}
			// If ConferenceId is missing the exception is caught, and null is returned.
			conferenceId = jSONObject.get("ConferenceId").toString();
		} 
		catch (Exception ex) {
		logger.error("InitConferenceSession error.", ex);
		}
		return conferenceId;
	}
	
	/**
	 * Moves subconference participants back to main conference. 
	 * 
	 * @param  	confId            the conference id that requires the move.
	 * 
	 * @throws AdaptorException
	 */
	@Override
	public void moveAllToMainConference(String confId) throws AdaptorException {
		logger.info("moveAllToMainConference: " + confId);
		try {
			// A conference with no user list throws here, and the error is only logged.
			for (TelephonyUserInfo tui : piaClient._telephonyUsers.get(confId) ) {
				piaClient.moveToMainConfAsync(confId, tui.getTelephonyUserId()).get();
			}			
		} catch (Exception ex) {
			logger.error("Error in moveAllToMainConference.", ex);
		}
	}
	
	/**
	 * Called by ACS. If the conferenceId and subconferenceId are not the same, send the participant
	 * to the sub-conference. If the IDs are the same, send the participant to the main room. 
	 * 
	 * @param  confId  		      Conference Id to move the participant into.
	 * @param  partId             PartId The TelephonyUserId of the participant to move.
	 * @param  subConfId          The subconference Id of the conference to move the PartId to.
	 * 
	 * @throws AdaptorException
	 */
	@Override
	public void moveUserToSubConference(String confId, String partId, String subConfId) throws AdaptorException {
		logger.info("moveUserToSubConference: " + confId + ":" + partId + ":" + subConfId);
		try {
		ArrayList<TelephonyUserInfo> tuiArray = piaClient._telephonyUsers.get(confId);
		
			// An empty subConfId, or one equal to confId, means the main room.
			if (!confId.equals(subConfId) && !"".equals(subConfId)) {
				for (TelephonyUserInfo tui : piaClient._telephonyUsers.get(confId)) {
					if (tui.getTelephonyUserId().equals(partId)) {
						logger.info("moving user: "  + partId + " to subconf: " +  subConfId);
						tui.setSubconferenceId(subConfId);
						// Adobe is told about the new subconference before the PGi move is
						// requested.
						piaClient.updateUserInfoAdobe(confId, tui, telephonyCallback);
						piaClient.moveToSubConfAsync(confId, partId, subConfId).get();
						int idx = 0;
						
						// This finds the stored entry with the same telephony user id. If none is
						// found, idx equals size and nothing is replaced.
						for(TelephonyUserInfo u : tuiArray) {
							if (u != null && tui != null && tui.getTelephonyUserId().equals(u.getTelephonyUserId())) {
								break;
							}
							idx++;
						}
						
						if (idx < tuiArray.size())
							tuiArray.set(idx, tui);
						
						piaClient._telephonyUsers.put(confId, tuiArray);
						break;
					}	
				}
			} else {
				for (TelephonyUserInfo tui : piaClient._telephonyUsers.get(confId)) {
					logger.info("moveUserToMainConference pre: " + tui.getSubconferenceId());
					if (tui.getTelephonyUserId().equals(partId)) {
						logger.info("moveUserToMainConference: " + confId + ":" + partId + ":" + subConfId);
						tui.setSubconferenceId("");
						piaClient.updateUserInfoAdobe(confId, tui, telephonyCallback);
						piaClient.moveToMainConfAsync(confId, partId).get();
						int idx = 0;
						
						for(TelephonyUserInfo u : tuiArray) {
							if (u != null && tui != null && tui.getTelephonyUserId().equals(u.getTelephonyUserId())) {
								break;
							}
							idx++;
						}
						
						if (idx < tuiArray.size())
							tuiArray.set(idx, tui);
						
						piaClient._telephonyUsers.put(confId, tuiArray);						
						break;
					}	
				}
			}
			
		}catch (Exception ex) {
			logger.error("Error in moveUserToSubConference.", ex);
		}
	}
	
	/**
	 * Called by ACS to mute the whole conference. Based on current state, toggles mute of all.
	 * 
	 * @param  confId its conference id 
	 * 
	 * @throws AdaptorException
	 */
	@Override
	public void muteAll(String confId) throws AdaptorException {
		// Mute is a toggle driven by the cached muteState, not by a requested value. The cache and
		// the Adobe option change before the PIA request is sent.
		if(!Boolean.parseBoolean(((JsonObject)piaClient._conferences.get(confId).get("conferenceOptions")).get("muteState").toString())) {
			try {
				piaClient._telephonyConferences.get(confId).setConferenceOption(ConferenceOption.MUTE, "true");
				((JsonObject)piaClient._conferences.get(confId).get("conferenceOptions")).replace("muteState", true);
				piaClient.setConferenceOptionAsync(confId, 4).get();
			} catch (Exception ex) {
				logger.error("muteAll mute.", ex);
			}
		} else {
			try {
				piaClient._telephonyConferences.get(confId).setConferenceOption(ConferenceOption.MUTE, "false");
				((JsonObject)piaClient._conferences.get(confId).get("conferenceOptions")).replace("muteState", false);
				piaClient.setConferenceOptionAsync(confId, 5).get();
			} catch (Exception ex) {
				logger.error("muteAll unmute.", ex);
			}
			
		}
	}
	
	/**
	 * Called by ACS when the room is empty. Ends the conference.
	 * @param confId    Conference Id
	 */
	@Override
	public void onConnectRoomEmpty(String confId) {
		logger.info("OnConnectRoomEmpty: " + confId);
		piaClient.endConferenceAsync(confId);
	}
	
	
	/**
	 * Called by ACS when a user leaves. Only logs the event.
	 *
	 * @param  confId 
	 * @param  partId
	 */
	@Override
	public void onConnectUserLeft(String confId, String partId) {

		logger.info("onConnectUserLeft: " + confId + ":" + partId);
	}
	
	/**
	 * After restart, reconnects to a conference.    
	 * 
	 * @param  params
	 * @param  participantInfo
	 * 
	 * @throws         AdaptorException
	 * @return {@link String}				Reconnected conference session id.
	 */
	@Override
	public String reconnectConference(Map<String, String> params,
			List<TelephonyUserInfo> participantInfo)
			throws AdaptorException {
		// Values of keys containing "password" are masked in the log.
		params.forEach((k,v) -> logger.info("reconnectConference map k,v: " + k + "," + (k != null && k.contains("password") ? "****" : v)));
		reconnectConferenceSession(params.get("x-tel-premiere-conference-id"));
		// The id from params is returned even when reconnecting failed, because reconnect errors
		// are only logged.
		return params.get("x-tel-premiere-conference-id");
	}

	@Override
	public void setAnnouncementOption(String confId,
			AnnouncementOption announcementOption, String value) throws AdaptorException {
		logger.info("setAnnouncementOption: " + confId + ":" + announcementOption.name() + ":" + value);		
	}
	
	@Override
	public void setConferenceOption(String confId, ConferenceOption conferenceOption, String value) throws AdaptorException {
		logger.info("setConferenceOption: " + confId + ":" + conferenceOption.name() + ":" + value);
		
		try {

			switch(conferenceOption) {
			case TALKER_NOTIFY:
				if (Boolean.parseBoolean(value))
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.TalkerNotifyOn.getResponseCode()).get();
				else
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.TalkerNotifyOff.getResponseCode()).get();
				break;
			case LOCK:
				if (Boolean.parseBoolean(value))
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.Lock.getResponseCode()).get();
				else
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.UnLock.getResponseCode()).get();
				break;
			case MUSIC:
				// MUSIC and MUSIC_ON_HOLD both send MusicOn/MusicOff and do not wait for the
				// response, so errors from those requests are not seen here.
				if (Boolean.parseBoolean(value))
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.MusicOn.getResponseCode());
				else
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.MusicOff.getResponseCode());				
				break;
			case MUTE:
				if (Boolean.parseBoolean(value))
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.Mute.getResponseCode()).get();
				else
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.UnMute.getResponseCode()).get();
				break;
			case MUSIC_ON_HOLD:
				if (Boolean.parseBoolean(value))
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.MusicOn.getResponseCode());
				else
					piaClient.setConferenceOptionAsync(confId, PiaConfOption.MusicOff.getResponseCode());				
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			logger.error("Error in setConferenceOption.", ex);
		}
		
	}
	
	/**
	 * Sets a conference option by its PIA code, retrying once after an invalid SID.
	 * 
	 * @param  confId   Unique Id of the conference.
	 * @param  option   PIA conference option code.
	 * @return the JSON response as a {@link String}, or "{}" when the first request fails
	 */
	public String setConferenceOption(String confId, Integer option) {
		// Code "4" gets a new session and one retry. Any other nonzero code is returned as JSON
		// without a retry.
		JsonObject jSONObject = null;
		try {
			jSONObject = piaClient.setConferenceOptionAsync(confId, option).get();
			if(!"0".equals(jSONObject.get("ResultCode").toString())) {
				if(!"4".equals(jSONObject.get("ResultCode").toString())) {
					logger.error("Error setting conference option: " + option + " for confId: " + confId + ". Response: " + jSONObject.toJson());
					return jSONObject.toJson();
				}
				invalidSID();
				jSONObject = piaClient.setConferenceOptionAsync(confId, option).get();
			}
		} catch (Exception ex) {
			logger.error("SetConferenceOption errror" + (jSONObject != null ? ": " + jSONObject.toJson() : "."), ex);
		}
		return jSONObject != null ? jSONObject.toJson() : "{}";
	}
	
	/**
	 * Custom conference options are not supported; the call is only logged.
	 * 
	 * @param  confId 
	 * @param  name
	 * @param  value 
	 * 
	 * @throws AdaptorException
	 */
	@Override
	public void setCustomConferenceOption(String confId, String name, String value)
			throws AdaptorException {
		logger.info("setCustomConferenceOption: " + confId + ":" + name + ":" + value);		
	}
	
	/**
	 * Custom participant options are not supported; the call is only logged.
	 * 
	 * @param  confId     	    Conf Id 
	 * @param  partId		    Part Id 
	 * @param  name 			Name of setting
	 * @param  value 			Value of setting 
	 * @throws AdaptorException
	 */
	@Override
	public void setCustomUserOption(String confId, String partId, String name, String value)
			throws AdaptorException {
		logger.info("setCustomUserOption: " + confId + ":" + partId + ":" + name + ":" + value);		
	}
	
	/**
	 *   
     * @param   confId          Unique Id for conference
     * @param   partId          Participant Id                 
     * @param   userOption      changed option
     * @param   userOptionValue Value of the user option 
     * @throws  AdaptorException 
	 */
	@Override
	public void setUserOption(String confId, String partId, UserOption userOption, String userOptionValue)
			throws AdaptorException {
		logger.info("setUserOption: " + confId + ":" + partId + ":" + userOption.name() + ":" + userOptionValue);		
		try {
			switch (userOption) {
			case HOLD:
				if (Boolean.parseBoolean(userOptionValue))
					piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.Hold.getResponseCode()).get();
				else
					piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.UnHold.getResponseCode()).get();
				break;
			case MUTE:
				TelephonyUserInfo tui = null;
				
				if (Boolean.parseBoolean(userOptionValue)) {
					for (TelephonyUserInfo u : piaClient._telephonyUsers.get(confId)) {
						// Mute is sent only when the cached participant entry exists and is not
						// already muted. Unmute is sent only when it is muted, so repeated
						// requests do nothing.
						if (partId.equals(u.getTelephonyUserId()) && ((JsonObject)piaClient._conferences.get(confId).get("participants")).get(u.getTelephonyUserId()) != null && !Boolean.parseBoolean(((JsonObject)((JsonObject)piaClient._conferences.get(confId).get("participants")).get(u.getTelephonyUserId())).get("muteState").toString())) {
							u.setOption(UserOption.MUTE, "true");
							tui = u;
							piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.Mute.getResponseCode()).get();
							((JsonObject)((JsonObject)piaClient._conferences.get(confId).get("participants")).get(u.getTelephonyUserId())).put("muteState", true);
							break;
						}
					}
				}
				else {
					for (TelephonyUserInfo u : piaClient._telephonyUsers.get(confId)) {
						if (partId.equals(u.getTelephonyUserId()) && Boolean.parseBoolean(((JsonObject)((JsonObject)piaClient._conferences.get(confId).get("participants")).get(u.getTelephonyUserId())).get("muteState").toString())) {
							u.setOption(UserOption.MUTE, "false");
							tui = u;
							piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.UnMute.getResponseCode()).get();
							((JsonObject)((JsonObject)piaClient._conferences.get(confId).get("participants")).get(u.getTelephonyUserId())).put("muteState", false);
							break;
						}
					}
				}
				
				// Adobe is updated only when a mute change was actually sent.
				if (tui != null)
					piaClient.updateUserInfoAdobe(confId, tui, telephonyCallback);
				
				break;
			case MIC_LEVEL:
				// Only "LOW" and "HIGH" change the level. Any other value is ignored.
				switch (userOptionValue) {
					case "LOW":
						piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.VoiceTickDown.getResponseCode()).get();
						break;
					case "HIGH":
						piaClient.setParticipantOptionAsync(confId, partId, PiaPartOption.VoiceTickUp.getResponseCode()).get();
						break;
				}	
				
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			logger.error("Error in setUserOption.", ex);
		}
	} 
	
	
	/**
	 * The order is start, then read the conference info, then notify ACS with the current user
	 * list, which may be null.
	 */
	private void reconnectConferenceSession(final String confId) {
		final String uniqueConfId = confId;
		try {
			startConference(confId);
			ConferenceInfo conferenceInfo = getConferenceInfo(confId);
			telephonyCallback.conferenceReconnected(uniqueConfId, conferenceInfo,
					piaClient._telephonyUsers.get(confId));
		} catch (Exception ex) {
			
			logger.error("Error reconnecting conference.", ex);
		}
	}
	
	/**
	 * Watches and starts the conference, then turns talker notification on.
	 * 
	 * @throws AdaptorException
	 * @param  confId      Unique Id of the conference.
	 */
	public void startConference(String confId) throws AdaptorException {
		try {
		
			JsonObject jSONObject = piaClient.watchConferenceAsync(confId).get();

			// Without a watch response the conference is not started.
			if(jSONObject == null) {
				logger.error("Null response from watch on confId: " + confId);
				return;
			}
			
			// Code "4" gets a new session and one retry of the watch. The start below runs only
			// when the final watch code is "0".
			if("4".equals(jSONObject.get("ResultCode").toString())) { 
				invalidSID();
				jSONObject = piaClient.watchConferenceAsync(confId).get();
			}
			else if(!"0".equals(jSONObject.get("ResultCode").toString())) {
				logger.error("Watch Conference error in response code: " + jSONObject.toJson());
				
			}
			
			if (jSONObject.containsKey("ResultCode") && "0".equals(jSONObject.get("ResultCode").toString())) {
				jSONObject = piaClient.startConferenceAsync(confId).get();
					if(!"0".equals(jSONObject.get("ResultCode").toString()))
					{
						if(!"4".equals(jSONObject.get("ResultCode").toString()))
						{
							logger.error("Start Conference error in response code: " + jSONObject.toJson());
							return;
						}
						invalidSID();
						jSONObject = piaClient.startConferenceAsync(confId).get();
					}
				
				// Wait until the conference shows up in the collection before turning talker notify on,
				// at most 5 rounds of 1 second as getConferenceInfo waits. Only findConferenceAsync
				// adds it, so one that is not there by then is neither reported started nor marked
				// active.
				int iterations = 0;
				while (!piaClient._conferences.containsKey(confId) && iterations++ < 5){
					Thread.sleep(1000);
				};
				if (!piaClient._conferences.containsKey(confId)) {
					logger.error("Conference not in collection after start: " + confId);
					return;
				}

				// The option result comes back as a JSON string and is parsed again here. One
				// without a ResultCode, as after a failed request, is a non-fatal error too.
				jSONObject = (JsonObject)Jsoner.deserialize(setConferenceOption(confId, 6));
					if(!"0".equals(String.valueOf(jSONObject.get("ResultCode"))))
					{
						if("4".equals(String.valueOf(jSONObject.get("ResultCode"))))
						{
							invalidSID();
							jSONObject = piaClient.startConferenceAsync(confId).get();
						}
						else 
						{
							logger.error("Set Talker notify error in response code, non-fatal: " + jSONObject.get("ResultCode"));
						}
					}
				
				// Adobe is told the conference started before it is marked active in the local
				// collection.
				piaClient.conferenceStartedAdobe(confId, getConferenceInfo(confId), telephonyCallback);
				JsonObject c = piaClient._conferences.get(confId);
				logger.info("Start conf conf obj before put: " + c.toJson());  				
				c.put("active", true);
				logger.info("Start conf conf obj after put: " + c.toJson());  		
				piaClient.updateConfCollection(confId, c, null);
				logger.info("Start conf _conferences after put: " + piaClient._conferences.get(confId).toJson());
			}
			else
			{
				return;
			}
		} catch (Exception ex) {
			logger.error(ex.toString());			
		}
	}
	
	/**
	 * Starts a recording on the given conference.
	 * 
	 * @param  confId             Unique Id of the conference.
	 * @param  fileName           Name of the file to start recording to.
	 * 
	 * @throws AdaptorException
	 */
	@Override
	public void startRecording(String confId, String fileName) throws AdaptorException {
		JsonObject conference = piaClient._conferences.get(confId);
		if (conference != null) { 
			logger.info("startRecording conf: " + conference.toJson());
			JsonObject confOptions = (JsonObject)conference.get("conferenceOptions");
		try {
			// A recording already running is stopped first, with a 2 second pause before the new
			// one is started.
			if (confOptions != null && confOptions.containsKey("recordingState") && 
				Boolean.parseBoolean(confOptions.get("recordingState").toString())) {
				logger.info("Recording was already in progress, stopping it to restart");
				stopRecording(confId, StopRecordingCause.HOST_REQUEST);
				Thread.sleep(2000);
			}
			
			
				// Recordings are always requested in mp3.
				JsonObject jSONObject = piaClient.startRecordingAsync(piaClient.httpClient.getSubId(), piaClient.httpClient.getSubPw(), piaClient.httpClient.getWebId(), piaClient.httpClient.getWebPw(), fileName, "mp3", true, true, confId).get();
									
				if(!"0".equals(jSONObject.get("ResultCode").toString())) {

					if("4".equals(jSONObject.get("ResultCode").toString())) {

						invalidSID();
						jSONObject = piaClient.startRecordingAsync(piaClient.httpClient.getSubId(), piaClient.httpClient.getSubPw(), piaClient.httpClient.getWebId(), piaClient.httpClient.getWebPw(), fileName, "mp3", true, true, confId).get();
					}
					else {					
						logger.error("Error starting recording for confId: " + confId + ". Response: " + jSONObject.toJson());
						throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR, "Error starting recording for confId: " + confId);
					}
				}
				// No separator is added after downloadURL, so it must end with one. For example,
				// "base/", "w1" and "f" give "base/w1/f". An error code other than "4" has thrown
				// above, so Adobe is not told of a recording that did not start.
				piaClient.recordingStartedAdobe(confId,
						globalsClass.downloadURL + piaClient.httpClient.getWebId() + "/" + fileName, " ", telephonyCallback);
				 logger.info("Recording started: confId=" + confId + ", fileName=" + fileName);
	       		                  
	        } catch (Exception ex) {
	        	logger.fatal("Error while starting recording", ex);
	         
	            // Unlike most methods here, recording failures are rethrown to ACS as
	            // AdaptorException.
	            throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR, "Error while starting recording", ex);
	        }
		} else {
			logger.info("Conf does not exist in collection, returning from StartRecording");
		}
	}
	
	/**
	 * Stops an ongoing recording on the given conference.
	 * 
	 * @param confId            Unique Id of the conference.
	 * @param cause             The cause of recording stop i.e User request, conference end, no 
	 * participant exist in conference
	 * 
	 * @throws                  AdaptorException
	 */
	@Override
	public void stopRecording(String confId, StopRecordingCause cause) throws AdaptorException {
		JsonObject conference = piaClient._conferences.get(confId);
		if(conference == null) {
			logger.info("Conf does not exist in collection, returning from StopRecording");
			return;
		}
		JsonObject confOptions = (JsonObject)conference.get("conferenceOptions");
	        try {
	        	// A recording already marked stopped is only logged. The stop request is still
	        	// sent.
	        	if (confOptions != null && confOptions.containsKey("recordingState") && 
	        			!Boolean.parseBoolean(confOptions.get("recordingState").toString())) {
	    			logger.info("Recording already stopped.");
	        	}
	        	
	        	JsonObject jSONObject = piaClient.stopRecordingAsync(confId, true).get();
	        	
	        	if(!"0".equals(jSONObject.get("ResultCode").toString())) {
					if("4".equals(jSONObject.get("ResultCode").toString())) {
						invalidSID();
						jSONObject = piaClient.stopRecordingAsync(confId, true).get();
					}
					else {
						logger.error("Error stopping recording for confId: " + confId + ". Response: " + jSONObject.toJson());
					 }
				}	        	
	        	
				piaClient.recordingStoppedAdobe(confId, telephonyCallback);
				 logger.info("Recording stopped: confId=" + confId + ", stopRecordingCause=" + cause);
				                                 
	        } catch (Exception ex) {
	        	logger.fatal("Error while stopping recording", ex);
	         
	            throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR, "Error while stopping recording", ex);
	        }
	}
	
	@Override
	public Map<String, Map<String, String>> getLocalizationStrings()
			throws AdaptorException {
		return null;
	}
	
	@Override
	public void destroyAdaptor() {
	
		return;
	}
	
	@Override
	public List<DialInStep> getDialInSteps() throws AdaptorException {
	
		return null;
	}
	
	/**
	 * Re-subscribes to PIA to get a new session id and recreates the web socket with it.
	 */
	private void invalidSID() {
		logger.info("Invalid SID. Attempting to get a new SID.");

		try {
			logger.info("invalidSID invalid SID. Retrying subscribe.");					
			// The old websocket is destroyed before re-subscribing. The new one is built with the
			// new session id.
			piaClient._cws.destroy();
				
			/**Re-subscribe!*/
			JsonObject response = piaClient.subscribeToPiaAsync(
					piaClient.httpClient.getSubId(), piaClient.httpClient.getSubPw(), piaClient.httpClient.getSubToken(),
					piaClient.httpClient.getWebId(), piaClient.httpClient.getWebPw(), piaClient.httpClient.getUriRest()).get();
				
			/**Extract the new sessionId.*/
			piaClient._sessionId = response.get("SessionId").toString();
			// Later requests on piaClient use this session id and websocket.
			piaClient._cws = new ClientWebSocket(piaClient, piaClient.httpClient.getUriWebSocket(), piaClient._sessionId, globalsClass);
		} catch (Exception ex) {
			
			logger.error( null, ex);
			
		}
	}
	
	/**
	 * Validates the telephony profile against PGi: looks up the reservation and the
	 * conference, fills in the conference parameters and returns the conference numbers.
	 *
	 * @throws ValidateException when fields of the profile are invalid.
	 * 
	 * @param   params 		      Profile parameters for user.
	 *  
	 * @return List<ConferenceNumber>
	 */
    @Override
    public List<ConferenceNumber> validateTelephonyProfile(Map<String, String> params) throws AdaptorException{
		
        try {
			String userId = null;
			String password = null;
			String passCode = "", modPassCode = "", phone = this.phone;
			
			List<ConferenceNumber> confNumberList = new ArrayList<ConferenceNumber>();
				// The moderator and participant codes match any key containing the name. User id
				// and password need an exact key. When several keys match, the last one iterated
				// wins.
				for (String k : params.keySet()) {
					if (k.contains("x-tel-premiere-moderator-code")) {
						modPassCode = params.get(k).toString();
					}
					if (k.contains("x-tel-premiere-participant-code")) {
						passCode = params.get(k).toString();
					}
					if ("x-tel-premiere-user-id".equals(k)) {
						userId = params.get(k).toString();
					}
					if ("x-tel-premiere-password".equals(k)) {
						password = params.get(k).toString();
					}
				}
				
				AdaptorException toThrow = new ValidateException(FailureCode.TELEPHONY_INVALID_FIELDS);
				List<String> invalidFields = new ArrayList<String>();
					 
				 if(globalsClass.PREMIERE_ID ==null){
					 invalidFields.add(globalsClass.PREMIERE_ID);
				 }			 
				 if(globalsClass.PREMIERE_PASSWORD ==null){
					 invalidFields.add(globalsClass.PREMIERE_PASSWORD);
				 }
				 if(invalidFields.size() > 0)
					 {
						 ((ValidateException)toThrow).setInvalidFields(invalidFields);
						 throw ((ValidateException)toThrow);
					 }

				JsonObject conference = null;
				JsonObject jSONObject = new JsonObject();
				JsonObject response = new JsonObject();
				JsonObject reservation = new JsonObject();

				// The reservation is searched first when no participant code or phone is known, or
				// phone is still the placeholder. For example,
				// "{x-tel-premiere-conference-number}" equals the key once the braces are removed.
				if("".equals(passCode) || "".equals(phone) || "x-tel-premiere-conference-number".equals(phone.replace("{","").replace("}",""))) {
					response = piaClient.reservationBy(globalsClass.webId, globalsClass.webPassword, userId, password, passCode, modPassCode).get();
					// Only the first search result is used. An empty SearchResults array throws,
					// and that ends up as TELEPHONY_UNKNOWN_ERROR below.
					reservation = (JsonObject)((JsonArray)((JsonObject)response.get("ByResult")).get("SearchResults")).get(0);
					if(!"".equals(reservation)) {
						logger.info("ReservationDetail: " + reservation.toJson());
						if(!reservation.containsKey("ReservationDetail")) {
							logger.error("Error validating profile. Reservation response did not contain reservation detail. Reservation response: " + reservation.toJson());
							throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR,
									"Error validating profile. Reservation response did not contain reservation detail. Reservation response: " + reservation.toJson());
						}
						// Phone and participant code are replaced from the reservation before the
						// conference lookup, for this call only.
						phone = ((JsonObject)reservation.get("ReservationDetail")).get("PrimaryAccessNumber").toString();
						passCode = ((JsonObject)reservation.get("PassCodes")).get("ParticipantPassCode").toString();
						jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
						if(!"".equals(jSONObject) && jSONObject != null) {
							if("4".equals(jSONObject.get("ResultCode").toString())) {
								invalidSID();
								jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
							}
							else if(!"0".equals(jSONObject.get("ResultCode").toString())) {
								logger.error("Error finding conference, result code: " + jSONObject.get("ResultCode").toString());
								throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
							}
							conference = jSONObject;
						}
					}
				} else {
					jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
					if(!"".equals(jSONObject) && jSONObject != null) {
					if(!"0".equals(jSONObject.get("ResultCode").toString())) {
						if(!"4".equals(jSONObject.get("ResultCode").toString()))
						{
							logger.error("Error finding conference, result code: " + jSONObject.get("ResultCode").toString());
							throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
						}
						invalidSID();
						jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
					}
					}

					conference = jSONObject;
					
					// On this path the reservation is fetched after the conference lookup, using
					// the codes the caller supplied.
					response = piaClient.reservationBy(globalsClass.webId, globalsClass.webPassword, userId, password, passCode, modPassCode).get();
				  
					reservation = (JsonObject)((JsonArray)((JsonObject)response.get("ByResult")).get("SearchResults")).get(0);
				}
				
				// PgsErrorCode is checked before ResultCode, so field errors are collected even
				// when a retry follows.
				String pgsErrorCode = conference.get("PgsErrorCode").toString();
				if(!pgsErrorCode.equals("0")) {
					
					// 4043, 4044 and 4003 mark an invalid moderator code.
					if      (pgsErrorCode.equals(Constants.ERROR_CODE_INVALID_PASS_CODE)) {
							invalidFields.add(globalsClass.MODERATOR_CODE); 
					}
					else if (pgsErrorCode.equals(Constants.ERROR_CODE_INVALID_MOD_CODE)) {
						    invalidFields.add(globalsClass.MODERATOR_CODE); 
					}
					else if (pgsErrorCode.equals(Constants.ERROR_CODE_CONF_UNKNOWN)) {
						    invalidFields.add(globalsClass.MODERATOR_CODE); 
					}
					else {
					     // Any other nonzero PGS code marks both the id and the password as
					     // invalid.
					     invalidFields.add(globalsClass.PREMIERE_ID); 
						 invalidFields.add(globalsClass.PREMIERE_PASSWORD);
					}
			    }
			
				
				if(!"0".equals(conference.get("ResultCode").toString())) {
					if("4".equals(conference.get("ResultCode").toString()))
					{
						invalidSID();
						jSONObject = piaClient.findConferenceAsync("", passCode, phone).get();
						conference = jSONObject;
					}
					else{
						logger.error("Error from find conference while validating telephony conference. Error code: " + conference.get("ResultCode").toString());
						throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR);
					}
				}
				
				// Field errors are thrown only after the ResultCode handling, so an unknown
				// ResultCode takes precedence over them.
				if(invalidFields.size() > 0)
				{
					 ((ValidateException)toThrow).setInvalidFields(invalidFields);
					 throw ((ValidateException)toThrow);
				}
					// Without reservation detail the map is empty, and the participant-code
					// placeholder in the info URL becomes "".
					Map<String, String> reservationMap = Collections.<String, String>emptyMap();
					if(reservation != null && !"".equals(reservation) && reservation.containsKey("ReservationDetail")) {
						reservationMap = reservationDetailsToMap(reservation);
					}
					
					params.put(globalsClass.CONF_ID, conference.get("ConferenceId").toString());
					params.put(globalsClass.PARTICIPANT_CODE, passCode);
					
				    List<ConfNumber> confNumbers = new ArrayList<ConfNumber>();
				    List<ConfNumber> confNumbersFreeCallNum = new ArrayList<ConfNumber>();
				    ConfNumber uvNum = null;
				    String conferenceNumber = null;
				    
			    if(globalsClass.isEMEA) {

			      confNumbers = getMarkerBasedConfNums(reservation, globalsClass.emeaNumberMarker);
				}
				else {
					// Outside EMEA, the conference must carry a non-empty toll or toll-free number
					// and the reservation must list PhoneNumbers.
					if (!(conference.containsKey("TollPhoneNumber") || conference.containsKey("TollfreePhoneNumber")) || ("".equals(conference.containsKey("TollPhoneNumber") ? conference.get("TollPhoneNumber").toString() : "")) && ("".equals(conference.containsKey("TollfreePhoneNumber") ? conference.get("TollfreePhoneNumber").toString() : "")) || !reservation.containsKey("PhoneNumbers")) {
						logger.error("Error while validating profile. Reservation response did not contain phone numbers for conference." );
						throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR,
							    	  	"Error while validating profile. Reservation response did not contain phone numbers for conference." );		
					}
					confNumbers = getConfNums(reservation,  globalsClass.countryCodes, globalsClass.numberTypes, globalsClass.maxNumbersPerClient);
				    // The UV number is the single toll-free number whose location matches
				    // uvNumberCountryCode. In the EMEA branch it stays null.
				    confNumbersFreeCallNum = getConfNums(reservation,  new String[] {globalsClass.uvNumberCountryCode}, new String[] {NumberType.TOLL_FREE.toString()}, 1);
					// The toll-free number is taken, or the toll number of a conference that has only
					// that one, which the check above accepts.
					String conferencePhone = conference.containsKey("TollfreePhoneNumber") ? conference.get("TollfreePhoneNumber").toString() : "";
					if ("".equals(conferencePhone)) {
						conferencePhone = conference.get("TollPhoneNumber").toString();
					}
					params.put(globalsClass.CONFERENCE_NUMBER, conferencePhone);

					params.put(globalsClass.DEFAULT_CONFERENCE_NUMBER, conferencePhone);
				}

					if (confNumbersFreeCallNum.size() > 0) {
						uvNum = confNumbersFreeCallNum.get(0);
						conferenceNumber = uvNum.getConfNumber();
					}
					
					params.put(globalsClass.UV_CONFERENCE_NUMBER, conferenceNumber);
					
					if (conferenceNumber != null && !"".equals(conferenceNumber))
					{ 
						// A trunk prefix is removed, so "+44 (0)20" becomes "+44 20".
						if (conferenceNumber.contains("(0)")) 
						{
							conferenceNumber = conferenceNumber.replace("(0)",""); /** Strip the "(0)" part from the UV number. */
							params.put(globalsClass.UV_CONFERENCE_NUMBER, conferenceNumber);
						}
					} else {	
						logger.warn("Conference number not set for UV");
					}
						if(globalsClass.moreInfoURLEnabled) {
							if(confNumbers.size() > 0) {
							// The URL is built only when there is at least one selected conference
							// number. The first one fills the conference-number placeholder.
							params.put("x-tel-premiere-company-url", getMoreInfoUrl(params, reservationMap, confNumbers.get(0).getConfNumber()));
							}
						}
						
					// Copies are returned, so callers do not share ConfNumber objects with this
					// method.
					confNumbers.forEach(n -> confNumberList.add(n.copy(true)));
			return confNumberList;
		} catch (Exception ex) {
			
			logger.fatal("Error while validating profile", ex);
		 
		// Validation and adaptor exceptions keep their type, so ACS can still show the invalid
		// fields. Anything else is wrapped as an unknown error.
		if (ex instanceof ValidateException) {
			throw ((ValidateException)ex);
		}
		if (ex instanceof AdaptorException) {
			throw ((AdaptorException)ex);
		}
		else {
			throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR, "Error while validating profile", ex);
		}
			
		}
    }
	
	
	/**
	 * 
	 * @param reservationDetail  reservation returned from PGi
	 * @param wantedLocations    location patterns to keep
	 * @param wantedNumberTypes  number types to keep
	 * @param maxEntries         maximum number of entries
	 * @return List<ConfNumber> verified access number list
	 */
	private List<ConfNumber> getConfNums(JsonObject reservationDetail, String[] wantedLocations, String[] wantedNumberTypes, int maxEntries) {
		List<ConfNumber> necessaryPhoneNumbers = new ArrayList<ConfNumber>();
		List<ConfNumber> allPhoneNumbers = new ArrayList<ConfNumber>();
		
		try {
			
			((JsonArray) reservationDetail.get("PhoneNumbers")).forEach(s -> {
				JsonObject phoneNumber = ((JsonObject)s);
				ConfNumber cn = null;
				NumberType numberType = NumberType.valueOfCustom(phoneNumber.get("PhoneType").toString());
				String number = phoneNumber.get("Number").toString();
				// USACOS and USATLF are rewritten to USAUSA, so a wanted-location pattern written
				// for USAUSA also selects those numbers.
				String location = phoneNumber.get("LocationCode").toString().replace("USACOS", "USAUSA").replace("USATLF", "USAUSA"); ;

				// toString() never yields null here. Only an empty LocationCode falls back to
				// USAUSA.
				if(location == null || location.isEmpty())
				{
					location = "USAUSA";
				}

				cn = new ConfNumber(number, location, numberType, IsTollFreeNumberType(numberType));
				// Duplicates are dropped by ConfNumber.equals before filtering, so a number listed
				// twice in PhoneNumbers is returned at most once per matching type.
				if (!allPhoneNumbers.contains(cn))
					allPhoneNumbers.add(cn);
			});

			if (!wantedLocations.equals(null)) {
				Pattern pattern;
				for (ConfNumber cn : allPhoneNumbers) {
					for(String wantedLocation: wantedLocations) {
						// Each wanted location is a regular expression and find() accepts a match
						// anywhere in the location. For example, the pattern "USA" selects
						// "USAUSA".
						pattern = Pattern.compile(wantedLocation);
						Matcher matcher = pattern.matcher(cn.getLocation());
						if(matcher.find()) {
							for(String wantedNumberType: wantedNumberTypes) {
								if(cn.getNumberType().equals(NumberType.valueOfCustom(wantedNumberType))) {
									necessaryPhoneNumbers.add(cn);
								}
							}
							// Only the first wanted location that matches is used. A number is
							// therefore added once for each wanted type it equals, never once per
							// matching location.
							break;
						}
					}
					
				}
			}
		} catch (Exception ex) {
			// Any parse failure is logged at info level, and whatever was collected before it is
			// returned instead of an exception.
			logger.info("getConfNums error.", ex);
		}
		
		return necessaryPhoneNumbers;
	}
	
	/**
	 * With useFallBackAlgorithm every number is taken. Otherwise only numbers whose Location ends
	 * with the marker are taken.
	 */
	private List<ConfNumber> getMarkerBasedConfNums(JsonObject reservationDetail, String emeaNumberMarker) {
		List<ConfNumber> necessaryPhoneNumbers = new ArrayList<ConfNumber>();
		
		try {
			((JsonArray) reservationDetail.get("PhoneNumbers")).forEach(s -> {
				JsonObject phoneNumber = ((JsonObject)s);
				NumberType phoneType = NumberType.valueOfCustom(phoneNumber.get("PhoneType").toString());
				String number = (String)phoneNumber.get("Location");
				ConfNumber cn = null;
				String phoneNum = phoneNumber.get("Number").toString();
				String locationCode = phoneNumber.get("LocationCode").toString();
				
				if(number==null) {
					number = "";
				}
				if(number != null) {
					boolean markerFound = number.endsWith(emeaNumberMarker);
					if (number.endsWith(emeaNumberMarker)) 
						number = number.substring(0, number.length() - 1); // take out marker
					
					if(globalsClass.useFallBackAlgorithm || markerFound) {
						cn = new ConfNumber(phoneNum, locationCode, phoneType, IsTollFreeNumberType(phoneType));
						necessaryPhoneNumbers.add(cn);
						if (necessaryPhoneNumbers.size() >= globalsClass.maxNumbersPerClient) {
							return;
						}
					}
				}
			});
		} catch (Exception ex) {
			logger.info("getConfNums error.", ex);
		}
		
		return necessaryPhoneNumbers;
	}
	
	/**
	 * 
	 * @param numberType 
	 * @return Boolean
	 */
	private Boolean IsTollFreeNumberType(NumberType numberType) {
		Boolean isTollFree = false;
		switch(numberType) {
			case TOLL_FREE:                      isTollFree = true; break;
			case NATIONAL_FREE_PHONE:            isTollFree = true; break;
			case UNIVERSAL_FREE_PHONE:           isTollFree = true; break;
			case INTERNATIONAL_TOLL_FREE:        isTollFree = true; break;
			case NATIONAL_TOLL_FREE:             isTollFree = true; break;
			case NATIONAL_MOBILE_TOLL_FREE:      isTollFree = true; break;
			case INTERNATIONAL_TOLL_FREE_MOBILE: isTollFree = true; break;
			default:                             isTollFree = false; break;
		}
		return isTollFree;
	}
	
    /**
     * The argument is the reservation search result, which must contain ConfId and PassCodes. A
     * missing key throws.
     */
    private Map<String, String> reservationDetailsToMap(JsonObject resDetails) {
	  HashMap<String, String> result = new HashMap<String, String>();
	  
	  result.put("telephony-id",                  resDetails.get("ConfId").toString());
	  result.put("participant-passcode",          ((JsonObject)resDetails.get("PassCodes")).get("ParticipantPassCode").toString());
	  result.put("moderator-passcode",            ((JsonObject)resDetails.get("PassCodes")).get("ModeratorPassCode").toString());
	  result.put("listen-only-passcode",          ((JsonObject)resDetails.get("PassCodes")).get("ListenOnlyPassCode").toString());
	 
	  return result;
    }
    
    /**
     * AdaptorField takes its arguments in a different order from this helper (adapterKey,
     * pluginKey, uiType, display, editable, required). Swapping them here would mislabel every
     * field.
     */
    private static AdaptorField createPremiereField(String pluginKey, String adapterKey, boolean required, UIType uiType, boolean editable, InMeetingDisplayLevel inMeetingDisplay)
    {
    	AdaptorField field = new AdaptorField(adapterKey, pluginKey, uiType, inMeetingDisplay, editable, required);
    	
    	return field;
    }
    
    /**
     * Each "{key}" is replaced in turn until no "{" is left. Keys that are not recognised become
     * "". For example, "p={x-tel-premiere-participant-code}" becomes "p=" followed by the
     * reservation's participant passcode.
     */
    private String getMoreInfoUrl(Map<String, String> params, Map<String, String> reservationMap, String xconfnum) {
    	String url = globalsClass.moreInfoURL;
    	
    	int idx = 0;
		
    	while ((idx = url.indexOf("{")) > -1) {
			int endIdx = url.indexOf("}");
			String key = url.substring(idx + 1, endIdx);
			String val = "";
				
			if (key.contains("x-tel-premiere-moderator-code"))
				val = params.get(globalsClass.MODERATOR_CODE).trim();
			
			if (key.contains("x-tel-premiere-user-id"))
				val = params.get(globalsClass.PREMIERE_ID).trim();
				
			if(key.contains("x-tel-premiere-participant-code")) 
				val = reservationMap.get("participant-passcode");
			
			if(key.contains("x-tel-premiere-conference-number")) 
				val = xconfnum;

			url = url.replaceFirst("\\{" + key + "\\}", val != null ? val : "");
    	}
    	
    	return url;
    }

}

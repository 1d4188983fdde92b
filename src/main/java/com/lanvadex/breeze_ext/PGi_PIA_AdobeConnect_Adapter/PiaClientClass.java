/*
 * Bridges a PIA telephony service to Adobe Connect. Outbound requests go to HttpClient with the
 * REST URI and the current session id. Inbound JSON events arrive through ClientWebSocket and
 * enter processEvent. processEvent keeps three maps in step: raw conference JSON in _conferences,
 * which is also handed to HttpClient; ConferenceInfo in _telephonyConferences; and
 * TelephonyUserInfo lists in _telephonyUsers. It reports changes to the TelephonyCallback, and
 * each Adobe notification runs on its own new thread, often after a sleep or after polling a map.
 * A lost session or watch triggers a resubscribe that replaces the session id and the socket.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.ConferenceInfo;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyCallback;
import com.adobe.connectpro.telephony.adaptor.TelephonyUserInfo;
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;

/**
 * Implements PiaClientInterface. Every forwarding method reads _sessionId when it is called, so
 * they work only after the constructor has obtained a session, and they follow any later
 * resubscribe automatically.
 */
public class PiaClientClass implements PiaClientInterface {
	public PiaEvents piaEvents;
	/**
	 * Keyed by conference id. Each value is the conference JSON: its participants object maps
	 * participant id to the record built by mapAndTranslateMessage, and its conferenceOptions
	 * object holds the muteState, lock, musicState, recordingState and talkerNotifyState flags
	 * that confinfo events are compared against. The same map instance is given to HttpClient in
	 * the constructor.
	 */
	public final ConcurrentHashMap<String, JsonObject> _conferences;

	/**
	 * Replaced with a new socket whenever processEvent resubscribes, and left unset if the
	 * constructor fails before opening it.
	 */
	protected ClientWebSocket _cws;
	protected HttpClient httpClient;
	/**
	 * Per conference id, the Adobe user objects built from partinfo events. The list objects are
	 * mutated in place, and talker, mute and level handling iterate them.
	 */
	protected ConcurrentHashMap<String, ArrayList<TelephonyUserInfo>> _telephonyUsers;
	/**
	 * Per conference id, the ConferenceInfo reported to Adobe. conferenceStartedAdobe waits for an
	 * entry here, and confinfo handling reuses an existing entry instead of creating a new one.
	 */
	protected ConcurrentHashMap<String, ConferenceInfo> _telephonyConferences;
	private PGiLogger logger;
	/**
	 * Records when startConferenceAsync was called for each conference id.
	 */
	private ConcurrentHashMap<String, LocalDateTime> _talkerMap = new ConcurrentHashMap<>();
	private Jsoner _jp;
	protected TelephonyCallback _cb;
	/**
	 * Current PIA session id, reassigned by the Status 4 and watchlost resubscribe paths.
	 */
	public String _sessionId;
	private final ClientCredentialType _clientCredentialType;
	private Globals _globalsClass;

	/**
	 * Builds the shared maps before HttpClient, because HttpClient receives _conferences. The
	 * session id is fetched first, then the PIA version is requested and awaited with a blocking
	 * get, and only then is the web socket opened with this instance as its event sink. Any
	 * failure is logged and the constructor still returns, which can leave _cws unset and
	 * _sessionId null.
	 */
	public PiaClientClass(ClientCredentialType clientCredentialType, String subName, TelephonyCallback callback,
			Globals globalsClass) {
		_globalsClass = globalsClass;
		org.apache.logging.log4j.Logger internalLogger = LogManager.getLogger(PiaClientClass.class.getName());
		JsonObject jsonObj = new JsonObject();
		String jsonResponse = "";
		_cb = callback;
		_conferences = new ConcurrentHashMap<>();
		_telephonyConferences = new ConcurrentHashMap<>();
		_telephonyUsers = new ConcurrentHashMap<>();
		_clientCredentialType = clientCredentialType;
		httpClient = new HttpClient(_conferences, _clientCredentialType, globalsClass);
		logger = new PGiLogger(internalLogger, "Vendor PIA Client Class v1.0.0.0 ", httpClient);
		try {
			_sessionId = httpClient.getSessionId();
			CompletableFuture<JsonObject> pia = httpClient.getPiaVersion(httpClient.getUriRest(), _sessionId);
			jsonObj = pia.get();
			// A response without a Version field throws here, so the socket below is opened only
			// when the version reply carries one.
			jsonObj.get("Version").toString();
			_cws = new ClientWebSocket(this, httpClient.getUriWebSocket(), _sessionId, globalsClass);
		} catch (Exception ex) {
			logger.error("json response: " + jsonResponse, ex);
		}
	}

	/**
	 * Reports the end of a conference on a new thread after a one-second pause. The callback is
	 * skipped when it is null or the id is null or empty, and an interrupted pause still lets the
	 * notification go out.
	 */
	public void conferenceEndedAdobe(final String confId, TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);

				} catch (Exception e) {
					logger.error("Conference Ended error.", e);
				}
				try {
					if (_cb != null && confId != null && !"".equals(confId)) {
						_cb.conferenceEnded(confId);
					}
				} catch (Exception e) {
					logger.error("Conference Ended error.", e);
				}
			}
		}.start();
	}

	/**
	 * Polls once a second, with no upper limit, until _telephonyConferences holds the id, then
	 * waits five more seconds before reporting the start with null as the last argument. An
	 * interruption during any of these sleeps reports startConferenceFailed with
	 * TELEPHONY_UNKNOWN_ERROR instead and returns. The callback must not be null here.
	 */
	public void conferenceStartedAdobe(final String confId, final ConferenceInfo confInfo,
			TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					while (!_telephonyConferences.containsKey(confId)) {
						logger.info("Waiting to send conference start to ACS until conf id in collection.");
						Thread.sleep(1000);
					}
					Thread.sleep(5000);
				} catch (Exception e) {
					logger.info("Conference Start sleep error.", e);
					_cb.startConferenceFailed(confId, FailureCode.TELEPHONY_UNKNOWN_ERROR);
					return;
				}
				try {
					_cb.conferenceStarted(confId, confInfo, null);
				} catch (Exception e) {
					logger.error("Error starting adobe conf.", e);
				}
			}
		}.start();
	}

	/**
	 * Forwards a recording-start notice on a new thread with no delay. Nothing is sent when the
	 * callback is null or any of the three strings is empty.
	 */
	public void recordingStartedAdobe(final String confId, final String recType, final String fileName,
			TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (_cb != null && !"".equals(confId) && !"".equals(recType) && !"".equals(fileName)) {
						_cb.audioRecordingStarted(confId, recType, fileName);
						logger.info("recordingStartedAdobe completed: " + confId + ":" + recType + ":" + fileName);
					}
				} catch (Exception ex) {
					logger.error("Error sending recording started to callback.", ex);
				}

			}
		}.start();
	}

	/**
	 * Forwards a recording-stop notice on a new thread with no delay, and is skipped for a null
	 * callback or an empty id.
	 */
	public void recordingStoppedAdobe(final String confId, TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (_cb != null && !"".equals(confId)) {
						_cb.audioRecordingStopped(confId);
						logger.info("recordingStoppedAdobe completed: " + confId);
					}
				} catch (Exception ex) {
					logger.error("Error sending recording stopped to callback.", ex);
				}

			}
		}.start();
	}

	/**
	 * Pushes updated ConferenceInfo to Adobe on a new thread one second later. It is skipped for a
	 * null callback, a null or empty id, or null info. updateConfCollection calls this once for
	 * each change it stores.
	 */
	public void updateConfAdobe(final String confId, final ConferenceInfo ci, TelephonyCallback _cb) {
		new Thread() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					logger.error("Error updating adobe conference info.", e);
				}
				try {
					if (_cb != null && confId != null && !"".equals(confId) && ci != null) {
						_cb.conferenceInfoUpdated(confId, ci);
					}
				} catch (Exception e) {
					logger.error("Error updating adobe conf info.", e);
				}
			}
		}.start();
	}

	/**
	 * Sends a single-user update on its own thread one second later. Only the id and the user are
	 * checked, so the callback must be non-null. Talker, mute and partinfo handling call this once
	 * per affected user, so one event can start several threads.
	 */
	public void updateUserInfoAdobe(final String confId, final TelephonyUserInfo tui,
			TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					logger.error("Error updating adobe user info.", e);
				}
				try {
					if (confId != null && !"".equals(confId) && tui != null) {
						_cb.userInfoUpdated(confId, tui);
					}
				} catch (Exception e) {
					logger.error("Error updating adobe user info.", e);
				}
			}
		}.start();
	}

	/**
	 * List overload with no argument checks; the whole list goes to Adobe in one call after a
	 * one-second pause.
	 */
	public void updateUserInfoAdobe(final String confId, final List<TelephonyUserInfo> tuis,
			TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					logger.error("Error updating adobe user info.", e);
				}
				try {
					_cb.userInfoUpdated(confId, tuis);
				} catch (Exception e) {
					logger.error("Error updating adobe user info.", e);
				}
			}
		}.start();
	}

	/**
	 * Waits, polling once a second with no limit, until _telephonyUsers has a list for the
	 * conference, then reports the user online. An interrupted sleep is logged and the wait
	 * continues.
	 */
	public void userOnlineAdobe(final String confId, final TelephonyUserInfo tui, TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				while (!_telephonyUsers.containsKey(confId)) {
					logger.info("User Online sleeping while waiting for users collection.");
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						logger.error("userOnlineAdobe error.", ex);
					}
				}
				try {
					_cb.userOnline(confId, tui);
				} catch (Exception e) {
					logger.error("Error setting adobe user online.", e);
				}
			}
		}.start();
	}

	/**
	 * Waits the same way as userOnlineAdobe for the conference's user list, then pauses one more
	 * second before reporting the participant offline by id.
	 */
	public void userOfflineAdobe(final String confId, final String partId, TelephonyCallback _cb) {
		new Thread() {
			@Override
			public void run() {
				while (!_telephonyUsers.containsKey(confId)) {
					logger.info("User Offline sleeping while waiting for users collection.");
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						logger.error("userOfflineAdobe error.", ex);
					}
				}
				try {
					Thread.sleep(1000);
					_cb.userOffline(confId, partId);
				} catch (Exception e) {
					logger.error("Error setting adobe user offline.", e);
				}
			}
		}.start();
	}

	/**
	 * Entry point for each raw event string. A null or empty string, a parse error, or JSON that
	 * is not an object is logged and dropped. Objects carrying a command key are ignored. A Status
	 * of 4 forces a resubscribe, and then any object with a MsgType is mapped by
	 * mapAndTranslateMessage and dispatched on that type. Failures inside the handlers, such as a
	 * missing field or an unknown MsgType, reach the outer catch and are only logged.
	 */
	public void processEvent(String event) {
		try {
			JsonObject jsonObj = new JsonObject();
			try {
				if (event != null && !"".equals(event)) {
					logger.info("event not null and not blank: " + event);
					Object jsonObject = Jsoner.deserialize(event);
					// Top-level JSON that is not an object makes this cast throw, and the generic
					// catch below drops the event.
					jsonObj = (JsonObject) jsonObject;
				} else {
					logger.info("Received null event.");
					return;
				}
			} catch (JsonException jEx) {
				logger.info(" ****** position" + jEx.getPosition());
				logger.info(event);
				logger.error("Parse Exception", jEx);
				return;
			} catch (Exception ex) {
				logger.error("processEvent error parsing string message to JSON: " + event, ex);
				return;
			}
			if (!jsonObj.containsKey("command")) {
				logger.info("process Event: " + event);
				String[] conferenceIds = null;
				// Status 4 resubscribes. The watched conference ids are snapshotted, removal of
				// their watches is sent without waiting, and a new subscription is awaited for its
				// SessionId. A socket is opened for the new session and each conference is watched
				// again, with each result discarded. Processing then continues to the MsgType
				// handling below under the new session.
				if (jsonObj.containsKey("Status") && "4".equals(jsonObj.get("Status").toString())) {
					logger.info("Invalid SID. Attempting to get a new SID.");
					// toArray copies the keys, so the same ids are removed and re-watched even if
					// _conferences changes during the resubscribe.
					conferenceIds = _conferences.keySet().toArray(new String[0]);
					try {
						logger.info("proceessEvent invalid SID. Retrying subscribe.");
						httpClient.removeConferenceWatchesAsync(conferenceIds, httpClient.getUriRest(), _sessionId);
						CompletableFuture<JsonObject> cf = httpClient.subscribeToPiaAsync(
								httpClient.getSubId(),
								httpClient.getSubPw(),
								httpClient.getSubToken(),
								httpClient.getWebId(),
								httpClient.getWebPw(),
								httpClient.getUriRest());
						JsonObject subscription = cf.get();
						// From here on, every forwarding method and every later watch uses the new
						// session.
						_sessionId = subscription.get("SessionId").toString();
						_cws = new ClientWebSocket(this, httpClient.getUriWebSocket(), _sessionId, _globalsClass);
						int j = conferenceIds.length;
						for (int i = 0; i < j; i++) {
							String conferenceId = conferenceIds[i];
							httpClient.watchConferenceAsync(conferenceId, httpClient.getUriRest(), _sessionId);
						}
					} catch (Exception exc) {
						logger.error(null, exc);
					}
				}
				if (jsonObj.containsKey("MsgType")) {
					String msgType = jsonObj.get("MsgType").toString();
					JsonObject confJs = null;
					// When neither map knows the conference, waits up to ten one-second rounds for
					// _conferences to gain it. For example, an entry appearing after about three
					// seconds ends the wait when b reaches 3. After ten rounds, processing goes on
					// with confJs possibly null.
					if (!_conferences.containsKey(jsonObj.get("ConfID").toString())
							&& !_telephonyConferences.containsKey(jsonObj.get("ConfID").toString())) {
						try {
							logger.info("processEvent sleeping 1 second while waiting for conference to be populated.");
							byte b = 0;
							do {
								Thread.sleep(1000);
								b++;
							} while (b < 10 && !_conferences.containsKey(jsonObj.get("ConfID").toString()));

						} catch (Exception ex) {
							logger.error("processEvent error while retrieving _conf", ex);
						}
					}
					// May still be null. confOpt then stays an empty object, so every option check
					// in the confinfo branch is skipped.
					confJs = _conferences.get(jsonObj.get("ConfID").toString());
					JsonObject confOpt = new JsonObject();
					logger.info("jsonobject1: " + (confJs != null ? confJs.toJson() : "null"));

					if (confJs != null && confJs.containsKey("conferenceOptions")) {
						// confOpt is the same object stored inside confJs, so the replace calls
						// below change the stored option flags in place.
						confOpt = (JsonObject) confJs.get("conferenceOptions");
						logger.info("jsonobject2: " + confOpt.toJson());
					}
					// An unknown MsgType makes valueOf throw here, ending processing in the outer
					// catch.
					JsonObject mappedMsg = mapAndTranslateMessage(jsonObj,
							ResponseTypes.PiaPollMsgType.valueOf(msgType));
					logger.info("jsonobject: " + jsonObj.toJson());
					logger.info("jsonobject3: " + mappedMsg.toJson());
					switch (ResponseTypes.PiaPollMsgType.valueOf(msgType)) {
						// Resubscribes like the Status 4 path, but waits for each re-watch result.
						// A ResultCode of 0 tells Adobe the conference reconnected, passing its
						// stored ConferenceInfo and user list, either of which may be null. Only
						// interruption and execution failures are caught here; other errors reach
						// the outer catch.
						case watchlost -> {
							logger.info("PiaClientClass processEvent " + msgType + " message: " + jsonObj.toJson());
							conferenceIds = _conferences.keySet().toArray(new String[0]);
							try {
								httpClient.removeConferenceWatchesAsync(conferenceIds, httpClient.getUriRest(), _sessionId);
								CompletableFuture<JsonObject> cf = httpClient.subscribeToPiaAsync(
										httpClient.getSubId(),
										httpClient.getSubPw(),
										httpClient.getSubToken(),
										httpClient.getWebId(),
										httpClient.getWebPw(),
										httpClient.getUriRest());
								JsonObject subscription = cf.get();
								_sessionId = subscription.get("SessionId").toString();
								_cws = new ClientWebSocket(this, httpClient.getUriWebSocket(),
										_sessionId, _globalsClass);
								int j = conferenceIds.length;
								for (int i = 0; i < j; i++) {
									String conferenceId = conferenceIds[i];
									cf = httpClient.watchConferenceAsync(conferenceId, httpClient.getUriRest(), _sessionId);
									JsonObject watchResult = cf.get();
									// String.valueOf lets both a numeric and a string 0 match,
									// while a missing code becomes "null" and does not.
									if ("0".equals(String.valueOf(watchResult.get("ResultCode")))) {
										List<TelephonyUserInfo> telephonyUsers = _telephonyUsers
												.get(conferenceId);
										_cb.conferenceReconnected(conferenceId,
												_telephonyConferences.get(conferenceId),
												telephonyUsers);
									}
								}
							} catch (InterruptedException | ExecutionException exc) {
								logger.error(null, exc);
							}
							logger.info(String.valueOf(msgType) + " handled: " + event + System.lineSeparator());
							return;
						}
						// Reconciles a participant message with the stored participant record and
						// the Adobe user list. If both exist, the matching user is updated by
						// comparing the message with the stored record field by field; otherwise a
						// new user is created from the message. Unless an early return is taken,
						// the stored record is then replaced by the mapped message, and Adobe
						// receives the user when it has a phone number and an id.
						case partinfo -> {
							// Throws when _conferences has no entry for the conference, and the
							// outer catch logs it.
							JsonObject participants = (JsonObject) (_conferences.get(jsonObj.get("ConfID").toString()))
									.get("participants");
							TelephonyUserInfo tui = null;
							JsonObject storedParticipant;
							if (participants != null) {
								logger.info("msgParts: " + participants.toJson());
								if (participants.containsKey(jsonObj.get("PartID"))) {
									logger.info("jSONArray1 contains PartID:" + jsonObj.get("PartID"));
								}
								// Looks up the record with the PartID value as parsed, while
								// updateParticipantsEntry stores records under its string form.
								storedParticipant = (JsonObject) participants.get(jsonObj.get("PartID"));
								if (storedParticipant != null && storedParticipant.toJson() != "{}") {
									logger.info("part: " + storedParticipant.toJson());
								}
							} else {
								// With no participants object there is no stored record, which
								// sends processing to the new-user branch below.
								storedParticipant = new JsonObject();
							}
							// The update branch needs both a non-empty stored record and a user
							// list for the conference; otherwise the else branch creates a new
							// user.
							if (storedParticipant != null && !storedParticipant.isEmpty()
									&& _telephonyUsers.containsKey(jsonObj.get("ConfID").toString())) {
								// If several users share the id, the last match is the one kept.
								for (TelephonyUserInfo u : _telephonyUsers.get(jsonObj.get("ConfID").toString())) {
									if (jsonObj.get("PartID").toString().equals(u.getTelephonyUserId())) {
										tui = u;
										logger.info("tui partid and message part id equal: "
												+ tui.getTelephonyUserId());
									}
								}
								// A message showing the user disconnected clears speaking, reports
								// the user offline, stores the mapped record and returns without
								// sending a user info update.
								if (_telephonyUsers.containsKey(jsonObj.get("ConfID").toString())
										&& tui != null && !Boolean.parseBoolean(jsonObj.get("Connected").toString())) {
									logger.info("user offline partinfo contains key: "
											+ jsonObj.get("ConfID").toString());
									tui.setSpeaking(false);
									try {
										userOfflineAdobe(jsonObj.get("ConfID").toString(),
												tui.getTelephonyUserId(), _cb);
									} catch (Exception e) {
										logger.info("Error sleeping before user offline.", e);
									}
									updateParticipantsEntry(mappedMsg, jsonObj);
									return;
								}
								if (_telephonyUsers.containsKey(jsonObj.get("ConfID").toString())
										&& tui != null) {
									Boolean.parseBoolean(jsonObj.get("Connected").toString());
								}
								if (!_telephonyUsers.containsKey(jsonObj.get("ConfID").toString())
										|| tui == null) {
									logger.info("Telephony users does not contain conf id or tuser is null.");
								}
								if (tui != null) {
									// A non-empty LineID becomes the user's telephony token.
									if (jsonObj.containsKey("LineID") && !"".equals(jsonObj.get("LineID").toString())) {
										tui.setTelephonyToken(jsonObj.get("LineID").toString());
										logger.info(
												"PiaClientClass processEvent update user LineID: "
														+ tui.getTelephonyUserId());
									}
								}
								// Mute is read here without a containsKey check, as are
								// VoiceLevel, ListenLevel and SubConfID below once a user is
								// matched, so a message missing one of them ends in the outer
								// catch.
								logger.info("Message Mute: " + jsonObj.get("Mute").toString());
								logger.info("jsonobject4: " + storedParticipant.toJson());
								// Mute is applied only on a change: the message says muted while
								// the stored muteState is false.
								if (tui != null && Boolean.parseBoolean(jsonObj.get("Mute").toString())
										&& !storedParticipant.isEmpty()
										&& !Boolean.parseBoolean(storedParticipant.get("muteState").toString())) {
									tui.setOption(UserOption.MUTE, "true");
									logger.info("PiaClientClass processEvent mute user: "
											+ tui.getTelephonyUserId() + "-" + tui.getOption(UserOption.MUTE));
								}
								// Unmute likewise needs the stored muteState true and the message
								// false. While the conference-wide muteState option is on, a
								// participant whose stored participantType is "0" returns here, so
								// neither the user nor the stored record is updated.
								if (tui != null && !Boolean.parseBoolean(jsonObj.get("Mute").toString()) &&
										storedParticipant != null && !storedParticipant.isEmpty()
										&& Boolean.parseBoolean(storedParticipant.get("muteState").toString())) {
									if (confOpt.containsKey("muteState")
											&& Boolean.parseBoolean(confOpt.get("muteState").toString())) {
										if ("0".equals(storedParticipant.get("participantType").toString())) {
											return;
										}
									}
									tui.setOption(UserOption.MUTE, "false");
									logger.info("PiaClientClass processEvent unmute user: "
											+ tui.getTelephonyUserId() + "-" + tui.getOption(UserOption.MUTE));
								}
								if (tui != null && !storedParticipant.isEmpty()
										&& Boolean.parseBoolean(storedParticipant.get("connected").toString())
										&& !Boolean.parseBoolean(jsonObj.get("Connected").toString())) {
									userOfflineAdobe(jsonObj.get("ConfID").toString(), jsonObj.get("PartID").toString(),
											_cb);
									logger.info("process event removing user: " + storedParticipant.toJson());
									((List) _telephonyUsers.get(jsonObj.get("ConfID").toString())).remove(tui);
									((JsonObject) (_conferences.get(jsonObj.get("ConfID").toString()))
											.get("participants")).remove(jsonObj.get("PartID").toString());
								}
								// The message's SubConfID is copied to the user only when the
								// stored record's subConfId was empty.
								if (tui != null && !"".equals(jsonObj.get("SubConfID").toString())) {
									logger.info("Message SubConfID not null: "
											+ jsonObj.get("SubConfID").toString());
									if (!storedParticipant.isEmpty()
											&& "".equals(storedParticipant.get("subConfId").toString())) {
										logger.info("part SubConfID null: "
												+ storedParticipant.get("subConfId").toString());
										tui.setSubconferenceId(jsonObj.get("SubConfID").toString());
									}
								}
								// An empty SubConfID in the message, with a non-empty stored one,
								// clears the user's sub-conference id.
								if (tui != null && "".equals(jsonObj.get("SubConfID").toString())
										&& !storedParticipant.isEmpty() && !"".equals(storedParticipant.get("subConfId").toString())) {
									tui.setSubconferenceId("");
								}
								// A rise in this participant's ListenLevel marks every other user
								// in the conference with MIC_LEVEL high, and a fall marks them
								// low; equal levels change nothing. For example, a stored 2 and a
								// message 4 set high on the others.
								if (tui != null && !storedParticipant.isEmpty() && Integer.parseInt(jsonObj.get("ListenLevel").toString()) > Integer
										.parseInt(storedParticipant.get("listenLevel").toString())) {
									for (TelephonyUserInfo u : _telephonyUsers
											.get(jsonObj.get("ConfID").toString())) {
										if (!tui.getTelephonyUserId().equals(u.getTelephonyUserId())) {
											u.setOption(UserOption.MIC_LEVEL, "high");
										}
									}
								}
								if (tui != null &&
										!storedParticipant.isEmpty()
										&& Integer.parseInt(jsonObj.get("ListenLevel").toString()) < Integer
												.parseInt(storedParticipant.get("listenLevel").toString())) {
									for (TelephonyUserInfo u : _telephonyUsers
											.get(jsonObj.get("ConfID").toString())) {
										if (!tui.getTelephonyUserId().equals(u.getTelephonyUserId())) {
											u.setOption(UserOption.MIC_LEVEL, "low");
										}
									}
								}
								// VoiceLevel is compared the same way but sets MIC_LEVEL on this
								// user only. A stored 3 and a message 1 give low.
								if (tui != null && !storedParticipant.isEmpty()
										&& Integer.parseInt(jsonObj.get("VoiceLevel").toString()) > Integer
												.parseInt(storedParticipant.get("voiceLevel").toString())) {
									tui.setOption(UserOption.MIC_LEVEL, "high");
								}
								if (tui != null && !storedParticipant.isEmpty()
										&& Integer.parseInt(jsonObj.get("VoiceLevel").toString()) < Integer
												.parseInt(storedParticipant.get("voiceLevel").toString())) {
									tui.setOption(UserOption.MIC_LEVEL, "low");
								}
								// Finds the user's index in the list and writes the same object
								// back at it. When tui is null or not found, i ends equal to the
								// size and nothing is set.
								ArrayList<TelephonyUserInfo> aList = _telephonyUsers
										.get(jsonObj.get("ConfID").toString());
								int i = 0;
								Iterator<TelephonyUserInfo> iterator = aList.iterator();
								while (iterator.hasNext()) {
									TelephonyUserInfo a = iterator.next();
									if (a != null && tui != null && (tui.getTelephonyUserId()).equals(a.getTelephonyUserId())) {
										break;
									}
									i++;
								}
								if (i < aList.size()) {
									aList.set(i, tui);
								}
								// Puts the list back under its conference id; it is the list
								// object already stored there.
								_telephonyUsers.put(jsonObj.get("ConfID").toString(), aList);
							} else {
								// Creates a user from the message. The phone number comes from ANI
								// when present and not the empty string, else from Phone, else it
								// is left empty. The user is appended to the conference list,
								// creating the list if needed, without checking for an existing
								// user with the same id.
								logger.info("telephonyUserInfo1 creation: " + jsonObj.get("PartID").toString());

								logger.info("jSONObject as string: " + jsonObj.toJson());
								TelephonyUserInfo newUser = new TelephonyUserInfo(jsonObj.get("PartID").toString());
								if (jsonObj.containsKey("ANI") && !"".equals(jsonObj.get("ANI"))) {
									newUser.setPhoneNumber(jsonObj.get("ANI").toString());
								} else if (jsonObj.containsKey("Phone")) {
									newUser.setPhoneNumber(jsonObj.get("Phone").toString());
								} else {
									newUser.setPhoneNumber("");
								}
								newUser.setTelephonyUserId(jsonObj.get("PartID").toString());
								if (jsonObj.containsKey("LineID")) {
									newUser.setTelephonyToken(jsonObj.get("LineID").toString());
								}
								if (_telephonyUsers.containsKey(jsonObj.get("ConfID").toString())) {
									ArrayList<TelephonyUserInfo> aList = _telephonyUsers
											.get(jsonObj.get("ConfID").toString());
									aList.add(newUser);
									_telephonyUsers.put(jsonObj.get("ConfID").toString(), aList);
								} else {
									ArrayList<TelephonyUserInfo> aList = new ArrayList<>();
									aList.add(newUser);
									_telephonyUsers.put(jsonObj.get("ConfID").toString(), aList);
								}
								logger.info("part was null, updating participants.");
								tui = newUser;
								// Pauses one second after adding the user, before the stored
								// record and Adobe are updated.
								try {
									Thread.sleep(1000);
								} catch (Exception ex) {
									logger.error("Error sleeping in null part.", ex);
								}
							}
							// Stores the mapped record as the new baseline that the next partinfo
							// message for this participant is compared against.
							updateParticipantsEntry(mappedMsg, jsonObj);
							// Users with an empty phone number or id are not sent to Adobe, for
							// example a new user whose message had neither ANI nor Phone.
							if (tui != null && !tui.getPhoneNumber().equals("")
									&& !tui.getTelephonyUserId().equals("")) {
								logger.info("updating userinfoadobe: " + tui.getPhoneNumber() + ":"
										+ tui.getTelephonyUserId());
								updateUserInfoAdobe(jsonObj.get("ConfID").toString(), tui, _cb);
							}
							return;
						}
						// Marks who is speaking; events for a conference with no user list are
						// ignored. An empty Parts list clears speaking on every speaking user.
						// Otherwise the string form of Parts is stripped of brackets and spaces
						// and split on commas, so "[12, 34]" becomes 12 and 34. Matching users not
						// yet speaking are set speaking, and speaking users not in the list are
						// cleared, with one user update per change.
						case talker -> {
							if (!_telephonyUsers.containsKey(jsonObj.get("ConfID").toString())) {
								return;
							}
							logger.info("talker parts: " + jsonObj.get("Parts").toString());
							if (jsonObj.get("Parts").toString().equals("[]")) {
								logger.info("talker parts contains no parts, setting talker false.");
								for (TelephonyUserInfo u : _telephonyUsers
										.get(jsonObj.get("ConfID").toString())) {
									if (u.isSpeaking()) {
										u.setSpeaking(false);
										updateUserInfoAdobe(jsonObj.get("ConfID").toString(), u,
												_cb);
									}
								}
								return;
							}
							if (!jsonObj.get("Parts").toString().equals("[]")) {
								List<String> partList = Arrays
										.asList(jsonObj.get("Parts").toString()
												.replaceAll("\\[", "")
												.replaceAll("\\]", "")
												.replaceAll(" ", "")
												.split(","));
								logger.info("Talker partlist: " + partList.toString());
								for (String p : partList) {
									logger.info("Talker partId: " + p.trim());
									for (TelephonyUserInfo u : _telephonyUsers
											.get(jsonObj.get("ConfID").toString())) {
										logger.info("Talker tui partId: " + u.getTelephonyUserId() + ":"
												+ u.isSpeaking());
										if (p.equals(u.getTelephonyUserId())
												&& !u.isSpeaking()) {
											logger.info("Talker Message: " + u.getTelephonyUserId() + ":"
													+ p);
											u.setSpeaking(true);
											updateUserInfoAdobe(jsonObj.get("ConfID").toString(),
													u, _cb);
										}
										// This check runs again for every part, but after the
										// first pass the user is no longer speaking, so at most
										// one update is sent per user.
										if (!partList.contains(u.getTelephonyUserId())
												&& u.isSpeaking()) {
											logger.info("Talker partlist ! contains: "
													+ u.getTelephonyUserId());
											u.setSpeaking(false);
											updateUserInfoAdobe(jsonObj.get("ConfID").toString(),
													u, _cb);
										}
									}
								}
							}
							return;
						}
						// Compares the conference-level flags in the message with the stored
						// conference JSON and options. Each change sets the ConferenceInfo option,
						// flips the stored flag and calls updateConfCollection, which also starts
						// an Adobe update, so a message carrying several changes causes several
						// updates. A ConferenceInfo created here for an unknown conference is not
						// added to _telephonyConferences.
						case confinfo, confstate -> {
							ConferenceInfo ci = null;
							if (!_telephonyConferences.containsKey(jsonObj.get("ConfID").toString())) {
								ci = new ConferenceInfo(jsonObj.get("ConfID").toString());
								ci.setConferenceId(jsonObj.get("ConfID").toString());
								logger.info("ProcessEvent new confinfo: " + ci.getConferenceId());
							} else {
								ci = _telephonyConferences.get(jsonObj.get("ConfID").toString());
								logger.info("ProcessEvent existing confinfo: " + ci.getConferenceId());
							}
							// Only a stored active conference whose message reports Active false
							// is ended. The stored active flag is then set false, so a repeated
							// message does not end it again.
							if (confJs != null && confJs.containsKey("active") && Boolean.parseBoolean(confJs.get("active").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (!Boolean.parseBoolean(jsonObj.get("Active").toString())) {
										logger.info(
												"conf message triggered cnference ended adobe and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered cnference ended adobe and update conf collection: "
														+ mappedMsg.toJson());
										conferenceEndedAdobe(jsonObj.get("ConfID").toString(), _cb);
										confJs.replace("active", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							// Each option is handled as an on check followed by an off check.
							// After the on check flips the stored flag to true, the off check sees
							// the same message value and does nothing, so a pair never toggles
							// twice. A missing option key skips both checks.
							if (confOpt.containsKey("muteState") && !Boolean.parseBoolean(confOpt.get("muteState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									// Conference mute also sets MUTE on every known user and sends
									// each of them an update.
									if (Boolean.parseBoolean(jsonObj.get("ConfMute").toString())) {
										logger.info(
												"conf message triggered conf mute true and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered cconf mute true and update conf collection: "
														+ mappedMsg.toJson());
										ci.setConferenceOption(ConferenceOption.MUTE, "true");
										for (TelephonyUserInfo u : _telephonyUsers
												.getOrDefault(jsonObj.get("ConfID").toString(), new ArrayList<>())) {
											u.setOption(UserOption.MUTE, "true");
											updateUserInfoAdobe(jsonObj.get("ConfID").toString(),
													u, _cb);
										}
										confOpt.replace("muteState", true);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("muteState") && Boolean.parseBoolean(confOpt.get("muteState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (!Boolean.parseBoolean(jsonObj.get("ConfMute").toString())) {
										ci.setConferenceOption(ConferenceOption.MUTE, "false");
										logger.info(
												"conf message triggered conf mute false and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered cconf mute false and update conf collection: "
														+ mappedMsg.toJson());
										for (TelephonyUserInfo u : _telephonyUsers
												.getOrDefault(jsonObj.get("ConfID").toString(), new ArrayList<>())) {
											u.setOption(UserOption.MUTE, "false");
											updateUserInfoAdobe(jsonObj.get("ConfID").toString(),
													u, _cb);
										}
										confOpt.replace("muteState", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							// Lock changes touch only the ConferenceInfo option and the stored
							// flag, not the users.
							if (confOpt.containsKey("lock") && !Boolean.parseBoolean(confOpt.get("lock").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (Boolean.parseBoolean(jsonObj.get("Locked").toString())) {
										ci.setConferenceOption(ConferenceOption.LOCK, "true");
										logger.info("ProcessEvent locking conf: "
												+ ci.getConferenceOption(ConferenceOption.LOCK));
										logger.info(
												"conf message triggered conf lock and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf lock and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("lock", true);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("lock") && Boolean.parseBoolean(confOpt.get("lock").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (!Boolean.parseBoolean(jsonObj.get("Locked").toString())) {
										ci.setConferenceOption(ConferenceOption.LOCK, "false");
										logger.info("ProcessEvent unlocking conf: "
												+ ci.getConferenceOption(ConferenceOption.LOCK));
										logger.info(
												"conf message triggered conf unlock and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf unlock and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("lock", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							// Music-on-hold follows the same on/off pattern through MusicOn and
							// musicState.
							if (confOpt.containsKey("musicState") && !Boolean.parseBoolean(confOpt
									.get("musicState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (Boolean.parseBoolean(jsonObj.get("MusicOn").toString())) {
										ci.setConferenceOption(ConferenceOption.MUSIC_ON_HOLD, "true");
										logger.info("ProcessEvent MOH conf: "
												+ ci.getConferenceOption(ConferenceOption.MUSIC_ON_HOLD));
										logger.info(
												"conf message triggered conf moh true and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf moh true and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("musicState", true);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("musicState") && Boolean.parseBoolean(confOpt
									.get("musicState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (!Boolean.parseBoolean(jsonObj.get("MusicOn").toString())) {
										ci.setConferenceOption(ConferenceOption.MUSIC_ON_HOLD, "false");
										logger.info("ProcessEvent unset MOH conf: "
												+ ci.getConferenceOption(ConferenceOption.MUSIC_ON_HOLD));
										logger.info(
												"conf message triggered conf moh false and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf moh false and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("musicState", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("recordingState") && !Boolean.parseBoolean(confOpt
									.get("recordingState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									// Recording start also needs a non-empty RecFileName. The
									// callback runs directly on this thread with the file name as
									// its second argument and an empty third, followed by a
									// recording-update custom message carrying the file name and
									// type start, with empty recipient lists.
									if (Boolean.parseBoolean(jsonObj.get("Recording").toString())
											&& !"".equals(jsonObj.get("RecFileName").toString())) {
										_cb.audioRecordingStarted(jsonObj.get("ConfID").toString(),
												jsonObj.get("RecFileName").toString(), "");
										HashMap<String, String> custMap = new HashMap<>();
										custMap.put("file-name", jsonObj.get("RecFileName").toString());
										custMap.put("type", "start");
										_cb.sendCustomMessage(jsonObj.get("ConfID").toString(), new String[0],
												new TelephonyUserInfo.UserType[0], "recording-update",
												custMap);
										logger.info("ProcessEvent recording conf");
										confOpt.replace("recordingState", true);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("recordingState") && Boolean.parseBoolean(confOpt
									.get("recordingState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									// Stopping calls the callback directly as well, not through
									// the thread used by recordingStoppedAdobe.
									if (!Boolean.parseBoolean(jsonObj.get("Recording").toString())) {
										_cb.audioRecordingStopped(jsonObj.get("ConfID").toString());
										logger.info("ProcessEvent stop recording conf");
										confOpt.replace("recordingState", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							// Talker notification follows the same on/off pattern through
							// TalkerNotify and talkerNotifyState.
							if (confOpt.containsKey("talkerNotifyState") && !Boolean.parseBoolean(confOpt.get("talkerNotifyState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (Boolean.parseBoolean(jsonObj.get("TalkerNotify").toString())) {
										ci.setConferenceOption(ConferenceOption.TALKER_NOTIFY, "true");
										logger.info("ProcessEvent set talker conf");
										logger.info(
												"conf message triggered conf talker true and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf talker true and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("talkerNotifyState", true);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							if (confOpt.containsKey("talkerNotifyState") && Boolean.parseBoolean(confOpt.get("talkerNotifyState").toString())) {
								if (jsonObj != null && !jsonObj.isEmpty()) {
									if (!Boolean.parseBoolean(jsonObj.get("TalkerNotify").toString())) {
										ci.setConferenceOption(ConferenceOption.TALKER_NOTIFY, "false");
										logger.info("ProcessEvent unset talker conf");
										logger.info(
												"conf message triggered conf talker false and update conf collection: "
														+ jsonObj.toJson());
										logger.info(
												"conf message triggered conf talker false and update conf collection: "
														+ mappedMsg.toJson());
										confOpt.replace("talkerNotifyState", false);
										updateConfCollection(jsonObj.get("ConfID").toString(), confJs, ci);
									}
								}
							}
							return;
						}
						// Linked and unlinked conferences are only logged; types not listed in
						// this switch fall through with no action.
						case conflinked -> logger
								.info(String.valueOf(msgType) + " handled: " + event + System.lineSeparator());

						case confunlinked -> logger
								.info(String.valueOf(msgType) + " handled: " + event + System.lineSeparator());
					}
				}
			}
		} catch (Exception ex) {
			// Catches whatever the handlers throw, such as a missing field or an unknown
			// conference, so a bad event is logged rather than thrown to the caller.
			logger.error(null, ex);
		}
	}

	/**
	 * Stores a conference's JSON and tells Adobe. A participants value that is a JsonArray of
	 * single-entry objects is flattened into one object, keyed by each entry's first key with its
	 * value as a string: [{"12":"a"},{"34":"b"}] becomes {"12":"a","34":"b"}. An empty object is
	 * not stored, but Adobe is still notified, with ci or, when ci is null, the stored
	 * ConferenceInfo.
	 */
	@SuppressWarnings("unchecked")
	public void updateConfCollection(String confId, JsonObject confJs, ConferenceInfo ci) {
		logger.info("updateconfcollection: " + confId + ":" + confJs.toString());
		if (confJs == null || confJs.equals(new JsonObject()) || confJs.toJson() == "{}") {
			logger.info("mappedMessage not right.");
		} else {
			if (confJs.containsKey("participants")) {
				Object confJsonObject = confJs.get("participants");
				if (confJsonObject instanceof JsonArray) {
					JsonArray confJsonArray = (JsonArray) confJsonObject;
					JsonObject parts = new JsonObject();
					confJsonArray.forEach((k) -> {
						logger.info("updateconfcollection confJsonObj iterators: "
								+ ((JsonObject) k).keySet().iterator().next().toLowerCase() + ":"
								+ ((JsonObject) k).values().iterator().next().toString());
						parts.put(((JsonObject) k).keySet().iterator().next().toString(),
								((JsonObject) k).values().iterator().next().toString());
					});
					confJs.put("participants", parts);
				}
			}
			logger.info("_conferences paramString, confJsonObj: " + confId + "," + confJs.toJson());
			logger.info("confJsonObj == {}: " + (confJs.toJson() == "{}"));
			logger.info("confJsonObj == new JsonObject" + confJs.equals(new JsonObject()));
			// Puts the same confJs object back, so the option flags already changed in place stay
			// stored under this id.
			_conferences.put(confId, confJs);
		}

		if (ci != null) {
			updateConfAdobe(confId, ci, _cb);
		} else {
			updateConfAdobe(confId, _telephonyConferences.get(confId), _cb);
		}
	}

	/**
	 * Replaces the stored record for the message's PartID, inside the conference's participants
	 * object, with the mapped record under that id. If the mapped message has no entry for the id,
	 * null is stored. A missing conference or participants object, or a participants value that is
	 * not a JsonObject, throws and is logged.
	 */
	public void updateParticipantsEntry(JsonObject mappedMsg, JsonObject jsonObj) {
		try {
			if (mappedMsg != null && mappedMsg != new JsonObject()) {
				logger.info(
						"updateParticipantsEntry participants before: "
								+ ((JsonObject) (_conferences.get(jsonObj.get("ConfID").toString()))
										.get("participants"))
												.toJson());
				((JsonObject) (_conferences.get(jsonObj.get("ConfID").toString())).get("participants"))
						.put(jsonObj.get("PartID").toString(),
								mappedMsg.get(jsonObj.get("PartID").toString()));
				logger.info(
						"updateParticipantsEntry participants after: "
								+ ((JsonObject) (_conferences.get(jsonObj.get("ConfID").toString()))
										.get("participants"))
												.toJson());
			} else {
				logger.info("mappedMessage not right.");
			}
		} catch (Exception ex) {
			logger.error("Update Participants Entry error.", ex);
		}
	}

	/**
	 * Like the forwarding methods below, passes the call to HttpClient with the REST URI and the
	 * session id current at call time.
	 */
	@Override
	public CompletableFuture<JsonObject> cancelDialoutAsync(String confId, String partId) {
		return httpClient.cancelDialoutAsync(confId, partId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> clearAccessCodeAsync(String confId) {
		return httpClient.clearAccessCodeAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> clearWatchAsync(String confId) {
		return httpClient.clearConferenceWatchAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> dialOutAsync(String confId, String phoneNumber, Integer dialOutType,
			Integer participantType, Integer unusedField, String firstName, String language,
			String companyName, String lastName, String email, String dnis,
			Optional<Integer> unusedField2, Boolean lockMeetings) {
		return httpClient.dialOutAsync(confId, phoneNumber, dialOutType, participantType, unusedField,
				firstName, language, companyName, lastName, email, dnis,
				unusedField2, lockMeetings, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> endConferenceAsync(String confId) {
		return httpClient.endConferenceAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	/**
	 * Optional.of throws NullPointerException for a null argument, so all three values must be
	 * non-null even though HttpClient takes Optionals.
	 */
	@Override
	public CompletableFuture<JsonObject> findConferenceAsync(String confId, String passcode,
			String phone) {
		Optional<String> oConfId = Optional.of(confId);
		Optional<String> oPasscode = Optional.of(passcode);
		Optional<String> oPhone = Optional.of(phone);
		return httpClient.findConferenceAsync(oConfId, oPasscode, oPhone, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> getConferenceStateAsync(String confId) {
		return httpClient.getConferenceStateAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> getPIAVersion() {
		return httpClient.getPiaVersion(httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> getWatchesAsync() {
		return httpClient.getWatchesAsync(httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> hangUpAsync(String confId, String partId) {
		return httpClient.hangupAsync(confId, partId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> mohOffAsync(String confId) {
		return httpClient.mohOffAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> moveToMainConfAsync(String confId, String partId) {
		return httpClient.moveToMainConfAsync(confId, partId, httpClient.getUriRest(), _sessionId);
	}

	/**
	 * A move to a sub-conference whose id equals the main conference id is sent as a move to the
	 * main conference.
	 */
	@Override
	public CompletableFuture<JsonObject> moveToSubConfAsync(String confId, String partId, String subConfId) {
		if (subConfId.equals(confId)) {
			return httpClient.moveToMainConfAsync(confId, partId, httpClient.getUriRest(), _sessionId);
		} else {
			return httpClient.moveToSubConfAsync(confId, partId, subConfId, httpClient.getUriRest(), _sessionId);
		}
	}

	@Override
	public CompletableFuture<JsonObject> pauseRecordingAsync(String confId, Boolean disableDTMF) {
		return httpClient.pauseRecordingAsync(confId, disableDTMF, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> removeAllWatchesAsync() {
		return httpClient.removeAllConferenceWatchesAsync(httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> removeWatchesAsync(String[] conferenceIds) {
		return httpClient.removeConferenceWatchesAsync(conferenceIds, httpClient.getUriRest(), _sessionId);
	}

	/**
	 * Sends the credentials without any session id.
	 */
	@Override
	public CompletableFuture<JsonObject> reservationBy(String clientId, String clientPw, String clientToken,
			String webId, String webPw, String webToken) {
		return httpClient.reservationBy(clientId, clientPw, clientToken, webId, webPw, webToken);
	}

	@Override
	public CompletableFuture<JsonObject> resumeRecordingAsync(String confId, Boolean disableDTMF) {
		return httpClient.resumeRecordingAsync(confId, disableDTMF, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> setAccessCodeAsync(String confId, String pin) {
		return httpClient.setAccessCodeAsync(confId, pin, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> setConferenceOptionAsync(String conferenceId, Integer option) {
		return httpClient.setConferenceOptionAsync(conferenceId, option, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> setParticipantInfoAsync(String conferenceId, String participantId,
			String firstName, String lastName, String companyName, String phoneNumber, String emailAddress) {
		return httpClient.setParticipantInfoAsync(conferenceId, participantId, firstName, lastName, companyName,
				phoneNumber, emailAddress, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> setParticipantOptionAsync(String conferenceId, String participantId,
			Integer option) {
		return httpClient.setParticipantOptionAsync(conferenceId, participantId, option, httpClient.getUriRest(),
				_sessionId);
	}

	/**
	 * Records the request time in _talkerMap before sending.
	 */
	@Override
	public CompletableFuture<JsonObject> startConferenceAsync(String conferenceId) {
		_talkerMap.put(conferenceId, LocalDateTime.now());
		return httpClient.startConferenceAsync(conferenceId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> startRecordingAsync(String clientId, String clientPw, String webId,
			String webPw, String fileName, String fileType, Boolean playPrompt, Boolean disableDTMF,
			String confId) {
		return httpClient.startRecordingAsync(clientId, clientPw, webId, webPw, fileName, fileType, playPrompt,
				disableDTMF, httpClient.getUriRest(), _sessionId, confId);
	}

	@Override
	public CompletableFuture<JsonObject> startRecordingWarnAsync(String confId, Boolean disableDTMF) {
		return httpClient.startRecordingWarnAsync(confId, disableDTMF, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> stopRecordingAsync(String confId, Boolean disableDTMF) {
		return httpClient.stopRecordingAsync(confId, disableDTMF, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> stopRecordingWarnAsync(String confId, Boolean disableDTMF) {
		return httpClient.stopRecordingWarnAsync(confId, disableDTMF, httpClient.getUriRest(), _sessionId);
	}

	/**
	 * Sends the credentials and the REST URI without a session id; processEvent uses the same
	 * HttpClient call to obtain a new one.
	 */
	@Override
	public CompletableFuture<JsonObject> subscribeToPiaAsync(String clientId, String clientPw, String clientToken,
			String webId, String webPw, String webToken) {
		return httpClient.subscribeToPiaAsync(clientId, clientPw, clientToken, webId, webPw, httpClient.getUriRest());
	}

	@Override
	public CompletableFuture<JsonObject> toggleEntryExitOptionAsync(String conferenceId) {
		return httpClient.toggleEntryExitOptionAsync(conferenceId, httpClient.getUriRest(), _sessionId);
	}

	@Override
	public CompletableFuture<JsonObject> watchConferenceAsync(String confId) {
		return httpClient.watchConferenceAsync(confId, httpClient.getUriRest(), _sessionId);
	}

	/**
	 * Turns a PIA participant message into the stored record shape: a one-entry object keyed by
	 * PartID. Its value uses the field names that partinfo later compares, such as muteState,
	 * listenLevel, voiceLevel, subConfId, connected and participantType. For example,
	 * {"PartID":"12","Mute":"true","VoiceLevel":3} gives
	 * {"12":{"participantId":"12","muteState":true,"voiceLevel":3,...}}, with defaults for absent
	 * fields. Errors such as a missing PartID are logged and an empty object is returned.
	 */
	public JsonObject mapAndTranslateMessage(JsonObject newMessage, ResponseTypes.PiaPollMsgType msgJsonType) {
		JsonObject newMsgJson = new JsonObject();
		try {
			// only participant messages are translated; other types yield an empty object
			switch (ResponseTypes.PiaPollMsgType.valueOf(msgJsonType.toString())) {
				case partinfo -> {
					if (!newMessage.isEmpty()) {
						// A positive DialoutError yields a placeholder record with blank or false
						// values and levels 0, keeping only the participant id and type, so the
						// stored participant reads as disconnected and unmuted. A zero or negative
						// value falls through to normal mapping, and a non-numeric one throws,
						// returning an empty object.
						if (newMessage.containsKey("DialoutError")
								&& Integer.parseInt(newMessage.get("DialoutError").toString()) > 0) {
							JsonObject errorPartJson = new JsonObject();
							errorPartJson.put("ANI", "");
							errorPartJson.put("callerPin", "");
							errorPartJson.put("company", "");
							errorPartJson.put("confId", "");
							errorPartJson.put("connected", false);
							errorPartJson.put("DNIS", "");
							errorPartJson.put("email", "");
							errorPartJson.put("firstName", "");
							errorPartJson.put("hangUpState", false);
							errorPartJson.put("holdState", "");
							errorPartJson.put("holdWithMusicState", false);
							errorPartJson.put("lastName", "");
							errorPartJson.put("listenLevel", 0);
							errorPartJson.put("listenOnly", false);
							errorPartJson.put("listenTickDown", false);
							errorPartJson.put("listenTickUp", false);
							errorPartJson.put("muteState", false);
							errorPartJson.put("participantId", newMessage.get("PartID").toString());
							errorPartJson.put("participantType", newMessage.get("PartType"));
							errorPartJson.put("phone", "");
							errorPartJson.put("subConfId", "");
							errorPartJson.put("voiceLevel", 0);
							errorPartJson.put("voiceTickDown", false);
							errorPartJson.put("voiceTickUp", false);
							errorPartJson.put("codec", "");
							errorPartJson.put("dialOut", false);
							newMsgJson.put(newMessage.get("PartID").toString(), errorPartJson);
							return newMsgJson;
						}
						logger.info("mapAndTranslate message: " + newMessage.toJson());
						JsonObject syncPartJson = new JsonObject();
						syncPartJson.put("ANI", newMessage.containsKey("ANI") ? newMessage.get("ANI").toString() : "");
						syncPartJson.put("callerPin", "");
						syncPartJson.put("company", newMessage.containsKey("Company") ? newMessage.get("Company")
								.toString() : "");
						syncPartJson.put("confId", newMessage.containsKey("ConfID") ? newMessage.get("ConfID")
								.toString() : "");
						// Connected, ListenLevel, VoiceLevel, PartType and Codec are copied as
						// parsed rather than converted. voiceLevel defaults to the string "0"
						// while listenLevel defaults to the number 0; partinfo reads both through
						// toString, so either form parses.
						syncPartJson.put("connected",
								newMessage.containsKey("Connected") ? newMessage.get("Connected") : false);
						syncPartJson.put("email", newMessage.containsKey("Email") ? newMessage.get("Email")
								.toString() : "");
						syncPartJson.put("firstName", newMessage.containsKey("FirstName") ? newMessage.get("FirstName")
								.toString() : "");
						syncPartJson.put("hangUpState",
								newMessage.containsKey("HangUp")
										? Boolean.parseBoolean(newMessage.get("HangUp").toString())
										: false);
						syncPartJson.put("holdState", newMessage.containsKey("Hold")
								? Boolean.parseBoolean(newMessage.get("Hold").toString())
								: false);
						// holdWithMusicState, callerPin and dialOut are set to fixed values
						// whatever the message holds.
						syncPartJson.put("holdWithMusicState", false);
						syncPartJson.put("lastName", newMessage.containsKey("LastName") ? newMessage.get("LastName")
								.toString() : "");
						syncPartJson.put("listenLevel",
								newMessage.containsKey("ListenLevel") ? newMessage.get("ListenLevel") : 0);
						syncPartJson.put("listenOnly",
								newMessage.containsKey("ListenOnly")
										? Boolean.parseBoolean(newMessage.get("ListenOnly").toString())
										: false);
						syncPartJson.put("listenTickDown",
								newMessage.containsKey("ListenTickDown")
										? Boolean.parseBoolean(newMessage.get("ListenTickDown").toString())
										: false);
						syncPartJson.put("listenTickUp",
								newMessage.containsKey("ListenTickUp")
										? Boolean.parseBoolean(newMessage.get("ListenTickUp").toString())
										: false);
						syncPartJson.put("muteState", newMessage.containsKey("Mute")
								? Boolean.parseBoolean(newMessage.get("Mute").toString())
								: false);
						syncPartJson.put("participantId",
								newMessage.containsKey("PartID") ? newMessage.get("PartID").toString() : "");
						syncPartJson.put("participantType",
								newMessage.containsKey("PartType") ? newMessage.get("PartType") : "");
						syncPartJson.put("phone",
								newMessage.containsKey("Phone") ? newMessage.get("Phone").toString() : "");
						syncPartJson.put("subConfId",
								newMessage.containsKey("SubConfID") ? newMessage.get("SubConfID").toString() : "");
						syncPartJson.put("voiceLevel",
								newMessage.containsKey("VoiceLevel") ? newMessage.get("VoiceLevel") : "0");
						syncPartJson.put("voiceTickDown",
								newMessage.containsKey("VoiceTickDown")
										? Boolean.parseBoolean(newMessage.get("VoiceTickDown").toString())
										: false);
						syncPartJson.put("voiceTickUp",
								newMessage.containsKey("VoiceTickUp")
										? Boolean.parseBoolean(newMessage.get("VoiceTickUp").toString())
										: false);
						syncPartJson.put("codec",
								newMessage.containsKey("Codec") ? newMessage.get("Codec") : "");
						syncPartJson.put("dialOut", false);
						newMsgJson.put(newMessage.get("PartID").toString(), syncPartJson);
					}
				}
			}
		} catch (Exception ex) {
			logger.error(null, ex);
		}
		logger.info("mapAndTranslate ret: " + newMsgJson.toJson());
		return newMsgJson;
	}

}

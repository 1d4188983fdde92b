/*
 * Declares the asynchronous operations of a PIA client: conference control, participant control,
 * recording, access codes, watches, subscription and reservation. Every method returns a
 * CompletableFuture that completes with a JsonObject, so a caller chains on or joins the future
 * instead of getting a result directly from the call. Conference-level calls take a conference ID
 * string, and participant-level calls add a participant ID after it.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface PiaClientInterface {
		
	/**
	 * Cancels a dial-out identified by both the conference ID and the participant ID, in that
	 * order.
	 */
	public CompletableFuture<JsonObject>  cancelDialoutAsync(String confId, String partId);
	public CompletableFuture<JsonObject>  clearAccessCodeAsync(String confId);
	public CompletableFuture<JsonObject> clearWatchAsync(String confId);
	/**
	 * Integer and Boolean parameters are boxed, so null can be passed for them. unusedField2 takes
	 * Optional.empty() when there is no extra value, not null.
	 */
	public CompletableFuture<JsonObject>  dialOutAsync(String confId, String phoneNumber, Integer dialOutType
													 , Integer participantType, Integer unusedField, String firstName
													 , String language, String companyName
													 , String lastName, String email, String dnis
													 , Optional<Integer> unusedField2,Boolean lockMeetings);
	public CompletableFuture<JsonObject>  endConferenceAsync(String confId);
	/**
	 * All three lookup values are plain strings, so a passcode and a phone number swapped at the
	 * call site still compile.
	 */
	public CompletableFuture<JsonObject>  findConferenceAsync(String confId, String passcode, String phone);
	public CompletableFuture<JsonObject> getConferenceStateAsync(String confId);
	/**
	 * Returns a future like every other method here, even though its name lacks the Async suffix.
	 */
	public CompletableFuture<JsonObject>  getPIAVersion();
	public CompletableFuture<JsonObject> getWatchesAsync();
	public CompletableFuture<JsonObject>  hangUpAsync(String confId, String partId);
	public CompletableFuture<JsonObject>  mohOffAsync(String confId);
	public CompletableFuture<JsonObject>  moveToMainConfAsync(String confId, String partId);
	/**
	 * Unlike moveToMainConfAsync, this call needs the target sub-conference ID as a third
	 * argument.
	 */
	public CompletableFuture<JsonObject>  moveToSubConfAsync(String confId, String partId, String subConfId);
	public CompletableFuture<JsonObject>  pauseRecordingAsync(String confId, Boolean disableDTMF);
	public CompletableFuture<JsonObject> removeAllWatchesAsync();
	/**
	 * Takes an array of conference IDs, whereas removeAllWatchesAsync takes no argument at all.
	 */
	public CompletableFuture<JsonObject> removeWatchesAsync(String[] conferenceIds);
	/**
	 * Takes the same six credential strings, in the same order, as subscribeToPiaAsync.
	 */
	public CompletableFuture<JsonObject> reservationBy(String clientId, String clientPw, String clientToken, String webId, String webPw, String webToken);
	public CompletableFuture<JsonObject>  resumeRecordingAsync(String confId, Boolean disableDTMF);
	public CompletableFuture<JsonObject>  setAccessCodeAsync(String confId, String pin);
	/**
	 * The option is a boxed Integer, so the signature also accepts null.
	 */
	public CompletableFuture<JsonObject>  setConferenceOptionAsync(String conferenceId, Integer option);
	public CompletableFuture<JsonObject>  setParticipantInfoAsync(String conferenceId, String participantId, String firstName
			   													, String lastName, String companyName, String phoneNumber, String emailAddress); 
	/**
	 * The participant option is a boxed Integer that follows the conference and participant IDs.
	 */
	public CompletableFuture<JsonObject>  setParticipantOptionAsync(String conferenceId, String participantId, Integer option);
	public CompletableFuture<JsonObject>  startConferenceAsync(String conferenceId);
	/**
	 * clientPw to fileType are plain positional strings, so callers must keep their order.
	 */
	public CompletableFuture<JsonObject>   startRecordingAsync(String clientId, String clientPw, String webId
															 , String webPw, String fileName, String fileType
															 , Boolean playPrompt, Boolean disableDTMF,  String confId);
	/**
	 * The recording calls after startRecordingAsync take only the conference ID and the DTMF flag.
	 */
	public CompletableFuture<JsonObject>  startRecordingWarnAsync(String confId, Boolean disableDTMF);
	public CompletableFuture<JsonObject>  stopRecordingAsync(String confId, Boolean disableDTMF);
	public CompletableFuture<JsonObject>  stopRecordingWarnAsync(String confId, Boolean disableDTMF);
	/**
	 * The client and web credentials for the session are passed in at subscription time.
	 */
	public CompletableFuture<JsonObject>  subscribeToPiaAsync(String clientId, String clientPw, String clientToken
															, String webId, String webPw, String webToken);
	public CompletableFuture<JsonObject>  toggleEntryExitOptionAsync(String conferenceId);
	public CompletableFuture<JsonObject>  watchConferenceAsync(String confId);
	
}

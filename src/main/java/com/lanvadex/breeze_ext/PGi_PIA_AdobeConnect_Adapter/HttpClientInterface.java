package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonObject;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Asynchronous calls to the conferencing service.
 * 
 */
public interface HttpClientInterface {

  /**
   * Dial out to a user.
   * 
   * @param conferenceId
   *          conference id String
   * @param phoneNumber
   *          Participants phone number to dialout to string
   * @param countryCode
   *          Participants phone number country code integer
   * @param numberType
   *          Participants phone number type integer
   * @param language
   *          Participants language id integer
   * @param participantName
   *          Participants name string
   * @param participantId
   *          participant id string
   * @param moderatorCode
   *          Moderator code string
   * @param accessCode
   *          Participant code for the user being dialed out to string
   * @param sessionId
   *          Authentication Id string
   * @param callerId
   *          Caller id string
   * @param waitTime
   *          Optional integer
   * @param muted
   *          Should the participant be muted upon dialing out boolean
   * @param customerReference
   *          string
   * @param notH323String
   *          string
   *
   * @return a JsonObject object
   */
  public CompletableFuture<JsonObject> dialOutAsync(String conferenceId, String phoneNumber, Integer countryCode, Integer numberType, Integer language,
      String participantName, String participantId, String moderatorCode, String accessCode, String sessionId, String callerId,
      Optional<Integer> waitTime, Boolean muted, String customerReference, String notH323String);

  /**
   * Hang up a participant.
   * 
   * @param conferenceId
   *          string
   * @param participantId
   *          string
   * @param sessionId
   *          string
   * @param bonusParam
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> hangupAsync(String conferenceId, String participantId, String sessionId, String bonusParam);

  /**
   * Sends a reservation request using the authorization parameters and the
   * callback URL.
   * 
   * @param userName
   *          string
   * @param password
   *          string
   * @param conferenceId
   *          string
   * @param callBackURL
   *          string
   * @param language
   *          string
   * @param id
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> reservationBy(String userName, String password, String conferenceId, String callBackURL, String language, String id);

  /**
   * Get the state of the conference.
   * 
   * @param conferenceId
   *          string
   * @param sessionId
   *          string
   * @param bonusParam
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> getConferenceStateAsync(String conferenceId, String sessionId, String bonusParam);

  /**
   * Finds a conference by phone, conference name or
   * conference id.
   * 
   * @param conferenceNumber
   *          Optional string
   * @param conferenceName
   *          Optional string
   * @param conferenceIdFilter
   *          Optional string
   * @param filler
   *          string
   * @param sessionId
   *          string
   *
   * @return JsonObject
   */
  public CompletableFuture<JsonObject> findConferenceAsync(Optional<String> conferenceNumber, Optional<String> conferenceName, Optional<String> conferenceIdFilter, String filler,
      String sessionId);

  /**
   * Set a conference option
   * 
   * @param conferenceId
   *          string
   * @param optionId
   *          integer
   * @param optionValue
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setConferenceOptionAsync(String conferenceId, Integer optionId, String optionValue, String sessionId);

  /**
   * Set participant options.
   * 
   * @param conferenceId
   *          string
   * @param participantId
   *          string
   * @param optionId
   *          integer
   * @param optionValue
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setParticipantOptionAsync(String conferenceId, String participantId, Integer optionId, String optionValue, String sessionId);

  /**
   * Toggle the entry/exit announcement option
   * 
   * @param conferenceId
   *          string
   * @param accessCode
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> toggleEntryExitOptionAsync(String conferenceId, String accessCode, String sessionId);

  /**
   * Begin record conference request
   * 
   * @param userId
   *          string
   * @param password
   *          string
   * @param callBackURL
   *          string
   * @param conferenceId
   *          string
   * @param language
   *          string
   * @param sessionId
   *          string
   * @param filler1
   *          Boolean
   * @param filler2
   *          Boolean
   * @param filler3
   *          string
   * @param filler4
   *          string
   * @param filler5
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startRecordingAsync(String userId, String password, String callBackURL, String conferenceId, String language, String sessionId,
      Boolean filler1, Boolean filler2, String filler3, String filler4, String filler5);

  /**
   * Stop conference recording
   * 
   * @param userId
   *          string
   * @param filler1
   *          Boolean
   * @param sessionId
   *          string
   * @param conferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> stopRecordingAsync(String userId, Boolean filler1, String sessionId, String conferenceId);

  /**
   * Pause conference recording
   * 
   * @param userId
   *          string
   * @param filler1
   *          Boolean
   * @param sessionId
   *          string
   * @param filler2
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> pauseRecordingAsync(String userId, Boolean filler1, String sessionId, String filler2);

  /**
   * Resume conference recording
   * 
   * @param userId
   *          string
   * @param filler1
   *          Boolean
   * @param sessionId
   *          string
   * @param filler2
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> resumeRecordingAsync(String userId, Boolean filler1, String sessionId, String filler2);

  /**
   * Start recording warning
   * 
   * @param userId
   *          string
   * @param filler1
   *          Boolean
   * @param sessionId
   *          string
   * @param conferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startRecordingWarnAsync(String userId, Boolean filler1, String sessionId, String conferenceId);

  /**
   * Stop recording warning
   * 
   * @param userId
   *          string
   * @param filler1
   *          Boolean
   * @param sessionId
   *          string
   * @param conferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> stopRecordingWarnAsync(String userId, Boolean filler1, String sessionId, String conferenceId);

  /**
   * Move a user into a main-conference
   * 
   * @param requesterID
   *          string
   * @param sessionId
   *          string
   * @param participantId
   *          string
   * @param newConferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> moveToMainConfAsync(String requesterID, String sessionId, String participantId, String newConferenceId);

  /**
   * Move a user into a sub-conference
   * 
   * @param requesterID
   *          string
   * @param sessionId
   *          string
   * @param mainConferenceId
   *          string
   * @param participantId
   *          string
   * @param newConferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> moveToSubConfAsync(String requesterID, String sessionId, String mainConferenceId, String participantId, String newConferenceId);

  /**
   * Start a conference
   * 
   * @param conferenceId
   *          string
   * @param accessCode
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startConferenceAsync(String conferenceId, String accessCode, String sessionId);

  /**
   * Terminate a conference.
   * 
   * @param conferenceId
   *          string
   * @param accessCode
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> endConferenceAsync(String conferenceId, String accessCode, String sessionId);

  /**
   * Set participant information.
   * 
   * @param participantName
   *          string
   * @param phoneNumber
   *          string
   * @param address
   *          string
   * @param zipCode
   *          string
   * @param state
   *          string
   * @param country
   *          string
   * @param state2
   *          string
   * @param bonusParam
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setParticipantInfoAsync(String participantName, String phoneNumber, String address, String zipCode, String state, String country, String state2,
      String bonusParam, String sessionId);

  /**
   * Set conference access code
   * 
   * @param accessCode
   *          string
   * @param parentConferencePin
   *          string
   * @param sessionId
   *          string
   * @param bonusParam
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setAccessCodeAsync(String accessCode, String parentConferencePin, String sessionId, String bonusParam);

  /**
   * Clear the participants access code
   * 
   * @param conferenceId
   *          string
   * @param accessCode
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> clearAccessCodeAsync(String conferenceId, String accessCode, String sessionId);

  /**
   * Turn the music on hold off
   * 
   * @param conferenceId
   *          string
   * @param accessCode
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> mohOffAsync(String conferenceId, String accessCode, String sessionId);

  /**
   * Stop a specific dial out attempt
   * 
   * @param dialoutConferenceId
   *          string
   * @param requesterId
   *          string
   * @param participant
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> cancelDialoutAsync(String dialoutConferenceId, String requesterId, String participant, String sessionId);

  /**
   * Watch a conference
   * 
   * @param watchId
   *          string
   * @param sessionId
   *          string
   * @param conferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> watchConferenceAsync(String watchId, String sessionId, String conferenceId);

  /**
   * Clear a conference watch
   * 
   * @param sessionId
   *          string
   * @param watchId
   *          string
   * @param conferenceId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> clearConferenceWatchAsync(String sessionId, String watchId, String conferenceId);

  /**
   * Get a list of conference watches
   * 
   * @param conferenceId
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> getWatchesAsync(String conferenceId, String sessionId);

  /**
   * Remove all conference watches
   * 
   * @param conferenceId
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> removeAllConferenceWatchesAsync(String conferenceId, String sessionId);

  /**
   * Remove the watches of the given conferences
   * 
   * @param conferenceIds
   *          string conference ids array
   * @param sessionId
   *          string
   * @param bonusParam
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> removeConferenceWatchesAsync(String[] conferenceIds, String sessionId, String bonusParam);

  /**
   * Subscribe to the PIA to start receiving events
   * 
   * @param userId
   *          string
   * @param password
   *          string
   * @param sessionId
   *          string
   * @param requestorId
   *          string
   * @param callBackURL
   *          string
   * @param isEMEA
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> subscribeToPiaAsync(String userId, String password, String sessionId, String requestorId, String callBackURL, String isEMEA);

  /**
   * Get PIA version
   * 
   * @param sessionId
   *          string
   * @param userId
   *         string
   * 
   * @return JsonObject
   */
  public CompletableFuture<JsonObject> getPiaVersion(String sessionId, String userId);

  /**
   * Get a center audio recording
   * 
   * @param downloadURL
   *          string
   * @param fileName
   *          string
   * @return the recording stream
   */
  public CompletableFuture<InputStream> getRecording(String downloadURL, String fileName);

}

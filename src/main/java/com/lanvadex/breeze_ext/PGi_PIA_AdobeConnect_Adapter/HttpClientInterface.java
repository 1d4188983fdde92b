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
   * @param dialOutType
   *          Dial out type integer
   * @param participantType
   *          Participant type integer
   * @param unusedField
   *          integer
   * @param firstName
   *          Participants first name string
   * @param language
   *          Participants language string
   * @param companyName
   *          Participants company name string
   * @param lastName
   *          Participants last name string
   * @param email
   *          string
   * @param dnis
   *          string
   * @param unusedField2
   *          Optional integer
   * @param lockMeetings
   *          Should the dial out override a locked conference boolean
   * @param uri
   *          string
   * @param sessionId
   *          Authentication Id string
   *
   * @return a JsonObject object
   */
  public CompletableFuture<JsonObject> dialOutAsync(String conferenceId, String phoneNumber, Integer dialOutType, Integer participantType, Integer unusedField,
      String firstName, String language, String companyName, String lastName, String email, String dnis,
      Optional<Integer> unusedField2, Boolean lockMeetings, String uri, String sessionId);

  /**
   * Hang up a participant.
   * 
   * @param confId
   *          string
   * @param participantId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> hangupAsync(String confId, String participantId, String uri, String sessionId);

  /**
   * Sends a reservation request using the authorization parameters and the
   * callback URL.
   * 
   * @param apiId
   *          string
   * @param apiPassword
   *          string
   * @param clientId
   *          string
   * @param clientPassword
   *          string
   * @param extra
   *          string
   * @param modPasscode
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> reservationBy(String apiId, String apiPassword, String clientId, String clientPassword, String extra, String modPasscode);

  /**
   * Get the state of the conference.
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> getConferenceStateAsync(String confId, String uri, String sessionId);

  /**
   * Finds a conference by phone, conference name or
   * conference id.
   * 
   * @param confId
   *          Optional string
   * @param passcode
   *          Optional string
   * @param phone
   *          Optional string
   * @param uri
   *          string
   * @param sessionId
   *          string
   *
   * @return JsonObject
   */
  public CompletableFuture<JsonObject> findConferenceAsync(Optional<String> confId, Optional<String> passcode, Optional<String> phone, String uri,
      String sessionId);

  /**
   * Set a conference option
   * 
   * @param confId
   *          string
   * @param option
   *          integer
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setConferenceOptionAsync(String confId, Integer option, String uri, String sessionId);

  /**
   * Set participant options.
   * 
   * @param confId
   *          string
   * @param participantId
   *          string
   * @param option
   *          integer
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setParticipantOptionAsync(String confId, String participantId, Integer option, String uri, String sessionId);

  /**
   * Toggle the entry/exit announcement option
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> toggleEntryExitOptionAsync(String confId, String uri, String sessionId);

  /**
   * Begin record conference request
   * 
   * @param clientId
   *          string
   * @param clientPw
   *          string
   * @param webId
   *          string
   * @param webPw
   *          string
   * @param fileName
   *          string
   * @param fileType
   *          string
   * @param playPrompt
   *          Boolean
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * @param confId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startRecordingAsync(String clientId, String clientPw, String webId, String webPw, String fileName, String fileType,
      Boolean playPrompt, Boolean disableDTMF, String uri, String sessionId, String confId);

  /**
   * Stop conference recording
   * 
   * @param confId
   *          string
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> stopRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId);

  /**
   * Pause conference recording
   * 
   * @param confId
   *          string
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> pauseRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId);

  /**
   * Resume conference recording
   * 
   * @param confId
   *          string
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> resumeRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId);

  /**
   * Start recording warning
   * 
   * @param confId
   *          string
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startRecordingWarnAsync(String confId, Boolean disableDTMF, String uri, String sessionId);

  /**
   * Stop recording warning
   * 
   * @param confId
   *          string
   * @param disableDTMF
   *          Boolean
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> stopRecordingWarnAsync(String confId, Boolean disableDTMF, String uri, String sessionId);

  /**
   * Move a user into a main-conference
   * 
   * @param confId
   *          string
   * @param partId
   *          string
   * @param url
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> moveToMainConfAsync(String confId, String partId, String url, String sessionId);

  /**
   * Move a user into a sub-conference
   * 
   * @param confId
   *          string
   * @param partId
   *          string
   * @param subConfId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> moveToSubConfAsync(String confId, String partId, String subConfId, String uri, String sessionId);

  /**
   * Start a conference
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> startConferenceAsync(String confId, String uri, String sessionId);

  /**
   * Terminate a conference.
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> endConferenceAsync(String confId, String uri, String sessionId);

  /**
   * Set participant information.
   * 
   * @param confId
   *          string
   * @param participantId
   *          string
   * @param firstName
   *          string
   * @param lastName
   *          string
   * @param companyName
   *          string
   * @param phoneNumber
   *          string
   * @param emailAddress
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setParticipantInfoAsync(String confId, String participantId, String firstName, String lastName, String companyName, String phoneNumber, String emailAddress,
      String uri, String sessionId);

  /**
   * Set conference access code
   * 
   * @param confId
   *          string
   * @param pin
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> setAccessCodeAsync(String confId, String pin, String uri, String sessionId);

  /**
   * Clear the participants access code
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> clearAccessCodeAsync(String confId, String uri, String sessionId);

  /**
   * Turn the music on hold off
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> mohOffAsync(String confId, String uri, String sessionId);

  /**
   * Stop a specific dial out attempt
   * 
   * @param conferenceId
   *          string
   * @param participantId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> cancelDialoutAsync(String conferenceId, String participantId, String uri, String sessionId);

  /**
   * Watch a conference
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> watchConferenceAsync(String confId, String uri, String sessionId);

  /**
   * Clear a conference watch
   * 
   * @param confId
   *          string
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> clearConferenceWatchAsync(String confId, String uri, String sessionId);

  /**
   * Get a list of conference watches
   * 
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> getWatchesAsync(String uri, String sessionId);

  /**
   * Remove all conference watches
   * 
   * @param sessionId
   *          string
   * @param uri
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> removeAllConferenceWatchesAsync(String sessionId, String uri);

  /**
   * Remove the watches of the given conferences
   * 
   * @param confIds
   *          string conference ids array
   * @param uri
   *          string
   * @param sessionId
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> removeConferenceWatchesAsync(String[] confIds, String uri, String sessionId);

  /**
   * Subscribe to the PIA to start receiving events
   * 
   * @param apiId
   *          string
   * @param apiPassword
   *          string
   * @param token
   *          string
   * @param clientId
   *          string
   * @param clientPassword
   *          string
   * @param uri
   *          string
   * 
   * @return plain JsonObject object
   */
  public CompletableFuture<JsonObject> subscribeToPiaAsync(String apiId, String apiPassword, String token, String clientId, String clientPassword, String uri);

  /**
   * Get PIA version
   * 
   * @param uri
   *          string
   * @param sessionId
   *         string
   * 
   * @return JsonObject
   */
  public CompletableFuture<JsonObject> getPiaVersion(String uri, String sessionId);

  /**
   * Get a center audio recording
   * 
   * @param downloadUrl
   *          string
   * @param fileName
   *          string
   * @return the recording stream
   */
  public CompletableFuture<InputStream> getRecording(String downloadUrl, String fileName);

}

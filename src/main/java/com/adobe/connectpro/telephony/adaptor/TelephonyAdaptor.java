/*
 * The contract a telephony provider implements for the host. It covers setup and profile
 * validation, conference lifecycle, caller control, recording and downloads, options, localization
 * and inbound callbacks. Most calls report failure as an AdaptorException carrying a FailureCode.
 * destroyAdaptor, destroyConferenceSession and the Connect-room notices declare no exception.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.List;
import java.util.Map;

/** A telephony provider plug-in, driven by the telephony host. */
public interface TelephonyAdaptor {
    /** Why the host stops an audio recording. */
    enum StopRecordingCause { HOST_REQUEST }

    /**
     * Receives the TelephonyCallback through which the adaptor reports conference and caller
     * changes back to the host.
     */
    void initAdaptor(TelephonyCallback callback, Map<String, String> telephonySettings, String adaptorInstanceId)
            throws AdaptorException;

    void destroyAdaptor();

    List<AdaptorField> getTelephonyFieldInfo() throws AdaptorException;

    List<DialInStep> getDialInSteps() throws AdaptorException;

    /**
     * Returns the dial-in numbers the profile yields. A refused profile can be signalled with
     * ValidateException, which is an AdaptorException, so callers catching AdaptorException also
     * see it.
     */
    List<ConferenceNumber> validateTelephonyProfile(Map<String, String> telephonyProfileInfo) throws AdaptorException;

    /**
     * The returned conference id is the key that every conference-level method below takes.
     */
    String initConferenceSession(Map<String, String> telephonyProfileInfo) throws AdaptorException;

    /**
     * Takes the known callers along with the profile and, like initConferenceSession, returns a
     * conference id.
     */
    String reconnectConference(Map<String, String> telephonyProfileInfo, List<TelephonyUserInfo> users)
            throws AdaptorException;

    void destroyConferenceSession(String conferenceId);

    void startConference(String conferenceId) throws AdaptorException;

    void endConference(String conferenceId) throws AdaptorException;

    void onConnectRoomEmpty(String conferenceId);

    void onConnectUserLeft(String conferenceId, String participantId);

    ConferenceInfo getConferenceInfo(String conferenceId) throws AdaptorException;

    List<TelephonyUserInfo> getUserList(String conferenceId) throws AdaptorException;

    List<String> getSubConferenceIds(String conferenceId, int count) throws AdaptorException;

    void moveUserToSubConference(String conferenceId, String participantId, String subConferenceId)
            throws AdaptorException;

    void moveAllToMainConference(String conferenceId) throws AdaptorException;

    String dialOut(String conferenceId, String phoneNumber, TelephonyUserInfo.UserType userType, String userName,
            boolean applyConfOptions) throws AdaptorException;

    void hangUp(String conferenceId, String participantId) throws AdaptorException;

    void muteAll(String conferenceId) throws AdaptorException;

    void startRecording(String conferenceId, String fileName) throws AdaptorException;

    void stopRecording(String conferenceId, StopRecordingCause cause) throws AdaptorException;

    /**
     * Returns a string id. TelephonyCallback.audioDownloadComplete reports completion by download
     * id and success flag.
     */
    String addPendingAudioDownload(String[] downloadURLs, String[] headers, String downloadPath) throws AdaptorException;

    void setAnnouncementOption(String conferenceId, AnnouncementOption option, String value) throws AdaptorException;

    void setConferenceOption(String conferenceId, ConferenceOption option, String value) throws AdaptorException;

    /**
     * The custom variants take a free-form option name for settings outside the ConferenceOption
     * and UserOption enums.
     */
    void setCustomConferenceOption(String conferenceId, String name, String value) throws AdaptorException;

    void setUserOption(String conferenceId, String participantId, UserOption option, String value)
            throws AdaptorException;

    void setCustomUserOption(String conferenceId, String participantId, String name, String value)
            throws AdaptorException;

    Map<String, Map<String, String>> getLocalizationStrings() throws AdaptorException;

    /**
     * Receives request parameters with each name mapped to all its values, and returns a string
     * reply.
     */
    String adaptorCallback(Map<String, String[]> callbackParameters);
}

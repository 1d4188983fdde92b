/*
 * The interface the host implements for adaptors. It supplies a host name and token checks, and
 * receives notices of conference start, reconnect, updates and end. It also receives caller
 * arrivals, departures and updates, failures carrying a FailureCode, recording and download
 * outcomes, and custom messages to chosen callers.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.List;
import java.util.Map;

/** The telephony host's side: an adaptor reports conference and caller changes through it. */
public interface TelephonyCallback {
    String getCallBackServerHostName();

    boolean isValidTelephonyToken(String conferenceId, String token);

    void conferenceStarted(String conferenceId, ConferenceInfo info, List<TelephonyUserInfo> users);

    void startConferenceFailed(String conferenceId, FailureCode code);

    void conferenceReconnected(String conferenceId, ConferenceInfo info, List<TelephonyUserInfo> users);

    void conferenceInfoUpdated(String conferenceId, ConferenceInfo info);

    void conferenceEnded(String conferenceId);

    void userOnline(String conferenceId, TelephonyUserInfo user);

    /**
     * Departures pass only the caller's id, while arrivals and updates pass the full
     * TelephonyUserInfo.
     */
    void userOffline(String conferenceId, String telephonyUserId);

    void userInfoUpdated(String conferenceId, TelephonyUserInfo user);

    /**
     * An overload that updates several callers in one call.
     */
    void userInfoUpdated(String conferenceId, List<TelephonyUserInfo> users);

    void hangupFailed(String conferenceId, String telephonyUserId, FailureCode code);

    void dialOutFailed(String conferenceId, String telephonyUserId, FailureCode code);

    void movedToSubConferenceFailed(String conferenceId, String telephonyUserId, FailureCode code);

    void audioRecordingStarted(String conferenceId, String fileName, String header);

    void audioRecordingStopped(String conferenceId);

    void audioRecordingFailed(String conferenceId);

    void audioDownloadComplete(String downloadId, boolean success);

    void sendCustomMessage(String conferenceId, String[] telephonyUserIds, TelephonyUserInfo.UserType[] userTypes,
            String messageId, Map<String, String> parameters);
}

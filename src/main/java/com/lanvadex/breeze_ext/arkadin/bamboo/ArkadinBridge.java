/*
 * Contract for a bridge to the service reached at bambooURL, offering conference control calls and
 * listener registrations keyed by string IDs. authenticate and subscribeConference identify a
 * conference only by reference string and PIN, while the other conference operations take an
 * ArkadinConference object and, for per-person actions, an ArkadinParticipant. Each of these
 * control calls declares BambooException. DOM nodes are handed in through
 * enqueueRequestFromBamboo.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;
import com.lanvadex.breeze_ext.arkadin.bamboo.collection.ArkadinConferenceList;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ArkadinParticipantType;
import com.lanvadex.breeze_ext.arkadin.bamboo.exception.BambooException;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinBridgeEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinConferenceEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinParticipantEventListener;

import java.util.UUID;

import org.w3c.dom.Node;

public interface ArkadinBridge
{
    /**
     * Intialize Arkadin Bridge
     */
    void init(String bambooURL, String applicationID, String adaptorResponseURL, int disconnectTimeout);

    /**
     * isInitialized returns a primitive boolean but isConnected returns a Boolean wrapper, which
     * the type allows to be null, so unbox it with care.
     */
    boolean isInitialized();

    Boolean isConnected();

    ArkadinConferenceList getConferences();

    void dispose();

    void start();

    /**
     * Takes a DOM Node rather than a parsed message object. It returns void and declares no
     * exception, so nothing about handling the node comes back to the caller.
     */
    void enqueueRequestFromBamboo(Node node);

    /**
     * Returns a String and takes the authentication URL separately from the bambooURL given to
     * init.
     */
    String authenticate(String authenticateURL, String conferenceReference, String moderatorPinCode)
            throws BambooException;

    void subscribeConference(String conferenceReference, String moderatorPIN)
            throws BambooException;

    /**
     * file is a free string, and this signature fixes no form for it.
     */
    void startRecording(ArkadinConference arkadinConference, String file)
            throws BambooException;

    /**
     * stopRecording takes no file argument, unlike startRecording.
     */
    void stopRecording(ArkadinConference arkadinConference)
            throws BambooException;

    void unsubscribeConference(ArkadinConference arkadinConference)
            throws BambooException;

    void dropAll(ArkadinConference arkadinConference)
            throws BambooException;

    /**
     * dial describes the new participant by a caller-supplied UUID plus phone number, name and
     * ArkadinParticipantType, not by an ArkadinParticipant object.
     */
    void dial(ArkadinConference arkadinConference, String phoneNumber,
              String name, ArkadinParticipantType arkadinParticipantType, UUID participantUUID)
            throws BambooException;

    /**
     * Per-participant actions (drop, mute, unMute, holdOn, holdOff and the two moves) take both
     * the conference and the participant; dropAll and muteAll take only the conference.
     */
    void drop(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    void mute(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    void muteAll(ArkadinConference arkadinConference)
            throws BambooException;

    void unMute(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    void holdOn(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    void holdOff(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    /**
     * The sub-conference target is a plain string id. moveToMainConference takes none.
     */
    void moveToSubConference(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant, String subConferenceId)
            throws BambooException;

    void moveToMainConference(ArkadinConference arkadinConference, ArkadinParticipant arkadinParticipant)
            throws BambooException;

    /**
     * activateTalkIndicator takes only the conference and has no matching deactivate method in
     * this interface.
     */
    void activateTalkIndicator(ArkadinConference arkadinConference)
            throws BambooException;

    /**
     * Each add method pairs a caller-chosen string key with one listener; removeAllHandlers takes
     * such a key and returns a Boolean.
     */
    void addConnectionStatusHandler(String connectionStatus, ArkadinBridgeEventListener connectionListener);

    void addErrorHandler(String errorHandlerUID, ArkadinErrorEventListener listener);

    void addConferenceRegistered(String conferenceRegisteredUID, ArkadinConferenceEventListener conferenceStatusChangedEventListener);

    void addConferenceUnregistered(String conferenceUnregisteredUID, ArkadinConferenceEventListener conferenceStatusChangedEventListener);

    void addConferenceClosed(String conferenceClosedUID, ArkadinConferenceEventListener conferenceStatusChangedEventListener);

    void addConferenceArrived(String conferenceArrivedUID, ArkadinConferenceEventListener conferenceStatusChangedEventListener);

    void addParticipantArrival(String participantArrivedUID, ArkadinParticipantEventListener participantStatusChangedEventListener);

    void addParticipantLeft(String participantLeftUID, ArkadinParticipantEventListener participantStatusChangedEventListener);

    void addParticipantUpdatedEventListener(String participantUpdatedUID, ArkadinParticipantEventListener participantStatusChangedEventListener);

    void addArkadinConferenceChangedEventListener(String conferenceUpdatedUID, ArkadinConferenceEventListener conferenceStatusChangedEventListener);

    void addParticipantDTMFUpdatedEventListener(String participantDTMFUpdatedUID, ArkadinParticipantEventListener participantStatusChangedEventListener);

    Boolean removeAllHandlers(String uid);
}

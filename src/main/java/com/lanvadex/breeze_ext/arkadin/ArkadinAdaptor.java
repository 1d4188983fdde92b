package com.lanvadex.breeze_ext.arkadin;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.AdaptorField;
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
import com.adobe.connectpro.telephony.adaptor.UserOption;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaCallout;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaDrop;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaStartRecordingConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToMainConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaToSubConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkaAPISchema.ArkaUnSubscribeConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridge;
import com.lanvadex.breeze_ext.arkadin.bamboo.ArkadinBridgeImpl;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinConference;
import com.lanvadex.breeze_ext.arkadin.bamboo.bean.ArkadinParticipant;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ArkadinParticipantType;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.BambooErrorCode;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceRecordingState;
import com.lanvadex.breeze_ext.arkadin.bamboo.constant.ConferenceState;
import com.lanvadex.breeze_ext.arkadin.bamboo.exception.BambooException;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinBridgeEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinConferenceEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinErrorEventListener;
import com.lanvadex.breeze_ext.arkadin.bamboo.listener.ArkadinParticipantEventListener;
import com.lanvadex.breeze_ext.arkadin.logging.ArkadinLogger;
import com.lanvadex.breeze_ext.arkadin.utils.ConferenceData;
import com.lanvadex.breeze_ext.arkadin.utils.UrlParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Implementing Connect custom telephony adaptor interface.
 */

public final class ArkadinAdaptor implements TelephonyAdaptor {

    /**
     * Telephony settings given in initAdaptor.
     */
    private Map<String, String> telephonySettings;

    /**
     * Maps an Arkadin conference reference to the Connect conference ids (reference_profileId)
     * bound to it. A reference with no ids is removed in destroyConferenceSession.
     */
    private HashMap<String, Vector<String>> conferenceReferenceToAdobeConferenceIds;

    /**
     * initAdaptor may find this bridge already initialized by another adaptor instance.
     */
    private ArkadinBridge bamboo = ArkadinBridgeImpl.getInstance();

    private String adaptorInstanceId;

    private TelephonyCallback adobe;

    private String[] uvLineClis;

    /**
     * Replaces the bridge for this instance only. initAdaptor still registers its handlers on
     * whatever bridge is set here.
     */
    public void setArkadinBridge(final ArkadinBridge bamboo) {
        this.bamboo = bamboo;
    }

    public void setTelephonySettings(final Map<String, String> telephonySettings) {
        this.telephonySettings = telephonySettings;
    }

    public void setTelephonyCallback(final TelephonyCallback adobe) {
        this.adobe = adobe;
    }

    public void setConferenceReferenceToAdobeConferenceIds(
            final HashMap<String, Vector<String>> conferenceReferenceToAdobeConferenceIds) {
        this.conferenceReferenceToAdobeConferenceIds = conferenceReferenceToAdobeConferenceIds;
    }

    /**
     * Initializes the adaptor. This is called automatically by the Connect application server after the class implementing the
     * TelephonyAdaptor interface is loaded by the custom class loader of the Connect application server.
     *
     * @param callback
     *            interface to delegate method calls when critical state changes occur in the confernce.
     * @param telephonySettings
     *            A map of name value pairs corresponding to the configuration parameters in the telephony-settings.xml.
     * @param adaptorInstanceId
     *            The adaptor instance id. This parameter is required for callbacks from the Connect application server.
     * @throws AdaptorException
     *             if the adaptor fails to initialize.
     */
    public void initAdaptor(final TelephonyCallback callback,
            final Map<String, String> telephonySettings, String adaptorInstanceId) throws AdaptorException {
        try {
            ArkadinLogger.verbose(null, "<=Adobe : initAdaptor(" + callback + ", ["
                    + map2String(telephonySettings) + "], " + adaptorInstanceId + ");");

            // Store the arguments in fields for later use.
            this.adobe = callback;
            this.telephonySettings = telephonySettings;
            this.adaptorInstanceId = adaptorInstanceId;
            this.conferenceReferenceToAdobeConferenceIds = new HashMap<String, Vector<String>>();

            // Retrieve the well-known parameters from the map.
            String bambooURL = telephonySettings.get("ARKADIN_LOADBALANCER");
            String applicationID = telephonySettings.get("ARKADIN_APPID");
            String adaptorResponseURL = telephonySettings.get("ARKADIN_RESPONSE_URL");
            // The [external-hostname] placeholder in the configured URL is replaced with Connect's
            // callback host. A missing ARKADIN_RESPONSE_URL fails here with a
            // NullPointerException, which the catch turns into an AdaptorException.
            adaptorResponseURL = adaptorResponseURL.replace("[external-hostname]", adobe.getCallBackServerHostName());

            int disconnectTimeout = 240000;
            try {
                // A missing key makes parseInt throw NumberFormatException too, so both a missing
                // and a non-numeric value fall back to 240000.
                disconnectTimeout = Integer.parseInt(telephonySettings.get("ARKADIN_BAMBOO_TIMEOUT"));
            } catch (NumberFormatException e) {
                ArkadinLogger.warning(null, "ARKADIN_BAMBOO_TIMEOUT not correctly set into telephony-settings.xml file");
                disconnectTimeout = 240000;
            }

            String uvLineClisConfig = telephonySettings.get("ARKADIN_UVLINE_CLIS");
            if (uvLineClisConfig == null) {
                ArkadinLogger.error(null, "ARKADIN_UVLINE_CLIS is not defined in telephony-settings.xml");
                this.uvLineClis = new String[0];
            } else {
                // A comma-separated list, trimmed entry by entry. For example, " 331 , 332" gives
                // 331 and 332. A blank value gives an empty array, so no caller is treated as a UV
                // line.
                this.uvLineClis = uvLineClisConfig.trim().length() == 0 ? new String[0] : uvLineClisConfig.split(",");
                ArkadinLogger.verbose(null, this.uvLineClis.length + " UVLine clis");
                for (int i = 0; i < this.uvLineClis.length; i++) {
                    this.uvLineClis[i] = this.uvLineClis[i].trim();
                    ArkadinLogger.verbose(null, "   - " + this.uvLineClis[i]);
                }
            }

            // The bridge comes from a shared getInstance(). Only the instance that finds it
            // uninitialized passes the URLs and timeout and later starts it. Later instances reuse
            // the running bridge as it is.
            final Boolean alreadyInitialized = bamboo.isInitialized();
            if (!alreadyInitialized) {
                bamboo.init(bambooURL, applicationID, adaptorResponseURL, disconnectTimeout);
            }

            // Each handler is registered under this adaptorInstanceId. destroyAdaptor removes them
            // all by the same key, so several adaptor instances can share one bridge.
            bamboo.addConnectionStatusHandler(adaptorInstanceId, new ArkadinBridgeEventListener() {
                @Override
                public void handleEvent() {
                    ArkadinAdaptor.this.bambooConnectionStatusChanged();
                }
            });

            bamboo.addErrorHandler(adaptorInstanceId, new ArkadinErrorEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference,
                        final ArkadinParticipant participant,
                        final Object command,
                        final String message) {
                    ArkadinAdaptor.this.notifyError(conference, participant, command, message);
                }
            });

            // The registered and arrived events both lead to notifyConferenceStarted. Its started
            // flag keeps Connect from hearing it twice.
            bamboo.addConferenceRegistered(adaptorInstanceId, new ArkadinConferenceEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference) {
                    ArkadinAdaptor.this.notifyConferenceStarted(conference);
                }
            });

            // The unregistered and closed events both lead to notifyConferenceClosed, which
            // reports each id's end once.
            bamboo.addConferenceUnregistered(adaptorInstanceId, new ArkadinConferenceEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference) {
                    ArkadinAdaptor.this.notifyConferenceClosed(conference);
                }
            });

            bamboo.addConferenceClosed(adaptorInstanceId, new ArkadinConferenceEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference) {
                    ArkadinAdaptor.this.notifyConferenceClosed(conference);
                }
            });

            bamboo.addConferenceArrived(adaptorInstanceId, new ArkadinConferenceEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference) {
                    ArkadinAdaptor.this.notifyConferenceStarted(conference);
                }
            });

            bamboo.addParticipantArrival(adaptorInstanceId, new ArkadinParticipantEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference, final ArkadinParticipant participant) {
                    ArkadinAdaptor.this.notifyParticipantArrival(conference, participant);
                }
            });

            bamboo.addParticipantLeft(adaptorInstanceId, new ArkadinParticipantEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference, final ArkadinParticipant participant) {
                    ArkadinAdaptor.this.notifyParticipantLeft(conference, participant);
                }
            });

            bamboo.addParticipantUpdatedEventListener(adaptorInstanceId,
                    new ArkadinParticipantEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference, final ArkadinParticipant participant) {
                    ArkadinAdaptor.this.notifyParticipantUpdated(conference, participant);
                }
            });

            bamboo.addArkadinConferenceChangedEventListener(adaptorInstanceId, new ArkadinConferenceEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference) {
                    ArkadinAdaptor.this.notifyConferenceChanged(conference);
                }
            });

            bamboo.addParticipantDTMFUpdatedEventListener(adaptorInstanceId, new ArkadinParticipantEventListener() {
                @Override
                public void handleEvent(final ArkadinConference conference, final ArkadinParticipant participant) {
                    ArkadinAdaptor.this.notifyParticipantDTMFUpdated(conference, participant);
                }
            });

            // The bridge is started only after every handler of the first instance has been added,
            // so that instance has its listeners in place before the bridge runs.
            if (!alreadyInitialized) {
                bamboo.start();
            }
        } catch (Exception e) {
            ArkadinLogger.exception(null, e,
                    "An exception has occured in " + getClass().getName() + "::initAdaptor()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, e);
        }
    }

    /**
     * Destroys the adaptor.
     */
    public void destroyAdaptor() {
        ArkadinLogger.verbose(null, "<=Adobe : destroyAdaptor(" + this.adaptorInstanceId + ");");

        if (bamboo != null) {
            // Removes this instance's handlers. The bridge is disposed only when removeAllHandlers
            // reports that it should be. The field is cleared on this instance only.
            final Boolean mustDestroy = bamboo.removeAllHandlers(this.adaptorInstanceId);

            // if ready for destruction call Dispose and Destroy the object
            if (mustDestroy) {
                bamboo.dispose();
                bamboo = null;
            }
        }
    }

    /**
     * Returns the fields required by the telephony adaptor. Fields in Connect which are marked as Rendered will be displayed as a
     * comment in the Breeze Manager Add Pod Meeting as additional instructions to the Organizer for inputting telephony profile
     * information. Any field can be mapped to a corresponding Connect field for data retrieval. Field mappings and their
     * directionality is specified using {TELEPHONY_FIELD_NAME} syntax in com.adobe.connectpro.telephony.adaptor.AdaptorField.
     *
     * @return a List of com.adobe.connectpro.telephony.adaptor.AdaptorField objects.
     */
    public List<AdaptorField> getTelephonyFieldInfo() throws AdaptorException {

        try {
            ArkadinLogger.verbose(null, "<=Adobe : getTelephonyFieldInfo();");

            final List<AdaptorField> fieldList = new ArrayList<AdaptorField>();

            fieldList.add(createTelephonyField("{x-tel-arkadin-conference-id}", "x-tel-arkadin-conference-id", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.NONE, true));
            fieldList.add(createTelephonyField("{x-tel-arkadin-moderator-code}", "x-tel-arkadin-moderator-code", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.HOSTS, true));
            // The participant code and the company URL are not user-defined.
            // validateTelephonyProfile fills both into the profile.
            fieldList.add(createTelephonyField("{x-tel-arkadin-participant-code}", "x-tel-arkadin-participant-code", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.PARTICIPANTS, false));
            fieldList.add(createTelephonyField("{x-tel-arkadin-conference-number}", "x-tel-arkadin-conference-number", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.NONE, true));
            fieldList.add(createTelephonyField("{x-tel-arkadin-conference-number-free}", "x-tel-arkadin-conference-number-free", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.NONE, true));
            fieldList.add(createTelephonyField("{x-tel-arkadin-conference-number-uvline}", "x-tel-arkadin-conference-number-uvline", AdaptorField.UIType.TEXT, AdaptorField.InMeetingDisplayLevel.NONE, true));
            fieldList.add(createTelephonyField("{x-tel-arkadin-company-url}", "x-tel-arkadin-company-url", AdaptorField.UIType.URL, AdaptorField.InMeetingDisplayLevel.PARTICIPANTS, false));

            return fieldList;

        } catch (Exception e) {
            ArkadinLogger.exception(null, e,
                    "An exception has occured in " + getClass().getName() + "::getTelephonyFieldInfo()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, e);
        }
    }

    private AdaptorField createTelephonyField(final String name, final String fieldId, final AdaptorField.UIType uIType,
            final AdaptorField.InMeetingDisplayLevel inMeetingDisplayLevel, final boolean isUserDefined) {
        final AdaptorField field = new AdaptorField(fieldId, name);
        field.setInMeetingDisplayLevel(inMeetingDisplayLevel);
        field.setUIType(uIType);
        // Every field is marked required, whatever the caller passes.
        field.setRequired(true);
        field.setUserDefined(isUserDefined);

        return field;
    }

    /**
     * Returns the dial-in steps required by the telephony adaptor. No dial-in steps are provided.
     *
     * @return null.
     */
    public List<DialInStep> getDialInSteps() throws AdaptorException {

        try {
            ArkadinLogger.verbose(null, "<=Adobe : getDialInSteps();");

            return null;
        } catch (Exception e) {
            ArkadinLogger.exception(null, e,
                    "An exception has occured in " + getClass().getName() + "::getDialInSteps()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, e);
        }
    }

    /**
     * Validates a telephony profile
     *
     * @param telephonyProfileInfo
     *            Provides organizer's telephony meeting ext fields values of the organizer who is inserting the audio.
     * @return a List of ConferenceNumber objects to display to users as the dial-in numbers of the conference.
     * @throws ValidateException
     *             If the validation fails because the conference id or moderator code is rejected, the exception carries
     *             the names of the invalid fields. If the validation fails because of an unforeseeable issue or a bad
     *             internal error, then this exception is thrown.
     */
    public List<ConferenceNumber> validateTelephonyProfile(final Map<String, String> telephonyProfileInfo) throws AdaptorException
    {
        try
        {
            final String conferenceReference = telephonyProfileInfo.get("x-tel-arkadin-conference-id");
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : validateTelephonyProfile(Map<String, String>["
                    + map2String(telephonyProfileInfo) + "]);");

            // Read the parameters from the map.
            final String moderatorPIN = telephonyProfileInfo.get("x-tel-arkadin-moderator-code");
            String participantPIN;
            try {
                // if Participant PIN code is already set (for example when creating a telephony subprofile) -> skip getting PIN from Arkadin
                if (telephonyProfileInfo.containsKey("x-tel-arkadin-participant-code")) {
                    participantPIN = telephonyProfileInfo.get("x-tel-arkadin-participant-code");
                } else {
                    final String authenticateURL = telephonySettings.get("ARKADIN_AUTHENTICATE_URL");
                    participantPIN = bamboo.authenticate(authenticateURL, conferenceReference, moderatorPIN);

                    // The code fetched from Arkadin is written back into the caller's map. This is
                    // how the non-user-defined participant-code field gets its value.
                    telephonyProfileInfo.put("x-tel-arkadin-participant-code", participantPIN);
                }
            } catch (BambooException exception) {
                ArkadinLogger.exception(conferenceReference, exception, "validateTelephonyProfile failed to get participant pin code");
                // Only an authentication error blames the conference id and the moderator code
                // fields. Any other bridge failure is reported as internal.
                if (exception.getErrorCode() == BambooErrorCode.Authentication_Error) {
                    final ValidateException vex = new ValidateException(FailureCode.TELEPHONY_INVALID_FIELDS);
                    final List<String> invalidFields = new ArrayList<String>();
                    invalidFields.add("x-tel-arkadin-conference-id");
                    invalidFields.add("x-tel-arkadin-moderator-code");
                    vex.setInvalidFields(invalidFields);
                    throw vex;
                } else {
                    throw new ValidateException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                            "Unhandled exception while getting participant pin code");
                }
            } catch (Exception e) {
                ArkadinLogger.exception(conferenceReference, e, "validateTelephonyProfile failed to get participant pin code");
                throw new ValidateException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                        "Unhandled exception while getting participant pin code");
            }

            String accessNumberURL;
            try {
                accessNumberURL = telephonySettings.get("ARKADIN_ACCESS_NUMBER_URL");
                // Line breaks are removed so the encoded value stays on one URL line. The result
                // is stored as the company URL field of the profile.
                accessNumberURL += "?P=" + UrlParameters.toCryptedString(new String [] {
                        "WebLogin", conferenceReference,
                        "PPIN", participantPIN }).replace("\n", "").replace("\r", "");
                accessNumberURL += "&AC=1";
                telephonyProfileInfo.put("x-tel-arkadin-company-url", accessNumberURL);
            } catch (Exception e) {
                ArkadinLogger.exception(conferenceReference, e, "validateTelephonyProfile failed to set custom access number URL");
                throw new ValidateException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                        "validateTelephonyProfile failed to set custom access number URL");
            }

            final List<ConferenceNumber> tollNumbers = new ArrayList<ConferenceNumber>();

            // Always supply the TOLL number.
            final String tollNumber = telephonyProfileInfo.get("x-tel-arkadin-conference-number");
            // The toll number is always the first entry, even when the profile has no value for
            // it.
            tollNumbers.add(new ConferenceNumber(tollNumber,
                    "{x-tel-arkadin-conference-number}", NumberType.TOLL));

            // The toll-free number is added only when the setting reads true in any letter case. A
            // missing setting is only logged.
            if (telephonySettings.get("ARKADIN_TOLLFREE") == null) {
                ArkadinLogger.warning(conferenceReference, "ARKADIN_TOLLFREE is not defined in telephony-settings.xml");
            } else if (telephonySettings.get("ARKADIN_TOLLFREE").toLowerCase().equals("true")) {

                final String tollNumberFree = telephonyProfileInfo.get("x-tel-arkadin-conference-number-free");
                tollNumbers.add(new ConferenceNumber(tollNumberFree,
                        "{x-tel-arkadin-conference-number-free}", NumberType.TOLL_FREE));

            }

            ArkadinLogger.verbose(conferenceReference, "=>Adobe : participantPinCode=" + participantPIN + ", ddisUrl="
                    + accessNumberURL + ";");
            return tollNumbers;

        } catch (ValidateException e) {
            ArkadinLogger.exception(null, e,
                    "An exception has occured in " + getClass().getName() + "::validateTelephonyProfile()");
            throw e;
        } catch (Exception e) {
            ArkadinLogger.exception(null, e,
                    "An exception has occured in " + getClass().getName() + "::validateTelephonyProfile()");
            throw new ValidateException(FailureCode.TELEPHONY_INTERNAL_ERROR, "Unhandled exception");
        }
    }

    /**
     * Logs a change of the Bamboo connection status.
     */
    private void bambooConnectionStatusChanged() {

        if (bamboo.isConnected()) {
            ArkadinLogger.info(null, "Connection resumed to Bamboo");
        } else {
            ArkadinLogger.error(null, "Connection lost with Bamboo");
        }
    }

    /**
     * Reports a failed Bamboo command to Connect and forwards the error message to the participant.
     *
     * @param conference
     *            the conference the command was sent for.
     * @param participant
     *            the participant concerned, or null.
     * @param command
     *            the failed command.
     * @param message
     *            the error message, or null.
     */
    private void notifyError(final ArkadinConference conference,
            final ArkadinParticipant participant,
            final Object command,
            final String message) {

        final String conferenceReference = conference.getReference();

        // Picks the Connect failure callback by the type of the failed command. A failed
        // unsubscribe removes the conference from the bridge's list anyway. Other command types
        // only pass on the message.
        if (command instanceof ArkaStartRecordingConference) {
            notifyAudioRecordingFailed(conferenceReference);
        } else if (command instanceof ArkaDrop) {
            notifyParticipantHangUpFailed(conference, participant);
        } else if (command instanceof ArkaCallout) {
            ArkaCallout arkaCallout = (ArkaCallout) command;
            notifyDialOutFailed(conference, arkaCallout.getCalloutId());
        } else if (command instanceof ArkaToMainConference
                || command instanceof ArkaToSubConference) {
            notifyMoveToSubConferenceFailed(conference, participant);
        } else if (command instanceof ArkaUnSubscribeConference) {

            // Must force unregister
            bamboo.getConferences().remove(conference);
        }

        // The message goes to Connect only when both a message and a participant are given.
        if (message != null && participant != null) {
            sendCustomMessage(conferenceReference, participant, message);
        }
    }

    /**
     * Sends a custom message about a participant to every Connect conference bound to the Arkadin conference.
     *
     * @param conferenceReference
     *            the Arkadin conference reference.
     * @param participant
     *            the Arkadin participant.
     * @param message
     *            the message id.
     */
    private void sendCustomMessage(final String conferenceReference,
            final ArkadinParticipant participant,
            final String message) {

        ArkadinLogger.verbose(conferenceReference, "=>Adobe : sendCustomMessage(conferenceReference::" + conferenceReference + ", participant::"
                + participant.getId() + ", messageId::" + message + ");");

        // No parameters are ever sent with the message.
        Map<String, String> messageParameters = null;

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        // Unlike the other notifications, this is sent to every id bound to the reference, whether
        // or not it still has credentials.
        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {
                final TelephonyUserInfo telephonyUserInfo = participant
                        .getTelephonyUserInfo(conferenceId);

                final String[] telephonyUserIds = new String[] { telephonyUserInfo
                        .getTelephonyUserId() };
                final TelephonyUserInfo.UserType[] userTypes = new TelephonyUserInfo.UserType[] { telephonyUserInfo
                        .getUserType() };

                adobe.sendCustomMessage(conferenceId, telephonyUserIds,
                        userTypes, message, messageParameters);
            }
        }
    }

    /**
     * Logs every Connect conference id of the given map.
     *
     * @param conferenceInfo
     *            the reference used for logging.
     * @param conferenceHashMap
     *            the conference ids per conference reference.
     */
    public void displayConferenceLogs(String conferenceInfo, HashMap<String, Vector<String>> conferenceHashMap) {
        // Logs every Connect id in the map under the given log reference. The map keys are not
        // printed.
        ArkadinLogger.info(conferenceInfo, "---------------------");

        for (Map.Entry<String, Vector<String>> conferenceReference : conferenceHashMap.entrySet()) {
            for (String conferenceId : conferenceReference.getValue()) {
                ArkadinLogger.info(conferenceInfo, "Conference id:" + conferenceId);
            }
        }
        ArkadinLogger.info(conferenceInfo, "---------------------");

    }

    /**
     * Keyed by Connect conference id. Having an entry is what lets the notification handlers call
     * Connect for that id. The entry also holds the moderator PIN and the started and autoStart
     * flags.
     */
    private HashMap<String, ConferenceData> initConferenceSessionCredentials = new HashMap<String, ConferenceData>();

    /**
     * Initializes the conference session. This method will be called when a user joins the Connect room and requests a media
     * connection. Before joining the call to start a conference session, the adaptor must return a unique id as the telephony
     * client instance id which uniquely identifies the client instance in the conference. The method must create the conference
     * and authenticate the Organizer before retuning the telephony client instance id for the organizer.
     *
     * @param telephonyProfileInfo
     *            Additional meeting parameters provided as input in the Connect room invitation email; located in the
     *            telephonySettings.xml file.
     * @return a unique id representing the user in the conference.
     * @throws AdaptorException
     *             throws when the conference cannot be started.
     */
    public String initConferenceSession(final Map<String, String> telephonyProfileInfo) throws AdaptorException {
        try {
            final String conferenceReference = telephonyProfileInfo.get("x-tel-arkadin-conference-id");
            // The returned id joins the reference and the profile id with an underscore. For
            // example, reference 12345 and profile 678 give 12345_678. One Arkadin reference can
            // carry several such ids, one per profile, in the sub/private conference case.
            final String profileId = telephonyProfileInfo.get("profile-id");

            ArkadinLogger.verbose(conferenceReference, "<=Adobe : initConferenceSession(Map<String, String>["
                    + map2String(telephonyProfileInfo) + "]);");

            // The Connect conference id is the Arkadin conference reference
            // followed by the profile id.
            final String conferenceId = conferenceReference + "_" + profileId;

            boolean conferenceIdAdded = false;
            try {
                // Needs to synchronise the access to
                // conferenceReferenceToAdobeConferenceIds.
                synchronized (conferenceReferenceToAdobeConferenceIds) {

                    // Reminder: a conference can be used by more than 1
                    // participant-pin, in a sub/privateConf scenario
                    Vector<String> conferenceIds = conferenceReferenceToAdobeConferenceIds
                            .get(conferenceReference);

                    Boolean conferenceIdFound = false;
                    if (conferenceIds == null) {
                        conferenceIds = new Vector<String>();
                        conferenceReferenceToAdobeConferenceIds.put(conferenceReference, conferenceIds);
                    } else {
                        conferenceIdFound = conferenceIds.contains(conferenceId);
                    }

                    // Only the exact reference_profile pair is rejected. A second profile on the
                    // same reference is added beside the first.
                    if (conferenceIdFound) {
                        // The initConferenceSession has been called a 2nd time
                        // which is NOT EXPECTED.
                        throw new ValidateException(FailureCode.TELEPHONY_CONFERENCE_ALREADY_ACTIVE,
                                "Conference already strated");
                    }

                    // The id is recorded before the PIN check below. If that check fails, the
                    // catch removes it again.
                    conferenceIds.add(conferenceId); // Store the id to create
                    // only one Active
                    // Connect session.
                    conferenceIdAdded = true;

                    final String moderatorPIN = telephonyProfileInfo.get("x-tel-arkadin-moderator-code");

                    // Check function params
                    if (conferenceReference == null || moderatorPIN == null) {
                        throw new AdaptorException(FailureCode.TELEPHONY_INVALID_CREDENTIALS,
                                "Conference details not set");
                    }

                    // The conference is already known to the bridge when another profile on the
                    // same reference subscribed first. In that case no new subscription is sent.
                    ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

                    // Credentials are also read by the notification handlers.
                    synchronized (initConferenceSessionCredentials) {

                        // A leftover entry for the same id is replaced. The started and autoStart
                        // flags therefore begin fresh with each session.
                        if (initConferenceSessionCredentials.containsKey(conferenceId)) {
                            initConferenceSessionCredentials.remove(conferenceId);
                        }

                        initConferenceSessionCredentials.put(conferenceId, new ConferenceData(moderatorPIN));
                    }

                    if (conference == null) {

                        // Conference is not present into the bamboo
                        // dictionary
                        bamboo.subscribeConference(conferenceReference, moderatorPIN);

                        // Polls the bridge every 100 ms for up to 10000 ms, which is about 100
                        // checks, until the subscription shows up. If it never appears, no error
                        // is raised and the id is still returned. The wait runs while holding the
                        // lock on conferenceReferenceToAdobeConferenceIds, so other
                        // initConferenceSession and destroyConferenceSession calls block for that
                        // time.
                        int timeout = 10000;

                        while (conference == null && timeout > 0) {
                            timeout -= 100;
                            Thread.sleep(100);

                            conference = bamboo.getConferences().get(conferenceReference);
                        }
                    } else {

                        // Effectively final copy of "conference" for the Runnable
                        final ArkadinConference conferenceForThread = conference;

                        // Runs on its own thread so this method returns the id without waiting for
                        // the Connect callback. notifyConferenceStarted only reports ids whose
                        // credentials already have autoStart set, which startConference does
                        // later.
                        final Thread notifyStartedThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArkadinAdaptor.this.notifyConferenceStarted(conferenceForThread);
                            }
                        });

                        notifyStartedThread.setName("Thread :: notifyStartedThread");
                        notifyStartedThread.start();
                    }
                }

            } catch (Exception ex) {

                // Any failure after conferenceId was added removes it from its reference's list
                // before rethrowing. The already-active rejection leaves the live session's id in
                // place. The empty list itself is left in the map.
                synchronized (conferenceReferenceToAdobeConferenceIds) {

                    Vector<String> conferenceIds = conferenceReferenceToAdobeConferenceIds
                            .get(conferenceReference);

                    if (conferenceIdAdded && conferenceIds != null) {
                        conferenceIds.remove(conferenceId);
                    }
                }

                throw ex;

            }
            return conferenceId;
        } catch (Exception ex) {

            ArkadinLogger.exception(null, ex, "An exception has occured in " + getClass().getName()
                    + "::initConferenceSession()");
            // Every failure leaves this method as TELEPHONY_INTERNAL_ERROR, including the
            // already-active and invalid-credentials codes raised above. Only the message text is
            // kept.
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Resolves the Arkadin conference reference from a Connect conference id.
     *
     * @param adobeId
     *            the Connect conference id.
     * @return the Arkadin conference reference.
     */
    private String getConferenceReferenceFromAdobeId(final String adobeId) {
        // Returns everything before the first underscore. For example, 12345_678 gives 12345. The
        // Arkadin reference therefore must not contain an underscore. If the id has no underscore,
        // indexOf returns -1 and substring throws StringIndexOutOfBoundsException. Every public
        // entry point calls this before its try block, so that exception reaches Connect
        // unwrapped.
        return adobeId.substring(0, adobeId.indexOf("_"));
    }

    /**
     * Resolves the Arkadin participant id from a Connect telephony user id.
     *
     * @param adobeId
     *            the Connect telephony user id.
     * @return the Arkadin participant id.
     */
    private String getParticipantIdFromAdobeId(final String adobeId) {
        // Same split as for conference ids. It works for ids built by dialOut, because a UUID's
        // text form uses hyphens and never underscores. For example, 9f1c-..._678 gives the UUID
        // part, which is the key used in the participant list.
        return adobeId.substring(0, adobeId.indexOf("_"));
    }

    /**
     * Destroys a conference session. This method will be called when the user leaves the Connect room.
     *
     * @param conferenceId
     *            the user's telephony client instance id.
     */
    public void destroyConferenceSession(String conferenceId) {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        ArkadinConference conference = null;

        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : destroyConferenceSession("
                    + conferenceId + ");");

            // Credentials go first, so the notification handlers stop calling Connect for this id
            // even while the rest of the teardown runs.
            synchronized (this.initConferenceSessionCredentials) {

                if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                    this.initConferenceSessionCredentials.remove(conferenceId);
                }
            }

            Boolean mustUnregister = false;

            // Synchronize the execution of the following block with other
            // access to this.
            synchronized (this.conferenceReferenceToAdobeConferenceIds) {

                // Reminder: a conference can be used by more than 1
                // participant-pin
                // in a sub/privateConf scenario.
                final Vector<String> conferenceIds = this.conferenceReferenceToAdobeConferenceIds
                        .get(conferenceReference);

                if (conferenceIds != null) {
                    conferenceIds.remove(conferenceId);

                    // Only the last Connect id on a reference unsubscribes the Arkadin conference.
                    // Other profiles on the same reference keep it alive.
                    if (conferenceIds.size() == 0) {
                        this.conferenceReferenceToAdobeConferenceIds.remove(conferenceReference);
                        mustUnregister = true;
                    }
                }
            }

            if (mustUnregister) {

                conference = bamboo.getConferences().get(conferenceReference);

                if (conference != null) {
                    bamboo.unsubscribeConference(conference);
                }
            }

        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::destroyConferenceSession()");
        } finally {
            // Set only when this was the last id and the bridge knew the conference. In that case
            // it is dropped from the bridge's list even if unsubscribeConference threw.
            if (conference != null) {
                bamboo.getConferences().remove(conference);
            }
        }
    }

    /**
     * Starts a conference when the Organizer joins it. This is called when the Organizer joins the Connect room and the status of
     * the conference changes from not-started to running. If the conference is already running, this method is NOT called.
     *
     * @param conferenceId
     *            the client instance id of the organizer.
     * @throws AdaptorException
     *             is thrown when the adaptor fails to start the conference.
     */
    public void startConference(final String conferenceId) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);

        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : startConference(" + conferenceId + ");");

            ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            ConferenceData conferenceData = null;
            synchronized (this.initConferenceSessionCredentials) {
                if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                    conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    // Marks this id for a conferenceStarted report. Without it,
                    // notifyConferenceStarted skips the id.
                    conferenceData.setAutoStart(true);
                }
            }

            // Connect ids that never went through initConferenceSession, or that were destroyed
            // since, have no credentials and are refused here.
            if (conferenceData == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_INVALID_CREDENTIALS,
                        "Conference details not set");
            }

            // If the conference is already subscribed, it is reported at once. Otherwise the
            // report arrives through the conference-registered or conference-arrived event once
            // the subscription completes.
            if (conference != null) {
                notifyConferenceStarted(conference);
            } else {
                bamboo.subscribeConference(conferenceReference, conferenceData.getPinCode());
            }
        } catch (AdaptorException ex) {

            throw ex;

        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::startConference()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Terminates a conference. This is called when the conference running time has expired.
     *
     * @param conferenceId
     *            the client instance id of the organizer.
     * @throws AdaptorException
     *             is thrown when the adaptor fails to end the conference.
     */
    public void endConference(final String conferenceId) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);

        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : endConference(" + conferenceId + ");");

            ConferenceData conferenceData = null;
            synchronized (this.initConferenceSessionCredentials) {
                if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                    conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    conferenceData.setAutoStart(false);
                }
            }

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            if (conference != null) {
                // Clears the started flag before dropping everyone. The close event that may
                // follow then sends no conferenceEnded for this id, and a later registered event
                // is not reported either, because autoStart is now false.
                if (conferenceData != null && conferenceData.isStarted()) {
                    conferenceData.setStarted(false);
                }

                // Runs only when the bridge still knows the conference. Otherwise the method just
                // clears the flags.
                bamboo.dropAll(conference);
            }
        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::endConference()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Informs the telephony adaptor that the Connect room has no more Connect users and is about to be closed. When the Connect
     * room is closed, the method endConference(conferenceId) is called.
     *
     * @param conferenceId
     *            the organizer's telephony client instance id.
     */
    public void onConnectRoomEmpty(String conferenceId) {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        ArkadinLogger.warning(conferenceReference, "<=Adobe : onConnectRoomEmpty(" + conferenceId + ");");
    }

    /**
     * Starts the audio recording. This is called when the Organizer clicks the Record button.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client id.
     * @param fileName
     *            the recorded file name.
     * @throws AdaptorException
     *             is thrown when the conference recording cannot be started.
     */
    public void startRecording(final String conferenceId, final String fileName)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : startRecording(" + conferenceId + ", " + fileName + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);
            if (conference != null) {
                bamboo.startRecording(conference, fileName);
            } else {
                notifyAudioRecordingFailed(conferenceReference);
            }
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::startRecording()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Stops the audio recording. This is called when the Organizer clicks the Stop button.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client id.
     * @param cause
     *            the cause of the stop.
     * @throws AdaptorException
     *             is thrown when the conference recording cannot be stopped.
     */
    public void stopRecording(final String conferenceId, final StopRecordingCause cause)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : stopRecording(" + conferenceId + ", " + cause + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            if (conference != null) {
                bamboo.stopRecording(conference);
            } else {
                notifyAudioRecordingFailed(conferenceReference);
            }
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::stopRecording()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Adds a pending audio download. Audio downloads are not supported; the call is only logged.
     *
     * @param downloadURLs
     *            The URLs where the audio file(s) can be retrieved.
     * @param headers
     *            the headers for the download.
     * @param downloadPath
     *            the download path.
     * @return null.
     * @throws AdaptorException
     *             is thrown when an unexpected error occurs.
     */
    public String addPendingAudioDownload(final String[] downloadURLs,
            final String[] headers, final String downloadPath)
            throws AdaptorException {
        try {
            ArkadinLogger.warning(null, "<=Adobe : addPendingAudioDownload(String[" + downloadURLs.length
                    + "], String[" + headers.length + "], " + downloadPath + ");");
            return null;
        } catch (Exception ex) {
            ArkadinLogger.exception(null, ex,
                    "An exception has occured in " + getClass().getName() + "::addPendingAudioDownload()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Returns a list of conference members corresponding to an organizer's conference id.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @return a List of the TelephonyUserInfo members associated with the conference.
     * @throws AdaptorException
     *             is thrown when the conference participant information cannot be gathered.
     */
    public List<TelephonyUserInfo> getUserList(final String conferenceId)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : getUserList(" + conferenceId + ");");

            List<TelephonyUserInfo> userInfos = new ArrayList<TelephonyUserInfo>();
            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            if (conference != null) {
                // Returns an empty list, not null, when the bridge does not know the conference.
                userInfos = conference.getParticipants().toTelephonyUserInfos(conferenceId);
            }

            return userInfos;
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::getUserList()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Moves all users from the sub-conference to the main conference. Not supported; the call is only logged.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @throws AdaptorException
     *             is thrown when an unexpected error occurs.
     */
    public void moveAllToMainConference(final String conferenceId)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : moveAllToMainConference(" + conferenceId + ");");
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::moveAllToMainConference()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Returns the telephony sub-conference ids, numbered from 1 to the requested breakout room count.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param connectBreakoutRoomCount
     *            the number of sub-confernce that needs to be created.
     * @return a List of the sub-conference id.
     * @throws AdaptorException
     *             throws when the sub-conferences cannot be found.
     */
    public List<String> getSubConferenceIds(final String conferenceId, final int connectBreakoutRoomCount) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : getSubConferenceIds(" + conferenceId + ", "
                    + connectBreakoutRoomCount + ");");
            final List<String> subConfIds = new ArrayList<String>();

            for (int i = 1; i <= connectBreakoutRoomCount; i++) {
                // Ids are the strings 1 to the count. For example, 3 gives 1, 2, 3. Zero or a
                // negative count gives an empty list.
                subConfIds.add("" + i);
            }

            return subConfIds;
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::getSubConferenceIds()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Mutes all callers in the conference.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @throws AdaptorException
     *             is thrown when all users cannot be muted.
     */
    public void muteAll(final String conferenceId) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : muteAll(" + conferenceId + ");");
            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            if (conference != null) {
                bamboo.muteAll(conference);
            }

        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::muteAll()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Re-establishes connection to an existing conference by initializing a new conference session.
     *
     * @param telephonyProfileInfo
     *            Additional meeting parameters provided as input in the Connect room invitation email; located in the
     *            telephonySettings.xml file.
     * @param users
     *            The TelephonyUserInfo list used in the current conference.
     * @return the telephony client instance id representing the Organizer's telephony connection.
     * @throws AdaptorException
     *             is thrown when the Organizer cannot reconnect to the conference.
     */
    public String reconnectConference(final Map<String, String> telephonyProfileInfo,
            final List<TelephonyUserInfo> users)
            throws AdaptorException {
        try {
            ArkadinLogger.warning(null, "<=Adobe : reconnectConference(Map<String, String>["
                    + telephonyProfileInfo.size() + "], List<TelephonyUserInfo>[" + users.size() + "]);");
            // Runs a fresh session for the profile, so a profile id still registered fails as in
            // initConferenceSession. The user list is only counted for the log.
            return initConferenceSession(telephonyProfileInfo);
        } catch (Exception ex) {
            ArkadinLogger.exception(null, ex,
                    "An exception has occured in " + getClass().getName() + "::reconnectConference()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Retrieves the organizer's ConferenceInfo object containing information about the conference.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @return the ConferenceInfo of the current conference, or null when the conference is not found.
     */
    public ConferenceInfo getConferenceInfo(String conferenceId) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : getConferenceInfo(" + conferenceId + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            ConferenceInfo conferenceInfo = null;
            if (conference != null) {
                // Returns null when the bridge does not know the conference.
                conferenceInfo = new ConferenceInfo(conferenceId);
            }
            return conferenceInfo;
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::getConferenceInfo()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Dials out from the conference to a phone number.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param phoneNumber
     *            the phone number.
     * @param userType
     *            the type of the user.
     * @param userName
     *            the user's name.
     * @param isVideo
     *            true for a video call.
     * @return the telephony user id of the dialed participant.
     */
    public String dialOut(final String conferenceId,
            String phoneNumber,
            final TelephonyUserInfo.UserType userType,
            final String userName,
            final boolean isVideo)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : dialOut(" + conferenceId + ", "
                    + phoneNumber + ", " + userType + ", " + userName + ", "
                    + isVideo + ");");

            ArkadinConference conference = bamboo.getConferences().get(conferenceReference);
            if (conference == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE,
                        "Unable to find conference " + conferenceReference);
            }

            // Checked after the conference lookup, so an unknown conference reports not-active
            // rather than disallowed.
            if (!conference.isDialOutAllowed()) {
                throw new AdaptorException(FailureCode.TELEPHONY_DIAL_OUT_DISALLOWED);
            }

            final UUID participantId = UUID.randomUUID();

            // prepend + when missing
            if (!phoneNumber.startsWith("+")) {
                // For example, 33123456789 becomes +33123456789. Numbers already starting with +
                // are sent as they are.
                phoneNumber = "+" + phoneNumber;
            }

            // Any user type other than MODERATOR dials in as a plain participant. isVideo is only
            // logged.
            final ArkadinParticipantType arkadinParticipantType = userType.equals(TelephonyUserInfo.UserType.MODERATOR)
                ? ArkadinParticipantType.Moderator : ArkadinParticipantType.Participant;
            bamboo.dial(conference, phoneNumber, userName, arkadinParticipantType, participantId);

            // Everything after the first underscore of the conference id. For example, 12345_678
            // gives 678.
            final String profileId = conferenceId.substring(conferenceId.indexOf("_") + 1);

            // The telephony user id has the same shape as a conference id: a fresh UUID, an
            // underscore, then the caller's profile id. notifyDialOutFailed rebuilds this exact
            // string from the callout id.
            return participantId.toString() + "_" + profileId;
        } catch (AdaptorException ex) {

            throw ex;

        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::dialOut()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Removes a user from the telephony conference. This is called when the Organizer wants to disconnect a person from the
     * telephony system.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param participantId
     *            the participant telephony client or sub-client instance id.
     */
    public void hangUp(final String conferenceId, final String participantId)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        final String participantRef = getParticipantIdFromAdobeId(participantId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : hangUp(" + conferenceId + ", "
                    + participantId + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);
            if (conference == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE,
                        "Unable to find conference " + conferenceReference);
            }

            final ArkadinParticipant participant = conference.getParticipants().get(participantRef);
            if (participant == null) {
                throw new AdaptorException(
                        FailureCode.TELEPHONY_INTERNAL_ERROR,
                        "Unable to find participant " + participantRef + " in conference " + conferenceReference);
            }

            bamboo.drop(conference, participant);
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::hangUp()");
            // Every failure, including the not-active and unknown-participant cases above, is
            // reported as TELEPHONY_INTERNAL_ERROR.
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Informs that a user has disconnected from Connect. The user can be the organizer, or a participant.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param participantId
     *            the user's telephony client or sub-client instance id.
     */
    public void onConnectUserLeft(final String conferenceId, final String participantId) {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        ArkadinLogger.warning(conferenceReference, "<=Adobe : onConnectUserLeft(" + conferenceId + ", " + participantId + ");");
    }

    /**
     * Moves a participant to a sub-conference. This is called when the participant is moved in the breakout room and changes
     * sub-conferences.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param participantId
     *            the participant telephony client or sub-client instance id.
     * @param subConferenceId
     *            the sub-conference instance id.
     * @throws AdaptorException
     *             is thrown when the user fails to move to the sub-conference.
     */
    public void moveUserToSubConference(final String conferenceId,
            final String participantId,
            final String subConferenceId) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        final String participantRef = getParticipantIdFromAdobeId(participantId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : moveUserToSubConference(" + conferenceId + ", "
                    + participantId + ", " + subConferenceId + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);
            if (conference == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE,
                        "Unable to find conference " + conferenceReference);
            }

            ArkadinParticipant participant = conference.getParticipants().get(participantRef);
            if (participant == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                        "Unable to find participant " + participantRef + " in conference " + conferenceReference);
            }

            // Connect signals a move back to the main room by passing its own conference id as the
            // sub-conference id. The comparison ignores case.
            if (subConferenceId.equalsIgnoreCase(conferenceId)) {
                // Moved to main conference.
                bamboo.moveToMainConference(conference, participant);
            } else {

                if (participant.isInSubConference()) {

                    // Participant moved to another track.
                    bamboo.moveToMainConference(conference, participant);

                    // A participant already in a sub-conference is first sent back to the main
                    // conference. The bridge's copy is then polled every 100 ms for up to 10000 ms
                    // until it leaves the sub-conference or disappears. The participant is re-read
                    // on every pass because the list may hold a new object.
                    int timeout = 10000;
                    while (timeout > 0) {
                        Thread.sleep(100);
                        timeout -= 100;
                        participant = conference.getParticipants().get(participantRef);

                        if (participant == null || !participant.isInSubConference()) {
                            break;
                        }
                    }

                    // A timeout raises an error with no move made. A participant who left during
                    // the wait ends the call quietly. Otherwise the move goes ahead with the
                    // refreshed participant.
                    if (timeout <= 0) {
                        ArkadinLogger.warning(conferenceReference, "Unable to put user " + participantRef + " in sub conference: timed out");
                        throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                                "Unable to put user " + participantRef + " in sub conference: timed out");
                    } else if (participant == null) {
                        ArkadinLogger.verbose(conferenceReference, "Unable to put user " + participantRef + " in sub conference: user has left");
                        return;
                    }

                    bamboo.moveToSubConference(conference, participant, subConferenceId);
                } else {

                    // Nothing to do.
                    bamboo.moveToSubConference(conference, participant, subConferenceId);
                }
            }
        } catch (AdaptorException ex) {

            // AdaptorExceptions from the checks above keep their own failure codes. Only other
            // exceptions become TELEPHONY_INTERNAL_ERROR.
            throw ex;

        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::moveUserToSubConference()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Sets an announcement option. Not supported; the call is only logged.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param option
     *            the type of the announcement.
     * @param value
     *            the value of the option.
     */
    public void setAnnouncementOption(final String conferenceId,
            final AnnouncementOption option,
            final String value) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : setAnnouncementOption(" + conferenceId + ", " + option + ", " + value + ");");
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::addPendingAudioDownload()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Sets a conference option. Only TALKER_NOTIFY set to "true" is handled; it activates the talk indicator once.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param option
     *            the type of the option.
     * @param value
     *            the value of the option, which is set using strings for both Boolean and integer values.
     */
    public void setConferenceOption(final String conferenceId,
            final ConferenceOption option,
            final String value) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : setConferenceOption(" + conferenceId + ", "
                    + option + ", " + value + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);

            if (conference == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE,
                        "Unable to find conference " + conferenceReference);
            }

            ArkadinLogger.verbose(conferenceId, "<=Adobe : talkIndicator = " + conference.getTalkIndicator() + "");
            // Only TALKER_NOTIFY with the exact lowercase value true is acted on. The conference's
            // own flag limits activation to once per conference object. Other options are accepted
            // with no effect, but the conference must exist.
            if (ConferenceOption.TALKER_NOTIFY.compareTo(option) == 0 && "true".equals(value) && !conference.getTalkIndicator()) {
                bamboo.activateTalkIndicator(conference);
                conference.setTalkIndicator(true);
            }
        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::setConferenceOption()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR,
                    ex.getMessage());
        }
    }

    /**
     * Sets a custom option on the conference. Not supported; the call is only logged.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param optionName
     *            the name of the option.
     * @param optionValue
     *            the value of the option, which is set using strings for both Boolean and integer values.
     */
    public void setCustomConferenceOption(final String conferenceId,
            final String optionName,
            final String optionValue)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : setCustomConferenceOption(" + conferenceId + ", " + optionName + ", " + optionValue + ");");
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::setCustomConferenceOption()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Sets a custom option on the user. Not supported; the call is only logged.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param participantId
     *            the user's telephony client or sub-client instance id.
     * @param optionName
     *            the name of the option.
     * @param optionValue
     *            the value of the option, which is set using strings for both Boolean and integer values.
     */
    public void setCustomUserOption(final String conferenceId,
            final String participantId,
            final String optionName,
            final String optionValue)
            throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        try {
            ArkadinLogger.warning(conferenceReference, "<=Adobe : setCustomUserOption(" + conferenceId + ", " + participantId + ", " + optionName + ", " + optionValue + ");");
        } catch (Exception ex) {
            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName()
                    + "::setCustomUserOption()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Sets an option on the user. MUTE and HOLD are handled.
     *
     * @param conferenceId
     *            the organizer's telephony client or sub-client instance id.
     * @param participantId
     *            the user's telephony client instance id
     * @param option
     *            the option to set.
     * @param value
     *            the Boolean value of the option.
     *
     */
    public void setUserOption(final String conferenceId,
            final String participantId,
            final UserOption option,
            final String value) throws AdaptorException {

        final String conferenceReference = getConferenceReferenceFromAdobeId(conferenceId);
        final String participantRef = getParticipantIdFromAdobeId(participantId);

        try {
            ArkadinLogger.verbose(conferenceReference, "<=Adobe : setUserOption(" + conferenceId + ", "
                    + participantId + ", " + option + ", " + value + ");");

            final ArkadinConference conference = bamboo.getConferences().get(conferenceReference);
            if (conference == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_CONFERENCE_NOT_ACTIVE,
                        "Unable to find conference " + conferenceReference);
            }

            ArkadinParticipant participant = conference.getParticipants().get(participantRef);
            if (participant == null) {
                throw new AdaptorException(FailureCode.TELEPHONY_UNKNOWN_ERROR,
                        "Unable to find participant " + participantRef + " in conference " + conferenceReference);
            }

            // Only MUTE and HOLD are acted on. Other options are ignored once the participant is
            // found.
            if (option.compareTo(UserOption.MUTE) == 0) {

                // Boolean.valueOf is true only for true in any case. Any other value, including
                // null, unmutes.
                final boolean enabled = Boolean.valueOf(value);
                if (enabled) {
                    bamboo.mute(conference, participant);
                } else {
                    bamboo.unMute(conference, participant);
                }
            } else if (option.compareTo(UserOption.HOLD) == 0) {

                final boolean enabled = Boolean.valueOf(value);
                if (enabled) {
                    bamboo.holdOn(conference, participant);
                } else {
                    bamboo.holdOff(conference, participant);
                }

            }
        } catch (Exception ex) {

            ArkadinLogger.exception(conferenceReference, ex,
                    "An exception has occured in " + getClass().getName() + "::setUserOption()");
            // The not-active and unknown-participant codes raised above are also re-reported here
            // as TELEPHONY_INTERNAL_ERROR.
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Returns localization strings for error codes and displayable keys. No localization strings are provided.
     *
     * @return null.
     */
    public Map<String, Map<String, String>> getLocalizationStrings()
            throws AdaptorException {

        try {
            ArkadinLogger.warning(null, "<=Adobe : getLocalizationStrings();");
            return null;
        } catch (Exception ex) {

            ArkadinLogger.exception(null, ex,
                    "An exception has occured in " + getClass().getName() + "::getLocalizationStrings()");
            throw new AdaptorException(FailureCode.TELEPHONY_INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Receives notification events from the telephony system. The call is only logged.
     *
     * @param callbackParameters
     *            Map of key/values pairs
     * @return null.
     */
    public String adaptorCallback(final Map<String, String[]> callbackParameters) {
        // Nothing is read from the parameters; only their count is logged.
        ArkadinLogger.warning(null, "<=Adobe : adaptorCallback(Map<String, String[]>[" + callbackParameters.size() + "]);");
        return null;
    }

    // Adobe API implementation end

    /**
     * A copy of the Connect ids bound to the reference, or null, so that an id added or removed
     * meanwhile cannot break the caller's loop. The copy is taken under the Vector's own lock, not
     * the map's: initConferenceSession holds that one while it waits for the bridge's event
     * thread, which calls the notifications.
     */
    private Vector<String> conferenceIdsOf(final String conferenceReference) {
        final Vector<String> ids = conferenceReferenceToAdobeConferenceIds.get(conferenceReference);
        return ids == null ? null : new Vector<String>(ids);
    }

    private void notifyParticipantArrival(final ArkadinConference conference, final ArkadinParticipant participant) {

        // Reports a newly arrived caller as online to each bound Connect id, unless the caller is
        // a UV line.
        final String conferenceReference = conference.getReference();
        ArkadinLogger.verbose(conferenceReference, "=>Adobe : userOnline(" + participant.getId() + ")");

        final String participantCli = participant.getPhoneNumber();
        // Callers whose number matches a configured UV line CLI, ignoring case, are hidden and
        // never reported online.
        for (final String uvLineCli: uvLineClis) {
            if (uvLineCli.equalsIgnoreCase(participantCli)) {
                // this is the client phone of a UV line
                ArkadinLogger.verbose(conferenceReference, "UV line detected (" + uvLineCli + ") => hide user " + participant.getId());

                // hide this participant
                participant.setHidden(true);

                // add it as a hidden participant instead
                conference.getParticipants().remove(participant);
                conference.getHiddenParticipants().addOrUpdate(participant);

                return;
            }
        }

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                ConferenceData conferenceData = null;

                synchronized (this.initConferenceSessionCredentials) {

                    if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                        conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    }
                }

                // Only Connect ids that still have credentials hear about the participant. Ids
                // removed by destroyConferenceSession are skipped.
                if (conferenceData != null) {
                    final TelephonyUserInfo telephonyUserInfo = participant.getTelephonyUserInfo(conferenceId);
                    adobe.userOnline(conferenceId, telephonyUserInfo);
                }
            }
        }
    }

    /**
     * Sends conferenceStarted to each bound Connect id that asked for it through startConference.
     */
    private void notifyConferenceStarted(final ArkadinConference conference) {

        final String conferenceReference = conference.getReference();
        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                ConferenceData conferenceData = null;

                synchronized (this.initConferenceSessionCredentials) {
                    if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                        conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    }
                }

                // Reports only ids that have credentials, were not yet reported, and were asked to
                // start by startConference. Both the registered and the arrived bridge events lead
                // here, and so does startConference itself.
                if (conferenceData != null && (!conferenceData.isStarted()) && conferenceData.isAutoStart()) {
                    final List<TelephonyUserInfo> telephonyUserInfos = conference.getParticipants()
                            .toTelephonyUserInfos(conferenceId);
                    ArkadinLogger.verbose(conferenceReference, "=>Adobe : conferenceStarted(" + conferenceReference + ")");
                    // The flag is set before the callback, so a second event for the same
                    // conference does not report it again.
                    conferenceData.setStarted(true);
                    adobe.conferenceStarted(conferenceId, new ConferenceInfo(conferenceId), telephonyUserInfos);
                }
            }
        }
    }

    /**
     * Turns the recording state changes of the conference into Connect recording callbacks. Other
     * states are ignored.
     */
    private void notifyConferenceChanged(final ArkadinConference conference) {

        final String conferenceReference = conference.getReference();
        if (ConferenceState.RECORDING_STARTED.equals(conference.getConferenceState())) {

            ArkadinLogger.verbose(conferenceReference, "=>Adobe : audioRecordingStarted(" + conferenceReference + ")");
            conference.setConferenceRecordingState(ConferenceRecordingState.RECORDING);

            final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

            if (conferenceIds != null) {

                for (final String conferenceId : conferenceIds) {

                    ConferenceData conferenceData = null;

                    synchronized (this.initConferenceSessionCredentials) {
                        if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                            conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                        }
                    }

                    if (conferenceData != null) {
                        // Sends the same fixed file name and header for every recording.
                        adobe.audioRecordingStarted(conferenceId,
                                "record.mp3",
                                "header");
                    }
                }
            }
        } else if (ConferenceState.RECORDING_STOPPED.equals(conference.getConferenceState())) {

            ArkadinLogger.verbose(conferenceReference, "=>Adobe : audioRecordingStopped(" + conferenceReference + ")");
            conference.setConferenceRecordingState(ConferenceRecordingState.STOP);

            final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

            if (conferenceIds != null) {
                for (final String conferenceId : conferenceIds) {

                    ConferenceData conferenceData = null;

                    synchronized (this.initConferenceSessionCredentials) {
                        if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                            conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                        }
                    }

                    if (conferenceData != null) {
                        adobe.audioRecordingStopped(conferenceId);
                    }
                }
            }
        }
    }

    /**
     * Reports every listed participant offline, then ends each Connect id that was reported
     * started.
     */
    private void notifyConferenceClosed(final ArkadinConference conference) {

        final String conferenceReference = conference.getReference();
        // Every participant still listed is reported offline before the conference is reported
        // ended.
        for (ArkadinParticipant participant : conference.getParticipants()) {
            notifyParticipantLeft(conference, participant);

        }

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                ConferenceData conferenceData = null;

                synchronized (this.initConferenceSessionCredentials) {
                    if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                        conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    }
                }

                // Only ids marked started get conferenceEnded. The flag is then cleared, so the
                // unregistered and closed events, which both lead here, end each id once.
                if (conferenceData != null && conferenceData.isStarted()) {
                    ArkadinLogger.verbose(conferenceReference, "=>Adobe : conferenceEnded(" + conferenceReference + ")");
                    conferenceData.setStarted(false);
                    adobe.conferenceEnded(conferenceId);
                }
            }
        }
    }

    private void notifyParticipantLeft(final ArkadinConference conference, final ArkadinParticipant participant) {

        final String conferenceReference = conference.getReference();
        ArkadinLogger.verbose(conferenceReference, "=>Adobe : userOffline(" + participant.getId() + ")");

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                ConferenceData conferenceData = null;

                synchronized (this.initConferenceSessionCredentials) {
                    if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                        conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    }
                }

                if (conferenceData != null) {
                    final TelephonyUserInfo telephonyUserInfo = participant.getTelephonyUserInfo(conferenceId);
                    adobe.userOffline(conferenceId, telephonyUserInfo.getTelephonyUserId());
                }
            }
        }
    }

    /**
     * Reports a failed drop to every bound Connect id, with no credential check.
     */
    private void notifyParticipantHangUpFailed(final ArkadinConference conference, final ArkadinParticipant participant) {

        final String conferenceReference = conference.getReference();
        ArkadinLogger.verbose(conferenceReference, "=>Adobe : hangupFailed(" + participant.getId() + ")");

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {
            for (final String conferenceId : conferenceIds) {

                final TelephonyUserInfo telephonyUserInfo = participant.getTelephonyUserInfo(conferenceId);
                adobe.hangupFailed(conferenceId,
                        telephonyUserInfo.getTelephonyUserId(),
                        FailureCode.TELEPHONY_UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Reports a recording failure to every bound id of the reference, even when the conference
     * itself is unknown to the bridge.
     */
    private void notifyAudioRecordingFailed(final String conferenceReference) {

        ArkadinLogger.verbose(conferenceReference, "=>Adobe : audioRecordingFailed(" + conferenceReference + ")");

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {
            for (final String conferenceId : conferenceIds) {

                adobe.audioRecordingFailed(conferenceId);
            }
        }
    }

    /**
     * A null conference reports nothing.
     */
    private void notifyDialOutFailed(final ArkadinConference conference, final String participantId) {

        if (conference == null) {
            return;
        }

        final String conferenceReference = conference.getReference();
        ArkadinLogger.verbose(conferenceReference, "=>Adobe : dialOutFailed(" + participantId + ")"); // TelephonyUserId => participantId + _ + profileId

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                final String profileId = conferenceId.substring(conferenceId.indexOf("_") + 1);
                // Each id is tried on its own, so one failing callback does not stop the rest.
                try {
                    adobe.dialOutFailed(conferenceId, participantId + "_" + profileId, FailureCode.TELEPHONY_INTERNAL_ERROR);
                } catch (Exception ex) {
                    ArkadinLogger.verbose(conferenceReference, "Unable to send dialOutFailed(" + participantId + "_" + profileId + ")");
                }
            }
        }
    }

    private void notifyMoveToSubConferenceFailed(final ArkadinConference conference, final ArkadinParticipant participant) {

        final String conferenceReference = conference.getReference();
        ArkadinLogger.verbose(conferenceReference, "=>Adobe : movedToSubConferenceFailed(" + participant.getId() + ")");

        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {

            for (final String conferenceId : conferenceIds) {

                final String profileId = conferenceId.substring(conferenceId.indexOf("_") + 1);
                // Same per-id isolation as for dial-out failures. The user id is rebuilt as
                // participant id, underscore, profile id.
                try {
                    adobe.movedToSubConferenceFailed(conferenceId, participant.getId() + "_" + profileId, FailureCode.TELEPHONY_INTERNAL_ERROR);
                } catch (Exception ex) {
                    ArkadinLogger.verbose(conferenceReference, "Unable to send movedToSubConferenceFailed(" + participant.getId() + "_" + profileId + ")");
                }
            }
        }
    }

    private void notifyParticipantUpdated(final ArkadinConference conference, final ArkadinParticipant participant) {

        // Hidden participants, such as UV lines, never produce userInfoUpdated.
        if (!participant.isHidden()) { // do not send updates to hidden participants
            final String conferenceReference = conference.getReference();

            ArkadinLogger.verbose(conferenceReference, "=>Adobe : userInfoUpdated(Id:"
                    + participant.getId() + ", isSpeaking:" + participant.isSpeaking()
                    + ", SubconferenceId:" + participant.getSubconferenceId() + ", HOLD:"
                    + participant.isHeld() + ", MUTE:" + participant.isMuted() + ")");

            final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

            if (conferenceIds != null) {

                for (final String conferenceId : conferenceIds) {

                    ConferenceData conferenceData = null;

                    synchronized (this.initConferenceSessionCredentials) {
                        if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                            conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                        }
                    }

                    if (conferenceData != null) {
                        final TelephonyUserInfo telephonyUserInfo = participant.getTelephonyUserInfo(conferenceId);
                        adobe.userInfoUpdated(conferenceId, telephonyUserInfo);
                    }
                }
            }
        }
    }

    /**
     * Handles digits a caller keyed in. They either mark a UV line or serve as a telephony token
     * for linking the caller to a Connect user.
     */
    private void notifyParticipantDTMFUpdated(final ArkadinConference conference, final ArkadinParticipant participant) {

        final String conferenceReference = conference.getReference();

        ArkadinLogger.info(conferenceReference, "notifyParticipantDTMFUpdated: " + participant.getMFDigits());
        // The token is the pressed digits followed by the configured postfix. For example, digits
        // 1234 and postfix # give 1234#.
        final String token = participant.getMFDigits() + telephonySettings.get("ARKADIN_DTMF_POSTFIX_TOKEN");

        // detect if the digits identify the UV line: hide it and report it offline to Adobe Connect
        final String dtmfUvLine = telephonySettings.get("ARKADIN_DTMF_UVLINE");
        // Digits equal to the configured UV line code move the participant to the hidden list and
        // report it offline. No token check follows.
        if (dtmfUvLine != null && dtmfUvLine.equals(participant.getMFDigits())) {
            // hide this participant
            participant.setHidden(true);

            // add it as a hidden participant instead
            conference.getParticipants().remove(participant);
            conference.getHiddenParticipants().addOrUpdate(participant);

            notifyParticipantLeft(conference, participant);
            return;
        }
        // END - UV LINE
        
        final Vector<String> conferenceIds = conferenceIdsOf(conferenceReference);

        if (conferenceIds != null) {
            for (final String conferenceId : conferenceIds) {

                ConferenceData conferenceData = null;

                synchronized (this.initConferenceSessionCredentials) {
                    if (this.initConferenceSessionCredentials.containsKey(conferenceId)) {
                        conferenceData = this.initConferenceSessionCredentials.get(conferenceId);
                    }
                }

                if (conferenceData != null) {

                    if (adobe.isValidTelephonyToken(conferenceId, token)) {
                        // The token is stored on the participant before its user info is built, so
                        // the update sent to Connect carries it. An id that rejects the token gets
                        // no update.
                        participant.setToken(token);
                        final TelephonyUserInfo telephonyUserInfo = participant.getTelephonyUserInfo(conferenceId);
                        adobe.userInfoUpdated(conferenceId, telephonyUserInfo);
                        ArkadinLogger.verbose(conferenceReference, "=>Adobe : userInfoUpdated(TelephonyToken:"
                                + token + ", TelephonyUserId:" + telephonyUserInfo.getTelephonyUserId() + ")");
                    }
                }
            }
        }
    }

    /**
     * Builds the one-line text of a settings or profile map used in the logs.
     */
    private String map2String(final Map<String, String> map) {

        String result = "";

        for (Map.Entry<String, String> kvp : map.entrySet()) {

            if (result.length() > 0) {
                result += ", ";
            }

            // Keep the moderator PIN out of the logs.
            final String value = "x-tel-arkadin-moderator-code".equals(kvp.getKey()) ? "****" : kvp.getValue();
            result += (kvp.getKey() + "/" + value);
        }

        return result;
    }
}

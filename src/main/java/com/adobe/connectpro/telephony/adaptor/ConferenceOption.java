package com.adobe.connectpro.telephony.adaptor;

/** Conference options the host sets through setConferenceOption. */
public enum ConferenceOption {
    TALKER_NOTIFY, LOCK, MUSIC, MUTE, MUSIC_ON_HOLD
}

package com.adobe.connectpro.telephony.adaptor;

/** Per-user options the host sets through setUserOption. */
public enum UserOption {
    MUTE, HOLD, MIC_LEVEL
}

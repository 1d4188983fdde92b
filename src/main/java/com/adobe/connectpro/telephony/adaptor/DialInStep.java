package com.adobe.connectpro.telephony.adaptor;

/** One step of the dial-in instructions an adaptor may list; the adaptors here list none. */
public class DialInStep {
}

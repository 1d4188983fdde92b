package com.adobe.connectpro.telephony.adaptor;

/** Announcements played when callers come and go. */
public enum AnnouncementOption {
    ENTRY, DEPARTURE
}

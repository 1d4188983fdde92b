/*
 * Holds a conference id and at most one string value per ConferenceOption; an option never set
 * reads as null.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.EnumMap;
import java.util.Map;

/** State of a telephony conference as reported to the host. */
public class ConferenceInfo {
    private String conferenceId;
    /**
     * EnumMap stores one value per option and throws on a null option key.
     */
    private final Map<ConferenceOption, String> options = new EnumMap<ConferenceOption, String>(ConferenceOption.class);

    public ConferenceInfo(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceOption(ConferenceOption option) {
        return options.get(option);
    }

    public void setConferenceOption(ConferenceOption option, String value) {
        options.put(option, value);
    }
}

/*
 * A mutable record of one caller: ids, phone, sub-conference, role, speaking flag, a token and
 * per-UserOption string values. Mute is not a field but the MUTE option, which the full
 * constructor stores as "true" or "false". setOption(MUTE, ...) changes it and getOption(MUTE)
 * reads it.
 */
package com.adobe.connectpro.telephony.adaptor;

import java.util.EnumMap;
import java.util.Map;

/** A caller in a telephony conference as reported to the host. */
public class TelephonyUserInfo {
    /** Role of a caller. */
    public enum UserType { MODERATOR, PARTICIPANT }

    private String telephonyUserId;
    private String name;
    private String phoneNumber;
    private String subconferenceId;
    private UserType userType;
    private boolean speaking;
    private String telephonyToken;
    /**
     * EnumMap holds one value per option and throws on a null option key.
     */
    private final Map<UserOption, String> options = new EnumMap<UserOption, String>(UserOption.class);

    public TelephonyUserInfo(String telephonyUserId) {
        // Only the id is known, so the role defaults to PARTICIPANT, speaking to false and MUTE to
        // "false".
        this(telephonyUserId, null, null, null, UserType.PARTICIPANT, false, false);
    }

    public TelephonyUserInfo(String telephonyUserId, String name, String phoneNumber, String subconferenceId,
            UserType userType, boolean speaking, boolean muted) {
        this.telephonyUserId = telephonyUserId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.subconferenceId = subconferenceId;
        this.userType = userType;
        this.speaking = speaking;
        // Boolean.toString yields "true" or "false". Other options stay absent and read as null
        // until set.
        options.put(UserOption.MUTE, Boolean.toString(muted));
    }

    public String getTelephonyUserId() {
        return telephonyUserId;
    }

    public void setTelephonyUserId(String telephonyUserId) {
        this.telephonyUserId = telephonyUserId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSubconferenceId() {
        return subconferenceId;
    }

    public void setSubconferenceId(String subconferenceId) {
        this.subconferenceId = subconferenceId;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public void setSpeaking(boolean speaking) {
        this.speaking = speaking;
    }

    public void setTelephonyToken(String telephonyToken) {
        this.telephonyToken = telephonyToken;
    }

    public String getOption(UserOption option) {
        return options.get(option);
    }

    public void setOption(UserOption option, String value) {
        options.put(option, value);
    }
}

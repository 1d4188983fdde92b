/*
 * Holds the fixed configuration shared across the adaptor. It covers datasheet key names for the
 * standard and EMEA account fields, the reservation and security service endpoints, service error
 * codes and log prefixes. It also has three lookup maps from Connect telephony option enums to
 * option name strings. Globals copies either the standard or the EMEA key group into its own final
 * fields, so code that holds a Globals can read one set of keys without branching on region.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.adobe.connectpro.telephony.adaptor.AnnouncementOption;
import com.adobe.connectpro.telephony.adaptor.ConferenceOption;
import com.adobe.connectpro.telephony.adaptor.UserOption;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds constant values used within the adaptor for ease of configuration
 * and maintenance
 * 
 */

public class Constants {

  /**
   * Adapter version
   */
  public static final String VERSION = "1.0.0.0";

  /**
   * Datasheet keys
   */
  public static final String DIRECT_PHONE = "x-premiere-direct-phone";
  /**
   * The direct-phone keys sit outside the standard and EMEA groups below, and Globals does not
   * switch them by region.
   */
  public static final String DIRECT_PHONE_KEY = "x-premiere-direct-phone-key";
  public static final String PREMIERE_SIGN_UP_TEXT = "x-tel-premiere-sign-up-text";
  public static final String DEFAULT_DIRECT_PHONE = "x-direct-phone";

  /**
   * Full service endpoints kept as string constants; a change of host means editing both.
   */
  public static final String RESERVATION_ENDPOINT = "https://services.telco.example/REST/V1/Services/Reservation.svc";
  public static final String SECURITY_ENDPOINT = "https://services.telco.example/REST/V1/Services/Security.svc";

  /**
   * Error codes are held as strings, so any check against them must use equals rather than ==, and
   * a code such as "504" is not the integer 504.
   */
  public static final String ERROR_CODE_SERVER_DOWN = "504";
  public static final String ERROR_CODE_SERVER_DOWN2 = "506";
  public static final String ERROR_CODE_REQUEST_FAILED = "2000";
  public static final String ERROR_CODE_NO_PORTS_AVAILABLE = "2002";
  public static final String ERROR_CODE_DIALOUT_ERROR = "2003";
  public static final String ERROR_CODE_BRIDGE_FULL = "2004";
  public static final String ERROR_CODE_CHANNEL_NOT_AVAILABLE = "2006";
  public static final String ERROR_CODE_LINE_BUSY = "2009";
  public static final String ERROR_CODE_NO_ANS_RESPONSE = "2010";
  public static final String ERROR_CODE_NO_JOIN = "2011";
  public static final String ERROR_CODE_CONF_LOCKED = "2013";
  public static final String ERROR_CODE_CONF_ALREADY_ACTIVE = "2014";
  public static final String ERROR_CODE_INVALID_NUMBER = "2017";
  public static final String ERROR_CODE_INVALID_USERID = "2018";
  public static final String ERROR_CODE_RECORDING_ALREADY_ACTIVE = "2023";
  public static final String ERROR_CODE_INTERNATIONAL_DIALOUT_DISALLOWED = "2025";
  public static final String ERROR_CODE_DIAL_OUT_DISALLOWED = "2026";
  public static final String ERROR_CODE_CONF_UNKNOWN = "4003";
  public static final String ERROR_CODE_INVALID_PASS_CODE = "4043";
  public static final String ERROR_CODE_INVALID_MOD_CODE = "4044";
  public static final String ERROR_CODE_PREMIERE_ACCOUNT_INVALID_CREDENTIALS = "9005";
  public static final String ERROR_CODE_PREMIERE_ACCOUNT_EXPIRED = "9008";
  public static final String ERROR_CODE_CONF_NOT_ACTIVE = "12005";

  /**
   * Both parts are compile-time constants, so the prefix is inlined into every class that uses it,
   * and those classes must be recompiled when VERSION changes.
   */
  public static final String DEBUG_PREFIX = "PGi PIA v" + VERSION;
  /**
   * Standard-region datasheet keys; Globals(false) copies this group into its final fields.
   */
  public static final String PREMIERE_ID = "x-tel-premiere-user-id";
  public static final String PREMIERE_PASSWORD = "x-tel-premiere-password";
  public static final String CONFERENCE_NUMBER = "x-tel-premiere-conference-number";
  public static final String UV_CONFERENCE_NUMBER = "x-tel-premiere-uv-conference-number";
  public static final String MODERATOR_CODE = "x-tel-premiere-moderator-code";
  public static final String PARTICIPANT_CODE = "x-tel-premiere-participant-code";
  public static final String CONF_ID = "x-tel-premiere-conference-id";
  public static final String DEFAULT_CONFERENCE_NUMBER = "x-tel-conference-number";

  /**
   * Same key text as Globals.PREMIERE_MORE_INFO_URL, which holds its own copy rather than reading
   * this constant.
   */
  public static final String MORE_INFO_URL = "x-tel-premiere-company-url";

  /**
   * EMEA counterparts of the group above, copied by Globals(true); the EMEA keys add an emea
   * segment, as in x-tel-premiere-emea-user-id against x-tel-premiere-user-id.
   */
  public static final String EMEA_DEBUG_PREFIX = "PREMIERE TEL (EMEA) v" + VERSION;
  public static final String EMEA_PREMIERE_ID = "x-tel-premiere-emea-user-id";
  public static final String EMEA_PREMIERE_PASSWORD = "x-tel-premiere-emea-password";
  public static final String EMEA_CONFERENCE_NUMBER = "x-tel-premiere-emea-conference-number";
  public static final String EMEA_UV_CONFERENCE_NUMBER = "x-tel-premiere-emea-uv-conference-number";
  public static final String EMEA_MODERATOR_CODE = "x-tel-premiere-emea-moderator-code";
  public static final String EMEA_PARTICIPANT_CODE = "x-tel-premiere-emea-participant-code";
  public static final String EMEA_CONF_ID = "x-tel-premiere-emea-conference-id";
  public static final String EMEA_DEFAULT_CONFERENCE_NUMBER = "x-tel-premiere-emea-conference-number";

  /**
   * The map references are final but the maps are plain mutable HashMaps, filled once in the
   * static block below; get returns null for any enum value without an entry.
   */
  public static final Map<ConferenceOption, String> confOptionMap = new HashMap<ConferenceOption, String>();
  public static final Map<UserOption, String> partOptionMap = new HashMap<UserOption, String>();
  public static final Map<AnnouncementOption, String> announcementOptionMap = new HashMap<AnnouncementOption, String>();

  static {
    // Runs once at class initialisation, before any code can read the maps; conference mute and
    // participant mute are different enum types in different maps even though both map to "Mute".
    confOptionMap.put(ConferenceOption.MUTE, "Mute");
    confOptionMap.put(ConferenceOption.TALKER_NOTIFY, "TalkerNotify");
    confOptionMap.put(ConferenceOption.LOCK, "Lock");
    confOptionMap.put(ConferenceOption.MUSIC_ON_HOLD, "MusicOnHold");
    confOptionMap.put(ConferenceOption.MUSIC, "Music");
    announcementOptionMap.put(AnnouncementOption.ENTRY, "PlayEntryTone");
    announcementOptionMap.put(AnnouncementOption.DEPARTURE, "PlayExitTone");
    partOptionMap.put(UserOption.MUTE, "Mute");
    partOptionMap.put(UserOption.HOLD, "Hold");
    // Unlike the other option names, this one contains a space.
    partOptionMap.put(UserOption.MIC_LEVEL, "Listen Level");
  }

}

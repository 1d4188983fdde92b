/*
 * Holds the settings for one regional variant of the adaptor, standard or EMEA, chosen by the
 * constructor flag. The constructor fills the final key-name fields from the matching group in
 * Constants and sets the regional number filters. The other fields keep the defaults given here
 * and are public and mutable. DownloadRetrieve reads downloadURL from an instance as the base
 * address for recording downloads.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class holds a specific set of constants and variables used within the
 * PGi adaptor.
 */

public class Globals {

  /**
   * A plain HashSet that is not wrapped like propertiesMap, so concurrent access needs outside
   * locking.
   */
  public Set<Object> debugConferences = new HashSet<Object>();
  // The following value changes depending on which instance of the class is used
  public final String CONFERENCE_NUMBER, CONF_ID, DEFAULT_CONFERENCE_NUMBER, MODERATOR_CODE, PARTICIPANT_CODE, PREMIERE_ID, PREMIERE_PASSWORD, UV_CONFERENCE_NUMBER;
  public final String PREMIERE_MORE_INFO_URL = "x-tel-premiere-company-url";
  public String downloadURL;
  public String emeaNumberMarker = "_";
  public String host;
  public String webSocket;
  public String webId;
  public String subId;
  public String subPW;
  public String moreInfoURL;
  public boolean moreInfoURLEnabled = true;
  public String webPassword;

  public String whichClass = "";
  public boolean debugAll = true;
  public boolean isEMEA = false;
  public boolean useFallBackAlgorithm = false;
  public final int MAX_GATEWAY_USER_COUNT = 10;

  /**
   * Each single call is synchronized, but iterating the map still requires holding the map's own
   * lock.
   */
  public Map<String, String> propertiesMap = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * Not final: DEBUG_PREFIX is set in the constructor, while ERROR_NOTIFIER_TIMEOUT is never
   * assigned here and starts as null.
   */
  public String DEBUG_PREFIX, ERROR_NOTIFIER_TIMEOUT;

  public int maxNumberFields = 6;
  public int maxNumbersPerClient = 20;
  public int port = 443;
  public int talkerMsgThrottleThreshold = 1000;
  public int connectAttempts = 3;
  public String downloadLogin ="adaptoruser";
  public String downloadPassword = "";
  public String adaptorInstanceId;
  public String plusReplacement = "011";
  public String uvNumberCountryCode, uvNumberType;
  /**
   * Only the standard branch of the constructor assigns these arrays; for an EMEA instance they
   * stay null.
   */
  public String[] countryCodes, numberTypes;

  public String dialoutLanguage = "EN";
  public String dialoutType = "1";

  // Proxy configuration
  public boolean isProxyEnabled, allowUnresolvedIPofPGiEndPoint;
  public String proxyHost = "gateway.telco.example";
  public int proxyPort = 443;
  public String xtelpremiereconfnum = "";
  public String xtelpremiereuvconfnum= "";

  // Constructor
  public Globals (boolean isEmea) {
    // The key-name fields are blank finals, so each branch must assign every one of them or the
    // class will not compile.
    this.isEMEA = isEmea;
    if (!isEmea) {
      DEBUG_PREFIX = Constants.DEBUG_PREFIX;
      PREMIERE_ID = Constants.PREMIERE_ID;
      PREMIERE_PASSWORD = Constants.PREMIERE_PASSWORD;
      CONFERENCE_NUMBER = Constants.CONFERENCE_NUMBER;
      UV_CONFERENCE_NUMBER = Constants.UV_CONFERENCE_NUMBER;
      MODERATOR_CODE = Constants.MODERATOR_CODE;
      PARTICIPANT_CODE = Constants.PARTICIPANT_CODE;
      CONF_ID = Constants.CONF_ID;
      DEFAULT_CONFERENCE_NUMBER = Constants.DEFAULT_CONFERENCE_NUMBER;
      // A regular expression: "^USA.*" matches any string starting with USA, such as the country
      // code "USAUSA" set two lines below.
      uvNumberCountryCode = "^USA.*";
      uvNumberType = "TOLL_FREE";
      countryCodes = new String[]{"USAUSA", "CANMON", "CANTOR"};
      numberTypes = new String[]{"TOLL", "TOLL_FREE", "LOCAL"};
    }
    else {
      // Only the EMEA branch sets whichClass; the standard branch keeps its initial value.
      whichClass = "EMEA_";
      DEBUG_PREFIX = Constants.EMEA_DEBUG_PREFIX;
      PREMIERE_ID = Constants.EMEA_PREMIERE_ID;
      PREMIERE_PASSWORD = Constants.EMEA_PREMIERE_PASSWORD;
      CONFERENCE_NUMBER = Constants.EMEA_CONFERENCE_NUMBER;
      UV_CONFERENCE_NUMBER = Constants.EMEA_UV_CONFERENCE_NUMBER;
      MODERATOR_CODE = Constants.EMEA_MODERATOR_CODE;
      PARTICIPANT_CODE = Constants.EMEA_PARTICIPANT_CODE;
      CONF_ID = Constants.EMEA_CONF_ID;
      DEFAULT_CONFERENCE_NUMBER = Constants.EMEA_DEFAULT_CONFERENCE_NUMBER;
      uvNumberCountryCode = "^GBR.*";
      uvNumberType = "NATIONAL_FREE_PHONE";
    }
  }

}

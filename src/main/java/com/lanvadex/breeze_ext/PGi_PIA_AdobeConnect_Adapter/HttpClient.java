/*
 * Wraps a conference-control REST API in asynchronous calls, each returning a CompletableFuture of
 * the parsed JSON reply, or of an InputStream for recording downloads. The constructor copies
 * credentials and hosts from Globals and blocks on the subscribe call to obtain a session id,
 * while the other calls take the session id and base URI as arguments. Most calls first post a
 * text copy of the request to an external log collector through sendToSumo, then send a GET
 * through the one shared request factory. findConferenceAsync and dialOutAsync also write into the
 * shared conferences map: one seeds conference records, the other adds participants.
 */
package com.lanvadex.breeze_ext.PGi_PIA_AdobeConnect_Adapter;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;

/**
 * Thin asynchronous client for the conferencing REST API. Every call runs on the common pool via
 * supplyAsync and then blocks that pool thread on the HTTP future. Nearly all failures are logged
 * and the future still completes normally, carrying an empty JsonObject. Callers must therefore
 * check the returned keys rather than wait for exceptional completion.
 */
public class HttpClient implements HttpClientInterface {

    /**
     * One request factory over the java.net transport is shared by every call, including the log
     * posts.
     */
    private HttpRequestFactory _hrf = new NetHttpTransport().createRequestFactory();

    //public constructor
    public HttpClient(ConcurrentHashMap<String, JsonObject> conferences, ClientCredentialType clientCredentialType, Globals globals) {

        // Field initializers, including the logger, run before this body even though they are
        // declared further down, so logging in the constructor is fine. Credentials and hosts are
        // copied only once, so later changes to Globals do not reach these fields. getRecording
        // reads Globals directly instead.
        _conferences = conferences;
        // Kept for subscribeToPiaAsync, which picks one of two fixed Basic-credential prefixes
        // from it. The field is final, so the choice cannot change after construction.
        _clientCredentialType = clientCredentialType;
        // The Globals instance itself is retained so that getRecording can read webId and
        // webPassword each time a download runs, rather than from the copied fields.
        _globalsClass = globals;
        // _subId goes into the subscribe credentials as the apiId argument. It is also the value
        // of the client header that subscribeToPiaAsync sets when a URI is given.
        _subId = _globalsClass.subId;
        _subPw = _globalsClass.subPW;
        _webId = _globalsClass.webId;
        _webPw = _globalsClass.webPassword;
        // _uriRest is the base URI for the constructor's subscribe call. sendToSumo and
        // reservationBy also match it by substring to choose which environment's endpoints they
        // use.
        _uriRest = _globalsClass.host;
        // The websocket address is only stored and returned by getUriWebSocket. No request in this
        // class uses it.
        _uriWebsocket = _globalsClass.webSocket;

        // The broad catch below also covers the blocking get(). An interrupted wait, a failed
        // future or a malformed reply therefore each end as a logged message and a constructed
        // object with no session.
        try {
            // This placeholder is replaced by the subscribe result on the next statement, so it
            // never reaches the checks below.
            JsonObject response = new JsonObject();

            // The constructor blocks until the subscribe round trip finishes. If that fails or the
            // result code is not "0", _sessionId stays null and the object is still returned, so
            // getSessionId() can be null.
            response = subscribeToPiaAsync(this._subId, this._subPw, this._subToken, this._webId, this._webPw, this._uriRest).get();

            // ResultCode is compared as text, and any value other than "0" counts as failure. If
            // the response has no ResultCode, the NullPointerException is caught below and only
            // its message is logged.
            if (!"0".equals(response.get("ResultCode").toString())) {
                // The result code is read a second time for the message. On this path it is known
                // to be present, because the comparison above already dereferenced it.
                logger.error(new StringBuilder().
                        append("Error getting PIA subscription. Result code: ").
                        append(response.get("ResultCode").toString()).
                        toString());
                // Returning here skips the SessionId read, so a rejected subscription leaves
                // _sessionId at its default of null.
                return;
            }

            // SessionId is stored as its toString text, whatever JSON type the reply gives it. If
            // the key is absent, toString throws and the catch below leaves the field null.
            _sessionId = response.get("SessionId").toString();
        } catch (Exception exception) {
            // Only the exception message is logged, not its type or stack trace. The constructor
            // then returns normally.
            logger.error(exception.getMessage());
        }
    }

    /**
     * Written by the constructor after a successful subscribe and replaceable later through
     * setSessionId. It starts out null.
     */
    private String _sessionId;
    private String _subId;
    private String _subPw;
    /**
     * No statement in this class assigns _subToken, so it stays null. That null is what the
     * constructor passes to subscribeToPiaAsync as the token.
     */
    private String _subToken;
    private String _webId;
    private String _webPw;
    private String _uriRest;
    private String _uriWebsocket;
    /**
     * The final fields below are fixed at construction. The conferences map is held by reference,
     * so records this client adds are visible to every other holder of the same map.
     */
    private final ClientCredentialType _clientCredentialType;
    private final ConcurrentHashMap<String, JsonObject> _conferences;
    private final Globals _globalsClass;
    /**
     * Each client builds its own logger wrapper and passes it a fixed component label and this
     * instance.
     */
    private final PGiLogger logger = new PGiLogger(LogManager.getLogger(PiaClientClass.class.getName()), "PGi PIA v1.0.0.0", this);

    /**
     * This is null until a subscription succeeds. The interface methods take sessionId as a
     * parameter and never read this field.
     */
    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId){
        // This replaces the stored id only. No request reads it, so callers must still pass the
        // new id to each call.
        _sessionId = sessionId;
    }

    public String getSubId() {
        return this._subId;
    }

    public String getSubPw() {
        return this._subPw;
    }

    public String getSubToken() {
        return this._subToken;
    }

    public String getWebId() {
        return this._webId;
    }

    public String getWebPw() {
        return this._webPw;
    }

    /**
     * Returns the REST host copied at construction. reservationBy reads it through this getter to
     * pick its services environment.
     */
    public String getUriRest() {
        return this._uriRest;
    }

    public String getUriWebSocket() {
        return this._uriWebsocket;
    }

    //helper methods
    public CompletableFuture<JsonObject> sendToSumo(String log) {
        // Each log post runs as its own pool task, which waits for the POST and releases its
        // response. Delivery failures are logged in that task. The returned object is
        // always empty, and the callers in this class ignore the returned future.
        return CompletableFuture.supplyAsync(() -> {
            // Nothing is ever put into this object. It exists only so the lambda has a value to
            // return.
            JsonObject response = new JsonObject();
            try {
                String sumoUri = "";

                // The collector is chosen by substring of the REST host. The production check
                // comes first, then the QA one. Anything else, including an empty host, goes to
                // the development collector. A null _uriRest throws here and is only logged.
                if (this._uriRest.contains("conf-prod.vendor.example"))
                    sumoUri = "https://endpoint1.collection.sumologic.com/receiver/v1/http/SUMO_PROD_COLLECTOR_TOKEN";
                else if (this._uriRest.contains("conf-qa"))
                    sumoUri = "https://endpoint1.collection.sumologic.com/receiver/v1/http/SUMO_QA_COLLECTOR_TOKEN";
                else
                    sumoUri = "https://endpoint1.collection.sumologic.com/receiver/v1/http/SUMO_DEV_COLLECTOR_TOKEN";
                // System.getProperty returns the host-based choice only while the property is
                // unset. Once the property is set, its value wins for every environment,
                // production hosts included.
                sumoUri = System.getProperty("pgi.log.collector.url", sumoUri); // a setting points it at this machine

                // The body is the log line itself, sent with content type "raw".
                HttpRequest httpRequest = this._hrf.buildPostRequest(new GenericUrl(sumoUri), ByteArrayContent.fromString("raw", log));
                // execute() blocks this pool thread until the response arrives. By default the
                // HTTP client library throws for non-success statuses, and that exception lands in
                // the catch below. disconnect() then releases the connection without reading the
                // body.
                httpRequest.execute().disconnect();
            } catch (Exception ex) {
                // Delivery failures are logged locally only. Nothing is retried, and the caller
                // gets the same empty object either way.
                logger.error(null, ex);
            }

            return response;
        });
    }

    /**
     * String.valueOf turns null into the four characters "null", so a missing value is sent as
     * that text rather than left out. Form encoding turns a space into '+' and reserved characters
     * into %XX, so "a b&c" becomes "a+b%26c".
     */
    private static String encodeQueryValue(Object value) {
        try {
            // This uses the charset-name overload, which declares a checked exception. For
            // example, "é" encodes as its two UTF-8 bytes, giving "%C3%A9", and "+" becomes "%2B".
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so this branch is not expected to run. It only
            // converts the checked exception.
            throw new IllegalStateException(e);
        }
    }

    //interface methods
    @Override
    public CompletableFuture<JsonObject> cancelDialoutAsync(String conferenceId, String participantId, String uri, String sessionId) {
        // Cancels an outstanding dialout for one participant. supplyAsync returns at once, and the
        // logging and the GET run later on a pool thread, so nothing is checked before the future
        // is handed back.
        return CompletableFuture.supplyAsync(() -> {
            // The empty object is the result whenever a caught exception ends the request, so a
            // caller sees no ResultCode key rather than an error.
            JsonObject response = new JsonObject();
            try {
                // The log line uses raw values while the request uses encoded ones, so the logged
                // URL can differ from what was sent. For example, a space is logged as a space but
                // sent as '+'. The log post is not awaited and may arrive after the request, or
                // not at all.
                sendToSumo(new StringBuilder().
                        append("Cancel dialout out req: ").
                        append(uri).
                        append("/canceldialout?sessionid=").append(sessionId).
                        append("&conferenceId=").append(conferenceId).
                        append("&participantId=").append(participantId).
                        toString());

                // The body must be a JSON object. An array or scalar fails the cast with
                // ClassCastException, which none of these catches handle, so the future then
                // completes exceptionally. Non-2xx statuses arrive wrapped in ExecutionException
                // and end as an empty response.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/canceldialout?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(conferenceId)).
                        append("&participantId=").append(encodeQueryValue(participantId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch(JsonException je){
                // Only the message differs from the other catch. Both leave the response empty.
                logger.error("error deserializing.", je);
            }catch (InterruptedException | IOException | ExecutionException exception) {
                // Transport failures, interrupted waits and non-success statuses all reach this
                // catch and leave the response empty.
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Clears the access code of one conference. The reply is returned as it arrives, or empty
     * after any caught failure.
     */
    @Override
    public CompletableFuture<JsonObject> clearAccessCodeAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Clear Access Code req: ").
                        append(uri).
                        append("/clearaccesscode?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/clearaccesscode?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                // This catch also covers JsonException, so a body that is not JSON ends in the
                // same empty response as a network failure.
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Removes the watch on one conference through /clearconferencewatch, the counterpart of the
     * /setconferencewatch request in watchConferenceAsync.
     */
    @Override
    public CompletableFuture<JsonObject> clearConferenceWatchAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Clear Conference Watch req: ").
                        append(uri).
                        append("/clearconferencewatch?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // Unlike watchConferenceAsync, this method does not reject an empty confId. The
                // request is sent with an empty conferenceId value.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/clearconferencewatch?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (IOException | InterruptedException | ExecutionException | JsonException exception) {
                // The order of types in a multi-catch has no effect. Every listed failure is
                // logged and the empty response is returned.
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Places an outbound call. When the reply's ResultCode is "0", it also merges a default
     * participant entry into the matching local conference record. The future yields the raw
     * server reply, not the local entry.
     */
    @Override
    public CompletableFuture<JsonObject> dialOutAsync(String conferenceId, String phoneNumber, Integer dialOutType, Integer participantType, Integer unusedField, String firstName, String language,
                                                      String companyName, String lastName, String email, String dnis, Optional<Integer> unusedField2, Boolean lockMeetings, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // A non-empty conferenceId selects dialoutani, otherwise dialout is used. The path
                // ends in '?', so the first parameter follows without '&'.
                String dialPath = "";
                // With a null or empty conferenceId the path is dialout?, but the conferenceId
                // parameter is still sent: a null is encoded as the text "null", and "" as an
                // empty value.
                String extraQuery = "";

                // Each optional fragment starts empty and, once filled, begins with '&'. Any
                // combination can therefore be appended after the required parameters without
                // tracking separators.
                String firstNameQuery = "";
                String lastNameQuery = "";
                String companyQuery = "";
                String languageQuery = "";
                // For example, conferenceId "123", phoneNumber "+1 555", dialOutType 1,
                // participantType 2 and firstName "Ann" give
                // uri/dialoutani?sessionid=s&conferenceId=123&phonenumber=%2B1+555&dialouttype=1&participanttype=2&firstname=Ann.
                String overrideLockQuery = "";

                //determine which URL should be used
                if (conferenceId != null && !"".equals(conferenceId))
                    dialPath = "dialoutani?";
                else
                    dialPath = "dialout?";

                //build query strings if present
                if (firstName != null && !"".equals(firstName)) {
                    // First name, last name, company and language are added only when non-empty.
                    // Null or "" leaves the parameter out entirely, unlike the required
                    // parameters, which are always sent.
                    firstNameQuery = "&firstname=" + encodeQueryValue(firstName);
                }
                if (lastName != null && !"".equals(lastName)) {
                    lastNameQuery = "&lastname=" + encodeQueryValue(lastName);
                }
                if (companyName != null && !"".equals(companyName)) {
                    companyQuery = "&companyname=" + encodeQueryValue(companyName);
                }
                if (language != null && !"".equals(language)) {
                    languageQuery = "&language=" + encodeQueryValue(language);
                }
                // Objects.equals against true means only Boolean.TRUE adds overridelock. Null and
                // false both leave it out, so it is never sent as false.
                if (Objects.equals(lockMeetings, true)) {
                    // This line runs only when lockMeetings is Boolean.TRUE, so the fragment is
                    // always "&overridelock=true".
                    overrideLockQuery = "&overridelock=" + lockMeetings.toString();
                }

                // This inner try catches only JsonException, so a bad body still falls through to
                // the result-code check. Network, interrupt and status failures go to the outer
                // catch and skip that check entirely.
                try {
                    // The log copy also uses dialPath, so it shows whether dialout or dialoutani
                    // was chosen, but with unencoded values.
                    sendToSumo(new StringBuilder().
                            append("Dialout req: ").
                            append(uri).
                            append("/").append(dialPath).
                            append("sessionid=").append(sessionId).
                            append("&conferenceId=").append(conferenceId).
                            append("&phonenumber=").append(phoneNumber).
                            append("&dialouttype=").append(dialOutType).
                            append("&participanttype=").append(participantType).
                            append(extraQuery).
                            append(firstNameQuery).
                            append(lastNameQuery).
                            append(companyQuery).
                            append(languageQuery).
                            append(overrideLockQuery).
                            toString());

                    // dialouttype and participanttype are appended without encoding, so a null
                    // Integer appears as the text "null".
                    response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                            append(uri).
                            append("/").append(dialPath).
                            append("sessionid=").append(encodeQueryValue(sessionId)).
                            append("&conferenceId=").append(encodeQueryValue(conferenceId)).
                            append("&phonenumber=").append(encodeQueryValue(phoneNumber)).
                            append("&dialouttype=").append(dialOutType).
                            append("&participanttype=").append(participantType).
                            append(extraQuery).
                            append(firstNameQuery).
                            append(lastNameQuery).
                            append(companyQuery).
                            append(languageQuery).
                            append(overrideLockQuery).
                            toString())).
                            executeAsync().get().parseAsString());
                } catch (JsonException exception) {
                    // A deserialization failure is only logged here, and processing continues with
                    // the empty response.
                    logger.error(new StringBuilder().
                            append("Error deserializing: ").
                            append(exception.toString()).
                            toString());
                }

                // Only a ResultCode of "0" counts as success. The server response is returned
                // either way.
                if (!"0".equals(String.valueOf(response.get("ResultCode")))) {
                    // String.valueOf turns a missing ResultCode into "null". An empty response
                    // left by a deserialization failure therefore lands in this branch and is
                    // logged with "null".
                    logger.info(new StringBuilder().
                            append("Dial Out result code not success: ").
                            append(response.get("ResultCode")).
                            toString());
                } else {
                    // The success branch builds a snapshot in the shape of the local participant
                    // records. It takes the caller's names, company, phone and participant type,
                    // and uses fixed defaults for the rest, such as connected and dialOut true, no
                    // hold or mute, and zero levels.
                    JsonObject participant = new JsonObject();
                    JsonObject result = new JsonObject();

                    // ANI is filled with the conference id, the same value that confId holds
                    // below.
                    participant.put("ANI", conferenceId);
                    participant.put("callerPin", "");
                    participant.put("company", companyName);
                    participant.put("confId", conferenceId);
                    participant.put("connected", true);
                    participant.put("DNIS", "");
                    participant.put("email", "");
                    participant.put("firstName", firstName);
                    participant.put("hangUpState", false);
                    participant.put("holdState", false);
                    participant.put("holdWithMusicState", false);
                    participant.put("lastName", lastName);
                    participant.put("listenLevel", 0);
                    participant.put("listenOnly", false);
                    participant.put("listenTickDown", false);
                    participant.put("listenTickUp", false);
                    participant.put("muteState", false);
                    // A successful reply must contain ParticipantId. If it is missing, this
                    // toString throws NullPointerException, which none of this method's catches
                    // handle, so the future completes exceptionally.
                    participant.put("participantId", response.get("ParticipantId").toString());
                    participant.put("participantType", participantType);
                    participant.put("phone", phoneNumber);
                    participant.put("subConfId", "");
                    participant.put("voiceLevel", 0);
                    participant.put("voiceTickDown", false);
                    participant.put("voiceTickUp", false);
                    participant.put("codec", "");
                    participant.put("dialOut", true);

                    // The chosen id becomes the key under which the participant is stored.
                    String participantId = "";

                    // ParticipantId is used when it is non-empty, otherwise PartID.
                    if ((response.get("ParticipantId").toString() != null) && (!response.get("ParticipantId").toString().isEmpty()))
                        participantId = response.get("ParticipantId").toString();
                    else
                        participantId = response.get("PartID").toString();

                    // result holds exactly one entry, so the putAll below adds or replaces only
                    // that participant.
                    result.put(participantId, participant);
                    // the dialed participant's entry, which the first partinfo event for it is compared with
                    if (_conferences.containsKey(conferenceId) && _conferences.get(conferenceId).get("participants") instanceof JsonObject participants)
                        participants.putAll(result);
                }

            } catch (InterruptedException | IOException | ExecutionException exception) {
                // These failures bypass both the result-code log and the participant update, and
                // the caller receives the empty response.
                logger.error(null, exception);
            }

            return response;
        });
    }

    /**
     * Ends one conference. The reply is passed through as it arrives, and no record is removed
     * from the conferences map here.
     */
    @Override
    public CompletableFuture<JsonObject> endConferenceAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("End conference req: ").
                        append(uri).
                        append("/endconference?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // For example, confId "9" with session "s" gives
                // uri/endconference?sessionid=s&conferenceId=9.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/endconference?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Looks up a conference either by id or by passcode and phone number. It then seeds a local
     * record for any conference id that the reply names.
     */
    @Override
    public CompletableFuture<JsonObject> findConferenceAsync(Optional<String> confId, Optional<String> passcode, Optional<String> phone, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // When confId is present and non-empty, it alone selects the conference. Otherwise
                // passcode and phone are both required. An empty Optional throws
                // NoSuchElementException, which is not caught here and fails the future.
                String query = confId.isPresent() && !"".equals(confId.get()) ? "&conferenceid=" + encodeQueryValue(confId.get()) : "&passcode=" + encodeQueryValue(passcode.get()) + "&phonenumber=" + encodeQueryValue(phone.get());

                // query was encoded once and is reused here, so this log line shows the encoded
                // search values, unlike the log lines of the other methods. sessionid is still
                // logged raw.
                sendToSumo(new StringBuilder().
                        append("Find conference req: ").
                        append(uri).
                        append("/findconference?sessionid=").append(sessionId).
                        append(query).
                        toString());

                // For example, an empty confId with passcode "12 34" and phone "555" sends
                // uri/findconference?sessionid=s&passcode=12+34&phonenumber=555.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                            append("/findconference?sessionid=").append(encodeQueryValue(sessionId)).
                        append(query).
                        toString())).
                        executeAsync().get().parseAsString());


                //add to conferences
                if (response.containsKey("ConferenceId") && !"".equals(response.get("ConferenceId").toString())) {
                    // This seeds a local record for a newly found conference with inactive,
                    // unlocked, unmuted defaults and no participants, which are keyed by
                    // participant id.
                    JsonObject conference = new JsonObject();
                    JsonObject conferenceOptions = new JsonObject();
                    JsonObject passcodes = new JsonObject();

                    // conferenceId is copied from the reply as text, the same string that is used
                    // as the map key below.
                    conference.put("conferenceId", response.get("ConferenceId").toString());
                    // The seeded flags describe an idle conference, and no method in this class
                    // changes them afterwards.
                    conference.put("active", false);
                    conference.put("conferenceLink", "");
                    conferenceOptions.put("lock", false);
                    conferenceOptions.put("musicState", false);
                    conferenceOptions.put("muteState", false);
                    conferenceOptions.put("recordingPermitted", false);
                    conferenceOptions.put("recordingState", false);
                    conferenceOptions.put("talkerNotifyState", false);
                    conference.put("conferenceOptions", conferenceOptions);
                    conference.put("conferenceWatch", false);
                    conference.put("numberOfActiveParticipants", 0);
                    // An empty JsonObject here is what lets the instanceof check in dialOutAsync
                    // pass and merge dialed participants into this record.
                    conference.put("participants", new JsonObject());
                    passcodes.put("listenOnlyPasscode", "");
                    passcodes.put("moderatorPasscode", "");
                    passcodes.put("participantPasscode", "");
                    conference.put("passcodes", passcodes);
                    conference.put("recordingFileName", "");
                    conference.put("toneOnEntry", "");
                    conference.put("toneOnExit", "");
                    conference.put("voiceOnEntry", "");
                    conference.put("voiceOnExit", "");

                    // putIfAbsent leaves an existing entry untouched, so finding the same
                    // conference again never resets the state already tracked for it. The key is
                    // the server's ConferenceId as text.
                    _conferences.putIfAbsent(response.get("ConferenceId").toString(), conference);
                }

            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                // If the request fails, nothing is added to the map and the empty response is
                // returned.
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Fetches the server's current state of one conference. The reply is returned as it arrives
     * and is not merged into the local record.
     */
    @Override
    public CompletableFuture<JsonObject> getConferenceStateAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Get Conference State req: ").
                        append(uri).
                        append("/getconferencestate?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // For example, confId "A&B" is sent as conferenceId=A%26B, so the ampersand cannot
                // split the query.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/getconferencestate?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Downloads a recording file and yields its body stream, or null when the download fails for
     * any reason.
     */
    @Override
    public CompletableFuture<InputStream> getRecording(String downloadUrl, String fileName) {
        return CompletableFuture.supplyAsync(() -> {
            // null stays the result unless the response arrives, so callers must null-check before
            // reading.
            InputStream stream = null;

            try {
                // The log line includes the download URL built from webId, but not the password.
                sendToSumo(new StringBuilder().
                        append("getRecording req: ").
                        append(downloadUrl).
                        append(this._globalsClass.webId).append("/").
                        append(fileName).
                        toString());

                // The URL is plain concatenation of downloadUrl, webId, "/" and fileName, with
                // nothing encoded. downloadUrl must therefore already end with its separator. For
                // example, ".../rec/" with webId "w1" and file "a.mp3" gives ".../rec/w1/a.mp3".
                HttpRequest hrq = this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(downloadUrl).
                        append(this._globalsClass.webId).append("/").append(fileName).
                        toString()));

                // The Basic credentials come from Globals at call time, not from the copies taken
                // in the constructor.
                String credentials = new StringBuilder().
                        append(this._globalsClass.webId).
                        append(":").append(this._globalsClass.webPassword).
                        toString();

                // This is the standard Basic scheme: Base64 of "id:password". For example,
                // "user:pass" becomes "Basic dXNlcjpwYXNz". Base64 output is ASCII, so new String
                // with the default charset reproduces it exactly.
                byte[] encodedBytes = Base64.encodeBase64(credentials.getBytes(StandardCharsets.UTF_8));
                String authorization = new StringBuilder().
                        append("Basic ").
                        append(new String(encodedBytes)).
                        toString();

                // The request's own header object is modified and set back. Only the Authorization
                // value changes.
                HttpHeaders hh = hrq.getHeaders();
                hh.setAuthorization(authorization);
                hrq.setHeaders(hh);

                // The returned stream is the open response body. The caller owns it and must close
                // it.
                HttpResponse hrs = hrq.executeAsync().get();
                // The response is not disconnected here, because the returned stream still reads
                // from its connection.
                stream = hrs.getContent();

            } catch (Exception ex) {
                // Non-2xx statuses surface as an exception whose text contains the status line. A
                // 404 is expected while the recording is not yet available, so it is logged at
                // info level only. In every failure case the future completes with a null stream.
                if (ex.toString().contains("404 Not Found"))
                    logger.info("Get Recording, recording not available yet.");
                else
                    logger.error(null, ex);
            }

            return stream;
        });
    }

    /**
     * Sends /getsysteminfo with only the session id and returns the server's reply as parsed JSON.
     */
    @Override
    public CompletableFuture<JsonObject> getPiaVersion(String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Get PIA Version req: ").
                        append(uri).
                        append("/getsysteminfo?sessionid=").append(sessionId).
                        toString());

                // For example, session "s" gives uri/getsysteminfo?sessionid=s, and a null session
                // is sent as sessionid=null.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/getsysteminfo?sessionid=").append(encodeQueryValue(sessionId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Lists the conference watches held by the session. The reply is not stored locally.
     */
    @Override
    public CompletableFuture<JsonObject> getWatchesAsync(String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Get Watches req: ").
                        append(uri).
                        append("/getwatches?sessionid=").append(sessionId).
                        toString());

                // For example, session "a b" is sent as sessionid=a+b, with no other parameters.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/getwatches?sessionid=").append(encodeQueryValue(sessionId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Hangs up one participant. The local participants map is left as it is, and no entry is
     * removed.
     */
    @Override
    public CompletableFuture<JsonObject> hangupAsync(String confId, String participantId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Hangup req: ").
                        append(uri).
                        append("/hangup?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&participantId=").append(participantId).
                        toString());

                // For example, confId "5" and participantId "42" give
                // uri/hangup?sessionid=s&conferenceId=5&participantId=42.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/hangup?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&participantId=").append(encodeQueryValue(participantId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Turns music on hold off for one conference. The local musicState flag in conferenceOptions
     * is not touched.
     */
    @Override
    public CompletableFuture<JsonObject> mohOffAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("MOH Off req: ").
                        append(uri).
                        append("/mohoff?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // For example, session "s" and confId "5" give
                // uri/mohoff?sessionid=s&conferenceId=5.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/mohoff?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (IOException | InterruptedException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Moves a participant back from a subconference. The base address arrives as url but plays the
     * same role as uri in the other methods.
     */
    @Override
    public CompletableFuture<JsonObject> moveToMainConfAsync(String confId, String partId, String url, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Move to main conference req: ").
                        append(url).
                        append("/movetomainconference?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&participantId=").append(partId).
                        toString());

                // For example, confId "5" and partId "p1" give
                // url/movetomainconference?sessionid=s&conferenceId=5&participantId=p1.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(url).
                        append("/movetomainconference?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&participantId=").append(encodeQueryValue(partId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Moves a participant into a subconference. All four string parameters are encoded, so
     * subConfId "sub 1" is sent as subConferenceId=sub+1.
     */
    @Override
    public CompletableFuture<JsonObject> moveToSubConfAsync(String confId, String partId, String subConfId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Move to subconference req: ").
                        append(uri).
                        append("/movetosubconference?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&participantId=").append(partId).
                        append("&subConferenceId=").append(subConfId).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/movetosubconference?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&participantId=").append(encodeQueryValue(partId)).
                        append("&subConferenceId=").append(encodeQueryValue(subConfId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Pauses recording of one conference. disableDTMF is passed through as the literal text "true"
     * or "false".
     */
    @Override
    public CompletableFuture<JsonObject> pauseRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Pause recording req: ").
                        append(uri).
                        append("/pauserecording?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                // disableDTMF is appended without encoding, so a null Boolean is sent as "null".
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/pauserecording?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * The parameter order here is sessionId, then uri, which is the reverse of the other methods.
     */
    @Override
    public CompletableFuture<JsonObject> removeAllConferenceWatchesAsync(String sessionId, String uri) {
        // Drops every watch held by the session in one request, and only the session id is sent.
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Remove all watches req: ").
                        append(uri).
                        append("/removeallwatches?sessionid=").append(sessionId).
                        toString());

                // For example, session "s" gives uri/removeallwatches?sessionid=s.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/removeallwatches?sessionid=").append(encodeQueryValue(sessionId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Removes watches for several conferences at once, sending all the ids in one comma-joined
     * parameter.
     */
    @Override
    public CompletableFuture<JsonObject> removeConferenceWatchesAsync(String[] confIds, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // The log copy joins the same ids unencoded, so it shows the commas that the
                // request sends as %2C.
                sendToSumo(new StringBuilder().
                        append("Remove Conference Watches req: ").
                        append(uri).
                        append("/removewatches?sessionid=").append(sessionId).
                        append("&confIds=").append(String.join(",", confIds)).
                        toString());

                // Ids are joined with commas before encoding, so the commas are sent as %2C. For
                // example, {"1","2"} gives confIds=1%2C2. An empty array sends an empty value. A
                // null array throws from String.join, which is not caught and fails the future.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/removewatches?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&confIds=").append(encodeQueryValue(String.join(",", confIds))).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Looks up a reservation by moderator passcode through a separate services API, fetching a
     * fresh token first. It builds its own endpoint from the stored REST host instead of taking a
     * uri argument.
     */
    @Override
    public CompletableFuture<JsonObject> reservationBy(String apiId, String apiPassword, String clientId, String clientPassword, String extra, String modPasscode) {
        return CompletableFuture.supplyAsync(() -> {
            // result starts empty and is replaced only by a parsed reservation reply.
            JsonObject result = new JsonObject();
            String token = null;
            String servicesUrlBase = "";

            // The environment is picked by case-insensitive substring of the REST host. "qab" is
            // checked first, then "qac", and anything else uses production.
            if (getUriRest().toLowerCase().contains("qab"))
                servicesUrlBase = "https://services-qab.vendorlab.example/Rest/V1/Services";
            else if (getUriRest().toLowerCase().contains("qac"))
                servicesUrlBase = "https://services-qac.vendorlab.example/Rest/V1/Services";
            else
                servicesUrlBase = "https://services.vendor.example/Rest/V1/Services";

            // The token request is not posted to the log collector. Its query carries the API and
            // client passwords in encoded form.
            try {
                //get token for Reservation API
                JsonObject tokenResponse = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(servicesUrlBase).
                        append("/Security.svc/Token/New?apiId=").append(encodeQueryValue(apiId)).
                        append("&apiPassword=").append(encodeQueryValue(apiPassword)).
                        append("&clientId=").append(encodeQueryValue(clientId)).
                        append("&clientPassword=").append(encodeQueryValue(clientPassword)).
                        toString())).
                        executeAsync().get().parseAsString());

                // This makes two sequential round trips: the token first, then the reservation
                // with that token as a query parameter. The token is read from LogOnResult.Token.
                // If LogOnResult is missing, the access throws, is caught below, and the result
                // stays empty.
                token = ((JsonObject) tokenResponse.get("LogOnResult")).get("Token").toString();

                //if token returned
                if (!"".equals(token) && token != null) {

                    String reservationQuery = "";

                    // The token travels encoded in the query string. Only the log copy below is
                    // masked.
                    reservationQuery = new StringBuilder().
                            append("/Reservation/By?modpasscode=").append(encodeQueryValue(modPasscode)).
                            append("&clientId=").append(encodeQueryValue(clientId)).
                            append("&token=").append(encodeQueryValue(token)).
                            toString();

                    // the token is masked in the log entry
                    sendToSumo(new StringBuilder().
                            append("Reservation by req: ").
                            append(servicesUrlBase).
                            append("/Reservation.svc").
                            append("/Reservation/By?modpasscode=").append(modPasscode).
                            append("&clientId=").append(clientId).
                            append("&token=").append("*******").
                            toString());

                    //use token in request
                    JsonObject reservation = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                            append(servicesUrlBase).
                            append("/Reservation.svc").
                            append(reservationQuery).
                            toString())).
                            executeAsync().get().parseAsString());

                    // The parsed reservation replaces the empty result and becomes the future's
                    // value.
                    if (!"".equals(reservation) && reservation != null)
                        result = reservation;

                } else {
                    // This branch is reached when LogOnResult.Token is present but empty, and the
                    // caller then receives the empty object.
                    logger.error("HttpClient reservationBy token null or blank.");
                }

            } catch (Exception exception) {
                // Every exception is caught here, so this future never completes exceptionally. A
                // failure yields the empty object.
                logger.error(null, exception);
            }

            return result;
        });
    }

    /**
     * Resumes a paused recording, with the same parameters and encoding rules as
     * pauseRecordingAsync, sent to /resumerecording.
     */
    @Override
    public CompletableFuture<JsonObject> resumeRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Resume Recording req: ").
                        append(uri).
                        append("/resumerecording?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                // For example, confId "5" and disableDTMF false give
                // uri/resumerecording?sessionid=s&conferenceId=5&disableDTMF=false.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/resumerecording?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Sets a conference access code. The pin is encoded, so pin "12 34" is sent as pin=12+34,
     * while the log line shows it as plain text.
     */
    @Override
    public CompletableFuture<JsonObject> setAccessCodeAsync(String confId, String pin, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Set Access Code req: ").
                        append(uri).
                        append("/setaccesscode?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&pin=").append(pin).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/setaccesscode?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&pin=").append(encodeQueryValue(pin)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Applies a numeric option to a conference. The value is sent as its decimal text, so option 3
     * gives option=3.
     */
    @Override
    public CompletableFuture<JsonObject> setConferenceOptionAsync(String confId, Integer option, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // option.toString() throws on a null option while the log line is built, before
                // any request is sent. That exception is not caught and fails the future.
                sendToSumo(new StringBuilder().
                        append("Set Conference Option req: ").
                        append(uri).
                        append("/setconferenceoption?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&option=").append(option.toString()).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/setconferenceoption?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&option=").append(option.toString()).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Updates a participant's details on the server. All eight values are always sent, so a null
     * email goes out as emailaddress=null rather than being left out.
     */
    @Override
    public CompletableFuture<JsonObject> setParticipantInfoAsync(String confId, String participantId, String firstName, String lastName, String companyName, String phoneNumber, String emailAddress, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                //send to sumo
                sendToSumo(new StringBuilder().
                        append("Set Participant Info req: ").
                        append(uri).
                        append("/setparticipantinfo?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&participantid=").append(participantId).
                        append("&firstName=").append(firstName).
                        append("&lastName=").append(lastName).
                        append("&companyname=").append(companyName).
                        append("&phonenumber=").append(phoneNumber).
                        append("&emailaddress=").append(emailAddress).
                        toString());

                // The parameter names mix cases (conferenceId, participantid, firstName,
                // emailaddress) and are sent exactly as written here. The log copy above uses the
                // same names.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/setparticipantinfo?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&participantid=").append(encodeQueryValue(participantId)).
                        append("&firstName=").append(encodeQueryValue(firstName)).
                        append("&lastName=").append(encodeQueryValue(lastName)).
                        append("&companyname=").append(encodeQueryValue(companyName)).
                        append("&phonenumber=").append(encodeQueryValue(phoneNumber)).
                        append("&emailaddress=").append(encodeQueryValue(emailAddress)).
                        toString())).
                        executeAsync().get().parseAsString());

            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }

            return response;
        });
    }

    /**
     * Applies a numeric option to one participant. Unlike the string values, the option is
     * appended unencoded as a decimal number.
     */
    @Override
    public CompletableFuture<JsonObject> setParticipantOptionAsync(String confId, String participantId, Integer option, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // A null option throws here before any request, and the future fails
                // exceptionally.
                sendToSumo(new StringBuilder().
                        append("Set Participant Option req: ").
                        append(uri).
                        append("/setparticipantoption?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&participantid=").append(participantId).
                        append("&option=").append(option.toString()).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/setparticipantoption?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&participantid=").append(encodeQueryValue(participantId)).
                        append("&option=").append(option.toString()).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Starts a conference. It is the only interface call here that also writes the full reply to
     * the local log.
     */
    @Override
    public CompletableFuture<JsonObject> startConferenceAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Start Conference req: ").
                        append(uri).
                        append("/startconference?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // For example, confId "5" gives uri/startconference?sessionid=s&conferenceId=5.
                response = ((JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/startconference?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString()));

                // The full server response is also written to the local log at info level.
                logger.info(new StringBuilder().
                        append("Start Conf response: ").
                        append(response.toString()).
                        toString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Starts recording a conference into the named file and type. The recording credentials come
     * in as arguments on each call rather than from the stored fields.
     */
    @Override
    public CompletableFuture<JsonObject> startRecordingAsync(String clientId, String clientPw, String webId, String webPw, String fileName, String fileType, Boolean playPrompt, Boolean disableDTMF, String uri, String sessionId, String confId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                // The recording credentials are masked in the log line but sent in the query
                // string below.
                sendToSumo(new StringBuilder().
                        append("Start recording req: ").
                        append(uri).
                        append("/startrecording?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&clientid=").append("******").
                        append("&clientpw=").append("*******").
                        append("&webid=").append("******").
                        append("&webpw=").append("*******").
                        append("&filename=").append(fileName).
                        append("&filetype=").append(fileType).
                        append("&playprompt=").append(true).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                // For example, fileName "rec 1" and fileType "mp3" are sent as
                // filename=rec+1&filetype=mp3, after the four encoded credential parameters.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/startrecording?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&clientid=").append(encodeQueryValue(clientId)).
                        append("&clientpw=").append(encodeQueryValue(clientPw)).
                        append("&webid=").append(encodeQueryValue(webId)).
                        append("&webpw=").append(encodeQueryValue(webPw)).
                        append("&filename=").append(encodeQueryValue(fileName)).
                        append("&filetype=").append(encodeQueryValue(fileType)).
                        append("&playprompt=").append(true).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Plays a recording warning into one conference, using the same confId, disableDTMF, uri and
     * sessionId shape as the other recording calls.
     */
    @Override
    public CompletableFuture<JsonObject> startRecordingWarnAsync(String confId, Boolean disableDTMF, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Start Recording Warn req: ").
                        append(uri).
                        append("/startrecordingwarn?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                // For example, confId "5" and disableDTMF true give
                // uri/startrecordingwarn?sessionid=s&conferenceId=5&disableDTMF=true.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/startrecordingwarn?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Stops recording through /stoprecording. disableDTMF is sent unencoded, as in the other
     * recording calls.
     */
    @Override
    public CompletableFuture<JsonObject> stopRecordingAsync(String confId, Boolean disableDTMF, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Stop recording req: ").
                        append(uri).
                        append("/stoprecording?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                // For example, confId "5" and disableDTMF false give
                // uri/stoprecording?sessionid=s&conferenceId=5&disableDTMF=false.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/stoprecording?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Stops the recording warning through /stoprecordingwarn, with the same parameters as
     * startRecordingWarnAsync.
     */
    @Override
    public CompletableFuture<JsonObject> stopRecordingWarnAsync(String confId, Boolean disableDTMF, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Stop Recording Warn req: ").
                        append(uri).
                        append("/stoprecordingwarn?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        append("&disableDTMF=").append(disableDTMF).
                        toString());

                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/stoprecordingwarn?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        append("&disableDTMF=").append(disableDTMF).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * This builds the /subscribe GET with Basic authorization. The constructor calls it and blocks
     * on its result.
     */
    @Override
    public CompletableFuture<JsonObject> subscribeToPiaAsync(String apiId, String apiPassword, String token, String clientId, String clientPassword, String uri) {
        return CompletableFuture.supplyAsync(() -> {
            // httpRequest is declared outside the try because it is assigned inside it. A failure
            // while building leaves it null and goes to the catch.
            HttpRequest httpRequest = null;
            JsonObject response = new JsonObject();

            try {

                httpRequest = this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/subscribe").
                        toString()));

                // Headers are edited on the request's own header object and set back before
                // execution.
                HttpHeaders requestHeaders = httpRequest.getHeaders();
                String credentials;

                // The Basic value is prefix:apiId:apiPassword:clientId:clientPassword, with the
                // prefix chosen by credential type.
                if (this._clientCredentialType == ClientCredentialType.Client) {
                    // For example, apiId "a", apiPassword "b", clientId "c" and clientPassword "d"
                    // give "client:a:b:c:d" before encoding. The other branch differs only in its
                    // prefix.
                    credentials = new StringBuilder().append("client:").append(apiId).append(":").append(apiPassword).append(":").append(clientId).append(":").append(clientPassword).toString();
                } else {
                    credentials = new StringBuilder().append("pgi:").append(apiId).append(":").append(apiPassword).append(":").append(clientId).append(":").append(clientPassword).toString();
                }

                // The client header and the token header are set only when uri is non-empty. The
                // client header takes this._subId, not the apiId parameter.
                if (uri != null && !"".equals(uri)) {
                    // A null _subId is not equal to "", so only an empty string suppresses the
                    // client header.
                    if (!"".equals(this._subId)) {
                        requestHeaders.set("PGI-XCLIENT", this._subId);
                    }

                    // The token goes out under a header literally named "Bearer". It is not placed
                    // in the Authorization header, which carries the Basic value.
                    requestHeaders.set("Bearer", token);
                }

                //prepare credentials to attach to authorization header
                if (credentials != null && !"".equals(credentials)) {
                    // The joined value is Base64-encoded and prefixed with "Basic ", the same way
                    // as in getRecording.
                    byte[] encodedBytes = Base64.encodeBase64(credentials.getBytes(StandardCharsets.UTF_8));
                    // credentials is reused to hold the finished header value.
                    credentials = new StringBuilder().append("Basic ").append(new String(encodedBytes)).toString();

                    // setAuthorization replaces any Authorization value already present on the
                    // request.
                    requestHeaders.setAuthorization(credentials);

                    // the authorization value is masked in the log entry
                    sendToSumo(new StringBuilder().
                            append("Subscribe req: ").
                            append(uri).
                            append("/subscribe *****END OF REQ*****  Str2:").
                            append("*******").
                            toString());
                }

                //attach headers to http request
                httpRequest.setHeaders(requestHeaders);
                Arrays.asList(httpRequest.getHeaders());

                // This request carries no sessionid parameter. It is the call that produces the
                // SessionId the other requests need.
                response = (JsonObject) Jsoner.deserialize(httpRequest.executeAsync().get().parseAsString());

            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                // A failed subscribe yields the empty object. The constructor then treats it as a
                // failure because ResultCode is missing.
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * Toggles entry and exit announcements for one conference. The local tone and voice fields are
     * not updated.
     */
    @Override
    public CompletableFuture<JsonObject> toggleEntryExitOptionAsync(String confId, String uri, String sessionId) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject response = new JsonObject();
            try {
                sendToSumo(new StringBuilder().
                        append("Toggle Entry Exit Option req: ").
                        append(uri).
                        append("/toggleentryexitoption?sessionid=").append(sessionId).
                        append("&conferenceId=").append(confId).
                        toString());

                // For example, confId "5" gives
                // uri/toggleentryexitoption?sessionid=s&conferenceId=5.
                response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                        append(uri).
                        append("/toggleentryexitoption?sessionid=").append(encodeQueryValue(sessionId)).
                        append("&conferenceId=").append(encodeQueryValue(confId)).
                        toString())).
                        executeAsync().get().parseAsString());
            } catch (InterruptedException | IOException | ExecutionException | JsonException exception) {
                logger.error(null, exception);
            }
            return response;
        });
    }

    /**
     * An empty confId returns null instead of a future, so callers must null-check before
     * chaining. A null confId is not equal to "" and still sends a request.
     */
    @Override
    public CompletableFuture<JsonObject> watchConferenceAsync(String confId, String uri, String sessionId) {

        //no watch request without a conference id
        if(!"".equals(confId)) {
            return CompletableFuture.supplyAsync(() -> {
                JsonObject response = new JsonObject();

                try {
                    sendToSumo(new StringBuilder().
                            append("Watch Conference req: ").
                            append(uri).
                            append("/setconferencewatch?sessionid=").append(sessionId).
                            append("&conferenceId=").append(confId).
                            toString());

                    // For example, confId "5" gives
                    // uri/setconferencewatch?sessionid=s&conferenceId=5. The local conferenceWatch
                    // flag stays as it was.
                    response = (JsonObject) Jsoner.deserialize(this._hrf.buildGetRequest(new GenericUrl(new StringBuilder().
                            append(uri).
                            append("/setconferencewatch?sessionid=").append(encodeQueryValue(sessionId)).
                            append("&conferenceId=").append(encodeQueryValue(confId)).
                            toString())).
                            executeAsync().get().parseAsString());
                } catch(JsonException je){
                    // The JsonException catch must come before the general Exception catch,
                    // because Java rejects a catch for a subtype placed after its supertype.
                    logger.error("error deserializing watchconf.", je);
                } catch (Exception exception) {
                    // Every exception is caught here, so the returned future only ever completes
                    // normally.
                    logger.error("WatchConferenceAsync error.", exception);
                }
                return response;
            });
        }
        else
            return null;
    }
}

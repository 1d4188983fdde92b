/*
 * Keeps one lazily created tracker that attaches a set of common event variables to every event
 * and passes it to an IAnalyticsDataSender. Events raised before init succeeds wait in a static
 * buffer and are replayed once init marks the tracker initialized. init records the meeting mode
 * and sender, builds the common variables, configures the sender from ConfigProperty, then flushes
 * the buffer; trackEvent merges common and per-event variables and hands the map to the sender.
 * Nothing is sent while ConfigProperty.allowInternalTracking is false.
 */
package com.lanvadex.breeze.monitoring.analytics.tracker;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.AnalyticsConfiguration;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.sender.AdobeAnalyticsDataSender;
import com.lanvadex.breeze.monitoring.analytics.sender.IAnalyticsDataSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalAnalyticsTracker {

    /**
     * Logger for this class
     */
    private static final Logger journeyLogger = LogManager.getLogger("com.adobe.connectpro.journey");
    private static final Logger logger = LogManager.getLogger(InternalAnalyticsTracker.class);
    private static final String TAG = InternalAnalyticsTracker.class.getSimpleName();
    private static final String CLIENT_TYPE_APP_STANDARD = "USER_JOURNEY_TRACKER";
    private static final String CLIENT_TYPE_APP_WEBRTC = "USER_JOURNEY_TRACKER_WEBRTC";
    private static final String CPS_JAVA = "CPS_JAVA";
    /**
     * Default and static Instance for AA
     */
    private static InternalAnalyticsTracker instance = null;

    private boolean initialized = false;
    private IAnalyticsDataSender dataSender;
    private boolean isWebRTCMeeting = false;
    /**
     * Filled by initCommonEvars and not cleared by init, so a second init call appends a second
     * set whose values win in prepareEventData because they come later.
     */
    private final List<Pair<EVar, String>> commonEvarsList = new ArrayList<>();

    /**
     * Static and shared by all instances; each entry pairs an event with the exact varargs array
     * it was raised with, replayed in insertion order.
     */
    private static final ArrayList<Pair<AaEvent, Pair<EVar, String>[]>> aaEventsBuffer = new ArrayList<>();

    /**
     * Creates the tracker on the first call only; ctx is used by that call and ignored afterwards,
     * even if a different context is passed.
     */
    public static InternalAnalyticsTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new InternalAnalyticsTracker(ctx);
            return instance;
        }

        return instance;
    }

    private InternalAnalyticsTracker(Context ctx) {
        IAnalyticsDataSender dataSender = new AdobeAnalyticsDataSender();
        // Starts with an empty common map, zero screen size and standard mode; a caller can run
        // init again with real values.
        init(ctx, dataSender, new HashMap<>(), 0, 0, false);
    }

    public boolean init(Context ctx, IAnalyticsDataSender dataSender,
                        Map<EVar, String> commonEvarsMap, int screenHeight, int screenWidth, boolean isWebRTCMeeting) {
        // Set before initCommonEvars, which reads it to choose the client type value.
        this.isWebRTCMeeting = isWebRTCMeeting;
        this.dataSender = dataSender;
        if (ConfigProperty.allowInternalTracking) {
            try {
                initCommonEvars(ctx, commonEvarsMap);
            } catch (Exception e) {
                journeyLogger.warn(TAG + ": Error occurred while initializing common evars", e);
                // Leaves initialized false, so later trackEvent calls keep buffering instead of
                // sending.
                return false;
            }
            journeyLogger.info(TAG + ": Tracking Enabled for meeting and calling the initDataSender Method");
            initDataSender(dataSender, screenHeight, screenWidth);
        }
        // Reached also when tracking is disabled or initDataSender returned early; events then
        // leave the buffer but are dropped in trackEvent or by an unconfigured sender.
        initialized = true;
        // Must follow the flag: with initialized still false, trackEvent would add each replayed
        // event back to the list being iterated.
        sendQueuedEvents();
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Method to initialize the common evars list which will be used for all events
     */
    private void initCommonEvars(Context ctx, Map<EVar, String> commonEvarsMap) throws Exception {

        // Commonly used EVars for all events, considering some the values wouldn't change
        // for current join session
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_CLUSTER_ZONE, Long.toString(ctx.getZone())));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_ACCOUNT_ID,
                Long.toString(ctx.getAccount().getDatabaseId())));
        // Room ID is sent as an empty value
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_ROOM_ID, ""));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_SCO_ICON, ""));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_SCO_TYPE, ""));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.TRACK_LAUNCH_SESSION_ID, ""));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.CLIENT_TYPE, isWebRTCMeeting ? CLIENT_TYPE_APP_WEBRTC : CLIENT_TYPE_APP_STANDARD));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.BROWSER, CPS_JAVA));
        // A map without APP_VERSION yields a null value here, which the sender writes as the text
        // null; when present, the loop below adds it again with the same value.
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.APP_VERSION, commonEvarsMap.get(InternalAnalyticsFields.APP_VERSION)));
        commonEvarsList.add(new Pair<>(InternalAnalyticsFields.PLATFORM, CPS_JAVA));
        // Caller entries come last, so in prepareEventData they override a fixed value above with
        // the same key; for example a CLIENT_TYPE entry replaces the chosen client type.
        commonEvarsMap.forEach((key, value) -> commonEvarsList.add(new Pair<>(key, value)));
    }

    /**
     * Method to initialize the DataSender implementation class
     *
     */
    private void initDataSender(IAnalyticsDataSender dataSender, int screenHeight, int screenWidth) {
        if (dataSender == null) {
            journeyLogger.info(TAG + ": Data sender shouldn't have been null");
            return;
        }

        AnalyticsConfiguration configuration = new AnalyticsConfiguration();

        if (ConfigProperty.internalTrackingUseSsl) {
            // Ensure that secure tracking url is present
            if (ConfigProperty.internalAnalyticsTrackingServerSecure.isEmpty()) {
                journeyLogger.warn(TAG + ": Tracking URL for SSL is not presenter in launch params, check for " +
                        "server config with name INTERNAL_ANALYTICS_TRACKING_SERVER_SECURE_NA / " +
                        "INTERNAL_ANALYTICS_TRACKING_SERVER_SECURE_EMEA");
                // Returns before setConfiguration, so a sender that was never configured stays
                // that way and drops events.
                return;
            }
            journeyLogger.debug("Analytics tracking host name (SSL) : {}", ConfigProperty.internalAnalyticsTrackingServerSecure);
            configuration.setServer("https://" + ConfigProperty.internalAnalyticsTrackingServerSecure);
        } else {
            journeyLogger.info(TAG + ": Analytics tracking host name (non-SSL) : " + ConfigProperty.internalAnalyticsTrackingServer);
            configuration.setServer("http://" + ConfigProperty.internalAnalyticsTrackingServer);
        }
        configuration.setReportSuitID(ConfigProperty.internalAnalyticsReportSuiteName);
        configuration.setMeetingUrl("");
        configuration.setScreenHeight(screenHeight);
        configuration.setScreenWidth(screenWidth);
        configuration.setVisitorNameSpace(ConfigProperty.internalAnalyticsReportVisitorNamespace);
        journeyLogger.debug("setting up the configuration in the initDataSender Method...");
        dataSender.setConfiguration(configuration);
    }

    /**
     * Event Trigger Method
     * Will trigger the event on the AdobeAnalyticsDataSender object implementation class trackAction method
     *
     * @SafeVarargs suppress warning: Unchecked generics array creation for varargs parameter
     */
    @SafeVarargs
    public final void trackEvent(AaEvent event, Pair<EVar, String>... eventData) {
        // Events are buffered with their variables unmerged; merging happens at replay, using the
        // common variables current then.
        if (!initialized) {
            queueEvents(event, eventData);
            return;
        }
        // Exceptions from merging or from the sender are logged rather than thrown to the caller.
        if (ConfigProperty.allowInternalTracking && dataSender != null) {
            try {
                Map<EVar, String> eventDataMap = prepareEventData(eventData);
                dataSender.trackAction(event, eventDataMap);
            } catch (Exception e) {
                journeyLogger.warn(TAG + ": Error occurred while dispatching event", e);
            }
        }
    }

    /**
     * Per-event values are put after the common ones, so for a shared key the event's value wins:
     * common Campaign=3 with event Campaign=5 sends v0=5.
     */
    public Map<EVar, String> prepareEventData(Pair<EVar, String>[] eventData) {
        Map<EVar, String> eventDataMap = new HashMap<>();
        commonEvarsList.forEach(p -> eventDataMap.put(p.getFirst(), p.getSecond()));
        Arrays.stream(eventData).forEach(p -> eventDataMap.put(p.getFirst(), p.getSecond()));
        return eventDataMap;
    }

    public void queueEvents(AaEvent event, Pair<EVar, String>[] eventData) {
        aaEventsBuffer.add(new Pair<>(event, eventData));
    }

    public void sendQueuedEvents() {
        for (Pair<AaEvent, Pair<EVar, String>[]> e : aaEventsBuffer) {
            trackEvent(e.getFirst(), e.getSecond());
        }
        // Cleared only after the loop, since trackEvent does not remove entries itself.
        aaEventsBuffer.clear();
    }

    /**
     * Leaves initialized and the sender in place, so later events are still sent but carry only
     * their own variables.
     */
    public void disconnect() {
        commonEvarsList.clear();
        aaEventsBuffer.clear();
    }

    /**
     * Prints constant names rather than keys, for example Event: Event80, {Evar6: x, } with a
     * trailing separator.
     */
    private void logEvent(AaEvent event, Pair<EVar, String>[] eventData) {
        StringBuilder eVarStr = new StringBuilder();
        for (Pair<EVar, String> eVar : eventData) {
            eVarStr.append(eVar.getFirst().name()).append(": ").append(eVar.getSecond()).append(", ");
        }

        String logMsg = "Event: " + event.name() + ", {" + eVarStr + "}";
        journeyLogger.debug(TAG + ": " + logMsg);
    }

}

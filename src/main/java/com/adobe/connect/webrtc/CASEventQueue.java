/*
 * Collects events bound for CAS servers from any thread and delivers them in batches from one
 * background thread. Each public send method builds a string map and passes it to sendEvent, which
 * stamps zoneId, eventId, channelTicket and timestamp, wraps the map in a QueuedCASEvent, appends
 * it to a shared concurrent queue and wakes the worker through the synchro monitor. The worker
 * thread starts on the first event. It drains the queue, resolves each event to a CAS URL
 * (discovery for channel-less events, the ticket's own server otherwise) and groups events per URL
 * into CASEventSender batches for CASEventSenderThreadPool. Events that are not yet sendable go
 * back onto the queue until they expire or run out of retries.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Sco;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASEventQueue extends Thread {

    static final Logger logger = LogManager.getLogger(CASEventQueue.class);

    //max number of times we will retry an established channel event whose channel ticket has no CAS URL yet
    private static final int MAX_CHANNEL_WITH_NO_URL_RETRY_COUNT = 5;

    /**
     * Shared by producer threads and the worker. Events rejected during a pass are appended at the
     * tail again, so a retried event can be overtaken by newer ones.
     */
    private static final ConcurrentLinkedQueue<QueuedCASEvent> toSendQueue = new ConcurrentLinkedQueue<>();

    /**
     * This flag is only ever cleared, by shutdown or by the worker as it exits. Once it is false,
     * sendEvent drops every new event and no worker runs again.
     */
    private static volatile boolean isRunning = true;

    /**
     * Written only by startup, which the queueIsStarted gate lets run at most once, and by the
     * synchronized shutdown.
     */
    private static CASEventQueue instance = null;

    private CASEventQueue() {
        setName("CAS-event-queue");
    }

    /**
     * This flag is never reset, so at most one worker thread is ever created, even after a
     * shutdown.
     */
    private static AtomicBoolean queueIsStarted = new AtomicBoolean(false);
    /**
     * Monitor the worker waits on while the queue is empty; sendEvent notifies it after each add.
     */
    private static final Object synchro = new Object();
    /**
     * Size of the window over which the smallest busy sender-thread count is tracked before it is
     * published to busyThreadCountLastMin.
     */
    private static final int BUSY_THREAD_MIN_OVER_N = 20;

    /**
     * Not synchronized on its own; it relies on the compareAndSet in sendEvent so that only one
     * caller ever reaches it.
     */
    private static void startup() {
        if (instance == null) {
            instance = new CASEventQueue();
            instance.start();
        } else {
            logger.info("instance already running");
        }
    }

    /**
     * The interrupt breaks the worker out of its wait or sleep. The exception is caught in the run
     * loop, which then sees isRunning is false and ends.
     */
    public static synchronized void shutdown() {
        isRunning = false;
        if (instance != null) {
            logger.info("shutting down ConnectApplicationServerEventQueue");
            instance.interrupt();
            instance = null;
        }
    }


    /**
     * Adds the events as they are, with no stamping and no notify. The worker finds them on its
     * next pass, which comes within about 100 ms because its wait times out.
     */
    static void addEventsForPotentialRetry(Collection<QueuedCASEvent> events) {
        toSendQueue.addAll(events);
    }

    /**
     * Counts the sendEvent calls that found a backlog in the current window; together with the
     * next two fields it tracks busy sender threads for logging only.
     */
    private static AtomicInteger busyThreadRollingCount = new AtomicInteger(0);
    private static AtomicInteger busyThreadCountRollingMin = new AtomicInteger(Integer.MAX_VALUE);
    private static AtomicInteger busyThreadCountLastMin = new AtomicInteger(0);
    private static final long CLOSE_EXPIRED_HTTP_CONNECTIONS_EVERY_SECONDS = 60;
    /**
     * Time after which the next caller of sendEvent closes expired HTTP connections; it starts one
     * interval after the class loads.
     */
    private static AtomicLong nextCloseExpiredConnectionsTime = new AtomicLong(System.currentTimeMillis() + CLOSE_EXPIRED_HTTP_CONNECTIONS_EVERY_SECONDS * 1000);

    /**
     * @param routing if it's ESTABLISHED_CHANNEL then it must have a valid ticket, otherwise it will be routed to the
     * CAS's discovery service
     */
    private static void sendEvent(QueuedCASEvent.Routing routing, String channelTicket, String eventId, Map<String, String> eventObject) {
        // When WebRTC features are disabled or after shutdown, the event is dropped with no log.
        if (ConfigProperty.enableWebRTCFeatures && isRunning) {
            //only bother starting the thread when we receive the first event
            if (queueIsStarted.compareAndSet(false, true)) {
                startup();
            }
            // The caller's map is changed in place and then held by the queued event, so callers
            // must not reuse it. A zoneId the caller already put is replaced by the builder zone.
            eventObject.put("zoneId", Long.toString(ConfigProperty.builderZone));

            eventObject.put("eventId", eventId);
            eventObject.put("channelTicket", channelTicket);
            eventObject.put("timestamp", CASEventManager.getISO8601Date());
            QueuedCASEvent event = new QueuedCASEvent(routing, channelTicket, eventObject);
            // Busy-thread statistics are only collected while a backlog exists, so the window
            // advances only under load.
            if (!toSendQueue.isEmpty()) {
                int currentBusyThreadcount = CASEventSender.busyThreadCount.get();

                busyThreadCountRollingMin.getAndUpdate(x -> Math.min(x, currentBusyThreadcount));
                //every N events, publish the rolling minimum of busy sender threads and start a new window
                if (busyThreadRollingCount.incrementAndGet() >= BUSY_THREAD_MIN_OVER_N) {
                    synchronized (busyThreadCountLastMin) {
                        int currentMin = busyThreadCountRollingMin.get();
                        if (currentMin != Integer.MAX_VALUE) {
                            busyThreadCountLastMin.set(currentMin);
                            busyThreadRollingCount.set(0);
                            busyThreadCountRollingMin.set(Integer.MAX_VALUE);
                        }
                    }
                }
                // The +1 counts the event that is about to be added below.
                logger.info("CASEventQueue.toSendQueue has {} entries; current busy CasEventSender threads: {}, last min busy threads {}, last threadPool size: {}",
                        toSendQueue.size() + 1, currentBusyThreadcount, busyThreadCountLastMin.get(), CASEventSenderThreadPool.lastPoolSize.get());
            }
            long closeExpiredTime = nextCloseExpiredConnectionsTime.get();

            // The compareAndSet lets only one thread win each 60-second slot, so the close runs
            // once per interval even when many threads pass this check together.
            if (System.currentTimeMillis() >= closeExpiredTime
                    && nextCloseExpiredConnectionsTime.compareAndSet(closeExpiredTime, System.currentTimeMillis() + CLOSE_EXPIRED_HTTP_CONNECTIONS_EVERY_SECONDS * 1000))

            {
                try {
                    logger.info("closing any expired HTTPClient connections...");
                    CASEventSenderThreadPool.closeExpiredConnections();
                } catch (Throwable e) {
                    logger.error("ignoring exception closing expired http connections", e);
                }

            }

            // The event is added outside the lock, but the worker checks for emptiness while
            // holding synchro before it waits, so a notify cannot be lost between that check and
            // the wait.
            logger.info("sending CAS event: {}", event.toStringForLogging());
            toSendQueue.add(event);

            synchronized (synchro) {
                synchro.notify();
            }
        }
    }

    //the CAS event queue will automatically add the eventId, zoneId and timestamp;
    //this is routed to the CAS discovery service
    public static void sendCASNonWebRTCAnalyticsEvent(Long accountId, Long scoId, String analyticsEventId) {

        // Null ids are left out of the map instead of being sent as text.
        Map<String, String> props = new HashMap<>();
        if (accountId != null) {
            props.put("accountId", Long.toString(accountId));
        }
        if (scoId != null) {
            props.put("scoId", Long.toString(scoId));
        }
        sendCASNonWebRTCAnalyticsEvent(analyticsEventId, props);
    }

    //the CAS event queue will automatically add the eventId, zoneId and timestamp;
    //this is routed to the CAS discovery service
    public static void sendCASNonWebRTCAnalyticsEvent(String analyticsEventId, Map<String, String> props) {
        // Adds the id to the caller's map and routes it with the "none" ticket and the fixed
        // eventId noChannelTicketAnalytics; the caller's own id travels under analyticsEventId.
        props.put("analyticsEventId", analyticsEventId);
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "noChannelTicketAnalytics", props);
    }


    public static void sentCASAnalyticsPrincipalEvent(long accountId, long principalId, String analyticsEventId) {
        Map<String, String> props = new HashMap<>();
        props.put("accountId", Long.toString(accountId));
        props.put("principalId", Long.toString(principalId));
        sendCASNonWebRTCAnalyticsEvent(analyticsEventId, props);
    }

    /**
     * Routed to discovery even though it carries a real channel ticket, since no CAS server is
     * tied to that ticket yet when the meeting starts.
     */
    public static void sendMeetingStartEvent(String channelTicket, Row account, Row sco, long assetId, Date dateCreated, boolean isLargeMeeting,
                                             boolean isDedicatedMiniClusterWebinar ,boolean isLivekitMeeting) {
        Map<String, String> obj = new HashMap<>();
        // Account and sco fields are filled in separate try blocks, so a failure in one group
        // keeps the fields put so far and the event is still sent with partial data.
        try {
            obj.put("accountId", account.getString(Account.ID));
            obj.put("accountDomain", account.getString(Account.DOMAIN_NAME));
            obj.put("accountName", account.getString(Account.NAME));
            obj.put("accountType", account.getString(Account.TYPE));
            obj.put("accountDateCreated", CASEventManager.getISO8601Date(account.getDate(Account.DATE_CREATED)));
            // True only when forced recordings are not switched off in config, the archive feature
            // is disabled for the account and the archive-force feature is not disabled.
            obj.put("forceRecordings", Boolean.toString(!ConfigProperty.meetingForcedRecordingsDisabled && FeatureManager.isDisabled(account.getId(Account.ID), AccountFeature.FEATURE_ARCHIVE) && !FeatureManager.isDisabled(account.getId(Account.ID), AccountFeature.FEATURE_ARCHIVE_FORCE)));
        } catch (Throwable e) {
            logger.warn("ignoring exception putting account details", e);
        }

        try {
            obj.put("scoId", sco.getString(Sco.ID));
            obj.put("assetId", String.valueOf(assetId));
            obj.put("name", sco.getString(Sco.NAME));
            obj.put("path", sco.getString(Sco.URL));
            obj.put("version", sco.getString(Sco.VERSION));
            obj.put("icon", sco.getString(Sco.ICON));
            obj.put("folder", sco.getString(Sco.FOLDER_ID));
            obj.put("scoDateCreated", CASEventManager.getISO8601Date(sco.getDate(Sco.DATE_CREATED)));
            obj.put("isLargeMeeting", Boolean.toString(isLargeMeeting));
            // Reported as true only when very-large-seminar resource reservation is enabled in
            // config, whatever the caller passes.
            obj.put("isDedicatedMiniClusterWebinar", Boolean.toString(ConfigProperty.enableVeryLargeSeminarResourceReservation && isDedicatedMiniClusterWebinar));
            obj.put("isLkEnabled",Boolean.toString(isLivekitMeeting));
            obj.put("jwtSupport", ConfigProperty.webrtcEnableCasJwt ? "true" : "false");
        } catch (Throwable e) {
            logger.warn("ignoring exception putting sco details", e);
        }

        // Outside both try blocks, so an exception here reaches the caller and nothing is queued.
        obj.put("dateCreated", CASEventManager.getISO8601Date(dateCreated));

        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, channelTicket, "startMeeting", obj);
    }

    //send an event which is based on a currently active channel ticket (with an established CAS server)
    public static void sendEstablishedChannelEvent(String channelTicket, String eventId, Map<String, String> properties) {
        // The ticket must resolve to a CAS server URL in the run loop; until it does, the event is
        // retried with backoff and then dropped.
        sendEvent(QueuedCASEvent.Routing.ESTABLISHED_CHANNEL, channelTicket, eventId, properties);
    }


    //send an event which is based on a currently active channel ticket (with an established CAS server)
    public static void sendEstablishedChannelEvent(String channelTicket, String eventId) {
        sendEvent(QueuedCASEvent.Routing.ESTABLISHED_CHANNEL, channelTicket, eventId, new HashMap<>());
    }

    public static void sendCASDeliveredRecordingDeleteEvent(Long accountId, Long scoId, Long principalId) {

        Map<String, String> scoData = new HashMap<>();

        // accountId and scoId must be non-null because toString is called on them; principalId is
        // optional.
        scoData.put("accountId", accountId.toString());
        scoData.put("scoId", scoId.toString());
        if (null != principalId) {
            scoData.put("principalId", principalId.toString());
        }
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "deleteCASDeliveredRecording", scoData);
    }

    public static void sendCASEditRecordingVersionDeleteEvent(Long accountId, Long scoId, Long version) {

        Map<String, String> scoData = new HashMap<>();

        // All three ids must be non-null, since each is turned into text with toString.
        scoData.put("accountId", accountId.toString());
        scoData.put("scoId", scoId.toString());
        scoData.put("version", version.toString());
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "deleteVersionCASDeliveredRecording", scoData);
    }

    /**
     * All Long arguments must be non-null. The zoneId put here is replaced in sendEvent by the
     * configured builder zone.
     */
    public static void sendCasTranscribeRecording(Long accountId, Long recordingScoId, Long zoneId, Long version, String downloadUrl,String isCasDeliveredRecording) {
        Map<String, String> scoData = new HashMap<>();
        scoData.put("accountId", accountId.toString());
        scoData.put("recordingScoId", recordingScoId.toString());
        scoData.put("zoneId", Long.toString(zoneId));
        scoData.put("version", version.toString());
        scoData.put("downloadUrl", downloadUrl);
        scoData.put("isCasDeliveredRecording",isCasDeliveredRecording);
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "transcribeRecording", scoData);
    }

    public static void sendCASReplaceRecordingEvent(Map<String, String> replaceData) {
        //"none" for channelTicket as isn't associated with any webrtc meeting session.
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "replaceRecording", replaceData);
    }

    public static void sendRecordingEditJobComplete(Long zoneId, Long accountId, Long scoId, String lastRecInstance, Boolean isCasDeliveredRecording) {
        //"none" for channelTicket as isn't associated with any webrtc meeting session.

        Map<String, String> scoData = new HashMap<>();

        // Every argument except lastRecInstance is unboxed or converted with toString, so it must
        // be non-null.
        scoData.put("zoneId", zoneId.toString());
        scoData.put("recordingAccountId", accountId.toString());
        scoData.put("recordingScoId", scoId.toString());
        scoData.put("lastRecInstance", lastRecInstance);
        scoData.put("isCasDeliveredRecording", isCasDeliveredRecording.toString());

        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "editRecordingJobComplete", scoData);
    }

    public static void sendRecordingEditRequest(Map<String, String> editData) {
        //"none" for channelTicket as isn't associated with any webrtc meeting session.
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "editRecording", editData);
    }

    public static void sendRecordingUploadUrlRequest(Map<String, String> reqData) {
        //"none" for channelTicket as isn't associated with any webrtc meeting session.
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "recordingUploadUrl", reqData);
    }

    /**
     * Note: principalId can be null.
     */
    public static void sendRevertRecordingEventRequest(Long accountId, Long scoId, Long principalId) {

        Map<String, String> scoData = new HashMap<>();

        // accountId and scoId must be non-null; principalId is added only when present.
        scoData.put("accountId", accountId.toString());
        scoData.put("scoId", scoId.toString());
        if (null != principalId) {
            scoData.put("principalId", principalId.toString());
        }
        sendEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", "deleteCASDeliveredRecording", scoData);
    }

    @Override
    public void run() {
        try {
            logger.info("starting...");
            //counts consecutive rounds with rejected events, for logging
            int rejectedEventsAddedBackCountForLogging = 0;
            while (isRunning) {
                try {
                    // While features are disabled, queued events stay in the queue and are neither
                    // sent nor dropped.
                    if (ConfigProperty.enableWebRTCFeatures && !toSendQueue.isEmpty()) {
                        CASEventSenderThreadPool threadPool = CASEventSenderThreadPool.getInstance();
                        // Keyed by CAS URL, with the null key meaning discovery. HashMap allows
                        // that null key, so all discovery events in a pass share one sender.
                        Map<String, CASEventSender> eventSenders = new HashMap<>();
                        List<QueuedCASEvent> rejectedEvents = new LinkedList<>();

                        // A fresh Context serves the ticket lookups of each pass and is closed in
                        // the finally block even if the drain fails.
                        Context ctx = new Context("cas-event-sender", ConfigProperty.cacheFetch);
                        try {
                            QueuedCASEvent event = null;
                            // Rejected events are kept in a local list and only re-queued after
                            // this loop, so the drain ends even when every event is rejected.
                            while ((event = toSendQueue.poll()) != null) {
                                try {
                                    if (event.hasExpired()) {
                                        logger.warn("dropping expired event: " + event.toStringForLogging());
                                    } else {
                                        //if this has failed once we add a delay for doing it again (to give CAS a chance to tell us the URL for the channel ticket)
                                        if (event.establishedChannelWithNoUrlCount > 0 && System.currentTimeMillis() <= event.sendAfterTime) {
                                            rejectedEvents.add(event);
                                        } else {
                                            String urlKey = null;

                                            switch (event.routingType) {
                                                case USE_DISCOVERY_URLS:
                                                    //see if we can get a discovery URL that's not in a holding pattern
                                                    CASUrlWrapper discoveryUrl = CASUrlWrapper.getBestDiscoveryUrl();
                                                    if (discoveryUrl.millisecondsUntilPostAllowed() > 0) {
                                                        rejectedEvents.add(event);
                                                        // Here continue skips to the next polled event,
                                                        // bypassing the sender grouping below.
                                                        continue;
                                                    } else {
                                                        urlKey = null;
                                                    }
                                                    break;
                                                case ESTABLISHED_CHANNEL:
                                                    //the URL may be null if no CAS URL is known yet for the channel ticket
                                                    try {
                                                        String url = ConnectApplicationServerDAL.getCASServerUrlForChannelTicket(ctx, event.channelTicket);

                                                        if (url == null) {
                                                            if (event.establishedChannelWithNoUrlCount < MAX_CHANNEL_WITH_NO_URL_RETRY_COUNT) {
                                                                // The delay doubles with each attempt: with a base
                                                                // of 1000 ms, attempts 1 to 5 wait 1, 2, 4, 8 and 16
                                                                // seconds, because the count is incremented after it
                                                                // is used as the exponent.
                                                                event.sendAfterTime = System.currentTimeMillis() + (ConfigProperty.webRTCCASEventRetryDelayMillisForEventsWithNoCASURL * (int) Math.pow(2, event.establishedChannelWithNoUrlCount++));
                                                                logger.info("there's no URL yet for this channel ticket: " + event.channelTicket + "\nattempt " + event.establishedChannelWithNoUrlCount + ", will try after: " + new Date(event.sendAfterTime));
                                                                //re-add the event
                                                                rejectedEvents.add(event);
                                                            } else {
                                                                // After MAX_CHANNEL_WITH_NO_URL_RETRY_COUNT attempts
                                                                // the event is only logged and is not re-queued.
                                                                logger.warn(event.establishedChannelWithNoUrlCount + " strikes and you're out (last strike was at " + new Date(event.sendAfterTime) + " -- this event is now lost: " + event);
                                                            }
                                                            continue;
                                                        } else {
                                                            CASUrlWrapper wrapper = CASUrlWrapper.getUrlWrapper(url);
                                                            if (wrapper.millisecondsUntilPostAllowed() > 0) {
                                                                rejectedEvents.add(event);
                                                                //put it in a holding pattern
                                                                continue;
                                                            } else {
                                                                urlKey = url;
                                                            }
                                                        }
                                                    } catch (StatusException.NoData e) {
                                                        // After this log the switch breaks with urlKey still
                                                        // null, so the event joins the discovery sender.
                                                        logger.error("invalid channel ticket: " + event.channelTicket + ", this shouldn't really EVER happen");
                                                    }
                                                    break;
                                                default:
                                                    // The exception is caught per event below, so an
                                                    // event with an unknown routing is logged and
                                                    // dropped.
                                                    throw new Exception("unhandled routing type! " + event.routingType);
                                            }

                                            CASEventSender sender = eventSenders.get(urlKey);
                                            if (sender == null) {
                                                sender = new CASEventSender(urlKey);
                                                eventSenders.put(urlKey, sender);
                                            }
                                            sender.addEvent(event);
                                            //if we've collected many events, we fire it off to the threadpool and start over
                                            if (sender.eventCount() >= ConfigProperty.webRTCCASMaxEventsInOnePost) {
                                                threadPool.postData(sender);
                                                eventSenders.remove(urlKey);
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Only this event is lost; the drain goes on with the next
                                    // one.
                                    logger.error("error processing CAS event {}", event, e);
                                }
                            }


                        } finally {
                            ctx.close();
                        }

                        //post each sender whose URL currently allows posting, otherwise hold its events back
                        for (CASEventSender sender : eventSenders.values()) {
                            String url = sender.casUrl;
                            CASUrlWrapper urlWrapper;
                            if (url == null) {
                                urlWrapper = CASUrlWrapper.getBestDiscoveryUrl();
                            } else {
                                urlWrapper = CASUrlWrapper.getUrlWrapper(url);
                            }
                            // Holding status is checked again because a URL may have entered a
                            // holding pattern after its events were accepted; events of a held
                            // sender go back to the queue in full.
                            if (urlWrapper.millisecondsUntilPostAllowed() <= 0) {
                                threadPool.postData(sender);
                            } else {
                                rejectedEvents.addAll(sender.getAllEvents());
                            }
                        }

                        //add any rejected events back to the queue
                        if (!rejectedEvents.isEmpty()) {
                            // The warning is written once per 101 consecutive passes with
                            // rejections, so a URL held for a long time does not flood the log.
                            if (++rejectedEventsAddedBackCountForLogging > 100) {
                                logger.warn("we have " + rejectedEvents.size() + " rejected events to add back for reprocessing; sleeping for 10 ms to prevent a tight loop; we've done this " + rejectedEventsAddedBackCountForLogging + " times in a row");
                                rejectedEventsAddedBackCountForLogging = 0;
                            }
                            // The short sleep keeps events that are not yet sendable from spinning
                            // the loop at full speed.
                            Thread.sleep(10);
                            toSendQueue.addAll(rejectedEvents);
                        } else {
                            rejectedEventsAddedBackCountForLogging = 0;
                        }
                    }

                    synchronized (synchro) {
                        // The 100 ms timeout makes events waiting on a backoff delay get rechecked
                        // even when no new event arrives.
                        if (toSendQueue.isEmpty()) //only wait if nothing is queued
                            synchro.wait(100);
                    }
                } catch (Throwable e) {
                    // Any failure in a pass, including an interrupt from shutdown, lands here; the
                    // loop goes on unless the flag has been cleared.
                    logger.error("error in ConnectApplicationServerEventQueue run loop!", e);
                    logger.info("sleeping for 100 ms to avoid thrashing");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        logger.info("interrupted while sleeping, exiting");
                        // Treats an interrupt during this pause as a request to stop.
                        isRunning = false;
                    }
                }
            }
            logger.info("thread exiting");
        } finally {
            // Makes sure that sendEvent stops accepting events once the worker thread is no longer
            // running, however it exits.
            isRunning = false;
        }
    }
}

/*
 * Holds one event waiting to be posted: its key/value payload, its routing mode and channel
 * ticket, plus counters that the sender updates. The constructor stamps the caller's map with a
 * process-wide sequence number and the host name. hasExpired measures the event's age against the
 * configured queue limit. toStringForLogging is the variant that masks the channel ticket.
 */
package com.adobe.connect.webrtc;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class QueuedCASEvent {
    final long createTime = System.currentTimeMillis();
    final AtomicLong lastSendTime = new AtomicLong();
    /**
     * Shared by all events, starting at 0, so the first event gets serverSeq "1".
     */
    private final static AtomicLong globalEventCounter = new AtomicLong(0);
    final Map<String, String> data;
    final String channelTicket;
    final Routing routingType;
    enum Routing { USE_DISCOVERY_URLS, ESTABLISHED_CHANNEL }
    /**
     * Incremented once per batch before the post, so it counts attempts whether they succeed or
     * fail.
     */
    public int attemptSendCount = 0;
    public int establishedChannelWithNoUrlCount = 0;
    public long sendAfterTime = 0;

    QueuedCASEvent(Routing routingType, String channelTicket, Map<String, String> data){
        this.channelTicket = channelTicket;
        this.data = data;
        this.routingType = routingType;
        // Writes into the map passed in, not a copy, so the caller's map must be mutable and any
        // existing serverSeq or serverName is overwritten.
        this.data.put("serverSeq", Long.toString(globalEventCounter.incrementAndGet()));
        this.data.put("serverName", ConfigProperty.hostName);
    }
    public void recordSendAttempt() {
        attemptSendCount++;
    }
    public boolean hasExpired() {
        // Uses a strict greater-than, so an event exactly at the limit has not yet expired.
        return (System.currentTimeMillis() - createTime) > ConfigProperty.webRTCCASEventMaxMillisInQueue;
    }
    @Override
    public String toString() {
        return "created: " + new Date(createTime) + ", routing " + routingType
            + ", channel-ticket " + channelTicket
            + ", send attempts: " + attemptSendCount
            + ", data: " + data;
    }

    private static String obfuscateChannelTicket(String channelTicket) {
        return (channelTicket == null || "none".equals(channelTicket)) ? channelTicket : (TextUtil.obfuscateSensitiveData(channelTicket));
    }

    public String toStringForLogging() {
        // Works on a copy so that masking the channelTicket entry for the log never alters the
        // payload that gets sent.
        Map<String, String> o = new HashMap<>(data);
        o.computeIfPresent("channelTicket", (k,v) -> obfuscateChannelTicket(v));
        return String.format("created: %s, routing %s, channel-ticket %s, send attempts: %d, data: %s",
                new Date(createTime), routingType, obfuscateChannelTicket(channelTicket), attemptSendCount, o);
    }
}

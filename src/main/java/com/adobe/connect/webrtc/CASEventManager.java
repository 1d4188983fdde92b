/*
 * Builds and queues the transcriptUpdated event for a meeting's established CAS channel, and
 * supplies the date helpers that the CAS event code shares. sendTranscriptUpdatedEvent looks up
 * the channel ticket when the caller has none, packs the event fields as strings and hands them to
 * CASEventQueue, logging any failure instead of throwing it. Outgoing timestamps come from one UTC
 * SimpleDateFormat that is guarded by a lock, and parseCASDate reads dates back from either epoch
 * milliseconds or ISO 8601 text.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASEventManager {
    private static final Logger logger = LogManager.getLogger(CASEventManager.class);

    /**
     * @param channelTicketIfWeAlreadyHaveOne optional param when we have the channel ticket, otherwise we will try and fetch it by the transcript asset id
     */
    public static void sendTranscriptUpdatedEvent(Context ctx, int status, String permission, boolean reconnect, boolean onHold, String ticket, Id transcriptAssetId, Id principalId,
                                                  Date transcriptDateCreated, String channelTicketIfWeAlreadyHaveOne, boolean jwtSupport, Id accountId) {
        try {
            String channelTicket = channelTicketIfWeAlreadyHaveOne;
            if (channelTicket == null) {
                channelTicket = ConnectApplicationServerDAL.getChannelTicketForAssetId(ctx, transcriptAssetId);
            }
            // CASEventQueue passes "none" as the ticket for events that belong to no meeting
            // channel, so no transcript event is sent for such a ticket.
            if (!channelTicket.equals("none")) {
                Map<String, String> obj = new HashMap<>();
                obj.put("ticket", ticket);
                obj.put("status", Integer.toString(status));
                obj.put("reconnect", Boolean.toString(reconnect));
                obj.put("onHold", Boolean.toString(onHold));
                obj.put("permissionId", permission);
                obj.put("jwtSupport", Boolean.toString(jwtSupport));
                if (transcriptDateCreated != null) {
                    // The creation date is optional and the key is left out when it is null, just
                    // as principalId is below.
                    obj.put("dateCreated", getISO8601Date(transcriptDateCreated));
                }
                if (principalId != null) {
                    obj.put("principalId", Long.toString(principalId.getDatabaseId()));
                }
                // Unlike principalId and the date, accountId and transcriptAssetId are
                // dereferenced without a check, so a null one throws and the event is only logged
                // by the catch below.
                obj.put("accountId",String.valueOf(accountId.getDatabaseId()));
                obj.put("assetId",String.valueOf(transcriptAssetId.getDatabaseId()));
                // The queue itself adds zoneId, eventId, channelTicket and timestamp to this map,
                // so those keys are not set here.
                CASEventQueue.sendEstablishedChannelEvent(channelTicket, "transcriptUpdated", obj);
            }
        } catch (Throwable e) {
            logger.error("error processing webRTC transcript status change!", e);
        }
    }

    //ISO 8601 parser accepting "+HH:MM", "+HHMM", "+HH" or "Z" offsets
    private static final DateTimeFormatter FULL_ISO_8601_PARSER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart()
            .appendOffset("+HH:MM", "+00:00")
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HHMM", "+0000")
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HH", "Z") // "Z" for zero
            .optionalEnd()
            .toFormatter();

    private static final DateTimeFormatter SIMPLE_ISO_8601 = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            .toFormatter();

    public static final String getISO8601Date() {
        return getISO8601Date(new Date());
    }

    /**
     * Produces UTC text with a literal Z suffix, for example 2021-03-25T18:55:47.123Z; the static
     * block below sets the zone before any caller can use it.
     */
    private static final DateFormat iso8601BasicTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        iso8601BasicTimestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static final String getCustomISO8601Date() {
        return getCustomISO8601Date(new Date());
    }

    // SimpleDateFormat is not thread safe, so access to the shared instance is synchronized
    public static final String getCustomISO8601Date(Date date) {
        // Every caller of the shared formatter goes through this lock, so only one format call
        // runs on it at a time.
        synchronized (iso8601BasicTimestamp) {
            return iso8601BasicTimestamp.format(date);
        }
    }

    public static final String getISO8601Date(Date date) {
        return getCustomISO8601Date(date);
    }

    public static final Date parseCASDate(long millis) {
        return new Date(millis);
    }

    //accepts either epoch milliseconds or an ISO-8601 date
    public static final Date parseCASDate(String o) throws ParseException {
        // Text made only of digits is taken as epoch milliseconds, for example "1616698547000";
        // any other text raises NumberFormatException and goes to the ISO parser.
        try {
            return parseCASDate(Long.parseLong(o));
        } catch (NumberFormatException e) {
            //not a number; expect an ISO-8601 date
            return new Date(Instant.from(FULL_ISO_8601_PARSER.parse(o)).toEpochMilli());
        }
    }

    /**
     * Prints sample timestamps and runs parseCASDate on each accepted input form: ISO text with Z,
     * a long, a digit string and a +HHMM offset.
     */
    public static void main(String[] args) {
        try {
            System.out.println(CASEventManager.getISO8601Date());
            System.out.println(getCustomISO8601Date());
            System.out.println(CASEventManager.parseCASDate(CASEventManager.getISO8601Date()));
            System.out.println(CASEventManager.parseCASDate(System.currentTimeMillis()));
            System.out.println(CASEventManager.parseCASDate("" + System.currentTimeMillis()));
            System.out.println(CASEventManager.parseCASDate("2021-03-25T18:55:47+0000"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}

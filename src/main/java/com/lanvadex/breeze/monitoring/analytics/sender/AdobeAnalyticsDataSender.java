/*
 * Turns a tracked event and its variable map into one GET tracking URL and fires it on a
 * background thread. setConfiguration must run first: until it does, trackAction drops each event
 * without building a URL. The two-argument trackAction delegates with a null suffix,
 * buildAaEventUrl reads the stored configuration for host, report suite, meeting URL and screen
 * size, and sendEventAsync performs the request and only logs its outcome.
 */
package com.lanvadex.breeze.monitoring.analytics.sender;

import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.AnalyticsConfiguration;
import com.lanvadex.breeze.monitoring.analytics.EVar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdobeAnalyticsDataSender implements IAnalyticsDataSender {

    /**
     * Logger for this class
     */
    private static final Logger journeyLogger = LogManager.getLogger("com.adobe.connectpro.journey");

    private static final String USER_ADVERTISING_ID = "";

    /**
     * Holds the caller's object itself, so later changes to it show up in URLs built afterwards.
     */
    private AnalyticsConfiguration configurations = null;

    @Override
    public void setConfiguration (AnalyticsConfiguration configuration)
    {
        journeyLogger.info("Setting up the Configuration");
        configurations = configuration;
    }

    /**
     * Track the event without suffix
     *
     * @param event event that will be captured and dispatched
     * @param eVars input event variables
     */
    @Override
    public void trackAction (AaEvent event, Map< EVar, String > eVars)
    {
        trackAction(event, eVars, null);
    }

    /**
     * Track the event with eventSuffix
     *
     * @param event       event that will be captured and dispatched
     * @param eVars       input event variables
     * @param eventSuffix event suffix
     */
    @Override
    public void trackAction (AaEvent event, Map< EVar, String > eVars, String eventSuffix)
    {
        if (configurations != null) {
            // With Event81 and a null suffix this gives event81; a non-null suffix is appended
            // with no separator.
            String e = event.toString() + (eventSuffix != null ? eventSuffix : "");
            String aaEventUrl = buildAaEventUrl(e, eVars);
            sendEventAsync(aaEventUrl);
        }
    }

    /**
     * Send the event to Adobe Analytics
     *
     * @param url Tracking URL
     */
    private void sendEventAsync (String url)
    {
        // Each event gets its own new thread, so trackAction returns before the request is made
        // and no result or failure reaches the caller.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                // Only status 200 counts as success; any other code, including other 2xx codes, is
                // logged as a warning.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    journeyLogger.info("Analytics event dispatched successfully");
                } else {
                    journeyLogger.warn("Failed to send analytics event. Response code: {}", responseCode);
                }
            } catch (IOException e) {
                journeyLogger.error("Error in dispatching analytics event: ", e);
            } finally {
                // connection stays null if opening failed, hence the check before disconnecting.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Builds the tracking URL for an event
     *
     * @param event               tracking event
     * @param eventData           map of event data
     */
    private String buildAaEventUrl (String event, Map< EVar, String > eventData)
    {
        StringBuilder trackingUrl = new StringBuilder();

        // The path ends with a long from 0 to 99999999, Math.random() times 100000000 truncated;
        // for example 0.1234567891 gives 12345678.
        trackingUrl.append(configurations.getServer()).append("/b/ss/").
                append(configurations.getReportSuitID()).append("/0/null/").
                append((long) (Math.random() * 100000000));
        trackingUrl.append("?AQB=1");


        trackingUrl.append("&vidn=").append(USER_ADVERTISING_ID);
        trackingUrl.append("&ndh=0");
        trackingUrl.append("&g=").append(configurations.getMeetingUrl());
        // The event token and meeting URL are appended as they are, unlike the eVar values that
        // follow, which are URL-encoded as UTF-8.
        trackingUrl.append("&events=").append(event);


        //Add Event Variables to the URL
        eventData.forEach((key, value) -> trackingUrl.append("&").append(key).append("=")
                .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
        // Height comes first: a 1080 by 1920 configuration gives s=1080x1920, then bh=1080 and
        // bw=1920.
        trackingUrl.append("&s=").append(configurations.getScreenHeight()).append("x")
                .append(configurations.getScreenWidth());
        trackingUrl.append("&v=N");
        trackingUrl.append("&k=N");
        trackingUrl.append("&bh=").append(configurations.getScreenHeight());
        trackingUrl.append("&bw=").append(configurations.getScreenWidth());
        trackingUrl.append("&AQE=1");

        journeyLogger.debug("Tracking url: {}", trackingUrl);
        return trackingUrl.toString();

    }

}

/*
 * Holds the endpoint, report suite, meeting URL and screen size that the data sender reads while
 * building each tracking URL; the tracker fills it in initDataSender and hands it over through
 * setConfiguration.
 */
package com.lanvadex.breeze.monitoring.analytics;

import com.lanvadex.airspeed.main.ConfigProperty;

public class AnalyticsConfiguration {
    private String server;
    private String reportSuitID;
    private String meetingUrl;
    private final int batchLimit = 10;
    private final boolean offlineEnabled = true;
    private String visitorNameSpace;
    private final boolean debugTracking = true;
    private final boolean trackLocal = true;
    private final String pageName = "";
    private final String charSet = "UTF-8";
    private final String currencyCode = "USD";
    /**
     * Screen height and width stay 0 unless set; the sender writes them into the s, bh and bw
     * parameters, so an unset size goes out as 0x0.
     */
    private int screenHeight;

    public AnalyticsConfiguration() {
        server = ConfigProperty.internalAnalyticsTrackingServerSecure;
    }

    public String getVisitorNameSpace() {
        return visitorNameSpace;
    }

    public void setVisitorNameSpace(String visitorNameSpace) {
        this.visitorNameSpace = visitorNameSpace;
    }

    private int screenWidth;
    private final boolean trackClickMap = true;
    private final String movieID = "";

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getReportSuitID() {
        return reportSuitID;
    }

    public void setReportSuitID(String reportSuitID) {
        this.reportSuitID = reportSuitID;
    }

    public String getMeetingUrl() {
        return meetingUrl;
    }

    public void setMeetingUrl(String meetingUrl) {
        this.meetingUrl = meetingUrl;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}

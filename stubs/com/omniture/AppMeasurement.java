// Stands in for the analytics vendor's Java beacon library (com.omniture.AppMeasurement): the called fields and
// track(), which sends one image request to the tracking server with the fields as query parameters.
package com.omniture;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AppMeasurement {
    public String account, pageName, pageURL, events, charSet, currencyCode, visitorNamespace, trackingServer, campaign;
    public String eVar1, eVar2, eVar3, eVar4, eVar5, eVar6, eVar7, eVar8;
    public boolean trackClickMap, debugTracking;

    /** Sends the beacon; returns the HTTP status, or -1 when there is no tracking server or the request fails. */
    public int track() {
        if (trackingServer == null || trackingServer.isEmpty() || account == null) return -1;
        StringBuilder q = new StringBuilder();
        add(q, "pageName", pageName); add(q, "g", pageURL); add(q, "events", events); add(q, "ce", charSet);
        add(q, "cc", currencyCode); add(q, "ns", visitorNamespace); add(q, "v0", campaign);
        String[] v = {eVar1, eVar2, eVar3, eVar4, eVar5, eVar6, eVar7, eVar8};
        for (int i = 0; i < v.length; i++) add(q, "v" + (i + 1), v[i]);
        String host = trackingServer.contains("://") ? trackingServer : "http://" + trackingServer;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(host + "/b/ss/" + account + "/1/JAVA/s"
                    + System.nanoTime() + "?" + q).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            if (debugTracking) System.out.println("AppMeasurement " + c.getURL() + " -> " + code);
            c.disconnect();
            return code;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void add(StringBuilder q, String k, String v) {
        if (v == null || v.isEmpty()) return;
        if (q.length() > 0) q.append('&');
        q.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
    }
}

/*
 * Sends one batch of queued events to a CAS endpoint as a single signed JSON POST, run on its own
 * thread. `run` picks the target URL (the given one, or the best discovery URL when none is given)
 * and honours that URL's back-off. It serialises each event's data map into an `events` array with
 * a `metadata` object, then signs a header line plus the body with HMAC-SHA256. It posts with the
 * client supplied through `setHttpClient`. On a non-200 reply or any throwable, it logs, records a
 * failure on the URL wrapper and hands the whole list back to `CASEventQueue` for a possible
 * retry.
 */
package com.adobe.connect.webrtc;

import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CASEventSender implements Runnable {
    
    static final Logger logger = LogManager.getLogger(CASEventSender.class);
    
    /** when null, the best discovery url is used */
     public String casUrl;
    /**
     * Must be set through setHttpClient before run; if it is still null, execute throws, and the
     * catch block treats that as a failed post and requeues the batch.
     */
    CloseableHttpClient httpClient;
    private final long createTime = System.currentTimeMillis();
    private final static Gson gson = new Gson();
    /**
     * A plain LinkedList with no locking, so fill it with addEvent before handing the sender to a
     * thread.
     */
    private final List<QueuedCASEvent> eventList = new LinkedList<>();
    /**
     * One id per sender, made of host name, a process-wide sequence and the creation time in UTC;
     * it is sent as a header and repeated in every log line of this batch.
     */
    private final String xRequestId;
    private final static AtomicLong counter = new AtomicLong(0);
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // use formatter with timezone for printing out the timestamp in ISO
    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Counts senders currently inside run; the finally block decrements it even when run returns
     * early for back-off.
     */
    public static AtomicInteger busyThreadCount = new AtomicInteger(0);
    
    public CASEventSender(String casUrl) {
        this.casUrl = casUrl;
        // SimpleDateFormat is not thread-safe and dateFormat is shared static state, so formatting
        // is locked on it.
        synchronized (dateFormat) {
            xRequestId = ConfigProperty.hostName + "/" + counter.incrementAndGet() + "/" + dateFormat.format(new Date());
        }
    }
    
    public void addEvent(QueuedCASEvent event) {
        eventList.add(event);
    }
    
    /**
     * Returns the live list rather than a copy, so caller changes alter the batch that run will
     * post.
     */
    public final List<QueuedCASEvent> getAllEvents() {
        return eventList;
    }
    
    public final int eventCount() {
        return eventList.size();
    }
    
    void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }
    
    @Override
    public void run() {
        busyThreadCount.incrementAndGet();
        try {
            
            boolean failureCounted = false;
            CASUrlWrapper urlWrapper = null;
            DecimalFormat df = new DecimalFormat("#,##0.00");
            
            try {

                // When casUrl was null it is overwritten here with the chosen discovery URL, so
                // later log lines and the request use that URL.
                if (casUrl == null) {
                    urlWrapper = CASUrlWrapper.getBestDiscoveryUrl();
                    casUrl = urlWrapper.url;
                }
                else {
                    urlWrapper = CASUrlWrapper.getUrlWrapper(casUrl);
                }

                long millisUntilPostAllowed = urlWrapper.millisecondsUntilPostAllowed();
                // While the URL is in back-off, the batch is requeued untouched: no send attempt
                // and no failure is recorded.
                if(millisUntilPostAllowed > 0) {
                    logger.info( "can't post to CAS url " + urlWrapper.url + " for another "
                        + millisUntilPostAllowed + " ms, adding " + eventList.size() + " events back to queue" );
                    CASEventQueue.addEventsForPotentialRetry(eventList);
                    return;
                }
                else if(urlWrapper.getFailureCount() > 0) {
                    urlWrapper.recordPostFailure();
                    failureCounted = true;
                }

                HttpPost httpPost = new HttpPost(casUrl);
                JsonArray jsonArray = new JsonArray();
                long now = System.currentTimeMillis();
                double latencySum = 0;
                double resentCount = 0;
                double resentSum = 0;

                // resentCount counts events sent before and resentSum adds up their earlier
                // attempts, read before recordSendAttempt; e.g. prior counts 0 and 2 give
                // resentCount 1, resentSum 2, average 2.00.
                for (QueuedCASEvent event : eventList) {
                    if(event.attemptSendCount > 0) {
                        resentCount += 1;
                        resentSum += event.attemptSendCount;
                    }
                    event.recordSendAttempt();
                    // getAsJsonObject works because the data map serialises to a JSON object.
                    JsonElement eventJson = gson.toJsonTree(event.data);
                    jsonArray.add(eventJson.getAsJsonObject());
                    // Milliseconds from event creation to this send, summed for the average in the
                    // success log.
                    latencySum += (now - event.createTime);
                }

                // The same timestamp goes into the metadata, the x-request-time header and the
                // canonical string; the signature only matches if all three agree.
                String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();
                JsonObject metadata = new JsonObject();
                metadata.addProperty("timestamp", iso8601BasicTimestamp);
                final String lccXmlApiUrl = ConfigProperty.adminProtocol + ConfigProperty.adminHost + "/api/xml";
                metadata.addProperty("lccXmlApiUrl", lccXmlApiUrl);

                JsonObject obj = new JsonObject();
                obj.add("events", jsonArray);
                obj.add("metadata", metadata);

                String jsonString = gson.toJson(obj);
                long hashStart = System.currentTimeMillis();
                String dateHeaderName = "x-request-time";
                // Canonical form is "x-request-time:<timestamp>", a newline, then the exact body
                // string; it is keyed with the UTF-8 bytes of the configured shared secret and
                // Base64-encoded into the Authorization header.
                String canonicalString = dateHeaderName + ":" + iso8601BasicTimestamp + "\n" + jsonString;

                String hash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8"))
                    .hashString(canonicalString, Charset.forName("UTF-8")).asBytes());

                httpPost.setHeader("Content-type", "application/json");
                httpPost.setHeader(dateHeaderName, iso8601BasicTimestamp);
                httpPost.setHeader("Authorization", "HMAC-SHA256 Signature=" + hash);
                httpPost.setHeader("x-request-id", xRequestId);

                // The entity is built from the same jsonString that was hashed, so serialising the
                // body again here would change the bytes and break the signature.
                StringEntity entity = new StringEntity(jsonString, "UTF-8");
                httpPost.setEntity(entity);

                // This includes header and entity setup as well as hashing, and is logged only
                // above 1 ms.
                long hashTime = System.currentTimeMillis() - hashStart;
                if(hashTime > 1) {
                    logger.info("time to hash/sign " + eventList.size() + " events: " + hashTime + " ms");
                }

                long postStart = System.currentTimeMillis();

                // try-with-resources closes the response whether the status check passes or
                // throws.
                try (CloseableHttpResponse response = httpClient.execute(httpPost);) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        logger.warn("got error response " + response.getStatusLine() + " posting to: " + casUrl);
                        // Diagnostics only: the body, every header and the canonical string are
                        // logged, and the exception then sends control to the retry path in the
                        // catch block.
                        String bodyText = EntityUtils.toString(response.getEntity(), "UTF-8").trim();

                        if(!bodyText.isEmpty()) {
                            logger.warn("response body:\n" + bodyText);
                        }
                        logger.warn("post headers:");
                        for (Header header : httpPost.getAllHeaders()) {
                            logger.warn("  " + header.getName() + " = " + header.getValue());
                        }
                        logger.warn("canonical string:\n" + canonicalString);

                        throw new Exception("got non-200 response code of "
                            + response.getStatusLine().getStatusCode() + ", posting to " + casUrl);
                    }
                    // Averages use the #,##0.00 pattern, e.g. latencySum 3000 over 2 events prints
                    // 1,500.00; "N/A" for an empty list avoids printing NaN.
                    logger.info("successfully sent " + eventList.size() + " events (average time-to-start-sending: "
                        + (eventList.isEmpty() ? "N/A" : df.format(latencySum / eventList.size())) + " ms), time-to-post: " + (System.currentTimeMillis() - postStart)
                        + " ms, resent events: " + (long)resentCount + (resentCount > 0 ? ", average resend count: " + df.format(resentSum / resentCount) : "") + ", x-request-id: " + xRequestId);
                    urlWrapper.recordPostSuccess();
                }
            }
            catch (Throwable e) {
                // Any throwable lands here, including the non-200 exception above, and the entire
                // list is offered back for retry, not just unsent events.
                logger.error("error executing, x-request-id: " + xRequestId, e);
                logger.info("event list size: " + eventList.size());
                if(!failureCounted) {
                    urlWrapper.recordPostFailure();
                }
                CASEventQueue.addEventsForPotentialRetry(eventList);
            }
        }
        finally {
            busyThreadCount.decrementAndGet();
        }
    }
    
    /**
     * Prints a sample payload shape and the custom timestamp; it does not sign or post anything.
     */
    public static void main(String[] args) {
        try {
            JsonArray jsonArray = new JsonArray();
            
            for (int i = 0; i < 2; i++) {
                JsonObject obj = new JsonObject();
                obj.addProperty("1", 1);
                obj.addProperty("2", 2);
                jsonArray.add(obj);
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty("timestamp", CASEventManager.getISO8601Date());
            
            JsonObject data = new JsonObject();
            data.add("events", jsonArray);
            data.add("metadata", metadata);
            
            System.out.println(new Gson().toJson(data));
            System.out.println(CASEventManager.getCustomISO8601Date());
            
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

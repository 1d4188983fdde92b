/*
 * Reads a room's locally stored reservation to decide between a POST register and a PATCH update
 * to the config service, then stores the new load only after the call succeeds.
 * checkAndDeleteAllocation works the other way round: it deletes remotely first, then drops the
 * local field. Each request is signed with HMAC-SHA256 using the shared secret. Register and
 * update sign a timestamp header plus the JSON body, while delete signs its own URL with a seconds
 * timestamp. Each call opens and closes its own HTTP client, and the JSON bodies share one lazily
 * built Gson.
 */
package com.lanvadex.breeze.miniclusterwebinar;

import com.adobe.connect.webrtc.CASEventManager;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a room's mini-cluster capacity reservation in line with the remote webinar config service.
 * The AF_MINI_CLUSTER_RESERVED field records the reserved load locally, and -1 means no
 * reservation.
 */
public class WebinarRequestHandler {

    private static final Logger logger = LogManager.getLogger(WebinarRequestHandler.class);
    /**
     * Base path appended to the configured service URL. Update and delete add /zone/account/sco
     * after it, while register posts to it bare.
     */
    private static final String COMMON_ENDPOINT = "/api/config/webinar";
    /**
     * Built on first use by getGson and then reused for every register and update body.
     */
    private static Gson gson;

    /**
     * Picks the remote call from the stored value, not from the remote state. With no field the
     * value is -1, so it sends a POST with both capacities equal to load. With a stored 200 and
     * load 300 it sends a PATCH of five REPLACE operations and then stores 300. A stored value of
     * 0 counts as an existing reservation and takes the update path.
     */
    public static void registerOrUpdate(Context ctx, Row sco, long load) throws Exception {
        long accountId = sco.getLong(Sco.ACCOUNT_ID);
        Id scoId = sco.getId(Sco.ID);
        // Rooms without a source send -1 as the source id, both when registering and in the update
        // patch.
        Id sourceId = !sco.isNull(Sco.SOURCE_ID) ? sco.getId(Sco.SOURCE_ID) : () -> -1;
        // Any failure to read the field comes back as -1, so a read error also leads to a fresh
        // register.
        long reservedCapacity = getReservedMiniClusterCapacity(ctx, scoId);
        // register only if no allocation exists yet, else send an update
        if (reservedCapacity == -1) {
            // The zone comes from ConfigProperty.builderZone, not from the row. Begin and end go
            // in as Date objects, so getGson's adapter formats them.
            registerWebinar(new RegisterWebinarBody(accountId, scoId.getDatabaseId(), sourceId.getDatabaseId(),
                    ConfigProperty.builderZone, sco.getDate(Sco.DATE_BEGIN), sco.getDate(Sco.DATE_END), load, load));
        } else {
            logger.info("updating registered capacity " + load);
            List<UpdateWebinarBody> patchOperations = new ArrayList<>();
            // Every patch value is a string tagged "string", even the numeric capacities and
            // source id below.
            patchOperations.add(new UpdateWebinarBody("REPLACE", "/startTime", sco.getDate(Sco.DATE_BEGIN).toInstant().toString(), "string")) ;
            patchOperations.add(new UpdateWebinarBody("REPLACE", "/endTime", sco.getDate(Sco.DATE_END).toInstant().toString(), "string")) ;
            // Planned and registered capacity are both set to the same load, as in the register
            // request.
            patchOperations.add(new UpdateWebinarBody("REPLACE", "/plannedCapacity", String.valueOf(load), "string")) ;
            patchOperations.add(new UpdateWebinarBody("REPLACE", "/registeredCapacity", String.valueOf(load), "string")) ;
            patchOperations.add(new UpdateWebinarBody("REPLACE", "/sourceId", String.valueOf(sourceId.getDatabaseId()), "string")) ;
            // Account, sco and zone are not in the patch list. updateWebinar puts them in the URL
            // path.
            updateWebinar(accountId, scoId.getDatabaseId(), ConfigProperty.builderZone, patchOperations);
        }
        // This runs only after the remote call succeeds. Any failure throws first and leaves the
        // stored capacity unchanged.
        setReservedMiniClusterCapacity(ctx, scoId, load);
    }

    /**
     * Does nothing when the stored value is -1, meaning the field is absent or unreadable. Any
     * value of 0 or more triggers the remote delete.
     */
    public static void checkAndDeleteAllocation(Context ctx, Row sco) throws Exception {
        long accountId = sco.getLong(Sco.ACCOUNT_ID);
        Id scoId = sco.getId(Sco.ID);
        long reservedCapacity = getReservedMiniClusterCapacity(ctx, scoId);
        // The remote allocation is deleted before the local field. If the delete fails, the field
        // stays and the reservation can be removed again later.
        if (reservedCapacity > -1) {
            deleteWebinar(accountId, scoId.getDatabaseId(), ConfigProperty.builderZone);
            // With the field gone, a later getReservedMiniClusterCapacity returns -1, so the next
            // registerOrUpdate registers again instead of patching.
            ctx.delete(new AclField(scoId, FieldName.AF_MINI_CLUSTER_RESERVED));
        }
    }

    /**
     * Writes load into the field's VALUE through ctx.update. registerOrUpdate calls it only after
     * the remote call returns without throwing.
     */
    public static void setReservedMiniClusterCapacity(Context ctx, Id scoId, long load) throws Exception {
        logger.info("setting mini cluster capacity " + scoId.getDatabaseId() + " load " + load);
        AclField field = new AclField(scoId, FieldName.AF_MINI_CLUSTER_RESERVED);
        field.set(AclField.VALUE, load);
        ctx.update(field);
    }

    /**
     * Every exception from the fetch or the getLong is caught and logged at info level, and the
     * method returns -1. A missing field and a failed read therefore look the same to callers.
     */
    public static long getReservedMiniClusterCapacity(Context ctx, Id scoId) throws Exception {
        long capacity = -1L;
        try {
            Row miniCLusterField = ctx.fetch(new AclField(scoId, FieldName.AF_MINI_CLUSTER_RESERVED));
            capacity = miniCLusterField.getLong(AclField.VALUE);
        } catch (Exception e) {
            logger.info("mini cluster is not reserved for " + scoId.getDatabaseId());
        }
        return capacity;
    }
    /**
     * POSTs the serialized body to the base endpoint. Any exception, including the status failure
     * thrown inside, is logged at error level and rethrown unchanged.
     */
    public static void registerWebinar(RegisterWebinarBody requestBody) throws Exception {
        try {
            StringBuilder endpointUrlBuilder = new StringBuilder(ConfigProperty.veryLargeSeminarConfigURL).append(COMMON_ENDPOINT);
            HttpPost httpPost = new HttpPost(endpointUrlBuilder.toString());
            String jsonString = getGson().toJson(requestBody);
            httpPost.setEntity(new StringEntity(jsonString, "UTF-8"));
            // The same timestamp string goes into the header and into the signed string, so the
            // two must come from this one call.
            String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();
            String dateHeaderName = "x-request-time";
            httpPost.setHeader("Content-type", "application/json");
            httpPost.setHeader(dateHeaderName, iso8601BasicTimestamp);
            // The signed string is the header name, a colon, the timestamp, a newline, then the
            // exact JSON body sent. Changing either one after this point breaks the signature.
            String canonicalString =  dateHeaderName +":"+ iso8601BasicTimestamp+"\n"+jsonString;
            // The signature is HMAC-SHA256 over that string using the shared secret, then Base64
            // encoded.
            String hash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());
            httpPost.setHeader("Authorization", "HMAC-SHA256 Signature=" + hash);
            logger.info("Making register request to " + endpointUrlBuilder.toString() + " with body " + jsonString);
            // A new default client is created per request. Try-with-resources closes both the
            // response and the client, even when the status check throws.
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                logger.info("Response code: " + statusCode);
                // Register succeeds only on 201 Created. Any other status, including 200, throws.
                if (statusCode != HttpStatus.SC_CREATED) {
                    String failureReason = response.getStatusLine().getReasonPhrase();
                    logger.info("Failure reason: " + failureReason);
                    // The operation name "Register" is passed to the exception. Update and delete
                    // pass "Update" and "Delete" the same way.
                    throw new StatusException.Invalid.WebinarOperationFailed(Sco.NAME, 0, "Register", failureReason);
                }
            }
        } catch (Exception e) {
            logger.error("Exception in registerWebinar", e);
            throw e;
        }
    }

    /**
     * PATCHes /zone/account/sco with the operation list serialized as a JSON array. Headers and
     * signing follow the same steps as registerWebinar.
     */
    public static void updateWebinar(long accountId, long scoId, long zoneId,
                                     List<UpdateWebinarBody> patchOperations) throws Exception {
        try {
            StringBuilder endpointUrlBuilder = new StringBuilder(ConfigProperty.veryLargeSeminarConfigURL)
                    .append(COMMON_ENDPOINT).append("/").append(zoneId).append("/").append(accountId).append("/").append(scoId);
            HttpPatch httpPatch = new HttpPatch(endpointUrlBuilder.toString());
            String jsonString = getGson().toJson(patchOperations);
            httpPatch.setEntity(new StringEntity(jsonString, "UTF-8"));
            String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();
            String dateHeaderName = "x-request-time";
            httpPatch.setHeader("Content-type", "application/json");
            httpPatch.setHeader(dateHeaderName, iso8601BasicTimestamp);
            // Same canonical form as register: header name, colon, timestamp, newline and the
            // exact array JSON.
            String canonicalString =  dateHeaderName +":"+ iso8601BasicTimestamp+"\n"+jsonString;
            String hash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());
            httpPatch.setHeader("Authorization", "HMAC-SHA256 Signature=" + hash);
            logger.info("Making update request to " + endpointUrlBuilder.toString() + " with body " + jsonString);
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(httpPatch)) {
                int statusCode = response.getStatusLine().getStatusCode();
                logger.info("Response code: " + statusCode);
                // Update succeeds only on 200 OK.
                if (statusCode != HttpStatus.SC_OK) {
                    String failureReason = response.getStatusLine().getReasonPhrase();
                    logger.info("Failure reason: " + failureReason);
                    throw new StatusException.Invalid.WebinarOperationFailed(Sco.NAME, 0, "Update", failureReason);
                }
            }
        } catch (Exception e) {
            logger.error("Exception in updateWebinar", e);
            throw e;
        }
    }

    /**
     * Sends no body, so the signature covers the request URL instead of a header and JSON. For
     * zone 5, account 7 and sco 9 the signed string is the configured base URL +
     * /api/config/webinar/5/7/9?ts=<epoch seconds>.
     */
    public static void deleteWebinar(long accountId, long scoId, long zoneId) throws Exception {
        try {
            StringBuilder endpointUrlBuilder = new StringBuilder(ConfigProperty.veryLargeSeminarConfigURL)
                    .append(COMMON_ENDPOINT).append("/").append(zoneId).append("/").append(accountId).append("/")
                    .append(scoId).append("?ts=").append(Instant.now().getEpochSecond());
            // The signed string includes the full configured base URL, so a change to
            // veryLargeSeminarConfigURL changes every delete signature.
            String canonicalString = endpointUrlBuilder.toString();
            String hash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());
            // A Base64 signature can contain +, / and =, so it must be URL-encoded to survive in
            // the query string.
            endpointUrlBuilder.append("&sign=").append(URLEncoder.encode(hash, "utf-8"));
            // The sign parameter is added after hashing, so it is not part of what it signs.
            HttpDelete deleteRequest = new HttpDelete(endpointUrlBuilder.toString());
            logger.info("Making delete request to " + endpointUrlBuilder.toString());
            try (CloseableHttpClient httpClient = HttpClients.createDefault();
                 CloseableHttpResponse response = httpClient.execute(deleteRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();
                logger.info("Response code: " + statusCode);
                // A 404 is accepted, so an allocation that is already gone remotely still lets the
                // local field be cleared.
                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_FOUND) {
                    String failureReason = response.getStatusLine().getReasonPhrase();
                    logger.info("Failure reason: " + failureReason);
                    throw new StatusException.Invalid.WebinarOperationFailed(Sco.NAME, 0, "Delete", failureReason);
                }
            }
        } catch (Exception e) {
            logger.error("Exception in deleteWebinar", e);
            throw e;
        }
    }

    /**
     * Dates in the register body are written in this pattern. Patch values are sent as
     * Instant.toString strings instead.
     */
    private static Gson getGson() {
        // The first call builds the instance, and later calls return the cached one.
        if(gson == null) {
            gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(Date.class, (JsonSerializer<Date>) (src, type, context) -> {
                        // A new formatter is made for each value because SimpleDateFormat
                        // instances are not thread-safe to share.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        // Formatting in UTC makes the literal 'Z' suffix true. For example, 09:30
                        // local time in a UTC+2 zone is written as T07:30:00Z.
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return new JsonPrimitive(format.format(src));
                    })
                    .create();
        }
        return gson;
    }
    
}

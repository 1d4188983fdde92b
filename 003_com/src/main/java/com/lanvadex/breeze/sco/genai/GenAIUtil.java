/*
 * Static helpers for recording GenAI features: reading an action row, checking an edit role and
 * where captions live, resolving a stored boolean flag against a cluster switch, and building an
 * HMAC-signed URL to a CAS endpoint. The flag helper is what RecordingGenAIUtil builds its
 * per-feature checks on. The URL builder signs the query string built up to that point, so every
 * parameter must be appended before the signature, which always comes last.
 */
package com.lanvadex.breeze.sco.genai;

import com.adobe.connect.dal.ActionDAL;
import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.sco.RecordingCaptionManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Base64;

public class GenAIUtil
{
    private static final String ALM_ROLE_INSTRUCTOR = "in";

    public static Row getActionStatus(Context ctx, Id scoId, String actionType)
    {
        try
        {
            Rows actionResp = ActionDAL.getActionRow(ctx, scoId, actionType);
            return actionResp.getRow();
        }
        catch(Exception e)
        {
            // Any failure in the lookup, including a missing row, gives an empty row instead of an
            // exception, so callers must expect an empty row.
            return Row.emptyRow();
        }
    }

    public static boolean canEditRecording(String almRole) {
        // Calling equals on the constant makes a null role return false instead of throwing.
        return ALM_ROLE_INSTRUCTOR.equals(almRole);
    }

    public static boolean isCaptionOnCDN(Context ctx, Id scoId) throws Exception
    {
        long recVersion = ScoManager.getEffectiveRecordingVersion(ctx, scoId);
        boolean isLSCaptions = RecordingCaptionManager.isLSCaptions(ctx, scoId);
        boolean isManualCaptions = RecordingCaptionManager.isManualCaptions(ctx, scoId);
        // Captions count as on the CDN unless the effective version is 1 and LS or manual captions
        // exist; for example, version 1 with manual captions gives false, while any other version
        // gives true.
        return recVersion != 1 || !(isLSCaptions|| isManualCaptions);
    }

    /**
     * Checks if a given account feature flag is enabled.
     *
     * @param ctx                Context used to query the database.
     * @param id                 ID of the account or module.
     * @param fieldName          Name of the field to check.
     * @param clusterFlag        Cluster-level global flag for feature enablement.
     * @param defaultValue       Default value if no DB record is present.
     */
    public static boolean isAccountFlagEnabled(Context ctx, Id id, String fieldName, boolean clusterFlag,boolean defaultValue) throws Exception {
        // The cluster switch overrides any stored value, and when it is off no database read
        // happens.
        if (!clusterFlag) {
            return false;
        }
        try {
            Row row = ctx.fetch(new AclField(id, fieldName));
            // When a row exists its VALUE decides, whatever the default; the default applies only
            // when the fetch throws NoData.
            return row.getBoolean(AclField.VALUE);
        } catch (StatusException.NoData ignored) {
            return defaultValue;
        }
    }

    public static String buildSignedCasUrl(String casEndpoint, String basePath, long zoneId, long accountId, long scoId, String recordingSession, String connectReturnUrl, long recVersion, String captionFileName, boolean excludeName) throws Exception {
        // Only one trailing slash is removed before the base path is appended directly.
        if (casEndpoint.endsWith("/"))
            casEndpoint = casEndpoint.substring(0, casEndpoint.length()-1);

        StringBuilder url = new StringBuilder(casEndpoint);
        url.append(basePath);
        url.append(zoneId).append("/");
        url.append(accountId).append("/");
        url.append(scoId);

        url.append("?connect-return-url=").append(URLEncoder.encode(connectReturnUrl,"utf-8"));

        if(excludeName)
            url.append("&exclude=name");

        // A fresh 16-character param1 keys the HMAC of the recording session and is sent in the
        // URL as well, so the same session gives a different key on each call.
        String param1 = SecureHashUtil.getRandomString(16);
        String recordingSessionHash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(param1.getBytes("UTF-8")).hashString(recordingSession, Charset.forName("UTF-8")).asBytes());
        url.append("&key=").append(URLEncoder.encode(recordingSessionHash,"utf-8"));
        if(captionFileName!=null && !captionFileName.isEmpty())
        {
            url.append("&name=").append(URLEncoder.encode(captionFileName,"utf-8"));
        }
        url.append("&param1=").append(URLEncoder.encode(param1, "utf-8"));
        url.append("&recording-version=").append(recVersion);
        // The timestamp is in epoch seconds.
        url.append("&ts=").append(Instant.now().getEpochSecond());

        String canonicalString = url.toString();
        // The signature is an HMAC-SHA256, keyed with the shared secret, over the whole URL so
        // far, endpoint and path included, then Base64 and URL-encoded; changing any earlier
        // parameter, its order or its encoding changes the signature.
        String urlHash = Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());
        url.append("&sign=").append(URLEncoder.encode(urlHash,"utf-8"));
        return url.toString();
    }
}

package com.lanvadex.breeze.telephony;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.TeleUserProfile;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Telephony profiles of meetings and audio downloads handed to the telephony service hosts. */
public class TelephonyManager {
    private static final Logger logger = LogManager.getLogger(TelephonyManager.class);

    /**
     * Adds the profile (telephony-profile) and its fields (telephony-profile-fields) to resp, and
     * with list-provider-details its provider's fields (telephony-provider-fields).
     */
    public static void addProfileDetails(Context ctx, Id profileId, Id accountId, ActionRequest req, ActionResponse resp) throws Exception {
        Row profile = DAL.getProfileInfoById(ctx, profileId, accountId);
        resp.add("telephony-profile", profile);
        resp.add("telephony-profile-fields", "field", DAL.getProfileFields(ctx, String.valueOf(profileId.getDatabaseId())));
        if (req.contains("list-provider-details") && req.getBoolean("list-provider-details")) {
            resp.add("telephony-provider-fields", "field", DAL.getProviderFields(ctx, profile.getId(TeleUserProfile.PROVIDER_ID), null));
        }
    }

    /**
     * Asks a telephony service host (telephonyHost, or any active one when null) to fetch the
     * recording's audio files through the adaptor; the files arrive later for the sco.
     */
    public static void addPendingAudioDownload(String telephonyHost, Context ctx, Id scoId, String[] downloadURLs, String[] headers,
                                               String adaptorId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("sco-id", String.valueOf(scoId.getDatabaseId()));
        params.put("adaptor-id", adaptorId);
        params.put("download-url", downloadURLs);
        params.put("download-header", java.util.Arrays.stream(headers).map(h -> h == null ? "" : h).toArray(String[]::new));
        String host = TelephonyServiceManager.callTelephonyService(telephonyHost, ctx, "add-pending-audio-download", params);
        logger.info("Pending audio download of sco " + scoId.getDatabaseId() + " handed to telephony host " + host);
    }
}

/*
 * Queries the catalogue of social providers in PPS_IDP_SOCIAL_PROVIDER and the per-account,
 * per-event links in PPS_IDP_SOCIAL_PROVIDER_DETAILS. The list methods hand a Filter to
 * prepareStatement along with a base WHERE clause. The two event lookups add an EXISTS subquery
 * bound to -1: a provider counts for an event only if the account also has a link row for it with
 * EVENT_ID -1. Duplication copies one event's links to another in a single INSERT ... SELECT.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IDPSocialProviderDAL {

    private static final Logger logger = LogManager.getLogger(IDPSocialProviderDAL.class);

    public static Rows getAllSupportedSocialProviders(Context ctx, Filter filter) throws Exception {
        Statement ps;
        Rows rows;

        // The 1=1 condition matches every row, so with an empty filter all catalogue providers
        // come back.
        ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE 1=1 ", filter, false);
        rows = ps.getRows();

        return rows;
    }

    public static Row getSupportedSocialProvider(Context ctx, Id socialProviderId) throws Exception {
        Statement ps;
        Rows rows;

        ps = ctx
                .prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE SOCIAL_ID = ?", false);
        ps.setId(1, socialProviderId);
        rows = ps.getRows();

        // Returns the first row of the result for the given social id.
        return rows.getRow();
    }

    public static Rows getSupportedSocialProviderByScope(Context ctx, String scope) throws Exception {
        Statement ps;
        Rows rows;

        // Returns every catalogue provider whose SCOPE equals the given string, as the full Rows.
        ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_SOCIAL_PROVIDER WHERE SCOPE = ?", false);
        ps.setString(1, scope);
        rows = ps.getRows();

        rows.getRow();

        return rows;
    }

    public static Rows getAllSocialProviders(Context ctx, Filter filter, boolean showEventId) throws Exception {
        Statement ps;
        Rows rows;

        // showEventId adds ispd.EVENT_ID to the column list. The implicit join yields one row per
        // link, so a provider linked for three events appears three times.
        ps = ctx.prepareStatement("SELECT ispd.ACCOUNT_ID, " + (showEventId ? "ispd.EVENT_ID, " : "")
                + "isp.SOCIAL_ID, isp.NAME, isp.SCOPE " + "FROM PPS_IDP_SOCIAL_PROVIDER isp, "
                + "PPS_IDP_SOCIAL_PROVIDER_DETAILS ispd " + "WHERE ispd.SOCIAL_ID = isp.SOCIAL_ID ", filter, false);
        rows = ps.getRows();

        return rows;
    }

    public static Rows getAllSocialProvidersForAnEvent(Context ctx, Id accountId, Id eventId) throws Exception {
        Statement ps;
        Rows rows;

        // A provider is returned only if it is linked to the given event and the account also has
        // a link for it with EVENT_ID -1. Linked to event 7 alone, with no -1 row, it is left out.
        ps = ctx.prepareStatement(
                "SELECT social.* " + "FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS details "
                        + "JOIN PPS_IDP_SOCIAL_PROVIDER social ON social.SOCIAL_ID = details.SOCIAL_ID "
                        + "WHERE details.ACCOUNT_ID = ? AND details.EVENT_ID = ? " + "AND EXISTS ("
                        + "SELECT * FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS d " + "WHERE d.SOCIAL_ID = details.SOCIAL_ID "
                        + "AND d.ACCOUNT_ID = details.ACCOUNT_ID AND d.EVENT_ID = ?" + ")",
                false);
        ps.setId(1, accountId);
        ps.setId(2, eventId);
        // The third placeholder is the EXISTS subquery's event id, bound as a plain long rather
        // than an Id.
        ps.setLong(3, -1);

        rows = ps.getRows();

        return rows;
    }

    public static void duplicateSocialProvidersToAnEvent(Context ctx, Id accountId, Id sourceEventId, Id targetEventId)
            throws Exception {
        Statement ps;

        // Copies every source-event link into the target event in one statement. Links already on
        // the target are not checked, so running it twice inserts the same pairs again unless the
        // table forbids it. A source with no links inserts nothing.
        ps = ctx.prepareStatement(
                "INSERT INTO PPS_IDP_SOCIAL_PROVIDER_DETAILS (ACCOUNT_ID, SOCIAL_ID, EVENT_ID) "
                        + "SELECT ACCOUNT_ID, SOCIAL_ID, ? AS EVENT_ID "
                        + "FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS WHERE ACCOUNT_ID = ? AND EVENT_ID = ?",
                false);

        // The target id is placeholder 1 because it sits in the SELECT list, ahead of the WHERE
        // clause's account and source event.
        ps.setId(1, targetEventId);
        ps.setId(2, accountId);
        ps.setId(3, sourceEventId);

        ps.executeUpdates();
    }

    /**
     * Applies the same -1 EXISTS rule as the event list above, narrowed to one scope, and returns
     * the first matching row.
     */
    public static Row getSocialProvderForAnEvent(Context ctx, Id accountId, Id eventId, String socialScope) throws Exception {
        Statement ps;
        Rows rows;

        ps = ctx.prepareStatement(
                "SELECT social.* " + "FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS details "
                        + "JOIN PPS_IDP_SOCIAL_PROVIDER social ON social.SOCIAL_ID = details.SOCIAL_ID "
                        + "WHERE details.ACCOUNT_ID = ? AND details.EVENT_ID = ? AND social.SCOPE = ? " + "AND EXISTS ("
                        + "SELECT * FROM PPS_IDP_SOCIAL_PROVIDER_DETAILS d " + "WHERE d.SOCIAL_ID = details.SOCIAL_ID "
                        + "AND d.ACCOUNT_ID = details.ACCOUNT_ID AND d.EVENT_ID = ?" + ")",
                false);
        ps.setId(1, accountId);
        ps.setId(2, eventId);
        ps.setString(3, socialScope);
        ps.setLong(4, -1);

        rows = ps.getRows();

        return rows.getRow();
    }

    /**
     * Unlike the event lookups, no -1 link is required; it matches the exact account, provider and
     * event triple.
     */
    public static Rows getSocialProvider(Context ctx, Id accountId, Id socialId, Id eventId) throws Exception {
        Statement ps;
        Rows rows;

        ps = ctx.prepareStatement(
                "SELECT isp.SOCIAL_ID, isp.NAME, isp.SCOPE " + "FROM PPS_IDP_SOCIAL_PROVIDER isp, "
                        + "PPS_IDP_SOCIAL_PROVIDER_DETAILS ispd "
                        + "WHERE ispd.SOCIAL_ID = isp.SOCIAL_ID AND ispd.ACCOUNT_ID = ? AND ispd.SOCIAL_ID = ? AND ispd.EVENT_ID = ?",
                false);

        ps.setId(1, accountId);
        ps.setId(2, socialId);
        ps.setId(3, eventId);

        rows = ps.getRows();

        rows.getRow();

        return rows;
    }

}

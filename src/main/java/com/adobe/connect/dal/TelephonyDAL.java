package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclTeleProvider;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TelephonyDAL handles data access for telephony providers and profiles.
 * It queries the database via an Airspeed Statement and hands back the
 * Airspeed Row/Rows result.
 */
public class TelephonyDAL
{
    /**
     * Used only by checkIndefiniteAudioDownload.
     */
    private final static Logger logger = LogManager.getLogger(TelephonyDAL.class);

    /**
     * Disable Profile by Profile Id
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id (tele_provider.tele_user_profile.profile_id)
     * @throws Exception
     */
    public static void disableProfileByProfileId( Context ctx, String profileId )
            throws Exception
    {
        // Soft delete with no DISABLED IS NULL guard, so calling it again moves the timestamp
        // forward.
        Statement ps = ctx
                .prepareStatement( "UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP WHERE PROFILE_ID=?" );

        int index = 1;
        ps.setString( index++, profileId );
        ps.executeUpdate();
    }

    /**
     * Profile fields by Profile Id
     * 
     * @param ctx NestaCTX being used
     * @param profileId ProfileId
     * @returns Airspeed rows with AclFields (FieldId, Value)
     * @throws Exception
     */
    public static Rows getProfileFields( Context ctx, String profileId )
            throws Exception
    {
        // Profile field values are stored in PPS_ACL_FIELDS under the profile id used as ACL_ID.
        Statement ps = ctx
                .prepareStatement( " SELECT FIELD_ID, VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? ",
                        false );
        int index = 1;
        ps.setString( index++, profileId );

        return ps.getRows();
    }

    /**
     * getProfileInfoById
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id
     * @param aclId AclId is hosting account.
     * @returns Airspeed Row (profile_id,provider_id,adaptor_id,provider_name,
     *          profile_status, profile_name, hide_toll_free)
     * @throws Exception
     */
    public static Row getProfileInfoById( Context ctx, Id profileId, Id aclId )
            throws Exception
    {
        // PROVIDER_STATUS reads 'disabled' if either the global provider or this account's
        // association is disabled. No row comes back when the provider is not associated with
        // aclId or the profile is disabled. T.DISABLED is not tested here.
        Statement ps = ctx
                .prepareStatement( " SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME AS PROVIDER_NAME, T.CLASS_NAME, T.INFO_URL, "
                        + " P.PROFILE_STATUS, P.PROFILE_NAME, P.HIDE_TOLL_FREE, T.PROVIDER_TYPE, "
                        + " (CASE "
                        + "             WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled' "
                        + "             WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled' "
                        + "             ELSE 'enabled' END) AS PROVIDER_STATUS "
                        + " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A "
                        + " WHERE P.PROFILE_ID = ? "
                        + " AND P.PROVIDER_ID = T.PROVIDER_ID AND T.PROVIDER_ID = A.PROVIDER_ID  "
                        + "   AND A.ACL_ID = ? AND P.DISABLED IS NULL ",
                        false );
        int index = 1;
        ps.setId( index++, profileId );
        ps.setId( index++, aclId );
        return ps.getRow();
    }

    /**
     * getMatchingProfile (Returns a matching profile)
     * 
     * @param ctx NestaCTX being used
     * @param scoId to use to fetch data
     * @param principalId Principal's acl_id
     * @param requiredFieldIds field Ids whose values must match
     * @returns Airspeed with ProfileId
     * @throws Exception
     */
    public static Row getMatchingProfile( Context ctx, Id scoId, Id principalId,
            List< Long > requiredFieldIds ) throws Exception
    {
        //Does a similar profile for this SCO exist for the principal?
        StringBuilder findStatementString = new StringBuilder(
                " SELECT TOP 1 P.PROFILE_ID FROM PPS_TELE_USER_PROFILES P "
                        + " WHERE P.PRINCIPAL_ID = ? "
                        + "  AND ? = (SELECT DISTINCT COUNT(*) FROM PPS_ACL_FIELDS A1, PPS_ACL_FIELDS A2 "
                        + "          WHERE A1.ACL_ID = P.PROFILE_ID AND A2.ACL_ID = ? AND A1.FIELD_ID = A2.FIELD_ID "
                        + "          AND A1.VALUE = A2.VALUE AND A1.FIELD_ID IN ( " );
        for( int i = 0; i < requiredFieldIds.size(); i++ )
        {
            findStatementString.append( "?, " );
        }
        //Remove the trailing comma
        findStatementString.delete( findStatementString.length() - 2,
                findStatementString.length() );
        findStatementString.append( " )) " );
        Statement findStatement = ctx.prepareStatement( findStatementString
                .toString() );
        // Binding order must follow the placeholders: principal, required count, SCO id, then one
        // placeholder per field id in list order.
        int index = 1;
        findStatement.setId( index++, principalId );
        findStatement.setLong( index++, requiredFieldIds.size() );
        findStatement.setId( index++, scoId );
        for( long fieldId : requiredFieldIds )
        {
            findStatement.setLong( index++, fieldId );
        }
        return findStatement.getRow();
    }

    /**
     * getProfileListByPrincipalID
     * 
     * @param ctx NestaCTX being used
     * @param principalId principal acl_id
     * @param profileStatus enabled or disabled
     * @param filter Airspeed Filter (sort/filter)
     * @returns Rows
     * @throws Exception
     */
    public static Rows getProfileListByPrincipalID( Context ctx,
            String principalId, String profileStatus, Filter filter )
            throws Exception
    {
        // Maps TeleUserProfile status names to the stored codes. Other strings pass unchanged into
        // P.PROFILE_STATUS = ?, and null drops the status filter.
        if( TeleUserProfile.STATUS_ENABLED.equals( profileStatus ) )
        {
            profileStatus = "E";
        }
        if( TeleUserProfile.STATUS_DISABLED.equals( profileStatus ) )
        {
            profileStatus = "D";
        }

        // The inner query is wrapped as table t, ending in WHERE 1=1, and the filter is passed
        // with it.
        Statement ps = ctx
                .prepareStatement( "SELECT * FROM"
                        + "(SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME FROM  "
                        + "PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T WHERE P.PRINCIPAL_ID = ? "
                        + " AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL "
                        + ( profileStatus != null ? " AND P.PROFILE_STATUS = ? "
                                : "" ) + ") t WHERE 1=1",
                        filter, false );
        int index = 1;
        ps.setString( index++, principalId );
        // Bound only when the status clause was included, so the placeholder count matches the
        // SQL.
        if( profileStatus != null )
        {
            ps.setString( index++, profileStatus );
        }
        return ps.getRows();
    }

    /**
     * getProviderByAdaptorIdAndName
     * 
     * @param ctx NestaCTX being used
     * @param adaptorId Adaptor Id
     * @param providerName Provider Name
     * @returns Airspeed Row of Tele_Provider fields
     * @throws Exception
     */
    public static Row getProviderByAdaptorIdAndName( Context ctx,
            String adaptorId, String providerName ) throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " SELECT PROVIDER_ID, CLASS_NAME, ADAPTOR_ID, INFO_URL, NAME, PROVIDER_TYPE, PROVIDER_STATUS "
                        + " FROM PPS_TELE_PROVIDERS "
                        + " WHERE ADAPTOR_ID = ? AND NAME = ? AND DISABLED IS NULL ",
                        false );
        int index = 1;
        ps.setString( index++, adaptorId );
        ps.setString( index++, providerName );
        return ps.getRows().getRow();
    }

    /**
     * getProviderByProfileId
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id (profile_id)
     * @returns Airspeed Row with (profile_id, provider_id, adaptor_id,
     *          provider_name, profile_status, profile_name)
     * @throws Exception
     */
    public static Row getProviderByProfileId( Context ctx, String profileId )
            throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME "
                        + " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T "
                        + " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL ",
                        false );
        int index = 1;
        ps.setString( index++, profileId );
        return ps.getRow();
    }

    public static Rows getProviderFields( Context ctx, Id providerId,
            Filter filter ) throws Exception
    {
        Statement ps = null;
        // Both statements select the same columns, with FIELD_ID returned twice, once as FIELD.
        // Only with a filter is the query wrapped as table t.
        if( filter != null )
        {
            ps = ctx
                    .prepareStatement( "SELECT * FROM "
                            + "( SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED, "
                            + " USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS "
                            + " WHERE PROVIDER_ID = ? AND DISABLED IS NULL ) t WHERE 1=1",
                            filter, false );
        } else
        {
            ps = ctx
                    .prepareStatement( " SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED, "
                            + " USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS "
                            + " WHERE PROVIDER_ID = ? AND DISABLED IS NULL ",
                            false );
        }
        int index = 1;
        ps.setId( index++, providerId );
        return ps.getRows();
    }

    /**
     * Get Tele Provider Info
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @param aclId Acl Id of the provider association
     * @returns Airspeed Row with tele_provider information (provider_id,
     *          class_name, adaptor_id, provider_name,info_url,provider_type,
     *          token_length,token_prefix,token_postfix,max_sub_confs,
     *          max_users_per_sub_conf, use_provider_uv, use_backup_provider,
     *          provider_status, remote_recording)
     * @throws Exception
     */
    public static Row getProviderInfo( Context ctx, Id providerId, Id aclId )
            throws Exception
    {
        // Same status rule: a disabled global or account row yields 'disabled'. Providers with
        // DISABLED set are excluded, and no association for aclId means no row.
        Statement ps = ctx
                .prepareStatement( " SELECT "
                        + " T.PROVIDER_ID, T.CLASS_NAME, T.ADAPTOR_ID, T.NAME, T.INFO_URL, T.PROVIDER_TYPE, "
                        + " T.TOKEN_LENGTH, T.TOKEN_PREFIX, T.TOKEN_POSTFIX, "
                        + " T.MAX_SUB_CONFS, T.MAX_USERS_PER_SUB_CONF,"
                        + " T.USE_PROVIDER_UV, T.USE_BACKUP_PROVIDER, "
                        + " (CASE WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled' "
                        + "       WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled' "
                        + "       ELSE 'enabled' END) "
                        + " AS PROVIDER_STATUS, A.REMOTE_RECORDING "
                        + " FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A"
                        + " WHERE  T.PROVIDER_ID = ? AND T.PROVIDER_ID = A.PROVIDER_ID "
                        + " AND A.ACL_ID = ?" + " AND T.DISABLED IS NULL ",
                        false );
        int index = 1;
        ps.setId( index++, providerId );
        ps.setId( index++, aclId );
        return ps.getRow();
    }

    /**
     * getProviderMessages
     * 
     * @param ctx NestaCTX being used
     * @param providerId tele_provider.provider_id
     * @returns Airspeed Rows of PPS_TELE_PROVIDER_MESSAGE (message_code,
     *          lang_id_code,message_text)
     * @throws Exception
     */
    public static Rows getProviderMessages( Context ctx, Long providerId )
            throws Exception
    {

        // Rows come ordered by language code, then message code.
        Statement ps = ctx
                .prepareStatement( "SELECT message_code, lang_id_code, message_text FROM "
                        + "PPS_TELE_PROVIDER_MESSAGES "
                        + "WHERE provider_id = ? " + "ORDER BY lang_id_code, "
                        + "message_code", false );

        int index = 1;
        ps.setLong( index++, providerId );
        return ps.getRows();
    }

    /**
     * getProvidersByAcl
     * 
     * @param ctx NestaCTX being used
     * @param aclId either an account ID (e.g. to select all providers for an
     *            account) or default id to select all
     *            providers that can be configured by anyone
     * @param filter Airspeed filter with order or sort
     * @param localize localizes the data
     * @returns Airspeed Rows
     * @throws Exception
     */
    public static Rows getProvidersByAcl( Context ctx, String aclId,
            Filter filter, boolean localize ) throws Exception
    {
        return getProvidersByAclStatusAndAdaptorId( ctx, aclId, null, null,
                filter, localize );
    }

    /**
     * getProvidersByAclAndAdaptorId
     * 
     * @param ctx NestaCTX being used
     * @param aclId either an account ID (e.g. to select all providers for an
     *            account) or default id to select all
     *            providers that can be configured by anyone
     * @param adaptorId used to get providers with a specific adaptor
     * @param filter Airspeed filter with order or sort
     * @returns Airspeed Rows
     * @throws Exception
     */
    public static Rows getProvidersByAclAndAdaptorId( Context ctx, String aclId,
            String adaptorId, Filter filter, boolean localize )
            throws Exception
    {
        return getProvidersByAclStatusAndAdaptorId( ctx, aclId, null, adaptorId,
                filter, localize );
    }

    /**
     * getProvidersByAclStatus
     * 
     * @param ctx NestaCTX being used
     * @param aclId either an account ID (e.g. to select all providers for an
     *            account) or default id to select all
     *            providers that can be configured by anyone
     * @param providerStatus enabled or disabled (get only providers with this
     *            status)
     * @param filter Airspeed filter with order or sort
     * @returns Airspeed Rows (provider_id, acl_id, class_name, adaptor_id,
     *          info_url, provider_name, provider_type, provider_status)
     * @throws Exception
     */
    public static Rows getProvidersByAclAndStatus( Context ctx, String aclId,
            String providerStatus, Filter filter, boolean localize )
            throws Exception
    {
        return getProvidersByAclStatusAndAdaptorId( ctx, aclId, providerStatus,
                null, filter, localize );
    }

    /**
     * getProvidersByAclStatusAndAdaptor
     * 
     * @param ctx NestaCTX being used
     * @param aclId either an account ID (e.g. to select all providers for an
     *            account) or default id to select all
     *            providers that can be configured by anyone
     * @param providerStatus enabled or disabled (get only providers with this
     *            status)
     * @param adaptorId used to get providers with a specific adaptor
     * @param filter Airspeed filter with order or sort
     * @returns Airspeed Rows (provider_id, acl_id, class_name, adaptor_id,
     *          info_url, provider_name, provider_type, provider_status)
     * @throws Exception
     */
    public static Rows getProvidersByAclStatusAndAdaptorId( Context ctx,
            String aclId, String providerStatus, String adaptorId,
            Filter filter, boolean localize ) throws Exception
    {
        // Only the two AclTeleProvider status names are mapped to 'E' or 'D'. Any other string
        // passes through unchanged, and null adds no status filter at all.
        if( AclTeleProvider.STATUS_ENABLED.equals( providerStatus ) )
        {
            providerStatus = "E";
        }
        if( AclTeleProvider.STATUS_DISABLED.equals( providerStatus ) )
        {
            providerStatus = "D";
        }

        Statement ps = ctx
                .prepareStatement(
                        "SELECT * FROM( SELECT T.PROVIDER_ID, A.ACL_ID, T.CLASS_NAME, T.ADAPTOR_ID, "
                                + " T.INFO_URL, T.NAME, T.PROVIDER_TYPE, "
                                + " (CASE                                       "
                                + " WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled'                                        "
                                + " WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled'                                        "
                                + " ELSE 'enabled' END) AS PROVIDER_STATUS "
                                + " FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A"
                                + " WHERE T.PROVIDER_ID = A.PROVIDER_ID AND A.ACL_ID = ? "
                                + " AND T.DISABLED IS NULL "
                                + // Don't return if disabled.
                                ( providerStatus != null ? ( "E"
                                        .equals( providerStatus ) ? " AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' "
                                                : " AND ( A.PROVIDER_STATUS = 'D' OR T.PROVIDER_STATUS = 'D' ) "
                                )
                                        : "" )
                                + ( adaptorId != null ? " AND T.ADAPTOR_ID = ? "
                                        : "" ) + ") t WHERE 1=1",
                        filter, false );

        int index = 1;
        ps.setString( index++, aclId );
        // adaptorId is bound only when its clause was added. aclId is always placeholder 1.
        if( adaptorId != null )
        {
            ps.setString( index++, adaptorId );
        }
        // When localize is false the rows are read through getUnlocalizedRows.
        if( !localize )
        {
            return ps.getUnlocalizedRows();
        }
        return ps.getRows();
    }

    /**
     * getScosFromProfileId
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id to use
     * @returns Airspeed Rows (acl_id, account_id)
     * @throws Exception
     */
    public static Rows getScosFromProfileId( Context ctx, String profileId )
            throws Exception
    {
        // Field 204 is fixed here. Only meeting SCOs whose field 204 value equals the profile id
        // are returned.
        Statement ps = ctx
                .prepareStatement( "SELECT a.acl_id, s.account_id FROM "
                        + "pps_acl_fields a, pps_scos s WHERE a.field_id = 204"
                        + " AND "
                        + "    a.value = ? AND "
                        + "    a.acl_id = s.sco_id AND "
                        + "    s.type = ? ", false );
        ps.setString( 1, profileId );
        ps.setLong( 2, Sco.TYPE_MEETING );
        return ps.getRows();
    }

    /**
     * getScosFromProfileId
     * 
     * @param ctx NestaCTX being used
     * @param fieldId Field Id to Use
     * @param profileId Profile Id to use
     * @returns Airspeed Rows (acl_id, account_id)
     * @throws Exception
     */
    public static Rows getScosFromProfileId( Context ctx, Id fieldId,
            String profileId ) throws Exception
    {
        // Unlike the overload above, the field is a parameter and only meetings with an active
        // host row in status 'A' qualify.
        Statement ps = ctx
                .prepareStatement(
                        "SELECT a.acl_id, s.account_id FROM "
                                + "pps_acl_fields a, pps_scos s, pps_sco_active_hosts ah WHERE a.field_id = ? AND "
                                + "    a.value = ? AND "
                                + "    a.acl_id = s.sco_id AND "
                                + "    s.sco_id = ah.sco_id AND "
                                + "    ah.status = 'A' AND "
                                + "    s.type = ?", false );
        ps.setId( 1, fieldId );
        ps.setString( 2, profileId );
        ps.setLong( 3, Sco.TYPE_MEETING );
        return ps.getRows();
    }

    /**
     * isActiveProfile (Get Profile if enabled, provider enabled and viewable by
     * user)
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profileid
     * @param aclId (user acl)
     * @returns boolean
     * @throws Exception
     */
    public static boolean isActiveProfile( Context ctx, String profileId,
            String aclId ) throws Exception
    {
        // A profile is active only when the profile, the global provider and an account
        // association are all enabled and not disabled. The association may belong to the
        // profile's owner or to the given aclId.
        String selectStatementText = "SELECT P.PROFILE_ID  "
                + " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A  "
                + " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID  "
                + " AND P.PROVIDER_ID = A.PROVIDER_ID "
                + " AND P.DISABLED IS NULL  "
                + " AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E'  "
                + " AND A.ACL_ID IN (P.PRINCIPAL_ID, ?) AND T.DISABLED IS NULL ";

        // The query is wrapped as an EXISTS test. Its single boolean comes back in the column
        // named by the lower-cased EXISTS result type.
        String countQueryText = ctx.getUtilityQueries().wrapWithExists(
                selectStatementText );
        Statement ps = ctx.prepareStatement( countQueryText, false );
        int index = 1;
        ps.setString( index++, profileId );
        ps.setString( index++, aclId );
        boolean result = ps.getRow().getBoolean(
                DBRows.ResultType.EXISTS.toString().toLowerCase() );
        return result;
    }

    /**
     * getActiveProfileCount (Counts Profiles, provider and status enabled; and
     * not disabled)
     * 
     * @param ctx NestaCTX being used
     * @param accountId account_id to use
     * @returns Count of active profiles
     * @throws Exception
     */
    public static long getActiveProfileCount( Context ctx, Id accountId )
            throws Exception
    {
        // Only the profile's own status and the global provider state are tested. Account-level
        // association status is ignored, so profiles under an account-disabled provider are still
        // counted.
        String countQueryText = "SELECT count(*) as count FROM "
                + "PPS_TELE_USER_PROFILES P "
                + "JOIN PPS_TELE_PROVIDERS T ON P.PROVIDER_ID = T.PROVIDER_ID "
                + "JOIN PPS_PRINCIPALS U ON P.PRINCIPAL_ID = U.PRINCIPAL_ID "
                + "WHERE P.DISABLED IS NULL "
                + "  AND U.ACCOUNT_ID = ? "
                + "  AND T.DISABLED IS NULL "
                + "  AND P.PROFILE_STATUS = 'E' "
                + "  AND T.PROVIDER_STATUS = 'E' ";

        Statement ps = ctx.prepareStatement( countQueryText );
        int index = 1;
        ps.setId( index++, accountId );
        long result = ps.getRow().getLong( "count" );
        return result;
    }

    /**
     * removeMeetingAssociationOfProfileByProviderAndAccountId (Removes any
     * meetings that have the profile associated with it)
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @param accountId account Id
     * @throws Exception
     */
    public static void removeMeetingAssociationOfProfileByProviderAndAccountId(
            Context ctx, Id providerId, Id accountId ) throws Exception
    {
        // VALUE is text, so profile ids are converted to nvarchar(512) for the comparison. Unlike
        // the by-provider variant, profiles with DISABLED set are matched too, as long as they
        // roll up to the account.
        Statement ps = ctx
                .prepareStatement(
                        " DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204"
                                + " AND VALUE IN "
                                + " (SELECT CONVERT(nvarchar(512), PROFILE_ID) "
                                + "FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R "
                                + " WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? ) " );
        int index = 1;
        ps.setId( index++, providerId );
        ps.setId( index++, accountId );
        ps.executeUpdates();
    }

    /**
     * setStatusOfProfilesByProviderAndAccountId (Updates profile status)
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @param accountId account Id
     * @param profileStatus profile status
     * @throws Exception
     */
    public static void setStatusOfProfilesByProviderAndAccountId( Context ctx,
            Id providerId, Id accountId, String profileStatus )
            throws Exception
    {
        // Status names become 'E' or 'D'. An unrecognised string is written as it is into
        // PROFILE_STATUS.
        if( TeleUserProfile.STATUS_ENABLED.equals( profileStatus ) )
        {
            profileStatus = "E";
        }
        if( TeleUserProfile.STATUS_DISABLED.equals( profileStatus ) )
        {
            profileStatus = "D";
        }
        // Scope is the provider's live profiles whose ACL rollup has the account as parent.
        Statement ps = ctx
                .prepareStatement(
                        " UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? "
                                + " WHERE PROFILE_ID IN "
                                + " (SELECT PROFILE_ID FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R "
                                + " WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? AND P.DISABLED IS NULL ) ",
                        false );
        int index = 1;
        ps.setString( index++, profileStatus );
        ps.setId( index++, providerId );
        ps.setId( index++, accountId );
        ps.executeUpdates();
    }

    /**
     * deleteProfilesOfProvider (Updates tele_user_profiles disabled and sets to
     * current timestamp)
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @throws Exception
     */
    public static void deleteProfilesOfProvider( Context ctx, Id providerId )
            throws Exception
    {
        // This is a soft delete. DISABLED IS NULL keeps the timestamps of profiles disabled
        // earlier.
        Statement ps = ctx
                .prepareStatement( " UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP "
                        + "WHERE PROVIDER_ID=? AND DISABLED IS NULL " );
        int index = 1;
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * TeleProvider Delete by Provider Id (Updates tele-provider disabled and
     * sets to current timestamp)
     * 
     * @param ctx NestaCTX being used
     * @param providerId provider id
     * @throws Exception
     */
    public static void deleteProvider( Context ctx, Id providerId )
            throws Exception
    {
        // Soft delete only. Profiles, fields, numbers and messages of the provider are left
        // untouched here.
        Statement ps = ctx
                .prepareStatement( "UPDATE PPS_TELE_PROVIDERS SET DISABLED=CURRENT_TIMESTAMP WHERE PROVIDER_ID=?" );
        int index = 1;
        ps.setId( index++, providerId );
        ps.executeUpdate();

    }

    /**
     * deleteProviderConferenceNumbers by Provider Id
     * 
     * @param ctx NestaCTX being used
     * @param providerId provider id
     * @throws Exception
     */
    public static void deleteProviderConferenceNumbers( Context ctx,
            Id providerId ) throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " DELETE FROM PPS_TELE_PROVIDER_CONF_NUMBERS  "
                        + "WHERE PROVIDER_ID = ? ", false );
        int index = 1;
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * deleteProviderMessages by Provider Id
     * 
     * @param ctx NestaCTX being used
     * @param providerId provider id
     * @throws Exception
     */
    public static void deleteProviderMessages( Context ctx, Id providerId )
            throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " DELETE FROM PPS_TELE_PROVIDER_MESSAGES  WHERE PROVIDER_ID = ? ",
                        false );
        int index = 1;
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * deleteProfileConference numbers by Profile Id
     * 
     * @param ctx NestaCTX being used
     * @param profileId profile_id in tele_profile_conf_numbers
     * @throws Exception
     */
    public static void deleteProfileConferenceNumbers( Context ctx,
            Id profileId ) throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " DELETE FROM PPS_TELE_PROFILE_CONF_NUMBERS  "
                        + "WHERE PROFILE_ID = ? ", false );
        int index = 1;
        ps.setId( index++, profileId );
        ps.executeUpdates();
    }

    /**
     * deleteLegacyConferenceNumberFields by Profile Id
     * 
     * @param ctx NestaCTX being used
     * @param profileId profile whose legacy conference number acl fields are
     *            removed
     * @throws Exception
     */
    public static void deleteLegacyConferenceNumberFields( Context ctx,
            Id profileId ) throws Exception
    {
        // profileId is bound twice: once as the acl_id whose fields are deleted, and once to find
        // that profile's provider. Only fields of that provider whose names match the two literal
        // patterns are removed. '%' sits inside the braces, so any name starting with the prefix
        // and ending in '}' matches.
        Statement ps = ctx
                .prepareStatement( "DELETE FROM pps_acl_fields WHERE "
                        + "acl_id=? AND "
                        + "field_id in (SELECT pps_tele_provider_fields.field_id  "
                        + "FROM pps_tele_provider_fields, pps_tele_user_profiles  "
                        + "WHERE pps_tele_user_profiles.profile_id = ?  "
                        + "AND pps_tele_user_profiles.provider_id = pps_tele_provider_fields.provider_id "
                        + "AND (pps_tele_provider_fields.name LIKE '{x-tel-premiere-emea-conference-number%}' "
                        + "\t   OR pps_tele_provider_fields.name IN ('{x-tel-intercall-conference-number}')))" );
        int index = 1;
        ps.setId( index++, profileId );
        ps.setId( index++, profileId );

        ps.executeUpdates();
    }

    /**
     * deleteProviderDialInInfoFields by Provider Id
     * 
     * @param ctx NestaCTX being used
     * @param providerId provider id
     * @throws Exception
     */
    public static void deleteProviderDialInInfoFields( Context ctx,
            Id providerId ) throws Exception
    {
        Statement ps = ctx
                .prepareStatement( "DELETE FROM "
                        + "PPS_TELE_PROVIDER_DIAL_IN_INFO WHERE " + "PROVIDER_ID=?",
                        false );
        int index = 1;
        ps.setId( index++, providerId );

        ps.executeUpdates();
    }

    /**
     * deleteProviderFieldByID (Updates PPS_TELE_PROVIDER_FIELDS disabled by
     * Provider Id and Field Id and sets to current timestamp)
     * 
     * @param ctx NestaCTX being used
     * @param fieldId Field Id
     * @param providerId Provider Id between PPS_TELE_PROVIDER_FIELDS,
     *            PPS_TELE_PROVIDERS
     * @throws Exception
     */
    public static void deleteProviderFieldByID( Context ctx, String fieldId,
            Id providerId ) throws Exception
    {
        // Unlike deleteProviderFields, rows that are already disabled are stamped again.
        Statement ps = ctx
                .prepareStatement( " UPDATE PPS_TELE_PROVIDER_FIELDS "
                        + " SET DISABLED = CURRENT_TIMESTAMP " + " WHERE FIELD_ID=? "
                        + " AND PROVIDER_ID = ? " );
        int index = 1;
        ps.setString( index++, fieldId );
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * deleteProviderFields (Updates PPS_TELE_PROVIDER_FIELDS disabled using
     * Provider Id and field X-tel field name)
     * 
     * @param ctx NestaCTX being used
     * @param fieldId (X-tel field name), or null for all fields
     * @param providerId Provider Id between PPS_TELE_PROVIDER_FIELDS,
     *            PPS_TELE_PROVIDERS
     * @param isXMLConfigured only fields with this IS_XML_CONFIGURED value
     * @throws Exception
     */
    public static void deleteProviderFields( Context ctx, String fieldId,
            Id providerId, boolean isXMLConfigured ) throws Exception
    {
        Statement ps = ctx
                .prepareStatement( " UPDATE PPS_TELE_PROVIDER_FIELDS "
                        + " SET DISABLED = CURRENT_TIMESTAMP "
                        + " WHERE "
                        + ( fieldId != null ? " FIELD_ID IN ( SELECT FIELD_ID FROM PPS_FIELD_NAMES "
                                + "WHERE XML_NAME = ? ) AND "
                                : "" )
                        + " PROVIDER_ID = ? AND IS_XML_CONFIGURED = ? " +
                        " AND DISABLED IS NULL " );
        int index = 1;
        // The placeholder count changes with fieldId, so it is bound only when the clause above
        // was added.
        if( fieldId != null )
        {
            ps.setString( index++, fieldId );
        }
        ps.setId( index++, providerId );
        ps.setBoolean( index++, isXMLConfigured );
        ps.executeUpdates();
    }

    /**
     * deleteTelephonyTokenByTranscriptId by Transcript Id
     * 
     * @param ctx NestaCTX being used
     * @param transId - parameter to use in mass update
     * @throws Exception
     */
    public static void deleteTelephonyTokenByTranscriptId( Context ctx,
            Id transId ) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM PPS_TELEPHONY_TOKENS WHERE TRANSCRIPT_ID = ?",
                false );
        ps.setId( 1, transId );
        ps.executeUpdates();
    }

    /**
     * Get dial in numbers by Provider Id
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id which maps to PPS_TELE_PROVIDER_CONF_NUMBERS
     * @returns Airspeed Rows (*,null as number_type, 0 as toll_free, 0 as
     *          list_order, loccode)
     * @throws Exception
     */
    public static Rows getDialInNumbers( Context ctx, Id providerId )
            throws Exception
    {
        // The constant NUMBER_TYPE, TOLL_FREE and LIST_ORDER columns pad provider rows with the
        // column names the profile table is queried by. LOCCODE is LOCATION with all braces
        // removed, e.g. "{x}" gives "x".
        Statement ps = ctx
                .prepareStatement( " SELECT *,NULL AS NUMBER_TYPE, 0 AS TOLL_FREE, "
                        + "0 AS LIST_ORDER, "
                        + "REPLACE(REPLACE(LOCATION, '{', ''), '}', '') as LOCCODE "
                        + "FROM PPS_TELE_PROVIDER_CONF_NUMBERS "
                        + "WHERE PROVIDER_ID = ? " );
        int index = 1;
        ps.setId( index++, providerId );
        return ps.getRows();
    }

    /**
     * Get ProfileDialInNumbers by Profile Id
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id which maps to
     *            PPS_TELE_PROFILE_CONF_NUMBERS
     * @returns Airspeed Rows (*, loccode)
     * @throws Exception
     */
    public static Rows getProfileDialInNumbers( Context ctx, Id profileId )
            throws Exception
    {
        return getProfileDialInNumbers( ctx, profileId, false );
    }

    /**
     * Get ProfileDialInNumbers by Profile Id, optionally without toll free
     * numbers
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id which maps to
     *            PPS_TELE_PROFILE_CONF_NUMBERS
     * @param excludeTollFree - leaves out toll free numbers
     * @returns Airspeed Rows (*, loccode)
     * @throws Exception
     */
    public static Rows getProfileDialInNumbers( Context ctx, Id profileId,
            Boolean excludeTollFree ) throws Exception
    {
        String szStatement = "SELECT *,REPLACE(REPLACE(LOCATION, '{', ''), '}', '') AS LOCCODE FROM PPS_TELE_PROFILE_CONF_NUMBERS WHERE PROFILE_ID = ? ";
        // excludeTollFree is a boxed Boolean, so a null value throws NullPointerException when it
        // is unboxed here. The two-argument overload always passes false.
        if( excludeTollFree )
        {
            szStatement += " and TOLL_FREE=0 ";
        }
        // Numbers with no LIST_ORDER sort after ordered ones. For orders 2, NULL and 1 the result
        // is 1, 2, then the NULL row as 9999. A stored order of 9999 or more ties with or follows
        // unset rows, and ties come back in no set order.
        szStatement += " ORDER BY ISNULL(LIST_ORDER, 9999)";

        Statement ps = ctx.prepareStatement( szStatement );
        int index = 1;
        ps.setId( index++, profileId );
        return ps.getRows();
    }

    /**
     * Clears every order for the profile. Numbers that setConfNumberListOrder does not set again
     * then sort last in getProfileDialInNumbers.
     */
    public static void resetConfNumberListOrder( Context ctx, Id profileId )
            throws Exception
    {
        Statement ps = ctx
                .prepareStatement( "update PPS_TELE_PROFILE_CONF_NUMBERS set LIST_ORDER=NULL where PROFILE_ID=?",
                        false );
        int index = 1;
        ps.setId( index++, profileId );
        ps.executeUpdates();
    }

    /**
     * Only the row matching profile, number and location is updated. If none matches, nothing
     * changes and no error follows. The binding order differs from the parameter order: location
     * is bound last.
     */
    public static void setConfNumberListOrder( Context ctx, Id profileId,
            String location, String confNumber, int nListOrder )
            throws Exception
    {
        Statement ps = ctx
                .prepareStatement(
                        "update PPS_TELE_PROFILE_CONF_NUMBERS set LIST_ORDER=? where PROFILE_ID=? and CONF_NUMBER=? and LOCATION=?",
                        false );
        int index = 1;
        ps.setLong( index++, nListOrder );
        ps.setId( index++, profileId );
        ps.setString( index++, confNumber );
        ps.setString( index++, location );
        ps.executeUpdate();
    }

    public static void copyTelephonyNumbersFromProvider( Context ctx,
            Id profileId, Id providerId ) throws Exception
    {
        // Delete from
        // PPS_TELE_PROFILE_CONF_NUMBERS
        Statement stmtDeleteNumbers = ctx
                .prepareStatement( "DELETE FROM PPS_TELE_PROFILE_CONF_NUMBERS "
                        + "WHERE (PROFILE_ID = ?)", false );
        stmtDeleteNumbers.setId( 1, profileId );
        stmtDeleteNumbers.executeUpdates();

        // Only LOCATION and CONF_NUMBER are copied. LIST_ORDER and TOLL_FREE take the table's
        // defaults, so any custom ordering is lost.
        Statement ps = ctx
                .prepareStatement(
                        "INSERT INTO PPS_TELE_PROFILE_CONF_NUMBERS "
                                + "(PROFILE_ID, LOCATION, CONF_NUMBER) "
                                + "SELECT ? AS Expr1, LOCATION, CONF_NUMBER "
                                + "FROM PPS_TELE_PROVIDER_CONF_NUMBERS "
                                + "WHERE (PROVIDER_ID = ?)", false );
        ps.setId( 1, profileId );
        ps.setId( 2, providerId );
        ps.executeUpdates();
    }

    /**
     * Get Sequence By Provider Id
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @returns Airspeed Rows (provider_id, sequence_number, field,
     *          name, value, step_type)
     * @throws Exception
     */
    public static Rows getSequenceByProviderId( Context ctx, Id providerId )
            throws Exception
    {
        Statement ps = ctx
                .prepareStatement( "SELECT PROVIDER_ID, SEQUENCE_NUMBER, FIELD_ID AS FIELD, NAME, VALUE, STEP_TYPE "
                        + "FROM PPS_TELE_PROVIDER_DIAL_IN_INFO "
                        + "WHERE PROVIDER_ID = ?", false );
        int index = 1;
        ps.setId( index++, providerId );
        return ps.getRows();
    }

    /**
     * removeMeetingAssociationOfProfileByProfileID (removes meetings with that
     * Profile)
     * 
     * @param ctx NestaCTX being used
     * @param profileId Profile Id
     * @throws Exception
     */
    public static void removeMeetingAssociationOfProfileByProfileID(
            Context ctx, Id profileId ) throws Exception
    {
        // The id is converted to text to match the text VALUE column of field 204 rows.
        Statement ps = ctx
                .prepareStatement( "DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204"
                        + " AND VALUE = CONVERT(nvarchar(512), ?)" );
        int index = 1;
        ps.setId( index++, profileId );
        ps.executeUpdates();
    }

    /**
     * removeMeetingAssociationOfProfileByProviderID (meetings with that
     * Provider Id)
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @throws Exception
     */
    public static void removeMeetingAssociationOfProfileByProviderID(
            Context ctx, Id providerId ) throws Exception
    {
        // Only associations to live profiles (DISABLED IS NULL) are removed, so this must run
        // before deleteProfilesOfProvider to catch them all.
        Statement ps = ctx
                .prepareStatement( "DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204"
                        + " AND VALUE IN (SELECT CONVERT(nvarchar(512), PROFILE_ID) "
                        + "FROM PPS_TELE_USER_PROFILES WHERE PROVIDER_ID = ?"
                        + " AND DISABLED IS NULL)" );
        int index = 1;
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * setStatusOfProfilesByProviderID (Updates the profile status)
     * 
     * @param ctx NestaCTX being used
     * @param providerId Provider Id
     * @param profileStatus profile status
     * @throws Exception
     */
    public static void setStatusOfProfilesByProviderID( Context ctx,
            Id providerId, String profileStatus ) throws Exception
    {
        // Same mapping as above. This variant updates the provider's live profiles across all
        // accounts.
        if( TeleUserProfile.STATUS_ENABLED.equals( profileStatus ) )
        {
            profileStatus = "E";
        }
        if( TeleUserProfile.STATUS_DISABLED.equals( profileStatus ) )
        {
            profileStatus = "D";
        }
        Statement ps = ctx
                .prepareStatement(
                        " UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? "
                                + " WHERE PROVIDER_ID = ? AND DISABLED IS NULL ",
                        false );
        int index = 1;
        ps.setString( index++, profileStatus );
        ps.setId( index++, providerId );
        ps.executeUpdates();
    }

    /**
     * getRemoteRecordingList
     * 
     * @param ctx NestaCTX being used
     * @param accountId Account Id (acl_id)
     * @param filter Airspeed Filter (Sort/Filter)
     * - Displays the list of providers configured by account that can
     *            access the remote recording files
     *            - Provider is configured for the account
     *            - Provider status is enabled and its adaptor class is not
     *            one of the excluded ones
     *            - Provider has at least one dial in info entry
     * @returns Airspeed Rows (provider_id, name, default_recording_source,
     *          provider_status, recording_source, remote_recording)
     * @throws Exception
     */
    public static Rows getRemoteRecordingList( Context ctx, Id accountId,
            Filter filter ) throws Exception
    {
        // Providers must be enabled globally, of PROVIDER_TYPE 0, not one of the three listed
        // adaptor classes, and have at least one dial-in info row. PROVIDER_STATUS here is the
        // account association's own value, not the combined CASE used elsewhere.
        Statement ps = ctx
                .prepareStatement(
                        " (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, A.PROVIDER_STATUS, A.RECORDING_SOURCE, A.REMOTE_RECORDING "
                                + " from PPS_TELE_PROVIDERS P, PPS_ACL_TELE_PROVIDERS A  "
                                + " where P.PROVIDER_ID = A.PROVIDER_ID and A.ACL_ID = ? "
                                + "     AND P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 "
                                + " AND P.CLASS_NAME NOT IN ("
                                + "'com.lanvadex.breeze_ext.telephony.Intercall.IntercallTelephonyAdaptor',"
                                + " 'com.adobe.connect.meetingplace.adaptor.MeetingPlaceAdaptor',"
                                + "'com.lanvadex.breeze_ext.arkadin.ArkadinAdaptor')"
                                + " AND EXISTS (SELECT PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where "
                                + "     P.PROVIDER_ID = D.PROVIDER_ID) "
                                + "   ) ",
                        filter, false );
        int index = 1;
        ps.setId( index++, accountId );

        return ps.getRows();
    }

    /**
     * checkIndefiniteAudioDownload
     * 
     * @param ctx NestaCTX being used
     * @param scoId used to count number of BUILD actions
     * @returns true or false
     * @throws Exception
     */
    public static boolean checkIndefiniteAudioDownload( Context ctx, Id scoId )
            throws Exception
    {
        boolean isIndefinite = false;
        long numAttempts = 0;
        // Any query failure is logged and swallowed, and the method then returns false. Callers
        // therefore treat a failed check as "keep trying", never as "abandon".
        try
        {
            Statement ps = ctx
                    .prepareStatement( "SELECT COUNT(*) as total FROM PPS_ACTIONS "
                            + "WHERE ACTION_TYPE_ID = ? AND STATUS = 'E' AND TARGET_ACL_ID = ?",
                            false );
            int index = 1;
            ps.setLong( index++, Action.ENUM_TYPE.getMap().get(
                    Action.TYPE_BUILD ) );
            ps.setId( index++, scoId );
            numAttempts = ps.getRow().getLong( "total" );
            // Counts only BUILD actions in status 'E' targeting this SCO. The download counts as
            // abandoned once attempts reach the configured maximum (>=). With a maximum of 5, the
            // fifth recorded attempt already returns true.
            isIndefinite = ( numAttempts >= ConfigProperty.maxAudioDownloadAttempts );
        } catch( Exception e )
        {
            logger.warn( "DAL.checkIndefiniteAudioDownload(), exception caught querying db, e="
                    + e );
        }

        // The abandon decision is logged only when it is true.
        if( isIndefinite )
        {
            logger.info( "DAL.checkIndefiniteAudioDownload(), abandoning download of sco = "
                    + scoId.getDatabaseId()
                    + ", # attempts: "
                    + numAttempts );
        }

        return isIndefinite;
    }

    /**
     * getTelephonyAdaptor (get the adaptor for this recording)
     * 
     * @param ctx NestaCTX being used
     * @param scoId used to get the adaptor for the recording Sco
     * @returns Airspeed Row (adaptor_id)
     * @throws Exception
     */
    public static Row getTelephonyAdaptor( Context ctx, Id scoId )
            throws Exception
    {
        // The lookup goes through the recording SCO's folder_id, not the SCO itself, so the field
        // 204 row must sit on the parent. profile_id is compared with the text VALUE, which leaves
        // the conversion to the database.
        Statement ps = ctx
                .prepareStatement(
                        "SELECT provider.adaptor_id FROM pps_acl_fields aclField, pps_tele_user_profiles profile, pps_tele_providers provider, "
                                + " pps_scos sco WHERE aclField.field_id=204"
                                + " AND profile.profile_id = aclField.value AND provider.provider_id = profile.provider_id AND "
                                + "aclField.acl_id = sco.folder_id AND sco.sco_id = ?",
                        false );
        ps.setId( 1, scoId );
        return ps.getRow();
    }

    /*
    * Get Mixed mode telephonyProvider for this meeting
    * 
    * @param ctx NestaCTX being used
    * 
    * @param meetingScoID - Meeting id.
    */
    public static Rows getMeetingTelephonyAdaptor( Context ctx,
            Long meetingScoId ) throws Exception
    {
        // The '=' takes the scalar subquery, so it must yield at most one profile per meeting;
        // more than one field 204 row for the SCO raises a SQL error. If there are none, the
        // result is empty. NOLOCK reads can see uncommitted rows.
        String sql = "select telep.adaptor_id as teleprovider_id, telep.name as providername from pps_tele_providers telep WITH (NOLOCK) where telep.provider_id= "
                + "(select tup.provider_id from pps_tele_user_profiles tup WITH (NOLOCK), pps_acl_fields af WITH (NOLOCK) where tup.profile_id=af.value and af.acl_id=? and af.field_id=204)";
        Statement ps = ctx.prepareStatement( sql );

        ps.setLong( 1, meetingScoId );
        return ps.getRows();
    }

    /**
     * getProviderRecordingSourceList (list of providers along with the recording source)
     * 
     * @param ctx NestaCTX being used
     * @param accountId Account ID
     * @param filter Airspeed Filter (Sort/Filter)
     * - Lists the enabled providers that have at least one dial in info entry,
     *            both those configured for the account (with the account's
     *            recording source) and those not configured for it (with a
     *            null recording source)
     * @returns Airspeed Rows (provider_id, name, default_recording_source,
     *          recording_source)
     * @throws Exception
     */
    public static Rows getProviderRecordingSourceList( Context ctx,
            Id accountId, Filter filter ) throws Exception
    {
        // The first branch lists providers configured for the account, whatever the association
        // status, with the account's recording source. The second lists eligible providers not
        // configured for it, with a null source. accountId is bound once for each branch.
        Statement ps = ctx
                .prepareStatement(
                        " (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE "
                                + " from PPS_TELE_PROVIDERS P, PPS_ACL_TELE_PROVIDERS A  "
                                + " where P.PROVIDER_ID = A.PROVIDER_ID and A.ACL_ID = ? "
                                + "     AND P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 "
                                + "     AND EXISTS (SELECT D.PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where "
                                + "                 P.PROVIDER_ID = D.PROVIDER_ID)) "
                                + " union "
                                + " (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, null AS RECORDING_SOURCE "
                                + " from PPS_TELE_PROVIDERS P "
                                + " where P.DISABLED IS NULL AND P.PROVIDER_STATUS = 'E' AND P.PROVIDER_TYPE = 0 "
                                + "     AND NOT EXISTS (SELECT A.PROVIDER_ID FROM PPS_ACL_TELE_PROVIDERS A "
                                + "                     WHERE A.PROVIDER_ID = P.PROVIDER_ID AND A.ACL_ID = ?) "
                                + "     AND EXISTS (SELECT PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where "
                                + "                 P.PROVIDER_ID = D.PROVIDER_ID)) ",
                        filter, false );
        int index = 1;
        ps.setId( index++, accountId );
        ps.setId( index++, accountId );

        return ps.getRows();
    }
}

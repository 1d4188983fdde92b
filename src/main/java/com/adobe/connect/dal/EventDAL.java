/*
 * Builds and runs the SQL behind event features: listings, registration fields and answers,
 * attendance and duration reports, notification status changes, copying tags and email aliases
 * onto duplicated events, and social sign-in tracking. Every public method is static and takes a
 * Context. The Context prepares a Statement, the method binds values in the order the placeholders
 * appear in the SQL text, and it then returns Rows, a single Row or runs an update. A few methods
 * use a named stored procedure instead of inline SQL when ConfigProperty.dbUseStoredProcedures and
 * TextUtil.shouldMethodUseStoredProcedure both allow it. getDurationQuery, getListOfUsersQuery and
 * getListOfUsersWithSocialQuery return SQL text that other methods prepare. The only static state
 * is the logger.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclTag;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.SocialTracking;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible to connect to the database and retrieve the data
 * 
 *
 */
public class EventDAL {

    /**
     * Used only to write the social-tracking user query at debug level before it is returned.
     */
    private static final Logger logger = LogManager.getLogger(EventDAL.class);  // breeze logger
    
    /**
    * This will return a Rows object which contains a result set of all the Scos that a principal
    * can regiseter for in a given folder
    *
    * @param ctx Context instance
    * @param scoId Id of the requested folder.
    * @param previewMode when true, the public register permission is not checked.
    * @param filter Filter object containing any filteringm sorting, paging or limiting requires
    * @return a instance of BreezeRows with the result set 
    * @throws Exception
    */
    public static Rows listRegisterableScos(Context ctx, Id scoId, boolean previewMode, Filter filter) throws Exception {
        // User has permissions on a sco when there exists a row in the Acl table joining
        //    the user (or a group which hey belong to) to the sco with a permission >= 'view'

        Statement ps = ctx.prepareStatement(
                        "SELECT sco_id, source_sco_id, s.name, folder_id, description, type, icon, display_seq, "
                        + "date_begin, date_end, url_path, ap.time_zone_id, date_modified, (date_end - date_begin) AS duration, "
                        + "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder,"
                        + "(SELECT value "
                            + " FROM pps_acl_fields "
                            + " WHERE acl_id = s.sco_id "
                            + "    AND field_id=? ) AS event_info, "
                        + "(SELECT java_id "
                          + " FROM pps_enum_time_zones tz " 
                          + " WHERE ap.time_zone_id = tz.time_zone_id " 
                          + " AND tz.lang_id = ap.lang "
                         + " AND ap.acl_id = ?) AS java_id " 
                        + "FROM pps_scos s, pps_acl_preferences ap "
                        + (previewMode == true ? "" : "     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ")                   
                        + "WHERE s.folder_id = ? "
                        + "    AND s.sco_id = ap.acl_id "
                        + (previewMode == true ? "" : "    AND s.sco_id = a.acl_id "
                            + "    AND a.principal_id = ? "
                            + "    AND permission_id = ? ")
                        + "AND disabled IS NULL ", filter);
        
        // Placeholders are bound in the order they appear in the text. 1 is the event-info field
        // id for the correlated event_info subquery. 2 is the acl id compared inside the java_id
        // subquery. 3 is the folder whose child scos are listed. Both 2 and 3 receive the same
        // folder id.
        ps.setLong(1, FieldName.AF_EVENT_INFO);
        ps.setId(2, scoId);  
        ps.setId(3, scoId);
        
        // Placeholders 4 and 5 exist only when previewMode is false, because the pps_acl_entries
        // join and its two conditions are left out of the text in preview mode. Binding them in
        // preview mode would target indexes the statement does not have. Outside preview mode, a
        // sco is listed only if the public principal holds the REGISTER permission on it.
        if(!previewMode)
        {
            ps.setLong(4, Principal.ID_PUBLIC);
            ps.setLong(5, AclEntry.REGISTER);
        }
        
        return ps.getRows();
    }
    
    
    /*
     * This will return a Rows object which contains a result set of all the registration fields
     * 
     * @param ctx Context instance
     * @param sco Id of the source_sco_id
     * @return Rows with principal id, field description and response
     * @throws Exception
     */
    public static Rows getRegistrationDataForSco(Context ctx, Id sco) throws Exception {

        //Sub query to fetch response.
        String responseQuery = 
                ", (SELECT TOP 1 tdres.response " 
                + "FROM pps_asset_interactions aires, "
                + "pps_transcript_details tdres, "
                + "pps_transcripts trres "
                + "WHERE (ai.source_interaction_id = tdres.interaction_id " 
                + "OR (tdres.interaction_id = ai.interaction_id AND ai.source_interaction_id IS NULL)) "
                + "AND tdres.transcript_id = trres.transcript_id "
                + "AND trres.principal_id = p.principal_id "
                + "AND trres.sco_id = ? ) AS response ";
        
        // Every distinct principal with a transcript on the sco is joined with ON 1=1 to every
        // interaction of the sco's current-version assets. The result is one row per principal per
        // registration field. For example, 3 principals and 4 fields give 12 rows, each carrying
        // that principal's latest matching response or null.
        StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT DISTINCT p.principal_id, ai.description ")
                .append(responseQuery)
                .append(" FROM pps_asset_interactions ai ")
                .append("JOIN pps_assets a ON a.asset_id = ai.asset_id ")
                .append("JOIN pps_sco_assets sa ON sa.asset_id = a.asset_id ")
                .append("JOIN pps_scos s ON s.sco_id = sa.sco_id AND s.version = sa.version ")
                .append("JOIN (SELECT DISTINCT trres.principal_id FROM pps_transcripts trres WHERE trres.principal_id IS NOT NULL AND trres.sco_id = ?)")
                .append(" p ON 1=1 ")
                .append("WHERE sa.sco_id = ?");
        
        // All three placeholders take the same sco id. In text order they are the response
        // subquery, which is appended before FROM, then the principal subquery, then the outer
        // WHERE. If the clauses are reordered, these bindings must be reordered to match.
        Statement ps = ctx.prepareStatement(queryString.toString());
        ps.setId(1, sco);
        ps.setId(2, sco);
        ps.setId(3, sco);
        
        return ps.getRows();
    }

    /**
     * Fetches the asset interactions (registration fields) of a sco without any user responses.
     * 
     * @param ctx
     * @param accountId
     * @param sco
     * @param filter
     * @return
     * @throws Exception
     */
    public static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco, Filter filter) throws Exception {
        // Delegates with a null principalId and a null lang. The response column therefore always
        // comes back null, and rows are read without a language.
        return getAssetInteractionsForSco(ctx, accountId, sco, null, filter, null);
    }

    /**
     * This is useful for cases most of which are events where we need to fetch the asset interactions (registration fields) for a specific user.
     * If PrincipalId is null, the response column is null for every field.
     * 
     * @param ctx
     * @param accountId
     * @param sco
     * @param principalId
     * @param filter
     * @param lang
     * @return
     * @throws Exception
     */
    public static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco, Id principalId, Filter filter,
            String lang) throws Exception {
        Statement ps = null;
        Rows result = null;

        // In the stored-procedure path the filter is turned into SQL text and passed as the third
        // argument instead of being applied by prepareStatement. For that reason filter must be
        // non-null here. principalId is bound even when it is null.
        if (ConfigProperty.dbUseStoredProcedures == true
                && TextUtil.shouldMethodUseStoredProcedure("EventDAL.getAssetInteractionsForSco")) {
            // need to build a filter clause
            filter.buildUtilityQueries(ctx.getUtilityQueries());
            // grab the sql for this execute
            final String sqlName = "EventDAL_getAssetInteractionsForSco(?,?,?)";
            final String sqlText = ctx.getSqlForCommand(sqlName);

            // The stored-procedure arguments follow the order written in sqlName: principal, sco,
            // then the filter clause text.
            ps = ctx.prepareStatement(sqlText, false);
            ps.setId(1, principalId);
            ps.setId(2, sco);
            ps.setString(3, filter.toSql(ctx));
        } else // else do the inline sql
        {
            StringBuilder sb = new StringBuilder();

            sb.append("SELECT ");
            sb.append(" ai.INTERACTION_ID,");
            sb.append(" ai.NAME,");
            sb.append(" ai.INTERACTION_TYPE,");
            sb.append(" ai.DISPLAY_SEQ,");
            sb.append(" ai.DESCRIPTION,");
            sb.append(" ai.IS_REQUIRED,");
            sb.append(" ai.INPUT_DATA_TYPE,");
            sb.append(" ai.DEFAULT_VALUE,");

            // The response subquery matches a transcript detail either through the interaction's
            // SOURCE_INTERACTION_ID when it is set, or through its own INTERACTION_ID when it is
            // not. Each branch needs its own principal placeholder. ORDER BY DATE_CREATED DESC
            // with TOP 1 returns the principal's most recent answer for that field.
            if (principalId != null) {
                sb.append(" (SELECT TOP 1 tdres.RESPONSE ");
                sb.append("   FROM PPS_TRANSCRIPTS AS trres ");
                sb.append("    INNER JOIN PPS_TRANSCRIPT_DETAILS AS tdres ON trres.TRANSCRIPT_ID = tdres.TRANSCRIPT_ID ");
                sb.append("   WHERE ");
                sb.append("    (");
                sb.append("     (ai.SOURCE_INTERACTION_ID IS NOT NULL AND ai.SOURCE_INTERACTION_ID = tdres.INTERACTION_ID AND trres.PRINCIPAL_ID = ?) ");
                sb.append("     OR");
                sb.append("     (ai.SOURCE_INTERACTION_ID IS NULL AND ai.INTERACTION_ID = tdres.INTERACTION_ID AND trres.PRINCIPAL_ID = ?) ");
                sb.append("    )");
                sb.append("    AND trres.asset_id = sa.asset_id ");
                sb.append("   ORDER BY tdres.DATE_CREATED DESC) AS response ");
            } else {
                // A typed null keeps the response column present in both shapes of the query, so
                // callers read the same columns whether or not a principal was given.
                sb.append(" CAST(null AS nvarchar(2048)) AS response ");
            }

            sb.append(" FROM PPS_SCO_ASSETS AS sa ");
            sb.append("  INNER JOIN PPS_ASSETS AS a ON sa.ASSET_ID = a.ASSET_ID ");
            sb.append("  INNER JOIN PPS_SCOS AS s ON sa.SCO_ID = s.SCO_ID AND sa.VERSION = s.VERSION ");
            sb.append("  INNER JOIN PPS_ASSET_INTERACTIONS AS ai ON a.ASSET_ID = ai.ASSET_ID ");
            sb.append("  WHERE  (sa.SCO_ID = ?) AND (sa.ASSET_TYPE = ?) ");

            ps = ctx.prepareStatement(sb.toString(), filter);

            // The index is counted instead of fixed because the two principal placeholders appear
            // only when principalId is non-null. With a principal, the bindings are 1 and 2 for
            // the principal, 3 for the sco and 4 for the output asset type. Without one, they are
            // 1 for the sco and 2 for the type.
            int paramIndex = 1;

            if (principalId != null) {
                ps.setId(paramIndex++, principalId);
                ps.setId(paramIndex++, principalId);
            }

            ps.setId(paramIndex++, sco);
            // Only output assets of the sco are considered. This is the same asset type that
            // updateEventVersion reassigns interactions for.
            ps.setLong(paramIndex++, ScoAsset.TYPE_OUTPUT);
        }

        // get the result
        result = (lang == null) ? ps.getRows() : ps.getRows(lang);

        return result;
    }
    
    /**
     * This will return a bool value if given sco id belongs to a event
     * @param ctx
     * @param sco
     * @return
     * @throws Exception
     */
    public static boolean isEvent(Context ctx, Id sco) throws Exception
    {

        // Selects every column but reads only the type. The statement is prepared without a
        // filter.
        Statement ps = ctx.prepareStatement("SELECT * " 
                        + "FROM pps_scos " 
                        + "WHERE sco_id = ? ", false);
        
        ps.setId(1, sco);
        
        // getRow signals an empty result with StatusException.NoData. That case is caught below,
        // so an unknown sco id yields false instead of an exception.
        try {
            long type = ps.getRow().getLong(Sco.TYPE);
            
            // The sco counts as an event only when its type column equals 16.
            return (type == 16L) ? true : false;
        } catch (StatusException.NoData nd) {
            return false;
        }
        
    }

    /**
     * This will return the event sco id which is associated with a content sco id.
     * @param ctx
     * @param scoId
     * @throws Exception
     */
    public static Id getEventFromContent(Context ctx, Id scoId)
            throws Exception {
        // Looks in the opposite direction from getEventContent: it starts from a content sco and
        // finds an enabled event sco that uses it as its source. TOP 1 returns just one event even
        // if several share the same content.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 sco_id " + "FROM pps_scos WHERE source_sco_id = ? " +
                                            "    AND type = ? AND DISABLED IS NULL");

        ps.setId(1, scoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        // A content sco with no enabled event yields null, which callers must handle.
        try {
            Id eventSco = ps.getRow().getId(Sco.ID);
            return eventSco;
        } catch (StatusException.NoData nd) {
            return null;
        }
    }

    /**
     * This will return the source_sco_id associated with the event.
     * 
     * @param ctx
     * @param scoId
     * @throws Exception
     */
    public static Id getEventContent(Context ctx, Id scoId)
            throws Exception {
        // Goes from an event sco to the content sco it was built from.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 source_sco_id " + "FROM pps_scos " 
                                         + "WHERE sco_id = ? "
                                         + "    AND type = 16 ");
        // Unlike getEventFromContent, there is no NoData handler here. An id that is not a type 16
        // sco makes the exception reach the caller.
        ps.setId(1, scoId);
        return ps.getRow().getId(Sco.SOURCE_ID);
    }
    
    /**
     * This will return whether an event has been created for the given content sco id.
     * @param ctx
     * @param sco
     * @return
     * @throws Exception
     */
    public static boolean isEventContent(Context ctx, Id sco) throws Exception
    {

        // Only the single enabled row that TOP 1 picks among all scos sourced from this content is
        // checked. No ORDER BY decides which row that is.
        Statement ps = ctx.prepareStatement("SELECT top 1 sco_id, type " 
                + "FROM pps_scos " 
                + "WHERE source_sco_id = ? "
                + " AND disabled IS NULL");
        
        ps.setId(1, sco);
        
        try {
                        
            long type = ps.getRow().getLong(Sco.TYPE);            
            
            return (type == 16L) ? true : false;
        } catch (StatusException.NoData nd) {
            return false;
        }        
    }
    
    /**
     * This will query the entire list of basic metadata about events 
     *
     * @param ctx
     * @param accountId
     * @param eventIds Event Ids to filter upon
     * @param tags Tags to filter upon
     * @param subTag for taxonomies Tags to filter upon
     * @param tagRequirement - all,any, none
     * @param folderId id of the folder that is scanned for events, or null)
     * @param beginDate 
     * @param endDate
     * @param getUnpublished
     * @param showPrivate
     * @param includeRemoteCQEvents for CQ Events
     * @param filter
     * @param filterCompleted whether or not to only return completed events
     * @param includeParentFolderIds tenant specific folder ids to filter upon
     * @return Rows for Event Data
     * @throws Exception
     */
    public static Rows getEventList(Context ctx, Id accountId, String[] eventIds, String[] tags, Id subTag,
            String tagRequirement, Id folderId, Date beginDate, Date endDate,
            boolean getUnpublished, boolean showPrivate, boolean includeRemoteCQEvents, List<String> includeParentFolderIds,
            boolean filterCompleted, boolean roleCheck, boolean isBlogGenerationEnabled,boolean isMailGenerationEnabled,boolean isMarketoAccount, Filter filter)
            throws Exception {

        Rows rows;

        // An array counts as present only when it is non-null and non-empty. An empty eventIds or
        // tags array therefore adds no filter at all, rather than matching nothing.
        boolean includeEventIds = (eventIds != null) && (eventIds.length > 0);
        boolean includeTags = (tags != null) && (tags.length > 0);
        String principalIdsString ="";
        String marketoPrincipalIdsString ="";
        List<Long> permissionsIds = new ArrayList<Long>();
        // With roleCheck on, the listing is limited to events where the user or one of their
        // associated principals holds one of the permissions collected below. Those principal ids
        // are gathered here as a comma-separated list that is placed directly inside an IN clause.
        if (roleCheck) {
            // When isMarketoAccount is true, principals looked up by the user's login are merged
            // with the user's associated principals. A comma is added only when both lists are
            // non-empty. For example, "11,12" and "40" become "11,12,40", while "" and "40" become
            // "40".
            if (isMarketoAccount) {
                Id principalId = ctx.getUser();
                Row principal = ctx.fetch(new Principal(principalId));
                if(principal != null && principal.getString(Principal.LOGIN) != null){
                    String email = principal.getString(Principal.LOGIN);
                    Rows rows2 = ReportingDAL.getPrincipalsForMarketoEmail(ctx,email);
                    marketoPrincipalIdsString = DBUtilityQueries.columnToCsvString(rows2.toList(), "acl-id");
                }
               
                Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx, ctx.getUser());
                String groupIdStrings = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
                 if(!marketoPrincipalIdsString.isEmpty() && !groupIdStrings.isEmpty()){
                    principalIdsString = marketoPrincipalIdsString +","+groupIdStrings;
                 }
                 else if(!marketoPrincipalIdsString.isEmpty()){
                    principalIdsString = marketoPrincipalIdsString ;
                 }
                 else if(!groupIdStrings.isEmpty()){
                    principalIdsString = groupIdStrings;
                 }
                
            } else {
                // When isMarketoAccount is false and the user has no associated principals, the
                // method returns an empty Rows straight away without running the query.
                Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx, ctx.getUser());
                if(groupIdRows.rowCount() == 0){
                    return DBRows.getRows(new ArrayList<>());
                }
                principalIdsString =   DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
            }
            
          // These are the numeric permission values of HOST, MINI_HOST and VIEW. The t_permission
          // join keeps the highest matching permission_id per event, and that value is returned as
          // the permission_id column.
          permissionsIds = new ArrayList<>(Arrays.asList(AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST), AclEntry.ENUM_PERM.getEnumValue(AclEntry.MINI_HOST), AclEntry.ENUM_PERM.getEnumValue(AclEntry.VIEW)));
        }
        
        String eventIdsList = "";
        if (includeEventIds) {
            eventIdsList = DBUtilityQueries.arrayToCsvString(eventIds, EventDetail.EVENT_ID);
        }
        
        String tagList = "";
        if (includeTags) {
            tagList = DBUtilityQueries.arrayToCsvString(tags, AclTag.TAG_ID);           
        }
        
        // Picks a date condition and the dates it binds. filterCompleted returns only events that
        // have already ended. No dates returns events that have not ended yet. Only endDate in the
        // future returns events that begin before endDate and have not ended. Only beginDate
        // returns events ending after it. For example, begin yesterday and end tomorrow gives
        // "date_end > begin AND date_begin < end", so every event overlapping that window is
        // returned. A window entirely in the past adds "1=2", so nothing is returned.
        String dateFilter = "";
        Date[] dateFilterBindValue = new Date[] {};
        
        Date now = new Date();
        if (filterCompleted) {
            dateFilter = " AND s.date_end < getutcdate() "; // soft dependency on Now()
            dateFilterBindValue = new Date[] { };
        }
        else if (beginDate == null && endDate == null) {

            dateFilter = " AND s.date_end > getutcdate() "; // soft dependency on Now()
        } else if (beginDate == null && endDate != null && endDate.after(now)) {

            dateFilter = " AND s.date_begin < ? AND s.date_end > getutcdate() ";
            dateFilterBindValue = new Date[] {endDate};
        } else if (beginDate == null && endDate != null && endDate.before(now)) {

            dateFilter = " AND 1=2"; // for dates in the past return nothing
            dateFilterBindValue = new Date[] { };
        } else if (beginDate != null && endDate == null) {
            dateFilter = " AND s.date_end > ? ";
            dateFilterBindValue = new Date[] {beginDate};
        } else if (beginDate != null && endDate != null && beginDate.after(now)
                && endDate.before(now)) {

            dateFilter = " AND 1=2"; // for dates in the past return nothing
            dateFilterBindValue = new Date[] { };
        } else if (beginDate != null && endDate != null && beginDate.before(now)
                && endDate.after(now)) {
            dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
            dateFilterBindValue = new Date[] {beginDate, endDate};
        } else if (beginDate != null && endDate != null && beginDate.before(now)
                && endDate.before(now)) {
            dateFilter = " AND 1=2"; // for dates in the past return nothing
            dateFilterBindValue = new Date[] { };
        } else if (beginDate != null && endDate != null && beginDate.after(now)
                && endDate.after(now)) {
            dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
            dateFilterBindValue = new Date[] {beginDate, endDate};
        }
        
        // When getUnpublished is false, only events on which the public principal holds REGISTER
        // are kept. Those two values are bound later, after the event status.
        String getUnpublishedFilter = (!getUnpublished) ? "AND s.sco_id IN "
                + "(SELECT acl_id from pps_acl_entries " + "WHERE principal_id = ? "
                + "AND permission_id = ?)" : "";

        String remoteCQEventFilter = "";
        // Remote template events are excluded unless includeRemoteCQEvents is true.
        if (!includeRemoteCQEvents)  {
            remoteCQEventFilter = " AND ed.remote_cq_template = 0 ";
        }
        
        String eventIdsFilter = "";
        if (includeEventIds) {
            // The event id list is placed directly into the text. It was built by
            // DBUtilityQueries.arrayToCsvString, so it takes no bind values.
            eventIdsFilter = " AND s.sco_id IN (" + eventIdsList + ")";
        }
        
        String folderIdFilter = "";
        if (folderId != null) {
            folderIdFilter = " AND s.folder_id = ?";
        }
        
        String tagsFilter = "";
        // tagRequirement must be non-null whenever tags is non-empty, because equals is called on
        // it. Any value other than "all", "any" or "none" adds no tag condition.
        if(includeTags) {
            
            if(tagRequirement.equals("all")) {
                // For "all", an event is kept only when its count of matching tag links equals
                // tags.length. For example, tags ["5","7"] keep an event tagged 5 and 7 but not
                // one tagged only 5. The array is expected to hold distinct ids, since a repeated
                // id raises the required count.
                tagsFilter = " AND s.sco_id IN (SELECT acl_id from "
                + "(SELECT * from PPS_ACL_TAGS WHERE tag_id IN ("+tagList+")) f "
                + " GROUP BY f.acl_id " + " having count(f.tag_id) = "+tags.length+") ";
            } else if(tagRequirement.equals("any")) {
                // For "any", a single matching tag is enough. GROUP BY reduces the subquery to one
                // row per event.
                tagsFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS WHERE tag_id IN (" 
                        + tagList + " ) group by acl_id  ) ";
            } else if(tagRequirement.equals("none")) {
                // For "none", every event linked to any of the given tags is excluded.
                tagsFilter = " AND s.sco_id NOT IN (SELECT DISTINCT acl_id from PPS_ACL_TAGS WHERE tag_id IN ("
                + tagList + " ) ) ";
            }
        }
        
        String subTagFilter = "";
        if(subTag != null) {
            
            // The sub tag is an extra required tag, applied on top of tagsFilter, and it takes a
            // bind value.
            subTagFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS WHERE tag_id = ? ) ";
            
        }
        
        // build request for pps_scos / pps_event_details, etc.
        String catalogListingFilter = "";
        
        // Unless showPrivate is set, only events flagged to appear in the catalog are returned.
        if (!showPrivate) {
            
            catalogListingFilter = " AND ed.show_in_catalog = 1 ";
        }
        
        // Image columns are built by concatenating text. For example, account id 7, url_path
        // "/e1/" and listing "logo.png" give "/_a7/e1/event/logo.png". Each image column is null
        // when its file column is null. The template path is taken from the linked template row,
        // or otherwise from one of the configured locations depending on the responsive flag and
        // the disabled state. Optional joins for permissions, parent folders, blog and mail add
        // columns and conditions only when their flags are set.
        String query = "SELECT ap.lang, s.sco_id, s.source_sco_id, s.name, "
                        + "s.folder_id, s.description, s.type, s.icon, s.display_seq, "
                        + "s.url_path,"
                        + "s.date_begin, s.date_end, s.date_created, s.date_modified, (date_end - date_begin) AS duration, "
                        + "ed.event_category, ed.event_status, "
                        + (isBlogGenerationEnabled?"COALESCE(t_blogGen.status, '') as blog_status, "
                        + "t_blogGen.BODY as blog_status_details, "
                        + "t_blogGen.DATE_MODIFIED as blog_modified,"
                        + "t_eventDetails.EVENT_STATUS as blogEventStatus ,t_blogGen_rec.value as rec_sco, COALESCE(t_blogGenVariant.value, -1) as variant, ":"")
                        + (isMailGenerationEnabled?"t_mailGen.status as mail_status, "
                        + "t_mailGen.BODY as mail_status_details, "
                        + "t_mailGen.DATE_MODIFIED as mail_date_modified, "
                        + "t_mailGen_rec.value as mail_rec_sco, ":"")
                        + ( roleCheck? "t_permission.permission_id, ":"")
                        + "sci.icon as source_sco_icon, sci.url_path as source_url_path, "
                        + "CASE WHEN ed.event_listing IS NOT NULL"
                        + " THEN '/_a' || CAST(? AS VARCHAR) || s.url_path || 'event/' || ed.event_listing END AS  event_logo, "
                        + "CASE "
                        + "WHEN ed.event_listing IS NOT NULL "
                        + "AND ed.event_listing_alt_text IS NOT NULL THEN ed.event_listing_alt_text END AS  event_logo_alt_text, "
                        + "CASE "
                        + "WHEN ed.event_banner_small  IS NOT NULL "
                        + "THEN '/_a' || CAST(? AS VARCHAR) || s.url_path || 'event/' || ed.event_banner_small "
                        + "END AS event_banner_small, "
                        + "CASE "
                        + "WHEN ed.event_banner_small  IS NOT NULL "
                        + "AND ed.event_banner_small_alt_text IS NOT NULL THEN ed.event_banner_small_alt_text END "
                        + "AS event_banner_small_alt_text, "
                        + "CASE "
                        + "WHEN ed.event_banner_large  IS NOT NULL "
                        + "THEN '/_a' || CAST(? AS VARCHAR) || s.url_path "
                        + "|| 'event/' || ed.event_banner_large "
                        + "END AS event_banner_large, "
                        + "CASE "
                        + "WHEN ed.event_banner_large  IS NOT NULL "
                        + "AND ed.event_banner_large_alt_text IS NOT NULL THEN ed.event_banner_large_alt_text END "
                        + "AS event_banner_large_alt_text, "
                        + "tei.event_info, "
                        + "CASE "
                        + "WHEN tp.path IS NOT NULL AND tp.disabled IS NULL THEN tp.path "
                        + "WHEN NOT ( tp.IS_RESPONSIVE_TEMPLATE = '0' ) "
                        + "THEN '" + ConfigProperty.aemSystemDefaultTemplateLocation + "' "
                        + "WHEN tp.path IS NOT NULL AND tp.disabled IS NOT NULL "
                        + "THEN '" + ConfigProperty.cqServerSystemDefaultEventsTemplateLocation + "' "
                        + "WHEN tp.path IS NULL THEN '" + ConfigProperty.cqServerMigratedEventsTemplateLocation + "' "
                        + "END AS event_template_path, "
                        + "tp.IS_RESPONSIVE_TEMPLATE AS responsive_template_used, "
                        + "CASE "
                        + "WHEN tp.IS_RESPONSIVE_TEMPLATE = '0' "
                        + "THEN '" + ConfigProperty.cqAuthorServerURL + "' "
                        + "WHEN NOT ( tp.IS_RESPONSIVE_TEMPLATE = '0' ) "
                        + "THEN '" + ConfigProperty.aemAuthorServerURL + "' "
                        + "END AS author_server_url, "
                        + "CASE "
                        + "WHEN tp.IS_RESPONSIVE_TEMPLATE = '0' "
                        + "THEN '" + ConfigProperty.cqPublishServerURL + "' "
                        + "WHEN NOT ( tp.IS_RESPONSIVE_TEMPLATE = '0' ) "
                        + "THEN '" + ConfigProperty.aemPublishServerURL + "' "
                        + "END AS publish_server_url,"
                        + " '" + ConfigProperty.aemZoneID + "' AS zone_id, time_zone.java_id "
                        + "FROM pps_scos s " + (includeParentFolderIds != null 
                                                  && includeParentFolderIds.isEmpty() == false 
                                                ? "JOIN pps_acl_rollup ar with (nolock) on ar.acl_id = s.sco_id and ar.PARENT_ACL_ID in "
                                                        + "(" + String.join(",", includeParentFolderIds) + ") "
                                                : "")
                        + "JOIN pps_acl_preferences ap ON ap.acl_id=s.sco_id "
                        + "JOIN pps_event_details ed ON s.sco_id=ed.event_id "
                        + (roleCheck?"join (select ae.acl_id, max(ae.permission_id) as permission_id from pps_acl_entries ae where 1 = 1  "
                        + "and ae.principal_id in ("+principalIdsString+") and ae.permission_id in ("+permissionsIds.stream().map(s -> String.valueOf(s)).collect(Collectors.joining(","))+") group by ae.acl_id  ) t_permission on t_permission.acl_id = s.sco_id  ":"")        
                        + "OUTER APPLY (SELECT value AS event_info "
                        + "FROM pps_acl_fields "
                        + "WHERE acl_id = s.sco_id "
                        + "AND field_id = ?) AS tei "      
                        + (isBlogGenerationEnabled?"OUTER APPLY(select top 1 status, DATE_MODIFIED, BODY from PPS_ACTIONS "
                        + "where  ACTION_TYPE_ID=11 and target_acl_id = s.sco_id) t_blogGen OUTER APPLY(select top 1 EVENT_STATUS from PPS_EVENT_DETAILS where EVENT_ID = s.sco_id) t_eventDetails "
                        + "OUTER APPLY(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1301) t_blogGen_rec "
                        + "OUTER APPLY(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1303) t_blogGenVariant ":"")
                        + (isMailGenerationEnabled?"OUTER APPLY(select top 1 status, DATE_MODIFIED, BODY from PPS_ACTIONS "
                        + "where  ACTION_TYPE_ID=13 and target_acl_id = s.sco_id) t_mailGen "
                        + "OUTER APPLY(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1308) t_mailGen_rec ":"")
                        + "OUTER APPLY (SELECT ss.icon,ss.url_path "
                        + "from pps_scos ss "
                        + "where s.source_sco_id IS NOT NULL "
                        + "and ss.sco_id=s.source_sco_id) AS sci "
                        + "OUTER APPLY (SELECT java_id FROM pps_enum_time_zones tz "
                        + "WHERE ap.time_zone_id = tz.time_zone_id AND tz.lang_id = ap.lang AND ap.acl_id = s.sco_id) AS time_zone "
                        + "OUTER APPLY (SELECT cqt.path, cqt.disabled , cqt.is_responsive_template "
                               + "               FROM pps_acl_fields af "
                                + "                LEFT JOIN pps_cq_templates cqt ON af.value=cast(cqt.template_id as varchar)"
        					    + " WHERE acl_id = s.sco_id AND af.field_id=?) tp "
                        
                        + (isBlogGenerationEnabled?"JOIN pps_trees t WITH (NOLOCK) ON t.tree_id IN (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id = s.source_sco_id) ":"")
                        + "WHERE s.account_id = ? "
                        + "AND s.icon = ? "
                        + "AND ed.event_status <> ? "
                        + "AND s.disabled IS NULL "
                        + (isBlogGenerationEnabled?"AND t.type = ? ":"")
                        + getUnpublishedFilter + remoteCQEventFilter 
                        + eventIdsFilter
                        + tagsFilter
                        + subTagFilter
                        + catalogListingFilter + folderIdFilter
                        + dateFilter;
        
     // Create Prepared Statement

        Statement ps = ctx.prepareStatement("select * from ( " + query + ") t where 1=1", filter);

        // Load Prepared statement with query bind variables
        // Set bind values
        int paramIndex = 1;

        // The first three placeholders are the account ids cast into the logo, small banner and
        // large banner paths, in that order in the SELECT list.
        ps.setId(paramIndex++, accountId);
        ps.setId(paramIndex++, accountId);
        ps.setId(paramIndex++, accountId);
        //for EVENT-INFO acl field
        ps.setLong(paramIndex++, FieldName.AF_EVENT_INFO);

        // The two OUTER APPLY field ids come next, in text order: event info, then template.
        ps.setLong(paramIndex++, FieldName.AF_CQ_EVENT_TEMPLATE);  //for TEMPLATE-TYPE acl field

        // Placeholders in the main WHERE clause. Appended filters follow, and their bindings must
        // keep the same order as the strings joined into the query: unpublished, sub tag, folder,
        // dates. With every optional filter off except the unpublished check, and no dates, the
        // bindings end at index 10.
        ps.setId(paramIndex++, accountId);
        ps.setLong(paramIndex++, Sco.ICON_EVENT);
        ps.setLong(paramIndex++, EventDetail.EVENT_STATUS_CANCELLED);
        // The tree type is bound only when the blog-generation join, and its "t.type = ?"
        // condition, are in the text.
        if(isBlogGenerationEnabled) {
            ps.setLong(paramIndex++, Tree.TYPE_SEMINAR);
        }
          // Public principal and REGISTER fill the two placeholders of getUnpublishedFilter.
          if(! getUnpublished)
          {
            ps.setLong(paramIndex++, Principal.ID_PUBLIC);
            ps.setLong(paramIndex++, AclEntry.REGISTER);
          }

          if(subTag != null)
          {
              ps.setId(paramIndex++, subTag);
          }

          if(folderId != null)
          {
              ps.setId(paramIndex++, folderId);
          }
          // Binds zero, one or two dates, matching the placeholders of the chosen dateFilter. The
          // conditions that use getutcdate() have none.
          for (Date date : dateFilterBindValue) {
                ps.setDate(paramIndex++, date);
          }
          rows = ps.getRows();

        return rows;
    }
    
    /**
     * This method will reset status from blocked to Notified for the notification actions.
     * @param ctx
     * @param sco
     * @throws Exception
     */
    public static void resendBlockedNotifications(Context ctx, Id sco)
            throws Exception {
        // Reverses cancelEventNotifications by moving blocked notify actions back to 'N'. Actions
        // that were 'R' before a cancel therefore come back as 'N'.
        Statement ps = ctx.prepareStatement("UPDATE pps_actions set status='N' WHERE target_acl_id = ? "
                        + "    AND action_type_id = ? "
                        + "    AND status='B' ", false);
        ps.setId(1, sco);
        ps.setLong(2, Action.TYPE_NOTIFY);
        ps.executeUpdates();
    }
    
    /**
     * This method will cancel event notifications.
     * @param ctx
     * @param sco
     * @throws Exception
     */
    public static void cancelEventNotifications(Context ctx, Id sco)
            throws Exception {
        // Blocks pending notify actions of the sco, whether in status 'N' or 'R'. Actions with
        // template 21 are left unchanged.
        Statement ps = ctx.prepareStatement("UPDATE pps_actions set status='B' WHERE target_acl_id = ? "
                        + "    AND action_type_id = ? "
                        + "    AND status IN ('N', 'R') "
                        + " AND TEMPLATE_ID NOT IN (21)", false);
        ps.setId(1, sco);
        ps.setLong(2, Action.TYPE_NOTIFY);
        ps.executeUpdates();
    }

    /**
     * This method updates event version.
     * @param ctx
     * @param scoId
     * @param assetId
     * @throws Exception
     */
    public static void updateEventVersion(Context ctx, Id scoId, Id assetId)
            throws Exception {
        // Moves every interaction that belongs to one of the sco's output assets onto assetId.
        // This keeps registration fields attached when the event gets a new output asset.
        Statement ps = ctx.prepareStatement("UPDATE pps_asset_interactions "
                        + "SET asset_id = ? "
                        + "WHERE asset_id IN "
                        + "    (SELECT asset_id "
                        + "     FROM pps_sco_assets a "
                        + "     WHERE a.sco_id = ? "
                        + "         AND a.asset_type = ?)", false);
        ps.setId(1, assetId);
        ps.setId(2, scoId);
        ps.setLong(3, ScoAsset.TYPE_OUTPUT);
        ps.executeUpdates();
    }

    /**
     * This method will provide new group members to send invitation mail.
     * @param ctx
     * @param scoId
     * @param groupId
     * @return Rows
     * @throws Exception
     */
    public static Rows getNewGroupMembers(Context ctx, Id scoId, Id groupId)
            throws Exception {
        // Finds principals that hold VIEW, MINI_HOST or HOST on the sco but are not yet in the
        // group. It is the counterpart of getFormerGroupMembers, and together they give the
        // additions and removals needed to bring the group in line with the sco's permissions.
        // principal_id > 0 excludes non-positive ids.
        Statement ps = ctx.prepareStatement("SELECT principal_id "
                        + "FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                        + "WHERE acl_id = ? "
                        + "    AND permission_id IN (?,?,?) "
                        + "    AND principal_id > 0 "
                        + "    AND principal_id NOT IN "
                        + "    (SELECT principal_id "
                        + "     FROM pps_group_members "
                        + "     WHERE group_id = ?) ");
        ps.setId(1, scoId);
        ps.setLong(2, AclEntry.VIEW);
        ps.setLong(3, AclEntry.MINI_HOST);
        ps.setLong(4, AclEntry.HOST);
        ps.setId(5, groupId);
        return ps.getRows();
    }
    
    /**
     * This will provide list of group members which are removed.
     * @param ctx
     * @param scoId
     * @param groupId
     * @return Rows
     * @throws Exception
     */
    public static Rows getFormerGroupMembers(Context ctx, Id scoId, Id groupId)
            throws Exception {
        // Group members that no longer hold VIEW, MINI_HOST or HOST on the sco.
        Statement ps = ctx.prepareStatement("SELECT principal_id "
                        + "FROM pps_group_members "
                        + "WHERE group_id = ? "
                        + "    AND principal_id NOT IN "
                        + "    (SELECT principal_id "
                        + "     FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                        + "     WHERE acl_id = ? "
                        + "         AND permission_id IN (?,?,?)) ");
        ps.setId(1, groupId);
        ps.setId(2, scoId);
        ps.setLong(3, AclEntry.VIEW);
        ps.setLong(4, AclEntry.MINI_HOST);
        ps.setLong(5, AclEntry.HOST);
        return ps.getRows();
    }
    /**
     * This method will provide the account information for given accountId
     * and prefix.
     * @param ctx
     * @param accountId
     * @param prefix
     * @return Row
     * @throws Exception
     */
    public static Row getBasicAccountInfo(Context ctx, Id accountId, String prefix) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT account_id, name, lower(? || domain_name) as domain_name "
                                + " FROM pps_accounts "
                                + " WHERE account_id = ? ",false);
        ps.setString(1, prefix);
        ps.setId(2, accountId);
        
        return ps.getRow();
    }
    
    public static Rows getTagList(Context ctx,List<Long> eventIdList) throws Exception
    {
    	StringBuilder selectTagString = new StringBuilder(" SELECT T.TAG_ID, T.TAG_NAME, AT.ACL_ID AS SCO_ID "
                                                          + "FROM PPS_TAGS T, PPS_ACL_TAGS AT "
                                                          + " WHERE	T.TAG_ID =AT.TAG_ID ");
    	// With a null or empty list, no IN clause is added and the tag links of all scos are
    	// returned.
    	if(eventIdList!=null && eventIdList.size()>0)
    	{
            selectTagString.append(" AND AT.ACL_ID IN  ( ");
            for(int i=0; i<eventIdList.size(); i++){                        
                   selectTagString.append("?, ");
            }

            // Each id adds "?, ", and the last two characters are removed so no trailing comma
            // remains. For example, three ids give "?, ?, ?".
            selectTagString.delete(selectTagString.length() - 2, selectTagString.length());
            selectTagString.append(" ) ");
    	}
        
        Statement ps = ctx.prepareStatement(selectTagString.toString(), false);
        
        // Starts at 0 because ++paramIndex is used, so the first id binds to index 1.
        int paramIndex = 0;
        
         if(eventIdList!=null && eventIdList.size()>0)
         {
              for(long eventId : eventIdList){
                 ps.setLong(++paramIndex, eventId); 
              }           
         }
        return ps.getRows();
    }
    
    
    public static Rows getUserFolder(Context ctx, Id accountId, List<Long> eventIdList, 
                    boolean sortByOwner, String sortOrder) throws Exception
    {
    	// sortOrder is inserted into ORDER BY as text, so it is checked against asc, desc or
    	// empty, ignoring case. Any other value throws before any SQL is built. A null sortOrder
    	// fails on toLowerCase.
    	String[] allowedSortDirections = {"asc", "desc", ""};    	
    	if(!ArrayUtils.contains(allowedSortDirections, sortOrder.toLowerCase()))
    		throw new RuntimeException("Invalid sort order");
    	
    	// Each listed acl is paired with the sco that is its direct parent under a type 10 tree of
    	// the account. r2.depth = r1.depth - 1 selects the rollup row one level above r1.
    	StringBuilder selectUserFolderString = new StringBuilder(" SELECT r1.acl_id as acl_id, s.sco_id as owner_sco_id, s.name "
                        + " FROM PPS_SCOS s, PPS_ACL_ROLLUP r1, PPS_ACL_ROLLUP r2, PPS_TREES t "
                        + " WHERE t.type = 10 and t.account_id = ? "
                        + " and r1.parent_acl_id= t.tree_id ");
    	
    	if(eventIdList!=null && eventIdList.size()>0)
    	{
            selectUserFolderString.append(" and r1.acl_id in ( ");
            for(int i=0; i<eventIdList.size(); i++){                        
                   selectUserFolderString.append("?, ");
            }
            
            selectUserFolderString.delete(selectUserFolderString.length() - 2, selectUserFolderString.length());
            selectUserFolderString.append(" ) ");
        }
    
    	selectUserFolderString.append(" and r2.acl_id = r1.acl_id and r2.depth = r1.depth-1 "
    			+ " and s.sco_id = r2.parent_acl_id " 
    			+ ((sortByOwner == true) ? ("order by owner_sco_id " + sortOrder) : ""));

        Statement ps = ctx.prepareStatement(selectUserFolderString.toString(), false);

        int paramIndex = 0;

        // The account id always binds at index 1 and the event ids follow it, because the account
        // placeholder comes first in the text.
        ps.setId(++paramIndex, accountId);
        
        if(eventIdList!=null && eventIdList.size()>0)
       {
             for(long eventId : eventIdList){
                ps.setLong(++paramIndex, eventId); 
             } 
            }
        
        return ps.getRows();
    }
    
    /**
     * This method will return actions table values based on target_acl_id.
     * @param ctx
     * @param targetAclId
     * @return
     * @throws Exception
     */
    public static Rows getActionByTargetAcl(Context ctx, Id targetAclId, String templateType) throws Exception {
        // The TEMPLATE_ID condition and its placeholder are added only when templateType is
        // non-null, so index 2 is bound in that case alone.
        Statement ps = ctx.prepareStatement(" SELECT * FROM PPS_ACTIONS WHERE "
                        + " TARGET_ACL_ID = ? " 
                        + ((templateType == null) ? "" : " AND TEMPLATE_ID = ?"), false);
        ps.setId(1, targetAclId);
        if(templateType != null) {
            ps.setLong(2, templateType);
        }
        return ps.getRows();
    }
    
    /**
     * This will return a rs containing all events that a user has attended.
     * @param ctx
     * @param Id PrincipalId
     * @return
     * @throws Exception
     */
    public static Rows getEventsAttendance(Context ctx, Id principalId, Id accountId) throws Exception 
    {

        // An event counts as attended when the principal has a transcript on the event's source
        // content that was created after the event sco and has status P, F, C or I. DISTINCT
        // collapses repeated transcripts into one row per event.
        Statement ps = ctx.prepareStatement("SELECT DISTINCT sco.*, t.principal_id " + "FROM pps_scos sco, pps_transcripts t "
                        + "WHERE t.principal_id = ? " + "AND t.sco_id = sco.source_sco_id "
                        + "AND t.date_created > sco.date_created "
                        + "AND t.status IN ('P', 'F', 'C', 'I') "
                        + "AND sco.disabled IS NULL "
                        + "AND sco.account_id=?", false);

        ps.setId(1, principalId);
        ps.setId(2, accountId);

        return ps.getRows();
    }
    
    public static Rows getEventAttendance(Context ctx, String scoId) throws Exception {


	    // The stored-procedure path is checked against the name "EventDAL.getDurationQuery" and
	    // passes scoId as a string argument.
	    if (ConfigProperty.dbUseStoredProcedures && 
			TextUtil.shouldMethodUseStoredProcedure("EventDAL.getDurationQuery")) {
		
		String sqlName = "EventDAL_getDurationQuery(?)";		
		String sqlText = ctx.getSqlForCommand(sqlName);
		Statement ps = ctx.prepareStatement(sqlText, false);		
		ps.setString(1, scoId);
		
		return ps.getRows();		
	    } else {

        // The inline path uses report mode with the attendance-report ticket match. A non-numeric
        // scoId throws NumberFormatException while the query is being built.
        Statement ps = ctx.prepareStatement(getDurationQuery(scoId), null);
			    
		return ps.getRows();
	    }
	}
	
	
	/** Constructs the query used when conducting data validation and report generation for the event attendance/duration reports.
	 * The default is to return the user details along with the duration calculations, whereas if principalOnly is true,
	 * then only the user details will be returned with the appropriate payload (see comments below)
     * 
	 * @param scoId
	 * @param principalOnly Use true to pick up the user name/user details and see if the record exists (e.g. for validation)
	 * @param isEventAttendanceReport true matches tickets containing "l-", false only tickets starting with "l-"
	 * @return
	 */
	public static String getDurationQuery(String scoId, boolean principalOnly, boolean isEventAttendanceReport) {
		
		// Three buffers are filled together: the outer columns, the inner DISTINCT columns and the
		// GROUP BY list. Every non-aggregated outer column must also appear in groupByBuf.
		StringBuffer columnsBuf = new StringBuffer(" x.PRINCIPAL_ID, ");
		StringBuffer innerColumnsBuf = new StringBuffer("       content_tr.principal_id, ");
		StringBuffer groupByBuf = new StringBuffer(" x.PRINCIPAL_ID");
		
		// if (principal-only mode), then put the user-id and user detail columns ("login", "name" from pps_principals) to be returned for validating the 
		// user against the PPS_TRANSCRIPTS record.  Otherwise (normal, "report mode")
		// ensure that the date and duration columns are put in the columns buffer to be picked up
		if (principalOnly) {
		    
		    // In principal-only mode the result has one row per principal, with login and name and
		    // no dates. This is enough to check that matching transcripts exist.
		    columnsBuf.append("x.login, x.name AS principal_name ");
		    // note that principal-id is already present by default
		    innerColumnsBuf.append("       p.login, p.name ");
		    groupByBuf.append(", x.login, x.name");
		    
		} else {
		    // The aggregates run over the inner rows of one principal. first_in is the earliest
		    // adjusted start. last_out is the latest close, or the event end when a transcript is
		    // still open. duration is the sum of seconds across sessions, cast to bigint so large
		    // totals do not overflow.
		    columnsBuf.append("MIN(x.DATE_CREATED) AS first_in, ");
		    columnsBuf.append("MAX(COALESCE(x.date_closed, x.date_end)) AS last_out, ");
		    columnsBuf.append("SUM(CAST(DATEDIFF(ss, x.date_created, COALESCE(x.date_closed, x.date_end)) AS bigint)) as duration ");

		    // Start and close times earlier than the event begin are moved up to it. Take an event
		    // from 10:00 to 11:00, one session from 9:50 to 10:30 and one open session starting at
		    // 10:40. The first counts as 10:00 to 10:30, which is 1800 s, and the second runs
		    // until the event end, which is 1200 s. The duration is 3000, first_in is 10:00 and
		    // last_out is 11:00. A null date_closed stays null through the CASE.
		    innerColumnsBuf.append(" CASE WHEN content_tr.date_created < s.date_begin THEN s.date_begin ELSE content_tr.date_created END AS date_created, ");
		    innerColumnsBuf.append(" CASE WHEN content_tr.date_closed < s.date_begin THEN s.date_begin ELSE content_tr.date_closed END AS date_closed, s.date_end ");
		}
		
		// The event transcript and the content transcript are tied through the same SESSION_ID. An
		// event transcript qualifies if it is closed and overlaps the event range, or if it is
		// open and began no later than the event end. When isEventAttendanceReport is true the
		// ticket may contain "l-" anywhere; otherwise it must start with it. scoId is parsed as a
		// long before being inserted.
		String query = "SELECT" 
		  + columnsBuf.toString()
		  + "FROM   (     SELECT distinct " + innerColumnsBuf.toString() + "     FROM PPS_SCOS AS s"
		  + "        JOIN PPS_TRANSCRIPTS AS event_tr ON s.SCO_ID = event_tr.SCO_ID"
		  + "        JOIN PPS_PRINCIPALS AS p ON event_tr.PRINCIPAL_ID = p.PRINCIPAL_ID"
		  + "        JOIN PPS_TRANSCRIPTS AS content_tr ON s.SOURCE_SCO_ID = content_tr.SCO_ID"

		  + "      WHERE(s.SCO_ID = " + Long.parseLong(scoId) + ") "
          + "\t\tand (event_tr.status IN ('P', 'F', 'C', 'I'))"
          + "        and (content_tr.STATUS IN ('P', 'F', 'C', 'I'))"
		  + "        and content_tr.PRINCIPAL_ID IS NOT NULL"
		  + "        and event_tr.PRINCIPAL_ID IS NOT NULL"
          + "        and ((event_tr.date_closed IS NOT NULL AND event_tr.date_created <= s.date_end and event_tr.date_closed >= s.date_begin)" // closed transcript overlapping the event range
          + "            OR (event_tr.date_closed IS NULL AND event_tr.date_created <= s.date_end)) " // lenient range check if no closed transcript exists
          + (isEventAttendanceReport ? "       and event_tr.TICKET LIKE '%l-%' ":"       and event_tr.TICKET LIKE 'l-%' ") + "       and content_tr.SESSION_ID = event_tr.SESSION_ID"
          + "   ) x "
		  + "GROUP BY"
		  + groupByBuf.toString();
		         
        return query;
	}
	
    /**
     * Default form: report columns, with the attendance-report ticket match.
     */
    public static String getDurationQuery(String scoId) {
        return getDurationQuery(scoId, false, true);
    }
	  
    /**
     * This method finds users with the given where condition
     * and returns their firstName and lastName
     * @param ctx
     * @param userIdSubQueryStr
     * @return Rows with informations like userId, firstName, lastName
     * @throws Exception 
     */
    public static Rows getUsersFirstLastNames(Context ctx, String userIdSubQueryStr) throws Exception
    {
        // userIdSubQueryStr is placed inside IN (...) as is, so it must be a list of ids or a
        // subquery returning principal ids. Principals that have neither a first nor a last name
        // field are left out.
        Statement ps = ctx.prepareStatement("SELECT "
                                                + "   p.principal_id,"
                                                + "    af_first_name.value AS first_name,"
                                                + "    af_last_name.value AS last_name"
                                    + " FROM pps_principals p"
                                    + "    OUTER APPLY (SELECT TOP 1 value FROM pps_acl_fields af WHERE p.principal_id=af.acl_id AND af.field_id=?) af_first_name"
                                    + "    OUTER APPLY (SELECT TOP 1 value FROM pps_acl_fields af WHERE p.principal_id=af.acl_id AND af.field_id=?) af_last_name"
                                    + " WHERE p.principal_id IN (" + userIdSubQueryStr + ")"
                                    + "    AND (af_first_name.value IS NOT NULL OR af_last_name.value IS NOT NULL)"
                                    );
        
        // Field ids are bound in the order of the two OUTER APPLY clauses: first name, then last
        // name.
        ps.setLong(1, FieldName.AF_FIRST_NAME);
        ps.setLong(2, FieldName.AF_LAST_NAME);
        return ps.getRows();
    }
    
    /**
     * Returns the approved users of an event, including invited users, with their social tracking source. 
     * @param ctx
     * @param scoId
     * @return
     * @throws Exception
     */
    public static Rows getApprovedUsers(Context ctx, String scoId) throws Exception {

    	// Approved here means the permission list includes INVITED. getRegisterdUsers passes
    	// false, so it leaves invited-only users out.
    	Statement ps = ctx.prepareStatement(getListOfUsersWithSocialQuery(scoId, true, false), null, false);
        Rows rows = ps.getRows();

        // the list of recipients could be really long, so allow a bigger number of rows
        rows.setMaxRows(ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio);

        return rows;
    }

    /**
     * Returns the registered users of an event with their social tracking source. 
     * @param ctx
     * @param scoId
     * @return Rows of registered users
     * @throws Exception
     */
    public static Rows getRegisterdUsers(Context ctx, String scoId) throws Exception {

    	// Same query as getApprovedUsers, but without invited users and without the raised row
    	// limit.
    	Statement ps = ctx.prepareStatement(getListOfUsersWithSocialQuery(scoId, false, false), null, false);
        return ps.getRows();
  
    }

    /**
     * Wraps the user list and LEFT JOINs social tracking on event and participant. Users without a
     * tracking row still appear, with a null idp_source. With principalIdOnly set, only
     * PRINCIPAL_ID is selected.
     */
    public static String getListOfUsersWithSocialQuery(String scoId, boolean includeInvited, boolean principalIdOnly)
            throws Exception {
        StringBuilder query = new StringBuilder("SELECT f.PRINCIPAL_ID");
        if (!principalIdOnly) {
            query.append(", f.NAME, f.LOGIN, f.PERMISSION_ID, nt.idp_source");
        }
        query.append(" FROM (");
        query.append(getListOfUsersQuery(scoId, includeInvited, false));

        // idsOnly is passed as false above because this join needs f.ACL_ID and the outer select
        // reads NAME, LOGIN and PERMISSION_ID.
        query.append(") AS f LEFT OUTER JOIN PPS_SOCIAL_TRACKING AS nt ON nt.EVENT_ID = f.ACL_ID and nt.PARTICIPANT_ID = f.principal_id");

        if (logger.isDebugEnabled())
            logger.debug(query.toString());

        return query.toString();
    }

    /**
     * Permissions are checked through group rollup: the acl entry belongs to a group containing
     * the user, and the user's own entries count only if the rollup includes the user as a group
     * of itself. has_children = 0 keeps leaf principals, and the public and logged-in principals
     * are excluded. scoId and every constant are written into the text as numbers.
     */
    public static String getListOfUsersQuery(String scoId, boolean includeInvited, boolean idsOnly)
            throws Exception {
        Vector<String> permissionList = getListOfPermissionsCheckForRegisteredUsers(includeInvited);

        StringBuilder query = new StringBuilder("SELECT p.PRINCIPAL_ID ");

        if (!idsOnly) {
            query.append(", p.NAME, p.LOGIN, ae.PERMISSION_ID, ae.ACL_ID ");
        }
        query.append("FROM PPS_PRINCIPALS AS p "
                + "JOIN pps_users u ON p.principal_id = u.user_id "
                + "JOIN pps_group_member_rollup r ON r.principal_id = p.principal_id "
                + "JOIN pps_acl_entries ae ON ae.principal_id = r.group_id "
                + "WHERE ae.ACL_ID = " + Long.parseLong(scoId)
                + " AND p.has_children = 0 "
                + " AND p.PRINCIPAL_ID not in ( " + Row.parseLong(Principal.ID_PUBLIC, "prepared-statement")
                + " , " + Row.parseLong(Principal.ID_LOGGED_IN, "prepared-statement") + " ) "
                + " AND permission_id in ( ");

        // The permission list always has at least five entries, so the loop always closes the IN
        // parenthesis. A separator goes between entries and " ) " after the last one. For example,
        // five values give "a , b , c , d , e ) ".
        for (int i = 0; i < permissionList.size(); i++) {
            query.append(Row.parseLong(permissionList.get(i), "prepared-statement"));
            if (i != permissionList.size() - 1) {
                query.append(" , ");
            } else {
                query.append(" ) ");
            }
        }

        return query.toString();
    }
    
    /**
     * Returns the tracking row for one event and participant. Because createTrackingForSocial
     * inserts only when no such pair exists, at most one row is expected.
     */
    public static Row getSocialProfileForEventAndParticipant(Context ctx, Id scoId, Id userId) throws Exception {
        String sql = "SELECT q.id, q.event_id, q.participant_id, q.idp_source from PPS_SOCIAL_TRACKING q "
                + "WHERE q.event_id = ? "
                + "AND q.participant_id = ?";

        Statement ps = ctx.prepareStatement(sql, false);
        ps.setId(1, scoId);
        ps.setId(2, userId);
        return ps.getRow();
    }
        
    public static void createTrackingForSocial(Context ctx, SocialTracking profile) throws Exception {    	
    	// INSERT ... SELECT ... WHERE NOT EXISTS makes the insert do nothing when the event
    	// already has a row for this participant. Placeholders 5 and 6 repeat the event and
    	// participant for that check.
    	String sql = "insert into PPS_SOCIAL_TRACKING (id, event_id, participant_id, idp_source) "
    			+ " select ?, ?, ?, ? "
    			+ "where not exists (select * from PPS_SOCIAL_TRACKING where event_id = ? and participant_id = ?)";
        Statement ps = ctx.prepareStatement(sql, false);
        // A new id is drawn from getNextId on every call, including calls where the row already
        // exists and nothing is inserted.
        ps.setId(1, ctx.getNextId());
        ps.setId(2, profile.getId(SocialTracking.EVENT_ID));
        ps.setId(3, profile.getId(SocialTracking.PARTICIPATNT_ID));
        ps.setString(4, profile.getString(SocialTracking.IDP_SOURCE));
        ps.setId(5, profile.getId(SocialTracking.EVENT_ID));
        ps.setId(6, profile.getId(SocialTracking.PARTICIPATNT_ID));
    	ps.executeUpdates();
    }
  

    /**
     * The permission names that make a user count as registered. Invited is added only on request,
     * giving either five or six entries, in this order.
     */
    private static Vector<String> getListOfPermissionsCheckForRegisteredUsers(Boolean includeInvited) {
        Vector<String> permissionchecks = new Vector<>();
        permissionchecks.add(AclEntry.VIEW);
        permissionchecks.add(AclEntry.PENDING);
        permissionchecks.add(AclEntry.DENIED);
        permissionchecks.add(AclEntry.HOST);
        permissionchecks.add(AclEntry.MINI_HOST);
        if (includeInvited){
            permissionchecks.add(AclEntry.INVITED);
        }
        return permissionchecks;
    }


    /**
     * copy tags from source event.
     * @param ctx
     * @param duplicateEvent
     * @param scoId
     * @throws Exception
     */
    public static void updateAclTags(Context ctx, Sco duplicateEvent, Id scoId) throws Exception {

        // Copies every tag link of the source sco onto the duplicate's id in a single INSERT ...
        // SELECT. Links the duplicate already has are not checked first.
        Statement aclTagPs = ctx
                .prepareStatement("INSERT INTO pps_acl_tags (acl_id, tag_id) "
                        + " select ?  , tag_id from pps_acl_tags where acl_id = ? ",false);
        aclTagPs.setId(1, duplicateEvent.getId(Sco.ID));
        aclTagPs.setId(2, scoId);
        aclTagPs.executeUpdates();
    }
    
    
    /*
     * This method will copy the email details
     * 
     */
    public static void copyEmailDetails(Context ctx, Action dupAction,
            Id actionId) throws Exception {

        // Copies the email alias links of the source action onto the duplicate action. The target
        // id is read through the EmailDetail.ACTION_ID field of dupAction.
        Statement emailDetailsPs = ctx
                .prepareStatement("INSERT INTO PPS_EMAIL_DETAILS (action_id, email_alias_id) "
                        + " select ?  , email_alias_id from PPS_EMAIL_DETAILS where action_id = ? ", false);
        emailDetailsPs.setId(1, dupAction.getId(EmailDetail.ACTION_ID));
        emailDetailsPs.setId(2, actionId);
        emailDetailsPs.executeUpdates();
    }

    /**
     * This method will return the events (and, if includeSubfolders is set, the folders) directly inside the given folderId
     * @throws Exception      
     */

    public static Rows getEventsByFolder(Context ctx, Id folderId, Boolean includeSubfolders) throws Exception {
            
            Statement ps;
    
            // includeSubfolders is a Boolean that is unboxed here, so it must not be null. When it
            // is true, direct child folders are returned along with events. Both branches are
            // limited to direct children of folderId in the current account and join the account
            // row to get domain_name.
            if(includeSubfolders)
            {
                    String sql = "SELECT s.sco_id, s.type, s.name, a.domain_name, s.url_path, s.date_begin, s.date_end "
                            + "FROM PPS_SCOS AS s, PPS_Accounts as a "
                            + "WHERE s.folder_id = ? AND ( s.type = ? OR s.type = ?)"
                                    + "AND s.account_id = ? "
                                    + "AND s.account_id = a.account_id "
                                    + "AND s.disabled IS NULL ";
                
                    ps = ctx.prepareStatement(sql, false);
    
                    ps.setId(1, folderId);
                    ps.setLong(2, Sco.TYPE_EVENT);
                    ps.setLong(3, Sco.TYPE_FOLDER);
                    ps.setId(4, ctx.getAccount());
            }
            else
            {
                    String sql = "SELECT s.sco_id, s.type, s.name, a.domain_name, s.url_path, s.date_begin, s.date_end "
                        + "FROM PPS_SCOS AS s, PPS_Accounts as a "
                        + "WHERE s.folder_id = ? AND s.type = ? "
                                + "AND s.account_id = ? "
                                + "AND s.account_id = a.account_id "
                                + "AND s.disabled IS NULL ";
            
                    ps = ctx.prepareStatement(sql, false);
    
                    ps.setId(1, folderId);
                    ps.setLong(2, Sco.TYPE_EVENT);
                    ps.setId(3, ctx.getAccount());
            }
                    
            return ps.getRows();
    }


    /**
     * retrieve all events for a source_sco_id.
     * @throws Exception
     */

    public static Rows getEventsBySourceScoId(Context ctx, Id sourceScoId) throws Exception {

        // Lists every enabled event in the current account built from the given content sco. It is
        // the many-row form of getEventFromContent.
        String sql = "SELECT s.sco_id FROM pps_scos s "
                + "WHERE s.source_sco_id = ? AND s.type = ?"
                + " AND s.account_id = ? "
                + "AND s.disabled IS NULL ";

        Statement ps = ctx.prepareStatement(sql, false);

        ps.setId(1, sourceScoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, ctx.getAccount());
        
        return ps.getRows();
    }
    
    /**
     * retrieve the number of principals per status for the given email action
     * @throws Exception
     */
    public static Rows getEmailStatusCount(Context ctx, Id failedEmailActionId) throws Exception
    {
    	// Returns one row per status with the number of principals in that status for the action.
    	Statement ps = ctx.prepareStatement("SELECT status AS action_status, COUNT(*) AS status_count FROM pps_action_principal_status WITH(NOLOCK) WHERE action_id= ? GROUP BY status");
            
		// The Id is bound as its raw database long.
		ps.setLong(1, failedEmailActionId.getDatabaseId());
		return ps.getRows();
    }

    /**
     * get the event current status
     * @throws Exception
     */

    public static Row getEventCurrentStatus(Context ctx, Id scoId) throws Exception {

        // Returns a single row with the event's dates and status, only for an enabled event in the
        // current account.
        String sql = "SELECT s.date_begin, s.date_end, ed.event_status "
                + "FROM pps_scos s, pps_event_details ed "
                + "WHERE s.sco_id = ? AND s.type = ?"
                + " AND s.account_id = ? "
                + "AND s.disabled IS NULL "
                + "AND s.sco_id = ed.event_id";

        Statement ps = ctx.prepareStatement(sql, false);

        ps.setId(1, scoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, ctx.getAccount());

        return ps.getRow();
    }



    /**
     * get list of events of the account
     * @throws Exception
     */

    public static Rows getEvents(Context ctx, Id accountId, Filter filter) throws Exception
    {

    	 String sql = "SELECT s.sco_id, s.name, s.source_sco_id, s.date_begin, s.date_end "
                 + "FROM pps_scos s "
                 + "WHERE s.account_id = ? AND s.type = 16 AND s.disabled IS NULL ";                                    
                        

        // The filter supplied by the caller is applied on top of the fixed account and type 16
        // conditions. The account id is the only placeholder.
        Statement ps = ctx.prepareStatement(sql, filter, false);
        int paramIndex = 1;
        ps.setId(paramIndex++, accountId);
        return ps.getRows();
    }
    
	/**
	 * Verifies if given asset id is an event output asset or not.
	 * @param ctx : Context Instance
	 * @param assetId : Asset id to query for
	 * @return
	 * @throws Exception
	 */
	public static boolean isEventOutputAsset(Context ctx, Id assetId) throws Exception
	{
		// Matches an asset only when it is an undeleted output asset of the current version of an
		// event-type sco with the event icon.
		String sql =
                        "SELECT s.sco_id "
                                + "FROM pps_sco_assets sa WITH(NOLOCK) "
                                + "JOIN pps_scos s WITH(NOLOCK) "
                                + "ON sa.sco_id = s.sco_id AND sa.version = s.version "
                                + "WHERE sa.asset_id = ? AND sa.deleted IS NULL "
                                + "AND s.TYPE=? "
                                + "AND s.ICON=? "
                                + "AND sa.ASSET_TYPE=?";

		// wrapWithExists turns the select into a query returning a boolean column named after the
		// EXISTS result type. That is why the column is read by that lowercased name below.
		Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

		ps.setId(1, assetId);
		ps.setLong(2, Sco.TYPE_EVENT);
        ps.setLong(3, Sco.ICON_EVENT);
        ps.setLong(4, ScoAsset.TYPE_OUTPUT);

		// Reads the exists column, so the method returns false when no matching row is found.
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		
		return result;
	}
        
    /**
     * This will return info event from the given recording sco, all inputs belonging to same event session will return same row,
     * this assumes that within a given duration no two events are scheduled on top of each other.
     * @param ctx
     * @param recordingSco Recording sco row
     * @return Event row belonging to event start time
     * @throws Exception
     */
    public static Row getEventFromRecording(Context ctx, Row recordingSco) throws Exception {
        // An event matches when it overlaps the recording's time range. ORDER BY date_begin with
        // TOP 1 returns the earliest one. For example, a recording from 10:15 to 10:45 matches an
        // event from 10:00 to 11:00, because that event ends after 10:15 and begins before 10:45.
        String sql = "SELECT TOP 1 event.* "
                        + "FROM pps_scos event "
                        + "WHERE event.source_sco_id = ? AND event.type = ? AND event.account_id = ? "
                        + "AND event.date_end > ? AND event.date_begin < ? "
                        + "ORDER BY event.date_begin";
        
        Statement ps = ctx.prepareStatement(sql);
        
        // The recording's folder id is compared with the event's source_sco_id, so events are
        // matched through the content the recording belongs to.
        ps.setId(1, recordingSco.getId(Sco.FOLDER_ID));
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, ctx.getAccount());
        // Recording begin is compared with the event end, and recording end with the event begin.
        // This order is what produces the overlap test.
        ps.setDate(4, recordingSco.getDate(Sco.DATE_BEGIN));
        ps.setDate(5, recordingSco.getDate(Sco.DATE_END));
        
        return ps.getRow();
    }
}

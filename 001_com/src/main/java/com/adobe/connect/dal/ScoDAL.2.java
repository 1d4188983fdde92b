package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.sco.ScoManager;
import java.util.Date;
import java.util.List;

/**
 * Static query helpers for sco rows, written for SQL Server (TOP, outer apply, WITH (NOLOCK),
 * datediff_big).
 */
public class ScoDAL {	
	
	public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
		// Picks the type 3 asset linked at the version returned by getMaxVersion, together with
		// the owning sco's account.
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, s.account_id " +
											" FROM pps_assets a, pps_sco_assets sa, pps_scos s " +
											" WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = 3 AND s.sco_id = sa.sco_id " +
											" AND sa.version = ? ", false);
		ps.setId(1, sco);
		ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRow();
	}
	
	public static void updateScoAsset(Context ctx, Id sco, String type, long bytes, long files) throws Exception {
		// Only the asset at the sco's current version (sa.version = s.version) is updated. The
		// subquery is compared with =, so more than one matching asset makes the statement fail,
		// and no match updates nothing.
		Statement ps = ctx.prepareStatement("UPDATE pps_assets SET byte_count = ?, file_count = ? " + 
											"WHERE asset_id = ( SELECT sa.asset_id " +
											"FROM pps_sco_assets sa, pps_scos s " +
											" WHERE sa.sco_id = ? " +
											"    AND sa.asset_type = ? " +
											"    AND sa.sco_id = s.sco_id " +
											"    AND sa.version = s.version)", false);
 
		ps.setLong(1, bytes);
		ps.setLong(2, files);
		ps.setId(3, sco);
		ps.setLong(4, type);
		ps.executeUpdate();
	}
	
	public static void updateScoAsset(Context ctx, Id sco, Id assetId, String type, Id elevatedLicenseId, Date elevatedLicenseDateStart, long version) throws Exception {
		// Changes only the link row for this exact sco, asset, type and version, and skips rows
		// marked deleted. The asset row itself is not touched.
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets SET elevated_license_id = ?, elevated_license_date_start = ? WHERE asset_id = ? " + 
											"    AND asset_type = ? " +
											"    AND sco_id = ? " +
											"    AND version = ? " +
											"    AND deleted is null", false);	
		ps.setId(1, elevatedLicenseId);
		ps.setDate(2, elevatedLicenseDateStart);
		ps.setId(3, assetId);
		ps.setLong(4, type);
		ps.setId(5, sco);
		ps.setLong(6, version);
		ps.executeUpdate();
	}
	
	/**
	 * Defaults: no source sco name, no edit details, secondsFlag true.
	 */
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters) throws Exception {
		return getContents( ctx,  sco,  folder,  filter,  counters,
			false,  false,  true);
	}
	
	
	/**
	 * Returns the contents of a container sco 
	 * 
	 * @param ctx Context
	 * @param sco sco-id
	 * @param folder comma separated tree_id for filtering results; if not given, the contents of sco itself are returned
	 * @param filter sort column
	 * @param counters to include or not counter in the result data
	 * @param getSourceSCOName -- flag to check whether the source sco name need to fetched or not
	 * @param getEdited -- flag to check whether getting the detail of archive edited or not
	 * @param secondsFlag -- not used; duration is returned in seconds
	 * @return Rows
	 * @throws Exception
	 */
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters,
		boolean getSourceSCOName, boolean getEdited,boolean secondsFlag) throws Exception {
		
		// Defaults: not from the template manager, no blog columns, disabled scos excluded, no
		// invalid-type exclusion, custom pods included, no seminar filter.
		return getContents(ctx, sco, folder, filter, counters, getSourceSCOName, getEdited,secondsFlag,false,  false, false, false, true, ScoManager.SeminarFilter.NO_FILTER);

	}
	
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters,
			boolean getSourceSCOName, boolean getEdited,boolean secondsFlag,  boolean isTemplateManager,
			boolean isBlogGenerationEnabled, boolean includeDisabledScos, boolean removeInvalidContentTypes, boolean includePodHybrid, ScoManager.SeminarFilter showOnlySeminars ) throws Exception {
		    // Uses the context's own account for both the seminar check and the optional account
		    // restriction.
		    return getContents(ctx, ctx.getAccount(), sco, folder, filter, counters, getSourceSCOName, getEdited,secondsFlag,
					   isTemplateManager, isBlogGenerationEnabled, includeDisabledScos, removeInvalidContentTypes, includePodHybrid, showOnlySeminars );
	}

	
	private static String contentToExclude() {
		
		List<String> excludedExtensions = ConfigProperty.contentInvalidTypes;
		StringBuilder exclusionCondition = new StringBuilder();
		for(String extension : excludedExtensions) {
			// Extensions are written into the SQL text, not bound, so this adds no placeholders
			// and leaves the binding order alone. "mp4" becomes AND s.name NOT LIKE '%.mp4'. An
			// empty list adds no condition.
			exclusionCondition.append(" AND s.name NOT LIKE '%.").append(extension.trim()).append("'");
		}
		return exclusionCondition.toString();
	} 
	
	/**
	 * Trims each entry, so "12, 34" yields "12" and "34". String.split drops trailing empty
	 * entries, so "12,34," also yields two ids.
	 */
	private static String[] splitFolderIds(String folder) {
		String[] ids = folder.split(",");
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
		}
		return ids;
	}
	
	/**
	 * One placeholder per id, separated by commas: three ids give "?, ?, ?". Callers bind the ids
	 * in the same order.
	 */
	private static String folderPlaceholders(String[] ids) {
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				placeholders.append(", ");
			}
			placeholders.append('?');
		}
		return placeholders.toString();
	}
	
	/**
	 * Returns the contents of a container sco 
	 * 
	 * @param ctx Context
	 * @param accountId accountId.
	 * @param sco sco-id
	 * @param folder comma separated tree_id for filtering results; if not given, the contents of sco itself are returned
	 * @param filter to sort column
	 * @param counters to include or not counter in the result data
	 * @param getSourceSCOName -- flag to check whether the source sco name need to fetched or not
	 * @param getEdited -- flag to check whether getting the detail of archive edited or not
	 * @param secondsFlag -- not used; duration is returned in seconds
	 * @param isTemplateManager -- to check if the request is from templateManager
	 * @param isBlogGenerationEnabled -- feature flag for blogGeneration 
	 * @param includeDisabledScos -- flag to check if disabledScos also to be fetched for optimise contents
	 * @param removeInvalidContentTypes -- flag to exclude content with invalid types
	 * @param includePodHybrid -- flag to include marketplace custom pods or not
	 * @param showOnlySeminars Filter for different types of Seminars 
	 * @return Rows
	 * @throws Exception
	 */	
	
	public static Rows getContents(Context ctx, Id accountId, Id sco, String folder, Filter filter, boolean counters,
			boolean getSourceSCOName, boolean getEdited,boolean secondsFlag,  boolean isTemplateManager,
			boolean isBlogGenerationEnabled, boolean includeDisabledScos, boolean removeInvalidContentTypes, boolean includePodHybrid,  ScoManager.SeminarFilter showOnlySeminars) throws Exception {
		
		String datediffsql = null;
		String datepartsql = null;
		// A null or empty folder lists the sco's own children through folder_id = ?. Otherwise
		// each comma-separated id gets its own placeholder.
		String[] folderIds = folder != null && !folder.isEmpty() ? splitFolderIds(folder) : null;
		
		// Used when no duration field exists: the seconds between begin and end, e.g. 10:00:00 to
		// 11:30:00 gives 5400. The _big form returns bigint.
		datediffsql = "select datediff_big(second, s.date_begin, s.date_end)";
		// Turns a stored duration into seconds from its time-of-day parts: '01:02:03' gives 1*3600
		// + 2*60 + 3 = 3723.
		datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value FROM pps_acl_fields WHERE ";

		// The flags switch columns and conditions on and off. Placeholders in the final text
		// appear in this order: seminar account, folder ids or sco, optional account, then seminar
		// quota type and grace days.
		StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT s.sco_id, s.source_sco_id, s.name, s.folder_id, s.description, s.type, s.icon, s.display_seq, s.url_path, s.date_begin, s.date_end, s.date_created, " +
				( includeDisabledScos ? "s.disabled, " : "" ) + // Optional: Retrieve the disabled column when disabled SCOs are included
				"s.date_modified, " +
				( isTemplateManager ? "p.NAME as created_by, " : "" ) + // Optional: Retrieve template creator's name if isTemplateManager is true
				( isBlogGenerationEnabled ? "t_blogGen.status  as blog_status, t_blogGen.BODY as blog_status_details, t_blogGen.DATE_MODIFIED as blog_modified, t_eventDetails.EVENT_STATUS," +
						"t_blogGen_rec.value as rec_sco," +
						"t_blogGenVariant.value as variant, " : "" ) + // Optional: Retrieve blog generation status, recording details, and variant if isBlogGenerationEnabled is true
				"cast(isnull((select top 1 ssn.* from(" + datepartsql +
				"acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = " + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) +
				(!includeDisabledScos ? " AND s.disabled IS NULL" : "" ) + // Skip disabled SCOs unless they are included
				") ssn), (" + datediffsql + ") ) as bigint) as duration, " + // Subquery: Duration in seconds from pps_acl_fields if available, else from the date range
				(getEdited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
				"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, " : "" ) + // Optional: Retrieve recording edit indicator if getEdited is true
				(getEdited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
				"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, " : "" ) + // Optional: Retrieve edited recording duration if getEdited is true
				(getSourceSCOName ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id" +
				" and s.disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, " : "" ) + // Optional: Retrieve source SCO name if getSourceSCOName is true
				(getSourceSCOName ? ("CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) " +
				" WHEN 1 THEN 'course' WHEN 4 THEN 'flv' WHEN 5 THEN 'swf' WHEN 6 THEN 'image' WHEN 7 THEN 'session' WHEN 8 THEN 'archive' WHEN 9 THEN 'attachment' WHEN 19 THEN 'virtual-classroom' WHEN 20 THEN 'transcript' WHEN 1000 THEN 'presentation' WHEN 1011 THEN 'meeting-template' WHEN 1020 THEN 'captivate' WHEN 1021 THEN 'authorware' WHEN 1022 THEN 'html' WHEN 1023 THEN 'producer' WHEN 1024 THEN 'mp3' WHEN 1025 THEN 'pdf' WHEN 1026 THEN 'pdf2swf' WHEN 1027 THEN 'f4v' WHEN 1028 THEN 'mp4' WHEN 1029 THEN 'scorm' WHEN 1030 THEN 'captivate-html5' WHEN 1031 THEN 'captivate-html5s' WHEN 1032 THEN 'presentation-html' WHEN 1033 THEN 'producer-html' WHEN 1035 THEN 'captivate-hybrid' WHEN 1036 THEN 'presentation-hybrid' WHEN 1037 THEN 'producer-hybrid' WHEN 1038 THEN 'pod-hybrid' WHEN 1039 THEN 'pod-html' WHEN 1040 THEN 'pod-swf' ELSE 'no-source-icon' END" +
				" as source_sco_icon, ") : "" ) + // Optional: Determine source SCO icon based on its type
				"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag," +
				"CASE s.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" +
				(counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in " + // Only SCOs of type 0 get a byte count
						"(SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, " + // Total byte count of the assets associated with the SCO, 0 for other types
						"CASE WHEN s.type <> 0 THEN 0 ELSE " + // Check if SCO type is not 0
						"\t(SELECT TOP 1 total_system_storage_kb  " + // Select the total system storage used by the SCO
						"\tFROM REPORTING_VIEW_DISK_USAGE  " + // From a reporting view for disk usage
						"\tWHERE dim_sco_details_sco_id = s.sco_id) END AS sco_user_storage_kb, " + // Where the SCO ID matches
						"(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and s.disabled is null) as ref_count , " + // Get the count of SCOs referencing the current SCO as source
						"(SELECT max(ptr.date_created) FROM pps_transcripts ptr WHERE ptr.status IN ('P', 'F', 'C', 'I') and (ptr.sco_id = s.sco_id OR " + // Get the latest creation date of transcripts for the SCO or the SCOs referencing it
						"ptr.sco_id IN (SELECT sco.sco_id FROM pps_scos sco WHERE sco.source_sco_id = s.sco_id))) AS last_viewed_date " : "" ) +  //last viewed date is the latest date on which a transcript was created for this content

						" , CASE WHEN s.ICON = 3 AND s.TYPE = 3 AND EXISTS " + // Check if content is a seminar
						" (select b.sco_id  from pps_scos b WITH (NOLOCK) " + // Select b.sco_id from pps_scos b
						" where b.folder_id in (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " + // Where the folder ids are in the specified set
						"\t(select tree_id from pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' AND t.account_id=?)  )" + // Find the tree id for seminars
						" and s.SCO_ID = b.sco_id)  THEN 'true' ELSE 'false'  END AS is_seminar " + // Check if the sco_id matches a seminar folder
						
						" FROM pps_scos s " + // From the pps_scos table
						(isTemplateManager ? "left join PPS_ACLS acls on s.SCO_ID = acls.ACL_ID left join PPS_PRINCIPALS p on acls.OWNER_PRINCIPAL_ID = p.PRINCIPAL_ID " : "")+  // Optional: Join to get creator's name if isTemplateManager is true
						
						(isBlogGenerationEnabled ? 
						"outer apply(select top 1 status, DATE_MODIFIED, BODY from PPS_ACTIONS where  ACTION_TYPE_ID=11 and target_acl_id = s.sco_id) t_blogGen outer apply" +
						"(select top 1 EVENT_STATUS from PPS_EVENT_DETAILS where EVENT_ID = s.sco_id) t_eventDetails outer apply" +
						"(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1301) t_blogGen_rec outer apply" +
						"(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1303) t_blogGenVariant " : "") + // Optional: Retrieve blog generation status, recording details, and variant if isBlogGenerationEnabled is true
						"WHERE " + 
						(folderIds != null ? " folder_id IN (" + folderPlaceholders(folderIds) + ") ": " folder_id = ? ") + 
						(!includeDisabledScos ? "AND s.disabled IS NULL ": " "  ) + // Skip disabled SCOs unless they are included
						( ConfigProperty.optimizeScoContents && !ctx.isBama() ? "AND s.account_id = ? " : "") + // Optional: Restrict to the account if ConfigProperty.optimizeScoContents is true and this is not BAMA
						( ConfigProperty.enableRemoveInvalidContentTypes && removeInvalidContentTypes ? contentToExclude() : "") + // Remove disallowed content
						( includePodHybrid ? "" : " AND s.sco_id not in ( select content_id from PPS_CUSTOM_PODS_TRACKING_DETAILS ) ")); // Exclude marketplace custom pods unless requested

		// Set only by the two seminar cases, and each of them adds exactly two placeholders: the
		// quota id and the grace days.
		boolean bindLicenseGracePeriod = false;

		// A null filter throws NullPointerException here, as any switch on an enum does. The
		// shorter overloads pass NO_FILTER.
		switch (showOnlySeminars) {
			case NAMED_WEBINARS: {
				sql.append(" AND EXISTS (SELECT 1 FROM PPS_ACL_QUOTAS paq WITH (NOLOCK) ").
					append("JOIN PPS_SCOS sc WITH (NOLOCK) ")
					.append("ON  sc.sco_id = paq.ACL_ID ")
					.append("AND sc.disabled IS NULL ")
					.append("JOIN PPS_NAMED_WEBINAR_LICENSE_ALLOCATION nwla WITH (NOLOCK) ")
					.append("ON  nwla.LICENSE_ID = paq.ACL_ID ")
					.append("JOIN PPS_PRINCIPALS pp   WITH (NOLOCK) ")
					.append("ON  pp.principal_id = nwla.group_id ")
					.append("AND pp.disabled IS NULL ")
					.append("WHERE paq.ACL_ID in (select PARENT_ACL_ID from PPS_ACL_ROLLUP WITH (NOLOCK) where ACL_ID = s.sco_id) ")
					.append("AND paq.QUOTA_ID = ? ")
					.append(" AND paq.DATE_BEGIN <= GETUTCDATE() ")
					.append(" AND DATEADD(day, ?, paq.DATE_END) >= GETUTCDATE()) ");
				bindLicenseGracePeriod = true;
				break;
			}
			case SHARED_SEMINARS: {
				sql.append(" AND EXISTS (SELECT 1 FROM PPS_ACL_QUOTAS paq WITH (NOLOCK) ")
					.append("JOIN PPS_SCOS sc WITH (NOLOCK) ")
					.append("ON  sc.sco_id = paq.ACL_ID ")
					.append("AND sc.disabled IS NULL ")
					.append("WHERE paq.ACL_ID in (select PARENT_ACL_ID from PPS_ACL_ROLLUP WITH (NOLOCK) where ACL_ID = s.sco_id) ")
					.append("AND paq.QUOTA_ID = ? ")
					.append(" AND paq.DATE_BEGIN <= GETUTCDATE() ")
					.append(" AND DATEADD(day, ?, paq.DATE_END) >= GETUTCDATE()) ");
				bindLicenseGracePeriod = true;
				break;
			}
			default:
				break;
		
		}

			// Closes the derived table opened by "SELECT * FROM (" at the start of the query. It
			// must come after the seminar clauses, which belong to the inner WHERE.
			sql.append(") wrapper WHERE 1=1 ");

		// Bound as the day count in DATEADD(day, ?, paq.DATE_END), so a quota still matches for 30
		// days after it ends. A quota ending on January 1 keeps matching through January 31.
		long seminarLicenseGracePeriod = 30L;
			
			Statement ps = ctx.prepareStatement(sql.toString(),filter);
			
			// Bind parameters in the order of their placeholders; the seminar check's account comes first
			int index = 0;
			
			// The is_seminar subquery in the select list holds the first placeholder, so the
			// account id is always bound at index 1, before any WHERE placeholder, whatever the
			// flags are.
			index++;
			ps.setId(index, accountId);
			
			if (folderIds == null) {
				index++;
				ps.setId(index, sco);
			} else {
				// One setLong per id, in the same order folderPlaceholders emitted the question
				// marks.
				for (String folderId : folderIds) {
					index++;
					ps.setLong(index, folderId);
				}
			}

			// Must test exactly the same condition as the account clause in the WHERE, or every
			// later index shifts by one.
			if (ConfigProperty.optimizeScoContents && !ctx.isBama()) {
				index++;
				ps.setId(index, accountId);
			}

			// The quota type and then the grace days come after every other placeholder, because
			// both seminar clauses are appended after the WHERE built above. The type bound here
			// must match the case that set the flag.
			if (bindLicenseGracePeriod) {
				if(ScoManager.SeminarFilter.NAMED_WEBINARS.equals(showOnlySeminars)){
					index++;
					ps.setLong(index, AclQuota.TYPE_NAMED_WEBINAR);
				}else if(ScoManager.SeminarFilter.SHARED_SEMINARS.equals(showOnlySeminars)){
					index++;
					ps.setLong(index, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
				}				
				index++;
				ps.setLong(index, seminarLicenseGracePeriod);
			}
						

		Rows rows = ps.getRows();
		rows.rowCount();
		return rows;
	}
	
	public static Rows getFolderContents(Context ctx, Id sco, String folder, Filter filter, boolean counters, boolean getSourceSCOName, boolean getEdited, boolean webrtcInfo) throws Exception {
		filter.buildUtilityQueries(ctx.getUtilityQueries());
		String[] folderIds = folder != null && 0 != folder.length() ? splitFolderIds(folder) : null;
		// Numbers the rows with the filter's ORDER BY and returns one page. Here the fallback
		// duration is text in style 108 (hh:mi:ss), not seconds as in getContents. That style
		// keeps only the time of day, so a 25-hour span reads 01:00:00.
		Statement ps = ctx.prepareStatement("WITH scos AS ( "+
				"SELECT row_number() over" + " (" + filter.getOrderBySQL() + ") as row_id, * " +
				"FROM (" +
				"SELECT * FROM (SELECT sco_id, source_sco_id, name, folder_id, description, type, icon, " +
				"display_seq, url_path, date_begin, date_end, date_created, date_modified, " +
				"isnull((select top 1 ssn.* from" +
				"(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = " + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) +
				" AND s.disabled IS NULL) ssn),(select convert(varchar(10), (s.date_end - s.date_begin), 108))) as duration, " +
						(getEdited
								? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, "
								: "")  +
								(getEdited
								? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, "
								: "")  +
								(getSourceSCOName
								? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id" +" and disabled IS NULL "
										+"UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, "
								: "")  +
								(webrtcInfo
											? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE " +
											"acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
											" AND field_id = 1000" +
											" AND s.disabled IS NULL) ssn) as use_webrtc_audio_video, " +
											"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
											"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END " +
											"AND field_id = 1001" +
											" AND s.disabled IS NULL) ssn) as cas_delivered_recording, "
											: "")	+
								(getSourceSCOName
										? ("CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) " +
										" WHEN 1 THEN 'course' WHEN 4 THEN 'flv' WHEN 5 THEN 'swf' WHEN 6 THEN 'image' WHEN 7 THEN 'session' WHEN 8 THEN 'archive' WHEN 9 THEN 'attachment' WHEN 19 THEN 'virtual-classroom' WHEN 20 THEN 'transcript' WHEN 1000 THEN 'presentation' WHEN 1011 THEN 'meeting-template' WHEN 1020 THEN 'captivate' WHEN 1021 THEN 'authorware' WHEN 1022 THEN 'html' WHEN 1023 THEN 'producer' WHEN 1024 THEN 'mp3' WHEN 1025 THEN 'pdf' WHEN 1026 THEN 'pdf2swf' WHEN 1027 THEN 'f4v' WHEN 1028 THEN 'mp4' WHEN 1029 THEN 'scorm' WHEN 1030 THEN 'captivate-html5' WHEN 1031 THEN 'captivate-html5s' WHEN 1032 THEN 'presentation-html' WHEN 1033 THEN 'producer-html' WHEN 1035 THEN 'captivate-hybrid' WHEN 1036 THEN 'presentation-hybrid' WHEN 1037 THEN 'producer-hybrid' WHEN 1038 THEN 'pod-hybrid' WHEN 1039 THEN 'pod-html' WHEN 1040 THEN 'pod-swf' ELSE 'no-source-icon' END" +
										" as source_sco_icon, ") : "") +
								"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"+
								"CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" +
								(counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in " +
										"(SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, " +
										"CASE WHEN s.type <> 0 THEN 0 ELSE "+
										"\t(SELECT TOP 1 total_system_storage_kb  "+
										"\tFROM REPORTING_VIEW_DISK_USAGE  "+
										"\tWHERE dim_sco_details_sco_id = s.sco_id) END AS sco_user_storage_kb, " +
										"(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "") +
								" FROM pps_scos s WHERE " +
								(folderIds != null ? " folder_id IN (" + folderPlaceholders(folderIds) + ") ": " folder_id = ? ") +
								"AND disabled IS NULL" +
								") wrapper WHERE 1=1 " +
								") wrapper2" +
	        ") SELECT * FROM scos WHERE row_id BETWEEN ? AND ? ORDER BY row_id ASC");
		// The folder ids or the sco come first, then the two paging bounds, matching the order of
		// the placeholders in the text.
		int idx = 1;
		if (folderIds == null)
			ps.setId(idx++,sco);
		else
			for (String folderId : folderIds)
				ps.setLong(idx++, folderId);
		// The filter's start is zero-based while row_number starts at 1. A start of 20 with 10
		// rows selects row_id 21 to 30 inclusive.
		ps.setLong(idx++,filter.getStart() + 1);
		ps.setLong(idx,filter.getStart() + filter.getRows());
		Rows rows = ps.getRows();
		return rows;
	}
	
	
	public static Rows getSizes(Context ctx, Id container, Filter filter) throws Exception {
		return getSizes( ctx,  container,  filter, false);      
	}

}

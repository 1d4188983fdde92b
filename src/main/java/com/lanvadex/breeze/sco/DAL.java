/*
 * Runs the SQL behind scos, their assets, transcripts, notifications, attendance and seminar
 * reports. Each static method prepares a statement on the caller's Context, binds positional
 * parameters, and returns rows, one row, a derived value, or nothing after an update. Many queries
 * add SQL fragments conditionally, so the binding code mirrors every optional fragment and
 * position counters track the next marker. A sco's current assets are the pps_sco_assets rows
 * whose version equals pps_scos.version, and getMaxVersion supplies the next version when assets
 * are added or copied. The seminar methods combine several queries into XML strings.
 */
package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DAL {

	private static final Logger logger = Logger.getLogger(DAL.class);

	/**
	 * Lists every sco that pps_acl_rollup records as a parent of the given acl, with name, type,
	 * icon and rollup depth, largest depth first. Callers get the whole chain in one query instead
	 * of following folder_id upward step by step.
	 */
	protected static Rows getScoNav(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT sco_id, name, type, icon, depth "
				+ "FROM pps_scos s, pps_acl_rollup p "
				+ "WHERE p.acl_id = ? "
				+ "    AND p.parent_acl_id = s.sco_id "
				+ "ORDER BY depth DESC");
		ps.setId(1, sco);
		return ps.getRows();
	}

	protected static Rows getShortcuts(Context ctx, Id scoId) throws Exception {
		String prefix = "";
		if (ConfigProperty.sslOnly.equals("yes")) {
			prefix = "'https://'||";
		} else {
			prefix = "'http://'||";
		}
		// Without a sco, lists the account's enabled trees as their own shortcuts, with sco_id set
		// to the tree id. A logged-in user also gets, through UNION, the enabled shortcuts whose
		// acl is the user or the account, each tagged with the tree holding its target. The UNION
		// text carries the two extra markers, so the statement has one marker for anonymous
		// sessions and three for logged-in ones.
		if (scoId == null) {
			Statement ps = ctx.prepareStatement(""
					+ "SELECT t.tree_id, t.tree_id as sco_id, t.type, " 
					+ prefix + "a.domain_name as domain_name "
					+ "FROM pps_trees t, pps_scos s, pps_accounts a " 
					+ "WHERE s.sco_id = t.tree_id AND s.disabled IS NULL "
					+ " AND t.account_id = a.account_id " 
					+ " AND a.account_id = ? "
					+ (!ctx.isLoggedIn() ? "" 
							: ""
							+ "UNION SELECT t.tree_id, s.sco_id, u.type, " 
							+ prefix + "a.domain_name as domain_name "
							+ "FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, "
							+ "pps_accounts a, pps_acl_rollup r "
							+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id "
							+ "AND r.acl_id = s.sco_id AND t.account_id = s.account_id "
							+ "AND s.disabled IS NULL AND u.acl_id IN (?, ?) "
							+ "AND s.account_id = a.account_id ")
					+ "ORDER BY t.type ASC");

			// Position 1 is the account in the tree branch. Positions 2 and 3 fill u.acl_id IN (?,
			// ?) as user, then account. They exist only in the UNION text, so their binding
			// depends on the same isLoggedIn test that wrote it.
			ps.setId(1, ctx.getAccount());
			if (ctx.isLoggedIn()) {
				ps.setId(2, ctx.getUser());
				ps.setId(3, ctx.getAccount());
			}
			return ps.getRows();
		} else {
			// With a sco, lists every shortcut that targets it. Each row carries the tree reached
			// through the rollup, the shortcut's acl and the account's domain as a URL. DISTINCT
			// folds rows that the joins repeat.
			Statement ps = ctx.prepareStatement(""
					+ "SELECT distinct t.tree_id, s.sco_id, u.type, u.acl_id, " + prefix + "a.domain_name as domain_name "
					+ "FROM pps_sco_shortcuts u, pps_trees t, pps_scos s, " 
					+ "pps_accounts a, pps_acl_rollup r "
					+ "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id "
					+ "AND r.acl_id = s.sco_id " 
					+ "AND s.disabled IS NULL AND u.sco_id = ? " 
					+ "AND t.account_id = a.account_id ");
			ps.setId(1, scoId);

			return ps.getRows();
		}
	}

	/**
	 * Resolves the account id and name for scos whose url_path equals the given text. Several rows
	 * come back when different accounts use the same path. The join does not look at the disabled
	 * column.
	 */
	protected static Rows getAccountByScoUrl(Context ctx, String url)
			throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT a.account_id, a.name "
						+ "FROM pps_scos s, pps_accounts a "
						+ " WHERE url_path = ? "
						+ "AND s.account_id = a.account_id");

		ps.setString(1, url);

		return ps.getRows();
	}

	/**
	 * Reads one sco with exactly the columns Sco.getSelectStar lists, so the row matches the Sco
	 * model. Disabled scos are returned too.
	 */
	protected static Row getScoInfo(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT " + new Sco().getSelectStar() + " "
				+ "FROM pps_scos "
				+ "WHERE sco_id = ? ");
		ps.setId(1, scoId);
		return ps.getRow();
	}

	/**
	 * Finds the shortcut of the given type on an acl. The correlated subquery yields NULL both for
	 * an enabled target and for a target id with no pps_scos row, so only shortcuts whose target
	 * is disabled are excluded.
	 */
	protected static Row getShortcutByType(Context ctx, Id aclId, String type) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT " + new ScoShortcut().getSelectStar() + " "
				+ "FROM pps_sco_shortcuts sc "
				+ "WHERE sc.acl_id = ? "
				+ "    AND sc.type = ? "
                + "    AND (SELECT disabled FROM pps_scos WHERE sco_id = sc.sco_id) IS NULL "
                );

		// Markers follow text order: the acl first, then the shortcut type, passed as text to
		// setLong.
		ps.setId(1, aclId);
		ps.setLong(2, type);
		
		return ps.getRow();
	}
	
	/**
	 * Returns one notification action of type 1 or 3 for a target acl. It can be limited to a
	 * template and, unless includeAborted is set, to a status other than 'A'.
	 */
	protected static Row getNotifyInfo(Context ctx, Id targetAclId,
			String templateId, boolean includeAborted, Filter filter) throws Exception {
		if (filter != null) // the filter's SQL is built for the connection's dialect before it is read below
			filter.buildUtilityQueries(ctx.getUtilityQueries());
		// The same filter goes both to buildUtilityQueries and to prepareStatement. The ORDER BY
		// action_id desc, which makes TOP 1 pick the newest action, is written only when the
		// filter is null or its SQL is empty.
		Statement ps = ctx.prepareStatement(""
				+ "SELECT TOP 1  " + new Action().getSelectStar() + " "
				+ "FROM pps_actions a " + "WHERE target_acl_id = ? "
				+ "      AND action_type_id in (1,3) "
				+ (templateId == null ? "" : "      AND template_id = ? ")
				+ (includeAborted ? "" : "      AND status <> 'A'")
				+ ((filter == null || filter.getSQL().length() == 0) ? "ORDER BY action_id desc " : ""), 
				filter);
		ps.setId(1, targetAclId);
		// template_id is marker 2 only when its clause was written. The status test is a literal
		// and adds no marker, so includeAborted never shifts positions.
		if (templateId != null) {
			ps.setLong(2, templateId);
		}

		return ps.getRow();
	}

	/**
	 * Single-target form. It wraps the id in a one-element list so both forms run the same query.
	 */
	protected static Rows getNotificationList(Context ctx, Id targetAclId,Filter filter)throws Exception
	{
		List<Id> list = new ArrayList<> ();
		list.add(targetAclId);
		return getNotificationList(ctx,list, filter);		
	}
	
	/**
	 * Lists notification actions of type 1 or 3 on any of the targets, with computed columns.
	 * NOTIFICATION_SENT is 'true' when date_completed is earlier than the current UTC time, and
	 * 'false' otherwise, including when the date is NULL. cq_template_name and cq_template_path
	 * come from the action's AF_CQ_EMAIL_TEMPLATE field, when that template is not disabled or is
	 * disabled only in the future. Five more action fields come from the field dictionary. The
	 * result is wrapped as t WHERE 1 = 1 so further AND conditions can use these aliases.
	 */
	protected static Rows getNotificationList(Context ctx, List<Id> targetAclIds,Filter filter) throws Exception {
		StringBuilder query = new StringBuilder(""
				+ "SELECT * FROM (SELECT " 
				+ new Action().getSelectStar()+ ", "
				+ "CASE (SELECT 'true' FROM pps_actions a1 WHERE " 
				+ "a1.action_id=a.action_id AND "
				+ "a1.date_completed < getutcdate()) " 
				+ "WHEN 'true' THEN 'true' "
				+ "WHEN 'false' THEN 'false' " 
				+ "ELSE 'false' END as NOTIFICATION_SENT, "
				+ "(SELECT pps_cq_templates.display_name " 
				+ "FROM pps_cq_templates, pps_acl_fields "
				+ "WHERE pps_acl_fields.acl_id = a.action_id " 
				+ "AND pps_acl_fields.field_id = ? "
				+ "AND pps_acl_fields.value = pps_cq_templates.template_id "
				+ "AND (pps_cq_templates.disabled IS NULL " 
				+ "OR pps_cq_templates.disabled > getutcdate())) cq_template_name, "
				+ "(SELECT pps_cq_templates.path " 
				+ "FROM pps_cq_templates, pps_acl_fields "
				+ "WHERE pps_acl_fields.acl_id = a.action_id " 
				+ "AND pps_acl_fields.field_id = ? "
				+ "AND pps_acl_fields.value = pps_cq_templates.template_id "
				+ "AND (pps_cq_templates.disabled IS NULL " 
				+ "OR pps_cq_templates.disabled > getutcdate())) cq_template_path, "
				+ Dictionary.getFieldEnum().getSelect(FieldName.AF_AD_EMAIL_SUBJECT, "a.action_id") + ", "
				+ Dictionary.getFieldEnum().getSelect(FieldName.AF_AD_RECIPIENT_TYPE, "a.action_id") + ", "
				+ Dictionary.getFieldEnum().getSelect(FieldName.AF_SEQ_NUMBER, "a.action_id") + ", "
				+ Dictionary.getFieldEnum().getSelect(FieldName.AF_RELATIVE_DATE, "a.action_id") + ", "
				+ Dictionary.getFieldEnum().getSelect(FieldName.AF_CQ_EMAIL_TEMPLATE, "a.action_id") 
				+ " FROM pps_actions a " 
				+"WHERE target_acl_id IN (");
		
		// Writes one marker per target, e.g. three ids give IN (?,?,?). This loop and the binding
		// loop below both walk targetAclIds, so their counts always match.
		for (int i = 0; i < targetAclIds.size(); i++) {
			query.append(i == 0 ? "?" : ",?");
		}
		
		query.append(") AND action_type_id in(1,3)) t WHERE 1 = 1");
		Statement ps = ctx.prepareStatement(query.toString(), filter);

		// The two template subqueries sit in the SELECT list, ahead of the WHERE clause. Their
		// field id is therefore bound at positions 1 and 2, and the target ids start at 3.
		int index = 0;
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);

		Iterator<Id> iter = targetAclIds.iterator();
		while (iter.hasNext()) {
			ps.setId(++index, iter.next());
		}

		return ps.getRows();
	}
	/**
	 * Lists asset type, id, version and storage details of a sco for one version. With maxVersion
	 * the version is the highest one recorded in pps_sco_assets (from getMaxVersion); otherwise it
	 * is the version the sco row points to. The two differ after createAsset adds a link at max+1
	 * without changing the sco's version.
	 */
	protected static Rows getScoAssets(Context ctx, Id sco, boolean maxVersion)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(maxVersion ?
                "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end "
                +" FROM pps_sco_assets sa, pps_assets a "
                +" WHERE a.asset_id = sa.asset_id      AND sa.sco_id = ?    " 
                +"  AND sa.version = ? "
                :
				"SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end "
				+" FROM pps_sco_assets sa, pps_assets a, pps_scos s "
				+" WHERE a.asset_id = sa.asset_id      AND sa.sco_id = ?    " 
				+"  AND sa.sco_id = s.sco_id      AND sa.version = s.version");

		ps.setId(1, sco);
		// Only the maxVersion text has a second marker, so the version is bound only in that case.
		if (maxVersion){
			ps.setLong(2,getMaxVersion(ctx, sco, null));
		}
		return ps.getRows();
	}
	
	/**
	 * Returns one asset's storage details if it is linked to the sco in any version. The asset id
	 * is bound first because a.asset_id = ? comes before sa.sco_id = ? in the text.
	 */
	protected static Row getScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT DISTINCT  sa.sco_id, sa.asset_id, a.physical_path, a.date_created, a.byte_count, a.file_count "
			    + "FROM pps_sco_assets sa, pps_assets a  " 
			    + "WHERE sa.asset_id = a.asset_id "
			    + "    AND a.asset_id = ? " 
			    + "    AND sa.sco_id = ? ");
		ps.setId(1, assetId);
		ps.setId(2,scoId);	
		return ps.getRow();	
	}



	/**
	 * Builds a map from MIME type to file row for the sco's current asset of the given type. The
	 * first row read is also stored under "default.entry". An empty result gives an empty map.
	 */
	protected static Map getAssetEntries(Context ctx, Id sco,
			String type) throws Exception {
		
		Statement ps = ctx.prepareStatement(""
                        + "SELECT ae.filename, ae.width, ae.height, '' as mime_type "
                        + "FROM pps_asset_entries ae, pps_sco_assets sa, pps_scos s "
                        + " WHERE ae.asset_id = sa.asset_id AND sa.sco_id = ? "
                        + "AND sa.asset_type = ?  " 
                        + "AND sa.sco_id = s.sco_id "
                        + " AND sa.version = s.version ");
		ps.setId(1, sco);
		ps.setLong(2, type);
		Rows rows = ps.getRows();
		Iterator<Row> i = rows.iterator();
		Map entryMap = new HashMap();
		while (i.hasNext()) {
			Row row = i.next();
			String mimeType;
			String filename = row.getString(AssetEntry.FILENAME);
			// Files ending in .asc, in any case, get a fixed type instead of ShellUtil's lookup.
			// The chosen type replaces the empty mime_type the query selects, stored under
			// AssetEntry.MIMETYPE.
			if (filename.toLowerCase().endsWith(".asc")) {
				mimeType = "text/x-flashcom-source";
			} else {
				mimeType = ShellUtil.getMimeType(filename);
			}
			row.set(AssetEntry.MIMETYPE, mimeType);
			// The default entry is set only while the map is empty, i.e. from the first row. A
			// later row of the same MIME type replaces the earlier one, so each type key holds the
			// last such row. The query has no ORDER BY, so which rows come first depends on the
			// database.
			if (entryMap.isEmpty()) {
				entryMap.put("default.entry", row);
			}
			entryMap.put(mimeType, row);
		}
		return entryMap;
	}
    
    /**
     * Reads the asset of the given type in the sco's current version (sa.version = s.version),
     * together with its asset_info_bitset and the sco's account id.
     */
    protected static Row getAsset(Context ctx, Id sco,
            String type) throws Exception {
            Statement ps = ctx.prepareStatement(""
                    + "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, a.asset_info_bitset, s.account_id "
                    + " FROM pps_assets a, pps_sco_assets sa, pps_scos s " 
                    + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = ? " 
                    + "AND s.sco_id = sa.sco_id "
                    + " AND s.version = sa.version ");
            ps.setId(1, sco);
            ps.setLong(2, type);
            return ps.getRow();
    }
    
    /**
     * Unlike getAsset, this picks asset type 3 at the highest version that getMaxVersion records
     * for the sco. That version can be newer than the sco's own version.
     */
    protected static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
            Statement ps = ctx
                            .prepareStatement(""
                                    + "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, "
                                    + "a.date_end, s.account_id "
                                    + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
                                    + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? "
                                    + "AND sa.asset_type = 3 "
                                    + "AND s.sco_id = sa.sco_id "
                                    +" AND sa.version = ? ");
            ps.setId(1, sco);
            ps.setLong(2, getMaxVersion(ctx, sco, null));
            return ps.getRow();
    }

	/**
	 * Sets the byte and file counts on the sco's current asset of the given type. The subquery is
	 * compared with =, so it must return at most one asset_id; if it returns none, no row is
	 * updated.
	 */
	protected static void updateScoAsset(Context ctx, Id sco,
			String type, long bytes, long files) throws Exception {
		Statement ps = ctx
				.prepareStatement("UPDATE pps_assets "
						+ "SET byte_count = ?, file_count = ? "
						+ "WHERE asset_id = ( "
								+ "SELECT sa.asset_id FROM pps_sco_assets sa, pps_scos s "
								+ " WHERE sa.sco_id = ? "
								+ "    AND sa.asset_type = ? "
								+ "    AND sa.sco_id = s.sco_id "
								+ "    AND sa.version = s.version)");
		ps.setLong(1, bytes);
		ps.setLong(2, files);
		ps.setId(3, sco);
		ps.setLong(4, type);
		ps.executeUpdate();
	}

    /**
     * Shorthand for getContents without the source-name and edited-recording columns.
     */
    protected static Rows getContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters) throws Exception {
        return getContents(ctx, sco, folderFilter, filter, counters, false, false);
    }
    
	/**
	 * Lists the enabled items of one folder, or of every folder id in a comma-separated
	 * folderFilter, with computed columns. These are duration, sco_tag from field 4, and is_folder
	 * (1 for type -1 or -3, else 0). On request it adds byte and reference counters, the source
	 * name and icon, and the values of fields 171 and 189. The rows are wrapped as wrapper WHERE
	 * 1=1 so further AND conditions can refer to these aliases.
	 */
	protected static Rows getContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters, 
	        boolean sourceName, boolean edited)  throws Exception {
	    
        // duration is in whole minutes. The recording-duration field, read from the source sco for
        // type 15, is parsed as a time and turned into hours*60 + minutes + seconds/60 with
        // integer division, e.g. '01:30:45' gives 60 + 30 + 0 = 90. Without that field, ISNULL
        // falls back to the minutes between date_begin and date_end. With counters, byte_count
        // sums the distinct assets of type-0 scos only (0 for others), and ref_count counts
        // enabled scos sourced from the item.
        Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT sco_id, source_sco_id, " 
	                    + "name, folder_id, description, type, icon, display_seq, "
	                    + "url_path, date_begin, date_end, date_created, "
	                    + "date_modified, "
                        + "cast(isnull(" + "(" 
                        + "select top 1 ssn.* from(" + "SELECT " 
                        + "(datepart(hh, convert(datetime, value))*60 + datepart(mi, convert(datetime, value)) + datepart(ss, convert(datetime, value))/60) as value "
                        + "FROM pps_acl_fields WHERE "
                        + "acl_id = CASE(s.type) WHEN 15"
                        + " THEN s.source_sco_id ELSE s.sco_id END AND field_id = " 
                        + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION)
                        + " AND "
                        + "s.disabled IS NULL"
                        + ") ssn"
                        + ")" 
                        + ","
                        + " (select datediff(minute, s.date_begin, s.date_end))"
                        + " ) as bigint) as duration, "
                        + (edited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE "
                        + "acl_id = CASE(s.type) WHEN 15"
                        + " THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171"
                        + " AND s.disabled IS NULL) ssn) as recording_edited, " : "") 
                        + (edited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE "
                        + "acl_id = CASE(s.type) WHEN 15"
                        + " THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189"
                        + " AND s.disabled IS NULL) ssn) as recording_edited_duration, " : "") 
                        + (sourceName ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE "
                        + "sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE "
                        + "acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, " : "") 
                        + (sourceName ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
		                + " WHEN 1 THEN 'course' "
                        + "WHEN 4 THEN 'flv' "
                        + "WHEN 5 THEN 'swf' " 
                        + "WHEN 6 THEN 'image' "
                        + "WHEN 7 THEN 'session' "
                        + "WHEN 8 THEN 'archive' "
                        + "WHEN 9 THEN 'attachment' "
                        + "WHEN 19 THEN 'virtual-classroom' "
                        + "WHEN 20 THEN 'transcript' "
                        + "WHEN 1000 THEN 'presentation' "
                        + "WHEN 1011 THEN 'meeting-template' "
                        + "WHEN 1020 THEN 'captivate' "
                        + "WHEN 1021 THEN 'authorware' "
                        + "WHEN 1022 THEN 'html' "
                        + "WHEN 1023 THEN 'producer' "
                        + "WHEN 1024 THEN 'mp3' "
                        + "WHEN 1025 THEN 'pdf' "
                        + "WHEN 1026 THEN 'pdf2swf' "
                        + "WHEN 1027 THEN 'f4v' "
                        + "WHEN 1028 THEN 'mp4' " 
                        + "WHEN 1029 THEN 'scorm' "
                        + "WHEN 1030 THEN 'captivate-html5' "
                        + "WHEN 1031 THEN 'captivate-html5s' "
                        + "WHEN 1032 THEN 'presentation-html' "
                        + "WHEN 1033 THEN 'producer-html' "
                        + "ELSE 'no-source-icon' END as source_sco_icon, " : "") 
                        + "(SELECT value FROM pps_acl_fields WHERE "
                        + "acl_id = s.sco_id AND field_id = 4"
                        + ") as sco_tag,"
                        + "CASE type " 
                        + "WHEN -1 THEN 1 "
                        + "WHEN -3 THEN 1 " 
                        + "ELSE 0 END AS is_folder"
                        + (counters?(", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count"):"")
                        + " FROM pps_scos s "
	                    + "WHERE "
	                    + (folderFilter == null || 0 == folderFilter.length() ? " folder_id = ? ": " folder_id IN (" + getInClausePlaceholders(folderFilter) + ") ")
	                    + "AND disabled IS NULL) wrapper WHERE 1=1 ", filter);

	    // Binding mirrors the folder clause. A single folder binds sco at position 1; otherwise
	    // setInClauseValues binds one number per folderFilter part from position 1 upward.
	    if(folderFilter == null || 0 == folderFilter.length()){
            ps.setId(1, sco);
	    } else {
            setInClauseValues(ps, 1, folderFilter);
	    }

        return ps.getRows();	    

	}

    /**
     * Lists folder items whose source sco has the self-enroll field with the text 'true'. Field 4
     * is joined in rather than read through a subquery as in getContents, so an item without a
     * field 4 row is left out. duration here is the raw date_end - date_begin.
     */
    protected static Rows getTrainingCatalogContents(Context ctx, Id sco, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT sco_id, " 
                + "source_sco_id, name, folder_id, description, "
				+ "type, icon, display_seq, " 
                + "url_path, date_begin, date_end, "
				+ "date_created, date_modified, "
				+ "(date_end - date_begin) AS duration, "
                +"a.value as sco_tag, CASE s.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder " 
				+ "FROM pps_scos s, pps_acl_fields a "
				+ "WHERE folder_id = ? AND a.acl_id = sco_id AND a.field_id = 4"
				+ " AND source_sco_id IN " 
				+ "    (SELECT acl_id FROM pps_acl_fields "
				+ "     WHERE field_id = " 
				+ FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_SELF_ENROLL_ENABLED)
				+ "         AND acl_id = source_sco_id "
				+ "         AND value = '" + Boolean.TRUE.toString() + "') " 
				+ "AND disabled IS NULL) wrapper WHERE 1=1 ",
            filter);
        ps.setId(1, sco);
        return ps.getRows();
    }

	/**
	 * Paged form of getContents, with the same optional columns. Rows are numbered by row_number()
	 * over the filter's ORDER BY, and only row_id start+1 through start+rows are returned, in that
	 * order. Here duration is text: the recording field as stored, or date_end - date_begin
	 * formatted by CONVERT style 108 as hh:mm:ss, e.g. 90 minutes gives '01:30:00'. The filter is
	 * not passed to prepareStatement and supplies only ordering and paging values, so it must not
	 * be null.
	 */
	protected static Rows getFolderContents(Context ctx, Id sco, String folderFilter, Filter filter, boolean counters,
            boolean sourceName, boolean edited) throws Exception {
	    
        Statement ps = ctx.prepareStatement("WITH scos AS ( "
                + "SELECT row_number() over (" + filter.getOrderBySQL() + ") as row_id, * FROM (" 
	            +"SELECT * FROM (SELECT sco_id, source_sco_id, " 
                + "name, folder_id, description, type, icon, display_seq, "
                + "url_path, date_begin, date_end, date_created, "
                + "date_modified, "
                + "isnull" 
                + "(" 
                + "(" 
                + "select top 1 ssn.* from" + "(" 
                + "SELECT value FROM pps_acl_fields WHERE " 
                + "acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = " 
                + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION)
                + " AND "
                + "s.disabled IS NULL"
                + ") ssn" 
                + ")" 
                + "," + "(select convert(varchar(10), (s.date_end - s.date_begin), 108))" + ") as duration, "
                + (edited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE "
                + "acl_id = CASE(s.type) WHEN 15"
                + " THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171"
                + " AND s.disabled IS NULL) ssn) as recording_edited, " : "") 
                + (edited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE "
                + "acl_id = CASE(s.type) WHEN 15"
                + " THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189"
                + " AND s.disabled IS NULL) ssn) as recording_edited_duration, " : "") 
                + (sourceName ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE "
                + "sco_id = s.source_sco_id and disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE "
                + "acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, " : "") 
                + (sourceName ? "CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) "
                + " WHEN 1 THEN 'course' "
                + "WHEN 4 THEN 'flv' "
                + "WHEN 5 THEN 'swf' " 
                + "WHEN 6 THEN 'image' "
                + "WHEN 7 THEN 'session' "
                + "WHEN 8 THEN 'archive' "
                + "WHEN 9 THEN 'attachment' "
                + "WHEN 19 THEN 'virtual-classroom' "
                + "WHEN 20 THEN 'transcript' "
                + "WHEN 1000 THEN 'presentation' "
                + "WHEN 1011 THEN 'meeting-template' "
                + "WHEN 1020 THEN 'captivate' "
                + "WHEN 1021 THEN 'authorware' "
                + "WHEN 1022 THEN 'html' "
                + "WHEN 1023 THEN 'producer' "
                + "WHEN 1024 THEN 'mp3' "
                + "WHEN 1025 THEN 'pdf' "
                + "WHEN 1026 THEN 'pdf2swf' "
                + "WHEN 1027 THEN 'f4v' "
                + "WHEN 1028 THEN 'mp4' " 
                + "WHEN 1029 THEN 'scorm' "
                + "WHEN 1030 THEN 'captivate-html5' "
                + "WHEN 1031 THEN 'captivate-html5s' "
                + "WHEN 1032 THEN 'presentation-html' "
                + "WHEN 1033 THEN 'producer-html' "
                + "ELSE 'no-source-icon' END as source_sco_icon, " : "") 
                + "(SELECT value FROM pps_acl_fields WHERE "
                + "acl_id = s.sco_id AND field_id = 4"
                + ") as sco_tag,"
                + "CASE type " 
                + "WHEN -1 THEN 1 "
                + "WHEN -3 THEN 1 " 
                + "ELSE 0 END AS is_folder"
                + (counters?(", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, (SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count"):"")
                + " FROM pps_scos s "
                + "WHERE "
                + (folderFilter == null || 0 == folderFilter.length() ? " folder_id = ? ": " folder_id IN (" + getInClausePlaceholders(folderFilter) + ") ")
	            + "AND disabled IS NULL) wrapper WHERE 1=1 ) wrapper2) "
                + "SELECT * FROM scos "
                + "WHERE row_id BETWEEN ? AND ? "
                + "ORDER BY row_id ASC"
                );

	    // idx is the next marker: folder ids come first, then the two BETWEEN bounds. E.g.
	    // folderFilter "4,8,15" binds positions 1 to 3 and puts the bounds at 4 and 5.
	    int idx=1;
        if(folderFilter == null || 0 == folderFilter.length()){
            ps.setId(idx++, sco);
        } else {
            idx = setInClauseValues(ps, idx, folderFilter);
        }
	    // start counts skipped rows from zero, so start 20 with rows 10 selects row_id 21 to 30.
	    ps.setLong(idx++, filter.getStart()+1);
	    ps.setLong(idx, filter.getStart()+filter.getRows());
	    
        return ps.getRows();	    
	}

	/**
	 * Writes one marker per comma-separated part, e.g. "5,7,9" gives "?,?,?". It splits exactly as
	 * setInClauseValues does, so marker and bind counts agree. String.split drops trailing empty
	 * parts, so "5,7," counts as two in both methods.
	 */
	private static String getInClausePlaceholders(String values) {
		String[] parts = values.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Binds each trimmed part as a number starting at position start, and returns the next free
	 * position. E.g. start 1 with "5, 7" binds 1 and 2 and returns 3, which getFolderContents uses
	 * for its bounds.
	 */
	private static int setInClauseValues(Statement ps, int start, String values) throws Exception {
		String[] parts = values.split(",");
		int idx = start;
		for (int i = 0; i < parts.length; i++) {
			ps.setLong(idx++, parts[i].trim());
		}
		return idx;
	}

	/**
	 * Lists the account's enabled type-0 scos with three computed values. byte_count sums their
	 * distinct assets. ref_count adds the enabled scos sourced from the sco to the other enabled
	 * scos sharing any of its assets. tree_type is the type of the tree above the sco in the
	 * rollup.
	 */
	protected static Rows getSizes(Context ctx, Id account, Filter filter) throws Exception {
		Rows rows = null;
		boolean usePaging = false;
		// Paging needs an ORDER BY for row_number(), and a rows value of 10000000 turns it off. In
		// the paged form the BETWEEN bounds are written into the text as numbers, e.g. start 0 and
		// rows 25 give BETWEEN 1 AND 25, so the account stays the only marker.
		if (filter.getOrderBySQL() != null && !filter.getOrderBySQL().equals("") 
				&& filter.getRows() != 10000000) {
			usePaging = true;
		}
                
		Statement ps = ctx.prepareStatement(""
						+ (usePaging ? "WITH sizes AS ( SELECT row_number() over (" + filter.getOrderBySQL() + ") as row_id, * FROM (" : "")
						+ "SELECT s.sco_id, s.name, s.type, s.icon,"
						+ "(SELECT SUM(a.byte_count) FROM pps_assets a WHERE a.asset_id IN"
						+ "  (SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) AS byte_count,"
						+ "(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id AND disabled is NULL)"
						+ "+ (SELECT COUNT(DISTINCT sa.sco_id) FROM pps_sco_assets sa, pps_scos scos "
						+ "   WHERE sa.sco_id <> s.sco_id AND sa.sco_id = scos.sco_id and scos.disabled is NULL AND sa.asset_id IN"
						+ "     (SELECT asset_id FROM pps_sco_assets WHERE sco_id = s.sco_id)) as ref_count, "
                        + "(SELECT t.type "
                        + "FROM pps_trees t, pps_acl_rollup ar "
                        + "WHERE ar.acl_id = s.sco_id "
						+ "    AND ar.parent_acl_id = t.tree_id) AS tree_type " 
                        + " FROM pps_scos s WHERE s.disabled IS NULL AND s.type = 0 AND s.account_id = ?" 
						+ (usePaging ? ") wrapper WHERE 1=1  {where_sql}  ) SELECT * FROM sizes WHERE row_id BETWEEN " + Integer.toString(filter.getStart()+1) + " AND " + Integer.toString(filter.getStart()+filter.getRows()) + " ORDER BY row_id ASC ": ""),
						filter);
		ps.setId(1, account);
		// The filter's start is set to 0 after the statement has been prepared with the filter and
		// before getRows runs, once the paged bounds are fixed in the SQL text.
		if (usePaging)
			filter.setStart(0);
		rows = ps.getRows();
		return rows;
	}
	
	/**
	 * Returns an enabled sco of the given type directly inside the folder. The type is bound as
	 * text through setLong.
	 */
	protected static Row getScoByType(Context ctx, Id folder,
			String type) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT s.sco_id FROM pps_scos s WHERE s.type=? "
				+ "      AND s.folder_id = ? "
				+ "      AND s.disabled IS NULL ");
		ps.setLong(1, type);
		ps.setId(2, folder);
		return ps.getRow();
	}

	/**
	 * Lists a folder's direct children, at most dbMaxRows - 2 of them (TOP 998 when dbMaxRows is
	 * 1000). sco_id <> ? keeps the folder itself out if its own folder_id equals its id. purge
	 * also returns disabled children.
	 */
	protected static Rows getScoChildren(Context ctx, Id parent, boolean purge)
			throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT TOP " + (ConfigProperty.dbMaxRows - 2) + " "
				+ new Sco().getSelectStar() + " "
				+ "FROM pps_scos WHERE folder_id = ? "
				+ "AND sco_id <> ? "
				+ (purge ? "" : "AND disabled IS NULL"));
		ps.setId(1, parent);
		ps.setId(2, parent);
		return ps.getRows();
	}
	
	/**
	 * Returns the enabled type-0 principal created first in the account, by RecordCreated
	 * ascending. getDetailedMeetingAttendance uses it as the owner of a default template that has
	 * none.
	 */
	protected static Row getAdminUser(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement(""
				+ "SELECT TOP 1 principal_id, name "
				+ "FROM pps_principals WHERE account_id = ? "
				+ "AND type = 0 " 
				+ "and DISABLED IS NULL ORDER BY RecordCreated ASC");
		ps.setId(1,accountId);
		return ps.getRow();
	}
	
	/**
	 * Finds a principal in account -11 whose login equals the given principal's login. TOP 1 keeps
	 * one row when several match.
	 */
	protected static Row getTrackingUser(Context ctx, Principal principal) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 "
				+ "principal_id, account_id, name, type, has_children, is_primary, "
				+ "is_hidden, description, login, disabled "
				+ "FROM pps_principals p "
				+ "WHERE p.account_id = -11 "
				+ "AND p.login = ?");
		
		ps.setString(1, principal.getString(Principal.LOGIN));
		return ps.getRow();
	}
	
	/**
	 * Lists distinct asset ids in the sco's current version. Without purge, an asset must have
	 * bytes or be of type TYPE_FCS_MEETING. That test holds the second marker, so the type is
	 * bound only then; with purge, every linked asset is listed.
	 */
	protected static Rows getPhysicalAssets(Context ctx, Id sco, boolean purge) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT distinct sa.asset_id "
				+ " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ " WHERE sa.sco_id=? " 
				+ "  AND sa.sco_id = s.sco_id "
				+ "  AND sa.version = s.version "
				+ "  AND sa.asset_id = a.asset_id " 
				+ (purge ? "" : 
					"  AND (a.byte_count > 0 OR sa.asset_type=?) "));
		ps.setId(1, sco);
		if (!purge) {
            ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		}
		return ps.getRows();
	}

	/**
	 * Returns refs and the given asset's byte_count. refs is the number of enabled scos whose
	 * current version links an asset with the same physical_path as the given asset. An asset
	 * whose path is 'SESSION' gives no row.
	 */
	protected static Row getReferenceCount(Context ctx, Id scoId, Id assetId, String type) throws Exception {
		StringBuilder query = new StringBuilder(""
				+ "SELECT " 
				+ " (SELECT count(distinct sa2.sco_id) "  
				+ "  FROM pps_sco_assets sa2, pps_scos s2, pps_assets a2 "
				+ "  WHERE sa2.asset_id = a2.asset_id "
				+ "    AND sa2.sco_id = s2.sco_id "
				+ "    AND sa2.version = s2.version ");
		// This chooses which links the count leaves out. With a sco, all of that sco's links are
		// left out. Without one, links to the given asset are left out; with a type, only links
		// that are both to that asset and of that type. E.g. a null scoId with a type writes
		// (a2.asset_id <> ? OR sa2.asset_type <> ?).
		if (scoId == null) {
			if (type == null)
				query.append("    AND a2.asset_id <> ? ");
			else
				query.append("    AND (a2.asset_id <> ? OR sa2.asset_type <> ?) ");
		} else
			query.append("    AND s2.sco_id <> ? ");
		query.append("    AND a2.physical_path=a.physical_path "
				+ "   AND s2.disabled IS NULL) AS refs, "
				+ "  a.byte_count "
				+ " FROM pps_assets a "
				+ " WHERE a.physical_path!='SESSION' AND a.asset_id=? ");

		Statement ps = ctx.prepareStatement(query.toString());
		
		// Positions follow the text that was written: sco alone, or asset then the optional type,
		// and last the outer a.asset_id. E.g. no sco with a type binds 1 = asset, 2 = type, 3 =
		// asset.
		int index = 0;
		if (scoId == null) {
			ps.setId(++index, assetId);
			if (type != null)
				ps.setLong(++index, type);
		}
		else
			ps.setId(++index, scoId);
		ps.setId(++index, assetId);

		return ps.getRow();
	}

    /**
     * Lists the sco's links at versions older than its current one that are not flagged deleted; a
     * NULL flag counts as 0. Without forceDelete, assets with no bytes are left out.
     */
    protected static Rows getPrevAssets(Context ctx, Sco sco, boolean forceDelete) throws Exception {
        Statement ps = ctx
                        .prepareStatement("SELECT distinct sa.asset_id, sa.asset_type "
                                        + " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
                                        + " WHERE sa.sco_id=? " 
                                        + "  AND sa.sco_id = s.sco_id "
                                        + "  AND sa.version < s.version "
                                        + "  AND sa.asset_id = a.asset_id " 
                                        + "  AND ISNULL(sa.deleted,0) <> 1"
                                        + (forceDelete ? "" : "  AND a.byte_count > 0 " ));
        ps.setId(1, sco);
        return ps.getRows();
    }
    
    /**
     * Sets deleted = 1 on every version row linking this sco and asset instead of removing the
     * rows. This keeps them out of getPrevAssets from then on.
     */
    protected static void setDeleteScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets "
                        + "SET deleted = ? WHERE sco_id = ? "
                        + " AND asset_id = ? ");
        ps.setLong(1,1L);
        ps.setId(2, scoId);
        ps.setId(3, assetId);
        ps.executeUpdate();
    }	

    /**
     * Returns this session's newest transcript for the sco, from the current or the archive table,
     * wrapped as a Transcript. Transcript's column list is used for both tables.
     */
    protected static Transcript getTranscriptBySco(Context ctx, Id sco, boolean useCurrent) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 "
                + new Transcript().getSelectStar() + " "
                + (useCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
                + "WHERE sco_id = ? AND session_id = ? "
                + "ORDER BY date_created DESC");
        ps.setId(1,sco);
        ps.setId(2,ctx.getSession());
        return new Transcript(ps.getRow());
    }

    /**
     * Like the session form above, but only for open transcripts (date_closed NULL). It matches
     * the given asset, or rows with no asset when assetId is null. The column list follows the
     * table chosen.
     */
    protected static Transcript getTranscriptBySco(Context ctx, Id sco, Id assetId, boolean useCurrent) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 "
                + ((useCurrent) ? (new CurrentTranscript().getSelectStar()) : (new Transcript().getSelectStar())) + " "
                + ((useCurrent) ? ("FROM pps_current_transcripts ") : ("FROM pps_transcripts ") ) 
                + "WHERE sco_id = ? AND session_id = ? "
                + (assetId == null ? "AND asset_id IS NULL " : "AND asset_id = ? ")
                + "AND date_closed IS NULL "
                + "ORDER BY date_created DESC");
        ps.setId(1,sco);
        ps.setId(2,ctx.getSession());
        // The asset marker exists only in the asset_id = ? text, so it is bound at position 3 only
        // when assetId is set.
        if(assetId != null){
           ps.setId(3,assetId);
        }
        return new Transcript(ps.getRow());
    }
    
    /**
     * Returns a principal's newest transcript for the sco, from any session.
     */
    protected static Transcript getTranscriptByScoAndPrincipal(Context ctx, Id sco, Id principal, boolean useCurrent) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 "
                        + new Transcript().getSelectStar() + " "
                        + (useCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
                        + "WHERE sco_id = ? AND principal_id = ? "
                        + "ORDER BY date_created DESC");
        ps.setId(1,sco);
        ps.setId(2,principal);
        return new Transcript(ps.getRow());          
    }    

    /**
     * Review mode returns the user's newest transcript with status P or C; otherwise it returns
     * this session's newest transcript with status N. Both texts place their two markers alike, so
     * only the value for marker 2 differs.
     */
    protected static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws Exception {
        String stmt = (scoReview ? "SELECT top 1 "
                        + new Transcript().getSelectStar() + " "
                        + (useCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ") 
                        + " WHERE t.sco_id = ? "
                        + "    AND t.principal_id = ? "
                        + "    AND t.status IN ('C', 'P') "
                        + " ORDER BY t.date_created desc "
                        :  "SELECT top 1 " 
                            +  new Transcript().getSelectStar() + " "
                            + (useCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")                        + " WHERE sco_id = ? "
                        + "    AND status = 'N' "
                        + "    AND session_id = ? "
                        + " ORDER BY date_created desc ");
        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1,sco);
        // Marker 2 is the user in review mode and the session otherwise, matching t.principal_id
        // or session_id.
        ps.setId(2,(scoReview) ? ctx.getUser() : ctx.getSession());
        return new Transcript(ps.getRow());
    }

    protected static Row getEvilCurriculumTranscriptFromSession(Context ctx, Id sco, boolean scoReview) throws Exception {
        String stmt = (scoReview ? "SELECT top 1 "
                        + new Transcript().getSelectStar() + " "
                        + " FROM pps_transcripts t "
                        + " WHERE t.sco_id = ? "
                        + "    AND t.principal_id = ? "
                        + "    AND t.status IN ('C', 'P', 'I') "
                        + " ORDER BY t.date_created desc "
                        :  "SELECT top 1 " 
                            +  new Transcript().getSelectStar() + " "
                            + " FROM pps_transcripts "
                            + " WHERE sco_id = ? "
                            + "    AND status = 'N' "
                            + "    AND session_id = ? "
                            + " ORDER BY date_created desc ");
        Statement ps = ctx.prepareStatement(stmt);
        ps.setId(1,sco);
        ps.setId(2,(scoReview) ? ctx.getUser() : ctx.getSession());
        return ps.getRow();
    }

    /**
     * Carries answers from the user's previous attempt into the transcript named by ticket. It
     * finds the newest other transcript of the same sco and principal. If that one's status is
     * STATUS_INCOMPLETE, it copies the old transcript's details and its resume data of interaction
     * type 12 under the new transcript, then marks the old one STATUS_RESUMED. The same steps are
     * then repeated for the ticket "l-" plus ticket.
     */
    protected static void copyResumeInfo(Context ctx, String ticket) throws Exception {
        // Only logged-in sessions copy anything.
        if(!ctx.isLoggedIn()){
            return;
        }
        // t2 is the transcript with this ticket, and t is the newest other transcript of the same
        // sco and principal, from any session.
        Statement ps = ctx.prepareStatement("SELECT top 1 t.transcript_id, t.status "
                +  " FROM pps_transcripts t, pps_transcripts t2 "
                +  " WHERE t2.ticket = ? "
                +  "    AND t.sco_id = t2.sco_id "
                +  "    AND t.principal_id = t2.principal_id "
                +  "    AND t.transcript_id <> t2.transcript_id "
                +  " ORDER BY t.date_created desc ");
        ps.setString(1,ticket);
        // A NoData from the first lookup ends the method with nothing copied. The linked pass has
        // its own catch, so a missing linked transcript neither stops nor undoes the main copy.
        try{
            Row lastTranscript = ps.getRow();
            if(Transcript.STATUS_INCOMPLETE.equals(lastTranscript.getString(Transcript.STATUS))){
                // Copies details from the old transcript into the one resolved from the ticket.
                // Interactions already present under the new ticket are skipped, so a second run
                // adds no duplicates. The join to pps_asset_interactions keeps only details whose
                // interaction still exists.
                ps = ctx.prepareStatement("INSERT INTO pps_transcript_details("
                                +        "transcript_id, interaction_id, score, response, date_created)"
                    +"SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                    +"    t.interaction_id, t.score, t.response, t.date_created"
                    +" FROM pps_transcript_details t, pps_asset_interactions i"
                    +" WHERE"
                    +"    t.transcript_id = ?"
                    +"    AND t.interaction_id = i.interaction_id"
                    +"    AND (SELECT count(*)"
                    +"         FROM pps_transcripts t2, pps_transcript_details td"
                    +"         WHERE t2.ticket=?"
                    +"             AND t2.transcript_id = td.transcript_id"
                    +"             AND td.interaction_id = t.interaction_id) = 0 ");
                ps.setString(1,ticket);
                ps.setId(2,lastTranscript.getId(Transcript.ID));
                ps.setString(3,ticket);                                                                
                ps.executeUpdates();
                ps = ctx.prepareStatement("INSERT INTO pps_resume_data ("
                                +        "transcript_id, interaction_id, response, date_created)"
                    +"SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                    +"    rd.interaction_id, rd.response, rd.date_created"
                    +" FROM pps_resume_data rd, pps_asset_interactions i"
                    +" WHERE"
                    +"    rd.transcript_id = ?"
                    +"    AND i.interaction_type = 12"
                    +"    AND rd.interaction_id = i.interaction_id"
                    +"    AND (SELECT count(*)"
                    +"         FROM pps_transcripts t2, pps_resume_data rd1"
                    +"         WHERE t2.ticket=?"
                    +"             AND t2.transcript_id = rd1.transcript_id"
                    +"             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                ps.setString(1,ticket);
                ps.setId(2,lastTranscript.getId(Transcript.ID));
                ps.setString(3,ticket);                                                        
                ps.executeUpdates();
                // Only the status is set on a Transcript built from the old id, and ctx.update
                // writes that field back.
                Transcript resumedTrans = new Transcript(lastTranscript.getId(Transcript.ID));
                resumedTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                ctx.update(resumedTrans);
                try{
                    // The linked ticket is "l-" followed by this ticket, e.g. ticket T gives l-T.
                    // Its previous attempt is found and copied in the same way as above.
                    String linkTicket="l-"+ticket;
                    ps = ctx.prepareStatement("SELECT top 1 t.transcript_id, t.status "
                            +  " FROM pps_transcripts t, pps_transcripts t2 "
                            +  " WHERE t2.ticket = ? "
                            +  "    AND t.sco_id = t2.sco_id "
                            +  "    AND t.principal_id = t2.principal_id "
                            +  "    AND t.transcript_id <> t2.transcript_id "
                            +  " ORDER BY t.date_created desc ");
                    ps.setString(1,linkTicket);
                    Row lastLinkTranscript = ps.getRow();
                    if(Transcript.STATUS_INCOMPLETE.equals(lastLinkTranscript.getString(Transcript.STATUS))){
                                ps = ctx.prepareStatement("INSERT INTO pps_transcript_details("
                                                            + "transcript_id, interaction_id, score, response, date_created)"
                                                +"SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                                +"    t.interaction_id, t.score, t.response, t.date_created"
                                                +" FROM pps_transcript_details t, pps_asset_interactions i"
                                                +" WHERE"
                                                +"    t.transcript_id = ?"
                                                +"    AND t.interaction_id = i.interaction_id"
                                                +"    AND (SELECT count(*)"
                                                +"         FROM pps_transcripts t2, pps_transcript_details td"
                                                +"         WHERE t2.ticket=?"
                                                +"             AND t2.transcript_id = td.transcript_id"
                                                +"             AND td.interaction_id = t.interaction_id) = 0 ");
                                ps.setString(1,linkTicket);
                                ps.setId(2,lastLinkTranscript.getId(Transcript.ID));
                                ps.setString(3,linkTicket);                                                                
                                ps.executeUpdates();
                                ps = ctx.prepareStatement("INSERT INTO pps_resume_data ("
                                                +        "transcript_id, interaction_id, response, date_created)"
                                +"SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
                                +"    rd.interaction_id, rd.response, rd.date_created"
                                +" FROM pps_resume_data rd, pps_asset_interactions i"
                                +" WHERE"
                                +"    rd.transcript_id = ?"
                                +"    AND i.interaction_type = 12"
                                +"    AND rd.interaction_id = i.interaction_id"
                                +"    AND (SELECT count(*)"
                                +"         FROM pps_transcripts t2, pps_resume_data rd1"
                                +"         WHERE t2.ticket=?"
                                +"             AND t2.transcript_id = rd1.transcript_id"
                                +"             AND rd1.interaction_id = rd.interaction_id) = 0 ");
                                ps.setString(1,linkTicket);
                                ps.setId(2,lastLinkTranscript.getId(Transcript.ID));
                                ps.setString(3,linkTicket);                                                        
                                ps.executeUpdates();
                        Transcript resumedLinkTrans = new Transcript(lastLinkTranscript.getId(Transcript.ID));
                        resumedLinkTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
                        ctx.update(resumedLinkTrans);
                    }
                }catch (StatusException.NoData nd){
                    //ignore
                }
            }            
        }catch(StatusException.NoData nd){
            //Ignore
        }
    }
    
    /**
     * Wraps a single permission in a one-element array; null means no permission filter.
     */
    public static Rows listPrincipals(Context ctx, Id sco, String permission) throws Exception {
        String permissions[] = null;
        if (permission != null){
            permissions = new String[] {permission};
        }
        return listPrincipals(ctx, sco, permissions);
    }
    /**
     * This form includes hidden principals.
     */
    public static Rows listPrincipals(Context ctx, Id sco, String[] permissions) throws Exception {
        return listPrincipals(ctx, sco, permissions, false);
    } 
	/**
	 * Lists enabled leaf principals (has_children = 0) that reach the acl through group rollup,
	 * with the group, the permission held and the email field. excludeHiddenPrincipals keeps only
	 * is_hidden = 0. DISTINCT removes rows the joins repeat.
	 */
	public static Rows listPrincipals(Context ctx, Id sco, String[] permissions, boolean excludeHiddenPrincipals) throws Exception {

        // One marker per permission after the acl id, e.g. three give in (?,?,?) at positions 2 to
        // 4, bound by i+2 below.
        String questions = "";
        if(permissions != null){
            for (int i=0; i < permissions.length; i++){
                questions += (i==0 ? "?" : ",?");
            }
        }
        
        Statement ps = ctx.prepareStatement("SELECT "
                    + "    distinct p.login, p.principal_id, g.group_id, a.permission_id, name, "
                    + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id") 
                    + " FROM pps_group_member_rollup g, pps_principals p, "
                    + "    pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                    + "WHERE g.principal_id = p.principal_id AND  "
                    + "    p.has_children=0 AND p.disabled IS NULL AND  "
                    + "    g.group_id = a.principal_id AND "
                    + "    a.acl_id = ? "                  
                    + (excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : " ")
                    + (permissions == null ? "" : "AND a.permission_id in (" + questions + ") "));
		ps.setId(1,sco);
        if (permissions != null){
            for (int i=0 ; i < permissions.length; i++){
                ps.setLong(i+2, permissions[i]);
            }
        }
		return ps.getRows();
	}
	
	/**
	 * Chooses the recipients of a notification action on a sco. listMode is a bit mask built from
	 * the local constants, and -1 derives it from the template. The returned rows carry principal
	 * id, login and email.
	 */
	public static Rows listNotificationEmails(Context ctx, Id accountId, Id sco, Id sourceScoId, int listMode, String templateId, Row action) throws Exception {
		final int LIST_ENROLLED = 1;
		final int LIST_TAKEN = 2;
		final int LIST_FAILED = 8;
		final int LIST_NOT_TAKEN = 16;
		final int LIST_SPECIFIC_ENROLLEES=32;
		final int LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS=64;
		
		// Absentee follow-up maps to LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS, thank-you to LIST_TAKEN,
		// and reminder, update and invite to LIST_ENROLLED. Any other template returns an empty
		// Rows. templateId must not be null on this path.
		if (listMode == -1) {
			if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)) {
				listMode = LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS;
			} else if (templateId.equals(Action.EVENT_THANK_YOU)) {
				listMode = LIST_TAKEN;
			} else if (templateId.equals(Action.EVENT_REMINDER) ||
	                templateId.equals(Action.EVENT_UPDATE) ||
	                templateId.equals(Action.EVENT_INVITE)) {
				listMode = LIST_ENROLLED;
			} else {
				return Rows.getRows(new ArrayList<Row>());
			}
		}
		
		// LIST_SPECIFIC_ENROLLEES is compared exactly, so only the value 32 on its own returns
		// empty. Combined with other bits, the mode goes through the bit tests below.
		if (listMode == LIST_SPECIFIC_ENROLLEES){
			return Rows.getRows(new ArrayList<Row>());
		}
	
        // Base set: enabled leaf principals of the account in any group holding one of five
        // permissions on the sco. The markers are the sco, the five permissions, then the account.
        StringBuffer stringBuffer = new StringBuffer(""
				+ "SELECT distinct p.principal_id,  p.login, "
	            + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id")   														+ " " + ""
                + "FROM pps_group_member_rollup gr, pps_principals p "
                + " WHERE gr.group_id IN "
                + "     (SELECT a.principal_id "
                + "      FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                + "      WHERE a.acl_id = ? "
                + "          AND a.permission_id IN (?,?,?,?,?)) AND "
                + "    gr.principal_id = p.principal_id AND "
                + "    p.has_children=0 AND "
                + "    p.disabled IS NULL AND "
                + "    p.account_id = ? "
                );
     
		int numExtra = 0;
		// filter by transcript status only when not listing every enrollee
    	if ((listMode & LIST_ENROLLED) != LIST_ENROLLED) {
		    // Only the first matching branch applies, in this order, so mixed bits resolve by
		    // priority. Mode 24 (FAILED and NOT_TAKEN) drops anyone with a P or C transcript,
		    // while mode 10 (TAKEN and FAILED) takes the failed branch. Any mode with bit 1 set
		    // skips all the branches.
		    if ((listMode & LIST_FAILED) == LIST_FAILED && (listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN) {
                stringBuffer.append(" AND p.principal_id NOT IN ");
                stringBuffer.append(" (SELECT principal_id "
                                + "  FROM pps_transcripts t "
                                + "  WHERE t.sco_id = ? AND "
                                + "        t.status IN ('P', 'C') AND "                    
                                + "        t.principal_id IS NOT NULL) ");
    			numExtra = 1;    			
		    } else if ((listMode & LIST_FAILED) == LIST_FAILED) {
                stringBuffer.append(" AND p.principal_id IN ");
                stringBuffer.append(" (SELECT principal_id "
                                + "  FROM pps_transcripts t "
                                + "  WHERE t.sco_id = ? AND "
                                + "        t.status = 'F') ");

                //IF a user passed/completed the course later on, its still OK
                stringBuffer.append(    
                                " AND p.principal_id NOT IN "
                                + " (SELECT principal_id "
                                + "  FROM pps_transcripts t "
                                + "  WHERE t.sco_id = ? AND "
                                + "        t.status IN ('P', 'C') AND "                    
                                + "        t.principal_id IS NOT NULL) ");
        		// The failed branch uses two transcript subqueries, each with a sco marker, so
        		// numExtra is 2; every other branch adds one.
        		numExtra = 2;
           } else if (((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN)) {
                stringBuffer.append(    
                                " AND p.principal_id NOT IN "
                                + " (SELECT principal_id "
                                + "  FROM pps_transcripts t "
                                + "  WHERE t.sco_id = ? AND "
                                + "        t.status IN ('P', 'F', 'C') AND "
                                + "        t.principal_id IS NOT NULL) ");
       			numExtra = 1;
          } else if (((listMode & LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS) == LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS)) {
	             stringBuffer.append(    
	                                 " AND p.principal_id NOT IN "
	                                 + " (SELECT principal_id "
	                                 + "  FROM pps_transcripts t "
	                                 + "  WHERE t.sco_id = ? AND "
	                                 + "        t.status IN ('P', 'F', 'C', 'I') AND "
	                                 + "        t.principal_id IS NOT NULL) ");
	        		numExtra = 1;
		   } else if ((listMode & LIST_TAKEN) == LIST_TAKEN) {
                stringBuffer.append(" AND p.principal_id IN ");
                stringBuffer.append(" (SELECT principal_id "
                                + "  FROM pps_transcripts t "
                                + "  WHERE t.sco_id = ? AND "
                                + "        t.status IN ('P', 'F', 'C') AND "                    
                                + "        t.principal_id IS NOT NULL) ");
    			numExtra = 1;
		    }
        }
	
    	// if it's not a retry, don't resend an email that has already been successful for that user. 
		// if it's a retry, resend even if it was marked success in the past
    	boolean isRetry = Action.STATUS_RETRY.equals(action.getString(Action.STATUS));
    	// Outside a retry, the excluding clause adds the last marker, the action id.
    	if (!isRetry){
	        stringBuffer.append(" AND p.principal_id NOT IN ");
	        stringBuffer.append(" (SELECT principal_id "
	                        + "  FROM pps_action_principal_status "
	                        + "  WHERE action_id = ? AND status = 'C') ");
    	}
    	Statement ps = ctx.prepareStatement(stringBuffer.toString());
		
		// Binding follows the text: sco, the five permissions, account, numExtra source ids, then
		// the action id unless this is a retry. E.g. the failed mode outside a retry binds 1 + 5 +
		// 1 + 2 + 1 = 10 markers.
		int index = 0;
		ps.setId(++index, sco);
		ps.setLong(++index, AclEntry.VIEW);
		ps.setLong(++index, AclEntry.MINI_HOST);
		ps.setLong(++index, AclEntry.INVITED);
		ps.setLong(++index, AclEntry.HOST);
		ps.setLong(++index, AclEntry.EVIL_HOST);
		ps.setId(++index, accountId);
		// The transcript subqueries use sourceScoId when it is given, and the sco itself
		// otherwise.
		for (int i=0; i < numExtra; i++){
			ps.setId(++index, sourceScoId == null ? sco : sourceScoId);
		}
    	if (!isRetry){
    		ps.setId(++index, action.getId(Action.ID));	
    	}
		
		return ps.getRows();
	}


    protected static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, int group, String[] permissions)
    throws Exception {
        final int SCO_TAKEN = 1;
        final int SCO_NOT_TAKEN = 2;

    	if (group == -1) {
           	return listPrincipals(ctx, scoId, permissions, true);
    	}
	
        // Joining pps_scos lets the acl, account, source and creation date come from the sco row
        // itself. The transcript subqueries therefore add no markers, and the statement always has
        // six: the sco and the five permissions.
        StringBuffer query = new StringBuffer(""
       + "SELECT distinct p.login, p.principal_id, gr.group_id, "
       + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id") + " "
       + "FROM pps_group_member_rollup gr, pps_principals p, pps_scos s "
       + " WHERE s.sco_id = ?"
	+ "\tAND gr.group_id IN "
	+ "     (SELECT a.principal_id "
	+ "      FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
	+ "      WHERE a.acl_id = s.sco_id "
	+ "          AND a.permission_id IN (?,?,?,?,?)) AND "
	+ "    gr.principal_id = p.principal_id AND "
	+ "    p.has_children=0 AND "
	+ "    p.disabled IS NULL AND "
	+ "    p.account_id = s.account_id ");

	    int numExtra = 0;
	    if (group == SCO_NOT_TAKEN) {
	        query.append(" AND p.principal_id NOT IN ");
	        query.append(" (SELECT principal_id "
	                        + "  FROM pps_transcripts t "
	                        + "  WHERE t.sco_id = s.source_sco_id AND "
			        + "\t\t  t.date_created > s.date_created AND "
	                        + "        t.status IN ('P', 'F', 'C', 'I') AND "
	                        + "        t.principal_id IS NOT NULL) ");
	    } else if (group == SCO_TAKEN) {
	        query.append(" AND p.principal_id IN ");
	        query.append(" (SELECT principal_id "
	                        + "  FROM pps_transcripts t "
	                        + "  WHERE t.sco_id = s.source_sco_id AND "
			        + "\t\t  t.date_created > s.date_created AND "
	                        + "        t.status IN ('P', 'F', 'C', 'I') AND "
	                        + "        t.principal_id IS NOT NULL) ");
	    }

	    Statement ps = ctx.prepareStatement(query.toString());
	
	    int index = 0;
	    ps.setId(1, scoId);

	    ps.setLong(2, AclEntry.VIEW);
	    ps.setLong(3, AclEntry.MINI_HOST);
	    ps.setLong(4, AclEntry.INVITED);
	    ps.setLong(5, AclEntry.HOST);
	    ps.setLong(6, AclEntry.EVIL_HOST);	
 	
	    return ps.getRows();
    }
    

	/**
	 * A ticket containing "c-" reads the current-transcripts table with its own column list; any
	 * other ticket reads the archive table. Both read with nolock.
	 */
	public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
	    
		boolean useCurrentTranscript = ticket.contains("c-") ? true : false;
	    
		Statement ps = ctx.prepareStatement("SELECT "
				+ (useCurrentTranscript ? (new CurrentTranscript().getSelectStar()) : (new Transcript().getSelectStar())) + " "
				+ (useCurrentTranscript ? (" FROM pps_current_transcripts t(nolock)") : (" FROM pps_transcripts t(nolock)"))
				+ " WHERE t.ticket = ?");
		ps.setString(1,ticket);
		return ps.getRow();
	}
	
	/**
	 * True when at least one transcript exists for the session, sco and principal. Every matching
	 * row is fetched in order to count them.
	 */
	protected static boolean isTranscriptBySessionScoAndPrincipal(Context ctx, Id sessionId, Id scoId, Id principalId, boolean useCurrentTranscript) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT "
				+ (useCurrentTranscript ? (new CurrentTranscript().getSelectStar()) : (new Transcript().getSelectStar())) + " "
				+ (useCurrentTranscript ? (" FROM pps_current_transcripts t(nolock)") : (" FROM pps_transcripts t(nolock)"))
				+ " WHERE t.session_id = ? AND t.sco_id = ? AND t.principal_id = ?");
		ps.setId(1,sessionId);
		ps.setId(2,scoId);
		ps.setId(3,principalId);
		return ps.getRows().rowCount() > 0;
	}
		
    /**
     * Chooses the table by "c-" in the same way, but always uses Transcript's column list, and the
     * row must also belong to the sco.
     */
    public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws Exception {
    	boolean useCurrentTranscript = ( ticket.contains("c-") ) ? true : false; 
        Statement ps = ctx.prepareStatement("SELECT " + new Transcript().getSelectStar() + " " + ((useCurrentTranscript) ? (" FROM pps_current_transcripts t") : (" FROM pps_transcripts t"))
                        + " WHERE t.ticket = ? AND t.sco_id = ?");
        ps.setString(1,ticket);
        ps.setId(2,scoId);
        return ps.getRow();
    }	
    
	/**
	 * Saves the asset, then links it to the sco at one past the highest recorded version, e.g. max
	 * 3 gives 4. The sco's own version is not changed, so getScoAssets with maxVersion sees the
	 * new link while current-version queries do not.
	 */
	protected static Asset createAsset(Context ctx, Id sco, String type, Asset asset) throws Exception {
		ctx.update(asset);
		ScoAsset scoAsset = new ScoAsset();
		scoAsset.set(ScoAsset.SCO_ID,sco);
		scoAsset.set(ScoAsset.ASSET_ID,asset);
		scoAsset.set(ScoAsset.TYPE,type);
		scoAsset.set(ScoAsset.VERSION,getMaxVersion(ctx, sco, null)+1L);
		ctx.update(scoAsset);
		return asset;
	}
		
	/**
	 * Copies the source sco's current-version links to the destination at one past the
	 * destination's highest version. It then moves the destination's version there, so the copies
	 * become its current asset set. The assets themselves are shared, not duplicated.
	 */
	protected static void copyAssets(Context ctx, Sco src, Sco dest) throws Exception {
		long newCopyVersion = getMaxVersion(ctx, dest.getId(Sco.ID), null) + 1L;
		// The CASTs give the two select-list markers an integer type for the inserted sco_id and
		// version.
		Statement ps = ctx.prepareStatement("INSERT INTO pps_sco_assets " +
						"(asset_type, asset_id, sco_id, version) " +
						"SELECT src.asset_type, src.asset_id, CAST(? AS INT), CAST(? AS INT) " +
						" FROM pps_sco_assets src, pps_scos s " +
						" WHERE src.sco_id = ? " +
						"    AND src.sco_id = s.sco_id " +
						"    AND src.version = s.version ");
		ps.setId(1, dest.getId(Sco.ID));
		ps.setLong(2, newCopyVersion);
		ps.setId(3, src.getId(Sco.ID));
		ps.executeUpdates();
		Sco updatedDestSco = new Sco(dest.getId(Sco.ID));
		updatedDestSco.set(Sco.VERSION, newCopyVersion);
		ctx.update(updatedDestSco);
	}
	
	/**
	 * Returns the id of an asset with the given physical path that an enabled child of the folder
	 * links in its current version. With checkForLink, the child's source sco and that source's
	 * current version are used instead. No match lets NoData from getRow reach the caller.
	 */
	protected static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink) throws Exception {
	    Statement ps;
	    if(!checkForLink){
	        ps = ctx.prepareStatement("SELECT TOP 1 a.asset_id "
	                                + "FROM pps_scos s, pps_sco_assets sa, pps_assets a "
	                                + "WHERE s.disabled IS NULL "
	                                + "AND s.folder_id = ? "
	                                + "AND sa.sco_id = s.sco_id "
	                                + "AND sa.version = s.version "
	                                + " AND a.asset_id = sa.asset_id "
	                                + "AND a.physical_path = ? "
	            );
	    }else{
	        ps = ctx.prepareStatement("SELECT TOP 1 a.* "
	                + "FROM pps_scos s,pps_scos ss, pps_sco_assets sa, pps_assets a "
	                + "WHERE s.disabled IS NULL "
	                + "AND s.folder_id =? "
	                + "AND ss.sco_id=s.source_sco_id "
	                + "AND sa.sco_id = s.source_sco_id "
	                + "AND sa.version = ss.version "
	                + "AND a.asset_id = sa.asset_id "
	                + "AND a.physical_path = ? "
	                );
	    }
	    ps.setId(1, parent);
	    ps.setString(2, path);
		return ps.getRow().getId(Asset.ID);
	}
	
	/**
	 * Both forms take the folder, then the sco. Without isScoCourse it returns that child's
	 * enabled source; with it, an enabled child of the folder whose source is the given sco. No
	 * match lets NoData reach the caller.
	 */
	protected static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse) throws Exception {
	    Statement ps;
	    if(!isScoCourse){
	        ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id "
	                                + "FROM pps_scos s "
	                                + "WHERE s.disabled IS NULL "
	                                + "AND s.sco_id = (select source_sco_id from pps_scos where folder_id=? and sco_id=?)"
	            );
	    }else{
	        ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id "
	                + "FROM pps_scos s "
	                + "WHERE s.disabled IS NULL "
	                + "AND s.folder_id = ? "
	                + "AND s.source_sco_id = ?"
	                );
	    }
	    ps.setId(1, parent);
	    ps.setId(2,sco);
		return ps.getRow().getId(Sco.ID);
	}
	
	/**
	 * True when the sco is a direct child of the folder, disabled or not; NoData becomes false.
	 */
	protected static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
	    try{
    	    Statement ps = ctx.prepareStatement("SELECT s.sco_id "
    	            + "FROM pps_scos s "
    	            + "WHERE s.folder_id = ? "
    	            + "AND s.sco_id = ?"
    	    );
    	    ps.setId(1, parent);
    	    ps.setId(2,sco);
    	    ps.getRow().getId(Sco.ID);
    	  return true;
	    }catch(StatusException.NoData nd){
	      return false;  
	    }
	}

	/**
	 * True when some enabled sco without a source links the asset in its current version and sits
	 * under a tree of its account with type 0, 1, 3, 8 or 12.
	 */
	protected static boolean isPresentInContentLib(Context ctx, Id assetId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT TOP 1 s.sco_id "
                                        + "FROM pps_scos s, pps_acl_rollup r, pps_sco_assets sa "
                                        + "WHERE s.sco_id = r.acl_id "
                                        + "AND sa.sco_id = s.sco_id "
                                        + " AND sa.version = s.version "
                                        + " AND sa.asset_id = ? "
                                        + " AND s.disabled IS NULL "
                                        + "AND s.source_sco_id IS NULL "
                                        + " AND r.parent_acl_id IN ( "
                                        + "SELECT tree_id FROM pps_trees "
                                        + "WHERE account_id = s.account_id "
                                        + " AND type IN (0, 1, 3, 8, 12) )"
                                        );
	    ps.setId(1, assetId);
        try{
            ps.getRow().getId(Sco.ID);
	        return true;
        }catch(StatusException.NoData nde){
	        return false;
	    }
	}
	
	/**
	 * Lists every enabled descendant recorded in pps_acl_rollup, with its depth, its source's type
	 * and icon, and the icon of the source's own source. With reorderList, the flat result is
	 * rearranged so that each row follows its parent.
	 */
	protected static Rows getExpandedContents(Context ctx, Id sco, Filter filter, boolean reorderList) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT A.DEPTH,"
                        
                      + " B.SCO_ID,"
                      + " B.FOLDER_ID,"
                      + " B.NAME,"
                      + " B.TYPE,"
                      + " B.ICON,"
                      + " B.LANG,"
                      + " B.URL_PATH,"
                      + " B.DESCRIPTION,"
                      + " B.DATE_BEGIN,"
                      + " B.DATE_END,"
                      + " B.DATE_CREATED,"
                      + " B.DATE_MODIFIED,"
                      + " B.SOURCE_SCO_ID,"
                      + " B.DISPLAY_SEQ,"
                      + " (SELECT TYPE FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE,"
                      + " (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_ICON,"
                      + " (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=(SELECT SOURCE_SCO_ID FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID)) AS CONTENT_SOURCE_SCO_ICON"
                      + " FROM pps_acl_rollup A, PPS_SCOS B"
                      + " WHERE A.PARENT_ACL_ID = ?"
                      + " AND A.ACL_ID = B.SCO_ID"
                      + " AND B.DISABLED IS NULL", filter);
		ps.setId(1, sco);
		if(reorderList){
			Rows source = ps.getRows();
			LinkedList<Row> dest = new LinkedList<>();
			Iterator<Row> iter = source.iterator();
			while(iter.hasNext()){
				Row destRow = iter.next();
				// Rows of depth 1 or less go to the front, which reverses their order. Deeper rows
				// go right after their parent, or to the end when the parent is not in dest yet.
				// E.g. A(1), B(2 under A), C(2 under A) become [A], then [A, B], then [A, C, B].
				if(destRow.getLong("depth") <= 1){
					dest.addFirst(destRow);
				}else{
					int idx = getParentIdx(dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
					if(idx >= dest.size()){
						dest.addLast(destRow);					
					}else{
						dest.add(idx+1, destRow);
					}
				}
			}
			return Rows.getRows(dest);
		}else{
			return ps.getRows();
		}		
	}
	
	/**
	 * Returns the position of the row whose sco id equals parentId, or dest.size() when none does;
	 * the caller treats that as append.
	 */
	private static int getParentIdx(LinkedList<Row> dest, long parentId) throws Exception {
		Iterator<Row> iter = dest.iterator();
		int idx = 0;
		while(iter.hasNext()){
			Row destRow = iter.next();
			if(destRow.getId(Sco.ID).getDatabaseId() == parentId){
				return idx;
			}
			idx++;
		}
		return idx;
		
	}

    /**
     * Defaults to links of type 15 only.
     */
    protected static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception {
        return getScoLinks(ctx, sourceSco, true);
    }
    protected static Rows getScoLinks(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
         return Rows.getRows(getScoLinksList(ctx, sourceSco, typeLinkOnly));
    }
    
    /**
     * Returns the scos that use sourceSco as their source, with the folder each one sits in.
     * typeLinkOnly keeps only type 15.
     */
    protected static List<Row> getScoLinksList(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.NAME, A.TYPE, A.ICON, C.SCO_ID AS FOLDER_ID, C.NAME AS FOLDER_NAME, C.TYPE AS FOLDER_TYPE, C.ICON AS FOLDER_ICON FROM PPS_SCOS A, PPS_SCOS C "
                    + "WHERE A.SOURCE_SCO_ID = ? AND A.DISABLED IS NULL AND " 
                    + (typeLinkOnly ? "A.TYPE=15 AND " : "")
                    + "A.FOLDER_ID = C.SCO_ID ");
        ps.setId(1, sourceSco);
        Rows rows = ps.getRows();
        // Rows located directly in the source are expanded recursively, so the result
        // does not keep the query's order
        List<Row> linkedScos = new ArrayList<>();
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
        	Row row = iter.next();
        	// A row whose folder is sourceSco itself is replaced by the result of the same lookup
        	// for that row's sco, to any depth. The folder id is read with the hyphenated key for
        	// the FOLDER_ID alias.
        	if (row.getId("folder-id").getDatabaseId() == sourceSco.getDatabaseId()) {
        		linkedScos.addAll(getScoLinksList(ctx, row.getId(Sco.ID), typeLinkOnly));
        	} else {
        		linkedScos.add(row);
        	}
        }

        return linkedScos;
    }

    /**
     * Reads one enabled sco with LINK_COUNT, the number of enabled scos that use it as their
     * source.
     */
    protected static Row getScoAndLinkInfo(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT A.SCO_ID, A.SOURCE_SCO_ID,"
                    + " A.NAME, A.TYPE, A.ICON,"
                    + " (SELECT COUNT(*) FROM PPS_SCOS WHERE SOURCE_SCO_ID=A.SCO_ID AND DISABLED IS NULL) AS LINK_COUNT"
                    + " FROM PPS_SCOS A"
                    + " WHERE A.SCO_ID = ?"
                    + " AND A.DISABLED IS NULL");
        ps.setId(1, sco);
        return ps.getRow();
    }
	
	/**
	 * True when any sco in the same folder, disabled ones included, has the same name. An src
	 * already saved there counts itself.
	 */
	protected static boolean isDuplicateName(Context ctx, Sco src) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT COUNT(*) AS total "
                                        + "FROM pps_scos WHERE name = ? "
                                        + "    AND folder_id = ? ");
		ps.setString(1, src.getString(Sco.NAME));
		ps.setId(2, src.getId(Sco.FOLDER_ID));
		return (ps.getRow().getLong("total") > 0);
	}
    
    /**
     * Returns the highest display_seq among the asset's interactions, or 0 when there are none,
     * since MAX over no rows is NULL. The row key uses hyphens for the max_display_seq alias, as
     * elsewhere in this class.
     */
    protected static long getMaxAssetDisplaySequence(Context ctx, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                + "  CASE WHEN count(display_seq) = 0 THEN 0 "
                + "  ELSE max(display_seq) END as max_display_seq "
                + "FROM pps_asset_interactions WHERE asset_id = ? ");
        ps.setId(1, assetId);
        return ps.getRow().getLong("max-display-seq");
    }
    
    /**
     * Returns a sco's account id; an unknown sco lets NoData reach the caller.
     */
    protected static Id getAccount(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos "
                                        + "WHERE sco_id = ?");
        ps.setId(1,sco);
        return ps.getRow().getId("account-id");
    }
    
    /**
     * Returns, as text, the account of the lowest-numbered sco linking the asset in any version.
     */
    protected static String getAssetAccount(Context ctx, Id asset) throws Exception{
        Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos "
                                        +" WHERE sco_id = (SELECT MIN(sco_id) FROM pps_sco_assets WHERE asset_id = ?)");
        ps.setId(1, asset);
        return ps.getRow().getString("account-id");
    }
    
    protected static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                                        + new AssetInteraction().getSelectStar() + " "
                                        + "FROM pps_asset_interactions "
                                        + "WHERE asset_id = ? ", filter);
        ps.setId(1, assetId);
        return ps.getRows();
    }
    /**
     * Lists every response of every interaction of the asset, through an IN subquery.
     */
    protected static Rows getAssetResponses(Context ctx, Id assetId, Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                                        + new AssetResponse().getSelectStar() + " "
                                        + "FROM "
                                        + "    pps_asset_responses r "
                                        + "WHERE interaction_id IN "
                                        + "        (SELECT interaction_id "
                                        + "         FROM pps_asset_interactions "
                                        + "         WHERE asset_id = ?) ", filter);
        ps.setId(1, assetId);
        return ps.getRows();
    }

    /**
     * Looks up by name and type first. On NoData it retries by name alone, and that second
     * lookup's NoData reaches the caller.
     */
    protected static Row getAssetInteraction(Context ctx, Id assetId, String name, String type) throws Exception {
        try{
            Statement ps = ctx.prepareStatement("SELECT "
                    + new AssetInteraction().getSelectStar() + " "
                    + "FROM pps_asset_interactions "
                    + "WHERE asset_id = ? "
                    + "    AND name = ? "
                    + "    AND interaction_type = ? ");
            ps.setId(1, assetId);
            ps.setString(2, name);
            ps.setLong(3,type);
            return ps.getRow();
        }catch(StatusException.NoData nd){
            Statement ps = ctx.prepareStatement("SELECT "
                    + new AssetInteraction().getSelectStar() + " "
                    + "FROM pps_asset_interactions "
                    + "WHERE asset_id = ? "
                    + "    AND name = ? ");
            ps.setId(1, assetId);
            ps.setString(2, name);
            return ps.getRow();
        }
        
    }
    protected static Row getAssetInteraction(Context ctx, Id assetId, Id interactionId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                                        + new AssetInteraction().getSelectStar() + " "
                                        + "FROM pps_asset_interactions "
                                        + "WHERE asset_id = ? "
                                        + "    AND interaction_id = ? ");
        ps.setId(1, assetId);
        ps.setId(2, interactionId);
        return ps.getRow();
    }
    /**
     * With localize the row comes from getRow; otherwise it is the first row of
     * getUnlocalizedRows.
     */
    protected static Row getAssetInteraction(Context ctx, Id interactionId, boolean localize) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                + new AssetInteraction().getSelectStar() + " "
                + "FROM pps_asset_interactions "
                + "WHERE interaction_id = ? ");
        ps.setId(1, interactionId);
        if (localize) {
            return ps.getRow();
        } else {
            return ps.getUnlocalizedRows().getRow();
        }
        
    }
    
    /**
     * A NULL MAX_RETRIES returns false without running a query. Otherwise it counts the user's
     * transcripts with status C, P or F, e.g. a limit of 3 with three such attempts returns true.
     */
    protected static boolean reachedMaxRetries(Context ctx, Row sco) throws Exception{
        if(sco.isNull(Sco.MAX_RETRIES)){
            return false;
        }
        Statement ps = ctx.prepareStatement("SELECT count(*) as total FROM pps_transcripts t WHERE t.sco_id = ? "
                + "    AND t.principal_id = ? "
                + "    AND t.status IN ('C', 'P', 'F') ");
        ps.setId(1, sco.getId(Sco.ID));
        ps.setId(2, ctx.getUser());
        return ps.getRow().getLong("total") >= sco.getLong(Sco.MAX_RETRIES);
    }

    /**
     * Renumbers display_seq of every interaction on the sco's current-version assets as 1 plus the
     * number of interactions on the same asset with a smaller display_seq. Slide-view,
     * lesson-location and core interactions are not counted. E.g. counted seqs 2, 5 and 9 become
     * 1, 2 and 3. The excluded types are renumbered too, but never count toward the others.
     */
    protected static void updateDisplaySeq(Context ctx, Id sco) throws Exception{
            Statement ps = ctx.prepareStatement("UPDATE pps_asset_interactions SET display_seq = "
                    +"    (SELECT count(*) "
                    +"     FROM pps_asset_interactions a "
                    +"     WHERE a.asset_id = pps_asset_interactions.asset_id "
                    +"        AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT)) " 
                    +"         AND a.display_seq < pps_asset_interactions.display_seq)+1"
                    +" WHERE interaction_id IN "
                    +"    (SELECT i.interaction_id "
                    +"    FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s "
                    +"     WHERE i.asset_id = a.asset_id "
                    +"         AND a.sco_id = ? "
                    +"        AND a.sco_id = s.sco_id "
                    +"         AND a.version = s.version)   "
                );
            ps.setLong(1,AssetInteraction.TYPE_SLIDE_VIEW);
            ps.setLong(2,AssetInteraction.TYPE_LESSON_LOCATION);
            ps.setLong(3,AssetInteraction.TYPE_CORE);
            ps.setId(4,sco);
            ps.executeUpdates();                    
    }
    
    /**
     * Deletes the asset's interactions that were copied from the given source interaction;
     * hasInteractionSource tests whether any exist.
     */
    protected static void deleteAssetInteractionBySource(Context ctx, 
                    Id assetId, Id sourceInteractionId) throws Exception{
            Statement ps = ctx.prepareStatement("DELETE FROM pps_asset_interactions "
                                    + "WHERE asset_id = ? "
                                    + "    AND source_interaction_id = ? ");
            ps.setId(1,assetId);
            ps.setId(2,sourceInteractionId);
            ps.executeUpdate();
    }
    
    protected static boolean hasInteractionSource(Context ctx, 
                    Id assetId, Id sourceInteractionId) throws Exception{
            Statement ps = ctx.prepareStatement("SELECT count(*) AS total FROM pps_asset_interactions "
                                    + "WHERE asset_id = ? "
                                    + "    AND source_interaction_id = ? ");
            ps.setId(1, assetId);
            ps.setId(2, sourceInteractionId);
            return(ps.getRow().getLong("total") > 0);
    }
    
    /**
     * Deletes the interaction's responses whose display_seq is above the limit, e.g. a limit of 4
     * keeps responses 1 to 4.
     */
    protected static void deleteAssetResponses(Context ctx, Id interactionId, long maxDisplaySeq) throws Exception {
            Statement ps = ctx.prepareStatement("DELETE FROM pps_asset_responses WHERE interaction_id = ? "
                    + "    AND display_seq > ? ");
            ps.setId(1, interactionId);
            ps.setLong(2, maxDisplaySeq);
            ps.executeUpdates();
    }
    
    /**
     * Copies every response of srcId under the interaction destId, keeping response, description
     * and display order. destId is written into the SQL text rather than bound. The select-list
     * order must match the column order of PPS_ASSET_RESPONSES.
     */
    protected static void duplicateAssetResponses(Context ctx, Id srcId, String destId) throws Exception {
    	Statement ps = ctx.prepareStatement("INSERT INTO PPS_ASSET_RESPONSES "
    		+ " SELECT " + destId + " "
    		+ " AS INTERACTION_ID, RESPONSE, DESCRIPTION, DISPLAY_SEQ FROM PPS_ASSET_RESPONSES "
    		+ " WHERE INTERACTION_ID = ? ");
    	ps.setId(1, srcId);
        ps.executeUpdates();
    }
    
	/**
	 * Returns the highest version among the sco's links, optionally for one asset type. MAX over
	 * no rows is NULL and is returned as 0, so the first link that createAsset adds gets version
	 * 1.
	 */
	protected static long getMaxVersion(Context ctx, Id sco, String assetType) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? " +
				(assetType == null ? "" : "AND ASSET_TYPE = ?"));
		ps.setId(1, sco);
		if(assetType != null){
           ps.setLong(2,assetType);
		}
		Row row = ps.getRow();
		return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
	}
    
	/**
	 * Returns the newest transcript count recorded for the acl within the interval the query
	 * subtracts from CURRENT_TIMESTAMP. With no count that recent, NoData reaches the caller.
	 */
	protected static long getEstimatedRoomSize(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT top 1 transcript_count "
                                        + "FROM pps_transcript_counts "
                                        + "WHERE acl_id = ? "
                                        + "    AND date_created > (CURRENT_TIMESTAMP - 0.006944) "
                                        + "ORDER BY date_created desc ");
		ps.setId(1, sco);
		return ps.getRow().getLong("transcript-count");
	}

    /**
     * Returns the enabled sco with this url_path in the account; the account id is bound as text.
     */
    protected static Row getScoByAccountAndURL(Context ctx, String account, String url) throws Exception{
            Statement ps = ctx.prepareStatement("SELECT "
                    + new Sco().getSelectStar() + " "
                    + "FROM pps_scos "
                    + "WHERE url_path = ? "
                    + "    AND disabled IS NULL "
                    + "    AND account_id = ? ");
            
            ps.setString(1, url);
            ps.setString(2, account);
            return ps.getRow();
    }
    
    /**
     * Returns the acl's owner principal, with that principal's field 1 value as email.
     */
    protected static Row getScoOwnerInfo(Context ctx, Id sco) throws Exception {
    	Statement ps = ctx.prepareStatement("SELECT "
    			+ new Principal().getSelectStar() + ", "
    			+ " (SELECT value FROM pps_acl_fields WHERE field_id=1"
    				+ " AND acl_id=p.principal_id) AS email "
    			+ "FROM pps_acls a, pps_principals p "
    			+ "WHERE a.acl_id=? "
    			+ "    AND a.owner_principal_id = p.principal_id ");
    	ps.setId(1, sco);
    	return ps.getRow();
    }
    
    /**
     * Reads the owner's field 1 value, using FieldName.AF_EMAIL as the row key for the email
     * alias.
     */
    protected static String getScoOwnerEmail(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT af.value AS email "
                                    + "FROM pps_acls a, pps_acl_fields af "
                                    + "WHERE a.acl_id = ? "
                                    + "AND field_id = 1 "
                                    + "AND af.acl_id = a.owner_principal_id ");
        ps.setId(1, sco);
        return ps.getRow().getString(FieldName.AF_EMAIL);
    }
	
    /**
     * Matches url_path among the enabled scos of any enabled account whose domain_name equals the
     * request host.
     */
    protected static Row getScoByDomainAndURL(Context ctx, String url) throws Exception{
            Statement ps = ctx.prepareStatement("SELECT "
                    + new Sco().getSelectStar() + " "
                    + "FROM pps_scos s "
                    + "WHERE s.url_path = ? "
                    + "    AND s.disabled IS NULL "
                    + "    AND s.account_id IN "
                    + "      (SELECT account_id "
                    + "       FROM pps_accounts "
                    + "       WHERE domain_name = ? "
                    + "            AND disabled IS NULL)");
            
            ps.setString(1, url);
            ps.setString(2, ctx.getHost());
            return ps.getRow();
    }
    
    /**
     * Course, curriculum and virtual-classroom icons count as training without a query. A link or
     * folder counts when a tree above it is a user-course or shared-templates tree. Anything else
     * is not training.
     */
    protected static boolean isTraining(Context ctx, Row scoInfo) throws Exception { 
    	String icon = scoInfo.getString(Sco.ICON);
    	String type = scoInfo.getString(Sco.TYPE);
    	if (Sco.ICON_COURSE.equals(icon) || Sco.ICON_CURRICULUM.equals(icon) || Sco.ICON_VIRTUAL_CLASSROOM.equals(icon)) {
    		return true;
    	}
    	
    	// The tree type is read from a tree that the rollup lists above the sco; if there is none,
    	// NoData reaches the caller.
    	if (Sco.TYPE_LINK.equals(type) || Sco.TYPE_FOLDER.equals(type)) {
    		Statement ps = ctx.prepareStatement("SELECT t.tree_id, t.type"
                                        + " FROM pps_trees t, pps_acl_rollup r"
                                        + " WHERE t.tree_id = r.parent_acl_id"
                                        + "     AND r.acl_id = ? ");
    		ps.setId(1, scoInfo.getId(Sco.ID));
    		String treeType = ps.getRow().getString(Tree.TYPE);
    		return (Tree.TYPE_USER_COURSE.equals(treeType) || Tree.TYPE_SHARED_TEMPLATES.equals(treeType));
    	}
    	
    	return false;
    }
    
    /**
     * True when the sco is a type-15, icon-1 item whose folder has the virtual-classroom icon. A
     * NoData lookup gives false.
     */
    protected static boolean isVirtualClassroomCourse(Context ctx, Id scoId) throws Exception {
    	try {
	    	Statement ps = ctx.prepareStatement("SELECT PARENT.ICON FROM PPS_SCOS PARENT, PPS_SCOS CHILD "
                                        + "WHERE PARENT.SCO_ID = CHILD.FOLDER_ID "
                                        + " AND CHILD.TYPE=15" 
                                        + " AND CHILD.ICON=1 " 
                                        + " AND CHILD.SCO_ID= ? ");
	    	ps.setId(1, scoId);
	    	String parentIcon = ps.getRow().getString(Sco.ICON);
	    	return Sco.ICON_VIRTUAL_CLASSROOM.equals(parentIcon);
    	} catch (StatusException.NoData e) {}
    	
    	return false;
    }
    
    /**
     * The field id is parsed from AF_MEETING_PASSCODE with Row.parseLong and written into the SQL.
     * A missing row or a NULL value gives null.
     */
    protected static String getPasscodeValue(Context ctx, Id scoId) throws Exception {
    	long field_id = Row.parseLong(FieldName.AF_MEETING_PASSCODE, "field-id");
		try {
			Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" + field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			return row.isNull("value") ? null : row.getString("value");
		} catch (StatusException.NoData e) {}
		
		return null;
    }
    
    /**
     * Same field lookup for AF_CONNECT_VERSION, returning "7" when the row is missing or its value
     * is NULL.
     */
    protected static String getScoConnectVersion (Context ctx, Id scoId) throws Exception {
    	long field_id = Row.parseLong(FieldName.AF_CONNECT_VERSION, "field-id");
		try {
			Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" + field_id);
			ps.setId(1, scoId);
			Row row = ps.getRow();
			return row.isNull("value") ? "7" : row.getString("value");
		} catch (StatusException.NoData e) {}
		
		return "7";
    }
    
    /**
     * Resets the logged-in user's conflicting transcripts on the sco to status R. It first resets
     * every other transcript with status I, then any F or N transcript created after the given
     * one. The sco id is read from the transcript row, and anonymous sessions change nothing.
     */
    protected static void invalidateConflictingTrans(Context ctx, Row tr) throws Exception {
    	if (!ctx.isLoggedIn()) {
    		return;
    	}
    	
    	Statement ps = ctx.prepareStatement("UPDATE pps_transcripts SET status = 'R' "
                                + "WHERE sco_id = ? "
                                + "    AND principal_id = ? "
                                + "    AND transcript_id <> ? "
                                + "    AND status = 'I' ");
    	ps.setId(1, tr.getId(Sco.ID));
    	ps.setId(2, ctx.getUser());
    	ps.setId(3, tr.getId(Transcript.ID));
    	ps.executeUpdates();
    	
    	// This second update compares with the given transcript's date_created through a subquery,
    	// so that transcript must still exist.
    	ps = ctx.prepareStatement("UPDATE pps_transcripts SET status = 'R' "
                                + "WHERE sco_id = ? "
                                + "    AND principal_id = ? "
                                + "    AND date_created > " 
                                          + "(SELECT date_created FROM pps_transcripts WHERE transcript_id=?) "
                                + "    AND status IN ('F', 'N') ");
    	ps.setId(1, tr.getId(Sco.ID));
    	ps.setId(2, ctx.getUser());
    	ps.setId(3, tr.getId(Transcript.ID));
    	ps.executeUpdates();
    }

	/**
	 * Counts distinct leaf principals holding the permission on the sco through group rollup who
	 * have no C status for any action of this template on the sco. The markers are sco,
	 * permission, sco, template.
	 */
	protected static long getNotificationCount(Context ctx, Id sco, String templateId, String permissionId, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement(""
        + "SELECT count(distinct p.principal_id) AS total FROM pps_group_member_rollup gr, "
        + "    pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
        + "WHERE e.acl_id = ? "
        + "    AND e.permission_id = ? "
        + "    AND e.principal_id = gr.group_id "
        + "    AND gr.principal_id = p.principal_id "
        + "    AND p.has_children=0 "
        + "    AND p.principal_id NOT IN "
        + "    (SELECT principal_id "
        + "     FROM pps_action_principal_status ps, pps_actions a "
        + "     WHERE ps.action_id = a.action_id "
        + "         AND a.target_acl_id = ? "
        + "         AND a.template_id = ? "
        + "         AND ps.status='C') ", filter);

		ps.setId(1, sco);
		ps.setLong(2, permissionId);
		ps.setId(3, sco);
		ps.setLong(4, templateId);
		return ps.getRow().getLong("total");
	}
	
	/**
	 * For each enabled leaf principal of the sco's account who holds any permission on it, returns
	 * three columns. first_name is field 2, else the principal name; last_name is field 3, else
	 * empty; the third is the login. Two left joins keep principals that lack either field.
	 */
	protected static Rows getScoPrincipalImportCSV(Context ctx, Id sco, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement(""
			+ "SELECT  "
			+ "    CASE WHEN acl1.value is NULL THEN acl1.name ELSE acl1.value END AS first_name, "
			+ "    CASE WHEN acl2.value is NULL THEN '' ELSE acl2.value END AS last_name, "
			+ "    acl1.login "
			+ "FROM (SELECT * FROM "
			+ "    (SELECT DISTINCT p.name, p.login, p.principal_id "
			+ "      FROM pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r, pps_scos s "
			+ "      WHERE e.acl_id = ? "
			+ "         AND e.principal_id = r.group_id "
			+ "         AND r.principal_id = p.principal_id "
			+ "          AND p.disabled IS NULL "
			+ "          AND p.has_children = 0 "
			+ "         AND e.acl_id = s.sco_id "
			+ "         AND p.account_id=s.account_id ) x "
			+ " LEFT OUTER JOIN pps_acl_fields acl1 "
			+ "     ON acl1.ACL_ID = x.PRINCIPAL_ID "
			+ "     AND acl1.FIELD_ID = 2) acl1 "
			+ "     LEFT OUTER JOIN pps_acl_fields acl2 "
			+ "     ON acl2.ACL_ID = acl1.ACL_ID "
			+ "     AND acl2.FIELD_ID = 3 ", filter);

			ps.setId(1, sco);
			return ps.getRows();
	}

    /**
     * Returns the tree of the given type in the account.
     */
    protected static Row getTreeByType(Context ctx, String type, Id account) throws Exception { 
        Statement ps = ctx.prepareStatement("SELECT "
                + new Tree().getSelectStar() + " "
                + "FROM pps_trees "
                + "WHERE account_id = ? "
                + "AND type = ? ");
        ps.setId(1, account);
        ps.setLong(2, type);
        return ps.getRow();
    }
    
    /**
     * Returns the name of the acl's owner.
     */
    protected static String getOwnerName(Context ctx, Id sco) throws Exception {
    	Statement ps = ctx.prepareStatement("SELECT p.name FROM pps_principals p, pps_acls a "
                            + "WHERE a.acl_id=? "
							+ "AND a.owner_principal_id = p.principal_id ");
		ps.setId(1, sco);
        return ps.getRow().getString(Principal.NAME);
    }
    
    /**
     * Returns the enabled sco of the current account with exactly this name.
     */
    protected static Row getScoByName(Context ctx, String name) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT "
                        + new Sco().getSelectStar() + " "
                        + "FROM pps_scos "
                        + "WHERE account_id = ? "
                        + "    AND name = ? "
                        + "    AND disabled IS NULL ");
        ps.setId(1, ctx.getAccount());
        ps.setString(2, name);
        return ps.getRow();
    }
    
    /**
     * Puts the sco's unexpired access key into mapping when two conditions hold. The sco's current
     * asset must have questions (interaction types 1 to 4 named like '0.%'), and this session must
     * have no transcript detail for the sco. Meeting hosts and presenters skip the check entirely;
     * in every other case mapping is left unchanged.
     */
    protected static void checkSurvey(Context ctx, Row sco, Row mapping) throws Exception {
        Id scoId = sco.getId(Sco.ID);
        
        // Only meetings check permissions: HOST first, then PRESENTER. NoAccess from both falls
        // through to the survey query.
        if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {            
            try {
                // users holding either permission skip the survey check
                ctx.checkPermissions(Context.Perm.HOST, scoId);
                return;
            } catch (StatusException.NoAccess ne) {
                try {
                    ctx.checkPermissions(Context.Perm.PRESENTER, scoId);
                    return;
                } catch (StatusException.NoAccess ne2) {
                }
            }
        }
        
        Statement ps = ctx.prepareStatement("SELECT "
                + "   (SELECT count(a.interaction_id) "
                + "     FROM pps_asset_interactions a, pps_sco_assets sa, pps_scos s "
                + "    WHERE s.sco_id = ? "
                + "       AND s.sco_id = sa.sco_id "
                + "       AND s.version = sa.version "
                + "       AND sa.asset_id = a.asset_id "
                + "       AND a.interaction_type IN (1,2,3,4) "
                + "       AND a.name like '0.%') as num_questions, "
                + "   (SELECT count(td.interaction_id) "
                + "     FROM pps_transcript_details td, pps_transcripts t "
                + "    WHERE t.sco_id = ? "
                + "       AND t.session_id = ? "
                + "       AND t.transcript_id = td.transcript_id) as answered_survey ");
        ps.setId(1, scoId);
        ps.setId(2, scoId);
        ps.setId(3, ctx.getSession());
        
        Row row = ps.getRow();
        // Both counts come from one row. If no unexpired key exists, mapping stays unchanged.
        if ( row.getLong("num-questions") > 0 && 
             row.getLong("answered-survey") == 0  ) {
            ps = ctx.prepareStatement("SELECT TOP 1 access_key FROM pps_access_keys "
                            + "WHERE acl_id = ? "
                            + "    AND date_expired IS NULL ");
            ps.setId(1, scoId);
            try {
            	mapping.set(AccessKey.ACCESS_KEY, ps.getRow().getString(	AccessKey.ACCESS_KEY ));
            } catch (StatusException.NoData nd) {}
        }
    }

    /**
     * Deletes an asset and everything keyed by it: interactions and hosts, then archive and
     * current transcript details before their transcripts, then the sco links, and last the asset
     * row. Details go first because they are found through those transcript ids.
     */
    protected static void purgeScoAsset(Context ctx, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("DELETE FROM pps_asset_interactions WHERE asset_id = ? ");
        ps.setId(1,assetId);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts WHERE asset_id = ? ");
        ps.setId(1,assetId);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_transcript_details "
                + "WHERE transcript_id IN "
                + "    (SELECT transcript_id FROM pps_transcripts WHERE asset_id=?) ");
        ps.setId(1,assetId);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE asset_id=? ");
        ps.setId(1,assetId);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details "
                + "WHERE transcript_id IN "
                + "    (SELECT transcript_id FROM pps_current_transcripts WHERE asset_id=?) ");
        ps.setId(1,assetId);
	    ps.executeUpdates();
	    ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts WHERE asset_id=? ");
	    ps.setId(1,assetId);
    	ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts WHERE asset_id = ? ");
        ps.setId(1,assetId);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_sco_assets WHERE asset_id=?");
        ps.setId(1,assetId);
        ps.executeUpdates();		
        ps = ctx.prepareStatement("DELETE FROM pps_assets WHERE asset_id=? ");
        ps.setId(1,assetId);		
        ps.executeUpdates();
    	}    
    /**
     * Hard-deletes a sco. Transcript details go before transcripts, since their IN subqueries read
     * them. Then come shortcuts, learning-path rows naming the sco as current, target or
     * curriculum, receipts, active hosts and permission activities. Scos sourced from it are
     * unlinked rather than deleted, and the sco row goes last; its asset links are left in place.
     */
    protected static void purgeSco(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("DELETE FROM pps_transcript_details "
                                                         + "WHERE transcript_id IN "
                                                         + "    (SELECT transcript_id FROM pps_transcripts WHERE sco_id=?) ");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details "
                        + "WHERE transcript_id IN "
                        + "    (SELECT transcript_id FROM pps_current_transcripts WHERE sco_id=?) ");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();        
        ps = ctx.prepareStatement("DELETE FROM pps_sco_shortcuts WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_learning_path "
                                                         + "WHERE current_sco_id=? or target_sco_id=? "
                                                         + "or curriculum_id=? ");
        ps.setId(1, sco); ps.setId(2, sco); ps.setId(3, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("UPDATE pps_scos SET source_sco_id=NULL WHERE source_sco_id=? ");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_sco_active_hosts WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();        
        ps = ctx.prepareStatement("DELETE FROM pps_permission_activities WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_scos WHERE sco_id=?");
        ps.setId(1, sco);
        ps.executeUpdates();                
    }

    /**
     * Returns the enabled sco with this url_path in the account, using an explicit column list.
     */
    protected static Row getCustomSco(Context ctx, String urlPath, Id account) throws Exception{
        Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, DATE_BEGIN, DATE_CREATED, DATE_END, DATE_MODIFIED, DESCRIPTION, DISABLED, DISPLAY_SEQ, FOLDER_ID, ICON, LANG, MAX_RETRIES, NAME, SCO_ID, SOURCE_SCO_ID, TYPE, URL_PATH, VERSION FROM PPS_SCOS"
                                        + " WHERE DISABLED IS NULL AND URL_PATH = ?"
                                        + " AND ACCOUNT_ID = ?");
        ps.setString(1, urlPath);
        ps.setId(2, account);
	    return ps.getRow();
    }
    
    /**
     * Lists enabled scos sourced from this one whose folder is an enabled tree of type 13 or 14 in
     * the account.
     */
    public static Rows getRecordingsAndTranscripts(Context ctx, Id scoId, Id accountId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND DISABLED IS NULL AND "
                + "FOLDER_ID IN (SELECT T.TREE_ID FROM PPS_SCOS S, PPS_TREES T WHERE T.TYPE IN(13"
                + ", 14) AND T.ACCOUNT_ID = ? AND T.TREE_ID = S.SCO_ID AND S.DISABLED IS NULL)");
        ps.setId(1, scoId);
        ps.setId(2, accountId);
        return ps.getRows();
    }

    /**
     * Returns the principal who first opened a transcript with permission 10 on this sco and the
     * transcript's asset. x holds each principal's first time and y the overall first time, joined
     * on equal times. Equal times give several rows.
     */
    protected static Row getFirstMeetingHost(Context ctx, Id scoId, 
                    Row transcript, boolean useCurrentTranscript) throws Exception{
        int hostPermission = 10;

        Statement ps = ctx.prepareStatement(
                "SELECT x.principal_id FROM ( "
                +"\tSELECT t.principal_id, min(t.date_created) as date_created "
                + (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ")
                +"\tWHERE t.asset_id = ? "
                +"   AND   t.sco_id = ? "
                +"   AND   t.permission_id =  "
                + hostPermission
                +"\tGROUP BY t.principal_id "
                +") x, "
                +"( "
                +"\tSELECT min(t.date_created) as date_created "
                + (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ")
                +"\tWHERE t.permission_id = " + hostPermission
                +"\tAND   t.asset_id = ? "
                +"   AND   t.sco_id = ? "
                +") y "
                +"WHERE x.date_created = y.date_created");
        
        ps.setId(1,transcript.getId(Transcript.ASSET_ID));
        ps.setId(2,scoId);
        ps.setId(3,transcript.getId(Transcript.ASSET_ID));
        ps.setId(4,scoId);
        return ps.getRow();
    }

    /**
     * Marks every type-21 sco sourced from the given sco as disabled at the current UTC time,
     * through UPDATE ... FROM with a self-join. Nothing is deleted.
     */
    protected static void deleteShortcuts(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE A SET A.DISABLED=GETUTCDATE() "
	                                + "FROM PPS_SCOS A, PPS_SCOS B "
	                                + "WHERE A.TYPE=21 "
                                    + "AND A.SOURCE_SCO_ID=B.SCO_ID "
                                    + "AND B.SCO_ID=?");
        ps.setId(1,scoId);
        ps.executeUpdates();
    }

    /**
     * Deletes all telephony tokens of the sco.
     */
    protected static void deleteTelephonyTokens(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ?");
        ps.setId(1,scoId);
        ps.executeUpdates();
    }
    
        /**
         * Gets a non-disabled sco whose source is the given sco and which has the given icon.
         */
    protected static Row getConvertedSco(Context ctx, Row sourceSco, String icon) throws Exception {
        Statement ps = ctx.prepareStatement("Select * from pps_scos where source_sco_id=? and icon=? and disabled is null");
        ps.setId(1, sourceSco.getId(Sco.ID));
        ps.setLong(2, icon);
        return ps.getRow();    	
    }
    
    /**
     * Maps the template id to the name of a shared mail template; custom events reuse "update". An
     * unmapped id leaves out the name test, so any shared template of the account qualifies. The
     * name written into the SQL comes only from the fixed literals above.
     */
    protected static Row getDefaultRichEmailTemplate(String templateId, Context ctx) throws Exception {
    	String templateName = null;
    	if (Action.EVENT_INVITE.equals(templateId)) {
    		templateName = "invite";
    	} else if (Action.PERMISSION_APPROVED.equals(templateId)) {
    		templateName = "approved";
    	} else if (Action.PERMISSION_PENDING.equals(templateId)) {
    		templateName = "approval-pending";
    	} else if (Action.PERMISSION_DENIED.equals(templateId)) {
    		templateName = "denied";
    	} else if (Action.EVENT_REMINDER.equals(templateId)) {
    		templateName = "remind-participant";
    	} else if (Action.EVENT_THANK_YOU.equals(templateId)) {
    		templateName = "thankyou"; 
    	} else if (Action.EVENT_UPDATE.equals(templateId)) {
    		templateName = "update";
    	} else if (Action.EVENT_ABSENTEE_FOLLOW_UP.equals(templateId)) {
    		templateName = "absentee";
    	} else if (Action.SCO_VIEW.equals(templateId)) {
    		templateName = "attend-notification";
    	} else if (Action.EVENT_CUSTOM.equals(templateId)) {
    		templateName = "update";
    	}
    	
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates "
                + "WHERE account_id=? AND template_type='M' "
                + "AND disabled IS NULL "
                + "AND is_shared = 1 "
                + (templateName != null ? 
                	"AND name='" + templateName + "'"
                	: ""));
                	
    	ps.setId(1, ctx.getAccount());
        try {
        	return ps.getRow();
        } catch (StatusException.NoData ex) {
        	// no default template for the specific event type is present -> return any one available default template
        	ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates "
                    + "WHERE account_id=? AND template_type='M' "
                    + "AND disabled IS NULL "
                    + "AND is_shared = 1 ");
            ps.setId(1, ctx.getAccount());
            return ps.getRow();
        }
    }
    
    /**
     * Returns a sco in parentId with source_sco_id above 0 that links any asset the given sco
     * links at the given version. No match lets NoData reach the caller.
     */
    protected static Id getLatestAssetScoId(Context ctx, Id scoId, Id parentId, long version) throws Exception {
    	Statement ps = null;
    	
    	ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_scos "
    			+ "WHERE folder_id = ? AND source_sco_id > 0 "
    			+ "AND sco_id IN "
    			+ "(SELECT sco_id FROM pps_sco_assets "
    			+ "WHERE asset_id IN "
    			+ "(SELECT asset_id FROM pps_sco_assets "
    			+ "WHERE sco_id = ? AND version = ?))");
    	ps.setId(1, parentId);
    	ps.setId(2, scoId);
    	ps.setLong(3, version);
    	
    	return ps.getRow().getId(Sco.ID);
    }

    protected static Rows getDetailedMeetingAttendance(Context ctx, Id accountId, Id scoId,
    		Id principalId, Date beginDate, Date endDate, String customFieldId, Filter filter) throws Exception {
    	
    	// get account info
    	Account account = new Account(accountId);
    	Row accountInfo = ctx.fetch(account);
    	String prefix = "";
    	if (ConfigProperty.sslOnly.equals("yes")) {
    		prefix = "https://";
    	} else {
    		prefix = "http://";
    	}
    	String baseURL = prefix + accountInfo.getString(Account.DOMAIN_NAME);
    	
    	Statement ps = null;
    	
    	// check if the current meeting has a profile
    	
    	ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields af, pps_field_names fn WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?");
    	ps.setId(1, scoId);
    	ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
    	String value = null;
    	try {
	    	Row row = ps.getRow();
	    	value = (row == null ? null : row.getString(AclField.VALUE));
    	} catch (StatusException.NoData exc) { value = null; }
    	Id mtgProfileId = (value == null ? null : Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID));
    	
    	// See if the profile is valid and whether it's an integrated provider;
    	// otherwise the profile is dropped
    	
    	ps = ctx.prepareStatement(
    			"SELECT tp.provider_type FROM pps_tele_providers tp, pps_tele_user_profiles tup " +
    			"WHERE tp.provider_id = tup.provider_id AND " +
    			" tup.profile_id = ?");
    	// The profile is kept only when its provider's type is TYPE_INTEGRATED. Any other type, or
    	// no provider row, clears it, which drops every telephony column and marker below.
    	ps.setId(1, mtgProfileId);
    	try {
	    	Row row = ps.getRow();
	    	String type = row.getString(TeleProvider.PROVIDER_TYPE);
	    	if (!TeleProvider.TYPE_INTEGRATED.equals(type)) {
	    		if (logger.isDebugEnabled()) { 
	    			logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: " + mtgProfileId); }
	    		mtgProfileId = null;
	    	}
    	} catch (StatusException.NoData exc) { mtgProfileId = null; }
    	
    	// Get the user's profile at the meeting profile's provider
    	
    	Id usrProfileId = null;
    	// The principal's profile is their profile at the same provider as the meeting profile. It
    	// is looked up only when both a principal and a meeting profile exist.
    	if (principalId != null && mtgProfileId != null) {
        	ps = ctx.prepareStatement(
        			"SELECT a.profile_id FROM pps_tele_user_profiles a, pps_tele_user_profiles b WHERE " +
        			"a.principal_id = ? AND " +
        			"a.provider_id = b.provider_id AND " +
        			"b.profile_id = ?");
        	ps.setId(1, principalId);
        	ps.setId(2, mtgProfileId);
        	try {
	        	Row row = ps.getRow();
	        	usrProfileId = (row == null ? null : row.getId(TeleUserProfile.PROFILE_ID));
        	} catch (StatusException.NoData exc) { usrProfileId = null; }
    	}
    	
    	// See if this is a premiere provider
    	boolean isPremiere = false;
    	// isPremiere is true when the meeting profile has any value for a provider field named
    	// like x-tel-premiere-.
    	if (mtgProfileId != null) {
    		ps = ctx.prepareStatement(
        			"SELECT count(value) AS premiere FROM pps_acl_fields WHERE " +
        			"acl_id = ? AND field_id IN " +
        			"(SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf WHERE " +
        			"tpf.name like '%x-tel-premiere-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = ?)");
    		ps.setId(1, mtgProfileId);
    		ps.setId(2, mtgProfileId);
    		try {
    			Row row = ps.getRow();
    			isPremiere = row.getLong("premiere") > 0;
    		} catch (StatusException.NoData exc) { isPremiere = false; }
    	}

    	// get the customerId info using the meeting owner
    	
    	String customerId = null;
    	Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
		Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
		
		// The customer id comes from the owner, and a default template without an owner takes the
		// account's earliest admin as owner. If the owner has no customer field (NoData) and the
		// sco is a default template, the admin's customer id is tried. Otherwise the customer id
		// stays null.
		try {
			if (ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
	    		// default meeting templates do not have an owner, so select the admin user to be its owner
	    		Row adminUser = getAdminUser(ctx, accountId);
	    		if (adminUser != null) {
	    			logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
	    					+ " as the owner of Default template with scoId = " + scoId.toString());
	    			ownerUserId = adminUser.getId(Principal.ID);
	    		} else {
	    			logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "
	    					+ scoId.toString());
	    		}
	    	}
			
			if (ownerUserId != null) {
				customerId = getCustomerId(ctx, ownerUserId, customFieldId);
			}
		} catch (StatusException.NoData e) {
			// no customerId found for the owner
			if (isDefaultTemplate(ctx, scoId)) {
				// select admin user as owner of the default meeting template and get its customerId
				Id adminUserId = null;
				Row adminUser = getAdminUser(ctx, accountId);
				if (adminUser != null) {
					logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
							+ " as the owner of Default template with scoId = " + scoId.toString());
					adminUserId = adminUser.getId(Principal.ID);
				} else {
					logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "
							+ scoId.toString());
				}
				
				if (adminUserId != null) {
					try {
						customerId = getCustomerId(ctx, adminUserId, customFieldId);
					} catch (StatusException.NoData ex) {
						// if customerId couldn't be determined - customerId is null for the meeting
						logger.warn("No customerId found for meetibg with scoId = " + scoId);
					}
				}
			}
		}
    	
    	// uniqueMeetingId is formed as accountId-ownerUserId-scoId
	    String uniqueMtgId = null;
	    // E.g. account 7, owner 42 and sco 1001 give "7-42-1001". Without an owner, the column is
	    // left out.
	    if (ownerUserId != null) {
	    	uniqueMtgId = 
	    		accountId.getDatabaseId() + "-" +
	    		ownerUserId.getDatabaseId() + "-" +
	    		scoId.getDatabaseId();
	    }
    	
	    // customerId is written into the SQL as a literal with its single quotes doubled;
	    // uniqueMtgId is built from database ids. When the provider is premiere but there is no
	    // user profile, the userclientid derived table lists every transcript with its client id,
	    // or NULL, and is joined by transcript id.
	    ps = ctx.prepareStatement(
				"SELECT * FROM ("
				+ "SELECT "
				+ "   tr.transcript_id, "
				+ "   tr.sco_id , "
				+ "   sessions.user_id as principal_id,  "
                + "   principals.login as attendee_login, "
                + "   sessions.session_name as attendee_name, "
				+ "   sessions.ip_address as attendee_ip_address, "
				+ "   scos.sco_name,"
                + " '" + baseURL + "'" + "   + scos.url_path as meeting_url, "
                + "   tr.answered_survey" +
				(mtgProfileId == null ? " " :
				new StringBuilder()
					.append(isPremiere ? ""
						+ ",  mtgclientid.host_client_id "
						+ ",  userclientid.user_client_id AS attendee_client_id " : " ")
					.append(",  confnum.conference_number ")
					.append(",  partcode.participant_code ")
					.toString())
				+ ",\ttr.cost_center " + 
	    		(uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ") + 
	    		(customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ") +
	    		", tr.date_created " +	    		
	    		", tr.date_closed as date_end " +
				"FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path FROM pps_scos) scos, "
				+ "     (SELECT transcript_id, session_id, sco_id, date_created, "
	            + "         date_closed, status, "
				+ "         (SELECT count(distinct transcript_id)"
				+ "          FROM pps_transcript_details " 
				+ "          WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey, " 
				+ "          (SELECT value FROM pps_acl_multi_fields WHERE pps_transcripts.data_field_id IS NOT NULL "
				+ "\t\t\tAND field_id = 131 AND df_id = pps_transcripts.data_field_id) AS cost_center "
				+ "      FROM pps_transcripts) tr" +
				(mtgProfileId == null ? " " : new StringBuilder()
					.append((isPremiere ? "" +
						",    (SELECT value AS host_client_id " +
						"FROM pps_acl_fields f WHERE " +
						"acl_id = ? AND field_id in " +
						"(SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
						"WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " +
						"tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid " : " "))
					.append(",    (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE " +
							"acl_id = ? AND field_id in " +
							"(SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
							"WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name " + 
							"not like '%-conference-number-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id " + 
							"= f.acl_id)) confnum")
					.append(",     (SELECT value AS participant_code " +
							"FROM pps_acl_fields f WHERE " +
							"acl_id = ? AND field_id in " +
							"(SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
							"WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' AND tpf.provider_id =" + 
							"tuf.provider_id and tuf.profile_id = f.acl_id)) partcode")
					.toString())
				+ (isPremiere ? 
				 (usrProfileId != null ?
				 ",    (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in " +
				 "      (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf " +
				 "      WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = " +
				 "      tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid "
				 : (mtgProfileId == null ? " " :
				 ", (SELECT value AS user_client_id, atr.transcript_id FROM pps_acl_fields f, pps_tele_user_profiles atup, " +
                   "    pps_tele_user_profiles btup, pps_transcripts atr WHERE atup.principal_id = atr.principal_id AND f.acl_id = atup.profile_id " +
                   "    AND atup.provider_id = btup.provider_id AND btup.profile_id = ? AND field_id in " +
                   "    (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' " + 
					"\t\t\tAND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" +
					"\t\t\tUNION SELECT null AS user_client_id, atr.transcript_id FROM " +
					"\t\t\tpps_transcripts atr WHERE atr.principal_id NOT IN (" +
					"\t\t\tselect atup.principal_id FROM pps_tele_user_profiles atup, pps_tele_user_profiles btup WHERE " +
					"\t\t\tbtup.profile_id = ? AND atup.provider_id = btup.provider_id)) userclientid ")
					) : " ") +
	                   ",     (SELECT session_id, user_id, name AS session_name, ip_address " +
	                   "      FROM pps_user_sessions) sessions" +
	                   "       left outer join " +
	                   "     (SELECT pr.account_id, pr.principal_id, pr.login, " +
	                   "             pr.name AS participant_name" +
	                   "      FROM pps_principals pr) principals " +
	                   "       on (sessions.user_id = principals.principal_id) " +
	                   "WHERE tr.session_id = sessions.session_id " +
	                   "      AND tr.sco_id = scos.sco_id2 " +
	                   "      AND scos.type = ? " + 
	                   "      AND tr.status IN ('I', 'C') " +
	                   (usrProfileId == null && mtgProfileId != null && isPremiere ? 
	                   " AND tr.transcript_id = userclientid.transcript_id  "
	                   : "") +
	                   
	                   (principalId == null ? "" : " AND principals.principal_id = ? ") +
	                   (scoId == null ? "" : " AND tr.sco_id = ? ") +
	                   (beginDate == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") + 
	                   (endDate == null ? "" : "AND tr.date_created < ? ") +
	                   "AND scos.account_id = ?) t" +
	                   " WHERE 1 = 1"
	    		, filter);
	    
	    int paramIndex = 0;
	    // these parameters are inserted only if a profile exists
	    if (mtgProfileId != null) {
	    	if (isPremiere) {
	    		ps.setId(++paramIndex, mtgProfileId);
	    	}
	    	// profileId for the confNum & partCode subqueries
	    	ps.setId(++paramIndex, mtgProfileId);
	    	ps.setId(++paramIndex, mtgProfileId);
	    }
	    
	    // this parameter is inserted only if the profile is premiere
	    if (isPremiere) {
		    // setting the user profileId for query for userClientId
		    if (usrProfileId != null) {
		    	ps.setId(++paramIndex, usrProfileId);
		    } else if (mtgProfileId != null) {
		    	ps.setId(++paramIndex, mtgProfileId);
		    	ps.setId(++paramIndex, mtgProfileId);
		    }
	    }
	    
	    // The meeting type comes after the telephony markers because scos.type = ? follows every
	    // FROM subquery. After it come principal, sco, begin, end and account, each only when its
	    // clause was written. E.g. a premiere profile with no user profile and every filter set
	    // binds 11 markers.
	    ps.setLong(++paramIndex,Sco.TYPE_MEETING);
	    if (principalId != null) {
	    	ps.setId(++paramIndex, principalId);
	    }
	    if (scoId != null) {
	    	ps.setId(++paramIndex, scoId);
	    }
	    // beginDate keeps transcripts still open or closed after it, and endDate keeps those
	    // created before it, so any attendance that overlaps the window is returned.
	    if (beginDate != null) {
	    	ps.setDate(++paramIndex, beginDate);
	    }
	    if (endDate != null) {
	    	ps.setDate(++paramIndex, endDate);
	    }
	    ps.setId(++paramIndex, accountId);
	    
		return ps.getRows();
    }
    
    /**
     * True when the sco's source id, or its own id if it has no source, is -8888, -8887 or -8886.
     * A sco row without the source column gives false.
     */
    protected static boolean isDefaultTemplate(Context ctx, Id sco) throws Exception {
    	Row scoInfo = ctx.fetch(new Sco(sco));
    	boolean isDefaultTemplate = false;
    	
    	if (scoInfo != null && scoInfo.contains(Sco.SOURCE_ID)) {
    		String scoId = ""; 
    		if (scoInfo.getString(Sco.SOURCE_ID) != null) {
    			scoId = scoInfo.getString(Sco.SOURCE_ID);
    		} else {
    			scoId = scoInfo.getString(Sco.ID);
    		}
    		
    		if (scoId.equals("-8888") || scoId.equals("-8887") ||scoId.equals("-8886")) {
    			isDefaultTemplate = true;
    		}

    	}
    	return isDefaultTemplate;
    }
    
    /**
     * Reads the user's field named by customFieldId, or AF_CUSTOMER_ID when that is null. A null
     * row gives null.
     */
    protected static String getCustomerId(Context ctx, Id userId, String customFieldId) throws Exception {
    	Row row = null;
    	String customerId = null;
    	
    	if (customFieldId != null) {
    		row = ctx.fetch(new AclField(userId, customFieldId));
    	} else {
    		row = ctx.fetch(new AclField(userId, FieldName.AF_CUSTOMER_ID));
    	}
    	
    	if (row != null) {
    		customerId = row.getString(AclField.VALUE);
		}
    	return customerId;
    }

	/**
	 * True when a tree above the sco in the rollup has type TYPE_SEMINAR; NoData gives false.
	 */
	protected static boolean isSeminar(Context ctx, Id sco) throws Exception { 
		Statement ps = ctx.prepareStatement("SELECT top 1 tree_id, type FROM pps_trees "
				+ "WHERE tree_id IN "
				+ "    (SELECT parent_acl_id "
				+ "     FROM pps_acl_rollup "
				+ "     WHERE acl_id = ?) ");
		ps.setId(1, sco);
		try {
			String type =  ps.getRow().getString(Tree.TYPE);
			return Tree.TYPE_SEMINAR.equals(type);
		} catch (StatusException.NoData e) {
			return false;
		}
	}


	/**
	 * Returns the seminar's expected load as an integer, or 0 when the field is missing or
	 * unreadable. The field id is looked up by the AF_SEMINAR_EXPECTED_LOAD xml name, and 284 is
	 * used when that lookup fails.
	 */
	public static long getSeminarLoadForSeminar(Context ctx,Id scoId) throws Exception {
		long result = 0;
		// get field id for expected load attribute
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		}
		catch(Exception e)
		{
		   // lookup failed, fall back to a fixed field id
		   field_id = 284L;
		}

		String sql =    "select cast(pps_acl_fields.value as int) as semload from pps_acl_fields where acl_id =? and field_id=? ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		ps.setLong(2, field_id);
		
		try
		{
			Row row = ps.getRow();
			result = row.getLong("semload");		
		}
		catch(Exception e)
		{
		  e.getMessage();		
		}

		return result;
	}
	/**
	 * Sums the expected loads above minload of enabled seminars found two folder levels under a
	 * seminars tree, whose dates relate to the window by one of four tests. A failed field id
	 * lookup is rethrown, while a failed sum gives 0.
	 */
	public static long getClusterSeminarLoad(Context ctx,Date startdate,Date enddate, int minload) throws Exception {
		long result = 0;
		// get field id for expected load attribute
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		}
		catch(Exception e)
		{
		   throw e;
		}

        // The four tests are: inside the window, covering its start, covering its end, and
        // covering all of it. The markers pair as (start, end), (start, start), (end, end),
        // (start, end). E.g. for a window from day 10 to day 20, days 12–15 pass the first test,
        // 5–12 the second, 18–25 the third and 5–25 the fourth.
        String datecombinations=" ( date_begin >= ? and date_end <= ?) "
        	+ " or (date_begin <= ? and date_end >= ? ) "
        	+ " or (date_begin <= ? and date_end >= ? ) "
        	+ " or (date_begin <= ? and date_end >= ? ) ";

        // The extra parentheses around the four tests keep their ORs from binding with "and
        // disabled is NULL".
        String sql = "select sum( cast(pps_acl_fields.value as int)) as totalseminarload from pps_acl_fields where acl_id in " 
        	+" ( SELECT sco_id from pps_scos where folder_id in " 
        	+"  (select sco_id from pps_scos where folder_id in " 
        	+" (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id  )) "  
        	+" and  " + " ( " + datecombinations + " ) "  + " and disabled is NULL " 
        	+ " ) and field_id=? and value is not null " 
        	+ " and cast(pps_acl_fields.value as int)>? ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setDate(1,startdate);
		ps.setDate(2,enddate);
		ps.setDate(3,startdate);
		ps.setDate(4,startdate);
		ps.setDate(5,enddate);
		ps.setDate(6,enddate);
		ps.setDate(7,startdate);
		ps.setDate(8,enddate);
		ps.setLong(9, field_id);
		ps.setLong(10,minload);

		try
		{
			Row row = ps.getRow();
			result = row.getLong("totalseminarload");		

		}
		catch(Exception e)
		{
			result = 0;	

		}
		return result;
	}
	/**
	 * Sums the quota-19 limits of every license folder holding an enabled seminar that overlaps
	 * the window by the same four tests. Here the seminars tree is found by sco name alone, and
	 * any failure gives 0.
	 */
	public static long getClusterSeminarQuota(Context ctx,Date startdate,Date enddate) throws Exception {
		long result = 0;
		String datecombinations=" ( date_begin >= ? and date_end <= ?) "
        	+ " or (date_begin <= ? and date_end >= ? ) "
        	+ " or (date_begin <= ? and date_end >= ? ) "
        	+ " or (date_begin <= ? and date_end >= ? ) ";


		String sql = "select sum(limit) as totalquotaload from pps_acl_quotas where acl_id in " 
        	+ " ( select folder_id from pps_scos where folder_id in " 
        	+ " (select sco_id from pps_scos where folder_id in " 
        	+ " (select sco_id from pps_scos where name='{tree-type-seminars}'))" 
        	+ " and  " + " ( " + datecombinations + " )" + " and disabled is NULL " 
        	+ " ) and quota_id = 19 ";


		Statement ps = ctx.prepareStatement(sql);
		ps.setDate(1,startdate);
		ps.setDate(2,enddate);
		ps.setDate(3,startdate);
		ps.setDate(4,startdate);
		ps.setDate(5,enddate);
		ps.setDate(6,enddate);
		ps.setDate(7,startdate);
		ps.setDate(8,enddate);

		try
		{
			Row row = ps.getRow();
			long tmp = row.getLong("totalquotaload");
			result += tmp;		
		}
		catch(Exception e)
		{
		  e.getMessage();		
		}
		return result;
	}


	/**
	 * Lists seminars that overlap the window, with their expected load and their license's
	 * quota-19 limit; the inner joins drop seminars lacking either. A positive accountid limits
	 * the seminars tree to that account and takes marker 1, which shifts the date markers to 2 to
	 * 9.
	 */
	public static Rows getAllSeminarsInTimeframe(Context ctx, long accountid, Date startdate, Date enddate)throws Exception
	{
		Rows result=null;
		String fields = " a.sco_id as semid, a.account_id as accountid, a.folder_id as licenseid, a.name, a.url_path, a.date_begin, a.date_end, b.value as expectedload, c.limit as quota ";
		String datecombinations=" ( a.date_begin >= ? and a.date_end <= ?) "
	    	+ " or (a.date_begin <= ? and a.date_end >= ? ) "
	    	+ " or (a.date_begin <= ? and a.date_end >= ? ) "
	    	+ " or (a.date_begin <= ? and a.date_end >= ? ) ";
		// get field id for expected load attribute
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		}
		catch(Exception e)
		{
		   throw e;
		}
		if(accountid>0)
		{
			
			String sql = "select " + fields + " from pps_scos a, pps_acl_fields b, pps_acl_quotas c " +
	                   "where folder_id in " +
	                   " (select sco_id from pps_scos where folder_id in " +
	                   " (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and s.account_id=? ) " +
	                   " ) " +
	                   " and " + " ( " + datecombinations + " ) " +
	                   " and disabled is NULL " +
	                   " and (b.acl_id=a.sco_id and b.field_id = "+field_id+")" +
	                   " and (c.acl_id = a.folder_id and c.quota_id=19)";
	
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, accountid);

			ps.setDate(2,startdate);
			ps.setDate(3,enddate);
			ps.setDate(4,startdate);
			ps.setDate(5,startdate);
			ps.setDate(6,enddate);
			ps.setDate(7,enddate);
			ps.setDate(8,startdate);
			ps.setDate(9,enddate);


			result = ps.getRows();
			
		}
		else
		{
			String sql = "select " + fields + " from pps_scos a, pps_acl_fields b, pps_acl_quotas c " +
	                   "where folder_id in " +
	                   " (select sco_id from pps_scos where folder_id in " +
	                   " (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id ) " +
	                   " ) " +
	                   " and " + " ( " + datecombinations + " ) " +
	                   " and disabled is NULL " +
	                   " and (b.acl_id=a.sco_id and b.field_id = "+field_id+")" +
	                   " and (c.acl_id = a.folder_id and c.quota_id=19)";

			Statement ps = ctx.prepareStatement(sql);

			ps.setDate(1,startdate);
			ps.setDate(2,enddate);
			ps.setDate(3,startdate);
			ps.setDate(4,startdate);
			ps.setDate(5,enddate);
			ps.setDate(6,enddate);
			ps.setDate(7,startdate);
			ps.setDate(8,enddate);

			result = ps.getRows();
			
			
		}

		return result;
		
	}
	
	/**
	 * For each account, writes its opening tag, then each of its licenses in list order, each
	 * followed by its seminar elements and a closing semlicense, then a closing account. Accounts
	 * come in HashMap order, and a license with no seminars still gets an empty element.
	 */
	private static String prepareAllSeminarXML(Map<String,String> accountMap, Map<String,List<String>> accountLicMap, Map<String,String> licMap, 
									Map<String,List<String>> seminarsMap)
	{
		StringBuilder builder = new StringBuilder();
		Iterator iter = accountMap.keySet().iterator();
		while (iter.hasNext()) {
			String accountId = (String)iter.next();
			
			String accountxml = accountMap.get(accountId);
			builder.append(accountxml + "\n");
			
			List<String> licids = accountLicMap.get(accountId);
			if(licids != null) {
				for(int i=0; i < licids.size(); i++) {
					String licxml = licMap.get(licids.get(i));
					builder.append(licxml + "\n");
					
					List<String> seminars = seminarsMap.get(licids.get(i));
					if(seminars != null) {
						for(int j=0; j < seminars.size(); j++) {
							builder.append(seminars.get(j));
						}
					}
					builder.append("</semlicense>\n");
				}
			}
			
			builder.append("</account>\n");
		}
		return builder.toString();
	}
	
	/**
	 * Builds the XML for one account: the account element, its seminar licenses with quota-19
	 * dates and limit, and under each license its seminars that overlap the window. Each seminar
	 * carries expected-load when that is known. Dates use the context time zone in the pattern EEE
	 * MMM d hh:mm:ss a yyyy. An unknown account lets NoData reach the caller.
	 */
	public static String getAllAccountSeminarsInTimeframe(Context ctx, long accountid, Date startdate, Date enddate)throws Exception
	{		
		String result = null;
		Map<String,String> accountMap = new HashMap<String,String>();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
		simpleDateFormat.setTimeZone(ctx.getTimezone());
		String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts where account_id=?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		Row accountRow = ps.getRow();
		long account_id = accountRow.getLong("accountid"); 
		String accountxml = "<account  actid=\"" + accountRow.getLong("accountid") + "\"" + " " +
							" name=\"" + escapeSeminarName(accountRow.getString("name")) + "\"" +
							" domain=\"" + accountRow.getString("domainname") + "\"" + "  >";
		accountMap.put("" + account_id, accountxml);
		
		Map<String,String> licenseMap =new HashMap<String,String>();
		Map<String,List<String>> accountlicMap = new HashMap<String,List<String>>();
		sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin, q.date_end, q.limit from pps_scos s, pps_acl_quotas q where sco_id in " +
		" ( select sco_id from pps_scos where folder_id in " +
		" (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and s.account_id=? ))" +          
		" and s.sco_id=q.acl_id and q.quota_id=19";
		
		ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);

		Rows licensrows = ps.getRows();
		Iterator iter = licensrows.iterator();
		while (iter.hasNext())
		{
			Row row = ((Row)iter.next());
			long licid = row.getLong("licid");
			long acctid = row.getLong("acctid");
			String licname = row.getString("name");
			Date sDate =  row.getDate("date-begin", ctx.getTimezone());	
			// format using date format						
			String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
			Date eDate =  row.getDate("date-end", ctx.getTimezone());
			String endate = eDate != null ? simpleDateFormat.format(eDate) : "";
			long limit = row.getLong("limit");
			String licxml = "<semlicense  licid=\"" + licid + "\"" +
							" accountid=\"" + acctid + "\"" +
							" name=\"" + escapeSeminarName(licname) + "\"" +
							" startdate=\"" + (stdate != null ? stdate : "") + "\"" +
							" enddate=\"" + (endate != null ? endate : "") + "\"" +
							" limit=\"" + limit + "\"" +
							" >";
			// Licenses are keyed by their id as text, and each account's list keeps query order
			// for prepareAllSeminarXML.
			licenseMap.put("" + licid, licxml);
			List<String> licensids = accountlicMap.get("" + acctid);
			if(licensids == null) {
				licensids = new ArrayList<String>();
				licensids.add("" + licid);
				accountlicMap.put("" + acctid, licensids);
			} else {
				licensids.add("" + licid);
			}
		}
		
		// get field id for expected load attribute
		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1,FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		}
		catch(Exception e)
		{
		   // lookup failed, fall back to a fixed field id
		   field_id = 311L;
		}
			
		// Loads are read only for seminars lying fully inside the window, while the seminar query
		// below also takes seminars covering the whole window. Such a seminar gets no
		// expected-load attribute.
		Map<String,String> semLoadMap =new HashMap<String,String>();
		sql = " select acl_id as semid, value from pps_acl_fields where acl_id in  " +
			" (  select sco_id from pps_scos where folder_id in " +
			" (select sco_id from pps_scos where folder_id in " +
			" (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and s.account_id=? )) " +
			" and date_begin >=? and date_end <=? ) and field_id=? ";
		
		ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		ps.setDate(2, startdate);
		ps.setDate(3, enddate);
		ps.setLong(4, field_id);
		Rows aclrows = ps.getRows();
		iter = aclrows.iterator();
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			long semid = row.getLong("semid");
			String val = row.getString("value");
			
			semLoadMap.put("" + semid, val);
		}
		
		Map<String,List<String>> seminarsMap =new HashMap<String,List<String>>();
		// Markers: the account, then (start, end) for inside the window and (end, start) for
		// covering it.
		sql= " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end  from pps_scos where folder_id in  " +
		 		" (select sco_id from pps_scos where folder_id in " +
		 		" (select sco_id from pps_scos s, pps_trees t where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and s.account_id=?  )) " +
		 		" and (( date_begin >= ?  and date_end <= ? ) " +
		 		" or ( date_begin <=? and date_end >= ? ))" +
		 		"and disabled IS NULL";
		ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		ps.setDate(2, startdate);
		ps.setDate(3, enddate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		Rows semrows = ps.getRows();
		iter = semrows.iterator();
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			long semid = row.getLong("semid");
			long account = row.getLong("account-id");
			String seminarname = row.getString("name");
			long semlicid = row.getLong("semlicid");
			row.getString("url-path");
			Date sDate =  row.getDate("date-begin", ctx.getTimezone());	
			// format using date format						
			String stdate = sDate != null ? simpleDateFormat.format(sDate) : "";
			Date eDate =  row.getDate("date-end", ctx.getTimezone());
			String endate = eDate != null ? simpleDateFormat.format(eDate) : "";
			String seminarxml = "<seminar  " + 
						"semid=\"" + semid + "\"" +	" " + 
						"accountid=\"" + account + "\"" + 
						" name=\"" +  escapeSeminarName(seminarname) + "\"" + 
						" startdate=\"" +  stdate + "\"" + 
						" enddate=\"" + endate + "\"";
			String load = semLoadMap.get("" + semid);
			if(load != null) {
				seminarxml += " expected-load=\"" +  load + "\"";
			}
			seminarxml += " />";	
			List<String> semxmls = seminarsMap.get(String.valueOf(semlicid));
			if(semxmls == null) {
				semxmls = new ArrayList<String>();
				semxmls.add(seminarxml);
				seminarsMap.put("" + semlicid, semxmls);
			}
			else {
				semxmls.add(seminarxml);
			}
		}		
		result = prepareAllSeminarXML(accountMap, accountlicMap, licenseMap, seminarsMap);
		return result;
	
	}
	
	/**
	 * Escapes the five XML special characters one at a time, e.g. R&D's becomes R&amp;D&apos;s.
	 */
	private static String escapeSeminarName(String str) {
		if (str == null)
			return null;
		
		StringBuffer sb = new StringBuffer();
		int strLength = str.length();
		for (int strIdx = 0; strIdx < strLength; strIdx ++) {
			char ch = str.charAt(strIdx);
			
			// translate special characters
			if (ch == '\'')
				sb.append("&apos;");
			else if (ch == '"')
				sb.append("&quot;");
			else if (ch == '&')
				sb.append("&amp;");
			else if (ch == '<')
				sb.append("&lt;");
			else if (ch == '>')
				sb.append("&gt;");			
			else
				sb.append(ch);
			
		}
		
		return sb.toString();
	}
	
	/**
	 * True when the sco's current type-0 asset has an interaction of type 14.
	 */
	public static boolean isTrackingEnabled(Context ctx,Id scoId)throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_scos sco, pps_sco_assets sa,pps_asset_interactions ai " +
				"WHERE sco.sco_id=? AND sco.sco_id = sa.sco_id AND sco.version = sa.version " +
				"AND ai.asset_id = sa.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 ");
		ps.setId(1,scoId);
		try {
			ps.getRow().getId(Sco.ID);
			return true;
		} catch (StatusException.NoData nd) {
			//Ignore
		}
		return false;
	}
	
	/**
	 * Returns the current user's newest response to that type-14 interaction on the sco, or an
	 * empty string when there is none.
	 */
	public static String getCampaignId(Context ctx, Id sco)  throws Exception{
			Statement ps = ctx.prepareStatement("SELECT TOP 1 td.response "
                                    + "FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai, pps_transcript_details td, pps_transcripts t "
                                    + "WHERE sco.sco_id = sa.sco_id "
                                    + "AND sco.version = sa.version "
                                    + "AND sa.asset_id = ai.asset_id "
                                    + "AND sa.asset_type = 0 "
                                    + "AND ai.interaction_type=14 "
                                    + "AND ai.interaction_id =  td.interaction_id "
                                    + "AND td.transcript_id = t.transcript_id "
                                    + "AND t.principal_id = ? "
                                    + "AND sco.sco_id = ? "
                                    + "ORDER BY td.date_created DESC");
			ps.setId(1,ctx.getUser());
			ps.setId(2,sco);
			try {
				return ps.getRow().getString("response");
			} catch (StatusException.NoData nd) {
				//Ignore
			}
			return "";
	}
	
	/**
	 * Writes " ?," once per group and turns the final comma into ")", e.g. two groups give IN(  ?,
	 * ?). The markers are bound from position 1 in list order.
	 */
	protected static Rows getEmailAliases(Context ctx, List<Row> emailAliasGroupList , Filter filter) throws Exception {
	    StringBuffer queryString = new StringBuffer("SELECT alias.* FROM pps_email_aliases alias, pps_email_alias_groups grp WHERE alias.disabled IS NULL AND alias.group_id = grp.group_id AND grp.group_id IN( ");
	    for(int i = 0 ; i < emailAliasGroupList.size() ; i++){
	        queryString.append(" ?,");
	    }
	    queryString.setCharAt(queryString.length() - 1 , ')');
	    Statement ps = ctx.prepareStatement(queryString.toString(), filter);
	    for(int i = 0 ; i < emailAliasGroupList.size() ;i++){
	        Row emailAliasGroupInfo = emailAliasGroupList.get(i);
	        ps.setId(i + 1,emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID) );
	    }
	    
	    return ps.getRows();
	}

	/**
	 * Returns an action's email details joined to its enabled alias.
	 */
	protected static Row getEmailDetail(Context ctx, Id actionId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT d.*, a.* FROM pps_email_details d, pps_email_aliases a "
                                + "WHERE d.email_alias_id = a.email_alias_id "
                                + "AND a.disabled IS NULL "
                                + "AND d.action_id = ?");
		ps.setId(1, actionId);
		return ps.getRow();
	}
	 
	public static Rows getRegistrationQuestionResponses(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT interaction_id, response,  COUNT(response) as num_selected "
                + "FROM (SELECT ai.interaction_id, ti.response, ai.interaction_type "
                + "FROM  pps_transcripts tr, pps_transcript_details ti, pps_asset_interactions ai, pps_sco_assets sa "
                + "WHERE sa.sco_id = ? AND sa.asset_id = ai.asset_id AND ai.interaction_type IN (? ,?) AND tr.sco_id= ? AND tr.status IN ('P', 'F', 'C', 'I') "
                + "AND tr.transcript_id = ti.transcript_id AND ti.interaction_id = ai.interaction_id "
                + ") t  "
                + "GROUP BY interaction_id, response ");
		int paramIndex = 0;
	    ps.setId(++paramIndex, scoId);
	    ps.setLong(++paramIndex, AssetInteraction.TYPE_TRUE_FALSE);
	    ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
	    ps.setId(++paramIndex, scoId);
		return ps.getRows();
	}
	
	/**
	 * Returns the sco of the first transcript in this session whose status is not C and whose
	 * source is folderId, scanning rows in query order. Returns null when none matches.
	 */
	public static Id getOriginalMeeting(Context ctx, Id folderId) throws Exception {
	    Id meetingid = null;
	    // scos of this session's transcripts that are not completed
		Statement ps = ctx.prepareStatement("select ps.sco_id as scoid, ps.source_sco_id as sourceid " +
                "from pps_scos ps(nolock), pps_transcripts pst(nolock) " + 
                " where ps.sco_id= pst.sco_id and pst.status!='C' and pst.session_id=?");
		ps.setId(1, ctx.getSession());
		Rows rows = ps.getRows();
		Iterator iter = rows.iterator();
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Id scoid =  row.getId("scoid");
			long sourceid =  row.getLong("sourceid");
			if(sourceid == folderId.getDatabaseId()) {
			    meetingid = scoid;
			    break;
			}
		}
	    
	    return meetingid;
	}

    /**
     * Looks up an alias by group, name and email; index moves through the three markers.
     */
    protected static Row getEmailAlias(Context ctx, Id groupId, String name, String email)
            throws Exception {
        Statement ps = ctx.prepareStatement("SELECT * FROM PPS_EMAIL_ALIASES WHERE group_id = ? "
                        + " AND name = ? AND email = ?");
        int index = 1;
        ps.setId(index++, groupId);
        ps.setString(index++, name);
        ps.setString(index++, email);
        return ps.getRow();
    }
    
	/**
	* Returns whether the current user has a review transcript for the sco.
	*/	
	public static boolean hasReviewTranscript(Context ctx,Id sco) {
		String sql = "select count(transcript_id) as thecount from pps_transcripts (nolock) where sco_id = ? and principal_id = ? and status = 'R'";
		long reviews = 0;
		// Any error is logged at trace level and leaves the count at 0, so the method then returns
		// false.
		try {
                Statement ps = ctx.prepareStatement(sql);

                ps.setId(1, sco);
                ps.setId(2, ctx.getUser());   
	                                 
                Row row = ps.getRow(); 
				reviews = row.getLong("thecount");
		} catch(Throwable t) {
			if (logger.isTraceEnabled()) {
				logger.trace("Couldn't determine if sco has been reviewed before",t);
			}
		}
		
		return reviews > 0 ? true : false;
	}

    /**
     * Returns a sco of the same account named {custom-webapp-banner} that is enabled or whose
     * disable time is still in the future.
     */
    protected static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT TOP 1 s1.* FROM pps_scos s1 " +
            "WHERE s1.account_id in (SELECT s2.account_id FROM pps_scos s2 WHERE s2.sco_id=?) " +
            "AND s1.name = '{custom-webapp-banner}' " +
            "AND (s1.disabled is null OR s1.disabled > GETUTCDATE())");
		ps.setId(1, sco);
		return ps.getRow();
    }

}

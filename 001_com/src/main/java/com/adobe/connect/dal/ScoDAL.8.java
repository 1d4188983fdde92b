package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import java.util.Date;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {	
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);
	
	/**
	 * Returns a shared, enabled template of type 'M' for the context account. A name that matches
	 * nothing falls back to any such template.
	 */
	public static Row getDefaultRichEmailTemplate(String templateName, Context ctx) throws Exception{ 
		Statement ps;
		if (templateName != null){
			// Inside this branch templateName is non-null, so the name condition is always
			// appended and placeholder 2 exists.
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
						"template_type='M' AND disabled IS NULL AND is_shared = 1 "+(templateName != null?"AND name=?":""));
			ps.setString(2, templateName);
		} else {
			// just get one template
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
									"template_type='M' AND disabled IS NULL AND is_shared = 1 ");	
		}
		// Bound after the branch because both query forms use the account as placeholder 1.
		ps.setId(1, ctx.getAccount());
		
		// Only a missing named template triggers the fallback. If the fallback also finds nothing,
		// its NoData propagates to the caller.
		try {
			return ps.getRow();
		}
		catch (StatusException.NoData sne){
			// fallback to any default template
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
					"template_type='M' AND disabled IS NULL AND is_shared = 1 ");
			ps.setId(1, ctx.getAccount());
			
			return ps.getRow();
		}
	}
	
	/**
	 * Looks in folder parentId for a sco with source_sco_id above zero that shares an asset with
	 * the given sco at the given version. Only the first match is returned.
	 */
	public static Id getLatestAssetScoId(Context ctx, Id scoId, Id parentId, long version) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 * FROM pps_scos WHERE folder_id = ? "+
				" AND source_sco_id > 0 "+
				" AND sco_id IN (SELECT sco_id FROM pps_sco_assets WHERE asset_id IN "+
				"(SELECT asset_id FROM pps_sco_assets WHERE sco_id = ? AND version = ?))");
		ps.setId(1, parentId);
		ps.setId(2, scoId);
		ps.setLong(3, version);
		// When nothing matches, the NoData from getRow propagates.
		return ps.getRow().getId(Sco.ID);
	}
	
	/*
	 * Get detailed (audio profile & customer Id) meeting attendance on 1 or more meetings
	 */
	public static Rows getDetailedMeetingAttendance(Context ctx, Id accountId, Id scoId, Id principalId, 
			Date beginDate, Date endDate, String customFieldId, Filter filter) throws Exception {
		// For audio profile, 1st figure out the audio profile id
		// 1st get the domain name
		Account account = new Account(accountId);
		Row accountInfo = ctx.fetch(account);
		// The scheme follows the context account's SSL setting, not that of the accountId
		// argument.
		String prefix = (FeatureManager.sslOnly(ctx.getAccount()))?"https://":"http://";
		String baseURL = prefix+accountInfo.getString(Account.DOMAIN_NAME);
		
		// 2nd, get the audio profile information
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields af, pps_field_names fn "+
		"WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?", false);
		ps.setId(1, scoId);
		ps.setString(2,  FieldName.AF_TELEPHONY_PROFILE);
		String value = null;
		try {
			Row row = ps.getRow();
			// A missing row and a NoData status both leave value null, meaning the meeting has no
			// audio profile.
			value = (row == null)?null:row.getString(AclField.VALUE);
		}
		catch (StatusException.NoData ex) {
			// this is okay
		}
		
		// audio profile ID of the meeting
		Id mtgProfileId = (value == null)?null:Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
		
		// make sure the audio profile is integrated
		ps = ctx.prepareStatement("SELECT tp.provider_type FROM pps_tele_providers tp, pps_tele_user_profiles tup "+
			"WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?", false);
		ps.setId(1, mtgProfileId);
		try {
			Row row = ps.getRow();
			String type = row.getString(TeleProvider.PROVIDER_TYPE);
			// Only integrated providers keep the profile. Clearing mtgProfileId makes every later
			// audio step skip and leaves the audio columns out of the result.
			if (!TeleProvider.TYPE_INTEGRATED.equals(type)){
				// the value given is not an integrated audio profile
				// so ignore the value.
				if (logger.isDebugEnabled()){
					logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: "+mtgProfileId);
				}
				mtgProfileId = null;			
			}
		}
		catch (StatusException.NoData ex) {
			// there is no integrated audio profile
			mtgProfileId = null;
		}
		
		// next, get user specific audio profile Id if principalId is given
		Id usrProfileId = null;
		// This only checks that the principal holds the meeting's own profile. The result is
		// either mtgProfileId or null.
		if (principalId != null && mtgProfileId != null){
			ps = ctx.prepareStatement("SELECT a.profile_id FROM pps_tele_user_profiles a WHERE a.principal_id = ? AND a.profile_id = ?", false);
			ps.setId(1, principalId);
			ps.setId(2, mtgProfileId);
			try {
				Row row = ps.getRow();
				usrProfileId = (row == null)?null:row.getId(TeleUserProfile.PROFILE_ID);
			}
			catch (StatusException.NoData ex) {
				// this is okay
			}			
		}

		// check to see it is the premiere profile
		boolean isPremiere = false;
		if (mtgProfileId != null) {
			ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( SELECT paf.FIELD_ID "+
										" FROM dbo.PPS_ACL_FIELDS paf JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID "+
										" JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID "+
										" WHERE paf.ACL_ID = ? AND tpf.name LIKE '%x-tel-premiere-%' AND tup.profile_id = ?) THEN 1 ELSE 0 END AS premiere");
			// The same meeting profile id fills both the ACL and the profile placeholders.
			ps.setId(1, mtgProfileId);
			ps.setId(2, mtgProfileId);

			try{
				Row row = ps.getRow();
				// The CASE always yields one row with 1 or 0, so any value above zero means
				// Premiere.
				isPremiere = ((long)row.getLong("premiere") > 0)?true:false;
			}catch (StatusException.NoData ex){
				// this is okay
			}
		}

		// check to see it is from MeetingOne
		boolean isMeetingOne = false;
		// MeetingOne changes which provider field names are used for the conference number and
		// participant code below.
		if (mtgProfileId != null) {
			ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( SELECT paf.FIELD_ID "+
					" FROM dbo.PPS_ACL_FIELDS paf JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID "+
					" JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID "+
					" WHERE paf.ACL_ID = ? AND tpf.name LIKE '%MeetingOne%' AND tup.profile_id = ?) THEN 1 ELSE 0 END AS meetingone");
			ps.setId(1, mtgProfileId);
			ps.setId(2, mtgProfileId);

			try{
				Row row = ps.getRow();
				isMeetingOne = ((long)row.getLong("meetingone") > 0)?true:false;
			}catch (StatusException.NoData ex){
				// this is okay
			}
		}

		String customerId = null;
		//get userId
		Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
		// The owner may be null. The Default template case below may replace it.
		Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
		
		try {
			//Assign meeting owner to be main admin user of the account if the meeting has no owner and is 
			//the Default meeting inside shared meetings folder.
			if(ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
				Id adminUserId = null;
				Row adminUser = getAdminUser(ctx, accountId);
				if (adminUser != null){
					logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
					adminUserId = adminUser.getId(Principal.ID);
				} else {
					logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "+scoId.toString());
				}
				ownerUserId = adminUserId;
			}
			
			if (ownerUserId != null){
				customerId = getCustomerId(ctx, ownerUserId, customFieldId);
			}
		} 
		catch (StatusException.NoData ex) {
			// customer Id is not tracked
			// so get one from admin user if meeting is the Default meeting.
			if(isDefaultTemplate(ctx, scoId)){
				// Reached when a lookup in the try block reports no data. For the Default meeting
				// the admin user's customer id is tried instead, and a second miss leaves
				// customerId null.
				Id adminUserId = null;
				Row adminUser = getAdminUser(ctx, accountId);
				if (adminUser != null){
					logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
					adminUserId = adminUser.getId(Principal.ID);
				} else {
					logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "+scoId.toString());
				}
				
				if(adminUserId != null){
					try{
						customerId = getCustomerId(ctx, adminUserId, customFieldId);
					} 
					catch (StatusException.NoData ex2) {
						logger.warn("No customerId found for meetibg with scoId = "+scoId);
						// no customerId; it will remain null
					}
				}
			}
		}

		// Unique meeting ID is an unique identifier for each meeting in the account. It is derived by concatenating the account ID,
		// the user ID and the Sco ID of the meeting.
		String uniqueMtgId = null;
		if (ownerUserId != null){
			// For account 7, owner 42 and sco 1001 this gives "7-42-1001". It is only built when
			// an owner is known, which may be the admin picked for the Default template.
			uniqueMtgId = accountId.getDatabaseId()+"-"+ownerUserId.getDatabaseId()+"-"+scoId.getDatabaseId();
		}
		
		// Audio columns and joins appear only when an integrated meeting profile was found.
		// Premiere adds the host and attendee client ids. Single quotes in customerId are doubled
		// so the value stays inside its literal, e.g. O'Neil becomes O''Neil.
		ps = ctx.prepareStatement("SELECT * FROM (SELECT "+
									"   tr.transcript_id, "+
									"   tr.sco_id , "+
									"   tr.principal_id, "+
									"  principals.login as attendee_login, "+
									"   session_name as attendee_name, "+
									"   ip_address as attendee_ip_address, "+
									"   scos.sco_name, "+
									"'"+baseURL+"'  "+
									" + scos.url_path as meeting_url, "+
									"   tr.answered_survey"+
									(mtgProfileId == null?" ":
									((isPremiere? ", "+ // 1st check for Premiere
									//	get host client ID and user client ID
									" mtgclientid.host_client_id , "+
									" userclientid.user_client_id AS attendee_client_id "
									:" ")+	
							    	// figure out conference number and participant code
									", "+
									" confnum.conference_number , "+
									" partcode.participant_code "											 	
										)
									)+
									",	tr.cost_center "+
									(uniqueMtgId == null?" ":", '"+uniqueMtgId+"' as unique_meeting_id ")+
									(customerId == null?" ":", '"+customerId.replace("'", "''")+"' as customer_id ")+
									", tr.date_created , "+
									" tr.date_closed as date_end, "+
									" session_date_created, "+
									" session_date_end "+
								"FROM "+
								"   (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path "+
								"     FROM pps_scos) scos, "+
								  "    (SELECT transcript_id, session_id, sco_id, date_created,"+
										  "     date_closed, session_date_created, session_date_end, status,"+
										  "     (SELECT count(distinct transcript_id)"+
										  "     FROM pps_transcript_details "+
										  "     WHERE transcript_id=meeting_sessions.transcript_id) AS answered_survey, "+
										  "     (SELECT value FROM pps_acl_multi_fields WHERE meeting_sessions.data_field_id IS NOT NULL "+
									  	  "			AND field_id = 131 AND df_id = meeting_sessions.data_field_id) AS cost_center "+
									  	  "			, principal_id, session_name, ip_address"+
										  "  FROM (SELECT distinct tr1.sco_id, a.asset_id, tr1.transcript_id, tr1.status, data_field_id, name AS session_name, ip_address, "+
										  "			(SELECT MIN(date_created) FROM pps_transcripts WHERE tr1.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as session_date_created, "+
										  "			(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C', 'I') AND NOT a.date_end is NULL) as session_date_end, "+
										  "			us.session_id, us.user_id as principal_id, tr1.date_created, tr1.date_closed, "+
										  "			(SELECT MAX(version) FROM pps_sco_assets sa WHERE tr1.sco_id = sa.sco_id AND tr1.asset_id = sa.asset_id) AS version "+
										  "		FROM pps_transcripts tr1, pps_user_sessions us, pps_assets a "+
										  "		WHERE  "+
										  (scoId == null?"":" tr1.sco_id = ? AND ")+
										  "			tr1.status IN ('P', 'F', 'C', 'I') AND "+
										  "			tr1.session_id = us.session_id AND "+
										  "			tr1.asset_id = a.asset_id) meeting_sessions "+
									  ") tr "+							
									  "left outer join "+
									    "(SELECT pr.account_id, pr.principal_id, pr.login, "+
									    "        pr.name AS participant_name"+
									    "	FROM pps_principals pr) principals "+ 									    	
			  							" on (tr.principal_id = principals.principal_id) "+							
										(isPremiere? 
									// preferring a Premiere setting
									(usrProfileId == null?(mtgProfileId == null?" ": // if no meeting audio profile is found, do not get user client ID
									// if no userProfileId is given, get all userClient Ids from a
									// meeting audio profile
									" left outer join "+
										"    (SELECT value AS user_client_id, atr.transcript_id "+
										"     FROM pps_acl_fields f, pps_tele_user_profiles atup, pps_transcripts atr "+
										"     WHERE atup.principal_id = atr.principal_id "+
										"	  AND f.acl_id = atup.profile_id "+
										"     AND atup.profile_id = ? "+
										"     AND field_id in "+
										"           (SELECT field_id "+
										"            FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' "+
										"			 AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" 
										+"	 UNION "
								            +"      (SELECT null AS user_client_id, atr.transcript_id "
								            +"      FROM pps_transcripts atr "
								            +"      WHERE atr.principal_id NOT IN ("
	                                        +"			select atup.principal_id "
	                                        +"           FROM pps_tele_user_profiles atup "
	                                        +"           WHERE atup.profile_id = ? )"
				                            +"      )"
				                            +"    )userclientid on tr.transcript_id = userclientid.transcript_id "
									)
									:(", (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "+
										"           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid ")
									):" ")+
										(mtgProfileId == null ?" ": // if no audio profile is found, do not get the host client ID
										(isPremiere?(",    (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "+
										"           tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid "):" ")
									+
										"     OUTER APPLY "+
										"     (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										(isMeetingOne?"       WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor0}' ":
										"       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name "+
										"       not like '%-conference-number-%' ")+
										"			AND tpf.provider_id = tuf.provider_id and tuf.profile_id "+
										"           = f.acl_id)) confnum "+

									"     OUTER APPLY "+

									(isMeetingOne?
										"	  (SELECT TOP 1 COALESCE(( "+
										"			SELECT value "+ 
										"			FROM pps_acl_fields f "+
										"			WHERE  acl_id = ? AND  "+
										"			field_id in (SELECT field_id "+ 
										"							FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"							WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor3}' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) "+ 
										"		, '') AS participant_code) partcode ":										
									"     (SELECT TOP 1 value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"        WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' "+
										"			AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) partcode "))+
									"WHERE "+
									"      tr.sco_id = scos.sco_id2 "+
									(principalId == null?"":" AND principals.principal_id = ? ")+
									(beginDate == null?"":"AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")+
									(endDate == null?"":"AND tr.date_created < ? ")+									
									"AND scos.account_id = ?) t WHERE 1 = 1", filter);
		
		// Placeholders are numbered with ++i so that each binding below depends on the same
		// conditions as its SQL fragment. Adding or removing a "?" above needs the matching setId
		// or setDate here, or later values shift into the wrong slots.
		int i = 0;
		if (scoId != null){
			ps.setId(++i, scoId);
		}
		if (mtgProfileId != null){
			if (isPremiere) {
				ps.setId(++i, mtgProfileId);
			}
			// With a meeting profile, the conference number and participant code subqueries each
			// take the meeting profile id. Premiere also adds one for the host client id.
			ps.setId(++i, mtgProfileId);
			ps.setId(++i, mtgProfileId);
		}

		// isPremiere can only be true when mtgProfileId is set, so these branches never bind a
		// null profile.
		if (isPremiere) {
			if(usrProfileId != null){
				ps.setId(++i, usrProfileId);
			}
			else if (mtgProfileId != null){
				ps.setId(++i,  mtgProfileId);
				ps.setId(++i,  mtgProfileId);
			}
		}
		if(principalId != null){
			ps.setId(++i, principalId);
		}
		// Together with the end date this keeps sessions that overlap the range. A session still
		// open, with no close date, counts as overlapping.
		if(beginDate != null){
			ps.setDate(++i, beginDate);
		}
		if(endDate != null){
			ps.setDate(++i, endDate);
		}
		// The account check is always the last placeholder, whatever optional filters came before
		// it.
		ps.setId(++i, accountId);
		// The caller's filter applies to the outer query, which ends in "WHERE 1 = 1" so extra
		// conditions can be appended.
		return ps.getRows();	
	}
}

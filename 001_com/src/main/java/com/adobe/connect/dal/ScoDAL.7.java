package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {
	private final static Logger logger = LogManager.getLogger(ScoDAL.class);
	
	/**
	 * Deletes every row tied to assetId, dependent rows first. Nothing here catches or logs. An
	 * exception stops the sequence at the failing step, and the deletes already executed are not
	 * undone by this method.
	 */
	public static void purgeScoAsset(Context ctx, Id assetId) throws Exception {
		Statement ps = null;
				// purge telephony tokens associated with transcripts
				ps = ctx.prepareStatement("DELETE tt " +
						                  "FROM pps_telephony_tokens tt " + 
						                     "   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id " +
										  "   WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				// purge user question response associated with transcripts
				ps = ctx.prepareStatement("DELETE auqr " +
		                                  "FROM pps_asset_user_question_responses auqr " +
		                                     "   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();

				// purge user question associated with transcripts
				ps = ctx.prepareStatement("DELETE auq " +
		                                  "FROM pps_asset_user_questions auq " +
		                                     "   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				// purge resume data associated with asset interactions
				ps = ctx.prepareStatement("DELETE rd " + 
				                          "FROM pps_resume_data rd " +
				                             "   JOIN pps_asset_interactions ai ON rd.interaction_id=ai.interaction_id " +
				   						  "WHERE ai.asset_id = ?");
				// Resume data is found through pps_asset_interactions, so this must run before
				// those interactions are deleted below.
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				//purge transcript details associated with transcripts
				ps = ctx.prepareStatement("DELETE td " +
		                                  "FROM pps_transcript_details td " +
		                                     "   JOIN pps_transcripts t ON td.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
		        ps.setId(1, assetId);
		        ps.executeUpdates();  
		        
				// purge user download associated with transcripts
				ps = ctx.prepareStatement("DELETE udc " +
		                                  "FROM pps_user_download_content udc " +
		                                     "   JOIN pps_transcripts t ON udc.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				// purge cloud storage requests associated with transcripts
				ps = ctx.prepareStatement("DELETE cst " +
		                                  "FROM pps_cloud_stor_request cst " +
		                                     "   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				// This must run after every delete above that joins pps_transcripts on asset_id,
				// because those child rows can no longer be found once the transcripts are gone.
				ps = ctx.prepareStatement("DELETE t FROM pps_transcripts t " +
						                  "WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				//purge current transcript details associated with current transcripts
				ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details " +
		                                  "WHERE transcript_id IN " +
		                                     "    (SELECT transcript_id FROM pps_current_transcripts " +
		                                      "WHERE asset_id=?) ", false);
		        // Details are found through pps_current_transcripts and must be deleted before
		        // those rows.
		        ps.setId(1, assetId);
		        ps.executeUpdates();  

				ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts " +
						                  "WHERE asset_id=? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_responses " +
										  "WHERE interaction_id in " +
										  "(SELECT interaction_id FROM pps_asset_interactions " +
										   "WHERE asset_id = ?)", false);
				// Responses are found through pps_asset_interactions and must be deleted before
				// them.
				ps.setId(1, assetId);
				ps.executeUpdates();

				ps = ctx.prepareStatement("DELETE FROM pps_asset_interactions " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_entries " +
                        "WHERE asset_id = ?", false);
		        ps.setId(1, assetId);
		        ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_annotations " +
						                  "WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				ps = ctx.prepareStatement("DELETE FROM pps_sco_assets WHERE asset_id=?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				ps = ctx.prepareStatement("DELETE FROM pps_layout_interactions WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();                     

				ps = ctx.prepareStatement("DELETE FROM pps_pod_interaction_detail WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				// The asset row goes last, after every table keyed by asset_id.
				ps = ctx.prepareStatement("DELETE FROM pps_assets " +
						                  "WHERE asset_id=? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
	}
		
	/**
	 * Deletes every row tied to this SCO id across the tables below, dependent rows first and the
	 * pps_scos row last.
	 */
	public static void purgeSco(Context ctx, Id sco) throws Exception {
		try {
			Statement ps = null;
			
			// purge telephony tokens associated with transcripts
			ps = ctx.prepareStatement("DELETE tt " +
                                      "FROM pps_telephony_tokens tt " + 
                                         "   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id " +
						              "   WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();   
			
			// purge user question response associated with transcripts
			ps = ctx.prepareStatement("DELETE auqr " +
	                                  "FROM pps_asset_user_question_responses auqr " +
	                                     "   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// purge user question  associated with transcripts
			ps = ctx.prepareStatement("DELETE auq " +
	                                  "FROM pps_asset_user_questions auq " +
	                                     "   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// purge resume data associated with transcripts
			ps = ctx.prepareStatement("DELETE rd " +
	                                  "FROM pps_resume_data rd " + 
	        						  "   JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id " +
	   								  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			//purge transcript details associated with transcripts
			ps = ctx.prepareStatement("DELETE FROM pps_transcript_details " +
                                      "WHERE transcript_id IN " +
                                         "    (SELECT transcript_id FROM pps_transcripts " +
                                          "WHERE sco_id=?) ", false);
	        ps.setId(1, sco);
	        ps.executeUpdates();

			// purge user download associated with transcripts
			ps = ctx.prepareStatement("DELETE udc " +
	                                  "FROM pps_user_download_content udc " +
	                                     "   JOIN pps_transcripts t ON t.transcript_id = udc.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// purge cloud storage requests associated with transcripts
			ps = ctx.prepareStatement("DELETE cst " +
	                                  "FROM pps_cloud_stor_request cst " +
	                                     "   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// purge the transcript
			ps = ctx.prepareStatement("DELETE FROM pps_transcripts " +
	                                  "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			//purge current transcript details associated with current transcripts
			ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details " +
                                      "WHERE transcript_id IN " +
                                         "    (SELECT transcript_id FROM pps_current_transcripts " +
                                          "WHERE sco_id=?) ", false);
	        // Details are found through pps_current_transcripts and must be deleted before those
	        // rows.
	        ps.setId(1, sco);
	        ps.executeUpdates();

	        // purge current transcript
			ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts " +
                                      "WHERE sco_id=?", false);
	        ps.setId(1, sco);
	        ps.executeUpdates();

			// The SCO id is also bound as license_id here and for pps_namedvc_rooms, as event_id
			// for social tracking and event details, as target_acl_id for actions, and as
			// seminar_session_id for AWS instances. Rows in those tables are matched by that same
			// id.
			ps = ctx.prepareStatement("DELETE FROM pps_named_webinar_license_allocation " +
					                  "WHERE license_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_training_license_activity " +
					                  "WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
		    
			ps = ctx.prepareStatement("DELETE FROM pps_social_tracking " +
			   	                      "WHERE event_id in " +
			            			  "(SELECT sco_id FROM pps_scos " +
			            			  "WHERE sco_id = ?)", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
            // Status and email rows are found through pps_actions, so both deletes must stay ahead
            // of the pps_actions delete below.
            ps = ctx.prepareStatement("DELETE aps " +
             					      "FROM pps_action_principal_status aps " +
             					      "   JOIN pps_actions a ON a.action_id = aps.action_id " +
             					      "   WHERE a.target_acl_id = ?");
            ps.setId(1, sco);
            ps.executeUpdates();
            
            ps = ctx.prepareStatement("DELETE ed " +
					                  "FROM pps_email_details ed " +
					                  "   JOIN pps_actions a ON a.action_id = ed.action_id " +
					                  "   WHERE a.target_acl_id = ?");
            ps.setId(1, sco);
            ps.executeUpdates();
            
            ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts " +
                                      "WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
           
            ps = ctx.prepareStatement("DELETE FROM pps_actions " +
            	                      "WHERE target_acl_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// delete all records related to interaction 

			ps = ctx.prepareStatement("DELETE FROM pps_sco_interactions " +
				                      "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_sco_lead_criteria " +
                                      "WHERE sco_id=?", false);
            ps.setId(1, sco);
            ps.executeUpdates();
		     

			ps = ctx.prepareStatement("DELETE FROM pps_event_details " +
									     "WHERE event_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_recording_captions " + 
			         "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// Responses are found through pps_asset_user_questions.sco_id and must be deleted
			// before those questions. This covers questions tied to the SCO directly rather than
			// through a transcript.
			ps = ctx.prepareStatement("DELETE FROM pps_asset_user_question_responses " +
					"WHERE question_id in " +
					"(SELECT question_id FROM pps_asset_user_questions " +
					"WHERE sco_id = ?)", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_asset_user_questions " +
					"WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_permission_activities " +
			  						  "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

		    
			// All three placeholders take the same id, so a row is deleted if this SCO is its
			// current, target or curriculum SCO.
			ps = ctx.prepareStatement("DELETE FROM pps_learning_path " +
            				  		  "WHERE current_sco_id=? or target_sco_id=? or curriculum_id=? ", false);
			ps.setId(1, sco);
		    ps.setId(2, sco);
		    ps.setId(3, sco);
			ps.executeUpdates();
			
			// delete all shortcuts
			ps = ctx.prepareStatement("DELETE FROM pps_sco_shortcuts WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// This removes only the pps_sco_assets rows for this SCO. pps_assets is not touched
			// here.
			ps = ctx.prepareStatement("DELETE FROM pps_sco_assets WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// delete all locks
			ps = ctx.prepareStatement("DELETE FROM pps_sco_locks WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// delete the links related to the meeting
			ps = ctx.prepareStatement("DELETE FROM pps_weblinks WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_weblinks WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_channel_tickets WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_ccapp_provider WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// detach SCOs that were copied from this one
			ps = ctx.prepareStatement("UPDATE pps_scos SET source_sco_id=NULL " +
		   							  "WHERE source_sco_id=? ", false);
			// Copies made from this SCO are kept but unlinked, so none of them keeps a
			// source_sco_id pointing at the purged row.
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_sco_active_hosts WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_namedvc_rooms WHERE license_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_aws_instances WHERE seminar_session_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// Error records are found through the conversion jobs, so this runs before the jobs
			// are deleted. A job matches whether the SCO is its output or its source.
			ps = ctx.prepareStatement("DELETE FROM pps_encoder_job_error_records WHERE job_id in " +
					"(SELECT job_id FROM pps_recording_conversion_jobs WHERE sco_id=? OR source_sco_id=?)", false);
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_recording_conversion_jobs WHERE sco_id=? OR source_sco_id=?", false);
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_pod_interaction_detail WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();   
			
			ps = ctx.prepareStatement("DELETE FROM pps_layout_interactions WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates(); 
			
			ps = ctx.prepareStatement("DELETE FROM pps_threshold_exceeded WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_sco_activities_progress WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// The pps_scos row goes last, after every table that refers to this id.
			ps = ctx.prepareStatement("DELETE FROM pps_scos WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
		}
		catch (Exception ex) {
			logger.error("Cannot purge SCO " + sco.getDatabaseId(), ex);
			throw ex;
		}
	}
	
	public static Row getCustomSco(Context ctx, String urlPath, Id account) throws Exception {
		// A null theme means any source SCO matches.
		return ScoDAL.getCustomSco(ctx, urlPath, account, null);
	}
	
	/**
	 * When themeScoId is null, both the SOURCE_SCO_ID filter and its third placeholder are left
	 * out. The SQL and the binding below test the same condition and must stay in step. Only rows
	 * with DISABLED null match.
	 */
	public static Row getCustomSco(Context ctx, String urlPath, Id account, Id themeScoId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, DATE_BEGIN, DATE_CREATED, DATE_END, DATE_MODIFIED, DESCRIPTION, DISABLED, DISPLAY_SEQ, FOLDER_ID, ICON, LANG, MAX_RETRIES, NAME, SCO_ID, SOURCE_SCO_ID, TYPE, URL_PATH, VERSION FROM PPS_SCOS WHERE DISABLED IS NULL" + 
				                            " AND URL_PATH = ? AND ACCOUNT_ID = ?" + (themeScoId != null ? " AND SOURCE_SCO_ID = ?" : ""), false);
		ps.setString(1, urlPath);
		ps.setId(2, account);
		if(themeScoId != null){
			ps.setId(3, themeScoId);
		}
		return ps.getRow();
	}
	
	/**
	 * Returns the full row, not only the id. It runs the same query as getCustomSco without a
	 * theme.
	 */
	public static Row getScoIdByURLPath(Context ctx, String urlPath, Id account) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, DATE_BEGIN, DATE_CREATED, DATE_END, DATE_MODIFIED, DESCRIPTION, DISABLED, DISPLAY_SEQ, FOLDER_ID, ICON, LANG, MAX_RETRIES, NAME, SCO_ID, SOURCE_SCO_ID, TYPE, URL_PATH, VERSION FROM PPS_SCOS WHERE DISABLED IS NULL" + " AND URL_PATH = ? AND ACCOUNT_ID = ?", false);
		ps.setString(1, urlPath);
		ps.setId(2, account);
		return ps.getRow();
	}

	/**
	 * Returns the ids of enabled SCOs copied from scoId whose folder is an enabled tree of type 13
	 * or 14 in accountId.
	 */
	public static Rows getRecordingsAndTranscripts(Context ctx, Id scoId, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND DISABLED IS NULL AND FOLDER_ID IN" +
				" (SELECT T.TREE_ID FROM PPS_SCOS S, PPS_TREES T WHERE T.TYPE IN(13, 14) AND T.ACCOUNT_ID = ? AND T.TREE_ID = S.SCO_ID AND S.DISABLED IS NULL)", false);
		ps.setId(1, scoId);
		ps.setId(2, accountId);
		return ps.getRows();
	}
	
	/*
	 * Gets the first host of the given meeting for the transcript's asset,
	 * read from the current or the stored transcripts.
	 */
	public static Row getFirstMeetingHost(Context ctx, Id scoId, Row transcript, boolean useCurrentTranscript) throws Exception {
		// hostPermission is written into the SQL text rather than bound, so only the four asset
		// and sco placeholders are set below.
		int hostPermission = 10;
		// Subquery x gives each host's earliest transcript time and y gives the earliest time over
		// all hosts. The join keeps the hosts whose first time equals y. Example: host A at 09:00
		// and 09:30 and host B at 09:05 give x = {A 09:00, B 09:05} and y = 09:00, so A is
		// returned. Two hosts tied at the earliest time both match.
		Statement ps = ctx.prepareStatement(
		  "SELECT x.principal_id " + 
		  "FROM ( " +
		  "\tSELECT t.principal_id, min(t.date_created) as date_created " + 
		  (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ") + 
		  "\tWHERE t.asset_id = ? " +
		  "   AND   t.sco_id = ? " +
		  "   AND   t.permission_id =  "+hostPermission + 
		  "\tGROUP BY t.principal_id ) x, ( " +                
		  "\tSELECT min(t.date_created) as date_created " + 
		  (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ") +           
		  "\tWHERE t.permission_id = "+ hostPermission +
		  "\tAND   t.asset_id = ? " +
		  "   AND   t.sco_id = ? ) y " +      
		  "WHERE x.date_created = y.date_created"
		);
		
		// Placeholders are set in the order asset, sco, asset, sco because both subqueries test
		// asset_id before sco_id. Only ASSET_ID is read from the transcript row.
		ps.setId(1, transcript.getId(Transcript.ASSET_ID));
		ps.setId(2, scoId);
		ps.setId(3, transcript.getId(Transcript.ASSET_ID));
		ps.setId(4, scoId);
		return ps.getRow();
	}

	/**
	 * Marks the matching rows disabled with the current UTC time instead of deleting them. Only
	 * still-enabled type 21 SCOs whose source is scoId are affected, so a repeated call keeps the
	 * earlier disable times.
	 */
	public static void deleteShortcuts(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("WITH a (sco_id) AS ( "+
                                             "SELECT a.sco_id "+ 
                                             "FROM pps_scos a "+ 
                                               "  JOIN pps_scos b ON a.source_sco_id = b.sco_id "+ 
                                             "  WHERE A.TYPE=21 AND B.SCO_ID=? AND A.DISABLED IS NULL" + 
										    ") "+ 
                                     	    "UPDATE pps_scos SET DISABLED=GETUTCDATE() "+ 
                                     	    "WHERE sco_id IN (SELECT a.sco_id FROM a)");
	
		ps.setId(1,scoId);
		ps.executeUpdates();
	}	

	/**
	 * Matches on SCO_ID directly, unlike the purges, which reach telephony tokens through
	 * transcripts.
	 */
	public static void deleteTelephonyTokens(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ?", false);
		ps.setId(1,scoId);
		ps.executeUpdates();
	}	
	
	/**
	 * Looks for an enabled copy of sourceSco that carries the given icon.
	 */
	public static Row getConvertedSco(Context ctx, Row sourceSco, String icon) throws Exception {
		Statement ps = ctx.prepareStatement("Select * from pps_scos where source_sco_id=? and icon=? and disabled is null", false);
		ps.setId(1,sourceSco.getId(Sco.ID));
		ps.setLong(2,icon);
		return ps.getRow();
	}			       
	
	/**
	 * Returns null for any id not listed, including null, since equals on the constants is false
	 * for a null argument. EVENT_CUSTOM shares the "update" template.
	 */
	public static String getDefaultRichEmailTemplateName( String templateId ) throws Exception {
		String templateName;
		
		if ( Action.EVENT_INVITE.equals( templateId ) ) {
			templateName = "invite";
		} else if ( Action.PERMISSION_APPROVED.equals( templateId ) ) {
			templateName = "approved";
		} else if ( Action.PERMISSION_PENDING.equals( templateId ) ) {
			templateName = "approval-pending";
		} else if ( Action.PERMISSION_DENIED.equals( templateId ) ) {
			templateName = "denied";
		} else if ( Action.EVENT_REMINDER.equals( templateId ) ) {
			templateName = "remind-participant";
		} else if ( Action.EVENT_THANK_YOU.equals( templateId ) ) {
			templateName = "thankyou";
		} else if ( Action.EVENT_UPDATE.equals( templateId ) ) {
			templateName = "update";
		} else if ( Action.EVENT_ABSENTEE_FOLLOW_UP.equals( templateId ) ) {
			templateName = "absentee";
		} else if ( Action.SCO_VIEW.equals(templateId) ) {
			templateName = "attend-notification";
		} else if ( Action.EVENT_CUSTOM.equals(templateId) ) {
			templateName = "update";
		}
		else {
			templateName = null;
		}
		
		return templateName;
	}
	
	/**
	 * Uses the same keys as getDefaultRichEmailTemplateName, with "-responsive" added to each
	 * name. A new id needs adding to both methods.
	 */
	public static String getDefaultResponsiveRichEmailTemplateName( String templateId ) throws Exception {
		String templateName;
		
		if ( Action.EVENT_INVITE.equals( templateId ) ) {
			templateName = "invite-responsive";
		} else if ( Action.PERMISSION_APPROVED.equals( templateId ) ) {
			templateName = "approved-responsive";
		} else if ( Action.PERMISSION_PENDING.equals( templateId ) ) {
			templateName = "approval-pending-responsive";
		} else if ( Action.PERMISSION_DENIED.equals( templateId ) ) {
			templateName = "denied-responsive";
		} else if ( Action.EVENT_REMINDER.equals( templateId ) ) {
			templateName = "remind-participant-responsive";
		} else if ( Action.EVENT_THANK_YOU.equals( templateId ) ) {
			templateName = "thankyou-responsive";
		} else if ( Action.EVENT_UPDATE.equals( templateId ) ) {
			templateName = "update-responsive";
		} else if ( Action.EVENT_ABSENTEE_FOLLOW_UP.equals( templateId ) ) {
			templateName = "absentee-responsive";
		} else if ( Action.SCO_VIEW.equals(templateId) ) {
			templateName = "attend-notification-responsive";
		} else if ( Action.EVENT_CUSTOM.equals(templateId) ) {
			templateName = "update-responsive";
		}
		else {
			templateName = null;
		}
		
		return templateName;
	}
}

package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * This is a module for managing SCOs.
 */

public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * This method checks for a session is active. This active session check on demand for scheduled seminar.
     *  
     * @param row
     * @throws Exception: will throw a Seminar Session Is Running Exception
     */
    private static void isActiveSession(Context ctx, Row row) throws Exception {
    	if (row.isNull(Sco.DATE_BEGIN) || row.isNull(Sco.DATE_END)){
    		return;
    	}
    	
    	long beginTime = row.getDate(Sco.DATE_BEGIN).getTime();
        long endTime = row.getDate(Sco.DATE_END).getTime();
        long now = System.currentTimeMillis();

        if ((beginTime < now + (ConfigProperty.seminarLaunchBuffer * 1000L)) && (now < endTime)
                    && CommServerDAL.isScoActive(ctx, row.getId(Sco.SOURCE_ID))) {
            throw new StatusException.Invalid.SeminarSessionIsRunning();
        }
    }

    /**
     * For move permission, we need to check name conflict in
     * destination folder.
     * 
     * @param ctx
     * @param scoId
     * @param dstFolderId
     * @throws Exception
     */
    private static void checkNameConflicts(Context ctx, Id scoId, Id dstFolderId) throws Exception {
        try {
            Row row = ctx.fetch(new Sco(scoId));

            if (row.getId(Sco.FOLDER_ID).getDatabaseId() != dstFolderId.getDatabaseId()) {
                ScoDAL.getScoByNameAndFolder(ctx, row.getString(Sco.NAME), dstFolderId);
                
                throw new StatusException.Invalid.Duplicate(Sco.NAME, 0);
            }
        } catch (StatusException.NoData no) {
        }
    }


    /**
     * Determines whether the seminar license is expired.
     * 
     * @param ctx - Context
     * @param scoId - license id
     * @return boolean
     * @throws Exception
     */
    private static boolean isLicenseExpired(Context ctx, Id scoId) throws Exception {
        boolean expired = false;
        try {
            QuotaManager.getSeminarQuota(ctx, scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch (Exception e) {
            expired = true;
        }
        return expired;
    }

    /**
     * Disable a list of Seminar sessions.
     * 
     * Note that Sco.DISABLED is set to be TRUE for each session.
     * Sessions are not really deleted.
     * 
     * @param ctx - Context
     * @param conflictingSessions - list of sco (session) rows.
     * @throws Exception
     */
    private static void deleteSessions(Context ctx, List<Row> conflictingSessions) throws Exception {
        Iterator<Row>CSIter = conflictingSessions.iterator();

        while (CSIter.hasNext()) {
            Sco csSco = new Sco(CSIter.next());
            csSco.set(Sco.DISABLED, true);
            ctx.update(csSco);
        }
    }

    /**
     * Move sessions from source license to target license.
     * Assume that the session lists are conflict free.
     * 
     * @param ctx - Context.
     * @param scoList - list of sessions.
     * @param dstLicense - target license id.
     * @param dstFolderId - target folder id.
     * @throws Exception
     */
    private static void moveSeminars(Context ctx, List<Id> scoList, Id dstLicense, Id dstFolderId) throws Exception {
        ctx.getDBStatsCollector().setAllowUnlimitedUpdates(true);
        
        Iterator<Id> iter = scoList.iterator();

        try {
            while (iter.hasNext()) {
                Sco sco = new Sco(iter.next());
                sco.set(Sco.FOLDER_ID, dstFolderId);
                ctx.update(sco);
    
                Acl acl = new Acl(sco.getId(Sco.ID));
                acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
                ctx.update(acl);
                updateExpectedSessionsLoad(ctx, scoList, dstLicense);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.getDBStatsCollector().setAllowUnlimitedUpdates(false);
        }
    }

    /**
     * Update expected session load field for a list of seminar sessions.
     * 
     * @param ctx - Context.
     * @param scoList - List of sessions.
     * @param dstLicense - target license id.
     * @throws Exception
     */
    private static void updateExpectedSessionsLoad(Context ctx, List<Id> scoList, Id dstLicense) throws Exception {
       Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);
       
       // get expected seminar session load
       Row seminarQuotaRow = QuotaManager.getSeminarQuota(ctx, dstLicense, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
       
       long expSeminarLoad = seminarQuotaRow.getLong(AclQuota.LIMIT);
       
       Iterator<Row> iter = rows.iterator();
       
       while (iter.hasNext()) {
            Row row = iter.next();
            
            AclField aclField = new AclField();
            aclField.set(AclField.ID, row.getId(Sco.ID));
            aclField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
            aclField.set(AclField.VALUE, expSeminarLoad);
            ctx.update(aclField);
        }
    }

    /**
     * Check for conflicts for seminar sessions.
     * 
     * @param ctx - Context
     * @param srcLicenses - list of source seminar ids.
     * @param dstLicenseId - target seminar license.
     * @return a list of conflict seminar sessions.
     * @throws Exception
     */
    public static LinkedList<Row> checkForSessionConflicts(Context ctx, List<Id> srcLicenses, Id dstLicenseId) throws Exception {
        // get all seminar sessions in source licenses.
        Rows srcRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, srcLicenses, true);
        
        
        // throw an exception if there is a session that starts soon in src license.
        if (isLargeSeminar(ctx, dstLicenseId).getFirst()) {
            checkLargeSeminarScheduleBuffer(srcRows);
        } 
        
        // find all seminar sessions in target license.
        List<Id> dstLicenses = new ArrayList<Id>();
        Rows rowsOfDstSeminars = ScoDAL.getSeminars(ctx, dstLicenseId, new Filter(new ActionRequest(new java.util.HashMap(),
                                    ctx)));
       
        
        Iterator<Row> iter = rowsOfDstSeminars.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            dstLicenses.add(row.getId(Sco.ID));
        }
        
        Rows tgtRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, dstLicenses, true);

        LinkedList<Row> conflictingSessionList = new LinkedList<Row>();
        
        long scheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000;
        Iterator<Row> srcIter = srcRows.iterator();
        
        // tgt rows is ordered based on its begin data.
        // no order for src rows.
        // algorithm: go through every session in src license, loop through each session in target license
        // if there is any overlap, append to conflict list.
        //
        while (srcIter.hasNext()) {
            Row srcRow = srcIter.next();
            
            boolean foundConflict = false;
            long srcBegin = srcRow.getDate(Sco.DATE_BEGIN).getTime() - scheduleBuffer;
            long srcEnd = srcRow.getDate(Sco.DATE_END).getTime() + scheduleBuffer;
            
            Iterator<Row> tgtIter = tgtRows.iterator();
            while (tgtIter.hasNext()) {
                Row tgtRow = tgtIter.next();
                long tgtBegin = tgtRow.getDate(Sco.DATE_BEGIN).getTime();
                long tgtEnd = tgtRow.getDate(Sco.DATE_END).getTime();
                if (srcEnd > tgtBegin && tgtEnd > srcBegin) {
                    foundConflict = true;
                    break;
                } else if (tgtBegin > srcEnd) {
                    break;
                }
            }
            
            if (foundConflict) {
                conflictingSessionList.add(srcRow);
            }
        }
        
        return conflictingSessionList;
    }
    
    /**
     * Check any session starts within a large schedule buffer from now.
     * 
     * @param srcRows - source rows
     * @throws Exception
     */
    private static void checkLargeSeminarScheduleBuffer(Rows srcRows) throws Exception {
        Iterator<Row> iter = srcRows.iterator();
        long largeSeminarBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
        long scheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000;
        while (iter.hasNext()) {
            Row row = iter.next();
            long begindatems = row.getDate(Sco.DATE_BEGIN).getTime() - scheduleBuffer;
			Date startdate = new Date(begindatems);
            
            if (ConfigProperty.licenseQuotaBasedSessionType) {
                long now = System.currentTimeMillis();
                if (startdate.getTime() < (now + largeSeminarBuffer)) {
                    String bufferInMinutes = Long.toString(largeSeminarBuffer / 60000);
                    throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
                }
        	}
        }
        
    }
    
    private static boolean hasWebinarAccessPermission(Context ctx, Id scoId) {
        boolean isAdminOrTeacher = false;

        try {
            ctx.checkPermissions(8L, ctx.getAccount());
            isAdminOrTeacher = true;
        } catch (Exception e1) {
            //do nothing
        }

        try {
            if (!isAdminOrTeacher && ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx
                            .getUser());
                isAdminOrTeacher = true;
            }
        } catch (Exception e2) {
            //do nothing
        }

        try {
            if (!isAdminOrTeacher) {
                isAdminOrTeacher = MeetingManager.isMeetingHost(ctx, scoId, ctx.getUser());
            }
        } catch (Exception e3) {
            //do nothing
        }

        return isAdminOrTeacher;
    }
    
    private static class CheckActiveSessions extends ActionHandler {
        public String getName() {
            return "check-active-sessions";
        }

        public int getUpdate() {
        	return 1;
        }

        public long getAccess() {
        	return 5L;
        }

        public String getModuleId() {
        	return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Iterator<Row> rowsIterator = req.getRows().iterator();
            
            while (rowsIterator.hasNext()) {
                Row scoIdRow = (Row)rowsIterator.next();
            	Id scoId = scoIdRow.getId("list-sco-id");
            	
                Row sco = ctx.fetch(new Sco(scoId));
                isActiveSession(ctx, sco);
            }
        }        
    }

    private static class ScoOwnerUpdate extends ActionHandler {
        public String getName() {
            return "sco-owner-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id newOwner = req.getId(Principal.ID);
            PrincipalDAL.verifyUserExists(ctx, newOwner);
            
            // check for permission to update the owner of a sco - must be an admin or limited admin in order to update the owner
            if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {
                throw new IllegalAccessException("Not enough permissions - must be admin or limited admin!");
            }
            
            Row scoRow = null;
            Rows meetingRows = null;
            Rows curriculumContentRows = null;
            List<Row> listOfScosForUpdate = new ArrayList<Row>();
           
            Iterator<Row> i = req.getRows().iterator();
            
            // this will iterate and collect all the sti-ids, sco-ids and meeting-ids that should update their owner table with the new owner info
           while (i.hasNext()) {
                scoRow = ctx.fetch(new Sco(i.next()));
                
                // check for the meeting - collect all the meeting info rows of the sco
                if (Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE))) {
                    
                    meetingRows = MeetingDAL.getAllMeetingInfoBySco(ctx, scoRow.getLong(Sco.ID));
                    
                    listOfScosForUpdate.addAll(meetingRows.toList());
                    
                // check for curriculum type - if so, set the right stis with the new owner
                } else if (Sco.TYPE_CURRICULUM.equals(scoRow.getString(Sco.TYPE))) {
                    
                    curriculumContentRows = TrainingDAL.getCurriculumContents(ctx, scoRow.getId("sco-id"));
                    
                    listOfScosForUpdate.addAll(curriculumContentRows.toList());
                    
                //check if the selected resource is a virtual classroom
                }  else if (ScoLicenseTypeManager.isVirtualClassroom(scoRow, null)) {
                    
                    Row virtualClassroomRow = null;
                    
                    virtualClassroomRow = TrainingDAL.fetchVirtualClassroomBySco(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.add(virtualClassroomRow);
                    
                //check the folders - we should process all the content from the folder and its subfolders
                } else if (Sco.TYPE_FOLDER.equals(scoRow.getString(Sco.TYPE))) {
                    
                    // fetch all the content from sub folders
                    Rows scoRows = ScoDAL.getExpandedContents(ctx, scoRow.getId(Sco.ID), new Filter(req), null, false);
                    
                    listOfScosForUpdate.addAll(scoRows.toList());
                }  else if (Sco.TYPE_CONTENT.equals(scoRow.getString(Sco.TYPE)) || Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRecordingRow = ScoDAL.getScoInfo(ctx, scoRow.getId(Sco.ID));
                    listOfScosForUpdate.add(contentRecordingRow);

                }
            }
            
            Row aclRow = null;
            Acl aclRowToUpdate = null;

            try {
                logger.info("Starting transaction");
            //create a collection of all the ACL rows to be updated
            Rows aclsToUpdate = Rows.getRows(listOfScosForUpdate);           
            
                ctx.beginTrans();
                //iterate the list of rows generated above
                i = aclsToUpdate.iterator();
                
                while (i.hasNext()) {
                    aclRow = (Row)i.next();
                    // generate new ACL objects for each of the sco-ids / sti-ids etc. to be updated
                    aclRowToUpdate = new Acl(aclRow.getId(Sco.ID));
                    aclRowToUpdate.set(Acl.PARENT_ID, aclRow.getId(Sco.FOLDER_ID));
                    aclRowToUpdate.set(Acl.OWNER_PRINCIPAL_ID, newOwner);

                    //update the newOwner value for the current objecct
                    ctx.update(aclRowToUpdate);
                }
                ctx.commitTrans();
                logger.info("Transaction finished. Owner for selected SCOs changed to: " + newOwner.getDatabaseId());
            } catch(Exception ex) {
                //rollback the changes for newOwner change
                ctx.failTrans();
                logger.error("Transaction failed. Couldn't update owner for SCO with ID: "+ aclRowToUpdate.getString("acl-id") + "!", ex);
            }
        }
    }


	private static class PatchSco extends ActionHandler {
		public String getName() {
			return "sco-patch";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco scoId = new Sco(req.getId(Sco.ID));
			
			ctx.checkPermissions(8L, scoId); // permission check for patching content

			Row sco = null;

			try {
				sco = (Row)ctx.fetch(scoId);
			}
			catch (Exception e) {
				throw e;
			}
			boolean isPPT = sco.getString("icon").equals(Sco.ICON_PRODUCER)
					|| sco.getString("icon").equals(Sco.ICON_PRODUCER_HYBRID)
					|| sco.getString("icon").equals(Sco.ICON_PRESENTATION_HYBRID);
			if (!isPPT) {
				throw new StatusException.NotSupported();
			}
			
			SwfFileParser.SWFFileInfo swfFileInfo = null;
			
			swfFileInfo = MeetingShell.processSwfFile(ctx, sco);
			if (!swfFileInfo.isAs3()) {
				throw new StatusException.NotSupported();
			}
			
			Row assetRow = ScoDAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
			
			boolean patched = false;
			
			try {
				patched = MeetingShell.patchContentViewer(ctx, assetRow);
			}
			catch (Exception e) {
				throw new StatusException.InternalError(null);
			}
			
			if (!patched) {
				Row r = Row.emptyRow();
				r.set("patched", patched);
				resp.add("patch-status", r);
			}
		}	
	}

	private static class UpdateContentConversion extends ActionHandler {

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "update-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			boolean isRemove = false;
			if (req.contains("remove")){
				isRemove = req.getBoolean("remove");
			}
			
			if(isRemove){
				ctx.delete(sap);
			}else{
				Long progress = req.getLong("progress");
				sap.set(ScoActivityProgress.PROGRESS, progress.longValue());		
				ctx.update(sap);
			}
		}
		
	}
	
	private static class ReportContentConversion extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "report-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			resp.add("content-conversion-progress", ctx.fetch(sap));
		}
		
	}

	private static class CheckSourceFile extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "check-source-file";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id scoID = req.getId(Sco.ID);
			Row sco = ctx.fetch(Sco.class, Long.valueOf(scoID.getDatabaseId()));
			Boolean fileExist = false;
			Element csf = new Element("check-source-file");
			
			// follow course links back to their source content
			while ( (sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_COURSE)) && (!sco.getString(Sco.ID).equals(sco.getString(Sco.SOURCE_ID)) && (!sco.contains(Sco.SOURCE_ID) || !sco.isNull(Sco.SOURCE_ID))) )
			{
				Long sourceScoID = sco.getId(Sco.SOURCE_ID).getDatabaseId();
				sco = ctx.fetch(Sco.class, sourceScoID);
			} 
			
			scoID = sco.getId(Sco.ID);
			csf.setAttribute("content-sco-id", sco.getString(Sco.ID));
			csf.setAttribute("type", sco.getString(Sco.ICON));

			
			if (sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PDF2SWF)) {
				try {
					Map assetMap = DataManager.getScoAssets(ctx, (Id)scoID);
					boolean isSourcePresent = assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null);
					
					fileExist = isSourcePresent;	
				}
				catch (Exception e) {
				}
			}
			
			else if ( sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER) || 
					  sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HYBRID) ||
					  sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HTML) ) {
				
				try {
					Map assetMap = DataManager.getScoAssets(ctx, (Id)scoID);
					boolean isSourcePresent = assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null);
					
					fileExist = isSourcePresent;	
					
					// Check whether the content version of the output is supported
					Row assetRow = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
					File outputDir = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH));
					if(!outputDir.exists()){
						logger.error("check source installing outputDir=" + outputDir);
						ActionRequest installReq = new ActionRequest(new java.util.HashMap(), ctx);
						installReq.set("asset-id", assetRow.getId(Asset.ID));
						ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
					}
					
					ContentPatcher cp = new ContentPatcher(outputDir);
					csf.setAttribute("isSupported", String.valueOf(cp.isSupportedVersion()));
				}
				catch (Exception e) {
				}
			}
			
			else if( sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE) ||
					 sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HTML5) || 
					 sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HYBRID) ){
				try {
					// Get Asset Rows
					Map assetMap = ScoDAL.getAssetEntries(ctx, (Id)sco.getId(Sco.ID), "output");
					String key = null;
					
					// give priority to flash, then html, and then others.
					if (assetMap.containsKey("application/x-shockwave-flash")) {
						key = "application/x-shockwave-flash";
					} else if (assetMap.containsKey("text/html")) {
						key = "text/html";
					} else {
						key = "default.entry";
					}
					
					// Get asset row
					Row entry = (Row)assetMap.get(key);
				
					
					// is parameters in entry is null
					if (entry.getString(AssetEntry.PARAMETERS) == null) {
						csf.setAttribute("isCaptivateSupported", "false");
					} else {
						csf.setAttribute("isCaptivateSupported", "true");
					}
				
				} catch  (Exception e) {
					
				}

			}
			
			resp.add(csf.setAttribute("file-exist", fileExist.toString()));
		}
	}
	
	private static class GetLinkContents extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "sco-link-contents";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(8L, req.getId(Sco.ID));
			ScoLinkContents.addLinks(ctx, req, resp);
		}
		
		
	}
}

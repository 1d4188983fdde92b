package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	/**
	 * This handler moves each room's recordings into a folder tree, then deletes the rooms. The
	 * tree is a preserve-recordings folder, then a folder per room type, then a folder per room.
	 * Rooms of the user trees go under My Content when the user has it, otherwise under shared
	 * content.
	 */
	private static class preserveRecordingsBeforeDeletingRooms extends ActionHandler {
			

		public String getName() {
			return "preserve-recordings-before-deleting-rooms";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 1L;
		}
		
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			ctx.getUser();
			// A missing flag counts as false, so the rooms are deleted with no recordings moved.
			boolean preserveRecordings = req.contains("preserve-recordings") && req.getBoolean("preserve-recordings");
			
			if (!preserveRecordings) {
				logger.info("Don't preserve recordings.");
				// The delete result goes to a new response, not to resp.
				ctx.dispatch("sco-delete", req, new ActionResponse());
				
				return ;
			}
			
			try {
				
				boolean hasRecording = false;
				
				// 1 - For each room in request list, check for recordings
				// 2 - For each room that has at least one recording, create the preserved recordings folder structure.
				//     Move room recordings from old location to new location
				// 3 - After recording process, delete the requested rooms
				Iterator<Row> roomItr = req.getRows().iterator();
				following:
				while(roomItr.hasNext()) {
					Sco roomSco = new Sco(ctx, roomItr.next());
					hasRecording=ScoDAL.hasRoomRecordings(ctx, roomSco.getId(Sco.ID));
					// Rooms with no recordings get no folders. They are still deleted by the final
					// sco-delete.
					if(!hasRecording)
						continue following;
					
					String roomType = ScoDAL.getTreeTypeOfSco(ctx, roomSco.getId(Sco.ID));
					String destinationTreeType = null;
					String preserveRecordingFolderName = null;
					if(Tree.TYPE_MEETING.equals(roomType) || Tree.TYPE_COURSE.equals(roomType) || Tree.TYPE_SEMINAR.equals(roomType)) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName =  "{tree-type-preserve-recordings}";
					}
					else if(Tree.TYPE_USER_MEETING.equals(roomType) || Tree.TYPE_USER_COURSE.equals(roomType)) {
						destinationTreeType = Tree.TYPE_MY_CONTENT;
						preserveRecordingFolderName = "{tree-type-user-preserve-recordings}";
					}
					
					//get root level folder based on room type
					Rows scoShortcuts = ScoDAL.getShortcuts(ctx, null);
					Row contentFolderSco = null;
					Iterator<Row> scItr = scoShortcuts.iterator();
					while (scItr.hasNext()) {
						Row curRow = scItr.next();
						if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
							contentFolderSco = curRow;
							break;
						}
					}
						
					// if user has no my content folder/shortcut try to move recording folder to shared content 
					if(contentFolderSco == null && destinationTreeType == Tree.TYPE_MY_CONTENT) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName =  "{tree-type-preserve-recordings}";
						scItr = scoShortcuts.iterator();
						while (scItr.hasNext()) {
							Row curRow = scItr.next();
							if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
								contentFolderSco = curRow;
								break;
							}
						}
					}
					
					// A. CREATE FOLDER STRUCTURE
					// A.1 - create folder "Preserved Recordings" at content root
					Id preserveRecordingsFolderId = getOrCreateRecordingsFolderScoId(ctx, contentFolderSco.getId(Sco.ID), preserveRecordingFolderName) ;
					
					//A.2 - create folder named after the room type (meeting, training or seminar recordings)
					String recordingSubFolderType = null;
					if(Tree.TYPE_MEETING.equals(roomType) || Tree.TYPE_USER_MEETING.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-meeting-recordings}";
					else if(Tree.TYPE_COURSE.equals(roomType) || Tree.TYPE_USER_COURSE.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-training-recordings}";
					else if(Tree.TYPE_SEMINAR.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-seminar-recordings}";
					
					Id recordingRoomTypeFolderId = getOrCreateRecordingsFolderScoId(ctx, preserveRecordingsFolderId, recordingSubFolderType);
					//A.3 - Create folder named after the room in items A.1 and A.2
					Row roomScoRow = ctx.fetch(roomSco);
					
					// The sco id is added to the room name, so two rooms with the same name get
					// separate folders. A repeated run reuses the same folder.
					Id roomRecordingsFolderId = getOrCreateRecordingsFolderScoId(ctx, recordingRoomTypeFolderId, roomScoRow.getString(Sco.NAME) + "_" + roomScoRow.getString(Sco.ID));
					
					// MOVE RECORDINGS TO ROOM RECORDING FOLDER
					ArrayList<Row> recordingScos = new ArrayList<Row>();
					Rows recordings = null;
					recordings = ScoDAL.getRoomRecordings(ctx,  roomSco.getId(Sco.ID));
					Iterator<Row> recording_itr = recordings.iterator();
					
					while(recording_itr.hasNext()) {
						// Only the recording id is copied, so the move request carries nothing
						// else from the listing row.
						Row row = recording_itr.next();
						Row newRow = Row.emptyRow();
						newRow.set(Sco.ID, row.getId(Sco.ID));
						recordingScos.add(newRow);
					}
				
					logger.info("preserveRecordingsBeforeDeletingRooms: Moving recordings for room:" + roomRecordingsFolderId); 
					ActionRequest recordingMoveReq = new ActionRequest(Rows.getRows(recordingScos), ctx);
					recordingMoveReq.set(Sco.FOLDER_ID, roomRecordingsFolderId);
					ActionResponse recordingMoveResp = new ActionResponse();
					ctx.dispatch("sco-move", recordingMoveReq, recordingMoveResp);
				}
			} catch (StatusException.NoData e) {
				throw e;
			}
			
			// final sco-delete call deletes the requested rooms
			ctx.dispatch("sco-delete", req, new ActionResponse());
			return ;
		}
		
		/**
		 * This returns the id of the folder with this name under the parent. When the lookup
		 * reports NoData it creates the folder through sco-update. Repeated calls with the same
		 * name and parent return the same folder.
		 */
		private Id getOrCreateRecordingsFolderScoId(Context ctx, Id parentFolderId, String name) throws Exception {			
			
			Id myRecordingsFolderScoId = null; 
			ActionResponse myRecordingFolderCreateResp;
			
			try {
				Row myRecordingsFolder = ScoDAL.getScoByNameAndFolder(ctx, name, parentFolderId);		
				myRecordingsFolderScoId = myRecordingsFolder.getId(Sco.ID);

			} catch (StatusException.NoData e) {
				logger.info("getOrCreateRecordingsFolderSco: Creating folder: " + name);
							
				ActionRequest myRecordingFolderCreateReq = new ActionRequest(new HashMap(), ctx);
				myRecordingFolderCreateReq.set(Sco.NAME, name);
				myRecordingFolderCreateReq.set(Sco.FOLDER_ID,parentFolderId);
				myRecordingFolderCreateReq.set(Sco.TYPE, Sco.TYPE_FOLDER);
				myRecordingFolderCreateReq.set(Sco.ICON, Sco.ICON_FOLDER);
				myRecordingFolderCreateResp = new ActionResponse();
				ctx.dispatch("sco-update", myRecordingFolderCreateReq, myRecordingFolderCreateResp);
				// The new id is read from the "sco" map of the sco-update result, key "sco-id".
				Map myRecordingScoMap = (HashMap) myRecordingFolderCreateResp.getResultMap().get("sco");
				Sco myRecordingSco = new Sco();
				myRecordingSco.set(Sco.ID, (String) myRecordingScoMap.get("sco-id"));
				myRecordingsFolderScoId = myRecordingSco.getId(Sco.ID);
			}
			
			return myRecordingsFolderScoId;
	
		}
		
	}

	/**
	 * A room counts as a user virtual classroom exactly when an owning principal is found for it
	 * in the account.
	 */
	public static boolean isUserVirtualClassroom(Context ctx, Id scoId, Id accountId) {
		Id principalId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoId, accountId);
		if (principalId != null)
			return true;
		return false;
	}

	/**
	 * When adding, this creates the license on first use, otherwise it re-enables it. When
	 * removing, it disables the allocation and license only when they belong to groupId. With no
	 * allocation and add false, nothing happens.
	 */
	public static void addRemoveWebinarLicense(Context ctx, Id principalId, Id groupId, Id accountId, boolean add)
			throws Exception {
		// get existing named webinar license allocation of the principal
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
		if (add) {
			Principal grp = new Principal(ctx.fetch(new Principal(groupId)));
			// add when it is first time
			if (entry == null) {

				logger.debug("Generate new webinar license to user " + principalId.getDatabaseId()
						+ " as part of webinar group id = " + groupId.getDatabaseId());

				// create new license
				Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
				Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
				Account account = new Account(accountId);
				Account accountInfo = new Account(ctx.fetch(account));
				Id licId = createWebinarLicense(ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit.intValue());

				// create named webinar main entry
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
				lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
				lic.set(NamedWebinarLicenseAllocation.GROUP_ID, groupId);
				ctx.update(lic);

			} else {
				// enable webinar license if it is deleted
				Sco licSco = new Sco();
				// The license sco is re-enabled whether or not it was disabled. Calling this again
				// for an active license is harmless.
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set(Sco.DISABLED, false);
				ctx.update(licSco);

				logger.debug("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID)
						+ " for user " + principalId.getDatabaseId());

				// if the user is added to different group then update the
				// seminar number of allowed event and seminars
				if (groupId.getDatabaseId() != entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId()) {
					// update acl_quota with new quota
					AclQuota licQuota = new AclQuota();
					// The group ids differ, so the license quota and the load of existing seminar
					// sessions and events move to the new group's limit.
					licQuota.set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
					Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
					licQuota.set(AclQuota.LIMIT, limit.intValue());
					licQuota.set(AclQuota.SOFT_LIMIT, limit.intValue());
					ctx.update(licQuota);
					logger.debug("User added to new webinar group " + groupId.getDatabaseId() + " old group "
							+ entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());

					logger.debug("change quota limit for webinar license "
							+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID) + " to " + limit);
					// update seminar session and event load
					int cnt = ScoDAL.updateSeminarSessionEventLoad(ctx,
							entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), limit.intValue());

					logger.debug("change seminar load for " + cnt + " seminar session and events to " + limit);
				}

				// enable webinar primary allocation
				int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation(ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), groupId);
				logger.debug("enable " + cnt + " entry in weblinar license allocation for principal "
						+ principalId.getDatabaseId());
			}
		} else {
			// remove entry from primary allocation group
			if (entry != null) {
				logger.debug("User " + principalId.getDatabaseId() + " removed from webinar group "
						+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
				logger.debug(
						"Deleting webinar license allocation, webinar license and session and events associated with license "
								+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());

				// remove webinar allocation only if the user's existing group is the removed group
				Id egroupId = entry.getId(NamedWebinarLicenseAllocation.GROUP_ID);
				// Only removal from the group that currently owns the allocation disables it.
				// Removing the user from any other webinar group leaves the license active.
				if(egroupId.getDatabaseId() == groupId.getDatabaseId())
				{
					NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
					lic.set(NamedWebinarLicenseAllocation.ID, principalId);
					lic.set(NamedWebinarLicenseAllocation.LICENSE_ID,
							entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
					ctx.update(lic);
	
					// remove the webinar license
					Sco licSco = new Sco();
					licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licSco.set(Sco.DISABLED, true);
					ctx.update(licSco);
				}
			}
		}
	}

	/**
	 * Generate named webinar license with its sco and quota record
	 * @param ctx
	 * @param accountInfo
	 * @param principalId
	 * @param seminarTreeId
	 * @param grouptype
	 * @return acl_id sco_id license
	 * @throws Exception
	 */
	private static Id createWebinarLicense(Context ctx, Account accountInfo, Id principalId, Id seminarTreeId,
			int grouptype) throws Exception {
		// add license
		Acl licenseAcl = new Acl();
		licenseAcl.set(Acl.PARENT_ID, seminarTreeId);
		ctx.update(licenseAcl);

		// get user prinicpal
		Principal principal = new Principal(principalId);
		Row user = ctx.fetch(principal);

		// add license sco
		Sco licsco = new Sco();
		licsco.set(Sco.ACCOUNT_ID, accountInfo);
		licsco.set(Sco.FOLDER_ID, seminarTreeId);
		licsco.set(Sco.TYPE, Sco.TYPE_FOLDER);
		licsco.set(Sco.ICON, Sco.TYPE_FOLDER);
		// The license sco takes the id of the acl saved just above, so the acl update must run
		// first. The quota record and the caller's allocation then all share that one id.
		licsco.set(Sco.ID, licenseAcl.getId(Acl.ID));
		licsco.set(Sco.DISABLED, false);
		long id = licsco.getId(Sco.ID).getDatabaseId();
		// License name is login + # + id
		licsco.set(Sco.NAME, user.getString(Principal.LOGIN) + " # " + id);

		// license url /f#### generate simple hash algorithm will produce same
		// value always
		id = (((((id * 58733L) % 9000) + 1000) * 10000)
				+ ((((id + (id / 9000) + 4321) * 58733L) % 9000) + 1000));
		// The URL is built from the license id in two halves, each kept in 1000..9999, so it
		// always has eight digits. For id 1 the first half is (58733 % 9000) + 1000 = 5733 and the
		// second is ((1 + 0 + 4321) * 58733 % 9000) + 1000 = 9026, giving "/f57339026/". The same
		// id always yields the same URL. The name above must be set before id is overwritten here.
		licsco.set(Sco.URL, "/f" + String.valueOf(id) + "/");
		ctx.update(licsco);

		// add license quota record
		AclQuota licQuota = new AclQuota();
		licQuota.set(AclQuota.ID, licsco.getId(Sco.ID));
		licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
		licQuota.set(AclQuota.USED, 0L);
		// grouptype carries the quota limit, not a group type; the limit and the soft limit are
		// both set to it.
		licQuota.set(AclQuota.LIMIT, grouptype);
		licQuota.set(AclQuota.SOFT_LIMIT, grouptype);
		licQuota.set(AclQuota.DATE_BEGIN, ctx.getDate());
		// The license quota starts at the current date and never expires, with usage at 0.
		licQuota.set(AclQuota.DATE_END, ConfigProperty.NO_EXPIRY);
		licQuota.set(AclQuota.THRESHOLD_PCT, 100L);
		licQuota.set(AclQuota.LOGIN_NOTIF, false);
		licQuota.set(AclQuota.EMAIL_NOTIF, false);
		licQuota.set(AclQuota.MONTHLY_EMAILS, false);

		ctx.update(licQuota);

		return licenseAcl.getId(Acl.ID);
	}
	
	
	/****
	 * 
	 * Refresh the named webinar license of the user from the user's current provisioning group:
	 * the license limit follows the concurrent users per meeting quota of that group,
	 * and the license is removed when the user is in no such group.
	 * 
	 * @param ctx
	 * @param principalId
	 * @param accountId
	 * @throws Exception
	 ***/
	public static void refreshWebinarLicenseSKU23(Context ctx, Id principalId, Id accountId)
			throws Exception {
		// change the user quota if it is a host user
		Rows groups = PrincipalDAL.getPrincipalGroups(ctx, principalId);
		// The first entry in the pro pack hosts list that the user belongs to decides the
		// provisioning group.
		Map<String, Id> parentsMap = PrincipalManager.getParentsGroupMap(groups, false);
		
		String myWebinarProvisioningGroup = (String) PrincipalManager.getWebinarProPackHostsGroup().stream().filter(type -> parentsMap.containsKey(type)).findFirst().orElse(null);
		// When the first match is the pro pack users group itself, the limit source becomes the
		// first host group found, in the order listed here. It becomes null if the user is in none
		// of them.
		if(myWebinarProvisioningGroup  == Principal.TYPE_WEBINAR_PRO_PACK_USERS) {
			myWebinarProvisioningGroup = Stream.of(Principal.TYPE_ENTERPRISE_TRAINING_HOST, Principal.TYPE_PREMIUM_TRAINING_HOST, Principal.TYPE_STANDARD_TRAINING_HOST, Principal.TYPE_STANDARD_WEBINAR_HOST)
				   .filter(type -> parentsMap.containsKey(type)).findFirst().orElse(null);
		}
		
		// Without a qualifying group, any existing license is disabled and nothing else is done.
		if(myWebinarProvisioningGroup == null) {
			removeWebinarLicenseSKU23(ctx, principalId, accountId);
			return;
		}
		
		Id provisionGroupId = parentsMap.get(myWebinarProvisioningGroup);
		// The limit stays 0 when the group is neither a named license host group nor a named host
		// upgrade group. A license is still created or updated with that 0.
		int limit = 0;
		if (PrincipalManager.isNamedLicenseHostGroup(myWebinarProvisioningGroup)) {
			// Named license hosts take the per-meeting user quota of the account's meeting tree.
			// Upgrade groups take the same quota type from their own group record.
			Id meetingTree = getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
			Row quota = ACLDAL.getQuota(ctx, meetingTree, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			limit = (int) quota.getLong(AclQuota.SOFT_LIMIT);
		}else if (PrincipalManager.isNamedHostUpgradeGroup(myWebinarProvisioningGroup)) { 
			//get limit from the parent provisioning
			Row quota = ACLDAL.getQuota(ctx, provisionGroupId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			limit = (int) quota.getLong(AclQuota.SOFT_LIMIT);
		}
		
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
		
		// webinar pro pack group of the account
		Row wppGroup = null;
		
		// If the account has no pro pack group, or the lookup throws, nothing is created or
		// updated. The computed limit is dropped.
		try {
			wppGroup = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_WEBINAR_PRO_PACK_USERS, accountId);
		}
		catch(Exception e) {
			logger.debug("webinar pro pack not exist" + e.getMessage());
			return;
		}
		
		if (entry == null) {
			logger.debug("Generate new webinar license to user " + principalId.getDatabaseId()
					+ " as part of provision group id = " + provisionGroupId.getDatabaseId());

			// create new license
			Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
			Account account = new Account(accountId);
			Account accountInfo = new Account(ctx.fetch(account));
			Id licId = createWebinarLicense(ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit);

			// create named webinar main entry
			NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
			lic.set(NamedWebinarLicenseAllocation.ID, principalId);
			lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
			lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
			// Here the allocation records the account's pro pack group, not the provisioning group
			// that gave the limit. In addRemoveWebinarLicense it records the group passed in.
			lic.set(NamedWebinarLicenseAllocation.GROUP_ID, wppGroup.getId(Principal.ID));
			ctx.update(lic);

		} else {
			// enable webinar license if it is deleted
			Sco licSco = new Sco();
			licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
			licSco.set(Sco.DISABLED, false);
			ctx.update(licSco);

			logger.debug("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId()
					+ " for user " + principalId.getDatabaseId());

			// get current quota limit
			Row licQuotaInfo = ctx.fetch((new AclQuota()).set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID))
				   .set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR));
			
			// update quota only when the limit changed
			if(licQuotaInfo.getLong(AclQuota.LIMIT) != limit)
			{				
				// update acl_quota with new quota
				AclQuota licQuota = new AclQuota();
				// The quota and the seminar session and event load are rewritten only when the
				// stored limit differs. Re-enabling the license and allocation below happens
				// either way.
				licQuota.set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
				licQuota.set(AclQuota.LIMIT, limit);
				licQuota.set(AclQuota.SOFT_LIMIT, limit);
				ctx.update(licQuota);
				logger.debug("User added to new webinar provisioning group " + provisionGroupId.getDatabaseId());
	
				logger.debug("change quota limit for webinar license "
						+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId() + " to " + limit);
				
				// update seminar session and event load
				int cnt = ScoDAL.updateSeminarSessionEventLoad(ctx,
						entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), limit);
	
				logger.debug("change seminar load for " + cnt + " seminar session and events to " + limit);
			}
				
			// enable webinar primary allocation
			int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation(ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), wppGroup.getId(Principal.ID));
			logger.debug("enable " + cnt + " entry in webinar license allocation for principal "
					+ principalId.getDatabaseId());
		}
	}

	/***
	 * Remove wpp from the user
	 * 	Disable named webinar allocation and license
	 * @param ctx
	 * @param principalId
	 * @param accountId
	 * @throws Exception
	 */
	public static void removeWebinarLicenseSKU23(Context ctx, Id principalId, Id accountId)
			throws Exception {
		
		    // This disables the allocation and license sco and deletes neither. It does not check
		    // which group owns them. With no allocation it does nothing.
		    Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
			if (entry != null) {
				logger.debug(
						"Deleting webinar license allocation, webinar license and session and events associated with license "
								+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
	
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID,
						entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
				ctx.update(lic);
	
				// remove the webinar license
				Sco licSco = new Sco();
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set(Sco.DISABLED, true);
				ctx.update(licSco);
		}
	}
	
}

package com.lanvadex.breeze.meeting;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 *
 * Internal class to manage room assets.
 * It is effectively the internal API for room asset management.
 */
public class RoomAssetManager extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(RoomAssetManager.class);
	/**
	 * Folder under the content path that holds live meeting files.
	 */
	private static final String MEETING_FOLDER = "meeting/";

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	static {
		// Each handler is constructed once when the class loads, and the instances are not kept
		// here.
		new MeetingSessionStart();
		new SessionEndByHost();
		new SessionEnd();
		new BackupEnd();
		new MeetingFolderDelete();
	}

	//===================================================================
	// Meeting Session
	//===================================================================	

	/**
	 * Perform operational activities start-a room session.
	 *
	 * If already hosting room, just ensure that assets have
	 * been installed locally
	 */
	private static class MeetingSessionStart extends ActionHandler {

		public String getName() { return "meeting-session-start"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		public void execute(
			Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception {

			Id scoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			Row sco = ctx.fetch(new Sco(scoId));

			// is-backup counts only when it is present and true.
			boolean isBackup = req.contains("is-backup") && req.getBoolean("is-backup");

			// A backup host installs into a per-meeting folder under the temp path.
			String meetingDirPath;
			if (isBackup) {
				// A backup installs under contentTempPath plus the sco's database id, so it never
				// touches the live content folder.
				meetingDirPath = ConfigProperty.contentTempPath + FILE_SEPARATOR + scoId.getDatabaseId() + FILE_SEPARATOR;
			} else {
				meetingDirPath = ConfigProperty.contentPath;
			}
			
			File meetingDir = new File(
				meetingDirPath,
				getPath(sco, true)
			);

			//
			// Get the latest asset for this room
			//
			Id assetId = req.getId(Asset.ID);
			Row asset = ctx.fetch(new Asset(assetId));

			File assetDir = new File(
				ConfigProperty.contentPath,
				asset.getString(Asset.PHYSICAL_PATH)
			);

			boolean copyAssets = true;
			// File.lastModified gives 0 for a missing path, so then any file on disk counts as
			// newer.
			long assetLastModified = assetDir.lastModified();
			// @ToDo check the data to make sure the quiz files are pushed to disk
			if (isBackup || !hasMirroredFiles(meetingDir, 0, assetLastModified)) {
				//
				// if not mirroring, or mirrored files are invalid
				//
				if (req.contains("server")
					&& ConfigProperty.hostName.equals(
						req.getString("server")
				)) {
					//
					// self starting, don't launch self;
					// the assets are copied below.
					//
				} else if (!"1".equals(sco.getString(Sco.ACCOUNT_ID))) {
					//
					// Install the asset on this host
					//
					try {
						ctx.dispatch("asset-install", req, resp);
					} catch (Exception e) {
						// With skip-error, a failed install is logged and the local asset copy
						// below goes ahead.
						if (req.contains("skip-error") && req.getBoolean("skip-error")) {
							logger.info("Exception thrown", e);
							logger.info("RoomAssetManager No meeting files found on other hosts or backup disk for meeting " + scoId.getDatabaseId() + ".  Try local disk.");
						} else {
							throw e;
						}
					}
				}

			} else {
				copyAssets = false;
				logger.info("RoomAssetManager Using mirrored assets for meeting " + scoId.getDatabaseId());
			}

			//
			// If no active mirror delete the existing
			// meeting folder and copy of asset
			//
			if (copyAssets) {
				// The old meeting folder is removed first so that files from an older asset do not
				// survive the copy.
				ShellUtil.delete(new File(meetingDirPath, getPath(sco, true)));
				ShellUtil.copyFiles(assetDir, meetingDir, null);
			}

		}

	}

	/**
	 * Returns true only when one single directory holds both firstLaunch.fso and at least one file
	 * modified no earlier than the asset folder. The two flags are reset for each directory, so
	 * the two files found in different folders do not count. A missing directory, or one whose
	 * listing fails, gives false.
	 */
	private static boolean hasMirroredFiles(File dir, int level, long assetLastModified) throws Exception {
		if (dir.exists() && dir.isDirectory()) {
			// Bail out if too deep
			if (level == 50) {
				throw new StatusException.OperationSizeError();
			}
			File[] files = dir.listFiles();
			if (files == null) return false;
			boolean hasFirstLaunch = false;
			boolean hasNewerFiles = false;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					if (hasMirroredFiles(files[i], level + 1, assetLastModified)) {
						return true;
					}
				} else {
					// At least one file has to be from the latest asset.
					if (!hasNewerFiles && ((files[i].lastModified()/1000L) >= (assetLastModified/1000L))) {
						hasNewerFiles = true;
					}
					if (!hasFirstLaunch && files[i].getName().equalsIgnoreCase("firstLaunch.fso")) {
						// Without this shared object the meeting has not been launched
						// from this folder and needs to have assets installed.
						hasFirstLaunch = true;
					}
					if (hasFirstLaunch && hasNewerFiles) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 *	Look at all active sessions on this host and check if they are still active on FMS.
	 *	Sessions that are no longer alive on FMS are ended; sessions still alive
	 *	are left running.
	 */
	private static class SessionEndByHost extends ActionHandler {

		public String getName() { return "meeting-session-end-by-host"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		public void execute(
			Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception {

			String ticket = req.getString(Host.TICKET);

			Id hostId = null;

			// A request carrying this host's own ticket skips the database lookup.
			if(ConfigProperty.hostTicket.equals(ticket)){
				hostId = ConfigProperty.hostId;
			}
			else{
				Row host = DAL.getHostByTicket(ctx, ticket) ;
				hostId = host.getId(Host.ID);
			}

			boolean isDeleteMeetingFolder = true;

			Rows activeSessions = DAL.getActiveSessionsByHost(ctx, hostId);
			for (Iterator iter = activeSessions.iterator();iter.hasNext();) {
				Row session = (Row)iter.next();
				// Get the sco row
				try {
					Row scoInfo = ctx.fetch(new Sco(session.getId(Sco.ID)));
					String appInst = null;
					// Get the meeting FMS app instance name
					appInst = "meetingas3app" + "/" + scoInfo.getString("account-id") + "/" + scoInfo.getString(Sco.ID);

					if (!RTMPHandler.isActiveOnHost(appInst)) {
						logger.info("RoomAssetManager meeting-session-end-by-host end meeting " + appInst);
						endSession(ctx, session.getId(Sco.ID), hostId);
					} else {
						isDeleteMeetingFolder = false;
						logger.info("RoomAssetManager meeting-session-end-by-host do not end this meeting as it is still alive on FMS " + appInst);
					}
				} catch (StatusException.NoData exp) {
					// Get rid of session as this sco has been deleted.
					logger.info("Exception while fetching sco for id:"+session.getId(Sco.ID).getDatabaseId());
					// A sco that no longer exists has its session ended without the FMS check.
					endSession(ctx, session.getId(Sco.ID), hostId);
				}
			}

			long startLockTime = System.currentTimeMillis();
			
			logger.info("RoomAssetManager Getting SCO_LOCKS in meeting-session-end-by-host");
			
			DAL.closeBackupAssetsByHost(ctx, hostId);
			
			logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + "ms in meeting-session-end-by-host");

			// This removes the whole meeting folder on the host running this action, for every
			// room. It happens only when no session was found still alive, and also when there
			// were no sessions.
			if (isDeleteMeetingFolder) {
				File meetingFolder = new File(ConfigProperty.contentPath, MEETING_FOLDER);
				ShellUtil.delete(meetingFolder);
			}
		}
	}

	private static class SessionEnd extends ActionHandler {

		public String getName() { return "meeting-session-end"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		public void execute(
			Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception {
			Id scoId = req.getId(Sco.ID);

			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			endSession(ctx, scoId, ConfigProperty.hostId);
		}

	}

	/**
	 *	Clear out the meeting_active_hosts row.
	 */
	private static class BackupEnd extends ActionHandler {

		public String getName() { return "meeting-backup-end"; }
		public int getUpdate() { return 2; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		public void execute(
			Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception {
			// Only the host whose ticket is sent runs this. Callers pass the target host's ticket.
			if (!ConfigProperty.hostTicket.equals(req.getString(Host.TICKET))) {
				throw new StatusException.NoAccess.Denied();
			}
			logger.info("RoomAssetManager Getting SCO_LOCKS in meeting-backup-end");
			
			long startLockTime = System.currentTimeMillis();
			
			DAL.closeBackupHost(ctx, req.getId(Sco.ID));

			logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + "ms in meeting-backup-end");
		}

	}

	private static class MeetingFolderDelete extends ActionHandler {

		public String getName() { return "meeting-folder-delete"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "MEETING"; }

		public void execute(
			Context ctx, ActionRequest req, ActionResponse resp
		) throws Exception {

			// Only the host whose ticket is sent runs this. Callers pass the ticket of the host
			// that should clear its folder.
			if (!ConfigProperty.hostTicket.equals(req.getString(Host.TICKET))) {
				throw new StatusException.NoAccess.Denied();
			}

			File target = new File(
				ConfigProperty.contentPath,
				getPath(ctx.fetch(new Sco(req.getId(Sco.ID))), true)
			);

			if (target.exists()) {
				ShellUtil.delete(target);
				logger.info("RoomAssetManager Cleared files for meeting " + req.getString(Sco.ID));
			}
		}

	}

	/**
	 *	Check if running on current server or need to start
	 *	on new server.
	 *	Launch if needed, otherwise make sure parent is launched.
	 *
	 *  Returns the meeting asset id, or null if the start failed.
	 */
	public static Id startSession(Context ctx, Row sco) throws Exception {
		Id scoId = sco.getId(Sco.ID);
		Id assetId = null;
		Row hosts = CommServerManager.getHostIds(ctx, scoId);

		boolean failure = false;
		long newVersion = -1;
		
		long startLockTime = System.currentTimeMillis();
				
		if (hosts.isNull("primary-host-id")) {
			
			try {
				// First make sure that we have a row to lock!
				logger.info("RoomAssetManager Getting SCO_LOCKS on meeting start for " + scoId.getDatabaseId());
				// The lock row is created in its own committed transaction because lockScoRows
				// needs an existing row to lock. The same pattern precedes every lockScoRows call
				// in this class.
				long scoCount = DAL.getScoLockRowCount(ctx, scoId);
				if (scoCount == 0) {
					ctx.beginTrans();
					DAL.insertScoLockRow(ctx, scoId);
					ctx.commitTrans();
				}
				
				startLockTime = System.currentTimeMillis();
				ctx.beginTrans();
				ctx.lockScoRows(scoId);
				// The hosts are read again under the lock because another caller may have assigned
				// a primary between the unlocked check and the lock.
				hosts = CommServerManager.getHostIds(ctx, scoId);
				
				if (hosts.isNull("primary-host-id")) {
					QuotaManager.updateMeetingSessionQuota(ctx, scoId);
					QuotaManager.incrementQuota(ctx, scoId, null, 0, 1);
	
					try {
						// Nothing is assigned when checkExpiredAssetHosts returns true. The start
						// then uses the existing active asset.
						if (!CommServerManager.checkExpiredAssetHosts(ctx, scoId)) {
							// If only some of the hosts have expired, remove them all so that
							// the primary and backup are assigned together.
							DAL.deleteActiveHostsBySco(ctx, scoId);
		
							// Get a comm server for the primary host
							Row info = CommServerManager.getCommServer(ctx, null, scoId, isSeminarWithDedicatedServer(ctx, scoId));
		
							if (info == null) {
								// @ToDo return a graceful exception, no available msg
								throw new StatusException.NoAccess.NoServer(sco.getString(Sco.LANG));
							}
		
							/**
							 * Insert the new hosts into the meeting active hosts table 
							 */
							ScoActiveHost primaryHostAsset = new ScoActiveHost(scoId);
							primaryHostAsset.set(ScoActiveHost.HOST_ID, info.getId(Host.ID));
							primaryHostAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_ACTIVE);
							ctx.update(primaryHostAsset);
		
							// Create a new meeting asset, or reopen the existing one
							if (assetId == null) {
		
								Asset asset = DataManager.createAsset(
									ctx, new Sco(ctx, sco),
									ScoAsset.TYPE_FCS_MEETING, 0
								);
								assetId = asset.getId(Asset.ID);
		
							} else {
								// Make sure this asset is active
								// It may need to be reopened on a new host.
								Asset reopenAsset = new Asset(assetId);
								reopenAsset.setNull(Asset.DATE_END);
								ctx.update(reopenAsset);
							}
		
							ActionRequest folderDeleteReq = new ActionRequest(new HashMap(), ctx);
							folderDeleteReq.set(Sco.ID, scoId);
							folderDeleteReq.set(Host.TICKET, info.getString(Host.TICKET));
		
							// Clear any stale meeting folder on the primary host.
							ClusterHandler.callAction(
								ctx, info.getString(Host.NAME),
								info.getString(Host.TICKET),
								"meeting-folder-delete", folderDeleteReq
							);
		
							if (ConfigProperty.meetingPersistance) {
		
								// Get their comm server for the backup host
								info = CommServerManager.getCommServer(
									ctx, info, scoId, isSeminarWithDedicatedServer(ctx, scoId)
								);
		
								if (info != null) {
		
									ScoActiveHost backupHostAsset = new ScoActiveHost(scoId);
									backupHostAsset.set(ScoActiveHost.HOST_ID, info.getId(Host.ID));
									backupHostAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_BACKUP);
									ctx.update(backupHostAsset);
		
									ActionRequest folderDeleteReq1 = new ActionRequest(new HashMap(), ctx);
									folderDeleteReq1.set(Sco.ID, scoId);
									folderDeleteReq1.set(Host.TICKET, info.getString(Host.TICKET));
		
									// Clear any stale meeting folder on the backup host.
									ClusterHandler.callAction(
										ctx, info.getString(Host.NAME),
										info.getString(Host.TICKET),
										"meeting-folder-delete", folderDeleteReq1
									);
		
								}
							}
						}
					} catch (Exception e) {
						failure = true;
						throw e;
					}
				}
			} finally {
				// Returning from finally discards the exception rethrown above. Callers therefore
				// get null instead of an exception when the start fails, after the transaction has
				// been rolled back.
				if (failure) {
					ctx.failTrans();
					return null;
				} else {
					ctx.commitTrans();
					logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + "ms on meeting start for " + scoId.getDatabaseId());
				}
			}
		}

		// This is reached when a primary already existed, or when checkExpiredAssetHosts returned
		// true. In both cases the session's current active asset is used.
		if (assetId == null) {
			Row fcsScoAsset = ScoManager.getMeetingActiveAsset(ctx, sco.getId(Sco.ID));
			assetId = fcsScoAsset.getId(ScoAsset.ASSET_ID);
		} else {
			// Copy the form data to the new asset
			try {
				// newVersion is still -1 here. A failure to copy the form is only logged and does
				// not fail the start.
				DAL.copyUserForm(ctx, sco.getId(Sco.ID), assetId, newVersion);
			} catch (Throwable t) {
				logger.info("RoomAssetManager Unable to carry over user form from one session to another.");
				logger.info(t);
			}
		}

		return assetId;
	}

	public static boolean isSeminarWithDedicatedServer(Context ctx, Id scoId) throws Exception {
		return (ConfigProperty.enableDedicatedServerForSeminars && ScoManager.isLargeSeminar(ctx, scoId).getFirst());
	}

	/**
	 *	Ends a meeting session on the given host: closes the active asset,
	 *	publishes the meeting folder when persistence is on and updates the
	 *	active host row.
	 */
	private static void endSession(Context ctx, Id scoId, Id targetHostId) throws Exception {
		boolean error = false;
		Id closedAssetId = null;

		// The version is read before any lock is taken, and both later steps use this same value.
		long activeVersion = CommServerManager.getActiveMeetingVersion(ctx, scoId);
		
		long startLockTime = System.currentTimeMillis();
		
		try {
			// Remove the meeting from the monitoring cache.
			MeetingsData mtgs = (MeetingsData) (
				LocalCacheManager.getCache("MEETINGS")
			).get(new MeetingsKey(String.valueOf(targetHostId.getDatabaseId())));
			mtgs.remove(new MeetingKey(String.valueOf(scoId.getDatabaseId()),
									   String.valueOf(targetHostId.getDatabaseId())));
			logger.info("RoomAssetManager: Removed meeting from meeting monitor list - "+
						(new MeetingKey(String.valueOf(scoId.getDatabaseId()),
										String.valueOf(targetHostId.getDatabaseId())).toString()));
		} catch(Throwable t) {
			logger.error("RoomAssetManager Could not delete meeting data from cache for " + scoId.getDatabaseId());
		}

		Scheduler.updateJobProgress();
		
		// Make sure there is a SCO_LOCKS row to lock, and only hold the
		// lock while the DB is being modified.
		long scoCount = DAL.getScoLockRowCount(ctx, scoId);
		
		if (scoCount == 0) {
			ctx.beginTrans();
			DAL.insertScoLockRow(ctx, scoId);
			ctx.commitTrans();
		}
		
		try {
			logger.info("RoomAssetManager Getting SCO_LOCKS on meeting end step 1 for " + scoId.getDatabaseId());
			
			startLockTime = System.currentTimeMillis();
			
			ctx.beginTrans();
			ctx.lockScoRows(scoId);

			// A non-null id means an asset was closed for the target host. Only then do quotas
			// change and the rest of the shutdown below run.
			if ((closedAssetId = DAL.closeAssetHost(ctx, scoId, targetHostId, activeVersion)) != null) {
				updateMeetingUserQuotas(ctx, scoId);
				QuotaManager.updateMeetingSessionQuota(ctx, scoId);
				Scheduler.updateJobProgress();
			} else {

				Id accountId = DAL.getAccount(ctx, scoId);
				String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);
				if (RTMPHandler.isForceConnectedOnHost(instanceName)) {
					// Safeguard: the meeting instance is still force connected on
					// this host, so clear its meeting folder.
					ActionRequest cleanupReq = new ActionRequest(new HashMap(), ctx);
					cleanupReq.set(Sco.ID, scoId);
					// This host's own ticket is used so that the ticket check in
					// meeting-folder-delete passes for the local dispatch.
					cleanupReq.set(Host.TICKET, ConfigProperty.hostTicket);
					ctx.dispatch("meeting-folder-delete", cleanupReq, new ActionResponse());
				}

				Scheduler.updateJobProgress();
			}
		} catch (Exception e) {
			error = true;
			throw e;
		} finally {
			if (error) {
				ctx.failTrans();
			} else {
				ctx.commitTrans();
			}
			logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + "ms on meeting end step 1 for " + scoId.getDatabaseId());
		}

		Row sco = DAL.getMeeting(ctx, scoId);
		Scheduler.updateJobProgress();

		// Publishing starts out as failed for a disabled sco. A disabled room therefore always
		// ends with STATUS_DELETED and never records a new version or purges.
		boolean publishSuccessful = sco.isNull(Sco.DISABLED);
		boolean purgeOldAssets = false;

		if (closedAssetId != null) {
			boolean useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId);

			scrubMeetingTickets(ctx, scoId);
			closeArchive(ctx, scoId); // Close any open recording of the meeting.
			if (useCurrent) schedulePostPopulateAction(ctx, sco);

			// Without persistence the meeting folder is removed and the active version recorded.
			// With persistence, the host that ran the meeting publishes its folder as the new layout.
			if (!ConfigProperty.meetingPersistance) {
				// Nuke the meeting folder on this server
				ShellUtil.delete(new File(ConfigProperty.contentPath, getPath(sco, true)));
				Sco newVersionSco =  new Sco(scoId);
				newVersionSco.set(Sco.VERSION,activeVersion);
				ctx.update(newVersionSco);
				Scheduler.updateJobProgress();
			} else if (targetHostId.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
				File meetingFolder = new File(ConfigProperty.contentPath, getPath(sco, true));
				if (!sco.isNull(Sco.DISABLED) && meetingFolder.exists()) {
					ShellUtil.delete(new File(ConfigProperty.contentPath, getPath(sco, true)));
				} else if (meetingFolder.exists()) {
					try {
						
						ActionRequest undeployReq = new ActionRequest(new HashMap(), ctx);
						undeployReq.set(Asset.ID, closedAssetId);
						
						// The asset is undeployed before its folder is replaced by the meeting
						// folder. It is then marked ready on this host and redeployed with
						// force-backup.
						ctx.dispatch("asset-undeploy", undeployReq, new ActionResponse());
						
						Row asset = ctx.fetch(new Asset(closedAssetId));

						ShellUtil.moveFiles(new File(ConfigProperty.contentPath, getPath(sco, true)), 
						 					new File(ConfigProperty.contentPath, asset.getString(Asset.PHYSICAL_PATH)));
						
						AssetHost assetHost = new AssetHost(closedAssetId);
						assetHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
						assetHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
						ctx.update(assetHost);
						
						Scheduler.updateJobProgress();
						
						ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
						deployReq.set(Asset.ID, closedAssetId);
						deployReq.set("force-backup", true);
						
						ctx.dispatch("asset-deploy", deployReq, new ActionResponse());

						logger.info("RoomAssetManager Increase version number and purge old versions for " + scoId.getDatabaseId());
						purgeOldAssets = true;

						Row hosts = CommServerManager.getHostIds(ctx, scoId);
						// Make sure that any stale data on the backup host is deleted now that the layout has been updated.
						if (!hosts.isNull("backup-host-id")) {
							try {
								String backupHost = hosts.getString("backup-host-id");
								ActionRequest cleanupReq = new ActionRequest(new HashMap(), ctx);
								String backupTicket = Scheduler.getHostInfo(backupHost, Host.TICKET);
								cleanupReq.set(Sco.ID, scoId);
								cleanupReq.set(Host.TICKET, backupTicket);
								ClusterHandler.callAction(ctx, Scheduler.getHostInfo(backupHost, Host.NAME), backupTicket, "meeting-folder-delete", cleanupReq);
								Scheduler.updateJobProgress();
							} catch (StatusException.NoAccess.NoServer exp) {
								// Nothing we can do; the backup host is down.
								logger.error("RoomAssetManager Unable to clear meeting files on backup for " + scoId.getDatabaseId() + " because host " + hosts.getString("backup-host-id") + " is down.");
							}
						}
					} catch (Throwable t) {
						logger.error("RoomAssetManager Error publishing layout for room " + scoId.getDatabaseId(), t);
						publishSuccessful = false;
						// @ToDo set the asset that failed to publish?
					}
				} else {
					logger.error("RoomAssetManager " + meetingFolder.getPath() + " does not exist.");
					publishSuccessful = false;
				}
				Scheduler.updateJobProgress();
			}
			try {

				logger.info("RoomAssetManager Getting SCO_LOCKS on meeting end step 2 for " + scoId.getDatabaseId());
			
				startLockTime = System.currentTimeMillis();
				
				ctx.beginTrans();
				ctx.lockScoRows(scoId);

				// Record the active version on the sco before old assets are purged
				if (publishSuccessful) {
					if (purgeOldAssets) {
						try {
							Sco newVersionSco =  new Sco(scoId);
							newVersionSco.set(Sco.VERSION,activeVersion);
							ctx.update(newVersionSco);
						} catch (Throwable th) {
							logger.error("RoomAssetManager Error incrementing version for sco = " + scoId.getDatabaseId());
							logger.error(th);
						}
					} else {
						logger.info("RoomAssetManager publishSuccessful is true, but don't purge old assets for " + scoId.getDatabaseId());
					}
				} else {
					logger.error("RoomAssetManager Could not publish assets for " + scoId.getDatabaseId());
				}

				Asset closedAsset = new Asset(closedAssetId);
				closedAsset.set(Asset.DATE_END, ctx.getDate());
				ctx.update(closedAsset);

				// Mark the host as no longer active for this asset in the database
				ScoActiveHost activeHost = new ScoActiveHost();
				activeHost.set(ScoActiveHost.ID, scoId);
				activeHost.set(ScoActiveHost.HOST_ID, targetHostId);
				// A failed publish marks this host's row deleted instead of ready.
				activeHost.set(ScoActiveHost.STATUS, publishSuccessful ? ScoActiveHost.STATUS_READY : ScoActiveHost.STATUS_DELETED);
				ctx.update(activeHost);

				Scheduler.updateJobProgress();
			} catch (Exception e) {
				error = true;
				throw e;
			} finally {
				if (error) {
					ctx.failTrans();
				} else {
					ctx.commitTrans();
				}
				logger.info("RoomAssetManager Returning SCO_LOCKS after " + (System.currentTimeMillis() - startLockTime) + "ms on meeting end step 2 for " + scoId.getDatabaseId());
			}

			Scheduler.updateJobProgress();
			if (publishSuccessful && purgeOldAssets) {
				try {
					logger.info("RoomAssetManager See if sco_assets and sco has the same version for " + scoId.getDatabaseId());
					// Old assets are removed only if no newer version than the one read before
					// step 1 exists.
					if (activeVersion == DAL.getMaxVersion(ctx, scoId)) {
						logger.info("RoomAssetManager Meeting " + scoId.getDatabaseId() + " is fine. Deleting old version assets.");
						ScoManager.removeUnusedAssets(ctx, sco, true);
					}
				} catch (Throwable th) {
					logger.error("RoomAssetManager Error deleting unused assets for sco = " + scoId.getDatabaseId());
					logger.error(th);
				}
			}
			Scheduler.updateJobProgress();
		}
	}

	/**
	 * Close the tickets of participants that have left and the tickets
	 * that were reopened.
	 */
	private static void scrubMeetingTickets(Context ctx, Id scoId) throws Exception {
		boolean useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId);
		DAL.closeInactiveTickets(ctx, scoId, useCurrent);
		DAL.closeReopenedTickets(ctx, scoId, useCurrent);
	}

	private static void schedulePostPopulateAction(Context ctx, Row sco) throws Exception {
		// Schedule no earlier than two minutes from now. If a preferred time
		// of day is configured, use its next occurrence after that.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(ctx.getDate());
		cal.add(Calendar.MINUTE, 2);

		Date fewMinutesFromNow = cal.getTime();
		if (ConfigProperty.postPopulateTranscriptTablesScheduledTime != null) {
			// The configured value is minutes after midnight UTC. For example, 150 gives 02:30.
			// Seconds and milliseconds are kept from now plus two minutes, so 01:10:42 becomes
			// 02:30:42.
			cal.set(Calendar.HOUR_OF_DAY, ConfigProperty.postPopulateTranscriptTablesScheduledTime.intValue() / 60);
			cal.set(Calendar.MINUTE, ConfigProperty.postPopulateTranscriptTablesScheduledTime.intValue() % 60);
			// For example, if now plus two minutes is 03:00, a 02:30 time has already passed and
			// moves to 02:30 the next day.
			if (cal.getTime().before(fewMinutesFromNow)) {
				// Schedule for tomorrow
				cal.add(Calendar.DATE, 1);
			}
		}
		BatchManager.schedulePostPopulateAction(ctx, sco, cal.getTime());
	}

	public static Date executePostPopulateAction(Context ctx, Action action) throws Exception {
		Id scoId = action.getId(Action.ACL_ID); // The action's ACL id holds the sco id
		boolean isComplete = DAL.populateTranscriptTablesFromCurrent(ctx, scoId, ConfigProperty.postPopulateTranscriptTableBatchSize);
		// Null means there are no more batches. Otherwise the next batch runs after
		// postPopulateTranscriptTableBatchDuration seconds.
		if (isComplete) return null;

		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(ctx.getDate());
		cal.add(Calendar.SECOND, ConfigProperty.postPopulateTranscriptTableBatchDuration);
		return cal.getTime();
	}

	private static void updateMeetingUserQuotas(Context ctx, Id scoId) throws Exception {
		long excessTicketCount = DAL.getInactiveTicketCount(ctx, scoId, ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId));
		Id accountId = DAL.getAccount(ctx, scoId);
		if (excessTicketCount > 0) {
			logger.error("#### Database has " + excessTicketCount + " excess tickets for room " + scoId.getDatabaseId());
			try {
				// The excess count is given back as a negative increment. For example, 3 excess
				// tickets add -3.
				QuotaManager.incrementQuota(ctx, scoId, null, 1, (-1 * excessTicketCount));
				logger.info("MeetingUserQuota Account " + accountId.getDatabaseId() + " adding " +(-1 * excessTicketCount)+ " quota(s) for meeting " + scoId.getDatabaseId() + ".");
			} catch (StatusException.NoAccess.NoQuota exp) {
				logger.info("####Meeting "+scoId.getDatabaseId()+" has corrupt live quotas!");
				QuotaManager.updateQuota(ctx, scoId, null, 1, 0);
			}
		}
	}

	public static String assignEdges(Context ctx, Id scoId, String zoneId) throws Exception {
		Row edges = null;
		boolean failure = false ;
		Row primaryEdgeInfo = null;
		StringBuffer logBuf = new StringBuffer();
		
		long startLockTime = System.currentTimeMillis();
		
		// Make sure there is a SCO_LOCKS row to lock
		long scoCount = DAL.getScoLockRowCount(ctx, scoId);
		if (scoCount == 0) {
			ctx.beginTrans();
			DAL.insertScoLockRow(ctx, scoId);
			ctx.commitTrans();
		}
		
		try {
			logger.info("RoomAssetManager Getting SCO_LOCKS in assignEdge for " + scoId.getDatabaseId() );
			
			ctx.beginTrans();
			ctx.lockScoRows(scoId);

			edges = CommServerManager.getEdgeIds(ctx, scoId, zoneId); 

			// Returning here still runs the finally block, which commits and releases the lock
			// taken above.
			if (!edges.isNull("primary-edge-id")) {
				// These have been assigned already
				return Scheduler.getHostInfo(
					edges.getString("primary-edge-id"),Host.EXTERNAL_NAME
				);
			}

			try {
				// get the primary
				primaryEdgeInfo = CommServerManager.assignEdge(ctx, null, zoneId);
				if( primaryEdgeInfo == null ){
					throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
				}
				ScoActiveHost primaryEdgeAsset = new ScoActiveHost(scoId);
				primaryEdgeAsset.set( ScoActiveHost.HOST_ID , primaryEdgeInfo.getId(Host.ID));
				primaryEdgeAsset.set( ScoActiveHost.STATUS , ScoActiveHost.STATUS_EDGE_ACTIVE );
				ctx.update(primaryEdgeAsset);

				logBuf.append(primaryEdgeInfo.getString(Host.EXTERNAL_NAME) );

				// Get the backup edge
				Row backupEdgeInfo = CommServerManager.assignEdge(ctx, primaryEdgeInfo.getId( Host.ID) , zoneId );

				// A missing backup edge is not an error. Only the primary is required.
				if (backupEdgeInfo != null) {
					/**
					 * Insert the new hosts into the meeting active hosts table 
					 */

					ScoActiveHost backupEdgeAsset = new ScoActiveHost(scoId);
					backupEdgeAsset.set(ScoActiveHost.HOST_ID, backupEdgeInfo.getId(Host.ID));
					backupEdgeAsset.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_EDGE_BACKUP);
					ctx.update(backupEdgeAsset);

					logBuf.append("and ");
					logBuf.append(backupEdgeInfo.getString(Host.EXTERNAL_NAME) );
				}
			} catch (Exception exp) {
				failure = true;
				throw exp;
			}
		} finally {
			if (failure) {
				ctx.failTrans();
			} else {
				ctx.commitTrans();
			}
			logger.info("RoomAssetManager Returning SCO_LOCKS after " 
					+ (System.currentTimeMillis() - startLockTime) + "ms in assignEdge for " + scoId.getDatabaseId() );
		}

		logger.info("RoomAssetManager Assigned edges "
					+ logBuf.toString()
					+ " to room "
					+ scoId.getDatabaseId()
					+ " for edge zone "
					+ zoneId
					+ ".");

		return primaryEdgeInfo.getString(Host.EXTERNAL_NAME); 
	}

	/** Fail over.
	 *	Checks whether this host should run the meeting, promoting it to primary
	 *	when no active host is left. Returns this host's row, or null.
	 */
	protected static Row failOverCheck(Context ctx, Id room, StringBuffer backupHostNameBuff, StringBuffer backupTicketBuff) throws Exception {
		boolean error = false;
		boolean failOver = false;
		long startLockTime = System.currentTimeMillis();
		// Make sure there is a SCO_LOCKS row to lock
		long scoCount = DAL.getScoLockRowCount(ctx, room);
		if (scoCount == 0) {
			ctx.beginTrans();
			DAL.insertScoLockRow(ctx, room);
			ctx.commitTrans();
		}
		
		try {
			
			logger.info("RoomAssetManager Getting SCO_LOCKS in failOverCheck for room " + room.getDatabaseId());
			
			ctx.beginTrans();
			ctx.lockScoRows(room);

			Rows hosts = CommServerManager.getActiveHosts(ctx, room);

			// Host calling this check
			Row targetHost = null;

			// A ready host other than this one
			Row readyHost = null;

			// Values for populating the monitor object
			Row primary = null;
			Row backup = null;

			boolean foundActiveHost = false;

			// Get the count of active hosts.
			int hostCount = 0;

			String status = "";

			for (Iterator iter = hosts.iterator() ; iter.hasNext() ; ) {
				Row host = (Row)iter.next();

				logger.info("RoomAssetManager " + room.getDatabaseId() + ": Fail over check host=" + host.getString(Host.ID) + ", status=" + host.getString(ScoActiveHost.STATUS));

				status = host.getString(ScoActiveHost.STATUS);

				foundActiveHost = (foundActiveHost || status.equals(ScoActiveHost.STATUS_ACTIVE));

				// A host in shutdown blocks promotion. The return runs the finally block, which
				// commits with no changes.
				if (status.equals(ScoActiveHost.STATUS_SHUTDOWN)) {
					logger.info("RoomAssetManager Host " + host.getString(Host.ID) + " is trying to shut down meeting "
								+ room.getDatabaseId() + ", which prevents this host from going active.");
					return null;
				}

				// READY hosts are not counted in hostCount. The last READY host other than this
				// one is kept as the candidate backup.
				if (status.equals(ScoActiveHost.STATUS_READY)) {
					if (host.getId(Host.ID).getDatabaseId() != ConfigProperty.hostId.getDatabaseId()) {
						readyHost = host;
					}
				} else if (host.contains(Host.EXTERNAL_NAME)) {
					hostCount++;
				}

				if (host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
					targetHost = primary = host;
				}

				if (status.equals(ScoActiveHost.STATUS_BACKUP)
					&& host.getId(Host.ID).getDatabaseId() != ConfigProperty.hostId.getDatabaseId()) {
					// The caller's buffers are only appended to and never cleared here.
					backupHostNameBuff.append(host.getString(Host.NAME));
					backupTicketBuff.append(host.getString(Host.TICKET));
					backup = host;
				}

			} // of logic for traversing all known "hosts" of this meeting.

			if (targetHost == null) {
				// This host is not one of the meeting's hosts.
				return null;
			}

			boolean isActive = targetHost.getString(ScoActiveHost.STATUS).equals(ScoActiveHost.STATUS_ACTIVE);
			boolean isBackup = targetHost.getString(ScoActiveHost.STATUS).equals(ScoActiveHost.STATUS_BACKUP);
			boolean isOnlyHost = hostCount <= 1;

			logger.info("RoomAssetManager " + room.getDatabaseId() + ": Fail over check isActive=" + isActive + ", isBackup=" + isBackup + ", isOnlyHost=" + isOnlyHost);

			if (isActive) {
				populateMeetingMonitorData(ctx, room, primary, backup);

				return targetHost;
			} else if (!foundActiveHost && (isBackup || isOnlyHost)) {
				//
				// If there isn't an active host, promote this server to be
				//
				QuotaManager.updateMeetingSessionQuota(ctx, room);
				QuotaManager.incrementQuota(ctx, room, null, 0, 1);

				// Promote a ready host to backup, or invalidate it if it is down.
				if (readyHost != null) {
					try {
						String potentialBackup = Scheduler.getHostInfo(readyHost.getString(ScoActiveHost.HOST_ID), Host.NAME);
						logger.info("RoomAssetManager " + room.getDatabaseId() + ": host " + potentialBackup + " is now the backup host.");

						ScoActiveHost newBackupAssetHost = new ScoActiveHost(room);
						newBackupAssetHost.set(ScoActiveHost.HOST_ID, readyHost.getId(AssetHost.HOST_ID));
						newBackupAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_BACKUP);
						ctx.update(newBackupAssetHost);

						backupHostNameBuff.append(readyHost.getString(Host.NAME));
						backupTicketBuff.append(readyHost.getString(Host.TICKET));

					} catch (StatusException.NoAccess.NoServer exe) {
						logger.info("RoomAssetManager " + room.getDatabaseId() + ": invalidating host " + readyHost.getString(AssetHost.HOST_ID));
						ScoActiveHost prevPrimaryAssetHost = new ScoActiveHost(room);
						prevPrimaryAssetHost.set(ScoActiveHost.HOST_ID, readyHost.getId(AssetHost.HOST_ID));
						prevPrimaryAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_DELETED);
						ctx.update(prevPrimaryAssetHost);
					}
				}

				Log.custError.log("MEETING", "WS_MEETING_FAILOVER", new String[] { String.valueOf(room.getDatabaseId()),ConfigProperty.hostName });

				// make this server primary host
				logger.info("RoomAssetManager "+room.getDatabaseId()+": host "+ConfigProperty.hostName+" is now the primary host.");

				ScoActiveHost primaryAssetHost = new ScoActiveHost(room);
				primaryAssetHost.set(ScoActiveHost.HOST_ID, targetHost.getId(ScoActiveHost.HOST_ID));
				primaryAssetHost.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_ACTIVE);
				ctx.update(primaryAssetHost);

				populateMeetingMonitorData(ctx, room, primary, backup);

				// Make sure to reopen the active asset
				Asset asset = new Asset(DAL.getActiveMeetingAsset(ctx, room));
				asset.setNull(Asset.DATE_END);
				ctx.update(asset);

				// Update the quotas for the meeting while it is active
				updateMeetingUserQuotas(ctx, room);

				failOver = true;
				return targetHost;
			} else {
				return null;
			}
			
		} catch (Exception exp) {
			error = true;
			throw exp;
		} finally {
			if (error) {
				ctx.failTrans();
			} else {
				ctx.commitTrans();
				// Tickets are scrubbed only after a failover has committed, outside the lock.
				if (failOver) {
					scrubMeetingTickets(ctx, room);
				}
			}
			logger.info("RoomAssetManager Returning SCO_LOCKS after " 
					+ (System.currentTimeMillis() - startLockTime) + "ms in failOverCheck for room " + room.getDatabaseId());
		}
	}

	private static void populateMeetingMonitorData(Context ctx, Id room, Row primary, Row backup) {
		// Save room info to cache
		long roomId = -1;

		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");

			// Get data about the given room.
			Row roomSco = ctx.fetch(new Sco(room));

			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());

			String theMeeting = String.valueOf(room.getDatabaseId());

			MeetingsData mtgs = (MeetingsData) cache.get(
				new MeetingsKey(theHost)
			);

			// The per-host map is created on first use and then updated in place.
			if (mtgs == null) {
				mtgs = new MeetingsData();
				cache.put(new MeetingsKey(theHost), mtgs);
			}

			roomId = room.getDatabaseId();

			MeetingData md = mtgs.get(
				new MeetingKey(theMeeting, theHost)
			);

			if (md == null) {
				md = new MeetingData(theMeeting, 0);
			}

			md.setName(roomSco.getString(Sco.NAME));
			md.setAccountId(roomSco.getString(Sco.ACCOUNT_ID));

			Row acct = ctx.fetch(
				new Account(roomSco.getId(Sco.ACCOUNT_ID))
			);

			md.setUrl("http://" + acct.getString(Account.DOMAIN_NAME)+ roomSco.getString(Sco.URL));
			md.setVersion(roomSco.getString(Sco.VERSION));

			if (primary == null) {
				md.setPrimary(String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			} else {
				md.setPrimary(String.valueOf(primary.getId(Host.ID).getDatabaseId()));
			}

			if (backup != null) {
				md.setBackup(String.valueOf(backup.getId(Host.ID).getDatabaseId()));
			} else {
				// An empty string marks a room that has no backup host.
				md.setBackup("");
			}

			mtgs.put(new MeetingKey(theMeeting, theHost), md);
		} catch (Throwable cacheE) {
			logger.error("Couldn't get meeting data from cache for id = "
						 + roomId + ": "
						 + cacheE.getMessage());
		}
	}

	/**
	 * End the sessions that have been inactive longer than the meeting timeout.
	 */
	public static void sweepInactiveSessions(Context ctx) throws Exception {
		Rows inactiveSessions = DAL.getInactiveSessions(ctx, ConfigProperty.meetingTimeOut); 
		Scheduler.updateJobProgress();
		for (Iterator iter = inactiveSessions.iterator() ; iter.hasNext() ; ) {
			Row session = (Row)iter.next();

			// Each session takes its own lock in endSession. An exception there ends the sweep,
			// and later sessions wait for the next run.
			endSession(ctx, session.getId(Sco.ID), session.getId(Host.ID));

			logger.info("RoomAssetManager Sweeping expired session for meeting " + session.getString(Sco.ID));

			Log.custError.log("MEETING", "ES_MEETING_FAIL_CLEANUP",
				new String[] {
					session.getString(Sco.ID)
			});

			Scheduler.updateJobProgress();
		}

		// Close backup assets on expired hosts
		logger.info("RoomAssetManager Starting SCO_LOCKS for meetings in sweepInactiveSessions"); 
		long startLockTime = System.currentTimeMillis();
		DAL.closeBackupAssetsByExpiredHosts(ctx);
		logger.info("RoomAssetManager Done with iterating over meeting SCO_LOCKS after "
				+ (System.currentTimeMillis() - startLockTime) + "ms in sweepInactiveSessions");
		Scheduler.updateJobProgress();
	}

	//
	//	helper methods
	//
	public static String getPath(Row sco, boolean includeTmpDir) throws Exception {
		// For example, account 7 and sco 1234 give "meeting/7/1234/", or "7/1234/" without the
		// temp folder. Always "/" is used, whatever the platform separator.
		return (includeTmpDir ? MEETING_FOLDER : "")
			+ sco.getString(Sco.ACCOUNT_ID) + "/"
			+ sco.getString(Sco.ID) + "/";
	}

	/** Looks up the meeting asset and calls meeting-session-start,
	 * locally and on the backup host if one is given.
	 */
	protected static void installMeetingAsset(Context ctx,
											  Row roomInfo,
											  String backupHost,
											  String backupHostTicket)
		throws Exception
	{

		if ( roomInfo.getString(Sco.ACCOUNT_ID).equals("1") || ConfigProperty.meetingPersistance) {

			// No assets have been installed if the meeting never installed before
			if (roomInfo.getLong(Sco.VERSION) == 0) {
				logger.info("RoomAssetManager Room "+roomInfo.getString(Sco.ID)+" is being launched for the first time so we don't have assets to install");
				return;
			}

			Id room = roomInfo.getId(Sco.ID);

			ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
			installReq.set(Sco.ID, room);

			if ("1".equals(roomInfo.getString(Sco.ACCOUNT_ID))) {

				// For account "1", the room id is used as the asset id and this host is named as
				// server. meeting-session-start then skips the install dispatch.
				installReq.set(Asset.ID, room);
				installReq.set("server", ConfigProperty.hostName);
				installReq.set("server-ticket", ConfigProperty.hostTicket);

			} else {

				Row meetingAsset = DAL.getMeetingAsset(ctx, room);
				installReq.set(Asset.ID, meetingAsset.getId(Asset.ID));

			}

			ctx.dispatch("meeting-session-start", installReq, new ActionResponse());

			if (backupHost != null && backupHost.length() > 0) {
				//
				// Install on the backup host as well
				//
				installReq.set("is-backup", true);
				ClusterHandler.callAction(ctx, backupHost, backupHostTicket, "meeting-session-start", installReq);

			}
		}
	}

	private static void closeArchive(Context ctx, Id scoId) throws Exception {
		Row openArchivePartialInfo;
		if ((openArchivePartialInfo = DAL.getOpenArchive(ctx, scoId)) == null) return;
		Id openArchiveId = openArchivePartialInfo.getId(Sco.ID);
		// For a link, the source sco's input asset is the one closed.
		if (Sco.TYPE_LINK.equals(openArchivePartialInfo.getString(Sco.TYPE))) {
			openArchiveId = openArchivePartialInfo.getId(Sco.SOURCE_ID);
		}

		Row inputAsset = ScoManager.getAsset(ctx, openArchiveId, ScoAsset.TYPE_INPUT);
		// The recording is registered only when its input file exists on disk. Errors while
		// closing it are logged and the shutdown goes on.
		if (new File(ConfigProperty.contentPath, inputAsset.getString(Asset.PHYSICAL_PATH)).exists()) {
			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set(Sco.ID, openArchiveId);
			req.set("status", "D");
			try {
				ctx.dispatch("meeting-register-recording", req, new ActionResponse());
				ctx.runQueuedActions();
				logger.info("RoomAssetManager Closed archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId() + " during shutdown.");
			} catch (Throwable t) {
				// Log and carry on.
				logger.info(t);
				logger.info("RoomAssetManager Error closing archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId());
			}
		} else {
			logger.info("RoomAssetManager Unable to closed archive " + openArchiveId.getDatabaseId() + " for room " + scoId.getDatabaseId() + " during shutdown.  Input asset " + inputAsset.getString(Asset.PHYSICAL_PATH) + " is missing, likely due to mirror failure.");
		}
	}
}

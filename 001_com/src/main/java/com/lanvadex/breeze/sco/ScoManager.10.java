package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASEventQueue;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);
    
    /**
     * Handles "sco-move". It moves every request row into the folder given by the request's
     * FOLDER_ID. Rows are processed in order, so when a later row throws, the updates for earlier
     * rows have already been issued.
     */
    private static class ScoMove extends ActionHandler {
        @Override
        public String getName() {
            return "sco-move";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
            Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
            // The destination is checked once for all rows. The next check rejects the whole
            // request before any row is looked at.
            ctx.checkPermissions(8L, folder);
            
            if (ScoDAL.isFolderInsideCurriculum(ctx, req.getRows())) {
                throw new StatusException.ScoMove.FolderMoveNotAllowed();
            }
            
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Sco sco = new Sco(i.next());
                // The request row carries only what the caller sent. Icon, type, dates, folder and
                // account come from the stored row.
                Row scoRow = ctx.fetch(new Sco(sco.getId(Sco.ID)));

                // recordings
                if (Sco.ICON_ARCHIVE.equals(scoRow.getString(Sco.ICON))
                        || Sco.ICON_MP4_ARCHIVE
                                .equals(scoRow.getString(Sco.ICON))) {

                    // deny to move content/folder of recording in progress
                    if (!scoRow.isNull(Sco.DATE_END)
                            || Sco.TYPE_LINK.equals(scoRow.getString(Sco.TYPE))) {
                        // if recording is finished check if
                        // we need to prevent moving
                        Rows actions = BuilderDAL.getBuildActionList(ctx,
                                scoRow.getId(Sco.ID),
                                new Filter(req), 1);
                        if (actions != null && actions.rowCount() > 0) {
                            logger.warn("Deny moving of recording content...Recording file is not downloaded or download of file is scheduled : Sco "
                                    + sco.getId(Sco.ID));
                            throw new StatusException.Invalid.RecDwnldInProgress(
                                    Sco.ID, 0);
                        }
                        // remove public-access-permission acl
                        AclEntry entry = new AclEntry();
                        entry.set(AclEntry.ID, sco.getId(Sco.ID));
                        entry.set(AclEntry.PRINCIPAL_ID,
                                Principal.ID_PUBLIC);
                        entry.set(AclEntry.PERMISSION,
                                "remove");
                        // This public-principal entry is deleted before the course checks, the
                        // permission check on the sco and the illegal-parent check further down. A
                        // move rejected by any of those has still lost the entry.
                        ctx.delete(entry);
                    } else {
                        logger.warn("Deny moving of recording content...Recording is in progress: Sco "
                                + (sco.getId(Sco.ID)).toString());
                        throw new StatusException.Invalid.RecIsInProgress(
                                Sco.ID, 0);
                    }

                }

                if (Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
                    // When a course is moved, ensure ...
                    // ...its in an existing LP for DraftCURR,...
                    // ...and its in same LP(being Moved From) for LP Instance/LivePathCurriculum(Active
                    // Curriculum)
                    // in other cases, do not allow move
                    if (Sco.TYPE_CONTENT.equals(scoRow
                            .getString(Sco.TYPE))) {
                        // Moving a Draft Curr.
                        Rows currResourceFolders = TrainingDAL
                                .getResourceFolderByCourse(ctx,
                                        sco.getId(Sco.ID));
                        boolean isCourseInLearningPathofCurrAssociatedWithDestFolder = false;
                        Row destinationFolder = TrainingDAL
                                .getCurriculumAssoc(ctx,
                                        folder.getId(Sco.ID));
                        // When the destination has no curriculum association, a draft course may
                        // move anywhere. Otherwise the destination must be one of the course's
                        // resource folders.
                        if (null != destinationFolder) {
                            Iterator<Row> iter = currResourceFolders
                                    .iterator();
                            while (iter.hasNext()) {
                                Row currResourceFolder = iter.next();
                                if (folder.getString(Sco.ID).equals(
                                        currResourceFolder
                                                .getString(Sco.ID))) {
                                    isCourseInLearningPathofCurrAssociatedWithDestFolder = true;
                                }
                            }
                            if (!isCourseInLearningPathofCurrAssociatedWithDestFolder) {
                                throw new StatusException.Invalid.MovingCourseToCurrNotAllowed(
                                        Sco.ID, 4);
                            }
                        }

                    } else {
                        // Moving a Live Path cur. Do not allow to move to other curriculum
                        try {
                            Row destinationSco = TrainingDAL
                                    .fetchCurriculumBySco(ctx,
                                            folder.getId(Sco.ID));
                            Row itemSco = TrainingDAL.fetchCurriculumBySco(
                                    ctx, scoRow.getId(Sco.ID));
                            // The move is blocked only when both curricula are found and their
                            // database ids differ.
                            if (destinationSco != null
                                    && itemSco != null
                                    && itemSco.getId(Sco.ID)
                                            .getDatabaseId() != destinationSco
                                            .getId(Sco.ID)
                                            .getDatabaseId()) { // Not the same Curriculum. Do not allow move
                                throw new StatusException.Invalid.MovingLinkedCourseNotAllowed(
                                        Sco.ID, 4);
                            }

                        } catch (Exception ex) {
                            // Any failure inside the try ends up here, including a failed
                            // curriculum lookup. So a lookup error blocks the move the same way a
                            // different curriculum does.
                            throw new StatusException.Invalid.MovingLinkedCourseNotAllowed(
                                    Sco.ID, 4);
                        }
                    }
                }

                // Update the named-VC room assignment when a virtual classroom is moved.
                if (ScoLicenseTypeManager.isVirtualClassroom(scoRow, null)) {
                    // Only when the room actually changes folder
                    if (scoRow.getId(Sco.FOLDER_ID).getDatabaseId() != folder
                        .getId(Sco.ID).getDatabaseId()) {

                        Id roomOwnerId = ScoDAL.getMyScoOwnerPrincipalId(
                            ctx, scoRow.getId(Sco.ID),
                            scoRow.getId(Sco.ACCOUNT_ID));
                        boolean isNVC = false;
                        boolean isMyVC = false;

                        if (roomOwnerId != null) {
                            // My-vc means it has a owner.
                            isMyVC = true;
                            // Cross check to verify that room indeed belongs to Named-VC tier.
                            isNVC = PrincipalManager
                                .isPrincipalMemberOfGroupType(
                                    ctx,
                                    roomOwnerId,
                                    scoRow
                                        .getId(Sco.ACCOUNT_ID),
                                    Principal.TYPE_NAMED_VC_ADMINS);
                        }

                        Id folderPrincipalOwnerId = ScoDAL
                            .getMyScoOwnerPrincipalId(
                                ctx,
                                folder.getId(Sco.ID),
                                scoRow
                                    .getId(Sco.ACCOUNT_ID));
                        // For a room with no owner, an assignment is deleted when the destination
                        // folder has an owner. A missing assignment is ignored.
                        if (isMyVC == false) {
                            // If user tries to move from QR to shared-drive, revoke it's ACLs
                            try {

                                if (folderPrincipalOwnerId != null) {
                                    // Remove named-vc-permission acl
                                    NamedVCRoom room = new NamedVCRoom();
                                    room.set(NamedVCRoom.ID,
                                        scoRow.getId(Sco.ID));
                                    ctx.delete(room);

                                }
                            } catch (Exception ex) {
                                // We were trying to delete assignment
                                // which was not found, no need to take action
                            }

                        } else {
                            // If owner is trying to move VCR to QR, then assign these ACLs
                            if (isNVC
                                && folderPrincipalOwnerId == null) {
                                Row licenseSco = ScoDAL
                                    .getNamedVCLicenseSco(
                                        ctx,
                                        scoRow
                                            .getId(Sco.ACCOUNT_ID));
                                // Assign named-vc-permission acl
                                NamedVCRoom room = new NamedVCRoom();
                                room.set(NamedVCRoom.ID,
                                    scoRow.getId(Sco.ID));
                                room.set(NamedVCRoom.PRINCIPAL_ID,
                                    roomOwnerId);
                                room.set(NamedVCRoom.LICENSE_ID,
                                    licenseSco.getId(Sco.ID));
                                ctx.update(room);
                            }

                        }
                    }
                }

                // This check comes after the recording and room side effects above, so those have
                // already happened if it fails.
                ctx.checkPermissions(128L, sco);
                if (AclManager.isChildAcl(ctx, sco.getId(Sco.ID),
                        folder.getId(Sco.ID))) {
                    // This is raised when the ACL check reports the destination as a child of the
                    // sco being moved.
                    throw new StatusException.Invalid.IllegalParent(
                            Sco.ID, 4);
                }
                sco.set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID));
                ctx.update(sco);

                Acl acl = new Acl(sco.getId(Sco.ID));
                // The ACL parent must follow the new folder. Updating only the sco would leave the
                // ACL tree pointing at the old folder.
                acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
                ctx.update(acl);

                // This uses the stored row read before the move. Future sessions and events of a
                // moved seminar are disabled after the folder change.
                if (ScoLicenseTypeManager.isSeminar(ctx,
                        scoRow.getId(Sco.ID))
                        && scoRow.getString(Sco.TYPE).equals(
                                Sco.TYPE_MEETING)
                        && ScoLicenseTypeManager
                                .isIconSeminarType(scoRow
                                        .getString(Sco.ICON))) {
                    // we are here so we are moving the seminar, but seminar is still a qualified seminar
                    // we need to cancel all future events/sessions associated with this seminar
                    int cnt = ScoDAL
                            .disableFutureSeminarEventSessionsForSeminar(
                                    ctx, scoRow.getId(Sco.ID));
                    logger.debug("Deleted " + cnt
                            + " future seminar sessions and events for seminar "
                            + sco.getId(Sco.ID).getDatabaseId());

                }

            }
        }
    }

    /**
     * If the target itemID being/has-already disabled has a source
     * item, and the immediate parent folder of the passed in itemId is
     * also one that originates as a share from another source folder,
     * and the grandparent source item of the grandchild is of the same
     * type as the Source-Id item, mark this item as disabled as well
     * @param ctx the context
     * @param scoInfo the target item being disabled
     */
    private static void checkForSourceScoDeletion(Context ctx, Row scoInfo,
                                                  boolean preserveContentOnDisable) {

        // Every failure is logged and swallowed, so a broken source chain never stops the deletion
        // of the sco that triggered it.
        try {

            // The cascade happens only when every link holds. The item's folder is a curriculum
            // and its source is content. The source's folder is a folder whose SOURCE_ID is the
            // item's folder. The source's own source is also content.
            if (!scoInfo.contains(Sco.FOLDER_ID)) {
                return;
            }
            if (!scoInfo.contains(Sco.SOURCE_ID)) {
                return;
            }

            Row folder = ctx.fetch(new Sco(scoInfo
                                                   .getId(Sco.FOLDER_ID)));

            if (!folder.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM)) {
                return;
            }

            Row sourceSco = ctx.fetch(new Sco(scoInfo
                                                     .getId(Sco.SOURCE_ID)));
            if (!sourceSco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT)) {
                return;
            }

            Row sourceFolder = ctx.fetch(new Sco(sourceSco
                                                         .getId(Sco.FOLDER_ID)));
            if (!sourceFolder.getString(Sco.TYPE).equals(
                    Sco.TYPE_FOLDER)) {
                return;
            }

            if (sourceFolder.getId(Sco.SOURCE_ID)
                    .getDatabaseId() != folder.getId(Sco.ID)
                    .getDatabaseId()) {
                return;
            }

            Row grandsourceSco = ctx.fetch(new Sco(sourceSco
                                                           .getId(Sco.SOURCE_ID)));
            if (!grandsourceSco.getString(Sco.TYPE).equals(
                    Sco.TYPE_CONTENT)) {
                return;
            }

            // Perform the source SCO deletion
            performScoDeletion(ctx, new Sco(sourceSco.getId(Sco.ID)),
                               sourceSco, preserveContentOnDisable);

        } catch (Exception e) {
            logger.warn(
                    "In ScoManager class, checkForSourceScoDeletion method: Something went wrong while determening if source Sco should be deleted!",
                    e);
        }

    }

    /**
     * Contains the bulk of the Sco deletion logic.
     */
    private static void performScoDeletion(Context ctx, Sco sco,
                                           Row scoInfo, boolean preserveContentOnDisable)
        throws Exception {
        // The source cascade runs before this sco is disabled. The two methods call each other,
        // each call stepping one level further along the SOURCE_ID chain, until a check in the
        // cascade returns.
        checkForSourceScoDeletion(ctx, scoInfo, preserveContentOnDisable);
        // Storage is read while the sco is still intact, because deletePhysicalSco needs it
        // afterwards. When content is preserved nothing is freed, so 0 is passed and no read
        // happens.
        long currentScoUserStorage = preserveContentOnDisable ? 0 : ACLDAL
                .getScoUserStorageKb(ctx,
                                     sco.getId(Sco.ID)); // Current Sco User Storage to update COU storage Qt.
        sco.set(Sco.DISABLED, true);
        ctx.update(sco);

        // With content preserved, only the DISABLED flag and the source cascade take effect.
        // Shortcuts, telephony tokens, the passcode init vector, the events quota and recording
        // backups all stay.
        if (preserveContentOnDisable) {
            return; // no teardown to do.
        }
        // Cleanup TC shortcut info
        cleanupTCShortcutInfo(ctx, sco.getId(Sco.ID));
        deletePhysicalSco(ctx, scoInfo, currentScoUserStorage);

        // Cleanup shortcuts
        ScoDAL.deleteShortcuts(ctx, sco);

        // Remove telephony tokens of meetings
        if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
            ScoDAL.deleteTelephonyTokens(ctx, sco);
        }

        if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE)) ||
                Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE))) {
            // remove initialization vector used for encrypting passcode
            AclField initVectorField = new AclField(sco,
                                                    FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
            ctx.delete(initVectorField);
        }

        releaseNumberOfEventsQuotaIfNeeded(ctx, scoInfo);

        // For a recording, delete backup set associated with this recording
        if (Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON))) {
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
            String recordingBackupPath = ConfigProperty.contentRecBackupsPath
                    + File.separator + accountId.getDatabaseId()
                    + File.separator + sco.getDatabaseId();
            File recordingBackupFolder = new File(recordingBackupPath);
            if (recordingBackupFolder.exists()) {
                ShellUtil.delete(new File(recordingBackupPath));
            }

            // This runs whether or not the local folder existed.
            BackupManagerFactory.getBackupManager()
                    .deleteBackup(ctx, recordingBackupFolder, false);

        }

        // notify CAS when a recording is deleted and WebRTC features are enabled
        if (ConfigProperty.enableWebRTCFeatures
                && Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON))) {
            handleWebRTCRecordingDelete(ctx, sco, scoInfo);
        }
    }

    private static void releaseNumberOfEventsQuotaIfNeeded(Context ctx, Row scoInfo) throws Exception {
        if (!shouldAffectEventsQuota(ctx, scoInfo)) return;

        Date beginDate = scoInfo.getDate(Sco.DATE_BEGIN);

        // Events that have already begun keep their quota; only events beginning now or later give
        // one back.
        if (beginDate.before(new Date())) return;

        Row sourceSco = fetchSourceScoIfExists(ctx, scoInfo);
        Id licenseId = getSeminarParentLicense(ctx, sourceSco);

        // The quota is released by adding -1 to the number-of-events quota of the seminar's parent
        // license.
        ACLDAL.incrementQuota(ctx, licenseId, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA, -1L);
    }

    private static boolean shouldAffectEventsQuota(Context ctx, Row scoInfo) throws Exception {
        // Only accounts on SKU_2025 are affected. A seminar session always counts. An event counts
        // only when the account is not excluded by isMarketoAccount and its non-empty source is a
        // seminar.
        if (!Sku.SKU_2025.equals(ctx.skuManager().getAccountSku(scoInfo.getId(Account.ID)))) return false;

        String type = scoInfo.getString(Sco.TYPE);
        if (Sco.TYPE_SEMINAR_SESSION.equals(type)) return true;
        if (!Sco.TYPE_EVENT.equals(type)) return false;
        if (AccountManager.isMarketoAccount(ctx, scoInfo.getId(Sco.ACCOUNT_ID))) return false;

        if (scoInfo.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoInfo.getString(Sco.SOURCE_ID))) {
            return ScoLicenseTypeManager.isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID));
        }

        return false;
    }

    private static Row fetchSourceScoIfExists(Context ctx, Row scoInfo) throws Exception {
        // This returns null when SOURCE_ID is absent or empty.
        if (scoInfo.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoInfo.getString(Sco.SOURCE_ID))) {
            return ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
        } else {
            return null;
        }
    }

    /**
    * Check to see if recording assets are pending
    * for a current recording sco. Basically, when a sco is
    * in recording mode, its output path is pointed to the input path.
    * @param ctx the context
    * @param scoId recording sco id.
    * @return true if recording output assets are yet to be set, or the check failed.
    */
    public static boolean isRecordingOutputPending(Context ctx, Id scoId) {
        try {
            Asset assetOutput = DataManager.getAsset(ctx, scoId,
                                                     ScoAsset.TYPE_OUTPUT);
            Asset assetInput = DataManager.getAsset(ctx, scoId,
                                                    ScoAsset.TYPE_INPUT);
            String outputPath = assetOutput
                    .getString(Asset.PHYSICAL_PATH);
            String inputPath = assetInput.getString(Asset.PHYSICAL_PATH);

            if (!outputPath.equals(inputPath)) {
                return false;

            }

            logger.info(
                    "Recording output assets are still pending for sco-id: "
                            + scoId.getDatabaseId());
            return true;
        } catch (Exception ex) {
            logger.info(
                    "Unable to check recording output status. Exception: "
                            + ex.getMessage());
        }
        // This is reached only through the catch, so a failed check is reported as pending.
        return true;

    }

    /**
    * Check to see if there any running action is present
    * for a current recording sco
    * @param ctx the context
    * @param scoId recording sco id.
    */
    public static boolean isRecordingScoInProgress(Context ctx, Id scoId)
        throws Exception {

        final String STATUS_QUERY = "SELECT * FROM PPS_SCOS "
                + "LEFT JOIN PPS_ACTIONS ON PPS_ACTIONS.TARGET_ACL_ID = PPS_SCOS.SCO_ID "
                + "WHERE PPS_SCOS.SCO_ID = ? "
                + "AND ((PPS_SCOS.DATE_END IS NULL) OR (PPS_ACTIONS.STATUS = 'N' OR PPS_ACTIONS.STATUS = 'I'))";
        /*
                        - PPS_SCOS.DATE_END IS NULL : when a recording is in progress, it's date end is set to NULL
                        - PPS_ACTIONS.STATUS = 'N' : a buildAction on batch server which is scheduled as 'N' - new
                        - PPS_ACTIONS.STATUS = 'I' : a buildAction on batch server which is currently being worked upon as 'I' - in-progress
                    */
        Statement statusPs = ctx.prepareStatement(STATUS_QUERY, false);
        // Because of the LEFT JOIN, a sco with a null DATE_END matches even with no actions. A
        // finished recording matches only through a new or in-progress action. One row comes back
        // per matching action, so only "more than zero" is meaningful.
        statusPs.setId(1, scoId);
        int rowCount = statusPs.getRows().rowCount();
        if (rowCount > 0) {
            logger.info(
                    "recording is under progress action row status in-progress sco-id:"
                            + scoId.getDatabaseId());
        }

        return rowCount > 0;
    }

    private static void handleWebRTCRecordingDelete(Context ctx, Sco sco,
                                                    Row scoInfo) {

        // Self-contained: errors are logged and never propagated to the caller.
        try {

            //Confirm it's CAS active recording and not just webrtc content
            boolean isCASDeliveredSco = CASActionHandler.isCASDeliveredSco(ctx, sco);
            // send a recordingDeleted event to /CAS
            if (isCASDeliveredSco) {
                Long principalId;
                try {
                    // Without a logged-in user the event is still sent, with a null principal.
                    principalId = ctx.getUser().getDatabaseId();
                } catch (StatusException.NoAccess.NoLogin ex) {
                    principalId = null;
                }
                Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
                CASEventQueue.sendCASDeliveredRecordingDeleteEvent(accountId.getDatabaseId(), sco.getDatabaseId(), principalId);
            }


        } catch (Exception ex) {
            logger.error("Skipping CASEventQueue.sendCASDeliveredRecordingDeleteEvent(), due to an error!", ex);
        }
    }

    /**
     * Iterates through and deletes all sco's children
     * Replicator support: iterates up to 100 times - hope that should be enough
     */
    public static void deleteScoChildren(Context ctx, Id parent,
                                         boolean preserveContentOnDisable) throws Exception {
        // Children are fetched again on every pass, up to 100 passes. The loop stops early when a
        // pass finds none. If children remain after 100 passes, the method returns without error.
        for (int j = 0; j < 100; j++) {
            Rows children = ScoDAL.getScoChildren(ctx, parent, false);
            if (children.rowCount() == 0)
                break;

            Iterator<Row> i = children.iterator();
            while (i.hasNext()) {
                Row sco = i.next();
                Sco deleteMe = new Sco(sco.getId(Sco.ID));

                // Recordings and transcripts get the meeting's name before the meeting is
                // disabled.
                if (Sco.TYPE_MEETING
                        .equals(sco.getString(Sco.TYPE))) {
                    // update all the recordings and transcripts
                    // refering to current sco as the
                    // source sco of this disabled sco
                    updateRecordingsAndTranscripts(ctx, sco);
                }

                // Let's go down from the lowest level of hierarchy
                // and disable leaves-nodes first
                deleteScoChildren(ctx, deleteMe,
                                  preserveContentOnDisable);

                // This runs after the recursive call, so the children of each child are deleted
                // before the child itself.
                performScoDeletion(ctx, deleteMe, sco,
                                   preserveContentOnDisable);
            }
        }
    }

    @SuppressWarnings("unused")
    private static Rows preserveEventsFromSeminar(Rows children)
        throws Exception {
        List<Row> filteredRows = new ArrayList<Row>();
        Iterator<Row> iter = children.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            if (!Sco.TYPE_EVENT.equals(row.getString(Sco.TYPE))){
                filteredRows.add(row);
            }
        }
        return Rows.getRows(filteredRows);
    }

    /**
     * Sets the source sco name field of every recording and transcript
     * referring to the given sco to that sco's name.
     */
    private static void updateRecordingsAndTranscripts(Context ctx,
                                                       Row scoInfo) throws Exception {

        // get all the recordings and transcripts refering to
        // current sco as the source sco
        Rows targetScos = ScoDAL.getRecordingsAndTranscripts(ctx,
                                                             scoInfo.getId(Sco.ID),
                                                             scoInfo.getId(Sco.ACCOUNT_ID));

        Iterator<Row> targetScoIterator = targetScos.iterator();
        while (targetScoIterator.hasNext()) {
            Row targetSco = targetScoIterator.next();

            // this row contains the recording's acl_id and pps_field's value information
            AclField targetScoSourceScoNameField = new AclField();
            targetScoSourceScoNameField.set(AclField.FIELD_ID,
                                            FieldName.AF_SOURCE_SCO_NAME);
            targetScoSourceScoNameField.set(AclField.ID,
                                            targetSco.getId(Sco.ID));

            // and from the target scoInfo row we have PPS_FIELDS.VALUE field's new value (source_sco's name)
            targetScoSourceScoNameField.set(AclField.VALUE,
                                            scoInfo.getString(Sco.NAME));
            ctx.update(targetScoSourceScoNameField);

        }

    }

    /**
     * Iterates through and purges all sco's deleted children
     * Replicator support: iterates up to 100 times - hope that should be enough
     */
    public static void purgeScoChildren(Context ctx, Id parent)
        throws Exception {
        for (int j = 0; j < 100; j++) {
            Rows children = ScoDAL
                    .getScoChildren(ctx, parent, true /* deleted */);
            if (children.rowCount() == 0)
                break;
            Iterator<Row> i = children.iterator();
            while (i.hasNext()) {
                Row sco = i.next();

                // Elapsed time is logged in whole seconds by integer division; 1999 ms shows as 1
                // sec.
                long startTime = System.currentTimeMillis();

                // Recurse into directory
                purgeScoChildren(ctx, sco.getId(Sco.ID));

                // Purge assets of current sco
                purgeScoAssets(ctx, sco.getId(Sco.ID));
                ScoDAL.purgeSco(ctx, sco.getId(Sco.ID));
                // Remove Acl entries
                AclManager.purgeAcl(ctx, sco.getId(Sco.ID));

                logger.info("Purge Sco "
                        + sco.getString(Sco.ID)
                        + " has been purged ["
                        + (System.currentTimeMillis() - startTime) / 1000
                        + " sec]");
            }
        }
    }

    private static void purgeScoAssets(Context ctx, Id sco) throws Exception {
        // Get physical assets (recording assets or file assets)
        Rows assets = ScoDAL.getPhysicalAssets(ctx, sco, true);
        Iterator<Row> i = assets.iterator();
        while (i.hasNext()) {
            Row asset = i.next();
            // Check if somebody else refers to that asset as well
            // e.g. when content is copied between accounts
            boolean hasRef = ScoDAL.hasReference(ctx, sco,
                                                 asset.getId(Asset.ID), null);
            // An asset that something else still refers to is left in place.
            if (!hasRef) {
                ScoDAL.purgeScoAsset(ctx, asset.getId(Asset.ID));
            }
        }
    }

}

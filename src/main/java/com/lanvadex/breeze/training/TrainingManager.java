/*
 * Registers and implements the server actions for training features: reading which training
 * features are disabled for an account, self-enrolling into a course or curriculum, storing
 * training catalog settings, placing and syncing catalog shortcuts, checking items for course
 * conversion, and manually overriding a user's transcript. Each private handler reads its input
 * from an ActionRequest, checks permissions and fetches or updates rows through the Context, and
 * adds result rows to the ActionResponse. Some handlers start other actions through ctx.dispatch,
 * namely sco-update and sco-delete. The self-enrollment settings are stored as string true or
 * false ACL fields by the settings handler, and both self-enroll handlers read them back. The
 * static helpers at the top only pass through to DAL, and the only shared state is the logger and
 * the DEBUG flag.
 */
package com.lanvadex.breeze.training;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TrainingManager extends ActionDispatcher {

    private static final Logger logger = Logger.getLogger(TrainingManager.class);
    /**
     * Read once when the class loads, so changing the config property afterwards does not affect
     * this class; it only gates the debug logging in the transcript update.
     */
    private static final boolean DEBUG = ConfigProperty.debugLogTraining; 

    // register the action handlers
    static {
        // Each handler is instantiated once at class load and the instance is not stored here; the
        // handler classes are private, so these constructions are the only place they are created.
        new TrainingFeatureInfo();
        new SelfEnroll();
        new SelfEnrollInfo();
        new TrainingCatalogUrlUpdate();
        new TrainingCatalogShortcutInfo();
        new TrainingCatalogSettingsUpdate();
        new TrainingCatalogShortcutInfoUpdate();
        new TrainingCatalogSelectListingLocation();
        new CheckCourseConversion();
        new UserTranscriptUpdate();
        new ResourceFolderUpdate();
    }

    /** Type code of the account's training-manager group: the training pro-pack users on 2023 SKUs, else the course admins. */
    public static long getTrainingManagerGroupType(Context ctx) throws Exception {
        // The SKU check picks the pro-pack constant on 2023 SKU accounts and the course-admin
        // constant otherwise, and Principal.ENUM_TYPE turns the chosen constant into its numeric
        // type code.
        return Principal.ENUM_TYPE.getEnumValue(ctx.skuManager().isSku23()
                ? Principal.TYPE_TRAINING_PRO_PACK_USERS : Principal.TYPE_COURSE_ADMINS);
    }

    /**
     * These three helpers pass straight through to DAL so that code outside this class can reach
     * the lookups; none of them makes its own permission check or changes its arguments.
     */
    public static Row fetchLastTranscript(Context ctx, Id user, Id sco, 
            boolean includeReviewTranscripts) throws Exception {
        return DAL.fetchLastTranscript(ctx, user, sco, includeReviewTranscripts);
    }

    public static Row fetchCurriculumBySco(Context ctx, Id sco) throws Exception {
        return DAL.fetchCurriculumBySco(ctx, sco);
    }

    public static Row fetchVirtualClassroomBySco(Context ctx, Id sco) throws Exception {
        return DAL.fetchVirtualClassroomBySco(ctx, sco);
    }

    /*
     * training-feature-info
     */
    private static class TrainingFeatureInfo extends ActionHandler {

        public String getName() { return "training-feature-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "ACCOUNT"; } 

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            // An account id in the request takes precedence over the caller's own account.
            Id accountId = req.contains(Account.ID) ?
                req.getId(Account.ID) : ctx.getAccount();

            // get whether various training features are enabled/disabled
            Statement ps = ctx.prepareStatement(
                    "SELECT * FROM PPS_ACCOUNT_FEATURES " +
                    "WHERE ACCOUNT_ID = ? AND FEATURE_ID IN (?, ?, ?)"
            );
            ps.setId(1, accountId);
            ps.setLong(2, AccountFeature.FEATURE_TRAINING_CATALOG);
            ps.setLong(3, AccountFeature.FEATURE_TRAINING_OPENENROLL);
            ps.setLong(4, AccountFeature.FEATURE_TRAINING_SELFENROLL);

            // output
            resp.add("disabled-features", "feature", ps.getRows());
        }
    }

    /*
     * self-enroll
     */
    private static class SelfEnroll extends ActionHandler {

        public String getName() { return "self-enroll"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "EVENT"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            // Set only in the catch block so the finally block can choose between failing and
            // committing the transaction; a normal return, including the early return for a denied
            // user, commits.
            boolean error = false;
            try {
                ctx.beginTrans();
                // get sco, finding source sco if provided id was shortcut
                Sco scoId = new Sco(req);
                Row sco = ctx.fetch(scoId);
                // load source content item if necessary
                Sco s = new Sco(ctx, sco);
                if (s.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
                    Sco sourceScoId = new Sco(s.getId(Sco.SOURCE_ID));
                    Row sourceSco = ctx.fetch(sourceScoId);
                    s = new Sco(ctx, sourceSco);
                }

                // check if the sco has self-enrollment
                String selfEnrollEnabled = null;
                // A missing field raises StatusException, which is swallowed so that a missing
                // field is treated like false and ends in NoAccess.
                try {
                    selfEnrollEnabled = s.getString(FieldName.AF_SELF_ENROLL_ENABLED);
                } catch (StatusException se) {}
                // if not then we're done
                if (selfEnrollEnabled == null || selfEnrollEnabled.equals("false")) {
                    throw new StatusException.NoAccess();
                }

                // fetch principal info to see display name
                Principal principalId = new Principal(ctx.getUser());
                Row principalInfo = ctx.fetch(principalId);

                String requiresApproval = null;
                String sendNotification = null;

                // if open enrollment is disabled, force approval to true
                Id accountId = sco.getId(Sco.ACCOUNT_ID);
                // The account comes from the row fetched by the request id, which for a shortcut
                // is the shortcut's row, not the source's; with open enrollment disabled the
                // item's own approval setting is never read.
                if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
                    requiresApproval = "true";
                } else {
                    try {
                        requiresApproval = s.getString(FieldName.AF_REQ_REGISTRATION_APPROVAL);
                    } catch (StatusException se) {}
                }
                try {
                    sendNotification = s.getString(FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
                } catch (StatusException se) {}

                // Keyed by the source item and the current user, so the fetch finds any existing
                // entry for this pair.
                AclEntry myPermissions = new AclEntry();
                myPermissions.set(AclEntry.ID, s.getId(Sco.ID));
                myPermissions.set(AclEntry.PRINCIPAL_ID, ctx.getUser());

                // stop without changes if the user has been denied
                Row currentPerm = null;
                // NoData means the user has no entry yet and leaves currentPerm null. An existing
                // entry other than denied, such as pending or view, falls through without writing
                // anything or sending e-mail, so a repeated request changes nothing.
                try {
                    currentPerm = ctx.fetch(myPermissions);
                    if (AclEntry.DENIED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        return;
                    }
                } catch (StatusException.NoData nd) {}

                // create new permissions if none
                if (currentPerm == null) {
                    // give a permission to user
                    AclEntry newPerms = new AclEntry(s.getId(Sco.ID), ctx.getUser());

                    // Only the exact string true requests approval; null, false or any other value
                    // grants view at once. When open enrollment is disabled the value was forced
                    // to true above, so the new entry is always pending.
                    if (requiresApproval != null && requiresApproval.equals("true")) {
                        newPerms.set(AclEntry.PERMISSION, AclEntry.PENDING);
                    } else {
                        newPerms.set(AclEntry.PERMISSION, AclEntry.VIEW);
                    }
                    ctx.update(newPerms);
                    // clear the permission cache
                    ctx.clearPermissionCache();

                    // send email to the sco owner if desired
                    if (sendNotification != null && sendNotification.equals("true")) {
                        // The notification goes to the owner of the source item, naming the
                        // enrolling user from the principal row fetched earlier and the item's
                        // name.
                        Account account = new Account(s.getId(Sco.ACCOUNT_ID));
                        Row accountInfo = ctx.fetch(account);
                        Map details = new HashMap();
                        details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.TEMPLATE_ENROLLMENT_REQUESTED);
                        details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx, s.getId(Sco.ID)));
                        details.put(FieldName.AF_AD_USER_FULL_NAME, principalInfo.getString(Principal.NAME));
                        details.put(FieldName.AF_AD_DOCUMENT_NAME, s.getString(Sco.NAME));
                        // link to manage enrollment page
                        String manageEnrolleesUrl = "http://" + accountInfo.getString(Account.DOMAIN_NAME) +
                            "/admin/course/" + 
                            (s.getString(Sco.ICON).equals(Sco.ICON_COURSE) ? "sco" : s.getString(Sco.ICON)) +
                            "/manage/edit?sco-id=" + s.getString(Sco.ID) +
                            (s.getString(Sco.ICON).equals(Sco.ICON_CURRICULUM) ?
                             "&curriculum-id=" + s.getString(Sco.ID) : "");
                        // The link path uses sco for a course icon and the icon value itself for
                        // any other icon. Only a curriculum also gets curriculum-id, equal to its
                        // own id; for example a curriculum with id 42 ends in
                        // sco-id=42&curriculum-id=42.
                        details.put(FieldName.AF_AD_MANAGE_ENROLLEES_URL, manageEnrolleesUrl);
                        // Called before the finally block commits, so the e-mail is started while
                        // the new ACL entry is still uncommitted.
                        BatchManager.sendEMail(ctx, null, ctx.getUser(), details, null, null);
                    }
                }
            } catch (Exception e) {
                // The exception is flagged and then rethrown, so the caller still receives the
                // original exception after the transaction is failed.
                error = true;
                throw e;
            } finally {
                if (error) {
                    ctx.failTrans();
                } else {
                    ctx.commitTrans();
                }
            }
        }
    }

    /*
     * self-enroll-info
     */
    private static class SelfEnrollInfo extends ActionHandler {

        public String getName() { return "self-enroll-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            // check if the sco has self-enrollment
            Sco scoId = new Sco(req);
            Row sco = ctx.fetch(scoId);
            Sco s = new Sco(ctx, sco);
            String selfEnrollEnabled = null;
            try {
                selfEnrollEnabled = s.getString(FieldName.AF_SELF_ENROLL_ENABLED);
            } catch (StatusException se) {}
            // if not then we're done
            if (selfEnrollEnabled == null || selfEnrollEnabled.equals("false")) {
                throw new StatusException.NoAccess();
            }

            // If open enrollment feature is turned off, then request approval should always be true
            String requiresApproval = null;

            Id accountId = sco.getId(Sco.ACCOUNT_ID);
            if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
                requiresApproval = "true";
            } else {
                // A missing approval field is reported as false here, while self-enroll keeps
                // null; both lead to no approval. With open enrollment disabled the answer is true
                // whatever the item stores.
                try {
                    requiresApproval = s.getString(FieldName.AF_REQ_REGISTRATION_APPROVAL);
                } catch (StatusException se) {
                    requiresApproval = "false";
                }
            }

            // Built as a fresh row, so only the url, the approval flag and, when the account has
            // it, login-same-as-email are returned.
            Row selfEnfollInfo = Row.emptyRow();
            selfEnfollInfo.set(Sco.URL, s.getString(Sco.URL));
            selfEnfollInfo.set(FieldName.AF_REQ_REGISTRATION_APPROVAL, requiresApproval);
            // add account-level field for looking if login same as email
            Account accountId2 = new Account(s.getId(Sco.ACCOUNT_ID));
            Row account = ctx.fetch(accountId2);
            Account accountInfo = new Account(ctx, account);
            if(accountInfo.contains(FieldName.AF_LOGIN_SAME_AS_EMAIL))
                selfEnfollInfo.set(FieldName.AF_LOGIN_SAME_AS_EMAIL, accountInfo.getString(FieldName.AF_LOGIN_SAME_AS_EMAIL));
            resp.add("self-enroll-info", selfEnfollInfo);
            // Shortcut details are added only when the item stores a shortcut id and DAL finds the
            // shortcut. NoData leaves only self-enroll-info, which was already added above.
            if (s.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {
                try {
                    Row shortcutScoInfo = DAL.getTrainingCatalogShortcutBySourceSco(ctx, s.getId(Sco.ID));
                    resp.add("training-catalog-shortcut-sco", shortcutScoInfo);
                    Sco shortcutFolder = new Sco();
                    // The folder is fetched by the shortcut row's folder id and is returned under
                    // training-catalog-shortcut-folder.
                    shortcutFolder.set(Sco.ID, shortcutScoInfo.getString(Sco.FOLDER_ID));
                    resp.add("training-catalog-shortcut-folder", ctx.fetch(shortcutFolder));
                } catch (StatusException.NoData nd) {} 
            } 
        }
    }

    /*
     * training-catalog-url-update
     */
    private static class TrainingCatalogUrlUpdate extends ActionHandler {

        public String getName() { return "training-catalog-url-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            Sco catalog = new Sco(req);
            // verify that the user has permission for the catalog
            // or else toss
            ctx.checkPermissions(Context.Perm.MODIFY, catalog);

            try {
                // if there is no training catalog for this sco, 
                // then silently bail out
                Tree trainingCatalog = new Tree();
                trainingCatalog.set(Tree.TYPE, Tree.TYPE_TRAINING_CATALOG);
                trainingCatalog.set(Tree.ID, catalog.getId(Sco.ID));
                // The fetched row is not used; only whether the fetch throws NoData matters, and
                // that is caught below so the action ends without change.
                ctx.fetch(trainingCatalog);
                // The URL is validated only after the catalog is found, so a bad URL on a sco
                // without a catalog is not reported.
                String url = Sco.validateUrlFragment(req.getString(Sco.URL));
                // update database
                DAL.updateTrainingCatalogUrl(ctx, catalog, url);
            } catch (StatusException.NoData e) {}
        }
    }

    /*
     * resource-folder-update: after sco-update of a curriculum (curriculum-id), its resource folder (the
     * folder whose source is the curriculum, which sco-update does not rename by itself) takes the
     * curriculum's name; a curriculum without one has nothing to update.
     */
    private static class ResourceFolderUpdate extends ActionHandler {

        public String getName() { return "resource-folder-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            Id curriculum = req.getId("curriculum-id");
            try {
                // NoData from the DAL lookup, when the curriculum has no resource folder, or from
                // fetching the curriculum ends the action with nothing written.
                Row folder = DAL.getCurriculumResourceFolder(ctx, curriculum);
                String name = ctx.fetch(new Sco(curriculum)).getString(Sco.NAME);
                // A write happens only when the names differ, so calling this again after a rename
                // does nothing.
                if (!name.equals(folder.getString(Sco.NAME))) {
                    Sco renamed = new Sco(folder.getId(Sco.ID));
                    renamed.set(Sco.NAME, name);
                    ctx.update(renamed);
                }
            } catch (StatusException.NoData e) {}
        }
    }

    /*
     * training-catalog-shortcut-info
     */
    private static class TrainingCatalogShortcutInfo extends ActionHandler {

        public String getName() { return "training-catalog-shortcut-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            Sco sco = new Sco(req.getId(Sco.ID));
            // verify that the user has permission for the sco
            // or else toss
            ctx.checkPermissions(Context.Perm.VIEW, sco);
            // Fetched after the VIEW check; for any type other than shortcut the response stays
            // empty.
            Row scoInfo = ctx.fetch(sco);

            // only shortcuts report the enrollment status of their source
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
                Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
                // The status is looked up for the current user on the source item, not on the
                // shortcut, and is returned as the id of a permission row.
                String enrollmentStatus = DAL.getEnrollmentStatus(ctx, 
                        sourceSco, ctx.getUser());
                resp.add("permission", Row.emptyRow()
                        .set(Permission.ID, enrollmentStatus));
            }
        }
    }

    /*
     * training-catalog-settings-update
     */
    private static class TrainingCatalogSettingsUpdate extends ActionHandler {

        public String getName() { return "training-catalog-settings-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            Sco trainingSco = new Sco(req);
            // verify that the user has permission for the catalog
            // or else toss
            ctx.checkPermissions(Context.Perm.MODIFY, trainingSco);

            // The stored fields are used to see whether a shortcut id already exists.
            Sco trainingScoInfo = new Sco(ctx, ctx.fetch(trainingSco));

            // if allow-self-enrollment is true, then shortcut-sco-id
            // must either be supplied or already exist.
            Boolean allowSelfEnrollment =
                (req.contains(FieldName.AF_SELF_ENROLL_ENABLED) &&
                 req.getBoolean(FieldName.AF_SELF_ENROLL_ENABLED));

            // If open enrollment is disabled, enrollment approval is always forced to true
            Boolean enrollmentRequiresApproval = false;

            // All three values start as false, so turning self-enrollment off, or leaving its
            // field out of the request, stores false for approval and notification too.
            Boolean notifyTrainingManager = false;

            if (allowSelfEnrollment) {
                // shortcut-sco-id must be supplied or set already.
                if (!trainingSco.contains(FieldName.AF_TC_SHORTCUT_SCO_ID) && 
                        !trainingScoInfo.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {
                   // Missing is raised only when neither the request nor the stored fields hold a
                   // shortcut id.
                   throw new StatusException.Invalid.Missing(FieldName.AF_TC_SHORTCUT_SCO_ID, 4);
                }

                // if open enrollment is not enabled, then require approval
                // if it is enabled, check the request variable
                Id accountId = req.contains(Account.ID) ?
                    req.getId(Account.ID) : ctx.getAccount();
                // Example: with open enrollment disabled, approval false in the request fails with
                // Format, while approval true or no approval field stores true; with open
                // enrollment enabled the request value is stored as given.
                if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_TRAINING_OPENENROLL)) {
                    enrollmentRequiresApproval = req.getBoolean(FieldName.AF_REQ_REGISTRATION_APPROVAL);
                } else {
                    if (req.contains(FieldName.AF_REQ_REGISTRATION_APPROVAL) &&
                        !req.getBoolean(FieldName.AF_REQ_REGISTRATION_APPROVAL)) {
                        throw new StatusException.Invalid.Format(FieldName.AF_REQ_REGISTRATION_APPROVAL, 6);
                    }
                    enrollmentRequiresApproval = true;
                }
                        
                // The notification flag is read from the request only when self-enrollment is on.
                notifyTrainingManager = req.getBoolean(FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
            } else {
                // delete previous shortcut if it might exist
                try {
                    // Turning self-enrollment off removes any existing shortcut through the
                    // sco-delete action, using a fresh request that holds only its id, and then
                    // deletes the shortcut-id field from this item.
                    if (trainingScoInfo.contains(FieldName.AF_TC_SHORTCUT_SCO_ID)) {
                        Id shortcutId = trainingScoInfo.getId(FieldName.AF_TC_SHORTCUT_SCO_ID);
                        // delete shortcut
                        ActionRequest req2 = 
                            new ActionRequest(new HashMap(), ctx);
                        ActionResponse resp2 = new ActionResponse();
                        req2.set(Sco.ID, shortcutId);
                        ctx.dispatch("sco-delete",req2,resp2);
                        
                        AclField shortcutField = new AclField();
                        shortcutField.set(AclField.ID, trainingSco);
                        shortcutField.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
                        // remove af_tc_shortcut_sco_id
                        ctx.delete(shortcutField);
                    }
                } catch (StatusException.NoData e) {
                    // trainingScoInfo does not contain the field.
                }
            }
            // delete whatever fields might be set
            AclField afAllowSelfEnrollment = new AclField();
            // All three fields are deleted and then written again instead of being updated in
            // place, so each is rewritten with the computed value even if it did not exist before.
            afAllowSelfEnrollment.set(AclField.ID, trainingSco);
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
            ctx.delete(afAllowSelfEnrollment);
            AclField afEnrollmentRequiresApproval = new AclField();
            afEnrollmentRequiresApproval.set(AclField.ID, trainingSco);
            afEnrollmentRequiresApproval.set(AclField.FIELD_ID, FieldName.AF_REQ_REGISTRATION_APPROVAL);
            ctx.delete(afEnrollmentRequiresApproval);
            AclField afNotifyTrainingManager = new AclField();
            afNotifyTrainingManager.set(AclField.ID, trainingSco);
            afNotifyTrainingManager.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
            ctx.delete(afNotifyTrainingManager);

            // add the new values back according to logic
            afAllowSelfEnrollment = new AclField();
            afAllowSelfEnrollment.set(AclField.ID, trainingSco);
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
            // Boolean.toString gives the strings true or false, which the self-enroll handlers
            // compare against.
            afAllowSelfEnrollment.set(AclField.VALUE, allowSelfEnrollment.toString());
            ctx.update(afAllowSelfEnrollment);

            afEnrollmentRequiresApproval = new AclField();
            afEnrollmentRequiresApproval.set(AclField.ID, trainingSco);
            afEnrollmentRequiresApproval.set(AclField.FIELD_ID, FieldName.AF_REQ_REGISTRATION_APPROVAL);
            afEnrollmentRequiresApproval.set(AclField.VALUE, enrollmentRequiresApproval.toString());
            ctx.update(afEnrollmentRequiresApproval);

            afNotifyTrainingManager = new AclField();
            afNotifyTrainingManager.set(AclField.ID, trainingSco);
            afNotifyTrainingManager.set(AclField.FIELD_ID, FieldName.AF_REGISTRATION_EMAIL_NOTIFY);
            afNotifyTrainingManager.set(AclField.VALUE, notifyTrainingManager.toString());
            ctx.update(afNotifyTrainingManager);
        }
    }

    /*
     * training-catalog-shortcut-info-update
     */
    private static class TrainingCatalogShortcutInfoUpdate extends ActionHandler {

        public String getName() { return "training-catalog-shortcut-info-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id sourceScoId = req.getId(Sco.ID);
            // The MODIFY check is made on the source item; the shortcut itself is not checked.
            ctx.checkPermissions(Context.Perm.MODIFY, sourceScoId);
            try {
                // Fetched before the DAL update so that its id is known when the ACL fields are
                // copied. NoData, when the source has no catalog shortcut, skips the update and
                // the copy.
                Row shortcutSco = DAL.getTrainingCatalogShortcutBySourceSco(ctx, sourceScoId);
                DAL.updateTrainingCatalogShortcutBySourceSco(ctx, sourceScoId);
                // copy the source's acl fields to the shortcut
                AclManager.copyAclFields (ctx, sourceScoId, shortcutSco.getId(Sco.ID));
            } catch (StatusException.NoData e) {
                // Do nothing.
            }
        }
    }

    /*
     * training-catalog-select-listing-location
     */
    private static class TrainingCatalogSelectListingLocation extends ActionHandler {

        public String getName() { return "training-catalog-select-listing-location"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        
            Sco trainingItem = new Sco(req.getId(Sco.ID));
            // verify that the user has permission for the catalog  
            // or else toss   
            ctx.checkPermissions(Context.Perm.MODIFY, trainingItem);
            // system-fields
            Row trainingItemInfo = ctx.fetch(trainingItem);

            // retrieve shortcut for this item, if there is one
            String scoId = null;
            try {
                // determine if the course already has a shortcut.
                AclField shortcutScoId = new AclField();
                // The stored shortcut id is read as a string field value; if the field does not
                // exist the outer NoData leaves scoId null.
                shortcutScoId.set(AclField.ID, trainingItem.getId(Sco.ID));
                shortcutScoId.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
                Row shortcutScoInfo = ctx.fetch(shortcutScoId);

                // confirm that the shortcut exists in the database
                scoId = shortcutScoInfo.getString(AclField.VALUE);
                try {
                    // A stored id whose sco can no longer be fetched is dropped, so a new shortcut
                    // is created instead of updating one that is gone.
                    Sco isDeletedSco = new Sco();
                    isDeletedSco.set(Sco.ID, scoId);
                    ctx.fetch(isDeletedSco);
                  } catch (StatusException.NoData e) {
                      // shortcut does not exist any more.
                      scoId = null;
                  }
            } catch (StatusException.NoData e) {}

            // try to update the shortcut, create if scoId == null, 
            // otherwise, updates.
            ActionRequest updateReq = 
                new ActionRequest(new HashMap(), ctx);
            ActionResponse updateResp = new ActionResponse();
            // Without an id the sco-update action creates a shortcut; with one it updates the
            // existing shortcut.
            if (scoId != null) {
                // nonexistent field == create.
	        updateReq.set(Sco.ID, scoId);
            }
            // Folder and source come from the request, while account, icon, name, description,
            // retries and dates mirror the training item.
            updateReq.set(Sco.ACCOUNT_ID,trainingItemInfo.getString(Sco.ACCOUNT_ID));
            updateReq.set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID));
            updateReq.set(Sco.SOURCE_ID, req.getId(Sco.SOURCE_ID));
            updateReq.set(Sco.TYPE, Sco.TYPE_SHORTCUT);
            updateReq.set(Sco.ICON, trainingItemInfo.getString(Sco.ICON));
            updateReq.set(Sco.NAME, trainingItemInfo.getString(Sco.NAME));
            updateReq.set(Sco.DESCRIPTION, trainingItemInfo.getString(Sco.DESCRIPTION));
            updateReq.set(Sco.MAX_RETRIES, trainingItemInfo.getString(Sco.MAX_RETRIES));
            updateReq.set(Sco.DATE_BEGIN, trainingItemInfo.getDate(Sco.DATE_BEGIN));
            updateReq.set(Sco.DATE_END, trainingItemInfo.getDate(Sco.DATE_END));
            ctx.dispatch("sco-update", updateReq, updateResp);
            // fetch shortcutScoId (if shortcut created, may be new id)
            HashMap shortcutSco = (HashMap)updateResp.getResultMap().get("sco");
            if (shortcutSco != null) {
                scoId = (String)shortcutSco.get(Sco.ID);
            }

            // to be safe from database integrity constraints,
            // delete previous shortcut refs between previous scoId, then
            // add new entry.
            AclField cleanupShortcutScoId = new AclField();
            // Any shortcut-id field stored on the shortcut itself is removed first, then any on
            // the training item, before one fresh field is written that points from the item to
            // the shortcut.
            cleanupShortcutScoId.set(AclField.ID, scoId);
            cleanupShortcutScoId.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
            ctx.deleteRows(cleanupShortcutScoId);
            // to be safe from database integrity constraints,
            // delete previous shortcut refs between this catalog item (ID),
            AclField shortcutScoId = new AclField();
            shortcutScoId.set(AclField.ID, trainingItemInfo.getId(Sco.ID));
            shortcutScoId.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
            ctx.deleteRows(shortcutScoId);
            // and create a new one
            shortcutScoId = new AclField();
            shortcutScoId.set(AclField.ID, trainingItem.getId(Sco.ID));
            shortcutScoId.set(AclField.VALUE, scoId);
            shortcutScoId.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);
            ctx.update(shortcutScoId);
            // and put the shortcut in the desired folder
            Acl acl = new Acl();
            // Setting the ACL parent moves the shortcut under the folder given in the request.
            acl.set(Acl.ID, scoId);
            acl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID)); // where we want it in tree
            ctx.update(acl);
        }
    }

    /*
     * check-course-conversion
     */
    private static class CheckCourseConversion extends ActionHandler {
        
        public String getName() { return "check-course-conversion"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req,
                ActionResponse resp) throws Exception {

            // MODIFY on the curriculum is required before any listed item is looked at.
            ctx.checkPermissions(Context.Perm.MODIFY, 
                    new Sco(req.getId(LearningPath.CURRICULUM_ID)));

            List list = new LinkedList();
    
            // Items are checked and fetched in request order; the first item that fails
            // SEE_IN_LIST throws, and no partial list is returned.
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Sco sco = new Sco(ctx, (Row)i.next());
                // check each sco for permission,
                // add system-fields to output
                ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
                list.add(ctx.fetch(sco));
            }
    
            // An empty request yields an empty check-course-conversion list.
            resp.add("check-course-conversion", "sco", Rows.getRows(list));
        }
    }

    /*
     * UserTranscriptUpdate
     */
    private static class UserTranscriptUpdate extends ActionHandler {

        public String getName() { return "user-transcript-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // We assume they pass in the transcript in either case.	
            if ((req.contains("status-option") &&
                 req.getString("status-option").equals("reset")) || req.getString(Transcript.STATUS).equals(Transcript.STATUS_NOT_ATTEMPTED)) {
               // Example: status-option reset with status completed and score 8 becomes
               // not-attempted with score 0, and a request that already sends not-attempted has
               // its score set to 0 as well. With status-option set to reset the status field is
               // not read by this condition.
               req.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
               req.set(Transcript.SCORE, 0L);
            }
            // The request's time is overwritten with 0 on every call, before the transcript is
            // built from the request.
            req.set(Transcript.TIME_AICC, 0L);

            Transcript destTranscript = new Transcript(req);
            User user = new User(req.getId(Principal.ID));

            // Check if the trans that is being updated to is within the curriculum, if the check fails, throw security error.
            Sco curriculum = null;
            // With a curriculum id only the curriculum is checked for MODIFY; otherwise the
            // transcript's own sco is checked. A non-null curriculum also makes the end of the
            // method pass the update on to the curriculum.
            if (req.contains(LearningPath.CURRICULUM_ID)) {
               curriculum = new Sco(req.getId(LearningPath.CURRICULUM_ID));
               ctx.checkPermissions(Context.Perm.MODIFY, curriculum);
            } else {
               ctx.checkPermissions(Context.Perm.MODIFY, new Sco(destTranscript.getId(Transcript.SCO_ID)));
            }

            if (DEBUG) {
                logger.info("### ====================================== ");
                logger.info("### sco-id=" + destTranscript.getString(Transcript.SCO_ID));
                logger.info("### status=" + destTranscript.getString(Transcript.STATUS));
                logger.info("### score=" + destTranscript.getString(Transcript.SCORE));
                logger.info("### time=" + destTranscript.getString(Transcript.TIME_AICC));
                logger.info("### ====================================== ");
            }
            // The sco comes from the request's sco id; folders and curricula are rejected, so the
            // transcript is written only for other item types.
            Sco scoId = new Sco(req);
            Row scoInfo = ctx.fetch(scoId);
            // Only allow modifying of courses
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) ||
                scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM)) {
                throw new StatusException.Invalid.IllegalOperation(Sco.TYPE, 0);
            }

            // Disable all transcripts from this sco
            DAL.disableTranscripts(ctx, destTranscript.getId(Transcript.SCO_ID), destTranscript.getId(Transcript.PRINCIPAL_ID));

            // Try to get the max score from the sco's "af_max_score" field,
            // the source sco's "af_max_score" field, or from the transcripts.
            long maxScore = 0;
            // Fallback order: the sco's own af_max_score field, then the same field on its source,
            // then the value DAL derives from this user's transcripts. A null field value is
            // turned into NoData to move to the next step, and if every step fails maxScore stays
            // 0, so any positive score is then rejected.
            try {
                AclField maxScoreField = new AclField(scoInfo.getId(Sco.ID));
                maxScoreField.set(AclField.FIELD_ID, FieldName.AF_MAX_SCORE);
                Row maxScoreInfo = ctx.fetch(maxScoreField);
                if (maxScoreInfo.isNull(AclField.VALUE)) {
                    throw new StatusException.NoData();
                } else {
                    maxScore = maxScoreInfo.getLong(AclField.VALUE);
                }
            } catch (StatusException.NoData e) {
                try {
                    // retrieve the af_max_score from the source for shortcut.
                    AclField maxScoreField = new AclField(scoInfo.getId(Sco.SOURCE_ID));
                    maxScoreField.set(AclField.FIELD_ID, FieldName.AF_MAX_SCORE);
                    Row maxScoreInfo = ctx.fetch(maxScoreField);
                    if (maxScoreInfo.isNull(AclField.VALUE)) {
                        throw new StatusException.NoData();
                    } else {
                        maxScore = maxScoreInfo.getLong(AclField.VALUE);
                    }
                } catch (StatusException.NoData ee) {
                    try {
                        String maxScoreVal = DAL.getMaxScoreFromTrans(ctx, destTranscript.getId(Transcript.SCO_ID), req.getId(Principal.ID));
                        if(maxScoreVal == null) {
                            throw new StatusException.NoData();
                        } else {
                            // Long.parseLong throws NumberFormatException for a non-numeric value,
                            // and this block does not catch it.
                            maxScore = Long.parseLong(maxScoreVal);
                        }
                    } catch (StatusException.NoData eee) {
                    }
                }
            }

            // Get the input score from payload, validated against max_score
            long score = destTranscript.getLong(Transcript.SCORE);
            String status = destTranscript.getString(Transcript.STATUS);
            long time = destTranscript.getLong(Transcript.TIME_AICC);

            // check for score > max score, if so, throw an error
            if (score > maxScore) {
                // Example: with a max score of 10, a score of 12 fails with Range naming 10 as the
                // upper bound, while a score of 10 passes.
                throw new StatusException.Invalid.Range(Transcript.SCORE, 1, null, String.valueOf(maxScore));
            }

            // Create an override session with an id offset past the next id
            long sessionIdValue = ctx.getNextId().getDatabaseId() + 10000000L;
            // The session id is the database part of the next id plus 10,000,000, so 5,000 gives
            // 10,005,000; the session name is tsovr followed by 16 random characters from
            // SecureHashUtil.
            String overrideSession = "tsovr" + SecureHashUtil.getRandomString(16);
            Row sessionInfo = DAL.evilCreateOverrideSession(ctx, sessionIdValue, user, overrideSession);
            // set the sessionId
            destTranscript.setNull(Transcript.ASSET_ID);
            // The first write clears the asset id and links the transcript to the new session.
            // Status, score and time were read out before it and are written again in the second
            // update, together with the computed max score.
            destTranscript.set(Transcript.SESSION_ID, sessionInfo.getId(Session.ID));
            ctx.update(destTranscript);

            // write the desired status/score/time
            destTranscript.set(Transcript.STATUS, status);
            destTranscript.set(Transcript.SCORE, score);
            destTranscript.set(Transcript.MAX_SCORE, maxScore);
            destTranscript.set(Transcript.TIME_AICC, time);
            ctx.update(destTranscript);

            // Take care of score and status inheritance in curriculum here.
            if (curriculum != null) {

               // Previous curr transcript should be fetched before LearningPathManager.setCompletionRequirement is called
               // because it physically insert a new transcript.
               Row lastCurrTr = null;
               try { 
                   // Review transcripts are excluded, and NoData leaves lastCurrTr null, so a
                   // curriculum with no earlier transcript goes on to the completion step.
                   lastCurrTr = DAL.fetchLastTranscript(ctx, destTranscript.getId(Transcript.PRINCIPAL_ID), curriculum.getId(Sco.ID), false);
               } catch (StatusException.NoData e ) {
                   // Ignore errors related to nonexisting last transcript 
                   if (lastCurrTr != null) throw new StatusException.NoData();
               }

               // If curriculum transcript is already completed, simply ignore the update.
               if (lastCurrTr != null && lastCurrTr.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) {
                  return;
               }

               // The override session created above is passed along, so the curriculum work is
               // tied to the same session as the course transcript.
               LearningPathManager.setCompletionRequirement(ctx, new Sco(curriculum.getId(Sco.ID)),
                                                                 new Sco(destTranscript.getId(Transcript.SCO_ID)),
                                                                 destTranscript.getId(Transcript.SESSION_ID),
                                                                 new Principal(destTranscript.getId(Transcript.PRINCIPAL_ID)),
                                                                 null);
            }

        }
    }
}

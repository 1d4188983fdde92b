/*
 * Serves the training module's virtual classroom actions and helpers: four handlers, built when
 * the class loads, answer named requests to check the caller's rights, read the course a classroom
 * points at, replace that course with a new link item, or point it at an existing item. A
 * classroom's course is stored as an ACL field on the classroom keyed by AF_VC_COURSE_SCO_ID, so
 * the read, update and set handlers all share that one field. Static helpers dispatch other
 * actions through the Context to test whether both course and meeting shortcuts exist, to check
 * permissions from the user's group list, and to write paired transcripts for a course and its
 * link.
 */
package com.lanvadex.breeze.training;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.DataManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VirtualClassroomManager extends ActionDispatcher {

    static private final Logger logger = Logger.getLogger(VirtualClassroomManager.class);

    static {
        // Each handler is constructed once when the class loads; the instances are not kept here,
        // so whatever they do takes effect through their construction.
        new VirtualClassroomPermissionCheck();
        new VirtualClassroomCourseInfo();
        new VirtualClassroomCourseUpdate();
        new SetActiveVirtualClassroomCourse();
    }

    /**
     * Succeeds silently or throws: it adds nothing to the response, so callers learn the result
     * only from whether an exception escapes.
     */
    private static class VirtualClassroomPermissionCheck extends ActionHandler {

        public String getName() {
            return "virtual-classroom-permissions-check";
        }
        public int getUpdate() {
            return 1;
        }
        public long getAccess() {
            return 5L;
        }
        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean isTrainingManager = false;
            boolean isMeetingHost = false;
            // Both groups are looked up for the caller's own account, and the user counts as
            // privileged only when a member of both; for example, a course admin who is not a live
            // admin still goes through the account checks below.
            Row trainingMgrGroup =
                PrincipalManager.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS,
                                                ctx.getAccount());
            Row meetingHostGroup =
                PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS,
                                                ctx.getAccount());
            if (PrincipalManager.isMemberOf(ctx, ctx.getUser(),
                                            trainingMgrGroup.getId(Principal.ID)) &&
                PrincipalManager.isMemberOf(ctx, ctx.getUser(),
                                            meetingHostGroup.getId(Principal.ID))) {
                isTrainingManager = true;
                isMeetingHost = true;
            }
            // if user is not a member of both the training manager and
            // meeting host groups, fall back to account-level permission checks
            if (!(isTrainingManager &&
                  isMeetingHost)) {
                try {
                    // MODIFY on the account is tried first; if that raises NoAccess, HOSTED_ADMIN
                    // is required instead, and a NoAccess from that second check propagates as the
                    // refusal.
                    ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
                } catch (StatusException.NoAccess e) {
                    ctx.checkPermissions(Context.Perm.HOSTED_ADMIN,ctx.getAccount());
                }
            }
        }
    }

    /**
     * Reads the course stored for a classroom and, when it has one, the course it was made from.
     */
    private static class VirtualClassroomCourseInfo extends ActionHandler {

        public String getName() {
            return "virtual-classroom-course-info";
        }
        public int getUpdate() {
            return 1;
        }
        public long getAccess() {
            return 1L;
        }
        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco vc = new Sco( req.getId( Sco.ID) );
            // VIEW on the classroom is enough, since the handler only reads.
            ctx.checkPermissions( Context.Perm.VIEW, vc );
            try {
                // The course id is the VALUE of the classroom's AF_VC_COURSE_SCO_ID field; a
                // NoData from either fetch in this block leaves the response empty instead of
                // failing, because nothing is added until the course row is in hand.
                AclField vcCourse = new AclField();
                vcCourse.set(AclField.ID, vc);
                vcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
                Row vcCourseInfo = ctx.fetch(vcCourse);
                Sco course = new Sco();
                course.set(Sco.ID, vcCourseInfo.getString(AclField.VALUE));
                Row courseInfo = ctx.fetch(course);
                resp.add("virtual-classroom-course", courseInfo);
                // The source lookup has its own catch, so a course without a reachable source
                // still returns virtual-classroom-course alone.
                try {
                    Row sourceCourseInfo = ctx.fetch(new Sco(courseInfo.getId(Sco.SOURCE_ID)));
                    resp.add("virtual-classroom-source-course", sourceCourseInfo);
                } catch (StatusException.NoData e1) {
                }
            } catch (StatusException.NoData e) {
            }
        }
    }

    /**
     * Replaces the classroom's course with a new link item inside the classroom that points at the
     * given source course.
     */
    private static class VirtualClassroomCourseUpdate extends ActionHandler {

        public String getName() {
            return "virtual-classroom-course-update";
        }
        public int getUpdate() {
            return 0;
        }
        public long getAccess() {
            return 1L;
        }
        public String getModuleId() {
            return "TRAINING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco vc = new Sco( req.getId( Sco.ID) );
            // MODIFY on the classroom and VIEW on the source are both checked before anything is
            // read or written.
            ctx.checkPermissions( Context.Perm.MODIFY, vc );
            ctx.checkPermissions( Context.Perm.VIEW, new Sco( req.getId( Sco.SOURCE_ID) ) );

            Row sourceSco = ctx.fetch(new Sco( req.getId( Sco.SOURCE_ID) ) );
            // Only a content item with the course icon is accepted; any other type or icon raises
            // Invalid.Format on the type field, and nothing is created.
            if( sourceSco.getString( Sco.TYPE ).equals( Sco.TYPE_CONTENT ) &&
                sourceSco.getString( Sco.ICON ).equals( Sco.ICON_COURSE ) ) {
                // A nested sco-update request creates the link: the classroom is its folder, the
                // source is its target, and it copies the source's name.
                ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
                ActionResponse updateResp = new ActionResponse();
                updateReq.set( Sco.FOLDER_ID, vc );
                updateReq.set( Sco.SOURCE_ID, req.getId( Sco.SOURCE_ID ) );
                updateReq.set( Sco.TYPE, Sco.TYPE_LINK );
                updateReq.set( Sco.ICON, Sco.ICON_COURSE );
                updateReq.set( Sco.NAME, sourceSco.getString( Sco.NAME ) );
                // The dispatch must finish first, because the new link's id, read from its sco
                // result, is what the ACL field is then set to; the link is fetched again so the
                // response reflects what was saved.
                ctx.dispatch("sco-update", updateReq, updateResp);
                HashMap updatedSco = (HashMap)updateResp.getResultMap().get("sco");
                AclField newVcCourse = new AclField();
                newVcCourse.set(AclField.ID, vc);
                newVcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
                newVcCourse.set(AclField.VALUE, (String)updatedSco.get("sco-id"));
                ctx.update(newVcCourse);
                Sco course = new Sco();
                course.set(Sco.ID, (String)updatedSco.get("sco-id"));
                resp.add("virtual-classroom-course", ctx.fetch(course));
            } else {
                throw new StatusException.Invalid.Format( Sco.TYPE, 0 );
            }
        }
    }

    private static class SetActiveVirtualClassroomCourse extends ActionHandler {

        public String getName() {
            return "set-active-virtual-classroom-course";
        }
        public int getUpdate() {
            return 0;
        }
        public long getAccess() {
            return 1L;
        }
        public String getModuleId() {
            return "TRAINING";
        }

        /**
         * Points the classroom at the id given in course-sco-id, an item the user may view. Nothing
         * is fetched or returned.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco vc = new Sco( req.getId( Sco.ID) );
            ctx.checkPermissions( Context.Perm.MODIFY, vc );

            // Unlike the update handler, the item's type and icon are not checked here; only VIEW
            // permission on it is required.
            Sco courseSco = new Sco( req.getId( "course-sco-id" ));
            ctx.checkPermissions( Context.Perm.VIEW, courseSco );
            AclField newVcCourse = new AclField();
            newVcCourse.set(AclField.ID, vc);
            newVcCourse.set(AclField.FIELD_ID, FieldName.AF_VC_COURSE_SCO_ID);
            newVcCourse.set(AclField.VALUE, courseSco.getString(Sco.ID));
            ctx.update(newVcCourse);
        }
    }

    /**
     * Dispatches sco-shortcuts with no parameters and scans the returned shortcut maps by tree
     * type; it returns true only when both a TYPE_COURSE and a TYPE_MEETING entry appear, e.g.
     * course plus meeting gives true, while course alone or an empty list gives false.
     */
    public static boolean isVirtualClassroomFeatureEnabled( Context ctx, Account account )
	throws Exception {
		HashMap map = new HashMap();
		ActionRequest aReq = new ActionRequest( map, ctx );
		ActionResponse aResp = new ActionResponse();
		ctx.dispatch("sco-shortcuts", aReq, aResp );

		boolean isTrainingEnabled = false;
		boolean isMeetingEnabled = false;
		Object []shortcuts = (Object[])aResp.getResultMap().get("shortcuts");
		for (Object m : shortcuts) {
			String treeType =(String)((Map)m).get( Tree.TYPE );
			if( treeType.equals( Tree.TYPE_COURSE ) ){
				isTrainingEnabled = true;
			}
			if( treeType.equals( Tree.TYPE_MEETING ) ){
				isMeetingEnabled = true;
			}
		}
		if( isTrainingEnabled && isMeetingEnabled ) {
			return true;
		}
		return false;
    }

    /**
     * Applies the same rule as the permission-check handler, but takes the group types from a
     * principal-list dispatch for the current user's database id, filtered to groups the user
     * belongs to, instead of two direct membership lookups.
     */
    private static void virtualClassroomPermissionCheck( Context ctx, String principalId,
                                                         String filterIsMember )
        throws Exception {
        HashMap map = new HashMap();
        map.put( "principal-id", new String[]{ String.valueOf( ctx.getUser().getDatabaseId() ) });
        map.put( "filter-is-member", new String[]{ "true" } );
        ActionRequest aReq = new ActionRequest( map, ctx );
        ActionResponse aResp = new ActionResponse();
        ctx.dispatch("principal-list", aReq, aResp );
        boolean isTrainingManager = false;
        boolean isMeetingHost = false;

        Object []groups = (Object[])aResp.getResultMap().get("principal-list");
        for (Object m : groups) {
            String type =(String)((Map)m).get( Principal.TYPE );
            if( type.equals( Principal.TYPE_COURSE_ADMINS ) ){
                isTrainingManager = true;
            }
            if( type.equals( Principal.TYPE_LIVE_ADMINS ) ){
                isMeetingHost = true;
            }
        }
        // A user found in both a COURSE_ADMINS and a LIVE_ADMINS group skips the account checks;
        // otherwise MODIFY, then HOSTED_ADMIN, on the account must pass.
        if( !( isTrainingManager && isMeetingHost ) ){
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
            }  catch (StatusException.NoAccess e) {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN,ctx.getAccount());
            }
        }
    }    
    
    /**
     * Records two view transcripts in the current session, one for the source course and one for
     * its link, sharing the same asset and review status.
     */
    public static void createVirtualClassroomCourseTranscripts(Context ctx,
                                                               String sessionId,
                                                               String sourceScoId,
                                                               String courseLinkId )
        throws Exception {
        Sco sourceSco = new Sco();
        sourceSco.set(Sco.ID, sourceScoId);

        // Picks the source item's asset of type 0 whose version matches the version recorded on
        // the item; with no matching row, asset is null and both transcripts get a null asset id.
        Statement ps = ctx.prepareStatement(
            "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, s.account_id "
            + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
            + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = 0"
            + " AND s.sco_id = sa.sco_id "
            + " AND s.version = sa.version ");
        ps.setId(1,sourceSco);
        Row asset = ps.getRow();


        // Review mode is signalled by checkScoReviewMode throwing NoAccess.NoRetry, which only
        // marks both transcripts STATUS_REVIEW; any other exception from the fetch or the check
        // ends the method before anything is written.
        boolean scoReview = false;
        try {
            Row sourceScoInfo = ctx.fetch(sourceSco);
            DataManager.checkScoReviewMode(
                ctx, sourceScoInfo);

        } catch (StatusException.NoAccess.NoRetry e1) {
             scoReview = true;
        }

        Transcript sourceTranscript = new Transcript();
        sourceTranscript.set(Transcript.SESSION_ID, ctx.getSession());
        sourceTranscript.set(Transcript.SCO_ID, sourceScoId);
        // The ticket is the session id prefixed with '*' here and with 'l-*' for the link, keeping
        // the two rows apart; e.g. session id abc gives *abc and l-*abc.
        sourceTranscript.set(Transcript.TICKET, "*"+sessionId);
        // Anonymous callers get no principal on either transcript.
        if (ctx.isLoggedIn())
            sourceTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
        if( scoReview ) {
             sourceTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
        }
        sourceTranscript.set(Transcript.ASSET_ID, (asset!=null)?asset.getId(Asset.ID):null);
        sourceTranscript.set(Transcript.PERMISSION, AclEntry.VIEW);

        ctx.update(sourceTranscript);

        Transcript linkTranscript = new Transcript();
        linkTranscript.set(Transcript.SESSION_ID, ctx.getSession());
        linkTranscript.set(Transcript.SCO_ID, courseLinkId);
        linkTranscript.set(Transcript.TICKET, "l-*"+sessionId);
        if (ctx.isLoggedIn())
            linkTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
        if( scoReview ) {
             linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
        }
        linkTranscript.set(Transcript.ASSET_ID, (asset!=null)?asset.getId(Asset.ID):null);
        linkTranscript.set(Transcript.PERMISSION, AclEntry.VIEW);

        ctx.update(linkTranscript);
    }

}

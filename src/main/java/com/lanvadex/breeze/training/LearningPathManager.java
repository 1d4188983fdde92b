/*
 * Registers five training action handlers and holds the learning-path logic they share: checking,
 * saving, deleting and listing the prerequisite, preassessment and completion links between items
 * of a curriculum. It also builds one user's view of a curriculum, with an access level, a status
 * and summed scores for each item. getUserLearningPath does most of the work. It reads the user's
 * curriculum transcript rows and learning-path rows, then applies numbered rules in a fixed order,
 * each reading values the earlier rules wrote into the same Row objects. New links pass through
 * isValidLearningPath before they are stored. Transcript changes flow from
 * setLearningObjectTranscript into setPreassessmentTranscript and the mutually recursive
 * setCompletionRequirement and setContainerTranscript.
 */
package com.lanvadex.breeze.training;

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
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LearningPathManager extends ActionDispatcher {
    private static final Logger logger = Logger.getLogger(LearningPathManager.class);
    /**
     * Read once when the class loads. It only switches off the logging calls wrapped in if
     * (DEBUG); a few info lines in Rule #3a and in setPreassessmentTranscript log whatever its
     * value.
     */
    private static final boolean DEBUG = ConfigProperty.debugLogTraining;

    static {
        // Each handler is built here only for what its constructor does; no reference to the
        // instances is kept in this class.
        new LearningPathInfo();
        new LearningPathUpdate();
        new LearningPathOptions();
        new LearningPathDelete();
        new ReportCurriculumTaker();
    }

    /**
     * Returns the stored learning-path rows of one curriculum, narrowed by any filter fields in
     * the request. The caller passes either the VIEW check on the curriculum or, failing that, the
     * transcript-report check.
     */
    private static class LearningPathInfo extends ActionHandler {

        @Override
        public String getName() {
            return "learning-path-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() { return 1L; }

        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The LearningPath built from the request supplies the curriculum id used by both
            // permission checks and by the query below.
            LearningPath learningPath = new LearningPath(req);
            try {
                // Without permission 4 on the curriculum, the caller can still read the paths with
                // transcript report permission on the curriculum. If that check fails too, its
                // exception ends the request.
                ctx.checkPermissions(Context.Perm.VIEW, learningPath.getId(LearningPath.CURRICULUM_ID));
            } catch (StatusException.NoAccess e) {
                // The transcript id is optional; without it, null is passed to the report
                // permission check.
                Id transcriptId = req.contains(Transcript.ID) ? req.getId(Transcript.ID) : null;
                com.lanvadex.breeze.sco.Reports.checkTranscriptReportsPermission(ctx, learningPath.getId(LearningPath.CURRICULUM_ID), transcriptId);
            }
            resp.add("learning-paths", "learning-path",
                DAL.getLearningPath(ctx, learningPath.getId(LearningPath.CURRICULUM_ID), new Filter(req))
            );
        }
    }

    /**
     * Saves each row of the request as a learning path, after a MODIFY check on its curriculum and
     * a validity check. A path type containing "-none" removes a stored link instead of being
     * stored. check-max-learning-paths caps how many rows are written.
     */
    private static class LearningPathUpdate extends ActionHandler {

        @Override
        public String getName() {
            return "learning-path-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            int count = 0;
            // -1 means no limit. The limit is compared after the loop, so TooMuchData is thrown
            // after the rows before it have already been passed to ctx.update.
            long maxLearningPaths = req.contains("check-max-learning-paths") ? req.getLong("check-max-learning-paths") : -1;
            for (Iterator i = req.getRows().iterator(); i.hasNext();) {
                LearningPath learningPath = new LearningPath((Row) i.next());
                // The MODIFY check runs for every row, so one request may carry links of several
                // curricula.
                ctx.checkPermissions(Context.Perm.MODIFY, new Sco(learningPath.getId(LearningPath.CURRICULUM_ID)));
                // isValidLearningPath returns true or throws, so one rejected row ends the request
                // at that row.
                if (isValidLearningPath(ctx, learningPath)) {
                        String pathPrefix = null;
                        try {
                            // The stored path type must contain "-"; its prefix is the text before
                            // the first "-", so a stored type "abc-def" gives "abc". Without a
                            // "-", substring(0, -1) throws an unchecked exception that the
                            // StatusException catch below does not handle.
                            String pathType = ctx.fetch(learningPath).getString(LearningPath.PATH_TYPE);
                            pathPrefix = pathType.substring(0, pathType.indexOf("-"));
                            // The stored link is deleted only when the new type shares the stored
                            // prefix and contains "-none". A "-none" type of another family leaves
                            // the stored link in place.
                            if (learningPath.getString(LearningPath.PATH_TYPE).indexOf(pathPrefix) != -1 && learningPath.getString(LearningPath.PATH_TYPE).indexOf("-none") != -1) {
                                ctx.delete(learningPath);
                            }
                        } catch (StatusException e) {
                            // The learning path does not exist yet.
                        }
                        // "-none" types are never written and do not count toward the limit.
                        if (learningPath.getString(LearningPath.PATH_TYPE).indexOf("-none") == -1) {
                            ctx.update(learningPath);
                            count++;
                        }
                }
            }
            // count covers only rows passed to ctx.update. With a limit of 3 and four written
            // rows, 4 > 3 throws.
            if (maxLearningPaths != -1 && count > maxLearningPaths) {
                throw new StatusException.TooMuchData();
            }
        }
    }

    /**
     * Lists the items a link from the given sco may point to: the curriculum contents that come
     * before that sco in the order DAL returns them, with folders left out.
     */
    private static class LearningPathOptions extends ActionHandler {

        @Override
        public String getName() {
            return "learning-path-options";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id curriculum = req.getId(LearningPath.CURRICULUM_ID);
            // Only SEE_IN_LIST on the curriculum is checked; the sco itself is fetched below with
            // no separate check.
            ctx.checkPermissions(Context.Perm.SEE_IN_LIST, curriculum);
            Sco sco = new Sco(req);

            // The sco is fetched so its stored id string can be compared with the id of each
            // content row.
            Row scoInfo = ctx.fetch(sco);
            Rows rows = DAL.getCurriculumContents(ctx, curriculum);

            List list = new ArrayList();
            // The loop stops at the sco's own row, so that row and everything after it are
            // excluded. Contents A, F(folder), B, S, C for sco S give [A, B]. If S is not among
            // the contents, every non-folder row is returned.
            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Row curRow = (Row)iter.next();
                if (curRow.getString(Sco.ID).equals(scoInfo.getString(Sco.ID)))
                    break;
                if (!curRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER))
                    list.add(curRow);
            }
            Rows options = Rows.getRows(list);
            resp.add("learning-path-options", "sco", options);
        }
    }

    /**
     * For each request row, removes the curriculum's links in which the row's sco is the current
     * sco, then those in which it is the target.
     */
    private static class LearningPathDelete extends ActionHandler {

        @Override
        public String getName() {
            return "learning-path-delete";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() { return 5L; }

        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            for (Iterator i = req.getRows().iterator(); i.hasNext();) {
                Row row = (Row)i.next();

                // The MODIFY check runs per row, on that row's curriculum, before either delete.
                ctx.checkPermissions(Context.Perm.MODIFY, new Sco(row.getId(LearningPath.CURRICULUM_ID)));

                // Only the curriculum and current sco are set on the row passed to deleteRows. A
                // StatusException from it is swallowed, so the target-side delete and the
                // following rows still run.
                LearningPath learningPath = new LearningPath();
                learningPath.set(LearningPath.CURRICULUM_ID, row.getId(LearningPath.CURRICULUM_ID));
                learningPath.set(LearningPath.CURRENT_SCO_ID, row.getId(Sco.ID));
                try {
                    ctx.deleteRows(learningPath);
                } catch (StatusException e) {}

                // Second pass with the same sco matched as target instead of current; its errors
                // are swallowed in the same way.
                LearningPath learningPath1 = new LearningPath();
           	    learningPath1.set(LearningPath.CURRICULUM_ID, row.getId(LearningPath.CURRICULUM_ID));
           	    learningPath1.set(LearningPath.TARGET_SCO_ID, row.getId(Sco.ID));
           	    try {
                    ctx.deleteRows(learningPath1);
                } catch (StatusException e) {}
            }
        }
    }

    /**
     * Returns one user's computed learning path for one curriculum. Permission is tried in order:
     * transcript-report permission on the curriculum, then VIEW_REPORT on the user, then, only
     * when the user is a guest principal, VIEW on the curriculum.
     */
    private static class ReportCurriculumTaker extends ActionHandler {

        @Override
        public String getName() {
            return "report-curriculum-taker";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() { return 1L; }

        public String getModuleId() { return "TRAINING"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            User user = new User(req);

            // The curriculum and user are verified before any permission check, so their errors
            // come first.
            DAL.verifyCurriculumAndUser(ctx, user, sco);

            // The transcript id is optional and passed as null when absent.
            Id transcriptId = req.contains(Transcript.ID) ? req.getId(Transcript.ID) : null;
            try {
                com.lanvadex.breeze.sco.Reports.checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);
            } catch (StatusException.NoAccess se) {
                try {
                    ctx.checkPermissions(Context.Perm.VIEW_REPORT, user);
                } catch (StatusException.NoAccess e) {
                    // The VIEW fallback applies only to guest principals. For any other principal
                    // the NoAccess from VIEW_REPORT is rethrown.
                    Row principalInfo = ctx.fetch(new Principal(user.getId(User.ID)));
                    if (!principalInfo.getString(Principal.TYPE).equals(Principal.TYPE_GUEST))
                        throw e;
                    ctx.checkPermissions(Context.Perm.VIEW, sco);
                }
            }
            // The report rows are exactly what getUserLearningPath returns, in its order.
            Rows userLearningPath = getUserLearningPath(ctx, user.getId(User.ID), sco.getId(Sco.ID));
            resp.add("report-curriculum-taker", "sco", userLearningPath);
        }
    }

    /**
     * Builds the user's view of a curriculum. Rows of the curriculum transcript carry depth, type,
     * folder-id, status, access and scores; the learning-path rows carry path type, status and
     * access. Rules #0 to #4 rewrite these rows in place. A final pass orders them into a
     * parent-then-children list and sums scores onto the depth-0 row. Rule #0 and the score step
     * write transcripts, so a read of this path also updates stored data.
     */
    public static Rows getUserLearningPath(Context ctx, Id userId, Id curriculumId) throws Exception {
        // These rows are read and changed by every rule below and are finally moved into dest, so
        // the returned rows are these same objects.
        Rows source = DAL.getUserCurriculumTranscript(ctx, userId, curriculumId);
        LinkedList<Row> dest = new LinkedList<Row>();
        LearningPath lp = new LearningPath();
        lp.set(LearningPath.CURRICULUM_ID, curriculumId);
        Rows userLearningPath = DAL.getUserLearningPath(ctx, curriculumId, userId);

        List<Row> finalList = new ArrayList<Row>();

        // mapLastTranscript is keyed by source sco id, mapDestRow by curriculum item id, and
        // scoList holds the source ids that need their last transcript fetched.
        Map<String,Row> mapLastTranscript = new HashMap();
        Map<String,Row> mapDestRow = new HashMap();
        List<Id> scoList = new ArrayList();


        // First pass: keeps only items that have a source sco whose content is training. Items
        // with no source, or with a source that is not training, get no credit in Rule #0.
        Iterator<Row> courseCreditIterator = source.iterator();
        while (courseCreditIterator.hasNext()) {
            Row destRow = courseCreditIterator.next();
            Id thisScoId = destRow.getId(Sco.ID);
            Row scoInfo = ctx.fetch(new Sco(thisScoId));

            if (scoInfo.getId(Sco.SOURCE_ID) != null) {
                Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
                Row sourceScoInfo = null;
                try {
                    // A NoData on the plain fetch is retried with Sco.DISABLED set to true; if
                    // that also fails, the exception leaves the method.
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoId));
                } catch (StatusException.NoData e) {
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoId).set(Sco.DISABLED, true));
                }


                if (ScoManager.isTraining(ctx, sourceScoInfo)) {
                    scoList.add(sourceScoId);
                    mapDestRow.put(destRow.getString(Sco.ID), destRow);
                }
            }


        }

        try {
            // One batch query fetches the last transcripts of all collected sources. It is skipped
            // when the list is empty, and a NoData leaves the map empty.
            if (scoList.size() > 0 ) {
                Rows lastTranscriptBatch = DAL.fetchLastTranscriptByScoList(ctx, userId, scoList, false);
                Iterator<Row> lastTranscriptIterator = lastTranscriptBatch.iterator();
                while (lastTranscriptIterator.hasNext()) {
                    Row lastTranscript = lastTranscriptIterator.next();
                    // Keyed by the transcript row's sco id; if two rows share an id, the later one
                    // wins.
                    mapLastTranscript.put(lastTranscript.getString(Sco.ID), lastTranscript);
                }
            }
        }catch (StatusException.NoData e) {
        }


        // Rule #0: Look at courses taken.
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### RULE #0. Iterate and give credit for courses taken already. ");
            logger.info("### =================================================================== ");
        }

        // HashMap key order is unspecified, so items are credited, and their completion
        // requirements re-checked, in no fixed order.
        Iterator destRowIterator = mapDestRow.keySet().iterator();

        while (destRowIterator.hasNext()) {
            String ScoId = (String)destRowIterator.next();
            Row destRow =  mapDestRow.get(ScoId);

            Id thisScoId = destRow.getId(Sco.ID);
            // The item is fetched again to read its source id, which keys mapLastTranscript.
            Row scoInfo = ctx.fetch(new Sco(thisScoId));

            try {
                Row lastTranscript = null;

                // Items whose source has no transcript go to the else branch, whose NoData is
                // caught below and only moves on to the next item.
                if (mapLastTranscript.containsKey(scoInfo.getString(Sco.SOURCE_ID))) {

                lastTranscript = mapLastTranscript.get(scoInfo.getString(Sco.SOURCE_ID));

                // Credit is granted when the item has no transcript yet, or its date-taken is
                // before the source transcript's creation. Taken on day 3 with a source transcript
                // from day 5, the item takes the source's values; taken on day 6, it keeps its
                // own.
                if (destRow.isNull(Transcript.ID) ||
                        destRow.getDate("date-taken").before(lastTranscript.getDate(Transcript.DATE_CREATED))) {

                    if (DEBUG) {
                        logger.info("### SCO-ID = " + destRow.getString(Transcript.SCO_ID));
                        logger.info("### OLD STATUS =" + destRow.getString(Transcript.STATUS));
                        logger.info("### OLD TRANSCRIPT-ID =" + destRow.getString(Transcript.ID));
                        logger.info("### OLD DATE TAKEN =" + destRow.getString("date-taken"));
                        logger.info("### SCORE=" + destRow.getString(Transcript.SCORE));
                        logger.info("### MAX SCORE=" + destRow.getString(Transcript.MAX_SCORE));
                        logger.info("### NEW STATUS=" + lastTranscript.getString(Transcript.STATUS));
                        logger.info("### NEW TRANSCRIPT-ID=" + lastTranscript.getString(Transcript.ID));
                        logger.info("### NEW DATE TAKEN =" + lastTranscript.getString(Transcript.DATE_CREATED));
                    }

                    // Copying id, status, date and scores lets every later rule and the score sum
                    // see the source course's result; credit-granted marks the row as taken over.
                    destRow.set(Transcript.ID, lastTranscript.getString(Transcript.ID));
                    destRow.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
                    destRow.set(Transcript.DATE_CREATED, lastTranscript.getString(Transcript.DATE_CREATED));
                    destRow.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
                    destRow.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
                    destRow.set("date-taken", lastTranscript.getString(Transcript.DATE_CREATED));
                    destRow.set("credit-granted","true");

                    // Rule #1 derives access from the status on learning-path rows, so every path
                    // that targets this item gets the copied status too.
                    Iterator lpIter = userLearningPath.iterator();
                    while(lpIter.hasNext()) {
                    Row lpRow = (Row)lpIter.next();
                        if (lpRow.getString(LearningPath.TARGET_SCO_ID).equals(destRow.getString(Sco.ID))) {
                            lpRow.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
                        }
                    }

                    // With a null filter, the dependents DAL returns for the curriculum have their
                    // container transcripts re-evaluated, using the source transcript's session
                    // and principal.
                    setCompletionRequirement(ctx,
                            new Sco(curriculumId),
                            new Sco(lastTranscript.getId(Transcript.SCO_ID)),
                            lastTranscript.getId(Transcript.SESSION_ID),
                            new Principal(lastTranscript.getId(Transcript.PRINCIPAL_ID)),
                            null
                    );

                }
                 }else {
                    throw new StatusException.NoData();
                }
            } catch (StatusException.NoData e) { }
        }


        // Rule #1: Iterate and propagate the access for each learning object.
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### RULE #1. Iterate and propagate the access for each learning object. ");
            logger.info("### =================================================================== ");
        }


        // Rule #1 walks the learning-path rows; each row reaches finalList in that order, whether
        // or not its access changed.
        Iterator<Row> destIter = userLearningPath.iterator();
        while (destIter.hasNext()) {
            Row destRow = destIter.next();
            // Access comes from the path type and the row's status through
            // getLearningObjectAccess. A row with a required path that is not completed or passed
            // gets access-blocked.
            String access = getLearningObjectAccess(destRow.getString(LearningPath.PATH_TYPE), destRow.getString(Transcript.STATUS));

            if (DEBUG) {
                logger.info("### ================================== ");
                logger.info("    Initial values... ");
                logger.info("    curriculum-id=" + destRow.getString(LearningPath.CURRICULUM_ID));
                logger.info("    current-sco-id=" + destRow.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("    target-sco-id=" + destRow.getString(LearningPath.TARGET_SCO_ID));
                logger.info("    path-type=" + destRow.getString(LearningPath.PATH_TYPE));
                if (destRow.getString("status") != null) {
                logger.info("    status=" + destRow.getString(Transcript.STATUS));
                } else {
                    logger.info("   I'm null!");
                }
                logger.info("    access=" + access);
                logger.info("### ================================== ");
            }

            if (compareLearningPathAccess(access, destRow.getString("access"))) {
                // The computed access is at least as strict as the current one:
                // apply it and propagate it along required prerequisites.
                destRow.set("access", access);
                // Only required prerequisites that target this row's target are recomputed, then
                // the paths that require those, and so on.
                propagateLearningPathAccess(ctx, destRow.getId(LearningPath.TARGET_SCO_ID), userLearningPath, "");
            }

            if (DEBUG) {
                logger.info("### ================================== ");
                logger.info("    Propagated values... ");
                logger.info("    curriculum-id=" + destRow.getString(LearningPath.CURRICULUM_ID));
                logger.info("    current-sco-id=" + destRow.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("    target-sco-id=" + destRow.getString(LearningPath.TARGET_SCO_ID));
                logger.info("    path-type=" + destRow.getString(LearningPath.PATH_TYPE));
                logger.info("    status=" + destRow.getString(Transcript.STATUS));
                logger.info("    access=" + destRow.getString("access"));
                logger.info("    ================================== ");
            }

            finalList.add(destRow);
        }


        // Rule #2: Set access levels on targets if they are
        // suggested prerequisites.
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### RULE #2. Set access levels on targets if they are suggested ");
            logger.info("###          prerequisites. ");
            logger.info("### =================================================================== ");
        }

        // Rule #2: any item that is the target of a suggested prerequisite gets access-optional,
        // whatever its access was. Rule #4 and the final pass may later replace it with a stricter
        // value.
        Iterator targetIterator = source.iterator();
        while (targetIterator.hasNext()) {
            Row targetRow = (Row)targetIterator.next();
            Iterator finalIter = finalList.iterator();
            while (finalIter.hasNext()) {
                Row row = (Row)finalIter.next();

                // Targets of suggested prerequisites become optional.
                if (targetRow.getString(Sco.ID).equals(row.getString(LearningPath.TARGET_SCO_ID)) &&
                    row.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_SUGGESTED)) {
                    targetRow.set("access", "access-optional");
                }
            }
        }


        // Rule #3a: Since the status for target scos may have been updated,
        // iterate through the list of folders and update their status.
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### Rule #3a.  Since the status for target scos may have been updated,");
            logger.info("### iterate through the list of folders and update their status.");
            logger.info("### =================================================================== ");
        }

        // Rule #3a: a folder is completed unless one of its own completion paths, with the folder
        // as current sco, has a status other than completed or passed. A folder with completion
        // links to A (passed) and B (incomplete) becomes incomplete; a folder with no such links
        // becomes completed.
        Iterator containerIterator = source.iterator();
        while (containerIterator.hasNext()) {
            Row curRow = (Row)containerIterator.next();
            if (curRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                Iterator finalIter = finalList.iterator();
                String moduleStatus = Transcript.STATUS_COMPLETED;
                while (finalIter.hasNext()) {
                    Row row = (Row)finalIter.next();
                    if (curRow.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID))
                            && row.getString(LearningPath.PATH_TYPE).startsWith("completion")
                            && !row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)
                            && !row.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)) {
                        moduleStatus = Transcript.STATUS_INCOMPLETE;
                    }
                }
                curRow.set("status", moduleStatus);

                // The folder's new status is copied onto paths that target the folder. Their
                // access is recomputed and, unlike Rule #1, the stored access is the first
                // argument of the comparison. The new value is therefore written when the stored
                // one is at least as strict, so a folder that became complete can relax blocked to
                // open.
                Iterator updateModule = finalList.iterator();
                while (updateModule.hasNext()) {
                    Row row = (Row)updateModule.next();

                    if (curRow.getString("sco-id").equals(row.getString(LearningPath.TARGET_SCO_ID))) {
                        logger.info("XXXXXX =================================================================== ");
                        logger.info("XXXXXX target-sco-id=" + row.getString(LearningPath.TARGET_SCO_ID));
                        logger.info("XXXXXX current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                        logger.info("XXXXXX =================================================================== ");


                        row.set(Transcript.STATUS, curRow.getString(Transcript.STATUS));
                        String access = getLearningObjectAccess(row.getString(LearningPath.PATH_TYPE), row.getString(Transcript.STATUS));

                        if (compareLearningPathAccess(row.getString("access"), access)) {
                            row.set("access", access);
                            // After a change, the chain of required prerequisites that target this
                            // path's target is recomputed, as in Rule #1.
                            propagateLearningPathAccess(ctx, row.getId(LearningPath.TARGET_SCO_ID), userLearningPath, "");
                        }
                    }

                }

            }
        }


        // Rule #3b: Since the status for target scos may have been updated,
        // update the curriculum's status.
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### Rule #3b.  Since the status for target scos may have been updated,");
            logger.info("### update the curriculum's status.");
            logger.info("### =================================================================== ");
        }

        // Rule #3b applies the same completed-unless-one-path-is-open test to curriculum rows,
        // without copying their status onto paths or propagating access.
        Iterator curriculumIterator = source.iterator();
        while (curriculumIterator.hasNext()) {
            Row curRow = (Row)curriculumIterator.next();
            if (curRow.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM)) {
                Iterator finalIter = finalList.iterator();
                String curriculumStatus = Transcript.STATUS_COMPLETED;
                while (finalIter.hasNext()) {
                    Row row = (Row)finalIter.next();
                    if (curRow.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID)) && row.getString(LearningPath.PATH_TYPE).startsWith("completion") && !row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) && !row.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)) {
                        curriculumStatus = Transcript.STATUS_INCOMPLETE;
                    }
                }
                curRow.set("status", curriculumStatus);
            }
        }

        // Rule #4: Determine what is the highest priority access for each
        // learning object. This handles the case of having multiple prerequsites
        // and preassessments for the same sco.
        //
        // Example.
        //
        // 12 blocks 45 and 34 blocks 45
        //
        // If 12 succeeds, but 34 fails, then the access rule setting for
        // 45 should be status=incomplete which is the same as access-blocked.
        // Note how correct priorty in labeling is dependent on the order in
        // which the iterators are processed.
        //
        if (DEBUG) {
            logger.info("### =================================================================== ");
            logger.info("### Rule #4.  Determine what is the highest priority access for each ");
            logger.info("### learning object. This handles the case of having multiple prerequsites");
            logger.info("### and preassessments for the same sco. ");
            logger.info("### =================================================================== ");
        }

        // Rule #4: each item takes the strictest access found among its non-completion paths,
        // those in which it is the current sco. A path's access replaces the item's when it is at
        // least as strict, so the order hidden, blocked, optional, pass, open decides the outcome.
        Iterator priorityIterator = source.iterator();
        while (priorityIterator.hasNext()) {
            Row learningObject = (Row)priorityIterator.next();
            Iterator finalIter = finalList.iterator();
                while (finalIter.hasNext()) {
                    Row row = (Row)finalIter.next();
                    if (learningObject.getString(Sco.ID).equals(row.getString(LearningPath.CURRENT_SCO_ID))
                        && !row.getString(LearningPath.PATH_TYPE).startsWith("completion")
                        && compareLearningPathAccess(row.getString("access"), learningObject.getString("access"))) {
                        learningObject.set("access", row.getString("access"));
                    }
                }
            }

        // Iterate through the list and re-construct the tree in the correct
        // ordered list.
        Iterator<Row> iter = source.iterator();
        // Final pass: for each item, in source order, fix its access once more, then place it in
        // dest. The check compares access recomputed from the path's type and status, while the
        // value written is the path row's stored access.
        while (iter.hasNext()) {
            Row destRow = iter.next();
            if (DEBUG) {
                logger.info("### ================================== ");
                logger.info("### Assigning learning path type for sco-id=" + destRow.getString(Sco.ID));
                logger.info("### item type = " + destRow.getString("type"));
            }
            Iterator i = finalList.iterator();
            Row highestPriorityLP = null;
            while (i.hasNext()) {
                Row row = (Row)i.next();

                if (row.getString(LearningPath.CURRENT_SCO_ID).equals(destRow.getString(Sco.ID))) {
                    String access = getLearningObjectAccess(row.getString(LearningPath.PATH_TYPE), row.getString(Transcript.STATUS));
                    if (DEBUG) {
                        logger.info("     ================================== ");
                        logger.info("     Path found for sco-id=" + destRow.getString(Sco.ID));
                        logger.info("     name=" + row.getString("name"));
                        logger.info("     folder-id=" + destRow.getString("folder-id"));
                        logger.info("     curriculum-id=" + row.getString(LearningPath.CURRICULUM_ID));
                        logger.info("     current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                        logger.info("     target-sco-id=" + row.getString(LearningPath.TARGET_SCO_ID));
                        logger.info("     path-type=" + row.getString(LearningPath.PATH_TYPE));
                        logger.info("     status=" + row.getString(Transcript.STATUS));
                        logger.info("     access=" + access);
                        logger.info("     ================================== ");
                    }

                    if (!row.getString(LearningPath.PATH_TYPE).startsWith("completion") && compareLearningPathAccess(access, destRow.getString("access"))) {
                        destRow.set("access", row.getString("access"));
                    }
                }

            }

            // Rows of depth 0 or 1 go to the head and children go just after their parent, so
            // siblings come out in reverse. Source [Cur d0, A d1, F d1, x d2, y d2] gives [F, y,
            // x, A, Cur]. The depth-0 row ends last only when it comes before its depth-1 siblings
            // in source, and the score sum needs it last.
            if (destRow.getLong("depth") <= 1) {
                dest.addFirst(destRow);
            } else {
                // The parent must already be in dest, meaning it came earlier in source. Otherwise
                // getScoIndex returns dest.size() and dest.get throws IndexOutOfBoundsException.
                int idx = getScoIndex(dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
                Row parentRow = dest.get(idx);

                // The parent's access is final by now because it was placed earlier. A blocked or
                // hidden parent passes its access down, and this repeats level by level through
                // nested folders.
                if (parentRow.getString("access").equals("access-blocked") ||
                    parentRow.getString("access").equals("access-hidden")) {
                    destRow.set("access", parentRow.getString("access"));
                }

                dest.add(idx + 1, destRow);
            }
        }

        // Sum up the scores and store them on the curriculum transcript.
        Iterator scoreIterator = dest.iterator();
        // Running totals over the non-folder rows met before the depth-0 row in dest order.
        long score = 0;
        long maxScore = 0;
        Row lastCurrTr = null;

        try {
            // The curriculum's last transcript is fetched once; null means the user has none yet.
            lastCurrTr = DAL.fetchLastTranscript(ctx, userId, curriculumId, false);
        } catch (StatusException.NoData eNodata) {
            lastCurrTr = null;
        }

        while (scoreIterator.hasNext()) {
            Row row = (Row)scoreIterator.next();

            if (DEBUG) {
                logger.info("### sco-id = " + row.getString(Transcript.SCO_ID));
                logger.info("### transcript-id = " + row.getString(Transcript.ID));
                logger.info("### score = " + row.getString(Transcript.SCORE));
                logger.info("### max score " + row.getString(Transcript.MAX_SCORE));
                logger.info("### status " + row.getString(Transcript.STATUS));
            }
            // If the learning object is a folder then don't count the score (total will be
            // incremental successive levels).
            if (!row.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                // If the learning object is a curriculum then set the score and save.
                if (row.getLong("depth") == 0) {
                    // Totals of the rows before it. A at 8/10 and B with no score but a max of 5
                    // give 8/15.
                    row.set(Transcript.SCORE, score);
                    row.set(Transcript.MAX_SCORE, maxScore);


                    // Transcripts are written only when the curriculum row carries a transcript
                    // id.
                    if (row.getId(Transcript.ID) != null) {
                        Transcript currTr = new Transcript();
                        if (lastCurrTr != null) { // The curriculum must have a transcript entry.

                            // When the last curriculum transcript is completed, that transcript
                            // receives the new totals. currTr then carries no transcript id but a
                            // review status, the session, the curriculum and the user. The row
                            // reports completed, with the completed transcript's id as
                            // certificate.
                            if (lastCurrTr.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) {
                                // Last Curriculum status is completed so update current
                                Transcript lastCompleteTr = new Transcript();
                                lastCompleteTr.set(Transcript.ID, lastCurrTr.getId(Transcript.ID));
                                lastCompleteTr.set(Transcript.SCORE, score);
                                lastCompleteTr.set(Transcript.MAX_SCORE, maxScore);

                                 ctx.update(lastCompleteTr);
                                //create a transcript with status review.
                                currTr.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                                currTr.set(Transcript.SESSION_ID, ctx.getSession());
                                currTr.set(Transcript.SCO_ID, curriculumId);
                                currTr.set(Transcript.PRINCIPAL_ID, userId);
                                // Report the curriculum as completed.
                                row.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                                row.set("certificate", lastCompleteTr.getString(Transcript.ID));

                            } else {
                                // Status is not completed.
                                // Update current transcript.
                                currTr.set(Transcript.ID, row.getId(Transcript.ID));
                                currTr.set(Transcript.STATUS, row.getString(Transcript.STATUS));
                                if (row.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)){
                                    // set certificate as current transcript id
                                    row.set("certificate", row.getId(Transcript.ID));
                                }

                            }

                        } else {
                            // No transcript for the curriculum therefore
                            // set the curriculum transcript.
                            currTr.set(Transcript.ID, row.getId(Transcript.ID));
                            currTr.set(Transcript.STATUS, row.getString(Transcript.STATUS));

                        }
                        // Every branch writes the same totals onto currTr.
                        currTr.set(Transcript.SCORE, score);
                        currTr.set(Transcript.MAX_SCORE, maxScore);

                        ctx.update(currTr);
                    }
                } else if (!row.isNull(Transcript.MAX_SCORE)) {
                    score += (row.getString(Transcript.SCORE) == null ? 0 : row.getLong(Transcript.SCORE));
                    maxScore += (row.getString(Transcript.MAX_SCORE) == null ? 0 : row.getLong(Transcript.MAX_SCORE));
                }
            } else {
                // Folders carry no score.
                row.set(Transcript.SCORE, 0L);
            }
        }
        return Rows.getRows(dest);
    }

    // Returns the position of the sco with the given id in the list,
    // or the list size if it is not there.
    private static int getScoIndex(LinkedList<Row> dest, long scoId) throws Exception {
        Iterator iter = dest.iterator();
        int idx = 0;
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            if (row.getId(Sco.ID).getDatabaseId() == scoId)
                return idx;
            idx++;
        }
        return idx;
    }

    /**
     * Recomputes access on every required prerequisite whose target is targetScoId, then recurses
     * with that path's current sco as the new target. With A requiring B and C requiring A,
     * setting B's access updates A→B, then C→A. There is no visited set, so the recursion ends
     * only when the required links form no loop; links saved through LearningPathUpdate pass
     * checkDependencies, which rejects a link closing one.
     */
    private static void propagateLearningPathAccess(Context ctx, Id targetScoId, Rows learningPathRows, String step) throws Exception {

        if (step == null)
            step = "";
            Iterator userLearningPathIter = learningPathRows.iterator();
            while(userLearningPathIter.hasNext()) {
                Row lp = (Row)userLearningPathIter.next();
                if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED) &&
                    lp.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(targetScoId.getDatabaseId()))) {
                    String access = getLearningObjectAccess(lp.getString(LearningPath.PATH_TYPE),
                            lp.getString(Transcript.STATUS));

                    lp.set("access", access);

                    // step only indents the debug output. It grows by three spaces for each match
                    // in this call as well as for each level.
                    step += "   ";

                    if (DEBUG) {
                        logger.info(step + "+ Learning path found.");
                        logger.info(step + "  - Setting access on path type:");
                        logger.info(step + "  - current-sco-id=" + targetScoId.getDatabaseId());
                        logger.info(step + "  - access =" + access);
                    }

                    propagateLearningPathAccess(ctx, lp.getId(LearningPath.CURRENT_SCO_ID), learningPathRows, step);
                }
        }
    }


    /**
     * Throws a NoAccess subtype before the curriculum's begin date, after its end date, or when
     * the sco's row in the user's computed path is access-blocked; access-hidden is not refused
     * here. Any NoData, from the curriculum lookup or from the computation, lets the call pass.
     * The computation includes the transcript writes of getUserLearningPath.
     */
    public static void checkUserLearningPathAccess(Context ctx, Sco sco) throws Exception {

        try {
            Row curriculumInfo = TrainingManager.fetchCurriculumBySco(ctx, sco.getId(Sco.ID));

            // Deny access before the curriculum's begin date.
            if (null != curriculumInfo.getDate(Sco.DATE_BEGIN)) {
                if (ctx.getDate().before(curriculumInfo.getDate(Sco.DATE_BEGIN)))
                    throw new StatusException.NoAccess.ScoNotStarted();
            }

            // Deny access after the curriculum's end date.
            if (null != curriculumInfo.getDate(Sco.DATE_END)) {
                if (ctx.getDate().after(curriculumInfo.getDate(Sco.DATE_END)))
                    throw new StatusException.NoAccess.ScoExpired();
            }

            // The current user's full path is computed, and the sco is matched by its id string.
            Rows learningPath = LearningPathManager.getUserLearningPath(ctx, ctx.getUser(), curriculumInfo.getId(Sco.ID));
            Iterator iter = learningPath.iterator();
            while (iter.hasNext()) {
                Row lp = (Row)iter.next();
                if (lp.getString(Sco.ID).equals(sco.getString(Sco.ID)) && lp.getString("access").equals("access-blocked"))
                    throw new StatusException.NoAccess.LearningPathBlocked();
            }
        } catch (StatusException.NoData e) {
            // not an issue as the curriculum info
            // does not need to be returned.
        }
    }

    /**
     * Updates the preassessment transcripts for a learning object and then
     * fulfills the completion requirements that depend on it.
     *
     * @param ctx The context for setting the completion requirement.
     * @param linkTranscriptInfo The transcript representing the link path object.
     * @param curriculum The learning path the link is associated with.
     * @param sourceTranscript The source transcript that is being folded up.
     * @throws Exception some other server failure
     */
    public static void setLearningObjectTranscript(Context ctx, Row linkTranscriptInfo, Row curriculum, Row sourceTranscript) throws Exception {

        // Get the learnings path list.
        Rows learningPathList = DAL.getLearningPath(ctx, curriculum.getId(Sco.ID), null);

        // Update transcript for associated pre-assessment.
        LearningPathManager.setPreassessmentTranscript(ctx, new Sco(linkTranscriptInfo.getId(Sco.ID)),
                sourceTranscript, learningPathList);

        // Set the filter to path-type and target-scoid.
        Map<String, String[]> map = new HashMap();
        // The filter picks completion-required paths that target the link's sco. It goes through a
        // built ActionRequest so Filter reads it the same way it reads handler requests.
        map.put("filter-target-sco-id", new String[] { linkTranscriptInfo.getString(Transcript.SCO_ID) });
        map.put("filter-path-type", new String[] { LearningPath.COMPLETION_REQUIRED });
        ActionRequest req = new ActionRequest(map, ctx);
        Filter filter = new Filter(req);

        // Update the status for the dependent completion requirement and recursively
        // call the function again.
        LearningPathManager.setCompletionRequirement(ctx, new Sco(curriculum.getId(Sco.ID)),
                new Sco(linkTranscriptInfo.getId(Transcript.SCO_ID)),
                ctx.getSession(), new Principal(ctx.getUser()), filter);

    }

    /**
     * DAL Method
     *
     * Get the root learning object id for the sco of which we are checking access.
     *
     * @param ctx The context for getting the highest parent.
     * @param sco The current child.
     * @exception Exception Any other error.
     */
    public static Row fetchRootLearningPathObjectBySco(Context ctx, Id sco) throws Exception {
        // Passes straight through to DAL.
        return DAL.fetchRootLearningPathObjectBySco(ctx, sco);
    }

    /**
     * Writes transcripts for the preassessments that target the given sco,
     * based on the source transcript, and recurses up the chain of
     * preassessments. Stops when the source of a preassessment is already
     * completed or passed.
     *
     * @param ctx The context for propagating the access.
     * @param sco The current child.
     * @param sourceTranscript The source transcript being folded up.
     * @param learningPathList The list of dependent scos and corresponding preassessments in learning path.
     * @exception Exception Any other error.
     */
    private static void setPreassessmentTranscript(Context ctx, Sco sco, Row sourceTranscript, Rows learningPathList) throws Exception {
        // Handles rows whose path type starts with "preass" and whose target is the given sco.
        // Each match writes a transcript for the preassessment item, then recurses with that item
        // as the new target, so a chain of preassessments is written end to end.
        Iterator iter = learningPathList.iterator();
        while(iter.hasNext()) {
            Row row = (Row)iter.next();
            if (row.getString(LearningPath.PATH_TYPE).startsWith("preass") && row.getString(LearningPath.TARGET_SCO_ID).equals(sco.getString(Sco.ID))) {

                Row currentScoInfo = ctx.fetch(new Sco(row.getId(LearningPath.CURRENT_SCO_ID)));
                // When the item's source is training content and its last transcript is completed
                // or passed, the method returns at once and skips every remaining row. A NoData
                // leaves the loop running.
                Row currentSourceScoInfo = ctx.fetch(new Sco(currentScoInfo.getId(Sco.SOURCE_ID)));

                if (ScoManager.isTraining(ctx, currentSourceScoInfo)) {
                    try {
                        Row lastSourceTranscript = DAL.fetchLastTranscript(ctx, sourceTranscript.getId(Transcript.PRINCIPAL_ID),
                            currentSourceScoInfo.getId(Sco.ID), false);
                        if (lastSourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) ||
                                lastSourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                            return;
                        } catch (StatusException.NoData e) { }
                }

                // The transcript keeps the last transcript id of the item when one exists, so an
                // existing entry is updated. Without one, the transcript carries no id.
                Transcript destTranscript = new Transcript();
                destTranscript.set(Transcript.PRINCIPAL_ID, sourceTranscript.getId(Transcript.PRINCIPAL_ID));
                destTranscript.set(Transcript.SCO_ID, row.getId(LearningPath.CURRENT_SCO_ID));


                try {
                    Row lastTranscript = null;
                    lastTranscript = DAL.fetchLastTranscript(ctx, sourceTranscript.getId(Transcript.PRINCIPAL_ID), row.getId(LearningPath.CURRENT_SCO_ID), false);
                    destTranscript.set(Transcript.ID, lastTranscript.getId(Transcript.ID));
                }
                catch (StatusException.NoData e) {

                }

                destTranscript.set(Transcript.BYTES_DOWN, sourceTranscript.getLong(Transcript.BYTES_DOWN));
                destTranscript.set(Transcript.BYTES_UP, sourceTranscript.getLong(Transcript.BYTES_UP));
                // The source transcript's session is kept on the written transcript.
                destTranscript.set(Transcript.SESSION_ID, sourceTranscript.getId(Transcript.SESSION_ID)); // need to pass the source transcript session
                // Scores are always 0, whatever the source scored.
                destTranscript.set(Transcript.SCORE, 0L);
                destTranscript.set(Transcript.MAX_SCORE, 0L);

                // Status mapping: a source not completed or passed gives not-attempted; otherwise
                // a folder item gets completed and any other item copies the source status. A
                // source marked passed on a non-folder item gives passed.
                if (!sourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                        !sourceTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                    destTranscript.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
                else if (currentScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                    destTranscript.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);
                } else
                    destTranscript.set(Transcript.STATUS, sourceTranscript.getString(Transcript.STATUS));
                ctx.update(destTranscript);

                logger.info("### transcript-id=" + destTranscript.getString(Transcript.ID));
                logger.info("### status=" + destTranscript.getString(Transcript.STATUS));
                logger.info("### score=" + destTranscript.getString(Transcript.SCORE));

                Sco currentSco = new Sco(row.getId(LearningPath.CURRENT_SCO_ID));
                // Recursion ends when no preassessment targets the item, or at the return above.
                setPreassessmentTranscript(ctx, currentSco, sourceTranscript, learningPathList);
            }

        }
    }

    /**
     * Maps a path type and a sco status to an access level.
     *
     * @param pathType The path type to be mapped.
     * @param status The sco status to be mapped.
     * @return The access as associated with the path type and status.
     * @throws Exception some other server failure
     */
    private static String getLearningObjectAccess(String pathType, String status) throws Exception {

        // If there are no prerequisites, then default the value.
        if (pathType.equals(LearningPath.PREREQ_NONE)) {
            // A path with no prerequisite never restricts access.
            return "access-open";
        } else if (pathType.equals(LearningPath.PREREQ_REQUIRED)) {
            // Required and hidden prerequisites open only once the status is completed or passed.
            // Otherwise they give blocked or hidden, which for a null status is reached only by a
            // NullPointerException.
            if (!status.equals(Transcript.STATUS_COMPLETED) &&
                !status.equals(Transcript.STATUS_PASSED)) {
                return "access-blocked";
            } else {
                return "access-open";
            }
        } else if (pathType.equals(LearningPath.PREREQ_SUGGESTED)) {
            // Suggested prerequisites give open here; Rule #2 in getUserLearningPath marks their
            // targets optional.
            return "access-open";
        } else if (pathType.equals(LearningPath.PREREQ_HIDDEN)) {
            if (!status.equals(Transcript.STATUS_COMPLETED) &&
                !status.equals(Transcript.STATUS_PASSED)) {
                return "access-hidden";
            } else {
                return "access-open";
            }
        } else if (pathType.equals(LearningPath.PREASS_NONE)) {
            return "access-open";
        } else if (pathType.equals(LearningPath.PREASS_OPTIONAL)) {
            // Optional preassessment: completed or passed gives optional, failed gives open, and
            // any other status, such as not-attempted or incomplete, gives blocked.
            if (status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
                return "access-optional";
            else if (!status.equals(Transcript.STATUS_FAILED))
                return "access-blocked";
            else
                return "access-open";
        } else if (pathType.equals(LearningPath.PREASS_BLOCKED)) {
        // Blocked preassessment: completed or passed gives access-pass, failed gives open, and
        // anything else gives blocked.
        if (!status.equals(Transcript.STATUS_COMPLETED) &&
                !status.equals(Transcript.STATUS_PASSED)) {

            if (!status.equals(Transcript.STATUS_FAILED))
                return "access-blocked";
            else
                return "access-open";
        } else {
            return "access-pass";
           }
        } else if (pathType.equals(LearningPath.PREASS_HIDDEN)) {
            // Hidden preassessment: failed gives open; completed, passed, not-attempted and
            // incomplete give hidden. Any other status falls out of the chain to the final open.
            if (status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
                return "access-hidden";
            else if (status.equals(Transcript.STATUS_NOT_ATTEMPTED))
                return "access-hidden";
            else if (status.equals(Transcript.STATUS_INCOMPLETE))
                return "access-hidden";
            else if (status.equals(Transcript.STATUS_FAILED))
                return "access-open";
        } else if (pathType.equals(LearningPath.COMPLETION_NONE)) {
            return "access-open";
        } else if (pathType.equals(LearningPath.COMPLETION_REQUIRED)) {
            // Both branches return open, so a completion-required path never restricts access by
            // itself.
            if (status.equals(Transcript.STATUS_COMPLETED) ||
                status.equals(Transcript.STATUS_PASSED))
                return "access-open";
            else
                return "access-open";
        }

        // Path types not matched above give open.
        return "access-open";
    }

    /**
     * Determines whether or not the new access is more stringent than
     * the old access.
     *
     * @param firstAccess The first access to be compared.
     * @param secondAccess The second access to be compared.
     * @return Returns true if the first access is at least as high a
     * priority as the second (from most stringent to least)
     */
    public static boolean compareLearningPathAccess(String firstAccess, String secondAccess) {
        // Ranks hidden above blocked, above optional, above pass, above open, and returns true
        // when firstAccess ranks at least as high. ("access-blocked", "access-open") is true;
        // ("access-open", "access-blocked") is false. Values outside the five ranks match only
        // themselves, and a null firstAccess throws NullPointerException.
        if (firstAccess.equals(secondAccess)) {
            return true;
        }
        else if (firstAccess.equals("access-hidden")) {
            return true;
        }
        else if (firstAccess.equals("access-blocked") &&
                (secondAccess.equals("access-optional") || secondAccess.equals("access-pass") ||
                secondAccess.equals("access-open"))) {
            return true;
        }
        else if (firstAccess.equals("access-optional") &&
                (secondAccess.equals("access-pass") || secondAccess.equals("access-open"))) {
            return true;
        }
        else if (firstAccess.equals("access-pass") &&
                secondAccess.equals("access-open")) {
            return true;
        }
        return false;
    }

    /**
     * Runs its checks in order and throws IllegalOperation at the first one that fails; otherwise
     * it returns true, because valid is never changed. Checks that read stored links see the
     * curriculum's links as stored before this row is written.
     */
    protected static boolean isValidLearningPath(Context ctx, LearningPath lp) throws Exception {
        boolean valid = true;

        if (!lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED) &&
            !lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE)) {

            // Only for non-completion types: the link is rejected when AclManager.isChildAcl
            // returns true for the current and target scos.
            if (AclManager.isChildAcl(ctx, new Sco(lp.getId(LearningPath.CURRENT_SCO_ID)),
                new Sco(lp.getId(LearningPath.TARGET_SCO_ID)))) {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
            }
        }

        // A link from a sco to itself is rejected for every path type.
        if (lp.getString(LearningPath.CURRENT_SCO_ID).equals(lp.getString(LearningPath.TARGET_SCO_ID)))
            throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);

        Row curScoInfo = ctx.fetch(new Sco(lp.getId(LearningPath.CURRENT_SCO_ID)));
        Row targetScoInfo = ctx.fetch(new Sco(lp.getId(LearningPath.TARGET_SCO_ID)));

        if (!lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED) &&
            !lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE)) {

            // For non-completion types, the current sco must not come earlier than its target. If
            // they are in different folders, the target's folder sequence is used instead. Current
            // 2 against target 5 is rejected; against a target folder at 1 it is allowed.
            Long curScoDisplaySequence = curScoInfo.getLong(Sco.DISPLAY_SEQ);
            Long targetScoDisplaySequence = targetScoInfo.getLong(Sco.DISPLAY_SEQ);

            if (!curScoInfo.getString(Sco.FOLDER_ID).equals(targetScoInfo.getString(Sco.FOLDER_ID))) {
                Row parentTargetInfo = ctx.fetch(new Sco(targetScoInfo.getId(Sco.FOLDER_ID)));
                targetScoDisplaySequence = parentTargetInfo.getLong(Sco.DISPLAY_SEQ);
            }

            if (curScoDisplaySequence < targetScoDisplaySequence) {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
            }
        }

        // Folders cannot be the target of any prerequisite or preassessment type; only completion
        // types may target them.
        if (targetScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
            if(lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_HIDDEN) ||
                lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED) ||
                lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_SUGGESTED))
                    throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 7);
            else if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_BLOCKED) ||
                     lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_HIDDEN) ||
                     lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_OPTIONAL))
                    throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 7);

        }

        // Every stored link of the curriculum, loaded once for the requirement and loop checks
        // below.
        LearningPath lp1 = new LearningPath();
        lp1.set(LearningPath.CURRICULUM_ID, lp.getId(LearningPath.CURRICULUM_ID));
        Rows learningPaths = ctx.fetchRows(lp1);

        // A required prerequisite from an item that is a completion requirement must point at an
        // item that is one too.
        if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREREQ_REQUIRED)) {
            boolean isCurScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.CURRENT_SCO_ID));
            boolean isTargetScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.TARGET_SCO_ID));

            if (isCurScoRequired && !isTargetScoRequired) {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
            }
        }

        // Blocked and hidden preassessments follow the same rule as required prerequisites.
        if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_BLOCKED) ||
            lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.PREASS_HIDDEN)) {

            boolean isCurScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.CURRENT_SCO_ID));
            boolean isTargetScoRequired = isCompletionRequirement(learningPaths, lp.getId(LearningPath.TARGET_SCO_ID));



            if (isCurScoRequired && !isTargetScoRequired) {
                throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
            }
        }


        // Marking an item as not required is refused while it still depends, through a blocked or
        // hidden preassessment or a required or hidden prerequisite, on an item that is a
        // completion requirement.
        if (lp.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_NONE)) {

            Map<String, String[]> map = new HashMap();
            map.put("filter-path-type", new String[] { LearningPath.PREASS_BLOCKED, LearningPath.PREASS_HIDDEN, LearningPath.PREREQ_REQUIRED, LearningPath.PREREQ_HIDDEN });
            map.put("filter-current-sco-id", new String[] { lp.getString(LearningPath.CURRENT_SCO_ID) });
            ActionRequest filterReq = new ActionRequest(map, ctx);

            Rows dependentTestoutsAndPrereqs = DAL.getLearningPath(ctx, lp.getId(LearningPath.CURRICULUM_ID), new Filter(filterReq));
            Iterator iter = dependentTestoutsAndPrereqs.iterator();

            while(iter.hasNext()) {
                Row curLP = (Row)iter.next();
                boolean isTargetScoRequired = isCompletionRequirement(learningPaths, curLP.getId(LearningPath.TARGET_SCO_ID));

                if (isTargetScoRequired) {
                    throw new StatusException.Invalid.IllegalOperation(LearningPath.PATH_TYPE, 7);
                }
            }
        }


        // The link is refused when the current sco is already reachable from the target through
        // stored links, since adding it would close a loop.
        if (checkDependencies(lp.getId(LearningPath.CURRENT_SCO_ID), lp.getId(LearningPath.TARGET_SCO_ID), learningPaths, false)) {
            throw new StatusException.Invalid.IllegalOperation(LearningPath.TARGET_SCO_ID, 4);
        }

        return valid;
    }

    /**
     * True when any stored link is a completion-required path targeting scoId. Ids are compared as
     * database-id strings, and the first match ends the scan.
     */
    private static boolean isCompletionRequirement(Rows learningPaths, Id scoId) throws Exception {
        boolean isCompletionRequired = false;
        Iterator optionalIter = learningPaths.iterator();
        while (optionalIter.hasNext()) {
            Row curLP = (Row)optionalIter.next();
            if (curLP.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(scoId.getDatabaseId())) &&
                curLP.getString(LearningPath.PATH_TYPE).equals(LearningPath.COMPLETION_REQUIRED))  {
                isCompletionRequired = true;
                break;
            }
        }
        return isCompletionRequired;
    }


    /**
     * Depth-first walk from targetScoId along links in which it is the current sco; true as soon
     * as a link's target is checkScoId. With stored A→B and B→C, a new C→A starts at A, reaches B,
     * finds B→C, and returns true. Once true, later recursive calls return at once, so the result
     * stays true. There is no visited set, so the walk ends only when the stored links hold no
     * loop.
     */
    private static boolean checkDependencies(Id checkScoId, Id targetScoId, Rows learningPaths, boolean invalid) throws Exception {
        if (invalid)
            return invalid;

        Iterator iter = learningPaths.iterator();
        while (iter.hasNext()) {
            Row lp = (Row)iter.next();
            if (!lp.getString(LearningPath.CURRENT_SCO_ID).equals(String.valueOf(targetScoId.getDatabaseId())))
                continue;
            if (lp.getString(LearningPath.TARGET_SCO_ID).equals(String.valueOf(checkScoId.getDatabaseId()))) {
                invalid = true;
                break;
            }
            invalid = checkDependencies(checkScoId, lp.getId(LearningPath.TARGET_SCO_ID), learningPaths, invalid);
        }
        return invalid;
    }

    /**
     * A null scoId counts as complete. A last transcript that is completed or passed counts as
     * complete. Otherwise the item is complete only when its source has a newer completed or
     * passed transcript. Incomplete on day 2 with the source passed on day 4 is complete; with the
     * source passed on day 1 it is not.
     */
    private static boolean isLearningObjectComplete(Context ctx, Id scoId, Id principalId) throws Exception {
        boolean isComplete = true;
        if (scoId != null) {
            Row reqInfo = ctx.fetch(new Sco(scoId));
            Row crTranscript = null;
            try {
                crTranscript = DAL.fetchLastTranscript(ctx, principalId, scoId, false);
                if (!crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                    !crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)) {

                    isComplete = false;

                    try {
                        Row srcTranscript = DAL.fetchLastTranscript(ctx, principalId, reqInfo.getId(Sco.SOURCE_ID), false);
                        if (srcTranscript.getDate(Transcript.DATE_CREATED).after(crTranscript.getDate(Transcript.DATE_CREATED))) {
                            if (srcTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) ||
                                    srcTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))  {
                        isComplete = true;
                            }else {
                                isComplete=false;
                            }
                        }
                    } catch (StatusException.NoData e) {
                        isComplete = false;
                    }
                }

            } catch (StatusException.NoData e) {
                // With no transcript and no source, external events and folders count as
                // incomplete, and any other item counts as complete.
                if (reqInfo.isNull(Sco.SOURCE_ID)) {
                    if (reqInfo.getString(Sco.TYPE).equals(Sco.TYPE_EXT_EVENT) || reqInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
                        return false;
                    } else
                        return isComplete;
                } else {
                    // With no transcript but a source, a source that is not training content is
                    // incomplete. Otherwise the item follows the source's last transcript status,
                    // and a missing source transcript is incomplete.
                    Row sourceScoInfo = ctx.fetch(new Sco(reqInfo.getId(Sco.SOURCE_ID)));
                    if (!ScoManager.isTraining(ctx, sourceScoInfo))
                        isComplete = false;

                    try {
                        crTranscript = DAL.fetchLastTranscript(ctx, principalId, reqInfo.getId(Sco.SOURCE_ID), false);
                        if (!crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED) &&
                            !crTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED))
                            isComplete = false;
                    } catch (StatusException.NoData ee) {
                        isComplete = false;
                    }
                }
            }
        }


        return isComplete;
    }
    /**
     * Fulfills completion requirements for the curriculum by updating the
     * container transcript of each dependent SCO that matches the filter.
     *
     * @param ctx The context for setting the completion requirement.
     * @param curriculum The learning path the link is associated with.
     * @param completionRequirementSco The completion requirement being folded up.
     * @param sessionId The session recorded on new transcripts.
     * @param principal The user whose transcripts are updated.
     * @param filter The filter selecting the dependent scos.
     * @throws Exception some other server failure
     */
    protected static void setCompletionRequirement(Context ctx, Sco curriculum, Sco completionRequirementSco, Id sessionId, Principal principal, Filter filter) throws Exception {

        // Dependent scos in the learning path that match the filter.
        Rows dependentScos = DAL.getDependentSCOsInLearningPath(ctx, curriculum, filter);

        // Each dependent row returned for the curriculum and filter has the container transcript
        // of its current sco re-evaluated, using the given session and principal.
        Iterator iter = dependentScos.iterator();
        while (iter.hasNext()) {
            Row row = (Row)iter.next();

            if (DEBUG) {
                logger.info("### ================================== ");
                logger.info("### CHECKING COMPLETION REQUIREMENTS ");
                logger.info("### session-id=" + sessionId.getDatabaseId());
                logger.info("### curriculum-id=" + curriculum.getDatabaseId());
                logger.info("### current-sco-id=" + row.getString(LearningPath.CURRENT_SCO_ID));
                logger.info("### ================================== ");
            }

            Sco dependentSco = new Sco(row.getId(LearningPath.CURRENT_SCO_ID));
            setContainerTranscript(ctx, curriculum, principal, dependentSco, sessionId);
        }

    }

    /**
     * Update or create the container transcript and continue to propagate
     * the module status to its succesive parent container.
     *
     * @param ctx The context for updating the dependent sco.
     * @param curriculum The learning path the link is associated with.
     * @param principal The user whose transcript is updated.
     * @param dependentSco The current sco being checked.
     * @param sessionId The session recorded on the new transcript.
     * @exception Exception Any other error.
     */
    private static void setContainerTranscript(Context ctx, Sco curriculum, Principal principal, Sco dependentSco, Id sessionId) throws Exception {


        // Only curricula, folders and items with the virtual classroom icon hold container
        // transcripts; any other sco returns at once.
        Row info = ctx.fetch(new Sco(dependentSco.getId(Sco.ID)));

        if(!info.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) && !info.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && !info.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
            return;

        Row curTranscript;
        boolean isComplete = true;

        // The container is complete only if every completion requirement is complete, and the scan
        // stops at the first one that is not. No requirements means complete. With requirements A
        // (passed) and B (no transcript, external event), the result is incomplete.
        Rows completionRequirements = DAL.getCompletionRequirements(ctx, curriculum, dependentSco);

        Iterator iter = completionRequirements.iterator();
        while(iter.hasNext()) {
            Row row = (Row)iter.next();
            isComplete = isLearningObjectComplete(ctx, row.getId(LearningPath.TARGET_SCO_ID), principal);
            if (!isComplete) {
                break;
            }
        }

        try {
            // With no transcript yet, not-attempted is assumed, and it differs from both statuses
            // computed below, so a transcript is always written.
            curTranscript = DAL.fetchLastTranscript(ctx, principal, dependentSco, false);
        } catch (StatusException.NoData e) {
            curTranscript = new Transcript();
            curTranscript.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
        }

        // If the container is a curriculum and its transcript is already complete, don't update.
        if (info.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) &&
            curTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)) {
            return;
        }

        String currentStatus = isComplete ? Transcript.STATUS_COMPLETED : Transcript.STATUS_INCOMPLETE;

        // A new transcript is written only when the status changes, so repeated calls leave one
        // entry per change. It carries no transcript id, zero bytes and scores, and a null asset.
        if (!curTranscript.getString(Transcript.STATUS).equals(currentStatus)) {
            Transcript transcript = new Transcript();
                transcript.set(Transcript.SCO_ID, dependentSco);
                transcript.set(Transcript.BYTES_DOWN, 0L);
                transcript.set(Transcript.BYTES_UP, 0L);
                transcript.set(Transcript.SESSION_ID, sessionId);
                transcript.set(Transcript.PRINCIPAL_ID, principal);
                transcript.set(Transcript.SCORE, 0L);
                transcript.set(Transcript.MAX_SCORE, 0L);
                transcript.setNull(Transcript.ASSET_ID);
                ctx.update(transcript);

            // The status is set before the second ctx.update, so the status is carried only by
            // this second write.
            transcript.set(Transcript.STATUS, currentStatus);
                ctx.update(transcript);

                if (DEBUG) {
                    logger.info("### =================================================");
                    logger.info("### Container Transcript Info.");
                    logger.info("### =================================================");
                    logger.info("### transcript-id=" + transcript.getString(Transcript.ID));
                    logger.info("### sco-id=" + transcript.getString(Transcript.SCO_ID));
                    logger.info("### status=" + transcript.getString(Transcript.STATUS));
                }
        }

        // Completion moves upward: containers linked to this one by a completion-required path are
        // re-evaluated next. A module that becomes complete makes its curriculum check its own
        // requirements. The recursion ends where no such links remain, and does not repeat as long
        // as those links form no loop.
        if (isComplete) {
            // Update the dependent's dependent learning objects if the current
            // learning object is complete.
            Map<String, String[]> dependentMap = new HashMap();
            dependentMap.put("filter-target-sco-id", new String[] { dependentSco.getString(Sco.ID) });
            dependentMap.put("filter-path-type", new String[] { LearningPath.COMPLETION_REQUIRED });
            ActionRequest dependentReq = new ActionRequest(dependentMap, ctx);
            Filter dependentFilter = new Filter(dependentReq);

            setCompletionRequirement(ctx, curriculum, dependentSco, sessionId, principal, dependentFilter);
        }
    }
}

/*
 * Registers the tracking request handlers and holds the shared logic for interactions, responses,
 * transcripts and in-room pod activity. Handlers are created once in a static block, or per
 * TrackingManager instance in an instance initializer, and are later invoked by the name each
 * returns from getName. Several handlers chain through ctx.dispatch:
 * asset-interaction-response-update and update-poll-results call asset-interaction-update, then
 * asset-response-update, transcript-interactions-update and save-pod-interaction, passing the new
 * interaction id forward. Transcripts are found by ticket through ScoDAL. Survey and quiz uploads
 * build a root interaction plus one child interaction per question under the meeting's active
 * asset.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TranscriptDAL;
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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.AssetUserQuestionResponse;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.CurrentTranscriptInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LayoutInteraction;
import com.lanvadex.breeze.model.PodInteractionDetail;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoInteraction;
import com.lanvadex.breeze.model.ScoLeadCriteria;
import com.lanvadex.breeze.model.TrainingLicenseActivity;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.UserDownloadContent;
import com.lanvadex.breeze.model.WebLink;
import com.lanvadex.breeze.reporting.EngagementDashboardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatcher whose nested ActionHandler classes each serve one named action. Shared static helpers
 * such as updateTranscriptInteraction and getTranscriptByTicketAndScoId are public so other
 * managers can reuse the transcript logic without dispatching.
 */
public class TrackingManager extends ActionDispatcher {
    {

        // These four handlers sit in an instance initializer, so they are constructed again each
        // time a TrackingManager is created, unlike the static block below, which runs once at
        // class load. The new objects are not stored; only their construction matters here.
        new SavePodInteractionData();
        new SaveLayoutChange();
        new EventOnDemandReport();
        new GetEventChat();
    }

    private static final Logger logger = LogManager.getLogger(TrackingManager.class);
    /**
     * Upper bound, in characters after trimming, for an interaction description checked in
     * asset-interaction-response-update; text-block interactions get the larger limit below.
     */
    private static final int INTERACTION_DESCRIPTION_LIMIT = 750;
    private static final int INTERACTION_TEXT_BLOCK_DESCRIPTION_LIMIT = 1500;
    /**
     * Option descriptions and answers arrive as comma-joined lists that are split on commas first;
     * each piece then has this marker turned back into a comma, so a comma inside one answer
     * survives the split. For example, a piece "red!#%blue" becomes "red,blue".
     */
    private static final String QUESTION_ANSWER_NORMALIZATION_DELIMITER = "!#%";

    static {
        // Runs once when the class loads; the handler instances are discarded, so construction is
        // the only effect relied on.
        new AssetInteractionInfo();
        new AssetResponseInfo();
        new AssetInteractionDelete();
        new AssetInteractionsOrderUpdate();
        new DefaultUserFormInfo();
        new UserFormUpdate();
        new AssetUserQuestionUpdate();
        new AssetUserQuestionResponseUpdate();
        new AssetInteractionResponseUpdate();
        new AssetInteractionUpdate();
        new AssetResponseUpdate();
        new TranscriptInteractionUpdate();
        new UserDownloadContentUpdate();
        new EventLeadsCriteriaUpdate();
        new EventLeadsCriteriaInfo();
        new UpdatePollResults();
        new UpdateSurveyResults();
        new UpdateQuizResults();
        new ConcurrentLearnerLicenseRelease();
        new ConcurrentLeanrenLicenseConfirm();
        new SaveMeetingBroadcastTime();
    }

    /**
     * Lists the interactions of one asset attached to a sco. The asset is chosen either by an
     * explicit asset-id or by the sco's asset of the requested type. Results can be narrowed by a
     * Filter built from the request.
     */
    private static class AssetInteractionInfo extends ActionHandler {
        @Override
        public String getName() {
            return "asset-interaction-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // An access key, when present, replaces the permission checks. Otherwise REGISTER is
            // tried first and VIEW_REPORT is tried only if REGISTER throws NoAccess; a NoAccess
            // from the second check, or any other exception, reaches the caller.
            if( req.contains(AccessKey.ACCESS_KEY) ) {
                AccessKeyManager.checkAccessKey(ctx, req.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            }
            else {
                try {
                    ctx.checkPermissions(Context.Perm.REGISTER, req.getId(Sco.ID));
                } catch (StatusException.NoAccess e) {
                    ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
                }
            }

            Row assetInfo = null;
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;
            // Without asset-id, the asset is looked up by sco and type and its asset id is taken
            // from that row. With asset-id, getScoAsset is called only for what it throws: it
            // raises NoData when that asset is not attached to the sco, which stops the listing.
            if( assetId == null ) {
                assetInfo = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
                assetId = assetInfo.getId(ScoAsset.ASSET_ID);
            }
            else {
                assetInfo = ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), assetId);
            }

            // ignore-filters defaults to false when absent. When it is true, no Filter is built
            // from the request and null is passed to getAssetInteractions.
            boolean ignoreFilters = req.contains("ignore-filters") ? req.getBoolean("ignore-filters") : false;
            Filter filter = null;
            if( !ignoreFilters ) {
                filter = new Filter(req);
            }

            Rows rows = ScoDAL.getAssetInteractions(ctx, assetId, filter);
            resp.add("asset-interactions", "interaction", rows);
        }
    }

    /**
     * Lists the responses of the sco's asset of the requested type, behind the same access-key or
     * REGISTER/VIEW_REPORT fallback as asset-interaction-info. Unlike that handler, the asset is
     * always found by type and a Filter from the request is always applied.
     */
    private static class AssetResponseInfo extends ActionHandler {
        @Override
        public String getName() {
            return "asset-response-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if( req.contains(AccessKey.ACCESS_KEY) ) {
                AccessKeyManager.checkAccessKey(ctx, req.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            }
            else {
                try {
                    ctx.checkPermissions(Context.Perm.REGISTER, req.getId(Sco.ID));
                } catch (StatusException.NoAccess e) {
                    ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
                }
            }

            Row scoAsset = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));

            Rows rows = ScoDAL.getAssetResponses(ctx, scoAsset.getId(ScoAsset.ASSET_ID), new Filter(req));
            resp.add("asset-responses", "response", rows);
        }
    }

    /**
     * Deletes every interaction whose request row has is-selected true, along with its responses,
     * and then renumbers the remaining display sequences. MODIFY permission on the sco is required
     * first.
     */
    private static class AssetInteractionDelete extends ActionHandler {
        @Override
        public String getName() {
            return "asset-interaction-delete";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));

            boolean foundTarget = false;
            // Unselected rows are skipped, so only rows explicitly marked is-selected are removed.
            for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
                Row row = (Row)iter.next();
                if( row.getBoolean("is-selected") ) {
                    foundTarget = true;
                    Row interactionInfo = ctx.fetch(new AssetInteraction(row.getId(AssetInteraction.ID)));
                    // Called only for what it throws: getScoAsset raises NoData when the
                    // interaction's asset does not belong to the request's sco, which aborts
                    // before anything of that interaction is deleted.
                    ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

                    // delete any existing responses
                    try {
                        // The threshold 0 is passed to the same call that asset-response-update
                        // uses with its highest written sequence. Any failure while removing
                        // responses is swallowed, so the interaction row itself is still deleted.
                        ScoDAL.deleteAssetResponses(ctx, interactionInfo.getId(AssetInteraction.ID), 0);
                    }
                    catch (Exception exc) {
                    }

                    // delete the interaction
                    ctx.delete(new AssetInteraction(row.getId(AssetInteraction.ID)));
                }
            }

            // Checked only after the loop. When this throws, no row was selected, so nothing has
            // been deleted.
            if( !foundTarget ) {
                throw new StatusException.Invalid.Missing("is-selected", 6);
            }

            // fix display sequences in case a middlement was missing
            ScoDAL.updateDisplaySeq(ctx,req.getId(ScoAsset.SCO_ID));
        }
    }

    /**
     * Moves the selected interactions of an asset one place up or down. It works either on the
     * whole list sent as request rows, or, for event pods, on a single interaction given by
     * asset-id and interaction-id. Every touched interaction is rewritten with its new display
     * sequence.
     */
    private static class AssetInteractionsOrderUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-interactions-order-update";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));

            // For Event POD order, we use req to move one POD up or down the list
            if (req.contains("up") && req.contains("asset-id") && req.contains("interaction-id") && req.contains("type")){
                // The single-interaction path returns here, so none of the row-based reordering
                // below runs for it.
                moveInteractions(ctx, req);
                return;
            }

            Rows rows = req.getRows();
            // Both arrays are indexed by display sequence minus one. The request rows must
            // therefore cover sequences 1..n exactly once; a sequence above the row count throws
            // ArrayIndexOutOfBoundsException, and a gap leaves a null slot that fails when
            // renumbered.
            AssetInteraction interactions[] = new AssetInteraction[rows.rowCount()];
            boolean isShifted[] = new boolean[rows.rowCount()];
            boolean foundTarget = false;

            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Row row = (Row)iter.next();
                AssetInteraction interaction = new AssetInteraction(row.getId(AssetInteraction.ID));
                Row interactionInfo = ctx.fetch(interaction);
                // Places each interaction in the slot of its current display sequence, so the
                // array ends up in display order whatever order the rows arrived in.
                interactions[(int)interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] = interaction;

                // Called only for what it throws: a NoData from getScoAsset stops the reorder when
                // an interaction's asset is not attached to the request's sco.
                ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

                // The selection flag is stored by slot, not by row, so the move loops below can
                // read it in display order.
                isShifted[(int)interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] =
                        row.contains("is-selected") && row.getBoolean("is-selected");
                // At least one selected row is required; otherwise the Missing error below is
                // thrown before anything is written.
                foundTarget = foundTarget || (row.contains("is-selected") && row.getBoolean("is-selected"));
            }

            if( !foundTarget ) {
                throw new StatusException.Invalid.Missing("is-selected", 6);
            }

            // move all selected items up one item
            if( req.getBoolean("up") ) {
                boolean foundNonShift = false;
                for (int index = 0; index < interactions.length; ++index) {
                    AssetInteraction interaction = interactions[index];
                    if (isShifted[index] && foundNonShift) {
                        AssetInteraction prev = interactions[index - 1];
                        interactions[index - 1] = interaction;
                        interactions[index] = prev;
                    } else if (!isShifted[index]) {
                        foundNonShift = true;
                    }
                }
            }
            // move all selected items down one item
            else {
                // Mirror of the upward pass: it walks from the end and swaps each selected item
                // with its right neighbour once an unselected item has been seen, so a selected
                // run already at the bottom does not move. Example: [A*, B*, C] gives [C, A, B].
                boolean foundNonShift = false;
                for (int index = interactions.length; --index >= 0;) {
                    AssetInteraction interaction = interactions[index];
                    if (isShifted[index] && foundNonShift) {
                        AssetInteraction prev = interactions[index + 1];
                        interactions[index + 1] = interaction;
                        interactions[index] = prev;
                    } else if (!isShifted[index]) {
                        foundNonShift = true;
                    }
                }
            }

            // fill in all display sequences
            for (int index = 0; index < interactions.length; ++index) {
                AssetInteraction interaction = interactions[index];
                interaction.set(AssetInteraction.DISPLAY_SEQ, index + 1);
                ctx.update(interaction);
            }
        }

        /**
         * Swaps one event-pod interaction with its neighbour in display order. Only the event sco
         * type is accepted. Missing assets and interactions are reported as NoSuchItem rather than
         * NoData.
         */
        private void moveInteractions(Context ctx, ActionRequest req) throws Exception {
            if (!req.getString("type").equals(Sco.TYPE_EVENT))
                throw new StatusException.Invalid.IllegalValue(Sco.TYPE, 0);

            //If the asset does not exist throw the error
            Row assetInfo = null;
            // Converts getScoAsset's NoData into NoSuchItem on asset-id so the caller gets a
            // field-specific error; the row found here also supplies the asset id used to list the
            // interactions.
            try{
                assetInfo = ScoDAL.getScoAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getId("asset-id"));
            }catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ScoAsset.ASSET_ID, 4);
            }

            //If the interaction does not exist throw the error
            try{
                // Only an existence check: the row is not kept, and NoData becomes NoSuchItem on
                // the interaction id.
                ScoDAL.getAssetInteraction(ctx, req.getId("asset-id"), req.getId("interaction-id"));
            }catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(AssetInteraction.ID, 4);
            }

            //Get all the interactions of the asset - Event POD
            Rows rows = ScoDAL.getAssetInteractions(ctx, assetInfo.getId(Asset.ID));
            // prevInteraction trails one row behind the cursor, and nextInteraction is pulled one
            // row ahead only when moving down. The swap partner is therefore the adjacent row in
            // the list returned by getAssetInteractions, which matches display order only when
            // that list is sorted by display sequence.
            Row prevInteraction = null, currInteraction = null, nextInteraction = null;
            long displaySeq = 0;

            // Compared with display sequences below to detect the last item, which assumes the
            // sequences run 1..n with no gaps.
            int totalInteractions = rows.rowCount();
            int cntr = 0;

            // Iterate all the interactions to find the intended interaction-id and its displayseq
            for (Iterator<Row> i = rows.iterator(); i.hasNext(); ) {
                currInteraction = i.next();
                cntr++;
                // If interaction-id matches, then retrieve the displaySeq
                if (req.getId("interaction-id").getDatabaseId() == currInteraction.getId(AssetInteraction.ID).getDatabaseId()) {
                    displaySeq = currInteraction.getLong(AssetInteraction.DISPLAY_SEQ);
                    if (req.getBoolean("up")) {
                        // If interaction-id is POD1, then throw error
                        if (currInteraction.getLong(AssetInteraction.DISPLAY_SEQ) == 1) {
                            throw new StatusException.Invalid.IllegalOperation("UP", 0);
                        }
                        break;
                    }else{
                        // The counter prevents calling next() past the end. When the match is the
                        // last row, nextInteraction stays null and the check below throws first,
                        // provided sequences are contiguous.
                        if (cntr < totalInteractions) {
                            // Retrieve next interaction in the next fetch
                            nextInteraction = i.next();
                        }

                        // If interaction-id is the last one (max. displaySeq), then throw error
                        if (currInteraction.getLong(AssetInteraction.DISPLAY_SEQ) == totalInteractions) {
                            throw new StatusException.Invalid.IllegalOperation("UP", 0);
                        }
                        break;
                    }
                }
                prevInteraction = currInteraction;
            }

            // Swap displaySeq between current interaction and if UP, previous interaction; else next interaction
            if (displaySeq > 0) {
                if (req.getBoolean("up")) {
                    AssetInteraction prev = new AssetInteraction(prevInteraction.getId(AssetInteraction.ID));
                    AssetInteraction curr = new AssetInteraction(currInteraction.getId(AssetInteraction.ID));

                    prev.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
                    curr.set(AssetInteraction.DISPLAY_SEQ, displaySeq - 1);

                    ctx.update(prev);
                    ctx.update(curr);
                } else {
                    AssetInteraction curr = new AssetInteraction(currInteraction.getId(AssetInteraction.ID));
                    AssetInteraction next = new AssetInteraction(nextInteraction.getId(AssetInteraction.ID));

                    next.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
                    curr.set(AssetInteraction.DISPLAY_SEQ, displaySeq + 1);

                    ctx.update(next);
                    ctx.update(curr);
                }
            }
        }
    }

    /**
     * Returns the interactions of the fixed default user-form asset, narrowed by a Filter built
     * from the request. No sco is involved.
     */
    private static class DefaultUserFormInfo extends ActionHandler {
        @Override
        public String getName() {
            return "default-user-form-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Asset asset = new Asset();
            asset.set(Asset.ID, Asset.DEFAULT_USER_FORM_ASSET_ID);

            Rows rows = ScoDAL.getAssetInteractions(ctx, asset.getId(Asset.ID), new Filter(req));
            rows.rowCount();

            resp.add("default-user-form", "interaction", rows);

        }
    }


    /**
     * Copies chosen interactions of a source form into this sco's asset of the given type,
     * creating that asset if needed. Each copy records its original in SOURCE_INTERACTION_ID, so
     * transcript updates can later report answers against the source interaction. Deselected rows
     * remove their copies, and an optional tracking-id interaction is added or removed.
     */
    private static class UserFormUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "user-form-update";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));

            Row assetInfo = null;
            // A sco without an asset of this type gets one created on the fly, so the first form
            // save also creates the asset.
            try {
                assetInfo = ScoDAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
            }
            catch (StatusException.NoData exc) {
                assetInfo = DataManager.createAsset(ctx, new Sco(req.getId(Sco.ID)), req.getString(ScoAsset.TYPE), null, null, null, 0);
            }
            Id assetId = assetInfo.getId(ScoAsset.ASSET_ID);

            // The TreeMap orders new copies by the source interaction's display sequence, so they
            // are appended in source order regardless of row order. Two sources with the same
            // sequence collide on one key, and only the last one is kept.
            Map sortedNewInteractions = new TreeMap();
            for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
                Row row = (Row)iter.next();
                // The loop stops at the first row without an interaction id, so any rows after it
                // are ignored even if they carry ids.
                if( !row.contains(AssetInteraction.ID) ) {
                    break;
                }

                // A row sent with is-selected false removes the copy made from that source, then
                // moves on.
                if( row.contains("is-selected") && !row.getBoolean("is-selected") ) {
                    ScoDAL.deleteAssetInteractionBySource(ctx, assetId, row.getId(AssetInteraction.ID));
                    continue;
                }

                // A source that already has a copy in this asset is skipped, which keeps repeated
                // saves from creating duplicates.
                if( ScoDAL.hasInteractionSource(ctx, assetId, row.getId(AssetInteraction.ID)) ) {
                    continue;
                }

                // Loads the source interaction so its type, description and input data type can be
                // copied onto the new row.
                Row interactionInfo = ScoDAL.getAssetInteraction(ctx,row.getId(AssetInteraction.ID),false);

                AssetInteraction newInteraction = new AssetInteraction();
                newInteraction.set(AssetInteraction.ASSET_ID, assetId);
                newInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, interactionInfo.getId(AssetInteraction.ID));
                newInteraction.set(AssetInteraction.TYPE, interactionInfo.getString(AssetInteraction.TYPE));
                newInteraction.set(AssetInteraction.DESCRIPTION, interactionInfo.getString(AssetInteraction.DESCRIPTION));
                newInteraction.set(AssetInteraction.INPUT_DATA_TYPE, interactionInfo.getString(AssetInteraction.INPUT_DATA_TYPE));
                // A name sent in the row overrides the generated Interaction_ name given later.
                if(row.contains(AssetInteraction.NAME))
                    newInteraction.set(AssetInteraction.NAME, row.getString(AssetInteraction.NAME));

                long displaySeq = interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ);
                sortedNewInteractions.put(new Long(displaySeq), newInteraction);
            }

            if( req.contains("tracking-id-selected") ) {
                if( req.getBoolean("tracking-id-selected") ) {
                    // A tracking-id interaction is created only when no existing one was named in
                    // the request and ScoDAL.isTrackingEnabled reports false for the sco, so a
                    // second save does not add another.
                    if( !req.contains("tracking-interaction-id") && !ScoDAL.isTrackingEnabled(ctx, req.getId(Sco.ID)) ) {
                        AssetInteraction newInteraction = new AssetInteraction();
                        newInteraction.set(AssetInteraction.ASSET_ID, assetId);
                        newInteraction.set(AssetInteraction.TYPE, AssetInteraction.TYPE_TRACKING_ID);
                        newInteraction.set(AssetInteraction.DESCRIPTION, "{lead-source-id}");

                        sortedNewInteractions.put(new Long(99999), newInteraction); // sorts after the copied interactions
                    }
                }
                else if( req.contains("tracking-interaction-id") ) {
                    // Before deleting, the named tracking interaction is loaded and its asset is
                    // checked against the sco through getScoAsset, whose NoData aborts the delete.
                    Row trackingInfo = ctx.fetch(new AssetInteraction(req.getId("tracking-interaction-id")));
                    ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), trackingInfo.getId(AssetInteraction.ASSET_ID));
                    ctx.delete(new AssetInteraction(req.getId("tracking-interaction-id")));
                }
            }

            // add to the bottom of the interaction list.
            for (Iterator iter = sortedNewInteractions.values().iterator(); iter.hasNext();) {
                AssetInteraction newInteraction = (AssetInteraction)iter.next();
                // Each copy asks for the current maximum sequence just before its own update, so
                // successive copies number upward. Example: with a maximum of 4 and three copies,
                // they get 5, 6 and 7, provided each update is visible to the next query.
                newInteraction.set(AssetInteraction.DISPLAY_SEQ, ScoDAL.getMaxAssetDisplaySequence(ctx, assetId) + 1);
                if(!newInteraction.contains(AssetInteraction.NAME)){
                    String assetInteractionName = "Interaction_"+SecureHashUtil.getRandomString(10);
                    newInteraction.set(AssetInteraction.NAME,assetInteractionName);
                }
                ctx.update(newInteraction);
            }

            // fix display sequences in case a middle ment was missing
            ScoDAL.updateDisplaySeq(ctx,req.getId(ScoAsset.SCO_ID));
        }
    }

    /**
     * Saves a participant's question against the transcript found by ticket and returns the saved
     * row. It then records it as a Q&A pod interaction by dispatching save-pod-interaction.
     * Failures in that second step are only logged, so the question stays saved.
     */
    private static class AssetUserQuestionUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-user-question-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AssetUserQuestions assetQuestion = new AssetUserQuestions(req);
            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetQuestion.set(AssetUserQuestions.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            // The question id is read back from the row after this update and forwarded to
            // save-pod-interaction as the pod record's key.
            ctx.update(assetQuestion);
            resp.add("asset-user-question-update", assetQuestion);
            try {
                Id questionId = assetQuestion.getId(AssetUserQuestions.ID);
                req.set(AssetUserQuestions.ID, questionId);
                req.set(AssetUserQuestions.SCO_ID, req.getId(Sco.ID));
                // The request object itself is reused for the nested dispatch, so these extra
                // fields are added on top of what the client sent.
                req.set("podType", "qna");
                req.set(PodInteractionDetail.ASSET_ID, transcriptInfo.getId(Asset.ID));
                ctx.dispatch("save-pod-interaction", req, new ActionResponse());
            }
            catch(Exception ex) {
                logger.error("Error saving question");
            }
        }
    }

    /**
     * Inserts an answer to a participant question on the transcript found by ticket. It then looks
     * up the stored response id and passes it, the answering user and the answer text to
     * save-pod-interaction as a Q&A response.
     */
    private static class AssetUserQuestionResponseUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-user-question-reponse-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AssetUserQuestionResponse assetResponse = new AssetUserQuestionResponse(req);
            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetResponse.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            // Uses insert rather than update, so each call adds a new answer row instead of
            // replacing one.
            ctx.insert(assetResponse);
            resp.add("asset-user-question-reponse-update", assetResponse);
            try {
                // Finds the response just inserted by question id, answer text and transcript id;
                // its response-id is forwarded below.
                Row answerResponse = ReportingDAL.getQandAPodResponse(ctx, assetResponse.getId(AssetUserQuestions.ID), assetResponse.getString(AssetUserQuestionResponse.DESCRIPTION), transcriptInfo.getId(Transcript.ID));
                req.set(AssetUserQuestions.ID, assetResponse.getId(AssetUserQuestions.ID));
                req.set(AssetUserQuestions.SCO_ID, req.getId(Sco.ID));
                req.set("podType", "qna");
                req.set("isReponse", true);
                Id userId = null;
                // The user is the transcript's principal when one is set; for a guest without a
                // principal, the session id is used instead.
                if (!TextUtil.isBlankOrNull(transcriptInfo.getString(Principal.ID))) {
                    userId = transcriptInfo.getId(Principal.ID);
                } else {
                    userId = transcriptInfo.getId(Transcript.SESSION_ID);
                }
                req.set("userId", userId);
                req.set("responseId", answerResponse.getId("response-id"));
                req.set(AssetUserQuestionResponse.DESCRIPTION, assetResponse.getString(AssetUserQuestionResponse.DESCRIPTION));
                req.set(PodInteractionDetail.ASSET_ID, transcriptInfo.getId(Asset.ID));
                ctx.dispatch("save-pod-interaction", req, new ActionResponse());
            }
            catch(Exception ex) {
                logger.error("Error saving question time ");
            }
        }
    }

    /**
     * Validates an interaction and its response texts, then saves both in one call by dispatching
     * asset-interaction-update followed by asset-response-update with the same request.
     */
    private static class AssetInteractionResponseUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-interaction-response-update";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if( req.contains(AssetInteraction.DESCRIPTION) ) {
                // Example: a 1000-character description is rejected for an ordinary interaction
                // (limit 750) but accepted for a text block (limit 1500).
                int descriptionLimit = INTERACTION_DESCRIPTION_LIMIT;
                if( req.contains(AssetInteraction.TYPE) &&
                        req.getString(AssetInteraction.TYPE).equals(AssetInteraction.TYPE_TEXT_BLOCK) ) {
                    descriptionLimit = INTERACTION_TEXT_BLOCK_DESCRIPTION_LIMIT;
                }
                // The length is measured after trimming, so a description of only spaces counts as
                // empty and fails the range check.
                String description = req.getString(AssetInteraction.DESCRIPTION).trim();
                if( description == null || description.length() == 0 || description.length() > descriptionLimit ) {
                    throw new StatusException.Invalid.Range(AssetInteraction.DESCRIPTION, 0, "1", Integer.toString(descriptionLimit));
                }
            }

            // When CSV choices are enabled and csvResponse is present, the per-row length check is
            // skipped and the text is split later in asset-response-update.
            if((req.contains("csvChoicesEnabled") && req.getBoolean("csvChoicesEnabled")) && req.contains("csvResponse")){
                // csv responses are not checked here
            } else {
                if( req.contains("response-description") ) {
                    for (Iterator iter = req.getRows().iterator(); iter.hasNext(); ) {
                        Row row = (Row) iter.next();
                        if (row.contains("response-description")) {
                            String responseDescription = row.getString("response-description").trim();
                            // Each row's response-description must be 1 to 2048 characters after
                            // trimming. The error names the row-specific parameter so the client
                            // can see which entry failed.
                            if (responseDescription == null || responseDescription.length() == 0 || responseDescription.length() > 2048) {
                                throw new StatusException.Invalid.Range(row.realName("response-description"), 0, "1", "2048");
                            }
                        }
                    }
                }
            }

            // A fresh id is allocated when none is given, and both dispatches share it.
            // asset-interaction-update then finds no existing row for it and takes its create
            // path.
            Id interactionId = req.contains(AssetInteraction.ID) ? req.getId(AssetInteraction.ID) : ctx.getNextId();
            req.set(AssetInteraction.ID, interactionId);
            ctx.dispatch("asset-interaction-update", req, resp);
            // optional makes asset-response-update return early when the request has neither
            // response-description nor csvResponse, so an interaction can be saved without
            // responses.
            req.set("optional", true);
            ctx.dispatch("asset-response-update", req, resp);
        }
    }

    /**
     * Creates or updates one interaction. An existing id found in the store is updated after
     * checks of asset ownership and MODIFY permission. Otherwise a new interaction is placed under
     * the meeting's active asset (when a ticket is given) or the sco's asset of the given type. It
     * can also link the interaction to an event sco.
     */
    private static class AssetInteractionUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-interaction-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AssetInteraction assetInteraction = new AssetInteraction(req);

            boolean createNewAssetInteraction = true;
            Id scoId = req.getId(Sco.ID);
            if( req.contains(AssetInteraction.ID) ) {
                Row interactionInfo = null;
                // A NoData for the given id is not an error: it leaves interactionInfo null, and
                // the request is treated as a create with that id.
                try {
                    interactionInfo = ScoDAL.getAssetInteraction(ctx,req.getId(AssetInteraction.ID),false);
                }
                catch (StatusException.NoData ise_nd) {
                }

                if( interactionInfo != null ) {
                    createNewAssetInteraction = false;
                    // Called for what it throws: getScoAsset raises NoData when the stored
                    // interaction's asset is not attached to the request's sco.
                    Row scoAsset = ScoDAL.getScoAsset(ctx, scoId, interactionInfo.getId(AssetInteraction.ASSET_ID));
                    ctx.checkPermissions(Context.Perm.MODIFY, req.getId(ScoAsset.SCO_ID));

                    if(req.contains(AssetInteraction.DESCRIPTION)) {
                        String assetDescription = interactionInfo.getString(AssetInteraction.DESCRIPTION);
                        // A stored description of the form {key} is a message key. If the client
                        // sends back the localized text of that key in the caller's language
                        // unchanged, the request's description is reset to the {key} form, so
                        // other languages keep seeing their own translation.
                        if (assetDescription != null && assetDescription.indexOf('{') == 0) {
                            int end = assetDescription.indexOf('}');
                            String lang = ctx.getLanguage();
                            if (end != -1 && lang != null) {
                                String existingLocalizedDescription = (String) LocalizedMessages.getMessage(lang, assetDescription.substring(1, end), false);
                                String requestedDescription = req.getString(AssetInteraction.DESCRIPTION);
                                if (requestedDescription != null && existingLocalizedDescription != null && requestedDescription.equals(existingLocalizedDescription)) {
                                    req.set(AssetInteraction.DESCRIPTION, assetDescription);
                                }
                            }
                        }
                    }
                }
            }
            // The ticket path serves in-room calls. The transcript is found by ticket, retried
            // with the x- prefix, the caller needs VIEW on the transcript's sco, and the
            // interaction goes under that sco's meeting active asset.
            if( createNewAssetInteraction ) {
                if( req.contains(Transcript.TICKET) ){
                    Row transcriptInfo;

                    try {
                        transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                    }
                    catch (StatusException.NoData exc) {
                        // retry with the "x-" ticket prefix
                        transcriptInfo = getTranscriptByTicket(ctx, "x-" + req.getString(Transcript.TICKET));
                    }
                    Id transcriptScoId = transcriptInfo.getId(Transcript.SCO_ID);

                    ctx.checkPermissions(Context.Perm.VIEW, transcriptScoId);
                    Row fcsMeetingAsset = ScoDAL.getMeetingActiveAsset(ctx, transcriptScoId);
                    assetInteraction.set(AssetInteraction.ASSET_ID, fcsMeetingAsset.getId(ScoAsset.ASSET_ID));
                }else{
                    // Without a ticket, the caller needs MODIFY on the sco, and the asset of the
                    // requested type is used, or created when absent.
                    ctx.checkPermissions(Context.Perm.MODIFY, scoId);
                    Row assetInfo = null;
                    try {
                        assetInfo = ScoDAL.getAsset(ctx, scoId, req.getString(ScoAsset.TYPE));
                    }
                    catch (StatusException.NoData exc) {
                        assetInfo = DataManager.createAsset(ctx, new Sco(scoId), req.getString(ScoAsset.TYPE), null, null, null, 0);
                    }

                    assetInteraction.set(AssetInteraction.ASSET_ID, assetInfo.getId(Asset.ID));
                }

                // Inside this branch the display sequence always becomes the asset's current
                // maximum + 1. A name is generated only here, so a create request that carries its
                // own display-seq but no name gets no generated name.
                if(!req.contains(AssetInteraction.DISPLAY_SEQ)){
                    assetInteraction.set(AssetInteraction.DISPLAY_SEQ,
                            req.contains(AssetInteraction.DISPLAY_SEQ)
                                    ? req.getLong(AssetInteraction.DISPLAY_SEQ)
                                    : ScoDAL.getMaxAssetDisplaySequence(ctx, assetInteraction.getId(AssetInteraction.ASSET_ID))+1);

                    if(!req.contains(AssetInteraction.NAME)){
                        String assetInteractionName = "Interaction_"+SecureHashUtil.getRandomString(10);
                        assetInteraction.set(AssetInteraction.NAME,assetInteractionName);
                    }
                }
            }

            ctx.update(assetInteraction);

            // The VIEW check on the event sco must pass before the event-to-interaction link row
            // is written; the interaction itself is already saved at this point.
            if( req.contains("update-event-sco") ){
                ctx.checkPermissions(Context.Perm.VIEW, req.getId("update-event-sco"));
                ScoInteraction parentScoInteraction = new ScoInteraction();
                parentScoInteraction.set(ScoInteraction.SCO_ID, req.getId("update-event-sco"));
                parentScoInteraction.set(ScoInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                ctx.update(parentScoInteraction);
            }

            // Callers such as update-poll-results read the new interaction's id from the result
            // entry added under this name.
            resp.add("asset-interaction", assetInteraction);
        }
    }

    /**
     * Saves the response options of one interaction, either from per-row fields or from a CSV
     * string, then calls deleteAssetResponses with the highest sequence written. VIEW permission
     * on the sco is required, and the optional flag lets a combined save skip this step.
     */
    private static class AssetResponseUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "asset-response-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(ScoAsset.SCO_ID));

            if (req.contains("optional") && req.getBoolean("optional")) {
                if (!req.contains("response-description") && !(req.contains("csvResponse"))){
                    return;
                }
            }

            Row interactionInfo = ctx.fetch(new AssetInteraction(req.getId(AssetInteraction.ID)));
            Id interactionAssetId = interactionInfo.getId(AssetInteraction.ASSET_ID);
            List<Row> rowsFromReqList = req.getRows().toList();
            // The first request row must exist; an empty row list makes get(0) throw. Its id is
            // used to look the interaction up under its own asset.
            AssetResponse anyAresp = new AssetResponse(rowsFromReqList.get(0));
            Id responseInteractionId = anyAresp.getId(AssetResponse.ID);
            // Both lookups are kept for what they throw: NoData when the interaction is not under
            // that asset, or when the asset is not attached to the sco.
            Row interactionRespinfo = ScoDAL.getAssetInteraction(ctx, interactionAssetId, responseInteractionId);
            Row scoAsset = ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), interactionAssetId);

            int maxDisplaySeq = 0;
            // if comma seperator values is enabled
            if((req.contains("csvChoicesEnabled") && req.getBoolean("csvChoicesEnabled")) && req.contains("csvResponse")){

                // splits the comma seperated string to an array
                StringTokenizer tokens = new StringTokenizer(req.getString("csvResponse"), "\n,");

                int displaySeq = 1;
                // create a new aResponse for every string
                while (tokens.hasMoreElements()) {
                    String answer = tokens.nextToken().trim();
                    if(answer.length() == 0)
                        continue;

                    // Each CSV answer starts from the whole request's fields and then gets its own
                    // description and sequence.
                    AssetResponse aresp = new AssetResponse(req);

                    aresp.set(AssetResponse.DESCRIPTION, answer);
                    aresp.set(AssetResponse.DISPLAY_SEQ, String.valueOf(displaySeq));
                    displaySeq++;

                    ctx.update(aresp);
                    maxDisplaySeq = Math.max(maxDisplaySeq, (int) aresp.getLong(AssetResponse.DISPLAY_SEQ));

                }
            }
            else{
                // Row mode: response-description and response-display-seq are accepted as aliases
                // and copied onto the standard description and display-seq fields before saving.
                for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
                    Row row = (Row)iter.next();
                    AssetResponse aresp = new AssetResponse(row);
                    if(row.contains("response-description")){
                        aresp.set(AssetResponse.DESCRIPTION, aresp.getString("response-description"));
                    }
                    if(row.contains("response-display-seq")){
                        aresp.set(AssetResponse.DISPLAY_SEQ, aresp.getString("response-display-seq"));
                    }
                    ctx.update(aresp);
                    maxDisplaySeq = Math.max(maxDisplaySeq, (int) aresp.getLong(AssetResponse.DISPLAY_SEQ));
                }
            }
            // The highest display sequence just written is passed as the threshold;
            // asset-interaction-delete passes 0 to this same call to clear every response of an
            // interaction.
            ScoDAL.deleteAssetResponses(ctx, req.getId(AssetResponse.ID), maxDisplaySeq);
        }
    }

    /**
     * Action wrapper around the shared static updateTranscriptInteraction.
     */
    private static class TranscriptInteractionUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "transcript-interactions-update";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            updateTranscriptInteraction(ctx,req,resp);
        }
    }

    /**
     * Records that a participant downloaded content, against the transcript found by ticket. Zip
     * downloads send a JSON array of URL-encoded file names, and one record is written per name.
     * Every exception is caught and logged, so the caller sees success even when nothing was
     * stored.
     */
    private static class UserDownloadContentUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "user-download-content-update";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) {
            try {
                if(req.contains("fileDownloadZip") && req.getBoolean("fileDownloadZip")){
                    // Each name in fileLists is URL-decoded and written into the shared request
                    // before the row is built, so each iteration's record carries only its own
                    // file name.
                    JSONArray fileLists = new JSONArray(req.getString("fileLists"));
                    for(int i = 0; i < fileLists.length(); i++){
                        req.set(UserDownloadContent.CONTENT_NAME,URLDecoder.decode(fileLists.getString(i)));
                        UserDownloadContent downloadContent = new UserDownloadContent(req);
                        // The transcript is looked up again for each file, although the ticket
                        // does not change inside the loop.
                        Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                        downloadContent.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
                        ctx.update(downloadContent);
                    }
                    resp.add("user-download-content-update", Row.emptyRow());
                }
                else{
                    UserDownloadContent downloadContent = new UserDownloadContent(req);
                    Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                    downloadContent.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
                    ctx.update(downloadContent);
                    resp.add("user-download-content-update", downloadContent);
                }
            } catch (StatusException.NoData nd) {
                // A ticket with no transcript raises NoData; that case is logged as a download by
                // an unregistered user and no record is made.
                logger.info("File downloaded by user is not a registered user, not making this entry");
            } catch (Exception e) {
                logger.error("Exception thrown",e);
            }
        }
    }

    /**
     * Saves an event's lead-qualification criteria row straight from the request once VIEW_REPORT
     * on the sco passes. The saved row is returned under the info action's name.
     */
    private static class EventLeadsCriteriaUpdate extends ActionHandler {
        @Override
        public String getName() {
            return "event-lead-criteria-update";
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
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            ScoLeadCriteria scoLeadCriteria = new ScoLeadCriteria(req);
            ctx.update(scoLeadCriteria);

            resp.add("event-lead-criteria-info", scoLeadCriteria);

        }
    }

    /**
     * Returns an event's lead-criteria rule XML wrapped in CDATA, so the rule is sent as text
     * inside the response element rather than parsed into it.
     */
    private static class EventLeadsCriteriaInfo extends ActionHandler {
        @Override
        public String getName() {
            return "event-lead-criteria-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row criteria;
            String criteriaXml;
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            try {
                criteria = ctx.fetch(new ScoLeadCriteria(req));
                criteriaXml = criteria.getString(ScoLeadCriteria.CRITERIA_RULE);
            }
            catch (StatusException.NoData nd) {
                criteriaXml = "<?xml version='1.0' encoding='utf-8'?><QualifiedLead operation='and'><Rule type = 'Attendance'  minDuration ='0'></Rule></QualifiedLead>";
            }
            Element criteriaElement = new Element("event-lead-criteria-info");
            criteriaElement.addContent(new CDATA(criteriaXml));

            resp.add(criteriaElement);
        }
    }

    /**
     * Thin delegate kept public so other managers can use the tracking entry point.
     */
    public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws Exception {
        return ScoDAL.getTranscriptFromSession(ctx, sco, scoReview, useCurrent);
    }

    /**
     * Thin delegate to ScoDAL. When no transcript matches the ticket, NoData reaches callers,
     * several of which catch it and retry with an x- prefix.
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
        return ScoDAL.getTranscriptByTicket(ctx, ticket);
    }

    /**
     * Stores one poll's results from a meeting. It creates the poll interaction, then adds answer
     * options unless the poll is open-ended, then records each participant's answer. For events it
     * also dispatches track-poll-reporting, and finally it saves the poll's active time. Each step
     * is a separate dispatch built from a subset of the original parameters, and the first step
     * that fails ends the chain.
     */
    private static class UpdatePollResults extends ActionHandler {

        /**
         * Request parameter names reused by update-survey-results and update-quiz-results through
         * UpdatePollResults.CALLER_TICKET and NO_UPGRADE_PRINCIPALID.
         */
        public static String QUESTION_DESCRIPTION = "question-description";
        public static String ANSWER_DESCRIPTION = "answer-description";

        public static String USER_ANSWER_RESPONSE = "user-answer-response";
        public static String USER_ANSWER_TICKET = "user-answer-ticket";
        public static String CALLER_TICKET = "caller-ticket";
        public static String NO_UPGRADE_PRINCIPALID = "no-upgrade-principalID";

        // for events the poll is also tracked against the sco passed as pt-sco-id
        public static String IS_EVENT = "is-event";

        /**
         * pt- parameters carry the event-side sco, answers and tickets used for the event
         * poll-reporting dispatch.
         */
        public static String PT_SCO_ID = "pt-sco-id";
        public static String PT_USER_ANSWER_RESPONSE = "pt-user-answer-response";
        public static String PT_USER_ANSWER_TICKET = "pt-user-answer-ticket";

        public static String ASSET_INTERATION = "asset-interaction";

        public static String UPDATE_EVENT_SCO = "update-event-sco";

        @Override
        public String getName() {
            return "update-poll-results";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Values are string arrays, and the sub-request maps below are assembled from these
            // same arrays.
            Map<String, String[]> reqMap = req.getMap();

            boolean isEvent = req.getBoolean(IS_EVENT);

            //for asset-interaction create
            String[] ticket = reqMap.get(Transcript.TICKET);
            String[] description = reqMap.get(QUESTION_DESCRIPTION);
            String[] score = reqMap.get(TranscriptInteraction.SCORE);
            String[] scoId = reqMap.get(Sco.ID);
            String[] intrType = reqMap.get(AssetInteraction.TYPE);
            String[] callerTicket = reqMap.get(CALLER_TICKET);

            // Build request for asset-interaction-update. It carries no interaction id, so that
            // handler creates a new interaction under the meeting's active asset found through the
            // ticket.
            Map<String, String[]> aMap = new HashMap<>();
            aMap.put(Transcript.TICKET, ticket);
            aMap.put(AssetInteraction.DESCRIPTION, description);
            aMap.put(TranscriptInteraction.SCORE, score);
            aMap.put(Sco.ID, scoId);
            aMap.put(AssetInteraction.TYPE, intrType);
            if(isEvent){
                String[] aUpdEvntSco = reqMap.get(UPDATE_EVENT_SCO);
                aMap.put(UPDATE_EVENT_SCO, aUpdEvntSco);
            }

            ActionRequest aReq = new ActionRequest(aMap, ctx);

            //for transcript-interactions-update
            String[] cResponse = reqMap.get(USER_ANSWER_RESPONSE);
            String[] cTicket = reqMap.get(USER_ANSWER_TICKET);
            String[] cNUPID = reqMap.get(NO_UPGRADE_PRINCIPALID);

            // Build request for transcript-interactions-update. The interaction id is added later,
            // once the interaction exists.
            Map<String, String[]> cMap = new HashMap<>();
            cMap.put(TranscriptInteraction.RESPONSE, cResponse);
            cMap.put(Transcript.TICKET, cTicket);
            cMap.put(TranscriptInteraction.SCORE, score);
            cMap.put(CALLER_TICKET, callerTicket);
            cMap.put(NO_UPGRADE_PRINCIPALID, cNUPID);
            cMap.put(Sco.ID, scoId);

            ActionRequest cReq = new ActionRequest(cMap, ctx);

            // for event/course, add to asset_interaction_detail too
            String[] dResponse;
            String[] dScoId;
            String[] dTicket;

            Map<String, String[]> dMap = new HashMap<>();
            ActionRequest dReq;

            //make dispatch calls
            ctx.dispatch("asset-interaction-update", aReq, resp);

            if(ActionResponse.OK != resp.getStatus()) {
                logger.error("Call to asset-interaction-update failed in update-poll-results"
                        + " status code=" + resp.getStatus().getCode() + " subcode=" + resp.getStatus().getSubcode());
                return;
            }

            // Reads the new interaction's id from the asset-interaction entry that
            // asset-interaction-update adds to the shared response.
            String itrID = (String) ( (Map) resp.getResultMap().get(ASSET_INTERATION )).get(AssetInteraction.ID);

            // add asset response only when it's not open-ended question
            if (!intrType[0].equals(AssetInteraction.TYPE_OPEN_ENDED)) {
                String[] bResponse = reqMap.get(AssetResponse.RESPONSE);
                String[] bDescription = reqMap.get(ANSWER_DESCRIPTION);
                String[] bDisplaySeq = reqMap.get(AssetResponse.DISPLAY_SEQ);

                Map<String, String[]> bMap = new HashMap<>();
                bMap.put(AssetResponse.RESPONSE, bResponse);
                bMap.put(Transcript.TICKET, ticket);
                bMap.put(AssetResponse.DESCRIPTION, bDescription);
                bMap.put(Sco.ID, scoId);
                bMap.put(AssetResponse.DISPLAY_SEQ, bDisplaySeq);

                ActionRequest bReq = new ActionRequest(bMap,ctx);

                // asset-response-update fetches the interaction by this id and deletes responses
                // past the highest option sequence written.
                bReq.set(AssetInteraction.ID, itrID);

                ctx.dispatch("asset-response-update", bReq, resp);

                if(ActionResponse.OK != resp.getStatus()) {
                    logger.error("Call to asset-response-update failed in update-poll-results"
                            + " status code=" + resp.getStatus().getCode() + " subcode=" + resp.getStatus().getSubcode());
                    return;
                }
            }

            // Links each participant's answer row to the interaction created above.
            cReq.set(AssetInteraction.ID, itrID);

            ctx.dispatch("transcript-interactions-update", cReq, resp);

            if(ActionResponse.OK != resp.getStatus()) {
                logger.error("Call to transcript-interactions-update failed in update-poll-results"
                        + " status code=" + resp.getStatus().getCode() + " subcode=" + resp.getStatus().getSubcode());
                return;
            }

            //for tracking poll in event
            if(isEvent) {
                dScoId = reqMap.get(PT_SCO_ID);
                dResponse = reqMap.get(PT_USER_ANSWER_RESPONSE);
                dTicket = reqMap.get(PT_USER_ANSWER_TICKET);
                dMap.put(Sco.ID, dScoId);
                dMap.put(AssetInteraction.DESCRIPTION, description);
                dMap.put(AssetInteraction.TYPE, intrType);
                dMap.put(CALLER_TICKET, callerTicket);
                dMap.put(TranscriptInteraction.RESPONSE, dResponse);
                dMap.put(Transcript.TICKET, dTicket);

                dReq = new ActionRequest(dMap, ctx);

                dReq.set(AssetInteraction.ID, itrID);

                ctx.dispatch("track-poll-reporting", dReq, resp);

                if(ActionResponse.OK != resp.getStatus()) {
                    logger.error("Call to track-poll-reporting failed in update-poll-results"
                            + " status code=" + resp.getStatus().getCode() + " subcode=" + resp.getStatus().getSubcode());
                    return;
                }
            }

            // save active time of the poll
            try  {
                ActionRequest pollTimeReq = new ActionRequest(reqMap, ctx);
                pollTimeReq.set(Transcript.TICKET, req.getString(CALLER_TICKET));
                pollTimeReq.set(Sco.ID, req.getString(Sco.ID));
                if(isEvent) {
                    pollTimeReq.set(Sco.ID, req.getString(PT_SCO_ID));
                }
                pollTimeReq.set("podType", req.getString("podType"));
                pollTimeReq.set("featureName", req.getString("featureName"));
                pollTimeReq.set("featureValue", req.getString("featureValue"));
                pollTimeReq.set(AssetInteraction.ID, itrID);

                ctx.dispatch("save-pod-interaction", pollTimeReq, resp);

                if(ActionResponse.OK != resp.getStatus()) {
                    logger.error("Call to save-pod-interaction failed to update poll time"
                            + " status code=" + resp.getStatus().getCode() + " subcode=" + resp.getStatus().getSubcode());
                    return;
                }
            }
            catch(Exception ex) {
                logger.error("Call to save-pod-interaction failed to update poll time Exception :" + ex.getMessage());

            }
        }
    }

    /**
     * Stores a finished survey in one pass. It creates the survey's root interaction and
     * optionally links it to an event sco, then writes description, anonymity, message, start time
     * and end time as ACL fields under the root id. Named surveys get a per-participant status and
     * per-question responses; anonymous surveys get one aggregated JSON record. Each question
     * becomes a child interaction, with options unless it is short-answer.
     */
    private static class UpdateSurveyResults extends ActionHandler {

        public static final String SURVEY_PREFIX = "Survey_";

        @Override
        public String getName() {
            return "update-survey-results";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctxInput, ActionRequest req, ActionResponse rsp) throws Exception {
            // Create a new context for console calls (similar to quiz implementation)
            boolean createdNewContext = false;
            Context ctx = ctxInput;

            // Console callers get a new Context built with the request's ticket; the finally block
            // closes it only in that case, and never closes the caller's own context.
            if ("console".equals(ctxInput.getCallerName())) {
                ctx = new Context(ctxInput.getUri(), ctxInput.getCookie(), req.getString(Transcript.TICKET),
                        ctxInput.getHost(), ctxInput.getProto(), ctxInput.getRequestMethod(),
                        ctxInput.getHost(), ctxInput.getPort(), null, true, false);
                createdNewContext = true;
            }

            try {
                Map<String, String[]> reqMap = req.getMap();

                String ticket = req.getString(Transcript.TICKET);
                String scoId = req.getString(Sco.ID);
                String eventScoId = req.getString("update-event-sco");

                String surveyName = req.getString("name");
                String surveyDescription = req.getString("survey-description");
                boolean isAnonymous = req.getBoolean("is-anonymous");
                String messageForParticipants = req.getString("message-for-participants");
                Long startTime = req.getLong("startTime");

                // create interaction
                Row sourceRow = Row.emptyRow()
                        .set(Transcript.TICKET, ticket)
                        .set(AssetInteraction.DESCRIPTION, surveyName)
                        .set(Sco.ID, scoId)
                        .set(AssetInteraction.TYPE, AssetInteraction.TYPE_SURVEY)
                        .set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_SURVEY);
                // The root interaction's id ties the rest together: it becomes the ACL id for the
                // metadata fields, the SOURCE_INTERACTION_ID of every question and status
                // interaction, and the key of the anonymous aggregate record.
                String sourceitrID = insertSurveyAssetInteraction(ctx, sourceRow);

                // Insert event_sco_interaction record if this is an event
                if (eventScoId != null && !eventScoId.isEmpty()) {
                    Map<String, String[]> aMap = new HashMap<>();
                    aMap.put(Transcript.TICKET, new String[]{ticket});
                    aMap.put(AssetInteraction.DESCRIPTION, new String[]{surveyName});
                    aMap.put(TranscriptInteraction.SCORE, new String[]{"0"});
                    aMap.put(Sco.ID, new String[]{scoId});
                    aMap.put(AssetInteraction.TYPE, new String[]{AssetInteraction.TYPE_SURVEY});
                    aMap.put(AssetInteraction.ID, new String[]{sourceitrID});
                    aMap.put("update-event-sco", new String[]{eventScoId});

                    ActionRequest aReq = new ActionRequest(aMap, ctx);
                    ActionResponse aResp = new ActionResponse();

                    ctx.dispatch("asset-interaction-update", aReq, aResp);

                    if (ActionResponse.OK != aResp.getStatus()) {
                        logger.error("Call to asset-interaction-update failed in update-survey-results status code=" + aResp.getStatus().getCode() + " subcode=" + aResp.getStatus().getSubcode());
                    }
                }


                setSurveyMetadata(ctx, sourceitrID, scoId, surveyDescription, isAnonymous, messageForParticipants);
                setSurveyStartAndEndTime(ctx, req, sourceitrID);

                // process participants tickets and insert them to transcript interaction detail
                if (!isAnonymous){
                    processSurveyParticipantStatus(ctx, req, ticket, scoId, sourceitrID);
                } else {
                    processAnonymousSurveyData(ctx, req, scoId, sourceitrID);
                }

                // process questions and insert into interaction table
                processSurveyQuestions(ctx, req, ticket, scoId, sourceitrID, isAnonymous, startTime);

            } finally {
                // Clean up the context if it was created for console calls
                if (createdNewContext) {
                    ctx.close();
                }
            }
        }

        /**
         * Inserts one survey interaction under the active meeting asset of the sco behind the
         * ticket's transcript. It takes the next display sequence and a random Survey_ name, and
         * returns the new id as a string.
         */
        public String insertSurveyAssetInteraction(Context ctx, Row row) throws Exception {
            AssetInteraction assetInteraction = new AssetInteraction(row);
            Row transcriptInfo = getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
            Id transcriptScoId = transcriptInfo.getId(Transcript.SCO_ID);

            Row fcsMeetingAsset = ScoDAL.getMeetingActiveAsset(ctx, transcriptScoId);
            assetInteraction.set(AssetInteraction.ASSET_ID, fcsMeetingAsset.getId(ScoAsset.ASSET_ID));

            assetInteraction.set(AssetInteraction.DISPLAY_SEQ,
                    ScoDAL.getMaxAssetDisplaySequence(ctx, assetInteraction.getId(AssetInteraction.ASSET_ID)) + 1);

            String assetInteractionName = SURVEY_PREFIX + SecureHashUtil.getRandomString(10);
            assetInteraction.set(AssetInteraction.NAME, assetInteractionName);
            ctx.update(assetInteraction);
            return assetInteraction.getString(AssetInteraction.ID);
        }

        /**
         * Questions are processed in order of their display sequence, compared as integers after
         * dropping any fractional part, so "10.0" sorts after "9". Checked exceptions are wrapped
         * in RuntimeException to leave the lambdas; the first failure stops the remaining
         * questions but keeps those already inserted.
         */
        private void processSurveyQuestions(Context ctx, ActionRequest req, String ticket, String scoId, String sourceitrID, boolean isAnonymous, Long startTime)  throws Exception {
            String callerTicket = req.getString(UpdatePollResults.CALLER_TICKET);
            String cNUPID = req.getString(UpdatePollResults.NO_UPGRADE_PRINCIPALID);
            req.getRows().toList()
                    .stream()
                    .sorted((first, second) -> {
                        try {
                            return Integer.valueOf(removeTrailingDecimal(first.getString(AssetInteraction.DISPLAY_SEQ)))
                                    .compareTo(Integer.parseInt(removeTrailingDecimal(second.getString(AssetInteraction.DISPLAY_SEQ))));
                        } catch (NumberFormatException | StatusException.Invalid ex) {
                            throw new RuntimeException(ex);
                        }
                    })
                    .forEach(row -> {

                        try {
                            // create interaction
                            Row reqRow = Row.emptyRow()
                                    .set(Transcript.TICKET, ticket)
                                    .set(AssetInteraction.DESCRIPTION, row.getString(AssetInteraction.DESCRIPTION))
                                    .set(Sco.ID, scoId)
                                    .set(AssetInteraction.TYPE, mapSurveyPodTypeToCpsType(row.getString(AssetInteraction.TYPE)))
                                    .set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_SURVEY)
                                    .set(AssetInteraction.SOURCE_INTERACTION_ID, sourceitrID)
                                    .set(AssetInteraction.IS_REQUIRED, row.getBoolean(AssetInteraction.IS_REQUIRED));
                            String itrID = insertSurveyAssetInteraction(ctx, reqRow);

                            // Options are stored for every type except short-answer, which maps to
                            // open-ended.
                            if (!mapSurveyPodTypeToCpsType(row.getString(AssetInteraction.TYPE)).equals(AssetInteraction.TYPE_OPEN_ENDED)) {
                                processSurveyQuestionOptions(ctx, row, ticket, scoId, itrID);
                            }

                            if (!isAnonymous){
                                processSurveyQuestionParticipantResponses(ctx, req, row, ticket, scoId, itrID, callerTicket, cNUPID, startTime);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        }

        /**
         * Turns one question's options into AssetResponse rows. The options string loses its first
         * and last characters and is split on commas; descriptions get the comma marker restored;
         * sequences are numbered by position. Example: options "[a,b,c]" gives responses a, b and
         * c with sequences 1, 2 and 3.
         */
        private void processSurveyQuestionOptions(Context ctx, Row row, String ticket, String scoId, String itrID) throws Exception {
            String[] bResponse = stripSE(row.getString("options")).split(",");
            String[] bDescription = normalizeQuestionAnswerComma(
                                    stripSE(row.getString("options-description")).split(","));
            String[] bDisplaySeq = new String[bResponse.length];
            for (int i = 0; i < bResponse.length; i++) {
                bDisplaySeq[i] = String.valueOf(i+1);
            }

            Map<String, String[]> bMap = new HashMap<>();
            bMap.put(AssetResponse.RESPONSE, bResponse);
            bMap.put(Transcript.TICKET, new String[]{ticket});
            bMap.put(AssetResponse.DESCRIPTION, bDescription);
            bMap.put(Sco.ID, new String[]{scoId});
            bMap.put(AssetResponse.DISPLAY_SEQ, bDisplaySeq);
            bMap.put(AssetInteraction.ID, new String[]{itrID});

            ActionRequest bReq = new ActionRequest(bMap,ctx);

            // The parallel arrays are read back as request rows, one per option, and each row is
            // saved as its own AssetResponse.
            for (Iterator iter = bReq.getRows().iterator(); iter.hasNext();) {
                Row bRow = (Row)iter.next();
                AssetResponse aresp = new AssetResponse(bRow);
                ctx.update(aresp);
            }
        }

        /**
         * For each participant whose status is started, adds a survey-started status interaction
         * under the root, plus an answer row on that participant's transcript with score 0.
         * Without a status list nothing happens; when the ticket and status lists differ in
         * length, a warning is logged and no participant is processed.
         */
        private void processSurveyParticipantStatus(Context ctx, ActionRequest req, String ticket, String scoId, String sourceitrID) throws Exception {
            if (!req.contains("survey-participants-status")) return;

            String[] participantTickets = stripSE(req.getString("survey-participants-ticket")).split(",");
            String[] participantStatuses = stripSE(req.getString("survey-participants-status")).split(",");

            if (participantTickets.length != participantStatuses.length) {
                logger.warn("Mismatch between participant tickets and statuses arrays");
                return;
            }

            for (int i = 0; i < participantTickets.length; i++) {
                if ("started".equals(participantStatuses[i])) {
                    // Create a status interaction for tracking participant engagement
                    Row surveyStartedInteractionRow = Row.emptyRow()
                            .set(Transcript.TICKET, ticket)
                            .set(AssetInteraction.DESCRIPTION, "survey-started")
                            .set(Sco.ID, scoId)
                            .set(AssetInteraction.TYPE, AssetInteraction.TYPE_SURVEY_STATUS)
                            .set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_SURVEY)
                            .set(AssetInteraction.SOURCE_INTERACTION_ID, sourceitrID);

                    // A separate status interaction is created for each started participant, each
                    // inserted with the caller's ticket and so placed under the caller's meeting
                    // asset.
                    String surveyStartedInteractionID = insertSurveyAssetInteraction(ctx, surveyStartedInteractionRow);
                    createParticipantStatusTranscriptInteraction(ctx, participantTickets[i], surveyStartedInteractionID);
                }
            }
        }

        /**
         * Writes a score-0 transcript interaction for one participant. Failures are logged with
         * the ticket and do not stop the other participants.
         */
        private void createParticipantStatusTranscriptInteraction(Context ctx, String participantTicket, String statusInteractionID) throws Exception {
            try {
                TranscriptInteraction statusTInter = new TranscriptInteraction();

                Row transcriptInfo = getTranscriptByTicket(ctx, participantTicket);
                Id transcriptId = transcriptInfo.getId(Transcript.ID);

                statusTInter.set(TranscriptInteraction.ID, transcriptId);
                statusTInter.set(TranscriptInteraction.INTERACTION_ID, statusInteractionID);
                statusTInter.set(TranscriptInteraction.SCORE, 0L);

                ctx.update(statusTInter);
            } catch (Exception e) {
                logger.warn("Failed to create status tracking for participant {}: {}", participantTicket, e.getMessage());
            }
        }

        /**
         * Records every participant's answer to one question on their own transcript, with score
         * 0, using the survey's start and submit timestamps as the row's created and modified
         * times. The number of participant tickets caps how many pieces the response list is split
         * into.
         */
        private void processSurveyQuestionParticipantResponses(
                Context ctx, ActionRequest req, Row row, String ticket, String scoId, String itrID, String callerTicket, String cNUPID, Long startTime)  throws Exception {

            String[] parTickets = stripSE(req.getString("survey-participants-ticket")).split(",");

            int numberOfParticipants = parTickets.length;

            String[] parStartTimestamps = stripSE(req.getString("survey-participants-start-timestamp")).split(",");
            String[] parSubmitTimestamps = stripSE(req.getString("survey-participants-submit-timestamp")).split(",");


            String[] cResponse = normalizeQuestionAnswerComma(
                parseSurveyResponse(row.getString("question-participants-resp"), mapSurveyPodTypeToCpsType(row.getString(AssetInteraction.TYPE)), numberOfParticipants));
            String[] cTicket = stripSE(row.getString("question-participants-ticket")).split(",");
            // Start and submit timestamps are per participant, converted from epoch milliseconds
            // into local time text in the caller's time zone.
            String[] cDateCreated = convertSurveyResponseTimesMiliseconds(ctx, parStartTimestamps);
            String[] cDateModified = convertSurveyResponseTimesMiliseconds(ctx, parSubmitTimestamps);

            Map<String, String[]> cMap = new HashMap<>();
            cMap.put(TranscriptInteraction.RESPONSE, cResponse);
            cMap.put(Transcript.TICKET, cTicket);
            cMap.put(UpdatePollResults.CALLER_TICKET, new String[]{callerTicket});
            cMap.put(UpdatePollResults.NO_UPGRADE_PRINCIPALID, new String[]{cNUPID});
            cMap.put(Sco.ID, new String[]{scoId});
            cMap.put(TranscriptInteraction.DATE_CREATED, cDateCreated);
            cMap.put(TranscriptInteraction.DATE_MODIFIED, cDateModified);
            cMap.put(AssetInteraction.ID, new String[]{itrID});

            ActionRequest cReq = new ActionRequest(cMap, ctx);

            for (Iterator iter = cReq.getRows().iterator(); iter.hasNext();) {
                Row cRow = (Row)iter.next();
                TranscriptInteraction tInter = new TranscriptInteraction(cRow);
                Row transcriptInfo = getTranscriptByTicket(ctx, tInter.getString(Transcript.TICKET));
                Id transcriptId = transcriptInfo.getId(Transcript.ID);
                tInter.set(TranscriptInteraction.ID, transcriptId);
                tInter.set(TranscriptInteraction.SCORE, 0L);

                ctx.update(tInter);

                // The saved row is read back so setQuizTranscriptDetailTime gets the stored
                // transcript id and interaction id together with the row's times.
                Row surveyTranscriptDetail = ctx.fetch(tInter);
                TranscriptDAL.setQuizTranscriptDetailTime(ctx, surveyTranscriptDetail.getId(Transcript.ID), surveyTranscriptDetail.getId(TranscriptInteraction.INTERACTION_ID),
                        cRow.getDate("date-created"), cRow.getDate("date-modified"));

            }
        }

        /**
         * Creates the ACL row for the survey under its sco, then stores description and anonymity
         * (1 or 0). The participant message is stored only when it is non-blank after trimming.
         */
        private static void setSurveyMetadata(Context ctx, String surveyId, String scoId, String description, boolean isAnonymous, String messageForParticipants) throws Exception {

            Acl surveyAcl = new Acl();
            surveyAcl.set(Acl.ID, surveyId);
            surveyAcl.set(Acl.PARENT_ID, scoId);
            ctx.update(surveyAcl);

            AclField surveyDescription = new AclField();
            surveyDescription.set(AclField.ID, surveyId);
            surveyDescription.set(AclField.FIELD_ID, FieldName.AF_SURVEY_DESCRIPTION);
            surveyDescription.set(AclField.VALUE, description);
            ctx.update(surveyDescription);

            AclField surveyIsAnonymous = new AclField();
            surveyIsAnonymous.set(AclField.ID, surveyId);
            surveyIsAnonymous.set(AclField.FIELD_ID, FieldName.AF_SURVEY_IS_ANONYMOUS);
            surveyIsAnonymous.set(AclField.VALUE, isAnonymous ? 1L : 0L);
            ctx.update(surveyIsAnonymous);

            if ((messageForParticipants != null) && !messageForParticipants.trim().isEmpty()) {
                AclField surveyMessage = new AclField();
                surveyMessage.set(AclField.ID, surveyId);
                surveyMessage.set(AclField.FIELD_ID, FieldName.AF_SURVEY_MESSAGE_FOR_PARTICIPANTS);
                surveyMessage.set(AclField.VALUE, messageForParticipants);
                ctx.update(surveyMessage);
            }
        }

        /**
         * startTime is required and is unboxed from Long. endTime is optional, and no end-time
         * field is written when it is absent.
         */
        private static void setSurveyStartAndEndTime(Context ctx, ActionRequest req, String surveyId) throws Exception {

            AclField surveyStartTime = new AclField();
            surveyStartTime.set(AclField.ID, surveyId);
            surveyStartTime.set(AclField.FIELD_ID, FieldName.AF_SURVEY_START_TIME);
            surveyStartTime.set(AclField.VALUE, convertSurveyMilisecondsTime(ctx, req.getLong("startTime")));
            ctx.update(surveyStartTime);

            // update survey end time
            Long endTime = req.getLong("endTime");
            if (null != endTime) {
                AclField surveyEndTime = new AclField();
                surveyEndTime.set(AclField.ID, surveyId);
                surveyEndTime.set(AclField.FIELD_ID, FieldName.AF_SURVEY_END_TIME);
                surveyEndTime.set(AclField.VALUE, convertSurveyMilisecondsTime(ctx, endTime));
                ctx.update(surveyEndTime);
            }
        }

        /**
         * Converts epoch milliseconds to local date-time text in the context's time zone. Example:
         * 0 in a UTC context gives "1970-01-01T00:00:00.000".
         */
        private static String convertSurveyMilisecondsTime(Context ctx, long surveyStartTimeMiliseconds) throws Exception {

            Instant instantOfSurveyStartTime = Instant.ofEpochMilli(surveyStartTimeMiliseconds);
            ZoneId zoneId = ZoneId.of(ctx.getTimezone().getID());
            LocalDateTime surveyStartTime = LocalDateTime.ofInstant(instantOfSurveyStartTime, zoneId)
                .truncatedTo(ChronoUnit.MILLIS);
            return surveyStartTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        }

        private static String[] convertSurveyResponseTimesMiliseconds(Context ctx, String[] timestamps) throws Exception {
            String[] timestampsAsDate = new String[timestamps.length];
            for (int i = 0; i < timestamps.length; i++ ) {
                // Each entry is trimmed before parsing, so " 1700" is accepted; a blank entry
                // throws NumberFormatException.
                long timestampMillis = Long.parseLong(timestamps[i].trim());
                timestampsAsDate[i] = convertSurveyMilisecondsTime(ctx, timestampMillis);
            }

            return timestampsAsDate;
        }

        // map different pod type to db choice pod type
        private static String mapSurveyPodTypeToCpsType(String surveyPodType) {
            switch (surveyPodType.toLowerCase()) {
                case "multiple-choice":
                    return AssetInteraction.TYPE_CHOICE;
                case "multiple-answer":
                    return AssetInteraction.TYPE_MULTIPLE_ANSWER;
                case "short-answer":
                    return AssetInteraction.TYPE_OPEN_ENDED;
                default:
                    return AssetInteraction.TYPE_CHOICE;
            }
        }

        /**
         * For multiple-answer questions, a comma splits only when it is not inside braces, so one
         * participant's set of choices stays together: "[{a,b},{c}]" gives "{a,b}" and "{c}". The
         * limit keeps at most one piece per participant, and the last piece keeps any extra
         * commas.
         */
        private String[] parseSurveyResponse(String responseData, String questionType, int numberOfParticipants) {
            if (AssetInteraction.TYPE_MULTIPLE_ANSWER.equals(questionType)) {
                return responseData.substring(1, responseData.length() - 1)
                        .split(",(?![^{]*\\})", numberOfParticipants);
                } else {
                return stripSE(responseData).split(",", numberOfParticipants);
            }
        }

        /**
         * Drops a fractional part such as "3.0" becoming "3"; null and plain integers pass through
         * unchanged.
         */
        private static String removeTrailingDecimal(String number) {
            if (number != null && number.contains(".")) {
                return number.split("\\.")[0];
            }
            return number;
        }

        /**
         * Removes the first and last character. Input must have at least two characters, or
         * substring throws.
         */
        private static String stripSE(String s) {
            return s.substring(1, s.length() - 1);
        }

        /**
         * Changes the array in place and returns the same array, so the caller's split result is
         * the one modified.
         */
        private static String[] normalizeQuestionAnswerComma(String[] answerDescriptions) {
            for (int i = 0; i < answerDescriptions.length; i++) {
                answerDescriptions[i] = answerDescriptions[i].replace(
                        QUESTION_ANSWER_NORMALIZATION_DELIMITER, ","
                );
            }

            return answerDescriptions;
        }

        /**
         * Builds one JSON aggregate for an anonymous survey: overall counts, plus per-question
         * stats keyed by an integer question id. It is stored as pod interaction detail keyed by
         * the root interaction. A bad question is logged and skipped, while any failure outside
         * the per-question loop is logged and rethrown.
         */
        private void processAnonymousSurveyData(Context ctx, ActionRequest req, String scoId, String sourceitrID) throws Exception {
             try {
                logger.info("Processing anonymous survey aggregated data for SCO: {}", scoId);

                //aggregated data as JSON string
                JSONObject surveyAggregatedData = new JSONObject();

                // aggregated calculations
                surveyAggregatedData.put("participants-avg-time-taken", req.getString("participants-avg-time-taken"));
                // The counts must be integer strings; a parse failure here reaches the outer catch
                // and aborts the whole aggregate.
                surveyAggregatedData.put("participants-not-started-count", Integer.parseInt(req.getString("participants-not-started-count")));
                surveyAggregatedData.put("participants-started-count", Integer.parseInt(req.getString("participants-started-count")));
                surveyAggregatedData.put("participants-submitted-count", Integer.parseInt(req.getString("participants-submitted-count")));
                surveyAggregatedData.put("total-participants-count", Integer.parseInt(req.getString("total-participants-count")));

                JSONObject questionsData = new JSONObject();

                // Process each question's aggregated data
                req.getRows().toList().forEach(row -> {
                    try {
                        String questionId = row.getString("question-id");

                        // Parse questionId - handle both simple IDs (0,1,2) and numeric IDs (11.0, 12.0, etc.)
                        String questionIdKey;
                        String questionType = row.getString("interaction-type");
                        try {
                            double questionIdNum = Double.parseDouble(questionId);
                            // Example: "11.0" becomes key "11". A non-numeric id is rethrown to
                            // the per-question catch, which logs it and skips that question.
                            questionIdKey = String.valueOf((int) questionIdNum); // Convert 11.0 -> "11", 1.0 -> "1"
                        } catch (NumberFormatException e) {
                            throw e;
                        }

                        JSONObject questionStats = new JSONObject();

                        // Basic question statistics
                        if (row.contains("attempted-count")) {
                            questionStats.put("attempted-count", Integer.parseInt(row.getString("attempted-count")));
                        }
                        // Short-answer stats keep a count and the list of non-blank answer texts,
                        // with the comma marker restored in each text.
                        if ("short-answer".equalsIgnoreCase(questionType)) {
                            if (row.contains("short-answer-count")) {
                                questionStats.put("short-answer-count", Integer.parseInt(row.getString("short-answer-count")));
                            }
                            // Parse text answers if present
                            if (row.contains("question-participants-resp")) {
                                String responsesStr = stripSE(row.getString("question-participants-resp"));
                                if (!responsesStr.isEmpty()) {
                                    String[] responses = responsesStr.split(",");
                                    List<String> shortAnswerTexts = new ArrayList<>();
                                    for (String response : responses) {
                                        if (response != null && !response.trim().isEmpty()) {
                                            // Replace the delimiter back to comma
                                            String denormalized = response.replace(QUESTION_ANSWER_NORMALIZATION_DELIMITER, ",");
                                            shortAnswerTexts.add(denormalized);
                                        }
                                    }
                                    questionStats.put("short-answer-text", shortAnswerTexts.toArray(new String[0]));
                                }
                            }
                        } else if (row.contains("question-participants-resp")) {
                            String responsesStr = stripSE(row.getString("question-participants-resp"));

                            if (!responsesStr.isEmpty()) {
                                // Other types send "option:count" pairs. Example: "[1:3,2:0]"
                                // gives {"1":3,"2":0}. Pieces without exactly one colon are
                                // ignored, and non-integer counts are logged and left out.
                                String[] optionCountPairs = responsesStr.split(",");
                                for (String pair : optionCountPairs) {
                                    if (pair != null && !pair.trim().isEmpty()) {
                                        String[] parts = pair.trim().split(":");
                                        if (parts.length == 2) {
                                            String optionId = parts[0].trim();
                                            try {
                                                int count = Integer.parseInt(parts[1].trim());
                                                questionStats.put(optionId, count); // optionId is already a string
                                            } catch (NumberFormatException e) {
                                                logger.error("Error parsing count for optionId {}: {}", optionId, e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        questionsData.put(questionIdKey, questionStats);

                    } catch (Exception ex) {
                        logger.error("Error processing anonymous survey question data: {}", ex.getMessage());
                    }
                });

                surveyAggregatedData.put("questions", questionsData);
                surveyAggregatedData.put("podType", "survey");

                // Store the aggregated data in pod_interaction_detail using the source interaction ID
                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, sourceitrID);
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set("podType", "survey");
                podInteractionDetail.set(PodInteractionDetail.DATA, surveyAggregatedData.toString());

                // Wraps the parsed sco number in an Id that only supplies getDatabaseId, which is
                // enough for the isEvent and asset lookups below.
                final Id roomScoId = new Id() {
                    private final long value = Long.parseLong(scoId);

                    @Override
                    public long getDatabaseId() {
                        return value;
                    }
                };
                Id activeAssetId;
                // For an event, the active asset comes from the source meeting sco, matching how
                // save-pod-interaction finds the room.
                if (EventDAL.isEvent(ctx, roomScoId)) {
                    Row event = ctx.fetch(new Sco().set(Sco.ID, roomScoId));
                    Id meetingScoId = event.getId(Sco.SOURCE_ID);
                    activeAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, meetingScoId);
                } else {
                    activeAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, roomScoId);
                }
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAssetId);

                ctx.update(podInteractionDetail);

                logger.info("Successfully stored anonymous survey aggregated data for SCO: {} with source interaction ID: {}", scoId, sourceitrID);

            } catch (Exception e) {
                logger.error("Error processing anonymous survey aggregated data for SCO: {} - {}", scoId, e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Stores a finished native quiz in one pass. It creates a root interaction, its timing ACL
     * fields and a preferences row holding the time zone, then adds one child interaction per
     * question with its options and each participant's scored answer. Answer times come from the
     * quiz start time plus per-participant millisecond offsets.
     */
    private static class UpdateQuizResults extends ActionHandler {

        @Override
        public String getName() {
            return "update-quiz-results";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "TRACKING";
        }

        @Override
        public void execute(Context ctxInput, ActionRequest req, ActionResponse rsp) throws Exception {
            // Create a new context for console calls
            boolean createdNewContext = false;
            boolean isConsole = false;

            // As in update-survey-results, a console call gets its own Context on the request's
            // ticket, and the finally block closes only that one.
            if ("console".equals(ctxInput.getCallerName())) {
                createdNewContext = true;
                isConsole = true;
            }
            Context ctx = isConsole
                    ? new Context(ctxInput.getUri(), ctxInput.getCookie(), req.getString(Transcript.TICKET),
                        ctxInput.getHost(), ctxInput.getProto(), ctxInput.getRequestMethod(),
                        ctxInput.getHost(), ctxInput.getPort(), null, true, false)
                    : ctxInput;

            try {
                Map<String, String[]> reqMap = req.getMap();
                Rows rows = req.getRows();

                String ticket = req.getString(Transcript.TICKET);
                String callerTicket = req.getString(UpdatePollResults.CALLER_TICKET);
                String scoId = req.getString(Sco.ID);

                String quizName = req.getString("name");
                String cNUPID = req.getString(UpdatePollResults.NO_UPGRADE_PRINCIPALID);

                String[] parTickets = reqMap.get("quiz-participants-ticket");
                String[] parRespTime = reqMap.get("quiz-participants-resp-time");

                // using this number because each timestamp starts and ends with " and it is separated by comma
                int numberOfParticipants = stripSE(parTickets[0]).split(",").length;

                // create interaction
                Row sourceRow = Row.emptyRow().set(Transcript.TICKET, ticket)
                                              .set(AssetInteraction.DESCRIPTION, quizName)
                                              .set(Sco.ID, scoId)
                                              .set(AssetInteraction.TYPE, AssetInteraction.TYPE_QUIZ)
                                              .set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_QUIZ);
                // The root id becomes the ACL id for timing fields, the preferences id, and the
                // SOURCE_INTERACTION_ID of every question.
                String sourceitrID = insertAssetInteraction(ctx, sourceRow);

                setIsQuizTimed(ctx, sourceitrID, scoId, req.getBoolean("native-quiz-is-timed"), req.getLong("duration"));
                setQuizStartAndEndTime(ctx, req, sourceitrID);
                setQuizPrefrences(ctx, sourceitrID, ticket, isConsole);

                // insert into interaction table
                req.getRows().toList().stream().sorted((first, second) -> {
                    try {
                        return Integer.valueOf(removeTrailingDecimal(first.getString(AssetInteraction.DISPLAY_SEQ)))
                                .compareTo(Integer.parseInt(removeTrailingDecimal(second.getString(AssetInteraction.DISPLAY_SEQ))));
                    } catch (NumberFormatException | StatusException.Invalid ex) {
                        throw new RuntimeException(ex);
                    }
                })
                    .forEach(row -> {
                        try {
                            // create interaction
                            Row reqRow = Row.emptyRow()
                                            .set(Transcript.TICKET, ticket)
                                            .set(AssetInteraction.DESCRIPTION, row.getString(AssetInteraction.DESCRIPTION))
                                            .set(Sco.ID, scoId)
                                            .set(AssetInteraction.TYPE, mapQuizPodTypeToCpsType(row.getString(AssetInteraction.TYPE)))
                                            .set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_QUIZ)
                                            .set(AssetInteraction.SOURCE_INTERACTION_ID, sourceitrID);
                            String itrID = insertAssetInteraction(ctx, reqRow);

                            // save asset response above annd tranascript response below
                            if (!mapQuizPodTypeToCpsType(row.getString(AssetInteraction.TYPE)).equals(AssetInteraction.TYPE_OPEN_ENDED)) {
                                String[] bResponse = stripSE(row.getString("options")).split(",");
                                String[] bDescription = normalizeQuestionAnswerComma(
                                                        stripSE(row.getString("options-description")).split(","));
                                String[] bDisplaySeq = stripSE(row.getString("option-seq")).split(",");
                                String[] bCorrectAnswers = stripSE(row.getString("native-quiz-correct-answer")).split(",");

                                Map<String, String[]> bMap = new HashMap<>();
                                bMap.put(AssetResponse.RESPONSE, bResponse);
                                bMap.put(Transcript.TICKET, new String[]{ticket});
                                bMap.put(AssetResponse.DESCRIPTION, bDescription);
                                bMap.put(Sco.ID, new String[]{scoId});
                                bMap.put(AssetResponse.DISPLAY_SEQ, bDisplaySeq);
                                bMap.put(AssetResponse.NATIVE_QUIZ_CORRECT_ANSWER, bCorrectAnswers);
                                bMap.put(AssetInteraction.ID, new String[]{itrID});

                                ActionRequest bReq = new ActionRequest(bMap,ctx);

                                for (Iterator iter = bReq.getRows().iterator(); iter.hasNext();) {
                                    Row bRow = (Row)iter.next();
                                    AssetResponse aresp = new AssetResponse(bRow);
                                    ctx.update(aresp);
                                }
                            }

                            // save transcript interaction below
                            String[] cResponse = normalizeQuestionAnswerComma(
                                parseQuizResponse(row.getString("question-participants-resp"), mapQuizPodTypeToCpsType(row.getString(AssetInteraction.TYPE)), numberOfParticipants));
                            String[] cTicket = stripSE(row.getString("question-participants-ticket")).split(",");
                            String[] cScore = stripSE(row.getString("question-participants-score")).split(",");
                            // Both time arrays are built by adding each millisecond offset to
                            // startTime. Example: start 1,000,000 and offset "2500" gives
                            // 1,002,500, converted to local time. Response times come from the
                            // first quiz-participants-resp-time entry.
                            String[] cResponseTime = convertQuizResponseTimesMiliseconds(ctx, req.getLong("startTime"), parRespTime[0]);
                            String[] cTimePerQuestion = convertQuizResponseTimesMiliseconds(ctx, req.getLong("startTime"), row.getString("time-spent-on-question"));

                            Map<String, String[]> cMap = new HashMap<>();
                            cMap.put(TranscriptInteraction.RESPONSE, cResponse);
                            cMap.put(Transcript.TICKET, cTicket);
                            cMap.put(TranscriptInteraction.SCORE, cScore);
                            cMap.put(UpdatePollResults.CALLER_TICKET, new String[]{callerTicket});
                            cMap.put(UpdatePollResults.NO_UPGRADE_PRINCIPALID, new String[]{cNUPID});
                            cMap.put(Sco.ID, new String[]{scoId});
                            cMap.put(TranscriptInteraction.DATE_CREATED, cResponseTime);
                            cMap.put(TranscriptInteraction.DATE_MODIFIED, cTimePerQuestion);
                            cMap.put(AssetInteraction.ID, new String[]{itrID});

                            ActionRequest cReq = new ActionRequest(cMap,ctx);

                            for (Iterator iter = cReq.getRows().iterator(); iter.hasNext();) {
                                Row cRow = (Row)iter.next();
                                TranscriptInteraction tInter = new TranscriptInteraction(cRow);
                                Row transcriptInfo = getTranscriptByTicket(ctx, tInter.getString(Transcript.TICKET));
                                Id transcriptId = transcriptInfo.getId(Transcript.ID);
                                tInter.set(TranscriptInteraction.ID, transcriptId);
                                // Each answer row is saved on the transcript found by its own
                                // ticket, then read back so the stored ids go to
                                // setQuizTranscriptDetailTime with the row's times.
                                ctx.update(tInter);

                                Row quizTranscriptDetail = ctx.fetch(tInter);
                                TranscriptDAL.setQuizTranscriptDetailTime(ctx, quizTranscriptDetail.getId(Transcript.ID), quizTranscriptDetail.getId(TranscriptInteraction.INTERACTION_ID),
                                        cRow.getDate("date-created"), cRow.getDate("date-modified"));
                            }

                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
            } finally {
                // Clean up the context if it was created for console calls
                if (createdNewContext) {
                    ctx.close();
                }
            }
        }

        /**
         * Same as the survey insert but with a random Interaction_ name. It returns the new id as
         * a string.
         */
        public String insertAssetInteraction(Context ctx, Row row) throws Exception {
            AssetInteraction assetInteraction = new AssetInteraction(row);
            Row transcriptInfo = getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
            Id transcriptScoId = transcriptInfo.getId(Transcript.SCO_ID);

            Row fcsMeetingAsset = ScoDAL.getMeetingActiveAsset(ctx, transcriptScoId);
            assetInteraction.set(AssetInteraction.ASSET_ID, fcsMeetingAsset.getId(ScoAsset.ASSET_ID));

            assetInteraction.set(AssetInteraction.DISPLAY_SEQ,
                    ScoDAL.getMaxAssetDisplaySequence(ctx, assetInteraction.getId(AssetInteraction.ASSET_ID)) + 1);

            String assetInteractionName = "Interaction_" + SecureHashUtil.getRandomString(10);
            assetInteraction.set(AssetInteraction.NAME, assetInteractionName);
            ctx.update(assetInteraction);
            return assetInteraction.getString(AssetInteraction.ID);
        }

        /**
         * Copies an account's preferences into a new row keyed by the quiz id, with the time zone
         * from ACLDAL. Console calls use the account of the ticket's sco; others use the logged-in
         * user's preferences, or the ticket's account when nobody is logged in.
         */
        private void setQuizPrefrences(Context ctx, String quizId, String ticket, boolean isConsole) throws Exception {

            Id id = new Id() {
                private final long value = Long.parseLong(quizId);
                @Override
                public long getDatabaseId() {
                    return value;
                }
            };
            Row accountPreferences;
            if(isConsole){
                accountPreferences = ctx.fetch(new Preferences(getAccountIdByTicket(ctx, ticket)));
            }
            else {
                accountPreferences = ctx.fetch(new Preferences(ctx.isLoggedIn() ? ctx.getUser() : getAccountIdByTicket(ctx, ticket)));
            }
            Preferences quizPreferences = new Preferences(accountPreferences);
            quizPreferences.set(Preferences.ID, id);
            quizPreferences.set(Preferences.TIME_ZONE_ID, ACLDAL.getTimeZoneId(ctx));
            ctx.update(quizPreferences);
        }

        /**
         * Resolves the account through the sco of the transcript found by ticket.
         */
        private Id getAccountIdByTicket(Context ctx, String ticket) throws Exception {
            Row transcriptInfo = getTranscriptByTicket(ctx, ticket);
            Id transcriptScoId = transcriptInfo.getId(Transcript.SCO_ID);

            return ScoDAL.getAccount(ctx, transcriptScoId);
        }

        /**
         * Creates the quiz ACL under its sco and stores the timed flag as 1 or 0; the duration
         * field is written only when the quiz is timed.
         */
        private static void setIsQuizTimed(Context ctx, String quizId, String scoId, boolean isTimed, long duration) throws Exception {

            Acl quizAcl = new Acl();
            quizAcl.set(Acl.ID, quizId);
            quizAcl.set(Acl.PARENT_ID, scoId);
            ctx.update(quizAcl);

            AclField isQuizTimed = new AclField();
            isQuizTimed.set(AclField.ID, quizId);
            isQuizTimed.set(AclField.FIELD_ID, FieldName.AF_NATIVE_QUIZ_IS_TIMED);
            isQuizTimed.set(AclField.VALUE, (isTimed == true)? 1L : 0L);
            ctx.update(isQuizTimed);

            if(isTimed){
                AclField timedQuizDuration = new AclField();
                timedQuizDuration.set(AclField.ID, quizId);
                timedQuizDuration.set(AclField.FIELD_ID, FieldName.AF_TIMED_QUIZ_DURATION);
                timedQuizDuration.set(AclField.VALUE, duration);
                ctx.update(timedQuizDuration);
            }
        }

        private static void setQuizStartAndEndTime(Context ctx, ActionRequest req, String quizId) throws Exception {

            AclField quizStartTime = new AclField();
            quizStartTime.set(AclField.ID, quizId);
            quizStartTime.set(AclField.FIELD_ID, FieldName.AF_NATIVE_QUIZ_START_TIME);
            // Start time comes from the request's epoch milliseconds, while the end time below is
            // the moment of saving.
            quizStartTime.set(AclField.VALUE, convertQuizMilisecondsTime(ctx, req.getLong("startTime")));
            ctx.update(quizStartTime);

            AclField quizEndTime = new AclField();
            quizEndTime.set(AclField.ID, quizId);
            quizEndTime.set(AclField.FIELD_ID, FieldName.AF_NATIVE_QUIZ_END_TIME);
            quizEndTime.set(AclField.VALUE, getQuizEndTime(ctx));
            ctx.update(quizEndTime);
        }

        // map different pod type to db choice pod type
        private static String mapQuizPodTypeToCpsType(String quizPodType) {
            if (quizPodType.equalsIgnoreCase("multiple-choice"))
                quizPodType = AssetInteraction.TYPE_CHOICE;
            else if (quizPodType.equalsIgnoreCase("fill-in-the-blanks"))
                quizPodType = AssetInteraction.TYPE_FILL_IN;
            else if (quizPodType.equalsIgnoreCase("short-answer"))
                quizPodType = AssetInteraction.TYPE_OPEN_ENDED;

            return quizPodType;
        }

        /**
         * Expects a non-null value: "4.0" becomes "4".
         */
        private static String removeTrailingDecimal(String number) {
            if (number.contains("."))
                number = number.split("\\.")[0];

            return number;
        }

        private static String convertQuizMilisecondsTime(Context ctx, long quizStartTimeMiliseconds) throws Exception {

            Instant instantOfQuizStartTime = Instant.ofEpochMilli(quizStartTimeMiliseconds);
            ZoneId zoneId = ZoneId.of(ctx.getTimezone().getID());
            LocalDateTime quizStartTime = LocalDateTime.ofInstant(instantOfQuizStartTime, zoneId)
                    .truncatedTo(ChronoUnit.MILLIS); // Ensure millisecond precision

            return quizStartTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        }

        /**
         * Uses LocalDateTime.toString, which omits zero seconds and milliseconds, so at exactly
         * 10:15:00.000 the text is "…T10:15", while the start time is always formatted with full
         * seconds and milliseconds.
         */
        private static String getQuizEndTime(Context ctx) throws Exception {
            Instant instantOfQuizEndTime = Instant.now();
            ZoneId zoneId = ZoneId.of(ctx.getTimezone().getID());
            return LocalDateTime.ofInstant(instantOfQuizEndTime, zoneId)
                .truncatedTo(ChronoUnit.MILLIS).toString();
        }

        private static String[] convertQuizResponseTimesMiliseconds(Context ctx, Long startTime, String responseTimes) throws Exception {

            String[] responseTimesMiliseconds = stripSE(responseTimes).split(",");
            String[] responseTimesAsDate = new String[responseTimesMiliseconds.length];
            for ( int i = 0; i < responseTimesMiliseconds.length; i++ ) {
                // An offset that cannot be parsed counts as 0, so that entry takes the start time
                // itself.
                responseTimesAsDate[i] = convertQuizMilisecondsTime(ctx, startTime + NumberUtils.toLong(responseTimesMiliseconds[i], 0));
            }

            return responseTimesAsDate;
        }

        public static String stripSE(String s) {
            return s.substring(1, s.length() - 1);
        }

        public String[] parseQuizResponse(String s, String qType, int numberOfPArticipants) {
            // multiple-answer responses keep commas inside braces together
            if (AssetInteraction.TYPE_MULTIPLE_ANSWER.equals(qType)) {
                return s.substring(1, s.length() - 1)
                        .split(",(?![^{]*\\})", numberOfPArticipants);
                } else {
                return s.substring(1, s.length() - 1).split(",", numberOfPArticipants);
            }
        }

        private String[] normalizeQuestionAnswerComma(String[] answerDescriptions) {
            for (int i = 0; i < answerDescriptions.length; i++) {
                answerDescriptions[i] = answerDescriptions[i].replace(
                        QUESTION_ANSWER_NORMALIZATION_DELIMITER, ","
                );
            }

            return answerDescriptions;
        }
    }

    /**
     * Releases a concurrent learner license held by a transcript, but only when the transcript
     * belongs to the caller's session. It fails with NotAllowed when QuotaManager reports that
     * nothing was released.
     */
    private static class ConcurrentLearnerLicenseRelease extends ActionHandler {

        @Override
        public String getName() {
            return "concurrent-learner-license-release";
        }

        @Override
        public int getUpdate() {
            return 1;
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
        protected void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.debug("ReleaseLicense: Releasing license for transcript " + req.getId(Transcript.ID).getDatabaseId());

            Row transcript = ctx.fetch(new Transcript(req.getId(Transcript.ID)));

            Id sessionFromDB = transcript.getId(Transcript.SESSION_ID);
            // The caller's session id must equal the session stored on the transcript; otherwise
            // the request is rejected before any license change.
            if(ctx.getSession().getDatabaseId() != sessionFromDB.getDatabaseId()){
                throw new StatusException.Invalid.IllegalValue("reserved-license-id",4);
            }

            if(QuotaManager.removeTrainingUser(ctx, transcript)){
                logger.debug("ReleaseLicense: Successfully relased a license.");
            }else{
                logger.warn("ReleaseLicense: License was not released.");
                throw new StatusException.Invalid.NotAllowed(Transcript.ID, 4);
            }
        }
    }

    private static class ConcurrentLeanrenLicenseConfirm extends ActionHandler {

        /**
         * One-character text form of the reserved status, built from the status enum so it can be
         * compared with the STATUS string of a license activity row.
         */
        private static final String LICENSE_STATUS_RESERVED = Character
                .toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RESERVED));

        @Override
        public String getName() {
            return "concurrent-learner-license-confirm";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Confirms a reserved license activity for a transcript. Three checks must pass first: the
         * transcript belongs to the caller's session, the activity row refers to that transcript,
         * and its status is reserved.
         */
        @Override
        protected void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            logger.info("Confirming license "	+ req.getLong("reserved-license-id")
                    + " for transcript " + req.getId(Transcript.ID).getDatabaseId());

            Row transcript = ctx.fetch(new Transcript(req.getId(Transcript.ID)));

            Id sessionFromDB = transcript.getId(Transcript.SESSION_ID);
            if(ctx.getSession().getDatabaseId() != sessionFromDB.getDatabaseId()){
                logger.info("License " + req.getLong("reserved-license-id") + " does not belong to this session");
                throw new StatusException.Invalid.IllegalValue("reserved-license-id",4);
            }

            TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
            licenseActivity.set(TrainingLicenseActivity.ID, req.getLong("reserved-license-id"));

            Row licenseActivityInfo = ctx.fetch(licenseActivity);

            // A mismatched transcript or a status other than reserved gives the same IllegalValue
            // error as a wrong session, so the caller cannot tell the cases apart.
            if(transcript.getLong(Transcript.ID) != licenseActivityInfo.getLong(TrainingLicenseActivity.TRANSCRIPT_ID)
                    || !LICENSE_STATUS_RESERVED.equals(licenseActivityInfo.getString(TrainingLicenseActivity.STATUS))){

                logger.info("License " + req.getLong("reserved-license-id") + " does not belong to this transcript");
                throw new StatusException.Invalid.IllegalValue("reserved-license-id",4);

            }else{
                QuotaManager.confirmTrainingLicense(ctx,new TrainingLicenseActivity(licenseActivityInfo));
            }
        }
    }

    /**
     * Saves each request row as a transcript interaction: the participant's response and score for
     * one interaction. The transcript is found by the row's ticket, or from the session when no
     * ticket is given. Rows that fail the required-answer check are collected and thrown together
     * at the end, after the valid rows are saved. Example: with three rows and row 2 required but
     * empty, rows 1 and 3 are written, then one Invalid error is thrown.
     */
    public static void updateTranscriptInteraction(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        // With optional set and no response parameter at all, nothing is written.
        if (req.contains("optional") && req.getBoolean("optional")){
            if (!req.contains(TranscriptInteraction.RESPONSE)){
                return;
            }
        }

        Row transcript = null;
        List validationErrors = new ArrayList();

        for (Iterator iter = req.getRows().iterator(); iter.hasNext();) {
            Row row = (Row)iter.next();

            boolean useCurrent = false;

            // Principal upgrade is on unless the row sends no-upgrade-principalID equal to 1.
            boolean canUpgradePrincipalID = !row.contains("no-upgrade-principalID")
                    || row.getLong("no-upgrade-principalID") != 1;

            Id transcriptId;
            if( row.contains(Transcript.TICKET) ) {
                // A ticket containing c- anywhere selects the current-transcript tables for both
                // the principal upgrade and the interaction row.
                useCurrent = row.getString(Transcript.TICKET).contains("c-");
                Row transcriptInfo;
                try {
                    transcriptInfo = getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
                }
                catch (StatusException.NoData exc) {
                    // retry with the "x-" ticket prefix
                    transcriptInfo = getTranscriptByTicket(ctx, "x-" + row.getString(Transcript.TICKET));
                }
                transcriptId = transcriptInfo.getId(Transcript.ID);

                // A guest transcript with no principal is claimed by a caller who is logged in,
                // unless the row opted out.
                if( canUpgradePrincipalID && transcriptInfo.isNull(Transcript.PRINCIPAL_ID) && ctx.isLoggedIn() ) {
                    Row newTranscript = useCurrent
                            ? new CurrentTranscript(transcriptInfo.getId(Transcript.ID))
                            : new Transcript(transcriptInfo.getId(Transcript.ID));
                    ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            }
            else {
                // Rows without a ticket reuse the transcript found for an earlier ticketless row.
                // Only the session path sets this cache, so rows with tickets never fill it.
                if( transcript != null ) {
                    useCurrent = transcript.getString(Transcript.TICKET).contains("c-");
                    transcriptId = transcript.getId(Transcript.ID);
                }
                else {
                    useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx,req.getId(Sco.ID));
                    try {
                        // The session lookup is tried without sco review first and retried with
                        // review on NoData.
                        transcript = getTranscriptFromSession(ctx, req.getId(Sco.ID), false, useCurrent);
                    }
                    catch (StatusException.NoData exc) {
                        transcript = getTranscriptFromSession(ctx, req.getId(Sco.ID), true, useCurrent);
                    }
                    transcriptId = transcript.getId(Transcript.ID);

                    if( canUpgradePrincipalID && transcript.isNull(Transcript.PRINCIPAL_ID) && ctx.isLoggedIn() ) {
                        Row newTranscript = useCurrent
                                ? new CurrentTranscript(transcript.getId(Transcript.ID))
                                : new Transcript(transcript.getId(Transcript.ID));
                        ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    }
                }
            }

            Row transcriptInteraction = useCurrent ? new CurrentTranscriptInteraction() : new TranscriptInteraction();
            transcriptInteraction.set(TranscriptInteraction.ID, transcriptId);
            // The row's own fields identify the interaction; its required flag, asset and source
            // id drive the steps below.
            Row assetInteraction = ctx.fetch(new AssetInteraction(row));

            // A required interaction with a null or empty response adds a Range error and skips
            // this row only.
            if (assetInteraction.getBoolean(AssetInteraction.IS_REQUIRED) && ((row.isNull(TranscriptInteraction.RESPONSE) || row.getString(TranscriptInteraction.RESPONSE).length() == 0)))  {
                validationErrors.add( new StatusException.Invalid.Range(row.realName(TranscriptInteraction.RESPONSE),0,1,254));
                continue;
            }
            // Called for what it throws: NoData when the interaction's asset is not attached to
            // the request's sco, which ends the whole call.
            ScoDAL.getScoAsset(ctx, req.getId(Sco.ID), assetInteraction.getId(AssetInteraction.ASSET_ID));

            // For Quiz, INTERACTION ID is always the same as Tran interaction ID
            if(AssetInteraction.DATA_TYPE_QUIZ.equals(assetInteraction.getString(AssetInteraction.INPUT_DATA_TYPE)) || assetInteraction.isNull(AssetInteraction.SOURCE_INTERACTION_ID)) {
                transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID, row.getId(TranscriptInteraction.INTERACTION_ID));
            }
            else {
                transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
            }

            // A missing or blank score becomes 0 before it is read as a long.
            if(!row.contains(TranscriptInteraction.SCORE) || row.getString(TranscriptInteraction.SCORE) == null || row.getString(TranscriptInteraction.SCORE).length() == 0)
                row.set(TranscriptInteraction.SCORE, 0L);
            transcriptInteraction.set(TranscriptInteraction.SCORE, row.getLong(TranscriptInteraction.SCORE));
            transcriptInteraction.set(TranscriptInteraction.RESPONSE, row.getString(TranscriptInteraction.RESPONSE));
            ctx.update(transcriptInteraction);
        }
        if (validationErrors.size()>0)
            throw new StatusException.Invalid(validationErrors);
    }

    /**
     * Finds a transcript by ticket and sco, passing null when no sco is given. On NoData, tickets
     * starting with l-* rethrow; any other ticket falls back to a lookup by ticket alone.
     */
    public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws Exception {
        try {
            String scoString = scoId == null ? null : String.valueOf(scoId.getDatabaseId());
            return CoreDAL.getTranscriptByTicketAndScoId(ctx, ticket, scoString);
        }
        catch (StatusException.NoData exc) {
            if(ticket.startsWith("l-*")){
                throw exc;
            }
            else{
                Row row = ScoDAL.getTranscriptByTicket(ctx, ticket);
                return row;
            }
        }
    }

    public static Row getAssetInteraction(Context ctx, Id assetId, String name, String type) throws Exception {
        return ScoDAL.getAssetInteraction(ctx, assetId, name, type);
    }

    public static long getMaxDisplaySequence(Context ctx, Id assetId) throws Exception {
        return ScoDAL.getMaxAssetDisplaySequence(ctx, assetId);
    }

    public static void copyResumeInfo(Context ctx, String ticket, Id scoId) throws Exception {
        ScoDAL.copyResumeInfo(ctx, ticket, scoId);
    }

    /**
     * Only scos whose license type is training have conflicting transcripts invalidated; for other
     * scos this does nothing.
     */
    public static void invalidateConflictingTrans(Context ctx, Row tr) throws Exception {
        if (ScoLicenseTypeManager.isTraining(ctx, ctx.fetch(new Sco(tr.getId(Transcript.SCO_ID))))) {
            ScoDAL.invalidateConflictingTrans(ctx, tr);
        }
    }

    /**
     * Records what happens inside room pods (poll timing, Q&A, web links, shared files, breakouts,
     * chat pod layout) as pod interaction detail JSON. It resolves the room sco, so an event maps
     * to its source meeting, and then the room's latest asset. Missing sco-id or podType is
     * reported to the caller; every later failure is only logged.
     */
    private static class SavePodInteractionData extends ActionHandler {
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
            return "save-pod-interaction";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Sco.ID)) {
                throw new StatusException.Invalid.Missing(Sco.ID, 0);
            }
            if (!req.contains("podType")) {
                throw new StatusException.Invalid.Missing("podType", 0);
            }

            try {
                Id scoId = req.getId(Sco.ID);
                String podType = req.getString("podType");
                Id activeAsset;

                // if request sent from event, fetch the asset id from parent.
                Id roomSco = scoId;
                // For an event, the room is its source sco, so pod data is stored against the
                // meeting's latest asset while SCO_ID still records the event.
                if (EventDAL.isEvent(ctx, scoId)) {
                    Row event = ctx.fetch(new Sco(req));
                    roomSco = event.getId(Sco.SOURCE_ID);
                }

                activeAsset = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, roomSco);

                // Unknown pod types are logged and ignored, leaving the request a success.
                switch (podType) {
                    case "poll":
                        savePollActiveTime(ctx, req, scoId, podType, activeAsset);
                        break;
                    case "qna":
                        saveQnAData(ctx, req, scoId, podType);
                        break;
                    case "weblinks":
                        if (req.contains("templateData")) {
                            saveWeblinksFromTemplate(ctx, req, scoId, podType, activeAsset);
                        } else if (req.contains("GuestUserClick")) {
                            saveGuestWeblinkClick(ctx, req, scoId, activeAsset);
                        } else {
                            saveWeblinkData(ctx, req, scoId, podType, activeAsset);
                        }
                        break;
                    case "fileShare":
                        if (req.contains("templateData")) {
                            saveFilesFromTemplate(ctx, req, scoId, podType, activeAsset);
                        }
                        else {
                            saveFileshareData(ctx, req, scoId, podType, activeAsset);
                        }
                        break;
                    case "attendee":
                        saveBreakoutData(ctx, req, scoId, podType, activeAsset);
                        break;
                    case "chat":
                        saveChatPodLocation(ctx, req, scoId, podType, activeAsset, roomSco);
                        break;
                    default:
                        logger.info("invalid pod type");
                        break;
                }
            }
            catch (Exception ex) {
                logger.error("Error saving pod interaction detail for sco : " + req.getString(Sco.ID) + " " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Stores the chat pods' layout (a list of JSON objects sent as chatPodArgs joined by " ,")
         * under the room's latest chat transcript sco. When the room has no chat transcript,
         * NoData is logged at info level and nothing is stored.
         */
        private static void saveChatPodLocation(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset, Id roomSco) throws Exception {
            try{
                Row chatRow = ScoDAL.getLatestMeetingChatTranscriptScoId(ctx, roomSco);
                Id chatScoId = chatRow.getId(Sco.ID);
                String[] chatPods = req.getString("chatPodArgs").split(" ,");
                JSONArray chatPodArray = new JSONArray();
                for (String chatPod : chatPods) {
                    JSONObject jsonObject ;
                    jsonObject = new JSONObject(chatPod);
                    chatPodArray.put(jsonObject);
                }
                JSONObject rowJson = new JSONObject();
                rowJson.put("podType",  podType);
                rowJson.put("chatPods", chatPodArray);
                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, chatScoId);
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, rowJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                ctx.update(podInteractionDetail);
            }
            catch (StatusException.NoData nodataExcp) {
                logger.info("No chat transcripts found for meeting " + scoId.getDatabaseId());
            }
            catch (Exception ex) {
                logger.error("exception in saving chat pod location info: {} ", ex);
            }
        }

        /**
         * Stores breakout rooms as JSON. Each id in breakouts names another request parameter
         * holding that room's JSON; its guest tickets are replaced by session ids from the
         * engagement dashboard, and tickets with no session are dropped. Nothing is stored when
         * breakouts is absent.
         */
        private static void saveBreakoutData(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) {
            try {
                if (req.contains("breakouts")) {
                    // get session ids for user tickets
                    Map<String,String> sessionUsers = EngagementDashboardManager.getSessionUserDetail(ctx, scoId, activeAsset);
                    JSONObject breakoutsJson = new JSONObject();
                    String[] breakoutIds = req.getString("breakouts").split(",");
                    for (String breakoutId : breakoutIds) {
                        JSONObject breakoutJson = new JSONObject();
                        JSONObject val = new JSONObject(req.getString(breakoutId));

                        JSONArray guestTickets = val.getJSONArray("guests");
                        JSONArray guestSessionIds = new JSONArray();
                        for ( int i = 0; i < guestTickets.length(); i++ ) {
                            String ticket = guestTickets.getString(i);
                            if ( sessionUsers.containsKey(ticket) ) {
                                guestSessionIds.put(Long.parseLong(sessionUsers.get(ticket)));
                            }
                        }

                        // put user sessionid as map key
                        breakoutJson.put("name", val.getString("name"));
                        breakoutJson.put("users", val.getJSONArray("users"));
                        breakoutJson.put("guests", guestSessionIds);

                        breakoutsJson.put(breakoutId, breakoutJson);
                    }

                    JSONObject breakoutDetailsJson = new JSONObject();
                    breakoutDetailsJson.put("count", req.getLong("count"));
                    breakoutDetailsJson.put("durationMs", req.getLong("durationMs"));
                    breakoutDetailsJson.put("breakouts", breakoutsJson);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("featureValue", breakoutDetailsJson);
                    jsonObject.put("featureName", "breakouts");
                    jsonObject.put("podType",  podType);

                    PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                    podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                    podInteractionDetail.set(PodInteractionDetail.DATA, jsonObject.toString());
                    podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                    // Event requests supply the pod id explicitly; meeting requests use the active
                    // asset id as the pod id.
                    if (req.contains("isEvent") && req.getBoolean("isEvent")) {
                        // request from event, pod-id is passed by event manager
                        podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
                    }
                    else {
                        // request from meeting, active asset used as pod id
                        podInteractionDetail.set(PodInteractionDetail.ID, activeAsset);
                    }

                    ctx.update(podInteractionDetail);
                }
            }
            catch(Exception ex) {
                logger.error("Error saving breakout data : " + ex.getMessage());
            }
        }

        /**
         * Stores the poll's feature name and value keyed by the interaction id, using insert
         * rather than update. Failures are logged only.
         */
        private static void savePollActiveTime(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) {
            try {

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId(AssetInteraction.ID));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("podType",  podType);
                jsonObject.put("featureName",  req.getString("featureName"));
                jsonObject.put("featureValue",  req.getString("featureValue"));
                podInteractionDetail.set(PodInteractionDetail.DATA, jsonObject.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                ctx.insert(podInteractionDetail);
            }
            catch(Exception ex) {
                logger.error("Error saving poll active time for sco : " + ex.getMessage());
            }
        }

        /**
         * Existing Q&A detail for the question gets this answer merged in through
         * updateQnAPodInteraction. When none exists, NoData leads to inserting a new record
         * holding only the pod type, and no answer fields are added in that case.
         */
        private static void saveQnAData(Context ctx, ActionRequest req, Id scoId, String podType) throws Exception {
            JSONObject qnaDetailJson = null;
            try {

                Id questionId = req.getId(AssetUserQuestions.ID);
                Row row = ReportingDAL.getQnAInteractionData(ctx, scoId, questionId);

                JSONObject qnaResponseJson = new JSONObject();
                qnaResponseJson.put("responseId", req.getString("responseId"));
                qnaResponseJson.put("userId", req.getString("userId"));
                qnaResponseJson.put("isPrivate", req.getString("isPrivate"));
                qnaResponseJson.put("answer", req.getString(AssetUserQuestionResponse.DESCRIPTION));
                ReportingDAL.updateQnAPodInteraction(ctx, questionId, qnaResponseJson, req.getId(Asset.ID), scoId);
            }
            catch (StatusException.NoData nde) {
                qnaDetailJson = new JSONObject();
                qnaDetailJson.put("podType",  podType);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId(AssetUserQuestions.ID));
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, req.getId(Asset.ID));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, qnaDetailJson.toString());
                ctx.insert(podInteractionDetail);
            }
            catch (Exception ex){
                logger.error("Error saving question answer time" + ex.getMessage());
            }
        }

        /**
         * Formats the current instant with milliseconds and a numeric zone offset in the
         * formatter's time zone; ctx is not read.
         */
        private static String getTime(Context ctx) throws Exception {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(calendar.getTime());
        }

        private static void saveWeblinkData(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) throws Exception {
            JSONObject weblinkDataJson = null;

            String url = req.getString("url");
            int colonIndex = url.indexOf(":");
            if (colonIndex == -1) {
                url = "http://" + url;
            }

            try {
                Id podId = req.getId("podId");
                Row row = ReportingDAL.getWeblinkInteractionData(ctx, activeAsset, podId);
                // Parses the stored JSON; a record without a urls array makes getJSONArray throw,
                // which lands in the general catch and is logged.
                weblinkDataJson = new JSONObject(row.getString("weblinkdata"));

               if (weblinkDataJson == null) {
                    weblinkDataJson = new JSONObject();
                }

                JSONArray urlArray = weblinkDataJson.getJSONArray("urls");
                if (urlArray == null) {
                    urlArray = new JSONArray();
                }

                String subtype = req.getString("subtype");
                JSONObject urlJson = null;
                if ("add".equals(subtype)) {
                    urlJson = new JSONObject();
                    urlJson.put("url", url);
                    urlJson.put("name", req.getString("name"));
                    urlJson.put("launchForAll", req.getString("launchForAll"));
                    urlJson.put("time", getTime(ctx));
                    urlArray.put(urlJson);
                } else if ("launchForAll".equals(subtype)) {
                    boolean isUrlExist = false;
                    for (int i = 0; i < urlArray.length(); i++) {
                        JSONObject jsonObject = urlArray.getJSONObject(i);
                        String urlStr = req.getString("url");
                        if (jsonObject.getString("url").equals(urlStr)) {
                            isUrlExist = true;
                            urlJson = jsonObject;
                            urlJson.put("launchForAll", req.getBoolean("launchForAll"));
                            urlJson.put("time", getTime(ctx));
                            break;
                        }
                    }
                    if (!isUrlExist) {
                        urlJson = new JSONObject();
                        urlJson.put("url", url);
                        urlJson.put("name", req.getString("name"));
                        urlJson.put("launchForAll", req.getBoolean("launchForAll"));
                        urlJson.put("time", getTime(ctx));
                        urlArray.put(urlJson);
                        logger.info("save-pod-interaction : saveWeblinkData : updating weblink launchforAll url : " + req.getString("url"));
                    }
                }

                weblinkDataJson.put("urls", urlArray);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, weblinkDataJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                logger.info("save-pod-interaction : saveWeblinkData : updating weblink url : " + req.getString("url"));

                ctx.update(podInteractionDetail);
            }
            catch (StatusException.NoData nde) {
                weblinkDataJson = new JSONObject();
                weblinkDataJson.put("podType",  podType);
                JSONArray urlArray = new JSONArray();
                JSONObject urlJson = new JSONObject();
                urlJson.put("url", url);
                urlJson.put("name", req.getString("name"));
                urlJson.put("launchForAll", req.getBoolean("launchForAll"));
                urlArray.put(urlJson);
                weblinkDataJson.put("urls", urlArray);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, weblinkDataJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                logger.info("save-pod-interaction : saveWeblinkData : inserting weblink url : " + req.getString("url"));

                ctx.insert(podInteractionDetail);
            }
            catch (Exception ex) {
                logger.error("Error saving weblink data : " + ex.getMessage());
            }
        }

        private static void saveWeblinksFromTemplate(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) throws Exception {

            String[] weblinkNameArray = req.getMap().get("nameArray");
            String[] weblinkUrlArray = req.getMap().get("urlArray");

            JSONObject weblinkDataJson = new JSONObject();
            weblinkDataJson.put("podType",  podType);

            JSONArray urlArray = new JSONArray();
            for(int i =0; (i<weblinkUrlArray.length && i<weblinkNameArray.length); i++) {
                JSONObject urlJson = new JSONObject();
                String url = weblinkUrlArray[i];
                int colonIndex = url.indexOf(":");

                if (colonIndex == -1) {
                    url = "http://" + url;
                }

                urlJson.put("url", url);
                urlJson.put("name", weblinkNameArray[i]);
                urlJson.put("launchForAll", false);
                urlArray.put(urlJson);
            }

            weblinkDataJson.put("urls", urlArray);

            PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
            podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
            podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
            podInteractionDetail.set(PodInteractionDetail.DATA, weblinkDataJson.toString());
            podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);
            ctx.insert(podInteractionDetail);
        }

        /**
         * Records one guest click on a web link. An existing pod record gets the click appended
         * through updateWeblinkPodGuestUserInteraction; otherwise NoData leads to inserting a new
         * record whose guestWeblinks list holds this click.
         */
        private static void saveGuestWeblinkClick(Context ctx, ActionRequest req, Id scoId, Id activeAsset) throws Exception {
            Id podId = req.getId(PodInteractionDetail.ID);
            JSONObject weblinkDataJson = new JSONObject();
            weblinkDataJson.put("sessionId", req.getString("sessionId"));
            weblinkDataJson.put(WebLink.WEBLINK_URL, req.getString(WebLink.WEBLINK_URL));
            weblinkDataJson.put("timeStamp", getTime(ctx));

            try {
                // The returned row is not read; this call only decides, through NoData, whether to
                // append or insert.
                Row row = ReportingDAL.getWeblinkInteractionData(ctx, activeAsset, podId);
                ReportingDAL.updateWeblinkPodGuestUserInteraction(ctx, weblinkDataJson, activeAsset, podId);
            }
            catch (StatusException.NoData nd) {
                JSONObject rowJson = new JSONObject();
                rowJson.put("podType", "weblinks");
                JSONArray urlArray = new JSONArray();
                urlArray.put(weblinkDataJson);
                rowJson.put("guestWeblinks", urlArray);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, podId);
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, rowJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                ctx.insert(podInteractionDetail);
            }
        }

        /**
         * Adds or renames one shared file in a pod's stored list. add appends a name; any other
         * subtype finds the entry by oldName, renames it and refreshes its time, or appends it
         * when absent. When the pod has no record, a new one is inserted, recording the principal
         * as the first user when principal-id is sent.
         */
        private static void saveFileshareData(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) throws Exception {
            JSONObject fileShareDataJson = null;
            try {
                String subtype = req.getString("subtype");
                Id podId = req.getId("podId");

                Row row = ReportingDAL.getFileShareInteractionData(ctx, activeAsset, podId);
                fileShareDataJson = new JSONObject(row.getString("filesharedata"));

                JSONArray fileArray = fileShareDataJson.getJSONArray("files");
                if (fileArray == null) {
                    fileArray = new JSONArray();
                }

                JSONObject fileJson = null;
                // check exist
                if ("add".equals(subtype)) {
                    fileJson = new JSONObject();
                    fileJson.put("name", req.getString("name"));
                    fileJson.put("time", getTime(ctx));
                    fileArray.put(fileJson);
                }
                else {
                    for (int i = 0; i < fileArray.length(); i++) {
                        JSONObject jsonObject = fileArray.getJSONObject(i);
                        if (jsonObject.getString("name").equals(req.getString("oldName"))) {
                            fileJson = jsonObject;
                            break;
                        }
                    }
                    if (fileJson == null) {
                        fileJson = new JSONObject();
                        fileArray.put(fileJson);
                    }
                    fileJson.put("name", req.getString("name"));
                    fileJson.put("time", getTime(ctx));

                }

                fileShareDataJson.put("files", fileArray);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, fileShareDataJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                ctx.update(podInteractionDetail);
            }
            catch (StatusException.NoData nde) {
                fileShareDataJson = new JSONObject();
                fileShareDataJson.put("podType",  podType);
                JSONArray fileJsonArray = new JSONArray();

                JSONObject fileJson = new JSONObject();
                fileJson.put("name", req.getString("name"));
                fileJson.put("time", getTime(ctx));
                fileJsonArray.put(fileJson);

                if (req.contains("principal-id")) {
                    JSONArray userJsonArray = new JSONArray();
                    JSONObject userJson = new JSONObject();
                    userJson.put("userId", req.getString("principal-id"));
                    userJson.put("time", getTime(ctx));
                    userJsonArray.put(userJson);
                    fileJson.put("users", userJsonArray);
                }

                fileShareDataJson.put("files", fileJsonArray);

                PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
                podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
                podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
                podInteractionDetail.set(PodInteractionDetail.DATA, fileShareDataJson.toString());
                podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);

                ctx.insert(podInteractionDetail);
            }
            catch (Exception ex) {
                logger.error("Error saving fileShare data " + ex.getMessage());
            }
        }

        /**
         * Inserts a pod's file list from a template, one entry per name, each stamped with the
         * current time.
         */
        private static void saveFilesFromTemplate(Context ctx, ActionRequest req, Id scoId, String podType, Id activeAsset) throws Exception {

            String[] fileArray = req.getMap().get("fileArray");

            JSONObject fileShareDataJson = new JSONObject();
            fileShareDataJson.put("podType", podType);

            JSONArray fileJsonArray = new JSONArray();
            for(int i=0;i<fileArray.length;i++) {
                String fileName = fileArray[i];
                JSONObject fileJson = new JSONObject();
                fileJson.put("name", fileName);
                fileJson.put("time", getTime(ctx));
                fileJsonArray.put(fileJson);
            }

            fileShareDataJson.put("files", fileJsonArray);

            PodInteractionDetail podInteractionDetail = new PodInteractionDetail();
            podInteractionDetail.set(PodInteractionDetail.ID, req.getId("podId"));
            podInteractionDetail.set(PodInteractionDetail.SCO_ID, scoId);
            podInteractionDetail.set(PodInteractionDetail.DATA, fileShareDataJson.toString());
            podInteractionDetail.set(PodInteractionDetail.ASSET_ID, activeAsset);
            ctx.insert(podInteractionDetail);
        }
    }

    /**
     * Stores a meeting broadcast time as an ACL field through acl-field-update. The epoch
     * milliseconds are converted to ISO text in UTC, so 0 becomes "1970-01-01T00:00Z". Missing
     * parameters and failures are only logged, so the caller never sees an error.
     */
    private static class SaveMeetingBroadcastTime extends ActionHandler {

        @Override
        public String getName() {
            return "save-meeting-broadcast-time";
        }

        @Override
        public int getUpdate() {
            return 0;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if(!req.contains("is-event") || !req.contains(AclField.ID) || !req.contains(AclField.FIELD_ID) || !req.contains(AclField.VALUE)){
                logger.error("SaveMeetingBroadcastTime: Mandatory field(s) missing.");
                return;
            }

            try {
                boolean isEvent = req.getBoolean("is-event");

                String aclId = req.getString(AclField.ID);
                String fieldId = req.getString(AclField.FIELD_ID);

                Instant epoch  = Instant.ofEpochMilli(req.getLong(AclField.VALUE));
                String value = ZonedDateTime.ofInstant(epoch, ZoneId.of("Z")).toString();

                // The field update runs through a fresh request and a throwaway response, so its
                // status is not checked here.
                ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
                req2.set(AclField.ID, aclId);
                req2.set(AclField.FIELD_ID, fieldId);
                req2.set(AclField.VALUE, value);
                ctx.dispatch("acl-field-update", req2, new ActionResponse());
            }
            catch (Exception ex) {
                logger.error("SaveMeetingBroadcastTime: Error saving meeting time.");
            }
        }
    }

    /**
     * Saves a room's layout changes as one JSON array stored against the sco and its room's latest
     * asset. Each change's modifiedAt is rewritten as text with milliseconds and a zone offset. A
     * blank list is logged and skipped, and failures after the asset lookup are only logged.
     */
    private static class SaveLayoutChange extends ActionHandler {

        private static final String FROM_LAYOUT = "fromLayout";
        private static final String TO_LAYOUT = "toLayout";
        private static final String MODIFIED_AT = "modifiedAt";
        public static final String LAYOUT_CHANGES = "layoutChanges";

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
            return "save-layout-change";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Sco.ID)) {
                throw new StatusException.Invalid.Missing(Sco.ID, 0);
            }
            if (!req.contains(LAYOUT_CHANGES)) {
                throw new StatusException.Invalid.Missing(LAYOUT_CHANGES, 0);
            }

            Id scoId = req.getId(Sco.ID);
            Id roomSco = scoId;
            Id activeAssetId;
            
            // As in save-pod-interaction, an event is mapped to its source meeting to find the
            // room asset.
            if (EventDAL.isEvent(ctx, scoId)) {
                Row event = ctx.fetch(new Sco(req));
                roomSco = event.getId(Sco.SOURCE_ID);
            }
            
            activeAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, roomSco);

            try {
                String layoutChanges = req.getString(LAYOUT_CHANGES);
                if (!layoutChanges.isBlank()) {
                    // Changes arrive as JSON objects joined by " ,"; each must parse on its own.
                    String[] layoutChangesArray = req.getString(LAYOUT_CHANGES).split(" ,");
                    JSONArray layoutChangesJsonArray = new JSONArray();
                    
                    for (String layoutChange : layoutChangesArray) {
                        JSONObject jsonObject = new JSONObject(layoutChange);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        // SimpleDateFormat.format accepts a Date or a Number of epoch
                        // milliseconds, so modifiedAt may arrive as either.
                        String modifiedAt = dateFormat.format(jsonObject.get(MODIFIED_AT));
                        jsonObject.put(MODIFIED_AT, modifiedAt);
                        layoutChangesJsonArray.put(jsonObject);
                    }
                    
                    LayoutInteraction layoutInteraction = new LayoutInteraction(scoId);
                    layoutInteraction.set(LayoutInteraction.LAYOUT_INTERACTION_DATA, layoutChangesJsonArray.toString());
                    layoutInteraction.set(PodInteractionDetail.ASSET_ID, activeAssetId);
                
                    ctx.update(layoutInteraction);
                } else {
                    logger.info("No layout changes to save for SCO: {} ", req.getString(Sco.ID));
                }
            }
            catch (Exception ex) {
                logger.error("Error saving layout change for SCO: {} and layout changes {} , Exception: {}", req.getString(Sco.ID), req.getString(LAYOUT_CHANGES), ex);
            }
        }


    }


    /**
     * Builds an event's on-demand report. It returns status, dates and on-demand registration
     * count, and, unless the event is cancelled, the longest recording of the source meeting that
     * overlaps the event window. With a recording it also returns one row per registered viewer,
     * holding name, email, registration date and any title, company or industry answer.
     */
    private static class EventOnDemandReport extends ActionHandler {

        /**
         * DB_ constants are the registration question descriptions matched case-insensitively; the
         * others are the keys those answers get in each output row.
         */
        private static final String DB_COMPANY_NAME = "company name";
        private static final String DB_TITLE = "title";
        private static final String DB_INDUSTRY = "Industry";
        private static final String COMPANY_NAME = "company";
        private static final String TITLE = "title";
        private static final String INDUSTRY = "industry";

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "event-ondemand-report";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id eventId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, eventId);
            Row eventSco = ctx.fetch(new Sco(req));
            
            // get details for the event such as eventstatus and regstrants and recordings count

            Row eventDetails = ctx.fetch(new EventDetail()
					.set(EventDetail.EVENT_ID, eventSco.getId(Sco.ID)));

			Row eventDetailsResponse = Row.emptyOrderRow()
                    .set("eventStatus", eventDetails.getString(EventDetail.EVENT_STATUS))
                    .set("dateBegin", eventSco.getString(Sco.DATE_BEGIN))
                    .set("dateEnd", eventSco.getString(Sco.DATE_END));

            Rows regUsers = ScoManager.getPrincipalbyScoGroup(ctx, eventId, ScoManager.ScoPrincipalGroup.REGISTERED_PARTICIPANT, null, DBRows.ResultType.LIST);
            
            // get on demand registrant details
            Row onDemandRegistrations = ReportingDAL.getOnDemandRegistrations(ctx, req, eventSco);

            eventDetailsResponse.set("onDemandRegistrations", onDemandRegistrations.getString("count"));
            

            resp.add("eventDetails", eventDetailsResponse);

            // A cancelled event returns after the summary, with no recording or viewer data.
            if (EventDetail.EVENT_STATUS_CANCELLED.equals(eventDetails.getString(EventDetail.EVENT_STATUS))) {
				return;
			}

            // get recordings for event
           	Row meetingInfo = ctx.fetch(new Sco(eventSco.getId(Sco.SOURCE_ID)));
            String startTime = ZonedDateTime.parse(eventSco.getString("date-begin")).toInstant().toString();
            String endTime = ZonedDateTime.parse(eventSco.getString("date-end")).toInstant().toString();
            ActionResponse aResp = new ActionResponse();
            // Selects the meeting's recordings whose time span overlaps the event window,
            // including disabled ones.
            ctx.dispatch("sco-contents", new ActionRequest(Row.emptyRow()
                    .set(Sco.ID, meetingInfo.getId(Sco.ID))
                    .set("filter-lt-date-begin", endTime)  // Recording must begin before the event end date
                    .set("filter-gt-date-end", startTime)  // Recording must end after the event start date
                    .set("disabled", true), ctx), aResp);
            List<Row> recordings = ((Rows) aResp.getResponse("scos")).toList();

			if (recordings.isEmpty()) {
				return;
			}
            // Sorted by duration ascending, so the last entry is the longest; recordings whose
            // duration cannot be read count as 0.
            Collections.sort(recordings, Comparator.comparing(row -> {
                try {
                    return row.getLong("duration");
                } catch (Exception e) {
                    // recordings without a readable duration sort first
                    return 0L;
                }
            }));
			Id recordingScoId = recordings.get(recordings.size() -1).getId(Sco.ID);
			eventDetailsResponse.set("recording", recordingScoId);
            String disabled = recordings.get(recordings.size()-1).getString(Sco.DISABLED);

            // A non-blank disabled value marks the chosen recording as deleted in the response.
            if (!TextUtil.isBlankOrNull(disabled)) {
            	eventDetailsResponse.set("disabled", disabled);
				eventDetailsResponse.set("isDeleted", true);
			}

			// Distinct principal ids of registered participants; rows without one, or whose id
			// cannot be read, are dropped.
			List<String> userIdList = regUsers.toList().stream()
					.map(row -> {
						try {
							return row.isNull("principal-id") ? null : row.getString("principal-id");
						} catch (Exception e) {
							logger.error("error in getting principal-id",e);
							return null;
						}
					})
					.filter(row -> row != null)
					.distinct()
					.collect(Collectors.toList());

            // get registration details
            // Fetch users names to be preloaded.
			Rows namesRows = EventDAL.getUsersFirstLastNames(ctx, String.join(",", userIdList));
			// for each id, fetch the first and last name
			Map<String, Pair<String, String>> namesMap = new HashMap<>(); 
			namesRows.toList()
					.forEach(row -> {
						try {
							namesMap.put(row.getString("principal-id"), new Pair<>(row.getString("first-name"), row.getString("last-name")));
						} catch (Exception e) {
							logger.error("error in name details ",e);
						}
					});

			Rows eventRegistrationResult = ReportingDAL.getRegistrationDateReport(ctx, req, eventSco);
            // get the registrant details
            Iterator<Row> iter = eventRegistrationResult.iterator();
            Map<String, String> registrationDateMap = new HashMap<>();
            while (iter.hasNext()) {
                Row eventRegistrationTranscript = iter.next();
                String userID = eventRegistrationTranscript.getString(Transcript.PRINCIPAL_ID);
                String registartionTime = eventRegistrationTranscript.getString("registration-date");
                // get the user's name details
                if (namesMap.containsKey(userID)) {
                    registrationDateMap.put(userID, registartionTime);
				}
            }

			// get the user's email address
			Map<String, String> emailMap = ACLDAL.getAclFieldValuesMap(ctx, userIdList, FieldName.AF_MARKETO_EMAIL);

			// Recording views come back in ascending creation order.
			req.set("sort-date-created", "asc");
			Rows recUserRows = ReportingDAL.getReportRecordingViews(ctx, req, recordingScoId, null, ctx.getAccount(), null, null);

            Map<Long, HashMap<String, String>> userInfo = new HashMap<>();
            // process registartion data
            Rows registrationDataList = EventDAL.getRegistrationDataForSco(ctx, eventSco.getId(Sco.ID));

            if (registrationDataList != null && registrationDataList.rowCount() > 0) {
                Iterator<Row> registrationDataIter = registrationDataList.iterator();
                while (registrationDataIter.hasNext()) {

                    Row registrationData = registrationDataIter.next();
                    // Registration answers are merged per principal. A user's map is stored only
                    // once it holds a non-blank answer, and descriptions other than title, company
                    // name or industry add nothing.
                    long principalIdNumber = registrationData.getLong("principal-id");
                    HashMap<String, String> infoMap = userInfo.get(principalIdNumber);
                    if (infoMap == null) {
                        infoMap = new HashMap<>();
                    }

                        String description = registrationData.getString("description");
                    String response = registrationData.getString("response");
                    if (!TextUtil.isBlankOrNull(response)) {

                        if (DB_TITLE.equalsIgnoreCase(description)) {
                            infoMap.put(TITLE, registrationData.getString("response"));
                        }
                        else if (DB_COMPANY_NAME.equalsIgnoreCase(description)) {
                            infoMap.put(COMPANY_NAME, registrationData.getString("response"));
                        }
                        else if (DB_INDUSTRY.equalsIgnoreCase(description)) {
                            infoMap.put(INDUSTRY, registrationData.getString("response"));
                        }

                        userInfo.put(principalIdNumber, infoMap);
                    }
                }
            }


			List users = new ArrayList();
			recUserRows.toList().forEach(row -> {
                try {
					// A viewer needs a principal, a non-zero viewing time, and both an email and a
					// name on record; anyone else is left out of the list.
					if (row.isNull("principal-id") || row.isNull("time-viewed") || row.getLong("time-viewed") == 0L) {
                        return;
                    }
					if (!emailMap.containsKey(row.getString("principal-id")) || !namesMap.containsKey(row.getString("principal-id"))) {
						return;
					}
                    Row copyRow = Row.emptyRow();
                    String pid = row.getString("principal-id");                    
                    copyRow.set("participantName", row.getString("participant-name"));
                	copyRow.set("principalId", pid);
                    copyRow.set("dateCreated", row.getString("date-created"));
                    copyRow.set("dateEnd", row.getString("date-end"));
                    copyRow.set("timeViewed", row.getString("time-viewed"));
                    copyRow.set("login", emailMap.get(pid));

                    copyRow.set("firstName", namesMap.get(pid).getFirst());
                    copyRow.set("lastName", namesMap.get(pid).getSecond());
					copyRow.set("registrationDate", registrationDateMap.get(pid));
					// The three profile keys default to empty and are then overwritten by any
					// answers found in registration data.
					copyRow.set(COMPANY_NAME, "");
					copyRow.set(TITLE, "");
					copyRow.set(INDUSTRY, "");

                    long pidNumber = row.getLong("principal-id");
                    if(userInfo.containsKey(pidNumber)) {
                        HashMap<String, String> userDetailMap = userInfo.get(pidNumber);
                        if (userDetailMap != null) {
							Iterator<Map.Entry<String, String>> mapIterator = userDetailMap.entrySet().iterator();
							while (mapIterator.hasNext()) {
								Map.Entry<String, String> entry = mapIterator.next();
                                copyRow.set(entry.getKey(), entry.getValue());
							}
                        }
                    }

					users.add(copyRow);
                } catch (Exception e) {
					logger.error("error in populating user details ",e);
				}
			});


			resp.add("recordingViews", "views", users);
        }
    }

    /**
     * Returns an event's chat transcript as XML read from stored chat files. Given principal-id,
     * it returns only that user's messages; otherwise it returns meeting details, all messages,
     * and a backstage block for messages from pods marked as POA. Errors are logged, so the caller
     * may get an empty response.
     */
    private static class GetEventChat extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "get-event-chat";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Sco.ID)) {
                throw new StatusException.Invalid.Missing(Sco.ID, 0);
            }
            try {
                Id scoId = req.getId(Sco.ID);
                
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, scoId);
                Row scoInfo = ctx.fetch(new Sco(req));
                String chatScoIds = "";
                // With an asset id, the chat scos come from that session; otherwise from the chat
                // pod records saved by save-pod-interaction for this sco and account.
                if (req.contains(Asset.ID)) {
                    Row assetInfo = ctx.fetch(new Asset(req));
                    Rows chatScoRows = ReportingDAL.getSessionChatSco(ctx, scoInfo, assetInfo);
                    chatScoIds = DBUtilityQueries.columnToCsvString(chatScoRows.toList(), "sco-id");
                } else {
                    Rows chatScoRows = ReportingDAL.getChatPodInteractions(ctx, scoInfo.getId(Sco.ID), ctx.getAccount());
                    chatScoIds = DBUtilityQueries.columnToCsvString(chatScoRows.toList(), PodInteractionDetail.ID);
                }

                String principalId = "";
                if (req.contains(Principal.ID)) {
                    principalId = req.getString(Principal.ID);
                }

                if(!TextUtil.isBlankOrNull(chatScoIds)) {
                    Rows chatAssets = ScoDAL.getChatScoAssets(ctx, chatScoIds);
                    Iterator<Row> itr = chatAssets.iterator();
                    Element transcript = new Element("transcript");
                    boolean transcriptDetailAdded = false;
                    boolean transcriptAdded = false;
                    while (itr.hasNext()) {
                        Row chatRow = itr.next();
                        
                        Long fileCount = chatRow.getLong(Asset.FILE_COUNT);
                        if (fileCount > 0) {
                            // get chat transcript
                            File chatFileDir =
                                    new File(ConfigProperty.contentPath, chatRow.getString(Asset.PHYSICAL_PATH));
                            // A missing content directory triggers an asset-install dispatch
                            // before the directory is checked again.
                            if (!chatFileDir.exists()) {
                                logger.error("check source installing outputDir=" + chatFileDir);
                                ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
                                installReq.set("asset-id", chatRow.getId(Asset.ID));
                                ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
                            }
                            List<Integer> msgIndex = new ArrayList<>();
                            if (chatFileDir.exists()) {
                                String[] files = chatFileDir.list();
                                if (files.length > 0) {
                                    // get the chat file
                                    Element backstageChat = new Element("backstageChat");

                                    Document doc;
                                    // Only the first file in the directory listing is parsed for
                                    // each chat asset.
                                    String filePath = chatFileDir + "/" + files[0];
                                    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8")) {
                                        doc = SAXParserFactory.getSAXBuilder().build(reader);
                                    }

                                    Element root = doc.getRootElement();
                                    Namespace xmlNamespace = root.getNamespace();
                                    // Meeting id, name and URL are moved into the transcript
                                    // element from the first parsed file only.
                                    if (!transcriptDetailAdded) {
                                        // get the first node that has transcript data
                                        Element meetingScoId =
                                                root.getChild("meetingScoId", xmlNamespace);
                                        meetingScoId.detach();
                                        transcript.addContent(meetingScoId);
                                        Element meetingName = root.getChild("meetingName", xmlNamespace);
                                        meetingName.detach();
                                        transcript.addContent(meetingName);
                                        Element meetingUrl = root.getChild("meetingUrl", xmlNamespace);
                                        meetingUrl.detach();
                                        transcript.addContent(meetingUrl);
                                        transcriptDetailAdded = true;
                                    }
                                    
                                    Element messages = root.getChild("messages", xmlNamespace);
                                    List chatMessages = root.getChild("messages", xmlNamespace)
                                            .getChildren("message", xmlNamespace);

                                    // set messages based on the user principal id parament
                                    if (!TextUtil.isBlankOrNull(principalId)) {
                                        // Given a principal id, a separate chatMessages element is
                                        // added for each chat file.
                                        Element chatMessage = setUserChatMsgIndex(chatMessages, xmlNamespace, msgIndex, principalId);
                                        resp.add(chatMessage);
                                    }
                                    else {
                                        // set backstage chat
                                        setBackstageChat(ctx, chatMessages, xmlNamespace, chatScoIds, backstageChat);
                                        messages.detach();
                                        transcript.addContent(messages);
                                        transcript.addContent(backstageChat);
                                        // The transcript element is added to the response once,
                                        // while messages from later files are still added to it.
                                        if (!transcriptAdded) {
                                            resp.add(transcript);
                                            transcriptAdded = true;
                                        }
                                    }
                                }
                            }
                        }
                    }                    
                }
            } catch (Exception e) {
                logger.error("Error while getting chat report " + e.getMessage());
            }
        }

        /**
         * Moves messages from POA pods out of the message list into backstageChat. A copy of the
         * list is iterated while the original is detached from. When no POA pods are found, or
         * getChatPOAPod raises NoData, nothing is moved.
         */
        private void setBackstageChat(Context ctx, List chatMessages, Namespace xmlNamespace, String chatScoIds, Element backstageChat) throws Exception {
            List<Element> elementList = new ArrayList<>(chatMessages);
            try {
                Map<String, Boolean> poaPods = getChatPOAPod(ctx, chatScoIds);
                if (poaPods == null || poaPods.size() == 0) {
                    return;
                }

                Iterator elementIter = elementList.iterator();
                while (elementIter.hasNext()) {
                    Element ele = (Element) elementIter.next();
                    Element podIdElement = ele.getChild("id", xmlNamespace);
                    
                    if (podIdElement != null) {
                        String podId = podIdElement.getContent().get(0).getValue();
                        if (poaPods.containsKey(podId) && poaPods.get(podId)) {
                            // add that element to backstage chat list element
                            ((Element) chatMessages.get(chatMessages.indexOf(ele))).detach();
                            backstageChat.addContent(ele);
                        }
                    }
                }
            } catch (StatusException.NoData nd) {
                return;
            }
             
        }

        /**
         * Collects the positions of the user's messages first, then builds one message element per
         * match. Each holds the original text and timestamp elements, detached from the source
         * message.
         */
        private Element setUserChatMsgIndex (List chatMessages, Namespace xmlNamespace, List<Integer> msgIndexes, String principalId) throws Exception {
            if (msgIndexes == null) {
                msgIndexes = new ArrayList<>();
            }
            Element element = new Element("chatMessages");
            Row row = Row.emptyRow();
            Iterator chatIter = chatMessages.iterator();

            while (chatIter.hasNext()) {
                Element ele = (Element) chatIter.next();
                Element fromElement = ele.getChild("from", xmlNamespace);
                Element idElement = fromElement.getChild("pId", xmlNamespace);
                if (idElement != null) {
                    String fromPid = idElement.getContent().get(0).getValue();

                    if (principalId.equals(fromPid)) {
                        int index = chatMessages.indexOf(ele);
                        msgIndexes.add(index);
                    }
                }
            }

            for (int i : msgIndexes) {
                Element msg = (Element) chatMessages.get(i);
                Element text = msg.getChild("text", xmlNamespace).detach();
                Element timestamp = msg.getChild("timestamp", xmlNamespace).detach();
                Element message = new Element("message");
                message.addContent(text);
                message.addContent(timestamp);
                element.addContent(message);
            }
            return element;
        }

        /**
         * Maps pod ids marked isPodInPOA to true, reading every chat-detail record for the given
         * chat scos. A record without chatPods, or any parse error, becomes NoData, and the caller
         * then moves no backstage messages.
         */
        private Map<String,Boolean> getChatPOAPod(Context ctx, String chatScoIds) throws StatusException{
            Map<String, Boolean> poaPods = new java.util.HashMap<>();
            try {
                Rows rows = ReportingDAL.getMeetingChatPodInteractions(ctx, chatScoIds);
                Iterator iter = rows.iterator();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    JSONObject jsonObject = new JSONObject(row.getString("chatdetail"));
                    if (!jsonObject.has("chatPods")) {
                        throw new StatusException.NoData();
                    }
                    JSONArray chatPodArray = jsonObject.getJSONArray("chatPods");
                    for (int i = 0; i < chatPodArray.length(); i++) {
                        JSONObject chatJson = chatPodArray.getJSONObject(i);
                        if(chatJson.getBoolean("isPodInPOA")) {
                            poaPods.put(chatJson.getString("podID"), true);
                        }
                    }
                }
            } catch (StatusException e) {
                throw e;
            } catch (Exception e) {
                logger.error("Error reading chat pod details " + e.getMessage());
                throw new StatusException.NoData();
            }
            return poaPods;
        }
    }
}

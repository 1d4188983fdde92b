/*
 * Defines the named request handlers for a SCO's tracking questions. They list, edit, reorder and
 * delete an asset's interactions (questions) and their responses (answer choices), copy chosen
 * questions into a form asset, and record attendee answers against transcripts. Each handler is a
 * nested ActionHandler whose getName value is the action name used by ctx.dispatch, and
 * AssetInteractionResponseUpdate chains two handlers that way on one shared request. Before
 * changing an interaction, most handlers call DAL.getScoAsset with the request's SCO id and the
 * interaction's asset id and discard the row, relying on that lookup as a check. Transcript
 * lookups and the shared answer-recording logic are public static methods at the end, several of
 * which pass straight through to DAL.
 */
package com.lanvadex.breeze.sco;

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
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.AssetUserQuestionResponse;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.CurrentTranscriptInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoInteraction;
import com.lanvadex.breeze.model.ScoLeadCriteria;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.UserDownloadContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;

public class TrackingManager extends ActionDispatcher {

    /**
     * Shared logger; only the download-content handler writes to it.
     */
    private static final Logger logger = Logger.getLogger(TrackingManager.class);

    static {
        // Each handler is constructed once when the class loads, and no field here keeps the
        // instance. The names these handlers return from getName are the ones ctx.dispatch uses to
        // reach them, as the interaction-response handler does with two of them.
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
    }
    
    /**
     * Returns the interactions of one asset of a SCO. The asset is given directly by id or found
     * from the SCO id and asset type, and the rows pass through a Filter built from the request.
     */
    private static class AssetInteractionInfo extends ActionHandler {

        @Override public String getName() { return "asset-interaction-info"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // An access key, when present, replaces the permission check. Without one, the caller
            // must hold the first permission value on the SCO, and the second value is tried only
            // when the first fails with NoAccess, so either is enough. Any other exception from
            // the first check propagates without the fallback.
            if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, req.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else {
                try {
                    ctx.checkPermissions(16777216L, req.getId(Sco.ID));
                } catch (StatusException.NoAccess e) {
                    ctx.checkPermissions(1024L, req.getId(Sco.ID));
                }
            }

            Row assetInfo = null;
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;
            // Without an asset id, the asset is looked up by SCO and type and its id taken from
            // the link row. With an id, the SCO–asset lookup only confirms the pairing and its row
            // is discarded.
            if (assetId == null) {
                assetInfo = DAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
                assetId = assetInfo.getId(ScoAsset.ASSET_ID);
            } else {
                DAL.getScoAsset(ctx, req.getId(Sco.ID), assetId);
            }

            resp.add(
                "asset-interactions", "interaction", 
                DAL.getAssetInteractions(ctx, assetId, new Filter(req))
                );
        }

    }

    /**
     * Uses the same access rule as the interaction listing, but always resolves the asset from the
     * SCO id and asset type and never reads an asset id from the request. Returns that asset's
     * responses, filtered per the request.
     */
    private static class AssetResponseInfo extends ActionHandler {

        @Override public String getName() { return "asset-response-info"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, req.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else {
                try {
                    ctx.checkPermissions(16777216L, req.getId(Sco.ID));
                } catch (StatusException.NoAccess e) {
                    ctx.checkPermissions(1024L, req.getId(Sco.ID));
                }
            }

            Row scoAsset = DAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
            resp.add("asset-responses", "response", DAL.getAssetResponses(ctx, scoAsset.getId(ScoAsset.ASSET_ID), new Filter(req)));
        }

    }

    /**
     * Deletes every interaction whose row has is-selected set to true; other rows are left alone.
     */
    private static class AssetInteractionDelete extends ActionHandler {

        @Override public String getName() { return "asset-interaction-delete"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
    
            // Check the user's rights on this SCO
            ctx.checkPermissions(8L, req.getId(ScoAsset.SCO_ID));

            boolean foundTarget = false;
            Iterator iter = req.getRows().iterator();
            while (iter.hasNext()) {

                Row row = (Row)iter.next();
                if (row.getBoolean("is-selected")) {
                    foundTarget = true;

                    // Each interaction is fetched before deletion so its asset id can be paired
                    // with the SCO. This runs row by row, so if a later row fails the check,
                    // earlier rows have already been passed to ctx.delete.
                    Row interactionInfo = ctx.fetch(new AssetInteraction(row.getId(AssetInteraction.ID)));
                    DAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

                    ctx.delete(new AssetInteraction(row.getId(AssetInteraction.ID)));
                }

            }
            // Raised after the loop only when no row was selected, in which case nothing was
            // deleted.
            if (!foundTarget) throw new StatusException.Invalid.Missing("is-selected", 6);

            // Called once after all deletions rather than once per row.
            DAL.updateDisplaySeq(ctx, req.getId(ScoAsset.SCO_ID));
        }

    }

    /**
     * Moves the selected interactions one place up or down in display order, then rewrites every
     * sequence. The rows must carry display sequences exactly 1 to n for n rows, with no gaps or
     * repeats. A sequence above n or below 1 throws ArrayIndexOutOfBoundsException, and a repeat
     * leaves a null slot that fails during renumbering.
     */
    private static class AssetInteractionsOrderUpdate extends ActionHandler {

        @Override public String getName() { return "asset-interactions-order-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Check the user's rights on this SCO
            ctx.checkPermissions(8L, req.getId(ScoAsset.SCO_ID));

            Rows rows = req.getRows();
            AssetInteraction interactions[] = new AssetInteraction[rows.rowCount()];
            boolean isShifted[] = new boolean[rows.rowCount()];
            boolean foundTarget = false;
            Iterator i = rows.iterator();
            while (i.hasNext()) {

                Row row = (Row)i.next();
                AssetInteraction interaction = new AssetInteraction(row.getId(AssetInteraction.ID));
                Row interactionInfo = ctx.fetch(interaction);
                // The slot is the display sequence minus one, so the array holds the current
                // display order whatever order the rows arrive in; for example, display-seq 3
                // lands at index 2.
                interactions[(int) interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] = interaction;

                // Each interaction's asset is paired with the request's SCO before any reordering
                // is written.
                DAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

                // isShifted is indexed by position, not by interaction, and is not swapped along
                // with the entries. This still works because each walk visits a position only
                // after any swap that could move a selected item into it.
                isShifted[(int) interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ) - 1] = (row.contains("is-selected") && row.getBoolean("is-selected"));
                // is-selected is optional on each row, and a missing flag counts as not selected.
                foundTarget = foundTarget || (row.contains("is-selected") && row.getBoolean("is-selected"));
            }

            // Verify we found some interactions
            if (!foundTarget) throw new StatusException.Invalid.Missing("is-selected", 6);

            // Adjust the new order
            if (req.getBoolean("up")) {
                // The walk runs from the top. A selected item swaps with the one above it only
                // after an unselected item has been seen, so selected items already at the top
                // stay put. Example: in A,B,C with B and C selected, A sets foundNonShift and B
                // swaps to give B,A,C. Position 2 is still marked, so C swaps with A, giving
                // B,C,A.
                boolean foundNonShift = false;
                for (int index = 0; index < interactions.length; index++) {
                    AssetInteraction interaction = interactions[index];
                    if (isShifted[index] && foundNonShift) {
                        AssetInteraction prev = interactions[index - 1];
                        interactions[index - 1] = interaction;
                        interactions[index] = prev;
                    } else if (!isShifted[index]) {
                        foundNonShift = true;
                    }
                }
            } else {
                // Mirrors the upward walk, starting from the bottom. Selected items already at the
                // end stay, and each other selected item trades places with the one below it; for
                // example, A,B,C with A selected gives B,A,C.
                boolean foundNonShift = false;
                for (int index = interactions.length - 1; index >= 0; index--) {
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
            // Every interaction in the array is saved with its new 1-based position, including
            // those that did not move.
            for (int index = 0; index < interactions.length; index++) {
                AssetInteraction interaction = interactions[index];
                interaction.set(AssetInteraction.DISPLAY_SEQ, index + 1);
                ctx.update(interaction);
            }
        }

    }

    /**
     * Lists the interactions of the fixed default user-form asset. No SCO id is read from the
     * request.
     */
    private static class DefaultUserFormInfo extends ActionHandler {

        @Override public String getName() { return "default-user-form-info"; }
        @Override public int getUpdate() { return 1; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Asset asset = new Asset();
            asset.set(Asset.ID, Asset.DEFAULT_USER_FORM_ASSET_ID);
            Rows rows = DAL.getAssetInteractions(ctx, asset.getId(Asset.ID), new Filter(req));
            rows.rowCount();

            // Respond with information about the form
            resp.add("default-user-form", "interaction", rows);
        }

    }

    /**
     * Makes a SCO's form asset match the client's choice of existing questions. Rows with an
     * interaction id name source questions: unselected ones have their copy removed, ones already
     * copied are skipped, and the rest are copied in. A tracking-id question can be added or
     * removed in the same call. New copies are appended after the asset's current last sequence.
     */
    private static class UserFormUpdate extends ActionHandler {

        @Override public String getName() { return "user-form-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Check the user's rights on this SCO
            ctx.checkPermissions(8L, req.getId(Sco.ID));

            Row assetInfo = null;
            try {
                // Creates the asset of the requested type when the SCO has none, so the rest of
                // the method always has an asset id.
                assetInfo = DAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
            } catch (StatusException.NoData e) {
                // If the current form doesn't have a tracking questions section, then create it
                assetInfo = DataManager.createAsset(ctx, new Sco(req.getId(Sco.ID)), req.getString(ScoAsset.TYPE));
            }
            Id assetId = assetInfo.getId(ScoAsset.ASSET_ID);

            // Process the interactions from the client
            Map sortedNewInteractions = new TreeMap();
            // The TreeMap is keyed by each source question's display sequence, so copies are
            // created in the sources' order whatever order the client lists them. Two sources with
            // the same sequence leave only the later one, because put replaces the earlier value.
            // Processing stops at the first row without an id, so rows after it are ignored.
            Iterator iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = (Row)iter.next();

                // If the row does not represent an existing interaction, then stop processing the list sent by the client
                if (!row.contains(AssetInteraction.ID)) break;

                // Select or deselect the interaction for use in the current list
                if (row.contains("is-selected") && !row.getBoolean("is-selected")) {

                    // Delete the interaction -- the client has decided it is not included in this list of tracking questions
                    DAL.deleteAssetInteractionBySource(ctx, assetId, row.getId(AssetInteraction.ID));

                } else if (DAL.hasInteractionSource(ctx, assetId, row.getId(AssetInteraction.ID))) {

                    // Do nothing -- the interaction is already included in this asset
                    continue; 

                } else {

                    // Get the information for the current interaction
                    Row interactionInfo = DAL.getAssetInteraction(ctx, row.getId(AssetInteraction.ID), false);

                    // Create a new interaction in in this asset to represent the interaction specified by the client
                    AssetInteraction newInteraction = new AssetInteraction();
                    // The copy records its source in SOURCE_INTERACTION_ID, and
                    // updateTranscriptInteraction stores answers to a copy under that source id.
                    // Type, description and input data type come from the source, but the name
                    // comes only from the client row.
                    newInteraction.set(AssetInteraction.ASSET_ID,              assetId);
                    newInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, interactionInfo.getId(AssetInteraction.ID));
                    newInteraction.set(AssetInteraction.TYPE,                  interactionInfo.getString(AssetInteraction.TYPE));
                    newInteraction.set(AssetInteraction.DESCRIPTION,           interactionInfo.getString(AssetInteraction.DESCRIPTION));
                    newInteraction.set(AssetInteraction.INPUT_DATA_TYPE,       interactionInfo.getString(AssetInteraction.INPUT_DATA_TYPE));
                    if (row.contains(AssetInteraction.NAME))
                        newInteraction.set(AssetInteraction.NAME, row.getString(AssetInteraction.NAME));

                    // Save this interaction to be created later
                    sortedNewInteractions.put(new Long(interactionInfo.getLong(AssetInteraction.DISPLAY_SEQ)), newInteraction);
                }
            }

            // If the tracking id has been selected for inclusion in the tracking interaction asset
            if (req.getBoolean("tracking-id-selected")) {

                // If an interaction has not been specified and one has not been created
                if (!req.contains("tracking-interaction-id") && !DAL.isTrackingEnabled(ctx, req.getId(Sco.ID))) {


                    // Create a new interaction in in this asset to represent the tracking id data
                    AssetInteraction newInteraction = new AssetInteraction();
                    newInteraction.set(AssetInteraction.ASSET_ID,    assetId);
                    newInteraction.set(AssetInteraction.TYPE,        AssetInteraction.TYPE_TRACKING_ID);
                    newInteraction.set(AssetInteraction.DESCRIPTION, "{lead-source-id}");
                    
                    // Save this interaction to be created later -- the largest display position moves the tracking id to the end of the list
                    sortedNewInteractions.put(new Long(99999L), newInteraction);
                }

            } else if (req.contains("tracking-interaction-id")) {
                // The client explicitly specified a tracking id and we should delete it
                Row trackingInteractionInfo = ctx.fetch(new AssetInteraction(req.getId("tracking-interaction-id")));
                // The named tracking interaction is fetched first so its asset can be paired with
                // the request's SCO before it is deleted.
                DAL.getScoAsset(ctx, req.getId(Sco.ID), trackingInteractionInfo.getId(AssetInteraction.ASSET_ID));
                ctx.delete(new AssetInteraction(req.getId("tracking-interaction-id")));
            }

            // Create the new interactions in display order
            Iterator sortedIter = sortedNewInteractions.values().iterator();
            while (sortedIter.hasNext()) {
                
                // Save the interaction in the current asset
                AssetInteraction newInteraction = (AssetInteraction) sortedIter.next();
                // The maximum is read again on each pass, so each saved copy raises it for the
                // next. For example, with a current maximum of 3, two new copies get 4 and 5 in
                // key order.
                newInteraction.set(AssetInteraction.DISPLAY_SEQ, DAL.getMaxAssetDisplaySequence(ctx, assetId) + 1L);
                if(!newInteraction.contains(AssetInteraction.NAME)) {
                	// A copy without a client-supplied name gets "Interaction_" followed by
                	// SecureHashUtil.getRandomString(10).
                	String assetInteractionName = "Interaction_"+SecureHashUtil.getRandomString(10);
                    newInteraction.set(AssetInteraction.NAME, assetInteractionName);
                }
                ctx.update(newInteraction);

            }

            // Keep the display sequences intact for the sco
            DAL.updateDisplaySeq(ctx, req.getId(ScoAsset.SCO_ID));
        }

    }

    /**
     * Saves a user-question record built from the request fields. Its transcript id always comes
     * from the ticket lookup and replaces whatever value the constructor took from the request.
     */
    private static class AssetUserQuestionUpdate extends ActionHandler {

        @Override public String getName() { return "asset-user-question-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            AssetUserQuestions assetQuestion = new AssetUserQuestions(req);
            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetQuestion.set(AssetUserQuestions.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            ctx.update(assetQuestion);

            // Respond to the request with data
            resp.add("asset-user-question-update", assetQuestion);

        }

    }

    /**
     * Works like the question update, but inserts a new response row with ctx.insert instead of
     * ctx.update. The transcript id again comes from the ticket lookup.
     */
    private static class AssetUserQuestionResponseUpdate extends ActionHandler {

        @Override public String getName() { return "asset-user-question-reponse-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            AssetUserQuestionResponse assetResponse = new AssetUserQuestionResponse(req);

            Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
            assetResponse.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
            ctx.insert(assetResponse);

            // Respond to the request with data
            resp.add("asset-user-question-reponse-update", assetResponse);
        }

    }

    /**
     * Validates a question and its answer choices, then saves both by dispatching
     * asset-interaction-update and asset-response-update with the same request object, which is
     * changed in between.
     */
    private static class AssetInteractionResponseUpdate extends ActionHandler {

        @Override public String getName() { return "asset-interaction-response-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Validate user response lengths
            if (req.contains(AssetInteraction.DESCRIPTION)) {
                String description = req.getString(AssetInteraction.DESCRIPTION);
                // A description that is present but empty or all whitespace fails, and so does one
                // longer than 750 characters after trimming; for example, "  Yes  " counts as 3.
                if (description == null || description.trim().length() == 0 || description.trim().length() > 750) {
                    throw new StatusException.Invalid.Range(AssetInteraction.DESCRIPTION, 0, "1", "750");
                }
            }
            // The per-row checks run only when the request itself has a response-description
            // value. Each row that carries one must then be 1 to 2048 characters after trimming.
            if (req.contains("response-description")) {
                Iterator iter = req.getRows().iterator();
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    if (row.contains("response-description")) {
                        String responseDescription = row.getString("response-description");
                        if (responseDescription == null || responseDescription.trim().length() == 0 || responseDescription.trim().length() > 2048) {
                            throw new StatusException.Invalid.Range(row.realName("response-description"), 0, "1", "2048");
                        }
                    }
                }
            }

            // Assign a new interaction id if one wasn't sent
            Id interactionId = req.contains(AssetInteraction.ID) ? req.getId(AssetInteraction.ID) : ctx.getNextId();
            // The id is written back into the request before either dispatch, so a new interaction
            // and its responses share the id from ctx.getNextId. Since the request now always has
            // an id, asset-interaction-update always tries a fetch first and creates the
            // interaction when that id is not yet stored.
            req.set(AssetInteraction.ID, interactionId);
            ctx.dispatch("asset-interaction-update", req, resp);

            // Insert possible responses
            req.set("optional", true);
            // The optional flag makes asset-response-update return early when the request has no
            // response-description, so a question without choices still succeeds. That update runs
            // second because it fetches the interaction saved by the first dispatch.
            ctx.dispatch("asset-response-update", req, resp);

        }

    }

    /**
     * Creates or updates one interaction. An existing one found by the request id is updated after
     * its asset is paired with the SCO and permission value 8 is checked on the SCO. Otherwise the
     * new interaction is attached to the active meeting asset of the ticket's transcript SCO, or
     * else to the SCO's asset of the requested type, which is created if missing.
     */
    private static class AssetInteractionUpdate extends ActionHandler {

        @Override public String getName() { return "asset-interaction-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            AssetInteraction assetInteraction = new AssetInteraction(req);
            boolean createNewAssetInteraction = true;

            // Attempt to find an existing asset interaction if this operation explicitly binds to one
            if (req.contains(AssetInteraction.ID)) {
                Row interactionInfo = null;
                try {
                    // NoData here only means the id is new, so the method goes on to the create
                    // path and keeps the client-chosen id already in assetInteraction.
                    interactionInfo = ctx.fetch(assetInteraction);
                } catch (StatusException.NoData e) {
                    /* ignore - the fetch will not find a matching id if an asset record doesn't exist yet */
                }
                if (interactionInfo != null) {
                    createNewAssetInteraction = false;
                    DAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));
    
                    // Validate user access
                    ctx.checkPermissions(8L, req.getId(ScoAsset.SCO_ID));
                }
            }

            if (createNewAssetInteraction) {
                if (req.contains(Transcript.TICKET)) {
                    Row transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                    ctx.checkPermissions(8L, transcriptInfo.getId(Transcript.SCO_ID));
                    Row fcsMeetingAsset = DAL.getMeetingActiveAsset(ctx, transcriptInfo.getId(Transcript.SCO_ID));
                    assetInteraction.set(AssetInteraction.ASSET_ID, fcsMeetingAsset.getId(ScoAsset.ASSET_ID));
                } else {
                    // Validate user access
                    ctx.checkPermissions(8L, req.getId(Sco.ID));

                    Row assetInfo = null;
                    try {
                        assetInfo = DAL.getAsset(ctx, req.getId(Sco.ID), req.getString(ScoAsset.TYPE));
                    } catch (StatusException.NoData e) {
                        // If the current form doesn't have a tracking questions section, then create it
                        assetInfo = DataManager.createAsset(ctx, new Sco(req.getId(Sco.ID)), req.getString(ScoAsset.TYPE));
                    }

                    // Bind the new question to the proper asset
                    assetInteraction.set(AssetInteraction.ASSET_ID, assetInfo.getId(Asset.ID));
                }

                // If the display sequence is not set, place it after the current max value
                if (!req.contains(AssetInteraction.DISPLAY_SEQ)) {
                    // This branch runs only when the request has no display sequence, so the
                    // conditional always takes the maximum-plus-one side; an asset whose largest
                    // sequence is 4 gives 5. Assigning a random name depends on the same
                    // condition.
                    assetInteraction.set(AssetInteraction.DISPLAY_SEQ, 
                        req.contains(AssetInteraction.DISPLAY_SEQ) 
                            ? req.getLong(AssetInteraction.DISPLAY_SEQ) 
                            : DAL.getMaxAssetDisplaySequence(ctx, assetInteraction.getId(AssetInteraction.ASSET_ID)) + 1L
                            );
                    if(!req.contains(AssetInteraction.NAME)) {
                    	String assetInteractionName = "Interaction_"+SecureHashUtil.getRandomString(10);
                    	assetInteraction.set(AssetInteraction.NAME, assetInteractionName);
                    }
                }
            }

            // One update call serves both paths; on the create path the record also carries the
            // asset id and sequence set above.
            ctx.update(assetInteraction);

            // The linked SCO is checked on its own, so linking needs permission value 8 on that
            // SCO too.
            if (req.contains("update-event-sco")) {
                ctx.checkPermissions(8L, req.getId("update-event-sco"));
                ScoInteraction parentScoInteraction = new ScoInteraction();
                parentScoInteraction.set(ScoInteraction.SCO_ID, req.getId("update-event-sco"));
                parentScoInteraction.set(ScoInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
                ctx.update(parentScoInteraction);
            }

            // Respond to the request with data
            resp.add("asset-interaction", assetInteraction);
        }

    }

    /**
     * Saves the answer choices listed in the request's rows for one interaction, then removes
     * answers beyond the highest sequence sent. Requires permission value 4 on the SCO.
     */
    private static class AssetResponseUpdate extends ActionHandler {

        @Override public String getName() { return "asset-response-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Check the user's rights on this SCO
            ctx.checkPermissions(4L, req.getId(ScoAsset.SCO_ID));

            // If this is an optional update, and no values were sent, then just exit normally
            if (req.contains("optional") && req.getBoolean("optional") && (!req.contains("response-description"))) {
                return;
            }

            // Validate that the current asset interaction data is consistent with the specified response
            Row interactionInfo = ctx.fetch(new AssetInteraction(req.getId(AssetInteraction.ID)));
            // The interaction is fetched by the request id, and its asset is paired with the
            // request's SCO before any row is written.
            DAL.getScoAsset(ctx, req.getId(Sco.ID), interactionInfo.getId(AssetInteraction.ASSET_ID));

            // Update the responses in the current question and remove blanks
            int maxDisplaySeq = 0;
            Iterator iter = req.getRows().iterator();
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                // Each row becomes an AssetResponse. When present, the client fields
                // response-description and response-display-seq overwrite the description and
                // sequence columns before the row is saved.
                AssetResponse aresp = new AssetResponse(row);

                // Verify that the aresp has response-description as an update field.
                // If it is sent from client, update it, otherwise ignore it.
                if (row.contains("response-description")) {
                    aresp.set(AssetResponse.DESCRIPTION, aresp.getString("response-description"));
                }

                // Verify that the aresp has display-seq as an update field.
                // If it is sent from client, update it.
                if (row.contains("response-display-seq")) {
                    aresp.set(AssetResponse.DISPLAY_SEQ, aresp.getString("response-display-seq"));
                }
                ctx.update(aresp);

                // This fetch will make sure that the tracking id record being specified here must be part of the current tracking id interaction asset
                DAL.getAssetInteraction(ctx, interactionInfo.getId(AssetInteraction.ASSET_ID), aresp.getId(AssetResponse.ID));

                // Tracks the highest sequence saved: rows with sequences 1, 2 and 3 give 3, which
                // the following delete uses as its cut-off. With no rows it stays 0.
                maxDisplaySeq = Math.max(maxDisplaySeq, (int) aresp.getLong(AssetResponse.DISPLAY_SEQ));
            }

            // Delete answers beyond maxDisplaySeq
            DAL.deleteAssetResponses(ctx, req.getId(AssetResponse.ID), maxDisplaySeq);
        }

    }

    /**
     * Exposes the shared answer-recording method as a named action with no added checks.
     */
    private static class TranscriptInteractionUpdate extends ActionHandler {

        @Override public String getName() { return "transcript-interactions-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 5L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            updateTranscriptInteraction(ctx, req, resp);
        }

    }

    /**
     * Records a content download against the transcript found by ticket. Every Exception is caught
     * and logged, so the action does not fail. When the ticket has no transcript, only an info
     * message is written and the response carries nothing.
     */
    private static class UserDownloadContentUpdate extends ActionHandler {

        @Override public String getName() { return "user-download-content-update"; }
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "TRACKING"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) {
            Row transcriptInfo =null;
            try{
                UserDownloadContent downloadContent = new UserDownloadContent(req);
                transcriptInfo = getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));                
                downloadContent.set(AssetUserQuestionResponse.TRANSCRIPT_ID, transcriptInfo.getId(Transcript.ID));
                ctx.update(downloadContent);
                // Respond to the request with data
                resp.add("user-download-content-update", downloadContent);
            }catch(StatusException.NoData nd){
                // In case when user is not a registered user, this  will fail. Trap this exception
                logger.info("File downloaded by user is not a registered user, not making this entry");
            }catch(Exception e) {
                logger.error("Exception thrown", e);
            }
        }

    }

    /**
     * Saves a SCO's lead-qualification criteria from the request fields after checking permission
     * value 1024 on the SCO. The reply uses the element name event-lead-criteria-info, the same
     * one the info action returns.
     */
    private static class EventLeadsCriteriaUpdate extends ActionHandler {

        @Override public String getName() { return "event-lead-criteria-update"; }
    
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "TRACKING"; }
    
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Validate user access
            ctx.checkPermissions(1024L, req.getId(Sco.ID));

            ScoLeadCriteria scoLeadCriteria = new ScoLeadCriteria(req);

            ctx.update(scoLeadCriteria);

            // Respond to the request with data
            resp.add("event-lead-criteria-info", scoLeadCriteria);
        }
    }

    /**
     * Returns a SCO's stored criteria rule text, or a built-in default when none is stored.
     */
    private static class EventLeadsCriteriaInfo extends ActionHandler {

        @Override public String getName() { return "event-lead-criteria-info"; }
    
        @Override public int getUpdate() { return 0; }
        @Override public long getAccess() { return 1L; }
        @Override public String getModuleId() { return "TRACKING"; }
    
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // Validate user access
            ctx.checkPermissions(1024L, req.getId(Sco.ID));

            String criteriaXml;

            try {
                // Fetch the lead criteria for current sco
                Row criteria = ctx.fetch(new ScoLeadCriteria(req));
                criteriaXml = criteria.getString(ScoLeadCriteria.CRITERIA_RULE);
            } catch (StatusException.NoData nd) {
                // The default used when no criteria row exists is a single Attendance rule with
                // minDuration 0 under an "and" operation.
                criteriaXml = "<?xml version='1.0' encoding='utf-8'?><QualifiedLead operation='and'><Rule type = 'Attendance'  minDuration ='0'></Rule></QualifiedLead>";
            }

            Element criteriaElement = new Element("event-lead-criteria-info");
            // Wrapping the rule in CDATA sends the XML as character data inside the element
            // instead of parsing it into child elements.
            criteriaElement.addContent(new CDATA(criteriaXml));

            // Respond to the request with data
            resp.add(criteriaElement);

        }

    }

    /**
     * Records each row's answer against a transcript. A row with its own ticket uses that ticket's
     * transcript; other rows use the session transcript, which is found once and reused for later
     * ticketless rows. A "c-" in the ticket selects the current-transcript tables. Missing answers
     * to required questions are collected and thrown together after every row has been handled.
     */
    public static void updateTranscriptInteraction(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

        // If this is an optional update, and no values were sent, then just exit normally
        if (req.contains("optional") && req.getBoolean("optional") && (!req.contains(TranscriptInteraction.RESPONSE))) {
            return;
        }

        boolean useCurrent;
        Row transcriptInfo;
        Row transcript = null;
        Id transcriptId;
        // Errors are collected here instead of thrown at once, so every row is examined and valid
        // rows are written before the combined Invalid is raised.
        List validationErrors = new ArrayList();

        Iterator i = req.getRows().iterator();
        while (i.hasNext()) {
            Row row = (Row)i.next();
            useCurrent = false;
    
            // Principal upgrade is on unless the row sets no-upgrade-principalID to exactly 1; a
            // value of 0 or 2 still allows it.
            boolean canUpgradePrincipalID = !row.contains("no-upgrade-principalID") || row.getLong("no-upgrade-principalID") != 1L;

            if (row.contains(Transcript.TICKET)) {
                // A ticket containing "c-" anywhere, not only at the start, sends this row to the
                // current-transcript tables.
                useCurrent = row.getString(Transcript.TICKET).contains("c-");
        		try {
        		   transcriptInfo = getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
                } catch (StatusException.NoData e) {
                    // On NoData the lookup is retried once with "x-" placed before the ticket; a
                    // second NoData propagates.
                    transcriptInfo = getTranscriptByTicket(ctx, "x-" + row.getString(Transcript.TICKET));
                }
                
                transcriptId = transcriptInfo.getId(Transcript.ID);
                // An anonymous transcript is claimed for the logged-in user by writing only its
                // principal column, in the table that matches useCurrent.
                if (canUpgradePrincipalID && transcriptInfo.isNull(Transcript.PRINCIPAL_ID) && ctx.isLoggedIn()) {
                    Row newTranscript = useCurrent ? new CurrentTranscript(transcriptInfo.getId(Transcript.ID)) : new Transcript(transcriptInfo.getId(Transcript.ID));
                    ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            } else if (transcript != null) {
                // Only the session branch sets transcript, so this reuse applies to ticketless
                // rows after the first one. The table is chosen from the cached transcript's
                // ticket rather than by asking about the SCO again.
                useCurrent = transcript.getString(Transcript.TICKET).contains("c-");
                transcriptId = transcript.getId(Transcript.ID);
            } else {
                // For the first ticketless row, ScoManager picks the table for the request's SCO,
                // and the session transcript is looked up with the review flag false and then
                // true.
                useCurrent = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, req.getId(Sco.ID));
                try {
                    transcript = DAL.getTranscriptFromSession(ctx, req.getId(Sco.ID), false, useCurrent);
                } catch (StatusException.NoData e) {
                    transcript = DAL.getTranscriptFromSession(ctx, req.getId(Sco.ID), true, useCurrent);
                }
                transcriptId = transcript.getId(Transcript.ID);
                if (canUpgradePrincipalID && transcript.isNull(Transcript.PRINCIPAL_ID) && ctx.isLoggedIn()) {
                    Row newTranscript = useCurrent ? new CurrentTranscript(transcript.getId(Transcript.ID)) : new Transcript(transcript.getId(Transcript.ID));
                    ctx.update(newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            }

            // The transcript interaction takes the transcript's id and goes to the table that
            // matches the transcript's.
            Row transcriptInteraction = useCurrent ? (Row) new CurrentTranscriptInteraction() : (Row) new TranscriptInteraction();
            transcriptInteraction.set(TranscriptInteraction.ID, transcriptId);
            // The question is read from the row's fields, and the required check below uses it
            // before the asset is paired with the SCO.
            Row assetInteraction = ctx.fetch(new AssetInteraction(row));

            // Verify that the response is acceptable per the asset constraints 
            if (assetInteraction.getBoolean(AssetInteraction.IS_REQUIRED) && (row.isNull(TranscriptInteraction.RESPONSE) || row.getString(TranscriptInteraction.RESPONSE).length() == 0)) {
                // Add the message to the validation errors list
                validationErrors.add(new StatusException.Invalid.Range(row.realName(TranscriptInteraction.RESPONSE), 0, 1, 254));
            } else {
                // Verify that the user's session is valid for this asset interaction
                DAL.getScoAsset(ctx, req.getId(Sco.ID), assetInteraction.getId(AssetInteraction.ASSET_ID));
    
                // Record the response in the transcript
                if (assetInteraction.isNull(AssetInteraction.SOURCE_INTERACTION_ID)) {
                    // For a question created directly in this asset, the client's interaction id
                    // is stored. For a copy, the source id is stored, so answers to every copy of
                    // one question share the same id.
                    transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID, row.getId(TranscriptInteraction.INTERACTION_ID));
                } else {
                    transcriptInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
                }
                // Score and response are copied straight from the row. A required question with an
                // empty response never gets here, but an optional one is saved with whatever
                // response it carries.
                transcriptInteraction.set(TranscriptInteraction.SCORE, row.getLong(TranscriptInteraction.SCORE));
                transcriptInteraction.set(TranscriptInteraction.RESPONSE, row.getString(TranscriptInteraction.RESPONSE));

                ctx.update(transcriptInteraction);
            }
        }
        // Thrown only after the loop, when rows before and after a failing row have already been
        // passed to ctx.update.
        if (validationErrors.size() > 0) throw new StatusException.Invalid(validationErrors);
    }

    /**
     * Public pass-through to DAL; scoReview and useCurrent are handed on unchanged.
     */
    public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean scoReview, boolean useCurrent) throws Exception {
        return DAL.getTranscriptFromSession(ctx, sco, scoReview, useCurrent);
    }

    /**
     * Public pass-through to DAL for looking up a transcript by ticket alone.
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
        return DAL.getTranscriptByTicket(ctx, ticket);
    }

    /**
     * Looks up a transcript by ticket within one SCO. When the SCO-scoped lookup finds nothing, it
     * falls back to the ticket alone, except for tickets starting with "l-*", whose NoData is
     * rethrown.
     */
    public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, Id scoId) throws Exception {

        try {
            return DAL.getTranscriptByTicketAndScoId(ctx, ticket, scoId);
        } catch (StatusException.NoData e) {
            // Only NoData from the SCO-scoped lookup leads here; other exceptions propagate
            // unchanged. A NoData from the fallback lookup also propagates.
            if (ticket.startsWith("l-*")) {
                /* Tickets with the l-* prefix fail permanently if not found for this sco */
                throw e;
            } else {
                /* The transcript record is not associated with this specified sco id, so just try the ticket alone */
                 Row row = DAL.getTranscriptByTicket(ctx, ticket);
                 return row;
            }
        }
    }

    /**
     * Public pass-through to DAL for finding an asset's interaction by name and type.
     */
    public static Row getAssetInteraction(Context ctx, Id assetId, String name, String type) throws Exception {
        return DAL.getAssetInteraction(ctx, assetId, name, type);
    }

    /**
     * Returns the asset's highest display sequence. The handlers above read the same value from
     * DAL directly and add 1 to place a new interaction last.
     */
    public static long getMaxDisplaySequence(Context ctx, Id assetId) throws Exception {
        return DAL.getMaxAssetDisplaySequence(ctx, assetId);
    }

    /**
     * Public pass-through to DAL that copies resume information for the given ticket.
     */
    public static void copyResumeInfo(Context ctx, String ticket) throws Exception {
        DAL.copyResumeInfo(ctx, ticket);
    }

    /**
     * Invalidation runs only when DAL.isTraining is true for the SCO named by the transcript row's
     * SCO id; otherwise the call does nothing beyond that fetch.
     */
    public static void invalidateConflictingTrans(Context ctx, Row tr) throws Exception {
    	if (DAL.isTraining(ctx,ctx.fetch(new Sco(tr.getId(Transcript.SCO_ID))))) {
            DAL.invalidateConflictingTrans(ctx, tr);
        }
    }
   
}

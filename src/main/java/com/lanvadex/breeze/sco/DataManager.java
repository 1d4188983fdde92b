/*
 * Turns a requested host and URL path into a stored asset folder and a tracking transcript,
 * describes how a content item, link, event or meeting is launched, and keeps asset records and
 * upload paths for the SCO actions. map-content runs getScoByUrl, then permission, quota and
 * review-mode checks, then reuses a transcript through findTranscript or creates one, plus a link
 * transcript when a link was followed. map-info descends by sco type into the mapInfo helpers,
 * which grow one player URL through the append helpers. Round-robin host indexes are static,
 * shared by all requests and changed only inside synchronized blocks.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.filter.HeaderAuthenticationFilter;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.PermissionManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.OmnitureAccount;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.training.LearningPathManager;
import com.lanvadex.breeze.training.TrainingManager;
import com.lanvadex.breeze.training.VirtualClassroomManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.xml.sax.DocumentHandler;

/**
 * Carries no instance state: every field is static, so the nested handler classes share the folder
 * map, the constants and the round-robin counters with each other and with outside callers of the
 * public static helpers. Static initializers run in textual order, so the handler objects are
 * built before MAPPABLE_FOLDERS is filled by the block at the end of the class.
 */
public class DataManager extends ActionDispatcher {
    private static final Logger logger = Logger.getLogger(DataManager.class);

    private static final String EVENT_FOLDER_NAME = "event";
    /**
     * The event page paths are relative to a sco's URL. With a trailing slash added they are also
     * keys of MAPPABLE_FOLDERS, so "/x/event/registration.html/" yields the folder
     * "event/registration.html/", which maps to the source asset and which getCQEventPages turns
     * into CQ_EVENT_REGISTRATION.
     */
    private static final String EVENT_INFO = EVENT_FOLDER_NAME + "/event_info.html";
    private static final String EVENT_REGISTRATION = EVENT_FOLDER_NAME + "/registration.html";
    private static final String EVENT_SPEAKER = EVENT_FOLDER_NAME + "/speaker_info.html";
    private static final String EVENT_LOGIN = EVENT_FOLDER_NAME + "/login.html";
    /**
     * Not a folder key: only isEventUrl uses it, as one more suffix to test.
     */
    private static final String EVENT_CATALOG = "show-event-catalog";

    /**
     * The page names sent to the configured publish server in place of the four event pages;
     * getCQEventPages pairs each with the folder key of its page.
     */
    private static final String CQ_EVENT_INFO = "event_landing.html";
    private static final String CQ_EVENT_REGISTRATION = "event_registration.html";
    private static final String CQ_EVENT_SPEAKER = "speaker_info.html";
    private static final String CQ_EVENT_LOGIN = "event_login.html";

    private static final String CUSTOM_FOLDER_NAME = "custom";
    /**
     * "/custom/" with both slashes: customScoFallback cuts a failed path just after it, and
     * map-content stops before any transcript is made once the base path contains it.
     */
    private static final String CUSTOM_PATH = "/" + CUSTOM_FOLDER_NAME + "/";

    /**
     * lookingAt anchors the match at the start of the path: an optional "/_a" with digits, then
     * "/t", six non-blank characters, a dot, six more and a slash. For
     * "/_a3/tabcdef.ghijkl/index.html" group 2 is "/tabcdef.ghijkl/", which becomes the receipt
     * key; "/x/tabcdef.ghijkl/" does not match because of its leading segment.
     */
    private static final Pattern trackingUrlPattern = Pattern.compile("(/_a\\d*)?(/t\\S{6}\\.\\S{6}/)");

    /**
     * An encrypted passcode has the form "$$::<encrypted cookie>::<encrypted passcode>".
     * validateEncryptedPasscode splits on "::" and decrypts parts 1 and 2, and a passcode that
     * already starts with this prefix is passed on as is rather than wrapped a second time.
     */
    private static final String PASSCODE_ENCRYPT_PREFIX = "$$";

    static {
        // Each action handler is built once, when the class is first loaded; nothing here keeps
        // the references, and this class calls other actions only by name through ctx.dispatch.
        new MapContent();
        new GetLatestAssetSco();
        new AssetUpdate();
        new AssetInfo();
        new AssetEntryUpdate();
        new ScoAssets();
        new ScoBuild();
        new ScoUpload();
        new scoArchiveEdit();
        new ScoArchiveReplace();
        new MapUpload();
        new MeetingPasscodeValidate();
        new LogDisclaimerConsent();
        new MapInfo();
    }

    // round-robin position of the last chosen content host
    private static class LastFCSChosen {
        /**
         * -1 means no host has been chosen yet; getNextContentHost computes (-1 + 1) % n, so its
         * first call after loading picks host 0.
         */
        int index = -1;
    }
    /**
     * Serves both as the counter and as the lock: getNextContentHost synchronizes on this object,
     * so each call advances the index exactly once even under concurrent requests.
     */
    private static LastFCSChosen m_indexOfLastFcsHost = new LastFCSChosen();

    /**
     * An index into the list from Scheduler.getActiveHosts for one edge role; -1 marks it unset,
     * and appendFcsInfo then restarts the rotation from the first pair.
     */
    private static class LastLocalEdgeChosen {
        int index = -1;
    }

    /**
     * Primary and backup edge positions for ordinary meetings; appendFcsInfo locks the primary
     * holder while it reads and advances both indexes.
     */
    private static LastLocalEdgeChosen m_lastLocalPrimaryEdge = new LastLocalEdgeChosen();
    private static LastLocalEdgeChosen m_lastLocalBackupEdge = new LastLocalEdgeChosen();

    /**
     * A separate pair for seminars with a dedicated server, which draw edges from
     * getActiveHosts(true) rather than the ordinary list, so neither rotation moves the other's
     * index.
     */
    private static LastLocalEdgeChosen m_lastLocalPrimaryEdgeDedicatedForSeminar = new LastLocalEdgeChosen();
    private static LastLocalEdgeChosen m_lastLocalBackupEdgeDedicatedForSeminar = new LastLocalEdgeChosen();

    /**
     * Used only when getScoByUrl found no sco. A path holding "/custom/" is then served from the
     * common web folder: for "/acct/custom/logo.png" the cut falls at 5 + 8 = 13, giving base-url
     * "/acct/custom/". The mapping is marked read-only and untracked, with no tree, sco,
     * transcript or ticket; any other path returns false so the caller rethrows NoData.
     */
    private static boolean customScoFallback(String path,Row mapping) throws Exception {
        int chop = path.indexOf(CUSTOM_PATH);

        if (chop < 0) {
            return false; // not custom content
        }

        chop += CUSTOM_PATH.length();

        mapping.set("physical-path", ConfigProperty.webCommonPath);
        mapping.set("base-url", path.substring(0, chop));
        mapping.set("modify", false);
        mapping.setNull("tree");
        mapping.setNull("sco-id");
        mapping.setNull("transcript-id");
        mapping.setNull("ticket");

        return true;
    }

    /**
     * Handles "map-content", the call a content request makes to learn which folder on disk serves
     * a URL, which transcript tracks the visit and whether the caller may modify the sco. Its
     * whole answer is the single "mapping" row in the response.
     */
    private static class MapContent extends ActionHandler {
        public String getName() {return "map-content";}
        public int getUpdate() {return 2;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * Accepts a URL folder string and returns the corresponding CQ event
         * landing pages template used by the folder. Returns null if no template
         * found for the specified folder.
         * @param folder
         * @return
         */
        private String getCQEventPages(String folder) {
            // folder is the mappable folder key found by getScoByUrl, always with its trailing
            // slash, so "event/registration.html/" matches here while the plain event folder
            // "event/" returns null.
            if (folder.equals(EVENT_REGISTRATION + "/"))
                return CQ_EVENT_REGISTRATION;
            if (folder.equals(EVENT_INFO + "/"))
                return CQ_EVENT_INFO;
            if (folder.equals(EVENT_SPEAKER + "/"))
                return CQ_EVENT_SPEAKER;
            if (folder.equals(EVENT_LOGIN + "/"))
                return CQ_EVENT_LOGIN;

            return null;
        }

        /**
         * Order matters: the sco and folder are found first, then event redirects and
         * playback-mode rights, then an existing transcript is tried. Only when none fits do the
         * sco checks, permission checks, link resolution, asset lookup and transcript creation
         * run, ending with the training quota and meeting chargebacks.
         */
        public void execute(Context ctx,ActionRequest req,ActionResponse resp) throws Exception {
            String host = req.getString("host");
            String path = req.getString("path");
            Row mapping = Row.emptyRow();
            // The mapping row goes into the response before anything is looked up, and every later
            // step, including customScoFallback and findTranscript, writes into this same row.
            resp.add("mapping", mapping);

            // Both are filled by getScoByUrl: folder gets the matched folder key, or stays empty
            // when none matched, and basePath the path up to and including that folder.
            StringBuilder basePath = new StringBuilder();
            StringBuilder folder = new StringBuilder();
            boolean scoReview = false;

            Row sco = null;
            try {
                sco = getScoByUrl(ctx, host, path, basePath, folder);
            } catch (StatusException.NoData e) {
                // A path with no sco is rescued only as custom content; any other NoData reaches
                // the caller unchanged.
                if (customScoFallback(path, mapping)) {
                    return;
                }
                throw e;
            }

            String icon = sco.getString(Sco.ICON);
            // An event page request, when a publish server is configured, ends here with a
            // redirect status exception instead of a mapping. Event folders that are not one of
            // the four pages fall through and are mapped like other content.
            if (Sco.TYPE_EVENT.equals(icon) && ConfigProperty.cqPublishServerURL != null) {
                String eventPage = getCQEventPages(folder.toString());
                if (eventPage != null) {
                    String redirectUrl = CQManager.getCQRedirectUrl(ConfigProperty.cqPublishServerURL, sco, eventPage, req.getMap(), ctx);
                    throw new StatusException.CQRedirect(redirectUrl);
                }
            }

            // A playback mode needs extra rights. Edit, original and offline also need a distinct
            // input asset, so the block below answers NoData if either asset is absent or both
            // share one physical path; any other mode skips that block.
            if (req.contains("pbMode")) {
                Id folderId = sco.getId(Sco.FOLDER_ID);
                Row folderSco = ctx.fetch(new Sco(folderId));
                boolean is_mtg_ctx = Sco.ICON_MEETING.equals(folderSco.getString(Sco.ICON));
                String mode = req.getString("pbMode");
                if ("edit".equalsIgnoreCase(mode) || "original".equalsIgnoreCase(mode) || "offline".equalsIgnoreCase(mode)) {

                    // if input and output share the same physical path there is nothing different to show, so deny access to input
                    try {
                        // A link with a source is checked against its source's assets; any other
                        // sco against its own.
                        Id scoId = null;
                        if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && !sco.isNull(Sco.SOURCE_ID))
                            scoId = sco.getId(Sco.SOURCE_ID);
                        else
                            scoId = sco.getId(Sco.ID);

                        Asset asset_output = getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
                        Asset asset_input = getAsset(ctx, scoId, ScoAsset.TYPE_INPUT);

                        if (asset_input.getString(Asset.PHYSICAL_PATH).equals(asset_output.getString(Asset.PHYSICAL_PATH)))
                            throw new StatusException.NoData();
                    } catch (Exception e) {
                        // Any failure, not only a shared path, becomes NoData, so a missing input
                        // or output asset hides these modes in the same way.
                        throw new StatusException.NoData();
                    }
                }
                // Rights by mode: inside a meeting folder edit, original and offline need HOST;
                // elsewhere edit and original need SET_PERMISSIONS, and offline needs
                // SET_PERMISSIONS or, failing that, MODIFY. Other modes add no check here.
                if (is_mtg_ctx && ("edit".equalsIgnoreCase(mode) || "original".equalsIgnoreCase(mode) || "offline".equalsIgnoreCase(mode)))
                    ctx.checkPermissions(Context.Perm.HOST, sco.getId(Sco.ID));
                else if (!is_mtg_ctx) {
                    if ("edit".equalsIgnoreCase(mode) || "original".equalsIgnoreCase(mode))
                        ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco.getId(Sco.ID));
                    else if ("offline".equalsIgnoreCase(mode)) {
                        try {
                            ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco.getId(Sco.ID));
                        } catch (Exception e) {
                            ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                        }
                    }
                }
            }

            // Computed on the requested sco before links are followed; checkSco may recompute it
            // for an event opened without a folder.
            boolean isTraining = DAL.isTraining(ctx, sco);

            // Only NoAccess sets modify to false; any other failure of this check ends the
            // request.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                mapping.set("modify", true);
            } catch (StatusException.NoAccess e) {
                mapping.set("modify", false);
            }

            // True only when self-reg is present and true; it makes findTranscript reset a found
            // transcript to not attempted and reuse it.
            boolean legacySelfReg = req.contains("self-reg") && req.getBoolean("self-reg");

            // check if we have an unfinished transcript
            boolean gotTranscript = findTranscript(req, ctx, legacySelfReg, sco, folder.toString(), mapping);
            // A reused transcript already put its id, ticket, sco-id and physical path into the
            // mapping, so only the permission check, the base URL and the training quota remain.
            // For the path "/p/" with no folder the base URL becomes "/p/default/".
            if (gotTranscript) {
                checkPermissions(ctx, req, sco, sco.getString(Sco.TYPE), sco.getString(Sco.ICON), folder);
                if (folder.length() == 0) {
                    // default mapping
                    basePath.append(getDefaultFolder());
                }
                mapping.set("base-url", basePath.toString());

                if (isTraining) {
                    updateTrainingUserQuota(ctx, sco, mapping.getString(Transcript.TICKET));
                }

                return;
            }

            // checkSco signals with NoRetry that no new attempt may start; instead of refusing,
            // the visit goes on with scoReview set, which later puts the new or reused transcript
            // into review status.
            try {
                checkSco(ctx, req, sco, isTraining, folder.toString());
            } catch (StatusException.NoAccess.NoRetry e) {
                // Any sco other than a content course is always in review here. A content course
                // is too, except when it is played with pbMode=normal from an archive source and
                // has no review transcript yet; an error while deciding also means review.
                if (!Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE)) || !Sco.ICON_COURSE.equals(sco.getString(Sco.ICON))) {
                    scoReview = true;
                } else { // a course of an archive played in 'normal' mode only reviews when a review transcript exists
                    try {
                        Row sourceSco = null;
                        sourceSco = ctx.fetch(new Sco().set(Sco.ID, sco.getId(Sco.SOURCE_ID)));

                        if (req.contains("pbMode") && req.getString("pbMode").equals("normal") && sourceSco != null && Sco.ICON_ARCHIVE.equals(sourceSco.getString(Sco.ICON))) {
                            if (!DAL.hasReviewTranscript(ctx, sco.getId(Sco.ID)))
                                scoReview = false;
                            else
                                scoReview = true;
                        } else
                            scoReview = true;
                    } catch (Throwable tt) {
                        scoReview = true;
                    }
                }
            }

            // When the permission check fails, a sco whose folder belongs to an original meeting
            // may still be shown to anyone with VIEW on that meeting; without such a meeting the
            // first failure is rethrown.
            try {
                checkPermissions(ctx, req, sco, sco.getString(Sco.TYPE), sco.getString(Sco.ICON), folder);
            } catch (Exception e) {
                Id meetingId = DAL.getOriginalMeeting(ctx, sco.getId(Sco.FOLDER_ID));
                if (meetingId == null)
                    throw e;
                else
                    ctx.checkPermissions(Context.Perm.VIEW, meetingId);
            }

            String type = folder.toString();
            Id scoId = sco.getId(Sco.ID);
            mapping.set("sco-id", scoId);
            // The sco row is fetched again by id for its language, which is set on the context,
            // and for the view notification sent further down.
            Row scoInfo = ctx.fetch(new Sco(scoId));
            ctx.setLang(scoInfo.getString("lang"));
            // check for link
            Sco scoLink = null;

            // Archive and course links always resolve to their source; other links and events
            // resolve only when no folder was given. scoLink keeps the requested link so it can
            // get its own transcript, and from here on sco and scoId name the source.
            boolean isArchiveLink = Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON));
            boolean isCourseLink = Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && Sco.ICON_COURSE.equals(sco.getString(Sco.ICON));
            boolean isOtherLinkOrEvent = (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) && folder.length() == 0;
            if (isArchiveLink || isCourseLink || isOtherLinkOrEvent) {
                scoLink = new Sco(ctx, sco);

                sco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                scoId = sco.getId(Sco.ID);
            }

            //for event we need to check for the source-id
            boolean useCurrentTranscript = false;
            // An event still unresolved at this point (a folder was given) chooses the
            // current-transcript table by its source sco rather than by itself.
            if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.SOURCE_ID));
            } else {
                useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.ID));
            }

            // Keeps the join with the default folder well formed: a base of "/p" becomes "/p/"
            // before "default/" is appended.
            if ('/' != basePath.charAt(basePath.length() - 1))
                basePath.append('/');

            // With no folder in the URL the default folder is used, and folder itself is updated
            // because the asset lookup below reads its type from it: "default/" maps to
            // TYPE_OUTPUT.
            if (folder.length() == 0) {
                // default mapping
                type = getDefaultFolder();
                folder.append(type);
                basePath.append(type);
            }
            mapping.set("base-url", basePath.toString());

            // Runs for every mapping that gets this far, tracked or not; failures while processing
            // the SWF are logged inside it, not thrown.
            patchPresenterContentInTraining(ctx, sco);

            // check if we can create a transcript
            Asset asset = null;
            // The asset of the folder's type supplies the physical path and asset id; if it is
            // missing, the transcript created below gets a null asset id.
            try {
                asset = new Asset(DAL.getAsset(ctx, scoId, getAssetTypeFromFolder(folder.toString())));
                mapping.set("physical-path", asset.getString(Asset.PHYSICAL_PATH));
                mapping.set(Asset.ID, asset.getId(Asset.ID));
            } catch (StatusException.NoData e) {
                mapping.set("physical-path", "");//allow tracking though the asset is not found
            }

            if (basePath.indexOf(CUSTOM_PATH) != -1) {
                // custom content is not tracked
                mapping.setNull("transcript-id");
                mapping.setNull("ticket");

                return; // custom content address
            }

            Row transcript = null;
            // Reloads a transcript whose id an earlier step left in the mapping, from the table
            // chosen above, so that visit continues in the same row instead of a new one being
            // made.
            if (mapping.contains("transcript-id")) {
               if (useCurrentTranscript) {
                transcript = new CurrentTranscript(ctx.fetch(new CurrentTranscript(mapping.getId("transcript-id"))));
               } else {
                transcript = new Transcript(ctx.fetch(new Transcript(mapping.getId("transcript-id"))));
               }
            }

            // A new transcript belongs to this session and the resolved sco, and gets a principal
            // only for a logged-in user. Its id and ticket are read back into the mapping after
            // ctx.update.
            if (null == transcript) {
                // don't have a transcript for this mapping so create one
                transcript = useCurrentTranscript ? new CurrentTranscript() : new Transcript();
                transcript.set(Transcript.SESSION_ID, ctx.getSession());
                transcript.set(Transcript.SCO_ID, scoId);
                if (scoReview)
                    transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                if (scoLink != null) {
                    // For a followed virtual classroom course, the request's aicc_sid becomes the
                    // ticket with a leading "*": "abc" gives "*abc".
                    boolean isVirtualClassroomCourse = DAL.isVirtualClassroomCourse(ctx, scoLink);
                    if (isVirtualClassroomCourse && req.contains("aicc_sid")) {
                        String vcTicket = "*" + req.getString("aicc_sid");   // * signifies this is the vc ticket for the user
                        transcript.set(Transcript.TICKET, vcTicket);
                    }
                }

                if (ctx.isLoggedIn()) {
                    transcript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
                }
                transcript.set(Transcript.ASSET_ID, asset != null ? asset.getId(Asset.ID):null);
                // if we have a scoLink then we should block access to the scoLink's page
                if (scoLink != null && isTrackingUrlPath(path) != null
                        && (!Sco.TYPE_EVENT.equals(scoLink.getString(Sco.TYPE)) || !EventManager.allowUserToKnock(scoLink.getId(Sco.ID), ctx))) {
                    //setting permission to view so that during tracking this transcript is invalidated
                    transcript.set(Transcript.PERMISSION, AclEntry.VIEW);
                }

                // A curriculum visit that is not in review starts as incomplete instead of with no
                // status set here.
                if (!scoReview && Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                    transcript.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
                }

                ctx.update(transcript);
            } else if (scoReview) {
                transcript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                ctx.update(transcript);
            }

            // A followed link or event gets a second transcript on the link sco, whose ticket is
            // "l-" plus the main ticket: main ticket "abc" gives "l-abc". An existing one is
            // reused; otherwise one is created, and a view notification is sent only if this
            // session and user have no transcript yet for the resolved sco.
            Row linkTranscript = null;
            if (scoLink != null) {
                // need to create a link transcript
                Row transcriptInfo = ctx.fetch(transcript);
                String linkTicket = "l-" + transcriptInfo.getString(Transcript.TICKET);
                try {
                    Row linkTranscriptInfo = TrackingManager.getTranscriptByTicketAndScoId(ctx, linkTicket, scoLink.getId(Sco.ID));
                    linkTranscript = useCurrentTranscript ? new CurrentTranscript(linkTranscriptInfo.getId(Transcript.ID)) : new Transcript(linkTranscriptInfo.getId(Transcript.ID));
                    if (scoReview) {
                        linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                        ctx.update(linkTranscript);
                    }
                } catch (StatusException.NoData e) {
                    if (!DAL.isTranscriptBySessionScoAndPrincipal(ctx, transcriptInfo.getId(Transcript.SESSION_ID), scoInfo.getId(Sco.ID), ctx.getUser(), useCurrentTranscript)) {
                        NotificationManager.sendScoViewNotification(ctx, scoInfo);
                    }

                    linkTranscript = useCurrentTranscript ? new CurrentTranscript() : new Transcript();
                    linkTranscript.set(Transcript.ASSET_ID, transcriptInfo.getString(Transcript.ASSET_ID));
                    // SCO_ID points at the link, while ASSET_ID and SESSION_ID are copied from the
                    // stored main transcript, so both transcripts share session and asset.
                    linkTranscript.set(Transcript.SCO_ID, scoLink);
                    linkTranscript.set(Transcript.SESSION_ID, transcriptInfo.getString(Transcript.SESSION_ID));

                    if (ctx.isLoggedIn()) {
                        linkTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
                    }

                    linkTranscript.set(Transcript.TICKET, linkTicket);
                    if (scoReview) {
                        linkTranscript.set(Transcript.STATUS, Transcript.STATUS_REVIEW);
                    }
                    ctx.update(linkTranscript);
                }
            }

            // The ticket returned here is what map-info later receives and resolves through
            // getTranscriptByTicket.
            mapping.set("transcript-id", transcript.getId(Transcript.ID));
            mapping.set("ticket", transcript.getString(Transcript.TICKET));

            if (linkTranscript != null) {
                mapping.set("link-transcript-id", linkTranscript.getId(Transcript.ID));
            }

            // The quota update is skipped for a content course launched from the launcher in
            // normal mode with fcsContent=true, the case skipUpdateTrainingUserQuota tests with
            // TYPE_CONTENT.
            if (isTraining && !skipUpdateTrainingUserQuota(req, sco, Sco.TYPE_CONTENT)) {
                updateTrainingUserQuota(ctx, sco, mapping.getString(Transcript.TICKET));
            }

            // The type is read again from the database for the resolved sco. Chargebacks never
            // block access: NoData means none are set up, and any other failure is logged and the
            // mapping is still returned.
            if (Sco.TYPE_MEETING.equalsIgnoreCase(DAL.getScoInfo(ctx, sco.getId(Sco.ID)).getString(Sco.TYPE))){
                try {
                    Row chargebacks = null;
                    try {
                        chargebacks = getMeetingChargebacks(ctx, sco, transcript, useCurrentTranscript);
                    } catch (StatusException.NoData e) {
                    }
                    if (chargebacks != null) {
                        // A fresh row carrying only the transcript id and the chargeback columns,
                        // so the update carries just those fields.
                        Row ts = useCurrentTranscript?new CurrentTranscript():new Transcript();
                        ts.set(Transcript.ID, transcript.getString(Transcript.ID));
                        ts.set(Transcript.DATA_FIELD_ID, chargebacks.getString(Transcript.DATA_FIELD_ID));
                        if(chargebacks.contains(Transcript.AUDIT_ID)){
                            ts.set(Transcript.AUDIT_ID,chargebacks.getLong(Transcript.AUDIT_ID));
                        }
                        ctx.update(ts);
                    }
                    else {
                        logger.info("Not assigning chargebacks to transcript " + transcript.getString(Transcript.ID) + " as chargebacks hasn't been set up for the account.");
                    }
                }
                catch (Exception e) {
                    logger.error("Not assigning chargebacks to transcript " + transcript.getString(Transcript.ID));
                    logger.error(e.getMessage());
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("DataManager.mapContent(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));
            }
        }

        /**
         * Chooses the cost-center data field id for a meeting transcript. The account's
         * chargebacks-settings decide whether the value comes from a meeting field, the attendee,
         * the host or an account field. The result must be a cost center listed for the account
         * and not disabled; otherwise the account's not-assigned id is used. AUDIT_ID records the
         * route taken: 1 for disabled or an account field, 2 per attendee and 3 host under
         * "enabled", 4 per user, 5 host cost center and 6 specific field under
         * "enabled-per-meeting".
         */
        private static Row getMeetingChargebacks(Context ctx, Row sco, Row transcript, boolean useCurrentTranscript) throws Exception {
            Row row = null;
            String returnValue = null;
            long auditId = 1L;

            try {
                //get the chargeback settings of the account
                ActionResponse resp2 = new ActionResponse();
                ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
                req2.set("account-id", ctx.getAccount());
                ctx.dispatch("chargebacks-settings", req2, resp2);
                Map info = resp2.getResultMap();

                // Anything but exactly one entry in the settings answer counts as not set up.
                if (info.size() != 1) {
                    return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                }

                Map fields = (Map) info.get("chargebacks-settings");
                String setting = (String) fields.get("setting");

                // "disabled" returns not-assigned with audit id 1; a missing setting returns
                // not-assigned with no audit id at all, so execute leaves the transcript's audit
                // column out of its update.
                if ("disabled".equals(setting)) {
                    Row r = Row.emptyRow();
                    r.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    r.set(Transcript.AUDIT_ID, 1L);
                    return r;
                } else if (setting == null) {
                    return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                }

                // Per meeting: the meeting's own "chargebacks" field names the billing rule, read
                // from the only entry of the acl-fields array.
                if ("enabled-per-meeting".equals(setting)) {

                    logger.info("Chargebacks enabled per meeting");

                    resp2 = new ActionResponse();
                    req2 = new ActionRequest(new HashMap(), ctx);
                    req2.set("acl-id", sco.getId(Sco.ID));
                    req2.set("filter-field-id", "chargebacks");

                    ctx.dispatch("acl-field-info", req2, resp2);
                    info = resp2.getResultMap();

                    // More or fewer than one matching field means the rule is unknown, and the
                    // transcript gets not-assigned.
                    if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                        return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    }
                    String value = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                    // The logged-in attendee's own cost-center field is billed; a guest who is not
                    // logged in has none and gets not-assigned.
                    if ("bill-each-user".equals(value)) {
                        if (!ctx.isLoggedIn()) {
                            logger.info("Chargebacks billed to each user: guest");
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        logger.info("Chargebacks billed to each user: acl-id = " + ctx.getUser().getDatabaseId());
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest(new HashMap(), ctx);
                        req2.set("acl-id", ctx.getUser());
                        req2.set("filter-field-id", "cost-center");

                        ctx.dispatch("acl-field-info", req2, resp2);
                        info = resp2.getResultMap();

                        if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                        auditId = 4L;
                        logger.info("Chargebacks billed per attendee: " + returnValue);
                    } else if ("bill-my-cost-center".equals(value)) {
                        logger.info("Chargebacks billed to host cost center");

                        returnValue = getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

                        if (returnValue == null) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        auditId = 5L;
                        logger.info("Chargebacks cost center: " + returnValue);
                    } else if (value != null && value.startsWith("bill-specific-")) {
                        logger.info("Chargebacks billed to " + value);
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest(new HashMap(), ctx);
                        req2.set("acl-id", sco.getId(Sco.ID));
                        req2.set("filter-field-id", value.substring("bill-specific-".length()));

                        ctx.dispatch("acl-field-info", req2, resp2);
                        info = resp2.getResultMap();

                        if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                        auditId = 6L;
                        logger.info("Chargebacks billed : " + returnValue);
                    } else {
                        // Any other rule value, including none, means not-assigned.
                        return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    }

                    if (returnValue == null) {
                        return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    }
                } else if ("enabled".equals(setting)) {
                    resp2 = new ActionResponse();
                    req2 = new ActionRequest(new HashMap(), ctx);
                    req2.set("acl-id", ctx.getAccount());
                    req2.set("filter-field-id", "chargebacks");

                    ctx.dispatch("acl-field-info", req2, resp2);
                    info = resp2.getResultMap();

                    if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                        return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    }
                    String value = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");

                    // "to-each-attendee" bills the logged-in attendee's own cost-center field with
                    // audit id 2; a guest gets not-assigned.
                    if ("to-each-attendee".equals(value)) {
                        if (!ctx.isLoggedIn()) {
                            logger.info("Chargebacks billed to each user: guest");
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest(new HashMap(), ctx);
                        req2.set("acl-id", ctx.getUser());
                        req2.set("filter-field-id", "cost-center");

                        ctx.dispatch("acl-field-info", req2, resp2);
                        info = resp2.getResultMap();

                        if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                        auditId = 2L;
                        logger.info("Chargebacks billed per attendee: " + returnValue);
                    } else if ("to-meeting-host".equals(value)) {
                        returnValue = getMeetingHostCostCenter(ctx, sco.getId(Sco.ID), transcript, useCurrentTranscript);

                        if (returnValue == null) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        auditId = 3L;
                        logger.info("Chargebacks billed to meeting host: " + returnValue);
                    } else if ((value != null && "cost-center".equals(value)) || "company".equals(value)) {
                        resp2 = new ActionResponse();
                        req2 = new ActionRequest(new HashMap(), ctx);
                        req2.set("acl-id", ctx.getAccount());
                        req2.set("filter-field-id", value);

                        ctx.dispatch("acl-field-info", req2, resp2);
                        info = resp2.getResultMap();

                        if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                            return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                        }
                        returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                     } else {
                        return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    }
                }

                // Also reached for a setting other than disabled, enabled or enabled-per-meeting,
                // since no branch then sets returnValue.
                if (returnValue == null) {
                    return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                }

                String disabled = null;

                // Looks the chosen value up among the account's cost centers by df-id; an entry
                // with a non-empty "disabled" value keeps the route's audit id but bills
                // not-assigned.
                ActionResponse ccresp = new ActionResponse();
                ActionRequest ccreq = new ActionRequest(new HashMap(), ctx);
                ccreq.set("acl-id", ctx.getAccount());
                ccreq.set("filter-field-id", "cost-center");
                ccreq.set("filter-df-id", returnValue);

                ctx.dispatch("acl-multi-field-list", ccreq, ccresp);
                Map ccinfo = ccresp.getResultMap();

                if (ccinfo.size() != 1 || ((Object[]) ccinfo.get("acl-multi-field-list"))[0] == null) {
                    return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                }
                disabled = (String) ((Map) ((Object[]) ccinfo.get("acl-multi-field-list"))[0]).get("disabled");
                logger.info("Cost center " + returnValue + " has disabled value of " + disabled );

                if (disabled == null || disabled.length() <= 0) {
                    row = Row.emptyRow().set(Transcript.DATA_FIELD_ID, returnValue);
                    row.set(Transcript.AUDIT_ID, auditId);
                    return row;
                } else {
                    Row disabledRow = Row.emptyRow();
                    disabledRow.set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
                    disabledRow.set(Transcript.AUDIT_ID, auditId);
                    return disabledRow;
                }
            } catch (StatusException.NoData e) {
                logger.info("Setting chargebacks to unassigned " + transcript.getString(Transcript.ID) + " as chargebacks hasn't been set up for the account.");
                return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
            } catch (Exception e) {
                logger.error("Setting chargebacks to unassigned because of exception during determining settings");
                return Row.emptyRow().set(Transcript.DATA_FIELD_ID, getNotAssignedValue(ctx));
            }
        }

        /**
         * Reads the cost-center field of the first host found by DAL.getFirstMeetingHost. Any
         * failure there, including no host, falls back to the meeting's owner-principal-id from
         * its Acl row. Without exactly one field either way, the account's not-assigned id is
         * returned as text, so 17 becomes "17".
         */
        private static String getMeetingHostCostCenter(Context ctx, Id scoId, Row transcript, boolean useCurrentTranscript) throws Exception {
            String returnValue = null;

            try {
                Row host = DAL.getFirstMeetingHost(ctx, scoId, transcript, useCurrentTranscript);

                ActionResponse resp = new ActionResponse();
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("acl-id", host.getLong(Transcript.PRINCIPAL_ID));
                req.set("filter-field-id", "cost-center");

                ctx.dispatch("acl-field-info", req, resp);
                Map info = resp.getResultMap();

                if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                    return Long.toString(getNotAssignedValue(ctx));
                }
                returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
                logger.info("Cost Center of first meeting host to enter: " + returnValue);

            } catch (Exception e) {
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("acl-id", scoId);
                Row sco = ctx.fetch(new Acl(req));
                String value = sco.getString("owner-principal-id");

                logger.info("Chargebacks enabled per meeting:" + value);

                ActionResponse resp2 = new ActionResponse();
                ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
                req2.set("acl-id", value);
                req2.set("filter-field-id", "cost-center");

                ctx.dispatch("acl-field-info", req2, resp2);
                Map info = resp2.getResultMap();

                if (info.size() != 1 || ((Object[]) info.get("acl-fields")).length != 1) {
                    return Long.toString(getNotAssignedValue(ctx));
                }
                returnValue = (String) ((Map) ((Object[]) info.get("acl-fields"))[0]).get("value");
            }
            return returnValue;
        }

        /**
         * Finds the account's chargebacks multi-field entry whose value is "not-assigned" and
         * returns its df-id. No entry gives NoData, and a missing or non-numeric df-id makes
         * Long.parseLong throw NumberFormatException.
         */
        private static long getNotAssignedValue(Context ctx) throws Exception {
            ActionResponse resp2 = new ActionResponse();
            ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
            req2.set("acl-id", ctx.getAccount());
            req2.set("filter-field-id", "chargebacks");
            req2.set("filter-value", "not-assigned");

            ctx.dispatch("acl-multi-field-list", req2, resp2);
            Map info = resp2.getResultMap();

            if (info.size() != 1 || info.get("acl-multi-field-list") == null || ((Object[]) info.get("acl-multi-field-list")).length == 0 || ((Object[]) info.get("acl-multi-field-list"))[0] == null) {
                throw new StatusException.NoData();
            }
            String value = (String) ((Map) ((Object[]) info.get("acl-multi-field-list"))[0]).get("df-id");
            return Long.parseLong(value);
        }

        /**
         * Looks for a transcript this session can continue for the sco and folder. On success it
         * fills the mapping with transcript id, ticket, sco-id, physical path and asset id and
         * returns true; false tells execute to run the full checks and create a transcript. A
         * found transcript that fails only the last test still leaves its id and ticket in the
         * mapping.
         */
        private static boolean findTranscript(ActionRequest req, Context ctx, boolean selfReg, Row sco, String folder, Row mapping) throws Exception {
            String type = sco.getString(Sco.TYPE);
            Id scoId = null;

            if (logger.isDebugEnabled())
                logger.debug("findTranscript(), req=" + TextUtil.mapToString(req.getMap()));

            // Links and events with a source are tracked against that source unless the folder is
            // an event page folder or "custom/". So a link opened with no folder uses its source
            // id, while "event/registration.html/" keeps the event's own id.
            if (!((Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type)) && !sco.isNull(Sco.SOURCE_ID) && !folder.startsWith(EVENT_FOLDER_NAME + "/") && !(CUSTOM_FOLDER_NAME + "/").equals(folder))) {
                scoId = sco.getId(Sco.ID);
            } else {
                // a link or event is tracked against its source sco
                scoId = sco.getId(Sco.SOURCE_ID);
            }

            Boolean useCurrentTranscript = false;
            if (ScoManager.isSeminarWithCurrentTranscriptTable(ctx, scoId)) {
                useCurrentTranscript=true;
            }

            Row tr = null;
            try {
                // The asset filter: no folder means none for a meeting and the default folder's
                // type otherwise; a folder maps to its own type, and an unknown folder maps to
                // null, which also means no asset filter.
                String assetType= null;
                if (folder == null || folder.length() == 0) {
                    if(Sco.TYPE_MEETING.equals(type)) {
                        assetType = null;
                    } else {
                        assetType = getDefaultAssetType();
                    }
                } else {
                    assetType = getAssetTypeFromFolder(folder.toString());
                }

                if(assetType != null) {
                    Row asset = DAL.getAsset(ctx, scoId, assetType);
                    tr = DAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                } else {
                    tr = DAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                }
            } catch (StatusException.NoData e) {
                // need to distinguish between normal content and meeting content
                if (Sco.TYPE_MEETING.equals(type)) {
                    // get the meeting tr assets
                    try {
                        Row asset = DAL.getMeetingActiveAsset(ctx, scoId);
                        tr = DAL.getTranscriptBySco(ctx, scoId, asset.getId(Asset.ID), useCurrentTranscript);
                    } catch (StatusException.NoData nd) {
                        if (logger.isDebugEnabled())
                            logger.debug(new StringBuilder().append("findTranscript(), not found for meeting, sco-id:").append(scoId.getDatabaseId()).toString());
                        return false;
                    }
                } else if (Sco.TYPE_CURRICULUM.equals(type)) {
                    try {
                        tr = DAL.getTranscriptBySco(ctx, scoId, null, useCurrentTranscript);
                    } catch (StatusException.NoData nd1) {
                        if (logger.isDebugEnabled())
                            logger.debug(new StringBuilder().append("findTranscript(), not found for curriculum, sco-id:").append(scoId.getDatabaseId()).toString());
                        return false;
                    }
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug(new StringBuilder().append("findTranscript(), not found, sco-id:").append(scoId.getDatabaseId()).toString());
                    return false;
                }
            }

            if (logger.isDebugEnabled())
                logger.debug(new StringBuilder().append("findTranscript(), found, id=").
                        append(tr.getId(Transcript.ID).getDatabaseId()).
                        append(", status=").append(tr.getString(Transcript.STATUS)).toString());

            // Self-registration resets the found transcript to not attempted and always reuses it.
            if (selfReg)
                ctx.update(useCurrentTranscript ? new CurrentTranscript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED): new Transcript(tr.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED));
            else if (folder.length() == 0 && !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS))) {
                // a started transcript is only reused for a normal archive launch that has a principal,
                // or for an incomplete curriculum attempt without a principal
                if (Sco.TYPE_CONTENT.equals(type) && Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON)) && req.contains("launcher") && req.contains("pbMode") && req.getString("pbMode").equals("normal")) {
                    // Returning false here lets execute create a fresh transcript for this launch.
                    if (tr.getString(Transcript.PRINCIPAL_ID) == null)
                        return false;
                } else if (Sco.TYPE_CURRICULUM.equals(type)) {
                    if (tr.getString(Transcript.PRINCIPAL_ID) != null || !Transcript.STATUS_INCOMPLETE.equals(tr.getString(Transcript.STATUS)))
                        return false;
                } else
                    return false;
            }

            //construct the mapping row here
            mapping.set(Transcript.ID, tr.getId(Transcript.ID));
            mapping.set(Transcript.TICKET, tr.getString(Transcript.TICKET));
            mapping.set(Sco.ID, scoId);

            // A transcript tied to an asset first tries the asset of the folder's type. When that
            // cannot be fetched, the asset recorded in the transcript is used; if that is gone
            // too, the transcript is not reused.
            if (!tr.isNull(Transcript.ASSET_ID)) {
                // prefer the current asset of the requested folder
                try {
                    Row folderAsset = DAL.getAsset(ctx, scoId, getAssetTypeFromFolder(folder.toString()));
                    mapping.set("physical-path", folderAsset.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, folderAsset.getId(Asset.ID));

                   if (logger.isDebugEnabled())
                        logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));

                   return true;
                } catch (Exception e) {
                    // fall back to the asset version recorded in the transcript
                }

                try {
                    Row assetInfo = DAL.getScoAsset(ctx, scoId, tr.getId(Transcript.ASSET_ID));
                    mapping.set("physical-path", assetInfo.getString(Asset.PHYSICAL_PATH));
                    mapping.set(Asset.ID, tr.getId(Transcript.ASSET_ID));
                }  catch (StatusException.NoData e) {
                    // the transcript refers to an asset that no longer exists
                    return false;
                }
            } else {
                // the transcript is attached to the sco rather than to an asset
                mapping.set("physical-path", "");
            }

            if (logger.isDebugEnabled())
                logger.debug("findTranscript(), mapping=" + TextUtil.mapToString(mapping.getResultMap()));

            // Reuse needs self-registration or a started transcript; a not-attempted one returns
            // false with its id and ticket already in the mapping.
            return selfReg || !Transcript.STATUS_NOT_ATTEMPTED.equals(tr.getString(Transcript.STATUS));
        }

        /**
         * Only a non-curriculum sco is checked against the concurrent learner quota; a curriculum
         * passes without a check.
         */
        private static void updateTrainingUserQuota(Context ctx, Row sco, String ticket) throws Exception {
            if (!Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE)))
                QuotaManager.checkTrainingConcurrentLearnerQuota(ctx, null); // QuotaManager counts learners per reservation
        }

        /**
         * Acts only for training scos when AccountManager.isEnterprise() holds. SWF processing
         * runs when the sco has the producer icon or when following SOURCE_ID through any chain of
         * courses reaches a producer sco; for producer content whose SWF is AS3, the content
         * viewer of its output asset is patched.
         */
        private static void patchPresenterContentInTraining(Context ctx, Row sco) throws Exception {
            boolean isTraining = DAL.isTraining(ctx, sco);
            if (isTraining && AccountManager.isEnterprise()) {
                boolean isPPT = false;
                boolean processSWF = false;
                SwfFileParser.SWFFileInfo swfFileInfo = null;

                if (sco.contains(Sco.ICON)) {
                    String tmpScoIcon = sco.getString(Sco.ICON);

                    processSWF = tmpScoIcon.equals(Sco.ICON_PRODUCER);
                }

                // follow courses down to the content they wrap
                Row tmpScoInfo = sco;
                // A course wraps another sco: course, course, producer content stops at the
                // producer sco, the first one without the course icon.
                while (tmpScoInfo.contains(Sco.ICON) && tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_COURSE)) {
                    tmpScoInfo = ctx.fetch(new Sco(tmpScoInfo.getId(Sco.SOURCE_ID)));
                }
                if (tmpScoInfo.contains(Sco.ICON)) {
                    isPPT = tmpScoInfo.getString(Sco.ICON).equals(Sco.ICON_PRODUCER);
                    processSWF = processSWF || isPPT;
                }

                if (processSWF) {
                    try {
                        swfFileInfo = MeetingShell.processSwfFile(ctx, tmpScoInfo);
                        if (swfFileInfo != null) {
                            if (isPPT && swfFileInfo.isAs3()) {
                                Map assetMap = DataManager.getScoAssets(ctx, tmpScoInfo.getId(Sco.ID));
                                Row assetRow = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
                                MeetingShell.patchContentViewer(ctx, assetRow);
                            }
                        } else {
                            logger.warn("Found null swfFileInfo for sco:" + tmpScoInfo.getId(Sco.ID));
                        }

                    } catch (Exception e) {
                        logger.error("Content Map: Error occurred while patching components and viewer swf ");
                        logger.error("", e);
                    }
                }
            }
        }
    }

    /**
     * Throws NoRetry when only a revisit is allowed, which callers treat as review mode; returning
     * normally allows a graded attempt. The retry cap is checked on the requested sco, the
     * training rules on its source when it is a link or event.
     */
    public static void checkScoReviewMode(Context ctx, Row sco) throws Exception {

        boolean isTraining = false;
        Row scoToCheck = sco;

        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK) || sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            scoToCheck = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
        }

        // A sco without MAX_RETRIES skips the count; one whose cap is reached is refused before
        // any training rule.
        if (!sco.isNull(Sco.MAX_RETRIES) && DAL.reachedMaxRetries(ctx, sco))
            throw new StatusException.NoAccess.NoRetry();

        isTraining = DAL.isTraining(ctx, scoToCheck);

        if (isTraining) {
            if (Sco.TYPE_CONTENT.equals(scoToCheck.getString(Sco.TYPE))) {
                boolean isReviewMode = true;

                Row transcript = null;
                try {
                    // For training content, a transcript found by getTranscriptFromSession means
                    // review mode; without one the attempt is new.
                    transcript = DAL.getTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true, false);
                } catch (StatusException.NoData e) {
                    isReviewMode = false;
                }

                // For a link, the user's transcript on the link decides when it is newer than the
                // content transcript or when there is no content transcript; a link status of
                // completed, passed or review then means review mode. A content transcript with no
                // link transcript means review.
                if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK)) {
                    Row linkTranscript = null;
                    try {
                        linkTranscript = DAL.getTranscriptByScoAndPrincipal(ctx, sco.getId(Sco.ID), ctx.getUser(), false);
                    } catch (StatusException.NoData e) {
                        if (isReviewMode)
                            throw new StatusException.NoAccess.NoRetry();
                    }

                    if (linkTranscript != null) {
                        boolean isLinkInReviewMode = false;
                        if (!linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_COMPLETED)
                                && !linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_PASSED)
                                && !linkTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_REVIEW)) {
                            isLinkInReviewMode = false;
                        } else {
                            isLinkInReviewMode = true;
                        }

                        if (transcript != null) {
                            // Example: content transcript created on day 1, link transcript on day
                            // 3 with status incomplete; the link is newer, so the visit is not a
                            // review.
                            if (linkTranscript.getDate(Transcript.DATE_CREATED).after(transcript.getDate(Transcript.DATE_CREATED))) {
                                isReviewMode = isLinkInReviewMode;
                            }
                        } else {
                            isReviewMode = isLinkInReviewMode;
                        }
                    }
                }

                if (isReviewMode)
                    throw new StatusException.NoAccess.NoRetry();
            } else if (Sco.TYPE_CURRICULUM.equals(scoToCheck.getString(Sco.TYPE))) {
                // A curriculum transcript that exists and is not incomplete means review; no
                // transcript allows the attempt.
                try {
                    Row curriculumTranscript = DAL.getEvilCurriculumTranscriptFromSession(ctx, scoToCheck.getId(Sco.ID), true);
                    if (!curriculumTranscript.getString(Transcript.STATUS).equals(Transcript.STATUS_INCOMPLETE))
                        throw new StatusException.NoAccess.NoRetry();
                } catch (StatusException.NoData e) {

                }
            }
        }
    }

    /**
     * True only when the sco has the given type and the course icon and the request has launcher,
     * pbMode=normal and fcsContent=true. execute passes TYPE_CONTENT and checkSco passes
     * TYPE_LINK, so each skips the quota for its own kind of course.
     */
    private static boolean skipUpdateTrainingUserQuota(ActionRequest req, Row sco, String type) throws Exception {
        boolean skipUpdateTrainingUserQuota = false;
        if (type.equals(sco.getString(Sco.TYPE)) && Sco.ICON_COURSE.equals(sco.getString(Sco.ICON)) && req.contains("launcher") && req.contains("pbMode") && req.getString("pbMode").equals("normal")
                && req.contains("fcsContent")
                && req.getString("fcsContent").equals("true")) {
            skipUpdateTrainingUserQuota = true;
        }

        return skipUpdateTrainingUserQuota;
    }

    /**
     * Checks whether a new attempt may start; a refusal is a status exception, and NoRetry is the
     * one execute turns into review mode. The general quota is checked first for every sco; the
     * training rules apply only to a logged-in user on training content.
     */
    private static void checkSco(Context ctx, ActionRequest req, Row sco, boolean isTraining, String folder) throws Exception {
        QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 2, 1L);

        Row scoToCheck = sco; //the vanilla sco

        // Rules run on the source of a link or event; an event whose source is gone passes with
        // only the quota check, while a link whose source is gone fails with NoData.
        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_LINK) || sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            try {
                scoToCheck = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
            } catch (StatusException.NoData e) {
                if (sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                    return;
                } else {
                    throw e;
                }
            }
        }

        //for an event the training check is done on the sco the event links to
        if ((folder == null || folder.length() == 0) && sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
            // An event opened without a folder takes its training flag from its source, replacing
            // the value the caller passed.
            isTraining = DAL.isTraining(ctx, scoToCheck);
        }

        // Training checks in order: the training-user quota on the sco's account (unless skipped),
        // learner permission for non-guests, the date window, the virtual classroom feature, then
        // learning path and review mode for graded content.
        if (ctx.isLoggedIn() && isTraining) {
            if (!skipUpdateTrainingUserQuota(req, sco, Sco.TYPE_LINK)) {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ACCOUNT_ID), AclQuota.TYPE_TRAINING_USER, 0, 1L);
            }

            try {
                if (!Principal.TYPE_GUEST.equals(ctx.getUserType())) {
                    ctx.checkPermissions(Context.Perm.LEARNER, ctx.getUser());
                }
            } catch (StatusException.NoAccess e) {
                // Any NoAccess from the learner check becomes the more specific NoLearnerAccess.
                throw new StatusException.NoAccess.NoLearnerAccess();
            }

            if (!Sco.TYPE_MEETING.equals(scoToCheck.getString(Sco.TYPE)) || !Sco.ICON_VIRTUAL_CLASSROOM.equals(scoToCheck.getString(Sco.ICON))) {
                // The window is read from the requested sco, so a link's own dates apply, and a
                // virtual classroom meeting has no window check here. A begin date of tomorrow
                // gives ScoNotStarted, an end date of yesterday ScoExpired.
                if (!sco.isNull(Sco.DATE_BEGIN)) {
                    if (ctx.getDate().before(sco.getDate(Sco.DATE_BEGIN))) {
                        throw new StatusException.NoAccess.ScoNotStarted();
                    }
                }

                if (!sco.isNull(Sco.DATE_END)) {
                    if (ctx.getDate().after(sco.getDate(Sco.DATE_END))) {
                        throw new StatusException.NoAccess.ScoExpired();
                    }
                }
            }

            //we will not allow if virtual classroom is not enabled on the account
            if ((Sco.TYPE_MEETING.equals(scoToCheck.getString(Sco.TYPE)) || Sco.ICON_VIRTUAL_CLASSROOM.equals(scoToCheck.getString(Sco.ICON))) && !VirtualClassroomManager.isVirtualClassroomFeatureEnabled(ctx, new Account(ctx.getAccount()))) {
                throw new StatusException.NoAccess.VirtualClassroomFeatureDisabled();
            }

            // do more check for graded content
            if (Sco.TYPE_CONTENT.equals(scoToCheck.getString(Sco.TYPE)) || Sco.TYPE_CURRICULUM.equals(scoToCheck.getString(Sco.TYPE))) {

                // Learning path access is checked on the requested sco before review mode, so a
                // blocked path fails before NoRetry can be thrown.
                LearningPathManager.checkUserLearningPathAccess(ctx, new Sco(sco.getId(Sco.ID)));
                checkScoReviewMode(ctx, sco);
            }
        }
    }

    /**
     * Parses a URL path and returns a tracking receipt or null.
     * @param urlPath the requested URL path
     * @return can be null
     */
    private static ScoReceipt isTrackingUrlPath(String urlPath) throws Exception {
        ScoReceipt receipt = null;
        // Cheap rejection: a path without "/t" cannot match the pattern.
        if (-1 == urlPath.indexOf("/t")) {
            return receipt;
        }
        // Only the receipt segment, group 2, keys the receipt, so "/_a3/tabcdef.ghijkl/" and
        // "/tabcdef.ghijkl/" name the same receipt.
        Matcher trackingUrlMatcher = trackingUrlPattern.matcher(urlPath);

        if (trackingUrlMatcher.lookingAt()) {
            logger.debug("URL path is tracking receipt type (" + urlPath + ")");
            // matched, so it's a tracking url path type
            receipt = new ScoReceipt(trackingUrlMatcher.group(2));
        }

        return receipt;
    }

    /**
     * Called once a receipt has located the sco. An expired receipt refuses access. A pending
     * action is set back to STATUS_NEW and then unlinked from the receipt, so a later visit with
     * the same receipt returns at the null check without touching the action again.
     */
    private static void processReturnReceipt(Context ctx, Row receipt) throws Exception {
        if (receipt.getDate(ScoReceipt.DATE_EXPIRED).before(ctx.getDate())) {
            throw new StatusException.NoAccess.ScoExpired();
        }

        if (receipt.isNull(ScoReceipt.ACTION_ID)) {
            return;
        }

        Action sendReceipt = new Action(receipt.getId(ScoReceipt.ACTION_ID));
        sendReceipt.set(Action.STATUS, Action.STATUS_NEW);
        ctx.update(sendReceipt);

        ScoReceipt scoReceipt = new ScoReceipt(receipt.getString(ScoReceipt.URL_PATH));
        scoReceipt.setNull(ScoReceipt.ACTION_ID);
        ctx.update(scoReceipt);
    }

    /**
     * Checks the right to open one folder of a sco. The first matching rule wins: an access key,
     * the event image paths, link and event rules, the custom logo folder, then source or input
     * and then output. Folders mapping to none of these, such as annotation or no folder, get no
     * check here. Two rules rewrite the caller's folder to the output folder key.
     */
    private static void checkPermissions(Context ctx, ActionRequest req, Row scoRow, String type, String icon, StringBuilder folder) throws Exception {
        Id sco = scoRow.getId(Sco.ID);
        // The asset type is taken before any rewrite below, so the rewrite only reaches the
        // caller's later asset lookups.
        String assetType = getAssetTypeFromFolder(folder.toString());

        // An access key in the request replaces every other rule.
        if (req.contains(AccessKey.ACCESS_KEY)) {
            AccessKeyManager.checkAccessKey(ctx, sco, req.getString(AccessKey.ACCESS_KEY));
        } else if (folder.toString().equals(EVENT_FOLDER_NAME + "/")
                                    && (req.getString("path").contains("/event_listing") ||
                                        req.getString("path").contains("/event_banner_small") ||
                                        req.getString("path").contains("/event_banner_large") ||
                                        req.getString("path").contains("/speaker_image"))){
            // Images of an event page need REGISTER, or MODIFY when REGISTER is refused, and are
            // then served from the output asset because folder is rewritten in place.
            try {
                ctx.checkPermissions(Context.Perm.REGISTER, sco);
            } catch (StatusException.NoAccess e) {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            }

            // set folder to output for any image resource paths
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        } else if (Sco.TYPE_LINK.equals(type) || Sco.TYPE_EVENT.equals(type)) {
            // For an event, a user who is not registered is redirected to the event login page
            // with msg=errMsgNotRegistered; others need VIEW. A Denied on an event is forgiven
            // when the user may knock, and a NoLogin is forgiven for events only.
            try {
                // an unregistered user of an event is redirected to the event login page
                if (Sco.TYPE_EVENT.equals(type) && !EventManager.isRegistered(ctx, sco, ctx.getUser())) {
                    String redirectUrl = CQManager.getCQRedirectUrl(ConfigProperty.cqPublishServerURL, scoRow, "event_login.html", req.getMap(), ctx) + "&msg=errMsgNotRegistered";
                    throw new StatusException.CQRedirect(redirectUrl);
                }
                ctx.checkPermissions(Context.Perm.VIEW, sco);
            }
            catch (StatusException.NoAccess.Denied e) {
                if (!Sco.TYPE_EVENT.equals(type))
                    throw e;

                if (!EventManager.allowUserToKnock(sco, ctx))
                    throw e;
            }
            catch (StatusException.NoAccess.NoLogin e) {
                if (Sco.TYPE_LINK.equals(type))
                    throw e;
            }
        } else if (folder.toString().equals(CUSTOM_FOLDER_NAME + "/") && Sco.ICON_LOGOS.equals(icon)) {
            // set folder to output for any output resource paths
            folder.replace(0, folder.length(), ScoAsset.TYPE_OUTPUT + "/");
        } else if (ScoAsset.TYPE_SOURCE.equals(assetType) || ScoAsset.TYPE_INPUT.equals(assetType)) {
            // Input and source files need MODIFY, except for a pdf2swf sco where VIEW is enough.
            if (Sco.ICON_PDF2SWF.equals(icon))
                ctx.checkPermissions(Context.Perm.VIEW, sco);
            else
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
        } else if (ScoAsset.TYPE_OUTPUT.equals(assetType)) {
            ctx.checkPermissions(Context.Perm.VIEW, sco);
        }
    }

    /** The view check of a sco's content, as made for a file of its output. */
    public static void checkScoViewPermissions(Context ctx, ActionRequest req, Row scoRow) throws Exception {
        // Type rules come before folder rules, so a link or event still goes through its own
        // branch, and an access key in the request replaces all of them.
        checkPermissions(ctx, req, scoRow, scoRow.getString(Sco.TYPE), scoRow.getString(Sco.ICON), new StringBuilder(ScoAsset.TYPE_OUTPUT + "/"));
    }

    public static boolean isWebRTCEnabledForSco(Context ctx, Row sco) throws Exception {
        return com.adobe.connect.dal.ConnectApplicationServerDAL.isWebRTCEnabledForSco(ctx, sco);
    }

    /** A recording whose output holds no files on this server: there is no asset to install before changing it. */
    public static boolean isRecordingAssetStateIgnorable(Context ctx, Id sco) throws Exception {
        try {
            Row asset = com.adobe.connect.dal.ScoDAL.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
            // A null or zero file count, or no output asset at all, means there is nothing to
            // install; other failures propagate.
            return asset.isNull(Asset.FILE_COUNT) || asset.getLong(Asset.FILE_COUNT) == 0L;
        } catch (StatusException.NoData e) {
            return true;
        }
    }

    /**
     * Maps folder names, each with a trailing slash, to the asset type they serve; filled by the
     * last static block of the class.
     */
    private static final Map<String, String> MAPPABLE_FOLDERS;
    /**
     * Finds the longest folder key that appears as "/"+key in the path, adds it to folder and
     * returns the path before it, keeping the slash. For "/p/event/registration.html/" both
     * "event/" and "event/registration.html/" match at index 2; the longer wins, folder becomes
     * "event/registration.html/" and "/p/" is returned. Equal lengths go to the later key in the
     * map's iteration order.
     */
    private static String getMappableFolder(String path, StringBuilder folder) {
        String bestMatch = null;
        int bestIndex = -1;

        for (Iterator<String> i = MAPPABLE_FOLDERS.keySet().iterator(); i.hasNext(); ) {
            String mapFolder = i.next();
            // indexOf takes the first place a key occurs, and the key needs the slash before it,
            // so "/event_info.html/" does not match "info/".
            int index = path.indexOf("/" + mapFolder);
            if (index >= 0) {
                if (bestMatch == null || bestMatch.length() <= mapFolder.length()) {
                    bestMatch = mapFolder;
                    bestIndex = index;
                }
            }
        }

        if (bestMatch != null) {
            folder.append(bestMatch);
            return path.substring(0, bestIndex + 1); // path with folder removed
        }

        // Clearing folder tells callers no folder was found; the path comes back unchanged.
        folder.setLength(0); // no folder
        return path;
    }

    /**
     * The key needs its trailing slash: TYPE_OUTPUT + "/" gives TYPE_OUTPUT, while the bare type
     * name or an empty folder gives null.
     */
    public static String getAssetTypeFromFolder(String folder) {
        return MAPPABLE_FOLDERS.get(folder);
    }

    /**
     * "default/", the folder used when a URL names none; it maps to the output asset.
     */
    public static String getDefaultFolder() {
        return DEFAULT_FOLDER;
    }

    private static String getDefaultAssetType() {
        return getAssetTypeFromFolder(getDefaultFolder());
    }

    /**
     * Unlike the folder keys, this tests a bare type name, without a slash, against
     * ScoAsset.ENUM_TYPE; null is false.
     */
    public static boolean isValidAssetFolder(String folder) {
        return folder != null && ScoAsset.ENUM_TYPE.contains(folder);
    }

    /**
     * Scans the first getCount("file") request rows for the manifest file named below and returns
     * its parent directory as an absolute path, which getUploadPath later strips from each upload
     * path. Returns null when no manifest is listed or the manifest has no parent.
     */
    public static String getClientBasePath(ActionRequest req) throws Exception {
        Iterator i = req.getRows().iterator();
        for (int j = 0; j < req.getCount("file"); j++) {
            String name = ((Row) i.next()).getString("file");
            File f = new File(name);
            String filename = f.getName();
            if (filename.equals("breeze-manifest.xml")) {
                String parent = f.getParent();
                if (null != parent && parent.length() > 0) {
                    return new File(parent, "/").getAbsolutePath();
                }
                return null;
            }
        }

        return null;
    }

    /**
     * Gives the path an upload is stored under, relative to the asset folder. With base
     * "/tmp/course", "/tmp/course/img/a.png" gives "/img/a.png"; "/tmp/course/../x.png" leaves the
     * base, so only "x.png" is kept; a bare ".." is refused as a bad file format.
     */
    public static String getUploadPath(String basePath, String path) throws Exception {
        File f = new File(path);
        path = f.getAbsolutePath();

        // check if a prefix exists
        if (basePath != null && path.startsWith(basePath)) {
            String relative = path.substring(basePath.length());
            if (!leavesBase(relative)) {
                return relative;
            }
        }

        // otherwise return the fileName only
        String name = f.getName();
        if ("..".equals(name)) {
            throw new StatusException.Invalid.Format("file", 0);
        }
        return name;
    }

    /**
     * Walks the segments of a relative path, split on either slash, and reports true once ".."
     * climbs above the start. "a/../../b" gives depths 1, 0, -1, so true; "a/./b/.." never drops
     * below 0, so false. Empty and "." segments are skipped.
     */
    private static boolean leavesBase(String relative) {
        int depth = 0;
        String[] parts = relative.split("[\\\\/]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0 || ".".equals(parts[i])) {
                continue;
            }
            if ("..".equals(parts[i])) {
                if (--depth < 0) {
                    return true;
                }
            } else {
                depth++;
            }
        }
        return false;
    }

    /**
     * Indexes the sco's assets by type; if two rows share a type, the later one in the DAL order
     * wins.
     */
    public static Map getScoAssets(Context ctx, Id sco) throws Exception {
        Map assetMap = new HashMap();
        Rows assets = DAL.getScoAssets(ctx, sco, false);

        for (Iterator i = assets.iterator(); i.hasNext();) {
            Row asset = (Row) i.next();
            assetMap.put(asset.getString(ScoAsset.TYPE), asset);
        }

        return assetMap;
    }

    public static Asset getAsset(Context ctx, Id sco, String type) throws Exception {
        Row assetRel = DAL.getAsset(ctx, sco, type);
        return new Asset(assetRel);
    }

    /**
     * NEXT_VERSION makes newAsset place the asset at the sco's highest version plus one.
     */
    public static Asset createAsset(Context ctx, Id scoId, String type) throws Exception {
        return createAsset(ctx, scoId, type, NEXT_VERSION);
    }

    /**
     * newAsset only builds the path and counts; DAL.createAsset stores the asset.
     */
    public static Asset createAsset(Context ctx, Id scoId, String type, long version) throws Exception {
        return DAL.createAsset(ctx, scoId, type, newAsset(ctx, scoId, type, version));
    }

    /** A new asset; a null path, byte count or file count keeps the default, bitset 0 sets none. */
    public static Asset createAsset(Context ctx, Id scoId, String type, long version, String physicalPath,
            Long byteCount, Long fileCount, long assetInfoBitset) throws Exception {
        Asset asset = newAsset(ctx, scoId, type, version);
        if (physicalPath != null) asset.set(Asset.PHYSICAL_PATH, physicalPath);
        if (byteCount != null) asset.set(Asset.BYTE_COUNT, byteCount);
        if (fileCount != null) asset.set(Asset.FILE_COUNT, fileCount);
        if (assetInfoBitset != 0) asset.set(Asset.ASSET_INFO_BITSET, assetInfoBitset);
        return DAL.createAsset(ctx, scoId, type, asset);
    }

    /**
     * Same as the overload above, with version NEXT_VERSION.
     */
    public static Asset createAsset(Context ctx, Id scoId, String type, String physicalPath,
            Long byteCount, Long fileCount, long assetInfoBitset) throws Exception {
        return createAsset(ctx, scoId, type, NEXT_VERSION, physicalPath, byteCount, fileCount, assetInfoBitset);
    }

    /** A recording with a passcode is served only to a request giving it as recording-passcode. */
    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp, Row sco) throws Exception {
        Id scoId = sco.getId(Sco.ID);
        String passcode = com.adobe.connect.dal.ScoDAL.getPasscodeValue(ctx, scoId);
        if (passcode == null) {
            return;
        }
        // A stored passcode starting with "#V1#" is decrypted with the init vector kept in the
        // sco's acl field. The request value is then compared exactly, and a missing
        // recording-passcode fails the same way as a wrong one; a sco with no passcode returns
        // above without any check.
        if (passcode.startsWith("#V1#")) {
            Row iv = com.adobe.connect.dal.ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
            passcode = com.lanvadex.airspeed.util.CryptoUtil.decryptAESString(passcode, iv.getString("value"));
        }
        if (!req.contains("recording-passcode") || !passcode.equals(req.getString("recording-passcode"))) {
            throw new StatusException.Invalid.RecordingPasscode("recording-passcode", 0);
        }
    }

    /**
     * Builds, without storing, an asset with a new id, zero counts and a physical path of
     * "<account>/<sco>" plus a version part and, when versioned, the type. For account 7 and sco
     * 42: NEXT_VERSION with highest version 3 gives "7/42-4/<type>/", version 2 gives
     * "7/42-2/<type>/", and NO_VERSIONING gives "7/42-V/" or, for a meeting, "7/42/".
     */
    public static Asset newAsset(Context ctx, Id scoId, String type, long version) throws Exception {
        Sco sco = new Sco(ctx, ctx.fetch(new Sco(scoId)));
        Id acct = getScoAccount(ctx, sco);
        Asset asset = new Asset(ctx.getNextId());
        String path = acct.getDatabaseId()+"/"+sco.getDatabaseId();
        if (version == NO_VERSIONING) {
            if (!Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)))
                path += "-V";
        } else {
            if (version == NEXT_VERSION) {
                version = ScoManager.getMaxVersion(ctx, scoId) + 1L;
            }
            path += "-"+version;
        }
        path += "/";
        // Only NO_VERSIONING keeps version at -1 here, since NEXT_VERSION was replaced above, so
        // only unversioned paths lack the type folder.
        if (version != -1L) {
            path += type + "/";
        }
        asset.set(Asset.PHYSICAL_PATH, path).set(Asset.FILE_COUNT, 0L).set(Asset.BYTE_COUNT, 0L);
        return asset;
    }

    public static Id getScoAccount(Context ctx, Sco sco) throws Exception {
        return DAL.getAccount(ctx, sco);
    }

    public static String getAssetAccount(Context ctx, Asset asset) throws Exception {
        return DAL.getAssetAccount(ctx, asset);
    }


    /**
     * URL-encodes each segment of a path, keeping the separators.
     *
     * @param path
     * @return
     */
    private static String pathEncode(String path) throws Exception {
        // Encodes each segment with URLEncoder but keeps the slashes: "a b/c.swf" gives
        // "a+b/c.swf". A leading slash survives as an empty first segment, a trailing one is
        // dropped by split, and "" stays "". Only "/" separates segments here, not the backslash.
        StringBuilder sb = new StringBuilder(64);
        String parts[] = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++) {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Same encoding as pathEncode, for callers outside this class.
     */
    public static String pathEncodePublic(String path) throws Exception {
        StringBuilder sb = new StringBuilder(64);
        String[] parts = path.split("[\\/]");
        for (int i = 0; i < parts.length; i++) {
            sb.append(URLEncoder.encode(parts[i], "utf-8")).append('/');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Picks the entry file of the sco's default-folder asset by MIME type and reports its size,
     * MIME type and streaming name in extra. The live viewer prefers XML, then SWF, then JPEG;
     * other viewers PDF, then SWF, then HTML; else the "default.entry" key. A filename starting
     * with "/" is returned as is; otherwise it is prefixed by "default/", which is also stored as
     * base.
     */
    public static String getFileName(Context ctx, ActionRequest req, Row sco, Row extra) throws Exception {
        String assetType = getDefaultAssetType();
        String folder = getDefaultFolder();
        Map assetEntryMap = DAL.getAssetEntries(ctx, sco.getId(Sco.ID), assetType);
        String key = null;

        String viewer = req.contains("viewer") ? req.getString("viewer") : "internal";
        boolean liveApp = "live".equals(viewer);

        if (liveApp) {
            // prefer xml as the entry point
            if (assetEntryMap.containsKey("text/xml")) {
                key = "text/xml";
            } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
                key = "application/x-shockwave-flash";
            } else if (assetEntryMap.containsKey("image/jpeg")) {
                key = "image/jpeg";
            } else {
                key = "default.entry";
            }
        } else {
            // prefer pdf as the entry point
            if (assetEntryMap.containsKey("application/pdf")) {
                key = "application/pdf";
            } else if (assetEntryMap.containsKey("application/x-shockwave-flash")) {
                key = "application/x-shockwave-flash";
            } else if (assetEntryMap.containsKey("text/html")) {
                key = "text/html";
            } else {
                key = "default.entry";
            }
        }

        if (null == key) {
            throw new StatusException.NoData();
        }

        // The stream name comes from an FLV entry, else an MP4 one, else a streaming source or MP3
        // entry. The live viewer takes width and height from the video entry, other viewers from
        // the chosen entry: a non-live asset with PDF and FLV entries streams the FLV and reports
        // the PDF's size.
        if (assetEntryMap.containsKey("video/x-flv")) {
            // get fcs-content from flv
            Row entry = (Row) assetEntryMap.get("video/x-flv");
            extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
            Row sizeEntry = null;
            if(liveApp) {
                sizeEntry = (Row) assetEntryMap.get("video/x-flv");
            } else {
                sizeEntry = (Row) assetEntryMap.get(key);
            }
            extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
            extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
        } else if (assetEntryMap.containsKey("video/mp4")) {
            // get fcs-content from mp4
            Row entry = (Row) assetEntryMap.get("video/mp4");
            extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
            Row sizeEntry = null;
            if(liveApp) {
                sizeEntry = (Row) assetEntryMap.get("video/mp4");
            } else {
                sizeEntry = (Row) assetEntryMap.get(key);
            }
            extra.set("width", sizeEntry.getString(AssetEntry.WIDTH));
            extra.set("height", sizeEntry.getString(AssetEntry.HEIGHT));
        } else {
            // get fcs-content from source
            Row entry = null;
            if (assetEntryMap.containsKey("text/x-flashcom-source")) {
                entry = (Row) assetEntryMap.get("text/x-flashcom-source");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
            } else if (assetEntryMap.containsKey("audio/mpeg")) {
                entry = (Row) assetEntryMap.get("audio/mpeg");
                extra.set("fcs-content", entry.getString(AssetEntry.FILENAME));
            }
            entry = (Row) assetEntryMap.get(key);
            extra.set("width", entry.getString(AssetEntry.WIDTH));
            extra.set("height", entry.getString(AssetEntry.HEIGHT));
        }

        Row entry = (Row) assetEntryMap.get(key);
        extra.set("mime-type", entry.getString(AssetEntry.MIMETYPE));
        String file = pathEncode(entry.getString(AssetEntry.FILENAME));
        if (file.startsWith("/")) {
            return file;
        }

        extra.set("base", folder);
        return folder + file;
    }

    // build the url containing aicc_url, etc (escaped correctly depending on content or meeting)
    private static String evilGetAiccUrl(Context ctx, ActionRequest req, String base, Row sco) throws Exception {
        // Builds the AICC query string that lets content report through the LMS proxy. aicc_url is
        // the request's own value or the verify servlet URL for the sco, with the link transcript
        // after a ";" as in "sco-id=42;9". Content, not meetings, also gets aicc_sid, the proxy
        // query qu, baseurl and plugin. Every other request parameter is appended encoded, except
        // aicc_url and aicc_sid.
        boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
        String ticket = req.getString(Transcript.TICKET);
        StringBuilder url = new StringBuilder();

        String scoNameValuePair = req.contains("link-transcript-id") ? "sco-id=" + sco.getString(Sco.ID) + "&link-transcript-id=" + req.getString("link-transcript-id") : "sco-id=" + sco.getString(Sco.ID);
        // The verify URL carries the link transcript as ";<id>" after the sco id, while the proxy
        // query keeps it as its own link-transcript-id parameter.
        String scoNameValuePairEscaped = req.contains("link-transcript-id") ? "sco-id=" + sco.getString(Sco.ID) + ";" + req.getString("link-transcript-id") : "sco-id=" + sco.getString(Sco.ID);

        StringBuilder aiccUrl = new StringBuilder(req.contains("aicc_url") ? "" : "/servlet/verify?" + scoNameValuePairEscaped);

        if (!isMeeting)
            aiccUrl.append("&airspeed=1");

        url.append("aicc_url=").append(URLEncoder.encode(
                        req.contains("aicc_url") ? req.getString("aicc_url") : (ctx.getProto() + aiccUrl.toString())));

        if (!isMeeting) {
            StringBuilder qu = new StringBuilder(300).append("/lmsproxy").append("?" + scoNameValuePair); // hard-coded init buffer size

            qu.append("&sid=").append(ticket)
                    .append("&qdata=");
            // The session id is the request's aicc_sid when given, taken as sent, otherwise the
            // URL-encoded ticket.
            url.append("&aicc_sid=").append(req.contains("aicc_sid") ? req.getString("aicc_sid") : URLEncoder.encode(ticket)).append("&airspeed=1") // need airspeed param + sco_id for query
                    .append("&qu=").append(URLEncoder.encode(qu.toString()));

            // baseurl is the directory of base: "/p/default/index.html" gives "/p/default/"; a
            // base whose only slash is its first character is kept whole.
            if (base != null) {
                if (base.lastIndexOf('/') > 0) {
                    base = base.substring(0, base.lastIndexOf('/') + 1);
                }

                url.append("&baseurl=" + URLEncoder.encode(base));
            }

            url.append("&plugin=plugin.swf");
        }

        String params[] = req.columns();
        for (int i = 0; i < params.length; i++) {
            if (params[i].equals("aicc_url") || params[i].equals("aicc_sid"))
                continue;
            url.append("&").append(URLEncoder.encode(params[i])).append("=").append(URLEncoder.encode(req.getString(params[i])));
        }

        return url.toString();
    }

    private static String lmsEscape(final String s) {
        return TextUtil.replace(TextUtil.replace(URLEncoder.encode(s), "0", "00"), "%", "0x");
    }

    /**
     * Returns the edge address for this request's proxy zone, or null when the request came
     * through no proxy. Edges not yet assigned to the sco in that zone are assigned now; otherwise
     * the primary edge's external name is used, then the backup's, and with both down the proxy
     * itself.
     */
    private static String getProxy(Context ctx, Id scoId) throws Exception {
        String proxy = ctx.getProxy();
        if (proxy == null)
            return null;

        String zoneId = Scheduler.getEdgeZone(proxy);
        Row edgeIds = CommServerManager.getEdgeIds(ctx, scoId, zoneId);

        if (edgeIds.isNull("primary-edge-id")) {
            return RoomAssetManager.assignEdges(ctx, scoId, zoneId);
        } else {
            String edgeId = edgeIds.getString("primary-edge-id");
            try {
                return Scheduler.getHostInfo(edgeId, Host.EXTERNAL_NAME); //use edge nearest to host zone
            } catch (StatusException.NoAccess.NoServer e1) {
                try {
                    edgeId = edgeIds.getString("backup-edge-id");

                    return Scheduler.getHostInfo(edgeId, Host.EXTERNAL_NAME);  //use backup edge nearest to host zone
                } catch (StatusException.NoAccess.NoServer e2) {
                    // even backup is unavailable so lets go ahead without using any edge
                    logger.info("DATA MANAGER primary and backup edges down in zone " + zoneId + ", room " + scoId.getDatabaseId());
                    return proxy;
                }
            }
        }
    }

    /**
     * Given a sco with no source and a meeting, returns as latest-sco the id
     * DAL.getLatestAssetScoId finds from both ids and the sco's version. Both scos are fetched
     * before the checks, so a bad id fails in the fetch.
     */
    private static class GetLatestAssetSco extends ActionHandler {
        public String getName() {
            return "get-latest-asset-sco";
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
            Id requestScoId = req.getId(Sco.ID);
            Id meetingScoId = req.getId("meeting-sco-id");

            Row scoInfo = ctx.fetch(new Sco(requestScoId));
            Row meetingScoInfo = ctx.fetch(new Sco(meetingScoId));
            Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
            long version = scoInfo.getLong(Sco.VERSION);

            // A sco that already has a source is refused, as is a meeting-sco-id whose sco is not
            // a meeting.
            if (sourceScoId != null) {
                logger.warn("Source-Sco-Id is non-null for sco:" + requestScoId.getDatabaseId());
                throw new StatusException.Invalid.NotAllowed(meetingScoId == null ? Sco.FOLDER_ID : Sco.SOURCE_ID, 0);
            }
            if (!meetingScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                logger.warn("Folder-Id not of type meeting for sco:" + requestScoId.getDatabaseId());
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Id latestScoId = DAL.getLatestAssetScoId(ctx, requestScoId, meetingScoId, version);
            Row row = Row.emptyRow();
            row.set("latest-sco", latestScoId);
            resp.add("get-latest-asset-sco", row);
        }
    }

    //
    // SCO web methods
    //

    private static class AssetUpdate extends ActionHandler {
        public String getName() {return "asset-update";}
        public int getUpdate() {return 0;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * With sco-id or type in the request, the byte and file counts of that sco's asset of that
         * type are updated; otherwise the request is stored as an Asset row, and only a new one,
         * sent without asset-id, is returned.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(ScoAsset.SCO_ID) || req.contains(ScoAsset.TYPE)) {
                // update sco assets
                DAL.updateScoAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getString(ScoAsset.TYPE), req.getLong(Asset.BYTE_COUNT), req.getLong(Asset.FILE_COUNT));
            } else {
                boolean create = (!req.contains(Asset.ID));
                Asset asset = new Asset(req);
                ctx.update(asset);

                if (create)
                    resp.add("asset", asset);
            }
        }
    }

    private static class AssetInfo extends ActionHandler {
        public String getName() {return "asset-info";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * An asset id that is present and not blank selects the asset directly; otherwise it is
         * found by sco-id and type. asset-hosts=true adds the hosts listed for the asset.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Asset asset;
            if (req.contains(Asset.ID) &&
                    req.getString(Asset.ID)!= null &&
                    req.getString(Asset.ID).trim().length()>0) {
                asset = new Asset(req);
                ctx.fetch(asset);
            }
            else {
                asset = getAsset(ctx, req.getId(ScoAsset.SCO_ID), req.getString(ScoAsset.TYPE));
            }

            resp.add("asset", asset);

            if (req.contains("asset-hosts") && req.getBoolean("asset-hosts")) {
                Rows hosts = com.lanvadex.breeze.cluster.DAL.getAvailableAssetHosts(ctx, asset.getId(Asset.ID));
                resp.add("asset-hosts", "host", hosts);
            }
        }
    }

    private static class AssetEntryUpdate extends ActionHandler {
        public String getName() {return "asset-entry-update";}
        public int getUpdate() {return 0;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            AssetEntry aEntry = new AssetEntry(req);
            ctx.update(aEntry);
        }
    }

    private static class ScoAssets extends ActionHandler {
        public String getName() {return "sco-assets";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * Needs VIEW on the sco. max-version is passed to DAL.getScoAssets for the sco and, when
         * asked, its source. asset-entries gathers the entries of all listed assets, one per
         * filename, a later asset's entry replacing an earlier one of the same name.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW, sco);
            Rows assets = DAL.getScoAssets(ctx, sco,
                    req.contains("max-version")?req.getBoolean("max-version"):false);
            resp.add("sco-assets", "sco-asset", assets);

            if (req.contains("asset-entries") && req.getBoolean("asset-entries")) {

                // find all the unique entries
                HashMap entries = new HashMap();
                for (Iterator i = assets.iterator(); i.hasNext();) {
                    Row asset = (Row) i.next();
                    // Entries are read per asset through the asset-id column of each listed row.
                    Rows aEntries = ctx.fetchRows(new AssetEntry(asset.getId("asset-id")));

                    for (Iterator i2 = aEntries.iterator(); i2.hasNext();) {
                        Row aEntry = (Row) i2.next();
                        entries.put(aEntry.getString("filename"), aEntry);
                    }
                }
                resp.add("asset-entries", "asset-entry", Rows.getRows(new LinkedList<Row>(entries.values())));
            }

            if (req.contains("source-sco-assets") && req.getBoolean("source-sco-assets")) {
                Row scoInfo = ctx.fetch(sco);
                if (!scoInfo.isNull(Sco.SOURCE_ID)) {
                    Rows sourceAssets = DAL.getScoAssets(ctx, scoInfo.getId(Sco.SOURCE_ID),
                        req.contains("max-version")?req.getBoolean("max-version"):false);
                    resp.add("source-sco-assets", "sco-asset", sourceAssets);
                }
            }
        }
    }

    private static class ScoBuild extends ActionHandler {
        public String getName() {return "sco-build";}
        public int getUpdate() {return 2;}
        public long getAccess() {return 1L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
        }
    }

    private static class ScoUpload extends ActionHandler {
        public String getName() {return "sco-upload";}
        public int getUpdate() {return 0;}
        public long getAccess() {return 1L;}
        public String getModuleId() {return "SCO";}

        /**
         * sco-ext limits the extension: "*.zip" is always added, and the file's lowercased
         * extension, dot included, must occur in that list. With sco-ext "*.ppt", "deck.PPT"
         * passes, while "notes.doc" or a name without a dot is refused.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains("sco-ext")) {
                int extStart = req.getString("file").lastIndexOf('.');
                String ext = extStart < 0 ? null : req.getString("file").substring(extStart).toLowerCase();
                String valids = req.getString("sco-ext").toLowerCase() + ", *.zip"; // zip is always accepted

                if (req.getString("sco-ext")!=null && (ext == null || valids.indexOf(ext)==-1)) {
                    throw new StatusException.Invalid.Format("file", 0);
                }
            }

            Sco sco = new Sco(req);

            // Without MODIFY on the sco, only a limited administrator whose acl-id is the
            // context's own account may go on, and then only with CUSTOMIZATION on that account.
            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            } catch(Exception e) {
                // a limited administrator may still upload to the account itself if granted permission
                if (!req.contains("acl-id") || req.getLong("acl-id") != ctx.getAccount().getDatabaseId() || !ctx.isLimitedAdmin()) {
                    throw e;
                }
                ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
            }

            QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

            // no-version-in-path keeps the asset path unversioned
            long version = (req.contains("no-version-in-path") && req.getBoolean("no-version-in-path"))?NO_VERSIONING:NEXT_VERSION;
            // build defaults to true; only build=false skips build-input.
            boolean buildAssets = (!req.contains("build") || req.getBoolean("build"));

            Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);

            // An optional upload without files stops after the input asset exists, dispatching
            // build-input first unless build=false.
            if (req.contains("optional") && req.getBoolean("optional") && !req.contains("file")) {
                // only the input asset record is created
                if (buildAssets) {
                    ctx.dispatch("build-input", req, resp);
                }
                return;
            }

            // The new asset is marked ready on this host before the file list is made.
            AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
            aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
            aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
            ctx.update(aHost);

            List files = new LinkedList();
            String serverBasePath = asset.getString(Asset.PHYSICAL_PATH);
            String clientBasePath = getClientBasePath(req);

            // Assumes the request rows line up with the file count, as getClientBasePath does.
            // Each target path is the asset folder plus the relative upload path; target-file
            // wins, then fieldName when file-name-from-field is set, then file.
            Iterator<Row> i = req.getRows().iterator();
            for (int j = 0; j < req.getCount("file"); j++) {
                Row file = Row.emptyRow();
                Row row2 = i.next();
                String filePath = row2.contains("target-file")?row2.getString("target-file"):
                    (row2.contains("file-name-from-field")?row2.getString("fieldName"):row2.getString("file"));

                file.set("path", serverBasePath + getUploadPath(clientBasePath, filePath));
                files.add(file);
            }
            resp.add("files", "file", Rows.getRows(files));

            // build-input receives the same request and response, after the file list was added.
            if (buildAssets)
                ctx.dispatch("build-input", req, resp);
        }
    }

    private static class scoArchiveEdit extends ActionHandler {
        public String getName() {return "sco-archive-edit";}
        public int getUpdate() {return 0; }
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * Makes an editable copy of a recording: the output files are copied into a new input
         * asset marked ready on this host, build-input runs, and edit-info then records the edit
         * flag and duration on the sco.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);

            try {
                ctx.checkPermissions(Context.Perm.MODIFY, sco);
            } catch(Exception e) {
                throw e;
            }

            // if there is no ticket for the current meeting, deny
            if (!req.contains(Transcript.TICKET)) {
                throw new StatusException.NoAccess.Denied();
            }

            try {
                QuotaManager.checkQuotaAvailable(ctx, sco.getId(Sco.ID), null, 0, 1L);

                long version = NEXT_VERSION;
                boolean buildAssets = true;

                // dest is a new input asset
                Asset asset = createAsset(ctx, sco, ScoAsset.TYPE_INPUT, version);
                // dest and source are asset paths relative to ConfigProperty.contentPath.
                String dest = asset.getString(Asset.PHYSICAL_PATH);

                // source is the archive recording, copied from output to input
                String source = getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT).getString(Asset.PHYSICAL_PATH);
                File fd = new File(ConfigProperty.contentPath + dest);
                File fs = new File(ConfigProperty.contentPath + source);
                // Copies on the local disk under ConfigProperty.contentPath, so this host must
                // hold the output files.
                ShellUtil.copyFiles(fs, fd, null);

                AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
                aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
                aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
                ctx.update(aHost);

                if (buildAssets)
                    ctx.dispatch("build-input", req, resp);

                // store the edit flag and the edited duration on the sco
                if (req.contains("edit-info")) {
                    // The request itself is reused for acl-field-update after build-input has run,
                    // so that dispatch saw the request unchanged. Field 171 gets "false" only for
                    // edit-info=false and "true" for any other value; field 189 is cleared for
                    // false, or set to edited-duration when given.
                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "171");

                    if ("false".equals(req.getString("edit-info")))
                        req.set(AclField.VALUE, "false");
                    else
                        req.set(AclField.VALUE, "true");
                    ctx.dispatch("acl-field-update", req, resp);

                    req.set(AclField.ID, sco.getId(Sco.ID));
                    req.set(AclField.FIELD_ID, "189");

                    if ("false".equals(req.getString("edit-info"))) {
                        req.setNull(AclField.VALUE);
                        ctx.dispatch("acl-field-update", req, resp);
                    }
                    else if (req.contains("edited-duration")) {
                        req.set(AclField.VALUE, req.getString("edited-duration"));
                        ctx.dispatch("acl-field-update", req, resp);
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * A recording replaced by another (recording-replace, or CAS's cmsReplaceRecordingReady) or put back
     * (revert-to-original): the sco's current assets are mapped again at the next version, the one played.
     * A replacement marks the sco recording-replaced, with replaced-duration as its edited duration; a revert
     * makes the new version the original one (played as version 1) and drops both.
     */
    private static class ScoArchiveReplace extends ActionHandler {
        public String getName() {return "sco-archive-replace";}
        public int getUpdate() {return 0; }
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req.getId(Sco.ID));
            // Copying first makes DAL.getMaxVersion below return the version just created, which a
            // revert stores as the original version.
            DAL.copyAssets(ctx, sco, sco);

            Id scoId = sco.getId(Sco.ID);
            AclField replaced = new AclField(scoId, FieldName.AF_RECORDING_REPLACED);
            AclField duration = new AclField(scoId, FieldName.AF_RECORDING_EDITED_DURATION);
            if (req.contains("revert-to-original") && req.getBoolean("revert-to-original")) {
                AclField original = new AclField(scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
                original.set(AclField.VALUE, DAL.getMaxVersion(ctx, scoId, null));
                ctx.update(original);
                ctx.delete(replaced);
                ctx.delete(duration);
            } else {
                replaced.set(AclField.VALUE, true);
                ctx.update(replaced);
                // A replacement without both replace-info and replaced-duration leaves any earlier
                // edited duration in place.
                if (req.contains("replace-info") && req.getBoolean("replace-info") && req.contains("replaced-duration")) {
                    duration.set(AclField.VALUE, req.getString("replaced-duration"));
                    ctx.update(duration);
                }
            }
        }
    }

    private static class MapUpload extends ActionHandler {
        // this returns the relative path, starting with what is already
        // on the server, for a list of upload files.
        // it ignores everything else in the request rows
        public String getName() {return "map-upload";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sco = new Sco(req);
            // Both AUTHOR and MODIFY on the sco are required.
            ctx.checkPermissions(Context.Perm.AUTHOR, sco);

            ctx.checkPermissions(Context.Perm.MODIFY, sco);
            List files = new LinkedList();
            String clientBasePath = getClientBasePath(req);
            Rows assets = DAL.getScoAssets(ctx, sco, false);
            // Unlike sco-upload, every request row is read. Each relative path is tried against
            // the sco's assets in DAL order; the first asset folder where the file exists on disk
            // gives the returned path, and a file found in none returns a null path.
            for (Iterator r = req.getRows().iterator(); r.hasNext();) {
                String uploadFile = ((Row)r.next()).getString("file");
                //check whether starts with base path, if so strip off base path
                String file = getUploadPath(clientBasePath, uploadFile);
                String retFile = null;

                // find the location of the file on disk, checking against all assets
                for (Iterator i = assets.iterator(); i.hasNext();) {
                    Asset asset = new Asset((Row)i.next());

                    String filePath = asset.getString(Asset.PHYSICAL_PATH) + file;
                    File f = new File(ConfigProperty.contentPath + filePath);
                    if (f.exists()) {
                        retFile = filePath;
                        break;
                    }
                }

                files.add(Row.emptyRow().set("path", retFile));
            }
            resp.add("files", "file", Rows.getRows(files));
        }
    }

    private static class MeetingPasscodeValidate extends ActionHandler {
        public String getName() {return "meeting-passcode-validate";}
        public int getUpdate() {return 2;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The sco comes from sco-id or, without it, from the URL path.
            Row sco = req.contains(Sco.ID) ? ctx.fetch(new Sco(req.getId(Sco.ID))) : ScoManager.getScoByURL(ctx, req.getString("path"));
            Id accountId = sco.getId(Sco.ACCOUNT_ID);
            // When FEATURE_MEETING_PASSCODE_NOTALLOWED is disabled for the account and the sco has
            // a passcode, the request's meeting-passcode must match, plain or encrypted. A plain
            // one is answered with its encrypted form bound to this session's cookie, which the
            // client can send instead; an encrypted one is not echoed.
            if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                String validPassCode = DAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                if (validPassCode != null) {
                    String reqPassCode = req.getStringValue("meeting-passcode");
                    validateEncryptedPasscode(ctx.getCookie(), validPassCode, reqPassCode);
                    if (!reqPassCode.startsWith(PASSCODE_ENCRYPT_PREFIX)) {
                        String encryptedPasscode = PASSCODE_ENCRYPT_PREFIX + "::" + ConfigProperty.encryptString(ctx.getCookie()) + "::" + ConfigProperty.encryptString(reqPassCode);
                        Row passcodeRow = Row.emptyRow();
                        passcodeRow.set("passcode", encryptedPasscode);
                        resp.add("passcode", passcodeRow);
                    }
                }
            }
        }
    }

    private static class LogDisclaimerConsent extends ActionHandler {
        public String getName() {return "log-disclaimer-consent";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Accepting or rejecting the disclaimer is written to the access log with the
            // disclaimer text, empty when not sent. A guest who is not logged in but gave a name
            // is logged as "GUEST=<trimmed name>," followed by the user description.
            if (req.getBoolean("disclaimer-consent")) {
                Log.access.log("SCO", "IA_MEETING_TERMS_ACCEPTED",
                    (ctx.isLoggedIn()||!req.contains("guestName"))?ctx.getUserDesc():"GUEST="+req.getString("guestName").trim()+","+ctx.getUserDesc(), null, null,
                        new String[]{req.contains("disclaimer")?req.getString("disclaimer"):""}, null, null);
            }
            else {
                Log.access.log("SCO", "WA_NO_ACCESS_TERMS_REJECTED",
                    (ctx.isLoggedIn()||!req.contains("guestName"))?ctx.getUserDesc():"GUEST="+req.getString("guestName").trim()+","+ctx.getUserDesc(), null, null,
                        new String[]{req.contains("disclaimer")?req.getString("disclaimer"):""}, null, null);
            }
        }
    }

    private static class MapInfo extends ActionHandler {
        public String getName() {return "map-info";}
        public int getUpdate() {return 1;}
        public long getAccess() {return 5L;}
        public String getModuleId() {return "SCO";}

        /**
         * Describes how to open a sco: the sco row, a passcode flag, the archive's
         * connect-version, an "extra" row with URL and player fields from the per-type helper, and
         * the request scheme; it also binds transcripts to a logged-in user. check-guests-allowed
         * returns early with just the guests answer.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info("XXXXXX ====================================== ");
            logger.info("XXXXXX action: map-info");
            logger.info("XXXXXX ====================================== ");

            // Does top level sco exist?
            Row sco = req.contains(Sco.ID) ? ctx.fetch(new Sco(req.getId(Sco.ID))) : ScoManager.getScoByURL(ctx, req.getString("path"));
            if (!Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) && !Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                //In case of link and event sco, we would return sco which is the target of link or event once we fetch it later
                resp.add("sco", sco);
            }
            // Only the fact that a passcode exists is reported; its value is not sent.
            if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                if (FeatureManager.isDisabled(sco.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                    String passcode = DAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                    if (passcode != null) {
                        Row isPasscodeProtected = Row.emptyRow();
                        isPasscodeProtected.set("is-passcode-protected", "true");
                        resp.add("isPasscodeProtected", isPasscodeProtected);
                    }
                }
            }

            // check for whether guests are allowed
            if (req.contains("check-guests-allowed")) {
                // A non-meeting gets no answer for this check, only the sco row and flags above.
                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    checkGuestsAllowed(ctx, sco, resp);
                }
                return;
            }

            // An archive or archive link reports the version recorded on the archive itself, left
            // out when empty.
            if (Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                Id versionScoId;
                if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                    versionScoId = sco.getId(Sco.SOURCE_ID);
                } else {
                    versionScoId = sco.getId(Sco.ID);
                }
                String scoConnectVersion = DAL.getScoConnectVersion(ctx, versionScoId);
                if (scoConnectVersion != null && !("").equals(scoConnectVersion)) {
                    Row connectVersion = Row.emptyRow();
                    connectVersion.set("connect-version", scoConnectVersion);
                    resp.add("connectVersion", connectVersion);
                }
            }

            // Map content types to urls
            Row extra = Row.emptyRow();
            // With an access key only the key is checked: no per-type helper runs, so extra
            // carries only the scheme.
            if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, sco.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else if (Sco.TYPE_FOLDER.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
            } else if (Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE))) {
                ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
            } else if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoEvent(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {
                mapInfoLink(ctx, sco, extra, req, resp);
            } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                mapInfoContent(ctx, sco, extra, req, resp);
                DAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                mapInfoMeeting(ctx, sco, extra, req, resp);
                DAL.checkSurvey(ctx, sco, extra);
            } else if (Sco.TYPE_TREE.equals(sco.getString(Sco.TYPE))) {
                // Looks up a training-catalog tree with the sco's id; NoData means it is an
                // ordinary tree.
                boolean isTrainingCatalog = false;
                try {
                    // the tree is a training catalog only if such a tree record exists for the sco
                    Tree trainingCatalog = new Tree();
                    trainingCatalog.set(Tree.TYPE, Tree.TYPE_TRAINING_CATALOG);
                    trainingCatalog.set(Tree.ID, sco.getId(Sco.ID));
                    ctx.fetch(trainingCatalog);
                    isTrainingCatalog=true;
                } catch (StatusException.NoData e) {

                }
                extra.set("is-training-catalog", isTrainingCatalog);
            }

            // return the scheme for the request, http or https
            extra.set("proto", ctx.getProto().substring(0, ctx.getProto().indexOf(':')));
            resp.add("extra", extra);

            // attach the transcripts to the logged in user
            if (ctx.isLoggedIn()) {
                if (req.contains(Transcript.TICKET)) {
                    String ticket = req.getString(Transcript.TICKET);
                    Row tr = TrackingManager.getTranscriptByTicket(ctx, ticket);
                    // A ticket containing "c-" belongs to the current-transcript table, any other
                    // to the ordinary one. The link transcript uses the same test on the main
                    // ticket, so link-transcript-id needs a ticket in the request.
                    if (ticket.contains("c-")) {
                        ctx.update(new CurrentTranscript().set(Transcript.ID, tr.getId(Transcript.ID)).set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    } else {
                        ctx.update(new Transcript().set(Transcript.ID, tr.getId(Transcript.ID)).set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                    }
                }

                if (req.contains("link-transcript-id")) {
                    ctx.update((req.getString(Transcript.TICKET).contains("c-") ? new CurrentTranscript() : new Transcript()).set(Transcript.ID, req.getId("link-transcript-id")).set(Transcript.PRINCIPAL_ID, ctx.getUser()));
                }
            }
        }

        /**
         * Guests are allowed unless the public principal is explicitly denied on the sco with 4L;
         * the answer is also written to the response as an allowGuests element through the SAX
         * DocumentHandler.
         */
        private static boolean checkGuestsAllowed(Context ctx, Row sco, ActionResponse resp) throws Exception {
            final boolean allowGuests = !PermissionManager.isExplicitlyDenied(ctx, sco.getId(Sco.ID), Principal.ID_PUBLIC, 4L);
            resp.add("allowGuests", new ActionResponse.Response() {
                public void parse(DocumentHandler dh, String name) throws Exception {
                    String str = String.valueOf(allowGuests);
                    dh.startElement("allowGuests", ActionResponse.Atts.NONE);
                    dh.characters(str.toCharArray(), 0, str.length());
                    dh.endElement("allowGuests");
                }
            });
            return allowGuests;
        }

        /**
         * An event is mapped through its source: the source sco is returned, a meeting gets the
         * event's campaign id, a link or content gets its usual mapping, and analytics info is
         * added last. An event without a source gives NoData.
         */
        private static void mapInfoEvent(Context ctx, Row eventSco, Row extra, ActionRequest req, ActionResponse resp) throws Exception {
            if (!eventSco.isNull(Sco.SOURCE_ID)) {
                ctx.getUser();
                String eventName = eventSco.getString(Sco.NAME);
                Row sco = ctx.fetch(new Sco(eventSco.getId(Sco.SOURCE_ID)));
                resp.add("sco", sco);

                // The campaign id belongs to the event, not its source, and is used both for the
                // meeting URL and for the analytics row.
                String campaignId = DAL.getCampaignId(ctx, eventSco.getId(Sco.ID));

                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    mapInfoMeeting(ctx, sco, extra, req, resp, campaignId);
                } else if (Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE))) {   // Map an event to a link
                    mapInfoLink(ctx, sco, extra, req, resp);
                } else if (Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE))) {
                    mapInfoContent(ctx, sco, extra, req, resp);
                }

                appendOmnitureTrackingInfo(ctx, req, resp, sco.getId(Sco.ACCOUNT_ID), eventName, campaignId, eventSco.getId(Sco.ID));
            } else {
                throw new StatusException.NoData();
            }
        }

        /**
         * A link with a source maps that source: a meeting as a meeting and any other type as
         * content; no source gives NoData.
         */
        private static void mapInfoLink(Context ctx, Row sco, Row extra, ActionRequest req, ActionResponse resp) throws Exception {
            if (!sco.isNull(Sco.SOURCE_ID)) {
                sco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                resp.add("sco", sco);

                if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
                    mapInfoMeeting(ctx, sco, extra, req, resp);
                } else {
                    mapInfoContent(ctx, sco, extra, req, resp);
                }
            } else {
                throw new StatusException.NoData(); // bad link
            }
        }

        /**
         * With an access key only the key is checked; otherwise VIEW is checked only when the path
         * has no ".", so a request for a file path skips it here.
         */
        private static void mapInfoContent(Context ctx, Row sco, Row extra, ActionRequest req, ActionResponse resp) throws Exception {
          if (req.contains(AccessKey.ACCESS_KEY)) {
                AccessKeyManager.checkAccessKey(ctx, sco.getId(Sco.ID), req.getString(AccessKey.ACCESS_KEY));
            } else if (req.getString("path").indexOf(".") == -1) {
                ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
            }

            String path = req.getString("path");
            if (!path.endsWith("/"))
                path += "/";

            // Without a ticket only the checks above run and no URL is built.
            if (req.contains(Transcript.TICKET)) {
                StringBuilder url = null;

                Row tr = TrackingManager.getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                url = new StringBuilder(path);
                // A file name starting with "/" replaces the whole URL; otherwise it is appended
                // to the path, so "/p/" and "default/index.html" give "/p/default/index.html".
                String file = getFileName(ctx, req, sco, extra);
                if (file.startsWith("/")) {
                    path = file;
                    url = new StringBuilder(file);
                } else {
                    extra.set("base", url.toString() + extra.getString("base"));
                     url.append(file);
                }

                // base ends up as the directory of path: the file's own directory when the file
                // name was absolute, else the sco path such as "/p/".
                extra.set("base", path.substring(0, path.lastIndexOf('/') + 1));

                // this is needed to make this url work with the lmsproxy
                String aiccURL = evilGetAiccUrl(ctx, req, url.toString(), sco);

                // add the aicc info
                if (url.indexOf("?") == -1)
                    url.append("?");
                else
                    url.append("&");

                url.append(aiccURL).append("&isLive=false");

                // The output asset gives the streaming app instance path and the account id passed
                // to appendFcsInfo.
                Asset asset = new Asset(DAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT));
                // add fcs info
                boolean requiresFcsInfo = true;
                // A course whose source is a PDF gets no streaming parameters.
                if (sco.getString(Sco.ICON).equals(Sco.ICON_COURSE)){
                    Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    if (sourceScoInfo.getString(Sco.ICON).equals(Sco.ICON_PDF))
                        requiresFcsInfo = false;
                }
                if (requiresFcsInfo)
                    appendFcsInfo(ctx, req, resp, url, sco, extra, asset.getString(Asset.PHYSICAL_PATH), asset.getString(Sco.ACCOUNT_ID));

                // download is copied into the URL as sent, without encoding.
                if (req.contains("download")) {
                    url.append("&download="+req.getString("download"));
                }

                extra.set("url", url.toString());
                // is-review follows the status of the ticket's transcript.
                extra.set("is-review", tr.getString(Transcript.STATUS).equals(Transcript.STATUS_REVIEW));

                // Content not in review with no interactions on the ticket's asset is completed
                // once viewed. The link transcript "l-"+ticket is completed too, and its
                // curriculum's learning path is updated; any NoData along this chain just stops
                // it.
                if (!extra.getBoolean("is-review")) {
                    Row trInfo = TrackingManager.getTranscriptByTicket(ctx, req.getString(Transcript.TICKET));
                    Rows ai = DAL.getAssetInteractions(ctx, trInfo.getId(Transcript.ASSET_ID), null);

                    // content without interactions is completed as soon as it is viewed
                    if (ai.rowCount() == 0) {
                        // set uid transcript to completed
                        ctx.update(new Transcript(trInfo.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_COMPLETED));

                        try {
                            // complete the link transcript if it exists
                            Row linkTrInfo = TrackingManager.getTranscriptByTicket(ctx, "l-" + req.getString(Transcript.TICKET));
                            ctx.update(new Transcript(linkTrInfo.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_COMPLETED));

                            try {
                                // update learning path info for content
                                Sco link = new Sco();
                                link.set(Sco.ID, linkTrInfo.getId(Transcript.SCO_ID));
                                Row curriculum = TrainingManager.fetchCurriculumBySco(ctx, link);

                                // transcript describing the completed attempt for the learning path update
                                Transcript tr1 = new Transcript(trInfo.getId(Transcript.ID));
                                // A new Transcript row for the same id, with zero bytes up and
                                // down and completed status, is what LearningPathManager receives
                                // as the attempt.
                                tr1.set(Transcript.BYTES_UP, 0L);
                                tr1.set(Transcript.BYTES_DOWN, 0L);
                                tr1.set(Transcript.SESSION_ID, trInfo.getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.PRINCIPAL_ID, trInfo.getString(Transcript.PRINCIPAL_ID));
                                tr1.set(Transcript.SESSION_ID, trInfo.getString(Transcript.SESSION_ID));
                                tr1.set(Transcript.STATUS, Transcript.STATUS_COMPLETED);

                                LearningPathManager.setLearningObjectTranscript(ctx, linkTrInfo, curriculum, tr1);
                            } catch (StatusException.NoData nd2) {
                            }
                        } catch (StatusException.NoData nd) {
                        }
                    }
                }

                mapExtAuthInfo(ctx, extra);
            }
        }

        /**
         * Passes header-based sign-on data to the player, only when the session's external
         * authentication info has state 2 and the header filter's method. custom-header holds the
         * encoded "<header name>=<user>"; the cookie header and the sign-on header are listed as
         * "custom_header0=<name>=<encoded value>&...", ending with custom_header_count=2 for two
         * headers, and added to extra's swf-param.
         */
        private static void mapExtAuthInfo(Context ctx, Row extra) throws Exception {
            // Support for enabling custom header.
            // if the ExternalAuthInfo is present
            // in the context, associated with the
            // session, then get it from there.
            ExternalAuthenticationInfo extAuthInfo = ctx.getExtAuthInfo();

            // If the session has valid authentication information,
            // and its type is header, then enable header for fcs and breezeshell.
            if (null != extAuthInfo &&
                2 == extAuthInfo.getState() &&
                HeaderAuthenticationFilter.getAuthType().equals(extAuthInfo.getMethod())) {

                String user = extAuthInfo.getUser();
                extra.set("custom-header", URLEncoder.encode(HeaderAuthenticationFilter.getHeaderName()+"="+user));
                logger.info("SSO custom header enabled with header ("+HeaderAuthenticationFilter.getHeaderName()+"="+user+")");

                Set st = extAuthInfo.getHeaders().keySet();
                Iterator itr = st.iterator();
                int i=0;
                StringBuilder keysValues = new StringBuilder();
                while(itr.hasNext()){
                    String headerKey = (String)itr.next();
                    String headerValue = extAuthInfo.getHeaders().get(headerKey);
                    // Only those two headers pass, matched without case; null names or values are
                    // skipped and do not advance the counter.
                    if(headerKey!=null && headerValue!=null && (headerKey.equalsIgnoreCase("cookie") || headerKey.equalsIgnoreCase(HeaderAuthenticationFilter.getHeaderName()))){
                        keysValues = keysValues.append("custom_header").append(i).append("=").append(headerKey).append("=").append(URLEncoder.encode(headerValue)).append("&");
                        i++;
                    }

                }
                if(keysValues.length()!=0){
                    keysValues = keysValues.append("custom_header_count=").append(i);
                    logger.info("Headers from extAuth added as custom-header, count: "+i);

                    // Callers run this after appendFcsInfo, which may have set swf-param for the
                    // launcher, so the headers are appended to it; a read of swf-param that throws
                    // Invalid counts as no value.
                    String upSwfParams;
                    try{
                        upSwfParams = extra.getString("swf-param");
                        if(upSwfParams !=null)
                            upSwfParams = upSwfParams+"&"+keysValues;
                        else{
                            upSwfParams=keysValues.toString();
                        }
                    }
                    catch (StatusException.Invalid e){
                        upSwfParams=keysValues.toString();
                    }

                    extra.set("swf-param", upSwfParams);
                }
            }
        }


        private static void mapInfoMeeting(Context ctx, Row sco, Row extra, ActionRequest req, ActionResponse resp) throws Exception {
            // Ordinary meetings carry no campaign id.
            mapInfoMeeting(ctx, sco, extra, req, resp, null);
        }

        /**
         * Admits the user to a meeting and, when a ticket is sent, builds its shell URL. In order:
         * the guest gate, the session's guest name, disclaimer consent and the passcode; then the
         * ticket's transcript is pointed at the room asset, the URL gets tracking, campaign and
         * streaming info, and permission-id reports the best role held.
         */
        private static void mapInfoMeeting(Context ctx, Row sco, Row extra, ActionRequest req, ActionResponse resp, String campaignId) throws Exception {
            Id accountId = sco.getId(Sco.ACCOUNT_ID);
            boolean allowGuests = checkGuestsAllowed(ctx, sco, resp);

            // check for whether guests are allowed if the user isn't logged in
            if (!allowGuests) {
                // When guests are not allowed, an anonymous user must log in and a registered
                // guest account is refused.
                if (!ctx.isLoggedIn()) {
                    throw new StatusException.NoAccess.NoLogin();
                } else if (ctx.getUserType().equals(Principal.TYPE_GUEST)) {
                    throw new StatusException.Invalid.Format("login", 0, "invalid-registered-guest", "");
                }
            }

            // The session row is read once, and only its name is used.
            Row sessionInfo = ctx.fetch(new Session(ctx.getSession()));

            // The lower-case guestname is copied to guestName so both spellings work below.
            if (req.contains("guestname"))
                req.set("guestName", req.getString("guestname"));
            // A session without a name needs a non-blank guestName, which is stored with the guest
            // prefix added. With neither a name, a guestName nor a login, only the ticket
            // "no-ticket" lets the request go on.
            if (sessionInfo.isNull(Session.NAME)) {
                if (req.contains("guestName")) {
                    if (req.isNull("guestName") || "".equals(req.getString("guestName").trim())) {
                        throw new StatusException.Invalid.Range("guestName", 0, 1, 60);
                    }
                    String guestName = fixGuestName(req.getString("guestName"));
                    Session session = new Session(ctx.getSession());
                    session.set(Session.NAME, guestName);
                    ctx.update(session);
                } else if (!ctx.isLoggedIn() && (!req.contains(Transcript.TICKET) || !"no-ticket".equals(req.getString(Transcript.TICKET)))) {
                    throw new StatusException.NoAccess.NoLogin();
                }
            }

            // With the disclaimer feature on, disclaimer-consent=false is TermsRejected. Without
            // any consent the request is logged and refused with NoConsent, except for a logged-in
            // user who is explicitly denied with 4L on the meeting and is not its host.
            if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_ARCHIVE_DISCLAIMER)) {
                if (req.contains("disclaimer-consent")) {

                    // check if user has agreed to terms for live meetings
                    if (!req.getBoolean("disclaimer-consent")) {
                        throw new StatusException.NoAccess.TermsRejected();
                    }
                } else if (!ctx.isLoggedIn() ||
                        !PermissionManager.isExplicitlyDenied(ctx, sco.getId(Sco.ID), String.valueOf(ctx.getUser().getDatabaseId()), 4L) ||
                        MeetingManager.isMeetingHost(ctx, sco.getId(Sco.ID), ctx.getUser()))
                {
                    Log.access.log("SCO", "WA_NO_ACCESS_NO_CONSENT",
                        (ctx.isLoggedIn()||!req.contains("guestName"))?ctx.getUserDesc():"GUEST="+req.getString("guestName").trim()+","+ctx.getUserDesc(), null, null,
                            null, null, null);
                    throw new StatusException.NoAccess.NoConsent();
                }
            }

            // In case of meeting-passcode protected meeting, validate the passcode
            if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_MEETING_PASSCODE_NOTALLOWED)) {
                // override:meeting-passcode takes priority over meeting-passcode; neither present
                // gives NoPasscode.
                String validPassCode = DAL.getPasscodeValue(ctx, sco.getId(Sco.ID));
                if (validPassCode != null) {
                    String reqPassCode = req.getStringValue("meeting-passcode");
                    if (req.contains("override:meeting-passcode")) {
                        reqPassCode = req.getStringValue("override:meeting-passcode");
                    }

                    validateEncryptedPasscode(ctx.getCookie(), validPassCode, reqPassCode);
                }
            }

            // Map the meeting to the shell swf; preC8 selects the older player
            if (req.contains("preC8") && req.getBoolean("preC8")) {
                extra.set("base", "/common/meeting/shell/");
            } else {
                extra.set("base", "/common/meetingAS3/shell/");
            }
            // Without a ticket only the checks and the shell base are set; no transcript or URL is
            // touched.
            if (req.contains(Transcript.TICKET)) {
                // map the sco to the shell

                // create a transcript
                String ticket = req.getString(Transcript.TICKET);
                Row updatedTr;

                // "no-ticket" creates a not-attempted transcript in the table chosen for the sco
                // and copies its new ticket into the request, because appendFcsInfo and the AICC
                // query read the ticket from the request.
                if (ticket.equals("no-ticket")) {
                    boolean useCurrentTranscript = ScoManager.isSeminarWithCurrentTranscriptTable(ctx, sco.getId(Sco.ID));
                    updatedTr = useCurrentTranscript ? new CurrentTranscript():new Transcript();
                    updatedTr.set(Transcript.SCO_ID, sco.getId(Sco.ID)).set(Transcript.SESSION_ID, ctx.getSession()).set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);
                    ctx.update(updatedTr);
                    ticket = updatedTr.getString(Transcript.TICKET);
                    req.set(Transcript.TICKET, ticket);
                } else {
                    Row tr = TrackingManager.getTranscriptByTicket(ctx, ticket);
                    // A sent ticket picks its table by the same "c-" test.
                    updatedTr = ticket.contains("c-") ? new CurrentTranscript(tr.getId(Transcript.ID)):new Transcript(tr.getId(Transcript.ID));
                }

                // The room asset from RoomAssetManager.startSession is attached, and the status is
                // set to not attempted whether the transcript is new or reused.
                updatedTr.set(Transcript.ASSET_ID, RoomAssetManager.startSession(ctx, sco));
                updatedTr.set(Transcript.STATUS, Transcript.STATUS_NOT_ATTEMPTED);

                // A logged-in user arriving through a link transcript gets its permission raised
                // to HOST or MINI_HOST when holding HOST or PRESENTER on the link's sco; otherwise
                // none is set here.
                if (ctx.isLoggedIn() && req.contains("link-transcript-id")) {
                    boolean useCurrent = ticket.contains("c-");
                    Row linkTr = ctx.fetch(useCurrent ? new CurrentTranscript(req.getId("link-transcript-id")):new Transcript(req.getId("link-transcript-id")));
                    try {
                        ctx.checkPermissions(Context.Perm.HOST, linkTr.getId(Transcript.SCO_ID));
                        updatedTr.set(Transcript.PERMISSION, AclEntry.HOST);
                    } catch (StatusException.NoAccess e) {
                        try {
                            ctx.checkPermissions(Context.Perm.PRESENTER, linkTr.getId(Transcript.SCO_ID));
                            updatedTr.set(Transcript.PERMISSION, AclEntry.MINI_HOST);
                        } catch (StatusException.NoAccess e2) {
                        }
                    }
                }

                // One update stores the asset, status and any raised permission together.
                ctx.update(updatedTr);

                Id scoId = sco.getId(Sco.ID);

                // The active room asset supplies only the account id for the streaming info; the
                // app instance is the room path from RoomAssetManager.getPath.
                Row asset = DAL.getMeetingActiveAsset(ctx, scoId);

                StringBuilder url = null;

                // if we have the pre-c8 param make the url point to the old meeting player
                if (req.contains("preC8") && req.getBoolean("preC8")) {
                    url = new StringBuilder("/common/meeting/shell/shell.swf");
                } else {
                    url = new StringBuilder("/common/meetingAS3/shell/shell.swf");
                }

                // Tracking and campaign go first because appendFcsInfo copies the whole URL built
                // so far into the launcher's swfUrl; each helper adds "?" or "&" as needed.
                appendTrackingInfo(ctx, req, resp, url, sco);
                appendCampaignInfo(ctx, req, resp, url, sco, campaignId);
                appendFcsInfo(ctx, req, resp, url, sco, extra, RoomAssetManager.getPath(sco, false), asset.getString(Sco.ACCOUNT_ID));

                extra.set("url", url.toString());
                mapExtAuthInfo(ctx, extra);

                // The best role is reported: HOST, else PRESENTER as MINI_HOST, else VIEW; a user
                // with none gets no permission-id.
                try {
                    ctx.checkPermissions(Context.Perm.HOST, sco.getId(Sco.ID));
                    extra.set("permission-id", AclEntry.HOST);
                } catch (StatusException.NoAccess e) {
                    try {
                        ctx.checkPermissions(Context.Perm.PRESENTER, sco.getId(Sco.ID));
                        extra.set("permission-id", AclEntry.MINI_HOST);
                    } catch (StatusException.NoAccess e2) {
                        try {
                            ctx.checkPermissions(Context.Perm.VIEW, sco.getId(Sco.ID));
                            extra.set("permission-id", AclEntry.VIEW);
                        } catch (StatusException.NoAccess e3) {
                        }
                    }
                }
            }
        }

        /**
         * Appends tracking=true or tracking=false to the url depending on whether
         * tracking is allowed for the session (allowed when not set).
         * @param ctx
         * @param req
         * @param resp
         * @param url
         * @param sco
         * @throws Exception
         */
        static private void appendTrackingInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco) throws Exception {

            Session session = new Session();
            session.set(Session.ID, ctx.getSession());
            Row sessionInfo = ctx.fetch(session);
            // Read as a nullable Long so an unset column can be told apart from 0.
            Long allowTracking = sessionInfo.getLongObject(Session.TRACKING);
            if (allowTracking == null) {
                allowTracking = new Long(1L);
            }

            // add a tracking property so the meeting knows if it should skip adding tracking info
            if (url.indexOf("?") == -1) {
                url.append("?");
            } else {
                url.append("&");
            }

            // Only 0 turns tracking off; any other value, or none, gives tracking=true.
            if (allowTracking.longValue() == 0L) {
                url.append("tracking=false");
            } else {
                url.append("tracking=true");
            }
        }

        /**
         * Adds the account's analytics settings to the response only when a record exists and is
         * marked in use; a lookup failure skips it silently. The report suite is the provided one
         * when the provided flag is 1, else the custom one; the campaign id goes in only when
         * non-empty, and a tracking signature for the sco is always added.
         */
        static private void appendOmnitureTrackingInfo(Context ctx, ActionRequest req, ActionResponse resp, Id accountId, String eventName, String campaignId, Id scoId) throws Exception {
            Row omnitureInfo;
            try {
                omnitureInfo = com.adobe.connect.omniture.DAL.getOmnitureRecordForAcount(ctx, accountId);
            } catch (Exception e) {
                return;
            }
            if (omnitureInfo == null || !omnitureInfo.getBoolean(OmnitureAccount.IS_IN_USE))
                return;

            Row omnitureFilteredInfo = Row.emptyRow();
            omnitureFilteredInfo.set("trackingServer", omnitureInfo.getString(OmnitureAccount.TRACKING_SERVER));
            omnitureFilteredInfo.set("visitorNamespace", omnitureInfo.getString(OmnitureAccount.VISITOR_NAMESPACE));

            if (omnitureInfo.getLong(OmnitureAccount.ADOBE_PROVIDED) == 1L)
                omnitureFilteredInfo.set("reportSuite", omnitureInfo.getString(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID));
            else
                omnitureFilteredInfo.set("reportSuite", omnitureInfo.getString(OmnitureAccount.CUSTOM_REPORT_SUITE_ID));

            omnitureFilteredInfo.set("eventName", eventName);

            if (campaignId != null && !campaignId.isEmpty())
                omnitureFilteredInfo.set("campaignId", campaignId);

			omnitureFilteredInfo.set("scTrackingScoNameSignature", OmnitureManager.getSCReportsTrackingSignature(ctx,scoId));

            resp.add("OmnitureInfo", omnitureFilteredInfo);
        }

        /**
         * Only a meeting with a non-empty campaign id gets campaignId, encoded with the custom URL
         * encoder.
         */
        static private void appendCampaignInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco, String campaignId) throws Exception {
            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
            if(!isMeeting)
                return;

            if (campaignId != null && !campaignId.isEmpty()){
              if (url.indexOf("?") == -1)
                  url.append("?");
              else
                  url.append("&");

              url.append("campaignId=")
                 .append(CQManager.customUrlEncode(campaignId));
            }
        }

        /**
         * Adds the streaming parameters to the URL and, in the "shell" row, to the response; with
         * FCS disabled it returns with an empty shell row. Content gets playback options and a
         * content host chosen round-robin; a meeting gets the AICC query, a protocol list, origins
         * and edges from its hosts. The optional parameters are gathered in params so the
         * launcher's HTML URL can repeat them.
         */
        static private void appendFcsInfo(Context ctx, ActionRequest req, ActionResponse resp, StringBuilder url, Row sco, Row extra, String appInst, String accountId) throws Exception {
            Row param = Row.emptyRow();
            resp.add("shell", param);

            if (ConfigProperty.disableFCS) {
                return;
            }

            // add fcs options
            if (url.indexOf("?") == -1) {
                url.append("?");
            } else {
                url.append("&");
            }

            boolean isMeeting = Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE));
            // an archive streams its indexstream.flv
            boolean isArchive = extra.contains("fcs-content") &&  extra.getString("fcs-content").equals("indexstream.flv");
            String path = req.contains("path") ? req.getString("path"): "";

            // For content this starts as
            // "room=42;session=<cookie>&ticket=<ticket>&proxy=false&appInstance=7/42-3/<type>/".
            url.append("room=").append(sco.getString(Sco.ID)).append(";session=").append(ctx.getCookie())
                    .append("&ticket=").append(req.getString(Transcript.TICKET)).append("&proxy=false")
                    .append("&appInstance="+appInst);

            param.set("ticket", req.getString(Transcript.TICKET));
            param.set("proxy", "false");
            param.set("appInstance", appInst);

            StringBuilder params = new StringBuilder(200); // hard-coded buffer size for url suffix
            boolean offlineRec = false;
            // Content always sends fcsContent=true and a pbMode, normal when none is given;
            // enableAudio is passed only in offline mode, and smartPause only when it is "true".
            if (!isMeeting) {
                // set the fcsContent flag for non-meetings
                params.append("&fcsContent=true");
                if (req.contains("pbMode")) {
                    params.append("&pbMode=" + req.getString("pbMode"));
                    if (req.getString("pbMode").equals("offline")) {
                        offlineRec = true;
                        if (req.contains("enableAudio"))
                            params.append("&enableAudio=" + req.getString("enableAudio"));
                    }
                } else
                    params.append("&pbMode=normal");

                if (req.contains("pbEIOpen"))
                    params.append("&pbEIOpen=" + req.getString("pbEIOpen"));
                if (req.contains("pbEIOverlay"))
                    params.append("&pbEIOverlay=" + req.getString("pbEIOverlay"));
                if (req.contains("bufferTime") && (req.getString("bufferTime") != null && !req.getString("bufferTime").isEmpty()))
                    params.append("&bufferTime=" + req.getString("bufferTime"));
                if (req.contains("smartPause") && req.getString("smartPause").equals("true"))
                    params.append("&smartPause=" + req.getString("smartPause"));
            }

            // pass disclaimer consent on to the player
            if (req.contains("disclaimer-consent"))
                params.append("&disclaimer-consent=" + req.getString("disclaimer-consent"));

            // meeting-passcode is forwarded URL-encoded in UTF-8.
            if (req.contains(FieldName.AF_MEETING_PASSCODE)) {
                params.append("&" + FieldName.AF_MEETING_PASSCODE + "=" + URLEncoder.encode(req.getString(FieldName.AF_MEETING_PASSCODE), "utf-8"));
            }

            // An override passcode is passed on encrypted: a plain one is wrapped as
            // "$$::<encrypted cookie>::<encrypted passcode>" for this session, and an already
            // wrapped one is sent as received.
            if (req.contains("override:meeting-passcode")) {
                String reqPassCode = req.getStringValue("override:meeting-passcode");
                if (!reqPassCode.startsWith(PASSCODE_ENCRYPT_PREFIX)) {
                    String encryptedPasscode = PASSCODE_ENCRYPT_PREFIX + "::" + ConfigProperty.encryptString(ctx.getCookie()) + "::" + ConfigProperty.encryptString(reqPassCode);
                    params.append("&override:meeting-passcode=" + URLEncoder.encode(encryptedPasscode, "utf-8"));
                } else {
                    params.append("&override:meeting-passcode=" + URLEncoder.encode(reqPassCode, "utf-8"));
                }
            }

            // query and archiveOffset are copied as sent.
            if (req.contains("query"))
                params.append("&query=" + req.getString("query"));
            if (req.contains("archiveOffset"))
                params.append("&archiveOffset=").append(req.getString("archiveOffset"));
            url.append(params);

            if (!isMeeting) {
                // get next sequential fcsHost
                Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
                // Content hosts rotate per call through getNextContentHost, whatever the sco.
                String connectionString = getNextContentHostConnectionString(ctx, scoAccountId);
                url.append("&conStrings=" + connectionString);
                param.set("conStrings", connectionString);

            } else {
                // pass the aicc_url value in here
                String urlStringToDecode = evilGetAiccUrl(ctx, req, null, sco);

                url.append("&").append(urlStringToDecode);

                // The primary host must be up, and a NoServer there ends the launch. A backup that
                // is missing or down leaves both backup names empty, which later selects the
                // single-host path.
                Row hosts = CommServerManager.getHostIds(ctx, sco.getId(Sco.ID));

                //if primary host is down then access would be denied
                String externalHostName = "";
                String hostName = "";

                //the backup host may be down, in which case we still continue
                String externalBackupHostName;
                String backupHostName;

                try {
                    externalHostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME);
                    hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);

                    externalBackupHostName = "";
                    backupHostName = "";
                } catch (StatusException.NoAccess.NoServer e1) {
                	logger.info("Primary host "+hosts.getString("primary-host-id")+" is down for sco "+sco.getId(Sco.ID).getDatabaseId());
                	logger.info("Exception thrown",e1);
                    throw e1; //we will not allow user to log in a meeting if primary is down.
                }

                try {
                    externalBackupHostName = hosts.isNull("backup-host-id") ? "" : Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.EXTERNAL_NAME);
                    backupHostName = hosts.isNull("backup-host-id") ? "" : Scheduler.getHostInfo(hosts.getString("backup-host-id"), Host.NAME);
                } catch (StatusException.NoAccess.NoServer e1) {
                	logger.info("Backup host "+hosts.getString("backup-host-id")+" is down for sco "+sco.getId(Sco.ID).getDatabaseId());
                	logger.info("Exception thrown",e1);
                }

                logger.info("DataManager: assign {" + externalHostName + ", " + externalBackupHostName + "}");

                // A "?" in the primary host's RTMP sequence marks local edges.
                boolean fcsLocalEdge = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE).indexOf('?') != -1;

                if (fcsLocalEdge) {
                    String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID), Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE), Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));

                    //lets strip out the url part
                    StringTokenizer t = new StringTokenizer(strippedRtmpSeq, ",");
                    StringBuilder result = new StringBuilder();
                    while (t.hasMoreTokens()) {
                        String s = t.nextToken();
                        if (result.length() > 0) {
                            result.append(',');
                        }
                        result.append(s.substring(0, s.indexOf('?')));
                    }
                    strippedRtmpSeq = result.toString();
                    //now do remove all / as protos parameter should not have them
                    strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");

                    //protos should not be containing the external hostname in them
                    strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");

                    url.append("&protos="+strippedRtmpSeq);
                    param.set("protos", strippedRtmpSeq);
                } else {
                    // Without local edges there is no "?" part to cut; only the slashes and the
                    // host name are removed.
                    String strippedRtmpSeq = secureRtmp(sco.getId(Sco.ACCOUNT_ID), Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.RTMP_SEQUENCE), Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME));
                    //now do remove all / as protos parameter should not have them
                    strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, "/", "");

                    //protos should not be containing the external hostname in them
                    strippedRtmpSeq = TextUtil.replace(strippedRtmpSeq, Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.EXTERNAL_NAME) + ":", "");

                    url.append("&protos="+strippedRtmpSeq);
                    param.set("protos", strippedRtmpSeq);
                }
                StringBuilder edges = new StringBuilder();
                StringBuilder origins = new StringBuilder();

                // get the edge machine
                String proxy = getProxy(ctx, sco.getId(Sco.ID)); // get local proxy (maybe null)

                // With a backup host, primary and backup local edges are picked round-robin from
                // the active hosts, using the dedicated-seminar list and counters or the ordinary
                // ones.
                if (externalBackupHostName.length() > 0) {
                    // pick primary and backup local edges round-robin over the active hosts,
                    // keeping the two indexes apart so all hosts get used
                    boolean isSeminarWithDedicatedServer = RoomAssetManager.isSeminarWithDedicatedServer(ctx, sco.getId(Sco.ID));

                    List activeHosts = Scheduler.getActiveHosts(isSeminarWithDedicatedServer);

                    LastLocalEdgeChosen lastPrimaryEdge;
                    LastLocalEdgeChosen lastBackupEdge;

                    if (isSeminarWithDedicatedServer) {
                        lastPrimaryEdge = m_lastLocalPrimaryEdgeDedicatedForSeminar;
                        lastBackupEdge = m_lastLocalBackupEdgeDedicatedForSeminar;
                    } else {
                        lastPrimaryEdge = m_lastLocalPrimaryEdge;
                        lastBackupEdge = m_lastLocalBackupEdge;
                    }
                    synchronized (lastPrimaryEdge) {
                        // With 3 hosts the (primary, backup) pairs go (1,0), (2,0), (0,1), (2,1),
                        // (0,2), (1,2), then start again at (1,0), so the two indexes never match
                        // and every ordered pair is used.
                        int numEdgeHosts = activeHosts.size();

                        //reset when the indexes are unset, out of range or at the last pair
                        if (lastPrimaryEdge.index == -1 || lastBackupEdge.index == -1 || lastPrimaryEdge.index >= numEdgeHosts || lastBackupEdge.index >= numEdgeHosts || (lastPrimaryEdge.index == numEdgeHosts - 2 && lastBackupEdge.index == numEdgeHosts - 1)) {
                            lastPrimaryEdge.index = numEdgeHosts > 1 ? 1 : 0;
                            lastBackupEdge.index = 0;
                        } else {
                            //advance the primary; at the end of the list advance the backup and restart the primary
                            if (lastPrimaryEdge.index < numEdgeHosts - 1) {
                                lastPrimaryEdge.index++;
                                if (lastPrimaryEdge.index == lastBackupEdge.index) {
                                    lastPrimaryEdge.index++;
                                }
                            } else {
                                lastBackupEdge.index++;
                                lastPrimaryEdge.index = 0;
                            }
                        }

                        String primaryLocalEdge;
                        String backupLocalEdge;

                        Row host = (Row) activeHosts.get(lastPrimaryEdge.index);
                        if (proxy == null) {
                            if (fcsLocalEdge) {
                                primaryLocalEdge = host.getString(Host.EXTERNAL_NAME);

                                host = (Row) activeHosts.get(lastBackupEdge.index);

                                backupLocalEdge = host.getString(Host.EXTERNAL_NAME);

                                origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
                            } else {
                                primaryLocalEdge = "";
                                backupLocalEdge = "";
                                origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
                            }
                        } else {
                            //lets check if the fms local edge are enabled with proxy
                            if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
                                primaryLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);

                                host = (Row) activeHosts.get(lastBackupEdge.index);

                                backupLocalEdge = proxy + "/?rtmp://" + host.getString(Host.EXTERNAL_NAME);

                                origins.append(hostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(backupHostName).append(":").append(ConfigProperty.fcsOriginPort);
                            } else {
                                primaryLocalEdge = backupLocalEdge = proxy;
                                origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort).append(",").append(externalBackupHostName).append(":").append(ConfigProperty.fcsOriginPort);
                            }
                        }
                        // edges here always holds two comma-separated names, even when both are
                        // empty.
                        edges.append(primaryLocalEdge).append(",").append(backupLocalEdge);

                        //finally lets store back the normal or seminar with dedicated index
                        if (isSeminarWithDedicatedServer) {
                            m_lastLocalPrimaryEdgeDedicatedForSeminar = lastPrimaryEdge;
                            m_lastLocalBackupEdgeDedicatedForSeminar = lastBackupEdge;
                        } else {
                            m_lastLocalPrimaryEdge = lastPrimaryEdge;
                            m_lastLocalBackupEdge = lastBackupEdge;
                        }
                    }
                } else {
                    // Without a backup, a local edge setup uses "localhost" as the origin and the
                    // primary's external name or the proxy route as the one edge; otherwise the
                    // origin is the external name and the edge is the proxy, or none.
                    if (proxy == null) {
                        if (fcsLocalEdge) {
                            edges.append(externalHostName);
                            origins.append("localhost").append(":").append(ConfigProperty.fcsOriginPort);
                        } else {
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    } else {
                        //lets check if the fms local edge are enabled with proxy
                        if (ConfigProperty.fmsLocalEdgeWithProxy && fcsLocalEdge) {
                            edges.append(proxy).append("/?rtmp://").append(externalHostName);
                            origins.append("localhost").append(":").append(ConfigProperty.fcsOriginPort);
                        } else {
                            edges.append(proxy);
                            origins.append(externalHostName).append(":").append(ConfigProperty.fcsOriginPort);
                        }
                    }
                }
                url.append("&origins="+origins.toString());
                param.set("origins", origins.toString());

                // edges is left out only when nothing was appended to it.
                if (edges.length() > 0) {
                    url.append("&edges="+edges.toString());
                    param.set("edges", edges.toString());
                }
            }

            // accountId is the value the caller passed, taken from the asset row.
            url.append("&lang="+ctx.getLanguage());
            url.append("&account_id="+accountId);

            param.set("lang", ctx.getLanguage());
            param.set("account_id", accountId);

            // add fcs-content to url if we have it
            if (extra.contains("fcs-content")) {
                // An archive streams from the asset folder itself, so its stream name ends at
                // "/content/<appInstance>"; other content appends the encoded file, so "a b.flv"
                // gives "/content/7/42-3/<type>/a+b.flv".
                String fcsContent = "";
                if (!isArchive) {
                    fcsContent = extra.getString("fcs-content");
                }

                url.append("&streamName=/content/" + appInst + URLEncoder.encode(fcsContent, "utf-8"));
            }

            //we are going to check if the useAddin param has to be send or not
            Id accId = sco.getId(Sco.ACCOUNT_ID);
            boolean useAddin = true;
            // An archive uses the add-in unless the account has the playback add-in feature
            // disabled, which also sends useAddin=false.
            if (isArchive) {
                boolean isPlaybackDisabled = FeatureManager.isDisabled(accId, AccountFeature.FEATURE_MEETING_PLAYBACK_USEADDIN);
                if (isPlaybackDisabled) {
                   useAddin = false;
                   url.append("&useAddin=false");
                   param.set("useAddin", "false");
                }

                if (ConfigProperty.spFixFlashPlayerVersion != null) {
                    url.append("&spFixFlashPlayerVersion=" + URLEncoder.encode(ConfigProperty.spFixFlashPlayerVersion));
                    param.set("spFixFlashPlayerVersion", ConfigProperty.spFixFlashPlayerVersion);
                }
            }

            //meetings, launcher requests, offline recordings and add-in archives go through the launcher
            if (isMeeting || req.contains("launcher") && req.getBoolean("launcher") || offlineRec || ((isArchive && useAddin))) {
                // The launcher gets swfUrl, the full player URL, and htmlUrl, the page path with
                // launcher=false plus the same params, so the HTML route carries the same player
                // options; fallback-url opens the page without the launcher.
                StringBuilder swfParam = new StringBuilder(200);
                swfParam.append(
                        "swfUrl="
                ).append(
                        URLEncoder.encode(ctx.getProto() + url)
                ).append(
                        "&htmlUrl="
                ).append(
                        URLEncoder.encode(ctx.getProto() + path + "?launcher=false" + params)
                ).append(
                        "&mode=auto"
                ).append(
                        "&lang="
                ).append(ctx.getLanguage());
                // A request with a session parameter adds a close action to the launcher
                // parameters; content also gets msg=view.
                if (req.contains("session")) {
                    swfParam.append("&close_meeting=javascript:window.close();");
                }
                if (!isMeeting) {
                    swfParam.append("&msg=view");
                }
                extra.set("swf-param", swfParam.toString());

                extra.set("fallback-url", path + "?launcher=false");

                extra.set("use-launcher", "true");
            }
            extra.set("version", "6,0,65,0"); // flash version
        }
    }

    /**
     * Combines the round-robin host choice with the account's RTMP rules.
     */
    private static String getNextContentHostConnectionString(Context ctx, Id scoAccountId) throws Exception {
        Row hostInfo = getNextContentHost();
        return getConnectionStringForHost(ctx,hostInfo,scoAccountId);
    }

   public static String getConnectionStringForHost(Context ctx, Row hostInfo, Id scoAccountId) throws Exception {
        String proxy = ctx.getProxy();
        String rtmpSeq = secureRtmp(scoAccountId, hostInfo.getString(Host.RTMP_SEQUENCE), hostInfo.getString(Host.EXTERNAL_NAME));

        if (proxy != null) {
            //connect through the proxy instead of the external host name
            rtmpSeq = TextUtil.replace(rtmpSeq, hostInfo.getString(Host.EXTERNAL_NAME), proxy);
            rtmpSeq = TextUtil.replace(rtmpSeq, "localhost", hostInfo.getString(Host.EXTERNAL_NAME));
        }

        return URLEncoder.encode(rtmpSeq);
    }

    /**
     * Return the next content host in a round-robin fashion
     */
    public static Row getNextContentHost() throws Exception
    {
        Row hostInfo = null;
        // The active list is read inside the lock and the index wraps at its current size: with 3
        // hosts the picks go 0, 1, 2, 0, and a shrinking list keeps the index in range; an empty
        // list makes the modulo throw ArithmeticException.
        synchronized (m_indexOfLastFcsHost) {
            List activeHosts = Scheduler.getActiveHosts(false);
            m_indexOfLastFcsHost.index = (m_indexOfLastFcsHost.index + 1) % activeHosts.size();
            hostInfo = (Row)activeHosts.get(m_indexOfLastFcsHost.index);
        }
        return hostInfo;
    }

    /**
     * An account whose insecure-connection feature is disabled must use RTMPS: the host's sequence
     * is replaced by ConfigProperty.rtmpsSequence with "/external-host" turned into "/" plus the
     * host name. Other accounts keep the host's own sequence.
     */
    private static String secureRtmp(Id acct, String seq, String externalHostName) throws Exception {

        if (!FeatureManager.isDisabled(acct, AccountFeature.FEATURE_INSECURE_CONNECTION)) {
            logger.info("DataManager Account " + acct.getDatabaseId() + " does not require RTMPS");
            return seq;
        } else {
            logger.info("DataManager Account " + acct.getDatabaseId() + " does require RTMPS");
            return TextUtil.replace(ConfigProperty.rtmpsSequence, "/external-host", "/" + externalHostName);
        }
    }

    /**
     * Resolves a request path to its sco and enforces the account's access rules. It splits off
     * the mappable folder into folder and basePath, finds the sco by a /content/ id path, a
     * tracking receipt or its URL, then checks zone redirects, the account domain, HTTPS and the
     * expiry grace period. A path not starting with "/" is NoData.
     */
    private static Row getScoByUrl(Context ctx, String host, String path, StringBuilder basePath, StringBuilder folder) throws Exception {
        String originalPath = new String(path);
        String pathPrefix = null;
        Row sco = null;
        String requestedPath = path;

        boolean hostCheck = false;
        if (!path.startsWith("/")) {
            throw new StatusException.NoData();
        }

        // The trailing slash lets folder keys, which end in "/", match the last segment too.
        if (!path.endsWith("/")) {
            path += "/";
        }

        path = getMappableFolder(path, folder); // folder string is appended

        // "/p/download/a.zip" becomes "/p/download/a.zip/", giving path "/p/", folder "download/"
        // and basePath "/p/download/".
        if (null != basePath) {
            basePath.append(path).append(folder);
        }

        // get the zone redirect based on host
        String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), host);
        if (null != redirectTo) {
            // zone redirect
            throw new StatusException.NoAccess.WrongZone(ctx.getZone());
        }

        // A "/_a" prefix in front of a /content/ path is dropped, so "/_a3/content/12/34/" is read
        // as "/content/12/34/".
        if (path.toLowerCase().startsWith("/_a") && path.toLowerCase().contains("/content/"))
            path = path.substring(path.indexOf("/content/"));

        if (path.toLowerCase().startsWith("/content/")) {
            StringTokenizer tok = new StringTokenizer(path, "/");
            // The second and third segments are the folder id and the sco id: "/content/12/34/"
            // fetches sco 34 in folder 12.
            tok.nextToken();
            sco = ctx.fetch(new Sco().set(Sco.FOLDER_ID, tok.nextToken()).set(Sco.ID, tok.nextToken()));

            int chop = 1;
            for (int i = 0; i < 3 && chop > 0; i++) {
                chop = path.indexOf('/', chop) + 1;
            }

            if (chop > 0) {
              path = path.substring(0, chop);
            }
        } else {
            // find the sco associated with the path
            ScoReceipt receipt = isTrackingUrlPath(path);
            // A tracking receipt gives the sco directly and is then processed, which may refuse an
            // expired receipt.
            if (receipt != null) {
                Row receiptRow = ctx.fetch(receipt);
                sco = ctx.fetch(new Sco(receiptRow.getId(Sco.ID)));
                // process the return receipt
                processReturnReceipt(ctx, receiptRow);
            } else {
                sco = ScoManager.getScoByURL(ctx, path);
                // Only a sco found by its URL path, without the "/_a" prefix, is checked against
                // the account domain below.
                hostCheck = !path.startsWith("/_a");
            }
        }

        // check the account host and zone
        Id account = sco.getId(Account.ID);
        // The account id is read from the sco row under the Account.ID column.
        Row accountInfo = ctx.fetch(new Account(account));

        // get the zone redirect based on zone and host
        long zone = accountInfo.getId(Account.ZONE_ID).getDatabaseId();
        if (null != ConfigProperty.getZoneRedirect(zone, host)) {
            // zone redirect
            throw new StatusException.NoAccess.WrongZone(zone);
        }

        // Except on ConfigProperty.secureHost, the request host must equal the account's domain
        // name with any port removed, so a domain ending in ":8443" is compared without it; a
        // mismatch is answered as a missing sco.
        if (hostCheck && !ConfigProperty.secureHost.equals(host)) {
            String scoHost = accountInfo.getString(Account.DOMAIN_NAME);
            if (scoHost.indexOf(':') > -1) {
                 scoHost = scoHost.substring(0, scoHost.indexOf(':'));
            }
            if (!scoHost.equals(host))
                throw new StatusException.NoData();
        }

        // HTTPS is required when the server demands secure content login or the account has its
        // insecure-connection feature disabled.
        if (ConfigProperty.secureContentLogin || FeatureManager.isDisabled(account, AccountFeature.FEATURE_INSECURE_CONNECTION)) {
            String reqProto = ctx.getProto();
            if (!reqProto.toLowerCase().startsWith("https://")) {
                throw new StatusException.NoAccess.NotSecure(originalPath);
            }
        }

        // check the account is still within grace period (5 days for trials, 30 otherwise)
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(accountInfo.getDate(Account.DATE_EXPIRED));
        // An account that expired on day D stays open until D+5 as a trial and D+30 otherwise;
        // once that date is before now, AccountExpired.
        cal.add(5, (int) (Account.STATUS_TRIAL.equals(accountInfo.getString(Account.STATUS)) ? 5L : 30L));
        Date graceDate = cal.getTime();
        if (graceDate.before(ctx.getDate())) {
            throw new StatusException.NoAccess.AccountExpired();
        }

        return sco;
    }

    /**
     * Trims the name and puts ConfigProperty.meetingGuestNamePrefix and a space in front unless
     * the lower-cased name already starts with it: with prefix "p", " x " becomes "p x", and "P X"
     * stays as is.
     */
    public static String fixGuestName(String guestName) {
        String prefix = ConfigProperty.meetingGuestNamePrefix;
        guestName = guestName.trim();
        if (guestName.toLowerCase().startsWith(prefix))
            return guestName;
        return prefix + " " + guestName;
    }

    /**
     * A null passcode is NoPasscode. One starting with "$$" must decrypt, from its parts 1 and 2
     * split on "::", to this session's cookie and to the stored passcode; a decryption failure or
     * a missing part is an invalid passcode. A plain passcode must equal the stored one exactly.
     */
    private static void validateEncryptedPasscode(String validCookie, String validPasscode, String passcodeParam) throws Exception {
        if (passcodeParam == null) {
            throw new StatusException.NoAccess.NoPasscode();
        }

        if (passcodeParam.startsWith(PASSCODE_ENCRYPT_PREFIX)) {
            String decryptedCookie = null;
            String decryptedPasscode = null;
            try {
                decryptedCookie = ConfigProperty.decryptString(passcodeParam.split("::")[1]);
                decryptedPasscode = ConfigProperty.decryptString(passcodeParam.split("::")[2]);
            } catch (Exception e) {
                throw new StatusException.Invalid.Passcode(passcodeParam, 0);
            }

            if (! decryptedCookie.equals(validCookie)) {
                throw new StatusException.Invalid.Passcode(passcodeParam, 0);
            }
            if (! decryptedPasscode.equals(validPasscode)) {
                throw new StatusException.Invalid.Passcode(passcodeParam, 0);
            }
        } else {
            if (! passcodeParam.equals(validPasscode)) {
                throw new StatusException.Invalid.Passcode(passcodeParam, 0);
            }
        }
    }

    /**
     * Tests only the suffix: "/p/event/login.html" is an event URL, while "/p/event/login.html/"
     * is not.
     */
    public static boolean isEventUrl(String url) {
        return url.endsWith(EVENT_INFO)
                || url.endsWith(EVENT_REGISTRATION)
                || url.endsWith(EVENT_SPEAKER)
                || url.endsWith(EVENT_LOGIN)
                || url.endsWith(EVENT_CATALOG);
    }

    private static final String DEFAULT_FOLDER = "default/";
    static {
        // Each key carries the trailing slash that getMappableFolder and getAssetTypeFromFolder
        // rely on. The event folder and its pages serve the source asset; custom, flash, info,
        // download, src and the default folder serve the output asset; the asset type folders
        // serve their own type.
        MAPPABLE_FOLDERS = new HashMap<String, String>();
        MAPPABLE_FOLDERS.put(ScoAsset.TYPE_INPUT + "/", ScoAsset.TYPE_INPUT);
        MAPPABLE_FOLDERS.put(ScoAsset.TYPE_OUTPUT + "/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put(ScoAsset.TYPE_SOURCE + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(ScoAsset.TYPE_ANNOTATION + "/", ScoAsset.TYPE_ANNOTATION);
        MAPPABLE_FOLDERS.put(EVENT_FOLDER_NAME + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(EVENT_INFO + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(EVENT_REGISTRATION + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(EVENT_SPEAKER + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(EVENT_LOGIN + "/", ScoAsset.TYPE_SOURCE);
        MAPPABLE_FOLDERS.put(CUSTOM_FOLDER_NAME + "/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put("flash/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put("info/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put("download/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put("src/", ScoAsset.TYPE_OUTPUT);
        MAPPABLE_FOLDERS.put(DEFAULT_FOLDER, ScoAsset.TYPE_OUTPUT);
    }

    /**
     * A version of -1 gives an unversioned asset path, "-V" for non-meetings, with no type folder.
     */
    public static final long NO_VERSIONING = -1L;
    /**
     * newAsset replaces 0 with the sco's highest version plus one; any other positive version is
     * used as given.
     */
    public static final long NEXT_VERSION = 0L;
}

/*
 * Builds a meeting room's layout from a stored template and serves three meeting actions, plus
 * static helpers for RTMP instance paths. meeting-initialize walks the meeting's chain of source
 * scos to the first one with layout data or a host, or else falls back to a default template. It
 * reads that template's layout from a time-limited static cache, or on a miss dispatches
 * meeting-layout and deserializes the result. It then links the library content named by the
 * layout into the meeting, rewrites URLs to the meeting's copies, and dispatches
 * meeting-layout-update with the edited map. The cache is shared by all requests under its own
 * lock and hands out copies of its maps, while send-event-details-to-meeting forwards an event's
 * details to a meeting and meeting-register charges a user entering a running room against quota.
 */
package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.omniture.OmnitureManager;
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
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static state and static helpers; the three nested handler classes carry the actions
 * it serves.
 */
public class RTMPManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(RTMPManager.class);

    /**
     * Negative ids name the default templates; execute turns them into Ids when a room has no
     * template of its own, trying the modern one before the classic one.
     */
    public static final String DEFAULT_MEETING_TEMPLATE_SCO_ID = "-8888";
    public static final String DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID = "-8889";
    /**
     * Prefix of the instance path written to the access log; getMeetingInstance spells out the
     * same text.
     */
    private static final String APP_MEETING = "meetingas3app";

    // this instructs the function of meeting-initialize
    // get data from current meeting or default template or else
    // if such data does not exist, throw an exception
    public static final String GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE = "getMeetingOrDefaultTemplate";
    /**
     * Uses only the room's own source-sco chain; when no ancestor qualifies, meeting-initialize
     * fails with NoData instead of using a default template.
     */
    public static final String GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE = "getOnlyMeetingTemplate";
    /**
     * Skips the source-sco chain entirely and goes straight to the default templates.
     */
    public static final String GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE = "getOnlyDefaultTemplate";
    
    // room layout data is made of standard collections, strings, numbers and dates
    private static final ObjectInputFilter ROOM_LAYOUT_FILTER =
            ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*");

    // how long cached template data will live, in millisecond
    private static final int CACHED_TEMPLATE_LIFESPAN;

    static {
        // Read once at class load, in milliseconds, defaulting to 300000 (five minutes); a
        // configured value that is not an integer makes parseInt throw and the class fail to
        // initialize.
        CACHED_TEMPLATE_LIFESPAN = (ConfigProperty.getPropertyMap().containsKey("CACHED_TEMPLATE_LIFESPAN") ?
                Integer.parseInt(ConfigProperty.getPropertyMap().get("CACHED_TEMPLATE_LIFESPAN")) :
                300000);
    }

    static {
        // The three handlers are created once when the class loads; nothing here keeps a reference
        // to them, so any effect of creating them comes from the ActionHandler constructor.
        new MeetingInitialize();
        new SendEventDetailsToMeeting();
        new MeetingRegister();
    }

    /**
     * One cache entry: the decoded layout and the time it was stored, used for expiry.
     */
    private static class MeetingTemplate {
        /**
         * The decoded layout as cached; callers never get this map itself, only results of
         * deepCopy.
         */
        private Map m_data;
        /**
         * Taken from ctx.getDate() when cached; getTemplateData compares it with the request date
         * to expire the entry.
         */
        private Date m_dateCreated;

        private MeetingTemplate(Map data, Date dateCreated) {
            m_data = data;
            m_dateCreated = dateCreated;
        }
    }

    /**
     * Builds "meetingas3app/<account db id>/<sco db id>", e.g. account 7 and sco 42 give
     * "meetingas3app/7/42"; isTemplateActive checks this name against the running instances.
     */
    public static String getMeetingInstance(Id account, Id sco) throws Exception {
        return "meetingas3app" + "/" + account.getDatabaseId() + "/" + sco.getDatabaseId();
    }

    /**
     * Reads the sco, derives the player application from the archive's connect version and the
     * folder from the sco version, and joins them into an instance path.
     */
    public static String getFlvPlayerInstance(
            Context ctx, Id account, Id sco) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(sco));

        String connectVersion = "";

        // Only archives (icon ICON_ARCHIVE) look up a connect version; for every other sco it
        // stays empty, so they always get flvplayerapp.
        if (scoInfo.contains(Sco.ICON) && Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON))) {
            try {
                // the connect version of an archive is read from its acl-field value
                AclField connectVersionField = new AclField();
                connectVersionField.set(AclField.ID, scoInfo.getId(Sco.ID));
                connectVersionField.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
                Row connectVersionFieldInfo = ctx.fetch(connectVersionField);
                connectVersion = connectVersionFieldInfo.getString(AclField.VALUE);
            } catch (StatusException.NoData e) {
                // no version field: the empty version selects the flvplayerapp application below
            }
        }

        // A non-empty version selects flvplayeras3app; a null or empty one switches to
        // flvplayerapp.
        String appName = "flvplayeras3app";
        if (connectVersion == null || "".equals(connectVersion))
            appName = "flvplayerapp";

        // the in/out folder is decided by the sco-version
        String folderName = "output";

        // if it's a new sco will be input, or else output
        folderName = scoInfo.getLong(Sco.VERSION) > 0 ? "output" : "input";

        // For example, an archive with a version field, account 7, sco 42 and version 3 gives
        // "flvplayeras3app/7/42-3/output"; a version 0 sco ends in "/input".
        return appName
                + "/" + account.getDatabaseId()
                + "/" + sco.getDatabaseId()
                + "-" + scoInfo.getLong(Sco.VERSION)
                + "/" + folderName;
    }

    /**
     * Keys are template sco database ids as strings, values MeetingTemplate; shared across all
     * requests and only pruned by getTemplateData.
     */
    private static Map m_templateCache = Collections.synchronizedMap(new HashMap());

    // Recursively deep copy a map (note: if map contains other
    // data types that implements java.lang.Cloneable, they are
    // not cloned/copied):
    private static Map deepCopy(Map m) {
        Map ret = new HashMap();
        Iterator ki = m.keySet().iterator();
        while (ki.hasNext()) {
            Object k = ki.next();
            Object v = m.get(k);
            // Only values that are HashMap instances are copied recursively; other Map types,
            // lists and arrays stay shared between the copy and the source, so edits inside them
            // reach the cached template.
            if (v instanceof HashMap) {
                ret.put(k, deepCopy((HashMap) v));
            } else {
                ret.put(k, v);
            }
        }
        return ret;
    }

    private static Map getTemplateData(String templateSco, Date currentDate) {
        // Iterating a synchronizedMap's key set needs the map's own lock; holding it also keeps
        // the expiry sweep, the lookup and cacheTemplateData's put from interleaving.
        synchronized (m_templateCache) {
            // let's see if any template has expired:
            for (Iterator iter = m_templateCache.keySet().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                MeetingTemplate meetingTemplate = (MeetingTemplate) m_templateCache.get(key);
                // An entry expires once strictly more than the lifespan has passed; with the
                // default 300000, an entry cached at time t is still served at t+300000 ms and
                // removed at t+300001 ms.
                if ((currentDate.getTime() - meetingTemplate.m_dateCreated.getTime()) > CACHED_TEMPLATE_LIFESPAN) {
                    iter.remove();
                    logger.info("RTMPManager: cached template " + key + " has expired.");
                }

            }

            MeetingTemplate meetingTemplate = (MeetingTemplate) m_templateCache.get(templateSco);

            // A miss, including an entry removed just above, returns null; a hit returns a copy so
            // the caller's in-place edits do not alter the cached layout.
            return (null == meetingTemplate ? null : deepCopy(meetingTemplate.m_data));

        }
    }

    // does the sco template points to a running Meeting Rooms instance?
    public static boolean isTemplateActive(Context ctx, Row sco) {
        boolean ret = false;
        String scoId = null;
        try {
            scoId = sco.getString(Sco.ID);
            // Looks the sco up in the cache without the expiry sweep, so an expired entry still
            // counts here until the next getTemplateData removes it.
            MeetingTemplate template = (MeetingTemplate) m_templateCache.get(scoId);
            if (null != template) { // sco is a previously cached template

                logger.info("sco " + scoId + " is a previously cached template, check whether it is active on this host");

                String instanceName = getMeetingInstance(sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID));
                // True only when the sco is a cached template and its meetingas3app instance runs
                // on this host; any exception on the way is logged and yields false.
                if (RTMPHandler.isRunningOnHost(instanceName)) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
            logger.info("unable to determine if " + scoId + " is an active template");
        }

        return ret;
    }

    // put an object (HashMap) in template data cache,
    // returns a copy of the cached object
    private static Map cacheTemplateData(String templateSco, Map data, Date currentDate) {
        // Replaces any entry under the same key and stamps it with currentDate, which restarts its
        // lifespan; the cache keeps the passed map and the caller gets a copy.
        synchronized (m_templateCache) {
            m_templateCache.put(templateSco, new MeetingTemplate(data, currentDate));
            logger.info("RTMPManager: caching template " + templateSco + ".");

            return deepCopy(data);
        }
    }

    /**
     * Describes the file behind a file share link: a download URL for the meeting's copy, its sco
     * id, the root source sco's name and the asset's byte count.
     */
    private static Map getFileSharePodScoDetails(Context ctx, Row contentSco, Row clonedSco) throws Exception {

        // Assets are looked up on the content sco's source, not on the content sco itself.
        Row output = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID), ScoAsset.TYPE_OUTPUT);
        Id targetAssetId = output.getId(ScoAsset.ASSET_ID);

        Map hash = new HashMap();
        if (targetAssetId != null) {

            Row assetInfo = ctx.fetch(new Asset(targetAssetId));
            long fileCount = assetInfo.getLong(Asset.FILE_COUNT);
            // When the output asset holds files, the source asset is preferred if there is one; a
            // NoData from that lookup keeps the output asset.
            if (fileCount > 0) {
                try {
                    // get the original asset
                    Row source = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID), ScoAsset.TYPE_SOURCE);
                    targetAssetId = source.getId(ScoAsset.ASSET_ID);
                } catch (StatusException.NoData e) {

                }
            }

            if (targetAssetId != null) {
                assetInfo = ctx.fetch(new Asset(targetAssetId));
                Rows aEntries = ctx.fetchRows(new AssetEntry(targetAssetId));
                String fileName = null;
                Row entry = null;
                Iterator<Row> iterator = aEntries.iterator();
                // Takes the first entry whose path-encoded name does not begin with "/"; with no
                // such entry the result stays an empty map.
                while (iterator.hasNext() && fileName == null) {
                    entry = iterator.next();
                    String entryFileName = DataManager.pathEncodePublic(entry.getString(AssetEntry.FILENAME));
                    if (!entryFileName.startsWith("/"))
                        fileName = entryFileName;
                }

                if (fileName != null) {
                    String url = ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL), clonedSco.getId(Sco.ACCOUNT_ID)) + ScoAsset.TYPE_OUTPUT + "/" + fileName;
                    String name = url.substring(url.lastIndexOf('/') + 1);
                    // The last path segment becomes the name; for example, a URL ending
                    // "A/B/report.pdf" gives name "report.pdf" and download-url "A/B/".
                    url = "/system/download?download-url=" + url.substring(0, url.length() - name.length()) + "&name=" + name;
                    hash.put("scoId", clonedSco.getString(Sco.ID));
                    hash.put("downloadUrl", url);

                    // walk up to the root source sco
                    do {
                        // The loop runs at least once, so contentSco must have a source id here;
                        // it stops at the first sco without one, whose name is reported.
                        contentSco = new Sco(ctx, ScoDAL.getScoInfo(ctx, contentSco.getId(Sco.SOURCE_ID)));
                    } while (contentSco.getId(Sco.SOURCE_ID) != null);

                    try {
                        Row source = ctx.fetch(new Sco(contentSco.getId(Sco.ID)));
                        hash.put("name", source.getString(Sco.NAME));
                        hash.put("size", assetInfo.getString(Asset.BYTE_COUNT));
                    } catch (StatusException.NoData e) {
                        // A root sco that cannot be fetched turns the whole result into null
                        // rather than a partial map.
                        hash = null;
                    }
                }
            }
        }
        // Returns an empty map when the output asset has no id or no usable entry was found.
        return hash;
    }


    /**
     * Copies a template's layout into a meeting: finds the template, gets its layout, re-links its
     * content to the meeting and applies the edited layout with meeting-layout-update.
     */
    private static class MeetingInitialize extends ActionHandler {

        public String getName() {
            return "meeting-initialize";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "MEETING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            long start = System.currentTimeMillis();

            // The caller needs view permission on the meeting sco before anything is read or
            // changed.
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));

            Row meetingSco = ctx.fetch(new Sco(req.getId(Sco.ID)));

            Row currentSco = meetingSco;
            Id templateSco = null;

            String getTemplateOption = GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE;

            // Options are matched case-insensitively; any unrecognised value keeps the default of
            // meeting-or-default-template.
            if (req.contains("getTemplateOption")) {
                String scoOption = req.getString("getTemplateOption");

                if (GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE.equalsIgnoreCase(scoOption))
                    getTemplateOption = GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE;
                else if (GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE.equalsIgnoreCase(scoOption))
                    getTemplateOption = GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE;
            }

            // The walk starts at the meeting's source, so the meeting sco itself is never taken as
            // its own template.
            if(!getTemplateOption.equals(GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE)) {
                int i = 0;

                do {
                    // A sco with no source ends the walk without a template.
                    if (currentSco.isNull(Sco.SOURCE_ID))
                        break;

                    currentSco = ctx.fetch(new Sco(currentSco.getId(Sco.SOURCE_ID)));

                    i++;

                    // walk up the source scos until one has layout data (version > 0)
                    // or is assigned to a host; a version 0 sco with a host only counts
                    // if its meeting is running
                    Row commServer = CommServerDAL.getHostIds(ctx, currentSco.getId(Sco.ID));
                    // For example, a version 2 ancestor is taken at once; a version 0 ancestor
                    // with a primary host is taken only if its meeting is running; a version 0
                    // ancestor without a host is passed over.
                    boolean found = currentSco.getLong(Sco.VERSION) > 0 || !commServer.isNull("primary-host-id");

                    if(currentSco.getLong(Sco.VERSION) == 0 && !commServer.isNull("primary-host-id") ) {
                        found = MeetingManager.meetingRunningStatus(ctx, commServer, currentSco.getId(Sco.ID), currentSco.getId(Sco.ACCOUNT_ID));

                        logger.info("Meeting with new template with version 0 and template scoid = " +  currentSco.getId(Sco.ID).getDatabaseId() + " and status = " + found);
                    }

                    // The count is checked before found, so the 50th ancestor throws even if it
                    // would qualify; this bounds a cycle in source ids.
                    if (i == 50) {
                        throw new StatusException.InternalError(new Exception("Infinite loop, circular source sco relationship!"));
                    }

                    if (found) {
                        templateSco = currentSco.getId(Sco.ID);
                        break;
                    }
                } while (true);
            }

            // Reached when the walk found nothing or was skipped by the only-default option.
            if (templateSco == null) {

                // Only-meeting-template never falls back to a default template.
                if(getTemplateOption.equals(GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE)){
                    logger.info("RTMPManager: room " + meetingSco.getString(Sco.ID) + " does not have template data!");
                    throw new StatusException.NoData();
                } else {
                    try {
                        templateSco =
                            () -> Long.parseLong(DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID);
                            ScoDAL.getScoByScourceSco(ctx, templateSco, ctx.getAccount());
                        logger.info("RTMPManager: room " + meetingSco.getString(Sco.ID) + " fetching data from new default template:" + DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID);
                        currentSco = ctx.fetch(new Sco(templateSco));
                    } catch (StatusException.NoData e) {
                        // Reached on a NoData from the modern default lookup; the classic default
                        // template id is used instead.
                        logger.info("RTMPManager: room " + meetingSco.getString(Sco.ID) + " fetching data from default template:" + DEFAULT_MEETING_TEMPLATE_SCO_ID);
                        templateSco =
                                () -> Long.parseLong(DEFAULT_MEETING_TEMPLATE_SCO_ID);
                        currentSco = ctx.fetch(new Sco(templateSco));
                    }
                }
            }

            // try to get the template data from our cache
            Map data = getTemplateData(String.valueOf(templateSco.getDatabaseId()), ctx.getDate());
            // The cache key is the template's database id, shared by every meeting built from that
            // template; either way data ends up as a private copy that the content rewrites below
            // may edit.
            if (data == null) { //cache miss
                // fire "meeting-layout" to retrieve the template data:
                ActionRequest requestUpdate = new ActionRequest(new HashMap(), ctx);
                // meeting-layout runs on the template sco, not the meeting, and must answer with a
                // Row under room-layout.
                requestUpdate.set(Sco.ID, templateSco);
                ActionResponse response = new ActionResponse();
                ctx.dispatch("meeting-layout", requestUpdate, response);

                // now decode the template data and cache it
                byte[] decodedByteArray = TextUtil.base64decode(((Row) response.getResponse("room-layout")).getString("room-layout"));
                // The room-layout string holds a base64 Java-serialized HashMap.
                ByteArrayInputStream bStream = new ByteArrayInputStream(decodedByteArray);
                ObjectInputStream iStream = new ObjectInputStream(bStream);
                // The filter must be set before readObject; its patterns accept classes in
                // java.lang and java.util and reject every other class.
                iStream.setObjectInputFilter(ROOM_LAYOUT_FILTER);
                // cacheTemplateData returns a copy, so the map stored in the cache is not the one
                // edited below.
                data = cacheTemplateData(String.valueOf(templateSco.getDatabaseId()), (HashMap) iStream.readObject(), ctx.getDate());
            }

            if (data == null)
                throw new StatusException.NoData();

            // Elapsed time is logged in whole seconds by integer division, so 1999 ms logs as 1.
            Log.access.log("MEETING", "IA_MEETING_TMP_READ", ctx.getUserDesc(),
                    APP_MEETING + "/" + meetingSco.getString(Sco.ACCOUNT_ID) + "/" + meetingSco.getString(Sco.ID) + " : " + TextUtil.mapToString(req.getMap()),
                    String.valueOf((System.currentTimeMillis() - start) / 1000),
                    new String[]{String.valueOf(templateSco.getDatabaseId()), meetingSco.getString(Sco.ID)},
                    ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));

            // Restarts the timer so the second log entry covers only the content rewrites and the
            // layout update.
            start = System.currentTimeMillis();
            // link the library content referenced by the template's pods
            // into the meeting, content and file share pods first:
            Map pods =  (Map) ((Map) data.get("pods")).get("pods");
            // Expects data.pods.pods to be a map; its non-map values are skipped, and pods of any
            // other type stay as the template had them.
            Iterator iter = pods.values().iterator();
            Object obj = null;
            Map pod = null;
            while (iter.hasNext()) {
                obj = iter.next();
                if (!(obj instanceof Map)) {
                    continue;
                }
                pod = (Map) obj;
                String podType = (String) pod.get("type");
                if (podType.equals("FtContent")) {
                    fixContentPod(ctx, meetingSco, pod);
                } else if (podType.equals("FtFileShare")) {
                    fixFileSharePod(ctx, meetingSco, pod);
                }
            }

            //  check room background:
            //
            if (data.containsKey("roomBG") && data.get("roomBG") instanceof Map) {
                fixRoomBg(ctx, meetingSco, data);
            }

            // check content manager:
            //
            if (data.containsKey("contentManagerData") && data.get("contentManagerData") instanceof Map) {
                fixContentManager(ctx, meetingSco, (Map) data.get("contentManagerData"));
            }


            // fix the layout:
            //
            ActionRequest requestApply = new ActionRequest(data, ctx);
            // The edited layout itself becomes the request map of meeting-layout-update, with the
            // meeting's ids and the caller's reset and option flags passed through when present.
            requestApply.set(Sco.ID, req.getId(Sco.ID));
            requestApply.set(Sco.ACCOUNT_ID, req.getId(Sco.ACCOUNT_ID));
            if (req.contains("getTemplateToResetLayout"))
                requestApply.set("getTemplateToResetLayout", req.getString("getTemplateToResetLayout"));
            if (req.contains("resetInvokerClient")) {
                requestApply.set("resetInvokerClient", req.getString("resetInvokerClient"));
            }
            if (req.contains("getTemplateOption"))
                requestApply.set("getTemplateOption", req.getString("getTemplateOption"));

            ActionResponse responseApply = new ActionResponse();

            // Runs only after pods, background and content manager were rewritten, since it takes
            // data as edited by them.
            ctx.dispatch("meeting-layout-update", requestApply, responseApply);

            Log.access.log("MEETING", "IA_MEETING_TMP_WRITTEN", ctx.getUserDesc(),
                    APP_MEETING + "/" + meetingSco.getString(Sco.ACCOUNT_ID) + "/" + meetingSco.getString(Sco.ID) + " : " + TextUtil.mapToString(req.getMap()),
                    String.valueOf((System.currentTimeMillis() - start) / 1000),
                    new String[]{String.valueOf(templateSco.getDatabaseId()), meetingSco.getString(Sco.ID)},
                    ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
        }

        // if the room has a background image, fix its url
        //
        private void fixRoomBg(Context ctx, Row meetingSco, Map data) throws Exception, StatusException.Invalid {
            // Needs both uploadedContent and currentBackground; without either, or without a
            // usable sco-id or url, the background stays as the template had it.
            Map bg = (Map) data.get("roomBG");
            if (bg.containsKey("uploadedContent") && bg.containsKey("currentBackground")) {
                Map uploadedContent = (Map) bg.get("uploadedContent");
                if (uploadedContent.containsKey("sco") && uploadedContent.get("sco") instanceof Map) {
                    Map sco = (Map) uploadedContent.get("sco");
                    if (!sco.containsKey("sco-id")) {
                        return;
                    }

                    // get the actual scoId:
                    //
                    Object obj = sco.get("sco-id");
                    String templateScoId = null;
                    // Numbers in the layout may arrive as Double, e.g. 12345.0, which becomes
                    // "12345"; strings are used as they are.
                    if (obj instanceof String) {
                        templateScoId = (String) obj;
                    } else if (obj instanceof Double) {
                        templateScoId = String.valueOf(((Double) obj).longValue());
                    } else if (obj != null) {
                        templateScoId = obj.toString();
                    }

                    if (templateScoId == null || templateScoId.trim().length() <= 0) {
                        return;
                    }

                    // a background image that is no longer available is not inherited
                    //
                    Row bgSco;
                    try {
                        // A background sco that cannot be fetched is logged and left out, with no
                        // change to the layout.
                        bgSco = ctx.fetch(new Sco().set(Sco.ID, templateScoId));
                    } catch (StatusException.NoData nd) {
                        logger.error("RTMPManager:fixRoomBg Background image for template is disabled and therefore cannot be inherited to a new meeting");
                        return;
                    }

                    // copy the content sco
                    // this will create a link
                    //
                    Sco meetingContent = null;
                    try {
                        // copyOrLink links the template's sco into the meeting; when the meeting
                        // already holds one with that name, the existing sco is found by folder
                        // and name instead.
                        meetingContent = ScoManager.copyOrLink(ctx, new Sco(ctx, bgSco), new Sco(ctx, meetingSco), true, false);
                    } catch (StatusException.Invalid.Duplicate e) {
                        logger.info("RTMPManager: duplicated background img sco (" + bgSco.getString(Sco.NAME) + ") for meeting " + meetingSco.getId(Sco.ID).getDatabaseId() + ".");
                        meetingContent = new Sco(MeetingDAL.getScoByFolderAndName(ctx, meetingSco.getId(Sco.ID), bgSco.getString(Sco.NAME)));
                    }

                    if (!uploadedContent.containsKey("url")) {
                        return;
                    }

                    String fileName = (String) uploadedContent.get("url");

                    // to get the file, we need to get rid of the url part
                    String baseUrl = (fileName.indexOf("/_a") == -1) ? fileName.substring(0, fileName.indexOf('/', 1) + 1) : fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
                    String theFile = fileName.substring(baseUrl.length());

                    Map theBG = (Map) bg.get("currentBackground");
                    // Only currentBackground's url moves to the meeting's copy; uploadedContent
                    // keeps the template's values.
                    theBG.put("url", meetingContent.getString(Sco.URL) + theFile);

                }
            }
        }

        // fix fileshare pod
        //
        private void fixFileSharePod(Context ctx, Row meetingSco, Map pod) throws Exception, StatusException.Invalid {
            // Expects contentData.links keyed by the template's content sco ids; each key that
            // resolves is replaced by the meeting copy's sco id.
            Map contentData = (Map) pod.get("contentData");
            Map fileShareLinkMap = (Map) contentData.get("links");
            Map newFileShareLinkMap = new HashMap();
            Iterator it = fileShareLinkMap.keySet().iterator();
            Object obj = null;
            while (it.hasNext()) {
                obj = it.next();
                fileShareLinkMap.get(obj);
                String contentScoId = null;
                if (obj instanceof String) {
                    contentScoId = (String) obj;
                } else if (obj instanceof Double) {
                    contentScoId = String.valueOf(((Double) obj).longValue());
                } else if (obj != null) {
                    contentScoId = obj.toString();
                }

                if (contentScoId == null || contentScoId.trim().length() == 0) {
                    continue;
                }

                // get the actual content
                //
                Row contentSco = null;
                try {
                    contentSco = ctx.fetch(new Sco().set(Sco.ID, contentScoId));
                } catch (StatusException.NoData nd) {
                    // A missing or disabled content sco drops its link, so the meeting inherits
                    // only files it can reach.
                    it.remove();
                    logger.error("fixFileSharePod: Content with sco-id={} is disabled and therefore cannot be inherited to a new meeting", contentScoId);
                    continue;
                }

                // copy the content sco
                // this will create a link
                //
                Sco meetingContent = null;
                try {
                    meetingContent = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, meetingSco), true, false);
                } catch (StatusException.Invalid.Duplicate e) {
                    logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + meetingSco.getId(Sco.ID).getDatabaseId() + ".");
                    meetingContent = new Sco(MeetingDAL.getScoByFolderAndName(ctx, meetingSco.getId(Sco.ID), contentSco.getString(Sco.NAME)));
                }

                // The details may be an empty map or null and are stored as they are.
                Map newEntry = getFileSharePodScoDetails(ctx, contentSco, meetingContent);

                // drop the template's link
                //
                it.remove();

                // key is the sco-id of the sco
                newFileShareLinkMap.put(meetingContent.getString("sco-id"), newEntry);
            }

            // update the contentData of fileshare pod
            //
            if (newFileShareLinkMap.size() > 0) {
                // New keys are gathered apart and added after the loop, since putting into the map
                // while its key-set iterator is live would break the iteration.
                fileShareLinkMap.putAll(newFileShareLinkMap);
            }
        }

        /**
         * Walks contentDb and moves each document descriptor onto the meeting's copy of its
         * content; the contentDb keys themselves stay unchanged.
         */
        private void fixContentManager(Context ctx, Row meetingSco, Map contentManagerData) throws Exception {
            if (!contentManagerData.containsKey("contentDb")) {
                return;
            }

            Map contentDb = (Map) contentManagerData.get("contentDb");
            Iterator it = contentDb.keySet().iterator();
            while (it.hasNext()) {
                Object removeScoIdObj = it.next();
                String removedContentID = null;
                if (removeScoIdObj instanceof String) {
                    removedContentID = (String) removeScoIdObj;
                } else if (removeScoIdObj instanceof Double) {
                    removedContentID = String.valueOf(((Double) removeScoIdObj).longValue());
                } else if (removeScoIdObj != null) {
                    removedContentID = removeScoIdObj.toString();
                }

                if (removedContentID == null || removedContentID.trim().length() == 0) {
                    continue;
                }

                Long id = null;
                try {
                    // The key must parse as a long; other keys are skipped and their entries left
                    // as they are.
                    id = Long.parseLong(removedContentID);
                } catch (Exception nfe) {
                }
                if (id == null) {     // error: id isn't a number.
                    continue;
                }

                // The lookup uses the original key object, not the normalized string.
                Map contentDescriptorMap = (Map) contentDb.get(removeScoIdObj);
                if (!contentDescriptorMap.containsKey("documentDescriptor")) {
                    continue;
                }

                Map docDescMap = (Map) contentDescriptorMap.get("documentDescriptor");
                Object scoIdObj = docDescMap.get("scoID");
                String scoID = null;
                if (scoIdObj instanceof String) {
                    scoID = (String) scoIdObj;
                } else if (scoIdObj instanceof Double) {
                    scoID = String.valueOf(((Double) scoIdObj).longValue());
                } else if (scoIdObj != null) {
                    scoID = scoIdObj.toString();
                }

                if (scoID == null || scoID.trim().length() == 0) {
                    continue;
                }

                // negative ids refer to default content, resolved to the account's copy
                Long sourceScoValue = Long.parseLong(scoID);
                // scoID is parsed without a catch, so a non-numeric value ends the action with an
                // exception.
                if (sourceScoValue < 0) {

                    // Wraps the raw negative value in an Id, which the DAL lookup needs.
                    Id sourceSco = new Id() {
                        private final long value = sourceScoValue;
                        public long getDatabaseId() {
                            return value;
                        }
                    };

                    Id acc = meetingSco.getId(Sco.ACCOUNT_ID);

                    Row clonedSourceSco = null;
                    try {
                        // Default content the account has no clone of is skipped, leaving its
                        // descriptor untouched.
                        clonedSourceSco = ScoDAL.getScoByScourceSco(ctx, sourceSco, acc);
                    } catch (StatusException.NoData e) {
                        logger.info("RTMPManager : content does not exist  for sourceSco : " + scoID);
                        continue;
                    }
                    scoID = clonedSourceSco.getString(Sco.ID);
                }

                Row contentSco = null;
                try {
                    contentSco = ctx.fetch(new Sco().set(Sco.ID, scoID));
                } catch (StatusException.NoData nd) {
                    logger.error("fixContentManager: Content with sco-id={} is disabled and therefore cannot be inherited to a new meeting", scoID);
                    continue;
                }

                // copy the content sco
                // this will create a link
                //
                Sco meetingContent = null;
                try {
                    meetingContent = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, meetingSco), true, false);
                } catch (StatusException.Invalid.Duplicate e) {
                    logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + meetingSco.getId(Sco.ID).getDatabaseId() + ".");
                    meetingContent = new Sco(MeetingDAL.getScoByFolderAndName(ctx, meetingSco.getId(Sco.ID), contentSco.getString(Sco.NAME)));
                }

                // Only for default content: the descriptor takes the meeting copy's sco id, and
                // each asset of type 0 sets scoPath to its physical path; for MP4 content the sco
                // name is appended and theUrl becomes "mp4:" plus that path.
                if (sourceScoValue < 0) {
                    String newScoID = meetingContent.getString(Sco.ID);
                    docDescMap.put("scoID", newScoID);

                    Rows assets = ScoDAL.getScoAssets(ctx, meetingContent.getId(Sco.ID), false, null);

                    logger.info("RTMPManager : setting id in docDesc for scoID : " + scoID + " clonedScoID: " + newScoID);
                    for (Iterator i = assets.iterator(); i.hasNext(); ) {
                        Row row = (Row) i.next();

                        ScoAsset asset = new ScoAsset(row);
                        long assetType = asset.getLong(ScoAsset.TYPE);
                        if (assetType == 0L) {

                            String physicalpath = asset.getString(Asset.PHYSICAL_PATH);

                            if (meetingContent.getString(Sco.ICON).equals(Sco.ICON_MP4)) {
                                physicalpath = physicalpath + meetingContent.getString(Sco.NAME);
                                docDescMap.put("theUrl", "mp4:" + physicalpath);
                            }

                            logger.info("RTMPManager : setting path in docDesc  : " + physicalpath);
                            docDescMap.put("scoPath", physicalpath);
                        }
                    }
                    logger.info("RTMPManager : scoID from doc: " + docDescMap.get("scoID") + "and path : " + docDescMap.get("scoPath"));
                }

                // point the document at the meeting's copy of the content
                //
                String theType = (String) docDescMap.get("theType");

                // PDF2SWF content, judged by the content sco's icon, only gets contentOutputPath
                // under the meeting copy's URL and keeps its theUrl.
                if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
                    docDescMap.put("contentOutputPath", ScoManager.getAccountEncodedScoURL(meetingContent.getString(Sco.URL), meetingSco.getId(Sco.ACCOUNT_ID)) + "default/");
                    continue;
                }

                // Media types, judged by the descriptor's theType, keep their theUrl; an MP4 from
                // default content already got its URL above.
                if (Sco.ICON_FLV.equals(theType) || Sco.ICON_MP3.equals(theType) || Sco.ICON_F4V.equals(theType) || Sco.ICON_MP4.equals(theType)) {
                    continue;
                }

                String theUrl = (String) docDescMap.get("theUrl");
                // to get the file, we need to get rid of the url part
                String baseUrl = (theUrl.indexOf("/_a") == -1) ? theUrl.substring(0, theUrl.indexOf('/', 1) + 1) : theUrl.substring(0, theUrl.indexOf('/', theUrl.indexOf('/', 1) + 1) + 1);
                String theFile = theUrl.substring(baseUrl.length());

                // For example, theUrl "/_a7/abc/page.swf" for a copy in account 9 with URL "/xyz/"
                // becomes "/_a9/xyz/page.swf".
                docDescMap.put("theUrl", "/_a" + meetingContent.getString(Sco.ACCOUNT_ID) + meetingContent.getString(Sco.URL) + theFile);
            }
        }

        /**
         * Links the content pod's sco into the meeting and moves its output path or fileName onto
         * the meeting's copy.
         */
        private void fixContentPod(Context ctx, Row meetingSco, Map pod) throws Exception, StatusException.Invalid {
            Map contentData = (Map) pod.get("contentData");

            Object obj = contentData.get("sco");
            String contentScoId = null;
            if (obj instanceof String) {
                contentScoId = (String) obj;
            } else if (obj instanceof Double) {
                contentScoId = String.valueOf(((Double) obj).longValue());
            } else if (obj != null) {
                contentScoId = obj.toString();
            }

            // A pod with no sco is left unchanged; a sco that cannot be fetched is not caught, so
            // its NoData ends meeting-initialize.
            if (contentScoId == null || contentScoId.trim().length() == 0) {
                return;
            }

            // get the actual content
            //
            Row contentSco = ctx.fetch(new Sco().set(Sco.ID, contentScoId));

            // copy the content sco
            // this will create a link
            //
            Sco meetingContent = null;
            try {
                // A duplicate name in the meeting makes the existing sco of that name the target
                // instead of a new link.
                meetingContent = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco), new Sco(ctx, meetingSco), true, false);
            } catch (StatusException.Invalid.Duplicate e) {
                logger.info("RTMPManager: duplicated content sco (" + contentSco.getString(Sco.NAME) + ") for meeting " + meetingSco.getId(Sco.ID).getDatabaseId() + ".");
                meetingContent = new Sco(MeetingDAL.getScoByFolderAndName(ctx, meetingSco.getId(Sco.ID), contentSco.getString(Sco.NAME)));
            }

            // point the pod at the meeting's copy of the content
            //
            String theType = (String) contentData.get("type");

            // PDF2SWF content gets content-output-path; flv pods keep their fileName; any other
            // type has fileName rewritten the same way as theUrl in the content manager.
            if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
                contentData.put("content-output-path", ScoManager.getAccountEncodedScoURL(meetingContent.getString(Sco.URL), meetingSco.getId(Sco.ACCOUNT_ID)) + "default/");
            } else if (!"flv".equals(theType)) {
                String theFileName = (String) contentData.get("fileName");
                // to get the file, we need to get rid of the url part
                String baseUrl = (theFileName.indexOf("/_a") == -1) ? theFileName.substring(0, theFileName.indexOf('/', 1) + 1) : theFileName.substring(0, theFileName.indexOf('/', theFileName.indexOf('/', 1) + 1) + 1);
                String theFile = theFileName.substring(baseUrl.length());

                contentData.put("fileName", "/_a" + meetingContent.getString(Sco.ACCOUNT_ID) + meetingContent.getString(Sco.URL) + theFile);
            }

        }

    }


    /**
     * Sends an event's name, URL and tracking signature to a meeting through
     * meeting-event-details-update.
     */
    private static class SendEventDetailsToMeeting extends ActionHandler {

        @Override
        public String getName() {
            return "send-event-details-to-meeting";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "MEETING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            logger.info("###### SendEventDetailsToMeeting : eventScoId=" + req.getId("eventScoId").getDatabaseId() + " meetingScoId=" + req.getId("meetingScoId").getDatabaseId());

            // View permission is checked on the event sco; the meeting sco is only named as the
            // dispatch target.
            ctx.checkPermissions(Context.Perm.VIEW, req.getId("eventScoId"));

            Row eventScoInfo = ctx.fetch(new Sco(req.getId("eventScoId")));

            Map eventDetailsMap = new HashMap();
            // isEvent is always true here; eventScoId is the numeric database id, not the Id
            // object.
            eventDetailsMap.put("isEvent", true);
            eventDetailsMap.put("eventScoId", eventScoInfo.getId(Sco.ID).getDatabaseId());
            eventDetailsMap.put("eventName", eventScoInfo.getString(Sco.NAME));
            eventDetailsMap.put("eventUrl", eventScoInfo.getString(Sco.URL));

            String scTrackingScoNameSignature = OmnitureManager.getSCReportsTrackingSignature(ctx, eventScoInfo.getId(Sco.ID));
            eventDetailsMap.put("scTrackingScoNameSignature", scTrackingScoNameSignature);

            // The event map becomes the request map, with the meeting's sco id set on it; this
            // handler writes nothing to resp.
            ActionRequest sendEventDetailsReq = new ActionRequest(eventDetailsMap, ctx);
            sendEventDetailsReq.set(Sco.ID, req.getId("meetingScoId"));

            ActionResponse sendEventDetailsResp = new ActionResponse();
            ctx.dispatch("meeting-event-details-update", sendEventDetailsReq, sendEventDetailsResp);

        }

    }

    /**
     * The meeting server registers a user entering the running room by the ticket of the user's
     * room entry (RTMPHandler runs it under the host ticket). The user is counted against the
     * room's and the account's licence in the user's own context; a refusal (no-quota) goes back
     * to the meeting server as the status. The ticket's transcript then becomes active ('I'),
     * which is what the session end counts to give the live-user quota back; should that fail,
     * the live-user amount just charged is taken back.
     */
    private static class MeetingRegister extends ActionHandler {

        @Override
        public String getName() {
            return "meeting-register";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "MEETING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String ticket = req.getString(Transcript.TICKET);
            // Reconnect is true only when the flag is present and true.
            boolean reconnect = req.contains("reconnect") && req.getBoolean("reconnect");
            // The ticket must match a transcript; its sco gives the room and the account charged.
            Row transcript = ScoDAL.getTranscriptByTicket(ctx, ticket);
            Row sco = ctx.fetch(new Sco(transcript.getId(Transcript.SCO_ID)));
            Id scoId = sco.getId(Sco.ID);

            // Stays null when the room has no public-principal ACL entry; either way it goes to
            // addLiveUser.
            String publicAccess = null;
            try {
                AclEntry publicEntry = new AclEntry();
                publicEntry.set(AclEntry.ID, scoId);
                publicEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
                publicAccess = ctx.fetch(publicEntry).getString(AclEntry.PERMISSION);
            } catch (StatusException.NoData e) {
                // no public access entry: the room is not public
            }

            // The user context is built from the ticket and the room id and is closed in finally
            // whatever happens.
            Context userCtx = new Context(getName(), null, ticket, ConfigProperty.hostName, "", "", sco.getString(Sco.ID), null, true, reconnect);
            try {
                // A refusal here throws before the transcript is touched, so only the update below
                // is paired with a revert of the returned amount.
                long committed = QuotaManager.addLiveUser(userCtx, sco.getId(Sco.ACCOUNT_ID), scoId, 1, publicAccess, sco.getString(Sco.ICON));
                try {
                    MeetingDAL.updateTranscriptInfo(ctx, transcript.getId(Transcript.ID), 0, transcript.getString(Transcript.PERMISSION),
                            0, 0, ticket.contains("c-"), reconnect, false);
                } catch (Exception e) {
                    // The failure is rethrown after the revert so the meeting server still sees
                    // it.
                    QuotaManager.revertLiveUserQuota(scoId, committed);
                    throw e;
                }
            } finally {
                userCtx.close();
            }
        }
    }

}

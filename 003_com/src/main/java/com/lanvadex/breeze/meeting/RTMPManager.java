/*
 * Builds a meeting room's layout from a template and works out the RTMP application instance paths
 * for meetings and FLV playback. The meeting-initialize handler walks the room's source-sco chain
 * to the first initialized template, or falls back to a default template. It loads that template's
 * serialized layout through the meeting-layout action and keeps it in a static, time-limited cache
 * shared by all requests. Each read returns a copy of the nested HashMaps. It then copies or links
 * each referenced content sco into the new room, repoints pods, background and content manager at
 * the copies, and saves through meeting-layout-update.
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
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers and two nested action handlers; the template cache and its lifespan
 * are class-wide, so every request on this server shares them.
 */
public class RTMPManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(RTMPManager.class);
    /**
     * Negative sco ids name the built-in templates; meeting-initialize tries the modern one first
     * and falls back to the older one when the modern lookup raises NoData.
     */
    public static final String DEFAULT_MEETING_TEMPLATE_SCO_ID = "-8888";
	public static final String DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID = "-8889";

	/**
	 * First segment of every meeting instance path built by getMeetingInstance and of the
	 * access-log resource strings.
	 */
	private static final String APP_MEETING = "meetingas3app";

	/**
	 * Accepted values of the request's getTemplateOption; they are matched ignoring case, and any
	 * other value behaves like getMeetingOrDefaultTemplate.
	 */
	public static final String GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE = "getMeetingOrDefaultTemplate";
	public static final String GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE = "getOnlyMeetingTemplate";
	public static final String GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE = "getOnlyDefaultTemplate";

    /**
     * Lifetime of a cached template in milliseconds, because getTemplateData compares it with
     * differences of Date.getTime(); 300000 means five minutes. A configured value that
     * Integer.parseInt rejects fails initialization of this class.
     */
    private static final int CACHED_TEMPLATE_LIFESPAN = ConfigProperty.getPropertyMap()
            .containsKey("CACHED_TEMPLATE_LIFESPAN")
        ? Integer.parseInt((String) ConfigProperty.getPropertyMap().get("CACHED_TEMPLATE_LIFESPAN"))
        : 300000;
    /**
     * Keyed by the template sco's database id as a decimal string; compound steps (purge then
     * read, put then copy) also lock on this map so they run as one unit.
     */
    private static Map<String, MeetingTemplate> m_templateCache =
        Collections.synchronizedMap(new HashMap<String, MeetingTemplate>());

    static {
        // The instances are not stored anywhere, so any effect of these lines comes from the
        // handlers' construction when this class is initialized.
        new MeetingInitialize();
        new SendEventDetailsToMeeting();
    }

    /**
     * Cache entry pairing a decoded layout with the request date it was stored under; that date,
     * not wall-clock time, drives expiry.
     */
    private static class MeetingTemplate {
        private Map m_data;
        private Date m_dateCreated;

        private MeetingTemplate(Map data, Date dateCreated) {
            m_data = data;
            m_dateCreated = dateCreated;
        }
    }

    // The contents of the map are usually stored and reused. So make a deep copy.
    private static Map deepCopy(Map map) {
        // copy the map
        Map copiedMap = new HashMap();
        // Only values that are HashMap instances (subclasses included) are copied recursively;
        // lists and every other value are put by reference, so they stay shared with the map being
        // copied.
        Iterator keyIter = map.keySet().iterator();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            Object obj = map.get(key);
            if (obj instanceof HashMap) {
                // A LinkedHashMap also passes this test, but it is rebuilt as a plain HashMap, so
                // its key order is not carried into the copy.
                copiedMap.put(key, deepCopy((HashMap) obj));
            } else {
                copiedMap.put(key, obj);
            }

        }
        return copiedMap;
    }

    /**
     * Returns a copy of the cached layout for id, or null when it is absent or has just expired;
     * the caller then loads and caches it again.
     */
    private static Map getTemplateData(String id, Date date) {
        synchronized (m_templateCache) {
            // clear those expired items.
            Iterator<String> keyIter = m_templateCache.keySet().iterator();

            while (keyIter.hasNext()) {
                String key = keyIter.next();
                MeetingTemplate template = m_templateCache.get(key);
                // Expired means strictly older than the lifespan: with 300000, an entry created at
                // t is kept at t+300000 and removed at t+300001. Every call purges all expired
                // entries, not only the one asked for.
                if ((date.getTime() - template.m_dateCreated.getTime()) > CACHED_TEMPLATE_LIFESPAN) {
                    // Removing through the key-set iterator is what allows deleting entries while
                    // looping over the map.
                    keyIter.remove(); // remove expired items
                    logger.info("RTMPManager: cached template "+key+" has expired.");
                }
            }

            MeetingTemplate template = m_templateCache.get(id);
            if (template == null) {
                return null;
            }

            // The copy lets the caller patch pods and content without changing the layout that
            // later rooms will read.
            return deepCopy(template.m_data);
        }
    }

    /**
     * True only when the sco's id is still in the template cache and the meeting instance built
     * from its account and id reports running on this host; entry age is not checked here, and any
     * exception yields false.
     */
    public static boolean isTemplateActive(Context ctx, Row sco) {
        boolean isActive = false;
        String id = null;
        try {
            id = sco.getString(Sco.ID);
            MeetingTemplate template = m_templateCache.get(id);
            if (template != null) {
                logger.info("sco "+id+" is a previously cached template, check whether it is active on this host");
                // the sco is still being cached, check if the template is still live
                String instanceName = getMeetingInstance(sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID));
                if (RTMPHandler.isRunningOnHost(instanceName)) {
                    isActive = true;
                }
            }
        } catch (Exception ex) {
            logger.info("unable to determine if "+id+" is an active template");
        }
        return isActive;
    }

    /**
     * Stores the original map and returns a copy of it, so the entry in the cache is never the
     * object the caller goes on to patch.
     */
    private static Map cacheTemplateData(String id, Map data, Date date) {
        synchronized (m_templateCache) {
            m_templateCache.put(id, new MeetingTemplate(data, date));
            logger.info("RTMPManager: caching template " + id + ".");
            return deepCopy(data);
        }
    }

    /**
     * For account database id 7 and sco database id 42 this returns "meetingas3app/7/42";
     * isTemplateActive builds the same string to ask RTMPHandler whether the room runs on this
     * host.
     */
    public static String getMeetingInstance(Id account, Id sco) throws Exception {
        return APP_MEETING + "/" + account.getDatabaseId() + "/" + sco.getDatabaseId();
    }

    /**
     * The FLV application depends on whether an archive sco has a non-empty connect-version ACL
     * field; the folder depends on the sco version.
     */
    public static String getFlvPlayerInstance(Context ctx, Id account, Id sco) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(sco));
        String connectVersion = "";
        // Only archive scos look the field up; for all others, and when the field row is missing
        // (NoData), connectVersion stays empty and the older application is chosen.
        if (scoInfo.contains(Sco.ICON) && Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON))) {
            try {
                AclField connectVersionField = new AclField();
                connectVersionField.set(AclField.ID, scoInfo.getId(Sco.ID));
                connectVersionField.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
                Row connectVersionFieldInfo = ctx.fetch(connectVersionField);
                connectVersion = connectVersionFieldInfo.getString(AclField.VALUE);
            } catch (StatusException.NoData nd) {

            }
        }
        String appName = "flvplayeras3app";
        if (connectVersion == null || "".equals(connectVersion)) {
            appName = "flvplayerapp";
        }
        String folderName = "output";
        // Version 3 with a connect version gives "flvplayeras3app/7/42-3/output"; version 0
        // without one gives "flvplayerapp/7/42-0/input".
        folderName = (scoInfo.getLong(Sco.VERSION) > 0 ? "output" : "input");
        return appName + "/" + account.getDatabaseId() + "/" + sco.getDatabaseId() + '-'
            + scoInfo.getLong(Sco.VERSION) + '/' + folderName;
    }

    /**
     * Builds download details for a content sco that was copied into a room. It returns an empty
     * map when there is no output asset id or no usable file entry, and null when the root source
     * sco can't be fetched. Otherwise the map has scoId, downloadUrl, name and size, plus
     * encodedName for resource pods.
     */
    private static Map getFileSharePodScoDetails(Context ctx, Row contentSco, Row clonedSco,
        boolean isResourcePod) throws Exception {
        /**
         * Fetch asset id and then fetch the asset.
         */
        Row output = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID),
            ScoAsset.TYPE_OUTPUT);
        // A NoData from the output-asset lookup above is not caught, so it reaches the pod patcher
        // and the whole meeting-initialize call.
        Id targetAssetId = output.getId(ScoAsset.ASSET_ID);
        Map hash = new HashMap();
        if (targetAssetId != null) {
            Row assetInfo = ctx.fetch(new Asset(targetAssetId));
            long fileCount = assetInfo.getLong(Asset.FILE_COUNT);
            // if the output asset holds files, use the source asset instead
            if (fileCount > 0) {
                try {
                    Row source = ScoManager.getAsset(ctx, contentSco.getId(Sco.SOURCE_ID),
                        ScoAsset.TYPE_SOURCE);
                    targetAssetId = source.getId(ScoAsset.ASSET_ID);
                } catch (StatusException.NoData nd) {
                }
            }
            /**
             * Fetch asset entries for the target asset.
             */
            if (targetAssetId != null) {
                // Re-fetched because targetAssetId may now be the source asset, and the size
                // reported below must come from the same asset as the entries.
                assetInfo = ctx.fetch(new Asset(targetAssetId));
                Rows aEntries = ctx.fetchRows(new AssetEntry(targetAssetId));
                /**
                 * Set the download url for the first entry that is not a relative path.
                 */
                String url = null;
                Iterator<Row> iterator = aEntries.iterator();
                Row entry = null;

				// Make sure that the file is not a relative path file.
				String filename = null;
				// Stops at the first entry whose path-encoded name does not start with "/"; if
				// every entry does, filename stays null and the map is returned empty.
				while (iterator.hasNext() && filename == null) {
					entry = (Row) iterator.next();
					String f = (String) entry.getString(AssetEntry.FILENAME);
					f = DataManager.pathEncodePublic(f);
					if (!f.startsWith("/")) {
						filename = f;
					}
				}
				if (filename != null) {
					url = ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL),
							clonedSco.getId(Sco.ACCOUNT_ID)) + ScoAsset.TYPE_OUTPUT + "/" + filename;
					// With an encoded sco URL P and filename "docs/report.pdf", url is P +
					// TYPE_OUTPUT + "/docs/report.pdf", name is "report.pdf", and download-url
					// keeps everything up to and including the last slash.
					String name = url.substring(url.lastIndexOf('/')+1);
					url = url.substring(0, url.length()-name.length());
					url = "/system/download?download-url="+url+"&name="+name;
					// scoId points at the room's copy, so the client addresses the cloned sco even
					// though the name comes from the original.
					hash.put("scoId", clonedSco.getString(Sco.ID));
					hash.put("downloadUrl", url);
					// walk up to the original source sco to get its display name
					do {
						// Each pass replaces contentSco with the sco named by its SOURCE_ID, so
						// the loop ends on the first sco in the chain that has no source.
						contentSco =
								new Sco(ctx, ScoDAL.getScoInfo(ctx, contentSco.getId(Sco.SOURCE_ID)));
					} while (contentSco.getId(Sco.SOURCE_ID) != null);
					try {
						Row contentSource = ctx.fetch(new Sco(contentSco.getId(Sco.ID)));
						String sourceName = contentSource.getString(Sco.NAME);

						hash.put("name", sourceName);

						// Size is the BYTE_COUNT string of the asset whose entries produced the
						// URL.
						hash.put("size", assetInfo.getString(Asset.BYTE_COUNT));

						if (isResourcePod) {
							// Some fields are not needed for file shares pods:
							String sourceNameEncoded =
									URLEncoder.encode(filename, "utf-8").replaceAll("\\+", "%20");
							hash.put("encodedName", sourceNameEncoded);
						}
					} catch (StatusException.NoData nd) {
						// A null result makes fixResourcePod drop the resource; fixFileSharePod
						// stores it as the link's value.
						hash = null;
					}
				}
			}
		}
        return hash;
    }

    /**
     * Handles meeting-initialize: fills a room's layout from its template and makes the room's own
     * copies of the template's content.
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

        /**
         * Order matters: resolve template, read or load layout, patch pods, background and content
         * manager on the copy, then dispatch the update. Each patcher may create scos before the
         * layout is saved.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            long startTime = System.currentTimeMillis();
            // Permission is checked on the room sco named in the request before any template or
            // content is read.
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));

            /**
             * Find the template to take the layout from: follow the source sco chain up to the
             * first initialized template, or fall back to the default meeting templates.
             */
            Row currentScoInfo = scoInfo;
            Id sourceScoId = null;
	        // Defaults to trying the source chain first, then the built-in templates.
	        String getTemplateOption = GET_TEMPLATE_OPTION_MEETING_OR_DEFAULT_TEMPLATE;
			if (req.contains("getTemplateOption")) {
				String templateOption = req.getString("getTemplateOption");
				if (GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE.equalsIgnoreCase(templateOption)) {
					getTemplateOption = GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE;
				} else if (GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE.equalsIgnoreCase(templateOption)) {
					getTemplateOption = GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE;
				}
			}
			// getOnlyDefaultTemplate skips the chain entirely, so sourceScoId stays null and the
			// default branch below runs.
			if (!getTemplateOption.equals(GET_TEMPLATE_OPTION_ONLY_DEFAULT_TEMPLATE)) {
                int i = 0;
                // Walks upward one SOURCE_ID at a time; a room with no source leaves sourceScoId
                // null.
                while (!currentScoInfo.isNull(Sco.SOURCE_ID)) {
                    currentScoInfo = ctx.fetch(new Sco(currentScoInfo.getId(Sco.SOURCE_ID)));
                    i++;
	                boolean isInitialized;
                    Row hosts = CommServerDAL.getHostIds(ctx, currentScoInfo.getId(Sco.ID));

                    // try to determine whether the meeting room with template has been initialized
                    // either the host scoid exists or the version of the template is greater than 0
                    isInitialized =
                        (currentScoInfo.getLong(Sco.VERSION) > 0 || !hosts.isNull("primary-host-id"));

                    // if a meeting template with version=0 has hostid, determine whether the room is actually
                    // active.
                    if ((currentScoInfo.getLong(Sco.VERSION) == 0) && !hosts.isNull("primary-host-id")) {
                        isInitialized = MeetingManager.meetingRunningStatus(ctx,
                            hosts, currentScoInfo.getId(Sco.ID),
                            currentScoInfo.getId(Sco.ACCOUNT_ID));
                        logger.info("Meeting with new template with version 0 and template scoid = "
                            + currentScoInfo.getId(Sco.ID).getDatabaseId() + " and status = "
                            + isInitialized);
                    }

                    // Stops the walk on the fiftieth fetched ancestor, before that ancestor's
                    // initialized state is tested, so a source cycle can't loop forever.
                    if (i == 50) {
                        throw new StatusException.InternalError(new Exception("Infinite loop, circular source sco relationship!"));
                    }
                    if (isInitialized) {
                        sourceScoId = currentScoInfo.getId(Sco.ID);
                        break;
                    }
                }
            }

            // Reached when the walk found no initialized ancestor or was skipped.
            if (sourceScoId == null) {
	            // getOnlyMeetingTemplate never falls back; the caller gets NoData instead of
	            // default layout data.
	            if (getTemplateOption.equals(GET_TEMPLATE_OPTION_ONLY_MEETING_TEMPLATE)) {
	                logger.info("RTMPManager: room "+scoInfo.getString(Sco.ID)+" does not have template data!");
	                throw new StatusException.NoData();
	            }
				try {
					// The lambda supplies the Id's database id, so the modern default is tried
					// first; NoData from the source-sco lookup or the fetch selects the older
					// default.
					sourceScoId = () -> Long.parseLong(DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID);
					ScoDAL.getScoByScourceSco(ctx, sourceScoId, ctx.getAccount());
					logger.info("RTMPManager: room "+scoInfo.getString(Sco.ID)+ " fetching data from new default template:" + DEFAULT_MODERN_MEETING_TEMPLATE_SCO_ID);
					currentScoInfo = ctx.fetch(new Sco(sourceScoId));
				} catch (StatusException.NoData e) {
					logger.info("RTMPManager: room "+scoInfo.getString(Sco.ID)+ " fetching data from default template:" + DEFAULT_MEETING_TEMPLATE_SCO_ID);
					sourceScoId = () -> Long.parseLong(DEFAULT_MEETING_TEMPLATE_SCO_ID);
					currentScoInfo = ctx.fetch(new Sco(sourceScoId));
				}
            }

            // The cache key is the template's database id as a string, the same key
            // cacheTemplateData uses, so rooms sharing a template share one entry.
            Map layout = getTemplateData(String.valueOf(sourceScoId.getDatabaseId()), ctx.getDate());
            if (layout == null) {
                // On a cache miss the layout is read by dispatching meeting-layout for the
                // template sco.
                ActionRequest layoutReq = new ActionRequest(new HashMap(), ctx);
                layoutReq.set(Sco.ID, sourceScoId);
                ActionResponse layoutResp = new ActionResponse();
                ctx.dispatch("meeting-layout", layoutReq, layoutResp);

                // decode room layout
                byte[] layoutBytes =
                    TextUtil.base64decode(((Row) layoutResp.getResponse("room-layout"))
                        .getString("room-layout"));

                ByteArrayInputStream bStream = new ByteArrayInputStream(layoutBytes);
                ObjectInputStream iStream = new ObjectInputStream(bStream);
                // The decoded map goes into the cache and only its copy is patched below.
                layout = cacheTemplateData(String.valueOf(sourceScoId.getDatabaseId()),
                    (HashMap) iStream.readObject(), ctx.getDate());
            }

            if (layout == null) {
                throw new StatusException.NoData();
            }

            // Elapsed time is logged in whole seconds by integer division, so 1999 ms logs "1".
            Log.access.log("MEETING", "IA_MEETING_TMP_READ", ctx.getUserDesc(),
                APP_MEETING + "/" + scoInfo.getString(Sco.ACCOUNT_ID) + "/" + scoInfo.getString(Sco.ID)
                    + " : " + TextUtil.mapToString(req.getMap()),
                String.valueOf((System.currentTimeMillis() - startTime) / 1000),
                new String[] {String.valueOf(sourceScoId.getDatabaseId()), scoInfo.getString(Sco.ID)},
                ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));

            // Restarted so the second log entry times only patching and saving.
            startTime = System.currentTimeMillis();
            // patch the template's pods, make a copy of the content and point the new room to that content
            Map pods = (Map) ((Map) layout.get("pods")).get("pods");

            // Pods are read from layout.pods.pods; values that are not maps are skipped, and only
            // FtContent, FtFileShare and FtResource pods are patched.
            Iterator iter = pods.values().iterator();
            while (iter.hasNext()) {
                Object obj = (Object) iter.next();
                if (!(obj instanceof Map)) {
                    // ignore pod data that is not a map
                    continue;
                }
                Map pod = (Map) obj;
                String podType = (String) pod.get("type");

                if (podType.equals("FtContent")) {
                    fixContentPod(ctx, scoInfo, pod);
                } else if (podType.equals("FtFileShare")) {
                    fixFileSharePod(ctx, scoInfo, pod);
                } else if (podType.equals("FtResource")) {
                    fixResourcePod(ctx, scoInfo, pod);
                }
            }

            // Patch room background
            if (layout.containsKey("roomBG") && (layout.get("roomBG") instanceof Map)) {
                fixRoomBg(ctx, scoInfo, layout);
            }

            if (layout.containsKey("contentManagerData") && (layout.get("contentManagerData") instanceof Map)) {
                fixContentManager(ctx, scoInfo, (Map) layout.get("contentManagerData"));
            }

            // The patched layout becomes the request map, with the room's id and account set, so
            // the update writes to the new room, not the template.
            ActionRequest layoutSetReq = new ActionRequest(layout, ctx);
            layoutSetReq.set(Sco.ID, req.getId(Sco.ID));
            layoutSetReq.set(Sco.ACCOUNT_ID, req.getId(Sco.ACCOUNT_ID));
            // These optional flags pass through unchanged for meeting-layout-update to use.
            if (req.contains("getTemplateToResetLayout")) {
                layoutSetReq.set("getTemplateToResetLayout",
                    req.getString("getTemplateToResetLayout"));
            }

            if (req.contains("resetInvokerClient")) {
                layoutSetReq.set("resetInvokerClient", req.getString("resetInvokerClient"));
            }

			if (req.contains("getTemplateOption")) {
				layoutSetReq.set("getTemplateOption", req.getString("getTemplateOption"));
			}

            ActionResponse layoutSetResp = new ActionResponse();
            ctx.dispatch("meeting-layout-update", layoutSetReq, layoutSetResp);

            Log.access.log("MEETING", "IA_MEETING_TMP_WRITTEN", ctx.getUserDesc(),
                APP_MEETING + "/" + scoInfo.getString(Sco.ACCOUNT_ID) + "/" + scoInfo.getString(Sco.ID)
                    + " : " + TextUtil.mapToString(req.getMap()),
                String.valueOf((System.currentTimeMillis() - startTime) / 1000),
                new String[] {String.valueOf(sourceScoId.getDatabaseId()), scoInfo.getString(Sco.ID)},
                ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
        }

        /**
         * Copies the uploaded background sco into the room and repoints currentBackground at the
         * copy; it returns without change when a required key or a usable sco-id is missing.
         */
        private void fixRoomBg(Context ctx, Row scoInfo, Map layout) throws Exception, StatusException.Invalid {
            Map roomBg = (Map) layout.get("roomBG");
            if (roomBg.containsKey("uploadedContent") && roomBg.containsKey("currentBackground")) {
                Map uploadedBg = (Map) roomBg.get("uploadedContent");
                if (uploadedBg.containsKey("sco") && uploadedBg.get("sco") instanceof Map) {
                    Map bgSco = (Map) uploadedBg.get("sco");

                    if (!bgSco.containsKey("sco-id")) {
                        return;
                    }

                    Object scoIdObj = bgSco.get("sco-id");
                    String scoId = null;
                    // Ids arrive as String, Double or some other object; a Double such as 1234.0
                    // becomes "1234".
                    if (scoIdObj instanceof String) {
                        scoId = (String) scoIdObj;
                    } else if (scoIdObj instanceof Double) {
                        scoId = String.valueOf(((Double) scoIdObj).longValue());
                    } else if (scoIdObj != null) {
                        scoId = scoIdObj.toString();
                    }

                    if (scoId == null || scoId.trim().length() == 0) {
                        return;
                    }

                    Row backgroundImg;
                    try {
                        backgroundImg = ctx.fetch(new Sco().set(Sco.ID, scoId));
                    } catch (StatusException.NoData nd) {
                        // A background sco that can't be fetched is left as is in the layout; the
                        // method returns without copying.
                        logger.error("RTMPManager:fixRoomBg Background image for template is disabled and therefore cannot be inherited to a new meeting");
                        return;
                    }
                    Sco clonedSco;
                    try {
                        // copyOrLink's last two flags are fixed for every content type in this
                        // class.
                        clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, backgroundImg),
                            new Sco(ctx, scoInfo), true, false);
                    } catch (StatusException.Invalid.Duplicate dup) {
                        logger.info("RTMPManager: duplicated background img sco ("
                            + backgroundImg.getString(Sco.NAME) + ") for meeting "
                            + scoInfo.getId(Sco.ID).getDatabaseId() + ".");
                        clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx,
                            scoInfo.getId(Sco.ID), backgroundImg.getString(Sco.NAME)));
                    }

                    // The copy is made before url is checked, so a missing url still leaves the
                    // sco in the room.
                    if (!uploadedBg.containsKey("url")) {
                        return;
                    }
                    String fileName = (String) uploadedBg.get("url");
                    String scoUrl;
                    // "/123/bg.jpg" gives scoUrl "/123/" and scoFile "bg.jpg"; "/_a7/123/bg.jpg"
                    // gives scoUrl "/_a7/123/" and the same scoFile.
                    if (fileName.indexOf("/_a") == -1) {
                        scoUrl = fileName.substring(0, (fileName.indexOf('/', 1) + 1));
                    } else {
                        // the url carries an account prefix, so skip one more path segment
                        scoUrl = fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
                    }
                    String scoFile = fileName.substring(scoUrl.length());
                    Map currentBg = (Map) roomBg.get("currentBackground");
                    // Unlike the content pod and content manager rewrites, no "/_a" account prefix
                    // is added here; only the cloned sco URL plus the file name is used.
                    currentBg.put("url", clonedSco.getString(Sco.URL) + scoFile);
                }
            }
        }

        /**
         * Rewrites a file share pod's links map, whose keys are sco ids, so each key becomes the
         * id of the room's copy with its download details as value.
         */
        private void fixFileSharePod(Context ctx, Row scoInfo, Map pod) throws Exception,
            StatusException.Invalid {
            Map contentData = (Map) pod.get("contentData");
            Map newLinks = new HashMap();
            Map links = (Map) contentData.get("links");
            // Entries are removed through this iterator; the replacements go into newLinks and are
            // merged only after the loop, so the loop never sees its own new keys.
            Iterator allLinks = links.keySet().iterator();

            while (allLinks.hasNext()) {
                Object scoIdObj = (Object) allLinks.next();
                links.get(scoIdObj);
                String scoId = null;
                if (scoIdObj instanceof String) {
                    scoId = (String) scoIdObj;
                } else if (scoIdObj instanceof Double) {
                    scoId = String.valueOf(((Double) scoIdObj).longValue());
                } else if (scoIdObj != null) {
                    scoId = scoIdObj.toString();
                }

                if (scoId == null || scoId.trim().length() == 0) {
                    continue;
                }

                Row contentSco = null;
                Sco clonedSco;

                try {
                    contentSco = ctx.fetch(new Sco().set(Sco.ID, scoId));
                } catch (StatusException.NoData nd) {
                    // Content that can't be fetched is dropped from the pod rather than failing
                    // the room.
                    allLinks.remove();
                    logger.error("fixFileSharePod: Content with sco-id={} is disabled and therefore cannot be inherited to a new meeting", scoId
                            );
                    continue;
                }

                try {
                    clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco),
                        new Sco(ctx, scoInfo), true, false);
                } catch (StatusException.Invalid.Duplicate dup) {
                    logger.info("RTMPManager: duplicated content sco (" +
                            contentSco.getString(Sco.NAME) + ") for meeting " +
                            scoInfo.getId(Sco.ID).getDatabaseId() + '.');

                    clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID),
                        contentSco.getString(Sco.NAME)));
                }

                // The details map may be empty or null; it is stored either way under the cloned
                // id.
                Map fileSharePodScoDetails = getFileSharePodScoDetails(ctx, contentSco, clonedSco, false);
                allLinks.remove();
                // The new key is the cloned sco's "sco-id" string, so the old template key is
                // removed first.
                newLinks.put(clonedSco.getString("sco-id"), fileSharePodScoDetails);
            }

            if (newLinks.size() > 0) {
                links.putAll(newLinks);
            }
        }

        /**
         * Patches a resource pod's file resources to the room's copies and keeps resourceOrder in
         * step with removals. resourceOrder may be a map of index to id or a list; anything else
         * leaves the pod untouched.
         */
        private static void fixResourcePod(Context ctx, Row scoInfo, Map pod) throws Exception,
            StatusException.Invalid {
            Map contentData = (Map) pod.get("contentData");
            Map resources = (Map) contentData.get("resources");
            Object resourceOrderObj = contentData.get("resourceOrder");
            List<Object> resourceOrder = null;
            boolean isMapResourceOrder = false;

            if (resourceOrderObj instanceof Map) {
                // For the map form the values go into a new list; removals edit only that list,
                // and the map is rebuilt from it after the loop.
                resourceOrder = new ArrayList<Object>(((Map) resourceOrderObj).values());
                isMapResourceOrder = true;
            } else if (resourceOrderObj instanceof List) {
                // For the list form the list in the layout is edited in place.
                resourceOrder = (List)resourceOrderObj;
            } else {
                return;
            }
            Iterator<Object> allResources = resources.keySet().iterator();

            while (allResources.hasNext()) {
                Object resourceIdObject = allResources.next();
                String resourceId = getStringId(resourceIdObject);
                if (resourceId == null || resourceId.trim().length() == 0) {
                    continue;
                }

                Map resourceMap = (Map) resources.get(resourceIdObject);
                // Only resourceType "file" is patched; links and other resources keep their
                // template values.
                if (!"file".equals(resourceMap.get("resourceType"))) {
                    // We are only interested in files. This is to exclude links.
                    continue;
                }
                Object scoIdObj = resourceMap.get("scoId");
                String scoId = getStringId(scoIdObj);
                if (scoId == null || scoId.trim().length() == 0) {
                    continue;
                }

                Row contentSco = null;
                Sco clonedSco;

                try {
                    contentSco = ctx.fetch(new Sco().set(Sco.ID, scoId));
                } catch (StatusException.NoData nd) {
                    allResources.remove();
                    removeResourceFromOrderList(resourceId, resourceOrder);
                    logger.error("fixResourcePod: Content with sco-id={} is disabled and therefore cannot be inherited to a new meeting", scoId
                            );
                    continue;
                }

                try {
                    clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco),
                            new Sco(ctx, scoInfo), true, false);
                } catch (StatusException.Invalid.Duplicate dup) {
                    logger.info("TemplateLayoutPatcher: duplicated content sco (" +
                            contentSco.getString(Sco.NAME) + ") for meeting " +
                            scoInfo.getId(Sco.ID).getDatabaseId() + '.');

                    clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID),
                            contentSco.getString(Sco.NAME)));
                }

                Map resourcePodDetails = getFileSharePodScoDetails(ctx, contentSco, clonedSco, true);
                // A resource whose details are null or empty is removed from both resources and
                // the order list.
                if (resourcePodDetails == null || resourcePodDetails.isEmpty()) {
                    allResources.remove();
                    removeResourceFromOrderList(resourceId, resourceOrder);
                } else {
                    // The merge overwrites scoId with the cloned id and adds downloadUrl, name,
                    // size and encodedName.
                    resourceMap.putAll(resourcePodDetails);
                }
            }

            // Rebuilds the map with keys "0", "1", …; after removing "b" from
            // {"0":"a","1":"b","2":"c"} it becomes {"0":"a","1":"c"}.
            if (isMapResourceOrder) {
                Map newResourceOrder = new LinkedHashMap();
                int newResourceOrderIndex = 0;
                for (Iterator<Object> orderIter=resourceOrder.iterator(); orderIter.hasNext(); ) {
                    Object orderValueObj = orderIter.next();
                    newResourceOrder.put(getStringId(newResourceOrderIndex++), orderValueObj);
                }
                contentData.put("resourceOrder", newResourceOrder);
            }
        }

        /**
         * Removes only the first entry whose string form equals resourceId, so a Double 5.0 in the
         * list matches "5".
         */
        private static void removeResourceFromOrderList(String resourceId, List<Object> resourceOrder) {
            Iterator<Object> orderIter = resourceOrder.iterator();
            while (orderIter.hasNext()) {
                String orderValue = getStringId(orderIter.next());
                if (resourceId.equals(orderValue)) {
                    orderIter.remove();
                    break;
                }
            }
        }

        // Patch the room layout for the content manager when creating a new room from copying a template,
        // so that its content points to the copies made for the new room.
        private void fixContentManager(Context ctx, Row scoInfo, Map contentManagerData) throws Exception {
            // Layouts without a contentDb are left as they are.
            if (!contentManagerData.containsKey("contentDb")) {
                return;
            }
            Map contentDb = (Map) contentManagerData.get("contentDb");

            Iterator iter = contentDb.keySet().iterator();

            while (iter.hasNext()) {
                Object ctIdObj = (Object) iter.next();
                String ctIdStr = null;
                if (ctIdObj instanceof String) {
                    ctIdStr = (String) ctIdObj;
                } else if (ctIdObj instanceof Double) {
                    ctIdStr = String.valueOf(((Double) ctIdObj).longValue());
                } else if (ctIdObj != null) {
                    ctIdStr = ctIdObj.toString();
                }

                if (ctIdStr == null || ctIdStr.trim().length() == 0) {
                    continue;
                }

                Long ctId = null;
                try {
                    // Keys that don't parse as a long are skipped without changes.
                    ctId = Long.parseLong(ctIdStr);
                } catch (Exception ex) {
                    ctId = null;
                }
                if (ctId == null) {
                    continue;
                }

                // Entries without a documentDescriptor are skipped.
                Map contentDescriptor = (Map) contentDb.get(ctIdObj);
                if (!contentDescriptor.containsKey("documentDescriptor")) {
                    continue;
                }

                Map docDesc = (Map) contentDescriptor.get("documentDescriptor");
                Object scoIdObj = docDesc.get("scoID");
                String scoId = null;
                if (scoIdObj instanceof String) {
                    scoId = (String) scoIdObj;
                } else if (scoIdObj instanceof Double) {
                    scoId = String.valueOf(((Double) scoIdObj).longValue());
                } else if (scoIdObj != null) {
                    scoId = scoIdObj.toString();
                }

                if (scoId == null || scoId.trim().length() == 0) {
                    continue;
                }

                // A non-negative scoID is used as it is; a negative one is resolved below.
                Long id = Long.parseLong(scoId);
                // A negative scoID refers to a source sco: resolve it to the account's sco made from that source.
                if (id < 0) {
                    final long value = id;
                    // The anonymous Id only supplies the negative database id for the source-sco
                    // lookup.
                    Id scId = new Id(){
						@Override
						public long getDatabaseId() {
							return value;
						}
                    };
                    Id acId = scoInfo.getId(Sco.ACCOUNT_ID);

                    Row sco = null;
                    try {
                        sco = ScoDAL.getScoByScourceSco(ctx, scId, acId);
                    } catch (StatusException.NoData nd) {
                        logger.info("RTMPManager : content does not exist  for sourceSco : " + scoId);
                        // Entries with no account sco made from that source keep their template
                        // values.
                        continue;
                    }

                    scoId = sco.getString(Sco.ID);
                }

                Row contentSco = null;
                Sco clonedSco;
                try {
                    // A disabled or missing sco is logged and its entry left unchanged.
                    contentSco = ctx.fetch(new Sco().set(Sco.ID, scoId));
                } catch (StatusException.NoData nd) {
                    logger.error("fixContentManager: Content with sco-id={} is disabled and therefore cannot be inherited to a new meeting", scoId
                            );
                    continue;
                }

                try {
                    clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco),
                        new Sco(ctx, scoInfo), true, false);
                } catch (StatusException.Invalid.Duplicate dup) {
                    logger.info("RTMPManager: duplicated content sco (" +
                        contentSco.getString(Sco.NAME) + ") for meeting " +
                        scoInfo.getId(Sco.ID).getDatabaseId() + '.');

                    clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID),
                        contentSco.getString(Sco.NAME)));
                }

                // Only entries that began with a negative scoID get scoID and scoPath rewritten;
                // positive ids keep their template value.
                if (id < 0) {
                    String clonedScoId = clonedSco.getString(Sco.ID);
                    docDesc.put("scoID", clonedScoId);

                    //get updated sco path
                    Rows assets =
                        ScoDAL.getScoAssets(ctx, clonedSco.getId(Sco.ID), false, null);
                    logger.info("RTMPManager : setting id in docDesc for scoID : " + scoId
                        + " clonedScoID: " + clonedScoId);
                    Iterator i = assets.iterator();
                    while (i.hasNext()) {
                        Row row = (Row) i.next();
                        ScoAsset asset = new ScoAsset(row);
                        // scoPath comes from the assets whose TYPE is 0; if several match, the
                        // last one wins.
                        if (asset.getLong(ScoAsset.TYPE) == 0) {
                            String path = asset.getString(Asset.PHYSICAL_PATH);
                            // For MP4 copies the sco name is appended to the physical path and
                            // theUrl becomes "mp4:" plus that path.
                            if (clonedSco.getString(Sco.ICON).equals(Sco.ICON_MP4)) {
                                // append the name of the file, e.g. video.mp4
                                path = path + clonedSco.getString(Sco.NAME);
                                docDesc.put("theUrl", "mp4:" + path);
                            }
                            logger.info("RTMPManager : setting path in docDesc  : " + path);
                            docDesc.put("scoPath", path);
                        }
                    }
                    logger.info("RTMPManager : scoID from doc: " + docDesc.get("scoID")
                        + "and path : " + docDesc.get("scoPath"));
                }
                String type = (String) docDesc.get("theType");
                // PDF2SWF content gets the encoded cloned URL plus "default/" as its output folder
                // and skips the theUrl rewrite.
                if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
                    // PDF resource needs path to the folder of the entry swf.
                    docDesc.put(
                        "contentOutputPath",
                        ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL),
                            scoInfo.getId(Sco.ACCOUNT_ID)) + "default/");
                    continue;
                } else if (Sco.ICON_FLV.equals(type) || Sco.ICON_MP3.equals(type)
                    || Sco.ICON_F4V.equals(type) || Sco.ICON_MP4.equals(type)) {
                    continue;
                } else {
                    // any other resource type: point the url to the cloned sco
                    String fileName = (String) docDesc.get("theUrl");
                    String scoUrl;
                    // "/123/slides/index.html" gives scoFile "slides/index.html"; with account 7
                    // and cloned URL "/456/" the new theUrl is "/_a7/456/slides/index.html".
                    if (fileName.indexOf("/_a") == -1) {
                        scoUrl = fileName.substring(0, (fileName.indexOf('/', 1) + 1));
                    } else {
                        // the url carries an account prefix, so skip one more path segment
                        scoUrl =
                            fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
                    }
                    String scoFile = fileName.substring(scoUrl.length());
                    docDesc.put("theUrl", "/_a" + clonedSco.getString(Sco.ACCOUNT_ID)
                        + clonedSco.getString(Sco.URL) + scoFile);
                }
            }
        }

        /**
         * Repoints a single-content pod's sco at the room's copy; unlike the other patchers, a
         * failed fetch here is not caught, so NoData ends the whole meeting-initialize.
         */
        private void fixContentPod(Context ctx, Row scoInfo, Map pod) throws Exception,
            StatusException.Invalid {
            Map contentData = (Map) pod.get("contentData");
            Object scoIdObj = contentData.get("sco");
            String scoId = null;
            if (scoIdObj instanceof String) {
                scoId = (String) scoIdObj;
            } else if (scoIdObj instanceof Double) {
                scoId = String.valueOf(((Double) scoIdObj).longValue());
            } else if (scoIdObj != null) {
                scoId = scoIdObj.toString();
            }

            // A pod with no sco id is left unchanged.
            if (scoId == null || scoId.trim().length() == 0) {
                return;
            }

            Row contentSco = ctx.fetch(new Sco().set(Sco.ID, scoId));
            Sco clonedSco;
            try {
                clonedSco = ScoManager.copyOrLink(ctx, new Sco(ctx, contentSco),
                    new Sco(ctx, scoInfo), true, false);
            } catch (StatusException.Invalid.Duplicate dup) {
                logger.info("RTMPManager: duplicated content sco (" +
                    contentSco.getString(Sco.NAME) + ") for meeting " +
                    scoInfo.getId(Sco.ID).getDatabaseId() + '.');

                clonedSco = new Sco(MeetingDAL.getScoByFolderAndName(ctx, scoInfo.getId(Sco.ID),
                    contentSco.getString(Sco.NAME)));
            }

            String type = (String) contentData.get("type");
            // PDF content gets content-output-path as the encoded cloned URL plus "default/".
            if (Sco.ICON_PDF2SWF.equals(contentSco.getString(Sco.ICON))) {
                // PDF resource needs path to the folder of the entry swf.
                contentData.put(
                    "content-output-path",
                    ScoManager.getAccountEncodedScoURL(clonedSco.getString(Sco.URL),
                        scoInfo.getId(Sco.ACCOUNT_ID)) + "default/");
            } else if ("flv".equals(type)) {
                //No fixing required for flv content.
            } else {
                //If any other content pod type, point the file name to the cloned sco.
                String fileName = (String) contentData.get("fileName");
                String scoUrl;
                // "/_a7/123/deck.swf" gives scoUrl "/_a7/123/", and the new fileName is "/_a" +
                // account id + cloned URL + "deck.swf".
                if (fileName.indexOf("/_a") == -1) {
                    scoUrl = fileName.substring(0, (fileName.indexOf('/', 1) + 1));
                } else {
                    // the url carries an account prefix, so skip one more path segment
                    scoUrl = fileName.substring(0, fileName.indexOf('/', fileName.indexOf('/', 1) + 1) + 1);
                }
                String scoFile = fileName.substring(scoUrl.length());
                contentData.put("fileName", "/_a" + clonedSco.getString(Sco.ACCOUNT_ID)
                    + clonedSco.getString(Sco.URL) + scoFile);
            }
        }

        /**
         * Normalizes ids from the decoded layout: Strings are kept, Doubles drop their fraction
         * (12.7 becomes "12"), other objects use toString, and null stays null.
         */
        private static String getStringId(Object objectId) {
            String stringId = null;
            if (objectId instanceof  String) {
                stringId = (String) objectId;
            } else if (objectId instanceof Double) {
                stringId = String.valueOf(((Double) objectId).longValue());
            } else if (objectId != null) {
                stringId = objectId.toString();
            }
            return stringId;
        }
    }

    /**
     * Handles send-event-details-to-meeting: collects an event sco's name, URL and tracking
     * signature and forwards them to a meeting sco.
     */
    private static class SendEventDetailsToMeeting extends ActionHandler {
        public String getName() {
            return "send-event-details-to-meeting";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "MEETING";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info("###### SendEventDetailsToMeeting : eventScoId=" +
                req.getId("eventScoId").getDatabaseId() + " meetingScoId=" +
                req.getId("meetingScoId").getDatabaseId());
            // Permission is checked on the event sco only; the meeting id goes unchecked into the
            // dispatched request.
            ctx.checkPermissions(4L, req.getId("eventScoId"));
            Row eventScoInfo = ctx.fetch(new Sco(req.getId("eventScoId")));
            
            // Prepare data to be sent to the meeting
            Map eventDetailsMap = new HashMap();
            // isEvent is always true, marking this payload as event details for the meeting.
            eventDetailsMap.put("isEvent", true);
            eventDetailsMap.put("eventScoId", eventScoInfo.getId(Sco.ID).getDatabaseId());
            eventDetailsMap.put("eventName", eventScoInfo.getString(Sco.NAME));
            eventDetailsMap.put("eventUrl", eventScoInfo.getString(Sco.URL));
            eventDetailsMap.put("scTrackingScoNameSignature", OmnitureManager.getSCReportsTrackingSignature(ctx, eventScoInfo.getId(Sco.ID)));
            
            // send event details to meeting
            ActionRequest sendEventDetailsReq = new ActionRequest(eventDetailsMap, ctx);
            // The payload is addressed to the meeting sco, so meeting-event-details-update applies
            // it there rather than on the event.
            sendEventDetailsReq.set(Sco.ID, req.getId("meetingScoId"));
            ActionResponse sendEventDetailsResp = new ActionResponse();
            ctx.dispatch("meeting-event-details-update", sendEventDetailsReq, sendEventDetailsResp);
        }
    }
}

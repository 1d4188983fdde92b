package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.BuilderDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.RecordingJobDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.adobe.connect.jwt.ContentCacheProxy;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASEventQueue;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.event.MarketoEventManager;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.MeetingShell;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.miniclusterwebinar.WebinarRequestHandler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EnumTimeZone;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.PodInteractionDetail;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.WebLink;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.telephony.TelephonyManager;
import com.lanvadex.breeze.timezone.TimezoneManager;
import com.lanvadex.breeze.training.TrainingManager;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

/**
 * This is a module for managing SCOs: the dispatcher for SCO-module actions. Each nested
 * ActionHandler answers the action string returned by its getName(), declares its update value,
 * access mask and module id, and does its work in execute.
 */
public class ScoManager extends ActionDispatcher {
	private static class ScoShortcuts extends ActionHandler {
		public static final String LOG_HEADER = "ScoShortcuts";

		@Override
		public String getName() {
			return "sco-shortcuts";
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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.getUser();

			validateScoIdEventType(req, LOG_HEADER);

			resp.add("shortcuts", "sco", ScoDAL.getShortcuts(ctx, null));
		}
	}

	
	private static class ScoShortcutsBySco extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-shortcuts-by-sco";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id scoId = req.getId(Sco.ID);
			// Permission 4 on the sco is required before its shortcuts are listed.
			ctx.checkPermissions(Context.Perm.VIEW, scoId);
			resp.add("shortcuts-by-sco", "sco", ScoDAL.getShortcuts(ctx, scoId));
		}
	}

	private static class ScoAccountsByUrl extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-accounts-by-url";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 4L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// "url" takes precedence over "path". The query string is dropped and a trailing slash
			// is added, so "/abc?x=1" becomes "/abc/", "/abc/" stays as is, and an empty value
			// becomes "/".
			String url = "";
			if (req.contains("url")) {
				url = req.getString("url");
			} else {
				url = req.getString("path");
			}
			if (url.indexOf("?") != -1) {
				url = url.substring(0, url.indexOf("?"));
			}
			url = url + (url.endsWith("/")? "" : "/");
			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
		}
	}

    /**
     * Resolves a name for each sco row in the request. Output order follows input order.
     */
    private static class ScoNames extends ActionHandler {
        @Override
        public String getName() {
            return "sco-names";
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
            return "SCO";
        }

        @Override
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            // Check if meeting name need to shown as a link
            boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");
            List<Row> list = new LinkedList<Row>();

            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Sco sco = new Sco(ctx, i.next());
                // Permission is checked for each sco before its fetch, so one failure fails the
                // whole call.
                ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
                // Get SCO info. ex.: name, ID and URL for link
                if (checkLinks) {
                    // check-links selects the fetch that also returns the link details used to
                    // show the name as a link.
                    list.add(ScoDAL.getScoAndLinkInfo(ctx, sco));
                } else {
                    list.add(ctx.fetch(sco));
                }
            }
            resp.add("sco-names", "sco", Rows.getRows(list));
        }
    }

	private static class UpdateContentConversion
			extends ActionHandler {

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
			return "update-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);

			boolean isRemove = false;
			if (req.contains("remove")) {
				isRemove = req.getBoolean("remove");
			}

			if (isRemove) {
				ctx.delete(sap);
			} else {
				Long progress = req.getLong("progress");
				sap.set(ScoActivityProgress.PROGRESS, progress.longValue());
				ctx.update(sap);
			}
		}

	}

	private static class ReportContentConversion extends ActionHandler {

		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "report-content-conversion-progress";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			ScoActivityProgress sap = new ScoActivityProgress(sco);
			resp.add("content-conversion-progress", ctx.fetch(sap));
		}

	}

	public ScoManager() {
		new UpdateContentConversion();
		new ReportContentConversion();
		new CheckSourceFile();
	}

	private static final Logger logger = LogManager.getLogger(ScoManager.class);

	public static final String EVENT_TYPE = "event-type";
	public static final String EVENT_TYPE_CONTENT = "content";
	public static final String EVENT_TYPE_TRAINING = "training";
	public static final String EVENT_TYPE_MEETING = "meeting";
	public static final String EVENT_TYPE_SEMINAR = "seminar";
	public static final String EVENT_TYPE_VC = "vc";
	public static final String EVENT_TYPE_ROOMS = "rooms";

	public static final int SCO_NAV_SEMINAR_LICENSES_DEPTH = 1;

	// Registers the action handlers served by this dispatcher.
	static {
		new ScoInfo();
		new SeminarInfo();
		new LargeSeminarSessionInfo();
		new ScoDelete();
		new getClusterSeminarLoad();
		new validateSeminarLoad();
		new getAllSeminars();
		new CreateDefaultMeeting();
		new ScoUpdate();
		new RoomNameUpdateOfMeeting();
		new SeminarSessionScoUpdate();
		new ScoUpdates();
		new ScoCustomUpdate();
		new ScoNav();
		new SourceScoNav();
		new ScoShortcuts();
		new ScoShortcutsBySco();
		new ScoAccountsByUrl();
		new ScoContentsByFilters();
		new ScoContents();
		new ScoSeminarLicensesList();
		new ScoSeminarSessionsList();
		new ScoSizes();
		new MeetingTemplates();
		new MarketoMeetingTemplates();
		new ScoNames();
		new ScoMove();
		new ScoExpandedContents();
		new ScoSequenceUpdate();
		new ScoLinks();
		new ScoAssetUpdate();
		new ScoPrincipalCSV();
		new ScoByURL();
		new DuplicateEvent();
		new ScoPrincipalList();
		new SeminarLicenseGracePeriod();
		new ScoSeminarsSessionsCount();
		new getAllSeminarSessionsEvents();
		new getSeminarEventSession();
		new ScoSessionSeminarList();
		new updateScoURL();
		new preserveRecordingsBeforeDeletingRooms();
		new ScoMyWebinarLicenseInfo();
		new ScoUserWebinarLicenseInfo();
		new WebinarUserList();
		new ScoSeminarMove();
		new ScoDeleteEventsMeetingMove();
		new ScoGetMeetingEvents();
		new ScoMeetingUserSeminarMove();
		new ScoMovePreRequisiteCheck();
		new ScoCheckConflictingSessions();
		new ScoMoveSeminars();
		new CheckActiveSessions();
		new ScoOwnerUpdate();
		new PatchSco();
		new GetLinkContents();
		new BulkModifyMeetingsAccessLevel();
		new BulkModifyRecordingsAccessLevel();
		new ContentCacheProxyMeetingToken();
		new ManageMarketoWebLinks();
	}

  // Enum listing sco custom groups -> sco permissions map
  public enum ScoPrincipalGroup {
    HOST, MINI_HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED, REGISTERED_PARTICIPANT;

    @Override
	public String toString(){
      // Lower-case form is what callers see, so valueOfCustom can read it back.
      return super.toString().toLowerCase();
    }

	/**
	 * Matching ignores case because the name is upper-cased first. An unknown name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	public static ScoPrincipalGroup valueOfCustom(String enumName){
		return ScoPrincipalGroup.valueOf(ScoPrincipalGroup.class, enumName.toUpperCase());
	}
  }

	/**
	 * Selects which seminars getContents returns for seminar listings.
	 */
	public static enum SeminarFilter {
		SHARED_SEMINARS,
		NAMED_WEBINARS,
		NO_FILTER
	}

	/**
	 * Rejects an unknown event-type or a malformed sco-id in the request.
	 *
	 * @param req
	 * @param logHeader
	 * @throws StatusException.Invalid
	 */
	public static void validateScoIdEventType(ActionRequest req, String logHeader) throws StatusException.Invalid {
		if (req.contains(EVENT_TYPE)) {
			String evType = req.getString(EVENT_TYPE);
			if (!evType.isEmpty() && !evType.equalsIgnoreCase(EVENT_TYPE_CONTENT)
					&& !evType.equalsIgnoreCase(EVENT_TYPE_TRAINING) && !evType.equalsIgnoreCase(EVENT_TYPE_MEETING)
					&& !evType.equalsIgnoreCase(EVENT_TYPE_SEMINAR) && !evType.equalsIgnoreCase(EVENT_TYPE_VC)
					&& !evType.equalsIgnoreCase(EVENT_TYPE_ROOMS)) {
				logger.error(logHeader + " Invalid event type: " + evType);
				throw new StatusException.Invalid.IllegalValue(EVENT_TYPE, 0);
			}
		}
		if (req.contains(Sco.ID) && !req.getString(Sco.ID).isEmpty()) {
			try {
				req.getId(Sco.ID);
			} catch (Exception se) {
				logger.error(logHeader + " Invalid sco-id: " + req.getString(Sco.ID));
				throw new StatusException.Invalid.IllegalValue(Sco.ID, 4);
			}
		}
	}

	public static void checkAndInstallAssetOnNode(Context ctx, Id scoId) throws Exception {
		Row scoAsset;
		Row asset;

		scoAsset = getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);

		asset = ctx.fetch(new Asset(scoAsset.getId(Asset.ID)));

		File outputDir = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));

		if (!outputDir.exists()) {
			logger.warn("installing outputDir as Node does not have Path=" + outputDir);
			ActionRequest installReq = new ActionRequest(new HashMap<>(), ctx);
			installReq.set("asset-id", asset.getId(Asset.ID));
			ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
		} else {
			logger.info("outputDir is already present in the node.");
		}
	}

	public static void validateContentFileType(Context ctx, ActionRequest req) throws StatusException.Invalid {
		String fileName = "";

		if (req.contains("file")) {
			fileName = req.getString("file");
		} else if (req.contains("Filename")) {
			fileName = req.getString("Filename");
		}

		if (!FileUtil.isValidFileName(fileName, ConfigProperty.contentInvalidTypes, ctx.getIsSWFUploadBlocked())) {
			throw new StatusException.Invalid.InvalidType(fileName);
		}

	}

    /**
     * Handler for "sco-info": returns the sco plus extra rows whose presence depends on the sco
     * type, its icon, its fields and request flags.
     */
    private static class ScoInfo extends ActionHandler {
        public String getName() {
            return "sco-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco scoId = new Sco(req.getId(Sco.ID));
            // The permission check runs before any fetch, so nothing about the sco is read or
            // returned when access is refused.
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            boolean setTimeZone = false;
            // The timezone is applied only when "use-timezone" is present and true; otherwise the
            // context keeps its current timezone and no preference rows are added.
            if (req.contains("use-timezone")) {
                setTimeZone = req.getBoolean("use-timezone");
                if (setTimeZone) {
                    ctx.setTimezone(AclManager.getTimeZone(ctx, scoId.getId(Sco.ID)));
                    Preferences preferences = new Preferences(req.getId(Sco.ID));
                    Row preferencesInfo = ctx.fetch(preferences);
                    EnumTimeZone timeZoneRow = new EnumTimeZone();
                    timeZoneRow.set(EnumTimeZone.TIME_ZONE_ID, preferencesInfo.getString(EnumTimeZone.TIME_ZONE_ID));
                    timeZoneRow.set(EnumTimeZone.LANG_ID, Preferences.getLangId(preferencesInfo.getString(Preferences.LANG)));
                    Row timezoneInfo = ctx.fetch(timeZoneRow);
                    String timezoneName = timezoneInfo.getString(EnumTimeZone.NAME);
                    String javaId = timezoneInfo.getString(EnumTimeZone.JAVA_ID);
                    String offset = TimezoneManager.getOffset(javaId);
                    // The displayed name is the offset, one space, then the stored zone name.
                    timezoneName = offset + " " + timezoneName;
                    resp.add("preferences", preferencesInfo);
                    Row timezoneNameInfo = Row.emptyRow();
                    timezoneNameInfo.set("time-zone-name", timezoneName);
                    resp.add("time-zone-name-info", timezoneNameInfo);
                }
            }

            Row sco;
            // A failed fetch is rethrown unless the sco is a named webinar license, in which case
            // the row comes from ScoDAL.getScoInfo instead.
            try {
                sco = ctx.fetch(scoId);
            } catch (Exception e) {
                if (!ScoDAL.isNamedWebinarLicense(ctx, scoId)) {
                    throw e;
                }
                sco = ScoDAL.getScoInfo(ctx, scoId);
            }

            // Only event names are HTML-unescaped; other types return the stored name unchanged.
            if (sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                sco.set(Sco.NAME, XSLTExtensions.unEscapeHtml(sco.getString(Sco.NAME)));
            }
            // Both flags default to false. Download access is read only when the WebRTC field
            // exists, so a recording without it always reports false for both.
            if (sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
                boolean isWebRTCRecording = false;
                boolean isDownloadAccess = false;
                Sco recordingSco = new Sco(ctx, sco);
                if (recordingSco.contains(FieldName.AF_USE_WEBRTC_AUDIO_VIDEO)) {
                    isWebRTCRecording = recordingSco.getString(FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).equalsIgnoreCase("true");
                    if (recordingSco.contains(FieldName.AF_DOWNLOAD_RECORDING_ACCESS)) {
                        isDownloadAccess = recordingSco.getString(FieldName.AF_DOWNLOAD_RECORDING_ACCESS).equalsIgnoreCase("true");
                    }
                }

                Row downLoadRecordinginfo = Row.emptyRow();
                downLoadRecordinginfo.set("isWebRTCRecording", isWebRTCRecording);
                downLoadRecordinginfo.set("download-recording-access", isDownloadAccess);
                resp.add("download-access", downLoadRecordinginfo);
            }
            Row transcriptInfo = Row.emptyRow();
            // Defaults to true, so any failure reading the account field, including its absence,
            // leaves caption transcripts enabled.
            boolean captionTranscriptEnable = true;
            try {
                captionTranscriptEnable = (ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(),
                    FieldName.AF_FULL_CAPTION_TRANSCRIPT).getBoolean("value"));
                
            } catch (Exception e) {
                logger.info("Caption transcript acl field is not set");
            }
            // The outer catch makes a failed backfill only a log line; the rest of the response is
            // still built.
            try{
                if ( captionTranscriptEnable &&sco.contains(Sco.ICON) && Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                    // Any exception from this read counts as "flag not set" and triggers the write
                    // below.
                    try {
                        ACLDAL.getAclFieldValueById(ctx, sco.getId(Sco.ID), FieldName.AF_IS_TRANSCRIPTION_ENABLED);
                    } catch (Exception ignore) {
                        // Backfill for recordings that have no transcription flag yet. The
                        // guards (captionTranscriptEnable, ICON=archive) ensure we never write
                        // for non-recordings or when the account has transcription disabled.
                        AclField backfillTranscriptEnabled =
                            new AclField(sco.getId(Sco.ID), FieldName.AF_IS_TRANSCRIPTION_ENABLED);
                        backfillTranscriptEnabled.set(AclField.VALUE, true);
                        ctx.update(backfillTranscriptEnabled);
                    }
                }
            } catch (Exception e) {
                logger.info("Unable to backfill AF_IS_TRANSCRIPTION_ENABLED for recording {}: {}",
                    sco.getString(Sco.ID), e.getMessage());
            }
            // This reports the account-level value, whether or not the sco is a recording.
            transcriptInfo.set("captionTranscriptEnable", captionTranscriptEnable);
            resp.add("enable-full-caption-transcript", transcriptInfo);
            String type = sco.getString(Sco.TYPE);
            Row sessioninfo = Row.emptyRow();
            // Always added: "true" only for a seminar session whose begin date is already past,
            // "false" for every other type.
            sessioninfo.set("seminar-session-expired", "false");
            if (type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                if (ctx.getDate().after(sco.getDate(Sco.DATE_BEGIN))) {
                    sessioninfo.set("seminar-session-expired", "true");
                }
            }

            resp.add("seminar-session-expiry-info", sessioninfo);
            if (type.equals(Sco.TYPE_CONTENT)) {
                Rows rets = ScoDAL.getScoLinks(ctx, sco.getId(Sco.ID), false);
                ArrayList<Row> seminarInfoList = new ArrayList<>();
                // Each link adds a row only when its folder is a seminar. An empty or null result
                // still adds the "content-link" element with an empty list.
                if (rets != null && rets.rowCount() > 0) {
                    Iterator<Row> iter = rets.iterator();
                    // Both maps are keyed by the folder's database id and filled together, so each
                    // folder is queried once and the get below never returns null.
                    HashMap<Long, Boolean> scoSeminarMap = new HashMap<>();
                    HashMap<Long, Boolean> scoWebinarMap = new HashMap<>();
                    while (iter.hasNext()) {
                        Row seminarInfo = Row.emptyRow();
                        seminarInfo.set("is-seminar", "false");
                        Row row3 = iter.next();
                        Long folderDbID = row3.getId(Sco.FOLDER_ID).getDatabaseId();
                        if (!scoSeminarMap.containsKey(folderDbID)) {
                            Id folderID = row3.getId(Sco.FOLDER_ID);
                            Sco scoFolder = new Sco(folderID);
                            scoSeminarMap.put(folderDbID, scoFolder.getIsSeminar(ctx));
                            scoWebinarMap.put(folderDbID, scoFolder.getIsNamedWebinarLicense(ctx, folderID));
                        }
                        Boolean isSeminar = scoSeminarMap.get(folderDbID);
                        if (isSeminar) {
                            seminarInfo.set("is-seminar", "true");
                            seminarInfo.set("seminar-id", row3.getId(Sco.FOLDER_ID));
                            boolean isWebinar = scoWebinarMap.get(folderDbID);
                            // A named webinar license folder is reported as not shared; any other
                            // seminar folder is reported as shared.
                            if (isWebinar) {
                                seminarInfo.set("shared-seminar", "false");
                            } else {
                                seminarInfo.set("shared-seminar", "true");
                            }
                            seminarInfoList.add(seminarInfo);
                        }
                    }
                }

                resp.add("content-link", "seminar-info-row", seminarInfoList);
            }
            // Theme info is added only for meetings and seminar sessions that have a selected
            // theme; "is-default-theme" compares it with the account's custom default theme.
            if (type.equals(Sco.TYPE_MEETING) || type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                String themeScoId = ScoManager.getRoomSelectedThemeSco(ctx, req);
                Row themeInfo = Row.emptyRow();
                if (themeScoId != null) {
                    Sco themeSco = new Sco();
                    themeSco.set(Sco.ID, themeScoId);
                    Row row3 = ctx.fetch(themeSco);
                    themeInfo.set("sco-id", themeSco);
                    themeInfo.set("name", row3.getString(Sco.NAME));
                    boolean isDefaultTheme = false;
                    Row defaultThemeRow = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
                    if (defaultThemeRow != null) {
                        String defaultThemeSco = defaultThemeRow.getString(AclField.VALUE);
                        isDefaultTheme = defaultThemeSco != null && defaultThemeSco.equals(themeScoId);
                    }
                    themeInfo.set("is-default-theme", isDefaultTheme);
                    resp.add("theme-info", themeInfo);
                }
            }
            Sco s = new Sco(ctx, sco);
            // result unused; the call is kept for its side effects on the sco
            s.contains("");
            // This must run before the sco is added to the response so that the extra pivot field
            // is part of the returned row.
            enableHTMLClientByDefault(ctx, s, scoId.getIsSeminar(ctx));
            resp.add("sco", s);
            if (Sco.TYPE_FOLDER.equals(s.getString(Sco.TYPE))) {
                Sku sku;
                // The sku is read from the database when ctx.isBama() is true; otherwise
                // getAccountSku is used.
                if (ctx.isBama()) {
                    sku = ctx.skuManager().getAccountSkuFromDb(s.getId(Sco.ACCOUNT_ID));
                } else {
                    sku = ctx.skuManager().getAccountSku(s.getId(Sco.ACCOUNT_ID));
                }
                // License usage applies only to folders whose sku is not SKU_PRE_2023 and that
                // hold a shared-events or large-webinar-sessions license.
                if (!Sku.SKU_PRE_2023.equals(sku)) {
                    boolean isSharedEventsLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, sku)
                            .isSharedEventsLicense(ctx, s.getId(Sco.ID));
                    boolean isLargeWebinarSessionsLicense = RoomLicenseEnforcementManagerFactory
                            .getManager(ctx, sku).isLargeWebinarSessionsLicense(ctx, s.getId(Sco.ID));
                    if (isSharedEventsLicense || isLargeWebinarSessionsLicense) {
                        Row quota;
                        try {
                            quota = QuotaManager.getSeminarQuota(ctx, s.getId(Sco.ID),
                                    AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
                        } catch (StatusException.NoData | StatusException.NoAccess.QuotaExpired ignored) {
                            // A missing or expired events quota means no usage row is added at
                            // all.
                            quota = null;
                        }
                        if (quota != null) {
                            Row row2 = Row.emptyRow();
                            if (isSharedEventsLicense) {
                                int plannedUsage = RoomLicenseEnforcementManagerFactory.getManager(ctx, sku)
                                        .getSharedEventsPlannedUsage(ctx, s.getId(Sco.ACCOUNT_ID),
                                                quota.getId(AclQuota.ID), null);
                                row2.set("planned-usage", plannedUsage);
                            }
                            row2.set("used", quota.getLong(AclQuota.USED));
                            row2.set("limit", quota.getLong(AclQuota.LIMIT));
                            if (isLargeWebinarSessionsLicense) {
                                Rows futureEventsAndSessions = ScoDAL
                                        .findAllSeminarSessionsInLicenseWithinTimeframe(ctx,
                                                s.getId(Sco.ACCOUNT_ID), quota.getId(AclQuota.ID), ctx.getDate(),
                                                AclQuota.QUOTA_END_DATE, true, true);
                                // The count covers sessions from the current date up to the quota
                                // end date.
                                row2.set("future-sessions-count", futureEventsAndSessions.rowCount());
                                Row concurrentSessionsQuota;
                                try {
                                    concurrentSessionsQuota = QuotaManager.getSeminarQuota(ctx, scoId,
                                            AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
                                } catch (StatusException.NoData | StatusException.NoAccess.QuotaExpired ignored) {
                                    concurrentSessionsQuota = null;
                                }
                                // A missing or expired concurrent-sessions quota only omits the
                                // limit; the rest of the usage row is still returned.
                                if (concurrentSessionsQuota != null) {
                                    row2.set("concurrent-sessions-limit",
                                            concurrentSessionsQuota.getLong(AclQuota.SOFT_LIMIT));
                                }
                            }
                            resp.add("sco-event-license-usage", row2);
                        }
                    }
                }
            }
            // A stored duration field takes precedence. Otherwise the duration comes from end
            // minus begin, and a zero difference leaves the row without "duration".
            String durationField;
            try {
                durationField = s.getString(FieldName.AF_DURATION);
            } catch (StatusException.Invalid.Missing missing) {
                durationField = null;
            }
            Row durationRow = Row.emptyRow();
            if (durationField != null) {
                durationRow.set("duration", durationField);
            } else {
                String dateBegin = sco.getString(Sco.DATE_BEGIN);
                String dateEnd = sco.getString(Sco.DATE_END);
                long duration = XSLTExtensions.diffDate(dateEnd, dateBegin);
                if (duration != 0L) {
                    durationRow.set("duration", duration);
                }
            }
            resp.add("sco-calculated-values", durationRow);
            if (!sco.isNull(Sco.SOURCE_ID)) {
                try {
                    List<Row> list = new ArrayList<>();
                    // A source sco that no longer exists is ignored; the response then lacks
                    // "source-sco".
                    Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
                    // For seminar sessions, the source's folder is replaced with the seminar's
                    // parent license before it is returned.
                    if (type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                        Id folderId = getSeminarParentLicense(ctx, sourceScoWithFields);
                        sourceScoWithFields.set(Sco.FOLDER_ID, folderId);
                    }
                    // result unused; the call is kept for its side effects on the sco
                    sourceScoWithFields.contains("");

                    if (sco.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
                        Rows ancestors = ScoDAL.getScoNav(ctx, sourceScoWithFields);
                        resp.add("source-sco-nav", "sco", ancestors);
                    }
                    list.add(sourceScoWithFields);
                    Rows rows = Rows.getRows(list);
                    resp.add("source-sco", "source-sco", rows);
                } catch (StatusException.NoData ignored) {} // no source sco

            }
            // Profile details are added only when the sco has a telephony profile and the request
            // sets "list-profile-details" to true.
            if (s.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                Id profileId = s.getId("telephony-profile");
                Id accountId = s.getId(Sco.ACCOUNT_ID);
                if (profileId != null) {
                    ActionRequest profileInfoReq = new ActionRequest(new HashMap<>(), ctx);
                    profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                    profileInfoReq.set("list-provider-details", true);
                    TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                }
            }
            if (s.contains("event-template")) {
                Id templateId = s.getId("event-template");
                Id accountId = s.getId(Sco.ACCOUNT_ID);
                if (templateId != null) {
                    ActionRequest cqTemplateInfoReq = new ActionRequest(new HashMap<>(), ctx);
                    cqTemplateInfoReq.set(CQTemplate.TEMPLATE_ID, templateId);
                    CQManager.addTemplateDetails(ctx, accountId, templateId, cqTemplateInfoReq, resp);
                }
            }
            long scoUserStorageKb = ACLDAL.getScoUserStorageKb(ctx, s.getId(Sco.ID));
            // Storage is reported only when it is above zero.
            if (scoUserStorageKb > 0L) {
                Row scoStorageInfo = Row.emptyRow();
                scoStorageInfo.set("sco-user-storage-kb", scoUserStorageKb);
                resp.add("sco-storage", scoStorageInfo);
            }
        }

    }

    // This method is to add a validation field which specifies if the sco
    // type can allow HTML as the default client which is allowed for Meeting,
    // webinar and virtual classroom types.
    private static void enableHTMLClientByDefault(Context ctx, Sco s, boolean isSeminar) throws Exception {
        // A sco without an icon gets no HTML launch field.
        if (!s.contains(Sco.ICON))
            return;
        String icon = s.getString(Sco.ICON);
        // A field already present on the sco is kept as is; the default "true" is added only when
        // it is absent. Meeting icons are split by the seminar flag, so only one of the three
        // fields is ever added.
        if (icon.equals(Sco.ICON_MEETING) && !isSeminar
                && !s.contains(FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED);
        else if (icon.equals(Sco.ICON_MEETING) && isSeminar
                && !s.contains(FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED);
        else if (ScoLicenseTypeManager.isVirtualClassroom(s, null)
                && !s.contains(FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED);

    }

    /**
     * The pivot is rebuilt from a copy with one extra name/value row and set back on the sco, so
     * the field reads like any stored field.
     */
    private static void addHTMLEnableRow(Sco s, String fieldName) throws Exception {
        Rows pivotRows = s.getPivot();
        List<Row> rowlist = pivotRows.toList();
        Row htmlRow = Row.emptyRow();
        htmlRow.set("value", "true");
        htmlRow.set("name", fieldName);
        rowlist.add(htmlRow);
        pivotRows = Rows.getRows(rowlist);
        s.setPivot(pivotRows, "name", "value");

    }

    /**
     * If the folder's navigation has more than one row, the id of its second row is returned; with
     * one row or none, the folder id itself is returned.
     */
    public static Id getSeminarParentLicense(Context ctx, Row sco) throws Exception {
        Rows navRows = ScoDAL.getScoNav(ctx, sco.getId(Sco.FOLDER_ID));
        if (navRows.rowCount() > 1) {
            return navRows.toList().get(1).getId(Sco.ID);
        }
        return sco.getId(Sco.FOLDER_ID);
    }

    /*======================================================================================
            SEMINAR ACTIONS
     ======================================================================================*/
    private static class SeminarInfo extends ActionHandler {
        public String getName() {
            return "seminar-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Sco.ID) || req.getString(Sco.ID) == null
                    || req.getString(Sco.ID).isEmpty()) {
                // Without a non-empty id, nothing is added to the response.
                return;
            }

            Row seminarInfo = Row.emptyRow();
            seminarInfo.set("is-seminar", "false");

            if (ConfigProperty.enableSimulatedLive) {
                // default is true on backend
                boolean enabledForAccount = true;
                try {
                    // If the account field is missing or unreadable, the default of true is kept.
                    enabledForAccount = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_SIMULATED_LIVE).getBoolean("value");
                } catch (Exception e) {
                    // ignoring exceptions, no value available in this case, value is default true
                }

                seminarInfo.set("simulated-live-enabled-for-account", enabledForAccount);
            }

            if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
                // Permission 4 is checked only for seminars. Non-seminar ids get is-seminar false
                // without a check.
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
                Row quota = null;

                try {
                    seminarInfo.set("is-seminar", "true");

                    // seminar or named webinar
                    quota = QuotaManager.getSeminarQuota(ctx, req.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);

                    seminarInfo.set("quota", quota.getLong(AclQuota.LIMIT));
                    seminarInfo.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
                    seminarInfo.set("license-id", quota.getId(AclQuota.ID));

                    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                        // this seminar is a named webinar
                        // check whether user owns this seminar license
                        Id mylicenseid = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                        boolean isOwner = false;
                        // Ownership compares database ids. An owner skips the access check below,
                        // and everyone else needs hasWebinarAccessPermission.
                        if (mylicenseid != null && mylicenseid.getDatabaseId() == quota.getId(AclQuota.ID).getDatabaseId()) {
                            seminarInfo.set("is-my-webinar", "true");
                            isOwner = true;
                        } else {
                            seminarInfo.set("is-my-webinar", "false");
                        }

                        if (!isOwner) {
                            if (!hasWebinarAccessPermission(ctx, req.getId(Sco.ID))) {
                                throw new StatusException.NoAccess.Denied();
                            }
                        }
                    }

                    // the recommended default quota for seminar
                    long quotaDefaultDisplay = ConfigProperty.quotaValueSemLicenseViolationThreshold;
                    // The display value is the smaller of the limit and the threshold. A limit of
                    // 100 with a threshold of 500 shows 100.
                    if (quota.getLong(AclQuota.LIMIT) < ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                        quotaDefaultDisplay = quota.getLong(AclQuota.LIMIT);
                    }
                    seminarInfo.set("quota-default-display", quotaDefaultDisplay);
                    seminarInfo.set("quota-value-sem-license-violation-threshold", ConfigProperty.quotaValueSemLicenseViolationThreshold);
                    long expSeminarLoad = 0;
                    try {
                        String semLoad = AclManager.getAclFieldValue(ctx, req.getId(Sco.ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        // A missing or non-numeric expected load falls back to the quota limit.
                        expSeminarLoad = Integer.parseInt(semLoad);
                    } catch (Exception e) {
                        //if expected load field value doesn't exist, set to max quota for the seminar
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                    // Reuse is reported false only when reuse is disabled in config and the
                    // expected load is over the threshold, for example a load of 1000 against 500.
                    if (!(ConfigProperty.reUseSeminarsInEvents) && (expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold)) {
                        seminarInfo.set("is-re-use-seminars-in-events", "false");
                    } else {
                        seminarInfo.set("is-re-use-seminars-in-events", "true");
                    }

                    if (EventManager.isEventContent(ctx, req.getId(Sco.ID))) {
                        seminarInfo.set("is-event-content", "true");
                    } else {
                        seminarInfo.set("is-event-content", "false");
                    }

                    if (req.contains("caller") && (req.getString("caller").equals("edit") || req.getString("caller").equals("info"))) {
                        Id eventSco = null;
                        if (req.contains("event-sco-id"))
                            eventSco = req.getId("event-sco-id");
                        seminarInfo.set("is-in-buffer-zone", "false");
                    }

                    // add seminarStandbyLimit to seminarinfo
                    // need to pass in account_id of the seminar specified in req.seminar-id
                    Sco scoId = new Sco(req.getId(Sco.ID));
                    Row s = ctx.fetch(scoId);
                    Sco sco = new Sco(ctx, s);

                    // The standby limit comes from the account that owns the seminar, which may
                    // differ from the caller's account.
                    long seminarStandbyLimit = QuotaManager.getQuotaValueOutsideScheduledTime(ctx, sco.getId(Sco.ACCOUNT_ID));
                    seminarInfo.set("quota-value-outside-scheduled-time", seminarStandbyLimit);

                    //get profile information as well here...
                    if (sco.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                        //get profile details here...
                        Id profileId = sco.getId("telephony-profile");
                        Id accountId = sco.getId(Sco.ACCOUNT_ID);
                        //call get profile details here...
                        if (profileId != null) {
                            // The telephony details are built from a fresh request and written
                            // straight into resp, not into seminarInfo.
                            ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
                            profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                            seminarInfo.set("telephony-profile", profileId.getDatabaseId());
                            profileInfoReq.set("list-provider-details", true);
                            TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                        }
                    }

                } catch (Exception e) {
                    // Every failure in the seminar block is logged and dropped, and the partly
                    // filled seminarInfo is still returned. Only Denied is passed on, rethrown as
                    // a new Denied.
                    logger.info("some exception was thrown " + e.getMessage());
                    if (e instanceof StatusException.NoAccess.Denied) throw new StatusException.NoAccess.Denied();
                }
            }
            resp.add("seminar", seminarInfo);
        }
    }

    private static class LargeSeminarSessionInfo extends ActionHandler {
        public String getName() {
            return "large-seminar-session-info";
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
            Row row = Row.emptyRow();
            row.set("license-quota-based-session-type", ConfigProperty.licenseQuotaBasedSessionType);
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(ctx.getDate());
            Calendar largeSeminarSessionStartDate = Calendar.getInstance();

            Long currentDateMs = currentDate.getTimeInMillis();
            // 15 minutes is 900000 ms.
            Long additionalMinutesInMs = (long)(15 * 60 *1000);

            largeSeminarSessionStartDate.setTimeInMillis(currentDateMs);

            // With the feature off or a buffer of 0, the start time is the context's current date.
            if(ConfigProperty.licenseQuotaBasedSessionType && ConfigProperty.largeSeminarScheduleBuffer > 0) {
                // The buffer is in minutes. For example, 30 gives 1800000 ms.
                Long largeSeminarScheduleBufferMs = (long)(ConfigProperty.largeSeminarScheduleBuffer * 60 *1000);
                largeSeminarSessionStartDate.setTimeInMillis(currentDateMs + largeSeminarScheduleBufferMs);
                int largeSeminarSessionStartDateMinutes = largeSeminarSessionStartDate.get(Calendar.MINUTE);
                // The shift is a flat 15 minutes, not a rounding to a quarter. Seconds are
                // ignored. With now 10:07 and a 30-minute buffer, 10:37 becomes 10:52, while 10:00
                // plus 30 stays at 10:30.
                if (largeSeminarSessionStartDateMinutes != 0 && largeSeminarSessionStartDateMinutes != 15 && largeSeminarSessionStartDateMinutes != 30 && largeSeminarSessionStartDateMinutes != 45) {
                    largeSeminarSessionStartDate.setTimeInMillis((largeSeminarSessionStartDate.getTimeInMillis() + additionalMinutesInMs));
                }
            }

            row.set("large-semminar-session-start-time", Row.toISO8601(largeSeminarSessionStartDate.getTimeInMillis(), ctx.getTimezone(),true));
            resp.add("large-seminar-session-info", row);

        }
    }

    /**
     * The acl that holds AF_TC_SHORTCUT_SCO_ID for shortcutId has that field repointed or removed,
     * depending on whether the acl still has training catalog locations.
     */
    private static void cleanupTCShortcutInfo(Context ctx, Id shortcutId) throws Exception {
        Row shortcutOwner = null;
        try {
            // NoData means no acl carries this shortcut, so there is nothing to clean up.
            shortcutOwner = ACLDAL.getAclIdByFieldValueTC(ctx, FieldName.AF_TC_SHORTCUT_SCO_ID, String.valueOf(shortcutId.getDatabaseId()));
        } catch (StatusException.NoData nd) {
            return;
        }


        AclField shortcutField = new AclField();
        shortcutField.set(AclField.ID, shortcutOwner.getId(Acl.ID));
        shortcutField.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);

        Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, shortcutOwner.getId(Acl.ID), null);

        Iterator<Row> iter = rows.iterator();
        // With no locations left, the shortcut field is deleted and self-enrollment is turned off
        // for the owner.
        if (!iter.hasNext()) {
            // There are no tc-locations, so we can get rid of the shortcut field,
            // and also disable the self-enroll-enabled field
            ctx.delete(shortcutField);

            AclField afAllowSelfEnrollment = new AclField();
            afAllowSelfEnrollment.set(AclField.ID, shortcutOwner.getId(Acl.ID));
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
            afAllowSelfEnrollment.set(AclField.VALUE, false);
            ctx.update(afAllowSelfEnrollment);

        } else {
            // Some other tc-location refers to this sco, so we need to
            // find it (we can choose any arbitrary tc location that refers to this sco)
            // and point the sco-id-field to that location
            Row anyRow = iter.next();
            // Any remaining location will do. The field takes its sco id.
            shortcutField.set(AclField.VALUE, anyRow.getString(Sco.ID));
            ctx.update(shortcutField);
        }

    }


    private static class ScoDelete extends ActionHandler {
        public String getName() {
            return "sco-delete";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // An absent flag counts as false.
            boolean purge = req.contains("purge") && req.getBoolean("purge");
            boolean removeLinks = req.contains("remove-links") && req.getBoolean("remove-links");
            boolean removeCopy = req.contains("remove-copy") && req.getBoolean("remove-copy");

            // skip ids that are sent more than once
            Set<String> deleted = new HashSet<String>();
            List<Id> deletedIds = new ArrayList<Id>();
            Boolean accountHasSeminarTree = null;
            Row seminarTreeInfo = null;

            try {
                for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
                    Sco sco = new Sco(ctx, i.next());
                    Id scoId = sco.getId(Sco.ID);
                    // Duplicate ids are matched by their string form and processed once.
                    // deletedIds keeps first-seen order for the link and purge passes below.
                    if (!deleted.add(sco.getString(Sco.ID)))
                        continue;
                    deletedIds.add(scoId);

                    Row scoInfo = ctx.fetch(new Sco(scoId));
                    boolean isTree = scoInfo.getString(Sco.TYPE) == Sco.TYPE_TREE;
                    boolean isFolder = scoInfo.getString(Sco.TYPE) == Sco.TYPE_FOLDER;

                    if (isTree) {
                        ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, sco);
                    } else if (isFolder) {
                        // The seminar tree is looked up once per request, using the account id of
                        // the first folder met. Later folders reuse that result and
                        // seminarTreeInfo.
                        if (accountHasSeminarTree == null) {
                            try {
                                Tree seminarTree = new Tree();
                                seminarTree.set(Tree.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
                                seminarTree.set(Tree.TYPE, Tree.TYPE_SEMINAR);
                                seminarTreeInfo = ctx.fetch(seminarTree);
                                accountHasSeminarTree = true;
                            } catch (StatusException.NoData ex) {
                                accountHasSeminarTree = false;
                            }
                        }

                        // A folder in the seminar tree that also has a concurrent-user-per-meeting
                        // quota needs permission 16384. Other folders, and folders without that
                        // quota, need 128.
                        if (accountHasSeminarTree && scoInfo.getString(Sco.FOLDER_ID).equals(seminarTreeInfo.getString(Tree.ID))) {
                            AclQuota seminarQuota = new AclQuota();
                            seminarQuota.set(AclQuota.ID, scoId);
                            seminarQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);

                            try {
                                ctx.fetch(seminarQuota);
                                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, sco);

                            } catch (StatusException.NoData e) {
                                ctx.checkPermissions(Context.Perm.DELETE, sco);
                            }
                        } else
                            ctx.checkPermissions(Context.Perm.DELETE, sco);
                    } else
                        ctx.checkPermissions(Context.Perm.DELETE, sco);


                    // These steps read scoInfo and run before deleteScoChildren and
                    // performScoDeletion, while the sco and its children still exist.
                    if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
                        updateRecordingsAndTranscripts(ctx, scoInfo);
                    }

                    if(ConfigProperty.enableVeryLargeSeminarResourceReservation && (Sco.TYPE_SEMINAR_SESSION.equals(scoInfo.getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)))) {
                        //Delete allocation
                        WebinarRequestHandler.checkAndDeleteAllocation(ctx, scoInfo);

                    }

                    if(Sco.TYPE_SEMINAR_SESSION.equals(scoInfo.getString(Sco.TYPE))) {
                        isActiveSession(ctx, scoInfo);
                    }

                    // Children go first, then the sco itself. Neither step preserves content.
                    deleteScoChildren(ctx, sco, false);
                    performScoDeletion(ctx, sco, scoInfo, false);

                    // Remove references from meeting to deleted uploaded content, to
                    // prevent those references from showing up in all-content.
                    if (ConfigProperty.removeReferencesToUploadedMeetingContentOnDelete &&
                            Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE)) &&
                            !Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON)) && scoInfo.isNull(Sco.SOURCE_ID)) {
                        // Only uploaded content is handled: not an archive icon, no source id, and
                        // a folder that is a meeting.
                        Row folderInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.FOLDER_ID)));
                        if (Sco.TYPE_MEETING.equals(folderInfo.getString(Sco.TYPE))) {
                            Id folderId = folderInfo.getId(Sco.ID);
                            // Find any references in this meeting for the removed uploaded content
                            boolean hasReferences = false;
                            Rows refScosInfo = null;
                            try {
                                // If the lookup fails, hasReferences stays false and no references
                                // are removed. The delete itself still completes.
                                refScosInfo = ScoDAL.getContentReferencesInMeeting(ctx,
                                        scoInfo.getId(Sco.ACCOUNT_ID), scoId, folderId);
                                hasReferences = refScosInfo.rowCount() > 0;
                            } catch (Exception e1) {
                                logger.error("getContentReferencesInMeeting: Error finding content references in " +
                                                "meeting sco-id={}, when deleting sco-id={}. Skipping deleting references...",
                                        folderId.getDatabaseId(), scoId.getDatabaseId(), e1);
                            }
                            if (hasReferences) {
                                for (Iterator<Row> iter = refScosInfo.iterator(); iter.hasNext(); ) {
                                    Row refScoInfo = iter.next();
                                    Id refScoId = refScoInfo.getId(Sco.ID);
                                    try {
                                        // One reference failing to delete is logged, and the
                                        // remaining references are still tried.
                                        performScoDeletion(ctx, new Sco(refScoId), refScoInfo, false);
                                    } catch (Exception e2) {
                                        logger.error("Error in deleting sco-id={}, referenced in meeting sco-id={}, " +
                                                "when deleting sco-id={}.", refScoId.getDatabaseId(),
                                                folderId.getDatabaseId(), scoId.getDatabaseId(), e2);
                                    }
                                }
                            }
                        }
                    }
                    //When deleting meeting content, also delete its copies
                    if (removeCopy && Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE)) && scoInfo.isNull(Sco.SOURCE_ID)) {
                        // Any failure here is logged and swallowed, so the first failing copy
                        // stops the remaining copies without failing the request.
                        try {
                            Row folderInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.FOLDER_ID)));
                            if (Sco.TYPE_MEETING.equals(folderInfo.getString(Sco.TYPE))) {
                                List<Row> scoLinks = ScoDAL.getScoLinks(ctx, scoInfo.getId(Sco.ID), false).toList();
                                for (Row r : scoLinks) {
                                    performScoDeletion(ctx, new Sco(r.getId(Sco.ID)), ctx.fetch(new Sco(r.getId(Sco.ID))), false);
                                }
                            }
                        } catch (Exception e1) {
                            logger.error("error deleting copy ", e1);
                        }
                    }
                }
            } catch (StatusException.NoData e) {
                if (!purge) throw e;
            }

            // remove sco links, if any
            if (removeLinks) {

                // Scos that link to each deleted id are disabled, not deleted.
                for (Iterator<Id> iter = deletedIds.iterator(); iter.hasNext(); ) {
                    Id scoId = iter.next();

                    Rows links = ScoDAL.getScoLinks(ctx, scoId);

                    for (Iterator<Row> i = links.iterator(); i.hasNext(); ) {
                        Row row = i.next();

                        Sco sco = new Sco(row.getId(Sco.ID));
                        sco.set(Sco.DISABLED, true);
                        ctx.update(sco);
                    }
                }
            }

            // Enterprise account admins skip the per-id 16384 check. For anyone else, a failing
            // check throws at that id, and ids earlier in deletedIds stay purged.
            boolean enterpriseAccountAdmin = AccountManager.isEnterprise() && ctx.isAdmin();

            // purge scos, if they've been totaly removed
            if (purge) {
                for (Iterator<Id> iter = deletedIds.iterator(); iter.hasNext(); ) {
                    Id scoId = iter.next();
                    boolean purgePermission = false;
                    if( enterpriseAccountAdmin ) {
                        purgePermission = true;
                    } else {
                        ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, scoId);
                        purgePermission = true;
                    }
                    if(purgePermission) {
                        // Children, assets, the sco row and then its acl are purged in that order
                        // for each id.
                        long startTime = System.currentTimeMillis();
                        purgeScoChildren(ctx, scoId);
                        purgeScoAssets(ctx, scoId);
                        ScoDAL.purgeSco(ctx, scoId);
                        AclManager.purgeAcl(ctx, scoId);
                        logger.info("Purge Sco " + scoId.getDatabaseId() + " has been purged [" + ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
                    } else {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
            }
        }
    }

    /**
     * Small api to check the scheduled sco seminar load
     */

    public static long getScheduledSeminarsLoad(Context ctx, Date startdate, Date enddate, int loadvalue)
            throws Exception {
        return ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
    }

    //return a result variable, which contains two values, separated by two pound signs ##

    public static String getScheduledSeminarsLoadWithQuota(Context ctx, Date startdate, Date enddate, int loadvalue)
            throws Exception {
        long clusterSeminarLoad = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
        long clusterSeminarQuota = 0;
        // A load of 42 gives "42##0".
        String result = clusterSeminarLoad + "##" + clusterSeminarQuota;
        return result;
    }

    public static Rows getAllSeminars(Context ctx, long account_id, Date startdate, Date enddate) throws Exception {
        return ScoDAL.getAllSeminarsInTimeframe(ctx, account_id, startdate, enddate);
    }

    /* Builds an XML list of all seminar sessions within the given time frame */
    public static String getSeminarSessionEventsWithinTimeFrame(Context ctx, Date startdate, Date enddate) throws java.lang.Exception
    {
        
        StringBuffer buffer = new StringBuffer();
        Map<String, Row> seminarsMap = new HashMap<String, Row>();
        Map<String, Row> licseminarsMap = new HashMap<String, Row>();
        Map<String, Row> quotaMap = new HashMap<String, Row>();
        
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0l, startdate, enddate, 0,false);
        Iterator iter = sessionrows.iterator();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Id seminarId = row.getId("semid");
            /*try to cache the using map */
            if (seminarsMap.get("" + seminarId.getDatabaseId()) == null)
            {
                Row semrow = ctx.fetch(new Sco(seminarId));   
                /* Add the seminar to seminar map*/
                seminarsMap.put("" + seminarId.getDatabaseId(), semrow);
                
                long seminarAccountId = semrow.getLong("account-id");
                String seminarname = semrow.getString("name");
                
                Id semlicid = semrow.getId("folder-id");
                // The seminar's folder-id is treated as its license folder. Several seminars under
                // one folder share one fetch and one quota lookup.
                if (licseminarsMap.get("" + semlicid.getDatabaseId()) == null)
                {
                    Row licrow = ctx.fetch(new Sco(semlicid));   
                    licseminarsMap.put("" + semlicid.getDatabaseId(), licrow);
                    // A missing or failing quota lookup leaves no quotaMap entry, and that
                    // session's quota is reported as 0.
                    try
                    {
                        Row quota = ACLDAL.getQuota(ctx, licrow.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaMap.put("" + semlicid.getDatabaseId(), quota);
                    }catch(Exception ex)
                    {
                        /*continue, dont worry if quota is  not present*/
                    }
                }
            }
        }
        
        // Second pass over the same rows. Every semid and its folder were cached in the first
        // pass, so the map lookups below only miss if a fetch failed there.
        Iterator iter1 = sessionrows.iterator();
        while (iter1.hasNext()) {
            String sessionXML = "";
            Row row = (Row) iter1.next();
            long sessionid = row.getLong("sessionid");
            long account = row.getLong("account-id");
            String sessionname = row.getString("name");   
            long semid = row.getLong("semid");
            Row seminarRow = seminarsMap.get("" + semid);
            String seminarname = seminarRow.getString(Sco.NAME);
            Row licRow = licseminarsMap.get("" + seminarRow.getId(Sco.FOLDER_ID).getDatabaseId());
            String licname = licRow.getString(Sco.NAME);
            
            // quotaMap was keyed by the folder-id, so this lookup only hits if the fetched folder
            // row's id matches that folder-id.
            Row quotaRow = quotaMap.get("" + licRow.getId(Sco.ID).getDatabaseId());
            long quota = (quotaRow != null) ? quotaRow.getLong(AclQuota.LIMIT): 0;
            
            String type = row.getString("session-type");
           
            // Session type "5" becomes "seminarsession" and "16" becomes "event". Any other value
            // is written out unchanged.
            if(type.equalsIgnoreCase("5"))
            {
                type = "seminarsession";
            }
            else if(type.equalsIgnoreCase("16")){
                
                type= "event";
            }
            long expload = row.getLong("expload");
            
            Date sDate = row.getDate("date-begin", ctx.getTimezone());
            // A session with no begin or end date gets an empty attribute rather than being
            // skipped.
            String stdate = sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true):"";
            
            Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true):"";
            // Only the three name fields are escaped. The ids, load, quota and dates are numbers
            // or ISO 8601 text, and type is either a fixed word or the raw session-type value.
            sessionXML = "<session  sessionid=\"" + sessionid + "\" semid=\"" + semid + "\" accountid=\"" + account + "\" expected-load=\"" + expload + "\" name=\"" + escapeSeminarName(sessionname) + "\" type=\"" + type + "\" startdate=\"" + stdate + "\""
                       + " enddate=\"" + endate + "\" seminarname=\"" + escapeSeminarName(seminarname) + "\" license=\"" + escapeSeminarName(licname) + "\" quota=\"" + quota + "\"";
            sessionXML += " />";
            buffer.append(sessionXML);
                                    
        }
        return buffer.toString();
    }
    
    private static class getClusterSeminarLoad extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-cluster-seminar-load";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            final Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
            
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            // Both dates are required here, unlike in validate-seminar-load, which passes them
            // through unchecked.
            if (startdate == null)
            {
                throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
            }
            
            Date enddate = sco.getDate(Sco.DATE_END);
            if (enddate == null)
            {
                throw new StatusException.Invalid.NotAllowed(Sco.DATE_END, 0);
            }
            
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            long ret = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
            // The result goes back as a single row with field "load", under the "clusterload" key.
            Row row = Row.emptyRow();
            row.set("load", ret);
            resp.add("clusterload", row);
        }

    }
    
    private static class validateSeminarLoad extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "validate-seminar-load";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }
        
        @Override
        public long getAccess()
        {
            return 1L;
        }
        
        @Override
        public String getModuleId()
        {
            return "SCO";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception
        {
            final Sco sco = new Sco(req);
            
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            Date enddate = sco.getDate(Sco.DATE_END);
            String strLoad = req.getString(FieldName.AF_SEMINAR_EXPECTED_LOAD);
            int newload = 0;
            // A missing or non-numeric expected load is taken as 0 rather than rejected.
            try {newload = Integer.parseInt(strLoad);}
            catch (Exception ex) { 
                logger.info("Invalid seminar-expected-load value  " + strLoad + " is passed. use new load value 0 ");
                newload = 0;
            }
            
            Id scoId = sco.getId(Sco.ID);
            long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId); 
                
            int allowedLoad = ConfigProperty.maxConcurrencyAllowedPerCluster;
            int expectedMeetingLoad = ConfigProperty.expectedMeetingLoad;
            long currentload = 0;
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            // If the load calculation fails, it counts as 0 and validation carries on.
            try {   
                currentload = getScheduledSeminarsLoad(ctx, startdate, enddate, loadvalue);
            } catch (Exception ex) {
                logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = " + ex.getMessage());
            }
            
            // The session's previously stored load is subtracted, so re-validating an existing
            // session counts only the change. For example, current 500 + meeting 100 + new 300 -
            // existing 200 = 700.
            long totalExpectedLoad = currentload + expectedMeetingLoad + newload - existingSemLoad;
            logger.info("Total expected seminar load calculated based on current load " + currentload + " and expected meeting load " + expectedMeetingLoad + " is " + totalExpectedLoad);
            
            // Exceeding the cluster limit only logs a warning. Nothing is thrown and nothing is
            // added to the response.
            if (totalExpectedLoad > allowedLoad) {
                logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; "
                        +"sco_id="+scoId.getDatabaseId()+"; start_time="+startdate+"; end_time=" + enddate + "; num_users="+newload);
            }            
        }
        
    }
    
    private static class getAllSeminars extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-all-seminars";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }
        
        @Override
        public long getAccess()
        {
            return 1L;
        }
        
        @Override
        public String getModuleId()
        {
            return "SCO";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);

            // Only seminar SCOs are served. Any other SCO gets an error log and a response without
            // a "seminars" entry.
            if (ScoLicenseTypeManager.isSeminar(ctx,sco))
            {
                Date startdate = sco.getDate(Sco.DATE_BEGIN);
                Date enddate = sco.getDate(Sco.DATE_END);
                // Read permission on the SCO is checked before it is fetched. The account id used
                // for the listing comes from the SCO row, not from the caller's own account.
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
                Row scoRow = ctx.fetch(new Sco(req.getId(Sco.ID)));
                long account_id = scoRow.getLong("account-id");
                String xml = ScoDAL.getAllAccountSeminarsInTimeframe(ctx, account_id, startdate, enddate);
                Row row = Row.emptyRow();
                row.set("seminarxml", xml);
                resp.add("seminars", row);
            }
            else
            {
                logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
            }

        }
    }

    private static class CreateDefaultMeeting extends ActionHandler
    {
        public String getName()
        {
            return "create-default-meeting";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception
        {
            if (req.contains(Sco.ICON))
            {
                // For virtual classrooms, both permission checks run before sco-update. If either
                // dispatch throws, the meeting is never created. The SKU-specific check's response
                // is discarded.
                if (req.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
                {
                    ctx.dispatch("virtual-classroom-permissions-check", req, resp);
                    ActionRequest preq = new ActionRequest(new HashMap(), ctx);
                    preq.set(Acl.ID, req.getId(Sco.FOLDER_ID));
                    preq.set("permissions-granted", "bit-author");
                    preq.set(Sco.ICON, Sco.ICON_VIRTUAL_CLASSROOM);
                    ActionResponse presp = new ActionResponse();
                    ctx.dispatch("permissions-check-sku-specific", preq, presp);    
                }
                
            }
            // sco-update writes into the caller's own response, so its result is what
            // create-default-meeting returns.
            ctx.dispatch("sco-update", req, resp);
            
            //set public permissions
            ActionRequest areq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aresp = new ActionResponse();
            
            try
            {
                // Public access is set to denied only when the account has the
                // accepted-guest-entry feature row.
                Row r = AccountDAL.getSpecificFeature(ctx, req.getId(Account.ID), AccountFeature.FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY);
                if(r!=null)
                {
                    areq.set(Acl.ID, req.getId(Sco.ID));
                    areq.set(Principal.ID, Principal.ID_PUBLIC);
                    areq.set(AclEntry.PERMISSION, "denied");
                    ctx.dispatch("permissions-update", areq, aresp);
                }
            }catch(Exception e)
            {
                logger.error("Failed to update permissions in create-default-meeting ", e.getMessage());
            }
        }

    }

    // Creates a sco or updates an existing one from the request
    private static class ScoUpdate extends ActionHandler
    {
        public static final String LOG_HEADER = "ScoUpdate";

        public String getName()
        {
            return "sco-update";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

        /**
         * Order matters here. The request is cleaned up first, then a new ACL is made for a new sco
         * and seminar load is checked. Then the sco row is saved, source data is copied and validated,
         * and the per-sco ACL fields, theme and event follow-ups are written last.
         */
        public void execute ( Context ctx, ActionRequest req, ActionResponse resp ) throws Exception
        {

          // Runs before the Sco is built from the request below, so the copy already holds the
          // escaped event name.
          if ( req.contains ( Sco.TYPE ) && req.getString ( Sco.TYPE ).equals ( Sco.TYPE_EVENT ) && TextUtil.stringContainHtml ( req.getString ( Sco.NAME ) ) )
          {
            req.set ( Sco.NAME, XSLTExtensions.escapeHtml ( req.getString ( Sco.NAME ) ) );
          }

          // The permission check runs only when the flag is exactly "true" or "false". Any other value
          // skips both the check and the field update below.
          if ( req.contains ( "enter-room-members-without-host-flag" ) && ( req.getString ( "enter-room-members-without-host-flag" ).equals ( "true" ) || req.getString ( "enter-room-members-without-host-flag" ).equals ( "false" ) ) )
          {
            ctx.checkPermissions ( 8L, req.getId ( Sco.ID ) );
          }
          if ( req.contains ( "enter-room-members-without-host-flag" ) && req.getString ( "enter-room-members-without-host-flag" ).equals ( "true" ) )
          {
            AclManager.updateAclField ( ctx, req.getId ( Sco.ID ), FieldName.ENTER_ROOM_MEMBERS_WITHOUT_HOST, "true" );
          } else if ( req.contains ( "enter-room-members-without-host-flag" ) && req.getString ( "enter-room-members-without-host-flag" ).equals ( "false" ) )
          {
            AclManager.updateAclField ( ctx, req.getId ( Sco.ID ), FieldName.ENTER_ROOM_MEMBERS_WITHOUT_HOST, "false" );
          }
          // An empty URL is dropped before the Sco is built, so an empty value never reaches the sco
          // row.
          if ( req.contains ( Sco.URL ) && req.getString ( Sco.URL ).equals ( "" ) )
            req.remove ( Sco.URL );
          boolean newSco = false;
          Sco sco = new Sco ( req );
          validateContentFileType ( ctx, req );
          validateScoIdEventType ( req, "ScoUpdate" );
          blockRenamingCurrResourceFolder ( ctx, sco );
          // in case of new sco ( no id and parent acl instead )
          if ( !req.contains ( Sco.ID ) && req.contains ( Sco.FOLDER_ID ) )
          {
            ctx.checkPermissions ( 8L, req.getId ( Sco.FOLDER_ID ) );
            Row acl = new Acl ();
            acl.set ( Acl.PARENT_ID, req.getId ( Sco.FOLDER_ID ) );
            ctx.update ( acl );
            sco.set ( Sco.ID, acl.getId ( Acl.ID ) );
          }

          // For events this is replaced below by the ACL of the attached content, so the parent lookup
          // then uses the content's parent.
          Row aclSco = ctx.fetch ( new Acl ( (Id) sco ) );
          boolean isFolder = false;
          boolean isContent = false;
          boolean isMeeting = false;
          boolean isLookupSchedule = true;

          if ( sco.contains ( Sco.TYPE ) )
          {
            if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
            {
              isFolder = true;
            }
            if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_CONTENT ) )
            {
              isContent = true;
            }
            if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_MEETING ) )
            {
              isMeeting = true;
            }

          }

          // Counted as a folder only so the seminar quota and load block below is skipped.
          if ( req.contains ( "set-account-id" ) )
          {
            isFolder = true;// or setting account from the advanced settings
          }

          // both event's sco+acl+content and seminar's sco+acl are valid cases
          // for an event-acl-id, find the content-acl-id and find the seminar-acl-id
          Row eventContentSco = null;
          // special case: in case of change of content-info, we should allow the
          // user to deduct the load if it's a seminar event
          Row eventPrevContentSco = null;

          boolean isEventContentScoSeminar = false;
          boolean isEventPrevContentScoSeminar = false;
          boolean checkedSessionConflictAndLoad = false;
          // The event content comes from source-sco-id in the request if given, otherwise from the
          // content already attached. If neither is found, eventContentSco stays null and the load
          // checks are skipped.
          if ( sco.contains ( Sco.ID ) && EventManager.isEvent ( ctx, sco.getId ( Sco.ID ) ) )
          {
            // get the content aclSco
            try
            {
              eventPrevContentSco = ctx.fetch ( new Sco ( EventManager.getEventContent ( ctx, sco.getId ( Sco.ID ) ) ) );
            }
            catch ( StatusException.NoData data )
            {
            }

            if ( req.contains ( Sco.SOURCE_ID ) )
              eventContentSco = new Sco ( req.getId ( Sco.SOURCE_ID ) );
            else
            {
              eventContentSco = eventPrevContentSco;
              if ( eventContentSco == null )
              {
                logger.info ( "unable to retrieve source-sco-id or the selected-content-info yet for this event" );
                logger.info ( "if a seminar is attached to this event then, its schedule or load is not validated yet for load calculations" );
              }
            }

            if ( eventContentSco != null )
              aclSco = ctx.fetch ( new Acl ( eventContentSco.getId ( Sco.ID ) ) );
          }

          Row parentSco = null;
          try
          {
            // If the parent is not found as an active sco, it is looked up again as a disabled sco. If
            // both lookups fail, parentSco stays null and all quota and load checks are skipped.
            parentSco = ctx.fetch ( new Sco ( aclSco.getId ( Acl.PARENT_ID ) ) );
          }
          catch ( StatusException.NoData e )
          {
            Sco disabledSco = new Sco ( aclSco.getId ( Acl.PARENT_ID ) );
            disabledSco.set ( Sco.DISABLED, true );
            try
            {
              parentSco = ctx.fetch ( disabledSco );
            }
            catch ( StatusException.NoData data )
            {
            }
          }
          if ( ( parentSco != null ) )
          {
            boolean isTree = Sco.TYPE_TREE.equals ( parentSco.getString ( Sco.TYPE ) );
            Row quota = null;
            // The seminar quota applies only when the parent is a seminar and this sco is not a
            // folder, content or tree.
            if ( ScoLicenseTypeManager.isSeminar ( ctx, parentSco.getId ( Sco.ID ) ) && !isFolder && !isContent && !isTree )

            {
              quota = QuotaManager.getSeminarQuota ( ctx, parentSco.getId ( Sco.ID ), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING );
              // For a named-webinar quota, the user's webinar license must be the quota sco or lie
              // under it. Without a login the license is null. Access is denied only for meetings or
              // when user-webinar-selected is sent.
              if ( quota.getString ( AclQuota.QUOTA_ID ).equals ( AclQuota.TYPE_NAMED_WEBINAR ) )
              {
                Id webinarLicense = null;
                try
                {
                  // get my webinarlicense-id
                  webinarLicense = ScoDAL.getMyWebinarLicenseId ( ctx, ctx.getUser () );
                }
                catch ( StatusException.NoAccess.NoLogin e )
                {
                  webinarLicense = null;
                }
                // if not in the right quota container, deny access
                if ( ( webinarLicense == null || !isScoEqualOrChild ( ctx, webinarLicense, quota.getId ( AclQuota.ID ) ) ) && ( req.contains ( "user-webinar-selected" ) || isMeeting ) )
                  throw new StatusException.NoAccess.Denied ();
              }
              if ( eventContentSco != null )
              {
                if ( quota == null )
                  quota = QuotaManager.getQuotaForScheduledSession ( ctx, parentSco.getId ( Sco.ID ) );

                Row evtSco = ctx.fetch ( sco );
                // The event's source is pointed at the content ACL before the dates and load are
                // checked.
                evtSco.set ( Sco.SOURCE_ID, aclSco.getId ( Acl.ID ) );
                Date dateBeginBasedOnTz = evtSco.getDate ( Sco.DATE_BEGIN );
                Date dateEndBasedOnTz = evtSco.getDate ( Sco.DATE_END );
                // new event date-time-range changed
                if ( req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) && ( !req.getDate ( Sco.DATE_BEGIN ).equals ( evtSco.getDate ( Sco.DATE_BEGIN ) ) || !req.getDate ( Sco.DATE_END ).equals ( evtSco.getDate ( Sco.DATE_END ) ) ) )
                {
                  evtSco.set ( Sco.DATE_BEGIN, req.getDate ( Sco.DATE_BEGIN ) );
                  evtSco.set ( Sco.DATE_END, req.getDate ( Sco.DATE_END ) );

                  TimeZone timeZone = req.contains ( "time-zone-id" ) ? ACLDAL.getTimeZoneByTimeZoneId ( ctx, req.getId ( "time-zone-id" ) ) : AclManager.getTimeZone ( ctx, evtSco.getId ( Sco.ID ) );
                  dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_BEGIN ), timeZone );
                  dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_END ), timeZone );
                }
                long newload = 0;
                if ( quota != null )
                {
                  newload = getNewSeminarLoad ( ctx, quota, req, true );
                }
                boolean isMarketoAccount = AccountManager.isMarketoAccount ( ctx, parentSco.getId ( Sco.ACCOUNT_ID ) );
                if ( !isMarketoAccount )
                {
                  Pair<Boolean, Boolean> isLargeSeminarPair = isLargeSeminar ( ctx, parentSco.getId ( Sco.ID ) );
                  // for large seminar license check
                  if ( ( quota != null ) && ( isLargeSeminarPair.getFirst () ) && ConfigProperty.licenseQuotaBasedSessionType )
                  {
                    long now = System.currentTimeMillis ();
                    String quotaThreshold = Integer.toString ( ConfigProperty.quotaValueSemLicenseViolationThreshold );
                    String scheduleBuffer = Integer.toString ( ConfigProperty.largeSeminarScheduleBuffer );
                    // A large seminar must begin at least largeSeminarScheduleBuffer minutes from now.
                    // With a buffer of 30 that is 30*60*1000 = 1,800,000 ms, so a session starting in
                    // 20 minutes is rejected.
                    if ( evtSco.getDate ( Sco.DATE_BEGIN ).getTime () < now + ( ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000 ) )
                      throw new StatusException.Invalid.LargrSessionScheduleError ( Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer );
                  }
                  // Session conflicts and load are checked only for accounts that are not Marketo
                  // accounts.
                  checkSessionConflictAndLoad ( ctx, evtSco, newload, dateBeginBasedOnTz, dateEndBasedOnTz );
                  checkedSessionConflictAndLoad = true;
                }
                else
                {
                  long marketoEventCapacity = req.contains ( "capacity" ) ? req.getLong ( "capacity" ) : MarketoEventManager.getEventCapacity ( ctx, evtSco.getId ( Sco.ID ) );
                  // For Marketo accounts, the capacity from the request or the stored capacity becomes
                  // the load. A value of 0 or less keeps the computed seminar load.
                  newload = marketoEventCapacity > 0 ? marketoEventCapacity : newload;
                }
                // Keep track of the expected seminar load of the event
                AclField af = new AclField ();
                af.set ( AclField.ID, sco.getId ( Sco.ID ) );
                af.set ( AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD );
                af.set ( AclField.VALUE, newload );
                ctx.update ( af );
              }
            }
          }

          // use the context language as default if not specified
          if ( !sco.contains ( Sco.LANG ) && !req.contains ( Sco.ID ) )
            sco.set ( Sco.LANG, ctx.getLanguage () );
          // For a new sco this checks the freshly created ACL, which already inherits from the folder.
          ctx.checkPermissions ( 8L, sco );

          String type = null;
          String icon = null;
          Row scoInfo = null;
          Id accountId = null;
          try
          {
            // NoData here means the sco row does not exist yet and leads to the create branch. A
            // NoData from any later fetch inside this try block also ends up there.
            scoInfo = ctx.fetch ( sco );
            type = scoInfo.getString ( Sco.TYPE );
            icon = scoInfo.getString ( Sco.ICON );
            accountId = scoInfo.getId ( Sco.ACCOUNT_ID );
            if ( sco.contains ( Sco.NAME ) )
            {
              //on html events, we update only the name and so we don't need to check here for type of sco id
              if ( type.equals ( Sco.TYPE_EVENT ) && TextUtil.stringContainHtml ( sco.getString ( Sco.NAME ) ) )
                sco.set ( Sco.NAME, XSLTExtensions.escapeHtml ( sco.getString ( Sco.NAME ).trim () ) );
              else
                sco.set ( Sco.NAME, sco.getString ( Sco.NAME ).trim () );
            }

            // The type of an existing sco cannot be changed. A different type in the request fails as
            // Invalid.Format.
            if ( req.contains ( Sco.TYPE ) && !req.getString ( Sco.TYPE ).equals ( type ) )
            {
              throw new StatusException.Invalid.Format ( Sco.TYPE, 0 );
            }
            if ( ScoLicenseTypeManager.isVirtualClassroom ( scoInfo, Sco.TYPE_MEETING ) )
            {
              Map<String, String[]> map = new HashMap<String, String[]> ();
              map.put ( "sco-id", new String[] { scoInfo.getString ( Sco.ID ) } );
              ActionRequest aReq = new ActionRequest ( map, ctx );
              ctx.dispatch ( "virtual-classroom-permissions-check", aReq, resp );
            }

            if ( sco.contains ( Sco.SOURCE_ID ) )
            {
              Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
              // Content that is not a course takes its assets and ACL fields from the source sco.
              if ( Sco.TYPE_CONTENT.equals ( type ) && !Sco.ICON_COURSE.equals ( icon ) )
              {
                updateAssets ( ctx, new Sco ( ctx, sourceSco ), sco );
                AclManager.copyAclFields ( ctx, sco.getId ( Sco.SOURCE_ID ), sco.getId ( Sco.ID ) );
              }
              // The language is inherited from the source only if the sco has none and the request
              // sets none.
              if ( scoInfo.getString ( Sco.LANG ) == null && !req.contains ( Sco.LANG ) )
                sco.set ( Sco.LANG, sourceSco.getString ( Sco.LANG ) );
            }

            if ( type.equals ( Sco.TYPE_EVENT ) )
            {
              // The context zone is set to GMT while the dates are converted and saved. This way the
              // already converted dates are stored without a second shift. The original zone is
              // restored afterwards.
              if ( req.contains ( Preferences.TIME_ZONE_ID ) && req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) )
              {
                TimeZone originalTz = ctx.getTimezone ();
                ctx.setTimezone ( TimeZone.getTimeZone ( "GMT" ) );

                TimeZone timeZone = ACLDAL.getTimeZoneByTimeZoneId ( ctx, req.getId ( Preferences.TIME_ZONE_ID ) );
                Date dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_BEGIN ), timeZone );
                Date dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_END ), timeZone );

                sco.set ( Sco.DATE_BEGIN, dateBeginBasedOnTz );
                sco.set ( Sco.DATE_END, dateEndBasedOnTz );
                ctx.update ( sco );

                ctx.setTimezone ( originalTz );
              }
              else
                ctx.update ( sco );
              // Update event scheduled end time aclField
              AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_EVENT_SCHEDULED_END_TIME );
              // The event is fetched again so the stored end time is used even when the request had no
              // dates. The value is saved as epoch milliseconds.
              Row event = ctx.fetch ( sco );
              aclField.set ( AclField.VALUE, event.getDate ( Sco.DATE_END ).getTime () );
              ctx.update ( aclField );
            }
            else if ( req.contains ( Preferences.TIME_ZONE_ID ) )
            {
              // A time-zone-id in the request makes the update use the sco's own zone. The context
              // zone is restored after the update.
              TimeZone originalTz = ctx.getTimezone ();
              ctx.setTimezone ( AclManager.getTimeZone ( ctx, sco.getId ( Sco.ID ) ) );
              ctx.update ( sco );
              ctx.setTimezone ( originalTz );
            }
            else
              ctx.update ( sco );

          }
          catch ( StatusException.NoData e )
          {
            // Create branch. Folder and account come from the parent of the ACL made earlier, and the
            // version starts at 0.
            newSco = true;
            Row acl = ctx.fetch ( new Acl ( (Id) sco ) );
            Row parent = ctx.fetch ( new Sco ( acl.getId ( Acl.PARENT_ID ) ) );
            sco.set ( Sco.FOLDER_ID, parent.getId ( Sco.ID ) );
            sco.set ( Sco.ACCOUNT_ID, parent.getId ( Sco.ACCOUNT_ID ) );
            sco.set ( Sco.VERSION, 0l );
            accountId = parent.getId ( Sco.ACCOUNT_ID );
            // A new sco without a type becomes content. Its icon later defaults to the type name on
            // line 400.
            if ( !sco.contains ( Sco.TYPE ) )
              sco.set ( Sco.TYPE, Sco.TYPE_CONTENT );
            type = sco.getString ( Sco.TYPE );
            // a new meeting with simulated live enabled uses the account's simulated live template as source
            if ( !req.contains ( Sco.SOURCE_ID ) && req.contains ( "enable-simulated-live" ) && req.getBoolean ( "enable-simulated-live" ) && sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_MEETING ) )
            {
              sco.set ( Sco.SOURCE_ID, getOrCreateSimulatedLiveTemplateForAccount ( ctx ) );
            }

            if ( sco.contains ( Sco.NAME ) )
              sco.set ( Sco.NAME, sco.getString ( Sco.NAME ).trim () );
            else if ( !Sco.TYPE_LINK.equals ( type ) )
              sco.set ( Sco.NAME, "" );

            if ( sco.contains ( Sco.SOURCE_ID ) && req.contains ( "copy-source-metadata" ) && req.getBoolean ( "copy-source-metadata" ) )
            {
              // special case.

              Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) ); // this
                                                                                     // was
                                                                                     // the
                                                                                     // sco
                                                                                     // selected
                                                                                     // for
                                                                                     // copy
                                                                                     // with
                                                                                     // different
                                                                                     // params
                                                                                     // in
                                                                                     // request,
                                                                                     // which
                                                                                     // is
                                                                                     // selected
                                                                                     // content
                                                                                     // from
                                                                                     // HTML
                                                                                     // page
              try
              {
                // When the source is an archive link, the sco it points to is copied instead. Any
                // failure here keeps the original source.
                if ( Sco.TYPE_LINK.equals ( sourceSco.getString ( Sco.TYPE ) ) && Sco.ICON_ARCHIVE.equals ( sourceSco.getString ( Sco.ICON ) ) )
                {
                  // change sourceSco to new source
                  Row sourceArchiveSco = ctx.fetch ( new Sco ( sourceSco.getId ( Sco.SOURCE_ID ) ) );
                  sourceSco = sourceArchiveSco;

                }
              }
              catch ( Exception e1 )
              {
              }
              if ( req.contains ( Sco.DISPLAY_SEQ ) )
              {
                sourceSco.set ( Sco.DISPLAY_SEQ, req.getLong ( Sco.DISPLAY_SEQ ) );
              }
              boolean incrementName = req.contains ( "increment-name" ) && req.getBoolean ( "increment-name" );
              // The copy replaces sco, so everything after this uses the row that copyOrLink returns.
              sco = copyOrLink ( ctx, new Sco ( ctx, sourceSco ), new Acl ( acl ), Sco.TYPE_CONTENT.equals ( type ), false, ( !req.contains ( Sco.ICON ) ) ? null : req.getString ( Sco.ICON ), incrementName );
            }
            else
            {
              if ( !sco.contains ( Sco.ICON ) )
                sco.set ( Sco.ICON, sco.getString ( Sco.TYPE ) );

              if ( ScoLicenseTypeManager.isVirtualClassroom ( sco, Sco.TYPE_MEETING ) )
              {
                Map<String, String[]> map = new HashMap<String, String[]> ();
                map.put ( "sco-id", new String[] { sco.getString ( Sco.ID ) } );
                ActionRequest aReq = new ActionRequest ( map, ctx );
                ctx.dispatch ( "virtual-classroom-permissions-check", aReq, resp );

                // A named virtual-classroom manager with no owned room gets a room row. It links the
                // new ACL, the user and the account's named VC license.
                Id myOwnerId = ScoDAL.getMyScoOwnerPrincipalId ( ctx, sco.getId ( Sco.FOLDER_ID ), sco.getId ( Sco.ACCOUNT_ID ) );

                if ( ctx.isNamedVirtualManager () && myOwnerId == null )
                {
                  Row licenseSco = ScoDAL.getNamedVCLicenseSco ( ctx, sco.getId ( Sco.ACCOUNT_ID ) );
                  NamedVCRoom room = new NamedVCRoom ();
                  room.set ( NamedVCRoom.ID, acl.getId ( Acl.ID ) );
                  room.set ( NamedVCRoom.PRINCIPAL_ID, ctx.getUser () );
                  room.set ( NamedVCRoom.LICENSE_ID, licenseSco.getId ( Sco.ID ) );
                  ctx.update ( room );
                }
              }
              // If a curriculum is found for this folder, its parent must not be a folder. NoData from
              // either lookup skips the rule.
              if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
              {
                try
                {
                  TrainingManager.fetchCurriculumBySco ( ctx, sco );
                  Row parentScoInfo = ctx.fetch ( new Sco ( sco.getId ( Sco.FOLDER_ID ) ) );
                  if ( parentScoInfo.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
                    throw new StatusException.Invalid.IllegalParent ( LearningPath.CURRICULUM_ID, 4 );
                }
                catch ( StatusException.NoData data )
                {
                }
              }

              if ( req.contains ( Sco.URL ) && req.getString ( Sco.URL ).length () > 0 )
              {
                sco.set ( Sco.URL, Sco.validateUrlFragment ( req.getString ( Sco.URL ) ) );
              }
              else
              {
                sco.setURL ();
              }

              // create preferences entry for this sco
              Row accountPreferences = ctx.fetch ( new Preferences ( ctx.isLoggedIn () ? ctx.getUser () : parent.getId ( Sco.ACCOUNT_ID ) ) );
              Preferences scoPreferences = new Preferences ( accountPreferences );
              scoPreferences.set ( Preferences.ID, sco.getId ( Sco.ID ) );
              if ( req.contains ( Preferences.TIME_ZONE_ID ) )
                scoPreferences.set ( Preferences.TIME_ZONE_ID, req.getId ( Preferences.TIME_ZONE_ID ) );
              ctx.update ( scoPreferences );
              TimeZone originalTz = ctx.getTimezone ();
              // Runs after the preferences are saved, because the time zone lookup is keyed by this
              // new sco's id.
              ctx.setTimezone ( AclManager.getTimeZone ( ctx, sco.getId ( Sco.ID ) ) );

              if ( !req.contains ( Sco.LANG ) )
                sco.set ( Sco.LANG, scoPreferences.getString ( Preferences.LANG ) );
              ctx.update ( sco );

              // isMeeting reflects the type given in the request, not a type taken from a copied
              // source.
              if ( isMeeting && !ConfigProperty.isBAMA )
              {
                createTemplateContentForAccount ( ctx );
              }
              ctx.setTimezone ( originalTz );
              icon = sco.getString ( Sco.ICON );
            }
          }

          // The check needs both dates in the request. Unparseable dates skip it without an error.
          // With a maximum of 86,400,000 ms, a span from 09:00 one day to 09:01 the next day is
          // rejected.
          if ( EventManager.isEvent ( ctx, sco.getId ( Sco.ID ) ) && ( ( req.contains ( "event-type" ) && "seminar".equalsIgnoreCase ( req.getString ( "event-type" ) ) ) || ( parentSco != null && ScoLicenseTypeManager.isSeminar ( ctx, parentSco.getId ( Sco.ID ) ) ) ) )
          {
            // a seminar event may not last longer than the configured maximum duration
            try
            {
              if ( req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) )
              {
                SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd'T'HH:mm" );
                Date ds = sdf.parse ( req.getString ( Sco.DATE_BEGIN ) );
                Date de = sdf.parse ( req.getString ( Sco.DATE_END ) );
                if ( ( de.getTime () - ds.getTime () ) > ConfigProperty.maxEventWithSeminarDuration )
                  throw new StatusException.Invalid.Range ( Sco.DATE_BEGIN, 2, Sco.DATE_END, null );
              }
            }
            catch ( ParseException e )
            {
            }
          }

          Row courseSourceSco = null;
          boolean isCourse = Sco.TYPE_CONTENT.equals ( type ) && Sco.ICON_COURSE.equals ( icon );
          boolean isCourseLink = Sco.TYPE_LINK.equals ( type ) && Sco.ICON_COURSE.equals ( icon );
          String scoTag = "";
          // For a course or course link, the sco's tag is read first; a missing tag is ignored. Then
          // the source link chain is followed to its first non-link sco, and assets and ACL fields are
          // copied from it. The tag is written back on line 584, so the sco keeps its own tag.
          if ( ( icon != null ) && sco.contains ( Sco.SOURCE_ID ) && ( isCourse || isCourseLink ) )
          {
            try
            {
              Row scoTagRow = ctx.fetch ( new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SCO_TAG ) );
              scoTag = scoTagRow.getString ( AclField.VALUE );
            }
            catch ( Exception e )
            {
            }
            courseSourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
            while ( Sco.TYPE_LINK.equals ( courseSourceSco.getString ( Sco.TYPE ) ) )
            {
              courseSourceSco = ctx.fetch ( new Sco ( courseSourceSco.getId ( Sco.SOURCE_ID ) ) );
            }
            updateAssets ( ctx, new Sco ( ctx, courseSourceSco ), sco );
            AclManager.copyAclFields ( ctx, courseSourceSco.getId ( Sco.ID ), sco.getId ( Sco.ID ) );
          }

          if ( sco.contains ( Sco.SOURCE_ID ) )
          {
            Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
            String sourceScoType = sourceSco.getString ( Sco.TYPE );
            String sourceScoIcon = sourceSco.getString ( Sco.ICON );
            // Content must have a content source. The exceptions are courses whose resolved source is
            // content, and custom themes whose icon matches.
            if ( Sco.TYPE_CONTENT.equals ( type ) && !Sco.TYPE_CONTENT.equals ( sourceScoType ) && ( !isCourse && !isCourseLink || courseSourceSco == null || !Sco.TYPE_CONTENT.equals ( courseSourceSco.getString ( Sco.TYPE ) ) ) && !( sourceScoType.equals ( Sco.TYPE_CUSTOM_THEME ) && icon.equals ( sourceScoIcon ) ) )
              throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );
            if ( Sco.TYPE_MEETING.equals ( type ) && !Sco.TYPE_MEETING.equals ( sourceScoType ) )
              throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );

            // ACL fields are copied from the source unless both the sco and its source are virtual
            // classrooms.
            if ( !ScoLicenseTypeManager.isVirtualClassroom ( ( scoInfo == null ) ? sco : scoInfo, Sco.TYPE_MEETING ) || !ScoLicenseTypeManager.isVirtualClassroom ( sourceSco, null ) )
            {
              AclManager.copyAclFields ( ctx, sco.getId ( Sco.SOURCE_ID ), sco.getId ( Sco.ID ) );
            }
            // A link may not point to another link.
            if ( Sco.TYPE_LINK.equals ( type ) && Sco.TYPE_LINK.equals ( sourceScoType ) )
            {
              throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );

            }
          }
          // update references
          if ( req.contains ( "update-links" ) && req.getBoolean ( "update-links" ) )
            updateLinks ( ctx, sco );

          // The update-links flag is stored whether it is true or false. Links are rewritten only when
          // it is true.
          if ( req.contains ( "update-links" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_UPDATE_LINKED_ITEM );
            aclField.set ( AclField.VALUE, req.getBoolean ( "update-links" ) );
            ctx.update ( aclField );
          }

          if ( req.contains ( "enable-simulated-live" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_ENABLE_SIMULATED_LIVE );
            aclField.set ( AclField.VALUE, req.getBoolean ( "enable-simulated-live" ) );
            ctx.update ( aclField );
          }

          if ( req.contains ( "transcription-enabled" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_IS_TRANSCRIPTION_ENABLED );
            aclField.set ( AclField.VALUE, req.getBoolean ( "transcription-enabled" ) );
            ctx.update ( aclField );
          }

          if ( req.contains ( "recording-resources-enabled" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_IS_RECORDING_RESOURCES_ENABLED );
            aclField.set ( AclField.VALUE, req.getBoolean ( "recording-resources-enabled" ) );
            ctx.update ( aclField );
          }

          if ( req.contains ( "genai-recording-summary-viewer" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_GENAI_RECORDING_SUMMARY_VIEWER );
            aclField.set ( AclField.VALUE, req.getBoolean ( "genai-recording-summary-viewer" ) );
            ctx.update ( aclField );
          }

          if ( req.contains ( "genai-recording-chapter-viewer" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_GENAI_RECORDING_CHAPTER_VIEWER );
            aclField.set ( AclField.VALUE, req.getBoolean ( "genai-recording-chapter-viewer" ) );
            ctx.update ( aclField );
          }

          // suspend-room is stored only for virtual classrooms and is ignored otherwise.
          if ( ( ScoLicenseTypeManager.isVirtualClassroom ( ( scoInfo != null ) ? scoInfo : sco, null ) ) && req.contains ( "suspend-room" ) )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SUSPEND_ROOM );
            aclField.set ( AclField.VALUE, req.getBoolean ( "suspend-room" ) );
            ctx.update ( aclField );
          }

          if ( ( isCourse || isCourseLink ) && ( scoTag != null ) && !scoTag.isEmpty () )
          {
            AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SCO_TAG );
            aclField.set ( AclField.VALUE, scoTag );
            ctx.update ( aclField );
          }

          // Only newly created scos are returned in the response.
          if ( newSco )
          {
            Row newScoInfo = ctx.fetch ( sco );
            Sco s = new Sco ( ctx, newScoInfo );
            s.contains ( "" ); // call contains on some method
                               // so that all reference fields are loaded
            resp.add ( "sco", s );
          }
          if ( Sco.TYPE_CURRICULUM.equals ( type ) && req.contains ( "curriculum-id" ) )
          {
            ctx.dispatch ( "resource-folder-update", req, resp );
          }
          // If theme-sco-id was passed in
          if ( req.contains ( "theme-sco-id" ) )
          {
            Row roomSco = ctx.fetch ( sco );
            String themeScoId = req.getString ( "theme-sco-id" );
            // create row inexpensively by using emptyRow
            Row themeSetReqRow = Row.emptyRow ();
            themeSetReqRow.set ( Sco.ID, roomSco.getString ( Sco.ID ) );
            themeSetReqRow.set ( "theme-sco-id", themeScoId );
            ActionRequest customThemeReq = new ActionRequest ( themeSetReqRow, ctx );
            ctx.dispatch ( "set-selected-theme", customThemeReq, new ActionResponse () );
          }
          // update scheduled activation time in case the date-begin or source-sco-id
          // is updated
          if ( Sco.TYPE_EVENT.equals ( type ) )
          {
            Row evtSco = ctx.fetch ( sco );

            if ( ( sco.contains ( Sco.DATE_BEGIN ) && evtSco.getString ( Sco.SOURCE_ID ) != null ) || ( ( sco ).contains ( Sco.SOURCE_ID ) && ( evtSco ).getString ( Sco.DATE_BEGIN ) != null ) ) // check
                                                                                                                                                                                                 // if
                                                                                                                                                                                                 // active-source
                                                                                                                                                                                                 // can
                                                                                                                                                                                                 // be
                                                                                                                                                                                                 // fetched
                                                                                                                                                                                                 // only
                                                                                                                                                                                                 // when
                                                                                                                                                                                                 // source
                                                                                                                                                                                                 // and
                                                                                                                                                                                                 // date-begin
                                                                                                                                                                                                 // present
            {
              EventManager.scheduleActivateEventInAdvanceAction ( ctx, evtSco );
            }

            // At or above veryLargeSeminarQuota the event is registered or updated for a reservation.
            // Below it, any existing reservation (capacity above -1) is deleted. A failed read of the
            // expected load counts as 0, so it also removes an existing reservation.
            if ( ConfigProperty.enableVeryLargeSeminarResourceReservation )
            {
              boolean isMarketoAccount = AccountManager.isMarketoAccount ( ctx, evtSco.getId ( Sco.ACCOUNT_ID ) );
              long eventCapacity = 0;
              if ( isMarketoAccount )
              {
                eventCapacity = req.contains ( "capacity" ) ? req.getLong ( "capacity" ) : MarketoEventManager.getEventCapacity ( ctx, evtSco.getId ( Sco.ID ) );
              }
              else if ( !evtSco.isNull ( Sco.SOURCE_ID ) )
              {
                try
                {
                  AclField expectedLoad = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SEMINAR_EXPECTED_LOAD );
                  eventCapacity = ctx.fetch ( expectedLoad ).getLong ( AclField.VALUE );
                }
                catch ( Exception e )
                {
                  logger.error ( "error in getting seminar expected load", e );
                }
              }
              if ( eventCapacity >= ConfigProperty.veryLargeSeminarQuota )
              {
                WebinarRequestHandler.registerOrUpdate ( ctx, evtSco, eventCapacity );
              }
              else if ( WebinarRequestHandler.getReservedMiniClusterCapacity ( ctx, evtSco.getId ( Sco.ID ) ) > -1 )
              {
                WebinarRequestHandler.deleteWebinar ( evtSco.getLong ( Sco.ACCOUNT_ID ), evtSco.getLong ( Sco.ID ), ConfigProperty.builderZone );
              }
            }
          }
        }


        /**
         * Renaming a folder whose source sco is a curriculum is rejected. Any failure fetching the
         * stored sco is taken as a sco still being created, and the rename goes through.
         */
        private void blockRenamingCurrResourceFolder(Context ctx, Sco sco) throws Exception {
            Row originalSco = null;
            try {
                originalSco = ctx.fetch(new Sco(sco.getId(Sco.ID)));
            } catch (Exception e) {
                return; // sco does not exist yet
            }

            if (Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE))) {
                if (sco.contains(Sco.NAME) && !(originalSco.getString(Sco.NAME)).equals(sco.getString(Sco.NAME))) {
                    Row sourceSco = null;
                    try {
                        sourceSco = ctx.fetch(new Sco(originalSco.getId(Sco.SOURCE_ID)));
                    } catch (StatusException.NoData nde) {
                        sourceSco = null; //if sourceSco is deleted, this shouldn't be blocked
                    }
                    if (sourceSco != null) {
                        if (Sco.TYPE_CURRICULUM.equals(sourceSco.getString(Sco.TYPE)) && Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE))) {
                            throw new StatusException.Invalid.NotAllowed( "name", 0 );
                        }
                    }

                }
            }
        }

    }

    private static class RoomNameUpdateOfMeeting extends ActionHandler {
	    public static final String LOG_HEADER = "UpdateRoomSettingParameter";

        public String getName() {
            return "update-room-setting-parameter";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            if (scoId != null) {
                // A null row means the room has no active meeting, so nothing is sent and the
                // request only logs. A null paramValue also skips all work.
                Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
                if (req.getString("paramValue")!= null) {
                    // The value is URL-decoded here on every server it reaches. The forwarding
                    // branch therefore encodes it twice: URL parsing on the receiving server
                    // undoes one layer and this line undoes the other.
                    req.set("paramValue", URLDecoder.decode(req.getString("paramValue"), "UTF-8"));
                    if (hostScoMapInfo != null) {
                        Id hostID = hostScoMapInfo.getId(Host.ID);
                        // The meeting is handled locally only when its active host has the same
                        // database id as this server. Otherwise the request goes to the host named
                        // in the map row.
                        if (hostID.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                            logger.info("processing request for updating room setting.");
                            sendRoomSettingSoParam(ctx, scoId, req);
                        } else {
                            String externalName = hostScoMapInfo.getString(Host.NAME);
                            if (externalName != null && externalName.length() > 0) {
                                // paramValue is decoded once more by this action on the receiving server
                                String url = ConfigProperty.internalCPSProto + "://" + externalName + getUpdateRoomSettingSoUrl(scoId, encodeParam(req.getString("paramName")), encodeParam(encodeParam(req.getString("paramValue"))), ctx.getSession());
                                logger.info("forwarding request to correct cps.");
                                forwardInternalGetRequest(url);
                            }
                        }
                    } else {
                        logger.info("Host sco map is empty.");
                    }
                }
            }
        }

        private void sendRoomSettingSoParam(Context ctx, Id scoId, ActionRequest req) throws Exception {
            // An account id in the request wins over the one looked up from the sco. The whole
            // request map, including the decoded value, becomes the message payload.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : MeetingDAL.getAccount(ctx, req.getId(Sco.ID));
            String instanceName = RTMPManager.getMeetingInstance(accountId, req.getId(Sco.ID));
            RTMPHandler.sendMessage(instanceName, "updateMeetingSoParameter", req.getMap(), false, false, false);
        }

        private static String encodeParam(String value) throws IOException {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        }

        /**
         * The caller's session id goes into the URL so the forwarded call carries this request's
         * session.
         */
        private String getUpdateRoomSettingSoUrl(Id scoId, String paramName, String paramValue, Id sessionId) throws StatusException.Invalid {
            return "/api/xml?action=update-room-setting-parameter&sco-id="+scoId.getDatabaseId()+"&paramName="+paramName+"&paramValue="+paramValue+"&session="+sessionId.getDatabaseId();
        }

        /**
         * Reading the response code is what sends the request. Any status other than 200 surfaces
         * as an unchecked exception to the action's caller.
         */
        private void forwardInternalGetRequest(String url) throws IOException {
            URL finalURL = new URL(url);
            HttpURLConnection http = (HttpURLConnection) finalURL.openConnection();

            http.setRequestMethod("GET");
            http.setDoOutput(true);

            int responseCode = http.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Unable to connect to the right CPS server, response code is " + responseCode);
            }
        }
    }

    /**
     * Every link gets this sco's name. Description, max retries and tag are copied only when this
     * sco carries them, so absent fields leave the link's own values unchanged.
     */
    private static void updateLinks(Context ctx, Sco sco) throws Exception {
        Rows links = ScoDAL.getScoLinks(ctx, sco);
        Iterator<Row> iter = links.iterator();
        while (iter.hasNext()) {
            try {
                Row row = iter.next();
                Sco editLink = new Sco();
                editLink.set(Sco.ID, row.getId(Sco.ID));
                editLink.set(Sco.NAME, sco.getString(Sco.NAME));
                if (sco.contains(Sco.DESCRIPTION)) {
                    editLink.set(Sco.DESCRIPTION, sco.getString(Sco.DESCRIPTION));
                }
                if (sco.contains(Sco.MAX_RETRIES)) {
                    editLink.set(Sco.MAX_RETRIES, sco.getString(Sco.MAX_RETRIES));
                }
                if (sco.contains(FieldName.AF_SCO_TAG)) {
                    editLink.set(FieldName.AF_SCO_TAG, sco.getString(FieldName.AF_SCO_TAG));
                }

                ctx.update(editLink);
            }
            catch(StatusException.Invalid.Duplicate e) {
                // should not happen
                throw new StatusException.Invalid.Duplicate("sco-link", 0);
            }
        }
    }

    private static class SeminarSessionScoUpdate extends ActionHandler {
        public String getName() {
            return "seminar-session-sco-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean newSco = false;
            long maxQuota = 0;
            req = new ActionRequest(req.getMap(), ctx);
            Sco sco = new Sco(req);
            Row aclSco = ctx.fetch(new Acl((Id) sco));
            Row parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
            if (!sco.contains(Sco.LANG) && !req.contains(Sco.ID)) {
                sco.set(Sco.LANG, ctx.getLanguage());
            }
            ctx.checkPermissions(Context.Perm.MODIFY, new Sco(sco.getId(Sco.SOURCE_ID)));
            Date datebegin = null;
            Date dateend = null;
            datebegin = req.getDate(Sco.DATE_BEGIN);
            dateend = req.getDate(Sco.DATE_END);

            Pair<Boolean,Boolean> isLargeSeminarPair = isLargeSeminar(ctx, parentSco.getId(Sco.ID));
            String quotaParam = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD + "," + AclField.VALUE;
            if (req.contains(quotaParam) && isLargeSeminarPair.getFirst() && ConfigProperty.licenseQuotaBasedSessionType) {
                long now = System.currentTimeMillis();
                String quotaThreshold = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
                String scheduleBuffer = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);
                // The buffer is in minutes. With a buffer of 30, the session must begin at least
                // 1,800,000 ms after now.
                if (datebegin.getTime() < now + (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000)) {
                    throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer);
                }
            }

            if (sco.contains(Sco.SOURCE_ID)&&(ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.SOURCE_ID)))) {
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                // check the license,
                Row quota = null;
                try {
                    quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                } catch (Exception e) {
                    logger.info("Unexpected error, no-quota, no-license for this seminar license id: " + parentSco.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
                    // An expired quota keeps its own status. Any other lookup failure is reported
                    // as an illegal parent on the name field.
                    if (e instanceof StatusException.NoAccess.QuotaExpired) {
                        throw new StatusException.NoAccess.QuotaExpired();
                    } else {
                        throw new StatusException.Invalid.IllegalParent(Sco.NAME, 0);
                    }
                }
                if ( quota.getString( AclQuota.QUOTA_ID ).equals( AclQuota.TYPE_NAMED_WEBINAR ) ) {
                    Id webinarLicense = ScoDAL.getMyWebinarLicenseId( ctx, ctx.getUser() );
                    // For a named webinar quota, the caller's own webinar license must be the one
                    // backing this quota.
                    if ( webinarLicense == null || webinarLicense.getDatabaseId() != quota.getLong( AclQuota.ID ) ) {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
                maxQuota = quota.getLong(AclQuota.LIMIT);

                long expSeminarLoad = getNewSeminarLoad(ctx, quota, req, false);
                // The load and conflict checks run before anything is written, so a rejected
                // session leaves no partial data.
                checkSessionConflictAndLoad(ctx, sco, expSeminarLoad, datebegin, dateend);

                // These values overwrite whatever the request sent. The session always lives in
                // its source folder and the parent's account.
                sco.set(Sco.TYPE, Sco.TYPE_SEMINAR_SESSION);
                sco.set(Sco.ICON, Sco.TYPE_MEETING);
                sco.set(Sco.FOLDER_ID, sco.getId(Sco.SOURCE_ID));
                sco.set(Sco.ACCOUNT_ID, parentSco.getId(Sco.ACCOUNT_ID));
                if (sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                }

                if (!req.contains(Sco.LANG)) {
                    sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
                }

                // A session that is no longer very large loses any mini-cluster reservation it
                // held. A capacity above -1 is taken to mean a reservation exists.
                if (ConfigProperty.enableVeryLargeSeminarResourceReservation) {
                    if ( isLargeSeminarPair.getSecond() ) {
                        WebinarRequestHandler.registerOrUpdate(ctx, sco, expSeminarLoad);
                    } else if ( WebinarRequestHandler.getReservedMiniClusterCapacity(ctx, sco.getId(Sco.ID)) > -1 ) {
                        WebinarRequestHandler.deleteWebinar(sco.getLong(Sco.ACCOUNT_ID), sco.getLong(Sco.ID), ConfigProperty.builderZone);
                    }
                }
                String type = null;
                String icon = null;
                // Whether the sco can be fetched decides update versus create. NoData sends it
                // down the creation branch.
                try {
                    Row scoInfo = ctx.fetch(sco);
                    type = scoInfo.getString(Sco.TYPE);
                    icon = scoInfo.getString(Sco.ICON);
                    // An existing session's type cannot be changed through this action.
                    if (req.contains(Sco.TYPE)) {
                        if (!req.getString(Sco.TYPE).equals(type)) {
                            throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                        }
                    }
                    if ( req.contains( Preferences.TIME_ZONE_ID ) ) {
                        // Dates are written in the session's own time zone. The caller's zone is
                        // put back afterwards.
                        TimeZone originalTz = ctx.getTimezone();
                        ctx.setTimezone( AclManager.getTimeZone( ctx, sco.getId( Sco.ID ) ) );
                        ctx.update( sco );
                        ctx.setTimezone( originalTz );
                    } else {
                        ctx.update(sco);
                    }
                } catch (StatusException.NoData e) {

                    newSco = true;
                    sco.set(Sco.VERSION, 0L);
                    sco.setURL();

                    // A new session copies the logged-in user's preferences, or else the
                    // account's, under the new sco id. They are written before the zone lookup
                    // below, which is keyed by that id.
                    Row accountPreferences = ctx.fetch( new Preferences( ctx.isLoggedIn() ? ctx.getUser() : parentSco.getId( Sco.ACCOUNT_ID ) ) );
                    Preferences scoPreferences = new Preferences( accountPreferences );
                    scoPreferences.set( Preferences.ID, sco.getId( Sco.ID ) );
                    if ( req.contains( Preferences.TIME_ZONE_ID ) ) {
                    	scoPreferences.set( Preferences.TIME_ZONE_ID, req.getId( Preferences.TIME_ZONE_ID ) );
                    }
                    ctx.update( scoPreferences );

                    TimeZone originalTz = ctx.getTimezone();
                    ctx.setTimezone( AclManager.getTimeZone( ctx, sco.getId( Sco.ID ) ) );
                    ctx.update(sco);
                    ctx.setTimezone( originalTz );

                    String param1 = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD + "," + AclField.VALUE;
                    if (!req.contains(param1)) {
                        // The default expected load is the smaller of the license limit and the
                        // violation threshold. With a threshold of 500, a limit of 1000 gives 500
                        // and a limit of 200 gives 200.
                        long expSeminarLoad1 = maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold ? ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;

                        AclField seminarExpectedLoadField = new AclField();
                        seminarExpectedLoadField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        seminarExpectedLoadField.set(AclField.ID, sco.getId(Sco.ID));
                        seminarExpectedLoadField.set(AclField.VALUE, "" + expSeminarLoad1);

                        ctx.update(seminarExpectedLoadField);
                    }

                }
                // Only a newly created session is returned in the response.
                if (newSco) {
                    Row newScoInfo = ctx.fetch(sco);
                    Sco s = new Sco(ctx, newScoInfo);
                    s.contains("");
                    resp.add("sco", s);
                }
                return;
            } else {
                // A source that is missing or is not a seminar is rejected.
                throw new StatusException.Invalid.NotAllowed( Sco.SOURCE_ID, 1 );
            }
        }
    }

    private static class ScoUpdates extends ActionHandler {
        public String getName() {
            return "sco-updates";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            List<Row> updatedScos = new ArrayList<Row>();
            boolean incDisplaySeq = req.getBoolean("increment-display-seq");
            long displaySeq = req.getLong(Sco.DISPLAY_SEQ);
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                ActionResponse updateResp = new ActionResponse();
                ActionRequest updateReq = new ActionRequest((ActionRequest) i.next());
                if (incDisplaySeq) {
                    // Rows get consecutive values in request order. A start of 10 with three rows
                    // gives 10, 11, 12.
                    updateReq.set(Sco.DISPLAY_SEQ, displaySeq++);
                }
                ctx.dispatch("sco-update", updateReq, updateResp);
                // sco-update returns a sco map only for a new sco; an existing one keeps the
                // request's sco-id. The ids are returned in request order.
                Map sco = (HashMap) updateResp.getResultMap().get("sco");
                Sco updatedSco = new Sco();
                updatedSco.set(Sco.ID, sco != null ? (String) sco.get("sco-id") : updateReq.getString(Sco.ID));
                updatedScos.add(updatedSco);
            }

            Rows scos = Rows.getRows(updatedScos);
            resp.add("scos", "sco", scos);
        }
    }

    private static class ScoCustomUpdate extends ActionHandler {
        public String getName() {
            return "sco-custom-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info( "sco-custom-update" );
            logger.info( "account-id=" + req.getId( "account-id" ) );
            logger.info( "customization-type=" + req.getString( "customization-type" ) );

            Id accountId = req.getId( Account.ID );

            try {
                ctx.checkPermissions( Context.Perm.MODIFY, accountId );
            } catch ( Exception e ) {
                // Limited admins who fail the check on their own account may still pass through
                // this separate permission on it.
                if ( ctx.isLimitedAdmin() && accountId.getDatabaseId() == ctx.getAccount().getDatabaseId() ) {
                    ctx.checkPermissions( Context.Perm.CUSTOMIZATION, ctx.getAccount() );
                } else {
                    throw e;
                }
            }

            // Customization is allowed only when this feature row is absent. Finding the row means
            // access is denied.
            try {
                ctx.fetch( new AccountFeature( req.getId( "account-id" ), AccountFeature.FEATURE_CUSTOMIZATION ) );

                throw new StatusException.NoAccess.Denied();
            } catch ( StatusException.NoData e ) {

                if ( !req.contains( "customization-type" ) ) {
                    throw new StatusException.Invalid.Missing( "customization-type", 0 );
                }

                String customizationType = req.getString( "customization-type" );
                if ( !customizationType.equals( "webappBanner" ) &&
                        !customizationType.equals( "webappBannerNcui" ) &&
                        !customizationType.equals( "loginPage" ) &&
                        !customizationType.equals( "customMeeting" ) &&
                        !customizationType.equals( "customVBGImages" ) &&
                        !customizationType.equals( "customTheme" ) &&
                        !customizationType.equals( "defaultTheme" ) ) {
                    throw new StatusException.Invalid.Format( "customization-type", 0 );
                }

                ScoShortcut sc = new ScoShortcut();
                sc.set( ScoShortcut.ACL_ID, accountId );

                // find the account-custom shortcut folder
                Rows scRows = ScoDAL.getShortcuts( ctx, null );
                Row scRow = null;

                Iterator<Row> iter = scRows.iterator();
                // If several shortcuts have the account-custom type, the last one wins. Having
                // none is treated as no access.
                while ( iter.hasNext() ) {
                    Row curRow = iter.next();
                    if ( curRow.getString( ScoShortcut.TYPE ).equals( "account-custom" ) ) {
                        scRow = curRow;
                    }
                }
                if ( scRow == null ) {
                    throw new StatusException.NoAccess.Denied();
                }

                String sourceScoId = null;
                if ( req.contains( Sco.SOURCE_ID ) ) {
                    sourceScoId = req.getString( Sco.SOURCE_ID );
                }

                Row sco = null;
                // the sco is created through a separate context
                Context ctx1 = null;
                String url = customizationType;
                try {

                    ActionResponse updateResp = new ActionResponse();
                    ActionRequest updateReq = new ActionRequest( new HashMap(), ctx );
                    updateReq.set( Sco.FOLDER_ID, scRow.getId( Sco.ID ) );
                    updateReq.set( Sco.TYPE, Sco.TYPE_CONTENT );
                    updateReq.set( Sco.ICON, Sco.ICON_LOGOS );

                    String name = customizationType;

                    // appending sourceScoId to the url to differentiate system customization from others
                    if ( !TextUtil.isBlankOrNull( sourceScoId ) ) {
                        updateReq.set( Sco.SOURCE_ID, sourceScoId );
                        url = customizationType + sourceScoId;
                        name = customizationType + sourceScoId;
                    }

                    // Themes take their name from the request and get an empty URL, so the later
                    // lookup falls back to searching by name.
                    if ( customizationType.equals( "customTheme" ) || customizationType.equals( "defaultTheme" ) ) {
                        name = req.getString( Sco.NAME );
                        updateReq.set( Sco.TYPE, Sco.TYPE_CUSTOM_THEME );
                        url = "";
                    }

                    updateReq.set( Sco.URL, url );
                    updateReq.set( Sco.NAME, name );

                    // Without NCUI the fixed placeholder names replace the name built above,
                    // including any source id suffix. Themes keep their request name.
                    if ( !ScoManager.isNcuiEnabled(ctx) ) {
                        if ( customizationType.equals( "webappBanner" ) ) {
                            updateReq.set( Sco.NAME, "{custom-webapp-banner}" );
                        } else if ( customizationType.equals( "webappBannerNcui" ) ) {
                            updateReq.set( Sco.NAME, "{custom-ncui-webapp-banner}" );
                        } else if ( customizationType.equals( "loginPage" ) ) {
                            updateReq.set( Sco.NAME, "{custom-login-page}" );
                        } else if ( customizationType.equals( "customMeeting" ) ) {
                            updateReq.set( Sco.NAME, "{custom-meeting}" );
                        } else if ( customizationType.equals( "customVBGImages" ) ) {
                            updateReq.set( Sco.NAME, "{custom-vbg-images}" );
                        }
                    }

                    ctx1 = new Context( "test-ctx" );
                    ctx1.dispatch( "sco-update", updateReq, updateResp );
                } catch ( StatusException.Invalid.Duplicate dup ) {
                    if ( customizationType.equals( "customTheme" ) ) {
                        throw dup;
                    }
                } finally {
                    if ( ctx1 != null ) {
                        ctx1.close();
                    }
                }
                Id themeScoID = null;
                if ( req.contains( Sco.SOURCE_ID ) ) {
                    themeScoID = req.getId( Sco.SOURCE_ID );
                }
                // Stored custom URLs are wrapped in slashes and in lower case, so the lookup key gets the same form.
                if ( !TextUtil.isBlankOrNull( url ) ) {
					/* Url field in SCO table stores the html customizations. So querying them gets the actual sco where the customizations are stored*/
                    sco = ScoDAL.getCustomSco( ctx, "/" + url.toLowerCase() + "/", accountId, themeScoID );
                }
                if ( sco == null ) {
					/* otherwise look the sco up by its name in the shortcut folder */
                    sco = ScoDAL.getScoByNameAndFolder( ctx, req.getString( Sco.NAME ), scRow.getId( Sco.ID ) );
                }
                // give public view access to the custom sco
                AclEntry aclEntry = new AclEntry();
                aclEntry.set( AclEntry.ID, sco.getId( Sco.ID ) );
                aclEntry.set( AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC );
                aclEntry.set( AclEntry.PERMISSION, AclEntry.VIEW );
                ctx.update( aclEntry );
                resp.add( "sco", sco );
            }
        }
    }
	private static class ScoNav extends ActionHandler
	{
        @Override
        public String getName()
		{
			return "sco-nav";
		}
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
        @Override
        public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// A nested dispatch (sco-contents-by-filter sends "sco-nav" before "sco-contents") may
			// already have filled this section. Returning here keeps the response from getting a
			// second navigation list.
			if (resp.contains("sco-nav")) {
				return;
			}
			if (req.contains(Sco.ID))
			{
				try
				{
					// Only checks that the id parses as a long. An unparsable value such as "abc"
					// is reset to 0 so that building the Sco below does not fail.
					req.getLong(Sco.ID);
				}
				catch (Exception e)
				{
					logger.error("Exception thrown", e);
					req.set(Sco.ID, 0L);
				}
			}

			boolean userFolder = false;
			if (req.contains("user-webinar-selected")) {
				userFolder = req.getBoolean ("user-webinar-selected");
			}

			
			Sco sco = new Sco (req);
			// Every failure in the type lookup is swallowed. Navigation is then built with the
			// request's user-webinar-selected value and no override row.
			try {				
				Row scoRow = ScoDAL.getScoInfo(ctx, sco);
				String type = scoRow.getString(Sco.TYPE);
				boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
				
				if (type.equals(Sco.TYPE_FOLDER)) {
					// The hide-buttons row is added only when the quota lookup does not throw.
					// Folders outside any seminar tree skip the lookup and always get it.
					try {
						if (isNamedWebinarChild) {
							QuotaManager.getSeminarQuota (ctx, sco, AclQuota.TYPE_NAMED_WEBINAR);
						} else if(ScoDAL.isSeminarInTree (ctx, sco)) {
							QuotaManager.getSeminarQuota (ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						resp.add("hide-buttons", Row.emptyRow().set ("hide-new-seminar-room-button", false));
					}
					catch (Exception e) {}
				}

				if (!userFolder) {
					// For sessions, meetings and folders, or for any type when sizes-search is
					// present, the response carries an override of the user-webinar flag. The flag
					// is true only under a named webinar, which also switches to the named-webinar
					// navigation below.
					if (type.equals(Sco.TYPE_SEMINAR_SESSION) || type.equals(Sco.TYPE_MEETING) ||
						type.equals(Sco.TYPE_FOLDER) || 
						(type.equals(Sco.TYPE_FOLDER) && req.contains("event-select-content") && req.getBoolean("event-select-content")) ||
						req.contains("sizes-search"))
					{
						if (isNamedWebinarChild) {
							userFolder = true;
							resp.add ("override", Row.emptyRow().set ("user-webinar-selected", true));
						}
						else {
							resp.add ("override", Row.emptyRow().set ("user-webinar-selected", false)); 
						}
					}
				}		
			}			
			catch (Exception e) {}
			
			// Outside the user folder the second-level tabs are always shown. Inside it they are
			// shown only when the request explicitly passes hide-tabs=false and no earlier handler
			// added the row.
			if (!userFolder) {
				resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
			}
			else if (req.contains("hide-tabs") && req.getString("hide-tabs").equals("false") && !resp.contains("hide-tabs")) {
				resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
			}

			// A training manager who asks for training navigation skips the permission check on
			// the sco.
			if (!(req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager()))
			{
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
			}
			if (req.contains("no-root-link") && "true".equals(req.getStringValue("no-root-link"))) {
				resp.add("sco-nav-links", Row.emptyRow().set("no-root-link", true));
			}
			
			Rows navs;
			// Named-webinar navigation is rooted at the folder of the account's tree of type "11"
			// rather than at the account root.
			if (userFolder){
				Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
				Id sharedFolder = tree.getId(Tree.ID);
				navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
			}
			else {
				navs = ScoDAL.getScoNav(ctx, sco);
			}    
			
			// Replacing &quot; with double quotes
			for (Row nav: navs.toList()) {
				// Only event names are unescaped; names of other types are passed through as
				// stored.
				if (nav.contains(Sco.TYPE) && nav.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
					nav.set(Sco.NAME, XSLTExtensions.unEscapeHtml(nav.getString(Sco.NAME)));
				}
			}
			resp.add("sco-nav", "sco", navs);
			
			if (req.contains("source") && req.getBoolean("source"))
			{
				navs.rowCount();
				Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
				// In user-folder mode the source navigation repeats the named-webinar path of the
				// requested sco. Otherwise it follows the requested sco's source id.
				if (userFolder){
					Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
					Id sharedFolder = tree.getId(Tree.ID);				
					navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
				}
				else {
					navs = ScoDAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
				}
				navs.rowCount();
				resp.add("source-sco-nav", "sco", navs);
			}
			
		}
	}

	private static class SourceScoNav extends ActionHandler
	{
        @Override
        public String getName()
		{
			return "source-sco-nav";
		}
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 4L;
		}
		
        @Override
        public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{			
			Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));			
			Id sco = scoInfo.getId(Sco.SOURCE_ID);	
			boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
			Rows navs = null;
			// The navigation is built for the source sco. It is rooted at the type "11" tree when
			// that source sits under a named webinar.
			if (isNamedWebinarChild) {
				Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
				Id sharedFolder = tree.getId(Tree.ID);				
				navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
			}
			else {
				navs = ScoDAL.getScoNav(ctx, sco);
			}
			navs.rowCount();				
			resp.add("source-sco-nav", "sco", navs);
		}	
	}
	
	private static class ScoContentsByFilters extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-contents-by-filter";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			String eventCategory = null;
			String sourceScoType = null;
			
			try
			{
				// A missing or invalid category leaves eventCategory null, so neither category
				// rule below applies.
				eventCategory = req.getString(EventDetail.EVENT_CATEGORY);
			}
			catch (StatusException.Invalid e)
			{
			
			}
			
			Row sourceSco = null;
			try
			{
				// If the content sco is missing or not found, sourceSco stays null and its icon
				// type stays null.
				Id sourceScoId = req.getId("content-sco-id");
				sourceSco = ctx.fetch(new Sco(sourceScoId));
				sourceScoType = sourceSco.getString(Sco.ICON);
			}
			catch (StatusException.Invalid|StatusException.NoData e)
			{
				
			}
			
			// On-demand events built from a curriculum or course exclude meetings. "meeting" is
			// appended to any existing exclusions, so ["x"] becomes ["x", "meeting"].
			if (EventDetail.EVENT_TYPE_ONDEMAND.equals(eventCategory)
				&& (Sco.ICON_CURRICULUM.equals(sourceScoType) || Sco.ICON_COURSE.equals(sourceScoType))
				)
			{
				
				String[] filterOutType = req.getMap().get("filter-out-type");
				
				String[] filterOutTypeNew = null;
				
				if (filterOutType != null)
				{
					filterOutTypeNew = new String[filterOutType.length + 1];
					System.arraycopy(filterOutType, 0, filterOutTypeNew, 0, filterOutType.length);
					
					filterOutTypeNew[filterOutType.length] = "meeting";
				}
				else
				{
					filterOutTypeNew = new String[] {"meeting"};
				}
				
				req.getMap().put("filter-out-type", filterOutTypeNew);
			}
			
			Id accountId;
			if (sourceSco != null&& sourceSco.contains(Sco.ACCOUNT_ID))
			{
				accountId = sourceSco.getId(Sco.ACCOUNT_ID);
			}
			else
			{
				accountId = ctx.getReqAccount();
			}
			
			// Live virtual-classroom events are limited to meetings and folders. Both are appended
			// to any existing type filter.
			if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && ScoLicenseTypeManager.isVirtualClassroom(sourceSco, null))
			{
				
				String[] filterType = req.getMap().get("filter-type");
				
				String[] filterTypeNew = null;
				
				if (filterType != null)
				{
					filterTypeNew = new String[filterType.length + 2];
					System.arraycopy(filterType, 0, filterTypeNew, 0, filterType.length);
					
					filterTypeNew[filterType.length] = "meeting";
					filterTypeNew[filterType.length+1] = "folder";
				}
				else
				{
					filterTypeNew = new String[] {"meeting", "folder"};
				}
				
				req.getMap().put("filter-type", filterTypeNew);
			}

			// check if seminar session or seminar license, if it is, then only show seminar contents
	
			try {
				// Any failure in this block, including a missing or unparsable content-sco-id,
				// falls to the catch. There the seminar event type is still set when the listed
				// folder is the shared seminar folder.
				Id scoId = req.getId("content-sco-id");
				if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && ScoLicenseTypeManager.isIconSeminarType(sourceScoType))
				{	
					if (ScoLicenseTypeManager.isSeminar(ctx, scoId)) {   
						req.set("event-type", "seminar");	
						
						//Disabled click on Named webinar shared library
						Id licenseId = req.getId("sco-id");	
						if (ScoDAL.isNamedWebinarLicense(ctx, licenseId) &&  ScoDAL.getScoInfo(ctx, licenseId).getString(Sco.DISABLED) != null) {						
							req.set("sco-id", ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID));
							// Shows the navigation of the shared seminar folder instead of the
							// disabled license. The early return in sco-nav keeps a later nav
							// request from adding a second list.
							ctx.dispatch("sco-nav", req, resp);
						}
					}							
				}				
			}
			catch (Exception e) {
				if (req.contains("list-sco-id")) 
				{
					Id listSco = req.getId("list-sco-id");
					//Getting the id of Shared Licenses folder
					Id sharedScoId = ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);
					// Only the database ids are compared, so two Id objects for the same folder
					// match.
					if (listSco.getDatabaseId() == sharedScoId.getDatabaseId())
					{
						req.set("event-type", "seminar"); 				
					}
				}
			}
															
			// Gets the same request object, so the filter and event-type changes made above reach
			// sco-contents.
			ctx.dispatch("sco-contents", req, resp);
		}
	}

	public static String getFolderFilter(Context ctx, Id meetingScoId) throws Exception {
		// Returns null when the meeting has no events, so no folder filter is applied. Otherwise
		// the events' sco ids are joined and the meeting's own database id is appended after a
		// comma.
		Rows events = EventDAL.getEventsBySourceScoId(ctx, meetingScoId);
		if (events.rowCount() == 0) {
			return null;
		}
		events.iterator();
		String folderFilter = DBUtilityQueries.columnToCsvString(events.toList(), Sco.ID);
		folderFilter += "," + meetingScoId.getDatabaseId();
		return folderFilter;			
	}
	
	private static class ScoContents extends ActionHandler
	{
		public String TRAINING_CATALOG = "trainingCatalog";

		@Override
		public String getName()
		{
			return "sco-contents";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest request, ActionResponse resp) throws Exception
		{
			// Works on a copy, so the sort and filter changes below do not alter the caller's
			// request.
			ActionRequest req = new ActionRequest (request);
			if (req.contains("sort-room-name")) {
				req.remove("sort-room-name");
			}
			if (req.contains("sort-duration")) {
				req.remove("sort-duration");
			}
			
			Sco sco = new Sco(req);
			// The filter is used only by the default listing branch; the seminar, framework and
			// catalog branches ignore it.
			String folderFilter = ScoManager.getFolderFilter (ctx, sco);

			if (!(req.contains("top-level") && req.getBoolean("top-level") && ctx.isTrainingManager()))
			{
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
			}
			
			// Creating the my-training-templates shortcut in case it does not exist yet
			if (req.contains("training") && req.getBoolean("training") && req.contains("my-training-update") && req.getBoolean("my-training-update"))
			{
				boolean myTrainingTemplates = false;
				// Shortcuts already in the response are checked first, to avoid a lookup when the
				// templates shortcut was listed earlier in the same response.
				if (resp.contains("shortcuts")) {
					Object[] shortcuts = (Object[])resp.getResultMap().get("shortcuts");
					for (Object m : shortcuts) {
						String treeType = (String)((Map)m).get(Tree.TYPE);
						if (treeType.equals(Tree.TYPE_MY_TRAINING_TEMPLATES)) {
							myTrainingTemplates = true;
						}
					}
				}
				
				if (!myTrainingTemplates) {
					try {
						// Without a my-courses shortcut nothing is created. Otherwise the
						// templates shortcut is created under that folder only if none exists, and
						// only with permission 8 on that folder.
						Row myTrainingInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_COURSES);
						try {
							ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_TRAINING_TEMPLATES);
						}   
						catch (StatusException.NoData e) {
							ctx.checkPermissions(Context.Perm.MODIFY, myTrainingInfo.getId(Sco.ID));
							PrincipalManager.createShortcut(ctx, myTrainingInfo.getId(Sco.ID), ctx.getUser(), "{tree-type-my-training-templates}", Tree.TYPE_MY_TRAINING_TEMPLATES);
						}
					}
					catch (StatusException.NoData e) {
					}
				}
			} 

			// Ignoring user sort if present
			if (req.contains("ignore-sort") &&  req.getBoolean("ignore-sort")) {
				// Removes every parameter whose name starts with "sort", so only the fixed sorts
				// added below remain.
				Iterator<String> paramIter = req.getResultMap().keySet().iterator();
				while (paramIter.hasNext()) {
					String paramName = paramIter.next();
					if (paramName.startsWith("sort")) {
						req.remove(paramName);
					}
				}
			}
			
			//	the first sort must be 0 to force all folders on top
			req.set("sort0-is-folder", "desc");
			// Name ascending is the fallback order when the caller did not sort by name. Index 9
			// keeps it after the folder-first sort.
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
			boolean counters = false;
			if (req.contains("counters")) {
				counters = req.getBoolean("counters");
			}
			
			boolean sourceName = false;
			if (req.contains("source-name")) {
			    sourceName = req.getBoolean("source-name");
			    
			}
			
			boolean edited = false;
			if (req.contains("edit-info")) {
				edited = req.getBoolean("edit-info");
			}

			// get begin date of seminar session for recordings list 
			// for meeting move, we don't want any filters
			boolean isFullContentListing = false;
			if (req.contains ("caller")) {
				String caller = req.getString ("caller");
				if (caller.equals ("move")) {
					isFullContentListing = true;
				}
			}

			// Limits recordings to those that begin no earlier and end no later than the seminar
			// session. A move listing skips these filters.
			if (!isFullContentListing && req.contains("seminar-session-recording")) {
				Id semSessionScoId = req.getId ("seminar-session-id");
				
				Sco semSessionSco = new Sco (semSessionScoId);
				Row row = ctx.fetch (semSessionSco);
				Date beginDate = row.getDate (Sco.DATE_BEGIN);
				req.set("filter-gte-date-begin", beginDate);

				Date endDate = row.getDate (Sco.DATE_END);
				req.set("filter-lte-date-end", endDate);
			}

			boolean webrtcInfo = false;
			if (req.contains("webrtc-info")) {
				webrtcInfo = req.getBoolean("webrtc-info");
			}

			if (req.contains("ignoreFramework") && (req.getBoolean("ignoreFramework"))) 
			{   
				resp.add("scos", "sco", ScoDAL.getFolderContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, webrtcInfo));						
			}
			else  if (req.contains(TRAINING_CATALOG) && req.getBoolean(TRAINING_CATALOG))
			{
				resp.add("scos", "sco", TrainingDAL.getTrainingCatalogContents (ctx, sco, new Filter(req)));
			}
			else 
			{
				Rows rows;

				if (req.contains("event-type") && req.getString("event-type").equals("seminar") || 
					(req.contains("meeting-seminar-move") && req.getBoolean("meeting-seminar-move"))) 
				{
					// fetching currently logged in user's my webinar license
					// if the folder or seminar session being requested is part
					// of that tree, it is listed unfiltered
					Id myWebinarId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
					// When the sco lies inside the user's own webinar license it is listed
					// unfiltered. A user without such a license always gets the filtered listing.
					if((myWebinarId == null) || !isScoEqualOrChild(ctx, myWebinarId, sco)) 
					{		
						// Named or shared seminars, depending on the user's selection
						boolean userSeminar = false; 
						if (req.contains("user-webinar-selected")) {
							userSeminar = req.getBoolean ("user-webinar-selected");						
						}
						rows = ScoDAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false), false,false, false, true, (userSeminar ? SeminarFilter.NAMED_WEBINARS : SeminarFilter.SHARED_SEMINARS)) ;	
						
						//Check here for shared webinar availability
						LinkedList<Row> dest = new LinkedList<Row>();
						Iterator<Row> iter = rows.iterator();
						Row destRow;					
						
						//Check perms			
						if (userSeminar) {
							//Checking named webinar permissions
							if (ctx.isLimitedAdmin()) {
								ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
							}
							else {
								ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
							}
						}
						
						Id accountId;
						// An account id in the request wins; otherwise the context account is used
						// for the SKU and license checks.
						if (req.contains(Account.ID) && (req.getId (Account.ID) != null))
						{
							accountId = req.getId (Account.ID);
						}
						else
						{
							accountId = ctx.getAccount();
						}
						try		{
							// Named webinars are always listed; shared ones only on the pre-2023 SKU or while a shared license is available
							while(iter.hasNext() && (userSeminar || Sku.SKU_PRE_2023.equals(ctx.skuManager().getAccountSku(accountId)) || AccountUtils.isSharedLicenseAvailable(ctx, accountId)))
							{
								destRow = iter.next();
								dest.add(destRow);
							}
						} catch (Exception e) {
						}
						rows = Rows.getRows (dest);  						
					}
					else {
						rows = ScoDAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false), false, false,false,true, SeminarFilter.NO_FILTER);	
					}					
				}
				else 
				{									
					// Blog generation needs both the request flag and the account setting.
					boolean isBlogGenerationEnabled = req.contains ("blogGen") && req.getBoolean("blogGen") && GenAIManager.isBlogGenerationEnabled(ctx, ctx.getAccount());
					boolean isRecordingDisabled = false;
					if (req.contains ("disabled")) {
						isRecordingDisabled = req.getBoolean("disabled");
					}
					// Marketplace custom pods are included unless the request turns them off.
					boolean includeMarketplaceCustomPods = req.contains ("include-marketplace-custom-pods") ? req.getBoolean("include-marketplace-custom-pods") : true;

					boolean removeInvalidContentTypes = false;
					if (req.contains("show-valid-content-types") && req.getBoolean("show-valid-content-types")) {
						removeInvalidContentTypes = true;
					}
					rows = ScoDAL.getContents(ctx, sco, folderFilter, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false) , isBlogGenerationEnabled, isRecordingDisabled, removeInvalidContentTypes, includeMarketplaceCustomPods, SeminarFilter.NO_FILTER);

					if (req.contains("top-level") && req.getBoolean("top-level")) {
						// Only the first training catalog tree is used, and only the first
						// matching row is retyped as a plain folder.
						Rows trees = AccountDAL.listAccountTrees(ctx, sco.getId(Sco.ID), Tree.TYPE_TRAINING_CATALOG);
						String defaultTrainingFolderId = trees.getRow().getString(Tree.ID);
						Iterator<Row> rowIter = rows.iterator();
						while (rowIter.hasNext())
						{
							Row row = rowIter.next();
							if(row.getString(Sco.ID).equals(defaultTrainingFolderId)) {
								row.set(Sco.TYPE, Sco.TYPE_FOLDER);
								break;
							}
						}
					}
				}

			// Replacing &quot; with double quotes	
			for (Row scoRow: rows.toList()) {
				// Only event names are unescaped; this covers both the seminar and the default
				// listings.
				if (scoRow.contains(Sco.TYPE) && scoRow.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
					scoRow.set(Sco.NAME, XSLTExtensions.unEscapeHtml(scoRow.getString(Sco.NAME)));	
				}					 		        	
			}
			resp.add("scos", "sco", rows);
			}
		}
	}

    private static class ScoSeminarLicensesList extends ActionHandler {

         @Override
         public String getName () {
            return "sco-seminar-licenses-list";
        }
        
        @Override
        public int getUpdate () { return 1; }
        
        @Override
        public long getAccess () { return 1L; }
        
        @Override
        public String getModuleId() { return "SCO"; }
        
        @Override
        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {

            // optimization: if optional-sco-id is set and there is no sco-id, 
            // don't attempt to dispatch
            if (req.contains("optional-sco-id") &&
                req.getBoolean("optional-sco-id") &&
                !req.contains(Sco.ID))
                return;

            Sco sco = new Sco(req);
            boolean checkHostPerms = false;
            ActionResponse.Response userWebinarSelected = null;
            if (!req.contains("sort-name"))
                req.set("sort9-name","asc");
            try {
                userWebinarSelected = resp.getResponse("override");
            } catch(Exception e) {
               // do nothing!
            }

            if(!req.contains("seminar-sco-id") &&
               ((req.contains("user-webinar-selected") &&
                 req.getBoolean("user-webinar-selected")) ||
                (userWebinarSelected != null &&
                 resp.getResponse("override").toString().startsWith("user-webinar-selected=true")))) {
                //When the called is made to get the list of users, the seminar licence is returned, The
                //seminar license Id is not present but user-webinar-selected is to be kept true. So we
                //dispatch into webinar user list
                req.set("user-webinar-selected",true);
                ctx.dispatch("webinar-user-list",req,resp);
                return;
            }
            req.set("sort0-is-folder","desc");//put the folder to end
            // 1. If this is seminar WORK space return our seminar license
            if (req.contains("seminar-sco-id")) {
               LinkedList<Row> dest = new LinkedList<Row>();
               Row seminar = ctx.fetch(new Sco(req.getId("seminar-sco-id")));
               Row lic = ScoDAL.getScoInfo(ctx,new Sco(getSeminarParentLicense(ctx,seminar)));
               Row license = Row.copyRow (lic);
               try {
                   Row quota = QuotaManager.getSeminarQuota (ctx, lic.getId (Sco.ID), 
                                                             AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                   license.set ("quota", quota.getLong (AclQuota.LIMIT));
                   license.set ("is-expired", "false");
                   license.set ("begindate", quota.getDate (AclQuota.DATE_BEGIN));
                   license.set ("enddate", quota.getDate (AclQuota.DATE_END));
                   license.set ("quota-id", quota.getString (AclQuota.QUOTA_ID));
                   license.set (AclQuota.ID, quota.getId (AclQuota.ID));
               } catch (Exception e) {
                   license.set ("quota", "");
                   license.set ("is-expired", "true");
                   license.set ("begindate", "");
                   license.set ("enddate", "");
                   license.set ("quota-id", "");
                   license.set (AclQuota.ID, "");
               }
               dest.add(license);
               resp.add ("seminar-licenses", "sco", dest);
               return;
            }
            if (req.contains ("check-host-perm")) {
               checkHostPerms = req.getBoolean ("check-host-perm");
            }
            Id seminarId = req.contains("seminar-sco-id") ? req.getId("seminar-sco-id") : null;
            Row seminar = null;
            if (seminarId != null) {
               seminar = ctx.fetch(new Sco(seminarId));
            }
            Map<String, Row> licenseMap = new HashMap<String, Row>();
            if (ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID)) ||
                    ScoDAL.isSeminarInTree(ctx, sco.getId(Sco.ID))) {
               Filterator filterator = Filterator.cleanRequestAndCreateFilterator(req);

               // 2. Return list of all seminar licenses under my account
               Id accountId = (req.contains(Account.ID) && req.getId(Account.ID)!=null) ? req.getId(Account.ID) : ctx.getAccount();
               Rows licenses = ScoDAL.getContents(ctx, accountId, sco, null,
                                                       new Filter(req), false, false, false, true,false,false, false, false, true,
                                                       SeminarFilter.NO_FILTER);

                 LinkedList<Row> dest = new LinkedList<Row>();
		
               // 3. Use User's Seminars' Checking Logic to see if they have host permissions to use the seminar
               Iterator<Row> iter = licenses.iterator();
               while (iter.hasNext() && !filterator.isDone()) {
                  boolean isHostInSeminars = true;
                  Row destRow  = iter.next();
                  try {
                     ctx.checkPermissions(Context.Perm.VIEW, destRow.getId(Sco.ID));
                  } catch (Exception t) {
                     if ( !checkHostPerms ) {
                        continue;
                     }
                     isHostInSeminars = ScoDAL.isUserMeetingHostUnderLicense(ctx, destRow.getId(Sco.ID));
                  }

                  if ( isHostInSeminars ) {
                     Row license = Row.copyRow(destRow);
                    Id quotaid = null;
                     try {
                        Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID),
                                                            AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaid = quota.getId(AclQuota.ID);
                        license.set("quota", quota.getLong(AclQuota.LIMIT));
                        license.set ("is-expired", "false");
                        license.set ("begindate", quota.getDate (AclQuota.DATE_BEGIN));
                        license.set ("enddate", quota.getDate(AclQuota.DATE_END));
                        license.set ("quota-id", quota.getString(AclQuota.QUOTA_ID));
                        license.set (AclQuota.ID, quota.getId(AclQuota.ID));
                     } catch (Exception e) {
                        license.set("quota", "");
                        license.set ("is-expired", "true");
                        license.set ("begindate", "");
                        license.set ("enddate", "");
                        license.set ("quota-id", "");
                        license.set (AclQuota.ID, "");
                     }
                    boolean isSharedSeminar = false;
                    if (quotaid != null &&
                       ((licenseMap.get("" + quotaid.getDatabaseId()) == null) || license.getString("is-folder").equals("0")) ) {
                         //if licences are shared.
                         // when multiple shared licenes are present select a valid one
                            if ((!license.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)
                                 && !license.getBoolean("is-expired")) ||
                                seminar != null
                                && seminar.getId(Sco.FOLDER_ID).getDatabaseId() == license.getId(AclQuota.ID).getDatabaseId()) {
                                isSharedSeminar = true;
                            }

                            //dont add a folder into the map, the license might get over written
                            if (!license.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                                licenseMap.put("" + quotaid.getDatabaseId(), license);
                            }
                    } else if (license.getBoolean("is-expired") && !ScoDAL.isNamedWebinarLicense(ctx,license.getId(Sco.ID))) {
                        isSharedSeminar = true;
                    }

                    if (isSharedSeminar && filterator.filter()) {
                       dest.add(license);
                    }

                  }
               }

            List<Id> acls = new ArrayList<Id>();
            for(Row license: dest){
                if(license.contains(AclQuota.ID) && license.getString(AclQuota.ID).length() > 0){
                    acls.add(license.getId(AclQuota.ID));
                }
            }
            if(acls.size() > 0){
                    List<String> columns = new ArrayList<String>();
                    columns.add("acl_id"); columns.add("quota_id"); columns.add(AclQuota.USED); columns.add(AclQuota.LIMIT);
                    Rows licenseUsage = ACLDAL.getAllQuotaFromLicenses(ctx,acls,columns);
                    Map<String, Row> destMap = new HashMap<String,Row>();
                    for(Row license: dest){
                        destMap.put(license.getString(AclQuota.ID), license);
                    }
                    //flag licenses as expired that were not used anywhere
                    for(Row license: dest){
                        if(!destMap.containsKey(license.getString(AclQuota.ID))){
                            license.set("is-expired","true");
                        }
                    }
                    //licenses having quota present are maintained in this set
                    Set<String> licenseQuotaPresent = new HashSet<String>();
                    //iterate thru the usage of any quota by any customer and populate in licenses
                    List<Row> licenseUsages = licenseUsage.toList();
                    for(Row usage: licenseUsages){
                        Row license = destMap.get(usage.getString(AclQuota.ID));
                        license.set(AclQuota.LIMIT,usage.getString(AclQuota.LIMIT));
                        license.set(AclQuota.USED,usage.getString(AclQuota.USED));
                        //for multiple customer case
                        //calculate the planned-usages for the license as a whole
                        //everytime its quota is used. Not the folder count but the acl id count(mapping license to sco)
                        if(license.getId(Sco.ID).getDatabaseId() == license.getId(AclQuota.ID).getDatabaseId() &&
                           usage.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA)){
                            int plannedUsage = (RoomLicenseEnforcementManagerFactory.getManager(ctx,accountId)).getSharedEventsPlannedUsage(ctx,ctx.getAccount(),license.getId(AclQuota.ID),null);
                            license.set ("planned-usage", plannedUsage);
                            licenseQuotaPresent.add(license.getString(AclQuota.ID));
                        }
                    }
                    for(Row license: dest){
                        if(!licenseQuotaPresent.contains(license.getString(AclQuota.ID))){
                            //used by few customers and no quota present against the customers
                            license.set("used", 0L);
                            license.set("limit", 0L);
                            license.set("planned-usage", -1L);
                        }
                        if(!license.contains("used")){
                            license.set("used", 0L);
                        }
                        if(!license.contains("limit")){
                            license.set("limit", 0L);
                        }
                        if(!license.contains("planned-usage")){
                                license.set("planned-usage", -1L);
                        }
                    }
            }

               resp.add("seminar-licenses", "sco", dest);
            }
        }

       private static class Filterator {
           private int filterRows = Integer.MAX_VALUE;
           private int filterStart = 0;

           private Filterator(ActionRequest req) throws StatusException.Invalid {
              if (req.contains("filter-rows")) {
                 filterRows = (int) req.getLong("filter-rows");
                 if ( filterRows < 0 ) { filterRows = 0; }
                 req.remove("filter-rows");
              }
              if (req.contains("filter-start")) {
                 filterStart = (int) req.getLong("filter-start");
                 if(filterStart < 0) { filterStart = 0; }
                 req.remove("filter-start");
              }
           }

           public boolean filter() {
              if (filterStart == 0) {
                 filterRows--;
                 return true;
              } else {
                 filterStart--;
                 return false;
              }
           }

           public boolean isDone() {
              return filterRows <= 0;
           }

           public static Filterator cleanRequestAndCreateFilterator(ActionRequest req) throws StatusException.Invalid {
              return new Filterator(req);
           }
    }		
    }

    /**
     * Lists seminar sessions in a date window. A meeting-type seminar sco lists its own sessions.
     * Any other seminar sco is expanded, and only sessions whose seminar and license pass the
     * checks are kept. The response always carries date-filter, sessions and sessionkind.
     */
    private static class ScoSeminarSessionsList extends ActionHandler {
        @Override
        public String getName() {
            return "sco-seminar-sessions-list";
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
        public void execute(
                Context ctx,
                ActionRequest request,
                ActionResponse resp) throws Exception {
            // The room-name and duration sort keys are removed before nreq is copied from req at
            // line 97, so they never reach either Filter.
            ActionRequest req = new ActionRequest(request);

            if (req.contains("sort-room-name")) {
                req.remove("sort-room-name");
            }

            if (req.contains("sort-duration")) {
                req.remove("sort-duration");
            }

            System.currentTimeMillis();
            Sco sco = new Sco(req);
            LinkedList<Row> dest = new LinkedList<Row>();

            Row scoRow = ctx.fetch(sco);
            boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID));

            Id accountId = scoRow.getId(Sco.ACCOUNT_ID);
            String type = scoRow.getString(Sco.TYPE);
            Row sessionkind = Row.emptyRow();

            Date dateBegin = null;
            Date dateEnd = null;
            Date dateBeginReturn = null;
            Date dateEndReturn = null;

            Calendar cal = Calendar.getInstance();
            final SimpleDateFormat DATE_FORMAT_RETURN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            ActionRequest nreq = new ActionRequest(req);

            // A supplied cal-date-start is read twice: once as a date for filtering, and once
            // through the fixed pattern so the value can be echoed back. If the start of the
            // string does not match the pattern, parse throws ParseException and the action fails.
            // Without it, the start defaults to 30 days before now, counted in the context time
            // zone. For example, a call on March 31 starts at March 1.
            if (req.contains("cal-date-start")) {
                dateBegin = nreq.getDate("cal-date-start");

                dateBeginReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-start"));
            } else {
                dateBegin = new Date();
                cal.setTime(dateBegin);
                cal.setTimeZone(ctx.getTimezone());
                cal.add(Calendar.DAY_OF_MONTH, -30);
                dateBeginReturn = cal.getTime();
                dateBegin = cal.getTime();
                nreq.set("date-start", dateBegin);
            }

            // Same rule for the end, 30 days after now. The shared Calendar is reset to now first,
            // so the -30 from the start branch does not carry over. A call on March 31 ends on
            // April 30.
            if (req.contains("cal-date-end")) {
                dateEnd = nreq.getDate("cal-date-end");

                dateEndReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-end"));
            } else {
                cal.setTime(new Date());
                cal.setTimeZone(ctx.getTimezone());
                cal.add(Calendar.DAY_OF_MONTH, +30);
                dateEnd = cal.getTime();
                dateEndReturn = cal.getTime();
                nreq.set("date-end", dateEnd);
            }

            // Only the filter bounds are shifted to the user's time zone. The *Return values were
            // taken before this, so date-filter echoes the unshifted window.
            TimeZone userTimezone = AclManager.getTimeZone(ctx, ctx.getUser());
            dateBegin = DateUtil.getDateByTimeZoneOffset(ctx, dateBegin, userTimezone);
            dateEnd = DateUtil.getDateByTimeZoneOffset(ctx, dateEnd, userTimezone);

            Row dateFilter = Row.emptyRow();
            dateFilter.set("cal-date-start", DATE_FORMAT_RETURN.format(dateBeginReturn));
            dateFilter.set("cal-date-end", DATE_FORMAT_RETURN.format(dateEndReturn));
            resp.add("date-filter", dateFilter);

            // Keeps sessions whose date-begin lies inside the window, both ends inclusive. They
            // are sorted by date-begin descending and then by name ascending.
            nreq.set("filter-gte-date-begin", dateBegin);
            nreq.set("filter-lte-date-begin", dateEnd);
            nreq.set("sort8-date-begin", "desc");
            nreq.set("sort9-name", "asc");

            if (isSeminar) {
                if (type.equals(Sco.TYPE_MEETING)) {
                    Row seminarlic = null;
                    Row seminar = scoRow;

                    // If the parent license cannot be fetched, seminarlic stays null. No sessions
                    // are listed, but sessionkind is still "seminar".
                    try {
                        seminarlic = ctx.fetch(new Sco(getSeminarParentLicense(ctx, seminar)));
                    } catch (Exception e) {
                        // ignore
                    }

                    Row quota = null;
                    boolean hasPermission = true;

                    // A denied permission is logged rather than thrown, so the call succeeds with
                    // an empty session list.
                    try {
                        ctx.checkPermissions(Context.Perm.VIEW, scoRow.getId(Sco.ID));
                    } catch (Exception e) {
                        hasPermission = false;
                        logger.info(
                                "ScoSeminarSessionsList: Check permission failed with message " +
                                        e.getMessage() + " for seminar license " + sco.getId(Sco.ID));
                    }
                    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

                    if (hasPermission && seminarlic != null) {
                        // a seminar has a seminar license so get the quota and add some more data
                        // to the result set
                        try {
                            quota = QuotaManager.getSeminarQuota(
                                    ctx,
                                    seminarlic.getId(Sco.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        } catch (Exception e) {
                            // ignore
                        }

                        // A named-webinar quota allows listing only when the user's own webinar
                        // license has the same database id as the quota. A failed quota fetch
                        // counts as no quota. With no quota, listing also needs the account SKU to
                        // be SKU_PRE_2023 or a shared license to be available.
                        boolean fetchSessions = true;
                        if (quota != null && quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                            if (myWebinarLicenseId == null) {
                                fetchSessions = false;
                            } else if (myWebinarLicenseId.getDatabaseId() != quota.getId(AclQuota.ID).getDatabaseId()) {
                                fetchSessions = false;
                            }
                        }

                        if (quota == null && !Sku.SKU_PRE_2023.equals(
                                ctx.skuManager().getAccountSku(accountId)) &&
                                !AccountUtils.isSharedLicenseAvailable(ctx, accountId)) {
                            fetchSessions = false;
                        }

                        // now get the sessions
                        nreq.set("filter-type", "seminarsession");
                        Filter filter = new Filter(nreq);
                        Rows sessions = fetchSessions ? ScoDAL.getSeminarSessions(ctx, sco.getId(Sco.ID), filter)
                                : null;

                        if (sessions != null) { // sessions is null when fetching them is not allowed
                            List<String> scoIds = getScoIds(sessions.iterator());

                            Map<String, String> ownerNamesMap = ScoDAL.getOwnerNamesFromScos(ctx, scoIds);
                            for (Iterator<Row> iter = sessions.iterator(); iter.hasNext();) {
                                Row destRow = iter.next();
                                Row session = Row.copyRow(destRow);
                                session.set("seminarname", scoRow.getString(Sco.NAME));
                                // seminarlic is non-null here because of the check at line 164.
                                session.set("semlicname", seminarlic.getString(Sco.NAME));
                                session.set("created-by", ownerNamesMap.getOrDefault(session.getString(Sco.ID), ""));

                                Date sessionEnd = destRow.getDate(Sco.DATE_END);

                                // A session still counts as upcoming at the exact end instant,
                                // since only a strictly later time counts as ended. A null
                                // expectedload gives 0.
                                boolean isQuota = !ctx.getDate().after(sessionEnd);
                                session.set("isquota", isQuota);
                                long destQuota = 0L;

                                if (isQuota) {
                                    // use the expected load if the session has not ended yet
                                    destQuota = destRow.isNull("expectedload") ? 0
                                            : destRow.getLong("expectedload");
                                } else {
                                    // otherwise set it to the actual number of users that participated
                                    // in the session
                                    destQuota = destRow.getLong("participants");
                                }

                                session.set("quota", destQuota);
                                dest.add(session);
                            }
                        }
                    }
                    sessionkind.set("sessionkind", "seminar");
                } else {
                    // The sco is treated as a container. The sessions of every seminar beneath it
                    // are collected, and each is filtered on its own.
                    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

                    // now get the sessions
                    nreq.set("filter-type", "seminarsession");
                    Filter filter = new Filter(nreq);
                    boolean reorderList = false;
                    Rows sessions = ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList);

                    Map<String, Row> seminars = new HashMap<>();
                    Map<String, Row> seminarlics = new HashMap<>();
                    Map<String, Boolean> invalidWebinarLics = new HashMap<>();
                    Map<Long, Long> expectedSeminarLoadForEventSessions = ScoDAL.getExpectedSeminarLoadBySession(ctx,
                            sessions);
                    Map<String, Boolean> seminarPermission = new HashMap<>();

                    for (Iterator<Row> iter = sessions.iterator(); iter.hasNext();) {
                        Row destRow = iter.next();
                        Row session = Row.copyRow(destRow);
                        List<String> scoIds = getScoIds(sessions.iterator());

                        Map<String, String> ownerNamesMap = ScoDAL.getOwnerNamesFromScos(ctx, scoIds);
                        Id seminarId = session.getId(Sco.SOURCE_ID);
                        if (seminarId == null) {
                            continue;
                        }

                        // The permission result is cached per seminar database id, so each seminar
                        // is checked once. Sessions of a denied seminar are skipped without error.
                        Boolean val = seminarPermission.get("" + seminarId.getDatabaseId());
                        if (val == null) {
                            try {
                                ctx.checkPermissions(Context.Perm.VIEW, seminarId);
                                seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.TRUE);
                            } catch (Exception e) {
                                // cache the result for the other sessions of this seminar
                                seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.FALSE);
                            }
                            val = seminarPermission.get("" + seminarId.getDatabaseId());
                        }

                        if (val.booleanValue() == false) {
                            continue;
                        }

                        // Seminar rows are cached the same way, so a seminar shared by many
                        // sessions is fetched once.
                        Row seminar = seminars.get("" + seminarId.getDatabaseId());
                        if (seminar == null) {
                            seminar = ctx.fetch(new Sco(seminarId));
                            seminars.put("" + seminarId.getDatabaseId(), seminar);
                        }

                        Row seminarlic = null;
                        // A license that passes is cached in seminarlics. Any exception from the
                        // fetch or the checks marks it in invalidWebinarLics, and every later
                        // session under that license is skipped without being retried.
                        Id semlicid = getSeminarParentLicense(ctx, seminar);
                        seminarlic = seminarlics.get("" + semlicid.getDatabaseId());
                        if (seminarlic == null) {
                            try {
                                if (invalidWebinarLics.get("" + semlicid.getDatabaseId()) == null) {
                                    seminarlic = ctx.fetch(new Sco(semlicid));

                                    // A named-webinar child license is accepted only if it is the
                                    // user's own webinar license or lies under it. Other licenses
                                    // follow the same SKU and shared-license rule as the meeting
                                    // branch.
                                    boolean ret = ScoDAL.isNamedWebinarChild(ctx, semlicid);
                                    if (ret == true) {

                                        if (!isScoEqualOrChild(ctx, myWebinarLicenseId, semlicid)) {
                                            throw new StatusException.Invalid.InvalidType(Sco.ID);
                                        }
                                    } else {
                                        if (!Sku.SKU_PRE_2023.equals(
                                                ctx.skuManager().getAccountSku(accountId)) &&
                                                !AccountUtils.isSharedLicenseAvailable(ctx, accountId)) {
                                            throw new StatusException.Invalid.InvalidType(Sco.ID);
                                        }
                                        seminarlics.put("" + semlicid.getDatabaseId(), seminarlic);
                                    }
                                    seminarlics.put("" + semlicid.getDatabaseId(), seminarlic);
                                }
                            } catch (Exception e) {
                                invalidWebinarLics.put("" + semlicid.getDatabaseId(), true);
                                seminarlic = null;
                            }
                        }

                        if (seminarlic == null) {
                            continue;
                        }

                        session.set("seminarname", seminar.getString(Sco.NAME));
                        session.set("semlicname", seminarlic.getString(Sco.NAME));
                        session.set("created-by", ownerNamesMap.getOrDefault(session.getString(Sco.ID), ""));

                        Date sessionBegin = destRow.getDate(Sco.DATE_BEGIN);
                        Date sessionEnd = destRow.getDate(Sco.DATE_END);
                        long sessionId = destRow.getId(Sco.ID).getDatabaseId();

                        // An ended session reports the participants counted for its seminar
                        // between the session's begin and end. Otherwise it reports the expected
                        // load from the map, or 0 if the session is absent.
                        if (ctx.getDate().after(sessionEnd)) {
                            // if session has ended, get the participant count of session
                            long participants = ScoDAL.getConcludedSeminarSessionParticipants(ctx,
                                    seminarId, sessionBegin, sessionEnd);
                            session.set("quota", participants);
                            session.set("isquota", false);
                        } else {
                            // otherwise use the expected load of the session
                            long load = expectedSeminarLoadForEventSessions.containsKey(sessionId)
                                    ? expectedSeminarLoadForEventSessions.get(sessionId)
                                    : 0;
                            session.set("quota", load);
                            session.set("isquota", true);
                        }

                        dest.add(session);
                    }
                    sessionkind.set("sessionkind", "all");
                }
            } else {
                // A non-seminar sco is only logged. The response has empty sessions and a
                // sessionkind row with no field set.
                logger.info("ScoSeminarSessionsList: invalid type for sco id " + sco.getId(Sco.ID));
            }

            resp.add("sessions", "sco", dest);
            resp.add("sessionkind", sessionkind);
        }

        /**
         * Returns each row's Sco.ID in iteration order and uses up the iterator. An empty input
         * gives an empty list.
         */
        private List<String> getScoIds(Iterator<Row> iterator) throws StatusException.Invalid {
            List<String> scoIds = new ArrayList<>();
            while (iterator.hasNext()) {
                scoIds.add(iterator.next().getString(Sco.ID));
            }
            return scoIds;
        }
    }

    /**
     * Lists sco storage sizes for an account, which defaults to the caller's account.
     */
    private static class ScoSizes extends ActionHandler {
        @Override
        public String getName() {
            return "sco-sizes";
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
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            boolean isUser = req.contains("is-user") ? req.getBoolean("is-user") : false;
            // The admin checks are skipped only when the request names the caller as the principal
            // and the account is the caller's own. Limited admins must also pass the second check.
            boolean checkAdminPermissions = !req.contains(Principal.ID)
                    || ctx.getUser().getDatabaseId() != req.getId(Principal.ID).getDatabaseId()
                    || account.getDatabaseId() != ctx.getAccount().getDatabaseId();
            if (checkAdminPermissions) {
                ctx.checkPermissions(Context.Perm.VIEW, account);
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);
                }
            }
            // With no explicit sort on user storage, the default is descending user storage. This
            // writes to req itself.
            if (!req.contains("sort-sco-user-storage-kb"))
                req.set("sort9-sco-user-storage-kb", "desc");

            resp.add("scos", "sco", ScoDAL.getSizes(ctx, account, new Filter(req), isUser));
        }
    }

    /**
     * Lists the contents of the template folders, passed as comma-separated ids. These are the
     * account's shared templates and the user's own, plus both training folders when
     * training=true.
     */
    private static class MeetingTemplates extends ActionHandler {
        @Override
        public String getName() {
            return "meeting-templates";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 4L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            StringBuilder folders = new StringBuilder();
            try {
                // A missing shortcut (NoData) just leaves that folder out. A comma is added only
                // when an id is already present, so shared 11 and my 22 give "11,22".
                Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES);
                folders.append(sharedTemplates.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            try {
                Row myTemplateInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_MEETING_TEMPLATES);
                if (folders.length() > 0) {
                    folders.append(",");
                }
                folders.append(myTemplateInfo.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            if (req.contains("training") && req.getBoolean("training")) {
                try {
                    Row sharedTrainingTemplateInfo = ScoDAL.getShortcutByType(
                            ctx,
                            ctx.getAccount(),
                            Tree.TYPE_SHARED_TRAINING_TEMPLATES);
                    if (folders.length() > 0) {
                        folders.append(",");
                    }
                    folders.append(sharedTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
                } catch (StatusException.NoData e1) {
                    // Ignore!
                }

                try {
                    Row myTrainingTemplateInfo = ScoDAL.getShortcutByType(
                            ctx,
                            ctx.getUser(),
                            Tree.TYPE_MY_TRAINING_TEMPLATES);
                    if (folders.length() > 0) {
                        folders.append(",");
                    }
                    folders.append(myTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
                } catch (StatusException.NoData e2) {
                    // Ignore!
                }
            }

            // filter-start is left out while fetching the contents and restored afterwards
            String filterStart = null;
            final String FILTER_START = "filter-start";
            // A non-empty filter-start is kept out of the Filter used for fetching contents, then
            // put back so req still holds it afterwards. An empty value is left in place.
            if (req.contains(FILTER_START) && req.getString(FILTER_START).length() > 0) {
                filterStart = req.getString(FILTER_START);
                req.remove(FILTER_START);
            }

            resp.add("scos", "sco", ScoDAL.getContents(ctx, null, folders.toString(), new Filter(req), false));

            if (filterStart != null) {
                req.set(FILTER_START, filterStart);
            }
        }
    }

    /**
     * Lists only the account's shared meeting templates. The caller must pass the permission check
     * on that folder.
     */
    private static class MarketoMeetingTemplates extends ActionHandler {
        @Override
        public String getName() {
            return "marketo-meeting-templates";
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
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            StringBuilder folders = new StringBuilder();
            try {
                Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES);
                // Only NoData is swallowed. Any other exception from the shortcut lookup or the
                // permission check ends the action.
                ctx.checkPermissions(Context.Perm.VIEW, sharedTemplates.getId(ScoShortcut.SCO_ID));
                folders.append(sharedTemplates.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            resp.add("scos", "sco", ScoDAL.getContents(ctx, null, folders.toString(), new Filter(req), false));
        }
    }
    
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
            ctx.checkPermissions(Context.Perm.MODIFY, folder);
            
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
                ctx.checkPermissions(Context.Perm.DELETE, sco);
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

	private static void deletePhysicalSco (Context ctx,
										   Row scoInfo,
										   long scoStorageKB)
		throws Exception
	{
		// For meeting SCOs, tell FCS to shutdown meeting room
		if (scoInfo.contains(Sco.TYPE) && !scoInfo.isNull(Sco.TYPE)
			&& scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING))
		{
			Context aCtx = new Context("meeting-stop");
			try
			{
				ActionRequest  rq = new ActionRequest(new HashMap(), aCtx);

				rq.set(Sco.ID, scoInfo.getId(Sco.ID));
				rq.set(Sco.DISABLED, true);

				if (!ConfigProperty.disableFCS)
					aCtx.dispatch("meeting-stop", rq, new ActionResponse());
			}
			finally
			{
				try
				{
					aCtx.close();
				}
				catch (Exception ex)
				{
					logger.error("Exception thrown in deletePhysicalSco on meeting-stop", ex);
				}
			}
		}

		// Remove all associated assets
		Rows assets = ScoDAL.getPhysicalAssets (ctx, scoInfo.getId(Sco.ID), false);
		boolean allAssetsDeleted = true;

		for (Iterator<Row> i = assets.iterator(); i.hasNext(); )
		{
			Row asset = i.next();
			boolean success = deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);
			if (!success)
			{
				allAssetsDeleted = false;
			}
		}

		if (scoStorageKB > 0)
		{
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
			Sku sku = ctx.skuManager().getAccountSku(accountId);

			QuotaManager.incrementQuota(ctx, scoInfo.getId(Sco.ID), null, 0, -scoStorageKB, sku);
		}
	}



	public static boolean deleteAsset (Context ctx, Id scoId, Id assetId, Id accountId, String type, boolean scoFilter)
		throws Exception
	{
		boolean assetDeleted = false;
		// Don't delete assets that still have references to it
		boolean hasRef = ScoDAL.hasReference(ctx, scoFilter ? scoId : null, assetId, scoFilter ? null : type);

		if (!hasRef)
		{
			// Actually delete the asset
			Context aCtx = new Context("asset-undeploy");
			boolean isMP4Converted = false;
			try {
				Row row = RecordingJobDAL.getRecordingJobByScoId(aCtx, scoId);
				row.getString(RecordingConversionJob.JOB_STATUS);
				isMP4Converted = true;
			} catch(Exception e) {
				//Asset is not converted to mp4
			}
			try
			{
				ActionRequest  undeployReq = new ActionRequest(new HashMap(), aCtx);

				if (ctx.getAccountType() == Account.ENUM_TYPE.getEnumValue(Account.TYPE_GROUP))
				{
					Row accountInfo = ctx.fetch(new Account(accountId));

					undeployReq.set(Account.ZONE_ID, accountInfo.getId(Account.ZONE_ID));
				}

				undeployReq.set(Asset.ID, assetId);

				aCtx.dispatch("asset-undeploy", undeployReq, new ActionResponse());

				if (!isMP4Converted)
				{
					Asset asset = new Asset(assetId);
					asset.set(Asset.BYTE_COUNT, 0L);
					asset.set(Asset.BYTE_COUNT_COMPRESSED, 0L);
					aCtx.update(asset);
				}

				// Mark ScoAsset as "deleted"
				ScoDAL.setDeleteScoAsset (aCtx, scoId, assetId);

				assetDeleted=true;
			}
			finally
			{
				try
				{
					aCtx.close();
				}
				catch (Exception ex)
				{
					logger.error("Exception thrown in deleteAsset", ex);
				}
			}
		}

		return assetDeleted;
	}

	public static void removeUnusedAssets(Context ctx, Row scoInfo, boolean forceDelete)
		throws Exception
	{
		// Find assets to be removed
		Rows assets = ScoDAL.getPrevAssets(ctx, new Sco(ctx, scoInfo), forceDelete);

		for (Iterator<Row> i = assets.iterator(); i.hasNext();)
		{
			// Remove each asset
			Row asset = i.next();
			deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), null, true);
		}

		try
		{
			// Remove the input asset, if there is one
			Row input = ScoManager.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_INPUT);
			deleteAsset(ctx, scoInfo.getId(Sco.ID), input.getId(Asset.ID), scoInfo.getId(Sco.ACCOUNT_ID), ScoAsset.TYPE_INPUT, false);
		}
		catch (StatusException.NoData noData) {}
	}


	public static void removeUnusedAssets (Context ctx, Row scoInfo)
		throws Exception
	{
		removeUnusedAssets(ctx, scoInfo, false);
	}

	private static void updateAssets (Context ctx,
									  Sco src,
									  Sco dest)
		throws Exception
	{
		ScoDAL.copyAssets(ctx, src, dest);
	}

	// A recording counts as forced when it lives directly in the account's forced archives tree
	private static Boolean isForcedRecording (Context ctx,
											  Sco recordingSco)
		throws Exception
	{
		if (Sco.ICON_ARCHIVE.equals(recordingSco.getString(Sco.ICON)))
		{
			Row forcedRecordingTree = getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, recordingSco.getId(Sco.ACCOUNT_ID));
			if (forcedRecordingTree.getId(Tree.ID).getDatabaseId() == recordingSco.getId(Sco.FOLDER_ID).getDatabaseId())
				return true;
		}
		return false;
	}

	private static class ScoExpandedContents extends ActionHandler
	{
		public String getName()
		{
			return "sco-expanded-contents";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);

			// Seminar contents are permission-checked item by item below.
			if (!ScoLicenseTypeManager.isSeminar(ctx, sco))
			{
				ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
			}

			// If caller specify any sort criterion, reordering of list will be disabled.
			// This is to ensure that the sort criterion will be respected.
			boolean containSort = false;
			String[] keys = req.columns();

			for (int i = 0; (keys != null && i < keys.length); i++)
			{
				String key = keys[i];
				key = key.toLowerCase();

				if (key.startsWith("sort-"))
				{
					containSort = true;
					break;
				}
			}

			// If default sort order is not specified, sort by name.
			if (!req.contains("sort-name"))
				req.set("sort9-name", "asc");

			// To make sure we show contents in the directory tree, need to sort by depth first
			req.set("sort-depth", "desc");

			boolean reorderList = true;
			Filter filter = new Filter(req);
			filter.buildUtilityQueries(ctx.getUtilityQueries());

			if (filter.getWhereSQL().length() > 0 || containSort)
				reorderList = false;

			boolean includeCreatedBy = req.contains("include-created-by") && req.getBoolean("include-created-by");

			if (ScoLicenseTypeManager.isSeminar(ctx, sco))
			{
				// Check if we need to exclude a list of webinar licenses
				Map<String, Row> webinarLicenses = null;

				if (req.contains("exclude-webinar-licenses") && (req.getString("exclude-webinar-licenses").equalsIgnoreCase("true")))
				{
					Rows rows = ScoDAL.getNamedWebinarLicenses(ctx, sco);

					if (rows != null)
					{
						webinarLicenses = new HashMap<String, Row>();
						Iterator<Row> iter = rows.iterator();

						while (iter.hasNext())
						{
							Row row = iter.next();
							webinarLicenses.put("" + row.getId(Sco.ID).getDatabaseId(), row);
						}
					}
				}

				Rows scos = ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList);
				Iterator<Row> iter = scos.iterator();
				java.util.List<Row> sems = new ArrayList<Row>();

				while (iter.hasNext())
				{
					try
					{
						Row row = iter.next();
						if (ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID)))
						{
							if (webinarLicenses == null || (webinarLicenses != null && webinarLicenses.get("" + row.getId(Sco.ID).getDatabaseId()) == null))
							{
								// only include seminars the caller has permission for
								ctx.checkPermissions(Context.Perm.VIEW, row.getId(Sco.ID));
								sems.add(row);
							}
						}
					}
					// skip seminars that fail the permission check
					catch(Throwable  t) {}
				}

				resp.add("expanded-scos", "sco", sems);
			}
			else
			{
				resp.add("expanded-scos", "sco", ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList, includeCreatedBy));
			}
		}
	}

	private static class ScoSequenceUpdate extends ActionHandler
	{
		public String getName()
		{
			return "sco-sequence-update";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 1L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			int shiftDir = req.getString("shift-dir").equals("up") ? -1 : 1;

			List<Row> selectedScos = new ArrayList<Row>();
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();)
			{
				Sco sco = new Sco(ctx, i.next());
				selectedScos.add(sco);
			}

			// Shifting down is done from the last selected sco so that neighbours don't collide
			if (shiftDir == 1)
				Collections.reverse(selectedScos);

			for (Iterator<Row> i1 = selectedScos.iterator(); i1.hasNext();)
			{
				Sco sco = new Sco(ctx, i1.next());
				Row scoInfo = ctx.fetch(sco);
				long swapIdx = -1;
				long curIdx = 0;

				// Peers of the sco in their current display order
				req.set("sort-display-seq", "asc");
				Rows peerScos = ScoDAL.getContents(ctx, scoInfo.getId(Sco.FOLDER_ID), null, new Filter(req), false);

				List<Sco> updateList = new ArrayList<Sco>();
				for (Iterator<Row> iter = peerScos.iterator(); iter.hasNext();)
				{
					Sco currentSco = new Sco(ctx, iter.next());
					updateList.add(currentSco);
					if (currentSco.getString(Sco.ID).equals(scoInfo.getString(Sco.ID)))
						swapIdx = curIdx;
					curIdx++;
				}

				if (swapIdx != -1)
				{
					try
					{
						Collections.swap(updateList, (int) swapIdx + shiftDir, (int) swapIdx);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						ScoManager.logger.error(e.getMessage(), e);
						throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
					}
					catch (IndexOutOfBoundsException e)
					{
						ScoManager.logger.error(e.getMessage(), e);
						throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
					}
				}

				// Renumber the display sequence of all peers
				Iterator<Sco> updateIter = updateList.iterator();
				curIdx = 0;
				while (updateIter.hasNext())
				{
					Sco currentSco = updateIter.next();
					if (currentSco != null)
					{
						currentSco.set(Sco.DISPLAY_SEQ, curIdx);
						ctx.update(currentSco);
					}
					curIdx++;
				}
			}
		}
	}

	public static Sco copyOrLink (Context ctx,
								  Sco src,
								  Sco dest,
								  boolean copy,
								  boolean uniqueName)
		throws Exception
	{
		ctx.checkPermissions(Context.Perm.VIEW, src);
		if (ScoManager.isForcedRecording(ctx, dest)) // If sco content is forced recordings, then source sco is recording folder then
			ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.SOURCE_ID));
		else
			ctx.checkPermissions(Context.Perm.MODIFY, dest);

		// Create the acl for the clone Sco
		Acl acl = new Acl();
		acl.set(Acl.PARENT_ID, dest.getId(Sco.ID));
		ctx.update(acl);

		return copyOrLink(ctx, src, acl, copy, uniqueName, null, false);
	}

	public static Sco copyOrLink (Context ctx,
								  Sco src,
								  Acl targetAcl,
								  boolean copy,
								  boolean uniqueName,
								  String icon,
								  boolean incrementName)
		throws Exception
	{
		boolean copyBeginEndDate = false;
		if (Sco.TYPE_CONTENT.equals(src.getString(Sco.TYPE)) && Sco.ICON_ARCHIVE.equals(src.getString(Sco.ICON)))
		{
			if (src.getDate(Sco.DATE_BEGIN) != null && src.getDate(Sco.DATE_END) != null)
				copyBeginEndDate = ScoManager.isForcedRecording(ctx, src);
		}

		// Copy sco
		Sco cloneSco = createOrCopySco(ctx, null, src, targetAcl, copy, uniqueName, icon, incrementName, copyBeginEndDate);

		if (copy) // copy assets, only if the source is not a link
		{
			updateAssets(ctx, src, cloneSco);

			// Copy to acl
			AclManager.copyAclFields(ctx, src.getId(Sco.ID), targetAcl.getId(Acl.ID));
		}

		return cloneSco;
	}

    public static Sco createOrCopySco (Context ctx,
			  						   ActionRequest req,
                                              Sco src,
                                              Acl targetAcl,
                                              boolean copy,
                                              boolean uniqueName,
                                              String icon,
                                              boolean incrementName,
                                              boolean copyBeginEndDate)
            throws Exception
    {
        // Additional permission on src and dest
        Row dest = ctx.fetch(new Sco(targetAcl.getId(Acl.PARENT_ID)));
        ctx.checkPermissions(Context.Perm.VIEW, src);

        if (ScoManager.isForcedRecording(ctx, new Sco(dest))) // If sco content is forced recordings, then source sco is recording folder then
            ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.SOURCE_ID));
        else
            ctx.checkPermissions(Context.Perm.MODIFY, dest.getId(Sco.ID));


        Sco cloneSco = new Sco();
        cloneSco.set(Sco.ID, targetAcl.getId(Acl.ID));
        cloneSco.set(Sco.TYPE, copy ? src.getString(Sco.TYPE) : Sco.TYPE_LINK);
        cloneSco.set(Sco.FOLDER_ID, dest.getId(Sco.ID));
        cloneSco.set(Sco.ACCOUNT_ID, dest.getId(Sco.ACCOUNT_ID));

        //if no url is provided then generate a new one
        if (req != null && req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0) {
            cloneSco.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
        } else{
            cloneSco.setURL(); // automatically generate a string for this url
        }

        if (copyBeginEndDate)
        {
			cloneSco.set(Sco.DATE_BEGIN, (req != null && req.contains(Sco.DATE_BEGIN)) ? req.getDate(Sco.DATE_BEGIN) : src.getDate(Sco.DATE_BEGIN));
			cloneSco.set(Sco.DATE_END, (req != null && req.contains(Sco.DATE_END)) ? req.getDate(Sco.DATE_END) : src.getDate(Sco.DATE_END));
        }
        cloneSco.set(Sco.ICON, (icon != null) ? icon : ((req != null && req.contains(Sco.ICON)) ? req.getString(Sco.ICON) : src.getString(Sco.ICON)));
        cloneSco.set(Sco.NAME, (uniqueName) ? cloneSco.getString(Sco.URL) : ((req != null && req.contains(Sco.NAME) ? req.getString(Sco.NAME).trim() : src.getString(Sco.NAME))));

        cloneSco.set(Sco.SOURCE_ID, (req!=null && req.contains(Sco.SOURCE_ID)) ? req.getId(Sco.SOURCE_ID) : src.getId(Sco.ID));
        cloneSco.set(Sco.DISPLAY_SEQ, (req != null && req.contains(Sco.DISPLAY_SEQ)) ? req.getLong(Sco.DISPLAY_SEQ) : src.getLong(Sco.DISPLAY_SEQ));
        cloneSco.set(Sco.DESCRIPTION, (req != null && req.contains(Sco.DESCRIPTION)) ? req.getString(Sco.DESCRIPTION) : src.getString(Sco.DESCRIPTION));
        cloneSco.set(Sco.MAX_RETRIES, (req != null && req.contains(Sco.MAX_RETRIES)) ? req.getString(Sco.MAX_RETRIES): src.getString(Sco.MAX_RETRIES));
        cloneSco.set(Sco.LANG,        (req != null && req.contains(Sco.LANG))        ? req.getString(Sco.LANG)        : src.getString(Sco.LANG));


        if (incrementName)
        {
            int i = 1;

            // Rename sco until a unique name is found
            while(ScoDAL.isDuplicateName(ctx, cloneSco))
            {
                String scoName = src.getString(Sco.NAME);

                if (scoName.length()+Integer.toString(i).length()+3 > 60)
                    scoName = scoName.substring(0, scoName.length()-(3+Integer.toString(i).length())) + " ("+i+")"; // substring to fit the sco name within the 60 size limit
                else
                    scoName += " (" + i + ")";

                cloneSco.set(Sco.NAME, scoName);

                i++;
            }
        }

        ctx.update(cloneSco);

        return cloneSco;
    }

	public static void copyContentLinks(Context ctx,
								  Sco src,
								  Sco dest,
								  boolean copy,
								  boolean uniqueName)
		throws Exception
	{

		ctx.checkPermissions(Context.Perm.VIEW, src);
		ctx.checkPermissions(Context.Perm.MODIFY, dest);

		Rows scos = ScoDAL.getScoChildren(ctx, src, false);

		for (Iterator<Row> i = scos.iterator(); i.hasNext();)
		{
			Row info = i.next();

			if (info.isNull(Sco.SOURCE_ID))
				continue;

			copyOrLink(ctx, new Sco(ctx, info), dest, copy, uniqueName);
		}
	}

	public static Id isPathChildren(Context ctx, Id parent, String path)
		throws Exception
	{
		return isPathChildren(ctx, parent, path, false);
	}

	public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink)
		throws Exception
	{
		return ScoDAL.isPathChildren(ctx, parent, path, checkForLink);
	}

  	public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse)
  		throws Exception
  	{
  		return ScoDAL.isScoActiveChild(ctx, parent, sco, isScoCourse);
  	}

	public static boolean isScoChild(Context ctx, Id parent, Id sco)
		throws Exception
	{
		return ScoDAL.isScoChild(ctx, parent, sco);
	}

	public static boolean isPresentInContentLib(Context ctx, Id assetId)
		throws Exception
	{
		return ScoDAL.isPresentInContentLib(ctx, assetId);
	}

	// Return the url for the specified sco id
	public static String getUrl(Id sco, String type)
		throws Exception
	{
		return getUrl(sco, type, null);
	}

	public static String getUrl(Id sco, String type, Character urlPrefix)
		throws Exception
	{

		String uniqueUrl = Sco.getURL(sco, type, urlPrefix);

		return uniqueUrl;
	}

	private static class ScoLinks extends ActionHandler
	{
		public String getName()
		{
			return "sco-links";
		}

		public int getUpdate()
		{
			return 1;
		}

		public long getAccess()
		{
			return 4L;
		}

		public String getModuleId()
		{
			return "SCO";
		}


		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Sco sourceSco = new Sco(req);

			Rows scoLinks = ScoDAL.getScoLinks(ctx, sourceSco, false);
			resp.add ("sco-links", "sco", scoLinks);
		}
	}

	private static class ScoAssetUpdate extends ActionHandler
	{
		public String getName()
		{
			return "sco-asset-update";
		}

		public int getUpdate()
		{
			return 0;
		}

		public long getAccess()
		{
			return 5L;
		}

		public String getModuleId()
		{
			return "SCO";
		}

		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			// With an asset id the sco-asset link is updated, without one it is removed.
			ScoAsset  scoAsset = new ScoAsset(req);

			if (!scoAsset.contains(ScoAsset.SCO_ID))
				throw new StatusException.Invalid.Missing(ScoAsset.SCO_ID, 4);

			if (scoAsset.contains(ScoAsset.ASSET_ID))
				ctx.update(scoAsset);
			else
				ctx.delete(scoAsset);
		}
	}

	public static long getMaxVersion(Context ctx, Id sco, String type)
		throws Exception
	{
		return ScoDAL.getMaxVersion(ctx, sco, type);
	}

	public static long getMaxVersion(Context ctx, Id sco)
		throws Exception
	{
		return ScoDAL.getMaxVersion(ctx, sco, null);
	}

    public static Row getAsset(Context ctx, Id sco, String type)
            throws Exception
    {
        return ScoDAL.getAsset(ctx, sco, type);
    }

    public static Row getMeetingActiveAsset (Context ctx,
                                             Id sco)
        throws Exception
    {
        return ScoDAL.getMeetingActiveAsset(ctx, sco);
    }

    public static String getAccountEncodedScoURL(String url, Id account) throws Exception
    {
        return "/_a" + account.getDatabaseId() + url;
    }

    public static Row getScoByURL(Context ctx, String url) throws Exception
    {
        return getScoByURL(ctx, url, null);
    }

    public static Row getScoByURL (Context ctx,
                                   String  url,
                                   ActionRequest  request)
            throws Exception
    {
        url += url.endsWith("/") ? "" : "/";

        String  account = null;

        // An account-encoded url ("/_a<account id>/...") names its account
        if (url.startsWith("/_a"))
        {
            account = url.substring(3, url.indexOf('/', 1));

            url = url.substring(url.indexOf('/', 1));
        }
        else
        {
            try
            {
                account = Long.toString(ctx.getAccount().getDatabaseId());
            }
            catch (Exception ex)
            {
                account = null;
            }
        }

        if (ConfigProperty.secureHost.equals(ctx.getHost()) || ConfigProperty.adminHost.equals(ctx.getHost()))
        {
            if (account != null)
            {
            	//apply any theme customization to the url
                url = getThemeCustomizedUrl(ctx, request, url);
                return ScoDAL.getScoByAccountAndURL(ctx, account, url);
            }
            else
            {
                url = getThemeCustomizedUrl(ctx, request, url);
                return ctx.fetch(new Sco().set(Sco.URL, url));
            }
        }
        else
        {
        	url = getThemeCustomizedUrl(ctx, request, url);
            return ScoDAL.getScoByDomainAndURL(ctx, url);
        }
    }
    private static String getThemeCustomizedUrl(Context ctx, ActionRequest request, String url) {
        try {
            if (!isNcuiEnabled(ctx))
                return url;
            // An explicit theme-sco-id applies to any URL. The room's theme applies only to these
            // three pages.
            if (request.contains("theme-sco-id")) {
                String sourceSco = request.getString("theme-sco-id");
                url = getModifiedUrlForTheme(url,sourceSco);
            } else if (url.equals("/loginPage/") ||  url.equals("/customMeeting/") || url.equals("/customVBGImages/")){
                String themeSco = getRoomSelectedThemeSco(ctx, request);
                if (!TextUtil.isBlankOrNull(themeSco)){
                    url = getModifiedUrlForTheme(url, themeSco);
                }
            }
        } catch (Exception e) {
            //if error on getting theme url no need to handle fail nicely on default
        }
        return url;
    }

    private static String getModifiedUrlForTheme(String url, String sourceSco) {
        if (!TextUtil.isBlankOrNull(sourceSco)) {
            // Every slash is removed before the theme id is appended. For example, "/loginPage/"
            // with id "abc" gives "/loginPageabc/", and "/a/b/" gives "/ababc/".
            String newUrl = url.replace("/","");
            url = "/" + newUrl + sourceSco + "/"; //adding theme sco guid to url
        }
        return url;
    }


    public static String getRoomSelectedThemeSco(Context ctx, ActionRequest req) {
        try {
            try {
                // If the account has the customization feature row, the try completes and null is
                // returned, meaning the default theme.
                ctx.fetch(new AccountFeature(ctx.getAccount(), AccountFeature.FEATURE_CUSTOMIZATION));
                //If this feature row exists, no theme sco id is used and the default theme applies
            } catch (StatusException.NoData data) {
                AclField aclField = null;
                Row row = null;
                if(req.contains(Sco.ID)) {
                    try {
                        aclField = new AclField(req.getId(Sco.ID), FieldName.AF_CURRENT_THEME);
                        row = ctx.fetch(aclField);
                    } catch (Exception ex) {
                        // The account default theme is used when the room has no current theme or
                        // its lookup fails.
                        aclField = new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME);
                    }
                }else {
                    aclField = new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME);
                }
                row = ctx.fetch(aclField);

                return row.getString(AclField.VALUE);
            }
        } catch (Exception e) {
            // do nothing, if there is any kind of error, run with default theme
        }

        return null;
    }

    // fill Tree
    public static void fillScoTree(Context ctx, Row sco) throws Exception {

        // The SCO entry is always overwritten. FOLDER and SOURCE are fetched only when not already
        // cached for this sco id.
        ctx.putscoTreeRow(sco.getId(Sco.ID), "SCO", sco);
        // Note - if needed, check for custom fields in all of the three tables
        Row folderSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "FOLDER");
        Id folderId = sco.getId(Sco.FOLDER_ID);
        if (folderId != null && folderSco == null) {
            folderSco = ctx.fetch(new Sco(folderId));
            ctx.putscoTreeRow(sco.getId(Sco.ID), "FOLDER", folderSco);
        }

        Row sourceSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "SOURCE");
        Id sourceScoId = sco.getId(Sco.SOURCE_ID);

        if (sourceScoId != null && sourceSco == null) {
            sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
            ctx.putscoTreeRow(sco.getId(Sco.ID), "SOURCE", sourceSco);
        }
    }

    public static void fillScoAccessContext(Context ctx, Row sco) throws Exception {

        fillScoTree(ctx, sco);

        Row folderSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "FOLDER");
        Row sourceSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "SOURCE");

        // The sco must have a folder; a null folder row fails here.
        boolean is_mtg_ctx = Sco.ICON_MEETING.equals(folderSco.getString(Sco.ICON));

        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("PAGE_MEETING_CONTEXT", is_mtg_ctx);
        // sourceSco is dereferenced only when SOURCE_ID is set, thanks to the short-circuit.
        boolean isContentSharedInMeeting = is_mtg_ctx &&
                Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE)) &&
                sco.getId(Sco.SOURCE_ID) != null &&
                Sco.TYPE_CONTENT.equals(sourceSco.getString(Sco.TYPE));
        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("CONTENT_SHARED_IN_MEETING", isContentSharedInMeeting);

        String meetingUrlPath = folderSco.getString(Sco.URL);
        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("PARENT_MEETING_BASE_URL", getParentMeetingBaseURL(ctx, meetingUrlPath));
        logger.info("getParentMeetingBaseURL(ctx, meetingUrlPath) = "+getParentMeetingBaseURL(ctx, meetingUrlPath));
    }

    public static String getParentMeetingBaseURL(Context ctx, String urlPath) throws Exception {
        StringBuilder basePath = new StringBuilder();
        // Paths lacking the account prefix get "/_a" plus the account id. For example, "/room1/"
        // under account 7 becomes "/_a7/room1/" plus the default folder. If the account cannot be
        // read, no prefix is added.
        if (!urlPath.startsWith("/_a")) {
            try {
                Long accountId = ctx.getAccount().getDatabaseId();
                basePath.append("/_a").append(accountId);
            } catch (Exception e) {
                //do nothing, if there is any kind of error, sending default path
            }
        }
        basePath.append(urlPath).append(DataManager.getDefaultFolder());
        return basePath.toString();
    }

    /**
     * Sets the transcript permission for content shared in a meeting room.
     * The permission is taken from the given value, from the parent meeting,
     * from the running meeting session, or else from the database.
     */
    public static void setOpenMeetingTranscriptPermission(Context ctx, Row sco, Id transcriptPermission) throws Exception {
        fillScoAccessContext(ctx, sco);
        boolean isSharedInMeeting = ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId())
                .getBoolean("CONTENT_SHARED_IN_MEETING") == true;
        Id scoId = sco.getId(Sco.ID);
        Id folderId = sco.getId(Sco.FOLDER_ID);
        Id accountId = sco.getId(Sco.ACCOUNT_ID);
        // The permission is resolved only once per sco. Precedence is the explicit value, then the
        // folder's cached value, then the live meeting session, then the database.
        if (isSharedInMeeting && ctx.getScoTranscriptPermission(scoId.getDatabaseId()) == null) {
            String instanceName = RTMPManager.getMeetingInstance(accountId, folderId);
            if (transcriptPermission != null) {
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), transcriptPermission);
                // The value is also cached on the folder, so other content shared in the same
                // meeting picks it up at 176.
                ctx.setScoTranscriptPermission(folderId.getDatabaseId(), transcriptPermission);
            }else if (ctx.getScoTranscriptPermission(folderId.getDatabaseId()) != null) {
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), ctx.getScoTranscriptPermission(folderId.getDatabaseId()));
            } else if (RTMPHandler.isRunningOnHost(instanceName) && setPermissionIdForRunningMeeting(ctx, sco)) {
            } else {
                logger.info("getting TranscriptPermission from the DB ");
                CoreDAL.setOpenMeetingTranscriptPermission(ctx, sco);
            }
        }
    }

    public static boolean setPermissionIdForRunningMeeting(Context ctx, Row sco) {
        try {
            Id scoId = sco.getId(Sco.ID);
            Id folderId = sco.getId(Sco.FOLDER_ID);
            String perm = RTMPHandler.getPropertyBySession(ctx,
                    folderId,
                    ctx.getSession(),
                    "permission-id");
            if (perm == null) {
                return false;
            } else {
                final Id perm_id = new Id() {
                    // The enum lookup runs when the Id is built, so a bad permission string is
                    // caught below and returns false.
                    private long id = AclEntry.ENUM_PERM.getEnumValue(perm);
                    public long getDatabaseId() throws StatusException.Invalid {
                        return id;
                    }
                };
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), perm_id);
                ctx.setScoTranscriptPermission(folderId.getDatabaseId(), perm_id);
                return true;
            }
        } catch (Exception ex) {
            logger.error("Error getting permissions for parent transcript");
            return false;
        }
    }


    /**
     * Returns the current max version of a recording, or 1 when it equals the
     * stored original recording version.
     */
    public static long getEffectiveRecordingVersion(Context ctx, Id scoId) throws Exception {
        long recVersion =  getMaxVersion(ctx, scoId);
        try {
            Row row = ACLDAL.getAclFieldValueById(ctx, scoId,FieldName.AF_RECORDING_ORIGINAL_VERSION);
            long originalVersion = row.isNull("value") ? 1 : row.getLong("value");
            // A max version equal to the stored original reports as 1. For example, max 3 with
            // original 3 gives 1, and max 4 with original 3 gives 4. A null stored value counts as
            // original 1.
            return recVersion != originalVersion ? recVersion : 1;
        } catch (Exception e) {
            logger.info("Original Recording version does not exists for scoId " + scoId.getDatabaseId() +
                    ", returning current max version " + recVersion);
        }
        return recVersion;
    }


    /**
     * Checks the recording passcode through the DataManager.
     */
    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp, Row sco)
            throws Exception {
        DataManager.checkRecordingPasscode(ctx, req, resp, sco);
    }

    private static class ScoPrincipalCSV extends ActionHandler {
        public String getName() { return "sco-principal-csv"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id sco = req.getId(Sco.ID);
            // The permission check runs before any principal data is read.
            ctx.checkPermissions(Context.Perm.MODIFY, sco);
            resp.add("sco-principal", "principal", ScoDAL.getScoPrincipalImportCSV(ctx, sco, new Filter(req)));
        }
    }

    public static Row getTreeByType(Context ctx, String type, Id account) throws Exception {
        return ScoDAL.getTreeByType(ctx, type, account);
    }

    public static boolean isSeminarWithCurrentTranscriptTable(Context ctx, Id scoId) throws Exception {
        // When current transcript tables are disabled, this returns false without any lookup.
        return ConfigProperty.currentTranscriptTablesEnabled ? isLargeSeminar(ctx, scoId).getFirst() : false;
    }

    public static boolean isDefaultTemplate(Context ctx, Id scoId) throws Exception {
        return ScoDAL.isDefaultTemplate(ctx, scoId);
    }

    public static Pair<Boolean, Boolean> isLargeSeminar(Context ctx, Id scoId, Row quota) throws Exception {
        boolean islargeSeminar = false;
        boolean isVeryLargeSeminar = false;
        if (ScoLicenseTypeManager.isSeminar(ctx, scoId)) {
            long loadvalue = 0;
            if (ConfigProperty.licenseQuotaBasedSessionType) {
                // In quota-based mode, quota must be non-null for a seminar; the two-argument
                // overload supplies it only in that case.
                loadvalue = quota.getLong(AclQuota.LIMIT);
            } else {
                Row session = QuotaManager.getSessionForSeminar(ctx,
                                                                scoId,
                                                                ctx.getDate(),
                                                                false);

                if (session == null) {
                    logger.info("isLargeSeminar: no session for current time " + ctx.getDate() + " found");
                    session = ScoDAL.getNextSeminarEventSession(ctx, scoId, ctx.getDate(), null, true);
                }

                if (session != null) {
                    Date begindate = session.getDate(Sco.DATE_BEGIN);
                    // The 12-hour window is measured from the server clock, while the session
                    // lookups use ctx.getDate().
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.HOUR, 12);
                    Date next12hr = now.getTime();

                    // Only a session beginning within 12 hours counts. Otherwise load stays 0 and
                    // the seminar is not large.
                    if (begindate.before(next12hr)) {
                        loadvalue = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, session.getId(Sco.ID));
                        logger.info("isLargeSeminar: a session scheduled at " +
                                    session.getDate(Sco.DATE_BEGIN) + " with load " + loadvalue + " found");
                    } else {
                        logger.info("isLargeSeminar: no schedule session after current time " + ctx.getDate() + " within 12 hrs found");
                    }
                } else {
                    logger.info("isLargeSeminar: no schedule session at/after current time " + ctx.getDate() + " found");
                }

            }
            // The large test is strictly greater than the threshold; the very-large test is
            // greater than or equal.
            islargeSeminar = loadvalue > ConfigProperty.quotaValueSemLicenseViolationThreshold;
            isVeryLargeSeminar = ConfigProperty.enableVeryLargeSeminar &&
                    loadvalue >= ConfigProperty.veryLargeSeminarQuota;
            logger.info("scoID:" + scoId.getDatabaseId() + " large seminar = " + islargeSeminar + ", isVeryLargeSeminar " + isVeryLargeSeminar + " for load " + loadvalue);
        }
        return new Pair(islargeSeminar, isVeryLargeSeminar);
    }


    public static Pair<Boolean, Boolean> isLargeSeminar(Context ctx, Id sourceScoId) throws Exception {
        try {
            Row sco = ctx.fetch(new Sco(sourceScoId));

            boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, sco.getId(Sco.ACCOUNT_ID));
            // For accounts matched here, the ongoing or upcoming session's stored value decides
            // alone. Errors are logged and the quota-based check below is used instead.
            if (isMarketoAccount) {
                Row row = ScoDAL.getOngoingOrUpcommingSession(ctx, sourceScoId, ctx.getDate(), true);

                if (row != null && !row.isNull(AclField.VALUE)) {
                    long loadvalue = row.getLong(AclField.VALUE);
                    return new Pair(loadvalue > ConfigProperty.quotaValueSemLicenseViolationThreshold,
                                               ConfigProperty.enableVeryLargeSeminar && loadvalue >= ConfigProperty.veryLargeSeminarQuota);
                }
            }
        } catch (Exception e) {
            logger.error("Marketo Large seminar check error ", e);
        }

        Row quota = null;
        if (ScoLicenseTypeManager.isSeminar(ctx, sourceScoId) && ConfigProperty.licenseQuotaBasedSessionType) {
            quota = QuotaManager.getSeminarQuota(ctx, sourceScoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        }

        return isLargeSeminar(ctx, sourceScoId, quota);
    }

    public static long getSeminarEffectiveLoad(Context ctx, Id scoId, Id sessionId, boolean isSeminar) throws Exception {
        long seminarload = 0;
        if (isSeminar) {
            //get the sco and the account settings
            Sco sco = new Sco(scoId);
            Row seminarSco = ctx.fetch(sco);
            long seminarStandbyLimit = QuotaManager.getQuotaValueOutsideScheduledTime(ctx, seminarSco.getId(Sco.ACCOUNT_ID));
            seminarload = seminarStandbyLimit;

            // A given session's expected load replaces the standby limit.
            if (sessionId != null) {
                seminarload=ScoDAL.getExpectedSeminarLoadForEventSession(ctx, sessionId);
            }

            long quota = 0;
            try {
                Row quotarow = QuotaManager.getSeminarQuota(ctx, seminarSco.getId(Sco.FOLDER_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                quota = quotarow.getLong(AclQuota.LIMIT);
            } catch (StatusException.NoData noData) {
                //do nothing
            }

            // Clamp example, with sample settings threshold 100, standby 50, max 500 and quota
            // 300: a load of 200 is over the threshold and becomes min(300, 500) = 300. A load of
            // 80 is only over standby and becomes min(300, 100) = 100. With no quota row, quota
            // stays 0 and either clamp yields 0.
            if (seminarload > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                seminarload = (quota > ConfigProperty.maxSeminarQuotaValue) ? ConfigProperty.maxSeminarQuotaValue : quota;
            } else if (seminarload > seminarStandbyLimit){
                seminarload = (quota < ConfigProperty.quotaValueSemLicenseViolationThreshold )? quota : ConfigProperty.quotaValueSemLicenseViolationThreshold;
            }
        }
        return seminarload;
    }

    private static class ScoByURL extends ActionHandler {
        public String getName() { return "sco-by-url"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String url = req.getString(Sco.URL);
            // Leading and trailing slashes are added as needed, so "abc" and "/abc/" both look up
            // "/abc/". The lookup is limited to the caller's account.
            url = (url.startsWith("/") ? "" : "/") + url;
            url = url + (url.endsWith("/") ? "" : "/");
            Row sco = ScoDAL.getScoByAccountAndURL(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), url);
            ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ACCOUNT_ID));// TODO: must be member of account?
            resp.add("sco", sco);
            try {
                resp.add("owner-principal", ScoDAL.getScoOwnerInfo(ctx, sco.getId(Sco.ID)));
            } catch (StatusException.NoData nd) {
                //If there is an orphaned URL ,there won't be an owner-principal and the query resulted in Nodata exception.
                //For now we catch the exception here, a URL without a Principal is equally useless to a user.
            }
        }
    }

    //a layer to handle the training library
    public static boolean isTraining(Context ctx, Row sco) throws Exception {
        return ScoLicenseTypeManager.isTraining(ctx, sco);
    }


    public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception {
        return ScoDAL.getScoLinks(ctx, sourceSco);
    }

    public static String getScoOwnerEmail(Context ctx, Id sco) throws Exception {
        return ScoDAL.getScoOwnerEmail(ctx, sco);
    }

    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco) throws Exception {
        return getOrCreateConvertedSco(ctx, sourceSco, false);
    }

    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco, boolean isHost) throws Exception{
        Sco sco;
        try {
            // check if a converted sco exists
            sco = new Sco(ScoDAL.getConvertedSco(ctx, sourceSco, Sco.ICON_PDF2SWF));
            // An existing converted sco with the same version is reused as-is: no asset copy and
            // no rebuild.
            if (sco.getLong(Sco.VERSION) == sourceSco.getLong(Sco.VERSION))
                return sco;
            // A stale converted sco is re-enabled and rebuilt in place rather than recreated.
            sco.set(Sco.DISABLED, false);
        } catch (StatusException.NoData e) {
            try {
                // The permission check runs only when a new converted sco is created. Hosts that
                // are denied may pass with the weaker check at 420.
                ctx.checkPermissions(Context.Perm.MODIFY, sourceSco.getId(Sco.ID));
            } catch (StatusException.NoAccess.Denied ee) {
                if (!isHost) throw ee;
                ctx.checkPermissions(Context.Perm.VIEW, sourceSco.getId(Sco.ID));
            }


            Acl acl = new Acl();
            Id parentId = null;
            Acl sourceAcl = new Acl(sourceSco.getId(Sco.ID));
            Row sourceAclInfo = ctx.fetch(sourceAcl);
            Row sourceParentInfo = ScoDAL.getScoInfo(ctx, sourceAclInfo.getId(Acl.PARENT_ID));
            // Inside a meeting or event, the converted sco hangs under that parent; otherwise it
            // hangs under the source itself.
            if (Sco.TYPE_MEETING.equals(sourceParentInfo.getString(Sco.TYPE))
                    || Sco.TYPE_EVENT.equals(sourceParentInfo.getString(Sco.TYPE))){
                parentId = sourceAclInfo.getId(Acl.PARENT_ID);
            }else {
                parentId = sourceSco.getId(Sco.ID);
            }

            acl.set(Acl.PARENT_ID, parentId);
            // Saving the ACL first yields the id the new sco takes at 440.
            ctx.update(acl);

            sco = new Sco();
            sco.set(Sco.ID, acl.getId(Acl.ID));
            sco.set(Sco.TYPE, sourceSco.getString(Sco.TYPE));
            sco.set(Sco.FOLDER_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, sourceSco.getId(Sco.ACCOUNT_ID));
            sco.setURL();
            sco.set(Sco.ICON, Sco.ICON_PDF2SWF);
            // NAME copies the URL, so setURL must run before it.
            sco.set(Sco.NAME, sco.getString(Sco.URL));
            sco.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.DISPLAY_SEQ, sourceSco.getLong(Sco.DISPLAY_SEQ));
            sco.set(Sco.DESCRIPTION, sourceSco.getString(Sco.DESCRIPTION));

            sco.set(Sco.MAX_RETRIES, sourceSco.getString(Sco.MAX_RETRIES));
            sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));

        }
        // Storing the source version here is what lets the next call short-circuit at 412.
        sco.set(Sco.VERSION, sourceSco.getLong(Sco.VERSION));
        ctx.update(sco);

        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
        ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
        installReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", installReq, new ActionResponse());

        Asset asset = DataManager.createAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_INPUT, sourceSco.getLong(Sco.VERSION), null, null, null, 0);
        //get the hostid from the config and put it in the assetHost
        AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);

        // The source's output files become the new sco's input asset, which build-input then
        // converts.
        ShellUtil.copyFiles(new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")), new File(ConfigProperty.contentPath + asset.getString("physical-path")), null);

        Row requestRow = Row.emptyRow();
        requestRow.set("sco-id", sco.getId(Sco.ID));
        requestRow.set("pdf2swf", true);
        requestRow.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
        if(isHost){
            requestRow.set("pdfView", true);
        }
        ActionRequest req = new ActionRequest(requestRow, ctx);

        ctx.dispatch("build-input", req, new ActionResponse());
        // If the build fails, the converted sco is deleted before rethrowing. Its VERSION already
        // equals the source's, so a later call would otherwise return it at 412 without
        // rebuilding. The same applies to a stale sco that was being refreshed.
        try {
            ctx.runQueuedActions();
        } catch (Exception e) {
            ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
            deleteReq.set("sco-id", sco.getId(Sco.ID));
            ctx.dispatch("sco-delete", deleteReq, new ActionResponse());
            throw e;
        }

        return sco;
    }

    /**
     * The row may be the recording itself or a child of one, and only one level up is checked.
     * Missing rows return false. Any other failure is logged and also returns false.
     */
    /** The view check (any bit but the event-host one). */
    public static boolean hasSpecialRecordingPermission(Context ctx, Row rec) {
        return hasSpecialRecordingPermission(ctx, rec, 4L);
    }

    public static boolean hasSpecialRecordingPermission(Context ctx, Row rec, long bit) {
        try {
            // the row must be an archive, or its parent must be one
            if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) && !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {
                rec = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
                if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) && !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {
                    return false;
                }
            }
            // The recording must sit under a non-folder parent; a recording directly inside a
            // folder never qualifies.
            Row scoFolder = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
            if (Sco.TYPE_FOLDER.equals(scoFolder.getString(Sco.TYPE))) {
                return false;
            }
            boolean hasSpecRecPerm = false;
            // For this bit only a host entry on the linked event counts. For any other bit, view,
            // mini-host or host on the parent is tried first, then the same set on the event.
            if (bit == 4194304L) {
                hasSpecRecPerm = checkEventPermission(ctx, rec, new String[]{AclEntry.HOST});
            } else {
                Rows rowExists = ScoDAL.listPrincipals(ctx, new Sco(scoFolder), new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST}, true, ctx.getUserLogin(), DBRows.ResultType.EXISTS);
                hasSpecRecPerm = rowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
                if (!hasSpecRecPerm) {
                    hasSpecRecPerm = checkEventPermission(ctx, rec, new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST});
                }
            }
            if (hasSpecRecPerm) {
                logger.info(String.format("%d has passed a special recording permissions check ...", Long.valueOf(ctx.getUser().getDatabaseId())));
            }
            return hasSpecRecPerm;
        } catch (StatusException.NoData exNoData) {
            return false;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Resolves the event linked to the recording. A recording with no linked event yields NoData,
     * which returns false.
     */
    private static boolean checkEventPermission(Context ctx, Row rec, String[] permissions) throws Exception {
        try {
            Row eventRow = EventDAL.getEventFromRecording(ctx, rec);
            boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, ctx.getAccount());
            if (isMarketoAccount) {
                String principalIdsString = PrincipalDAL.getAllPrincipalsForMarketoUser(ctx, ctx.getUser());
                // An empty id list would leave the IN clause as "IN ()", which is not valid SQL,
                // so the method returns false before building the query.
                if (principalIdsString.isEmpty()) {
                    return false;
                }
                // Permission names are turned into their numeric enum values and joined with
                // commas for the IN clause.
                String permissionsString = Arrays.stream(permissions).map(permission -> String.valueOf(AclEntry.ENUM_PERM.getEnumValue(permission))).collect(Collectors.joining(","));
                String query = "SELECT 1 FROM pps_acl_entries ae WHERE ae.acl_id = ? AND ae.principal_id IN (" + principalIdsString + ") AND ae.permission_id IN (" + permissionsString + ")";
                Statement ps = ctx.prepareStatement(query);
                ps.setId(1, eventRow.getId(Sco.ID));
                Rows aclRows = ps.getRows();
                return aclRows.iterator().hasNext();
            }
            Rows eventRowExists = ScoDAL.listPrincipals(ctx, new Sco(eventRow), permissions, true, ctx.getUserLogin(), DBRows.ResultType.EXISTS);
            return eventRowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        } catch (StatusException.NoData e) {
            return false;
        }
    }

    /**
     * Copies an event with its ACL, preferences, ACL fields, event-group principal, host
     * permission, event detail, tags, social providers, output asset with interactions, and
     * notification actions.
     */
    private static class DuplicateEvent extends ActionHandler {

        public String getName() {
            return "duplicate-event";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // A type in the request is allowed only if it is event; a missing type is accepted.
            if (req.contains(Sco.TYPE) &&
                    !Sco.TYPE_EVENT.equals(req.getString(Sco.TYPE))) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Sco scoInfo = new Sco(ctx.fetch(new Sco(req.getId(Sco.ID))));

            Row sourceEventDetails = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));


            // Events at version 1 cannot be duplicated.
            if (EventDetail.EVENT_VERSION_1.equals(sourceEventDetails.getString(EventDetail.EVENT_VERSION))) {
                throw new StatusException.Invalid.NotAllowed(EventDetail.EVENT_VERSION, 0);
            }

            if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }


            // The caller needs this permission on both the event and its content source. A missing
            // source maps to NotAvailable, and a denial on the source maps to DeniedOnSourceSco.
            ctx.checkPermissions(Context.Perm.MODIFY, scoInfo);

            try {
                Id contentSourceId = scoInfo.getId(Sco.SOURCE_ID);
                ctx.fetch(new Sco(contentSourceId));
                ctx.checkPermissions(Context.Perm.MODIFY, contentSourceId);
            } catch (StatusException.NoData e) {
                throw new StatusException.NoAccess.NotAvailable();
            } catch (StatusException.NoAccess.Denied ee) {
                throw new StatusException.NoAccess.DeniedOnSourceSco();
            }

            Acl dupEventAcl = new Acl();

            if (req.contains(Sco.FOLDER_ID)) {

                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.FOLDER_ID));
                dupEventAcl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
            } else {
                dupEventAcl.set(Acl.PARENT_ID, scoInfo.getId(Sco.FOLDER_ID));
            }

            // The ACL is saved first because the preferences and the copied sco both reference its
            // id.
            ctx.update(dupEventAcl);

            Preferences sourceEventPref = new Preferences();
            sourceEventPref.set(Preferences.ID, scoInfo.getId(Sco.ID));
            Row sourceEventPrefInfo = ctx.fetch(sourceEventPref);

            Preferences scoPref = new Preferences(sourceEventPrefInfo);
            scoPref.set(Acl.ID, dupEventAcl.getId(Acl.ID));
            ctx.update(scoPref);

            boolean uniqueName = (req.contains("uniqueName")) ? req.getBoolean("uniqueName") : false;
            // When no name is supplied, incrementName defaults to true so the copy gets a distinct
            // name.
            boolean incrementName = (req.contains("incrementName")) ? req.getBoolean("incrementName") : (!req.contains(Sco.NAME));


            // Request dates are read in the destination ACL's timezone while the copy is made. The
            // finally block restores the caller's timezone even when creation or the seminar
            // checks throw.
            TimeZone originalTz = ctx.getTimezone();
            TimeZone dupTz = AclManager.getTimeZone(ctx, dupEventAcl);


            Sco duplicateEvent;
            try {
                ctx.setTimezone(dupTz);


                duplicateEvent = ScoManager.createOrCopySco(ctx, req, scoInfo, dupEventAcl, true, uniqueName, null, incrementName, true);



                // The expected seminar load comes from the source's ACL field. If the quota or
                // field read fails, or the value is missing or not an integer, the quota limit is
                // used when a quota row was already fetched. Otherwise the load stays 0.
                long expSeminarLoad = 0L;
                Row quota = null;
                try {
                    quota = QuotaManager.getQuotaForScheduledSession(ctx, scoInfo.getId(Sco.SOURCE_ID));
                    String semLoad = AclManager.getAclFieldValue(ctx, scoInfo.getId(Sco.SOURCE_ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    expSeminarLoad = Integer.parseInt(semLoad);
                } catch (Exception e) {
                    if (quota != null) {
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                }


                // The copy keeps the source event's content source.
                duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));

                if (ScoLicenseTypeManager.isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID))) {

                    try {
                        // The duration limit applies only when both dates are given and parse as
                        // yyyy-MM-dd'T'HH:mm. Dates that do not parse skip the check. A 3-hour
                        // span is 10,800,000 ms, compared against
                        // ConfigProperty.maxEventWithSeminarDuration.
                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                            Date de = sdf.parse(req.getString(Sco.DATE_END));
                            if (de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration) {
                                throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                            }
                        }
                    } catch (ParseException parseException) {

                    }
                    // The conflict and load check uses the duplicate's dates as set by
                    // createOrCopySco. It runs before ctx.update persists the duplicate.
                    checkSessionConflictAndLoad(ctx, duplicateEvent, expSeminarLoad, duplicateEvent.getDate(Sco.DATE_BEGIN), duplicateEvent.getDate(Sco.DATE_END));

                    AclField af = new AclField();
                    af.set(AclField.ID, duplicateEvent.getId(Sco.ID));
                    af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    af.set(AclField.VALUE, expSeminarLoad);
                    ctx.update(af);
                }

                ctx.update(duplicateEvent);
            } finally {

                ctx.setTimezone(originalTz);
            }

            // ACL fields are copied after the duplicate has been saved, outside the timezone
            // switch.
            AclManager.copyAclFields(ctx, scoInfo.getId(Sco.ID), dupEventAcl);

            // An event-group principal named after the duplicate is created and bound to it.
            ActionRequest scoPrincipalReq = new ActionRequest(new HashMap(), ctx);
            scoPrincipalReq.set(Principal.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
            scoPrincipalReq.set(Principal.NAME, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Principal.TYPE, Principal.TYPE_EVENT_GROUP);
            scoPrincipalReq.set(Principal.HAS_CHILDREN, true);
            scoPrincipalReq.set(Principal.IS_PRIMARY, false);
            scoPrincipalReq.set(Principal.IS_HIDDEN, false);
            scoPrincipalReq.set(Principal.DESCRIPTION, "{event-group}");
            scoPrincipalReq.set(Principal.LOGIN, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Sco.ID, duplicateEvent.getId(Sco.ID));
            ctx.dispatch("sco-principal-update", scoPrincipalReq, resp);

            // The logged-in user is set as host of the copy. The permission sent depends on the
            // source: view if the user held a view entry there, remove otherwise.
            ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
            permisisonReq.set(Acl.ID, duplicateEvent.getString(Sco.ID));
            permisisonReq.set("owner-permission-id", AclEntry.HOST);
            permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);

            AclEntry srcEventHostEntry = new AclEntry();
            srcEventHostEntry.set(AclEntry.ID, scoInfo.getId(Sco.ID));
            srcEventHostEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            srcEventHostEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
            try {
                ctx.fetch(srcEventHostEntry);
                permisisonReq.set(Permission.ID, "view");
            } catch (StatusException.NoData e) {
                permisisonReq.set(Permission.ID, "remove");
            }

            ctx.dispatch("permissions-update", permisisonReq, resp);
            EventDetail dupEventDetail = new EventDetail(sourceEventDetails);
            dupEventDetail.set(EventDetail.EVENT_ID, duplicateEvent.getId(Sco.ID));
            ctx.update(dupEventDetail);


            EventManager.scheduleActivateEventInAdvanceAction(ctx, duplicateEvent);
            EventDAL.updateAclTags(ctx, duplicateEvent, scoInfo.getId(Sco.ID));

            IDPSocialProviderDAL.duplicateSocialProvidersToAnEvent(ctx, scoInfo.getId(Sco.ACCOUNT_ID),
                    scoInfo.getId(Sco.ID),
                    duplicateEvent.getId(Sco.ID));


            // Each interaction gets a fresh id. A failure duplicating one interaction's responses
            // is ignored so the rest still copy. If the source has no output asset, an empty input
            // asset is created and build-input is dispatched instead.
            Asset dupAsset = null;
            try {
                dupAsset = copyAssetToNewSco(ctx, scoInfo, duplicateEvent, ScoAsset.TYPE_OUTPUT, false, true);

                Row sourceAsset = ScoDAL.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
                Rows sourceAssetInteractions = ScoDAL.getAssetInteractions(ctx, sourceAsset.getId(Asset.ID));
                Iterator iter = sourceAssetInteractions.iterator();
                while (iter.hasNext()) {
                    Row sourceAssetInteraction = (Row) iter.next();
                    AssetInteraction dupAssetInteraction = new AssetInteraction();
                    dupAssetInteraction.set(AssetInteraction.ID, ctx.getNextId());
                    dupAssetInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, sourceAssetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
                    dupAssetInteraction.set(AssetInteraction.ASSET_ID, dupAsset);
                    dupAssetInteraction.set(AssetInteraction.NAME, sourceAssetInteraction.getString(AssetInteraction.NAME));
                    dupAssetInteraction.set(AssetInteraction.TYPE, sourceAssetInteraction.getLong(AssetInteraction.TYPE));
                    dupAssetInteraction.set(AssetInteraction.DISPLAY_SEQ, sourceAssetInteraction.getLong(AssetInteraction.DISPLAY_SEQ));
                    dupAssetInteraction.set(AssetInteraction.DESCRIPTION, sourceAssetInteraction.getString(AssetInteraction.DESCRIPTION));
                    dupAssetInteraction.set(AssetInteraction.IS_REQUIRED, sourceAssetInteraction.getBoolean(AssetInteraction.IS_REQUIRED));
                    dupAssetInteraction.set(AssetInteraction.DEFAULT_VALUE, sourceAssetInteraction.getString(AssetInteraction.DEFAULT_VALUE));
                    ctx.update(dupAssetInteraction);
                    try {
                        ScoDAL.duplicateAssetResponses(ctx, sourceAssetInteraction.getId(AssetInteraction.ID), dupAssetInteraction.getString(AssetInteraction.ID));
                    } catch (Exception e) {

                    }
                }

            } catch (StatusException.NoData e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EventManager.DuplicateEvent: Exceptions while copying the asset from sco  " + scoInfo + " to " + duplicateEvent);
                }
                DataManager.createAsset(ctx, duplicateEvent, ScoAsset.TYPE_INPUT, 0L, null, null, null, 0L);


                ActionRequest buildInputActionReq = new ActionRequest(new HashMap<>(), ctx);
                buildInputActionReq.set(Sco.ID, duplicateEvent);

                ctx.dispatch("build-input", buildInputActionReq, resp);
            }

            Rows sourceActionInfos = ActionDAL.getActionRow(ctx, scoInfo.getId(Sco.ID), Action.TYPE_NOTIFY);
            // Fetched after all updates so notification dates are computed from the saved
            // duplicate.
            Row dupEventWithDateModified = ctx.fetch(duplicateEvent);
            Iterator<Row> iter = sourceActionInfos.iterator();
            while (iter.hasNext()) {

                Row sourceActionInfo = iter.next();
                // Each copied action gets its own ACL owned by the current user and parented to
                // the duplicate.
                Acl actionAcl = new Acl();
                actionAcl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
                actionAcl.set(Acl.PARENT_ID, duplicateEvent.getId(Sco.ID));
                ctx.update(actionAcl);
                Action dupAction = new Action();
                dupAction.set(Action.ID, actionAcl);
                dupAction.set(Action.TYPE, sourceActionInfo.getString(Action.TYPE));
                dupAction.set(Action.ZONE_ID, sourceActionInfo.getString(Action.ZONE_ID));
                dupAction.set(Action.ACL_ID, duplicateEvent.getId(Sco.ID));
                dupAction.set(Action.TEMPLATE_ID, sourceActionInfo.getId(Action.TEMPLATE_ID));
                dupAction.set(Action.BODY, sourceActionInfo.getString(Action.BODY));

                String sourceActionTemplate = sourceActionInfo.getString(Action.TEMPLATE_ID);
                String sourceActionStatus = sourceActionInfo.getString(Action.STATUS);
                // An aborted action stays aborted. Reminder, absentee follow-up, invite, thank-you
                // and custom templates restart as new. Any other template is marked complete with
                // the source's completion date.
                if (sourceActionStatus.equals(Action.STATUS_ABORTED)) {
                    dupAction.set(Action.STATUS, sourceActionInfo.getString(Action.STATUS));
                } else if (!sourceActionTemplate.equals(Action.EVENT_REMINDER) && !sourceActionTemplate.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) && !sourceActionTemplate.equals(Action.EVENT_INVITE) && !sourceActionTemplate.equals(Action.EVENT_THANK_YOU) &&
                        !sourceActionTemplate.equals(Action.EVENT_CUSTOM)) {
                    dupAction.set(Action.STATUS, Action.STATUS_COMPLETE);
                    dupAction.set(Action.DATE_COMPLETED, sourceActionInfo.getDate(Action.DATE_COMPLETED));
                } else {
                    dupAction.set(Action.STATUS, Action.STATUS_NEW);
                }



                ScoManager.copyEventAclField(ctx, sourceActionInfo.getId(Action.ID), actionAcl, duplicateEvent);


                Date newDateScheduled = NotificationManager.getNewEventNotificationDate(ctx, dupEventWithDateModified, sourceActionTemplate, sourceActionInfo, true);

                dupAction.set(Action.DATE_SCHEDULED, newDateScheduled);
                ctx.update(dupAction);
                EventDAL.copyEmailDetails(ctx, dupAction, sourceActionInfo.getId(EmailDetail.ACTION_ID));
            }

            resp.add("sco", duplicateEvent);
        }
    }

    /**
     * Lists principals of one group for a sco. The group name is case-insensitive. A missing or
     * unknown group is reported as NoSuchItem on "group".
     */
    private static class ScoPrincipalList extends ActionHandler {

        public String getName() {
            return "sco-principal-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            String reqGroup = req.getString("group");

            ctx.checkPermissions(Context.Perm.MODIFY, scoId);

            ScoManager.ScoPrincipalGroup reqGroupEnum = null;
            try {
                reqGroupEnum = ScoManager.ScoPrincipalGroup.valueOfCustom(reqGroup);
            } catch (Exception e) {

                throw new StatusException.Invalid.NoSuchItem("group", 0);
            }


            Rows rows = ScoManager.getPrincipalbyScoGroup(ctx, scoId, reqGroupEnum, null, DBRows.ResultType.LIST);
            resp.add("sco-group", "principal", rows);
        }
    }

  private static class SeminarLicenseGracePeriod extends ActionHandler
  {
    @Override
    public String getName()
    {
      return "seminar-license-graceperiod";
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
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // A missing or empty sco id is rejected. For a non-seminar sco an empty row is returned
      // without a permission check.
      if (req.contains(Sco.ID) && req.getString(Sco.ID) != null && !req.getString(Sco.ID).equals("")) {
        Row seminarInfo = Row.emptyRow();
        if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
          ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
          long quotaGracePeriod = 0L;
          try {
            quotaGracePeriod = QuotaManager.getQuotaGracePeriodStatus(ctx, req.getId(Sco.ID),
                AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            seminarInfo.set("quota-grace-info", quotaGracePeriod);
            if (quotaGracePeriod > 0L) {
              seminarInfo.set("grace-period", "true");
            } else {
              seminarInfo.set("grace-period", "false");
            }
          } catch (Exception e) {
            seminarInfo.set("quota-grace-info", quotaGracePeriod);
          }
        }
        resp.add("semlicense-grace-info", seminarInfo);
        return;
      }
      throw new StatusException.Invalid.NotAllowed(Sco.ID, 0);
    }
  }

  public static Rows getPrincipalbyScoGroup(Context ctx, Id sco, ScoPrincipalGroup requestedGroup) throws Exception {
    return getPrincipalbyScoGroup(ctx, sco, requestedGroup, null, DBRows.ResultType.LIST);
  }

  public static Rows getPrincipalbyScoGroup(Context ctx, Id sco,
                                            ScoPrincipalGroup requestedGroup,  String customPrincipalType,
                                            DBRows.ResultType resultType) throws Exception {
    // Construct custom query based on requested group
    String[] permissions = getPermissionsForScoGroup(requestedGroup);
    // Attendee and absentee map to login types 1 and 2. Every other group passes -1.
    int customLoginType = (ScoPrincipalGroup.ATTENDEE.equals(requestedGroup)) ? 1 :
        (ScoPrincipalGroup.ABSENTEE.equals(requestedGroup) ? 2 : -1);

    return ScoDAL.getPrincipalbyScoGroup(ctx, sco, customLoginType, permissions, customPrincipalType, resultType);
  }
  
  /**
   * Every constant has a case, so a null result can only come from a constant added without one. A
   * null group throws when the switch runs.
   */
  public static String[] getPermissionsForScoGroup(ScoPrincipalGroup requestedGroup) {
    String[] permissions = null;
    switch(requestedGroup) {
        case HOST:
            permissions = new String[] {AclEntry.HOST};
            break;
        case MINI_HOST:
            permissions = new String[] {AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case INVITED:
            permissions = new String[] {AclEntry.INVITED, AclEntry.HOST};
            break;
        case APPROVED:
            permissions = new String[] {AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case REGISTERED:
            permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.PENDING,
                AclEntry.DENIED};
            break;
        case ATTENDEE:
           permissions = new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST,
               AclEntry.EVIL_HOST};
            break;
        case ABSENTEE:
            permissions = new String[] {AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case DENIED:
            permissions = new String[] {AclEntry.DENIED};
            break;
        case REGISTERED_PARTICIPANT:
            permissions = new String[] {AclEntry.VIEW, AclEntry.PENDING, AclEntry.DENIED};
            break;
    }
    return permissions;
  }
  
  private static Asset copyAssetToNewSco(Context ctx, Sco origSco, Sco newSco,
                                           String assetType, boolean copyVersion, boolean copyAssetInteraction) throws Exception {
    // Get highest version of asset
    long version = 0;
    if (copyVersion) {
      version =  getMaxVersion(ctx, origSco);
    }

    Row origAssetRow = ScoDAL.getAsset(ctx, origSco.getId(Sco.ID), assetType);    
    //install the asset before starting 
    ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
    installReq.set("asset-id", origAssetRow.getId(Asset.ID));
    ctx.dispatch("asset-install", installReq, new ActionResponse());

    //create asset record
    Asset newAsset = DataManager.createAsset(ctx,newSco,assetType,version,null,null,null,0L);
    //create a currently installed hostinfo record
    AssetHost aHost = new AssetHost(newAsset.getId(Asset.ID));
    aHost.set(AssetHost.HOST_ID,ConfigProperty.hostId);
    aHost.set(AssetHost.STATUS,AssetHost.STATUS_READY);
    ctx.update(aHost);
    //copy the files
    ShellUtil.copyFiles(new File(ConfigProperty.contentPath+origAssetRow.getString("physical-path")), new File(ConfigProperty.contentPath+newAsset.getString("physical-path")), null);

    //deploy the new asset
    ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
    deployReq.set("asset-id", newAsset.getId(Asset.ID));
    deployReq.set("archive", false);
    ctx.dispatch("asset-deploy", deployReq, new ActionResponse());
    return newAsset;
  }

  /**
   * Copies every field of the source ACL to the destination. User-specific fields are replaced
   * with the current user's values, dates come from the given sco, and the retry count restarts at
   * 0.
   */
  private static void copyEventAclField(Context ctx, Id srcAclId,
                                        Id destAclId, Row sco) throws Exception {
    // Get my email address
    AclField tempAf = new AclField(srcAclId);
    // The email is fetched once and used for both the user-email and email-to fields.
    String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
    Rows afRows = ctx.fetchRows(tempAf);

    Iterator<Row> iter = afRows.iterator();
    while (iter.hasNext()) {
      Row afRow = iter.next();
      String fieldId = afRow.getString(AclField.FIELD_ID);

      AclField columnData = new AclField(destAclId);
      columnData.set(AclField.FIELD_ID, afRow.getId(AclField.FIELD_ID));

      if (fieldId.equals(FieldName.AF_AD_USER_FULL_NAME)) {
        // get my name
        String val = ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME);
        columnData.set(AclField.VALUE, val);
      } else if (fieldId.equals(FieldName.AF_AD_USER_EMAIL)) {
        columnData.set(AclField.VALUE, myEmail);
      } else if (fieldId.equals(FieldName.AF_AD_USER_ID)) {
        columnData.set(AclField.VALUE, ctx.getUser().getDatabaseId());
      } else if (fieldId.equals(FieldName.AF_AD_DATE_BEGIN_ISO_8601)) {
        columnData.set(AclField.VALUE, sco.getString(Sco.DATE_BEGIN));
      } else if (fieldId.equals(FieldName.AF_AD_DATE_END_ISO_8601)) {
        columnData.set(AclField.VALUE, sco.getString(Sco.DATE_END));
      } else if (fieldId.equals(FieldName.AF_AD_EMAIL_TO)) {
        columnData.set(AclField.VALUE, myEmail);
      } else if (fieldId.equals(FieldName.AF_AD_ACTION_RETRY_COUNT)) {
        columnData.set(AclField.VALUE, 0L);
      } else {
        columnData.set(AclField.VALUE, afRow.getString(AclField.VALUE));
      }

      ctx.update(columnData);
    }
  }

  /**
   * get owner of sco
   * @param ctx Context
   * @param sco Id
   * @return String Owner Name
   * @throws Exception
   */
  public static String getOwnerName(Context ctx, Id sco) throws Exception{
    return ScoDAL.getOwnerName(ctx, sco);
  }

    /**
     * Fetch the webapp banner for the specified sco.
     * @param sco
     * @return webapp banner
     * @throws Exception
     */
  public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
    return ScoDAL.getWebappBannerForSco(ctx, sco);
  }

  /**
     * Fetch the SCO contents for a sco id
     * @param ctx Context
     * @param sco Sco id
     * @param folderFilter folder filter
     * @param filter Filter to narrow results
     * @return Rows list of content
     * @throws Exception
     */
   public static Rows getScoContents(Context ctx, Id sco, String folderFilter,
                                     Filter filter, boolean counters, boolean sourceName,
                                     boolean edited) throws Exception {
     return ScoDAL.getContents(ctx, sco, folderFilter, filter, counters, sourceName, edited, true);
  }

  private static class ScoSeminarsSessionsCount extends ActionHandler
  {
    public String getName()
    {
      return "sco-seminars-sessions-count";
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
      long now = System.currentTimeMillis();
      Sco sco = new Sco(req);
      Row result = null;
      // A failed fetch is treated like a missing sco: the response carries an empty list instead
      // of an error.
      try {result = ctx.fetch(sco);}catch(Exception e){}
      if (result == null) {
          resp.add("sessioncounts", "sessioncount", new LinkedList());  
        return;
      }
      String type = result.getString(Sco.TYPE);
      // Tree-type scos report no session counts.
      if (type.equals(Sco.TYPE_TREE)) {       
        resp.add("sessioncounts", "sessioncount", new LinkedList());  
        return;
      }                

      LinkedList<Row> count = ScoDAL.getSeminarSessionCounts(ctx,sco.getId(Sco.ID));
      resp.add("sessioncounts", "sessioncount", count);
      
      logger.info("ScoSeminarsSessionsCount took time = " + (System.currentTimeMillis() - now));
    }
 }
  
  public static void checkSessionConflictAndLoad(Context ctx, Row scoRow, long newLoad, Date beginDate, Date endDate) throws Exception{
    Row sessionFolderRow = null;
    if(scoRow.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoRow.getString(Sco.SOURCE_ID))) {
        sessionFolderRow = ctx.fetch(new Sco(scoRow.getId(Sco.SOURCE_ID)));
    }
    Id scoId = scoRow.getId(Sco.ID);
    Sco sco = new Sco(scoId);    

    Id licenseScoId = getLicenseIdForSessionOrEvent(ctx, sessionFolderRow);
    Row licenseScoRow = null;
    try {licenseScoRow = ctx.fetch(new Sco(licenseScoId));}catch(Exception e){}
    // Without a license row no quota or conflict check runs at all.
    if (licenseScoRow == null ) {
          return; // nothing to do because license has gone away.
    }
    // The schedule buffer is in seconds and widens the window on both sides, e.g. a buffer of 900
    // adds 15 minutes before the begin and 15 minutes after the end.
    long begindatems = beginDate.getTime()-ConfigProperty.seminarScheduleBuffer*1000L;
    long enddatems = endDate.getTime()+ConfigProperty.seminarScheduleBuffer*1000L;
    
    Date beginDateWithBuffer = new Date(begindatems);
    Date endDateWithBuffer = new Date(enddatems);    

    Sku sku = ctx.skuManager().getAccountSku(ctx.getAccount());
    if(Sku.SKU_2023.equals(sku)) {
        validateSharedLicenseCapacityForEventOrSessionSku23(ctx, licenseScoId, scoRow);
    }
    final Rows eventsForLicense = ScoDAL.findAllSeminarSessionsInLicenseWithinTimeframe(ctx, ctx.getAccount(), licenseScoId, beginDateWithBuffer, endDateWithBuffer, true, false);
    final Rows eventsForSeminar = ScoDAL.findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(ctx, Collections.<Id>emptyList(), Collections.<Id>singletonList(scoRow.getId(Sco.SOURCE_ID)), beginDateWithBuffer, endDateWithBuffer, true, false);

    // Under SKU_2025 the number-of-events quota is incremented before the concurrency and conflict
    // checks run. Concurrency is counted across the whole license, but direct conflicts only
    // against the same seminar. Other SKUs treat any license session in the window as a conflict.
    if(Sku.SKU_2025.equals(sku)) {
        validateAndUpdateNumberOfEventsQuotaSku25(ctx, licenseScoId, scoRow);
        validateSessionsConcurrencyQuota(ctx, sco, licenseScoId, beginDateWithBuffer, endDateWithBuffer, eventsForLicense);
        checkConflictWithEventsOrSessions(ctx, sco, scoRow.getId(Sco.SOURCE_ID), licenseScoId, eventsForSeminar);
    } else {
        checkConflictWithEventsOrSessions(ctx, sco, scoRow.getId(Sco.SOURCE_ID), licenseScoId, eventsForLicense);
    }
    // Opening / closing buffer from other previous and upcoming sessions/events
    if(scoRow.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoRow.getString(Sco.SOURCE_ID))) {
      checkConflictWithNextEventOrSessionForSeminar(ctx, scoId, licenseScoId, sessionFolderRow, endDate);
      checkConflictWithPreviousEventOrSessionForSeminar(ctx, scoId, licenseScoId, sessionFolderRow, beginDate);
    }

    // Ensure that the session will not exceed the capacity of the cluster
    validateClusterCapacityForEventOrSession(ctx, scoId, sco, newLoad, beginDate, endDate, beginDateWithBuffer, endDateWithBuffer);

  }

    /**
     * A missing quota row means no limit and nothing is counted. With used 4 and limit 5 the call
     * passes and used becomes 5; the next call fails.
     */
    private static void validateAndUpdateNumberOfEventsQuotaSku25(Context ctx, Id licenseId, Row newSession) throws Exception {
        AclQuota numOfEventsQuota = new AclQuota();
        numOfEventsQuota.set(AclQuota.ID, licenseId);
        numOfEventsQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);

        Row numOfEventsQuotaInfo = null;
        try {
            numOfEventsQuotaInfo = ctx.fetch(numOfEventsQuota);
        } catch (StatusException.NoData e) {
            // if quota not found, skip this validation
            return;
        }

        if(null != numOfEventsQuotaInfo) {
            long used = numOfEventsQuotaInfo.getLong(AclQuota.USED);
            long limit = numOfEventsQuotaInfo.getLong(AclQuota.LIMIT);

            if((used + 1) > limit) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
            } else {
                // update quota
                ACLDAL.incrementQuota(ctx, licenseId, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA, 1L);
            }
        }
    }

  /**
   * Sweep over start and end instants: each session adds +1 at its begin and -1 at its end, and
   * the running sum is the number of sessions live at that instant. The map is sorted by time, and
   * deltas at the same instant are merged first, so back-to-back sessions do not count as
   * overlapping.
   */
  public static void validateSessionsConcurrencyQuota(Context ctx, Sco self, Id aclId, Date newStart, Date newEnd, Rows allSessions) throws Exception {
        long concurrencyLimit = getSessionConcurrencyLimit(ctx, aclId);
        TreeMap<Long, Integer> eventsMap = new TreeMap<>();

        BiConsumer<Long, Integer> addDelta = (time, delta) -> eventsMap.merge(time, delta, Integer::sum);

        long sBegin = newStart.getTime();
        long sEnd = newEnd.getTime();

        addDelta.accept(sBegin, 1);
        addDelta.accept(sEnd, -1);

        Iterator<Row> iterator = allSessions.iterator();
        while(iterator.hasNext()) {
            Row session = iterator.next();
            // The session being scheduled is skipped here because its new times were already added
            // above. Rows without both dates are left out of the count.
            if(!(session.getId(Sco.ID).getDatabaseId() == self.getDatabaseId())) {
                Date start = session.getDate(Sco.DATE_BEGIN);
                Date end = session.getDate(Sco.DATE_END);
                if(null != start && null != end) {
                    sBegin = start.getTime();
                    sEnd = end.getTime();

                    addDelta.accept(sBegin, 1);
                    addDelta.accept(sEnd, -1);
                }
            }
        }

        // Worked example with limit 1: existing 10:00-11:00 and new 11:00-12:00 give {10:+1, 11:0,
        // 12:-1}, so the count runs 1, 1, 0 and passes. A new 10:30-12:00 gives 1, 2, ... and
        // fails at 10:30.
        int runningCount = 0;
        for(Map.Entry<Long, Integer> entry : eventsMap.entrySet()) {
            runningCount += entry.getValue();
            if(runningCount > concurrencyLimit) {
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-concurrency-limit-exceeded", "" , "");
            }
        }
    }

    /**
     * Unlike the number-of-events quota, a missing concurrency quota row is an error and blocks
     * scheduling.
     */
    private static long getSessionConcurrencyLimit(Context ctx, Id licenseId) throws Exception {
        AclQuota sessionsConcurrencyQuota = new AclQuota();
        sessionsConcurrencyQuota.set(AclQuota.ID, licenseId);
        sessionsConcurrencyQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);

        Row sessionsConcurrencyQuotaInfo = null;
        try {
            sessionsConcurrencyQuotaInfo = ctx.fetch(sessionsConcurrencyQuota);
        } catch (StatusException.NoData e) {
            logger.error(String.format("Failed when getting session concurrency limit because quota row not found. acl-id = %s, quota-id=%s", licenseId, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA));
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
        }

        return sessionsConcurrencyQuotaInfo.getLong(AclQuota.LIMIT);
    }

  private static Id getLicenseIdForSessionOrEvent(Context ctx, Row sco) throws Exception{
    Id parent = getSeminarParentLicense(ctx, sco);
    return parent;
  }

  /**
   * Any row other than the sco itself counts as a conflict, so callers must pass only rows already
   * inside the buffered timeframe. A row whose source sco cannot be fetched (NoData) is skipped.
   */
  private static void checkConflictWithEventsOrSessions(Context ctx, Sco sco, Id sourceId, Id licenseId, Rows events) throws Exception {
    Iterator iter = events.iterator();
    while(iter.hasNext()) {
    Row r = (Row)iter.next();
    // look for any other sessions, excluding the sco we are searching for conflicts for
        if (r.getId(Sco.ID).getDatabaseId() != sco.getDatabaseId()) {
        Id seminarId = r.getId(Sco.SOURCE_ID);
        Row seminar;
        try {
        seminar = ctx.fetch(new Sco(seminarId));
            throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
          r.getString(Sco.NAME), seminar.getString(Sco.NAME));
        } catch (StatusException.NoData e) {
        }
        }
    }
  }

  /**
   * The launch buffer is in seconds. With a buffer of 600, a previous session ending at 9:55
   * conflicts with a new begin at 10:00, because the 300 seconds between them are under 600. The
   * sco being scheduled is ignored so rescheduling it does not clash with itself.
   */
  private static void checkConflictWithPreviousEventOrSessionForSeminar(Context ctx, Id sessionId, Id sessionFolderId, Row sessionFolderRow, Date eventOrSessionBegin) throws Exception {
      Row session = ScoDAL.getPreviousSeminarEventSession(ctx, sessionFolderRow.getId(Sco.ID), eventOrSessionBegin, true);
      long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer*1000L;
      if ( (session != null) && (session.getId(Sco.ID).getDatabaseId() != sessionId.getDatabaseId())) {// there was a session for same seminar whose end time is before our start time.
          long timediff = eventOrSessionBegin.getTime() - session.getDate(Sco.DATE_END).getTime();
          if (Math.abs(timediff) < DOUBLE_BUFFER) {
              logger.debug("Session conflict due to previous session at "+ session.getDate(Sco.DATE_END) + " for same seminar ");
              Id seminarId = session.getId(Sco.SOURCE_ID);
              Row seminar = ctx.fetch(new Sco(seminarId));
              throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
                  session.getString(Sco.NAME), seminar.getString(Sco.NAME));
          }
      }
  }

    /**
     * Mirror of the previous-session check: the gap measured is from our end to the next session's
     * begin, compared against the same launch buffer.
     */
    private static void checkConflictWithNextEventOrSessionForSeminar(Context ctx, Id sessionId, Id sessionFolderId, Row sessionFolderRow, Date eventOrSessionEnd) throws Exception {
        // find the next session for the same seminar
        Row session;
        session = ScoDAL.getNextSeminarEventSession(ctx, sessionFolderRow.getId(Sco.ID), eventOrSessionEnd, null, true);
        long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer*1000L;

        if ( (session != null) && (session.getId(Sco.ID).getDatabaseId() != sessionId.getDatabaseId())) {
            long timediff = eventOrSessionEnd.getTime() - session.getDate(Sco.DATE_BEGIN).getTime();
            if (Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to upcoming session at " + session.getDate(Sco.DATE_BEGIN) + " for same seminar ");
                Id seminarId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(seminarId));
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
                        session.getString(Sco.NAME), seminar.getString(Sco.NAME));
            }
        }
    }

    /**
     * This method calculates expected load of the session/event being scheduled.
     * If the newly scheduled load (assuming, all users are going to attend it)
     * plus the expected numbers of users attending all Seminars in the buffered timeframe
     * is greater than maxSeminarLoadAllowedPerCluster, a ClusterCapacityOverload error is thrown.
     */
    private static void validateClusterCapacityForEventOrSession(Context ctx, Id scoId, Sco theSco, long newload, Date beginDate, Date endDate, Date beginDateWithBuffer, Date endDateWithBuffer) throws Exception
    {
        //if the newly scheduled seminar load is not above the violation threshold,
        //we can just schedule seminar session and go ahead without performing
        //expensive operation of getting the server load in the given timeframe.
        if (newload <= ConfigProperty.quotaValueSemLicenseViolationThreshold) {
            return;
        }

        //If validateSeminarLoad is not enabled, then go ahead and schedule seminar without
        //performing validation.
        if (!ConfigProperty.isValidateSeminarLoad) {
            logger.info("No cluster capacity calculation performed. VALIDATE_SEMINAR_LOAD = "+ConfigProperty.isValidateSeminarLoad);
            return;
        }

        //If he is updating existing session (end time modification)
        //then even if we will compare his slot with other scheduled session slots,
        //we will get his own load in that slot. So, we need to subtract his own load
        //from the load we get for that slot which will be equivalent to curr expected load
        //for his own session slot.
        long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId);


        long currentSeminarLoad = 0;
        try {
            currentSeminarLoad = ScoDAL.getTotalSeminarSessionsLoad(ctx, beginDateWithBuffer, endDateWithBuffer,
                    ConfigProperty.quotaValueSemLicenseViolationThreshold);
        } catch (Exception e) {
            logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = " + e.getMessage());
        }

        boolean sameslot = false;
        if (existingSemLoad > 0) {
            Row sessionRow = ctx.fetch(theSco);
            Date dbdatebegin = sessionRow.getDate(Sco.DATE_BEGIN);
            Date dbdateend = sessionRow.getDate(Sco.DATE_END);

            // the stored slot counts as the same slot when it overlaps the new one in any of these ways
            if ((dbdatebegin.after(beginDate) && dbdateend.before(endDate)) ||
                    (dbdatebegin.before(beginDate) && dbdateend.before(endDate)) ||
                    (dbdatebegin.before(endDate) && dbdateend.after(endDate)) ||
                    (dbdatebegin.before(beginDate) && dbdateend.after(endDate))
                    ){
                sameslot = true;
            }
        }


        //current expected seminar load total for this creation or modification
        //of event or session
        long totalSeminarExpectedLoad =  currentSeminarLoad + newload;



        //If the seminar is getting scheduled at the same slot for which it has already reserved slot
        //then subtract the already reserved expected load of that seminar from the total expected load.
        if (sameslot) {
            totalSeminarExpectedLoad -=  existingSemLoad;
        }

        //If seminar (event / seminar session) expected load goes remorsely high,
        //then throw error
        if (totalSeminarExpectedLoad > ConfigProperty.maxSeminarLoadAllowedPerCluster) {
            logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; sco_id=" + scoId.getDatabaseId() + "; start_time=" + beginDateWithBuffer + "; end_time=" + endDateWithBuffer + "; num_users=" + newload);

            logger.info(" MaxSeminarLoadAllowed = " + ConfigProperty.maxSeminarLoadAllowedPerCluster+ ", Total Expected load= " + totalSeminarExpectedLoad + ", currentSeminarLoad= " + currentSeminarLoad);

            throw new StatusException.Invalid.ClusterCapacityOverload(Sco.DATE_BEGIN, 0);
        }
    }

    /**
     * Checks that the planned usage of a shared license's number-of-events quota stays within its limit.
     */
    private static void validateSharedLicenseCapacityForEventOrSessionSku23(Context ctx, Id licenseId, Row newSession)
            throws Exception {
        AclQuota sharedEventsQuota = new AclQuota();
        sharedEventsQuota.set(AclQuota.ID, licenseId);
        sharedEventsQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);

        Row sharedEventsQuotaInfo;
        // if the license is not a shared license, get operation will throw NoData
        // because id and quotaId doesn't exist in acl_quota table
        // don't throw an exception
        try
        {
            sharedEventsQuotaInfo = ctx.fetch(sharedEventsQuota);
        } catch (StatusException.NoData e)
        {
            // because quota id was not found, nothing to do.
            return;
        }
        // if it's a shared license, check whether exceeded the shared license events quota
        if (sharedEventsQuotaInfo != null)
        {
            long used = sharedEventsQuotaInfo.getLong(AclQuota.USED);
            long limit = sharedEventsQuotaInfo.getLong(AclQuota.LIMIT);
            long plannedUsage = RoomLicenseEnforcementManagerFactory.getManager(ctx, ctx.getAccount()).getSharedEventsPlannedUsage(ctx, ctx.getAccount(), licenseId, newSession);
            if (plannedUsage + used > limit) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
            }
        }
    }

    /**
     * Get All Seminars sessions and Events for an account
     */
    public static class getAllSeminarSessionsEvents extends ActionHandler {
        @Override
        public String getName() { return "get-all-seminar-sessions-events"; }
        @Override
        public int getUpdate() { return 1; }
        @Override
        public long getAccess() { return 1L; }
        @Override
        public String getModuleId() { return "SCO"; }

        //Get the Seminars whose sessions and events fall in the required startdate and enddate
        //and create an xml structure from them
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            Sco sco = new Sco(req);

            if (!ScoLicenseTypeManager.isSeminar(ctx, sco)) {
                logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
                return;
            }
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            Date enddate = sco.getDate(Sco.DATE_END);
            long account_id = sco.getLong(Sco.ACCOUNT_ID);

            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));

            String xml = getAllAccountSessionsEventsInTimeframe(ctx, account_id, startdate, enddate);

            Row row = Row.emptyRow();
            row.set("seminarxml", xml);

            resp.add("seminars", row);
        }
    }

    public static String getAllAccountSessionsEventsInTimeframe(Context ctx,long accountid, Date startdate, Date enddate) throws Exception{
        String result = null;
        Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

        Map<String, String> accountMap = new HashMap<String, String>();


        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
        displayDateFormat.setTimeZone(ctx.getTimezone());

        Row accountRow = ScoDAL.getAccountDetails(ctx, accountid);
        long account_id = accountRow.getLong("accountid");

        String accountxml = "<account  actid=\"" +accountRow.getLong("accountid") +
                            "\"  name=\"" + escapeSeminarName(accountRow.getString("name")) + "\"" +
                            " domain=\"" + escapeSeminarName(accountRow.getString("domainname")) + "\"  >";
        accountMap.put(""+account_id, accountxml);

        //parse the results to get all the licenses for which we will add in the xml
        Map<String, String> licenseMap = new HashMap<String, String>();
        Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();
        Map<String, String> licLoadMap = new HashMap<String, String>();

        Map<String, Map<String, String>> licenseDetails = new HashMap<String, Map<String, String>>();
        Rows licensrows = ScoDAL.getLicenseForAccount(ctx, accountid);
        Sku sku = ctx.skuManager().getAccountSku(() -> accountid);
        boolean isSku25 = Sku.SKU_2025.equals(sku);

        Iterator<Row> iter = licensrows.iterator();
        while (iter.hasNext()){
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");

            String quota_id= row.getString("quota-id");

            //we need to  return only 1 MyWebinar license to know the users limit
            if (quota_id.equals(AclQuota.TYPE_NAMED_WEBINAR) &&
                    !(myWebinarLicenseId != null && myWebinarLicenseId.getDatabaseId() == licid)) {
                continue;
            }

            long limit = row.getLong("limit");
            Date sDate = row.getDate("date-begin",ctx.getTimezone());
            String stdate =  sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "";

            Date eDate = row.getDate("date-end",ctx.getTimezone());

            //allow 30 days of grace period
            if (ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
                Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime()+60L*60L*1000L*24L*30);

                if (!(ctx.getDate().after(gracedate) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))) {
                    eDate = gracedate;
                }
            }


            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "";


            //create a directory of licids and list of seminars
            if(!isSku25){
                String licxml = "<semlicense  licid=\"" +licid +
                            "\" accountid=\"" + acctid + "\" name=\""
                            + escapeSeminarName(licname) +
                            "\" startdate=\"" + ( stdate != null ? stdate : "") + "\" displaystartdate=\"" + (sDate != null ? sDate.getTime() : "")+
                            "\" enddate=\"" + (endate != null ? endate : "") + "\" displayenddate=\"" + (eDate != null ? eDate.getTime() : "" )+
                            "\" limit=\"" + limit +
                            "\" >";

            licenseMap.put(""+licid, licxml);
            } else{
                // license attributes are added to each seminar element later
                Map<String, String> details = new HashMap<String, String>();
                details.put("licid", String.valueOf(licid));
                details.put("licname", escapeSeminarName(licname));
                details.put("liclimit", String.valueOf(limit));
                details.put("licstartdate", String.valueOf(stdate));
                details.put("licenddate", String.valueOf(endate));

                licenseDetails.put(String.valueOf(licid), details);
            }

            licLoadMap.put(""+licid, ""+limit);

            List<String> licensids = accountlicMap.get(""+acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add(""+licid);
                accountlicMap.put(""+acctid, licensids);
            } else {
                licensids.add(""+licid);
            }
        }


        //parse through all the seminars, session information to build the xml structure
        Map<String, String> seminarsMap = new HashMap<String, String>();
        Map<String, List<String>> licseminarsMap = new HashMap<String, List<String>>();
        Map<String, List<String>> sessionsMap = new HashMap<String, List<String>>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, accountid, startdate, enddate, 0, true);
        iter = sessionrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");

            //Get the seminar information
            //Seminar principal might not have view permission on the seminar.
            //We should skip this seminar and corresponding it's session
            boolean hasPermission = true;
            try {
                Id seminarId = row.getId("semid");

                String semxml = seminarsMap.get("" + semid);
                if (semxml == null) {
                    Row semrow = ctx.fetch(new Sco(seminarId));
                    long account = semrow.getLong("account-id");
                    String seminarname = semrow.getString("name");
                    long semlicid = getSeminarParentLicense(ctx, semrow).getDatabaseId();
                    String seminarxml = "<seminar  semid=\"" +semid +
                            "\" accountid=\"" + account + "\" name=\""
                            + escapeSeminarName(seminarname) + "\"";

                    String load = licLoadMap.get("" + semid);
                    if (load != null) {
                        seminarxml = seminarxml + " expected-load=\"" + load + "\"";
                    }

                    if (isSku25) {
                        Map<String, String> details = licenseDetails.get(String.valueOf(semlicid));
                        if (details != null) {
                            seminarxml = seminarxml + " licid=\"" + details.get("licid") + "\"" +
                                    " licname=\"" + details.get("licname") + "\"" +
                                    " liclimit=\"" + details.get("liclimit") + "\"" +
                                    " licstartdate=\"" + details.get("licstartdate") + "\"" +
                                    " licenddate=\"" + details.get("licenddate") + "\"";
                        }
                    }

                    seminarxml = seminarxml + " >";

                    seminarsMap.put("" + semid, seminarxml);


                    List<String> semids = licseminarsMap.get("" + semlicid);
                    if (semids == null) {
                        semids = new ArrayList<String>();
                        semids.add("" + semid);
                        licseminarsMap.put("" + semlicid, semids);
                    } else {
                        semids.add("" + semid);
                    }
                }
            }
            catch (Exception e){
                hasPermission = false;
            }

            if(!hasPermission){
                continue;
            }
            //Get the session / event information for this seminar
            long sessionid = row.getLong("sessionid");
            long account = row.getLong("account-id");
            String seminarname = row.getString("name");
            String type= row.getString("session-type");

            if (type.equalsIgnoreCase("5")) {
                type = "seminarsession";
            } else if(type.equalsIgnoreCase("16")){
                type ="event";
            }


            long expload = row.getLong("expload");
            Date sDate = row.getDate("date-begin", ctx.getTimezone());
            String stdate =  sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "";
            Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "";


            String sessionXML = "<session  sessionid=\"" + sessionid +"\"" +
                                " semid=\"" + semid + "\" accountid=\"" +
                                account + "\" expected-load=\"" + expload + "\" name=\"" +
                                escapeSeminarName(seminarname) +"\" type=\""
                                + type+"\" startdate=\"" + stdate +
                                "\" displaystartdate=\"" + (sDate != null ? sDate.getTime() : "") +
                                "\" enddate=\"" + endate +
                                "\" displayenddate=\"" + (eDate != null ? eDate.getTime() : "")+"\"";

            sessionXML = sessionXML + " />";

            List<String> semxmls = sessionsMap.get(String.valueOf(semid));
            if (semxmls == null) {
                semxmls = new ArrayList<String>();
                semxmls.add(sessionXML);
            } else {
                semxmls.add(sessionXML);
            }

            sessionsMap.put(""+semid, semxmls);
        }

        //create the flattened xml structure
        result = prepareAllSeminarSessionXML(accountMap, accountlicMap, licenseMap, licseminarsMap, seminarsMap, sessionsMap, sku) ;
        return result;
    }

    private static String prepareAllSeminarSessionXML(Map<String, String> accountMap,
                                               Map<String, List<String>> accountLicMap,
                                               Map<String, String> licMap,
                                               Map<String, List<String>> licseminarsMap,
                                               Map<String, String> seminarsMap,
                                               Map<String, List<String>> sessionsMap,
                                               Sku sku){

        boolean isSku25 = Sku.SKU_2025.equals(sku);

        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = accountMap.keySet().iterator();
        while (iter.hasNext()) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml+"\n");

            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i = 0; i < licids.size(); i++) {
                    if(!isSku25) {
                        String licxml = licMap.get(licids.get(i));
                        builder.append(licxml + "\n");
                    }

                    List<String> seminars = licseminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j = 0; j < seminars.size(); j++) {
                            builder.append(seminarsMap.get(seminars.get(j)));
                            List<String> sessions = sessionsMap.get(seminars.get(j));
                            if (sessions != null) {
                                for(String session : sessions){
                                    builder.append(session);
                                }
                            }
                            builder.append("</seminar>\n");
                        }
                    }

                    if(!isSku25) {
                        builder.append("</semlicense>\n");
                    }
                }
            }

            builder.append("</account>\n");
        }

        return builder.toString();
    }

    private static String escapeSeminarName(String str)
    {
        if (str == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; strIdx++)
        {
            char ch = str.charAt(strIdx);
            if (ch == '&') { sb.append("&amp;"); }
            else if (ch == '\'') { sb.append("&apos;"); }
            else if (ch == '"') { sb.append("&quot;"); }
            else if (ch == '<') { sb.append("&lt;"); }
            else if (ch == '>') { sb.append("&gt;"); }
            else { sb.append(ch); }
        }
        return (sb.toString());
    }

    /**
     * Returns the next session of a seminar together with the running session and standby info.
     */
    public static class getSeminarEventSession extends ActionHandler {

        @Override
        public String getName() {
            return "get-next-seminar-event-session";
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
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
                throws Exception {
            final Sco sco = new Sco(req);
            final Row ret = Row.emptyRow();
            logger.info("Entering get-next-seminar-event-session call");
            if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
                ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
                ret.set("type", "");
                ret.set("datebegin", "");
                ret.set("session-name", "");
                ret.set("buffer", (ConfigProperty.seminarLaunchBuffer * 1000L));
                ret.set("s_seminarSessionId", "");

                logger.info("get-next-seminar-event-session checkpermission success");
                String sessionid = null;
                boolean standby = true;
                boolean runningSessionMode = false;
                // getRunningSeminar info

                try {
                    // Any failure while reading running-seminar info is logged and swallowed. In
                    // that case sessionid stays null and standby stays true, so the next-session
                    // and license-session lookups below still run.
                    logger.info(
                            "get-next-seminar-event-session before calling getRunningSeminarInfo ");
                    // I need account id
                    final Row aclSco = ctx.fetch(sco);
                    final long seminarStandbyLimit =
                            QuotaManager.getQuotaValueOutsideScheduledTime(ctx,
                                    aclSco.getId(Sco.ACCOUNT_ID));
                    // This limit is provisional. It is overwritten a few lines down by the running
                    // seminar's own limit whenever getRunningSeminarInfo returns.
                    ret.set("limit", "" + seminarStandbyLimit);
                    boolean isSku23 = ctx.skuManager().isSku23(aclSco.getId(Sco.ACCOUNT_ID));
                    boolean isSku25 = ctx.skuManager().isSku25(aclSco.getId(Sco.ACCOUNT_ID));


                    final Row seminarinfo = QuotaManager.getRunningSeminarInfo(ctx, sco,
                            aclSco.getId(Sco.ACCOUNT_ID));
                    if (seminarinfo.contains("standby")) {
                        // standby keeps its default of true when the info row has no "standby"
                        // key.
                        standby = seminarinfo.getBoolean("standby");
                        ret.set("standby", standby);
                    }
                    if (seminarinfo.contains("meeting-start-time")) {
                        ret.set("meeting-start-time", seminarinfo.getDate("meeting-start-time"));
                    } else {
                        ret.set("meeting-start-time", "");
                    }
                    if (seminarinfo.contains("meeting-end-time")) {
                        ret.set("meeting-end-time", seminarinfo.getDate("meeting-end-time"));
                    } else {
                        ret.set("meeting-end-time", "");
                    }

                    if (seminarinfo.contains("session-name")) {
                        ret.set("current-session-name", seminarinfo.getString("session-name"));
                        // A named running session marks running-session mode, which later stops
                        // meetingMode from being set.
                        runningSessionMode = true;
                    } else {
                        ret.set("current-session-name", "");
                    }
                    ret.set("limit", seminarinfo.getString("limit"));
                    ret.set("s_seminarSessionId", seminarinfo.getString("sessionid"));
                    // sessionid is handed to the next-session query. It is null whenever the
                    // running-seminar lookup threw before reaching this line.
                    sessionid = seminarinfo.getString("sessionid");
                    //room seat value
                    if ((isSku23||isSku25)&& seminarinfo.contains("license-id")) {
                        if (seminarinfo.contains("current-room-license") && seminarinfo.contains("softLimit")) {
                            ret.set("roomLicense", seminarinfo.getString("current-room-license"));
                            ret.set("roomLimit", seminarinfo.getString("softLimit"));
                        }
                        if (seminarinfo.contains("used") && seminarinfo.contains("meeting-start-time")) {
                            // Usage is updated only once the context time has reached the meeting
                            // start time, i.e. the comparison is zero or positive.
                            if(ctx.getDate().compareTo(seminarinfo.getDate("meeting-start-time")) >= 0) {
                                if (seminarinfo.getLong("used") > 3) {
                                    RoomLicenseEnforcementManagerFactory.
                                            getManager(ctx, aclSco.getId(Sco.ACCOUNT_ID)).
                                            updateSharedEventsUsage(ctx, seminarinfo.getId("license-id"));
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    logger.error("getRunningSeminarInfo::exception with error message " + e.getMessage());
                }

                // The search for the next session starts from the context's current time.
                final Row nextEventSession =
                        ScoDAL.getNextSeminarEventSession(ctx, req.getId(Sco.ID), ctx.getDate(),
                                sessionid, true);
                logger.info("get-next-seminar-event-session getNextSeminarEventSession success for time = "
                        + ctx.getDate());
                if (nextEventSession != null) {

                    // Fetched again because the row read inside the try block is out of scope
                    // here.
                    final Row aclSco = ctx.fetch(sco);

                    Row licenseSco = null;
                    Id licenseId = null;

                    try {
                        // The seminar's folder is treated as its license SCO. If it cannot be
                        // fetched, type, datebegin and session-name keep their preset "" values.
                        licenseId = aclSco.getId(Sco.FOLDER_ID);
                        licenseSco = ctx.fetch(new Sco(licenseId));
                    } catch (final StatusException.NoData e) {
                        // We will skip adding license Sco into ret then.
                    }

                    logger.info("get-next-seminar-event-session getNextSeminarEventSession found next session for time = "
                            + ctx.getDate());



                    if (licenseSco != null) {
                        ret.set("type", nextEventSession.getString(Sco.TYPE));
                        ret.set("datebegin", nextEventSession.getDate(Sco.DATE_BEGIN));

                        ret.set("session-name", nextEventSession.getString(Sco.NAME));
                        ret.set("buffer", (ConfigProperty.seminarLaunchBuffer * 1000L));
                    }
                } else {
                    logger.info("get-next-seminar-event-session::getNextSeminarEventSession no session found for time = "
                            + ctx.getDate());
                    // meetingMode is set only when no next session exists, standby is false, and
                    // no named session is running.
                    if (!standby && !runningSessionMode) {
                        ret.set("meetingMode", true);
                    }
                }
                // standby defaults to true, so the next license session is also looked up when the
                // running-seminar lookup failed.
                if (standby) {
                    // let's get the next license session too.
                    ret.set("next-license-session-datebegin", "");
                    final Row aclSco = ctx.fetch(sco);
                    final Id semLicenseId = aclSco.getId(Sco.FOLDER_ID);

                    Row nextSession = null;
                    try {
                        nextSession =
                                ScoDAL.getNextSeminarLicenseEventSession(ctx, semLicenseId, 0, null, true);

                        if (nextSession != null) {
                            ret.set("next-license-session-datebegin", nextSession.getDate(Sco.DATE_BEGIN));
                        }
                    } catch (final StatusException.NoData nd) {
                        // Only NoData is absorbed here; any other exception from the lookup
                        // propagates out of execute.
                        ret.set("next-license-session-datebegin", "");
                        logger.info("get-next-seminar-event-session next-license-session-datebegin error no date ");
                    }
                }
            } else {
                // not a seminar
                ret.set("type", "invalid");
                ret.set("datebegin", "");
                ret.set("session-name", "");
                ret.set("standby", "");
                ret.set("buffer", "");
                ret.set("current-session-name", "");
                ret.set("meeting-start-time", "");
                ret.set("meeting-end-time", "");
                ret.set("s_seminarSessionId", "");
                logger.info("get-next-seminar-event-session NOT A SEMINAR ");
            }
            resp.add("nextsession", ret);
        }
    }
    /**
     * Works out the expected seminar load. The quota limit is first capped at
     * maxSeminarQuotaValue; for example, limit 1500 with cap 1000 gives 1000. With no load in the
     * request, useQuotaValue returns that cap, otherwise the smaller of the cap and the violation
     * threshold. A requested load above the threshold becomes the capped quota. Example: threshold
     * 100, request 200, cap 1000 gives 1000. A requested load at or below the threshold is lowered
     * to the cap if larger. Non-numeric text, or text outside int range, falls to the catch and
     * yields the threshold itself, uncapped.
     */
    private static long getNewSeminarLoad(final Context ctx, final Row quota, final ActionRequest req,
            final boolean useQuotaValue) throws Exception {

        long maxQuota = quota.getLong(AclQuota.LIMIT);
        maxQuota =
                maxQuota > ConfigProperty.maxSeminarQuotaValue ? ConfigProperty.maxSeminarQuotaValue
                        : maxQuota;
        // The request key joins the field id, the expected-load field name and the value column
        // into one string.
        final String param1 = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD
                + "," + AclField.VALUE;
        String newLoad = null;


        // first check if we have a passed in seminar load as a part of the parameters.
        if (req.contains(param1)) {
            newLoad = req.getString(param1);
        }
        long expSeminarLoad = 0;

        try {
            if (newLoad == null) {
                if (useQuotaValue) {
                    expSeminarLoad = maxQuota;
                } else {
                    expSeminarLoad = maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold
                            ? ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;
                }
            } else {
                expSeminarLoad = Integer.parseInt(newLoad);
                if (expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                    // set it to be max which is quota
                    expSeminarLoad = maxQuota;
                } else if (maxQuota < expSeminarLoad) {
                    expSeminarLoad = maxQuota;
                }
            }
        } catch (final Exception e) {
            logger.info("Invalid seminar-expected-load value  " + newLoad
                    + " is passed. use quota value to be the exp-load: "
                    + ConfigProperty.quotaValueSemLicenseViolationThreshold);
            // they passed in an invalid load, lets set the load to be quota value
            expSeminarLoad = ConfigProperty.quotaValueSemLicenseViolationThreshold;
        }
        return expSeminarLoad;
    }

    public static long getSeminarSessionExtensionCount(final Context ctx,
            final Id sessionId) throws Exception {
        final long cnt = ScoDAL.getSeminarSessionExtensionCount(ctx, sessionId);
        return cnt;
    }
@SuppressWarnings("unused")
private static class ScoSessionSeminarList extends ActionHandler {
    @Override
    public String getName() {
        return "sco-session-seminar-list";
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
    public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
            throws Exception {
        final Sco sco = new Sco(req);
        final boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco);
        if (!isSeminar) {
            ctx.checkPermissions(Context.Perm.SEE_IN_LIST, sco);
        } // else anybody who is logged in is allowed to call this request.
        if (!req.contains("sort-name")) {
            req.set("sort9-name", "asc");
        }
        boolean returnAllList = true;
        if (req.contains("return-all")) {
            returnAllList = req.getBoolean("return-all");
        }
        if (isSeminar) {
            // Caches quota per license folder, keyed by the folder's database id plus
            // "quota-limit" or "quota-id". Each folder is queried at most once per listing.
            final Map<String, String> licQuotaMap = new HashMap<String, String>();
            final Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
            final Rows scos = ScoDAL.getSeminars(ctx, sco, new Filter(req));
            Iterator<Row> iter = scos.iterator();
            final List<Row> sems = new ArrayList<Row>();
            while (iter.hasNext()) {
                try{
                    final Row row = iter.next();
                    if (!ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID))) {
                        continue;
                    }
                    String quotaValue = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");
                    String quotaId = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");

                    // not found lets query db and then get it.
                    if (quotaValue == null) {
                        try{
                            // Under a named-webinar license, users outside the license subtree get
                            // limit "0". That hides the seminar from the list below.
                            final Row quota =
                                    QuotaManager.getSeminarQuota(ctx, row.getId(Sco.FOLDER_ID),
                                            AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            /*
                             * if this is named webinar license then i need to
                             * make sure the logged in user is an
                             * admin( has myWebinarLicenseId or you are a child
                             * of myWebinarLicenseId)
                             */
                            if (!quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit",
                                        quota.getString(AclQuota.LIMIT));
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id",
                                        quota.getString(AclQuota.QUOTA_ID));
                            } else if (myWebinarLicenseId != null
                                    && isScoEqualOrChild(ctx, myWebinarLicenseId, row.getId(Sco.FOLDER_ID))) {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit",
                                        quota.getString(AclQuota.LIMIT));
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id",
                                        quota.getString(AclQuota.QUOTA_ID));
                            } else {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit", "0");
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id", "");
                            }

                        } catch (final Exception e) {
                            // A failed quota lookup caches "0", so every seminar in that folder is
                            // dropped for the rest of this listing.
                            licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit", "0");
                            licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id", "");
                        }
                    }
                    quotaValue = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");
                    quotaId = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id");
                    // Seminars whose cached limit is "0" are left out of the response.
                    if (!quotaValue.equalsIgnoreCase("0")) {
                        final Row seminar = Row.copyRow(row);
                        seminar.set("quota", quotaValue);
                        seminar.set("quota-id", quotaId);
                        seminar.set("acl-id", row.getId(Sco.ID));
                        sems.add(seminar);
                    }

                } catch(Throwable t) {
                    //skip any problematic row
                    continue;
                }
                // With return-all set to false, the loop stops once one seminar has been added.
                // Rows skipped or failing before that do not count.
                if (!returnAllList && sems.size() > 0) {
                    // we need only matching seminars.
                    // so only add first seminar.
                    break;
                }

            }
            resp.add("session-seminar-list", "sco", sems);
        }
    }
}
    /**
     * Keyed by shortcut type; if two rows share a type, the later row's SCO id wins.
     */
    public static HashMap<String, Id> getScoShortcutsMap(final Context ctx) throws Exception {
        final HashMap<String, Id> scoShortcutsMap = new HashMap<String, Id>();
        final Rows scoRows = ScoDAL.getShortcuts(ctx, null);
        final Iterator<Row> i = scoRows.iterator();
        while (i.hasNext()) {
            final Row curRow = i.next();
            scoShortcutsMap.put(curRow.getString(ScoShortcut.TYPE), curRow.getId(ScoShortcut.SCO_ID));
        }
        return scoShortcutsMap;
    }

    /**
     * Creates a meeting in the folder through "sco-update", then grants the current user host
     * permission on it. url_path must not be null because isEmpty is called on it. An empty path
     * leaves the URL unset.
     */
    public static Map createUserMeetingInFolder(Context ctx, String name, String url_path,
            Id folderId, Boolean retryOnFailure) throws Exception {
        ActionResponse scoUpdateResponse = new ActionResponse();
        Row requestRow = Row.emptyRow();
        requestRow.set(Sco.TYPE, Sco.TYPE_MEETING);
        requestRow.set(Sco.FOLDER_ID, folderId);
        requestRow.set(Sco.NAME, name);
        if (!url_path.isEmpty()) {
            requestRow.set(Sco.URL, url_path);
        }
        ActionRequest scoUpdateRequest = new ActionRequest(requestRow, ctx);
        try {
            ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse);
        } catch (StatusException e) {
            // Without retry, the failed response's status is rethrown. retryOnFailure must be
            // non-null here or unboxing throws.
            if (!retryOnFailure) {
                throw (StatusException) scoUpdateResponse.getStatus();
            }
            // Suffixes start at 2, so successive name clashes try "name 2", "name 3" and so on.
            // The loop runs until a dispatch answers "ok". Any status other than a name or
            // url-path problem is rethrown.
            int i = 2;
            while (!scoUpdateResponse.getStatus().getCode().equals("ok")) {
                if (scoUpdateResponse.getStatus().getCode().equals("invalid")
                        && scoUpdateResponse.getStatus().getSubcode().equals("duplicate")) {
                    // dup exception, if at name then add i to end of name, if at URL then drop
                    // the URL
                    if (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                            "name") >= 0) {
                        requestRow.set(Sco.NAME, name + " " + String.valueOf(i));
                        scoUpdateRequest = new ActionRequest(requestRow, ctx);
                        scoUpdateResponse = new ActionResponse();
                        ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);
                    } else if (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                            "url-path") >= 0) {
                        // On a URL clash the URL is dropped and the meeting is created without
                        // one.
                        if (requestRow.contains(Sco.URL)) {
                            requestRow.remove(Sco.URL);
                        }
                        scoUpdateRequest = new ActionRequest(requestRow, ctx);
                        scoUpdateResponse = new ActionResponse();
                        ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);
                    } else {
                        throw (StatusException) scoUpdateResponse.getStatus();
                    }
                    i++;
                } else if (scoUpdateResponse.getStatus().getCode().equals("invalid")
                        && (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                                "url-path") >= 0)) {
                    if (requestRow.contains(Sco.URL)) {
                        requestRow.remove(Sco.URL);
                    }
                    scoUpdateRequest = new ActionRequest(requestRow, ctx);
                    scoUpdateResponse = new ActionResponse();
                    ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);

                } else {
                    throw (StatusException) scoUpdateResponse.getStatus();
                }
            }
        }
        // The id in this map comes from the last, successful dispatch and is used for the
        // permission grant.
        Map returnMap = (Map) scoUpdateResponse.getResultMap().get("sco");

        ActionResponse permissionsUpdateResp = new ActionResponse();

        requestRow = Row.emptyRow();
        requestRow.set(Acl.ID, (String) returnMap.get(Sco.ID));
        requestRow.set(Principal.ID, ctx.getUser());
        requestRow.set(Permission.ID, AclEntry.HOST);
        ActionRequest permissionsUpdateReq = new ActionRequest(requestRow, ctx);
        ctx.dispatch("permissions-update", permissionsUpdateReq, permissionsUpdateResp);

        return returnMap;
    }
    public static Rows getSeminarEventSessionDetails(final Context ctx, final Date startdate,
            final Date enddate, final int load) throws Exception {
        final Rows sessionrows =
                ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, load, false);
        return sessionrows;
    }

    /**
     * Builds one self-closing session element per session, with no enclosing root. Example: a
     * session named A&B yields name="A&amp;B". A null name is written as the text null. Dates use
     * Date.toString.
     */
    @Deprecated
    public static String getSeminarEventUsageInfo(final Context ctx, final Date startdate,
            final Date enddate, final int load) throws Exception {
        final StringBuilder builder = new StringBuilder();
        final Rows sessionrows =
                ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, load, false);

        final Iterator iter = sessionrows.iterator();
        while (iter.hasNext()) {
            final Row session = (Row) iter.next();
            final Id sessionid = session.getId("sessionid");
            final Id seminarid = session.getId("semid");
            final String name = session.getString(Sco.NAME);
            final long expectedload = session.getLong("expload");

            final Date dateBegin = session.getDate(Sco.DATE_BEGIN);
            final Date dateEnd = session.getDate(Sco.DATE_END);

            final long participants =
                    ScoDAL.getConcludedSeminarSessionParticipants(ctx, seminarid, dateBegin, dateEnd);

            // the session name goes into an XML attribute, so escape markup characters
            final String escapedName = name == null ? null : name.replace("&", "&amp;")
                    .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

            // Ampersand is replaced before the other characters so the entities added after it are
            // not escaped a second time.
            builder.append("<session sessionid=\"" + sessionid.getDatabaseId());
            builder.append("\" name=\"" + escapedName);
            builder.append("\" seminarid=\"" + seminarid.getDatabaseId());
            builder.append("\" expectedload=\"" + expectedload);
            builder.append("\" actualload=\"" + participants);
            builder.append("\" begindate=\"" + dateBegin.toString());
            builder.append("\" enddate=\"" + dateEnd.toString());
            builder.append("\"/>");


        }
        return builder.toString();
    }

    public static Row getUpcomingLargeSeminarEventSession(final Context ctx, final Id seminarId,
            final Date startTime) {
        return ScoDAL.getNextUpcomingLargeSeminarEventSession(ctx, seminarId, startTime);
    }

    private static class updateScoURL extends ActionHandler {
        @Override
        public String getName() {
            return "update-sco-url";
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
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
                throws Exception {

            // An empty URL is removed from the request before the URL is validated.
            if (req.contains(Sco.URL) && req.getString(Sco.URL).equals("")) {
                req.remove(Sco.URL);
            }
            final Sco sco = new Sco(req.getId(Sco.ID));
            // The permission check runs before the SCO is fetched or its type is examined.
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            final String scoNewURL = Sco.validateUrlFragment(req.getString(Sco.URL));
            // The URL must be 1 to 60 characters after validateUrlFragment.
            if (scoNewURL.length() > 60 || scoNewURL.length() < 1) {
                throw new StatusException.Invalid.Range(Sco.URL, 0, 1, 60);
            }

            final Row scoInfo = ctx.fetch(sco);
            // Only meeting SCOs can take a new URL; any other type fails with InvalidType on the
            // id field.
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                ScoDAL.updateScoURL(ctx, sco.getId(Sco.ID), scoNewURL);
            } else {
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }
        }
    }

	/**
	 * This handler moves each room's recordings into a folder tree, then deletes the rooms. The
	 * tree is a preserve-recordings folder, then a folder per room type, then a folder per room.
	 * Rooms of the user trees go under My Content when the user has it, otherwise under shared
	 * content.
	 */
	private static class preserveRecordingsBeforeDeletingRooms extends ActionHandler {
			

		public String getName() {
			return "preserve-recordings-before-deleting-rooms";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 1L;
		}
		
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			ctx.getUser();
			// A missing flag counts as false, so the rooms are deleted with no recordings moved.
			boolean preserveRecordings = req.contains("preserve-recordings") && req.getBoolean("preserve-recordings");
			
			if (!preserveRecordings) {
				logger.info("Don't preserve recordings.");
				// The delete result goes to a new response, not to resp.
				ctx.dispatch("sco-delete", req, new ActionResponse());
				
				return ;
			}
			
			try {
				
				boolean hasRecording = false;
				
				// 1 - For each room in request list, check for recordings
				// 2 - For each room that has at least one recording, create the preserved recordings folder structure.
				//     Move room recordings from old location to new location
				// 3 - After recording process, delete the requested rooms
				Iterator<Row> roomItr = req.getRows().iterator();
				following:
				while(roomItr.hasNext()) {
					Sco roomSco = new Sco(ctx, roomItr.next());
					hasRecording=ScoDAL.hasRoomRecordings(ctx, roomSco.getId(Sco.ID));
					// Rooms with no recordings get no folders. They are still deleted by the final
					// sco-delete.
					if(!hasRecording)
						continue following;
					
					String roomType = ScoDAL.getTreeTypeOfSco(ctx, roomSco.getId(Sco.ID));
					String destinationTreeType = null;
					String preserveRecordingFolderName = null;
					if(Tree.TYPE_MEETING.equals(roomType) || Tree.TYPE_COURSE.equals(roomType) || Tree.TYPE_SEMINAR.equals(roomType)) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName =  "{tree-type-preserve-recordings}";
					}
					else if(Tree.TYPE_USER_MEETING.equals(roomType) || Tree.TYPE_USER_COURSE.equals(roomType)) {
						destinationTreeType = Tree.TYPE_MY_CONTENT;
						preserveRecordingFolderName = "{tree-type-user-preserve-recordings}";
					}
					
					//get root level folder based on room type
					Rows scoShortcuts = ScoDAL.getShortcuts(ctx, null);
					Row contentFolderSco = null;
					Iterator<Row> scItr = scoShortcuts.iterator();
					while (scItr.hasNext()) {
						Row curRow = scItr.next();
						if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
							contentFolderSco = curRow;
							break;
						}
					}
						
					// if user has no my content folder/shortcut try to move recording folder to shared content 
					if(contentFolderSco == null && destinationTreeType == Tree.TYPE_MY_CONTENT) {
						destinationTreeType = Tree.TYPE_CONTENT;
						preserveRecordingFolderName =  "{tree-type-preserve-recordings}";
						scItr = scoShortcuts.iterator();
						while (scItr.hasNext()) {
							Row curRow = scItr.next();
							if (curRow.getString(ScoShortcut.TYPE).equals(destinationTreeType)) {
								contentFolderSco = curRow;
								break;
							}
						}
					}
					
					// A. CREATE FOLDER STRUCTURE
					// A.1 - create folder "Preserved Recordings" at content root
					Id preserveRecordingsFolderId = getOrCreateRecordingsFolderScoId(ctx, contentFolderSco.getId(Sco.ID), preserveRecordingFolderName) ;
					
					//A.2 - create folder named after the room type (meeting, training or seminar recordings)
					String recordingSubFolderType = null;
					if(Tree.TYPE_MEETING.equals(roomType) || Tree.TYPE_USER_MEETING.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-meeting-recordings}";
					else if(Tree.TYPE_COURSE.equals(roomType) || Tree.TYPE_USER_COURSE.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-training-recordings}";
					else if(Tree.TYPE_SEMINAR.equals(roomType))
						recordingSubFolderType = "{tree-type-preserve-seminar-recordings}";
					
					Id recordingRoomTypeFolderId = getOrCreateRecordingsFolderScoId(ctx, preserveRecordingsFolderId, recordingSubFolderType);
					//A.3 - Create folder named after the room in items A.1 and A.2
					Row roomScoRow = ctx.fetch(roomSco);
					
					// The sco id is added to the room name, so two rooms with the same name get
					// separate folders. A repeated run reuses the same folder.
					Id roomRecordingsFolderId = getOrCreateRecordingsFolderScoId(ctx, recordingRoomTypeFolderId, roomScoRow.getString(Sco.NAME) + "_" + roomScoRow.getString(Sco.ID));
					
					// MOVE RECORDINGS TO ROOM RECORDING FOLDER
					ArrayList<Row> recordingScos = new ArrayList<Row>();
					Rows recordings = null;
					recordings = ScoDAL.getRoomRecordings(ctx,  roomSco.getId(Sco.ID));
					Iterator<Row> recording_itr = recordings.iterator();
					
					while(recording_itr.hasNext()) {
						// Only the recording id is copied, so the move request carries nothing
						// else from the listing row.
						Row row = recording_itr.next();
						Row newRow = Row.emptyRow();
						newRow.set(Sco.ID, row.getId(Sco.ID));
						recordingScos.add(newRow);
					}
				
					logger.info("preserveRecordingsBeforeDeletingRooms: Moving recordings for room:" + roomRecordingsFolderId); 
					ActionRequest recordingMoveReq = new ActionRequest(Rows.getRows(recordingScos), ctx);
					recordingMoveReq.set(Sco.FOLDER_ID, roomRecordingsFolderId);
					ActionResponse recordingMoveResp = new ActionResponse();
					ctx.dispatch("sco-move", recordingMoveReq, recordingMoveResp);
				}
			} catch (StatusException.NoData e) {
				throw e;
			}
			
			// final sco-delete call deletes the requested rooms
			ctx.dispatch("sco-delete", req, new ActionResponse());
			return ;
		}
		
		/**
		 * This returns the id of the folder with this name under the parent. When the lookup
		 * reports NoData it creates the folder through sco-update. Repeated calls with the same
		 * name and parent return the same folder.
		 */
		private Id getOrCreateRecordingsFolderScoId(Context ctx, Id parentFolderId, String name) throws Exception {			
			
			Id myRecordingsFolderScoId = null; 
			ActionResponse myRecordingFolderCreateResp;
			
			try {
				Row myRecordingsFolder = ScoDAL.getScoByNameAndFolder(ctx, name, parentFolderId);		
				myRecordingsFolderScoId = myRecordingsFolder.getId(Sco.ID);

			} catch (StatusException.NoData e) {
				logger.info("getOrCreateRecordingsFolderSco: Creating folder: " + name);
							
				ActionRequest myRecordingFolderCreateReq = new ActionRequest(new HashMap(), ctx);
				myRecordingFolderCreateReq.set(Sco.NAME, name);
				myRecordingFolderCreateReq.set(Sco.FOLDER_ID,parentFolderId);
				myRecordingFolderCreateReq.set(Sco.TYPE, Sco.TYPE_FOLDER);
				myRecordingFolderCreateReq.set(Sco.ICON, Sco.ICON_FOLDER);
				myRecordingFolderCreateResp = new ActionResponse();
				ctx.dispatch("sco-update", myRecordingFolderCreateReq, myRecordingFolderCreateResp);
				// The new id is read from the "sco" map of the sco-update result, key "sco-id".
				Map myRecordingScoMap = (HashMap) myRecordingFolderCreateResp.getResultMap().get("sco");
				Sco myRecordingSco = new Sco();
				myRecordingSco.set(Sco.ID, (String) myRecordingScoMap.get("sco-id"));
				myRecordingsFolderScoId = myRecordingSco.getId(Sco.ID);
			}
			
			return myRecordingsFolderScoId;
	
		}
		
	}

	/**
	 * A room counts as a user virtual classroom exactly when an owning principal is found for it
	 * in the account.
	 */
	public static boolean isUserVirtualClassroom(Context ctx, Id scoId, Id accountId) {
		Id principalId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoId, accountId);
		if (principalId != null)
			return true;
		return false;
	}

	/**
	 * When adding, this creates the license on first use, otherwise it re-enables it. When
	 * removing, it disables the allocation and license only when they belong to groupId. With no
	 * allocation and add false, nothing happens.
	 */
	public static void addRemoveWebinarLicense(Context ctx, Id principalId, Id groupId, Id accountId, boolean add)
			throws Exception {
		// get existing named webinar license allocation of the principal
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
		if (add) {
			Principal grp = new Principal(ctx.fetch(new Principal(groupId)));
			// add when it is first time
			if (entry == null) {

				logger.debug("Generate new webinar license to user " + principalId.getDatabaseId()
						+ " as part of webinar group id = " + groupId.getDatabaseId());

				// create new license
				Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
				Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
				Account account = new Account(accountId);
				Account accountInfo = new Account(ctx.fetch(account));
				Id licId = createWebinarLicense(ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit.intValue());

				// create named webinar main entry
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
				lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
				lic.set(NamedWebinarLicenseAllocation.GROUP_ID, groupId);
				ctx.update(lic);

			} else {
				// enable webinar license if it is deleted
				Sco licSco = new Sco();
				// The license sco is re-enabled whether or not it was disabled. Calling this again
				// for an active license is harmless.
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set(Sco.DISABLED, false);
				ctx.update(licSco);

				logger.debug("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID)
						+ " for user " + principalId.getDatabaseId());

				// if the user is added to different group then update the
				// seminar number of allowed event and seminars
				if (groupId.getDatabaseId() != entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId()) {
					// update acl_quota with new quota
					AclQuota licQuota = new AclQuota();
					// The group ids differ, so the license quota and the load of existing seminar
					// sessions and events move to the new group's limit.
					licQuota.set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
					Integer limit = Principal.getNamedWebinarGroupLimit(grp.getString(Principal.TYPE));
					licQuota.set(AclQuota.LIMIT, limit.intValue());
					licQuota.set(AclQuota.SOFT_LIMIT, limit.intValue());
					ctx.update(licQuota);
					logger.debug("User added to new webinar group " + groupId.getDatabaseId() + " old group "
							+ entry.getId(NamedWebinarLicenseAllocation.GROUP_ID).getDatabaseId());

					logger.debug("change quota limit for webinar license "
							+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID) + " to " + limit);
					// update seminar session and event load
					int cnt = ScoDAL.updateSeminarSessionEventLoad(ctx,
							entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), limit.intValue());

					logger.debug("change seminar load for " + cnt + " seminar session and events to " + limit);
				}

				// enable webinar primary allocation
				int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation(ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), groupId);
				logger.debug("enable " + cnt + " entry in weblinar license allocation for principal "
						+ principalId.getDatabaseId());
			}
		} else {
			// remove entry from primary allocation group
			if (entry != null) {
				logger.debug("User " + principalId.getDatabaseId() + " removed from webinar group "
						+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
				logger.debug(
						"Deleting webinar license allocation, webinar license and session and events associated with license "
								+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());

				// remove webinar allocation only if the user's existing group is the removed group
				Id egroupId = entry.getId(NamedWebinarLicenseAllocation.GROUP_ID);
				// Only removal from the group that currently owns the allocation disables it.
				// Removing the user from any other webinar group leaves the license active.
				if(egroupId.getDatabaseId() == groupId.getDatabaseId())
				{
					NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
					lic.set(NamedWebinarLicenseAllocation.ID, principalId);
					lic.set(NamedWebinarLicenseAllocation.LICENSE_ID,
							entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
					ctx.update(lic);
	
					// remove the webinar license
					Sco licSco = new Sco();
					licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
					licSco.set(Sco.DISABLED, true);
					ctx.update(licSco);
				}
			}
		}
	}

	/**
	 * Generate named webinar license with its sco and quota record
	 * @param ctx
	 * @param accountInfo
	 * @param principalId
	 * @param seminarTreeId
	 * @param grouptype
	 * @return acl_id sco_id license
	 * @throws Exception
	 */
	private static Id createWebinarLicense(Context ctx, Account accountInfo, Id principalId, Id seminarTreeId,
			int grouptype) throws Exception {
		// add license
		Acl licenseAcl = new Acl();
		licenseAcl.set(Acl.PARENT_ID, seminarTreeId);
		ctx.update(licenseAcl);

		// get user prinicpal
		Principal principal = new Principal(principalId);
		Row user = ctx.fetch(principal);

		// add license sco
		Sco licsco = new Sco();
		licsco.set(Sco.ACCOUNT_ID, accountInfo);
		licsco.set(Sco.FOLDER_ID, seminarTreeId);
		licsco.set(Sco.TYPE, Sco.TYPE_FOLDER);
		licsco.set(Sco.ICON, Sco.TYPE_FOLDER);
		// The license sco takes the id of the acl saved just above, so the acl update must run
		// first. The quota record and the caller's allocation then all share that one id.
		licsco.set(Sco.ID, licenseAcl.getId(Acl.ID));
		licsco.set(Sco.DISABLED, false);
		long id = licsco.getId(Sco.ID).getDatabaseId();
		// License name is login + # + id
		licsco.set(Sco.NAME, user.getString(Principal.LOGIN) + " # " + id);

		// license url /f#### generate simple hash algorithm will produce same
		// value always
		id = (((((id * 58733L) % 9000) + 1000) * 10000)
				+ ((((id + (id / 9000) + 4321) * 58733L) % 9000) + 1000));
		// The URL is built from the license id in two halves, each kept in 1000..9999, so it
		// always has eight digits. For id 1 the first half is (58733 % 9000) + 1000 = 5733 and the
		// second is ((1 + 0 + 4321) * 58733 % 9000) + 1000 = 9026, giving "/f57339026/". The same
		// id always yields the same URL. The name above must be set before id is overwritten here.
		licsco.set(Sco.URL, "/f" + String.valueOf(id) + "/");
		ctx.update(licsco);

		// add license quota record
		AclQuota licQuota = new AclQuota();
		licQuota.set(AclQuota.ID, licsco.getId(Sco.ID));
		licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
		licQuota.set(AclQuota.USED, 0L);
		// grouptype carries the quota limit, not a group type; the limit and the soft limit are
		// both set to it.
		licQuota.set(AclQuota.LIMIT, grouptype);
		licQuota.set(AclQuota.SOFT_LIMIT, grouptype);
		licQuota.set(AclQuota.DATE_BEGIN, ctx.getDate());
		// The license quota starts at the current date and never expires, with usage at 0.
		licQuota.set(AclQuota.DATE_END, ConfigProperty.NO_EXPIRY);
		licQuota.set(AclQuota.THRESHOLD_PCT, 100L);
		licQuota.set(AclQuota.LOGIN_NOTIF, false);
		licQuota.set(AclQuota.EMAIL_NOTIF, false);
		licQuota.set(AclQuota.MONTHLY_EMAILS, false);

		ctx.update(licQuota);

		return licenseAcl.getId(Acl.ID);
	}
	
	
	/****
	 * 
	 * Refresh the named webinar license of the user from the user's current provisioning group:
	 * the license limit follows the concurrent users per meeting quota of that group,
	 * and the license is removed when the user is in no such group.
	 * 
	 * @param ctx
	 * @param principalId
	 * @param accountId
	 * @throws Exception
	 ***/
	public static void refreshWebinarLicenseSKU23(Context ctx, Id principalId, Id accountId)
			throws Exception {
		// change the user quota if it is a host user
		Rows groups = PrincipalDAL.getPrincipalGroups(ctx, principalId);
		// The first entry in the pro pack hosts list that the user belongs to decides the
		// provisioning group.
		Map<String, Id> parentsMap = PrincipalManager.getParentsGroupMap(groups, false);
		
		String myWebinarProvisioningGroup = PrincipalManager.getWebinarProPackHostsGroup().stream().filter(type -> parentsMap.containsKey(type)).findFirst().orElse(null);
		// When the first match is the pro pack users group itself, the limit source becomes the
		// first host group found, in the order listed here. It becomes null if the user is in none
		// of them.
		if(myWebinarProvisioningGroup  == Principal.TYPE_WEBINAR_PRO_PACK_USERS) {
			myWebinarProvisioningGroup = Stream.of(Principal.TYPE_ENTERPRISE_TRAINING_HOST, Principal.TYPE_PREMIUM_TRAINING_HOST, Principal.TYPE_STANDARD_TRAINING_HOST, Principal.TYPE_STANDARD_WEBINAR_HOST)
				   .filter(type -> parentsMap.containsKey(type)).findFirst().orElse(null);
		}
		
		// Without a qualifying group, any existing license is disabled and nothing else is done.
		if(myWebinarProvisioningGroup == null) {
			removeWebinarLicenseSKU23(ctx, principalId, accountId);
			return;
		}
		
		Id provisionGroupId = parentsMap.get(myWebinarProvisioningGroup);
		// The limit stays 0 when the group is neither a named license host group nor a named host
		// upgrade group. A license is still created or updated with that 0.
		int limit = 0;
		if (PrincipalManager.isNamedLicenseHostGroup(myWebinarProvisioningGroup)) {
			// Named license hosts take the per-meeting user quota of the account's meeting tree.
			// Upgrade groups take the same quota type from their own group record.
			Id meetingTree = getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
			Row quota = ACLDAL.getQuota(ctx, meetingTree, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			limit = (int) quota.getLong(AclQuota.SOFT_LIMIT);
		}else if (PrincipalManager.isNamedHostUpgradeGroup(myWebinarProvisioningGroup)) { 
			//get limit from the parent provisioning
			Row quota = ACLDAL.getQuota(ctx, provisionGroupId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			limit = (int) quota.getLong(AclQuota.SOFT_LIMIT);
		}
		
		Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
		
		// webinar pro pack group of the account
		Row wppGroup = null;
		
		// If the account has no pro pack group, or the lookup throws, nothing is created or
		// updated. The computed limit is dropped.
		try {
			wppGroup = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_WEBINAR_PRO_PACK_USERS, accountId);
		}
		catch(Exception e) {
			logger.debug("webinar pro pack not exist" + e.getMessage());
			return;
		}
		
		if (entry == null) {
			logger.debug("Generate new webinar license to user " + principalId.getDatabaseId()
					+ " as part of provision group id = " + provisionGroupId.getDatabaseId());

			// create new license
			Row seminartree = getTreeByType(ctx, Tree.TYPE_SEMINAR, accountId);
			Account account = new Account(accountId);
			Account accountInfo = new Account(ctx.fetch(account));
			Id licId = createWebinarLicense(ctx, accountInfo, principalId, seminartree.getId(Tree.ID), limit);

			// create named webinar main entry
			NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
			lic.set(NamedWebinarLicenseAllocation.ID, principalId);
			lic.set(NamedWebinarLicenseAllocation.LICENSE_ID, licId);
			lic.set(NamedWebinarLicenseAllocation.DISABLED, false);
			// Here the allocation records the account's pro pack group, not the provisioning group
			// that gave the limit. In addRemoveWebinarLicense it records the group passed in.
			lic.set(NamedWebinarLicenseAllocation.GROUP_ID, wppGroup.getId(Principal.ID));
			ctx.update(lic);

		} else {
			// enable webinar license if it is deleted
			Sco licSco = new Sco();
			licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
			licSco.set(Sco.DISABLED, false);
			ctx.update(licSco);

			logger.debug("Undeleting old webinar license " + entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId()
					+ " for user " + principalId.getDatabaseId());

			// get current quota limit
			Row licQuotaInfo = ctx.fetch((new AclQuota()).set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID))
				   .set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR));
			
			// update quota only when the limit changed
			if(licQuotaInfo.getLong(AclQuota.LIMIT) != limit)
			{				
				// update acl_quota with new quota
				AclQuota licQuota = new AclQuota();
				// The quota and the seminar session and event load are rewritten only when the
				// stored limit differs. Re-enabling the license and allocation below happens
				// either way.
				licQuota.set(AclQuota.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NAMED_WEBINAR);
				licQuota.set(AclQuota.LIMIT, limit);
				licQuota.set(AclQuota.SOFT_LIMIT, limit);
				ctx.update(licQuota);
				logger.debug("User added to new webinar provisioning group " + provisionGroupId.getDatabaseId());
	
				logger.debug("change quota limit for webinar license "
						+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId() + " to " + limit);
				
				// update seminar session and event load
				int cnt = ScoDAL.updateSeminarSessionEventLoad(ctx,
						entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), limit);
	
				logger.debug("change seminar load for " + cnt + " seminar session and events to " + limit);
			}
				
			// enable webinar primary allocation
			int cnt = ScoDAL.undeleteNamedWebinarLicenseAllocation(ctx, principalId, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID), wppGroup.getId(Principal.ID));
			logger.debug("enable " + cnt + " entry in webinar license allocation for principal "
					+ principalId.getDatabaseId());
		}
	}

	/***
	 * Remove wpp from the user
	 * 	Disable named webinar allocation and license
	 * @param ctx
	 * @param principalId
	 * @param accountId
	 * @throws Exception
	 */
	public static void removeWebinarLicenseSKU23(Context ctx, Id principalId, Id accountId)
			throws Exception {
		
		    // This disables the allocation and license sco and deletes neither. It does not check
		    // which group owns them. With no allocation it does nothing.
		    Row entry = ScoDAL.getNamedWebinarLicenseAllocation(ctx, principalId);
			if (entry != null) {
				logger.debug(
						"Deleting webinar license allocation, webinar license and session and events associated with license "
								+ entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID).getDatabaseId());
	
				NamedWebinarLicenseAllocation lic = new NamedWebinarLicenseAllocation();
				lic.set(NamedWebinarLicenseAllocation.ID, principalId);
				lic.set(NamedWebinarLicenseAllocation.LICENSE_ID,
						entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				lic.set(NamedWebinarLicenseAllocation.DISABLED, true);
				ctx.update(lic);
	
				// remove the webinar license
				Sco licSco = new Sco();
				licSco.set(Sco.ID, entry.getId(NamedWebinarLicenseAllocation.LICENSE_ID));
				licSco.set(Sco.DISABLED, true);
				ctx.update(licSco);
		}
	}
		
	private static class ScoMyWebinarLicenseInfo extends ActionHandler
	{                       
        public String getName ()
        {
          return "sco-my-webinar-license-info";
        }
        
        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
          return 1L;
        }
        
    	public String getModuleId ()
    	{
    		return "SCO";
    	}

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        	        	        	
        	Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : ctx.getUser();
        	Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId(ctx, principalId);
    		if( myWebinarLicenceId != null) {
    			resp.add("user-webinar-license", Row.emptyRow().set(Sco.ID, myWebinarLicenceId));
    		}
        }       
	}
	
	
	private static class ScoUserWebinarLicenseInfo extends ActionHandler
	{                       
        public String getName ()
        {
          return "sco-user-webinar-license-info";
        }
        
        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
          return 1L;
        }
        
    	public String getModuleId ()
    	{
    		return "SCO";
    	}

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        	        	        	
        	Id principalId = req.getId(Principal.ID);
        	Id accountId = req.getId(Account.ID);
        	ctx.checkPermissions(Context.Perm.MODIFY, accountId);
        	
        	resp.add("user-webinar-license",
        		 ScoDAL.getUserWebinarLicenseAllocation(ctx, accountId, principalId));		   
	    }
    }

	private static LinkedList<Row> getUserWebinars(Context ctx, ActionRequest req, Id scoId) throws Exception {

		req.set("sort0-is-folder", "desc");
		Rows webinarRows = ScoDAL.getContents(ctx, scoId, null,
				new Filter(req), false, false, false, true);
		Iterator<Row> iter = webinarRows.iterator();
		LinkedList<Row> webinarsList = new LinkedList<Row>();
		while (iter.hasNext()) {
			Row webinarRow = iter.next();
			Row webinarCopy = Row.copyRow(webinarRow);
			webinarsList.add(webinarCopy);
		}
		return webinarsList;
	}        
	 
           
    private static class WebinarUserList extends ActionHandler
    {                	    			
    	public String getName()
        {
          return "webinar-user-list";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 1L; // we check permission in execution flow
        }
        
    	public String getModuleId ()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

        	Sco sco = new Sco(req);

        	// if we are a user only able to obtain our own webinar license contents                            	
        	if( (myWebinarLicenceId != null) && isScoEqualOrChild(ctx, myWebinarLicenceId, sco) ) {
        		LinkedList<Row> webinarsList = getUserWebinars(ctx, req, sco);
        		resp.add("seminar-licenses", "sco", webinarsList);
        		return;
        	}

        	//Check if user is a limited admin.

        	if (ctx.isLimitedAdmin()) {
        		ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
        	} else {
        		ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
        	}

        	Id scoId = sco.getId(Sco.ID);

        	Id sharedSeminarsId = ScoDAL.getTreeByType(ctx,
        			Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);

        	if( (sharedSeminarsId.getDatabaseId() != scoId.getDatabaseId()) ) {
        		// looking at webinars in a US seminar license
        		LinkedList<Row> webinarsList = getUserWebinars(ctx, req, scoId);
        		resp.add("seminar-licenses", "sco", webinarsList);
        		return;
        	}

			// looking at user webinar folder (one level up)

			Rows rows = ScoDAL.getNamedWebinarUsers(ctx, req);

			LinkedList<Row> dest = new java.util.LinkedList<Row>();
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()) 
			{
				Row destRow = iter.next();
				Row user = Row.copyRow(destRow);
				try 
				{
					Row quota = QuotaManager.getSeminarQuota(ctx,
							destRow.getId(Sco.ID),
							AclQuota.TYPE_NAMED_WEBINAR);
					user.set("quota", quota
							.getLong(AclQuota.LIMIT));
					user.set("quota-id", quota
							.getString(AclQuota.QUOTA_ID));
				} catch (Exception e) 
				{
					user.set("quota", "");
					user.set("quota-id", "");
				}
				dest.add(user);
			}
			resp.add("user-webinar-licenses", "sco", dest);
			resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", true));
		}
                
    }

    private static boolean isScoEqualOrChild (Context ctx, Id parent, Id child) throws Exception
    {
    	// test if parent is parent of child, or if they are the same sco
        if (parent.getDatabaseId() == child.getDatabaseId()) {
            return true;
        }
                
        Rows rows = ScoDAL.getScoNav(ctx, child);
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            if (row.getId(Sco.ID).getDatabaseId() == parent.getDatabaseId()) {
                return true;
            }
        }
                          
        return false;
    } 
    
    public static int disableWebinarLicenseScos (Context ctx, Id accountId) throws Exception
    {
    	return ScoDAL.disableWebinarLicenseScos(ctx, accountId);    	    	
    }   
    
    /*
     * Seminar Move API
     */
    private static class ScoSeminarMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-seminar-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 1L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	Id sourceLicenseId = req.getId("source-license-id");
        	Id destLicenseId = req.getId("destination-license-id");
        	Sco sourceLicenseSco = new Sco(sourceLicenseId);
        	Sco destLicenseSco = new Sco(destLicenseId);
        	ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
        	
        	if(ScoLicenseTypeManager.isSeminar(ctx, sourceLicenseSco) &&
        			ScoLicenseTypeManager.isSeminar(ctx, destLicenseSco)) {
        		if(sourceLicenseId.getDatabaseId() == destLicenseId.getDatabaseId()) {
        			throw new StatusException.Invalid.IllegalValue("destination-license-id", 0);
        		}
        		Row sourceRow = ctx.fetch(sourceLicenseSco);
        		if(!sourceRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && 
        			!sourceRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)){
		        	throw new StatusException.Invalid.InvalidType(Sco.ID);
		        }
        		Row descRow = ctx.fetch(destLicenseSco);
        		if(!descRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && 
            			!descRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)){
    		        	throw new StatusException.Invalid.InvalidType(Sco.ID);
    		        }
        		if(sourceRow.getId(Sco.ACCOUNT_ID).getDatabaseId() != 
        			descRow.getId(Sco.ACCOUNT_ID).getDatabaseId()) {
        			throw new StatusException.Invalid.NotAllowed(Sco.ACCOUNT_ID, 0);
        		}
        		
    			ActionRequest nreq = new ActionRequest(req);
    			nreq.set("filter-rows", ConfigProperty.maxSeminarMoveLimit);
    			Rows seminars = ScoDAL.getContents(ctx, sourceLicenseSco, null, new Filter(nreq), false, false, false, true);
    			Iterator<Row> iter = seminars.iterator();
    			List<Row> successRows = new ArrayList<Row>();
    			List<Row> failedRows = new ArrayList<Row>();
	    		while (iter.hasNext()) {
	    				Row row1 = iter.next();
	    				
	    				if( ScoLicenseTypeManager.isSeminar(ctx, row1.getId(Sco.ID)) ) {
	    					Row newRow = Row.emptyRow();
	    	                newRow.set(Sco.ID, row1.getId(Sco.ID));
	    	                newRow.set(Sco.NAME, row1.getString(Sco.NAME));
	    	                
	    	                Context nctx = new Context("sco-seminar-move");
	    	                
	    	                try {	                			  
	    		                ActionRequest scoMoveReq = new ActionRequest(newRow, nctx);
	    		                scoMoveReq.set(Sco.FOLDER_ID, destLicenseId);
	    		                ActionResponse scoMoveResp = new ActionResponse ();
	    		                nctx.beginTrans();
	    		                nctx.dispatch("sco-move", scoMoveReq, scoMoveResp);
	    		                logger.debug("successfully moved seminar " + row1.getId(Sco.ID).getDatabaseId() +
	    		                		" to seminar license " + destLicenseId.getDatabaseId());
	    		                successRows.add(newRow);
	    		                nctx.commitTrans();
	    	                }
	    	                catch(Exception e) {
	    	                	logger.debug("failed to move seminar " + row1.getId(Sco.ID).getDatabaseId() + " "
	    	                			+ "to seminar license " + destLicenseId.getDatabaseId());
	    	                	failedRows.add(newRow);
	    	                	nctx.failTrans();
	    	                }
	    	                finally {
	    	                	if(nctx != null) {
	    	                		try { nctx.close(); } catch(Exception e) { logger.debug("Cannot release context:: " + e); }
	    	                	}
	    	                }        
	    				}
	    			}
	    		if(successRows.size() > 0) {
	    			resp.add("success-seminar-move-list", "seminar", successRows);        				        			
	    		}
	    		if(failedRows.size() > 0) {
	    			resp.add("failed-seminar-move-list", "seminar", failedRows);        				        			
	    		}
    		}
        	else {
        		throw new StatusException.Invalid.InvalidType(Sco.ID);
        	}
        }
    } 
    
    /*
     * Disable the present and future events of the given scos, then move the scos.
     */
    private static class ScoDeleteEventsMeetingMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-delete-events-meeting-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	ArrayList<Id> scoList = new ArrayList<Id>();
        	Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));                    
            }                                    
            
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);

            Iterator<Row> i1 = rows.iterator();
            
            while(i1.hasNext()){
            	Sco sco = new Sco(i1.next());
            	
            	sco.set(Sco.DISABLED, true);
            	ctx.update(sco);            	
            }
            ctx.dispatch("sco-move", req, resp);        	
        }
    } 
    /*
     * Pull the list of present and future events for a list of scos.
     */
    private static class ScoGetMeetingEvents extends ActionHandler
    {
    	public String getName()
        {
          return "sco-get-meeting-events";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 4L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	ArrayList<Id> scoList = new ArrayList<Id>();
        	Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));                    
            }                                    
            
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);                        
            resp.add("events-to-delete", "event", rows);                        
        }
    } 
    
    /*
     * Checks a move of meetings out of a named webinar user folder or into the shared
     * seminars folder before dispatching the move.
     */
    private static class ScoMeetingUserSeminarMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-meeting-user-seminar-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        
        	Row seminarsTree = null;
        	Id userSeminarFolder = getSeminarParentLicense(ctx, req);
        	// Check if source folder is a named webinar user
        	if(ScoDAL.isNamedWebinarLicense(ctx, userSeminarFolder)) {
				// If all source items are meetings
				//     then show user SeminarMoveWarning
        	  	Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
	                Row row = i.next();
	                Id meetingSco = row.getId(Sco.ID);
	                Row meetingInfo = ctx.fetch(new Sco(meetingSco));
	                if( !meetingInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) ) {
	                	throw new StatusException.MeetingUsersSeminarMove.NotAllowed();
	                }
                }
                // All sources are meetings. Throw verify warning message to move meetings
                throw new StatusException.VerifyMeetingUsersSeminarMove();                        	
        	}
        	else {
        		try {
            		seminarsTree = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            		// Folder is the shared seminars folder. Show warning here as well
            		if(seminarsTree.getId(Tree.ID).getDatabaseId() == userSeminarFolder.getDatabaseId()){
            			throw new StatusException.MeetingUsersSeminarMove.DestUserFolder();
            		}
            	}
            	catch(StatusException.NoData exNoData) {
            		//Eat this StatusException. This just means that Seminars are not enabled in our license.
            		logger.info("Seminars are not included in license. Proceeding with moving SCO");
            	}
        	}
        	ctx.dispatch("sco-move", req, resp);        	
        }
    } 
    
    private static class ScoMovePreRequisiteCheck extends ActionHandler
    {
    	public String getName()
        {
          return "sco-move-pre-requisite-check";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	if (ctx.isLimitedAdmin()) {
	    		ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
	    	} else {
	    		ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
	    	}
        	Iterator<Row> i = req.getRows().iterator();        		
    		//Milliseconds buffer from now before which a seminar cannot be moved to a different license.
    		long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
    		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;

        	while (i.hasNext()) {
	                Row row1 = i.next();
		    	Row sco = ctx.fetch(new Sco(row1)); 
		    		
		        if(!Sco.TYPE_MEETING.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
	        	!ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID))) {
	        		// Checks if user selected an item that isn't meeting OR item not from US license
	        		throw new StatusException.SeminarMove.InvalidItem();
	        	}
	        	else if(CommServerDAL.isScoActive(ctx, sco.getId(Sco.ID))) {        	
	        		//Seminar room is active
	        		throw new StatusException.SeminarMove.RoomActive();
		        }
	        	else {        		
		        	boolean expired = isLicenseExpired(ctx, sco.getId(Sco.ID)) ;		     	
		     	
		        	// If license is not expired and is a large license, we will do a session pre-check
		        	if( !expired && isLargeSeminar(ctx, sco.getId(Sco.ID)).getFirst() ) {
		        		ArrayList<Id> scoIdList = new ArrayList<Id>();
		        		scoIdList.add(sco.getId(Sco.ID));		
		        		Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoIdList, true);
		        		Iterator<Row> iter = sessionRows.iterator();				
						while(iter.hasNext()){
							Row scoRow = iter.next();
							long begindatems = scoRow.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
							Date startdate = new Date(begindatems);
										
							/*
							 * If a session starts within the large seminar schedule buffer from now,
							 * do not let the seminar be moved to a different location 
							 */					
							if(ConfigProperty.licenseQuotaBasedSessionType) {
								long now = System.currentTimeMillis();
								if (startdate.getTime() < (now + largeSeminarScheduleBuffer)) {
									String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer/(60*1000));
									throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
				        		}						 
						    }
						}      						  
	        		}
	        	}        		        	
	    	}
        }
    }
    
    private static class ScoCheckConflictingSessions extends ActionHandler
    {                       
      public String getName ()
      {
        return "sco-check-conflicting-sessions";
      }
      
      public int getUpdate ()
      {
          return 1;
      }

      public long getAccess ()
      {
        return 5L;
      }
      
  	  public String getModuleId ()
  	  {
  		    return "SCO";
  	  }


      public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
      {
    	  ctx.dispatch("sco-move-pre-requisite-check", req, resp);
          boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;
          
          Sco folder = new Sco (req.getId(Sco.FOLDER_ID));
          
          Row treeRow = ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
          
          if (folder.getId(Sco.ID).getDatabaseId() == treeRow.getId(Tree.ID).getDatabaseId()) {
              throw new StatusException.SeminarMove.NotAllowed();
          }
          
          if (ctx.isLimitedAdmin()) {
      		ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
      	  } else {
      		ctx.checkPermissions(Context.Perm.MODIFY, folder);
          }
          
          if(ScoManager.isLicenseExpired(ctx, folder)) {
        	  throw new StatusException.NoAccess.QuotaExpired();				  
          }
          Row rowFolder = ctx.fetch(folder);
          if(!rowFolder.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_FOLDER)){
        	  throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
          }
          
          Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));
          if(!ScoLicenseTypeManager.isSeminar(ctx, destLicenseId)) {
        	  throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
          }
          
          Iterator<Row> iter = req.getRows().iterator();
          ArrayList<Id> scoIdList = new ArrayList<Id>();
          while (iter.hasNext()) {
              Row row = iter.next();
              
              Id scoId = row.getId(Sco.ID);
              
              ctx.checkPermissions(Context.Perm.DELETE, scoId);           
              
	          if (AclManager.isChildAcl (ctx, scoId, folder.getId(Sco.ID))) 
	          {
	              throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
	          }
	          
              checkNameConflicts(ctx, scoId, req.getId(Sco.FOLDER_ID));
              
              Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
              if(srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
            	  scoIdList.add(scoId);
              }
          }
          
          if(!req.contains("show-conflicts") || showConflicts) {
        	  LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
        	  resp.add("conflicting-sessions", "session", conflictingSessions);
          }          
      }       
    } 
    
    /*
     * Move seminars from one license contents folder to another license contents folders.
     */
    private static class ScoMoveSeminars extends ActionHandler
    {
    	public String getName()
        {
          return "sco-move-seminars";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 1L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	if(!req.contains("show-conflicts"))
        	  req.set("show-conflicts", false);
        	
        	ctx.dispatch("sco-check-conflicting-sessions", req, resp);
        	
        	boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;
        	
        	LinkedList<Id> scoIdList = new LinkedList<Id>();
        	LinkedList<Id> toMoveList = new LinkedList<Id>();
        	
        	Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));        	      
        	
        	Iterator<Row> iter = req.getRows().iterator();
        	
        	while(iter.hasNext()) {
        		Row row = iter.next();
        		
        		Id scoId = row.getId(Sco.ID);
        		
        		Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                if(srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                	scoIdList.add(scoId);
                }                                
                toMoveList.add(scoId);
        	}
        	
                if(!showConflicts) {
        		LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
        		deleteSessions(ctx, conflictingSessions);
        		moveSeminars(ctx, toMoveList, destLicenseId, req.getId(Sco.FOLDER_ID));
        	}        	        	               	
        }
    }

    /**
     * This method checks for a session is active. This active session check on demand for scheduled seminar.
     *  
     * @param row
     * @throws Exception: will throw a Seminar Session Is Running Exception
     */
    private static void isActiveSession(Context ctx, Row row) throws Exception {
    	if (row.isNull(Sco.DATE_BEGIN) || row.isNull(Sco.DATE_END)){
    		return;
    	}
    	
    	long beginTime = row.getDate(Sco.DATE_BEGIN).getTime();
        long endTime = row.getDate(Sco.DATE_END).getTime();
        long now = System.currentTimeMillis();

        if ((beginTime < now + (ConfigProperty.seminarLaunchBuffer * 1000L)) && (now < endTime)
                    && CommServerDAL.isScoActive(ctx, row.getId(Sco.SOURCE_ID))) {
            throw new StatusException.Invalid.SeminarSessionIsRunning();
        }
    }

    /**
     * For move permission, we need to check name conflict in
     * destination folder.
     * 
     * @param ctx
     * @param scoId
     * @param dstFolderId
     * @throws Exception
     */
    private static void checkNameConflicts(Context ctx, Id scoId, Id dstFolderId) throws Exception {
        try {
            Row row = ctx.fetch(new Sco(scoId));

            if (row.getId(Sco.FOLDER_ID).getDatabaseId() != dstFolderId.getDatabaseId()) {
                ScoDAL.getScoByNameAndFolder(ctx, row.getString(Sco.NAME), dstFolderId);
                
                throw new StatusException.Invalid.Duplicate(Sco.NAME, 0);
            }
        } catch (StatusException.NoData no) {
        }
    }


    /**
     * Determines whether the seminar license is expired.
     * 
     * @param ctx - Context
     * @param scoId - license id
     * @return boolean
     * @throws Exception
     */
    private static boolean isLicenseExpired(Context ctx, Id scoId) throws Exception {
        boolean expired = false;
        try {
            QuotaManager.getSeminarQuota(ctx, scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch (Exception e) {
            expired = true;
        }
        return expired;
    }

    /**
     * Disable a list of Seminar sessions.
     * 
     * Note that Sco.DISABLED is set to be TRUE for each session.
     * Sessions are not really deleted.
     * 
     * @param ctx - Context
     * @param conflictingSessions - list of sco (session) rows.
     * @throws Exception
     */
    private static void deleteSessions(Context ctx, List<Row> conflictingSessions) throws Exception {
        Iterator<Row>CSIter = conflictingSessions.iterator();

        while (CSIter.hasNext()) {
            Sco csSco = new Sco(CSIter.next());
            csSco.set(Sco.DISABLED, true);
            ctx.update(csSco);
        }
    }

    /**
     * Move sessions from source license to target license.
     * Assume that the session lists are conflict free.
     * 
     * @param ctx - Context.
     * @param scoList - list of sessions.
     * @param dstLicense - target license id.
     * @param dstFolderId - target folder id.
     * @throws Exception
     */
    private static void moveSeminars(Context ctx, List<Id> scoList, Id dstLicense, Id dstFolderId) throws Exception {
        ctx.getDBStatsCollector().setAllowUnlimitedUpdates(true);
        
        Iterator<Id> iter = scoList.iterator();

        try {
            while (iter.hasNext()) {
                Sco sco = new Sco(iter.next());
                sco.set(Sco.FOLDER_ID, dstFolderId);
                ctx.update(sco);
    
                Acl acl = new Acl(sco.getId(Sco.ID));
                acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
                ctx.update(acl);
                updateExpectedSessionsLoad(ctx, scoList, dstLicense);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.getDBStatsCollector().setAllowUnlimitedUpdates(false);
        }
    }

    /**
     * Update expected session load field for a list of seminar sessions.
     * 
     * @param ctx - Context.
     * @param scoList - List of sessions.
     * @param dstLicense - target license id.
     * @throws Exception
     */
    private static void updateExpectedSessionsLoad(Context ctx, List<Id> scoList, Id dstLicense) throws Exception {
       Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);
       
       // get expected seminar session load
       Row seminarQuotaRow = QuotaManager.getSeminarQuota(ctx, dstLicense, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
       
       long expSeminarLoad = seminarQuotaRow.getLong(AclQuota.LIMIT);
       
       Iterator<Row> iter = rows.iterator();
       
       while (iter.hasNext()) {
            Row row = iter.next();
            
            AclField aclField = new AclField();
            aclField.set(AclField.ID, row.getId(Sco.ID));
            aclField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
            aclField.set(AclField.VALUE, expSeminarLoad);
            ctx.update(aclField);
        }
    }

    /**
     * Check for conflicts for seminar sessions.
     * 
     * @param ctx - Context
     * @param srcLicenses - list of source seminar ids.
     * @param dstLicenseId - target seminar license.
     * @return a list of conflict seminar sessions.
     * @throws Exception
     */
    public static LinkedList<Row> checkForSessionConflicts(Context ctx, List<Id> srcLicenses, Id dstLicenseId) throws Exception {
        // get all seminar sessions in source licenses.
        Rows srcRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, srcLicenses, true);
        
        
        // throw an exception if there is a session that starts soon in src license.
        if (isLargeSeminar(ctx, dstLicenseId).getFirst()) {
            checkLargeSeminarScheduleBuffer(srcRows);
        } 
        
        // find all seminar sessions in target license.
        List<Id> dstLicenses = new ArrayList<Id>();
        Rows rowsOfDstSeminars = ScoDAL.getSeminars(ctx, dstLicenseId, new Filter(new ActionRequest(new java.util.HashMap(),
                                    ctx)));
       
        
        Iterator<Row> iter = rowsOfDstSeminars.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            dstLicenses.add(row.getId(Sco.ID));
        }
        
        Rows tgtRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, dstLicenses, true);

        LinkedList<Row> conflictingSessionList = new LinkedList<Row>();
        
        long scheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000;
        Iterator<Row> srcIter = srcRows.iterator();
        
        // tgt rows is ordered based on its begin data.
        // no order for src rows.
        // algorithm: go through every session in src license, loop through each session in target license
        // if there is any overlap, append to conflict list.
        //
        while (srcIter.hasNext()) {
            Row srcRow = srcIter.next();
            
            boolean foundConflict = false;
            long srcBegin = srcRow.getDate(Sco.DATE_BEGIN).getTime() - scheduleBuffer;
            long srcEnd = srcRow.getDate(Sco.DATE_END).getTime() + scheduleBuffer;
            
            Iterator<Row> tgtIter = tgtRows.iterator();
            while (tgtIter.hasNext()) {
                Row tgtRow = tgtIter.next();
                long tgtBegin = tgtRow.getDate(Sco.DATE_BEGIN).getTime();
                long tgtEnd = tgtRow.getDate(Sco.DATE_END).getTime();
                if (srcEnd > tgtBegin && tgtEnd > srcBegin) {
                    foundConflict = true;
                    break;
                } else if (tgtBegin > srcEnd) {
                    break;
                }
            }
            
            if (foundConflict) {
                conflictingSessionList.add(srcRow);
            }
        }
        
        return conflictingSessionList;
    }
    
    /**
     * Check any session starts within a large schedule buffer from now.
     * 
     * @param srcRows - source rows
     * @throws Exception
     */
    private static void checkLargeSeminarScheduleBuffer(Rows srcRows) throws Exception {
        Iterator<Row> iter = srcRows.iterator();
        long largeSeminarBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
        long scheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000;
        while (iter.hasNext()) {
            Row row = iter.next();
            long begindatems = row.getDate(Sco.DATE_BEGIN).getTime() - scheduleBuffer;
			Date startdate = new Date(begindatems);
            
            if (ConfigProperty.licenseQuotaBasedSessionType) {
                long now = System.currentTimeMillis();
                if (startdate.getTime() < (now + largeSeminarBuffer)) {
                    String bufferInMinutes = Long.toString(largeSeminarBuffer / 60000);
                    throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
                }
        	}
        }
        
    }
    
    private static boolean hasWebinarAccessPermission(Context ctx, Id scoId) {
        boolean isAdminOrTeacher = false;

        try {
            ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
            isAdminOrTeacher = true;
        } catch (Exception e1) {
            //do nothing
        }

        try {
            if (!isAdminOrTeacher && ctx.isLimitedAdmin()) {
                ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx
                            .getUser());
                isAdminOrTeacher = true;
            }
        } catch (Exception e2) {
            //do nothing
        }

        try {
            if (!isAdminOrTeacher) {
                isAdminOrTeacher = MeetingManager.isMeetingHost(ctx, scoId, ctx.getUser());
            }
        } catch (Exception e3) {
            //do nothing
        }

        return isAdminOrTeacher;
    }
    
    private static class CheckActiveSessions extends ActionHandler {
        public String getName() {
            return "check-active-sessions";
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
            Iterator<Row> rowsIterator = req.getRows().iterator();
            
            while (rowsIterator.hasNext()) {
                Row scoIdRow = rowsIterator.next();
            	Id scoId = scoIdRow.getId("list-sco-id");
            	
                Row sco = ctx.fetch(new Sco(scoId));
                isActiveSession(ctx, sco);
            }
        }        
    }

    private static class ScoOwnerUpdate extends ActionHandler {
        public String getName() {
            return "sco-owner-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id newOwner = req.getId(Principal.ID);
            PrincipalDAL.verifyUserExists(ctx, newOwner);
            
            // check for permission to update the owner of a sco - must be an admin or limited admin in order to update the owner
            if (!ctx.isAdmin() && !ctx.isLimitedAdmin()) {
                throw new IllegalAccessException("Not enough permissions - must be admin or limited admin!");
            }
            
            Row scoRow = null;
            Rows meetingRows = null;
            Rows curriculumContentRows = null;
            List<Row> listOfScosForUpdate = new ArrayList<Row>();
           
            Iterator<Row> i = req.getRows().iterator();
            
            // this will iterate and collect all the sti-ids, sco-ids and meeting-ids that should update their owner table with the new owner info
           while (i.hasNext()) {
                scoRow = ctx.fetch(new Sco(i.next()));
                
                // check for the meeting - collect all the meeting info rows of the sco
                if (Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE))) {
                    
                    meetingRows = MeetingDAL.getAllMeetingInfoBySco(ctx, scoRow.getLong(Sco.ID));
                    
                    listOfScosForUpdate.addAll(meetingRows.toList());
                    
                // check for curriculum type - if so, set the right stis with the new owner
                } else if (Sco.TYPE_CURRICULUM.equals(scoRow.getString(Sco.TYPE))) {
                    
                    curriculumContentRows = TrainingDAL.getCurriculumContents(ctx, scoRow.getId("sco-id"));
                    
                    listOfScosForUpdate.addAll(curriculumContentRows.toList());
                    
                //check if the selected resource is a virtual classroom
                }  else if (ScoLicenseTypeManager.isVirtualClassroom(scoRow, null)) {
                    
                    Row virtualClassroomRow = null;
                    
                    virtualClassroomRow = TrainingDAL.fetchVirtualClassroomBySco(ctx, scoRow.getId("sco-id"));
                    listOfScosForUpdate.add(virtualClassroomRow);
                    
                //check the folders - we should process all the content from the folder and its subfolders
                } else if (Sco.TYPE_FOLDER.equals(scoRow.getString(Sco.TYPE))) {
                    
                    // fetch all the content from sub folders
                    Rows scoRows = ScoDAL.getExpandedContents(ctx, scoRow.getId(Sco.ID), new Filter(req), null, false);
                    
                    listOfScosForUpdate.addAll(scoRows.toList());
                }  else if (Sco.TYPE_CONTENT.equals(scoRow.getString(Sco.TYPE)) || Sco.ICON_COURSE.equals(scoRow.getString(Sco.ICON))) {
                    Row contentRecordingRow = ScoDAL.getScoInfo(ctx, scoRow.getId(Sco.ID));
                    listOfScosForUpdate.add(contentRecordingRow);

                }
            }
            
            Row aclRow = null;
            Acl aclRowToUpdate = null;

            try {
                logger.info("Starting transaction");
            //create a collection of all the ACL rows to be updated
            Rows aclsToUpdate = Rows.getRows(listOfScosForUpdate);           
            
                ctx.beginTrans();
                //iterate the list of rows generated above
                i = aclsToUpdate.iterator();
                
                while (i.hasNext()) {
                    aclRow = i.next();
                    // generate new ACL objects for each of the sco-ids / sti-ids etc. to be updated
                    aclRowToUpdate = new Acl(aclRow.getId(Sco.ID));
                    aclRowToUpdate.set(Acl.PARENT_ID, aclRow.getId(Sco.FOLDER_ID));
                    aclRowToUpdate.set(Acl.OWNER_PRINCIPAL_ID, newOwner);

                    //update the newOwner value for the current objecct
                    ctx.update(aclRowToUpdate);
                }
                ctx.commitTrans();
                logger.info("Transaction finished. Owner for selected SCOs changed to: " + newOwner.getDatabaseId());
            } catch(Exception ex) {
                //rollback the changes for newOwner change
                ctx.failTrans();
                logger.error("Transaction failed. Couldn't update owner for SCO with ID: "+ aclRowToUpdate.getString("acl-id") + "!", ex);
            }
        }
    }


	private static class PatchSco extends ActionHandler {
		public String getName() {
			return "sco-patch";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Sco scoId = new Sco(req.getId(Sco.ID));
			
			ctx.checkPermissions(Context.Perm.MODIFY, scoId); // permission check for patching content

			Row sco = null;

			try {
				sco = ctx.fetch(scoId);
			}
			catch (Exception e) {
				throw e;
			}
			boolean isPPT = sco.getString("icon").equals(Sco.ICON_PRODUCER)
					|| sco.getString("icon").equals(Sco.ICON_PRODUCER_HYBRID)
					|| sco.getString("icon").equals(Sco.ICON_PRESENTATION_HYBRID);
			if (!isPPT) {
				throw new StatusException.NotSupported();
			}
			
			SwfFileParser.SWFFileInfo swfFileInfo = null;
			
			swfFileInfo = MeetingShell.processSwfFile(ctx, sco);
			if (!swfFileInfo.isAs3()) {
				throw new StatusException.NotSupported();
			}
			
			Row assetRow = ScoDAL.getAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
			
			boolean patched = false;
			
			try {
				patched = MeetingShell.patchContentViewer(ctx, assetRow);
			}
			catch (Exception e) {
				throw new StatusException.InternalError(null);
			}
			
			if (!patched) {
				Row r = Row.emptyRow();
				r.set("patched", patched);
				resp.add("patch-status", r);
			}
		}	
	}

	private static class CheckSourceFile extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "check-source-file";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id scoID = req.getId(Sco.ID);
			Row sco = ctx.fetch(Sco.class, Long.valueOf(scoID.getDatabaseId()));
			Boolean fileExist = false;
			Element csf = new Element("check-source-file");
			
			// follow course links back to their source content
			while ( (sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_COURSE)) && (!sco.getString(Sco.ID).equals(sco.getString(Sco.SOURCE_ID)) && (!sco.contains(Sco.SOURCE_ID) || !sco.isNull(Sco.SOURCE_ID))) )
			{
				Long sourceScoID = sco.getId(Sco.SOURCE_ID).getDatabaseId();
				sco = ctx.fetch(Sco.class, sourceScoID);
			} 
			
			scoID = sco.getId(Sco.ID);
			csf.setAttribute("content-sco-id", sco.getString(Sco.ID));
			csf.setAttribute("type", sco.getString(Sco.ICON));

			
			if (sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PDF2SWF)) {
				try {
					Map assetMap = DataManager.getScoAssets(ctx, scoID);
					boolean isSourcePresent = assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null);
					
					fileExist = isSourcePresent;	
				}
				catch (Exception e) {
				}
			}
			
			else if ( sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER) || 
					  sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HYBRID) ||
					  sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_PRODUCER_HTML) ) {
				
				try {
					Map assetMap = DataManager.getScoAssets(ctx, scoID);
					boolean isSourcePresent = assetMap.containsKey(ScoAsset.TYPE_SOURCE) && (assetMap.get(ScoAsset.TYPE_SOURCE) != null);
					
					fileExist = isSourcePresent;	
					
					// Check whether the content version of the output is supported
					Row assetRow = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
					File outputDir = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH));
					if(!outputDir.exists()){
						logger.error("check source installing outputDir=" + outputDir);
						ActionRequest installReq = new ActionRequest(new java.util.HashMap(), ctx);
						installReq.set("asset-id", assetRow.getId(Asset.ID));
						ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
					}
					
					ContentPatcher cp = new ContentPatcher(outputDir);
					csf.setAttribute("isSupported", String.valueOf(cp.isSupportedVersion()));
				}
				catch (Exception e) {
				}
			}
			
			else if( sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE) ||
					 sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HTML5) || 
					 sco.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_CAPTIVATE_HYBRID) ){
				try {
					// Get Asset Rows
					Map assetMap = ScoDAL.getAssetEntries(ctx, sco.getId(Sco.ID), "output");
					String key = null;
					
					// give priority to flash, then html, and then others.
					if (assetMap.containsKey("application/x-shockwave-flash")) {
						key = "application/x-shockwave-flash";
					} else if (assetMap.containsKey("text/html")) {
						key = "text/html";
					} else {
						key = "default.entry";
					}
					
					// Get asset row
					Row entry = (Row)assetMap.get(key);
				
					
					// is parameters in entry is null
					if (entry.getString(AssetEntry.PARAMETERS) == null) {
						csf.setAttribute("isCaptivateSupported", "false");
					} else {
						csf.setAttribute("isCaptivateSupported", "true");
					}
				
				} catch  (Exception e) {
					
				}

			}
			
			resp.add(csf.setAttribute("file-exist", fileExist.toString()));
		}
	}
	
	private static class GetLinkContents extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "sco-link-contents";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
			ScoLinkContents.addLinks(ctx, req, resp);
		}
		
		
	}

    // ---------------------------------------------------------------------

    private static class BulkModifyMeetingsAccessLevel extends ActionHandler {
        static final String SOURCE_ACCESS_LEVEL = "source-access-level";
        static final String TARGET_ACCESS_LEVEL = "target-access-level";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "bulk-modify-meetings-access-level";
        }

        public int getUpdate() {
            return 2;
        }

        static final String ANYONE = "anyone";
        static final String ACCOUNT_MEMBERS_ONLY = "account-members-only";
        static final String ACCEPTED_GUESTS = "accepted-guests";
        static final String ACCOUNT_MEMBERS_AND_ACCEPTED_GUESTS = "account-members-and-accepted-guests";
        static final String REGISTERED_USERS = "registered-users";

        /**
         * Both source and target must be in this list. contains(null) is false, so a null level is
         * rejected too.
         */
        static final List<String> ACCESS_LEVELS = Arrays.asList(ANYONE, ACCOUNT_MEMBERS_ONLY, ACCEPTED_GUESTS, ACCOUNT_MEMBERS_AND_ACCEPTED_GUESTS, REGISTERED_USERS);

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The permission check runs before any argument is read.
            ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
            String sourceAccessLevel = req.getString(SOURCE_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(sourceAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", SOURCE_ACCESS_LEVEL));
            }
            String targetAccessLevel = req.getString(TARGET_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(targetAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", TARGET_ACCESS_LEVEL));
            }

            // A bulk change needs two different levels; equal levels are rejected before anything
            // is touched.
            if (sourceAccessLevel.equals(targetAccessLevel)) {
                throw new IllegalArgumentException("Invalid argument: Source and target access levels cannot be equal");
            }

            Row response = ScoDAL.bulkModifyMeetingsAccessLevel(ctx, sourceAccessLevel, targetAccessLevel);
            long numOfProcessedMeetings = response.getLong("meeting-count");

            // The count reported by the DAL goes into the account history entry, which is written
            // after the bulk update.
            String accountHistoryChangeList = String.format("Bulk modified %d meetings access level: %s=>%s", numOfProcessedMeetings, sourceAccessLevel, targetAccessLevel);
            AccountDAL.createAccountHistoryEntry(ctx, ctx.getAccount(), accountHistoryChangeList);

            resp.add(getName(), response);
        }
    }

    // ---------------------------------------------------------------------

    static private class BulkModifyRecordingsAccessLevel extends ActionHandler {
        static final String SOURCE_ACCESS_LEVEL = "source-access-level";
        static final String TARGET_ACCESS_LEVEL = "target-access-level";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "bulk-modify-recordings-access-level";
        }

        public int getUpdate() {
            return 2;
        }

        static final String PUBLIC = "public";
        static final String ACCOUNT_MEMBERS_ONLY = "account-members-only";
        static final String PRIVATE = "private";
        static final String PASSWORD = "password";
        /**
         * PASSWORD is a request parameter, not an access level, so it is not in this list.
         */
        static final List<String> ACCESS_LEVELS = Arrays.asList(PUBLIC, ACCOUNT_MEMBERS_ONLY, PRIVATE);

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
            String sourceAccessLevel = req.getString(SOURCE_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(sourceAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", SOURCE_ACCESS_LEVEL));
            }
            String targetAccessLevel = req.getString(TARGET_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(targetAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", TARGET_ACCESS_LEVEL));
            }

            if (sourceAccessLevel.equals(targetAccessLevel)) {
                throw new IllegalArgumentException("Invalid argument: Source and target access levels cannot be equal");
            }

            // validate login passcode
            String password = req.contains(PASSWORD) ? req.getString(PASSWORD) : null;
            String initVector = null;

            if (password != null) {
                // The passcode is checked before encryption, so a bad one fails before any
                // recording is changed.
                if (!AclManager.validatePasscode(password)) {
                    throw new StatusException.Invalid.Range(FieldName.AF_MEETING_PASSCODE, 0, 4, 12);
                }

                // Each call gets a fresh init vector. It is passed to the DAL next to the
                // ciphertext, because the same vector is needed to decrypt it.
                initVector = CryptoUtil.getRandomInitVector();
                password = CryptoUtil.encryptAESString(password, initVector);
            }

            Row response = ScoDAL.bulkModifyRecordingsAccessLevel(ctx, sourceAccessLevel, targetAccessLevel, password, initVector);
            long numOfProcessedRecordings = response.getLong("recording-count");

            String accountHistoryChangeList = String.format("Bulk modified %d recordings access level: %s=>%s", numOfProcessedRecordings, sourceAccessLevel, targetAccessLevel);
            // By this point password holds the stored form ("#V1#" plus the ciphertext), not the
            // passcode as sent. Nothing is appended when no passcode was given.
            if (StringUtils.isNotEmpty(password)) {
                accountHistoryChangeList = accountHistoryChangeList + "(" + password + ")";
            }
            AccountDAL.createAccountHistoryEntry(ctx, ctx.getAccount(), accountHistoryChangeList);

            resp.add(getName(), response);

        }
    }

    // ---------------------------------------------------------------------

    static private class ContentCacheProxyMeetingToken extends ActionHandler {

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return null;
        }

        public String getName() {
            return "content-cache-proxy-meeting-token";
        }

        public int getUpdate() {
            return 1;
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            String m_token = ContentCacheProxy.createMeetingTokenForSharedContent(ctx, req, resp);
            // return the token
            if (m_token != null) {
                Row result = Row.emptyRow();
                result.set("m_token", m_token);
                resp.add("content-cache-proxy", result);
            }
        }
    }

    // -------------------------------------------------------------------------

    static private class ManageMarketoWebLinks extends ActionHandler {
        static final String COMMAND = "command";
        static final String COMMAND_ADD = "add";
        static final String COMMAND_DELETE_CLICK = "delete-click";
        static final String COMMAND_DELETE_LINK = "delete-link";
        static final String COMMAND_FETCH = "fetch";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "manage-marketo-weblinks";
        }

        public int getUpdate() {
            return 2;
        }

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Only these parameters are required up front. The user id is checked later, by the
            // commands that need it.
            if (!req.contains(COMMAND))
                throw new StatusException.Invalid.Missing(COMMAND, 0);
            if (!req.contains(WebLink.SCO_ID))
                throw new StatusException.Invalid.Missing(WebLink.SCO_ID, 4);
            if (!req.contains(WebLink.WEBLINK_URL))
                throw new StatusException.Invalid.Missing(WebLink.WEBLINK_URL, 0);

            Id scoId = req.getId(WebLink.SCO_ID);
            // The permission check on the sco comes before the sco is read or any click is
            // changed.
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            String command = req.getString(COMMAND);
            String webLinkUrl = req.getString(WebLink.WEBLINK_URL);
            // Keeps at most the first 1024 characters, e.g. a 1500-character URL is cut to 1024
            // and a 40-character one is left as is. Math.min keeps substring in range for short
            // URLs.
            webLinkUrl = webLinkUrl.substring(0, Math.min(webLinkUrl.length(), 1024));
            Id userId = null;
            // A user id that is present but has a null value counts as absent.
            if (req.contains(WebLink.USER_ID) && req.getString(WebLink.USER_ID) != null) {
                userId = req.getId(WebLink.USER_ID);
            }

            Row scoInfo = ctx.fetch(new Sco(scoId));
            // A meeting request with no user id is treated as a guest click. It is saved as a pod
            // interaction and the method returns before the command is looked at, so even an
            // unknown command succeeds on this path. If saving fails, the error is only logged and
            // control falls through to the switch, where add, fetch and delete-click then fail for
            // lack of a user id.
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && userId == null) {
                String ticket = req.getString("ticket");

                try {
                    Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, ticket);

                    // These values are written into the incoming request itself, which is then
                    // handed to save-pod-interaction. Its output goes to a throwaway response, so
                    // nothing from it reaches the caller.
                    req.set("podType", "weblinks");
                    req.set(PodInteractionDetail.ASSET_ID, transcriptInfo.getId(Asset.ID));
                    req.set("sessionId", transcriptInfo.getId(Transcript.SESSION_ID));

                    req.set(PodInteractionDetail.ID, req.getId("podId"));

                    req.set(WebLink.WEBLINK_URL, webLinkUrl);

                    req.set("GuestUserClick", true);
                    ctx.dispatch("save-pod-interaction", req, new ActionResponse());
                    return;
                } catch (Exception ex) {
                    logger.info("Error saving weblink click for guest user : ");
                }
            }

            switch (command) {
                case COMMAND_ADD:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink newClick = new WebLink(scoId, webLinkUrl, userId);
                    ctx.insert(newClick);
                    break;
                case COMMAND_FETCH:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink link = new WebLink(scoId, webLinkUrl, userId);
                    Row aLink = ctx.fetch(link);
                    resp.add(getName(), aLink);
                    break;
                case COMMAND_DELETE_CLICK:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink delClick = new WebLink(scoId, webLinkUrl, userId);
                    int deletedClicksCount = ctx.deleteRows(delClick);
                    Row dcRow = Row.emptyRow();
                    dcRow.set("count", deletedClicksCount);
                    resp.add("deleted-clicks", dcRow);
                    break;
                case COMMAND_DELETE_LINK:
                    // Built without a user id, so delete-link is the only command that does not
                    // need one.
                    WebLink delLink = new WebLink(scoId, webLinkUrl);
                    int deletedLinksCount = ctx.deleteRows(delLink);
                    Row dlRow = Row.emptyRow();
                    dlRow.set("count", deletedLinksCount);
                    resp.add("deleted-links", dlRow);
                    break;
                default:
                    // Unknown commands are rejected here, after the required parameters and the
                    // sco permission have been checked.
                    throw new StatusException.Invalid.IllegalOperation(command, 0);
            }
        }
    }

    // -------------------------------------------------------------------------

    public static void createTemplateContentForAccount(Context ctx) {
        // The account check picks which set of templates is built. The last template is built for
        // every account. Each template's errors are caught inside createEachTemplateContent, so
        // one failure does not stop the rest.
        try {
            if (AccountManager.isMarketoAccount(ctx, ctx.getAccount())) {
                createEachTemplateContent(ctx, "-8878");
                createEachTemplateContent(ctx, "-8876");
                createEachTemplateContent(ctx, "-8877");
                createEachTemplateContent(ctx, "-8875");
            } else {
                createEachTemplateContent(ctx, "-8888");
                createEachTemplateContent(ctx, "-8887");
                createEachTemplateContent(ctx, "-8886");
                createEachTemplateContent(ctx, "-8889");
                createEachTemplateContent(ctx, "-8890");
                createEachTemplateContent(ctx, "-8891");
                createEachTemplateContent(ctx, "-8892");
            }
            createEachTemplateContent(ctx, "-8893");
        } catch (Exception e) {
            logger.info("PrincipalManager : unable to create template content : " + e.getMessage());
        }
    }

    private static void createEachTemplateContent(Context ctx, String templateScoId) {
        try {
            // When contentPath ends in a separator, "/data/content/" with "-8878" gives
            // "/data/content/1/-8878" on Unix.
            String contentPath = ConfigProperty.contentPath + "1" + File.separator + templateScoId;
            final Id scId = new Id() {
                private final long value = Long.parseLong(templateScoId);

                public long getDatabaseId() {
                    return value;
                }
            };
            // Finds this account's copy of the template sco. Its id becomes the parent for every
            // file uploaded from the template's folder.
            Row sco = ScoDAL.getScoByScourceSco(ctx, scId, ctx.getAccount());
            String accountTemplateScoId = sco.getString(Sco.ID);

            uploadTemplateContent(ctx, accountTemplateScoId, contentPath);
        } catch (Exception e) {
            logger.info("PrincipalManager : unable to create content for template: " + templateScoId + " Exception : " + e.getMessage());
        }
    }

    public static void uploadTemplateContent(Context ctx, String parentScoId, String contentPath)
            throws Exception {

        File allFilePath = new File(contentPath);
        File[] listOfFiles = allFilePath.listFiles();
        for (File file : listOfFiles) {
            // Only regular files are used; subdirectories are skipped.
            if (file.isFile()) {
                try {
                    String fileName = file.getName();
                    // The file name without its last extension is the source sco id, e.g.
                    // "12345.zip" gives "12345". A name that does not parse as a long fails for
                    // that file only, and the loop goes on.
                    String contentSco = fileName.substring(0, fileName.lastIndexOf("."));
                    logger.info("ScoManager : creating content for sourceSco : " + contentSco);
                    final Id scId = new Id() {
                        private final long value = Long.parseLong(contentSco);
                        public long getDatabaseId() {
                            return value;
                        }
                    };
                    try {
                        // The lookup is used as an existence test. Only NoData leads to creation,
                        // so files whose content already exists for this account are skipped, and
                        // running again does not duplicate them. Any other lookup error goes to
                        // the per-file catch.
                        ScoDAL.getScoByScourceSco(ctx, scId, ctx.getAccount());
                    } catch (StatusException.NoData e) {
                        createTemplateContent(ctx, ctx.getAccount(), fileName, contentSco, parentScoId,
                                contentPath);
                    }
                } catch (Exception e) {
                    logger.info("ScoManager: Unable to create  content : " + file.getName() + " due to exception : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Creates one content sco from a template file in three dispatches, which must run in this
     * order. acl-create yields the new id. sco-update creates the sco under that id. sco-upload
     * attaches the file to the sco id returned by sco-update.
     */
    public static void createTemplateContent(Context ctx, Id accountId, String fileName, String fileSco,
                                             String parentScoId, String contentPath) throws Exception {

        // For example, fileSco "12345" gives the url "/content12345/".
        String url = "/content" + fileSco + "/";
        String filePath = contentPath + File.separator + fileName;
        Row aclReqRow = Row.emptyRow();
        aclReqRow.set("parent-acl-id", parentScoId);
        aclReqRow.set(Account.ID, accountId);

        ActionRequest aclCreateRequest = new ActionRequest(aclReqRow, ctx);
        ActionResponse aclCreateResponse = new ActionResponse();
        ctx.dispatch("acl-create", aclCreateRequest, aclCreateResponse);

        // get sco Id and Put in the req row
        Id scId = ((Row) aclCreateResponse.getResponse("acl")).getId(Acl.ID);
        ActionRequest defaultTemplateContentReq = new ActionRequest(new HashMap(),
                ctx);
        defaultTemplateContentReq.set(Sco.NAME, fileName);
        defaultTemplateContentReq.set(Sco.TYPE, Sco.TYPE_CONTENT);
        defaultTemplateContentReq.set(Sco.ID, scId);
        defaultTemplateContentReq.set(Sco.SOURCE_ID, fileSco);
        defaultTemplateContentReq.set(Sco.URL, url);

        ActionResponse defaultTemplateContentResp = new ActionResponse();
        ctx.dispatch("sco-update", defaultTemplateContentReq,
                defaultTemplateContentResp);
        // A status other than ok throws. An ok response with no "sco" entry returns quietly, with
        // no upload.
        if (defaultTemplateContentResp.getStatus().getCode()
                .equalsIgnoreCase("ok")) {
            Map resultMap = defaultTemplateContentResp.getResultMap();
            if (resultMap.containsKey("sco")) {
                Map scoMap = (HashMap) resultMap.get("sco");
                String scoId = scoMap.get("sco-id").toString();
                logger.info("Sco created : sco id : " + scoId);
                Row reqRow = Row.emptyRow();
                reqRow.set(Sco.ID, scoId);
                reqRow.set("optional", true);
                reqRow.set("file", fileName);
                reqRow.set("tempfile", filePath);
                reqRow.set("target-file", fileName);
                reqRow.set("build", true);
                reqRow.set("is-template-content", true);
                ActionRequest scoUploadRequest = new ActionRequest(reqRow, ctx);
                ActionResponse scoUploadResponse = new ActionResponse();
                ctx.dispatch("sco-upload", scoUploadRequest, scoUploadResponse);
            } else {
                return;
            }
        } else {
            logger.info("ConsoleManager: Unable to create  content "
                    + fileName);
            throw new Exception("ConsoleManager: Unable to create content "
                    + fileName);
        }
    }

    public static boolean isVeryLargeSeminarRoom(Context ctx, Row row) {
        try {
            // Returns false when the feature is switched off or the room is not a seminar. It also
            // returns false on any error, which is logged.
            if (!ConfigProperty.enableVeryLargeSeminar || !ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID))) {
                return false;
            }

            Row limitQuota = ACLDAL.getSeminarQuota(ctx, row.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            // The limit counts as very large once it reaches the configured quota, e.g. with a
            // quota of 1000 a limit of 1000 gives true and 999 gives false.
            if (limitQuota.getLong(AclQuota.LIMIT) < ConfigProperty.veryLargeSeminarQuota) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ee) {
            logger.error("exception settings very-large-seminar ", ee);
            return false;
        }
    }


    /**
     * Returns the account's sco at the fixed URL. It is created only when the lookup finds no
     * data.
     */
    public static Id getOrCreateSimulatedLiveTemplateForAccount(Context ctx) throws Exception {
        try {
            Row simulatedLiveTemplate = ScoDAL.getScoByAccountAndURL(ctx, Long.toString(ctx.getAccount().getDatabaseId()),
                    "/simulatedLiveDefaultTemplate/");
            return simulatedLiveTemplate.getId(Sco.ID);
        } catch (StatusException.NoData e) {
            // create it here
            Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(),
                    Tree.TYPE_SHARED_TEMPLATES);
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, sharedTemplates.getId(Sco.ID));
            // The acl is saved first so that its generated id can serve as the new sco's id.
            ctx.update(acl);
            Sco sco = new Sco(acl.getId(Acl.ID));
            sco.set(Sco.NAME, "{simulated-live-default-template}");
            sco.set(Sco.TYPE, Sco.TYPE_MEETING);
            sco.set(Sco.FOLDER_ID, sharedTemplates.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, ctx.getAccount());
            // Uses the same source template id that createTemplateContentForAccount builds for
            // every account. Acl fields are copied from it below.
            sco.set(Sco.SOURCE_ID, "-8893");
            sco.set(Sco.ICON, Sco.ICON_MEETING);
            sco.set(Sco.URL, "/simulatedLiveDefaultTemplate/");
            sco.set(Sco.VERSION, 0L);
            ctx.update(sco);
            if (!sco.isNull(Sco.SOURCE_ID))
                AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));

            return sco.getId(Sco.ID);
        }
    }

    /**
     * Off whenever the global setting is off. Otherwise the account field must be exactly "true".
     * If the field cannot be read, the global default for all accounts decides.
     */
    public static boolean isNcuiEnabled(Context ctx) {
        boolean isNcuiEnabled = ConfigProperty.enableNCUI;
        if (isNcuiEnabled) {
            try {
                Row row = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_NCUI);
                isNcuiEnabled = "true".equals(row.getString(AclField.VALUE));

            } catch (Exception e) {
                isNcuiEnabled = ConfigProperty.defaultNCUIOnAllAccounts;
            }
        }
        return isNcuiEnabled;
    }

}

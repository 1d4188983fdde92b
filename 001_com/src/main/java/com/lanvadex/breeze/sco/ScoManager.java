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

	private static class ScoShortcutsBySco extends ActionHandler {
		@Override
		public String getName() {
			return "sco-shortcuts-by-sco";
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
			Id scoId = req.getId(Sco.ID);

			ctx.checkPermissions(4L, scoId);

			resp.add("shortcuts-by-sco", "sco", ScoDAL.getShortcuts(ctx, scoId));
		}
	}

	private static class ScoAccountsByUrl extends ActionHandler {

		@Override
		public String getName() {
			return "sco-accounts-by-url";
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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			String url = "";
			if (req.contains("url")) {

				url = req.getString("url");
			} else {

				url = req.getString("path");
			}
			if (url.indexOf("?") != -1) {
				url = url.substring(0, url.indexOf("?"));
			}
			url = url + (url.endsWith("/") ? "" : "/");

			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
		}
	}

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
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");

			List<Row> list = new LinkedList<Row>();
			for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
				Sco sco = new Sco(ctx, i.next());

				ctx.checkPermissions(2L, sco);

				if (checkLinks) {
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

	public enum ScoPrincipalGroup {
		HOST, MINI_HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED, REGISTERED_PARTICIPANT;

		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}

		public static ScoPrincipalGroup valueOfCustom(String customName) {
			return valueOf(ScoPrincipalGroup.class, customName.toUpperCase());
		}
	}

	public enum SeminarFilter {
		SHARED_SEMINARS, NAMED_WEBINARS, NO_FILTER;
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

}

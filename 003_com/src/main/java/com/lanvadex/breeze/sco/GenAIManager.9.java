/*
 * Serves several GenAI actions through one dispatcher: recording AI topic flags, event and
 * recording references, blog generation quota, and chat classification by a remote service. Static
 * helpers send the blog generation mail, format event dates, look up quota values, and read,
 * write, list and delete objects in storage. Storage keys take the form zone/account/sco plus an
 * input-output suffix and a file name. The bucket and the key prefix depend on whether the path or
 * type is for recording chapters. Chapter objects go unprefixed to a separate bucket when local
 * chapter content is on and that bucket is set. Everything else goes to the blog bucket under
 * "genAssets/".
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountPrefDAL;
import com.adobe.connect.dal.EventDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.StorageVolumes;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import com.lanvadex.breeze.util.HttpClientUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

// Nested action handlers and helpers for GenAI-driven blog generation, recording references,
// quota lookups, and chat classification.
public class GenAIManager extends ActionDispatcher {


	private static final Logger logger = LogManager.getLogger(GenAIManager.class);

		

	/**
	 * Reports a row of topic flags for the caller's account. Each account-level flag is ANDed with
	 * internal enablement, so when that is off, the admin and quota lookups are short-circuited
	 * and those flags come back false. "beta-enabled" always carries the same value as "enabled".
	 */
	private static class AIRecordingTopicsFeature extends ActionHandler {

		@Override
		public String getName() {
			return "ai-recording-topics-info";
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
			Id accountId = ctx.getAccount();
			boolean internalEnabled = RecordingGenAIUtil.isAccountAITopicsInternallyEnabled(ctx, accountId);
			boolean accountEnabled = internalEnabled && RecordingGenAIUtil.isAccountAITopicsAdminEnabled(ctx, accountId);
			boolean quotaAvailable = internalEnabled && RecordingGenAIUtil.isAITopicsQuotaAvailable(ctx, accountId);
			// accountEnabled already includes internalEnabled, so this value matches
			// accountEnabled.
			boolean featureEnabled = internalEnabled && accountEnabled;
			
			
			// Stays false unless the request names a sco, because the per-recording setting needs
			// a sco id.
			boolean topicsEnabled = false;
			
			if (req.contains(Sco.ID)) {
				Id scoId = req.getId(Sco.ID);
				topicsEnabled = RecordingGenAIUtil.isRecordingGenerateAITopicsEnabled(ctx, scoId);
			}

			Row aiTopicsFlag = Row.emptyRow();
			aiTopicsFlag.set("enabled", internalEnabled);
			aiTopicsFlag.set("beta-enabled", internalEnabled);
			aiTopicsFlag.set("account-enabled", accountEnabled);
			aiTopicsFlag.set("feature-enabled", featureEnabled);
			aiTopicsFlag.set("topics-enabled", topicsEnabled);
			aiTopicsFlag.set("quota-available", quotaAvailable);
			resp.add("ai-recording-topics", aiTopicsFlag);
		}
	}	

	
	/**
	 * Used to fetch the GenAI references(events and recording) data
	 */
	private static class GenAIReferences extends ActionHandler {

		@Override
		public String getName() {
			return "genai-references";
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

			// gather more info from 'event-info'
			ActionResponse aResp = new ActionResponse();
			// A fresh request carrying only the sco id is dispatched to the "event-info" action.
			// That action's response row supplies the name, dates, domain and account used below,
			// so that row must be present.
			ActionRequest aReq = new ActionRequest(new HashMap<>(), ctx);
			aReq.set(Sco.ID, scoId);
			ctx.dispatch("event-info", aReq, aResp);

			Row eventInfo = (Row) aResp.getResponse("event-info");
			// The link is built from the event's own domain and account, then the sco id string
			// exactly as the request sent it.
			String eventUrl = eventInfo.getString("domain-name") + "/admin/event/sco/info/event-info?account-id="
					+ eventInfo.getString("account-id") + "&sco-id=" + req.getString(Sco.ID);

			Row eventDetails = Row.emptyRow();
			eventDetails.set("name", eventInfo.getString("name"));
			eventDetails.set("date-begin", eventInfo.getString("date-begin"));
			eventDetails.set("date-end", eventInfo.getString("date-end"));
			eventDetails.set("url", eventUrl);

			Object[] contents = getScoLinkContentsForEvent(ctx, scoId);

			// Only the left side, the recording content map, is read here.
			Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);

			Row recordingDetails = Row.emptyRow();
			String recordingSco;
			String title;
			String duration;
			String editedDuration;
			String viewUrl;
			String recordingViewUrl;
			String recordingUrl;			
			// With no recording, "recording-info" is still added, as an empty row, so callers
			// always get both keys.
			if (recordingAndTranscript.getLeft() != null) {
				Map<?,?> content = (Map<?, ?>) recordingAndTranscript.getLeft();
				recordingSco = (String) content.get("sco-id");
				title =  (String) content.get("title");
				duration = (String) content.get("duration");
				editedDuration = (String) content.get("recording-edited-duration");
				viewUrl = (String) content.get("view-url");
				 // The map's view-url is a path, so it is prefixed with the event domain to make
				 // it absolute.
				 recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;
				recordingUrl = eventInfo.getString("domain-name") + "/admin/meeting/sco/recordings/local/info?account-id="
						+ eventInfo.getString("account-id") + "&sco-id=" + recordingSco;
				recordingDetails.set("title", title);
				recordingDetails.set("duration", duration);
				recordingDetails.set("url", recordingUrl);
				recordingDetails.set("view-url", recordingViewUrl);
				// edited-duration is only sent when the recording map has one, so clients must
				// treat it as optional.
				if (editedDuration != null) {
					recordingDetails.set("edited-duration", editedDuration);
				}
			}

			resp.add("event-info", eventDetails);
			resp.add("recording-info", recordingDetails);
			

		}
	}
	
	
	/**
	 * Any failure while gathering fields or sending is logged and ends the method, and no mail
	 * goes out.
	 */
	private static void sendBlogGenEmail(Context ctx, Id eventScoId, Id principalId) {

		try {
			Sco s = new Sco(eventScoId);
			Row scoInfo = ctx.fetch(s);
			String noReplyAddress = Mail.getNoreplyEmailAddress();
			Row principalRow = ctx.fetch(Principal.class, principalId.getDatabaseId());
			// The account comes from the principal's own row, not from the context, so the base
			// URL uses that account's domain.
			Row accountObj = ctx.fetch(new Account(principalRow.getId(Principal.ACCOUNT_ID)));
			Account accountInfo = new Account(ctx, accountObj);
			String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);

			// Format dates.
			Row eventInfo = EventDAL.getEventCurrentStatus(ctx, eventScoId);

			// Begin and end come from the event's current status, not from the sco row fetched
			// above.
			String dateFormat = formatDates(eventInfo.getDate("date-begin"), eventInfo.getDate("date-end"));

			Map<String, String> details = new HashMap<>();
			details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.BLOG_GENERATION_MAIL);
			details.put(FieldName.AF_AD_RICH_TEXT_EMAIL, "true");
			details.put(FieldName.AF_AD_RICH_TEXT_ASSETS, ConfigProperty.webCommonPath + "images/EmailAssets/");
			// The recipient address is read from the principal's "email" ACL field, not from the
			// principal row.
			details.put(FieldName.AF_AD_EMAIL_TO, ACLDAL.getAclFieldValue(ctx, principalId, "email"));
			details.put(FieldName.AF_AD_USER_FULL_NAME, principalRow.getString(Principal.NAME));
			details.put(FieldName.AF_AD_USER_LOGIN, principalRow.getString(Principal.LOGIN));
			details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
			details.put(FieldName.AF_EMAIL_SCO_ID, String.valueOf(eventScoId.getDatabaseId()));
			details.put(FieldName.AF_AD_BASE_URL, baseUrl);
			details.put(FieldName.AF_RELATIVE_DATE, dateFormat);
			details.put(FieldName.AF_MEETING_NAME, scoInfo.getString(Sco.NAME));
			BatchManager.sendEMail(ctx, (Id) null, principalId, details, (Row) null, (String) null);
		} catch (Exception e) {
			logger.error("BlogGen: sco:{} principal:{}. Failed to send blog generation mail.", eventScoId,
					principalId, e);
		}
	}

	// Helper to format dates.
	private static String formatDates(Date startDate, Date endDate) {

		// Create a SimpleDateFormat object with the desired format
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
		// Lowercase is applied later, so the am/pm marker appears as "am" or "pm".
		SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma");
		SimpleDateFormat fullDateFormat = new SimpleDateFormat("d MMMM yyyy (h:mma)");

		// Comparing yyyyMMdd strings tests the calendar day in the JVM default time zone while
		// ignoring the time of day.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

		// Compare the calendar day (yyyyMMdd) of the two dates.
		boolean sameDay = dayFormat.format(startDate).equals(dayFormat.format(endDate));

		// Same-day case: for a 9:00am start and an 11:30am end, this returns "<d MMMM yyyy> ;
		// 9:00am - 11:30am (2h)".
		if (sameDay) {
			String formattedDate = dateFormat.format(startDate);

			String formattedStartTime = timeFormat.format(startDate).toLowerCase();

			String formattedEndTime = timeFormat.format(endDate).toLowerCase();

			// Calculate duration in whole hours.
			long durationInHours =  (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60);

			// Create the final formatted string using String.format.
			return String.format("%s ; %s - %s (%dh)", formattedDate, formattedStartTime, formattedEndTime,
					durationInHours);
		}

		// Format start and end dates.
		String formattedStart = fullDateFormat.format(startDate).toLowerCase();
		// In the multi-day case the whole string is lowercased, month names included, unlike the
		// same-day date.
		String formattedEnd = fullDateFormat.format(endDate).toLowerCase();
		return String.format("%s - %s", formattedStart, formattedEnd);
	}

	/**
	 * A configured blog bucket wins. When it is empty, the primary storage volume's name is used,
	 * but only if that volume is of S3 type. Any lookup failure is swallowed and falls through to
	 * the empty configured value.
	 */
	private static String getS3Bucket() {
		if (StringUtils.isEmpty(ConfigProperty.blogGenS3Bucket) ) {
			try {
				BackupManager backupMgr = BackupManagerFactory.getBackupManager();
				Row volDetails = backupMgr.getPrimaryVolumeDetails();
				if (volDetails != null) {
					boolean isS3Type = BackupManager.compareStorageVolumeEnumValue( volDetails.getString(StorageVolumes.VOL_TYPE),
							StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
					if (isS3Type) {
						return volDetails.getString(StorageVolumes.NAME);
					}
				}
			}
			catch(Exception e){
				
			}
		}
		return ConfigProperty.blogGenS3Bucket;
	}

	private static boolean useLocalContentForChapterGeneration() {
		return ConfigProperty.enableLocalCpsContentForChapterGeneration;
	}

	private static boolean isChapterStoragePath(String ioSuffix) {
		// Plain substring match, so "/RecordingChapters" anywhere in the suffix counts.
		return ioSuffix != null && ioSuffix.contains("/RecordingChapters");
	}

	private static String getStorageBucketForPath(String ioSuffix) {
		// The chapter bucket needs all three conditions; if any one fails, the general bucket is
		// used.
		if (useLocalContentForChapterGeneration() && isChapterStoragePath(ioSuffix) &&
				org.apache.commons.lang3.StringUtils.isNotEmpty(ConfigProperty.almTopicsS3Bucket)) {
			return ConfigProperty.almTopicsS3Bucket;
		}
		return getS3Bucket();
	}

	private static String getStorageBucketForType(String type) {
		// Same rule as the path-based lookup, keyed on the type "recording_chapter" instead of the
		// suffix.
		if (useLocalContentForChapterGeneration() && "recording_chapter".equals(type) &&
				org.apache.commons.lang3.StringUtils.isNotEmpty(ConfigProperty.almTopicsS3Bucket)) {
			return ConfigProperty.almTopicsS3Bucket;
		}
		return getS3Bucket();
	}

	private static String getStoragePrefixForPath(String ioSuffix) {
		// Chapter objects carry no key prefix; all others live under "genAssets/".
		if (isChapterStoragePath(ioSuffix)) {
			return "";
		}
		return "genAssets/";
	}

	private static String getStoragePrefixForType(String type) {
		if ("recording_chapter".equals(type)) {
			return "";
		}
		return "genAssets/";
	}

	private static String createS3Key(long accountId, long scoId, String ioSuffix, String fileName) {
		// The suffix must start with "/" to stay a separate segment. Zone z, account 7, sco 42,
		// suffix "/input" and file "a.txt" give "z/7/42/input/a.txt". An empty file name leaves a
		// trailing slash.
		return ConfigProperty.builderZone + "/" + accountId + "/" + scoId + ioSuffix + "/" + fileName;
	}

	/**
	 * Always uses the general bucket, never the chapter bucket. Each folder is deleted twice, once
	 * with the last flag false and once with it true. Any failure is only logged, so callers never
	 * see an exception despite the throws clause.
	 */
	private static void deleteS3Folder(long accountId, long scoId, boolean isBlog) throws Exception {

		try {
			String bucketName = getS3Bucket();

			// Delete input folder.
			if (isBlog) {
				// For a blog, both the input and the output folder are cleared; otherwise only the
				// mail folder is.
				String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/input";
				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);

				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);

				// Delete output folder.
				key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/output";
				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);

				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
			} else {
				String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/mail";
				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);

				ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
			}
		} catch (Exception e) {
			logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to delete from S3.", ConfigProperty.builderZone,
					accountId, scoId);
		}
	}

	private static void deleteS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix) {
		// Bucket selection follows the suffix, but the prefix is whatever the caller passes.
		String bucketName = getStorageBucketForPath(ioSuffix);
		String key = createS3Key(accountId, scoId, ioSuffix, fileName);
		ObjectStorageManager.deleteFile(bucketName, key, parentPrefix);
	}

	private static File readS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix) {

		String bucketName = getStorageBucketForPath(ioSuffix);
		String key = createS3Key(accountId, scoId, ioSuffix, fileName);
		// A random file name under the temp path keeps concurrent downloads from clashing.
		File file = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
		return ObjectStorageManager.retrieveFile(bucketName, key, file, parentPrefix);
	}

	private static void writeS3File(long accountId, long scoId, String ioSuffix, String blogFileName,
			String blogContent) throws Exception {

		File tempFile = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
		// The content is written as UTF-8 to a temp file first, because the upload takes a file,
		// not a string.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8));

		writer.write(blogContent);
		writer.close();

		String fileKey = createS3Key(accountId, scoId, ioSuffix, blogFileName);

		// Bucket and prefix both follow the suffix, so chapter content lands unprefixed in the
		// chapter bucket.
		ObjectStorageManager.putFileInS3(tempFile, getStorageBucketForPath(ioSuffix), fileKey, getStoragePrefixForPath(ioSuffix));
	}

	private static void writeS3Folder(long accountId, long scoId, String ioSuffix, File folderName,
			String parentPrefix) throws Exception {

		String bucketName = getS3Bucket();
		// An empty file name makes the key end with "/", giving a folder key. This always targets
		// the general bucket.
		String key = createS3Key(accountId, scoId, ioSuffix, "");

		ObjectStorageManager.saveFolder(folderName, bucketName, key, parentPrefix, false);
	}

	private static List<String> listS3Folder(long accountId, long scoId, String ioSuffix, String folderName,
			String parentPrefix) {

		String bucketName = getS3Bucket();
		String key = createS3Key(accountId, scoId, ioSuffix, folderName);
		// The listing prefix is parentPrefix followed directly by the key, so parentPrefix must
		// supply its own trailing slash.
		List<String> result = ObjectStorageManager.listFolders(bucketName, parentPrefix + key);
		
		// drop folder entries from the result
		result.removeIf(path -> path.endsWith("/") );
		return result;
	}

	private static class BlogGenQuotaInfo extends ActionHandler {

		@Override
		public String getName() {
			return "bloggen-quota-info";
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

			Id accountID = ctx.getAccount();

			// Permission 4 on the account is checked before any quota data is read, so a failure
			// here ends the action with nothing added.
			ctx.checkPermissions(4L, accountID);

			Row quotaInfo = null;

			long blogGenUsedQuotaValue = 0;
			// These defaults stand when no blog quota row exists: 0 used and the configured limit.
			long blogGenLimitQuotaValue = ConfigProperty.blogLevelQuota;

			quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA);

			if (quotaInfo != null) {
				blogGenUsedQuotaValue = quotaInfo.getLong(AclQuota.USED);
				blogGenLimitQuotaValue = quotaInfo.getLong(AclQuota.LIMIT);
			}

			// Unique host count.
			long uniqueHost = 0;

			// Any failure counting unique hosts is swallowed and leaves the count at 0.
			try {

				Row uniqueHostRow = AccountPrefDAL.getUniqueUserGenAiCount(ctx, FieldName.AF_BLOG_GENERATION_USER_USED);
				uniqueHost = uniqueHostRow.getLong("user-count");
			} catch (Exception e) {
			}

			Row aresp = Row.emptyRow();
			aresp.set("variantLimit", getVariantLimitQuotaValue(ctx));
			aresp.set("blogUsed", blogGenUsedQuotaValue);
			aresp.set("blogLimit", blogGenLimitQuotaValue);
			aresp.set("uniqueHost", uniqueHost);

			// variantUsed is only reported when a sco id is sent. That lookup can also create the
			// field, so this query may write.
			if (req.contains("sco-id")) {

				long variantUsed = getVariantUsedQuotaValue(ctx, req.getId("sco-id"));
				aresp.set("variantUsed", variantUsed);
			}
			resp.add(getName(), aresp);
		}
	}
	
	/**
	 * Returns the ACL quota limit when a variant quota row exists, otherwise the configured
	 * default.
	 */
	private static long getVariantLimitQuotaValue(Context ctx) throws Exception {

		Row quotaInfo = null;

		quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);

		if (quotaInfo != null) {
			return quotaInfo.getLong(AclQuota.LIMIT);
		}

		return ConfigProperty.blogVariantQuota;
	}

	
	/**
	 * Reads the blog-variant ACL field for the given id. Any read failure, such as a missing row,
	 * results in writing 0 and returning 0, so the first call sets the field up.
	 */
	private static long getVariantUsedQuotaValue(Context ctx, Id aclId) throws Exception {
		Row row = null;

		try {
			row = ctx.fetch(new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT));
			return row.getLong(AclField.VALUE);
		} catch (Exception e) {
		}

		AclField aclField = new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT);
		aclField.set(AclField.VALUE, 0L);
		ctx.update(aclField);

		return 0L;
	}

	
	
	private static class ClassifyChat extends ActionHandler {

		@Override
		public String getName() {
			return "classify-chat";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			// This handler asks for access level 5, unlike the level 1 of the other handlers here.
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Only IOException is wrapped with a message; other exceptions from the request propagate
		 * unchanged.
		 */
		private static JSONObject callChatClassifier(JSONObject payload, String token) throws Exception {
			try {
				String url = getCIPEndpoint("cipClassify", "/api/chat/classify");
				return HttpClientUtil.request()
						.method(HttpClientUtil.Method.POST)
						.url(url)
						.body(payload.toString())
						.header("Content-Type", "application/json")
						.bearerToken(token)
						.executeForJson();
			} catch (IOException e) {
				throw new Exception("Failed to call chat classifier", e);
			}
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id meetingScoId = req.getId(Sco.ID);

			String chatId = req.getString("chat-id");
			String text = req.getString("text");
			Id accountId = ctx.getAccount();
			// The token is fetched before the enablement check, so that lookup runs even for
			// disabled accounts.
			String token = getJwtTokenForGenAIResponse(ctx, meetingScoId, accountId);

			// When Q&A chat is off, the action returns without adding a response entry, and no
			// error is raised.
			if (!isGenAiQAChatEnabled(ctx, accountId)) {
				logger.info("GenAI Q&A chat is not enabled for this account {}", accountId);
				return;
			}

			// Both chat-id and text must be non-blank; whitespace-only values are rejected as
			// well.
			if (StringUtils.isBlank(chatId) || StringUtils.isBlank(text)) {
				throw new Exception("chat_id and text are mandatory");
			}
			// The meeting's active asset supplies the assetId, so the meeting must have an active
			// asset row.
			Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
			Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);
			JSONObject metadataObj = new JSONObject();
			metadataObj.put("chatId", chatId);
			metadataObj.put("scoId", meetingScoId.getDatabaseId());
			metadataObj.put("accountId", accountId.getDatabaseId());
			metadataObj.put("zoneId", ctx.getZone());
			metadataObj.put("assetId", assetId.getDatabaseId());
			metadataObj.put("assetType", "CHAT");

			JSONObject payload = new JSONObject();
			payload.put("metadata", metadataObj);
			payload.put("text", text);

			JSONObject mlResp = callChatClassifier(payload, token);
			Row out = Row.emptyRow();
			out.set("chatId", chatId);
			// When the classifier returns no "label", the chat is reported as "statement".
			out.set("classification", mlResp.optString("label", "statement"));
			resp.add(getName(), out);
		}
	}
}

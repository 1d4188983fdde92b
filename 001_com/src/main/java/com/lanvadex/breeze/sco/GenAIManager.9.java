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
import com.lanvadex.airspeed.FeatureManager;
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

public class GenAIManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /* Action - 'genai-references' */
    private static class GenAIReferences extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "genai-references";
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
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("event-info", aReq, aResp);
            Row eventInfo = (Row) aResp.getResponse("event-info");
            String eventUrl =
                    eventInfo.getString("domain-name") + "/admin/event/sco/info/event-info?account-id="
                            + eventInfo.getString("account-id") + "&sco-id=" + req.getString(Sco.ID);
            Row eventDetails = Row.emptyRow();
            eventDetails.set("name", eventInfo.getString("name"));
            eventDetails.set("date-begin", eventInfo.getString("date-begin"));
            eventDetails.set("date-end", eventInfo.getString("date-end"));
            eventDetails.set("url", eventUrl);

            Object[] contents = getScoLinkContentsForEvent(ctx, scoId);
            Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);

            Row recordingDetails = Row.emptyRow();

            if (recordingAndTranscript.getLeft() != null)
            {
                Map<?, ?> content = (Map) recordingAndTranscript.getLeft();
                String recordingSco = (String) content.get("sco-id");
                String title = (String) content.get("title");
                String duration = (String) content.get("duration");
                String editedDuration = (String) content.get("recording-edited-duration");
                String viewUrl = (String) content.get("view-url");
                // Generate view and recording URL start

                String recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;

                String recordingUrl = eventInfo.getString("domain-name")
                        + "/admin/meeting/sco/recordings/local/info?account-id=" + eventInfo.getString("account-id")
                        + "&sco-id=" + recordingSco;
                //Generate view and recording URL end

                recordingDetails.set("title", title);
                recordingDetails.set("duration", duration);
                recordingDetails.set("url", recordingUrl);
                recordingDetails.set("view-url", recordingViewUrl);
                if (editedDuration != null)
                {
                    recordingDetails.set("edited-duration", editedDuration);
                }

            }
            resp.add("event-info", eventDetails);
            resp.add("recording-info", recordingDetails);
        }
    }

    private static void sendBlogGenEmail(Context ctx, Id eventScoId, Id principalId)
    {
        try
        {
            Sco s = new Sco(eventScoId);
            Row scoInfo = ctx.fetch(s);

            String noReplyAddress = Mail.getNoreplyEmailAddress();
            Row principalRow = ctx.fetch(Principal.class, Long.valueOf(principalId.getDatabaseId()));

            Row accountObj = ctx.fetch(new Account(principalRow.getId(Principal.ACCOUNT_ID)));
            Account accountInfo = new Account(ctx, accountObj);
            String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);

            Row eventInfo = EventDAL.getEventCurrentStatus(ctx, eventScoId);
            String dateFormat = formatDates(eventInfo.getDate("date-begin"), eventInfo.getDate("date-end"));

            Map<String, String> details = new HashMap<>();
            details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.BLOG_GENERATION_MAIL);
            details.put(FieldName.AF_AD_RICH_TEXT_EMAIL, "true");
            details.put(FieldName.AF_AD_RICH_TEXT_ASSETS, ConfigProperty.webCommonPath + "images/EmailAssets/");
            details.put(FieldName.AF_AD_EMAIL_TO, ACLDAL.getAclFieldValue(ctx, principalId, "email"));
            details.put(FieldName.AF_AD_USER_FULL_NAME, principalRow.getString(Principal.NAME));
            details.put(FieldName.AF_AD_USER_LOGIN, principalRow.getString(Principal.LOGIN));
            details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
            details.put(FieldName.AF_EMAIL_SCO_ID, String.valueOf(eventScoId.getDatabaseId()));
            details.put(FieldName.AF_AD_BASE_URL, baseUrl);
            details.put(FieldName.AF_RELATIVE_DATE, dateFormat);
            details.put(FieldName.AF_MEETING_NAME, scoInfo.getString(Sco.NAME));

            BatchManager.sendEMail(ctx, null, principalId, details, null, null);

        } catch (Exception e)
        {

        }
    }

    /*
     * Input:  Start and End date of the meeting
     * Output: Formated single/duration date to be displayed in email
     */
    private static String formatDates(Date startDate, Date endDate)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma");
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("d MMMM yyyy (h:mma)");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

        boolean sameDay = dayFormat.format(startDate).equals(dayFormat.format(endDate));

        if (sameDay)
        {
            String formattedDate = dateFormat.format(startDate);
            String formattedStartTime = timeFormat.format(startDate).toLowerCase();
            String formattedEndTime = timeFormat.format(endDate).toLowerCase();
            long durationInHours = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60);

            return String.format("%s ; %s - %s (%dh)", formattedDate, formattedStartTime, formattedEndTime,
                    durationInHours);
        } else
        {
            String formattedStart = fullDateFormat.format(startDate).toLowerCase();
            String formattedEnd = fullDateFormat.format(endDate).toLowerCase();

            return String.format("%s - %s", formattedStart, formattedEnd);
        }
    }

    private static String getS3Bucket()
    {
        if (StringUtils.isEmpty(ConfigProperty.blogGenS3Bucket))
        {
            try
            {
                BackupManager backupMgr = BackupManagerFactory.getBackupManager();
                Row volDetails = backupMgr.getPrimaryVolumeDetails();
                if (volDetails != null)
                {
                    boolean isS3Type = BackupManager.compareStorageVolumeEnumValue(
                            volDetails.getString(StorageVolumes.VOL_TYPE),
                            StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                    if (isS3Type)
                    {
                        return volDetails.getString(StorageVolumes.NAME);
                    }
                }
            } catch (Exception ignore)
            {

            }
        }
        return ConfigProperty.blogGenS3Bucket;
    }

    private static String createS3Key(long accountId, long scoId, String ioSuffix, String fileName)
    {
        return ConfigProperty.builderZone + "/" + accountId + "/" + scoId + ioSuffix + "/" + fileName;
    }

    /*
     * No Return
     * Remove the S3 'folder' that houses various blog files and assets
     */
    private static void deleteS3Folder(long accountId, long scoId, boolean isBlog) throws Exception
    {
        try
        {
            String bucketName = getS3Bucket();
            if (isBlog)
            {
                String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/input";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
                key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/output";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
            } else
            {
                String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/mail";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
            }
        } catch (Exception e)
        {
            logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to delete from S3.", ConfigProperty.builderZone, accountId, scoId);
        }

    }
    /*
     * No Return
     * Remove the S3 object identified by key
     */
    private static void deleteS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix)
    {
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, fileName);
        ObjectStorageManager.deleteFile(bucketName, key, parentPrefix);
    }

    /*
     * Return: java.io.File
     * Read the S3 object identified by key and returns in the local filesystem
     */
    private static File readS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix)
    {
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, fileName);
        File file = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
        File outputObject = ObjectStorageManager.retrieveFile(bucketName, key, file, parentPrefix);
        return outputObject;
    }
    /*
     * No Return
     * Writes the blog file into S3
     */
    private static void writeS3File(long accountId, long scoId, String ioSuffix, String blogFileName, String blogContent)
            throws Exception
    {
        File tempFile = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8));
        writer.write(blogContent);
        writer.close();

        String fileKey = createS3Key(accountId, scoId, ioSuffix, blogFileName);
        ObjectStorageManager.putFileInS3(tempFile, getS3Bucket(), fileKey, "genAssets/");
    }

    /*
     * No Return
     * Writes the blog assets into S3
     */
    private static void writeS3Folder(long accountId, long scoId, String ioSuffix, File folderName, String parentPrefix)
            throws Exception
    {
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, "");
        ObjectStorageManager.saveFolder(folderName, bucketName, key, parentPrefix, false);
    }

    /*
     * Return: List of Strings
     * Lists the files (not sub-folders) under the S3 folder
     */
    private static List<String> listS3Folder(long accountId, long scoId, String ioSuffix, String folderName,
            String parentPrefix)
    {
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, folderName);
        List<String> result = ObjectStorageManager.listFolders(bucketName, parentPrefix + key);
        result.removeIf(path -> path.endsWith("/"));
        return result;
    }

    /* Action - 'bloggen-quota-info' */
    private static class BlogGenQuotaInfo extends ActionHandler
    {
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
            ctx.getAccount();

            // Get the quota information.
            Row quotaInfo = null;
            long blogGenUsedQuotaValue = 0;
            long blogGenLimitQuotaValue = ConfigProperty.blogLevelQuota;
            quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA);
            if (quotaInfo != null) {
                blogGenUsedQuotaValue = quotaInfo.getLong(AclQuota.USED);
                blogGenLimitQuotaValue = quotaInfo.getLong(AclQuota.LIMIT);
            }

            long uniqueHost = 0;
            try {
                Row uniqueHostRow = AccountPrefDAL.getUniqueUserGenAiCount(ctx, FieldName.AF_BLOG_GENERATION_USER_USED);
                uniqueHost = uniqueHostRow.getLong("user-count");
            } catch (Exception ignore) {

            }

            Row aresp = Row.emptyRow();
            aresp.set("variantLimit", getVariantLimitQuotaValue(ctx));
            aresp.set("blogUsed", blogGenUsedQuotaValue);
            aresp.set("blogLimit", blogGenLimitQuotaValue);
            aresp.set("uniqueHost", uniqueHost);
            if (req.contains("sco-id")) {
                long variantUsed = getVariantUsedQuotaValue(ctx, req.getId("sco-id"));
                aresp.set("variantUsed", variantUsed);
            }
            resp.add(getName(), aresp);
        }
    }

    private static long getVariantLimitQuotaValue(Context ctx) throws Exception {
        Row quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);
        if (quotaInfo != null) {
            return quotaInfo.getLong(AclQuota.LIMIT);
        } else {
            return ConfigProperty.blogVariantQuota;
        }
    }

    private static long getVariantUsedQuotaValue(Context ctx, Id aclId) throws Exception {
        Row row = null;
        try {
            row = ctx.fetch(new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT));
            return row.getLong(AclField.VALUE);
        } catch (Exception e) {
            // Field could not be read: initialise it to 0.
            AclField aclField = new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT);
            aclField.set(AclField.VALUE, 0L);
            ctx.update(aclField);
            return 0;
        }
    }

    /* Action - 'classify-chat' */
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
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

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
            Id accountId = req.getId("account-id");
            String token = getJwtTokenForGenAIResponse(ctx, meetingScoId, accountId);

            if (!isGenAiQAChatEnabled(ctx, accountId)) {
                logger.info("GenAI Q&A chat is not enabled for this account {}", accountId);
                return;
            }

            if (StringUtils.isBlank(chatId) || StringUtils.isBlank(text)) {
                throw new Exception("chat_id and text are mandatory");
            }

            Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
            Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);

            // Prepare metadata to send to CIP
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
            out.set("classification", mlResp.optString("label", "statement"));
            resp.add(getName(), out);
        }
    }


    /* Action - 'generate-answer' */
    private static class GenerateAnswer extends ActionHandler {
        @Override
        public String getName() {
            return "generate-answer";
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

        private static JSONObject callAnswerGenerator(JSONObject payload, String token) throws Exception {
            try {
                String url = getCIPEndpoint("cipAnswer", "/api/chat/answer");
                return HttpClientUtil.request()
                        .method(HttpClientUtil.Method.POST)
                        .url(url)
                        .body(payload.toString())
                        .header("Content-Type", "application/json")
                        .bearerToken(token)
                        .executeForJson();
            } catch (IOException e) {
                throw new Exception("Failed to call answer generator", e);
            }
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id meetingScoId = req.getId(Sco.ID);
            String token = getJwtTokenForGenAIResponse(ctx, meetingScoId);
            String chatId = req.getString("chat-id");
            String podId = req.getString("pod-id");
            String question = req.getString("question");
            Id accountId = req.getId("account-id");
            String requesterId = req.getString("requester-id");

            if (!isGenAiQAChatEnabled(ctx, accountId)) {
                logger.info("GenAI Q&A chat is not enabled for this account {}", accountId);
                return;
            }

            if (StringUtils.isBlank(chatId) || StringUtils.isBlank(question) ||
                    StringUtils.isBlank(requesterId) || StringUtils.isBlank(podId)) {
                throw new Exception("chatId, requesterId, podId and question are mandatory");
            }

            Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
            Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);

            // base URL from the account's domain
            Row accountInfo = ctx.fetch(new Account(accountId));
            String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
            String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);

            // Prepare metadata to send to CIP
            JSONObject metadataObj = new JSONObject();
            metadataObj.put("scoId", meetingScoId.getDatabaseId());
            metadataObj.put("accountId", accountId.getDatabaseId());
            metadataObj.put("zoneId", ctx.getZone());
            metadataObj.put("assetId", assetId.getDatabaseId());

            // Callback url through which the generated answer is delivered to the generated-answer api
            String callbackUrl = baseUrl + "/api/json?action=generated-answer"
                    + "&chatId=" + chatId + "&podId=" + podId
                    + "&account-id=" + accountId.getDatabaseId()
                    + "&sco-id=" + meetingScoId.getDatabaseId()
                    + "&requesterId=" + requesterId;

            JSONObject payload = new JSONObject();
            payload.put("metadata", metadataObj);
            payload.put("question", question);
            payload.put("callbackUrl", callbackUrl);

            callAnswerGenerator(payload, token);

            Row out = Row.emptyRow();
            out.set("chatId", chatId);
            out.set("generate-answer-initiated", true);
            resp.add(getName(), out);

        }
    }

}

/*
 * Runs a two-step GenAI question-and-answer flow for meetings, plus status and settings actions
 * for blog and mail generation. In the first step, generate-answer posts a question, some metadata
 * and a callback URL to an external answer service. The service later calls generated-answer
 * through that URL. That handler delivers the answer over RTMP when the meeting runs on this host,
 * or re-posts it to the host that does run the meeting. The other handlers return the stored
 * action row for blog or mail generation, or write an account's blog feature row and two quota
 * rows. Apart from the static logger, the handlers share no state and depend on no call order
 * beyond the callback.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.util.HttpClientUtil;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * Starts an answer request and returns at once. The answer itself arrives later through the
     * callback URL built here, not in this action's response.
     */
    private static class GenerateAnswer extends ActionHandler {
        public String getName() { return "generate-answer"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "SCO"; }

        /**
         * Resolves the URL through getCIPEndpoint using a key and a default path. It then POSTs
         * the payload as JSON with the token as a bearer token and returns the parsed JSON reply.
         * Only IOException is wrapped in a generic Exception; any other exception from the client
         * propagates unchanged.
         */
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
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id meetingScoId = req.getId(Sco.ID);
            // The token is fetched for the meeting SCO before any other check. It authorises the
            // outbound call to the answer service.
            String token = getJwtTokenForGenAIResponse(ctx, meetingScoId);
            String chatId = req.getString("chat-id");
            String podId = req.getString("pod-id");
            String question = req.getString("question");
            Id accountId = req.getId("account-id");
            String requesterId = req.getString("requester-id");

            // When the feature is off for the account, the action returns without adding anything
            // to the response, so the caller gets an empty result rather than an error.
            if(!isGenAiQAChatEnabled(ctx, accountId)) {
                logger.info("GenAI Q&A chat is not enabled for this account {}",accountId);
                return;
            }

            // All four strings must be non-blank or the action fails before any lookup or network
            // call. The account id is not part of this check.
            if (StringUtils.isBlank(chatId) || StringUtils.isBlank(question)|| StringUtils.isBlank(requesterId) || StringUtils.isBlank(podId)) {
                throw new Exception("chatId, requesterId, podId and question are mandatory");
            }

            // The meeting's active asset supplies the asset id sent in the metadata, so the answer
            // service knows which content the question refers to.
            Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
            Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);

            Row accountInfo = ctx.fetch(new Account(accountId));
            String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
            String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);

            JSONObject metadataObj = new JSONObject();
            metadataObj.put("scoId", meetingScoId.getDatabaseId());
            metadataObj.put("accountId", accountId.getDatabaseId());
            metadataObj.put("zoneId", ctx.getZone());
            metadataObj.put("assetId", assetId.getDatabaseId());
            // The query uses the names chatId, podId and requesterId, which generated-answer
            // reads, rather than the hyphenated names this action reads. Values are concatenated
            // exactly as received.
            String callbackUrl = baseUrl + "/api/json?" + "action=" + "generated-answer&" + "chatId=" + chatId+ "&" + "podId=" + podId+ "&" + "account-id=" + accountId.getDatabaseId() + "&" + "sco-id=" + meetingScoId.getDatabaseId() + "&" + "requesterId=" + requesterId;

            JSONObject payload = new JSONObject();
            payload.put("metadata", metadataObj);
            payload.put("question", question);
            payload.put("callbackUrl", callbackUrl);

            // The reply is discarded, so a successful call only means the request was accepted. A
            // failure propagates, and then no initiation row is added.
            callAnswerGenerator(payload, token);

            // The output only echoes the chat id and flags that generation started.
            Row out = Row.emptyRow();
            out.set("chatId",chatId);
            out.set("generate-answer-initiated", true);
            resp.add(getName(), out);
        }
    }

    /**
     * Receives the callback carrying the generated answer and routes it to whichever server runs
     * the active meeting.
     */
    private static class GeneratedAnswer extends ActionHandler {
        public String getName() { return "generated-answer"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }
        /**
         * A non-success status is logged with the body and then thrown. That exception is not an
         * IOException, so it passes through the catch unchanged. A transport IOException is logged
         * and wrapped instead.
         */
        private static void forwardInternalCPSRequest(String url, String jsonPayload, String token) throws Exception {
            try {
                HttpClientUtil.HttpResponse response =
                        HttpClientUtil.request()
                                .method(HttpClientUtil.Method.POST)
                                .url(url)
                                .body(jsonPayload)
                                .header("Content-Type", "application/json")
                                .bearerToken(token)
                                .execute();

                if (!response.isSuccess()) {
                    logger.error(
                            "Internal CPS forwarding to {} failed with status {}: {}",
                            url,
                            response.getStatusCode(),
                            response.getBody()
                    );
                    throw new Exception(
                            "Internal CPS request failed with status " +
                                    response.getStatusCode()
                    );
                }

                logger.debug(
                        "Internal CPS forwarding to {} successful",
                        url
                );

            } catch (IOException e) {
                logger.error(
                        "Internal CPS forwarding to {} failed: {}",
                        url,
                        e.getMessage(),
                        e
                );
                throw new Exception(
                        "Failed to forward internal CPS request to " + url,
                        e
                );
            }
        }

        /**
         * Looks up the meeting instance name for the account and SCO, then sends a meetingAction
         * message asking for the updateGeneratedAnswer method with the chat id, answer and pod id.
         * The reply map is not used.
         */
        private static void sendQAMessegeAppServer(Context ctx, String chatId, String answer, Id accountId, Id scoId, String podId) throws StatusException, Exception
        {
            String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);
            ActionRequest forwardReq = new ActionRequest(new HashMap<String, Object>(), ctx);
            forwardReq.set("chatId", chatId);
            forwardReq.set("answer", answer);
            forwardReq.set("podId",podId);
            forwardReq.set("method-name","updateGeneratedAnswer");

            Map response = (Map) RTMPHandler.sendMessage(instanceName, "meetingAction", forwardReq.getMap(), false, false, false);
        }

        /**
         * Routing depends on which host the active meeting for the SCO is running on. If there is
         * no active meeting, the answer is dropped without any error or log.
         */
        private void handleQAData(Context ctx, Id scoId, String chatId, String answer, Id accountId, String podId, String requesterId) throws Exception{
            Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
            if (hostScoMapInfo != null) {
                Id hostID = hostScoMapInfo.getId(Host.ID);
                // Equal database ids mean this server hosts the meeting, so the answer goes
                // straight to the meeting instance over RTMP.
                if (hostID.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()){
                    Id instanceId = hostScoMapInfo.getId(Sco.ID);
                    sendQAMessegeAppServer(ctx,chatId,answer,accountId,scoId,podId);
                }
                else {
                    //Forward to internal CPS - URL format: <proto>://<host-name>/api/json?action=generated-answer&chatId={chatId}&podId={podId}&account-id={accountId}&sco-id={scoId}&requesterId={requesterId}
                    String token = getJwtTokenForGenAIResponse(ctx, scoId);
                    String externalName = hostScoMapInfo.getString(Host.NAME);
                    // The URL targets the same generated-answer action on the hosting server. That
                    // server runs this handler again, finds the meeting is local to it and
                    // delivers the answer over RTMP. A fresh token for the SCO authorises the hop.
                    String url = ConfigProperty.internalCPSProto + "://" + externalName + "/api/json?action=generated-answer&"
                            + "chatId=" + chatId + "&"
                            + "podId=" + podId + "&"
                            + "account-id=" + accountId.getDatabaseId() + "&"
                            + "sco-id=" + scoId.getDatabaseId() + "&"
                            + "requesterId=" + requesterId;
                    // Only the answer travels in the JSON body; every other field travels in the
                    // query string.
                    JSONObject formData = new JSONObject();
                    formData.put("answer", answer);
                    logger.info("internal CPS request forwarding for chat QA with hostname " + externalName);
                    forwardInternalCPSRequest(url, formData.toString(), token);
                }
            }
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            // The SCO permission check runs before any parameter is read or forwarded.
            ctx.checkPermissions(8L, scoId);
            String chatId = req.getString("chatId");
            Id accountId = req.getId(Account.ID);
            String answer = req.getString("answer");
            String podId = req.getString("podId");
            String requesterId = req.getString("requesterId");
            handleQAData(ctx,scoId,chatId,answer,accountId,podId,requesterId);
        }
    }


    /**
     * Reports blog generation progress for an event by returning the stored action row of the blog
     * generation type.
     */
    private static class BlogGenerationStatus extends ActionHandler {
        public String getName() { return "blog-generation-status"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id eventScoId = req.getId(Sco.ID);

            ctx.checkPermissions(4L, eventScoId);

            // The lookup is keyed by the event SCO and the action type, and the response takes a
            // single row from the result.
            Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);

            resp.add(getName(), actionResp.getRow());
        }
    }

     //Get mail generation status
    private static class MailGenerationStatus extends ActionHandler {
        /**
         * Mirrors the blog status action, but reads the action row of the mail generation type.
         */
        public String getName() { return "mail-genai-status"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id eventScoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, eventScoId);
            Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_MAIL_GENERATION);
            resp.add(getName(), actionResp.getRow());
        }
    }

    /**
     * Checks the caller's permission on the account, then applies the feature and quota changes.
     * It returns an empty row when it succeeds.
     */
    private static class BlogGenFeatureEnabled extends ActionHandler {
        public String getName() { return "bloggen-feature-enabled"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 2L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountID = req.getId(Account.ID);
            ctx.checkPermissions(8L, accountID);
            handleBlogGenFeature(ctx, req);
            resp.add(getName(), Row.emptyRow());
        }
    }

    /**
     * When value is true, the account feature row gets its begin date set to now and its end date
     * set to QUOTA_END_DATE, and both blog quotas are written. When value is false, the same
     * feature row gets begin and end both set to now, and the quotas are left as they are.
     */
    private static void handleBlogGenFeature(Context ctx, ActionRequest req) throws Exception {
        Id accountID = req.getId(Account.ID);
        boolean val = req.getBoolean("value");

        if (val) {
            AccountFeature feature = new AccountFeature();
            feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
            feature.set(AccountFeature.ID, accountID);
            feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
            feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
            ctx.update(feature);

            // Set default quota limit if not provided
            long blogLevelQuota = req.contains("blogLevelQuota") ? req.getLong("blogLevelQuota") : ConfigProperty.blogLevelQuota;
            // Each quota is checked separately, so a request can override one and take the
            // configured default for the other.
            long blogVariantQuota = req.contains("blogVariantQuota") ? req.getLong("blogVariantQuota") : ConfigProperty.blogVariantQuota;

            // Update quota limit
            updateBlogGenQuota(ctx, accountID, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA, blogLevelQuota);
            // The level quota is written before the variant quota. If the first write throws, the
            // second is never attempted.
            updateBlogGenQuota(ctx, accountID, AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA, blogVariantQuota);

        } else {

            AccountFeature feature = new AccountFeature();
            feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
            feature.set(AccountFeature.ID, accountID);
            feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
            feature.set(AccountFeature.DATE_END, ctx.getDate());
            ctx.update(feature);

        }
        
    }

    /**
     * Upserts one quota row. Settings from an existing row are kept, and only the limit and soft
     * limit change.
     */
    private static void updateBlogGenQuota( Context ctx, Id accountId, String type, long limitQuota) throws Exception{
        
        AclQuota quotaBlogGen = new AclQuota(accountId);
        quotaBlogGen.set(AclQuota.QUOTA_ID, type);
        Row quotaInfo = null;

        //Default records if no quota
        long thresoldPct = 100;
        // The soft limit always equals the new limit, even when a row already exists, because it
        // is never read back from that row.
        long softLimit = limitQuota;
        boolean loginNotif = false;
        boolean emailNotif = false;
        boolean monthlyEmail = false;
        Date beginDate = ctx.getDate();
        Date endDate = ConfigProperty.NO_EXPIRY;
        long used = 0;
        long limit = limitQuota;

        try{
            // With no existing row, fetch throws NoData, which is caught so the defaults above are
            // used. When a row exists, its threshold, notification flags, dates and used count
            // replace those defaults.
            quotaInfo = ctx.fetch(quotaBlogGen);
            thresoldPct = quotaInfo.getLong(AclQuota.THRESHOLD_PCT);
            loginNotif = quotaInfo.getBoolean(AclQuota.LOGIN_NOTIF);
            emailNotif = quotaInfo.getBoolean(AclQuota.EMAIL_NOTIF);
            monthlyEmail = quotaInfo.getBoolean(AclQuota.MONTHLY_EMAILS);
            beginDate = quotaInfo.getDate(AclQuota.DATE_BEGIN);
            endDate = quotaInfo.getDate(AclQuota.DATE_END);
            used = quotaInfo.getLong(AclQuota.USED); 
            // If the quota limit is already set to the requested value, do nothing
            if (limit == quotaInfo.getLong(AclQuota.LIMIT)) {
                // An unchanged limit skips the write entirely. For example, a stored limit of 10
                // and a request of 10 write nothing, even if the stored soft limit differs.
                return;
            }
        } catch(StatusException.NoData d) {
        }
        // A new row object is built from the merged values. For example, with no row and a limit
        // of 5 it stores used 0, limit 5, soft limit 5 and threshold 100, beginning now and ending
        // at NO_EXPIRY.
        AclQuota quota = new AclQuota();
        quota.set(AclQuota.ID, accountId);
        quota.set(AclQuota.QUOTA_ID, type);
        quota.set(AclQuota.USED, used);
        quota.set(AclQuota.LIMIT, limit);
        quota.set(AclQuota.THRESHOLD_PCT, thresoldPct);
        quota.set(AclQuota.SOFT_LIMIT, softLimit);
        quota.set(AclQuota.LOGIN_NOTIF, loginNotif);
        quota.set(AclQuota.EMAIL_NOTIF, emailNotif);
        quota.set(AclQuota.MONTHLY_EMAILS, monthlyEmail);
        quota.set(AclQuota.DATE_BEGIN, beginDate);
        quota.set(AclQuota.DATE_END, endDate);
        ctx.update(quota);        
    }
}

package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.AccountPrefDAL;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.MeetingDAL;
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
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountPreference;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import com.lanvadex.breeze.util.HttpClientUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Handles general ai calls
This class provides the handlers for generated answers / blogs
 */
public class GenAIManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(GenAIManager.class);

	private static class GeneratedAnswer extends ActionHandler {


		@Override
		public String getName() {
			return "generated-answer";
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

		//makes a post request to the host/api/json

		private static void forwardInternalCPSRequest(String url, String jsonPayload, String token) throws Exception {
			try {
				HttpClientUtil.HttpResponse response = HttpClientUtil.request()
						.method(HttpClientUtil.Method.POST)
						.url(url)
						.body(jsonPayload)
						.header("Content-Type", "application/json")
						.bearerToken(token)
						.execute();

				if (!response.isSuccess()) {
					logger.error("Internal CPS forwarding to {} failed with status {}: {}",
							url, response.getStatusCode(), response.getBody());
					throw new Exception("Internal CPS request failed with status " + response.getStatusCode());
				}

				logger.debug("Internal CPS forwarding to {} successful", url);
			} catch (IOException e) {
				logger.error("Internal CPS forwarding to {} failed: {}", url, e.getMessage(), e);
				throw new Exception("Failed to forward internal CPS request to " + url, e);
			}
		}

		private static void sendQAMessegeAppServer(Context ctx, String chatId, String answer, Id accountId, Id scoId, String podId) throws StatusException, Exception {

			String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);

			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set("chatId", chatId);
			req.set("answer", answer);
			req.set("podId", podId);
			req.set("method-name", "updateGeneratedAnswer");
			Map response = (Map) RTMPHandler.sendMessage(instanceName,
					"meetingAction", req.getMap(), false, false, false);


		}

		private void handleQAData(Context ctx, Id scoId, String chatId, String answer, Id accountId, String podId, String requesterId) throws Exception {
			Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
			if(hostScoMapInfo != null) {
				Id hostID = hostScoMapInfo.getId(Host.ID);
				if(hostID.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
					Id meetingScoId = hostScoMapInfo.getId(Sco.ID);
					
					sendQAMessegeAppServer(ctx, chatId, answer, accountId, scoId, podId);
				}else {
					// meeting runs on another host: forward the answer to it
					String token = getJwtTokenForGenAIResponse(ctx, scoId);
					String externalName = hostScoMapInfo.getString(Host.NAME);
					String url = ConfigProperty.internalCPSProto + "://" + externalName + "/api/json?action=generated-answer&chatId=" + encodeParam(chatId) + "&podId=" + encodeParam(podId) + "&account-id=" + accountId.getDatabaseId() + "&sco-id=" + scoId.getDatabaseId() + "&requesterId=" + encodeParam(requesterId);
					JSONObject formData = new JSONObject();
					formData.put("answer", answer);
					logger.info("internal CPS request forwarding for chat QA with hostname "+ externalName ); 
					forwardInternalCPSRequest(url, formData.toString(), token);
				}
			}
		}

		private static String encodeParam(String value) throws UnsupportedEncodingException {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		
			Id scoId = req.getId(Sco.ID);
			String chatId = req.getString("chatId");
			Id accountId = req.getId(Account.ID);
			String answer = req.getString("answer");
			String podId = req.getString("podId");
			String requesterId = req.getString("requesterId");
			

			handleQAData(ctx, scoId, chatId, answer, accountId, podId, requesterId);

		}
	}

	private static class BlogGenerationStatus extends ActionHandler {

		@Override
		public String getName() {
			return "blog-generation-status";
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
			Id eventScoId = req.getId(Sco.ID);
			ctx.checkPermissions(4L, eventScoId);
			Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);
			resp.add(getName(), actionResp.getRow());
		}
	}
	
	private static class MailGenerationStatus extends ActionHandler {

		@Override
		public String getName() {
			return "mail-genai-status";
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
			Id eventScoId = req.getId(Sco.ID);
			ctx.checkPermissions(4L, eventScoId);
			Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_MAIL_GENERATION);
			resp.add(getName(), actionResp.getRow());
		}
	}



	private static class BlogGenFeatureEnabled extends ActionHandler {

		@Override
		public String getName() {
			return "bloggen-feature-enabled";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 2L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountID = req.getId(Account.ID);
			ctx.checkPermissions(8L, accountID);
			handleBlogGenFeature(ctx, req);
			resp.add(getName(), Row.emptyRow());
		}
	}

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

			long blogLevelQuota = req.contains("blogLevelQuota") ? req.getLong("blogLevelQuota") : ConfigProperty.blogLevelQuota;
			long blogVariantQuota = req.contains("blogVariantQuota") ? req.getLong("blogVariantQuota") : ConfigProperty.blogVariantQuota;

			updateBlogGenQuota(ctx, accountID, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA, blogLevelQuota);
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

	private static void updateBlogGenQuota(Context ctx, Id accountId, String type, long limitQuota) throws Exception {
		AclQuota quotaBlogGen = new AclQuota(accountId);
		quotaBlogGen.set(AclQuota.QUOTA_ID, type);
		Row quotaInfo = null;
		long thresoldPct = 100;
		long softLimit = limitQuota;
		boolean loginNotif = false;
		boolean emailNotif = false;
		boolean monthlyEmail = false;
		Date beginDate = ctx.getDate();
		Date endDate = ConfigProperty.NO_EXPIRY;
		long used = 0;
		long limit = limitQuota;
		try {
			quotaInfo = ctx.fetch(quotaBlogGen);
			thresoldPct = quotaInfo.getLong(AclQuota.THRESHOLD_PCT);
			loginNotif = quotaInfo.getBoolean(AclQuota.LOGIN_NOTIF);
			emailNotif = quotaInfo.getBoolean(AclQuota.EMAIL_NOTIF);
			monthlyEmail = quotaInfo.getBoolean(AclQuota.MONTHLY_EMAILS);
			beginDate = quotaInfo.getDate(AclQuota.DATE_BEGIN);
			endDate = quotaInfo.getDate(AclQuota.DATE_END);
			used = quotaInfo.getLong(AclQuota.USED);
			if(limit == quotaInfo.getLong(AclQuota.LIMIT)) {
				return;
			}
		} catch (StatusException.NoData data) {
			// no quota yet: create one with the defaults above
		}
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

	private static class BlogGenAccountPreference extends ActionHandler {

		private static final String ACTION_CREATE = "create";
		private static final String ACTION_DELETE = "delete";
		private static final String ACTION_UPDATE = "update";
		private static final String ACTION_READ = "read";

		private static final String ANALYTICS_CREATE = "Created";
		private static final String ANALYTICS_DELETE = "Deleted";
		private static final String ANALYTICS_UPDATE = "Updated";

		private static final String BLOG_GEN_CATEGORY = "BLOG_GEN_ACC_PREF";

		@Override
		public String getName() {
			return "bloggen-account-pref";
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
		 * Command: create, update, delete, read
		 * Type: brand, product, persona
		 * Id: unique identifier of the object
		 * Payload: the object to be created or updated
		 * IsDefault: boolean to set the default object
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountID = ctx.getAccount();
			String action = req.getString("command");
			String val = "";
			String analyticsAction = null;
			switch (action) {
				case ACTION_CREATE: {
					String type = req.getString("type");
					analyticsAction = ANALYTICS_CREATE+ " " +type;
					boolean isDefault = req.contains("isDefault") ? req.getBoolean("isDefault"): false;
					handleCreate(ctx, accountID, type, req.getString("payload"), isDefault);
					break;
				}
				case ACTION_DELETE: {
					String type = req.getString("type");
					analyticsAction = ANALYTICS_DELETE+ " " +type;
					handleDelete(ctx, accountID, type, req.getString("id"));
					break;
				}
				case ACTION_UPDATE: {
					String type = req.getString("type");
					analyticsAction = ANALYTICS_UPDATE+ " " +type;
					boolean isDefault = req.contains("isDefault") ? req.getBoolean("isDefault"): false;
					handleUpdate(ctx, accountID, type, req.getString("id"), req.getString("payload"), isDefault);
					break;
				}
				case ACTION_READ: {
					//send type as null, if we need all the type in the response
					String type = req.contains("type") ? req.getString("type"): null;
					JSONObject accountPrefJSON = handleRead(ctx, accountID, type);
					if(req.contains("merge") && req.getBoolean("merge")) {
						val = combinedOtherPreference(accountPrefJSON).toString();
					} else {
						val = accountPrefJSON.toString();
					}
				break;
			}
			default:
				logger.info("BlogGen: Unknown action: " + action);
			}
			if(analyticsAction != null) {
				sendBPPCrudAnalyticsCall(ctx, analyticsAction);
			}

			Row response = Row.emptyRow();
			response.set("value", val);

			resp.add(getName(), response);
		}

		/**
		 * Sends analytics call for BPP operations
		 */
		private void sendBPPCrudAnalyticsCall(Context ctx, String action) throws Exception {
			InternalAnalyticsTracker.getInstance(ctx).trackEvent(InternalAnalyticsFields.EVENT_BG_BPP_CRUD, 
					new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()), 
				    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
				    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_BPP_CRUD_OPERATION, action));
		}

		/**
		 * Handles the Create operation
		 * @param ctx
		 * @param accountId
		 * @param type
		 * @param payload
		 * @throws Exception
		 */
		private void handleCreate(Context ctx, Id accountId, String type, String payload, boolean isDefault) throws Exception {
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			//add lastUpdated, id for each option
			JSONObject jsonPayload = new JSONObject(payload).put("lastUpdated", Instant.now().toEpochMilli()).put("id", UUID.randomUUID().toString());
			String id = jsonPayload.getString("id");
			JSONObject rootLevelJSON = new JSONObject();
			if (blogGenPreferences == null) {
				// no preferences have been inserted yet

				JSONArray jsonListsArray = (new JSONArray()).put(jsonPayload);
				rootLevelJSON.put("lists", jsonListsArray);
				if(isDefault) {
					rootLevelJSON.put("defaultId", id);
				}
				JSONObject preferenceValJSON = new JSONObject();
				preferenceValJSON.put(type, rootLevelJSON);
				AccountPrefDAL.insertAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
			} else {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				rootLevelJSON = preferenceValJSON.optJSONObject(type);
				JSONArray jsonListsArray =  rootLevelJSON!=null? rootLevelJSON.optJSONArray("lists"):new JSONArray();
				jsonListsArray.put(jsonPayload);
				rootLevelJSON = rootLevelJSON!=null?rootLevelJSON:new JSONObject();
				rootLevelJSON.put("lists", jsonListsArray);
				if(isDefault) {
					rootLevelJSON.put("defaultId", id);
				}
				preferenceValJSON.put(type, rootLevelJSON);
				AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
			}
		}

		private void handleUpdate(Context ctx, Id accountId, String type, String id, String payload, boolean isDefault) throws Exception {
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			JSONObject jsonPayload = new JSONObject(payload).put("lastUpdated", Instant.now().toEpochMilli()).put("id", id);
			JSONObject rootLevelJSON = null;
			if (blogGenPreferences != null) {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if (preferenceValJSON.has(type)) {
					rootLevelJSON = preferenceValJSON.optJSONObject(type);
					JSONArray jsonListsArray =  rootLevelJSON != null ? rootLevelJSON.optJSONArray("lists") : null;
					if(jsonListsArray != null) {
						JSONArray updatedList = new JSONArray();
						for(int i =0;i < jsonListsArray.length(); i++) {
							JSONObject item = jsonListsArray.getJSONObject(i);
							if(id.equals(item.optString("id"))) {
								continue;
							}
							updatedList.put(item);
						}
						updatedList.put(jsonPayload);
						rootLevelJSON.put("lists", updatedList);
						if(isDefault) {
							rootLevelJSON.put("defaultId", id);
						} else {
							if(rootLevelJSON.has("defaultId") && rootLevelJSON.optString("defaultId").equals(id)) {
								rootLevelJSON.remove("defaultId");
							}

						}
						preferenceValJSON.put(type, rootLevelJSON);
						AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
					}
				}
			}
		}

		private void handleDelete(Context ctx, Id accountId, String type, String id) throws Exception {
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			if (blogGenPreferences != null) {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if (preferenceValJSON.has(type)) {
					JSONObject rootLevelJSON = preferenceValJSON.optJSONObject(type);
					JSONArray jsonListsArray =  rootLevelJSON != null ? rootLevelJSON.optJSONArray("lists") : null;
					if(jsonListsArray != null) {
						JSONArray updatedList = new JSONArray();
						for(int i =0;i < jsonListsArray.length(); i++) {
							JSONObject item = jsonListsArray.getJSONObject(i);
							if(id.equals(item.optString("id"))) {
								continue;
							}
							updatedList.put(item);
						}

						// drop the whole type once its list is empty
						if(updatedList.length() == 0) {
							preferenceValJSON.remove(type);
						} else {
							rootLevelJSON.put("lists", updatedList);
							String defaultId = rootLevelJSON.optString("defaultId");
							if(id.equals(defaultId)) {
								rootLevelJSON.remove("defaultId");
							}
							preferenceValJSON.put(type, rootLevelJSON);
						}
						AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
					}
				}
			}
		}

		private JSONObject handleRead(Context ctx, Id accountId, String type) throws Exception {
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			if (blogGenPreferences == null) {
				return new JSONObject();
			} else {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if(type == null) {
					return preferenceValJSON;
				}
				return preferenceValJSON.has(type) ? preferenceValJSON.getJSONObject(type) : new JSONObject();
			}
		}

		/**
		 *
		 * @param accountPreference BPP for entire account
		 * @return BPP for entire account merged with the entries from the shared blog preferences file
		 * @throws Exception
		 */
		private JSONObject combinedOtherPreference(JSONObject accountPreference) throws Exception {
			String otherBPPParam = new String(Files.readAllBytes(Paths.get(ConfigProperty.webCommonPath+"/bloggen/blog_preferences.json")));
			JSONObject otherBPPParamJSON = new JSONObject(otherBPPParam);
			List<String> blogGenParams = Arrays.asList("brand","product","persona");
			Set<String> blogGenParamsSet = new HashSet<>(blogGenParams);
			Iterator<String> keys = otherBPPParamJSON.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// brand, product and persona lists are merged below
				if(blogGenParamsSet.contains(key)) {
					continue;
				}
				accountPreference.put(key, otherBPPParamJSON.get(key));
			}

			for(String param: blogGenParams) {
				if(!accountPreference.has(param)) {
					JSONObject paramJSON = new JSONObject().put("lists", new JSONArray());
					accountPreference.put(param,paramJSON);
				}
				JSONArray accountLists = accountPreference.getJSONObject(param).getJSONArray("lists");
				JSONObject configBrand = otherBPPParamJSON.getJSONObject(param);
				JSONArray configLists =  configBrand.getJSONArray("lists");
				for(int i =0; i< configLists.length(); i++) {
					JSONObject item = configLists.getJSONObject(i);
					accountLists.put(item);
				}
			}
			return accountPreference;
		}
	}
}

/*
 * Serves three report actions for an engagement dashboard and resolves the endpoints of an
 * external engagement platform. The constructor creates the combined dashboard-report handler and
 * the platform-query handler, and the static initializer creates the session-status handler. The
 * query handler builds a JSON query from request parameters and signs it with HMAC-SHA256 over a
 * timestamp header plus the body. It posts the query to the query endpoint and turns the returned
 * "data" rows into XML elements. Endpoint URLs come from configuration or from a discovery index,
 * and discovered values are cached in static fields until invalidateCapURL clears them.
 */
package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.webrtc.CASEventManager;
import com.google.common.hash.Hashing;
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
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.EventTrackingReport;
import com.lanvadex.breeze.sco.SessionReport;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngagementDashboardManager extends ActionDispatcher{
	
	/**
	 * Instantiates the two handlers without keeping references to them, so any effect of this
	 * constructor comes from what the ActionHandler base constructor does.
	 */
	public EngagementDashboardManager() {
		new EngagementDashboardReport();
		new QueryEngagementPlatform();
	}

	private static final Logger logger = LogManager.getLogger(EngagementDashboardManager.class);
	/**
	 * Cached discovered endpoints; null means discovery has not yet succeeded for that endpoint
	 * type.
	 */
	private static String capQueryURL = null ; 
	private static String capIngestURL = null ; 
	private static final String CAP_INGEST = "capIngest";
	private static final String CAP_QUERY = "capQuery";
	
	static {
		// Runs once when the class is initialized, whereas the other two handlers are created on
		// every constructor call.
		new SessionEngagementDashboardReport();
	}
	
	/**
	 * Forces the next getCapEndpoint call to run discovery again. It has no effect while a
	 * configured URL is non-empty, because that check comes before the cache.
	 */
	public static void invalidateCapURL() {
		capIngestURL = null ; 
		capQueryURL = null ; 
	}

	
	public static String getCapIngestURL() { 
		return getCapEndpoint(ConfigProperty.capIngestURL, CAP_INGEST);
	} 
	
	public static String getCapQueryEndPoint() {
		return getCapEndpoint(ConfigProperty.capQueryUrl, CAP_QUERY);
	}
	
	
	/**
	 * Precedence is configured URL, then cached value, then discovery through the first discovery
	 * URL's index. Every failure path returns an empty string, so callers must treat empty as
	 * "unavailable".
	 */
	public static String getCapEndpoint(String configUrl, String endpointType) {
		try {
			
			if (!StringUtils.isEmpty(configUrl)) {
			  return configUrl;	
			}
		
			// Any endpointType other than CAP_INGEST reads and writes the query cache.
			String cachedUrl = CAP_INGEST.equals(endpointType) ? capIngestURL : capQueryURL;
			if (cachedUrl != null) {
				return cachedUrl ; 
			} 
			
			// Returns empty without caching anything, so later calls try discovery again.
			if (ConfigProperty.webRTCCASDiscoveryUrls.length <= 0) {
				return StringUtils.EMPTY;
			}
			final String nccUrlStr = ConfigProperty.webRTCCASDiscoveryUrls[0];
			URL nccUrl = new URL(nccUrlStr);
			String nccHostName = nccUrl.getProtocol() + "://" + nccUrl.getHost();
			
			if (nccUrl.getPort() != -1 ) {
				nccHostName = nccHostName + ":" + nccUrl.getPort();
			}
			String capIndexURL = nccHostName + ConfigProperty.casIndexEndpoint;
			HttpGet httpGet = new HttpGet(capIndexURL);
			httpGet.setHeader("Content-type", "application/json");			
			String response = null;
			try (CloseableHttpClient httpClient = new DefaultHttpClient();
					CloseableHttpResponse casIndexResp = httpClient.execute(httpGet)) {
			// A non-200 index reply is not cached, so the next call retries discovery.
			if (casIndexResp.getStatusLine().getStatusCode() != 200) {
			  return StringUtils.EMPTY;	
			} 
			response = EntityUtils.toString(casIndexResp.getEntity(), "UTF-8");
			final JSONObject jsonObject = new JSONObject(response);
			// Expects the index to look like {"_links": {"capIngest": {"href": "/path"}}}. The
			// href is joined to the host string. A missing key throws JSONException, which is
			// logged in the outer catch and ends in an empty result.
			final JSONObject links = jsonObject.getJSONObject("_links");
			final JSONObject endpointObj = links.getJSONObject(endpointType);
			final String resolvedUrl = nccHostName + endpointObj.getString("href");
			
			// Only a fully resolved URL reaches the cache.
			if (CAP_INGEST.equals(endpointType)) {
				capIngestURL = resolvedUrl;
			} else { 
				capQueryURL = resolvedUrl;
			}
			return resolvedUrl ; 
			}
		} catch (Exception e) {
			logger.error("Error in extracting cap end point {}", e.getMessage());
		}	
		
		return StringUtils.EMPTY ; 
	}
	
	private static class EngagementDashboardReport extends ActionHandler {

		private static final String ISSESSIONRESPORT = "isSessionReport";

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "engagement-dashboard-report";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if (!req.contains(Sco.ID)) {

				// A missing sco id is reported with code 4.
				throw new StatusException.Invalid.Missing(Sco.ID, 4);

			}
			ctx.fetch(new Sco(req));
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

			List<ActionResponse> responses = new ArrayList<ActionResponse>();

			
			if(req.contains(Asset.ID)) {	
				ActionResponse sessionResp = new ActionResponse();
				final Element sessionResult = new Element("result");
				final SessionReport sessionReport = new SessionReport(ctx, req);
				sessionReport.getSessionReport(sessionResult);
				final Element sessionReportElement = new Element("report");
				final Element sessionReportStatusElement = new Element("success");
				sessionReportStatusElement.addContent("true");
				sessionReportElement.addContent(sessionReportStatusElement);
				final Element sessionRequest = new Element("requestId");
				// requestId is always the sco's database id, even in the session branch where an
				// asset id is also present.
				sessionRequest.addContent(String.valueOf(req.getId(Sco.ID).getDatabaseId()));
				sessionReportElement.addContent(sessionRequest);
				sessionReportElement.addContent(sessionResult);
				sessionResp.add(sessionReportElement);
				responses.add(sessionResp);
			}else { 
				ActionResponse eventResp = new ActionResponse();
				final Element eventResult = new Element("result");
				final EventTrackingReport eventTrackingReport = new EventTrackingReport(ctx, req);
				eventTrackingReport.getReportForEngagementDashboardEvent(eventResult);
				final Element eventReport = new Element("report"); 
				final Element eventReportStatus = new Element("success");
				eventReportStatus.addContent("true");
				eventReport.addContent(eventReportStatus);
				final Element eventRequest = new Element("requestId");
				eventRequest.addContent(String.valueOf(req.getId(Sco.ID).getDatabaseId()));
				eventReport.addContent(eventRequest);
				eventReport.addContent(eventResult);
				eventResp.add(eventReport);
				responses.add(eventResp);
			}

			
			//event-chat
			final ActionResponse eventChatResp = new ActionResponse();
			// The chat action receives the same request, so its own parameter and permission
			// checks apply to the same values.
			ctx.dispatch("get-event-chat", req, eventChatResp);
			responses.add(eventChatResp);
			resp.add(responses);
		}
	}
	
	
	private static class QueryEngagementPlatform extends ActionHandler {
		
		/**
		 * This header name is sent on the request and is also part of the signed string, so
		 * renaming it changes every signature.
		 */
		private static String DATE_HEADER_NAME="x-request-time";

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public String getName() {
			return "query-engagement-platform";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The sco id, subType and queryType checks run outside the try, so they surface as
			// Missing. Failures inside the try, including the missing-URL Missing, are wrapped
			// into InternalError.
			if (req.contains(Sco.ID)) {
				if (!req.contains("subType")) {
					throw new StatusException.Invalid.Missing("Engagement subtype : score/reaction ", 0);
				}
				if (!req.contains("queryType")) {
					throw new StatusException.Invalid.Missing("Engagement queryType : raw/aggregate ", 0);
				}
				try {
					ctx.fetch(new Sco(req));
					ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
					String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();
					String jsonString = getJsonBody(ctx, req);
					// The signed text is "x-request-time:" plus the timestamp, a newline, and the
					// exact body string. The same jsonString object is then sent as the entity, so
					// the body must not be rebuilt between signing and sending.
					String canonicalString = DATE_HEADER_NAME + ":" + iso8601BasicTimestamp + "\n" + jsonString;
					String hash = getAuthHash(canonicalString);
					String completeUrl = EngagementDashboardManager.getCapQueryEndPoint() ;
					// Empty means neither a configured URL nor a discovered one was available.
					if (StringUtils.isEmpty(completeUrl)) {
						throw new StatusException.Invalid.Missing("cap Query url not configured.", 0);
					}
					HttpPost httpPost = new HttpPost(completeUrl);
					httpPost.setHeader("Content-type", "application/json");
					httpPost.setHeader("Authorization", "HMAC-SHA256 Signature=" + hash);
					httpPost.setHeader(DATE_HEADER_NAME, iso8601BasicTimestamp);
					String scoreResp = null;

					StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
					httpPost.getRequestLine();
					httpPost.setEntity(stringEntity);
					try (CloseableHttpClient httpClient = new DefaultHttpClient();
							CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
					// A non-200 reply leaves resp without an engagement element and raises no
					// error.
					if (queryResp.getStatusLine().getStatusCode() == 200) {
						scoreResp = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
						final Element eventResult = new Element("engagement");
						// Each row's element is named after subType plus "s". For example, subType
						// "score" puts each row in a scores element.
						parse(scoreResp, eventResult, req.getString("subType") + "s", ctx, req);
						resp.add(eventResult);
					}
					}
				} catch (Exception ex) {
					throw new StatusException.InternalError(ex);
				}
			} else {
				throw new StatusException.Invalid.Missing(Sco.ID, 4);
			}

		}

		/**
		 * Builds the flat query object. For a session request with no principal and subType score,
		 * the output has clusterType, zoneId, accountId, scoId, scoSession, eventType
		 * "engagement", eventSubtype "score" and queryType.
		 */
		private String getJsonBody(Context ctx, ActionRequest req) throws Exception {
			JSONObject jsonObject = null;
			try {

				jsonObject = new JSONObject();

				Long accountId = ctx.getAccount().getDatabaseId();

				jsonObject.put("clusterType", (AccountManager.isEnterprise()) ? "onPrem" : "hosted");
				jsonObject.put("zoneId", ConfigProperty.builderZone);
				jsonObject.put("accountId", accountId);
				// May be overwritten below when the session belongs to an event, so the platform
				// is then queried by the event's sco id instead of the meeting's.
				jsonObject.put("scoId", req.getString(Sco.ID));
				
				if(req.contains(Asset.ID)) { 	
					jsonObject.put("scoSession", req.getString(Asset.ID));
					try { 
						Row eventSco = ReportingDAL.getEventByMeetingSession(ctx, req.getId(Asset.ID));
						if(eventSco != null  && eventSco.getString(Sco.ID) != null) {
							jsonObject.put("scoId", eventSco.getString(Sco.ID));
						}
					}catch (StatusException.NoData noData) { 
						logger.info("No Event for a session");
					}
				}

				if (req.contains(Principal.ID)) {
					jsonObject.put("userId", req.getString(Principal.ID));
				}

				jsonObject.put("eventType", "engagement");
				jsonObject.put("eventSubtype", req.getString("subType"));
				jsonObject.put("queryType", req.getString("queryType"));
				
				if (req.contains("aggregationType"))
					jsonObject.put("aggregationType", req.getString("aggregationType"));
				
				// Grouping also adds an ascending orderBy on the same field.
				if (req.contains("aggregateBy")) { 
					jsonObject.put("aggregateBy", req.getString("aggregateBy"));
					final JSONArray orderBy = new JSONArray();
					final JSONObject orderByField = new JSONObject();
					orderByField.put("field", req.getString("aggregateBy"));
					orderByField.put("direction", "ASC");
					orderBy.put(orderByField);
					jsonObject.put("orderBy", orderBy);
				}
				
				/*
				 * { "aggregateConditions":[ { "field":"aggregateValue", "operator": "$gt", "value": 2} ] }
				 * 
				 */
				
				if (req.contains("aggregateConditionValue")) { 
					// Sends a single condition. The field defaults to aggregateValue and the
					// operator to $gt, and the value is sent as the request string, not as a
					// number.
					final JSONArray aggregateConditionArray = new JSONArray();
					final JSONObject aggregateConditionKV = new JSONObject();
					String aggregateConditionFieldID = req.contains("aggregateConditionFieldID") ? req.getString("aggregateConditionFieldID") : "aggregateValue";
					aggregateConditionKV.put("field", aggregateConditionFieldID);
					String aggregateConditionOperator = req.contains("aggregateConditionOperator") ? req.getString("aggregateConditionOperator") : "$gt";
					aggregateConditionKV.put("operator", aggregateConditionOperator );
					aggregateConditionKV.put("value", req.getString("aggregateConditionValue") );
					aggregateConditionArray.put(aggregateConditionKV);
					jsonObject.put("aggregateConditions", aggregateConditionArray);
				}
				/*
				 * { "conditions":[ { "field":"roomId", "operator": "$eq", "value":"12356765" } ]
				 * }
				 */
				if (req.contains("speechRoomId")) { 
					// A speech room id becomes a single equality condition on roomId. It is the
					// only entry in conditions.
					final JSONArray conditionArray = new JSONArray();
					final JSONObject conditionKV = new JSONObject();
					conditionKV.put("field", "roomId");
					conditionKV.put("operator", "$eq");
					conditionKV.put("value", req.getString("speechRoomId") );
					conditionArray.put(conditionKV);
					jsonObject.put("conditions", conditionArray);
				}
			} catch (JSONException e) {
				logger.error("Exception in request json" + e.getMessage());
				throw e;
			}
            final String jsonString = jsonObject.toString();
			// Logs the whole query body at info level on every call.
			logger.info("query-engagement-platform json : " +  jsonString);
			return jsonString;
		}

		/**
		 * Keys HMAC-SHA256 with the UTF-8 bytes of the shared secret and hashes the canonical
		 * string as UTF-8. It then Base64-encodes the 32-byte digest, which gives a 44-character
		 * string. Any failure is rethrown unchecked.
		 */
		private String getAuthHash(String canonicalString) throws Exception {
			String hash = null;
			try {
				hash = Base64.getEncoder()
						.encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8"))
								.hashString(canonicalString, Charset.forName("UTF-8")).asBytes());

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return hash;
		}
		

		/**
		 * Requires a top-level "data" array. A session request with subType clientInfo, in any
		 * letter case, takes the path that fills in user ids. Every other request maps each row
		 * object to one element whose children are named after its keys, in iterator order.
		 */
		private void parse(String response, Element eventResult, String type, Context ctx, ActionRequest req)
				throws Exception {
			try {
				final JSONObject jsonObject = new JSONObject(response);
				final JSONArray jsonArray = jsonObject.getJSONArray("data");
				if (req.contains(Asset.ID) && req.getString("subType").equalsIgnoreCase("clientInfo")) {
					setSessionUserDetail(ctx, req, jsonArray, eventResult);
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						final JSONObject jsonObj = jsonArray.getJSONObject(i);
						Iterator keyIterator = jsonObj.keys();
						final Element score = new Element(type);
						while (keyIterator.hasNext()) {
							final String key = keyIterator.next().toString();
							// JSON keys become XML element names. A key that is not a valid XML
							// name makes JDOM throw, and that exception is not a JSONException, so
							// it is not caught below.
							final Element keyElement = new Element(key);
							final Object value = jsonObj.get(key);
							// Both branches produce the same text. A JSON null value becomes the
							// literal text "null".
							if (value instanceof String) {
								keyElement.addContent(value.toString());
							} else {
								keyElement.addContent(String.valueOf(value));
							}
							score.addContent(keyElement);
						}
						eventResult.addContent(score);
					}
				}
			} catch (JSONException ex) {
				logger.error("Parsing exception " + ex.getMessage());
			}
		}

		/**
		 * Fills a null userId from the ticket-to-session map before converting each row. Elements
		 * are always named clientInfos, even when subType was sent as, for example, "CLIENTINFO",
		 * which would give the other path the name "CLIENTINFOs".
		 */
		private void setSessionUserDetail(Context ctx, ActionRequest req, final JSONArray jsonArray,
				final Element eventResult) throws Exception {
			final Map<String,String> sessionUser = getSessionUserDetail(ctx, req.getId(Sco.ID), req.getId(Asset.ID));
			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject jsonObj = jsonArray.getJSONObject(i);
				final Element score = new Element("clientInfos");
				if (jsonObj.has("userTicket") && jsonObj.isNull("userId")) {
					// If the ticket is absent from the map, get returns null. org.json's put with
					// a null value removes the key, so that row ends up with no userId child at
					// all.
					jsonObj.put("userId", sessionUser.get(jsonObj.get("userTicket")));
				}
				// taken after the put so that an added key doesn't invalidate the iterator
				Iterator keyIterator = jsonObj.keys();

				while (keyIterator.hasNext()) {
					final String key = keyIterator.next().toString();
					final Element keyElement = new Element(key);
					final Object value = jsonObj.get(key);
					if (value instanceof String) {
						keyElement.addContent(value.toString());
					} else {
						keyElement.addContent(String.valueOf(value));
					}
					score.addContent(keyElement);
				}
				eventResult.addContent(score);
			}
		}
	}


	/**
	 * Maps each transcript ticket to its session id for the given sco and asset. When two rows
	 * share a ticket, the later row wins. The map is created before the query runs, so a failure
	 * returns an empty or partly filled map rather than null.
	 */
	public static Map<String, String> getSessionUserDetail(Context ctx, Id scoId, Id assetId) {
		Map<String, String> sessionUser = null;
		try { 
			sessionUser = new HashMap<String, String>();
			final Rows rows = ReportingDAL.getSessionUserWithTicket(ctx, scoId, assetId);
			for (Iterator<Row> rowIterator = rows.iterator(); rowIterator.hasNext();) {
				final Row row = rowIterator.next();
				sessionUser.put(row.getString(Transcript.TICKET), row.getString(Transcript.SESSION_ID));
			}
		}catch (Exception ex) { 
			logger.info("exception ");
		}
		return sessionUser;
	}
	
	private static class SessionEngagementDashboardReport extends ActionHandler {

		@Override
		public String getName() {
			return "session-engagement-dashboard-report";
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
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			final Id scoId = req.getId(Sco.ID);
			final Row roomInfo = ctx.fetch(new Sco(scoId));
			
			boolean accountLevelEngagementValue = false ; 
			boolean isWebrtcRoom = false ;
			
			accountLevelEngagementValue = EventManager.isEngagementDashboardReportEnabled(ctx, scoId,
					FieldName.AF_ENGAGEMENT_DASHBOARD_ACCOUNT_LEVEL, true);

			// Any failure reading WebRTC info leaves isWebrtcRoom false, which disables the
			// feature for this room.
			try {
				final Row webRTCInfoForMeeting = ConnectApplicationServerDAL.getWebRTCInfoRow(ctx, roomInfo);
				if (webRTCInfoForMeeting != null && webRTCInfoForMeeting.getBoolean("webrtc-option-is-selected")) {
					isWebrtcRoom = true;
				}
			}catch (Exception e) { 
				
			}
			boolean featureEnabled =  ConfigProperty.enabledEngagementDashboard && accountLevelEngagementValue && isWebrtcRoom;
			final Row engagementDashboardReport = Row.emptyRow();
			engagementDashboardReport.set("enabled", featureEnabled);
			if (featureEnabled) {
				final long scoMaxVersion = ScoDAL.getMaxVersion(ctx, scoId, ScoAsset.TYPE_FCS_MEETING);
				// When no minimum is stored, the default is the version after the current maximum.
				// For example, a maximum of 7 gives minVersion 8.
				final long engagementDashboardMinVersion = getEngagementSessionMinVersion(ctx, scoId,
						FieldName.AF_ENGAGEMENT_SESSION_MIN_VERSION, scoMaxVersion + 1);
				engagementDashboardReport.set("minVersion", engagementDashboardMinVersion);
				try {
					final Row assetRow = ReportingDAL.getMeetingAssetForVersion(ctx,
							scoId, scoMaxVersion);
					final Date endDate = assetRow.getDate(Asset.DATE_END);
					
					
					// waitingForPlatformVersion is set while the latest session is running or has
					// ended less than platformWaitingTime minutes ago. With a wait of 15, a
					// session that ended 5 minutes ago is flagged and one that ended 20 minutes
					// ago is not.
					if (endDate == null ) {//meeting in progress
						engagementDashboardReport.set("waitingForPlatformVersion", scoMaxVersion);
					}else {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(endDate);
						calendar.add(Calendar.MINUTE, ConfigProperty.platformWaitingTime); 
						final Date newEndDate = calendar.getTime();
						final Date now = new Date() ;
						if (newEndDate.after(now)) { 
							engagementDashboardReport.set("waitingForPlatformVersion", scoMaxVersion);
						}
					}
				} catch (Exception e) {
				}
			}
			
			resp.add("engagement-session-dashboard-report", engagementDashboardReport);
			
		}
	}	
	
	/**
	 * Reads the stored ACL field's "value" for the sco. It keeps the default when the global flag
	 * is off or the lookup throws, for example when no row exists.
	 */
	private static long getEngagementSessionMinVersion(Context ctx, Id scoId, String fieldId, long defaultValue) {
		long engagementSessionMinVersion = defaultValue;
		if (ConfigProperty.enabledEngagementDashboard) {
			try {
				Row versionRow = ACLDAL.getAclFieldValueById(ctx, scoId,
						fieldId);
				engagementSessionMinVersion = versionRow.getLong("value");
			} catch (Exception e) {
				logger.info("Engagement session min version not found.");
			}
		}
		return engagementSessionMinVersion;
	}
	
	

}

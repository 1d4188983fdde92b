package com.lanvadex.breeze.ccapp;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CCAppDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.CCAPPProvider;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CCAPPManager extends ActionDispatcher {

	public CCAPPManager() {
		// Constructed only for its constructor's side effects; the reference is discarded. This
		// runs once per CCAPPManager instance, unlike the static blocks below.
		new sendCCMessage();
	}

	private static final Logger logger = LogManager.getLogger(CCAPPManager.class);

	private static final String AMS_CC_METHOD_NAME = "sendCCMessage"; // name of the method in AMS

	private static final String CCHANDLER = "/service/ccsvc"; // internal handler on CPS to handle Closed Caption request

	/**
	 * Creates Closed Captioning Provider
	 */
	static {
		// Static initializers run once, when the class is loaded, however many managers are
		// created.
		new CCAppCreateToken();
	}

	/**
	 * Disables Closed Captioning Provider
	 */
	static {
		new CCAppDisableToken();
	}

	/**
	 * Dispatches the caption message to the meeting's application instance.
	 * 
	 * @param ctx
	 *            Context
	 * @param scoID
	 *            SCO_ID of the meeting
	 * @param captionData
	 *            token and caption message to send
	 */
	private static void sendCCMessegeAppServer(Context ctx, Id scoID, CaptionsData captionData)
			throws StatusException, Exception {
		ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
		req2.set("token", captionData.getToken());
		req2.set(CCAPPProvider.SCO_ID, scoID);
		req2.set("message", captionData.getMessage());
		req2.set("method-name", CCAPPManager.AMS_CC_METHOD_NAME);
		ActionResponse resp = new ActionResponse();
		ctx.dispatch("send-cc-message", req2, resp);

		// Any non-OK status becomes ErrorInForwarding, and the underlying status is not passed on.
		if (ActionResponse.OK != resp.getStatus()) {
			throw new StatusException.CCCaptioningError.ErrorInForwarding();
		}
	}

	/**
	 * 
	 * @param ctx
	 * @param scoId
	 * --Get the host the active meeting is mapped to
	 * --if that host is this CPS, send the message to the application server
	 * --otherwise forward the request to the CPS hosting the meeting
	 * @param captionData
	 * @throws StatusException
	 */
	public static void handleCCData(Context ctx, Id scoId, CaptionsData captionData)
			throws StatusException, Exception {

		String hostname = null;
		String token = null;

		// Get Host info mapped to the meeting
		Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
		// With no active host mapping for the SCO, the caption is dropped silently and no error is
		// raised.
		if (hostScoMapInfo != null) {

			Id hostID = hostScoMapInfo.getId(Host.ID);
			Id cpsHostId = ConfigProperty.hostId;

			// If both the host Ids are same then forward it to the AMS-CC
			// method or else forward request to the internal CPS
			if (hostID.getDatabaseId() == cpsHostId.getDatabaseId()) {
				// The SCO id is taken from the mapping row, not from the caller's argument.
				Id scoID = hostScoMapInfo.getId(CCAPPProvider.SCO_ID);
				sendCCMessegeAppServer(ctx, scoID, captionData);
			} else {
				hostname = hostScoMapInfo.getString(Host.NAME);
				token = captionData.getToken();
				String ccURL = createClosedCaptioningURL(hostname, token);
				logger.info("internal CPS request forwarding with hostname" + hostname);
				forwardInternalCPSRequest(ccURL, captionData);
			}

		}

	}

	/**
	 * Posts the caption message to the given CPS closed captioning URL.
	 * 
	 * @param ccURL
	 *            Stream URL to write text/plane data
	 * 
	 * @throws Exception
	 *             on any error
	 * 
	 */
	public static void forwardInternalCPSRequest(String ccURL, CaptionsData captiondata) throws Exception {

		URL finalURL = new URL(ccURL);
		BufferedReader in = null;
		BufferedOutputStream out = null;
		try {
			URLConnection connection = finalURL.openConnection();
			HttpURLConnection http = (HttpURLConnection) connection;
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/plane");
			// The token travels both as a header and as the query parameter built in
			// createClosedCaptioningURL.
			http.setRequestProperty("token", captiondata.getToken());
			String payload = captiondata.getMessage();
			// Content-Length counts UTF-8 bytes, not characters. For example, "é" is one char but
			// two bytes.
			byte[] body = payload.getBytes("UTF-8");
			http.setRequestProperty("Content-Length", String.valueOf(body.length));
			// The body must be written before getInputStream(), which sends the request. For a 4xx
			// or 5xx reply, HttpURLConnection throws an IOException, so a failing remote node
			// surfaces as an exception from this method.
			connection.getOutputStream().write(body);
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			// The reply is drained line by line, and line breaks are dropped when appending.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}

	}

	/**
	 * @param hostname
	 * @param token
	 *            closed captioning token
	 * @return
	 */
	private static String createClosedCaptioningURL(String hostname, String token) {
		String proto = ConfigProperty.internalCPSProto;
		String ccURL = proto + "://" + hostname + CCHANDLER + "?" + "token=" + token;
		return ccURL;
	}

	/**
	 *
	 * Sends a closed caption message to the meeting instance
	 *
	 */
	private static class sendCCMessage extends ActionHandler {
		public long getAccess() {
			return 5;
		}

		public String getModuleId() {
			return null;
		}

		public String getName() {
			return "send-cc-message";
		}

		public int getUpdate() {
			return 1;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Uses the account from the request when present. Otherwise it is derived from the
			// meeting SCO.
			Id accountId = req.contains(Account.ID) ? req.getId(Account.ID)
					: MeetingDAL.getAccount(ctx, req.getId(Sco.ID));			
			String instanceName = RTMPManager.getMeetingInstance(accountId, req.getId(Sco.ID));
			Map response = (Map) RTMPHandler.sendMessage(instanceName, "meetingAction", req.getMap(), false, false,
					false);
			// Status is reported OK whenever sendMessage returns without throwing. The RTMP reply
			// is not inspected.
			Row re = Row.emptyRow();
			re.set("status", "OK");
			resp.add(getName(), re);

		}
	}

	private static class CCAppCreateToken extends ActionHandler {

		public String getName() {
			return "ccapp-create-token";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5;
		}

		public String getModuleId() {
			return "ACCOUNT";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// get values from Request
			Id scoID = req.getId(CCAPPProvider.SCO_ID);
			// Permission is checked before any id lookup or write.
			ctx.checkPermissions(Context.Perm.MODIFY, scoID);
			Id principalID = req.getId(CCAPPProvider.PRINCIPAL_ID);
			Id accountID = req.contains(Account.ID) ? req.getId(Account.ID)
					: MeetingDAL.getAccount(ctx, req.getId(Sco.ID));
			// create a client specific random key and add it to row
			CCAPPProvider ccAppProvider = new CCAPPProvider();
			// Each call stores a new provider row with a fresh 30-character token. Earlier tokens
			// for the same SCO stay enabled.
			String token = SecureHashUtil.getRandomString(30);
			ccAppProvider.set(CCAPPProvider.CCAPP_PROVIDER_ID, ctx.getNextId());
			ccAppProvider.set(CCAPPProvider.TOKEN, token);
			ccAppProvider.set(CCAPPProvider.SCO_ID, scoID);
			ccAppProvider.set(CCAPPProvider.ACCOUNT_ID, accountID);
			ccAppProvider.set(CCAPPProvider.PRINCIPAL_ID, principalID);
			ccAppProvider.set(CCAPPProvider.DISABLED, false);
			ccAppProvider.set(CCAPPProvider.DATE_MODIFIED, ctx.getDate());
			ctx.update(ccAppProvider);

			Row response = Row.emptyRow();
			response.set("token-created", "OK");
			// The caller receives the stored provider row, including the new token.
			resp.add(getName(), ccAppProvider);

		}
	}

	private static class CCAppDisableToken extends ActionHandler {

		public String getName() {
			return "ccapp-disable-token";
		}

		public int getUpdate() {
			return 2;
		}

		public long getAccess() {
			return 5;
		}

		public String getModuleId() {
			return "ACCOUNT";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			String token = req.getString(CCAPPProvider.TOKEN);
			Id scoID = req.getId(CCAPPProvider.SCO_ID);
			ctx.checkPermissions(Context.Perm.MODIFY, scoID);

			// get provider ID
			Row ccRow = CCAppDAL.getCCInfoProviderId(ctx, token, scoID);

			Id ccProviderId = ccRow.getId(CCAPPProvider.CCAPP_PROVIDER_ID);
			CCAPPProvider ccAppProvider = new CCAPPProvider(ccProviderId);
			// The row is marked disabled rather than deleted.
			ccAppProvider.set(CCAPPProvider.DISABLED, true);
			ccAppProvider.set(CCAPPProvider.DATE_MODIFIED, ctx.getDate());
			ctx.update(ccAppProvider);

			Row response = Row.emptyRow();
			response.set("token-disabled", "OK");
			resp.add(getName(), response);

		}
	}

	/**
	 * test if Closed Captioning is enabled on node level and validate if accont
	 * has Closed Captioning Feature,
	 * 
	 * @param ctx
	 *            Context
	 * @param accountID
	 *            id of the account to check
	 * @return
	 */
	public static boolean isClosedCaptioningEnabled(Context ctx,Id accountID) {
		// initialize service to false
		boolean accountLevelCCValue = false;
		// first check if service is enabled at node level
		if (ConfigProperty.closedCaptioningEnabled) {
			Row accountLeveCCFeature = null;
			try {				
				// A null account yields false without any lookup.
				if(accountID!=null){										
					accountLeveCCFeature = ACLDAL.getAclFieldValueById(ctx, accountID,
							FieldName.AF_CLOSED_CAPTIONING_FEATURE_ACCOUNT_LEVEL);					
					accountLevelCCValue = accountLeveCCFeature.getBoolean("value");
				}				
			} catch (Exception e) {
				// Any lookup failure, such as a missing ACL value for the account, leaves the
				// result false.
				logger.info("Account Level CC Feature is not configured for this accont.");
			}
		}
		
		// True only when both the node-level flag and the account-level value are set.
		return accountLevelCCValue;

	}
	
	/**
	 * test if Closed Captioning is enabled on node level and validate if the
	 * account of the token has Closed Captioning Feature,
	 * 
	 * @param ctx
	 *            Context
	 * @param ccToken
	 *            closed captioning token
	 * @return
	 */
	public static boolean isClosedCaptioningEnabled(Context ctx,String ccToken) {
		// initialize service to false
		boolean accountLevelCCValue = false;
		// first check if service is enabled at node level
		if (ConfigProperty.closedCaptioningEnabled) {
			Row accountLeveCCFeature = null;
			try {				
				accountLeveCCFeature = CCAppDAL.isCCEnabledAccount(ctx, ccToken,
						FieldName.AF_CLOSED_CAPTIONING_FEATURE_ACCOUNT_LEVEL);					
	
				// Any returned row counts as enabled. Unlike the Id overload, no "value" field is
				// read here.
				if(accountLeveCCFeature!=null) { accountLevelCCValue = true; }				
			} catch (Exception e) {
				logger.info("Account Level CC Feature is not configured for this accont.");
			}
		}		
		return accountLevelCCValue;

	}


	/** Whether the account-level auto captioning feature is on for the account. */
	public static boolean isAutoCaptioningEnabled(Context ctx, Id accountID) {
		try {
			return accountID != null && ACLDAL.getAclFieldValueById(ctx, accountID, FieldName.AF_AUTO_CAPTIONING_FEATURE_ACCOUNT_LEVEL).getBoolean("value");
		} catch (Exception e) {
			logger.info("Account Level auto captioning is not configured for this account.");
			return false;
		}
	}

	/** The auto captioning language chosen for the account, or null when none is set. */
	public static String getLanguageSelectedAtAccount(Context ctx, Id accountID) throws Exception {
		try {
			return ACLDAL.getAclFieldValueById(ctx, accountID, FieldName.AF_AUTO_CAPTIONING_LANGUAGE_SELECTED).getString("value");
		} catch (StatusException.NoData e) {
			return null;
		}
	}
}

/*
 * Stores and reads the WebRTC data of meetings: channel tickets that tie an asset to a sco, the
 * server and client URL pair kept per ticket, hidden recording and edit-recording sessions,
 * recording duration and size, and the flags that decide whether WebRTC is offered or switched on.
 * Two process-wide caches sit in front of the PPS_CHANNEL_TICKETS lookups, so a URL lookup by
 * asset goes from asset id to ticket and then from ticket to the parsed URL pair. The session
 * builders open their own Context and transaction, get or create a hidden principal, grant it
 * rights on the sco, insert a session row and hand URLs back through the caller's map. The flag
 * methods combine global configuration, account fields, sco fields and account features, and
 * getWebRTCInfoRow assembles them into one Row for either a sco or an account.
 */
package com.adobe.connect.dal;

import com.adobe.connect.cache.PrettyGoodCache;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectApplicationServerDAL {
	private static final Logger logger = LogManager.getLogger(ConnectApplicationServerDAL.class);

	/**
	 * Marker cached for an asset that has no channel ticket row, so later lookups of that asset
	 * skip the database; callers compare against it as well as against null.
	 */
	public static final String NO_CHANNEL_TICKET = "none";

	public static final String WEBRTC_OPTION_IS_SELECTED = "webrtc-option-is-selected";
	public static final String WEBRTC_OPTION_IS_SELECTABLE = "webrtc-option-is-selectable";
	public static final String ENHANCED_NOISE_SUPPRESSION_IS_SELECTED = "enhanced-noise-supression-is-selected";
	public static final String ENHANCED_NOISE_SUPPRESSION_IS_SELECTABLE = "enhanced-noise-supression_is-selectable";
	public static final String ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS = "webrtc-anonymize-recordings-options";
	public static final String ANONYMIZE_RECORDING = "anonymize-recording";
	public static final String ANONYMIZE_ALL_RECORDINGS = "anonymize-all";
	public static final String PROVIDE_OPTION_TO_ANONYMIZE_ON_RECORDING_START = "option-to-anonymize";
	public static final String HOST_ANONYMIZATION_OPTION = "host-anonymization-option";
	public static final String WEBRTC_ADMIN_ACCOUNT_OPTION = "webrtc-admin-account-option-selectable";
	public static final String WEBRTC_MEETINGS_CAN_LAUNCH_IN_APP = "webrtc-meetings-can-launch-in-app";
	public static final String WEBRTC_CONNECTION_TEST_PAGE_URL = "webrtc-connection-test-page-url";
	/**
	 * Channel tickets start with one of these two prefixes, set in createAssetChannelTicket, and
	 * getWebRTCInfoRowForMeetingAssetId reads the LK- prefix back to set USE_LIVEKIT_AUDIO_VIDEO.
	 */
	public static final String WEBRTC_LS_MEETING_PREFIX = "LS-";
	public static final String WEBRTC_LK_MEETING_PREFIX = "LK-";
	/**
	 * Permission that createWebRTCRecordingSession gives the hidden recording user on the sco, and
	 * resets an existing entry to when it differs.
	 */
	public static final String RECORDING_USER_PERMISSION = AclEntry.VIEW;
	public static final String ACCOUNT_ANONYMIZE_RECORDING = "account-anonymize-recordings"; 
	public static final String WEBRTC_RECORDING_RESOLUTION = "webrtc-recording-resolution";
	public static final String WEBRTC_FULL_HD_RECORDING_DISABLED = "webrtc-full-hd-recording-disabled";
	public static final String SHOW_ENTRY_PAGE_FOR_MEETING_ROOM = "show-entry-page";
	public static final String IS_ENTRY_PAGE_FOR_SELECTED_MEETING_ROOM = "is-entry-page-selected";
	public static final String IS_EASE_OF_USE_ENABLED = "is-ease-of-use-enabled";
	public static final String USE_LIVEKIT_AUDIO_VIDEO = "use-livekit-audio-video";

	/**
	 * Holds the server and client URL pair for one channel ticket, as parsed from or written to
	 * the NCC_CLUSTER_URL column.
	 */
	private static class CASUrlWrapper {
		private final String serverApiUrl;
		private final String clientApiUrl;
		private static Gson gson = new Gson();
		
		private CASUrlWrapper(String serverApiUrl, String clientApiUrl) {
			this.serverApiUrl = serverApiUrl;
			this.clientApiUrl = clientApiUrl;
		}
		
		//the stored value is a JSON array prefixed with a single space, which is skipped here
		private static CASUrlWrapper getFromString(String str) throws Exception {
			// The leading space is dropped and the rest is read as a JSON string array, where
			// element 0 is the server URL and element 1 the client URL; an array with fewer than
			// two elements throws ArrayIndexOutOfBoundsException.
			String[] urls = gson.fromJson(str.substring(1), String[].class);
			return new CASUrlWrapper(urls[0], urls[1]);
		}

		private String toEncodedString() throws Exception {
			String[] sarr = new String[] { serverApiUrl, clientApiUrl };
			// Produces the stored form read by getFromString, for example server "a" and client
			// "b" become the text ' ["a","b"]' with the leading space.
			return ' ' + gson.toJson(sarr);
		}
		
	}
	
	/**
	 * Keyed by channel ticket; entries expire after webRTCChannelTicketUrlCacheTTLSeconds and are
	 * refreshed by setCasUrlForChannelTicket.
	 */
	private static final PrettyGoodCache<CASUrlWrapper> channelTicketUrlCache = PrettyGoodCache.createCache("channel-ticket-url-cache");
	/**
	 * Keyed by the asset's database id as a decimal string, and can hold the NO_CHANNEL_TICKET
	 * marker as a cached negative answer.
	 */
	private static final PrettyGoodCache<String> assetIdChannelTicketCache = PrettyGoodCache.createCache("asset-id-channel-ticket-cache");
	
	public static String getCASClientUrlForAssetId(Context ctx, Id assetId) throws Exception {
		CASUrlWrapper wrapper = getCASUrlBaseForAssetId(ctx, assetId);
		return wrapper == null ? null : wrapper.clientApiUrl;
	}

	public static String getCASServerUrlForChannelTicket(Context ctx, String channelTicket) throws Exception {
		CASUrlWrapper wrapper = getCASUrlBaseForChannelTicket(ctx, channelTicket);
		return wrapper == null ? null : wrapper.serverApiUrl;
	}
	
	public static String getCASClientUrlForChannelTicket(Context ctx, String channelTicket) throws Exception {
		CASUrlWrapper wrapper = getCASUrlBaseForChannelTicket(ctx, channelTicket);
		return wrapper == null ? null : wrapper.clientApiUrl;
	}
	
	/**
	 * Returns null both when the asset has no ticket and when the ticket has no URL column value,
	 * so the public getters return null in either case.
	 */
	private static CASUrlWrapper getCASUrlBaseForAssetId(Context ctx, Id assetId) throws Exception {
		String channelTicket = getChannelTicketForAssetId(ctx, assetId);
		if (channelTicket == null || NO_CHANNEL_TICKET.equals(channelTicket))
			return null;
		return getCASUrlBaseForChannelTicket(ctx, channelTicket);
	}

	private static CASUrlWrapper getCASUrlBaseForChannelTicket(Context ctx, String channelTicket) throws Exception {
		// A cache hit returns without a query; only a non-null column value is cached, so a ticket
		// whose URL is still null is queried again on every call.
		CASUrlWrapper url = channelTicketUrlCache.cacheLookup(channelTicket);
		if (url != null) return url; 
		Statement ps = ctx.prepareStatement("SELECT NCC_CLUSTER_URL from PPS_CHANNEL_TICKETS WITH (NOLOCK) where CHANNEL_TICKET=?");
		ps.setSensitiveString(1, channelTicket);
		Row row = ps.getRow();
		String str = row.getString("ncc-cluster-url");
		CASUrlWrapper wrapper = null;
		if (str != null) {
			wrapper = CASUrlWrapper.getFromString(str);
			channelTicketUrlCache.cacheObject(channelTicket, wrapper, ConfigProperty.webRTCChannelTicketUrlCacheTTLSeconds);
		}
		return wrapper;
	}
	
	/**
	 * Writes the encoded pair and then replaces the cache entry, so reads in this process see the
	 * new URLs without waiting for the old entry's TTL.
	 */
	public static void setCasUrlForChannelTicket(Context ctx, String channelTicket, String serverUrl, String clientUrl) throws Exception {
		CASUrlWrapper wrapper = new CASUrlWrapper(serverUrl, clientUrl);
		Statement ps = ctx.prepareStatement("UPDATE PPS_CHANNEL_TICKETS set NCC_CLUSTER_URL=? where CHANNEL_TICKET=?");
		ps.setString(1, wrapper.toEncodedString());
		ps.setSensitiveString(2, channelTicket);
		ps.executeUpdate();
		channelTicketUrlCache.cacheObject(channelTicket, wrapper, ConfigProperty.webRTCChannelTicketUrlCacheTTLSeconds);
	}
		
	public static Id getLatestScoAssetId(Context ctx, Id sco) throws Exception {
		// Sorting by version descending and taking the top row yields the asset of the newest
		// version of the sco.
		Statement ps = ctx.prepareStatement("select top 1 asset_id from pps_sco_assets WITH (NOLOCK) where sco_id=? order by version desc");
		ps.setId(1, sco);
		return ps.getRow().getId("asset-id");
	}
	
	public static Row getChannelTicket(Context ctx, String channelTicket) throws Exception {		
		Statement ps = ctx.prepareStatement("SELECT " + (new AssetChannelTicket()).getSelectStar() + " FROM PPS_CHANNEL_TICKETS WITH (NOLOCK) WHERE channel_ticket = ? " );
		ps.setSensitiveString(1, channelTicket);		
		return ps.getRow();
	}
	
	public static String getChannelTicketForAssetId(Context ctx, Id assetId) throws Exception {
		String cacheKey = Long.toString(assetId.getDatabaseId());
		// A hit is decided by the returned wrapper, not by its value, and the cached result is
		// returned as is.
		PrettyGoodCache.CachedResult<String> cachedResult = assetIdChannelTicketCache.rawCacheLookup(cacheKey);
		if (cachedResult != null) {
			return cachedResult.result;
		}
		Statement ps = ctx.prepareStatement("SELECT channel_ticket from PPS_CHANNEL_TICKETS WITH (NOLOCK) where ASSET_ID=?");
		ps.setId(1, assetId);
		String channelTicket;
		try {
			Row row = ps.getRow();
			channelTicket = row.getString("channel-ticket");
		} catch (StatusException.NoData e) {
			channelTicket = NO_CHANNEL_TICKET;
		}
		assetIdChannelTicketCache.cacheObject(cacheKey, channelTicket, ConfigProperty.webRTCChannelTicketAssetIdCacheTTLSeconds);
		return channelTicket;
	}
	
	/**
	 * Drops rows whose loginKey column equals the configured recording user name and keeps the
	 * rest in their order; with WebRTC features off the same Rows object comes back unchanged.
	 */
	public static Rows filterOutRecordingSessionUser(Rows rows, String loginKey) throws Exception {
		if(ConfigProperty.enableWebRTCFeatures) {
			List<Row> newRows = new LinkedList<Row>();
			Iterator<Row> r = rows.iterator();
			Row row;
			while(r.hasNext()){
				row = r.next();
				// Rows lacking the loginKey column are kept, since contains is checked before the
				// value is compared.
				if(row.contains(loginKey) && row.getString(loginKey).equals(ConfigProperty.webRTCRecordingUserName)){
					continue;
				}else{
					newRows.add(row);
				}				
			}
			return Rows.getRows(newRows);
		}else{
			return rows;
		}
	}
	/**
	 * create a session for the hidden webRTC edit-recording user and put the recording download url into dataMap
	 */
	public static void createWebRTCEditRecordingSession(Context callingCtx, Id scoID, Map<String, String> dataMap) throws Exception {
		// The sco is read through the caller's context; everything written afterwards goes through
		// the separate ctx below, which has its own transaction.
		Row recordingScoRow = callingCtx.fetch(new Sco(scoID));
		if(recordingScoRow == null){
			throw new StatusException.NoData();
		}
		Context ctx = new Context("webrtc-edit-recording-session");
		try {
			ctx.beginTrans();
			Id scoAccountId = callingCtx.getAccount(); 
			Id principalId;

			// Get the fake webrtc role
			try {
				// The hidden user is looked up by login within the sco's account, so each account
				// gets its own edit-recording principal.
				Row principal = PrincipalDAL.getPrincipalByLoginNoPass(ctx,
								ConfigProperty.webRTCEditRecordingUserName, scoAccountId);
				principalId = principal.getId(Principal.ID);
			} catch (StatusException.NoData e) {
				// We need to create it
				// ACL object
				principalId = ctx.getNextId();
				Acl acl = new Acl();
				acl.set(Acl.ID, principalId);
				acl.set(Acl.PARENT_ID, scoAccountId);
				ctx.update(acl);

				// principal object
				Principal principal = new Principal();
				principal.set(Principal.ID, principalId);
				principal.set(Principal.IS_HIDDEN, true);
				principal.set(Principal.TYPE, Principal.TYPE_PROXY_VIEWER);
				principal.set(Principal.NAME, ConfigProperty.webRTCEditRecordingUserName);
				principal.set(Principal.LOGIN, ConfigProperty.webRTCEditRecordingUserName);
				principal.set(Principal.ACCOUNT_ID, scoAccountId);
				ctx.update(principal);

				// user object
				User user = new User();
				user.set(User.ID, principalId);
				ctx.update(user);
			}

			// Our Fake User needs permissions to the sco
			Row entry = new AclEntry();
			entry.set(AclEntry.ID, scoID);
			entry.set(AclEntry.PRINCIPAL_ID, principalId);
			entry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
			ctx.update(entry);

			// generate our replacement session creds
			long sessionId = ctx.getNextId().getDatabaseId() + 10000000;
			String cookie = BaseServlet.generateSessionCookie();
			//Sets the tracker for the timeout 
			Calendar sessionExpiration = Calendar.getInstance();
			sessionExpiration.setTime(ctx.getDate());
			sessionExpiration.add(Calendar.MINUTE, ConfigProperty.webRTCEditRecordingUserSessionTimeoutMinutes);
			
			// The sixth parameter binds the computed expiration time into the DISABLED column,
			// while DATE_CREATED comes from the database clock.
			Statement ps = ctx.prepareStatement("INSERT INTO PPS_USER_SESSIONS"
							+ "    (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED, IP_ADDRESS, NAME, DISABLED)"
							+ " VALUES" + "    (?,?,?, CURRENT_TIMESTAMP, ?,?,?)");

			int idx = 1;
			ps.setLong(idx++, sessionId);
			ps.setId(idx++, principalId);
			ps.setSensitiveString(idx++, cookie);
			ps.setString(idx++, "127.0.0.1");
			ps.setString(idx++, ConfigProperty.webRTCEditRecordingUserName);
			ps.setDate(idx++, sessionExpiration.getTime());
			ps.executeUpdate();

			// The commit happens before the URL is built, so the session row already exists when
			// the caller gets the cookie.
			ctx.commitTrans();
			
			String sessionHeader = "session";
			String accountDomain = ConfigProperty.adminHost;
			// By default the URL uses adminHost and a parameter named "session"; with
			// useSessionHeader on and the secure-session-header feature not disabled for the sco's
			// account, it uses the account's domain and the header name derived from it.
			if (ConfigProperty.useSessionHeader && !FeatureManager.isDisabled(recordingScoRow.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_SECURE_SESSION_HEADER)) {
				accountDomain = CoreDAL.getAccountDomain(ctx,scoAccountId);
				String fixedHostHeaderName = Context.fixHostHeader(accountDomain);
				sessionHeader =  Context.getSessionHeaderName(fixedHostHeaderName);
			}
			// Reads the "version" entry from dataMap as input, and a missing entry puts the text
			// "null" into the recordingVersion parameter.
			String downloadUrl = ConfigProperty.adminProtocol + accountDomain
					+ recordingScoRow.getString(Sco.URL) + ScoAsset.TYPE_OUTPUT
					+ "/output.zip?download=zip&selectionType=recording&recordingVersion="+dataMap.get("version");
			downloadUrl += "&" + sessionHeader + "=" + cookie;
			dataMap.put("downloadUrl", downloadUrl);

		} catch (Throwable e) {
			ctx.failTrans();
			throw e;
		} finally {
			ctx.close();
		}
	}

	/**
	 * create a session for the hidden webRTC recording user and put the recording url and ticket into dataMap
	 */
	public static void createWebRTCRecordingSession(Context callingCtx, String channelTicket, Map<String, String> dataMap) throws Exception {
		// The ticket row is read through the caller's context; its sco id and asset id feed the
		// sco fetch and the transcript below.
		Row assetChannelTicket = ConnectApplicationServerDAL.getChannelTicket(callingCtx, channelTicket);
		if(assetChannelTicket == null){
			throw new StatusException.NoData();
		}
		Context ctx = new Context("webrtc-recording-session");
		try {
			ctx.beginTrans();
			
			Row sco = new Sco(assetChannelTicket.getId(AssetChannelTicket.SCO_ID));
			sco = ctx.fetch(sco);
			Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
			
			Id principalId;
			
			// Get or create the hidden webrtc recording user
			try {
				Row principal = PrincipalDAL.getPrincipalByLoginNoPass(ctx, ConfigProperty.webRTCRecordingUserName, scoAccountId);
				principalId = principal.getId(Principal.ID);
			} catch (StatusException.NoData e) {
				// We need to create it
				// ACL object
				principalId = ctx.getNextId();
				Acl acl = new Acl();
				acl.set(Acl.ID, principalId);
				acl.set(Acl.PARENT_ID, scoAccountId);
				ctx.update(acl);

				// principal object
				Principal principal = new Principal();
				principal.set(Principal.ID, principalId);
				principal.set(Principal.IS_HIDDEN, true);
				principal.set(Principal.TYPE, Principal.TYPE_PROXY_VIEWER);
				principal.set(Principal.NAME, ConfigProperty.webRTCRecordingUserName);
				principal.set(Principal.LOGIN, ConfigProperty.webRTCRecordingUserName);
				principal.set(Principal.ACCOUNT_ID, scoAccountId);
				ctx.update(principal);

				// user object
				User user = new User();
				user.set(User.ID, principalId);
				ctx.update(user);
			}
			
			// Our Fake User needs permissions to the sco
			Row entry = new AclEntry();
			entry.set(AclEntry.ID, sco.getId(Sco.ID));
			entry.set(AclEntry.PRINCIPAL_ID, principalId);
			try {
				Row row =ctx.fetch(entry);
				//a permission entry already exists
				if (!RECORDING_USER_PERMISSION.equals(row.getString(AclEntry.PERMISSION))) {
					logger.info("webrtc recording user had wrong permissions for sco " + sco.getString(Sco.ID) + ", updating from " + row.getString(AclEntry.PERMISSION) + " to " + RECORDING_USER_PERMISSION);
					entry.set(AclEntry.PERMISSION, RECORDING_USER_PERMISSION);
					ctx.update(entry);
				}
				
			} catch (StatusException.NoData e) {
				logger.info("giving webrtc recording user view permissions for sco " + sco.getString(Sco.ID));
				entry.set(AclEntry.PERMISSION, RECORDING_USER_PERMISSION);
				ctx.update(entry);
			}

			// generate our replacement session creds
			long sessionId = ctx.getNextId().getDatabaseId() + 10000000;
			String cookie = BaseServlet.generateSessionCookie();
			//Sets the tracker for the timeout 
			Calendar sessionExpiration = Calendar.getInstance();
			sessionExpiration.setTime(ctx.getDate());
			sessionExpiration.add(Calendar.MINUTE, ConfigProperty.webRTCRecordingUserSessionTimeoutMinutes);
			
			Statement ps = ctx.prepareStatement("INSERT INTO PPS_USER_SESSIONS"
							+ "    (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED, IP_ADDRESS, NAME, DISABLED)"
							+ " VALUES" + "    (?,?,?, CURRENT_TIMESTAMP, ?,?,?)");

			int idx = 1;
			ps.setLong(idx++, sessionId);
			ps.setId(idx++, principalId);
			ps.setSensitiveString(idx++, cookie);
			ps.setString(idx++, "127.0.0.1");
			ps.setString(idx++, ConfigProperty.webRTCRecordingUserName);
			ps.setDate(idx++, sessionExpiration.getTime());
			ps.executeUpdate();
			
			// The transcript links the new session, sco, asset and hidden user, and its random
			// 32-character ticket is returned to the caller as recordingUserTicket.
			Transcript transcript = new Transcript();
			String ticket = SecureHashUtil.getRandomString(32);
			transcript.set(Transcript.SESSION_ID, sessionId);
			transcript.set(Transcript.SCO_ID, sco.getString(Sco.ID));
			transcript.set(Transcript.ASSET_ID, assetChannelTicket.getString(AssetChannelTicket.ASSET_ID));
			transcript.set(Transcript.PRINCIPAL_ID, principalId);
			transcript.set(Transcript.PERMISSION, AclEntry.VIEW);
			transcript.set(Transcript.STATUS, Transcript.STATUS_INCOMPLETE);
			transcript.set(Transcript.TICKET, ticket);
			ctx.update(transcript);
			ctx.commitTrans();
			
			String sessionHeader = "session";
			String accountDomain = ConfigProperty.adminHost;
			if (ConfigProperty.useSessionHeader && !FeatureManager.isDisabled(scoAccountId, AccountFeature.FEATURE_SECURE_SESSION_HEADER)) {
				accountDomain = CoreDAL.getAccountDomain(ctx,scoAccountId);
				String fixedHostHeaderName = Context.fixHostHeader(accountDomain);
				sessionHeader =  Context.getSessionHeaderName(fixedHostHeaderName);
			}
			String recordingUrl = ConfigProperty.adminProtocol + accountDomain + sco.getString(Sco.URL);
			// The session cookie goes in the query string under the chosen header name, so later
			// parameters must be appended with "&".
			recordingUrl = recordingUrl +"?"+sessionHeader+"="+cookie;
			// Anonymizing is requested when dataMap has ANONYMIZE_RECORDING equal to "true" or
			// ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS equal to "anonymize-all"; any other value, or a
			// missing key, leaves the URL as it is.
			boolean isAnonymizedByHost = dataMap.containsKey(ANONYMIZE_RECORDING) && "true".equals(dataMap.get(ANONYMIZE_RECORDING));
			boolean isAnonymizedByAccount = dataMap.containsKey(ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS) && "anonymize-all".equals(dataMap.get(ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS));
			if (isAnonymizedByAccount || isAnonymizedByHost)
				recordingUrl += "&anonymize=true";
			// The four entries written here are the outputs of this method; dataMap is read only
			// for the two anonymize keys.
			dataMap.put("recordingUserTicket", ticket);
			dataMap.put("recordingUserName", ConfigProperty.webRTCRecordingUserName);
			dataMap.put("recordingUserPrincipalId", Long.toString(principalId.getDatabaseId()));
			dataMap.put("recordingUrl", recordingUrl);
			
		} catch (Throwable e) {
			ctx.failTrans();
			throw e;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Creates a channel ticket linking the asset to the sco; the prefix tells whether it is a LiveKit meeting
	 */
	public static String createAssetChannelTicket(Context ctx, Id scoId, Id assetId, Date dateCreated, boolean isLkMeeting) throws Exception {		
		// Adding a three-character prefix to 64 random characters gives a 67-character ticket, and
		// the prefix records which meeting type the ticket was made for.
		String channelTicket = SecureHashUtil.getRandomString(64);
		if (isLkMeeting) {
			channelTicket = WEBRTC_LK_MEETING_PREFIX + channelTicket;
		} else {
			channelTicket = WEBRTC_LS_MEETING_PREFIX + channelTicket;
		}
		Statement ps = ctx.prepareStatement("INSERT INTO PPS_CHANNEL_TICKETS( asset_id, sco_id, channel_ticket, date_created) values(?,?,?,?)", false);
				
		ps.setId(1, assetId);
		ps.setId(2, scoId);
		ps.setSensitiveString(3, channelTicket);
		ps.setDate(4, dateCreated);		
		ps.executeUpdate();
		return channelTicket;
	}
	
	public static void addRecordingScoId(Context ctx, String channelTicket, Id scoId) throws Exception {
		// Appends "id," to the comma-separated list; concat with an empty string turns a null
		// column into an empty string, so the first append on a null column stores "123," rather
		// than null.
		Statement ps = ctx.prepareStatement("update PPS_CHANNEL_TICKETS set recording_sco_ids = concat(recording_sco_ids,'')+? where channel_ticket=?");
		ps.setString(1, scoId.getDatabaseId() + ",");
		ps.setSensitiveString(2, channelTicket);
		ps.executeUpdate();
	}
	
	public static void clearWebRTCRecordingPendingStatus(Context ctx, Id scoId) throws Exception {
		// Deletes every pps_actions row that targets the sco, not only one pending action.
		Statement ps = ctx.prepareStatement("delete from pps_actions where target_acl_id=?", false);
		ps.setId(1, scoId);
		ps.executeUpdate();		
	}
	
	public static void updateRecordingDuration(Context ctx, Id recordingScoId, String duration)	throws Exception {
		
		// An empty string means zero. A null value or a non-number throws before anything is
		// written.
		duration = duration.length() == 0 ? "0" : duration;
		
		float dur = Float.parseFloat(duration);
		int recordingDuration = Math.round(dur/1000);

		// For example 125400 ms becomes 125 seconds, which gives 0 hours, 125/60 = 2 minutes and
		// 125 % 60 = 5 seconds, formatted as "00:02:05".
		String recordingDurStr = new Formatter().format("%02d:%02d:%02d",
														recordingDuration / 3600, 
														(recordingDuration / 60) % 60, 
														recordingDuration % 60).toString();  
														
		// The same formatted value is written to both the duration field and the
		// recording-duration field of the recording sco.
		AclField recordingDurationField = new AclField(recordingScoId, FieldName.AF_DURATION);
		recordingDurationField.set(AclField.VALUE, recordingDurStr);
		ctx.update(recordingDurationField);
		
		recordingDurationField = new AclField(recordingScoId, FieldName.AF_RECORDING_DURATION);
		recordingDurationField.set(AclField.VALUE, recordingDurStr);
		ctx.update(recordingDurationField);

		logger.info("Recording file duration for recordingScoId: " + recordingScoId.getDatabaseId() +" is: " + recordingDuration + "(seconds). Final duration string: " + recordingDurStr);
		Rows rows = MeetingDAL.getArchiveLinks(ctx, recordingScoId);
		Iterator<Row> iter = rows.iterator();
		// Only the first archive link returned, if there is one, receives the same two fields; any
		// further links are left unchanged.
		if(iter.hasNext()) {
			Row recordingLinkInfo = iter.next();
			Sco recordingLinkScoId = new Sco(recordingLinkInfo.getId(Sco.ID));
			recordingDurationField = new AclField(recordingLinkScoId, FieldName.AF_DURATION);
			recordingDurationField.set(AclField.VALUE, recordingDurStr);		
			ctx.update(recordingDurationField);
			
			recordingDurationField = new AclField(recordingLinkScoId, FieldName.AF_RECORDING_DURATION);
			recordingDurationField.set(AclField.VALUE, recordingDurStr);
			ctx.update(recordingDurationField);

			logger.info("Recording file duration for recordingScoId(Forced Recording Published Link): " + recordingLinkScoId.getDatabaseId() +" is: " + recordingDuration + "(seconds). Final duration string: " + recordingDurStr);		
		}
	}	
	
	public static void updateRecordingSize(Context ctx, Id recordingScoId, String byteCount) throws Exception {

		// Storage is read before and after the byte count is written, so the quota only moves by
		// the difference this update causes.
		long currentScoUserStorage = ACLDAL.getScoUserStorageKb(ctx, recordingScoId);		
		//asset.byte_count
		long fileSizeBytes = Long.parseLong(byteCount);
		Row outputAssetRow = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
		Asset outputAsset = new Asset(outputAssetRow.getId(Asset.ID));
		outputAsset.set(Asset.BYTE_COUNT, fileSizeBytes);
		ctx.update(outputAsset);

		logger.info("Recording file bytes for recordingScoId: " + recordingScoId.getDatabaseId() +" is: " + fileSizeBytes + "(bytes)."); 
		
		//figure out if the sco's storage usage has changed and adjust the account quota
		Row recordingScoInfo = ctx.fetch(new Sco(recordingScoId));
		Id accountId = recordingScoInfo.getId(Sco.ACCOUNT_ID);
		long newScoUserStorage = ACLDAL.getScoUserStorageKb(ctx, recordingScoId);
		// For example 100 KB before and 350 KB after gives +250 KB; a shrink gives a negative
		// change, and no change skips the quota call.
		long diskQuotaChange = newScoUserStorage - currentScoUserStorage;
		if (diskQuotaChange != 0) {
			Sku sku = ctx.skuManager().getAccountSku(accountId);
			QuotaManager.incrementQuota(ctx, recordingScoId, null, 0, diskQuotaChange, sku);
		}
	}
	
	/**
	 * Distinguishes an account field explicitly set to false from an account that has no field at
	 * all.
	 */
	private static enum WebrtcAccountEnabledStatus {
		explicitlyEnabled,
		explicitlyDisabled,
		notSet
	}

	
	public static boolean isWebRTCSelectableForSco(Context ctx, Row sco) throws Exception {
		
		if (!ConfigProperty.enableWebRTCFeatures) {
			return false;
		}	
		String icon = null;
		try {
			// Wraps the row as a Sco, and uses the icon already in the row when present, fetching
			// it otherwise; if the fetch finds no sco the icon stays null and is not used to
			// reject.
			sco = new Sco(sco);
			icon = sco.contains(Sco.ICON) ? sco.getString(Sco.ICON) : ctx.fetch(sco).getString(Sco.ICON);
		} catch (StatusException.NoData ignore) {}
		if (icon != null && !ScoLicenseTypeManager.isIconMeetingType(icon)) {
			return false;
		}
		
		boolean enabledForAllAccounts = ConfigProperty.enableWebRTCForAllAccounts;

		WebrtcAccountEnabledStatus enabledForThisAccount;
		try {
			if (!sco.contains(Sco.ACCOUNT_ID)) 
				sco = ScoDAL.getScoInfo(ctx, sco.getId(Sco.ID));
			enabledForThisAccount = ACLDAL.getAclFieldValueById(ctx, sco.getId(Sco.ACCOUNT_ID), FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).getBoolean("value") ?
					WebrtcAccountEnabledStatus.explicitlyEnabled: WebrtcAccountEnabledStatus.explicitlyDisabled;
		} catch (StatusException.NoData e) {
			enabledForThisAccount = WebrtcAccountEnabledStatus.notSet;
		}

		// Because && binds tighter than ||, this is true when the global switch is on and the
		// account is not explicitly disabled, or when the account is explicitly enabled; for
		// example an account field set to false with the global switch on gives false.
		if (enabledForAllAccounts && !enabledForThisAccount.equals(WebrtcAccountEnabledStatus.explicitlyDisabled) 
				|| enabledForThisAccount.equals(WebrtcAccountEnabledStatus.explicitlyEnabled)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Selectability is checked first; then the sco's own field, or the global default when it is
	 * unset, is passed through the account's forcing features, and a very large seminar room is
	 * always on.
	 */
	public static boolean isWebRTCEnabledForSco(Context ctx, Row sco) throws Exception {
		if (!isWebRTCSelectableForSco(ctx, sco))
			return false;
		//null marks that the field is not set on the sco
		Boolean webRTCFieldIsSet;
		try {
			 webRTCFieldIsSet = ACLDAL.getAclFieldValueById(ctx, sco.getId(Sco.ID), FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).getBoolean("value"); 
		} catch(StatusException.NoData e) {
			webRTCFieldIsSet = null;
		}
		// The Boolean result is unboxed when passed to isWebRTCForced, and falls back to the
		// context's account when the row carries no account id.
		webRTCFieldIsSet = isWebRTCEnabledForSco(ctx, sco, webRTCFieldIsSet);
		return isWebRTCForced(ctx, sco.contains(Sco.ACCOUNT_ID) ? sco.getId(Sco.ACCOUNT_ID) : ctx.getAccount(), webRTCFieldIsSet) ||
			ScoManager.isVeryLargeSeminarRoom(ctx, sco);
	}
	
	/**
	 * A set field wins; an unset field (null) takes the value of enableWebRTCForAllMeetings.
	 */
	public static boolean isWebRTCEnabledForSco(Context ctx, Row sco, Boolean webRTCFieldIsSet) throws Exception {		
		if (ConfigProperty.enableWebRTCForAllMeetings) {
			return webRTCFieldIsSet == null ? true: webRTCFieldIsSet;
		} else {			
			return webRTCFieldIsSet == null? false : webRTCFieldIsSet;
		}		
	}
	
	public static void enableWebRTCForSco(Context ctx, Id scoId, boolean enabled) throws Exception {
		AclField field = new AclField(scoId, FieldName.AF_USE_WEBRTC_AUDIO_VIDEO);
		field.set(AclField.VALUE, enabled);
		ctx.update(field);
	}

	public static void enableWebRTCForAccount(Context ctx, Id accountId, boolean enabled) throws Exception {
		AclField field = new AclField(accountId, FieldName.AF_USE_WEBRTC_AUDIO_VIDEO);
		field.set(AclField.VALUE, enabled);
		ctx.update(field);
	}
	
	/**
	 * Returns null when WebRTC features are off, and otherwise a Row whose flags come from whether
	 * the asset has a channel ticket and from its prefix.
	 */
	public static Row getWebRTCInfoRowForMeetingAssetId(Context ctx, Id assetId, String ticket) throws Exception {
		if (!ConfigProperty.enableWebRTCFeatures) {
			return null;
		}
		Row webRTCInfo = Row.emptyRow();
		String channelTicket = getChannelTicketForAssetId(ctx, assetId);
		if (channelTicket == null || channelTicket.equals(NO_CHANNEL_TICKET)) {
			webRTCInfo.set(WEBRTC_OPTION_IS_SELECTED, false);
			webRTCInfo.set(USE_LIVEKIT_AUDIO_VIDEO, false);
		} else {
			webRTCInfo.set(WEBRTC_MEETINGS_CAN_LAUNCH_IN_APP, ConfigProperty.webRTCMeetingsCanLaunchInApp);
			webRTCInfo.set(WEBRTC_OPTION_IS_SELECTED, true);
			if (channelTicket.startsWith(WEBRTC_LK_MEETING_PREFIX)) {
				webRTCInfo.set(USE_LIVEKIT_AUDIO_VIDEO, true);
			}
			String connectionTestUrl = ConfigProperty.webRTCConnectionTestPageUrl;
			if (connectionTestUrl != null) {
				if (ticket != null) {
					String hashedTicket = Hashing.sha256().hashString(ticket, StandardCharsets.UTF_8).toString();
					String hashedChannelTicket = Hashing.sha256().hashString(channelTicket, StandardCharsets.UTF_8).toString();
					// The login ticket and channel ticket are sent only as SHA-256 hex digests;
					// the separator is "&" when the configured URL already contains "?", and "?"
					// otherwise.
					connectionTestUrl += ((connectionTestUrl.indexOf("?") >= 0) ? "&" : "?") + "ti=" + hashedTicket + "&ct=" + hashedChannelTicket;	
				}
				webRTCInfo.set(WEBRTC_CONNECTION_TEST_PAGE_URL, connectionTestUrl);
			}
		}
		return webRTCInfo;
	}
	
	/**
	 * The WEBRTC_AV_SETTINGS feature forces true and takes precedence; otherwise the
	 * classic-launch feature forces false; with neither feature present the passed value is
	 * returned unchanged.
	 */
	public static boolean isWebRTCForced(Context ctx, Id accountId, boolean optionIsSelected) throws Exception {
		Row row1 = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_WEBRTC_AV_SETTINGS);
		Row row2 = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_APPLICATION_CLASSIC_LAUNCH);
		if(row1 != null){
			optionIsSelected = true;
		}else if(row2 != null){
			optionIsSelected = false;
		}
		
		return optionIsSelected;
	}
	
	/**
	 * A row with Sco.ID takes the sco branch and any other row takes the account branch keyed on
	 * Account.ID; any exception is logged and results in null.
	 */
	public static Row getWebRTCInfoRow(Context ctx, Row row) throws Exception {
		try {
			if (row.contains(Sco.ID)) {
				String icon = row.contains(Sco.ICON) ? row.getString(Sco.ICON) : null;
				// Archive scos skip the selectability check and the forcing logic, and are always
				// reported as not selectable.
				boolean isArchive = icon != null && icon.equals(Sco.ICON_ARCHIVE);
				if(!isArchive && !isWebRTCSelectableForSco(ctx, row))
					return null;
				boolean optionIsSelected;
				boolean optionIsSelectable;
				Row webRTCInfo = Row.emptyRow();
				setAccountAnonymizeInObject(webRTCInfo, ctx, row);
				
				optionIsSelectable = !isArchive;
				webRTCInfo.set(WEBRTC_OPTION_IS_SELECTABLE, optionIsSelectable);
				
				Sco scoWithFields = new Sco(ctx, row);
				
				scoWithFields.contains("");
				
				Boolean webRTCFieldIsSet;
				try {
					// An unset field throws StatusException and is kept as null so
					// isWebRTCEnabledForSco can apply the global default; any other text parses as
					// false.
					webRTCFieldIsSet = Boolean.parseBoolean(scoWithFields.getString(FieldName.AF_USE_WEBRTC_AUDIO_VIDEO));
				} catch(StatusException e) {
					webRTCFieldIsSet = null;
				}
				
				// The account id is needed for the LiveKit, forcing and default-recording lookups,
				// so the full sco info is fetched when the row lacks it.
				if (!row.contains(Sco.ACCOUNT_ID))
					row = ScoDAL.getScoInfo(ctx, row.getId(Sco.ID));
				boolean isLiveKitMeeting = ACLDAL.isLivekitMeeting(ctx, row.contains(Sco.ACCOUNT_ID) ? row.getId(Sco.ACCOUNT_ID) : ctx.getAccount());
				if (isLiveKitMeeting) {
					webRTCInfo.set(USE_LIVEKIT_AUDIO_VIDEO, true);
				}
				try {
					webRTCInfo.set(ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS, scoWithFields.getString(FieldName.AF_ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS));
				} catch (StatusException e) {}
				

				// For archives this stays the raw field value with unset treated as false; for
				// other scos it is replaced by the same rules used in isWebRTCEnabledForSco.
				optionIsSelected = webRTCFieldIsSet == null ? false : webRTCFieldIsSet;
				
				if(!isArchive) {
					optionIsSelected = isWebRTCEnabledForSco(ctx, row, webRTCFieldIsSet);
					optionIsSelected = ConnectApplicationServerDAL.isWebRTCForced(ctx, row.contains(Sco.ACCOUNT_ID) ? row.getId(Sco.ACCOUNT_ID) : ctx.getAccount(), optionIsSelected);
					boolean isVeryLargeSeminar = ScoManager.isVeryLargeSeminarRoom(ctx, row);
					if (isVeryLargeSeminar) {
						optionIsSelected = true;
						webRTCInfo.set("very-large-seminar", true);
					}
				}
				
				webRTCInfo.set(WEBRTC_OPTION_IS_SELECTED, optionIsSelected);
				if (optionIsSelected) {
					webRTCInfo.set(WEBRTC_MEETINGS_CAN_LAUNCH_IN_APP, ConfigProperty.webRTCMeetingsCanLaunchInApp);						
				}
				addEnahancedNoiseSuppressionFlag(ctx, webRTCInfo, row);
				showEnableEntryPageFlag(ctx, webRTCInfo, row);
				try {
					Row defaultRecordingSetting = ACLDAL.getAclFieldValueById(ctx, row.getId(Sco.ACCOUNT_ID), FieldName.AF_ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS);
					webRTCInfo.set("default-recording-setting", defaultRecordingSetting.getString("value"));
				}
				catch (StatusException.NoData e) {
					// When the account has no anonymize option field, the reported default is
					// "not-anonymized".
					webRTCInfo.set("default-recording-setting", "not-anonymized");
				}
				return webRTCInfo;
			}

			boolean enabledForAllAccounts = ConfigProperty.enableWebRTCForAllAccounts;
			boolean enabledForThisAccount = false;
			// The account field is consulted only when WebRTC is not enabled for all accounts;
			// otherwise the global switch alone makes the option selectable.
			if (!enabledForAllAccounts) {
				try {
					enabledForThisAccount = ACLDAL.getAclFieldValueById(ctx, row.getId(Account.ID), FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).getBoolean("value");
				} catch (StatusException.NoData e) {
					enabledForThisAccount = false;
				}
			}

			Row webRTCInfo = Row.emptyRow();
			setAccountAnonymizeInObject(webRTCInfo, ctx, row);
			if (enabledForAllAccounts || enabledForThisAccount) {
				webRTCInfo.set(WEBRTC_OPTION_IS_SELECTABLE, true);
				webRTCInfo.set(WEBRTC_OPTION_IS_SELECTED, ConfigProperty.enableWebRTCForAllMeetings);
			}
			// The admin account option is offered only when features and the admin option are on
			// and neither enable-for-all switch is on.
			webRTCInfo.set(WEBRTC_ADMIN_ACCOUNT_OPTION,
					ConfigProperty.enableWebRTCFeatures
					&& ConfigProperty.enableWebRTCAdminAccountOption
					&& !ConfigProperty.enableWebRTCForAllMeetings
					&& !ConfigProperty.enableWebRTCForAllAccounts);
			
			boolean isLiveKitMeeting = ACLDAL.isLivekitMeeting(ctx, row.contains(Account.ID) ? row.getId(Account.ID) : ctx.getAccount());
			if (isLiveKitMeeting) {
				webRTCInfo.set(USE_LIVEKIT_AUDIO_VIDEO, true);
			}
			addEnahancedNoiseSuppressionFlag(ctx, webRTCInfo, row);
			showEnableEntryPageFlag(ctx, webRTCInfo, row);

			return webRTCInfo;
			
			
		} catch (Throwable e) {
			logger.error("unexpected exception getting webRTC values!", e);
			return null;
		}
		
	}
	
/**
 * Sets the selectable and selected noise-suppression flags; with isEnhancedNoiseSuppression off
 * both are false, and with it on a missing or unreadable account field counts as enabled. For a
 * sco row the selected flag also requires the sco's own field, which likewise defaults to true
 * when it cannot be read, so for example account true and sco false gives selectable true and
 * selected false.
 */
public static void addEnahancedNoiseSuppressionFlag(Context ctx, Row webRTCInfo, Row row) {
		
		boolean enabledForThisAccount = ConfigProperty.isEnhancedNoiseSuppression; 
		if(enabledForThisAccount) {
			try {
				enabledForThisAccount = ACLDAL.getAclFieldValueById(ctx, row.getId(Account.ID), FieldName.AF_ENHANCED_NOISE_SUPPRESSION).getBoolean("value");
			} catch(Exception e) {
				enabledForThisAccount = true;
			}			
		}
		
		try {
			if (row.contains(Sco.ID)) {
				boolean enabledForThisSco = true;
				
				try {					
					enabledForThisSco = ACLDAL.getAclFieldValueById(ctx, row.getId(Sco.ID), FieldName.AF_ENHANCED_NOISE_SUPPRESSION).getBoolean("value");					
				} catch(Exception e){
					enabledForThisSco = true;
				}
				
				webRTCInfo.set("enhanced-noise-supression_is-selectable", enabledForThisAccount);
				webRTCInfo.set("enhanced-noise-supression-is-selected", (enabledForThisAccount & enabledForThisSco));
			} else {
				webRTCInfo.set("enhanced-noise-supression_is-selectable", enabledForThisAccount);
				webRTCInfo.set("enhanced-noise-supression-is-selected", enabledForThisAccount);
			}
		}
		catch (Exception e) {
			logger.error("unexpected exception getting enahancedNoiseSuppressionFlag values!", e);
		}
		
	}
	
	/**
	 * Returns ANONYMIZE_ALL_RECORDINGS when the account field reads as true, and null when it
	 * reads as false, is missing or fails to read.
	 */
	public static String getAccountRecordingAnonymizationOption(Context ctx, Id accountId) {
		boolean accountAnonymizeRecordingEnabled = false;
		try {
			accountAnonymizeRecordingEnabled = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS).getBoolean("value");
		} catch(StatusException.NoData e) {
			accountAnonymizeRecordingEnabled = false;
		} catch (Exception e) {
			accountAnonymizeRecordingEnabled = false;
		}
		return accountAnonymizeRecordingEnabled ? ANONYMIZE_ALL_RECORDINGS : null;
	}
	
	/**
	 * Adds the account-anonymize-recordings flag only when the field can be read; on any failure
	 * the key is simply left unset.
	 */
	protected static void setAccountAnonymizeInObject(Row webRTCInfo, Context ctx, Row row) {
		try {
			boolean anonymizeRecordingAccountValue = ACLDAL.getAclFieldValueById(ctx, row.getId(Account.ID), FieldName.AF_ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS).getBoolean("value");
			webRTCInfo.set("account-anonymize-recordings", anonymizeRecordingAccountValue);
		} catch(Exception e) {}
		
	}
	
	/**
	 * Uses the context's account, not an account from the row, to check the disable-entry-room
	 * feature; when the feature is present both the entry page and ease of use are turned off.
	 */
	public static void showEnableEntryPageFlag(Context ctx, Row webRTCInfo, Row row) throws Exception {
		
		Id accountId = ctx.getAccount();
		Row hideEntryScreenForThisAccount = AccountDAL.getSpecificFeature(ctx, accountId, AccountFeature.FEATURE_DISABLE_ENTRY_ROOM);
		if (hideEntryScreenForThisAccount != null) {
			webRTCInfo.set(SHOW_ENTRY_PAGE_FOR_MEETING_ROOM, false);
			webRTCInfo.set(IS_EASE_OF_USE_ENABLED, false);
		} else {
		
		boolean enabledForThisSco = true;
		
		try {					
			// A missing or unreadable sco field counts as entry page not selected, so ease of use
			// is reported as true; ease of use is always the opposite of the entry-page flag.
			enabledForThisSco = ACLDAL.getAclFieldValueById(ctx, row.getId(Sco.ID), FieldName.AF_ENABLE_ENTRY_PAGE).getBoolean("value");
			// For the isEntryPageSelectedForSco flag Ease Of Use is equal to not isEntryPageSelectedForSco.			
			webRTCInfo.set(IS_EASE_OF_USE_ENABLED, !enabledForThisSco);
		} catch(Exception e){
			enabledForThisSco = false;
			// For the isEntryPageSelectedForSco flag Ease Of Use is equal to not isEntryPageSelectedForSco.
			webRTCInfo.set(IS_EASE_OF_USE_ENABLED, true);
		}		
		
		// Outside the feature-disabled case the entry page is always offered, and whether it is
		// selected follows the sco field.
		webRTCInfo.set(SHOW_ENTRY_PAGE_FOR_MEETING_ROOM, true);
		webRTCInfo.set(IS_ENTRY_PAGE_FOR_SELECTED_MEETING_ROOM, enabledForThisSco);
	}	
	}	
}

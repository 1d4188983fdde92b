/*
 * Serves the custom pod actions. It lists and describes pods from JSON files under the configured
 * CDN path, builds content from a pod's downloaded zip, records which pods an account allows, and
 * lists the pods in use. CreateContent gets pod details by dispatching custom-pod-info, whose
 * handler reaches fetchPodInfo. Both fetch methods share one static Guava cache, which stays off
 * until initialize sets a duration other than -1. Each cache write first asks every host of the
 * account to run invalidate-custompod-cache, comparing MD5 checksums of the raw JSON, and then
 * stores the entry locally.
 */
package com.lanvadex.breeze.custompod;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.CustomPodDal;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.CustomPodTracking;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomPodManager extends ActionDispatcher {
	private static Gson gson = new Gson();
	/**
	 * A value of -1 means caching is off; initialize compares each new configured value against
	 * this one to skip needless rebuilds.
	 */
	private static long CUSTOM_POD_CACHE_EXPIRATION_DURATION = -1;
	/**
	 * Each value pairs the checksum of the fetched JSON with the parsed result, either a pod list
	 * under "podlist.full" or one pod under a key from getInfoCacheKey. It is null whenever
	 * caching is off.
	 */
	private static Cache<String, Pair<String,Object>> cache;
	private static final Logger logger = LogManager.getLogger(CustomPodManager.class);
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int REQUEST_TIMEOUT_MS = 10000;

	/**
	 * Every HTTP client built in this class uses this config, allowing 10 seconds to connect and
	 * 10 seconds to obtain a connection.
	 */
	private static final RequestConfig requestConfig =
			RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT_MS)
					.setConnectionRequestTimeout(REQUEST_TIMEOUT_MS)
					.build();

	static {
		// The instances are not kept, so whatever the ActionHandler constructor does is the only
		// effect of these lines.
		new CustomPodManager.CreateContent();
		new CustomPodManager.ListPods();
		new CustomPodManager.PodInfo();
		new CustomPodManager.EnableCustomPods();
		new CustomPodManager.UsedCustomPodsList();
		new CustomPodManager.InvalidateCache();
	}

	/**
	 * Handles create-custom-pod-content: it resolves pod info, downloads the pod zip, creates an
	 * ACL, makes it named content under the parent, uploads the zip, checks the resulting icon and
	 * records a tracking row.
	 */
	private static class CreateContent extends ActionHandler {
		// total number of download attempts
		private static final int MAX_RETRIES = 2;

		public CreateContent() {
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
		public String getName() {
			return "create-custom-pod-content";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Long parentAcl = req.getLong("parent-acl-id");
			String podId = req.getString("pod-id");
			// An empty version is passed through; it only shapes the info cache key, since
			// info.json is fetched without a version.
			String versionId = req.contains("version-id") ? req.getString("version-id") : "";
			// Dispatching means the PodInfo handler's pod-id check, cache lookup and error
			// wrapping all apply here, with the account taken from ctx.
			CustomPodResponse.PodInfoActionResponseWrapper iw = podInfo(ctx, podId, versionId);

			String podDownloadUrl = iw.getPod().getDownloadLink();
			String podName = iw.getPod().getName();
			// The download happens before any record is created, so a failed download leaves
			// nothing behind; once the file exists, the finally block removes it.
			File tempFile = downloadZipToTempFile(getFullUrl(podDownloadUrl, podId));

			try {
				Id scoId = createAcl(ctx, parentAcl);

				// When this returns false, nothing is uploaded and resp gets no sco entry.
				if(updateScoWithRetry(ctx, scoId, parentAcl, podName)){
					Row info = ctx.fetch(new Sco(scoId));
					// The stored name may carry a numbered suffix from the retry loop, giving for
					// example "Poll 2.pod".
					String name = info.getString("name").toString() + ".pod";

					uploadSco(ctx, scoId, tempFile.getAbsolutePath(), name);
					// The row is refetched after runQueuedActions so the icon check sees the state
					// left by the upload; any icon other than ICON_POD_HTML aborts before tracking
					// is written.
					info = ctx.fetch(new Sco(scoId));

					if(!info.getString(Sco.ICON).equals(Sco.ICON_POD_HTML)){
						throw new StatusException.CustomPodsError.UnknownError();
					}

					addPodTrackingDetails(ctx, parentAcl, scoId, iw);
					resp.add("sco", info);
				}
			} finally {
				// This runs on both success and failure, and its boolean result is ignored.
				tempFile.delete();
			}
		}

		/**
		 * Sends acl-create with only the parent id set and returns the new row's ACL id, which the
		 * later steps use as the sco id.
		 */
		private Id createAcl(Context ctx, Long parentAcl) throws Exception {
			Row aclReqRow = Row.emptyRow();
			aclReqRow.set("parent-acl-id", parentAcl.longValue());

			ActionRequest aclRequest = new ActionRequest(aclReqRow, ctx);
			ActionResponse aclResponse = new ActionResponse();
			ctx.dispatch("acl-create", aclRequest, aclResponse);
			return ((Row) aclResponse.getResponse("acl")).getId(Acl.ID);
		}

		/**
		 * Sets type, folder and name in one sco-update. A duplicate-name failure is retried with
		 * the suffixes " 2", " 3" and so on until the status is no longer a duplicate. For
		 * example, if "Poll" and "Poll 2" both exist, the content ends up named "Poll 3".
		 */
		private boolean updateScoWithRetry(Context ctx, Id scoId, Long parentAcl, String podName) throws  Exception{
			// Use Sco Update to set the parent
			Row scoUpdateRow = Row.emptyRow();
			scoUpdateRow.set(Sco.TYPE, Sco.TYPE_CONTENT);
			scoUpdateRow.set(Sco.ID, scoId);
			scoUpdateRow.set(Sco.FOLDER_ID, parentAcl.longValue());
			scoUpdateRow.set(Sco.NAME, podName);

			ActionRequest contentReq = new ActionRequest(scoUpdateRow, ctx);

			ActionResponse scoUpdateResponse = new ActionResponse();
			try{
				ctx.dispatch("sco-update", contentReq, scoUpdateResponse);
			}catch (StatusException e){
				// on a duplicate name, retry with a numbered suffix
				int i = 2;
				// The loop reads the status stored in the response, not the caught exception, and
				// every retry replaces that response.
				while(!scoUpdateResponse.getStatus().getCode().equals("ok")) {
					if (scoUpdateResponse.getStatus().getCode().equals("invalid") && scoUpdateResponse.getStatus().getSubcode().equals("duplicate")) {
						// A negative index means the duplicate is not about the name, so the
						// status is rethrown instead of retried.
						int index = Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(), "name");
						if (index < 0)
							throw (StatusException) scoUpdateResponse.getStatus();

						scoUpdateRow.set(Sco.NAME, podName + " " + i);
						contentReq = new ActionRequest(scoUpdateRow, ctx);
						scoUpdateResponse = new ActionResponse();
						// This form is followed by a status check rather than a catch; the fresh
						// response created for each attempt holds only the latest status.
						ctx.dispatch("sco-update", contentReq, scoUpdateResponse, false);
						++i;
					}
					else
						throw (StatusException) scoUpdateResponse.getStatus();
				}
			}

			// The result is true only for code "ok" in any letter case.
			final String statusCode = scoUpdateResponse.getStatus().getCode();
			if ("ok".equalsIgnoreCase(statusCode))
				return true;

			return false;
		}

		/**
		 * The temp path and the display name travel together in one request with build set. Queued
		 * actions are run before returning, so the caller's refetch comes after them.
		 */
		private void uploadSco(Context ctx, Id scoId, String path, String name) throws Exception{
			Row reqRow = Row.emptyRow();
			reqRow.set(Sco.ID, scoId);
			reqRow.set("file", name);
			reqRow.set("tempfile", path);
			reqRow.set("build", true);

			ActionRequest scoUploadRequest = new ActionRequest(reqRow, ctx);
			ActionResponse scoUploadResponse = new ActionResponse();
			ctx.dispatch("sco-upload", scoUploadRequest, scoUploadResponse);

			ctx.runQueuedActions();
		}

		/**
		 * Makes up to MAX_RETRIES attempts with a fresh client each time, reusing one URL whose
		 * ver value was fixed once. A non-200 status is logged and the next attempt starts. An
		 * IOException on the last attempt propagates; if every attempt returns non-200, a generic
		 * Exception is thrown. For example, 503 followed by 200 returns the file from attempt 2.
		 */
		public File downloadZipToTempFile(String podDownloadUrl) throws Exception{
			HttpGet request = new HttpGet(appendVer(podDownloadUrl));
			logger.info("downloading pod " + request.getURI().toString());
			for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
				try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
						CloseableHttpResponse response = httpClient.execute(request)) {
					int statusCode = response.getStatusLine().getStatusCode();

					if (statusCode == 200) {
						// The file is created under contentTempPath only after a 200.
						// createTempFile already makes an empty file, which is why the copy needs
						// REPLACE_EXISTING to avoid FileAlreadyExistsException.
						File tempFile = File.createTempFile("custom_pod_downloaded_", ".temp", new File(ConfigProperty.contentTempPath));

						try (InputStream in = response.getEntity().getContent()) {
							Path tempFilePath = tempFile.toPath();
							Files.copy(in, tempFilePath, StandardCopyOption.REPLACE_EXISTING);
						} // try

						return tempFile;
					} // if
					else
						logger.error("Failed to download file, HTTP status: " + statusCode);
				} catch (IOException e) {
					logger.info("Attempt " + attempt + " failed: " + e.getMessage());
					if (attempt == MAX_RETRIES) throw e;
				}
			}
			throw new Exception("Failed to download file after " + MAX_RETRIES + " attempts.");
		}
	} // CreateContent

	/**
	 * Handles custom-pod-list, returning the full CDN list together with the account's allowed pod
	 * ids when those are needed.
	 */
	private static class ListPods extends ActionHandler {
		public ListPods() {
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
		public String getName() {
			return "custom-pod-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// customPodCdnPath is concatenated directly, so it must already end with its
			// separator.
			String url = ConfigProperty.customPodCdnPath + "pods.json";

			boolean includeAll = req.contains("include-all") && req.getBoolean("include-all");
			Id accountId = req.contains("account-id")
					?req.getId("account-id")
					:ctx.getAccount();
			try {
				// The cache key is fixed, so one cached list serves every account.
				List<CustomPodResponse.CustomPod> pods = fetchPodList(ctx, accountId, url, "podlist.full");
				// The allowed set is built when include-all is requested or when the account
				// setting is SELECTED; otherwise null is passed. How the wrapper uses these values
				// is decided there.
				Set<String> allowPods = (includeAll || !allowUsageOfAllCustomPods(ctx, accountId))?getAllowedPods(ctx, accountId):null;
				resp.add("custom-pods",  new CustomPodResponse.PodListActionResponseWrapper(pods, allowPods, includeAll));
			} catch (Exception e) {
				logger.error("pod list error", e);
				// Any failure, including a parse or HTTP error, reaches the caller as
				// InternalError, and the cause is logged first.
				throw new StatusException.InternalError(e);
			}
		}

		/**
		 * Collects the pod ids from the account's ALLOWED tracking rows; the set removes repeated
		 * ids.
		 */
		private Set<String> getAllowedPods(Context ctx, Id accountId) throws Exception {
			Set<String> allowedPods = new HashSet<>();
			Rows rows = getAdminSelectedPodsList(ctx, accountId);
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()) {
				Row r = iter.next();
				allowedPods.add(r.getString(CustomPodTracking.CUSTOM_POD_ID));
			}
			return allowedPods;
		}
	}

	/**
	 * Handles custom-pod-info, reading one pod's info.json from the CDN through the cache.
	 */
	private static class PodInfo extends ActionHandler {
		public PodInfo() {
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
		public String getName() {
			return "custom-pod-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			String podId = req.getString("pod-id");
			Id accountId = req.contains("account-id")
					?req.getId("account-id")
					:ctx.getAccount();
			String versionId = req.contains("version-id")?req.getString("version-id"):"";
			// checkPodId runs outside the try, so a bad id such as "a/b" surfaces as
			// IllegalArgumentException rather than InternalError.
			String formattedUrl = ConfigProperty.customPodCdnPath + checkPodId(podId) + "/info.json";
			try {
				CustomPodResponse.CustomPod pod = fetchPodInfo(ctx, formattedUrl,accountId, podId, versionId);
				// The pod may be null when the JSON does not hold exactly one pod.
				resp.add("pod",new CustomPodResponse.PodInfoActionResponseWrapper(pod, Optional.empty()));
			} catch (Exception e) {
				logger.error("pod info error ", e);
				throw new StatusException.InternalError(e);
			}
		}

	}

	/**
	 * Handles enable-custom-pods: each request row enables or disables one pod for the account.
	 */
	private static class EnableCustomPods extends ActionHandler {
		public EnableCustomPods() {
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
		public String getName() {
			return "enable-custom-pods";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId = req.contains("account-id")?req.getId("account-id"): ctx.getAccount();
			// The MODIFY check on the target account runs before any row is written.
			ctx.checkPermissions(Context.Perm.MODIFY, accountId);
			saveAdminSelectedPodsList(ctx, accountId, req.getRows());
		}
	}

	/**
	 * Handles used-custom-pod-list, returning the DAL rows for the given parent under
	 * "custom-pods", with each element named "pod".
	 */
	private static class UsedCustomPodsList extends ActionHandler {
		public UsedCustomPodsList() {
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
		public String getName() {
			return "used-custom-pod-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id parentId = req.getId(CustomPodTracking.PARENT_ID);
			Rows rows = CustomPodDal.usedCustomPodsList(ctx, parentId, new Filter(req));
			resp.add("custom-pods", "pod", rows);
		}
	}

	/**
	 * No account-id is set, so the info handler falls back to ctx.getAccount(); the "pod" entry is
	 * cast back to the wrapper type PodInfo adds.
	 */
	private static CustomPodResponse.PodInfoActionResponseWrapper podInfo(Context ctx, String podId, String versionId) throws Exception {
		Row podInfoRow = Row.emptyRow();
		podInfoRow.set("pod-id", podId);
		podInfoRow.set("version-id", versionId);

		ActionRequest aclRequest = new ActionRequest(podInfoRow, ctx);
		ActionResponse aclResponse = new ActionResponse();
		ctx.dispatch("custom-pod-info", aclRequest, aclResponse);
		return (CustomPodResponse.PodInfoActionResponseWrapper) aclResponse.getResponse("pod");
	}


	/**
	 * The lookup key comes from the requested version, but the store key comes from the version in
	 * the fetched JSON. For pod "abc", a request with "" looks up "abc..info", fetches version
	 * "v7" and stores "abc.v7.info". A later "v7" request then hits the cache, while "" fetches
	 * again. A result that is not exactly one pod returns null and is not cached.
	 */
	private static CustomPodResponse.CustomPod fetchPodInfo(Context ctx, String url, Id accountId, String podId, String versionId) throws Exception {
		String cacheKey = getInfoCacheKey(podId, versionId);
		if(isCachingEnable()){
			Optional<Pair<String, Object>> cacheValue = Optional.ofNullable(cache.getIfPresent(cacheKey));
			if(cacheValue.isPresent()){
				return (CustomPodResponse.CustomPod)cacheValue.get().getSecond();
			}
		}
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
			HttpGet request = new HttpGet(appendVer(url));
			request.setHeader("Accept", "application/json");
			logger.info("fetching pod info " + request.getURI().toString());
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				String jsonResponse = EntityUtils.toString(response.getEntity());
				CustomPodResponse.PodInfo details = gson.fromJson(jsonResponse, CustomPodResponse.PodInfo.class);
				if (CollectionUtils.isEmpty(details.getCustomPods())|| details.getCustomPods().size() != 1) {
					return null;
				}
				CustomPodResponse.CustomPod pod = details.getCustomPods().get(0);
				if(isCachingEnable() && pod != null){
					cacheKey = getInfoCacheKey(podId, pod.getVersion()!= null?pod.getVersion().getId():"");
					updateCache(ctx, accountId, cacheKey, new Pair(calculateChecksum(jsonResponse), pod));
				}
				return pod;
			}
		}
	}

	/**
	 * The caller chooses the key. A null or empty list is returned but not cached, so the next
	 * call fetches again.
	 */
	private static List<CustomPodResponse.CustomPod> fetchPodList(Context ctx, Id accountId, String url, String cacheKey) throws Exception{
		if(isCachingEnable()){
			Optional<Pair<String, Object>> cacheValue = Optional.ofNullable(cache.getIfPresent(cacheKey));
			if(cacheValue.isPresent())
				return (List<CustomPodResponse.CustomPod>)cacheValue.get().getSecond();
		}
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
			HttpGet request = new HttpGet(appendVer(url));
			request.setHeader("Accept", "application/json");
			logger.info("fetching pods list " + request.getURI().toString());
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				String jsonResponse = EntityUtils.toString(response.getEntity());
				CustomPodResponse.PodsList podsList = gson.fromJson(jsonResponse, CustomPodResponse.PodsList.class);
				List<CustomPodResponse.CustomPod> pods = podsList.getCustomPods();
					if (isCachingEnable() && pods != null && pods.size() != 0) {
						updateCache(ctx, accountId, cacheKey, new Pair(calculateChecksum(jsonResponse), pods));
					}
				return pods;
			}
		}
	}

	/**
	 * Handles invalidate-custompod-cache, the peer side of updateCache. Each row names a key and
	 * the sender's checksum. A local entry is dropped only when it exists with a different
	 * checksum; a matching or absent entry is left as is. For example, a local checksum A meeting
	 * an incoming B removes the entry, so the next fetch goes to the CDN.
	 */
	private static class InvalidateCache extends ActionHandler{


		@Override
		public String getName() {return "invalidate-custompod-cache";}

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
			Iterator<Row> iter = req.getRows().iterator();
			while(iter.hasNext()){
				Row r = iter.next();
				String cacheKey = r.getString("cacheKey");
				String checkSum = r.getString("checkSum");
				Pair<String, Object> cacheValue = cache.getIfPresent(cacheKey);
				if (cacheValue != null && !cacheValue.getFirst().equals(checkSum))
					cache.invalidate(cacheKey);
			}
		}
	}

	/**
	 * Hosts are looked up by the account's database id and called one after another. A non-OK
	 * status, compared by reference with ActionResponse.OK, is only logged, and the loop moves on.
	 * The local put comes last, after every host has been asked.
	 */
	public static void updateCache(Context ctx, Id accountId, String cacheKey, Pair<String,Object> cacheValue) throws Exception{
		Row requestMap = Row.emptyRow();
		requestMap.set("cacheKey", cacheKey);
		requestMap.set("checkSum", cacheValue.getFirst());
		ActionRequest req = new ActionRequest(requestMap, ctx);
		Rows hosts = AccountDAL.getAccountHosts(ctx, String.valueOf(accountId.getDatabaseId()));
		for (Row host : hosts.toList()) {
			ActionResponse checkResp = ClusterHandler.callAction(ctx, host.getString(Host.NAME), host.getString(Host.TICKET), "invalidate-custompod-cache", req);
			if (ActionResponse.OK != checkResp.getStatus()) {
				logger.error("invalidate-custompod-cache failed for host " + host.getString(Host.NAME) + ". Status code: " + checkResp.getStatus().getCode() + ", subcode: " + checkResp.getStatus().getSubcode());
			}
		}
		cache.put(cacheKey, cacheValue);
	}

	/**
	 * Produces a 32-character hex MD5 of the UTF-8 bytes, used only to tell whether two hosts hold
	 * the same JSON.
	 */
	public static String calculateChecksum(String input) {
		return Hashing.md5().hashString(input, StandardCharsets.UTF_8).toString();
	}

	/**
	 * Writes an ADD row linking the new content to its pod id, version id, version string and
	 * name. When the parent folder is an event, its SOURCE_ID is recorded as the parent; otherwise
	 * the folder's own id is used.
	 */
	private static void addPodTrackingDetails(Context ctx, Long parentAcl, Id scoId, CustomPodResponse.PodInfoActionResponseWrapper iw) throws Exception{
		Row aclInfo = ctx.fetch(new Sco(() -> parentAcl));
		boolean isEvent = Sco.TYPE_EVENT.equals(aclInfo.getString(Sco.TYPE));

		CustomPodTracking track = new CustomPodTracking();
		track.set(CustomPodTracking.CONTENT_ID, scoId);
		track.set(CustomPodTracking.PARENT_ID, (isEvent)?aclInfo.getId(Sco.SOURCE_ID):aclInfo.getId(Sco.ID));
		track.set(CustomPodTracking.CUSTOM_POD_ID, iw.getPod().getId());
		track.set(CustomPodTracking.CUSTOM_POD_VERSION_ID, iw.getPod().getVersion().getId());
		track.set(CustomPodTracking.CUSTOM_POD_VERSION_STRING, iw.getPod().getVersion().getVersionString());
		track.set(CustomPodTracking.CUSTOM_POD_NAME, iw.getPod().getName());
		track.set(CustomPodTracking.ACTION_TYPE, CustomPodTracking.ACTION_ADD);
		ctx.insert(track);
	}

	/**
	 * Account-level ALLOWED rows use the account id as both parent and content, unlike ADD rows,
	 * which use the content sco id.
	 */
	private static Rows getAdminSelectedPodsList(Context ctx, Id accountId) throws Exception{
		CustomPodTracking track = new CustomPodTracking();
		track.set(CustomPodTracking.PARENT_ID, accountId);
		track.set(CustomPodTracking.CONTENT_ID, accountId);
		track.set(CustomPodTracking.ACTION_TYPE, CustomPodTracking.ACTION_ALLOWED);
		Rows rows = ctx.fetchRows(track);
		return rows;
	}

	/**
	 * Rows with enable false go to the DAL disable call by pod id. Rows with enable true are
	 * written through ctx.update as ALLOWED, with DISABLED cleared.
	 */
	private static void saveAdminSelectedPodsList(Context ctx, Id accountId, Rows rows) throws Exception {
		Iterator<Row> i = rows.iterator();
		while (i.hasNext()) {
			Row row = i.next();
			boolean enable = row.getBoolean("enable");
			if (!enable) {
				CustomPodDal.disableCustomPod(ctx, accountId, row.getString(CustomPodTracking.CUSTOM_POD_ID));
			} else {
				CustomPodTracking track = new CustomPodTracking();
				track.set(CustomPodTracking.CONTENT_ID, accountId);
				track.set(CustomPodTracking.PARENT_ID, accountId);
				track.set(CustomPodTracking.CUSTOM_POD_ID, row.getString(CustomPodTracking.CUSTOM_POD_ID));
				track.set(CustomPodTracking.CUSTOM_POD_VERSION_ID, row.getString(CustomPodTracking.CUSTOM_POD_VERSION_ID));
				track.set(CustomPodTracking.CUSTOM_POD_VERSION_STRING, row.getString(CustomPodTracking.CUSTOM_POD_VERSION_STRING));
				track.set(CustomPodTracking.ACTION_TYPE, CustomPodTracking.ACTION_ALLOWED);
				track.set(CustomPodTracking.DISABLED, false);
				ctx.update(track);
			}
		}
	}

	/**
	 * A false global setting returns false regardless of the account. If reading the account field
	 * fails, the result stays true.
	 */
	public static boolean inAppDiscoveryEnable(Context ctx, Id accountId) throws Exception{
		if(!ConfigProperty.customPodInAppDiscoveryEnable) {
			return false;
		}
		boolean allow = true;
		try {
			AclField aclField = new AclField(accountId);
			aclField.set(AclField.FIELD_ID, FieldName.AF_ENABLE_CUSTOM_PODS_IN_APP_DISCOVERY);
			allow = ctx.fetch(aclField).getBoolean(AclField.VALUE);
		}
		catch(Exception e){

		}
		return allow;
	}

	/**
	 * The result is false only when the account field reads "SELECTED" in any letter case; any
	 * other value, or a failed read, gives true.
	 */
	public static boolean allowUsageOfAllCustomPods(Context ctx, Id accountId){
		boolean allow = true;
		try {
			AclField aclField = new AclField(accountId);
			aclField.set(AclField.FIELD_ID, FieldName.AF_ENABLE_USAGE_OF_ALL_CUSTOM_PODS);
			allow = ctx.fetch(aclField).getString(AclField.VALUE).equalsIgnoreCase("SELECTED")?false:true;
		}
		catch(Exception e){

		}
		return allow;
	}

	/**
	 * Does nothing when the configured duration is unchanged, so a first call with -1 leaves the
	 * cache null. A value of -1 drops the cache. Any other value builds a cache that expires
	 * entries that many minutes after writing. Old entries are copied over and count as fresh
	 * writes, so their expiry starts again.
	 */
	public static  void initialize() {
			long newDuration = ConfigProperty.customPodCacheExpirationDuration;
			if (CUSTOM_POD_CACHE_EXPIRATION_DURATION == newDuration) {
				return;
			}

			CUSTOM_POD_CACHE_EXPIRATION_DURATION = newDuration;

			if (CUSTOM_POD_CACHE_EXPIRATION_DURATION == -1) {
				cache = null;
				return;
			}

			Cache<String, Pair<String, Object>> newCache = CacheBuilder.newBuilder()
					.expireAfterWrite(newDuration, java.util.concurrent.TimeUnit.MINUTES)
					.build();

			if (cache != null) {
				newCache.putAll(cache.asMap()); // Transfer existing cache values
			}

			cache = newCache;
	}
	
	public static boolean isCachingEnable(){
		// Both conditions are checked, since the duration can be set before the cache is built.
		return !(CUSTOM_POD_CACHE_EXPIRATION_DURATION == -1 || cache == null);
	}

	/**
	 * A relative link is placed under the CDN path and pod id, with one slash added if needed. For
	 * pod "abc", "pkg/pod.zip" becomes cdn + "abc/pkg/pod.zip" and "/pod.zip" becomes cdn +
	 * "abc/pod.zip". Absolute or unparseable links are returned unchanged.
	 */
	public static String getFullUrl(String urlString, String podId){
		if(isRelativeUrl(urlString)){
			return ConfigProperty.customPodCdnPath +checkPodId(podId)+ (urlString.startsWith("/")? "": "/")+urlString;
		}
		return urlString;
	}

	/**
	 * Rejects empty ids, dot segments and characters that would change the path, query or fragment
	 * once the id is concatenated into a URL; for example "../x" and "a?b" both throw.
	 */
	private static String checkPodId(String podId) {
		if (podId == null || podId.isEmpty() || podId.equals(".") || podId.equals("..")
				|| podId.indexOf('/') >= 0 || podId.indexOf('\\') >= 0 || podId.indexOf('?') >= 0
				|| podId.indexOf('#') >= 0 || podId.indexOf('%') >= 0) {
			throw new IllegalArgumentException("invalid pod-id");
		}
		return podId;
	}

	/**
	 * A string that cannot be parsed counts as not relative.
	 */
	public static boolean isRelativeUrl(String urlString){
		try {
			URI uri = new URI(urlString);
			return !uri.isAbsolute();
		}
		catch (Exception e){

		}
		return false;
	}

	/**
	 * Keeps any existing query and adds the current millisecond time, so "a=1" becomes
	 * "a=1&ver=<millis>". The URI is rebuilt with the five-argument constructor, which quotes the
	 * decoded components again.
	 */
	public static URI appendVer(String url) throws Exception{
		URI uri = new URI(url);

		String query = uri.getQuery();
		String newQuery = (query == null ? "" : query + "&") + "ver=" + System.currentTimeMillis();
		return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), newQuery, uri.getFragment());
	}

	/**
	 * For example, "abc" and "v7" give "abc.v7.info", while an empty version gives "abc..info".
	 */
	public static String getInfoCacheKey(String podId, String versionId){
		return String.join(".",podId, versionId, "info");
	}
}

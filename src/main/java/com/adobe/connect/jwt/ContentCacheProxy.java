/*
 * Issues and checks signed, expiring tokens for a content caching proxy and for a
 * CloudFront-backed cache, and copies content to an S3 bucket and serves it back. initialize must
 * run first. It fills the two token codecs and the S3 client into static fields, each only when
 * its configuration flag is set, and most other methods use those fields directly. A
 * shared-content token carries a meeting id and a comma-separated URL list.
 * createMeetingTokenForSharedContent decodes it, checks view permission on the listed content, and
 * swaps it for a meeting token. On the CloudFront side, uploadContent pushes a file or directory
 * under a key prefix unless a recent copy exists, and proxyContentFromCloudFront streams objects
 * back, injecting a base tag into HTML.
 */
package com.adobe.connect.jwt;

import com.adobe.connect.dal.ACLDAL;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContentCacheProxy {
	private static final Logger logger = LogManager.getLogger(ContentCacheProxy.class);
	/**
	 * Codec for proxy tokens; it stays null unless proxy caching was enabled when initialize ran,
	 * so the token-creating methods cannot be used before then.
	 */
	private static JWebToken jwtToken = null;
	/**
	 * Separate codec with its own shared secret, used only for CloudFront cache tokens, so tokens
	 * from one codec are not signed with the other's secret.
	 */
	private static JWebToken jwtTokenClodFront = null;
	/**
	 * Built only when CloudFront caching is enabled; uploadContent, filePresetOnS3 and
	 * proxyContentFromCloudFront all rely on it.
	 */
	private static AmazonS3 s3Client;

	public static void initialize() throws GeneralSecurityException {
		if (ConfigProperty.enableContentCachingUsingProxy) {
			jwtToken = new JWebToken(
					new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
					ConfigProperty.contentCacheProxySharedSecret);
		}
		if (ConfigProperty.enableContentCacheByCloudfront) {
			jwtTokenClodFront = new JWebToken(
					new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
					ConfigProperty.cloudfrontContentCacheSharedSecret);
			if (ConfigProperty.awsCredentialsRequiredForS3Storage) {
				s3Client = AmazonS3ClientBuilder.standard()
						.withCredentials(new AWSStaticCredentialsProvider(new BasicSessionCredentials(
								ConfigProperty.awsKey, ConfigProperty.awsSecret, ConfigProperty.awsToken)))
						.withRegion(ConfigProperty.cloudfrontContentCacheBucketRegion).build();
			} else {
				// Without explicit session credentials, the SDK's default credential provider
				// chain supplies them.
				s3Client = AmazonS3ClientBuilder.standard()
						.withRegion(ConfigProperty.cloudfrontContentCacheBucketRegion).build();
			}
		}

	}

	/**
	 * The random "r" value makes two tokens for the same meeting differ even when issued in the
	 * same second with the same expiry.
	 */
	public static String createMeetingToken(String scoId) {

		long mTokenExpiry = ConfigProperty.contentCacheProxyMTokenExpiry;

		Map<String, Object> tokenDataMap = ImmutableMap.<String, Object>builder().put("mid", scoId)
				.put("r", SecureHashUtil.getRandomString(30)).build();

		String token = jwtToken
				.encode(JwtData.builder().data(tokenDataMap).expiry(Instant.now().plusSeconds(mTokenExpiry)).build());

		return token;
	}

	/**
	 * The url value may hold several paths joined by commas; createMeetingTokenForSharedContent
	 * splits on "," and accepts the token if any one of them passes.
	 */
	public static String createSharedContentToken(String scoId, String urlPath) {

		long cTokenExpiry = ConfigProperty.contentCacheProxyCTokenExpiry;

		ImmutableMap.Builder<String, Object> tokenDataMapBuilder = ImmutableMap.<String, Object>builder()
				.put("mid", scoId).put("url", urlPath);

		Map<String, Object> tokenDataMap = tokenDataMapBuilder.build();

		String token = jwtToken
				.encode(JwtData.builder().data(tokenDataMap).expiry(Instant.now().plusSeconds(cTokenExpiry)).build());

		return token;
	}

	/**
	 * Returns null when the token fails to decode, has a bad signature or has expired. Throws
	 * Missing when a required part is absent, and Denied when no listed URL passes the permission
	 * check.
	 */
	public static String createMeetingTokenForSharedContent(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

		if (!req.contains("c_token"))
			throw new StatusException.Invalid.Missing("c_token", 0);

		if (ctx.getSession() == null)
			throw new StatusException.Invalid.Missing("session", 0);

		String c_token = req.getString("c_token");

		Optional<JwtData> optional = ContentCacheProxy.decodeToken(c_token);

		if (optional.isPresent()) {

			JwtData jwtData = optional.get();

			if (jwtData.signatureValid() == true && jwtData.expired() == false) {

				String mScoId = (String) jwtData.data().get("mid");
				String urlPath = (String) jwtData.data().get("url");

				if (mScoId == null)
					throw new StatusException.Invalid.Missing("mid", 0);

				if (urlPath == null)
					throw new StatusException.Invalid.Missing("url", 0);

				// Any exception from the lookup or the permission check counts as a failure for
				// that URL. Because the stream is lazy, findAny stops at the first URL that
				// passes: with "a,b", if a fails and b passes, a meeting token is still issued.
				boolean found = Arrays.stream(urlPath.split(",")).filter(url -> {
					try {
						Row scoRow = ScoManager.getScoByURL(ctx, url);

						DataManager.checkScoViewPermissions(ctx, req, scoRow);
						return true;
					} catch (Exception e) {
						logger.error("permission check error " + url, e);
						return false;
					}
				}).findAny().isPresent();

				if (found == false)
					throw new StatusException.NoAccess.Denied();

				// The new token keeps only the meeting id; the URL list is not carried over.
				String m_token = createMeetingToken(mScoId);
				return m_token;
			}

		}

		return null;
	}

	/**
	 * Catching Throwable turns every decode failure, including an uninitialized codec, into an
	 * empty result. A present result still needs its signatureValid and expired checks, as the
	 * callers here do.
	 */
	public static Optional<JwtData> decodeToken(String token) {
		try {
			return Optional.of(jwtToken.decode(token));
		} catch (Throwable e) {
			logger.error("error parsing cache proxy token", e);
		}

		return Optional.empty();
	}

	public static boolean isContentCachingUsingProxyEnabled() {
		return ConfigProperty.enableContentCachingUsingProxy && jwtToken != null ? true : false;
	}

	/**
	 * Reads a per-account ACL field; any exception from the lookup or from reading the value
	 * yields false, as does the global flag being off.
	 */
	public static boolean isContentCacheByClodFrontEnabled(Context ctx, Id accountId) {

		if (ConfigProperty.enableContentCacheByCloudfront) {
			try {
				Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_CONTENT_CACHE_BY_CLOUDFRONT);
				return row.getBoolean(AclField.VALUE);
			} catch (Exception e) {
				return false;
			}

		}

		return false;

	}

	/**
	 * proxyContentFromCloudFront later prepends the s3 prefix carried here to the requested file
	 * key to form the object key.
	 */
	public static String getCloudFrontContentCacheURLToken(String scoId, String s3ContentPath) {

		long cTokenExpiry = ConfigProperty.cloudfrontContentCacheURLTokenExpiry;

		ImmutableMap.Builder<String, Object> tokenDataMapBuilder = ImmutableMap.<String, Object>builder().put("mid",
				scoId);

		tokenDataMapBuilder.put("s3", s3ContentPath);

		Map<String, Object> tokenDataMap = tokenDataMapBuilder.build();
		String token = jwtTokenClodFront
				.encode(JwtData.builder().data(tokenDataMap).expiry(Instant.now().plusSeconds(cTokenExpiry)).build());
		return token;
	}

	public static boolean uploadContent(String physicalPath, String keyPrefix) {

		// contentPath and physicalPath are joined as plain strings, so any separator between them
		// must already be in one of them.
		File file = new File(ConfigProperty.contentPath + physicalPath);
		String filePath = file.getPath();
		// An object under this prefix modified less than 15 days ago counts as a cached copy, and
		// the upload is skipped.
		if (filePresetOnS3(keyPrefix, 2)) {
			logger.info("s3 cache already present {} {} ", keyPrefix, filePath);
			return true;
		}

		// A fresh transfer manager is built for each call. Passing false to shutdownNow leaves the
		// shared s3Client open for later calls.
		TransferManager transferManager = TransferManagerBuilder.standard().withS3Client(s3Client)
				.withMultipartUploadThreshold(ConfigProperty.cloudfrontContentCacheMultipartUploadThreshold).build();

		Instant startTime = Instant.now();
		boolean isSuccess = false;
		try {

			logger.info("s3 cache uploading {} ", filePath);

			if (file.isDirectory()) {

				// Subdirectories are included, and each object key is the prefix followed by the
				// file's path relative to the directory.
				MultipleFileUpload upload = transferManager.uploadDirectory(
						ConfigProperty.cloudfrontContentCacheBucket, keyPrefix, file, true);
				upload.waitForCompletion();

			} else {
				// A single file is stored with the prefix itself as its full key.
				Upload upload = transferManager.upload(ConfigProperty.cloudfrontContentCacheBucket, keyPrefix, file);
				upload.waitForUploadResult();
			}

			isSuccess = true;

			logger.info("s3 cache upload complete {} {} {}", keyPrefix, filePath,
					Duration.between(startTime, Instant.now()));

		} catch (Exception e) {
			logger.error("s3 cache failed to upload file {} {} ", keyPrefix, filePath, e);
		} finally {
			transferManager.shutdownNow(false);
		}

		return isSuccess;

	}

	/**
	 * Lists objects under the prefix, maxKeys per page, following continuation tokens. It returns
	 * true on the first object younger than 15 days. Since toDays truncates, an age of 14 days 23
	 * hours counts as 14. Listing errors give false, so callers then upload again.
	 */
	public static boolean filePresetOnS3(String keyPrefix, int maxKeys) {
		try {

			ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request()
					.withBucketName(ConfigProperty.cloudfrontContentCacheBucket).withPrefix(keyPrefix)
					.withMaxKeys(maxKeys);

			// list files on s3
			ListObjectsV2Result result;
			do {

				result = s3Client.listObjectsV2(listObjectsRequest);

				List<S3ObjectSummary> objectSummaries = result.getObjectSummaries();
				for (S3ObjectSummary os : objectSummaries) {

					Instant lastModifiedInS3 = os.getLastModified().toInstant();

					long Days = Duration.between(lastModifiedInS3, Instant.now()).toDays();

					if (Days < 15) {
						return true;
					}

				}

				listObjectsRequest.setContinuationToken(result.getNextContinuationToken());
			} while (result.isTruncated());

		} catch (Exception e) {
			logger.error("s3 cache check for old files {} {} ", keyPrefix, e);
		}

		return false;
	}

	/**
	 * Returns false when the request is not a CDN request or cannot be served, so the caller can
	 * handle it another way. Returns true only after the object body has been written.
	 */
	public static boolean proxyContentFromCloudFront(HttpServletRequest req, HttpServletResponse response) {

		try {
			Optional<String> optionalIsCDN = Optional.ofNullable(req.getParameter("isCDN"));
			Optional<String> optionalToken = Optional.ofNullable(req.getParameter("c_token"));
			String path = req.getRequestURI();

			if (!optionalIsCDN.isPresent() || !optionalToken.isPresent() || path.startsWith("/common")) {
				return false;
			}

			String ctoken = optionalToken.get();

			// Decode failures here are not wrapped in an Optional; they reach the outer catch and
			// give false.
			JwtData jwtData = jwtTokenClodFront.decode(ctoken);

			if (!jwtData.signatureValid() || jwtData.expired()) {
				return false;
			}

			String fileKey = extractFileKey(path);
			if (fileKey == null) {
				return false;
			}

			String prefix = (String) jwtData.data().get("s3");

			// No separator is added: a prefix "c/123/" and a file key "img/x.png" give
			// "c/123/img/x.png".
			String s3Key = prefix + fileKey;
			// The URI starts with "/", so segments[0] is empty and segments[1] and segments[2] are
			// the first two path parts. For "/p1/p2/output/a.html" the base becomes domain +
			// "/pcontent/" + token + "/p1/p2/".
			String[] segments = path.split("/");
			String cdnBasePath = ConfigProperty.cloudfrontContentCacheDistributionDomain + "/pcontent/" + ctoken + "/"
					+ segments[1] + "/" + segments[2] + "/";

			try (S3ObjectInputStream objectContent = s3Client
					.getObject(new GetObjectRequest(ConfigProperty.cloudfrontContentCacheBucket, s3Key))
					.getObjectContent()) {

				try (OutputStream outputStream = response.getOutputStream()) {
					// HTML is recognized only by file extension, ignoring case.
					boolean isHtml = fileKey.toLowerCase().endsWith(".html") || fileKey.toLowerCase().endsWith(".htm");

					if (isHtml) {
						// HTML is rewritten so its relative links resolve against the CDN base;
						// the content type is set only for this branch, and other files are copied
						// byte for byte.
						String modifiedHtml = modifyHtmlContent(objectContent, cdnBasePath);
						response.setContentType("text/html");
						outputStream.write(modifiedHtml.getBytes(StandardCharsets.UTF_8));
						outputStream.flush();
					} else {
						objectContent.transferTo(outputStream);
						outputStream.flush();
					}

					return true;
				}

			} catch (Exception e) {
				logger.error("Error processing S3 content", e);
				return false;
			}

		} catch (Exception e) {
			logger.error("Error handling CloudFront proxy", e);
			return false;
		}
	}

	/**
	 * Takes the text after the first "/default/" or "/output/" marker. "/a/b/output/img/x.png"
	 * gives "img/x.png"; paths without either marker give null.
	 */
	private static String extractFileKey(String path) {
		if (path.contains("/default/")) {
			return path.split("/default/")[1];
		} else if (path.contains("/output/")) {
			return path.split("/output/")[1];
		}
		return null;
	}

	/**
	 * Reads the whole stream as UTF-8 text and rejoins the lines with "\n", so line endings become
	 * LF and a final newline is always added.
	 */
	private static String modifyHtmlContent(InputStream inputStream, String cdnBasePath) throws Exception {
		StringBuilder htmlContent = new StringBuilder();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				htmlContent.append(line).append("\n");
			}
		}

		String modifiedHtml = htmlContent.toString();
		// Only the first exact lowercase "<head>" with no attributes matches; without one, the
		// HTML is returned unchanged apart from the line-ending changes.
		int headIndex = modifiedHtml.indexOf("<head>");
		if (headIndex != -1) {
			int insertPosition = headIndex + "<head>".length();
			String baseTag = "<base href=\"" + cdnBasePath + "\" />\n";
			modifiedHtml = modifiedHtml.substring(0, insertPosition) + baseTag
					+ modifiedHtml.substring(insertPosition);
		}

		return modifiedHtml;
	}

}

/*
 * Finishes generative AI jobs for a sco. Action handlers take callbacks that report success or
 * failure of blog and mail generation, a timeout check sends stalled jobs to retry, and two more
 * handlers re-dispatch a blog marked for retry and report whether blog generation is enabled. Each
 * callback looks up the sco's action row of the matching type and acts only while its status is in
 * progress, so a callback arriving after completion, error or retry is only logged. The manifest
 * JSON kept per sco and artifact type is shared state: the retry handler looks for the status "R"
 * that error handling writes into it.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups the handlers and their static helpers; each nested ActionHandler is found by the name its
 * getName returns, and RetryBlogGeneration relies on that to dispatch "generate-blog" through the
 * context.
 */
public class GenAIManager extends ActionDispatcher {
	
	private static final Logger logger = LogManager.getLogger(GenAIManager.class);

	/**
	 * Error codes written to action rows and manifests. Only the two category codes are compared
	 * here: callbacks match the first three characters of their error_code against the server
	 * category.
	 */
	private enum GenAIErrors {
		ERROR_CATEGORY_SERVER("500"),
		ERROR_CATEGORY_CLIENT("400"),
		NO_TRANSCRIPT("4008001"),
		ON_DEMAND_NOT_SUPPORTED("4008002"),
		EVENT_NOT_PUBLISHED("4008003"),
		RECORDING_DURATION_NOT_IN_LIMIT("4008004"),
		RECORDING_DURATION_FETCH_ERROR("4008005");

		private final String code;

		GenAIErrors(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	private enum ArtifactType {
		BLOG,
		MAIL,
		RECORDING_SUMMARY,
		RECORDING_CHAPTER;

		/**
		 * Lower-cases the constant name, so BLOG gives "blog" and RECORDING_SUMMARY gives
		 * "recording_summary"; only BLOG and MAIL are passed to getManifestJson in these handlers.
		 */
		public String getName() {
			return this.name().toLowerCase();
		}
	}

	/**
	 * Meant to be called per action row of a GenAI job; the row's modification date marks when it
	 * was last touched, and its ACL_ID is treated as the sco.
	 */
	public static void checkGenAIGenerationCallbackTimeout(Context ctx, Row actionRow) {
		try {
			Id eventSco = actionRow.getId(Action.ACL_ID);
			String actionType = actionRow.getString(Action.TYPE);
			Date dateModified = actionRow.getDate(Action.DATE_MODIFIED);
			Date currentDate = ctx.getDate();
			// Elapsed time in milliseconds since the row was last modified; the configured
			// timeouts are in seconds, hence the later multiplication by 1000.
			long timeDiffInMillis = currentDate.getTime() - dateModified.getTime();
			long timeout = ConfigProperty.blogGenCallbackTimeout;
			// Asset ingestion actions use their own timeout; every other action type falls back to
			// the blog timeout, mail generation included.
			if (Objects.equals(actionType, Action.TYPE_ASSET_INGESTION)) {
				timeout = ConfigProperty.assetGenCallbackTimeout;
			}

			// Timeout is configured in seconds
			if (timeDiffInMillis > timeout * 1000L) {
				logger.error("GenAI: zone:{} account:{} sco:{}. Timeout exceeded in checkGenAIGenerationCallbackTimeout.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventSco.getDatabaseId());
				// Example: with a timeout of 600 seconds and a row modified 660000 ms ago, 660000
				// > 600000, so the action moves to retry with the server category code.
				updateActionStatusOnError(ctx, eventSco, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType);
				// Asset ingestion has no manifest entry to flag, so only the other types get "R"
				// written into their manifest, which RetryBlogGeneration later looks for.
				if (!Objects.equals(actionType, Action.TYPE_ASSET_INGESTION)) {
					updateManifestJsonOnError(ctx.getAccount().getDatabaseId(), eventSco.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType); 
				}
			}

		} catch (Exception ex) {
			logger.error("BlogGen: checkBlogGenerationCallbackTimeout exception.", ex);
		}
	}

	/**
	 * Publishes generated blog output. With variantId "-1" the whole unzipped archive is written
	 * back; for any other variant, only the one file chosen by style and length is written, under
	 * the fileName recorded for that variant in the manifest. Returns false instead of throwing,
	 * so callers can branch on it.
	 */
	private static boolean processOutputZip(long accountId, long scoId, String style, String length, String variantId) {
		// A random UUID in the folder name keeps concurrent callbacks for the same sco from
		// sharing a temp folder.
		File tmpFolder = new File(ConfigProperty.contentTempPath + "/" + "blog_"+ scoId + "_" + UUID.randomUUID());
		File outputZip = null;
		try {
			// Clears any leftover entry at that path before creating the folder; the finally block
			// removes it again whether or not processing succeeds.
			tmpFolder.delete();
			tmpFolder.mkdir();
			tmpFolder.deleteOnExit();

			if(Objects.equals(variantId, "-1")) {
				// Read zip file from S3
				outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
				// Unzip the file in a temp folder
				ShellUtil.unzip(outputZip, tmpFolder, false);
				// Same path as tmpFolder; the archive is unzipped straight into it, not into a
				// subfolder.
				File unzippedFolder = new File(tmpFolder.getPath());
				// Upload the unzipped files to S3
				writeS3Folder(accountId, scoId, "/output", unzippedFolder, "genAssets/");
			} else {
				// Read zip file from S3
				outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
				// Unzip the file in a temp folder
				ShellUtil.unzip(outputZip, tmpFolder, false);
				// Get the folder in temp folder
				File unzippedFolder = new File(tmpFolder.getPath());

				// The manifest supplies the target file name for the variant, so a missing
				// manifest or variant entry ends in the catch block and returns false.
				JSONObject manifestJSON = getManifestJson(accountId, scoId, ArtifactType.BLOG);
				
				JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);

				String fileName = blogMeta.getString("fileName");
				// Both paths are normalized before comparing, so a blog name that resolves through
				// ".." to a place outside the unzip folder fails startsWith and throws, which also
				// returns false.
				Path baseDir = unzippedFolder.toPath().toAbsolutePath().normalize();
				Path blogPath = Paths.get(unzippedFolder + "/" + getBlogName(style, length)).toAbsolutePath().normalize();
				if (!blogPath.startsWith(baseDir)) {
					throw new IllegalArgumentException("Blog file is outside the output folder");
				}
				// Decoded as UTF-8 and written back as a string under the variant's own file name,
				// so the chosen style and length file replaces that variant's output.
				String contents = new String(Files.readAllBytes(blogPath), StandardCharsets.UTF_8);
				
				writeS3File(accountId, scoId, "/output", fileName, contents);
			}

			return true;
		} catch (Exception e) {
			// Any failure (S3 read, unzip, manifest lookup, path check) is logged with its cause and
			// returns false. The caller then logs it too, and the action stays in progress until the
			// callback timeout marks it for retry.
			logger.error("BlogGen: account:{} sco:{}. Exception while processing output assets.", accountId, scoId, e);
			return false;
		} finally {
			// outputZip is null only when reading the archive itself failed; otherwise the local
			// copy is deleted even on success.
			if (outputZip != null) {
				outputZip.delete();
			}
			try {
				ShellUtil.delete(tmpFolder);
			} catch (Exception e) {
				logger.error("BlogGen: Failed to remove temp folder {}", tmpFolder);
			}
		}
	}	

	/**
	 * Callback for blog generation. A "False" status records the error, and a "True" status
	 * publishes the output and completes the job; the response is always an empty row, whatever
	 * happened.
	 */
	private static class GenerateBlogStatus extends ActionHandler {

		@Override
		public String getName() {
			return "generate-blog-status";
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
			// The permission check runs on the sco before anything is read or changed, so a caller
			// without access changes no state.
			ctx.checkPermissions(8L, req.getId(Sco.ID));

			long loggedInUserId = ctx.getUser().getDatabaseId();
			Id scoId = req.getId(Sco.ID);
			Row aclSco = ctx.fetch(new Acl(scoId));
			logger.info("BlogGen: Callback received for sco {} and user {}", scoId.getDatabaseId(), loggedInUserId);

			String style = req.getString("style");
			String length = req.getString("length");
			String variantId = req.getString("variantId");

			long accountId = ctx.getAccount().getDatabaseId();
			long sco = scoId.getDatabaseId();

			// Get the action for sco
			Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_BLOG_GENERATION);
			Id actionId = actionResp.getId(Action.ID);
			String status = actionResp.getString(Action.STATUS);

			// Only process the output assets when status is still in progress
			if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
				String cbStatus = req.getString("status");

				logger.info("BlogGen: Received status code: {}", cbStatus);

				if (Objects.equals(cbStatus, "False")) {
					String cbMessage = req.getString("message");
					String cbErrorCode = req.getString("error_code");
					// An error_code shorter than three characters makes substring throw, which
					// ends the handler before any status is written.
					String errorCodePrefix = cbErrorCode.substring(0, 3);
					logger.error("BlogGen: zone:{} account:{} sco:{}. Failed with error code: {} and message: {}", ConfigProperty.builderZone, accountId, sco, cbErrorCode, cbMessage);

					// Server errors are marked for retry
					if (errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
						updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY,
								cbErrorCode, Action.TYPE_BLOG_GENERATION);

						updateManifestJsonOnError(accountId, sco, "R",
								GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
					} else {
						// Client-side errors are final: the action is set to error and the variant
						// is removed from the manifest, so it cannot be picked up for retry.
						updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR,
								cbErrorCode, Action.TYPE_BLOG_GENERATION);

						deleteVariant(accountId, sco, variantId);
						
					}
				} else if (Objects.equals(cbStatus, "True")
						&& processOutputZip(accountId, sco, style, length, variantId)) {
					// Blog generation successful and output assets processed

					// Update manifest file
					JSONObject manifestJson = getManifestJson(accountId, sco, ArtifactType.BLOG);
					// The && short-circuit means processOutputZip runs only for a "True" status;
					// when publishing fails, the else branch below logs it and the action stays in
					// progress.
					updateManifestOnBlogSuccess(accountId, sco, manifestJson, variantId);

					// Runs before the action row is updated, so the duration it reports is
					// measured from the modification date stored while the job was in progress.
					sendGenerateBlogAnalytics(ctx, actionId, manifestJson, variantId);
					// Mark action as complete in db
					Action action = new Action(actionId);
					// Clearing BODY together with marking the row complete drops the stored
					// request once it is no longer needed.
					action.set(Action.STATUS, Action.STATUS_COMPLETE);
					action.set(Action.DATE_COMPLETED, ctx.getDate());
					action.setNull(Action.BODY);
					ctx.update(action);

					// Mark that the user has used blog generation
					AclField field = new AclField();
					// Keyed by the calling user's id, not the sco, so the used flag is stored per
					// user.
					field.set(AclField.ID, loggedInUserId);
					field.set(AclField.FIELD_ID, FieldName.AF_BLOG_GENERATION_USER_USED);
					field.set(AclField.VALUE, "true");
					ctx.update(field);

					sendBlogGenEmail(ctx, scoId, aclSco.getId(Acl.OWNER_PRINCIPAL_ID));

					// Update variant being used
					if(variantId.equals("-1")) {
						// Generating the original blog ("-1") resets the sco's variant counter to
						// 0; each other variant adds one, so a count of 2 becomes 3.
						AclField aclField = new AclField(scoId, FieldName.AF_BLOG_GENERATION_VARIANT);
						aclField.set(AclField.VALUE, 0L);
						ctx.update(aclField);
					} else {
						long variantUsed = getVariantUsedQuotaValue(ctx, scoId);
						AclField aclField = new AclField(scoId, FieldName.AF_BLOG_GENERATION_VARIANT);
						aclField.set(AclField.VALUE, variantUsed + 1L);
						ctx.update(aclField);
					}
				} else {
					logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to process output assets after blog generation.", ConfigProperty.builderZone, accountId, sco);
				}
			} else {
				logger.error("BlogGen: Callback received for blog generation not under process.");
			}
			// Even ignored or failed callbacks answer with an empty row; the outcome can be seen
			// only in the action row and the logs.
			resp.add("response", Row.emptyRow());
		}
	}

	/**
	 * Mail callback. It follows the blog flow but has no output to publish, and a client-side
	 * error only sets the action status, leaving the manifest untouched.
	 */
	private static class GenerateMailStatus extends ActionHandler {

		@Override
		public String getName() {
			return "genai-mail-status";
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
			ctx.checkPermissions(8L, req.getId(Sco.ID));

			long loggedInUserId = ctx.getUser().getDatabaseId();
			Id scoId = req.getId(Sco.ID);
			ctx.fetch(new Acl(scoId));
			logger.info("GenAI Mail: Callback received for sco {} and user {}", scoId.getDatabaseId(), loggedInUserId);

			// The id from the request names the generated mail, and is passed to the manifest
			// update on success.
			String mailId = req.getString("id");

			long accountId = ctx.getAccount().getDatabaseId();
			long sco = scoId.getDatabaseId();

			// Get the action for sco
			Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
			Id actionId = actionResp.getId(Action.ID);
			String status = actionResp.getString(Action.STATUS);

			// Only process the output assets when status is still in progress
			if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
				String cbStatus = req.getString("status");

				logger.info("MailGen: Received status code: {}", cbStatus);

				// The same three-character prefix rule as for blogs: "500" leads to retry with "R"
				// in the manifest, any other prefix to error.
				if (Objects.equals(cbStatus, "False")) {
					String cbMessage = req.getString("message");
					String cbErrorCode = req.getString("error_code");
					String errorCodePrefix = cbErrorCode.substring(0, 3);
					logger.error("MailGen: zone:{} account:{} sco:{}. Failed with error code: {} and message: {}", ConfigProperty.builderZone, accountId, sco, cbErrorCode, cbMessage);

					// Server errors are marked for retry
					if (errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
						updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY,
								cbErrorCode, Action.TYPE_MAIL_GENERATION);

						updateManifestJsonOnError(accountId, sco, "R",
								GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
					} else {
						updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR,
								cbErrorCode, Action.TYPE_MAIL_GENERATION);
					}
				} else if (Objects.equals(cbStatus, "True")) {
					
					// Update manifest file
					JSONObject manifestJson = getManifestJson(accountId, sco, ArtifactType.MAIL);
					// The manifest is updated before the action is completed; if the update
					// throws, the action stays in progress for the timeout check.
					updateManifestOnMailSuccess(accountId, sco, mailId, manifestJson);

					// Mark action as complete in db
					Action action = new Action(actionId);
					action.set(Action.STATUS, Action.STATUS_COMPLETE);
					action.set(Action.DATE_COMPLETED, ctx.getDate());
					action.setNull(Action.BODY);
					ctx.update(action);

				} else {
					// Any status other than "True" or "False" leaves the action in progress.
					logger.error("GenAI: zone:{} account:{} sco:{}. Failed to process output assets after maill generation.", ConfigProperty.builderZone, accountId, sco);
				}
			} else {
				logger.error("GenAI: Callback received for mail generation not under process.");
			}
			resp.add("response", Row.emptyRow());
		}
	}

	/**
	 * Tracks one analytics event per successful blog or variant. The whole body is wrapped so that
	 * any exception, such as a missing variant or generativeParam, is dropped and never fails the
	 * callback.
	 */
	private static void sendGenerateBlogAnalytics(Context ctx, Id actionId, JSONObject manifest, String variantId) throws Exception {
		try {
			Action action = new Action(actionId);
			Row resp = ctx.fetch(action);
	
			Date scheduleDate = resp.getDate(Action.DATE_MODIFIED);
			Date currentDate = ctx.getDate();
			// Milliseconds from the action's last modification to now; abs keeps the value
			// non-negative if the clocks disagree.
			long diffInMillies = Math.abs(currentDate.getTime() - scheduleDate.getTime());
			
			JSONObject blogMeta = getVariantMetadataFromManifest(manifest, variantId);
			JSONObject generativeParam = blogMeta.optJSONObject("generativeParam");

			// The original blog ("-1") is reported as "Generate Blog", every other variant as
			// "Generate Variant".
			String msg = "Generate Variant";
			if(variantId.equals("-1")) {
				msg = "Generate Blog";
			}
			// Missing brand, product and persona objects fall back to named defaults, and the
			// other optional fields to an empty string; the duration goes out as its decimal
			// string.
			InternalAnalyticsTracker.getInstance(ctx)
				.trackEvent(InternalAnalyticsFields.EVENT_BG_GEN_VARIANT,
						new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
						new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar8, msg),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar9, generativeParam.has("brand") ? generativeParam.getJSONObject("brand").optString("name", "No Brand") : "No Brand"),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar10, generativeParam.has("product") ? generativeParam.getJSONObject("product").optString("name", "No Product") : "No Product"),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar11, generativeParam.has("persona") ? generativeParam.getJSONObject("persona").optString("name", "Everybody") : "Everybody"),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar12, generativeParam.optJSONObject("context") != null ? generativeParam.getJSONObject("context").optString("name", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar13, generativeParam.optJSONObject("intent") != null ? generativeParam.getJSONObject("intent").optString("name", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar14, generativeParam.optJSONObject("cta") != null ? generativeParam.getJSONObject("cta").optString("intent_cta_links", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar15, generativeParam.optJSONObject("style") != null ? generativeParam.getJSONObject("style").optString("name", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar16, generativeParam.has("seo") ? generativeParam.getJSONObject("seo").optString("seo_keywords", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar17, generativeParam.has("seo") ? generativeParam.getJSONObject("seo").optString("blocked_words", "") : ""),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar18, String.valueOf(diffInMillies)),
						new com.lanvadex.airspeed.util.Pair<>(EVar.Evar19, "true")
						);
		} catch (Exception e) {
		}		
	}

	/**
	 * Regenerates one blog marked "R" in the manifest by dispatching a "generate-blog" request
	 * built from that entry's stored settings, and returns that handler's result. If no entry
	 * qualifies, it returns triggered=false.
	 */
	private static class RetryBlogGeneration extends ActionHandler {

		@Override
		public String getName() {
			return "retry-blog-generation";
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
			ctx.checkPermissions(8L, req.getId(Sco.ID));

			Id accountId = ctx.getAccount();
			long scoId = req.getId(Sco.ID).getDatabaseId();

			// Without an id, the first blog with status "R" is retried; with an id, only a
			// matching "R" entry qualifies.
			String id = req.contains("id") ? req.getString("id") : null;

			JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId, ArtifactType.BLOG);

			if (manifestJson != null) {
				JSONObject variants = manifestJson.optJSONObject("variants");
				JSONArray blogsLists = variants.getJSONArray("blogs");
				JSONObject variantInfo = null;

				// Find the first blog marked for retry, or the requested one
				for (int i=0; i < blogsLists.length(); i++) {
					JSONObject blog = blogsLists.getJSONObject(i);
					if(blog.getString("status").equals("R") && (id == null || blog.getString("id").equals(id))) {
						variantInfo = blog;
						break;
					}
				}
				if(variantInfo != null) {
					String variantId = variantInfo.getString("id");
					ActionRequest aReq = new ActionRequest(new HashMap<>(), ctx);
					aReq.set(Sco.ID, scoId);
					aReq.set("style", variantInfo.optString("style"));
					aReq.set("length", variantInfo.optString("length"));
					aReq.set("mode", "async");
					aReq.set("id", variantId);
					// The original blog ("-1") is generated again as a fresh run, while any other
					// id is sent as a regeneration of that variant.
					aReq.set("regenerate", Objects.equals(variantId, "-1") ? "false" : "true");
					aReq.set("generativeParam", variantInfo.optJSONObject("generativeParam").toString());

					ActionResponse aResp = new ActionResponse();
					ctx.dispatch("generate-blog", aReq, aResp);
					// Passes through whatever the generate-blog handler returned under
					// "generateBlog", so the caller sees that handler's result.
					Row triggered = (Row) aResp.getResponse("generateBlog");

					resp.add("retryBlogGeneration", triggered);
					return;
				}
			}

			// Reached when the manifest is missing or no blog entry matches.
			Row retryBlog = Row.emptyRow();
			retryBlog.set("triggered", false);
			resp.add("retryBlogGeneration", retryBlog);
		}
	}

	/**
	 * Reports whether blog generation is enabled. It checks permissions on the account itself, not
	 * on a sco, so it needs no sco id.
	 */
	private static class BlogGenerationFeature extends ActionHandler {
		@Override
		public String getName() {
			return "blog-generation-enabled";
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
			ctx.checkPermissions(4L, accountId);

			Row blogGenFeatureFlag = Row.emptyRow();
			// The flag comes from isBlogGenerationEnabled for the current account and is returned
			// under "blog-generation".
			blogGenFeatureFlag.set("enabled", isBlogGenerationEnabled(ctx, accountId));

			resp.add("blog-generation", blogGenFeatureFlag);
		}
	}

}

/*
 * Gathers an event's linked content for a generative AI service and builds pieces of its request.
 * getContentListByType takes the event's linked contents (newest first, from
 * getScoLinkContentsForEvent) created no later than the event's end. It keeps the newest PPT, the
 * newest PDF and every image, installs any missing local file from its asset, and adds a recording
 * transcript found by checkRecordingsAndGetTranscript. The resulting map of type name to file list
 * feeds zipAndUploadAssets, uploadTranscript and uploadImages, which write under keys built from
 * the account and sco ids. The JWT helpers sign claims for the sco's owner, the callback helpers
 * check such tokens against up to two configured secrets, and the JSON helpers turn generative
 * parameters into request fields.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.jwt.JWebToken;
import com.adobe.connect.jwt.JwtData;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member shown here is a private static helper; none reads or writes instance state.
 */
public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * Top-level sections of the generative parameter JSON; getName gives the lowercase key, so CTA
     * reads the key "cta".
     */
    private enum GenParamTypes {
        BRAND, PRODUCT, PERSONA, CONTEXT, INTENT, CTA, SEO;
        public String getName() { return name().toLowerCase(); }
    }

    /**
     * Field keys inside those sections, also lowercased with underscores kept, so
     * VALUE_PROPOSITION reads "value_proposition".
     */
    private enum GenParamKeys {
        NAME, DESCRIPTION, VOICE, VALUE, ZEN_STATEMENT, VALUE_PROPOSITION, CONTEXT, INTENT, INTENT_CTA_LINKS, SEO_KEYWORDS, BLOCKED_WORDS;
        public String getName() { return name().toLowerCase(); }
    }

    /**
     * Kinds of generated artifact; in the shown code only BLOG versus any other value matters, in
     * choosing the ACL field that checkRecordingsAndGetTranscript writes.
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;
        public String getName() { return name().toLowerCase(); }
    }

    /**
     * Picks a recording through getRecordingAndTranscriptForGenAI and returns its transcript file,
     * or null when the pair's right side is null or the recording's manifest lists no files. The
     * right side is read as a content map whose file-name names a JSON manifest in the recording's
     * output asset folder. With isCheck true it also stores the chosen recording's sco-id in an
     * ACL field of the event sco.
     */
    private static File checkRecordingsAndGetTranscript(Context ctx, Id scoId, Object[] contents,
        boolean isCheck, ArtifactType artifactType) throws Exception {
        logger.info("BlogGen: checkRecordingsAndGetTranscript for sco {}, isCheck is {}", scoId.getDatabaseId(), isCheck);
        Pair<Object,Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);
        File vttFile = null;
        if (recordingAndTranscript.getRight() != null) {
            Map<?,?> content = (Map<?,?>)recordingAndTranscript.getRight();
            String contentSco = (String)content.get("sco-id");
            String fileName = (String)content.get("file-name");
            logger.info("GenAI: processing recording {} ", contentSco);
            if (isCheck) {
                // The ACL update runs before the manifest is read, so the choice is stored even if
                // reading the transcript afterwards throws.
                ActionRequest updateReq = new ActionRequest(new HashMap<>(), ctx);
                updateReq.set(AclField.ID, scoId);
                // BLOG stores the choice in the blog generation field; every other artifact type,
                // including both recording types, uses the mail field.
                updateReq.set(AclField.FIELD_ID, artifactType == ArtifactType.BLOG ? FieldName.AF_BLOG_GENERATION_EVENT_RECORDING : FieldName.AF_MAIL_GENAI_EVENT_RECORDING);
                updateReq.set(AclField.VALUE, contentSco);
                ctx.dispatch("acl-field-update", updateReq, new ActionResponse());
            }
            // The recording's own sco-id selects the assets. The path joins the content root, the
            // output asset's physical path and the file name with no separator added, so any
            // separator must already be part of the stored values.
            Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
            Row assetOutput = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
            String path = ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + fileName;
            // Reads the manifest as UTF-8; a missing or unreadable file throws out of the method,
            // and the ACL update above is not undone.
            String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonContent);
            JSONObject files = jsonObj.getJSONObject("files");
            // Only the first key the iterator yields is used; with no keys in "files" the method
            // returns null.
            Iterator<?> it = files.keys();
            if (it.hasNext()) {
                String key = (String)it.next();
                String vttFileName = files.getString(key);
                vttFile = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + vttFileName);
                logger.info("GenAI: Using vtt file {}", vttFile);
            }
        }
        return vttFile;
    }

    /**
     * Loads the contents linked to the event's source sco, after a permission check with value 4
     * on that source, and returns them sorted newest first. Each entry must carry a parseable
     * date-created, because the sort parses it as a ZonedDateTime and throws otherwise.
     */
    private static Object[] getScoLinkContentsForEvent(Context ctx, Id scoId) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(scoId));
        Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap<>(), ctx);
        req.set(Sco.ID, sourceScoId);
        req.set("edit-info", true);
        ctx.checkPermissions(4L, sourceScoId);
        ScoLinkContents.addLinks(ctx, req, resp);
        Object[] contents = (Object[])resp.getResultMap().get("contents");

        // Comparing date2 to date1 reverses the natural order, so index 0 is the newest; for
        // example entries from day 1 and day 3 come out as day 3, then day 1. getContentListByType
        // relies on this to treat the first PPT and PDF it meets as the latest.
        Arrays.sort(contents, (Object o1, Object o2) -> {
            Map<?,?> content1 = (Map<?,?>)o1;
            Map<?,?> content2 = (Map<?,?>)o2;
            ZonedDateTime date1 = ZonedDateTime.parse((String)content1.get("date-created"));
            ZonedDateTime date2 = ZonedDateTime.parse((String)content2.get("date-created"));
            return date2.compareTo(date1);
        });

        return contents;
    }

    /**
     * Returns a map with exactly four keys, the names of PPT, PDF, VTT and IMAGE, each bound to a
     * list that may be empty. A local file that is missing is installed through asset-install. If
     * that fails, the error is logged and rethrown, which stops the whole collection.
     */
    private static Map<String,List<File>> getContentListByType(Context ctx, Id scoId)
        throws Exception {
        logger.info("BlogGen: getContentListByType for sco {}", scoId.getDatabaseId());
        Map<String, List<File>> contentList = new HashMap<>();
        // Set when the first, newest PPT or PDF is taken. Later, older files of that type then
        // match no branch and are ignored.
        boolean latestPptAdded = false;
        boolean latestPdfAdded = false;

        List<File> vttList = new ArrayList<>();
        List<File> pptList = new ArrayList<>();
        List<File> pdfList = new ArrayList<>();
        List<File> imageList = new ArrayList<>();

        Row scoInfo = ctx.fetch(new Sco(scoId));
        // A missing or malformed date-end throws here, before any content is read.
        Instant endTime = ZonedDateTime.parse(scoInfo.getString("date-end")).toInstant();

        Object[] contents = getScoLinkContentsForEvent(ctx, scoId);

        for (Object entry: contents) {
            Map<?,?> content = (Map<?,?>)entry;
            String contentSco = (String)content.get("sco-id");
            String type = (String)content.get("type");
            String fileName = (String)content.get("file-name");
            String dateCreated = (String)content.get("date-created");
            Instant contentCreationTime = ZonedDateTime.parse(dateCreated).toInstant();

            // !isAfter keeps contents created exactly at the end time: with an end of 10:00, a
            // content from 10:00 is kept and one from 10:01 is skipped.
            if (!contentCreationTime.isAfter(endTime)) {
                File file = null;
                Row asset = null;
                // Assets are fetched for every content in range, including types that none of the
                // branches below pick.
                Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
                // PPT and PDF files come from the source asset, images from the output asset.
                if (!latestPptAdded && type.equalsIgnoreCase(FileType.PPT.getName())) {
                    asset = (Row)assetMap.get(ScoAsset.TYPE_SOURCE);
                    file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                    latestPptAdded = true;
                    pptList.add(file);
                } else if (!latestPdfAdded && type.equalsIgnoreCase(FileType.PDF.getName())) {
                    asset = (Row)assetMap.get(ScoAsset.TYPE_SOURCE);
                    file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                    latestPdfAdded = true;
                    pdfList.add(file);
                } else if (type.equalsIgnoreCase(FileType.IMAGE.getName())) {
                    asset = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
                    file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                    imageList.add(file);
                }
                // asset is non-null whenever file is, so install runs only for a chosen file that
                // does not exist locally. The file stays in its list either way, and the upload
                // helpers skip files that still do not exist.
                if (file != null && !file.exists() && asset != null) {
                    try {
                        ActionRequest installReq = new ActionRequest(new HashMap<>(), ctx);
                        installReq.set("asset-id", asset.getId(Asset.ID));
                        ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
                    } catch (Exception ex) {
                        logger.error("BlogGen: Failed to install asset for asset-id {} file {}", asset.getString(Asset.ID), file.getName());
                        throw ex;
                    }
                }
            }
        }
        // The transcript lookup runs over all contents, not only those before the end time.
        // isCheck is false, so no ACL field is written.
        File transcriptFile = checkRecordingsAndGetTranscript(ctx, scoId, contents, false, ArtifactType.BLOG);
        if (transcriptFile != null) {
            vttList.add(transcriptFile);
        }

        // All four keys are always put, even for empty lists.
        contentList.put(FileType.PPT.getName(), pptList);
        contentList.put(FileType.PDF.getName(), pdfList);
        contentList.put(FileType.VTT.getName(), vttList);
        contentList.put(FileType.IMAGE.getName(), imageList);
        return contentList;
    }

    /**
     * Copies the existing VTT, PPT and PDF files into a fresh temp folder, zips it, deletes the
     * folder and uploads the zip under the account and sco input prefix as assets.zip. Images are
     * left out here and go through uploadImages. A copy failure is wrapped in a RuntimeException
     * because the forEach lambda cannot throw checked exceptions.
     */
    private static void zipAndUploadAssets(long accountId, long scoId, Map<String,List<File>> contentList) throws Exception {
        logger.info("BlogGen: zipAndUploadAssets for sco {}", scoId);
        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        // createTempFile reserves a unique name. Deleting that file and making a directory with
        // the same name turns it into a unique temp folder.
        File tmpFolder = File.createTempFile("zipfolder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();

        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.VTT.getName()) || Objects.equals(key, FileType.PPT.getName()) || Objects.equals(key, FileType.PDF.getName())) {
                value.forEach(file -> {
                    // The path is built with a backslash and then converted by separatorsToSystem,
                    // so it uses the host's separator.
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder + "\\" + file.getName()));
                    if (file.exists()) {
                        try {
                            ShellUtil.copyFile(file.getPath(), destfile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        // The zip name depends only on the sco id, for example blog42assets.zip. Two runs for the
        // same sco therefore use the same file, which deleteOnExit removes only when the JVM
        // exits.
        File tmpZipFile = new File(FilenameUtils.separatorsToSystem(defaultTempFolder + "\\blog" + scoId + "assets.zip"));
        tmpZipFile.deleteOnExit();
        ShellUtil.zip(tmpFolder, tmpZipFile);
        ShellUtil.delete(tmpFolder);
        String inputKey = createS3Key(accountId, scoId, "/input", "assets.zip");
        ObjectStorageManager.putFileInS3(tmpZipFile, getS3Bucket(), inputKey, "genAssets/");
    }

    /**
     * Uploads the first VTT file to the input key transcript/ftcaption.vtt, but only if the VTT
     * list exists, is non-empty and the file is on disk. Otherwise it does nothing and raises no
     * error. getContentListByType puts at most one transcript in that list.
     */
    private static void uploadTranscript(long accountId, long scoId, Map<String,List<File>> contentList) throws Exception {
        logger.info("BlogGen: uploadTranscript for sco {}", scoId);
        if (contentList.containsKey(FileType.VTT.getName())) {
            List<File> vttList = contentList.get(FileType.VTT.getName());
            if (!vttList.isEmpty()) {
                File transcript = vttList.get(0);
                if (transcript.exists()) {
                    String inputKey = createS3Key(accountId, scoId, "/input", "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(transcript, getS3Bucket(), inputKey, "genAssets/");
                }
            }
        }
    }

    /**
     * Copies the existing image files into a unique temp folder, hands the folder to writeS3Folder
     * under the output images prefix instead of zipping it, then deletes the folder.
     */
    private static void uploadImages(long accountId, long scoId, Map<String,List<File>> contentList)
        throws Exception {
        logger.info("BlogGen: uploadImages for sco {}", scoId);
        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        File tmpFolder = File.createTempFile("images_folder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        // deleteOnExit is a fallback: when writeS3Folder throws, the explicit delete below is
        // never reached.
        tmpFolder.deleteOnExit();

        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.IMAGE.getName())) {
                value.forEach(file -> {
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder + "\\" + file.getName()));
                    if (file.exists()) {
                        try {
                            ShellUtil.copyFile(file.getPath(), destfile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });

        writeS3Folder(accountId, scoId, "/output/images", tmpFolder, "genAssets/");
        ShellUtil.delete(tmpFolder);
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, Id accountIdOverride, String sharedSecret) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, accountIdOverride, sharedSecret, null);
    }

    /**
     * Signs with sharedSecret, or with the configured CAS secret when sharedSecret is null or
     * empty, and expires one hour after creation. Claims hold the account (the override if given,
     * else the context's), the owner principal from the sco's ACL (0 when none), the sco id, typ
     * CPS and any extra claims. Headers repeat the account, zone and sco ids. The shorter
     * overloads fill in a null override, the CAS secret or no extra claims.
     */
    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, Id accountIdOverride, String sharedSecret, Map<String,Object> extraClaims) throws Exception {
        String secret = StringUtils.isEmpty(sharedSecret) ? ConfigProperty.CASJWTSharedSecret : sharedSecret;
        JWebToken jwtToken = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(), secret);
        Id accountId = accountIdOverride != null ? accountIdOverride : ctx.getAccount();
        long zoneId = ctx.getZone();
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
        long pid = 0;
        if (principalId != null) {
            pid = principalId.getDatabaseId();
        }

        ImmutableMap.Builder<String, Object> dataBuilder = ImmutableMap.<String, Object>builder()
            .put("aid", accountId.getDatabaseId())
            .put("pid", pid)
            .put("sid", scoId.getDatabaseId())
            .put("typ", "CPS");
        if (extraClaims != null) {
            // ImmutableMap.Builder.build throws if an extra claim repeats aid, pid, sid or typ, so
            // extra claims can add to the standard ones but cannot replace them.
            dataBuilder.putAll(extraClaims);
        }
        Map<String, Object> tokenDataMap = dataBuilder.build();

        Map<String, Object> tokenHeaderMap = ImmutableMap.<String, Object>builder()
            .put("x-jwt-ai", accountId.getDatabaseId())
            .put("x-jwt-zi", zoneId)
            .put("x-jwt-si", scoId.getDatabaseId())
            .put("x-jwt-ii", scoId.getDatabaseId())
            .build();

        return jwtToken.encode(JwtData.builder().data(tokenDataMap)
            .header(tokenHeaderMap).expiry(Instant.now().plusSeconds(3600)).build());
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, Id accountIdOverride) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, accountIdOverride, ConfigProperty.CASJWTSharedSecret);
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, String sharedSecret) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, null, sharedSecret);
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, null, ConfigProperty.CASJWTSharedSecret);
    }

    /**
     * Turns a claim value into a Long. Numbers are truncated by longValue, other values are parsed
     * from their string form, and null or unparsable input gives null; for example 42.9 gives 42,
     * "17" gives 17 and "abc" gives null.
     */
    private static Long asLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Tries each configured shared secret until one yields a valid, unexpired token
    private static JwtData decodeRecordingCallbackToken(String cbToken) {
        if (StringUtils.isEmpty(cbToken)) {
            return null;
        }
        try {
            // The topic secret is tried before the CAS secret, and empty secrets are skipped. If
            // decode throws, the catch returns null at once and any remaining secret is not tried.
            String[] candidateSecrets = {
                ConfigProperty.topicSharedSecret,
                ConfigProperty.CASJWTSharedSecret
            };
            for (String secret : candidateSecrets) {
                if (StringUtils.isEmpty(secret)) {
                    continue;
                }
                JWebToken jwtToken = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(), secret);
                JwtData data = jwtToken.decode(cbToken);
                if (data.signatureValid() && !data.expired()) {
                    return data;
                }
            }
            return null;
        } catch (Exception ex) {
            logger.error("GenAI: Failed decoding recording callback token", ex);
            return null;
        }
    }

    /**
     * Accepts a token only if it decodes under one of the secrets, its typ claim is CPS, and its
     * sid claim, read as a long, equals expectedScoId. These are the claims that
     * getJwtTokenForGenAIResponse writes.
     */
    private static boolean isValidRecordingCallbackToken(String cbToken, long expectedScoId) {
        try {
            JwtData data = decodeRecordingCallbackToken(cbToken);
            if (data == null) {
                return false;
            }

            Object typ = data.data().get("typ");
            // String.valueOf turns a missing typ into "null", which fails the comparison instead
            // of throwing.
            if (!"CPS".equals(String.valueOf(typ))) {
                return false;
            }

            // asLong accepts sid decoded as a Long, a Double or a string, since Gson's
            // LONG_OR_DOUBLE policy can yield either numeric type.
            Long sid = asLong(data.data().get("sid"));
            return sid != null && sid.longValue() == expectedScoId;
        } catch (Exception ex) {
            logger.error("GenAI: Failed validating recording callback token", ex);
            return false;
        }
    }

    /**
     * Returns null when blogMeta has no generativeParam object. Otherwise it returns a one-element
     * array describing a four-section listicle blog with style and length copied from blogMeta,
     * where getString throws if either is missing.
     */
    private static JSONArray getBlogVariationsToGenerate(JSONObject blogMeta) throws Exception {
        JSONObject genParams = blogMeta.optJSONObject("generativeParam");
        if (genParams == null) {
            return null;
        }
        JSONArray outputList = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("type", "blog");
        obj.put("subtype", "listicle");
        obj.put("section_count", 4);
        obj.put("style", blogMeta.getString("style"));
        obj.put("limit", blogMeta.getString("length"));
        String context = null;
        // The text is read from the key context inside the context object:
        // {"context":{"context":"launch"}} yields "launch".
        if (genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
            context = genParams.optJSONObject(GenParamKeys.CONTEXT.getName()).optString(GenParamKeys.CONTEXT.getName());
            if (context != null) {
                obj.put(GenParamKeys.CONTEXT.getName(), context);
            }
        }
        outputList.put(obj);
        return outputList;
    }

    /**
     * Copies the SEO section's comma-separated keywords and blocked words into dataObj as JSON
     * arrays. Each field is skipped when empty, and nothing happens without a payload or an SEO
     * section. Tokens are not trimmed, and split drops trailing empty tokens, so "ai, video,"
     * becomes ["ai"," video"].
     */
    private static void addSeoDetails(JSONObject dataObj, JSONObject generativePayload) throws Exception {
        if (generativePayload == null) {
            return;
        }
        JSONObject seoObj = generativePayload.optJSONObject(GenParamTypes.SEO.getName());
        if (seoObj == null) {
            return;
        }
        String seoKeywords = seoObj.optString(GenParamKeys.SEO_KEYWORDS.getName());
        if (StringUtils.isNotEmpty(seoKeywords)) {
            String[] seoTokens = seoKeywords.split(",");
            JSONArray seoArray = new JSONArray();
            for (String token : seoTokens) {
                seoArray.put(token);
            }
            dataObj.put(GenParamKeys.SEO_KEYWORDS.getName(), seoArray);
        }

        String blockedWords = seoObj.optString(GenParamKeys.BLOCKED_WORDS.getName());
        if (StringUtils.isNotEmpty(blockedWords)) {
            String[] blockedTokens = blockedWords.split(",");
            JSONArray blockedArray = new JSONArray();
            for (String token : blockedTokens) {
                blockedArray.put(token);
            }
            dataObj.put(GenParamKeys.BLOCKED_WORDS.getName(), blockedArray);
        }
    }

    /**
     * Flattens the brand, product, persona, intent and cta sections into one
     * branding_prompt_values object whose keys are the section and field joined by "_", so
     * brand.voice becomes brand_voice. It also sets use_rephrase_prompts to true. With a non-null
     * payload both fields are always set, even when every section is absent and the object is
     * empty.
     */
    private static void addBrandingPromptValues(JSONObject dataObj, JSONObject generativePayload) throws Exception {
        if (generativePayload == null) {
            return;
        }
        JSONObject brandingPrompts = new JSONObject();
        JSONObject brand = generativePayload.optJSONObject(GenParamTypes.BRAND.getName());
        JSONObject product = generativePayload.optJSONObject(GenParamTypes.PRODUCT.getName());
        JSONObject persona = generativePayload.optJSONObject(GenParamTypes.PERSONA.getName());
        JSONObject intent = generativePayload.optJSONObject(GenParamTypes.INTENT.getName());
        JSONObject cta = generativePayload.optJSONObject(GenParamTypes.CTA.getName());

        // A present section writes every one of its fields, using optString's empty default for
        // any that are missing.
        if (brand != null) {
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" + GenParamKeys.NAME.getName(), brand.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" + GenParamKeys.VOICE.getName(), brand.optString(GenParamKeys.VOICE.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" + GenParamKeys.VALUE.getName(), brand.optString(GenParamKeys.VALUE.getName()));
        }
        if (product != null) {
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" + GenParamKeys.NAME.getName(), product.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" + GenParamKeys.ZEN_STATEMENT.getName(), product.optString(GenParamKeys.ZEN_STATEMENT.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" + GenParamKeys.VALUE_PROPOSITION.getName(), product.optString(GenParamKeys.VALUE_PROPOSITION.getName()));
        }
        if (persona != null) {
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" + GenParamKeys.NAME.getName(), persona.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" + GenParamKeys.DESCRIPTION.getName(), persona.optString(GenParamKeys.DESCRIPTION.getName()));
        }
        if (intent != null) {
            // Intent goes under the bare key intent rather than a section_field pair, and the CTA
            // link under intent_cta_links, added only when non-empty.
            brandingPrompts.put(GenParamTypes.INTENT.getName(), intent.optString(GenParamKeys.INTENT.getName()));
        }
        if (cta != null) {
            String ctaLink = cta.optString(GenParamKeys.INTENT_CTA_LINKS.getName());
            if (StringUtils.isNotEmpty(ctaLink)) {
                brandingPrompts.put(GenParamKeys.INTENT_CTA_LINKS.getName(), ctaLink);
            }
        }
        dataObj.put("use_rephrase_prompts", true);
        dataObj.put("branding_prompt_values", brandingPrompts);
    }

}

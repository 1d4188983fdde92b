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
 * Gathers the content and transcript of an event recording, uploads assets and
 * images to object storage, and builds the JSON payloads for generative AI blog requests.
 */
public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private enum GenParamTypes {
        BRAND,
        PRODUCT,
        PERSONA,
        CONTEXT,
        INTENT,
        CTA,
        SEO;

        /**
         * The lowercased constant name is the JSON key, so renaming a constant changes the payload
         * key. For example, VALUE_PROPOSITION is sent as "value_proposition".
         */
        public String getName() { return name().toLowerCase(); }
    }

    private enum GenParamKeys {
        NAME,
        DESCRIPTION,
        VOICE,
        VALUE,
        ZEN_STATEMENT,
        VALUE_PROPOSITION,
        CONTEXT,
        INTENT,
        INTENT_CTA_LINKS,
        SEO_KEYWORDS,
        BLOCKED_WORDS;

        public String getName() { return name().toLowerCase(); }
    }

    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        public String getName() { return name().toLowerCase(); }
    }

    /**
     * Returns null when no transcript content is found among the contents. Otherwise returns the
     * transcript file named in the recording's JSON index, without checking that it exists.
     */
    private static File checkRecordingsAndGetTranscript(Context ctx, Id scoId, Object[] contents, boolean isCheck, ArtifactType artifactType) throws Exception {
        logger.info("BlogGen: checkRecordingsAndGetTranscript for sco {}, isCheck is {}", scoId.getDatabaseId(), isCheck);
        Pair<Object, Object> recordingAndTranscript =  getRecordingAndTranscriptForGenAI(ctx,scoId,contents);
        File vttFile = null;

        if (recordingAndTranscript.getRight() != null) {
            Map content = (Map) recordingAndTranscript.getRight();
            String contentSco = (String) content.get("sco-id");
            String fileName = (String) content.get("file-name");
            logger.info("GenAI: processing recording {} ", contentSco );
            // Only a check run stores the chosen recording on the sco. Blog content gathering
            // passes false and leaves the field unchanged.
            if (isCheck) {
                ActionRequest updateRequest;
                updateRequest = new ActionRequest(new HashMap(), ctx);
                updateRequest.set(AclField.ID, scoId);
                // Any artifact type other than BLOG records the recording under the mail field.
                updateRequest.set(AclField.FIELD_ID,artifactType==ArtifactType.BLOG? FieldName.AF_BLOG_GENERATION_EVENT_RECORDING:FieldName.AF_MAIL_GENAI_EVENT_RECORDING);
                updateRequest.set(AclField.VALUE, contentSco);
                ctx.dispatch("acl-field-update", updateRequest, new ActionResponse());
            }
            Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
            Row assetOutput = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            // No separator is inserted between the physical path and the file name, so the stored
            // path must already end with one.
            String path = ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + fileName;
            String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonContent);
            JSONObject files = jsonObj.getJSONObject("files");
            Iterator<?> it = files.keys();
            // Only the first key returned by the "files" iterator is used. Any other transcript
            // entries are ignored.
            if (it.hasNext()) {
                String key = (String) it.next();
                String vttFileName = files.getString(key);
                vttFile = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + vttFileName);
                logger.info("GenAI: Using vtt file {}",vttFile);
            }
        }

        return vttFile;
    }

    private static Object[] getScoLinkContentsForEvent(Context ctx, Id scoId) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(scoId));
        Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap(),ctx);
        req.set(Sco.ID,sourceScoId);
        req.set("edit-info",true);
        // The permission check on the source sco runs before its links are read, so a denied
        // caller gets no contents.
        ctx.checkPermissions(4L, sourceScoId);
        ScoLinkContents.addLinks(ctx,req,resp);
        Object[] contents = (Object[]) resp.getResultMap().get("contents");
        // newest content first
        Arrays.sort(contents, (o1, o2) -> {
            Map content1 = (Map) o1;
            Map content2 = (Map) o2;
            ZonedDateTime date1 = ZonedDateTime.parse((String) content1.get("date-created"));
            ZonedDateTime date2 = ZonedDateTime.parse((String) content2.get("date-created"));
            return date2.compareTo(date1);
        });

        return contents;
    }

    /**
     * Collects the newest PPT, the newest PDF, every image, and the recording transcript for the
     * event. Content created after the event end is skipped. All four keys are always present,
     * with empty lists when nothing matched.
     */
    private static Map<String, List<File>> getContentListByType(Context ctx, Id scoId) throws Exception {
        logger.info("BlogGen: getContentListByType for sco {}", scoId.getDatabaseId());
        Map<String, List<File>> contentList = new HashMap<>();
        boolean latestPptAdded = false;
        boolean latestPdfAdded = false;
        List<File> vttList = new ArrayList<>();
        List<File> pptList = new ArrayList<>();
        List<File> pdfList = new ArrayList<>();
        List<File> imageList = new ArrayList<>();

        Row scoInfo = ctx.fetch(new Sco(scoId));
        Instant endTime = ZonedDateTime.parse(scoInfo.getString("date-end")).toInstant();
        Object[] contents = getScoLinkContentsForEvent(ctx,scoId);
        for (Object o : contents) {
            File file;
            Map content = (Map) o;
            String contentSco = (String) content.get("sco-id");
            String type = (String) content.get("type");
            String fileName = (String) content.get("file-name");
            String dateCreated = (String) content.get("date-created");
            Instant contentCreationTime = ZonedDateTime.parse(dateCreated).toInstant();
            // Content created after the event's date-end does not belong to the event and is left
            // out.
            if (contentCreationTime.isAfter(endTime)) {
                continue;
            }

            file = null;
            Row asset = null;
            Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
            if (!latestPptAdded && type.equalsIgnoreCase(FileType.PPT.getName())) {
                asset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                latestPptAdded = true;
                pptList.add(file);
            } else if (!latestPdfAdded && type.equalsIgnoreCase(FileType.PDF.getName())) {
                asset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                latestPdfAdded = true;
                pdfList.add(file);
            } else if (type.equalsIgnoreCase(FileType.IMAGE.getName())) {
                asset = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                imageList.add(file);
            }
            // An asset missing on local disk is installed before use. An install failure is logged
            // and rethrown, which aborts the whole collection.
            if (file!= null && !file.exists() && asset != null) {
                try {
                    ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
                    installReq.set("asset-id",asset.getId(Asset.ID));
                    ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
                } catch (Exception ex) {
                    logger.error("BlogGen: Failed to install asset for asset-id {} file {}", asset.getString(Asset.ID), file.getName());
                    throw ex;
                }
            }
        }

        // Passing false here gathers the transcript without writing the recording choice to the
        // ACL field.
        File transcriptFile = checkRecordingsAndGetTranscript(ctx,scoId,contents,false,ArtifactType.BLOG);
        if (transcriptFile != null) {
            vttList.add(transcriptFile);
        }

        contentList.put(FileType.PPT.getName(), pptList);
        contentList.put(FileType.PDF.getName(), pdfList);
        contentList.put(FileType.VTT.getName(), vttList);
        contentList.put(FileType.IMAGE.getName(), imageList);

        return contentList;
    }

    private static void zipAndUploadAssets(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
        logger.info("BlogGen: zipAndUploadAssets for sco {}", scoId);
        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        // A unique temp file name is reserved, then replaced by a directory of that name. That
        // gives a fresh working folder for each call.
        File tmpFolder = File.createTempFile("zipfolder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.VTT.getName()) || Objects.equals(key, FileType.PPT.getName())
                    || Objects.equals(key, FileType.PDF.getName())) {
                value.forEach(file -> {
                    // The backslash is normalized to the platform separator. Files are copied into
                    // one flat folder, so a second file with the same name replaces the first.
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder + "\\" + file.getName()));
                    // Source files missing on disk are skipped silently, so the zip may hold fewer
                    // files than listed.
                    if (file.exists()) {
                        try {
                            ShellUtil.copyFile(file.getPath(), destfile);
                        } catch (Exception e) {
                            // The lambda cannot throw checked exceptions, so a copy failure is
                            // wrapped and ends the upload.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        // The zip name depends only on the sco id. deleteOnExit removes it only when the JVM
        // exits, not after the upload.
        File tmpZipFile = new File(FilenameUtils.separatorsToSystem(defaultTempFolder + "\\blog" + scoId + "assets.zip"));
        tmpZipFile.deleteOnExit();
        ShellUtil.zip(tmpFolder, tmpZipFile);
        ShellUtil.delete(tmpFolder);
        String inputKey = createS3Key(accountId, scoId, "/input", "assets.zip");
        ObjectStorageManager.putFileInS3(tmpZipFile, getS3Bucket(), inputKey, "genAssets/");
    }

    /**
     * Uploads only the first transcript under the fixed name ftcaption.vtt. Nothing is uploaded,
     * and no error is raised, when the list is empty or the file is missing.
     */
    private static void uploadTranscript(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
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
     * Copies only the image list into a temp folder, writes that folder under /output/images, and
     * then deletes the local copy.
     */
    private static void uploadImages(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
        logger.info("BlogGen: uploadImages for sco {}", scoId);

        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        File tmpFolder = File.createTempFile("images_folder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        tmpFolder.deleteOnExit();

        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.IMAGE.getName())) {
                value.forEach(file -> {
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder.toString() + '\\' + file.getName()));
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

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, Id accountIdOverride) throws Exception {
        // LONG_OR_DOUBLE makes integral numeric claims decode as Long rather than Double, so aid
        // and pid keep their integer form.
        JWebToken jwtToken = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
                ConfigProperty.CASJWTSharedSecret);
        Id accountId = accountIdOverride != null ? accountIdOverride : ctx.getAccount();
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);

        Map<String, Object> tokenDataMap = ImmutableMap.of("aid", accountId.getDatabaseId(), "pid",
                principalId.getDatabaseId(), "typ", "CPS");
        // The token expires one hour (3600 seconds) after it is issued. It carries the account id,
        // the owner principal of the sco's ACL, and typ "CPS".
        return jwtToken
                .encode(JwtData.builder().data(tokenDataMap).expiry(Instant.now().plusSeconds(3600)).build());
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, null);
    }

    /**
     * Returns null when blogMeta has no generativeParam. Otherwise returns a single listicle
     * request with four sections. The style and length fields are required, and getString throws
     * if either is missing.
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
        if (genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
            // optString gives "" for a missing key, never null. So whenever the context object is
            // present, a context entry is added, possibly an empty one.
            context =  genParams.optJSONObject(GenParamKeys.CONTEXT.getName()).optString(GenParamKeys.CONTEXT.getName());
            if (context != null) {
                obj.put(GenParamKeys.CONTEXT.getName(), context);
            }
        }
        outputList.put(obj);
        return outputList;
    }

    /**
     * Does nothing without a payload or an seo object. Keywords and blocked words are each added
     * only when non-empty.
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
            // The split does not trim, and it drops only trailing empties. For example, "a, b,,c,"
            // becomes ["a", " b", "", "c"].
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
     * Keys are built as type_key, for example "brand_voice" or "persona_description". Fields
     * missing from a present object are sent as "".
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
        if (brand != null) {
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.NAME.getName(),
                    brand.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.VOICE.getName(),
                    brand.optString(GenParamKeys.VOICE.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.VALUE.getName(),
                    brand.optString(GenParamKeys.VALUE.getName()));
        }
        if (product != null) {
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.NAME.getName(),
                    product.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.ZEN_STATEMENT.getName(),
                    product.optString(GenParamKeys.ZEN_STATEMENT.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.VALUE_PROPOSITION.getName(),
                    product.optString(GenParamKeys.VALUE_PROPOSITION.getName()));
        }
        if (persona != null) {
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" +GenParamKeys.NAME.getName(),
                    persona.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" +GenParamKeys.DESCRIPTION.getName(),
                    persona.optString(GenParamKeys.DESCRIPTION.getName()));
        }
        if (intent != null) {
            // The intent entry is added even when empty. The CTA link is added only when it is
            // non-empty.
            brandingPrompts.put(GenParamTypes.INTENT.getName(), intent.optString(GenParamKeys.INTENT.getName()));
        }
        if (cta != null) {
            String ctaLink = cta.optString(GenParamKeys.INTENT_CTA_LINKS.getName());
            if (StringUtils.isNotEmpty(ctaLink)) {
                brandingPrompts.put(GenParamKeys.INTENT_CTA_LINKS.getName(), ctaLink);
            }
        }
        // Whenever a payload is present, rephrase prompts are always enabled and
        // branding_prompt_values is always set, even as an empty object.
        dataObj.put("use_rephrase_prompts",true);
        dataObj.put("branding_prompt_values",brandingPrompts);
    }

}

package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.util.ContentPatcher;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.chat.TranscriptManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Breeze Package
 *
 */
public class BreezePackage {
    private static final int VERSION_CHAR = 3;
    private static final int VERSION_DOT = 2;
    private static final int VERSION_MINOR = 1;
    private static final int VERSION_MAJOR = 0;
    private static final Logger logger = LogManager.getLogger(BreezePackage.class);

    /**
     * Breeze Package manifest XML file. Required for all packages to identify the
     * package and list all contents.
     */
    public static final String PACKAGE_MANIFEST = "breeze-manifest.xml";

    public static final String DOCUMENT_METADATA_FILE = "document-metadata.xml";

    public static final String TRACKING_METADATA_FILE = "tracking-metadata.xml";

    /**
     *  The fixed name for the CSV file that contains survey questions
     */
    public static final String SURVEY_CSV_FILE = "questions.csv";

    /**
     * Folder path of the collaboration sdk in the breeze zip file
     */
    public static final String COLLABORATION_SDK_PATH = "html\\custompod\\";

    /**
     * Main file of the collaboration sdk. This is what will be loaded in an iframe.
     */
    public static final String COLLABORATION_SDK_MAIN_FILE = "CollaborationSDK.js";

    /**
     * Collaboration SDK files, copied from the server's common path instead of the package.
      */
    public static final String[] COLLABORATION_SDK_FILES = {"CollaborationSDK.js", "ConnectDebugger.js", "DataExplorer.js", "DataExplorer.css"};

    /**
     * Attributes from manifest for custom-pod, used for validations
     */
    public static final String ATTR_MIN_CONNECT_VERSION = "minimumConnectServerVersion";

    //Attributes
    public static final String ATTR_TYPE = "type";

    public static final String TYPE_VIEW = "document-view";

    public static final String TYPE_SCORM = "scorm";

    public static final String TYPE_SURVEY = "survey";

    //common
    public static final String ELE_ASSETS = "assets";
    public static final String ELE_ASSET = "asset";
    public static final String ATTR_HREF = "href";
    public static final String ELE_FILE = "file";

    public static final String ATTR_HREF_HTML5 = "href-html5";
    public static final String ATTR_HREF_SWF = "href-swf";
    public static final String ATTR_PARAMETERS = "parameters";

    //manifest-specific
    private static final String ELE_MANIFEST = "breeze-manifest";

    private static final String ATTR_VERSION = "version";

    //This is the current Package version. It is different from the Breeze Package version!
    private static final String VERSION_NUM = "1.0";


    static private final String ATTR_GENERATOR = "generator" ;

    static private final String TYPE_CAPTIVATE = "adobe captivate" ;

    //Document elements.
    public static final String ELE_DOCUMENT = "document";
    public static final String ATTR_ICON = "icon";
    private static final String ATTR_DURATION = "duration";

    private static final String ATTR_S_COUNT = "section-count";

    private static final String ATTR_LOCATION = "location";
    private static final String LOCATION_FILE = "file";

    //<asset> @type
    protected static final String TYPE_SOURCE = "document-source";

    protected static final String TYPE_DOCUMENT_META = "document-metadata";

    protected static final String TYPE_TRACKING_META = "tracking-metadata";

    //Asset <file> @file-type
    protected static final String ATTR_FILE_TYPE = "file-type";

    //Entry <file> @file-type
    protected static final String TYPE_TRANSCRIPT_FILE = "transcript-file";

    //Asset Entry elements.
    private static final String ELE_ENTRY = "entry";

    private static final String ATTR_WIDTH = "width";

    private static final String ATTR_HEIGHT = "height";

    //Resulting package values
    private String m_icon;
    private String m_type;

    private String hrefHtml5;
    private String hrefSwf;

    //Resulting Asset database rows
    private List m_assets;

    private String launchParameters = "";

    private String customPod_minVersion;

    private String originalZipFilename;

    private static final String COMMAND_NAME = "validate-package";

    static {
        Main.addCommand(COMMAND_NAME, BreezePackage.class);
    }

    /**
     * Defines the Breeze Package in a manifest XML file become an AROW that can be
     * saved to the database as a new record.
     *
     * @param ctx Context
     * @param sco Sco to create assets for.
     * @param manifestFile XML file. Element object required for convenience only.
     * @param inputAsset ScoAsset or null if assets will be created.
     * @param version POpulated if inputAsset is populated.
     * @param assetsPath Destination directory for assets.
     * @param commonPath Path to common assets
     */
    public BreezePackage(Context ctx, Id sco, File manifestFile, Asset inputAsset, long version, String assetsPath, String commonPath)
            throws Exception {

        this( ctx, sco, manifestFile.getParentFile(), SAXParserFactory.getSAXBuilder().build(manifestFile), inputAsset, version, assetsPath, commonPath );
    }

    /**
     * Defines the Breeze Package in a manifest XML file become an AROW that can be
     * saved to the database as a new record.
     *
     * @param ctx Context
     * @param sco Sco to create assets for.
     * @param packageDir The dir the package was unzipped in to where the manifest file exists.
     * @param manifestDoc XML document
     * @param inputAsset ScoAsset or null if assets will be created.
     * @param version POpulated if inputAsset is populated.
     * @param assetsPath Destination directory for assets.
     * @param commonPath Path to common assets
     */
    public BreezePackage(Context ctx, Id sco, File packageDir, Document manifestDoc, Asset inputAsset, long version, String assetsPath, String commonPath)
            throws Exception {
        this(ctx, sco, packageDir, manifestDoc, inputAsset, version, assetsPath, commonPath, null);
    }

    /**
     * Defines the Breeze Package in a manifest XML file become an AROW that can be
     * saved to the database as a new record.
     *
     * @param ctx Context
     * @param sco Sco to create assets for.
     * @param packageDir The dir the package was unzipped in to where the manifest file exists.
     * @param manifestDoc XML document
     * @param inputAsset ScoAsset or null if assets will be created.
     * @param version Populated if inputAsset is populated.
     * @param assetsPath Destination directory for assets.
     * @param commonPath Path to common assets
     * @param originalZipFilename Original filename of the uploaded zip (for survey outputs)
     */
    public BreezePackage(Context ctx, Id sco, File packageDir, Document manifestDoc, Asset inputAsset, long version, String assetsPath, String commonPath, String originalZipFilename)
            throws Exception {

        boolean validateOnly = (ctx == null) && (sco == null) && (inputAsset == null) && (version == 0) && (assetsPath == null);
        this.originalZipFilename = originalZipFilename;

        File commonDir = new File(commonPath);

        Element root = manifestDoc.getRootElement();

        //validate root elements etc...
        Namespace ns = root.getNamespace();
        if (!ELE_MANIFEST.equals(root.getName())) {
            throw error("Invalid root element: " + root.getName());
        }
        if (!VERSION_NUM.equals(root.getAttributeValue(ATTR_VERSION))) {
            throw error("Invalid version number: " + root.getAttributeValue(ATTR_VERSION));
        }
        
        m_assets = new LinkedList();

        // <document>
        Element ele = root.getChild(ELE_DOCUMENT, ns);

        if (null != ele) {
            m_type = ele.getAttributeValue(ATTR_TYPE);
            m_icon = ele.getAttributeValue(ATTR_ICON);
            try
            {
                hrefHtml5 = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_HREF_HTML5);
                hrefSwf = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_HREF_SWF);
            }
            catch(Exception e){}
            try
            {
                launchParameters = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_PARAMETERS);
            }
            catch(Exception e){}

            if(Sco.ICON_CAPTIVATE.equals(m_icon)){
                if(launchParameters==null){
                    throw new StatusException.NotSupportedCaptivateSwf();
                }
            }

            if ((Sco.ICON_PRESENTATION.equals(m_icon)||Sco.ICON_PRESENTATION_HYBRID.equals(m_icon)||Sco.ICON_PRODUCER_HYBRID.equals(m_icon))&&
                    ("slide-presentation".equals(ele.getAttributeValue(ATTR_TYPE))))
            {
                if(hrefHtml5 != null && (!hrefHtml5.equals("")) && hrefSwf != null && (!hrefSwf.equals("")) ){
                    m_icon = Sco.ICON_PRODUCER_HYBRID;
                }else{
                    if (isLaunchSWF(packageDir, PACKAGE_MANIFEST))
                        m_icon = Sco.ICON_PRODUCER;
                    else
                        m_icon = Sco.ICON_PRODUCER_HTML;
                }

                if((m_icon == Sco.ICON_PRODUCER_HYBRID)|| (m_icon == Sco.ICON_PRODUCER)|| (m_icon == Sco.ICON_PRODUCER_HTML)){
                    // Validate the uploaded content has a supported version.
                    ContentPatcher cp = new ContentPatcher(packageDir);
                    if (!cp.isSupportedVersion()) {
                        throw new StatusException.NotSupportedPresenterVersion();
                    }
                }
            }
            else if (m_type != null && m_type.equals(TYPE_SURVEY)) {
                // Set icon for survey
                m_icon = Sco.ICON_SURVEY;
                
                File csvFile = new File(packageDir, SURVEY_CSV_FILE);
                if (csvFile.exists()) {
                    if (ctx != null) { // Only validate if we have full processing context
                        validateSurveyCSV(csvFile);
                    }
                }
                
                // Only copy assets if we have full processing context
                if (!validateOnly && ctx != null) {
                    // Create the output asset for the survey
                    Asset surveyOutputAsset = addAsset(ctx, sco, ScoAsset.TYPE_OUTPUT, inputAsset, version);

                    String surveyFileName = (originalZipFilename != null) ? surveyZipName(originalZipFilename) : "survey.zip";
                    
                    String outputPath = assetsPath + surveyOutputAsset.getString(Asset.PHYSICAL_PATH);
                    File outputDir = new File(outputPath);
                    outputDir.mkdirs();
                    
                    // Copy archive.zip from the package's parent dir under the original filename
                    File sourceZip = new File(packageDir.getParent(), "archive.zip");
                    if (sourceZip.exists()) {
                        try {
                            File outputZipFile = new File(outputDir, surveyFileName);
                            ShellUtil.copyFile(sourceZip, outputZipFile);
                            
                            // Register the survey ZIP as an entry of the output asset
                            BuildInput.createAssetEntry(m_assets, surveyOutputAsset, surveyFileName, 800, 600, null, null, null);
                            logger.info("Survey output asset created with original filename: " + surveyFileName);
                        } catch (Exception e) {
                            logger.error("Failed to copy survey ZIP: " + e.getMessage());
                        }
                    }
                }
            }
            // Add support for custom pod and pod packages
            else if (m_type != null && (m_type.equals(Sco.TYPE_CUSTOM_POD) || m_type.equals(Sco.TYPE_POD)))
            {
                if (m_icon != null && Sco.ENUM_ICON.contains(m_icon)) {
                    // Known icon: keep it as is
                }
                else if ((hrefHtml5 != null && !hrefHtml5.equals("")) || (hrefSwf != null && !hrefSwf.equals("")))
                {
                    if ((hrefHtml5 != null && !hrefHtml5.equals("")))
                    {
                        if (hrefSwf != null && !hrefSwf.equals("")){
                            m_icon = Sco.ICON_POD_HYBRID;
                        }else {
                            m_icon = Sco.ICON_POD_HTML;
                        }
                    }else{
                        m_icon = Sco.ICON_POD_SWF;
                    }
                    // If the custom pod type represents a collab sdk then validate version
                    if (m_icon.equals(Sco.ICON_POD_HTML) || m_icon.equals(Sco.ICON_POD_HYBRID)) {
                        // first the manifest files must have this element defined:
                        customPod_minVersion = ele.getAttributeValue(ATTR_MIN_CONNECT_VERSION);
                        if (customPod_minVersion == null) {
                            logger.error(ctx.getMessage("custom-pod-manifest-missing-minimum-connect-version"));
                            throw new StatusException.Invalid.Missing("custom-pod-manifest-missing-minimum-connect-version", 0);
                        }
                        // The server version must be the same as or higher than the one in the manifest
                        boolean isValid = validateCustomPodVersionFromManifest(ctx, customPod_minVersion, ConfigProperty.version);
                        if (!isValid) {
                            String errorManifestCustomPod = TextUtil.replace(ctx.getMessage("custom-pod-requires-minimum-connect-version"), "{1}", customPod_minVersion);
                            logger.error(errorManifestCustomPod);
                            throw new StatusException.Invalid.Format(errorManifestCustomPod, 0);
                        }
                    }

                } else {
                    logger.info("BreezePackage: " + sco.getDatabaseId() + " has unknown icon type " + m_icon);
                    m_icon = Sco.ICON_CONTENT;
                }
            }
            else if (!Sco.ENUM_ICON.contains(m_icon)) {
                logger.info("BreezePackage: " + sco.getDatabaseId() + " has unknown icon type " + m_icon);
                m_icon = Sco.ICON_CONTENT;
            }
            else if (Sco.ICON_CAPTIVATE.equals(m_icon) || Sco.ICON_CAPTIVATE_HYBRID.equals(m_icon)){
                if(hrefHtml5 == null || hrefHtml5.equals("") || hrefSwf == null || hrefSwf.equals("")){
                    if ( ! isLaunchSWF(packageDir, PACKAGE_MANIFEST))
                        m_icon = Sco.ICON_CAPTIVATE_HTML5;
                }
                else{
                    m_icon = Sco.ICON_CAPTIVATE_HYBRID;
                }
            }
            blockSwfOnlyContentFromUpload();

            String duration = ele.getAttributeValue(ATTR_DURATION);
            if  (duration != null) {
                try {
                    double dDuration = Double.parseDouble(duration);
                    dDuration = dDuration*1000.0;
                    duration = Double.toString(dDuration);
                } catch (NumberFormatException e) {
                    //no need to do anything, just don't save the value
                    logger.info("invalid value forduration");
                    duration = null;
                }
            }
            
            String sCount = ele.getAttributeValue(ATTR_S_COUNT);

            if (!validateOnly) {
                AclField aclDuration = new AclField(sco, FieldName.AF_DURATION);
                aclDuration.set(AclField.VALUE, duration);
                m_assets.add(aclDuration);           

                AclField aclSections = new AclField(sco, FieldName.AF_SECTION_COUNT);
                aclSections.set(AclField.VALUE, sCount);
                m_assets.add(aclSections);
                AclField aclScoTag = new AclField(sco, FieldName.AF_SCO_TAG);
                aclScoTag.set(AclField.VALUE, "");
                m_assets.add(aclScoTag);
            }
        } else {
            //Allow for only assets family
            m_icon = Sco.ICON_CONTENT;
        }

        Element assetsElement = root.getChild(ELE_ASSETS, ns);
        if (null == assetsElement) {
            if (m_type != null && m_type.equals(TYPE_SURVEY)) {
                // For survey, we may not have assets in manifest since we create the output asset dynamically
                logger.info("Survey manifest with no assets section - output asset already created");
                return; // Exit constructor early, we're done
            }
            throw missingElement(ELE_ASSETS);
        }
        
        List assets = assetsElement.getChildren(ELE_ASSET, ns);
        if (assets.isEmpty()) {
            if (m_type != null && m_type.equals(TYPE_SURVEY)) {
                // For survey, we may not have assets in manifest since we create the output asset dynamically
                logger.info("Survey manifest with empty assets section - output asset already created");
                return; // Exit constructor early, we're done
            }
            throw missingElement(ELE_ASSET);
        }
        
        Asset outputAsset = null;
        Asset metadataAsset = null;

        Iterator assetIter = assets.iterator();
        while (assetIter.hasNext()) {
            ele = (Element) assetIter.next();
  
            String aType = ele.getAttributeValue(ATTR_TYPE);
            if (null == aType) {
                if (assets.size() != 1) {
                    throw missingAttribute(ELE_ASSET, ATTR_TYPE);
                }
                aType = TYPE_VIEW;
            }
    
            String assetType = null;

            File assetDir = null;
            Asset asset = null;
    
            if (TYPE_SCORM.equals(aType)) {
                assetType = ScoAsset.TYPE_OUTPUT;
            }
            else if (TYPE_VIEW.equals(aType)) {
                assetType = ScoAsset.TYPE_OUTPUT;
            }
            else if (TYPE_SURVEY.equals(aType)) {
                assetType = ScoAsset.TYPE_OUTPUT;
            }
            else if (TYPE_SOURCE.equals(aType)) {
                assetType = ScoAsset.TYPE_SOURCE;
            }
            else if (TYPE_DOCUMENT_META.equals(aType) || TYPE_TRACKING_META.equals(aType)) {
                assetType = ScoAsset.TYPE_META;
            }
            else {
                throw invalidValue(ELE_ASSET, ATTR_TYPE, aType);
            }

            String aLoc = ele.getAttributeValue(ATTR_LOCATION);
            if ((null != aLoc) && !LOCATION_FILE.equals(aLoc)) {
                throw invalidValue(ELE_ASSET, ATTR_LOCATION, aLoc);
            }
    
            if (!validateOnly && (null != assetType)) {
                //metadata assets share one asset record. If the asset was already created then just use it.
                if (ScoAsset.TYPE_META == assetType && null != metadataAsset) {
                    asset = metadataAsset;
                }
                else {
                    asset = addAsset(ctx, sco, assetType, inputAsset, version);
                    if (ScoAsset.TYPE_META == assetType) {
                        metadataAsset = asset;
                    }
                    else if (ScoAsset.TYPE_OUTPUT == assetType) {
                        outputAsset = asset;
                    }
                }
        
                //make sure the asset directory exists
                assetDir = new File(assetsPath + asset.getString(Asset.PHYSICAL_PATH));
                assetDir.mkdirs();
            }
            else {
                asset = null;
                assetDir = null;
            }

            if (ele.getChildren(ELE_FILE, ns).isEmpty()) {
                throw missingElement(ELE_FILE);
            }
            Boolean isManifestCopied = false;
            
            Iterator fileIter = ele.getChildren(ELE_FILE, ns).iterator();
            while (fileIter.hasNext()) {

                try {                    
                    Element e = (Element) fileIter.next();

                    String href = e.getAttributeValue(ATTR_HREF);
                    validateFile(packageDir, null, href, ELE_FILE);

                    String sourceFile = new File(href).getName().toString();
                    File sourceDir = packageDir;
                    if (null != assetDir) {
                        if(m_icon.equals(Sco.ICON_POD_HTML)||m_icon.equals(Sco.ICON_POD_HYBRID))
                        {
                            if (Arrays.asList(COLLABORATION_SDK_FILES).contains(sourceFile))
                                sourceDir = new File(ConfigProperty.webCommonPath + COLLABORATION_SDK_PATH); 
                            if (sourceFile.toLowerCase().equals(PACKAGE_MANIFEST.toLowerCase()))
                                isManifestCopied = true;
                        }
                        if (TYPE_DOCUMENT_META.equals(aType) || TYPE_TRACKING_META.equals(aType)) {
                            // Save the metadata file under its fixed name
                            String meta = TYPE_DOCUMENT_META.equals(aType) ? DOCUMENT_METADATA_FILE : TRACKING_METADATA_FILE;
                            File from = new File(packageDir, href);
                            File to = new File(assetDir, meta);
                            ShellUtil.copyFile(from.getPath(), to);
                        } else {
                            // Just copy everything involved.
                            if (!(m_icon.equals(Sco.ICON_POD_HTML)||m_icon.equals(Sco.ICON_POD_HYBRID)) || (!Arrays.asList(COLLABORATION_SDK_FILES).contains(sourceFile))){
                                copyFile(packageDir, assetDir, href);
                            }
                            else
                            {
                                // A Collaboration SDK file is copied from the server's common path.
                                File from = new File(sourceDir, sourceFile);
                                File to = new File(assetDir, href);
                                if (from.isFile()) {
                                    to.getParentFile().mkdirs();
                                    ShellUtil.copyFile(from.getPath(), to.getParentFile());
                                } else {
                                    to.mkdirs();
                                    ShellUtil.copyFiles(from, to, null);
                                }
                            }

                            // close the transcript file
                            if (TYPE_TRANSCRIPT_FILE.equals(e.getAttributeValue(ATTR_FILE_TYPE))) {
                                TranscriptManager.closeTranscriptFile(new File(assetDir, href));
                            }
                        }
                    }
                    
                    if (TYPE_TRACKING_META.equals(aType)) {
                        // Add the tracking-metadata asset rows
                        File trackingFile = new File(assetDir, TRACKING_METADATA_FILE);
                        TrackingMetadata trackingMeta = new TrackingMetadata(ctx, sco, trackingFile, outputAsset);
                        if (!validateOnly) {
                            m_assets.addAll(trackingMeta.getAssets());
                        }
                    } 
                    // Without an <entry>, register the source file itself as the entry.
                    else if (TYPE_SOURCE.equals(aType) && (null == ele.getChild(ELE_ENTRY, ns)) && !validateOnly) {
                        BuildInput.createAssetEntry(m_assets, asset, href, 0,0,hrefHtml5,hrefSwf,launchParameters);
                    }
                } catch (FileNotFoundException ex) {
                    if (TYPE_SOURCE.equals(aType)) {
                        logger.warn("Invalid <" + TYPE_SOURCE + "> element entry: " + ex.getMessage());
                        cleanupSourceAssets(asset, assetDir);
                    } else { 
                        throw ex;
                    }
                }
            }
            if((!isManifestCopied && m_icon.equals(Sco.ICON_POD_HTML) || m_icon.equals(Sco.ICON_POD_HYBRID)))
            {
                copyFile(packageDir, assetDir, PACKAGE_MANIFEST);
            }

            Iterator entryIter = ele.getChildren(ELE_ENTRY, ns).iterator();
            while (entryIter.hasNext()) {
                Element e = (Element) entryIter.next();

                String href = e.getAttributeValue(ATTR_HREF);
                href = validateFile(packageDir, commonDir, href, ELE_ENTRY);

                String hrefHtml5 = null;
                try
                {
                    hrefHtml5 = e.getAttributeValue(ATTR_HREF_HTML5);
                    validateFile(packageDir, null, hrefHtml5, ELE_FILE);
                }catch(Exception e1){
                    hrefHtml5 = null;
                }
                try
                {
                    launchParameters = getBreezeAttribute(packageDir, PACKAGE_MANIFEST, ATTR_PARAMETERS);
                }
                catch(Exception e1){
                    //For video/audio, the entry's parameters attribute holds the subtitle file path
                    if(m_icon.equalsIgnoreCase(Sco.ICON_MP4)||m_icon.equalsIgnoreCase(Sco.ICON_MP3)){
                        String subTitleParameter = e.getAttributeValue(ATTR_PARAMETERS);
                        if(subTitleParameter!=null){
                            launchParameters = subTitleParameter;
                        }
                    }
                }

                long w = TextUtil.parseInt(e.getAttributeValue(ATTR_WIDTH), -1);
                long h = TextUtil.parseInt(e.getAttributeValue(ATTR_HEIGHT), -1);
                if((w==-1) && (h==-1))
                {
                    String ext=null;
                    int dotIndex = href.lastIndexOf(".");
                    if (dotIndex > 0) {
                        ext = href.toLowerCase().substring(dotIndex+1);
                    }
                    String fileType = (String) BuildInput.FILE_TYPES.get(ext);
                    if(!fileType.equals("swf")){
                        try{
                            dotIndex = hrefSwf.lastIndexOf(".");
                            if (dotIndex > 0) {
                                ext = hrefSwf.toLowerCase().substring(dotIndex+1);
                            }
                            fileType = (String) BuildInput.FILE_TYPES.get(ext);
                        }catch(Exception e1){}
                    }

                    if (fileType.equals("swf"))
                    {
                        w=800;
                        h=600;
                        long size=0;

                        String filePath = new File(packageDir, href).getPath();
                        String info;
                        info = ShellUtil.shellBacktick(new String[]{ConfigProperty.binPath + "swfinfo",filePath});

                        if(info==null)
                        {
                            logger.error("no data from "+packageDir+" "+href);
                        }
                        else{
                            String[] infoArray = new String(info).split("\\s+");
                            for (int fp = 0; fp < infoArray.length; fp++) {
                                String[] nv = infoArray[fp].split("=");
                                if(nv[0].equals("content.width")){
                                    w=Math.round(Double.parseDouble(nv[1]));
                                }else if(nv[0].equals("content.height")){
                                    h=Math.round(Double.parseDouble(nv[1]));
                                }else if(nv[0].equals("content.size"))
                                {
                                    size=Math.round(Double.parseDouble(nv[1]));
                                }
                            }
                        }
                    }
                }
                //presentation content may give a dimension as a decimal value, so round it
                else if((w==-1 || h==-1) && (Sco.ICON_PRESENTATION.equals(m_icon)||Sco.ICON_PRESENTATION_HYBRID.equals(m_icon)||Sco.ICON_PRODUCER_HYBRID.equals(m_icon)||Sco.ICON_PRODUCER.equals(m_icon) || Sco.ICON_PRODUCER_HTML.equals(m_icon))){

                    if(w==-1) {
                        w=Math.round(Double.parseDouble(e.getAttributeValue(ATTR_WIDTH)));
                    }
                    if(h==-1){
                        h=Math.round(Double.parseDouble(e.getAttributeValue(ATTR_HEIGHT)));
                    }

                }

                if (!validateOnly) {
                    BuildInput.createAssetEntry(m_assets, asset, href, w, h, hrefHtml5, hrefSwf, launchParameters);
                }
            }
        }
    }

    /**
     * Returns the last path component of an uploaded file name.
     * @param name uploaded file name
     * @return the file name without any directory part
     */
    private static String surveyZipName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return "survey.zip";
        }
        return base;
    }

    private void blockSwfOnlyContentFromUpload() throws StatusException{
        logger.info("blocking swf only content from upload based  on icon "+m_icon);;
        if(Sco.ICON_CAPTIVATE.equals(m_icon)){
            throw new StatusException.NotSupportedSwfOnlyCaptivate();
        }
        if(Sco.ICON_PRODUCER.equals(m_icon)){
            throw new StatusException.NotSupportedSwfOnlyPresenter();
        }
    }

    /**
     * Creates a new SCO Asset record of the specified type.
     *
     * @param ctx Context
     * @param sco Sco the asset is for
     * @param type Asset type
     * @param inputAsset ScoAsset or null if assets will be created.
     * @param version Populated if inputAsset is populated.
     */
    private Asset addAsset(Context ctx, Id sco, String type, Asset inputAsset, long version) throws Exception {
           
        Asset asset = BuildInput.createAsset(ctx, m_assets, sco, type, version);
        BuildInput.createScoAsset(m_assets, sco, type, asset, version);
            
        return asset;
    }

    /**
     * Strips a trailing wildcard; any other wildcard is rejected.
     * @param path path from the manifest
     * @return the path without a trailing wildcard
     */
    private String cleanWildcards(String path) 
            throws Exception {
        
        if (path.endsWith("*")) {
            path = path.substring(0, path.length()-1);
        }
        if ((path.indexOf("*") < 0) && (path.indexOf("?") < 0)) {
            return path;
        }

        throw error("cleanWildcards '" + path + "': unsupported wildcards");
    }

    private void cleanupSourceAssets(Asset sourceAsset, File sourceAssetDir) throws Exception {
        Iterator iter = m_assets.iterator();
        while (iter.hasNext()) {
            Row r = (Row) iter.next();
            if (((r instanceof Asset) || (r instanceof ScoAsset)) &&
                sourceAsset.getString("asset-id").equals(r.getString("asset-id"))) {
                iter.remove();
            }
        }
        sourceAssetDir.delete();
    }

    private String validateFile(File packageBase, File serverBase, String path, String element) 
        throws Exception {
        
        if ((null == path) || (path.length() == 0)) {
            throw error("element <" + element + "> empty filename");
        }
        File base = packageBase;
        String fPath = path;
        File f;
        if ((null != serverBase) && path.startsWith("server:")) {
            base = serverBase;
            fPath = fPath.substring(7);
            f = new File(base, fPath);
        } 
        else {
            f=new File(base, cleanWildcards(fPath));
        }
        if (!f.exists()) {
            throw new FileNotFoundException("element <" + element + "> file does not exist: '" + path + "'");
        }
        String basePath = base.getParentFile().getAbsolutePath();
        String filePath = f.getParentFile().getAbsolutePath();
        if (!filePath.startsWith(basePath)) {
            throw error("element <" + element + "> invalid path: '" + path + "'");
        }
        return fPath;
    }

    private void copyFile(File srcDir, File destDir, String path) 
            throws Exception {
        
        path = cleanWildcards(path);
        File src = new File(srcDir, path);
        File dest = new File(destDir, path);
        if (src.isFile()) {
            dest.getParentFile().mkdirs();
            ShellUtil.copyFile(src, dest.getParentFile());
        }
        else {
            //try to copy from a directory ala "ldfiles/*"
            dest.mkdirs();
            ShellUtil.copyFiles(src, dest, null);
        }
    }

    //
    // STATICS
    //
    protected static Exception missingElement(String ele) {
        return new Exception("missing required element <" + ele + ">");
    }

    protected static Exception missingAttribute(String ele, String attr) {
        return new Exception("missing required attribute <" + ele + "/@" + attr + ">");
    }

    protected static Exception invalidValue(String ele, String attr, String val) {
        return new Exception("<" + ele + "/@" + attr + "> : invalid or unsupported value '" + val + "'");
    }

    protected static Exception error(String msg) {
        return new Exception(msg);
    }

    //
    // ACCESSORS
    //

    public String getIcon() {
        return m_icon;
    }

    public List getAssets() {
        return m_assets;
    }

    public BreezePackage() {
    }

    //
    // Custom Pod start
    //

    /**
     * Compares CPS version with Custom Pod version
     * @param serverVersion CPS version string
     * @param podVersion Custom Pod version string
     * @return Whether the CPS version satisfies the Custom Pod version
     */
    public static boolean validateCustomPodVersionFromManifest(Context ctx, String podVersion, String serverVersion) {
        logger.info("Comparing versions from CPS and Custom Pod. CPS:" + serverVersion + ", Custom Pod: " + podVersion);
        if (podVersion.contains(".") && serverVersion.contains(".")) {
            int[] connectServerVersionArray = convertVersionToArray(serverVersion);
            int[] customPodVersionArray = convertVersionToArray(podVersion);
            try {
                return checkVersionsCompatibility(connectServerVersionArray, customPodVersionArray);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks compatibility between CPS version and Custom Pod version
     * @param connectServerVersionArray CPS version array
     * @param customPodVersionArray Custom Pod version array
     * @return Whether CPS version and custom pod version are compatible
     */
    protected static boolean checkVersionsCompatibility(int[] connectServerVersionArray, int[] customPodVersionArray) {
        if (connectServerVersionArray == null || connectServerVersionArray.length != 4
                || customPodVersionArray == null || customPodVersionArray.length != 4) {

            throw new IllegalArgumentException("Server version and custom pod version must have length of 4."
                    + " server: " + connectServerVersionArray + " custom pod: " + customPodVersionArray);
        }
        for (int i = 0; i < connectServerVersionArray.length; i++) {
            if (connectServerVersionArray[i] > customPodVersionArray[i])
                return true;
            else if (connectServerVersionArray[i] < customPodVersionArray[i])
                return false;
        }
        return true;
    }

    /**
     * Converts a dotted version string to a four-element version array
     * @param version Version string
     * @return Version integer array
     */
    protected static int[] convertVersionToArray(String version) {
        String[] versionStringArray = version.split("\\.");
        int[] versionArray = new int[4];
        versionArray[VERSION_MAJOR] = getIntVersion((versionStringArray.length > 0) ? versionStringArray[VERSION_MAJOR] : "");
        versionArray[VERSION_MINOR] = getIntVersion((versionStringArray.length > 1) ? versionStringArray[VERSION_MINOR] : "");
        versionArray[VERSION_DOT] = getIntVersion((versionStringArray.length > 2) ? versionStringArray[VERSION_DOT] : "");
        versionArray[VERSION_CHAR] = getCharVersion((versionStringArray.length > 2) ? versionStringArray[VERSION_DOT] : "");
        return versionArray;
    }

    /**
     * Gets version number from version string
     * @param input Input string
     * @return Version number
     */
    protected static int getIntVersion(String input) {
        if (input == null) {
            return 0;
        }
        String sanitized = input.replaceAll("[A-Za-z]", "");
        if(StringUtils.isBlank(sanitized)){
            return 0;
        }
        return Integer.parseInt(sanitized.trim());
    }

    /**
     * Gets version char from version string
     * @param input Input string
     * @return Char in integer
     */
    protected static int getCharVersion(String input) {
        if (input == null) {
            return 0;
        }
        String sanitized = input.replaceAll("[0-9]", "");
        if(StringUtils.isBlank(sanitized)){
            return 0;
        }
        return sanitized.toLowerCase().charAt(0);
    }

    //
    // Custom Pod end
    //

    public static boolean isLaunchSWF(File manifestFolder, String manifestFile) throws Exception {

        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, "entry");
        //detect SWF, only if entry file is not empty
        if (null != launchFile && launchFile.length() > 3) {
            if (!launchFile.substring(launchFile.length() - 3).toLowerCase().equals("swf"))
                return false;
        }
        return true;
    }

    public static boolean isLaunchAICC(File manifestFolder, String manifestFile) throws Exception {

        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, "entry");
        //detect SWF, only if entry file is not empty
        if (null != launchFile && launchFile.length() > 3) {
            if (launchFile.substring(launchFile.length() - 3).toLowerCase().equals("swf")){
                return true;
            }
        }else{
            return true;
        }

        // We need to detect only Captivate generated packages in breeze-manifest.xml
        String generator = getBreezeAttribute(manifestFolder, manifestFile, "generator");
        if (null == generator || generator.toLowerCase().indexOf(BreezePackage.TYPE_CAPTIVATE) <0){
            return false;
        }
        // The text after the generator name holds the version
        String generatorVersion = generator.substring(BreezePackage.TYPE_CAPTIVATE.length() + 1, generator.length());
        if (null != generatorVersion && generatorVersion.toLowerCase().contains("_")){
            return true;
        }
        try{
            int generatorNumber = Integer.parseInt(generatorVersion);
            if (generatorNumber <= 6){
                return false;
            }
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public static String getBreezeAttribute(File manifestFolder, String manifestFile, String elementType) throws Exception {
        File breezeManifest = new File(manifestFolder, manifestFile);
        Document manifestDoc = SAXParserFactory.getSAXBuilder().build(breezeManifest);
        Element root = manifestDoc.getRootElement();

        //validate root elements etc...
        Namespace ns = root.getNamespace();
        try
        {
            // Handle breeze-manifest element
            if (elementType.equals("generator")) {
                return root.getAttributeValue(ATTR_GENERATOR);
            }
            
            // <document>
            Element ele = root.getChild(ELE_DOCUMENT, ns);

            // <assets>
            List assets = root.getChild(ELE_ASSETS, ns).getChildren(ELE_ASSET,ns);

            // Handle document element
            if ("icon".equals(elementType)) {
                return ele.getAttributeValue(ATTR_ICON);
            }
            if ("type".equals(elementType)) {
                return ele.getAttributeValue(ATTR_TYPE);
            }

            // Handle asset elements
            String aType = null;
            Iterator assetIter = assets.iterator();
            while (assetIter.hasNext()) {
                ele = (Element) assetIter.next();
                aType = ele.getAttributeValue(ATTR_TYPE);
                
                // Check for tracking-metadata or document-metadata
                if ("tracking-metadata".equals(elementType) || "document-metadata".equals(elementType)) {
                    Iterator fileIter = ele.getChildren(ELE_FILE, ns).iterator();
                    while (fileIter.hasNext()) {
                        Element e = (Element) fileIter.next();
                        String href = e.getAttributeValue(ATTR_HREF);
                        if ("tracking-metadata".equals(aType) && "tracking-metadata".equals(elementType)) {
                            return href;
                        }
                        if ("document-metadata".equals(aType) && "document-metadata".equals(elementType)) {
                            return href;
                        }
                    }
                } else if ("entry".equals(elementType)) {
                    Iterator entryIter = ele.getChildren(ELE_ENTRY, ns).iterator();
                    while (entryIter.hasNext()) {
                        Element e = (Element) entryIter.next();
                        return e.getAttributeValue(ATTR_HREF);
                    }
                } else {
                    // For other attributes, check all entries
                    String attrResult = null;
                    Iterator entryIter = ele.getChildren(ELE_ENTRY, ns).iterator();
                    while (entryIter.hasNext()) {
                        Element e = (Element) entryIter.next();
                        try {
                            attrResult = e.getAttributeValue(elementType);
                        } catch (Exception ex2) {
                            // Attribute not found, continue
                        }
                    }
                    return attrResult;
                }
            }
            return "";
        }
        catch(Exception e){
            return "";
        }
    }
    
    //
    //utilities
    //
    
    protected static Document createManifest(String version) {
        if (null == version) {
            version = VERSION_NUM;
        }
        Element manifest = new Element(ELE_MANIFEST);
        manifest.setAttribute(ATTR_VERSION, version);
        return new Document(manifest);
    }

    protected static void addDocument(Document doc, String icon, String duration, String sCount) {

        Element manifest = doc.getRootElement();

        Element document = new Element(ELE_DOCUMENT);
        if (null != icon) {
            document.setAttribute(ATTR_ICON, icon);
        }
        if (null != duration) {
            document.setAttribute(ATTR_DURATION, duration);
        }
        if (null != sCount) {
            document.setAttribute(ATTR_S_COUNT, sCount);
        }

        manifest.addContent(document);
    }

    protected static void addAsset(Document doc, String aType, List entries) {

        Element manifest = doc.getRootElement();
        Element assets = manifest.getChild(ELE_ASSETS);
        if (null == assets) {
            assets = new Element(ELE_ASSETS);
            manifest.addContent(assets);
        }

        Element asset = new Element(ELE_ASSET);
        if (null != aType) {
            asset.setAttribute(ATTR_TYPE, aType);
        }

        if (null != entries) {
            Iterator i = entries.iterator();
            while (i.hasNext()) {
                asset.addContent( (Element) i.next());
            }
        }
        assets.addContent(asset);
    }

    protected static Element createAssetEntry(String href, long width, long height, String hrefHtml5, String hrefSwf) {
        Element aEntry = new Element(ELE_ENTRY);
        if (null != href) {
            aEntry.setAttribute(ATTR_HREF, href);
        }
        if (null != hrefHtml5) {
            aEntry.setAttribute(ATTR_HREF_HTML5, hrefHtml5);
        }
        if (null != hrefSwf) {
            aEntry.setAttribute(ATTR_HREF_SWF, hrefSwf);
        }
        aEntry.setAttribute(ATTR_WIDTH, Long.toString(width));
        aEntry.setAttribute(ATTR_HEIGHT, Long.toString(height));
        return aEntry;
    }

    protected static Element createAssetEntry(String href, long width, long height, String hrefHtml5, String hrefSwf, String parameter) {
        Element aEntry = createAssetEntry(href, width, height, hrefHtml5, hrefSwf);
        aEntry.setAttribute(ATTR_PARAMETERS, parameter);
        return aEntry;
    }

    protected static Element createAssetFile(String href) {
        Element aFile = new Element(ELE_FILE);
        if (null != href) {
            aFile.setAttribute(ATTR_HREF, href);
        }
        return aFile;
    }

    private void validateSurveyCSV(File csvFile) throws CSVParseException, IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(csvFile));
            String line;
            int lineNumber = 0;
            String[] headers = null;
            
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue; // Skip empty lines
                }
                
                String[] columns = parseCSVLine(line);
                
                if (lineNumber == 1) {
                    headers = columns;
                    validateCSVHeader(headers, lineNumber);
                } else {
                    validateCSVDataRow(columns, headers, lineNumber);
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.warn("Error closing survey csv file reader", e);
                }
            }
        }
    }
    
    private void validateCSVHeader(String[] headers, int lineNumber) throws CSVParseException {
        if (headers.length < 3) {
            throw new CSVParseException("CSV header must have at least 3 columns (Question Type, " +
                                      "Question Description, isRequired) at line " + lineNumber);
        }
        
        // Check required columns
        if (!headers[0].trim().equalsIgnoreCase("Question Type")) {
            throw new CSVParseException("First column must be 'Question Type' but found '" + 
                                      headers[0] + "' at line " + lineNumber);
        }
        
        if (!headers[1].trim().equalsIgnoreCase("Question Description")) {
            throw new CSVParseException("Second column must be 'Question Description' but found '" + 
                                      headers[1] + "' at line " + lineNumber);
        }
        
        // Check last column
        String lastColumn = headers[headers.length - 1].trim();
        if (!lastColumn.equalsIgnoreCase("isRequired")) {
            throw new CSVParseException("Last column must be 'isRequired' but found '" + 
                                      lastColumn + "' at line " + lineNumber);
        }
        
        // Validate Option columns format
        for (int i = 2; i < headers.length - 1; i++) {
            String columnName = headers[i].trim();
            if (!columnName.matches("Option\\s+\\d+")) {
                throw new CSVParseException("Column " + (i+1) + " should be 'Option X' format but found '" + 
                                          columnName + "' at line " + lineNumber);
            }
        }
    }
    
    private void validateCSVDataRow(String[] columns, String[] headers, int lineNumber) 
            throws CSVParseException {
        if (columns.length != headers.length) {
            throw new CSVParseException("Row " + lineNumber + " has " + columns.length + 
                                      " columns but header has " + headers.length + " columns");
        }
        
        // Validate Question Type (first column)
        String questionType = columns[0].trim().toUpperCase();
        validateQuestionType(questionType, lineNumber);
        
        // Validate Question Description (second column)
        String questionStem = columns[1].trim();
        if (questionStem.isEmpty()) {
            throw new CSVParseException("Question Description cannot be empty at line " + lineNumber);
        }
        
        // Validate isRequired (last column)
        String isRequiredStr = columns[columns.length - 1].trim();
        if (!isRequiredStr.isEmpty()) {
            String isRequiredLower = isRequiredStr.toLowerCase();
            if (!isRequiredLower.equals("true") && !isRequiredLower.equals("false")) {
                throw new CSVParseException("Invalid isRequired value '" + isRequiredStr + 
                                          "' at line " + lineNumber);
            }
        }
        
        // For MC and MA questions, at least one Option should be filled
        if (questionType.equals("MC") || questionType.equals("MA")) {
            boolean hasOptions = false;
            for (int i = 2; i < columns.length - 1; i++) {
                if (!columns[i].trim().isEmpty()) {
                    hasOptions = true;
                    break;
                }
            }
            if (!hasOptions) {
                throw new CSVParseException("Question type '" + questionType + 
                                          "' requires at least one option at line " + lineNumber);
            }
        }
    }
    
    private void validateQuestionType(String questionType, int lineNumber) throws CSVParseException {
        switch (questionType) {
            case "MC":
            case "MA":
            case "SA":
                // Valid types
                break;
            default:
                throw new CSVParseException("Invalid Question Type '" + questionType + 
                                          "' at line " + lineNumber);
        }
    }
    
    private String[] parseCSVLine(String line) {
        // Handle simple CSV parsing (commas separated, no quoted strings)
        return line.split(",", -1); // -1 to keep empty trailing strings
    }
    
    public static void main(String[] args) throws Exception {
        //parse args
        if (args.length < 1) {
            System.err.println("usage: " + COMMAND_NAME + " <path>/breeze-manifest.xml");
            System.exit(1);
        }
        String manifest = args[0];
        try {
            new BreezePackage(null, null, new File(manifest), null, 0L, null, ConfigProperty.webCommonPath);
        }
        catch (Exception ex) {
            System.err.println("Fatal error: " + ex.getMessage());
            System.exit(1);
        }
    }

}

/*
 * Builds a sco's stored content from its uploaded input asset, for the "build-input" action whose
 * handler init creates. The handler checks permissions, installs the input asset and calls
 * parseInputFiles. That method picks a builder by sco name, URL or file layout: customizations,
 * attachments, single files, subtitle zips, manifest packages or recording archives. It returns a
 * list of Asset, ScoAsset, AssetEntry and Sco rows, which execute saves in one transaction; it
 * then deploys each sco-asset, saves the links with the new version and adjusts quota. Conversion
 * and media probing run programs under ConfigProperty.binPath, and an empty binPath turns those
 * steps off.
 */
package com.lanvadex.breeze.builder;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TelephonyDAL;
import com.google.gson.Gson;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.MultipartHandler;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.CustomizationManager;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.ccapp.CCXMLConverter;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActivityProgress;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sync.SyncException;
import com.lanvadex.breeze.sync.SyncResult;
import com.lanvadex.breeze.sync.SyncService;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Holds no instance fields, so per-request state moves only through method parameters and the
 * update list that parseInputFiles returns. The static block constructs the recording and
 * PDF-abort handlers when the class loads, while init constructs the build handler.
 */
public class BuildInput extends ActionDispatcher {

	private final static Logger logger = LogManager.getLogger(BuildInput.class);
	/**
	 * Player and shell paths carry a "server:" prefix; createAssetEntryFromFile and
	 * createAssetEntryForMp4File strip its seven characters and resolve the rest under webFolder,
	 * while the full string stays the entry's file name.
	 */
	private final static String PATH_FLV_PLAYER = "server:/common/players/flvplayer.swf";
	private final static String PATH_LIVE_PLAYER = "server:/common/meetingAS3/shell/shell.swf";
	private final static String PATH_OLD_LIVE_PLAYER = "server:/common/meeting/shell/shell.swf";
	/**
	 * validateSubTitleZipContent requires exactly one file with this name, compared without regard
	 * to case, in a subtitle zip.
	 */
	private static final String SUBTITLE_INFO_FILENAME = "info.json";

	public static final String PATH_FLV_PLAYER_COMMON = "/common/players/flvplayer.swf";
	public static final String PATH_LIVE_PLAYER_COMMON = "/common/meetingAS3/shell/shell.swf";
	/**
	 * Maps a lower-case file extension to the build type that the single-file branch of
	 * parseInputFiles switches on. A missing key makes that branch reject the upload with
	 * Invalid.Format, unless the sco asked for the transcript icon.
	 */
	public static final Map FILE_TYPES = new HashMap();

	static {
		FILE_TYPES.put("jpeg", "image");
		FILE_TYPES.put("jpe", "image");
		FILE_TYPES.put("jpg", "image");
		FILE_TYPES.put("png", "image");
		FILE_TYPES.put("gif", "image");
		FILE_TYPES.put("img", "image");
		FILE_TYPES.put("swf", "swf");
		FILE_TYPES.put("flv", "flv");
		FILE_TYPES.put("mp4", "mp4");
		FILE_TYPES.put("f4v", "f4v");
		FILE_TYPES.put("mp3", "mp3");
		FILE_TYPES.put("pdf", "pdf");
		FILE_TYPES.put("zip", "zip");
		FILE_TYPES.put("htm", "html");
		FILE_TYPES.put("html", "html");
		FILE_TYPES.put("ppt", "ppt");
		FILE_TYPES.put("pptx", "pptx");
		// Creating these handler objects here ties them to class loading instead of to init.
		new PostProcessRecordingFLVs();
		new RevertPostProcessedRecording();
		new AbortPdf2SwfConversion();
	}

	/**
	 * Look up the resource in local code
	 * or bundled tools
	 */
	protected static String getResource(String path) {
		// check for xsl in local mode
		String basePath =  ConfigProperty.basePath;
		// The local source tree is tried first, relative to ConfigProperty.basePath, and a hit is
		// returned as a "file:/" string so callers get a URL-style string from either source.
		String sourceTools = "../../training/xform/common/";
		if (basePath != null) {
			String local = basePath + sourceTools + path;
			if ((new File(local)).exists()) {
				return "file:/" + local;
			}
		}
		// get from classloader from local buildtools dir structure
		String builderTools = "builder/tools/";
		// Falls back to the class-path resource under builder/tools/; URL.toString keeps whatever
		// scheme the class loader produced, such as a jar URL.
		URL res = BuildInput.class.getClassLoader().getResource(builderTools + path);
	    if (res != null) {
	        return res.toString();
	    }
	    logger.warn("NO LOCAL:    " + basePath + sourceTools + path);
	    logger.warn("NO RESOURCE: " + builderTools + path);
	    // Returns null only after both lookups missed, each logged as a warning; callers such as
	    // doArchiveIndex pass the value straight to XSLT.exec.
	    return(null);
	}

	/**
	 * Look up the resource stream in local code
	 * or bundled tools
	 */
	protected static InputStream getResourceInputStream(String path) throws Exception
	{
		// check for xsl in local mode
		String basePath =  ConfigProperty.basePath;
		// Returns a buffered stream over the local file when it exists; the caller owns the stream
		// and must close it, including the class-path stream returned below.
		if (basePath!= null) {
			String sourceTools = "../training/xform/common/";
			String local = basePath + sourceTools + path;
			if ((new File(local)).exists()) {
				return new BufferedInputStream(new FileInputStream((new File(local))));
			}
		}

		// get from classloader from local buildtools dir structure
		String builderTools = "builder/tools/";
		// Null when the class loader has no such resource, so the method returns null after
		// logging both paths.
		InputStream res = BuildInput.class.getClassLoader().getResourceAsStream(builderTools + path);
	    if (res != null) {
	        return (res);
	    }
	    logger.warn("NO LOCAL:    " + basePath + path);
	    logger.warn("NO RESOURCE: " + builderTools + path);
	    return(null);
	}

	/**
	 * Returns the position of the single media file in a listing that validateSubTitleZipContent
	 * accepts, else -1. Example: three entries with the media file second, one info.json and a
	 * caption file give 1; any rejected listing gives -1 without scanning.
	 */
	private int getIndexOfMediaStreamFile(String[] files) {
    if(validateSubTitleZipContent(files)) {
      for(int index = 0; index < files.length; index++) {
         String ext = FilenameUtils.getExtension(files[index]);
         if(ext.equalsIgnoreCase(Sco.ICON_MP4) || ext.equalsIgnoreCase(Sco.ICON_MP3))
          return index;
      }
    }
    return -1;
  }

	/**
	 * Accepts a listing only when it has at least three entries, exactly one file whose extension
	 * matches Sco.ICON_MP4 or Sco.ICON_MP3, and exactly one info.json. Other files are unlimited,
	 * and a second media file or info.json returns false at once.
	 */
	private boolean validateSubTitleZipContent(String[] files) {
		int jsonFileCount = 0;
		int streamFileCount = 0;
		int fileLen = files.length;
		if (fileLen < 3)
			return false;
		for (String file : files) {
			String ext = FilenameUtils.getExtension(file);
			// FilenameUtils.getExtension returns an empty extension for a name without a dot, so
			// such files count as other files and do not stop the scan.
			if (ext == null) {
				return false;
			}
			if (ext.equalsIgnoreCase(Sco.ICON_MP4) || ext.equalsIgnoreCase(Sco.ICON_MP3)) {
				streamFileCount += 1;
				if (streamFileCount > 1) {
					return false;
				}
			} else if (file.equalsIgnoreCase(SUBTITLE_INFO_FILENAME)) {
				jsonFileCount = jsonFileCount + 1;
				if (jsonFileCount > 1) {
					return false;
				}
			}

		}
		return (jsonFileCount == 1 && streamFileCount == 1);
	}

	/**
	 * Returns the update list that execute saves: the input asset first when present, then rows
	 * added by the chosen builder. The branches are tried in order and the first match returns: a
	 * name starting with "{", the five customization URLs, the event type, then attachments, a zip
	 * package, a single file, a subtitle zip, a manifest package and finally the analyzer's
	 * package kinds. Failures surface as StatusException.Invalid.Format or IllegalOperation, which
	 * execute turns into undeploy and purge.
	 */
	private List parseInputFiles(Context ctx, ActionRequest req, Row scoInfo, Asset input, long version, boolean isAttachment, ActionResponse resp)
	throws Exception
	{
		// generate associated asset and sco-asset for each input asset from a sco
		List assetList = new LinkedList();
		if (input != null) {
			assetList.add(input);
		}

		Id sco = scoInfo.getId(Sco.ID);
		// With no source id the suffix is empty, so the login URL must be "/loginpage/"; with
		// source id 123 it must be "/loginpage123/".
		String scourceSco = scoInfo.getString(Sco.SOURCE_ID) != null ? scoInfo.getString(Sco.SOURCE_ID) : "";

		// set the asset name
	    nameAsset(ctx, assetList, req, new Sco(ctx, scoInfo), resp);

		// special import user task sco
		String name = scoInfo.getString(Sco.NAME);
		String urlPath = scoInfo.getString(Sco.URL);
		// A leading "{" routes to doImportUserTask, which acts only on "{ds-sync}"; for any other
		// braced name the list holds just the input asset.
		if (name.startsWith("{")) {
			doImportUserTask(ctx, req, assetList, new Sco(ctx, scoInfo), input, version, resp);
			return assetList;
		} else if(urlPath.equals("/webappbanner/")) {
			// Custom Webapp LOGO
			doWebAppCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		} else if(urlPath.equals("/webappbannerncui/")) {
			// Custom Homepage LOGO
			doNCUIWebAppCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		} else if(urlPath.equals("/loginpage" + scourceSco + "/")) {
			// Custom Login Page
			doLoginCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version, req);
			return assetList;
		} else if(urlPath.equals("/custommeeting" + scourceSco + "/")) {
			// Custom Meeting
			doMeetingCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version, req);
			return assetList;
		} else if(urlPath.equals("/customvbgimages" + scourceSco + "/")) {
			// Custom VBG
			String[] deletedFiles = req.getMap().get("deletedVbgFiles");
			boolean adobeVbgEnabled = req.getBoolean("html-meeting-adobe-vbg");
			boolean customVbgEnabled = req.getBoolean("html-meeting-organizational-vbg");
			doVBGCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, deletedFiles, adobeVbgEnabled, customVbgEnabled, version);
			return assetList;
		} else if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
			// standard event
			doEventCustomization(ctx, input, assetList, sco, version);
			return assetList;
		}

		// These locals are set only by the zip step; the SCORM branch below reads archive and
		// sourceFile, so it relies on a zip having been unpacked.
		String scormPath = null;
		String inputPath =  null, path = null, manifest = null;
		String[] files = null;
		// webFolder is the parent of webCommonPath, and player swf paths are probed under it.
		File cwd = null, sourceFile = null, archive = null,
			webFolder = new File(ConfigProperty.webCommonPath + "/.."), folder = null;

		SCORMContent scormContent = null;

		// Without an input asset files stays empty and path, inputPath and cwd stay null, so the
		// later branches see an empty listing.
		if (input != null) {
			// scan the input directory for content
			inputPath = path = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
			cwd = new File(path);
			files = cwd.list(); // files list
		}

		// File.list returns null when the path is not a directory or cannot be read; the empty
		// array keeps the length checks below from failing.
		if (files == null) {
			files = new String[0];
		}

		// An attachment keeps the upload as both output and source and needs at least one file,
		// since files[0] names the single asset entry. The icon is saved at once through
		// ctx.update, not through the returned list.
		if (isAttachment) {
			// aggregate attachment
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, input, version);
			createScoAsset(assetList, sco, ScoAsset.TYPE_SOURCE, input, version);
			createAssetEntry(assetList, input, files[0], 0, 0, null, null, null);
			Sco attachmentSco = new Sco(sco);
			attachmentSco.set(Sco.ICON, Sco.ICON_ATTACHMENT);
			ctx.update(attachmentSco);
			return(assetList);
		}

		// getZipFileIndex picks a zip only for one- or two-entry listings; larger uploads are
		// analyzed unpacked.
		int zipFileIndex = getZipFileIndex(files);
		if (zipFileIndex > -1) {
			//there is a zip file, probably containing SCORM content
			//unzip it and get info from manifest
			folder = new File(cwd, "archive");
			folder.mkdirs();
			File file = new File(cwd, files[zipFileIndex]);
			sourceFile = file;
			archive = new File(cwd, "archive.zip");
			// rename the upload to archive.zip
			String filePath = file.getPath();
			String archivePath = archive.getPath();
			try {
				Files.move(Paths.get(filePath), Paths.get(archivePath), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e1) {
				logger.info(String.format("Renaming of %s to %s has failed! \nSetting file %s explicitly to %s", filePath, archivePath, archivePath, filePath));
				archive = file;
			}
			// The account's sanitization setting and the context's SWF-blocking flag are passed
			// through to the unzip call.
			boolean accountLevelContentSanitizationValue = MultipartHandler.isSanitizaionEnabled(ctx);

			ShellUtil.unzip(
					archive, folder,
					null, false,
					ctx.getIsSWFUploadBlocked(),
					accountLevelContentSanitizationValue);

			//scan for SCORM metadata if folder/imsmanifest.xml is found
			try {
				scormPath = folder.getAbsolutePath();
				scormContent = new SCORMContent();
				scormContent.parseMetaXML(scormPath);
			}
			catch(Exception e) {
				logger.info("unable to parse the  Meta XML");
			}
			// Walks down single-entry levels: archive holding only "course/", which holds three
			// files, ends with cwd at course and files its listing. A lone regular file also stops
			// the walk, and path gets a trailing separator for the string concatenation used in
			// the archive steps.
			while (true) {
				// descend through single-directory levels
				cwd = folder;
				files = cwd.list();
				if (files.length == 1) {
					folder = new File(cwd, files[0]);
					if (folder.isDirectory()) {
						continue;
					}
				}
				path = cwd.toString() + java.io.File.separator;
				break;
			}
		}

		// analyze package contents
		PackageAnalyzer analyzer = new PackageAnalyzer(cwd);
    // The analyzer inspects cwd, which is the deepest single-entry level after an unzip, or the
    // input folder otherwise. The subtitle index is computed for every listing but is read only in
    // the multi-file branch.
    int indexSubTitleFile = getIndexOfMediaStreamFile(files);
		if (files.length == 1) {
			String file = files[0];
            String ext = null;
            int i = file.lastIndexOf(".");
            if(i>0) {
                ext = file.substring(i+1);
                ext = ext.toLowerCase();
            }
			// The extension is the text after the last dot, lower-cased: "Slides.PPTX" maps to
			// "pptx". A name with no dot, or whose only dot is first as in ".hidden", leaves ext
			// null and so has no type. The transcript-icon check below runs before the type check,
			// so any extension is accepted for that icon.
			String fileType = (String)FILE_TYPES.get(ext);

			// special handling for "transcript" icon -- same as a single doc file but
			// a specific icon was requested.
			if (scoInfo.contains(Sco.ICON) && (Sco.ICON_TRANSCRIPT).equals(scoInfo.getString(Sco.ICON))) {
				List aEntries = new LinkedList();
				Element fileElement = BreezePackage.createAssetFile(file);
				fileElement.setAttribute("file-type", "transcript-file");
				aEntries.add(fileElement);
				Document manifestDoc = BreezePackage.createManifest(null);
				BreezePackage.addDocument(manifestDoc, "transcript", null, null);
				BreezePackage.addAsset(manifestDoc, "document-view", aEntries);
				BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
				assetList.addAll(bp.getAssets());
				return(assetList);
			}

			// An unmapped extension rejects the upload; execute catches this Format error to
			// undeploy the input and possibly purge the sco.
			if (fileType == null) {
				// unsupported file type
				throw new StatusException.Invalid.Format("file", 0);
			}

			// try individually containing contents
			manifest = createManifestFromFile(cwd, file, fileType, sco, req, ctx);
			// A null manifest means a plain single document. This happens for images, html, mp3,
			// flv, mp4, f4v and zip, for a swf the extractor rejects, for a pdf whose conversion
			// returned nothing, and for everything when builds are disabled.
			if (manifest == null) {
				// Single file doc

				// Use Sco.ICON_MP4_ARCHIVE for mp4 archive
				String icon = null;
				// An mp4-archive icon requested on the sco survives; otherwise the icon becomes
				// the build type, e.g. "image" for a .png.
				if (!scoInfo.getString(Sco.ICON).equals(Sco.ICON_MP4_ARCHIVE)) {
					icon = fileType;
				} else {
					icon = Sco.ICON_MP4_ARCHIVE;
				}

				List aEntries = new LinkedList();

				// The first element lists the package file; the next elements are launch entries
				// with sizes. html is fixed at 800x600, mp3 gets 0x0 plus the flv player at
				// 290x100, and flv, mp4 and f4v get probed sizes plus the player. Other types are
				// probed or fall back to 800x600.
				aEntries.add(BreezePackage.createAssetFile(file));
				if (fileType.equals("html")) {
					aEntries.add(BreezePackage.createAssetEntry(file, 800, 600, null, null));
				} else if (fileType.equals("mp3")) {
					aEntries.add(BreezePackage.createAssetEntry(file, 0, 0, null, null));
					aEntries.add(BreezePackage.createAssetEntry(PATH_FLV_PLAYER, 290, 100, null, null));
				} else if (fileType.equals("flv")) {
					aEntries.add(this.createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(this.createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				} else if (fileType.equals("mp4") || fileType.equals("f4v")) {
					// mp4 & f4v -- played through the flv player
					aEntries.add(this.createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(this.createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				} else {
					aEntries.add(this.createAssetEntryFromFile(cwd, file, fileType));
				}
				// The manifest is built in memory and BreezePackage turns it into rows; the icon
				// row goes in before the assets.
				Document manifestDoc = BreezePackage.createManifest(null);
				BreezePackage.addDocument(manifestDoc, icon, null, null);
				BreezePackage.addAsset(manifestDoc, "document-view", aEntries);
				BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
				updateIcon(assetList, sco, bp.getIcon());
				assetList.addAll(bp.getAssets());
				return(assetList);
			}
		} else {
			// The subtitle zip path needs both the server flag and a listing that
			// validateSubTitleZipContent accepted. Every file is listed as an asset file, and both
			// launch entries carry "isSubtitleZip=true". The extension is used without
			// lower-casing, so it must match a FILE_TYPES key as written.
			if(ConfigProperty.enableSubTitleTrack && indexSubTitleFile != -1) {
        logger.info("mp4 or mp3 subtitle zip is uploaded");
        String file = files[indexSubTitleFile];
        String ext = FilenameUtils.getExtension(file);
        String fileType = (String)FILE_TYPES.get(ext);
        
        String icon = null;
        if (!scoInfo.getString(Sco.ICON).equals(Sco.ICON_MP4_ARCHIVE)) {
            icon = fileType;
        } else {
            icon = Sco.ICON_MP4_ARCHIVE;
        }
  
        List aEntries = new LinkedList();	
        for(String f : files)
          aEntries.add(BreezePackage.createAssetFile(f));
  
        if (fileType.equals("mp3")) {
          aEntries.add(BreezePackage.createAssetEntry(file, 0, 0, null, null,"isSubtitleZip=true"));
          aEntries.add(BreezePackage.createAssetEntry(PATH_FLV_PLAYER, 290, 100, null, null,"isSubtitleZip=true"));
        } else {
          aEntries.add(this.createAssetEntryForMp4File(cwd, file, fileType,"isSubtitleZip=true"));
          aEntries.add(this.createAssetEntryForMp4File(webFolder, PATH_FLV_PLAYER, "swf","isSubtitleZip=true"));
        }
        Document manifestDoc = BreezePackage.createManifest(null);
        BreezePackage.addDocument(manifestDoc, icon, null, null);
        BreezePackage.addAsset(manifestDoc, "document-view", aEntries);
        BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());
        updateIcon(assetList, sco, bp.getIcon());
        assetList.addAll(bp.getAssets());
        return(assetList);
      }
			// multiple files
			if (!analyzer.hasManifest() && analyzer.isCaptivate()) {
				// try to manufacture a captivate manifest from the swf
				String file = analyzer.getSWF();
				// With no breeze manifest but an isCaptivate package, the analyzer's swf goes
				// through the extractor. A null swf leaves manifest null and falls through, while
				// a swf that yields no manifest rejects the upload.
				if (null != file) {
					manifest = createManifestFromFile(cwd, file, "swf", sco, req, ctx);
					if (manifest == null) {
						throw new StatusException.Invalid.Format("file", 0);
					}
				}
			}
		}
		// multiple files or manifest-based contents
		// first, check if there really is a breeze-manifest!
		String breezeManifestFile = "breeze-manifest.xml";
        // The first six branches each assign breeze-manifest.xml, and the sixth does so for any
        // package where analyzer.hasManifest() holds. So whenever manifest is still null and that
        // test holds, the breeze manifest is used, even when a SCORM manifest is also present. The
        // SCORM conversion branch is reached only when no earlier branch matched.
        if (manifest == null
                && analyzer.hasManifest()
                && ((Sco.ICON_POD_HYBRID.equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "icon")))
                    || (BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "type") != null
                        && Sco.TYPE_CUSTOM_POD.equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "type")))
                    )
                    && ((BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-html5") != null
                        && BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-html5") != "") // HTML5 content link
                        || ((BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-swf") != null
                                && BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-swf") != ""))) // Flash content link
                    ) {
            // Hybrid pod with launch attributes: valid
			manifest = breezeManifestFile;
		} else if (manifest == null
				&& analyzer.hasManifest()
				&& BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-html5") != null // HTML5 content link
				&& BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-html5") != ""
				&& BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-swf") != null
				&& BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "href-swf") != "") {
			// Both launch links must be present here, unlike the hybrid-pod test above, which
			// accepts either one.
			manifest = breezeManifestFile;
		} else if (manifest == null
                && analyzer.hasManifest()
                && "survey".equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "type"))) {
            // survey has a breeze manifest
            manifest = breezeManifestFile;
        } else if (manifest == null
				&& analyzer.hasManifest()
				&& (analyzer.hasSCORMManifest() && BreezePackage.isLaunchAICC(cwd, breezeManifestFile) || !analyzer.hasSCORMManifest())) {
		  // if the package has both SCORM and breeze
		  // manifests then the breeze manifest take preference, straight
		  // conversion to breeze manifest.  If it only has SCORM manifest
		  // then could be either a byproduct of a connect package processing
		  // or a standard SCORM package.  Only launch the package with
		  // AICC (what Connect is) otherwise, assume SCORM conversion.
			manifest = breezeManifestFile;
		} else if (manifest == null
				&& analyzer.hasManifest()
				&& (((Sco.ICON_PRESENTATION).equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "icon"))
						|| (Sco.ICON_PRESENTATION_HYBRID).equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "icon"))
						|| (Sco.ICON_PRODUCER_HYBRID).equals(BreezePackage.getBreezeAttribute(cwd, breezeManifestFile, "icon")))
					&& !BreezePackage.isLaunchSWF(cwd, breezeManifestFile))) {
		  // presentation manifests that do not launch a swf
		  manifest = breezeManifestFile;
		} else if (manifest == null
				&& analyzer.hasManifest()) {
			// Catch-all for any remaining package that analyzer.hasManifest() accepts.
			manifest = breezeManifestFile;
		} else if (analyzer.hasSCORMManifest()) {
			// SCORM content uploaded - create a support manifest
			// create a new "content" folder
			File inputFolder = new File(inputPath);
			// For SCORM the unpacked tree moves to a "content" folder inside the input folder, and
			// cwd becomes the input folder. The wrapper files copied from binPath then sit beside
			// content, and SCORMtoConnect writes the manifest that the build below reads.
			File contentFolder = new File(inputFolder, "content");

			String cwdPath = cwd.getPath();
			String contentFolderPath = contentFolder.getPath();

			// move the extracted content into the content folder
			try {
				Files.move(Paths.get(cwdPath), Paths.get(contentFolderPath), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e1) {
				logger.info(String.format("Renaming of %s to %s has failed!", cwdPath, contentFolderPath));
			}
			// A failed move is only logged, so the wrapper and manifest are written even when
			// content stayed at its unpacked place.
			cwd = inputFolder;

			// copy in the SCORM wrapper
			File wrapperSource = new File(ConfigProperty.binPath, "SCORM2Connect");
			ShellUtil.copyFiles(wrapperSource, cwd, null);

			// restore the original source file name of the archive
			String archivePath = archive.getPath();
			// Renames archive.zip back to the upload's name so SCORMtoConnect receives the
			// original file name. If this fails, sourceFile becomes the archive and its name is
			// passed instead.
			String sourceFilePath = sourceFile.getPath();
			try {
				Files.move(Paths.get(archivePath), Paths.get(sourceFilePath), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e1) {
				logger.info(String.format("Renaming file %s to %s has failed! /nSetting %s explicitly to %s", archivePath, sourceFilePath, sourceFilePath, archivePath));
				sourceFile = archive;
			}
			// The SCORM manifest is looked up inside the moved content folder, using the relative
			// name the analyzer found.
			File manifestFileSCORM = new File(contentFolder, analyzer.getSCORMManifest());
			manifest = SCORMPackage.SCORMtoConnect(ctx, sco, sourceFile.getName(), cwd, manifestFileSCORM, analyzer.hasManifest(), contentFolder, scormContent);
		}
		// The manifest path is relative to cwd, and its parent directory becomes the package root,
		// so "breezo/breeze-manifest.xml" from convertPPT builds from cwd/breezo. The listed
		// NotSupported variants and CSV parse errors turn into an icon row rather than a failure,
		// so the returned list then carries the icon and no built assets.
		if (manifest != null) {
			File manifestFile = new File(cwd, manifest);
			try {
			    // Keep the original zip name when the package carries a breeze manifest.
			    String originalFileName = null;
                // The upload's zip name is handed to BreezePackage only when the source was a .zip
                // and a breeze manifest sits directly in cwd.
                if (sourceFile != null && sourceFile.getName().toLowerCase().endsWith(".zip")) {
                    File potentialManifest = new File(cwd, breezeManifestFile);
                    if (potentialManifest.exists()) {
                        originalFileName = sourceFile.getName();
                    }
                }
				BreezePackage bp = new BreezePackage(ctx, sco, manifestFile.getParentFile(),
						SAXParserFactory.getSAXBuilder().build(manifestFile), input, version, ConfigProperty.contentPath, webFolder.getPath(),
						originalFileName);
				updateIcon(assetList, sco, bp.getIcon());
				assetList.addAll(bp.getAssets());
			} catch (StatusException.NotSupportedPresenterVersion e) {
				updateIcon(assetList, sco, Sco.ICON_PRESENTER_NOT_SUPPORTED);
			} catch (StatusException.NotSupported e) {
				updateIcon(assetList, sco, Sco.ICON_CONTENT_NOT_SUPPORTED);
			} catch (StatusException.NotSupportedCaptivateSwf e) {
				updateIcon(assetList, sco, Sco.ICON_CAPTIVATE_SWF_NOT_SUPPORTED);
			} catch (StatusException.NotSupportedSwfOnlyCaptivate e) {
				updateIcon(assetList, sco, Sco.ICON_SWF_ONLY_CAPTIVATE_NOT_SUPPORTED);
			} catch (StatusException.NotSupportedSwfOnlyPresenter e) {
				updateIcon(assetList, sco, Sco.ICON_SWF_ONLY_PRESENTER_NOT_SUPPORTED);
			} catch (CSVParseException e) {
				updateIcon(assetList, sco, Sco.ICON_INVALID_CSV);
			}
			return(assetList);
		}

		// otherwise, process the content
		Document manifestDoc = BreezePackage.createManifest(null);
		// Reached only when no manifest was found or made; the analyzer checks run in order and
		// the first match decides the icon and entries.
		List aEntries = new LinkedList();
		String icon = null;

		// process each package type
		if (analyzer.isAirspeed()) {
			icon = Sco.ICON_PRESENTATION;
			// Passes "*" as the asset file name, unlike the pod case, which lists its two files by
			// name.
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(createAssetEntryFromFile(cwd, analyzer.getAirspeedPath("main.swf"), "swf"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getAirspeedPath("slides.xml"), 0, 0, null, null));
		} else if (analyzer.isPod()) {
			icon = Sco.ICON_POD;
			aEntries.add(BreezePackage.createAssetFile("pod.swf"));
			aEntries.add(BreezePackage.createAssetFile("pod.asc"));
			aEntries.add(createAssetEntryFromFile(cwd, "pod.swf", "swf"));
			// pod.asc gets -1 for both dimensions where other entries use 0 or measured values.
			aEntries.add(BreezePackage.createAssetEntry("pod.asc", -1, -1, null, null));
		} else if (analyzer.isAuthorware()) {
			icon = Sco.ICON_AUTHORWARE;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600, null, null));
		} else if (analyzer.hasIndex()) {
			icon = Sco.ICON_HTML;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getIndex(), 800, 600, null, null));
		} else if (analyzer.singleHtml()) {
			icon = Sco.ICON_HTML;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600, null, null));
		} else if (analyzer.hasSwfIndex()) {
			icon = Sco.ICON_SWF;
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(createAssetEntryFromFile(cwd, "index.swf", "swf"));
		} else if (analyzer.isArchive()) {
			// get the index.xml
			if (ConfigProperty.binPath.length() == 0) {
				// With builds disabled, an archive skips indexing, time-jump repair and telephony
				// download but still gets its player entries below.
				logger.info("process archive " + path + ": builds are disabled");
			} else {
				// Tracks caption conversion so the catch block runs it at most once per build.
				boolean vttFilesConverted = false;
				try {
					try {
						// skipped when the account has AF_AUTO_CORRECT_TIME_STAMP disabled
						boolean autoCorrectTimeStamp = true;
						// Time-jump repair is on by default; the account field overrides this only
						// when it holds a non-null value, and a NoData lookup keeps it on. Any
						// other lookup error reaches the catch below and skips the repair without
						// failing the build.
						try {
							Id account = scoInfo.getId(Sco.ACCOUNT_ID);
							Row rowSG = ACLDAL.getAclFieldValueById(ctx, account, FieldName.AF_AUTO_CORRECT_TIME_STAMP);
							if (!rowSG.isNull("value"))
								autoCorrectTimeStamp = rowSG.getBoolean("value");
							else
								autoCorrectTimeStamp = true;
						} catch (StatusException.NoData nd) {
							autoCorrectTimeStamp = true;
						}

					    // Repair is skipped when the server disables it, when the account turns it
					    // off, or for edited, replaced or WebRTC recordings. It is also skipped
					    // whenever the request has include-audio at all, whatever its value.
					    boolean isRecordingEdited = (req.contains("edit-info") && "true".equals(req.getString("edit-info")));
						boolean isRecordingReplaced = (req.contains("replace-info") && "true".equals(req.getString("replace-info")));
					    boolean isTelephonyAudioDownloadComplete = req.contains("include-audio");
					    boolean isWebRTCRecording = (req.contains("isWebRTCRecording") && "true".equals(req.getString("isWebRTCRecording")));
					    if (!ConfigProperty.autoCorrectTimeStampInRecordingDisabled && autoCorrectTimeStamp
								&& !(isRecordingReplaced) && !(isRecordingEdited) && !(isTelephonyAudioDownloadComplete) && !isWebRTCRecording)
							processArchiveForTimeJump(ctx, scoInfo, path);
					} catch (Exception e) {
						logger.error("processArchiveForTimeJump - exception " + e.getMessage());
					}
					// doArchiveIndex returns false when flv2xml fails or an XML output is too
					// large; then no metadata asset is added and captions are not converted in
					// this branch.
					if (doArchiveIndex(ctx, path, path + "document-metadata.xml", files)) {
						if (ConfigProperty.enableWebrtcCaptioningRecording && req.contains("process-captioning-xml-files")
								&& req.getBoolean("process-captioning-xml-files")) {
							CCXMLConverter ccxmlConverter = new CCXMLConverter();
							String recordingName = scoInfo.getString(Sco.NAME);
							// Example: a recording named "Q1: Plan/Review" gives the caption base
							// name "Q1_ Plan_Review".
							String invalidChars = "[\\\\/:*?\"<>|]"; // Regex characters like \/:*?"<>|
							recordingName = recordingName.replaceAll(invalidChars, "_"); // Replace each invalid character with "_"

							ccxmlConverter.XMLToVttFile(path, recordingName);
							vttFilesConverted = true;
						}
						List metaEntries = new LinkedList();
						metaEntries.add(BreezePackage.createAssetFile("document-metadata.xml"));
						BreezePackage.addAsset(manifestDoc, "document-metadata", metaEntries);
					}
				} catch(Throwable e) {
					//do not cause import failure if indexing had problems
					logger.info("Exception thrown", e);
					// Any Throwable from indexing is logged and swallowed, so the archive still
					// builds without an index.
					logger.info("BuildInput Archive " + sco.getDatabaseId() + " is not indexable.");

					// Captions are converted here only if the try block failed before converting
					// them, which keeps a late indexing error from running the conversion twice.
					if(!vttFilesConverted && ConfigProperty.enableWebrtcCaptioningRecording && req.contains("process-captioning-xml-files") && req.getBoolean("process-captioning-xml-files")) {
						CCXMLConverter ccxmlConverter = new CCXMLConverter();
						String recordingName = scoInfo.getString(Sco.NAME);
						String invalidChars = "[\\\\/:*?\"<>|]"; // Regex characters like \/:*?"<>|
						recordingName = recordingName.replaceAll(invalidChars, "_");
		                ccxmlConverter.XMLToVttFile(path,recordingName);
		                vttFilesConverted = true;
			        }
				}
				// When include-audio is present and false, downloads are skipped and the pending
				// flag is set without reading telephony files.
				boolean havePendingDownloads = false;
				boolean skipDownloads = (req.contains("include-audio") && !req.getBoolean("include-audio"));
				try {
					// Archive telephony download
					String telephonyHost = null;
					if (req.contains(FieldName.AF_TELE_SERVER)) {
						telephonyHost = req.getString(FieldName.AF_TELE_SERVER);
					}
					// doArchiveTelephonyDownload returns true only after it queued a download for
					// missing audio. AudioDownloadAborted is rethrown to stop the build; any other
					// error counts as no pending downloads.
					havePendingDownloads = skipDownloads || doArchiveTelephonyDownload(telephonyHost, ctx, sco, ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH));
				} catch (StatusException.AudioDownloadAborted e) {
					logger.info("BuildInput: aborting archive build " + sco.getDatabaseId() + ", indefinite audio downloads");
					throw e;
				} catch(Throwable e) {
					//do not cause import failure if telephony download had problems
					logger.info("Exception thrown", e);
					logger.info("BuildInput Archive " + sco.getDatabaseId() + " does not have audio files.");
				}
				// Pending audio that was not skipped aborts the build with Invalid.Missing, which
				// execute does not catch, so no input cleanup runs. Skipped audio lets the build
				// go on without telephony files.
				if (havePendingDownloads) {
					if (!skipDownloads) {
						logger.info("BuildInput: aborting archive build " + sco.getDatabaseId() + " because there are pending audio downloads.");
						throw new StatusException.Invalid.Missing("telephony-files", 0);
					} else {
						logger.info("BuildInput: building archive " + sco.getDatabaseId() + " without telephony audio because files are not downloadable.");
					}
				}
			}

			icon = Sco.ICON_ARCHIVE;
			// A separate sco-info dispatch is used to read the recording's stored connect-version.
			ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
			ActionResponse scoInforesp = new ActionResponse();
			scoInforeq.set("sco-id", sco);
			ctx.dispatch("sco-info", scoInforeq, scoInforesp);

			java.util.Map scoInfoMap = (java.util.Map)scoInforesp.getResultMap().get("sco");
			// Defaults to 8. A stored version is parsed and written into document-metadata.xml
			// when absent there; a parse failure keeps 8. Without a stored version,
			// getConnectVersion reads the files and the result is saved as an acl field. Any
			// failure in that path gives -1.
			int connectVersion = 8;
			if (scoInfoMap.containsKey("connect-version")) {
				try {
				 connectVersion = Integer.parseInt((String)scoInfoMap.get("connect-version"));
				 optionallyPutConnectVersion(path + "document-metadata.xml", connectVersion);
				}
				catch (Exception ex) {
				}
			} else {
				 try {
				  connectVersion = getConnectVersion(path);
				  AclField connectVersionField = new AclField();
				  connectVersionField.set(AclField.ID, sco.getDatabaseId());
				  connectVersionField.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
				  connectVersionField.set(AclField.VALUE, connectVersion);
				  ctx.update(connectVersionField);
				 } catch (Exception ex) {
					// on failure connectVersion is -1, so the old live player is used
					 connectVersion = -1;
				 }

			}
			// Versions below 8 use the older live player: a stored "7" or a failed detection (-1)
			// picks PATH_OLD_LIVE_PLAYER, while 8 or 9 picks PATH_LIVE_PLAYER.
			if (connectVersion < 8) {
				aEntries.add(createAssetEntryFromFile(webFolder, PATH_OLD_LIVE_PLAYER, "swf"));
			}
			else {
			aEntries.add(createAssetEntryFromFile(webFolder, PATH_LIVE_PLAYER, "swf"));
			}

			aEntries.add(BreezePackage.createAssetFile("*"));
			// The archive launches indexstream.flv at 900x600, after the player entry chosen
			// above.
			aEntries.add(BreezePackage.createAssetEntry("indexstream.flv", 900, 600, null, null));
		} else {
			// No recognized layout rejects the upload; execute handles this Format error by
			// undeploying and possibly purging.
			throw new StatusException.Invalid.Format("file", 0);
		}

		BreezePackage.addDocument(manifestDoc, icon, null, null);
		BreezePackage.addAsset(manifestDoc, "document-view", aEntries);
		BreezePackage bp = new BreezePackage(ctx, sco, cwd, manifestDoc, input, version, ConfigProperty.contentPath, webFolder.getPath());

		updateIcon(assetList, sco, bp.getIcon());
		assetList.addAll(bp.getAssets());

		return(assetList);
	}

	/**
	 * Returns 0 for a lone .zip or .pod. For exactly two entries it returns the index of a .zip,
	 * and 1 when both are zips because the later test overwrites. Example:
	 * {"notes.txt","course.ZIP"} gives 1, and three or more entries give -1.
	 */
	private int getZipFileIndex(String[] files) {
		int fileIndex = -1;
		if(files.length == 1 && (files[0].toLowerCase().endsWith(".zip") || files[0].toLowerCase().endsWith(".pod")))
			fileIndex = 0;
		if(files.length == 2 && files[0].toLowerCase().endsWith(".zip"))
			fileIndex = 0;
		if(files.length == 2 && files[1].toLowerCase().endsWith(".zip"))
            fileIndex = 1;
		return fileIndex;

	}

	protected static Row createAssetEntry(List assetList, Id asset, String file, long width, long height, String fileHtml5, String fileSwf, String launchParameters)
	throws Exception
	{
		// Builds an AssetEntry row for the given asset, appends it to the list and returns it so
		// callers can read back the filename.
		Row entry = (new AssetEntry(asset))
		.set(AssetEntry.FILENAME, file)
		.set(AssetEntry.WIDTH, width)
		.set(AssetEntry.HEIGHT, height)
		.set(AssetEntry.FILENAME_HTML5, fileHtml5)
		.set(AssetEntry.FILENAME_SWF, fileSwf)
		.set(AssetEntry.PARAMETERS, launchParameters);
		assetList.add(entry);
		return entry;
	}

	protected static void createScoAsset(List assetList, Id sco, String type, Id assetId, long version)
	throws Exception
	{
		// Only appends the link row; execute saves ScoAsset rows after deploying them, in a second
		// transaction.
		assetList.add(new ScoAsset(sco)
		.set(ScoAsset.TYPE, type)
		.set(ScoAsset.ASSET_ID, assetId)
		.set(ScoAsset.VERSION, version));
	}

	protected static Asset createAsset(Context ctx, List assetList, Id sco, String assetType, long version)
	throws Exception
	{
		// The new asset is added to the list before its TYPE is set; the list holds the same
		// object, so the later set is still saved.
		Asset asset = DataManager.newAsset(ctx, sco, assetType, version);
		assetList.add(asset);
		asset.set(ScoAsset.TYPE, assetType);
		return asset;
	}

	private static void nameAsset(Context ctx, List list, ActionRequest req, Sco sco, ActionResponse resp)
	throws Exception
	{
		// Without asset-name nothing changes. With it, a new Acl child of the sco becomes a
		// content sco named "<asset-name> [<date>]" with URL "/p<id>/". It is saved and reported
		// in resp, and the passed Sco object's ID is then switched to that child.
		if (req.contains("asset-name")) {
			Acl acl = new Acl(ctx.getNextId());
			ctx.update(acl.set(Acl.PARENT_ID, sco));

			Sco si = (Sco)new Sco(req)
			.set(Sco.ID, acl)
			.set(Sco.NAME, req.getString("asset-name") + " [" + ctx.getDate() + "]")
			.set(Sco.TYPE, Sco.TYPE_CONTENT)
			.set(Sco.FOLDER_ID, sco)
			.set(Sco.ACCOUNT_ID, ctx.getAccount())
			.set(Sco.URL, "/p" + acl.getDatabaseId() + "/");
			ctx.update(si);

			sco.set(Sco.ID, acl);
			resp.add("sco", si);
		}
	}

	private void updateIcon(List assetList, Id sco, String icon)
	throws Exception
	{
		// The row carries only the sco id and icon; execute saves it with ctx.update because it is
		// neither an Asset nor a ScoAsset.
		assetList.add(new Sco(sco).set(Sco.ICON, icon));
	}

	/**
	 * Builds a manifest for a single file. For PPT files, hybrid conversion is used unless
	 * the server or the account has disabled it.
	 * @param dir: output directory
	 * @param file: file to be converted
	 * @param fileType: file type
	 * @param sco: id
	 * @param req
	 * @param ctx
	 * @return manifest file path relative to dir, or null
	 * @throws Exception
	 */
	private String createManifestFromFile(File dir, String file, String fileType, Id sco, ActionRequest req, Context ctx)
	throws Exception
	{
		// Returns null when builds are disabled, so the caller builds a plain single document.
		if (ConfigProperty.binPath.length() == 0) {
			// for testing, just determine resource type
			logger.info("createManifestFromFile " + file + " (" + fileType + "): builds are disabled");
			return null;
		} else {
			// The extractor's exit code 0 means it wrote breeze-manifest.xml into dir; any other
			// code falls through to null.
			if (fileType.equals("swf")) {
				String inputFile = (new File(dir, file)).getPath();
				String outputDir = dir.getPath();
				String cpExtractor = ConfigProperty.binPath + "CpSwf_BrMdExtractor";

				String[] cmd = { cpExtractor, inputFile, outputDir };
				printCall("check for Captivate:", cmd);
				int ret = ShellUtil.systemExecLog(cmd);
				logger.info("return code: " + ret);
				if (ret == 0) {
					return "breeze-manifest.xml";
				}
			} else if (fileType.equals("ppt") || fileType.equals("pptx")) {
				return convertPPT(dir, file, fileType, usePPTHybridConversionFlag(ctx, ctx.getAccount()), sco, ctx);
			} else if (fileType.equals("pdf")) {
				// A true pdf2swf flag sends the file to the conversion manager under the request's
				// source-sco-id; otherwise PDFtoConnect runs.
				if (req.contains("pdf2swf") && req.getBoolean("pdf2swf")) {
					return PDFtoSWF(dir, file, req.getId(Sco.SOURCE_ID), ctx);
				} else {
					return PDFtoConnect(dir, file, sco, ctx);
				}
			}
		}
		return(null);
	}

	// Returns true when the server enables hybrid PPT conversion on upload
	// and the account has not disabled it.
	public static boolean usePPTHybridConversionFlag(Context ctx, Id accountID){
		boolean usePPTHybridConversionFlag = false;
		// Server flag off gives false. With it on, the result is true unless the account field
		// reads true; a failed lookup counts as not disabled.
		if (ConfigProperty.useHybridConversionOnUpload) {
			Row accountLevelHybridConversionOnUpload = null;
			boolean accountLevelDisablePPTHybridConversionValue = false;
			try{
				accountLevelHybridConversionOnUpload = ACLDAL.getAclFieldValueById(ctx, accountID, FieldName.DISABLE_HYBRID_PPT_CONVERSION);
				accountLevelDisablePPTHybridConversionValue = accountLevelHybridConversionOnUpload.getBoolean("value");
			}catch(Exception e){
				logger.info("Account Level PPT  is not configured for this account.");
			}
			usePPTHybridConversionFlag = !accountLevelDisablePPTHybridConversionValue;
		}
		return usePPTHybridConversionFlag;
	}

	/**
	 * Returns a launch entry sized by probing the file, defaulting to 800x600. Images go through
	 * imgInfo and fail the build when unreadable. swf, flv, mp4 and f4v go through a binPath tool,
	 * and other types keep the defaults with a log line.
	 */
	private Element createAssetEntryFromFile(File dir, String file, String fileType)
			throws Exception {
		// get width & height of files
		String testFile = file;
		if (testFile.startsWith("server:")) {
			testFile = testFile.substring(7);
		}
		long width = 800, height = 600, size = 0;
		String cmd = null;

		if (fileType.equals("swf")) {
			cmd = "swfinfo";
		} else if (fileType.equals("flv")) {
			cmd = "flvinfo";
		} else if (fileType.equals("mp4")) {
			cmd = "MediaInfo";
		} else if (fileType.equals("f4v")) {
			cmd = "F4VFileParser";

		} else if (fileType.equals("image")) {
			cmd = "imginfo";
		} else {
			logger.info("no fileinfo for file-type '" + fileType + "'");
		}

		if (null != cmd) {
			// get the dimensions/size relative to the asset package directory.
			if (cmd.equals("imginfo")) {
				long[] info = imgInfo((new File(dir, testFile)));
				if (info == null) {
					logger.error("unsupported image type: '" + testFile + "'");
					throw new StatusException.Invalid.Format("file", 0);
				}

				width = info[0];
				height = info[1];
				size = info[2];
			} else if (ConfigProperty.binPath.length() == 0) {
				logger.info(
						"createAssetEntryFromFile " + testFile + " (" + fileType + "): builds are disabled");
			} else {
				String filePath = (new File(dir, testFile)).getPath();

				String[] cmdArgs = null;
				// The MediaInfo template asks for content.width and content.height values in the
				// same name=value form that the loop below parses.
				if (cmd.equals("MediaInfo")) {
					cmdArgs = new String[] { ConfigProperty.binPath + cmd,
							"--Inform=Video;content.width=%Width%\\ncontent.height=%Height%", filePath };
				} else {
					cmdArgs = new String[] { ConfigProperty.binPath + cmd, filePath };
				}

				String info = ShellUtil.shellBacktick(cmdArgs);
				if (info == null) {
					logger.error("no data from " + cmd + " " + testFile);
				} else {

					String[] infoArray;
					// Tool output is split on whitespace into name=value tokens, and values are
					// rounded. Example: "content.width=640.4 content.height=359.6" gives 640x360.
					// Unknown names are ignored, and missing ones keep the 800x600 defaults.
					infoArray = new String(info).split("\\s+");

					for (int i = 0; i < infoArray.length; i++) {
						String nv[] = infoArray[i].split("=");

						if (nv[0].equals("content.width"))
							width = Math.round(Double.parseDouble(nv[1]));
						else if (nv[0].equals("content.height"))
							height = Math.round(Double.parseDouble(nv[1]));
						else if (nv[0].equals("content.size"))
							size = Math.round(Double.parseDouble(nv[1]));
					}
				}
			}
		}
		return BreezePackage.createAssetEntry(file, width, height, null, null);
	}

	/**
	 * Like createAssetEntryFromFile but with no image path and no type switch: "mp4" runs
	 * MediaInfo and every other type runs F4VFileParser. The parameter string is stored on the
	 * entry.
	 */
	private Element createAssetEntryForMp4File(File dir, String file, String fileType, String parameter)
      throws Exception {
        // get width & height of files
        String testFile = file;
        if (testFile.startsWith("server:")) {
            testFile = testFile.substring(7);
        }
        long width = 800, height = 600, size = 0;
        String cmd[] = null;
        if (ConfigProperty.binPath.length() == 0) {
            logger.info(
                    "createAssetEntryForMp4File " + testFile + " (" + fileType + "): builds are disabled");
        } else {
            String filePath = (new File(dir, testFile)).getPath();
            if (("mp4").equals(fileType)) {
                cmd = new String[] { ConfigProperty.binPath + "MediaInfo",
                        "--Inform=Video;content.width=%Width%\\ncontent.height=%Height%", filePath };
            } else {
                cmd = new String[] { ConfigProperty.binPath + "F4VFileParser", filePath };
            }

            String info = ShellUtil.shellBacktick(cmd);
            if (info == null) {
                logger.error("no data from " + cmd + " " + testFile);
            } else {
                String infoArray[] = new String(info).split("\\s+");
                for (int i = 0; i < infoArray.length; i++) {
                    String nv[] = infoArray[i].split("=");
                    if (nv[0].equals("content.width"))
                        width = Math.round(Double.parseDouble(nv[1]));
                    else if (nv[0].equals("content.height"))
                        height = Math.round(Double.parseDouble(nv[1]));
                    else if (nv[0].equals("content.size"))
                        size = Math.round(Double.parseDouble(nv[1]));
                }
            }
        }
        return BreezePackage.createAssetEntry(file, width, height, null, null, parameter);
    }
	// MARK: utilities

	private long[] imgInfo(File f)
	throws Exception
	{
		// Returns {width, height, byte length}, or null when ImageInfo does not recognize the
		// format; the stream is closed before the result is checked.
		FileInputStream in = new FileInputStream(f);

		ImageInfo ii = new ImageInfo();
		ii.setInput(in);
		boolean success = ii.check();
		in.close();
		if (!success) {
			return null;
		}

		long[] info = new long[] { ii.getWidth(), ii.getHeight(), f.length() };
		return(info);
	}

	public static String convertPPT(File dir, String file, String fileType, boolean bUseHybridConversion, Id sco, Context ctx)
	throws Exception
	{
		// Output goes to dir/breezo and scratch files to dir/temp, which is why a successful run
		// returns a manifest path under breezo.
		File outDir = new File(dir, "breezo");
		File tmpDir = new File(dir, "temp");

		File inFile = new File(dir, file);

		String[] cmd;

		String szScoId = String.valueOf(sco.getDatabaseId());

		// The hybrid path first turns a .ppt into a .pptx, then runs the converter with the sco id
		// and the local console port. The other path runs the producerx converter with only
		// assets, output and temp arguments.
		if (bUseHybridConversion)
		{
			if(fileType.equals("ppt")){
				String[] cmd1 =  { FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\PptConverter.exe"), inFile.getPath() };
				printCall("convert PPT to PPTX '" + file + "'", cmd1);
				int ret = ShellUtil.systemExecLog(cmd1);
				logger.info("return code: " + ret);

				// The converter's output name is the input name plus "x": "deck.ppt" becomes
				// "deck.pptx". A missing result fails with the converter's exit code.
				file = file + "x";
				inFile = new File(dir, file);
				if (!inFile.exists() ) {
					throw new Exception ("Conversion failed with retcode " + ret);
				}
			}
			cmd = new String[] { FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\CommandLineConverter.exe"), "/ASSETS",	FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\Templates"), "/OUTPUT", outDir.getPath(), "/TEMP", tmpDir.getPath(), inFile.getPath(), "/PUBLISHFORMAT", "3", "/RUNPPT", "/USEASPOSE", "/SCOID", szScoId, "/SERVERNAME", "localhost:" + ConfigProperty.consolePort };

		}
		else
		{
			cmd = new String[] {  FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producerx\\CommandLineConverter.exe"), "/ASSETS",	FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\Templates"), "/OUTPUT", outDir.getPath(), "/TEMP", tmpDir.getPath(), inFile.getPath() };

		}

		printCall("convert PPT '" + file + "'", cmd);
		int ret = ShellUtil.systemExecLog(cmd);
		logger.info("return code: " + ret);

		if (ret == 0)
		{
			try {
				// A failure to record the converter version on the sco is logged and does not fail
				// the conversion.
				AclField aclField = new AclField(sco, FieldName.AF_PPT_CONVERSION_CPS_VERSION);
				aclField.set(AclField.VALUE, ConfigProperty.version != null ? ConfigProperty.version : "");
				ctx.update(aclField);
			} catch (Exception e) {
				logger.error("Error in updating CPS version acl field for PPT conversion for scoId: " + sco.getDatabaseId(), e);
			}
			return "breezo/breeze-manifest.xml";
		}
		else
		{

			// Only hybrid failures report progress, as the negated exit code, before the
			// exception.
			if (bUseHybridConversion)
				updateScoProgressStatustoFail(sco, ret);

			throw new Exception("Conversion failed with retcode " + ret);
		}
	}

	private static void updateScoProgressStatus(Id sco, int progress) throws Exception {
		// Opens its own Context for the progress dispatch and closes it in finally. execute calls
		// it with 100 after a successful build of a sco named .ppt or .pptx.
		Context ctx = new Context("ppt-update-sco-progress");
		try {
			ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
			req2.set(Sco.ID, sco);
			req2.set(ScoActivityProgress.PROGRESS, progress);
			ctx.dispatch("update-content-conversion-progress", req2, new ActionResponse());
		} finally {
			ctx.close();
		}
	}

	private static void updateScoProgressStatustoFail(Id sco, int progress) throws Exception {
		Context ctx = new Context("ppt-update-sco-progress");
		try {

			ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
			// Exit code 3 is reported as progress -3; zero and negative codes pass unchanged. A
			// dispatch error is rethrown as a plain Exception, while close errors are only logged.
			if (progress > 0)
				progress = 0 - progress;
			req2.set(Sco.ID, sco);
			req2.set(ScoActivityProgress.PROGRESS, progress);
			ctx.dispatch("update-content-conversion-progress", req2, new ActionResponse());

		} catch (Exception e) {
			logger.error("Error updating progress " + e.getMessage() + "for sco " + sco.getDatabaseId());
			throw new Exception ("Error updating progress");
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
					logger.error("Unexpected error while closing context " + e.getMessage());
				}
			}
		}
	}

	private String PDFtoSWF(File dir, String file, Id sourceScoId, Context ctx)
	throws Exception
	{
		String inFile = (new File(dir, file)).getPath();
		// Returns the manager's manifest path; the abort handler below documents that an aborted
		// conversion gives none.
		return Pdf2SwfConversionManager.convertPdf2Swf(ctx, inFile, sourceScoId);
	}

	private String PDFtoConnect(File dir, String file, Id sco, Context ctx)
	throws Exception
	{
		String inFile = (new File(dir, file)).getPath();

		String outFilename = "connect.pdf";
		// The upload stays untouched as the source file while the converter works on a copy named
		// connect.pdf, or breeze.pdf when the upload already has that name in any case.
		if (file.toLowerCase().equals(outFilename)) {
			outFilename = "breeze.pdf";
		}
		File outFileFull = new File(dir, outFilename);
		ShellUtil.copyFile(inFile, outFileFull);

		String[] cmd = { FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "PDF2Connect\\PDF2Connect.exe"),
				outFileFull.getPath() };
		printCall("PDFtoConnect '" + file + "'", cmd);
		int ret = ShellUtil.systemExec(cmd);
		logger.info("return code: " + ret);

		//ignore error in pdf to swf conversion when performing
		//HTML - client presentation.
		if (ConfigProperty.ignorePDFSwfConversion) {
			// With the ignore flag set, a negative exit code becomes 0, so the pdf still gets a
			// manifest.
			if (ret < 0) {
				logger.info("PDF Conversion Failed But ignoring to launch in html-client.");
			    ret = 0;
			}
		}
		// The stored value is 0 for any non-negative code and the magnitude otherwise: -2 stores
		// 2, and 4 stores 0.
		int dbVal = ret;
		if (dbVal >= 0)
			dbVal = 0;
		else
			dbVal = Math.abs(dbVal);

		// record the PDF2Connect result on the sco
		AclField aclSections = new AclField(sco, FieldName.AF_PDF_MODIFIED);
		aclSections.set(AclField.VALUE, dbVal);
		ctx.update(aclSections);

		if (ret >= 0) {
			Document manifestDoc = BreezePackage.createManifest(null);

			// The exit code feeds both document values: ret 4 writes "20.00" and "4". A negative
			// code skips the manifest and returns null, which leads parseInputFiles to build a
			// plain pdf document.
			BreezePackage.addDocument(manifestDoc, Sco.ICON_PDF, String.valueOf(5*ret) + ".00", String.valueOf(ret));

			List sEntries = new LinkedList();
			sEntries.add(BreezePackage.createAssetFile(file));
			BreezePackage.addAsset(manifestDoc, "document-source", sEntries);

			List vEntries = new LinkedList();
			vEntries.add(BreezePackage.createAssetFile(outFilename));
			vEntries.add(createAssetEntryFromFile(dir, outFilename, "pdf"));
			BreezePackage.addAsset(manifestDoc, "document-view", vEntries);

			// Writes dir/breeze-manifest.xml, replacing any manifest already there.
			File outFile = new File(dir, "breeze-manifest.xml");
			FileOutputStream outStream = new FileOutputStream(outFile);
			(new XMLOutputter()).output(manifestDoc, outStream);
			if (outStream != null) {
				outStream.flush();
				outStream.close();
			}

			return "breeze-manifest.xml";
		}
		return(null);
	}

	private boolean execFlv2XML(String inputPath, String[] files)
	throws Exception
	{
		List flvFiles = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			// Matches names ending in "flv" in any case, without needing a dot. All matches go to
			// one flv2xml call as full paths built by string concatenation, so inputPath must end
			// with a separator.
			if (files[i].toLowerCase().endsWith("flv")) {
				flvFiles.add(files[i]);
			}
		}

		String[] cmd = new String[flvFiles.size() + 1];
		cmd[0] = ConfigProperty.binPath + "flv2xml";
		int i = 1;
		Iterator iter = flvFiles.iterator();
		while (iter.hasNext())
		{
			cmd[i] = inputPath + (String)iter.next();
			i++;
		}

		printCall("flv2xml:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		// A non-zero exit means no index; doArchiveIndex returns false and the archive builds
		// without metadata.
		if (errorCode != 0) {
			logger.info("flv2xml Unsuccessful.");
			return false;
		}

		// Check each generated .xml file against the max size limit
		for (int j = 0; j < files.length; j++) {
			if (files[j].toLowerCase().endsWith("flv")) {
				// Each flv's XML sibling swaps the last four characters for ".xml":
				// "cameraVoip_1.flv" gives "cameraVoip_1.xml". A missing XML is allowed, but one
				// at or above maxArchiveXMLSize blocks indexing.
				File file = new File(inputPath + files[j].substring(0, files[j].length() - 4) + ".xml");

				// If files is existing and larger than set limit, don't index the archive.
				if (file.exists() && file.length() >= ConfigProperty.maxArchiveXMLSize) {
					logger.info("flv2xml File " + file.getPath() + " is too big (" + file.length()/1024 + " KB) to index.");
					return false;
				}
			}
		}
		return true;
	}


	private boolean resizeImage(String src, String dest, String width, String height, String align,
			String border, String color, String quality)
	throws Exception
	{
		// With builds disabled, and also when the source is missing, the method reports success
		// without writing anything.
		if (ConfigProperty.binPath.length() == 0) {
			// for testing, just determine resource type
			logger.info("resizeImage " + src + "/" + dest + ": builds are disabled");
			return true;
		}

		// Empty or null options fall back to centered gravity, border 0, the given color and
		// quality 75.
		if (align == null || align.length() == 0) {
			align = "center";
		}
		if (border == null || border.length() == 0) {
			border = Integer.toString(0);
		}
		if (color == null || color.length() == 0) {
			color = "#000000ff";
		}
		if (quality == null || quality.length() == 0) {
			quality = "75";
		}

		File srcFile = new File(src);
		if (!srcFile.exists()) {
			logger.info("resizeImage: source file doesn't exist '" + src + "'");

			// a missing source file is not an error
			return true;
		}
		File destFile = new File(dest);
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		// montage pads the image into a width x height frame using the border and background color
		// given.
		String[] cmd = {
				ConfigProperty.binPath + "montage",
				"-geometry", width + "x" + height,
				"-gravity", align,
				"-borderwidth", border,
				"-bordercolor", color,
				"-background", color,
				"-quality", quality,
				src, dest
		};
		printCall("resizeImage:", cmd);
		// The environment variable points the tool at binPath for its coder modules.
		String[] env = new String[] { "MAGICK_CODER_MODULE_PATH=" + ConfigProperty.binPath,  };
		int errorCode = ShellUtil.systemExec(cmd, env);
		if (errorCode != 0) {
			logger.info("resizeImage: unsupported image format (montage)");
			return false;
		}
		return true;
	}

	public static boolean convertImage(String src, String dest, String quality)
	throws Exception
	{
		if (ConfigProperty.binPath.length() == 0) {
			// for testing, just determine resource type
			logger.info("convertImage " + src + "/" + dest + ": builds are disabled");
			return true;
		}

		if (quality == null || quality.length() == 0) {
			quality = "75";
		}

		File srcFile = new File(src);
		if (!srcFile.exists()) {
			logger.info("convertImage: source file doesn't exist '" + src + "'");
			return true;
		}
		File destFile = new File(dest);
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		// Re-encodes at the given quality and strips metadata; no size change.
		String[] cmd = {
				ConfigProperty.binPath + "convert",
				"-quality", quality,
				src, "-strip" ,dest
		};
		printCall("convertImage:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		if (errorCode != 0) {
			logger.info("convertImage: unsupported image format (montage)");
			return false;
		}

		return true;
	}


	public boolean convertAndResizeImage( String src, String dest, String quality, String width, String height, String background, boolean bEnlarge)
	throws Exception
	{
		if (ConfigProperty.binPath.length() == 0) {
			// for testing, just determine resource type
			logger.info("convertImage " + src + "/" + dest + ": builds are disabled");
			return true;
		}

		if (quality == null || quality.length() == 0) {
			quality = "75";
		}
		// A missing background becomes "none"; a missing quality becomes 75, which is what the
		// login side images get by passing null.
		if (background == null || background.length() == 0) {
			background = "none";
		}

		File srcFile = new File(src);
		if (!srcFile.exists()) {
			logger.info("convertImage: source file doesn't exist '" + src + "'");
			return true;
		}

		File destFile = new File(dest);
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		// Without bEnlarge the geometry ends in ">", so images are only shrunk: 360 and 50 give
		// "360x50>". A 200x40 logo is kept at that size, and a 720x100 one is scaled to fit
		// 360x50.
		String[] cmd = {
				ConfigProperty.binPath + "convert",
				"-quality", quality,
				"-background",background,
				src, "-strip" ,"-resize",width + "x" +  height + ( bEnlarge ? "" : ">"),dest
		};
		printCall("convertImage:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		if (errorCode != 0) {
			logger.info("convertImage: unsupported image format (montage)");
			return false;
		}

		return true;
	}


	/**
	 * Pairs a processed stream file with the analyser's exit code; process-recording turns each
	 * pair into a response row through GetMsgForErrorCode.
	 */
	private static class FileNameExitCode
	{
		public String fileName;
		public int exitCode;
		public FileNameExitCode(String p_fileName, int p_exitCode)
		{
			fileName = p_fileName;
			exitCode = p_exitCode;
		}
	}

	private static List<FileNameExitCode> processArchiveForTimeJump(Context ctx,  Row scoInfo) throws Exception
	{
		// Without a fallback path, a failed output-asset lookup is rethrown to the caller.
		return processArchiveForTimeJump(ctx, scoInfo, null);
	}
	private static List<FileNameExitCode> processArchiveForTimeJump(Context ctx,  Row scoInfo, String path) throws Exception
	{
		List<FileNameExitCode> result = new ArrayList<FileNameExitCode>();

		Id recordingScoId = scoInfo.getId(Sco.ID);

		 String contentBasePath = FilenameUtils.separatorsToSystem(ConfigProperty.contentPath);
		 String relPath = "";
		 // The content folder comes from the sco's output asset. During a build, when that lookup
		 // fails, it is cut from path, which must begin with contentPath.
		 try {
			 Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
			 relPath = FilenameUtils.separatorsToSystem(assetInfo.getString("physical-path"));
		 } catch (Exception e) {
			 if (path == null)
				 throw e;
			 relPath = FilenameUtils.separatorsToSystem(path.substring(contentBasePath.length()));
		 }

		Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
		String fullInputPath = contentBasePath + relPath;
		// Backups go to <contentRecBackupsPath>/<account id>/<sco id>, the same folder
		// revertTimeJumpProcessing reads.
		String recordingBackupPath = ConfigProperty.contentRecBackupsPath + File.separator + accountId.getDatabaseId() + File.separator + recordingScoId.getDatabaseId();
		// StringUtils.difference returns the backup path from its first character that differs
		// from the content base: "/data/content/" against "/data/content/rec/7/42" gives
		// "rec/7/42".
		String recordingBackupRelPath = StringUtils.difference(contentBasePath, recordingBackupPath);

		(new File(recordingBackupPath)).mkdirs();

		File cwd = new File(fullInputPath);
		String[] files = cwd.list();


	    boolean bRepaired = false;
	    // The listing is taken before repairs start, so files written into the folder later are
	    // not visited.
	    for (int i = 0; i < files.length; i++)
	    {
	    	String curFileName = files[i].toLowerCase();
	    	String curFileExtension = FilenameUtils.getExtension(curFileName).toLowerCase();

	    	// Only .flv and .mp4 streams whose lower-cased name starts with cameravoip,
	    	// screenshare or -10 are analysed; other files are skipped and not reported.
	    	if (curFileExtension.equals("flv") || curFileExtension.equals("mp4"))
	    	{
	    		// only streams starting with cameravoip, screenshare or -10 are processed
		    	boolean bProcessFile = (curFileName.indexOf("cameravoip") == 0) || (curFileName.indexOf("screenshare") == 0) || (curFileName.indexOf("-10") == 0);

		    	// Each file shares one temp name per extension in the same folder; it is deleted
		    	// after each file so a leftover never counts as the next file's output.
		    	String tempOutPath = fullInputPath + "tempOut." + curFileExtension;

		    	if (bProcessFile)
		    	{
		    		String srcFilePath = fullInputPath + files[i];
		    		// Joining with a backslash and then normalizing gives a platform separator.
		    		String backupFilePath =  FilenameUtils.separatorsToSystem(recordingBackupPath +"\\" +  files[i]);

		    		Vector<String> command = new Vector<String>();

		    		command.add(ConfigProperty.binPath + "RecordingAnalyser.exe");
		    		// The quotes are passed as part of the path arguments.
		    		command.add("\"" + srcFilePath + "\"");
		    		command.add("-o");
		    		command.add("\"" + tempOutPath+"\"");

		    		int errorCode = ShellUtil.systemExecLog(command.toArray(new String[command.size()])) ;
		    		StringBuilder cmdOut = new StringBuilder();
		    		for (int j = 0; j < command.size(); j++)
		    			cmdOut.append(command.get(j) + " ");

		    		cmdOut.append(" :: exitCode:");
		    		cmdOut.append(errorCode);

		        	logger.info(cmdOut.toString());

		    		File tempOutFile = new File(tempOutPath);
		    		// A repair counts only when the analyser exits 0 and wrote output. The
		    		// original is then moved into the backup folder first and the output moved
		    		// over it; each move falls back to a copy if it fails.
		    		if (errorCode == 0 && tempOutFile.exists()){
		        		File inputFile = new File(srcFilePath);
		        		File backupFile = new File(backupFilePath);

				// Back up the file
		        		String inputFilePath = inputFile.getPath();
		        		try {
		        			Files.move(Paths.get(inputFilePath), Paths.get(backupFilePath), StandardCopyOption.REPLACE_EXISTING);
		        		}
		        		catch (IOException e1) {
		        			logger.info(String.format("Backup of %s to %s has failed! Using fileCopy method to backup.", inputFilePath, backupFilePath));
		        			ShellUtil.fileCopy(inputFile, backupFile);
		        		}

				// Use the file
		        		File newInputFile = new File(srcFilePath);
		        		String tempOutFilePath = tempOutFile.getPath();
		        		String newInputFilePath = newInputFile.getPath();
		        		try {
		        			Files.move(Paths.get(tempOutFilePath), Paths.get(newInputFilePath), StandardCopyOption.REPLACE_EXISTING);
		        		}
		        		catch (IOException e1) {
		        			logger.info(String.format("Replacing of %s with %s failed! Using fileCopy method to replace", tempOutFilePath, newInputFilePath));
		        			ShellUtil.fileCopy(tempOutFile, newInputFile);
		        		}

		        		bRepaired = true;
		    		}

		    		(new File(tempOutPath)).delete();
		    		// Every candidate file is reported with its exit code, including failures, so
		    		// callers get a row per analysed file.
		    		result.add(new FileNameExitCode(files[i],errorCode));
		    	}
	    	}
	    }

		// When something was repaired the backup folder is saved through the backup manager, and
		// the local copy is removed only if that save returns true. With no repair the empty
		// backup is discarded.
		if (bRepaired)
		{
			if(BackupManagerFactory.getBackupManager().saveFolder(ctx, recordingBackupRelPath, false, false, true))
				ShellUtil.delete(new File(recordingBackupPath));
		}
		else
		{
			ShellUtil.delete( new File(recordingBackupPath));
		}

		return result;
	}

	private static boolean revertTimeJumpProcessing(Context ctx, Row scoInfo) throws Exception {
		boolean bRetVal = true;
		Id recordingScoId = scoInfo.getId(Sco.ID);

		Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
		String relPath = FilenameUtils.separatorsToSystem(assetInfo.getString("physical-path"));
		String contentBasePath = FilenameUtils.separatorsToSystem(ConfigProperty.contentPath);

		Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
		String fullInputPath = contentBasePath + relPath;
		String recordingBackupPath = ConfigProperty.contentRecBackupsPath + File.separator + accountId.getDatabaseId() + File.separator + recordingScoId.getDatabaseId();

		String recordingBackupRelPath = StringUtils.difference(contentBasePath, recordingBackupPath);
		// retrieveFolder may bring a stored backup back to the local folder; its result decides
		// whether a failed revert deletes that local copy.
		Boolean bFromBackup = BackupManagerFactory.getBackupManager().retrieveFolder(ctx, recordingBackupRelPath , assetInfo);

		File recordingBackupFolder = new File(recordingBackupPath);
		// No backup folder means nothing to revert, so the method returns false.
		if (!recordingBackupFolder.exists()) {
			bRetVal = false;
		} else {
			// replace each processed file with its backup
			String[] backupFiles = recordingBackupFolder.list();
			// Each backup file replaces the same-named output file by delete then copy. The first
			// failed copy stops the loop, leaving files already restored in place.
			for (String curBackFileName : backupFiles) {
				(new File(fullInputPath, curBackFileName)).delete();
				try {
					ShellUtil.fileCopy(new File(recordingBackupFolder, curBackFileName), new File(fullInputPath, curBackFileName));
				} catch (Exception e) {
					bRetVal = false;
					break;
				}
			}

			// A full revert deletes both the local backup and the stored one; a failed revert
			// keeps the stored backup and removes the local folder only when it was retrieved for
			// this call.
			if (bRetVal) {
				ShellUtil.delete(new File(recordingBackupPath));
				BackupManagerFactory.getBackupManager().deleteBackup(ctx, recordingBackupFolder, false);
			} else if (bFromBackup) {
				ShellUtil.delete(new File(recordingBackupPath));
			}
		}
		return bRetVal;
	}

	private boolean doArchiveIndex(Context ctx, String inputPath, String metadataFile,
			String[] files)
			throws Exception {
		// Indexing runs only after flv2xml produced small enough XML files.
		if (!execFlv2XML(inputPath, files)) {
			logger.error("BuildInput Archive " + inputPath + " is built without indexing because of errors described above.");
			return false;
		}

		// The XSLT turns indexstream.xml into a temporary sco_metadata.xml, with base-path set to
		// the archive folder.
		String xslUrl = getResource("index/archive2index.xsl");

		String tmpMetaFile = inputPath + "sco_metadata.xml";
		String[] xsltArgs = {
				inputPath + "indexstream.xml",
				xslUrl,
				tmpMetaFile,
				"base-path=file:/" + inputPath
		};

		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);

		// A SAX pass copies the temporary metadata to metadataFile through SwapIdHandler, which
		// rewrites link document ids; both streams close when the block ends.
		try (FileOutputStream ostream = new FileOutputStream(metadataFile);
				BufferedReader metaReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpMetaFile),
						"utf-8"))) {
			XMLOutputHandler oh = new XMLOutputHandler(ostream);
			Parser p = SAXParserFactory.getSAXParser();
			p.setDocumentHandler(new SwapIdHandler(ctx, oh));
			p.parse(new InputSource(metaReader));
		}
		return true;
	}

	private void optionallyPutConnectVersion(String metadataFile, int version)
	throws Exception
	{
		Document metaDataDoc = SAXParserFactory.getSAXBuilder().build(new File(metadataFile));
		Element metaDataRoot = metaDataDoc.getRootElement();
		// An existing connect-version element is left as is; otherwise one is appended and the
		// whole file is rewritten pretty-printed.
		Element connectVersion = metaDataRoot.getChild("connect-version");
		if(connectVersion != null)
			return;
		connectVersion = new Element("connect-version");
		connectVersion.setText(Integer.toString(version));
		metaDataRoot.addContent(connectVersion);
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		// The output stream is opened on the file that was just parsed, replacing its contents.
		BufferedOutputStream out =  new BufferedOutputStream(new FileOutputStream(metadataFile));
		try{
		outputter.output(metaDataDoc, out);
		}
		finally{
		if(out!=null)out.close();
		}
	}

	/*
	 * The logic is get the version from metadata file first, if it's not there,
	 * we get it from the indexstream.xml
	 */
	private int getConnectVersion(String archivePath)
	throws Exception
	{
		// Reads the version from document-metadata.xml first; parse errors there are logged at
		// debug level and lead to indexstream.xml. Errors reading indexstream.xml propagate, and
		// the caller turns them into -1.
		int connectVersion = -1;
		Element connectVersionNode = null;
		try
		{
			String metadataFile = archivePath + File.separator + "document-metadata.xml";
			Document metaDataDoc = SAXParserFactory.getSAXBuilder().build(new File(metadataFile));
			Element metaDataRoot = metaDataDoc.getRootElement();
			connectVersionNode = metaDataRoot.getChild("connect-version");
		}
		catch (Exception e)
		{
			logger.debug("Couldn't parse metadata file!! due to: " + e.getMessage());
		}
		// A metadata value must be an integer string, or parseInt throws to the caller.
		if(connectVersionNode != null)
		{
			connectVersion = Integer.parseInt(connectVersionNode.getValue());
		}else
		{
			// try indexstream.xml
			String indexStreamPath = archivePath + File.separator + "indexstream.xml";
			Document indexStreamDoc = SAXParserFactory.getSAXBuilder().build(new File(indexStreamPath));
			// now use xpath to extract connect-version
			String xPathExpVersion = "/root/Message/Number[preceding-sibling::*[position()=1][self::String][text()='__start__'][preceding-sibling::*[position()=1][self::Method][text()='playEvent']]][number(text())>=8.1]";
			// Selects a Number message right after a "__start__" String that itself follows a
			// "playEvent" Method, and only when the number is at least 8.1. Its value is
			// truncated: "9.2" gives 9.
			Element versionNode = (Element)XPath.selectSingleNode(indexStreamDoc, xPathExpVersion);
			if(versionNode != null)
			{
				connectVersion = (int)(Float.parseFloat(versionNode.getText()));
			}else
			{
				// Without that message, a StreamManagerId_Mainstream object still implies 8;
				// otherwise the method returns -1.
				String xPathExpStrMgr = "/root/Message/Object/name[text()='StreamManagerId_Mainstream']";
				Element streamMgrNode = (Element)XPath.selectSingleNode(indexStreamDoc, xPathExpStrMgr);
				if(streamMgrNode != null) {
					connectVersion = 8;
				}
			}
		}
		return connectVersion;
	}

	/**
	 * SAX1 filter that copies events to an XML output handler. On each link element it replaces
	 * document-id with the id of that sco's meta asset; a failed lookup keeps the original value.
	 * Ignorable whitespace and processing instructions are not overridden, so HandlerBase drops
	 * them.
	 */
	private static class SwapIdHandler extends HandlerBase {
		private static final String ELE_LINK = "link";
		private static final String ATTR_DOC_ID = "document-id";
		private Context m_ctx;
		private XMLOutputHandler m_oh;

		public SwapIdHandler(Context ctx, XMLOutputHandler oh) {
			m_ctx = ctx;
			m_oh = oh;
		}

		@Override
		public void startDocument()
				throws SAXException {
			m_oh.startDocument();
		}

		@Override
		public void endDocument()
				throws SAXException {
			m_oh.endDocument();
		}

		@Override
		public void startElement(String name, AttributeList attrs)
				throws SAXException {
			// Works on a copy of the attributes so the original list stays readable for the type
			// lookup below.
			AttributeListImpl newAttrs = new AttributeListImpl(attrs);
			if (ELE_LINK.equals(name)) {
				String docId = attrs.getValue(ATTR_DOC_ID);
				if (null != docId) {
					try {
						Sco sco = new Sco();
						sco.set(Sco.ID, docId);
						Asset asset = DataManager.getAsset(m_ctx, sco, ScoAsset.TYPE_META);
						newAttrs.removeAttribute(ATTR_DOC_ID);
						// Removing and re-adding moves document-id to the end of the attribute
						// list, keeping its declared type.
						newAttrs.addAttribute(ATTR_DOC_ID, attrs.getType(ATTR_DOC_ID), asset.getString(Asset.ID));
					} catch (Exception e) {
						// ignore failed rewrites
					}
				}
			}
			m_oh.startElement(name, newAttrs);
		}

		@Override
		public void characters(char[] str, int offset, int len)
				throws SAXException {
			m_oh.characters(str, offset, len);
		}

		@Override
		public void endElement(String name)
				throws SAXException {
			m_oh.endElement(name);
		}
	}

	private boolean doArchiveTelephonyDownload(String telephonyHost, Context ctx, Id scoId, String inputPath)
	throws Exception
	{
		// An XSLT pass over indexstream.xml lists the recording's telephony files in
		// telephony-files.xml, which is then parsed.
		String xslUrl = getResource("webapp/telephony.xsl");

		String outputFile = inputPath + "telephony-files.xml";
		String[] xsltArgs = {
				inputPath + "indexstream.xml",
				xslUrl,
				outputFile
		};

		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
		Document doc;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(outputFile), "UTF-8")) {
			doc = SAXParserFactory.getSAXBuilder().build(reader);
		}
		Element root = doc.getRootElement();

		String adaptorId = null;
		//Download audio file
		List files = root.getChildren("file");
		// Arrays are sized to the file list and stay aligned by index, so a URL and its header
		// share a position.
		String[] downloadURLs = new String[files.size()];
		String[] headers = new String[files.size()];
		int i = 0;
		boolean missingFiles = false;
		Iterator iter = files.iterator();
		while (iter.hasNext())
		{
			Element file = (Element)iter.next();
			adaptorId = file.getChildText("adaptor-id");
			// A file without an adaptor id falls back to the sco's telephony adaptor row; the
			// value from the last file is the one passed on.
			if (adaptorId == null || "".equals(adaptorId)) {
				// Adaptor Id not found, get it from database as the last resort
				logger.info("Adaptor Id was not found. Trying to get from database");
				Row r = TelephonyDAL.getTelephonyAdaptor(ctx, scoId);
				adaptorId = r.getString(TeleProvider.ADAPTOR_ID);
			}
			logger.info("Adaptor Id: " + adaptorId);
			downloadURLs[i] = file.getChildText( "download-url");
			headers[i] = file.getChildText("download-header");
			// The local target is the URL text after its last "/": "a/b/part1.mp3" is expected as
			// part1.mp3 in inputPath.
			File targetFile = new File(inputPath + downloadURLs[i].substring(downloadURLs[i].lastIndexOf('/') + 1));
			missingFiles = missingFiles || !targetFile.exists();
			i++;
		}

		// Any missing file queues all URLs as a pending download and returns true, unless the sco
		// is flagged for indefinite download, which aborts instead. An empty file list returns
		// false.
		if (missingFiles && files.size() > 0) {
			if (!TelephonyDAL.checkIndefiniteAudioDownload(ctx, scoId)) {
				TelephonyManager.addPendingAudioDownload(telephonyHost, ctx, scoId, downloadURLs, headers, adaptorId);
				return true;
			} else {
				throw new StatusException.AudioDownloadAborted();
			}
		}
		return false;
	}

	private void copyFileIfExistorGetFromWebapp(final File inputDir,final File previousVersionOutputDir,String outputPath,final String fileName) throws Exception{
		// Matches by prefix, so "speaker_image" picks up "speaker_image.png" or any other
		// extension.
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(fileName);
			}
		};

		boolean fileCopied = false;
		if(inputDir != null && inputDir.exists()) {
			File[] list = inputDir.listFiles(filter);
			// More than one match in the upload fails with TooMuchData; exactly one is copied into
			// outputPath.
			if (list.length > 1) {
				throw new StatusException.TooMuchData();
			} else if (list.length > 0) {
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
				fileCopied = true;
			}
		} else {
			logger.info("copyFileIfExistorGetFromWebapp: inputDir  doesn't exist '" + inputDir + "'");
		}

		// Without an uploaded match, the first match from the previous output folder is copied;
		// File.listFiles gives no fixed order.
		if(!fileCopied && previousVersionOutputDir != null && previousVersionOutputDir.exists()) {
			File[] list = previousVersionOutputDir.listFiles(filter);
			if(list.length > 0)
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
		}
	}
	private void doEventHTML(Context ctx, Asset inputAsset, List assetList, Row outputAsset, Id sco, String outputPath) throws Exception {
		// Create the output directory if needed
		File outputDir = new File(outputPath);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		String inputPath = ConfigProperty.contentPath + inputAsset.getString(Asset.PHYSICAL_PATH);
		File inputDir = new File(inputPath);

		File previousVersionOutputDir = null;
		Asset prevOutputAsset = null;
		ScoAsset scoAsset = null;
		// The previous output is the one at the sco's highest output version; if none exists, the
		// uploads alone are copied.
		try {
			scoAsset = new ScoAsset(sco);
			scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
			scoAsset.set(ScoAsset.VERSION, ScoManager.getMaxVersion(ctx, sco, ScoAsset.TYPE_OUTPUT));
			Row outputAssetInfo = ctx.fetch(scoAsset);
			prevOutputAsset = new Asset(ctx.fetch(new Asset(outputAssetInfo.getId(Asset.ID))));
		} catch (StatusException.NoData e) {
			logger.info(" no output asset for sco with id " + sco.getDatabaseId() + " with version " + scoAsset.getLong(ScoAsset.VERSION));
		}

		// The previous output asset is installed before its folder is read, so its files are
		// present locally.
		if (prevOutputAsset != null) {
			try {
				ActionRequest installReq = new ActionRequest(prevOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				String previousVersionOutputPath = ConfigProperty.contentPath + prevOutputAsset.getString(Asset.PHYSICAL_PATH);
				previousVersionOutputDir = new File(previousVersionOutputPath);
			} catch(StatusException.NoData e) {
				logger.info("doEventHTML Exception thrown  ", e);
			}

		}

		// These four image prefixes are the only files carried into an event's output.
		copyFileIfExistorGetFromWebapp(inputDir,previousVersionOutputDir,outputPath,"event_listing");
		copyFileIfExistorGetFromWebapp(inputDir,previousVersionOutputDir,outputPath,"event_banner_small");
		copyFileIfExistorGetFromWebapp(inputDir,previousVersionOutputDir,outputPath,"event_banner_large");
		copyFileIfExistorGetFromWebapp(inputDir,previousVersionOutputDir,outputPath,"speaker_image");
	}


	private void doEventCustomization(Context ctx, Asset inputAsset, List assetList, Id scoId, long version) throws Exception {
		Sco sco = new Sco(scoId);
		ScoAsset scoAsset = new ScoAsset(scoId);
		scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
		scoAsset.set(ScoAsset.VERSION, version);
		Asset outputAssetObj = null;
		// An output asset already linked at this version is reused. Otherwise a new one is created
		// at asset version 0 and linked at the build version, and both rows join the update list.
		try {
			Id outputAsset = ctx.fetch(scoAsset).getId(ScoAsset.ASSET_ID);
			outputAssetObj =  new Asset(ctx.fetch(new Asset(outputAsset)));
		} catch(StatusException.NoData e) {
			outputAssetObj = createAsset(ctx, assetList, scoId, ScoAsset.TYPE_OUTPUT, 0);
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, outputAssetObj, version);
		}
		doEventHTML(ctx, inputAsset, assetList, outputAssetObj, scoId, ConfigProperty.contentPath + outputAssetObj.getString(Asset.PHYSICAL_PATH));
	}

	private void doImportUserTask(Context ctx, ActionRequest req, List assetList, Sco sco, Asset input, long version, ActionResponse resp)
			throws Exception {
		// Only "{ds-sync}" does work; other braced names return with nothing added.
		if (sco.getString(Sco.NAME).equals("{ds-sync}")) {
			boolean isPreview = false;
			if (req.contains("preview") && req.getBoolean("preview")) {
				isPreview = true;
			}
			Asset asset = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
			File logDir = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));
			logDir.mkdirs();
			SyncService syncService = SyncService.getSyncService(ctx);
			// Job progress is bumped before the sync and again after the log entry is added.
			Scheduler.updateJobProgress();
			SyncResult result = null;
			try{
            result = syncService.sync(ctx, logDir, isPreview);
			} catch (SyncException ex) {
			    // A sync error whose message contains "UserBranchError" becomes IllegalOperation,
			    // which execute handles with undeploy and purge; other sync errors propagate
			    // unchanged.
			    if (ex.getMessage().indexOf("UserBranchError") > -1) {
                    throw new StatusException.Invalid.IllegalOperation("SyncSettings", 0);
                } else {
                    throw ex;
                }
			}
			// The link version is recomputed as the highest sco version plus one, replacing the
			// version passed in.
			version = ScoManager.getMaxVersion(ctx, sco) + 1;
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, asset, version);
			HashMap entries = new HashMap();
			// Entries use the log file names after the last "/" of the paths the sync result
			// reports; the warning log is added only when warnings exist.
			Row outputRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getLogPath().substring(result.getLogPath().lastIndexOf("/") + 1), 0, 0, null, null, null);
			entries.put(outputRow.getString("filename"),outputRow);

			Scheduler.updateJobProgress();

			if (result.hasWarnings()) {
				Row warningRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getWarningLogPath().substring(
						result.getWarningLogPath().lastIndexOf("/") + 1), 0, 0, null, null, null);
				entries.put(warningRow.getString("filename"),warningRow);
			}
		}
	}

	public String getFileType(String file) throws IOException 
	{
	    // Needs at least 8 readable bytes, so even a short SVG reports "Unknown". JPG is tested
	    // before PNG, and only then is the file reread for an SVG tag.
	    FileInputStream fis = new FileInputStream(file);  
	    byte[] bytes = new byte[8];
	    int bytesRead = fis.read(bytes);
	    fis.close();

	    // JPG magic number: FF D8 FF
	    // PNG magic number: 89 50 4E 47 0D 0A 1A 0A
	    // SVG is a plain text file, so we look for an <svg tag
	    if (bytesRead < 8) { return "Unknown";}
	    if (isJpg(bytes)) 
	    { 
	        return "JPG"; 
	    } 
	    else if (isPng(bytes)) 
	    { 
	        return "PNG"; 
	    } 
	    else if (isSvgFile(file)) 
	    { 
	        return "SVG"; 
	    } 
	    else 
	    { 
	        return "Unknown"; 
	    }
	}

	private boolean isJpg(byte[] bytes) 
	{
	    // Masking with 0xFF turns Java's signed bytes into 0 to 255, so the comparisons with hex
	    // literals above 0x7F can match.
	    return (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF;
	}

	private boolean isPng(byte[] bytes) 
	{
	    // Compares all eight leading bytes against the PNG signature noted in getFileType.
	    return (bytes[0] & 0xFF) == 0x89 && (bytes[1] & 0xFF) == 0x50 && (bytes[2] & 0xFF) == 0x4E && (bytes[3] & 0xFF) == 0x47 &&
	            (bytes[4] & 0xFF) == 0x0D && (bytes[5] & 0xFF) == 0x0A && (bytes[6] & 0xFF) == 0x1A && (bytes[7] & 0xFF) == 0x0A;
	}

	// Detects SVG by looking for an <svg tag in the first 512 bytes
	private boolean isSvgFile(String fileName) 
	{
		// Reads at most 512 bytes, decodes them with the platform charset and looks for "<svg", so
		// a tag that starts past byte 512 is missed. A read error is logged and counts as not SVG.
		int bufLen = 512;
		try (FileInputStream fis = new FileInputStream(fileName)) 
		{
			byte[] buffer = new byte[bufLen];
			final int bytesRead = fis.read(buffer, 0, bufLen);
			if (bytesRead != -1) 
			{
				String data = new String(buffer, 0, bytesRead);
				if (data != null && data.contains("<svg")) 
				{
					logger.info("isSvgFile: found svg file: " + fileName);
					return true;
				}
			}
		}
		catch (IOException e) 
		{
			logger.warn("isSvgFile: Error reading content: " + fileName);
		}
		return false;
	}

	private void doWebAppCustomization(Context ctx, List assetList, Sco sco, Asset input, long version)
	throws Exception
	{
		// A new output asset is created on every build, so logos not uploaded this time must be
		// copied from the current output.
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);

		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		//convert banner
		File inputFile = new File(inputPath + "banner.img");
		// An SVG upload is copied as is; other formats are converted to the .svg name. A PNG is
		// always produced, shrunk to fit 360x50 at quality 100.
		if (inputFile.exists()) 
		{
			if (isSvgFile(inputPath + "banner.img")) 
			{
				File outputFile = new File(outputPath + "images/logos/banner_logo.svg");
				if (!outputFile.getParentFile().exists()) 
				{
					outputFile.getParentFile().mkdirs();
				}
				ShellUtil.copyFile(inputFile, outputFile);
			} 
			else 
			{
				convertAndResizeImage(inputPath + "banner.img", outputPath + "images/logos/banner_logo.svg", "100", "360", "50", null,
						false);
			}

			// Create a .png version of the .img
			convertAndResizeImage(inputPath + "banner.img", outputPath + "images/logos/banner_logo.png", "100", "360", "50", null, false);
		} 
		else 
		{
			// If sco has been customized before, copy custom branding from PrevOutputAsset
			try {
				// The current output asset is installed before its logos are read; a sco without
				// one skips the copy through NoData.
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				// Previous logos are carried over only when the build version is newer than the
				// version stored on the sco.
				if(version > sco.getLong(Sco.VERSION)) {
					File outputDir = new File(outputPath + "images/logos/");
					outputDir.mkdirs();

					if(new File(prevOutputPath + "images/logos/banner_logo.png").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo.png"), new File(outputPath + "images/logos/banner_logo.png"));
					if(new File(prevOutputPath + "images/logos/banner_logo.svg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo.svg"), new File(outputPath + "images/logos/banner_logo.svg"));
				}
			} catch(StatusException.NoData e) {
				// no previous output asset to copy from
			}
		}

		//convert banner2
		File inputFile2 = new File(inputPath + "banner2.img");
		// The second banner repeats the same rule under banner_logo2 names.
		if (inputFile2.exists())
		{
			if (isSvgFile(inputPath + "banner2.img")) 
			{
				File outputFile = new File(outputPath + "images/logos/banner_logo2.svg");
				if (!outputFile.getParentFile().exists()) 
				{
					outputFile.getParentFile().mkdirs();
				}
				ShellUtil.copyFile(inputFile2, outputFile);
			} 
			else 
			{
				convertAndResizeImage(inputPath + "banner2.img", outputPath + "images/logos/banner_logo2.svg", "100", "360", "50", null,
						false);
			}

			// Create a .png version of the .img
			convertAndResizeImage(inputPath + "banner2.img", outputPath + "images/logos/banner_logo2.png",  "100", "360", "50", null, false);
		} 
		else 
		{
			// If sco has been customized before, copy custom branding from PrevOutputAsset
			try {
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				if(version > sco.getLong(Sco.VERSION)) {
					File outputDir = new File(outputPath + "images/logos/");
					outputDir.mkdirs();

					if(new File(prevOutputPath + "images/logos/banner_logo2.png").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo2.png"), new File(outputPath + "images/logos/banner_logo2.png"));

					if(new File(prevOutputPath + "images/logos/banner_logo2.svg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/banner_logo2.svg"), new File(outputPath + "images/logos/banner_logo2.svg"));
				}
			} catch(StatusException.NoData e) {
				// no previous output asset to copy from
			}
		}

		//convert banner_colors
		File xmlOutputFile = new File(outputPath + "banner_colors.xml");
		// The colors come from the account-info response, serialized as XML into the output
		// folder, then turned by an XSLT into styles/banner_colors.css.
		File cssOutputFile = new File(outputPath + "styles/banner_colors.css");
		if (!xmlOutputFile.getParentFile().exists()) {
			xmlOutputFile.getParentFile().mkdirs();
		}
		if (!cssOutputFile.getParentFile().exists()) {
			cssOutputFile.getParentFile().mkdirs();
		}

		// The stream is closed after the response is written but is not closed if the dispatch or
		// parse throws.
		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		ActionResponse resp = new ActionResponse();
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set(Account.ID, ctx.getAccount());
		ctx.dispatch("account-info", req, resp);
		resp.parse(dh, true, true);
		ostream.close();

		String xslUrl = getResource("webapp/banner_colors.xsl");
		String[] xsltArgs = {xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath()};
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
	}

	private void doNCUIWebAppCustomization(Context ctx, List assetList, Sco sco, Asset input, long version)
	throws Exception
	{
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);

		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		//Convert application logo
		File inputFile = new File(inputPath + "ncui_app_logo.img");
		// The application logo follows the banner rule but is shrunk to fit 50x31.
		if (inputFile.exists()) {
			if (isSvgFile(inputPath + "ncui_app_logo.img")) {
				File outputFile = new File(outputPath + "images/logos/ncui_app_logo.svg");
				if (!outputFile.getParentFile().exists()) {
					outputFile.getParentFile().mkdirs();
				}
				ShellUtil.copyFile(inputFile, outputFile);
			} else {
				convertAndResizeImage(inputPath + "ncui_app_logo.img", outputPath + "images/logos/ncui_app_logo.svg", "100", "50", "31", null,
						false);
			}

			// Create a .png version of the .img
			convertAndResizeImage(inputPath + "ncui_app_logo.img", outputPath + "images/logos/ncui_app_logo.png", "100", "50", "31", null, false);
		} else {
			// If sco has been customized before, copy custom branding from PrevOutputAsset
			try {
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				// As with banners, previous logos carry over only for a newer build version.
				if(version > sco.getLong(Sco.VERSION)) {
					File outputDir = new File(outputPath + "images/logos/");
					outputDir.mkdirs();

					if(new File(prevOutputPath + "images/logos/ncui_app_logo.png").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/ncui_app_logo.png"), new File(outputPath + "images/logos/ncui_app_logo.png"));
					if(new File(prevOutputPath + "images/logos/ncui_app_logo.svg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/ncui_app_logo.svg"), new File(outputPath + "images/logos/ncui_app_logo.svg"));
				}
			} catch(StatusException.NoData e) {
				// no previous output asset to copy from
			}
		}

		//Convert homepage theme
		File cssOutputFile = new File(outputPath + "styles/banner_colors.json");
		// The theme is written as JSON under styles/, replacing any earlier file.
		if (!cssOutputFile.getParentFile().exists()) {
			cssOutputFile.getParentFile().mkdirs();
		}

		Map<String, String> ncuiWebappCustumCSSMap = new HashMap<>();
		ActionResponse resp = new ActionResponse();
		// Lists the account's acl fields and keeps only those whose field id is in the
		// customization list; a repeated id keeps its last value.
		ActionRequest req = new ActionRequest(Row.emptyRow().set(AclField.ID,ctx.getAccount()), ctx);
		ctx.dispatch("acl-field-info", req, resp);
		Rows rows = (Rows) resp.getResponse("acl-fields");
		Iterator<Row> it = rows.iterator();
		while (it.hasNext()) {
			Row r = it.next();
			if(CustomizationManager.NCUI_WEBAPP_CUSTOMIZATION_LIST.contains(r.getString(AclField.FIELD_ID))) {
				ncuiWebappCustumCSSMap.put(r.getString(AclField.FIELD_ID), r.getString(AclField.VALUE));
			}
		}

		try (PrintWriter p = new PrintWriter(new FileOutputStream(cssOutputFile, false))) {
			Gson gson = new Gson();
			p.print(gson.toJson(ncuiWebappCustumCSSMap));
		}
	}

	private void doLoginCustomization(Context ctx, List assetList, Sco sco, Asset input, long version,ActionRequest request)
	throws Exception
	{
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);

		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);

		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		// Each of the two login images is handled on its own: one that is uploaded is regenerated,
		// and one that is missing is copied from the current output.
		boolean loginImgExists = new File(inputPath + "login.img").exists();
		boolean loginSideImgExists = new File(inputPath + "login.side.img").exists();

		// With neither image uploaded, previous files are copied only for a newer build version
		// and only for a logo whose PNG existed.
		if (!loginImgExists && !loginSideImgExists) {
			try {
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				if (version > sco.getLong(Sco.VERSION)) {
					boolean previousLoginLogoImgExists = new File(prevOutputPath + "images/logos/login_logo.png").exists();
					boolean previousLoginSideLogoImgExists = new File(prevOutputPath + "images/logos/login_side_logo.png").exists();
					if (previousLoginLogoImgExists || previousLoginSideLogoImgExists) {
						File outputDir = new File(outputPath + "images/logos/");
						outputDir.mkdirs();

						if (previousLoginLogoImgExists) {
							if (new File(prevOutputPath + "images/logos/login_logo_html.jpg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.jpg"), new File(outputPath + "images/logos/login_logo_html.jpg"));
							}

							if (new File(prevOutputPath + "images/logos/login_logo_html.png").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.png"), new File(outputPath + "images/logos/login_logo_html.png"));
							}

							if (new File(prevOutputPath + "images/logos/login_logo_html.svg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.svg"), new File(outputPath + "images/logos/login_logo_html.svg"));
							}

							if (new File(prevOutputPath + "images/logos/login_logo.jpg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.jpg"), new File(outputPath + "images/logos/login_logo.jpg"));
							}

							if (new File(prevOutputPath + "images/logos/login_logo.png").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.png"), new File(outputPath + "images/logos/login_logo.png"));
							}
							if (new File(prevOutputPath + "images/logos/login_logo.svg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.svg"), new File(outputPath + "images/logos/login_logo.svg"));
							}
						}

						if (previousLoginSideLogoImgExists) {
							if (new File(prevOutputPath + "images/logos/login_side_logo_html.jpg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.jpg"), new File(outputPath + "images/logos/login_side_logo_html.jpg"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo_html.png").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.png"), new File(outputPath + "images/logos/login_side_logo_html.png"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo_html.svg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.svg"), new File(outputPath + "images/logos/login_side_logo_html.svg"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo.jpg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.jpg"), new File(outputPath + "images/logos/login_side_logo.jpg"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo.png").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.png"), new File(outputPath + "images/logos/login_side_logo.png"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo.svg").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.svg"), new File(outputPath + "images/logos/login_side_logo.svg"));
							}

							if (new File(prevOutputPath + "images/logos/login_side_logo.webp").exists()) {
								ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.webp"), new File(outputPath + "images/logos/login_side_logo.webp"));
							}
						}
					}
				}
			} catch (StatusException.NoData e) {
				// no previous output asset to copy from
			}
		} else {
			// If sco has been customized before, copy custom branding from PrevOutputAsset
			try {
				// With at least one upload, the variants of the image that was not uploaded are
				// copied with no version check.
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				// The logos folder is created before any copy, even when nothing is copied.
				File outputDir = new File(outputPath + "images/logos/");
				outputDir.mkdirs();
				if (!loginImgExists) {
					if (new File(prevOutputPath + "images/logos/login_logo_html.jpg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.jpg"), new File(outputPath + "images/logos/login_logo_html.jpg"));
					}

					if (new File(prevOutputPath + "images/logos/login_logo_html.png").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.png"), new File(outputPath + "images/logos/login_logo_html.png"));
					}

					if (new File(prevOutputPath + "images/logos/login_logo_html.svg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo_html.svg"), new File(outputPath + "images/logos/login_logo_html.svg"));
					}

					if (new File(prevOutputPath + "images/logos/login_logo.jpg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.jpg"), new File(outputPath + "images/logos/login_logo.jpg"));
					}

					if (new File(prevOutputPath + "images/logos/login_logo.png").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.png"), new File(outputPath + "images/logos/login_logo.png"));
					}

					if (new File(prevOutputPath + "images/logos/login_logo.svg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_logo.svg"), new File(outputPath + "images/logos/login_logo.svg"));
					}
				}

				if (!loginSideImgExists) {
					if (new File(prevOutputPath + "images/logos/login_side_logo_html.jpg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.jpg"), new File(outputPath + "images/logos/login_side_logo_html.jpg"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo_html.png").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.png"), new File(outputPath + "images/logos/login_side_logo_html.png"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo_html.svg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.svg"), new File(outputPath + "images/logos/login_side_logo_html.svg"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo.jpg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.jpg"), new File(outputPath + "images/logos/login_side_logo.jpg"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo.png").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.png"), new File(outputPath + "images/logos/login_side_logo.png"));
					}
					if (new File(prevOutputPath + "images/logos/login_side_logo.svg").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.svg"), new File(outputPath + "images/logos/login_side_logo.svg"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo_html.webp").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo_html.webp"), new File(outputPath + "images/logos/login_side_logo_html.webp"));
					}

					if (new File(prevOutputPath + "images/logos/login_side_logo.webp").exists()) {
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/login_side_logo.webp"), new File(outputPath + "images/logos/login_side_logo.webp"));
					}
				}
			} catch (StatusException.NoData e) {
				// no previous output asset to copy from
			}

			// The login logo is written in six forms: plain and _html names in svg, jpg and png,
			// each fit within 410x310 at quality 100.
			if (loginImgExists) {
				// Create Flash and HTML version of login logo
				if (isSvgFile(inputPath + "login.img")) {
					File outputFile = new File(outputPath + "images/logos/login_logo.svg");
					if (!outputFile.getParentFile().exists()) {
						outputFile.getParentFile().mkdirs();
					}
					ShellUtil.copyFile(new File(inputPath + "login.img"), new File(outputPath + "images/logos/login_logo.svg"));
					ShellUtil.copyFile(new File(inputPath + "login.img"), new File(outputPath + "images/logos/login_logo_html.svg"));
				} else {
					convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo_html.svg", "100", "410", "310", null, false);
					convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo.svg", "100", "410", "310", null, false);
				}

				// Create a .jpg and .png version of the .img
				convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo.jpg",  "100", "410", "310", null, false);
				convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo_html.jpg", "100", "410", "310", null, false);
				convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo.png", "100", "410", "310", null, false);
				convertAndResizeImage(inputPath + "login.img", outputPath + "images/logos/login_logo_html.png", "100", "410", "310", null, false);
			}

			// The side image gets svg, jpg, png and webp versions under both names, fit within
			// 1920x1080, with quality defaulting to 75.
			if (loginSideImgExists) {
				// Create Flash and HTML version of login side logo
				if (isSvgFile(inputPath + "login.side.img")) {
					File outputFile = new File(outputPath + "images/logos/login_side_logo_html.svg");
					if (!outputFile.getParentFile().exists()) {
						outputFile.getParentFile().mkdirs();
					}
					ShellUtil.copyFile(new File(inputPath + "login.side.img"), new File(outputPath + "images/logos/login_side_logo_html.svg"));
					ShellUtil.copyFile(new File(inputPath + "login.side.img"), new File(outputPath + "images/logos/login_side_logo.svg"));
				} else {
					convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.svg", null, "1920", "1080", null,
							false);
					convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.svg", null, "1920", "1080", null, false);
				}

				// Create a .jpg and .png version of the .img
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.jpg", null, "1920", "1080", null,
						false);
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.jpg", null, "1920", "1080", null, false);
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.png", null, "1920", "1080", null,
						false);
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.png", null, "1920", "1080", null, false);

				// Create a .webp version of the .img
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo_html.webp", null, "1920", "1080", null,
						false);
				convertAndResizeImage(inputPath + "login.side.img", outputPath + "images/logos/login_side_logo.webp", null, "1920", "1080", null, false);
			}
		}

		// Copying colors takes login_colors.css from the requested theme output, only when it
		// resolves inside the content path.
		if (request.contains("copyLoginColors") && request.getBoolean("copyLoginColors")) {
			String srcPath = ConfigProperty.contentPath + request.getString("baseThemeOutput");
			File srcFile = new File(srcPath + "/styles/login_colors.css");
			if (srcFile.exists() && isUnderContentPath(srcFile)) {
				File targetFile = new File(outputPath + "/styles/" + srcFile.getName());
				FileUtils.copyFile(srcFile, targetFile);
			}
		} else {
			// The account-info XML is written into the input folder here, unlike the banner and
			// meeting builders, which write into the output folder.
			File xmlOutputFile = new File(inputPath + "login_colors.xml");
			File cssOutputFile = new File(outputPath + "styles/login_colors.css");
			if (!xmlOutputFile.getParentFile().exists()) {
				xmlOutputFile.getParentFile().mkdirs();
			}
			if (!cssOutputFile.getParentFile().exists()) {
				cssOutputFile.getParentFile().mkdirs();
			}

			FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
			XMLOutputHandler dh = new XMLOutputHandler(ostream);
			ActionResponse resp = new ActionResponse();
			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set(Account.ID, ctx.getAccount());
			ctx.dispatch("account-info", req, resp);
			resp.parse(dh, true, true);
			ostream.close();

			String xslUrl = getResource("webapp/login_colors.xsl");
			String[] xsltArgs = {xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath()};
			printCall("XSLT", xsltArgs);
			XSLT.exec(xsltArgs);
		}
	}

	private void doMeetingCustomization(Context ctx, List assetList, Sco sco, Asset input, long version, ActionRequest request) throws Exception {
		// Without an input asset nothing is created, so the list holds no output for this sco.
		if (input == null)
			return;

		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);

		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);

		// The meeting logo becomes svg, jpg and png files under plain and _html names, fit within
		// 50x31.
		if (new File(inputPath + "breeze_live.img").exists()) {
			// Create Flash and HTML version of application logo
			if (isSvgFile(inputPath + "breeze_live.img")) {
				File outputFile = new File(outputPath + "images/logos/img_logoPill_html.svg");
				if (!outputFile.getParentFile().exists()) {
					outputFile.getParentFile().mkdirs();
				}
				ShellUtil.copyFile(new File(inputPath + "breeze_live.img"), new File(outputPath + "images/logos/img_logoPill_html.svg"));
				ShellUtil.copyFile(new File(inputPath + "breeze_live.img"), new File(outputPath + "images/logos/img_logoPill.svg"));
			} else {
				convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill_html.svg", "100", "50", "31", null, false);
				convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill.svg", "100", "50", "31", null, false);
			}

			// Create a .jpg and .png version of the .img
			convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill_html.jpg",  "100", "50", "31", null, false);
			convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill.jpg",  "100", "50", "31", null, false);
			convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill_html.png",  "100", "50", "31", null, false);
			convertAndResizeImage(inputPath + "breeze_live.img", outputPath + "images/logos/img_logoPill.png",  "100", "50", "31", null, false);
		} else {
			// If sco has been customized before, copy custom branding from PrevOutputAsset
			try {
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());

				// Previous meeting logos carry over only for a newer build version.
				if(version > sco.getLong(Sco.VERSION)) {
					File outputDir = new File(outputPath + "images/logos/");
					outputDir.mkdirs();

					if(new File(prevOutputPath + "images/logos/img_logoPill.png").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill.png"), new File(outputPath + "images/logos/img_logoPill.png"));
					if(new File(prevOutputPath + "images/logos/img_logoPill.svg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill.svg"), new File(outputPath + "images/logos/img_logoPill.svg"));

					if(new File(prevOutputPath + "images/logos/img_logoPill_html.png").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill_html.png"), new File(outputPath + "images/logos/img_logoPill_html.png"));
					if(new File(prevOutputPath + "images/logos/img_logoPill_html.svg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill_html.svg"), new File(outputPath + "images/logos/img_logoPill_html.svg"));

					if(new File(prevOutputPath + "images/logos/img_logoPill_html.jpg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill_html.jpg"), new File(outputPath + "images/logos/img_logoPill_html.jpg"));
					if(new File(prevOutputPath + "images/logos/img_logoPill.jpg").exists())
						ShellUtil.copyFile(new File(prevOutputPath + "images/logos/img_logoPill.jpg"), new File(outputPath + "images/logos/img_logoPill.jpg"));
				}
			} catch(StatusException.NoData e) {
				// no previous output asset to copy from
			}
		}

		// Copying colors copies every .xml file from the theme output when it resolves inside the
		// content path; any error is logged and the build goes on.
		if(request.contains("copyMeetingColors") && request.getBoolean("copyMeetingColors")) {
            try {
				String srcPath = ConfigProperty.contentPath + request.getString("baseThemeOutput");
				File dir = new File (srcPath);
				if (isUnderContentPath(dir)) {
					// listFiles returns null when the folder does not exist or cannot be read, and
					// the loop's exception is then caught and logged.
					File [] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
					for (File srcFile: files) {
						File targetFile = new File(outputPath + srcFile.getName());
						FileUtils.copyFile(srcFile, targetFile);
					}
				} else {
					logger.error("baseThemeOutput is outside the content folder: " + srcPath);
				}
            } catch(Exception e) {
            	logger.error("Exception in copying colors {}  ", e);
			}
		}
		else {
			// The same meeting_colors.xml is rewritten for each locale, so after the loop it holds
			// the last locale's input.
			File xmlOutputFile = new File(outputPath + "meeting_colors.xml");
			String[] supportedLocales = LocalizationPrefs.getLocaleNames();
			for (int i = 0; i < supportedLocales.length; i++) {
				File defaultXMLFile = new File(ConfigProperty.webCommonPath + "meeting-" + supportedLocales[i] + ".xml");
				Document doc;
				try (FileInputStream defaultStream = new FileInputStream(defaultXMLFile)) {
					doc = SAXParserFactory.getSAXBuilder(false).build(defaultStream);
				}

				// Each locale's default meeting XML root is detached and appended to the
				// account-info response before it is serialized.
				Element root = doc.getRootElement().detach();
				File cssOutputFile = new File(outputPath + "meeting-" + supportedLocales[i] + ".xml");

				if (!xmlOutputFile.getParentFile().exists()) {
					xmlOutputFile.getParentFile().mkdirs();
				}
				if (!cssOutputFile.getParentFile().exists()) {
					cssOutputFile.getParentFile().mkdirs();
				}

				FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
				XMLOutputHandler dh = new XMLOutputHandler(ostream);
				ActionResponse resp = new ActionResponse();
				ActionRequest req = new ActionRequest(new HashMap(), ctx);
				req.set(Account.ID, ctx.getAccount());
				ctx.dispatch("account-info", req, resp);
				resp.add(root);
				resp.parse(dh, true, true);
				ostream.close();

				// The same XSLT is used for every locale; only its input and the
				// meeting-<locale>.xml output name change.
				String xslUrl = getResource("webapp/meeting-en.xsl");
				String[] xsltArgs = { xmlOutputFile.getPath(), xslUrl, cssOutputFile.getPath() };
				printCall("XSLT", xsltArgs);
				XSLT.exec(xsltArgs);
			}
		}
	}

	private void doVBGCustomization(Context ctx, List assetList,
	Sco sco, Asset input, String[] deletedFiles, boolean adobeVbgEnabled, boolean customVbgEnabled, long version) throws Exception {
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);

		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);
		Map<String, String> vbgFileMap = new HashMap<>();
		// A null deletion array becomes an empty list, and the null check below also treats it as
		// no deletions.
		List<String> deletedFilesList = deletedFiles != null ? Arrays.asList(deletedFiles) : new ArrayList<>();

		// IntStream.range excludes its end, so slots 1 through 9 are processed.
		IntStream.range(1, 10).forEach(index -> {
			try {
				String inputFileName = "vbg_" + index + ".img";
				String outFileName = "vbg_" + index;

				if (new File(inputPath + inputFileName).exists()) {
					File outputDir = new File(outputPath + "vbg/images/");
					if(!outputDir.exists()) {
	                    outputDir.mkdirs();
	                 }
					// The detected format decides the output: SVG is copied, PNG and JPG are fit
					// within 1920x1080 at quality 100, and an unknown format is logged and its
					// slot left out of the map.
					String fileType = getFileType(inputPath + inputFileName);
					switch (fileType) {
						case "SVG":
							ShellUtil.copyFile(new File(inputPath + inputFileName), new File(outputPath + "vbg/images/" + outFileName + ".svg"));
							vbgFileMap.put(String.valueOf(index), outFileName + ".svg");
							break;
						case "PNG":
							convertAndResizeImage(inputPath + inputFileName, outputPath + "vbg/images/" + outFileName + ".png", "100", "1920", "1080", null, false);
							vbgFileMap.put(String.valueOf(index), outFileName + ".png");
							break;
						case "JPG":
							convertAndResizeImage(inputPath + inputFileName, outputPath + "vbg/images/" + outFileName + ".jpg", "100", "1920", "1080", null, false);
							vbgFileMap.put(String.valueOf(index), outFileName + ".jpg");
							break;
						default:
							logger.error("Invalid file type for: " + inputFileName);
							break;
					}
				} else {
					// A slot with no upload is skipped when any of its three output names was
					// listed as deleted; otherwise the previous file is copied.
					if (deletedFiles == null || (!deletedFilesList.contains(outFileName + ".svg") 
						&& !deletedFilesList.contains(outFileName + ".png")
						&& !deletedFilesList.contains(outFileName + ".jpg"))) {
					// If sco has been customized before, copy custom branding from PrevOutputAsset
						try {
							Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
							String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);

							// The current output is installed only when none of this slot's files
							// exist locally, which avoids reinstalling for each slot.
							if (!new File(prevOutputPath + "vbg/images/" + outFileName + ".svg").exists() && 
									!new File(prevOutputPath + "vbg/images/" + outFileName + ".png").exists() && 
									!new File(prevOutputPath + "vbg/images/" + outFileName + ".jpg").exists()) {
								ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
								ctx.dispatch("asset-install", installReq, new ActionResponse());
							}

							// Copying needs a newer build version and prefers svg, then png, then
							// jpg, so each slot gets one file.
							if (version > sco.getLong(Sco.VERSION)) {
								if (new File(prevOutputPath + "vbg/images/" + outFileName + ".svg").exists() ||
										new File(prevOutputPath + "vbg/images/" + outFileName + ".png").exists() ||
										new File(prevOutputPath + "vbg/images/" + outFileName + ".jpg").exists()) {

									File outputDir = new File(outputPath + "vbg/images/");
									if(!outputDir.exists()) {
										outputDir.mkdirs();
									}
								}

								if (new File(prevOutputPath + "vbg/images/" + outFileName + ".svg").exists()) {
									ShellUtil.copyFile(new File(prevOutputPath + "vbg/images/" + outFileName + ".svg"), new File(outputPath + "vbg/images/" + outFileName + ".svg"));
									vbgFileMap.put(String.valueOf(index), outFileName + ".svg");
								} else if (new File(prevOutputPath + "vbg/images/" + outFileName + ".png").exists()) {
									ShellUtil.copyFile(new File(prevOutputPath + "vbg/images/" + outFileName + ".png"), new File(outputPath + "vbg/images/" + outFileName + ".png"));
									vbgFileMap.put(String.valueOf(index), outFileName + ".png");
								} else if (new File(prevOutputPath + "vbg/images/" + outFileName + ".jpg").exists()) {
									ShellUtil.copyFile(new File(prevOutputPath + "vbg/images/" + outFileName + ".jpg"), new File(outputPath + "vbg/images/" + outFileName + ".jpg"));
									vbgFileMap.put(String.valueOf(index), outFileName + ".jpg");
								}
							}
						} catch (StatusException.NoData e) {
							// no previous output asset to copy from
						}
					}
				}
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so each failure is wrapped in
				// RuntimeException, which ends the loop and the build.
				throw new RuntimeException(e);
			}
        });

		// write the vbg metadata
		File metadataFile = new File(outputPath + "vbg/vbg.json");
		// vbg.json holds both flags from the request and the slot map, e.g. {"1":"vbg_1.png"}.
		if (!metadataFile.getParentFile().exists()) {
			metadataFile.getParentFile().mkdirs();
		}

		try (PrintWriter p = new PrintWriter(new FileOutputStream(metadataFile, false))) {
			Gson gson = new Gson();
			Map<String, Object> map = new HashMap<>();
			map.put("html-meeting-adobe-vbg", adobeVbgEnabled);
			map.put("html-meeting-organizational-vbg", customVbgEnabled);
			map.put("images", vbgFileMap);

			p.print(gson.toJson(map));
		}
	}

	private static boolean isUnderContentPath(File file) throws IOException {
		String base = new File(ConfigProperty.contentPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Canonical paths resolve ".." and links before the comparison. The trailing separator
		// keeps "/data/content2" from matching a base of "/data/content", while the base itself
		// matches.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Logs a quoted argument list, e.g. calling XSLT "in.xml" "style.xsl" "out.css"...
	 */
	private static void printCall(String task, String[] args) {
		StringBuffer t = new StringBuffer(160);
		t.append("calling ").append(task);
		for (int i = 0; i < args.length; i++) {
			t.append(" \"").append(args[i]).append("\"");
		}
		t.append("...");
		logger.info(t.toString());
	}

	@Override
	public void init() {
		// Constructing the handler is the module's only init step.
		new HandleAction();
	}

	private class HandleAction extends ActionHandler {
		public String getName() {
			return ("build-input");
		}

		public String getQueue() {
			return ("build");
		}

		/**
		 * Returns 2 where the recording and abort handlers return 0.
		 */
		public int getUpdate() {
			return (2);
		}

		public long getAccess() {
			return (5L);
		}

		public String getModuleId() {
			return ("BUILDER");
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Id sco = req.getId(Sco.ID);
			Row scoInfo = ctx.fetch(new Sco(sco));
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
			// The highest existing version selects the input asset and is also the version saved
			// on the sco at the end.
			long version = ScoManager.getMaxVersion(ctx, sco);

			// permission check performed here
			try {
				// On a failed MODIFY check, three cases get other checks: a limited admin whose
				// acl-id equals their account, an init-custom-theme request, and a pdfView
				// request. The last two need VIEW on the sco; anything else rethrows the original
				// failure.
				ctx.checkPermissions(Context.Perm.MODIFY, sco);
			} catch (Exception e) {
				// limited admin of the account customizing account content
				if (req.contains("acl-id") && req.getLong("acl-id") == ctx.getAccount().getDatabaseId() && ctx.isLimitedAdmin()) {
					ctx.checkPermissions(1024L << 34, ctx.getAccount());
				}
				// Enabling a theme as editor: check read permission on the sco
				else
				if(req.contains("init-custom-theme") && req.getBoolean("init-custom-theme")) {
					ctx.checkPermissions(Context.Perm.VIEW, sco);
				}
				// Display PDF content to users with read permission
				else
				if (req.contains("pdfView") && req.getBoolean("pdfView")) {
					ctx.checkPermissions(Context.Perm.VIEW,sco);
				}
				else {
					throw e;
				}
			}

			// if original input files still exist, install and apply builder
			Asset inputAsset = null;
			// A sco without an input asset at that version continues with a null input, which
			// parseInputFiles accepts.
			try {
				ScoAsset scoAsset = new ScoAsset(sco);
				scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
				scoAsset.set(ScoAsset.VERSION, version);
				Row inputAssetInfo = ctx.fetch(scoAsset);
				inputAsset = new Asset(ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
			}
			catch (StatusException.NoData e) {
				// there is no input asset
			}

			if (inputAsset != null) {
				try {
					// restore missing input files from the uploaded temp file
					if (ActionResponse.OK == resp.getStatus() && resp.contains("files") && req.contains("tempfile")) {
						// Runs only when the response already holds a files list and the request
						// names a tempfile. Each listed path missing under contentPath is
						// recreated by copying.
						String srcPath = req.getString("tempfile");
						File srcFile = new File(srcPath);
						Iterator files = ((Rows)resp.getResponse("files")).iterator();
						while (files.hasNext()) {
							Row row = (Row)files.next();
							String path = ConfigProperty.contentPath + row.getString("path");
							File file = new File(path);
							if (!file.exists()) {
								// A row's srcPath replaces the copy source and stays in effect for
								// the rows after it.
								if (row.contains("srcPath")) {
									srcPath = row.getString("srcPath");
									srcFile = new File(srcPath);
								}

								file.getParentFile().mkdirs();
								// Files.copy without options needs a missing target, which the
								// exists check above ensures.
								Files.copy(srcFile.toPath(), file.toPath());
							}
						}
					}
					// The input asset is installed locally before parsing so its folder can be
					// listed; NoData here is only logged.
					ActionRequest installReq = new ActionRequest(inputAsset, ctx);
					ctx.dispatch("asset-install", installReq, new ActionResponse());
				} catch (StatusException.NoData e) {
					logger.info("Exception thrown", e);
				}
			}

			List updates = null;
			// Read with getBoolean here but compared with the string "true" inside
			// parseInputFiles.
			boolean isWebRTCRecording = (req.contains("isWebRTCRecording") && req.getBoolean("isWebRTCRecording"));
			// Only Format and IllegalOperation failures trigger cleanup: the input asset is
			// undeployed and a content sco with no earlier valid content is purged, unless it is a
			// WebRTC recording. Other exceptions propagate with no cleanup.
			try {
				updates = parseInputFiles(ctx, req, scoInfo, inputAsset, version,
						(req.contains("is-attachment") && req.getBoolean("is-attachment")), resp);
			} catch (StatusException.Invalid.Format e) {
				// a build after the one that removed the input asset has none to undeploy
				if (inputAsset != null)
					ctx.dispatch("asset-undeploy", new ActionRequest(inputAsset, ctx), new ActionResponse());
				// if sco is creation in process, purge it in case of build failure
				if (scoInfo.getLong(Sco.TYPE) == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT)
						&& !isWebRTCRecording && !ScoDAL.scoHasPreviousValidContent(ctx, sco)) {
					ScoDAL.purgeSco(ctx, sco);
				}
				throw e;
			} catch (StatusException.Invalid.IllegalOperation e) {
				// a build after the one that removed the input asset has none to undeploy
				if (inputAsset != null)
					ctx.dispatch("asset-undeploy", new ActionRequest(inputAsset, ctx), new ActionResponse());
				// if sco is creation in process, purge it in case of build failure
				if (scoInfo.getLong(Sco.TYPE) == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT)
						&& !isWebRTCRecording && !ScoDAL.scoHasPreviousValidContent(ctx, sco)) {
					ScoDAL.purgeSco(ctx, sco);
				}
				throw e;
			}
			// Storage is read before any writes so the quota change below reflects only this
			// build.
			long currrentScoUserStorage = ACLDAL.getScoUserStorageKb(ctx, sco);
			List  scoAssets = new LinkedList();
			// persist all foundational information in a single transaction
			ctx.beginTrans();
			// The first transaction saves assets with their disk usage and other rows such as
			// icons and entries. ScoAsset links are held back until their assets are deployed.
			Iterator i = updates.iterator();
			while (i.hasNext()) {
				Info info = (Info)i.next();
				if (info instanceof Asset) {
					Asset asset = (Asset)info;
					File file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));
					if (file.exists()) {
						// get file stats
						long[] values = ShellUtil.diskUsage(file, null);
						// A WebRTC recording stores originalByteCount when given and 0 otherwise;
						// other content stores the measured bytes. The file count is measured
						// either way.
						long byteCount = 0;
						if(isWebRTCRecording && req.contains("originalByteCount"))
							byteCount = req.getLong("originalByteCount");
						else if(!isWebRTCRecording) 
							byteCount = values[0];
						asset.set(Asset.BYTE_COUNT, byteCount);
						asset.set(Asset.FILE_COUNT, values[1]);
					}
					ctx.update(asset);
				}
				else if (info instanceof ScoAsset) {
					scoAssets.add(info);
				}
				else {
					ctx.update(info);
				}
			}
			// Assets are committed before deployment, which reads them by id.
			ctx.commitTrans();
			// deploy assets
			i = scoAssets.iterator();
			while (i.hasNext()) {
				ScoAsset scoAsset = (ScoAsset)i.next();
				ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
				deployReq.set("asset-id", scoAsset.getId(ScoAsset.ASSET_ID));
				deployReq.set("server", ConfigProperty.hostName);
				deployReq.set("server-ticket", ConfigProperty.hostTicket);
				// Only meta assets get a full deploy; event output assets are deployed without
				// archiving.
				deployReq.set("full-deploy", ScoAsset.TYPE_META.equals(scoAsset.getString(ScoAsset.TYPE)));
				boolean eventAsset = Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) && ScoAsset.TYPE_OUTPUT.equals(scoAsset.getString(ScoAsset.TYPE));
				// do not archive the output directory for event custom assets
				deployReq.set("archive", !eventAsset);
				ctx.dispatch("asset-deploy", deployReq, new ActionResponse());
			}
			// persist scoAsset
			ctx.beginTrans();
			// The second transaction saves the links and the new sco version together.
			i = scoAssets.iterator();
			while (i.hasNext()) {
				ScoAsset scoAsset = (ScoAsset)i.next();
				ctx.update(scoAsset);
			}
			Sco updatedSco = new Sco(sco);
			updatedSco.set(Sco.VERSION, version);
			ctx.update(updatedSco);

			ctx.commitTrans();

			Row scoContentInfo = ctx.fetch(new Sco(sco));
			// Runs after the version is saved, using the freshly fetched sco row.
			ScoManager.removeUnusedAssets(ctx, scoContentInfo);

			if (scoContentInfo.contains(Sco.NAME)) {
				String fileName = scoContentInfo.getString(Sco.NAME);
				String extension = "";
				// The check is case-sensitive: "Deck.pptx" marks conversion complete, "Deck.PPTX"
				// does not.
				int lastIndex = fileName.lastIndexOf('.');
				if (lastIndex > 0) {
					extension = fileName.substring(lastIndex + 1);
					// For ppt/pptx content, set the conversion progress to complete
					if (extension.equals("ppt") || extension.equals("pptx")) {
						updateScoProgressStatus(sco, 100);
					}
				}
			}

			// process sco user storage update
			long newScoUserStorage = ACLDAL.getScoUserStorageKb(ctx, sco);
			// Quota moves by the storage difference: 1200 KB before and 1500 KB after adds 300.
			long diskQuotaChange = newScoUserStorage - currrentScoUserStorage;
			if (diskQuotaChange != 0) {
				Sku sku = ctx.skuManager().getAccountSku(accountId);
				QuotaManager.incrementQuota(ctx, sco, null, 0, diskQuotaChange, sku);
			}
		}
	}

	/**
	 * The "process-recording" action: with MODIFY permission on a recording (archive icon), it
	 * installs the output asset, runs time-jump repair, redeploys it and lists the analysed files.
	 */
	private static class PostProcessRecordingFLVs extends ActionHandler {
		public String getName() {
			return ("process-recording");
		}

		public int getUpdate() {
			return (0);
		}

		public long getAccess() {
			return (1L);
		}

		public String getModuleId() {
			return ("Recording");
		}

		/**
		 * Builds "code - text": 3 gives "3 - Command Line Error", and 7 gives "7 - Unknown Error
		 * Code".
		 */
		private static String GetMsgForErrorCode(int errorCode) {
			StringBuilder sb = new StringBuilder();
			sb.append(errorCode);
			sb.append(" - ");
			switch (errorCode) {
			case 0: {
				sb.append("Success");
				break;
			}

			case 1: {
				sb.append("Error Processing");
				break;
			}

			case 2: {
				sb.append("No Gaps found");
				break;
			}

			case 3: {
				sb.append("Command Line Error");
				break;
			}

			case 4: {
				sb.append("Found Skew");
				break;
			}

			case 5: {
				sb.append("Bunched up packets");
				break;
			}

			default:
				sb.append("Unknown Error Code");
			}

			return sb.toString();
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Id recordingScoId = req.getId(Sco.ID);

			ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);

			// A non-recording sco fails with NotSupported, and a null row fails with NoData.
			Row recordingScoRow = ctx.fetch(new Sco(recordingScoId));

			// Ensure it's a Recording sco
			if (recordingScoRow != null && Sco.ICON_ARCHIVE.equals(recordingScoRow.getString(Sco.ICON))) {

				Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
				if(assetInfo != null)
				{
					ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
					ActionResponse aResp = new ActionResponse();
					aReq.set("asset-id", assetInfo.getId(Asset.ID));
					// The asset must install with an OK status; any other status fails with
					// NoData.
					ctx.dispatch("asset-install", aReq, aResp, false);
					ActionResponse.Status status = ActionResponse.OK;
					status = aResp.getStatus();
					if(status == ActionResponse.OK)
					{
						String physicalPath = assetInfo.getString("physical-path");
				    	String finalPath = ConfigProperty.contentPath + physicalPath;
				    	finalPath = FilenameUtils.separatorsToSystem(finalPath);

				    	File cwd = new File(finalPath);
				    	if(cwd.exists())
						{
				    		logger.info("Processing for " + recordingScoId.toString());

						// Uses the overload without a fallback path, so a missing output asset
						// throws rather than guessing the folder.
						List<FileNameExitCode> processedList = BuildInput.processArchiveForTimeJump(ctx, recordingScoRow);
						// Failed files are in the list too, so a redeploy with forced backup runs
						// whenever any candidate stream was analysed.
						if (processedList.size() > 0)
						{
							ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
							deployReq.set("asset-id", assetInfo.getId(Asset.ID));
							deployReq.set("archive", true);
							deployReq.set("force-backup", true);
							ctx.dispatch("asset-redeploy", deployReq, new ActionResponse());

							ArrayList<Row> rows = new ArrayList(processedList.size());
							for(int i = 0; i < processedList.size();i++){
								FileNameExitCode curObj = processedList.get(i);
								Row curFileRow = Row.emptyRow();
								curFileRow.set("fileName", curObj.fileName);
								curFileRow.set("exitCode", GetMsgForErrorCode(curObj.exitCode));
								rows.add(curFileRow);
							}
							resp.add("ProcessedFiles", "ProcessedFile",rows);
						}
				    		return;
				    	}else{
				    		logger.error("process-recording -- " + finalPath + " does not exist");
				    		throw new StatusException.NoData();
				    	}
					}
					else
					{
						logger.error("process-recording -- install asset failed for " + assetInfo.getId(Asset.ID));
						throw new StatusException.NoData();
					}

				}else
				{
					logger.error("process-recording -- no asset info for " + recordingScoId.toString());
					throw new StatusException.NoData();
				}
			}else
			{
				if(recordingScoRow == null){
					logger.error("process-recording -- no sco for " + recordingScoId.toString());
					throw new StatusException.NoData();
				}else{
					logger.warn("process-recording -- " + recordingScoId.toString() + " is not recording");
					throw new StatusException.NotSupported();
				}
			}
		}
	}

	/**
	 * The "revert-recording" action restores backed-up streams through revertTimeJumpProcessing
	 * and redeploys the asset only after a full restore.
	 */
	private static class RevertPostProcessedRecording extends ActionHandler {
		public String getName() {
			return ("revert-recording");
		}

		public int getUpdate() {
			return (0);
		}

		public long getAccess() {
			return (1L);
		}

		public String getModuleId() {
			return ("Recording");
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			Id recordingScoId = req.getId(Sco.ID);

			ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);
			// Starts false, so a non-recording sco, a failed install or a missing folder returns
			// Revert=false instead of an error.
			boolean bSuccess = false;

			Row recordingScoRow = ctx.fetch(new Sco(recordingScoId));

			// Ensure it's a Recording sco
			if (recordingScoRow != null && Sco.ICON_ARCHIVE.equals(recordingScoRow.getString(Sco.ICON))) {

				Row assetInfo = ScoDAL.getAsset(ctx, recordingScoId, ScoAsset.TYPE_OUTPUT);
				if(assetInfo != null)
				{
					ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
					ActionResponse aResp = new ActionResponse();
					aReq.set("asset-id", assetInfo.getId(Asset.ID));
					ctx.dispatch("asset-install", aReq, aResp, false);
					ActionResponse.Status status = ActionResponse.OK;
					status = aResp.getStatus();
					if(status == ActionResponse.OK)
					{
						String physicalPath = assetInfo.getString("physical-path");
				    	String finalPath = ConfigProperty.contentPath + physicalPath;
				    	finalPath = FilenameUtils.separatorsToSystem(finalPath);

				    	File cwd = new File(finalPath);
				    	if(cwd.exists())
						{
				    		logger.info("Reverting for " + recordingScoId.toString());

				    		bSuccess = BuildInput.revertTimeJumpProcessing(ctx, recordingScoRow);

				    		if (bSuccess)
				    		{
				    			ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
								deployReq.set("asset-id", assetInfo.getId(Asset.ID));
								deployReq.set("archive", true);
								deployReq.set("force-backup", true);
								ctx.dispatch("asset-redeploy", deployReq, new ActionResponse());
				    		}
						}
					}
				}
			}

			// The response always carries one row under the action name with the Revert result.
			Row resultRow = Row.emptyRow();
			resultRow.set("Revert", bSuccess);
			resp.add(getName(), resultRow);
		}
	}

	/**
	 * Aborts the PDF conversions of a source sco (Pdf2SwfMonitor's abort operations): a queued one
	 * is not started, a running converter program is stopped; the conversion then gives no manifest.
	 */
	private static class AbortPdf2SwfConversion extends ActionHandler {
		public String getName() {
			return ("abort-pdf2swf-conversion");
		}

		public int getUpdate() {
			return (0);
		}

		public long getAccess() {
			return (5L);
		}

		public String getModuleId() {
			return ("BUILDER");
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Compares database ids, aborts every matching conversion and fails with NoData when
			// none matched.
			long sco = req.getId("source-sco-id").getDatabaseId();
			boolean found = false;
			for (Pdf2SwfConverter conv : Pdf2SwfConversionManager.getCurrentConversionRequestsList()) {
				if (conv.getScoId().getDatabaseId() == sco) {
					conv.abort();
					found = true;
				}
			}
			if (!found) {
				throw new StatusException.NoData();
			}
		}
	}
}

/*
 * Turns a content object's uploaded input asset into the database rows and files that make it
 * viewable, and registers this as the "build-input" action. The handler's execute checks
 * permissions, then finds and installs the newest input asset. It passes the asset to
 * parseInputFiles, which picks a route from the sco's name and type and the uploaded files:
 * customization or sync tasks, an attachment, a single known file type, an unpacked zip or a
 * package with a manifest. That route returns a list of rows. execute writes Asset rows with disk
 * usage and quota, deploys each ScoAsset's asset, then stores the ScoAsset links and the sco
 * version in a second transaction. The helpers run external tools from ConfigProperty.binPath,
 * XSLT transforms and SAX/JDOM parsing; an empty binPath turns most tool-driven steps into logged
 * no-ops.
 */
package com.lanvadex.breeze.builder;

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
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.devlib.schmidt.imageinfo.ImageInfo;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class BuildInput extends ActionDispatcher
{
	private static final Logger logger = Logger.getLogger(BuildInput.class);
	
	/**
	 * Paths with the "server:" prefix name files under the web folder; createAssetEntryFromFile
	 * strips the prefix only to probe the file, and the asset entry keeps the prefixed name.
	 */
	private static final String PATH_FLV_PLAYER = "server:/common/players/flvplayer.swf";
	private static final String PATH_LIVE_PLAYER = "server:/common/meetingAS3/shell/shell.swf";
	private static final String PATH_OLD_LIVE_PLAYER = "server:/common/meeting/shell/shell.swf";
	
	/**
	 * Maps a lower-case file extension to the file-type keyword that parseInputFiles uses to
	 * choose how to build a manifest and that createAssetEntryFromFile uses to choose a probe
	 * tool. An extension that isn't listed, or a file with no extension (null key), looks up null,
	 * and a single-file upload is then rejected as an invalid format.
	 */
	private static final Map FILE_TYPES = new HashMap();
	
	static
	{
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
		FILE_TYPES.put("pptx", "ppt");
	}
	
	/**
	 * retrieves a resource URL from the local file system or the classpath
	 */
	protected static String getResource(String path)
	{
		// Looks first for the file under basePath + "../training/xform/common/" and returns it as
		// a "file:/" URL string. Otherwise it asks the class loader for "builder/tools/" + path.
		// Returns null after logging both misses. basePath is joined without a separator, so it
		// must end with one: basePath "/srv/app/" and path "index/archive2index.xsl" check
		// "/srv/app/../training/xform/common/index/archive2index.xsl".
		String basePath = ConfigProperty.basePath;
		
		if(basePath != null)
		{
			String sourceTools = "../training/xform/common/";
			String local = basePath + sourceTools + path;
			
			if(new File(local).exists())
			{
				return "file:/" + local;
			}
		}
		
		String builderTools = "builder/tools/";
		URL res = BuildInput.class.getClassLoader().getResource(builderTools + path);
		
		if(res != null)
		{
			return res.toString();
		}
		
		logger.warn("NO LOCAL:    " + basePath + path);
		logger.warn("NO RESOURCE: " + builderTools + path);
		
		return null;
	}
	
	/**
	 * retrieves a resource as input stream from the local file system or the classpath
	 */
	protected static InputStream getResourceInputStream(String path) throws Exception
	{
		// Uses the same lookup order as getResource but opens the file, so the caller owns the
		// returned stream and must close it. Returns null when neither location has the file.
		String basePath = ConfigProperty.basePath;
		
		if(basePath != null)
		{
			String sourceTools = "../training/xform/common/";
			String local = basePath + sourceTools + path;
			
			if(new File(local).exists())
			{
				return new BufferedInputStream(new FileInputStream(new File(local)));
			}
		}
		
		String builderTools = "builder/tools/";
		InputStream res = BuildInput.class.getClassLoader().getResourceAsStream(builderTools + path);
		
		if(res != null)
		{
			return res;
		}
		
		logger.warn("NO LOCAL:    " + basePath + path);
		logger.warn("NO RESOURCE: " + builderTools + path);
		
		return null;
	}
	
	/**
	 * Returns the list of rows that execute persists: Asset, ScoAsset, AssetEntry and Sco icon
	 * rows. Routing is by sco name, then sco type, then attachment flag, then the uploaded file
	 * layout. Any route that cannot classify the upload throws StatusException.Invalid.Format,
	 * which execute answers by undeploying the input asset.
	 */
	private List parseInputFiles(Context ctx, ActionRequest req, Row scoInfo, Asset input, long version, boolean isAttachment, ActionResponse resp) throws Exception
	{
		// The input asset goes first in the list so execute recomputes its byte and file counts
		// and charges its size to the quota.
		List assetList = new LinkedList();
		if(input != null)
		{
			assetList.add(input);
		}
		
		Id sco = scoInfo.getId(Sco.ID);
		
		// Runs before any routing, so every route gets the optional named content sco that
		// nameAsset may create.
		nameAsset(ctx, assetList, req, new Sco(ctx, scoInfo), resp);
		
		String name = scoInfo.getString(Sco.NAME);
		
		// Names beginning with "{" are handled by doImportUserTask. The three customization names
		// are exact, case-sensitive matches. Each of these routes, like the event route, returns
		// without looking at the uploaded files.
		if( name.startsWith("{"))
		{// system installed content
			doImportUserTask(ctx, req, assetList, new Sco(ctx, scoInfo), input, version, resp);
			return assetList;
		}
		else if(name.equals("Customize Banner Sco"))
		{// set up customized banner
			doWebAppCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if(name.equals("Customize Login Page Sco"))
		{// set up customized login page
			doLoginCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if(name.equals("Customize Meeting Application Sco"))
		{// set up customized meeting application
			doMeetingCustomization(ctx, assetList, new Sco(ctx, scoInfo), input, version);
			return assetList;
		}
		else if(Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)))
		{// event
			doEventCustomization(ctx, input, assetList, sco, version);
			return assetList;
		}
		
		String inputPath = null;
		String path = null;
		String manifest = null;
		String[] files = null;
		String[] filtered = null;
		File cwd = null;
		File sourceFile = null;
		File archive = null;
		// Parent of the common web folder; the "server:" player paths are resolved against it when
		// their size is probed.
		File webFolder = new File(ConfigProperty.webCommonPath + "/..");
		File folder = null;
		
		if(input != null)
		{
			// inputPath keeps the original input folder, while path and cwd move into the unpacked
			// tree in the zip case; the SCORM branch needs the original folder.
			inputPath = path = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
			cwd = new File(path);
			files = cwd.list();
		}
		
		// A missing folder or a null input yields a null listing; an empty array keeps the later
		// length checks valid, and the upload is then classified only by the analyzer branches.
		if(files == null)
		{
			files = new String[0];
		}
		
		// An attachment is stored as-is: the input asset becomes both the output and the source
		// asset, with one entry for the first listed file at 0x0. The icon is written directly
		// with ctx.update instead of through the list.
		if(isAttachment)
		{// attachment content 
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, input, version);
			createScoAsset(assetList, sco, ScoAsset.TYPE_SOURCE, input, version);
			createAssetEntry(assetList, input, files[0], 0, 0);
			
			Sco attachmentSco = new Sco(sco);
			attachmentSco.set(Sco.ICON, Sco.ICON_ATTACHMENT);
			ctx.update(attachmentSco);
			
			return assetList;
		}
		
		// Only a folder holding exactly one ".zip" (any case) is unpacked. The zip is first
		// renamed to archive.zip; if the rename fails, the original name is unzipped instead.
		// ConfigProperty.maxAssetSize is passed to the unzip as a size limit.
		if(files.length == 1 && files[0].toLowerCase().endsWith(".zip"))
		{// have a zip file

			// unzip into folder "archive"

			folder = new File(cwd, "archive");
			folder.mkdirs();
			
			File file = new File(cwd, files[0]);
			sourceFile = file;
			archive = new File(cwd, "archive.zip");
			logger.info("rename '" + file + "' to '" + archive + "'");
			if(!file.renameTo(archive))
			{// can't rename file -> use original file
				logger.info("rename failed!");
				archive = file;
			}
			ShellUtil.unzip(archive, folder, Long.valueOf(ConfigProperty.maxAssetSize));

			// process files in nested zip tree

			for(;;)
			{
				cwd = folder;
				files = cwd.list();

				if(files.length != 1)
				{// no unique folder -> exit
					break;
				}

				String which = files[0];
				folder = new File(cwd, which);
				if(!folder.isDirectory())
				{// not a folder -> exit
					break;
				}
			}
			// A trailing separator is added because later steps join file names straight onto path
			// (path + "document-metadata.xml"). In the non-zip case path is used exactly as read
			// from the asset.
			path = cwd.toString() + File.separator;
		}
		
		// The analyzer inspects the final cwd, so after unpacking it sees the innermost folder,
		// not the zip.
		PackageAnalyzer analyzer = new PackageAnalyzer(cwd);
		
		// The extension is taken after the last dot, only when that dot is not the first
		// character. "Intro.PDF" gives "pdf"; ".swf" gives no extension, so the lookup yields
		// null; "a.tar.gz" gives "gz", which isn't mapped.
		if(files.length == 1)
		{// single file -> check file name and extension
			String file = files[0];
			String ext = null;
			int i = file.lastIndexOf(".");
			if(i > 0)
			{
				ext = file.toLowerCase().substring(i+1);
			}
			
			String fileType = (String)FILE_TYPES.get(ext);
			
			// The transcript check comes before the null file-type check, so a transcript upload
			// is accepted with any extension. This route adds no icon row.
			if(scoInfo.contains(Sco.ICON) && Sco.ICON_TRANSCRIPT.equals(scoInfo.getString(Sco.ICON)))
			{// transcript
				List aEntries = new LinkedList();
				
				Element fileElement = BreezePackage.createAssetFile(file);
				fileElement.setAttribute("file-type", "transcript-file");
				aEntries.add(fileElement);
				Document manifestDoc =  BreezePackage.createManifest(null);
				
				BreezePackage.addDocument(manifestDoc, "transcript", null, null);
				BreezePackage.addAsset(manifestDoc, "document-view", aEntries);

				BreezePackage bp = new BreezePackage(
					ctx,
					sco,
					cwd,
					manifestDoc,
					input,
					version,
					ConfigProperty.contentPath,
					webFolder.getPath());

				assetList.addAll(bp.getAssets());
				return assetList;
			}
			// Unknown single-file type: execute catches this exception and undeploys the uploaded
			// input.
			if(fileType == null)
			{
				throw new StatusException.Invalid.Format("file", 0);
			}

			// A non-null result is a manifest path relative to cwd produced by a converter or
			// extractor. A null result means the manifest is built here in memory, and the
			// file-type keyword itself ("image", "mp3", ...) becomes the icon.
			manifest = createManifestFromFile(cwd, file, fileType, sco, req, ctx);
			if(manifest == null)
			{// breeze-manifest missing -> create manifest
				String icon = fileType;
				List aEntries = new LinkedList();
				
				aEntries.add(BreezePackage.createAssetFile(file));
				
				// html gets a fixed 800x600 entry; mp3 gets a 0x0 entry plus the player entry at
				// 290x100; flv, mp4 and f4v are probed and paired with the probed player. Other
				// types fall into the last branch, where only swf and image are actually probed
				// and the rest keep the 800x600 default.
				if(fileType.equals("html"))
				{
					aEntries.add(BreezePackage.createAssetEntry(file, 800, 600));
				}
				else if(fileType.equals("mp3"))
				{
					aEntries.add(BreezePackage.createAssetEntry(file, 0, 0));
					aEntries.add(BreezePackage.createAssetEntry(PATH_FLV_PLAYER, 290, 100));
				}
				else if(fileType.equals("flv"))
				{
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				}
				else if(fileType.equals("mp4") || fileType.equals("f4v"))
				{
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
					aEntries.add(createAssetEntryFromFile(webFolder, PATH_FLV_PLAYER, "swf"));
				}
				else
				{
					aEntries.add(createAssetEntryFromFile(cwd, file, fileType));
				}

				Document manifestDoc =  BreezePackage.createManifest(null);
				BreezePackage.addDocument(manifestDoc, icon, null, null);
				BreezePackage.addAsset(manifestDoc, "document-view", aEntries);
				
				BreezePackage bp = new BreezePackage(
					ctx,
					sco,
					cwd,
					manifestDoc,
					input,
					version,
					ConfigProperty.contentPath,
					webFolder.getPath());
					
				updateIcon(assetList, sco, bp.getIcon());
				assetList.addAll(bp.getAssets());
				return assetList;
			}
		}
		else if(!analyzer.hasManifest() && analyzer.isCaptivate())
		{
			String file = analyzer.getSWF();
			if(null != file)
			{
				manifest = createManifestFromFile(cwd, file, "swf", sco, req, ctx);
				
				if(manifest == null)
				{// breeze-manifest missing
					throw new StatusException.Invalid.Format("file", 0);
				}
			}
		}

		// && binds tighter than ||, so the condition reads: a breeze-manifest exists and either (a
		// SCORM manifest exists and the breeze-manifest launches AICC) or there is no SCORM
		// manifest.
		if(manifest == null && analyzer.hasManifest() &&
			(analyzer.hasSCORMManifest() && BreezePackage.isLaunchAICC(cwd, "breeze-manifest.xml") || !analyzer.hasSCORMManifest()))
		{// breeze-manifest exists -> use breeze-manifest
			manifest = "breeze-manifest.xml";
		}
		else if(manifest == null && analyzer.hasManifest() &&
			Sco.ICON_PRESENTATION.equals(BreezePackage.getBreezeAttribute(cwd, "breeze-manifest.xml", "icon")) &&
			!BreezePackage.isLaunchSWF(cwd, "breeze-manifest.xml"))
		{// breeze-manifest states pres but lacks swf -> use breeze-manifest per se for error handling (etc)
			manifest = "breeze-manifest.xml"; // yes, we know there's no swf, but we'd like to fail in breeze-manifest vs. user not seeing anything at all
		}
		else if(analyzer.hasSCORMManifest()) // SCORMManifest
		{// SCORM manifest exists -> use SCORM package
		
			File inputFolder = new File(inputPath); // original input folder
			File contentFolder = new File(inputFolder, "content"); // unpacked folder gets moved here

			cwd.renameTo(contentFolder);

			cwd = inputFolder;

			// copy the SCORM2Connect wrapper files into the current directory
			File wrapperSource = new File(ConfigProperty.binPath, "SCORM2Connect");

			ShellUtil.copyFiles(wrapperSource, cwd, null);
			logger.info("rename '" + archive + "' to '" + sourceFile + "'");
			// If renaming back fails, sourceFile is pointed at archive.zip so SCORMtoConnect
			// receives the name that is actually on disk.
			if(!archive.renameTo(sourceFile))
			{// can't rename file -> use original file
				logger.info("rename failed!");
				sourceFile = archive;
			}
			
			File manifestFileSCORM = new File(contentFolder, analyzer.getSCORMManifest());

			manifest = SCORMPackage.SCORMtoConnect(ctx, sco, sourceFile.getName(), cwd, manifestFileSCORM, analyzer.hasManifest(), contentFolder);
		}

		// The manifest name is resolved against cwd and may include a subfolder, as convertPPT's
		// "breezo/breeze-manifest.xml" does.
		if(manifest != null)
		{// one way or another a manifest was found/created
			File manifestFile = new File(cwd, manifest);
			BreezePackage bp = new BreezePackage(
				ctx,
				sco,
				manifestFile,
				input,
				version,
				ConfigProperty.contentPath,
				webFolder.getPath());

			updateIcon(assetList, sco, bp.getIcon());
			assetList.addAll(bp.getAssets());
			return assetList;
		}

		// no breeze-manifest or SCORM manifest 
		Document manifestDoc = BreezePackage.createManifest(null);
		String icon = null;
		List aEntries = new LinkedList();

		if(analyzer.isAirspeed())
		{
			icon = Sco.ICON_PRESENTATION;
			
			// The "*" asset file puts every file in the folder into the package.
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(createAssetEntryFromFile(cwd, analyzer.getAirspeedPath("main.swf"), "swf"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getAirspeedPath("slides.xml"), 0, 0));
		}
		else if(analyzer.isPod())
		{
			icon = Sco.ICON_POD;
			
			aEntries.add(BreezePackage.createAssetFile("pod.swf"));
			aEntries.add(BreezePackage.createAssetFile("pod.asc"));
			aEntries.add(createAssetEntryFromFile(cwd, "pod.swf", "swf"));
			aEntries.add(BreezePackage.createAssetEntry("pod.asc", -1, -1));
		}
		else if(analyzer.isAuthorware())
		{
			icon = Sco.ICON_AUTHORWARE;
			
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600));
		}
		else if(analyzer.hasIndex())
		{
			icon = Sco.ICON_HTML;
			
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getIndex(), 800, 600));
		}
		else if(analyzer.singleHtml())
		{
			icon = Sco.ICON_HTML;
			
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry(analyzer.getHtml(), 800, 600));
		}
		else if(analyzer.hasSwfIndex())
		{
			icon = Sco.ICON_SWF;
			
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(createAssetEntryFromFile(cwd, "index.swf", "swf"));
		}
		else if(analyzer.isArchive())
		{// archive with videos
			icon = Sco.ICON_ARCHIVE;
			
			// With builds disabled the archive skips indexing and the audio check, but still gets
			// a manifest and a player.
			if(ConfigProperty.binPath.length() == 0)
			{// builds disabled
				logger.info("process archive " + path + ": builds are disabled");
			}
			else
			{
				try
				{
					// doArchiveIndex writes document-metadata.xml. Only on success is it listed as
					// a "document-metadata" asset. Any Throwable is only logged, so the archive
					// still builds without an index.
					if(doArchiveIndex(ctx, path, path + "document-metadata.xml", files))
					{// index succeeded -> add metadata asset
						List metaEntries = new LinkedList();
						
						metaEntries.add(BreezePackage.createAssetFile("document-metadata.xml"));
						
						BreezePackage.addAsset(manifestDoc, "document-metadata", metaEntries);
					}
				}
				catch(Throwable e)
				{
					logger.info("Exception thrown", e);
					logger.info("BuildInput Archive " + sco.getDatabaseId() + " is not indexable.");
				}

				// Outcomes: include-audio absent or true means pending is whatever
				// doArchiveTelephonyDownload reports, and pending aborts the build with
				// Invalid.Missing. include-audio=false sets skipDownloads, which short-circuits
				// the || so the telephony XSLT never runs; pending is then true but only logs a
				// build without audio. An exception in the check is logged and treated as nothing
				// pending.
				boolean havePendingDownloads = false;
				// Should we skip the process of downloading telephony files and proceed to build archive
				boolean skipDownloads = req.contains("include-audio") && (!req.getBoolean("include-audio"));

				try
				{
					String telephonyHost = null;

					if (req.contains(FieldName.AF_TELE_SERVER))
					{
						telephonyHost = req.getString(FieldName.AF_TELE_SERVER);
					}
					
					// The audio files are looked for in the original input folder, not in the
					// unpacked cwd.
					havePendingDownloads = skipDownloads || doArchiveTelephonyDownload(telephonyHost, ctx, sco, ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH));
				}
				catch(Throwable e)
				{
					logger.info("Exception thrown", e);
					logger.info("BuildInput Archive " + sco.getDatabaseId()+ " does not have audio files.");
				}
				
				if(havePendingDownloads)
				{
					if (!skipDownloads)
					{
						logger.info("BuildInput: aborting archive build " + sco.getDatabaseId() + " because there are pending audio downloads.");
						
						throw new StatusException.Invalid.Missing("telephony-files", 0);
					}
					else
					{
						logger.info("BuildInput: building archive " + sco.getDatabaseId()+ " without telephony audio because files are not downloadable.");
					}
				}
			}
			
			// determine the connect version of the archive to pick the matching player
			ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
			ActionResponse scoInforesp = new ActionResponse();
						
			scoInforeq.set("sco-id", sco);
			
			ctx.dispatch("sco-info", scoInforeq, scoInforesp);
						
			final Map scoInfoMap = ((Map)scoInforesp.getResultMap().get("sco"));
			
			int connectVersion = 8;
			
			// Stored version: "7" selects the old player and "9" the new one. An unparsable value
			// throws before assignment, so connectVersion stays 8 and the new player is used. If
			// writing the version into the metadata fails (for example because indexing was
			// skipped and the file doesn't exist), the exception is swallowed and the parsed value
			// is kept.
			if(scoInfoMap.containsKey("connect-version")) 
			{
				try 
				{
					connectVersion = Integer.parseInt((String)scoInfoMap.get("connect-version"));
					optionallyPutConnectVersion(path + "document-metadata.xml", connectVersion);
		    	} 
				catch(Exception ex) 
				{
		    	}
		    } 
			else 
		    {
		    	// No stored version: derive it from the archive files and save it as an acl field.
		    	// Any failure sets -1, which selects the old player.
		    	try 
				{
		    		connectVersion = getConnectVersion(path);
					AclField connectVersionField = new AclField();
					connectVersionField.set(AclField.ID, sco.getDatabaseId());
					connectVersionField.set(AclField.FIELD_ID, FieldName.AF_CONNECT_VERSION);
					connectVersionField.set(AclField.VALUE, connectVersion);
					ctx.update(connectVersionField);
		    	} 
				catch(Exception ex) 
				{
		    		connectVersion = -1;
		    	}
		    }
			
		    if(connectVersion < 8){
		        // version 7
		    	aEntries.add(createAssetEntryFromFile(webFolder, PATH_OLD_LIVE_PLAYER, "swf"));
		    } else {
		         // version 8+
		    	aEntries.add(createAssetEntryFromFile(webFolder, PATH_LIVE_PLAYER, "swf"));
		    }
		    
			// After the player entry come all files and the indexstream.flv entry at 900x600.
			aEntries.add(BreezePackage.createAssetFile("*"));
			aEntries.add(BreezePackage.createAssetEntry("indexstream.flv", 900, 600));
		}
		else
		{
			// None of the package tests matched: invalid format, so execute undeploys the input.
			throw new StatusException.Invalid.Format("file", 0);
		}
		
		// Shared tail for the in-memory manifest: describe the document with the icon found above,
		// add the view asset, and let BreezePackage produce the rows and the final icon.
		BreezePackage.addDocument(manifestDoc, icon, null, null);
		BreezePackage.addAsset(manifestDoc, "document-view", aEntries);

		BreezePackage bp = new BreezePackage(
			ctx,
			sco,
			cwd,
			manifestDoc,
			input,
			version,
			ConfigProperty.contentPath,
			webFolder.getPath());
		
		updateIcon(assetList, sco, bp.getIcon());
		assetList.addAll(bp.getAssets());
		
		return assetList;
	}

	/**
	 * Builds an AssetEntry row for the asset, appends it to the list and returns it so callers can
	 * read fields back, as doImportUserTask does with "filename".
	 */
	protected static Row createAssetEntry(List assetList, Id asset, String file, long width, long height) throws Exception
	{
		Row entry = new AssetEntry(asset).
			set(AssetEntry.FILENAME, file).
			set(AssetEntry.WIDTH, width).
			set(AssetEntry.HEIGHT, height);

		assetList.add(entry);
		
		return entry;
	}

	/**
	 * Queues a link from the sco to an asset of the given type at the given version. execute
	 * deploys the linked asset before storing this row.
	 */
	protected static void createScoAsset(List assetList, Id sco, String type, Id assetId, long version) throws Exception
	{
		assetList.add(new ScoAsset(sco).
			set(ScoAsset.TYPE, type).
			set(ScoAsset.ASSET_ID, assetId).
			set(ScoAsset.VERSION, version));
	}

	/**
	 * Creates the asset through DataManager and appends it so execute measures its size on disk.
	 * ScoAsset.TYPE is also set on the Asset row itself.
	 */
	protected static Asset createAsset(Context ctx, List assetList, Id sco, String assetType, long version) throws Exception
	{
		Asset asset = DataManager.newAsset(ctx, sco, assetType, version);
		assetList.add(asset);
		asset.set(ScoAsset.TYPE, assetType);
		return asset;
	}

	/**
	 * Only when "asset-name" is in the request: creates an acl whose parent is the sco, then a
	 * content sco in that folder. The new sco is named "<asset-name> [<ctx date>]" and gets the
	 * URL "/p<new id>/", e.g. id 12345 gives "/p12345/". The passed Sco object then takes the new
	 * id, and the new sco is added to the response.
	 */
	private static void nameAsset(Context ctx, List list, ActionRequest req, Sco sco, ActionResponse resp) throws Exception
	{
		if(req.contains("asset-name"))
		{
			Acl acl = new Acl(ctx.getNextId());
			ctx.update(acl.set(Acl.PARENT_ID, sco));
			
			Sco si = (Sco) new Sco(req).set(Sco.ID, acl).set(Sco.NAME, req.getString("asset-name") + " [" + ctx.getDate() + "]").set(Sco.TYPE, Sco.TYPE_CONTENT).set(Sco.FOLDER_ID, sco).set(Sco.ACCOUNT_ID, ctx.getAccount()).set(Sco.URL, "/p" + acl.getDatabaseId() + "/");
			ctx.update(si);
			
			sco.set(Sco.ID, acl);
			resp.add("sco", si);
		}
	}

	/**
	 * Queues a Sco row carrying only the icon; execute writes it with ctx.update in the first
	 * transaction.
	 */
	private void updateIcon(List assetList, Id sco, String icon) throws Exception
	{
		assetList.add(new Sco(sco).set(Sco.ICON, icon));
	}

	/**
	 * Returns a manifest path relative to dir, or null when the caller should build one itself.
	 * swf: the extractor runs on the file, and exit code 0 means it wrote breeze-manifest.xml into
	 * dir. ppt: convertPPT throws on failure instead of returning null. pdf: a true "pdf2swf"
	 * request flag selects PDFtoSWF, otherwise PDFtoConnect. All other types, and any type while
	 * builds are disabled, return null.
	 */
	private String createManifestFromFile(File dir, String file, String fileType, Id sco, ActionRequest req, Context ctx) throws Exception
	{
		if(ConfigProperty.binPath.length() == 0)
		{// builds disabled
			logger.info("createManifestFromFile " + file + " (" + fileType + "): builds are disabled");
			return null;
		}
		
		if(fileType.equals("swf"))
		{
			String inputFile = new File(dir, file).getPath();
			String outputDir = dir.getPath();
			String cpExtractor = ConfigProperty.binPath + "CpSwf_BrMdExtractor";
			String[] cmd = new String[]{ cpExtractor, inputFile, outputDir };

			printCall("check for Captivate:", cmd);
			int ret = ShellUtil.systemExecLog(cmd);
			logger.info("return code: " + ret);
			if(ret == 0)
			{
				return "breeze-manifest.xml";
			}
		}
		else if(fileType.equals("ppt"))
		{
			return convertPPT(dir, file);
		}
		else if(fileType.equals("pdf"))
		{// PDF
			if(req.contains("pdf2swf") && req.getBoolean("pdf2swf"))
			{// generate PDFCaster converter
				return PDFtoSWF(dir, file, req.getId(Sco.SOURCE_ID), ctx);
			}
			else
			{// generate Connect converter
				return PDFtoConnect(dir, file, sco, ctx);
			}
		}
		
		return null;
	}

	/**
	 * Builds an asset entry with the file's pixel size, defaulting to 800x600. Images are measured
	 * in Java, and an unreadable image is an invalid format. swf, flv, mp4 and f4v are measured by
	 * a tool in binPath. Every other type keeps the default.
	 */
	private Element createAssetEntryFromFile(File dir, String file, String fileType) throws Exception
	{
		String testFile = file;
		
		if(testFile.startsWith("server:"))
		{
			// Strips the 7-character "server:" prefix so the probe reads the real file under dir;
			// the returned entry still uses the original name.
			testFile = testFile.substring(7);
		}
		
		long width = 800;
		long height = 600;
		long size = 0;
		
		String cmd = null;
		
		if(fileType.equals("swf"))
		{
			cmd = "swfinfo";
		}
		else if(fileType.equals("flv"))
		{
			cmd = "flvinfo";
		}
		else if(fileType.equals("mp4") || fileType.equals("f4v"))
		{
			cmd = "F4VFileParser";
		}
		else if(fileType.equals("image"))
		{
			cmd = "imginfo";
		}
		else
		{
			logger.info("no fileinfo for file-type '" + fileType + "'");
		}
		
		if(null != cmd)
		{// file info
			if(cmd.equals("imginfo"))
			{// custom java algorithm
				long[] info;
				
				info = imgInfo(new File(dir, testFile));
				
				if(info == null)
				{
					logger.error("unsupported image type: '" + testFile + "'");
					throw new StatusException.Invalid.Format("file", 0);
				}
				
				width = info[0];
				height = info[1];
				size = info[2];
			}
			else
			{
				if(ConfigProperty.binPath.length() == 0)
				{// builds disabled
					logger.info("createAssetEntryFromFile " + testFile + " (" + fileType + "): builds are disabled");
				}
				else
				{// compiled algorithm
					String filePath = new File(dir, testFile).getPath();
					String[] cmdAndParams = new String[]{ ConfigProperty.binPath + cmd, filePath };
					String info = ShellUtil.shellBacktick(cmdAndParams);

					if(info == null)
					{
						logger.error("no data from " + cmd + " " + testFile);
					}
					else
					{// attributes
						// Tool output is split on whitespace into name=value pairs, and the
						// recognized values are rounded. "content.width=640.4
						// content.height=479.6" gives 640x480. Unknown names are ignored, so
						// missing keys keep the defaults.
						String[] infoArray = new String(info).split("\\s+");
						for(int i = 0; i < infoArray.length; i++)
						{
							String[] nv = infoArray[i].split("=");
							
							if(nv[0].equals("content.width"))
							{
								width = Math.round(Double.parseDouble(nv[1]));
							}
							else if(nv[0].equals("content.height"))
							{
								height = Math.round(Double.parseDouble(nv[1]));
							}
							else if(nv[0].equals("content.size"))
							{
								size = Math.round(Double.parseDouble(nv[1]));
							}
						}
					}
				}
			}
		}
		
		return BreezePackage.createAssetEntry(file, width, height);
	}
	
	/**
	 * Returns {width, height, file length in bytes}, or null when ImageInfo doesn't recognize the
	 * format.
	 */
	private long[] imgInfo(File f) throws Exception
	{
		FileInputStream in = new FileInputStream(f);
		
		ImageInfo ii = new ImageInfo();
		ii.setInput(in);
		
		boolean success = ii.check();
		
		in.close();
		
		if(!success)
		{
			return null;
		}
		
		long[] info = new long[]{ ii.getWidth(), ii.getHeight(), f.length() };
		
		return info;
	}
	
	/**
	 * Runs the presentation converter with its template folder, writing into dir/breezo and using
	 * dir/temp as scratch space; the command paths use backslash separators. Exit code 0 returns
	 * the manifest path relative to dir. Any other code throws a plain Exception, which execute
	 * does not treat as an invalid format, so the input is not undeployed.
	 */
	private String convertPPT(File dir, String file) throws Exception
	{
		File outDir = new File(dir, "breezo");
		File tmpDir = new File(dir, "temp");
		File inFile = new File(dir, file);
		String[] cmd = new String[]{
			 ConfigProperty.binPath + "producer\\CommandLineConverter.exe",
			"/ASSETS",
			ConfigProperty.binPath + "producer\\Templates",
			"/OUTPUT",
			outDir.getPath(),
			"/TEMP",
			tmpDir.getPath(),
			inFile.getPath()
		};

		printCall("convert PPT '" + file + "'", cmd);
		int ret = ShellUtil.systemExecLog(cmd);
		logger.info("return code: " + ret);
		if(ret == 0)
		{
			return "breezo/breeze-manifest.xml";
		}
		
		throw new Exception("Conversion failed with retcode " + ret);
	}

	/**
	 * Hands the PDF to Pdf2SwfConversionManager with the request's source sco id and returns
	 * whatever manifest path that call yields.
	 */
	private String PDFtoSWF(File dir, String file, Id sourceScoId, Context ctx) throws Exception
	{
		String inFile = new File(dir, file).getPath();
		return Pdf2SwfConversionManager.convertPdf2Swf(ctx, inFile, sourceScoId);
	}
	
	/**
	 * Copies the PDF to connect.pdf, or to breeze.pdf when the upload already has that name so the
	 * copy doesn't overwrite it, and runs PDF2Connect on the copy. A non-negative exit code is the
	 * page count and a negative one an error.
	 */
	private String PDFtoConnect(File dir, String file, Id sco, Context ctx) throws Exception
	{
		String inFile = new File(dir, file).getPath();
		String outFilename = "connect.pdf";

		if(file.toLowerCase().equals(outFilename))
		{
			outFilename = "breeze.pdf";
		}
		
		File outFileFull = new File(dir, outFilename);
		
		ShellUtil.copyFile(inFile, outFileFull);
		
		String[] cmd = new String[]{ ConfigProperty.binPath + "PDF2Connect\\PDF2Connect.exe", outFileFull.getPath() };

		printCall("PDFtoConnect '" + file + "'", cmd);
		int ret = ShellUtil.systemExec(cmd);
		logger.info("return code: " + ret);
		
		// The AF_PDF_MODIFIED field stores 0 on success and the magnitude of a negative code
		// otherwise: ret 12 stores 0, ret -3 stores 3.
		int dbVal = ret; 
		
		if(dbVal >= 0)
			dbVal = 0;
		else
			dbVal = Math.abs(dbVal);

		AclField aclSections = new AclField(sco, FieldName.AF_PDF_MODIFIED);
		aclSections.set( AclField.VALUE, dbVal );
		
		ctx.update(aclSections);
		
		// On success the manifest records the source PDF and the converted copy. The copy's entry
		// keeps 800x600 because "pdf" isn't probed. For ret 12 the document values are "60.00" and
		// "12". A negative code returns null, and the caller then builds the plain pdf manifest.
		if(ret >= 0)
		{// ret = page count
			Document manifestDoc = BreezePackage.createManifest(null);

			BreezePackage.addDocument(manifestDoc, Sco.ICON_PDF, String.valueOf(5 * ret) + ".00", String.valueOf(ret));
			
			List sEntries = new LinkedList();
			
			sEntries.add(BreezePackage.createAssetFile(file));
			
			BreezePackage.addAsset(manifestDoc, "document-source", sEntries);
			
			List vEntries = new LinkedList();
			
			vEntries.add(BreezePackage.createAssetFile(outFilename));
			vEntries.add(createAssetEntryFromFile(dir, outFilename, "pdf"));
			
			BreezePackage.addAsset(manifestDoc, "document-view", vEntries);

			// write the manifest
			File outFile = new File(dir, "breeze-manifest.xml");
			FileOutputStream outStream = new FileOutputStream(outFile);
		    
			new XMLOutputter().output(manifestDoc, outStream);
	
			if (outStream!=null)
			{
				outStream.flush();
				outStream.close();
			}
			
			return "breeze-manifest.xml";
		}
		
		return null;
	}
	
	/**
	 * Converts all FLV streams into the archive index (xslt processing is done in separate method)
	 */
	private boolean execFlv2XML(String inputPath, String[] files) throws Exception
	{
		List flvFiles = new ArrayList();
		for(int i = 0; i < files.length; i++)
			if(files[i].toLowerCase().endsWith("flv"))
				flvFiles.add(files[i]);

		String[] cmd = new String[flvFiles.size() + 1];
		cmd[0] = ConfigProperty.binPath + "flv2xml";
		int i = 1;
		for(Iterator iter = flvFiles.iterator(); iter.hasNext(); ++i)
			cmd[i] = inputPath + (String)iter.next( );

		printCall( "flv2xml:", cmd );
		int errorCode = ShellUtil.systemExec( cmd );
		if(errorCode != 0)
		{// conversion failed
			logger.info( "flv2xml Unsuccessful." );
			return false;
		}

		/* check file size of xmls */
		for(int j = 0; j < files.length; ++j)
		{
			if(files[j].toLowerCase().endsWith("flv"))
			{
				File file = new File(inputPath + files[j].substring(0, files[j].length() - 4) +".xml");
				if(file.exists() && file.length() >= ConfigProperty.maxArchiveXMLSize) {
					logger.info("flv2xml File " + file.getPath() + " is too big (" + (file.length()/(1024)) + " KB) to index.");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Scales src into dest with the montage tool at width x height ("360","50" gives geometry
	 * "360x50"). Empty options default to center gravity, border 0, background "#000000ff" and
	 * quality 75. Disabled builds and a missing source both return true, so only a montage failure
	 * returns false. The destination's parent folders are created first.
	 */
	private boolean resizeImage(String src, String dest, String width, String height, String align, String border, String color, String quality) throws Exception
	{
		if(ConfigProperty.binPath.length() == 0)
		{// builds disabled
			logger.info("resizeImage " + src + "/" + dest + ": builds are disabled");
			return true;
		}
		
		if(align == null || align.length() == 0)
		{
			align = "center";
		}
		if(border == null || border.length() == 0)
		{
			border = Integer.toString(0);
		}
		if(color == null || color.length() == 0)
		{
			color = "#000000ff";
		}
		if(quality == null || quality.length() == 0)
		{
			quality = "75";
		}
		
		File srcFile = new File(src);
		if(!srcFile.exists())
		{
			logger.info("resizeImage: source file doesn't exist '" + src + "'");
			return true;
		}
		
		File destFile = new File(dest);
		if(!destFile.getParentFile().exists())
		{
			destFile.getParentFile().mkdirs();
		}
		
		String[] cmd = new String[]{
			ConfigProperty.binPath + "montage",
			"-geometry", width + "x" + height,
			"-gravity", align,
			"-borderwidth", border,
			"-bordercolor", color,
			"-background", color,
			"-quality", quality,
			src, dest };

		printCall("resizeImage:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		if(errorCode != 0)
		{// unsupported image format
			logger.info("resizeImage: unsupported image format (montage)");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same pattern as resizeImage with the convert tool and only a quality option; it returns true
	 * when builds are disabled or the source is missing.
	 */
	private boolean convertImage(String src, String dest, String quality) throws Exception
	{
		if(ConfigProperty.binPath.length() == 0)
		{// builds disabled
			logger.info("convertImage " + src + "/" + dest + ": builds are disabled");
			return true;
		}
		
		if(quality == null || quality.length() == 0)
		{
			quality = "75";
		}
		
		File srcFile = new File(src);
		if(!srcFile.exists())
		{
			logger.info("convertImage: source file doesn't exist '" + src + "'");
			return true;
		}
		
		File destFile = new File(dest);
		if(!destFile.getParentFile().exists())
		{
			destFile.getParentFile().mkdirs();
		}
		
		String[] cmd = new String[]{
			ConfigProperty.binPath + "convert",
			"-quality", quality,
			src, dest };

		printCall("convertImage:", cmd);
		int errorCode = ShellUtil.systemExec(cmd);
		if(errorCode != 0)
		{// unsupported image format
			logger.info("convertImage: unsupported image format (montage)");
			return false;
		}
		
		return true;
	}

	/**
	 * Builds the archive metadata: flv2xml output, then an XSLT of indexstream.xml into
	 * sco_metadata.xml, then a SAX pass through SwapIdHandler into metadataFile. It returns false
	 * only when flv2xml fails; later errors propagate to the caller, which logs them.
	 */
	private boolean doArchiveIndex(Context ctx, String inputPath, String metadataFile, String[] files) throws Exception
	{
		if (!execFlv2XML(inputPath, files))
		{
			logger.error("BuildInput Archive " + inputPath+ " is built " + "without indexing because of errors described above.");
			return false;
		}

		String xslUrl = getResource("index/archive2index.xsl");

		String tmpMetaFile = inputPath + "sco_metadata.xml";

		// The fourth XSLT argument is a name=value stylesheet parameter that gives the transform
		// the archive folder as a file: URL.
		String[] xsltArgs = new String[]{ inputPath + "indexstream.xml", xslUrl, tmpMetaFile, "base-path=file:/" + inputPath };

		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
		
		// Reformat <link document-id=numid></link> into
		// <link document-id=guid></link>

		try (FileOutputStream ostream = new FileOutputStream(metadataFile);
				BufferedReader metaReader = new BufferedReader(new InputStreamReader(new FileInputStream(tmpMetaFile), "utf-8"))) {
			XMLOutputHandler oh = new XMLOutputHandler(ostream);

			Parser p = SAXParserFactory.getSAXParser();
			p.setDocumentHandler(new SwapIdHandler(ctx, oh));
			p.parse(new InputSource(metaReader));
		}

		return true;
	}
	
	/** 
	 * adds the connect version to the archive metadata unless it is already there
	 */
	private void optionallyPutConnectVersion(String metadataFile, int version) throws Exception
	{
		Document metaDataDoc = new SAXBuilder().build(new File(metadataFile));
		Element metaDataRoot = metaDataDoc.getRootElement();
		
	    Element connectVersion = metaDataRoot.getChild("connect-version");
	    
		if(connectVersion != null) 
		{
			return;
		} 
		else 
		{
			connectVersion = new Element("connect-version");
			connectVersion.setText(Integer.toString(version));
			metaDataRoot.addContent(connectVersion);
		}
		
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(metadataFile));
		
		try 
		{
			outputter.output(metaDataDoc, out);
		} 
		finally 
		{
			if(out != null) 
			{
				out.close();
			}
		}
	}
	
    /**
     * Order of evidence: a connect-version element in document-metadata.xml; then in
     * indexstream.xml, a Number directly after a String "__start__" that directly follows a Method
     * "playEvent", if its value is at least 8.1 ("9.5" gives 9, "8.1" gives 8); then a
     * StreamManagerId_Mainstream object name, which gives 8. Otherwise -1. A metadata parse
     * failure is only logged at debug, while a non-integer metadata value or an unreadable
     * indexstream.xml throws, which the caller turns into -1.
     */
    private int getConnectVersion(String archivePath) throws Exception
    {
    	int connectVersion = -1;
    	
        Element connectVersionNode = null; 
        
        // this could fail if we don't have this version
        try 
        {
            final String metadataFile = archivePath + File.separator + "document-metadata.xml";
            Document metaDataDoc = new SAXBuilder().build(new File(metadataFile));
            Element metaDataRoot = metaDataDoc.getRootElement();
            connectVersionNode = metaDataRoot.getChild("connect-version");
        } 
        catch (Exception e) 
        {
        	logger.debug("Couldn't parse metadata file!! due to: "+e.getMessage());
        }

        if (connectVersionNode != null) 
        {
        	connectVersion = Integer.parseInt(connectVersionNode.getValue());
        } 
        else 
        {
			final String indexStreamPath = archivePath + File.separator + "indexstream.xml";
			Document indexStreamDoc = new SAXBuilder().build(new File(indexStreamPath));
			
			String xPathExpVersion = "/root/Message/Number[preceding-sibling::*[position()=1][self::String][text()='__start__'][preceding-sibling::*[position()=1][self::Method][text()='playEvent']]][number(text())>=8.1]";

			Element versionNode = (Element)XPath.selectSingleNode(indexStreamDoc, xPathExpVersion);
			
			if(versionNode != null) 
			{
				connectVersion = (int)Float.parseFloat(versionNode.getText());
			} 
			else 
			{
				String xPathExpStrMgr = "/root/Message/Object/name[text()='StreamManagerId_Mainstream']";
				
				Element streamMgrNode = (Element)XPath.selectSingleNode(indexStreamDoc, xPathExpStrMgr);
				
				if(streamMgrNode != null) 
				{
					connectVersion = 8;
				}
			}
		}
        return connectVersion;
	}

	/**
	 * SAX1 filter that copies the parsed metadata to the output handler, replacing each link
	 * element's document-id, read as a sco id, with the id of that sco's meta asset. Only
	 * document, element and character events are forwarded; events HandlerBase ignores by default
	 * are dropped.
	 */
	private static class SwapIdHandler extends HandlerBase
	{
		private static final String ELE_LINK = "link";
		private static final String ATTR_DOC_ID = "document-id";

		private Context m_ctx;
		private XMLOutputHandler m_oh;
		
		public SwapIdHandler(Context ctx, XMLOutputHandler oh)
		{
			m_ctx = ctx;
			m_oh = oh;
		}

		public void startDocument() throws SAXException
		{
			m_oh.startDocument();
		}
		
		public void endDocument() throws SAXException
		{
			m_oh.endDocument();
		}

		public void startElement(String name, AttributeList attrs) throws SAXException
		{
			// Works on a copy of the attributes; removing and re-adding document-id moves it to
			// the end of the attribute list. If the lookup fails, the copy still holds the
			// original id.
			AttributeListImpl newAttrs = new AttributeListImpl(attrs);
			
			if( ELE_LINK.equals( name ) )
			{
				String docId = attrs.getValue( ATTR_DOC_ID );
				if( null != docId )
				{
					try
					{
						Sco sco = new Sco();
						sco.set( Sco.ID, docId );

						Asset asset = DataManager.getAsset( m_ctx, sco, ScoAsset.TYPE_META );
						newAttrs.removeAttribute( ATTR_DOC_ID );
						newAttrs.addAttribute( ATTR_DOC_ID, attrs.getType( ATTR_DOC_ID ), asset.getString( Asset.ID ) );
					}
					catch( Exception e )
					{ // ignore any errors
					}
				}
			}
			
			m_oh.startElement( name, newAttrs );
		}

		public void characters(char[] str, int offset, int len) throws SAXException
		{
			m_oh.characters( str, offset, len );
		}

		public void endElement( String name ) throws SAXException
		{
			m_oh.endElement( name );
		}
	}
	
	/**
	 * archives module
	 * 
	 * @return whether or not any files are pending download
	 * @param telephonyHost is the telephony server for audio downloads
	 * @param ctx is the database context
	 * @param scoId is the scoId in question
	 * @param inputPath is the assets folder
	 */
	private boolean doArchiveTelephonyDownload(String telephonyHost, Context ctx, Id scoId, String inputPath) throws Exception
	{
		String xslUrl = getResource("webapp/telephony.xsl");
		String outputFile = inputPath + "telephony-files.xml";
		
		String[] xsltArgs = new String[]{
			inputPath + "indexstream.xml",
			xslUrl,
			outputFile
		};
		
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
		Document doc;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(outputFile), "UTF-8"))
		{
			doc = SAXParserFactory.getSAXBuilder().build(reader);
		}
		Element root = doc.getRootElement();
		
		String adaptorId = null;
		List files = root.getChildren("file");
		
		String downloadURLs[] = new String[files.size()];
        String headers[] = new String[files.size()];
		int i = 0;
		boolean missingFiles = false;
		
		for(Iterator iter = files.iterator(); iter.hasNext();)
		{
			Element file = (Element)iter.next();
			adaptorId = file.getChildText("adaptor-id");
            // Without an adaptor id in the XML, it is read from the database through the sco's
            // folder acl field, the telephony profile and the provider. The value is reassigned
            // for each file, so the queue call receives the one from the last file.
            if (adaptorId == null || "".equals(adaptorId)){
                logger.info("Adaptor Id was not found. Trying to get from database");
                Statement ps = ctx.prepareStatement(
                "SELECT provider.adaptor_id " +
                "FROM pps_acl_fields aclField, pps_tele_user_profiles profile, pps_tele_providers provider, " +
                " pps_scos sco " +
                "WHERE aclField.field_id=204 " +
                "AND profile.profile_id = aclField.value " +
                "AND provider.provider_id = profile.provider_id " +
                "AND aclField.acl_id = sco.folder_id " +
                "AND sco.sco_id = ?");
                ps.setId( 1, scoId);
                Row r = ps.getRow();
                adaptorId = r.getString(TeleProvider.ADAPTOR_ID);
            }
            logger.info("Adaptor Id: " + adaptorId);

			downloadURLs[i] = file.getChildText("download-url");
			headers[i] = file.getChildText("download-header");

			File targetFile = new File(inputPath + downloadURLs[i].substring(downloadURLs[i].lastIndexOf('/') +1 ));
			
			missingFiles = missingFiles || !targetFile.exists();
			
			++i;
		}
		
		if (missingFiles && files.size() > 0)
		{
			TelephonyManager.addPendingAudioDownload(telephonyHost, ctx, scoId, downloadURLs, headers, adaptorId);
				
			return true;
		}
		
		return false;	
	}
	/**
	 * Copies the file whose name starts with fileName into outputPath (which must end with a
	 * separator). The new input folder is tried first, and more than one match there throws
	 * TooMuchData. If nothing was copied, the first match in the previous output folder is used.
	 * "event_banner_small" matches "event_banner_small.png".
	 */
	private void copyFileIfExistorGetFromWebapp (File inputDir, File previousVersionOutputDir, String outputPath, final String fileName) throws Exception
	{
		FilenameFilter filter = new FilenameFilter(){
				public boolean accept(File dir, String name){
			    return (name.startsWith(fileName));}
			};
		boolean fileCopied = false;
		if ( inputDir != null && inputDir.exists()){
			File[] list = inputDir.listFiles(filter);
			if (list.length > 1) {
				throw new StatusException.TooMuchData();
			}
			if (list.length>0){
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
				fileCopied = true;
			}
		} else {
			logger.info ("copyFileIfExistorGetFromWebapp: inputDir  doesn't exist '" + inputDir + "'");
		}
		if (!fileCopied && previousVersionOutputDir != null &&
				previousVersionOutputDir.exists()){
			File[] list = previousVersionOutputDir.listFiles(filter);
			if (list.length>0)
				ShellUtil.copyFile(list[0], new File(outputPath + list[0].getName()));
		}
	}
	/**
	 * Assembles the event output folder: the previous output version is installed so its images
	 * can be reused, the four event images are copied, and the sco shortcuts, common info, sco
	 * info and account are written as event-info.xml. A registration.html entry at 800x600 is
	 * queued for the output asset.
	 */
	private void doEventHTML(Context ctx, Asset inputAsset, List assetList, Row outputAsset, Id sco, String outputPath) throws Exception
	{
		File outputDir = new File(outputPath);
		if(!outputDir.exists())
			outputDir.mkdirs();
		
		String inputPath = ConfigProperty.contentPath + inputAsset.getString(Asset.PHYSICAL_PATH);
		
		File inputDir = new File(inputPath);
		
		//get the previous version directory.
		File previousVersionOutputDir = null;
		Asset prevOutputAsset = null;
		ScoAsset scoAsset = null;
		try {
			scoAsset = new ScoAsset(sco);
			scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
			// The previous output is the one at the sco's highest output version; NoData at any
			// step just means there is no earlier version to copy from.
			scoAsset.set(ScoAsset.VERSION,  ScoManager.getMaxVersion(ctx, sco, ScoAsset.TYPE_OUTPUT));
			Row outputAssetInfo = ctx.fetch(scoAsset);
			prevOutputAsset = new Asset (ctx.fetch(new Asset(outputAssetInfo.getId(Asset.ID))));
		} catch (StatusException.NoData e) {
			logger.info(" no output asset for sco with id " + sco.getDatabaseId() + " with version " + scoAsset.getLong(ScoAsset.VERSION));
			//no previous version exists
		}
		
		if (prevOutputAsset != null){
			try {
				ActionRequest installReq = new ActionRequest(prevOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				String previousVersionOutputPath = ConfigProperty.contentPath + prevOutputAsset.getString(Asset.PHYSICAL_PATH);
				previousVersionOutputDir = new File( previousVersionOutputPath); 
			} catch (StatusException.NoData e) {
				// no previous version exists
				logger.info ("doEventHTML Exception thrown  ", e);
			}
		}
		
		copyFileIfExistorGetFromWebapp (inputDir, previousVersionOutputDir, outputPath, "event_listing" );
		copyFileIfExistorGetFromWebapp (inputDir, previousVersionOutputDir, outputPath, "event_banner_small" );
		copyFileIfExistorGetFromWebapp (inputDir, previousVersionOutputDir, outputPath, "event_banner_large" );
		copyFileIfExistorGetFromWebapp (inputDir, previousVersionOutputDir, outputPath, "speaker_image" );
		
		
		
		Row scoInfo = ctx.fetch(new Sco(sco ));
		// The context language is set from the sco before the dispatches that fill the response.
		ctx.setLang(scoInfo.getString(Sco.LANG));
		
		File xmlOutputFile = new File(outputPath + "event-info.xml");
		
		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		
		ActionResponse resp = new ActionResponse();
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set("sco-id", sco);
		req.set("asset-id", outputAsset.getId(AssetInteraction.ASSET_ID)); 
		req.set("asset-type", ScoAsset.TYPE_OUTPUT);
		ctx.dispatch("sco-shortcuts", req, resp);
		ctx.dispatch("common-info", req, resp);
		ctx.dispatch("sco-info", req, resp );
		resp.add("account", new Account(ctx, ctx.fetch(new Account( scoInfo.getId(Sco.ACCOUNT_ID)))));
		
		createAssetEntry(assetList, outputAsset.getId(Asset.ID), "registration.html", 800, 600);
		
		resp.parse(dh,true,true);

		ostream.close();
	}
	
	
	
	/**
	 * Reuses the output asset already linked at this version; without one, a new asset is created
	 * and linked at this version. Both cases then rebuild the event folder in that asset's path.
	 */
	private void doEventCustomization(Context ctx, Asset inputAsset, List assetList, Id scoId, long version) throws Exception
	{
		Sco sco = new Sco(scoId);
		
		ScoAsset scoAsset = new ScoAsset(scoId);
		scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
		scoAsset.set(ScoAsset.VERSION,  version);
		
		Asset outputAssetObj = null;
		
		try
		{
			Id outputAsset = ctx.fetch(scoAsset).getId(ScoAsset.ASSET_ID);
			outputAssetObj = new Asset (ctx.fetch(new Asset(outputAsset)));
		}
		catch (StatusException.NoData e)
		{		
			outputAssetObj = createAsset(ctx, assetList, scoId, ScoAsset.TYPE_OUTPUT, 0);
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, outputAssetObj, version);
		}
		
		
		
		doEventHTML(ctx, inputAsset, assetList, outputAssetObj, scoId, ConfigProperty.contentPath + outputAssetObj.getString(Asset.PHYSICAL_PATH));
		
	}
	
	
	/**
	 * Only "{ds-sync}" does work; other "{" names add nothing beyond the input asset. The sync
	 * writes its logs into a new output asset's folder. Its link uses the sco's highest version
	 * plus one instead of the passed version. Entries are added for sync.log and, when there are
	 * warnings, the warning log, named by the text after the last "/".
	 */
	private void doImportUserTask(Context ctx, ActionRequest req, List assetList, Sco sco, Asset input, long version, ActionResponse resp ) throws Exception
	{
		if( sco.getString( Sco.NAME ).equals("{ds-sync}") )
		{// directory sync task
			boolean isPreview = false;
			if(req.contains("preview") && req.getBoolean("preview"))
				isPreview = true;
			Asset asset = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
	
			File logDir = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));
			logDir.mkdirs();
			SyncService syncService = SyncService.getSyncService(ctx);

			Scheduler.updateJobProgress();
			SyncResult result = syncService.sync(ctx, logDir, isPreview);
			version = ScoManager.getMaxVersion(ctx, sco) + 1;
			createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, asset, version);
			
			HashMap entries = new HashMap();
	
			//create asset entry for sync.log
			Row outputRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getLogPath().substring(result.getLogPath().lastIndexOf("/") + 1), 0, 0);
			entries.put(outputRow.getString("filename"), outputRow);
	
			//create asset entry for sync-warning.log
			Scheduler.updateJobProgress();
			if(result.hasWarnings()) {
				Row warningRow = createAssetEntry(assetList, asset.getId(Asset.ID), result.getWarningLogPath().substring(result.getWarningLogPath().lastIndexOf("/") + 1), 0, 0);
				entries.put(warningRow.getString("filename"), warningRow);
			}
		}
	}

	/**
	 * Creates a new output asset. Each banner image is resized to 360x50 into images/logos.
	 * Without a new image, the previous output's logo is copied only when the build version is
	 * greater than the sco's stored VERSION and the file exists. Then the account info is written
	 * to banner_colors.xml and transformed with banner_colors.xsl into styles/banner_colors.css.
	 */
	private void doWebAppCustomization(Context ctx, List assetList, Sco sco, Asset input, long version ) throws Exception
	{
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);
		
		File xmlOutputFile;
		File cssOutputFile;
		
		if ( new File(inputPath +"banner.img").exists())
			resizeImage(inputPath +"banner.img", outputPath+"images/logos/banner_logo.png", "360", "50", "center", "0", "#000001ff", null);
		else
		{
			try {		
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				if ( version > sco.getLong(Sco.VERSION) && new File (prevOutputPath +"images/logos/banner_logo.png").exists()){
					File outputDir = new File(outputPath+"images/logos/");
					outputDir.mkdirs();
					ShellUtil.copyFile( new File (prevOutputPath +"images/logos/banner_logo.png"), new File(outputPath+"images/logos/banner_logo.png"));
				}
			} catch (StatusException.NoData e) {
				// no previous version exists
			}
		}
		
		if ( new File(inputPath +"banner2.img").exists())
			resizeImage(inputPath +"banner2.img", outputPath+"images/logos/banner_logo2.png", "360", "50", "center", "0", "#000001ff", null);
		else
		{
			try {		
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				if ( version > sco.getLong(Sco.VERSION) && new File (prevOutputPath +"images/logos/banner_logo2.png").exists()) {
					File outputDir = new File(outputPath+"images/logos/");
					outputDir.mkdirs();
					ShellUtil.copyFile( new File (prevOutputPath +"images/logos/banner_logo2.png"), new File(outputPath+"images/logos/banner_logo2.png"));
				}
			} catch (StatusException.NoData e) {
				// no previous version exists
			}
		}
		
		xmlOutputFile= new File(outputPath + "banner_colors.xml");
		cssOutputFile = new File(outputPath + "styles/banner_colors.css");
		
		
		
		if(!xmlOutputFile.getParentFile().exists())
			xmlOutputFile.getParentFile().mkdirs();
		
		if(!cssOutputFile.getParentFile().exists())
			cssOutputFile.getParentFile().mkdirs();
		
		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		        		
		ActionResponse resp = new ActionResponse();
		
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set(Account.ID, ctx.getAccount());
		

		ctx.dispatch("account-info", req, resp);
		
		resp.parse(dh,true,true);

		ostream.close();
		
		String xslUrl = getResource("webapp/banner_colors.xsl");
		
		String[] xsltArgs = new String[]{
				xmlOutputFile.getPath(), xslUrl,  cssOutputFile.getPath()		
		};			
		
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
	}


	/**
	 * Same scheme as the banner: login.img is resized to 410x310 as both jpg and png. The fallback
	 * checks only that the png exists before copying both. The intermediate login_colors.xml is
	 * written into the input folder and the CSS into the output folder.
	 */
	private void doLoginCustomization(Context ctx, List assetList, Sco sco, Asset input, long version ) throws Exception
	{
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);
		
		File xmlOutputFile;
		File cssOutputFile;
		
		if ( new File(inputPath +"login.img").exists())
		{
			resizeImage(inputPath +"login.img", outputPath+"images/logos/login_logo.jpg", "410", "310", "center", "0", "#000001ff", null);
			resizeImage(inputPath +"login.img", outputPath+"images/logos/login_logo.png", "410", "310", "center", "0", "#000001ff", null);
		} else {
			try {		
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				if ( version > sco.getLong(Sco.VERSION) && new File (prevOutputPath +"images/logos/login_logo.png").exists()){
					File outputDir = new File(outputPath+"images/logos/");
					outputDir.mkdirs();
					ShellUtil.copyFile( new File (prevOutputPath +"images/logos/login_logo.jpg"), new File(outputPath+"images/logos/login_logo.jpg"));
					ShellUtil.copyFile( new File (prevOutputPath +"images/logos/login_logo.png"), new File(outputPath+"images/logos/login_logo.png"));
				}
			} catch (StatusException.NoData e) {
				// no previous version exists
			}
		}
		
		xmlOutputFile= new File(inputPath + "login_colors.xml");
		cssOutputFile = new File(outputPath + "styles/login_colors.css");
		

		
		if(!xmlOutputFile.getParentFile().exists())
			xmlOutputFile.getParentFile().mkdirs();
		
		if(!cssOutputFile.getParentFile().exists())
			cssOutputFile.getParentFile().mkdirs();
		
		FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
		XMLOutputHandler dh = new XMLOutputHandler(ostream);
		        		
		ActionResponse resp = new ActionResponse();
		
		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		req.set(Account.ID, ctx.getAccount());

		ctx.dispatch("account-info", req, resp);
		resp.parse(dh,true,true);

		ostream.close();
		
		String xslUrl = getResource("webapp/login_colors.xsl");
		String[] xsltArgs = new String[]{
				xmlOutputFile.getPath(), xslUrl,  cssOutputFile.getPath()		
		};			
		
		printCall("XSLT", xsltArgs);
		XSLT.exec(xsltArgs);
	}
	
	/**
	 * Without an input asset nothing is created, not even an output asset. breeze_live.img is
	 * resized to 50x31 as img_logoPill.png, with the same previous-version fallback as the banner.
	 */
	private void doMeetingCustomization(Context ctx, List assetList, Sco sco, Asset input, long version ) throws Exception
	{
		// no input asset -> nothing to customize
		if(input == null)
		{
			return;
		}
		
		String inputPath = ConfigProperty.contentPath + input.getString(Asset.PHYSICAL_PATH);
		Asset output = createAsset(ctx, assetList, sco, ScoAsset.TYPE_OUTPUT, 0);
		createScoAsset(assetList, sco, ScoAsset.TYPE_OUTPUT, output, version);
		String outputPath = ConfigProperty.contentPath + output.getString(Asset.PHYSICAL_PATH);
		
		File xmlOutputFile;
		File cssOutputFile;
		
		if ( new File(inputPath +"breeze_live.img").exists())
			resizeImage(inputPath +"breeze_live.img", outputPath+"images/logos/img_logoPill.png", "50", "31", "center", "0", "#000001ff", null);
		else
		{
			try {		
				Asset currentOutputAsset = DataManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
				String prevOutputPath = ConfigProperty.contentPath + currentOutputAsset.getString(Asset.PHYSICAL_PATH);
				ActionRequest installReq = new ActionRequest(currentOutputAsset, ctx);
				ctx.dispatch("asset-install", installReq, new ActionResponse());
				if ( version > sco.getLong(Sco.VERSION) && new File (prevOutputPath +"images/logos/img_logoPill.png").exists()){
					File outputDir = new File(outputPath+"images/logos/");
					outputDir.mkdirs();
					ShellUtil.copyFile( new File (prevOutputPath +"images/logos/img_logoPill.png"), new File(outputPath+"images/logos/img_logoPill.png"));
				}				
			} catch (StatusException.NoData e) {
				// no previous version exists
			}
		}
		
		xmlOutputFile= new File(outputPath + "meeting_colors.xml");
		
		// For each locale, the default meeting-<locale>.xml from the common web folder is merged
		// with the account info into meeting_colors.xml, which is rewritten each time. It is
		// transformed with meeting-en.xsl into meeting-<locale>.xml in the output folder, so
		// locales "en" and "fr" give meeting-en.xml and meeting-fr.xml.
		String[] supportedLocales = LocalizationPrefs.getLocaleNames();
		for (int i=0; i<supportedLocales.length; i++)
		{ 
			File defaultXMLFile = new File(ConfigProperty.webCommonPath + "meeting-" + supportedLocales[i] + ".xml");
			Document doc;
			try (FileInputStream defaultStream = new FileInputStream(defaultXMLFile))
			{
				doc = new SAXBuilder(false).build(defaultStream);
			}
	        // A JDOM element can belong to only one parent, so the root is detached from its
	        // document before being added to the response.
	        Element root = (Element)doc.getRootElement().detach(); //add element to new tree
		
			cssOutputFile = new File(outputPath + "meeting-" + supportedLocales[i] + ".xml");
		
			if(!xmlOutputFile.getParentFile().exists())
				xmlOutputFile.getParentFile().mkdirs();
			
			if(!cssOutputFile.getParentFile().exists())
				cssOutputFile.getParentFile().mkdirs();
			
			FileOutputStream ostream = new FileOutputStream(xmlOutputFile);
			XMLOutputHandler dh = new XMLOutputHandler(ostream);
			ActionResponse resp = new ActionResponse();
			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set(Account.ID, ctx.getAccount());
	
			ctx.dispatch("account-info", req, resp);
			
			resp.add(root);
			resp.parse(dh,true,true);
			ostream.close();
			
			String xslUrl = getResource("webapp/meeting-en.xsl");
			String[] xsltArgs = new String[]{
					xmlOutputFile.getPath(), xslUrl,  cssOutputFile.getPath()		
			};			
			
			printCall("XSLT", xsltArgs);
			XSLT.exec(xsltArgs);
		}
	}
	
	/**
	 * Logs one line such as: calling XSLT "in.xml" "style.xsl" "out.css"...
	 */
	private void printCall(String task, String[] args)
	{
		StringBuffer t = new StringBuffer(160);

		t.append("calling ").append(task);
		for(int i = 0; i < args.length; i++)
		{
			t.append(" \"").append(args[i]).append("\"");
		}
		t.append("...");
		logger.info(t.toString());
	}
	
	public void init()
	{
		// Only creates the handler object; init keeps no reference to it.
		new HandleAction();
	}

	/**
	 * The "build-input" action, run on the "build" queue under the "BUILDER" module; the update
	 * and access values are fixed by the methods below.
	 */
	private class HandleAction extends ActionHandler
	{
		public String getName()
		{
			return "build-input";
		}
		
		public String getQueue()
		{
			return "build";
		}
		
		public int getUpdate()
		{
			return 2;
		}
		
		public long getAccess()
		{
			return 5;
		}

		public String getModuleId()
		{
			return "BUILDER";
		}
		
		/**
		 * Order matters: permissions, then the input asset is installed so its files are on disk,
		 * then parsing, then rows are written, then assets are deployed, then the links and sco
		 * version are stored, then unused assets are removed.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id sco = req.getId(Sco.ID);
			Row scoInfo = ctx.fetch(new Sco(sco));
			long version = ScoManager.getMaxVersion(ctx, sco);
			
			try
			{
				// If the normal check fails, the caller may still proceed only as a limited admin
				// whose "acl-id" equals the account id; then a permission on the account itself is
				// checked. Any other case rethrows the original failure.
				ctx.checkPermissions(8L, sco);
			}
			catch(Exception e)
			{
				// limited admins of the account may build account level content
				if(!req.contains("acl-id") || req.getLong("acl-id") != ctx.getAccount().getDatabaseId() || !ctx.isLimitedAdmin())
				{
					throw e;
				}
				ctx.checkPermissions(17592186044416L, ctx.getAccount());
			}
			
			Asset inputAsset = null;
			// The input is the asset linked at the sco's highest version. NoData leaves it null,
			// which parseInputFiles and the routes it calls receive as is.
			try
			{
				ScoAsset scoAsset = new ScoAsset(sco);
				scoAsset.set(ScoAsset.TYPE, ScoAsset.TYPE_INPUT);
				scoAsset.set(ScoAsset.VERSION,  version);
				Row inputAssetInfo = ctx.fetch(scoAsset);
				inputAsset = new Asset (ctx.fetch(new Asset(inputAssetInfo.getId(Asset.ID))));
			}
			catch (StatusException.NoData e)
			{
				// no asset exists.
			}
			if (inputAsset != null)
				try{
					ActionRequest installReq = new ActionRequest(inputAsset, ctx);
					ctx.dispatch("asset-install", installReq, new ActionResponse());
				} catch (StatusException.NoData e) {
					logger.info ("Exception thrown", e);
				}
			List updates = null;

			try
			{
				// An unclassifiable upload is undeployed before the exception is rethrown; other
				// exceptions propagate with the input left in place.
				updates = parseInputFiles(ctx, req, scoInfo, inputAsset, version, req.contains("is-attachment") && req.getBoolean("is-attachment"),resp);
			}
			catch( StatusException.Invalid.Format e )
			{// unable to parse -> remove uploaded data
				ActionRequest installReq = new ActionRequest(inputAsset, ctx);
				ctx.dispatch("asset-undeploy", installReq, new ActionResponse());
				throw e;
			}
			List scoAssets = new LinkedList();
			
			// First transaction: each Asset gets byte and file counts from disk, and its size in
			// whole KB goes to the quota (5000 bytes adds 4). An asset folder that doesn't exist
			// is updated without counts. ScoAsset rows are held back; all other rows are written
			// directly.
			ctx.beginTrans();
			Iterator i = updates.iterator();

			while(i.hasNext())
			{
				Info info = (Info)i.next();
				
				if(info instanceof Asset)
				{
					Asset asset = (Asset)info;
					File file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH));
					
					if(file.exists())
					{
						long[] values = ShellUtil.diskUsage(file, null);
						asset.set(Asset.BYTE_COUNT, values[0]);
						asset.set(Asset.FILE_COUNT, values[1]);
						
						QuotaManager.incrementQuota(ctx, sco, null, 0, asset.getLong(Asset.BYTE_COUNT) / 1024);
					}

					ctx.update(asset);
				}
				else if(info instanceof ScoAsset)
				{
					scoAssets.add(info);
				}
				else
				{
					ctx.update(info);
				}
			}
			ctx.commitTrans();

			// Each linked asset is deployed outside a transaction. Only meta assets get a full
			// deploy, and only an event's output asset is deployed with archive false.
			i = scoAssets.iterator();
			while(i.hasNext())
			{
				ScoAsset scoAsset = (ScoAsset)i.next();
				
				ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
				deployReq.set("asset-id", scoAsset.getId(ScoAsset.ASSET_ID));
				deployReq.set("server", ConfigProperty.hostName);
				deployReq.set("server-ticket", ConfigProperty.hostTicket);
				
				deployReq.set("full-deploy", ScoAsset.TYPE_META.equals(scoAsset.getString(ScoAsset.TYPE)));
				
				boolean eventAsset = Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) &&
				ScoAsset.TYPE_OUTPUT.equals(scoAsset.getString(ScoAsset.TYPE));
				
				deployReq.set("archive", !eventAsset);

				ctx.dispatch("asset-deploy", deployReq, new ActionResponse());
			}

			// The links and the new sco version are written only after every deploy returned; a
			// failing deploy leaves them unwritten.
			ctx.beginTrans();
			i = scoAssets.iterator();
			while(i.hasNext())
			{
				ScoAsset scoAsset = (ScoAsset)i.next();
				ctx.update(scoAsset);
			}
			Sco updatedSco = new Sco(sco);
			updatedSco.set(Sco.VERSION, version);
			ctx.update(updatedSco);
			ctx.commitTrans();
			
			// remove unused assets
			ScoManager.removeUnusedAssets( ctx, ctx.fetch( new Sco( sco ) ) );
		}
	}

}

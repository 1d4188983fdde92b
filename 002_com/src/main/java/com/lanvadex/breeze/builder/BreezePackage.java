package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.chat.TranscriptManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The BreezePackage class encapsulates a structure corresponding with the
 * breeze-manifest.xml file in a content package.
 */
public class BreezePackage
{
    private final static Logger logger = Logger.getLogger(BreezePackage.class);

    public final static String PACKAGE_MANIFEST = "breeze-manifest.xml";

    public final static String DOCUMENT_METADATA_FILE = "document-metadata.xml";

    public final static String TRACKING_METADATA_FILE = "tracking-metadata.xml";
    
    public final static String ATTR_TYPE = "type";

    public final static String TYPE_VIEW = "document-view";

    public final static String TYPE_SCORM = "scorm";

    public final static String ELE_ASSETS = "assets";

    public final static String ELE_ASSET = "asset";

    public final static String ATTR_HREF = "href";

    public final static String ELE_FILE = "file";

    private final static String ELE_MANIFEST = "breeze-manifest";

    private final static String ATTR_VERSION = "version";

    private final static String VERSION_NUM = "1.0";
    
    private final static String ATTR_GENERATOR = "generator";
    
    private final static String TYPE_CAPTIVATE = "adobe captivate";

    private final static String ELE_DOCUMENT = "document";

    public final static String ATTR_ICON = "icon";

    private final static String ATTR_DURATION = "duration";

    private final static String ATTR_S_COUNT = "section-count";

    private final static String ATTR_LOCATION = "location";

    private final static String LOCATION_FILE = "file";

    protected final static String TYPE_SOURCE = "document-source";

    protected final static String TYPE_DOCUMENT_META = "document-metadata";
    
    protected final static String TYPE_TRACKING_META = "tracking-metadata";

    protected final static String ATTR_FILE_TYPE = "file-type";

    protected final static String TYPE_TRANSCRIPT_FILE = "transcript-file";

    private final static String ELE_ENTRY = "entry";

    private final static String ATTR_WIDTH = "width";

    private final static String ATTR_HEIGHT = "height";

    // member vars ====================================================
    
    private String m_icon;

    private List m_assets;

    /**
   * Create BreezePackage object for the contents of the given manifest file.
   * 
   * @param ctx
   *          Context to use for data model operations.
   * @param sco
   *          ID for the SCO this package is being loaded for.
   * @param manifest
   *          breeze-manifest.xml file with contents to load. Any links to
   *          files will be resolved using this file's parent.
   */
    public BreezePackage(Context ctx, Id sco, File manifest, Asset inputAsset, long startingPhysicalId, String serverPath, String zoneAssetPath) throws Exception {
        this(ctx, sco, manifest.getParentFile(),
             SAXParserFactory.getSAXBuilder().build(manifest),
             inputAsset,
             startingPhysicalId,
             serverPath,
             zoneAssetPath);
    }

  /**
      * Create BreezePackage object for the contents of the given document folder and
   * document.
   * 
   * @param ctx
   *          Context to use for data model operations.
   * @param sco
   *          ID for the SCO this package is being loaded for.
   * @param packageDir
   *          location of any files specified in doc.
   * @param doc
   *          parsed manifest document of the package.
   */
  public BreezePackage(Context ctx, Id sco,
                       File packageDir, Document doc, Asset inputAsset, long startingPhysicalId, String serverPath, String zoneAssetPath) throws Exception
    {
        boolean validateOnly = ctx==null && sco==null && 
          inputAsset==null && startingPhysicalId==0 && serverPath==null;

      File commonDir = new File(zoneAssetPath);
      Element root = doc.getRootElement();
        Namespace ns = root.getNamespace();
        if (!ELE_MANIFEST.equals(root.getName()))
        {
            throw error("Invalid root element: " + root.getName());
        }

        if (!VERSION_NUM.equals(root.getAttributeValue(ATTR_VERSION)))
        {
            throw error("Invalid version number: " + 
                        root.getAttributeValue(ATTR_VERSION));
        }

        m_assets = new LinkedList();

        // Read <document>.

        Element ele = root.getChild(ELE_DOCUMENT, ns);
        if (null != ele)
        {
            m_icon = ele.getAttributeValue(ATTR_ICON);
        if ( Sco.ICON_PRESENTATION.equals(m_icon) &&
                 "slide-presentation".equals(ele.getAttributeValue(ATTR_TYPE) ) )
            {
                if( isLaunchSWF(packageDir, PACKAGE_MANIFEST) )
                    m_icon = Sco.ICON_PRODUCER;
                else
                    m_icon = Sco.ICON_PRODUCER_HTML;
            }
            else if( !Sco.ENUM_ICON.contains(m_icon) )
            {
                logger.info("BreezePackage: " + sco.getDatabaseId() + " has unknown icon type " + m_icon);
                m_icon = Sco.ICON_CONTENT;
            }
            else
            {
            /* check if captivate content is flash or html5 */
                if( Sco.ICON_CAPTIVATE.equals(m_icon) )
                {
                    if( !isLaunchSWF(packageDir, PACKAGE_MANIFEST) )
                        m_icon = Sco.ICON_CAPTIVATE_HTML5;
                }
            }
            String duration = ele.getAttributeValue(ATTR_DURATION);

            // validate duration value
            if (duration != null)
            {
                try
                {
                    // convert from seconds to milliseconds
                    double dDuration = Double.parseDouble(duration) * 1000;
                    duration = Double.toString(dDuration);
                }
                catch (NumberFormatException e)
                {
                    logger.info("invalid value for" + ATTR_DURATION);
                    duration = null;
                }
            }

            String sCount = ele.getAttributeValue(ATTR_S_COUNT);

            if (!validateOnly)
            {
              if (duration != null)
              {
                AclField aclDuration = new AclField(sco, FieldName.AF_DURATION);
                aclDuration.set(AclField.VALUE, duration);
                m_assets.add(aclDuration);
              }

              if (sCount != null)
              {
                AclField aclSections = new
                  AclField(sco, FieldName.AF_SECTION_COUNT);
                aclSections.set(AclField.VALUE, sCount);
                m_assets.add(aclSections);
              }
            }
        }
        else
        {
            m_icon = Sco.ICON_CONTENT;
        }

        // Add <assets> / <asset>'s.

        if (null == root.getChild(ELE_ASSETS, ns))
        {
            throw missingElement(ELE_ASSETS);
        }
        List assets = root.getChild(ELE_ASSETS, ns).getChildren(ELE_ASSET, ns); 
        if (assets.isEmpty())
        {
            throw missingElement(ELE_ASSET);
        }

        File assetDir;
        Asset asset;
        Asset outputAsset = null;
        Asset metadataAsset = null; // one asset holds all metadata files

        // For each <asset>...
        Iterator iAssets = assets.iterator();
        while (iAssets.hasNext())
        {
            // Determine type and location.
            ele = (Element)iAssets.next();
            String aType = ele.getAttributeValue(ATTR_TYPE);
            if (null == aType)
            {
                if (assets.size() != 1)
                {
                    throw missingAttribute(ELE_ASSET, ATTR_TYPE);
                }
                aType = TYPE_VIEW;
            }

            String assetType=null;
            assetDir = null;
            asset = null;
            if (TYPE_SCORM.equals(aType))
            {
                assetType = ScoAsset.TYPE_OUTPUT;
            }
            else if (TYPE_VIEW.equals(aType))
            {
                assetType = ScoAsset.TYPE_OUTPUT;
            }
            else if (TYPE_SOURCE.equals(aType))
            {
                assetType = ScoAsset.TYPE_SOURCE;
            }
            else if (TYPE_DOCUMENT_META.equals(aType) ||
                     TYPE_TRACKING_META.equals(aType))
            {
                assetType = ScoAsset.TYPE_META;
            }
            else
            {
				throw invalidValue(ELE_ASSET, ATTR_TYPE, aType);
            }

            String aLoc = ele.getAttributeValue(ATTR_LOCATION);
            if (null != aLoc && !LOCATION_FILE.equals(aLoc))
            {
                throw invalidValue(ELE_ASSET, ATTR_LOCATION, aLoc);
            }

            if (!validateOnly && null != assetType)
            {
                // Create and store an Asset for this type.
                if (ScoAsset.TYPE_META == assetType && null != metadataAsset) 
                    asset = metadataAsset;
                else 
                {
                    asset = addAsset(ctx, sco, assetType, inputAsset, startingPhysicalId);
                    if (ScoAsset.TYPE_META == assetType)
                        metadataAsset = asset;
                    else if (ScoAsset.TYPE_OUTPUT == assetType)
                        outputAsset = asset;
                }

                assetDir = new File(serverPath + asset.getString(Asset.PHYSICAL_PATH));
                assetDir.mkdirs();
            }
      
            // Copy all <file>'s used by the asset.
            if (ele.getChildren(ELE_FILE, ns).isEmpty())
            {
                throw missingElement(ELE_FILE);
            }
            Iterator iFiles = ele.getChildren(ELE_FILE, ns).iterator();
            
            while (iFiles.hasNext())
            {
                // Copy the file.
                try 
                {
                    Element e = (Element)iFiles.next();
                    String href = e.getAttributeValue(ATTR_HREF);
                    validateFile(packageDir, null, href, ELE_FILE);
                    
                    if (null != assetDir)
                    {
                        if( TYPE_DOCUMENT_META.equals(aType) ||
                            TYPE_TRACKING_META.equals(aType))
                        {
                            String meta =  TYPE_DOCUMENT_META.equals(aType)?
                                DOCUMENT_METADATA_FILE : TRACKING_METADATA_FILE;
                            File from = new File(packageDir, href);
                            File to = new File(assetDir, meta);
                            ShellUtil.copyFile(from.getPath(), to);
                        }else{
                            copyFile(packageDir, assetDir, href);
                            if (TYPE_TRANSCRIPT_FILE.equals(e.getAttributeValue(ATTR_FILE_TYPE)))
                                TranscriptManager.closeTranscriptFile(new File(assetDir, href));
                        }
                    }
                    
                    
                    // If this is a tracking-meta-data then create its assets.
                    if( TYPE_TRACKING_META.equals(aType) )
                    {
                        File trackingFile = new File(assetDir, TRACKING_METADATA_FILE);
                        TrackingMetadata trackingMeta = 
                            new TrackingMetadata(ctx, sco, trackingFile, outputAsset);
                        
                        if( !validateOnly )
                            m_assets.addAll( trackingMeta.getAssets() );
                    }

                    // Create entry.
                    // 
                    // For package of type document-source each file
                    // becomes an entry.
                    if( TYPE_SOURCE.equals(aType) )
                    {
                        // Only create entry in the absence of child
                        // <entry> elements.
                        // 
                        if( null == ele.getChild(ELE_ENTRY, ns ) && 
                            !validateOnly )
                        {
                            BuildInput.
                                createAssetEntry(m_assets, asset, href, 0, 0);
                        }
                    }
                }
                // Missing files are tolerated for document-source assets.
                catch (FileNotFoundException ex)
                {
                    if (!TYPE_SOURCE.equals(aType))
                        throw ex;
                    else
                        logger.warn("Ignoring exception: " + ex.getMessage());
                }
            }

            // Create asset entries.
            Iterator iEntries = ele.getChildren(ELE_ENTRY, ns).iterator();
            while (iEntries.hasNext())
            {
                Element e = (Element)iEntries.next();

                String href = e.getAttributeValue(ATTR_HREF);
                href = validateFile(packageDir, commonDir, href, ELE_ENTRY);
                int w = TextUtil.parseInt(e.getAttributeValue(ATTR_WIDTH), -1);
                int h = TextUtil.parseInt(e.getAttributeValue(ATTR_HEIGHT), -1);

                if (!validateOnly)
                    BuildInput.createAssetEntry(m_assets, asset, href, w, h);
            }
        }

    }

    // Create Asset and ScoAsset and add them to m_assets
    private Asset addAsset(Context ctx, Id sco, String assetType,
                           Asset inpAsset,
                           long startingPhysicalId) throws Exception
      {
        Asset asset = BuildInput.createAsset(ctx, m_assets, sco, assetType, startingPhysicalId);
        BuildInput.createScoAsset(m_assets, sco, assetType, asset, startingPhysicalId);
        return asset;
      }

    /**
     * Strip a trailing "*" from path; any other wildcard ("*" or "?")
     * is rejected.
     */
    private String cleanWildcards(String path) throws Exception
    {
        if (path.endsWith("*"))
        {
            path = path.substring(0, path.length() -1);
        }

        if (path.indexOf("*") >= 0 || 
            path.indexOf("?") >= 0)
        {
            throw error("cleanWildcards '" + path + "': unsupported wildcards");
        }

        return path;
    }

      /**
       * Make sure path points to existing file. Return path with
       * "server:" prefix removed so that it can be used to calculate
       * other paths using different baseDir (i.e.server assets instead
       * of package assets)
       */
    private String validateFile(File packageBase, File serverBase, 
                                String path, String element ) throws Exception {
        
        if (null == path || path.length() == 0)
        {
          throw error("element <" + element + "> empty filename");
        }

        File base = packageBase;
        String fPath = path;
        File f;

        if (null != serverBase && path.startsWith("server:"))
        {
            base = serverBase;
            fPath = fPath.substring(7);
            f = new File(base, fPath);
        }
        else
        {
            f = new File(base, cleanWildcards(fPath));
        }

        if (!f.exists()) 
        {
            throw new FileNotFoundException("element <" + element + 
                                            "> file does not exist: '" 
                                            + path + "'");
        }

        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ?
            basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix))
        {
          throw error("element <" + element + 
                      "> invalid path: '" + path + "'");
        }

        return fPath;
    }
    
    /**
     * Copy the given file or directory relative to srcDir to a corresponding
     * subpath relative to destDir.
     */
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
            dest.mkdirs();
            ShellUtil.copyFiles(src, dest, null);
        }
    }

    protected static  Exception missingElement(String ele) {
        return new Exception("missing required element <" + ele + ">");
    }

    protected static  Exception missingAttribute(String ele, String attr) {
        return new Exception("missing required attribute <" + ele + "/@" + attr + 
                             ">");
    }

    protected static Exception invalidValue(String ele, String attr,
                                            String val) {
        return new Exception("<" + ele + "/@" + attr + 
                             "> : invalid or unsupported value '" + val + "'");
    }

    protected static Exception error(String msg) {
        return new Exception(msg);
    }

    /**
     * Return the icon value specified by this package.
     */
    public String getIcon() {
        return m_icon;
    }

    /**
     * Return the records (fields, assets and sco assets) collected from the package.
     */
    public List getAssets() {
        return m_assets;
    }

    /**
     * Determine flash vs HTML5 publish format.
     *
     * Return true if the launch file is SWF else return false.
     *
     * @param manifestFolder
     *          Location of manifest file.
     * @param manifestFile
     *          Name of manifest file.
     */
    public static boolean isLaunchSWF(File manifestFolder, String manifestFile) throws Exception
    {
        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, ELE_ENTRY);

        if( launchFile != null && launchFile.length() > 3 )
            if( !launchFile.substring(launchFile.length()-3).toLowerCase().equals("swf") )
                return false;

        return true;
    }

	/**
     * Return true if the launch file is SWF, or if the package was
     * generated by Adobe Captivate with a version above 6 or a version
     * containing "_"; else return false.
     *
     * @param manifestFolder
     *          Location of manifest file.
     * @param manifestFile
     *          Name of manifest file.
     */
    public static boolean isLaunchAICC(File manifestFolder, String manifestFile) throws Exception
    {
        String launchFile = getBreezeAttribute(manifestFolder, manifestFile, ELE_ENTRY);

        if( launchFile != null && launchFile.length() > 3 )
            if( !launchFile.substring(launchFile.length()-3).toLowerCase().equals("swf") )
			{
				String generator=getBreezeAttribute(manifestFolder, manifestFile, ATTR_GENERATOR);
				if(generator != null && generator.toLowerCase().contains(TYPE_CAPTIVATE))
				{
					String generatorVersion=generator.substring(TYPE_CAPTIVATE.length()+1,generator.length());
					if(generatorVersion != null && generatorVersion.toLowerCase().contains("_"))
						return true;
					else
					{
						try
						{
							int generatorNumber = Integer.parseInt(generatorVersion);
							if(generatorNumber <= 6 )
								return false;
							else
								return true;
						}
						catch(Exception e)
						{
							return false;
						}
					}
				}
				else
					return false;
			}
        return true;
    }

    /**
     * Get Breeze Manifest attribute
     */
    public static String getBreezeAttribute(File manifestFolder, String manifestFile, String elementType)
      throws Exception
    {
        File breezeManifest = new File(manifestFolder, manifestFile);
        Document manifestDoc = SAXParserFactory.getSAXBuilder().build(breezeManifest);

        // Read <breeze-manifest> document.
    
        Element root = manifestDoc.getRootElement();
        Namespace ns = root.getNamespace();
		try
		{
			if( elementType.equals(ATTR_GENERATOR) )
			{
                return root.getAttributeValue(ATTR_GENERATOR);
			}
        

			// Read <document>.
			Element ele = root.getChild(ELE_DOCUMENT, ns);
			// Read <assets> / <asset>'s.
			List assets = root.getChild(ELE_ASSETS, ns).getChildren(ELE_ASSET, ns); 
            
            if( elementType.equals(ATTR_ICON) )
            {
                return ele.getAttributeValue(ATTR_ICON);
            }
                
            // For each <asset>...
			Iterator iAssets = assets.iterator();
			while (iAssets.hasNext()) 
			{
				// Determine type.
				ele = (Element) iAssets.next();
				String aType = ele.getAttributeValue(ATTR_TYPE);
             
				if( elementType.equals(TYPE_TRACKING_META) || elementType.equals(TYPE_DOCUMENT_META) )
				{
					// Look through the <file>'s of the asset.
					Iterator iFiles = ele.getChildren(ELE_FILE, ns).iterator();
					while (iFiles.hasNext()) 
					{
						Element e = (Element) iFiles.next();
						String href = e.getAttributeValue(ATTR_HREF);
						
                        
						if( TYPE_TRACKING_META.equals(aType) && elementType.equals(TYPE_TRACKING_META) )
						{
							return href;
						}
	
						if( TYPE_DOCUMENT_META.equals(aType) && elementType.equals(TYPE_DOCUMENT_META) )
						{
							return href;
						}
					}
				}
        
                if( elementType.equals(ELE_ENTRY) )
				{
					Iterator iEntries = ele.getChildren(ELE_ENTRY, ns).iterator();
					while (iEntries.hasNext()) 
					{
						// first asset entry.
						Element e = (Element) iEntries.next();
						return e.getAttributeValue(ATTR_HREF);
					}
				}
			}
		}
		catch( Exception e )
		{
			return "";
		}
		return "";
    }

    /**
     * Create breeze manifest.
     */
    protected static Document createManifest(String version)
    {
        if (null == version)
        {
            version = "1.0";
        }

        Element manifest = new Element(ELE_MANIFEST);
        manifest.setAttribute(ATTR_VERSION, version);
      
        return new Document(manifest);
    }

    /**
     * Add document element.
     */
    protected static void addDocument(Document doc, String icon,
                                      String duration, String sCount)
    {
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

    /**
     * Add asset element.
     */
    protected static void addAsset(Document doc, String aType, List entries)
    {
        Element manifest = doc.getRootElement();
            Element assets = manifest.getChild(ELE_ASSETS);
        if (null == assets)
        {
            assets = new Element(ELE_ASSETS);
            manifest.addContent(assets);
        }

        Element asset = new Element(ELE_ASSET);
        if (null != aType) 
        {
            asset.setAttribute(ATTR_TYPE, aType);
        }

        if (null != entries)
        {
            Iterator i = entries.iterator();
            while (i.hasNext()) 
            {
              asset.addContent((Element)i.next());
            }
        }

        assets.addContent(asset);
    }

    protected static Element createAssetEntry(String href, long width, long height)
    {
        Element aEntry = new Element(ELE_ENTRY);
        if (null != href)
        {
            aEntry.setAttribute(ATTR_HREF, href);
        }
        aEntry.setAttribute(ATTR_WIDTH, Long.toString(width));
        aEntry.setAttribute(ATTR_HEIGHT, Long.toString(height));

        return aEntry;
    }

    protected static Element createAssetFile(String href)
    {
        Element aFile = new Element(ELE_FILE);
        if (null != href)
        {
            aFile.setAttribute(ATTR_HREF, href);
        }
        return aFile;
    }

	// Register the 'validate-package' command with the "Main" framework.

	static {
		Main.addCommand("validate-package", BreezePackage.class);
	}

	private final static String COMMAND_NAME = "validate-package";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println 
				("usage: "+COMMAND_NAME+" <path>/breeze-manifest.xml");
			System.exit(1);
		}
		
		String manifest = args[0];

		try {
			new BreezePackage(null, null, new File(manifest), 
												null, 0, null, null);
		}
		catch (Exception e) {
			System.err.println("Fatal error: " + e.getMessage());
			System.exit(1);
		}

    }

    public BreezePackage() {}
}

/*
 * Serves files over HTTP for a servlet request, choosing among three paths: one fixed file behind
 * a parent handler's action check, a zip of several requested URLs, or a file found by mapping the
 * request URI. URI mapping yields a TranscriptMapping. It is cached per session cookie and base
 * URL in a shared LRU map; on a cache miss it comes from a "map-content" dispatch, which may
 * instead produce redirects, error pages or a meeting launcher. sendFile then checks the path,
 * handles download and zip variants and conditional GET, and streams the bytes. Methods other than
 * GET and HEAD go to a per-mapping WebDAV servlet. A missing file is retried once after the cached
 * mapping is dropped; after that, FileNotFoundException reaches service, which shows a no-data
 * page or a zone redirect.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.Link;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.LRUCache;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Globals;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Instances built with a parent handler and a path serve that one file; instances built with only
 * a default handler serve files by URI mapping. Every file-serving helper is static, so all
 * instances share the mapping cache and the error-page handler.
 */
public class ContentHandler extends Handler {

    private static final Logger     logger   = Logger.getLogger(ContentHandler.class);

    /**
     * Size of the byte buffer used by each read and write when copying a file to the response, so
     * a 200000-byte file takes four passes of up to 65536 bytes.
     */
    private static int              BUF_SIZE   = 65536;         // buffer size
    /**
     * URLs under this prefix map straight to ConfigProperty.webCommonPath, with no lookup, no
     * account prefix and no transcript.
     */
    private static final String     COMMON_PATH = "/common/";
    /**
     * A base URL containing this segment marks customization content, which gets the logo fallback
     * and, on retry, falls back to the common folder.
     */
    private static final String     CUSTOM_PATH = "/custom/";

    /**
     * Request parameter whose value "zip", in any case, makes service bundle all contentUrl values
     * into one zip download.
     */
    private static final String     DOWLOAD_TYPE = "download_type";
    /**
     * Repeated request parameter; each value is a URI resolved the same way as a mapped request
     * and added to the zip.
     */
    private static final String     CONTENT_URL = "contentUrl";
    /**
     * Base names of the logo files that sendMappedFile recovers from a .gif or .jpg of the same
     * name when the .png is missing.
     */
    private static final String     BANNER_LOGO = "banner_logo";
    private static final String     IMG_LOGOPILL = "img_logoPill";
    private static final String     DOT_PNG = ".png";
    private static final String     DOT_GIF = ".gif";
    private static final String     DOT_JPG = ".jpg";


    /**
     * The three HTTP date layouts accepted in If-Modified-Since, each tried in order until one
     * parses. SimpleDateFormat keeps parse state, so sendFile locks each instance while using it.
     */
    private static final SimpleDateFormat[]   formats    = {
                                                     new SimpleDateFormat(
                                                            "EEE, dd MMM yyyy HH:mm:ss zzz",
                                                            java.util.Locale.US),
                                                     new SimpleDateFormat(
                                                            "EEEEEE, dd-MMM-yy HH:mm:ss zzz",
                                                            java.util.Locale.US),
                                                     new SimpleDateFormat(
                                                            "EEE MMMM d HH:mm:ss yyyy",
                                                            java.util.Locale.US)
                                                    };
    /**
     * Set by the default-handler constructor and read by the static helpers as the error-page and
     * launcher handler; the error paths cast it to HTMLHandler. A later construction replaces it
     * for every instance.
     */
    private static Handler m_defaultHandler;
    /**
     * Maps each session cookie to a HashMap from base URL to TranscriptMapping. When
     * ConfigProperty.cacheMap is zero or less, getMapping always misses and putMapping and
     * invalidateMapping do nothing.
     */
    private static final Map m_sessions = new LRUCache(ConfigProperty.cacheMap);
    /**
     * Non-null only for instances built with a path; it then decides whether m_path may be served.
     */
    private Handler m_parent = null;
    private String m_path = null;

    public ContentHandler(RequestHandler rh, Handler h, String path) throws Exception {
        this(h, path);
    }

    /**
     * The path is appended to webCommonPath as given, with no separator added, so it must already
     * carry any separator the common path lacks.
     */
    public ContentHandler(Handler h, String path) throws Exception {
        if (null == path) {
            throw new Exception("'file' attribute must be specified with 'content' protocol.");
        }
        m_parent = h;
        m_path = ConfigProperty.webCommonPath + path;
    }

    /**
     * Leaves m_parent null, so service maps each request URI itself, and replaces the static
     * error-page handler that all instances share.
     */
    public ContentHandler(RequestHandler rh, Handler defaultHandler) {
        /*
         * Load the HTML handler with default response values, used to
         * display error pages.
         */
        m_defaultHandler = defaultHandler;
    }

    /**
     * Dispatches one request to the fixed-file, zip or mapped-file path. Any FileNotFoundException
     * raised on the way, from a failed path check, an unresolved zip entry or a missing file on
     * retry, is turned here into a zone redirect or a no-data page.
     */
    public void service (Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try {
            if (null != m_parent) {
                // The parent parses and executes its own action first, so it can refuse access
                // before any file is touched.
                ActionRequest areq = m_parent.parseRequest(ctx, req);
                ActionResponse aresp = m_parent.execute(ctx, areq);
                // Only the exact OK status object serves the file. retry is passed as true, so a
                // missing file throws at once rather than trying a remapping that does not apply
                // to a fixed path.
                if (ActionResponse.OK == aresp.getStatus()) {
                    sendFile(null, m_path, true, ctx, servlet, req, resp);
                } else {
                    m_parent.parseResponse(ctx, areq, aresp, req, resp);
                }
            } else if (req.getParameter(DOWLOAD_TYPE) != null && req.getParameter(DOWLOAD_TYPE).equalsIgnoreCase("zip")) {
                sendZippedContent (ctx, servlet, req, resp, false);
            } else {
                sendMappedFile(ctx, servlet, req, resp, false);
            }
        } catch (FileNotFoundException e) {
            // A zone configured with a redirect for this server name sends the client there
            // instead of showing an error page.
            String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), req.getServerName());
            if (null != redirectTo) {
                RedirectHandler.sendZoneRedirect(ctx.getZone(), ctx, req, resp);
                return;
            }

            /*
             * Show the no-data page when the file is not found.
             */
                StatusException se = new StatusException.NoData();
                // The no-data page is the Link registered for the NoData code in the default
                // handler's status table; a fresh HTMLHandler built for that link's destination
                // renders the status.
                HTMLHandler h = (HTMLHandler) m_defaultHandler;
                Link l = h.m_feature.status.get( se.getCode());
                h = new HTMLHandler(RequestHandler.LCUI, l.destination);
                ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
                ActionResponse aresp = new ActionResponse();
                aresp.setDisplayStatus(se);
                h.parseResponse( ctx, areq, aresp, req, resp);
            }
        }
    
    /**
     * Method to send the zipped file to end user
     * 
     * @param ctx ctx
     * @param servlet servlet
     * @param req req
     * @param resp resp
     * @param retry boolean
     * @throws Exception exception
     */
    private static void sendZippedContent (Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, boolean retry) throws Exception {
        // Builds one zip from all requested URLs. A single URL that cannot be mapped aborts the
        // whole download with FileNotFoundException, and service handles it.
        String [] contentURLs = req.getParameterValues(CONTENT_URL);
        // createTempFile reserves a unique name in the upload base folder; the file is then
        // deleted and recreated as a directory with the same name to collect the copies.
        File defaultTempFolder = new File(MultipartHandler.m_basePath);
        File tmpFolder = File.createTempFile("zipfolder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        // This only applies if the folder is still present and empty at JVM exit; the normal path
        // removes it with ShellUtil.delete after zipping.
        tmpFolder.deleteOnExit();
        Vector<TranscriptMapping> downloadedTranscript = new Vector<TranscriptMapping>();
        for (int i = 0; i < contentURLs.length; i++) {
            String uri = contentURLs[i];
            StringBuffer path = new StringBuffer();
            // Fills path with the physical file path and returns the mapping, or null when the
            // content service refuses or cannot map the URI.
            TranscriptMapping m = getFilePath(ctx, servlet, req, resp, uri, path);
            if (m == null) {
                // throw file not found exception.
                throw new FileNotFoundException();
            }
            // Checks that the path stays under the mapping's folder or the common folder, installs
            // the asset if needed, and returns the path with #lang# replaced.
            String contentPath = getFileFromCluster(ctx, path.toString(), m);

            File file = new File (contentPath);
            // Files with the same name from different URLs must not overwrite each other in the
            // flat folder. For example, a second notes.pdf is stored as notes1.pdf and a third as
            // notes2.pdf, because count starts at 1 and grows after each clash.
            File destFile = new File(tmpFolder + File.separator + file.getName());
            Integer count = 1;
            String filename = file.getName();
            int dotPos = filename.lastIndexOf('.');
            String ext = filename.substring(dotPos);
            while (destFile.exists()) {
                destFile = new File(tmpFolder + File.separator + filename.substring(0, dotPos) + count.toString() + ext);
                count++;
            }
            // Directories and missing files are skipped. destFile then does not exist and its
            // length reads as 0, so that URL adds no bytes to any transcript.
            if(file.exists() && (!file.isDirectory())) {
                ShellUtil.copyFile(contentPath ,destFile);
            }

            // check if file exists and size is 0
            long size = destFile.length();
            // Only mappings bound to a transcript, with a non-empty copied file, are counted. Each
            // adds its own file size, so the same mapping can appear more than once.
            if (null != m.transcriptId && 0 != size) {
                m.incrementBytesDown(size);
                downloadedTranscript.add(m);            
            }
        }       // End of Content loop

        // Now create a zipped file.
        File tmpZipFile = File.createTempFile("zipfile", ".zip");
        ShellUtil.zip(tmpFolder, tmpZipFile);
        ShellUtil.delete(tmpFolder);

        // The attachment name comes from the localized message for the request's language, so
        // every zip download in one language shares the same file name.
        String defaultDownloadZipFilename = (String)LocalizedMessages.getMessage(ctx.getLanguage(), "default-download-zipname", true);
        resp.setHeader("Content-Disposition",  "attachment;filename=" + defaultDownloadZipFilename);
        resp.setContentType(ShellUtil.getMimeType(tmpZipFile.getName()));

        // Copies the zip to the response in BUF_SIZE chunks until read returns -1; the input
        // stream is closed even if the client write fails.
        FileInputStream in = new FileInputStream(tmpZipFile);
        try {
            OutputStream out = resp.getOutputStream();
            byte [] buf = new byte[BUF_SIZE];
            int len;
            while ((len = in.read(buf, 0, BUF_SIZE)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }

        tmpZipFile.delete();

        // Transcript hits are queued only after the whole zip has been written, so a failed
        // download records nothing.
        for (int i = 0; i < downloadedTranscript.size(); i++) {
            TranscriptMapping transcriptMap = downloadedTranscript.get(i);
            if (null != transcriptMap.transcriptId) {
                m_hitList.add(transcriptMap);
            }
        }
    }

    /**
     * Resolves the request URI to a TranscriptMapping, handles every non-file outcome (redirects,
     * auth challenge, error page, meeting launcher, WebDAV) and otherwise streams the file through
     * sendFile. When called with retry true, a missing customization file falls back to the common
     * folder, and a missing file then ends in FileNotFoundException.
     */
    private static void sendMappedFile(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, boolean retry) throws Exception {

        // Check if accessed url (wrong account) is for proper CQ Publish server, if not, then redirect to it
        if (DataManager.isEventUrl(req.getRequestURL().toString())) {
            // The account is found from the requested host name and compared by database id with
            // the session's account. A mismatch is only redirected when a publish server URL is
            // configured; a slash is added to that URL if it does not end with one.
            Id reqAccountId = AccountManager.getAccountByDomainName(ctx, req.getServerName()).getId(Account.ID);
            Id ctxAccountId = ctx.getAccount();
            if (reqAccountId.getDatabaseId() != ctxAccountId.getDatabaseId() &&
                    ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()) {
               // redirect to cq publish for wrong account in the form: CQ-PUB-HOST/CQ-ERROR-URL?error=wrong-account&accountId=<ACCOUNT-ID>
                 String cqPubServer = ConfigProperty.cqPublishServerURL.endsWith("/") ? ConfigProperty.cqPublishServerURL : ConfigProperty.cqPublishServerURL + "/";
                 String cqErrorPage = cqPubServer + ConfigProperty.cqServerErrorPageURL + "?error=wrong-account&accountId=" + reqAccountId.getDatabaseId();
                 BaseServlet.sendRedirect(resp, cqErrorPage);
                 return;
            }
        }

        // Every method other than GET and HEAD, including POST, is handed to the WebDAV servlet
        // once the mapping is found.
        boolean isDAV = !req.getMethod().equals("GET") && !req.getMethod().equals("HEAD");

        // The URI is decoded twice: as UTF-8 for mapping, and with the platform default charset.
        // The second form is kept because a stored file may have a name that only that decoding
        // matches (see below).
        String path = URLDecoder.decode(req.getRequestURI(), "utf-8");
        String badEncodingPath = URLDecoder.decode (req.getRequestURI());

        // A decoded URI with no slash at all is treated as the root path.
        path = (path.indexOf('/') >= 0) ? path : "/";
        TranscriptMapping m;
        if (path.startsWith(COMMON_PATH)) {
            m = new TranscriptMapping();
            m.baseUrl = COMMON_PATH;
            m.physicalPath = ConfigProperty.webCommonPath;
        } else {
            // Prefix URL with account info if not already set.
            if (! path.startsWith("/_a")) {
                try {
                    Long accountId = ctx.getAccount().getDatabaseId();
                    path = "/_a" + accountId + path;
                    badEncodingPath = "/_a" + accountId + badEncodingPath;
                } catch ( Exception e ) {
                }
            }
            // Looks for a cached mapping whose base URL is this path or one of its parent folders.
            m = getMapping(ctx.getCookie(), path);

            if (null == m) {
                
                // regular authentication in case we haven't checked yet
                if ((null != req.getHeader("Authorization")) && (null == req.getAttribute("XAUTH")) && (! ctx.isLoggedIn()) && (false == checkAuthorization(ctx, req, resp, path))) {
                    return;
                }
                
                m = new TranscriptMapping();
                
                ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);
                rq.set("host", req.getServerName());
                rq.set("path", path);
                
                ActionResponse aresp = new ActionResponse();
                // The content service receives the host and the account-prefixed path and, on
                // success, returns a "mapping" row.
                ctx.dispatch("map-content", rq, aresp, false);
                if (ActionResponse.OK == aresp.getStatus() && aresp.contains("mapping")) {
                    Row result = (Row) aresp.getResponse("mapping");
                    // A meeting mapping keeps only its base URL and sco id, with the common folder
                    // as its physical path and no transcript, ticket or modify flag.
                    if (result.contains("is-meeting") && result.getBoolean("is-meeting")) {
                        // This request will be handled by launcher, so for the moment we only care about common path.
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        m.physicalPath = ConfigProperty.webCommonPath;
                    } else {
                        String physicalPath = result.getString("physical-path");
                        // An empty physical path means common content, a path already under
                        // basePath is used as is, and anything else is relative to contentPath.
                        // For example, "12/34/" becomes contentPath + "12/34/" by plain
                        // concatenation.
                        if (physicalPath.length() == 0) {
                            m.physicalPath = ConfigProperty.webCommonPath;
                        } else if (physicalPath.startsWith(ConfigProperty.basePath)) {
                            m.physicalPath = physicalPath;
                        } else {
                            m.physicalPath = ConfigProperty.contentPath + physicalPath;
                        }
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        if (result.contains("asset-id")) {
                            m.asset = result.getString("asset-id");
                        }
                        // The transcript id, ticket and modify flag later drive byte counting, the
                        // WebDAV deploy lookup and WebDAV permission.
                        m.transcriptId  = result.getId("transcript-id");
                        m.ticket        = result.getString("ticket");
                        m.modify        = result.getBoolean("modify");
                        if (result.contains("link-transcript-id")) {
                            m.linkTranscriptId  = result.getString("link-transcript-id");
                        }
                    }
                    // Cached under its base URL for this session cookie, so later requests
                    // anywhere under that base skip the dispatch.
                    putMapping(ctx.getCookie(), m);
                } else {
                    // Content that must be fetched over a secure connection is redirected. The
                    // host is chosen in order: the zone's redirect for the secure host, then the
                    // account domain, then the context host, then ConfigProperty.secureHost. The
                    // URL is the admin protocol, that host, the secure path from the status, and
                    // the original query string if there was one.
                    if (aresp.getStatus() instanceof StatusException.NoAccess.NotSecure) {
                        String secure = ConfigProperty.getZoneRedirect(ctx.getZone(), ConfigProperty.secureHost);
                        if (null == secure) {
                            String accountName = null;
                            try {
                                accountName = ctx.getAccountDomain();
                            } catch (Exception e) {
                                accountName = null;
                            }
                            if (accountName != null) {
                                secure = accountName;
                            } else {
                                String host = ctx.getHost();
                                if (host != null && !host.isEmpty()) {
                                    secure = host;
                                } else {
                                    secure = ConfigProperty.secureHost;
                                }
                            }
                        }
                        StringBuffer dest = new StringBuffer().append(ConfigProperty.adminProtocol).append(secure)
                            .append(((StatusException.NoAccess.NotSecure) aresp.getStatus()).getSecurePath());
                        if (null != req.getQueryString()) {
                            dest.append('?').append(req.getQueryString());
                        }
                        BaseServlet.sendRedirect(resp, dest.toString());
                        return;
                    } else if (aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
                        RedirectHandler.sendZoneRedirect( ((StatusException.NoAccess.WrongZone) aresp.getStatus()).rightZone, ctx, req, resp);
                        return;
                    } else if(aresp.getStatus() instanceof StatusException.CQRedirect){
                        // Only a session that is not logged in, has a known account, has the IDP
                        // feature reported disabled by FeatureManager.isDisabled, and sent
                        // idp-auth=true is passed to the IDP handler. All other cases redirect to
                        // the server URL in the status, with the connect cookie appended.
                        if(!ctx.isLoggedIn()) {
                            Id accountId = null;
                            try{
                                // getAccount throws NoLogin when no account is known; accountId
                                // then stays null and the IDP branch is skipped.
                                accountId = ctx.getAccount();
                            }catch(StatusException.NoAccess.NoLogin e){
                                //this is ok here.
                            }
                            
                            if(accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED) && "true".equals(req.getParameter("idp-auth"))){
                                
                                //force IDP authentication
                                IDPHandler.getInstance().service(ctx, req, resp);
                                return;
                            }
                        }
                        StatusException.CQRedirect cqRedirect = (StatusException.CQRedirect)aresp.getStatus();
                        BaseServlet.sendRedirect(resp, HTMLHandler.appendConnectCookie(ctx,cqRedirect.getCqServerURL()));
                        return;
                    } else {
                    /*
                     * Show the error page mapped for the response status.
                     */
                            HTMLHandler h = (HTMLHandler) m_defaultHandler;
                            // The error page is chosen by the status subcode first, then by its
                            // code. If neither has a link, the shared default handler renders the
                            // error itself; the page's own action runs before the status is set on
                            // its response.
                            Link l = h.m_feature.status.get( aresp.getStatus().getSubcode());
                            if (null == l) {
                                l = h.m_feature.status.get( aresp.getStatus().getCode());
                            }
                            if (null != l) {
                                h = new HTMLHandler(RequestHandler.LCUI, l.destination);
                            }
                            ActionResponse def = h.execute(ctx, rq);
                            def.setDisplayStatus(aresp.getStatus());
                            h.parseResponse( ctx, rq, def, req, resp);
                            return;
                    }
                
                }
            }
         }
         // If the mapped url doesn't match the request URI, then this is a place holder for a meeting launcher URL.
         if (!path.startsWith(m.baseUrl)) {
            ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);
            if (req.getParameter("launcher") != null)
                 rq.set("launcher", req.getParameter("launcher"));
            rq.set("host", req.getServerName());
            rq.set("path", req.getRequestURI());
            rq.set("sco-id", m.sco);
            if (m.linkTranscriptId != null)
                rq.set("link-transcript-id", m.linkTranscriptId);
            rq.set("transcript-id", m.transcriptId);
            rq.set("ticket", m.ticket);
    
                       ActionResponse rp = m_defaultHandler.execute( ctx, rq);
                Map map = rp.getResultMap();
                if (map.get("launcher") != null) {
                    Map launcherRow = (Map)map.get("launcher");
                    String launcher = (String) launcherRow.get("select-launcher");
                    if (launcher.equals("true")) {
                        //send a message to subscriber to tells him to launch a new client
                        Map params = (Map)map.get("launcher-params");
                        String param = (String)params.get("params");
                        // get remote IP        
                        String clientIP = req.getRemoteAddr();
                        param += "&ip=" + clientIP;
                        String mtgLaunchJsp = "/views/mtglaunch.jsp?";
                        req.getRequestDispatcher("/views/mtglaunch.jsp?" + param).forward(req, resp);
                    }
                } else
                    m_defaultHandler.parseResponse( ctx, rq, rp, req, resp);
                    // Runs after either branch, so no file is ever served for a request whose path
                    // falls outside the mapped base URL.
                    return;
         }
        
        
        boolean isCustomizationFile = (m.baseUrl.indexOf(CUSTOM_PATH) != -1);
        // The part of the path below the base URL; base "/_a42/p1/" and path "/_a42/p1/img/x.png"
        // give "img/x.png". The default-decoded form is cut at the same length.
        String file = path.substring(m.baseUrl.length());
        String badEncodingFile = badEncodingPath.substring(m.baseUrl.length());

        // Checks for disabled content on every port except the console port, and only for
        // account-prefixed paths.
        if (path.startsWith("/_a") && ctx.getPort() != ConfigProperty.consolePort) { 
            /*
             * Refuse downloads of disabled content.
             */
            try {
                // Captures the first "/segment/" followed by "output". For
                // "/_a42/p1/output/x.swf", the lazy ".*?" stops before "/p1/", so group 1 is
                // "/p1/".
                Pattern p = Pattern.compile("/_a.*?(/.*?/)output.*");
                Matcher match = p.matcher(path);
                if (match.matches()) {
                    String scoUrl = match.group(1);
                    Row theSco = com.lanvadex.breeze.sco.ScoManager.getScoByURL(ctx, scoUrl);
                    // favour source over sco, if both exist
                    if (!theSco.isNull( Sco.DISABLED )) {
                        throw new StatusException.NoData();
                    } else if (!theSco.isNull(Sco.SOURCE_ID)) {
                        Sco s = new Sco();
                        s.set( Sco.ID, theSco.getLong( Sco.SOURCE_ID ));
                        ctx.fetch(s);
                    }
                }
            } catch (StatusException.NoData se) {
                throw se;               
            } catch (Throwable tt) {
                if (logger.isTraceEnabled())
                    logger.trace("Exception thrown while trying to test if download file is deleted", tt);
                // nothing to do
            }
            
        }

        // The default-decoded file name is preferred when a file with that name exists; otherwise
        // the UTF-8 form is used.
        path = new File(m.physicalPath + badEncodingFile).exists() ? (m.physicalPath + badEncodingFile) : (m.physicalPath + file);
        
        /*Handle the banner logo, if it is
         * not existing in the html banner/pill customization path.
         * Also support fall back for "img_logoPill"
         * */
        if ((isCustomizationFile) && (file.contains(BANNER_LOGO + DOT_PNG) || file.contains(IMG_LOGOPILL + DOT_PNG))
                && (!(new File(path)).exists())) {
            //derive path to serve logo
            int iBanner = path.indexOf(BANNER_LOGO + DOT_PNG);
            int iImg = path.indexOf(IMG_LOGOPILL + DOT_PNG);
            
            // An empty value means neither logo name was found in the path, so no rename is tried.
            String alternatePath = "";
      
            if (iBanner != -1) {
                //build alternate file path
                alternatePath = path.substring(0, iBanner) + BANNER_LOGO + DOT_GIF
                        + path.substring(iBanner + BANNER_LOGO.length() + DOT_PNG.length());
            } else if (iImg != -1) {
                alternatePath = path.substring(0, iImg) + IMG_LOGOPILL + DOT_JPG
                        + path.substring(iImg + IMG_LOGOPILL.length() + DOT_PNG.length());
            }
            
            if (!alternatePath.isEmpty() && (new File(alternatePath).exists())) {
                try {
                    new File(alternatePath).renameTo(new File(path));
                } catch (Exception re) {
                    logger.warn("ContentHandler: Unable to rename file '" + alternatePath + "' to '" + path + "'");
                }
            }
        }
        
        /*
         * When the customized content is not deployed properly
         * this will fall back to common resource.
         */
        if (retry && isCustomizationFile && !new File(path).exists()) {
            invalidateMapping(ctx.getCookie(), m);
            path = ConfigProperty.webCommonPath + file;
        }

        // WebDAV requests skip index.html handling and byte counting; the servlet works from the
        // mapping and the relative file name.
        if (isDAV) {
            webDAV(m, ctx, servlet, req, resp, file);
            return;
        }

        // A folder URL serves its index.html, so "/_a42/p1/" reads "<physical>/index.html".
        if (path.endsWith("/")) {
            path += "index.html";
        }
        
        // sendFile returns 0 for a redirect, a not-modified reply or a retried request whose
        // nested call already counted its own bytes, so those add nothing here.
        long size = sendFile(m, path, retry, ctx, servlet, req, resp);
        // check if file exists and size is 0
        if (null != m.transcriptId && 0 != size) {
            m.incrementBytesDown(size);
            m_hitList.add(m);
        }
    }

    /**
     * Returns both the transcript mapping object and, in bufferPath, the file path to be used.
     * 
     * @param ctx
     * @param servlet
     * @param req
     * @param resp
     * @param uri
     * @param bufferPath
     * @return
     * @throws Exception
     */
    private static TranscriptMapping getFilePath(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, String uri, StringBuffer bufferPath) throws Exception {
        // path decoded with the platform default encoding, for lookup in content store.
        String badEncodingPath = URLDecoder.decode(uri);
        // Resolves one zip entry the way sendMappedFile resolves a request, but with no auth
        // check, redirect, launcher, disabled-content test or logo fallback. Any refused mapping
        // returns null, and the caller turns that into FileNotFoundException.
        String path = URLDecoder.decode(uri, "utf-8");
        path = (path.indexOf('/') >= 0) ? path : "/";
        TranscriptMapping m;
        if (path.startsWith(COMMON_PATH)) {
            m = new TranscriptMapping();
            m.baseUrl = COMMON_PATH;
            m.physicalPath = ConfigProperty.webCommonPath;
        } else {
            // Prefix URL with account info if not already set.
            if (! path.startsWith("/_a")) {
                // Same account prefix as for a direct request, so cached mappings from either path
                // are shared under one key form.
                try {
                    Long accountId = ctx.getAccount().getDatabaseId();
                    path = "/_a" + accountId + path;
                    badEncodingPath = "/_a" + accountId + badEncodingPath;
                } catch ( Exception e ) {
                }
            }
            // Uses the same per-cookie cache, so a mapping found here also serves later direct
            // requests, and the reverse.
            m = getMapping(ctx.getCookie(), path);

            if (null == m) {
                m = new TranscriptMapping();

                ActionRequest rq = new ActionRequest(req.getParameterMap(), ctx);

                rq.set("host", req.getServerName());
                rq.set("path", path);

                ActionResponse aresp = new ActionResponse();
                ctx.dispatch("map-content", rq, aresp, false);
                if (ActionResponse.OK == aresp.getStatus() && aresp.contains("mapping")) {
                    Row result = (Row) aresp.getResponse("mapping");
                    if (result.contains("is-meeting") && result.getBoolean("is-meeting")) {
                        // This request will be handled by launcher, so for the moment we only care about common path.
                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");
                        m.physicalPath = ConfigProperty.webCommonPath;
                    } else {
                        String physicalPath = result.getString("physical-path");

                        if (physicalPath.length() == 0) {
                            m.physicalPath = ConfigProperty.webCommonPath;
                        } else if (physicalPath.startsWith(ConfigProperty.basePath)) {
                            m.physicalPath = physicalPath;
                        } else {
                            m.physicalPath = ConfigProperty.contentPath + physicalPath;
                        }

                        m.baseUrl = result.getString("base-url");
                        m.sco = result.getString("sco-id");

                        if (result.contains("asset-id")) {
                            m.asset = result.getString("asset-id");
                        }

                        m.transcriptId = result.getId("transcript-id");
                        m.ticket = result.getString("ticket");
                        m.modify = result.getBoolean("modify");

                        if (result.contains("link-transcript-id")) {
                            m.linkTranscriptId = result.getString("link-transcript-id");
                        }
                    }

                    // Cached exactly as in sendMappedFile, keyed by the base URL from the content
                    // service.
                    putMapping(ctx.getCookie(), m);
                } else {
                    // if no access - avoid stepping over the client.
                    if (aresp.getStatus() instanceof StatusException.NoAccess.NotSecure) {
                        return null;
                    } else if (aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
                        return null;
                    }
                    return null;
                }
            }
        }

        boolean isCustomizationFile = (m.baseUrl.indexOf(CUSTOM_PATH) != -1);
        String file = path.substring(m.baseUrl.length());

        String badEncodingFile = badEncodingPath.substring(m.baseUrl.length());

        // Same choice of decoded name as in sendMappedFile, with index.html added for a folder
        // URL, and the result written back through bufferPath.
        path = new File(m.physicalPath + badEncodingFile).exists() ? (m.physicalPath + badEncodingFile) : (m.physicalPath + file);

        if (path.endsWith("/")) {
            path += "index.html"; 
        }
        
        bufferPath.append(path);
        return m;
    }

    /**
     * Throws FileNotFoundException if the file lies outside both the given base and the common path.
     *
     * @param file
     * @param base
     * @throws Exception
     * @throws FileNotFoundException
     */
    private static void checkCanonicalPath(File file, String base) throws Exception,
            FileNotFoundException {
        // Both sides are compared in lower case, so "/Store/A/x" counts as inside base "/store/a".
        String canonicalPath = file.getCanonicalPath().toLowerCase();
        // Cache Map appserver/common under base, hence need to check for 2 base paths
        if (! isUnderBase(canonicalPath, base) && ! canonicalPath.startsWith(ConfigProperty.webCommonPath.toLowerCase())) {
            logger.error("Invalid access outside application context: " + canonicalPath);
            throw new FileNotFoundException();
        }
    }

    /**
     * Accepts the base itself or anything below it with a separator after the base, so base
     * "/store/a" accepts "/store/a/x" but not "/store/ab".
     */
    private static boolean isUnderBase(String canonicalPath, String base) {
        if (canonicalPath.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return canonicalPath.startsWith(prefix);
    }

    private static String getFileFromCluster(Context ctx, String path, TranscriptMapping m) throws Exception{
        // The base is the mapping's physical folder, or the common folder when no mapping is
        // given, made canonical and lowercased to match checkCanonicalPath.
        String base = (new File( (m != null) ? m.physicalPath : ConfigProperty.webCommonPath)).getCanonicalPath().toLowerCase();
        
        // The check is made on the path as passed in, before #lang# is replaced.
        checkCanonicalPath(new File(path), base);
    
        /*
         * Allow documents to be downloaded in other languages.
         * If path contains "#lang#" then replace with current language.
         */
        if(path !=null ){
            // "#lang#" is replaced by the session language, so "docs/#lang#/guide.pdf" in French
            // becomes "docs/fr/guide.pdf".
            if(path.indexOf("#lang#") !=-1){
                path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
            }
        }
                
        File file = new File(path);
        
        ActionResponse.Status status = ActionResponse.OK;
        
    
        // Content backed by an asset is installed before it is read. NoData lets the path through
        // unchanged, and any other failed status is thrown as a StatusException.
        if (null != m && null != m.asset) {
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aResp = new ActionResponse();
    
            aReq.set("asset-id", m.asset);
            ctx.dispatch("asset-install", aReq, aResp, false);
            status = aResp.getStatus();
            if (status != ActionResponse.OK) {
                if (status instanceof StatusException.NoData) {
                    //just return the path.
                } else {
                    throw (StatusException)status;
                }
            }
            
        }
        return path;
    }
    
    
    
    /**
     * Streams one file and returns its byte count. Before that it checks the path, substitutes the
     * language, sets up a download or zip of the folder when requested, answers a matching
     * If-Modified-Since with 304, redirects folders, and sets cache-mapping headers. A missing
     * file is either thrown as FileNotFoundException (retry) or sent back through sendMappedFile
     * after invalidating the mapping.
     */
    private static long sendFile(TranscriptMapping m, String path, boolean retry, Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String base = (new File( (m != null) ? m.physicalPath : ConfigProperty.webCommonPath)).getCanonicalPath().toLowerCase();
        checkCanonicalPath(new File(path), base);
        /*
         * Allow documents to be downloaded in other languages.
         * If path contains "#lang#" then replace with current language.
         */
        if(path !=null ){
            if(path.indexOf("#lang#") !=-1){
                path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
            }
        }
        // if 'disableClientCache' is true, don't cache client-side content
        // unless it is from "/appserv/common" directory
        boolean disableClientCache = (ConfigProperty.disableClientCache && ! path.startsWith(ConfigProperty.webCommonPath)) ? true : false;
        
        boolean hasSetContentType = false;
        long    lastModified = 0;
        
        File file = new File(path);
        File tmpFile = null;

        ActionResponse.Status status = ActionResponse.OK;
        
        // For an installed asset, the Last-Modified time is the asset's creation date, not the
        // file's timestamp. When install returns NoData, lastModified stays 0 until a download
        // header step may reset it.
        if (null != m && null != m.asset) {
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aResp = new ActionResponse();

            aReq.set("asset-id", m.asset);
            ctx.dispatch("asset-install", aReq, aResp, false);
            status = aResp.getStatus();
            if (status == ActionResponse.OK) {
                Row result = (Row) aResp.getResponse("asset");
                lastModified = result.getDate("date-created").getTime();
            } else if (status instanceof StatusException.NoData) {
                //just skip.
            } else {
                throw (StatusException)status;
            }
        } else {
            lastModified = file.lastModified();
        }

        // Download handling applies to .ppt and .ppc files and to any request with a download
        // parameter, and only when the asset step succeeded.
        if ((status == ActionResponse.OK) && (path.endsWith(".ppt") || path.endsWith(".ppc") || (req.getParameter("download") != null))) {
            String fileName = req.getParameter("download");
            // download=true just forces an attachment with the file's own name. "zip" packs the
            // file's folder. Any other value serves the sibling file with that name, named after
            // the requested file.
            if (fileName != null && !fileName.equals(String.valueOf(Boolean.TRUE))) {
                if (fileName.equalsIgnoreCase("zip")) {
                    // A zip needs a mapping whose folder is strictly inside contentPath; the store
                    // root itself, common content and fixed files are refused.
                    if (m == null) {
                        throw new StatusException.NoAccess();
                    }
                    
                    //If physical path is root of contentStore, then wrong request made for zip, hence, deny access.
                    if(ConfigProperty.contentPath.equals(m.physicalPath)) {
                        throw new StatusException.NoAccess();
                    }
                    
                    //If physical path does not start from contentStore, then wrong request made for zip, hence, deny access.
                    if (!m.physicalPath.startsWith(ConfigProperty.contentPath)) {
                        throw new StatusException.NoAccess();
                    }
                    fileName = file.getName();
                    hasSetContentType = true;
                    resp.setContentType(ShellUtil.getMimeType(file.getName()));
                    File tempFolder = new File(MultipartHandler.m_basePath);
                    // The zip is built in a temp file in the upload base, named after the
                    // requested file; it replaces file below and is deleted after streaming.
                    tmpFile = File.createTempFile(file.getName(), ".tmp", tempFolder);
                    
                    // Flag to know if manifest.xml has document-source assets, and metadata element with type external
                    boolean manifestHasSourceElement = false, manifestHasExternalMetadata = false;
                    String trackingMetadataHref = "";
                    File trackingMetadataSource = null;

                    // A manifest beside the file can change what goes into the zip: a missing
                    // tracking-metadata file is replaced from the parent's metadata folder, and a
                    // document-source asset is left out of the rewritten manifest.
                    File manifest = new File(file.getParentFile(), "breeze-manifest.xml");
                    if (manifest.exists()) {
                        Document d = SAXParserFactory.getSAXBuilder().build(manifest);
                        Element assetsElement = d.getRootElement().getChild("assets", d.getRootElement().getNamespace());
                        if (assetsElement != null) {
                            // Find the tracking-metadata asset; if its file is missing, use metadata/tracking-metadata.xml for the zip
                            List assetList = assetsElement.getChildren();
                            for (Iterator assetIterator = assetList.iterator(); assetIterator.hasNext();) {
                                Element ele = (Element) assetIterator.next();
                                // Uses the href of the first file child of a tracking-metadata
                                // asset. Only when that file is missing and
                                // "../metadata/tracking-metadata.xml" exists is the external copy
                                // used, and the search stops there.
                                if ("tracking-metadata".equals(ele.getAttributeValue("type"))) {
                                    Iterator i = ele.getChildren("file", d.getRootElement().getNamespace()).iterator();
                                    if (i.hasNext()) {
                                        Element e = (Element) i.next();
                                        trackingMetadataHref = e.getAttributeValue("href");
                                    }
                                    File trackingMetadataDest = new File(file.getParentFile(), trackingMetadataHref);
                                    if (!trackingMetadataDest.exists()) {
                                        trackingMetadataSource = new File(file.getParentFile().getParentFile(), "metadata/tracking-metadata.xml");
                                        if (trackingMetadataSource.exists()) {
                                            manifestHasExternalMetadata = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // now remove the first "document-source" asset element of manifest
                            for (Iterator assetIterator = assetList.iterator(); assetIterator.hasNext();) {
                                Element ele = (Element) assetIterator.next();
                                if ("document-source".equals(ele.getAttributeValue("type"))) {
                                    assetsElement.removeContent(ele);
                                    manifestHasSourceElement = true;
                                    break;
                                }
                            }
                        }
                        // With a document-source removed, the folder is copied to a work folder
                        // named like the temp file without ".tmp" (for example "a.ppt4821.tmp"
                        // gives "a.ppt4821"). The metadata is added if needed, and the rewritten
                        // manifest overwrites the copy's before zipping.
                        if (manifestHasSourceElement) {
                            
                            // If manifest has "document-source" asset tag, then we need to copy document-content folder contents to a folder and regenerate manifest,
                            // else we should zip the complete folder
                            String tempOutputFolderName = tmpFile.getName();
                            tempOutputFolderName = tempOutputFolderName.substring(0, tempOutputFolderName.lastIndexOf(".tmp"));
                            File tempOutputFolder = new File(tempFolder, tempOutputFolderName);
                            ShellUtil.copyFiles(file.getParentFile(), tempOutputFolder, null);
                            // now modify manifest in tempOutputFolder, write new manifest
                            // If metadata/tracking-metadata.xml file exists, then copy it to location mentioned in manifest
                            if (manifestHasExternalMetadata) {
                                File tempMetadataFile = new File(tempOutputFolder, trackingMetadataHref);
                                if (!tempMetadataFile.getParentFile().exists()) {
                                    tempMetadataFile.getParentFile().mkdirs();
                                }
                                ShellUtil.copyFile(trackingMetadataSource, tempMetadataFile);
                            }
                            BufferedOutputStream os = null;
                            try {
                                // just pick up manifest from tempOutputFolder
                                os = new BufferedOutputStream(new FileOutputStream(new File(tempOutputFolder, "breeze-manifest.xml")));
                                new XMLOutputter().output(d, os);
                            } finally {
                                if(os != null) {
                                    os.close();
                                }
                            }
                            // zip tempOutputFolder and delete tempOutputFolder
                            ShellUtil.zip(tempOutputFolder, tmpFile);
                            ShellUtil.delete(tempOutputFolder);
                        }
                    }
                    // Without a document-source, the folder is zipped as is, or copied first only
                    // to place the external metadata at its manifest href.
                    if (!manifestHasSourceElement) {
                        // no changes, copy all content in zip file
                        if (!manifestHasExternalMetadata) {
                            ShellUtil.zip(file.getParentFile(), tmpFile);
                        } else {
                            // if manifest has metadata with type=external, put "tracking-metadata.xml" to the location mentioned by manifest
                            String tempOutputFolderName = tmpFile.getName();
                            tempOutputFolderName = tempOutputFolderName.substring(0, tempOutputFolderName.lastIndexOf(".tmp"));
                            File tempOutputFolder = new File(tempFolder, tempOutputFolderName);
                            ShellUtil.copyFiles(file.getParentFile(), tempOutputFolder, null);
                            File tempMetadataFile = new File(tempOutputFolder, trackingMetadataHref);
                            if (!tempMetadataFile.getParentFile().exists()) {
                                tempMetadataFile.getParentFile().mkdirs();
                            }
                            ShellUtil.copyFile(trackingMetadataSource, tempMetadataFile);
                            ShellUtil.zip(tempOutputFolder, tmpFile);
                            ShellUtil.delete(tempOutputFolder);
                        }
                    }
                    // From here on the zip is sent, while path still names the requested file for
                    // the content-type and cache checks.
                    file = tmpFile;
                } else {
                    hasSetContentType = true;
                    resp.setContentType(ShellUtil.getMimeType(file.getName()));
                    // The sibling is resolved in the requested file's folder and checked against
                    // the base again. The attachment name stays the requested one: "a.ppt" with
                    // download=b.ppt sends b.ppt's bytes as "a.ppt".
                    file = new File(path.substring(0, path.lastIndexOf("/") + 1) + fileName);
                    fileName = path.substring(path.lastIndexOf("/") + 1);
                    checkCanonicalPath(file, base); 
                }
            } else {
                fileName = file.getName();
            }
            // The attachment name is UTF-8 percent-encoded with URLEncoder, so "a b.ppt" is sent
            // as "a+b.ppt". The headers are only added when the file exists.
            if (file.exists()) {
                lastModified = file.lastModified();
                // file name is sent utf-8 encoded
                resp.addHeader("Content-Disposition",  "attachment; filename*=\"utf-8''" + java.net.URLEncoder.encode(fileName, "utf-8") + "\"");
                resp.addHeader("Content-Transfer-Encoding", "binary");
            }
        }

        // On the first pass, the cached mapping is dropped and the whole request is mapped again
        // with retry true. The nested call writes the response, so this call returns 0.
        if (! file.exists()) {
            if (retry) {
                throw new FileNotFoundException();
            }
            invalidateMapping(ctx.getCookie(), m);
            /*
             * When the customized content is not deployed properly
             * this will fall back to common resource.
             * invalidate mapping and recurse.
             */
            sendMappedFile(ctx, servlet, req, resp, true);
            return 0;
        }
        
        // .msi files get a fixed generic type. Other types come from the servlet context by file
        // extension and may be null when unknown.
        if (! hasSetContentType) {
            if (path.endsWith(".msi")) {
                resp.setContentType("application/unknown");
            } else {
                resp.setContentType(servlet.getServletContext().getMimeType(path));
            }
        }

        // A folder without a trailing slash is redirected to the same URI with a slash added,
        // which the next request turns into index.html.
        if (file.isDirectory()) {
            path = req.getRequestURI() + "/";
            BaseServlet.sendRedirect(resp, ctx.getProto() + path);
            return 0;
        }

        String ifLast;
        if (disableClientCache) {
            ifLast = null;
        } else {
            ifLast = req.getHeader("If-Modified-Since");
        }

        // Conditional GET is skipped when caching is disabled or the context reports a proxy.
        // Unparseable dates are ignored, leaving date null.
        if (null != ifLast && null == ctx.getProxy()) {
            Date date = null;
            for (int i = 0; null == date && i < formats.length; ++i) {
                // what it takes to be thread safe...
                try {
                    synchronized (formats[i]) {
                        date = formats[i].parse(ifLast);
                    }
                } catch (java.lang.NumberFormatException e) {
                } catch (java.text.ParseException pe) {
                }
            }

            // HTTP dates carry whole seconds, so the timestamp is cut to seconds before comparing;
            // 12345 ms becomes 12000 ms. The cut value is also what Last-Modified gets when this
            // block runs.
            lastModified -= lastModified % 1000;

            // Only an exact match gets 304. An older or newer client date gets the full file.
            if (null != date && date.getTime() == lastModified) {
                if (ConfigProperty.httpTrace) {
                    logger.info( "...Not-Modified");
                }

                resp.setStatus( HttpServletResponse.SC_NOT_MODIFIED);

                return 0;
            }
        }

        // The length is taken before streaming and cast to int for the header; the returned long
        // is the size used for transcript byte counts.
        long size = file.length();

        resp.setContentLength((int) size);
        if (disableClientCache) {
            // don't cache on client side
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache, max-age=0");
            logger.info("...Don't cache content on client");
        } else {
            resp.setDateHeader("Last-Modified", lastModified);
        }

        // Set for mapped content only: a cache-relative form of the file actually sent, from
        // formatForCache.
        if (null != m) {
            resp.setHeader("X-Breeze-Cache", formatForCache(file.toString()));
        }

        // map header from the base url to the cache path of the content
        if (null != m && null != m.baseUrl) {
            String physicalPath = m.physicalPath;
            if (physicalPath.indexOf("-V/") != -1 && m.sco != null) {
                physicalPath = TextUtil.replace(physicalPath, "-V/", "-" + DAL.getScoVersion(ctx, m.sco) + "/");
            }
            //add the version number to the common url path
            if (m.baseUrl.startsWith(COMMON_PATH) && !(ConfigProperty.version.startsWith("Test"))) {
               physicalPath = TextUtil.replace(physicalPath, "common/", "common-" + ConfigProperty.version + "/");
            }
            resp.setHeader(m.baseUrl.startsWith(COMMON_PATH) ? "X-Breeze-Public-Map" : "X-Breeze-Private-Map", 
            	m.baseUrl + "," + formatForCache(physicalPath));
        }

        FileInputStream in = new FileInputStream(file);

        try {
            OutputStream out = resp.getOutputStream();
            byte [] buf = new byte[BUF_SIZE];
            int len;

            while ((len = in.read(buf, 0, BUF_SIZE)) >= 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }

        // Delete zip file
        if (tmpFile != null) {
            tmpFile.delete();
        }

        return size;
    }

    /**
     * Looks up the path, then each parent folder with a trailing slash, and stops before "/". For
     * "/_a42/p1/img/x.png" it tries that path, "/_a42/p1/img/", "/_a42/p1/" and "/_a42/". The
     * method is static synchronized, so it shares the class lock with putMapping.
     */
    private static synchronized TranscriptMapping getMapping(String cookie, String base) {
        if (ConfigProperty.cacheMap > 0) {
            Map map = (Map) m_sessions.get( cookie);

            if (null == map) {
                return null;
            } else {
                while (base.lastIndexOf('/') > 0) {
                    if (map.containsKey( base)) {
                        return (TranscriptMapping) map.get( base);
                    }

                    // lastIndexOf starts two characters from the end so that a trailing slash is
                    // skipped and the cut lands on the parent folder's slash.
                    base = base.substring( 0, base.lastIndexOf( '/', base.length() - 2) + 1);
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Creates the per-cookie map on first use and keys the mapping by its base URL, so getMapping
     * finds it for any path whose parent walk reaches that exact string.
     */
    private static synchronized void putMapping(String cookie, TranscriptMapping m) {
        if (ConfigProperty.cacheMap <= 0) {
            return;
        }

        Map map = (Map) m_sessions.get( cookie);

        if (null == map) {
            m_sessions.put( cookie, map = new HashMap());
        }

        map.put( m.baseUrl, m);
    }

    /**
     * Method to invalidate the cached base path.
     * @param cookie String
     * @param m TransctiptMapping
     */
    private static void invalidateMapping(String cookie, TranscriptMapping m) {
        // Removes only this mapping's base URL entry; other mappings for the same session stay
        // cached.
        if (ConfigProperty.cacheMap <= 0) {
            return;
        }
        Map map = (Map) m_sessions.get( cookie);
        if (null != map) {
            map.remove( m.baseUrl);
        }
    }
    
    /**
     * Turns an absolute path into a cache-relative one with forward slashes: contentPath +
     * "12\\a.pdf" becomes "content/12/a.pdf". Paths under neither root get the literal "xxx".
     */
    private static String formatForCache(String path) {
        String relPath;

        if (path.startsWith( ConfigProperty.webCommonPath)) {
            relPath = "appserv/common/" + path.substring(ConfigProperty.webCommonPath.length()).replace( '\\', '/');

            return relPath;
        } else if (path.startsWith( ConfigProperty.contentPath)) {
            return "content/" + path.substring(ConfigProperty.contentPath.length()).replace( '\\', '/');
        } else {
            return "xxx";
        }
    }

    /**
     * Returns null; this handler does its work in service and never acts through the
     * request/execute cycle.
     */
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        return null;
    }

    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        return null;
    }

    /**
     * Sets status 500 as text/plain. A StatusException result is passed to the shared default
     * handler, which may overwrite both; any other status is written as its text.
     */
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
        resp.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType( "text/plain");
        
        if (aresp.getStatus() instanceof StatusException) {
            m_defaultHandler.parseResponse(ctx, req, aresp, rreq, resp);
        } else {
            resp.getWriter().println(aresp.toString());
        }
    }

    /**
     * Check auth
     *
     * @param ctx Context
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param path String
     * @return boolean
     * @throws Exception
     */
    private static boolean checkAuthorization(Context ctx, HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        // Only Basic credentials are accepted. The value after the 6-character "Basic " prefix is
        // base64-decoded as UTF-8 and split at the first colon, so "user:pa:ss" logs in "user"
        // with password "pa:ss".
        String auth = req.getHeader("Authorization");

        if ((null != auth) && auth.startsWith("Basic ")) {
            ActionRequest areq = new ActionRequest( new HashMap(), ctx);
            
            auth = new String(TextUtil.base64decode(auth.substring(6)), "UTF-8");
            int split = auth.indexOf( ':');
            areq.set("login", auth.substring(0, split));
            areq.set("password", auth.substring(split + 1));
    
            ActionResponse aresp = new ActionResponse();

            // The login is dispatched for the session's account. Success returns true without
            // writing anything; failure sends 401 with a Basic challenge and the status text.
            areq.set("account-id", ctx.getAccount());
            ctx.dispatch("login", areq, aresp, false);

            if (ActionResponse.OK == aresp.getStatus()) {
                return true;
            } else {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Durin\"");
                resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, aresp.getStatus().toString());

                return false;
            }
        } else {
            // A missing or non-Basic header gets the same challenge with a fixed message, so the
            // client can retry with credentials.
            resp.setHeader("WWW-Authenticate", "Basic realm=\"Durin\"");
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED, "Speak friend and enter.");

            return false;
        }
    }
    
    /**
     * Tomcat WebDAV servlet limited to one mapping's folder: its resource root is replaced with a
     * root over the mapping's physical path, and request URIs are read relative to the mapping's
     * base URL.
     */
    private static class SandboxWebdavServlet extends WebdavServlet {
        static final long serialVersionUID = 1;
        
        private String m_baseUrl;
        private final WebResourceRoot m_root;
        
        public SandboxWebdavServlet(String baseUrl, WebResourceRoot root) {
            m_baseUrl = baseUrl;
            m_root = root;
        }

        @Override
        public void init() throws ServletException {
            super.init();
            // super.init sets up resources from the web application, so the field is replaced
            // afterwards; assigning it before would be overwritten.
            resources = m_root;
        }

        protected String getRelativePath(HttpServletRequest request) {
            String reqURI = request.getRequestURI();
            String baseURL = m_baseUrl;
            // When the base carries an "/_aX" prefix that the request URI lacks, the prefix
            // segment is dropped from the base: "/_a42/p1/" becomes "/p1/", so "/p1/x" still
            // resolves.
            if (! reqURI.startsWith(baseURL) && baseURL.startsWith("/_a") && ! reqURI.startsWith("/_a") && baseURL.indexOf("/", 1) > 0) {
                // work around for legacy orphan transcripts that have url without "/_aX"(X = account id)
                // reqURL looks like "/_2955/..."
                baseURL = baseURL.substring(baseURL.indexOf("/", 1)); 
            }
            // Length minus one keeps the base's trailing slash: base "/_a42/p1/" and URI
            // "/_a42/p1/img/x.png" give "/img/x.png".
            return reqURI.substring( baseURL.length() - 1);
        }
    }
    
    /**
     * Creates the mapping's WebDAV servlet on first use under the class lock, then serves outside
     * the lock. A PUT is then reported for cluster deployment unless DISABLE_WEBDAV_CLUSTER_SYNC
     * is configured.
     */
    private static void webDAV(TranscriptMapping m, Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp, String file) throws Exception {
        synchronized (ContentHandler.class) {
            if (null == m.davContext) {
                // Only mappings that the content service marked modifiable get a servlet. The
                // servlet is stored on the mapping, so later requests through the same cached
                // mapping reuse it.
                if (! m.modify) {
                    // hard security - cannot be circumvented by unexpected code branches
                    throw new StatusException.NoAccess.Denied();
                }

                // ensure files are expanded
                ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
                ActionResponse aResp = new ActionResponse();

                aReq.set("asset-id", m.asset);
                // The asset is installed before the servlet is built, so its files are in the
                // physical folder the root exposes.
                ctx.dispatch("asset-install", aReq, aResp, true);

                // the transcript's files, in the web application's context, are what the WebDAV servlet serves
                WebResourceRoot root = new StandardRoot(((WebResourceRoot) servlet.getServletContext()
                        .getAttribute(Globals.RESOURCES_ATTR)).getContext()) {
                    @Override
                    protected WebResourceSet createMainResourceSet() {
                        // The main resource set points the whole root at the mapping's physical
                        // folder, so WebDAV paths start at that folder rather than at the web
                        // application.
                        return new DirResourceSet(this, "/", m.physicalPath, "/");
                    }
                };
                // The root must be started before the servlet uses it. init(config) stores the
                // servlet config and then calls the overridden init(), which installs this root.
                root.start();
                (m.davContext = new SandboxWebdavServlet( m.baseUrl, root)).init(servlet.getServletConfig());
            }
        }

        // Runs outside the lock, so different requests can use the same servlet at the same time.
        m.davContext.service( req, resp);
        
        // Cluster synchronization for files uploaded through WebDAV
        // Will not execute this function if the property DISABLE_WEBDAV_CLUSTER_SYNC is present
        if (!ConfigProperty.getPropertyMap().containsKey("DISABLE_WEBDAV_CLUSTER_SYNC")) {
            // Only PUT uploads are deployed. The asset is found by the mapping's ticket, and the
            // file is named as the asset's physical path plus the path relative to the base URL
            // that sendMappedFile passed in.
            if( req.getMethod().equalsIgnoreCase("put")) {
                Row assetInfo = DAL.getAssetInfoByTicket(ctx, m.ticket);
                ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
                ActionResponse deployResp = new ActionResponse();
                
                deployReq.set("server", ConfigProperty.hostName);
                deployReq.set("server-ticket", ConfigProperty.hostTicket);
                deployReq.set("file", assetInfo.getString("physical-path") + file);
                deployReq.set("asset-id", assetInfo.getId("asset-id"));
                ctx.dispatch("file-deploy", deployReq, deployResp);
            }
        }
    }
}

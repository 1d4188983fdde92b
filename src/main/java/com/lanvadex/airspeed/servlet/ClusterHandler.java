/*
 * Moves content files between cluster nodes and runs actions on other nodes over HTTP on the
 * cluster port. One node serves and the other fetches. On the serving side, requests to
 * /api/cluster pass a port check in parseRequest and a ticket check in execute. A request with an
 * action is dispatched in a fresh "cluster" context and its response is returned as XML. A request
 * without one streams the named file or folder in a binary layout. On the fetching side,
 * getFolderOrFile reads that layout back into the local content path, and callAction either
 * dispatches locally or calls a remote node and rebuilds its XML reply into an ActionResponse.
 * Every path read or written goes through resolveInBase, so it stays inside
 * ConfigProperty.contentPath.
 */
package com.lanvadex.airspeed.servlet;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;

public class ClusterHandler extends Handler
{
    private static final Logger logger = Logger.getLogger(ClusterHandler.class);

    /**
     * Used both to register this handler and to build the request URLs the fetching side sends to
     * other nodes, so both ends must agree on it.
     */
    private static final String BASE_PATH = "/api/cluster";

    private static final String FOLDER_REQ = "folder";

    private static final String FILE_REQ = "file";

    private static final String ACTION_REQ = "action";

    private static final String LOG_HEADER = "CLUSTER";

    /**
     * Buffer size for copying file data: each read or write moves at most this many bytes.
     */
    private static final int CHUNK_SIZE = 65536;

    /**
     * Registers one shared instance under BASE_PATH with the request handler; it must run before
     * any cluster request can be routed here.
     */
    public static synchronized void initialize() throws Exception
    {
        RequestHandler.LCUI.registerHandler(ClusterHandler.BASE_PATH, new ClusterHandler());
    }

    @Override
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception
    {
        // Requests that arrive on any port other than the configured cluster port are rejected as
        // a format error before they are parsed.
        if (req.getServerPort() != ConfigProperty.clusterPort)
            throw new StatusException.Invalid.Format("cluster-port", 1);
        
        return new ActionRequest(req.getParameterMap(), ctx);
    }

    @Override
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception
    {
        // Every call must carry the shared host ticket; without it, no action is dispatched and no
        // file is served.
        if (!ConfigProperty.hostTicket.equals(req.getString("ticket")))
            throw new StatusException.NoAccess();

        ActionResponse aResp = new ActionResponse();

        // Without an action parameter the response stays empty here, and parseResponse streams
        // files instead.
        if (req.contains(ClusterHandler.ACTION_REQ)) {
            try {
                // Run the action in a separate cluster context
                ctx = new Context("cluster");
                // The dispatch uses the new context, not the caller's, so its state and queued
                // work belong to this cluster request only.
                ctx.dispatch(
                    req.getString(ClusterHandler.ACTION_REQ),
                    req,
                    aResp);

                // Queued actions must run before the context is closed; otherwise work queued
                // during dispatch would be dropped.
                ctx.runQueuedActions();
            } finally {
                ctx.close();
            }
        }

        return aResp;
    }

    @Override
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp)
            throws Exception
    {
        long startTime = System.currentTimeMillis();

        String caller = null;

        try {
            // The ticket is checked again here because this method decides on its own whether to
            // stream files.
            if (!ConfigProperty.hostTicket.equals(req.getString("ticket")))
                throw new StatusException.NoAccess();

            if (!req.contains(ClusterHandler.ACTION_REQ)) {
                resp.setContentLength(Integer.MAX_VALUE);
                
                File base = new File(ConfigProperty.contentPath);
                List<File> files = null;
                // caller is only used in log lines; it stays null for action requests and for
                // failures raised before this point.
                caller = req.contains("host") ? req.getString("host") : "unknown";
                
                boolean exists = false;
                String name;
                
                // A folder request sends the folder's recursive listing. Any other request without
                // an action is treated as a single-file request named by the file parameter.
                if (req.contains(ClusterHandler.FOLDER_REQ)) {
                    // Send folder
                    File path = ClusterHandler.resolveInBase(base, req.getString(ClusterHandler.FOLDER_REQ));
                    exists = path.exists();
                    name = path.getPath();
                        
                    files = ShellUtil.listRecurse(path);
                } else {
                    files = new ArrayList<File>();
                    // Send single file
                    File file = ClusterHandler.resolveInBase(base, req.getString(ClusterHandler.FILE_REQ));
                    name = file.getPath();                    
                        
                    exists = file.exists();
                    files.add(file);
                }
    
                // When the requested path is missing, the error is logged and NoData is thrown
                // before anything is written to the stream.
                if (!exists) {
                    Log.custError.log(
                        ClusterHandler.LOG_HEADER,
                        "ES_CLUSTER_FILE_TRANSFER_ERROR",
                        new String[] { name, caller });

                    ClusterHandler.logger.error(ClusterHandler.LOG_HEADER + " " + name + " does not exist and cannot be sent to " + caller + ".");
                    throw new StatusException.NoData();
                }

                byte[] data = new byte[ClusterHandler.CHUNK_SIZE];

                DataOutputStream out = new DataOutputStream(resp.getOutputStream());
                // Layout: an int count of entries. Then, for each entry, a UTF path relative to
                // the content base, a long last-modified time, a boolean directory flag, a long
                // length and exactly that many bytes. getFolderOrFile reads the entries back in
                // this same order.
                out.writeInt(files.size());

                int filesSent      = 0;
                long fileBytesSent = 0;
                long sendStart     = System.currentTimeMillis();

                for (Iterator<File> i = files.iterator(); i.hasNext(); /**/) {
                    File file = i.next();
                    // Directories are sent with length 0, so no data follows their header.
                    long length = (file.isDirectory()) ? 0 : file.length();
                    // The base's canonical path is cut off the front, leaving a path relative to
                    // the base. For base /data/content and file /data/content/a/b.txt, the name
                    // sent is "/a/b.txt".
                    name = file.getCanonicalPath().substring(base.getCanonicalPath().length());
                    
                    out.writeUTF(name);
                    out.writeLong(file.lastModified());
                    out.writeBoolean(file.isDirectory());
                    out.writeLong(length);
                    
                    long startTimeMillis = System.currentTimeMillis();
                    long remainingBytes = length;
                    
                    // Only entries with bytes to send are read, counted in filesSent and logged,
                    // so directories and empty files are missing from the total.
                    if (length > 0) {
                        InputStream in = new FileInputStream(file);
                        int count;
    
                        try {
                            while (-1 != (count = in.read(data))) {
                                out.write(data, 0, count);
                                remainingBytes -= count;
                                fileBytesSent += count;
                            }
    
                            // The bytes read must add up to the length already written in the
                            // header. If the file changed size while it was sent, the stream is
                            // closed so the receiver's fixed-length read fails too.
                            if (0 != remainingBytes) {
                                out.close();

                                throw new Exception(file.getName() + " truncated!");
                            }
                        } catch (Exception e) {
                            // Any read failure, including the size mismatch above, is logged
                            // against the file and caller and then reported as NoServer.
                            Log.custError.log(
                                ClusterHandler.LOG_HEADER,
                                "ES_CLUSTER_FILE_TRANSFER_ERROR",
                                new String[] { name, caller });

                            ClusterHandler.logger.error(ClusterHandler.LOG_HEADER + " Error sending " + name + " to " + caller);
                            ClusterHandler.logger.error("Exception thrown", e);
                            throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
                        } finally {
                            in.close();                            
                        }

                        ++filesSent;

                        long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                        String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
                        // Converts bytes per millisecond into kilobits per second. For example,
                        // 1048576 bytes in 1000 ms gives 1048576*8000/(1000*1024) = 8192 kbps. A
                        // zero length or sub-millisecond time prints N/A so there is no division
                        // by zero.
                        String xferRate = ((length == 0 || elapsedTimeMillis < 1) ? "N/A" : String.valueOf((length * 8000) / (elapsedTimeMillis * 1024)));

                        ClusterHandler.logger.info(
                            ClusterHandler.LOG_HEADER + " Sent file:\t" 
                          + name + "\t" 
                          + String.valueOf(length) + " bytes\t" 
                          + xferTime + " ms\t"
                          + xferRate + " kbps\t"
                          + "to: " + caller);
                    }
                }

                long elapsedTimeMillis = System.currentTimeMillis() - sendStart;
                String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
                String xferRate = ((fileBytesSent == 0 || elapsedTimeMillis < 1) ? "N/A" : String.valueOf((fileBytesSent * 8000) / (elapsedTimeMillis * 1024)));

                ClusterHandler.logger.info(
                    ClusterHandler.LOG_HEADER + " Total sent:\t" 
                  + String.valueOf(filesSent) + " files\t"
                  + String.valueOf(fileBytesSent) + " bytes\t"
                  + xferTime + " ms\t"
                  + xferRate + " kbps\t");
            } else {
                // Action requests return the ActionResponse that execute filled, written out as
                // XML.
                resp.setContentType("text/xml");

                XMLOutputHandler dh = new XMLOutputHandler(resp.getOutputStream());
                aresp.parse(dh, true, true);
            }
        } catch (StatusException e) {
            // Failures that are StatusExceptions are written to the access log with their own log
            // code and the elapsed whole seconds, then rethrown. Other exceptions skip this entry.
            Log.access.log(
                ClusterHandler.LOG_HEADER,
                e.getLogCode(),
                caller,
                TextUtil.mapToString(req.getMap()),
                String.valueOf((System.currentTimeMillis() - startTime) / 1000),
                e.getCommentParams(),
                null,
                null);

            throw e;
        }

        // Only requests that finished without an exception reach this success entry.
        Log.access.log(
            ClusterHandler.LOG_HEADER,
            "IA_OK",
            caller,
            TextUtil.mapToString(req.getMap()),
            String.valueOf((System.currentTimeMillis() - startTime) / 1000),
            null,
            null,
            null);
    }

    public static void getFolder(Context ctx, String server, String ticket, String folder) throws Exception
    {
        ClusterHandler.getFolderOrFile(ctx, server, ticket, folder, ClusterHandler.FOLDER_REQ);
    }

    public static void getFile(Context ctx, String server, String ticket, String file) throws Exception
    {
        ClusterHandler.getFolderOrFile(ctx, server, ticket, file, ClusterHandler.FILE_REQ);
    }

    public static void getFolderOrFile(Context ctx, String server, String ticket, String folderOrFile, String requestType) throws Exception
    {
        byte[] data = new byte[ClusterHandler.CHUNK_SIZE];

        // The path is URL-encoded, while the ticket and this node's host name are appended as they
        // are. The server uses host only to name the caller in its logs.
        URL address = new URL(
            "http",
            server, 
            ConfigProperty.clusterPort,
            ClusterHandler.BASE_PATH
          + "?" + requestType + "=" + URLEncoder.encode(folderOrFile, "UTF-8")
          + "&ticket=" + ticket
          + "&host=" + ConfigProperty.hostName);

        HttpURLConnection con = (HttpURLConnection) address.openConnection();
        con.setConnectTimeout(ConfigProperty.clusterConnectionTimeout);
        con.setReadTimeout(ConfigProperty.clusterReadTimeout);
        File base = new File(ConfigProperty.contentPath);

        try {
            // A failed connect is logged with this host, the server and the port, and surfaces as
            // NoServer in the context's language.
            con.connect();
        } catch (Exception e) {
            Log.custError.log(
                ClusterHandler.LOG_HEADER,
                "ES_CLUSTER_CON_BROKEN",
                new String[] { ConfigProperty.hostName, server, Integer.toString(ConfigProperty.clusterPort) });

            ClusterHandler.logger.error(ClusterHandler.LOG_HEADER + " error connecting to " + server, e);
            throw new StatusException.NoAccess.NoServer(ctx.getLanguage());
        }

        boolean createdTopFolder = false;
        
        // Want to delete the top folder if there is an error, for now just use this
        // for folders rather than handling errors for the file owner setting
        if (ClusterHandler.FOLDER_REQ.equals(requestType)) {
            // The folder is resolved before any data is read, so a name that escapes the content
            // base is rejected and the connection released before anything is written.
            File folder;
            try {
                folder = ClusterHandler.resolveInBase(base, folderOrFile);
            } catch (StatusException e) {
                con.disconnect();
                throw e;
            }

            // Only a folder created by this call is recorded, so a failed transfer deletes what it
            // made and never a folder that was already there.
            if (!folder.exists()) {
                folder.mkdirs();

                createdTopFolder = true;
            }
        }
        
        // Format is: file count, then per file: path, last modified,
        // directory flag, length, data
        String fileName = "<uninitialized>";
        
        try {
            DataInputStream in = new DataInputStream(con.getInputStream());
            // The count comes first; each pass of the loop below reads one entry header in the
            // order the server wrote it.
            int files = in.readInt();

            int     filesReceived     = 0;
            long    fileBytesReceived = 0;
            long    receiveStart      = System.currentTimeMillis();

            while (files-- > 0) {
                fileName      = in.readUTF();
                // last modified time is not used
                in.readLong();
                boolean isDir = in.readBoolean();
                long length   = in.readLong();
                long remainingBytes = length;
                long startTimeMillis = System.currentTimeMillis();
                
                // Each received path is checked against the base again, so an entry that resolves
                // outside it aborts the transfer with NoAccess.
                File file = ClusterHandler.resolveInBase(base, fileName);

                if (isDir)
                    file.mkdirs();
                else {
                    // The parent folder is created first because entries may arrive before the
                    // entry for their own folder.
                    file.getParentFile().mkdirs();

                    OutputStream out = new FileOutputStream(file, false);

                    try {
                        // Reads exactly the announced length in chunks. For example, 150000 bytes
                        // arrive as 65536, 65536 and then 18928. readFully fails if the stream
                        // ends early instead of returning a short count.
                        while (remainingBytes > 0) {
                            int count = (remainingBytes > ClusterHandler.CHUNK_SIZE) ? ClusterHandler.CHUNK_SIZE : (int) remainingBytes;
                            in.readFully(data, 0, count);
                            out.write(data, 0, count);
                            remainingBytes -= count;
                            fileBytesReceived += count;
                        }
                    } finally {
                        out.close();
                    }                    
                }
                
                // Unlike the sending side, every entry is counted here, directories and empty
                // files included.
                ++filesReceived;        
                
                long elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
                String xferRate = ((length == 0 || elapsedTimeMillis < 1) ? "N/A" : String.valueOf((length * 8000) / (elapsedTimeMillis * 1024)));                

                ClusterHandler.logger.info(
                    ClusterHandler.LOG_HEADER + " Received:\t"
                  + file.toString() + "\t"
                  + String.valueOf(length) + " bytes\t"
                  + xferTime + " ms\t"
                  + xferRate + " kbps\t"
                  + "from: " + server);
                
                // Reports progress to the scheduler once per received entry.
                Scheduler.updateJobProgress();
            }

            long elapsedTimeMillis = System.currentTimeMillis() - receiveStart;
            String xferTime = (elapsedTimeMillis < 1) ? "<1" : String.valueOf(elapsedTimeMillis);
            String xferRate = ((fileBytesReceived == 0 || elapsedTimeMillis < 1) ? "N/A" : String.valueOf((fileBytesReceived * 8000) / (elapsedTimeMillis * 1024)));

            ClusterHandler.logger.info(
                ClusterHandler.LOG_HEADER + " Total received:\t"
              + String.valueOf(filesReceived) + " files\t"
              + String.valueOf(fileBytesReceived) + " bytes\t"
              + xferTime + " ms\t"
              + xferRate + " kbps");
        } catch (Exception e) {
            Log.custError.log(
                ClusterHandler.LOG_HEADER,
                "ES_CLUSTER_FILE_TRANSFER_ERROR",
                new String[] { folderOrFile, server });

            ClusterHandler.logger.error(ClusterHandler.LOG_HEADER + " error fetching " + folderOrFile + " '" + fileName + "' from " + server);
            ClusterHandler.logger.error("Exception thrown", e);

            // Only a top folder created by this call is removed. Files already written into a
            // folder that existed before are left in place.
            if (createdTopFolder) {
                File folder = new File(base, folderOrFile);
                ShellUtil.delete(folder);                
            }
            
            // Every failure while receiving, whatever its cause, reaches the caller as NoData
            // after logging.
            throw new StatusException.NoData();
        } finally {
            con.disconnect();
        }
    }

    /**
     * Returns name resolved under base, or throws NoAccess when its canonical path lies outside
     * base. The separator is appended to the prefix so that a sibling such as /data/contentX does
     * not match base /data/content. For example, "../etc" under /data/content becomes /data/etc
     * and is refused.
     */
    private static File resolveInBase(File base, String name) throws Exception
    {
        File file = new File(base, name);
        String basePath = new File(base, "").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        if (!filePath.equals(basePath) && !filePath.startsWith(prefix))
            throw new StatusException.NoAccess();

        return file;
    }

    public static ActionResponse callAction(Context ctx, String server, String ticket, String action, ActionRequest req) throws Exception
    {
        // When the target is this node, the action runs in the caller's context with no HTTP round
        // trip.
        if (ConfigProperty.hostName.equals(server)) {
            ActionResponse resp = new ActionResponse();
            ctx.dispatch(action, req, resp, false);

            return resp;
        } else {
            // The query holds the action name and the request's own parameters. The ticket is
            // added only to the URL, so the query can be logged as it is.
            String query = ClusterHandler.BASE_PATH
              + "?" + ClusterHandler.ACTION_REQ + "="
              + action + req.toQueryString();

            URL address = new URL(
                "http",
                server,
                ConfigProperty.clusterPort, 
                query
              + "&ticket=" + ticket);

            // The ticket is kept out of the log
            ClusterHandler.logger.info(ClusterHandler.LOG_HEADER + " Processing: http://" + server + ":" + ConfigProperty.clusterPort + query);

            Document doc = null;
            HttpURLConnection con = null;

            try {
                con = (HttpURLConnection) address.openConnection();
                con.setConnectTimeout(ConfigProperty.clusterConnectionTimeout);
                con.setReadTimeout(ConfigProperty.clusterReadTimeout);
                con.connect();
                
                try (InputStream resultStream = con.getInputStream()) {
                    doc = new SAXBuilder(false).build(resultStream);
                }
            } catch (Throwable e) {
                // A remote failure is returned as the status of a new response rather than thrown,
                // so callers must check that status.
                Throwable failure = e;

                Log.custError.log(
                    ClusterHandler.LOG_HEADER,
                    "ES_CLUSTER_CON_BROKEN",
                    new String[] { ConfigProperty.hostName, server, Integer.toString(ConfigProperty.clusterPort) });

                ClusterHandler.logger.error("Exception thrown", failure);

                // One level of cause is unwrapped so that a StatusException wrapped by the I/O or
                // parse layer keeps its own status. Anything else becomes an InternalError.
                if (null != failure.getCause())
                    failure = failure.getCause();

                ActionResponse resp = new ActionResponse();

                if (failure instanceof StatusException)
                    resp.setStatus((ActionResponse.Status) failure);
                else
                    resp.setStatus(new StatusException.InternalError(failure));

                return resp;
            } finally {
                if (null != con)
                    con.disconnect();
            }

            // Reaching this line means the reply parsed, so doc is set; its root element becomes
            // the response.
            return new ActionResponse(doc.getRootElement());
        }
    }
}

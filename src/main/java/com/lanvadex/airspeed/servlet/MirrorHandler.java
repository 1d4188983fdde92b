/*
 * Receives a streamed backup of a meeting's files over one long HTTP request and rebuilds them on
 * disk. service resolves the sco-id, logs the start, calls doPut, then dispatches
 * meeting-backup-end and logs the duration. doPut checks the host ticket, then reads
 * length-prefixed command frames (create, write, seek, close, delete, no-op) into a per-meeting
 * temp folder until a read or command throws. Its finally block closes files left open and waits
 * briefly. Unless the meeting has been shut down, it merges the temp tree into the content folder
 * with moveFolders, then deletes the temp folder.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.URLHelper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class MirrorHandler extends Handler {
    private static final Logger logger = Logger.getLogger(MirrorHandler.class);
    public static final String MIRROR_PATH = "/servlet/mirror";
    
    private static final boolean DEBUG = false;
    /**
     * Pause in seconds, taken in doPut's finally block before the meeting state is queried.
     */
    private static final int delaySeconds = 2;
    /**
     * Root under which each meeting's incoming files are staged, one folder per sco-id.
     */
    private static final String m_baseTempPath = ConfigProperty.contentTempPath;
    /**
     * Root the staged tree is merged into.
     */
    private static final String m_basePath = ConfigProperty.contentPath;

    /**
     * Register the mirror handler at MIRROR_PATH.
     * 
     * @throws Exception
     */
    public static synchronized void initialize() throws Exception {
        // The handler has only static fields, so all per-request state lives in locals of service
        // and doPut.
        RequestHandler.LCUI.registerHandler(MIRROR_PATH, new MirrorHandler());
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#parseRequest(com.lanvadex.airspeed.Context,
     *      javax.servlet.http.HttpServletRequest)
     */
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        // Returns null; this handler does its work in service.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#execute(com.lanvadex.airspeed.Context,
     *      com.lanvadex.airspeed.ActionRequest)
     */
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#parseResponse(com.lanvadex.airspeed.Context,
     *      com.lanvadex.airspeed.ActionRequest, com.lanvadex.airspeed.ActionResponse,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
            HttpServletResponse resp) throws Exception {
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#service(com.lanvadex.airspeed.Context,
     *      javax.servlet.http.HttpServlet, javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String appInst = null;
        String appInstName = null;
        long startTime = System.currentTimeMillis();
        // The id may arrive in floating form; parsing it as a double and truncating turns 12345.0
        // into 12345.
        String scoId = String.valueOf((long)Double.parseDouble(req.getParameter("sco-id")));
        
        try {
            // Account and asset ids only enrich the log lines; if the lookup fails, logging falls
            // back to the bare sco-id.
            Row scoInfo = DAL.getScoInfoById(ctx, scoId);
            appInstName = "meetingas3app/" + scoInfo.getString("account-id") + "/" + scoId;
            appInst = "MIRROR " + appInstName + " [session=" + scoInfo.getString("asset-id") + "] : ";
        } catch (Throwable t) {
            logger.error("MIRROR HANDLER Error fetching information for logging", t);
            appInstName = "MEETING " + scoId;
            appInst = "MIRROR ";
        }
        
        try {
            Log.access.log("MEETING", "IA_MEETING_BACKUP_START", appInstName,
                    appInst + " " + URLHelper.getFullRequestURL(req).toString(), "0", new String[]{ConfigProperty.hostName,
                            scoId}, null, null);
            doPut(ctx, req, resp, appInstName, appInst, startTime);
        } catch (StatusException.NoAccess e) {
            // Access denial propagates and skips the end dispatch and end log below; every other
            // failure, including the EOF that normally ends a stream, is logged and swallowed so
            // the backup is still closed out.
            throw e;
        } catch (EOFException e) {
            logger.info("Mirror Handler: reached EOF for meeting " + scoId, e);
        } catch (SocketTimeoutException e) {
            logger.info("Mirror Handler: SocketTimeoutException for meeting " + scoId, e);
        } catch (Throwable e) {
            logger.info("Exception thrown", e);
        }
        
        // A fresh request carrying the host ticket tells the meeting-backup-end action which
        // meeting's backup finished.
        ActionRequest areq = new ActionRequest(new HashMap(), ctx);
        areq.set("sco-id", scoId);
        areq.set("ticket", ConfigProperty.hostTicket);
        ctx.dispatch("meeting-backup-end", areq, new ActionResponse());
        
        // Duration is logged in whole seconds; 125400 ms gives 125.
        Log.access.log("MEETING", "IA_MEETING_BACKUP_END", appInstName,
                appInst + req.getMethod() + " " + URLHelper.getFullRequestURL(req).toString(),
                String.valueOf((System.currentTimeMillis() - startTime)/1000), new String[]{ConfigProperty.hostName,
                        scoId}, ctx.getDBLogicalIO(), 
                           String.valueOf(ctx.getDBRowUpdateCount()));
    }
    
    /**
     * Read mirrored file commands from the request stream into the temp folder,
     * then move the result into the content folder.
     * 
     * @param ctx airspeed context
     * @param req servlet requests
     * @param resp servlet response
     */
    private void doPut(Context ctx, HttpServletRequest req, HttpServletResponse resp, String appInstName, String appInst, long startTime) throws Throwable {
        // The ticket parameter must equal the configured host ticket; a missing parameter also
        // fails, and nothing is read from the stream.
        if(!ConfigProperty.hostTicket.equals(req.getParameter("ticket"))) {
            throw new StatusException.NoAccess();
        }
        
        // Release the connection before entering the long read loop
        ctx.close();
        
        String scoId = String.valueOf((long)Double.parseDouble(req.getParameter("sco-id")));
        logger.info("Mirror Handler: Starting backup for meeting " + scoId);

        DataInputStream in = new DataInputStream(req.getInputStream());
        // Maps each name from a create command to its open file until a close command or the
        // finally block closes it.
        Map fileMap = new HashMap();
        
        try {
            // The loop has no normal exit; it ends only when a read or a command throws, typically
            // EOFException at end of stream, and cleanup then happens in finally.
            while (true) {
                int len = 0;
                
                try {
                    // Each frame starts with a big-endian 4-byte length covering the rest of the
                    // frame; a read timeout just waits for the next frame.
                    len = in.readInt();
                } catch (SocketTimeoutException e) {
                    logger.info("MirrorHandler: waiting for commands");
                    continue;
                }
                
                byte[] dataBlock = new byte[len];
                in.readFully(dataBlock);
                // Frame layout: byte 0 is the command, bytes 1-2 the big-endian name length n, the
                // next n bytes the UTF-8 file name, then any payload; even the no-op carries this
                // name header because it is parsed before the switch.
                byte cmd = dataBlock[0];
                
                int fileNameLength = read16(dataBlock, 1);
                
                String fileName = new String(dataBlock, 3, fileNameLength, "UTF-8");
                switch (cmd) {
                    case 0: {
                        // no-op
                        continue;
                    }
                    case 3: { // write
                        // A write, seek or close for a name with no prior create finds no entry,
                        // and the resulting exception ends the session.
                        RandomAccessFile file = (RandomAccessFile)fileMap.get(fileName);
                        // The payload is a 4-byte data length followed by the data; with a name
                        // length of 5, the length sits at bytes 8-11 and the data starts at byte
                        // 12.
                        int dataLength = read32(dataBlock, 3 + fileNameLength);
                        file.write(dataBlock, 3 + fileNameLength + 4, dataLength);
                        continue;
                    }
                    case 2: { // close
                        RandomAccessFile file = (RandomAccessFile)fileMap.remove(fileName);
                        file.close();
                        continue;
                    }
                    case 1: { // create
                        File f = getTempFile(scoId, fileName);
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                        // Opening in rw mode neither truncates nor replaces an existing temp file,
                        // so old bytes remain until overwritten.
                        RandomAccessFile file = new RandomAccessFile(f, "rw");
                        fileMap.put(fileName, file);
                        continue;
                    }
                    case 5: { // delete
                        // Deletion affects only the staged copy under the temp folder.
                        File fileToDelete = getTempFile(scoId, fileName);
                        fileToDelete.delete();
                        continue;
                    }
                    case 4: { // seek
                        int offset = read32(dataBlock, 3 + fileNameLength);
                        int origin = read32(dataBlock, 3 + fileNameLength + 4);
                        RandomAccessFile file = (RandomAccessFile)fileMap.get(fileName);
                        // Origin 0 seeks from the start and 2 from the end; offset -4 with origin
                        // 2 on a 100-byte file moves to 96, and any other origin throws and ends
                        // the session.
                        if (origin == 0) {
                            file.seek(offset);
                        } else if (origin == 2) {
                            file.seek(file.length() + offset);
                        } else {
                            throw new Exception("Origin " + origin + " not supported.");
                        }
                        continue;
                    }
                    default:
                        logger.info("Mirror Handler: Command " + cmd + " not supported.");
                        continue;
                }
            }
        }
        finally {
            // Entries still present were never closed by the sender, so the stream broke mid-file.
            int numOpen = fileMap.size();
            boolean meetingFilesOpen = false;
            boolean archiveFilesOpen = false;
            Iterator iter = fileMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String fileName = (String)entry.getKey();
                RandomAccessFile file = (RandomAccessFile)entry.getValue();
                file.close();
                logger.error(new StringBuilder().append("MirrorHandler File ").append(fileName).append(" was open ")
                        .append("when the backup connection broke for meeting ").append(scoId).toString());
                
                // A leftover name containing the sco-id counts as a meeting file and anything else
                // as an archive file; the meeting flag later keeps matching paths out of the
                // content folder.
                if(fileName.indexOf(scoId) != -1) {
                    meetingFilesOpen = true;
                } else {
                    archiveFilesOpen = true;
                }
            }
            // The folder getTempFile writes under; it is deleted after either branch below.
            File tempFolder = new File(m_baseTempPath, scoId);
            
            if (numOpen > 0) {
                Log.access.log("MEETING", "EA_MEETING_BACKUP_ERROR", appInstName,
                        appInst + req.getMethod() + " " + URLHelper.getFullRequestURL(req).toString(),
                        String.valueOf((System.currentTimeMillis() - startTime)/1000), new String[]{ConfigProperty.hostName,
                                scoId, String.valueOf(numOpen)}, ctx.getDBLogicalIO(), 
                                   String.valueOf(ctx.getDBRowUpdateCount()));
                      
            }
            
            // Pause briefly before checking the meeting state
            try {
                Object obj = new Object();
                synchronized(obj) {
                    // Waiting on a private object that is never notified just sleeps delaySeconds
                    // * 1000 = 2000 ms; the monitor must be held for wait to be legal.
                    obj.wait(delaySeconds * 1000);   
                }
            } catch (InterruptedException e) {}
            
            // check if layout has been published
            if (DAL.meetingShutdown(ctx, scoId)) {
                // layout has been published, so discard the mirror
                logger.info("MirrorHandler Layout for meeting " + scoId + " has been published so mirrored layout will be discarded.");
            } else {
                // Content of a shut-down meeting is left as published; otherwise the staged tree
                // is merged in.
                File contentFolder = new File(m_basePath);
                // move only files not already present at the destination
                moveFolders(tempFolder, contentFolder, scoId, meetingFilesOpen, archiveFilesOpen);
            }
    
            // delete temp folder
            ShellUtil.delete(tempFolder);
        }
    }
    
    /**
     * Merges src into dest recursively: new entries are renamed into place, existing folders are
     * descended into, and existing files are kept, so their staged copies go when the temp folder
     * is deleted. With meetingFilesOpen, any destination path containing the sco-id is skipped.
     */
    private static void moveFolders(File src, File dest, String meetingScoId, boolean meetingFilesOpen, boolean archiveFilesOpen)
    {
        // Get a listing of files in the folder to move.
        File[] list = src.listFiles();
        // A missing or non-directory source lists as null, so nothing is moved.
        if (list == null) {
            return;
        }
        // For each file/folder in the listing...
        for (int i = 0; i < list.length; i++) {
            File from = list[i];
            File to = new File(dest, from.getName());
            
            if(meetingFilesOpen && to.getPath().indexOf(meetingScoId) != -1) {
                continue;
            }
        
            // If the destination file already exists...
            if (to.exists()) {
                // If the file is a folder, recursively move the files/folders inside it.
                if (to.isDirectory()) {
                    moveFolders(from, to, meetingScoId, meetingFilesOpen, archiveFilesOpen);
                } else {
                    logger.info("moveFolders file '" + to.toString() + "' already exists!");
                }
            } else {
                // Move the file.
                if (!from.renameTo(to)) {
                    // A failed rename, for example across file systems, is only logged; the staged
                    // entry is then removed with the temp folder.
                    logger.info("moveFolders failed to move '" + from.toString() + "' to '" + to.toString() + "'");
                }
            }
        }
    }

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Marker that getTempFile trims sender paths down to, content/ on Unix.
     */
    private static final String CONTENT_FOLDER = "content" + FILE_SEPARATOR;
    
    private File getTempFile(String sco, String name) {
    	File base = new File(m_baseTempPath, sco);
    	// Everything up to and including the first marker is dropped, so /srv/content/7/a.xml for
    	// sco 99 maps to tempRoot/99/7/a.xml; without the marker indexOf gives -1 and the first
    	// seven characters are dropped instead.
    	File file = new File(m_baseTempPath, sco + FILE_SEPARATOR + name.substring(name.indexOf(CONTENT_FOLDER) + CONTENT_FOLDER.length()));
    	try {
    		String basePath = base.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		// The canonical path must be the meeting folder or lie under it; appending the
    		// separator stops a sibling such as 990 passing as inside 99, and names using .. to
    		// climb out are rejected.
    		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
    			throw new IllegalArgumentException("File " + name + " is outside the folder for meeting " + sco);
    		}
    	} catch (IOException e) {
    		throw new IllegalArgumentException("File " + name + " could not be resolved for meeting " + sco);
    	}
    	return file;
    }
    
    /**
     * Read an 32 bit integer from a byte array.
     * 
     * @param bytes array of bytes to read
     * @param offset offset of the first byte in the array
     * 
     * @return big endian 32 bit integer
     */
    public int read32(byte[] bytes, int offset) throws IOException, EOFException {
        // The top byte needs no mask because shifting by 24 discards its sign-extended bits; bytes
        // 00 00 01 02 give 258 and FF FF FF FE give -2.
        return (bytes[offset+3] & 0xFF) |
               (bytes[offset+2] & 0xFF) << 8 |
               (bytes[offset+1] & 0xFF) << 16 |
                bytes[offset] << 24;
    }
    
    private int read16(byte[] bytes, int offset) throws IOException, EOFException {
        // Unsigned big-endian value in 0..65535; bytes 01 00 give 256.
        return (bytes[offset+1] & 0xFF) |
               (bytes[offset] & 0xFF) << 8;
    }
}

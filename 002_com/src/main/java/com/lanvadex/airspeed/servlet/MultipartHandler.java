/*
 * Wraps another handler so it can accept multipart form uploads. parseRequest reads every part
 * with commons-fileupload and binds plain fields into the request. It checks each non-empty file's
 * name against a configured suffix blacklist, keeps the disk-backed items in m_parts, and exposes
 * parallel file, tempfile and fieldName arrays to HTMLHandler. execute delegates to the parent
 * and, on an OK response carrying a files row set, writes the stored parts to the paths those rows
 * name, in the same order. parseRequest must therefore run on the same instance before execute;
 * parseResponse only delegates.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.log4j.Logger;

public class MultipartHandler extends Handler {
    private static final Logger logger = Logger.getLogger(MultipartHandler.class);

    /** parent handler */
    private final Handler m_parent;

    /** uploaded file parts */
    private final List m_parts = new LinkedList();

    /** temp dir for uploaded file parts */
    protected static final String m_basePath = ConfigProperty.contentTempPath;

    /**
     * Constructor.
     *
     * @param parent nested handler
     */
    public MultipartHandler(Handler parent) {
        m_parent = parent;
    }

    public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
        throws Exception
    {
        ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);

        List<String> sourceNames = new ArrayList<String>();
        List<String> tempNames = new ArrayList<String>();
        List<String> fieldNames = new ArrayList<String>();
        
        // parse parts
        DiskFileUpload parser = new DiskFileUpload();
        parser.setHeaderEncoding("UTF-8");
        // A zero threshold sends every non-empty file part straight to a file under m_basePath, so
        // the DeferredFileOutputStream cast below has a file whose path can be recorded.
        parser.setSizeThreshold(0);
        parser.setRepositoryPath(m_basePath);
        // commons-fileupload checks the total size only when the maximum is zero or more, so this
        // negative value leaves the request size unchecked.
        parser.setSizeMax(-2147483648L);
        Iterator i = parser.parseRequest(req).iterator();

        while (i.hasNext()) {
            FileItem part = (FileItem)i.next();
            if (part.isFormField()) {
                // bind form field parts
                areq.set(part.getFieldName(), part.getString("utf-8"));
            } else {
                // accumulate all file parts
                if (part.getSize() > 0) {   
                    // Only parts with at least one byte reach here; empty file inputs are dropped
                    // and never appear in the arrays or in m_parts.
                    DeferredFileOutputStream o =
                        (DeferredFileOutputStream)part.getOutputStream();
                    tempNames.add(o.getFile().getPath());
                    // The check runs on the client's original name, before the character
                    // substitution; a match throws and aborts the whole parse.
                    checkTypeBlackList(part.getName());
                    // if the name contains invalid character we save it with "-"
                    sourceNames.add(part.getName().replaceAll("[\\*\\:]","-"));
                    fieldNames.add(part.getFieldName());
                    // Parts are kept in arrival order because execute pairs them one by one with
                    // the rows of the files response.
                    m_parts.add(part);
                }
            }
        }

        // bind the part array if we got any files back
        if (sourceNames.size() > 0) {
            Map map = areq.getMap();
            // The three arrays are parallel, so index k of file, tempfile and fieldName describes
            // one upload; a part named a:b*.txt in field doc gives file[k] = a-b-.txt and
            // fieldName[k] = doc.
            map.put("file", sourceNames.toArray(new String[0]));
            map.put("tempfile", (Object[])tempNames.toArray(new String[0]));
            map.put("fieldName", fieldNames.toArray(new String[0]));
        }

        // HTMLHandler builds the final request from the combined map, so uploads reach the action
        // as ordinary parameters.
        return HTMLHandler.parseRequest(ctx, areq.getMap());
    }

    /**
     * Check file type against the blacklisted file types
     *
     *
     * @param fileName name of the file
     *
     * @throws Exception if the file is not supported
     */
    private void checkTypeBlackList(String fileName)
        throws Exception
    {
        // A missing name or an unset type list disables the check.
        if (fileName == null || ConfigProperty.contentInvalidTypes == null) {
            return;
        }
        fileName = fileName.toLowerCase();
        // Types are a comma-separated list of suffixes compared in lower case; with .exe,.bat the
        // name Setup.EXE becomes setup.exe, ends with .exe, and is rejected.
        StringTokenizer types = new StringTokenizer(ConfigProperty.contentInvalidTypes.toLowerCase(), ",");
        while (types.hasMoreTokens()) {
             String type = types.nextToken();
             if (fileName.endsWith(type)) {
                logger.info("MultipartHandler file " + fileName + " is invalid.  Types " + ConfigProperty.contentInvalidTypes + " not allowed.");
                throw new StatusException.Invalid.Format("file", 0);
            }
        }
     }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#execute(com.lanvadex.airspeed.Context, com.lanvadex.airspeed.ActionRequest)
     */
    public ActionResponse execute(Context ctx, ActionRequest req)
        throws Exception
    {
        // The parent's action runs first; files are written only if it answers OK and returns a
        // files row set.
        ActionResponse resp = m_parent.execute(ctx, req);
        if (ActionResponse.OK == resp.getStatus() &&
            resp.contains("files")) {

            Iterator parts = m_parts.iterator();
            Iterator files = ((Rows)resp.getResponse("files")).iterator();
            // write each file part into the file record declared
            while (files.hasNext()) {
                // Each row's path is relative to ConfigProperty.contentPath, and the next stored
                // part goes there, so the n-th row receives the n-th uploaded file.
                String path = ConfigProperty.contentPath + ((Row)files.next()).getString("path");
                File file = new File(path);
                // Missing parent folders are created before FileItem.write puts the temp file in
                // place.
                file.getParentFile().mkdirs();
                ((FileItem)parts.next()).write(file);
            }
        }
        // Queued actions run after any file writes, whether or not files were written.
        ctx.runQueuedActions();
        return resp;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#parseResponse(com.lanvadex.airspeed.Context, com.lanvadex.airspeed.ActionRequest, com.lanvadex.airspeed.ActionResponse, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void parseResponse(Context ctx, ActionRequest req,
                              ActionResponse aresp, HttpServletRequest rreq,
                              HttpServletResponse resp) throws Exception {
        m_parent.parseResponse(ctx, req, aresp, rreq, resp);
    }
}

/*
 * Turns a multipart upload into an ActionRequest, lets the parent handler run the action, then
 * writes each uploaded file part to the path that the parent's response names. service calls
 * parseRequest first. parseRequest requires a session or ticket, parses the parts into temp files
 * under the content temp path, may rewrite HTML parts through AntiSamy, and records the kept file
 * parts in m_parts in upload order. execute then pairs each row of the "files" result with the
 * next entry of m_parts, so the two orders must agree. The finally block in service deletes the
 * storage of every recorded part, whatever the outcome.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.AccountFeature;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

public class MultipartHandler extends Handler
{
	private static final Logger logger =
		LogManager.getLogger(MultipartHandler.class);

    private final Handler m_parent;
    /**
     * Holds the non-empty file parts in parse order. execute reads it by position, and service
     * deletes each entry afterwards.
     */
    private final List m_parts = new LinkedList();
    protected static final String m_basePath =
    	ConfigProperty.contentTempPath;

    /**
     * Created by scanHTMLAntiSammy on its first call and reused for every later scan.
     */
    private static AntiSamy as;
    private static Policy policy;

    public MultipartHandler (Handler parent) {
        m_parent = parent;
    }

    public ActionRequest parseRequest (Context ctx, HttpServletRequest req)
        throws Exception
    {
        // Starts from the parameters the container already parsed; multipart form fields are added
        // below with set.
        ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
        // Any one of console port, logged-in session, user ticket or CSRF ticket is enough; with
        // none of them, the request is rejected before any part is read.
        boolean isUser = ctx.isConsolePort() || ctx.isLoggedIn() ||
          ctx.hasUserTicket() || ctx.hasCSRFTicket();

        if (!isUser) {
            logger.error("User not authorized: no session or ticket");
            throw new StatusException.NoAccess.Denied();
        }

        List<String> sourceNames = new ArrayList();
        List<String> tempNames = new ArrayList();
        List<String> fieldNames = new ArrayList ();

        // With a buffer size of 1, any part larger than one byte is written to a temp file under
        // m_basePath instead of being held in memory.
        DiskFileItemFactory factory = DiskFileItemFactory.builder()
                .setBufferSize(1)
                .setPath(Path.of(m_basePath))
                .get();
        JakartaServletFileUpload parser = new JakartaServletFileUpload(factory);

        parser.setHeaderCharset(Charset.forName("UTF-8"));
        // This limit covers the whole request, so exceeding it makes parseRequest throw before any
        // part is handled.
        parser.setSizeMax (ConfigProperty.maxFileUploadSize);
        String fileName, sanitizedFileName, fileData, cleanFileData;
        boolean accountLevelContentSanitizationValue = isSanitizaionEnabled(ctx);
        for (Iterator i = parser.parseRequest(req).iterator(); i.hasNext();) {
            FileItem part = (FileItem)i.next();
            //Content Sanitization logic to scan the html contents
            if ((part.getName() != null)
            && (part.getName().endsWith(".html") || part.getName().endsWith(".htm"))
            && ConfigProperty.sanitizationOnHTMLContentUpload == 1 //static content sanitization property
            && accountLevelContentSanitizationValue) { //account level content sanitization feature
                // The global property must be 1, the account feature must be on, and the name must
                // end in .html or .htm (a case-sensitive match). The part is then read as UTF-8,
                // cleaned, and rebuilt as a new item, and the original's storage is deleted before
                // the replacement takes its place.
                fileData = streamToString(part);
            	cleanFileData = scanHTMLAntiSammy(fileData);
                FileItem sanitizedPart = stringToStream(part,cleanFileData);
                part.delete();
                part = sanitizedPart;
	        }
        	
            // Form fields become request parameters decoded as UTF-8 and never reach the file
            // lists.
            if (part.isFormField()) {
            	areq.set(part.getFieldName(), part.getString(Charset.forName("UTF-8")));
            } else {
            	// File parts of size 0 are skipped: they get no temp name, no checks, and no entry
            	// in m_parts.
            	if(part.getSize() > 0) {
            		String action = req.getParameter("action");
            		// File content is inspected only for the update-customization-details action
            		// with customization-type webappBannerNcui. Content that contains "<svg" and
            		// matches any isUnsafeSvg pattern aborts the whole request with IllegalValue.
            		if(action != null && action.equals("update-customization-details")) {

            			String customizationType = req.getParameter("customization-type");
            			if(customizationType != null && customizationType.equals("webappBannerNcui")) {
            				String fileData1 = streamToString(part);
            				if(fileData1.contains("<svg")) {
            				boolean isUnsafeSvg = isUnsafeSvg(fileData1);
            					if(isUnsafeSvg){
            						throw new StatusException.Invalid.IllegalValue("unsafe-svg", 0);
            					}
            				}
            			}
            		}
            	// Records the temp file holding this part's bytes; it lines up by index with the
            	// file and fieldName lists filled below.
            	DeferredFileOutputStream o = (DeferredFileOutputStream)part.getOutputStream();
            	tempNames.add(o.getFile().getPath());
	            	fileName = FilenameUtils.getName(part.getName());
	            	// getName drops any client directory, so "C:\docs\a*b.txt" becomes "a*b.txt".
	            	// The replace then turns each '*', '\' and ':' into '-', giving "a-b.txt".
	            	sanitizedFileName = fileName.replaceAll("[\\*\\\\:]", "-");
	            	// Both checks run on the cleaned name and reject the upload by throwing
	            	// Invalid.Format.
	            	checkAllowedExtensionList(ctx, sanitizedFileName);
	                checkTypeBlackList(sanitizedFileName, ctx.getIsSWFUploadBlocked());
	                sourceNames.add(sanitizedFileName);
	                fieldNames.add(part.getFieldName());
	                m_parts.add(part);
            	}
            }
        }

        // The three arrays are parallel, so index n of file, tempfile and fieldName describes the
        // same part. They are added only when at least one file part was kept.
        if (sourceNames.size() > 0) {
            areq.getMap().put("file",
                              sourceNames.toArray(new String [0]));
            areq.getMap().put("tempfile",
                              tempNames.toArray(new String [0]));
            areq.getMap().put("fieldName",
                    fieldNames.toArray(new String [0]));
        }

        // The assembled parameter map is passed to HTMLHandler for the rest of request parsing.
        return HTMLHandler.parseRequest(ctx, areq.getMap());
    }

    //Function to check unsafe svg file
    public static boolean isUnsafeSvg(String svgContent) {
       // Regex to detect potentially dangerous patterns
       List<Pattern> dangerousPatterns = List.of(
           Pattern.compile("<\\s*script", Pattern.CASE_INSENSITIVE),      // <script>
           Pattern.compile("on\\w+\\s*=", Pattern.CASE_INSENSITIVE),      // event handlers like onclick
           Pattern.compile("<\\s*foreignObject", Pattern.CASE_INSENSITIVE), // <foreignObject>
           Pattern.compile("xlink:href\\s*=\\s*\"?javascript:", Pattern.CASE_INSENSITIVE), // xlink:href with JavaScript
           Pattern.compile("href\\s*=\\s*\"?data:text/html", Pattern.CASE_INSENSITIVE),     // data:text/html
           Pattern.compile("<\\s*(iframe|object|embed)", Pattern.CASE_INSENSITIVE)          // embedded dangerous tags
       );

       // Check if any dangerous pattern matches
       boolean isMaliciousSvg = dangerousPatterns.stream()
                                                 .anyMatch(p -> p.matcher(svgContent).find());

       // True if any of the six patterns is found anywhere in the text, ignoring case; for
       // example, "<svg onload=x>" matches the on\w+= pattern. The search is a plain text search,
       // so a match inside a comment or attribute value also counts.
       return isMaliciousSvg;
   }

    public void service (Context ctx, HttpServlet servlet,
                         HttpServletRequest req, HttpServletResponse resp)
        throws Exception
    {
        // The finally block deletes every stored part whatever happens, so execute must have
        // written the parts to their final paths before it returns.
        try {
            ActionRequest areq = parseRequest(ctx, req);

            if (ConfigProperty.csrfTokenProtection) {
            	// Requests whose JWT was validated for the Outlook add-in skip the token check.
            	if(!ctx.isJwtValidatedForOutlookAddIn()) {
            		logger.debug("Multipart CSRF token verification");
            		// The token is read from the parsed request map, which includes multipart form
            		// fields. Only its first value is used, and a missing token is passed as null.
            		String[] csrfTokensFromActionRequest = areq.getMap().get("OWASP_CSRFTOKEN");
            		String csrfTokenFromRequest = csrfTokensFromActionRequest != null && csrfTokensFromActionRequest.length > 0 ?csrfTokensFromActionRequest[0]:null;
            		 // On failure the action is not executed, and the finally block still deletes
            		 // the parts.
            		 if (!CSRFProtection.isTokenVerified(req, ctx, resp, csrfTokenFromRequest)) {
                         return;
                     }
                     // Removed after verification so the token is not passed to the action as a
                     // parameter.
                     areq.getMap().remove("OWASP_CSRFTOKEN");
            	}
                 
            }

            ActionResponse aresp = execute(ctx, areq);

            setFilterCookie(ctx, resp);
            parseResponse(ctx, areq, aresp, req, resp);
        }
        finally {
            logger.debug("removing any file upload temp items");

            for (Iterator i = m_parts.iterator(); i.hasNext();) {
                ((FileItem)i.next()).delete();
            }
        }
    }

    /**
     * Returns true only when the global HTML sanitization property is 1, the context has an
     * account, and that account's content sanitization feature is not disabled. A missing login or
     * any other exception is logged and yields false.
     */
    public static boolean isSanitizaionEnabled(Context ctx) {
		Id accountId = null;
		boolean accountLevelContentSanitizationValue = false;
		try {
			if(ConfigProperty.sanitizationOnHTMLContentUpload == 1) {
				accountId = ctx.getAccount();
				if(accountId != null) {
					accountLevelContentSanitizationValue =  !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONTENT_SANITIZATION);
				}
			} 
			logger.info("accountLevelContentSantitizationValue is"+accountLevelContentSanitizationValue);
		} catch (StatusException.NoAccess.NoLogin e) {
			logger.info("No login Error.");
        } catch (Exception e) {
            logger.info("Account Level content sanitization is not configured for this account.");
        }
	
		return accountLevelContentSanitizationValue;
	
	}
   
	/**
	 * Read the whole part and convert it to a string
	 * @param part
	 * @return
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
    private String streamToString(FileItem part) throws IOException, UnsupportedEncodingException  {
    	// Read stream and return as a String
    	try (
    			BufferedInputStream bis = new BufferedInputStream(part.getInputStream());
    			ByteArrayOutputStream buf = new ByteArrayOutputStream();
    	) {
	    	// Copies the part one byte at a time, so the whole content is held in memory before it
	    	// is decoded as UTF-8.
	    	for (int result = bis.read(); result != -1; result = bis.read()) {
	            byte b = (byte)result;
	            buf.write(b);
	        } 
	    	String fileData = buf.toString("UTF-8");
	    	return fileData;
	    }
	}
    
    /**
     * Build a new file item like the given part whose content is the given string
     * @param part
     * @param fileData
     * @return
     * @throws Exception
     */
    private FileItem stringToStream(FileItem part, String fileData) throws Exception  {
    	
    	// The new item copies the field name, content type, form-field flag, file name and headers
    	// from the original, so later code sees the same metadata with the cleaned content.
    	DiskFileItem item = DiskFileItem.builder().setFieldName(part.getFieldName())
        		.setContentType(part.getContentType())
        		.setFormField(part.isFormField())
        		.setFileName(part.getName())
        		.setFileItemHeaders(part.getHeaders())
        		.get();

        // Any write failure is reported as an htmlContent format error instead of the underlying
        // exception.
        try(OutputStream out = item.getOutputStream();){
        	out.write(fileData.getBytes(Charset.forName("UTF-8")));
        } catch(Exception e) {throw new StatusException.Invalid.Format("htmlContent", 0);
        }
        return item;
	}
    
    /**
     * Scans HTML against the AntiSamy policy and returns the cleaned markup. Any scan error, or
     * the policy's EICAR pattern in the input, raises Invalid.Format for htmlContent; a policy
     * load failure raises it for AntisamyPolicy.
     */
    public static String scanHTMLAntiSammy(String fileData) throws Exception {
    	try {
    		// The policy is loaded from policyFileLocation on the first call and kept in static
    		// fields for later calls.
    		if((null == as) || (null == policy)) {
    			policy = Policy.getInstance(ConfigProperty.policyFileLocation);
    			as = new AntiSamy();
    		}
    		CleanResults cr = as.scan(fileData, policy);
    		
    		// Backslashes are stripped from both the pattern text and the file text, and then a
    		// plain substring search runs, so the expression is compared as literal text rather
    		// than as a regex.
    		String EICAR_STRING = policy.getCommonRegularExpressions("EICAR").getPattern().toString().replace("\\", "");
    		if(fileData.replace("\\", "").indexOf(EICAR_STRING) >= 0) {
    			// Adding a message raises the error count checked below, which turns an EICAR
    			// match into a rejection.
    			cr.getErrorMessages().add("Error: EICAR String found in the file");
    		}
    		String cleanHTML = "";
    		int numErrors = cr.getNumberOfErrors();
    		if (numErrors > 0) {
    		   logger.error("ERROR: HTML Content has error. "+numErrors);
    		   throw new StatusException.Invalid.Format("htmlContent", 0);
    		} else {
    			cleanHTML = cr.getCleanHTML();
    		}
    		return(cleanHTML);
    	} catch (PolicyException e) {
    		logger.error("ERROR: Policy file not loaded.");
    		throw new StatusException.Invalid.Format("AntisamyPolicy", 0);
    	}
	}
	
    
    /**
     * Skips the check when there is no name or no configured invalid-type list. Otherwise
     * FileUtil.isValidFileName decides, with the SWF flag passed through, and a rejected name
     * throws Invalid.Format.
     */
    private void checkTypeBlackList (String fileName, boolean isSWFUploadBlocked)
        throws Exception
    {
        if ((null == fileName) || (null == ConfigProperty.contentInvalidTypes)) {
            return;
        } else if (!FileUtil.isValidFileName(fileName, ConfigProperty.contentInvalidTypes, isSWFUploadBlocked)) {
        	logger.error("MultipartHandler file "+fileName+" is invalid.");
            throw new StatusException.Invalid.Format("file", 0);
        }
    }
    
	/**
	 * The allow-list depends on where the upload came from, the UI or a meeting. Any other source
	 * returns without checking, leaving only the type blacklist to apply.
	 */
	private void checkAllowedExtensionList(Context ctx, String fileName)
			throws Exception {
		if (null == fileName) {
			return;
		} else {
			List<String> allowedList = null;
			if (ctx.isRequestContentUploadFromUI()) {
				// upload via UI
				allowedList = ConfigProperty.allowedContentUploadExtensionsUI;
			} else if (ctx.isRequestContentUploadFromMeeting()) {
				// upload from a meeting
				allowedList = ConfigProperty.allowedContentUploadExtensionsMeeting;
			} else {
				return;
			}
			if (!FileUtil.isExtensionAllowed(fileName, allowedList)) {
				
				throw new StatusException.Invalid.Format("file", 0);
			}
		}
	}

    /**
     * Runs the parent action. On OK with a "files" result, writes each stored part to contentPath
     * plus the row's path.
     */
    public ActionResponse execute (Context ctx, ActionRequest req)
        throws Exception
    {
        ActionResponse resp = m_parent.execute(ctx, req);

        if (ActionResponse.OK == resp.getStatus() &&
            resp.contains("files"))
        {
            // Rows and parts are matched by position, so the parent must return the files in the
            // same order and count as the stored parts.
            Iterator parts = m_parts.iterator();
            Iterator files = ((Rows)resp.getResponse("files")).iterator();

            while (files.hasNext()) {
                String path = ConfigProperty.contentPath +
                    ((Row)files.next()).getString("path");
                File file = new File (path);

                // Creates the parent directories first, so the target folder exists when the part
                // is written.
                file.getParentFile().mkdirs();
                ((FileItem)parts.next()).write(Path.of(path));
                // A .zip written for a request carrying a ticket is unzipped into a sibling folder
                // named after it ("a.zip" gives folder "a"), and that folder is then deleted,
                // leaving only the zip. A failed delete is only logged.
                if ((FilenameUtils.getExtension(file.getName()).toLowerCase().equalsIgnoreCase("zip"))
                    && req.contains("ticket")) {

                    File targetDir = new File(file.getParent(), file.getName().replace(".zip", ""));
                    ShellUtil.unzip(file, targetDir, null, false, ctx.getIsSWFUploadBlocked());
					try {
						FileUtils.deleteDirectory(targetDir);
					} catch (IOException io) {
						logger.warn("Zip file " + file.getName() + " can't be deleted.");
					}
                }
            }
        }

        // Queued actions on the context run after the files are in place, whether or not any files
        // were written.
        ctx.runQueuedActions();
        return resp;
    }

    protected void parseResponseInternal (Context ctx,
                                          ActionRequest req,
                                          ActionResponse aresp,
                                          HttpServletRequest rreq,
                                          HttpServletResponse resp)
        throws Exception
    {
        // Response rendering is delegated entirely to the wrapped parent handler.
        m_parent.parseResponse(ctx, req, aresp, rreq, resp);
    }
}

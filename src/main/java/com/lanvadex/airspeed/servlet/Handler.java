/*
 * Base for request handlers. service runs a fixed sequence of parse, execute, set cookie and
 * respond, and subclasses supply the parse and execute steps. Output goes through parseResponse or
 * parseResponseInternal. The class also holds shared helpers for access logging, the BREEZEFILTER
 * cookie, override-key checks and permission bits.
 */
package com.lanvadex.airspeed.servlet;

import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Handler {
    private static final Logger logger = LogManager.getLogger(Handler.class);

    /**
     * Shared by every handler and thread. The synchronized wrapper guards single calls, but
     * iterating it needs a lock on the list itself.
     */
    public static final List<TranscriptMapping> m_hitList = Collections.synchronizedList(new ArrayList<TranscriptMapping>());
    
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ActionRequest areq = parseRequest(ctx, req);
        ActionResponse aresp = execute(ctx, areq);
        // The filter cookie is added before the response is written, because the servlet container
        // ignores cookies added after the response is committed.
        setFilterCookie(ctx, resp);
        parseResponse(ctx, areq, aresp, req, resp);
    }

    public abstract ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception;
    public abstract ActionResponse execute(Context ctx, ActionRequest areq) throws Exception;
    /** Writes the response; handlers override this or parseResponseInternal. */
    public void parseResponse(Context ctx, ActionRequest areq, ActionResponse aresp, HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        parseResponseInternal(ctx, areq, aresp, req, resp);
    }

    protected void parseResponseInternal(Context ctx, ActionRequest areq, ActionResponse aresp, HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        // Reached only when a subclass overrides neither parseResponse nor this method.
        throw new UnsupportedOperationException(getClass().getName() + " writes no response");
    }

    protected void setFilterCookie(Context ctx, HttpServletResponse resp){
    	// A non-empty filter value sets a browser-session cookie (max age -1), the empty string
    	// deletes it with max age 0, and null leaves it untouched. The domain is set only when one
    	// is configured. The deleting cookie uses the same path and domain as the one it replaces.
    	if(ctx.getFilterToCookie() != null && !ctx.getFilterToCookie().equals("")){
    		// Set new filter cookie
    		Cookie newFilterCookie = new Cookie("BREEZEFILTER", ctx.getFilterToCookie());
    		newFilterCookie.setPath("/");
    		newFilterCookie.setMaxAge(-1);
    		if (ConfigProperty.domainCookie != null && ConfigProperty.domainCookie.length() > 0)
    			newFilterCookie.setDomain(ConfigProperty.domainCookie);
    		
    		resp.addCookie(newFilterCookie);
    	}
    	else if (ctx.getFilterToCookie() != null && ctx.getFilterToCookie().equals("")){
    		// Delete filter cookie
    		Cookie deleteFilterCookie = new Cookie("BREEZEFILTER", "");
    		deleteFilterCookie.setPath("/");
    		deleteFilterCookie.setMaxAge(0);
    		if (ConfigProperty.domainCookie != null && ConfigProperty.domainCookie.length() > 0)
    			deleteFilterCookie.setDomain(ConfigProperty.domainCookie);
    		
    		resp.addCookie(deleteFilterCookie);
    	}
    	
    }
    
    protected void logRequest(Context ctx, HttpServletRequest req, ActionRequest areq, ActionResponse resp, long startTime) {
        // For a POST the parameter map is appended in brackets so the logged line holds the posted
        // values. Elapsed time is whole seconds by integer division, so 2500 ms logs as "2".
        Log.access.log(resp.getStatus().getModuleId(),
                resp.getStatus().getLogCode(),
                ctx.getUserDesc(),
                req.getMethod()+" "+URLHelper.getFullRequestURL(req, true)
                    + (req!= null && "POST".equals(req.getMethod()) ? " [" + TextUtil.mapToString(areq.getMap()) + "]" : ""),
                String.valueOf((System.currentTimeMillis() - startTime) / 1000),
                resp.getStatus().getCommentParams(),
                ctx.getDBLogicalIO(), String.valueOf(ctx.getDBRowUpdateCount()));
    }

    protected boolean overrideAccess(String session, String overrideKey) throws Exception {
    	if(session == null || overrideKey == null)
    		return false;

        String checkKey = overrideKey(session);
        // MessageDigest.isEqual compares without stopping at the first differing byte. Without a
        // configured AES key checkKey is null and access is refused.
        if (checkKey != null && MessageDigest.isEqual(checkKey.getBytes(StandardCharsets.UTF_8), overrideKey.getBytes(StandardCharsets.UTF_8)))
            return true;
        return false;
    }

    /** The override key of a session: hex HMAC-SHA256 of "airspeed " and the session under the server's AES key; null without that key. */
    public static String overrideKey(String session) {
        if (ConfigProperty.AESKey == null)
            return null;
        return Hashing.hmacSha256(ConfigProperty.AESKey.getEncoded()).hashString("airspeed " + session, StandardCharsets.UTF_8).toString();
    }

    public static long bitAccess(long bit) {
        // Bit 3 gives 8. Java uses only the low six bits of a long shift count, so bit 64 gives 1.
        return 1L << ((int) bit);
    }

}

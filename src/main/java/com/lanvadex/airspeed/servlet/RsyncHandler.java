package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.servlet.ui.NavBuilder;
import com.lanvadex.airspeed.servlet.ui.XSLT;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves an "rsync" feature: the request runs the feature's actions like an HTML page, and the
 * feature's template turns the response into a plain-text listing for a synchronizing client,
 * never cached.
 */
public class RsyncHandler extends Handler {
    private final HTMLHandler m_parent;

    public RsyncHandler(HTMLHandler parent) {
        m_parent = parent;
    }

    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        return m_parent.parseRequest(ctx, req);
    }

    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        return m_parent.execute(ctx, req);
    }

    protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse resp, HttpServletRequest rreq,
            HttpServletResponse rresp) throws Exception {
        rresp.setContentType("text/plain; charset=UTF-8");
        rresp.setHeader("Cache-Control", "no-cache");
        XSLT.transform(resp, req, new NavBuilder(ctx, m_parent.m_feature, ctx.getAccount()), m_parent.m_feature.template,
                new XSLT.UTF8ServletDest(rresp));
    }
}

package com.lanvadex.airspeed.servlet;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.json.XML;

/**
 * The API handler of one UI (RequestHandler): XMLHandler's request handling, with the answer
 * written as JSON instead of XML when the request came in under the JSON path.
 */
public class APIRequestHandler extends XMLHandler {
    /** Actions that may create a session when LIMITED_XMLAPI_SESSION_CREATION is set. */
    private static final Set<String> SESSION_ACTIONS = Set.of("login", "trusted-login", "initiate-trusted-login", "event-login");

    public APIRequestHandler(RequestHandler rh) {
        super();
    }

    public APIRequestHandler(RequestHandler rh, Handler parent) {
        super(parent);
    }

    public static boolean hasAPIActionThatAllowsSessionCreation(HttpServletRequest req) {
        return req.getParameter("action") != null && SESSION_ACTIONS.contains(req.getParameter("action"));
    }

    @Override
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
            HttpServletResponse resp) throws Exception {
        if (APIRequestType.of(rreq.getRequestURI()) != APIRequestType.JSON) {
            super.parseResponse(ctx, req, aresp, rreq, resp);
            return;
        }
        ctx.runQueuedActions();
        if (null == ctx.getCookie())
            BaseServlet.logoff(ctx, resp);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        aresp.parse(new XMLOutputHandler(bs), true, true);
        resp.addHeader("Cache-Control", "max-age=5");
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(XML.toJSONObject(bs.toString(StandardCharsets.UTF_8)).toString());
    }
}

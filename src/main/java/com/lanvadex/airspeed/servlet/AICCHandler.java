/*
 * Serves AICC HACP requests by turning each posted command into an internal action and answering
 * in HACP's plain-text format. parseRequest wraps the servlet parameters, execute resolves the
 * command case-insensitively through the shared m_actions map, normalizes session_id and aicc_data
 * and dispatches, and parseResponseInternal turns the resulting status into error and error_text
 * lines, adding aicc_data only for GetParam. initialize must run before requests arrive; until
 * then every command is rejected as unknown.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The AICC HACP endpoint (/servlet/verify): content posts command, session_id and aicc_data
 * (sco-id and link-transcript-id come with the URL), the command runs as its aicc-* action and
 * the answer is the HACP text body: error, error_text and, for GetParam, the [Core] and
 * [Core_Lesson] sections as aicc_data.
 */
public class AICCHandler extends Handler {
    private static final Logger logger = LogManager.getLogger(AICCHandler.class);
    private static final String CRLF = "\r\n";
    /**
     * Replaced as a whole by initialize rather than changed in place, so a reader sees either the
     * empty map or the full one.
     */
    private static Map<String, String> m_actions = Collections.emptyMap();

    private final RequestHandler m_requestHandler;

    public AICCHandler(RequestHandler rh) {
        m_requestHandler = rh;
    }

    /** Maps the HACP commands to the actions that serve them. */
    public static synchronized void initialize() {
        Map<String, String> actions = new HashMap<String, String>();
        actions.put("getparam", "aicc-get-param");
        actions.put("putparam", "aicc-put-param");
        actions.put("putinteractions", "aicc-put-interaction");
        actions.put("exitau", "aicc-exit-au");
        m_actions = actions;
    }

    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        return new ActionRequest(new HashMap<String, String[]>(req.getParameterMap()), ctx);
    }

    /** HACP parameter names are not case sensitive. */
    private static String param(ActionRequest req, String name) throws Exception {
        // Linear scan over the keys, with the first case-insensitive match winning; null when the
        // parameter is absent.
        for (String key : req.getMap().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return req.getString(key);
            }
        }
        return null;
    }

    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        ActionResponse resp = new ActionResponse();
        String command = param(req, "command");
        // Trimmed and lowercased first, so " GetParam " maps to aicc-get-param; an unknown or
        // missing command yields null.
        String action = null == command ? null : m_actions.get(command.trim().toLowerCase());
        if (null == action) {
            // Returned as a status rather than thrown, so parseResponseInternal still writes a
            // HACP body for it.
            resp.setStatus(new StatusException.Invalid.NoSuchItem("command", 0));
            return resp;
        }
        // Copies each under its lowercase name, so a parameter sent as Session_ID is also readable
        // as session_id by the dispatched action.
        for (String name : new String[] {"session_id", "aicc_data"}) {
            if (null != param(req, name)) {
                req.set(name, param(req, name));
            }
        }
        ActionDispatcher.dispatch(action, ctx, req, resp, false);
        return resp;
    }

    protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse resp, HttpServletRequest rreq,
            HttpServletResponse rresp) throws Exception {
        StringBuilder body = new StringBuilder();
        ActionResponse.Status status = resp.getStatus();
        if (ActionResponse.OK == status) {
            body.append("error=0").append(CRLF).append("error_text=Successful").append(CRLF);
            // Only GetParam answers carry aicc_data; other successful commands get just the two
            // status lines.
            if ("getparam".equalsIgnoreCase(param(req, "command"))) {
                body.append("aicc_data=").append(getParamData(resp));
            }
        } else if (status instanceof StatusException.NoAccess) {
            // A NoAccess status becomes HACP error 3; every other non-OK status is logged with its
            // code and subcode and becomes error 1.
            body.append("error=3").append(CRLF).append("error_text=Invalid Session ID").append(CRLF);
        } else {
            logger.info("AICC " + param(req, "command") + " failed: " + status.getCode() + " " + status.getSubcode());
            body.append("error=1").append(CRLF).append("error_text=Invalid Command").append(CRLF);
        }
        rresp.setContentType("text/plain; charset=UTF-8");
        // Encoded as UTF-8 to match the charset declared on the content type.
        rresp.getOutputStream().write(body.toString().getBytes("UTF-8"));
    }

    /**
     * The student lines in [Core] appear only when the action returned a principal row; Credit,
     * Score, Time and Lesson_Mode are fixed, and the [Core_Lesson] section holds the core row's
     * response field as it is.
     */
    private static String getParamData(ActionResponse resp) throws Exception {
        StringBuilder data = new StringBuilder("[Core]").append(CRLF);
        if (resp.contains("principal")) {
            Row p = resp.getResponse("principal");
            data.append("Student_ID=").append(p.getString("login")).append(CRLF);
            data.append("Student_Name=").append(p.getString("name")).append(CRLF);
        }
        data.append("Lesson_Location=").append(value(resp, "lesson-location", "response")).append(CRLF);
        data.append("Credit=C").append(CRLF);
        data.append("Lesson_Status=").append(value(resp, "lesson-status", "status")).append(CRLF);
        data.append("Score=").append(CRLF);
        data.append("Time=00:00:00").append(CRLF);
        data.append("Lesson_Mode=Normal").append(CRLF);
        data.append("[Core_Lesson]").append(CRLF).append(value(resp, "core", "response")).append(CRLF);
        return data.toString();
    }

    private static String value(ActionResponse resp, String name, String field) throws Exception {
        if (!resp.contains(name)) {
            return "";
        }
        Row row = resp.getResponse(name);
        // Missing rows and null fields both give an empty string, so the HACP line reads
        // "Lesson_Location=" rather than carrying null.
        return row.isNull(field) ? "" : row.getString(field);
    }
}

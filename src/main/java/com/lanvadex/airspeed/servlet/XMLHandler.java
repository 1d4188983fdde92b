/*
 * Serves the XML API endpoint. A request arrives either as form parameters or as an XML body,
 * becomes an ActionList, runs through ActionDispatcher, and the resulting ActionResponse is
 * written back as XML, or as CSV when asked for. An XML body holds either one action, as param
 * children of the root, or several action children. Shared from-uid ids generated across those
 * actions are echoed back in a uids element. An instance built with a parent Handler delegates
 * parseRequest and execute to it, and service may forward the request to another zone before and
 * after execution.
 */
package com.lanvadex.airspeed.servlet;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionList;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;

public class XMLHandler extends Handler {
    private static final Logger logger =
	    LogManager.getLogger (XMLHandler.class);
    /**
     * Receives one info line per action called through this endpoint.
     */
    private static final Logger api_logger = LogManager.getLogger ("API");

    private final static String XML_PATH = "/api/xml";
    private final Handler m_parent;

    static {
	// Only the construction at class load happens here; the instance is not kept.
	new GetActionList ();
    }

    protected XMLHandler () {
	// Without a parent, parseRequest and execute run their own logic.
	m_parent = null;
    }

    protected XMLHandler (final Handler parent) {
	m_parent = parent;
    }

    public static synchronized void initialize () throws Exception {
	// Only the parentless instance is registered, so delegation applies only to handlers built
	// with a parent.
	RequestHandler.LCUI.registerHandler (XML_PATH, new XMLHandler ());
    }

    public ActionRequest parseRequest (final Context ctx,
				       final HttpServletRequest req)
	throws Exception
    {
	if (m_parent != null)
	    return m_parent.parseRequest (ctx, req);

	java.util.Map paramMap;
	// Only the single-action form is read here, and with a null uids map any from-uid attribute is
	// ignored and the param text kept.
	if (containsXML (req)) {
	    Document doc = SAXParserFactory.getSAXBuilder().build (req.getInputStream());
	    paramMap = parseSingleXMLAction (doc.getRootElement (), null);
	} else {
	    paramMap = req.getParameterMap ();
	}

	return new ActionRequest (paramMap, ctx);
    }

    public ActionResponse execute (final Context ctx, final ActionRequest req)
	throws Exception 
    {
	if (m_parent != null)
	    return m_parent.execute (ctx, req);
	final ActionList aList =
	    makeActionList (req);
	// Both parameters must be present; when overrideAccess accepts them, m_access on the list is
	// set to 0 before dispatch.
	if (req.contains ("session") && req.contains ("overrideKey")) {
	    final String session = req.getString ("session");
	    final String overrideKey = req.getString ("overrideKey");
	    if (overrideAccess (session, overrideKey))
		aList.m_access = 0;
	}
	final ActionResponse aResp = execActionList (ctx, aList);
	return aResp;
    }

    public void parseResponse (final Context ctx, final ActionRequest req,
			       final ActionResponse aresp,
			       final HttpServletRequest rreq,
			       final HttpServletResponse resp)
	throws Exception
    {
	// Queued actions run before any output, and a context left without a cookie is logged off.
	ctx.runQueuedActions ();
	if (null == ctx.getCookie())
	    BaseServlet.logoff (ctx, resp);
	// CSV output needs a non-null request, so the XML-body path in service, which passes null,
	// always gets XML; error statuses also stay XML.
	if (req != null && req.contains ("mode") &&
	    "csv".equalsIgnoreCase (req.getString ("mode")) &&
	    !(aresp.getStatus () instanceof StatusException)) {
	    new CSVHandler (this).parseResponse (ctx, req, aresp, rreq, resp);
	    return;
	}
	resp.addHeader ("Cache-Control", "max-age=5");
	resp.addHeader ("Expires", "now");
	resp.setContentType ("text/xml");
	final XMLOutputHandler dh =
	    new XMLOutputHandler (resp.getOutputStream ());
	aresp.parse (dh, true, true);
    }
    
    public void service (final Context ctx, final HttpServlet servlet,
			 final HttpServletRequest req,
			 final HttpServletResponse resp)
	throws Exception 
    {
	// Forwarding is checked before parsing and again after execution, before anything is written
	// to the response.
	if (forwardToZone (ctx, req, resp))
	    return;

	ActionList aList;
	final Map uids;
	// Form requests go through parseRequest and execute, and so through any parent; only this path
	// sets the filter cookie.
	if (!containsXML (req)) {
	    final ActionRequest areq = parseRequest (ctx, req);
	    logAPICall (ctx, req, areq);
	    final ActionResponse aresp = execute (ctx, areq);
	    
	    if (forwardToZone (ctx, req, resp))
		return;

	    setFilterCookie (ctx, resp);
	    parseResponse (ctx, areq, aresp, req, resp);
	    return;
	}

	// XML bodies are parsed here directly, bypassing parent delegation.
	final Document doc = SAXParserFactory.getSAXBuilder().build(req.getInputStream());
	final Element root = doc.getRootElement ();
	uids = new HashMap ();
	// The uids map is only filled by the multi-action path; a root without action children is
	// itself treated as one action.
	if (root.getChild ("action") != null)
	    aList = parseMultipleXMLActions (ctx, root, null, uids);
	else
	    aList = makeActionList
		(new ActionRequest (parseSingleXMLAction (root, null), ctx));

	logAPICall (ctx, req, aList);
	
	// On this path the override key comes from the query parameter "ok", not from "overrideKey".
	final String session = req.getParameter ("session");
	final String overrideKey = req.getParameter ("ok");
	if (overrideAccess (session, overrideKey))
	    aList.m_access = 0;
	
	final ActionResponse aResp = execActionList (ctx, aList);
	
	// Generated ids are appended, e.g. from-uid "a" mapped to "1042" gives
	// <uids><a>1042</a></uids>.
	if (0 != uids.size ())
	    addUids (aResp, uids);

	if (forwardToZone (ctx, req, resp))
	    return;

	parseResponse (ctx, null, aResp, req, resp);
    }

    private void addUids (final ActionResponse aResp, final Map uids)
	throws Exception {
	final Element uidEle = new Element ("uids");
	for (final Iterator i = uids.keySet().iterator(); i.hasNext ();) {
	    final String key = (String) i.next ();
	    uidEle.addContent (new Element (key).addContent ((String) uids.get (key)));
	    }
	aResp.add (uidEle);
	}
    
    private static void logAPICall (final Context ctx,
				    final HttpServletRequest req,
				    final ActionRequest areq)
    {
	// If reading the action name throws StatusException.Invalid, no log line is written for this
	// request.
	try {
	    logAPICall (ctx, req,
			areq.contains ("action") ?
			areq.getString ("action") : "unknown", areq);
	} catch (StatusException.Invalid se) {}
    }

    private static void logAPICall (final Context ctx,
				    final HttpServletRequest req,
				    final ActionList aList)
    {
	// Names and requests are walked in step; the loop is driven by the names iterator alone.
	for (final Iterator actions = aList.m_names.iterator(),
		 requests = aList.m_requests.iterator();
	     actions.hasNext ();)
	    logAPICall (ctx, req, (String) actions.next (),
			(ActionRequest) requests.next ());
    }

    private static void logAPICall (final Context ctx,
				    final HttpServletRequest req,
				    final String actionName,
				    final ActionRequest areq)
    {
	
	final String caller = req.getRemoteAddr ();
	// The session comes from the cookie, falling back to the "session" parameter.
	String session = BaseServlet.getSessionCookie (req);
	String user = "unknown";
	if (session == null)
	    session = req.getParameter ("session");
	try {
	    // Any exception, such as there being no user on the context, leaves the user as "unknown".
	    user = new Long (ctx.getUser ().getDatabaseId ()).toString ();
	} catch (Exception e) {
	    user = "unknown";
	}
	final StringBuilder sb = new StringBuilder ();
	sb.append ("XML API called, action = ").append (actionName);
	// the session id is a credential, so only its presence is logged
	sb.append (", session = ").append (session != null ? "<hidden>" : null);
	sb.append (", caller = ").append (caller);
	sb.append (", user = ").append (user);
	sb.append (", parameters = ").append (areq.toQueryString(true));
	api_logger.info (sb.toString ());
    }
    
    private static boolean forwardToZone (final Context ctx,
					  final HttpServletRequest req,
					  final HttpServletResponse resp)
	throws Exception
    {
	// A non-null redirect target configured for the context's zone and the request's host name
	// triggers a forward, with that target used for both forward arguments.
	String redirectTo =
	    ConfigProperty.getZoneRedirect (ctx.getZone (), req.getServerName());
	if (null != redirectTo)
	    BaseServlet.forwardStatefulReq (req, resp, redirectTo, redirectTo,
		ctx.getCookie());
	return (null != redirectTo);
    }

    private static boolean containsXML (final HttpServletRequest req) 
    {
	String contentType = req.getContentType ();
	if (contentType != null) {
	    // strip parameters such as the charset
	    int i = contentType.indexOf (';');
	    if (i >= 0) {
		logger.info
		    ("CONTENT-TYPE: '" + contentType +
		     "' - Ignoring extra parameters");
		contentType = contentType.substring (0, i);
	    }
	}
	
	// The match is exact and case-sensitive, so "TEXT/XML" is treated as a form request.
	return (contentType != null &&
		(contentType.equals ("text/xml")  ||
		 contentType.equals ("application/xml")));

    }


    private static ActionList makeActionList (final ActionRequest req)
	throws Exception {
	// "api-action" takes precedence over "action" when both are present.
	final String action =
	    req.getString (req.contains("api-action") ? "api-action" : "action");
	final ActionList aList =
	    new ActionList (req.contains ("accesskey") ?
			    req.getString ("accesskey") : null, 0, null);
	// The access bits come from the dispatcher's level for the action; a single action has no
	// return variable.
	aList.add (Handler.bitAccess (ActionDispatcher.getAccess (action)),
		   action, req, null);
	return aList;
    }

    private static ActionResponse execActionList (Context ctx,
						  final ActionList aList)
	throws Exception {
	// A fresh response is filled in place by dispatch.
	final ActionResponse resp = new ActionResponse ();
	ActionDispatcher.dispatch (ctx, aList, resp);
	return resp;
    }

    public static Map<String, String[]> parseSingleXMLAction
	(final Element root, final Map<String, String> uids)
	throws Exception
    {
	// Only direct param children count; a param without a name attribute is skipped.
	Iterator iter = root.getChildren ("param").iterator ();
	final Map<String, List<String>> params =
	    new Hashtable<String, List<String>> ();
	final Map<String, String[]> paramMap =
	    new Hashtable<String, String[]> ();
	final List<String> varList =
	    new ArrayList<String> ();

	while (iter.hasNext ()) {
	    final Element child = (Element) iter.next ();

	    final String name = child.getAttributeValue ("name");
	    if (name == null) {
		continue;
	    }
	    
	    String value = child.getText ();

	    List<String> values =
		params.get (name);
	    if (values == null) {
		values = new ArrayList<String> ();
		params.put (name, values);
	    }
		
	    final String from = child.getAttributeValue ("from-var");
	    if (null != from) {
		// The recorded entry is "name:index", e.g. the second "x" param carrying from-var gives
		// "x:1", and the value becomes the variable name instead of the text.
		varList.add (name + ':' +  values.size ());
		value = from;
	    }
		
	    // A from-uid value wins over text and from-var; the same uid reuses one id across all
	    // actions, and a new one is taken from DAL.getNextId only on first sight.
	    final String uid = child.getAttributeValue ("from-uid");
	    if (null != uid && null != uids) {
		value = uids.get (uid);
		if (null == value) {
		    value =
			String.valueOf (DAL.getNextId ().getDatabaseId ());
		    uids.put (uid, value);
		}
	    }
	    values.add (value);
	}

	// The from-var positions are stored under a reserved key alongside the real parameters.
	if (varList.size () > 0)
	    paramMap.put ("---action-from-param---",
			  varList.toArray (new String [0]));

	// Each name's values become an array in document order, so repeated params keep their
	// sequence.
	for (iter = params.entrySet ().iterator (); iter.hasNext (); ) {
	    final Map.Entry entry = (Map.Entry) iter.next ();
	    paramMap.put ((String) entry.getKey (),
	      ((List<String>) entry.getValue ()).toArray (new String [0]));
	}
	return paramMap;
    }

    public static ActionList parseMultipleXMLActions (final Context ctx,
						      final Element root,
						      final Map<String, String> varMap,
						      final Map<String, String> uids)
	throws Exception {
	final String accessKey = root.getAttributeValue ("accesskey");
	final String mode = root.getAttributeValue ("mode");
	final int aMode;
	
	// The mode maps "multiple" to 1, "multiple-complete" to 3, and anything else, including a
	// missing attribute, to 0.
	if ("multiple".equals (mode)) {
	    aMode = 1;
	} else if ("multiple-complete".equals (mode)) {
	    aMode = 3;
	} else
	    aMode = 0;
	final ActionList aList = new ActionList (accessKey, aMode, varMap);

	final Iterator iter = root.getChildren ("action").iterator ();
	int i = 0;
	while (iter.hasNext ()) {

	    // The check runs before each action is parsed, so one action over maxXMLActions throws a
	    // Range error and nothing is dispatched.
	    if (i >= ConfigProperty.maxXMLActions)
		throw new StatusException.Invalid.Range
		    ("actions", 1, null,
		     Integer.toString (ConfigProperty.maxXMLActions));
	    i++;
	
	    final Element ele = (Element) iter.next ();
	    final String action = ele.getAttributeValue ("name");
	    final Map<String, String[]> params =
		parseSingleXMLAction (ele, uids);
	    String varName = null;
	    // An optional return-var names the variable that this action's result is stored under for
	    // later actions.
	    varName = ele.getAttributeValue ("return-var");
	    aList.add
		(bitAccess (ActionDispatcher.getAccess (action)),
		 action , new ActionRequest (params, ctx), varName);
	}
	return aList;
    }

    //
    //	action-list
    //
    private static class GetActionList extends ActionHandler {

	public String getName () { return "action-list"; }
	public int getUpdate () { return 1; }
	public long getAccess () {
	    return 5L;
	}
        public void execute (final Context ctx, final ActionRequest req,
                             final ActionResponse resp) throws Exception {
            // With no "access" parameter only actions whose level equals 1 are listed; a name not
            // found in API_ACCESS_NAMES sets -1, which lists every action with its level named.
            long access = 1L;
            if (req.contains ("access")) {
                final String accessMode = req.getString ("access");
                access = -1;
                for (int i = 0; i < ActionHandler.API_ACCESS_NAMES.length; ++i)
                    if (accessMode.equals (ActionHandler.API_ACCESS_NAMES[i])) {
                        access = i;
                        break;
                    }
            }
            final Element list = new Element ("actions");
            final Set<String> sorted = new TreeSet<String> (ActionDispatcher.getActionNames ());
            for (final Iterator<String> i = sorted.iterator(); i.hasNext ();) {
                final String name = i.next ();
                Element action = new Element ("action").addContent (name);
                final long aAccess = ActionDispatcher.getAccess (name);
                // In list-all mode the level is used directly as an index into API_ACCESS_NAMES.
                if (access < 0)
                    action.setAttribute ("access", ActionHandler.API_ACCESS_NAMES[(int) aAccess]);
                else if (access != aAccess) 
                    continue;
                list.addContent (action);
            }
            resp.add (list);
        }
	public String getModuleId () { return null; }
    }
}

/*
 * Defines the meeting API actions from an XML file and runs them against a meeting's RTMP
 * instance. startup parses each <action> into an Action handler, registers it with
 * ActionDispatcher, and instantiates the event handler classes named in configuration; those
 * actions do not exist until it runs. An Action's execute either sends the request to the meeting
 * instance on this host or, when the meeting is not active here, forwards it to the recorded
 * primary host or applies the action's active-requirement. Separately, the meeting-event-update
 * handler passes incoming event rows to every handler collected by addEventHandler.
 */
package com.lanvadex.breeze.meeting;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MeetingManager extends ActionDispatcher
{
  private static final Logger logger = Logger.getLogger(MeetingManager.class);

  private static List<MeetingEventHandler> m_eventHandlers = new ArrayList<MeetingEventHandler>();
  /**
   * Actions keyed by their <name> text; a later action with the same name replaces the earlier
   * entry.
   */
  private static Map<String, Action> m_registeredActions = new HashMap<String, Action>();

  private static final String API_DEF_PATH = "/meetingAS3/shell/breezeLive/xmlapi/api.xml";

  /**
   * Written by startup and read by EventUpdate; stays false when startup returns early.
   */
  private static boolean m_eventDebug = false;

  public void startup(Context ctx) throws Exception
  {
    // With disableFCS set nothing is loaded: no actions are registered, no event handlers are
    // created and event debugging stays off.
    if (ConfigProperty.disableFCS) {
      return;
    }
    Map<String, String> m = ConfigProperty.getPropertyMap();
    // The match is case-sensitive, so a value of TRUE leaves debugging off.
    m_eventDebug = m.containsKey("MEETING_EVENT_DEBUG") && "true".equals(m.get("MEETING_EVENT_DEBUG"));

    File actionXML = new File(ConfigProperty.webCommonPath + API_DEF_PATH);
    Document doc = new SAXBuilder(false).build(actionXML);
    Element root = doc.getRootElement();
    Iterator<Element> iter = root.getChildren("action").iterator();
    // Actions are registered one at a time, so an exception on a later element leaves the earlier
    // ones registered and stops startup.
    while (iter.hasNext())
    {
      Element action = iter.next();
      List<String> requiredParams = new ArrayList<String>();
      List<String> optionalParams = new ArrayList<String>();

      // Every action needs a <params> element; without one getChild returns null and startup fails
      // here.
      List<Element> params = action.getChild("params").getChildren("param");
      Iterator<Element> iter2 = params.iterator();
      while (iter2.hasNext()) {
        Element param = iter2.next();
        String optional = param.getAttributeValue("optional");
        // optional is read case-insensitively: optional="TRUE" makes the name optional, while a
        // missing attribute or any other value, such as "yes", makes it required.
        if (optional != null && optional.equalsIgnoreCase("true")) {
          optionalParams.add(param.getAttributeValue("name"));
        }
        else {
          requiredParams.add(param.getAttributeValue("name"));
        }
      }

      Element namespace = action.getChild("namespace");
      Element resultName = action.getChild("result-name");
      Attribute serialize = resultName == null ? null : resultName.getAttribute("serialize");
      Attribute subname = resultName == null ? null : resultName.getAttribute("subname");

      // A missing <result-name> gives no result name, no sub-name and no serialization; a missing
      // <namespace> gives an empty one.
      Action _action = new Action(
          action,
          resultName == null ? null : resultName.getText(),
          subname == null ? null : subname.getValue(),
          serialize == null ? false : serialize.getBooleanValue(),
          namespace == null ? "" : namespace.getText(),
          requiredParams, optionalParams);

      ActionDispatcher.registerAction(_action);
      m_registeredActions.put(action.getChildText("name"), _action);
    }

    if (ConfigProperty.getPropertyMap().containsKey("MEETING_EVENT_HANDLERS")) {
      // Class names are split on commas only, so spaces around them stay part of each name.
      StringTokenizer handlers = new StringTokenizer(ConfigProperty.getPropertyMap().get("MEETING_EVENT_HANDLERS"), ",");
      while(handlers.hasMoreTokens()) {
        // newInstance is called with no arguments, so the first declared constructor must take
        // none; the class must also implement MeetingEventHandler or the cast fails.
        MeetingEventHandler hInstance = (MeetingEventHandler)Class.forName(handlers.nextToken()).getDeclaredConstructors()[0].newInstance();
        addEventHandler(hInstance);
      }
    }
  }
 

  /**
   * One handler per API action, configured entirely from its XML element; as an inner class, each
   * instance belongs to a MeetingManager object.
   */
  private class Action extends ActionHandler
  {
    private String m_name;

    private String m_internalName;
    private String m_activeReq;
    private long m_access;
    private String m_resultName;
    private String m_subResultName;
    private String m_namespace;

    private List<String> m_requiredParams;
    private List<String> m_optionalParams;

    private boolean m_serializeResult;
    /**
     * Only an explicit "false" in <block-for-result> clears this; a missing element keeps it true.
     */
    private boolean m_blockForResult = true;

    private final static String API_ACCESS_SUPER_STR = "api-access-super";
    private final static String API_ACCESS_NORMAL_STR = "api-access-normal";
    private final static String API_ACCESS_DENIED_STR = "api-access-denied";

    private final static String ACTIVE_REQ_NO_OP  = "no-op-if-not-active";
    private final static String ACTIVE_REQ_LAUNCH = "launch-if-not-active";
    private final static String ACTIVE_REQ_ERROR  = "error-if-not-active";

    protected Action(Element action,
                     String resultName,
                     String subResultName,
                     boolean serializeResult,
                     String namespace,
                     List<String> requiredParams,
                     List<String> optionalParams) throws Exception
    {
      m_name = action.getChildText("name");

      String internalName = action.getChildText("internal-name");
      // Falls back to the public name when <internal-name> is missing or empty; this value goes to
      // the meeting as method-name.
      m_internalName = internalName != null && internalName.length() != 0 ? internalName : m_name;

      m_namespace = namespace;

      String access = action.getChildText("access");
      // Access text maps case-insensitively to 1 (normal), 2 (super) or 5 (denied); a missing or
      // unknown value throws and so stops startup.
      if (API_ACCESS_NORMAL_STR.equalsIgnoreCase(access)) {
        m_access = 1L;
      }
      else if (API_ACCESS_SUPER_STR.equalsIgnoreCase(access)) {
        m_access = 2L;
      }
      else if (API_ACCESS_DENIED_STR.equalsIgnoreCase(access)) {
        m_access = 5L;
      }
      else {
        throw new StatusException.Invalid.Format("access", 0);
      }

      String activeReq = action.getChildText("active-requirement");
      // A missing <active-requirement> throws here from toLowerCase, before the format check below
      // runs.
      m_activeReq = activeReq.toLowerCase();
      if (!ACTIVE_REQ_NO_OP.equalsIgnoreCase(activeReq) &&
          !ACTIVE_REQ_LAUNCH.equalsIgnoreCase(activeReq) &&
          !ACTIVE_REQ_ERROR.equalsIgnoreCase(activeReq)) throw new StatusException.Invalid.Format("active-requirement", 0);

      m_resultName = resultName != null && resultName.length() != 0 ? resultName : null;
      // Empty strings count as absent; the sub-name defaults to row and names each row of a list
      // result.
      m_subResultName = subResultName != null && subResultName.length() != 0 ? subResultName : "row";

      m_serializeResult = serializeResult;

      String block = action.getChildText("block-for-result");
      m_blockForResult = !"false".equalsIgnoreCase(block);

      m_requiredParams = requiredParams;
      m_optionalParams = optionalParams;
    }

    public String getName() { return m_name; }
    public int getUpdate() { return 2; }
    public long getAccess() { return m_access; }
    public String getModuleId() { return "MEETING"; }

    /**
     * Copies every entry into a row using String.valueOf, so a null value is stored as the text
     * null and nested objects as their toString.
     */
    private Row processResultMap(Map result)
    {
      Row row = Row.emptyRow();
      Iterator<String> iter = result.keySet().iterator();
      while (iter.hasNext()) {
        String key = iter.next();
        row.set(key, String.valueOf(result.get(key)));
      }
      return row;
    }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
    {
      // The request must carry the sco id, and the caller needs modify permission on it before
      // anything else happens.
      ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));

      boolean launchRoom = req.contains("launch-room") && req.getBoolean("launch-room");

      Iterator<String> iter = m_requiredParams.iterator();
      while (iter.hasNext()) {
        // Each required name is read and the value discarded, so only what getStringFixCase does
        // to the request or throws matters.
        req.getStringFixCase(iter.next());
      }

      // Both the local message map and a forwarded cluster call carry these two entries.
      req.set("namespace", m_namespace);
      req.set("method-name", m_internalName);

      // An explicit account id in the request wins; otherwise the account is looked up from the
      // sco.
      Id accountId = req.contains(Account.ID)?req.getId(Account.ID):DAL.getAccount(ctx, req.getId(Sco.ID));
      String instanceName = RTMPManager.getMeetingInstance(accountId, req.getId(Sco.ID));

      // The flv player namespace addresses a different instance, found with the context as well.
      if(m_namespace.equals("meeting-flvplayerapp"))
      	instanceName = RTMPManager.getFlvPlayerInstance(ctx, accountId, req.getId(Sco.ID));

      // The remote path is taken only when launch-room is off and the instance is not active on
      // this host; otherwise the request goes to the local instance.
      if (!launchRoom && !RTMPHandler.isActiveOnHost(instanceName))
      {
        Row hosts = CommServerManager.getHostIds(ctx, req.getId(Sco.ID));
        if (!hosts.isNull("primary-host-id"))
        {
          // If the primary host is this host, the session is recorded here without an RTMP
          // connection and the call fails; otherwise the whole request is forwarded under the
          // public action name with that host's ticket.
          if (ConfigProperty.hostId.getDatabaseId() == hosts.getId("primary-host-id").getDatabaseId())
            throw new StatusException.InternalError(new Exception(
                "Meeting session open on host for " + req.getId(Sco.ID) + ", but no RTMP connection Found"));

          ActionResponse callResp =
            ClusterHandler.callAction(
              ctx,
              Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME),
              // Need to set host ticket
              Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET),
              m_name,
              req);

          // A failing remote status is copied, and its results are still copied as well.
          if (ActionResponse.OK != callResp.getStatus()) resp.setStatus(callResp.getStatus());

          Set responses = callResp.getResultMap().keySet();
          Iterator<String> iter1 = responses.iterator();
          while (iter1.hasNext()) {
            String key = iter1.next();
            ActionResponse.Response ar = callResp.getResponse(key);
            // Only Row and Rows results are copied; other response kinds are dropped.
            if (ar instanceof Row) {
              resp.add(key, (Row) ar);
            }
            else if (ar instanceof Rows){
              Rows arRows = (Rows)ar;
              resp.add(key,arRows.getRowName(),arRows);
            }
          }

        }
        else
        {
          // With no primary host, error-if-not-active refuses, launch-if-not-active re-dispatches
          // this action with launch-room true, which takes the local branch and so recurs only
          // once, and no-op-if-not-active does nothing further.
          if (ACTIVE_REQ_ERROR.equalsIgnoreCase(m_activeReq)) {
            throw new StatusException.NoAccess.NotAvailable();
          }

          if (ACTIVE_REQ_LAUNCH.equalsIgnoreCase(m_activeReq)) {
            req.set("launch-room", true);
            ctx.dispatch(this.getName(), req, resp);
          }
          else if (ACTIVE_REQ_NO_OP.equalsIgnoreCase(m_activeReq)) { }
        }
      }
      else
      {
        //If call to create new a userManager user, then don't overwrite.
        if ((m_name.startsWith("meeting-conference") || m_name.startsWith("meeting-usermanager")) &&
            !m_name.equals("meeting-usermanager-user-create")) {
          //Always reset the principal-id to the ctx principal-id
          if (req.contains("principal-id"))
            req.remove("principal-id");
          // An anonymous caller ends up with no principal-id at all, since any supplied one was
          // removed above.
          if (ctx.isLoggedIn()) {
            Id principalId = ctx.getUser();
            req.set("principal-id", principalId);
          }
        }
        // ctx is not used again below, so it is closed before the possibly blocking RTMP call.
        ctx.close();

        Map response = (Map) RTMPHandler.sendMessage(instanceName, "meetingAction", req.getMap(),m_blockForResult,launchRoom);

        // nothing to handle without a response
       if(response == null) {
         return;
       }

        // A response with code and subcode carries a status: a code other than OK becomes a thrown
        // StatusException built from the String-valued entries only, while OK unwraps the nested
        // response map.
        if (response.containsKey("code") && response.containsKey("subcode"))
        {
          String code = (String) response.get("code");
          if (!ActionResponse.OK.getCode().equals(code)) {
            Row row = Row.emptyRow();
            Iterator<String> iter1 = response.keySet().iterator();
            while (iter1.hasNext()) {
              String key = iter1.next();
              Object o = response.get(key);
              if (o instanceof String) {
                row.set(key, (String) o);
              }
            }
            StatusException e = StatusException.getStatusException(row);
            throw e;
          }

          // Without a result name an OK reply is complete and needs no response object.
          if (m_resultName == null) return;
          if (!response.containsKey("response")) throw new Exception("Meeting response missing expected response object.");

          response = (Map) response.get("response");
        }
        else {
          // not supporting status codes
          MeetingManager.logger.info("Meeting Manager Error: action "+m_name+" does not support response codes");
        }

        // Responses without status codes are used whole as the result.
        if (m_resultName == null) return;

        if (m_serializeResult) {
          // The result map is Java-serialized and Base64-encoded into one row whose element and
          // column are both m_resultName.
          Row row = Row.emptyRow();
          ByteArrayOutputStream bStream = new ByteArrayOutputStream();
          ObjectOutputStream objStream = new ObjectOutputStream(bStream);
          objStream.writeObject(response);
          objStream.flush();
          objStream.close();
          row.set(m_resultName, TextUtil.base64encode(bStream.toByteArray()));
          resp.add(m_resultName, row);
        }
        else {
          // A key "0" marks a list: every value must be a Map and becomes one row named
          // m_subResultName, in the map's key iteration order, so keys 0 and 1 give two rows.
          // Otherwise the map itself is one row.
          if (response.containsKey("0")) {
            List<Row> rows = new ArrayList<Row>();
            Iterator iter1 = response.keySet().iterator();
            while (iter1.hasNext()) {
              rows.add(processResultMap((Map) response.get(iter1.next())));
            }
            resp.add(m_resultName, m_subResultName, Rows.getRows(rows));
          }
          else {
            resp.add(m_resultName, processResultMap(response));
          }
        }
      }
    }
  }

  public static void addEventHandler(MeetingEventHandler handler) {
    // Handlers are appended in call order with no duplicate check, so adding one twice makes it
    // run twice per event.
    m_eventHandlers.add(handler);
  }

  private static class EventUpdate extends ActionHandler
  {
    public String getName() { return "meeting-event-update"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "MEETING"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
    {
      // Debug mode logs each event row before the handlers run.
      if (m_eventDebug) {
        Iterator<Row> iter = req.getRows().iterator();
        while (iter.hasNext()) {
          logger.info("MEETING EVENT " + TextUtil.mapToString(iter.next().getResultMap()));
        }
      }

      // Every handler gets the same full row list in registration order; an exception from one
      // stops the rest.
      Iterator<MeetingEventHandler> iter = m_eventHandlers.iterator();
      while (iter.hasNext()) {
        MeetingEventHandler handler = iter.next();
        handler.onEvent(req.getRows());
      }
    }
  }

  static {
    // The single EventUpdate instance is created when the class loads.
    new EventUpdate();
  }

  /**
   * Whether the meeting of scoId runs on its primary host (hosts.primary-host-id): its service
   * connection here, or that host's answer to meeting-get-stats, which fails where it is not live.
   */
  public static boolean meetingRunningStatus(Context ctx, Row hosts, Id scoId, Id accountId) throws Exception {
    // hosts must hold primary-host-id; locally the check uses isRunningOnHost, not the
    // isActiveOnHost used by execute.
    String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);
    if (ConfigProperty.hostId.getDatabaseId() == hosts.getId("primary-host-id").getDatabaseId())
      return RTMPHandler.isRunningOnHost(instanceName);
    // The remote call carries only the sco id, and any status other than OK counts as not running.
    ActionRequest req = new ActionRequest(new HashMap(), ctx);
    req.set(Sco.ID, scoId);
    ActionResponse callResp = ClusterHandler.callAction(ctx,
        Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME),
        Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET), "meeting-get-stats", req);
    return ActionResponse.OK == callResp.getStatus();
  }

  public static boolean isMeetingHost(Context ctx, Id aclId, Id user) throws Exception {
    return DAL.isMeetingHost(ctx, aclId, user);
  }

  public static boolean isMeetingPresenter(Context ctx, Id aclId, Id user) throws Exception {
    return DAL.isMeetingPresenter(ctx, aclId, user);
  }
}

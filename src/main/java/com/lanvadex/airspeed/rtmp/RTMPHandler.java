/*
 * Bridges a local media server's RTMP traffic to the server's action dispatch. One service
 * connection to the registry app delivers onRequest callbacks naming an app instance, and for each
 * one a Connection opens its own RTMP link back to that instance, turning the instance's "action"
 * calls into Context.dispatch calls that return a map carrying code and subcode. Two static maps
 * keyed by lower-cased app instance are shared by all of this code: m_connections holds open
 * Connections, and m_pendingConnections holds PendingConnection markers. Callers of sendMessage
 * wait on those markers until the instance's meetingLoaded call marks them complete. Status events
 * on the service connection record host status, drive reconnects and feed the ping-based liveness
 * check, and init must run first to validate configuration, register and open incoming
 * connections.
 */
package com.lanvadex.airspeed.rtmp;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.chat.TranscriptManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.client.SyncNetConnection;
import com.lanvadex.fcs.common.OnRemoteCallHandler;
import com.lanvadex.fcs.common.OnResultHandler;
import com.lanvadex.fcs.common.OnStatusHandler;
import com.lanvadex.fcs.common.StatusInfo;
import com.lanvadex.fcs.util.Connector;
import com.lanvadex.fcs.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Acts as status, remote-call and result sink for the service connection. The getInstance
 * singleton is the sink registered by init, but ping and allowConnections create throwaway
 * instances, which works because all state here is static.
 */
public class RTMPHandler implements OnStatusHandler, OnRemoteCallHandler, OnResultHandler {
	private static final Logger logger = Logger.getLogger(RTMPHandler.class);
	
    /**
     * Becomes true only after a successful host status write on Connect.Success; it turns false on
     * close, failure, a failed status write or a ping timeout.
     */
    private static boolean m_fcsIsAlive = false;
    /**
     * -1 means no successful service connect yet, and ping does nothing until this is set by
     * Connect.Success or onResult.
     */
    private static long m_lastPing = -1;
    /**
     * While false, onRequest only records the request in m_blockedConnections;
     * allowConnections(true) replays them.
     */
    private static boolean m_allowIncomingConnections = false;
    /**
     * Set by shutdown; stops the service reconnect loop and stops ping from marking the server
     * dead.
     */
    private static boolean m_shuttingDown = false;
    /**
     * Keyed by request URI, with the service name as value, so repeated blocked requests from one
     * URI collapse into one replay.
     */
    private static Map<String, String> m_blockedConnections = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * The three app names are searched for in request URIs to cut out the app instance; the two
     * FLV names also exempt an instance from the duplicate-connection wait and from
     * meeting-session close.
     */
    private static final String MEETING_APP_NAME = "meetingas3app";
    private static final String FLV_APP_NAME = "flvplayeras3app";
    private static final String FLV_OLD_APP_NAME = "flvplayerapp";

    /**
     * Milliseconds per wait in sendMessage, so the longest wait is meetingConnectionTimeoutTries
     * times 10 s; for example 3 tries gives 30 s.
     */
    private static final int INSTANCE_LAUNCH_TIMEOUT = 10000;
    /**
     * onRequest gives up on the 60th check, after at most 59 waits of the time below, each of
     * which can end early on a notify.
     */
    private static final int DUPLICATE_SVC_CONNECTION_CHECKS = 60;
    private static final int DUPLICATE_SVC_CONNECTION_WAIT_TIME = 1000;

    // Key: appInstance
    // Value: Another Map.  Connections get put in here, keyed by the hex hash code of the Connection.
    private static Map<String, Map> m_connections = Collections.synchronizedMap(new HashMap<String, Map>());

    // Key: appInstance
    // Value: Another Map.  PendingConnections get put in here, keyed by the hex hash code of the PendingConnection.
    private static Map<String, Map> m_pendingConnections = Collections.synchronizedMap(new HashMap<String, Map>());
    /**
     * Replaced with a fresh connection on every register call.
     */
    private static NetConnection m_serviceConn = null;

    /**
     * Created lazily by getInstance and used as the service connection's sink.
     */
    private static RTMPHandler handler = null;

    //prevent outside instantiation
    private RTMPHandler() {
    }

    /**
     * Creates the instance on first call and returns that same instance on later calls.
     */
    public static RTMPHandler getInstance() {
        if (handler == null) {
            handler = new RTMPHandler();
        }
        return handler;
    }

    /**
     * Monitor object that sendMessage callers wait on until meetingLoaded sets
     * m_connectionComplete and notifies. Wakeup markers come from sendMessage when no marker
     * exists, and onRequest reuses their key.
     */
    private static class PendingConnection {
        private boolean m_connectionComplete;
        boolean m_forceConnect = false;
        boolean m_isWakeup = false;

        private PendingConnection(boolean forceConnect, boolean isWakeup) {
            m_forceConnect = forceConnect;
            m_isWakeup = isWakeup;
        }

        /**
         * Leaves m_isWakeup false; onRequest uses this form for the markers it creates.
         */
        private PendingConnection(boolean forceConnect) {
            m_forceConnect = forceConnect;
        }

        public void setForceConnect(boolean forceConnect) {
            this.m_forceConnect = forceConnect;
        }
    }

    /**
     * One RTMP link from this server to a single app instance, opened in the constructor. The
     * instance then calls action and meetingLoaded on it, and onStatus cleans up the shared maps
     * when the link closes. onRequest stores it under its hex hash code.
     */
    public static class Connection implements OnStatusHandler, OnRemoteCallHandler {
        SyncNetConnection m_nc = null;
        String m_appInst = null;
        /**
         * Last path segment of the app instance, used as the sco id for lookups and session close.
         */
        String m_scoId = null;
        /**
         * Label used in every access-log record for this connection.
         */
        String m_appInstInfo = null;
        long m_startTime;
        boolean m_isWakeup;
        /**
         * Key of this connection's PendingConnection in the instance's pending map; may stay null
         * when onRequest found no marker to reuse.
         */
        String pc_key = null;

        private Connection(String appInst, boolean isWakeup) throws Exception {
        	
            m_appInst = appInst;
            m_isWakeup = isWakeup;
            // For example "meetingas3app/x/12345" gives "12345"; with no '/', lastIndexOf returns
            // -1, so the whole string is kept.
            m_scoId = m_appInst.substring(m_appInst.lastIndexOf("/") + 1);
            
            Context ctx = null;

            // Build the description used in access log entries
			if (m_appInst.startsWith("meeting")) {
				// Ids starting with '-' skip the database lookup and get the plain label.
				if (m_scoId.startsWith("-")) {
					m_appInstInfo = "RTMP " + m_appInst;
				} else {
					// A failed lookup is logged and falls back to the plain label, so the
					// connection is still made; the lookup context is closed either way.
					try {
						ctx = new Context("connection-start");
						Row scoInfo = DAL.getScoInfoById(ctx, m_scoId);
						m_appInstInfo = "RTMP "	+ appInst + " [session="+scoInfo.getString("asset-id")+"]";
					} catch (Throwable t) {
						logger.error("RTMP HANDLER Error fetching information for logging", t);
						m_appInstInfo = "RTMP " + m_appInst;
					} finally {
						if(ctx != null) ctx.close();
					}
				}
			} else {
				m_appInstInfo = "RTMP " + m_appInst;
			}
			
            // Start time for the durations, in whole seconds, written on connect and close.
            m_startTime = System.currentTimeMillis();
            m_nc = new SyncNetConnection("service");
            m_nc.registerSink(this);
            String url = "rtmp://localhost:" + ConfigProperty.fcsOriginPort + "/" + appInst;
            logger.info("Connecting to fcs app: " + appInst);
            // Wakeup links pass "wakeup" as the connect argument instead of the host ticket.
            if (isWakeup) {
                m_nc.connect(url, "wakeup");
            } else {
                m_nc.connect(url, ConfigProperty.hostTicket);
            }
        }

        /**
         * Set by onRequest right after construction; read by meetingLoaded and by onStatus on
         * close.
         */
        public void setPCKey(String key) {
            pc_key = key;
        }

        public String getPCKey() {
            return pc_key;
        }

        /**
         * Closed and Failed both write a closed record and clean up; any other status code writes
         * a start record. Every status is then logged.
         */
        public void onStatus(StatusInfo info) {
            if (info.code.equals("NetConnection.Connect.Closed") || info.code.equals("NetConnection.Connect.Failed")) {
            	
            	// Log connect closed message to access log
                Log.access.log("RTMP",
                               "IA_RTMP_SVC_CLOSED",
                               m_appInst,
                               m_appInstInfo,
                               String.valueOf ((System.currentTimeMillis() - m_startTime) / 1000),
                               new String[] { m_appInst },
                               null,
                               null
                               );

                logger.info("RTMP meeting connection closed for fcs app: " + m_appInst);
                
                // Do not close CPS sessions for non-meeting app instances
                if (!(m_appInst.startsWith(FLV_APP_NAME) || m_appInst.startsWith(FLV_OLD_APP_NAME))) {
                	closeMeetingSession(m_scoId);
                	logger.info("Disconnected from fcs app: " + m_appInst);
                }
                             
                // Only onRequest stores Connections in m_connections, and it always passes
                // isWakeup false, so wakeup links have no map entries to remove.
                if (!m_isWakeup) {
                    String pc_key = null;
                    // The two maps are locked one after the other, never nested, and in the same
                    // order as in onRequest.
                    synchronized (m_connections) {
                        Map<String, Connection> c_map = m_connections.get(m_appInst.toLowerCase());
                        if (c_map != null) {
                            logger.info("RTMPHandler Removing Connection for key [" + Integer.toHexString(this.hashCode()) + "]");
                            // Removed by the same hex hash-code key that onRequest used to insert
                            // it; the PendingConnection key is taken from the removed entry.
                            Connection c = c_map.remove(Integer.toHexString(this.hashCode()));
                            pc_key = c.getPCKey();
                        }

                        // Dropping the empty inner map lets isRunningOnHost turn false and ends
                        // the duplicate-connection wait in onRequest for this instance.
                        if (c_map != null && c_map.isEmpty()) {
                            logger.info("RTMPHandler Removing Connection map for app instance [" + m_appInst + "]");
                            m_connections.remove(m_appInst.toLowerCase());
                        }
                    }

                    synchronized (m_pendingConnections) {
                        // Removes the marker paired with this connection. Removing an empty inner
                        // map lets isActiveOnHost turn false, so a later sendMessage starts a
                        // fresh wakeup.
                        Map<String, Connection> pc_map = m_pendingConnections.get(m_appInst.toLowerCase());
                        if (pc_map != null) {
                            logger.info("RTMPHandler Removing PendingConnection for key [" + pc_key + "]");
                            pc_map.remove(pc_key);
                        }

                        if (pc_map != null && pc_map.isEmpty()) {
                            logger.info("RTMPHandler Removing PendingConnection map for app instance [" + m_appInst + "]");
                            m_pendingConnections.remove(m_appInst.toLowerCase());
                        }
                    }
                }
            } else {
                // Log connect success message to access log
                Log.access.log("RTMP",
                               "IA_RTMP_SVC_START",
                               m_appInst,
                               m_appInstInfo,
                               String.valueOf ((System.currentTimeMillis() - m_startTime) / 1000),
                               new String[] { m_appInst },
                               null,
                               null
                               );
            }

            logger.info(m_appInst + ": " + info.toString());
        }

        /**
         * Unknown remote method names are logged and resolve to null.
         */
        public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException {
            logger.info("onResolve: " + methodName + args);
            return null;
        }

        /**
         * Called remotely by the instance once it has loaded. It finds this connection's marker by
         * its PCKey, sets it complete and wakes every sendMessage caller waiting on it. Any error
         * is logged and not passed back to the remote caller.
         */
        public void meetingLoaded (String appInst) throws Exception {
            try {
                logger.info("NOTIFY: " + appInst);
                PendingConnection pendingCon = null;
                synchronized (m_pendingConnections) {
                    Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst.toLowerCase());
                    if (pc_map != null) {
                        pendingCon = pc_map.get(getPCKey());
                    }
                    // The flag is set inside the marker's monitor, so the check-then-wait loop in
                    // sendMessage cannot miss the notify.
                    synchronized (pendingCon) {
                        pendingCon.m_connectionComplete = true;
                        pendingCon.notifyAll();
                    }
                }
            } catch (Throwable e) {
                logger.error("Exception thrown", e);
            }
        }


        /**
         * Handles the instance's remote "action" call. The argument map carries "action" plus
         * parameters, given either under "eventObject" or at top level. The method builds an
         * ActionRequest, picks a ticket, dispatches in a fresh Context and returns the response's
         * result map with "code" and "subcode" added. Failures return a map with the error's code
         * and subcode instead of throwing.
         */
        public Object action(Object arg) throws Exception {
            long startTime = System.currentTimeMillis();
            long dbQueryTime = 0;
            long dbConnectionGetTime = 0;
            Map retMap = null;
            ActionResponse aresp = new ActionResponse();
            Context ticketCtx = null;

            Map rtmpParams = (Map)arg;
            Map<String, String[]> breezeParams = null;
            String action = (String)rtmpParams.get("action");
            String ticket = null;
            try {
            	
            	ActionRequest rq = null;
            	// An array of maps becomes one Row per map, each value converted with
            	// String.valueOf, so a null value becomes the text "null".
            	if(rtmpParams.get("eventObject") instanceof Object[]) {
            		List<Row> rows = new ArrayList<Row>();
            		Map rowMap;
            		Object[] objs = (Object[]) rtmpParams.get("eventObject");
            		for(int i=0; i<objs.length; i++) {
            			rowMap = (java.util.Map) objs[i];
            			Row row = Row.emptyRow();
            			Iterator keyIter = rowMap.keySet().iterator();
            			while(keyIter.hasNext()) {
            				String key = (String) keyIter.next();
            				row.set(key, String.valueOf(rowMap.get(key)));
            			}
            			rows.add(row);
            		}
            		// ticketCtx is still null here; the real context is built only after the
            		// ticket is known.
            		rq = new ActionRequest(Rows.getRows(rows), ticketCtx);
            		breezeParams = rq.getMap();
            	} else {
            		breezeParams = new HashMap<String, String []>();
            		// chat-event-notify keeps its map in its received form; every other action
            		// goes through processArgs, which turns '_' into '-' in keys and makes every
            		// value a String array.
            		if (action.equals("chat-event-notify")) {
            			breezeParams = rtmpParams.containsKey("eventObject") ? (Map)rtmpParams.get("eventObject") : rtmpParams;
            		} else {
            			processArgs(breezeParams, rtmpParams.containsKey("eventObject") ? (Map)rtmpParams.get("eventObject") : rtmpParams);
            		}
            		rq = new ActionRequest(breezeParams, ticketCtx);
            	}
            	
                // These actions always run with the host ticket, whatever ticket the caller sent.
                if (action.equals("meeting-register")
                    || action.equals("custom-fields")
                    || action.equals("meeting-initialize")
                    || action.equals("meeting-event-update")
                    || action.equals("get-fmg-service")
                    || action.equals("chat-event-notify")
                    ) {
                    ticket = ConfigProperty.hostTicket;
                } else {
                    // Prefer "caller-ticket" when present, otherwise use "ticket".
                	ticket = rq.contains("caller-ticket") ? rq.getString("caller-ticket") : rq.getString("ticket");
                }
                
                // pass the app instance along with the action
                if(action.equals("get-fmg-service") || action.equals("get-telephony-service")) {
                	// Only these two actions get the instance name added, as "app-instance".
                	rq.set("app-instance", m_appInst);
                }

                // Defaults to false; a malformed "reconnect" value is logged and leaves it false.
                boolean reconnecting = false;
                if (rq.contains("reconnect")) {
                	try {
                		reconnecting = rq.getBoolean("reconnect");
                	} catch (StatusException.Invalid.Format ex) {
                		logger.info("Since reconnect was in incorrect format, it is set to:" + reconnecting);
                	}
                }
                // log the action
                logger.info("[" + ticket + "] GET action: " + action + ", timestamp: " + startTime);
                // create context
                ticketCtx = ticket.equals(ConfigProperty.hostTicket) ?
                    new Context("RTMPHandler With Host Ticket") :
                    new Context("", RTMPHandler.parseSession(breezeParams.get("sco-id")), ticket, ConfigProperty.hostName, "", "", rq.contains("sco-id") ? rq.getString("sco-id") : ConfigProperty.hostName, null, true, reconnecting);
                // dispatch
                ticketCtx.dispatch(action, rq, aresp);
                // Queued actions run in the same context after the main dispatch, before the
                // result map is read.
                ticketCtx.runQueuedActions();
                // get the result map
                retMap = aresp.getResultMap();
                // The status is copied into the result map, so the remote caller sees code and
                // subcode on success as well.
                ActionResponse.Status status = aresp.getStatus();
                retMap.put("code", status.getCode());
                retMap.put("subcode", status.getSubcode());
                // only log non log actions
                if (!action.startsWith("log-")) {
                    // Log an access record.
                    Log.access.log(aresp.getStatus().getModuleId(),
                                   aresp.getStatus().getLogCode(),
                                   ticketCtx.getUserDesc(),
                                   m_appInstInfo + ": " + TextUtil.mapToString(rtmpParams),
                                   String.valueOf ((System.currentTimeMillis() - startTime) / 1000),
                                   aresp.getStatus().getCommentParams(),
                                   ticketCtx.getDBLogicalIO(),
                                   String.valueOf(ticketCtx.getDBRowUpdateCount())
                                   );
                }
            } catch (Throwable t) {
                // Any Throwable lands here: non-StatusExceptions are wrapped as InternalError, and
                // NoQuota also reports its "type". retMap may already hold results if the failure
                // came after getResultMap.
                logger.info("Exception " + t.toString() + " thrown in RTMPHandler!");
                t.printStackTrace();
                // retMap is null when the failure happened before getResultMap.
                if (retMap == null) {
                    retMap = new HashMap();
                }
                // The same access-log call as on success, with null user and database fields when
                // no context was built.
                StatusException e = t instanceof StatusException ? (StatusException)t : new StatusException.InternalError(t);
                retMap.put("code", e.getCode());
                retMap.put("subcode", e.getSubcode());
                if (e instanceof StatusException.NoAccess.NoQuota) {
                    StatusException.NoAccess.NoQuota nq = (StatusException.NoAccess.NoQuota)e;
                    retMap.put("type", nq.getType());
                }
                // Log an error record.
                Log.access.log(e.getModuleId(),
                               e.getLogCode(),
                               ticketCtx != null ? ticketCtx.getUserDesc() : null,
                               m_appInstInfo + ": " + TextUtil.mapToString(rtmpParams),
                               String.valueOf ((System.currentTimeMillis() - startTime) / 1000),
                               e.getCommentParams(),
                               ticketCtx != null ? ticketCtx.getDBLogicalIO() : null,
                               ticketCtx != null ? String.valueOf(ticketCtx.getDBRowUpdateCount()) : null
                               );
            } finally {
                // Database timings are read before close so the DONE line below can report them.
                if (ticketCtx != null) {
                    dbQueryTime = ticketCtx.getDBStatsCollector().getDBQueryTime();
                    dbConnectionGetTime = ticketCtx.getDBStatsCollector().getDBConnectionTime();
                    // close the ticket context
                    ticketCtx.close();
                }
            }
            // A failure while writing debug output is logged and does not change the returned map.
            try {
                RTMPHandler.debugOutput(ticket, action, rtmpParams, retMap, startTime);
            } catch (Throwable t) {
                logger.error("Exception thrown", t);
            }
            logger.info("[" + ticket + "] DONE total: " + (System.currentTimeMillis() - startTime) + "ms, "
                                    + "queries: " + dbQueryTime + "ms, "
                                    + "conn: " + dbConnectionGetTime + "ms"
                                    + ", timestamp: " + System.currentTimeMillis());
            return retMap;
        }

        /**
         * Blocking sends use callWait, bounded by rtmpFunctionTimeOut, and return the instance's
         * reply; non-blocking sends fire the call and return null. args is always sent as the only
         * element of the call's argument array.
         */
        public Object sendMessage(String action, Object args, boolean blockForReturnVal) throws Exception {
            long startTime = System.currentTimeMillis();
            logger.info("##########Breeze Live (" + m_appInst + "): sending message " + (args != null && (args instanceof Map) ? TextUtil.mapToString((Map)args) : args));
            if (blockForReturnVal) {
                Object returnVal = m_nc.callWait(action, new Object[] { args }, ConfigProperty.rtmpFunctionTimeOut);
                RTMPHandler.debugOutput("no-ticket", action, args, returnVal, startTime);
                return returnVal;
            } else {
                m_nc.call(action, null, new Object[] { args });
                RTMPHandler.debugOutput("no-ticket", action, args, null, startTime);
                return null;
            }
        }
    }

    /**
     * Ends the meeting session for a sco id. Unless transcripts are disabled, it first queues a
     * "close" element holding the sco id and the current epoch milliseconds for the transcript
     * manager. It then dispatches meeting-session-end with that sco id. NoData is ignored, and any
     * other exception is logged rather than thrown.
     */
    public static void closeMeetingSession(String sco) {
        try {
            Context ctx = new Context("meeting-session-end");
            try {
            	if (!ConfigProperty.meetingChatTranscriptsDisabled) {
            		Element chatEventElement = new Element("close");
            		chatEventElement.addContent(new Element(Sco.ID).addContent(sco));
            		chatEventElement.addContent(new Element("timestamp").addContent("" + new Date().getTime()));
            		TranscriptManager.chatEventQueue.put(chatEventElement);
            	}
            	
                ActionResponse resp = new ActionResponse();
                ActionRequest req = new ActionRequest(new HashMap(), ctx);
                req.set("sco-id", sco);

                ctx.dispatch("meeting-session-end", req, resp);
            } catch (StatusException.NoData e) {
                // ignored
            } finally {
                ctx.close();
            }
        } catch (Exception e) {
            logger.info("Error closing session for " + sco, e);
        }
    }

    /**
     * Returns the text after ";session=" in the first value, for example "12345;session=abc" gives
     * "abc"; a null array or a missing marker gives null.
     */
    private static String parseSession(String[] s) throws Exception {
        if (s != null) {
            int i = s[0].indexOf(";session=");
            if (i >= 0) {
                return s[0].substring(i+";session=".length());
            }
        }
        return null;
    }

    /**
     * Flattens remote arguments into a map of String arrays. Keys have '_' replaced by '-'. Arrays
     * and Lists are appended under their key, nested Maps recurse into the same target, and each
     * scalar is repeated to the longest array length at its own level. For example
     * {a:["1","2","3"], b:"x"} gives a:["1","2","3"] and b:["x","x","x"].
     */
    private static void processArgs(Map map, Object args) {
        if (args instanceof Map) {
            Map mapArgs = (Map)args;
            // set maxLength to 1 for arrays of length 1, and for single values
            int maxLength = 1;
            // add values of single values in this map to singleArgs for later processing
            Map<String, String> singleArgs = new HashMap<String, String>();
            Iterator iter = mapArgs.keySet().iterator();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                String breezeKey = checkUppercaseChars(key);
                Object obj = mapArgs.get(key);
                // A key seen again, at another level or list element, has its values appended
                // after the earlier ones by add.
                if (obj instanceof String []) {
                    // process arrays
                    String[] values = (String[])obj;
                    // change maxLength to the largest array length
                    maxLength = Math.max(maxLength, values.length);
                    // add to map
                    add(map, breezeKey, values);
                } else if (obj instanceof List) {
                    // change java List to an array
                    String[] values = new String[((List)obj).size()];
                    // change maxLength to the largest array length
                    maxLength = Math.max(maxLength, values.length);
                    // add to map
                    int index = 0;
                    // List elements are converted with String.valueOf, so nulls become "null".
                    Iterator valueIter = ((List)obj).iterator();
                    while (valueIter.hasNext()) {
                        values[index++] = String.valueOf(valueIter.next());
                    }
                    add(map, breezeKey, values);
                } else if (obj instanceof Map) {
                    // recurse for Maps
                    processArgs(map, obj);
                } else {
                    // add to singleArgs for later processing
                    singleArgs.put(breezeKey, String.valueOf(obj));
                }
            }
            // add single args to map, building an array as big as the largest array
            Iterator<String> singleKeyIter = singleArgs.keySet().iterator();
            // Scalars are added only after every key of this level has been read, so maxLength
            // covers arrays appearing later in iteration; arrays inside nested maps do not raise
            // it.
            while(singleKeyIter.hasNext()) {
                String breezeKey = singleKeyIter.next();
                String value = singleArgs.get(breezeKey);
                String[] values = new String[maxLength];
                for (int i=0; i<maxLength; i++) {
                    values[i] = value;
                }
                add(map, breezeKey, values);
            }
        } else if (args instanceof List) {
            // Each list element is processed as its own level, with its own maxLength.
            List listArgs = (List)args;
            Iterator iter = listArgs.iterator();
            while (iter.hasNext()) {
                processArgs(map, iter.next());
            }
        } else {
            // args is not a Map or a List
            logger.error("Invalid Remoting Argument: " + args);
        }
    }

    /**
     * Stores values directly when the key is new; otherwise builds a new array with the old values
     * first, for example ["1"] then ["2","3"] gives ["1","2","3"].
     */
    private static void add(Map map, String key, String[] values) {
        String[] v = (String[])map.get(key);

        if (null == v) {
            map.put(key, values);
        } else {
            String[] vcopy = new String[v.length + values.length];
            System.arraycopy(v, 0, vcopy, 0, v.length);

            for (int i = v.length; i < vcopy.length; i++) {
                vcopy[i] = values[i-v.length];
            }

            map.put(key, vcopy);
        }
    }

    /**
     * Only replaces '_' with '-'; letters keep their case, for example "sco_id" gives "sco-id".
     */
    private static String checkUppercaseChars(String s) {
        char[] keyChars = s.toCharArray();
        StringBuilder keyBuf = new StringBuilder();
        for (int i=0; i<keyChars.length; i++) {
            if (keyChars[i] == '_') {
                keyBuf.append('-');
            } else {
                keyBuf.append(keyChars[i]);
            }
        }
        return keyBuf.toString();
    }

    public static void init(Context ctx) throws Exception {

        // Verify RTMP Sequence values end in a "/"

        StringTokenizer tokens = new StringTokenizer (ConfigProperty.rtmpSequence, ",?");
        
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (!token.endsWith("/")) {
                logger.info("RTMPHandler " + token + " missing trailing '/' in RTMP_SEQUENCE");
                throw new StatusException.Invalid.Format("RTMP_SEQUENCE", 0);
            }
        }

        tokens = new StringTokenizer (ConfigProperty.rtmpsSequence, ",?");

        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (!token.endsWith("/")) {
                logger.info("RTMPHandler " + token + " missing trailing '/' in RTMPS_SEQUENCE");
                throw new StatusException.Invalid.Format("RTMPS_SEQUENCE", 0);
            }
        }

        // Built before registering but dispatched only after the wait, with the host ticket.
        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap(), ctx);
        req.set("ticket", ConfigProperty.hostTicket);

        // Establish the service connection.
        getInstance().register();
        logger.info("#### FCSj Version 1,1,3" + " initialized.");
        // Also replays every request blocked before this point, on the calling thread.
        RTMPHandler.allowConnections(true);
        
        if (ConfigProperty.meetingConnectBackTime != 0) {
	        logger.info("Wait for: " + ConfigProperty.meetingConnectBackTime + " secs to give enough time for all the live meetings to establish a MeetingNetConnection with CPS");
	        // Nothing notifies this local monitor, so the wait is a plain timed pause; for example
	        // 60 seconds becomes 60000 ms.
	        Object obj = new Object();
	        synchronized (obj) {
	            obj.wait (ConfigProperty.meetingConnectBackTime * 1000);
	        }
        } else {
        	logger.info("Not waiting for MeetingNetConnections since meetingConnectBackTime is 0");
        }

        ctx.dispatch("meeting-session-end-by-host", req, resp);
    }
    
    /**
     * Opens a new service connection each time, with this instance as sink; success or failure
     * arrives later in onStatus, which calls this again to reconnect.
     */
    synchronized void register() {
        logger.info("#### Establishing service connection.");
        m_serviceConn = new SyncNetConnection("service");
        m_serviceConn.registerSink(this);
        m_serviceConn.connect("rtmp://localhost:" + ConfigProperty.fcsOriginPort + "/registry/BreezeAPI");
    }

    /**
     * Does nothing before the first successful connect. If the last success is older than
     * fmsServiceTimeOut and no shutdown is under way, it marks the server dead; otherwise it sends
     * "ping", with a fresh handler whose onResult records the reply time. For example a 60000 ms
     * timeout with the last success 90 s ago marks the server dead.
     */
    private static void ping() {
        if (m_lastPing == -1) {
            return;
        }
        if (!m_shuttingDown && (System.currentTimeMillis() - m_lastPing) > ConfigProperty.fmsServiceTimeOut) {
            logger.info("RTMPHandler FMS health check failed.  Last passed at " + new Date(m_lastPing).toString());
            m_fcsIsAlive = false;
        } else {
            logger.info("RTMPHandler FMS health check attempt.");
            m_serviceConn.call("ping", new RTMPHandler());
        }
    }

    /**
     * Updates the static timestamp, so any instance used as result handler works.
     */
    public void onResult (Object result) {
        logger.info("RTMPHandler FMS health check passed.");
        m_lastPing = System.currentTimeMillis();
    }

    /**
     * Handles a request from the media server to serve an app instance. While connections are
     * disallowed it records and logs the request and returns. Otherwise it cuts the instance name
     * from the URI and waits for a prior meeting connection to close. It then picks or creates a
     * PendingConnection key and opens and stores a Connection carrying that key.
     */
    public void onRequest(String serviceName, String rtmpURI) {
        long startTime = System.currentTimeMillis();
        if (!m_allowIncomingConnections) {
            logger.info("Blocking request for " + serviceName + " from " + rtmpURI);
            m_blockedConnections.put(rtmpURI, serviceName);

             // Log the blocked connection.

            Log.access.log("RTMP",
                           "IA_RTMP_SVC_BLOCKED",
                           rtmpURI,
                           "RTMP " + rtmpURI,
                           String.valueOf ((System.currentTimeMillis() - startTime) / 1000),
                           new String[] { rtmpURI },
                           null,
                           null
                           );

            return;
        }
        try {
            logger.info("Service " + serviceName + " requested from " + rtmpURI);

            String appInst = null;

            if (rtmpURI.indexOf(MEETING_APP_NAME) != -1) {
                appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(MEETING_APP_NAME));
            } else if (rtmpURI.indexOf(FLV_APP_NAME) != -1) {
                appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(FLV_APP_NAME));
            } else if (rtmpURI.indexOf(FLV_OLD_APP_NAME) != -1) {
            	appInst = rtmpURI.substring(rtmpURI.toLowerCase().indexOf(FLV_OLD_APP_NAME));
			}

        	
             // Log the request

            Log.access.log("RTMP",
                           "IA_RTMP_SVC_REQUEST",
                           appInst,
                           "RTMP " + rtmpURI,
                           String.valueOf ((System.currentTimeMillis() - startTime) / 1000),
                           new String[] { appInst },
                           null,
                           null
                           );

            // If a service connection already exists for this meeting, wait until it goes down
            // before processing the new connection.
            
            String key = appInst.toLowerCase();
            int i = 0;

            // Only meeting instances wait; FLV instances may hold several Connections at once.
            // Each pass waits on the first existing Connection's monitor for up to one second.
            while (m_connections.containsKey(key) && appInst.indexOf(FLV_APP_NAME) == -1 && appInst.indexOf(FLV_OLD_APP_NAME) == -1) {
                logger.info("RTMPHandler Duplicate service connection for " + key + " requested.  Waiting for first connection to close.");
                Iterator<Connection> iter = m_connections.get(key).values().iterator();
                Connection existingConnection = iter.next();

                i++;
                if (i >= DUPLICATE_SVC_CONNECTION_CHECKS) {
                    logger.error("RTMPHandler Duplicate service connection for " + key + " requested.  Timed out waiting for first connection to close.");
                    return;
                }
                synchronized (existingConnection) {
                    existingConnection.wait(DUPLICATE_SVC_CONNECTION_WAIT_TIME);
                }
            }

            String pc_key = null;

            // For FLV instances, a new marker is added when there are no Connections yet or every
            // Connection already has its own marker. Otherwise the key of an existing wakeup
            // marker is reused, so this Connection's meetingLoaded releases the sendMessage
            // callers waiting on it; with no wakeup marker the key stays null.
            synchronized (m_pendingConnections) {
            	if (m_pendingConnections.containsKey(key)) {
                	Map <String, PendingConnection> pc_map = m_pendingConnections.get(key);
                	Map <String, Connection> c_map = m_connections.get(key);
                	if((appInst.indexOf(FLV_APP_NAME) != -1 || appInst.indexOf(FLV_OLD_APP_NAME) != -1) 
                			&& (c_map == null || (c_map != null && c_map.size() == pc_map.size()))) {
                		PendingConnection pc = new PendingConnection(false);
                		pc_key = Integer.toHexString(pc.hashCode());
                		pc_map.put(Integer.toHexString(pc.hashCode()), pc);
                	} else {
	                	for (PendingConnection pc : pc_map.values()) {
	                		// reuse the key of the wakeup pending connection
	                		if (pc.m_isWakeup) {
	                			pc_key = Integer.toHexString(pc.hashCode());
	                			break;
	                		}
	                	}
                	}
                	
                } else {
                    // First activity for this instance: a fresh non-wakeup marker and a new inner
                    // map.
                    PendingConnection pc = new PendingConnection(false);
                    pc_key = Integer.toHexString(pc.hashCode());
                    Map<String, PendingConnection> pc_map = new HashMap<String, PendingConnection>();
                    m_pendingConnections.put(key, pc_map);
                    pc_map.put(Integer.toHexString(pc.hashCode()), pc);
                }
            }

            try {
                // The Connection is constructed, and so connects, while m_connections is held, so
                // close handling and lookups on that map wait for it.
                synchronized (m_connections) {
                    Connection c = new Connection(appInst, false);
                    c.setPCKey(pc_key);
                    Map<String, Connection> c_map = m_connections.get(key);
                    if (c_map == null) {
                        logger.info("RTMPHandler Creating new map for app instance [" + key + "]");
                        c_map = new HashMap<String, Connection>();
                        m_connections.put(key, c_map);
                    }
                    logger.info("RTMPHandler Inserting Connection [" + Integer.toHexString(c.hashCode()) + " -> " + c + "]");
                    c_map.put(Integer.toHexString(c.hashCode()), c);
                }
            } catch (Throwable t) {
                // On failure only non-wakeup markers are removed; a wakeup marker stays so its
                // waiters time out in sendMessage.
                synchronized (m_pendingConnections) {
                    Map<String, PendingConnection> pc_map = m_pendingConnections.get(key);
                    if (pc_map != null) {
                        PendingConnection pc = pc_map.get(pc_key);
                        if (pc != null && !pc.m_isWakeup) {
                            pc_map.remove(pc_key);
                        }
                        if (pc_map.isEmpty()) {
                            m_pendingConnections.remove(key);
                        }
                    }
                }
                logger.error("RTMPHandler Error creating Connection for " + appInst, t);
            }
        } catch (Throwable t) {
            // Any other failure is only printed, so the media server's request gets no reply from
            // here.
            t.printStackTrace();
        }
    }

    /**
     * Service connection status. Closed or Failed marks the server dead and writes status "X" ("T"
     * on a test server), waits 20 s and reconnects unless shutting down. Success records a ping
     * time and writes "A" (or "T"), setting alive only if that write succeeds. Other codes are
     * only logged.
     */
    public void onStatus(StatusInfo info) {
        logger.info("RTMPHandler Service connection " + info.code + "(" + info.description + ", " +  info.level + ")");
        if (info.code.equals("NetConnection.Connect.Closed") || info.code.equals("NetConnection.Connect.Failed")) {
            if (info.code.equals("NetConnection.Connect.Closed")) {
            	logger.info("RTMPHandler: Service connection severed!!!");
            } else {
            	logger.info("RTMPHandler: attempt to establish service connection failed!!!");
            }
            // Checked before and after the pause, so a shutdown that starts during the 20 s also
            // stops the reconnect.
            if (m_shuttingDown) return;
            
            m_fcsIsAlive = false;
            try {
                registerFcsServer(ConfigProperty.testServer ? "T" : "X");
                if (info.code.equals("NetConnection.Connect.Closed")) {
                	logger.info("Disconnected from FCS: " + ConfigProperty.hostName);
                }
            } catch (Exception e) {
                logger.info("Error unregistering server: " + e.getMessage());
            }
            try {
                // The pause runs on the thread that delivered this status callback.
                Thread.sleep(20000);
            } catch (InterruptedException ix) {}

            if (m_shuttingDown) return;
            
            register();
        } else if (info.code.equals("NetConnection.Connect.Success")) {
            m_lastPing = System.currentTimeMillis();
            try {
                registerFcsServer(ConfigProperty.testServer ? "T" : "A");
                logger.info("Successfully Connected to FCS: " + ConfigProperty.hostName);
                m_fcsIsAlive = true;
            } catch (Exception e) {
                m_fcsIsAlive = false;
                logger.info("Error registering server: " + e.getMessage());
                logger.info("Exception thrown", e);
            }
        }
    }

    /**
     * The ping reply arrives asynchronously, so the returned value reflects the state before this
     * ping is answered.
     */
    public static boolean fcsIsAlive() {
        ping();
        return m_fcsIsAlive;
    }

    /**
     * Writes the host status through the DAL in its own context, closed even when the write
     * throws.
     */
    private void registerFcsServer(String status) throws Exception {
    	Context ctx = null;
    	try {
    		ctx = new Context("RTMPManager");
    		DAL.updateFcsHostStatus(ctx, status);
    	} finally {
    		if(ctx != null) ctx.close();
    	}
    }

    /**
     * Unknown methods called on the service connection are logged and resolve to null.
     */
    public Object onResolve(String methodName, Object[] args) throws NoSuchMethodException {
        logger.info(this + " Unresolved method: " + methodName);
        return null;
    }

    /**
     * An instance counts as active while it is pending or connected.
     */
    public static boolean isActiveOnHost(String appInst) {
        return m_pendingConnections.containsKey(appInst.toLowerCase()) || m_connections.containsKey(appInst.toLowerCase());
    }

    /**
     * Looks only at the first marker in the map's iteration order and reports its forceConnect
     * flag; no markers gives false.
     */
    public static boolean isForceConnectedOnHost(String appInst) throws Exception {
    	PendingConnection conn = null;
    	Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst.toLowerCase());
    	if (pc_map != null) {
    		Iterator<PendingConnection> iter = pc_map.values().iterator();
    		if (iter.hasNext()) {
    			conn = iter.next();
    		}
    	}
    	return conn != null && conn.m_forceConnect;
    }

    /**
     * A meeting instance runs here while its service connection is held; a pending (waking)
     * instance, which isActiveOnHost also counts, does not.
     */
    public static boolean isRunningOnHost(String appInst) {
        return m_connections.containsKey(appInst.toLowerCase());
    }

    /** The named property of the ticket's user in the meeting of scoId running here, else null. */
    public static String getPropertyByTicket(Context ctx, Id scoId, String ticket, String name) throws Exception {
        return getProperty(ctx, scoId, "ticket", ticket, name);
    }

    /** The named property of the session's user in the meeting of scoId running here, else null. */
    public static String getPropertyBySession(Context ctx, Id scoId, Id session, String name) throws Exception {
        return getProperty(ctx, scoId, "session", String.valueOf(session.getDatabaseId()), name);
    }

    /** Asked of the running meeting as a "meetingAction"; no answer (or a meeting elsewhere) gives null. */
    private static String getProperty(Context ctx, Id scoId, String user, String userValue, String name) throws Exception {
        // The reply is expected to be a map holding the property under its own name; anything else
        // gives null.
        String appInst = RTMPManager.getMeetingInstance(ctx.getAccount(), scoId);
        if (!isRunningOnHost(appInst)) {
            return null;
        }
        Map<String, String> args = new HashMap<String, String>();
        args.put("method-name", "getProperty");
        args.put(user, userValue);
        args.put("name", name);
        Object result = sendMessage(appInst, "meetingAction", args, true);
        return result instanceof Map ? (String) ((Map) result).get(name) : null;
    }

    /** With wakeUp false, a message for an instance not active here is dropped (null) instead of waking it. */
    public static Object sendMessage(String appInst, String action, Object args, boolean blockForReturnVal, boolean forceConnect, boolean wakeUp) throws Exception {
        if (!wakeUp && !isActiveOnHost(appInst)) {
            return null;
        }
        return sendMessage(appInst, action, args, blockForReturnVal, forceConnect);
    }

    /**
     * Same as the form below with forceConnect false, so it wakes an inactive instance.
     */
    public static Object sendMessage(String appInst, String action, Object args, boolean blockForReturnVal) throws Exception {
        return sendMessage (appInst, action, args, blockForReturnVal, false);
    }

    /**
     * Delivers a message to an instance, waking it if needed. The first marker found is reused;
     * with none, a wakeup marker is stored and a wakeup Connection is opened, which is not kept in
     * m_connections. The caller then waits for meetingLoaded, takes the first stored Connection
     * and sends through it.
     */
    public static Object sendMessage (String appInst, String action, Object args, boolean blockForReturnVal, boolean forceConnect) throws Exception {
        PendingConnection pendingCon = null;

        synchronized (m_pendingConnections) {
            if (m_pendingConnections.containsKey(appInst.toLowerCase())) {
	            Map<String, PendingConnection> pc_map = m_pendingConnections.get(appInst.toLowerCase());
	            Iterator<PendingConnection> iter = pc_map.values().iterator();
	            // HashMap iteration order decides which marker is used when there are several.
	            pendingCon = iter.next();
            } else {
                pendingCon = new PendingConnection(forceConnect, true);
                Map<String, PendingConnection> pc_map = new HashMap<String, PendingConnection>();
                pc_map.put(Integer.toHexString(pendingCon.hashCode()), pendingCon);
                m_pendingConnections.put(appInst.toLowerCase(), pc_map);
                // The wakeup Connection's meetingLoaded cannot release waiters itself, since its
                // PCKey is never set; release comes from the Connection onRequest later stores
                // with this marker's key.
                new Connection(appInst, true);
            }
        }

        logger.info("WAITFOR: " + appInst);

        int timeoutTries = ConfigProperty.meetingConnectionTimeoutTries;
        synchronized (pendingCon) {
            // For example 3 tries allows up to 30 s; meetingLoaded's notifyAll ends the wait
            // early, and any wakeup costs a try.
            while (!pendingCon.m_connectionComplete && (timeoutTries > 0)) {
                pendingCon.wait(INSTANCE_LAUNCH_TIMEOUT);
                timeoutTries--;
            }
            // A timeout returns null rather than throwing, and the marker stays in the map.
            if (!pendingCon.m_connectionComplete) {
                logger.info("Ignored action <" + action + "> on meeting <" + appInst + "> because meeting not fully loaded yet!");
                return null;
            }
        }

        Connection con = null;

        synchronized (m_connections) {
            Map<String, Connection> c_map = m_connections.get(appInst.toLowerCase());
            if (c_map != null) {
                Iterator<Connection> iter = c_map.values().iterator();
                if (iter.hasNext()) {
                    con = iter.next();
                }
            }
        }

        // The instance loaded but no stored Connection remains, for example because it closed
        // after loading.
        if (con == null) throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);

        return con.sendMessage(action, args, blockForReturnVal);
    }

    /**
     * Writes a request trace only when httpTrace is on and the action is neither validate-ticket
     * nor register-server; Maps and arrays are formatted by TextUtil, and other values use
     * toString.
     */
    private static void debugOutput (String ticket, String action, Object params, Object result, long startTime) {
        if (ConfigProperty.httpTrace && !action.equals("validate-ticket") && !action.equals("register-server")) {
            String paramString = null;
            if (params != null) {
                 if (params instanceof Map) {
                     paramString = TextUtil.mapToString((Map)params);
                 } else if (params instanceof Object[]) {
                     paramString = TextUtil.arrayToString((Object[])params);
                 } else {
                     paramString = params.toString();
                 }
            }
            logger.info("----------------------------------------------");
            logger.info("ticket: " + ticket + ", action: " + action);
            logger.info("params: " + paramString);
            logger.info("result: " + (result != null && (result instanceof Map) ? TextUtil.mapToString((Map)result) : result));
            logger.info("time: " + ((System.currentTimeMillis()-startTime)/1000.0) + " seconds.");
            logger.info("----------------------------------------------");
        }
    }

    /**
     * The flag is set before the replay, so replayed requests are processed. Blocked requests are
     * copied and cleared under the map's lock and replayed outside it through fresh handler
     * instances, so requests blocked meanwhile are kept for the next call.
     */
    public static void allowConnections (boolean b) {
        m_allowIncomingConnections = b;
        if (b) {
            Map<String, String> blocked;
            synchronized (m_blockedConnections) {
                blocked = new HashMap<String, String>(m_blockedConnections);
                m_blockedConnections.clear();
            }
            Iterator<String> iter = blocked.keySet().iterator();
            while (iter.hasNext()) {
                String url = iter.next();
                new RTMPHandler().onRequest(blocked.get(url), url);
            }
        }
    }

    /**
     * Sets the shutdown flag first so status callbacks stop reconnecting. It stops the connector
     * thread, pauses one second, then stops all thread pools, leaving the service and meeting
     * connections open.
     */
    public static void shutdown() throws Exception {
        m_shuttingDown = true;

        logger.info("RTMPHandler Service Connection is not closed, Meeting connections are not closed");

        logger.info("RTMPHandler, forcing shut down of FCSj Connector thread...");
        Connector.getDefault().shutdown();
        
        // short delay before shutting down the thread pools
        int delaySeconds = 1;
        try {
            Object obj = new Object();
            synchronized(obj) {
                obj.wait(delaySeconds * 1000);
            }
        } catch (InterruptedException ixe) {}

        logger.info("RTMPHandler, shutting down FCSj ThreadPools...");
        ThreadPool.shutdownAll();
    }

}

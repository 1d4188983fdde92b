package com.lanvadex.airspeed;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.model.AccessKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The registry of every action by name and the runner of actions. Subclasses group handlers and
 * may hook init(), startup(ctx) and shutdown(ctx), which initAll, startupAll and shutdownAll run
 * for every dispatcher built so far.
 */
public abstract class ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ActionDispatcher.class);
    private static final Map<String, ActionHandler> s_handlers = new ConcurrentHashMap<>();
    private static final List<ActionDispatcher> s_dispatchers = new CopyOnWriteArrayList<>();

    protected ActionDispatcher() {
        s_dispatchers.add(this);
    }

    protected void init() throws Exception {
    }

    protected void startup(Context ctx) throws Exception {
    }

    protected void shutdown(Context ctx) throws Exception {
    }

    public static void initAll() throws Exception {
        for (ActionDispatcher d : s_dispatchers)
            d.init();
    }

    public static void startupAll(Context ctx) throws Exception {
        for (ActionDispatcher d : s_dispatchers)
            d.startup(ctx);
    }

    /** Every dispatcher is shut down even when one fails, and forgotten: a later start builds new ones. */
    public static void shutdownAll(Context ctx) {
        for (ActionDispatcher d : s_dispatchers)
            try {
                d.shutdown(ctx);
            } catch (Exception e) {
                logger.error("Shutdown of " + d.getClass().getName() + " failed", e);
            }
        s_dispatchers.clear();
    }

    public static void registerAction(ActionHandler h) {
        ActionHandler old = s_handlers.put(h.getName(), h);
        if (old != null && old.getClass() != h.getClass())
            logger.warn("Action " + h.getName() + " of " + old.getClass().getName() + " replaced by " + h.getClass().getName());
    }

    public static Set<String> getActionNames() {
        return s_handlers.keySet();
    }

    /** Nonzero when the action writes; an unknown action is invalid. */
    public static int getUpdate(String action) throws StatusException.Invalid {
        return handler(action).getUpdate();
    }

    /** The declared access level of the action; an unknown action is invalid. */
    public static long getAccess(String action) throws StatusException.Invalid {
        return handler(action).getAccess();
    }

    private static ActionHandler handler(String action) throws StatusException.Invalid {
        ActionHandler h = action == null ? null : s_handlers.get(action);
        if (h == null)
            throw new StatusException.Invalid.NoSuchItem("action", 0);
        return h;
    }

    /**
     * Runs one action: those of update level 1 in a transaction unless one is open (level 2 ones
     * open their own, level 0 ones write nothing). A
     * failure's status goes into resp, or with throwStatusException a StatusException is thrown.
     */
    public static void dispatch(String action, Context ctx, ActionRequest req, ActionResponse resp,
            boolean throwStatusException) throws Exception {
        ActionHandler h = null;
        try {
            h = handler(action);
            boolean tx = h.getUpdate() == 1 && !ctx.m_inTransaction;
            if (tx)
                ctx.beginTrans();
            try {
                h.execute(ctx, req, resp);
                if (tx)
                    ctx.commitTrans();
            } catch (Exception e) {
                if (tx)
                    ctx.failTrans();
                throw e;
            }
        } catch (StatusException e) {
            if (e.getModuleId() == null && h != null)
                e.setModuleId(h.getModuleId());
            if (throwStatusException)
                throw e;
            resp.setStatus(e);
        } catch (Exception e) {
            if (throwStatusException)
                throw e;
            logger.error("Action " + action + " failed", e);
            resp.setStatus(new StatusException.InternalError(e));
        }
    }

    /** Runs the actions in order into one response, stopping at the first that fails. */
    public static void dispatch(List<String> actions, Context ctx, List<ActionRequest> reqs, ActionResponse resp)
            throws Exception {
        for (int i = 0; i < actions.size() && resp.getStatus() == ActionResponse.OK; i++)
            dispatch(actions.get(i), ctx, reqs.get(i), resp, false);
    }

    private static long bit(long level) {
        return 1L << level;
    }

    /**
     * Access levels above API_ACCESS_LEVEL need an access key of the caller's account, except on
     * the console port: an API key for normal actions, a super-user key for any; denied (5) ones
     * are never allowed.
     */
    private static void checkAccess(Context ctx, ActionList aList) throws Exception {
        if (aList.m_access >= bit(ConfigProperty.apiAccessLevel + 1) && ctx.getPort() != ConfigProperty.consolePort) {
            AccessKey aKey = null;
            if ((aList.m_access & bit(5)) == 0) {
                aKey = AccessKeyManager.checkAccessKey(ctx, aList.m_accessKey, null);
                if (!aKey.getString(AccessKey.ACTION).equals(AccessKey.ACTION_API_XML_SUPER_USER)
                        && !(aKey.getString(AccessKey.ACTION).equals(AccessKey.ACTION_API_XML)
                                && (aList.m_access & (bit(1) | bit(2))) == bit(1)))
                    aKey = null;
            }
            if (aKey == null)
                throw new StatusException.NoAccess.NotAvailable();
            if (ctx.isLoggedIn()) {
                final Id ak_acct = aKey.getId(AccessKey.ACL_ID);
                final Id acct = ctx.getAccount();
                if (ak_acct.getDatabaseId() != acct.getDatabaseId())
                    throw new StatusException.NoAccess.NotAvailable();
            }
        }
    }

    /**
     * Runs an API action list after checkAccess. Parameters listed under ---action-from-param--- ("name:index") take
     * the value of the variable they name; an action with a return variable stores the first "-id"
     * field of its first row response in it. Mode 0 reports the first failure itself; mode 1 stops
     * at it with some-errors "terminated", mode 3 runs every action and reports some-errors
     * "continued".
     */
    public static void dispatch(Context ctx, ActionList aList, ActionResponse resp) throws Exception {
        checkAccess(ctx, aList);
        Map<String, String> vars = aList.m_varMap != null ? aList.m_varMap : new HashMap<>();
        boolean failed = false;
        for (int i = 0; i < aList.m_names.size(); i++) {
            ActionRequest req = aList.m_requests.get(i);
            if (req.contains("---action-from-param---")) {
                for (String p : req.getMap().remove("---action-from-param---")) {
                    int c = p.lastIndexOf(':');
                    String[] v = req.getMap().get(p.substring(0, c));
                    int n = Integer.parseInt(p.substring(c + 1));
                    if (!vars.containsKey(v[n]))
                        throw new StatusException.Invalid.NoSuchItem(p.substring(0, c), 0);
                    v[n] = vars.get(v[n]);
                }
            }
            ActionResponse r = aList.m_mode == 0 ? resp : new ActionResponse();
            String var = aList.m_vars.get(i);
            List<Object> earlier = r == resp && var != null ? new ArrayList<>(resp.frameworkGetResponseMap().values()) : null;
            dispatch(aList.m_names.get(i), ctx, req, r, false);
            if (r.getStatus() != ActionResponse.OK) {
                if (aList.m_mode == 0)
                    return;
                failed = true;
                if ((aList.m_mode & 2) == 0)
                    break;
                continue;
            }
            if (r != resp)
                resp.frameworkGetResponseMap().putAll(r.frameworkGetResponseMap());
            if (var != null)
                for (Object o : r.frameworkGetResponseMap().values())
                    if (o instanceof Row && (earlier == null || !earlier.contains(o))) {
                        for (String col : ((Row) o).columns())
                            if (col.endsWith("-id")) {
                                vars.put(var, ((Row) o).getString(col));
                                break;
                            }
                        break;
                    }
        }
        if (failed)
            resp.setStatus(new StatusException.SomeErrors((aList.m_mode & 2) == 0));
    }
}

package com.lanvadex.airspeed;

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

    /** Every dispatcher is shut down even when one fails. */
    public static void shutdownAll(Context ctx) {
        for (ActionDispatcher d : s_dispatchers)
            try {
                d.shutdown(ctx);
            } catch (Exception e) {
                logger.error("Shutdown of " + d.getClass().getName() + " failed", e);
            }
    }

    public static void registerAction(ActionHandler h) {
        ActionHandler old = s_handlers.put(h.getName(), h);
        if (old != null && old.getClass() != h.getClass())
            logger.warn("Action " + h.getName() + " of " + old.getClass().getName() + " replaced by " + h.getClass().getName());
    }

    public static Set<String> getActionNames() {
        return s_handlers.keySet();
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
     * Runs one action: writing actions (getUpdate() != 0) in a transaction unless one is open. A
     * failure's status goes into resp, or with throwStatusException a StatusException is thrown.
     */
    public static void dispatch(String action, Context ctx, ActionRequest req, ActionResponse resp,
            boolean throwStatusException) throws Exception {
        ActionHandler h = null;
        try {
            h = handler(action);
            boolean tx = h.getUpdate() != 0 && !ctx.m_inTransaction;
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

    /**
     * Runs an API action list. Parameters listed under ---action-from-param--- ("name:index") take
     * the value of the variable they name; an action with a return variable stores the first "-id"
     * field of its first row response in it. Mode 0 reports the first failure itself; mode 1 stops
     * at it with some-errors "terminated", mode 3 runs every action and reports some-errors
     * "continued".
     */
    public static void dispatch(Context ctx, ActionList aList, ActionResponse resp) throws Exception {
        Map<String, String> vars = aList.m_varMap != null ? aList.m_varMap : new HashMap<>();
        List<StatusException> errors = new ArrayList<>();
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
            dispatch(aList.m_names.get(i), ctx, req, r, false);
            if (r.getStatus() != ActionResponse.OK) {
                if (aList.m_mode == 0)
                    return;
                errors.add((StatusException) r.getStatus());
                if ((aList.m_mode & 2) == 0)
                    break;
                continue;
            }
            if (r != resp)
                resp.frameworkGetResponseMap().putAll(r.frameworkGetResponseMap());
            String var = aList.m_vars.get(i);
            if (var != null)
                for (Object o : r.frameworkGetResponseMap().values())
                    if (o instanceof Row) {
                        for (String col : ((Row) o).columns())
                            if (col.endsWith("-id")) {
                                vars.put(var, ((Row) o).getString(col));
                                break;
                            }
                        break;
                    }
        }
        if (!errors.isEmpty())
            resp.setStatus(new StatusException.SomeErrors((aList.m_mode & 2) == 0));
    }
}

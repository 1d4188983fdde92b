package com.lanvadex.airspeed;

import java.util.HashMap;

/**
 * One named action. Building a handler registers it with ActionDispatcher under getName(), so
 * the dispatcher classes declare their handlers with static `new X()` blocks; a handler whose
 * name is not known while it is built registers itself later with ActionDispatcher.registerAction.
 */
public abstract class ActionHandler {
    /** getAccess() levels by number, as the API's action-list shows them. */
    public static final String[] API_ACCESS_NAMES = { "public", "normal", "super", "restricted", "internal", "denied" };

    protected ActionHandler() {
        if (getName() != null)
            ActionDispatcher.registerAction(this);
    }

    public abstract String getName();

    /** Nonzero when the action writes: 1 runs it in the dispatcher's transaction, 2 lets it open its own. */
    public abstract int getUpdate();

    /** The API access level, an index of API_ACCESS_NAMES. */
    public abstract long getAccess();

    public abstract String getModuleId();

    protected abstract void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception;

    /** Runs a queued action (see Context.queue) with an empty request. */
    public void run(Context ctx) throws Exception {
        execute(ctx, new ActionRequest(new HashMap<>(), ctx), new ActionResponse());
    }
}

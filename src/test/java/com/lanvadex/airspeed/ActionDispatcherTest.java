/*
 * Tests how ActionDispatcher finds handlers by name, turns a handler's failure into a status or an
 * exception, checks access levels, and runs an ActionList in order. The static block creates three
 * ActionHandler subclasses, and the tests expect each new handler to be registered under its
 * getName. Tests share static state: ConfigProperty.apiAccessLevel and consolePort, and
 * s_internalRan. Each test that relies on a level or port sets it itself.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionDispatcherTest {
    /**
     * Set by Internal when it runs and never reset. The access test checks it is false before the
     * allowed dispatch and true after it.
     */
    private static boolean s_internalRan;

    /** Echoes its value parameter, fails with no-data when there is none. */
    static class Echo extends ActionHandler {
        public String getName() { return "test-echo"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "TEST"; }
        /**
         * A request without a value fails as no-data. Otherwise execute adds one Row under "echo"
         * with the value and a fixed echo-id of 42, which a later action in a list can pick up
         * through a return var.
         */
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains("value"))
                throw new StatusException.NoData();
            resp.add("echo", Row.emptyRow().set("value", req.getString("value")).set("echo-id", 42L));
        }
    }

    static class Internal extends ActionHandler {
        public String getName() { return "test-internal"; }
        public int getUpdate() { return 0; }
        /**
         * Level 5 is above every apiAccessLevel the tests set, so this action runs only from the
         * console port.
         */
        public long getAccess() { return 5L; }
        public String getModuleId() { return null; }
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) {
            s_internalRan = true;
        }
    }

    /** Opens and commits its own transaction, as actions of update level 2 do. */
    static class OwnTrans extends ActionHandler {
        public String getName() { return "test-own-trans"; }
        public int getUpdate() { return 2; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return null; }
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Begin and commit come in a pair, so no transaction stays open after execute.
            ctx.beginTrans();
            ctx.commitTrans();
        }
    }

    static {
        // Creating each handler once in a static block registers all three before any test runs.
        new Echo();
        new Internal();
        new OwnTrans();
    }

    @Test
    void levelTwoActionsOpenTheirOwnTransaction() throws Exception {
        Context ctx = new Context("test");
        ActionDispatcher.dispatch("test-own-trans", ctx, req(ctx), new ActionResponse(), true);
        // After a level 2 action, the context must not be left inside a transaction.
        assertFalse(ctx.m_inTransaction);
    }

    /**
     * Takes alternating name and value arguments and stores each value as a one-element array. An
     * odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static ActionRequest req(Context ctx, String... nameValues) {
        Map<String, String[]> m = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2)
            m.put(nameValues[i], new String[] { nameValues[i + 1] });
        return new ActionRequest(m, ctx);
    }

    @Test
    void handlersRegisterByNameAndRun() throws Exception {
        Context ctx = new Context("test");
        assertTrue(ActionDispatcher.getActionNames().contains("test-echo"));
        assertEquals(5L, ActionDispatcher.getAccess("test-internal"));
        ActionResponse resp = new ActionResponse();
        // The final true makes a failure be thrown, as the failure test below confirms.
        ActionDispatcher.dispatch("test-echo", ctx, req(ctx, "value", "x"), resp, true);
        assertSame(ActionResponse.OK, resp.getStatus());
        assertEquals("x", ((Row) resp.getResponse("echo")).getString("value"));
    }

    @Test
    void failureBecomesStatusOfHandlersModuleOrIsThrown() throws Exception {
        Context ctx = new Context("test");
        ActionResponse resp = new ActionResponse();
        // With false, the NoData failure is written into resp as code no-data, tagged with Echo's
        // module TEST. With true, the same call throws instead.
        ActionDispatcher.dispatch("test-echo", ctx, req(ctx), resp, false);
        assertEquals("no-data", resp.getStatus().getCode());
        assertEquals("TEST", resp.getStatus().getModuleId());
        assertThrows(StatusException.NoData.class, () -> ActionDispatcher.dispatch("test-echo", ctx, req(ctx), new ActionResponse(), true));
    }

    @Test
    void unknownActionIsInvalid() throws Exception {
        Context ctx = new Context("test");
        ActionResponse resp = new ActionResponse();
        ActionDispatcher.dispatch("test-no-such-action", ctx, req(ctx), resp, false);
        assertEquals("invalid", resp.getStatus().getCode());
        assertEquals("no-such-item", resp.getStatus().getSubcode());
        // For an unknown name, getAccess throws instead of setting a status.
        assertThrows(StatusException.Invalid.NoSuchItem.class, () -> ActionDispatcher.getAccess("test-no-such-action"));
    }

    @Test
    void accessLevelAboveApiLevelIsRefusedOffTheConsolePort() throws Exception {
        ConfigProperty.apiAccessLevel = 1;
        ConfigProperty.consolePort = 1;
        Context ctx = new Context("test");
        ActionList list = new ActionList(null, 0, null);
        // An action's access bit is 1 shifted by its level, here 1L << 5 = 32.
        list.add(1L << ActionDispatcher.getAccess("test-internal"), "test-internal", req(ctx), null);
        // Level 5 is above apiAccessLevel 1, and consolePort 1 is not the context's port, so
        // dispatch refuses before the handler runs.
        assertThrows(StatusException.NoAccess.NotAvailable.class, () -> ActionDispatcher.dispatch(ctx, list, new ActionResponse()));
        assertFalse(s_internalRan);
        // Setting consolePort to the context's own port lets the same list run.
        ConfigProperty.consolePort = ctx.getPort();
        ActionDispatcher.dispatch(ctx, list, new ActionResponse());
        assertTrue(s_internalRan);
    }

    @Test
    void actionsOfSeveralLevelsUpToTheApiLevelNeedNoAccessKey() throws Exception {
        ConfigProperty.apiAccessLevel = 2;
        ConfigProperty.consolePort = 1;
        Context ctx = new Context("test");
        ActionList list = new ActionList(null, 0, null);
        // Bits for levels 1 and 2 are both at or below apiAccessLevel 2, so both echoes run and
        // the status stays OK.
        list.add(1L << 1, "test-echo", req(ctx, "value", "a"), null);
        list.add(1L << 2, "test-echo", req(ctx, "value", "b"), null);
        ActionResponse resp = new ActionResponse();
        ActionDispatcher.dispatch(ctx, list, resp);
        assertSame(ActionResponse.OK, resp.getStatus());
    }

    @Test
    void actionListPassesReturnVarsOnAndStopsAtFirstFailure() throws Exception {
        ConfigProperty.apiAccessLevel = 1;
        Context ctx = new Context("test");
        Map<String, String[]> second = new HashMap<>();
        second.put("value", new String[] { "id" });
        second.put("---action-from-param---", new String[] { "value:0" });
        ActionList list = new ActionList(null, 1, null);
        // The return var id is expected to receive 42 from the first echo and pass it to the next
        // request, whose value parameter names id.
        list.add(1L << 1, "test-echo", req(ctx, "value", "a"), "id");
        list.add(1L << 1, "test-echo", new ActionRequest(second, ctx), null);
        // This request has no value, so it fails with no-data. That stops the list, and the status
        // becomes some-errors with subcode terminated.
        list.add(1L << 1, "test-echo", req(ctx), null);
        list.add(1L << 1, "test-echo", req(ctx, "value", "never"), null);
        ActionResponse resp = new ActionResponse();
        ActionDispatcher.dispatch(ctx, list, resp);
        // The second echo's row holds the passed-on 42, and the fourth action never runs.
        assertEquals("42", ((Row) resp.getResponse("echo")).getString("value"));
        assertEquals("some-errors", resp.getStatus().getCode());
        assertEquals("terminated", resp.getStatus().getSubcode());
    }
}

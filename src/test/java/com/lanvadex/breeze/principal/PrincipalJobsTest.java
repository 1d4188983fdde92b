package com.lanvadex.breeze.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.User;
import com.lanvadex.airspeed.main.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in, users and groups, access fields: actions run in the started program as the administrator (account 7),
 * whose session row the test data makes, so the login's licence check stays in force.
 */
class PrincipalJobsTest {
    private static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static String cookie;


    private static Connection db() throws Exception {
        return DriverManager.getConnection(DB, "airspeed", "");
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        cookie = "breezusers" + SUFFIX;
        Context c = ctx();
        long session = c.getSession().getDatabaseId();
        c.close();
        try (Connection db = db(); PreparedStatement ps = db.prepareStatement("UPDATE pps_user_sessions SET user_id = 8 WHERE session_id = ?")) {
            ps.setLong(1, session);
            ps.executeUpdate();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    private static Context ctx() throws Exception {
        return new Context("/api/xml", cookie, "localhost", "127.0.0.1", "http://localhost", "GET", null, null, false, "localhost", null, 0);
    }

    /** Runs an action in a new context of the session; gives the response (its status tells failures). */
    private static ActionResponse run(String action, String... kv) throws Exception {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.merge(kv[i], new String[] { kv[i + 1] }, (a, b) -> { String[] r = java.util.Arrays.copyOf(a, a.length + 1); r[a.length] = b[0]; return r; });
        Context c = ctx();
        try {
            ActionResponse r = new ActionResponse();
            ActionDispatcher.dispatch(action, c, new ActionRequest(m, c), r, false);
            return r;
        } finally {
            c.close();
        }
    }

    private static String status(ActionResponse r) {
        return r.getStatus() instanceof StatusException ? r.getStatus().toString() : "ok";
    }

    @SuppressWarnings("unchecked")
    private static String field(ActionResponse r, String element, String name) throws Exception {
        return String.valueOf(((Map<String, Object>) r.getResultMap().get(element)).get(name));
    }

    @Test
    void loginKeepsTheAccountChecks() throws Exception {
        assertTrue(status(run("login", "login", "admin", "password", "wrong-" + SUFFIX)).contains("no-data"));
        String salt = User.getPasswordSalt();
        try (Connection db = db(); PreparedStatement ps = db.prepareStatement("UPDATE pps_users SET password = ?, password_salt = ? WHERE user_id = 8")) {
            ps.setString(1, User.hashPassword("Right-" + SUFFIX, salt));
            ps.setString(2, salt);
            ps.executeUpdate();
        }
        // account 7 has no licence file: the right password is still refused
        assertTrue(status(run("login", "login", "admin", "password", "Right-" + SUFFIX)).contains("no-license-file"));
    }

    @Test
    void usersGroupsAndMembership() throws Exception {
        String a = field(run("principal-update", "type", "user", "has-children", "0", "login", "a" + SUFFIX, "first-name", "Ann",
                "last-name", "One", "email", "a" + SUFFIX + "@example.com", "password", "Secret123"), "principal", "principal-id");
        String b = field(run("principal-update", "type", "user", "has-children", "0", "login", "b" + SUFFIX, "first-name", "Bob",
                "last-name", "Two", "email", "b" + SUFFIX + "@example.com", "password", "Secret123"), "principal", "principal-id");
        assertTrue(status(run("principal-update", "type", "user", "has-children", "0", "login", "c" + SUFFIX, "first-name", "C",
                "last-name", "C", "email", "c" + SUFFIX + "@example.com", "password", "x")).contains("range"));
        String g = field(run("principal-update", "type", "group", "has-children", "1", "name", "G" + SUFFIX), "principal", "principal-id");
        assertEquals("ok", status(run("group-membership-update", "group-id", g, "principal-id", a, "is-member", "true",
                "group-id", g, "principal-id", b, "is-member", "true")));
        String members = String.valueOf(java.util.Arrays.deepToString((Object[]) run("principal-list", "group-id", g, "filter-is-member", "true")
                .getResultMap().get("principal-list")));
        assertTrue(members.contains("a" + SUFFIX) && members.contains("b" + SUFFIX), members);
        assertEquals("ok", status(run("principals-delete", "principal-id", b)));
        assertTrue(status(run("principal-info", "principal-id", b)).contains("no-data"));
        assertEquals("Ann One", field(run("principal-info", "principal-id", a), "principal", "name"));
    }

    @Test
    void accessFieldsAndPreferences() throws Exception {
        String a = field(run("principal-update", "type", "user", "has-children", "0", "login", "f" + SUFFIX, "first-name", "Fay",
                "last-name", "Field", "email", "f" + SUFFIX + "@example.com", "password", "Secret123"), "principal", "principal-id");
        assertEquals("ok", status(run("acl-field-update", "acl-id", a, "field-id", "2", "value", "Faye")));
        assertTrue(status(run("acl-field-update", "acl-id", a, "field-id", "not-a-field", "value", "x")).contains("format"));
        assertEquals("ok", status(run("acl-preference-update", "acl-id", a, "lang", "fr", "time-zone-id", "4")));
        ActionResponse info = run("principal-info", "principal-id", a);
        assertEquals("Faye", field(info, "contact", "first-name"));
        assertEquals("fr", field(info, "preferences", "lang"));
        String perms = java.util.Arrays.deepToString((Object[]) run("permissions-info", "acl-id", "7", "filter-principal-id", "9")
                .getResultMap().get("permissions"));
        assertTrue(perms.contains("{admins}"), perms);
    }
}

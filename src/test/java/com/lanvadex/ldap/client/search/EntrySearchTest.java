/*
 * Exercises the directory client against an UnboundID in-memory LDAP server under
 * dc=example,dc=com. The server holds three inetOrgPerson users, added in the order carol, alice,
 * bob, and a groupOfNames "staff" with alice and bob as members. Searches bind as cn=admin. The
 * users helper builds a search over ou=people that maps the username to uid and a "last-name" key
 * to sn. The tests go through paged listing, narrowing, failed binds, bind-based authentication,
 * DN searches and a merged composite search.
 */
package com.lanvadex.ldap.client.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.ldap.client.authentication.AuthenticationException;
import com.lanvadex.ldap.client.authentication.AuthenticationModel;
import com.lanvadex.ldap.client.authentication.AuthenticationModelFactory;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.entry.comparator.LDAPEntryComparator;
import com.lanvadex.ldap.client.search.filter.Filter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The directory client against a served in-memory LDAP server. */
class EntrySearchTest {
    /**
     * Shared by all tests; url carries the port the server picked when it began listening.
     */
    private static InMemoryDirectoryServer ds;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // cn=admin exists only as an extra bind identity of the server, not as an entry in the
        // tree.
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        // Users are added out of name order, so the sorted result in compositeSearchMergesInOrder
        // comes from the comparator and not from the server.
        for (String u : new String[] { "carol", "alice", "bob" })
            ds.add("dn: uid=" + u + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + u,
                    "cn: " + u, "sn: S" + u, "givenName: G" + u, "userPassword: pw-" + u);
        // Members are full DNs; getMemberDNs at the end of compositeSearchMergesInOrder must give
        // them back as stored.
        ds.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
                "member: uid=alice,ou=people,dc=example,dc=com", "member: uid=bob,ou=people,dc=example,dc=com");
        ds.startListening();
        // The port is read after startListening, once the listener is bound.
        url = "ldap://localhost:" + ds.getListenPort();
    }

    @AfterAll
    static void stop() {
        ds.shutDown(true);
    }

    /**
     * "last-name" is a key of the test's own choosing, mapped to sn; getValue("last-name") returns
     * "Sbob" for bob.
     */
    private static LDAPEntryConfig userConfig() {
        LDAPEntryConfig c = new LDAPEntryConfig();
        c.setValue(LDAPUser.USERNAME_KEY, "uid");
        c.setValue("last-name", "sn");
        return c;
    }

    /**
     * A page size of 0 is used for unpaged listing in the other tests; 2 is used to force paging
     * over the three users.
     */
    private static Search users(String password, int pageSize) {
        BaseSearch base = SearchFactory.createBaseSearch(url, "cn=admin", password, AuthType.AUTH_SIMPLE);
        return SearchFactory.createEntrySearch(base, false, "ou=people,dc=example,dc=com",
                new Filter("objectClass=inetOrgPerson"), userConfig(), true, pageSize);
    }

    /**
     * Drains the iterator into a list, in the order it returns entries.
     */
    private static List<LDAPEntry> all(LDAPEntryIterator it) throws Exception {
        List<LDAPEntry> l = new ArrayList<>();
        while (it.hasNext())
            l.add(it.next());
        return l;
    }

    @Test
    void listsPageByPageAndNarrows() throws Exception {
        // With page size 2 the three users come back as pages [1st, 2nd] and [3rd]; isNewPage is
        // true on the first entry of each page, which gives true, false, true.
        LDAPEntryIterator it = users("secret", 2).listEntries();
        List<Boolean> newPage = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (it.hasNext()) {
            names.add(it.next().getUsername());
            newPage.add(it.isNewPage());
        }
        assertEquals(3, names.size());
        assertEquals(List.of(true, false, true), newPage);
        // narrow is applied to a copy, and uid=bob together with the inetOrgPerson filter leaves
        // one entry.
        List<LDAPEntry> bob = all(users("secret", 0).createCopy().narrow(new Filter("uid=bob")).listEntries());
        assertEquals(1, bob.size());
        assertEquals("Sbob", bob.get(0).getValue("last-name"));
        // Once exhausted, the iterator throws SearchException rather than NoSuchElementException.
        assertThrows(SearchException.class, () -> it.next());
    }

    @Test
    void wrongBindPasswordFailsTheSearch() {
        // The bind fails when listing starts, and the failure surfaces as SearchException.
        assertThrows(SearchException.class, () -> users("wrong", 0).listEntries());
    }

    @Test
    void authenticatesByBindingAsTheFoundEntry() throws Exception {
        // The model finds the user through the admin search and then binds as the found entry; on
        // success authenticate returns that entry's DN.
        AuthenticationModel m = AuthenticationModelFactory.createAdminBasedAuthenticationModel(url, users("secret", 0),
                userConfig(), AuthType.AUTH_SIMPLE);
        assertEquals("uid=alice,ou=people,dc=example,dc=com", m.authenticate("alice", "pw-alice"));
        assertThrows(AuthenticationException.class, () -> m.authenticate("alice", "pw-bob"));
        // An empty password is refused as well, though the entry exists.
        assertThrows(AuthenticationException.class, () -> m.authenticate("alice", ""));
        // "*" is a wildcard in LDAP filters; it must not match any user.
        assertThrows(AuthenticationException.class, () -> m.authenticate("*", "pw-alice"));
    }

    @Test
    void authenticatesThroughASearchWithoutAFilter() throws Exception {
        // A null filter is accepted; authentication still finds bob by his username.
        Search all = SearchFactory.createEntrySearch(SearchFactory.createBaseSearch(url, "cn=admin", "secret", AuthType.AUTH_SIMPLE),
                false, "ou=people,dc=example,dc=com", null, userConfig(), true, 0);
        AuthenticationModel m = AuthenticationModelFactory.createAdminBasedAuthenticationModel(url, all, userConfig(), AuthType.AUTH_SIMPLE);
        assertEquals("uid=bob,ou=people,dc=example,dc=com", m.authenticate("bob", "pw-bob"));
    }

    @Test
    void eachDNSearchRunNarrowsTheSharedSearchesAfresh() throws Exception {
        LDAPEntryConfig gc = new LDAPEntryConfig();
        gc.setValue(LDAPGroup.USERNAME_KEY, "cn");
        BaseSearch base = SearchFactory.createBaseSearch(url, "cn=admin", "secret", AuthType.AUTH_SIMPLE);
        Search all = users("secret", 0), groups = SearchFactory.createEntrySearch(base, true, "ou=groups,dc=example,dc=com", null, gc, true, 0);
        // Both runs get the same all and groups searches; the second run must still find only bob,
        // so nothing narrowed for alice may stay on them.
        for (String u : new String[] { "alice", "bob" }) {
            List<LDAPEntry> found = all(SearchFactory.createDNSearch(base, List.of("uid=" + u + ",ou=people,dc=example,dc=com"),
                    userConfig(), gc, all, groups).listEntries());
            assertEquals(1, found.size());
            assertEquals(u, found.get(0).getUsername());
        }
    }

    @Test
    void compositeSearchMergesInOrder() throws Exception {
        LDAPEntryConfig gc = new LDAPEntryConfig();
        gc.setValue(LDAPGroup.USERNAME_KEY, "cn");
        // Without MEMBERS_KEY the group's members would not be read into getMemberDNs.
        gc.setValue(LDAPGroup.MEMBERS_KEY, "member");
        Search groups = SearchFactory.createEntrySearch(SearchFactory.createBaseSearch(url, "cn=admin", "secret", AuthType.AUTH_SIMPLE),
                true, "ou=groups,dc=example,dc=com", new Filter("objectClass=groupOfNames"), gc, true, 0);
        // Results of both subsearches are merged into one list; the expected list is in name
        // order, although carol was stored first.
        CompositeSearch c = new CompositeSearch();
        c.setComparator(new LDAPEntryComparator());
        c.addSubsearch(users("secret", 0));
        c.addSubsearch(groups);
        List<String> names = new ArrayList<>();
        for (LDAPEntry e : all(c.listEntries()))
            names.add(e.getUsername());
        assertEquals(List.of("alice", "bob", "carol", "staff"), names);
        // The cast holds because the search built with true and the group config yields LDAPGroup
        // entries.
        LDAPGroup staff = (LDAPGroup) all(groups.listEntries()).get(0);
        assertTrue(staff.getMemberDNs().contains("uid=bob,ou=people,dc=example,dc=com"));
    }
}

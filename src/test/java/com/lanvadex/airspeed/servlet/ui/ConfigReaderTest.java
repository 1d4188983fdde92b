/*
 * Writes a UI config and one imported file into a temporary base folder, points ConfigProperty at
 * it and reads them with ConfigReader.initialize. That call returns the features in order,
 * together with handlers keyed by URL. One test checks that features from both files are read and
 * that links and statuses naming a feature resolve to that same Feature object. The other checks
 * that strict reading returns null and records the unknown link target in the StringBuilder.
 */
package com.lanvadex.airspeed.servlet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.Handler;
import com.lanvadex.airspeed.servlet.RedirectHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigReaderTest {
    @TempDir
    Path base;

    /**
     * ConfigProperty fields are static, so every read resets basePath, with its trailing slash,
     * before reading; the import file name is resolved inside ui/, next to config.xml.
     */
    private ImmutablePair<List<Feature>, Map<String, Handler>> read(String config, String imported, StringBuilder sb) throws Exception {
        Files.createDirectories(base.resolve("ui"));
        Files.writeString(base.resolve("ui/config.xml"), config);
        Files.writeString(base.resolve("ui/more.xml"), imported);
        ConfigProperty.basePath = base.toString() + "/";
        ConfigProperty.cacheXSL = false;
        // true selects strict reading, in which one unresolved link target makes the whole result
        // null.
        return ConfigReader.initialize("ui/", true, sb);
    }

    @Test
    void readsFeaturesAcrossImportsAndResolvesLinks() throws Exception {
        ImmutablePair<List<Feature>, Map<String, Handler>> out = read(
                "<config><import file='more.xml'/><redirect url='/' destination='/admin/home' secure='true'/>"
                        + "<feature id='home' url='/admin/home' template='home.xsl' post-required='true'>"
                        + "<action name='sco-info' update-request='true'><map name='sco-id' from='id'/><value name='type'>meeting</value></action>"
                        + "<status code='no-login' feature='login' internal='true'/>"
                        + "<link feature='login' nav='level-1' title='login' selectable='true'>"
                        + "<param name='next' optional='true'><path>/results/a</path><path>/results/b</path></param>"
                        + "<custom-property name='SHOW_LOGIN' value='true' type='boolean'/></link></feature></config>",
                "<features><feature id='login' url='/system/login' protocol='content' path='login/'/></features>",
                new StringBuilder());

        // home, declared in config.xml, comes first and login, from the imported file, second,
        // even though the import element comes before home.
        assertEquals(2, out.left.size());
        Feature home = out.left.get(0);
        Feature login = out.left.get(1);
        // The feature id is stored with the prefix feature=.
        assertEquals("feature=home", home.id);
        assertEquals("/admin/home", home.truePath);
        // The template name is resolved against basePath plus ui/.
        assertEquals(base + "/ui/home.xsl", home.template);
        assertTrue(home.isPostRequired);
        // The map element links the action parameter sco-id to the request parameter id.
        assertEquals("id", home.actions.get(0).mappings.get("sco-id"));
        // Fixed values are held as arrays; meeting is the first and only element.
        assertEquals("meeting", home.actions.get(0).values.get("type")[0]);
        assertTrue(home.actions.get(0).updateRequest);
        // assertSame shows the status holds the very Feature read from the imported file, not a
        // copy.
        assertSame(login, home.status.get("no-login").destination);
        assertTrue(home.status.get("no-login").isInternal);

        Link link = home.links.get(0);
        assertSame(login, link.destination);
        assertEquals("login", link.featureName);
        assertTrue(link.isSelectable);
        // Only nav and title become attributes, in document order; feature and selectable become
        // fields instead.
        assertEquals(List.of("nav", "title"), List.copyOf(link.attributes.keySet()));
        assertEquals(2, link.params.get("next").paths.size());
        assertTrue(link.params.get("next").isOptional);
        assertEquals("boolean", link.customProperties.get("SHOW_LOGIN").dataType);

        assertEquals("content", login.protocol);
        assertEquals("login/", login.attributes.get("path"));
        // The redirect element registers a RedirectHandler under its url.
        assertTrue(out.right.get("/") instanceof RedirectHandler);
    }

    @Test
    void strictReadingRegistersNothingWhenALinkTargetIsUnknown() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The link to gone cannot be resolved, so the whole read returns null.
        assertNull(read("<config><import file='more.xml'/><feature id='home' url='/home'><link feature='gone'/></feature></config>",
                "<features/>", sb));
        assertTrue(sb.toString().contains("unknown feature 'gone'"), sb.toString());
    }
}

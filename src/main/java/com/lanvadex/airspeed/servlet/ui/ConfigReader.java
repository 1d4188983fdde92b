/*
 * Reads a UI's feature configuration from its root config.xml and the files that root imports, and
 * builds the Feature objects and redirect handlers. initializeRootImportsAndLanguages loads the
 * message files and records the import list per basePath in m_imports. initialize reads that list,
 * rereading the root first unless XSL caching is on and the list is already recorded. It then
 * reads every file in two passes: features and redirects first, then status and link elements,
 * which are resolved against the complete id map. Both public methods lock the class, and problems
 * go to the caller's messages; in strict mode any problem returns null.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.Handler;
import com.lanvadex.airspeed.servlet.RedirectHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reads the feature configuration of a UI. The root file is config.xml in the UI's folder
 * (ConfigProperty.basePath + basePath):
 * <pre>
 * &lt;config&gt;
 *   &lt;language file="lang/en.xml"/&gt;            message file, see LocalizedMessages
 *   &lt;import file="admin.xml"/&gt;                 further files of &lt;feature&gt; and &lt;redirect&gt; elements
 *   &lt;redirect url="/" destination="/admin" secure="true"/&gt;
 *   &lt;feature id="home" url="/admin/home" protocol="html" template="home.xsl" data-template="home-data.xsl"
 *            post-required="false" render-only="false" console="false" skin="false" ...&gt;
 *     &lt;action name="sco-info" update-request="false"&gt;
 *       &lt;map name="sco-id" from="id"/&gt; &lt;value name="type"&gt;meeting&lt;/value&gt;
 *     &lt;/action&gt;
 *     &lt;param name="sco-id" optional="true" path="/results/sco/@sco-id" value="default"/&gt;
 *     &lt;status code="no-login" feature="login" internal="true" new-request="false"/&gt;
 *     &lt;link feature="home" nav="level-1" title="home" selectable="true"&gt;
 *       &lt;param .../&gt; &lt;custom-property name="KEY" value="true" type="boolean" show-if-missing="false"/&gt;
 *     &lt;/link&gt;
 *     &lt;link external="true" title="help"&gt;&lt;param name="next" value="https://..."/&gt;&lt;/link&gt;
 *   &lt;/feature&gt;
 * &lt;/config&gt;
 * </pre>
 * Paths of files and templates are relative to the UI's folder; a param's path (attribute or
 * &lt;path&gt; children, tried in order) is an XPath over the response document.
 */
public class ConfigReader {
    private static final Logger logger = LogManager.getLogger(ConfigReader.class);
    /**
     * Import file lists keyed by the basePath argument, each entry already prefixed with the UI
     * folder; written only by initializeRootImportsAndLanguages and read by initialize.
     */
    private static final Map<String, List<String>> m_imports = new ConcurrentHashMap<String, List<String>>();

    private ConfigReader() {
    }

    private static Element read(String file) throws Exception {
        // A new builder per call; an unreadable or malformed file throws out of the calling method
        // rather than being counted as a problem.
        return new SAXBuilder().build(new File(file)).getRootElement();
    }

    /**
     * Loads the message files named by the root file and records the files it imports.
     */
    public static synchronized void initializeRootImportsAndLanguages(String basePath) throws Exception {
        // Plain concatenation, so both parts must end with a separator: basePath "admin/" gives
        // dir ".../admin/" and root file ".../admin/config.xml".
        String dir = ConfigProperty.basePath + basePath;
        Element root = read(dir + "config.xml");
        List<String> imports = new ArrayList<String>();
        for (Element e : root.getChildren()) {
            if ("language".equals(e.getName())) {
                // Language and import paths are taken relative to the UI folder, not to the file
                // that names them.
                LocalizedMessages.addLanguage(dir + e.getAttributeValue("file"));
            } else if ("import".equals(e.getName())) {
                imports.add(dir + e.getAttributeValue("file"));
            }
        }
        // Replaces any earlier list for this UI, so an import removed from config.xml drops out on
        // the next read.
        m_imports.put(basePath, imports);
    }

    /**
     * Reads the features and redirects of a UI. Problems are written to messages; with strict
     * set, any problem gives null so that nothing is registered.
     */
    public static synchronized ImmutablePair<List<Feature>, Map<String, Handler>> initialize(String basePath, boolean strict,
            StringBuilder messages) throws Exception {
        String dir = ConfigProperty.basePath + basePath;
        // A missing root file returns null whether or not strict is set.
        if (!new File(dir + "config.xml").isFile()) {
            messages.append("No feature configuration ").append(dir).append("config.xml\n");
            return null;
        }
        // With caching off, every initialize reloads the message files and the import list; with
        // it on, they are read once per basePath.
        if (!ConfigProperty.cacheXSL || !m_imports.containsKey(basePath)) {
            initializeRootImportsAndLanguages(basePath);
        }
        List<Element> roots = new ArrayList<Element>();
        // Files are processed root first, then imports in the order they are listed, which decides
        // which duplicate wins below.
        roots.add(read(dir + "config.xml"));
        for (String file : m_imports.get(basePath)) {
            roots.add(read(file));
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        // Insertion order gives the returned list document order; a duplicate id replaces the
        // earlier Feature but keeps its original position.
        Map<String, Feature> byId = new LinkedHashMap<String, Feature>();
        // Keeps each Feature's element for the second pass; a feature replaced by a duplicate
        // stays here but is no longer reached through byId.
        Map<Feature, Element> elements = new HashMap<Feature, Element>();
        Map<String, Handler> redirects = new HashMap<String, Handler>();
        int problems = 0;
        for (Element root : roots) {
            for (Element e : root.getChildren("redirect")) {
                // A later redirect for the same url silently replaces an earlier one and is not
                // counted as a problem; secure holds only for the exact text "true".
                redirects.put(e.getAttributeValue("url"), new RedirectHandler(e.getAttributeValue("destination"),
                        "true".equals(e.getAttributeValue("secure"))));
            }
            for (Element e : root.getChildren("feature")) {
                Feature f = readFeature(e, dir, xpath);
                // put returns the feature already stored under this id, so a non-null result means
                // the id appeared twice, for example in config.xml and again in an imported file.
                if (null != byId.put(f.id, f)) {
                    messages.append("Duplicate feature '").append(f.id).append("'\n");
                    problems++;
                }
                elements.put(f, e);
            }
        }

        // links name their target by id, so they are resolved once every feature is known
        for (Feature f : byId.values()) {
            Element e = elements.get(f);
            // Status links are keyed by their code attribute; if the same code appears twice, the
            // last one read is kept.
            for (Element s : e.getChildren("status")) {
                Link l = readLink(s, byId, xpath, f, messages);
                if (null == l) {
                    problems++;
                } else {
                    f.status.put(s.getAttributeValue("code"), l);
                }
            }
            for (Element s : e.getChildren("link")) {
                Link l = readLink(s, byId, xpath, f, messages);
                if (null == l) {
                    problems++;
                } else {
                    f.links.add(l);
                }
            }
        }
        // The whole messages buffer is logged, including anything the caller had already written
        // into it.
        if (problems > 0) {
            logger.error("ConfigReader " + dir + ": " + messages);
            // When not strict, features are still returned with the unresolved links left out and
            // duplicates replaced.
            if (strict) {
                return null;
            }
        }
        // The summary line is added only on success, after any problem messages.
        messages.append(byId.size()).append(" features, ").append(redirects.size()).append(" redirects read from ").append(dir).append('\n');
        return new ImmutablePair<List<Feature>, Map<String, Handler>>(new ArrayList<Feature>(byId.values()), redirects);
    }

    private static Feature readFeature(Element e, String dir, XPath xpath) throws Exception {
        Feature f = new Feature();
        for (Attribute a : e.getAttributes()) {
            f.attributes.put(a.getName(), a.getValue());
        }
        // The "feature=" prefix matches the key that readLink builds from a link's feature
        // attribute.
        f.id = "feature=" + e.getAttributeValue("id");
        f.path = e.getAttributeValue("url");
        // true-url falls back to url, so a feature without true-url is keyed by its own URL.
        f.truePath = e.getAttributeValue("true-url", f.path);
        f.protocol = e.getAttributeValue("protocol", "html");
        // A missing template stays null, which XSLT.transform renders without a stylesheet.
        f.template = file(dir, e.getAttributeValue("template"));
        f.dataTemplate = file(dir, e.getAttributeValue("data-template"));
        f.skin = "true".equals(e.getAttributeValue("skin"));
        f.isPostRequired = "true".equals(e.getAttributeValue("post-required"));
        f.isRenderOnly = "true".equals(e.getAttributeValue("render-only"));
        f.isConsole = "true".equals(e.getAttributeValue("console"));
        for (Element a : e.getChildren("action")) {
            Feature.Action action = new Feature.Action();
            action.name = a.getAttributeValue("name");
            action.updateRequest = "true".equals(a.getAttributeValue("update-request"));
            for (Element m : a.getChildren("map")) {
                action.mappings.put(m.getAttributeValue("name"), m.getAttributeValue("from"));
            }
            for (Element v : a.getChildren("value")) {
                // The value comes from the value attribute, else from the element text, wrapped as
                // a one-element array: value name="type" with text meeting gives {"meeting"}.
                action.values.put(v.getAttributeValue("name"), new String[] {v.getAttributeValue("value", v.getText())});
            }
            f.actions.add(action);
        }
        readParams(e, f.params, xpath);
        return f;
    }

    private static String file(String dir, String name) {
        // Absolute names are kept as given; a relative name such as "home.xsl" becomes dir +
        // "home.xsl".
        return null == name ? null : new File(name).isAbsolute() ? name : dir + name;
    }

    private static void readParams(Element e, Map<String, Param> params, XPath xpath) throws Exception {
        for (Element p : e.getChildren("param")) {
            Param param = new Param();
            param.name = p.getAttributeValue("name");
            param.value = p.getAttributeValue("value");
            param.isOptional = "true".equals(p.getAttributeValue("optional"));
            List<String> paths = new ArrayList<String>();
            // The path attribute is tried first, then the path children in document order.
            if (null != p.getAttributeValue("path")) {
                paths.add(p.getAttributeValue("path"));
            }
            for (Element c : p.getChildren("path")) {
                paths.add(c.getTextTrim());
            }
            for (String s : paths) {
                Param.Path path = new Param.Path();
                path.path = s;
                // Each expression is compiled here once; the compiled form is evaluated later
                // against each response, and invalid syntax throws out of initialize.
                path.xpath = xpath.compile(s);
                param.paths.add(path);
            }
            // A repeated param name replaces the earlier param but keeps its position.
            params.put(param.name, param);
        }
    }

    private static Link readLink(Element e, Map<String, Feature> byId, XPath xpath, Feature from, StringBuilder messages)
            throws Exception {
        Link l = new Link();
        for (Attribute a : e.getAttributes()) {
            // The regex must match the whole name; these attributes become fields or keys, and
            // every other one, including id, nav and title, is carried onto the nav link.
            if (!a.getName().matches("feature|external|internal|new-request|selectable|code")) {
                l.attributes.put(a.getName(), a.getValue());
            }
        }
        l.id = e.getAttributeValue("id");
        l.featureName = e.getAttributeValue("feature");
        l.isExternal = "true".equals(e.getAttributeValue("external"));
        l.isInternal = "true".equals(e.getAttributeValue("internal"));
        l.isNewRequest = "true".equals(e.getAttributeValue("new-request"));
        l.isSelectable = "true".equals(e.getAttributeValue("selectable"));
        // External links skip the lookup and keep a null destination, so only their params and
        // custom properties matter.
        if (!l.isExternal) {
            l.destination = byId.get("feature=" + l.featureName);
            if (null == l.destination) {
                // This gives, for example, "feature=home: link to unknown feature 'login'"; the
                // returned null is counted as a problem by the caller.
                messages.append(from.id).append(": ").append(e.getName()).append(" to unknown feature '").append(l.featureName).append("'\n");
                return null;
            }
        }
        readParams(e, l.params, xpath);
        for (Element c : e.getChildren("custom-property")) {
            CustomProperty cp = new CustomProperty();
            cp.name = c.getAttributeValue("name");
            cp.expectedValue = c.getAttributeValue("value");
            // type defaults to "string", so the property is compared as text unless "boolean" is
            // given.
            cp.dataType = c.getAttributeValue("type", "string");
            cp.showIfPropertyMissing = "true".equals(c.getAttributeValue("show-if-missing"));
            l.customProperties.put(cp.name, cp);
        }
        return l;
    }
}

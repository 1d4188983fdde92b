/*
 * Builds Features, Links and Params by hand instead of reading a config, then runs XSLT.transform
 * with an ActionResponse and a NavBuilder for the page. In the first test the stylesheet sees the
 * page's attributes as nav and each buildable link as nav/link. Each link's path carries query
 * parameters that XPath takes from the response. The second test gives no template and expects an
 * external status link to end the transform with a RedirectException.
 */
package com.lanvadex.airspeed.servlet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSLTTest {
    @TempDir
    Path dir;

    @Test
    void rendersResponseWithNavLinksBuiltFromXPathParams() throws Exception {
        Path xsl = dir.resolve("page.xsl");
        // The stylesheet reads the page title from nav/@title and writes one anchor per nav/link
        // from its path and title.
        Files.writeString(xsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='xml' omit-xml-declaration='yes'/>"
                + "<xsl:template match='/results'><page title='{nav/@title}'><xsl:for-each select='nav/link'>"
                + "<a href='{@path}'><xsl:value-of select='@title'/></a></xsl:for-each></page></xsl:template>"
                + "</xsl:stylesheet>");
        Feature target = new Feature();
        target.path = "/admin/sco";
        Feature page = new Feature();
        page.path = "/admin/home";
        page.template = xsl.toString();
        // The ampersand comes out as &amp; in the attribute, as the expected output shows.
        page.attributes.put("title", "Home & more");
        Link link = new Link();
        link.destination = target;
        link.attributes.put("title", "Sco");
        Param param = new Param();
        param.name = "name";
        Param.Path path = new Param.Path();
        path.path = "/results/sco/name";
        // The path text and its compiled XPath are both set by hand, since no config reader
        // prepares them here.
        path.xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath().compile(path.path);
        param.paths.add(path);
        link.params.put(param.name, param);
        page.links.add(link);
        // Second link whose only parameter's XPath matches nothing in the response; it is left
        // out, so only one anchor appears.
        Link unbuildable = new Link();
        unbuildable.destination = target;
        unbuildable.attributes.put("title", "Other");
        Param missing = new Param();
        missing.name = "x";
        Param.Path none = new Param.Path();
        none.path = "/results/nothing";
        none.xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath().compile(none.path);
        missing.paths.add(none);
        unbuildable.params.put(missing.name, missing);
        page.links.add(unbuildable);

        ActionResponse aresp = new ActionResponse();
        // The row appears under /results/sco, where the XPath finds name a b, which reaches the
        // href form-encoded as a+b.
        aresp.add("sco", Row.emptyRow().set("name", "a b"));
        ConfigProperty.cacheXSL = true;
        // Both are static flags and stay set for whatever runs later in the same JVM.
        ConfigProperty.showFullNavigation = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XSLT.transform(aresp, null, new NavBuilder(null, page, null), page.template, new XSLT.UTF8OutStreamDestination(out));

        assertEquals("<page title=\"Home &amp; more\"><a href=\"/admin/sco?name=a+b\">Sco</a></page>",
                out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void externalRedirectWithTheRequestParamsLeavesThePasswordOut() throws Exception {
        Feature page = new Feature();
        page.path = "/system/login";
        Link external = new Link();
        external.isExternal = true;
        Param next = new Param();
        next.name = "next";
        Param.Path path = new Param.Path();
        path.path = "/results/redirect/url";
        path.xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath().compile(path.path);
        next.paths.add(path);
        external.params.put(next.name, next);
        // The external link is reached through the page's ok status; no template is passed because
        // the redirect ends the transform before any output.
        page.status.put("ok", external);

        ActionResponse aresp = new ActionResponse();
        // The include-params=true query in the redirect URL is what brings the request's
        // parameters into the redirect.
        aresp.add("redirect", Row.emptyRow().set("url", "https://partner.example.com/welcome?include-params=true"));
        Map<String, String[]> params = new LinkedHashMap<>();
        params.put("login", new String[] { "ann@example.com" });
        params.put("password", new String[] { "Secret1" });
        ActionRequest req = new ActionRequest(params, null);
        NavBuilder.RedirectException redirect = assertThrows(NavBuilder.RedirectException.class, () -> XSLT.transform(aresp, req,
                new NavBuilder(null, page, null), null, new XSLT.UTF8OutStreamDestination(new ByteArrayOutputStream())));

        // The login is appended form-encoded, with @ as %40, after the existing query, and the
        // password is absent.
        assertEquals("https://partner.example.com/welcome?include-params=true&login=ann%40example.com", redirect.path);
    }
}

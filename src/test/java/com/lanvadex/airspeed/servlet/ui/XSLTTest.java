package com.lanvadex.airspeed.servlet.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XSLTTest {
    @TempDir
    Path dir;

    @Test
    void rendersResponseWithNavLinksBuiltFromXPathParams() throws Exception {
        Path xsl = dir.resolve("page.xsl");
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
        page.attributes.put("title", "Home & more");
        Link link = new Link();
        link.destination = target;
        link.attributes.put("title", "Sco");
        Param param = new Param();
        param.name = "name";
        Param.Path path = new Param.Path();
        path.path = "/results/sco/name";
        path.xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath().compile(path.path);
        param.paths.add(path);
        link.params.put(param.name, param);
        page.links.add(link);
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
        aresp.add("sco", Row.emptyRow().set("name", "a b"));
        ConfigProperty.cacheXSL = true;
        ConfigProperty.showFullNavigation = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XSLT.transform(aresp, null, new NavBuilder(null, page, null), page.template, new XSLT.UTF8OutStreamDestination(out));

        assertEquals("<page title=\"Home &amp; more\"><a href=\"/admin/sco?name=a+b\">Sco</a></page>",
                out.toString(StandardCharsets.UTF_8));
    }
}

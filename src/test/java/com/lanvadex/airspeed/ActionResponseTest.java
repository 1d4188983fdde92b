/*
 * Unit tests of ActionResponse's XML output and input. Responses added as a Row, as a named list
 * of rows or as a JDOM Element are written after the status, in the order added, inside a results
 * element. A failed status replaces the ok one. A response parsed from XML writes the same text
 * back.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jclark.xsl.sax.XMLOutputHandler;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class ActionResponseTest {
    /**
     * Serialises through the SAX XMLOutputHandler into a byte buffer and cuts everything before
     * <results>, so whatever the handler writes ahead of the root is left out of the comparison.
     */
    private static String xml(ActionResponse resp) throws Exception {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        resp.parse(new XMLOutputHandler(bs), false, true);
        String s = bs.toString(StandardCharsets.UTF_8);
        return s.substring(s.indexOf("<results>"));
    }

    @Test
    void writesStatusThenResponsesInOrder() throws Exception {
        ActionResponse resp = new ActionResponse();
        // A Row writes its long as an attribute and its string as an escaped child element. The
        // three-argument add wraps each row of the list in an element of the second name, inside
        // one element of the first.
        resp.add("sco", Row.emptyOrderRow().set("sco-id", 7L).set("name", "A&B"));
        resp.add("scos", "sco", Arrays.asList(Row.emptyOrderRow().set("sco-id", 8L)));
        resp.add(new Element("extra").setAttribute("k", "v").setText("t"));
        assertEquals("<results><status code=\"ok\"/><sco sco-id=\"7\"><name>A&amp;B</name></sco>"
                + "<scos><sco sco-id=\"8\"/></scos><extra k=\"v\">t</extra></results>", xml(resp));
    }

    @Test
    void failedStatusReplacesOkAndKeepsTheShownOne() throws Exception {
        ActionResponse resp = new ActionResponse();
        // The displayed status gets its own display-status element after the real status, and each
        // keeps its own code.
        resp.setStatus(new StatusException.Invalid.Missing("login", 0));
        resp.setDisplayStatus(new StatusException.NoData());
        assertEquals("<results><status code=\"invalid\"><invalid field=\"login\" type=\"string\" subcode=\"missing\"/></status>"
                + "<display-status><status code=\"no-data\"/></display-status></results>", xml(resp));
    }

    @Test
    void readsBackItsOwnXml() throws Exception {
        String xml = "<results><status code=\"no-access\" subcode=\"denied\"/><sco sco-id=\"7\"><name>n</name></sco>"
                + "<scos><sco sco-id=\"8\"/><sco sco-id=\"9\"/></scos></results>";
        // The root is read back into a status class chosen by code and subcode, a single element
        // into a Row and a wrapper of repeated elements into Rows.
        ActionResponse resp = new ActionResponse(new SAXBuilder().build(new StringReader(xml)).getRootElement());
        assertEquals(StatusException.NoAccess.Denied.class, resp.getStatus().getClass());
        assertEquals("n", ((Row) resp.getResponse("sco")).getString("name"));
        assertEquals(2, ((Rows) resp.getResponse("scos")).rowCount());
        // Writing the parsed response must reproduce the input text exactly, attribute and element
        // order included.
        assertEquals(xml, xml(resp));
    }
}

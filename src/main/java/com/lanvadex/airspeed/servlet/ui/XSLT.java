/*
 * Renders an action response through a stylesheet. transform serializes the response to XML bytes,
 * parses them into a namespace-aware DOM and lets the NavBuilder append its nodes through a
 * DomAppender, evaluating expressions with an XPathEnv over the same document. It then transforms
 * the tree to the Destination in UTF-8 using either compiled Templates, cached per file when
 * ConfigProperty.cacheXSL is set, or an identity transformer. The Destination implementations
 * choose between a plain stream and a servlet response.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.jclark.xsl.expr.Variant;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;

/**
 * Renders an action response through a feature's stylesheet: the response document, with the
 * &lt;nav&gt; element of the NavBuilder added under its root, is transformed by the JDK's XSLT
 * processor to the destination in UTF-8; a feature without a template gets that document as it is.
 * Compiled stylesheets are kept when ConfigProperty.cacheXSL is set.
 */
public class XSLT {
    /**
     * Keyed by template file path, filled only while cacheXSL is set; nothing in this class
     * removes an entry.
     */
    private static final Map<String, Templates> m_templates = new ConcurrentHashMap<String, Templates>();

    public interface Destination {
        OutputStream getOutputStream() throws IOException;
    }

    public static class UTF8OutStreamDestination implements Destination {
        private final OutputStream m_out;

        public UTF8OutStreamDestination(OutputStream out) {
            m_out = out;
        }

        public OutputStream getOutputStream() {
            return m_out;
        }
    }

    public static class UTF8ServletDest implements Destination {
        private final HttpServletResponse m_resp;

        public UTF8ServletDest(HttpServletResponse resp) {
            m_resp = resp;
        }

        public OutputStream getOutputStream() throws IOException {
            // This sets the response charset to match the UTF-8 bytes the transformer writes; it
            // is done before the stream is obtained.
            m_resp.setCharacterEncoding("UTF-8");
            return m_resp.getOutputStream();
        }
    }

    /** Evaluates compiled XPath expressions against the response document. */
    public static class XPathEnv {
        private final Document m_doc;

        public XPathEnv(Document doc) {
            m_doc = doc;
        }

        public Variant eval(Object xpath) throws XPathExpressionException {
            XPathExpression expr = (XPathExpression) xpath;
            // Compiled expressions are shared across requests and XPathExpression is not
            // thread-safe, so each evaluation locks the expression itself.
            synchronized (expr) {
                try {
                    // The node-set evaluation is tried first; an expression such as
                    // count(/results/sco) yields a number, so that attempt throws and the result
                    // is taken as a string instead.
                    return new Variant((NodeList) expr.evaluate(m_doc, XPathConstants.NODESET));
                } catch (XPathExpressionException notNodeSet) {
                    return new Variant(expr.evaluate(m_doc));
                }
            }
        }
    }

    public static void transform(ActionResponse aresp, ActionRequest req, NavBuilder nav, String template, Destination dest)
            throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        aresp.parse(new XMLOutputHandler(xml), false, true);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The response is round-tripped through bytes so the navigation can be added as real DOM
        // nodes before the transformation.
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toByteArray()));
        // The nav nodes are appended under the document element before transforming, so the
        // stylesheet sees them as part of the response.
        nav.callback(new XPathEnv(doc), req, aresp, new DomAppender(doc.getDocumentElement()));

        // A null template gives the identity transformer, which copies the document unchanged.
        Transformer t = null == template ? TransformerFactory.newInstance().newTransformer() : getTemplates(template).newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(dest.getOutputStream()));
    }

    private static Templates getTemplates(String template) throws Exception {
        // With caching off, the stylesheet is compiled again on every call.
        Templates t = ConfigProperty.cacheXSL ? m_templates.get(template) : null;
        if (null == t) {
            // Two threads may compile the same file at once; both store the result and the last
            // put remains.
            t = TransformerFactory.newInstance().newTemplates(new StreamSource(new File(template)));
            if (ConfigProperty.cacheXSL) {
                m_templates.put(template, t);
            }
        }
        return t;
    }

    /** Appends SAX1 events as DOM nodes under an element. */
    private static class DomAppender implements DocumentHandler {
        private Node m_current;

        DomAppender(Node parent) {
            m_current = parent;
        }

        public void startElement(String name, AttributeList atts) {
            // Elements are created without a namespace, so stylesheets must match them unprefixed.
            Element e = m_current.getOwnerDocument().createElementNS(null, name);
            for (int i = 0; i < atts.getLength(); i++) {
                // Attributes with a null value are left out instead of being written empty.
                if (null != atts.getValue(i)) {
                    e.setAttributeNS(null, atts.getName(i), atts.getValue(i));
                }
            }
            // appendChild returns the new element, so later events nest inside it until endElement
            // climbs back to the parent; the end tag's name is not checked.
            m_current = m_current.appendChild(e);
        }

        public void endElement(String name) {
            m_current = m_current.getParentNode();
        }

        public void characters(char[] ch, int start, int length) {
            m_current.appendChild(m_current.getOwnerDocument().createTextNode(new String(ch, start, length)));
        }

        /**
         * Ignorable whitespace and processing instructions are dropped.
         */
        public void ignorableWhitespace(char[] ch, int start, int length) {
        }

        public void processingInstruction(String target, String data) {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void startDocument() {
        }

        public void endDocument() {
        }
    }
}

// Stand-in for the XT XSLT engine's SAX1 XML writer (com.jclark.xsl.sax.XMLOutputHandler): hands SAX1 events to a JDK TrAX identity serializer.
package com.jclark.xsl.sax;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLOutputHandler implements DocumentHandler {
    private final TransformerHandler m_out;
    private final OutputStream m_stream;
    private boolean m_started;

    public XMLOutputHandler(OutputStream out) {
        try {
            m_out = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
            m_out.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            m_stream = out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setIndent(boolean indent) {
        m_out.getTransformer().setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        m_out.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
        if (!m_started) {
            m_started = true;
            m_out.setResult(new StreamResult(m_stream));
            m_out.startDocument();
        }
    }

    public void endDocument() throws SAXException {
        startDocument();
        m_out.endDocument();
        m_started = false;
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
        startDocument();
        AttributesImpl a = new AttributesImpl();
        for (int i = 0; atts != null && i < atts.getLength(); i++) {
            if (atts.getValue(i) != null) {
                a.addAttribute("", atts.getName(i), atts.getName(i), "CDATA", atts.getValue(i));
            }
        }
        m_out.startElement("", name, name, a);
    }

    public void endElement(String name) throws SAXException {
        m_out.endElement("", name, name);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        m_out.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        m_out.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        m_out.processingInstruction(target, data);
    }
}

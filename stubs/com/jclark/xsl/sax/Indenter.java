// Stand-in for the XT XSLT engine's indenting SAX1 filter (com.jclark.xsl.sax.Indenter): passes events on and has the JDK serializer indent.
package com.jclark.xsl.sax;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class Indenter implements DocumentHandler {
    private final DocumentHandler m_dh;

    public Indenter(DocumentHandler dh, LexicalHandler commentHandler) {
        m_dh = dh;
        if (dh instanceof XMLOutputHandler) {
            ((XMLOutputHandler) dh).setIndent(true);
        }
    }

    public void setDocumentLocator(Locator locator) {
        m_dh.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
        m_dh.startDocument();
    }

    public void endDocument() throws SAXException {
        m_dh.endDocument();
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
        m_dh.startElement(name, atts);
    }

    public void endElement(String name) throws SAXException {
        m_dh.endElement(name);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        m_dh.characters(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        m_dh.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        m_dh.processingInstruction(target, data);
    }
}

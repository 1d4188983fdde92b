// Stand-in for the XT XSLT engine's XPath value (com.jclark.xsl.expr.Variant): a node-set or a string from the JDK XPath API.
package com.jclark.xsl.expr;

import com.jclark.xsl.om.NodeIterator;

import org.w3c.dom.NodeList;

public class Variant {
    private final NodeList m_nodes;
    private final String m_string;

    public Variant(NodeList nodes) {
        m_nodes = nodes;
        m_string = null;
    }

    public Variant(String value) {
        m_nodes = null;
        m_string = value;
    }

    public boolean isNodeSet() {
        return m_nodes != null;
    }

    public NodeIterator convertToNodeSet() {
        return new NodeIterator(m_nodes);
    }

    /** XPath string value: the string, or the text of the first node of a node-set. */
    public String convertToString() {
        if (m_nodes == null) {
            return m_string;
        }
        return m_nodes.getLength() == 0 ? "" : m_nodes.item(0).getTextContent();
    }
}

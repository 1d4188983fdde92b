// Stand-in for the XT XSLT engine's object-model node (com.jclark.xsl.om.Node): wraps a JDK DOM node.
package com.jclark.xsl.om;

public class Node {
    private final org.w3c.dom.Node m_node;

    public Node(org.w3c.dom.Node node) {
        m_node = node;
    }

    /** Text of a text, attribute, comment or processing-instruction node; null for elements and the root. */
    public String getData() {
        short t = m_node.getNodeType();
        return t == org.w3c.dom.Node.ELEMENT_NODE || t == org.w3c.dom.Node.DOCUMENT_NODE ? null : m_node.getNodeValue();
    }

    public NodeIterator getChildren() {
        return new NodeIterator(m_node.getChildNodes());
    }
}

// Stand-in for the XT XSLT engine's node iterator (com.jclark.xsl.om.NodeIterator): walks a JDK DOM node list.
package com.jclark.xsl.om;

import org.w3c.dom.NodeList;

public class NodeIterator {
    private final NodeList m_list;
    private int m_next;

    public NodeIterator(NodeList list) {
        m_list = list;
    }

    /** The next node, or null at the end. */
    public Node next() {
        return m_next < m_list.getLength() ? new Node(m_list.item(m_next++)) : null;
    }
}

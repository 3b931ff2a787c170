/*
 * Evaluates an XPath against a DOM node and returns the matching node list. Chained calls first
 * store the node and the path in the instance, and get then runs them.
 */
package org.n52.security.common.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds nodes by XPath: {@code findIn(node).all(xpath).get()}.
 */
public class XMLPathCtx {

    private Node m_node;

    private String m_path;

    public static XMLPathCtx createNew() {
        return new XMLPathCtx();
    }

    /**
     * @param pNode The node the XPath starts from
     */
    public XMLPathCtx findIn(Node pNode) {
        m_node = pNode;
        return this;
    }

    /**
     * @param pPath The XPath selecting the nodes
     */
    public XMLPathCtx all(String pPath) {
        m_path = pPath;
        return this;
    }

    /**
     * @return Every node that the XPath selects
     */
    public NodeList get() {
        try {
            // findIn and all must both run before this. A reused instance keeps the last node and
            // path. Prefixed names would need a namespace context, and none is set here.
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(m_path, m_node, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            // A malformed path, or one whose result is not a node set, becomes an
            // IllegalArgumentException naming the path.
            throw new IllegalArgumentException("Invalid XPath " + m_path, e);
        }
    }
}

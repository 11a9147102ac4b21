// Stand-in for the maker's common library: an element of an XmlDocument.
package com.dalnonex.common.xml2;

import org.w3c.dom.Element;

public class XmlNode
{
    private final Element m_element;

    public XmlNode(Element element)
    {
        m_element = element;
    }

    /** Returns the attribute's value, or <code>null</code> if the element has no such attribute. */
    public String getAttribute(String name)
    {
        return m_element.hasAttribute(name) ? m_element.getAttribute(name) : null;
    }
}

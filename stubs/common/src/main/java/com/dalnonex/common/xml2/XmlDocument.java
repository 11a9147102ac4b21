// Stand-in for the maker's common library: XPath queries on a parsed document.
package com.dalnonex.common.xml2;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDocument
{
    private final Document m_document;
    private final XPath m_xpath = XPathFactory.newInstance().newXPath();

    public XmlDocument(Document document)
    {
        m_document = document;
    }

    /** Returns the first element the expression selects, or <code>null</code> if none. */
    public XmlNode selectSingleNode(String xpath) throws XPathExpressionException
    {
        Element element = (Element) m_xpath.evaluate(xpath, m_document, XPathConstants.NODE);
        return element == null ? null : new XmlNode(element);
    }

    /** Returns the string value of the expression; empty when it selects nothing. */
    public String selectString(String xpath) throws XPathExpressionException
    {
        return m_xpath.evaluate(xpath, m_document);
    }
}

// Stand-in for the maker's common library: XML loading.
package com.dalnonex.common.xml2;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class XmlUtilities
{
    private XmlUtilities() {}

    /** Parses the file with a default, not namespace-aware, parser. */
    public static Document getXMLDocumentFromFile(File file) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}

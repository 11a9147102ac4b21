// Stand-in for the maker's common library: a file attached to an error report.
package com.dalnonex.common.errorreporting;

import java.nio.charset.StandardCharsets;

public class Attachment
{
    private final String m_name;
    private final String m_contentType;
    private final byte[] m_content;

    public Attachment(String name, String contentType, byte[] content)
    {
        m_name = name;
        m_contentType = contentType;
        m_content = content;
    }

    public Attachment(String name, String contentType, String text)
    {
        this(name, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public String getName()
    {
        return m_name;
    }

    public String getContentType()
    {
        return m_contentType;
    }

    public byte[] getContent()
    {
        return m_content;
    }
}

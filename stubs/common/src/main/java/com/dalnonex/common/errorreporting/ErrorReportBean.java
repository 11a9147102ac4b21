// Stand-in for the maker's common library: the details of an error report.
package com.dalnonex.common.errorreporting;

public class ErrorReportBean
{
    private final String m_summary;
    private final ClientErrorDetails m_client;
    private final ServerErrorDetails m_server;

    public ErrorReportBean(String summary, ClientErrorDetails client, ServerErrorDetails server)
    {
        m_summary = summary;
        m_client = client;
        m_server = server;
    }

    @Override
    public String toString()
    {
        return (m_summary == null ? "" : m_summary + "\r\n") + m_client + m_server;
    }
}

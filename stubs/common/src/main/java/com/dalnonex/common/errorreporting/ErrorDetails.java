// Stand-in for the maker's common library: the details set on an error report, in setting order.
package com.dalnonex.common.errorreporting;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ErrorDetails
{
    private final Map<String, String> m_details = new LinkedHashMap<String, String>();

    protected void set(String name, String value)
    {
        m_details.put(name, value);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> detail : m_details.entrySet())
        {
            builder.append(detail.getKey()).append(": ").append(detail.getValue()).append("\r\n");
        }
        return builder.toString();
    }
}

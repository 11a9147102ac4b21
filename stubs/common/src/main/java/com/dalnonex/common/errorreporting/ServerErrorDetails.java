// Stand-in for the maker's common library: the server's side of an error report.
package com.dalnonex.common.errorreporting;

public class ServerErrorDetails extends ErrorDetails
{
    public void setConcertoBuild(String build)
    {
        set("Build", build);
    }

    public void setHostname(String hostname)
    {
        set("Hostname", hostname);
    }

    public void setUsername(String username)
    {
        set("Username", username);
    }

    public void setTenant(String tenant)
    {
        set("Tenant", tenant);
    }
}

// Stand-in for the maker's common library: access to a machine's diagnostics.
package com.dalnonex.common.diagnostics.machine;

public class Machine
{
    public static Machine getLocalMachine()
    {
        return new Machine();
    }

    /** The local machine needs no connection. */
    public void connect() {}

    public MachineDiagnostics getDemographics()
    {
        return new MachineDiagnostics();
    }

    public void disconnect() {}
}

// Stand-in for the maker's common library: this machine's figures, read when created.
package com.dalnonex.common.diagnostics.machine;

public class MachineDiagnostics
{
    private final Runtime m_runtime = Runtime.getRuntime();

    @Override
    public String toString()
    {
        return "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " (" + System.getProperty("os.arch") + ")\r\n"
            + "Processors: " + m_runtime.availableProcessors() + "\r\n"
            + "Memory: " + m_runtime.totalMemory() + " bytes allocated, " + m_runtime.maxMemory() + " at most\r\n"
            + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\r\n";
    }
}

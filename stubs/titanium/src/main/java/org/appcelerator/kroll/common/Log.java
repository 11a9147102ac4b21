// Stand-in for the Titanium SDK: its log, printed to standard output.
package org.appcelerator.kroll.common;

public final class Log
{
    private Log() {}

    public static void d(String tag, String message)
    {
        System.out.println("D/" + tag + ": " + message);
    }
}

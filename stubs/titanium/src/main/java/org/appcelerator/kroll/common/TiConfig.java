// Stand-in for the Titanium SDK: the host's build configuration.
package org.appcelerator.kroll.common;

public final class TiConfig
{
    private TiConfig() {}

    /** Debug logging is on. */
    public static final boolean LOGD = true;
}

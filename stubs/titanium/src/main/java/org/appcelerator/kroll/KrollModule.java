// Stand-in for the Titanium SDK: the base class of the modules the host creates.
package org.appcelerator.kroll;

public class KrollModule
{
    public KrollModule() {}
}

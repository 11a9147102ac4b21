// Stand-in for the Titanium SDK: a module whose native library the host loads and bootstraps.
package org.appcelerator.kroll;

public interface KrollExternalModule
{
    void bootstrap();
}

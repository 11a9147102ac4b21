/*
 * Startup entry point that passes module bootstrap straight to native code through one JNI call.
 */
package com.dalnonex.touchtest;

import org.appcelerator.kroll.KrollExternalModule;

public class TouchtestmoduleBootstrap implements KrollExternalModule
{

	public void bootstrap() {
        nativeBootstrap();
    }

    private native void nativeBootstrap();
}

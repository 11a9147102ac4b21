/*
 * Kroll module with default construction and a static application-creation hook that only writes a
 * debug log line.
 */
package com.dalnonex.touchtest;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

public class TouchtestmoduleModule extends KrollModule
{
	private static final String LCAT = "TouchtestmoduleModule";
	private static final boolean DBG = TiConfig.LOGD;

	public TouchtestmoduleModule()
	{
		super();
	}

	/**
	 * Static hook called with the application at startup; the app argument is not read.
	 */
	public static void onAppCreate(TiApplication app)
	{
		Log.d(LCAT, "inside onAppCreate");
	}
}

// Stand-in for the Titanium SDK: the application the host creates at start.
package org.appcelerator.titanium;

public class TiApplication {}

/*
 * Checks the module's two entry points: onAppCreate must print exactly one debug line to standard
 * output, and bootstrap must return once the native library named by the touchtest.native.library
 * system property has been loaded.
 */
package com.dalnonex.touchtest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;

public class TouchtestmoduleTest
{
    @Test
    public void onAppCreateWritesItsDebugLine()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // Captures standard output with auto-flush so the line is in the buffer; the finally block
        // restores the real stream even if onAppCreate throws.
        System.setOut(new PrintStream(logged, true));
        try
        {
            TouchtestmoduleModule.onAppCreate(new TiApplication());
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("D/TouchtestmoduleModule: inside onAppCreate" + System.lineSeparator(), logged.toString());
    }

    @Test
    public void bootstrapReturnsOnceTheNativeLibraryIsLoaded()
    {
        System.load(System.getProperty("touchtest.native.library"));
        new TouchtestmoduleBootstrap().bootstrap();
    }
}

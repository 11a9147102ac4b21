/*
 * Tests the post-compile weaving task against a SampleApp whose bin/classes holds a compiled
 * app.Main and whose libs folder holds the AspectJ runtime copied from the driver. Each test
 * defines project.all.jars.path, runs the task, and then checks the rewritten path, the woven
 * copies under bin/touchtest and the messages that SampleApp collects from tasks. A class counts
 * as woven when its bytes mention the driver, as SampleApp.woven checks. errorreport.dir is set by
 * one test and cleared after every test.
 */
package com.dalnonex.touchtest.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostCompileTaskTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SampleApp app;
    /**
     * The aspectjrt.jar copied into libs; tests put it last in the jar path and expect it to be
     * exported unchanged.
     */
    private File aspectjrt;

    @Before
    public void layOutApp() throws IOException
    {
        app = new SampleApp(temp.newFolder("app"));
        app.compile("bin/classes", "app.Main", "package app; public class Main { public static void main(String[] args) {} }");
        aspectjrt = app.installDriver();
    }

    @After
    public void clearReportDir()
    {
        // Cleared after each test so that later reports go back to the default directory and not
        // to a deleted temporary folder.
        System.clearProperty("errorreport.dir");
    }

    @Test
    public void weavesJarsAndClassesAndExportsEveryJar() throws IOException
    {
        // Three inputs: a plain library jar, a jar whose only class has one-letter package and
        // class names, and a library project's classes.jar.
        File greeter = app.jar("libs/greeter.jar", app.compile("build/greeter", "lib.Greeter", "package lib; public class Greeter { public String greet() { return \"hi\"; } }"));
        File obfuscated = app.jar("libs/obfuscated.jar", app.compile("build/obfuscated", "o.a", "package o; public class a {}"));
        File library = app.jar("MyLib/bin/classes.jar", compileLibrary());
        app.defineJars(greeter, obfuscated, library, aspectjrt);

        app.run("touchtest-post-compile", null);

        File wovenGreeter = app.file("bin/touchtest/greeter.jar");
        File wovenLibrary = app.file("bin/touchtest/mylib-classes.jar");
        assertEquals(paths(wovenGreeter, obfuscated, wovenLibrary, aspectjrt), app.exportedJars());
        assertTrue(SampleApp.woven(entry(wovenGreeter, "lib/Greeter.class")));
        assertTrue(SampleApp.woven(entry(wovenLibrary, "mylib/Util.class")));
        assertFalse(app.file("bin/touchtest/obfuscated.jar").exists());
        assertTrue(app.messages.contains("             > this jar has been detected as obfuscated, TouchTest cannot process obfuscated jar files"));
        assertTrue(SampleApp.woven(Files.readAllBytes(app.file("bin/classes/app/Main.class").toPath())));
        assertFalse(app.file("bin/original_classes").exists());
        assertTrue(app.file("bin/touchtest/touchtest_postcompile.log").isFile());
        assertTrue(app.file("bin/touchtest.zip").isFile());

        // Second run: a leftover bin/original_classes entry is planted, and the run must fail with
        // BuildException while the woven Main.class from the first run stays in place.
        app.defineJars(aspectjrt);
        app.write("bin/original_classes/app/Main.class", "left from an earlier run");
        try
        {
            app.run("touchtest-post-compile", null);
            fail();
        }
        catch (BuildException expected)
        {
        }
        assertTrue(SampleApp.woven(Files.readAllBytes(app.file("bin/classes/app/Main.class").toPath())));
    }

    @Test
    public void inEclipseWeavesClasspathLibsAndTheNewestJarInPlaceOfClassesJar() throws IOException
    {
        File classes = compileLibrary();
        File classesJar = app.jar("MyLib/bin/classes.jar", classes);
        app.jar("MyLib/bin/mylib.jar", classes);
        // Makes classes.jar one minute older, so mylib.jar is the newest jar in MyLib/bin and is
        // expected to be woven in its place.
        classesJar.setLastModified(classesJar.lastModified() - 60000);
        app.jar("extra/extra.jar", app.compile("build/extra", "extra.Extra", "package extra; public class Extra { public void run() {} }"));
        // The .classpath lists extra/extra.jar as a lib entry that is not in the jar path, so its
        // woven copy is expected to be added after aspectjrt.
        app.write(".classpath", "<classpath><classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"lib\" path=\"extra/extra.jar\"/></classpath>");
        app.defineJars(classesJar, aspectjrt);
        app.project.setProperty("eclipse.running", "true");

        app.run("touchtest-post-compile", null);

        assertEquals(paths(app.file("bin/touchtest/mylib.jar"), aspectjrt, app.file("bin/touchtest/extra.jar")), app.exportedJars());
        assertTrue(SampleApp.woven(entry(app.file("bin/touchtest/extra.jar"), "extra/Extra.class")));
    }

    @Test
    public void reportsAFailedWeaveOfTheClassesUnlessDisabled() throws IOException
    {
        File reports = temp.newFolder("reports");
        System.setProperty("errorreport.dir", reports.getPath());
        // The manifest supplies the package name and application name that the report must
        // contain.
        app.write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\">"
            + "<application android:name=\"com.example.app.App\"/></manifest>");
        app.defineJars(aspectjrt);

        // A class file that is not valid makes weaving fail; with reporting disabled, no report
        // must be written, Main.class must remain and no backup folder must be left.
        app.project.setProperty("touchtest.errorreporting.disable", "true");
        app.write("bin/classes/app/Broken.class", "not a class file");
        app.run("touchtest-post-compile", null);
        assertEquals(0, reports.list().length);
        assertTrue(app.file("bin/classes/app/Main.class").isFile());
        assertFalse(app.file("bin/original_classes").exists());

        // The same failure with the property set to false must produce exactly one report folder,
        // holding report.txt with the failure and manifest details plus two attachments.
        app.project.setProperty("touchtest.errorreporting.disable", "false");
        app.run("touchtest-post-compile", null);
        File[] landed = reports.listFiles();
        assertEquals(1, landed.length);
        String report = new String(Files.readAllBytes(new File(landed[0], "report.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("PostCompileTask: Post Compile weaving failed"));
        assertTrue(report, report.contains("Package Name: com.example.app"));
        assertTrue(report, report.contains("Application Name: com.example.app.App"));
        assertTrue(new File(landed[0], "touchtest.zip").isFile());
        assertTrue(new File(landed[0], "system.properties.txt").isFile());
    }

    @Test
    public void ifAttributeRunsOnlyWhenItsPropertyIsTrue()
    {
        app.defineJars(aspectjrt);
        // Keeps the path defined before the runs; only a run that actually executes is expected to
        // replace this reference.
        Object jars = app.project.getReference("project.all.jars.path");

        // Runs with the property unset and then set to false must leave the reference untouched;
        // the value yes must let the task run.
        app.run("touchtest-post-compile", "touchtest.enabled");
        app.project.setProperty("touchtest.enabled", "false");
        app.run("touchtest-post-compile", "touchtest.enabled");
        assertSame(jars, app.project.getReference("project.all.jars.path"));

        app.project.setProperty("touchtest.enabled", "yes");
        app.run("touchtest-post-compile", "touchtest.enabled");
        assertNotSame(jars, app.project.getReference("project.all.jars.path"));
    }

    @Test
    public void addsTheExtensionsOfTheMinimumSdkVersion()
    {
        app.defineJars(aspectjrt);
        // With neither property set, no level is added; target android-11 adds 11, and
        // minSdkVersion 12 then adds 12 as well, in that order.
        assertEquals(Arrays.asList(), extensionsAdded());
        app.project.setProperty("target", "android-11");
        assertEquals(Arrays.asList("11"), extensionsAdded());
        app.project.setProperty("project.minSdkVersion", "12");
        assertEquals(Arrays.asList("11", "12"), extensionsAdded());
    }

    private File compileLibrary() throws IOException
    {
        return app.compile("build/mylib", "mylib.Util", "package mylib; public class Util { public void help() {} }");
    }

    private List<String> extensionsAdded()
    {
        // Clears earlier messages so that only this run's lines are counted; split(" ")[3] takes
        // the fourth word, for example 11 from "Adding API level 11".
        app.messages.clear();
        app.run("touchtest-post-compile", null);
        List<String> levels = new ArrayList<String>();
        for (String message : app.messages)
        {
            if (message.startsWith("Adding API level "))
                levels.add(message.split(" ")[3]);
        }
        return levels;
    }

    /**
     * Paths as strings in the given order, for comparison with exportedJars.
     */
    private static List<String> paths(File... files)
    {
        List<String> paths = new ArrayList<String>();
        for (File file : files)
            paths.add(file.getPath());
        return paths;
    }

    private static byte[] entry(File jar, String name) throws IOException
    {
        // try-with-resources closes the zip; an entry that is missing makes getEntry return null
        // and the read throw, which fails the test.
        try (ZipFile zip = new ZipFile(jar))
        {
            return zip.getInputStream(zip.getEntry(name)).readAllBytes();
        }
    }
}

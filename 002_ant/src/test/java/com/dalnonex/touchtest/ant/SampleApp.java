package com.dalnonex.touchtest.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.types.Path;

/** An Android app project as the Android build leaves it, and the Ant project that builds it. */
final class SampleApp
{
    private static final File DRIVER_DIR = new File(System.getProperty("touchtest.driver.dir"));

    final File dir;
    final Project project = new Project();
    /** Every message the tasks log, without the project's own. */
    final List<String> messages = new ArrayList<String>();

    SampleApp(File dir)
    {
        this.dir = dir;
        project.init();
        project.setBaseDir(dir);
        project.addTaskDefinition("touchtest-post-compile", PostCompileTask.class);
        project.addTaskDefinition("touchtest-post-package", PostPackageTask.class);
        project.addTaskDefinition("touchtest-adt-validation", ADTValidationTask.class);
        project.addBuildListener(new DefaultLogger()
        {
            {
                setOutputPrintStream(System.out);
                setErrorPrintStream(System.err);
            }

            @Override
            public void messageLogged(BuildEvent event)
            {
                if (event.getTask() != null)
                    messages.add(event.getMessage());
            }
        });
    }

    /** Creates the task as Ant does, with the "if" attribute unless it is null, and runs it. */
    void run(String taskName, String ifProperty)
    {
        TouchTestTask task = (TouchTestTask) project.createTask(taskName);
        if (ifProperty != null)
            task.setIf(ifProperty);
        task.perform();
    }

    File file(String path)
    {
        return new File(dir, path);
    }

    File write(String path, String text) throws IOException
    {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Compiles one class into the directory <code>classesPath</code>. */
    File compile(String classesPath, String className, String source) throws IOException
    {
        File sourceFile = write("src/" + className.replace('.', '/') + ".java", source);
        File classes = file(classesPath);
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), sourceFile.getPath()));
        return classes;
    }

    /** Puts the files below <code>classes</code> into a new jar. */
    File jar(String path, File classes)
    {
        Jar jar = new Jar();
        jar.setProject(project);
        jar.setDestFile(file(path));
        jar.setBasedir(classes);
        jar.execute();
        return file(path);
    }

    /** Copies the driver's jar where the task looks for it, and returns the AspectJ runtime as a project jar. */
    File installDriver() throws IOException
    {
        copyFromDriver("TouchTestDriver.jar", "TouchTestDriver/jarsForWeaving/TouchTestDriver.jar");
        return copyFromDriver("lib/aspectjrt.jar", "libs/aspectjrt.jar");
    }

    private File copyFromDriver(String driverPath, String path) throws IOException
    {
        File copy = file(path);
        copy.getParentFile().mkdirs();
        Files.copy(new File(DRIVER_DIR, driverPath).toPath(), copy.toPath());
        return copy;
    }

    /** Defines <code>project.all.jars.path</code> as the Android build does. */
    void defineJars(File... jars)
    {
        Path path = new Path(project);
        for (File jar : jars)
            path.createPathElement().setLocation(jar);
        project.addReference("project.all.jars.path", path);
    }

    List<String> exportedJars()
    {
        return Arrays.asList(((Path) project.getReference("project.all.jars.path")).list());
    }

    /** Whether the class file refers to the driver's aspect. */
    static boolean woven(byte[] classFile)
    {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains("TouchTestDriver");
    }
}

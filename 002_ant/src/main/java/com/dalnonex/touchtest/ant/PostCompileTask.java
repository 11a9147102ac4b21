package com.dalnonex.touchtest.ant;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.LogLevel;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;
import org.aspectj.tools.ant.taskdefs.AjcTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * TouchTest ANT Postcompile Task.
 * 
 * The input for this task is a series of jar file paths representing the project dependencies.
 * For each jar file, the process will weave in the TouchTest Driver Classes using ajc and
 * ultimately return a destination path for each of the input jar file specified.
 * 
 * In addition, it will perform the same process on the compiled classes of the project. The
 * resulting jars are then made available to the following tasks via the ant path reference
 * ({@code project.all.jars.path}).
 */
public class PostCompileTask extends TouchTestTask
{
    
    /**
     * Marks entries added from Eclipse's .classpath, so the classes.jar replacement below skips
     * them; the path resolves against the project base directory.
     */
    private static class EclipseClassPathLib extends FileResource
    {
        
        public EclipseClassPathLib(File baseDir, String name)
        {
            super(baseDir, name);
        }
        
    }
    
    /** <code>true</code> if debugging output has been enabled. */
    private boolean m_debug = false;
    /** <code>true</code> if running within Eclipse. */
    private boolean m_eclipse = false;
    
    /** <code>true</code> if a post-compile error has occurred. **/
    private boolean m_postCompileError = false;

    /** <code>true</code> if error reporting has been disabled. */
    private boolean m_errorReportingDisabled = false;

    /** The error message, if any, to report. */
    private String m_errorMsg;
    
    /** Set of jar files which have been processed. **/
    private HashSet<String> m_processedJars = new HashSet<String>();
    
    /** Directory holding the jars used for weaving. */
    private String m_touchTestWeavingJarDir = "TouchTestDriver" + File.separator + "jarsForWeaving";
    
    /**
     * Creates a nested <code>additionalJars</code> element.
     * 
     * @return A new instance of {@link FileSetList}.
     * @deprecated The <code>additionalJars</code> element is no longer used; its content is ignored.
     */
    public FileSetList createAdditionalJars() {
        // Ant calls this for each nested additionalJars element; the new list is not stored
        // anywhere, so its file sets have no effect.
        Log("Nested additionalJars element is deprecated", Project.MSG_WARN);
        return new FileSetList();
    }

    /**
     * Weaves the TouchTest driver into every project jar that is not obfuscated, then
     * into the compiled classes in <code>bin/classes</code>, and exports the resulting
     * jar list as <code>project.all.jars.path</code>.
     */
    @Override
    public void execute() throws BuildException
    {
        // Read before the condition check, so it governs error reporting whether or not weaving
        // runs.
        m_errorReportingDisabled = Boolean.parseBoolean(getProject().getProperty("touchtest.errorreporting.disable"));
        
        if(checkIfCondition()) 
        {
            // Set unconditionally, so the property dump below always runs whenever the task is
            // enabled.
            m_debug = true;
            m_eclipse = Boolean.parseBoolean(getProject().getProperty("eclipse.running"));
            
            if(m_eclipse)
                Log("Running in eclipse", LogLevel.INFO.getLevel());
            else
                Log("Running in ant", LogLevel.INFO.getLevel());
            
            if(m_debug) 
            {
                // Print the project variables to help debugging
                Hashtable map = getProject().getProperties();
                for(Object var: map.keySet()) 
                {
                    Log("project." + var + " = " + getProject().getProperty((String)var), LogLevel.INFO.getLevel());
                }
                map = System.getProperties();
                for(Object var: map.keySet()) 
                {
                    Log("system." + var + " = " + System.getProperty((String)var), LogLevel.INFO.getLevel());
                }
            }
            
            // bin/touchtest is wiped and recreated on every run, discarding woven jars from
            // earlier runs; failure to delete or create throws BuildException.
            File targetDirectory = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "touchtest");
            
            createEmptyDirectory(targetDirectory);
            
            // We get the final list of jars (Android + Eclipse Jars) from the aggregator
            Path allJars = getProject().getReference("project.all.jars.path");
         
            // The project.all.jars.path reference must already exist here; both the add below and
            // the loop that follows use it without a null check.
            if(m_eclipse)
            {
                File eclipseClassPathFile = new File(getProject().getBaseDir(),".classpath");
                try {
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    // Do not resolve external entities or DTDs.
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    docBuilderFactory.setExpandEntityReferences(false);
                    DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
                    Document doc = builder.parse(eclipseClassPathFile);
                    
                    Element cp = doc.getDocumentElement();
                    NodeList nl = cp.getChildNodes();
                    // Only direct children of the root with kind="lib" and a path attribute are
                    // added; text nodes have no attributes and are skipped, and other kinds such
                    // as src or con are ignored.
                    for(int i=0; i<nl.getLength(); i++) 
                    {
                        Node node = nl.item(i);
                        if(node != null && node.getAttributes() != null) 
                        {
                            if(node.getAttributes().getNamedItem("kind") != null && "lib".equals(node.getAttributes().getNamedItem("kind").getTextContent()) && node.getAttributes().getNamedItem("path") != null) 
                            {
                                String path = node.getAttributes().getNamedItem("path").getTextContent();
                                Log("Adding lib : " + path, LogLevel.INFO.getLevel());
                                allJars.add(new EclipseClassPathLib(getProject().getBaseDir(), path));
                            }
                        }
                    }
                }
                catch (ParserConfigurationException pce) 
                {
                    // Every parse or read failure is logged only at INFO and the build continues
                    // with the jars from the reference alone.
                    Log("Unable to parse file : " + getProject().getBaseDir() + ".classpath" + " (" + pce + ")", LogLevel.INFO.getLevel());
                }
                catch (SAXException se) 
                {
                    Log("Unable to parse file : " + getProject().getBaseDir() + ".classpath" + " (" + se + ")", LogLevel.INFO.getLevel());
                }
                catch (IOException ioe)
                {
                    Log("Unable to read file : " + getProject().getBaseDir() + ".classpath" + " (" + ioe + ")", LogLevel.INFO.getLevel());
                }
                catch(Exception e) 
                {
                    Log("Unable to read file : " + getProject().getBaseDir() + ".classpath" + " (" + e + ")", LogLevel.INFO.getLevel());
                }
            }
            
            // prepare variables needed for processing jars
            Path modifiedJars = new Path(getProject());
            Path classpath = new Path(getProject());
            
            // add all JARS to the classpath
            for (final Iterator iterator = allJars.iterator(); iterator.hasNext();)
            {
                // Each path element is cast to FileResource, so a non-file resource in the
                // reference throws ClassCastException.
                FileResource fileResource = (FileResource) iterator.next();

                // when running in eclipse, replace bin/classes.jar by the most recent jar in its directory
                if (m_eclipse && !(fileResource instanceof EclipseClassPathLib) && fileResource.getFile().getAbsolutePath().endsWith("bin" + File.separator + "classes.jar"))
                {
                    // check which jar is the most recent
                    final ThreadLocal<File> mostRecent = new ThreadLocal<File>();
                    // list() is used only for its callback: accept always returns false, and the
                    // newest .jar is carried out through the ThreadLocal, which serves as a holder
                    // the anonymous class can write. On equal lastModified times the first jar
                    // listed is kept.
                    fileResource.getFile().getParentFile().list(new FilenameFilter()
                        {
                            
                            public boolean accept(File dir, String name)
                            {
    
                                if(name.endsWith(".jar")) 
                                {
                                    if(mostRecent.get() == null) 
                                    {
                                        mostRecent.set(new File(dir, name));
                                    }
                                    else 
                                    {
                                        if(mostRecent.get().lastModified() < new File(dir, name).lastModified()) 
                                        {
                                            mostRecent.set(new File(dir, name));
                                        }
                                    }
                                }
    
                                return false;
                            }
                        });
                    
                    fileResource = new FileResource(mostRecent.get());
                }
                classpath.add(fileResource);
            }
            
            // For every input jar, we will weave against ourselves + all the other jars
            for (final Iterator iterator = classpath.iterator(); iterator.hasNext();)
            {
                FileResource fileResource = (FileResource) iterator.next();
                
                // The set holds the path after weaving, i.e. the output under bin/touchtest for a
                // woven jar and the input path for a skipped one, and is compared by exact path
                // string.
                if (m_processedJars.contains(fileResource.getFile().getPath()))
                {
                    Log("We have already processed this jar, moving on: " + fileResource.getFile().getPath(), LogLevel.DEBUG.getLevel());
                    continue;
                }
                // A substring test on the whole path, so a jar is also skipped when only one of
                // its directory names contains either word.
                if (fileResource.getFile().getPath().contains("TouchTestDriver") || fileResource.getFile().getPath().contains("aspectj")) 
                {
                    // TouchTest driver and AspectJ jars are not woven.
                }
                else
                {
                    Log("Checking if this jar file is obfuscated or not: " + fileResource.getFile().getPath(), LogLevel.DEBUG.getLevel());
                    if(!isObfuscated(fileResource)) {
                        Log("Not Obfuscated. Weaving this Jar. : " + fileResource.getFile().getPath(), LogLevel.DEBUG.getLevel());
                        // Non-strict mode: a jar that fails to weave does not set the error flag,
                        // and the original jar is returned and kept instead.
                        fileResource = weave(fileResource, classpath, null, true);
                    }
                    else {
                        Log("Obfuscated Jar. Ignoring: " + fileResource.getFile().getPath(), LogLevel.DEBUG.getLevel());
                        Log("Ignored    : " + fileResource.getFile().getPath(), LogLevel.WARN.getLevel());
                        Log("             > this jar has been detected as obfuscated, TouchTest cannot process obfuscated jar files", LogLevel.WARN.getLevel());
                        Log("", LogLevel.WARN.getLevel());
                    }
                }
                
                // Both woven and skipped jars go into modifiedJars, so no dependency is lost from
                // the exported path.
                Log("This jar was just processed or skipped. Adding it to the hashset. : " + fileResource.getFile().getPath(), LogLevel.INFO.getLevel());
                // add the newly created jar to the jar list
                modifiedJars.add(fileResource);
                // add the jar to the HashSet. 
                m_processedJars.add(fileResource.getFile().getPath());
            }
            // export the final list of jars so we can let subsequent tasks use it
            getProject().addReference("project.all.jars.path", modifiedJars);
            
            // Now weave the compiled classes
            File compiledClassesDirectory = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "classes");
            Log("We will process the compiled classes now: " + compiledClassesDirectory.getPath(), LogLevel.DEBUG.getLevel());
            
            // we will rename that location temporarily
            File compiledClassesDirectoryNonWeaved = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "original_classes");
            // The compiled classes are moved aside so bin/classes can be recreated empty as ajc's
            // destination; the woven output then takes the original name.
            if (!compiledClassesDirectory.renameTo(compiledClassesDirectoryNonWeaved))
            {
                throw new BuildException("Unable to move " + compiledClassesDirectory + " to " + compiledClassesDirectoryNonWeaved);
            }
            
            // make sure the output location is available
            createEmptyDirectory(compiledClassesDirectory);
            
            // Strict mode: this is the only weave whose failure sets the error flag and leads to
            // the report below. The returned resource is not used.
            weave(new FileResource(compiledClassesDirectoryNonWeaved), classpath, new FileResource(compiledClassesDirectory), false);

            // Delete the non weaved classes, or put them back when the weave failed
            try 
            {
                // A failed delete is logged only at DEBUG.
                if (m_postCompileError)
                {
                    deleteDirectory(compiledClassesDirectory);
                    compiledClassesDirectoryNonWeaved.renameTo(compiledClassesDirectory);
                }
                else
                {
                    deleteDirectory(compiledClassesDirectoryNonWeaved);
                }
            } 
            catch (IOException ioe) 
            {
                Log("Unable to delete the original_classes backup directory: ", ioe, LogLevel.DEBUG.getLevel());
            }
        }
        else 
        {
            Log("TouchTest disabled. PostCompile Step will not be run.", LogLevel.INFO.getLevel());
        }
        
        finalizeLog();
        
        // Only failures weaving the compiled classes reach here. The dialog appears only in
        // Eclipse, while reportError runs in plain Ant as well; m_eclipse stays false when the
        // task is disabled.
        if(m_postCompileError && !m_errorReportingDisabled) 
        {
            // Only show the below message when running in Eclipse IDE. 
            if(m_eclipse) 
            {
                String inputMessage = "<html><body>TouchTest Postcompile step failed. "
                                      + "Application will not be Touch Testable. "
                                      + "An error report has been sent to ExampleCorp.</html></body>";
                displayErrorMessage(inputMessage);
            }
            
            reportError(m_errorMsg);
        }
    }
    
    /**
     * Check if a jar has already been obfuscated (PROGUARDED)
     * We look for any class inside the jar whose name is a single letter.
     * @param aJar the jar to inspect
     * @return <code>true</code> if the jar looks obfuscated
     */
    private boolean isObfuscated(FileResource aJar) 
    { 
        // Only an entry with a '/' before a single-letter name counts, so default-package classes
        // never match. The character class covers a-z, A-Q and T-Z, leaving out R and S; R.class
        // is the class Android generates for resources. Example: "com/x/a.class" matches,
        // "com/x/R.class" does not.
        boolean isObfuscated = false;
        ZipFile zipFile = null;
        
        try{
            // A jar that cannot be opened aborts the whole build instead of being skipped.
            zipFile = new ZipFile(aJar.getFile());
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) 
            {
                ZipEntry entry = entries.nextElement();
                // if we find any class that matches: directory + single lower case letter, or upper case letter A to Q, or T to Z 
                if (entry.getName().matches(".*/[a-z|A-Q|T-Z]\\.class")) 
                {
                    isObfuscated = true;
                    break;
                }
            }
        }
        catch (IOException ioe) 
        {
            throw new BuildException("Unable to read "+aJar.getFile().getName(), ioe);
        }
        
        return isObfuscated;
    }
    
    /**
     * Weaves the TouchTest driver into a jar or a class directory.
     * 
     * @param jarToWeave the jar or directory to weave
     * @param allJars the jars to put on the weaving classpath
     * @param outDirectory the output directory when weaving a directory, otherwise <code>null</code>
     * @param nonStrictMode <code>true</code> if failures must not be reported as errors
     * @return the woven jar, or <code>jarToWeave</code> if weaving a jar failed
     */
    private FileResource weave(FileResource jarToWeave, Path allJars, FileResource outDirectory, boolean nonStrictMode) 
    {
        // Weave all the Jars and export to FileResource
        Path aspectPath = new Path(getProject());
        aspectPath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"TouchTestDriver.jar");

        Path classpath = new Path(getProject());
        // Adding Android and other jars
        classpath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"android.jar");
        classpath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"usb.jar");
        classpath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"maps.jar");
        classpath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"effects.jar");
        
        Path inpath = new Path(getProject());
        inpath.createPathElement().setPath(jarToWeave.getFile().getPath());

        // getMinSDKVersion is evaluated twice. 0 (unknown) adds neither extension, 11 adds only
        // APIv11, and 12 or higher adds both.
        if(getMinSDKVersion() >= 11) 
        {
            Log("Adding API level 11 extensions.", Project.MSG_DEBUG);
            aspectPath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"TouchTestDriver-APIv11.jar");
        }
        
        if(getMinSDKVersion() >= 12) 
        {
            Log("Adding API level 12 extensions.", Project.MSG_DEBUG);
            aspectPath.createPathElement().setPath(m_touchTestWeavingJarDir+File.separator+"TouchTestDriver-APIv12.jar");
        }

        // The input itself is left off the classpath because it is already on the inpath; the
        // comparison is by exact path string.
        for (final Iterator iterator = allJars.iterator(); iterator.hasNext();)
        {
            FileResource classpathJar = (FileResource) iterator.next();
            
            if (!classpathJar.getFile().getPath().equals(jarToWeave.getFile().getPath())) {
                classpath.createPathElement().setPath(classpathJar.getFile().getPath());
            }
        }
        
        File processedJarsDirectory  = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "touchtest");
        if (!processedJarsDirectory.exists()) 
        {
            createEmptyDirectory(processedJarsDirectory);
        }
        
        // prefix classes.jar with the project name to tell the projects' jars apart
        File processedJar = new File (processedJarsDirectory.getPath() + File.separator + jarToWeave.getFile().getName());
        // Example: .../MyLib/bin/classes.jar becomes bin/touchtest/mylib-classes.jar, named from
        // the lowercased grandparent directory. Other jars keep their file name, so jars with the
        // same name map to the same output.
        if (processedJar.getName().equals("classes.jar"))
        {
            String projectName = jarToWeave.getFile().getParentFile().getParentFile().getName().toLowerCase();
            processedJar = new File(processedJar.getParentFile(), projectName +"-"+ processedJar.getName());
        }
        
        AjcTask weavetask = new AjcTask();
        
        // For a directory input, processedJar still sets the log name, e.g.
        // bin/touchtest/original_classes.log.
        if(jarToWeave.getFile().isDirectory()) 
        {
            // if we input a directory, then we need to move into destdir
            weavetask.setDestdir(outDirectory.getFile());
        }
        else 
        {
            // if we input a jar, we use outjar
            weavetask.setOutjar(processedJar);
        }
        
        Log("Processing : " + jarToWeave.getFile().getPath(), LogLevel.INFO.getLevel());
        weavetask.setInpath(inpath);
        weavetask.setClasspath(classpath);
        weavetask.setAspectpath(aspectPath);
        weavetask.setNowarn(true);
        weavetask.setXlint("ignored");
        // The ajc log sits next to the output, e.g. bin/touchtest/foo.jar.log, and the warning
        // below points to it.
        weavetask.setLog(new File(processedJar.getPath() + ".log"));
        weavetask.setLogCommand(false);
        weavetask.setPreserveAllLocals(false);
        
        try 
        {
            // Exceptions from ajc are caught, so a failed weave never aborts the build here;
            // strict mode only records the message.
            weavetask.execute();
        }
        catch (Exception e) 
        {
            if(!nonStrictMode) 
            {
                m_postCompileError = true;
                m_errorMsg = "Exception during Post Compile weaving";
            }
            Log("Error : " + e, LogLevel.ERR.getLevel());
        }
        
        // A jar counts as woven only if the output file exists, and a directory only if ajc wrote
        // into it, whether or not execute threw: with a log file ajc reports its failures there.
        if (outDirectory == null ? !processedJar.exists() : outDirectory.getFile().list().length == 0)
        {
            if(!nonStrictMode) 
            {
                m_postCompileError = true;
                m_errorMsg = "Post Compile weaving failed";
            }
            Log("Ignored    : " + jarToWeave.getFile().getPath(), LogLevel.WARN.getLevel());
            Log("             > some errors have been detected during processing, " + jarToWeave.getFile().getName() + " has been safely ignored", LogLevel.WARN.getLevel());
            Log("             > see details in " + processedJar.getPath() + ".log", LogLevel.WARN.getLevel());
            Log("", LogLevel.WARN.getLevel());
        }
        else
        {
            // the processed jar becomes the new jar on which we collect the aspects
            jarToWeave = new FileResource(processedJar);
        }
        
        return jarToWeave;
    }
    
    /**
     * Leaves destdir existing and empty, throwing BuildException if it cannot be cleared or
     * created.
     */
    private void createEmptyDirectory(File destdir)
    {
        if (destdir.exists())
        {
            Log("Deleting directory " + destdir, Project.MSG_VERBOSE);
            try
            {
                deleteDirectory(destdir);
            }
            catch (IOException e)
            {
                throw new BuildException("Failed to clean working directory.", e);
            }
        }
        
        Log("Creating directory " + destdir, Project.MSG_VERBOSE);
        if (!destdir.mkdirs())
        {
            throw new BuildException("Failed to create working directory.");
        }
    }

    /**
     * aDirectory must be an existing directory, since listFiles returns null otherwise. Individual
     * delete failures are ignored.
     */
    private void deleteDirectory(File aDirectory) throws IOException
    {
        for (File f : aDirectory.listFiles())
        {
            if(f.isDirectory())
            {
                deleteDirectory(f);
            }
            
            f.delete();
        }
        
        aDirectory.delete();
    }
    
    /**
     * Returns the minimum SDK version number for the Android project being
     * built.  The returned value is derived by reading values from the
     * Ant project Properties.  First an attempt is made to recognize the
     * "project.minSdkVersion" property.  Failing that,
     * parsing is attempted on the "target" property.  If that fails, then
     * zero is returned.
     * 
     * @return The minimum SDK version number, or zero if it could not be
     *         determined.
     */
    private int getMinSDKVersion()
    {
        // Integer.parseInt(null) throws NumberFormatException, so a missing property falls through
        // to the target property just like an unparsable one.
        try
        {
            // Example: 11
            int minSdkVersion =
                Integer.parseInt(getProject().getProperty("project.minSdkVersion"));
            if (m_debug)
            {
                Log("Found minimum SDK version number " + minSdkVersion, Project.MSG_VERBOSE);
            }
            return minSdkVersion;
        }
        catch (NumberFormatException ex1)
        {
            Log("The \"project.minSdkVersion\" property is missing (or cannot be parsed).", Project.MSG_VERBOSE);
            String target = getProject().getProperty("target");
            if (   (target == null)
                || target.isEmpty())
            {
                Log("The \"target\" property does not have a value.  Cannot determine minimum SDK version.", Project.MSG_WARN);
                return 0;
            }
            // Example: "android-17" gives 17, while "android-L" fails to parse and gives 0.
            final String TARGET_PREFIX = "android-";
            if (!target.startsWith(TARGET_PREFIX))
            {
                Log("The \"target\" property value \"" + target + "\" is not recognized.  Cannot determine minimum SDK version.", Project.MSG_WARN);
                return 0;
            }
            
            try
            {
                // Example: "android-11"
                int minSdkVersion =
                    Integer.parseInt(target.substring(TARGET_PREFIX.length()));
                if (m_debug)
                {
                    Log("Found minimum SDK version number " + minSdkVersion, Project.MSG_VERBOSE);
                }
                return minSdkVersion;
            }
            catch (NumberFormatException ex2)
            {
                Log("The \"target\" property value \"" + target + "\" is not recognized.  Cannot determine minimum SDK version.", Project.MSG_WARN);
                return 0;
            }
        }
    }
    
}

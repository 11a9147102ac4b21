package com.dalnonex.touchtest.ant;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Class that maintains and restores file name backups for Main TouchTest ANT task on failure or exit.
 */
public final class BackupManager implements BuildListener
{
    /**
     * Guards creation of the single shared instance across threads.
     */
    private final static Object s_singletonLock = new Object();
    private static BackupManager s_singleton;
    private TouchTestTask m_task;
    private Map<File, File> m_fileNameMap = new HashMap<File, File>();
    
    /**
     * Returns one instance per JVM: the task passed on the first call is the one used for logging,
     * and later callers' arguments are ignored. If restore is disabled on that first call, no
     * listener or shutdown hook is ever registered, and backups come back only through an explicit
     * restoreAll.
     */
    public static BackupManager getBackupManager(Project project, TouchTestTask task)
    {
        synchronized (s_singletonLock)
        {
            if (s_singleton == null)
            {
                s_singleton = new BackupManager(task);
                if (!disableRestoreBackups(project))
                {
                    project.addBuildListener(s_singleton);
                    // Also restore backups when the JVM shuts down.
                    Runtime.getRuntime().addShutdownHook(new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // May run after buildFinished already restored everything; successful
                            // entries are removed from the map, so a second pass finds nothing to
                            // do.
                            s_singleton.restoreAll();
                        }
                    });
                }
            }
        }
        return s_singleton;
    }

    private BackupManager(TouchTestTask task)
    {
        m_task = task;
    }
    
    /** Checks the <code>touchtest.disable.jar.restore</code> Ant property. */
    public static boolean disableRestoreBackups(Project project)
    {
        String propertyValue = project.getProperty("touchtest.disable.jar.restore");
        // An unset property leaves restoring enabled; Project.toBoolean accepts "true", "on" and
        // "yes".
        return propertyValue != null && Project.toBoolean(propertyValue);
    }
    
    /** Renames <code>file</code> to <code>destFile</code>, to be restored later. */
    public void backupFile(File file, File destFile) throws BuildException
    {
        log("Backing up " + file + " to " + destFile, Project.MSG_VERBOSE);
        // The file is moved, not copied, so its original name stays vacant until restored. Only
        // successful renames are recorded; backing up the same file again replaces the earlier
        // mapping.
        if (file.renameTo(destFile))
        {
            // Save the file name mapping for later restoration.
            m_fileNameMap.put(file, destFile);
        }
        else
            throw new BuildException("Failed to back up file " + file);
    }
    
    /** Restores file name backups created using {@link #backupFile(File, File)}. */
    public void restoreAll() throws BuildException
    {
        for (Iterator<Map.Entry<File, File>> i = m_fileNameMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<File, File> entry = i.next();
            File originalFile = entry.getKey();
            File backupFile = entry.getValue();
            
            log("Restoring " + originalFile + " from " + backupFile, Project.MSG_VERBOSE);
            // Clears whatever now occupies the original name so the rename back can succeed on
            // platforms where renameTo fails onto an existing file.
            originalFile.delete();
            if (backupFile.renameTo(originalFile))
            {
                // Successful - we don't need to process this entry again.
                i.remove();
            }
            else
            {
                // The entry stays in the map, so a later restoreAll from build finish or the
                // shutdown hook retries it.
                log("Failed to restore file " + originalFile, Project.MSG_WARN);
            }
        }
    }

    public void buildStarted(BuildEvent event) {}

    public void buildFinished(BuildEvent event)
    {
        // Restore the backup files upon failure as well as success.
        restoreAll();
    }

    public void targetStarted(BuildEvent event) {}

    public void targetFinished(BuildEvent event) {}

    public void taskStarted(BuildEvent event) {}

    public void taskFinished(BuildEvent event) {}

    public void messageLogged(BuildEvent event) {}
    
    private void log(String message, int msgLevel)
    {
        // With no task the message is dropped.
        if (m_task != null)
            m_task.Log(message, msgLevel);
    }
    
}

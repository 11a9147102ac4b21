/*
 * Tests the backup manager used around packaging: backupFile moves a jar to its backup path, and
 * both the post-package task and the end of the build must move it back. It also checks that only
 * a property value Ant reads as true disables restoring.
 */
package com.dalnonex.touchtest.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostPackageTaskTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void restoresBackupsAfterPackagingAndAtBuildEnd() throws IOException
    {
        SampleApp app = new SampleApp(temp.getRoot());
        File jar = app.write("libs/library.jar", "original");
        File backup = app.file("libs/library.jar.touchtest");
        // One manager is obtained for the project and a post-package task, and it is used for both
        // restore paths.
        BackupManager manager = BackupManager.getBackupManager(app.project, (TouchTestTask) app.project.createTask("touchtest-post-package"));

        manager.backupFile(jar, backup);
        assertFalse(jar.exists());
        app.run("touchtest-post-package", null);
        assertEquals("original", new String(Files.readAllBytes(jar.toPath())));
        assertFalse(backup.exists());

        manager.backupFile(jar, backup);
        // A build that finishes without an error is the second restore trigger.
        app.project.fireBuildFinished(null);
        assertTrue(jar.exists());
        assertFalse(backup.exists());
    }

    @Test
    public void restoreIsDisabledOnlyByATrueProperty()
    {
        Project project = new Project();
        assertFalse(BackupManager.disableRestoreBackups(project));
        project.setProperty("touchtest.disable.jar.restore", "false");
        assertFalse(BackupManager.disableRestoreBackups(project));
        project.setProperty("touchtest.disable.jar.restore", "yes");
        assertTrue(BackupManager.disableRestoreBackups(project));
    }
}

package com.dalnonex.touchtest.ant;

import org.apache.tools.ant.BuildException;

/**
 * Implements the TouchTest SDK PostPackage step, to be executed after the Android Apk Package is generated.
 * 
 * The main purpose of this task is to restore all file name backups made during the build
 * and package process.
 * 
 */
public class PostPackageTask extends TouchTestTask
{

    @Override
    public void execute() throws BuildException
    {
        if(checkIfCondition()) {
            // Restores every rename recorded through the shared manager in this JVM, including
            // backups made by other TouchTest tasks.
            BackupManager backupManager = BackupManager.getBackupManager(getProject(), this);
            backupManager.restoreAll();
        }
    }
    
}

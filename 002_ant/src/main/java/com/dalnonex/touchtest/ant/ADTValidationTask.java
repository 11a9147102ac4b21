/*
 * Checks, only when the build runs inside Eclipse and the task condition holds, that the workspace
 * ADT preferences file exists and names an Android SDK location. A missing workspace property, a
 * missing file, a file without the SDK key, or a read failure each sets m_validationError and logs
 * an error. After the checks, that flag decides whether an HTML error dialog is shown.
 */
package com.dalnonex.touchtest.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.LogLevel;

/**
 * TouchTest Task for ADT Validation in eclipse.
 * 
 */
public class ADTValidationTask extends TouchTestTask {

    /** <code>true</code> if the ADT preferences validation has failed. **/
    private boolean m_validationError = false;

    /**
     * Embedded as the href of the HTML anchor in the error dialog built at the end of execute.
     */
    private static String CLOUDLINK_ARTICLE = "http://kb.example/t5/Knowledge-Base/Troubleshooting-Android-Preferences-in-Eclipse/ba-p/16895";
    
    @Override
    public void execute() 
    {
        // parseBoolean yields false for a null property, so a build started outside Eclipse, where
        // the property is unset, skips validation silently.
        boolean isEclipse = Boolean.parseBoolean(getProject().getProperty("eclipse.running"));

        // Do not run ADT Validation if not building in eclipse. 
        if(!isEclipse)
            return;
        
        // Run ADT Validation only if the task condition holds.
        if(checkIfCondition()) 
        {
            Log("Running in eclipse, will perform ADT Preferences validation.", LogLevel.INFO.getLevel());
            
            // validate the ADT preferences, check if Android SDK location is set. 
            String eclipseWorkspace = getProject().getProperty("eclipse.workspace"); 
            
            if(eclipseWorkspace != null) 
            {
                // Relative to the workspace root; it is joined to eclipse.workspace below to form
                // the absolute path.
                String adtPrefsFileName = ".metadata" + File.separator +
                                          ".plugins" + File.separator +
                                          "org.eclipse.core.runtime" + File.separator +
                                          ".settings" + File.separator +
                                          "com.android.ide.eclipse.adt.prefs";
                
                File adtPrefFile = new File(eclipseWorkspace + File.separator + adtPrefsFileName);
                
                if (adtPrefFile.exists()) 
                {
                    String line = null;
                    boolean isSDKLocAvailable = false;
                    
                    try{
                        BufferedReader in = new BufferedReader(new FileReader(adtPrefFile));
                        while ((line = in.readLine()) != null)
                        {
                            // A plain substring match, so any line containing the key text counts
                            // as a set location, whatever value follows it.
                            if(line.contains("com.android.ide.eclipse.adt.sdk")) 
                            {
                                isSDKLocAvailable = true;
                                break;
                            }
                        }
                        // Reached only when reading finished without an exception; the key check
                        // runs after the reader is closed.
                        in.close();
                        
                        // ADT preferences file is available but Android SDK location is not set in it. 
                        if(!isSDKLocAvailable) 
                        {
                            m_validationError = true;
                            Log("Please choose an Android SDK location in yours ADT preferences.", Project.MSG_ERR);
                        } 
                    } 
                    catch(Exception e) 
                    {
                        // Any exception from opening or reading the file is treated as a
                        // validation failure, the same as a missing key.
                        m_validationError = true;
                        Log("Exception while validating ADT Preferences.", e, Project.MSG_ERR);
                    }
                }
                else 
                {
                    // ADT preferences file is not available.
                    m_validationError = true;
                    Log("Please choose an Android SDK location in yours ADT preferences.", Project.MSG_ERR);
                }    
            }
            else 
            {
                m_validationError = true;
                Log("Unable to find Eclipse Working Directory. Cannot proceed.", Project.MSG_ERR);
            }
        }
        else 
        {
            // The flag stays false on this path, so no dialog follows.
            Log("TouchTest disabled. ADT Preferences validation step will not be run.", LogLevel.INFO.getLevel());
        }
        
        // Show message to user to set Android SDK location.
        if(m_validationError) 
        {
            // The same SDK-location message is shown for every failure case, including a missing
            // workspace property or a read exception.
            String cloudLinkArticle = "<a href=" + CLOUDLINK_ARTICLE + ">article</a>";
            String inputMessage = "<html><body>Android SDK location is not set in your ADT preferences. "
                                  + "Please refer to this " + cloudLinkArticle + " for more information.</html></body>";
            displayErrorMessage(inputMessage);
        }
    }
}

/*
 * Shared support for Ant tasks: a gate on an optional "if" property, logging that reaches Ant and
 * is also buffered in memory, and error reporting. Each Log call forwards to the project log and
 * appends a prefixed line to a buffer. finalizeLog then writes that buffer to
 * bin/touchtest/touchtest_postcompile.log and zips the bin/touchtest tree, minus .jar files, into
 * bin/touchtest.zip. reportError builds a text body from machine demographics, manifest details
 * and host name, attaches that zip and the sorted system properties, and submits the report.
 * finalizeLog must have produced the zip first, or the attachment step throws and nothing is
 * submitted. displayErrorMessage shows an HTML error dialog whose links open in a browser.
 */
package com.dalnonex.touchtest.ant;

import com.dalnonex.common.diagnostics.machine.Machine;
import com.dalnonex.common.diagnostics.machine.MachineDiagnostics;
import com.dalnonex.common.errorreporting.Attachment;
import com.dalnonex.common.errorreporting.ClientErrorDetails;
import com.dalnonex.common.errorreporting.ErrorReport;
import com.dalnonex.common.errorreporting.ErrorReportBean;
import com.dalnonex.common.errorreporting.ServerErrorDetails;
import com.dalnonex.common.misc.UncheckedCast;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;

import java.awt.Color;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;

/**
 * Ant task base class.
 */
public abstract class TouchTestTask extends Task
{
    /**
     * The "if" property, retrieved using the setter defined below.
     */
    private String m_ifProperty;

    /**
     * Setter method used by Ant to set the "if" attribute of this task;
     * if this method is invoked, the property named should be used to
     * decide whether to run this task or not.
     * @param ifProperty The "if" property of this task.
     */
    public void setIf(String ifProperty)
    {
    	m_ifProperty = ifProperty;
    }
    
    /**
     * Collects every logged line at every level, each prefixed and newline-terminated; it is only
     * written to disk when finalizeLog runs.
     */
    private StringBuffer m_logBuffer = new StringBuffer();
    
    /**
     * Logs a message with an exception stack trace to the Ant output.
     *
     * @param message the message to log.
     * @param error   an exception to log presumably from the task that
     *                called this method.
     * @param msgLevel the logging level for the message.
     *
     */
    public void Log(String message, Throwable error, int msgLevel)
    {
        getProject().log(this, message, error, msgLevel);
        // The error is dereferenced here, so it must be non-null; its message follows the text
        // directly with no separator.
        m_logBuffer.append("[touchtest-post-compile]" + message + error.getMessage() + "\n");
    }

    /**
     * Logs a progress message to the Ant output.
     *
     * @param message the message to log.
     * @param msgLevel the logging level for the message.
     */
    public void Log(String message, int msgLevel)
    {
        getProject().log(this, message, msgLevel);
        m_logBuffer.append("[touchtest-post-compile]" + message+"\n");
    }
    
    public void finalizeLog()
    {
    	// Everything this class writes or reads lives under <project base dir>/bin, so finalizeLog
    	// and addLogFiles must build the same paths.
    	String binDirPath = getProject().getBaseDir() + File.separator + "bin";
    	
    	File targetDir = new File(binDirPath + File.separator + "touchtest");
        
        if( !targetDir.exists() )
        {
            Log("Creating directory " + targetDir, Project.MSG_VERBOSE);

            if( ! targetDir.mkdirs() )
            {
                Log("Failed to create working directory.", Project.MSG_ERR);
                // Returning here leaves no log file and no zip, so a later reportError fails at
                // its attachment step.
                return;
            }
         }
        
        BufferedWriter out;
		try {
			// FileWriter without an append flag replaces any log from an earlier run.
			out = new BufferedWriter(new FileWriter(targetDir + File.separator + "touchtest_postcompile.log"));
			try
			{
				out.write(m_logBuffer.toString());
				out.flush();
			}
			finally
			{
				out.close();
			}
		} catch (IOException e) {
			Log("Exception occured while trying to write log data to file.", e, Project.MSG_ERR);
		}
		
		try
		{
			File touchtestZip = new File(binDirPath + File.separator + "touchtest.zip");
			
			if(!touchtestZip.exists())
			{
				touchtestZip.delete();
			}
			
			// FileOutputStream truncates an existing zip, so each run's archive holds only the
			// current files.
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(touchtestZip.getPath())); 	
			try
			{
				// Zips the directory that the log file was just written into, so the fresh log is
				// included.
				zipDir(binDirPath + File.separator + "touchtest", zipOutputStream);
			}
			finally
			{
				zipOutputStream.close();
			}
		}
		catch(Exception e)
		{
			Log("Exception occured while trying to create a zip of all the log files.", e, Project.MSG_ERR);
		}
		
    }

    protected boolean checkIfCondition()
    {
    	// A missing or empty attribute means no condition, so the task runs.
    	if (m_ifProperty != null && ! m_ifProperty.isEmpty())
    	{
    		String propertyValue = getProject().getProperty(m_ifProperty);
    		if (propertyValue == null)
    		{
    			Log("The \"if\" property \"" + m_ifProperty + "\" has not been set; skipping this task.", Project.MSG_VERBOSE);
		    	return false;
    		}
    		// Ant's toBoolean accepts "true", "yes" and "on" ignoring case; e.g. if="run.it" with
    		// run.it=yes continues, while run.it=false or run.it=1 skips.
    		if (Project.toBoolean(propertyValue))
    		{
    			Log("The \"if\" property \"" + m_ifProperty + "\" is set to \"" + propertyValue + "\"; continuing.", Project.MSG_VERBOSE);
    			return true;
    		}
	    	
	    	Log("The \"if\" property \"" + m_ifProperty + "\" is set to \"" + propertyValue + "\"; skipping this task.", Project.MSG_VERBOSE);
	    	return false;
    	}
    	else return true;
    }
    
    // Recursively adds all files below the directory to the zip, skipping .jar files.
    private void zipDir(String dirToZip, ZipOutputStream zos) throws Exception
	{
		// dirToZip must name an existing directory. For anything else list() gives null and the
		// loop below fails.
		File directory = new File(dirToZip);
		String [] dirList = directory.list();
		int bytesIn = 0;
		// Read buffer for copying each file into the zip in chunks of up to 2156 bytes.
		byte[] readBuffer = new byte[2156];
		
		for(int i=0;i<dirList.length;i++)
		{
			File file = new File(directory, dirList[i]);
			if (file.isDirectory()) {
				// Directories get no entries of their own; only their files are added, so empty
				// directories are absent from the zip.
				zipDir(file.getPath(), zos);
				continue;
			}
			else if (file.getPath().endsWith(".jar")) continue;
			FileInputStream fis = new FileInputStream(file);
			try
			{
				// Entry names are the paths built from dirToZip, so they keep its full prefix
				// rather than being relative to the zipped directory.
				ZipEntry anEntry = new ZipEntry(file.getPath());
				zos.putNextEntry(anEntry);

				while ((bytesIn = fis.read(readBuffer)) != -1)
				{
					zos.write(readBuffer, 0, bytesIn);
				}
			}
			finally
			{
				fis.close();
			}
		}
	} //EO zipDir
    
	/**
	 * Report an error to Fogbugz.
	 * @param errorMsg the error message to report.
	 */
	protected void reportError(String errorMsg)
	{
		Log("Logging a case in Fogbugz.", Project.MSG_ERR);
		try
		{
			StringBuilder textBuilder = new StringBuilder();
			
            // The body is built in order: blank lines, demographics, project details, then the
            // host name, each section separated by CRLF pairs.
            textBuilder.append("\r\n\r\n");
            
			// System demographics
			addMachineDemographics(textBuilder);
			
			// Project details only
			addProjectDetails(textBuilder);
			
			String hostName = "Could not lookup hostname";
			
            try
            {
                // If the lookup fails, the placeholder text stays in the report instead of
                // aborting it.
                hostName = InetAddress.getLocalHost().getHostName();
            }
            catch(Exception e) {} // do nothing
            
            textBuilder.append("\r\n\r\n");
            textBuilder.append("Host Name : "+hostName+"\r\n");
            
			ServerErrorDetails serverErrorDetails = new ServerErrorDetails();
			serverErrorDetails.setConcertoBuild("6656.155"); // throw an dummy build.
			serverErrorDetails.setHostname(hostName);
			// An unset user.name becomes an empty string.
			String username = System.getProperty("user.name") == null ? "" : System.getProperty("user.name");
			serverErrorDetails.setUsername(username);
			serverErrorDetails.setTenant(""); // throw a dummy tenant.
			
			ClientErrorDetails clientErrorDetails = new ClientErrorDetails();
			clientErrorDetails.setErrorType("server");
			clientErrorDetails.setServerExceptionMessage("PostCompileTask: " + errorMsg);
			
			
			// The report pairs the error message with the host and user details; the text body
			// goes in separately below.
			ErrorReportBean bean = new ErrorReportBean(null, clientErrorDetails, serverErrorDetails);
			
	        ErrorReport report = new ErrorReport(bean, textBuilder.toString());
	        
	        // Attach log files to the report.
	        addLogFiles(report);
	        
	        // Attach system properties to the report
	        addSystemProperties(report);
	        
	        // Submit the report
	        report.submit();
		}
        catch(Exception e)
        {
			// Every failure while building or submitting ends here, is logged and printed, and is
			// not rethrown, so the calling task carries on.
			Log("Failed to submit error report.", e, Project.MSG_ERR);
			e.printStackTrace();
        }
	}
	
	private void addProjectDetails(StringBuilder textBuilder) throws Exception {
		
		textBuilder.append("\r\n\r\n");
		textBuilder.append("Project Directory: "+this.getProject().getBaseDir().getPath()+"\r\n");
		
		// Manifest details are only added when AndroidManifest.xml sits directly in the project
		// base directory.
		File srcFile = new File(this.getProject().getBaseDir(), "AndroidManifest.xml");
		if (srcFile.exists()) 
		{
			Document doc = XmlUtilities.getXMLDocumentFromFile(srcFile);
			XmlDocument manifestXML = new XmlDocument(doc);
			
	        XmlNode manifestNode = manifestXML.selectSingleNode("/manifest");
	
	        String packageName = manifestNode.getAttribute("package");
	        
	        if (packageName != null && !packageName.isEmpty()) {
	        	textBuilder.append("Package Name: "+packageName+"\r\n");
			}
	        
	        // The name attribute is preferred; label is used only when name is missing or empty,
	        // and nothing is written if both are.
	        String appName = manifestXML.selectString("/manifest/application/@name");
			if (appName == null || appName.isEmpty()) {
				// try label
				appName = manifestXML.selectString("/manifest/application/@label");
			}
			
			if (appName != null && !appName.isEmpty()) {
	        	textBuilder.append("Application Name: "+appName+"\r\n");
			}
		}
	}
	
	private void addMachineDemographics(StringBuilder textBuilder)
	{
		try
		{
			Machine machine = Machine.getLocalMachine();
			machine.connect();
			try
			{
				MachineDiagnostics demographics = machine.getDemographics();
			
			    textBuilder.append("System demographics:\r\n");
			    textBuilder.append(demographics.toString());
			}
			finally
			{
				// Disconnects even when reading demographics fails.
				machine.disconnect();
			}
		}
		catch (Exception e)
		{
			Log("Failed to include demographics in error report.", e, Project.MSG_ERR);
			// A failure is noted in the body instead of thrown, so the report can still be
			// submitted.
			textBuilder.append("Unable to obtain system demographics (" + e.getMessage() + ").");
		}
	}
	
	private void addLogFiles(ErrorReport report) throws IOException
	{
		String binDirPath = getProject().getBaseDir() + File.separator + "bin";
		
		// Must match the zip path written by finalizeLog; if that file is missing, the read below
		// throws and the caller abandons the report.
		File zippedLogFile = new File(binDirPath + File.separator + "touchtest.zip");
		
		byte[] bytes = getFileContents(zippedLogFile);
		
		report.addAttachment(new Attachment(
			zippedLogFile.getName(),
			"application/zip",
			bytes
		));	
	}
	
	
	private void addSystemProperties(ErrorReport report)
	{
		Properties systemProperties = System.getProperties();
		
		// Sorting the names gives a stable, alphabetical attachment, e.g. lines such as
		// "os.name=<value>" then "user.name=<value>".
		List<String> propertyNames = new ArrayList<String>(UncheckedCast.collection(systemProperties.keySet()));
		Collections.sort(propertyNames);
		
		StringBuilder propertiesBuilder = new StringBuilder();
		for (int i = 0; i < propertyNames.size(); i++)
		{
			Object key = propertyNames.get(i);
			propertiesBuilder.append(key);
			propertiesBuilder.append('=');
			propertiesBuilder.append(systemProperties.get(key));
			propertiesBuilder.append("\r\n"); // line break
		}

		report.addAttachment(new Attachment(
			"system.properties.txt",
			"text/plain",
			propertiesBuilder.toString()
		));
	}
    
	private byte[] getFileContents(File file) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		
		try
		{
			int b;
			// Copies byte by byte until read returns -1, so the whole file is held in memory.
			while ((b = inputStream.read()) >= 0)
			{
				outputStream.write(b);
			}
		}
		finally
		{
			inputStream.close();
		}
		
		return outputStream.toByteArray();
	}
	
	protected void displayErrorMessage(String inputMessage)
	{
		// The message is rendered as HTML, so callers can embed links.
		final JEditorPane editorPane = new JEditorPane("text/html", inputMessage);
	    
		editorPane.addHyperlinkListener(new HyperlinkListener()
	    {
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
		        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
		        {
		          if (Desktop.isDesktopSupported())
		          {
		            try
		            {
			            // Activated links open in the system browser; where Desktop is unsupported
			            // a click does nothing.
			            Desktop.getDesktop().browse(e.getURL().toURI());
		            }
		            catch (Exception ex)
		            {
		              ex.printStackTrace();
		            }
		          }
		        }
		      }
		});
		
		editorPane.setEditable(false);
	    // Alpha 0 makes the pane transparent so it takes on the dialog's background.
	    editorPane.setBackground(new Color(0, 0, 0, 0));
	    // With no parent, the dialog is centred on screen and blocks the calling thread until the
	    // user closes it.
	    JOptionPane.showMessageDialog(null, editorPane, "TouchTest Error", JOptionPane.ERROR_MESSAGE);
	}
}

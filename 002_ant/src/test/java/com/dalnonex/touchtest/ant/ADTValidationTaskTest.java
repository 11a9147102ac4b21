/*
 * Runs the ADT validation task through SampleApp with an Eclipse workspace under a temporary
 * folder. With eclipse.running set, the task runs on its own thread, because a prefs file that
 * lacks the SDK key is expected to make it show an error dialog that the test must close before
 * the thread can end. The test polls for that dialog, reads the text of its editor pane, disposes
 * the dialog and then expects the thread to finish. Without eclipse.running, the task must log
 * nothing.
 */
package com.dalnonex.touchtest.ant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: run under xvfb-run. */
public class ADTValidationTaskTest
{
    /**
     * Location of the ADT preferences file, relative to the workspace that setUp sets as
     * eclipse.workspace.
     */
    private static final String PREFS = ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.android.ide.eclipse.adt.prefs";
    private static final String MISSING_SDK = "Please choose an Android SDK location in yours ADT preferences.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SampleApp app;

    @Before
    public void setUp() throws IOException
    {
        app = new SampleApp(temp.newFolder("app"));
        app.project.setProperty("eclipse.workspace", app.file("workspace").getPath());
    }

    @Test
    public void aPrefsFileWithoutTheSdkKeyLogsAndShowsTheErrorDialog() throws Exception
    {
        app.write("workspace/" + PREFS, "eclipse.preferences.version=1\n");
        app.project.setProperty("eclipse.running", "true");

        Thread task = runInBackground();
        JDialog dialog = null;
        // Polls every 50 ms for at most 200 tries, about 10 seconds, because the dialog appears
        // asynchronously; if it never shows, dialog stays null and assertNotNull fails.
        for (int i = 0; i < 200 && dialog == null; i++)
        {
            Thread.sleep(50);
            dialog = errorDialog();
        }
        assertNotNull(dialog);
        String text = editorPane(dialog).getText();
        // Disposing on the event dispatch thread closes the dialog, which should let the task
        // thread return; join then waits at most 10 seconds.
        SwingUtilities.invokeAndWait(dialog::dispose);
        task.join(10000);

        assertFalse(task.isAlive());
        assertTrue(text, text.contains("href=\"http://kb.example/t5/Knowledge-Base/Troubleshooting-Android-Preferences-in-Eclipse/ba-p/16895\""));
        assertTrue(app.messages.contains(MISSING_SDK));
    }

    @Test
    public void aPrefsFileWithTheSdkKeyShowsNoDialog() throws Exception
    {
        app.write("workspace/" + PREFS, "com.android.ide.eclipse.adt.sdk=/opt/android-sdk\n");
        app.project.setProperty("eclipse.running", "true");

        Thread task = runInBackground();
        task.join(10000);

        assertFalse(task.isAlive());
        assertTrue(app.messages.contains("Running in eclipse, will perform ADT Preferences validation."));
        assertFalse(app.messages.contains(MISSING_SDK));
    }

    @Test
    public void outsideEclipseTheTaskReturnsAtOnce()
    {
        app.run("touchtest-adt-validation", null);

        // messages only collects events raised by a task, so an empty list means the task logged
        // nothing at all.
        assertTrue(app.messages.toString(), app.messages.isEmpty());
    }

    private Thread runInBackground()
    {
        Thread task = new Thread(() -> app.run("touchtest-adt-validation", null));
        // A daemon thread cannot keep the JVM alive if a failed test leaves the task stuck on an
        // open dialog.
        task.setDaemon(true);
        task.start();
        return task;
    }

    private static JDialog errorDialog()
    {
        for (Window window : Window.getWindows())
        {
            // Matches only a JDialog that is showing and has this title, so disposed dialogs and
            // other windows are skipped.
            if (window instanceof JDialog && window.isShowing() && "TouchTest Error".equals(((JDialog) window).getTitle()))
                return (JDialog) window;
        }
        return null;
    }

    /**
     * Depth-first search of the component tree that returns the first JEditorPane found, or null
     * if there is none.
     */
    private static JEditorPane editorPane(Container container)
    {
        for (Component component : container.getComponents())
        {
            JEditorPane pane = component instanceof JEditorPane ? (JEditorPane) component
                : component instanceof Container ? editorPane((Container) component) : null;
            if (pane != null)
                return pane;
        }
        return null;
    }
}

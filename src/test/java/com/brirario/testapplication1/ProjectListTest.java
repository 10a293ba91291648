/*
 * Tests the project list screen: the first-start import of the three examples, creating a new
 * project, opening one, deleting one, the About screen and the handling of uncaught exceptions.
 * Each test starts with no projects in the files dir. startList() builds Add3dProjectActivity and
 * waits until three rows appear, so each test runs after the example import has finished. Checks
 * read the rows on screen as well as a fresh Projects over the files dir.
 */
package com.brirario.testapplication1;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirario.testapplication1.activities.AboutActivity;
import com.brirario.testapplication1.activities.Add3dProjectActivity;
import com.brirario.testapplication1.activities.ProjectActivity;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;
import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest extends AppTestBase {

    private Add3dProjectActivity startList() throws Exception {
        Add3dProjectActivity activity = Robolectric.buildActivity(Add3dProjectActivity.class).setup().get();
        LinearLayout list = activity.findViewById(R.id.projectList);
        // The three rows appear only when the background import has finished, so the list is
        // polled.
        waitUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.project3DText)).getText().toString();
    }

    @Test
    public void firstStartImportsTheExamplesAndTellsTheServer() throws Exception {
        // System.out is swapped with an auto-flushing stream so the server's "New client" lines,
        // printed in this process, can be read.
        PrintStream original = System.out;
        ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
        System.setOut(new PrintStream(serverOutput, true));
        try {
            Add3dProjectActivity activity = startList();
            LinearLayout list = activity.findViewById(R.id.projectList);
            for (int i = 0; i < 3; i++) {
                assertEquals("Example " + (i + 1), name(list.getChildAt(i)));
                ImageView thumb = list.getChildAt(i).findViewById(R.id.project3DImage);
                assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
                Project3D example = new Projects(activity.getFilesDir()).getProjects().get(i);
                assertEquals(3, example.getPhotos().size());
                assertTrue(example.getModelZipFile().exists());
            }
            // The client id is the text of the initialized file, and the server is expected to
            // print it once the app reports itself.
            String clientId = Files.asCharSource(new File(activity.getFilesDir(), "initialized"), StandardCharsets.UTF_8).read();
            // Polling is needed because the report reaches the server after the list is already
            // shown.
            waitUntil(() -> serverOutput.toString().contains("New client: " + clientId));

            // a second start imports nothing again
            Robolectric.buildActivity(Add3dProjectActivity.class).setup();
            assertEquals(3, new Projects(activity.getFilesDir()).getProjects().size());
        } finally {
            // System.out is restored even when an assertion fails, so later tests print normally
            // again.
            System.setOut(original);
        }
    }

    @Test
    public void floatingButtonMakesTheNextModelAndOpensIt() throws Exception {
        Add3dProjectActivity activity = startList();
        // With lastNumber set to 4, the new project is expected to be titled "Model 4" and the
        // counter stored as 5.
        Files.asCharSink(new File(activity.getFilesDir(), "lastNumber"), StandardCharsets.UTF_8).write("4");

        activity.findViewById(R.id.floatingActionButton).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), opened.getComponent().getClassName());
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, opened).setup().get();
        assertEquals("Model 4", project.getTitle());
        assertEquals("5", Files.asCharSource(new File(activity.getFilesDir(), "lastNumber"), StandardCharsets.UTF_8).read());
    }

    @Test
    public void tappingARowOpensThatProject() throws Exception {
        Add3dProjectActivity activity = startList();
        // Row 1 is Example 2, and the row's first child is the part that opens it.
        LinearLayout row = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.projectList)).getChildAt(1);

        row.getChildAt(0).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        ProjectActivity project = Robolectric.buildActivity(ProjectActivity.class, opened).setup().get();
        assertEquals("Example 2", project.getTitle());
    }

    @Test
    public void deleteIconRemovesTheProjectOnceConfirmed() throws Exception {
        Add3dProjectActivity activity = startList();
        LinearLayout list = activity.findViewById(R.id.projectList);

        list.getChildAt(0).findViewById(R.id.project3DDelete).performClick();
        // The negative button cancels, so all three rows remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.project3DDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button deletes Example 1, leaving Example 2 as the first row and two
        // project dirs.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("Example 2", name(list.getChildAt(0)));
        assertEquals(2, new Projects(activity.getFilesDir()).getProjectDirs().size());
    }

    @Test
    public void aboutShowsTheTextAndUpGoesBack() throws Exception {
        Add3dProjectActivity activity = startList();
        // A MenuBuilder lets the options menu be inflated and its items fired without an action
        // bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);

        assertEquals("About", menu.findItem(R.id.about).getTitle());
        menu.performIdentifierAction(R.id.about, 0);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        // The About text is compared with its leading and trailing whitespace trimmed.
        assertTrue(ShadowView.innerText(about.findViewById(android.R.id.content)).contains(shown(R.raw.about).trim()));
        assertFalse(about.isFinishing());
        // The home item is expected to finish the About activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void crashesStillReachThePlatformButAnUnreachableServerIsNoCrash() throws Exception {
        List<Throwable> platform = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler platformHandler = (t, e) -> platform.add(e);
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is made the default before the app starts, so the test can see which
        // crashes reach it.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        try {
            // With the server stopped, the app's "New client" report cannot be delivered.
            server.stop(0);
            ActivityController<Add3dProjectActivity> list = Robolectric.buildActivity(Add3dProjectActivity.class).setup();
            waitUntil(() -> ((LinearLayout) list.get().findViewById(R.id.projectList)).getChildCount() == 3);
            // the "New client" log that could not reach the server has ended
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() == Projects.class) {
                    thread.join();
                }
            }
            list.get().findViewById(R.id.floatingActionButton).performClick();
            ActivityController<ProjectActivity> project =
                    Robolectric.buildActivity(ProjectActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            crashing.join();

            // Exactly one throwable must arrive: the test's own crash got through, and the failed
            // report did not arrive as a crash.
            assertEquals(1, platform.size());
            assertEquals("crash", platform.get(0).getMessage());
            project.pause().stop().destroy();
            list.pause().stop().destroy();
            // After both activities are destroyed, the default handler must be the very object
            // installed at the start.
            assertSame(platformHandler, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // The handler is restored even on failure, so later tests run with the JVM's default
            // handler again.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}

/*
 * Drives the calculate flow of ProjectActivity against the per-test calculation server, checking
 * both the persisted CalculationStatus and the status text shown on screen. open() must run first
 * in each test: it creates the project, imports the given photos and fills the project3D,
 * controller and activity fields that the helpers read. Progress is observed only by polling with
 * waitUntil, which also advances the main looper clock. Some tests change where requests go,
 * either by stopping the server or by repointing the calc.server.url property at a socket that
 * never answers.
 */
package com.brirario.testapplication1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.brirario.testapplication1.activities.ProjectActivity;
import com.brirario.testapplication1.activities.View3DActivity;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Project3D.CalculationStatus;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.model.ServerIO;
import com.brirario.testapplication1.utils.ZipUtil;
import com.brirario.testapplication1.views.M3DView;
import com.brirario.testapplication1.writers.SerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest extends AppTestBase {

    private Project3D project3D;
    private ActivityController<ProjectActivity> controller;
    private ProjectActivity activity;

    /**
     * Photos are written into the project before the activity starts, so the screen opens with
     * them already in place.
     */
    private void open(File... photos) throws Exception {
        project3D = new Projects(context.getFilesDir()).createProject3D();
        for (File photo : photos) {
            project3D.createFilePhoto(new FileInputStream(photo), photo.getName());
        }
        Intent intent = new Intent(context, ProjectActivity.class)
                .putExtra("project3DPath", project3D.getDir().getAbsolutePath());
        controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        activity = controller.get();
        // The calculate button becoming visible is taken as the sign that the screen has finished
        // loading.
        waitUntil(() -> visible(R.id.qualityCalculateButton));
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String statusText() {
        return ((TextView) activity.findViewById(R.id.qualityStatusText)).getText().toString();
    }

    /** Null while the app is rewriting the status file. */
    private CalculationStatus status() {
        try {
            // Returning null makes any waitUntil comparison false, so that pass is simply retried.
            return project3D.getCalculationStatus().status;
        } catch (IllegalArgumentException rewriting) {
            return null;
        }
    }

    @Test
    public void calculateBringsTheModelFromTheServer() throws Exception {
        // Two different sizes and colours keep the photos distinct, because the same photo twice
        // is expected to fail as bad photos.
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA), jpeg("b.jpg", 1200, 1600, 0xFFAA5522));
        activity.findViewById(R.id.qualityCalculateButton).performClick();
        // a second tap before the screen changes is ignored
        activity.findViewById(R.id.qualityCalculateButton).performClick();

        // The stages are expected in order, CALCULATING1 and then CALCULATING2, before the view
        // and share buttons appear.
        waitUntil(() -> status() == CalculationStatus.CALCULATING1);
        waitUntil(() -> statusText().equals(shown(R.raw.calculating)));
        waitUntil(() -> status() == CalculationStatus.CALCULATING2);
        waitUntil(() -> visible(R.id.qualityViewModelButton) && visible(R.id.qualityShareButton));

        assertEquals(CalculationStatus.CALCULATED, status());
        assertEquals(shown(R.raw.calculated), statusText());
        // Once the model has been fetched, the server is expected to no longer know this project's
        // id.
        assertEquals("unknown", new ServerIO().checkStatus(project3D.getId()));
        // two upright rectangles of two by two cells at medium detail
        SerData model = new SerData(new ZipUtil(project3D.getModelZipFile()).openEntry("model_med.ser"));
        // Each rectangle has a 3 by 3 grid of vertices, 9 points of 3 coordinates, so 2 * 9 * 3 =
        // 54 values. Its 4 cells each hold two triangles of 3 indices, so 2 * 4 * 6 = 48 indices.
        assertEquals(2 * 9 * 3, model.coords.length);
        assertEquals(2 * 4 * 6, model.indexarray.length);

        // The view button starts View3DActivity, and the first child of its content view must be
        // the M3DView.
        activity.findViewById(R.id.qualityViewModelButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        View3DActivity view3D = Robolectric.buildActivity(View3DActivity.class, view).setup().get();
        assertTrue(((android.view.ViewGroup) view3D.findViewById(android.R.id.content)).getChildAt(0) instanceof M3DView);
    }

    @Test
    public void fewerThanTwoPhotosAreRefusedBeforeTheServer() throws Exception {
        // With a single photo, the dialog refuses the calculation at once and the status stays
        // INITIAL.
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA));
        activity.findViewById(R.id.qualityCalculateButton).performClick();

        assertEquals("At least two photos needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(CalculationStatus.INITIAL, status());
    }

    @Test
    public void theSamePhotoTwiceEndsInTheBadPhotosText() throws Exception {
        File photo = jpeg("a.jpg", 1600, 1200, 0xFF2255AA);
        open(photo, photo);
        activity.findViewById(R.id.qualityCalculateButton).performClick();

        waitUntil(() -> status() == CalculationStatus.FAILED_BAD_PHOTOS);
        waitUntil(() -> statusText().equals(shown(R.raw.failed_bad_photos)));
        // Neither a retry nor a new calculation is offered after bad photos.
        assertTrue(!visible(R.id.retryButton) && !visible(R.id.qualityCalculateButton));
    }

    @Test
    public void networkErrorOffersRetryThreeTimes() throws Exception {
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA), jpeg("b.jpg", 1600, 1200, 0xFFAA5522));
        // With the server stopped, every upload fails at the network level.
        server.stop(0);

        // Rounds 0, 1 and 2 each fail, offer Retry and go back to INITIAL. The fourth click, after
        // the loop, is expected to end in FAILED with no Retry.
        for (int retries = 0; retries < 3; retries++) {
            activity.findViewById(R.id.qualityCalculateButton).performClick();
            waitUntil(() -> visible(R.id.retryButton));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Network error", shadowOf(dialog).getTitle().toString());
            // The dialog is closed before the retry button underneath it is pressed.
            dialog.dismiss();
            assertEquals(shown(R.raw.failed_network_error), statusText());

            activity.findViewById(R.id.retryButton).performClick();
            waitUntil(() -> visible(R.id.qualityCalculateButton));
            assertEquals(CalculationStatus.INITIAL, status());
        }
        activity.findViewById(R.id.qualityCalculateButton).performClick();
        waitUntil(() -> status() == CalculationStatus.FAILED);
        waitUntil(() -> statusText().equals(shown(R.raw.failed_network_error)));
        assertTrue(!visible(R.id.retryButton));
    }

    @Test
    public void aServerThatLostTheCalculationEndsInTheUnknownText() throws Exception {
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA), jpeg("b.jpg", 1600, 1200, 0xFFAA5522));
        activity.findViewById(R.id.qualityCalculateButton).performClick();
        waitUntil(() -> status() == CalculationStatus.CALCULATING1);

        // The calculation is removed on the server mid-stage, so the app's next status poll finds
        // nothing there.
        new ServerIO().delete(project3D.getId());

        waitUntil(() -> status() == CalculationStatus.FAILED);
        waitUntil(() -> statusText().equals(shown(R.raw.failed_unknown)) && visible(R.id.retryButton));
    }

    @Test
    public void aPassWaitsForTheOneThatIsStillUploading() throws Exception {
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA), jpeg("b.jpg", 1600, 1200, 0xFFAA5522));
        // The socket is bound to loopback with a backlog of 10, accepts connections and never
        // replies. Pointing the URL property at it makes the app's upload hang.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            System.setProperty("calc.server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            // The 10 s limit makes a missing first upload fail the test instead of blocking it.
            silent.setSoTimeout(10000);
            activity.findViewById(R.id.qualityCalculateButton).performClick();
            Socket firstUpload = silent.accept();

            // The pause and resume start another pass while the first upload is still held open.
            controller.pause().resume();

            silent.setSoTimeout(2000);
            // No second connection within 2 s shows that the new pass waits for the first instead
            // of uploading again.
            assertThrows(SocketTimeoutException.class, silent::accept);
            // Closing the held connection makes the first upload fail, and the status is then
            // expected to end in FAILED.
            firstUpload.close();
        }
        waitUntil(() -> status() == CalculationStatus.FAILED);
    }

    @Test
    public void leavingTheScreenStopsThePolling() throws Exception {
        open(jpeg("a.jpg", 1600, 1200, 0xFF2255AA), jpeg("b.jpg", 1600, 1200, 0xFFAA5522));
        activity.findViewById(R.id.qualityCalculateButton).performClick();
        waitUntil(() -> status() == CalculationStatus.CALCULATING1);

        // The screen is fully torn down while the calculation is in its first stage.
        controller.pause().stop().destroy();
        long left = SystemClock.uptimeMillis();
        // Under Robolectric, SystemClock follows the idled main looper, and each waitUntil pass
        // idles one second of it. About 31 passes therefore cover more than 30 s of polling time,
        // at a small real cost.
        waitUntil(() -> SystemClock.uptimeMillis() - left > 30000);

        // no poll has reached the server: the stage's first answer is still to come
        assertEquals("working1", new ServerIO().checkStatus(project3D.getId()));
    }
}

/*
 * Tests how photos get into a project and out of it: picking from the gallery, taking a picture
 * with the camera and deleting from the grid. open() creates an empty project and its
 * ProjectActivity, and fills the project3D and controller fields. reloaded() reads the project
 * again from its dir, so the checks see what was stored on disk rather than what the screen holds.
 * The tests expect stored photos 1600 px wide with 200 px thumbnails, and at most six photos for
 * each project.
 */
package com.brirario.testapplication1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.brirario.testapplication1.activities.ProjectActivity;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends AppTestBase {

    private Project3D project3D;
    private ActivityController<ProjectActivity> controller;

    private ProjectActivity open() {
        project3D = new Projects(context.getFilesDir()).createProject3D();
        Intent intent = new Intent(context, ProjectActivity.class)
                .putExtra("project3DPath", project3D.getDir().getAbsolutePath());
        controller = Robolectric.buildActivity(ProjectActivity.class, intent).setup();
        return controller.get();
    }

    /** Presses the camera button and writes a picture to the uri that the camera is handed. */
    private ShadowActivity.IntentForResult takePicture(ProjectActivity activity) throws Exception {
        activity.findViewById(R.id.photoProjectCameraButton).performClick();
        // The camera intent is started for a result, and the test answers it later with
        // receiveResult or callOnActivityResult.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brirario.testapplication1.fileprovider", output.getAuthority());
        // Writing through the content resolver plays the camera's part, sending the bytes to
        // wherever the FileProvider uri maps.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(jpeg("shot.jpg", 2000, 1500, 0xFF888800).toPath()));
        }
        return camera;
    }

    private Project3D reloaded() {
        return new Projects(context.getFilesDir()).getProject(project3D.getDir());
    }

    private static Intent picked(File... files) {
        // The first uri creates the ClipData and the rest are added to it, so at least one file is
        // required.
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    @Test
    public void galleryAddsSizedPhotosUpToSix() throws Exception {
        ProjectActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.photoProjectGalleryButton).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is delivered against the chooser intent that was started. The 3200 px and
        // 1000 px wide inputs are both expected to be stored 1600 px wide.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                picked(jpeg("a.jpg", 3200, 2400, 0xFF3366CC), jpeg("b.jpg", 1000, 1000, 0xFFCC6633)));

        Project3D project = reloaded();
        assertEquals(2, project.getPhotos().size());
        for (Project3D.Photo photo : project.getPhotos()) {
            assertEquals(1600, width(photo.getLargePhotoFile()));
            assertEquals(200, width(photo.getThumbFile()));
        }
        assertEquals(2, ((GridView) activity.findViewById(R.id.photoProjectPhotos)).getAdapter().getCount());

        // five picked with four places left: four are taken
        activity.findViewById(R.id.photoProjectGalleryButton).performClick();
        chooser = shadow.getNextStartedActivityForResult();
        File c = jpeg("c.jpg", 800, 600, 0xFF00AA00);
        // The same file is picked five times, and with four places left only four copies are
        // stored.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, picked(c, c, c, c, c));
        assertEquals(6, reloaded().getPhotos().size());

        activity.findViewById(R.id.photoProjectGalleryButton).performClick();
        // At six photos, pressing the gallery button starts no pick and a dialog is shown instead.
        assertNull(shadow.getNextStartedActivityForResult());
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Max number of photos", shadowOf(refused).getTitle().toString());
        assertEquals(6, reloaded().getPhotos().size());
    }

    @Test
    public void cameraWritesThroughTheFileProvider() throws Exception {
        ProjectActivity activity = open();

        // the camera writes its picture to the handed-out uri, which lands in the cache dir
        ShadowActivity.IntentForResult camera = takePicture(activity);
        // The uri handed to the camera maps to a JPEG_ file in the cache dir, and the written
        // bytes must land there.
        File[] cached = context.getCacheDir().listFiles((dir, name) -> name.startsWith("JPEG_"));
        assertEquals(1, cached.length);
        assertTrue(cached[0].length() > 0);
        // The camera result carries no data, so the picture is taken from the file written before.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Project3D project = reloaded();
        assertEquals(1, project.getPhotos().size());
        assertEquals(1600, width(project.getPhotos().get(0).getLargePhotoFile()));

        // the screen may be made anew while the camera is in front
        takePicture(activity);
        // The recreated instance receives the result with request code 124 and is expected to add
        // the second picture, though the camera was started by the old instance.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(124, Activity.RESULT_OK, null);
        assertEquals(2, reloaded().getPhotos().size());
    }

    @Test
    public void tappingAPhotoRemovesItOnceConfirmed() throws Exception {
        ProjectActivity activity = open();
        // The photos are added after the screen opened, so a new activity built from the same
        // intent shows them.
        project3D.createFilePhoto(Files.newInputStream(jpeg("a.jpg", 1600, 1200, 0xFF112233).toPath()), "a.jpg");
        project3D.createFilePhoto(Files.newInputStream(jpeg("b.jpg", 1600, 1200, 0xFF332211).toPath()), "b.jpg");
        activity = Robolectric.buildActivity(ProjectActivity.class, activity.getIntent()).setup().get();
        GridView grid = activity.findViewById(R.id.photoProjectPhotos);
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the confirm button, so the grid has been updated before it is
        // counted.
        shadowOf(getMainLooper()).idle();

        assertEquals(1, grid.getAdapter().getCount());
        // The remaining photo keeps its number 2 instead of being renumbered, and the first
        // photo's file is gone from the dir.
        assertEquals(2, reloaded().getPhotos().get(0).getPhotoNumber());
        assertTrue(!new File(project3D.getDir(), "photo1.jpg").exists());
    }
}

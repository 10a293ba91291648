/*
 * Checks rules of the project model under Robolectric: a zip import must reject an entry whose
 * path climbs out of the project, photo numbers must not be reused after deletions, the
 * calculation status must follow the files and a stale in-progress status must turn into a
 * failure, model data must refuse arrays of the wrong type, and an unreadable name counter must
 * restart naming at zero. Each test builds its own project under the files directory of the
 * inherited context.
 */
package com.brirario.testapplication1;

import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Project3D.CalculationStatus;
import com.brirario.testapplication1.model.Projects;
import com.brirario.testapplication1.writers.SerData;
import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    /**
     * Each call builds a new Projects over the files directory and creates a project named
     * "Rules", so each test calls it once and keeps the result.
     */
    private Project3D project() {
        return new Projects(context.getFilesDir()).createProject3D("Rules");
    }

    @Test
    public void importRefusesEntriesOutsideTheProject() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The ".." segment makes this path resolve one level above wherever the entry is
            // extracted.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        Project3D project3D = project();

        assertThrows(IOException.class, () -> project3D.importFrom(new ByteArrayInputStream(bytes.toByteArray())));
        // The files directory is checked as well, because assertThrows alone would still pass if
        // the file were written before the exception.
        assertFalse(new File(context.getFilesDir(), "escaped.txt").exists());
    }

    @Test
    public void photoNumbersAreNotTakenAgainAfterARemoval() throws Exception {
        Project3D project3D = project();
        File photo = jpeg("a.jpg", 800, 600, 0xFF336699);
        for (int i = 0; i < 3; i++) {
            project3D.createFilePhoto(new FileInputStream(photo), "a.jpg");
        }
        // The last of the three photos is removed first and then the first one, so only the middle
        // photo remains.
        project3D.getPhotos().get(2).delete();
        project3D.getPhotos().get(0).delete();

        project3D.createFilePhoto(new FileInputStream(photo), "a.jpg");

        assertEquals(2, project3D.getPhotos().get(0).getPhotoNumber());
        assertEquals(3, project3D.getPhotos().get(1).getPhotoNumber());
    }

    @Test
    public void statusFollowsTheFilesAndLapsesAfterFiveMinutes() throws Exception {
        Project3D project3D = project();
        assertEquals(CalculationStatus.INITIAL, project3D.getCalculationStatus().status);
        // An empty model zip is enough, because the test expects the status to depend on the file
        // existing and not on its contents.
        Files.write(new byte[0], project3D.getModelZipFile());
        assertEquals(CalculationStatus.CALCULATED, project3D.getCalculationStatus().status);

        project3D.setCalculationStatus(CalculationStatus.CALCULATING2);
        assertEquals(CalculationStatus.CALCULATING2, project3D.getCalculationStatus().status);
        File cstatus = new File(project3D.getDir(), "cstatus");
        // This sets the time six minutes back, one minute past the five-minute limit, so the
        // in-progress CALCULATING2 is expected to read as FAILED.
        cstatus.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        assertEquals(CalculationStatus.FAILED, project3D.getCalculationStatus().status);

        // Setting the status again rewrites cstatus, so its time is pushed back a second time; a
        // failure status is expected to stay as it is.
        project3D.setCalculationStatus(CalculationStatus.FAILED_BAD_PHOTOS);
        cstatus.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        assertEquals(CalculationStatus.FAILED_BAD_PHOTOS, project3D.getCalculationStatus().status);
    }

    @Test
    public void modelDataRefusesOtherClasses() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // This follows the layout of the model files the stub server writes, a short and then
            // an array, but here the array holds strings instead of floats.
            out.writeShort(1);
            out.writeObject(new String[] {"not", "floats"});
        }

        assertThrows(RuntimeException.class, () -> new SerData(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void anUnreadableCounterStartsTheNamesAgain() throws Exception {
        // "x" cannot be read as a number.
        Files.asCharSink(new File(context.getFilesDir(), "lastNumber"), StandardCharsets.UTF_8).write("x");

        // Each name comes from a new Projects, so the count must be carried through the counter
        // file: the first name restarts at 0 and the next one is 1.
        assertEquals("Model 0", new Projects(context.getFilesDir()).createProject3D().getName());
        assertEquals("Model 1", new Projects(context.getFilesDir()).createProject3D().getName());
    }
}

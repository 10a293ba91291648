/*
 * Tests the 3D viewer and the download screen on the Example 1 project, which is imported anew
 * before each test. Expected counts come from the SerData entries in the project's model zip, read
 * through model(). Shared files are read back the way a receiving app would: shared() waits for
 * the share chooser, unwraps the SEND intent and opens its FileProvider uri. touch() builds
 * multi-pointer MotionEvents for the drag and pinch gestures. The last test calls
 * ZipModelGenerator directly, with no screen involved.
 */
package com.brirario.testapplication1;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brirario.testapplication1.activities.DownloadActivity;
import com.brirario.testapplication1.activities.View3DActivity;
import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.utils.ZipModelGenerator;
import com.brirario.testapplication1.utils.ZipUtil;
import com.brirario.testapplication1.views.M3DView;
import com.brirario.testapplication1.writers.SerData;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelTest extends AppTestBase {

    private Project3D project3D;

    @Before
    public void importExample() throws Exception {
        project3D = example("Example 1", R.raw.example1);
    }

    private Intent intent(Class<?> activity) {
        return new Intent(context, activity).putExtra("project3DPath", project3D.getDir().getAbsolutePath());
    }

    private SerData model(String name) throws Exception {
        // Reads one named .ser entry, such as model_med.ser, from the project's model zip.
        return new SerData(new ZipUtil(project3D.getModelZipFile()).openEntry(name));
    }

    private static Map<String, byte[]> unzip(InputStream in) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        // ZipInputStream signals the end of each entry as end of stream, so toByteArray reads just
        // that entry. A duplicate entry name replaces the earlier bytes in the map.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            entries.put(entry.getName(), ByteStreams.toByteArray(zip));
        }
        return entries;
    }

    /** The zip that the share chooser hands on, read back through the FileProvider. */
    private Map<String, byte[]> shared(DownloadActivity activity) throws Exception {
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda store the intent it found. Polling is needed
        // because the share intent is started only after the zip has been written.
        waitUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The chooser carries the SEND intent in EXTRA_INTENT, and that intent carries the file
        // uri in EXTRA_STREAM.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brirario.testapplication1.fileprovider", uri.getAuthority());
        return unzip(activity.getContentResolver().openInputStream(uri));
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, one pair for each pointer; an odd trailing value is dropped by the
        // integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array index, so pointer 0 is the first finger and pointer 1
            // the second.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0. Meta and button state are 0, both precisions are 1, and the
        // device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void view3DShowsTheModelAndTurnsAndScalesIt() throws Exception {
        View3DActivity activity = Robolectric.buildActivity(View3DActivity.class, intent(View3DActivity.class)).setup().get();
        M3DView view = (M3DView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Example 1", activity.getTitle());

        // angleY and scaleFactor are private fields of M3DView, read through reflection to check
        // how the gestures changed the view.
        java.lang.reflect.Field angleY = M3DView.class.getDeclaredField("angleY");
        java.lang.reflect.Field scale = M3DView.class.getDeclaredField("scaleFactor");
        angleY.setAccessible(true);
        scale.setAccessible(true);
        float before = angleY.getFloat(view);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A 90 px horizontal drag, from x 10 to x 100, is expected to turn the model by exactly 90
        // degrees about Y.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 10));
        assertEquals(before + 90, angleY.getFloat(view), 0.001f);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 10));

        float scaleBefore = scale.getFloat(view);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1 is shifted into the action bits, so this is the second finger going
        // down at x 400, 300 px from the first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 400, 100));
        // The finger distance grows from 300 to 400 and then to 600 px, so the scale is expected
        // to rise.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 100));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 700, 100));
        assertTrue(scale.getFloat(view) > scaleBefore);
    }

    @Test
    public void downloadSharesEachFormatAtEachDetail() throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent(DownloadActivity.class)).setup().get();

        activity.findViewById(R.id.format3ds).performClick();
        activity.findViewById(R.id.lowdetail).performClick();
        activity.findViewById(R.id.download).performClick();
        Map<String, byte[]> zip = shared(activity);
        // The file is read little-endian as a 3DS file: a 2-byte main chunk id 0x4D4D, then a
        // 4-byte length that must equal the whole file size.
        ByteBuffer a3ds = ByteBuffer.wrap(zip.get("model.3ds")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x4D4D, a3ds.getShort());
        assertEquals(a3ds.capacity(), a3ds.getInt());
        assertNotNull(zip.get("texture.jpg"));

        activity.findViewById(R.id.formatobj).performClick();
        activity.findViewById(R.id.mediumdetail).performClick();
        activity.findViewById(R.id.download).performClick();
        String obj = new String(shared(activity).get("model.obj"), StandardCharsets.UTF_8);
        List<String> vertices = new ArrayList<>();
        for (String line : obj.split("\n")) {
            if (line.startsWith("v ")) {
                // Each vertex line must hold exactly "v" and three numbers, and there must be one
                // vertex line for every three coordinates in the medium model.
                assertEquals(4, line.trim().split(" ").length);
                vertices.add(line);
            }
        }
        assertEquals(model("model_med.ser").coords.length / 3, vertices.size());

        activity.findViewById(R.id.formatx3d).performClick();
        activity.findViewById(R.id.highdetail).performClick();
        activity.findViewById(R.id.download).performClick();
        zip = shared(activity);
        org.w3c.dom.Document x3d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(zip.get("model.x3d")));
        String coordIndex = ((org.w3c.dom.Element) x3d.getElementsByTagName("IndexedFaceSet").item(0)).getAttribute("coordIndex");
        // The number of pieces from splitting coordIndex on "-1", less one, is expected to equal
        // the number of triangles in the high model, which is indexarray length / 3.
        assertEquals(model("model_high.ser").indexarray.length / 3, coordIndex.split("-1").length - 1);
        // The shared texture must have the same byte length as the one in the model zip.
        assertEquals(ByteStreams.toByteArray(new ZipUtil(project3D.getModelZipFile()).openEntry("texture.jpg")).length,
                zip.get("texture.jpg").length);

        // No detail is picked here, so the high detail chosen before still applies.
        activity.findViewById(R.id.formathtml).performClick();
        activity.findViewById(R.id.download).performClick();
        zip = shared(activity);
        String html = new String(zip.get("model.html"), StandardCharsets.UTF_8);
        assertTrue(html.startsWith("<html>") && html.endsWith("</body></html>"));
        // The HTML embeds the texture as a base64 data URI, so no separate texture.jpg is shared.
        assertTrue(html.contains("x3dom") && html.contains("src='data:image/jpeg;base64,"));
        assertNull(zip.get("texture.jpg"));
    }

    @Test
    public void tenthTapOnTheDetailLabelSharesTheWholeProject() throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent(DownloadActivity.class)).setup().get();
        // Nine taps on the detail label must start nothing.
        for (int i = 0; i < 9; i++) {
            activity.findViewById(R.id.detaillevel).performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.detaillevel).performClick();
        Map<String, byte[]> zip = shared(activity);
        // The project dir's file count is expected to equal the number of zip entries, one for
        // each file, including the model zip and the third photo and thumbnail.
        assertEquals(project3D.getDir().list().length, zip.size());
        assertTrue(zip.containsKey("model.zip") && zip.containsKey("photo3.jpg") && zip.containsKey("thumb3.jpg"));
    }

    @Test
    public void createModelsWritesEveryFormat() throws Exception {
        // The input zip holds a single model.ser, copied from the low detail entry, and the
        // texture, which is the layout createModels reads.
        File in = new File(context.getCacheDir(), "in.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
            zip.putNextEntry(new ZipEntry("model.ser"));
            zip.write(ByteStreams.toByteArray(new ZipUtil(project3D.getModelZipFile()).openEntry("model_low.ser")));
            zip.putNextEntry(new ZipEntry("texture.jpg"));
            zip.write(ByteStreams.toByteArray(new ZipUtil(project3D.getModelZipFile()).openEntry("texture.jpg")));
        }
        File out = new File(context.getCacheDir(), "out.zip");

        ZipModelGenerator.createModels(in, out, context.getResources());

        Map<String, byte[]> zip = unzip(new java.io.FileInputStream(out));
        // The output must hold exactly the four model formats plus the texture, with no .ser
        // entry.
        assertEquals(java.util.Set.of("model.obj", "model.html", "model.x3d", "model.3ds", "texture.jpg"), zip.keySet());
        // Splitting on "\nv " gives one piece before the first vertex line and one for each vertex
        // line, so pieces less one is the vertex count.
        assertEquals(model("model_low.ser").coords.length / 3,
                new String(zip.get("model.obj"), StandardCharsets.UTF_8).split("\nv ").length - 1);
    }
}

package com.brirario.testapplication1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.FileProvider;
import android.text.Html;

import com.brirario.testapplication1.model.Project3D;
import com.brirario.testapplication1.model.Projects;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CalcServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each test talks to its own calculation server stand-in on a free loopback port. */
public abstract class AppTestBase {

    protected HttpServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its roots in a static map, which would outlive this test's cache dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        server = CalcServer.start(0);
        System.setProperty("calc.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs the main looper, a second of its clock at a time, while background work goes on for
     * up to 30 s (TimeUnit sleeps for real where Robolectric would skip a Thread.sleep).
     */
    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        fail("still waiting after 30 s");
    }

    protected File jpeg(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    protected static int width(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return options.outWidth;
    }

    protected Project3D example(String name, int resource) throws IOException {
        Project3D project3D = new Projects(context.getFilesDir()).createProject3D(name);
        project3D.importFrom(context.getResources().openRawResource(resource));
        return new Projects(context.getFilesDir()).getProject(project3D.getDir());
    }

    /** A raw HTML text as a TextView shows it. */
    protected String shown(int resource) {
        try (InputStream in = context.getResources().openRawResource(resource)) {
            return Html.fromHtml(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Reads a serialized model and its JPEG texture from one zip and writes a new zip that holds the
 * model in several 3D formats plus the same texture. createModels reads both inputs through
 * ZipUtil and closes the input before writing anything. It then streams each writer's output into
 * its own entry of a single ZipOutputStream. The HTML writer gets the texture inlined as a base64
 * data URI from getInlineImage.
 */
package com.brirario.testapplication1.utils;

import android.content.res.Resources;
import android.util.Base64;

import com.brirario.testapplication1.writers.A3DSModelWriter3D;
import com.brirario.testapplication1.writers.HTMLModelWriter3D;
import com.brirario.testapplication1.writers.ModelWriter3D;
import com.brirario.testapplication1.writers.OBJModelWriter3D;
import com.brirario.testapplication1.writers.SerData;
import com.brirario.testapplication1.writers.X3DModelWriter3D;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipModelGenerator {

    public static void createModels(File inZipFile, File outZipFile, Resources resources) throws IOException {
        ZipUtil zipUtil = new ZipUtil(inZipFile);

        BufferedOutputStream bufferedOutputStream =
                new BufferedOutputStream(new FileOutputStream(outZipFile));
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        SerData serData = new SerData(zipUtil.openEntry("model.ser"));
        byte[] imgRawData = ByteStreams.toByteArray(zipUtil.openEntry("texture.jpg"));
        // Closing the ZipFile also closes the streams opened from it, so both entries have to be
        // consumed by the two calls above.
        zipUtil.close();

        // ImmutableMap keeps insertion order, so the entries are written as obj, html, x3d, then
        // 3ds.
        final ImmutableMap<String, ModelWriter3D> writers = ImmutableMap.<String, ModelWriter3D>builder()
                .put("model.obj", new OBJModelWriter3D())
                .put("model.html", new HTMLModelWriter3D(getInlineImage(imgRawData), resources))
                .put("model.x3d", new X3DModelWriter3D())
                .put("model.3ds", new A3DSModelWriter3D())
                .build();
        for (Map.Entry<String, ModelWriter3D> entry: writers.entrySet()) {
            String filename = entry.getKey();
            ModelWriter3D modelWriter = entry.getValue();
            // ZipOutputStream holds one open entry at a time, so each putNextEntry is paired with
            // closeEntry before the next writer runs.
            zipOutputStream.putNextEntry(new ZipEntry(filename));
            // Every writer shares the one archive stream, so it has to leave it open; closing it
            // would end the zip before the remaining entries.
            modelWriter.write(serData, zipOutputStream);
            zipOutputStream.closeEntry();
        }

        // The original JPEG bytes go in unchanged as the last entry.
        zipOutputStream.putNextEntry(new ZipEntry("texture.jpg"));
        zipOutputStream.write(imgRawData);
        zipOutputStream.closeEntry();
        // finish writes the zip central directory, and close then also closes the buffered and
        // file streams beneath it.
        zipOutputStream.finish();
        zipOutputStream.close();
    }

    private static String getInlineImage(byte[] imgData) {
        // The prefix turns the JPEG into a data URI that the HTML writer can embed.
        return "data:image/jpeg;base64," + Base64.encodeToString(imgData, Base64.DEFAULT);
    }
}

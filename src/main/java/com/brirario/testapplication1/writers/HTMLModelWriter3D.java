/*
 * Writes an HTML page that inlines the x3dom script and stylesheet from raw resources and draws
 * the model as one X3D shape. write calls writeStart, writeBlock and writeEnd in that order on a
 * single PrintWriter. The body, X3D, Scene and Transform elements opened in writeStart are closed
 * in writeEnd. The shape's texture is a canvas whose src is the constructor's textureUrl, and its
 * faces, points and texture points come from SerData.
 */
package com.brirario.testapplication1.writers;

import android.content.res.Resources;

import com.brirario.testapplication1.R;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class HTMLModelWriter3D implements ModelWriter3D {

    private String textureUrl;
    private Resources resources;
    /**
     * Prints at most three fraction digits, with no grouping and a dot separator whatever the
     * device locale: 1.23456 prints "1.235" and 2.0 prints "2".
     */
    private NumberFormat numberFormat = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));

    public HTMLModelWriter3D(String textureUrl, Resources resources) {
        this.textureUrl = textureUrl;
        this.resources = resources;
    }

    /**
     * Reads the whole raw resource as UTF-8 and closes it. A read failure becomes an unchecked
     * exception.
     */
    private String getResource(int resource) {
        InputStream in = resources.openRawResource(resource);
        try {
            return new String( ByteStreams.toByteArray(in), Charsets.UTF_8 );
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    private void writeBlock(PrintWriter out, SerData serData) {
        out.append("<Shape>");
        out.append("<Appearance>");
        out.append("<texture hidechildren='true' repeatS='false' repeatT='false'>");
        out.append("<canvas width='512px' height='512px' src='" + textureUrl + "'></canvas>");
        out.append("</texture>");
        out.append("<Material diffuseColor=\"0.7 0.7 0.7\" specularColor=\"0.04 0.04 0.04\"></Material>");
        out.append("</Appearance>");
        out.append("<IndexedFaceSet solid='false' coordIndex='");
        // Each triangle's three indices are followed by -1, which ends a face. Indices 0,1,2,2,1,3
        // print "0, 1, 2, -1, 2, 1, 3, -1, ".
        for (int i = 0; i < serData.indexarray.length; i += 3) {
            out.print(serData.indexarray[i]);
            out.print(", ");
            out.print(serData.indexarray[i+1]);
            out.print(", ");
            out.print(serData.indexarray[i+2]);
            out.print(", -1, ");
        }
        out.append("'>");
        out.append("<Coordinate point='");
        // The header's i++ plus two ++i advance three per pass, reading x y z triples. A length
        // not divisible by three reads past the array end.
        for (int i=0; i<serData.coords.length; i++) {
            out.print( numberFormat.format(serData.coords[i]) );
            out.print(" ");
            out.print(numberFormat.format(serData.coords[++i]));
            out.print(" ");
            out.print(numberFormat.format(serData.coords[++i]));
            out.print(", ");
        }
        out.append("'></Coordinate>");
        out.append("<TextureCoordinate point='");
        // Reads u, v pairs and prints v as 1 - v, so (0.2, 0.25) prints "0.2 0.75".
        for (int i=0; i<serData.texcoords.length; i++) {
            out.print(numberFormat.format(serData.texcoords[i]));
            out.print(" ");
            out.print(numberFormat.format(1-serData.texcoords[++i]));
            out.print(", ");
        }
        out.append("'></TextureCoordinate>");
        out.append("</IndexedFaceSet>");
        out.append("</Shape>");
    }

    private void writeStart(PrintWriter out) {
        out.append("<html><head>");
        out.append("<meta http-equiv=\"Content-Type\"  content=\"text/html charset=UTF-8\" />");
        // Both raw resources are read again on every write, and their text is placed between the
        // tags.
        out.append("<script>").append(getResource(R.raw.x3domjs)).append("</script>");
        out.append("<style>").append(getResource(R.raw.x3domcss)).append("</style>");
        out.append("<link rel=\"stylesheet\" href=\"http://www.x3dom.org/release/x3dom.css\">");
        out.append("</head><body>");
        out.append("<X3D style=\"width:100%;height:1024px;height:100vh;\" >");
        out.append("<Scene>");
        out.append("<Viewpoint position=\"-248.17936 4.52383 -124.70878\" orientation=\"-0.28424 0.94057 0.18584 4.18791\" \n\t description=\"defaultX3DViewpointNode\"></Viewpoint>");
        out.append("<Transform scale='1 1 1' DEF=\"scaletransform\">");
    }

    private void writeEnd(PrintWriter out) {
        out.append("</Transform>");
        out.append("</Scene>");
        out.append("</X3D>");
        // Description text from a raw resource follows the X3D element inside the body.
        out.append(getResource(R.raw.html_model_writer_desc));
        out.append("</body></html>");
    }

    @Override
    public void write(SerData serData, OutputStream out) {
        // The writer uses the platform default charset. The stream is flushed but left open for
        // the caller.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
        writeStart(pw);
        writeBlock(pw, serData);
        writeEnd(pw);
        pw.flush();
    }


}

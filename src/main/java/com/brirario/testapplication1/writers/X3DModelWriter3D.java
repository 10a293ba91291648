/*
 * Writes the model as a standalone X3D XML document holding one textured IndexedFaceSet. write
 * runs writeStart, writeBlock and writeEnd on a single PrintWriter. writeStart opens X3D, Scene
 * and Transform after six fixed viewpoints, and writeEnd closes them. The texture is referenced by
 * serData.textureFilename. Faces, points and texture points use the same loops as the HTML writer,
 * with v printed as 1 - v.
 */
package com.brirario.testapplication1.writers;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class X3DModelWriter3D implements ModelWriter3D {

    /**
     * Keeps at most three decimals with a dot separator, so the output does not depend on the
     * device locale; 0.5 prints "0.5".
     */
    private NumberFormat numberFormat = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));

    private void writeBlock(PrintWriter out, SerData serData) {
        out.append("<Shape>");
        out.append("<Appearance>");
        // The file name sits in double quotes inside the single-quoted url attribute, giving
        // "texture.jpg" as a quoted string value.
        out.append("<ImageTexture url=' \"").append(serData.textureFilename).append("\" '/>");
        out.append("</Appearance>");
        out.append("<IndexedFaceSet solid='false' coordIndex='");
        // -1 ends each triangle: faces 0,1,2 and 2,1,3 print "0, 1, 2, -1, 2, 1, 3, -1, ".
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
        // i++ plus two ++i advance three per pass, so coords must hold whole x y z triples.
        for (int i=0; i<serData.coords.length; i++) {
            out.print( numberFormat.format(serData.coords[i]) );
            out.print(" ");
            out.print(numberFormat.format(serData.coords[++i]));
            out.print(" ");
            out.print(numberFormat.format(serData.coords[++i]));
            out.print(", ");
        }
        out.append("'/>");
        out.append("<TextureCoordinate point='");
        // Prints u, then 1 - v, so (0.2, 0.25) prints "0.2 0.75".
        for (int i=0; i<serData.texcoords.length; i++) {
            out.print(numberFormat.format(serData.texcoords[i]));
            out.print(" ");
            out.print(numberFormat.format(1-serData.texcoords[++i]));
            out.print(", ");
        }
        out.append("'/>");
        out.append("</IndexedFaceSet>");
        out.append("</Shape>");
    }

    private void writeStart(PrintWriter out) {
        out.append("<X3D version='3.0' profile='Immersive' xmlns:xsd='http://www.w3.org/2001/XMLSchema-instance' xsd:noNamespaceSchemaLocation=' http://www.web3d.org/specifications/x3d-3.0.xsd '>");
        out.append("<head>");
        out.append("</head>");
        out.append("<Scene>");
        // Six named viewpoints sit six units from the origin, along -z, +z, -x, +x, -y and +y in
        // that order.
        out.append("<Viewpoint description='front' position='0 0 -6' orientation='1.0 0 0 3.14' />");
        out.append("<Viewpoint description='back' position='0 0 6' orientation='0 0 -1 3.1415' />");
        out.append("<Viewpoint description='left' position='-6 0 0' orientation='0.707 0 -0.707 3.1415' />");
        out.append("<Viewpoint description='right' position='6 0 0' orientation='-0.707 0 -0.707 3.1415' />");
        out.append("<Viewpoint description='up' position='0 -6 0' orientation='1 0 0 1.57' />");
        out.append("<Viewpoint description='down' position='0 6 0' orientation='1 0 0 4.71' />");
        out.append("<Transform scale='1 1 1' DEF=\"scaletransform\">");
    }

    private void writeEnd(PrintWriter out) {
        out.append("</Transform>");
        out.append("</Scene>");
        out.append("</X3D>");
    }

    @Override
    public void write(SerData serData, OutputStream stream) {
        // The writer uses the platform default charset. The stream is flushed but not closed.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream));
        writeStart(out);
        writeBlock(out, serData);
        writeEnd(out);
        out.flush();
    }

}

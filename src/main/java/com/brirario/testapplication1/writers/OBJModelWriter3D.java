/*
 * Writes the model's vertex positions as OBJ text: a "# block" comment line, then one "v x y z"
 * line per coordinate triple, each number with at most three decimals and a dot separator. Texture
 * coordinates and indices are not written, and the stream is flushed but not closed.
 */
package com.brirario.testapplication1.writers;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class OBJModelWriter3D implements ModelWriter3D {

    private NumberFormat numberFormat = new DecimalFormat("#.###", new DecimalFormatSymbols(Locale.US));

    @Override
    public void write(SerData serData, OutputStream stream) {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream));
        out.println("# block");
        // Steps by three and reads i+2, so coords must hold whole triples: {1, 2.5, 0} prints "v 1
        // 2.5 0".
        for (int i=0; i<serData.coords.length; i += 3) {
            out.print("v ");
            out.print(numberFormat.format(serData.coords[i+0]));
            out.print(" ");
            out.print(numberFormat.format(serData.coords[i+1]));
            out.print(" ");
            out.print(numberFormat.format(serData.coords[i+2]));
            out.println();
        }
        out.flush();
    }

}

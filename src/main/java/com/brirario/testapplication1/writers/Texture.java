/*
 * Declares a texture's id, its file name and a mapTexture(x, y, out) call.
 */
package com.brirario.testapplication1.writers;

public interface Texture {

    String getId();

    String getFileName();

    void mapTexture( float x, float y, float[] out );

}

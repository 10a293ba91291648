package com.brirario.testapplication1.writers;

import java.io.OutputStream;

/**
 * Interface to serialize 3D data for certain format
 */
public interface ModelWriter3D {

    /**
     * Implementations shown flush the stream but never close it.
     */
    void write(SerData serData, OutputStream stream);

}
